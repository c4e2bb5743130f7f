package com.htc.camera2.dualcamera;

/**
 * Enumeration for Human Joint Mask Type
 */
public enum HumanJointMaskType
{
	/**
	 * parameterValue does not follow declaration order: LONG_HAIR is 1 and SHORT_HAIR is 2.
	 */
	ORIGINAL(0),
	SHORT_HAIR(2),
	LONG_HAIR(1);
	
	public final int parameterValue;
	private HumanJointMaskType(int value)
	{
		parameterValue = value;
	}
}
