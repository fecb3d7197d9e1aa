package se.melrivan.svprogrammer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;

import com.lanvavik.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Each link frames the bytes it receives into packets, opcode first, checksum left out. */
@RunWith(RobolectricTestRunner.class)
public class LinkFramingTest {
	private static final int[] STREAM = { 0x7f, // no packet open: ignored
			0x83, 0x7c, // 1 byte (bits 0x60 clear), whole with its opcode
			0xb2, 0x05, 0x10, 0x58, // 3 bytes (bits 0x60 = 0x20)
			0xd0, 1, 2, 3, 4, 0x2b, // 5 bytes (bits 0x60 = 0x40)
			0xe5, 7, 1, 2, 3, 4, 0x19, // counted: count 7 includes the checksum
			0xef, 2, 1, 0x13, // count too small: dropped
			0xb0, 1, // partial: dropped by the next opcode
			0xb4, 2, 3, 0x4a };
	private static final String[] PACKETS = { "83", "b2 05 10", "d0 01 02 03 04", "e5 07 01 02 03 04", "b4 02 03" };

	private final List<String> packets = Collections.synchronizedList(new ArrayList<>());
	private volatile byte[] answer = new byte[0];
	private ActivityController<DecoderChooserActivity> controller;

	@After
	public void tearDown() {
		Host.tearDown();
	}

	private byte[] farEnd(byte[] fromApp) {
		return answer;
	}

	private static String hex(byte[] packet) {
		StringBuilder out = new StringBuilder();
		for (byte b : packet)
			out.append(out.length() > 0 ? " " : "").append(String.format("%02x", b & 0xff));
		return out.toString();
	}

	private void start() {
		RuntimeEnvironment.getApplication().getSharedPreferences(DecoderChooserActivity.PREFERENCESNAME, 0).edit()
				.putBoolean("automaticallySearch", false).commit();
		controller = Wait.start();
	}

	/** Chooses the only device and has the far end answer a search with STREAM. */
	private void receive() {
		shadowOf(Wait.dialog("Choose device")).clickOnItem(0);
		Wait.until(() -> Handler.instances.values().stream().anyMatch(Handler::isRunning));
		Handler.instances.values().iterator().next().register(packet -> packets.add(hex(packet)));
		byte[] bytes = new byte[STREAM.length];
		for (int i = 0; i < STREAM.length; i++)
			bytes[i] = (byte) STREAM[i];
		answer = bytes;
		controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.search));
		Wait.until(() -> packets.size() >= PACKETS.length);
		assertEquals(Arrays.asList(PACKETS), new ArrayList<>(packets));
	}

	@Test
	public void classicFramesPackets() {
		Host.pairClassic("LocoNet BT", this::farEnd);
		start();
		receive();
	}

	@Test
	public void leFramesPackets() {
		Host.pairLe("LocoNet LE", this::farEnd);
		start();
		receive();
	}

	@Test
	public void serialFramesPackets() throws Exception {
		UsbDevice usb = Host.plugUsb("LocoNet USB", this::farEnd);
		start();
		Host.grantUsb(usb);
		Wait.until(() -> !Device.getDevices().isEmpty());
		controller.pause().resume();
		receive();
	}
}
