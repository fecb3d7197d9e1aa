/*
 * Shows and edits the SV settings of one LocoNet decoder. The decoder's ids come from the
 * launching intent or from a save file's metadata. An XML description in external storage, named
 * after the manufacturer, device and product ids, is parsed on a background thread into Variable
 * objects; the UI thread then builds the expandable list, loads a save file and may start a read.
 * Online, a read of the version SV comes first, and startParsing lets the first of the version
 * reply, a read error or a three-second timer start the parse exactly once with that version.
 * Reads and writes go through SVLibrary with readCallback and writeCallback, which update the
 * progress dialog and adapter on the UI thread, while the reading and writing flags allow one
 * transfer at a time.
 */
package se.melrivan.svprogrammer.programming;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavik.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.melrivan.svprogrammer.DecoderChooserActivity;
import se.melrivan.svprogrammer.Handler;
import se.melrivan.svprogrammer.layout.DecoderListAdapter;
import se.melrivan.svprogrammer.loconet.LoconetTerminalActivity;
import se.melrivan.svprogrammer.sv.Bits;
import se.melrivan.svprogrammer.sv.CharArray;
import se.melrivan.svprogrammer.sv.Int;
import se.melrivan.svprogrammer.sv.SVAdapter;
import se.melrivan.svprogrammer.sv.SVLibrary;
import se.melrivan.svprogrammer.sv.SVType;
import se.melrivan.svprogrammer.sv.ValueList;
import se.melrivan.svprogrammer.sv.Variable;

/**
 * Implements HandlerEventListener so the connection Handler reports when the link starts or ends;
 * the listener is set in onCreate and onResume when a handler exists, and cleared in onPause and
 * onDestroy.
 */
public class ConfigureActivity extends Activity implements Handler.HandlerEventListener
{
    private static final boolean DEBUG = true;
    /**
     * Filled by the creation runnable on a background thread and used by the UI only after
     * doneCreated runs, which is queued when parsing ends; the same list is handed to the
     * SVAdapter and to every read and file load.
     */
    private ArrayList<Variable> vars = new ArrayList<Variable>(0);
    private SVLibrary lib;
    private Handler handler;
    private SVAdapter adapter;
    private ExpandableListView list;
    /**
     * Ids of the decoder as decimal strings (manuId, devId, prodId, and serialNum when known),
     * handed to the library when exporting a save file.
     */
    private HashMap<String, String> metadata;
    private boolean loadFromFile;
    private String loadFromFilename;
    /**
     * True when no handler id was passed or the id did not resolve to a Handler; then the read and
     * write buttons are disabled and the rename and terminal menu items are removed.
     */
    private boolean offlineMode;
    /**
     * Only set from the intent when not loading from a file, so it stays 0 in that case when
     * handed to SVLibrary.
     */
    private int address;
    private int manuId, devId, prodId, serialNum;
    //Software version read from the decoder, -1 if unknown
    private int softwareVersion = -1;
    /**
     * Read and written only inside the synchronized startParsing, so the online parse is launched
     * once.
     */
    private boolean parsingStarted = false;
    /**
     * Kept so doneCreated can retitle the advanced-mode item when the menu was created before
     * parsing finished.
     */
    private Menu menu;
    /**SV for reading the software version of the decoder*/
    private static final Variable VERSION_SV = new Int(SVType.int1, "Software version number", 2, false,  "Other", false, 1, 0, 255);

