/*
 * Answers an autotest middleware's queries about the camera by reading the HTCCamera activity and
 * its components, and returns the results as strings, string arrays or booleans. The activity is
 * reached through a weak reference given to the constructor. The capture mode, effect, zoe, manual
 * mode and manual capture UI components are looked up on first use and cached in fields that all
 * queries share. The resolution and flash components are fetched again on every call. The
 * constructor records the signature of every public method for getMethodList. Queries read state
 * on the calling thread, except getAllSupportedCaptureMode, which moves its work onto the
 * activity's main thread and blocks until that work is done.
 */
package com.htc.camera2.autotest;

import android.media.MediaRecorder;
import android.os.Build;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IFlashController;
import com.htc.camera2.LOG;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.Rational;
import com.htc.camera2.RecordingState;
import com.htc.camera2.Reference;
import com.htc.camera2.Resolution;
import com.htc.camera2.Util;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.NoneEffect;
import com.htc.camera2.manualcapture.IManualModeInterface;
import com.htc.camera2.manualcapture.ManualCaptureUI;
import com.htc.camera2.zoe.IZoeController;
import com.htc.lib1.autotest.middleware.ISRSpy;
import com.htc.lib3.media.HtcMediaRecorderUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ISRSpy, whose only override shown is getMethodList. Every other public method here
 * shows up by signature in the list that getMethodList returns.
 */
public class AutoTestISRSpy implements ISRSpy {
    private final String TAG = "AutoTestISRSpy";
    /**
     * Holds the signatures of all public methods, including those inherited from Object. The
     * constructor fills it once, and getMethodList returns it as is.
     */
    private String[] mStrMethodList ;
    /**
     * Weak reference to the camera activity, set by the constructor. Each query reaches the
     * activity and its components through get().
     */
    private WeakReference<HTCCamera> mActivityRef = null;
    /**
     * The cached components in this field and the next two stay null until a query finds them in
     * the activity's component manager. A lookup that returns null is simply tried again on the
     * next call.
     */
    private ICaptureModeManager mCaptureModeManager = null;
    private IEffectManager mEffectManager = null;
    private IZoeController mZoeController = null;
    private static final float[] EXPOSURE_VALUES = {-2, -1.5f, -1, -0.5f, 0, +0.5f, +1, +1.5f, +2};
    /**
     * Cached like the fields above, but looked up in the camera thread's component manager rather
     * than the activity's. All the manual exposure, white balance, ISO, shutter and focus queries
     * share it.
     */
    private IManualModeInterface m_ManualModeInterface = null;
    /**
     * Cached manual capture UI component, shared by getCurrentCustomScene and getAllCustomScene.
     */
    private ManualCaptureUI m_ManualCaptureUI =null;
    
    public AutoTestISRSpy(WeakReference<HTCCamera> activityRef) {
        // getMethods returns the public methods of the runtime class plus the inherited public
        // ones, in no particular order. The array is sized to match and filled index by index.
        Method[] mlist = getClass().getMethods();
        String[] strConstructList = new String[mlist.length];
        int i = 0;
        for(Method method : mlist){
            // toGenericString keeps modifiers, return type, declaring class and parameter types,
            // e.g. "public java.lang.String[]
            // com.htc.camera2.autotest.AutoTestISRSpy.getAllSupportedEffect()".
            strConstructList[i++] = method.toGenericString();
        }
        mStrMethodList = strConstructList;
        mActivityRef = activityRef;
    }
  
    @Override
    public String[] getMethodList() {  
        // Returns the constructor's array itself, not a copy. A caller that writes into it changes
        // what later calls see.
        return mStrMethodList;
    }

    /**
     * Reads the name of the capture mode currently held by the capture mode manager. Returns an
     * empty string when the reference or the manager is missing.
     */
    public String getCurrentCaptureMode() {
        LOG.V(TAG, "getCurrentCaptureMode");
        String captureMode = "";
        
        if(mActivityRef != null){
            HTCCamera cameraActivity = mActivityRef.get();
            if(mCaptureModeManager == null){
                mCaptureModeManager = cameraActivity.getComponentManager().getComponent(ICaptureModeManager.class);
            }
            if(mCaptureModeManager != null) {
                captureMode = mCaptureModeManager.captureMode.getValue().getName();
            }else{
                LOG.W(TAG,", getCurrentCaptureMode, mCaptureModeManager is NULL");
            }
        }else{
            LOG.W(TAG,", getCurrentCaptureMode, mActivityRef is NULL");
        }
         
        // Spaces become %, so a name such as "a b" comes back as "a%b". getAllSupportedCaptureMode
        // encodes its names the same way, so the current mode can be matched against that list.
        return captureMode.replaceAll(" ", "%");
	}
    
