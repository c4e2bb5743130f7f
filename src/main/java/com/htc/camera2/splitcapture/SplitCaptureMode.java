/*
 * Switches the camera among split capture types (split photo, 6- or 15-second split video, and the
 * dual-camera styles) by exiting one controller and entering another. setCaptureType is the
 * central path: it stops the preview if needed, covers it, calls exitCaptureType and then
 * enterCaptureType, restarts the preview and stores the new type in custom settings. Controllers
 * and UI components are linked lazily by linkToCompoents and linkToCameraThreadComponents, often
 * from property callbacks that fire when the capture UI, the components or the camera thread
 * become ready. The top and bottom primary ratios live in fields and are pushed to, or read back
 * from, whichever controller is active.
 */
package com.htc.camera2.splitcapture;

import android.animation.Animator;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.htc.camera2.AnimationManager;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.DefaultVideoResolutionProvider;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.IVoiceHfmClient;
import com.htc.camera2.InitialCameraOpenPolicy;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.Resolution;
import com.htc.camera2.ResolutionOptions;
import com.htc.camera2.Settings;
import com.htc.camera2.SupportState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.Util;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.data.BindingManager;
import com.htc.camera2.data.BindingMode;
import com.htc.camera2.data.PropertyBinding;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.EffectContext;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyBindingMode;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.ISettingsDialog;
import com.htc.camera2.ui.IVideoRecordingButton;
import com.htc.camera2.ui.IViewfinder;
import com.htc.lib1.cc.widget.HtcIconButton;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implementation of split-capture mode.
 */
public final class SplitCaptureMode extends CaptureMode
{
	// Constants
	static
	{
		// Runs once when the class loads, so the key that initialize reads and setCaptureType
		// writes through custom settings is registered before any instance touches it.
		Settings.addPrivateKey("split-capture-type");	// Add private key for storing settings
	}


	// Private Classes
	/**
	 * Video resolution provider for facilitating split-capture.
	 */
	private static class SplitVideoMainResolutionProvider extends DefaultVideoResolutionProvider
	{
		/**
		 * Read once per class load from the feature table. When true and no resolution is saved,
		 * getResolution prefers a 720-high entry over the base selection.
		 */
		private final static boolean DEFAULT_720P = FeatureTable.current().getBoolean(FeatureTable.DEFAULT_720P_SPLIT_CAPTURE_RECORDING, false);
		/**
		 * Filtered resolution lists cached per camera type. getResolutionList fills an entry on
		 * the first request for that type and returns the cached list afterwards.
		 */
		private final Hashtable<CameraType, List<Resolution>> m_SplitCaptureResolutions = new Hashtable<CameraType, List<Resolution>>();
		
		/**
		 * Initialize new SplitVideoMainResolutionProvider instance.
		 * @param cameraActivity HTCCamera instance.
		 */
		public SplitVideoMainResolutionProvider(HTCCamera cameraActivity)
		{
			super(cameraActivity);
		}
		
		@Override
		public Resolution getResolution(final CameraType type, final List<Resolution> values, Resolution value, ResolutionOptions options)
		{
			// The saved setting and the 720p default are consulted only when the caller passes no
			// value; an explicit value goes straight to the base class.
			if(value == null)
			{
				value = super.getResolutionFromSettings(this.getResolutionSettingsKey(type));
				if(value==null && DEFAULT_720P && values!=null)
				{
					// Example: for heights 1080, 720 and 480 the 720 entry is returned at once,
					// bypassing the base selection and its options; the first 720-high entry wins
					// if several exist.
					for (Resolution currentResolution : values)
					{
						if (currentResolution.getHeight() == 720)
						{
							return currentResolution;
						}
					}
				}
			}
			// Reached with the caller's value, the saved value, or null when nothing is saved and
			// no 720-high entry matched.
			return super.getResolution(type, values, value, options);
		}

		@Override
		public List<Resolution> getResolutionList(CameraType type, ResolutionOptions options)
		{
			// Filtering runs only once per type. Later calls return the same list object from the
			// cache.
			if(!m_SplitCaptureResolutions.containsKey(type))
			{
				List<Resolution> resolutions = new ArrayList<Resolution>();
				// Drops MMS-sized and 4K2K entries. Example: a base list of 4K, 1080p, 720p and
				// MMS leaves 1080p and 720p.
				for(Resolution res : super.getResolutionList(type, options))
				{
					if(!res.isMmsVideo() && !res.is4K2KVideo())
						resolutions.add(res);
				}
				// An empty result is not stored, so the get below returns null for that type and
				// the filter runs again on the next call.
				if(!resolutions.isEmpty())
					this.m_SplitCaptureResolutions.put(type , resolutions);
			}
			return this.m_SplitCaptureResolutions.get(type);
		}
	}


	// Static fields
	/**
	 * Default split-capture type.
	 */
	public static final PropertyKey<SplitCaptureType> PROPERTY_DEFAULT_CAPTURE_TYPE = new PropertyKey<SplitCaptureType>("DefaultCaptureType", SplitCaptureType.class, SplitCaptureMode.class, 1, SplitCaptureType.SplitDualCamera);
	/**
	 * Default primary ratio of split-capture for bottom side.
	 */
	public static final PropertyKey<Float> PROPERTY_DEFAULT_SPLIT_PRIMARY_RATIO_BOTTOM = new PropertyKey<Float>("DefaultSplitPrimaryRatioBottom", Float.class, SplitCaptureMode.class, 1, 0.5f);
	/**
	 * Default primary ratio of split-capture for Top side.
	 */
	public static final PropertyKey<Float> PROPERTY_DEFAULT_SPLIT_PRIMARY_RATIO_TOP = new PropertyKey<Float>("DefaultSplitPrimaryRatioTop", Float.class, SplitCaptureMode.class, 1, 0.5f);
	/**
	 * Primary ratio of split-capture for bottom side.
	 */
	public static final PropertyKey<Float> PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM = new PropertyKey<Float>("SplitPrimaryRatioBottom", Float.class, SplitCaptureMode.class, 0.5f);
	/**
	 * Primary ratio of split-capture for Top side.
	 */
	public static final PropertyKey<Float> PROPERTY_SPLIT_PRIMARY_RATIO_TOP = new PropertyKey<Float>("SplitPrimaryRatioTop", Float.class, SplitCaptureMode.class, 0.5f);


	// Private fields
	private CloseableHandle m_BubbleToastHandle;
	private IBubbleToastManager m_BubbleToastManager;
	/**
	 * Comes from the camera thread's component manager and is set in linkToCameraThreadComponents.
	 * When it is null, SplitPhoto entry installs no video resolution provider.
	 */
	private ICaptureResolutionManager m_CaptureResolutionManager;
	private IDualCameraController m_DualCameraController;
	/**
	 * Becomes SplitPhoto when dual capture is unsupported, and can be set through
	 * PROPERTY_DEFAULT_CAPTURE_TYPE. onEnter, the new-intent handler and failed support-state
	 * checks fall back to it.
	 */
	private SplitCaptureType m_DefaultCaptureType = SplitCaptureType.SplitDualCamera;
	/**
	 * The default ratios replace the working ratios in onExit, and the new-intent handler pushes
	 * them to the active controller.
	 */
	private float m_DefaultSplitPrimaryRatioBottom = 0.5f;
	private float m_DefaultSplitPrimaryRatioTop = 0.5f;
	private SupportState m_DualCaptureSupportState;
	private LinearLayout m_ExpandMenu;
	/**
	 * Flips the direction in which onUIRotationChanged drives the sync/async transition drawable
	 * for a given orientation change.
	 */
	private boolean m_IsRevertingTransitionDrawable;
	/**
	 * Set when the record button moves SplitPhoto to SplitVideo_15_Seconds, and consumed by
	 * onReadyForVideoRecording. While it is set, onPreviewStarted does not fall back to
	 * SplitPhoto.
	 */
	private boolean m_IsStartingVideoRecording;
	private IUIRotationManager m_RotationManager;
	private HtcIconButton m_SettingsMenuButton;
	private ISplitPhotoController m_SplitPhotoController;
	/**
	 * Working ratios. enterCaptureType copies them into the controller being entered;
	 * exitCaptureType and getProperty read them back from the photo or dual controller.
	 */
	private float m_SplitPrimaryRatioBottom = 0.5f;
	private float m_SplitPrimaryRatioTop = 0.5f;
	/**
	 * Limits the split-capture instruction to one showing. It is cleared in onExit, on any pause
	 * or resume, and when SplitPhoto is left for a non-video type.
	 */
	private boolean m_ShownSplitCaptureInstruction;
	private ISplitVideoController m_SplitVideoController;
	private SplitVideoMainResolutionProvider m_SplitVideoResolutionProvider;
	/**
	 * Non-null only while the split video resolution provider is installed. It is set when
	 * SplitPhoto is entered, then restored and nulled when SplitPhoto is exited.
	 */
	private Handle m_SplitVideoResolutionProviderHandle;
	private HtcIconButton m_SyncAsyncSwitchButton;
	private TransitionDrawable m_SyncAsyncSwitchDrawable;
	private IVideoRecordingButton m_VideoRecordingButton;
	private IViewfinder m_Viewfinder;
	private IVoiceHfmClient m_VoiceCommandClient;
	/**
	 * Starts invalid. setCaptureType opens a cover only while the handle is invalid; the cover is
	 * closed when the preview reports started or when entering a type fails.
	 */
	private CloseableHandle m_PreviewCoverHandle = CloseableHandle.INVALID;
	/**
	 * Feature flag read once per instance. When true, isVideoModeSupported is forced false and
	 * never set back to true by this class.
	 */
	private boolean m_removeSplitVideoMode = FeatureTable.current().getBoolean(FeatureTable.DISABLE_SPLITVIDEO_IN_SPLITCAPTUREMODE, false);


