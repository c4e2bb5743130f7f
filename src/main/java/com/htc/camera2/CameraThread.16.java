package com.htc.camera2;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.IndicatorsUI;
import com.htc.camera2.component.WriteMediaManager;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.MediaFileWriter;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.location.ILocationManager;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.IPhotoLabUI;
import com.htc.camera2.rotate.UIRotation;

/**
 * Thread that runs camera work. Public methods either run directly when called on this thread or
 * post their work to it through invokeAsync or mCameraHandler, so callers on other threads return
 * before the work is done.
 */
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////

	// Properties.

	/// <summary>
	/// true if engine is capturing raw photo.
	/// </summary>
	public static final PropertyKey<Boolean> PROPERTY_IS_CAPTURING_RAW_PHOTO = new PropertyKey<Boolean>("IsCapturingRawPhoto", Boolean.class, CameraThread.class, false);

	/// <summary>
	/// Current storage.
	/// </summary>
	public static final PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<IStorage>("Storage", IStorage.class, CameraThread.class, IStorage.INVALID);


	// Public events.
	
	/// <summary>
	/// Raised whenever it fails to save media data.
	/// </summary>
	public static final EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVE_FAILED = new EventKey<MediaSaveEventArgs>("MediaSaveFailed", MediaSaveEventArgs.class, CameraThread.class);

	/// <summary>
	/// Raised whenever a media was saved.
	/// </summary>
	public static final EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVED = new EventKey<MediaSaveEventArgs>("MediaSaved", MediaSaveEventArgs.class, CameraThread.class);
	
	
	public Event<EventArgs> autoFocusCanceledEvent;
	public Event<AutoFocusEventArgs> autoFocusFinishedEvent;
	public Event<CaptureEventArgs> captureFailedEvent;

	public Property<UIRotation> captureRotation;
	public Event<CaptureEventArgs> shutterEvent;

	public Property<CameraType> cameraType;

	public Property<FlashMode> flashMode;


	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Private Fields
	///////////////////////////////////////////////////////////////////////////////////////////////

	
	// Private fields.
	private IAudioManager mAudioManager;
	private IAutoFocusController mAutoFocusController;
	private IAutoSceneController mAutoSceneController;
	private ICameraDeviceManager mCameraDeviceManager;
	private CameraThreadComponentManager mComponentManager;

	/**
	 * Volatile because raiseShutterEvent compares against it and may run on a thread other than
	 * the one that assigns it.
	 */
	private volatile CaptureHandle mCurrentPhotoCaptureHandle;

	private IndicatorsUI mIndicatoreUI;
	private ILocationManager mLocationManager;

	private IMediaFileWriter mMediaFileWriter;

	private IPhotoLabUI mPhotoLabUI;
	/**
	 * Owner key passed to setValue for flashMode and captureRotation. Only this class holds the
	 * reference.
	 */
	private final Object mPropertyOwnerKey = new Object();

	private IRecordingLimitController mRecordingLimitController;

	private ICaptureResolutionManager mResolutionManager;

	/**
	 * Matched by identity against MediaSaveEventArgs.savingHandle when a save fails. Only a match
	 * ends the raw capture.
	 */
	private Handle mSaveRawMediaHandle;
	
	private ISettingsManager mSettingsManager;
	
	private IStorageManager mStorageManager;
	
	/**
	 * Starts as true, so a first call with true changes nothing and does not push camera
	 * parameters.
	 */
	private boolean mIsFirstFrameCached = true;
	private HTCCamera mCameraActivity = null;
	private MainHandler mCameraHandler;
	private CameraController mCamController;

	
	/**
	 * Set flash mode to camera controller.
	 * @param flashMode Flash mode.
	 */
	private void setFlashModeInternal(FlashMode flashMode) {
		// The property is updated before the checks, so it holds the newest mode even when the
		// driver update is skipped or no controller exists.
		this.flashMode.setValue(this.mPropertyOwnerKey, flashMode);
		// skip if another set flash mode message is pending
		if (MessageHandler.hasMessages(mCameraHandler, 10021)) {
			LOG.W("CameraThread", "setFlashModeInternal() - Other set flash mode message behind, skip");
		} else if (this.mCamController == null) {
			LOG.W("CameraThread", "setFlashModeInternal() - No camera controller");
		} else {
			LOG.W("CameraThread", "setFlashModeInternal() - Set flash mode to : " + flashMode);
			this.mCamController.setFlashMode(flashMode.value);
			this.mCamController.doSetCameraParameters();
		}
	}
	
	/**
	 * Set first frame cache state, on camera thread.
	 * @param isEnabled True if first frame cache is enabled.
	 */
	public final void setFirstFrameCacheState(final boolean isEnabled)
	{
		// From another thread the change is applied later on this thread, not before this call
		// returns.
		if (Thread.currentThread() != this)
			this.invokeAsync(new Runnable(){
				public void run() {
					setFirstFrameCacheStateInternal(isEnabled);
				}
			});
		else
			this.setFirstFrameCacheStateInternal(isEnabled);
	}
	
	/**
	 * internal do setFirstFrameCacheState
	 * @param isFrameCached True if first frame cache is enabled.
	 */
	private void setFirstFrameCacheStateInternal(boolean isFrameCached)
	{
		LOG.V("CameraThread", "setFirstFrameCacheStateInternal(", isFrameCached, ")");
		// Parameters are pushed only on a real change. The field still changes on low-end devices
		// and when no controller exists.
		if (this.mIsFirstFrameCached != isFrameCached) {
			this.mIsFirstFrameCached = isFrameCached;
			if (DisplayDevice.isLowEndDevice() == false && this.mCamController != null) {
				this.mCamController.doSetCameraParameters();
			}
		}
	}
	
	/**
	 * Set capture rotation, on camera thread.
	 * @param captureRotation Capture rotation.
	 */
	public final void setCaptureRotation(UIRotation captureRotation)
	{
		if (Thread.currentThread() != this) {
			LOG.V("CameraThread", "setCaptureRotation(", captureRotation, ") - Called from another thread");
			// Off-thread calls are queued and return at once. A null rotation is passed on and
			// becomes Portrait when the message is handled.
			MessageHandler.sendUniqueObtainMessage(this.mCameraHandler, 10050, 0, 0, captureRotation);
		}
		else
			this.setCaptureRotationInternal(captureRotation);
	}
	
	/**
	 * Set capture rotation property, and to MTK driver on MTK platform.
	 * @param captureRotation Capture rotation.
	 */
	private void setCaptureRotationInternal(UIRotation captureRotation) {
		LOG.V("CameraThread", "setCaptureRotationInternal(", captureRotation, ")");
		if (captureRotation == null)
			captureRotation = UIRotation.Portrait;
		if (DisplayDevice.isMTKPlatform()) {
			// The driver is updated before the property is set, so property listeners run after
			// the driver has the new rotation.
			this.setCaptureRotationToMTKDriver(captureRotation);
		}
		this.captureRotation.setValue(this.mPropertyOwnerKey, captureRotation);
	}
	
	/**
	 * Set device rotation to MTK driver.
	 * @param captureRotation Capture rotation.
	 */
	private void setCaptureRotationToMTKDriver(UIRotation captureRotation) {
		// set rotation.
		if (this.mCamController != null) {
			int degrees = captureRotation.deviceOrientation;
			if (!this.cameraType.getValue().is3DCamera()) {
				if (this.cameraType.getValue().isFrontCamera()) {
					// Front camera turns the other way. Adding 360 keeps the result non-negative,
					// since Java % can return a negative value. Example: orientation 270, device
					// 90 gives (270 - 90 + 360) % 360 = 180.
					degrees = (this.cameraType.getValue().orientation - degrees + 360) % 360;
				} else {
					// Example: orientation 90, device 90 gives 180. With both inputs in 0..359,
					// one % 360 is enough.
					degrees = (this.cameraType.getValue().orientation + degrees) % 360;
				}
			} else {
				LOG.V("CameraThread", "setCaptureRotationToMTKDriver() - Set rotation landscape while 3D photo mode");
				// 3D capture always uses 0 degrees, whatever the device orientation.
				degrees = 0;
			}
			LOG.W("CameraThread", "setCaptureRotationToMTKDriver() - Set rotation : " + degrees);
			this.mCamController.setRotation(degrees);
			this.mCamController.doSetCameraParameters();
		}
	}

	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	
	/**
	 * Enable software sound effect.
	 */
	public final void enableSoundEffect() {
		LOG.V("CameraThread", "enableSoundEffect()");
		this.threadAccessCheck();
		if (this.mAudioManager != null)
			this.mAudioManager.setParameters("active_ap=Camcorder;sound_effect_enable=on");
		else
			LOG.E("CameraThread", "enableSoundEffect() - No IAudioManager interface");
	}
	
	/**
	 * Disable software sound effect.
	 */
	public final void disableSoundEffect() {
		LOG.V("CameraThread", "disableSoundEffect()");
		this.threadAccessCheck();
		if (this.mAudioManager != null)
			this.mAudioManager.setParameters("active_ap=Camcorder;sound_effect_enable=off");
		else
			LOG.E("CameraThread", "disableSoundEffect() - No IAudioManager interface");
	}
	
	/**
	 * Set software sound effect.
	 * @param isEnabled True if software sound effect is enabled.
	 * @param captureRotation Effective capture rotation.
	 */
	public final void setSoundEffect(boolean isEnabled, UIRotation captureRotation) {
		LOG.V("CameraThread", "setSoundEffect(hasEffect=", isEnabled, ", rotation=", captureRotation, ")");
		this.threadAccessCheck();
		if (!isEnabled) {
			this.setHWSoundEffect("Mono");
		} else {
			// A null captureRotation with isEnabled true throws NullPointerException here, because
			// Java switches on an enum cannot take null. Portrait and every other value fall to
			// the default.
			switch (captureRotation) {
				case Landscape:
					this.setHWSoundEffect("Landscape_Left");
					break;
				case InverseLandscape:
					this.setHWSoundEffect("Landscape_Right");
					break;
				default:
					this.setHWSoundEffect("Portrait");
					break;
			}
		}
	}
	
	/**
	 * Set hardware sound effect.
	 * @param soundEffect Sound effect to set.
	 */
	private void setHWSoundEffect(String soundEffect) {
		LOG.V("CameraThread", "setHWSoundEffect(", soundEffect, ")");
		if (this.mAudioManager != null) {
			// Accepts either a full parameter string or a bare value. The prefix is added when it
			// is missing, so "Mono" becomes "active_ap=Camcorder;dolby_srs_eq=Mono".
			if (soundEffect.startsWith("active_ap=Camcorder;dolby_srs_eq="))
				this.mAudioManager.setParameters(soundEffect);
			else
				this.mAudioManager.setParameters("active_ap=Camcorder;dolby_srs_eq=" + soundEffect);
		} else
			LOG.E("CameraThread", "setHWSoundEffect() - No IAudioManager interface");
	}
	
	/**
	 * Disable vibration.
	 */
	public void disableVibration() {
		if (Thread.currentThread() != this) {
			// The internal method is empty, so posting it only adds a no-op to the camera thread's
			// queue.
			this.invokeAsync(new Runnable() {
				public void run() {
					disableVibrationInternal();
				}
			});
		} else
			this.disableVibrationInternal();
	}
	
	/**
	 * Internal part of disableVibration(). Does nothing.
	 */
	private void disableVibrationInternal() {
	}
	
	/**
	 * Enable vibration.
	 */
	public void enableVibration() {
		if (Thread.currentThread() != this) {
			this.invokeAsync(new Runnable() {
				public void run() {
					enableVibrationInternal();
				}
			});
		}
		else
			this.enableVibrationInternal();
	}
	
	/**
	 * Internal part of enableVibration(). Does nothing.
	 */
	private void enableVibrationInternal() {
	}
	
	/**
	 * Link to required service components.
	 * @return True if all required service components are linked successufully.
	 */
	private boolean linkToRequiredServiceComponents() {
		// Stops at the first missing required component and returns false, so components later in
		// this order stay unset. Audio manager and indicators UI may be null afterwards.
		LOG.V("CameraThread", "linkToRequiredServiceComponents()");
		// track storage changes
		if (null!=(this.mStorageManager = this.mComponentManager.getComponent(IStorageManager.class))) {
			this.mStorageManager.addPropertyChangedCallback(IStorageManager.PROPERTY_STORAGE, new PropertyChangedCallback<IStorage>() {
				
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<IStorage> key, PropertyChangeEventArgs<IStorage> e) {
					CameraSettings settings = mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
					if(	settings!=null){
						// The free-space preference resets only when switching between internal
						// and external, in either direction. Other changes keep it, and a null
						// settings object skips the reset.
						if ( (StorageUtility.getStorageType(e.oldValue).equals(StorageType.INTERNAL)&&StorageUtility.getStorageType(e.newValue).equals(StorageType.EXTERNAL)) ||
							 (StorageUtility.getStorageType(e.oldValue).equals(StorageType.EXTERNAL)&&StorageUtility.getStorageType(e.newValue).equals(StorageType.INTERNAL)) ) {
							LOG.V("CameraThread", "storage list changed, set preference to -1");
							settings.set("pref_sd_card_approximate_free_space", "-1");
						}
					}
					onStorageChangedByManager(e.oldValue, e.newValue);
				}
			});
			// The initial storage is copied after the callback is registered, so a change in
			// between still reaches onStorageChangedByManager.
			this.setReadOnlyProperty(PROPERTY_STORAGE, this.mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE));
		}
		else {
			LOG.E("CameraThread", "linkToRequiredServiceComponents() - No IStorageManager interface");
			return false;
		}

		// link to camera manager
		if(null==(this.mCameraDeviceManager = this.mComponentManager.getComponent(ICameraDeviceManager.class))){
			LOG.E("CameraThread", "linkToRequiredServiceComponents() - No ICameraDeviceManager interface");
			return false;
		}

		// link to resolution manager
		if(null==(this.mResolutionManager = this.mComponentManager.getComponent(ICaptureResolutionManager.class))){
			LOG.E("CameraThread", "linkToRequiredServiceComponents() - No ICaptureResolutionManager interface");
			return false;
		}

		// link to recording limit controller
		if(null!=(this.mRecordingLimitController = this.mComponentManager.getComponent(IRecordingLimitController.class))){
			this.mRecordingLimitController.recordingLimitState.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<RecordingLimitState>() {
				@Override
				public void onPropertyChanged(Property<RecordingLimitState> property, PropertyChangedEventArgs<RecordingLimitState> e) {
					onRecordingLimitStateChanged(e.newValue);
				}
			});
		}
		else {
			LOG.E("CameraThread", "linkToRequiredServiceComponents() - No IRecordingLimitController interface");
			return false;
		}

		// link to camera audio manager
		if(null==(this.mAudioManager = this.mComponentManager.getComponent(IAudioManager.class)))
			LOG.W("CameraThread", "linkToRequiredServiceComponents() - No IAudioManager interface");

		// link to display panel UI indicators
		this.mIndicatoreUI = this.mComponentManager.getComponent(IndicatorsUI.class);
		
		return true;
	}
	
	/**
	 * Link to optional service components.
	 */
	private void linkToOptionalServiceComponents() {
		LOG.V("CameraThread", "linkToOptionalServiceComponents()");
		
		
		// link to auto-focus controller
		if (null!=(this.mAutoFocusController = this.mComponentManager.getComponent(IAutoFocusController.class))) {
			this.mAutoFocusController.autoFocusCanceledEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
				public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e) {
					onAutoFocusCanceled(e);
				}
			});
			this.mAutoFocusController.autoFocusFinishedEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
				public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e) {
					onAutoFocusFinished(e);
				}
			});
		}
		else
			LOG.W("CameraThread", "linkToOptionalServiceComponents() - Cannot find IAutoFocusController interface");
		
		// link to auto scene controller
		if (null==(this.mAutoSceneController = this.mComponentManager.getComponent(IAutoSceneController.class)))
			LOG.W("CameraThread", "linkToOptionalServiceComponents() - Cannot find IAutoSceneController interface");
		
		// link to location manager
		if (null==(this.mLocationManager = this.mComponentManager.getComponent(ILocationManager.class)))
			LOG.W("CameraThread", "linkToOptionalServiceComponents() - Cannot find ILocationManager interface");
		
		// link to media file writer
		if (null!=(this.mMediaFileWriter = this.mComponentManager.getComponent(IMediaFileWriter.class))) {
			
			// raise MediaSaved event
			this.mMediaFileWriter.addEventHandler(IMediaFileWriter.EVENT_MEDIA_SAVED, new com.htc.camera2.base.EventHandler<MediaSaveEventArgs>() {
				public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e) {
					onMediaSaved(e);
				}
			});
			
			// raise MediaSaveFailed event
			this.mMediaFileWriter.addEventHandler(IMediaFileWriter.EVENT_MEDIA_SAVE_FAILED, new com.htc.camera2.base.EventHandler<MediaSaveEventArgs>() {
				public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e) {
					// The failure event is raised for every failed save. The raw-capture cleanup
					// below runs only for the save held in mSaveRawMediaHandle.
					raiseEvent(EVENT_MEDIA_SAVE_FAILED, e);
					if (mSaveRawMediaHandle == e.savingHandle){
						// Order: clear the raw-capture flag and handle first, then end the
						// capture, then tell the activity, so a repeated failure for the same
						// handle does nothing.
						setReadOnlyProperty(PROPERTY_IS_CAPTURING_RAW_PHOTO,false);
						mSaveRawMediaHandle = null;
						endTakePicture(e.captureHandle);
						if(mCameraActivity!=null)
							mCameraActivity.completeTakingPicture(e.captureHandle);
					}
				}
			});
			
			// init WriteMediaManager
			WriteMediaManager writeMediaManager = CameraApplication.current().getWriteMediaManager();
			// The cast requires the registered IMediaFileWriter to be a MediaFileWriter, otherwise
			// a ClassCastException is thrown.
			if (writeMediaManager != null )
				writeMediaManager.initialize(this, (MediaFileWriter)this.mMediaFileWriter);
		}
		else 
			LOG.W("CameraThread", "linkToOptionalServiceComponents() - Cannot find IMediaFileWriter interface");
		
		// link to photo lab UI
		this.mPhotoLabUI = this.mCameraActivity.getComponentManager().getComponent(IPhotoLabUI.class);
		if (this.mPhotoLabUI == null)
			LOG.W("CameraThread", "linkToOptionalServiceComponents() - Cannot find IPhotoLabUI interface");
	}
	
	/**
	 * Raise CaptureFailed event.
	 * @param captureHandle Capture handle.
	 * @param captureFailedReason The reason of capture failure.
	 */
	private void raiseCaptureFailedEvent(CaptureHandle captureHandle, CaptureFailedReason captureFailedReason) {
		this.captureFailedEvent.raise(this, new CaptureEventArgs(captureHandle, captureFailedReason));
	}
	
	/**
	 * Raise shutter event.
	 * @param captureHandle Capture handle
	 */
	public final void raiseShutterEvent(CaptureHandle captureHandle) {
		
		this.raiseShutterEvent(this, captureHandle);
		
	}
	
	/**
	 * Raise shutter event.
	 * @param sender Sender.
	 * @param captureHandle Capture handle
	 */
	public final void raiseShutterEvent(Object sender, CaptureHandle captureHandle) {
		// Only the handle of the current photo capture may raise the event. Stale handles are
		// logged and dropped, and no arguments are allocated when nothing listens.
		if (captureHandle == null)
			Debugger.printArgumentNullLog("captureHandle");
		else if (captureHandle != this.mCurrentPhotoCaptureHandle)
			LOG.E("CameraThread", "raiseShutterEvent() - Invalid capture handle");
		else if (this.shutterEvent.hasHandlers())
			this.shutterEvent.raise(sender, new CaptureEventArgs(captureHandle));
	}
	
	/**
	 * Start taking picture.
	 * @param checkStorage True to check storage before taking picture.
	 * @return The handle of the capture operation.
	 */
	public final CaptureHandle takePicture(final boolean checkStorage)
	{
		LOG.W("CameraThread", "takePicture("+checkStorage+")");
		
		// create capture handle
		final CaptureHandle handle = new CaptureHandle(CameraMode.Photo, cameraType.getValue());
		LOG.V("CameraThread", "takePicture() - Handle : '", handle.name, "' [", handle.hashCode(), "]");
		
		// start taking picture later in CameraThread
		invokeAsync(new Runnable() {
			public void run()
			{
				// take picture
				takePictureInternal(handle, checkStorage, false);
			}
		});
		
		// complete
		return handle;
		
	}
}