    /**
     * Lists every capture mode name after first making the hidden modes visible, so the result
     * also includes modes that were hidden. The work touches the capture mode manager and always
     * runs on the activity's main thread.
     */
    public String[] getAllSupportedCaptureMode() {
        LOG.V(TAG, "getAllSupportedCaptureMode");
        // The holder lets the anonymous Runnable, which can only capture final locals, write the
        // result back. Its target stays null if nothing fills it.
        final Reference<String[]> captureModeList = new Reference<String[]>(); 

        if(mActivityRef != null){
            final HTCCamera cameraActivity = mActivityRef.get();
            if(mCaptureModeManager == null){
                mCaptureModeManager = cameraActivity.getComponentManager().getComponent(ICaptureModeManager.class);
            }         
            if(mCaptureModeManager != null) {
                // On the main thread the work runs inline. Posting it and then waiting here would
                // block the very thread that has to run the task.
                if(cameraActivity.getMainThread() == Thread.currentThread()){
                    LOG.V(TAG, "getAllSupportedCaptureMode() - from dependency thread");
                    List<String> listModeSupportedList = new ArrayList<String>();
                    // Hidden modes are shown one at a time, always taking index 0. The loop
                    // repeats while the returned list still has entries, so it ends only when that
                    // same list object becomes empty.
                    List<CaptureMode> hiddenModeList = this.mCaptureModeManager.getProperty(ICaptureModeManager.PROPERTY_HIDDEN_CAPTUREMODE_LIST);
                    if(hiddenModeList != null && hiddenModeList.size()>0){
                        do{
                            this.mCaptureModeManager.showHiddenCaptureMode(hiddenModeList.get(0), 0);
                        }while(hiddenModeList.size()>0);
                    }else{
                        LOG.W(TAG, "getAllSupportedCaptureMode() - null or empty hiddenModeList");
                    }
                    // captureModeList is read after the hidden modes were shown, so it includes
                    // them. Each name gets the same space-to-% encoding as getCurrentCaptureMode.
                    for(int i =0;i< mCaptureModeManager.captureModeList.getValue().size();i++){
                        listModeSupportedList.add( mCaptureModeManager.captureModeList.getValue().get(i).getName().replaceAll(" ", "%"));
                    }
                    captureModeList.target = new String [listModeSupportedList.size()];
                    listModeSupportedList.toArray(captureModeList.target);
                }else{
                    LOG.V(TAG, "getAllSupportedCaptureMode() - synchronized begin");
                    // The lock on this is held while the task is posted and until wait() releases
                    // it. The task's notifyAll needs that same lock, so the notify cannot fire
                    // before this thread is waiting.
                    synchronized (this) {
                        cameraActivity.invokeAsync(new Runnable() {       
                            @Override
                            public void run() {
                                try {
                                    List<String> listModeSupportedList = new ArrayList<String>();
                                    // Same steps as the inline branch above, now running on the
                                    // main thread. Results go back only through
                                    // captureModeList.target.
                                    List<CaptureMode> hiddenModeList = mCaptureModeManager.getProperty(ICaptureModeManager.PROPERTY_HIDDEN_CAPTUREMODE_LIST);
                                    if(hiddenModeList != null && hiddenModeList.size()>0){
                                        do{
                                            mCaptureModeManager.showHiddenCaptureMode(hiddenModeList.get(0), 0);
                                        }while(hiddenModeList.size()>0);
                                    }else{
                                        LOG.W(TAG, "getAllSupportedCaptureMode() - null or empty hiddenModeList");
                                    }
                                    for(int i =0;i< mCaptureModeManager.captureModeList.getValue().size();i++){
                                        listModeSupportedList.add( mCaptureModeManager.captureModeList.getValue().get(i).getName().replaceAll(" ", "%"));
                                    }
                                    captureModeList.target = new String [listModeSupportedList.size()];
                                    listModeSupportedList.toArray(captureModeList.target);
                                } finally{
                                    synchronized (AutoTestISRSpy.this) {
                                        AutoTestISRSpy.this.notifyAll();
                                    }
                                }
                            }
                        });
                        try {
                            // Blocks until notified. The lock on this is released during the wait,
                            // which is what lets the task enter its synchronized block.
                            this.wait();
                        } catch (InterruptedException e) {
                                e.printStackTrace();
                                Thread.currentThread().interrupt();
                        }
                    }
                    LOG.V(TAG, "getAllSupportedCaptureMode() - synchronized end");
                }
            }else{
                LOG.W(TAG,", getAllSupportedCaptureMode, mCaptureModeManager is NULL");
            }
        }else{
            LOG.W(TAG,", getAllSupportedCaptureMode, mActivityRef is NULL");
        }
        return captureModeList.target;
    }
    
