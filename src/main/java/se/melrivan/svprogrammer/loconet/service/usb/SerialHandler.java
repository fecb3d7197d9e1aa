/*
 * Drives one FTDI serial link: init opens and configures the port, tick is then called repeatedly
 * to send at most one queued packet and parse whatever bytes arrived, and end closes it. Outgoing
 * packets get an XOR checksum appended. Incoming bytes pass through a small state machine in
 * opCode, length, index and arr that rebuilds packets across ticks and hands each finished one,
 * without its checksum, to every registered PacketCallback. init must come before tick or end,
 * since device stays null until then.
 */
package se.melrivan.svprogrammer.loconet.service.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.Arrays;

import se.melrivan.svprogrammer.Handler;

public class SerialHandler extends Handler {
	private final D2xxManager.FtDeviceInfoListNode info;
	private final UsbDevice usbDevice;
    private final D2xxManager manager;
	private final Context context;
    private FT_Device device;
	private byte[] readArr = new byte[256];
	/**
	 * Parser state kept between ticks: opCode -1 means no packet is open, length -1 means the byte
	 * count is not yet known.
	 */
	private int opCode = -1, length = -1, index = 0;
    private byte[] arr = null;

	public SerialHandler(Context context, D2xxManager manager, UsbDevice device) {
		this.context = context;
        this.manager = manager;
		this.info = null;
		this.usbDevice = device;
	}
	
	public SerialHandler(Context context, D2xxManager manager, D2xxManager.FtDeviceInfoListNode info) {
        this.context = context;
        this.manager = manager;
		this.info = info;
		this.usbDevice = null;
	}

	@Override
	public void init() {
		if (usbDevice == null) {
			device = manager.openByDescription(context, info.description);
		} else {
            System.out.println("Device is ft? " + manager.isFtDevice(usbDevice));
			device = manager.openByUsbDevice(context, usbDevice);
		}
		System.out.println("Device after open: " + device);
		
		// Resets bit mode, then sets 57600 baud, 8 data bits, 1 stop bit and no parity, raises RTS
		// and DTR, and turns on RTS/CTS flow control; the two bytes are the XON and XOFF
		// characters the call takes.
		device.setBitMode((byte)0, D2xxManager.FT_BITMODE_RESET);
		device.setBaudRate(D2xxManager.FT_BAUD_57600);
		device.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
		device.setRts();
		device.setDtr();
		device.setFlowControl(D2xxManager.FT_FLOW_RTS_CTS, (byte)0x11, (byte)0x13);
	}

	@Override
	public void tick() {
		if(!toSend.isEmpty()) {
			byte[] data = toSend.remove(0);
            // Starting from 0xFF and XORing every byte makes the XOR of the whole sent packet
            // 0xFF; for data {0x81} the checksum is 0x7E.
            byte chk = (byte)0xff;
            byte[] withChecksum = new byte[data.length + 1];
			for (int i = 0; i < data.length; i++) {
                chk = (byte) (chk ^ data[i]);
				withChecksum[i] = data[i];
			}
            withChecksum[data.length] = chk;
			device.write(withChecksum);
			System.out.println("Written " + Arrays.toString(withChecksum));
			// Waits 50 ms after each write, so a tick that sends takes at least that long and only
			// one packet leaves per tick.
			try {
				Thread.sleep(50);
			} catch (InterruptedException Ie) {
				Ie.printStackTrace();
			}
		}
		int bytesToRead = device.getQueueStatus();
		if(bytesToRead > 0) {
			// At most 256 bytes are read per tick; the rest stays queued for the next tick.
			bytesToRead = Math.min(bytesToRead, readArr.length);
			device.read(readArr, bytesToRead);
			for(int i = 0; i < bytesToRead; i++) {
				int read = readArr[i];
				// The byte is sign-extended to int, so this skips only 0xFF bytes.
				if(read != 0xffffffff) {
					if((read & 0x80) == 0x80) { /* Opcode byte starts a new packet */
						opCode = read;
						index = 0;
						length = -1;
						// With these two bits not both set the size is fixed: 0x00 gives 1, 0x20
						// gives 3 and 0x40 gives 5, so opcode 0xB0 gives 3. With both set, the
						// next byte carries the count instead.
						if((read & 0x60) != 0x60) {
							/* Packet length without the checksum byte */
							length = ((read & 0x60) >> 4) + 1;
							arr = new byte[length];
							arr[index++] = (byte) read;
							if(index == length) {
								for(PacketCallback c : callbacks) {
									c.readMessage(arr);
								}
								opCode = -1;
								length = -1;
								index = 0;
								arr = null;
							}
						}
					} else {
						// A data byte with no open packet is dropped, which also discards the
						// checksum byte after a completed packet when its top bit is clear.
						if(opCode != -1) {
							// The first byte after a variable-length opcode is the total count
							// including the checksum; 0x10 gives length 15, with opcode and count
							// filling the first two slots.
							if(index == 0  && length == -1) {
								if(read < 3) {
									/* Byte count too small to hold opcode, count and checksum */
									opCode = -1;
									arr = null;
								} else {
									length = read - 1;
									arr = new byte[length];
									arr[index++] = (byte)opCode;
									arr[index++] = (byte)read;
									if(index == length) {
										for(PacketCallback c : callbacks) {
											c.readMessage(arr);
										}
										opCode = -1;
										length = -1;
										index = 0;
										arr = null;
									}
								}
							} else {
								arr[index] = (byte)read;
								index++;
								if(index == length) {
									for(PacketCallback c : callbacks) {
										c.readMessage(arr);
									}
									opCode = -1;
									length = -1;
									index = 0;
									arr = null;
						}	}	}	}	}	}
		}
	}

	@Override
	public void end() {
		device.close();
	}
}
