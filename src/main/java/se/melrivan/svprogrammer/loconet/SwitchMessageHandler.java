/*
 * One shared decoder between the raw packet Handlers and screens that care about switches. Each
 * Handler it is registered with passes every packet to readMessage. For the three switch opcodes,
 * readMessage builds a SwitchMessage and hands it to each registered callback. Callbacks are added
 * and removed on short-lived threads that wait on the instance's monitor until no dispatch is
 * running, so the list is not changed while it is being iterated.
 */
package se.melrivan.svprogrammer.loconet;

import java.util.ArrayList;

import se.melrivan.svprogrammer.Handler;

public class SwitchMessageHandler implements Handler.PacketCallback {

    // Made when the class loads, so threads that register at once share the one instance.
    private static SwitchMessageHandler instance = new SwitchMessageHandler();

    private ArrayList<SwitchMessageCallback> callbacks = new ArrayList<SwitchMessageCallback>(0);
    /**
     * True while readMessage loops over the callbacks; it is set and tested only under the
     * instance lock.
     */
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
     * Returns at once; the callback is added later on a new thread, so messages dispatched before
     * that thread runs do not reach it.
     */
    public static void registerCallback(final SwitchMessageCallback callback) {
        new Thread() {
            @Override
            public void run() {
                if (instance == null)
                    instance = new SwitchMessageHandler();

                // The flag is tested and the list changed under the lock that readMessage sets and
                // clears the flag under, so no dispatch starts mid-change and no wakeup is missed.
                synchronized (instance) {
                    while (instance.readingCallbacks) {
                        try {
                            instance.wait();
                        } catch (InterruptedException Ie) {
                            Ie.printStackTrace();
                        }
                    }

                    instance.callbacks.add(callback);

                    // notify wakes one other waiter, such as a queued register or unregister, so a
                    // chain of waiting changes proceeds one at a time.
                    instance.notify();
                }
            }
        }.start();
    }

    public static void unregisterCallback(final SwitchMessageCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (instance == null) {
                    return;
                }

                synchronized (instance) {
                    while (instance.readingCallbacks) {
                        try {
                            instance.wait();
                        } catch (InterruptedException Ie) {
                            Ie.printStackTrace();
                        }
                    }
                    instance.callbacks.remove(callback);

                    instance.notify();
                }
            }
        }).start();
    }

    @Override
    public void readMessage(byte[] packet) {
        // All three switch opcodes have bits 6-5 equal to 01, so the Bluetooth handlers frame them
        // as 3 bytes and indexes 1 and 2 exist.
        if (packet[0] == SwitchMessage.OPC_SW_REP || packet[0] == SwitchMessage.OPC_SW_REQ || packet[0] == SwitchMessage.OPC_SW_STATE) {
            SwitchMessage out = new SwitchMessage();
            out.setOPCode(packet[0]);
            out.setSX1(packet[1]);
            out.setSX2(packet[2]);

            synchronized (this) {
                readingCallbacks = true;
            }
            // The loop runs outside the lock; the flag alone holds registrations back until it
            // ends.
            for (SwitchMessageCallback callback : callbacks) {
                callback.readMessage(out);
            }

            synchronized (this) {
                readingCallbacks = false;
                this.notify();
            }
        }
    }

    public interface SwitchMessageCallback {
        public void readMessage(SwitchMessage msg);
    }
}
