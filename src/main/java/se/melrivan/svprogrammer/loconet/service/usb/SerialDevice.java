/*
 * Finds USB serial adapters with one fixed vendor/product ID pair and wraps each as a Device that
 * can build a SerialHandler. init must run first: it stores the context in static fields, gets the
 * D2xx manager and asks for USB permission on each matching attached device. The broadcast
 * receiver reacts to a grant by setting a shared flag and handing the device to the D2xx manager,
 * and only after that does getAvalibleDevices list anything. Each instance wraps either a D2xx
 * info node or a UsbDevice, and getHandler and toString choose between them by whether device is
 * null.
 */
package se.melrivan.svprogrammer.loconet.service.usb;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.ftdi.j2xx.D2xxManager;

import java.util.ArrayList;
import java.util.HashSet;

import se.melrivan.svprogrammer.Device;
import se.melrivan.svprogrammer.Handler;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class SerialDevice extends Device {
	/**
	 * Only attached devices reporting both of these IDs get a permission request, and the D2xx
	 * manager is limited to the same pair.
	 */
	private static final int VID = 0x0403, PID = 0xc7d0;
	private static final String ACTION_USB_PERMISSION = "se.melrivan.svprogrammer.loconetservice.USB_PERMISSION";
	private static Context context;
	private static D2xxManager manager;
    private static UsbManager usbManager;
	/**
	 * Shared by all instances and set only by the receiver; once any matching device is granted it
	 * stays true.
	 */
	private static boolean permissionGranted = false;
	private static HashSet<UsbDevice> devices = new HashSet<>();
	private final D2xxManager.FtDeviceInfoListNode info;
	private final UsbDevice device;
	
	/**
	 * Only a granted ACTION_USB_PERMISSION broadcast that carries a device has any effect; the
	 * receiver is registered only from initUsb, which runs after init has tried to set manager.
	 */
	private final static BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	       public void onReceive(Context context, Intent intent) {
               System.out.println("Broadcast Received " + intent.getAction());
	            String action = intent.getAction();
	            if (ACTION_USB_PERMISSION.equals(action)) {
	                UsbDevice mUsbdevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	   	         	if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                    	if(mUsbdevice != null){
                            permissionGranted = true;
	                        devices.add(mUsbdevice);
                            manager.addUsbDevice(mUsbdevice);
	                        }
		   	         	}
	                }
	            }
	       };

	public SerialDevice(D2xxManager.FtDeviceInfoListNode info) {
		this.info = info;
		device = null;
	}
	
	public SerialDevice(UsbDevice device) {
		this.device = device;
		info = null;
	}
	
	public static void init(Context context) {
		SerialDevice.context = context;
		// If getInstance or setVIDPID throws, the trace is printed and the permission requests
		// still go out.
		try {
			manager = D2xxManager.getInstance(context);
            manager.setVIDPID(VID, PID);
		} catch (D2xxManager.D2xxException D2XXe) {
			D2XXe.printStackTrace();
		}
		initUsb();
	}
	
	private static void initUsb() {
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        if (usbManager != null){

            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if(d.getVendorId() == VID && d.getProductId() == PID) {
                    // Registered once per matching device; the system answers each request with an
                    // ACTION_USB_PERMISSION broadcast that reaches mUsbReceiver.
                    context.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(d, permissionIntent);
                }
            }
        }
	}
	
	@Override
	public Handler getHandler() {
		if(device == null) {
			return new SerialHandler(context, manager, info);
		} else {
			return new SerialHandler(context, manager, device);
		}
	}
	
	public static ArrayList<SerialDevice> getAvalibleDevices() {
		ArrayList<SerialDevice> out;
		// Before any grant this returns an empty list without touching the D2xx manager; after it,
		// one SerialDevice per node of a freshly built device info list.
		if (permissionGranted) {
			int devCount = manager.createDeviceInfoList(context);
			D2xxManager.FtDeviceInfoListNode[] devs = new D2xxManager.FtDeviceInfoListNode[devCount];
			manager.getDeviceInfoList(devCount, devs);
			out = new ArrayList<SerialDevice>(devCount);
			for (D2xxManager.FtDeviceInfoListNode info : devs) {
                System.out.println("Found device " + info.description);
				out.add(new SerialDevice(info));
			}
		} else {
			out = new ArrayList<SerialDevice>(0);
		}
		return out;
	}

	@Override
	public String toString() {
		return device == null ? info.description : device.getDeviceName(); 
	}

	@Override
	public boolean isActive() {
		return true;
	}
}
