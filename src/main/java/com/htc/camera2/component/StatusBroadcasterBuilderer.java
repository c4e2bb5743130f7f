/*
 * Builder that creates StatusBroadcaster at launch time, and it reports support on every device.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

final class StatusBroadcasterBuilderer extends UIComponentBuilder<StatusBroadcaster>
{
	StatusBroadcasterBuilderer()
	{
		super("Camera-status Intent Broadcaster", ComponentCategory.Launch);
	}

	@Override
	public StatusBroadcaster createComponent(HTCCamera cameraActivity)
	{
		return new StatusBroadcaster(cameraActivity);
	}

	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
	    // No device or mode condition applies, so the broadcaster is always built.
	    return true;
	}
}
