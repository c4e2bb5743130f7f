/*
 * Chooses and publishes the camera's photo and video resolutions, together with preview sizes, the
 * list of photo size modes, the video bitrate, video size and duration limits, and the contact
 * photo resolution. Each of these is published as a property. Resolutions come from a replaceable
 * provider. A default provider is installed at construction, and callers may swap in their own
 * through a handle that later restores the default. Public entry points repost themselves with
 * invokeAsync when called off the dependency thread. All recalculation goes through
 * updateResolutions, which runs on camera open, camera type change, settings change, the end of a
 * reset to defaults, and provider swaps. Chosen resolutions are saved to settings, and preview
 * sizes are saved per capture mode name.
 */
package com.htc.camera2.component;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraStartMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IPhotoResolutionProvider;
import com.htc.camera2.IRecordingLimitController;
import com.htc.camera2.IResolutionProvider;
import com.htc.camera2.IVideoResolutionProvider;
import com.htc.camera2.LOG;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.Resolution;
import com.htc.camera2.ResolutionOptions;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.List;

/**
 * Provide photo and video resolution properties
 */
class CaptureResolutionManager extends ICaptureResolutionManager
{
	// Handle of resolutions provider
	private Handle m_PhotoResolutionsHandle;
	/**
	 * Holds the handle returned by the latest setVideoResolutionProvider call that actually
	 * installed a provider; restoreVideoResolutionProvider acts only when given this same handle.
	 */
	private Handle m_VideoResolutionsHandle;
	/**
	 * Each entry caps the photo resolution. getPhotoResolutionOptions merges all entries into one
	 * set of limits. The last entry decides whether a newly chosen photo resolution is written to
	 * settings. Closing an entry removes it and refreshes resolutions if it was the last one.
	 */
	private final HandleList<MaxResolutionHandle> m_MaxPhotoResolutionHandles = new HandleList<>();
	// Whether sync resolution when changing camera
	private boolean m_NeedToSyncPhotoResolution;
	/**
	 * Set from bit 4 of the provider flags. While true, the current photo resolution is written
	 * into the default provider's settings key when the camera type changes and when a new
	 * resolution is picked.
	 */
	private boolean m_NeedToSyncPhotoResolutionBack;
	/**
	 * Set from bit 1 of the provider flags. While true, a settings change copies the default
	 * provider's choice into the current provider's settings key. It is also passed as the sync
	 * argument when the provider is installed.
	 */
	private boolean m_NeedToSyncVideoResolution;
	private boolean m_NeedToSyncVideoResolutionBack;
	/**
	 * Set at the end of onSettingsChanged. The next capture mode change stores the current preview
	 * sizes under the new mode's name and then clears it.
	 */
	private boolean mIsSettingsChanged = false;
	/**
	 * True between the capture mode CHANGING and CHANGED events. While it is true, the private
	 * resolution setters do not record preview sizes for the capture mode.
	 */
	private boolean mIsCaptureModeChanging = false;
	/**
	 * Fallback duration limit for MMS resolutions when the size query finds no provider or throws.
	 */
	private static final Duration MMS_RECORDING_DURATION = Duration.fromSeconds(60);
	private static final Duration MMS_RECORDING_DURATION_2X = Duration.fromSeconds(120);

	// Recording limit controller
	private IRecordingLimitController m_RecordingLimitController;
	/**
	 * Created inside an activity invokeAsync in initializeOverride and released inside one in
	 * deinitializeOverride, so creation and release happen on the same thread.
	 */
	private DynamicPropertyChangedListener<PhotoSizeMode> m_PhotoSizeModeChangedListener;
	// Construcotr
	CaptureResolutionManager(CameraThread cameraThread)
	{
		super("Capture Resolution Manager", true, cameraThread.getCameraActivity(), cameraThread, false);

		// enable performance log
		this.photoResolution.enableLogs(4);
		this.maxVideoDuration.enableLogs(4);
		this.maxVideoFileSize.enableLogs(4);
		this.videoResolution.enableLogs(4);

		// Set default providers as earlier as possible
		this.photoResolutionProvider.setValue(this.propertyOwnerKey, this.getDefaultPhotoResolutionProvider());
		// Both default providers are installed before any update can run, because getValue() on
		// these provider properties is dereferenced without a null check throughout the class.
		this.videoResolutionProvider.setValue(this.propertyOwnerKey, this.getDefaultVideoResolutionProvider());
	}

	@Override
	protected void deinitializeOverride()
	{
		// release listeners
		this.getCameraActivity().invokeAsync(new Runnable() {

			@Override
			public void run()
			{
				// Creation is posted asynchronously in initializeOverride, so the listener may not
				// exist yet when this runs.
				if(m_PhotoSizeModeChangedListener != null)
				{
					m_PhotoSizeModeChangedListener.release();
					m_PhotoSizeModeChangedListener = null;
				}
			}
		});

		// call super
		super.deinitializeOverride();
	}

	// Get valid resolution options
	private ResolutionOptions getPhotoResolutionOptions()
	{
		// A null return means no limits; providers receive null options.
		if (this.m_MaxPhotoResolutionHandles.isEmpty())
			return null;
		// The result is the per-axis minimum of every handle's resolution plus the smallest finite
		// megapixel cap. Example: handles 4000x3000 with 12.0 and 3264x2448 with 8.0 give
		// 3264x2448 and 8.0.
		ResolutionOptions options = new ResolutionOptions();
		for (MaxResolutionHandle handle : this.m_MaxPhotoResolutionHandles)
		{
			// A handle without a resolution still contributes its megapixel cap below.
			if (handle.resolution != null)
			{
				if (!options.hasMaxMegaPixels())
					options.setMaxSize(handle.resolution.getWidth(), handle.resolution.getHeight());
				else
				{
					options.maxWidth = Math.min(options.maxWidth, handle.resolution.getWidth());
					options.maxHeight = Math.min(options.maxHeight, handle.resolution.getHeight());
				}
			}
			// Infinite and NaN caps are skipped, so a handle that sets neither leaves the options
			// unchanged.
			if (Double.isInfinite(handle.maxMegaPixels) || Double.isNaN(handle.maxMegaPixels))
				continue;
			if (!options.hasMaxMegaPixels())
				options.maxMegaPixels = handle.maxMegaPixels;
			else
				options.maxMegaPixels = Math.min(options.maxMegaPixels, handle.maxMegaPixels);
		}
		return options;
	}

