/*
 * Keeps the screen from timing out while the device is held in hand. Accelerometer samples update
 * a stillness counter and the latest device orientation. A self-rescheduling message periodically
 * resets the activity's screen-save timer when the orientation is near a right angle and the
 * device has not been still for long. Initialization runs when the camera thread starts; the check
 * is scheduled on initialization and on activation, and removed on deactivation and pause.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.IntentManager;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;

public class ScreenSaveUI extends UIComponent {
	/**
	 * The check fires 1000 ms sooner than the screen-off delay, so a reset can land before that
	 * delay runs out; a separate delay applies while suspend-in-sightseeing is set.
	 */
	private final static int SCREEN_DELAY_RESETCHECK_DELAY = IntentManager.SCREEN_DELAY - 1000;
	private final static int SCREEN_DELAY_RESETCHECK_DELAY_SIGHTSEEING = HTCCamera.SCREEN_DELAY_SIGHTSEEING - 1000;
	private final static int MESSAGE_CHECK_RESET_DELAY = 1;
	private float[] m_AccelerometerValues;
	/**
	 * Counts consecutive accelerometer samples in which no axis moved more than 0.5 from the
	 * previous sample.
	 */
	private int m_HandShakeStableTime;
	/**
	 * Stays -1 until the first accelerometer sample arrives; while it is -1, the periodic check
	 * never resets the timer.
	 */
	private int m_CurrentOri;

	// Constructor.
	public ScreenSaveUI(HTCCamera cameraActivity) {
		super("ScreenSaveUI", true, cameraActivity, 0);
		this.m_AccelerometerValues = new float[3];
		this.m_HandShakeStableTime = 0;
		m_CurrentOri = -1;
		this.legacyTriggers.add(new Trigger(getCameraActivity().isCameraThreadRunning, true) {
			@Override
			protected void onEnter() {
				ScreenSaveUI.this.initialize();
			}
		});
	}

	// Initialize.
	@Override
	protected void initializeOverride() {
		// call super
		super.initializeOverride();

		// setup property-changed callbacks
		this.setupPropertyChangedCallbacks();

		// schedule screen-off timer check
		this.sendMessage(this, MESSAGE_CHECK_RESET_DELAY, getCameraActivity().isSuspendInSightSeeing.getValue() ? SCREEN_DELAY_RESETCHECK_DELAY_SIGHTSEEING : SCREEN_DELAY_RESETCHECK_DELAY, true);
	}

	// Setup property-changed callbacks.
	private void setupPropertyChangedCallbacks() {
		final HTCCamera cameraActivity = this.getCameraActivity();
		// accelerometer values changed
		cameraActivity.accelerometerValues.addChangedCallback(new PropertyChangedCallback<float[]>() {
			@Override
			public void onPropertyChanged(Property<float[]> property, PropertyChangedEventArgs<float[]> e) {
				ScreenSaveUI.this.onAccelerometerValuesChanged(e.newValue);
			}
		});

		// activated
		cameraActivity.addEventHandler(HTCCamera.EVENT_ACTIVATED, new EventHandler<EventArgs>() {
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
				// schedule screen-off timer check
				ScreenSaveUI.this.sendMessage(ScreenSaveUI.this, MESSAGE_CHECK_RESET_DELAY, getCameraActivity().isSuspendInSightSeeing.getValue() ? SCREEN_DELAY_RESETCHECK_DELAY_SIGHTSEEING : SCREEN_DELAY_RESETCHECK_DELAY, true);
			}
		});

		// de-activated
		cameraActivity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<EventArgs>() {
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
				// stop screen-off timer check
				ScreenSaveUI.this.removeMessages(MESSAGE_CHECK_RESET_DELAY);
			}
		});

		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true) {
			@Override
			protected void onEnter() {
				ScreenSaveUI.this.removeMessages(MESSAGE_CHECK_RESET_DELAY);
			}
		});
	}

	private void onAccelerometerValuesChanged(float[] accelerometerValues) {
		HTCCamera cameraActivity = getCameraActivity();
		m_CurrentOri = cameraActivity.deviceOrientation.getValue();

		float[] oldValues = m_AccelerometerValues;
		float[] values = accelerometerValues;
		float[] diffValues = new float[3];
		boolean IsChanged = false;

		// Example: a previous sample of {0, 9.8, 0} and a new one of {0.3, 9.2, 0.1} give
		// differences of 0.3 and then 0.6, so the loop stops at the second axis and the counter
		// returns to 0.
		for (int i = 0; i < values.length; i++) {
			diffValues[i] = Math.abs(oldValues[i] - values[i]);
			if (diffValues[i] > 0.5f) {
				IsChanged = true;
				break;
			}
		}
		if (IsChanged) {
			m_HandShakeStableTime = 0;
		}
		else {
			m_HandShakeStableTime++;
		}

		// Copies into the kept array instead of keeping the caller's reference, so the next
		// comparison uses this sample's values.
		System.arraycopy(values, 0, m_AccelerometerValues, 0, 3);
	}

	// De-initialize.
	@Override
	protected void deinitializeOverride() {
		super.deinitializeOverride();
	}

	@Override
	protected void handleMessage(Message msg) {
		HTCCamera cameraActivity = getCameraActivity();
		switch (msg.what) {
			case MESSAGE_CHECK_RESET_DELAY: {
				// reset timer while orientation is near a right angle and the device has not been still for long
				if (-1 != m_CurrentOri && isUnder4DimenThreshold() && 300 > m_HandShakeStableTime) {
					cameraActivity.resetScreenSaveTimer();
					LOG.V(TAG, "resetScreenSaveTimer");
				}
				// re-register
				this.sendMessage(this, MESSAGE_CHECK_RESET_DELAY, getCameraActivity().isSuspendInSightSeeing.getValue() ? SCREEN_DELAY_RESETCHECK_DELAY_SIGHTSEEING : SCREEN_DELAY_RESETCHECK_DELAY, true);
				break;
			}
			default:
				super.handleMessage(msg);
		}
	}

	private boolean isUnder4DimenThreshold() {
		// within 20 degrees of 0, 90, 180, 270 or 359
		return ((Math.abs(m_CurrentOri - 359) < 20) || (Math.abs(m_CurrentOri + 0) < 20) || (Math.abs(m_CurrentOri - 90) < 20) || (Math.abs(m_CurrentOri - 180) < 20) || (Math.abs(m_CurrentOri - 270) < 20)) && -1 != m_CurrentOri;
	}
}
