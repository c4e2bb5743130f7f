/*
 * Builds and refreshes the camera settings list. initializeMenuItems creates the top-level items
 * and their child lists for the current settings object, camera mode, camera type and global flag,
 * and skips the rebuild when none of these changed. updateItemContents makes every item visible,
 * then lets the update helpers hide or disable items according to capture mode, effects, scenes
 * and feature controllers. A final pass hides items whose global flag does not match. Clicks are
 * routed by item id before reaching the base list, and geo tagging runs through two permission
 * actions plus pause, resume and rotation callbacks that share the deferred-permission flags.
 */
package com.htc.camera2.menu;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.CameraConfigFileReader;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraStartMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.IVoiceHfmClient;
import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.R;
import com.htc.camera2.Reference;
import com.htc.camera2.Resolution;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.AutoFaceCaptureController;
import com.htc.camera2.component.ContinuousBurstController;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.NegativeEffect;
import com.htc.camera2.effect.NoneEffect;
import com.htc.camera2.effect.SmartSceneDetectorScene;
import com.htc.camera2.hyperlapsevideo.IHyperlapseVideoController;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.StorageEventArgs;
import com.htc.camera2.location.ILocationManager;
import com.htc.camera2.panorama.IPanoramaController;
import com.htc.camera2.panorama.IPanoramaPlusController;
import com.htc.camera2.panorama.PanoramaType;
import com.htc.camera2.permission.PermissionUtil;
import com.htc.camera2.photopattern.IPhotoBoothController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.IPhotoLabUI;
import com.htc.camera2.rawphoto.IRawPhotoController;
import com.htc.camera2.rawphoto.ProPhotoType;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.shoppingcamera.IShoppingCameraController;
import com.htc.camera2.slowmotionvideo.ISlowmotionVideoController;
import com.htc.camera2.splitcapture.ISplitPhotoController;
import com.htc.camera2.splitcapture.ISplitVideoController;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ui.ISettingsDialog;
import com.htc.camera2.zoe.IZoeController;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib3.media.HtcMediaRecorderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings list bound to one HTCCamera activity. The items in m_Items are rebuilt only when the
 * settings instance, camera mode, camera type or global flag differ from the last successful
 * build, and updateItemContents must follow a successful initializeMenuItems because it walks
 * m_Items.
 */
public class SettingsMenu extends MenuListView
{
	
	///////////////////////////////////////////////////////////////////////
	//  Class Constants Definition
	///////////////////////////////////////////////////////////////////////
    
    /**
     * True if the simple camera feature is enabled.
     */
	public final static boolean m_SimpleCameraFlag = FeatureConfig.isSimpleCamera();
	
	
	///////////////////////////////////////////////////////////////////////
	//  Private Members
	///////////////////////////////////////////////////////////////////////
    private MenuItem                                    m_AddCameraMenuItem;
	private MenuItem                                 	m_AutoCaptureItem;
	private MenuItem                                    m_CameraHwKeyItem;
	private MenuItem                                    m_CameraTypeItem;
	private MenuItem                                    m_CaptureModeItem;
	/**
	 * Fetched lazily in initializeMenuItems. While it is null, updateItemContents leaves the
	 * photo, video and Zoe mode flags false and the add-camera limit check is skipped.
	 */
	private ICaptureModeManager                         m_CaptureModeManager;
	private MenuItem                                    m_CaptureOptionsMenuitem;
	private MenuItem                                    m_ContinuousBurstAutoReviewItem;
	private MenuItem                                    m_ContinuousBurstItem;
	private MenuItem                                    m_ContinuousBurstLimitedItem;
	private MenuItem                                    m_ShutterSoundItem;
	private MenuItem                                    m_EdgeSensorKeyItem;
    /**
     * Cases 52 and 54 in onMenuItemClicked act on scenes only when this header is non-null.
     */
    private SceneMenuItem                               m_ExpendedPhotoSceneHeaderMenuItem;
    private MenuItem                                    m_ExpendedVideoSceneHeaderMenuItem;
    /**
     * Taken from the camera thread's component manager, not the activity's. The HD audio and video
     * stabilization checks dereference it whenever their items exist.
     */
    private ICaptureResolutionManager                   m_ResolutionManager;
	private IEffectManager                              m_EffectManager;
	private MenuItem                                    m_FrontWhiteBalanceItem;
	private MenuItem                                    m_VoiceCaptureItem;
	/**
	 * Looked up again at the end of each build. When it is null, the voice capture item is
	 * disabled in updateDisabledItems and no client state is pushed into it.
	 */
	private IVoiceHfmClient                             mVoiceHfmClient;
	/**
	 * Keeps the voice capture item in step with the client's "VoiceClientStatus" property by
	 * passing each new state to updateVoiceCaptureItem.
	 */
	private DynamicPropertyChangedListener<IVoiceHfmClient.VoiceClientState>  m_VoiceClientStateDynamicListner;

	private MenuItem                                    m_FrontReviewDurationItem;
	private MenuItem                                    m_GeoTagOffMenuItem;
	private MenuItem                                    m_AutoFiveShotsItem;
	private HTCCamera                                   m_CameraActivity;
    private MenuItem                                    m_ImageAdjustmentItem;
    private IUFocusController                           m_UFocusController;
    private MenuItem                                    m_ZoeMenuItem;
    private IRawPhotoController                         m_RawPhotoController;
    /**
     * Besides handling storage add and remove events, a non-null value marks that the storage
     * callbacks are already registered, so later rebuilds do not register them again.
     */
    private EventHandler<StorageEventArgs>              m_SdCardEventHandler;
    private ILocationManager                            m_LocationManager;
    private MenuItem                                    m_MainReviewDurationItem;
    private MenuItem                                    m_MainWhiteBalanceItem;
    private MenuItem                                    m_ObjectTrackingItem;
	private MenuItem                                 	m_PhotoResolutionMenuItem;
	private MenuItem                                 	m_PhotoSizeModeMenuItem;
	private ArrayList<MenuItem>                         m_PhotoSceneItems                   = new ArrayList<MenuItem>();
	private ArrayList<MenuItem>                         m_ManualSceneItems                  = new ArrayList<MenuItem>();
	/**
	 * Top-level list handed to setItems. updateItemContents resets the visibility of every entry,
	 * and the last loop of updateDisabledItems filters it by the global flag.
	 */
	private ArrayList<MenuItem>                         m_Items;
	/**
	 * Last remembered photo scenes, one per camera. applyLastPhotoScene chooses by camera type and
	 * falls back to the first listed scene when the chosen slot is null.
	 */
	private EffectBase                                  m_LastFrontCameraPhotoScene         = null;
	private EffectBase                                  m_LastMainCameraPhotoScene          = null;
	private EffectBase                                  m_LastVideoScene                    = null;
	private MenuItem                                    m_ResetToDefaultItem;
	private ArrayList<MenuItem>                         m_VideoSceneItems                   = new ArrayList<MenuItem>();
	private MenuItem                                    m_VideoResolutionMenuItem;
	/**
	 * True when the list shows global settings. Items whose isGlobalSettings() differs from this
	 * value are hidden at the end of updateDisabledItems, whatever the earlier checks decided.
	 */
	private boolean                                     m_IsGlobal;
 	/**
 	 * Set before items are built and cleared again when no camera controller is available, so the
 	 * next initializeMenuItems call retries instead of returning early.
 	 */
 	private boolean                                     m_IsItemInitialized;
 	/**
 	 * Guards the self-timer callback so it is added to the activity only once across rebuilds.
 	 */
 	private boolean                                     m_IsSelfTimerCallbackAdded;
    /**
     * Cache key of the last build. The settings object is compared by reference, so a new
     * CameraSettings instance forces a rebuild even when its values are the same.
     */
    private CameraSettings								m_TargetSettings;
    /**
     * Written by GeoTagItemPressedAction from the platform rationale check. showPermissionDialog
     * reads it to choose between opening the permission dialog and simply turning geo tagging off.
     */
    private boolean                                     mShouldShowRequestPermissionRationale = true;
    /**
     * Set when a location permission denial arrives while the activity is paused.
     * showPermissionDialog consumes it once, after resume, on preview start or rotation.
     */
    private boolean										mShouldShowRequestPermissionRationaleLater = false;
    private CameraMode                                  m_TargetCameraMode;
    private CameraType                                  m_TargetCameraType;
	private GeoTagItemPressedAction						mGeoTagItemPressedAction;
	private GeoTagOffItemPressedAction					mGeoTagOffItemPressedAction;
	/**
	 * Set when the user is sent to the app details screen. The resume handler clears it and
	 * re-reads the location permissions to decide the geo tagging value.
	 */
	private boolean                                     mCheckGeoTagAgain = false;
	/**
	 * Distinguishes a direct tap on the geo tag item from other permission results.
	 * onPermissionGranted toggles the setting only when this is true, then clears it.
	 */
	private boolean                                     mGeoTagClicked = false;
	private DynamicPropertyChangedListener<Boolean>     m_GeoTagDynamicPropertyChangedListner;
	/**
	 * Rotation recorded when the activity pauses. The preview-start callback shows a deferred
	 * permission dialog only when this rotation was landscape.
	 */
	private UIRotation                                  mPrevRotation;
	/**
	 * Capture-mode support flags copied from the current capture mode at the start of each
	 * updateItemContents. All are false when there is no capture mode manager or no capture mode.
	 */
	boolean 											m_isPhotoModeSupported;
	boolean												m_isVideoModeSupported;
	boolean                                             m_isZoeMode;
	/**
	 * Snapshot taken in initializeMenuItems. It decides whether the video resolution and geo tag
	 * items are created, and updateDisabledItems hides them again while it is true.
	 */
	boolean											    m_isSlowmotionVideoActive;
	private ISlowmotionVideoController					m_SlowmotionVideoController;
    /**
     * True when the geo tag dialog was opened from the geo-tag-off item. The dialog's positive
     * button then also opens the location settings.
     */
    private boolean                                     m_IsGeotaoOff;
	private MenuItem                                    m_TapToCaptureItem;
	private MenuItem                                    m_TapToCaptureFrontItem;
	private MenuItem                                    m_FaceDetectionItem;
    private MenuItem                                    m_AutoFocusItem;
	/**
	 * Two slots refreshed by case 33 of onMenuItemClicked. Each slot is null-checked, so either
	 * may stay empty.
	 */
	private MenuItem[]  								m_ContinuousAutoFocusItems = new MenuItem[2];
	private IStorageManager                             m_StorageManager;
    private MenuItem                                    m_StorageItem;
	private MenuItem                                    m_SlowMotionItem;
	private MenuItem                                    m_HdAudioItem;
	private MenuItem                                    m_MainVideoDISMenuItem;
	private MenuItem                                    m_LockAFInVideoMenuItem;
	private MenuItem                                    m_GridMenuItem;
	private MenuItem                                    m_SaveMirrorImageItem;
	private MenuItem                                    m_ShowGlobalSettingsItem;
	private MenuItem                                    m_SlowMotionMenuItem;
	private MenuItem                                    m_TouchAutoExposureMenuItem;
	private MenuItem                                    m_GeoTagMenuItem;
	private MenuItem                                    m_FrontFaceBeautifierMenuItem;
	private IShoppingCameraController                   m_ShoppingCameraController;
	private MenuItem                                    m_SmileCaptureItem;
	private MenuItem                                    m_TipsHelpItem;
	private MenuItem                                    m_VolumeKeyItem;
	private MenuItem 									m_FaceBeautifyMenuItem;
	