	// Get the valid photo resolution list
	public List<Resolution> getValidPhotoResolutionList(CameraType cameraType, ResolutionOptions options)
	{
		// Must run on the dependency thread, as updateResolutions does.
		this.threadAccessCheck();

		// check resolution list
		List<Resolution> list = this.photoResolutionProvider.getValue().getResolutionList(cameraType, options);
		// Falls back to the default provider only when a custom provider is installed. With the
		// default in place, a null list is returned as is.
		if (list == null && this.m_PhotoResolutionsHandle != null)
		{
			list = this.getDefaultPhotoResolutionProvider().getResolutionList(cameraType, options);
			if (list == null)
				LOG.E(this.TAG, "getValidPhotoResolutionList() - No photo resolution list");
		}
		return list;
	}

	// Get the valid video resolution list
	public List<Resolution> getValidVideoResolutionList(CameraType cameraType, ResolutionOptions options)
	{
		this.threadAccessCheck();

		// check resolution list
		List<Resolution> list = this.videoResolutionProvider.getValue().getResolutionList(cameraType, options);
		// Same fallback rule as the photo list, keyed on the video handle.
		if (list == null && this.m_VideoResolutionsHandle != null)
		{
			list = this.getDefaultVideoResolutionProvider().getResolutionList(cameraType, options);
			if (list == null)
				LOG.E(this.TAG, "getValidVideoResolutionList() - No video resolution list");
		}
		return list;
	}

	// get resolution option for video
	private ResolutionOptions getVideoResolutionOptions()
	{
		// Video providers therefore always receive null options in both updates and syncs.
		return null;
	}

	// Initializaiton
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();

