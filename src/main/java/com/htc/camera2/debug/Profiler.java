package com.htc.camera2.debug;

import android.util.Log;

import com.htc.camera2.Handle;
import com.htc.lib1.cc.htcjavaflag.HtcBuildFlag;

import java.util.Locale;

/**
 * Profiler helper.
 */
public final class Profiler
{
	/**
	 * Flag for profiler is enabled or not.
	 */
	public static final boolean IS_ENABLED = HtcBuildFlag.Htc_DEBUG_flag;
	
	private static final String TAG = "CameraProfiler";
	
	
	/**
	 * Measures from the start handle's creation to now. Any handle not made by startTimer,
	 * including null, only logs a warning.
	 */
	public static void checkInterval(Handle startTimerHandle, String endTimerName)
	{
		if(!(startTimerHandle instanceof TimerHandle))
		{
			Log.w(TAG, "checkInterval() - Invalid start timer handle");
		}
		else
		{
			TimerHandle startHandle = (TimerHandle)startTimerHandle;
			long elapsedTime = System.nanoTime() - startHandle.startTimeNano;
			printIntervalLog(startHandle.name + " -> " + endTimerName, elapsedTime);
		}
	}
	
	
	/**
	 * Print interval of two timer to log.
	 * @param startTimerHandle The handle of start timer.
	 * @param endTimerHandle The handle of end timer.
	 */
	public static void checkInterval(Handle startTimerHandle, Handle endTimerHandle)
	{
		if(!(startTimerHandle instanceof TimerHandle))
		{
			Log.w(TAG, "checkInterval() - Invalid start timer handle");
		}
		else if(!(endTimerHandle instanceof TimerHandle))
		{
			Log.w(TAG, "checkInterval() - Invalid end timer handle");
		}
		else
		{
			TimerHandle startHandle = (TimerHandle)startTimerHandle;
			TimerHandle endHandle = (TimerHandle)endTimerHandle;
			// Difference of the two creation times. It is negative if the end timer was created
			// first.
			long elapsedTime = endHandle.startTimeNano - startHandle.startTimeNano;
			printIntervalLog(startHandle.name + " -> " + endHandle.name, elapsedTime);
		}
	}
	
	
	/**
	 * Get the interval of two timer.
	 * @param startTimerHandle The handle of start timer.
	 * @param endTimerHandle The handle of end timer.
	 * @return Interval of two timer.
	 */
	public static double getInterval(Handle startTimerHandle, Handle endTimerHandle)
	{
		if(!(startTimerHandle instanceof TimerHandle))
		{
			Log.w(TAG, "getInterval() - Invalid start timer handle");
			return 0;
		}
		
		if(!(endTimerHandle instanceof TimerHandle))
		{
			Log.w(TAG, "getInterval() - Invalid end timer handle");
			return 0;
		}
		
		TimerHandle start = (TimerHandle)startTimerHandle;
		TimerHandle end = (TimerHandle)endTimerHandle;
		// Nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5. An invalid handle gives 0.
		return (double)(end.startTimeNano - start.startTimeNano) / 1000000.0;		
	}
	
	
	/**
	 * Print interval to log.
	 * @param intervalName Name of the interval.
	 * @param elapsedTimeNano Elapsed time in nanoseconds.
	 */
	private static void printIntervalLog(String intervalName, long elapsedTimeNano)
	{
		double elapsedTimeSec = (double)elapsedTimeNano / 1000000000.0;
		double elapsedTimeMilliSec = (double)elapsedTimeNano / 1000000.0;
		// Below one second only ms is shown. Otherwise 1,500,000,000 ns prints "1.500 sec
		// (1500.000 ms, 1500000000 ns)". Locale.US keeps the decimal separator a dot.
		if (elapsedTimeSec < 1.0) {
			Log.w(TAG, "[PROFILE][INTERVAL][" + intervalName + "] " + String.format(Locale.US, "%.3f", elapsedTimeMilliSec) + " ms" + " (" + elapsedTimeNano + " ns)");
		}
		else {
			Log.w(TAG, "[PROFILE][INTERVAL][" + intervalName + "] " + String.format(Locale.US, "%.3f", elapsedTimeSec) + " sec (" + String.format(Locale.US, "%.3f", elapsedTimeMilliSec) + " ms, " + elapsedTimeNano + " ns)");
		}
	}
	
	/**
	 * Start the timer.
	 * @param name Name of the timer.
	 * @return Timer handle.
	 */
	public static Handle startTimer(String name)
	{
		// Logs and creates a handle regardless of IS_ENABLED.
		Log.w(TAG, "[PROFILE] Start timer '" + name + "'");
		return new TimerHandle(name);		
	}
	
	
	/**
	 * Timer handle.
	 */
	private static final class TimerHandle extends Handle
	{
		public final String name;
		public final long startTimeNano;
		
		public TimerHandle(String name)
		{
			super("Profiler-Timer-" + name);
			this.name = name;
			// nanoTime() is only meaningful as a difference between two readings in this process.
			this.startTimeNano = System.nanoTime();
		}
	}
}
