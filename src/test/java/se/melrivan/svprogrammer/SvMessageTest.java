package se.melrivan.svprogrammer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import se.melrivan.svprogrammer.programming.ProgrammingCMD;
import se.melrivan.svprogrammer.programming.ProgrammingMessage;
import se.melrivan.svprogrammer.programming.ProgrammingMessageHandler;

/** SV messages carry bit 7 of the dst and sv address bytes in SVX1 and of the data bytes in SVX2. */
public class SvMessageTest {
	private static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte) values[i];
		return out;
	}

	@Test
	public void bit7MovesIntoSvx1AndSvx2() {
		// SVX1: bit 0 dst low, bit 1 dst high, bit 2 sv low, bit 3 sv high.
		assertArrayEquals(bytes(0xe5, 0x10, 1, 0x02, 0x02, 0x19, 0, 1, 5, 0, 0x10, 0, 0, 0, 0),
				ProgrammingMessage.createReadMessage(1, 0x0180, 0x8005, false));
		assertArrayEquals(bytes(0xe5, 0x10, 1, 0x06, 0x02, 0x16, 3, 0, 4, 0, 0x10, 0, 0, 0, 0),
				ProgrammingMessage.createReadMessage(1, 0x8003, 0x0084, true));
		// SVX2: bit n for D(n+1).
		assertArrayEquals(bytes(0xe5, 0x10, 1, 0x01, 0x02, 0x10, 3, 0, 4, 0, 0x11, 0, 0, 0, 0),
				ProgrammingMessage.createWriteMessage(1, 3, 4, 0x80));
		assertArrayEquals(bytes(0xe5, 0x10, 1, 0x03, 0x02, 0x10, 3, 0, 4, 0, 0x12, 5, 0x0a, 0, 0),
				ProgrammingMessage.createWriteMessage(1, 3, 4, 0x05, 0x8a));
		assertArrayEquals(bytes(0xe5, 0x10, 1, 0x05, 0x02, 0x10, 3, 0, 4, 0, 0x15, 1, 2, 3, 0x7f),
				ProgrammingMessage.createWriteMessage(1, 3, 4, 0x81, 0x02, 0x83, 0x7f));
	}

	@Test
	public void aWriteDecodesToTheValuesEncoded() throws InterruptedException {
		Handler link = new Handler() {
			public void init() {
			}

			public void tick() {
			}

			public void end() {
			}
		};
		ProgrammingMessageHandler.registerHandler(link);
		AtomicReference<ProgrammingMessage> decoded = new AtomicReference<>();
		ProgrammingMessageHandler.registerCallback(decoded::set);
		byte[] packet = ProgrammingMessage.createWriteMessage(9, 0x81c3, 0x80fe, 0xf0, 0x80, 0x7f, 0xaa);
		// The callback is added on another thread: feed the packet until it arrives.
		for (long end = System.currentTimeMillis() + 5000; decoded.get() == null && System.currentTimeMillis() < end; Thread.sleep(5))
			link.callbacks.forEach(callback -> callback.readMessage(packet));
		ProgrammingMessage message = decoded.get();
		assertEquals(9, message.getSRC());
		assertEquals(ProgrammingCMD.WRITE4, message.getCMD());
		assertEquals(0x81c3, message.getDST());
		assertEquals(0x80fe, message.getADR());
		assertArrayEquals(new int[] { 0xf0, 0x80, 0x7f, 0xaa },
				new int[] { message.getD1(), message.getD2(), message.getD3(), message.getD4() });
	}
}
