/*
 * Holds one decoded SV programming message and builds raw outgoing ones. Decoding splits each
 * field into a 7-bit setter plus setSVX1 or setSVX2, which put back the top bits carried
 * separately; the masks do not overlap, so the setters can be called in any order. The static
 * builders do the reverse, clearing bit 7 of each payload byte and collecting it into an SVX byte.
 * Built arrays hold 15 bytes with a count of 0x10, and SerialHandler.tick appends the sixteenth,
 * the checksum.
 */
package se.melrivan.svprogrammer.programming;

public class ProgrammingMessage {
	private int src, dst, adr, d1, d2, d3, d4;
	private ProgrammingCMD cmd;
	
	public void setSRC(int src) {
		this.src = src & 0x7F;
	}
	public void setCMD(ProgrammingCMD cmd) {
		this.cmd = cmd;
	}
	/**
	 * Bit 0 of svx1 becomes bit 7 of dst and bit 1 becomes bit 15; bits 2 and 3 do the same for
	 * adr. With svx1 0x11 and DSTL 0x05, dst ends as 0x85.
	 */
	public void setSVX1(int svx1) {
		dst &= ~(0x8080);
		dst |= (svx1 & 0x01) << 7;
		dst |= (svx1 & 0x02) << 14;
		adr &= ~(0x8080);
		adr |= (svx1 & 0x04) << 5;
		adr |= (svx1 & 0x08) << 12;
	}
	public void setDSTL(int dst_l) {
		dst &= ~(0x7F);
		dst |= dst_l & 0x7f;
	}
	public void setDSTH(int dst_h) {
		dst &= ~(0x7F00);
		dst |= (dst_h & 0x7f) << 8;
	}
	public void setDST(int dst) {
		this.dst = 0xffff & dst;
	}
	public void setADRL(int adr_l) {
		adr &= ~(0x7F);
		adr |= adr_l & 0x7f;
	}
	public void setADRH(int adr_h) {
		adr &= ~(0x7F00);
		adr |= (adr_h & 0x7f) << 8;
	}
	public void setADR(int adr) {
		this.adr = 0xffff & adr;
	}
	/**
	 * Bits 0 to 3 of svx2 become bit 7 of d1 to d4 in turn.
	 */
	public void setSVX2(int svx2) {
		d1 &= ~(0x80);
		d1 |= (svx2 & 0x01) << 7;
		d2 &= ~(0x80);
		d2 |= (svx2 & 0x02) << 6;
		d3 &= ~(0x80);
		d3 |= (svx2 & 0x04) << 5;
		d4 &= ~(0x80);
		d4 |= (svx2 & 0x08) << 4;
	}
	public void setD1(int d1) {
		this.d1 &= ~(0x7f);
		this.d1 |= d1 & 0x7f;
	}
	public void setWholeD1(int d1) {
		this.d1 = d1 & 0xff;
	}
	public void setD2(int d2) {
		this.d2 &= ~(0x7f);
		this.d2 |= d2 & 0x7f;
	}
	public void setWholeD2(int d2) {
		this.d2 = d2 & 0xff;
	}
	public void setD3(int d3) {
		this.d3 &= ~(0x7f);
		this.d3 |= d3 & 0x7f;
	}
	public void setWholeD3(int d3) {
		this.d3 = d3 & 0xff;
	}
	public void setD4(int d4) {
		this.d4 &= ~(0x7f);
		this.d4 |= d4 & 0x7f;
	}
	public void setWholeD4(int d4) {
		this.d4 = d4 & 0xff;
	}
	
	
	
	public int getSRC() {
		return src;
	}
	public ProgrammingCMD getCMD() {
		return cmd;
	}
	public int getDST() {
		return dst;
	}
	public int getADR() {
		return adr;
	}
	public int getD1() {
		return d1;
	}
	public int getD2() {
		return d2;
	}
	public int getD3() {
		return d3;
	}
	public int getD4() {
		return d4;
	}
	
	public int getAddress() {
		return dst;
	}
	/**
	 * These read the same fields under other meanings: the low and high bytes of adr, and d1 with
	 * d2 or d3 with d4 joined low byte first.
	 */
	public int getManuId() {
		return adr & 0xff;
	}
	public int getDevId() {
		return (adr & 0xff00) >> 8;
	}
	public int getProdId() {
		return d1 | (d2 << 8);
	}
	public int getSerialNumber() {
		return d3 | (d4 << 8);
	}
	
	
	
