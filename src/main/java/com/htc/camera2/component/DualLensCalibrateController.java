/*
 * Runs a dual-lens calibration capture on the camera thread. Messages enter and exit the mode:
 * entering clears the color and GPU effects and sets manual focus a few steps past the top of the
 * focus range, and exiting passes -1 to manual focus. While the mode is entered, takePicture sets
 * the duallenscalibrate capture mode and takes one picture. It then reports progress to
 * DualLensCalibrateUI by message, steps focus to the next of three offsets, restores the normal or
 * zsl capture mode, ends the capture and queues the image for saving. A camera-thread callback
 * decides whether the UI gets a processing notice at shutter.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.HtcCallbackEventArgs;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.LOG;
import com.htc.camera2.PictureInfo;
import com.htc.camera2.Range;
import com.htc.camera2.duallens.IDualLensServiceManager;
import com.htc.camera2.effect.IEffectController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.io.SaveImageTask;

/**
 * Component of controlling duallenscalibrate
 */
public final class DualLensCalibrateController extends CameraThreadComponent implements IPhotoCaptureHandler{

    private IEffectController m_EffectController;
    private boolean m_IsTakingPicture;
    private DualLensCalibrateUI m_DualLensCalibrateUI;
    /**
     * True between the enter and exit messages; takePicture and the callback handler act only
     * while it is set.
     */
    private boolean m_IsEntered;
    /**
     * Set by the camera callback during a capture and cleared when the picture arrives; decides
     * whether the shutter callback tells the UI that processing has begun.
     */
    private boolean m_IsUiNeeded;
    /**
     * Position in the focus cycle: 1 to 3 while entered and 0 after exit; it is added to the focus
     * range maximum to pick the manual focus value.
     */
    private int pictureIdx = 0;
    private Range<Integer> m_FocusRange;

    public DualLensCalibrateController(CameraThread cameraThread){
        super("DualLensCalibrate Controller",true,cameraThread);
    }

