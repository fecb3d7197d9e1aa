/*
 * Shows the list of decoders held by DecoderListAdapter, keeps a connection open to one chosen
 * Device through its Handler, and opens ConfigureActivity for a tapped decoder, a new decoder spec
 * or a saved file. On creation a background Runnable copies the bundled assets to the "loconet
 * decoders" folder on external storage. onResume then loads decoder names from names.txt and type
 * names from types.xml into DecoderListAdapter's shared tables, and matches the "device"
 * preference against Device.getDevices. A change to that preference swaps the handler, reconnect()
 * stops or starts it, and onHandlerDestroyed restarts it on a separate thread. The fields handler,
 * configuring and reconnect are shared between the UI thread, the worker threads and the handler
 * callbacks.
 */
package se.melrivan.svprogrammer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavik.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.melrivan.preferencesextension.SettingsActivity;
import se.melrivan.svprogrammer.Handler.HandlerEventListener;
import se.melrivan.svprogrammer.layout.DecoderListAdapter;
import se.melrivan.svprogrammer.layout.DecoderListAdapter.Decoder;
import se.melrivan.svprogrammer.layout.DecoderListAdapter.DecoderType;
import se.melrivan.svprogrammer.loconet.LoconetTerminalActivity;
import se.melrivan.svprogrammer.programming.ConfigureActivity;
import se.melrivan.svprogrammer.programming.ProgrammingMessage;
import se.melrivan.svprogrammer.programming.ProgrammingMessageHandler;
import se.melrivan.svprogrammer.sv.SVLibrary;

/**
 * Listens to its own preferences file so that picking a device, in the dialog or in settings,
 * connects to it, and to handler events so it can restart a lost connection.
 */
public class DecoderChooserActivity extends Activity implements OnSharedPreferenceChangeListener, HandlerEventListener {
	/**
	 * Private preferences file that holds "device", "versionCode" and "automaticallySearch"; it is
	 * also handed to SettingsActivity so both screens edit the same file.
	 */
	public static final String PREFERENCESNAME = "MySettingsFile";
	
	/**
	 * Connection of the current device; null until a device from the preferences is matched, and
	 * every menu or list action that needs it checks for null first.
	 */
	private Handler handler;
	private Menu menu;
	private Device device;
	/**
	 * True while ConfigureActivity is open for a result; it keeps onPause and onDestroy from
	 * touching the handler, and onActivityResult clears it.
	 */
	private boolean configuring;
	private DecoderListAdapter adapter;
	private ListView list;
	/**
	 * Set when reconnect() stops a live handler on purpose, so onHandlerDestroyed skips the error
	 * toast and back-off; the restart thread clears it once the handler runs again or dies.
	 */
	private boolean reconnect;

