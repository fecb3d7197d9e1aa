/*
 * Shows LoCoNet decoders heard in discovery and identify replies as list rows of address, name and
 * type. The constructor registers the adapter with ProgrammingMessageHandler, and readMessage
 * turns each matching reply into a Decoder. It posts that Decoder to the main looper, which adds
 * it to the list or updates its address and then refreshes the view. getView fills each row from
 * the list. It looks up a display name in the static nameMap and a type label in the static
 * typeMap, both shared by every adapter and filled through the static setters.
 */
package se.melrivan.svprogrammer.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavik.R;

import java.util.ArrayList;
import java.util.HashMap;

import se.melrivan.svprogrammer.programming.ProgrammingCMD;
import se.melrivan.svprogrammer.programming.ProgrammingMessage;
import se.melrivan.svprogrammer.programming.ProgrammingMessageHandler;

/**
 * An adapter for LocoNet - decoders.
 * 
 * It listens to all incomming messages from all LocoNet handlers and
 * dynamically updates the list.
 */
public class DecoderListAdapter extends BaseAdapter implements
		ProgrammingMessageHandler.ProgrammingMessageCallback {

	/*
	 * for receiving incomming messages and showing them in the list.
	 */

	private ArrayList<Decoder> list = new ArrayList<Decoder>(0);

	/**
	 * Keyed by Decoder, whose equality ignores the address, so a name set for a decoder still
	 * applies after its address changes.
	 */
	private static HashMap<Decoder, String> nameMap = new HashMap<Decoder, String>(
			0);

	/**
	 * Looked up through tempType, so a label set for a type is shown for every decoder with that
	 * manufacturer, device and product id.
	 */
	private static HashMap<DecoderType, String> typeMap = new HashMap<DecoderType, String>(0);

	private final Context context;

	public static final int NO_VALUE = -1;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Decoder currentDecoder = getItem(position);
		
		LinearLayout out;

		// A new row is inflated when convertView fails these checks; otherwise the old row and its
		// TextView array tag are reused, which skips the findViewById calls.
		if (convertView == null
				|| !(convertView instanceof LinearLayout)
				|| (convertView.getTag() instanceof TextView[] && nameMap
						.containsKey(list.get(position)))
				|| (convertView.getTag() instanceof TextView && !nameMap.containsKey(list.get(position)))) {
			
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			out = (LinearLayout) inflater.inflate(R.layout.decoderitem_layout,
					null);

			TextView adrTextView = (TextView) out.findViewById(R.id.adr), nameTextView = (TextView) out
					.findViewById(R.id.name), typeTextView = (TextView) out
					.findViewById(R.id.type);

			out.setTag(new TextView[] { adrTextView, nameTextView, typeTextView });
		} else
			out = (LinearLayout) convertView;

		// tempType is one shared key overwritten for each row, so it only holds the current row's
		// ids during this lookup.
		tempType.manuId = currentDecoder.manuId;
		tempType.devId = currentDecoder.devId;
		tempType.prodId = currentDecoder.prodId;
		
		TextView[] tag = (TextView[]) out.getTag();
		
		tag[0].setText(Integer.toString(currentDecoder.address));
		
		// A decoder with no stored name shows its serial number instead.
		if(nameMap.containsKey(currentDecoder))
				tag[1].setText(nameMap.get(currentDecoder));
		else
			tag[1].setText(Integer.toString(currentDecoder.serialNum));

		// A type with no stored label falls back to toString, e.g. ids 13, 1, 5 show as "13-1-5".
		if(typeMap.containsKey(tempType))
			tag[2].setText(typeMap.get(tempType));
		else
			tag[2].setText(tempType.toString());
		
		out.setTag(tag);

		return out;
	}

	public static void setName(Decoder decoder, String name) {
		nameMap.put(decoder, name);
	}

	public static String getName(Decoder decoder) {
		return nameMap.get(decoder);
	}

	public static void clearNames() {
		nameMap.clear();
	}

	public static void setType(DecoderType decoder, String name){
		typeMap.put(decoder, name);
	}
	public static String getType(DecoderType decoder) {
		return typeMap.get(decoder);
	}
	
	public static void clearTypes(){
		typeMap.clear();
	}
	
	private final DecoderType tempType = new DecoderType();

	/**
	 * Identity is manufacturer, device, product and serial number; address is left out of equals
	 * and hashCode because it can change for the same decoder.
	 */
	public static class Decoder {
		public final int manuId;
		public final int devId;
		public final int prodId;
		public int address;
		public int serialNum;

		public Decoder(int address, int manuId, int devId, int prodId,
				int serialNum) {
			this.address = address;
			this.manuId = manuId;
			this.devId = devId;
			this.prodId = prodId;
			this.serialNum = serialNum;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			else if (obj == null)
				return false;
			else if (!(obj instanceof Decoder))
				return false;
			
			Decoder other = (Decoder) obj;
			
			if (devId != other.devId)
				return false;
			else if (manuId != other.manuId)
				return false;
			else if (prodId != other.prodId)
				return false;
			else if (serialNum != other.serialNum)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + devId;
			result = prime * result + manuId;
			result = prime * result + prodId;
			// Worked example: dev 2, manu 1, prod 3, serial 4 gives 33, then 1024, then 31747,
			// then 984161.
			result = prime * result + serialNum;
			return result;

		}

	}

	public static class DecoderType {
		public int manuId;
		public int devId;
		public int prodId;
		
		public DecoderType(){
			this(0,0,0);
		}
		
		public DecoderType(int manu, int dev, int prod){
			manuId = manu;
			devId = dev;
			prodId = prod;
		}
		
		@Override
		public String toString() {
			// 11 is only the starting capacity; larger ids make the builder grow.
			StringBuilder builder = new StringBuilder(11);

			builder.append(manuId);
			builder.append('-');
			builder.append(devId);
			builder.append('-');
			builder.append(prodId);

			return builder.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + devId;
			result = prime * result + manuId;
			result = prime * result + prodId;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			else if (obj == null)
				return false;
			else if (!(obj instanceof DecoderType))
				return false;
			
			DecoderType other = (DecoderType) obj;
			
			if (devId != other.devId)
				return false;
			else if (manuId != other.manuId)
				return false;
			else if (prodId != other.prodId)
				return false;
			
			return true;
		}

	}

	public DecoderListAdapter(Context context) {
		this.context = context;
		ProgrammingMessageHandler.registerCallback(this);
	}

	@Override
	public void readMessage(ProgrammingMessage packet) {
		// Only discovery and identify responses describe a decoder; every other command is
		// ignored.
		if (packet.getCMD() == ProgrammingCMD.DISCOVER_RESP
				|| packet.getCMD() == ProgrammingCMD.IDENTIFY_RESP) {

			final Decoder decoder = new Decoder(packet.getAddress(),
					packet.getManuId(), packet.getDevId(), packet.getProdId(),
					packet.getSerialNumber());

			// The list and notifyDataSetChanged are touched only inside this runnable, which runs
			// on the main thread.
			Handler h = new Handler(Looper.getMainLooper());

			h.post(new Runnable() {

				@Override
				public void run() {
					if (!list.contains(decoder)) {
						// The toast appears when the address is already held by a different
						// decoder; the new decoder is still added.
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).address == decoder.address) {
								Toast.makeText(
										context,
										"Warning, two or more decoders have the same address!",
										Toast.LENGTH_LONG).show();
								break;
							}
						}

						list.add(decoder);
					} else {
						// An equal decoder already listed keeps its object, so stored names stay
						// valid, and only its address takes the new value.
						Decoder origDec = list.get(list.indexOf(decoder));

						origDec.address = decoder.address;
					}

					notifyDataSetChanged();
				}
			});

		}
	}

	/**
	 * Clears the current list
	 */
	public void clearList(){
		list.clear();
		notifyDataSetChanged();
	}
	
	/*
	 * Adapter stuff
	 */

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Decoder getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
