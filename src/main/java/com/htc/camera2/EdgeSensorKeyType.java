package com.htc.camera2;

/**
 * Switch keys have press and release states, while Launch keys fire a single action.
 */
public enum EdgeSensorKeyType
{
	/**
	 * Key which should be able to press or release.
	 */
	Switch,
	/**
	 * Key which performs action once.
	 */
	Launch
}
