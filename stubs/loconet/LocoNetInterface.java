/*
 * Stand-in for a LocoNet interface with the bus behind it (a device, not rebuilt): one or more
 * SV decoders and the bus's switches. It reads the packets that the app sends, with or without
 * their checksum byte, answers as the decoders and switches would, and frames each answer as
 * the bus does, checksum byte last.
 */
package loconet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class LocoNetInterface {
	public static final int MANU_ID = 13, DEV_ID = 2, PROD_ID = 5;

	/** An SV decoder on the bus: manuId 13, devId 2, prodId 5, with SV 2 its software version. */
	public static class Decoder {
		public final int address, serialNumber;
		private final int[] svs = new int[256];

		public Decoder(int address, int serialNumber, int softwareVersion) {
			this.address = address;
			this.serialNumber = serialNumber;
			svs[2] = softwareVersion;
		}

		public synchronized int sv(int svNumber) {
			return svs[svNumber];
		}

		public synchronized void setSv(int svNumber, int value) {
			svs[svNumber] = value & 0xFF;
		}
	}

	private final ArrayList<Decoder> decoders = new ArrayList<>();
	private final HashMap<Integer, Boolean> thrownSwitches = new HashMap<>();
	private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
	private int packetLength = -1;

	public LocoNetInterface(Decoder... decoders) {
		for (Decoder decoder : decoders)
			this.decoders.add(decoder);
	}

	public synchronized boolean isThrown(int switchAddress) {
		return thrownSwitches.getOrDefault(switchAddress, false);
	}

	/** Takes bytes from the app and returns the bytes that the bus answers with. */
	public synchronized byte[] receive(byte[] bytes) {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		for (byte b : bytes) {
			if ((b & 0x80) != 0) {
				packet.reset();
				// Fixed sizes of 2, 4 or 6 bytes with the checksum; 0xE0 and up give a count byte.
				packetLength = (b & 0x60) == 0x60 ? -1 : ((b & 0x60) >> 4) + 1;
			} else if (packet.size() == 0 || packet.size() == packetLength) {
				continue; // no packet open, or the optional checksum of a whole one
			} else if (packet.size() == 1 && packetLength == -1) {
				packetLength = b - 1;
			}
			packet.write(b);
			if (packet.size() == packetLength)
				answer(packet.toByteArray(), answer);
		}
		return answer.toByteArray();
	}

	private void answer(byte[] p, ByteArrayOutputStream answer) {
		int opCode = p[0] & 0xFF;
		if (opCode == 0xE5 && p.length >= 15 && p[4] == 0x02) {
			int svx1 = p[5], svx2 = p[10];
			int dst = (p[6] | (svx1 & 1) << 7) | (p[7] | (svx1 & 2) << 6) << 8;
			int sv = (p[8] | (svx1 & 4) << 5) | (p[9] | (svx1 & 8) << 4) << 8;
			int[] d = new int[4];
			for (int i = 0; i < 4; i++)
				d[i] = p[11 + i] | (svx2 >> i & 1) << 7;
			for (Decoder decoder : decoders)
				answerSv(decoder, p[3], dst, sv, d, answer);
		} else if (opCode == 0xB0 || opCode == 0xBC) {
			int switchAddress = (p[1] | (p[2] & 0x0F) << 7) + 1;
			if (opCode == 0xB0)
				thrownSwitches.put(switchAddress, (p[2] & 0x20) == 0);
			// A switch report: 0x40 marks it a report of the switch's state, 0x10 set when closed.
			frame(answer, 0xB1, p[1], 0x40 | 0x20 | (isThrown(switchAddress) ? 0 : 0x10) | (p[2] & 0x0F));
		}
	}

	private void answerSv(Decoder decoder, int cmd, int dst, int sv, int[] d, ByteArrayOutputStream answer) {
		if (cmd == 0x07) {
			sendSv(answer, 0x47, decoder.address, MANU_ID | DEV_ID << 8,
					PROD_ID & 0xFF, PROD_ID >> 8, decoder.serialNumber & 0xFF, decoder.serialNumber >> 8 & 0xFF);
			return;
		}
		if (dst != decoder.address || sv > 252)
			return;
		switch (cmd) {
		case 0x01:
			decoder.setSv(sv, d[0]);
			break;
		case 0x03:
			decoder.setSv(sv, decoder.sv(sv) & ~d[1] | d[0] & d[1]);
			sendSv(answer, 0x43, dst, sv, decoder.sv(sv), d[1], 0, 0);
			return;
		case 0x05:
			for (int i = 0; i < 4; i++)
				decoder.setSv(sv + i, d[i]);
			break;
		case 0x02:
		case 0x06:
			break;
		default:
			return;
		}
		boolean four = cmd == 0x05 || cmd == 0x06;
		sendSv(answer, cmd | 0x40, dst, sv, decoder.sv(sv),
				four ? decoder.sv(sv + 1) : 0, four ? decoder.sv(sv + 2) : 0, four ? decoder.sv(sv + 3) : 0);
	}

	/** An SV answer, bit 7 of each byte moved into SVX1 and SVX2. */
	private static void sendSv(ByteArrayOutputStream answer, int cmd, int dst, int adr, int... d) {
		int[] wide = { dst & 0xFF, dst >> 8 & 0xFF, adr & 0xFF, adr >> 8 & 0xFF };
		int svx1 = 0x10, svx2 = 0x10;
		for (int i = 0; i < 4; i++) {
			svx1 |= (wide[i] >> 7) << i;
			svx2 |= (d[i] >> 7 & 1) << i;
		}
		frame(answer, 0xE5, 0x10, 0, cmd, 0x02, svx1, wide[0] & 0x7F, wide[1] & 0x7F, wide[2] & 0x7F,
				wide[3] & 0x7F, svx2, d[0] & 0x7F, d[1] & 0x7F, d[2] & 0x7F, d[3] & 0x7F);
	}

	private static void frame(ByteArrayOutputStream answer, int... bytes) {
		int checksum = 0xFF;
		for (int b : bytes) {
			answer.write(b);
			checksum ^= b;
		}
		answer.write(checksum & 0xFF);
	}
}
