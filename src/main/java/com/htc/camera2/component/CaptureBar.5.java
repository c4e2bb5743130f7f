package com.htc.camera2.component;

import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.htc.camera2.AutoDetectedScene;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.Duration;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.input.MotionEventArgs;
import com.htc.camera2.photopattern.IPhotoBoothController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IVideoRecordingButton;
import com.htc.camera2.ui.IViewfinder;
import com.htc.camera2.widget.CaptureBarButton;
import com.htc.camera2.zoe.IZoeController;
import com.htc.camera2.zoe.ZoeCaptureMode;
import java.util.ArrayList;

/**
 * Capture bar component that also serves as the video recording button. All listeners are
 * registered once in setupPropertyChangedCallbacks(), and each re-derives button functions,
 * styles, indicators and bar visibility from the current camera state.
 */
public final class CaptureBar extends ICaptureBar implements IVideoRecordingButton
{
    /**
     * Stored as the tag of each CaptureBarButton. The popup-closed trigger reads it back with
     * getTag() and a cast, so every capture bar button needs one of these values as its tag.
     */
    private enum CaptureButtonFunction
    {
        None,
        TakePicture,
        StartStopRecording,
        PauseResumeRecording,
        ;
    }

    private boolean m_IsTakingPicture;
    private boolean m_IsPopupOutsideTouched;
    private final ArrayList<IndicatorHandle> m_MainIndicatorHandles = new ArrayList<>();
    private IEffectManager m_EffectManager;
    private final ArrayList<RecordingTimerHandle> m_RecordingTimerHandles = new ArrayList<>();
    
