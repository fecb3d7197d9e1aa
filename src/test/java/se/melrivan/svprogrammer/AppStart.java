/*
 * Starts the main screen under Robolectric with one decoder reachable over a paired Bluetooth
 * classic link and picks that device from the start-up dialog. It waits until the list has rows
 * and the title shows the device. It then prints the title, every decoder row and each showing
 * dialog, and draws the whole window into target/start.png.
 */
package se.melrivan.svprogrammer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavik.R;

import java.io.FileOutputStream;

import loconet.LocoNetInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: its launcher activity in its host, Robolectric, with the stand-in LocoNet
 * interface paired over Bluetooth and chosen. Prints the main screen and saves target/start.png.
 * Not part of the test run: README.md runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		LocoNetInterface loconet = new LocoNetInterface(new LocoNetInterface.Decoder(3, 4711, 1));
		// Each byte array that the app writes to the socket goes to loconet.receive, and the
		// answer is fed back to it.
		Host.pairClassic("LocoNet Bluetooth", loconet::receive);
		DecoderChooserActivity activity = Wait.start().get();
		// Position 0 is the only paired device.
		shadowOf(Wait.dialog("Choose device")).clickOnItem(0);
		ListView list = (ListView) activity.findViewById(R.id.decoderList);
		// Both must hold: the title becomes the device name once the link is chosen, and the
		// search then fills the list.
		Wait.until(() -> list.getAdapter().getCount() > 0 && "LocoNet Bluetooth".equals(activity.getTitle().toString()));

		System.out.println("Title: " + activity.getTitle());
		System.out.println("Decoders (address, name, type):");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + text(row, R.id.adr) + "  " + text(row, R.id.name) + "  " + text(row, R.id.type));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				System.out.println("Dialog: " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : dialog));

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out pixel size, set by the qualifiers on the
		// class.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// or the stream fails to open.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
		// This class has no @After, so the link threads and handlers are stopped here.
		Host.tearDown();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