	// Constructor
	/**
	 * Initialize new SplitCaptureMode instance.
	 * @param cameraActivity HTCCamera instance.
	 * @param preferredSettingsName Preferred settings name.
	 */
	public SplitCaptureMode(HTCCamera cameraActivity, String preferredSettingsName)
	{
		// initialize then reads the dual-capture support state and the saved type and registers
		// every long-lived callback, so it must run after the base constructor.
		super("Split-Capture Mode", cameraActivity, preferredSettingsName);

		this.initialize(cameraActivity);
	}
	public SplitCaptureMode(SplitCaptureMode mode, String preferredSettingsName)
	{
		// Both the default and the working ratios are seeded from the source's current working
		// ratios. getProperty may first refresh those from the source's active controller.
		super(mode, preferredSettingsName);

		this.m_DefaultSplitPrimaryRatioBottom = mode.getProperty(PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM);
		this.m_DefaultSplitPrimaryRatioTop = mode.getProperty(PROPERTY_SPLIT_PRIMARY_RATIO_TOP);
		this.m_SplitPrimaryRatioBottom = mode.getProperty(PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM);
		this.m_SplitPrimaryRatioTop = mode.getProperty(PROPERTY_SPLIT_PRIMARY_RATIO_TOP);
		LOG.V(this.TAG, "Default primary ratio (top, bottom): (", 
				this.m_DefaultSplitPrimaryRatioTop, ", ",
				this.m_DefaultSplitPrimaryRatioBottom, "), split primary ratio (top,bottom): (",
				this.m_SplitPrimaryRatioTop, ", ", 
				this.m_DefaultSplitPrimaryRatioBottom, ")");

		// A clone registers its own full set of activity callbacks rather than sharing the
		// source's.
		this.initialize(this.getCameraActivity());
	}
	/**
	 * Initialize new SplitCaptureMode instance.
	 * @param cameraActivity HTCCamera instance.
	 */
	public SplitCaptureMode(HTCCamera cameraActivity)
	{
		// A null preferred name makes onCreateCustomSettings fall back to "split-capture".
		this(cameraActivity, null);
	}


	// [Internal] Clone current instance.
	@Override
	public SplitCaptureMode clone(String preferredSettingsName)
	{
		// Goes through the copy constructor, so the clone starts with the source's current ratios
		// as its defaults.
		return new SplitCaptureMode(this, preferredSettingsName);
	}


