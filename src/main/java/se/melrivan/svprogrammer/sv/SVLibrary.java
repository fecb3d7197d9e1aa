/*
 * Keeps an in-memory table of SV values for one device address and tracks which SVs, or which bits
 * within them, have been edited. It exchanges these values with the device and with save files.
 * read and writeDirty each start a Reader or Writer on its own thread; the worker registers a
 * reply listener, sends requests through the service handler, then resends every second until
 * every requested SV has answered or the operation is cancelled. Replies update the shared SVs
 * table, Writer replies clear dirty marks, and progress reaches the caller through SVCallback.
 * loadFromFile fills the table from an XML or binary save and marks loaded SVs dirty, while
 * saveToFile writes the whole table as XML.
 */
package se.melrivan.svprogrammer.sv;

import android.content.Context;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.melrivan.svprogrammer.Handler;
import se.melrivan.svprogrammer.programming.ProgrammingCMD;
import se.melrivan.svprogrammer.programming.ProgrammingMessage;
import se.melrivan.svprogrammer.programming.ProgrammingMessageHandler;

public class SVLibrary {

    private final Context context;
    private final Handler mHandler;
    /**
     * True when no handler was given; read and writeDirty then do nothing at all and never call
     * back.
     */
    private final boolean offlineMode;
    /**
     * Cached value per SV number, filled by replies and file loads and read when building writes;
     * getSVs hands out this same instance.
     */
    private final SparseIntArray SVs;
    /**
     * SVs whose whole byte must be written; markDirty(int) removes any bit entry for the same SV,
     * so an SV marked that way is not also listed in dirtyBits.
     */
    private final SparseBooleanArray dirtySVs;
    /**
     * Per-SV mask of edited bits for SVs that are only partly changed; each entry becomes a masked
     * write.
     */
    private final SparseIntArray dirtyBits;
    /**
     * Operations in flight, kept so cancelReadWrite can reach them; concurrent because entries are
     * added on the caller thread and removed from the worker thread, reply handling or cancel.
     */
    private final Set<ReadWriter> currentReadWrites = ConcurrentHashMap.newKeySet();
    /**
     * Device address used as destination of every request and also to accept only replies whose
     * DST equals it.
     */
    private int addressOut;

    /**
     * Creates a new SVLibrary instance.
     *
	 * @param context The applications context.
     * @param handler The service handler to use as target.
     * @param address The address to send messages to.
     */
	public SVLibrary(Context context, Handler handler, int address) {
        this.context = context;
        SVs = new SparseIntArray(0);
        dirtySVs = new SparseBooleanArray(0);
        dirtyBits = new SparseIntArray(0);
        mHandler = handler;
        offlineMode = mHandler == null;
        addressOut = address;
    }

	/**
     * Asynchronously reads values from the device.
     *
     * @param vars The variables to read.
     * @param callback The callback to give response to.
     */
    public void read (List<Variable> vars, SVCallback callback) {
        // The Reader is added to the set before its thread starts, so a cancel issued right away
        // still finds it.
        if (!offlineMode) {
            Reader reader = new Reader(vars, callback);
            currentReadWrites.add(reader);
            new Thread(reader).start();
        }
    }

    /**
     * Asynchronously writes values to the device.
     */
    public void writeDirty(SVCallback callback) {
        // The Writer picks the dirty SVs when its thread runs, not when this method is called.
        if (!offlineMode) {
            Writer writer = new Writer(callback);
            currentReadWrites.add(writer);
            new Thread(writer).start();
        }
    }

    /**
     * Callback from an I/O operator notifying that it is complete and can be removed.
     * @param rw The I/O operator that is complete.
     */
    private void notifyDone(ReadWriter rw) {
        // Removing an entry that is already gone has no effect, so being reached from both cancel
        // and a completion path is allowed.
        currentReadWrites.remove(rw);
    }

    /**
     * Cancels all ongoing read/writes
     */
    public void cancelReadWrite() {
        // The loop may run while operations remove themselves; the concurrent key set's iterator
        // tolerates that.
        for (ReadWriter rw : currentReadWrites) {
            rw.cancel();
        }
    }

