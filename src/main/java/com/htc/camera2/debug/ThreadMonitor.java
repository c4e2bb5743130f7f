/*
 * Watchdog for threads with a message loop that stop handling their messages. A background thread,
 * started only when the debug flag is on, wakes every 3 seconds and posts a probe message to each
 * registered thread's Handler; the probe calls ack on that thread, which records a response time
 * and clears its pending count. When a thread's count of unanswered cycles reaches its
 * checkInterval, the monitor logs how long the thread has been silent and dumps its stack, then
 * widens the interval as the silence grows. Threads register and unregister from their own thread,
 * and every access to m_Targets locks it.
 */
package com.htc.camera2.debug;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Monitor for threads.
 */
public final class ThreadMonitor
{
	// Private static fields
	private static final boolean ENABLED = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
	private static final DateFormat m_DateTimeFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS");
	
	
	// Private fields
	private volatile boolean m_Abort;
	private final Thread m_MonitorThread;
	private final ArrayList<MonitorTarget> m_Targets = new ArrayList<>();
	
	
	// Constructor
	public ThreadMonitor()
	{
		if (ENABLED)
		{
			// The runnable holds the monitor only weakly, so the new thread does not keep this
			// object alive before run starts.
			m_MonitorThread = new Thread(new EntryRunnable(this));
			m_MonitorThread.start();
		}
		else
		{
			m_MonitorThread = null;
		}
	}
	
	
	// Abort monitor
	public void abort()
	{
		m_Abort = true;
		if (m_MonitorThread != null)
		{
			// The interrupt wakes the 3-second sleep at once; the loop then sees m_Abort, exits
			// and clears the target list.
			m_MonitorThread.interrupt();
		}
	}
	
	
	// ACK monitor
	private void ack()
	{
		// find monitor target
		Thread thread = Thread.currentThread();
		synchronized (m_Targets)
		{
			for (MonitorTarget target : m_Targets)
			{
				// This runs on the monitored thread through the probe message, so the current
				// thread is enough to find its target.
				if (thread == target.thread.get())
				{
					// ACK
					target.lastResponseNanos = System.nanoTime();
					// The interval is recomputed only after a missed cycle; lastResponseNanos was
					// just set, so it drops back to 1.
					if (target.pendingAcks > 0)
					{
						target.pendingAcks = 0;
						updateThreadCheckInterval(target);
					}
					return;
				}
			}
		}
		Log.e("ThreadMonitor", "Invalid ACK from thread '" + thread.getName() + "'");
	}
	
	
	// Entry
	private void monitorThreadEntry()
	{
		Log.w("ThreadMonitor", "***** START *****");
		while (!m_Abort)
		{
			// sleep
			try
			{
				Thread.sleep(3000);
			}
			catch (InterruptedException ex)
			{
				if (m_Abort)
				{
					break;
				}
				else
				{
					Log.w("ThreadMonitor", "***** INTERRUPTED *****");
					continue;
				}
			}
			
			// check
			synchronized (m_Targets)
			{
				for (MonitorTarget target : m_Targets)
				{
					// get target
					Thread thread = target.thread.get();
					Handler handler = target.handler;
					
					// check target
					if (thread != null)
					{
						// check pending ACKs
						if (target.pendingAcks > 0)
						{
							// pendingAcks counts cycles since the last ACK, not queued messages.
							// With checkInterval 1 and no ACK, the probe posted in one cycle makes
							// the count 1, and the next cycle, about 3 seconds later, reports the
							// thread.
							if (target.pendingAcks >= target.checkInterval)
							{
								// print last response time
								long responseIntervalNanos = System.nanoTime() - target.lastResponseNanos;
								// The wall-clock time of the last ACK is estimated by converting
								// the elapsed nanoseconds to milliseconds and subtracting them
								// from the current time.
								String responseTimeString = m_DateTimeFormat.format(new Date(System.currentTimeMillis() - responseIntervalNanos / 1000000));
								// hh holds whole hours. For example, 3,725,500,000,000 ns gives hh
								// 1, mm 2, ss 5, fff 500, printed as "1:02:05.500".
								long hh = responseIntervalNanos / 3600000000000L;
								responseIntervalNanos %= 3600000000000L;
								long mm = responseIntervalNanos / 60000000000L;
								responseIntervalNanos %= 60000000000L;
								long ss = responseIntervalNanos / 1000000000;
								long fff = responseIntervalNanos % 1000000000 / 1000000;
								String responseInterval;
								if (hh > 0)
								{
									responseInterval = String.format("%d:%02d:%02d.%03d", hh, mm, ss, fff);
								}
								else if (mm > 0)
								{
									responseInterval = String.format("%d:%02d.%03d", mm, ss, fff);
								}
								else
								{
									responseInterval = String.format("%d.%03d sec", ss, fff);
								}
								// Resetting the count and widening the interval space out the
								// reports for a thread that stays stuck.
								target.pendingAcks = 0;
								Log.w("ThreadMonitor", "Thread '" + thread.getName() + "' (tid = " + target.tid + ") is not responding, last response time = " + responseTimeString + " (" + responseInterval + " ago)");
								printStackTrace(target);
								updateThreadCheckInterval(target);
							}
						}
						
						// send message
						if (!handler.hasMessages(Integer.MAX_VALUE))
						{
							// This is reached only when no probe is already queued, so each thread
							// has at most one; msg.obj carries this monitor so that the handler
							// can call ack.
							Message msg = handler.obtainMessage(Integer.MAX_VALUE, ThreadMonitor.this);
							if (msg == null)
							{
								Log.e("ThreadMonitor", "Cannot create message for thread '" + thread.getName() + "'");
								// Skipping here leaves pendingAcks unchanged when the probe could
								// not be created or posted.
								continue;
							}
							if (!handler.sendMessage(msg))
							{
								Log.e("ThreadMonitor", "Cannot send message to thread '" + thread.getName() + "'");
								continue;
							}
						}
						
						// count pending ACK
						++(target.pendingAcks);
					}
				}
			}
		}
		
		// clear target
		synchronized (m_Targets)
		{
			m_Targets.clear();
		}
		Log.w("ThreadMonitor", "***** END *****");
	}
	
	
	// Print stack trace
	private static void printStackTrace(MonitorTarget target)
	{
		// get thread
		Thread thread = target.thread.get();
		// The weak reference lets a finished thread be collected, and only its stored tid is left
		// to log.
		if (thread == null)
		{
			Log.e("ThreadMonitor", "Thread (tid = " + target.tid + ") is died");
			return;
		}
		
		// print stack trace
		StackTraceElement[] stackTraces = thread.getStackTrace();
		Log.w("ThreadMonitor", "Stack trace for thread '" + thread.getName() + "' (tid = " + target.tid + ")");
		for (int i = 0; i < stackTraces.length; ++i)
		{
			Log.w("ThreadMonitor", "    -> " + Debugger.getStackTraceElementString(stackTraces[i], true, true));
		}
	}
	
	
	// Start monitor current thread
	public void startMonitorCurrentThread()
	{
		// Registration must happen on the thread to be watched, because the target's Handler and
		// tid are taken from the calling thread, which needs a Looper.
		if (!m_Abort && ENABLED)
		{
			Thread thread = Thread.currentThread();
			synchronized (m_Targets)
			{
				for (MonitorTarget target : m_Targets)
				{
					if (target.thread.get() == thread)
					{
						return;
					}
				}
				MonitorTarget target = new MonitorTarget(thread);
				m_Targets.add(target);
				Log.v("ThreadMonitor", "Start monitoring thread '" + thread.getName() + "' (tid = " + target.tid + ")");
			}
		}
	}
	
	
	// Stop monitor current thread
	public void stopMonitorCurrentThread()
	{
		Thread thread = Thread.currentThread();
		synchronized (m_Targets)
		{
			for (int i = m_Targets.size() - 1; i >= 0; --i)
			{
				MonitorTarget target = m_Targets.get(i);
				if (target.thread.get() == thread)
				{
					m_Targets.remove(i);
					Log.v("ThreadMonitor", "Stop monitoring thread '" + thread.getName() + "' (tid = " + target.tid + ")");
					break;
				}
			}
		}
	}


