package com.htc.camera2;

import com.htc.camera2.component.UIComponent;

/**
 * Base class of the switch camera sliding UI.<br/>
 * 
 */
public abstract class ISwitchCameraSlidingUI extends UIComponent
{
	/**
	 * Every subclass passes the same fixed null, false and 0 arguments to UIComponent; none can
	 * choose its own.
	 */
	protected ISwitchCameraSlidingUI()
	{
		super(null, false, null, 0);
	}
}