    /**
     * Marks a particular bit in a variable as changed.
     * @param svNumber The SV-number corresponding to the byte.
     * @param mask A byte mask of all the bits that should be marked as dirty.
     */
    public void markDirty (int svNumber, int mask) {
        // Only the low byte counts. A whole-dirty SV is left alone; otherwise the mask is OR-ed
        // into any stored bits, and when the union covers all eight bits the SV is promoted, e.g.
        // stored 0x0F plus mask 0xF0 gives 0xFF and becomes a dirtySVs entry. A first mask of 0xFF
        // is stored as bits, not promoted.
        mask = mask & 0xFF;
        if (dirtySVs.indexOfKey(svNumber) < 0) {
            // -1 works as the absent marker because stored masks lie in 0 to 0xFF.
            if (dirtyBits.get(svNumber, -1) != -1) {
                int last = dirtyBits.get(svNumber);
                if ((last | mask) == 0xFF)
                    markDirty(svNumber);
                else
                    dirtyBits.put(svNumber, last | mask);
            } else
                dirtyBits.put(svNumber, mask);
        }
    }

    /**
     * Marks specific bits in variable as unchanged.
     * @param svNumber The SV-number corresponding to the byte.
     * @param mask A byte mask of the bits that should be cleared.
     */
    public void clearDirty (int svNumber, int mask) {
        // Removes the given bits from a partly dirty SV and drops the entry when nothing is left,
        // e.g. 0x0F with mask 0x03 leaves 0x0C, while mask 0x0F deletes it; a whole-dirty SV is
        // not affected.
        mask = mask & 0xFF;
        if (dirtyBits.get(svNumber, -1) != -1) {
            int last = dirtyBits.get(svNumber);
            if ((last & ~mask) != 0)
                dirtyBits.put(svNumber, last & ~mask);
            else
                dirtyBits.delete(svNumber);
        }
    }

    /**
     * Marks all the bits in a variable as changed.
     * @param svNumber The SV-number corresponding to the byte.
     */
    public void markDirty (int svNumber) {
        // Deleting the bit mask keeps the SV in only one of the two dirty sets.
        dirtySVs.put(svNumber, true);
        dirtyBits.delete(svNumber);
    }

    /**
     * Marks a variable as unchanged.
     * @param svNumber The SV-number corresponding to the byte.
     */
    public void clearDirty (int svNumber) {
        // Clears both kinds of mark; confirmed writes and refreshed reads retire an SV this way.
        dirtySVs.delete(svNumber);
        dirtyBits.delete(svNumber);
    }

    /**
     * Checks if a variable has been marked as dirty.
     * @param svNumber The SV-number corresponding to the byte.
     */
    public boolean isDirty(int svNumber) {
        // SparseBooleanArray.get returns false for unknown keys, so an SV counts as dirty if it is
        // in either set.
        return dirtySVs.get(svNumber) || dirtyBits.indexOfKey(svNumber) >= 0;
    }

    /**
     * Checks if any of a particular bit in a variable has been marked as dirty.
     * @param svNumber The SV-number corresponding to the byte.
     * @param bitMask a byte mask showing which bits should be tested
     */
    public boolean isDirty(int svNumber, int bitMask) {
        // SparseIntArray.get returns 0 for unknown keys, so an SV with no bit entry matches only
        // when it is whole-dirty.
        return dirtySVs.get(svNumber) || (dirtyBits.get(svNumber) & (bitMask & 0xFF)) != 0;
    }

    /**
     * Returns the marked bits as changed
     * @param svNumber The SV-number corresponding to the byte.
     * @return a bit mask showing which bits are dirty
     */
    public int getDirtyBits(int svNumber) {
        // Returns 0 both for a clean SV and for a whole-dirty one, since whole marking removes the
        // bit entry.
        return dirtyBits.get(svNumber);
    }

    /**
     * Returns the number of dirty variables
     */
    public int getNumberOfDirty() {
        // Counts distinct SVs across both sets by not counting bit entries whose SV is also
        // whole-dirty, e.g. whole {5,6} and bits {6,9} gives 2 + 1 = 3.
        int bitsDirtyNum = dirtyBits.size();
        for (int i = 0; i < dirtyBits.size(); i++) {
            if (dirtySVs.indexOfKey(dirtyBits.keyAt(i)) >= 0)
                bitsDirtyNum--;
        }

        return dirtySVs.size() + bitsDirtyNum;
    }

    /**
     * Returns a SparseIntArray with the index being the SV-number and the data being the value of that SV
     */
    public SparseIntArray getSVs () {
        // The live table itself is returned, so changes made by the caller affect what later
        // writes and saves send.
        return SVs;
    }

