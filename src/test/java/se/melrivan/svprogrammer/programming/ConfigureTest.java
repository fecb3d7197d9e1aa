/*
 * Robolectric tests that drive the decoder configuration screen from end to end. A
 * LocoNetInterface holding one decoder answers the app's packets through a paired device named
 * "LocoNet BT". The chooser screen finds that decoder and opens it. The configure screen's list,
 * edit dialogs, menus and file import and export are then checked against the decoder's SVs and
 * the files in the "loconet decoders" folder. The helpers move from the chooser to the configure
 * screen by hand (pause, build, deliver result, resume), and they read private fields by
 * reflection to tell when loading has finished.
 */
package se.melrivan.svprogrammer.programming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvavik.R;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import loconet.LocoNetInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import se.melrivan.svprogrammer.DecoderChooserActivity;
import se.melrivan.svprogrammer.Host;
import se.melrivan.svprogrammer.Wait;
import se.melrivan.svprogrammer.sv.ValueList;
import se.melrivan.svprogrammer.sv.Variable;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
	/**
	 * Folder where the app keeps definitions, names.txt and saves/; the tests write files into it
	 * and read back what the app writes there.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "loconet decoders");
	/**
	 * Address 3, serial number 4711 and software version 1 kept in SV 2; the screen title
	 * 13-2-5-4711 joins the interface's manuId, devId and prodId with this serial.
	 */
	private final LocoNetInterface.Decoder decoder = new LocoNetInterface.Decoder(3, 4711, 1);
	private final LocoNetInterface loconet = new LocoNetInterface(decoder);
	/**
	 * Holds the command byte of each 0xE5 packet the app sends: 0x06 reads four SVs, 0x05 writes
	 * four and 0x03 is a masked write.
	 */
	private final List<Integer> commands = new CopyOnWriteArrayList<>();
	/** While set, the decoder does not answer reads. */
	private boolean silent;
	private ActivityController<DecoderChooserActivity> main;
	private ConfigureActivity configure;

	@After
	public void tearDown() {
		Host.tearDown();
	}

	/** Finds the decoder through the interface and opens it from the main list. */
	private void open() {
		// The order matters: startConfigure takes the intent that the click at the end of find
		// started.
		find();
		startConfigure();
	}

	private void find() {
		// Start delay is SV 5 (20); Run time is SVs 6 and 7, low byte first, so 0x1234 = 4660; SV
		// 8 = 0x15 holds the bits of Mode and Flags.
		decoder.setSv(5, 20);
		decoder.setSv(6, 0x34);
		decoder.setSv(7, 0x12);
		decoder.setSv(8, 0x15);
		Host.pairClassic("LocoNet BT", bytes -> {
			// the link may hand over more than one packet at a time
			for (int i = 0; i + 3 < bytes.length; i++)
				if ((bytes[i] & 0xFF) == 0xE5)
					commands.add((int) bytes[i + 3]);
			// While silent, a chunk whose fourth byte is 0x06 (a read) gets an empty answer;
			// discovery and writes are still answered, so the decoder can still be found.
			return silent && bytes[3] == 0x06 ? new byte[0] : loconet.receive(bytes);
		});
		main = Wait.start();
		Wait.choose(main.get(), "LocoNet BT");
		ListView decoders = (ListView) main.get().findViewById(R.id.decoderList);
		// The list fills only once the decoder has answered, so the wait for its single row comes
		// before the click.
		Wait.until(() -> decoders.getCount() == 1);
		shadowOf(decoders).performItemClick(0);
	}

	/** Starts the configure screen that the main screen asked for and waits for it to be read. */
	private void startConfigure() {
		// Robolectric does not launch the activity itself, so the intent the chooser passed on is
		// built here, after main is paused as the platform would do.
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		main.pause();
		configure = Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
		// Loading has finished once the private adapter is set and the private reading flag is
		// false.
		Wait.until(() -> ReflectionHelpers.getField(configure, "adapter") != null && !(boolean) ReflectionHelpers.getField(configure, "reading"));
	}

	/** Back to the main screen, as when the configure screen finishes. */
	private void backToMain() {
		configure.finish();
		// Hands main a canceled result, as if the configure screen returned; after the resume, the
		// naming test sees the new name in main's list.
		shadowOf(main.get()).receiveResult(new Intent(main.get(), ConfigureActivity.class), Activity.RESULT_CANCELED, null);
		main.resume();
	}

	private ExpandableListView list() {
		return (ExpandableListView) configure.findViewById(R.id.list);
	}

	/** The row of the variable whose name starts with this text. */
	private View row(String name) {
		ExpandableListAdapter adapter = list().getExpandableListAdapter();
		// Walks every group and child, and the first variable whose name starts with the text
		// wins; each call builds a fresh child view, so its text shows the current values.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (((Variable) adapter.getChild(g, c)).getName().startsWith(name))
					return adapter.getChildView(g, c, false, null, list());
		// Null when no variable matches; the tests use this to show that a row is hidden.
		return null;
	}

	private TextView value(String name) {
		return (TextView) row(name).findViewById(R.id.itemlayout_textview_middle);
	}

	private AlertDialog edit(String name) {
		// Clicking the row's button opens that variable's edit dialog, which is then the latest
		// dialog shown.
		row(name).findViewById(R.id.itemlayout_button).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void type(String name, String text) {
		AlertDialog dialog = edit(name);
		((EditText) dialog.findViewById(R.id.numberpopup_edittext)).setText(text);
		save(dialog);
	}

	/** Presses Save; the dialog handles the press on the main looper. */
	private static void save(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until(() -> !dialog.isShowing());
	}

	private void pick(String name, String valueName) {
		AlertDialog dialog = edit(name);
		Spinner spinner = (Spinner) dialog.findViewById(R.id.valuelistpopup_spinner);
		// Selects the item whose text equals valueName; with no match the selection is left alone,
		// and with several matches the last one is kept.
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(valueName))
				spinner.setSelection(i);
		save(dialog);
	}

	private void menu(int id) {
		Menu menu = ReflectionHelpers.getField(configure, "menu");
		// Uses the activity's own item when its options menu exists and holds the id; otherwise a
		// bare RoboMenuItem, so the handler also runs before the menu is created.
		configure.onOptionsItemSelected(menu != null && menu.findItem(id) != null ? menu.findItem(id) : new RoboMenuItem(id));
	}

	private void enterText(String text) {
		// The latest dialog is the one that the name or export menu item has just opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.savepopup_input)).setText(text);
		save(dialog);
	}

	/** Sets the import dialog's filter to All and waits for the three save files to be listed. */
	private static AlertDialog importAll(AlertDialog dialog) {
		((Spinner) dialog.findViewById(R.id.import_filter_spinner)).setSelection(0);
		Wait.until(() -> dialog.getListView().getCount() == 3);
		return dialog;
	}

	@Test
	public void opensAFoundDecoderReadingItsVersionAndEverySv() {
		open();
		ExpandableListAdapter adapter = list().getExpandableListAdapter();
		// Groups come in this order: Info, Settings, Other.
		assertEquals("Info", adapter.getGroup(0));
		assertEquals("Settings", adapter.getGroup(1));
		assertEquals("Other", adapter.getGroup(2));
		// Software version 1 is SV 2 as set by the decoder's constructor; 4660 is 0x12 << 8 |
		// 0x34.
		assertEquals("1", value("Software version").getText().toString());
		assertEquals("20", value("Start delay").getText().toString());
		assertEquals("4660", value("Run time").getText().toString());
		assertEquals("On", value("Mode").getText().toString());
		assertEquals("13-2-5-4711", configure.getTitle().toString());
		// In the basic view, no row's name starts with Fade.
		assertNull(row("Fade"));
		// At least one four-SV read went to the decoder.
		assertTrue(commands.contains(0x06));
	}

	@Test
	public void aDecoderSilentOnItsVersionOpensAfterATimeoutAndTheMenuWaitsForIt() {
		// Set before find, so discovery works but no read gets an answer.
		silent = true;
		find();
		// Built straight from the intent without waiting for the read, so the menu press below
		// happens while the screen still waits on the version.
		configure = Robolectric.buildActivity(ConfigureActivity.class,
				shadowOf(main.get()).getNextStartedActivityForResult().intent).setup().get();
		menu(R.id.configuremenu_advanced);
		// Moves the main looper's clock on by 4 seconds so that the unanswered read times out and
		// the screen can open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Wait.until(() -> ReflectionHelpers.getField(configure, "adapter") != null);
		// The settings appear, but the advanced press made before loading has not switched the
		// view: there is no Flags row.
		assertTrue(row("Start delay") != null);
		assertNull(row("Flags"));
	}

	@Test
	public void editDialogsKeepValuesInBoundsAndShowThemRed() {
		open();
		// The dialog caps Start delay at 100, so 250 is stored as 100; red marks a value that has
		// been changed but not yet written.
		type("Start delay", "250");
		assertEquals("100", value("Start delay").getText().toString());
		assertEquals(Color.RED, value("Start delay").getCurrentTextColor());
		type("Label", "Platform");
		// Label keeps six characters, so Platform becomes Platfo.
		assertEquals("Platfo", value("Label").getText().toString());
		pick("Mode", "Blink");
		assertEquals("Blink", value("Mode").getText().toString());
		assertEquals(Color.RED, value("Mode").getCurrentTextColor());
		// Run time was not edited, so it keeps its normal colour.
		assertTrue(Color.RED != value("Run time").getCurrentTextColor());
	}

	@Test
	public void readFetchesTheValuesAgain() {
		open();
		// Changes SV 5 on the decoder behind the app's back; only a new read can show 42.
		decoder.setSv(5, 42);
		configure.read(configure.findViewById(R.id.configure_read_button));
		Wait.until(() -> "42".equals(value("Start delay").getText().toString()));
	}

	@Test
	public void writeSendsTheEditedSvsAndTheEchoesClearTheRed() {
		open();
		// These edits touch SV 5, SVs 6 and 7, the label's SVs from 10 on, and Mode's bit in SV 8.
		type("Start delay", "64");
		type("Run time", "300");
		type("Label", "Hi");
		pick("Mode", "Off");
		configure.write(configure.findViewById(R.id.configure_write_button));
		// the four-SV write at SV 5 covers the bits of SV 8; the label's SV 10 must still be sent
		Wait.until(() -> value("Label").getCurrentTextColor() != Color.RED && value("Mode").getCurrentTextColor() != Color.RED
				&& value("Run time").getCurrentTextColor() != Color.RED && value("Start delay").getCurrentTextColor() != Color.RED
				&& commands.contains(0x03)); // the masked write for SV 8 goes out last
		assertEquals(64, decoder.sv(5));
		// 300 is 0x012C, stored low byte first: 0x2C in SV 6 and 0x01 in SV 7.
		assertEquals(300, decoder.sv(6) | decoder.sv(7) << 8);
		// The label takes one character per SV from SV 10 on, with a 0 after it in SV 12.
		assertEquals('H', decoder.sv(10));
		assertEquals('i', decoder.sv(11));
		assertEquals(0, decoder.sv(12));
		// Mode Off clears only bit 0 of SV 8, turning 0x15 into 0x14 and keeping the other bits as
		// they were read.
		assertEquals(0x14, decoder.sv(8));
		assertTrue(commands.contains(0x05));
		assertTrue(commands.contains(0x03));
	}

	@Test
	public void namingStoresTheNameAndTitlesTheDecoder() throws Exception {
		open();
		menu(R.id.configuremenu_name);
		enterText("Yard");
		assertEquals("Yard", configure.getTitle().toString());
		// The entry's key is manuId-devId-prodId-serial, followed by = and the name.
		assertEquals("13-2-5-4711=Yard\n", new String(Files.readAllBytes(new File(folder, "names.txt").toPath())));
		backToMain();
		ListView decoders = (ListView) main.get().findViewById(R.id.decoderList);
		View first = decoders.getAdapter().getView(0, null, decoders);
		// The chooser's row shows the stored name.
		assertEquals("Yard", ((TextView) first.findViewById(R.id.name)).getText().toString());
		shadowOf(decoders).performItemClick(0);
		startConfigure();
		menu(R.id.configuremenu_name);
		// An empty name removes the entry: the title goes back to the key and names.txt is left
		// empty.
		enterText("");
		assertEquals("13-2-5-4711", configure.getTitle().toString());
		assertEquals("", new String(Files.readAllBytes(new File(folder, "names.txt").toPath())));
	}

	@Test
	public void definitionParserHandlesGroupsArraysValueListsAndFallbacks() throws Exception {
		main = Wait.start();
		// Written as 99-1-1.xml, the name under which the Choose decoder dialog lists it below.
		Files.write(new File(folder, "99-1-1.xml").toPath(), ("<SVlist>"
				+ "<group name=\"Lights\" advanced=\"1\"><SV svNumber=\"3\" name=\"Grouped\" type=\"int1\"/></group>"
				+ "<SV svNumber=\"4\" name=\"Plain\" type=\"int2\" advanced=\"true\"/>"
				+ "<SV svNumber=\"6\" name=\"NoType\"/><SV svNumber=\"8\" name=\"Odd\" type=\"float\"/>"
				+ "<SV name=\"NoNumber\" type=\"int1\"/>"
				+ "<SV svNumber=\"9\" name=\"Choice\" type=\"int1\"><values><v name=\"A\" value=\"1\"/>"
				+ "<v name=\"A\" value=\"2\"/><v name=\"B\" value=\"1\"/></values></SV>"
				+ "<array svNumber=\"10\" name=\"Slot\" length=\"2\" startIndex=\"3\" byteSize=\"4\">"
				+ "<SV name=\"lo\" type=\"int1\"/><SV name=\"hi\" type=\"int1\" offset=\"2\"/></array>"
				+ "</SVlist>").getBytes(StandardCharsets.UTF_8));
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.newD));
		Wait.click(Wait.dialog("Choose decoder"), "99-1-1");
		startConfigure();
		StringBuilder parsed = new StringBuilder();
		// Each line holds a variable's string form, its type, its category and whether it is
		// advanced, in the order of the private vars list.
		for (Variable variable : ReflectionHelpers.<ArrayList<Variable>>getField(configure, "vars"))
			parsed.append(variable).append('|').append(variable.getType()).append('|').append(variable.getCategory())
					.append('|').append(variable.isAdvanced()).append('\n');
		// The group's name becomes the category, and its advanced="1" counts as true, as "true"
		// does for Plain. A missing type and the unknown "float" both give int1, and NoNumber gets
		// no entry. Array element i starts at SV 10 + (i - 3) * 4, with member offsets 0 and 2,
		// which gives SVs 10, 12, 14 and 16.
		assertEquals("3: Grouped: |int1|Lights|true\n4: Plain: |int2|Other|true\n6: NoType: |int1|Other|false\n"
				+ "8: Odd: |int1|Other|false\n9: Choice: |valuelist|Other|false\n10: Slot 3: lo|int1|Other|false\n"
				+ "12: Slot 3: hi|int1|Other|false\n14: Slot 4: lo|int1|Other|false\n16: Slot 4: hi|int1|Other|false\n",
				parsed.toString());
		// Index 4 is Choice, after the variables at SVs 3, 4, 6 and 8.
		ValueList choice = (ValueList) ReflectionHelpers.<ArrayList<Variable>>getField(configure, "vars").get(4);
		// The repeated name A is kept as "A (duplicate)" with value 2; B is dropped because value
		// 1 is already taken.
		assertEquals(Arrays.asList("A", "A (duplicate)"), choice.getNames());
		assertEquals(Arrays.asList(BigInteger.ONE, BigInteger.valueOf(2)), choice.getValues());
	}

	@Test
	public void exportWritesEverySvIntoASaveFile() throws Exception {
		open();
		menu(R.id.configuremenu_export);
		enterText("backup");
		String saved = new String(Files.readAllBytes(new File(folder, "saves/backup.save").toPath()));
		// Holds the serial among the metadata, SV 7 = 0x12 = 18 from find, and SV 25, never set,
		// still written as 0.
		assertTrue(saved.contains("<data name=\"serialNum\" value=\"4711\"/>"));
		assertTrue(saved.contains("<sv svNumber=\"7\" value=\"18\"/>"));
		assertTrue(saved.contains("<sv svNumber=\"25\" value=\"0\"/>"));
	}

	@Test
	public void importFiltersByTypeAsksForAnotherDecodersFileAndLoadsOldBinaryFiles() throws Exception {
		open();
		// This file declares decoder 99-1-1, not the open 13-2-5.
		String other = "<SVFile><metadata><data name=\"manuId\" value=\"99\"/><data name=\"devId\" value=\"1\"/>"
				+ "<data name=\"prodId\" value=\"1\"/></metadata><svdata><sv svNumber=\"5\" value=\"77\"/></svdata></SVFile>";
		Files.write(new File(folder, "saves/other.save").toPath(), other.getBytes(StandardCharsets.UTF_8));
		try (FileOutputStream old = new FileOutputStream(new File(folder, "saves/old.save"))) {
			old.write(new byte[] { 5, 0, 0, 0, 99 });
		}
		menu(R.id.configuremenu_import);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// By default the dialog lists only the files of this decoder's type, here just one.
		Wait.until(() -> dialog.getListView().getCount() == 1);
		assertEquals("Yard lights.pcg", dialog.getListView().getItemAtPosition(0));
		Wait.click(importAll(dialog), "other.save");
		// A file from another decoder asks first; save presses the dialog's positive button.
		AlertDialog confirm = Wait.dialog("Wrong decoder");
		save(confirm);
		Wait.until(() -> "77".equals(value("Start delay").getText().toString()));
		// Imported values stay red until they are written.
		assertEquals(Color.RED, value("Start delay").getCurrentTextColor());

		menu(R.id.configuremenu_import);
		// The binary old.save loads too and sets Start delay to 99.
		Wait.click(importAll((AlertDialog) ShadowDialog.getLatestDialog()), "old.save");
		Wait.until(() -> "99".equals(value("Start delay").getText().toString()));
	}

	@Test
	public void advancedViewSwitchesAndIsRemembered() {
		open();
		assertNull(row("Flags"));
		menu(R.id.configuremenu_advanced);
		assertEquals("5", value("Flags").getText().toString());
		Menu menu = ReflectionHelpers.getField(configure, "menu");
		// The item's title now offers the way back to the basic view.
		assertEquals("to basic view", menu.findItem(R.id.configuremenu_advanced).getTitle().toString());
		backToMain();
		shadowOf((ListView) main.get().findViewById(R.id.decoderList)).performItemClick(0);
		startConfigure();
		// Reopening the same decoder keeps the advanced view.
		assertEquals("5", value("Flags").getText().toString());
	}

	@Test
	public void newOpensAChosenDefinitionOffline() {
		main = Wait.start();
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.newD));
		AlertDialog dialog = Wait.dialog("Choose decoder");
		assertEquals("13-2-5", dialog.getListView().getItemAtPosition(0));
		shadowOf(dialog).clickOnItem(0);
		startConfigure();
		assertEquals("13-2-5", configure.getTitle().toString());
		// Opened without a decoder: read and write are disabled, and the name and terminal items
		// are missing.
		assertFalse(configure.findViewById(R.id.configure_read_button).isEnabled());
		assertFalse(configure.findViewById(R.id.configure_write_button).isEnabled());
		Menu menu = ReflectionHelpers.getField(configure, "menu");
		assertNull(menu.findItem(R.id.configuremenu_name));
		assertNull(menu.findItem(R.id.terminal));
		// With nothing read, values start at 0.
		assertEquals("0", value("Start delay").getText().toString());
	}

	@Test
	public void openLoadsASaveFileOffline() {
		main = Wait.start();
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.open));
		AlertDialog dialog = Wait.dialog("Load from file");
		ListView files = dialog.getListView();
		TextView first = (TextView) files.getAdapter().getView(0, null, files);
		assertEquals("Yard lights", first.getText().toString());
		// The file is listed without its extension and shown in yellow.
		assertEquals(Color.YELLOW, first.getCurrentTextColor());
		shadowOf(dialog).clickOnItem(0);
		startConfigure();
		Wait.until(() -> "20".equals(value("Start delay").getText().toString()));
		assertEquals("300", value("Run time").getText().toString());
		// Run time is loaded from the file as 300 and shows red as an unwritten change.
		assertEquals(Color.RED, value("Run time").getCurrentTextColor());
	}
}
