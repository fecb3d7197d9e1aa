package se.melrivan.svprogrammer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs the paused main looper while the app's own threads work, until a condition holds. */
public final class Wait {
	/** Starts the main screen and waits for its start-up thread to copy the bundled files. */
	public static ActivityController<DecoderChooserActivity> start() {
		ActivityController<DecoderChooserActivity> controller = Robolectric.buildActivity(DecoderChooserActivity.class).setup();
		File types = new File(Environment.getExternalStorageDirectory(), "loconet decoders/types.xml");
		until(() -> types.exists() && ShadowDialog.getShownDialogs().stream()
				.noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
		return controller;
	}

	/** Picks a device in the "Choose device" dialog that the main screen shows, and waits for the link. */
	public static void choose(DecoderChooserActivity activity, String name) {
		click(dialog("Choose device"), name);
		until(() -> name.equals(activity.getTitle().toString()));
	}

	/** Clicks the item of a dialog's list that reads this text. */
	public static void click(AlertDialog dialog, String item) {
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).toString().equals(item))
				shadowOf(dialog).clickOnItem(i);
	}

	/** The showing alert dialog with this title. */
	public static AlertDialog dialog(String title) {
		until(() -> find(title) != null);
		return find(title);
	}

	private static AlertDialog find(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				return (AlertDialog) dialog;
		return null;
	}

	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