    /**
     * Parses the configuration file of the decoder (creating an empty one if it is missing) into variables,
     * then runs {@link ConfigureActivity#doneCreated} on the UI thread.
     */
    private Runnable creation = new Runnable()
    {
	@Override
	public void run()
	{
	    // The file name joins the three ids, e.g. manuId 13, devId 1 and prodId 5 give "loconet
	    // decoders/13-1-5.xml" under external storage; serialNum is not part of it, so every
	    // decoder of one product shares a description.
	    File file = new File(Environment.getExternalStorageDirectory(), "loconet decoders/" + manuId + "-" + devId + "-" + prodId + ".xml");
	    // A missing description is created holding only DEFAULT_FILECONTENT, an empty root
	    // element, so the parse below still succeeds and yields no variables.
	    if (!file.exists())
	    {
		runOnUiThread(new Runnable()
		{
		    @Override
		    public void run()
		    {
			Toast.makeText(ConfigureActivity.this, "The configuration for this decoder does not exist, creating empty. (at " + file.getPath() + ")", Toast.LENGTH_LONG).show();
		    }
		});
		try
		{
		    // createNewFile returns false when the file appeared in the meantime; that is turned
		    // into an IOException so the same catch reports it.
		    if (!file.createNewFile())
		    {
			throw new IOException("File exists, even though it did not exist.");
		    }
		    FileOutputStream out = new FileOutputStream(file);
		    out.write(DEFAULT_FILECONTENT.getBytes());
		    out.close();
		}
		catch (IOException IOe)
		{
		    runOnUiThread(new Runnable()
		    {
			@Override
			public void run()
			{
			    Toast.makeText(ConfigureActivity.this, "ERROR: " + IOe.getMessage(), Toast.LENGTH_LONG).show();
			}
		    });
		    // On failure the activity finishes and returns before doneCreated is queued, so no
		    // list is built.
		    finish();
		    return;
		}
	    }
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try
	    {
		DocumentBuilder db = factory.newDocumentBuilder();
		// getElementsByTagName searches all descendants, so SV elements are found directly under
		// the root, inside group elements and inside array elements alike.
		Element rootNode = (Element)db.parse(file).getFirstChild();
		NodeList variablesNodes = rootNode.getElementsByTagName("SV");
		String groupName;
		//Array elements that have already been parsed
		HashSet<Element> handledArrays = new HashSet<Element>();
		boolean advanced;
		boolean groupAdvanced;
		// Each SV element is handled once; an SV inside an array instead stands for its whole
		// array, which is parsed the first time one of its SVs is met and skipped afterwards
		// through handledArrays.
		for (int i = 0; i < variablesNodes.getLength(); i++)
		{
		    Node node = variablesNodes.item(i);
		    if (node instanceof Element)
		    {
			Element ele = (Element)node;
			// Reset for every element so a group name or advanced flag from the previous element
			// is not carried over.
			groupName = null;
			groupAdvanced = false;
			if (ele.getParentNode() != rootNode)
			{
			    if (ele.getParentNode().getNodeName().contentEquals("group"))
			    {
				groupName = ((Element)ele.getParentNode()).getAttribute("name");
				if (((Element)ele.getParentNode()).hasAttribute("advanced"))
				{
				    // The advanced attribute counts as true for "true" in any letter case or for
				    // "1"; the same rule is used for arrays and single SVs below.
				    groupAdvanced = Boolean.parseBoolean(((Element)ele.getParentNode()).getAttribute("advanced")) || ((Element)ele.getParentNode()).getAttribute("advanced").contentEquals("1");
				}
			    }
			    else if (ele.getParentNode().getNodeName().contentEquals("array"))
			    {
				if (handledArrays.contains(ele.getParentNode()))
				{
				    continue;
				}
				// From here ele is the array element itself, so its attributes (svNumber, name,
				// length, version limits) describe the whole array, and the array's own parent
				// decides the group.
				ele = (Element)ele.getParentNode();
				if (ele.getParentNode().getNodeName().contentEquals("group"))
				{
				    groupName = ((Element)ele.getParentNode()).getAttribute("name");
				    if (((Element)ele.getParentNode()).hasAttribute("advanced"))
				    {
					groupAdvanced = Boolean.parseBoolean(((Element)ele.getParentNode()).getAttribute("advanced")) || ((Element)ele.getParentNode()).getAttribute("advanced").contentEquals("1");
				    }
				}
				handledArrays.add(ele);
			    }
			}
			//Skip SVs not supported by the software version of the decoder
			if (softwareVersion == -1 ||
			    (!ele.hasAttribute("minVersion") || Integer.parseInt(ele.getAttribute("minVersion")) <= softwareVersion) && (softwareVersion == -1 || !ele.hasAttribute("maxVersion") || Integer.parseInt(ele.getAttribute("maxVersion")) >= softwareVersion))
			{
			    // Reached when the version is unknown (-1) or lies within the element's limits,
			    // e.g. version 3 passes minVersion 2 with maxVersion 4 but not minVersion 5;
			    // finalEle is a final copy for the toast runnables below.
			    final Element finalEle = ele;
			    // Without svNumber there is no position to place the variable, so the element is
			    // rebuilt as text for the warning and skipped.
			    if (!ele.hasAttribute("svNumber"))
			    {
				final StringBuilder elementString = new StringBuilder();
				elementString.append('<');
				elementString.append(ele.getTagName());
				NamedNodeMap map = ele.getAttributes();
				for (int j = 0; j < map.getLength(); j++)
				{
				    elementString.append(' ');
				    elementString.append(map.item(j).getNodeName());
				    elementString.append("=\"");
				    elementString.append(map.item(j).getNodeValue());
				    elementString.append('\"');
				}
				elementString.append("/>");
				runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {
					Toast.makeText(ConfigureActivity.this, "WARNING: Element " + elementString.toString() + " has no svNumber, ignoring.", Toast.LENGTH_LONG).show();
				    }
				});
				continue;
			    }
			    if (!ele.hasAttribute("name"))
			    {
				runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {
					Toast.makeText(ConfigureActivity.this, "WARNING: SV nr. " + finalEle.getAttribute("svNumber") + " has no name.", Toast.LENGTH_LONG).show();
				    }
				});
				// The missing name is filled with the SV number in the DOM element itself, so
				// every later read of the name attribute sees it.
				ele.setAttribute("name", ele.getAttribute("svNumber"));
			    }
			    // Array tags carry no type, so only non-array elements get the int1 fallback
			    // written into the element.
			    if (!ele.hasAttribute("type") && !ele.getNodeName().contentEquals("array"))
			    {
				runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {
					Toast.makeText(ConfigureActivity.this, "WARNING: SV nr. " + finalEle.getAttribute("svNumber") + " has no type, using int1 as fallback.", Toast.LENGTH_LONG).show();
				    }
				});
				ele.setAttribute("type", "int1");
			    }
			    // type is set for a single SV and struct for an array with child entries; with
			    // neither, the element yields no variables at the check further down.
			    SVType type = null;
			    int arrayLength = 1;
			    //The structure of the array, null if not an array
			    ArrayStruct struct = null;
			    if (ele.getNodeName().contentEquals("array") || ele.getAttribute("type").contentEquals("array"))
			    {
				// For arrays, length is the number of repeated entries, not a byte count.
				arrayLength = Integer.parseInt(ele.getAttribute("length"));
				NodeList elements;
				// The array tag lists its entry fields as nested SV elements; the deprecated
				// type-array form lists them as ELEMENT children.
				if (ele.getNodeName().contentEquals("array"))
				{
				    elements = ele.getElementsByTagName("SV");
				}
				else
				{
				    runOnUiThread(new Runnable()
				    {
					@Override
					public void run()
					{
					    Toast.makeText(ConfigureActivity.this, "WARNING: Type array is deprecated, use tag array instead.", Toast.LENGTH_LONG).show();
					}
				    });
				    elements = ele.getElementsByTagName("ELEMENT");
				}
				if (elements.getLength() > 0)
				{
				    // The struct is sized for every child, but only children passing the version
				    // check are put, so filledValues can end below that size.
				    struct = new ArrayStruct(ele.getAttribute("name"), elements.getLength());
				    if (ele.hasAttribute("startIndex"))
				    {
					// startIndex only changes the numbers shown in names, e.g. startIndex 1 labels
					// entry 0 as "1"; SV positions still count entries from 0.
					struct.startIndex = Integer.parseInt(ele.getAttribute("startIndex"));
				    }
				    if (ele.hasAttribute("advanced"))
				    {
					struct.setAdvanced(Boolean.parseBoolean(ele.getAttribute("advanced")) || ele.getAttribute("advanced").contentEquals("1"));
				    }
				    //Minimum size in bytes of each array entry
				    if (ele.hasAttribute("byteSize"))
				    {
					// byteSize pads each entry: the entry length is raised to it once filledValues
					// reaches the number of children, so entries can be spaced wider than their
					// fields.
					struct.setMinLength(Integer.parseInt(ele.getAttribute("byteSize")));
				    }
				    for (int eleNum = 0; eleNum < elements.getLength(); eleNum++)
				    {
					final Element element = (Element)elements.item(eleNum);
					// Same version rule as for the outer element, applied to each entry field.
					if ((softwareVersion == -1 ||
					     (!element.hasAttribute("minVersion") || Integer.parseInt(element.getAttribute("minVersion")) <= softwareVersion) &&
					     (softwareVersion == -1 || !element.hasAttribute("maxVersion") || Integer.parseInt(element.getAttribute("maxVersion")) >= softwareVersion)))
					{
					    String name;
					    if (element.hasAttribute("name"))
					    {
						name = element.getAttribute("name");
					    }
					    else
					    {
						// An unnamed field borrows the array's name.
						name = ele.getAttribute("name");
					    }
					    SVType tempType;
					    tempType = SVType.int1;
					    try
					    {
						// A missing type attribute reads as an empty string, which valueOf rejects
						// with IllegalArgumentException, so such fields also fall back to int1
						// with a warning.
						tempType = SVType.valueOf(element.getAttribute("type"));
					    }
					    catch (IllegalArgumentException e)
					    {
						runOnUiThread(new Runnable()
						{
						    @Override
						    public void run()
						    {
							Toast.makeText(ConfigureActivity.this, "WARNING: Type " + element.getAttribute("type") + " not supported, using int1 as fallback.", Toast.LENGTH_LONG).show();
						    }
						});
					    }
					    // An explicit offset places the field at that byte within the entry;
					    // without one the field follows the previous field.
					    if (element.hasAttribute("offset"))
					    {
						struct.put(tempType, name, element, Integer.parseInt(element.getAttribute("offset")));
					    }
					    else
					    {
						struct.put(tempType, name, element);
					    }
					}
				    }
				}
				else
				{
				    //Skip parsing, nothing to parse.
				    arrayLength = 0;
				}
			    }
			    else
			    {
				try
				{
				    // Enum valueOf is case-sensitive, so the type text must match a constant name
				    // exactly.
				    type = SVType.valueOf(ele.getAttribute("type"));
				}
				catch (IllegalArgumentException e)
				{
				    runOnUiThread(new Runnable()
				    {
					@Override
					public void run()
					{
					    Toast.makeText(ConfigureActivity.this, "WARNING: Type " + finalEle.getAttribute("type") + " not supported, using int1 as fallback.", Toast.LENGTH_LONG).show();
					}
				    });
				    type = SVType.int1;
				}
			    }
			    if (type != null || struct != null)
			    {
				// origName is the base of every generated name; currentElement is the element
				// whose attributes (advanced, start, length, min and max values, values list)
				// define each variable, switched to the field element for arrays.
				String origName = ele.getAttribute("name");
				Element currentElement = ele;
				int svNr = Integer.parseInt(ele.getAttribute("svNumber"));
				boolean canWrite;
				// Only an rw attribute other than 1 makes the variable read-only; without rw it is
				// writable.
				if (ele.hasAttribute("rw") && Integer.parseInt(ele.getAttribute("rw")) != 1)
				{
				    canWrite = false;
				}
				else
				{
				    canWrite = true;
				}
				int arrayStructLength;
				if (struct != null)
				{
				    arrayStructLength = struct.filledValues;
				}
				else
				{
				    arrayStructLength = 1;
				}
				// Emits one variable per entry and field, e.g. an array of length 3 with 2 fields
				// gives 6 variables; a single SV runs once.
				for (int arrayPos = 0; arrayPos < arrayLength; arrayPos++)
				{
				    for (int structPos = 0; structPos < arrayStructLength; structPos++)
				    {
					int localSVPos;
					if (struct != null)
					{
					    // Entries are length bytes apart, e.g. entry length 4, svNumber 10 and
					    // field offset 2 put entry 1 at 4 * 1 + 10 + 2 = 16.
					    localSVPos = struct.generateSVPosition(arrayPos, structPos, svNr);
					}
					else
					{
					    // Without a struct arrayLength is 1 and arrayPos 0, so this equals svNr.
					    localSVPos = svNr + type.getLength() * arrayPos;
					}
					String name = origName;
					// Names read "origName N: field" for arrays longer than one, e.g. "Output 2:
					// Mode", and "origName: field" otherwise; a single SV ends in ": " with
					// nothing after it.
					if (arrayLength > 1)
					{
					    name += " " + (struct.startIndex + arrayPos) + ": ";
					}
					else
					{
					    name += ": ";
					}
					if (struct != null)
					{
					    name += struct.getName(structPos);
					    currentElement = struct.getXMLElement(structPos);
					}
					// type is set back to null after each variable, so for arrays it is taken anew
					// from the field at structPos; a single SV's type is set once and used in its
					// one pass.
					if (type == null)
					{
					    type = struct.types[structPos];
					}
					Variable variable = null;
					String category = "Other";
					if (groupName != null)
					    category = groupName;
					// advanced starts from the array's flag, an advanced attribute on the current
					// element overrides it, and an advanced group forces it on.
					advanced = false;
					if (struct != null)
					{
					    advanced = struct.isAdvanced();
					}
					if (currentElement.hasAttribute("advanced"))
					{
					    advanced = Boolean.parseBoolean(currentElement.getAttribute("advanced")) || currentElement.getAttribute("advanced").contentEquals("1");
					}
					advanced |= groupAdvanced;
					switch (type)
					{
					case bits:
					    // A bits field without both start and length leaves variable null and is
					    // dropped.
					    if (currentElement.hasAttribute("start") && currentElement.hasAttribute("length"))
					    {
						int startBit = Integer.parseInt(currentElement.getAttribute("start"));
						int numBits = Integer.parseInt(currentElement.getAttribute("length"));
						BigInteger maxValue = null, minValue = null;
						if (currentElement.hasAttribute("maxValue"))
						{
						    maxValue = new BigInteger(currentElement.getAttribute("maxValue"));
						}
						if (currentElement.hasAttribute("minValue"))
						{
						    minValue = new BigInteger(currentElement.getAttribute("minValue"));
						}
						// Bounds are passed only when at least one is given; the other then stays
						// null.
						if (maxValue == null && minValue == null)
						{
						    variable = new Bits(name, localSVPos, canWrite, category, advanced, startBit, numBits);
						}
						else
						{
						    variable = new Bits(name, localSVPos, canWrite, category, advanced, startBit, numBits, minValue, maxValue);
						}
					    }
					    break;
					case int1:
					case int2:
					case int4:
					case valuelist:
					    if (type == SVType.valuelist)
					    {
						runOnUiThread(new Runnable()
						{
						    @Override
						    public void run()
						    {
							Toast.makeText(ConfigureActivity.this, "WARNING: valuelist is deprecated", Toast.LENGTH_LONG).show();
						    }
						});
					    }
					    // The default maximum is the largest unsigned value of the type's byte
					    // length, e.g. a length of 2 gives (1 << 16) - 1 = 65535.
					    long maxValue = (1l << type.getLength() * 8) - 1;
					    // A maxValue from the file can only lower this bound, never raise it.
					    if (currentElement.hasAttribute("maxValue"))
					    {
						long newMaxValue = Long.parseLong(currentElement.getAttribute("maxValue"));
						if (newMaxValue < maxValue)
						{
						    maxValue = newMaxValue;
						}
					    }
					    long minValue = 0;
					    if (currentElement.hasAttribute("minValue"))
					    {
						long newMinValue = Long.parseLong(currentElement.getAttribute("minValue"));
						// minValue is kept only when it lies above 0 and below the maximum, e.g.
						// minValue 5 with maximum 255 is used while minValue 300 is ignored.
						if (newMinValue < maxValue && newMinValue > minValue)
						{
						    minValue = newMinValue;
						}
					    }
					    // A valuelist element is passed on as type int1, still with the byte
					    // length of its own type.
					    variable = new Int(type == SVType.valuelist ? SVType.int1 : type, name, localSVPos, canWrite, category, advanced, type.getLength(), minValue, maxValue);
					    break;
					case string:
					    // A string needs a length attribute; without one no variable is made.
					    if (currentElement.hasAttribute("length"))
					    {
						int length = Integer.parseInt(currentElement.getAttribute("length"));
						variable = new CharArray(name, localSVPos, canWrite, category, advanced, length);
					    }
					    break;
					}
					if (variable != null)
					{
					    // getElementsByTagName searches all descendants, so exactly one values
					    // element anywhere under currentElement enables a value list; none or
					    // several leave the plain variable.
					    NodeList nodeList = currentElement.getElementsByTagName("values");
					    if (nodeList.getLength() == 1)
					    {
						if (type != SVType.string)
						{
						    NodeList valueList = ((Element)nodeList.item(0)).getElementsByTagName("v");
						    int length = valueList.getLength();
						    ArrayList<BigInteger> values = new ArrayList<BigInteger>(length);
						    ArrayList<String> names = new ArrayList<String>(length);
						    for (int k = 0; k < length; k++)
						    {
							Element valueEle = (Element)valueList.item(k);
							if (valueEle.hasAttribute("name") && valueEle.hasAttribute("value"))
							{
							    String valName = valueEle.getAttribute("name");
							    // Repeated names get " (duplicate)" appended until unique, e.g. a
							    // third "Off" with a new value becomes "Off (duplicate)
							    // (duplicate)".
							    while (names.contains(valName))
							    {
								valName += " (duplicate)";
							    }
							    BigInteger value = new BigInteger(valueEle.getAttribute("value"));
							    // A value seen before is dropped together with its name, so the
							    // first name given for a value is kept.
							    if (!values.contains(value))
							    {
								values.add(value);
								names.add(valName);
							    }
							}
						    }
						    // The ValueList wrapper, built from the two parallel arrays in file
						    // order, is added in place of the plain variable.
						    vars.add(new ValueList(variable, values.toArray(new BigInteger[values.size()]), names.toArray(new String[names.size()])));
						}
						else
						{
						    runOnUiThread(new Runnable()
						    {
							@Override
							public void run()
							{
							    Toast.makeText(ConfigureActivity.this, "WARNING: Valuelist for type string not supported, ignoring.", Toast.LENGTH_LONG).show();
							}
						    });
						    vars.add(variable);
						}
					    }
					    else
					    {
						vars.add(variable);
					    }
					}
					type = null;
				    }
				}
			    }
			}
		    }
		}
	    }
	    catch (ParserConfigurationException e)
	    {
		// A parser configuration failure is only logged; the SAX and IO failures below are also
		// shown through readCallback.error, which posts a toast.
		e.printStackTrace();
	    }
	    catch (SAXException e)
	    {
		e.printStackTrace();
		readCallback.error("Could not read the configuration: " + e.getMessage());
	    }
	    catch (IOException e)
	    {
		e.printStackTrace();
		readCallback.error("Could not read the configuration: " + e.getMessage());
	    }
	    // doneCreated is queued even after a parse error, so the screen shows with whatever
	    // variables were built before it.
	    runOnUiThread(doneCreated);
	}
    };
    /**
     * Runs on the UI thread once parsing is over: swaps the loader layout for the real one, sorts
     * the variables, builds the adapter, applies the stored advanced-mode default, then loads a
     * save file and starts an automatic read when enabled.
     */
    private Runnable doneCreated = new Runnable()
    {
	@Override
	public void run()
	{
	    setContentView(R.layout.activity_configure);
	    Button readButton = (Button)findViewById(R.id.configure_read_button);
	    readButton.setEnabled(!offlineMode);
	    Button writeButton = (Button)findViewById(R.id.configure_write_button);
	    writeButton.setEnabled(!offlineMode);
	    list = (ExpandableListView)findViewById(R.id.list);
	    Collections.sort(vars);
	    adapter = new SVAdapter(ConfigureActivity.this, list, vars, lib);
	    list.setAdapter(adapter);
	    adapter.sort();
	    boolean advancedMode = getSharedPreferences(DecoderChooserActivity.PREFERENCESNAME, MODE_PRIVATE).getBoolean("advancedModeDefault", false);
	    if (advancedMode)
	    {
		adapter.setAdvancedMode(advancedMode);
		// onCreateOptionsMenu may not have run yet; when it runs later it checks the adapter's
		// mode itself.
		if (menu != null)
		{
		    menu.findItem(R.id.configuremenu_advanced).setTitle("to basic view");
		}		
	    }
	    if (loadFromFile)
	    {
		// Runs only after the adapter is built, because readCallback, passed here, calls
		// adapter.setSV in readSV.
		lib.loadFromFile(vars, loadFromFilename, readCallback);
	    }
	    if (!offlineMode)
	    {
		//Read automatically if desired
		if (getSharedPreferences(DecoderChooserActivity.PREFERENCESNAME, MODE_PRIVATE).getBoolean("automaticallyRead", true))
		{
		    // The view argument is not used by read, so the button only serves as a placeholder.
		    read(readButton);
		}
	    }
	}
    };
    /**
     * Counts reconnect attempts since the last successful start; onHandlerStarted sets it back to
     * 0.
     */
    private int retries = 0;
    /**
     * Set by reconnect() when it stops the link on purpose, so onHandlerDestroyed restarts without
     * the warning toast or the back-off.
     */
    private boolean reconnect = false;
    /**
     * reading and writing are set when a transfer starts and cleared in the matching callback's
     * done; read and write start nothing while either is set.
     */
    private boolean reading = false;
    private boolean writing = false;

    /**
     * An empty SVlist root, written for a decoder with no description file.
     */
    private final static String DEFAULT_FILECONTENT = "<SVlist>\r\n</SVlist>";

    /**
     * Shows a loader layout, resolves the Handler and the decoder ids, sets the title and creates
     * the SVLibrary, then starts parsing at once when offline or after the version read when
     * online.
     */
    @SuppressLint({"NewApi"})
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.configurescreen_loader);
	// The handler id extra decides the mode; an id that no longer maps to a Handler falls back to
	// offline as well.
	offlineMode = !getIntent().hasExtra("se.melrivan.svprogrammer.handlerId");
	if (!this.offlineMode)
	{
	    this.handler = Handler.getFromId(getIntent().getLongExtra("se.melrivan.svprogrammer.handlerId", 0));
	    if (this.handler != null)
	    {
		this.handler.setHandlerEventListener(this);		
	    }
	    else
	    {
		this.offlineMode = true;
	    }
	}
	this.loadFromFile = getIntent().getBooleanExtra("se.melrivan.svprogrammer.loadFromFile", false);
	if (loadFromFile)
	{
	    this.loadFromFilename = getIntent().getStringExtra("se.melrivan.svprogrammer.fileName");
	    // From a save file the ids come from its metadata, which must hold manuId, devId and
	    // prodId as decimal strings for parseInt.
	    this.metadata = SVLibrary.loadMetadataFromFile(loadFromFilename);
	    this.manuId = Integer.parseInt(metadata.get("manuId"));
	    this.devId = Integer.parseInt(metadata.get("devId"));
	    this.prodId = Integer.parseInt(metadata.get("prodId"));
	    if (metadata.containsKey("serialNum"))
	    {
		this.serialNum = Integer.parseInt(metadata.get("serialNum"));
		// With a serial number the intent gets a display name, which the title choice below then
		// prefers.
		getIntent().putExtra("se.melrivan.svprogrammer.name", DecoderListAdapter.getName(new DecoderListAdapter.Decoder(-1, manuId, devId, prodId, serialNum)));
	    }
	}
	else
	{
	    this.address = getIntent().getIntExtra("se.melrivan.svprogrammer.address", 0);
	    this.manuId = getIntent().getIntExtra("se.melrivan.svprogrammer.manuId", 0);
	    this.devId = getIntent().getIntExtra("se.melrivan.svprogrammer.devId", 0);
	    this.prodId = getIntent().getIntExtra("se.melrivan.svprogrammer.prodId", 0);    
	    this.serialNum = getIntent().getIntExtra("se.melrivan.svprogrammer.serialNum", 0);
	    this.metadata = new HashMap<String, String>(0);
	    metadata.put("manuId", Integer.toString(manuId));
	    metadata.put("devId", Integer.toString(devId));
	    metadata.put("prodId", Integer.toString(prodId));
	    // serialNum goes into the metadata only online, so an offline export carries no serial
	    // number.
	    if (!offlineMode)
	    {
		metadata.put("serialNum", Integer.toString(serialNum));
	    }
	}
	// An explicit name wins; otherwise the title is the id triple offline, or the id triple plus
	// serial number online, e.g. "13-1-5-42".
	if (getIntent().hasExtra("se.melrivan.svprogrammer.name"))
	{
	    setTitle(getIntent().getStringExtra("se.melrivan.svprogrammer.name"));
	}
	else if (this.offlineMode)
	{
	    setTitle(new StringBuilder().append(manuId).append("-").append(devId).append("-").append(prodId).toString());
	}
	else
	{
	    setTitle(new StringBuilder().append(manuId).append("-").append(devId).append("-").append(prodId).append("-").append(serialNum).toString());
	}
	// The action bar up arrow needs API level 11; its press arrives as android.R.id.home and
	// finishes the activity.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	{
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	// lib is created in both modes, since onDestroy calls it without a null check.
	lib = new SVLibrary(this, handler, address);
	if (!offlineMode)
	{
	    //Try reading the version SV from the decoder
	    lib.read(Arrays.asList(VERSION_SV), 
		new SVLibrary.SVCallback()
		{
		    @Override
		    public void allMessagesSent()
		    {
		    }
		    
		    @Override
		    public void readSV(int svNr, int value, int remaining)
		    {
			// Online, parsing starts once the decoder answers the version read, or with the
			// version unknown on an error or when no answer has come within three seconds.
			// startParsing makes sure it starts once even if several replies arrive.
			if (svNr == VERSION_SV.getSvNumber() && softwareVersion == -1)
			{
			    startParsing(value);
			}
		    }
		    
		    @Override
		    public void done(int recMsg, int resent) {}

		    @Override
		    public void error(String message)
		    {
			// A failed version read parses with the version unknown, so no SV is filtered by
			// version.
			startParsing(-1);
		    }
		});
	    // android.os.Handler is written out in full because the imported Handler is the connection
	    // class; created here on the main thread, it runs the timeout there after 3000 ms.
	    new android.os.Handler().postDelayed(new Runnable()
	    {
		@Override
		public void run()
		{
		    // The unanswered version read is cancelled before the parsed screen starts its own read.
		    if (lib != null && startParsing(-1))
			lib.cancelReadWrite();
		}
	    }, 3000);
	}
	else
	{
	    // Offline there is no version to wait for, so parsing starts at once with softwareVersion
	    // -1.
	    new Thread(creation).start();
	}
    }

    /**
     * Starts parsing with this software version, unless it has already started.
     *
     * @return true if this call started it
     */
    private synchronized boolean startParsing(int version)
    {
	if (parsingStarted)
	    return false;
	parsingStarted = true;
	// softwareVersion is set before the thread starts, and starting a thread makes earlier writes
	// visible to it, so the parse filters with this version.
	softwareVersion = version;
	new Thread(creation).start();
	return true;
    }

    @Override
    protected void onResume()
    {
	// onPause clears the listener, so it is set again on every resume.
	super.onResume();
	if (handler != null)
	{
	    handler.setHandlerEventListener(this);
	}
    }

    @Override
    protected void onPause()
    {
	// Cleared only if this screen still holds it, so another screen that took the listener keeps
	// it.
	if (handler != null && handler.getHandlerEventListener() == this)
	    handler.setHandlerEventListener(null);
	super.onPause();
    }

    @Override
    protected void onDestroy()
    {
	// Any transfer is cancelled before the fields are nulled; the delayed version timeout checks
	// lib for null, so nulling it stops that runnable from acting afterwards.
	lib.cancelReadWrite();
	if (handler != null)
	{
	    if (handler.getHandlerEventListener() == this)
		handler.setHandlerEventListener(null);
	    handler = null;
	}
	vars = null;
	adapter = null;
	list = null;
	lib = null;
	metadata = null;
	super.onDestroy();
    }

    /**
     * Offline, renaming and the terminal are removed, since renaming keys on the serial number and
     * the terminal needs the handler id.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
	getMenuInflater().inflate(R.menu.configure, menu);
	this.menu = menu;
	if (offlineMode)
	{
	    menu.removeItem(R.id.configuremenu_name);
	    menu.removeItem(R.id.terminal);
	}
	if (adapter != null && adapter.isAdvancedMode())
	{
	    menu.findItem(R.id.configuremenu_advanced).setTitle("to basic view");
	}
	return true;
    }

    public boolean onOptionsItemSelected(final MenuItem item)
    {
	switch (item.getItemId())
	{
	case R.id.configuremenu_name:
	    // Renaming rewrites names.txt: a line "manu-dev-prod-serial=name" for this decoder gets
	    // the new name, or is dropped when the name is empty, other lines are copied, and a new
	    // line is appended when none matched.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View view = inflater.inflate(R.layout.save_popup, null);
	    final EditText input = (EditText)view.findViewById(R.id.savepopup_input);
	    input.setHint("input decodername");
	    input.setText(getTitle());
	    input.selectAll();
	    builder.setView(view);
	    builder.setTitle("Name decoder");
	    builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
	    {
		public void onClick(DialogInterface dialog, int id)
		{
		    File file = new File(Environment.getExternalStorageDirectory(), "loconet decoders/names.txt");
		    try
		    {
			// If names.txt cannot be opened, the IOException is only logged and the title stays
			// unchanged.
			BufferedReader reader = new BufferedReader(new FileReader(file));
			//line will always end with a newline
			StringBuilder store = new StringBuilder();
			String line = null;
			String newName = input.getText().toString().trim();
			boolean matchedAny = false;
			while ((line = reader.readLine()) != null)
			{
			    // split with limit 2 keeps any "=" inside the name; the key must be four "-"
			    // separated numbers, e.g. "13-1-5-42=Yard".
			    String[] arr = line.split("=", 2);
			    if (arr.length == 2)
			    {
				String[] first = arr[0].split("-");
				if (first.length == 4)
				{
				    try
				    {
					int manuId, devId, prodId, serialNum;
					manuId = Integer.parseInt(first[0]);
					devId = Integer.parseInt(first[1]);
					prodId = Integer.parseInt(first[2]);
					serialNum = Integer.parseInt(first[3]);
					// Each matching line is rewritten, and the continue skips the copy of the old
					// line below.
					if (ConfigureActivity.this.manuId == manuId && ConfigureActivity.this.devId == devId && ConfigureActivity.this.prodId == prodId && ConfigureActivity.this.serialNum == serialNum)
					{
					    matchedAny = true;
					    if (newName.length() != 0)
					    {
						store.append(arr[0] + "=" + newName + "\n");
					    }
					    continue;
					}
				    }
				    catch (NumberFormatException NFe)
				    {
					NFe.printStackTrace();
				    }
				}
			    }
			    // Lines that do not parse, and lines of other decoders, are kept as they were.
			    store.append(line + "\n");
			}
			if (!matchedAny && newName.length() != 0)
			{
			    // Appended only when no line matched and the name is not empty, so clearing a name
			    // that was never stored writes nothing new.
			    store.append(manuId + "-" + devId + "-" + prodId + "-" + serialNum + "=" + newName + "\n");
			}
			reader.close();
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			out.write(store.toString());
			out.close();
			if (newName.length() != 0)
			{
			    ConfigureActivity.this.setTitle(newName);
			}
			else if (offlineMode)
			{
			    ConfigureActivity.this.setTitle(new StringBuilder().append(manuId).append("-").append(devId).append("-").append(prodId).toString());
			}
			else
			{
			    ConfigureActivity.this.setTitle(new StringBuilder().append(manuId).append("-").append(devId).append("-").append(prodId).append("-").append(serialNum).toString());
			}
		    }
		    catch (IOException IOe)
		    {
			IOe.printStackTrace();
		    }
		}
	    });
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	    {
		public void onClick(DialogInterface dialog, int id)
		{
		    dialog.cancel();
		}
	    });
	    builder.create().show();
	    return true;
	case R.id.terminal:
	    Intent intent = new Intent(this, LoconetTerminalActivity.class);
	    // Hands this screen's handler id on to the terminal; only reachable online, where handler
	    // is set.
	    intent.putExtra("se.melrivan.svprogrammer.handlerId", handler.getId());
	    startActivity(intent);
	    return true;
	case R.id.configuremenu_export:
	    AlertDialog.Builder exportBuilder = new AlertDialog.Builder(this);
	    LayoutInflater exportInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View exportView = exportInflater.inflate(R.layout.save_popup, null);
	    exportBuilder.setView(exportView);
	    exportBuilder.setTitle("Save to file");
	    exportBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener()
	    {
		public void onClick(DialogInterface dialog, int id)
		{
		    EditText input = (EditText)exportView.findViewById(R.id.savepopup_input);
		    // ".save" is appended to the typed name; a false return from saveToFile shows the
		    // failure toast.
		    if (!lib.saveToFile(input.getText().toString() + ".save", metadata))
			Toast.makeText(ConfigureActivity.this, "Could not save to file", Toast.LENGTH_LONG).show();
		}
	    });
	    exportBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	    {
		public void onClick(DialogInterface dialog, int id)
		{
		    dialog.cancel();
		}
	    });
	    exportBuilder.create().show();
	    return true;
	case R.id.configuremenu_import:
	    // Nothing is loaded into the screen while the configuration is still being parsed.
	    if (adapter == null)
		return true;
	    AlertDialog.Builder importBuilder = new AlertDialog.Builder(this);
	    File saveDir = new File(Environment.getExternalStorageDirectory(), "loconet decoders/saves");
	    // mkdir creates only the last directory, so saves is made only when "loconet decoders"
	    // exists; otherwise no import dialog is shown.
	    if (!saveDir.exists())
		saveDir.mkdir();
	    if (saveDir.exists())
	    {
		// Two passes: the first counts .save and .pcg files to size the array, the second fills it
		// in directory-listing order.
		int count = 0;
		String[] allFiles = saveDir.list();
		for (String filename : allFiles)
		{
		    if (filename.endsWith(".save") || filename.endsWith(".pcg"))
			count++;
		}
		String[] files = new String[count];
		int i = 0;
		for (String filename : allFiles)
		{
		    if (filename.endsWith(".save") || filename.endsWith(".pcg"))
			files[i++] = filename;
		}
		// This local adapter hides the field of the same name; inside the dialog code adapter
		// means this file list.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ConfigureActivity.this, android.R.layout.simple_list_item_1)
		{
		    private ColorStateList defaultColor;

		    public View getView(int position, View convertView, ViewGroup parent)
		    {
			TextView out = (TextView)super.getView(position, convertView, parent);
			// The default colour is taken from the first view so a recycled view that last showed
			// a .pcg file is set back.
			if (defaultColor == null)
			    defaultColor = out.getTextColors();
			// The suffix is everything from the last dot: .save shows in the default colour and
			// .pcg in yellow, and the shown text drops the suffix, e.g. "backup.pcg" appears as a
			// yellow "backup".
			String suffix = out.getText().toString().substring(out.getText().toString().lastIndexOf('.'));
			if (suffix.contentEquals(".save"))
			    out.setTextColor(defaultColor);
			else if (suffix.contentEquals(".pcg"))
			    out.setTextColor(Color.YELLOW);
			out.setText(out.getText().toString().substring(0, out.getText().toString().lastIndexOf('.')));
			return out;
		    };

		    private Filter mFilter;

		    @Override
		    public android.widget.Filter getFilter()
		    {
			if (mFilter == null)
			{
			    mFilter = new Filter()
			    {
				@Override
				protected FilterResults performFiltering(CharSequence constraint)
				{
				    List<String> filteredResults = new ArrayList<String>();
				    for (int i = 0; i < files.length; i++)
				    {
					// With "All" or no constraint every file is listed; with "Type" only files
					// that isXML accepts and whose metadata ids equal this decoder's are listed.
					if (!(constraint == null || "All".contentEquals(constraint)))
					{
					    if (SVLibrary.isXML(files[i]))
					    {
						HashMap<String, String> metadata = SVLibrary.loadMetadataFromFile(files[i]);
						if ("Type".contentEquals(constraint) && metadata.get("manuId").contentEquals(Integer.toString(manuId)) && metadata.get("devId").contentEquals(Integer.toString(devId)) && metadata.get("prodId").contentEquals(Integer.toString(prodId)))
						{
						    filteredResults.add(files[i]);
						}
					    }
					}
					else
					{
					    filteredResults.add(files[i]);
					}
				    }
				    FilterResults results = new FilterResults();
				    results.values = filteredResults;
				    return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results)
				{
				    // The Filter framework calls publishResults on the UI thread, where the list
				    // contents are replaced with the filtered names.
				    clear();
				    if (results.values != null)
				    {
					List values = (List)results.values;
					addAll(values);
				    }
				    notifyDataSetChanged();
				}
			    };
			}
			return mFilter;
		    }
		};
		LayoutInflater importInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View filterTitleView = importInflater.inflate(R.layout.import_filter_title, null);
		Spinner spinner = (Spinner)filterTitleView.findViewById(R.id.import_filter_spinner);
		final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(ConfigureActivity.this, android.R.layout.simple_spinner_item);
		spinnerAdapter.add("All");
		spinnerAdapter.add("Type");
		spinner.setAdapter(spinnerAdapter);
		// The dialog opens filtered by "Type"; choosing a spinner item filters again with that
		// item's text.
		spinner.setSelection(1);
		adapter.getFilter().filter("Type");
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		    {
			adapter.getFilter().filter(spinnerAdapter.getItem(position));
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent)
		    {
		    }
		});
		importBuilder.setCustomTitle(filterTitleView);
		importBuilder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
			boolean cont = true;
			// Only XML saves carry metadata to compare, so other files load without the check; on
			// a mismatch a confirmation is shown and the file loads only on "Yes".
			if (SVLibrary.isXML(adapter.getItem(which)))
			{
			    HashMap<String, String> metadata = SVLibrary.loadMetadataFromFile(adapter.getItem(which));
			    if (!metadata.get("manuId").contentEquals(Integer.toString(manuId)) || !metadata.get("devId").contentEquals(Integer.toString(devId)) || !metadata.get("prodId").contentEquals(Integer.toString(prodId)))
			    {
				cont = false;
				new AlertDialog.Builder(ConfigureActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Wrong decoder").setMessage("The decoder that saved this backup file is not the same as the current decoder.\r\n\r\nContinue?").setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int whichButton)
				    {
					lib.loadFromFile(vars, adapter.getItem(which), readCallback);
				    }
				}).setNegativeButton("No", null).show();
			    }
			}
			if (cont)
			{
			    lib.loadFromFile(vars, adapter.getItem(which), readCallback);
			}
		    }
		});
		importBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int id)
		    {
			dialog.cancel();
		    }
		});
		importBuilder.create().show();
	    }
	    return true;
	case R.id.configuremenu_advanced:
	    if (adapter == null)
		return true;
	    // The toggled mode is also stored as the default that doneCreated applies on the next
	    // opening.
	    adapter.setAdvancedMode(!adapter.isAdvancedMode());
	    adapter.notifyDataSetChanged();
	    SharedPreferences preferences = getSharedPreferences(DecoderChooserActivity.PREFERENCESNAME, MODE_PRIVATE);
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.putBoolean("advancedModeDefault", adapter.isAdvancedMode());
	    editor.commit();
	    item.setTitle(adapter.isAdvancedMode() ? "to basic view" : "to advanced view");
	    return true;
	case android.R.id.home:
	    finish();
	    return true;
	default:
	    return super.onOptionsItemSelected(item);
	}
    }

    /**
     * Called when the connection ends: after a half-second pause the same handler is started
     * again; an unexpected end first shows a toast and may wait for the back-off, while a stop
     * asked for by reconnect() restarts at once.
     */
    public void onHandlerDestroyed(Handler handler, final Exception cause)
    {
	try
	{
	    Thread.sleep(500);
	}
	catch (InterruptedException e)
	{
	}
	// Events from any other Handler are ignored.
	if (handler.equals(this.handler))
	{
	    if (!reconnect)
	    {
		runOnUiThread(new Runnable()
		{
		    @Override
		    public void run()
		    {
			if (cause != null)
			    Toast.makeText(ConfigureActivity.this, "Connection error: " + cause.getMessage() + "\nTrying to reconnect.", Toast.LENGTH_LONG).show();
			else
			    Toast.makeText(ConfigureActivity.this, "Warning: connection ended unexpectedly.\nTrying to reconnect.", Toast.LENGTH_LONG).show();
		    }
		});
		// Post-increment compares the old count, so losses 1 to 3 restart at once and from the
		// fourth loss since the last successful start each restart waits ten seconds.
		if (retries++ > 2)
		{
		    try
		    {
			Thread.sleep(10000);
		    }
		    catch (InterruptedException e)
		    {
		    }
		}
	    }
	    // reconnect is cleared after the restart so the next loss counts as unexpected again.
	    handler.start();
	    reconnect = false;
	}
    }

    public void onHandlerStarted(Handler handler)
    {
	if (handler.equals(this.handler))
	    retries = 0;
    }

    /**
     * A running link is stopped with reconnect set, so onHandlerDestroyed restarts it quietly; a
     * stopped one is started directly; offline, with handler null, nothing happens.
     */
    public void reconnect()
    {
	if (handler != null && handler.isAlive())
	{
	    handler.stop();
	    reconnect = true;
	}
	else if (handler != null)
	{
	    handler.start();
	}
    }

    /**
     * A second press while reading only reopens a hidden progress dialog; a new read starts only
     * when neither reading nor writing.
     */
    public void read(View v)
    {
	if (reading && !readCallback.getProgressDialog().isShowing())
	{
	    readCallback.getProgressDialog().show();
	}
	else if (!reading && !writing)
	{
	    readCallback.progress = new ProgressDialog(this);
	    readCallback.progress.setMessage("Reading...");
	    readCallback.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    // Progress runs from 0 to vars.size(); readSV sets it to the maximum minus the remaining
	    // count.
	    readCallback.progress.setMax(vars.size());
	    readCallback.progress.show();
	    readCallback.prevToast = Toast.makeText(this, "Reading...", Toast.LENGTH_SHORT);
	    readCallback.prevToast.show();
	    reading = true;
	    lib.read(vars, readCallback);
	}
    }

    public void write(View v)
    {
	if (writing && !writeCallback.getProgressDialog().isShowing())
	{
	    writeCallback.getProgressDialog().show();
	}
	else if (!reading && !writing)
	{
	    final ProgressDialog progress = new ProgressDialog(this);
	    progress.setMessage("Writing...");
	    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    // The maximum is the library's count of dirty SVs, taken before writeDirty starts.
	    progress.setMax(lib.getNumberOfDirty());
	    writeCallback.setProgressDialog(progress);
	    progress.show();
	    writeCallback.prevToast = Toast.makeText(this, "Writing...", Toast.LENGTH_SHORT);
	    writeCallback.prevToast.show();
	    writing = true;
	    lib.writeDirty(writeCallback);
	}
    }

    /**
     * Shared callback behaviour: every method posts to the UI thread, progress is shown as maximum
     * minus remaining, and done cancels the start toast, dismisses the dialog and shows the
     * summary from getToastDoneMessage.
     */
    private abstract class ConfigureCallback implements SVLibrary.SVCallback
    {
	protected Toast prevToast;
	protected ProgressDialog progress;

	public void setProgressDialog(ProgressDialog progress)
	{
	    this.progress = progress;
	}
	
	public ProgressDialog getProgressDialog()
	{
	    return this.progress;
	}
	
	@Override
	public void readSV(final int svNr, final int val, final int remaining)
	{
	    runOnUiThread(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (progress != null)
		    {
			// e.g. a maximum of 40 with 15 remaining shows 25.
			progress.setProgress(progress.getMax() - remaining);
		    }
		    adapter.setSV(svNr, val);
		}
	    });
	}

	@Override
	public void done(final int msgs, final int resent)
	{
	    runOnUiThread(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (prevToast != null)
		    {
			prevToast.cancel();
			prevToast = null;
		    }
		    if (progress != null)
		    {
			progress.dismiss();
			progress = null;
		    }
		    Toast.makeText(ConfigureActivity.this, getToastDoneMessage(msgs, resent), Toast.LENGTH_SHORT).show();
		}
	    });
	}

	@Override
	public void error(final String message)
	{
	    runOnUiThread(new Runnable()
	    {
		@Override
		public void run()
		{
		    Toast.makeText(ConfigureActivity.this, message, Toast.LENGTH_LONG).show();
		}
	    });
	}
	
	@Override
	public void allMessagesSent()
	{
	}

	protected abstract String getToastDoneMessage(int msgs, int resent);
    }

    private final ConfigureCallback readCallback = new ConfigureCallback()
    {
	@Override
	public void done(int msgs, int resent)
	{
	    // reading is cleared before the UI update is posted, so a new read can start right after.
	    if (reading)
	    {
		reading = false;
	    }
	    super.done(msgs, resent);
	}

	@Override
	protected String getToastDoneMessage(int msgs, int resent)
	{
	    return "Done reading, recieved " + msgs + " messages\nResent " + resent + " messages";
	}
    };

    private final ConfigureCallback writeCallback = new ConfigureCallback()
    {
	@Override
	public void readSV(final int svNr, final int val, int remaining)
	{
	    runOnUiThread(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (progress != null)
		    {
			progress.setProgress(progress.getMax() - remaining);
		    }
		    // Each answer is compared with the library's stored value; a mismatch is reported and
		    // marked dirty so the next write sends it again.
		    if (lib.getSVs().get(svNr) != val)
		    {
			Toast.makeText(ConfigureActivity.this, "Warning, sv nr. " + svNr + " was now written! Recieved " + val + ".", Toast.LENGTH_LONG).show();
			lib.markDirty(svNr);
		    }
		}
	    });
	}

	@Override
	public void done(int msgs, int resent)
	{
	    if (writing)
	    {
		writing = false;
	    }
	    runOnUiThread(new Runnable()
	    {
		@Override
		public void run()
		{
		    // The list redraws so it shows the values after the write.
		    adapter.notifyDataSetChanged();
		}
	    });
	    super.done(msgs, resent);
	}

	@Override
	protected String getToastDoneMessage(int msgs, int resent)
	{
	    return "Done writing, recieved " + msgs + " messages\nResent " + resent + " messages";
	}
    };

    /**
     * Describes the layout of one array entry, used to generate SV positions and names while parsing.
     */
    private static class ArrayStruct
    {
	/**
	 * Offset added to the entry numbers shown in names; it does not affect SV positions.
	 */
	private int startIndex = 0;
	/**
	 * Byte length of one entry and so the stride between entries; it grows with each put and may
	 * be raised to minLength.
	 */
	private int length = 0;
	/**
	 * From the byteSize attribute; 0 means no padding.
	 */
	private int minLength = 0;
	/**
	 * Number of fields stored so far and the index the next put writes to.
	 */
	private int filledValues = 0;
	private boolean advanced = false;
	private final SVType[] types;
	private final String[] names;
	private final Element[] elements;
	private final int[] offsets;
	
	/**
	 * size is the number of child elements; put may be called at most that many times.
	 */
	public ArrayStruct(String name, int size)
	{
	    this.types = new SVType[size];
	    this.names = new String[size];
	    this.elements = new Element[size];
	    this.offsets = new int[size];
	}
	
	/**
	 * Places the field directly after the current entry length, so fields stored this way follow
	 * each other without gaps.
	 */
	public void put(SVType type, String name, Element element)
	{
	    types[filledValues] = type;
	    names[filledValues] = name;
	    elements[filledValues] = element;
	    offsets[filledValues] = length;
	    int lengthOfThisSV = type.getLength();
	    if (type == SVType.bits)
	    {
		if (element.hasAttribute("length") && element.hasAttribute("start"))
		{
		    // A bits field covers bytes from 0 up to its last bit, e.g. start 6 with length 4 ends
		    // at bit 9, giving (4 + 6 - 1) / 8 + 1 = 2 bytes.
		    lengthOfThisSV = (Integer.parseInt(element.getAttribute("length")) + Integer.parseInt(element.getAttribute("start")) - 1)/8 + 1;
		}
	    }
	    else if (type == SVType.string)
	    {
		if (element.hasAttribute("length"))
		{
		    lengthOfThisSV = Integer.parseInt(element.getAttribute("length"));
		}
	    }
	    // length becomes this field's end, so the next sequential field starts there.
	    length = offsets[filledValues] + lengthOfThisSV;
	    filledValues++;
	    // minLength applies only once all children are stored, so it pads the finished entry.
	    if (filledValues == types.length && length < minLength)
	    {
		length = minLength;
	    }
	}
	
	/**
	 * Fields placed by offset may overlap or leave gaps; length is the furthest end seen so far.
	 */
	public void put(SVType type, String name, Element element, int offset)
	{
	    types[filledValues] = type;
	    names[filledValues] = name;
	    elements[filledValues] = element;
	    offsets[filledValues] = offset;
	    int lengthOfThisSV = type.getLength();
	    if (type == SVType.bits)
	    {
		if (element.hasAttribute("length") && element.hasAttribute("start"))
		{
		    lengthOfThisSV = (Integer.parseInt(element.getAttribute("length")) + Integer.parseInt(element.getAttribute("start")) - 1)/8 + 1;
		}
	    }
	    else if (type == SVType.string)
	    {
		if (element.hasAttribute("length"))
		{
		    lengthOfThisSV = Integer.parseInt(element.getAttribute("length"));
		}
	    }
	    // e.g. a 1-byte field at offset 4 after a length of 2 makes the length 5, while one at
	    // offset 0 leaves it unchanged.
	    if (length < offset + lengthOfThisSV)
	    {
		length = offset + lengthOfThisSV;
	    }
	    filledValues++;
	    if (filledValues == types.length && length < minLength)
	    {
		length = minLength;
	    }
	}
	
	/**
	 * Applies at once if all fields are already stored; otherwise put applies it when the last
	 * field is stored.
	 */
	public void setMinLength(int minLength)
	{
	    this.minLength = minLength;
	    if (filledValues == types.length && length < minLength)
	    {
		length = minLength;
	    }
	}
	
	public String getName(int position)
	{
	    return names[position];
	}
	
	public Element getXMLElement(int position)
	{
	    return elements[position];
	}
	
	/**
	 * Entry arrayPosition starts length bytes times its index after svNumberStart, and the field's
	 * offset is added within that entry.
	 */
	public int generateSVPosition(int arrayPosition, int structPosition, int svNumberStart)
	{
	    return length * arrayPosition + svNumberStart + offsets[structPosition];
	}
	
	public void setAdvanced(boolean advanced)
	{
	    this.advanced = advanced;
	}
	
	public boolean isAdvanced()
	{
	    return this.advanced;
	}
    }
}
