/*
 * Turns accelerometer readings into sensor-triggered autofocus: when the phone moves and then
 * settles again, it asks the camera activity to run sensor focus. Each reading goes through
 * onAccelerometerValuesChanged, a four-state machine that compares it with a stored reference
 * value per axis. Detected movement posts a delayed check message, and handleMessage answers it by
 * calling startSensorFocus. Handlers registered in initializeOverride for focus mode, autofocus,
 * touch, preview, pause, recording and face-tracking changes post or cancel those messages and set
 * the flags that gate focusing. Every delayed step is a message to this component, so the
 * removeMessages calls are what cancel pending checks and retries.
 */
package com.htc.camera2.component;

import android.os.Message;
import android.view.MotionEvent;

import com.htc.camera2.AutoFocusEventArgs;
import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.IObjectTracker;
import com.htc.camera2.LOG;
import com.htc.camera2.ObjectTrackingInfo;
import com.htc.camera2.RecordingState;
import com.htc.camera2.UIState;
import com.htc.camera2.data.Trigger;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.input.MotionEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.ui.IFocusIndicator;

/**
 * UI component which controls sensor-focus behavior.
 */
public final class SensorFocusController extends UIComponent
{
	//=========================================================================
	// Private Members
	//=========================================================================

	private IFocusIndicator m_FocusIndicator;
	/**
	 * Focus mode last seen or last triggered here; null after a continuous-AF preview start, which
	 * lets the check message focus again.
	 */
	private AutoFocusMode m_LastFocusMode;
	private IObjectTracker m_ObjectTracker;
	/**
	 * Per-axis flag, one for each of the three accelerometer axes, set when that axis left its
	 * reference value and not yet settled.
	 */
	private final boolean[] m_HasMovement = new boolean[3];
	/**
	 * Current state of the accelerometer state machine; it only takes the ST_* values below.
	 */
	private int m_SensorState = ST_IDLE;
	/**
	 * Reference reading each new reading is compared with; null until the first reading arrives or
	 * after the accelerometer restarts.
	 */
	private float[] m_SensorValues;
	/**
	 * Last value seen per axis once it settled; null until a second reading seeds it.
	 */
	private float[] m_StableSensorValues;
	/**
	 * Change from the reference an axis must exceed to count as moving; reset to 0.5 (1.0 with
	 * continuous AF) on each detected movement.
	 */
	private float m_UnstableThreshold = SENSOR_THRESHOLD_NORMAL;
	/**
	 * Set whenever the camera reopens, pauses, preview is reopened or recording stops, and cleared
	 * once sensor focus has run.
	 */
	private boolean m_NeedSensorFocusAfterPreview = true;
	private boolean m_NeedSensorFocusWhenGSensorMoving = false;
	private boolean m_EnableSensorFocusAfterTouchFocus = true;
	/**
	 * Zoom value at ACTION_DOWN, compared at ACTION_UP to tell a zoom gesture from a tap.
	 */
	private int m_TouchDownZoomValue = 0;

	//=========================================================================
	// Internal Constants
	//=========================================================================

	/**
	 * Maximum sensor change for an axis to be treated as stable again
	 */
	private final static float MATCH_EPSILON = 0.1f;

	// SensorState
	private static final int ST_IDLE             = 0;
	/**
	 * Movement seen, waiting for the delayed focus check.
	 */
	private static final int ST_SENSOR_CHECKING  = 1;
	/**
	 * Autofocus is running; readings only refresh the stored values.
	 */
	private static final int ST_MOVING           = 2;
	/**
	 * Autofocus finished; the next movement starts a new check.
	 */
	private static final int ST_STABLE           = 3;

	private static final float SENSOR_THRESHOLD_NORMAL         = 0.5f;
	private static final long RESTART_SENSOR_FOCUS_DELAY       = 300;
	private static final long POST_RESTART_SENSOR_FOCUS_DELAY  = 400;

	// Message ID
	private static final int MSG_SENSOR_FOCUS_CHECK         = 10001;
	private static final int MSG_RESTART_SENSOR_FOCUS       = 10002;
	private static final int MSG_RE_START_SENSOR_FOCUS      = 10003;
	private static final int MSG_ENABLE_SENSOR_FOCUS        = 10004;

	// Default timeout
	private static final long TOUCH_FOCUS_TIMEOUT           = 3000; // ms

