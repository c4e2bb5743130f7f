package com.htc.camera2;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import com.htc.camera2.imaging.Size;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CameraController {

    /**
     * Also used as the lock for sub-camera session creation.
     */
    private static final LinkedList<CameraController> mActiveCameraControllers = new LinkedList<>();
    private static boolean mNeedStartFaceDetectionAfterPreviewStarted = false;
    private static final Object mcameraAPI2StateLock = new Object();

    /**
     * Reference-counted wrapper around an AutoCloseable. The count starts at 0, which stands for
     * the creator's own reference. Each getAndRetain adds one, and each close removes one. The
     * wrapped object is closed only when the count drops below 0. For example, create (0), retain
     * twice (2), then close three times (1, 0, -1): only the third close shuts the object.
     */
    public static class RefCountedAutoCloseable<T extends AutoCloseable> implements AutoCloseable {
        private T mObject;
        private long mRefCount = 0;

        public RefCountedAutoCloseable(T object) {
            if (object == null) throw new NullPointerException();
            mObject = object;
        }

        /**
         * Returns null once the object has been closed (count -1), so callers can use a null
         * result to mean the wrapper is dead and a new one is needed.
         */
        public synchronized T getAndRetain() {
            if (mRefCount < 0) {
                return null;
            }
            mRefCount++;
            return mObject;
        }

        public synchronized T get() {
            return mObject;
        }

        /**
         * Calls after the count has reached -1 do nothing. If the object's close throws, the
         * exception is rethrown as a RuntimeException, but the reference is still dropped and the
         * count stays at -1.
         */
        public synchronized void close() {
            if (mRefCount >= 0) {
                mRefCount--;

                if (mRefCount < 0) {
                    try {
                        LOG.V("CameraController", "RefCountedAutoCloseable close():");
                        mObject.close();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        mObject = null;
                    }
                }
            }
        }
    }

    private final CaptureSessionType mCaptureSessionType;

    private final CameraType mCameraType;
    private final Size mPreviewSize;
    private final Size mVideoSize;
    private final Size mPictureSize;
    private String mFocusMode;
    private String mFlashMode;
    private Integer mZoom;
    private Boolean mIsAutoExposureLocked;
    private RefCountedAutoCloseable<ImageReader> mYUVImageReader;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * Static, so every controller instance shares these sessions and checks them under
     * mcameraAPI2StateLock.
     */
    private static CameraCaptureSession mCaptureSession;
    private static CameraCaptureSession mVideoPreviewSession;
    private Handler mBackgroundHandler;
    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;
    private cameraAPI2State mStateAPI2;
    private HTCCamera mCameraActivity = null;
    private int m_nFinalEVBeforeCapture;

    private boolean mDefaultEnableDenoise;

    private boolean mStartPreviewDirectly;
    private Handler mHandler = null;
    private volatile boolean mIsDriverPreviewStarted;
    private volatile boolean mIsFaceDetectionStarted;
    private boolean mIsFirstSetFlashRunPosted = false;
    private boolean mIsSetFlashRunPosted = false;

    private CaptureRequest.Key<int[]> mCaptureRequest_SwithcYuvPP;

    private boolean m_SetSceneFirstWhenStartingPreview = false;

    private String m_PreviousScene = null;

    /**
     * Starts the repeating preview on whichever static session exists. The still-capture session
     * takes priority over the video session. If neither exists, the call only records that preview
     * was requested and returns.
     */
    private void startDriverPreviewAPI2(CameraController self) {
        LOG.V("CameraController", "startDriverPreviewAPI2() ");
        // Synchronized mechanism for driver fire and stopping
        synchronized (mcameraAPI2StateLock) {
            LOG.W("CameraController", "startDriverPreview(" + self.mCameraType + ") - Camera.startPreview [Start]");

            if (mCaptureSession != null) {
                try {
                    if (FeatureConfig.isEnabledSwitchYuvPP() && mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession) && mCameraType.isMainCamera()) {
                        LOG.V("CameraController", "startDriverPreviewAPI2() set Switch YUV mode");

                        if (mCaptureSession != null && mPreviewRequestBuilder != null && mCaptureRequest_SwithcYuvPP != null) {
                            if (mPreviewRequestBuilder.get(mCaptureRequest_SwithcYuvPP) == null) {
                                setAPI2SwitchYuvPP(true, false);
                            }
                        }

                    }
                    LOG.V("CameraController", "startDriverPreviewAPI2() set zoom");
                    if (mFocusMode != null) {
                        setFocusMode(mFocusMode, false);
                    }

                    if (mZoom != null) {
                        setZoom(mZoom, false);
                    }
                    // Face detection mode is re-applied only when detection was already running,
                    // because a rebuilt request would otherwise lose it.
                    if (mPreviewRequestBuilder != null) {
                        if (mIsFaceDetectionStarted) {
                            mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                                    CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
                        }


                        preparePrePreviewProps();
                    } else {
                        LOG.V("CameraController", "startDriverPreviewAPI2() mPreviewRequestBuilder is null");
                    }
                    // The builder must be non-null here; only the log above checks for null.
                    LOG.V("CameraController", "startDriverPreviewAPI2() set EV:", m_nFinalEVBeforeCapture);
                    {
                        int nEV = m_nFinalEVBeforeCapture;
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, nEV);
                    }
                    // The scene is applied before the request is built, so the first repeating
                    // frame already uses it. The pending scene is consumed once.
                    if (FeatureConfig.isSuperResolutionSupported(mCameraType) == false) {
                        if (m_SetSceneFirstWhenStartingPreview == true && m_PreviousScene != null) {
                            {
                                m_SetSceneFirstWhenStartingPreview = false;
                                Scene scene = Scene.getSceneFromString(m_PreviousScene);
                                m_PreviousScene = null;
                                LOG.W("CameraController", "startDriverPreviewAPI2() - set scene first during starting preview: " + scene.name());
                                setCamera2Parameter("scene", scene, true);
                            }
                        }
                    }

                    LOG.V("CameraController", "startDriverPreviewAPI2() start preview request");
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "startDriverPreviewAPI2() exception:" + e);
                    return;
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "startDriverPreviewAPI2() exception:" + e);
                    return;
                }
            } else if (mVideoPreviewSession != null) {
                try {
                    if (mPreviewRequestBuilder != null) {

                        preparePrePreviewProps();
                    } else {
                        LOG.V("CameraController", "startDriverPreviewAPI2() mPreviewRequestBuilder is null");
                    }

                    if (mFocusMode != null) {
                        setFocusMode(mFocusMode, false);
                    }


                    if (mZoom != null) {
                        setZoom(mZoom, false);
                    }
                    // Session types not listed below keep the (0, 0) range. Examples: 1080p with
                    // the 60 fps setting gives 7 to 60, other video gives 7 to 30, and slow-motion
                    // preview gives 30 to 30 or 30 to 120.
                    android.util.Range<Integer> fpsRange = android.util.Range.create(0, 0);
                    if (mCaptureSessionType == CaptureSessionType.CaptureSession_Video) {
                        if (isVideoAPI21080p60fpsSupported(mCameraType) && mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue()
                                && mVideoSize.width == 1920 && mVideoSize.height == 1080) {
                            fpsRange = android.util.Range.create(7, 60);
                        } else {
                            fpsRange = android.util.Range.create(7, 30);
                        }

                    } else if (mCaptureSessionType == CaptureSessionType.VideoPreviewSession) {
                        if (FeatureConfig.isSlowmotionPreview30FPS())
                            fpsRange = android.util.Range.create(30, 30);
                        else
                            fpsRange = android.util.Range.create(30, 120);

                    } else if (mCaptureSessionType == CaptureSessionType.CaptureSession_VideoPreviewCallback) {
                        fpsRange = android.util.Range.create(7, 30);


                    }
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);

                    // Flash and AE lock are set after the first repeating request. The second
                    // setRepeatingRequest below replaces that request so they take effect.
                    if (mFlashMode.equals("torch")) {
                        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    } else {
                        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    }
                    if (mIsAutoExposureLocked != null && mCaptureSessionType == CaptureSessionType.CaptureSession_Video) {
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, mIsAutoExposureLocked);
                    }
                    LOG.V("CameraController", "startDriverPreviewAPI2() set fps range:" + String.valueOf(fpsRange.getLower()) + "," + String.valueOf(fpsRange.getUpper()));
                    LOG.V("CameraController", "startDriverPreviewAPI2() mVideoPreviewSession start preview request");
                    mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    // Cleared in the video branch, so the face-detection start below never runs
                    // for video sessions.
                    mNeedStartFaceDetectionAfterPreviewStarted = false;
                    mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "startDriverPreviewAPI2() exception:" + e);
                    return;
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "startDriverPreviewAPI2() exception:" + e);
                    return;
                }
            } else {
                LOG.V("CameraController", "startDriverPreviewAPI2() mCaptureSession is not ready");
                // In service mode the session is created immediately; otherwise preview starts
                // later, when mStartPreviewDirectly is checked.
                if (mCameraActivity != null && mCameraActivity.isServiceMode()) {
                    createCameraPreviewSessionLocked();
                }
                mStartPreviewDirectly = true;
                return;
            }

            LOG.W("CameraController", "startDriverPreviewAPI2(" + self.mCameraType + ") - Camera.startPreview [End]");

            self.mIsDriverPreviewStarted = true;
            // mIsSetFlashRunPosted keeps the flash runnable from being posted twice while an
            // earlier post is still pending.
            if (self.mIsFirstSetFlashRunPosted == false) { // To check it's posted or not
                LOG.V("CameraController", "startDriverPreviewAPI2() - poast SetFlashRunnable [Start]");
                if (self.mHandler == null) {
                    // new Handler() binds to the calling thread's Looper and throws if that thread
                    // has none.
                    self.mHandler = new Handler();
                }
                if (self.mHandler != null) {
                    if (self.mIsSetFlashRunPosted == false) { // To make sure the runnable is executed or not
                        self.mIsSetFlashRunPosted = true;
                        self.mHandler.postDelayed(self.mSetFlashRunnable, 500);
                        LOG.V("CameraController", "startDriverPreviewAPI2() - postDelayed mSetFlashRunnable");
                    }
                }
                LOG.V("CameraController", "startDriverPreviewAPI2() - poast SetFlashRunnable [End]");
            }
            // A face-detection request made before preview was running is honoured once the
            // repeating request is in place.
            if (mNeedStartFaceDetectionAfterPreviewStarted) {
                mNeedStartFaceDetectionAfterPreviewStarted = false;
                LOG.V("CameraController", "startDriverPreviewAPI2() - startfacedetect");
                startFaceDetectionAPI2();
                mIsFaceDetectionStarted = true;
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // [Camera2], Sub camera
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private final static Object mcameraAPI2StateLock_Sub = new Object();
    private static CameraCaptureSession mCaptureSession_Sub = null;
    private CameraDevice mCameraDevice_Sub;
    private cameraAPI2State mStateAPI2_Sub;
    private Handler mBackgroundHandler_Sub;
    private RefCountedAutoCloseable<ImageReader> mYUVImageReader_Sub;
    private RefCountedAutoCloseable<ImageReader> mYUVImageReader_Sub_Preview;
    private Cam2CacheImageManager mCacheImageManager_Sub;
    private CaptureRequest.Builder mPreviewRequestBuilder_Sub;

    private void createCameraPreviewSessionLocked_Sub() {
        LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() - Before entering sync");
        synchronized (mActiveCameraControllers) {
            LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() - Enter sync");

            try {
                if (mCameraDevice_Sub == null) {
                    LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() mCameraDevice_Sub is null");
                    return;
                }
                // Prevents a second session creation from starting while one is pending. The state
                // leaves STATE_CREATING_CAPTURE_SESSION only in onConfigured.
                if (mStateAPI2_Sub.equals(cameraAPI2State.STATE_CREATING_CAPTURE_SESSION)) {
                    LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() - state: " + mStateAPI2_Sub.name() + ". Ignore");
                    return;
                }
                mStateAPI2_Sub = cameraAPI2State.STATE_CREATING_CAPTURE_SESSION;

                LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() PreviewSize:" + mPreviewSize);

                // Nested inside the mActiveCameraControllers lock. Any other code taking both
                // locks should use the same order.
                synchronized (mcameraAPI2StateLock_Sub) {
                    // We set up a CaptureRequest.Builder with the output Surface.
                    mPreviewRequestBuilder_Sub = mCameraDevice_Sub.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    if (FeatureConfig.isControlYuvDenoiseOnApp()) {
                        LOG.W("CameraController", "createCameraPreviewSessionLocked() dafault EnableDenoise:" + mDefaultEnableDenoise);
                        mPreviewRequestBuilder.set(CaptureRequest.EDGE_MODE, mDefaultEnableDenoise ? CameraMetadata.EDGE_MODE_FAST : CameraMetadata.EDGE_MODE_OFF);
                        mPreviewRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, mDefaultEnableDenoise ? CameraMetadata.NOISE_REDUCTION_MODE_FAST : CameraMetadata.NOISE_REDUCTION_MODE_OFF);
                    }

                    // Clearing the AF regions and mode leaves autofocus to the template defaults
                    // for the sub camera. The frame rate is bounded to 7 to 30 fps.
                    mPreviewRequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_REGIONS, null);
                    mPreviewRequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_MODE, null);
                    android.util.Range<Integer> fpsRange = android.util.Range.create(7, 30);
                    mPreviewRequestBuilder_Sub.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                }


                // Buffer count for the preview-size YUV reader, which limits how many images can
                // be held at once.
                final int YUV_BUFFER_FRAMES_MAIN = 5;

                if (mYUVImageReader_Sub_Preview != null) {
                    mYUVImageReader_Sub_Preview.close();
                    mYUVImageReader_Sub_Preview = null;
                }


                // A live wrapper gains a reference through getAndRetain here. Because the reader
                // was closed and nulled just above, a new reader is always created.
                if (mYUVImageReader_Sub_Preview == null || mYUVImageReader_Sub_Preview.getAndRetain() == null) {
                    mYUVImageReader_Sub_Preview = new RefCountedAutoCloseable<>(
                            ImageReader.newInstance(mPreviewSize.width, mPreviewSize.height, ImageFormat.YUV_420_888, YUV_BUFFER_FRAMES_MAIN));
                    LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() new mYUVImageReader_Sub_Preview, YUV_BUFFER_FRAMES_MAIN: " + YUV_BUFFER_FRAMES_MAIN);
                }
                mYUVImageReader_Sub_Preview.get().setOnImageAvailableListener(mOnYUVImageAvailableListener_Sub_Preview, mBackgroundHandler_Sub);
                mPreviewRequestBuilder_Sub.addTarget(mYUVImageReader_Sub_Preview.get().getSurface());

                LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() PictureSize:" + mPictureSize);

                if (FeatureConfig.isEnableForegroundService()) {
                    Cam2CacheImageManager tempCacheImageManager_Sub = null;
                    if(mCameraType.isMainCamera()){
                        tempCacheImageManager_Sub = CameraApplication.current().mCacheImageManager_Sub;
                    }else {
                        tempCacheImageManager_Sub = CameraApplication.current().mCacheImageManager_Front_Sub;
                    }
                    if (tempCacheImageManager_Sub != null) {
                        int nRetry = 5;
                        // Waits until the cached reader is missing or matches the picture size.
                        // Each mismatch frees unused images and sleeps 1 s, for at most 5 tries.
                        // This blocks for up to about 5 seconds while the mActiveCameraControllers
                        // lock is held. Interrupts are ignored and the loop continues.
                        for (int i = 0; i < nRetry; i++) {
                            if (tempCacheImageManager_Sub.mYUVImageReader == null || tempCacheImageManager_Sub.checkImageResolution(mPictureSize.width, mPictureSize.height)) {
                                LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() mYUVImageReader ready.");
                                break;
                            } else {
                                LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() mYUVImageReader is not ready. Retry:" + i);
                                tempCacheImageManager_Sub.closeUnusedImages();
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }


                        }


                        // The cache manager may have been closed while the loop waited, so it is
                        // re-initialised and re-enabled before its reader is used.
                        boolean needInitCacheImageManager = tempCacheImageManager_Sub.isClosed();

                        if (needInitCacheImageManager) {
                            LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() init mCacheImageManager");
                            if (mCameraType.isMainCamera()) {
                                CameraApplication.current().initCam2CacheImageManager_Sub();
                            } else {
                                CameraApplication.current().initCam2CacheImageManager_Front_Sub();
                            }
                            tempCacheImageManager_Sub.setEnabled(true);
                        }
                        // Front cameras use a different buffer count from the main camera.
                        int YUV_BufferSize = Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN;
                        if (mCameraType.isFrontCamera())
                            YUV_BufferSize = Cam2CacheImageManager.YUV_BUFFER_FRAMES_FRONT;
                        // A live cached reader is retained and shared rather than replaced. After
                        // this, mYUVImageReader_Sub and the cache manager refer to the same
                        // wrapper, so each holder's close counts against the one reference count.
                        if (tempCacheImageManager_Sub.mYUVImageReader == null || tempCacheImageManager_Sub.mYUVImageReader.getAndRetain() == null) {
                            tempCacheImageManager_Sub.mYUVImageReader = new RefCountedAutoCloseable<>(
                                    ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.YUV_420_888,
                                            YUV_BufferSize));
                            LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() new mYUVImageReader, size: " + YUV_BufferSize);
                        }

                        LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() set mCacheImageManager.mYUVImageReader");
                        mYUVImageReader_Sub = tempCacheImageManager_Sub.mYUVImageReader;
                    }

                }

                // mYUVImageReader_Sub must be non-null by this point. It is only assigned above
                // when the foreground service is enabled.
                mYUVImageReader_Sub.get().setOnImageAvailableListener(mOnYUVImageAvailableListener_Sub, mBackgroundHandler_Sub);


                if (DebugModeParamsManager.isEnableForceSettingDebugMode() && DebugModeParamsManager.isForceSetting_DisablePicYuvStream()) {
                    LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() - not start Pic YUV directly");
                } else {
                    mPreviewRequestBuilder_Sub.addTarget(mYUVImageReader_Sub.get().getSurface());
                }
                LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() - createReprocessableCaptureSession()");
                // A session's outputs are fixed when it is created, so every surface used as a
                // request target must be in this list. The picture surface stays listed even when
                // the debug setting keeps it out of the repeating request.
                List<Surface> outputSurface = new ArrayList<Surface>();
                outputSurface.add(mYUVImageReader_Sub_Preview.get().getSurface());
                outputSurface.add(mYUVImageReader_Sub.get().getSurface());

                mCameraDevice_Sub.createCaptureSession(outputSurface,
                        new CameraCaptureSession.StateCallback() {

                            @Override
                            public void onReady(CameraCaptureSession session) {
                                LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() onReady");
                                super.onReady(session);
                            }

                            @Override
                            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                // Runs on the mBackgroundHandler_Sub thread and takes only the sub
                                // lock. It returns without storing the session if the sub device
                                // was cleared while configuration was in progress.
                                LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() onConfigured");
                                synchronized (mcameraAPI2StateLock_Sub) {
                                    if (null == mCameraDevice_Sub) {
                                        return;
                                    }

                                    // When the session is ready, we start displaying the preview.
                                    mCaptureSession_Sub = cameraCaptureSession;
                                    mStateAPI2_Sub = cameraAPI2State.STATE_OPENED;
                                    try {
                                        if (mCaptureSession_Sub != null && mPreviewRequestBuilder_Sub != null) {
                                            LOG.W("CameraController", "createCameraPreviewSessionLocked_Sub() start repeating");
                                            mCaptureSession_Sub.setRepeatingRequest(mPreviewRequestBuilder_Sub.build(), mPreviewCaptureCallback_Sub, mBackgroundHandler_Sub);
                                        }
                                    } catch (CameraAccessException | IllegalStateException e) {
                                        LOG.E("CameraController", "createCameraPreviewSessionLocked_Sub() start repeating ex:" + e);
                                    }
                                }

                            }


                            @Override
                            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                LOG.E("CameraController", "createCameraPreviewSessionLocked_Sub() - createReprocessableCaptureSession() onConfigureFailed");

                            }

                            @Override
                            public void onClosed(CameraCaptureSession session) {
                                super.onClosed(session);
                                LOG.V("CameraController", "createCameraPreviewSessionLocked_Sub() - ReprocessableCaptureSession is closed completely");
                            }
                        }, mBackgroundHandler_Sub
                );

            } catch (CameraAccessException | IllegalStateException e) {
                LOG.E("CameraController", "createCameraPreviewSessionLocked_Sub() exception:", e);
            }
        }
    }

    private final ImageReader.OnImageAvailableListener mOnYUVImageAvailableListener_Sub;

    private final ImageReader.OnImageAvailableListener mOnYUVImageAvailableListener_Sub_Preview;

    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback_Sub;
}
