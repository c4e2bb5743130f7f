package com.htc.camera2.ui;

import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;

/**
 * This defines only pressed and released events. It extends IBaseObject, not IComponent like the
 * other interfaces in this package.
 */
public interface IVideoRecordingButton extends IBaseObject
{
	/**
	 * Raised when video recording button is pressed.
	 */
	public static final EventKey<EventArgs> EVENT_PRESSED = new EventKey<>("Pressed", EventArgs.class, IVideoRecordingButton.class);
	
	/**
	 * Raised when video recording button is released.
	 */
	public static final EventKey<EventArgs> EVENT_RELEASED = new EventKey<>("Released", EventArgs.class, IVideoRecordingButton.class);
}
