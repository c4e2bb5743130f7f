/*
 * Keeps the camera flash disabled while any restriction bit is set in one bitmask. The bits cover
 * a phone call, the Wi‑Fi hotspot flag file, low battery temperature, low battery level, and low
 * temperature while the hotspot is on. File and call-state checks mostly run on a worker thread,
 * which posts each result through MSG_UPDATE_RESTRICTION_IN_UI_THREAD to onDisableStatusUpdated;
 * battery callbacks call it directly. When the mask turns nonzero it takes a handle from
 * disableFlash and shows a hint toast, and when it returns to zero it passes the handle back to
 * enableFlash; under the hotspot-dialog feature it instead forces the flash mode to Off and asks
 * the user. Pausing releases the handle, clears all state and stops observers and call listeners,
 * and resuming restarts them and rechecks everything.
 */
package com.htc.camera2.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.FileObserver;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICameraTelephonyManager;
import com.htc.camera2.IFlashController;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.IToastManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.SupportState;
import com.htc.camera2.WorkerThread;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.power.IBatteryWatcher;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.lib1.cc.widget.HtcAlertDialog;

/**
 * The controller which controls flash button restriction according to battery temperature, battery
 * level, and device states (incoming call, wifi hotspot, etc).
 */
class FlashRestrictionController extends UIComponent
{

	// --------------------------------------------------------------------------------------------------------------------
	/**
	 * Disable state : disable state which indicates current flash button need to be disabled
	 * because the phone call status.
	 */
	private static final int DISABLE_STATUS_RIL = 0x2;
	// --------------------------------------------------------------------------------------------------------------------
	/**
	 * Disable state : disable state which indicates current flash button need to be disabled
	 * because the wi-fi hotspot status.
	 */
	private static final int DISABLE_STATUS_WIFI = 0x1;
	// --------------------------------------------------------------------------------------------------------------------
	/**
	 * Disable state : disable state which indicates current flash button need to be disabled
	 * because low battery current temperature.
	 */
	private static final int DISABLE_STATUS_BATTERY_TEMPERATURE = 0x8;
	/**
	 * Bit set while the battery watcher reports a low battery level; each status constant is a
	 * distinct bit, so several restrictions can be OR-ed into m_DisableStatus at once.
	 */
	private static final int DISABLE_STATUS_BATTERY_POWER = 0x10;
	/**
	 * Bit set by checkBatteryTemperatureInWifiHotspot when the hotspot flag file reads 1 and the
	 * battery is cold in hotspot mode; under the new usage policy it takes the place of
	 * DISABLE_STATUS_WIFI as the bit that triggers the hotspot dialog.
	 */
	private static final int DISABLE_STATUS_COLD_WEATHER = 0x20;
	// --------------------------------------------------------------------------------------------------------------------

	/**
	 * File path for checking whether current wi-fi hotspot is connected.
	 */
	private static final String fileWifiHotspotProp = "/sys/camera_led_status/led_hotspot_status";

	/**
	 * Message to start file observers in UI thread.
	 */
	private static final int MSG_CHECK_ALL_RESTRICTIONS = 10000;

	/**
	 * Message to update current specified disable state and its value.
	 */
	private static final int MSG_UPDATE_RESTRICTION_IN_UI_THREAD = 10001;

	/**
	 * Message to check current phone call status.
	 */
	private static final int MSG_CHECK_PHONE_CALL_RESTRICTION_AYSNC = 10005;
	/**
	 * Asks the worker to recheck the hotspot restriction; the file observer posts it, and the
	 * policy flag decides which check handles it.
	 */
	private static final int MSG_CHECK_WIFIHOTSPOT_RESTRICTION_AYSNC = 10006;

	// --------------------------------------------------------------------------------------------------------------------

	/**
	 * Message to update all disable states.
	 */
	private static final int MSG_CHECK_ALL_RESTRICTIONS_AYSNC = 10002;

	/**
	 * The property value for flash disabled handle.
	 */
	private Handle m_FlashDisabledHandle;

	/**
	 * File observer for RIL connection.
	 */
	private FileObserver m_FileObserverForRIL;

	/**
	 * File observer for wi-fi hotspot connection.
	 */
	private FileObserver m_FileObserverForWifiHotSpot;

	/**
	 * File observer for WiMax connection.
	 */
	private FileObserver m_FileObserverForWiMax;

