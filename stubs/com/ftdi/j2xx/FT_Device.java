/*
 * Stand-in for FTDI's D2xx FT_Device (see D2xxManager): an open serial port. The bytes written
 * go to the device at the far end of the cable, and its answers queue up to be read.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.util.function.UnaryOperator;

public class FT_Device {
	private final UnaryOperator<byte[]> farEnd;
	private byte[] received = new byte[0];
	private boolean open = true;

	FT_Device(UnaryOperator<byte[]> farEnd) {
		this.farEnd = farEnd;
	}

	public boolean setBitMode(byte mask, byte bitMode) {
		return open;
	}

	public boolean setBaudRate(int baudRate) {
		return open;
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
		return open;
	}

	public boolean setRts() {
		return open;
	}

	public boolean setDtr() {
		return open;
	}

	public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
		return open;
	}

	public synchronized int write(byte[] data) {
		if (!open)
			return -1;
		if (farEnd != null) {
			byte[] answer = farEnd.apply(data);
			ByteArrayOutputStream queue = new ByteArrayOutputStream();
			queue.write(received, 0, received.length);
			queue.write(answer, 0, answer.length);
			received = queue.toByteArray();
		}
		return data.length;
	}

	public synchronized int getQueueStatus() {
		return open ? received.length : -1;
	}

	public synchronized int read(byte[] data, int length) {
		int count = Math.min(length, received.length);
		System.arraycopy(received, 0, data, 0, count);
		byte[] rest = new byte[received.length - count];
		System.arraycopy(received, count, rest, 0, rest.length);
		received = rest;
		return count;
	}

	public synchronized void close() {
		open = false;
	}
}
