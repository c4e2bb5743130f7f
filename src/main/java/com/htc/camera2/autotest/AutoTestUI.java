/*
 * Runs a CoworkInterfaceListener for the camera activity while the activity is active. The
 * listener is created and started during initialization, started again on each resuming event and
 * stopped on each pausing event.
 */
package com.htc.camera2.autotest;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.CameraComponent;
import com.htc.lib1.autotest.middleware.CoworkInterfaceListener;

public final class AutoTestUI extends CameraComponent
{
	
	public AutoTestUI(HTCCamera cameraActivity)
	{
		super("AutoTest UI", false, cameraActivity);
	}

	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		final HTCCamera cameraActivity = this.getCameraActivity();
		// Creates the listener before the start call and the event handlers below, since all of
		// them use mAutoTestListener.
		initCoworkInterfaceListener();
		mAutoTestListener.start();
		LOG.V(TAG, "initializeOverride() - mAutoTestListener.start");
		cameraActivity.addEventHandler(HTCCamera.EVENT_RESUMING, new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				mAutoTestListener.start();
				LOG.V(TAG, "EVENT_RESUMING mAutoTestListener.start");
			}
		});
		cameraActivity.addEventHandler(HTCCamera.EVENT_PAUSING, new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				mAutoTestListener.stop();
				LOG.V(TAG, "EVENT_PAUSING mAutoTestListener.stop");
			}
		});
	}

	private void initCoworkInterfaceListener()
	{
		mAutoTestListener = new CoworkInterfaceListener(this.getCameraActivity());
		mAutoTestListener.addToBlackList("getTitle_Block");

		mAutoTestListener.start();
	}
	
	/**
	 * Null until initializeOverride runs; the resume and pause handlers assume it has been set.
	 */
	private CoworkInterfaceListener mAutoTestListener = null;
}
