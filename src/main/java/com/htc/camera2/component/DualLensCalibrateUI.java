/*
 * Runs dual lens calibration on the UI side by exchanging numbered messages with a
 * DualLensCalibrateController, which it finds through the camera thread's component manager. Entry
 * and exit follow the capture mode. The capture-mode change callback and the controller-link
 * message both compare the mode's display name with the scene constant, then call
 * enterDualLensCalibrateMode or exitDualLensCalibrateMode. These send messages 10001, 10002 and
 * 10003 to the controller. The controller replies with 10001 when saving starts, which opens a
 * processing dialog, and 10002 when a photo is done, which closes the dialog, shows the picture
 * index in a bubble toast and completes the capture. Each media-saved event in this mode requests
 * another picture while the last index is below 3.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CaptureHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

/**
 * UI component of the dual lens calibration mode.
 */
public final class DualLensCalibrateUI extends UIComponent
{
    // Private constants
    private static final int MSG_HIDE_TOAST = 10004;
    // Capture mode name of the calibration mode; the character at index 8 is not compared.
    private static final String DUAL_LENS_CALIBRATE_SCENE = "*#*#3825X#*#*";

    // Private fields
    private Handle m_BubbleToastHandle;
    /**
     * Looked up once in initializeOverride; while it is null no hint toast is shown and hideToast
     * only clears the handle.
     */
    private IBubbleToastManager m_BubbleToastManager;
    private ICaptureModeManager m_CaptureModeManager;
    private DualLensCalibrateController m_DualLensCalibrateController;
    /**
     * Entering while this is true throws, while exiting while it is false only logs a warning.
     */
    private boolean m_IsModeEntered;
    /**
     * Last index reported with a finished photo; it starts at 0 and decides whether media-saved
     * events chain another capture.
     */
    private int m_PictureIdx;
    /**
     * Set when saving starts and cleared once the photo is processed, so each dialog is closed at
     * most once.
     */
    private Handle m_ProcessingDialogHandle;


    /**
     * Enter to DualLensCalibrate mode.
     */
    public void enterDualLensCalibrateMode()
    {
        LOG.V(TAG, "enterDualLensCalibrateMode()");

        if (m_IsModeEntered)
        {
            LOG.E(TAG, "Re-enter DualLensCalibrate mode");
            throw new IllegalStateException("Re-enter DualLensCalibrate mode");
        }
        // Set before the controller lookup, so the mode counts as entered even when no controller
        // is found and no enter message is sent.
        m_IsModeEntered = true;

        // link to controller ..
        if (this.linkToController())
        {
            // enter mode
            this.sendMessage(this.m_DualLensCalibrateController, 10001);

            // pass current capture mode name
            this.sendMessage(this.m_DualLensCalibrateController, 10003, 0, 0, this.m_CaptureModeManager.captureMode.getValue().getDisplayName());
        }
        else
            LOG.E(TAG, "enterDualLensCalibrateMode() - No controller");
    }


    /**
     * Exit from DualLensCalibrate mode
     */
    public void exitDualLensCalibrateMode()
    {
        LOG.V(TAG, "exitDualLensCalibrateMode()");

        if (!m_IsModeEntered)
        {
            LOG.W(TAG, "Re-exit DualLensCalibrate mode");
        }
        else
        {
            // Cleared before the controller lookup, so the UI leaves the mode even when message
            // 10002 cannot be sent.
            this.m_IsModeEntered = false;

            // link to controller ..
            if (this.linkToController())
            {
                // exit mode
                this.sendMessage(this.m_DualLensCalibrateController, 10002);
            }
            else
                LOG.E(TAG, "exitDualLensCalibrateMode() - No controller");
        }
    }