	//=========================================================================
	// Constructor
	//=========================================================================

	SensorFocusController(HTCCamera camera)
	{
		super("Sensor-Focus Controller", true, camera, 0);
	}

	//=========================================================================
	// Methods
	//=========================================================================

	// Check sensor focus
	private void checkSensorFocus(final float[] sensormatrix)
	{
		// check last state
		m_SensorState = ST_SENSOR_CHECKING;
		// update values
		updateSensorValues(sensormatrix);
		// check sensor focus condition
		if(getCameraActivity().canSensorFocus() && m_EnableSensorFocusAfterTouchFocus) 
		{
			// remove restart message
			removeMessages(MSG_RESTART_SENSOR_FOCUS);
			// check, continuous af
			if(this.getCameraThread().isContinuousAFSupported.getValue()) 
			{
				// only cf mode need to re-trigger af
				if((this.m_LastFocusMode == null || this.m_LastFocusMode == AutoFocusMode.Touch)
						&& this.m_NeedSensorFocusWhenGSensorMoving)
				{
					LOG.V(TAG, "checkSensorFocus - trigger startSensorFocus");
					startSensorFocus();
				}
			}

			// Focus is checked 190 ms later; since each reading that still shows movement comes
			// back here, the check runs once the readings stop showing movement.
			sendMessage(this, MSG_SENSOR_FOCUS_CHECK, 0, 0, null, 190, true);
		}
		else 
		{
			// Sensor focus is not allowed right now, or is held off after a touch, so the check is
			// dropped and a restart is tried 300 ms later instead.
			removeMessages(MSG_SENSOR_FOCUS_CHECK);
			restartSensorFocus(RESTART_SENSOR_FOCUS_DELAY);
		}
	}


	// Check sensor movement
	private boolean checkSensorValuesChanged(final float[] sensorvalues) 
	{
		// The first call only seeds the reference and the second only seeds the stable values, so
		// both return false with no movement.
		boolean isMove = false;

		if(this.m_SensorValues == null)
			updateSensorValues(sensorvalues);
		else if(this.m_StableSensorValues == null)
			updateStableSensorValues(sensorvalues);
		else
		{
			for(int i = 0; i < sensorvalues.length; i++)
			{
				// An axis settles once a reading comes within 0.1 of its reference. E.g. reference
				// 0.7 and reading 0.75 gives 0.05 < 0.1, so the flag clears and 0.75 becomes its
				// stable value. Readings between 0.1 and the threshold away change nothing.
				if(Math.abs(this.m_SensorValues[i] - sensorvalues[i]) < MATCH_EPSILON 
						&& this.m_HasMovement[i])
				{
					this.m_HasMovement[i] = false;
					this.m_StableSensorValues[i] = (sensorvalues[i]);
				}
				else if(Math.abs(this.m_SensorValues[i] - sensorvalues[i]) > this.m_UnstableThreshold) 
				{
					// The moving reading becomes the new reference, so settling is measured around
					// where the device ended up, not where it started.
					this.m_SensorValues[i] = sensorvalues[i];
					this.m_HasMovement[i] = true;
					this.m_UnstableThreshold = SENSOR_THRESHOLD_NORMAL;
					if(getCameraThread().isContinuousAFSupported.getValue()) 
						this.m_UnstableThreshold *= 2;
				}
			}

			// Only three axes are tracked, matching the length of m_HasMovement.
			isMove = this.m_HasMovement[0] || this.m_HasMovement[1] || this.m_HasMovement[2];
		}

		return isMove;
	}

	private void enterUnstableState()
	{
		// Without continuous AF a touch-focus point no longer fits after the device moves, so
		// focus mode is reset; with continuous AF it is left alone.
		if(!getCameraThread().isContinuousAFSupported.getValue().booleanValue())
		{
			HTCCamera camera = this.getCameraActivity();
			if(camera.focusMode.isValueEquals(AutoFocusMode.Touch))
				camera.resetFocusMode();
		}
	}

	@Override
	protected void deinitializeOverride() 
	{
		// call super
		super.deinitializeOverride();
	}

