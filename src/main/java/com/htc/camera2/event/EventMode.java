package com.htc.camera2.event;

/**
 * Enumeration for event mode.
 */
public enum EventMode
{
	
	/**
	 * Normal mode.
	 */
	Normal,
	
	/**
	 * Allow one handler handling the event.
	 */
	SingleHandler
	
}