		// add event/property handler
		final CameraThread cameraThread = this.getCameraThread();
		// Each camera open re-derives every resolution and restarts a running preview.
		cameraThread.cameraOpenEvent.addHandler(new EventHandler<EventArgs>()
		{
							  @Override
							  public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e)
							  {
								  CaptureResolutionManager.this.updateResolutions();
							  }
						  });
		// The sync back uses e.oldValue and runs before updateResolutions. This stores the
		// outgoing camera's resolution under that camera's settings key before the new camera type
		// chooses its own.
		cameraThread.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
		{
			@Override
			public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
			{
				// sync resolution when camera type changed
				if (CaptureResolutionManager.this.m_NeedToSyncPhotoResolutionBack)
					CaptureResolutionManager.this.syncBackPhotoResolution(e.oldValue);
				if (CaptureResolutionManager.this.m_NeedToSyncVideoResolutionBack)
					CaptureResolutionManager.this.syncBackVideoResolution(e.oldValue);

				// update resolutions
				CaptureResolutionManager.this.updateResolutions();
			}
		});
		cameraThread.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
				// When preview starts in video mode, size and duration limits are recomputed for
				// the current video resolution, so free space and requester limits are read again.
				if(e.newValue.equals(true) && getCameraMode().equals(CameraMode.Video)) {
					if(videoResolution.getValue() != null) {
						CaptureResolutionManager.this.updateMaxVideoSize(videoResolution.getValue());
					}
				}

			}
		});
		// These listeners are registered on the activity thread. The settings callback hops back
		// through this component's invokeAsync, so onSettingsChanged runs on the dependency
		// thread.
		this.getCameraActivity().invokeAsync(new Runnable() {

			@Override
			public void run()
			{
				// listen changed event of setting
				CaptureResolutionManager.this.getCameraActivity().addPropertyChangedCallback(
						 HTCCamera.PROPERTY_SETTINGS, new com.htc.camera2.base.PropertyChangedCallback<CameraSettings>()
						 {
							 @Override
							 public void onPropertyChanged(Object owner, PropertyKey<CameraSettings> propertyKey, PropertyChangeEventArgs<CameraSettings> e)
							 {
								 CaptureResolutionManager.this.invokeAsync(new Runnable()
								 {
									 @Override
									 public void run()
									 {
										 CaptureResolutionManager.this.onSettingsChanged();
									 }
								 });
							 }
						 });

				// Update resolutions after reset to default setting are finished.
				CaptureResolutionManager.this.getCameraActivity().isResettingToDefault.addChangedCallback(new PropertyChangedCallback<Boolean>()
				{
					@Override
					public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
					{
						// Only the end of a reset (newValue false) triggers a recalculation, with
						// no sync and no preview restart.
						if (!e.newValue)
						{
							// update resolutions without start preview again
							// because resolutions will be synced if needed
							CaptureResolutionManager.this.updateResolutions(false, false, false);
						}
					}
				});


				CaptureResolutionManager.this.m_PhotoSizeModeChangedListener = new DynamicPropertyChangedListener<PhotoSizeMode>(CaptureResolutionManager.this.getCameraActivity(), "Settings.PhotoSizeMode") {
					@Override
					protected void onPropertyChanged(PropertyKey<PhotoSizeMode> propertyKey, PropertyChangeEventArgs<PhotoSizeMode> e) {
					}
				};

				// The capture mode hooks are attached only once this property changes, and the
				// capture mode manager is looked up at that point.
				CaptureResolutionManager.this.getCameraActivity().addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
					@Override
					public void onPropertyChanged(Object owner, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e) {
						ICaptureModeManager cm = CaptureResolutionManager.this.getUIComponent(ICaptureModeManager.class);
						cm.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>() {
							@Override
							public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e) {
								// Only the first capture mode change after a settings change
								// stores the current preview sizes, under the newly selected mode.
								if(mIsSettingsChanged) {
									CaptureResolutionManager.this.reserveCaptureModePreferedPhotoPreviewSize(photoPreviewSize.getValue());
									CaptureResolutionManager.this.reserveCaptureModePreferedVideoPreviewSize(videoPreviewSize.getValue());
									mIsSettingsChanged = false;
								}
							}
						});

						CaptureResolutionManager.this.getUIComponent(ICaptureModeManager.class).addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGING, new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>() {
							@Override
							public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> eventKey, com.htc.camera2.base.EventArgs e) {
								// Suppresses preview size recording in the private setters until
								// CHANGED arrives.
								mIsCaptureModeChanging = true;
							}
						});
						CaptureResolutionManager.this.getUIComponent(ICaptureModeManager.class).addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGED, new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>() {
							@Override
							public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> eventKey, com.htc.camera2.base.EventArgs e) {
								mIsCaptureModeChanging = false;
							}
						});
					}
				});
			}
		});

		// update resolutions
		if (this.getCameraController() != null)
			this.updateResolutions();
	}

	// Called from 'setting changed' event
	private void onSettingsChanged()
	{
		// The sync steps run before updateResolutions, so the copied value is already in the
		// current provider's settings key when the provider is asked to choose.
		LOG.V(this.TAG, "onSettingsChanged()");

		// sync resolution if needed
		if (this.m_NeedToSyncPhotoResolution)
		{
			LOG.W(this.TAG, "onSettingsChanged() - Settings is changed, sync photo resolution");
			// The default provider is the source and the installed provider is the destination.
			// When the default is installed, both are the same provider.
			this.syncResolution(this.getDefaultPhotoResolutionProvider(), photoResolutionProvider.getValue(), this.getCameraType(), this.getPhotoResolutionOptions());
		}
		if (this.m_NeedToSyncVideoResolution)
		{
			LOG.W(this.TAG, "onSettingsChanged() - Settings is changed, sync video resolution");
			this.syncResolution(this.getDefaultVideoResolutionProvider(), this.videoResolutionProvider.getValue(), this.getCameraType(), this.getVideoResolutionOptions());
		}
		// update resolutions
		this.updateResolutions();
		// Set after the update so that the next capture mode change records the new preview sizes.
		this.mIsSettingsChanged = true;
	}

	// Restore resolution provider
	@Override
	public void restorePhotoResolutionProvider(final Handle handle, final int flags)
	{
		// Both restore methods ignore null handles and handles other than the latest one, so a
		// stale or repeated restore does nothing.
		if (handle == null)
		{
			LOG.W(this.TAG, "restorePhotoResolutionProvider() - Null handle");
			return;
		}
		// Reposts with the same arguments so the restore runs on the dependency thread.
		if (!this.isDependencyThread())
		{
			LOG.V(this.TAG, "restorePhotoResolutionProvider() - Called from another thread");
			this.invokeAsync(new Runnable() {

				@Override
				public void run()
				{
					restorePhotoResolutionProvider(handle, flags);
				}
			});
			return;
		}
		LOG.V(this.TAG, "restorePhotoResolutionProvider() - Handle : ", handle);
		LOG.V(this.TAG, "restorePhotoResolutionProvider() - Flags : ", flags);

		// possible that handle has been invalidated
		if (this.m_PhotoResolutionsHandle == handle)
		{
			// Clears the handle and both sync flags, reinstalls the default provider and
			// recalculates without sync. Bit 2 of flags suppresses the preview restart: flags 2
			// gives no restart, flags 0 restarts.
			this.m_PhotoResolutionsHandle = null;
			this.m_NeedToSyncPhotoResolution = false;
			this.m_NeedToSyncPhotoResolutionBack = false;
			this.photoResolutionProvider.setValue(this.propertyOwnerKey, this.getDefaultPhotoResolutionProvider());
			this.updateResolutions(false, false, (flags & 2) == 0);
		}
	}
	@Override
	public void restoreVideoResolutionProvider(final Handle handle, final int flags)
	{
		if (handle == null)
		{
			LOG.W(this.TAG, "restoreVideoResolutionProvider() - Null handle");
			return;
		}
		if (!this.isDependencyThread())
		{
			LOG.V(this.TAG, "restoreVideoResolutionProvider() - Called from another thread");
			this.invokeAsync(new Runnable() {

				@Override
				public void run()
				{
					restoreVideoResolutionProvider(handle, flags);
				}
			});
			return;
		}
		LOG.V(this.TAG, "restoreVideoResolutionProvider() - Handle : ", handle);
		LOG.V(this.TAG, "restoreVideoResolutionProvider() - Flags : ", flags);

		// possible that handle has been invalidated
		if (this.m_VideoResolutionsHandle == handle)
		{
			// Mirrors the photo restore for the video handle, flags and provider.
			this.m_VideoResolutionsHandle = null;
			this.m_NeedToSyncVideoResolution = false;
			this.m_NeedToSyncVideoResolutionBack = false;
			this.videoResolutionProvider.setValue(this.propertyOwnerKey, this.getDefaultVideoResolutionProvider());
			this.updateResolutions(false, false, (flags & 2) == 0);
		}
	}

	// Change photo resolution
	@Override
	public void setPhotoResolution(final Resolution resolution)
	{
		if (resolution == null)
		{
			LOG.E(this.TAG, "setPhotoResolution() - No resolution specified");
			return;
		}
		// Reposts to the dependency thread; the running check and the list lookup happen after the
		// hop.
		if (!this.isDependencyThread())
		{
			LOG.V(this.TAG, "setPhotoResolution() - Called from another thread");
			this.invokeAsync(new Runnable() {

				@Override
				public void run()
				{
					CaptureResolutionManager.this.setPhotoResolution(resolution);
				}
			});
			return;
		}
		if (!this.isRunning())
		{
			LOG.E(this.TAG, "setPhotoResolution() - Component is not running");
			return;
		}
		// Only a resolution that equals an entry of the published list is accepted. Anything else,
		// or a missing list, is logged and ignored.
		List<Resolution> resolutionList = this.photoResolutionList.getValue();
		if (resolutionList != null)
		{
			// find resolution
			boolean resolutionFound = false;
			for (Resolution candResolution : resolutionList)
			{
				if (candResolution.equals(resolution))
				{
					resolutionFound = true;
					break;
				}
			}

			// check parameter
			if (!resolutionFound)
			{
				LOG.E(this.TAG, "setPhotoResolution() - Resolution '" + resolution.getKeyName() + "' is not in resolution list");
				return;
			}

			// change resolution
			if (this.setPhotoResolution(this.getCameraType(), resolution))
			{
				// synchronize resolution if needed
				if (this.m_NeedToSyncPhotoResolutionBack)
					this.syncBackPhotoResolution(this.getCameraType());

				// restart preview
				CameraThread cameraThread = this.getCameraThread();
				// Preview restarts only when the resolution actually changed and the preview is
				// running, so re-selecting the current resolution costs nothing.
				if (cameraThread.isPreviewStarted.getValue())
				{
					LOG.V(this.TAG, "setPhotoResolution() - Re-start preview to apply new resolutions");
					cameraThread.restartPreview(null);
				}
			}
		}
		else
			LOG.E(this.TAG, "setPhotoResolution() - No resolution list");
	}

	// Change photo resolution
	private boolean setPhotoResolution(CameraType cameraType, Resolution resolution)
	{
		// changeResolution controls only the settings write and the return value. The properties
		// and the preview size are set in every case.
		boolean changeResolution = !this.photoResolution.equals(resolution);
		if (!changeResolution)
			LOG.V(this.TAG, "setPhotoResolution() - Change to same resolution");

		MaxResolutionHandle lastHandle = this.m_MaxPhotoResolutionHandles.peekLast();
		// With no max handles, saving is allowed; otherwise the most recently added handle
		// decides.
		boolean needSaveToSettings = (lastHandle == null) || lastHandle.needSaveToSettings;

		// save selected resolution to settings
		if (changeResolution && needSaveToSettings)
		{
			String settingsKey = this.photoResolutionProvider.getValue().getResolutionSettingsKey(cameraType);
			if (resolution != null && settingsKey != null)
			{
				// Stores the resolution key name under the provider's key. The size mode goes to
				// pref_photo_size_mode for the main camera and to pref_photo_size_mode_front for
				// any other camera.
				this.getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).set(settingsKey, resolution.getKeyName());
				if(cameraType.isMainCamera()) {
					this.getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).set("pref_photo_size_mode", resolution.photoSizeMode);
				} else {
					this.getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).set("pref_photo_size_mode_front", resolution.photoSizeMode);
				}
			}
		}

		// change properties
		Size previewSize = this.photoResolutionProvider.getValue().getPreviewSize(cameraType, resolution);
		// While a capture mode switch is under way, the preview size is not recorded for the
		// current mode.
		if(!mIsCaptureModeChanging)
			reserveCaptureModePreferedPhotoPreviewSize(previewSize);
		this.photoResolution.setValue(this.propertyOwnerKey, resolution);
		this.photoPreviewSize.setValue(this.propertyOwnerKey, previewSize);
		return changeResolution;
	}

	// Set the provider for device specific photo resolutions
	@Override
	public Handle setPhotoResolutionProvider(final IPhotoResolutionProvider provider, final int flags)
	{
		if (provider == null)
		{
			LOG.E(this.TAG, "setPhotoResolutionProvider() - No provider specified");
			return null;
		}
		// The handle is created and returned immediately, even when installation is deferred to
		// the dependency thread.
		Handle handle = new SessionHandle("PhotoResolutionProvider");
		LOG.V(this.TAG, "setPhotoResolutionProvider() - Create handle : ", handle);
		if (!this.isDependencyThread())
		{
			LOG.V(this.TAG, "setPhotoResolutionProvider() - Called from another thread");
			final Handle sessionHandle = handle;
			this.invokeAsync(new Runnable() {

				@Override
				public void run()
				{
					setPhotoResolutionProvider(sessionHandle, provider, flags);
				}
			});
		}
		else
			this.setPhotoResolutionProvider(handle, provider, flags);
		return handle;
	}

	// Set the provider for device specific photo resolutions
	private void setPhotoResolutionProvider(Handle handle, IPhotoResolutionProvider provider, int flags)
	{
		LOG.V(this.TAG, "setPhotoResolutionProvider() - Handle : ", handle);
		LOG.V(this.TAG, "setPhotoResolutionProvider() - Provider : ", provider);
		LOG.V(this.TAG, "setPhotoResolutionProvider() - Flags : ", flags);

		// Installing the same provider returns before the handle is stored, so a later restore
		// with this handle finds no match and does nothing.
		if (this.photoResolutionProvider.equals(provider))
		{
			LOG.V(this.TAG, "setPhotoResolutionProvider() - Change to same provider");
			return;
		}

		// update resolutions
		this.m_PhotoResolutionsHandle = handle;
		this.photoResolutionProvider.setValue(this.propertyOwnerKey, provider);
		// Flags decode as follows: bit 1 means sync on settings change, bit 4 means sync back, and
		// bit 2 means no restart. Example: flags 5 sets both sync flags and restarts the preview
		// ((5 & 2) == 0).
		this.m_NeedToSyncPhotoResolution = ((flags & 1) != 0);
		this.m_NeedToSyncPhotoResolutionBack = ((flags & 4) != 0);
		// When sync is requested, the current photo resolution is offered to the new provider as
		// its preferred choice.
		this.updateResolutions(this.m_NeedToSyncPhotoResolution, false, (flags & 2) == 0);
	}
	// Set the provider for device specific video resolutions
	@Override
	public Handle setVideoResolutionProvider(final IVideoResolutionProvider provider, final int flags)
	{
		if (provider == null)
		{
			LOG.E(this.TAG, "setVideoResolutionProvider() - No provider specified");
			return null;
		}
		Handle handle = new SessionHandle("VideoResolutionProvider");
		LOG.V(this.TAG, "setVideoResolutionProvider() - Create handle : ", handle);
		if (!this.isDependencyThread())
		{
			LOG.V(this.TAG, "setVideoResolutionProvider() - Called from another thread");
			final Handle sessionHandle = handle;
			this.invokeAsync(new Runnable() {

				@Override
				public void run()
				{
					setVideoResolutionProvider(sessionHandle, provider, flags);
				}
			});
		}
		else
			this.setVideoResolutionProvider(handle, provider, flags);
		return handle;
	}
	// Set the video resolution provider for device specific video resolutions
	private void setVideoResolutionProvider(Handle handle, IVideoResolutionProvider provider, int flags)
	{
		LOG.V(this.TAG, "setVideoResolutionProvider() - Handle : ", handle);
		LOG.V(this.TAG, "setVideoResolutionProvider() - Provider : ", provider);
		LOG.V(this.TAG, "setVideoResolutionProvider() - Flags : ", flags);

		if (this.videoResolutionProvider.equals(provider))
		{
			LOG.V(this.TAG, "setVideoResolutionProvider() - Change to same provider");
			return;
		}

		// update resolutions
		this.m_VideoResolutionsHandle = handle;
		this.videoResolutionProvider.setValue(this.propertyOwnerKey, provider);
		this.m_NeedToSyncVideoResolution = ((flags & 1) != 0);
		this.m_NeedToSyncVideoResolutionBack = ((flags & 4) != 0);
		// Only the video sync flag is forwarded, so the current video resolution is offered to the
		// new video provider.
		this.updateResolutions(false, this.m_NeedToSyncVideoResolution, (flags & 2) == 0);
	}

	// Change video resolution
	@Override
	public void setVideoResolution(final Resolution resolution)
	{
		if (resolution == null)
		{
			LOG.E(this.TAG, "setVideoResolution() - No resolution specified");
			return;
		}
		if (!this.isDependencyThread())
		{
			LOG.V(this.TAG, "setVideoResolution() - Called from another thread");
			this.invokeAsync(new Runnable() {

				@Override
				public void run()
				{
					CaptureResolutionManager.this.setVideoResolution(resolution);
				}
			});
			return;
		}
		if (!this.isRunning())
		{
			LOG.E(this.TAG, "setVideoResolution() - Component is not running");
			return;
		}
		// Uses the same list membership check and preview restart rule as setPhotoResolution.
		List<Resolution> resolutionList = this.videoResolutionList.getValue();
		if (resolutionList != null)
		{
			// find resolution
			boolean resolutionFound = false;
			for (Resolution candResolution : resolutionList)
			{
				if (candResolution.equals(resolution))
				{
					resolutionFound = true;
					break;
				}
			}

			// check parameter
			if (!resolutionFound)
			{
				LOG.E(this.TAG, "setVideoResolution() - Resolution '" + resolution.getKeyName() + "' is not in resolution list");
				return;
			}

			// change resolution
			if (this.setVideoResolution(this.getCameraType(), resolution))
			{
				// synchronize resolution if needed
				if (this.m_NeedToSyncVideoResolutionBack)
					this.syncBackVideoResolution(this.getCameraType());

				// restart preview
				CameraThread cameraThread = this.getCameraThread();
				if (cameraThread.isPreviewStarted.getValue())
				{
					LOG.V(this.TAG, "setVideoResolution() - Re-start preview to apply new resolutions");
					cameraThread.restartPreview(null);
				}
			}
		}
		else
			LOG.E(this.TAG, "setVideoResolution() - No resolution list");
	}

	// Change video resolution
	private boolean setVideoResolution(CameraType cameraType, Resolution resolution)
	{
		// Unlike photos, video saves a changed resolution without consulting the max handles. It
		// also refreshes the bitrate and the size and duration limits on every call.
		boolean changeResolution = !this.videoResolution.equals(resolution);
		if (!changeResolution)
			LOG.V(this.TAG, "setVideoResolution() - Change to same resolution");

		// save selected resolution to settings
		if (changeResolution)
		{
			String settingsKey = this.videoResolutionProvider.getValue().getResolutionSettingsKey(cameraType);
			if (resolution != null && settingsKey != null)
				this.getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).set(settingsKey, resolution.getKeyName());
		}

		// change properties
		Size previewSize = this.videoResolutionProvider.getValue().getPreviewSize(cameraType, resolution);
		if(!mIsCaptureModeChanging)
			reserveCaptureModePreferedVideoPreviewSize(previewSize);
		this.videoResolution.setValue(this.propertyOwnerKey, resolution);
		this.videoPreviewSize.setValue(this.propertyOwnerKey, previewSize);
		this.updateVideoBitRate(resolution);
		this.updateMaxVideoSize(resolution);
		return changeResolution;
	}

	// Save current resolution back to the settings of the default photo provider
	private void syncBackPhotoResolution(CameraType cameraType)
	{
		LOG.V(this.TAG, "syncBackPhotoResolution(", cameraType, ")");
		this.syncBackResolution(this.getDefaultPhotoResolutionProvider(), cameraType, this.getPhotoResolutionOptions());
	}

	// Save current resolution back to the settings of the given provider
	private void syncBackResolution(IResolutionProvider provider, CameraType cameraType, ResolutionOptions options)
	{
		// check resolutions
		List<Resolution> resolutionList = provider.getResolutionList(cameraType, options);
		// The provider's type decides which current resolution is passed as the preference.
		Resolution currentResolution = (provider instanceof IVideoResolutionProvider) ? this.videoResolution.getValue() : this.photoResolution.getValue();
		// The default provider maps the current resolution onto its own list, and its answer is
		// saved under its own settings key.
		Resolution resolution = provider.getResolution(cameraType, resolutionList, currentResolution, options);

		// Save resolution to settings
		String settingsKey = provider.getResolutionSettingsKey(cameraType);
		if (settingsKey != null && resolution != null)
			this.getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).set(settingsKey, resolution.getKeyName());
	}

	// Save current resolution back to the settings of the default video provider
	private void syncBackVideoResolution(CameraType cameraType)
	{
		LOG.V(this.TAG, "syncBackVideoResolution(", cameraType, ")");
		this.syncBackResolution(this.getDefaultVideoResolutionProvider(), cameraType, this.getVideoResolutionOptions());
	}

	// Synchronize resolution between two resolution providers
	private void syncResolution(IResolutionProvider srcProvider, IResolutionProvider destProvider, CameraType cameraType, ResolutionOptions options)
	{
		// check resolutions
		List<Resolution> resolutionList = srcProvider.getResolutionList(cameraType, options);
		// The source provider chooses with no preference. The destination then chooses from its
		// own list using the source's choice as the preference, and the result is saved under the
		// destination's key.
		Resolution resolution = srcProvider.getResolution(cameraType, resolutionList, null, options);
		resolutionList = destProvider.getResolutionList(cameraType, options);
		resolution = destProvider.getResolution(cameraType, resolutionList, resolution, options);

		// Save resolution to settings
		String settingsKey = destProvider.getResolutionSettingsKey(cameraType);
		if (settingsKey != null && resolution != null)
			this.getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).set(settingsKey, resolution.getKeyName());
	}

	// Update maximum video size
	private void updateMaxVideoSize(Resolution resolution)
	{

		IStorage storage = this.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE);
		// Both limits start unlimited and are narrowed step by step below.
		long maxSize = Long.MAX_VALUE;
		Duration maxDuration = Duration.INFINITE;
		// get limits from requester
		Duration reqDurationLimit = this.getCameraActivity().getRequestedDurationLimit();
		long reqMaxSize = this.getCameraActivity().getVideoMaximumSizeFromRequester();
		// Small positive requester sizes are raised to 60000: for example 20000 becomes 60000,
		// while 0 stays 0 and adds no cap at the end.
		if(reqMaxSize > 0 && reqMaxSize < 25000)
			reqMaxSize = 60000;

		boolean isSdCardStorage = false;
		if (this.m_RecordingLimitController == null)
			this.m_RecordingLimitController = this.getCameraThreadComponent(IRecordingLimitController.class);
		if (this.m_RecordingLimitController == null)
			LOG.W(this.TAG, "updateMaxVideoSize() - No IRecordingLimitController interface");
		else if (this.m_RecordingLimitController != null)
		{
			// The reserved size is subtracted from free space, and only a positive remainder
			// becomes the cap. Example: 1,000,000,000 free minus 200,000,000 reserved gives
			// 800,000,000.
			long freespace = storage.getProperty(IStorage.PROPERTY_FREE_SPACE);
			freespace = freespace - this.m_RecordingLimitController.getVideoReservedSize(
				this.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE));
			if (freespace > 0)
				maxSize = freespace;
		}

		// On external FAT32 storage, the size is further capped.
		isSdCardStorage = (StorageUtility.getStorageType(storage) == StorageType.EXTERNAL) ? true : false;
		if(isSdCardStorage)
		{
			if (storage.getProperty(IStorage.PROPERTY_IS_FAT32))
			{
				maxSize = Math.min(maxSize, 4286578688L); // slightly smaller than 4GB
			}
		}

		if (resolution != null)
		{
			switch(this.getCameraActivity().getStartMode())
			{
				case MmsVideo:
					// In MmsVideo start mode, the requester's MMS size replaces the free space and
					// FAT32 caps, with the same 25000 floor raised to 60000.
					maxSize = this.getCameraActivity().getMmsMaximumSizeFromRequester();
					if(maxSize < 25000)
						maxSize = 60000;
					if(CameraApplication.current().hasSIE())
					{
						// The configured duration applies only when hasSIE() is true and the value
						// is positive; otherwise the duration stays infinite.
						if(FeatureConfig.getMMSDuration() > 0)
						{
							LOG.V(this.TAG, "MmsVideo - updateMaxVideoSize() - FeatureConfig.getMMSDuration():" + FeatureConfig.getMMSDuration());
							maxDuration = Duration.fromSeconds(FeatureConfig.getMMSDuration());
						}
					}else
					{
						LOG.V(this.TAG, "MmsVideo - updateMaxVideoSize() - hasSIE():false");
					}
					LOG.V(this.TAG, "maxDuration:"+maxDuration);
					break;
				default:
					// For MMS resolutions, the first column of the first row replaces maxSize. A
					// missing provider or any exception sets the 60-second duration instead. The
					// cursor and client are always closed in finally.
					if (resolution.isMmsVideo())
					{
						ContentProviderClient cpc = null;
						Cursor cursorForMMSSize = null;
						try
						{
							Uri uri = Uri.parse("content://htc-messages/message-capability/mms_size_limit_for_recording");
							cpc = this.getCameraActivity().getContentResolver().acquireUnstableContentProviderClient(uri);
							if (cpc != null)
							{
								cursorForMMSSize = cpc.query(uri, null, null, null, null);
								if (cursorForMMSSize != null && cursorForMMSSize.getCount() > 0)
								{
									cursorForMMSSize.moveToFirst();
									maxSize = cursorForMMSSize.getLong(0);
								}
							}
							else
							{
								LOG.W(this.TAG, "updateMaxVideoSize() - No content provider for MMS recording size");
								maxDuration = MMS_RECORDING_DURATION;
							}
						}
						catch (Throwable ex)
						{
							LOG.E(this.TAG, "updateMaxVideoSize() - Cannot get maximum MMS file size from settings", ex);
							maxDuration = MMS_RECORDING_DURATION;
						}
						finally
						{
							if(cursorForMMSSize != null)
							{
								cursorForMMSSize.close();
							}
							if (cpc != null)
								cpc.release();
						}
					}
					else if (resolution.equals(Resolution.Video_VGA_Online) || resolution.equals(Resolution.Video_720p_Online) || resolution.equals(Resolution.Video_1080p_Online))
						maxDuration = Duration.fromMinutes(10);
					else if (resolution.is4K2KVideo())
						maxDuration = Duration.fromMinutes(6);
					else
					{
						// Known preference values set either a size or a duration limit. An
						// unknown or missing value leaves both untouched.
						String sizeLimitationString = this.getSettings().getString("pref_camera_recording_limit");
						if (sizeLimitationString != null)
						{
							if(sizeLimitationString.equals("250kb"))
								maxSize = 250000;
							else if(sizeLimitationString.equals("1mb"))
								maxSize = 1000000;
							else if(sizeLimitationString.equals("2mb"))
								maxSize = 2000000;
							else if (sizeLimitationString.equals("10s"))
								maxDuration = Duration.fromSeconds(10);
							else if(sizeLimitationString.equals("30s"))
								maxDuration = Duration.fromSeconds(30);
							else if(sizeLimitationString.equals("1min"))
								maxDuration = Duration.fromMinutes(1);
							else if(sizeLimitationString.equals("3min"))
								maxDuration = Duration.fromMinutes(3);
						}

						IVideoResolutionProvider currentVideoResolutionProvider = videoResolutionProvider.getValue();
						if (currentVideoResolutionProvider != null)
						{
							// A finite, non-null duration from the current provider overrides any
							// duration set by the preference above.
							Duration limitedDuration = currentVideoResolutionProvider.getLimitedDuration();
							if (limitedDuration != null && !limitedDuration.equals(Duration.INFINITE))
							{
								maxDuration = limitedDuration;
							}
						}

					}
					break;
			}
		}
		else
		{
			// With no resolution, both limits are zero.
			maxSize = 0;
			maxDuration = Duration.fromSeconds(0);
		}
		// The requester size applies as a minimum on top of every branch, including MmsVideo.
		if(reqMaxSize > 0)
		{
			maxSize = Math.min(maxSize, reqMaxSize);
		}

		// An unlimited size is published as 0, the same value the null-resolution branch uses.
		if (maxSize == Long.MAX_VALUE)
			maxSize = 0;

		//compare with request duration
		if (reqDurationLimit != null && !reqDurationLimit.isInfinite())
		{
			// The requester duration wins when it is shorter or when no finite limit was set.
			// Example: a 10 minute limit with a 30 second request gives 30 seconds.
			if (maxDuration.isInfinite() || maxDuration.getMilliseconds() > reqDurationLimit.getMilliseconds())
			{
				maxDuration = reqDurationLimit;
			}
		}

		this.maxVideoFileSize.setValue(this.propertyOwnerKey, maxSize);
		this.maxVideoDuration.setValue(this.propertyOwnerKey, maxDuration);
	}

	// Update resolutions
	public void updateResolutions()
	{
		// The public form never syncs and restarts a running preview.
		this.updateResolutions(false, false, true);
	}

	// Update resolutions
	private void updateResolutions(final boolean syncPhotoResolution, final boolean syncVideoResolution, final boolean restartPreview)
	{
		// Reposts with all three flags so the work runs on the dependency thread.
		if (!this.isDependencyThread())
		{
			LOG.V(this.TAG, "updateResolutions() - Called from another thread");
			this.invokeAsync(new Runnable() {

				@Override
				public void run()
				{
					updateResolutions(syncPhotoResolution, syncVideoResolution, restartPreview);
				}
			});
			return;
		}
		LOG.V(this.TAG, "updateResolutions(", restartPreview, ")");
		LOG.V(this.TAG, "updateResolutions() - Sync photo resolution : ", syncPhotoResolution);
		LOG.V(this.TAG, "updateResolutions() - Sync video resolution : ", syncVideoResolution);

		// check state
		if (!this.isRunningOrInitializing())
		{
			// Updates are also allowed during initialization, since initializeOverride calls this
			// before the component is running.
			LOG.E(this.TAG, "updateResolutions() - Component is not running");
			return;
		}

		CameraType cameraType = this.getCameraType();
		List<Resolution> resolutionList;
		Resolution resolution;
		IResolutionProvider provider;
		ResolutionOptions options;

		// update photo resolution
		options = this.getPhotoResolutionOptions();
		resolutionList = this.getValidPhotoResolutionList(cameraType, options);
		this.photoResolutionList.setValue(this.propertyOwnerKey, resolutionList);

		// Size modes are published even when the resolution list is null.
		List<PhotoSizeMode> pictureModeList = this.photoResolutionProvider.getValue().getSupportedPhotoSizeModes(cameraType, options);
		this.photoSizeModes.setValue(this.propertyOwnerKey, pictureModeList);
		if (resolutionList != null)
		{
			provider = this.photoResolutionProvider.getValue();
			// With sync, the current resolution is the preference; with null, the provider chooses
			// without one.
			if (syncPhotoResolution)
				resolution = this.photoResolution.getValue();
			else
				resolution = null;

			resolution = provider.getResolution(cameraType, resolutionList, resolution, options);
			if (resolution == null)
			{
				if (resolutionList.size() > 0)
				{
					LOG.W(this.TAG, "updateResolutions() - No photo resolution returned from provider, use maximum resolution");
					// A null choice from a non-empty list falls back to index 0. An empty list
					// leaves the resolution null.
					resolution = resolutionList.get(0);
				}
				else
					LOG.E(this.TAG, "updateResolutions() - Empty photo resolution list");
			}
		}
		else
			resolution = null;
		// Runs even with a null resolution. The private setter then skips the settings write but
		// still publishes null and the provider's preview size for null.
		this.setPhotoResolution(cameraType, resolution);

		// update video resolution
		options = this.getVideoResolutionOptions();
		resolutionList = this.getValidVideoResolutionList(cameraType, options);
		this.videoResolutionList.setValue(this.propertyOwnerKey, resolutionList);
		if (resolutionList != null)
		{
			provider = this.videoResolutionProvider.getValue();
			if (syncVideoResolution)
				resolution = this.videoResolution.getValue();
			else
				resolution = null;
			// Same selection rule as for photos, using the video sync flag.
			resolution = provider.getResolution(cameraType, resolutionList, resolution, options);
			if (resolution == null)
			{
				if (resolutionList.size() > 0)
				{
					LOG.W(this.TAG, "updateResolutions() - No video resolution returned from provider, use maximum resolution");
					resolution = resolutionList.get(0);
				}
				else
					LOG.E(this.TAG, "updateResolutions() - Empty video resolution list");
			}
		}
		else
			resolution = null;
		this.setVideoResolution(cameraType, resolution);
		this.updateVideoBitRate(resolution);

		// update video size and duration limits
		this.updateMaxVideoSize(resolution);

		// get contact photo resolution
		options = this.getPhotoResolutionOptions();
		// A null contact resolution from the current provider falls back to the default provider,
		// which may also return null.
		resolution = this.photoResolutionProvider.getValue().getContactPhotoResolution(cameraType, options);
		if (resolution == null)
			resolution = this.getDefaultPhotoResolutionProvider().getContactPhotoResolution(cameraType, options);
		this.contactPhotoResolution.setValue(this.propertyOwnerKey, resolution);

		// update camera settings
		CameraThread cameraThread = this.getCameraThread();
		// Camera parameters are invalidated on every update. A restart happens only when requested
		// and the preview is already running.
		cameraThread.invalidateCameraParameters();
		if (restartPreview && cameraThread.isPreviewStarted.getValue())
		{
			LOG.V(this.TAG, "updateResolutions() - Re-start preview to apply new resolutions");
			cameraThread.restartPreview(null);
		}
	}

	/**
	 * Update the bitrate for video recording, dynamically.
	 */
	private void updateVideoBitRate(Resolution resolution)
	{
		// The bitrate is picked by width tier. Examples: 1280 gives 12,000,000; 1920 gives
		// 25,000,000 or 20,000,000 depending on the controller. A null resolution has width 0,
		// reaches the error branch and keeps 70,000.
		int videoBitRate = 70 * 1000; // 70 Kbps as default
		int width = 0;
		if (resolution != null)
		{
			width = resolution.getWidth();
		}

		if (width >= 3840)
		{
			videoBitRate = 55000000;
		}
		else if (width >= 1920)
		{
			// Without a camera controller, full-HD widths use the lower 20,000,000 rate.
			if (this.getCameraController() != null)
			{
				if (this.getCameraController().isHighVideoBitrateEnabled())
				{
					videoBitRate = 25000000; // higher video bitrate
				}
				else
				{
					videoBitRate = 20000000;
				}
			}
			else
			{
				videoBitRate = 20000000;
			}

		}
		else if (width >= 1280)
		{
			videoBitRate = 12000000;
		}
		else if (width >= 960)
		{
			videoBitRate = 5000000;
		}
		else if (width >= 800)
		{
			videoBitRate = 3000000;
		}
		else if (width >= 720)
		{
			videoBitRate = 3000000;
		}
		else if (width >= 640)
		{
			videoBitRate = 1600000;
		}
		else if (width >= 480)
		{
			videoBitRate = 1000000;
		}
		else if (width >= 352)
		{
			videoBitRate = 800000;
		}
		else if (width >= 320)
		{
			// Widths from 320 to 351 use the configured MMS bitrate only in MmsVideo start mode.
			if (this.getCameraActivity().getStartMode() == CameraStartMode.MmsVideo)
				videoBitRate = FeatureConfig.getMMSVideoBitRate();
			else
				videoBitRate = 800000;
			LOG.V(this.TAG, "videoWidth >= 320 - updateVideoBitRate():" + videoBitRate);
		}
		else if (width >= 176)
		{
			// Both branches use the same configured bitrate and differ only in logging.
			if(CameraApplication.current().hasSIE())
			{
				videoBitRate = FeatureConfig.getMMSVideoBitRate();
			}else
			{
				videoBitRate = FeatureConfig.getMMSVideoBitRate();
				LOG.V(this.TAG, "videoWidth >= 176 - updateVideoBitRate() - hasSIE():false");
			}
		}
		else
		{
			LOG.E(this.TAG, "updateByteRate() - Unknown video resolution:" + (resolution == null ? "null" : resolution.getKeyName()));
		}
		this.videoBitRate.setValue(this.propertyOwnerKey, videoBitRate);
	}

	/**
	 * An entry in m_MaxPhotoResolutionHandles. Its fields are read by getPhotoResolutionOptions
	 * and setPhotoResolution, and closing it removes it from the list.
	 */
	private class MaxResolutionHandle extends CloseableHandle
	{
		/**
		 * A null resolution adds no size cap.
		 */
		public Resolution resolution;
		/**
		 * An infinite or NaN value adds no megapixel cap.
		 */
		public double maxMegaPixels;
		/**
		 * Read only when this is the last handle in the list.
		 */
		public boolean needSaveToSettings;

		protected MaxResolutionHandle()
		{
			super(null);
		}

		// Called when close
		@Override
		protected void onClose(int flags)
		{
			LOG.V(CaptureResolutionManager.this.TAG, "onClose() - Handle: ", this.name);

			// remove handle
			boolean needToUpdate = CaptureResolutionManager.this.m_MaxPhotoResolutionHandles.isLastHandle(this);
			// isLastHandle is evaluated before remove, because the handle is gone afterwards. The
			// update runs only when removal succeeded and this was the last handle. Bit 2 of flags
			// skips the preview restart.
			if (CaptureResolutionManager.this.m_MaxPhotoResolutionHandles.remove(this))
			{
				// update resolution list
				if (needToUpdate)
					CaptureResolutionManager.this.updateResolutions(false, false, (flags & 2) == 0);
			}
		}
	}

	// Remember the photo preview size of the current capture mode
	private void reserveCaptureModePreferedPhotoPreviewSize(Size previewSize) {
		// A null preview size leaves the stored sizes untouched.
		if(previewSize != null)
		{
			ICaptureModeManager cm = this.getUIComponent(ICaptureModeManager.class);
			// The camera can open before the first capture mode is entered; then there is no mode to remember for.
			if(cm != null && cm.captureMode.getValue() != null)
			{
				CaptureMode currentCaptureMode = cm.captureMode.getValue();
				// Keys are the mode name followed by " Photo Width" or " Photo Height"; for a mode
				// named "Camera" the width key is "Camera Photo Width". getPhotoPreviewSize reads
				// the same keys.
				String sizeWidthKey = currentCaptureMode.getName() + " Photo Width";
				String sizeHeightKey = currentCaptureMode.getName() + " Photo Height";
				getSettings().set(sizeWidthKey, previewSize.width);
				getSettings().set(sizeHeightKey, previewSize.height);
			}
		}
	}

	// Remember the video preview size of the current capture mode
	private void reserveCaptureModePreferedVideoPreviewSize(Size previewSize) {
		if(previewSize != null)
		{
			ICaptureModeManager cm = this.getUIComponent(ICaptureModeManager.class);
			// The camera can open before the first capture mode is entered; then there is no mode to remember for.
			if(cm != null && cm.captureMode.getValue() != null)
			{
				CaptureMode currentCaptureMode = cm.captureMode.getValue();
				// Video keys use " Video Width" and " Video Height", so they never collide with
				// the photo keys of the same mode.
				String sizeWidthKey = currentCaptureMode.getName() + " Video Width";
				String sizeHeightKey = currentCaptureMode.getName() + " Video Height";
				getSettings().set(sizeWidthKey, previewSize.width);
				getSettings().set(sizeHeightKey, previewSize.height);
			}
		}
	}

	@Override
	public Size getPhotoPreviewSize(CaptureMode mode) {
		String sizeWidthKey = mode.getName()+" Photo Width";
		String sizeHeightKey = mode.getName()+" Photo Height";

		// Reads back the values stored by reserveCaptureModePreferedPhotoPreviewSize and always
		// builds a new Size from them.
		int sizeWidth = getSettings().getInt(sizeWidthKey);
		int sizeHeight = getSettings().getInt(sizeHeightKey);
		return new Size(sizeWidth, sizeHeight);
	}

	@Override
	public Size getVideoPreviewSize(CaptureMode mode) {
		String sizeWidthKey = mode.getName()+" Video Width";
		String sizeHeightKey = mode.getName()+" Video Height";
		// Reads back the values stored by reserveCaptureModePreferedVideoPreviewSize for the given
		// mode.
		int sizeWidth = getSettings().getInt(sizeWidthKey);
		int sizeHeight = getSettings().getInt(sizeHeightKey);
		return new Size(sizeWidth, sizeHeight);
	}
}
