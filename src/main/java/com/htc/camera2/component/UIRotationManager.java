/*
 * Turns device tilt into the UI rotation property and pushes it to the capture pipeline, the
 * navigation bar and, optionally, the activity's requested orientation. Readings come from an
 * OrientationEventListener, or from raw accelerometer values through getGSensorOrientation until
 * the listener reports. Both paths feed onRotationChanged, which filters rapid flips with a
 * shake-prevention window before publishing. Counted lock handles freeze the rotation: the first
 * lock sets isRotationLocked and the last unlock recomputes the rotation from the last device
 * orientation. Lifecycle events, triggers and optional fake-rotation resets are wired in
 * initializeOverride, and the listener is enabled or disabled on the shared background worker when
 * one exists.
 */
package com.htc.camera2.component;

import android.content.pm.ActivityInfo;
import android.os.Message;
import android.os.SystemClock;
import android.view.OrientationEventListener;

import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ISharedBackgroundWorker;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.IZoomBar;
import com.htc.camera2.LOG;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.data.Trigger;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IViewfinder;

import java.util.ArrayList;

final class UIRotationManager extends IUIRotationManager
{
	// Private classes
	private static final class LockHandle extends Handle
	{
		// Constructor
		public LockHandle(String name)
		{
			// unlockRotation accepts only instances of this type; a Handle from elsewhere is
			// rejected as invalid.
			super(name);
		}
	}


	// Constants
	private static final int MSG_EXIT_SHAKE_PREVENTION = 10001;
	/**
	 * Posted when the accelerometer starts, so the rotation can be set from raw sensor values
	 * before the orientation listener has reported anything.
	 */
	private static final int MSG_UPDATE_ROTATION = 10002;
	/**
	 * Requests portrait or landscape from the activity based on the current rotation; posted 100
	 * ms after resuming and 400 ms after each accepted change.
	 */
	private static final int MSG_UPDATE_SYSTEM_ROTATION = 10003;