    public int getZoomLevel() {
        LOG.V(TAG, "getZoomLevel");
        int iLevel = 0;
        if(mActivityRef != null){
            HTCCamera cameraActivity = mActivityRef.get();
            // zoomValue is converted with intValue. A null reference gives 0, and getMaxZoomLevel
            // reads zoomRange's maximum the same way.
            iLevel = cameraActivity.zoomValue.getValue().intValue();
        }else{
            LOG.W(TAG,"getZoomLevel , mActivityRef is NULL");
        }
        return iLevel;
    }

    public String getCurrentEffect() {
        LOG.V(TAG, "getCurrentEffect");
        String effectNow = "";
        if(mActivityRef != null){
            HTCCamera cameraActivity = mActivityRef.get();
            if(mEffectManager == null){
                mEffectManager = cameraActivity.getComponentManager().getComponent(IEffectManager.class);
            }
           
            if(mEffectManager != null) {
                // The name is returned as is, without the % encoding that getAllSupportedEffect
                // applies, so a name with spaces won't match its list entry directly.
                effectNow = mEffectManager.currentEffect.getValue().getName();
            }else{
                LOG.W(TAG,", getCurrentEffect, mEffectManager is NULL");
            }
        }else{
            LOG.W(TAG,"getCurrentEffect , mActivityRef is NULL");            
        }
        return effectNow;
    }
    
    public int getMaxZoomLevel() {
        LOG.V(TAG, "getMaxZoomLevel");
        int iMaxLevel = 0;
        if(mActivityRef != null){
            HTCCamera cameraActivity =  mActivityRef.get();
            iMaxLevel = cameraActivity.zoomRange.getValue().maximum.intValue();
        }else{
            LOG.W(TAG,"getZoomLevel , mActivityRef is NULL");
        }
        return iMaxLevel;
    }
    
    public boolean isCameraReady() {
        LOG.V(TAG, "isCameraReady");
        boolean bIsReady = false;
        if(mActivityRef != null){
            HTCCamera cameraActivity =  mActivityRef.get();
            // Ready means the preview has started and the capture UI is not blocked; both must
            // hold. A null reference also gives false.
            if ( cameraActivity.isPreviewStarted.getValue() && cameraActivity.isCaptureUIBlocked.getValue() == false) {
                bIsReady = true;
            }else{
                bIsReady = false;
            }
        }else{
            LOG.W(TAG,"isCameraReady , mActivityRef is NULL");
        }
        return bIsReady;
    }
    
    public int getCameraOrientation() {
        LOG.V(TAG, "getCameraOrientation");
        // -1 comes back only when the reference is null. Otherwise deviceOrientation is passed
        // through unchanged.
        int orientation = -1;
        if(mActivityRef != null){
            HTCCamera cameraActivity =  mActivityRef.get();
            orientation = cameraActivity.rotation.getValue().deviceOrientation;
        }else{
            LOG.W(TAG,"getCameraOrientation , mActivityRef is NULL");
        }
        return orientation;
    }
    
    public String[] getAllSupportedExposureValue() {
        LOG.V(TAG, "getAllSupportedExposureValue");
        // Looks up the manual mode interface only while the cache is empty and a reference exists.
        if( m_ManualModeInterface == null && mActivityRef != null){
            HTCCamera camera = mActivityRef.get();
			m_ManualModeInterface = camera.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }
        
        String[] exposureList = null;
        if(m_ManualModeInterface != null){
            List< Rational> SupportedExposureComps = this.m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_EXPOSURE_COMPS);
            if (SupportedExposureComps != null) {
                int listLength = SupportedExposureComps.size();
                // One extra slot holds "AUTO" after the device values. With 3 supported values the
                // array has 4 entries, and index 3 is "AUTO". When the interface or its list is
                // missing, the method returns null, not an empty array.
                exposureList = new String[listLength + 1];

                for (int i = 0; i < listLength; i++) {
                    exposureList[i] = SupportedExposureComps.get(i).toString();                
                }
                exposureList[listLength] = "AUTO" ;
            }
        }
        