    // Called when receiving message.
    @Override
    protected void handleMessage(Message msg)
    {
        // check state
        if (!this.linkToController())
            return;

        // handle message
        switch (msg.what)
        {
            // capture complete
            case 10002:
                // The controller sends an Object array whose first element is the CaptureHandle,
                // with the picture index in arg1.
                Object[] msgObj=(Object[]) msg.obj;
                CaptureHandle captureHandle = (CaptureHandle) msgObj[0];
                this.onPhotoProcessed(captureHandle, msg.arg1);
                break;

            // capture processing
            case 10001:
                // obj is a Boolean telling whether saving has started; only true opens the dialog.
                this.onPhotoProcessing((Boolean) msg.obj);
                break;

            // controller linked
            case 10003:
                // Caching the sender makes the following linkToController return true without a
                // lookup; the mode is then entered only if it is not yet entered and the current
                // capture mode already matches the scene name.
                this.m_DualLensCalibrateController = (DualLensCalibrateController) msg.obj;
                if(!this.m_IsModeEntered && this.linkToController() && this.m_CaptureModeManager.captureMode.getValue().getDisplayName().regionMatches(0, DUAL_LENS_CALIBRATE_SCENE, 0, 8) && this.m_CaptureModeManager.captureMode.getValue().getDisplayName().regionMatches(9, DUAL_LENS_CALIBRATE_SCENE, 9, 4)){
                    enterDualLensCalibrateMode();
                }
                break;

            // Posted by showHintToast to this component; like every message here it is dropped
            // when no controller can be linked.
            case MSG_HIDE_TOAST:
                this.hideToast();
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }


    // Initialize.
    @Override
    protected void initializeOverride()
    {
        // call base
        super.initializeOverride();

        // Fetched before the callbacks are set up, so it is ready before any photo result can show
        // a toast.
        this.m_BubbleToastManager=this.getUIComponent(IBubbleToastManager.class);

        // setup callbacks
        this.setupPropertyChangedCallbacks();
    }


    // Constructor.
    protected DualLensCalibrateUI(HTCCamera cameraActivity)
    {
        super("DualLensCalibrate UI", true, cameraActivity, 0);
    }


    // The callback function that the photo has finished processing.
    private void onPhotoProcessed(CaptureHandle captureHandle, int idx)
    {
        // Kept for the media-saved handler, which reads it to decide on another capture.
        m_PictureIdx=idx;
        // close processing dialog
        if (this.m_ProcessingDialogHandle != null)
        {
            IProcessingDialogManager processingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
            if (processingDialogManager != null)
                processingDialogManager.closeProcessingDialog(this.m_ProcessingDialogHandle);
            else
                LOG.E(this.TAG, "onPhotoProcessed() - No IProcessingDialogManager interface");
            // Cleared even when no dialog manager was found, so a later photo does not close the
            // same handle again.
            this.m_ProcessingDialogHandle = null;
        }

        // hideToast clears m_BubbleToastHandle, so showHintToast opens a new toast with the new
        // index instead of keeping the old one.
        this.hideToast();
        this.showHintToast(m_PictureIdx);

        // notify capture complete
        this.getCameraActivity().completeTakingPicture(captureHandle);
    }


    // The callback function that the photo is being processed.
    private void onPhotoProcessing(boolean saveStarted)
    {
        // show processing dialog
        if (saveStarted)
        {
            IProcessingDialogManager processingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
            if (processingDialogManager != null)
                this.m_ProcessingDialogHandle = processingDialogManager.showProcessingDialog(R.string.processing_image);
            else
                LOG.E(this.TAG, "onPhotoProcessing() - No IProcessingDialogManager interface");
        }
    }

    private void hideToast(){
        if(m_BubbleToastManager != null){
            m_BubbleToastManager.closeBubbleToast(m_BubbleToastHandle);
        }

        // The handle is dropped even without a toast manager, which lets the next showHintToast
        // open a fresh toast.
        this.m_BubbleToastHandle = null;
    }

    private void showHintToast(int pictureIdx){
        if(m_BubbleToastManager != null){
            String toastStr = "Got VCM picture:";
            // E.g. index 2 gives the text "Got VCM picture:2".
            toastStr += pictureIdx;

            // An existing toast is kept with its old text.
            if(this.m_BubbleToastHandle == null) {
                this.m_BubbleToastHandle = this.m_BubbleToastManager.showBubbleToast(toastStr);
            }
            // Queues MSG_HIDE_TOAST back to this component with a 5000L value, so handleMessage
            // later closes the toast through hideToast.
            this.sendMessage(this, MSG_HIDE_TOAST, 5000L, true);
        }else{
            LOG.W(this.TAG, "openCaptureUI() - No IBubbleToastManager interface");
        }
    }

    // Setup callbacks for property changes.
    private void setupPropertyChangedCallbacks()
    {
        // setup event handlers
        HTCCamera cameraActivity = this.getCameraActivity();

        // Stored in the field because the enter path, the controller-link message and the
        // media-saved handler all read the current capture mode from it.
        this.m_CaptureModeManager=this.getUIComponent(ICaptureModeManager.class);

        if(this.m_CaptureModeManager != null){
            this.m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>() {
                @Override
                public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e)
                {
                    LOG.V(TAG,"new captureMode:"+(e.newValue).getDisplayName());
                    // A change to any non-matching mode calls exit, which only logs a warning when
                    // the mode was never entered.
                    if(e.newValue.getDisplayName().regionMatches(0, DUAL_LENS_CALIBRATE_SCENE, 0, 8)  && e.newValue.getDisplayName().regionMatches(9, DUAL_LENS_CALIBRATE_SCENE, 9, 4)){
                        enterDualLensCalibrateMode();
                    }else{
                        exitDualLensCalibrateMode();
                    }
                }
            });
        }

        cameraActivity.addEventHandler(HTCCamera.EVENT_MEDIA_SAVED, new EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> eventKey, EventArgs e) {
                // Each saved photo in the calibration mode chains another capture, so pictures are
                // taken one after another until the controller reports an index of 3 or more.
                if(m_CaptureModeManager != null && m_CaptureModeManager.captureMode.getValue().getDisplayName().regionMatches(0, DUAL_LENS_CALIBRATE_SCENE, 0, 8) && m_CaptureModeManager.captureMode.getValue().getDisplayName().regionMatches(9, DUAL_LENS_CALIBRATE_SCENE, 9, 4)) {
                    if(m_PictureIdx<3) {
                        getCameraActivity().takePicture("DualLensCalibrateUI");
                    }
                }
            }
        });
    }


    // Link to controller.
    private boolean linkToController()
    {
        // Once found the controller is cached, so link message 10000 is sent only on the first
        // successful lookup.
        if (this.m_DualLensCalibrateController != null)
            return true;
        this.m_DualLensCalibrateController = this.getCameraThread().getComponentManager().getComponent(DualLensCalibrateController.class);
        if (this.m_DualLensCalibrateController != null)
        {
            // Message 10000 hands this UI to the controller as obj.
            this.sendMessage(this.m_DualLensCalibrateController, 10000, 0, 0, this);
            return true;
        }
        // On false, callers log an error, and handleMessage drops the message.
        return false;
    }
}
