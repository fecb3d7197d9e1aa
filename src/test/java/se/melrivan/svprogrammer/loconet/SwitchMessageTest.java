package se.melrivan.svprogrammer.loconet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Switch packets carry the 1-based address minus one in 11 bits: 7 low in the first byte, 4 high in the second. */
public class SwitchMessageTest {
	private static SwitchMessage decode(byte op, int sx1, int sx2) {
		SwitchMessage message = new SwitchMessage();
		message.setOPCode(op);
		message.setSX1((byte) sx1);
		message.setSX2((byte) sx2);
		return message;
	}

	@Test
	public void addressIsEncodedAndDecoded() {
		// 200 is 199 (0xc7) on the wire: low 0x47, high 0x1; 0x10 is ON, 0x20 set when closed.
		assertArrayEquals(new byte[] { (byte) 0xb0, 0x47, 0x11 }, LocoNetMessageUtils.createSwitchRequestMessage(200, true));
		assertArrayEquals(new byte[] { (byte) 0xb0, 0x47, 0x31 }, LocoNetMessageUtils.createSwitchRequestMessage(200, false));
		byte[] state = LocoNetMessageUtils.createSwitchStateMessage(2000);
		assertArrayEquals(new byte[] { (byte) 0xbc, 0x4f, 0x0f }, state);
		assertEquals(2000, decode(SwitchMessage.OPC_SW_REP, state[1], state[2]).getAddress());
	}

	@Test
	public void isThrownReadsTheBitsThatBit0x40Selects() {
		// A report with 0x40: thrown unless 0x10 is set.
		assertTrue(decode(SwitchMessage.OPC_SW_REP, 4, 0x40).isThrown());
		assertFalse(decode(SwitchMessage.OPC_SW_REP, 4, 0x70).isThrown());
		// A report without it: thrown when 0x20 is set and 0x10 clear.
		assertTrue(decode(SwitchMessage.OPC_SW_REP, 4, 0x20).isThrown());
		assertFalse(decode(SwitchMessage.OPC_SW_REP, 4, 0x30).isThrown());
		assertFalse(decode(SwitchMessage.OPC_SW_REP, 4, 0x00).isThrown());
		// A request: thrown when 0x20 is set.
		assertTrue(decode(SwitchMessage.OPC_SW_REQ, 4, 0x30).isThrown());
		assertFalse(decode(SwitchMessage.OPC_SW_REQ, 4, 0x00).isThrown());
	}
}
