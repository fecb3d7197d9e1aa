/*
 * Opens the main screen under Robolectric and checks what it does without a device. It copies the
 * bundled decoder files to the "loconet decoders" folder on external storage and reads their
 * types. It opens settings with three preferences, the first keyed "device", and shows "1.0" in
 * the about dialog.
 */
package se.melrivan.svprogrammer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.lanvavik.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import se.melrivan.preferencesextension.SettingsActivity;
import se.melrivan.svprogrammer.layout.DecoderListAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The folder that start-up copies into, where Wait.start looks for types.xml.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "loconet decoders");

	private DecoderChooserActivity start() {
		return Wait.start().get();
	}

	@Test
	public void startUpCopiesTheBundledFilesAndReadsTheTypes() {
		start();
		// The type table may still be empty when start returns, so the test waits for type 13-2-5
		// before asserting.
		Wait.until(() -> DecoderListAdapter.getType(new DecoderListAdapter.DecoderType(13, 2, 5)) != null);
		assertTrue(new File(folder, "13-2-5.xml").length() > 0);
		assertEquals("Switch decoder", DecoderListAdapter.getType(new DecoderListAdapter.DecoderType(13, 2, 5)));
	}

	@Test
	public void settingsOpenWithTheirPreferences() {
		DecoderChooserActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The settings screen is built from the intent that the menu item started, since the test
		// has to build the next activity itself.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
		assertEquals("device", settings.getPreferenceScreen().getPreference(0).getKey());
	}

	@Test
	public void aboutShowsTheVersionName() {
		DecoderChooserActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
	}
}
