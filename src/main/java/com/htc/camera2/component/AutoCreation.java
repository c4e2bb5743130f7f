/*
 * Four auto-creation kinds, each carrying the display string that getValue returns.
 */
package com.htc.camera2.component;

enum AutoCreation 
{
	ANIMATION("Animation"),
	COLLAGE("Collage"),
	PANO("Pano"),
	MOVIES("Movies"),;
	
	private final String value;
	AutoCreation(String v)
	{
		value = v;
	}
	
	String getValue()
	{
		return value;
	}
};