	// Enter specific capture type.
	private boolean enterCaptureType(final SplitCaptureType prevCaptureType, SplitCaptureType type, boolean forceEnter, int flags)
	{
		// Returns true unless a controller is missing or refuses to enter. When real-time
		// components do not exist yet, the branch breaks with success still true, and
		// componentReadyCallback in initialize re-enters later with forceEnter.
		LOG.V(this.TAG, "enterCaptureType(", type, ", ", forceEnter, ")");
		
		boolean success = true;
		HTCCamera cameraActivity = this.getCameraActivity();
		// Until the capture UI is loaded, component linking waits for the loaded property to turn
		// true; once it is loaded, linking happens right away.
		if(!cameraActivity.getProperty(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED))
		{
			cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED, new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) 
				{
					if(e.newValue)
					{
						SplitCaptureMode.this.linkToCompoents();
						SplitCaptureMode.this.initializeUI();
					}
				}
			});
		}
		else
		{
			this.linkToCompoents();
			this.initializeUI();
		}

		// enter camera component according capture type
		if(!forceEnter && prevCaptureType == type)
			LOG.V(this.TAG, "enterCaptureType() - Same as previous capture type");
		else
		{
			switch(type)
			{
				case SplitPhoto:
					{
						if (!cameraActivity.getProperty(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED))
						{
							LOG.V(this.TAG, "enterCaptureType() - Real-time components are not created yet, enter later");
							break;
						}
						// The photo controller is looked up once, and its capture-state callback
						// is registered only at that lookup, so re-entering does not add
						// duplicates.
						if(this.m_SplitPhotoController == null)
						{
							this.m_SplitPhotoController = this.getCameraActivity().getComponentManager().getComponent(ISplitPhotoController.class);
							if(this.m_SplitPhotoController == null)
							{
								LOG.E(this.TAG, "enterCaptureType() - No ISplitPhotoController interface");
								success = false;
								break;
							}
							// Each split photo state change both updates video-mode support and
							// re-evaluates whether the sync/async button is enabled.
							this.m_SplitPhotoController.addPropertyChangedCallback(ISplitPhotoController.PROPERTY_CAPTURE_STATE, new com.htc.camera2.base.PropertyChangedCallback<ISplitPhotoController.SplitPhotoState>()
							{
								@Override
								public void onPropertyChanged(Object sender, PropertyKey<ISplitPhotoController.SplitPhotoState> key, PropertyChangeEventArgs<ISplitPhotoController.SplitPhotoState> e)
								{
									SplitCaptureMode.this.onSplitPhotoStateChanged(e);
									SplitCaptureMode.this.updateSyncAsyncButtonEnabled();
								}
							});

						}
						this.m_SplitPhotoController.setProperty(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM, this.m_SplitPrimaryRatioBottom);
						this.m_SplitPhotoController.setProperty(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO_TOP, this.m_SplitPrimaryRatioTop);
						// Moving the divider closes the instruction toast. The callback is added
						// on every entry and removed again in exitCaptureType.
						this.m_SplitPhotoController.addPropertyChangedCallback(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO, m_PrimaryRatioChangedCallback);
						if (this.m_CaptureResolutionManager != null)
						{
							// Installed at level 2, the same level exitCaptureType passes when
							// restoring with the returned handle.
							m_SplitVideoResolutionProviderHandle = this.m_CaptureResolutionManager.setVideoResolutionProvider(this.m_SplitVideoResolutionProvider, 2);
						}
						// Only bit 1 of flags reaches the controller. Example: flags 3 gives
						// option 1 and flags 2 gives option 0. componentReadyCallback sets bit 1
						// when the preview is neither starting nor started.
						int option = 0x00;
						if ((flags & 1) != 0)
							option |= 1;
						success = this.m_SplitPhotoController.enter(option);
						if (success)
						{
							// The instruction is tried only after a successful entry, and is still
							// limited by m_ShownSplitCaptureInstruction.
							this.showAsyncSplitCaptureInstruction();
						}
					}
					break;
				case SplitVideo_6_Seconds:
				case SplitVideo_15_Seconds:
					{
						if (!cameraActivity.getProperty(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED))
						{
							LOG.V(this.TAG, "enterCaptureType() - Real-time components are not created yet, enter later");
							break;
						}
						if(this.m_SplitVideoController == null)
						{
							this.m_SplitVideoController = this.getCameraActivity().getComponentManager().getComponent(ISplitVideoController.class);
							if(this.m_SplitVideoController == null)
							{
								LOG.E(this.TAG, "enterCaptureType() - No ISplitVideoController interface");
								success = false;
								break;
							}
						}
						this.m_SplitVideoController.setProperty(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO_TOP, this.m_SplitPrimaryRatioTop);
						this.m_SplitVideoController.setProperty(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM, this.m_SplitPrimaryRatioBottom);
						int option = 0x00;
						if ((flags & 1) != 0)
							option |= 1;
						if(!this.m_SplitVideoController.enter(option))
							success = false;
						else
						{
							// The maximum duration comes from the feature table and is applied
							// only after the controller has accepted entry.
							this.m_SplitVideoController.setDuration(FeatureTable.current().getObj(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE, Duration.class, FeatureTable.DefaultValues.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE));
						}
					}
					break;
				case HumanJointCapture:
					LOG.W(this.TAG, "enterCaptureType() - Entering human-joint mode is not supported");
					// Re-enters with the default type, keeping the same previous type, force flag
					// and flags; the result of that entry becomes this call's result.
					success = this.enterCaptureType(prevCaptureType, this.m_DefaultCaptureType, forceEnter, flags);
					break;
				case DualCamera:
				case SplitDualCamera:
					{
						if (!cameraActivity.getProperty(HTCCamera.PROPERTY_IS_CAMERA_THREAD_STARTED))
						{
							// Before the camera thread starts, the initial open policy is switched
							// so the camera opens only after the real-time components are created.
							cameraActivity.setProperty(HTCCamera.PROPERTY_INITIAL_CAMERA_OPEN_POLICY, InitialCameraOpenPolicy.AFTER_CREATING_REALTIME_COMPONENTS);
						}
						if (!cameraActivity.getProperty(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED))
						{
							LOG.V(this.TAG, "enterCaptureType() - Real-time components are not created yet, enter later");
							break;
						}
						// Unlike the photo and video branches, no lookup happens here; the
						// controller must already have been linked by linkToCompoents.
						if(this.m_DualCameraController == null)
						{
							LOG.E(this.TAG, "enterCaptureType() - No Dual camera controller");
							success = false;
							break;
						}
						// getDualCaptureStyle maps SplitDualCamera to HalfSplit and DualCamera to
						// Normal. A refused style aborts before the ratios are applied.
						if(!this.m_DualCameraController.setCaptureStyle(this.getDualCaptureStyle(type)))
						{
							LOG.E(this.TAG, "enterCaptureType() - Fail to set dual-capture style");
							success = false;
							break;
						}
						this.m_DualCameraController.setProperty(IDualCameraController.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM, this.m_SplitPrimaryRatioBottom);
						this.m_DualCameraController.setProperty(IDualCameraController.PROPERTY_SPLIT_PRIMARY_RATIO_TOP, this.m_SplitPrimaryRatioTop);
						int option = 0x00;
						if ((flags & 1) != 0)
							option |= 1;
						// enter() returns nothing and may run later on the camera thread, so this
						// branch reports success once the capture style and ratios are set.
						this.m_DualCameraController.enter(option);
					}
					break;
				default:
					LOG.E(this.TAG, "enterCaptureType() - Unknown capture type : " + type);
					success = false;
					break;
			}
		}
		return success;
	}


	// Exit specific capture type.
	private void exitCaptureType(SplitCaptureType type, boolean forceExit, int flags)
	{
		// Acts on the type being left (the current splitCaptureType); type is the one to come
		// next, or null. Without forceExit, leaving for the same type does nothing.
		LOG.V(this.TAG, "exitCaptureType(", this.splitCaptureType, ", next=", type, ", ", forceExit, ")");
		
		// exit camera component according capture type
		if(!forceExit && this.splitCaptureType.equals(type))
			LOG.V(this.TAG, "exitCaptureType() - Same as next capture type");
		else
		{ switch(this.splitCaptureType.getValue())
		{
			case SplitPhoto:
				{
					if(this.m_SplitPhotoController == null)
						this.m_SplitPhotoController = this.getCameraActivity().getComponentManager().getComponent(ISplitPhotoController.class);

					// Undoes the provider installed when SplitPhoto was entered. It runs even if
					// the photo controller cannot be found.
					if (this.m_SplitVideoResolutionProviderHandle != null)
					{
						this.m_CaptureResolutionManager.restoreVideoResolutionProvider(this.m_SplitVideoResolutionProviderHandle, 2);
						this.m_SplitVideoResolutionProviderHandle = null;
					}

					if(this.m_SplitPhotoController != null)
					{
						// The ratios are read back before exit, so the divider position carries
						// into the next entry.
						this.m_SplitPrimaryRatioBottom = this.m_SplitPhotoController.getProperty(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM);
						this.m_SplitPrimaryRatioTop = this.m_SplitPhotoController.getProperty(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO_TOP);
						this.m_SplitPhotoController.removePropertyChangedCallback(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO, m_PrimaryRatioChangedCallback);
						// Bits 1 and 2 of flags pass through to the photo and video controllers.
						// The dual controller gets 0x10000 for bit 2. Example: setCaptureType
						// passes 2, giving photo option 2 and dual option 0x10000.
						int option = 0x00;
						if ((flags & 1) != 0)
							option |= 1;
						if ((flags & 2) != 0)
							option |= 2;
						this.m_SplitPhotoController.exit(option);
					}
					else
						LOG.E(this.TAG, "exitCaptureType() - No ISplitPhotoController interface");
					// A null next type (onExit with no next mode) or a split video type keeps the
					// instruction flag; any other type lets the instruction show again.
					if (type == null || type == SplitCaptureType.SplitVideo_6_Seconds || type == SplitCaptureType.SplitVideo_15_Seconds)
					{
						// Keep "shown instruction" flag
					}
					else
					{
						this.m_ShownSplitCaptureInstruction = false;
					}
				}
				break;
			case SplitVideo_6_Seconds:
			case SplitVideo_15_Seconds:
				{
					// Switching between the 6- and 15-second types leaves the video controller
					// entered. A null next type still exits it.
					if(type == SplitCaptureType.SplitVideo_6_Seconds || type == SplitCaptureType.SplitVideo_15_Seconds)
					{
						// Not to cancel video recording
					}
					else
					{
						if(this.m_SplitVideoController == null)
							this.m_SplitVideoController = this.getCameraActivity().getComponentManager().getComponent(ISplitVideoController.class);

						if(this.m_SplitVideoController != null)
						{
							int option = 0x00;
							if ((flags & 1) != 0)
								option |= 1;
							if ((flags & 2) != 0)
								option |= 2;
							this.m_SplitVideoController.exit(option);
						}
						else
							LOG.E(this.TAG, "exitCaptureType() - No ISplitVideoController interface");
					}
				}
				break;
			case HumanJointCapture:
			case DualCamera:
			case SplitDualCamera:
				{
					// Moving between the dual styles keeps the dual controller entered;
					// enterCaptureType then only changes its capture style.
					if(type == SplitCaptureType.HumanJointCapture || type == SplitCaptureType.DualCamera || type == SplitCaptureType.SplitDualCamera)
					{
						// Not to cancel
					}
					else
					{
						if(this.m_DualCameraController == null)
							this.m_DualCameraController = this.getCameraActivity().getComponentManager().getComponent(IDualCameraController.class);

						if(this.m_DualCameraController != null)
						{
							// The ratios are read back before exit, just as for SplitPhoto.
							this.m_SplitPrimaryRatioBottom = this.m_DualCameraController.getProperty(IDualCameraController.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM);
							this.m_SplitPrimaryRatioTop = this.m_DualCameraController.getProperty(IDualCameraController.PROPERTY_SPLIT_PRIMARY_RATIO_TOP);
							int option = 0x00;
							if ((flags & 1) != 0)
								option |= 1;
							if ((flags & 2) != 0)
								option |= 0x10000;
							this.m_DualCameraController.exit(option);
						}
						else
							LOG.E(this.TAG, "exitCaptureType() - No IDualCameraController interface");
					}
				}
				break;
			default:
				LOG.E(this.TAG, "exitCaptureType() - Unknown capture type : " + this.splitCaptureType);
				break;
				
		}}
	}


	/**
	 * Get name of the capture mode. (Read-only)
	 */
	@Override
	public String getDisplayName()
	{
		return this.getCameraActivity().getString(R.string.default_capture_mode_split_capture);
	}


	// Get capture support state from settings.
	private SupportState getDualCaptureSupportStateFromSettings()
	{
		// Returns UNKNOWN when there are no settings or the key is absent.
		// onDualCaptureSupportStateChanged stores the value the first time it is reported.
		SupportState state = SupportState.UNKNOWN;
		CameraSettings settings = this.getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS);
		if(settings != null)
			state = settings.getEnum("dual-capture-support", SupportState.class, SupportState.UNKNOWN);
		LOG.V(this.TAG, "getDualCaptureSupportStateFromSettings() - State: ", state);
		return state;
	}


	// Get dual capture style according to split capture type.
	private IDualCameraController.CaptureStyle getDualCaptureStyle(SplitCaptureType type)
	{
		// HumanJointCapture maps to HumanJoint and SplitDualCamera to HalfSplit; every other type,
		// DualCamera included, maps to Normal.
		switch(type)
		{
			case HumanJointCapture:
				return IDualCameraController.CaptureStyle.HumanJoint;
			case SplitDualCamera:
				return IDualCameraController.CaptureStyle.HalfSplit;
			default:
				return IDualCameraController.CaptureStyle.Normal;
		}
	}


	/**
	 * Get image resource.
	 */
	@Override
	public int getImageResourceId(CaptureMode.ImageUsage usage)
	{
		// Both menu usages share one drawable; every other usage returns 0, meaning no image.
		switch(usage)
		{
		case CAMERA_MENU:
		case CAROUSEL_MENU:
			return R.drawable.camera_btn_base_stroke;
		default:
			break;
		}
		
		return 0;
	}


	/**
	 * Get value of property.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key)
	{
		// Keys are matched by reference, so only these exact static PropertyKey instances are
		// served here.
		if(key == PROPERTY_DEFAULT_CAPTURE_TYPE)
		{
			return (TValue)this.m_DefaultCaptureType;
		}
		else if(key == PROPERTY_DEFAULT_SPLIT_PRIMARY_RATIO_BOTTOM)
		{
			return (TValue)Float.valueOf(this.m_DefaultSplitPrimaryRatioBottom);
		}
		else if(key == PROPERTY_DEFAULT_SPLIT_PRIMARY_RATIO_TOP)
		{
			return (TValue)Float.valueOf(this.m_DefaultSplitPrimaryRatioTop);
		}
		else if(key == PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM)
		{
			// For SplitPhoto and SplitDualCamera the cached field is refreshed from the active
			// controller before it is returned. Other types return the cached value, which
			// exitCaptureType last updated.
			switch(this.splitCaptureType.getValue())
			{
				case SplitPhoto:
					if(this.m_SplitPhotoController != null)
						this.m_SplitPrimaryRatioBottom = this.m_SplitPhotoController.getProperty(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM);
					break;
				case SplitDualCamera:
					if(this.m_DualCameraController != null)
						this.m_SplitPrimaryRatioBottom = this.m_DualCameraController.getProperty(IDualCameraController.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM);
					break;
				default:
					break;
			}
			return (TValue)Float.valueOf(this.m_SplitPrimaryRatioBottom);
		}
		else if(key == PROPERTY_SPLIT_PRIMARY_RATIO_TOP)
		{
			switch(this.splitCaptureType.getValue())
			{
				case SplitPhoto:
					if(this.m_SplitPhotoController != null)
						this.m_SplitPrimaryRatioTop = this.m_SplitPhotoController.getProperty(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO_TOP);
					break;
				case SplitDualCamera:
					if (this.m_DualCameraController != null)
						this.m_SplitPrimaryRatioTop = this.m_DualCameraController.getProperty(IDualCameraController.PROPERTY_SPLIT_PRIMARY_RATIO_TOP);
					break;
				default:
					break;
			}
			return (TValue)Float.valueOf(this.m_SplitPrimaryRatioTop);
		}
		// Keys not owned by this mode fall through to the base implementation.
		return super.getProperty(key);
	}


	// Initialize.
	private void initialize(HTCCamera cameraActivity)
	{
		// Check dual-capture supported state
		this.m_DualCaptureSupportState = this.getDualCaptureSupportStateFromSettings();
		// Only an explicit NOT_SUPPORT changes the default at construction; UNKNOWN keeps
		// SplitDualCamera until the controller reports a state.
		if(this.m_DualCaptureSupportState == SupportState.NOT_SUPPORT)
			this.m_DefaultCaptureType = SplitCaptureType.SplitPhoto;
		LOG.V(this.TAG, "initialize() - Dual capture support state: ", this.m_DualCaptureSupportState);

		if (this.m_removeSplitVideoMode)
		{
			// Disables video mode from the start. onSplitPhotoStateChanged and updateSupportStates
			// skip re-enabling it while the flag is set.
			this.isVideoModeSupported.setValue(this.propertyOwnerKey, false);
		}

		// Set default property values
		this.splitCaptureType.setValue(this.propertyOwnerKey, this.m_DefaultCaptureType);
		this.use3DPreviewRendering.setValue(this.propertyOwnerKey, true);
		// The type saved by the last setCaptureType overrides the default here, but onEnter resets
		// the type to the default again.
		SplitCaptureType captureType = this.getCustomSettings().getEnum("split-capture-type", SplitCaptureType.class, this.m_DefaultCaptureType);
		this.splitCaptureType.setValue(this.propertyOwnerKey, captureType);

		// Derives photo, video and dual-camera support from the type just loaded.
		this.updateSupportStates();

		// Create resolution provider for split video recording
		this.m_SplitVideoResolutionProvider = new SplitVideoMainResolutionProvider(cameraActivity);

		// Link components and re-enter capture type when components become ready
		com.htc.camera2.base.PropertyChangedCallback<Boolean> componentReadyCallback = new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
			{
				if(e.newValue)
				{
					SplitCaptureMode.this.linkToCompoents();
					// Re-enters only while the mode is entered, since otherwise onEnter does the
					// entry itself.
					if(SplitCaptureMode.this.state.equals(CaptureMode.State.Entered))
					{
						// Example: preview neither starting nor started gives flags 1, which
						// enterCaptureType passes to the controller as option 1. A null previous
						// type with forceEnter makes the current type enter even though it has not
						// changed.
						int flags = 0;
						if(!getCameraActivity().isPreviewStarting.getValue() && ! getCameraActivity().isPreviewStarted.getValue())
							flags |= 1;
						SplitCaptureMode.this.enterCaptureType(null, SplitCaptureMode.this.splitCaptureType.getValue(), true, flags);
						SplitCaptureMode.this.updateSyncAsyncButtonEnabled();
						SplitCaptureMode.this.updateSyncAsyncButtonIcon();
					}
				}
			}
		};
		// The same callback serves both readiness events, so it may run twice. linkToCompoents
		// skips components that are already linked.
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, componentReadyCallback);
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED, componentReadyCallback);

		// Observe preview started state
		cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// The instruction waits for the preview, and the cover opened by setCaptureType is
				// closed here once the new preview runs.
				if(e.newValue)
				{
					SplitCaptureMode.this.onPreviewStarted();
					CloseableHandle.close(m_PreviewCoverHandle);
				}
			}
		});

		// Observe the changes of recording state
		cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
		{
			@Override
			public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e)
			{
				// onReadyForVideoRecording is deferred through invokeAsync instead of running
				// inside the change notification. The button state is updated on every change.
				if(e.newValue == RecordingState.Ready)
				{
					cameraActivity.invokeAsync(new Runnable()
					{
						@Override
						public void run()
						{
							SplitCaptureMode.this.onReadyForVideoRecording();
						}
					});
				}
				SplitCaptureMode.this.updateSyncAsyncButtonEnabled();
			}
		});

		// Observe the changes of taking picture state
		cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
			{
				// Starting a picture dismisses the instruction toast.
				if(e.newValue == TakingPictureState.Starting)
					CloseableHandle.close(m_BubbleToastHandle);
				SplitCaptureMode.this.updateSyncAsyncButtonEnabled();
			}
		});

		// Observe the changes of IsActivityPaused
		cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				if(!e.newValue)
				{
					SplitCaptureMode.this.updateSyncAsyncButtonEnabled();
				}
				// Both pausing and resuming clear the shown flag, so the instruction can appear
				// again after a resume.
				SplitCaptureMode.this.m_ShownSplitCaptureInstruction = false;
			}
		});

		// Observe the changes of camera thread running state
		cameraActivity.isCameraThreadRunning.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// The resolution manager lives on the camera thread, so it can only be linked once
				// that thread reports running.
				if(e.newValue)
					SplitCaptureMode.this.linkToCameraThreadComponents();
			}
		});

		// Reset capture type and primary ratios to default when new intent arrives
		cameraActivity.addEventHandler(HTCCamera.EVENT_NEW_INTENT, new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				// A new intent returns to the default type first. The default ratios are then
				// pushed only to the controller of the resulting type.
				SplitCaptureMode.this.setCaptureType(SplitCaptureMode.this.m_DefaultCaptureType);

				if (SplitCaptureMode.this.splitCaptureType.equals(SplitCaptureType.SplitPhoto) && SplitCaptureMode.this.m_SplitPhotoController != null)
				{
					SplitCaptureMode.this.m_SplitPhotoController.setProperty(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM, SplitCaptureMode.this.m_DefaultSplitPrimaryRatioBottom);
					SplitCaptureMode.this.m_SplitPhotoController.setProperty(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO_TOP, SplitCaptureMode.this.m_DefaultSplitPrimaryRatioTop);
				}
				
				if (SplitCaptureMode.this.splitCaptureType.equals(SplitCaptureType.SplitDualCamera) && SplitCaptureMode.this.m_DualCameraController != null)
				{
					SplitCaptureMode.this.m_DualCameraController.setProperty(IDualCameraController.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM, SplitCaptureMode.this.m_DefaultSplitPrimaryRatioBottom);
					SplitCaptureMode.this.m_DualCameraController.setProperty(IDualCameraController.PROPERTY_SPLIT_PRIMARY_RATIO_TOP, SplitCaptureMode.this.m_DefaultSplitPrimaryRatioTop);
				}
			}
		});
	}


	// Initialize UI.
	private void initializeUI()
	{

	}


	// Link to components owned by camera thread.
	private void linkToCameraThreadComponents()
	{
		// Linked once; a missing manager is only logged, and SplitPhoto entry then skips the
		// resolution provider.
		if(this.m_CaptureResolutionManager == null)
		{
			this.m_CaptureResolutionManager = this.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
			if(this.m_CaptureResolutionManager == null)
				LOG.W(this.TAG, "linkToCompoents() - No ICaptureResolutionManager interface");
		}
	}


	// Link to components.
	private void linkToCompoents()
	{
		// Each component is looked up only while its field is null, and handlers are attached only
		// at that first lookup, so repeated calls add no duplicate handlers.
		if(this.m_Viewfinder == null)
			this.m_Viewfinder = this.getCameraActivity().getComponentManager().getComponent(IViewfinder.class);
		
		if(this.m_VideoRecordingButton == null)
		{
			this.m_VideoRecordingButton = this.getCameraActivity().getComponentManager().getComponent(IVideoRecordingButton.class);
			if(this.m_VideoRecordingButton != null)
			{
				this.m_VideoRecordingButton.addEventHandler(IVideoRecordingButton.EVENT_RELEASED, new EventHandler<EventArgs>()
				{
					@Override
					public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
					{
						// The record-button release and the voice trigger are consumed only while
						// the mode is entered and SplitPhoto switches to split video.
						if(SplitCaptureMode.this.state.equals(CaptureMode.State.Entered) && SplitCaptureMode.this.onVideoRecordingButtonReleased())
							e.setHandled();
					}
				});
			}
		}

		if(this.m_VoiceCommandClient == null)
		{
			this.m_VoiceCommandClient = this.getCameraActivity().getComponentManager().getComponent(IVoiceHfmClient.class);
			if(this.m_VoiceCommandClient != null)
			{
				this.m_VoiceCommandClient.addEventHandler(IVoiceHfmClient.EVENT_TRIGGER_VOICE_RECORD, new EventHandler<EventArgs>()
				{
					@Override
					public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
					{
						if(SplitCaptureMode.this.state.equals(CaptureMode.State.Entered) && SplitCaptureMode.this.onVideoRecordingButtonReleased())
							e.setHandled();
					}
				});
			}
		}

		// onExit nulls this field after removing its callbacks, so the next link registers the
		// rotation callbacks again.
		if(this.m_RotationManager == null)
		{
			this.m_RotationManager = this.getCameraActivity().getComponentManager().getComponent(IUIRotationManager.class);
			if(this.m_RotationManager != null)
			{
				this.m_RotationManager.fakeRotation.addChangedCallback(this.m_FakeRotationChangedCallback);
				this.m_RotationManager.rotation.addChangedCallback(this.m_RotationChangedCallback);

				if(this.m_ExpandMenu != null)
				{
					// A non-null fake rotation takes precedence over the real rotation for the
					// initial orientation of the buttons.
					UIRotation rotation = this.m_RotationManager.fakeRotation.getValue() != null ? this.m_RotationManager.fakeRotation.getValue() : this.m_RotationManager.rotation.getValue();
					this.rotateView(this.m_SettingsMenuButton, rotation);
					this.rotateSyncAsyncSwitchButton(rotation);
				}
			}
			else 
				LOG.W(this.TAG, "linkToCompoents() - cannot find interface IUIRotationManager");
		}

		// Component : dual camera controller
		if(this.m_DualCameraController == null)
		{
			this.m_DualCameraController = this.getCameraActivity().getComponentManager().getComponent(IDualCameraController.class);
			if(this.m_DualCameraController != null)
			{
				// Support-state changes from the dual controller drive the fallback to SplitPhoto
				// and the stored support state.
				this.m_DualCameraController.addPropertyChangedCallback(IDualCameraController.PROPERTY_DUAL_CAPTURE_SUPPORT_STATE, new com.htc.camera2.base.PropertyChangedCallback<SupportState>()
				{
					@Override
					public void onPropertyChanged(Object sender, PropertyKey<SupportState> key, PropertyChangeEventArgs<SupportState> e)
					{
						SplitCaptureMode.this.onDualCaptureSupportStateChanged(e.newValue);
					}
				});
				this.m_DualCameraController.addPropertyChangedCallback(IDualCameraController.PROPERTY_HUMAN_JOINT_SUPPORT_STATE, new com.htc.camera2.base.PropertyChangedCallback<SupportState>()
				{
					@Override
					public void onPropertyChanged(Object sender, PropertyKey<SupportState> key, PropertyChangeEventArgs<SupportState> e)
					{
						SplitCaptureMode.this.onHumanJointSupportStateChanged(e.newValue);
					}
				});
			}
			else
				LOG.W(this.TAG, "linkToCompoents() - No IDualCameraController interface");
		}
	}


	// [Interface-Handler] Callback for split-capture button clicking.
	private void onSyncAsyncButtonPressed()
	{
		// Toggles only between SplitPhoto and SplitDualCamera; clicks in any other type, or while
		// not entered, are ignored.
		if (this.state.equals(CaptureMode.State.Entered))
		{
			if (SplitCaptureMode.this.splitCaptureType.equals(SplitCaptureType.SplitPhoto))
			{
				SplitCaptureMode.this.setCaptureType(SplitCaptureType.SplitDualCamera);
			}
			else if (SplitCaptureMode.this.splitCaptureType.equals(SplitCaptureType.SplitDualCamera))
			{
				SplitCaptureMode.this.setCaptureType(SplitCaptureType.SplitPhoto);
			}
		}
	}


	// Called to create custom settings.
	@Override
	protected CameraSettings onCreateCustomSettings(String preferredName)
	{
		// Settings are named "split-capture" unless a preferred name is given.
		CameraSettings settings = new CameraSettings(this.getCameraActivity(), (preferredName != null) ? preferredName : "split-capture");

		// Two-way binding keeps the front and main review durations equal, whichever one is
		// changed.
		settings.frontReviewDuration.bind(settings.mainReviewDuration, null, null, PropertyBindingMode.TwoWay);

		// Self-timer interval and tap-to-capture are likewise mirrored between the main and front
		// cameras.
		BindingManager.addBinding(new PropertyBinding<>(settings, CameraSettings.PROPERTY_MAIN_SELF_TIMER_INTERVAL, settings, CameraSettings.PROPERTY_FRONT_SELF_TIMER_INTERVAL, BindingMode.TWO_WAY));
		BindingManager.addBinding(new PropertyBinding<>(settings, CameraSettings.PROPERTY_IS_MAIN_TAP_TO_CAPTURE_ENABLED, settings, CameraSettings.PROPERTY_IS_FRONT_TAP_TO_CAPTURE_ENABLED, BindingMode.TWO_WAY));

		// Defaults are infinite review, zero self-timer and tap-to-capture off for both cameras.
		settings.setDefaultValue("pref_camera_review_duration_front", Duration.INFINITE);
		settings.setDefaultValue("pref_camera_review_duration_main", Duration.INFINITE);
		settings.setDefaultValue("pref_camera_self_timer_main", Duration.ZERO);
		settings.setDefaultValue("pref_camera_self_timer_front", Duration.ZERO);
		settings.setDefaultValue("pref_camera_tap_capture", false);
		settings.setDefaultValue("pref_camera_tap_capture_front", false);

		return settings;
	}


	// Called when dual-capture support state changed.
	void onDualCaptureSupportStateChanged(SupportState state)
	{
		// Any state other than SUPPORT, UNKNOWN included, makes SplitPhoto the default and leaves
		// any dual type at once.
		if(state != SupportState.SUPPORT)
		{
			this.m_DefaultCaptureType = SplitCaptureType.SplitPhoto;
			switch (this.splitCaptureType.getValue())
			{
				case HumanJointCapture:
				case DualCamera:
				case SplitDualCamera:
					LOG.V(this.TAG, "onDualCaptureSupportStateChanged() - Dual-capture is " + state + ", change to default capture type");
					this.setCaptureType(this.m_DefaultCaptureType);
					break;
				default:
					break;
			}
		}
		LOG.V(this.TAG, "onDualCaptureSupportStateChanged() - State: ", state);
		this.m_DualCaptureSupportState = state;

		// initialize UI
		HTCCamera cameraActivity = this.getCameraActivity();
		if(this.m_ExpandMenu == null && cameraActivity.getProperty(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED))
			this.initializeUI();

		// Store support state if not stored yet
		CameraSettings settings = cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
		// Stored only when no value exists yet, so the first reported state persists.
		// getDualCaptureSupportStateFromSettings returns it for later instances.
		if(settings != null && settings.getEnum("dual-capture-support", SupportState.class) == null)
			settings.set("dual-capture-support", state);
	}


	// [Internal] Called when UI rotation changed.
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation)
	{
		if(this.m_ExpandMenu == null)
			return;

		// The transition drawable changes only when the orientation class flips. Example:
		// landscape to portrait with the reverting flag false starts the transition over 100 ms;
		// portrait to landscape reverses it.
		if(prevRotation.isPortrait() != rotation.isPortrait())
		{
			if(rotation.isPortrait())
			{
				if(this.m_IsRevertingTransitionDrawable)
					this.m_SyncAsyncSwitchDrawable.reverseTransition(100);
				else
					this.m_SyncAsyncSwitchDrawable.startTransition(100);
			}
			else
			{
				if(this.m_IsRevertingTransitionDrawable)
					this.m_SyncAsyncSwitchDrawable.startTransition(100);
				else
					this.m_SyncAsyncSwitchDrawable.reverseTransition(100);
			}
		}
		// The buttons rotate on every change, including changes within the same orientation class.
		this.rotateView(this.m_SettingsMenuButton, rotation);
		this.rotateSyncAsyncSwitchButton(rotation);
	}


	// Called when entering capture mode.
	@Override
	protected boolean onEnter(CaptureMode prevMode, int flags)
	{
		HTCCamera cameraActivity = this.getCameraActivity();

		// Set default capture type
		this.setCaptureType(this.m_DefaultCaptureType);

		// The previous mode's type is only informative here, because forceEnter is true.
		// setCaptureType above switches controllers only when the state is already Entered;
		// otherwise it just records the default type that is entered here.
		SplitCaptureType prevType = (prevMode != null ? prevMode.splitCaptureType.getValue() : null);
		boolean isSuccess = this.enterCaptureType(prevType, this.splitCaptureType.getValue(), true, flags);
		this.updateSupportStates();
		this.updateSyncAsyncButtonEnabled();
		this.updateSyncAsyncButtonIcon();

		// Listeners are attached only after a successful entry; onExit removes them
		// unconditionally.
		if (isSuccess)
		{
			cameraActivity.settingsMenuState.addChangedCallback(this.m_SettingsMenuStateChangedCallback);
			cameraActivity.isCaptureUIOpen.addChangedCallback(this.m_IsCaptureUIOpenChangedCallback);

			if(this.m_SyncAsyncSwitchButton != null)
			{
				this.m_SyncAsyncSwitchButton.setOnClickListener(this.m_SyncAsyncButtonClickListener);
			}

			if(this.m_SettingsMenuButton != null)
			{
				this.m_SettingsMenuButton.setOnClickListener(this.m_SettingsButtonClickListener);
			}
		}

		return isSuccess;
	}


	// Called when exiting capture mode.
	@Override
	protected void onExit(CaptureMode nextMode, int flags)
	{
		// A null next mode passes a null next type, which makes every branch of exitCaptureType
		// exit its controller.
		this.exitCaptureType(nextMode != null ? nextMode.splitCaptureType.getValue() : null, true, flags);
		if(nextMode != null)
		{
			// Leaving while on a split video type records SplitPhoto instead, so video is not the
			// stored type next time.
			switch(this.splitCaptureType.getValue())
			{
				case SplitVideo_6_Seconds:
				case SplitVideo_15_Seconds:
					this.setCaptureType(SplitCaptureType.SplitPhoto);
					break;
				default:
					break;
			}
		}
		// Entering again may show the instruction once more.
		this.m_ShownSplitCaptureInstruction = false;
		this.updateExpandMenuVisibility();

		if(this.m_RotationManager != null)
		{
			// Stop observing UI rotation changes
			this.m_RotationManager.fakeRotation.removeChangedCallback(this.m_FakeRotationChangedCallback);
			this.m_RotationManager.rotation.removeChangedCallback(this.m_RotationChangedCallback);
			this.m_RotationManager = null;
		}
		
		// Working ratios are reset, so the next entry uses the defaults rather than the last
		// divider position.
		this.m_SplitPrimaryRatioBottom = this.m_DefaultSplitPrimaryRatioBottom;
		this.m_SplitPrimaryRatioTop = this.m_DefaultSplitPrimaryRatioTop;

		HTCCamera cameraActivity = this.getCameraActivity();
		cameraActivity.settingsMenuState.removeChangedCallback(this.m_SettingsMenuStateChangedCallback);
		cameraActivity.isCaptureUIOpen.removeChangedCallback(this.m_IsCaptureUIOpenChangedCallback);
		if(this.m_SyncAsyncSwitchButton != null)
			this.m_SyncAsyncSwitchButton.setOnClickListener(null);
		if(this.m_SettingsMenuButton != null)
			this.m_SettingsMenuButton.setOnClickListener(null);

	}


	// Called when human-joint support state changed.
	void onHumanJointSupportStateChanged(SupportState state)
	{
		// Leaves human-joint capture only when that is the current type and support is not
		// SUPPORT.
		if(state != SupportState.SUPPORT && this.splitCaptureType.equals(SplitCaptureType.HumanJointCapture))
		{
			LOG.E(this.TAG, "onHumanJointSupportStateChanged() - Human-joint mode is " + state + ", change to default capture type");
			this.setCaptureType(this.m_DefaultCaptureType);
		}
	}


	// Called when preview started.
	private void onPreviewStarted()
	{
		this.showAsyncSplitCaptureInstruction();

		// A preview start on the 15-second type without a pending recording start, with the
		// controller READY, means no recording is on its way, so the mode returns to SplitPhoto.
		if(this.state.equals(CaptureMode.State.Entered) && this.splitCaptureType.equals(SplitCaptureType.SplitVideo_15_Seconds) && this.m_SplitVideoController != null)
		{
			if(!this.m_IsStartingVideoRecording && this.m_SplitVideoController.captureState.equals(SplitVideoCaptureState.READY))
			{
				LOG.W(this.TAG, "onPreviewStarted() - Switch back to split photo mode");
				this.setCaptureType(SplitCaptureType.SplitPhoto);
			}
		}
	}


	// Called when ready for video recording.
	private void onReadyForVideoRecording()
	{
		// The pending-start flag is consumed once, whatever the outcome, so a later ready state
		// does not start a second recording.
		if(this.state.equals(CaptureMode.State.Entered) && this.splitCaptureType.equals(SplitCaptureType.SplitVideo_15_Seconds) && this.m_SplitVideoController != null && this.m_IsStartingVideoRecording)
		{
			this.m_IsStartingVideoRecording = false;
			// Recording starts only if prepareRecording succeeds; any failure or other capture
			// state returns to SplitPhoto.
			if(this.m_SplitVideoController.captureState.equals(SplitVideoCaptureState.READY))
			{
				LOG.W(this.TAG, "onReadyForVideoRecording() - Start split video recording");
				HTCCamera cameraActivity = this.getCameraActivity();
				if(cameraActivity.prepareRecording())
					cameraActivity.triggerRecord();
				else
				{
					LOG.E(this.TAG, "onReadyForVideoRecording() - Fail to start split video recording, switch back to split photo mode");
					this.setCaptureType(SplitCaptureType.SplitPhoto);
				}
			}
			else
			{
				LOG.E(this.TAG, "onReadyForVideoRecording() - Unknown split video capture state : " + this.m_SplitVideoController.captureState + ", switch back to split photo mode");
				this.setCaptureType(SplitCaptureType.SplitPhoto);
			}
		}
	}
	
	// Called when split photo capture state changed.
	private void onSplitPhotoStateChanged(PropertyChangeEventArgs<ISplitPhotoController.SplitPhotoState> e)
	{
		// Video mode is offered only after the first half is captured and withdrawn while a
		// picture is being taken; other photo states leave it unchanged.
		if(this.state.equals(CaptureMode.State.Entered) && this.splitCaptureType.equals(SplitCaptureType.SplitPhoto) && !this.m_removeSplitVideoMode)
		{
			if(e.newValue.equals(ISplitPhotoController.SplitPhotoState.FirstCaptureReady))
			{
				this.isVideoModeSupported.setValue(this.propertyOwnerKey, true);
			}
			else if(e.newValue.equals(ISplitPhotoController.SplitPhotoState.TakingPicture))
			{
				this.isVideoModeSupported.setValue(this.propertyOwnerKey, false);
			}
		}
	}


	// [Interface-Handler] Called when video recording button released.
	protected boolean onVideoRecordingButtonReleased()
	{
		// Only SplitPhoto turns a record-button release into a split video start; every other type
		// returns false and leaves the event unhandled.
		if(this.splitCaptureType.equals(SplitCaptureType.SplitPhoto))
		{
			// Change to split video
			this.setCaptureType(SplitCaptureType.SplitVideo_15_Seconds);
			// setCaptureType returns nothing and can refuse or fail, so the type is checked
			// afterwards to see whether the switch happened.
			if(this.splitCaptureType.equals(SplitCaptureType.SplitVideo_15_Seconds))
				this.m_IsStartingVideoRecording = true;
			else
			{
				this.m_IsStartingVideoRecording = false;
				LOG.E(this.TAG, "onVideoRecordingButtonReleased() - Fail to change to split video");
				return false;
			}
			return true;
		}
		return false;
	}


	// [Internal] Rotate sync async switch button according UI rotation.
	private void rotateSyncAsyncSwitchButton(UIRotation rotation)
	{
		// Only rotate for Chinese languages when China Sense feature is supported
		if ( FeatureConfig.isSupportChinaSenseFeature() && (Util.getChinaLanguage() == Util.ChinaSenseLanguage.SimplifiedChinese || Util.getChinaLanguage() == Util.ChinaSenseLanguage.TraditionalChinese) )
		{
			// In every other case the sync/async button keeps its current rotation.
			this.rotateView(m_SyncAsyncSwitchButton, rotation);
		}
	}


	// [Interface-Handler] Callback for SettingsMenuState property changed.
	private final PropertyChangedCallback<UIState> m_SettingsMenuStateChangedCallback = new PropertyChangedCallback<UIState>()
	{
		@Override
		public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e)
		{
			// Settings menu changes re-check the expand menu's visibility.
			SplitCaptureMode.this.updateExpandMenuVisibility();
		}
	};
	// [Interface-Handler] Callback for PrimaryRatio property changed.
	private final com.htc.camera2.base.PropertyChangedCallback<Float> m_PrimaryRatioChangedCallback = new com.htc.camera2.base.PropertyChangedCallback<Float>()
	{
		@Override
		public void onPropertyChanged(Object sender, PropertyKey<Float> key, PropertyChangeEventArgs<Float> e)
		{
			// Any change of the primary ratio closes the instruction toast.
			CloseableHandle.close(SplitCaptureMode.this.m_BubbleToastHandle);
		}
	};

	// [Interface-Handler] Callback for FakeRotation property changed.
	private final PropertyChangedCallback<UIRotation> m_FakeRotationChangedCallback = new PropertyChangedCallback<UIRotation>()
	{
		@Override
		public void onPropertyChanged(Property<UIRotation> property, PropertyChangedEventArgs<UIRotation> e)
		{
			UIRotation rotation;
			// When the fake rotation is cleared, the change goes from the old fake rotation to the
			// real one; when it is set, from the real rotation to the new fake one. Nothing
			// happens when the two match.
			if(e.newValue == null)
			{
				rotation = e.oldValue;
				if (rotation != SplitCaptureMode.this.m_RotationManager.rotation.getValue())
					SplitCaptureMode.this.onUIRotationChanged(rotation, SplitCaptureMode.this.m_RotationManager.rotation.getValue());
			}
			else
			{
				rotation = e.newValue;
				if (rotation != SplitCaptureMode.this.m_RotationManager.rotation.getValue())
					SplitCaptureMode.this.onUIRotationChanged(SplitCaptureMode.this.m_RotationManager.rotation.getValue(), rotation);
			}
		}
	};
	// [Interface-Handler] Callback for Rotation property changed.
	private final PropertyChangedCallback<UIRotation> m_RotationChangedCallback = new PropertyChangedCallback<UIRotation>()
	{
		@Override
		public void onPropertyChanged(Property<UIRotation> property, PropertyChangedEventArgs<UIRotation> e)
		{
			// Real rotation changes are ignored while a fake rotation is active, because the fake
			// rotation drives the UI.
			if(SplitCaptureMode.this.m_RotationManager.fakeRotation.isValueEquals(null))
				SplitCaptureMode.this.onUIRotationChanged(e.oldValue, e.newValue);
		}
	};
	// [Interface-Handler] Callback for IsCaptureUIOpen property changed.
	private final PropertyChangedCallback<Boolean> m_IsCaptureUIOpenChangedCallback = new PropertyChangedCallback<Boolean>()
	{
		@Override
		public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
		{
			SplitCaptureMode.this.updateExpandMenuVisibility();
		}
	};
	// [Interface-Handler] Callback of View.onClick() for sync async button.
	private View.OnClickListener m_SyncAsyncButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			SplitCaptureMode.this.onSyncAsyncButtonPressed();
		}
	};
	// [Interface-Handler] Callback of View.onClick() for settings menu button.
	private View.OnClickListener m_SettingsButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			LOG.V(SplitCaptureMode.this.TAG, "onClick() - settings menu button clicked");
			// The settings dialog is looked up on every click; without one the click does nothing.
			ISettingsDialog settingsDialog = SplitCaptureMode.this.getCameraActivity().getComponentManager().getComponent(ISettingsDialog.class);
			if(settingsDialog != null)
				settingsDialog.showSettingsDialog(0);
		}
	};

	/**
	 * Rotate specific view with default animation duration.
	 * @param view View instance.
	 * @param toRotation Rotation to.
	 */
	protected final void rotateView(View view, UIRotation toRotation)
	{
		// Uses a 400 ms animation and no completion callback.
		this.rotateView(view, toRotation, 400, null);
	}
	/**
	 * Rotate specific view.
	 * @param view View instance.
	 * @param toRotation Rotation to.
	 * @param duration Duration of animation.
	 * @param completionCallback Callback to notify completion of animation or null.
	 */
	protected final void rotateView(View view, UIRotation toRotation, int duration, Runnable completionCallback)
	{
		if (view != null)
		{
			// Takes the short way round. Example: from 350 to 0 the difference is 350, so the
			// start becomes -10 and the view turns 10 degrees. From 0 to 270, the target becomes
			// -90.
			float toDegree = toRotation.getSurfaceDegrees();
			float fromDegree = view.getRotation();

			// handling  the switching from 359 to 0
			if (Math.abs(toDegree - fromDegree) > 180)
			{
				if (toDegree > fromDegree)
				{
					toDegree -= 360;
				}else
				{
					fromDegree -= 360;
				}
			}		
			this.rotateView(view, fromDegree, toDegree, duration, completionCallback);
		}
	}
	/**
	 * Rotate specific view.
	 * @param view View instance.
	 * @param fromDegree Degree to rotate from.
	 * @param toDegree Degree to rotate to.
	 * @param duration Duration of animation.
	 * @param completionCallback Callback to notify completion of animation or null.
	 */
	protected final void rotateView(View view, float fromDegree, float toDegree, int duration, Runnable completionCallback)
	{
		if(view == null)
			return;
		ViewPropertyAnimator animator = view.animate();
		// The start angle is set explicitly, because the shortest-path adjustment may give a value
		// that differs from the view's current rotation.
		view.setRotation(fromDegree);
		animator.rotation(toDegree);
		animator.setDuration(duration);
		if(completionCallback != null)
		{
			if(duration > 0)
			{
				// The completion callback runs from onAnimationEnd only when the animation has a
				// positive duration.
				animator.setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}
					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}
					@Override
					public void onAnimationEnd(Animator animation)
					{
						completionCallback.run();
					}
					@Override
					public void onAnimationCancel(Animator animation)
					{
					}
				});
			}
			else
				view.clearAnimation();
		}
		animator.start();
	}

	// [Internal] Set capture type.
	public void setCaptureType(SplitCaptureType type)
	{
		// Thread check comes first. Changes are then ignored while releasing or released, for a
		// null type, and when the type is unchanged.
		this.threadAccessCheck();
		if(this.state.equals(CaptureMode.State.Releasing) || this.state.equals(CaptureMode.State.Released))
		{
			LOG.E(this.TAG, "setCaptureType() - Capture mode is released");
			return;
		}
		else if(type == null)
		{
			LOG.E(this.TAG, "setCaptureType() - No capture type");
			return;
		}
		else if(this.splitCaptureType.equals(type))
		{
			LOG.V(this.TAG, "setCaptureType() - Change to same type");
			return;
		}
		
		LOG.V(this.TAG, "setCaptureType(", type, ")");

		if(this.state.equals(CaptureMode.State.Entered))
		{
			HTCCamera cameraActivity = this.getCameraActivity();
			// The preview is restarted in the finally block only if it was starting or running
			// before the switch.
			boolean needRestartPreview = cameraActivity.isPreviewStarting.getValue() || cameraActivity.isPreviewStarted.getValue();
			if(needRestartPreview)
			{
				cameraActivity.stopPreview();
			}
			// Cover preview while switching capture type
			if (!CloseableHandle.isValid(this.m_PreviewCoverHandle) && this.m_Viewfinder != null)
			{
				this.m_PreviewCoverHandle = this.m_Viewfinder.showPreviewCover(0);
			}
			try
			{
				// Exits with flags 2 and no force. The current type is then passed as the previous
				// one, so enterCaptureType skips nothing.
				this.exitCaptureType(type, false, 2);
				if(this.enterCaptureType(this.splitCaptureType.getValue(), type, false, 0))
				{
				}
				else
				{
					LOG.E(this.TAG, "setCaptureType() - Fail to enter capture type, enter previous capture type");
					// On failure the old type is entered again. The cover is closed, and the
					// method returns before the property and settings change, so the old type
					// stays recorded.
					if (!this.enterCaptureType(null, this.splitCaptureType.getValue(), false, 0))
						LOG.E(this.TAG, "setCaptureType() - Fail to enter previous capture type");
					CloseableHandle.close(this.m_PreviewCoverHandle);
					return;
				}
			}
			finally
			{
				// Runs on both the success and the failure path.
				if(needRestartPreview)
				{
					cameraActivity.startPreview(false);
				}
			}
		}
		// Reached after a successful switch, or directly when the mode is not entered, in which
		// case only the recorded type changes.
		this.splitCaptureType.setValue(this.propertyOwnerKey, type);
		this.getCustomSettings().set("split-capture-type", type);
		this.updateSupportStates();
		this.updateSyncAsyncButtonEnabled();
		this.updateSyncAsyncButtonIcon();
	}

	// [Interface-Handler]
	@Override
	protected void prepareEffectContext(EffectContext effectContext)
	{
		effectContext.setFlags(10);
	}

	// Set value of property.
	@Override
	public <TValue> boolean setProperty(PropertyKey<TValue> key, TValue value)
	{
		// Setting a working ratio only updates the field; a controller receives it on its next
		// entry.
		if(key == PROPERTY_DEFAULT_CAPTURE_TYPE)
			this.m_DefaultCaptureType = ((SplitCaptureType)value);
		else if(key == PROPERTY_DEFAULT_SPLIT_PRIMARY_RATIO_BOTTOM)
			this.m_DefaultSplitPrimaryRatioBottom = ((Float)value).floatValue();
		else if(key == PROPERTY_DEFAULT_SPLIT_PRIMARY_RATIO_TOP)
			this.m_DefaultSplitPrimaryRatioTop = ((Float)value).floatValue();
		else if(key == PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM)
			this.m_SplitPrimaryRatioBottom = ((Float)value).floatValue();
		else if(key == PROPERTY_SPLIT_PRIMARY_RATIO_TOP)
			this.m_SplitPrimaryRatioTop = ((Float)value).floatValue();
		else
			return super.setProperty(key, value);
		// True means this mode handled the key; other keys return the base result.
		return true;
	}


	// [Internal] Set sync async button enabled or not.
	private void setSyncAsyncButtonEnabled(boolean enabled)
	{
		if(this.m_SyncAsyncSwitchButton != null)
			this.m_SyncAsyncSwitchButton.setEnabled(enabled);
	}


	// [Internal] Show instruction of async split capture.
	private void showAsyncSplitCaptureInstruction()
	{
		// Shows at most once per flag cycle, and only while entered.
		if(!this.state.equals(CaptureMode.State.Entered) || this.m_ShownSplitCaptureInstruction)
			return;

		if(this.splitCaptureType.getValue() == SplitCaptureType.SplitPhoto)
		{
			if(this.m_BubbleToastManager == null)
			{
				this.m_BubbleToastManager = this.getCameraActivity().getComponentManager().getComponent(IBubbleToastManager.class);
			}
			if(this.m_BubbleToastManager != null)
			{
				CloseableHandle.close(this.m_BubbleToastHandle);
				// Any earlier toast is closed before the new one is shown and aligned to the
				// divider.
				this.m_BubbleToastHandle = this.m_BubbleToastManager.showBubbleToast(R.string.split_capture_instruction, 1);
				this.updateBubbleToastAlignMode();
			}
			else
				LOG.W(this.TAG, "enter - No IBubbleToastManager interface");
			// The flag is set even when no toast manager exists, so no later attempt is made until
			// the flag is cleared.
			m_ShownSplitCaptureInstruction = true;
		}
	}
	

	/**
	 * Show or hide UI component with animation and default duration.
	 * @param view Target view.
	 * @param visible True to show, False to hide.
	 * @param animation True to use animation, False to change state immediately.
	 */
	protected void showUI(View view, boolean visible, boolean animation)
	{
		this.showUI(view, visible, animation, null);
	}
	/**
	 * Show or hide UI component with animation and default duration.
	 * @param view Target view.
	 * @param visible True to show, False to hide.
	 * @param animation True to use animation, False to change state immediately.
	 * @param completionCallback Callback to notify completion of animation or null.
	 */
	protected void showUI(View view, boolean visible, boolean animation, final Runnable completionCallback)
	{
		// true selects a 400 ms fade and false an immediate change.
		this.showUI(view, visible, animation ? 400 : 0, completionCallback);
	}
	/**
	 * Show or hide UI component with animation and custom duration.
	 * @param view Target view.
	 * @param visible True to show, False to hide.
	 * @param animationDuration Duration of animation.
	 * @param completionCallback Callback to notify completion of animation or null.
	 */
	protected void showUI(View view, boolean visible, int animationDuration, final Runnable completionCallback)
	{
		// When the view already has the requested visibility, nothing happens and
		// completionCallback is not run.
		this.threadAccessCheck();

		if(view == null)
			return;

		if(visible)
		{
			// Visibility is set before fading in from alpha 0 to 1, so the animation is drawn on a
			// visible view.
			if(view.getVisibility() != View.VISIBLE)
			{
				view.setVisibility(View.VISIBLE);
				if(animationDuration > 0)
				{
					// The callback runs only when the fade ends, not immediately.
					Animation ani = AnimationManager.showAlphaAnimation(view, 0, 1, 0, animationDuration);
					if(completionCallback != null)
					{
						ani.setAnimationListener(new Animation.AnimationListener()
						{
							@Override
							public void onAnimationStart(Animation animation)
							{
								// Nothing to do
							}
							@Override
							public void onAnimationRepeat(Animation animation)
							{
								// Nothing to do
							}
							@Override
							public void onAnimationEnd(Animation animation)
							{
								// Notify for visible
								completionCallback.run();
							}
						});
					}
				}
				else
				{
					view.clearAnimation();
					if(completionCallback != null)
						completionCallback.run();
				}
			}
		}
		else
		{
			if(view.getVisibility() == View.VISIBLE)
			{
				// INVISIBLE keeps the view's layout space while the fade-out plays.
				view.setVisibility(View.INVISIBLE);
				if(animationDuration > 0)
				{
					Animation ani = AnimationManager.showAlphaAnimation(view, 1, 0, 0, animationDuration);
					if(completionCallback != null)
					{
						ani.setAnimationListener(new Animation.AnimationListener()
						{
							@Override
							public void onAnimationStart(Animation animation)
							{
								// Nothing to do
							}
							@Override
							public void onAnimationRepeat(Animation animation)
							{
								// Nothing to do
							}
							@Override
							public void onAnimationEnd(Animation animation)
							{
								// Notify for invisible
								completionCallback.run();
							}
						});
					}
				}
				else
				{
					view.clearAnimation();
					if(completionCallback != null)
						completionCallback.run();
				}
			}
		}
	}

	// [Internal]
	private void updateBubbleToastAlignMode()
	{
		// Aligns only a live toast while split capture is active. Example: a centre ratio of 0.3
		// gives ALIGN_TOP and ALIGN_BOTTOM as the second and fourth modes; 0.7 gives AUTO for all
		// four.
		if(!CloseableHandle.isValid(this.m_BubbleToastHandle) || this.m_SplitPhotoController == null || !this.m_SplitPhotoController.isSplitCaptureActive.getValue())
			return;

		// Get primary ratio
		float centerRatio = this.m_SplitPhotoController.getProperty(ISplitCaptureController.PROPERTY_SPLIT_PRIMARY_RATIO);

		// Set align mode
		// 0<|---------Y0--------| | |---------Y2--------|>1
		//   |----Main-----------| | |----Sub------------|
		//   |-------------------| 0 |-------------------|
		//   |-------------------| 1 |-------------------|
		//   |----Sub------------| | |----Main-----------|
		// 0<|---------Y0--------| | |---------Y2--------|>1
		this.m_BubbleToastManager.setAlignMode(
				this.m_BubbleToastHandle,
				IBubbleToastManager.ToastAlignMode.AUTO,
				(centerRatio > 0.5) ? IBubbleToastManager.ToastAlignMode.AUTO : IBubbleToastManager.ToastAlignMode.ALIGN_TOP,
				IBubbleToastManager.ToastAlignMode.AUTO,
				(centerRatio > 0.5) ? IBubbleToastManager.ToastAlignMode.AUTO : IBubbleToastManager.ToastAlignMode.ALIGN_BOTTOM);
	}


	// [Internal]
	private void updateSyncAsyncButtonIcon()
	{
	}


	// [Internal]
	private void updateSyncAsyncButtonEnabled()
	{
		// Does nothing unless the mode is entered.
		if(!this.state.equals(CaptureMode.State.Entered) || this.splitCaptureType == null)
			return;

		switch(this.splitCaptureType.getValue())
		{
			case SplitPhoto:
				// In SplitPhoto the button is disabled until the first half is captured; without a
				// photo controller the general checks below decide.
				if(this.m_SplitPhotoController != null && this.m_SplitPhotoController.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE) != ISplitPhotoController.SplitPhotoState.FirstCaptureReady)
				{
					this.setSyncAsyncButtonEnabled(false);
					return;
				}
				break;
			case SplitVideo_6_Seconds:
			case SplitVideo_15_Seconds:
				// Both split video types always disable the button.
				this.setSyncAsyncButtonEnabled(false);
				return;
			default:
				break;
		}

		HTCCamera cameraActivity = this.getCameraActivity();
		// Otherwise the button is enabled only when both recording and picture taking are Ready.
		switch(cameraActivity.recordingState.getValue())
		{
			case Ready:
				switch(cameraActivity.takingPictureState.getValue())
				{
					case Ready:
						this.setSyncAsyncButtonEnabled(true);
						break;
					default:
						this.setSyncAsyncButtonEnabled(false);
						break;
				}
				break;
			default:
				this.setSyncAsyncButtonEnabled(false);
				break;
		}
	}


	// [Internal]
	private void updateExpandMenuVisibility()
	{
		// With no type property the expand menu is hidden at once, without animation.
		if(this.splitCaptureType == null)
		{
			this.showUI(this.m_ExpandMenu, false, false);
			LOG.V(this.TAG, "updateExpandMenuVisibility() - splitCaptureType is null. Hide user interface.");
		}
		// Hide views when not entered or entering
		else if(this.state.getValue() != CaptureMode.State.Entered && this.state.getValue() != CaptureMode.State.Entering)
		{
			this.showUI(this.m_ExpandMenu, false, false);
			LOG.V(this.TAG, "updateExpandMenuVisibility() - not entered/entering yet. Hide user interface.");
		}
		else
		{
			HTCCamera cameraActivity = this.getCameraActivity();
			// Visible only when the capture UI is open and the settings menu is Closed. It fades
			// in when shown and hides immediately.
			boolean isVisible = cameraActivity.isCaptureUIOpen.getValue();
			if(isVisible)
				isVisible = (cameraActivity.settingsMenuState.getValue() == UIState.Closed);
			this.showUI(this.m_ExpandMenu, isVisible, isVisible);
			LOG.V(this.TAG, "updateExpandMenuVisibility() - isVisible = "+isVisible);
		}
	}


	// [Internal]
	private void updateSupportStates()
	{
		// Nothing changes until a type is set.
		if(this.splitCaptureType.isNull())
			return;

		switch(this.splitCaptureType.getValue())
		{
			case SplitPhoto:
				this.isPhotoModeSupported.setValue(this.propertyOwnerKey, true);
				// While the disable flag is set, video support is left as initialize set it
				// (false) for every type.
				if(!m_removeSplitVideoMode)
				{
					this.isVideoModeSupported.setValue(this.propertyOwnerKey, true);
				}
				this.isDualCameraMode.setValue(this.propertyOwnerKey, false);
				break;
			case SplitVideo_6_Seconds:
			case SplitVideo_15_Seconds:
				this.isPhotoModeSupported.setValue(this.propertyOwnerKey, false);
				if (!m_removeSplitVideoMode)
				{
					this.isVideoModeSupported.setValue(this.propertyOwnerKey, true);
				}
				this.isDualCameraMode.setValue(this.propertyOwnerKey, false);
				break;
			case HumanJointCapture:
			case DualCamera:
			case SplitDualCamera:
				this.isPhotoModeSupported.setValue(this.propertyOwnerKey, true);
				if (!m_removeSplitVideoMode)
				{
					this.isVideoModeSupported.setValue(this.propertyOwnerKey, true);
				}
				this.isDualCameraMode.setValue(this.propertyOwnerKey, true);
				break;
			default:
				break;

		}
	}
}
