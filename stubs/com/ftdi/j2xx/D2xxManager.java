/*
 * Stand-in for FTDI's Android D2xx driver (com.ftdi.j2xx), which no registry serves: a small
 * working replacement with the members the app calls. It lists the FTDI USB devices handed to
 * addUsbDevice that match setVIDPID, and opens an FT_Device on them. The device at the far end
 * of the cable is joined with attach.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.UnaryOperator;

public class D2xxManager {
	public static final byte FT_BITMODE_RESET = 0x00;
	public static final int FT_BAUD_57600 = 57600;
	public static final byte FT_DATA_BITS_8 = 8;
	public static final byte FT_STOP_BITS_1 = 0;
	public static final byte FT_PARITY_NONE = 0;
	public static final short FT_FLOW_RTS_CTS = 0x0100;

	private static D2xxManager instance;
	private static final HashMap<String, UnaryOperator<byte[]>> farEnds = new HashMap<>();

	private final ArrayList<UsbDevice> usbDevices = new ArrayList<>();
	private final ArrayList<FtDeviceInfoListNode> infoList = new ArrayList<>();
	private int vid = 0x0403, pid = 0x6001;

	public static class D2xxException extends Exception {
		public D2xxException(String message) {
			super(message);
		}
	}

	public static class FtDeviceInfoListNode {
		public String description;
		public UsbDevice usbDevice;
	}

	public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
		if (context == null)
			throw new D2xxException("No context");
		if (instance == null)
			instance = new D2xxManager();
		return instance;
	}

	/**
	 * Joins the device at the far end of a USB device's cable: it takes the bytes written and
	 * returns the bytes it answers with.
	 */
	public static synchronized void attach(UsbDevice device, UnaryOperator<byte[]> farEnd) {
		farEnds.put(device.getDeviceName(), farEnd);
	}

	public boolean setVIDPID(int vendorId, int productId) {
		vid = vendorId;
		pid = productId;
		return true;
	}

	public synchronized int addUsbDevice(UsbDevice device) {
		if (isFtDevice(device) && !usbDevices.contains(device))
			usbDevices.add(device);
		return usbDevices.size();
	}

	public boolean isFtDevice(UsbDevice device) {
		return device != null && device.getVendorId() == vid && device.getProductId() == pid;
	}

	public synchronized int createDeviceInfoList(Context context) {
		infoList.clear();
		for (UsbDevice device : usbDevices) {
			FtDeviceInfoListNode node = new FtDeviceInfoListNode();
			node.usbDevice = device;
			node.description = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
			infoList.add(node);
		}
		return infoList.size();
	}

	public synchronized int getDeviceInfoList(int numDevs, FtDeviceInfoListNode[] deviceList) {
		int count = Math.min(numDevs, Math.min(deviceList.length, infoList.size()));
		for (int i = 0; i < count; i++)
			deviceList[i] = infoList.get(i);
		return count;
	}

	public synchronized FT_Device openByDescription(Context context, String description) {
		for (FtDeviceInfoListNode node : infoList)
			if (node.description.equals(description))
				return openByUsbDevice(context, node.usbDevice);
		return null;
	}

	public synchronized FT_Device openByUsbDevice(Context context, UsbDevice device) {
		UnaryOperator<byte[]> farEnd;
		synchronized (D2xxManager.class) {
			farEnd = farEnds.get(device.getDeviceName());
		}
		return isFtDevice(device) ? new FT_Device(farEnd) : null;
	}
}
