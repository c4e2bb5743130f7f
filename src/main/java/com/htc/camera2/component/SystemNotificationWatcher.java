/*
 * Gives back the status-bar and navigation-bar show handles it holds, through the activity, once
 * the camera no longer needs them on screen. That happens when the activity pauses, when a
 * MSG_HIDE_NOTIFICATION_UI message arrives, or when recording leaves its active states. As an
 * intent receiver it asks for the notification-access permission.
 */
package com.htc.camera2.component;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.RecordingState;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;

final class SystemNotificationWatcher extends IntentReceiver
{
	//
	// CONSTANTS
	//

	private static final int MSG_HIDE_NOTIFICATION_UI = 10001;

	//
	// PRIVATE FIELDS
	//
	private Handle m_ShowNavigationBarHandle;
	/**
	 * Each handle is non-null only while its bar is being kept shown; hideNotificationUI gives it
	 * back and clears it.
	 */
	private Handle m_ShowStatusBarHandle;

	//
	// CONSTRUCTOR
	//

	SystemNotificationWatcher(HTCCamera cameraActivity)
	{
		super("Notification Watcher", true, cameraActivity, 1, 3);
		// The receiver is set up with this permission name.
		this.setPermission("android.permission.ACCESS_NOTIFICATIONS");
	}

	@Override
	protected void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case MSG_HIDE_NOTIFICATION_UI:
				this.hideNotificationUI();
				break;

			default:
				super.handleMessage(msg);
				break;
		}
	}

	//
	// PRIVATE METHODS
	//
	private void hideNotificationUI()
	{
		// Nulling each handle after it is returned makes a second call do nothing, since the
		// activity, message and recording paths can all call this.
		if (m_ShowStatusBarHandle != null)
		{
			this.getCameraActivity().hideStatusBar(m_ShowStatusBarHandle);
			m_ShowStatusBarHandle = null;
		}
		if (m_ShowNavigationBarHandle != null)
		{
			this.getCameraActivity().hideNavigationBar(m_ShowNavigationBarHandle);
			m_ShowNavigationBarHandle = null;
		}
	}

	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		HTCCamera cameraActivity = this.getCameraActivity();
		// Entering the paused state always hides the bars.
		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true)
		{
			@Override
			protected void onEnter()
			{
				hideNotificationUI();
			}
		});
		cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
		{
			@Override
			public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e)
			{
				switch (e.newValue)
				{
					// The bars stay up while recording is running, paused or moving between those
					// states; any other recording value hides them.
					case Started:
					case Stopping:
					case Paused:
					case Pausing:
					case Resuming:
						break;

					default:
						hideNotificationUI();
						break;
				}
			}
		});
	}

	@Override
	protected void onIntentReceived(Context context, Intent intent)
	{
		intent.getAction();
		super.onIntentReceived(context, intent);
	}

	@Override
	protected void prepareIntentFilter(IntentFilter myFilter)
	{
	}
}