	///////////////////////////////////////////////////////////////////////
	//  Constructor of SettingsMenu
	///////////////////////////////////////////////////////////////////////
	public SettingsMenu(Context context, AttributeSet attrs)
	{
		// call super constructor
		super(context, attrs);

		// get Camera activity reference
		if (context instanceof HTCCamera)
		{
			// Every other member depends on this activity, so the cast comes first and a different
			// context type is rejected further down.
			m_CameraActivity = (HTCCamera)context;
	        m_EffectManager = m_CameraActivity.getComponentManager().getComponent(IEffectManager.class);
	        // Created once and reused for every tap on items 36 and 37, so their state, such as
	        // the rationale result, lasts across taps.
	        mGeoTagItemPressedAction = new GeoTagItemPressedAction(m_CameraActivity);
	        mGeoTagOffItemPressedAction = new GeoTagOffItemPressedAction(m_CameraActivity);
	        
	        // Remembers the rotation before pausing so the preview-start callback after resume can
	        // tell whether the screen was landscape.
	        m_CameraActivity.addEventHandler( HTCCamera.EVENT_PAUSING, new EventHandler<EventArgs>() {
				@Override
				public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
					mPrevRotation = m_CameraActivity.rotation.getValue();
				}

			});
	        
	        // After a trip to the app details screen, re-checks the location permissions. If none
	        // is missing, geo tagging is enabled and the item checked; otherwise both are turned
	        // off. The flag is cleared first, so this runs once per trip.
	        m_CameraActivity.addEventHandler( HTCCamera.EVENT_RESUMING, new EventHandler<EventArgs>() {
				@Override
				public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
					if ( mCheckGeoTagAgain ) {
						mCheckGeoTagAgain = false;
						String[] permissionlist = PermissionUtil.getLostPermissions(m_CameraActivity, PermissionUtil.LOCATION_PERMISSIONS_LIST);
						// getLostPermissions returns null when no listed location permission is
						// missing.
						if ( permissionlist == null ) {
			            	CameraSettings settings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
			            	settings.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, true);
			            	updateGeoTagMenuItem( true );
						} else {
			            	CameraSettings settings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
			            	settings.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
			            	updateGeoTagMenuItem( false );
						}
					}
				}

			});
	        
	        // Fires on every change of isPreviewStarted, both start and stop. It only tries the
	        // deferred dialog when the last paused rotation was landscape, and
	        // showPermissionDialog still does nothing unless a denial was deferred.
	        m_CameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> args) {
					if ( mPrevRotation != null && mPrevRotation.isLandscape() ) {
						showPermissionDialog();
					}
				}});

	        IUIRotationManager ocm = m_CameraActivity.getComponentManager().getComponent(IUIRotationManager.class);
	        if ( null != ocm ) { 
	        	// On a UI rotation change, tries the deferred permission dialog, but only while
	        	// the preview is running.
	        	ocm.rotation.addChangedCallback(new PropertyChangedCallback<UIRotation>() {
					@Override
					public void onPropertyChanged(Property<UIRotation> property, PropertyChangedEventArgs<UIRotation> args) {
						if ( m_CameraActivity.isPreviewStarted.getValue() ) {
							showPermissionDialog();
						}
					}});
	        }
		}
		else
		{
			// Any context other than HTCCamera is refused, because the menu reads all its state
			// through the activity.
			throw new IllegalArgumentException();
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////
	//  Methods
	///////////////////////////////////////////////////////////////////////
	
	/**
	 * Initialize menu items.
	 * @param isGlobal True for global settings, false for normal settings in camera scenario.
	 */
	public boolean initializeMenuItems(boolean isGlobal)
	{
		// get settings
		CameraSettings settings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
		// These three values, together with isGlobal, form the cache key checked below.
		CameraMode cameraMode = m_CameraActivity.cameraMode.getValue();
		CameraType cameraType = m_CameraActivity.cameraType.getValue();
		
		// check settings
		if (m_IsItemInitialized)
		{
			// Early exit when nothing changed. For example, the same settings instance with Photo
			// mode, Main camera and isGlobal false returns true and leaves the current items
			// untouched.
			if (	m_TargetSettings == settings
				&&	m_TargetCameraMode == cameraMode
				&&	m_TargetCameraType == cameraType
				&&  m_IsGlobal == isGlobal)
			{
				m_IsGlobal = isGlobal;
				return true;
			}
			
			// settings changed
			LOG.W("SettingsMenu", "initializeMenuItems() - Settings, camera or mode has been changed, re-initialize items");
		}
		
		// save parameters
		m_IsItemInitialized = true;
		// The key is stored before building. If the build fails for lack of a camera controller,
		// m_IsItemInitialized is reset, so the stored key cannot cause a wrong early return.
		m_IsGlobal = isGlobal;
		m_TargetSettings = settings;
		m_TargetCameraMode = cameraMode;
		m_TargetCameraType = cameraType;
		
		// get interfaces
		if (m_CaptureModeManager == null)
			m_CaptureModeManager = m_CameraActivity.getComponentManager().getComponent(ICaptureModeManager.class);
		if (m_ResolutionManager == null)
			m_ResolutionManager = m_CameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
		if (m_LocationManager == null)
            m_LocationManager = m_CameraActivity.getComponentManager().getComponent(ILocationManager.class);
		if ( null == m_RawPhotoController ) {
            m_RawPhotoController = m_CameraActivity.getComponentManager().getComponent(IRawPhotoController.class);
        }
		if ( null == m_ShoppingCameraController ) {
			m_ShoppingCameraController = m_CameraActivity.getComponentManager().getComponent(IShoppingCameraController.class);
		}
		if (m_StorageManager == null)
	    {
			m_StorageManager = m_CameraActivity.getComponentManager().getComponent(IStorageManager.class);
	    }
		if ( null == m_SlowmotionVideoController ) {
			m_SlowmotionVideoController = m_CameraActivity.getComponentManager().getComponent(ISlowmotionVideoController.class);
		}
		// Read once per build. Changing slow-motion state later has no effect on which items exist
		// until the next rebuild.
		m_isSlowmotionVideoActive = m_SlowmotionVideoController != null && m_SlowmotionVideoController.isSlowmotionVideoActive.getValue();
		
        if (null != m_RawPhotoController
                && m_RawPhotoController.getProperty(IRawPhotoController.PROPERTY_IS_RAW_PHOTO_ENABLED)) {
        	
        }
        
		// check start mode
		CameraStartMode startMode = m_CameraActivity.getStartMode();
		// Registered once, on the first run that passes the early return.
		if ( !m_IsSelfTimerCallbackAdded ) {
		m_IsSelfTimerCallbackAdded = true;
		// A self-timer change re-runs updateAutoFocusRelatedItem, which ends by refreshing the
		// smile capture item, whose enabled state depends on the self timer.
		m_CameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_HAS_SELF_TIMER, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged( Object object, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e ) {
				updateAutoFocusRelatedItem();
			}
		} );
		}
		
		// update storage item when storage changes
		if(m_StorageManager != null && m_SdCardEventHandler == null)
	    {
			// Both a change of the storage list and a change of the current storage refresh the
			// storage item's visibility, enabled state and content.
			m_StorageManager.addPropertyChangedCallback(IStorageManager.PROPERTY_STORAGE_LIST, new com.htc.camera2.base.PropertyChangedCallback<List<IStorage>>() {
				@Override
				public void onPropertyChanged( Object object, PropertyKey<List<IStorage>> key, PropertyChangeEventArgs<List<IStorage>> e ) {
					updateStorgeItem();
				}
			} );
			
			m_StorageManager.addPropertyChangedCallback(IStorageManager.PROPERTY_STORAGE, new com.htc.camera2.base.PropertyChangedCallback<IStorage>() {

				@Override
				public void onPropertyChanged(Object object, PropertyKey<IStorage> key, PropertyChangeEventArgs<IStorage> e) {
					updateStorgeItem();
				}
			});
			
			m_SdCardEventHandler = new EventHandler<StorageEventArgs>() {
				@Override
				public void onEventReceived( Object sender, EventKey<StorageEventArgs> key, StorageEventArgs e )
				{
					// One handler instance is registered for both events, and this key check
					// limits the refresh to those two events.
					if ( key == IStorageManager.EVENT_STORAGE_ADDED || key == IStorageManager.EVENT_STORAGE_REMOVED )
					{
						updateStorgeItem();
					}
				}
			};
			m_StorageManager.addEventHandler( IStorageManager.EVENT_STORAGE_ADDED, m_SdCardEventHandler );
			m_StorageManager.addEventHandler( IStorageManager.EVENT_STORAGE_REMOVED, m_SdCardEventHandler );
	    }
		   
        // create menu items level 1
        ArrayList<MenuItem> itemsL1 = new ArrayList<MenuItem>();
        // Collects the children of the submenu header being built. It is cleared before each
        // header's children are added and then passed to that header with setItems.
        ArrayList<MenuItem> itemsL2 = new ArrayList<MenuItem>();
		

		
		// create non-global items
		if ( !m_IsGlobal ) {
			// check camera controller
		 	CameraController cc = m_CameraActivity.getCameraThread().getCameraController();
            // Without a camera controller the build is abandoned and false is returned. m_Items
            // keeps whatever the previous successful build set.
            if ( null == cc )
            {
                LOG.E("SettingsMenu", "No camera controller");
                m_IsItemInitialized = false;
                return false;
            }
            boolean isLiveFaceBeautySupported = cc.isLiveFaceBeautySupported();

			
			// Save-as-camera is left out in simple camera mode and service mode. Its id 59 makes
			// onMenuItemClicked create a user capture mode.
			if ( !m_SimpleCameraFlag && !m_CameraActivity.isServiceMode() )
			{
				m_AddCameraMenuItem = new MenuItem(m_CameraActivity, R.string.settings_save_as_camera, 0);
				m_AddCameraMenuItem.setId(59);
				itemsL1.add(m_AddCameraMenuItem);
			}

			
			// Live face beauty needs both a photo-capable start mode and controller support.
			if ( startMode.supportsPhotoMode && isLiveFaceBeautySupported ) {
				m_FaceBeautifyMenuItem = new CheckBoxPreferenceMenuItem(m_CameraActivity,
																		"pref_live_face_beautifier",
																		R.string.settings_live_facebeautify);
				itemsL1.add(m_FaceBeautifyMenuItem);
			}
				
			// continuous burst
			if ( !m_SimpleCameraFlag ) {
				// Continuous burst header with three checkbox children. The master child has id
				// 47, so toggling it calls updateContinuousCaptureItem, which enables the limited
				// and auto-review children only while burst is on.
				boolean isContinuousBurstSupported = ContinuousBurstController.isSupported( m_CameraActivity );
				if ( isContinuousBurstSupported ) {
					m_ContinuousBurstItem = new MenuItem(m_CameraActivity, R.string.settings_continuous_burst, 0);
					itemsL1.add(m_ContinuousBurstItem);
	
					// create sub items
					itemsL2.clear();				
						
					MenuItem continuousBurstItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_continuous_burst", R.string.settings_continuous_burst);
					continuousBurstItem.setId(47);
					itemsL2.add( continuousBurstItem );
						
					m_ContinuousBurstLimitedItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_continuous_burst_limit", R.string.settings_continuous_burst_limited);
					itemsL2.add( m_ContinuousBurstLimitedItem );
						
					m_ContinuousBurstAutoReviewItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_continuous_burst_auto_review", R.string.settings_continuous_burst_auto_review);
					itemsL2.add( m_ContinuousBurstAutoReviewItem );
						
					m_ContinuousBurstItem.setItems(itemsL2);
				}
					
                // Review duration items are created for both cameras, defaulting to "0s" for main
                // and "5s" for front. updateDisabledItems shows only the one that matches the
                // current camera type.
                if(!startMode.isServiceMode) {
				m_MainReviewDurationItem = new ListPreferenceMenuItem(m_CameraActivity, "pref_camera_review_duration_main", R.string.review_duration,
							R.array.pref_review_duration_values, R.array.pref_review_duration_choices, "0s");
				m_FrontReviewDurationItem = new ListPreferenceMenuItem(m_CameraActivity, "pref_camera_review_duration_front", R.string.review_duration,
							R.array.pref_review_duration_values, R.array.pref_review_duration_choices, "5s");
	
					itemsL1.add(m_MainReviewDurationItem);
					itemsL1.add(m_FrontReviewDurationItem);
				}
			}
			
			{
				// Video resolution is left out entirely while slow motion is active at build time.
				if (startMode.supportsVideoMode )
				{
					if ( m_isSlowmotionVideoActive ) {
						LOG.V("SettingsMenu", "VideoResolutionMenuItem hide in slow motin mode");
					} else {
						m_VideoResolutionMenuItem = new ResolutionMenuItem(m_CameraActivity, CameraMode.Video, R.string.settings_video_resolution);
						itemsL1.add(m_VideoResolutionMenuItem);
					}
				}
				// The summary shows On or Off from the current HD audio setting. Case 58 writes
				// the checkbox back to the setting and refreshes the summary.
				m_HdAudioItem = new CheckBoxMenuItem(m_CameraActivity, R.string.settings_hd_audio_recording,
						m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED) ? R.string.on_capital : R.string.off_capital);
				m_HdAudioItem.setId(58);
				itemsL1.add( m_HdAudioItem );
				
				// Id 70 has no case in onMenuItemClicked, so a click on this item is handled only
				// by the base list.
				m_ShowGlobalSettingsItem = new MenuItem(m_CameraActivity, R.string.settings_show_global_settings, 0);
				m_ShowGlobalSettingsItem.setId(70);
				itemsL1.add( m_ShowGlobalSettingsItem );
			
			}
		}
		
		// Touch auto exposure is marked global and is added disabled when the front camera is
		// active.
		if ( FeatureConfig.IsTouchAutoExposureSupported() ) {
			m_TouchAutoExposureMenuItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_touch_auto_exposure", R.string.settings_touch_auto_exposure);
		    if ( m_CameraActivity.cameraType.getValue().isFrontCamera() ) {
			    m_TouchAutoExposureMenuItem.setEnabled(false);
		    }
			m_TouchAutoExposureMenuItem.setId(38);
			m_TouchAutoExposureMenuItem.setIsGlobalSettings(true);
			itemsL1.add( m_TouchAutoExposureMenuItem );
		}
		
		{
			// create grid menuitem	
			if (startMode != CameraStartMode.ContactsPhoto
				&& startMode != CameraStartMode.SquarePhoto
				&& startMode.supportsPhotoMode)
			{
				 // The grid item is left out for the contacts-photo and square-photo start modes
				 // and for start modes without photo support.
				 m_GridMenuItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_grid", R.string.settings_grid);
				 m_GridMenuItem.setIsGlobalSettings(true);
				 itemsL1.add(m_GridMenuItem);
			}
			
			if (startMode.supportsPhotoMode)
			{
				if ( m_isSlowmotionVideoActive ) {
					LOG.V("SettingsMenu", "GeoTagMenuItem hide in slow motin mode");
				} else {
					// The summary reflects the stored geo tagging value. The dynamic listener
					// below keeps checkbox and summary in step whenever
					// "Settings.IsGeoTaggingEnabled" changes.
					m_GeoTagMenuItem = new CheckBoxMenuItem(m_CameraActivity, R.string.settings_geo_tags,
							m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED) ? R.string.on_capital : R.string.off_capital);
					m_GeoTagMenuItem.setId(36);
					m_GeoTagMenuItem.setIsGlobalSettings(true);
					itemsL1.add( m_GeoTagMenuItem );
					
					m_GeoTagDynamicPropertyChangedListner = new DynamicPropertyChangedListener<Boolean>(m_CameraActivity, "Settings.IsGeoTaggingEnabled") {
						@Override
						protected void onPropertyChanged(PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
							updateGeoTagMenuItem( e.newValue );
						}
					};
				}
            }
			if (startMode.supportsPhotoMode)
			{
				if ( m_isSlowmotionVideoActive ) {
					LOG.V("SettingsMenu", "m_GeoTagOffMenuItem hide in slow motin mode");
				} else {
					// Shown in place of the geo tag item when location settings are off;
					// updateDisabledItems gives the two opposite visibility. The summary can wrap
					// onto several lines.
					m_GeoTagOffMenuItem = new MenuItem(m_CameraActivity, R.string.geo_tagging_off, R.string.geo_tagging_summary);
					m_GeoTagOffMenuItem.setId(37);
					m_GeoTagOffMenuItem.setSingleLine(false);
					m_GeoTagOffMenuItem.setIsGlobalSettings(true);
					itemsL1.add( m_GeoTagOffMenuItem );
				}
            }
			// A shutter sound toggle is offered only when the shutter sound is not forced on.
			if ( !FeatureConfig.forceSutterSound() )
			{
				m_ShutterSoundItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_play_shutter_sound", R.string.settings_shutter_sound);
				m_ShutterSoundItem.setId(40);
				m_ShutterSoundItem.setIsGlobalSettings(true);
				itemsL1.add(m_ShutterSoundItem);	
			}
			
			// Capture options header. Its children are added below, and updateDisabledItems hides
			// the header when none of them is visible.
			m_CaptureOptionsMenuitem = new MenuItem(m_CameraActivity, R.string.settings_camera_settings, 0);
			// create capture options children
			m_CaptureOptionsMenuitem.setIsGlobalSettings(true);
			itemsL1.add( m_CaptureOptionsMenuitem );
		
			itemsL2.clear();		
			
			// The manual auto focus toggle appears only for photo-capable start modes on cameras
			// with auto focus but without continuous auto focus.
			if ( startMode.supportsPhotoMode && ! m_CameraActivity.isContinuousAFSupported.getValue() && m_CameraActivity.hasAutoFocus.getValue() )
			{
				m_AutoFocusItem	= new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_camera_auto_focus", R.string.auto_focus);
				m_AutoFocusItem.setId(51);
				itemsL2.add(m_AutoFocusItem);
			}
			
			{
				if (startMode.supportsPhotoMode)
				{
					m_FaceDetectionItem =  new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_face_detection", R.string.settings_face_detection);
					m_FaceDetectionItem.setId(31);
					itemsL2.add(m_FaceDetectionItem);
				}
			}
			
			if ( startMode.supportsPhotoMode && FeatureConfig.isFrontCameraFaceBeautifierSupported() ) {
				m_FrontFaceBeautifierMenuItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_face_beautifier_front", R.string.settings_auto_retouch);
				itemsL2.add(m_FrontFaceBeautifierMenuItem);
			}

			if( DisplayDevice.isHtcDevice() )
			{
				m_SmileCaptureItem =  new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_smile_capture", R.string.settings_smile_capture);
				m_SmileCaptureItem.setId(32);
				itemsL2.add(m_SmileCaptureItem);
			}
			
			{
				// Auto capture and voice capture are always created. updateDisabledItems and
				// updateVoiceCaptureItem decide when they are enabled.
				m_AutoCaptureItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_camera_autoface_capture_front", R.string.auto_selfie_capture);
				m_AutoCaptureItem.setId(56);
				itemsL2.add( m_AutoCaptureItem );
				
				m_VoiceCaptureItem = new CheckBoxMenuItem(m_CameraActivity, R.string.voice_capture_item,
						m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED) ? R.string.on_capital : R.string.off_capital);
				m_VoiceCaptureItem.setId(57);
				itemsL2.add( m_VoiceCaptureItem );
			}
			
			// TapToCaptureItem
			{
				m_TapToCaptureItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_camera_tap_capture", R.string.tap_capture);
				m_TapToCaptureItem.setId(48);
				itemsL2.add(m_TapToCaptureItem);

				// When camera options are global settings, the front item shares the main item's
				// preference key, so both toggles control one value.
				m_TapToCaptureFrontItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, FeatureConfig.isCameraOptionInGlobalSettings() ? "pref_camera_tap_capture" : "pref_camera_tap_capture_front", R.string.tap_capture);
				m_TapToCaptureFrontItem.setId(49);
				itemsL2.add(m_TapToCaptureFrontItem);
			}
			m_SaveMirrorImageItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_save_mirror_image", R.string.settings_save_mirror_selfies);
            itemsL2.add(m_SaveMirrorImageItem );
			if ( startMode.supportsVideoMode )
			{
				m_MainVideoDISMenuItem = new VideoStabilizationMenuItem(m_CameraActivity, "pref_video_stabilization", R.string.video_stabilization);
				itemsL2.add(m_MainVideoDISMenuItem );
			}
			
			// In normal mode, lock-focus-in-video needs continuous auto focus. In simple camera
			// mode it depends only on the configuration defaults.
			if ( ! m_SimpleCameraFlag ) {
				if ( startMode.supportsPhotoMode && m_CameraActivity.isContinuousAFSupported.getValue())
				{
					m_LockAFInVideoMenuItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_lock_focus_in_video", R.string.lock_focus_in_video);
					itemsL2.add(m_LockAFInVideoMenuItem);
				}
			} else {
				if ( CameraConfigFileReader.isVideoAFByDefaultThroughResConf() || FeatureConfig.isDefaultLockFocusInVideo() ) {
					m_LockAFInVideoMenuItem = new CheckBoxPreferenceMenuItem(m_CameraActivity, "pref_lock_focus_in_video", R.string.lock_focus_in_video);
					itemsL2.add(m_LockAFInVideoMenuItem);
				}
			}
			
			
			
			m_CaptureOptionsMenuitem.setItems(itemsL2);
	        
			// The hardware key control item exists only on devices that report a camera key. Its
			// default comes from the global defaults table.
			if ( KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA) ) {
		        String DEFAULT_HWKEY=CameraSettings.getGlobalDefaultValue("pref_camera_hwkey_control").toString();
		        m_CameraHwKeyItem = new ListPreferenceMenuItem(m_CameraActivity, "pref_camera_hwkey_control",
		        R.string.settings_camera_control_mode, R.array.pref_camera_control_type_values, R.array.pref_camera_control_type_displayvalues, DEFAULT_HWKEY, false);
		        m_CameraHwKeyItem.setIsGlobalSettings(true);
				itemsL1.add(m_CameraHwKeyItem);			
			}
			
			{
				m_VolumeKeyItem = new ListPreferenceMenuItem(m_CameraActivity, "pref_volumekey_control",
															 R.string.settings_volume_control_mode,
															 R.array.pref_volume_control_type_values,
															 R.array.pref_volume_control_type_displayvalues,
															 CameraSettings.getGlobalDefaultValue("pref_volumekey_control").toString(),
															 false);
				m_VolumeKeyItem.setIsGlobalSettings(true);
				itemsL1.add( m_VolumeKeyItem );
			}
			
			// A storage chooser is offered only when the storage slot is not locked and a storage
			// manager exists.
			if ( !m_CameraActivity.isStorageSlotLocked() )
			{
				if( null != m_StorageManager )
				{
					m_StorageItem = new StorageMenuItem(m_CameraActivity);
					m_StorageItem.setIsGlobalSettings(true);
					itemsL1.add( m_StorageItem );
				}
			}
			
			if ( FeatureConfig.isLocalGuideSupported() && m_CameraActivity.isLocalGuide.getValue()) {
		        String DEFAULT_EDGE_VALUE=CameraSettings.getGlobalDefaultValue("pref_long_press_edge_sensor").toString();
				m_EdgeSensorKeyItem = new ListPreferenceMenuItem(m_CameraActivity, "pref_long_press_edge_sensor",
						R.string.settings_long_press_edge_sensor_mode, R.array.pref_long_press_edge_sensor_type_values, R.array.pref_long_press_edge_sensor_type_displayvalues, DEFAULT_EDGE_VALUE, false);
				m_EdgeSensorKeyItem.setIsGlobalSettings(true);
				itemsL1.add(m_EdgeSensorKeyItem);
			}
            
            // check if help application is available
			if (isHelpAvailable()) {
	            // Offered only when isHelpAvailable finds the guide search activity. Id 55
	            // launches that same activity in onMenuItemClicked.
	            m_TipsHelpItem = new MenuItem(m_CameraActivity, R.string.settings_tips_and_help, 0);
	            m_TipsHelpItem.setId( 55 );
	            m_TipsHelpItem.setIsGlobalSettings(true);
				itemsL1.add( m_TipsHelpItem );
			}
            
            // add reset to default
			if ( ! m_CameraActivity.isServiceMode() )
			{
				// Reset is not offered in service mode. Id 60 opens the confirmation dialog in
				// resetToDefault.
				m_ResetToDefaultItem = new MenuItem(m_CameraActivity, R.string.settings_reset_to_default, 0);
				m_ResetToDefaultItem.setId( 60 );
				m_ResetToDefaultItem.setIsGlobalSettings(true);
				itemsL1.add( m_ResetToDefaultItem );
			}
		}
		
		// The whole top-level list is replaced; items from an earlier build are no longer
		// referenced here.
		m_Items = itemsL1;
		setItems(m_Items);
		
        {
    		// A new voice client listener is created on every build, replacing the previous field
    		// value.
    		mVoiceHfmClient = m_CameraActivity.getComponentManager().getComponent(IVoiceHfmClient.class);
    		if(null != mVoiceHfmClient)
    		{
    			m_VoiceClientStateDynamicListner = new DynamicPropertyChangedListener<IVoiceHfmClient.VoiceClientState>(mVoiceHfmClient, "VoiceClientStatus") {
    				@Override
    				protected void onPropertyChanged(PropertyKey<IVoiceHfmClient.VoiceClientState> key, PropertyChangeEventArgs<IVoiceHfmClient.VoiceClientState> e) {
    					LOG.V("SettingsMenu", "VoiceClientStateDynamicListner VoiceClientStatus:"+ e.newValue);
    					updateVoiceCaptureItem( e.newValue );
    				}
    			};	
    		}
        }
		return true;
	}
	
	
	///////////////////////////////////////////////////////////////////////
	//  Override Methods
	///////////////////////////////////////////////////////////////////////
	
	// Callback when menu item is clicked
	@Override
	protected void onMenuItemClicked(MenuItem menuItem, int index, int id)
	{
		// get settings
		CameraSettings settings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
		
		// handle menu item click
		switch (id)
		{
			// Creates a user capture mode through the capture mode manager, or logs when there is
			// none, then refreshes the shutter sound item's content.
			case 59:	// save as camera
                ICaptureModeManager captureModeManager = m_CameraActivity.getComponentManager().getComponent(ICaptureModeManager.class);
				if (captureModeManager != null)
				{
					 captureModeManager.createUserCaptureMode();
				}
				else
				{
					LOG.E("SettingsMenu", "onMenuItemClicked() - No ICaptureModeManager interface");
		    	}
				// the shutter sound item is refreshed here as well
				if( m_ShutterSoundItem != null )
				m_ShutterSoundItem.updateContent();
				break;
			case 40:	// shutter sound
				if( m_ShutterSoundItem != null )
				m_ShutterSoundItem.updateContent();
				break;
			case 51:	// on AF item triggered
				updateAutoFocusRelatedItem();
				break;
			// Restarts the preview and makes the auto five shots item follow the object tracking
			// setting.
			case 30:
				m_CameraActivity.restartPreview();
				if ( m_AutoFiveShotsItem != null ) {
					m_AutoFiveShotsItem.setEnabled(settings.isObjectTrackingEnabled.getValue());
				}
				break;
			// A face detection change needs a preview restart, and the smile capture item depends
			// on the face detection item.
			case 31:	// face detection
				m_CameraActivity.restartPreview();
				updateSmileCaptureItem();
				break;
			case 47: // on continuous burst item triggered
				updateContinuousCaptureItem();
				break;
			// Re-applies the remembered photo scene for the current camera through
			// applyLastPhotoScene.
			case 52:	// on photo scene header item triggered
				if (m_ExpendedPhotoSceneHeaderMenuItem != null)
				{
					applyLastPhotoScene();
				}
				break;
			case 54:
				if (m_ExpendedPhotoSceneHeaderMenuItem != null)
				{
					updatePhotoSceneItem();
					updateVideoSceneItem();
				}
				updateDisabledItems();
				break;
			// Marks a direct tap so onPermissionGranted toggles the value. For example, with geo
			// tagging off, a tap and a granted permission give onPress = !false = true, which
			// enables it.
			case 36:	// geo tag
				mGeoTagClicked = true;
				m_CameraActivity.triggerPermissionsCheck(mGeoTagItemPressedAction);
				break;
			// Refreshes both continuous auto focus slots, skipping empty ones.
			case 33:
				if ( m_ContinuousAutoFocusItems[0] != null ) {
					m_ContinuousAutoFocusItems[0].updateContent();
				}
				if ( m_ContinuousAutoFocusItems[1] != null ) {
					m_ContinuousAutoFocusItems[1].updateContent();
				}
				break;
			case 38:	// on touch auto exposure item triggered
				if ( m_TouchAutoExposureMenuItem != null ) {
					m_TouchAutoExposureMenuItem.updateContent();
				}
				break;
			case 45:
				updateDisabledItems();
				break;
			case 46:
				updateDisabledItems();
				break;
			// Opens the guide search activity with the subject "camera". If the activity is
			// missing, the exception is only logged.
			case 55:	// tips & help
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setComponent(new ComponentName("com.htc.guide", "com.htc.showme.ui.Search"));
	            intent.putExtra(Intent.EXTRA_SUBJECT, "camera");
	            try
	            {
	            	LOG.V("SettingsMenu", "Launch guide");
	            	m_CameraActivity.startActivity(intent);
	            }
	            catch (ActivityNotFoundException e)
	            {
	            	LOG.E("SettingsMenu", "ActivityNotFoundException: " + e);
	            }
				break;
			case 60:	// reset to default
				resetToDefault();
				break;
			// Stores the checkbox state under "pref_hd_audio_recording", then reads the setting
			// back for the summary, so the summary shows the stored value.
			case 58:	// HD audio
				if( m_HdAudioItem != null )
				{
					((HTCCamera)getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).set( "pref_hd_audio_recording", m_HdAudioItem.isChecked() );
					m_HdAudioItem.setSummary( m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED) ? R.string.on_capital : R.string.off_capital );
				}
				else
				{
			    	LOG.E("SettingsMenu", "onMenuItemClicked() - m_HdAudioItem null !!!");
				}
				break;
			// The geo-tag-off item goes through its own permission action. Both grant and denial
			// end in onGeoTagIdOffPressed.
			case 37:	// geo tag off
				m_CameraActivity.triggerPermissionsCheck(mGeoTagOffItemPressedAction);
				break;
			// Stores the checkbox state, then lets the current voice client state decide the
			// item's final checked, enabled and summary values.
			case 57:	// voice capture
				if ( m_VoiceCaptureItem != null ) {
					((HTCCamera)getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).set( "pref_camera_voice_capture", m_VoiceCaptureItem.isChecked());
				} else {
			    	LOG.E("SettingsMenu", "onMenuItemClicked() - m_VoiceCaptureItem null !!!");
				}
				if( mVoiceHfmClient != null )
					updateVoiceCaptureItem( mVoiceHfmClient.getProperty(IVoiceHfmClient.PROPERTY_VOICE_CLIENT_STATUS) );
				break;
			default:
		}
		
		// Runs after every case, including ids with no case here, so the base list always handles
		// the click too.
		super.onMenuItemClicked(menuItem, index, id);
	}
	
	/**
	 * Asks for confirmation before resetting. Yes sets "geotag_check_dialog" to true, clears the
	 * application's geo-tag-dialog-shown flag and asks the activity to reset; No only cancels.
	 * Without a dialog manager nothing is shown and only an error is logged.
	 */
	private void resetToDefault()
	{
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			// clear geo tag dialog setting
			m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).set(
			"geotag_check_dialog", true);
			CameraApplication cameraApplication = CameraApplication.current();
			cameraApplication.setIsGeoTagDialogShown( false );
				m_CameraActivity.resetToDefault();
			}};
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}};
							
		Dialog dialog = new HtcAlertDialog.Builder(m_CameraActivity)
			.setTitle(R.string.set_default)
			.setMessage(R.string.reset_preference)
			.setPositiveButton(R.string.yes, positiveListener)
			.setNegativeButton(R.string.no, negativeListener)
			.create();
		
		IRotateDialogManager dialogManager = m_CameraActivity.getComponentManager().getComponent(IRotateDialogManager.class);
		if (dialogManager != null)
		{
			dialogManager.showDialog(dialog);
		}
		else
		{
	    	LOG.E("SettingsMenu", "resetToDefault() - Cannot find IRotateDialogManager interface");
		}
	}
	
	// Set capture mode item visibility
	public final void setCaptureModeItemVisibility(boolean isVisible)
	{
		// Does nothing when the item was never created.
		if (m_CaptureModeItem != null)
			m_CaptureModeItem.setVisibility(isVisible);
	}
	// Set SlowMotion item visibility
	public final void setSlowMotionItemVisibility(boolean isVisible)
	{
		if (m_SlowMotionItem != null)
			m_SlowMotionItem.setVisibility(isVisible);
	}
	// Update camera type menu item
	private final void updateCameraTypeItem()
	{
		// Sets the summary for Main or Front. Any other camera type returns early and leaves the
		// summary as it was.
		if (m_CameraTypeItem != null)
		{
			int resourceId;
			switch (m_CameraActivity.cameraType.getValue())
			{
				case Main:
					resourceId = R.string.settings_camera_type_main;
					break;
					
				case Front:
					resourceId = R.string.settings_camera_type_front;
					break;
					
				default:
					return;
			}
			m_CameraTypeItem.setSummary(resourceId);
		}
	}
    // Update continuous burst item
    private void updateContinuousCaptureItem()
    {
        // get interface
        IEffectManager effectManager = null;
        IDualCameraController dualCameraController = null;
        EffectBase effect = null;
        EffectBase scene = null;
        
        // get interfaces
        if (m_EffectManager != null)
        {
            effectManager = m_EffectManager;
            effect = effectManager.currentEffect.getValue();
            scene = effectManager.currentScene.getValue();
        }

        // set if scene or effect is available
        boolean isEffectAvailable = (effect instanceof NoneEffect == false) ;
        // A null scene, AutoScene or SmartSceneDetectorScene does not count as an active scene.
        boolean isSceneAvailable = ((scene != null) && (scene instanceof AutoScene == false)&&(scene instanceof SmartSceneDetectorScene == false));
        dualCameraController = m_CameraActivity.getComponentManager().getComponent(IDualCameraController.class);
        boolean isDualCamActive = (dualCameraController != null) && dualCameraController.isDualCameraEnabled.getValue();
        // Cached on first use; the raw photo controller comes from initializeMenuItems.
        if ( m_UFocusController == null ) {
            m_UFocusController = m_CameraActivity.getComponentManager().getComponent(IUFocusController.class);
        }
        boolean isRawPhotoActive = (null != m_RawPhotoController)
                && m_RawPhotoController.getProperty(IRawPhotoController.PROPERTY_IS_RAW_PHOTO_ENABLED);
        
        // A null capture mode passes both the panorama and the split/UFocus type checks below. The
        // header is visible only on the main camera in photo-capable, non-Zoe, non-raw, non-dual
        // mode with no active UFocus.
        CaptureMode captureMode = null;
        if( m_CaptureModeManager != null ){
            captureMode = m_CaptureModeManager.captureMode.getValue();;
        }
        // update item
        if (m_ContinuousBurstItem != null)
        {
            // set enabled
            m_ContinuousBurstItem.setEnabled(!isEffectAvailable && !isSceneAvailable && !m_CameraActivity.getProperty(HTCCamera.PROPERTY_HAS_SELF_TIMER));
            
            // set visibility
            m_ContinuousBurstItem.setVisibility(m_CameraActivity.cameraType.getValue().isMainCamera() && m_isPhotoModeSupported && !( isRawPhotoActive ) && !m_isZoeMode && !isDualCamActive  && 
                    (captureMode == null || captureMode.panoramaType.getValue() == PanoramaType.None ) && 
                    ((captureMode == null || (captureMode.splitCaptureType.isNull() && (captureMode== null || captureMode.ufocusType.isNull() ))))
                    && ( (m_UFocusController == null     ||    m_UFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE) == false) )
                    );

			// set summary
			m_ContinuousBurstItem.setSummary(m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_CONTINUOUS_BURST_ENABLED) ?
					R.string.on_capital : R.string.off_capital);
		}
        
        if ( m_ContinuousBurstLimitedItem != null ) {
			// Both burst children follow the master setting: enabled only while continuous burst
			// is on.
			m_ContinuousBurstLimitedItem.setEnabled(m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_CONTINUOUS_BURST_ENABLED));
			// The limited-burst item is hidden when the configured continuous shot count is
			// exactly 20 and visible for any other count.
			m_ContinuousBurstLimitedItem.setVisibility(FeatureConfig.getBurstContinueousShotCount() != 20);
        }
        
        if ( m_ContinuousBurstAutoReviewItem != null ) {
			m_ContinuousBurstAutoReviewItem.setEnabled(m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_CONTINUOUS_BURST_ENABLED));
        }
    }
    
    // Update disabled items considering all settings
    private void updateDisabledItems()
    {
        // get interface
        boolean isZoeActive = false;
        // Each controller is looked up again on every call. A missing component counts as
        // inactive, so its feature never disables an item.
        ISplitVideoController splitVideoController = null;
        ISplitPhotoController SplitPhotoController = null;
        IPhotoBoothController PhotoBoothController = null;
        IHyperlapseVideoController HyperlapseVideoController = null;
        IUFocusController UFocusController = null;
        IZoeController zoeController = null;
        IDualCameraController dualCameraController = null;
        IPanoramaController PanoramaController = null;
        IPanoramaPlusController PanoramaPlusController = null;
        ISelfiePanoramaController SelfiePanoramaController = null;
        EffectBase scene = null;
        IPhotoLabUI photoLabUI = null;
        
        // get interfaces
        if ( null != (zoeController = m_CameraActivity.getComponentManager().getComponent(IZoeController.class)) )
        {
            isZoeActive = zoeController.isZoeActive.getValue();
        }
        dualCameraController = m_CameraActivity.getComponentManager().getComponent(IDualCameraController.class);
        boolean isDualCamActive = (dualCameraController != null) && dualCameraController.isDualCameraEnabled.getValue();
        splitVideoController = m_CameraActivity.getComponentManager().getComponent(ISplitVideoController.class);
        boolean isSplitVideoActive = (splitVideoController != null) && (splitVideoController.isSplitCaptureActive.getValue());
        SplitPhotoController = m_CameraActivity.getComponentManager().getComponent(ISplitPhotoController.class);
        boolean isSplitPhotoActive = (SplitPhotoController!= null) && (SplitPhotoController.isSplitCaptureActive.getValue()) ;
        PhotoBoothController = m_CameraActivity.getComponentManager().getComponent(IPhotoBoothController.class);
        HyperlapseVideoController = m_CameraActivity.getComponentManager().getComponent(IHyperlapseVideoController.class);
        boolean isHyperlapseVideoActive = (HyperlapseVideoController != null) && HyperlapseVideoController.isHyperlapseVideoActive.getValue();
        boolean isUFocusActive = false;
        UFocusController = m_CameraActivity.getComponentManager().getComponent(IUFocusController.class);
        isUFocusActive  =  ( UFocusController!= null )
                            && UFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE);
        boolean isPanoramaActive = false;
        PanoramaController = m_CameraActivity.getComponentManager().getComponent(IPanoramaController.class);
        isPanoramaActive = (PanoramaController != null) && PanoramaController.isPanoramaActive.getValue();
        boolean isPanoramaPlusActive = false;
        PanoramaPlusController = m_CameraActivity.getComponentManager().getComponent(IPanoramaPlusController.class);
        isPanoramaPlusActive = (PanoramaPlusController != null) && PanoramaPlusController.isPanoramaPlusActive.getValue();
        
        boolean isSelfiePanoramaPlusActive = false;
        SelfiePanoramaController = m_CameraActivity.getComponentManager().getComponent(ISelfiePanoramaController.class);
        isSelfiePanoramaPlusActive = (SelfiePanoramaController != null) && SelfiePanoramaController.isSelfiePanoramaActive.getValue();
        
        photoLabUI = m_CameraActivity.getComponentManager().getComponent(IPhotoLabUI.class);
        boolean isRawPhotoActive = (null != m_RawPhotoController)
                && m_RawPhotoController.getProperty(IRawPhotoController.PROPERTY_IS_RAW_PHOTO_ENABLED);
        boolean isShoppingCameraActive = ( m_ShoppingCameraController != null && m_ShoppingCameraController.isShoppingCameraActive.getValue() );
        boolean isPhotoMode = m_CameraActivity.cameraMode.getValue().equals(CameraMode.Photo);
        
        // get settings
        CameraSettings settings     = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
        
        // get effect / event
        EffectBase effect = null;
        EffectBase videoScene = null;
        if (m_EffectManager != null)
        {
        	effect = m_EffectManager.currentEffect.getValue();
        	scene = m_EffectManager.currentScene.getValue();
        	videoScene = m_EffectManager.currentVideoScene.getValue();
        }
        
        // get disabled image settings from the scene, or from the effect when no scene or auto scene
        EffectBase currentEffect = scene;
        // A scene that is missing or automatic gives way to the effect. For example, AutoScene
        // plus an effect whose disabled settings include 0x20 disables white balance, while a
        // manual scene uses its own mask.
        if (currentEffect == null || currentEffect instanceof AutoScene)
        	currentEffect = effect;
        
        // The mask is 0 when neither a scene nor an effect exists, which leaves every mask-based
        // item enabled.
        int disabledImageSettings = currentEffect!=null ? currentEffect.getDisabledImageSettings() : 0;
        
        // check if photo resolution is fixed by zoe, scene or effect
        boolean hasFixedRes = isZoeActive || (scene != null && scene.isFixedResolution()) || (effect != null && effect.isFixedResolution());
        
        // check if video resolution is fixed by video scene
        boolean hasSceneFixedRes = videoScene != null && videoScene.isFixedResolution();
        
        // The video scene header is disabled in slow motion and re-enabled otherwise.
        if ( m_ExpendedVideoSceneHeaderMenuItem != null ) {
        	if (m_isSlowmotionVideoActive) {
            	m_ExpendedVideoSceneHeaderMenuItem.setEnabled(false);
            	LOG.V("SettingsMenu", "ExpendedVideoSceneHeaderMenuItem disable in slow motin mode");
        	} else {
	        	m_ExpendedVideoSceneHeaderMenuItem.setEnabled(true);
        	}
        }
        
        boolean isMainCamera = m_CameraActivity.cameraType.getValue().isMainCamera();
        
        // set photo size mode item
        if (m_PhotoSizeModeMenuItem != null ) {
        	// Shown only when more than one size mode exists; one mode leaves nothing to choose.
        	// It is disabled while Zoe, the scene or the effect fixes the resolution.
        	if ( m_ResolutionManager != null && m_isPhotoModeSupported ) {
        		List<PhotoSizeMode> modes = m_ResolutionManager.photoSizeModes.getValue();
        		m_PhotoSizeModeMenuItem.setVisibility(modes != null && modes.size() > 1);
        		m_PhotoSizeModeMenuItem.setEnabled(!hasFixedRes);
        	} else {
				m_PhotoSizeModeMenuItem.setVisibility(false);
        	}
        }
        // set image resolution item
        if ( m_PhotoResolutionMenuItem != null ) {
        	boolean isEnabled = false;
        	if ( m_ResolutionManager != null ) {
    	        List<Resolution> itemList = m_ResolutionManager.photoResolutionList.getValue();
    	        // Visible only with at least two photo resolutions in a photo-capable mode. It
    	        // stays hidden when there is no resolution manager.
    	        isEnabled = itemList != null && itemList.size() > 1 && m_isPhotoModeSupported;
        	}
        	m_PhotoResolutionMenuItem.setVisibility(isEnabled);
        }
        
        // set video resolution item
        if (m_VideoResolutionMenuItem != null)
        {
        	if ( m_isSlowmotionVideoActive ) {
				m_VideoResolutionMenuItem.setVisibility(false);
				LOG.V("SettingsMenu", "VideoResolutionMenuItem hide in slow motin mode");
        	} else {
				m_VideoResolutionMenuItem.setVisibility(m_isVideoModeSupported);
	            m_VideoResolutionMenuItem.setEnabled(!hasSceneFixedRes);
        	}
        }
        
        // HD audio is hidden in slow motion and hyperlapse. Otherwise it is shown only when the
        // audio path supports HD audio and the video resolution is 720p, Full HD or 4K2K.
        if( m_HdAudioItem != null )
        {
        	if ( m_isSlowmotionVideoActive || isHyperlapseVideoActive ) {
        		m_HdAudioItem.setVisibility( false );
        		LOG.V("SettingsMenu", "HdAudioRecordingMenuItem hide in slow motin mode");
        	} else {
        		// Above API level M support comes from the audio manager. Older levels probe a
        		// temporary MediaRecorder.
        		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        		{
        			m_HdAudioItem.setVisibility( m_CameraActivity.getComponentManager().getComponent(IAudioManager.class).isHDAudioSupported()
						&& (m_ResolutionManager.videoResolution.getValue().is720pVideo()
							|| m_ResolutionManager.videoResolution.getValue().isFullHDVideo()
							|| m_ResolutionManager.videoResolution.getValue().is4K2KVideo() ) );
        		}
        		else
        		{
        			// If the probe throws, the exception is logged and the visibility stays as it
        			// was. The recorder is released in every case.
        			MediaRecorder recorder = new MediaRecorder();
        			try
        			{
        				m_HdAudioItem.setVisibility( HtcMediaRecorderUtils.isHDAudioSupported( recorder )
									&& (m_ResolutionManager.videoResolution.getValue().is720pVideo()
										|| m_ResolutionManager.videoResolution.getValue().isFullHDVideo()
										|| m_ResolutionManager.videoResolution.getValue().is4K2KVideo() ) );
        			}
					catch(IllegalStateException | IllegalArgumentException | NoSuchMethodException e)
					{
						LOG.E("SettingsMenu", "recorder.release() - Runtime exception caught", e);
					}
					finally
					{
						// Release happens after the support probe, also when the probe throws.
						recorder.release();
					}
        		}
	            // Re-syncs the checkbox with the stored HD audio setting after the visibility
	            // decision.
	            m_HdAudioItem.setChecked(m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED));
        	}
        }
        
        if ( m_GeoTagMenuItem != null ) {
        	if ( m_isSlowmotionVideoActive ) {
				m_GeoTagOffMenuItem.setVisibility(false);
				LOG.V("SettingsMenu", "GeoTagMenuItem hide in slow motin mode");
        	} else {
	            // The item is visible when location settings are on. Without location permission
	            // the stored value is forced to false, so this refresh can change settings.
	            m_GeoTagMenuItem.setVisibility(m_LocationManager.checkLocationSettings());
	            if ( m_LocationManager.hasPermission() ) {
	            	m_GeoTagMenuItem.setChecked(m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED));
	            } else {
	            	settings.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
	            	m_GeoTagMenuItem.setChecked(false);
	            }
	            m_GeoTagMenuItem.setEnabled( !isShoppingCameraActive );
        	}
        }
        
        if ( m_GeoTagOffMenuItem != null ) {
            // check visibility
        	if ( m_isSlowmotionVideoActive ) {
				m_GeoTagOffMenuItem.setVisibility(false);
				LOG.V("SettingsMenu", "GeoTagOffMenuItem hide in slow motin mode");
        	} else {
	            // Visible exactly when location settings are off, the opposite of the geo tag
	            // item.
	            m_GeoTagOffMenuItem.setVisibility(!m_LocationManager.checkLocationSettings());
        	}
        }
        
        if ( m_AutoFiveShotsItem != null ) {
        	m_AutoFiveShotsItem.setEnabled(settings.isObjectTrackingEnabled.getValue());
        	m_AutoFiveShotsItem.setVisibility(m_CameraActivity.cameraType.getValue().isMainCamera());
        }
		
        updateStorgeItem();
        
        // 0x20: white balance bit of disabled image settings
        if ( m_MainWhiteBalanceItem != null ) {
			// Example: a mask of 0x24 gives 0x24 & 0x20 = 0x20, which is not zero, so the item is
			// disabled. A mask of 0x04 leaves it enabled. Main and front items share the mask and
			// differ only in visibility.
			m_MainWhiteBalanceItem.setEnabled((disabledImageSettings & 0x20) == 0);
			m_MainWhiteBalanceItem.setVisibility(isMainCamera);
        }
        if ( m_FrontWhiteBalanceItem != null ) {
		    m_FrontWhiteBalanceItem.setEnabled((disabledImageSettings & 0x20) == 0);
        	m_FrontWhiteBalanceItem.setVisibility(!isMainCamera);
        }
        
        // Only one tap-to-capture item is visible at a time, chosen by camera type. The main item
        // also requires photo mode and no shopping camera or panorama plus.
        if ( m_TapToCaptureItem != null ) {
			m_TapToCaptureItem.setVisibility(isMainCamera);
			m_TapToCaptureItem.setEnabled( ! isShoppingCameraActive && isPhotoMode && m_isPhotoModeSupported && !isPanoramaPlusActive );
        }
        if ( m_TapToCaptureFrontItem != null ) {
			m_TapToCaptureFrontItem.setVisibility( ! isMainCamera );
			m_TapToCaptureFrontItem.setEnabled( isPhotoMode && ! isSelfiePanoramaPlusActive );
        }
        
        if ( m_AutoCaptureItem != null ) {
        	// Auto capture is always visible but enabled only on the front camera in photo mode,
        	// with support present, no negative effect and no split, dual, photo booth or panorama
        	// mode active.
        	boolean enable = (m_isPhotoModeSupported && !isSplitPhotoActive && !isDualCamActive && (PhotoBoothController == null || PhotoBoothController.isPhotoBoothActive.getValue()!=true) 
        	        && !isPanoramaActive && !isPanoramaPlusActive && !isSelfiePanoramaPlusActive && AutoFaceCaptureController.isSupported( m_CameraActivity ) );
			m_AutoCaptureItem.setVisibility( true );
			m_AutoCaptureItem.setEnabled( !(effect instanceof NegativeEffect) && enable && isPhotoMode && !isMainCamera );
        }
        // Enabled from the client's support flag first. updateVoiceCaptureItem then overrides
        // enabled, checked and summary from the client state.
        if ( m_VoiceCaptureItem != null ) {
			m_VoiceCaptureItem.setEnabled(mVoiceHfmClient!=null?mVoiceHfmClient.getProperty(IVoiceHfmClient.PROPERTY_IS_VOICE_CAPTURE_SUPPORTED): false);
			m_VoiceCaptureItem.setChecked( m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED));
			if( mVoiceHfmClient != null )
				updateVoiceCaptureItem( mVoiceHfmClient.getProperty(IVoiceHfmClient.PROPERTY_VOICE_CLIENT_STATUS) );
        }

        
        updateSmileCaptureItem();
        
        // Front face beautifier is visible only on the front camera and only when isMTKPlatform()
        // is false.
        if ( m_FrontFaceBeautifierMenuItem != null ) {
			m_FrontFaceBeautifierMenuItem.setVisibility(!isMainCamera && !DisplayDevice.isMTKPlatform());
		}
		
		if ( m_FaceBeautifyMenuItem != null ) {
			// Enabled and checked only when no effect other than NoneEffect and no scene other
			// than AutoScene is active. A null effect or scene counts as compatible.
			boolean enable = true;
			if ( (effect != null && !(effect instanceof NoneEffect)) ||
					(scene != null && !(scene instanceof AutoScene)) ) {
				enable = false;
			}
			m_FaceBeautifyMenuItem.setVisibility(!isSplitVideoActive && !isDualCamActive
				&& !isRawPhotoActive);
			m_FaceBeautifyMenuItem.setChecked( enable );
			m_FaceBeautifyMenuItem.setEnabled( enable );
		}
		
		// Image adjustment is shown only in raw photo mode. It is enabled when the
		// image-properties bits are clear in the mask and the pro photo type is jpeg.
		if ( m_ImageAdjustmentItem != null ) {
            // check visibility
			m_ImageAdjustmentItem.setVisibility( isRawPhotoActive );
			// check enable
			m_ImageAdjustmentItem.setEnabled( 0 == ( ImageSettings.SETTING_IMAGE_PROPERTIES & disabledImageSettings )
			                && m_RawPhotoController.getProperty(IRawPhotoController.PROPERTY_CURRENT_PRO_PHOTO_TYPE).equals(ProPhotoType.jpeg) );
        }
        
		
		if( m_ObjectTrackingItem != null )
		{
			m_ObjectTrackingItem.setVisibility(m_CameraActivity.cameraType.getValue().isMainCamera());
		}
		
		// Review durations follow the camera type for visibility and the action screen setting for
		// enabled state.
		if (m_FrontReviewDurationItem != null ) {
			m_FrontReviewDurationItem.setVisibility(m_CameraActivity.cameraType.getValue().isFrontCamera());
			m_FrontReviewDurationItem.setEnabled(m_CameraActivity.isActionScreenEnabled());
		}
		
		if (m_MainReviewDurationItem != null ) {
			m_MainReviewDurationItem.setVisibility(m_CameraActivity.cameraType.getValue().isMainCamera());
			m_MainReviewDurationItem.setEnabled(m_CameraActivity.isActionScreenEnabled());
		}
		if (m_SaveMirrorImageItem != null ) {
			// Saving mirrored selfies is available only on the front camera outside video mode,
			// with no dual camera or split capture active.
			final boolean bIs2ndCam = m_CameraActivity.cameraType.getValue().isFrontCamera();
			final boolean bAvailable = ( bIs2ndCam
				&& !isDualCamActive
				&& !isSplitPhotoActive
				&& !isSplitVideoActive )
				&& !m_CameraActivity.cameraMode.getValue().equals(CameraMode.Video);
			m_SaveMirrorImageItem.setEnabled(bAvailable);
		}
		if (m_SlowMotionMenuItem != null)
        {
                m_SlowMotionMenuItem.setEnabled(!isZoeActive);
        }
		{
			if ( m_ZoeMenuItem != null )
			{
				m_ZoeMenuItem.setVisibility(m_CameraActivity.cameraType.getValue().isMainCamera());
			}
			
			if ( m_MainVideoDISMenuItem != null )
			{
			   	// Stabilization is enabled when the video width is at least the narrower of the
			   	// screen width and the 720p width, and strictly below the Video_3840x2160 width,
			   	// so that resolution itself is excluded.
			   	m_MainVideoDISMenuItem.setVisibility( isMainCamera && m_isVideoModeSupported && !isDualCamActive && !isSplitVideoActive && !isSplitPhotoActive && FeatureConfig.canSelectVideoStabilization() );
				m_MainVideoDISMenuItem.setEnabled( m_ResolutionManager.videoResolution.getValue().getWidth() >= Math.min( ScreenResolution.CURRENT.actualWidth, Resolution.Video_720p.getWidth() ) && m_ResolutionManager.videoResolution.getValue().getWidth() < Resolution.Video_3840x2160.getWidth() );
			}
			
			if ( m_LockAFInVideoMenuItem != null )
			{
				// Lock focus in video is enabled only on the main camera in video mode.
				boolean enable = isMainCamera && m_CameraActivity.cameraMode.getValue().equals(CameraMode.Video);
				m_LockAFInVideoMenuItem.setEnabled(enable);
			}
		}
		
        // 17 capture modes at most
        if( null != m_AddCameraMenuItem && null != m_CaptureModeManager )
        {
            // Disabled when the capture mode list holds exactly 17 entries.
            m_AddCameraMenuItem.setEnabled( 17 != m_CaptureModeManager.captureModeList.getValue().size() );
        }
        
        if ( m_CaptureOptionsMenuitem != null ) {
        	// Must run after all child items have been updated, because it depends on their
        	// visibility.
        	if ( m_CaptureOptionsMenuitem.hasVisibleItems() ) {
        		m_CaptureOptionsMenuitem.setVisibility(true);
        	} else {
        		m_CaptureOptionsMenuitem.setVisibility(false);
        	}
        }
        // Runs last, so it overrides every earlier visibility decision. In the camera scenario
        // global items such as grid are hidden; in global mode non-global ones such as HD audio
        // are hidden.
        for ( MenuItem item : m_Items ) {
        	if ( item.isVisible() && item.isGlobalSettings() != m_IsGlobal ) {
        		item.setVisibility(false);
        	}
        }
    }
    
	/**
	 * When camera options are not global, the auto focus item is shown only on the main camera;
	 * otherwise it stays visible and is disabled on the front camera. Face detection is enabled by
	 * the auto focus setting but always hidden. Smile capture is refreshed last, because it
	 * depends on these.
	 */
	private void updateAutoFocusRelatedItem()
	{
		CameraSettings settings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
		if ( m_AutoFocusItem != null ) {
			if ( ! FeatureConfig.isCameraOptionInGlobalSettings() ) {
				m_AutoFocusItem.setVisibility(m_CameraActivity.cameraType.getValue().isMainCamera());
			} else {
				m_AutoFocusItem.setEnabled(m_CameraActivity.cameraType.getValue().isMainCamera());
			}
		}
		if ( m_FaceDetectionItem != null ) {
			m_FaceDetectionItem.setEnabled(settings.getProperty(CameraSettings.PROPERTY_IS_AUTO_FOCUS_ENABLED));
			m_FaceDetectionItem.setVisibility( false );
		}
		updateSmileCaptureItem();
	}
    
    /**
     * Wraps the refresh in beginUpdate and endUpdate. It reads the capture mode flags, makes every
     * item visible, then lets the helpers hide or disable items. That reset step lets an item
     * hidden by the last refresh reappear.
     */
    @Override
    public void updateItemContents()
    {
        // begin update
        beginUpdate();
        
        CaptureMode captureMode = null;
        if( m_CaptureModeManager != null ){
            captureMode = m_CaptureModeManager.captureMode.getValue();;
        }
        m_isPhotoModeSupported =  captureMode!=null ? captureMode.isPhotoModeSupported.getValue() : false;
        m_isVideoModeSupported = 	captureMode!=null ? captureMode.isVideoModeSupported.getValue() : false;
        m_isZoeMode = captureMode!=null ? captureMode.isZoeMode.getValue() : false;
        // Requires a prior successful initializeMenuItems, since m_Items is only assigned there.
        for ( MenuItem item : m_Items ) {
            item.setVisibility(true);
        }
        
        updateAutoFocusRelatedItem();
        updateCameraTypeItem();
        
        updatePhotoSceneItem();
        updateVideoSceneItem();
        // update continuous burst check item
        if ( ! m_SimpleCameraFlag )
        	updateContinuousCaptureItem();
        
        // update disabled items
        updateDisabledItems();
        
        
        // update super
        super.updateItemContents();
        
        if(m_VoiceCaptureItem != null)
        	m_VoiceCaptureItem.setTitle(R.string.voice_capture_item);
        
        
        // end update
        endUpdate();
    }
    private void updatePhotoSceneItem()
    {
        
    }
    /**
     * Smile capture is always visible. It is enabled only when the face detection item exists, no
     * self timer is set, the camera is main in photo mode with photo support, no negative effect
     * is applied, and no Zoe, dual, panorama, selfie panorama, shopping camera or raw mode is
     * active.
     */
    private void updateSmileCaptureItem()
    {
        if (m_SmileCaptureItem != null)
        {
            // get interfaces
            IEffectManager effectManager = null;
            EffectBase scene = null;
            EffectBase effect = null;
            IZoeController zoeController = null;
            boolean isZoeActive = false;
            IDualCameraController dualCameraController = null;
            ISplitPhotoController SplitPhotoController = null;
            IPanoramaController PanoramaController = null;
            IPanoramaPlusController PanoramaPlusController = null;
            ISelfiePanoramaController SelfiePanoramaController = null;
            boolean isPanoramaActive = false;
            boolean isPanoramaPlusActive = false;
            boolean isSelfiePanoramaPlusActive = false;
            
            // get interfaces
            if (m_EffectManager != null)
            {
                effectManager = m_EffectManager;
                scene = effectManager.currentScene.getValue();
            }
            
            if (m_EffectManager != null)
            {
                effectManager = m_EffectManager;
                effect = effectManager.currentEffect.getValue();
            }
            
            zoeController = m_CameraActivity.getComponentManager().getComponent(IZoeController.class);
            if (zoeController != null)
            {
                isZoeActive = zoeController.isZoeActive.getValue();
            }

            dualCameraController = m_CameraActivity.getComponentManager().getComponent(IDualCameraController.class);
            boolean isDualCamActive = (dualCameraController != null) && dualCameraController.isDualCameraEnabled.getValue();

            SplitPhotoController = m_CameraActivity.getComponentManager().getComponent(ISplitPhotoController.class);
            boolean isSplitPhotoActive = (SplitPhotoController != null) && (SplitPhotoController.isSplitCaptureActive.getValue());
            PanoramaController = m_CameraActivity.getComponentManager().getComponent(IPanoramaController.class);
            isPanoramaActive = (PanoramaController != null) && PanoramaController.isPanoramaActive.getValue();
            PanoramaPlusController = m_CameraActivity.getComponentManager().getComponent(IPanoramaPlusController.class);
            isPanoramaPlusActive = (PanoramaPlusController != null) && PanoramaPlusController.isPanoramaPlusActive.getValue();
            SelfiePanoramaController = m_CameraActivity.getComponentManager().getComponent(ISelfiePanoramaController.class);
            isSelfiePanoramaPlusActive = (SelfiePanoramaController != null) && SelfiePanoramaController.isSelfiePanoramaActive.getValue();
            boolean isShoppingCameraActive = ( m_ShoppingCameraController != null && m_ShoppingCameraController.isShoppingCameraActive.getValue() );
            boolean isRawPhotoActive = (null != m_RawPhotoController)
                    && m_RawPhotoController.getProperty(IRawPhotoController.PROPERTY_IS_RAW_PHOTO_ENABLED);
            
            boolean canSmileCapture = false;
            if( m_FaceDetectionItem != null )
            {
                canSmileCapture  = (!m_CameraActivity.getProperty(HTCCamera.PROPERTY_HAS_SELF_TIMER)
                        && (m_CameraActivity.cameraMode.getValue().equals(CameraMode.Photo) && !(effect instanceof NegativeEffect)&&(!isZoeActive && !isDualCamActive &&
                        !isPanoramaActive && !isPanoramaPlusActive && !isShoppingCameraActive ) &&(!isSelfiePanoramaPlusActive)&& (m_CameraActivity.cameraType.getValue().isMainCamera()&& m_isPhotoModeSupported ) && !isRawPhotoActive));
            }
            m_SmileCaptureItem.setEnabled(canSmileCapture);
            m_SmileCaptureItem.setVisibility(true);
        }
    }

	private void updateVideoSceneItem()
	{
	}
	
	/**
	 * Sets both the checkbox and the On/Off summary to one value. Callers include the resume
	 * handler, the geo tagging listener and the dialogs.
	 */
	private void updateGeoTagMenuItem( boolean isChecked ) {
		LOG.V("SettingsMenu", "updateGeoTagMenuItem !!");
	    m_GeoTagMenuItem.setChecked(isChecked);
	    m_GeoTagMenuItem.setSummary(isChecked ? R.string.on_capital : R.string.off_capital);
	    LOG.V("SettingsMenu", "updateGeoTagMenuItem() - isChecked:"+isChecked);

	}
	
	/**
	 * Maps the voice client state onto the item. Downloading disables it but keeps the stored
	 * value. NotInstall and RejectDownload show Off but stay enabled unless a selfie panorama or
	 * shopping camera is active. NotSupport shows Off and is enabled only by the support flag. Any
	 * other state mirrors the stored setting.
	 */
	private void updateVoiceCaptureItem(IVoiceHfmClient.VoiceClientState voiceClientState)
	{
	  if( m_VoiceCaptureItem == null )
	  {
		LOG.W("SettingsMenu", "updateVoiceCaptureItem() - VoiceCaptureItem is null");
	  }
	  else
	  {
		// Read before the switch only for the log line, so the log shows the checked state before
		// this update.
		boolean isChecked = m_VoiceCaptureItem.isChecked();
		boolean isSupported = mVoiceHfmClient.getProperty(IVoiceHfmClient.PROPERTY_IS_VOICE_CAPTURE_SUPPORTED);
		boolean isPropertyEnalbed = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED);
		boolean isSelfiePanoramaActive = false;
		boolean isEnabled = true;
		ISelfiePanoramaController SelfiePanoramaController = m_CameraActivity.getComponentManager().getComponent(ISelfiePanoramaController.class);
		
		isSelfiePanoramaActive = (SelfiePanoramaController != null) && SelfiePanoramaController.isSelfiePanoramaActive.getValue();
        boolean isShoppingCameraActive = ( m_ShoppingCameraController != null && m_ShoppingCameraController.isShoppingCameraActive.getValue() );
		isEnabled = !isSelfiePanoramaActive && !isShoppingCameraActive ;
		
		// voiceClientState must be non-null, since switching on a null enum throws
		// NullPointerException.
		switch (voiceClientState)
		{			
			case Downloading:
				m_VoiceCaptureItem.setEnabled(false);
				m_VoiceCaptureItem.setChecked( isPropertyEnalbed );
				m_VoiceCaptureItem.setSummary(R.string.voice_downloading_language);
			break;
			case NotInstall:
				m_VoiceCaptureItem.setEnabled( isEnabled );	
				m_VoiceCaptureItem.setChecked( false );
				m_VoiceCaptureItem.setSummary(R.string.off_capital);
			break;
			case RejectDownload:
				m_VoiceCaptureItem.setEnabled( isEnabled );
				m_VoiceCaptureItem.setChecked( false );
				m_VoiceCaptureItem.setSummary(R.string.off_capital);
			break;
			case NotSupport:
				m_VoiceCaptureItem.setEnabled( isSupported );
				m_VoiceCaptureItem.setChecked( false );
				m_VoiceCaptureItem.setSummary(R.string.off_capital);
				break;
			default:
				m_VoiceCaptureItem.setEnabled( isEnabled );
				m_VoiceCaptureItem.setChecked( isPropertyEnalbed );
				m_VoiceCaptureItem.setSummary(isPropertyEnalbed ? R.string.on_capital : R.string.off_capital);
		}
		
		LOG.V("SettingsMenu", "updateVoiceCaptureItem() - voiceClientState:", voiceClientState, " isChecked:", isChecked, " isPropertyEnalbed:", isPropertyEnalbed);
	  }		
	}
	/**
	 * Visible with at least one storage and enabled with at least two, so a choice exists. For
	 * example, a single internal storage gives a visible but disabled item.
	 */
	private void updateStorgeItem()
    {
        if ( null != m_StorageItem )
        {
        	final List<IStorage> itemList = m_StorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
            m_StorageItem.setVisibility(itemList != null && itemList.size() >= 1);
            m_StorageItem.setEnabled( itemList != null && itemList.size() >= 2 );
			m_StorageItem.updateContent();
        }
    }
	/**
	 * Restores the remembered scene for the current camera by its class. Without a remembered
	 * scene, the first entry of the scene list is applied; with no scene list, nothing changes.
	 */
	private void applyLastPhotoScene() {
		EffectBase targetScene = null;
		
		if (m_CameraActivity.cameraType.getValue().isMainCamera()) {
			targetScene = m_LastMainCameraPhotoScene;
		} else {
			targetScene = m_LastFrontCameraPhotoScene;
		}

		// apply last scene
		IEffectManager effectManager = m_CameraActivity.getComponentManager().getComponent( IEffectManager.class );
		if ( null != effectManager ) {
			if ( null != targetScene ) {
				effectManager.setCurrentScene( targetScene.getClass() );
			} else {
				if ( ! effectManager.sceneList.isNull() ) {
					effectManager.setCurrentScene( effectManager.sceneList.getValue().get(0).getClass() );
				}
			}
		}
	}
	
	/**
	 * Confirmation for turning geo tagging on. Yes enables the setting, marks the dialog as shown
	 * and, on the geo-tag-off path, opens location settings. Dismissing without Yes, through No or
	 * back, stores false and unchecks the item.
	 */
	private void showGeoTagDialog() {
		// The dismiss listener runs after either button, so this holder tells it whether Yes was
		// pressed.
		final Reference<Boolean> isOKClicked = new Reference<Boolean>( false );

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface  arg0, int arg1) {
				m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, true);
				isOKClicked.target = true;
				CameraApplication cameraApplication = CameraApplication.current();
				cameraApplication.setIsGeoTagDialogShown( true );
				
				if( m_IsGeotaoOff )
					m_LocationManager.startLocationSettings();
			}};
				
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
				dialog.cancel();
			}};
		
		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if ( !isOKClicked.target ) {
					m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
					updateGeoTagMenuItem(false);
				}
		}};
				
		Dialog dialog = new HtcAlertDialog.Builder(m_CameraActivity)
				.setTitle(R.string.txt_title_turn_on_geo_tag_photo)
				.setMessage(R.string.txt_content_turn_on_geo_tag_photo)
				.setPositiveButton(R.string.yes, positiveListener)
				.setNegativeButton(R.string.no, negativeListener)
				.create();
		
		IRotateDialogManager dialogManager = m_CameraActivity.getComponentManager().getComponent(IRotateDialogManager.class);
		if (dialogManager != null) {
			dialogManager.showDialog( dialog, dismissListener, true );
		} else {
	    	LOG.E("SettingsMenu", "showGeoTagDialog() - Cannot find IRotateDialogManager interface");
		}
	}
	
	/**
	 * True when at least one activity resolves for the guide search intent, the same intent the
	 * tips item launches.
	 */
	private boolean isHelpAvailable() {
		boolean result = true;
		PackageManager packageManager = m_CameraActivity.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName("com.htc.guide", "com.htc.showme.ui.Search"));
		List< ResolveInfo> act = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
		if ( act != null && act.size()>0 ) {
			LOG.V("SettingsMenu", "Tips & Help application exists.");
		} else {
			LOG.W("SettingsMenu", "Tips & Help application does not exist.");
			result = false;
		}
		return result;
	}
	
	/**
	 * On the ishtcChina() branch, turning the item on opens the confirmation dialog unless geo
	 * tagging is already enabled, and clears m_IsGeotaoOff so Yes will not open location settings.
	 * Turning it off, or any request off that branch, stores the value directly.
	 */
	private void onGeoTagItemPressed( boolean isNowChecked ) {
		CameraSettings settings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
		if ( DisplayDevice.ishtcChina() ) {
		    if ( isNowChecked ) { 
		    	m_IsGeotaoOff = false;
		    	if ( settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED) == true ) {
			    	LOG.V("SettingsMenu", "geo tag is enabled, do not show dialog again");
		    	} else {
		    		showGeoTagDialog();
		    	}
		    } else {
		    	settings.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, isNowChecked);
				updateGeoTagMenuItem( isNowChecked );
		    }
		} else {
			settings.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, isNowChecked);
			updateGeoTagMenuItem( isNowChecked );
		}
	}
	
	/**
	 * On the ishtcChina() branch the confirmation dialog opens with m_IsGeotaoOff set, so Yes also
	 * opens location settings. Otherwise geo tagging is enabled, marked as shown and location
	 * settings open at once.
	 */
	private void onGeoTagIdOffPressed() {
		CameraSettings settings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
		if ( DisplayDevice.ishtcChina() ) {
	    	m_IsGeotaoOff = true;
			showGeoTagDialog();
		} else {
			settings.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, true);
			CameraApplication application = CameraApplication.current();
			application.setIsGeoTagDialogShown( true );
	        m_LocationManager.startLocationSettings();
		} 
	}
	
	/**
	 * Offers the app details screen after a permission denial. The positive button sets
	 * mCheckGeoTagAgain so the resume handler re-reads the permissions. The close button and
	 * cancelling both store false and uncheck the geo tag item.
	 */
	private void buildPermissionDialog() {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface  arg0, int arg1) {
		    	mCheckGeoTagAgain = true;
		    	m_CameraActivity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
												Uri.parse("package:" + m_CameraActivity.getApplicationContext().getPackageName() )));
		    }};
		        
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface  dialog, int whichButton) {
		    	CameraSettings settings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
		    	settings.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
				updateGeoTagMenuItem( false );
				dialog.cancel();
		    }};
		
		DialogInterface.OnCancelListener onCancelListener  = new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
		    	CameraSettings settings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
		    	settings.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
				updateGeoTagMenuItem( false );
				dialog.cancel();
		    }};

		
		Dialog dialog = new HtcAlertDialog .Builder(m_CameraActivity)
				.setTitle(R.string.Permission_dlg_app_title)
				.setMessage(R.string.Permission_dlg_service_message)
				.setPositiveButton(R.string.Permission_dlg_settings, positiveListener)
				.setNegativeButton(R.string.Permission_dlg_close, negativeListener)
				.setOnCancelListener(onCancelListener)
				.create();

		IRotateDialogManager dialogManager = m_CameraActivity.getComponentManager().getComponent(IRotateDialogManager.class);
		if (dialogManager != null)
		{
			dialogManager.showDialog(dialog);
		}
		else
		{
	    	LOG.E("SettingsMenu", "resetToDefault() - Cannot find IRotateDialogManager interface");
		}
	}
	
	/**
	 * Acts only when a denial was deferred, and clears that flag first, so it runs once per
	 * deferral. Without a pending rationale it toggles geo tagging, closes the settings panel and
	 * opens the permission dialog; with one it just turns geo tagging off.
	 */
	public void showPermissionDialog() {
		if ( mShouldShowRequestPermissionRationaleLater ) {
			mShouldShowRequestPermissionRationaleLater = false;
			if ( mShouldShowRequestPermissionRationale == false ) {
				CameraSettings settings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
				onGeoTagItemPressed( ! settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED) );
				ISettingsDialog settingsDialog = m_CameraActivity.getComponentManager().getComponent(ISettingsDialog.class);
				if ( settingsDialog != null ) {
					settingsDialog.closeSettingsPanel();
				}
				buildPermissionDialog();
			} else {
				onGeoTagItemPressed( false );
			}
		}
	}
	
	/**
	 * Permission action for the geo tag item. It checks and requests the location permissions and
	 * routes the result back into onGeoTagItemPressed or the deferred-dialog flags.
	 */
	private final class GeoTagItemPressedAction extends HTCCamera.PermissionAction {

		GeoTagItemPressedAction(HTCCamera activity) {
			super(activity);
		}

		@Override
		protected String[] checkPermissions() {
			return PermissionUtil.getLostPermissions(this.mActivity, PermissionUtil.LOCATION_PERMISSIONS_LIST);
		}

		@Override
		protected boolean shouldShowRequestPermissionRationale(String[] permissions)
		{
			// Stores the platform's rationale answer for showPermissionDialog but always returns
			// true.
			mShouldShowRequestPermissionRationale = PermissionUtil.shouldShowRequestPermissionRationale(this.mActivity, permissions);
			return true;
		}

		@Override
		protected void requestPermissionImp(String[] permissions) {
			// Requests the whole location permission list with request code 2, not only the
			// missing entries passed in.
			this.mActivity.requestPermissions(PermissionUtil.LOCATION_PERMISSIONS_LIST, 2);
		}

		@Override
		public void onPermissionGranted() {
			CameraSettings settings = this.mActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
			boolean onPress = true;
			// A direct tap toggles the stored value; otherwise the current value is re-applied.
			// For example, with the setting true and no tap, onPress stays true; with a tap, it
			// becomes false.
			if ( mGeoTagClicked ) {
				onPress = ! settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED);
			} else {
				onPress = settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED);
			}
			onGeoTagItemPressed(onPress);
			mGeoTagClicked = false;
		}

		@Override
		public void onPermissionDenied() {
			// A denial while the activity runs goes to showPermissionDialog at once. While paused
			// it is deferred until the pause, resume and rotation callbacks call that method.
			if ( this.mActivity.isActivityPaused.getValue() == false ) {
				showPermissionDialog();
			} else {
				mShouldShowRequestPermissionRationaleLater = true;
			}
		}

		@Override
		public boolean isMandatoryPermission() {
			return false;
		}
		
	}
	
	/**
	 * Permission action for the geo-tag-off item. Grant and denial both lead to
	 * onGeoTagIdOffPressed, so the user reaches the geo tagging flow either way, and the
	 * permission is not mandatory.
	 */
	private final class GeoTagOffItemPressedAction extends HTCCamera.PermissionAction {

		GeoTagOffItemPressedAction(HTCCamera activity) {
			super(activity);
		}

		@Override
		protected String[] checkPermissions() {
			return PermissionUtil.getLostPermissions(this.mActivity, PermissionUtil.LOCATION_PERMISSIONS_LIST);
		}

		@Override
		protected boolean shouldShowRequestPermissionRationale(String[] permissions)
		{
			return true;
		}

		@Override
		protected void requestPermissionImp(String[] permissions) {
			this.mActivity.requestPermissions(PermissionUtil.LOCATION_PERMISSIONS_LIST, 2);
		}

		@Override
		public void onPermissionGranted() {
			onGeoTagIdOffPressed();
		}

		@Override
		public void onPermissionDenied() {
			onGeoTagIdOffPressed();
		}

		@Override
		public boolean isMandatoryPermission() {
			return false;
		}
		
	}
}
