/*
 * Turns raw packets from a Handler into ProgrammingMessage objects and fans them out to registered
 * callbacks through one shared instance. registerHandler attaches that instance to a Handler as
 * its packet callback. Each callback registration or removal runs on a new thread that waits until
 * no dispatch is in progress, so the change takes effect some time after the call returns and
 * separate calls may apply in any order.
 */
package se.melrivan.svprogrammer.programming;

import java.util.ArrayList;

import se.melrivan.svprogrammer.Handler;

public class ProgrammingMessageHandler implements Handler.PacketCallback {
	// Made when the class loads, so threads that register at once share the one instance.
	private static ProgrammingMessageHandler instance = new ProgrammingMessageHandler();
	private ArrayList<ProgrammingMessageCallback> callbacks = new ArrayList<ProgrammingMessageCallback>(0);
	private boolean readingCallbacks = false;
	
	private ProgrammingMessageHandler() {
	}
	
	public static void registerHandler(Handler handler) {
		if(instance == null) {
			instance = new ProgrammingMessageHandler();
		}
		handler.register(instance);
	}
	
	public static void unregisterHandler(Handler handler) {
		if(instance != null) {
			handler.unregister(instance);
		}
	}
	
	public static void registerCallback(final ProgrammingMessageCallback callback) {
		new Thread() {
			@Override
			public void run() {
				if(instance == null) {
					instance = new ProgrammingMessageHandler();
				}
				// The flag is tested and the list changed under the lock that readMessage sets and
				// clears the flag under, so no dispatch starts mid-change and no wakeup is missed.
				synchronized (instance) {
					while(instance.readingCallbacks) {
						try{
							instance.wait();
						} catch (InterruptedException Ie) {
							Ie.printStackTrace();
						}
					}
					instance.callbacks.add(callback);
					instance.notify();
				}
			}
		}.start();
	}
	
	public static void unregisterCallback(final ProgrammingMessageCallback callback) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(instance != null) {
					synchronized (instance) {
						while(instance.readingCallbacks) {
							try{
								instance.wait();
							} catch (InterruptedException Ie) {
								Ie.printStackTrace();
							}
						}
						instance.callbacks.remove(callback);
						instance.notify();
					}
				}
			}
		}).start();
	}
	
	@Override
	public void readMessage(byte[] packet) {
		// Only packets of at least 15 bytes with opcode 0xE5, count 0x10 and 0x02 at index 4 are
		// decoded; the rest are ignored. Packet bytes are sign-extended, but each setter keeps
		// only its 7 low bits, and an unknown command byte leaves the command null.
		if(packet != null && packet.length >= 15 && packet[0] == (byte) 0xe5 && packet[1] == 0x10 && packet[4] == 0x02) {
			ProgrammingMessage out = new ProgrammingMessage();
			out.setSRC(packet[2]);
			out.setCMD(ProgrammingCMD.getFromCMDNumber(packet[3]));
			out.setSVX1(packet[5]);
			out.setDSTL(packet[6]);
			out.setDSTH(packet[7]);
			out.setADRL(packet[8]);
			out.setADRH(packet[9]);
			out.setSVX2(packet[10]);
			out.setD1(packet[11]);
			out.setD2(packet[12]);
			out.setD3(packet[13]);
			out.setD4(packet[14]);
			synchronized (this) {
				readingCallbacks = true;
			}
			// Callbacks run on the thread that called readMessage.
			for(ProgrammingMessageCallback callback : callbacks) {
				callback.readMessage(out);
			}
			synchronized (this) {
				readingCallbacks = false;
				notify();
			}
		}
	}
	
	public interface ProgrammingMessageCallback {
		public void readMessage(ProgrammingMessage message);
	}
}