	// Called when receive message
	@Override
	protected void handleMessage(Message msg) 
	{
		switch (msg.what)
		{
			// Without continuous AF the check always focuses. With it, focus is skipped when a
			// mode other than touch or sensor is active and no re-focus is pending, except face
			// mode with zero detected faces, which still falls through to focus.
			case MSG_SENSOR_FOCUS_CHECK:
				if (!getCameraThread().isContinuousAFSupported.getValue().booleanValue())
				{
					this.startSensorFocus();
					break;
				}
				if (this.m_LastFocusMode != null
						&& this.m_LastFocusMode != AutoFocusMode.Touch
						&& this.m_LastFocusMode != AutoFocusMode.Sensor
						&& !this.m_NeedSensorFocusWhenGSensorMoving
						&& (this.m_LastFocusMode != AutoFocusMode.Face 
								|| this.m_ObjectTracker == null 
								|| this.m_ObjectTracker.numberOfDetectedFaces.getValue().intValue() != 0))
				{
					break;
				}
				startSensorFocus();
				// Records whatever mode the camera ended up in, which may not be Sensor if
				// focusing was refused.
				this.m_LastFocusMode = this.getCameraActivity().focusMode.getValue();
				this.m_NeedSensorFocusWhenGSensorMoving = false;	
				break;
			// Continuous AF can simply start again; otherwise the whole check is rerun from the
			// stored reference values.
			case MSG_RESTART_SENSOR_FOCUS:
				if(getCameraThread().isContinuousAFSupported.getValue().booleanValue())
					this.startSensorFocus();
				else
					this.restartSensorFocus();
				break;
			// Only acts while face focusing is still the last mode; a face found meanwhile cancels
			// this message anyway.
			case MSG_RE_START_SENSOR_FOCUS:
				if(this.m_LastFocusMode != AutoFocusMode.Face && this.m_LastFocusMode != AutoFocusMode.Facetouch)
					break;
				this.startSensorFocus();
				break;
			// End of the 3 s hold after a touch: sensor focus is allowed again and any restart
			// queued during the hold is dropped.
			case MSG_ENABLE_SENSOR_FOCUS:
				LOG.V(TAG, "m_EnableSensorFocusAfterTouchFocus = true");
				m_EnableSensorFocusAfterTouchFocus = true;
				removeMessages(MSG_RESTART_SENSOR_FOCUS);
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}

	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		this.m_ObjectTracker = this.getUIComponent(IObjectTracker.class);
		this.m_FocusIndicator = this.getUIComponent(IFocusIndicator.class);

		HTCCamera camera = this.getCameraActivity();

		// add event handler
		camera.autoFocusCanceledEvent.addHandler(new EventHandler<EventArgs>() 
		{
			@Override
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e) 
			{
				// Without continuous AF, a cancelled autofocus in sensor mode is retried after 400
				// ms.
				if(!getCameraThread().isContinuousAFSupported.getValue().booleanValue()
						&& getCameraActivity().focusMode.isValueEquals(AutoFocusMode.Sensor)) 
				{
					restartSensorFocus(POST_RESTART_SENSOR_FOCUS_DELAY);
				}
			}
		});