	/**
	 * Battery watcher.
	 */
	private IBatteryWatcher m_BatteryWatcher;

	/**
	 * Capture mode manager.
	 */
	private ICaptureModeManager m_CaptureModeManager;

	/**
	 * Flash controller.
	 */
	private IFlashController m_FlashController;

	/**
	 * Flash mode before Wifi Hotspot turning on
	 */
	private FlashMode m_FlashMode;

	/**
	 * Indicate to show warning toast when disabling flash.
	 */
	private Boolean m_NeedShowWarningToast = null;

	/**
	 * Used to ask whether the hotspot is really enabled before showing the dialog, and to turn the
	 * hotspot off when the user picks the negative button.
	 */
	private WifiApManager m_WifiApManager;

	/**
	 * Indicate whether the first preview after resuming has not been handled yet.
	 */
	private boolean m_IsFirstTimePreview = true;

	/**
	 * Tracks whether the call-state listener or CameraTelephonyManager has been started, so resume
	 * and preview start register it once and pause unregisters only what was registered.
	 */
	private boolean m_IsTMListenerRegisted = false;

	/**
	 * Bitmask for disabling status.
	 */
	private int m_DisableStatus;

	/**
	 * Read once when the instance is built, defaulting to true; when true, only the cold-weather
	 * hotspot check runs, and the phone-call and plain hotspot checks are skipped.
	 */
	private boolean m_IsNewFlashlightUsagePolicy = FeatureTable.current().getBoolean(FeatureTable.NEW_FLASHLIGHT_USAGE_POLICY, true);

	/**
	 * Set in initializeOverride and used by the pause, resume and preview callbacks; checkRIL
	 * declares a local variable with the same name that hides this field.
	 */
	private CameraTelephonyManager mCameraTelephonyManager = null;

	/**
	 * Worker thread.
	 */
	private final WorkerThread m_WorkerThread = new WorkerThread("Flash-Restriction Worker Thread"){

		// Messages are handled here only while the controller is running; when it is not, or when
		// handleAsyncMessage does not claim the message, the base worker handler receives it.
		@Override
		protected void handleMessage(Message msg)
		{
			if((!FlashRestrictionController.this.isRunning())||(!handleAsyncMessage(msg)))
			{
				super.handleMessage(msg);
			}			
		}

		@Override
		protected void onEnter()
		{
			// Runs the first full check on the worker thread itself, which is why the battery
			// watcher must already be fetched before the thread starts.
			checkAllRestrictions();
			// start file observers in UI thread
			FlashRestrictionController.this.sendMessage(FlashRestrictionController.this, MSG_CHECK_ALL_RESTRICTIONS);
		}
	};

	/**
	 * Initialize new FlashRestrictionController instance.
	 * @param cameraActivity Owner camera activity.
	 */
	FlashRestrictionController(HTCCamera cameraActivity)
	{
		super("Flash-Restriction Controller", true, cameraActivity, 0);
	}

	/**
	 * Check all restrictions in background thread.
	 */
	private void checkAllRestrictions()
	{
		// Under the new policy the phone-call check is left out here, and handleAsyncMessage also
		// declines phone-call messages, so the RIL bit is never set.
		if(m_IsNewFlashlightUsagePolicy)
		{
			this.checkBatteryTemperatureInWifiHotspot();
		}
		else
		{
			checkRIL();
			checkWifiHotspot();
		}

	}

	/**
	 * Checks status of phone call.
	 */
	private void checkRIL()
	{
		// Ends as either 0 or DISABLE_STATUS_RIL, and is sent with DISABLE_STATUS_RIL as the mask
		// so the UI thread replaces only that bit; 0 clears it.
		int status = 0;
		if(FeatureConfig.isSupportSmallPhoneCallUIDialog())
		{
			TelephonyManager tm = (TelephonyManager) getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);
			status += ((tm != null) && (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE)) ? DISABLE_STATUS_RIL : 0;
			LOG.W(TAG,"checkRIL() - phone CallState:" + tm.getCallState() + " status:" + status);
		}
		else
		{
			// The component is looked up again on every check and held in a local that hides the
			// field of the same name.
			CameraTelephonyManager mCameraTelephonyManager = (CameraTelephonyManager)getCameraActivity().getComponentManager().getComponent(ICameraTelephonyManager.class);
			if(mCameraTelephonyManager != null)
			{
				status += mCameraTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE ? DISABLE_STATUS_RIL : 0;
				LOG.W(TAG,"checkRIL() - phone CallState:" + mCameraTelephonyManager.getCallState() + " status:" + status);
			}
			else{
				LOG.W(TAG,"checkRIL() mCameraTelephonyManager is null");
			}
		}	

