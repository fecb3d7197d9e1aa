/*
 * RFCOMM serial link to a classic Bluetooth device, driven by the Handler base class through init,
 * tick and end. init blocks until the adapter is on and then connects the socket. Each tick writes
 * at most one queued packet and waits 40 ms. It then runs every available input byte through a
 * framing state machine that rebuilds packets and passes each finished one to all registered
 * callbacks. The framing fields keep their values between ticks, so a packet split across reads is
 * resumed. A broadcast receiver routes link-loss events to every live instance.
 */
package se.melrivan.svprogrammer.loconet.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import se.melrivan.svprogrammer.Handler;

public class BluetoothHandlerClassic extends Handler {

    private final BluetoothAdapter mBluetoothAdapter;
    private final android.bluetooth.BluetoothDevice device;
    private final Context context;

    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;

    /**
     * -1 means no packet is in progress; bytes without the high bit are then dropped until the
     * next opcode.
     */
    private int opCode = -1;
    /**
     * Number of bytes the packet will hold, or -1 until the count byte of a variable-length packet
     * arrives.
     */
    private int length = -1;
    private int index = 0;
    private byte[] arr = null;

    public BluetoothHandlerClassic(Context context, BluetoothAdapter adapter, android.bluetooth.BluetoothDevice device) {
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
            try {
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                // Discovery is cancelled before connect because an ongoing scan slows the
                // connection attempt.
                mBluetoothAdapter.cancelDiscovery();
                socket.connect();
                in = socket.getInputStream();
                out = socket.getOutputStream();

            } catch (IOException IOe) {
                // A failed connect leaves the streams null, so later ticks take the else branch
                // and clear running.
                stop(IOe);
            }
        }
    }

    @Override
    public void tick() {
        if (socket != null && in != null && out != null) {
            try {
                if (!toSend.isEmpty()) {
                    byte[] data = toSend.remove(0);
                    out.write(data);
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {e.printStackTrace();}
                }
                int read;
                while (in.available() > 0) {
                    if ((read = in.read()) != -1) {
                        if ((read & 0x80) == 0x80)
                        {
                            opCode = read;
                            index = 0;
                            length = -1;
                            // Bits 6-5 of the opcode give the length without checksum: 00 is 1
                            // byte, 01 is 3 and 10 is 5, so 0xB0 gives (0x20 >> 4) + 1 = 3. 11
                            // means a count byte follows.
                            if ((read & 0x60) != 0x60)
                            {
                                length = ((read & 0x60) >> 4) + 1;
                                arr = new byte[length];
                                arr[index++] = (byte) read;
                                // A 1-byte packet is whole with its opcode.
                                if (index == length) {
                                    for (PacketCallback c : callbacks)
                                        c.readMessage(arr);
                                    opCode = -1;
                                }
                            }
                        }
                        else {
                            // The checksum byte after a finished packet arrives while opCode is -1
                            // and is dropped.
                            if (opCode != -1) {
                                if (index == 0 && length == -1) {
                                    // For a variable packet this byte is the total count including
                                    // the checksum. Counts under 4 are rejected; otherwise the
                                    // buffer is one shorter, so a count of 14 keeps 13 bytes:
                                    // opcode, count and 11 more.
                                    if (read < 4) {
                                        opCode = -1;
                                    } else {
                                        length = read - 1;
                                        arr = new byte[length];
                                        arr[index++] = (byte) opCode;
                                        arr[index++] = (byte) read;
                                    }
                                }
                                else if (arr != null && index < length) {
                                    arr[index] = (byte) read;
                                    if (++index == length) {
                                        for (PacketCallback c : callbacks) {
                                            c.readMessage(arr);
                                        }
                                        opCode = -1;
                                        length = -1;
                                        index = 0;
                                        arr = null;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                stop(e);
            }
        } else {
            running = false;
        }
    }

    @Override
    public void end() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socket = null;
        in = null;
        out = null;
        toSend.clear();
    }

    /**
     * Stops only for the device this handler connected to; broadcasts about other links are
     * ignored.
     */
    public void onDisconnectedBroadcast(Intent intent) {
        android.bluetooth.BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
        if (device.equals(this.device)) {
            stop(new IOException("Connection lost"));
        }
    }

    public static class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fans an ACL disconnect out to every classic handler in the base class's instances
            // map, and each one checks the device itself.
            if (intent.getAction().contentEquals(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED))
            {
                for (Handler handler : instances.values()) {
                    if (handler instanceof BluetoothHandlerClassic)
                        ((BluetoothHandlerClassic) handler).onDisconnectedBroadcast(intent);
                }
            }

        }
    }
}
