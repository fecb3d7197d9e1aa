package se.melrivan.svprogrammer.loconet;

import java.util.ArrayList;

import se.melrivan.svprogrammer.Handler;

/**
 * A single shared instance that turns switch packets from any registered Handler into
 * SwitchMessage objects for the registered callbacks.
 */
public class SwitchMessageHandler implements Handler.PacketCallback {

    private static SwitchMessageHandler instance;

    private ArrayList<SwitchMessageCallback> callbacks = new ArrayList<SwitchMessageCallback>(0);
    private boolean readingCallbacks = false;

    private SwitchMessageHandler() {

    }

    public static void registerHandler(Handler handler) {
        if (instance == null)
            instance = new SwitchMessageHandler();
        handler.register(instance);
    }

    public static void unregisterHandler(Handler handler) {
        if (instance != null)
            handler.unregister(instance);
    }

    /**
     * Runs on a new thread and returns at once, so the callback can miss packets that arrive
     * before it is added. It waits while readMessage iterates the list, so the list is not changed
     * mid-iteration.
     */
    public static void registerCallback(final SwitchMessageCallback callback) {
        new Thread() {
            @Override
            public void run() {
                if (instance == null)
                    instance = new SwitchMessageHandler();

                while (instance.readingCallbacks) {
                    try {
                        synchronized (instance) {
                            instance.wait();
                        }
                    } catch (InterruptedException Ie) {
                        Ie.printStackTrace();
                    }
                }

                instance.callbacks.add(callback);

                synchronized (instance) {
                    // Wakes another register or unregister thread that may be waiting.
                    instance.notify();
                }
            }
        }.start();
    }

    /**
     * Same waiting rule as registerCallback, and it also returns before the removal happens.
     */
    public static void unregisterCallback(final SwitchMessageCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (instance == null) {
                    return;
                }

                while (instance.readingCallbacks) {
                    try {
                        synchronized (instance) {
                            instance.wait();
                        }
                    } catch (InterruptedException Ie) {
                        Ie.printStackTrace();
                    }
                }
                instance.callbacks.remove(callback);

                synchronized (instance) {
                    instance.notify();
                }
            }
        }).start();
    }

    @Override
    public void readMessage(byte[] packet) {
        // Only the three switch opcodes are decoded, and the packet must hold at least three
        // bytes.
        if (packet[0] == SwitchMessage.OPC_SW_REP || packet[0] == SwitchMessage.OPC_SW_REQ || packet[0] == SwitchMessage.OPC_SW_STATE) {
            SwitchMessage out = new SwitchMessage();
            out.setOPCode(packet[0]);
            out.setSX1(packet[1]);
            out.setSX2(packet[2]);

            readingCallbacks = true;
            for (SwitchMessageCallback callback : callbacks) {
                callback.readMessage(out);
            }
            readingCallbacks = false;

            // Releases register and unregister threads that are waiting for this dispatch to
            // finish.
            synchronized (this) {
                this.notify();
            }
        }
    }

    public interface SwitchMessageCallback {
        public void readMessage(SwitchMessage msg);
    }
}
