package se.melrivan.svprogrammer;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ftdi.j2xx.D2xxManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.UnaryOperator;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The host's side of the links, as Android and its settings would give them: Bluetooth turned on
 * and devices paired, a USB device plugged in and its permission granted.
 */
public final class Host {
	private static final HashSet<BluetoothDevice> bonded = new HashSet<>();
	private static final ArrayList<Thread> threads = new ArrayList<>();

	private static BluetoothDevice pair(String name, String address, int type) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(type);
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(new HashSet<>(bonded));
		return device;
	}

	/** Pairs the interface over Bluetooth classic; each new socket that the app connects is served. */
	public static BluetoothDevice pairClassic(String name, UnaryOperator<byte[]> farEnd) {
		final BluetoothDevice device = pair(name, "00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		Thread thread = new Thread(() -> {
			BluetoothSocket served = null;
			boolean connected = false;
			while (!Thread.currentThread().isInterrupted()) {
				try {
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(null);
					if (socket != served) {
						served = socket;
						connected = false;
						serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), farEnd);
					}
					if (socket.isConnected())
						connected = true;
					else if (connected)
						ShadowBluetoothDevice.reset(); // closed: the next connection gets a new socket
					Thread.sleep(10);
				} catch (Exception e) {
					return;
				}
			}
		});
		start(thread);
		return device;
	}

	/** Pairs the interface over Bluetooth LE, with its serial service 0xFFE0 and characteristic 0xFFE1. */
	public static BluetoothDevice pairLe(String name, UnaryOperator<byte[]> farEnd) {
		final BluetoothDevice device = pair(name, "00:11:22:33:44:66", BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			BluetoothGattService service = new BluetoothGattService(uuid(0xffe0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(uuid(0xffe1),
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
			serial.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(serial);
			ShadowBluetoothGatt shadow = shadowOf(gatt);
			shadow.addDiscoverableService(service);
			final BluetoothGattCallback app = shadow.getGattCallback();
			shadow.setGattCallback(new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
					app.onConnectionStateChange(g, status, newState);
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt g, int status) {
					app.onServicesDiscovered(g, status);
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
					app.onCharacteristicWrite(g, c, status);
					byte[] answer = farEnd.apply(c.getValue());
					if (answer.length > 0) {
						c.setValue(answer);
						app.onCharacteristicChanged(g, c);
					}
				}
			});
			// The peripheral answers the connection a little later, as a real one does.
			start(new Thread(() -> {
				try {
					Thread.sleep(200);
					shadow.notifyConnection(device.getAddress());
				} catch (InterruptedException e) {
				}
			}));
		});
		return device;
	}

	private static UUID uuid(int shortUuid) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	/** Plugs in an FTDI USB interface (VID 0x0403, PID 0xc7d0) with the bus behind it. */
	public static UsbDevice plugUsb(String name, UnaryOperator<byte[]> farEnd) {
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0xc7d0, 0, 0, 0, "FTDI", name, "1.0",
				new UsbConfiguration[0], "FT0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "FT0001";
					}
				});
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
		D2xxManager.attach(device, farEnd);
		return device;
	}

	/** The user's yes to the app's USB permission request. */
	public static void grantUsb(UsbDevice device) throws PendingIntent.CanceledException {
		Context app = RuntimeEnvironment.getApplication();
		PendingIntent request = PendingIntent.getBroadcast(app, 0,
				new Intent("se.melrivan.svprogrammer.loconetservice.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
		request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
	}

	/** Carries a socket's bytes to the far end and its answers back, until the link's threads end. */
	private static void serve(InputStream fromApp, OutputStream toApp, UnaryOperator<byte[]> farEnd) {
		start(new Thread(() -> {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					byte[] bytes = new byte[fromApp.available()];
					if (bytes.length > 0 && fromApp.read(bytes) == bytes.length) {
						toApp.write(farEnd.apply(bytes));
						toApp.flush();
					} else
						Thread.sleep(5);
				}
			} catch (IOException | InterruptedException e) {
				// the link is closed
			}
		}));
	}

	private static void start(Thread thread) {
		thread.setDaemon(true);
		threads.add(thread);
		thread.start();
	}

	/** Ends the links and every handler left running, so the next test starts clean. */
	public static void tearDown() {
		for (Thread thread : threads)
			thread.interrupt();
		threads.clear();
		bonded.clear();
		for (Handler handler : new ArrayList<>(Handler.instances.values())) {
			handler.setHandlerEventListener(null);
			handler.stop();
		}
		Wait.until(() -> Handler.instances.isEmpty());
	}
}