	/**
	 * Runs on a worker thread started by onCreate and copies asset files to external storage,
	 * showing a progress dialog only while something is actually written.
	 */
	private Runnable creation = new Runnable() {
		private ProgressDialog progressDialog;
		// Empty array used only as a monitor, so the worker can wait until the UI thread has built
		// the dialog.
		private Object[] lock = new Object[0];

		@Override
		public void run() {
			// The dialog must be constructed on the UI thread; the worker blocks below until
			// progressDialog is set, because every later step calls it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = new ProgressDialog(DecoderChooserActivity.this);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage("Initializing decoder specifications...");
					synchronized (lock) {
						lock.notify();
					}
				}
			});
			synchronized (lock) {
				try {
					// The loop covers both a notify that ran before the wait and a spurious
					// wake-up; an interrupt just ends the wait early.
					while (progressDialog == null)
						lock.wait();
				} catch (InterruptedException e) {}
			}
			SharedPreferences settings = getSharedPreferences(PREFERENCESNAME, MODE_PRIVATE);
			AssetManager am = getAssets();
			try {
				int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				// A stored code that differs from the installed one, or the default -1 on first
				// run, triggers a full copy that overwrites existing files. Example: stored 3,
				// installed 4 gives a full copy and then stores 4.
				if(settings.getInt("versionCode", -1) != versionCode) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.show();
						}
					});

					try {
						//Init default xmlfiles
						new File(Environment.getExternalStorageDirectory(), "loconet decoders").mkdir();
						String[] files = am.list("defaultXmls");
						for(String s : files) {
							FileOutputStream fos;
							File file = new File(Environment.getExternalStorageDirectory(), "loconet decoders/" + s);
							// FileOutputStream truncates an existing file, so user edits to copied
							// files are replaced on each version change.
							if(!file.exists()) file.createNewFile();
							fos = new FileOutputStream(file);
							InputStream is = am.open("defaultXmls/" + s);
							int c;
							// Copies one byte at a time until read returns -1 at the end of the
							// asset.
							while((c = is.read()) != -1)
								fos.write(c);

							is.close();
							fos.close();
						}
						//Create save directory and init preconfigured save files
						File f = new File(Environment.getExternalStorageDirectory(), "loconet decoders/saves");
						f.mkdir();
						files = am.list("preconfigs");
						for(String s : files) {
							FileOutputStream fos;
							File file = new File(f, s);
							if(!file.exists()) file.createNewFile();
							fos = new FileOutputStream(file);
							InputStream is = am.open("preconfigs/" + s);
							int c;
							while((c = is.read()) != -1)
								fos.write(c);

							is.close();
							fos.close();
						}
						//Init type file
						File file = new File(Environment.getExternalStorageDirectory(), "loconet decoders/types.xml");
						if(!file.exists()) file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						InputStream is = am.open("types.xml");
						int c;
						while((c = is.read()) != -1)
							fos.write(c);

						is.close();
						fos.close();
						//Read types
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Runs on the UI thread because it rebuilds the adapter's type
								// table and then refreshes the list.
								readTypes();
								adapter.notifyDataSetChanged();
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Stored even after a caught IOException, so a failed copy is not repeated in
					// full on the next start; only the missing-file pass below fills the gaps.
					settings.edit().putInt("versionCode", versionCode).commit();
				}
			} catch (NameNotFoundException e) {
				// Without package info the versioned copy is skipped, but the missing-file pass
				// below still runs.
				e.printStackTrace();
			}
			// Runs on every start: only files that no longer exist are written, and existing files
			// are left as they are.
			try {
				//Fallback in case files were deleted or something
				new File(Environment.getExternalStorageDirectory(), "loconet decoders").mkdir();
				String[] files = am.list("defaultXmls");
				for(String s : files) {
					FileOutputStream fos;
					File file = new File(Environment.getExternalStorageDirectory(), "loconet decoders/" + s);
					if(!file.exists()) {
						// The dialog is shown only when a missing file is found, so a normal start
						// writes nothing and shows nothing.
						if(!progressDialog.isShowing())
							runOnUiThread(new Runnable() {
								@Override
								public void run() { progressDialog.show(); }});
						file.createNewFile();
						fos = new FileOutputStream(file);
						InputStream is = am.open("defaultXmls/" + s);
						int c;
						while((c = is.read()) != -1)
							fos.write(c);
						
						is.close();
						fos.close();
					}
				}
				File f = new File(Environment.getExternalStorageDirectory(), "loconet decoders/saves");
				f.mkdir();
				files = am.list("preconfigs");
				for(String s : files) {
					FileOutputStream fos;
					File file = new File(f, s);
					if(!file.exists()) {
						if(!progressDialog.isShowing())
							runOnUiThread(new Runnable() {
								@Override
								public void run() { progressDialog.show(); }});
						file.createNewFile();
						fos = new FileOutputStream(file);
						InputStream is = am.open("preconfigs/" + s);
						int c;
						while((c = is.read()) != -1)
							fos.write(c);

						is.close();
						fos.close();
					}
				}
				File file = new File(Environment.getExternalStorageDirectory(), "loconet decoders/types.xml");
				// types.xml is rewritten only when missing, and then the type table is read again
				// on the UI thread.
				if(!file.exists()) {
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					InputStream is = am.open("types.xml");
					int c;
					while((c = is.read()) != -1)
						fos.write(c);

					is.close();
					fos.close();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							readTypes();
							adapter.notifyDataSetChanged();
						}
					});
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Dismissed on the UI thread, after any show posted above has run.
			runOnUiThread(new Runnable() {
				@Override
				public void run() { progressDialog.dismiss(); }});
		}
	};
	/**
	 * Counts unexpected connection losses in a row; onHandlerStarted resets it to 0.
	 */
	private int retries = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain false, the defaults from R.xml.preferences are written only once, so keys
		// such as "automaticallySearch" exist before they are read.
		PreferenceManager.setDefaultValues(this, PREFERENCESNAME, MODE_PRIVATE, R.xml.preferences, false);
		Device.init(this);

		setContentView(R.layout.activity_main);
		list = (ListView) findViewById(R.id.decoderList);
		adapter = new DecoderListAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View view, int position, long id) {
				// Tapping needs a connection; the decoder's address and identity numbers go to
				// ConfigureActivity as extras.
				if(handler != null) {
					Decoder decoder = adapter.getItem(position);
					Intent intent = new Intent(DecoderChooserActivity.this, ConfigureActivity.class);
					intent.putExtra("se.melrivan.svprogrammer.address", decoder.address);
					intent.putExtra("se.melrivan.svprogrammer.manuId", decoder.manuId);
					intent.putExtra("se.melrivan.svprogrammer.devId", decoder.devId);
					intent.putExtra("se.melrivan.svprogrammer.prodId", decoder.prodId);
					intent.putExtra("se.melrivan.svprogrammer.serialNum", decoder.serialNum);
					// The name extra is sent only when names.txt gave this decoder a name.
					if(DecoderListAdapter.getName(decoder) != null)
						intent.putExtra("se.melrivan.svprogrammer.name", DecoderListAdapter.getName(decoder));
					intent.putExtra("se.melrivan.svprogrammer.handlerId", handler.getId());
					// ConfigureActivity receives only the handler id; this screen stops listening
					// until onActivityResult attaches the listener again.
					handler.setHandlerEventListener(null);
					configuring = true;
					startActivityForResult(intent, CONFIG_REQUEST_CODE);
				} else {
					Toast.makeText(DecoderChooserActivity.this, "No connection", Toast.LENGTH_LONG).show();
				}
			}});

		SharedPreferences settings = getSharedPreferences(PREFERENCESNAME, MODE_PRIVATE);
		// Registered before the device dialog can appear, so the choice written there reaches
		// onSharedPreferenceChanged.
		settings.registerOnSharedPreferenceChangeListener(this);
		// File copying runs off the UI thread; onResume does not wait for it, and it can run
		// before the copy ends.
		new Thread(creation).start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Names are reloaded on each resume. Each line reads "manu-dev-prod-serial=name"; for
		// example "13-1-5-42=Yard" names Decoder(-1, 13, 1, 5, 42) "Yard".
		DecoderListAdapter.clearNames();
		File names = new File(Environment.getExternalStorageDirectory(), "loconet decoders/names.txt");
		if(names.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(names)));
				String line;
				while((line = reader.readLine()) != null) {
					// The limit of 2 keeps any further '=' inside the name; lines without '=' or
					// without four dash-separated parts are skipped silently.
					String[] arr = line.split("=", 2);
					if(arr.length == 2) {
						String[] first = arr[0].split("-");
						if(first.length == 4) {
							try {
								int manuId = Integer.parseInt(first[0]);
								int devId = Integer.parseInt(first[1]);
								int prodId = Integer.parseInt(first[2]);
								int serialNum = Integer.parseInt(first[3]);
								// The address is -1 because the file holds no address.
								DecoderListAdapter.setName(new Decoder(-1, manuId, devId, prodId, serialNum), arr[1]);
							} catch(NumberFormatException nfe) {
								nfe.printStackTrace();
							}
						}
					}
				}
				reader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();						
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// An empty file is created so it can be edited later, in a folder the start-up thread
			// may not have made yet.
			try {
				names.getParentFile().mkdir();
				names.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Types are read again here too, since the worker thread may have replaced types.xml.
		readTypes();
		adapter.notifyDataSetChanged();
		// Attaches the listener again after onPause removed it.
		if(handler != null) handler.setHandlerEventListener(this);
		SharedPreferences settings = getSharedPreferences(PREFERENCESNAME, MODE_PRIVATE);
		String device = settings.getString("device", "");
		// Acts only when no device is set yet or the stored name no longer matches the current
		// one; an empty stored name means no choice has been made.
		if(this.device == null || !this.device.toString().equals(device)) {
			boolean foundDevice = false;
			if(!device.equals("")) {
				for(final Device d : Device.getDevices()) {
					if(d.toString().equals(device)) {
						foundDevice = true;
						this.device = d;
						addTerminalToMenu();
						reconnect();
						break;
					}
				}
			}
			// With no match, the user picks a device, and that choice connects through
			// onSharedPreferenceChanged.
			if(!foundDevice)
				showDevices();
		}
	}
	
	/**
	 * Clears the type table and fills it from types.xml; a missing file leaves it empty. For
	 * example, <type manuId="13" devId="1" prodId="5" name="X"> maps DecoderType(13, 1, 5) to "X".
	 */
	private void readTypes() {
		DecoderListAdapter.clearTypes();
		File types = new File(Environment.getExternalStorageDirectory(), "loconet decoders/types.xml");
		if(types.exists()) {
			DocumentBuilder db;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The file lives on shared storage, so external entities are not resolved
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException pce) {
				// Parser does not support these features
			}
			try {
				db = dbf.newDocumentBuilder();

				Document doc = db.parse(types);
				NodeList list = doc.getElementsByTagName("type");
				for(int i = 0; i < list.getLength(); i++) {
					Element ele = (Element)(list.item(i));
					int manuId = Integer.parseInt(ele.getAttribute("manuId"));
					int devId = Integer.parseInt(ele.getAttribute("devId"));
					int prodId = Integer.parseInt(ele.getAttribute("prodId"));
					String name = ele.getAttribute("name");
					DecoderListAdapter.setType(new DecoderType(manuId, devId, prodId), name);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace(); 
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace(); 
			} catch (SAXException saxe) {
				saxe.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		// While configuring, the listener was already removed at launch, and the handler is left
		// as ConfigureActivity uses it.
		if(handler != null && !configuring)
			handler.setHandlerEventListener(null);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The handler is stopped only when no configuration is open, so a running
		// ConfigureActivity keeps its connection.
		if(handler != null && !configuring) {
			handler.setHandlerEventListener(null);
			handler.stop();
		}
		getSharedPreferences(PREFERENCESNAME, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Kept so addTerminalToMenu and onHandlerDestroyed can change the menu later from other
		// threads.
		this.menu = menu;
		if(handler == null)
			menu.removeItem(R.id.terminal);
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Keeps the terminal item in step with whether a handler exists, each time the menu opens.
		if(handler == null && menu.findItem(R.id.terminal) != null)
			menu.removeItem(R.id.terminal);
		else if(handler != null && menu.findItem(R.id.terminal) == null)
			menu.add(Menu.NONE, R.id.terminal, Menu.NONE, "terminal");

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
		case R.id.terminal:
			{
				Intent intent = new Intent(DecoderChooserActivity.this, LoconetTerminalActivity.class);
				intent.putExtra("se.melrivan.svprogrammer.handlerId", handler.getId());
				startActivity(intent);
				break;
			}
		case R.id.search:
			if(handler != null) {
				// Asks the connection to discover decoders; the adapter is filled from the replies
				// elsewhere.
				handler.send(ProgrammingMessage.createDiscoverMessage(0));
			}
			break;
		case R.id.clear:
			adapter.clearList();
			break;
		case R.id.reconnect:
			reconnect();
			break;
		// Lists spec files named like "13-1-5.xml"; choosing "13-1-5" opens ConfigureActivity with
		// manuId 13, devId 1, prodId 5, and address and serial set to -1.
		case R.id.newD:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(DecoderChooserActivity.this);
				File decodersFile = new File(Environment.getExternalStorageDirectory(), "loconet decoders");
				String[] fileArr = decodersFile.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.matches("\\A\\d+\\-\\d+\\-\\d+.xml\\z");
					}
				});
				// list() gives null when the folder is missing, which yields an empty dialog.
				final ArrayList<String> strings = new ArrayList<String>(fileArr != null ? fileArr.length : 0);
				if(fileArr != null)
					for(String s : fileArr)
						strings.add(s.substring(0, s.length() - 4));
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strings);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						String[] stringArr = strings.get(which).split("-");
						Intent intent = new Intent(DecoderChooserActivity.this, ConfigureActivity.class);
						intent.putExtra("se.melrivan.svprogrammer.address", -1);
						intent.putExtra("se.melrivan.svprogrammer.manuId", Integer.parseInt(stringArr[0]));
						intent.putExtra("se.melrivan.svprogrammer.devId", Integer.parseInt(stringArr[1]));
						intent.putExtra("se.melrivan.svprogrammer.prodId", Integer.parseInt(stringArr[2]));
						intent.putExtra("se.melrivan.svprogrammer.serialNum", -1);
						if(handler != null)
							handler.setHandlerEventListener(null);
						configuring = true;
						startActivityForResult(intent, CONFIG_REQUEST_CODE);
					}
				});
				builder.setTitle("Choose decoder");
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.create().show();
				break;
			}
		case R.id.open:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(DecoderChooserActivity.this);
				builder.setTitle("Load from file");
				File f = new File(Environment.getExternalStorageDirectory(), "loconet decoders/saves");
				if(!f.exists())
					f.mkdir();
				if(f.exists()) {
					// The first pass counts the matching ".save" and ".pcg" files and the second
					// fills an array of exactly that size.
					String[] allFiles = f.list();
					int count = 0; 
					for(String s : allFiles)
						if((s.endsWith(".save") || s.endsWith(".pcg")) && SVLibrary.isXML(s))
							count++;
					final String[] files = new String[count];
					int i = 0;
					for(String s : allFiles)
						if((s.endsWith(".save") || s.endsWith(".pcg")) && SVLibrary.isXML(s))
							files[i++] = s;
					if(files.length > 0) {
						// Shows each file without its extension, with ".pcg" entries in yellow.
						// For example "yard.pcg" appears as "yard" in yellow.
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, files) {
							private ColorStateList defaultColor;
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								TextView out = (TextView) super.getView(position, convertView, parent);
								// The first view's colour is remembered because a recycled view
								// may still be yellow from a ".pcg" row.
								if(defaultColor == null)
									defaultColor = out.getTextColors();
								String suffix = out.getText().toString().substring(out.getText().toString().lastIndexOf('.'));
								if(suffix.contentEquals(".save"))
									out.setTextColor(defaultColor);
								else if(suffix.contentEquals(".pcg"))
									out.setTextColor(Color.YELLOW);
								out.setText(out.getText().toString().substring(0, out.getText().toString().lastIndexOf('.')));
								return out;
							}
						};
						builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int which) {
								Intent intent = new Intent(DecoderChooserActivity.this, ConfigureActivity.class);
								intent.putExtra("se.melrivan.svprogrammer.loadFromFile", true);
								// The full file name, extension included, is passed.
								intent.putExtra("se.melrivan.svprogrammer.fileName", files[which]);
								if(handler != null)
									handler.setHandlerEventListener(null);
								configuring = true;
								startActivityForResult(intent, CONFIG_REQUEST_CODE);
							}
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.create().show();
					} else {
						Toast.makeText(this, "No compatible save files found.", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		case R.id.settings:
			{
				// Edits the same preferences file, so a device chosen there connects through
				// onSharedPreferenceChanged.
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.putExtra(SettingsActivity.EXTRA_PREF_NAME, PREFERENCESNAME);
				intent.putExtra(SettingsActivity.EXTRA_PREF_ID, R.xml.preferences);
				startActivity(intent);
				break;
			}
		case R.id.about:
			{
				Dialog about = new Dialog(DecoderChooserActivity.this);
				about.setCanceledOnTouchOutside(true);
				about.setTitle("About " + getString(R.string.app_name));
				about.setContentView(R.layout.about_layout);
				TextView versionText = (TextView) about.findViewById(R.id.versionText);
				try {
					// Falls back to "Unknown" when package info cannot be read.
					versionText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				} catch (NameNotFoundException e) {
					versionText.setText("Unknown");
				}
				about.show();
				break;
			}
		default:
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	/**
	 * Shows nothing when no device exists; a choice only writes the "device" preference, and
	 * onSharedPreferenceChanged does the connecting.
	 */
	private void showDevices() {
		final ArrayList<Device> devices = Device.getDevices();
		if(!devices.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choose device");
			builder.setAdapter(new ArrayAdapter<Device>(this, android.R.layout.select_dialog_item, devices), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Editor editor = getSharedPreferences(PREFERENCESNAME, MODE_PRIVATE).edit();
					editor.putString("device", devices.get(which).toString());
					editor.commit();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the "device" key is handled, and only when it names a device other than the current
		// one.
		if(key.contentEquals("device")) {
			String device = sharedPreferences.getString(key, "");
			if(!device.equals("") && (this.device == null || !this.device.toString().equals(device))) {
				ArrayList<Device> devices = Device.getDevices();
				for(Device d : devices) {
					if(d.toString().equals(device)) {
						// The old handler is detached, unregistered and stopped before the switch,
						// so its events no longer reach this screen.
						if(handler != null) {
							handler.setHandlerEventListener(null);
							ProgrammingMessageHandler.unregisterHandler(handler);
							handler.stop();
						}
						this.device = d;
						handler = d.getHandler();
						handler.setHandlerEventListener(this);
						ProgrammingMessageHandler.registerHandler(handler);
						// reconnect() then starts or stops the new handler according to the
						// device's and handler's state, and discovery runs if
						// "automaticallySearch" is set (default true).
						reconnect();
						SharedPreferences settings = getSharedPreferences(PREFERENCESNAME, MODE_PRIVATE);
						if(settings.getBoolean("automaticallySearch", true))
							handler.send(ProgrammingMessage.createDiscoverMessage(0));
						break;
					}
				}
			}
		}
	}

	@Override
	public void onHandlerDestroyed(final Handler handler, final Exception cause) {
		try { Thread.sleep(1000l); } catch (InterruptedException e) {}
		if(handler.equals(this.handler)) {
			// Without the reconnect flag the loss was unexpected, so the user is warned and the
			// terminal item is removed on the UI thread.
			if(!this.reconnect) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setTitle(R.string.app_name);
						if(cause != null)
							Toast.makeText(DecoderChooserActivity.this, "Connection error: " + cause.getMessage() + "\nTrying to reconnect.", Toast.LENGTH_LONG).show();
						else
							Toast.makeText(DecoderChooserActivity.this, "Warning: connection ended unexpectedly.\nTrying to reconnect.", Toast.LENGTH_LONG).show();
						if(menu != null && menu.findItem(R.id.terminal) != null)
							menu.removeItem(R.id.terminal);
					}
				});
				// Post-increment compares the old count. Losses with retries 0, 1 and 2 go on at
				// once; from the fourth loss in a row each retry waits ten more seconds.
				if(retries++ > 2)
					try {
						Thread.sleep(10000l);
					} catch (InterruptedException e) { }
			}
			Log.d("TAG", "Handler stopped finished");
			// The thread that delivered this callback is captured, so the restart waits until it
			// has fully ended before calling handler.start().
			final Thread thread = Thread.currentThread();
			Thread t = new Thread() {
				@Override
				public void run() {
					while(thread.isAlive())
						try {
							thread.join();
						} catch (InterruptedException e) {}
					Log.d("TAG", "Thread dead");
					handler.start();
					Log.d("TAG", "Handler started again");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setTitle(device.toString());
						}
					});
					addTerminalToMenu();
					// Waits until the handler runs or has died; until then reconnect stays true,
					// so a loss in that window counts as expected.
					while(!handler.isRunning() && handler.isAlive())
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
					Log.d("TAG", "Reconnect false");
					reconnect = false;
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	@Override
	public void onHandlerStarted(Handler handler) {
		// Only the current handler resets the back-off count.
		if(handler.equals(this.handler)) {
			Log.d("TAG", "Handler started finished");
			retries = 0;
		}
	}

	/**
	 * Stops a live handler and sets the flag, which leaves the restart to onHandlerDestroyed;
	 * starts a stopped handler directly; or, with no device or handler, builds one from the stored
	 * device. While the flag is set, a call for a live handler does nothing.
	 */
	public void reconnect() {
		if(device != null && handler != null && device.isActive() && handler.isAlive()) {
			if(!reconnect) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DecoderChooserActivity.this.setTitle(R.string.app_name);
					}
				});
				handler.stop();
				Log.d("TAG", "Handler stopped");
				reconnect = true;
			}
		} else if(device != null && handler != null && device.isActive()) {
			handler.start();
			Log.d("TAG", "Handler started from 0");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setTitle(device.toString());
				}
			});
			addTerminalToMenu();
		} else if(device == null || handler == null) {
			SharedPreferences settings = getSharedPreferences(PREFERENCESNAME, MODE_PRIVATE);
			String device = settings.getString("device", "");
			if(!device.equals("")) {
				ArrayList<Device> devices = Device.getDevices();
				for(Device d : devices) {
					if(d.toString().equals(device)) {
						this.device = d;
						handler = d.getHandler();
						handler.setHandlerEventListener(this);
						ProgrammingMessageHandler.registerHandler(handler);
						if(settings.getBoolean("automaticallySearch", true))
							handler.send(ProgrammingMessage.createDiscoverMessage(0));
						reconnect();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Called from worker threads, so the add is posted to the UI thread; before
	 * onCreateOptionsMenu the menu is null, and onPrepareOptionsMenu adds the item later.
	 */
	private void addTerminalToMenu() {
		if(menu != null && menu.findItem(R.id.terminal) == null)
			runOnUiThread(new Runnable() {
				@Override
				public void run() { menu.add(Menu.NONE, R.id.terminal, Menu.NONE, "terminal"); }});
	}

	public static final int CONFIG_REQUEST_CODE = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code is checked; the result code and data are ignored, and the listener
		// is attached again for any outcome.
		if(requestCode == CONFIG_REQUEST_CODE) {
			configuring = false;
			if(handler != null)
				handler.setHandlerEventListener(this);
		}
	}
}
