package se.melrivan.svprogrammer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This serves a base for loop threads handling incomming commands and sending
 * out the responses.
 * 
 * Every instance can be retrieved from its {@link #getId()} by using
 * {@link #getFromId(long)}.
 */
public abstract class Handler implements Runnable {

	/**
	 * A event listener for the class. Can be registered using
	 * {@link #setHandlerEventListener(se.melrivan.svprogrammer.Handler.HandlerEventListener)}
	 */
	public static interface HandlerEventListener {
		/**
		 * Executed when the handler has been initialized and starts running
		 */
		public void onHandlerStarted(Handler handler);

		/**
		 * Executed after the handler has been stopped. If a non-planned stop
		 * occurred, the causing exception is passed. This will be null
		 * if everything is A-OK.
		 */
		public void onHandlerDestroyed(Handler handler, Exception e);

	}

	public static interface PacketCallback {

		public void readMessage(byte[] message);

	}

	/**
	 * A map of each active instance of {@link Handler}s. Key is
	 * {@link Handler#getId()} (same as for each {@link Thread}).
	 */
	protected static Map<Long, Handler> instances = new ConcurrentHashMap<Long, Handler>(
			0);

	/**
	 * A thread reference to the thread which runs the handler. Thread id will
	 * be used as instance id.
	 */
	protected Thread thread;

	/**
	 * Data which should be communicated. Other threads add to it while the handler's thread takes
	 * from it.
	 */
	protected List<byte[]> toSend = Collections.synchronizedList(new ArrayList<byte[]>(0));

	/**
	 * True if {@link #thread} is running. Defaults to false
	 */
	protected boolean running = false;

	/**
	 * The exception that caused a crash. Can be null if stopped
	 */
	private Exception exception;

	/**
	 * A event listener for the instance
	 */
	private HandlerEventListener eventListener;

	// Screens register and unregister on their own threads while the handler's thread iterates.
	protected List<PacketCallback> callbacks = new CopyOnWriteArrayList<PacketCallback>();

	/**
	 * Runs {@link #init()}, then {@link #tick()} until stopped, then
	 * {@link #end()}.
	 */
	@Override
	public synchronized void run() {
		// The thread is taken from the caller, so getId() and the instances key match the thread
		// running this loop.
		thread = Thread.currentThread();
		instances.put(Long.valueOf(thread.getId()), this);

		// Cleared on every run, so a restarted handler does not report the previous crash.
		exception = null;
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
			}
		});

		init();

		// init() signals failure by calling stop(Exception). The loop and onHandlerStarted are
		// then skipped, but end() and onHandlerDestroyed still run.
		running = !hasException();

		if (running && eventListener != null)
			eventListener.onHandlerStarted(this);

		while (running) {
			// A runtime exception from tick() ends the loop as stop(Exception) does, so end() and
			// onHandlerDestroyed still run.
			try {
				tick();
			} catch (RuntimeException e) {
				stop(e);
			}

			Thread.yield();
			try {
				// Ticks are spaced by at least 10 ms, about 100 per second at most. An interrupt
				// does not end the loop; only running = false does.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}

		end();
		// The instance is removed before the destroyed callback fires, so getFromId returns null
		// for this id inside onHandlerDestroyed.
		instances.remove(Long.valueOf(thread.getId()));
		if (eventListener != null)
			eventListener.onHandlerDestroyed(this, exception);
	}

	/**
	 * @return A long for the thread id which is used to identify every
	 *         instance.
	 */
	public long getId() {
		return thread.getId();
	}

	public abstract void init();

	public abstract void tick();

	public abstract void end();

	/**
	 * Sends a message.
	 */
	public void send(byte[] data) {
		toSend.add(data);
	}

	/**
	 * Registers a read callback
	 */
	public void register(PacketCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}
	
	/**
	 * Unregisters a read callback
	 */
	public void unregister(PacketCallback callback){
		callbacks.remove(callback);
	}

	/**
	 * Set a event listener for whenever the thread gets started and stopped.
	 * Overwrites previous ones. Note that the event listener will NOT be
	 * executed if the thread has been started prior to this.
	 */
	public void setHandlerEventListener(HandlerEventListener listener) {
		this.eventListener = listener;
	}

	/**
	 * @return The current event listener. Can be null
	 */
	public HandlerEventListener getHandlerEventListener() {
		return eventListener;
	}

	/**
	 * Starts the thread.
	 * 
	 * If it's registered a thread on hold (running, but terminated) the second
	 * copy will not run.
	 */
	public void start() {
		// A new thread is created only when none is alive, or when this is called from the
		// handler's own thread after its loop has ended, as from onHandlerDestroyed.
		if (!isAlive() || (Thread.currentThread().equals(thread) && !running)) {
			thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);

			thread.start();
		}
	}

	/**
	 * Tries to stop the thread.
	 */
	public void stop() {
		running = false;
	}

	public boolean isAlive() {
		return (thread != null && thread.isAlive());
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Stops the thread and sets an exception as cause.
	 */
	protected void stop(Exception cause) {
		running = false;
		exception = cause;
	}

	/**
	 * @return True if {@link #exception} is not null.
	 */
	private boolean hasException() {
		return exception != null;
	}

	/**
	 * Static method for getting a instance from the class.
	 * 
	 * @param id
	 * @return A instance of {@link Handler}. Null if thread with that id wasn't
	 *         registered. If it stopped running but wasn't resumed it will also
	 *         return null.
	 */
	public static Handler getFromId(long id) {
		return instances.get(id);
	}

}
