package com.htc.camera2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class WorkerThread extends Thread {

	//////////////////////////////////////////
	// Private Constants
	//////////////////////////////////////////
	private static final int FLAG_QUIT = 0x0001;
	/**
	 * FLAG_QUIT marks the looper as ready and FLAG_QUITTING marks a requested exit.
	 */
	private static final int FLAG_QUITTING = 0x0002;
	/**
	 * Mask of the two flags cleared when run() ends.
	 */
	private static final int FLAG_RUNNING = (FLAG_QUIT | FLAG_QUITTING);
	private static final int FLAG_QUITTED = 0x0004;
	/**
	 * Subclass message codes must avoid -1, which handleMessage treats as the exit request.
	 */
	private static final int MSG_EXIT = -1;
	
	
	//////////////////////////////////////////
	// Private Fields
	//////////////////////////////////////////
	private volatile int m_Flags;
	private volatile Handler m_Handler;
	
	
	//////////////////////////////////////////
	// Protected Fields
	//////////////////////////////////////////
	/**
	 * TAG for LOG
	 */
	protected final String TAG = this.getClass().getSimpleName();
	
	
	//////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////
	public WorkerThread(String threadName) {
		super(threadName);
	}
	
	
	//////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////
	
	/**
	 * Post quit signal to thread.
	 */
	public final synchronized void exit() {
		// Only the first call acts. If the looper is not ready yet, only the flag is set and run()
		// returns before preparing it. Holding the same lock as run()'s setup means one side
		// always sees the other.
		if ((m_Flags & (FLAG_QUITTING | FLAG_QUITTED)) == 0) {
			m_Flags |= FLAG_QUITTING;
			if ((m_Flags & FLAG_QUIT) != 0)
				m_Handler.sendEmptyMessage(MSG_EXIT);
		}
	}
	
	
	/**
	 * Get Handler for posting message.
	 * @return Handler for posting message.
	 */
	public final Handler getHandler() {
		// Null until run() has prepared the looper.
		return m_Handler;
	}
	
	
	/**
	 * Check whether specific message in message queue or not.
	 * @param what The message.what to check.
	 * @return True if message presents, otherwise false.
	 */
	public final boolean hasMessages(int what) {
		Handler handler = m_Handler;
		if (handler != null)
			return handler.hasMessages(what);
		return false;
	}
	
	
	/**
	 * Check whether thread is quitting or not.
	 * @return True if thread is quitting, otherwise false.
	 */
	public final boolean isExiting() {
		return (m_Flags & FLAG_QUITTING) != 0;
	}
	
	
	/**
	 * Check whether thread is running or not.
	 * @return True if thread is running, otherwise false.
	 */
	public final boolean isRunning() {
		return (m_Flags & FLAG_QUIT) != 0;
	}
	
	
	/**
	 * Remove message by message ID from message queue.
	 * @param what The message.what to remove.
	 */
	public final void removeMessages(int what) {
		Handler handler = m_Handler;
		if (handler != null)
			handler.removeMessages(what);
	}
	
	
	/**
	 * Post an empty message to message queue.
	 * @param what The message.what to send.
	 * @return True if the message was successfully placed in to the message queue; false on failure.
	 */
	public final boolean sendMessage(int what) {
		return sendMessage(what, 0, 0, null, 0, false);
	}
	
	
	/**
	 * Post an empty message with delay to message queue.
	 * @param what The message.what to send.
	 * @param delayMillis The delay to prepare to deliver the message (in milliseconds)
	 * @return True if the message was successfully placed in to the message queue; false on failure.
	 */
	public final boolean sendMessage(int what, long delayMillis) {
		return sendMessage(what, 0, 0, null, delayMillis, false);
	}
	
	
	/**
	 * Post an empty message with delay to message queue, the message will be unique in message queue.
	 * @param what The message.what to send.
	 * @param delayMillis The delay to prepare to deliver the message (in milliseconds)
	 * @param unique True for only a message can exists in message queue at the same time.
	 * @return True if the message was successfully placed in to the message queue; false on failure.
	 */
	public final boolean sendMessage(int what, long delayMillis, boolean unique) {
		return sendMessage(what, 0, 0, null, delayMillis, unique);
	}
	
	
	/**
	 * Post an empty message with parameters to message queue.
	 * @param what The message.what to send.
	 * @param arg1 The message.arg1 argument.
	 * @param arg2 The message.arg2 argument.
	 * @param obj An Object to send to message.obj.
	 * @return True if the message was successfully placed in to the message queue; false on failure.
	 */
	public final boolean sendMessage(int what, int arg1, int arg2, Object obj) {
		return sendMessage(what, arg1, arg2, obj, 0, false);
	}
	
	
	/**
	 * Post a message with parameters to message queue.
	 * @param what The message.what to send.
	 * @param arg1 The message.arg1 argument.
	 * @param arg2 The message.arg2 argument.
	 * @param obj An Object to send to message.obj.
	 * @param delayMillis The delay to prepare to deliver the message (in milliseconds)
	 * @param unique True for only a message can exists in message queue at the same time.
	 * @return True if the message was successfully placed in to the message queue; false on failure.
	 */
	public final boolean sendMessage(int what, int arg1, int arg2, Object obj, long delayMillis, boolean unique) {
		// Returns false until the looper is ready.
		Handler handler = m_Handler;
		if (handler != null) {
			Message message = handler.obtainMessage(what, arg1, arg2, obj);
			// Unique removes every pending message with this what, whatever its arguments, before
			// queuing.
			if (unique)
				handler.removeMessages(what);
			if (delayMillis <= 0)
				return handler.sendMessage(message);
			else
				return handler.sendMessageDelayed(message, delayMillis);
		}
		return false;
	}
	
	
	//////////////////////////////////////////
	// Protected Methods
	//////////////////////////////////////////
	protected void handleMessage(Message msg) {
		// Overrides must pass MSG_EXIT to this method, or the thread never quits.
		switch (msg.what) {
		case MSG_EXIT:
			// unload thread here
			onExit();
			// onExit runs on this thread before the loop stops.
			Looper.myLooper().quit();
			break;
		}
	}
	
	
	protected void onEnter() {
		// called when entering thread
	}
	
	
	protected void onExit() {
		// called when exiting thread
	}
	
	
	protected void onUnhandledExceptionOccurred(Throwable ex) {
		// called when unhandled exception occurred
	}
	
	
	//////////////////////////////////////////
	// Override Methods
	//////////////////////////////////////////
	@Override
	public final void run() {
		try {
			// enter thread
			synchronized (this) {
				// exit() before start makes the thread end without a looper; finally still marks
				// it quitted.
				if ((m_Flags & FLAG_QUITTING) != 0) // if exit(...) was invoked
					return;
				Looper.prepare();
				m_Handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						WorkerThread.this.handleMessage(msg);
					}
				};
				// Set inside the lock and after the handler exists, so exit() never sends through
				// a null handler.
				m_Flags |= FLAG_QUIT;
				// Runs while holding the lock, so exit() from another thread waits until it
				// returns.
				onEnter();
			}
			
			// enter message looper
			Looper.loop();
		}
		catch (Throwable ex) {
			// A throwing handler ends the loop; the exception is reported and the thread ends.
			LOG.E(TAG, "Unhandled exception", ex);
			onUnhandledExceptionOccurred(ex);
		}
		finally {
			// Afterwards isRunning and isExiting return false and exit() does nothing.
			synchronized (this) {
				m_Flags = (m_Flags & ~FLAG_RUNNING) | FLAG_QUITTED;
			}
		}
	}
}