    /**
     * Reports whether the named save file parses as XML; a parse failure yields false without
     * output, while configuration and I/O problems are printed and also yield false.
     */
    public static boolean isXML(String filename) {
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc;
        boolean xmlFormat = false;
        try {
            dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();
            // Save files live in the saves folder below external storage; every file method here
            // uses the same location.
            doc = db.parse(new File(Environment.getExternalStorageDirectory(),
                    "loconet decoders" + "/saves/" + filename));
            xmlFormat = true;
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (SAXException e) {
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return xmlFormat;
    }

    public static HashMap<String, String> loadMetadataFromFile(String filename) {
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc;
        Node metadataNode;
        NodeList metaList;
        // Collects name/value pairs from the children of the first metadata element, as saveToFile
        // writes them; children missing either attribute are skipped, and a file that fails to
        // open or parse gives an empty map.
        HashMap<String, String> metadata = new HashMap<>(0);
        try {
            dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();
            doc = db.parse(new File(Environment.getExternalStorageDirectory(),
                    "loconet decoders" + "/saves/" + filename));
            // Only the first metadata element is read, and the tag names of its children are not
            // checked.
            metadataNode = doc.getElementsByTagName("metadata").item(0);
            metaList = metadataNode.getChildNodes();
            for (int i = 0; i < metaList.getLength(); i++) {
                Node metaEntry = metaList.item(i);
                if (metaEntry instanceof Element) {
                    Element metaElement = (Element)metaEntry;
                    if (metaElement.hasAttribute("name") && metaElement.hasAttribute("value"))
                        metadata.put(metaElement.getAttribute("name"), metaElement.getAttribute("value"));
                }
            }
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (SAXException saxe) {
            saxe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return metadata;
    }

    /**
     * Merges a save into the SV table. XML is tried first; a SAXException or parser-configuration
     * failure leaves xmlFormat false and leads to the binary reader, while an IOException during
     * parsing goes to the outer catch and ends the load.
     */
    public void loadFromFile(List<Variable> vars, String filename, SVCallback callback) {
        try {
            boolean xmlFormat = false;
            DocumentBuilderFactory dbf;
            DocumentBuilder db;
            Document doc;
            Node svdataNode;
            NodeList svList;
            try {
                dbf = DocumentBuilderFactory.newInstance();
                db = dbf.newDocumentBuilder();
                doc = db.parse(new File(Environment.getExternalStorageDirectory(),
                        "loconet decoders" + "/saves/" + filename));
                // Set right after parsing succeeds so the binary reader is skipped even if no SV
                // entry is applied.
                xmlFormat = true;

                svdataNode = doc.getElementsByTagName("svdata").item(0);
                svList = svdataNode.getChildNodes();
                for (int i = 0; i < svList.getLength(); i++) {
                    Node svEntry = svList.item(i);
                    if (svEntry instanceof Element) {
                        Element svElement = (Element)svEntry;
                        if (svElement.hasAttribute("svNumber") && svElement.hasAttribute("value")) {
                            int svNr = Integer.parseInt(svElement.getAttribute("svNumber"));
                            int val = Integer.parseInt(svElement.getAttribute("value"));
                            // -1 marks an SV missing from the table, so any loaded byte counts as
                            // a change; values equal to the cached one are skipped and stay
                            // unmarked.
                            int pre = SVs.get(svNr, -1);
                            if (pre != val) {
                                // The SV is applied only if some variable covers it and none of
                                // the covering variables is read-only.
                                boolean canWrite = true;
                                boolean existsVar = false;
                                for (Variable variable : vars) {
                                    boolean isInsideVar = false;
                                    // A value list is checked through the variable it wraps, whose
                                    // type gives the SV span.
                                    if (variable.getType() == SVType.valuelist)
                                        variable = ((ValueList) variable).getVariable();
                                    switch (variable.getType()) {
                                        case int1:
                                        case int2:
                                        case int4:
                                            // An SV is inside a variable when it lies in
                                            // [svNumber, svNumber + length), e.g. an Int at SV 10
                                            // with length 2 covers 10 and 11.
                                            for (int j = 0; j < ((Int) variable).getLength(); j++) {
                                                if (variable.getSvNumber() + j == svNr)
                                                    isInsideVar = true;
                                            }
                                            break;
                                        case bits:
                                            for (int j = 0; j < ((Bits) variable).getBytesLength(); j++) {
                                                if (variable.getSvNumber() + j == svNr)
                                                    isInsideVar = true;
                                            }
                                            break;
                                        case string:
                                            for (int j = 0; j < ((CharArray) variable).getLength(); j++) {
                                                if (variable.getSvNumber() + j == svNr)
                                                    isInsideVar = true;
                                            }
                                            break;
                                    }

                                    // The warning fires when a writable variable follows a
                                    // read-only one over the same SV; the SV stays rejected either
                                    // way.
                                    if (isInsideVar) {
                                        existsVar = true;
                                        if (!variable.canWrite())
                                            canWrite = false;
                                        else if (!canWrite)
                                            callback.error("Warning: SV number both read-only and read/write");
                                    }
                                }

                                // Loaded SVs are marked whole-dirty so the next writeDirty sends
                                // them to the device.
                                if (existsVar && canWrite) {
                                    markDirty(svNr);
                                    SVs.put(svNr, val);
                                    // The remaining count is the number of child nodes not yet
                                    // visited, text nodes included, e.g. 7 children at index 3
                                    // reports 4.
                                    callback.readSV(svNr, val, svList.getLength()-i);
                                }
                            }
                        }
                    }
                }
            } catch (ParserConfigurationException pce) {
                pce.printStackTrace();
            } catch (SAXException saxe) {
                saxe.printStackTrace();
            }

            if (!xmlFormat) {
                FileInputStream in = new FileInputStream(
                        new File(Environment.getExternalStorageDirectory(),
                                "loconet decoders" + "/saves/" + filename));
                byte[] buffer = new byte[4];

                // legacy binary format: 4 byte little-endian SV number followed by one value byte
                try {
                    while(in.read(buffer) != -1) {
                        // Assembles the SV number low byte first, e.g. 0x10 0x00 0x00 0x00 gives
                        // 16; the next byte is the value, and a missing value byte ends the loop
                        // without applying the SV.
                        int svNr = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) <<8 | (buffer[2] & 0xFF) <<16 | (buffer[3] & 0xFF) <<24;
                        int val = in.read();
                        if (val != -1) {
                            int pre = SVs.get(svNr, -1);
                            if (pre != val) {
                                // Binary entries skip the variable checks and report -1 as the
                                // remaining count, as none is computed here.
                                markDirty(svNr);
                                SVs.put(svNr, val);
                                callback.readSV(svNr, val, -1);
                            }
                        }
                    }
                } finally {
                    // Closed in finally so the stream is released even if a read fails.
                    in.close();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Saves all values with SV entries to file
     *
     * @return false if the file could not be written
     */
    public boolean saveToFile(String filename, HashMap<String, String> metadata) {
        try {
            // Builds an SVFile document with a metadata block of data elements and an svdata block
            // with one sv element per cached SV, the layout loadMetadataFromFile and loadFromFile
            // read back.
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("SVFile");
            doc.appendChild(rootElement);

            // metadata elements
            Element metaEntry, metaElement = doc.createElement("metadata");
            rootElement.appendChild(metaElement);

            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                metaEntry = doc.createElement("data");
                metaEntry.setAttribute("name", entry.getKey());
                metaEntry.setAttribute("value", entry.getValue());
                metaElement.appendChild(metaEntry);
            }

            // data elements
            Element svEntry, svElement = doc.createElement("svdata");
            rootElement.appendChild(svElement);

            // Every cached SV is saved, dirty or not, in ascending SV order because SparseIntArray
            // keeps its keys sorted.
            for (int i = 0; i < SVs.size(); i++) {
                svEntry = doc.createElement("sv");
                svEntry.setAttribute("svNumber", Integer.toString(SVs.keyAt(i)));
                svEntry.setAttribute("value", Integer.toString(SVs.valueAt(i)));
                svElement.appendChild(svEntry);
            }

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);

            File file = new File(Environment.getExternalStorageDirectory(),
                    "loconet decoders" + "/saves/" + filename);
            // Only the file is created; if the folder does not exist, createNewFile throws an
            // IOException and false is returned.
            if (!file.exists())
                file.createNewFile();

            // The XML is rendered to a string first, so the file is opened only after the
            // transformation has succeeded.
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);

            transformer.transform(source, result);

            FileOutputStream stream = new FileOutputStream(file);
            try {
                // getBytes encodes with the platform default charset.
                stream.write(sw.toString().getBytes());
            } finally {
                stream.close();
            }
            return true;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Base class for shared data and functions between the read and write functions.
     */
    private abstract class ReadWriter implements Runnable {
        protected final SVCallback callback;
        /**
         * SV numbers still waiting for a reply, in request order; reply handling removes them and
         * the operation is finished when the set is empty.
         */
        protected final LinkedHashSet<Integer> SVResponses;
        /**
         * Built with the no-argument constructor, so it posts to the Looper of the thread that
         * creates the operation, the caller of read or writeDirty, which must have one; timeouts
         * run there, not on the worker thread.
         */
        protected final android.os.Handler mTimeoutHandler = new android.os.Handler();
        /**
         * Retry task, armed one second after sending and rearmed after each accepted reply.
         */
        protected final Timeouter mTimeouter = new Timeouter(this);
        /**
         * Set by cancel; stops reply reports through readSV and, in Reader, further sending.
         */
        protected boolean cancel;
        /**
         * Number of accepted replies, reported through done.
         */
        private int recievedMsgs = 0;
        protected int resentMsgs = 0;
        protected final ProgrammingMessageHandler.ProgrammingMessageCallback thisCallback =
            new ProgrammingMessageHandler.ProgrammingMessageCallback() {
                @Override
                public void readMessage(ProgrammingMessage packet) {
                    // Accepts only reply kinds of this operation whose DST equals addressOut; all
                    // other traffic is ignored.
                    if (isResponseMessage(packet.getCMD()) && addressOut == packet.getDST()) {

                        recievedMsgs++;
                        // The hook runs before the table is updated, so Writer compares echoed
                        // values with what it sent.
                        recievedMessage(packet);
                        if (needSpecialTreatmentMessage(packet.getCMD()))
                            treatSpecialMessage(packet);
                        else
                        {
                            // Only pending SVs are stored, so duplicate or unrequested replies
                            // change nothing; the remaining count is taken after removal.
                            if (SVResponses.contains(packet.getADR())) {
                                SVs.put(packet.getADR(), packet.getD1());
                                SVResponses.remove(packet.getADR());
                                if (!cancel)
                                    callback.readSV(packet.getADR(), packet.getD1(), SVResponses.size());
                            }

                            // A four-value reply carries ADR to ADR+3 in D1 to D4; each is applied
                            // only if still pending, e.g. a reply at 12 when 14 was never
                            // requested leaves 14 untouched.
                            if (is4ResponseMessage(packet.getCMD())) {
                                if (SVResponses.contains(packet.getADR()+1)) {
                                    SVs.put(packet.getADR() + 1, packet.getD2());
                                    SVResponses.remove(packet.getADR()+1);
                                    if (!cancel)
                                        callback.readSV(packet.getADR()+1, packet.getD2(), SVResponses.size());
                                }
                                if (SVResponses.contains(packet.getADR()+2)) {
                                    SVs.put(packet.getADR() + 2, packet.getD3());
                                    SVResponses.remove(packet.getADR()+2);
                                    if (!cancel)
                                        callback.readSV(packet.getADR()+2, packet.getD3(), SVResponses.size());
                                }
                                if (SVResponses.contains(packet.getADR()+3)) {
                                    SVs.put(packet.getADR()+3, packet.getD4());
                                    SVResponses.remove(packet.getADR()+3);
                                    if (!cancel)
                                        callback.readSV(packet.getADR()+3, packet.getD4(), SVResponses.size());
                                }
                            }
                        }
                        // Each accepted reply restarts the one-second wait rather than letting an
                        // earlier deadline fire.
                        mTimeoutHandler.removeCallbacks(mTimeouter);
                        if (SVResponses.isEmpty()) {
                            callback.done(recievedMsgs, resentMsgs);
                            // Inside this listener this is the listener itself, while
                            // ReadWriter.this is the operation.
                            ProgrammingMessageHandler.unregisterCallback(this);
                            notifyDone(ReadWriter.this);
                        } else if (!cancel)
                            mTimeoutHandler.postDelayed(mTimeouter, 1000);
                    }
                }

            };

        public ReadWriter(SVCallback callback) {
            this.callback = callback;
            this.SVResponses = new LinkedHashSet<Integer>(0);
        }

        @Override
        public void run() {
            // The listener is registered before sending so replies that arrive while later
            // messages are still going out are not lost.
            ProgrammingMessageHandler.registerCallback(thisCallback);

            sendMessages();

            callback.allMessagesSent();
            // Finishing here covers a cancel during sending and an empty request set; otherwise
            // completion happens in reply handling.
            if (cancel) {
                callback.done(recievedMsgs, resentMsgs);
                notifyDone(this);
                ProgrammingMessageHandler.unregisterCallback(thisCallback);
            } else if (SVResponses.isEmpty()) {
                callback.done(recievedMsgs, resentMsgs);
                notifyDone(this);
                ProgrammingMessageHandler.unregisterCallback(thisCallback);
            } else
                mTimeoutHandler.postDelayed(mTimeouter, 1000);
        }

        /**
         * cancel does not report done itself; done is reported only when run reaches its check
         * after the cancel.
         */
        public void cancel () {
            cancel = true;
            mTimeoutHandler.removeCallbacks(mTimeouter);
            // Replies that never come would otherwise keep the listener and the operation.
            ProgrammingMessageHandler.unregisterCallback(thisCallback);
            notifyDone(this);
        }

        /**
         * Sends the read or write messages
         */
        protected abstract void sendMessages();

        /**
         * Called by Timeouter to repeat the requests that are still unanswered; each message sent
         * is counted in resentMsgs.
         */
        public abstract void resend();

        protected abstract boolean isResponseMessage(ProgrammingCMD cmd);

        protected abstract boolean is4ResponseMessage(ProgrammingCMD cmd);

        /**
         * Reply kinds that need custom merging go to treatSpecialMessage instead of the plain
         * store.
         */
        protected abstract boolean needSpecialTreatmentMessage(ProgrammingCMD cmd);

        protected abstract void treatSpecialMessage(ProgrammingMessage packet);

        protected abstract void recievedMessage(ProgrammingMessage packet);
    }

    /**
     * Reads the current value of SVs from the microcontroller on the device asynchronously.
     */
    private class Reader extends ReadWriter {
        protected final List<Variable> vars;

        public Reader(List<Variable> vars, SVCallback callback) {
            super(callback);
            this.vars = vars;
        }

        /**
         * Gathers every SV covered by the variables, then requests them in groups: each message
         * starts at the first SV not yet covered and takes up to three following ones, e.g.
         * {10,11,12,13,14,20} needs three requests, at 10, 14 and 20.
         */
        @Override
        protected void sendMessages() {
            int svNumber;

            // populate SVResponses with all SV that should be read
            for (Variable variable : vars) {
                // A cancel stops collecting, but the SVs gathered so far are still requested.
                if (cancel)
                    break;

                if (variable.getType() == SVType.valuelist)
                    variable = ((ValueList) variable).getVariable();

                switch (variable.getType()) {
                    case int1:
                    case int2:
                    // Overlapping variables add the same SV once, as the set drops duplicates.
                    case int4:
                        Int integer = (Int)variable;
                        for (int i = 0; i < integer.getLength(); i++)
                            SVResponses.add(integer.getSvNumber()+i);
                        break;
                    case bits:
                        for (int i = 0; i < ((Bits)variable).getBytesLength(); i++)
                            SVResponses.add(variable.getSvNumber()+i);
                        break;
                    case string:
                        for (int i = 0; i < ((CharArray) variable).getLength(); i++)
                            SVResponses.add(variable.getSvNumber() + i);
                        break;
                }
            }

            // each read request covers four consecutive SVs
            LinkedHashSet<Integer> SVResponsesClone = new LinkedHashSet<>(SVResponses);
            // A copy is consumed so SVResponses keeps every SV until its reply arrives.
            while (!SVResponsesClone.isEmpty()) {
                svNumber = SVResponsesClone.iterator().next();
                mHandler.send(ProgrammingMessage.createReadMessage(0, addressOut, svNumber, true));

                // Requests are paced 40 ms apart; this runs on the worker thread, so the pause
                // blocks only this operation.
                try { Thread.sleep(40); }
                catch (InterruptedException ie) { ie.printStackTrace(); }

                // Only the SVs being read are refreshed, so a pending edit next to them stays dirty.
                clearDirty(svNumber);
                if (SVResponsesClone.contains(svNumber+1)) clearDirty(svNumber+1);
                if (SVResponsesClone.contains(svNumber+2)) clearDirty(svNumber+2);
                if (SVResponsesClone.contains(svNumber+3)) clearDirty(svNumber+3);

                SVResponsesClone.remove(svNumber);
                SVResponsesClone.remove(svNumber + 1);
                SVResponsesClone.remove(svNumber + 2);
                SVResponsesClone.remove(svNumber + 3);
            }
        }

        /**
         * Regroups only the SVs still waiting, so answered ones are not asked for again; unlike
         * sendMessages it leaves dirty marks alone.
         */
        @Override
        public void resend() {
            LinkedHashSet<Integer> SVResponsesClone = new LinkedHashSet<>(SVResponses);
            while (!SVResponsesClone.isEmpty() && !cancel) {
                int SVnumber = SVResponsesClone.iterator().next();
                mHandler.send(ProgrammingMessage.createReadMessage(0, addressOut, SVnumber, true));
                resentMsgs++;

                try { Thread.sleep(40); }
                catch (InterruptedException ie) { ie.printStackTrace(); }

                SVResponsesClone.remove(SVnumber);
                SVResponsesClone.remove(SVnumber + 1);
                SVResponsesClone.remove(SVnumber + 2);
                SVResponsesClone.remove(SVnumber + 3);
            }
        }

        @Override
        protected boolean isResponseMessage(ProgrammingCMD cmd) {
            return cmd == ProgrammingCMD.READ_RESP || cmd == ProgrammingCMD.READ4_RESP;
        }

        @Override
        protected boolean is4ResponseMessage (ProgrammingCMD cmd) {
            return cmd == ProgrammingCMD.READ4_RESP;
        }

        @Override
        protected boolean needSpecialTreatmentMessage(ProgrammingCMD cmd) {
            return false;
        }

        @Override
        protected void treatSpecialMessage(ProgrammingMessage packet) {

        }

        @Override
        protected void recievedMessage(ProgrammingMessage packet) {

        }
    }

    /**
     * Writes the current value of the internal "SVs" variable to the microcontroller
     * on the device asynchronously.
     * Writes only those who are marked as dirty.
     */
    private class Writer extends ReadWriter {

        private Writer(SVCallback callback) {
            super(callback);
        }

        /**
         * Walks whole-dirty SVs in ascending order; when the next three SVs are all dirty in
         * either way, one four-value write covers SV to SV+3 and later whole-dirty keys inside
         * that span are skipped, e.g. {4,5,6,7,9} sends a four-value write at 4 and a single write
         * at 9.
         */
        @Override
        protected void sendMessages() {
            int SVnumber;

            // send individual SVs
            for (int i = 0; i < dirtySVs.size(); i++) {
                SVnumber = dirtySVs.keyAt(i);

                SVResponses.add(SVnumber);

                // A neighbour counted here may be only bit-dirty; it is still sent with its full
                // cached value.
                if (isDirty(SVnumber + 1) && isDirty(SVnumber + 2) && isDirty(SVnumber + 3)) {
                    mHandler.send(ProgrammingMessage.createWriteMessage(0, addressOut, SVnumber,
                            SVs.get(SVnumber), SVs.get(SVnumber + 1), SVs.get(SVnumber + 2), SVs.get(SVnumber + 3)));
                    SVResponses.add(SVnumber+1);
                    SVResponses.add(SVnumber+2);
                    SVResponses.add(SVnumber+3);
                    while (i + 1 < dirtySVs.size() && dirtySVs.keyAt(i + 1) <= SVnumber + 3) i++;
                } else {
                    mHandler.send(ProgrammingMessage.createWriteMessage(0, addressOut, SVnumber, SVs.get(SVnumber)));
                }
            }

            // Each partly dirty SV gets a masked write carrying the cached value and the mask of
            // its dirty bits.
            for (int i = 0; i < dirtyBits.size(); i++) {
                SVnumber = dirtyBits.keyAt(i);

                SVResponses.add(SVnumber);
                mHandler.send(ProgrammingMessage.createWriteMessage(0, addressOut, SVnumber, SVs.get(SVnumber), dirtyBits.valueAt(i)));
            }
        }

        /**
         * Rebuilds the messages from the current dirty sets rather than from SVResponses; SVs
         * whose replies echoed the cached value were cleared by recievedMessage and drop out, and
         * cancel is not checked here.
         */
        @Override
        public void resend() {
            int SVnumber;

            // send individual SVs
            for (int i = 0; i < dirtySVs.size(); i++) {
                SVnumber = dirtySVs.keyAt(i);

                if (isDirty(SVnumber + 1) && isDirty(SVnumber + 2) && isDirty(SVnumber + 3)) {
                    mHandler.send(ProgrammingMessage.createWriteMessage(0, addressOut, SVnumber,
                            SVs.get(SVnumber), SVs.get(SVnumber + 1), SVs.get(SVnumber + 2), SVs.get(SVnumber + 3)));
                    resentMsgs++;
                    while (i + 1 < dirtySVs.size() && dirtySVs.keyAt(i + 1) <= SVnumber + 3) i++;
                } else {
                    mHandler.send(ProgrammingMessage.createWriteMessage(0, addressOut, SVnumber, SVs.get(SVnumber)));
                    resentMsgs++;
                }
            }

            for (int i = 0; i < dirtyBits.size(); i++) {
                SVnumber = dirtyBits.keyAt(i);

                mHandler.send(ProgrammingMessage.createWriteMessage(0, addressOut, SVnumber, SVs.get(SVnumber), dirtyBits.valueAt(i)));
                resentMsgs++;
            }
        }

        @Override
        protected boolean isResponseMessage(ProgrammingCMD cmd) {
            return cmd == ProgrammingCMD.WRITE_RESP || cmd == ProgrammingCMD.WRITE4_RESP || cmd == ProgrammingCMD.MASKED_WRITE_RESP;
        }

        @Override
        protected boolean is4ResponseMessage (ProgrammingCMD cmd) {
            return cmd == ProgrammingCMD.WRITE4_RESP;
        }

        @Override
        protected boolean needSpecialTreatmentMessage(ProgrammingCMD cmd) {
            return cmd == ProgrammingCMD.MASKED_WRITE_RESP;
        }

        @Override
        protected void treatSpecialMessage(ProgrammingMessage packet) {
            // Merges a masked reply: D2 is the mask and D1 supplies the masked bits, e.g. cached
            // 0xA0, D1 0x0F, mask 0x03 gives 0xA3.
            if (packet.getCMD() == ProgrammingCMD.MASKED_WRITE_RESP &&
                    SVResponses.contains(packet.getADR())) {

                int mask = packet.getD2();
                int orig = SVs.get(packet.getADR());
                int newValue = (orig & ~mask) | (packet.getD1() & mask);

                SVs.put(packet.getADR(), newValue);
                SVResponses.remove(packet.getADR());
                if (!cancel)
                    callback.readSV(packet.getADR(), newValue, SVResponses.size());
            }
        }

        @Override
        protected void recievedMessage(ProgrammingMessage packet) {
            // Clears a mark only where the echoed value equals the cached one, so an SV edited
            // again while its write was in flight stays dirty; for a masked reply D1 is compared
            // with the full cached byte.
            if (packet.getD1() == SVs.get(packet.getADR()))
                clearDirty(packet.getADR());

            if (is4ResponseMessage(packet.getCMD())) {
                if (packet.getD2() == SVs.get(packet.getADR() + 1))
                    clearDirty(packet.getADR() + 1);
                if (packet.getD3() == SVs.get(packet.getADR() + 2))
                    clearDirty(packet.getADR() + 2);
                if (packet.getD4() == SVs.get(packet.getADR() + 3))
                    clearDirty(packet.getADR() + 3);
            }
        }
    }

    private final class Timeouter implements Runnable {
        private final ReadWriter ioOperator;

        public Timeouter(ReadWriter ioOperator) {
            this.ioOperator = ioOperator;
        }

        @Override
        public void run() {
            // While replies are pending it resends and schedules itself again one second later;
            // once nothing is pending it stops rescheduling.
            if (!ioOperator.SVResponses.isEmpty()) {
                ioOperator.resend();
                // Removing first avoids stacking a second queued copy if reply handling has
                // already rearmed the task.
                ioOperator.mTimeoutHandler.removeCallbacks(this);
                ioOperator.mTimeoutHandler.postDelayed(this, 1000);
            }
        }
    }


    /**
     * allMessagesSent follows the first round of sends; readSV reports each applied value with the
     * count still pending (-1 for binary loads); done gives accepted replies and resent messages;
     * error carries load warnings.
     */
    public interface SVCallback
    {
        void allMessagesSent();
        void readSV(int svNumber, int value, int remainingMsgs);
        void done(int receivedMsgs, int resentMsgs);
        void error(String message);
    }

}