    @Override
    protected void handleMessage(Message msg) {
        // Message 10000 swaps in a UI reference carried in obj, 10001 and 10002 enter and exit
        // calibration, and 10003 passes a function name string to the dual lens service.
        switch (msg.what){
            case 10000:
                m_DualLensCalibrateUI = (DualLensCalibrateUI) msg.obj;
                break;
            case 10001:
                onEnterDualLensCalibrate();
                break;
            case 10002:
                onExitDualLensCalibrate();
                break;
            case 10003:
                notifyLensServiceState((String) msg.obj);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    @Override
    protected void initializeOverride() {
        super.initializeOverride();
        m_DualLensCalibrateUI = getUIComponent(DualLensCalibrateUI.class);
        if(m_DualLensCalibrateUI != null) {
            // Sends this controller to the UI as message 10003 once the UI is found.
            sendMessage(m_DualLensCalibrateUI, 10003,0,0,this);
        }
        m_EffectController = getCameraThreadComponent(IEffectController.class);
        m_IsTakingPicture = false;
        m_IsUiNeeded = false;

        this.setupEventHandlers();
    }

    /**
     * Set up event handlers for mode.
     */
    private void setupEventHandlers() {
        CameraThread cameraThread = this.getCameraThread();
        cameraThread.HtcCallbackReceivedEvent.addHandler(new EventHandler<HtcCallbackEventArgs>() {

            @Override
            public void onEventReceived(Event<HtcCallbackEventArgs> event, Object sender, HtcCallbackEventArgs e) {
                // Callback type 8 with arg1 of 1 is ignored unless calibration is entered and a
                // picture is in flight.
                if(e.type == 8 && e.arg1 == 1
                        && m_IsEntered && m_IsTakingPicture) {
                    LOG.V(TAG, "onEventReceived() - receive DUALLENSCALIBRATE callback.");
                    m_IsUiNeeded = true;
                }
            }

        });
    }

    /**
     * Any non-null activity is supported.
     */
    public static final boolean isSupported(HTCCamera cameraActivity) {
        return (cameraActivity != null);
    }

    private void onEnterDualLensCalibrate() {
        m_IsEntered = true;
        if (m_EffectController != null) {
            m_EffectController.setColorEffect(null, false);
            m_EffectController.setGpuEffect(null);
        }
        CameraController cameraController = this.getCameraController();
        if(cameraController != null){
            m_FocusRange = cameraController.getManualFocusRange();
            // The index cycles 0→1, 1→2, 2→3 and 3→1, and entering after an exit starts at 1. With
            // a maximum of 100, pictures are focused at 101, 102, 103, 101 and so on.
            pictureIdx = (pictureIdx%3+1);
            cameraController.setManualFocus(m_FocusRange.maximum + pictureIdx);
        }
    }

    private void onExitDualLensCalibrate(){
        CameraController cameraController = getCameraController();
        if(cameraController != null){
            cameraController.setManualFocus(-1);
        }
        // Resetting the index makes the next entry start the cycle again at 1.
        m_IsEntered = false;
        pictureIdx = 0;
    }

    @Override
    public boolean takePicture(final CaptureHandle handle, final CameraController cameraController) {
        // Outside calibration it returns false without touching the camera.
        if(!m_IsEntered){
            return false;
        }
        if(cameraController != null){
            LOG.V(TAG, "takePicture() - Set capture mode to DualLensCalibrate");
            // Capture mode is set only when the device lists capture-mode values, but the
            // parameters are pushed either way.
            if (cameraController.getStringCameraParameter("capture-mode-values") != null) {
                cameraController.setCameraParameter("capture-mode", "duallenscalibrate");
            }
            cameraController.doSetCameraParameters();
        } else {
            LOG.E(TAG, "takePicture() - Cannot set capture mode to duallenscalibrate because there is no camera controller");
        }
        final CameraThread cameraThread = this.getCameraThread();
        m_IsTakingPicture = true;
        LOG.V(TAG, "Take picture");
        if (cameraController != null) {
            cameraController.takePicture(new CameraController.ShutterCallback() {
                @Override
                public void onShutter(boolean bCaptureReject) {
                    // play shutter sound
                    if (cameraThread.isShutterSoundNeeded())
                        cameraThread.playShutterSound();

                    if(m_IsUiNeeded){
                        if (m_DualLensCalibrateUI != null) {
                            // Message 10001 with true tells the UI that processing has started; it
                            // is sent only when the camera callback arrived during this capture.
                            sendMessage(m_DualLensCalibrateUI, 10001, 0, 0, true);
                        } else {
                            LOG.E(TAG, "No UI to notify MSG_PROCESSING_PHOTO");
                        }
                    }
                }
            }, null, new CameraController.PictureCallback() {
                @Override
                public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController) {
                    m_IsUiNeeded = false;
                    if (m_DualLensCalibrateUI != null) {
                        // Sent before the index advances, so arg1 is the index whose focus this
                        // picture used; obj pairs the capture handle with true.
                        sendMessage(m_DualLensCalibrateUI, 10002,pictureIdx,0, new Object[]{handle, true});
                    } else {
                        LOG.E(TAG, "No UI to notify MSG_PHOTO_PROCESSED");
                    }
                    // Moves focus to the next step now, so the next capture uses it.
                    pictureIdx = (pictureIdx%3+1);
                    cameraController.setManualFocus(m_FocusRange.maximum + pictureIdx);

                    m_IsTakingPicture = false;
                    // Set normal capture mode
                    if(cameraController != null){
                        if (cameraController.getStringCameraParameter("capture-mode-values") != null) {
                            LOG.V(TAG, "onPictureTaken() - Set capture mode to normal");
                            // Nvidia platforms use zsl capture mode
                            if(DisplayDevice.isNvidiaPlatform()){
                                cameraController.setCameraParameter("capture-mode", "zsl");
                            }else {
                                cameraController.setCameraParameter("capture-mode", "normal");
                            }
                        }
                        cameraController.doSetCameraParameters();
                    }else {
                        LOG.E(TAG, "Cannot set capture mode to normal because there is no camera controller");
                    }
                    // Notify picture taken
                    cameraThread.endTakePicture(handle);
                    // Save image
                    SaveImageTask saveImageTask = new SaveImageTask(cameraThread,pictureInfo.data);
                    saveImageTask.captureHandle = handle;
                    cameraThread.saveImage(saveImageTask);
                }
            });
            return true;
        } else {
            LOG.E(TAG, "takePicture() - Cannot take picture because there is no camera controller");
            // With no controller, the capture is ended at once and true is still returned, just as
            // after a real capture.
            m_IsTakingPicture = false;
            cameraThread.endTakePicture(handle);
            return true;
        }
    }

    private void notifyLensServiceState(String funcName){

        IDualLensServiceManager dualLensServiceManager = getCameraThreadComponent(IDualLensServiceManager.class);
        if (dualLensServiceManager != null) {
            LOG.W(TAG,"notifyLensServiceState:"+funcName);
            dualLensServiceManager.setDualLensServiceState(funcName);
        } else {
            LOG.W(TAG, "createUserCaptureModeInternal() - No IDualLensServiceManager interface");
        }
    }

    @Override
    public boolean cancelTakingPicture(CaptureHandle handle, CameraController cameraController) {
        // Always declines to cancel; a calibration capture runs until its picture callback.
        return false;
    }
}