        return exposureList;
    }

    public String getCurrentExposureValue() {
        // Has three outcomes: an empty string when the interface can't be found, "AUTO" when no
        // manual value is set (the property is null), and otherwise the Rational's toString. The
        // other getCurrent methods for manual values below follow the same pattern.
        String ret= "";
        if(m_ManualModeInterface == null && mActivityRef != null ){
            HTCCamera camera = mActivityRef.get();
            m_ManualModeInterface = camera.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }
        
        if(m_ManualModeInterface != null){
            Rational value = this.m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_MANUAL_EXPOSURE_COMP);                     
            if(value != null){
                ret = value.toString();
            }else{
                ret = "AUTO";
            }
        }
        return ret;
    }

    public String[] getAllSupportedEffect(){
        LOG.V(TAG, "getAllSupportedEffect");
        String[] effectList = null;
        if(mActivityRef != null){
            HTCCamera cameraActivity = mActivityRef.get();
            if(mEffectManager == null){
                mEffectManager =cameraActivity.getComponentManager().getComponent(IEffectManager.class);
            }
           
            if(mEffectManager != null) {
                effectList = new String[mEffectManager.effectList.getValue().size()];
                for(int i =0;i< mEffectManager.effectList.getValue().size();i++){
                    // Each effect name gets % in place of spaces. The array is sized from
                    // effectList and stays null when the manager is missing.
                    effectList[i] = mEffectManager.effectList.getValue().get(i).getName().replaceAll(" ", "%");
                }
            }else{
                LOG.W(TAG,", getAllSupportedEffect, mEffectManager is NULL");
            }
        }else{
            LOG.W(TAG,", getAllSupportedEffect, mActivityRef is NULL");
        }
        
        return effectList;
    }
    
    public String[] getAllSupportedPhotoScene(){
        LOG.V(TAG, "getAllSupportedPhotoScene");
        String[] sceneList = null;
        if(mActivityRef != null){
            HTCCamera cameraActivity = mActivityRef.get();
            if(mEffectManager == null){
                mEffectManager =cameraActivity.getComponentManager().getComponent(IEffectManager.class);
            }
           
            if(mEffectManager != null) {
                // Same steps as getAllSupportedEffect, but over sceneList.
                // getAllSupportedVideoScene below uses videosceneList.
                sceneList = new String[mEffectManager.sceneList.getValue().size()];
                for(int i =0;i< mEffectManager.sceneList.getValue().size();i++){
                    sceneList[i] = mEffectManager.sceneList.getValue().get(i).getName().replaceAll(" ", "%");
                }                
            }else{
                LOG.W(TAG,", getAllSupportedPhotoScene, mEffectManager is NULL");
            }
        }else{
            LOG.W(TAG,", getAllSupportedPhotoScene, mActivityRef is NULL");
        }
        
        return sceneList;
    }
    
    public String[] getAllSupportedVideoScene(){
        LOG.V(TAG, "getAllSupportedVideoScene");
        String[] sceneList = null;
        if(mActivityRef != null){
            HTCCamera cameraActivity = mActivityRef.get();
            if(mEffectManager == null){
                mEffectManager =cameraActivity.getComponentManager().getComponent(IEffectManager.class);
            }
           
            if(mEffectManager != null) {
                sceneList = new String[mEffectManager.videosceneList.getValue().size()];
                for(int i =0;i< mEffectManager.videosceneList.getValue().size();i++){
                    sceneList[i] = mEffectManager.videosceneList.getValue().get(i).getName().replaceAll(" ", "%");
                }                
            }else{
                LOG.W(TAG,", getAllSupportedVideoScene, mEffectManager is NULL");
            }
        }else{
            LOG.W(TAG,", getAllSupportedVideoScene, mActivityRef is NULL");
        }
        
        return sceneList;
    }

    public String[] getAllSupportedWhiteBalance(){
        LOG.V(TAG, "getAllSupportedWhiteBalance");
        if(m_ManualModeInterface == null && mActivityRef != null ){
            HTCCamera camera = mActivityRef.get();
            m_ManualModeInterface = camera.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }
        
        String[] WBList = null;
        if(m_ManualModeInterface != null){
            // Color temperature values followed by a final "AUTO". The result is null when the
            // interface or the list is missing, as with the exposure list.
            List< Rational> SupportedWBs = this.m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_COLOR_TEMPS);
            if (SupportedWBs != null) {
                int listLength = SupportedWBs.size();
                WBList = new String[listLength + 1];

                for (int i = 0; i < listLength; i++) {
                    WBList[i] =SupportedWBs.get(i).toString();
                }
                
                WBList[listLength] = "AUTO" ;
            }
        }
        return WBList;
    }

    public String getCurrentWhiteBalance(){
        String ret= "";
        if(m_ManualModeInterface == null && mActivityRef != null ){
            HTCCamera camera = mActivityRef.get();
            m_ManualModeInterface = camera.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }
        
        if(m_ManualModeInterface != null){
            // No manual color temperature set means "AUTO". A missing interface gives an empty
            // string.
            Rational value = this.m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_MANUAL_COLOR_TEMP);                     
            if(value != null){
                ret = value.toString();
            }else{
                ret = "AUTO";
            }
        }
        return ret;
    }
    
    public String[] getAllSupportedISO(){
        LOG.V(TAG, "getAllSupportedISO()");
        if(m_ManualModeInterface == null && mActivityRef != null ){
            HTCCamera camera = mActivityRef.get();
            m_ManualModeInterface = camera.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }
        
        String[] ISOList = null;
        if(m_ManualModeInterface != null){
            // Reads the supported ISO speeds. The array has the same shape as the others: n
            // values, then "AUTO" at index n.
            List< Rational> SupportedWBs = this.m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_ISO_SPEEDS);
            if (SupportedWBs != null) {
                int listLength = SupportedWBs.size();
                ISOList = new String[listLength + 1];

                for (int i = 0; i < listLength; i++) {
                    ISOList[i] =SupportedWBs.get(i).toString();
                }
                
                ISOList[listLength] = "AUTO" ;
            }
        }
        return ISOList;
    }
    
    public String getCurrentISO(){
        String ret= "";
        if(m_ManualModeInterface == null && mActivityRef != null ){
            HTCCamera camera = mActivityRef.get();
            m_ManualModeInterface = camera.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }
        
        if(m_ManualModeInterface != null){
            // A null manual ISO property means auto ISO, so "AUTO" is returned.
            Rational value = this.m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_MANUAL_ISO_SPEED);                     
            if(value != null){
                ret = value.toString();
            }else{
                ret = "AUTO";
            }
        }
        return ret;
    }
    
    public String[] getAllSupportedShutterSpeed(){
        LOG.V(TAG, "getAllSupportedShutterSpeed");
        if(m_ManualModeInterface == null && mActivityRef != null ){
            HTCCamera camera = mActivityRef.get();
            m_ManualModeInterface = camera.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }
        
        String[] ShutterSpeedList = null;
        if(m_ManualModeInterface != null){
            // Supported shutter speeds, each as the Rational's toString, with "AUTO" appended at
            // the end.
            List< Rational> SupportedWBs = this.m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_SHUTTER_SPEEDS);
            if (SupportedWBs != null) {
                int listLength = SupportedWBs.size();
                ShutterSpeedList = new String[listLength + 1];

                for (int i = 0; i < listLength; i++) {
                    ShutterSpeedList[i] =SupportedWBs.get(i).toString();
                }
                
                ShutterSpeedList[listLength] = "AUTO" ;
            }
        }
        return ShutterSpeedList;
    }
    
    public String getCurrentShutterSpeed(){
        String ret= "";
        if(m_ManualModeInterface == null && mActivityRef != null ){
            HTCCamera camera = mActivityRef.get();
            m_ManualModeInterface = camera.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }
        
        if(m_ManualModeInterface != null){
            Rational value = this.m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_MANUAL_SHUTTER_SPEED);                     
            if(value != null){
                ret = value.toString();
            }else{
                ret = "AUTO";
            }
        }
        return ret;
    }
    
    public String[] getAllSupportedFocusStep(){
        LOG.V(TAG, "getAllSupportedFocusStep");
        if(m_ManualModeInterface == null && mActivityRef != null ){
            HTCCamera camera = mActivityRef.get();
            m_ManualModeInterface = camera.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }
        
        String[] FocusStepsList = null;
        if(m_ManualModeInterface != null){
            // Supported focus steps, with "AUTO" appended, the same way as the lists above.
            List< Rational> SupportedWBs = this.m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_SUPPORTED_FOCUS_STEPS);
            if (SupportedWBs != null) {
                int listLength = SupportedWBs.size();
                FocusStepsList = new String[listLength + 1];

                for (int i = 0; i < listLength; i++) {
                    FocusStepsList[i] =SupportedWBs.get(i).toString();
                }
                
                FocusStepsList[listLength] = "AUTO" ;
            }
        }
        return FocusStepsList;
    }

    public String getCurrentFocusStep(){
        String ret= "";
        if(m_ManualModeInterface == null && mActivityRef != null ){
            HTCCamera camera = mActivityRef.get();
            m_ManualModeInterface = camera.getCameraThread().getComponentManager().getComponent(IManualModeInterface.class);
        }
        
        if(m_ManualModeInterface != null){
            // A null manual focus step is reported as "AUTO".
            Rational value = this.m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_MANUAL_FOCUS_STEP);                     
            if(value != null){
                ret = value.toString();
            }else{
                ret = "AUTO";
            }
        }
        return ret;
    }
    
    public boolean isRecording() {
        LOG.V(TAG, "isRecording");
        boolean isRecording = false;
        if(mActivityRef != null){
            HTCCamera cameraActivity = mActivityRef.get();
            // Starting, Started and Stopping all count as recording, so this stays true until the
            // state leaves all three.
            if(cameraActivity.recordingState.checkValueEquality(RecordingState.Starting)||
                    cameraActivity.recordingState.checkValueEquality(RecordingState.Started)||
                    cameraActivity.recordingState.checkValueEquality(RecordingState.Stopping)){
                isRecording = true;
            }else{
                isRecording = false;
            }
         
            // The zoe controller is looked up and cached even when the activity is already
            // recording. Its state is read only if the activity's state has not already given
            // true.
            if(mZoeController == null) {                          
                mZoeController = cameraActivity.getComponentManager().getComponent(IZoeController.class);             
            }

            if(mZoeController != null)
            {
                if(isRecording==false)
                {
                    if(mZoeController.recordingState.checkValueEquality(RecordingState.Starting)||
                            mZoeController.recordingState.checkValueEquality(RecordingState.Started)||
                            mZoeController.recordingState.checkValueEquality(RecordingState.Stopping)){
                        isRecording = true;
                    }else{
                        isRecording = false;
                    }
                }
            }
            
        }else{
            LOG.W(TAG,"isRecording, mActivityRef is NULL");        
        }
        
        
        return isRecording;
    }
    
  
    public boolean isSupportedContinuousShooting() {
        LOG.V(TAG, "isSupportedContinuousShooting");
        return FeatureConfig.isSupportContinuousBurstShot();
    }
    
    public boolean isSupportedHDAudio() {
        boolean bRet = false;
        if (Build.VERSION.SDK_INT > 23 )
        {
            // Above API level 23 the answer comes from the IAudioManager component in the
            // activity's component manager.
            IAudioManager audioMng = mActivityRef.get().getComponentManager().getComponent(IAudioManager.class);
            bRet = audioMng.isHDAudioSupported();
        }
        else
        {
            // At API level 23 and below, a MediaRecorder is created only to query
            // HtcMediaRecorderUtils, then released.
            MediaRecorder recorder = new MediaRecorder();
            try
            {
                // A NoSuchMethodException from this call is treated as no HD audio support.
                bRet = HtcMediaRecorderUtils.isHDAudioSupported(recorder);
            }
            catch ( NoSuchMethodException e)
            {
                // bRet stays false
            }
            recorder.release();
        }
        return bRet;
    }
    
    
    public boolean isHDAudioEnabled()
    {
        boolean bRet = false;       
        if ( mActivityRef != null )
        {
            HTCCamera cameraActivity = mActivityRef.get();
            // Reads the user's HD audio recording setting, which is separate from whether the
            // device supports it. A null reference gives false.
            bRet = cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty( CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED );          
        }
       
        return bRet;
    }
  
    public String[] getAllSupportedVideoQuality() {
        LOG.V(TAG, "getAllSupportedVideoQuality");
        
        ICaptureResolutionManager resolutionManager = null;
        if(mActivityRef != null){
            HTCCamera cameraActivity = mActivityRef.get();
            // The resolution manager comes from the camera thread's component manager and is
            // fetched fresh on every call rather than cached.
            resolutionManager = cameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        }
        
        String[] VideoQualityList = null;
        if(resolutionManager != null){
            // Every video resolution is listed in the manager's order, with no "AUTO" entry. The
            // result is null when the manager or the list is missing.
            List<Resolution> resolutionList = resolutionManager.videoResolutionList.getValue();
            if (resolutionList != null) {
                int listLength = resolutionList.size();
                VideoQualityList = new String[listLength];
                for (int i = 0; i < listLength; i++) {
                    VideoQualityList[i] =resolutionList.get(i).toString();
                }       
            }
        }
       
        return VideoQualityList;
    }
    
    public String getCurrentVideoQuality() {
        LOG.V(TAG, "getCurrentVideoQuality");
        ICaptureResolutionManager resolutionManager = null;
        if(mActivityRef != null){
            HTCCamera cameraActivity = mActivityRef.get();
            resolutionManager = cameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        }
        
        String strVideoQuality = "";
        if(resolutionManager != null){
            Resolution resolutionList = resolutionManager.videoResolution.getValue();
            // Returns the current video resolution's toString, or an empty string when no manager
            // is found.
            strVideoQuality = resolutionList.toString();
        }

        return strVideoQuality;
    }
    
    /**
     * Returns a reduced set of photo sizes, not every resolution. The output holds every Wide size
     * in list order, then the first Regular size, then the largest Square size. Each is included
     * only if its mode appears in photoSizeModes.
     */
    public String[] getAllSupportedPhotoSize() {
        LOG.V(TAG, "getAllSupportedPhotoSize");
        ICaptureResolutionManager resolutionManager = null;
        if(mActivityRef != null){
            HTCCamera cameraActivity = mActivityRef.get();
            resolutionManager = cameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        }
        
        String[] PhotoSizeList = null;
        if(resolutionManager != null){
            List<Resolution> resolutionList = resolutionManager.photoResolutionList.getValue();
            List<PhotoSizeMode> supportedPhotoSizeModes = resolutionManager.photoSizeModes.getValue();
            
            List<Resolution> SupportedList = new ArrayList<Resolution>();
            Resolution firstRegularResolution = null;
            Resolution maxSquareResolution = null;
            // If either list is null the result is null. If both exist but nothing qualifies, the
            // result is an empty array.
            if (resolutionList != null && supportedPhotoSizeModes != null) {
                // all wide sizes, the first regular size and the largest square size
                for (Resolution resolution : resolutionList) {
                    if (resolution.photoSizeMode == PhotoSizeMode.Wide) {
                        if (supportedPhotoSizeModes.contains(PhotoSizeMode.Wide))
                            SupportedList.add(resolution);
                    } else if (resolution.photoSizeMode == PhotoSizeMode.Regular){
                        if (supportedPhotoSizeModes.contains(PhotoSizeMode.Regular)){
                            // Only the first Regular size found is kept, however large the later
                            // ones are.
                            if (firstRegularResolution == null)
                                firstRegularResolution = resolution;
                        }
                    } else if (resolution.photoSizeMode == PhotoSizeMode.Square){
                        if(supportedPhotoSizeModes.contains(PhotoSizeMode.Square)){
                            if(maxSquareResolution == null)
                            {
                                maxSquareResolution = resolution;
                            }
                            else if(maxSquareResolution.getWidth()*maxSquareResolution.getHeight() < (resolution.getWidth()*resolution.getHeight()) )
                            {
                                maxSquareResolution = resolution;
                            }
                        }
                    }
                }
                if (firstRegularResolution != null)
                    SupportedList.add(firstRegularResolution);
                if (maxSquareResolution != null)
                    SupportedList.add(maxSquareResolution);
                
                int listLength = SupportedList.size();
                PhotoSizeList = new String[listLength];
                for (int i = 0; i < listLength; i++) {
                    PhotoSizeList[i] =SupportedList.get(i).toString();
                }
            }
        }
        return PhotoSizeList;
    }
    
    public String getCurrentPhotoSize() {
        LOG.V(TAG, "getCurrentPhotoSize");
        ICaptureResolutionManager resolutionManager = null;
        if(mActivityRef != null){
            HTCCamera cameraActivity = mActivityRef.get();
            resolutionManager = cameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        }
        
        String strPhotoSize = "";
        if(resolutionManager != null){
            Resolution resolutionList = resolutionManager.photoResolution.getValue();
            // Returns the current photo resolution's toString, or an empty string when no manager
            // is found.
            strPhotoSize = resolutionList.toString();
        }

        return strPhotoSize;
    }

    public String[] getAllSupportedFlashMode() {
        LOG.V(TAG, "getAllSupportedFlashMode");
        IFlashController FlashModeController =null;
        if(null != mActivityRef) {
            HTCCamera cameraActivity = mActivityRef.get();
            FlashModeController = cameraActivity.getComponentManager().getComponent(IFlashController.class);
        }
        
        // Starts as an empty list, so a missing flash controller gives an empty array instead of
        // null.
        List<FlashMode> supportedFlashModeList = new ArrayList<FlashMode>();
        if(null != FlashModeController) {
            supportedFlashModeList = FlashModeController.getAllSupportedFlashMode();
        } else{
            LOG.V(TAG, "getAllSupportedFlashMode FlashModeController is null");
        }

        LOG.V(TAG, "getAllSupportedFlashMode supportedFlashModeList size: ",supportedFlashModeList.size());
        String[] FlashModeList = new String[supportedFlashModeList.size()] ;
            for (int i = 0; i < supportedFlashModeList.size(); i++) {
                // Each entry is the FlashMode's toString, in the controller's order.
                FlashModeList[i] =supportedFlashModeList.get(i).toString() ;
            }

        return FlashModeList;
        
    }
    
    
    public String getCurrentFlashMode() {
        LOG.V(TAG, "getCurrentFlashMode");
        IFlashController FlashModeController =null;
        if(null != mActivityRef) {
            HTCCamera cameraActivity = mActivityRef.get();
            FlashModeController = cameraActivity.getComponentManager().getComponent(IFlashController.class);        
        }
        String strCurrentFlashMode="";
        
        if(null != FlashModeController) {
            // A null flash mode property leaves the result empty, the same as a missing
            // controller.
            FlashMode currentFlashMode = FlashModeController.getProperty(IFlashController.PROPERTY_FLASH_MODE);
            if(null != currentFlashMode) {
                strCurrentFlashMode = currentFlashMode.toString();
            }
        } 
        
        return strCurrentFlashMode;
    }


    public String[] getAllSupportedMakeupLevel() {
        LOG.V(TAG, "getAllSupportedMakeupLevel");
        
        // A fixed range that does not depend on the device: 101 strings, "0" through "100", the
        // same scale getCurrentMakeupLevel reports on.
        String[] MakeupLevel = new String[101] ;
            for (int i = 0; i <= 100; i++) {
                MakeupLevel[i] = String.valueOf(i);
            }
        
        return MakeupLevel;
        
    }
    
    /**
     * True only when the capture mode is a front camera mode, the camera mode is Photo, the camera
     * controller supports live face beauty, and no effect and no non-auto scene is active.
     */
    public boolean isSupportedMakeupLevel() {
        //Result = front CaptureMode + Photo Mode + Live camera capture
        boolean bRet = false;
        HTCCamera cameraActivity = null;
        CameraController cameraController = null;

        boolean enableMakeup = true;
        if (mActivityRef != null) {
            cameraActivity = mActivityRef.get();
            if (mCaptureModeManager == null) {
                mCaptureModeManager = cameraActivity.getComponentManager().getComponent(
                        ICaptureModeManager.class);
            }

            if (cameraActivity != null && cameraActivity.getCameraThread() != null) {
                // The controller comes from the camera thread. If it can't be reached, the result
                // stays false.
                cameraController = cameraActivity.getCameraThread().getCameraController();
            }

            if (mEffectManager == null) {
                mEffectManager = cameraActivity.getComponentManager().getComponent(
                        IEffectManager.class);
            }
            if (mEffectManager != null) {
                EffectBase currentEffect = mEffectManager.currentEffect.getValue();
                EffectBase currentScene = mEffectManager.currentScene.getValue();
                // A null effect or scene counts as neutral. Any effect other than NoneEffect, or
                // any scene other than AutoScene, turns makeup off; for example, front Photo mode
                // with a non-auto scene gives false.
                if ((currentEffect != null && !(currentEffect instanceof NoneEffect))
                        || (currentScene != null && !(currentScene instanceof AutoScene))) {
                    enableMakeup = false;
                }
            }
        }
        
        // If the reference was null, cameraActivity is still null here, so this check fails and
        // false is returned.
        if (cameraActivity != null && mCaptureModeManager != null && cameraController != null) {
            if (Util.isFrontCameraMode(mCaptureModeManager.captureMode.getValue())
                && cameraActivity.cameraMode.getValue() == CameraMode.Photo && cameraController != null
                && cameraController.isLiveFaceBeautySupported() && enableMakeup) {
                bRet = true;
            }
        }

        return bRet;
    }
    
    public String getCurrentMakeupLevel() {
        String strRet = "0";
        if(null != mActivityRef) {
            HTCCamera cameraActivity = mActivityRef.get();
            // The stored level is multiplied by 100 and truncated by the int cast: 0.5 gives "50"
            // and 0.257 gives "25". A null reference returns the default "0".
            float progress = cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL).floatValue();
            strRet = String.valueOf((int)(progress*100));
        }
        
        return strRet;
    }
    
    public boolean isMakeupLevelEnabled() {
        boolean bRet = false;
        if(null != mActivityRef) {
            HTCCamera cameraActivity = mActivityRef.get();
            if (mCaptureModeManager == null) {
                mCaptureModeManager = cameraActivity.getComponentManager().getComponent(
                        ICaptureModeManager.class);
            }
            
            // Reads the stored live face beautifier preference, defaulting to false. The capture
            // mode manager lookup above only fills the shared cache and does not affect the
            // result.
            bRet = cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getBoolean("pref_live_face_beautifier", false);
        }
        
        return bRet;
    }
  
    public String getCurrentCustomScene() {
        LOG.V(TAG, "getCurrentCustomScene");
        String strRet = "None";
        if( m_ManualCaptureUI == null && mActivityRef != null){
            HTCCamera cameraActivity =  mActivityRef.get();
            m_ManualCaptureUI = cameraActivity.getComponentManager().getComponent(com.htc.camera2.manualcapture.ManualCaptureUI.class);
        }
        
        if(m_ManualCaptureUI != null){
            // "None" is returned only when ManualCaptureUI can't be found. Otherwise the UI's own
            // answer is returned unchanged.
            strRet = this.m_ManualCaptureUI.getCurrentCustomSceneName();
        }
                
        return strRet;
    }
    
    public String[] getAllCustomScene() {
        LOG.V(TAG, "getAllCustomScene");  
        List<String> strList = new ArrayList<String>();
        if( m_ManualCaptureUI == null && mActivityRef != null){
            HTCCamera cameraActivity =  mActivityRef.get();
            m_ManualCaptureUI = cameraActivity.getComponentManager().getComponent(com.htc.camera2.manualcapture.ManualCaptureUI.class);
        }
        
        if(m_ManualCaptureUI != null ){
             // With the UI present, its name list is used in the UI's order. Otherwise the empty
             // list stays in place, so an array is always returned, never null.
             strList = this.m_ManualCaptureUI.GetAllCustomSceneName();
        }else
        {
            LOG.V(TAG, "getAllCustomScene() m_ManualCaptureUI is null");  
        }
        
        String[] retArray = new String[strList.size()];
        // toArray fills the array, which is exactly the list's size, with the names in list order.
        strList.toArray(retArray);
        return retArray;
    }
 
}