	// Update check interval for thread
	private void updateThreadCheckInterval(MonitorTarget target)
	{
		long responseInterval = System.nanoTime() - target.lastResponseNanos;
		// Maps the time since the last ACK to the number of cycles between reports: for example,
		// 45 s of silence gives 2 cycles (about 6 s), and 3 minutes gives 20 (about a minute).
		if (responseInterval <= 30000000000L)
		{
			// 30s
			target.checkInterval = 1;
		}
		else if (responseInterval <= 60000000000L)
		{
			// 1m
			target.checkInterval = 2;
		}
		else if (responseInterval <= 120000000000L)
		{
			// 2m
			target.checkInterval = 10;
		}
		else if (responseInterval <= 300000000000L)
		{
			// 5m
			target.checkInterval = 20;
		}
		else
		{
			// > 5m
			target.checkInterval = 100;
		}
	}


	// Entry runnable
	private final static class EntryRunnable implements Runnable
	{
		// Private fields
		private final WeakReference<ThreadMonitor> m_Monitor;

		// Constructor
		public EntryRunnable(ThreadMonitor monitor)
		{
			m_Monitor = new WeakReference<>(monitor);
		}

		// Run
		@Override
		public void run()
		{
			// get monitor
			ThreadMonitor monitor = m_Monitor.get();
			if (monitor != null)
			{
				monitor.monitorThreadEntry();
			}
			else
			{
				Log.e("ThreadMonitor", "Cannot access ThreadMonitor");
			}
		}
	}
	
	
	// Monitor target
	private final static class MonitorTarget
	{
		// Public fields
		public final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Integer.MAX_VALUE marks the probe sent by the monitor loop; any other message is
				// ignored.
				if (msg.what == Integer.MAX_VALUE)
				{
					((ThreadMonitor)(msg.obj)).ack();
				}
			}
		};
		
		/**
		 * These are volatile because the monitor thread and the monitored thread both read and
		 * write them.
		 */
		public volatile int checkInterval = 1;
		public volatile int pendingAcks;
		public final WeakReference<Thread> thread;
		public final int tid;
		public volatile long lastResponseNanos;
		
		// Constructor
		public MonitorTarget(Thread thread)
		{
			this.thread = new WeakReference<>(thread);
			// myTid returns the id of the calling thread, so the target must be built on the
			// thread it watches.
			this.tid = android.os.Process.myTid();
			this.lastResponseNanos = System.nanoTime();
		}
	}
}