		// Update status in UI thread.
		sendMessage(this, MSG_UPDATE_RESTRICTION_IN_UI_THREAD, status, DISABLE_STATUS_RIL, null);
	}

	/**
	 * Checks status of wi-fi hotspot.
	 */
	private void checkWifiHotspot()
	{
		// Counts as active only when the file holds the integer 1; an unreadable file or any other
		// value clears the bit.
		int status = isChecked(fileWifiHotspotProp) ? DISABLE_STATUS_WIFI : 0;
		LOG.V(TAG,"checkWifiHotspot() - Status : ",((status & DISABLE_STATUS_WIFI) != 0));
		sendMessage(this, MSG_UPDATE_RESTRICTION_IN_UI_THREAD, status, DISABLE_STATUS_WIFI, null);
	}

	private void checkBatteryTemperatureInWifiHotspot()
	{
		int status = 0;
		IBatteryWatcher batteryWatcher = m_BatteryWatcher;
		// The watcher is copied to a local so the null test and the property read use the same
		// reference; the file is read first, and the battery is queried only if the flag is 1.
		if(isChecked(fileWifiHotspotProp) && batteryWatcher != null && batteryWatcher.<Boolean>getProperty(IBatteryWatcher.PROPERTY_IS_LOW_BATTERY_TEMPERATURE_IN_WIFIHOTSPOT).booleanValue())
		{
			status = DISABLE_STATUS_COLD_WEATHER;
		}
		LOG.V(TAG,"checkBatteryTemperatureInWifiHotspot() - Status : ",((status & DISABLE_STATUS_COLD_WEATHER) != 0));
		// Always posts, even when status is 0, so a cleared condition removes the cold-weather bit
		// in the UI thread.
		sendMessage(this, MSG_UPDATE_RESTRICTION_IN_UI_THREAD, status, DISABLE_STATUS_COLD_WEATHER, null);
	}

	@Override
	protected void deinitializeOverride()
	{
		// The worker exits first so no check posts new results after the observers are stopped and
		// their references dropped.
		this.m_WorkerThread.exit();
		this.stopFileObservers();
		this.m_FileObserverForRIL = null;
		this.m_FileObserverForWifiHotSpot = null;
		this.m_FileObserverForWiMax = null;
		Property.destroyAllProperties(this);
		super.deinitializeOverride();
	}

	/**
	 * Picks one hint in priority order: cold weather, battery level, battery temperature (reusing
	 * the cold-weather text), phone call, then hotspot or the generic text. For example, a mask of
	 * 0x12 (phone call plus low battery level) gives the battery-power hint. Returns 0 for an
	 * empty mask, and callers then show no toast.
	 */
	private int getRestrictionHint()
	{
		int hintRes = 0;
		if (this.m_DisableStatus != 0)
		{
			if ((this.m_DisableStatus & DISABLE_STATUS_COLD_WEATHER) != 0)
			{
				hintRes = R.string.flash_disable_hint_cold_weather;
			}
			else if ((this.m_DisableStatus & DISABLE_STATUS_BATTERY_POWER) != 0)
			{
				hintRes = R.string.flash_disable_hint_battery_power;
			}
			else if ((this.m_DisableStatus & DISABLE_STATUS_BATTERY_TEMPERATURE) != 0)
			{
				hintRes = R.string.flash_disable_hint_cold_weather;
			}
			else if ((this.m_DisableStatus & DISABLE_STATUS_RIL) != 0)
			{	
				// With the phone-call bit set but the feature off, the hint stays 0, so no toast
				// appears even though flash is disabled.
				if(FeatureConfig.isShowFlashLightHint())
				{
				hintRes = R.string.flash_disable_hint_phone_call;
				}
			}
			else
			{
				hintRes = ((this.m_DisableStatus & DISABLE_STATUS_WIFI) != 0) ? 
						R.string.flash_disable_hint_hotspot : 
						R.string.flash_disable_hint;
			}
		}
		return hintRes;
	}

	/**
	 * Returns true when the message was handled here, and false for unknown messages and for
	 * phone-call checks under the new policy, so the worker's base handler receives them.
	 */
	private boolean handleAsyncMessage(Message msg)
	{
		switch(msg.what)
		{
		case MSG_CHECK_ALL_RESTRICTIONS_AYSNC:
			checkAllRestrictions();
			break;
		case MSG_CHECK_PHONE_CALL_RESTRICTION_AYSNC:
			if(!m_IsNewFlashlightUsagePolicy)
			{
				checkRIL();
				break;
			}
			return false;
		case MSG_CHECK_WIFIHOTSPOT_RESTRICTION_AYSNC:
			if(m_IsNewFlashlightUsagePolicy)
			{
				checkBatteryTemperatureInWifiHotspot();
			}
			else
			{
				checkWifiHotspot();
			}
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	protected void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case MSG_CHECK_ALL_RESTRICTIONS:
			this.startFileObservers();
			break;
		case MSG_UPDATE_RESTRICTION_IN_UI_THREAD:
			// arg1 carries the new status bits and arg2 the mask of bits they replace.
			this.onDisableStatusUpdated(msg.arg1, msg.arg2);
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

		// get battery watcher before the worker thread's first check
		this.m_BatteryWatcher = this.getComponent(IBatteryWatcher.class);

		// start worker thread
		this.m_WorkerThread.start();

		// get components
		this.m_CaptureModeManager = this.getComponent(ICaptureModeManager.class);
		// Created after the worker starts; the worker's first check reads only the flag file and
		// battery watcher, not this manager.
		this.m_WifiApManager = new WifiApManager(getCameraActivity());
		HTCCamera cameraActivity = this.getCameraActivity();

		// bind event handlers
		cameraActivity.flashButtonClickedEvent.addHandler(new EventHandler<EventArgs>(){

			@Override
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e)
			{
				// A hint toast on flash button clicks appears only while picture taking is
				// Preparing or Ready and recording is Preparing, Ready or Started.
				HTCCamera cameraActivity = FlashRestrictionController.this.getCameraActivity();
				switch (cameraActivity.takingPictureState.getValue())
				{
				case Preparing:
				case Ready:
					switch (cameraActivity.recordingState.getValue())
					{
					case Preparing:
					case Ready:
					case Started:
						// Only a handle held by this controller triggers the hint; the
						// hotspot-dialog path turns flash Off without taking a handle, so clicks
						// there show nothing.
						if (FlashRestrictionController.this.m_FlashDisabledHandle != null)
						{
							IToastManager toastManager = FlashRestrictionController.this.<IToastManager>getUIComponent(IToastManager.class);
							int resId = FlashRestrictionController.this.getRestrictionHint();
							if (resId != 0)
							{
								if (toastManager != null)
								{
									toastManager.showToast(resId);
								}
								else
								{
									LOG.W(TAG, "No IToastManager interface");
								}
							}
						}
						break;
					}
					break;
				}
			}
		});	

		cameraActivity.addEventHandler(HTCCamera.EVENT_RESUMING, new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>(){

			@Override
			public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> eventKey, com.htc.camera2.base.EventArgs e)
			{
				// Each resume queues a full recheck on the worker thread.
				FlashRestrictionController.this.m_WorkerThread.sendMessage(MSG_CHECK_ALL_RESTRICTIONS_AYSNC);
			}
		});

		this.m_CaptureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGING, new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>(){

			@Override
			public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> eventKey, com.htc.camera2.base.EventArgs e)
			{
				// Restores the flash mode saved when the user declined the hotspot dialog; it is
				// non-null only after that negative choice.
				if(FeatureConfig.isDialogForDisableFlashLightWhenWifiHotspotOn()&&m_FlashMode != null)
				{
					m_FlashController.setFlashMode(m_FlashMode);
				}
			}
		});

		// add property change callbacks
		cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>(){

			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// On pause the handle is returned, any saved mode is restored, and the mask and
				// flags are reset, so the next resume starts from a clean state and its first
				// preview may toast again.
				if (e.newValue.booleanValue())
				{
					FlashRestrictionController.this.stopFileObservers();
					if (FlashRestrictionController.this.m_FlashDisabledHandle != null)
					{
						FlashRestrictionController.this.m_FlashController.enableFlash(FlashRestrictionController.this.m_FlashDisabledHandle);
						FlashRestrictionController.this.m_FlashDisabledHandle = null;
					}
					if(FeatureConfig.isDialogForDisableFlashLightWhenWifiHotspotOn()&& m_FlashMode != null)
					{
						FlashRestrictionController.this.m_FlashController.setFlashMode(m_FlashMode);
					}
					// Cleared directly rather than through onDisableStatusUpdated, which ignores
					// updates while paused; the handle has already been released above.
					FlashRestrictionController.this.m_DisableStatus = 0;
					FlashRestrictionController.this.m_NeedShowWarningToast = null;
					FlashRestrictionController.this.m_IsFirstTimePreview = true;
					FlashRestrictionController.this.m_FlashMode = null;
					if(FlashRestrictionController.this.m_IsTMListenerRegisted)
					{
						if(FeatureConfig.isSupportSmallPhoneCallUIDialog())
						{
							TelephonyManager tm = (TelephonyManager) getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);
							// LISTEN_NONE removes the call-state listener registered on resume or
							// preview start.
							tm.listen(m_phoneStateListener, PhoneStateListener.LISTEN_NONE);
						}
						else
						{
							if(mCameraTelephonyManager != null)
							{
								mCameraTelephonyManager.stop();
							}
						}
						LOG.V(TAG,"isActivityPaused - TelephonyManager unregister");
						FlashRestrictionController.this.m_IsTMListenerRegisted = false;
					}
				}
				else
				{
					// On resume the observers restart and a full recheck is queued; the phone
					// listener is registered only if the flag shows it is not already active.
					FlashRestrictionController.this.startFileObservers();
					FlashRestrictionController.this.m_WorkerThread.sendMessage(MSG_CHECK_ALL_RESTRICTIONS_AYSNC, 0, true);
					if(!FlashRestrictionController.this.m_IsTMListenerRegisted)
					{
						if(FeatureConfig.isSupportSmallPhoneCallUIDialog())
						{
							TelephonyManager tm = (TelephonyManager) getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);
							tm.listen(m_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
						}
						else
						{
							if(mCameraTelephonyManager != null)
							{
								mCameraTelephonyManager.start();
							}
						}
						LOG.W(TAG, "isActivityPaused TelephonyManager register");
						FlashRestrictionController.this.m_IsTMListenerRegisted = true;
					}
				}
			}
		});

		cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>(){

			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				if (e.newValue.booleanValue())
				{
					// Only on the first preview after a resume: if the flash is already disabled,
					// the warning toast is shown once; this is skipped under the hotspot-dialog
					// feature.
					if ((FlashRestrictionController.this.m_IsFirstTimePreview) && (FlashRestrictionController.this.m_FlashController != null)&&!FeatureConfig.isDialogForDisableFlashLightWhenWifiHotspotOn())
					{
						boolean isFlashDisabled = FlashRestrictionController.this.m_FlashController.<Boolean>getProperty(IFlashController.PROPERTY_IS_FLASH_DISABLED).booleanValue();
						if (isFlashDisabled)
						{
							FlashRestrictionController.this.showWarningToast();
						}
						FlashRestrictionController.this.m_IsFirstTimePreview = false;
					}
					// Registration is repeated here so the listener is active even if the resume
					// path did not register it.
					if(!FlashRestrictionController.this.m_IsTMListenerRegisted)
					{
						if(FeatureConfig.isSupportSmallPhoneCallUIDialog())
						{
							TelephonyManager tm = (TelephonyManager) getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);
							tm.listen(m_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
						}
						else
						{
							if(mCameraTelephonyManager != null)
							{
								mCameraTelephonyManager.start();
							}
						}
						LOG.W(TAG,"isPreviewStarted:false, TelephonyManager register");
						FlashRestrictionController.this.m_IsTMListenerRegisted = true;
					}
				}
			}
		});

		if (this.m_BatteryWatcher != null)
		{
			this.m_BatteryWatcher.addPropertyChangedCallback(IBatteryWatcher.PROPERTY_IS_LOW_BATTERY_TEMPERATURE, new com.htc.camera2.base.PropertyChangedCallback<Boolean>(){

				@Override
				public void onPropertyChanged(Object object, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
				{
					// Battery temperature updates go straight into the mask on the callback's
					// thread, not through the worker.
					int status = e.newValue.booleanValue() ? DISABLE_STATUS_BATTERY_TEMPERATURE : 0;
					FlashRestrictionController.this.onDisableStatusUpdated(status, DISABLE_STATUS_BATTERY_TEMPERATURE);
				}
			});
			this.m_BatteryWatcher.addPropertyChangedCallback(IBatteryWatcher.PROPERTY_IS_LOW_BATTERY_TEMPERATURE_IN_WIFIHOTSPOT, new com.htc.camera2.base.PropertyChangedCallback<Boolean>(){

				@Override
				public void onPropertyChanged(Object object, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
				{
					// Under the new policy the hotspot temperature check runs directly on the
					// callback's thread; the old policy ignores this property.
					if(m_IsNewFlashlightUsagePolicy)
					{
						checkBatteryTemperatureInWifiHotspot();
					}
				}
			});
			this.m_BatteryWatcher.addPropertyChangedCallback(IBatteryWatcher.PROPERTY_IS_LOW_BATTERY_LEVEL, new com.htc.camera2.base.PropertyChangedCallback<Boolean>(){

				@Override
				public void onPropertyChanged(Object object, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
				{
					int status = e.newValue.booleanValue() ? DISABLE_STATUS_BATTERY_POWER : 0;
					FlashRestrictionController.this.onDisableStatusUpdated(status, DISABLE_STATUS_BATTERY_POWER);
				}
			});
		}
		else
		{
			LOG.E(TAG, "initializeOverride() - No IBatteryWatcher interface");
		}	

		this.m_FlashController = this.<IFlashController>getUIComponent(IFlashController.class);
		if (this.m_FlashController != null)
		{
			this.m_FlashController.addPropertyChangedCallback(IFlashController.PROPERTY_FLASH_MODE, new com.htc.camera2.base.PropertyChangedCallback<FlashMode>(){

				@Override
				public void onPropertyChanged(Object object, PropertyKey<FlashMode> propertyKey, PropertyChangeEventArgs<FlashMode> e)
				{					
					// Under the dialog feature, picking any mode other than Off while the hotspot
					// bit is set (cold weather under the new policy, Wi‑Fi otherwise) forces Off
					// and offers the requested mode in the dialog.
					if(FeatureConfig.isDialogForDisableFlashLightWhenWifiHotspotOn() && !FlashMode.Off.equals(e.newValue))
					{
						int status = m_DisableStatus;
						final int checkStatus = m_IsNewFlashlightUsagePolicy?DISABLE_STATUS_COLD_WEATHER:DISABLE_STATUS_WIFI;
						if ((status & checkStatus) != 0) 
						{	
							FlashRestrictionController.this.m_FlashController.setFlashMode(FlashMode.Off);
							showWifiHotspotDialog(e.newValue);
						}
					}	
				}
			});
		}
		else
		{
			LOG.W(TAG, "initializeOverride() - FlashController is null");
		}

		// Stored in the field so the pause, resume and preview callbacks can start and stop it.
		mCameraTelephonyManager = (CameraTelephonyManager)cameraActivity.getComponentManager().getComponent(ICameraTelephonyManager.class);
		if(mCameraTelephonyManager != null)
		{
			mCameraTelephonyManager.addPropertyChangedCallback(ICameraTelephonyManager.PhoneState, new com.htc.camera2.base.PropertyChangedCallback<Integer>(){
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<Integer> key, PropertyChangeEventArgs<Integer> e)
				{
					LOG.V(TAG,"PhoneState change:",e.newValue);
					// Phone state changes only trigger a recheck on the worker; checkRIL reads the
					// call state itself.
					m_WorkerThread.sendMessage(MSG_CHECK_PHONE_CALL_RESTRICTION_AYSNC,  0, true);
				}
			});
		}
	}

	/**
	 * Returns false when the file cannot be read as an integer (readInteger gives null) and true
	 * only for exactly 1.
	 */
	private boolean isChecked(String filePath)
	{
		Integer valueInFile = FileUtility.readInteger(filePath);
		return (valueInFile != null) && (valueInFile.intValue() == 1);
	}

	private void onDisableStatusUpdated(int status, int mask)
	{
		// Updates are dropped while paused; the pause callback has already cleared the mask, and
		// resume queues a full recheck.
		if (this.getCameraActivity().isActivityPaused.getValue().booleanValue())
		{
			return;
		}
		if (this.m_FlashController == null)
		{
			this.m_FlashController = this.<IFlashController>getUIComponent(IFlashController.class);
			if (this.m_FlashController == null)
			{
				LOG.W(TAG, "onDisableStatusUpdated() - No IFlashController");
				return;
			}
		}
		// Without a handle this controller is not disabling the flash, so the toast decision is
		// recomputed for the next disable episode.
		if (this.m_FlashDisabledHandle == null)
		{
			this.m_NeedShowWarningToast = null;
		}

		if (this.m_NeedShowWarningToast == null)
		{
			// Taken once per episode: the toast is wanted only if the flash was not already
			// disabled by someone else when this controller began restricting it.
			this.m_NeedShowWarningToast = !this.m_FlashController.<Boolean>getProperty(IFlashController.PROPERTY_IS_FLASH_DISABLED).booleanValue();
		}

		int coldWeatherMask = (m_IsNewFlashlightUsagePolicy)?DISABLE_STATUS_COLD_WEATHER:DISABLE_STATUS_WIFI;
		LOG.V(TAG, "onDisableStatusUpdated() - m_NeedShowWarningToast = " + this.m_NeedShowWarningToast);
		// mask ^ 0xFFFFFFFF equals ~mask, so only the masked bits are cleared and then replaced.
		// For example, 0x12 updated with mask 0x2 and status 0 becomes 0x10.
		this.m_DisableStatus = (this.m_DisableStatus & (mask ^ 0xFFFFFFFF)) | status;
		boolean isDisabled = (this.m_DisableStatus != 0);
		// Acts only when holding a handle and having a nonzero mask disagree, so repeated updates
		// that keep the same on/off outcome change nothing.
		if ((this.m_FlashDisabledHandle != null) != isDisabled)
		{
			if (isDisabled)
			{
				// On the dialog path no handle is taken, so later nonzero updates land here again;
				// flash is forced Off only if its mode is not already Off and the hotspot is
				// really enabled.
				if(FeatureConfig.isDialogForDisableFlashLightWhenWifiHotspotOn() && (this.m_DisableStatus & coldWeatherMask) != 0)
				{
					if(!this.m_FlashController.getProperty(IFlashController.PROPERTY_FLASH_MODE).equals(FlashMode.Off) && m_WifiApManager.isWifiApEnabled())
					{
						FlashMode tempFlashMode = this.m_FlashController.getProperty(IFlashController.PROPERTY_FLASH_MODE);
						m_FlashController.setFlashMode(FlashMode.Off);						
						LOG.V(TAG,"onDisableStatusUpdated() - show Flashlight Disable Dialog");
						showWifiHotspotDialog(tempFlashMode);							
					}						
				}
				else
				{
					// The toast is shown now only if preview is running; otherwise the
					// first-preview callback shows it.
					this.m_FlashDisabledHandle = this.m_FlashController.disableFlash();
					if (this.getCameraActivity().isPreviewStarted.getValue().booleanValue())
					{
						this.showWarningToast();
					}
				}
			}
			else
			{
				if (this.m_FlashDisabledHandle != null)
				{
					this.m_FlashController.enableFlash(this.m_FlashDisabledHandle);
					this.m_FlashDisabledHandle = null;
				}	
				// The saved mode is restored only when the update that emptied the mask was for
				// the hotspot bit itself.
				if(FeatureConfig.isDialogForDisableFlashLightWhenWifiHotspotOn() && mask == coldWeatherMask)
				{	
					if(this.m_FlashMode != null)
					{
						m_FlashController.setFlashMode(this.m_FlashMode);
						this.m_FlashMode = null;
						LOG.V(TAG, "Enable flash and Set to before mode");
					}
				}
			}
		}
	}

	/**
	 * Shows the hint only when the activity is not paused, flash is reported as supported, and
	 * m_NeedShowWarningToast is null or true.
	 */
	private void showWarningToast()
	{
		if (this.m_FlashController == null)
		{
			this.m_FlashController = this.<IFlashController>getUIComponent(IFlashController.class);
			if (this.m_FlashController == null)
			{
				LOG.W(TAG, "showWarningToast() - No IFlashController");
				return;
			}
		}
		SupportState supportState = this.m_FlashController.<SupportState>getProperty(IFlashController.PROPERTY_FLASH_SUPPORT_STATE);
		if ((!this.getCameraActivity().isActivityPaused.getValue().booleanValue()) && (supportState == SupportState.SUPPORT) && ((this.m_NeedShowWarningToast == null) || (this.m_NeedShowWarningToast.booleanValue())))
		{
			IToastManager toastManager = this.<IToastManager>getUIComponent(IToastManager.class);
			if (toastManager == null)
			{
				LOG.W(TAG, "showWarningToast() - No IToastManager interface");
			}
			else
			{
				int resId = this.getRestrictionHint();
				if (resId != 0)
				{
					toastManager.showToast(resId);
				}
			}
		}
		else
		{
			LOG.V(TAG, "showWarningToast() - No need to show waning toast");
		}
	}

	/**
	 * Yes leaves the flash Off and the hotspot on. No turns the hotspot off, saves the requested
	 * mode, and takes a disable handle if none is held; the flash stays disabled until an update
	 * clears the hotspot bit, when enableFlash runs and the saved mode is restored.
	 */
	private void showWifiHotspotDialog(final FlashMode tempFlashMode)
	{
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
		};	
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				boolean disable = m_WifiApManager.setWifiApEnabled(null, false);
				LOG.V(TAG,"showWifiHotspotDialog() - disable wifiHotspot  = " + disable);
				m_FlashMode = tempFlashMode;
				if(m_FlashController != null)
				{
					if(m_FlashDisabledHandle == null)
					{
						m_FlashDisabledHandle = m_FlashController.disableFlash();
					}
				}
				else
				{
					LOG.W(TAG,"no m_FlashContorller");
				}
			}
		};

		Dialog dialog = new HtcAlertDialog.Builder(this.getCameraActivity())
		.setTitle(R.string.flash_disable_dialog_title)
		.setMessage(R.string.flash_disable_dialog)
		.setPositiveButton(R.string.yes , positiveListener)
		.setNegativeButton(R.string.no, negativeListener)
		.create();		

		// The dialog is shown only through the rotate dialog manager; if it is missing, the flash
		// has already been set to Off and no dialog appears.
		IRotateDialogManager dialogManager = getCameraActivity().getComponentManager().getComponent(IRotateDialogManager.class);
		if(dialogManager != null)
		{
			dialogManager.showDialog(dialog);
		}
		else
		{
			LOG.E(TAG, "showWifiHotspotDialog() - Cannot find IRotateDialogManager interface");
		}
	}

	/**
	 * Acts only while the controller is running. The hotspot observer is created once and reused
	 * across resumes, and each MODIFY event queues a recheck on the worker. Throwable is caught so
	 * a missing node does not stop the camera.
	 */
	private void startFileObservers()
	{
		if (this.isRunning())
		{
			try
			{
				if (this.m_FileObserverForWifiHotSpot == null)
				{
					this.m_FileObserverForWifiHotSpot = new FileObserver("/sys/camera_led_status/led_hotspot_status", FileObserver.MODIFY)
					{
						public void onEvent(int type, String path)
						{
							m_WorkerThread.sendMessage(MSG_CHECK_WIFIHOTSPOT_RESTRICTION_AYSNC, 0, true);

						}
					};
				}
				this.m_FileObserverForWifiHotSpot.startWatching();
			}
			catch (Throwable ex)
			{
				LOG.E(TAG, "Cannot start watching file '/sys/camera_led_status/led_hotspot_status'", ex);
			}
		}
	}

	/**
	 * Each observer is null-checked; only the hotspot observer is ever created in this class, so
	 * the RIL and WiMax fields stay null.
	 */
	private void stopFileObservers()
	{
		if (this.m_FileObserverForRIL != null)
		{
			this.m_FileObserverForRIL.stopWatching();
		}
		if (this.m_FileObserverForWifiHotSpot != null)
		{
			this.m_FileObserverForWifiHotSpot.stopWatching();
		}
		if (this.m_FileObserverForWiMax != null)
		{
			this.m_FileObserverForWiMax.stopWatching();
		}
	}
	
	/**
	 * Registered through TelephonyManager only when the small phone-call dialog feature is on;
	 * otherwise CameraTelephonyManager's PhoneState callback plays the same role.
	 */
	private PhoneStateListener m_phoneStateListener = new PhoneStateListener()
	{
		@Override 
		public void onCallStateChanged(int state, String incomingNumber)
		{
			LOG.V(TAG, "onCallState:" + state);
			// Recheck the phone call restriction in the worker thread when the call state changes.
			m_WorkerThread.sendMessage(MSG_CHECK_PHONE_CALL_RESTRICTION_AYSNC, 0, true);
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	
}
