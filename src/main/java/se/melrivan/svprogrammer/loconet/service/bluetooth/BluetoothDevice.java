/*
 * Wraps a paired platform Bluetooth device for the app's device list and picks a transport for it.
 * The static adapter and context are shared by all instances. init stores the context, looks up
 * the default adapter and asks the user to turn Bluetooth on if it is off. getHandler passes both
 * to a new LE or RFCOMM Handler, so init must run before getHandler.
 */
package se.melrivan.svprogrammer.loconet.service.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Set;

import se.melrivan.svprogrammer.Device;
import se.melrivan.svprogrammer.Handler;

public class BluetoothDevice extends Device {

    /**
     * Request code passed to startActivityForResult, so the activity's result for the enable
     * prompt comes back with this value.
     */
    public static final int REQUEST_ENABLE_BT = 1;

    private static Context context;
    private static BluetoothAdapter mBluetoothAdapter;

    private final android.bluetooth.BluetoothDevice device;

    public BluetoothDevice(android.bluetooth.BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public Handler getHandler() {
        // getType exists only from API 18, so the version test must come first. Classic and
        // dual-mode devices get the RFCOMM handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && device.getType() == android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE){
            return new BluetoothHandlerLe(context, mBluetoothAdapter, device);
        } else {
            return new BluetoothHandlerClassic(context, mBluetoothAdapter, device);
        }
    }

    /**
     * A null adapter means the phone has no Bluetooth; in that case nothing is prompted and the
     * device list stays empty.
     */
    private static void setupBluetooth() {
        // Initializes a Bluetooth adapter.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            if (context instanceof Activity) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity)context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Outside an activity the prompt needs a task of its own.
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(enableBtIntent);
            }
        }
    }

    public static void init(Context context) {
        BluetoothDevice.context = context;
        setupBluetooth();
    }

    /**
     * Lists only bonded devices, retrying adapter setup if none was found yet; with no adapter the
     * list is empty.
     */
    public static ArrayList<BluetoothDevice> getAvalibleDevices() {
        if (mBluetoothAdapter == null)
           setupBluetooth();

        if (mBluetoothAdapter != null) {
            Set<android.bluetooth.BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            ArrayList<BluetoothDevice> out = new ArrayList<BluetoothDevice>(bondedDevices.size());
            for (android.bluetooth.BluetoothDevice device : bondedDevices) {
                out.add(new BluetoothDevice(device));
            }

            return out;
        }

        return new ArrayList<BluetoothDevice>(0);
    }

    @Override
    public String toString() {
        return device.getName();
    }

    /**
     * Active means an adapter exists and is switched on; this device's connection is not checked.
     */
    @Override
    public boolean isActive() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }
}
