/*
 * Maps each hardware platform to an integer code and, once at class load, picks CURRENT from the
 * system customization's chipset value.
 */
package com.htc.camera2;

import com.htc.lib0.customization.HtcWrapCustomizationReader;

/**
 * Available hardware platforms.
 */
public enum HardwarePlatform
{
	Qualcomm(1),
	Nvidia(2),
	STEricsson(3),
	VIA(4),
	Spreadtrum(5),
	Broadcom(6),
	MTK(7),
	;
	
	
	// Constructor.
	private HardwarePlatform(int accValue)
	{
		m_AccValue = accValue;
	}
	
	
	// Private members.
	private final int m_AccValue;
	
	
	/**
	 * Current hardware platform.
	 */
	public final static HardwarePlatform CURRENT;
	
	
	// Static initializer.
	static
	{
		HardwarePlatform currentPlatform = Qualcomm;
		HtcWrapCustomizationReader customizationReader = DisplayDevice.getCustomizationReader("System");
		// Qualcomm's code is passed as the reader's default; a code matching no constant, such as
		// 9, also leaves Qualcomm, while 7 selects MTK.
		int accValue = customizationReader.readInteger("chipset", Qualcomm.m_AccValue);
		HardwarePlatform[] allValues = values();
		for (int i = allValues.length - 1 ; i >= 0 ; --i)
		{
			if (allValues[i].m_AccValue == accValue)
			{
				currentPlatform = allValues[i];
				break;
			}
		}
		CURRENT = currentPlatform;
		LOG.V("HardwarePlatform", "Current platform is " + CURRENT);
	}
}
