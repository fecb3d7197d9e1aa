/*
 * Bluetooth Low Energy serial link over a GATT service whose single characteristic carries bytes
 * both ways. init blocks until the adapter is on, then connects and waits twice, first for the
 * connection and then for service discovery. Each wait uses the locked flag and lock monitor that
 * GattCallback clears and notifies, and afterwards init turns on notifications for the
 * characteristic. tick writes at most one queued packet per call as the characteristic value and
 * pauses 40 ms. Incoming bytes arrive on the GATT callback thread and go through the same framing
 * rules as the classic handler before reaching every registered callback.
 */
package se.melrivan.svprogrammer.loconet.service.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

import se.melrivan.svprogrammer.Handler;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothHandlerLe extends Handler {

    private final BluetoothAdapter mBluetoothAdapter;
    private final android.bluetooth.BluetoothDevice device;
    private final Context context;

    private BluetoothGatt gatt;
    private BluetoothGattService serialService;
    private BluetoothGattCharacteristic serialCharacteristic;

    /**
     * Monitor for the two handshake waits in init; locked is the condition it guards, set before
     * each step and cleared by the callback.
     */
    private final Object[] lock = new Object[0];
    private boolean locked = false;

    /**
     * Framing state, kept across notifications so a packet split over several of them arrives
     * whole; only onCharacteristicChanged touches it.
     */
    private int opCode = -1;
    private int length = -1;
    private int index = 0;
    private byte[] packageArr = null;

    public BluetoothHandlerLe(Context context, BluetoothAdapter adapter, android.bluetooth.BluetoothDevice device) {
        this.mBluetoothAdapter = adapter;
        this.device = device;
        this.context = context;
    }

    @Override
    public void init() {
        //Wait for bluetooth to be enabled
        while (!mBluetoothAdapter.isEnabled()) {
            synchronized (this) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (device != null) {
            // autoConnect true lets the system connect whenever the device becomes available, so
            // init may wait here a long time.
            gatt = device.connectGatt(context, true, new GattCallback());
            locked = true;

            synchronized (lock) {
                while (locked) {
                    try {
                        // The wait times out every 100 ms and re-tests locked, so a notify sent
                        // before this thread reaches wait delays it by at most that much.
                        lock.wait(100);
                    } catch (InterruptedException Ie) {}
                }
            }

            locked = true;
            // Started only after the connection callback, because services must be discovered
            // before getService can return them.
            gatt.discoverServices();
            synchronized (lock) {
                while (locked) {
                    try {
                        lock.wait(100);
                    } catch (InterruptedException Ie) {}
                }
            }

            serialService = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
            serialCharacteristic = serialService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
            // Notifications need both this local switch and the descriptor write below; without
            // the write the device sends no updates.
            gatt.setCharacteristicNotification(serialCharacteristic, true);

            BluetoothGattDescriptor descriptor = serialCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public void tick() {
        //Send data if data is available
            if (!toSend.isEmpty()) {
                // One queued packet per tick goes out as the whole characteristic value, and the
                // 40 ms sleep spaces the writes apart.
                byte[] data = toSend.remove(0);
                serialCharacteristic.setValue(data);
                gatt.writeCharacteristic(serialCharacteristic);
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {e.printStackTrace();}
            }
    }

    @Override
    public void end() {
        gatt.close();
    }

    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a connected state releases init; other state changes leave it waiting.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                locked = false;
                synchronized (lock) {
                    lock.notify();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Released regardless of the status value.
            locked = false;
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("TAG", "onCharacteristicWrite: " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A successful read is handled as if it were a notification.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicChanged(gatt,characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (serialCharacteristic.equals(characteristic))
            {
                byte[] arr = serialCharacteristic.getValue();
                // Skips null and empty values and a value that is a single zero byte.
                if (!((arr != null && arr.length == 1 && arr[0] == 0x0) || arr == null || arr.length <= 0))
                {
                    for (byte read : arr) {
                        if ((read & 0x80) == 0x80)
                        {
                            // read is a signed byte, so opCode holds a negative int such as -80
                            // for 0xB0; the cast back to byte restores it.
                            opCode = read;
                            index = 0;
                            length = -1;
                            // Same length rule as the classic handler: bits 6-5 give 1, 3 or 5
                            // bytes without checksum, and 11 means a count byte follows.
                            if ((read & 0x60) != 0x60)
                            {
                                length = ((read & 0x60) >> 4) + 1;
                                packageArr = new byte[length];
                                packageArr[index++] = read;
                                // A 1-byte packet is whole with its opcode.
                                if (index == length) {
                                    for (PacketCallback c : callbacks)
                                        c.readMessage(packageArr);
                                    opCode = -1;
                                }
                            }
                        }
                        else if (opCode != -1) {
                            if (index == 0 && length == -1) {
                                // For the count byte, values under 4 drop the packet; otherwise
                                // length is the count less one, leaving out the checksum.
                                if (read < 4) {
                                    opCode = -1;
                                } else {
                                    length = read - 1;
                                    packageArr = new byte[length];
                                    packageArr[index++] = (byte) opCode;
                                    packageArr[index++] = read;
                                }
                            }
                            else if (packageArr != null && index < length) {
                                packageArr[index] = read;
                                if (++index == length) {
                                    for (PacketCallback c : callbacks) {
                                        c.readMessage(packageArr);
                                    }
                                    // Reset so that the checksum byte which follows is ignored.
                                    opCode = -1;
                                    length = -1;
                                    index = 0;
                                    packageArr = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
