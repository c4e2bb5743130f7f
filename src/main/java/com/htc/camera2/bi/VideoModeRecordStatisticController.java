/*
 * Counts video recordings per combination of recording settings. rebuildComposeKey builds a key by
 * joining nine setting values with colons: camera type, effect, slow-motion flag, resolution,
 * review duration, stabilization, scene, capture mode and HD audio. The count for that key is read
 * from and written to a table built from the "pref_bi_video_setting_recording_history" preference.
 * Callbacks set up in initializeOverride share the key and running count. They rebuild the key and
 * reload its count when preview starts or when split or hyperlapse capture turns on, and they add
 * one each time recording starts.
 */
package com.htc.camera2.bi;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.RecordingState;
import com.htc.camera2.Resolution;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.FrontCameraVideoCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.camera2.dualcamera.HumanJointCaptureMode;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.FastFullHDScene;
import com.htc.camera2.effect.FastHDScene;
import com.htc.camera2.effect.HdrVideoScene;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.SlowMotionScene;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.hyperlapsevideo.IHyperlapseVideoController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import com.htc.camera2.splitcapture.ISplitVideoController;
import com.htc.camera2.splitcapture.SplitCaptureMode;
import com.htc.camera2.trigger.Trigger;

////////////////////////////////////////////////////////////////////////////////
/// VideoModeRecordStatisticController
///////////////////////////////////////////////////////////////////////////
public class VideoModeRecordStatisticController extends MediaStatisticController
{
    /**
     * Source of the current video scene for the slow-motion and scene values; it is set in
     * initializeOverride, so those getters rely on initialization having run.
     */
    private IEffectManager m_EffectManager;
    /**
     * Optional controllers looked up at initialization; each may be null, and every use checks for
     * null before reading it.
     */
    IDualCameraController mDualCameraController;
    ISplitVideoController mSplitVideoController;
    IHyperlapseVideoController mHyperlapseVideoController;

    public VideoModeRecordStatisticController(HTCCamera cameraActivity)
    {
        super("VideoModeRecordStatisticController", true, cameraActivity, 0);
    }
    
    @Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		HTCCamera cameraActivity = this.getCameraActivity();
        
		// find component instance
		this.m_EffectManager = this.getUIComponent(IEffectManager.class);
		this.mDualCameraController = this.getUIComponent(IDualCameraController.class);
        this.mSplitVideoController = this.getUIComponent(ISplitVideoController.class);
        this.mHyperlapseVideoController = this.getUIComponent(IHyperlapseVideoController.class);

        // Builds the per-key count table from the same preference name that writeBehaviorData
        // writes to.
        this.rebuildComposeKeyTable("pref_bi_video_setting_recording_history");
        
        // On preview start the key is built only if none exists yet, and the stored count for it
        // becomes the running count; later preview starts keep the existing key.
        this.legacyTriggers.add(new Trigger(cameraActivity.isPreviewStarted, true){
			protected void onEnter() 
			{
				if ( mComposeKey == null )
				{
					mComposeKey = rebuildComposeKey();
					m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
				}
			}
		});
        
        // Each entry into the Started state adds one to the running count and stores it back under
        // the current key.
        this.legacyTriggers.add(new Trigger(cameraActivity.recordingState, RecordingState.Started){
			protected void onEnter() 
			{
				VideoModeRecordStatisticController.this.m_mediaTaken ++;
				VideoModeRecordStatisticController.this.setMediaCountInComposeKeyTable(VideoModeRecordStatisticController.this.mComposeKey, 
						VideoModeRecordStatisticController.this.m_mediaTaken);
			}
		});
        
        // Turning split capture on can change the capture mode value, so the key and its count are
        // rebuilt; turning it off leaves the key as it is.
        if (this.mSplitVideoController != null)
        {
            this.mSplitVideoController.isSplitCaptureActive.addChangedCallback(new PropertyChangedCallback<Boolean>() {

                @Override
                public void onPropertyChanged(Property<Boolean> property,
                        PropertyChangedEventArgs<Boolean> e) {
                    if (e.newValue) {
                        mComposeKey = rebuildComposeKey();
                        m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
                    }
                }
                
            });
        }
        