    private final Property<Boolean> isVideoButtonClicked;
    /**
     * One shared instance, so removeChangedCallback() on the old capture mode can match and detach
     * the same object that addChangedCallback() attached. A new anonymous callback per mode could
     * never be removed.
     */
    private final PropertyChangedCallback<Boolean> m_CameraModeSupportStateChangedCallback = new PropertyChangedCallback<Boolean>() { public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) { onCameraModeSupportStateChanged(); } };
    
    // Wires camera state changes to the capture bar's buttons and indicators
    private void setupPropertyChangedCallbacks()
    {
        HTCCamera cameraActivity = getCameraActivity();
        
        // opening
        this.legacyTriggers.add(new com.htc.camera2.trigger.Trigger(cameraActivity.actionScreenState, UIState.Opening)
        {
            @Override
            protected void onEnter()
            {
                hideCaptureBar(false);
            }
        });
        
        // camera mode / camera type
        cameraActivity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
        {
            @Override
            public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
            {
                // 3A is unlocked and the bar reset before buttons, style and indicator are
                // recomputed, so the recomputation starts from the new mode's clean state.
                unlock3A();
                CaptureBar.this.reset();
                updateCaptureButtonFunctions();
                updateDefaultCaptureButtonStyle();
                updateMainIndicator();
            }
        });
        cameraActivity.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
        {
            @Override
            public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
            {
                unlock3A();
            }
        });
        if(this.m_CaptureModeManager != null){
            this.m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>()
            {
                @Override
                public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e)
                {
                    // The support-state listener is moved from the previous capture mode to the
                    // new one. Only the current mode's photo and video support flags reach
                    // onCameraModeSupportStateChanged(). Either side may be null.
                    if(e.oldValue != null){
                        e.oldValue.isPhotoModeSupported.removeChangedCallback(m_CameraModeSupportStateChangedCallback);
                        e.oldValue.isVideoModeSupported.removeChangedCallback(m_CameraModeSupportStateChangedCallback);
                    }
                    if(e.newValue != null){
                        e.newValue.isPhotoModeSupported.addChangedCallback(m_CameraModeSupportStateChangedCallback);
                        e.newValue.isVideoModeSupported.addChangedCallback(m_CameraModeSupportStateChangedCallback);
                    }
    
                    // Zoe capture mode locks the primary button to portrait
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && e.newValue != null){
                        if(m_PrimaryButton != null){
                            if (!(e.newValue instanceof ZoeCaptureMode)) {
                                rotateView(m_PrimaryButton, getUIRotation());
                            }else{
                                LOG.V(TAG, "captureMode onPropertyChanged() lock primary btn to portrait");
                                rotateView(m_PrimaryButton, UIRotation.Portrait, 0);
                            }
                        }else{
                            LOG.V(TAG, "m_PrimaryButton is null");
                        }
                    }
                    
                    // Runs after the listeners are moved, so the bar reflects the new mode's
                    // support flags even if those flags never change later.
                    onCameraModeSupportStateChanged();
                }
            });
            // The changed callback fires only on later changes, so the capture mode already set at
            // setup is subscribed here directly.
            CaptureMode captureMode = this.m_CaptureModeManager.captureMode.getValue();
            if(captureMode!= null){
                captureMode.isPhotoModeSupported.addChangedCallback(this.m_CameraModeSupportStateChangedCallback);
                captureMode.isVideoModeSupported.addChangedCallback(this.m_CameraModeSupportStateChangedCallback);
            }
        }
        // elapsed recording seconds
        cameraActivity.elapsedRecordingSeconds.addChangedCallback(new PropertyChangedCallback<Long>()
        {
            @Override
            public void onPropertyChanged(Property<Long> property, PropertyChangedEventArgs<Long> e)
            {
                onElapsedRecordingSecondsChanged(e.newValue);
            }
        });
        
        // activity paused
        this.legacyTriggers.add(new com.htc.camera2.trigger.Trigger(cameraActivity.isActivityPaused, true)
        {
            @Override
            protected void onEnter() 
            {
                // On pause, 3A is unlocked and the bar reset only once the normal components are
                // initialized. Before that the pause is just logged.
                boolean componentsReady = getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED);
                if (componentsReady) {
                    unlock3A();
                    CaptureBar.this.reset();
                }else {
                    LOG.W(CaptureBar.this.TAG, "ActivityPaused, normal components is not Ready");
                }
            }
        });
        
        // capture disabled
        cameraActivity.isCaptureDisabled.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                updateButtonEnableStates();
            }
        });
        
        // Zoe active state
        if(this.m_ZoeController != null){
            this.m_ZoeController.isZoeActive.addChangedCallback(new PropertyChangedCallback<Boolean>()
            {
                @Override
                public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
                {
                    // The icon is left alone while the photo capture button is held, so a press in
                    // progress keeps its pressed icon.
                    if(!isPhotoCaptureButtonPressed.getValue()){
                        resetCaptureButtonIcon(m_PrimaryButton);
                    }
    
                    // Active Zoe locks the primary button to portrait
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && e.newValue != null) {
                        if(m_PrimaryButton != null){
                            // Null was ruled out above, so this comparison unboxes safely.
                            if (e.newValue == false) {
                                //Non Zoe CaptureMode
                                rotateView(m_PrimaryButton, getUIRotation());
                            } else if(e.newValue){
                                LOG.V(TAG, "isZoeActive onPropertyChanged() lock primary btn to portrait");
                                rotateView(m_PrimaryButton, UIRotation.Portrait, 0);
                            }
                        }else{
                            LOG.V(TAG, "isZoeActive onPropertyChanged() m_PrimaryButton is null");
                        }
                    }
                }
            });
        }
        // has popup bubble
        this.legacyTriggers.add(new com.htc.camera2.trigger.Trigger(cameraActivity.hasPopupBubble, false)
        {
            @Override
            protected void onEnter() 
            {
                // When a popup closes after a touch outside it, that touch is replayed. A
                // take-picture or start/stop-recording button gets its press handler, and other
                // functions get none. Message 10001 is sent either way, and button and function
                // are both null when the touched view was not a CaptureBarButton. The flag is
                // cleared afterwards, so each outside touch is replayed at most once.
                if(CaptureBar.this.m_IsPopupOutsideTouched){
                    CaptureBarButton button = null;
                    CaptureButtonFunction buttonFunction = null;
                    if(CaptureBar.this.m_PopupOutsideTouchedView instanceof CaptureBarButton){
                        button = (CaptureBarButton)CaptureBar.this.m_PopupOutsideTouchedView;
                        buttonFunction = (CaptureButtonFunction)button.getTag();
                        switch(buttonFunction){
                            case TakePicture:
                                onCameraButtonPressed(button, 1);
                                break;
                            case StartStopRecording:
                                onCamcorderButtonPressed(button, 1);
                                break;
                        }
                    }
                    CaptureBar.this.sendMessage(CaptureBar.this, 10001, 0, 0, new Object[]{ button, buttonFunction });
                    m_IsPopupOutsideTouched = false;
                }
            }
        });
        
        // capture UI opened
        cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                // The touch delegates are refreshed on every open and close, before the bar's
                // visibility changes.
                setSensorSwitchButtonTouchDelegate();
                setPhotoVideoModeSwitchButtonTouchDelegate();
                setBackHomeButtonTouchDelegate();
                if(e.newValue){
                    showCaptureBar(false);
                    updateButtonEnableStates();
                }
                else{
                    HTCCamera cameraActivity = CaptureBar.this.getCameraActivity();
                    // While recording is Starting, a closed capture UI leaves the bar as it is.
                    if(cameraActivity.recordingState.isValueEquals(RecordingState.Starting)){
                        return;
                    }
                    if(!cameraActivity.isActivityPaused.getValue()){
                        int focusingState = cameraActivity.getFocusingState();
                        // In video mode the bar is hidden only while recording is Ready or
                        // Preparing. In any other recording state it stays up, and the photo rules
                        // below are skipped.
                        if(CaptureBar.this.getCameraMode() != CameraMode.Photo){ // video mode
                            if(cameraActivity.recordingState.isValueEquals(RecordingState.Ready)
                                || cameraActivity.recordingState.isValueEquals(RecordingState.Preparing)){
                                hideCaptureBar(false);
                            }
                            return;
                        }
                        if(!m_IsTakingPicture){ // not taking picture
                            // A running self-timer with the capture button still held keeps the
                            // bar visible.
                            if(cameraActivity.getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds() > 0 && isPhotoCaptureButtonPressed.getValue()){
                                return;
                            }

                            // keep the bar while focus is locked and the capture button is held
                            switch(focusingState){
                                case 2:
                                case 3:
                                    if(isPhotoCaptureButtonPressed.getValue()){
                                        return;
                                    }
                                    break;
                            }
                        }
                        else if(CaptureBar.this.getCameraActivity().autoDetectedScene.isValueEquals(AutoDetectedScene.ContinuousBurst) && isPhotoCaptureButtonPressed.getValue()){
                            return;
                        }
                    }
                    // Every case not returned from above ends with the bar hidden, including when
                    // the activity is paused.
                    hideCaptureBar(false);
                }
            }
        });
        
        // self-timer started
        cameraActivity.isSelfTimerStarted.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                if(e.newValue){
                    m_PrimaryButton.setIconResource(R.drawable.camera_btn_record_stop);
                }
                else {
                    m_PrimaryButton.setIconResource(R.drawable.camera_btn_base_stroke);
                }
                // The bar is shown for both the start and the end of the self-timer, and the
                // button functions are recomputed for the new timer state.
                showCaptureBar(false);
                updateCaptureButtonFunctions();
            }
        });

        if(this.m_EffectManager != null) {
            m_EffectManager.currentVideoScene.addChangedCallback(new PropertyChangedCallback<EffectBase>() {
                @Override
                public void onPropertyChanged(Property<EffectBase> property, PropertyChangedEventArgs<EffectBase> e) {
                    updateCaptureButtonFunctions();
                    updateMainIndicator();
                }
            });
        }else{
            LOG.E(TAG, "setupPropertyChangedCallbacks() - m_EffectManager is null");
        }
        
        // video recording state
        cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
        {
            @Override
            public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e)
            {
                // reset UI
                switch(e.newValue){
                
                    case Ready:
                        // These resets run only while no RecordingTimerHandle is held. A holder
                        // keeps control of the timer and highlight until it releases its handle.
                        if(m_RecordingTimerHandles.size() == 0){
                            showRecordingTimer(false);
                        }
                        break;
                
                    case Paused:
                        if(m_RecordingTimerHandles.size() == 0){
                            setPrimaryButtonHighlightState(false, false);
                        }
                        break;
                        
                    case Stopping:
                        if(m_RecordingTimerHandles.size() == 0){
                            setPrimaryButtonHighlightState(false, false);
                        }
                        // here is no break, continue
                    case Preparing:
                        if(m_RecordingTimerHandles.size() == 0){
                            showRecordingTimer(false);
                        }
                        // The clicked flag is cleared once recording is Stopping, Preparing or
                        // Starting, so the next click is taken as new input.
                        isVideoButtonClicked.setValue(false);
                        break;
                    case Starting:
                        // The timer display is zeroed before the bar is shown, so a new recording
                        // never shows the previous elapsed time.
                        onElapsedRecordingSecondsChanged(0);
                        showCaptureBar(false);
                        isVideoButtonClicked.setValue(false);
                        break;
                }
                
                // update UI
                updateCaptureButtonFunctions();
                updateDefaultCaptureButtonStyle();
                updateMainIndicator();
                updateButtonEnableStates();
            }
        });
        
        // self-timer duration changed
        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL, new com.htc.camera2.base.PropertyChangedCallback<Duration>()
        {
            @Override
            public void onPropertyChanged(Object sender, PropertyKey<Duration> key, PropertyChangeEventArgs<Duration> e)
            {
                // While any main-indicator handle is held, a self-timer change leaves the
                // indicator to the holder.
                if(m_MainIndicatorHandles.size() == 0){
                    updateMainIndicator();
                }
            }
        });
        
        // taking picture state
        cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
        {
            @Override
            public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
            {
                HTCCamera cameraActivity = CaptureBar.this.getCameraActivity();
                switch(e.newValue){
                
                    case Preparing:
                        // The taking-picture flag drives the close-capture-UI rules above, which
                        // decide whether the bar stays visible.
                        m_IsTakingPicture = false;
                        updateIconState();
                        break;
                    
                    case TakingPicture:
                    {
                        if(CaptureBar.this.getCameraMode() == CameraMode.Photo){
                            // Zoe capture mode leaves the case before m_IsTakingPicture is set.
                            // The flag and the bar's visibility stay as they were.
                            if(CaptureBar.this.m_CaptureModeManager.captureMode.getValue() instanceof ZoeCaptureMode){
                                break;
                            }
                            LOG.V(TAG,"TakingPicture - isCaptureUIOpen.getValue():" + cameraActivity.isCaptureUIOpen.getValue());
                            LOG.V(TAG,"TakingPicture - getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).equals(Duration.ZERO):" +
                                    cameraActivity.getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).equals(Duration.ZERO));
                            // A continuous burst in fast shot-to-shot mode keeps the bar up.
                            // Otherwise it is hidden only when the capture UI is closed, no
                            // self-timer interval is set and the HDR status check is false. In all
                            // other cases visibility is unchanged.
                            if(CaptureBar.this.getCameraActivity().isFastShotToShotMode() && cameraActivity.autoDetectedScene.isValueEquals(AutoDetectedScene.ContinuousBurst)){
                                // continuous burst mode
                                showCaptureBar(false);
                            }
                            else if(!cameraActivity.isCaptureUIOpen.getValue()
                                    && cameraActivity.getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).equals(Duration.ZERO)
                                    && !cameraActivity.getCameraThread().getCameraController().checkHdrStatus()
                                    ){ // photo mode
                                LOG.V(TAG,"TakingPicture - getCameraThread().getCameraController().checkHdrStatus():false");
                                hideCaptureBar(false);
                            }
                        }
                        else{ // video mode
                            // Pictures taken while in video mode always leave the bar visible.
                            showCaptureBar(false);
                        }
                        m_IsTakingPicture = true;
                        break;
                    }
                    
                    case Processing:
                    case Reviewing:
                        // In photo mode the bar is hidden during processing and review unless the
                        // capture UI is still open.
                        if(CaptureBar.this.getCameraMode() == CameraMode.Photo && !cameraActivity.isCaptureUIOpen.getValue()){
                            hideCaptureBar(false);
                        }
                        m_IsTakingPicture = false;
                        break;
                        
                    case Ready:
                        m_IsTakingPicture = false;
                        // 3A is released only when picture taking is back to Ready, not at
                        // Processing or Reviewing.
                        unlock3A();
                        updateIconState();
                        break;
                }
                // Runs for every picture-taking state, including a Zoe break out of TakingPicture.
                updateButtonEnableStates();
                updateMainIndicator();
            }
        });
        
        if(this.m_PhotoBoothController != null){
            // PhotoBooth count down enabled/disabled
            this.m_PhotoBoothController.isPhotoBoothCountDownEnable.addChangedCallback(new PropertyChangedCallback<Boolean>()
            {
                @Override
                public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
                {
                    // The enable states are refreshed before the bar is shown, so its buttons
                    // appear with the right states for the count-down.
                    if(e.newValue){
                        updateButtonEnableStates();
                        showCaptureBar(false);
                    }
                    else{
                        hideCaptureBar(false);
                    }
                }
            });
        }
        
        // capture UI unblocked
        cameraActivity.isCaptureUIBlocked.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                if(!e.newValue){
                    showIconIfPossible();
                }
            }
        });
        
        // capture mode changed
        this.m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>()
        {
            @Override
            public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e)
            {
                updateCaptureModeNameContainer();
            }
        });
        
        // back-home button visibility follows the ice view cover
        cameraActivity.isIceViewCoverClosed.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                // The expanded touch area always follows the back-home button's visibility, so a
                // hidden button cannot be tapped through its larger hit area.
                if(e.newValue){
                    if(m_BackHomeButton != null){
                        if(getCameraActivity().recordingState.equals(RecordingState.Ready)){
                            rotateView(m_BackHomeButton, getUIRotation(), 0);   //For auto-rotation, set m_BackHomeButton correct rotation angle.
                            showUI(m_BackHomeButton, true, false);
                            m_BackHomeButtonExpandTouchArea.setVisibility(View.VISIBLE);
                        }else{
                            showUI(m_BackHomeButton, false, false);
                            m_BackHomeButtonExpandTouchArea.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    if(m_BackHomeButton != null){
                        showUI(m_BackHomeButton, false, false);
                        m_BackHomeButtonExpandTouchArea.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // double tap on the preview triggers the camera switch button
        cameraActivity.doubleTapPreviewEvent.addHandler(new com.htc.camera2.event.EventHandler<com.htc.camera2.input.MotionEventArgs>() {
            @Override
            public void onEventReceived(Event<MotionEventArgs> event, Object sender, MotionEventArgs e) {
                // The double tap is acted on at its ACTION_DOWN. A lone ACTION_UP at 0,0 with no
                // modifier state, with no DOWN before it, is dispatched to the camera switch
                // button.
                if(e.action == MotionEvent.ACTION_DOWN){
                    if(m_CameraSwitchButton != null){
                        MotionEvent sendEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
                        m_CameraSwitchButton.dispatchTouchEvent(sendEvent);
                    }
                }
            }
        });

        // refresh icons and stop animations once the preview cover is hidden
        IViewfinder viewfinder = this.getUIComponent(IViewfinder.class);
        // Without a viewfinder component, preview-cover changes are not tracked and icons are not
        // refreshed on that path.
        if(viewfinder != null){
            viewfinder.addPropertyChangedCallback(IViewfinder.PROPERTY_IS_PREVIEW_COVER_VISIBLE, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
                @Override
                public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
                    // The icons are refreshed and animations stopped only when the cover goes from
                    // visible to hidden.
                    if (!e.newValue) {
                        updateIconState();
                        stopAllAnimation();
                    }
                }
            });
        }
    }
    
    private IPhotoBoothController m_PhotoBoothController;
    private CaptureBarButton m_PrimaryButton;
    private ImageView m_BackHomeButton;
    private RelativeLayout m_BackHomeButtonExpandTouchArea;
    private ImageView m_CameraSwitchButton;
    private ICaptureModeManager m_CaptureModeManager;
    private View m_PopupOutsideTouchedView;
    private IZoeController m_ZoeController;
}