		IAutoFocusController afController = this.getUIComponent(IAutoFocusController.class);
		if(afController != null) 
		{
			afController.autoFocusFinishedEvent.addHandler(new EventHandler<AutoFocusEventArgs>() 
			{
				@Override
				public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e) 
				{
					// Sensor-mode autofocus completing counts as the focus owed after preview.
					if(e.focusMode == AutoFocusMode.Sensor && m_NeedSensorFocusAfterPreview)
						m_NeedSensorFocusAfterPreview = false;
				}
			});
		}

		camera.touchPreviewEvent.addHandler(new EventHandler<MotionEventArgs>()
		{
			@Override
			public void onEventReceived(Event<MotionEventArgs> event, Object sender, MotionEventArgs e) 
			{
				if(e.action == MotionEvent.ACTION_DOWN)
				{
					m_TouchDownZoomValue = camera.zoomValue.getValue();
				}
				else if(e.action == MotionEvent.ACTION_UP)
				{
					// A changed zoom between down and up means a zoom gesture, not a focus tap, so
					// sensor focus is run directly unless sensor mode is already active.
					if(m_TouchDownZoomValue != camera.zoomValue.getValue()
							&& !getCameraActivity().focusMode.checkValueEquality(AutoFocusMode.Sensor))
					{
						LOG.V(TAG, "restartSensorFocus after zoom change");
						camera.handleSensorFocus();
					}
					else if(m_FocusIndicator != null && m_FocusIndicator.isAdjustExposurenabled())
					{
						// remove restart message
						removeMessages(MSG_RESTART_SENSOR_FOCUS);
						removeMessages(MSG_ENABLE_SENSOR_FOCUS);
						// While exposure adjustment is enabled, a touch suppresses sensor focus
						// for 3 s (TOUCH_FOCUS_TIMEOUT), and each new touch restarts that timer.
						m_EnableSensorFocusAfterTouchFocus = false;
						LOG.V(TAG, "touchPreviewEvent : ACTION_UP. m_EnableSensorFocusAfterTouchFocus = false");

						// re-enable sensor focus after about 3 sec
						sendMessage(SensorFocusController.this, MSG_ENABLE_SENSOR_FOCUS, TOUCH_FOCUS_TIMEOUT);
					}
				}
				else if(e.action == MotionEvent.ACTION_MOVE)
				{
					// Dragging holds off sensor focus in the same way as lifting a finger.
					if(m_FocusIndicator != null && m_FocusIndicator.isAdjustExposurenabled())
					{
						// remove restart message
						removeMessages(MSG_RESTART_SENSOR_FOCUS);
						removeMessages(MSG_ENABLE_SENSOR_FOCUS);
						m_EnableSensorFocusAfterTouchFocus = false;
						LOG.V(TAG, "touchPreviewEvent : ACTION_UP. m_EnableSensorFocusAfterTouchFocus = false");

						// re-enable sensor focus after about 3 sec
						sendMessage(SensorFocusController.this, MSG_ENABLE_SENSOR_FOCUS, TOUCH_FOCUS_TIMEOUT);
					}
				}
			}
		});

		// add property changed callback
		camera.accelerometerValues.addChangedCallback(new PropertyChangedCallback<float[]>() 
		{
			@Override
			public void onPropertyChanged(Property<float[]> sender, PropertyChangedEventArgs<float[]> e) 
			{
				// Readings that arrive while the accelerometer is reported stopped are ignored; a
				// copy of each accepted reading is passed on.
				boolean isStarted = camera.isAccelerometerStarted.getValue();
				if(!isStarted){
					LOG.V(TAG, "isAccelerometerStarted is false. Return.");
					return;
				}
				onAccelerometerValuesChanged(e.newValue.clone());
			}
		});
		camera.focusMode.addChangedCallback(new PropertyChangedCallback<AutoFocusMode>() 
		{
			@Override
			public void onPropertyChanged(Property<AutoFocusMode> sender, PropertyChangedEventArgs<AutoFocusMode> e) 
			{
				if(e.newValue == AutoFocusMode.Touch) 
				{
					removeMessages(MSG_SENSOR_FOCUS_CHECK);
					// After a touch focus the device must move further (0.8, or 1.6 with
					// continuous AF) before focus is dropped; the first detected movement restores
					// the normal threshold.
					m_UnstableThreshold = 0.8f;
					if(getCameraThread().isContinuousAFSupported.getValue().booleanValue()) 
							m_UnstableThreshold *= 2;
				}

				// Remember the latest focus mode
				m_LastFocusMode = e.newValue;
			}
		});
		
		// need sensor focus again once the camera is closed
		this.triggers.add(new Trigger<Boolean>(camera, HTCCamera.PROPERTY_IS_CAMERA_OPEN, false) {
			@Override
			protected void onEnter() {
				// Closing the camera means sensor focus is owed again on the next preview.
				m_NeedSensorFocusAfterPreview = true;
			}
		});

		this.legacyTriggers.add(new com.htc.camera2.trigger.Trigger(camera.isPreviewStarted, true) 
		{
			@Override
			protected void onEnter()
			{
				// If continuous AF mode, need to trigger AF here after preview has started.
				if(getCameraThread().isContinuousAFSupported.getValue().booleanValue()) 
				{
					if(m_NeedSensorFocusAfterPreview)
					{
						// With continuous AF, a null last mode lets the check message focus again
						// 400 ms after preview starts.
						m_LastFocusMode = null; // continuous af has different operation
						restartSensorFocus(POST_RESTART_SENSOR_FOCUS_DELAY);
					}
					else
						LOG.V(TAG, "isPreviewStarted - m_NeedSensorFocusAfterPreview is false");
				}
				
				// Any touch hold is ended when preview starts, whether or not focus is owed.
				m_EnableSensorFocusAfterTouchFocus = true;
			}
		});

		camera.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>() 
		{
			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) 
			{
				if(e.newValue.booleanValue()) // is true
				{
					m_NeedSensorFocusAfterPreview = true;
					m_NeedSensorFocusWhenGSensorMoving = false;
				}
			}
		});
		camera.isAccelerometerStarted.addChangedCallback(new PropertyChangedCallback<Boolean>() 
		{
			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) 
			{
				// Only without continuous AF: a starting accelerometer resets the state machine
				// and clears stored values so the next readings seed them again, and a stopping
				// one drops pending checks.
				if(!getCameraThread().isContinuousAFSupported.getValue().booleanValue())
				{
					if(e.newValue.booleanValue())
					{
						// reset states
						m_SensorState = ST_IDLE;
						m_SensorValues = null;
						m_StableSensorValues = null;
					}
					else 
					{
						removeMessages(MSG_RESTART_SENSOR_FOCUS);
						removeMessages(MSG_SENSOR_FOCUS_CHECK);
					}
				}
			}
		});
		
		camera.actionScreenState.addChangedCallback(new PropertyChangedCallback<UIState>() {
			@Override
			public void onPropertyChanged(
					Property<UIState> sender,
					PropertyChangedEventArgs<UIState> e) {
				switch(e.newValue){
				// Opening the camera screen means sensor focus is owed.
				case Opening:
					m_NeedSensorFocusAfterPreview = true;
					break;
				default:
						break;
				
				}
			}
		});

		camera.isAutoFocusing.addChangedCallback(new PropertyChangedCallback<Boolean>() 
		{
			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e)
			{
				// A pending restart is kept only in face mode with no detected faces, so focusing
				// can resume there.
				removeMessages(MSG_SENSOR_FOCUS_CHECK);
				if(m_LastFocusMode != AutoFocusMode.Face 
						|| (m_ObjectTracker != null 
								&& m_ObjectTracker.numberOfDetectedFaces.getValue() > 0))
					removeMessages(MSG_RESTART_SENSOR_FOCUS);

				// While AF runs, readings only refresh stored values; afterwards movement is
				// measured against the values captured during AF.
				if(e.newValue.booleanValue())
					m_SensorState = ST_MOVING;
				else 
					m_SensorState = ST_STABLE;

				// Touch autofocus starting holds off sensor focus for 3 s.
				if(e.newValue.booleanValue() && getCameraActivity().focusMode.checkValueEquality(AutoFocusMode.Touch))  
				{
					// remove restart message
					removeMessages(MSG_RESTART_SENSOR_FOCUS);
					removeMessages(MSG_ENABLE_SENSOR_FOCUS);
					m_EnableSensorFocusAfterTouchFocus = false;
					LOG.V(TAG, "m_EnableSensorFocusAfterTouchFocus = false");

					// re-enable sensor focus after about 3 sec
					sendMessage(SensorFocusController.this, MSG_ENABLE_SENSOR_FOCUS, TOUCH_FOCUS_TIMEOUT);
				}
			}
		});

		camera.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>() 
		{
			@Override
			public void onPropertyChanged(Property<RecordingState> sender, PropertyChangedEventArgs<RecordingState> e) 
			{
				// With focus locked for video, all pending focus messages are dropped when
				// recording starts.
				if(e.newValue == RecordingState.Started && getSettings().lockFocusInVideo.getValue().booleanValue())
				{
					removeMessages(MSG_SENSOR_FOCUS_CHECK);
					removeMessages(MSG_RESTART_SENSOR_FOCUS);
					removeMessages(MSG_RE_START_SENSOR_FOCUS);
				}
				if(e.newValue == RecordingState.Stopping) // trigger sensor focus after video recording has stopped
				{
					m_NeedSensorFocusAfterPreview = true;
				}
			}
		});

		if(m_ObjectTracker != null) 
		{
			m_ObjectTracker.focusedObject.addChangedCallback(new PropertyChangedCallback<ObjectTrackingInfo>() 
			{
				@Override
				public void onPropertyChanged( Property<ObjectTrackingInfo> sender, PropertyChangedEventArgs<ObjectTrackingInfo> e) 
				{
					// Losing the face in a face mode re-starts sensor focus after 500 ms; finding
					// one cancels that.
					if(e.newValue == null) 
					{
						if(m_LastFocusMode == AutoFocusMode.Face 
								|| m_LastFocusMode == AutoFocusMode.Facetouch) 
						{
							LOG.V(TAG, "No face, re-start sensor focus");
							sendMessage(SensorFocusController.this, MSG_RE_START_SENSOR_FOCUS, 500, true);
						}
					}
					else
						removeMessages(MSG_RE_START_SENSOR_FOCUS);
				}
			});
		}
		else
			LOG.E(TAG, "initializeOverride() - No IObjectTracker interface");
	}

	// Called when Accelerometer values changed.
	public void onAccelerometerValuesChanged(final float[] sensormatrix) 
	{	
		// Idle takes any reading as a start; checking and stable states react only to detected
		// movement; while autofocus runs values are only tracked.
		switch(this.m_SensorState)
		{
			case ST_IDLE:
				this.checkSensorFocus(sensormatrix);
				break;
			case ST_SENSOR_CHECKING:
				if(this.checkSensorValuesChanged(sensormatrix)) 
				{
					this.checkSensorFocus(sensormatrix);
				}
				break;
			case ST_MOVING:
				this.updateSensorValues(sensormatrix);
				this.updateStableSensorValues(sensormatrix);
				break;
			case ST_STABLE:
				if(this.checkSensorValuesChanged(sensormatrix)) 
				{
					this.checkSensorFocus(sensormatrix);
					// Movement after a completed focus also drops a touch-focus point when
					// continuous AF is absent.
					this.enterUnstableState();
				}
				break;
		}
	}
	
	// Restart sensor focus
	private void restartSensorFocus(long delay) 
	{
		// Nothing is posted while the activity is paused.
		if (!this.getCameraActivity().isActivityPaused.getValue().booleanValue())
			sendMessage(this, MSG_RESTART_SENSOR_FOCUS, 0, 0, null, delay, true);
	}

	// Restart sensor focus
	public void restartSensorFocus()
	{
		// remove restart AF message
		removeMessages(MSG_RESTART_SENSOR_FOCUS);
		if (!this.getCameraActivity().isActivityPaused.getValue().booleanValue())
		{
			// Reruns the check as if the last reference reading were new; without any reading
			// there is nothing to compare, so it only logs.
			if (this.m_SensorValues != null) 
			{
				this.checkSensorFocus(this.m_SensorValues);
				this.enterUnstableState();
			}
			else 
				LOG.W(TAG, "restartSensorFocus() - No sensor values");
		}
	}

	// Start sensor focus
	private void startSensorFocus() 
	{
		HTCCamera camera = this.getCameraActivity();

		if(!this.getCameraActivity().isActivityPaused.getValue().booleanValue() && m_EnableSensorFocusAfterTouchFocus)
		{
			// Refusal by the camera, or a failing handleSensorFocus, is retried after 300 ms;
			// paused or touch-held states drop the request.
			if(!camera.canSensorFocus()) 
			{
				LOG.V(TAG , "startSensorFocus() - Cannot trigger sensor focus");
				sendMessage(this, MSG_RESTART_SENSOR_FOCUS, RESTART_SENSOR_FOCUS_DELAY);
			}
			else if((!camera.hasAutoFocus.getValue() || camera.handleSensorFocus()))
			{
				m_NeedSensorFocusAfterPreview = false;
				this.m_LastFocusMode = AutoFocusMode.Sensor;
			}
			else 
				sendMessage(this, MSG_RESTART_SENSOR_FOCUS, RESTART_SENSOR_FOCUS_DELAY);
		}
	}

	// Update the latest sensor values.
	private void updateSensorValues(final float[] sensorvalues) 
	{
		// Sized from the first reading; later readings are copied into the same array.
		if(this.m_SensorValues == null)
			this.m_SensorValues = new float[sensorvalues.length];
		
		for(int i = sensorvalues.length - 1; i >= 0;i--) 
			this.m_SensorValues[i] = sensorvalues[i];
	}

	// Update stable sensor values
	private void updateStableSensorValues(final float[] sensorvalues) 
	{
		if(this.m_StableSensorValues == null)
			this.m_StableSensorValues = new float[sensorvalues.length];
		
		for (int i = sensorvalues.length - 1; i >= 0; i--) 
			this.m_StableSensorValues[i] = sensorvalues[i];
		// New stable values also clear every movement flag, so the next readings start unmoved.
		for (int i = this.m_HasMovement.length - 1;i>=0;i--) 
			this.m_HasMovement[i] = false;
	}
}
