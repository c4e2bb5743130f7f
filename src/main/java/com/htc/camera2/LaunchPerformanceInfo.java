/*
 * Holds one launch sample: its creation time in epoch milliseconds, plus a launch duration and
 * battery temperature that start at zero.
 */
package com.htc.camera2;

public class LaunchPerformanceInfo {
	
	public LaunchPerformanceInfo(){
		timestamp = System.currentTimeMillis();
		launchTimeDuration = 0;
		batteryTemperature = 0;
	}
	
	public long timestamp;

	public double launchTimeDuration;

	public int batteryTemperature;
}
