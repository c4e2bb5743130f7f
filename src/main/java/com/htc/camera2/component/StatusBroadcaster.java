/*
 * Broadcasts the camera's paused or resumed state through the activity whenever
 * isActivityReallyReady flips. Both directions are sent only after the camera thread has started.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.trigger.Trigger;

final class StatusBroadcaster extends CameraComponent
{
	StatusBroadcaster(HTCCamera cameraActivity)
	{
		super("Camera-status Intent Broadcaster", true, cameraActivity);
	}

	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		HTCCamera cameraActivity = this.getCameraActivity();
		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityReallyReady, false)
		{
			@Override
			protected void onEnter()
			{
				HTCCamera cameraActivity = getCameraActivity();
				// When readiness is lost, "paused" is announced only if the activity is really
				// idle or paused and the camera thread is running.
				if (cameraActivity.isIdleOrPaused() && cameraActivity.getProperty(HTCCamera.PROPERTY_IS_CAMERA_THREAD_STARTED).booleanValue())
					sendActivityPausedIntent(true);
			}
		});
		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityReallyReady, true)
		{
			@Override
			protected void onEnter()
			{
				HTCCamera cameraActivity = getCameraActivity();
				// When readiness returns, "resumed" is announced whenever the camera thread has
				// started, with no idle check.
				if (cameraActivity.getProperty(HTCCamera.PROPERTY_IS_CAMERA_THREAD_STARTED).booleanValue())
					sendActivityPausedIntent(false);
			}
		});
	}

	private void sendActivityPausedIntent(boolean isPaused)
	{
		HTCCamera camera = this.getCameraActivity();
		camera.sendActivityPausedIntent(isPaused);
	}
}