	private final Runnable m_StartOrientationListenerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// This may run later on the background worker, so the listener is enabled only if the
			// component has not started shutting down by then.
			if (isRunningOrInitializing())
			{
				m_OrientationListener.enable();
				LOG.V(TAG, "Orientation listener enabled");
			}
		}
	};
	private final Runnable m_StopOrientationListenerRunnable = new Runnable()
	{
		public void run()
		{
			m_OrientationListener.disable();
			// Resetting this flag lets a later accelerometer start set the rotation from raw
			// values again through MSG_UPDATE_ROTATION.
			m_IsOrientationListenerChanged = false;
			LOG.V(TAG, "Orientation listener disabled");
		}
	};

	// Private fields
	private UIRotation m_ActualRotation;
	/**
	 * True after each listener start until the first known orientation arrives; that reading uses
	 * no previous rotation as its reference and sets the capture rotation directly.
	 */
	private boolean m_IsFirstOrientationChange;
	/**
	 * Set by every listener callback; once true, MSG_UPDATE_ROTATION is ignored because the
	 * listener now drives the rotation.
	 */
	private boolean m_IsOrientationListenerChanged = false;
	private boolean m_IsShakePreventionEntered;
	/**
	 * Rotation counts as locked while this list is non-empty; each lockRotation call adds one
	 * entry and each valid unlockRotation call removes one.
	 */
	private final ArrayList<LockHandle> m_LockHandles = new ArrayList<LockHandle>();
	/**
	 * elapsedRealtime of the previous accepted rotation change, used for the 600 ms shake window.
	 */
	private long m_LastRotationChangeTime;
	/**
	 * -1 until a known orientation is seen; EVENT_STOPPING sets it to 0.
	 */
	private int m_LastDeviceOrientation = -1;
	private final OrientationEventListener m_OrientationListener;
	/**
	 * Number of upcoming listener callbacks to discard; startOrientationListener resets it to 0.
	 */
	private int m_OrientationDropCounter;
	private ISharedBackgroundWorker m_SharedBackgroundWorker;
	/**
	 * Counts consecutive changes less than 600 ms apart, capped at 5.
	 */
	private int m_ShakePreventionCounter;

	// Constructor
	UIRotationManager(HTCCamera camera)
	{
		super("UI Rotation Manager", true, camera, false);
		this.isRotationLocked.enableLogs(4);
		this.rotation.enableLogs(4);
		// create orientation listener
		m_OrientationListener = new OrientationEventListener(camera)
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				UIRotationManager.this.onOrientationChanged(orientation);
			}
		};
		disableFakeUIRotation();
		disableUIRotationChangeNotification();
	}

	private void enterShakePrevention()
	{
		// Only works while the listener is running. Accepted rotation is frozen until
		// MSG_EXIT_SHAKE_PREVENTION arrives 300 ms later; each further rapid change calls this
		// again and posts the message again.
		LOG.V(TAG, "enterShakePrevention()");
		if (!this.isOrientationListenerStarted.getValue())
		{
			LOG.W(TAG, "enterShakePrevention() - Orientation listener is not started");
			return;
		}
		m_IsShakePreventionEntered = true;
		this.sendMessage(this, MSG_EXIT_SHAKE_PREVENTION, 300, true);
	}

	private void exitShakePrevention()
	{
		LOG.V(TAG, "exitShakePrevention()");
		if (!m_IsShakePreventionEntered)
			return;
		m_IsShakePreventionEntered = false;
		m_ShakePreventionCounter = 0;
		this.removeMessages(MSG_EXIT_SHAKE_PREVENTION);
		// onRotationChanged stores each rotation in m_ActualRotation even while frozen. Clearing
		// the field defeats the equality check, so the latest frozen rotation is published even if
		// it matches the stored one.
		UIRotation rotation = m_ActualRotation;
		m_ActualRotation = null;
		this.onRotationChanged(rotation);
	}

	// Methods
	@Override
	public int getAvailableDeviceOrientation()
	{
		// Falls back to 0 when no known orientation has been recorded.
		return m_LastDeviceOrientation != -1 ? m_LastDeviceOrientation : 0;
	}

	@Override
	protected void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case MSG_EXIT_SHAKE_PREVENTION:
				this.exitShakePrevention();
				break;
			case MSG_UPDATE_ROTATION:
				if (!m_IsOrientationListenerChanged)
				{
					// Raw accelerometer values are used only while the listener has not yet
					// reported.
					int sensorOrientation = getGSensorOrientation();
					// -2 means no accelerometer sample yet, so retry in 100 ms.
					if (sensorOrientation == -2)
					{
						this.sendMessage(this, MSG_UPDATE_ROTATION, 100, true);
						break;
					}
					this.onRotationChanged(UIRotation.fromDeviceOrientation(sensorOrientation), false);
					m_LastDeviceOrientation = sensorOrientation;
				}
				break;
			case MSG_UPDATE_SYSTEM_ROTATION:
				{
					int sensorOrientation = getGSensorOrientation();
					if (sensorOrientation == -2)
					{
						this.sendMessage(this, MSG_UPDATE_SYSTEM_ROTATION, 100, true);
						break;
					}
					// 0 or 180 degrees gives portrait; any other value, such as 90 or 270, gives
					// landscape.
					int currentRotation = this.rotation.getValue().deviceOrientation;
					if((currentRotation==0) || (currentRotation==180))
					{	
						UIRotationManager.this.getCameraActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}else{
						UIRotationManager.this.getCameraActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}		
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
		
		// find component
		m_SharedBackgroundWorker = (getUIComponent(ISharedBackgroundWorker.class));
		IViewfinder viewFinder = (getUIComponent(IViewfinder.class));
		HTCCamera camera = getCameraActivity();


		// Showing a popup restores the real rotation by clearing the fake one.
		if (FeatureConfig.isInitialFakeRotationEnabled())
		{
			//Resume normal screen rotation
			camera.popupOpeningEvent.addHandler(new EventHandler<EventArgs>()
			{
				@Override
				public void onEventReceived(Event<EventArgs> event,
						Object sender, EventArgs eventArgs)
				{
						UIRotationManager.this.fakeRotation.setValue(UIRotationManager.this.propertyOwnerKey, null);
				}
			});
		}

		camera.addEventHandler(HTCCamera.EVENT_RESUMING, new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> key, com.htc.camera2.base.EventArgs eventArgs)
			{
				// Unless locked, resuming resets to SCREEN_ROTATION without updating capture
				// rotation, then syncs the system orientation after 100 ms when allowed.
				if (!UIRotationManager.this.isRotationLocked.getValue())
				{
					UIRotationManager.this.onRotationChanged(UIRotation.SCREEN_ROTATION, false);
					if (FeatureConfig.isInitialFakeRotationEnabled())
					{
						UIRotationManager.this.fakeRotation.setValue(UIRotationManager.this.propertyOwnerKey, UIRotation.Portrait);
					}
					if (FeatureConfig.allowSystemRotate()) {
						LOG.V(TAG, "CALLBACK EVENT_RESUMING. send MSG_SET_SYSYTEM_ORIENTATION");
						UIRotationManager.this.sendMessage(UIRotationManager.this, MSG_UPDATE_SYSTEM_ROTATION, 100, true);
					}
				}
			}
		});
		camera.addEventHandler(HTCCamera.EVENT_STOPPING, new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> key, com.htc.camera2.base.EventArgs eventArgs)
			{
				if (!UIRotationManager.this.isRotationLocked.getValue())
				{
					// This writes the field and the property directly instead of calling
					// onRotationChanged, so stopping skips shake detection and does not update
					// capture rotation or the navigation bar.
					m_ActualRotation = UIRotation.SCREEN_ROTATION;
					if (FeatureConfig.isInitialFakeRotationEnabled())
					{
						UIRotationManager.this.fakeRotation.setValue(UIRotationManager.this.propertyOwnerKey, UIRotation.Portrait);
					}
					UIRotationManager.this.rotation.setValue(UIRotationManager.this.propertyOwnerKey, UIRotation.SCREEN_ROTATION);
				}
				// reset last device orientation whether rotation is locked or not
				m_LastDeviceOrientation = 0;
			}
		});
		camera.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(
					Property<Boolean> property,
					PropertyChangedEventArgs<Boolean> eventArgs)
			{
				// Paused: disable the listener, which also exits shake prevention. Resumed:
				// capture rotation starts as Portrait until a sensor reading replaces it.
				if (eventArgs.newValue)
				{
					UIRotationManager.this.stopOrientationListener();
				}
				else
				{
					UIRotationManager.this.getCameraThread().setCaptureRotation(UIRotation.Portrait);
				}
			}
		});
		camera.isAccelerometerStarted.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property,
					PropertyChangedEventArgs<Boolean> eventArgs)
			{
				if (eventArgs.newValue)
				{
					if (!UIRotationManager.this.isRotationLocked.getValue())
					{
						// Raw values are read only when rotation is not locked and the listener
						// has not spoken yet; when the accelerometer stops, any pending request is
						// removed.
						if (!m_IsOrientationListenerChanged)
						{
							UIRotationManager.this.sendMessage(UIRotationManager.this, MSG_UPDATE_ROTATION, true);
						}
					}
				}
				else
				{
					UIRotationManager.this.removeMessages(MSG_UPDATE_ROTATION);
				}
			}
		});
		if (viewFinder != null)
		{
			this.triggers.add(new Trigger<Boolean>(viewFinder, IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY, true)
			{
				@Override
				protected void onEnter()
				{
					HTCCamera camera = UIRotationManager.this.getCameraActivity();
					// Preview readiness starts the listener except on low-end devices or while
					// paused. The isPreviewStarted trigger below starts it without these checks,
					// and repeated starts are ignored.
					if (!DisplayDevice.isLowEndDevice() && !camera.isActivityPaused.getValue())
					{
						UIRotationManager.this.startOrientationListener();
					}
				}
			});
		}
		else
		{
			LOG.E(this.TAG, "initializeOverride() - No IViewFinder interface");
		}

		legacyTriggers.add(new com.htc.camera2.trigger.Trigger(
				camera.isPreviewStarted, true)
			{
				@Override
				protected void onEnter()
				{
					UIRotationManager.this.startOrientationListener();
				}
			}
		);
		
		// With initial fake rotation on, each of these clears fakeRotation: a camera-type change
		// outside pausing, a flash click, a popup bubble, touch autofocus, the end of quick
		// launch, the start of recording or capture, and a zoom-bar drag.
		if (FeatureConfig.isInitialFakeRotationEnabled())
		{
			IZoomBar zoomBar = getUIComponent(IZoomBar.class);
			
			// Reset fake rotation when camera type changes outside of pausing
			camera.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
			{
				@Override
				public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> eventArgs)
				{
					HTCCamera camera = UIRotationManager.this.getCameraActivity();
					// During pause the camera type may change while the fake rotation must stay,
					// so those changes are ignored.
					if (camera.isActivityPausing.getValue() || camera.isActivityPaused.getValue())
						return;
					
					UIRotationManager.this.fakeRotation.setValue(UIRotationManager.this.propertyOwnerKey, null);
				}
			});
			
			// Flash
			camera.flashButtonClickedEvent.addHandler(new EventHandler<EventArgs>()
			{
				@Override
				public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs eventArgs) 
				{
					UIRotationManager.this.fakeRotation.setValue(UIRotationManager.this.propertyOwnerKey, null);
				}
			});
			
			// Popup bubble
			legacyTriggers.add(new com.htc.camera2.trigger.Trigger(camera.hasPopupBubble, true)
			{
				@Override
				protected void onEnter()
				{					
					UIRotationManager.this.fakeRotation.setValue(UIRotationManager.this.propertyOwnerKey, null);					
				}
			});
			
			// Reset fake rotation when touch focus
			legacyTriggers.add(new com.htc.camera2.trigger.Trigger(camera.isAutoFocusing, true) 
			{
				protected void onEnter()
				{				
					HTCCamera camera = UIRotationManager.this.getCameraActivity();
					// Only touch focus counts; other autofocus modes keep the fake rotation.
					if(camera.focusMode.isValueEquals(AutoFocusMode.Touch))
					{
						UIRotationManager.this.fakeRotation.setValue(UIRotationManager.this.propertyOwnerKey, null);
					}
				}
			});
			
			// Quick launch state ended
			legacyTriggers.add(new com.htc.camera2.trigger.Trigger(camera.isQuickLaunchState, false) 
			{
				protected void onEnter()
				{
					UIRotationManager.this.fakeRotation.setValue(UIRotationManager.this.propertyOwnerKey, null);
				}
			});
			
			// Capture or recording
			legacyTriggers.add(new com.htc.camera2.trigger.Trigger(camera.recordingState, RecordingState.Starting)
			{
				@Override
				protected void onEnter()
				{
					UIRotationManager.this.fakeRotation.setValue(UIRotationManager.this.propertyOwnerKey, null);
				}
			});
			
			legacyTriggers.add(new com.htc.camera2.trigger.Trigger(camera.takingPictureState, TakingPictureState.Starting)
			{
				@Override
				protected void onEnter()
				{
					UIRotationManager.this.fakeRotation.setValue(UIRotationManager.this.propertyOwnerKey, null);
				}
			});

			// fake rotation
			legacyTriggers.add(new com.htc.camera2.trigger.Trigger(UIRotationManager.this.fakeRotation, null) 
			{
				protected void onEnter()
				{					
					// When fakeRotation becomes null, capture rotation follows the real rotation
					// again.
					UIRotationManager.this.getCameraThread().setCaptureRotation(UIRotationManager.this.rotation.getValue());
				}
			});
			
			// Zoom bar
			EventHandler<EventArgs> barTrackingStartedHandler = new EventHandler<EventArgs>()
			{
				@Override
				public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs eventArgs)
				{
					UIRotationManager.this.fakeRotation.setValue(UIRotationManager.this.propertyOwnerKey, null);
				}
			};
			
			if (zoomBar != null)
			{
				zoomBar.zoomBarTrackingStartedEvent.addHandler(barTrackingStartedHandler);
			}
		}

		// start orientation listener
		startOrientationListener();
	}

	@Override
	protected void deinitializeOverride()
	{
		// Stopping the listener also exits shake prevention before the base class deinitializes.
		this.stopOrientationListener();
		super.deinitializeOverride();
	}

	@Override
	public Handle lockRotation(String name, UIRotation initRotation)
	{
		// Returns null if the component is not running. Only the first lock sets isRotationLocked,
		// optionally forces initRotation and pins capture rotation to the current rotation; later
		// locks just add handles.
		LOG.V(TAG, "lockRotation('", name, "', ", initRotation, ")");
		this.threadAccessCheck();
		// check state
		if (!this.isRunning())
		{
			LOG.E(TAG, "lockRotation() - Component is not running");
			return null;
		}
		// create handle
		LockHandle handle = new LockHandle(name);
		m_LockHandles.add(handle);
		LOG.V(TAG, "lockRotation() - New handle : '", name, "' [", handle.hashCode(), "]");
		LOG.V(TAG, "lockRotation() - Handle count : ", m_LockHandles.size());
		// check handle count
		if (m_LockHandles.size() == 1)
		{
			this.isRotationLocked.setValue(this.propertyOwnerKey, true);
			if(initRotation != null) {
				// clear actual rotation to force the update
				m_ActualRotation = null;
				this.onRotationChanged(initRotation, false);
			}
			// update rotation
			this.getCameraThread().setCaptureRotation(rotation.getValue());
		}
		// done
		return handle;
	}

	private void onOrientationChanged(int orientation)
	{
		// Every callback marks the listener as active, including dropped and unknown readings.
		m_IsOrientationListenerChanged = true;
		// check drop counter
		if (m_OrientationDropCounter > 0)
		{
			--m_OrientationDropCounter;
			return;
		}
		// update device orientation
		this.deviceOrientation.setValue(this.propertyOwnerKey, orientation);
		// check device orientation
		if (orientation == -1)
		{
			LOG.W(TAG, "onOrientationChanged() - Unknown orientation");
			return;
		}
		m_LastDeviceOrientation = orientation;
		// get rotation
		UIRotation rotation = UIRotation.fromDeviceOrientation(m_IsFirstOrientationChange ? null : this.rotation.getValue(), orientation);
		// update rotation for capturing
		if (m_IsFirstOrientationChange)
		{
			// The first reading after a start sets capture rotation directly, even if
			// onRotationChanged later returns early because the rotation is unchanged or shaking
			// was detected.
			if (!this.isRotationLocked.getValue())
				this.getCameraThread().setCaptureRotation(rotation);
		}
		m_IsFirstOrientationChange = false;
		// dispatch rotation
		if (!this.isRotationLocked.getValue())
			this.onRotationChanged(rotation);
	}

	private void onRotationChanged(UIRotation rotation)
	{
		// Capture rotation is updated only while the activity is not paused.
		onRotationChanged(rotation, !this.getCameraActivity().isActivityPaused.getValue());
	}

	private void onRotationChanged(UIRotation rotation, boolean isUpdateCaptureOrientation)
	{
		// check rotation
		if (m_ActualRotation == rotation)
			return;
		m_ActualRotation = rotation;
		// check shake prevention
		long currentTime = SystemClock.elapsedRealtime();
		// Example: changes at 0, 400, 800, 1200, 1600 and 2000 ms push the counter to 1, 2, 3, 4
		// and 5, and the change at 2000 ms enters shake prevention instead of being published. A
		// change 600 ms or more after the last one is dropped while prevention is active;
		// otherwise it resets the counter.
		boolean isShaking = currentTime - m_LastRotationChangeTime < 600;
		m_LastRotationChangeTime = currentTime;
		if (isShaking)
		{
			if (m_ShakePreventionCounter < 5)
				++m_ShakePreventionCounter;
			if (m_ShakePreventionCounter >= 5)
			{
				this.enterShakePrevention();
				return;
			}
		}
		else
		{
			if (m_IsShakePreventionEntered)
			{
				LOG.W(TAG, "onRotationChanged() - Shake prevention");
				return;
			}
			m_ShakePreventionCounter = 0;
		}
		
		if (FeatureConfig.isInitialFakeRotationEnabled())
		{
			// Outside quick launch, any accepted change clears a fake rotation that is set.
			if (!this.fakeRotation.isValueEquals(null))
			{
				
				// Change rotation
				if (this.rotation.equals(fakeRotation)
						|| !getCameraActivity().isQuickLaunchState.getValue())
				{
					fakeRotation.setValue(this.propertyOwnerKey, null);
				}
			}
		}
		// dispatch rotation change
		this.rotation.setValue(this.propertyOwnerKey, rotation);
		if (isUpdateCaptureOrientation)
			this.getCameraThread().setCaptureRotation(rotation);
		// update system rotation
		getCameraActivity().setNavBarAutoRotate(true, rotation.deviceOrientation);
		// The system orientation request lags each change by 400 ms.
		if (FeatureConfig.allowSystemRotate()) {
			LOG.V(TAG, "onRotationChanged(). send MSG_SET_SYSYTEM_ORIENTATION");
			this.sendMessage(this, MSG_UPDATE_SYSTEM_ROTATION, 400, true);
		}
	}

	private void startOrientationListener()
	{
		// Repeated calls are ignored. Without sensor support the started flag stays false, but the
		// first-change flag and drop counter are still reset.
		if (this.isOrientationListenerStarted.getValue())
		{
			return;
		}
		// start listener
		LOG.V(TAG, "startOrientationListener()");
		if (DisplayDevice.supportSensor())
		{
			if (m_SharedBackgroundWorker != null)
			{
				// Enabling may be deferred to the background worker, so the flag can be true
				// before the listener actually runs.
				m_SharedBackgroundWorker.enqueueTask(m_StartOrientationListenerRunnable);
			}
			else
			{
				m_StartOrientationListenerRunnable.run();
			}
			this.isOrientationListenerStarted.setValue(this.propertyOwnerKey, true);
		}
		// reset state
		m_IsFirstOrientationChange = true;
		m_OrientationDropCounter = 0;
	}

	private void stopOrientationListener()
	{
		// Ignored when not started. Always ends with exitShakePrevention, so a frozen rotation is
		// published when the listener stops.
		if (!this.isOrientationListenerStarted.getValue())
		{
			return;
		}
		// stop listener
		LOG.V(TAG, "stopOrientationListener()");
		if (DisplayDevice.supportSensor())
		{
			if (m_SharedBackgroundWorker != null)
			{
				m_SharedBackgroundWorker.enqueueTask(m_StopOrientationListenerRunnable);
			}
			else
			{
				m_StopOrientationListenerRunnable.run();
			}
			this.isOrientationListenerStarted.setValue(this.propertyOwnerKey, false);
		}
		// notify
		this.exitShakePrevention();
	}

	@Override
	public void unlockRotation(Handle handle)
	{
		// Null handles, handles of another type and handles not in the list are logged and
		// ignored. Only the last unlock clears isRotationLocked and publishes a new rotation.
		this.threadAccessCheck();
		// check state
		if (!this.isRunning())
		{
			LOG.E(TAG, "unlockRotation() - Component is not running");
			return;
		}
		// check handle
		if (handle == null)
		{
			LOG.W(TAG, "unlockRotation() - Null handle");
			return;
		}
		else if (!(handle instanceof UIRotationManager.LockHandle))
		{
			LOG.E(TAG, "unlockRotation() - Invalid handle");
			return;
		}
		LOG.V(TAG, "unlockRotation('", handle.name, "' [", handle.hashCode(), "])");
		if (!m_LockHandles.remove(handle))
		{
			LOG.E(TAG, "unlockRotation() - Invalid handle");
			return;
		}
		LOG.V(TAG, "unlockRotation() - Handle count : ", m_LockHandles.size());
		// check handle count
		if (m_LockHandles.size() == 0)
		{
			this.isRotationLocked.setValue(this.propertyOwnerKey, false);
			// update camera rotation
			if (this.getCameraActivity().isActivityPaused.getValue())
			{
				// While paused, the UI returns to SCREEN_ROTATION; otherwise it follows the last
				// known device orientation.
				this.onRotationChanged(UIRotation.SCREEN_ROTATION);
			}
			else if (m_LastDeviceOrientation != -1)
			{
				this.onRotationChanged(UIRotation.fromDeviceOrientation(m_LastDeviceOrientation));
			}
		}
	}

	/**
	 * Get current gsensor orientation.
	 * @return -2 if there is no sensor data, -1 if the device lies flat, otherwise the orientation in degrees [0, 359].
	 */
	public int getGSensorOrientation() 
	{
		float[] accelerometerValues = this.getCameraActivity().accelerometerValues.getValue();
		// An all-zero vector is treated as no sample.
		if(accelerometerValues[0] == 0 && accelerometerValues[1] == 0 && accelerometerValues[2] == 0) {
			LOG.W(TAG ,"GSensor X:" + accelerometerValues[0] + ",Y:" + accelerometerValues[1] + ",Z:" + accelerometerValues[2] );
			return -2;
		}
		final float RADIANS_TO_DEGREES = (float) (180 / Math.PI);
		float X = -accelerometerValues[0];
		float Y = -accelerometerValues[1];
		float Z = -accelerometerValues[2];
		final float SENSITIVITY_NELTRAL_ZONE = 4;
		// The reading is accepted only when horizontal gravity is at least half of the Z
		// component: X²+Y² ≥ Z²/4. A device tilted less than about 26.6 degrees from flat returns
		// -1.
		float magnitude = X * X + Y * Y;
		int orientation = -1;
		if (magnitude * SENSITIVITY_NELTRAL_ZONE >= Z * Z)
		{
			// compute the angle of the rotation
			float actualOrientation = RADIANS_TO_DEGREES * (float) Math.atan2(-Y, X);
			orientation = Math.round(actualOrientation);
			orientation = 90 - orientation;
			// These loops wrap the result into [0, 359].
			while (orientation >= 360)
			{
				orientation -= 360;
			}
			while (orientation < 0)
			{
				orientation += 360;
			}
		}
		LOG.V(TAG, "GSensor orientation:" + orientation);
		return orientation;
	}
}
