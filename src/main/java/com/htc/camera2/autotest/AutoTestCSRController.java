/*
 * Receives text commands from an autotest middleware client and applies them to the camera
 * activity's scenes, effects, manual-capture controls, resolutions, flash, zoom, capture mode,
 * settings and UI rotation. injectEvent splits each event string into a command name and one
 * argument and calls the matching public setter. Each setter reaches the activity through a weak
 * reference and looks up the component it needs, and most cache that component in fields declared
 * at the bottom of the class for reuse by later calls. Manual-capture setters read a supported
 * value list from a component on the camera thread, then drive the manual-capture UI by index into
 * that list. Most setters only log and return when the activity, a component or a matching value
 * is missing.
 */
package com.htc.camera2.autotest;

import android.os.Handler;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IFlashController;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.Rational;
import com.htc.camera2.Resolution;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.manualcapture.IManualModeInterface;
import com.htc.camera2.manualcapture.ManualCaptureUI;
import com.htc.camera2.rotate.UIRotation;
import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AutoTestCSRController extends CSRController {

    /**
     * A weak reference so this controller does not keep the activity alive; get() can return null
     * once the activity is collected, which is why every setter checks the result before use.
     */
    private   WeakReference<HTCCamera> mActivityRef;
    private Handler mHandler;
    /**
     * Handle returned by the last lockRotation call; setCameraOrientation passes it back to
     * unlockRotation before taking a new lock or when releasing.
     */
    private     Handle mAutoTestISRLockHandle;

    /**
     * Created on the first getSpy call and returned on every later call, so the middleware always
     * gets the same spy instance.
     */
    private AutoTestISRSpy m_Spy = null;
    private final String TAG = "AutoTestCSRController";   

    public AutoTestCSRController(HTCCamera activity, Handler handler) {
        super(activity, handler);
        // The activity also goes to the superclass constructor, but this class keeps only a weak
        // reference to it.
        mActivityRef = new WeakReference<HTCCamera>(activity);
        mHandler = handler;
    }

    // convert CSREvent to string array
    @Override
    public String[] genActionString(CSREvent evt) {
        return null;
    }

    // get handler of hosting activity, handle state change on UI threads
    @Override
    public Handler getHandler() {
        return mHandler;
    }

    // to be injected to target activity, which handle configuration changes on
    // a UI thread
    @Override
    public ISRSpy getSpy() {
        // Lazy creation: the spy shares this controller's weak reference rather than holding the
        // activity directly.
        if (m_Spy == null) {
            m_Spy = new AutoTestISRSpy(mActivityRef);
        }

        return m_Spy;
    }

    // inject CSRevent received from client to the target activity's stateful
    // stuff
    @Override
    public void injectEvent(CSREvent event) {
        // The limit of 2 splits only at the first space, so the argument keeps any later spaces;
        // for example "setZoomLevel 3" gives ["setZoomLevel", "3"]. Every branch but
        // showAddCustomSceneDialog reads strEvent[1], so those commands need a space after the
        // name.
        String[] strEvent = event.toString().split(" ", 2);
        if ("setCameraOrientation".equals(strEvent[0])) {
            // Integer.parseInt throws NumberFormatException for a non-numeric argument; the value
            // -1 has its own meaning in setCameraOrientation.
            int iParam1 = Integer.parseInt(strEvent[1]);
            setCameraOrientation(iParam1);

        } else if ("setZoomLevel".equals(strEvent[0])) {
            // The zoom level is parsed as an int and handed on without range checks here.
            int iParam1 = Integer.parseInt(strEvent[1]);
            setZoomLevel(iParam1);
        }
        else if("setCurrentEffect".equals(strEvent[0])){
            // A "%" in the argument stands for a space, so "A%B" reaches the setter as "A B"; each
            // string-argument branch below applies the same replacement.
            setCurrentEffect(strEvent[1].replaceAll("%", " "));
        }else if("setCaptureMode".equals(strEvent[0])){
            setCaptureMode(strEvent[1].replaceAll("%", " "));
        } else if ("setCurrentISO".equals(strEvent[0])) {
            setCurrentISO(strEvent[1].replaceAll("%", " "));
        } else if("setCurrentPhotoScene".equals(strEvent[0])){
            setCurrentPhotoScene(strEvent[1].replaceAll("%", " "));
        } else if("setCurrentVideoScene".equals(strEvent[0])){
            setCurrentVideoScene(strEvent[1].replaceAll("%", " "));
        } else if("setCurrentExposureValue".equals(strEvent[0])){
            setCurrentExposureValue(strEvent[1].replaceAll("%", " "));
        } else if("setCurrentWhiteBalance".equals(strEvent[0])){
            setCurrentWhiteBalance(strEvent[1].replaceAll("%", " "));
        } else if("setCurrentShutterSpeed".equals(strEvent[0])){
            setCurrentShutterSpeed(strEvent[1].replaceAll("%", " "));
        } else if("setCurrentFocusStep".equals(strEvent[0])){
            setCurrentFocusStep(strEvent[1].replaceAll("%", " "));
        } else if("setHDAudioEnable".equals(strEvent[0])){
            setHDAudioEnable(strEvent[1].replaceAll("%", " "));
        } else if("setCurrentPhotoSize".equals(strEvent[0])){
            setCurrentPhotoSize(strEvent[1].replaceAll("%", " "));
        } else if("setCurrentVideoQuality".equals(strEvent[0])){
            setCurrentVideoQuality(strEvent[1].replaceAll("%", " "));
        } else if("setCurrentFlashMode".equals(strEvent[0])){
            setCurrentFlashMode(strEvent[1].replaceAll("%", " "));
        } else if("setCurrentMakeupLevel".equals(strEvent[0])){
            setCurrentMakeupLevel(strEvent[1].replaceAll("%", " "));
        } else if("setMakeupLevelEnabled".equals(strEvent[0])){
            setMakeupLevelEnabled(strEvent[1].replaceAll("%", " "));
        } else if("setCustomScene".equals(strEvent[0])){
            setCustomScene(strEvent[1].replaceAll("%", " "));
        } else if ("showAddCustomSceneDialog".equals(strEvent[0])){
            // The only command that takes no argument; a command name matching no branch falls
            // through and nothing happens.
            showAddCustomSceneDialog();
        }
    }

    /**
     * Cached by setCaptureMode or setMakeupLevelEnabled on first use and kept for later calls.
     */
    private ICaptureModeManager mCaptureModeManager;

    /**
     * Locks the UI rotation to the orientation for iAngle, or with -1 releases the lock this
     * controller holds.
     */
    public void setCameraOrientation(int iAngle) {
        LOG.V(TAG, "setCameraOrientation:" + iAngle);

        if (mActivityRef != null) {
            HTCCamera ha = mActivityRef.get();
            // The rotation manager is fetched from the activity's component manager only once,
            // then reused from the field.
            if (mRotationManager == null && ha != null) {
                mRotationManager = ha.getComponentManager().getComponent(IUIRotationManager.class);
            }

            if (mRotationManager != null) {
                if (iAngle == -1) {
                    // -1 only releases the current lock and leaves the handle field unchanged.
                    mRotationManager.unlockRotation(mAutoTestISRLockHandle);
                } else {
                    // Unlocking before relocking means this controller holds at most one rotation
                    // lock; the new handle then replaces the old one in the field.
                    mRotationManager.unlockRotation(mAutoTestISRLockHandle);
                    mAutoTestISRLockHandle = mRotationManager.lockRotation(
                            "AutoTestISRSpy", UIRotation.fromDeviceOrientation(iAngle));
                }
            } else {
                LOG.W(TAG, ", mRotationManager is NULL");
            }
        } else {

            LOG.W(TAG, ", setCameraOrientation mActivityRef is NULL");
        }
    }

    /**
     * Selects an exposure compensation step on the manual-capture UI by matching the argument
     * against the supported list, or returns exposure to automatic when the argument contains
     * "AUTO".
     */
    public void setCurrentExposureValue(String args) {
        LOG.V(TAG, "setCurrentExposureValue() - " + args);

        // The manual-mode interface comes from the camera thread's component manager, while the
        // manual-capture UI below comes from the activity's own component manager.
        if(m_ManualModeInterface == null && mActivityRef != null){
            HTCCamera ha = mActivityRef.get();
            if (ha != null) m_ManualModeInterface = ha.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }

        List<Rational> SupportedExposureComps = null;

        if(m_ManualModeInterface != null){
            // If no interface could be found, the list stays null and the method only logs.
            SupportedExposureComps = m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_EXPOSURE_COMPS);
        }

        if(SupportedExposureComps == null){
            LOG.V(TAG, "setCurrentExposureValue() SupportedExposureComps is null");
        }else{
            if (m_ManualCaptureUI == null && mActivityRef != null) {
                HTCCamera ha = mActivityRef.get();
                if (ha != null) m_ManualCaptureUI = ha.getComponentManager().getComponent(ManualCaptureUI.class);
            }

            if (m_ManualCaptureUI != null) {
                int index;
                // Any argument containing the substring "AUTO" selects automatic, whatever else it
                // contains.
                if(!args.contains("AUTO")){
                    // Index 0 is the fallback when nothing matches, so an unknown value selects
                    // the first supported step.
                    index = 0;
                    for(int i = 0; i < SupportedExposureComps.size(); i++){
                        // Matching is by Rational.toString, so the argument must equal that text
                        // exactly; with a list of three entries and a match on the third, index
                        // becomes 2.
                        if(SupportedExposureComps.get(i).toString().equals(args)){
                            index = i;
                            break;
                        }
                    }
                    
                    m_ManualCaptureUI.onExposureProgressChanged(null, index);
                }
                else{
                    // -1 switches back to automatic exposure
                    m_ManualCaptureUI.onExposureProgressChanged(null, -1);
                }

                // Refreshes the exposure button after both the manual and the automatic case.
                m_ManualCaptureUI.updateExposureButtonStatus();
            }
        }
    }

    /**
     * Same lookup-and-index pattern as setCurrentExposureValue, applied to the supported ISO
     * speeds, ending with an ISO button refresh.
     */
    public void setCurrentISO(String args) {
        LOG.V(TAG, "setCurrentISO() - " + args);

        if(m_ManualModeInterface == null && mActivityRef != null){
             HTCCamera ha = mActivityRef.get();
             if (ha != null) m_ManualModeInterface = ha.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
         }

        List<Rational> SupportedISOs = null;

        if(m_ManualModeInterface != null){
             SupportedISOs = m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_ISO_SPEEDS);
        }

        if(SupportedISOs == null){
            LOG.V(TAG, "setCurrentISO() SupportedISOs is null");
        }else{
            if (m_ManualCaptureUI == null && mActivityRef != null) {
                HTCCamera ha = mActivityRef.get();
                if (ha != null) m_ManualCaptureUI = ha.getComponentManager().getComponent(ManualCaptureUI.class);
            }

            if (m_ManualCaptureUI != null) {
                int index;
                // As with exposure, a substring "AUTO" anywhere in the argument sends -1 for
                // automatic ISO.
                if(!args.contains("AUTO")){
                    index = 0;
                    for(int i = 0; i < SupportedISOs.size(); i++){
                        if(SupportedISOs.get(i).toString().equals(args)){
                            index = i;
                            break;
                        }
                    }
                    m_ManualCaptureUI.onISOProgressChanged(null, index);
                }
                else{
                    m_ManualCaptureUI.onISOProgressChanged(null, -1);
                }

                m_ManualCaptureUI.updateISOButtonStatus();
            }
        }
    }

    /**
     * Finds a photo scene by its display name in the effect manager's scene list and makes it
     * current by its class.
     */
    public void setCurrentPhotoScene(String sSceneName) {
        LOG.V(TAG, "setCurrentPhotoScene() - " + sSceneName);

        if (mActivityRef == null) {
            LOG.W(TAG, ", setCurrentPhotoScene, mActivityRef is NULL");
        } else {
            
            HTCCamera ha = mActivityRef.get();
            
            if (mEffectManager == null && ha != null) {
                mEffectManager = ha.getComponentManager().getComponent(IEffectManager.class);
            }
            
            if (mEffectManager == null) {
                LOG.W(TAG, ", setCurrentPhotoScene, mEffectManager is NULL");
            }
            else {
                // A null name logs an error and changes nothing.
                if (sSceneName != null) {
                    EffectBase foundScene = null;
                    // Walks the list from its last index down, so if two scenes share a name the
                    // one later in the list is chosen; null entries are skipped.
                    for (int i = mEffectManager.sceneList.getValue().size() - 1; i >= 0; i--) {
                        EffectBase scene = mEffectManager.sceneList.getValue().get(i);
                        if (scene != null)                            
                            if (sSceneName.equals(scene.getName())) {
                                foundScene = scene;
                                break;
                            }
                    }
                    if (foundScene != null) {
                        // The scene is selected by its class, not by the instance found in the
                        // list.
                        mEffectManager.setCurrentScene(foundScene.getClass());
                    } else {
                        LOG.E(TAG, "setCurrentPhotoScene() - scene name not found");
                    }
                }
                else
                    LOG.E(TAG, "setCurrentPhotoScene() - No scene name");
            }
        }
    }

    /**
     * Same search as setCurrentPhotoScene, but over the video scene list and applied through
     * setCurrentVideoScene.
     */
    public void setCurrentVideoScene(String sSceneName) {
        LOG.V(TAG, "setCurrentVideoScene() - " + sSceneName);
        
        if (mActivityRef == null) {
            LOG.W(TAG, ", setCurrentVideoScene, mActivityRef is NULL");
        } else {
            HTCCamera ha = mActivityRef.get();
            
            if (mEffectManager == null && ha != null) {
                mEffectManager = ha.getComponentManager().getComponent(IEffectManager.class);
            }
            
            if (mEffectManager == null) {
                LOG.W(TAG, ", setCurrentVideoScene, mEffectManager is NULL");
            }
            else {
                if (sSceneName != null) {
                    EffectBase foundScene = null;
                    // Searches backwards, so a later duplicate name wins here too.
                    for (int i = mEffectManager.videosceneList.getValue().size() - 1; i >= 0; i--) {
                        EffectBase scene = mEffectManager.videosceneList.getValue().get(i);
                        if (scene != null)                            
                            if (sSceneName.equals(scene.getName())) {
                                foundScene = scene;
                                break;
                            }
                    }
                    if (foundScene != null) {
                        mEffectManager.setCurrentVideoScene(foundScene.getClass());
                    } else {
                        LOG.E(TAG, "setCurrentVideoScene() - scene name not found");
                    }
                }
                else
                    LOG.E(TAG, "setCurrentVideoScene() - No scene name");
            }
        }
    }

    /**
     * Picks a white-balance colour temperature by index into the supported list, or automatic for
     * "AUTO"; unlike ISO and exposure it triggers no button refresh afterwards.
     */
    public void setCurrentWhiteBalance(String args) {
        LOG.V(TAG, "setCurrentWhiteBalance() - " + args);

        if(m_ManualModeInterface == null && mActivityRef != null){
            HTCCamera ha = mActivityRef.get();
            if (ha != null) m_ManualModeInterface = ha.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }

        List<Rational> SupportedWBs = null;

        if(m_ManualModeInterface != null){
            SupportedWBs = m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_COLOR_TEMPS);
        }

        if(SupportedWBs == null){
            LOG.V(TAG, "setCurrentWhiteBalance() setCurrentWhiteBalance is null");
        }else{
            if (m_ManualCaptureUI == null && mActivityRef != null) {
                HTCCamera ha = mActivityRef.get();
                if (ha != null) m_ManualCaptureUI = ha.getComponentManager().getComponent(ManualCaptureUI.class);
            }

            if (m_ManualCaptureUI != null) {
                int index;
                if(!args.contains("AUTO")){
                    index = 0;
                    // Unmatched values leave index at 0, the first supported colour temperature.
                    for(int i = 0; i < SupportedWBs.size(); i++){
                        if(SupportedWBs.get(i).toString().equals(args)){
                            index = i;
                            break;
                        }
                    }
                    m_ManualCaptureUI.onWBProgressChanged(null, index);
                }
                else{
                    m_ManualCaptureUI.onWBProgressChanged(null, -1);
                }
            }
        }
    }

    /**
     * Picks a shutter speed on the manual-capture UI; the list match is converted to a position in
     * the reverse direction before it is sent.
     */
    public void setCurrentShutterSpeed(String args) {
        LOG.V(TAG, "setCurrentShutterSpeed() - " + args);

        if(m_ManualModeInterface == null && mActivityRef != null){
            HTCCamera ha = mActivityRef.get();
            if (ha != null) m_ManualModeInterface = ha.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
         }

        List<Rational> SupportedShutterSpeeds = null;

        if(m_ManualModeInterface != null){
            SupportedShutterSpeeds = m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_SHUTTER_SPEEDS);
        }

        if(SupportedShutterSpeeds == null){
            LOG.V(TAG, "setCurrentShutterSpeed() setCurrentShutterSpeed is null");
        }else{
            if (m_ManualCaptureUI == null && mActivityRef != null) {
                HTCCamera ha = mActivityRef.get();
                if (ha != null) m_ManualCaptureUI = ha.getComponentManager().getComponent(ManualCaptureUI.class);
            }

            if (m_ManualCaptureUI != null) {
                int index;

                if(!args.contains("AUTO")){
                    index = 0;
                    for(int i = 0; i < SupportedShutterSpeeds.size(); i++){
                        // Logs each candidate next to the argument, which shows why a value did or
                        // did not match.
                        LOG.V(TAG, "setCurrentShutterSpeed() item:",SupportedShutterSpeeds.get(i).toString()," : ",args);
                        if(SupportedShutterSpeeds.get(i).toString().equals(args)){
                            // the shutter progress runs in reverse order of the supported list
                            index = SupportedShutterSpeeds.size() - i - 1;
                            break;
                        }
                    }
                    // No button refresh follows, as with white balance and focus.
                    m_ManualCaptureUI.onShutterProgressChanged(null, index);
                }
                else{
                    m_ManualCaptureUI.onShutterProgressChanged(null, -1);
                }
            }
        }
    }

    /**
     * Picks a manual focus step by its text form from the supported focus steps, or automatic
     * focus for "AUTO".
     */
    public void setCurrentFocusStep(String args) {
        LOG.V(TAG, "setCurrentFocusStep() - " + args);

        if(m_ManualModeInterface == null && mActivityRef != null){
            HTCCamera ha = mActivityRef.get();
            if (ha != null) m_ManualModeInterface = ha.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }

        List<Rational> SupportedFocusSteps = null;

        if(m_ManualModeInterface != null){
            SupportedFocusSteps = m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_FOCUS_STEPS);
        }

        if(SupportedFocusSteps == null){
            LOG.V(TAG, "setCurrentFocusStep() setCurrentShutterSpeed is null");
        }else{
            if (m_ManualCaptureUI == null && mActivityRef != null) {
                HTCCamera ha = mActivityRef.get();
                if (ha != null) m_ManualCaptureUI = ha.getComponentManager().getComponent(ManualCaptureUI.class);
            }

            if (m_ManualCaptureUI != null) {
                int index, i;
                if(!args.contains("AUTO")){
                    index = 0;
                    // Unmatched values leave index at 0, the first supported focus step.
                    for(i = 0; i < SupportedFocusSteps.size(); i++){
                        if(SupportedFocusSteps.get(i).toString().equals(args)){
                            index = i;
                            break;
                        }
                    }
                    
                    m_ManualCaptureUI.onFocusProgressChanged(null, index);
                }
                else{
                    m_ManualCaptureUI.onFocusProgressChanged(null, -1);
                }
            }
        }
    }
    
    /**
     * Turns HD audio recording on or off by writing the setting on the activity's CameraSettings.
     */
    public void setHDAudioEnable(String strEnable){
        LOG.V(TAG, "setHDAudioEnable() - " + strEnable);
        // Boolean.valueOf is true only for "true" in any letter case; any other text, including
        // null, gives false.
        final boolean bEnable = Boolean.valueOf(strEnable);
        LOG.V(TAG, "setHDAudioEnable() - " + bEnable);
        if (mActivityRef != null) {
            HTCCamera ha = mActivityRef.get();
            if (ha != null) {
                // The settings object is read on each call rather than cached.
                CameraSettings settings = ha.getProperty(HTCCamera.PROPERTY_SETTINGS);
                settings.setProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED, bEnable);
            }
        }
    }

    /**
     * Passes the capture mode name to the capture mode manager unchanged, after injectEvent's "%"
     * replacement.
     */
    public void setCaptureMode(String sCaptureMode) {
        LOG.V(TAG, "setCaptureMode:" + sCaptureMode);

        if (mActivityRef != null) {
            HTCCamera ha = mActivityRef.get();
            if (mCaptureModeManager == null && ha != null) {
                mCaptureModeManager = ha.getComponentManager()
                        .getComponent(ICaptureModeManager.class);
            }

            if (mCaptureModeManager != null) {
                mCaptureModeManager.setCaptureMode(sCaptureMode);
            } 
            else {
                LOG.W(TAG, ", setCaptureMode, mCaptureModeManager is NULL");
            }
        } 
        else {
            LOG.W(TAG, "setCaptureMode , mActivityRef is NULL");
        }
    }

    /**
     * Forwards the level straight to the activity's changeZoom; this method applies no bounds.
     */
    public void setZoomLevel(int iLevel) {
        LOG.V(TAG, "setZoomLevel:" + iLevel);

        if (mActivityRef != null) {
            HTCCamera ha = mActivityRef.get();
            if (ha != null) ha.changeZoom(iLevel);
        } else {
            LOG.W(TAG, ", mActivityRef is NULL");
        }
    }
    
    /**
     * Selects a photo resolution whose text form equals the argument, applies it through the
     * resolution manager and announces it on the activity's resolutionSelectedEvent.
     */
    public void setCurrentPhotoSize(String strPhotoSize){
        LOG.V(TAG, "setCurrentPhotoSize:" + strPhotoSize);

        HTCCamera ha = null;
        ICaptureResolutionManager resolutionManager = null;
        if (mActivityRef != null) {
            ha = mActivityRef.get();
            // The resolution manager comes from the camera thread's component manager and is not
            // cached, so every call looks it up again.
            if (ha != null) resolutionManager = ha.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        }

        Resolution selectedResolution = null;
        if (resolutionManager != null) {
            List<Resolution> resolutionList = resolutionManager.photoResolutionList.getValue();
            for (Resolution resolution : resolutionList) {
                // The first non-null entry whose toString equals the argument wins.
                if (resolution != null && resolution.toString().equals(strPhotoSize)) {
                    selectedResolution = resolution;
                    break;
                }
            }

            if(selectedResolution != null){            
                resolutionManager.setPhotoResolution(selectedResolution);
                // ha cannot be null here, because the resolution manager is only found when ha is
                // non-null; the event is raised after the new resolution is set, with this
                // controller as sender.
                ha.resolutionSelectedEvent.raise(this, new OneValueEventArgs<Resolution>(selectedResolution));
            }else{
                LOG.V(TAG, "setCurrentPhotoSize no such resolution");
            }
        }
    }
    
    /**
     * Same as setCurrentPhotoSize, but searching the video resolution list and applying the match
     * with setVideoResolution.
     */
    public void setCurrentVideoQuality(String strVideoQuality){
        LOG.V(TAG, "setCurrentVideoQuality:" + strVideoQuality);

        HTCCamera ha = null;
        ICaptureResolutionManager resolutionManager = null;
        if (mActivityRef != null) {
            ha = mActivityRef.get();
            if (ha != null) resolutionManager = ha.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        }

        Resolution selectedResolution = null;
        if (resolutionManager != null) {
            List<Resolution> resolutionList = resolutionManager.videoResolutionList.getValue();
            for (Resolution resolution : resolutionList) {
                if (resolution != null && resolution.toString().equals(strVideoQuality)) {
                    selectedResolution = resolution;
                    break;
                }
            }

            if(selectedResolution != null){            
                resolutionManager.setVideoResolution(selectedResolution);
                // Raised after setVideoResolution, with the same sender and argument shape as the
                // photo case.
                ha.resolutionSelectedEvent.raise(this, new OneValueEventArgs<Resolution>(selectedResolution));
            }else{
                LOG.V(TAG, "setCurrentPhotoSize no such resolution");
            }
        }
    }
    
    /**
     * Selects a flash mode whose text form equals the argument among those the flash controller
     * supports.
     */
    public void setCurrentFlashMode(String strFlashMode){
        LOG.V(TAG, "setCurrentFlashMode:" + strFlashMode);

        IFlashController flashController = null;
        if (mActivityRef != null) {
            HTCCamera ha = mActivityRef.get();
            if (ha != null) flashController = ha.getComponentManager().getComponent(IFlashController.class);
        }

        // The empty list is replaced by the controller's list once a controller is found; without
        // one nothing further runs.
        List<FlashMode> flashModeList = new ArrayList<FlashMode>();
        if (flashController != null) {
            flashModeList = flashController.getAllSupportedFlashMode();

            FlashMode selectedFlashMode = null;
            for (FlashMode flashMode : flashModeList) {
                // Null entries are skipped and the first mode with matching text is used.
                if (flashMode != null && flashMode.toString().equals(strFlashMode)) {
                    selectedFlashMode = flashMode;
                    break;
                }
            }

            if(selectedFlashMode != null){
                flashController.setFlashMode(selectedFlashMode);
            }else{
                LOG.V(TAG, "setCurrentFlashMode no such flash mode");
            }
        }
    }

    /**
     * Sets the front face beautifier level from a whole number between 0 and 100.
     */
    public void setCurrentMakeupLevel(String strMakeupLevel){
        LOG.V(TAG, "setCurrentMakeupLevel:" + strMakeupLevel);
        // Integer.valueOf throws NumberFormatException for text that is not an integer.
        int nMakeupLevel = Integer.valueOf(strMakeupLevel);
        // Both ends are allowed, so 0 and 100 are accepted while -1 or 101 are only logged.
        if(nMakeupLevel < 0 || nMakeupLevel > 100)
            LOG.V(TAG, "setCurrentMakeupLevel out of range. Ignore");
        else{
            if (mActivityRef != null) {
                HTCCamera ha = mActivityRef.get();
    
                if (ha != null) {
                    CameraSettings settings = ha.getProperty(HTCCamera.PROPERTY_SETTINGS);
                    // The level is stored as a fraction, so an argument of 50 becomes 50 / 100f =
                    // 0.5f.
                    settings.setProperty(CameraSettings.PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL, nMakeupLevel/(float)100);
                }
            }
        }
    }

    /**
     * Turns live face beautifying on or off by writing the boolean into the activity's
     * CameraSettings under a string key.
     */
    public void setMakeupLevelEnabled(String strEnable) {
        LOG.V(TAG, "setMakeupLevelEnabled() - " + strEnable);
        final boolean bEnable = Boolean.valueOf(strEnable);
        LOG.V(TAG, "setMakeupLevelEnabled() - " + bEnable);
        if (mActivityRef != null) {
            
            HTCCamera ha = mActivityRef.get();
            // Returns early once the activity has been collected, before any component lookup.
            if (ha == null) return;
            if (mCaptureModeManager == null) {
                mCaptureModeManager = ha.getComponentManager().getComponent(ICaptureModeManager.class);
            }
            
            CameraSettings settings = ha.getProperty(HTCCamera.PROPERTY_SETTINGS);
            // Unlike the other setting writers, this uses set with a string key rather than
            // setProperty with a property constant.
            settings.set("pref_live_face_beautifier", bEnable);
        }
    }

    public static final float[] mExposureValue = { -2,-1.5f,-1,-0.5f,0,0.5f,1,1.5f,2 };
    /**
     * Hands the effect name to the effect manager, which shares its cached field with the scene
     * setters.
     */
    public void setCurrentEffect(String sEffectName) {
        LOG.V(TAG, "setCurrentEffect:" + sEffectName);

        if (mActivityRef != null) {
            HTCCamera ha = mActivityRef.get();
            
            if (mEffectManager == null && ha != null) {
                mEffectManager = ha.getComponentManager().getComponent(IEffectManager.class);
            }
            
            if (mEffectManager != null) {
                mEffectManager.setCurrentEffect(sEffectName);
            } else {
                LOG.W(TAG, ", setCurrentEffect, mEffectManager is NULL");
            }
        } else {
            LOG.W(TAG, ", setCurrentEffect, mActivityRef is NULL");
        }
    }

    /**
     * Selects a custom scene on the manual-capture UI by name.
     */
    public void setCustomScene(String strScene){
        LOG.V(TAG, "setCustomScene() - " + strScene);
        if (m_ManualCaptureUI == null && mActivityRef != null) {
            HTCCamera ha = mActivityRef.get();
            if (ha != null) m_ManualCaptureUI = ha.getComponentManager().getComponent(ManualCaptureUI.class);
        }

        if (m_ManualCaptureUI != null) {
             // Underscores become spaces here, on top of injectEvent's "%" replacement, so both
             // "A_B" and "A%B" arrive as "A B".
             m_ManualCaptureUI.setCurrentCustomScene(strScene.replace("_", " "));
        }else
            LOG.V(TAG, "getAllCustomScene() m_ManualCaptureUI is null");
    }

    /**
     * Asks the manual-capture UI to show its dialog for adding a custom scene; nothing happens
     * beyond a log if the UI cannot be found.
     */
    public void showAddCustomSceneDialog(){
        LOG.V(TAG, "showAddCustomSceneDialog()");
        if (m_ManualCaptureUI == null && mActivityRef != null) {
            HTCCamera ha = mActivityRef.get();
            if (ha != null) m_ManualCaptureUI = ha.getComponentManager().getComponent(ManualCaptureUI.class);
        }

        if (m_ManualCaptureUI != null) {
             m_ManualCaptureUI.showAddCustomSceneDialog();
        }else
            LOG.V(TAG, "getAllCustomScene() m_ManualCaptureUI is null");
    }

    /**
     * Component references cached on first successful lookup and reused by every later call; none
     * is cleared, even if the activity is collected afterwards.
     */
    private IUIRotationManager mRotationManager;
    /**
     * Shared by setCurrentPhotoScene, setCurrentVideoScene and setCurrentEffect, so whichever runs
     * first fills it.
     */
    private IEffectManager mEffectManager;

    /**
     * Taken from the camera thread's component manager and used by the manual-capture setters to
     * read supported value lists.
     */
    private IManualModeInterface m_ManualModeInterface;
    /**
     * Taken from the activity's component manager and shared by the manual-capture setters,
     * setCustomScene and showAddCustomSceneDialog.
     */
    private ManualCaptureUI m_ManualCaptureUI;
}
