/*
 * Drives the main screen against Host's simulated links and checks connecting, decoder search, the
 * clear, reconnect and terminal menu items, recovery after a lost link, and each transport:
 * Bluetooth classic, Bluetooth LE and FTDI USB. Every test sets up its device before start(). It
 * then chooses the device in the start-up dialog, or in settings, and waits on the main looper
 * through Wait rather than asserting at once, because the links answer on their own threads. The
 * @After stops the link threads and every handler, so none leaks into the next test.
 */
package se.melrivan.svprogrammer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvavik.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import loconet.LocoNetInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import se.melrivan.preferencesextension.SettingsActivity;
import se.melrivan.svprogrammer.loconet.LoconetTerminalActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/**
	 * A far end with one decoder; its first constructor argument is what the row shows as the
	 * address, "3".
	 */
	private final LocoNetInterface loconet = new LocoNetInterface(new LocoNetInterface.Decoder(3, 4711, 1));
	private ActivityController<DecoderChooserActivity> controller;
	private DecoderChooserActivity activity;

	@After
	public void tearDown() {
		Host.tearDown();
	}

	private void start() {
		controller = Wait.start();
		activity = controller.get();
	}

	private void choose(String name) {
		Wait.choose(activity, name);
	}

	private ListView decoders() {
		return (ListView) activity.findViewById(R.id.decoderList);
	}

	private String row(int position, int id) {
		ListView list = decoders();
		// getView with no view to reuse inflates a fresh row, so a row can be read without the
		// list being laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private void waitForRows(int rows) {
		// Waits for an exact count, so a list that overshoots never matches and the wait times out
		// after ten seconds.
		Wait.until(() -> decoders().getAdapter().getCount() == rows);
	}

	@Test
	public void choosingThePairedInterfaceConnectsAndSearches() {
		Host.pairClassic("LocoNet BT", loconet::receive);
		start();
		choose("LocoNet BT");
		waitForRows(1);
		// The menu is a private field, read by reflection; the test expects the terminal item to
		// be present once connected.
		Menu menu = ReflectionHelpers.getField(activity, "menu");
		assertNotNull(menu.findItem(R.id.terminal));
		assertEquals("3", row(0, R.id.adr));
	}

	@Test
	public void choosingTheDeviceInSettingsConnects() {
		Host.pairClassic("LocoNet BT", loconet::receive);
		start();
		// Closing the start-up chooser leaves the device to be picked through settings instead.
		Wait.dialog("Choose device").dismiss();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Position 0 is the "device" preference, as MainScreenTest checks.
		shadowOf(settings.getListView()).performItemClick(0);
		AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("LocoNet BT", devices.getListView().getItemAtPosition(0).toString());
		shadowOf(devices).clickOnItem(0);
		// The preference closes its dialog through a post that Robolectric leaves pending.
		devices.dismiss();
		Wait.until(() -> "LocoNet BT".equals(activity.getTitle().toString()));
		waitForRows(1);
	}

	@Test
	public void searchListsAddressNameAndTypeAndWarnsOfSharedAddresses() throws Exception {
		// The key joins type 13-2-5, which MainScreenTest reads as "Switch decoder", with 4711, so
		// the first decoder is named Yard and decoder 99, with no entry, shows its number.
		File names = new File(Environment.getExternalStorageDirectory(), "loconet decoders/names.txt");
		names.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(names)) {
			writer.write("13-2-5-4711=Yard\n");
		}
		LocoNetInterface two = new LocoNetInterface(new LocoNetInterface.Decoder(3, 4711, 1), new LocoNetInterface.Decoder(3, 99, 1));
		Host.pairClassic("LocoNet BT", two::receive);
		// With automatic search off, the list stays empty after connecting until the search item
		// is chosen.
		RuntimeEnvironment.getApplication().getSharedPreferences(DecoderChooserActivity.PREFERENCESNAME, 0).edit()
				.putBoolean("automaticallySearch", false).commit();
		start();
		choose("LocoNet BT");
		// Gives any unwanted search 300 ms to fill the list before checking that it is empty.
		Thread.sleep(300);
		assertEquals(0, decoders().getAdapter().getCount());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		// Both decoders share address 3, which is what raises the toast checked below.
		waitForRows(2);
		assertEquals("Yard", row(0, R.id.name));
		assertEquals("Switch decoder", row(0, R.id.type));
		assertEquals("99", row(1, R.id.name));
		assertEquals("Warning, two or more decoders have the same address!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearEmptiesTheList() {
		Host.pairClassic("LocoNet BT", loconet::receive);
		start();
		choose("LocoNet BT");
		waitForRows(1);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.clear));
		assertEquals(0, decoders().getAdapter().getCount());
	}

	@Test
	public void reconnectsByMenuAndAfterALostLink() {
		BluetoothDevice device = Host.pairClassic("LocoNet BT", loconet::receive);
		start();
		choose("LocoNet BT");
		waitForRows(1);
		// The same Handler object stays in use; a different getId after the reconnect shows that
		// it was restarted.
		Handler first = Handler.instances.values().iterator().next();
		long firstThread = first.getId();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.reconnect));
		// Back once the app has cleared its reconnect flag: a link lost before that restarts quietly.
		Wait.until(() -> first.isRunning() && first.getId() != firstThread && !ReflectionHelpers.<Boolean>getField(activity, "reconnect"));

		long secondThread = first.getId();
		// The system's broadcast for a lost link, aimed at this device.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Wait.until(() -> "Connection error: Connection lost\nTrying to reconnect.".equals(ShadowToast.getTextOfLatestToast()));
		Wait.until(() -> first.isRunning() && first.getId() != secondThread && "LocoNet BT".equals(activity.getTitle().toString()));
		// Clearing before searching shows that the restarted link answers, rather than rows left
		// from before.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.clear));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		waitForRows(1);
	}

	@Test
	public void terminalShowsPacketsAndDrivesASwitch() {
		Host.pairClassic("LocoNet BT", loconet::receive);
		start();
		choose("LocoNet BT");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.terminal));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ActivityController<LoconetTerminalActivity> terminal = Robolectric.buildActivity(LoconetTerminalActivity.class, intent).setup();
		TextView address = (TextView) terminal.get().findViewById(R.id.terminalAddressInput);
		ToggleButton toggle = (ToggleButton) terminal.get().findViewById(R.id.thrownClosedToggleButton);
		TextView packets = (TextView) terminal.get().findViewById(R.id.terminalTextView);
		// Entering address 5 makes the terminal ask about that switch, and the far end's first
		// answer is b1 4 70.
		address.setText("5");
		Wait.until(() -> packets.getText().toString().startsWith("b1 4 70"));
		toggle.performClick();
		// The click alone leaves the toggle unchecked; it flips only when the answer arrives.
		assertTrue(!toggle.isChecked());
		Wait.until(toggle::isChecked);
		assertTrue(loconet.isThrown(5));
		// The newest packet sits on top: b1 4 60 after the throw, above the earlier b1 4 70.
		assertEquals("b1 4 60\nb1 4 70\n", packets.getText().toString());
		terminal.pause().stop().destroy();
		// A new terminal built from the same intent shows address 5 again, so the address outlives
		// the destroyed activity.
		LoconetTerminalActivity again = Robolectric.buildActivity(LoconetTerminalActivity.class, intent).setup().get();
		assertEquals("5", ((TextView) again.findViewById(R.id.terminalAddressInput)).getText().toString());
		Wait.until(() -> ((TextView) again.findViewById(R.id.terminalTextView)).getText().toString().startsWith("b1 4 60"));
		// The destroyed terminal's view still holds its two lines.
		assertEquals("b1 4 60\nb1 4 70\n", packets.getText().toString());
	}

	@Test
	public void discoveryReachesTheListOverBluetoothLe() {
		// Discovery here goes through writes to the 0xFFE0 service that pairLe sets up.
		Host.pairLe("LocoNet LE", loconet::receive);
		start();
		choose("LocoNet LE");
		waitForRows(1);
	}

	@Test
	public void discoveryReachesTheListOverFtdiUsbWithChecksums() throws Exception {
		ArrayList<byte[]> sent = new ArrayList<>();
		UsbDevice usb = Host.plugUsb("LocoNet USB", bytes -> {
			sent.add(bytes);
			return loconet.receive(bytes);
		});
		start();
		Host.grantUsb(usb);
		Wait.until(() -> !Device.getDevices().isEmpty());
		controller.pause().resume();
		choose("LocoNet USB");
		waitForRows(1);
		// The first write is the 16-byte search: 15 bytes built like SvMessageTest's messages,
		// plus a checksum. XOR of those 15 bytes is 0xf0, and 0xf0 XOR 0xff gives 0x0f.
		assertArrayEquals(new byte[] { (byte) 0xe5, 0x10, 0, 0x07, 0x02, 0x10, 0, 0, 0, 0, 0x10, 0, 0, 0, 0, 0x0f }, sent.get(0));
	}
}
