/*
 * Turns headset and phone camera-button broadcasts into picture taking and camera key events for
 * the camera activity. A camera-button intent disables the action screen and starts a capture,
 * while headset-hook and play/pause media keys are raised again as camera key down and up events.
 * m_ActionScreenDisableCounter counts disables that still owe an enable, and two triggers pay them
 * back when taking a picture returns to Ready or the activity pauses.
 */
package com.htc.camera2.component;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.trigger.Trigger;

final class HeadsetButtonController extends IntentReceiver
{
	// Private fields
	private int m_ActionScreenDisableCounter;
	
	
	/**
	 * Initialize HeadsetButtonController instance.
	 */
	public HeadsetButtonController(HTCCamera cameraActivity)
	{
		super("Headset Button Controller", false, cameraActivity, 2, 3);
	}
	
	
	// Initialize.
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		
		// get Camera app
		HTCCamera cameraActivity = this.getCameraActivity();
		
		
		// [Rule] Enable action screen when paused
		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true) { @Override protected void onEnter() {
			// Pausing releases every outstanding disable. For example, two accepted presses before
			// Ready leave the counter at 2, and this loop calls enableActionScreen twice, ending
			// at 0.
			while(m_ActionScreenDisableCounter > 0)
			{
				getCameraActivity().enableActionScreen();
				--m_ActionScreenDisableCounter;
			}
		}});
		
		
		// [Rule] Enable action screen if not taking picture
		this.legacyTriggers.add(new Trigger(cameraActivity.takingPictureState, TakingPictureState.Ready) { @Override protected void onEnter() {
			// Each return to Ready releases at most one disable, so the counter never drops below
			// 0.
			if(m_ActionScreenDisableCounter > 0)
			{
				--m_ActionScreenDisableCounter;
				getCameraActivity().enableActionScreen();
			}
		}});
	}
	
	
	// Implementation of IntentReceiver.
	@Override
	protected void onIntentReceived(Context context, Intent intent)
	{
		if(intent.getAction() == Intent.ACTION_CAMERA_BUTTON)
		{
			LOG.V(TAG, "Trigger taking picture by phone button");
			HTCCamera cameraActivity = this.getCameraActivity();
			cameraActivity.disableActionScreen();
			// The counter grows only when takePicture accepts the request; on refusal the disable
			// is undone right here instead of being left for the triggers.
			if(cameraActivity.takePicture("Press Headset Camera Button"))
			{
				++m_ActionScreenDisableCounter ;
			}
			else
			{
				LOG.E(TAG, "Cannot take picture");
				cameraActivity.enableActionScreen();
			}
		}
		else if(intent.getAction() == Intent.ACTION_MEDIA_BUTTON)
		{
			// get key event
			KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if(keyEvent == null)
			{
				LOG.E(TAG, "onIntentReceived() - No key event");
				return;
			}
			
			// determine key behavior
			switch(keyEvent.getKeyCode())
			{
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					boolean isPressed;
					// Only down and up actions are mapped; any other action ends handling with no
					// event raised.
					switch(keyEvent.getAction())
					{
						case KeyEvent.ACTION_DOWN:
							isPressed = true;
							break;
							
						case KeyEvent.ACTION_UP:
							isPressed = false;
							break;
							
						default:
							return;
					}
					// The replacement event keeps the original times, action and repeat count but
					// uses KEYCODE_CAMERA, so listeners see a headset press as the camera key;
					// other key codes are ignored.
					KeyEvent cameraKeyEvent = new KeyEvent(keyEvent.getDownTime(), keyEvent.getEventTime(), keyEvent.getAction(), KeyEvent.KEYCODE_CAMERA, keyEvent.getRepeatCount());
					KeyEventArgs eventArgs = new KeyEventArgs(cameraKeyEvent);
					if(isPressed)
						this.getCameraActivity().keyDownEvent.raise(this, eventArgs);
					else
						this.getCameraActivity().keyUpEvent.raise(this, eventArgs);
					break;
			}
			
		}
	}
	
	
	// Called by base class.
	@Override
	protected void onReceiverRegistered()
	{
		super.onReceiverRegistered();
	}
	
	
	// Called by base class.
	@Override
	protected void onReceiverUnregistered()
	{
		super.onReceiverUnregistered();
	}
	
	
	// Prepare received intent filter.
	@Override
	protected void prepareIntentFilter(IntentFilter intentFilter)
	{
		intentFilter.addAction(Intent.ACTION_CAMERA_BUTTON);
		intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
		// The priority is one above SYSTEM_HIGH_PRIORITY, so for ordered broadcasts this receiver
		// runs ahead of receivers at that level.
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY + 1);
	}
}