        // Same rebuild when hyperlapse video becomes active.
        if (this.mHyperlapseVideoController != null)
        {
            this.mHyperlapseVideoController.isHyperlapseVideoActive.addChangedCallback(new PropertyChangedCallback<Boolean>() {
                
                @Override
                public void onPropertyChanged(Property<Boolean> property,
                        PropertyChangedEventArgs<Boolean> e) {
                    if (e.newValue) {
                        mComposeKey = rebuildComposeKey();
                        m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
                    }
                    
                }
            });
        }
	}
    
    /**
     * A slow-motion scene therefore shows up twice in the key: as "1" here and as scene code "1"
     * from getVideoSceneKeyValue.
     */
    protected String getSlowMotionKeyValue()
    {
        String result = this.m_EffectManager.currentVideoScene.getValue() instanceof SlowMotionScene ? "1" : "0";
    	
    	return result;
    }
    
    /**
     * A null resolution gives null, which makes rebuildComposeKey return null instead of a key.
     */
    protected String getVideoQualityKeyValue()
    {
    	ICaptureResolutionManager resolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
    	
        Resolution resolution = resolutionManager.videoResolution.getValue();
        
        String result = resolution != null ? resolution.getKeyName() : null;

        return result;
    }
    
    protected String getVideoStabilizationKeyValue()
	 {
		 // "1" also when FeatureConfig says stabilization cannot be selected; "0" only when it is
		 // selectable and switched off.
		 String result = (!FeatureConfig.canSelectVideoStabilization() || this.getSettings().isVideoStabilizationEnabled.getValue()) ? "1" : "0"; 
		 
		 return result;
	 }
    
    /**
     * Scene codes: slow motion 1, fast HD 2, HDR video 3, fast full HD 4, and 0 for any other
     * scene or none.
     */
    protected String getVideoSceneKeyValue()
    {
    	String result = "0";
    	
    	EffectBase videoEffect = this.m_EffectManager.currentVideoScene.getValue();

    	if ( videoEffect instanceof SlowMotionScene ){
    		result = "1";
    	} else if ( videoEffect instanceof FastHDScene ){
    		result = "2";
    	} else if (videoEffect instanceof HdrVideoScene) {
    		result = "3";
    	} else if ( videoEffect instanceof FastFullHDScene ){
    		result = "4";
    	}
    	return result;
    }

	/**
	 * Default "1" is kept when there is no mode manager, when the mode does not support video, or
	 * for a split mode with neither dual camera nor split capture on. User-defined modes are
	 * tested first and give "0"; after that the first matching class wins. Example: a
	 * SplitCaptureMode with dual camera enabled gives "3" even while split capture is also active.
	 */
	protected String getCaptureModeValue(){
    	String result = "1";
    	
    	ICaptureModeManager modeManager = this.getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
    	if ( modeManager != null )
    	{
			CaptureMode mode = modeManager.captureMode.getValue();
    		if ( mode.isVideoModeSupported.getValue() ){
        		if ( mode.isUserDefined() ){
        			result = "0";
    			}
    			else if( mode instanceof MainCameraCaptureMode ){
    				result = "1";
    			}
    			else if( mode instanceof FrontCameraCaptureMode ){
    				result = "2";
    			}
    			else if( mode instanceof SplitCaptureMode ){
    			    if (this.mDualCameraController != null && this.mDualCameraController.isDualCameraEnabled.getValue())
    			    {
                        result = "3";
    			    }
    			    else if (this.mSplitVideoController != null && this.mSplitVideoController.isSplitCaptureActive.getValue())
                    {
                        result = "4";
                    }
    			}
                else if (mode instanceof HumanJointCaptureMode) {
                    result = "5";
                }
                else if (mode instanceof HyperlapseVideoCaptureMode) {
                    result = "6";
                }
                else if (mode instanceof SlowmotionVideoCaptureMode) {
                    result = "7";
                }
                else if (mode instanceof MainCameraVideoCaptureMode) {
                    result = "8";
                }
                else if (mode instanceof FrontCameraVideoCaptureMode) {
                    result = "9";
                }
    		}
    	}
    	
    	return result;
    }
    
    protected String getHDAudioValue()
    {
        boolean isHD = this.getSettings().getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED);
        String result = isHD ? "1" : "0";

        return result;
    }
    
    // Compose a key for recording history table
    @Override
   protected String rebuildComposeKey()
    {
        // Null while mIsResetToDefault is set or while no resolution is known. Example:
        // slow-motion scene, stabilization on, main camera mode and HD audio off give
        // "<camera>:<effect>:1:<resolution>:<review>:1:1:1:0".
        String result = null;
        if ( !this.mIsResetToDefault )
        {
            StringBuffer stringBuffer = new StringBuffer(100);

            String videoQualityKeyValue = this.getVideoQualityKeyValue();

            // The resolution is read first, so no other value is queried when no key can be built.
            if (videoQualityKeyValue != null) {
                stringBuffer.append(this.getCameraTypeKeyValue());
                stringBuffer.append(":");
                stringBuffer.append(this.getEffectKeyValue());
                stringBuffer.append(":");
                stringBuffer.append(this.getSlowMotionKeyValue());
                stringBuffer.append(":");
                stringBuffer.append(videoQualityKeyValue);
                stringBuffer.append(":");
                stringBuffer.append(this.getReviewDurationKeyValue());
                stringBuffer.append(":");
                stringBuffer.append(this.getVideoStabilizationKeyValue());
                stringBuffer.append(":");
                stringBuffer.append(this.getVideoSceneKeyValue());
                stringBuffer.append(":");
                stringBuffer.append(this.getCaptureModeValue());
                stringBuffer.append(":");
                stringBuffer.append(this.getHDAudioValue());
                result = stringBuffer.toString();
            }
        }
        return result;
    }

    @Override
    protected void writeBehaviorData(String data)
    {
        // Same preference name as the one the count table was built from in initializeOverride.
        this.getSettings().set("pref_bi_video_setting_recording_history", data);
    }
}
