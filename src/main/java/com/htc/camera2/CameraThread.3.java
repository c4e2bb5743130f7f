package com.htc.camera2;
import android.os.Trace;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.CaptureBar;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.IndicatorsUI;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.manualcapture.IManualModeInterface;
import com.htc.camera2.property.Property;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;

public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
    // Timeout controller
    private IOperationTimeoutController mTimeoutController;

    // Key object for property in CameraThread.
    private final Object mPropertyOwnerKey = new Object();

    /**
     * The camera API of camera device.
     */
    private CameraAPI mCameraAPI = CameraAPI.V1;

    /**
     * The capture session type of camera device.
     */
    private CaptureSessionType mCaptureSessionType = CaptureSessionType.None;

    //
    // PRIVATE FIELDS
    //
    // AudioManager component
    private IAudioManager mAudioManager;
    // Activity
    private HTCCamera mCameraActivity = null;
    // Camera controller
    private CameraController mCamController;
    // ICameraDeviceManager
    private ICameraDeviceManager mCameraDeviceManager;
    // Capture mode manager
    private ICaptureModeManager mCaptureModeManager;
    // Camera handler
    private MainHandler mCameraHandler;
    // Error callback
    private CameraController.ErrorCallback mErrorCallback;

    //
    // PUBLIC FIELDS
    //
    // Event raised when camera is opened successfully.
    public Event<CameraDeviceEventArgs> cameraOpenEvent;
    // Event raised when failed to open camera.
    public Event<CameraDeviceEventArgs> cameraOpenFailedEvent;
    // Event raised when start invoking openCamera() API.
    public Event<CameraDeviceEventArgs> cameraOpeningEvent;
    // camera type
    public Property<CameraType> cameraType;
    // Whether Continuous AF is supported or not
    public Property<Boolean> isContinuousAFSupported;

    // Preview state.
    public Property<Boolean> isPreviewStarted;

    // Zoom range
    public Property<Range<Integer>> zoomRange;
    // Zoom level for current camera.
    public Property<Integer> zoomValue;
    // Flag indicate the camera parameters has been prepared or not.
    private boolean mIsParamsPrepared;
    // Whether raw picture data is needed or not
    private boolean mNeedRaw;
    // Shutter callback received or not
    private boolean mIsShutterCallbackReceived;
    // HDR trigger indicator UI
    private IndicatorsUI mIndicatoreUI;
    // Open camera start timer
    private volatile Handle mOpenCameraStartProfTimer;
    // Open camera end timer
    private volatile Handle mOpenCameraEndProfTimer;
    // Take picture start timer
    private volatile Handle mTakePictureStartProfTimer;
    // JPEG callback timeout timer handle
    private Handle mJpegCallbackTimerHandle;
    /**
     * Callback of JPEG picture taking timeout.
     */
    private final IOperationTimeoutController.TimeoutCallback mJpegCallbackTimeoutCallback;

    // The current camera mode. (See CameraMode).
    public Property<CameraMode> mode;

    /**
     * Open specific camera. This method will NOT switch camera if camera of specific type is already opened
     * (e.g. Camera thread is in Opened or Previewing State).
     *
     * @param cameraType The type of camera. See CameraType.
     * @param flags      The flags to open camera.
     * @param cameraAPI  The type of CameraAPI
     * @param sessionType
     * @return Whether the camera is opened or not.
     */
    private boolean openCameraInternal(Handle taskHandle, CameraType cameraType, int flags, CameraAPI cameraAPI, CaptureSessionType sessionType)
    {
        boolean result = true;
        LOG.V("CameraThread", "openCamera(" + cameraType + ") - start");
        LOG.V("CameraThread", "openCamera() - Flags : ", flags);
        // Check if specific camera is supported.
        if (!cameraType.isSupported)
        {
            LOG.E("CameraThread", "openCamera() - Camera '" + cameraType + "' is not supported");
            this.cameraOpenFailedEvent.raise(this,
                    new CameraDeviceEventArgs(taskHandle, cameraType, CameraOpenFailedReason.InvalidCamera));
            result = false;
        }
        else if (this.mCamController != null)
        {
            // If the same type is already open, the open event is raised again with the existing
            // controller and the result is true. A different type is refused rather than switched.
            if (this.cameraType.isValueEquals(cameraType)) {
                this.cameraOpenEvent.raise(this,
                        new CameraDeviceEventArgs(taskHandle, this.mCamController));
            }
            else
            {
                LOG.E("CameraThread", "openCamera() - Trying to open camera '" + cameraType + "', but camera '" + this.cameraType.getValue()
                        + "' is already open");
                this.cameraOpenFailedEvent.raise(this,
                        new CameraDeviceEventArgs(taskHandle, cameraType, CameraOpenFailedReason.InvalidCamera));
                result = false;
            }
        }
        else if ((flags & 1) != 0)
        {
            // change property only, don't call openCamera since openCamera will do real open to camera.
            LOG.W("CameraThread", "openCamera() - Change property directly");
            // Flag bit 1 only records the camera type. No device is opened, mCamController stays
            // null, and no open events are raised.
            this.cameraType.setValue(this.mPropertyOwnerKey, cameraType);
        }
        else
        {
            // API and session type are stored only when a real open is attempted. They are kept
            // even if the open fails.
            this.mCameraAPI = cameraAPI;
            this.mCaptureSessionType = sessionType;

            LOG.V("CameraThread", "openCamera() - CameraAPI:", this.mCameraAPI + ", CaptureSessionType:" + sessionType);

            // raise event
            this.cameraOpeningEvent.raise(this, new CameraDeviceEventArgs(taskHandle, cameraType));

            // This section is closed right after openCamera returns, so it is balanced on both the
            // success and failure paths.
            Trace.beginSection("CameraThread.OpenCamera");

            // Tracking time elapsed
            mOpenCameraStartProfTimer = Profiler.startTimer("CameraThread.OpenCamera.Start");
            // The open latency is measured from onCreate or, if that handle is absent, from
            // onNewIntent.
            Handle activityStartHandle = mCameraActivity.getOnCreateProfileHandle();
            if (activityStartHandle == null)
                activityStartHandle = mCameraActivity.getOnNewIntentProfileHandle();
            Profiler.checkInterval(activityStartHandle, mOpenCameraStartProfTimer);


            // Open camera
            Reference<CameraController> camControllerRef = new Reference<CameraController>();
            CameraOpenFailedReason failedReason = this.mCameraDeviceManager.openCamera(cameraType, camControllerRef, this.mCameraAPI, this.mCaptureSessionType);
            // Tracking time elapsed
            mOpenCameraEndProfTimer = Profiler.startTimer("CameraThread.OpenCamera.End");
            Trace.endSection();
            Profiler.checkInterval(mOpenCameraStartProfTimer, mOpenCameraEndProfTimer);

            // Raise open-failed event if open failed
            if (failedReason != null)
            {
                // On failure the controller, camera type and zoom properties are left unchanged.
                this.cameraOpenFailedEvent.raise(this, new CameraDeviceEventArgs(taskHandle, cameraType, failedReason));
                result = false;
            }
            else
            {
                // Preserve controller
                this.mCamController = camControllerRef.target;

                // Register callbacks
                this.mCamController.setErrorCallback(this.mErrorCallback);

                // Update camera type
                this.cameraType.setValue(this.mPropertyOwnerKey, cameraType);

                // Update zoom range
                CameraController.SettingInfo zoomSettingInfo = this.mCamController.getSettingsInfo("taking-picture-zoom");
                int minZoom = zoomSettingInfo.getMin();
                int maxZoom = zoomSettingInfo.getMax();
                // Read the old range before it is overwritten, because the zoom rescale below
                // needs it.
                Range<Integer> oldRange = this.zoomRange.getValue();
                Range<Integer> newRange = new Range<Integer>(minZoom, maxZoom);
                this.zoomRange.setValue(this.mPropertyOwnerKey, newRange);
                // Update zoom level, keeping its relative position in the range
                if (oldRange != null)
                {
                    if (!oldRange.equals(newRange))
                    {
                        // Rescale the zoom to keep its relative place in the range. For example,
                        // zoom 30 in an old range of 0..60 gives 0.5, which in a new range of
                        // 0..90 becomes 45. The cast truncates toward zero.
                        double percent = ((double) (zoomValue.getValue() - oldRange.minimum)) / ((double) (oldRange.maximum - oldRange.minimum));
                        int value = (int)((double) (newRange.maximum - newRange.minimum) * percent) + newRange.minimum;
                        this.zoomValue.setValue(this.mPropertyOwnerKey, value);
                    }
                }
                else
                {
                    // With no previous range, as on the first open, zoom starts at the new
                    // minimum.
                    this.zoomValue.setValue(this.mPropertyOwnerKey, newRange.minimum);
                }
                // continuous AF
                this.isContinuousAFSupported.setValue(this.mPropertyOwnerKey, this.mCamController.isPictureCAFSupported());

                // Set default Anti-banding mode when camera opened
                this.mCamController.setAntibanding("auto");

                // Set camera recording parameter on audio manager
                if( this.mAudioManager != null )
                    this.mAudioManager.setParameters("CAMERA_FORCE_RECORD=true");

                // Raise open-succeeded event.
                this.cameraOpenEvent.raise(this, new CameraDeviceEventArgs(taskHandle, this.mCamController));
                // Set up parameters before starting preview
                setupParamsBeforeStartingPreview(taskHandle);
                // Set only after setup has finished. invalidateCameraParameters() clears it again.
                this.mIsParamsPrepared = true;
                LOG.V("CameraThread", "openCamera() - end");
            }
        }

        return result;
    }

    /**
     * Cancel opening camera.
     */
    public final void cancelOpeningCamera()
    {
        // This only drops open requests still waiting in the queue. An open that is already
        // running in openCameraInternal() is not interrupted.
        MessageHandler.removeMessages(mCameraHandler, 10000);
    }

    /**
     * Invalidate camera parameters.
     */
    public final void invalidateCameraParameters()
    {
        this.threadAccessCheck();
        if(mIsParamsPrepared) {
            LOG.V("CameraThread", "invalidateCameraParameters()");
            this.mIsParamsPrepared = false;
            // This only warns. The running preview is not stopped or refreshed.
            if (this.isPreviewStarted.getValue().booleanValue())
                LOG.W("CameraThread", "invalidateCameraParameters() - Preview is already started");
        }
    }
    /**
     * Shutter callback for taking photo.
     */
    private final CameraController.ShutterCallback mShutterCallback;

    /**
     * Callback for raw picture data.
     */
    private final CameraController.PictureCallback mRawCallback;

    /**
     * Callback for JPEG picture data.
     */
    private final CameraController.PictureCallback mJpegCallback;

    /**
     * Callback for post-view picture data.
     */
    private final CameraController.PictureCallback mPostviewCallback;

    /**
     * Shutter callback for video snapshot.
     */
    private final CameraController.ShutterCallback mVideoSnapshotShutterCallback;


    /**
     * Take picture.
     *
     * @param captureHandle The handle to identify the associated capture.
     */
    private void takePicture(CaptureHandle captureHandle) throws Throwable
    {
        // start JPEG callback timer, with a longer timeout for long manual shutter speeds
        long lTakePictureTimeout = 10000;
        CaptureMode captureMode = (this.mCaptureModeManager != null) ? this.mCaptureModeManager.captureMode
                .getValue() : null;
        // Only raw photo capture can get a longer timeout. Every other mode uses 10000 ms.
        if (captureMode != null && captureMode instanceof RawPhotoCaptureMode)
        {
            IManualModeInterface manualModeCompo = this.getComponentManager().getComponent(IManualModeInterface.class);
            if (manualModeCompo != null)
            {
                Rational shutterSpeedRational = manualModeCompo
                        .getProperty(IManualModeInterface.PROPERTY_MANUAL_SHUTTER_SPEED);
                if (shutterSpeedRational != null && shutterSpeedRational.toDouble() >= 2)
                {
                    // Allow the exposure time plus 8 seconds. For example, a 4 second shutter
                    // gives (8 + 4) * 1000 = 12000 ms. Shutter speeds under 2 seconds keep the
                    // 10000 ms default.
                    lTakePictureTimeout = (8 + shutterSpeedRational.toInteger()) * 1000;
                }
            }
        }
        // With no timeout controller the handle is null and no JPEG timeout is tracked.
        if (mTimeoutController != null)
            this.mJpegCallbackTimerHandle = mTimeoutController.startTimer("JPEG call-back", lTakePictureTimeout,
                    this.mJpegCallbackTimeoutCallback, this, null);
        else
            this.mJpegCallbackTimerHandle = null;

        try
        {
            // Check shutter callback
            this.mIsShutterCallbackReceived = false;

            if (this.mode.isValueEquals(CameraMode.Photo))
            {
                // Start taking picture.
                this.mTakePictureStartProfTimer = Profiler.startTimer("CameraThread.takePicture_Start");
                // Raw data is requested only when mNeedRaw is set, and postview only when the
                // activity needs the action screen.
                this.mCamController.takePicture(this.mShutterCallback, //
                        this.mNeedRaw ? this.mRawCallback : null, //
                        ((this.mCameraActivity != null && this.mCameraActivity.needsActionScreen())?mPostviewCallback:null), //
                        this.mJpegCallback, null, captureHandle);
                // Check whether auto HDR was triggered and update the UI
                CameraThread.this.invokeAsync(new Runnable()
                {
                    public void run()
                    {
                        if((getCameraController() != null) && mCameraActivity != null && mCameraActivity.currentScene.getValue() instanceof AutoHdrScene) {
                            boolean needShow = getCameraController().checkHdrStatus();
                            if(needShow) {
                                CameraThread.this.mCameraActivity.invokeAsync(new Runnable() {
                                    public void run() {
                                        // The capture bar highlight is skipped when reprocessable
                                        // capture sessions are enabled. The indicator below is
                                        // shown either way.
                                        if(!FeatureConfig.isEnableReprocessableCaptureSession(cameraType.getValue())) {
                                            // enable highlight
                                            ICaptureBar captureBar = mCameraActivity.getComponentManager().getComponent(ICaptureBar.class);
                                            if (captureBar != null) {
                                                CaptureBar.AutoHDRAnimationHandle autoHDRAnimationHandle = (CaptureBar.AutoHDRAnimationHandle)captureBar.getAutoHdrAnimationHandle();
                                                if (autoHDRAnimationHandle != null) {
                                                    LOG.V("CameraThread", "autoHDRAnimationHandle.setHighlight(true)");
                                                    autoHDRAnimationHandle.setHighlight(true);
                                                }
                                            }
                                        }

                                        // show indicator
                                        if(mIndicatoreUI == null)
                                            mIndicatoreUI = mCameraActivity.getComponentManager().getComponent(IndicatorsUI.class);
                                        if(mIndicatoreUI != null) {
                                            mIndicatoreUI.showHdrTriggeredIndicator(true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
            else
            {
                // Take picture for video snapshot.
                this.mCamController.takePicture(this.mVideoSnapshotShutterCallback, null, this.mJpegCallback);
            }
        }
        catch (Throwable throwable)
        {
            // Stop JPEG callback timer
            if (mTimeoutController != null)
            {
                // If starting the capture throws, the timer is stopped so no timeout fires for a
                // capture that never began. On success the timer keeps running.
                mTimeoutController.stopTimer(this.mJpegCallbackTimerHandle);
                this.mJpegCallbackTimerHandle = null;
            }
            throw throwable;
        }
    }

    /**
     * Open specific camera. This method will NOT switch camera if camera of other type is already opened
     * (e.g. Camera thread is in Opened or Previewing State).
     *
     * @param cameraType The type of camera. See CameraType.
     * @return Handle to identify this operation;
     */
    public final Handle openCamera(CameraType cameraType)
    {
        // Use flags 0, CameraAPI.V1 and CaptureSessionType.None.
        return this.openCamera(cameraType, 0, CameraAPI.V1, CaptureSessionType.None);
    }

    /**
     * Open specific camera. This method will NOT switch camera if camera of specific type is already opened
     * (e.g. Camera thread is in Opened or Previewing State).
     *
     * @param cameraType The type of camera. See CameraType.
     * @param flags      The flags to open camera.
     * @return Handle to identify this operation;
     */
    public final Handle openCamera(CameraType cameraType, int flags)
    {
        return this.openCamera(cameraType, flags, CameraAPI.V1, CaptureSessionType.None);
    }

    /**
     * Open specific camera. This method will NOT switch camera if camera of specific type is already opened
     * (e.g. Camera thread is in Opened or Previewing State).
     *
     * @param cameraType The type of camera. See CameraType.
     * @param cameraAPI  The type of CameraAPI
     * @param sessionType
     * @return Handle to identify this operation;
     */
    public final Handle openCamera(CameraType cameraType, CameraAPI cameraAPI, CaptureSessionType sessionType)
    {
        // Flags default to 0, so a real open is attempted.
        return this.openCamera(cameraType, 0, cameraAPI, sessionType);
    }

    /**
     * Open specific camera. This method will NOT switch camera if camera of specific type is already opened
     * (e.g. Camera thread is in Opened or Previewing State).
     *
     * @param cameraType The type of camera. See CameraType.
     * @param flags      The flags to open camera.
     * @param cameraAPI  The type of CameraAPI
     * @param sessionType
     * @return Handle to identify this operation;
     */
    public final Handle openCamera(CameraType cameraType, int flags, CameraAPI cameraAPI,
                                   CaptureSessionType sessionType)
    {
        // check parameters
        if (cameraType == null)
        {
            // A null camera type is rejected before any handle is created or message is queued.
            Debugger.printArgumentNullLog("cameraType");
            throw new IllegalArgumentException();
        }

        Handle sessionHandle = new SessionHandle("Camera");
        if (Thread.currentThread() != this)
        {
            LOG.V("CameraThread", "openCamera() - Open camera from another thread, CameraAPI:", cameraAPI);
            // Calls from other threads are queued as message 10000, with flags in arg1 and the
            // other arguments packed into an Object array. This is the same message that
            // cancelOpeningCamera() removes. The handle is returned before the camera is opened.
            MessageHandler.sendObtainMessage(this.mCameraHandler, 10000, flags, 0,
                    new Object[]{sessionHandle, cameraType, cameraAPI, sessionType});
        }
        else
        {
            // On the camera thread itself the open runs synchronously, and its boolean result is
            // dropped. Callers learn the outcome only through the open events carrying this
            // handle.
            this.openCameraInternal(sessionHandle, cameraType, flags, cameraAPI, sessionType);
        }

        return sessionHandle;
    }
}
