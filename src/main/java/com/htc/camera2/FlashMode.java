package com.htc.camera2;

/**
 * Available flash mode.
 */
public enum FlashMode
{
	Off("off"),
	Auto("auto"),
	On("on"),
	Torch("torch"),
	;
	
	
	// Constructor.
	private FlashMode(String value)
	{
		this.value = value;
	}
	
	
	// Public members.
	/**
	 * Get string representation of flash mode.
	 */
	final public String value;
	

	/**
	 * Get flash mode from its string representation.
	 * @param value String representation of flash mode.
	 * @return FlashMode. Never be null.
	 */
	public static FlashMode fromValue(String value)
	{
		FlashMode[] allValues = values();
		// Values are scanned from the last to the first, and the first exact match wins.
		for (int i = allValues.length - 1 ; i >= 0 ; --i)
		{
			if (allValues[i].value.equals(value))
				return allValues[i];
		}
		// Null or unrecognized strings fall back to Auto, never to Off.
		return Auto;
	}
}