	public static byte[] createDiscoverMessage(int src) {
		return new byte[] {(byte) 0xe5, 0x10, (byte) (src & 0x7F), 0x07, 0x02, 0x10,
				0, 0, 0, 0, 0x10, 0, 0, 0, 0};
	}
	
	private static byte[] createRWMessageStub(int src, int dst, int sv_adr, int opCode) {
		byte srcOut = (byte) (src & 0x7f);
		byte opCodeOut = (byte) (opCode & 0x7f);
		// Any byte with bit 7 set sends that bit through svx1 instead; dst 0x0181 gives dst_l
		// 0x01, dst_h 0x01 and svx1 0x11.
		byte svx1 = 0x10, dst_l = (byte) (dst & 0xff), dst_h = (byte) ((dst & 0xff00) >> 8);
		if((dst_l & 0x80) == 0x80) {
			svx1 = 0x11;
			dst_l &= ~0x80;
		}
		if((dst_h & 0x80) == 0x80) {
			svx1 |= 0x02;
			dst_h &= ~0x80;
		}
		byte adr_l = (byte) (sv_adr & 0xff), adr_h = (byte) ((sv_adr & 0xff00) >> 8);
		if((adr_l & 0x80) == 0x80) {
			svx1 |= 0x04;
			adr_l &= ~0x80;
		}
		if((adr_h & 0x80) == 0x80) {
			svx1 |= 0x08;
			adr_h &= ~0x80;
		}
		
		return new byte[] {(byte) 0xe5, 0x10, srcOut, opCodeOut, 0x02, svx1, dst_l,
				dst_h, adr_l, adr_h, 0x10, 0, 0, 0, 0};
	}
	
	public static byte[] createReadMessage(int src, int dst, int sv_adr, boolean read4) {
		return createRWMessageStub(src, dst, sv_adr, read4 ? 0x06 : 0x02);
	}
	
	public static byte[] createWriteMessage(int src, int dst, int sv_adr, int d1) {
		byte[] out = createRWMessageStub(src, dst, sv_adr, 0x01);
		out[11] = (byte) (d1 & 0xff);
		// The value's top bit moves to bit 0 of the svx2 byte at index 10; d1 0xC8 leaves 0x48 at
		// index 11 and 0x11 at index 10.
		if((out[11] & 0x80) == 0x80) {
			out[10] |= 0x01;
			out[11] &= ~0x80;
		}
		
		return out;
	}
	
	/**
	 * Two values use command 0x03 and four use 0x05, each value's top bit going to the next svx2
	 * bit.
	 */
	public static byte[] createWriteMessage(int src, int dst, int sv_adr, int d1, int d2) {
		byte[] out = createRWMessageStub(src, dst, sv_adr, 0x03);
		out[11] = (byte) (d1 & 0xff);
		if((out[11] & 0x80) == 0x80) {
			out[10] |= 0x01;
			out[11] &= ~0x80;
		}
		out[12] = (byte) (d2 & 0xff);
		if((out[12] & 0x80) == 0x80) {
			out[10] |= 0x02;
			out[12] &= ~0x80;
		}
		
		return out;
	}
	
	public static byte[] createWriteMessage(int src, int dst, int sv_adr, int d1, int d2, int d3, int d4) {
		byte[] out = createRWMessageStub(src, dst, sv_adr, 0x05);
		out[11] = (byte) (d1 & 0xff);
		if((out[11] & 0x80) == 0x80) {
			out[10] |= 0x01;
			out[11] &= ~0x80;
		}
		out[12] = (byte) (d2 & 0xff);
		if((out[12] & 0x80) == 0x80) {
			out[10] |= 0x02;
			out[12] &= ~0x80;
		}
		out[13] = (byte) (d3 & 0xff);
		if((out[13] & 0x80) == 0x80) {
			out[10] |= 0x04;
			out[13] &= ~0x80;
		}
		out[14] = (byte) (d4 & 0xff);
		if((out[14] & 0x80) == 0x80) {
			out[10] |= 0x08;
			out[14] &= ~0x80;
		}
		
		return out;
	}
}
