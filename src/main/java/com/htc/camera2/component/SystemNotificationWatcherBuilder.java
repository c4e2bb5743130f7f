/*
 * Builder for SystemNotificationWatcher in the normal category, built only on HTC devices.
 */
package com.htc.camera2.component;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;

final class SystemNotificationWatcherBuilder extends UIComponentBuilder<SystemNotificationWatcher>
{
	SystemNotificationWatcherBuilder()
	{
		super("Notification Watcher", ComponentCategory.Normal);
	}

	@Override
	public SystemNotificationWatcher createComponent(HTCCamera cameraActivity)
	{
		return new SystemNotificationWatcher(cameraActivity);
	}

	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		// Support rests solely on the device check; camera mode and settings play no part.
		return DisplayDevice.isHtcDevice();
	}
}
