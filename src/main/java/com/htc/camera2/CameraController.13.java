package com.htc.camera2;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import com.htc.camera2.debug.IOperationTimeoutController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CameraController {
    /**
     * This static list is also the monitor that serializes session creation across all instances.
     */
    private static final LinkedList<CameraController> mActiveCameraControllers = new LinkedList<>();
    private boolean mStartPreviewDirectly;
    private final CaptureSessionType mCaptureSessionType;
    private final CameraType mCameraType;
    private cameraAPI2State mStateAPI2;
    /**
     * Static lock shared by every controller. It guards the state, the request builder setup and
     * the session fields written by the configured callbacks.
     */
    private final static Object mcameraAPI2StateLock = new Object();

    private boolean mDefaultEnableDenoise;

    /**
     * Static, so at most one capture session and one video preview session exist across all
     * controllers. The existing-session check relies on this.
     */
    private static CameraCaptureSession mCaptureSession;
    private static CameraCaptureSession mVideoPreviewSession;
    private final static Object mCameraAPI2PreviewCallbackLock = new Object();
    private byte[] m_YuvPreviewCallbackData;

    /**
     * Wraps a closeable shared by several holders. The creator holds an implicit reference, so the
     * count starts at 0, and the object is closed only when close() takes the count below 0.
     * Example: new (0), getAndRetain (1), close (0), close (-1, object closed). Each getAndRetain
     * therefore needs one more close beyond the creator's own.
     */
    public static class RefCountedAutoCloseable<T extends AutoCloseable> implements AutoCloseable {
        private T mObject;
        private long mRefCount = 0;

        public RefCountedAutoCloseable(T object) {
            // Rejecting null here lets close() call the object without a check.
            if (object == null) throw new NullPointerException();
            mObject = object;
        }

        /**
         * Returns null once the object has been closed (count below 0), and callers treat that
         * null as a signal to create a new one. Otherwise it adds a reference that must be
         * balanced by close().
         */
        public synchronized T getAndRetain() {
            AutoCloseable closeable;
            if (mRefCount < 0) {
                closeable = null;
            } else {
                mRefCount++;
                closeable = mObject;
            }
            return (T) closeable;
        }

        /**
         * Adds no reference and returns null after the object has been closed. Use it only while a
         * reference is held.
         */
        public synchronized T get() {
            return mObject;
        }

        /**
         * Drops one reference. Once the count is negative, further calls do nothing, so extra
         * closes are harmless. A failure of the wrapped close is rethrown unchecked, and the
         * reference is cleared either way, so a failed close still leaves the wrapper closed.
         */
        @Override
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

    private RefCountedAutoCloseable<ImageWriter> mImageWriter;

    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraDevice mCameraDevice;
    private Handler mBackgroundHandler;
    private HTCCamera mCameraActivity = null;
    private IOperationTimeoutController mTimeoutController;
    private StreamConfigurationMap mStreamConfigurationMap;
    private final com.htc.camera2.imaging.Size mPreviewSize;
    private final com.htc.camera2.imaging.Size mPictureSize;
    private final com.htc.camera2.imaging.Size mSurfaceViewSize;
    private final com.htc.camera2.imaging.Size mVideoSize;
    private final ImageReader.OnImageAvailableListener mOnJpegImageAvailableListener;
    private final ImageReader.OnImageAvailableListener mOnYUVImageAvailableListener;
    private final ImageReader.OnImageAvailableListener mOnRawImageAvailableListener;
    private RefCountedAutoCloseable<ImageReader> mJpegImageReader;
    private RefCountedAutoCloseable<ImageReader> mRawImageReader;
    private RefCountedAutoCloseable<ImageReader> mYUVImageReader;
    private SurfaceHolder mPreviewSurface=null;
    private Surface mMediaRecorderSurface;
    private Size mReprocessableInputSize;
    private Size mMaxRawSize;
    private Cam2CacheImageManager mCacheImageManager;

    /**
     * Builds the readers and request builder for mCaptureSessionType, then starts asynchronous
     * session creation. It returns without doing anything in five cases: the preview surface is
     * missing, the surface view size differs from the preview size, no device is open, a session
     * already exists, or creation is already in progress. The session becomes usable only in
     * onConfigured, which sets STATE_OPENED and starts preview if mStartPreviewDirectly was set.
     * Locks are taken in this order: mActiveCameraControllers, then mcameraAPI2StateLock, then
     * mCameraAPI2PreviewCallbackLock.
     */
    private void createCameraPreviewSessionLocked() {
        LOG.V("CameraController", "createCameraPreviewSessionLocked() - Before entering sync");
        synchronized(mActiveCameraControllers){
            LOG.V("CameraController", "createCameraPreviewSessionLocked() - Enter sync");
            try {
                // Video types drop an existing still capture session first, because the
                // existing-session check below would otherwise make them return early. This runs
                // before the other early returns, so the session is closed even when no new one is
                // created.
                if (((mCaptureSessionType == CaptureSessionType.VideoPreviewSession) || (mCaptureSessionType == CaptureSessionType.CaptureSession_Video)) && mCaptureSession != null) {
                    mCaptureSession.close();
                    mCaptureSession = null;
                }

                if (mPreviewSurface == null) {
                    LOG.W("CameraController", "createCameraPreviewSessionLocked() mPreviewSurface is null");
                    return;
                }

                // The session is built only once the surface view has been laid out at exactly the
                // preview size.
                if(!mSurfaceViewSize.equals(mPreviewSize)){
                    LOG.W("CameraController", String.format("createCameraPreviewSessionLocked() - mSurfaceViewSize(%d x %d) != mPictureSize(%d x %d)", mSurfaceViewSize.width, mSurfaceViewSize.height, mPictureSize.width, mPictureSize.height));
                    return;
                }

                if (null == mCameraDevice) {
                    LOG.V("CameraController", "createCameraPreviewSessionLocked() mCameraDevice is null");
                    if(mCameraActivity!=null)
                        MessageHandler.sendObtainMessage(mCameraActivity.getMainHandler(),10900,0, 0,null);
                    return;
                }
                if (mCaptureSession != null || mVideoPreviewSession != null) {
                    LOG.W("CameraController", String.format("createCameraPreviewSessionLocked() - session is not null. mCaptureSession: %s, mVideoPreviewSession: %s, Ignore", mCaptureSession, mVideoPreviewSession));
                    return;
                }
                // Creation is asynchronous, so this state blocks a second request until
                // onConfigured moves it to STATE_OPENED.
                if (mStateAPI2.equals(cameraAPI2State.STATE_CREATING_CAPTURE_SESSION)) {
                    LOG.W("CameraController", "createCameraPreviewSessionLocked() - state: "+mStateAPI2.name()+". Ignore");
                    return;
                }
                // Set before any builder or reader work, and stays set until a configured callback
                // runs.
                mStateAPI2 = cameraAPI2State.STATE_CREATING_CAPTURE_SESSION;

                LOG.V("CameraController", "createCameraPreviewSessionLocked() PreviewSize:" + mPreviewSize);
                
                final Surface surface = mPreviewSurface.getSurface();

                // Held while the builder is filled in, because the configured callbacks take the
                // same lock before touching session state.
                synchronized(mcameraAPI2StateLock){
                    mDefaultEnableDenoise = true;

                    // Denoise is off by default for reprocessable sessions when the app controls YUV denoise
                    if(mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession) && FeatureConfig.isControlYuvDenoiseOnApp() && !FeatureConfig.isSuperResolutionSupported(mCameraType))
                        mDefaultEnableDenoise = false;

                    if (mCaptureSessionType == CaptureSessionType.CaptureSession_Video) {

                        // The vendor template requires the 60 fps setting and an exact 1920x1080
                        // video size. Any other case gets TEMPLATE_RECORD.
                        if(isVideoAPI21080p60fpsSupported(mCameraType) && mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue().booleanValue() && mVideoSize.width == 1920&&mVideoSize.height == 1080){
                        // vendor fast video template
                        mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(1073741825);
                        }
                        else{
                        mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        }
                    } else {
                    mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    }
                    
                    // When the app does not control denoise, edge and noise reduction keep the
                    // template's values.
                    if (FeatureConfig.isControlYuvDenoiseOnApp()) {
                        LOG.W("CameraController", "createCameraPreviewSessionLocked() dafault EnableDenoise:" + mDefaultEnableDenoise);
                        // FAST mode is used for preview when denoise is enabled
                        mPreviewRequestBuilder.set(CaptureRequest.EDGE_MODE, mDefaultEnableDenoise ?
                                CaptureRequest.EDGE_MODE_FAST : CaptureRequest.EDGE_MODE_OFF);
                        mPreviewRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, mDefaultEnableDenoise ?
                                CaptureRequest.NOISE_REDUCTION_MODE_FAST : CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                    }

                    // For CaptureSession_Video the builder is created again further down. This
                    // target and the settings made in this block do not carry over to that type.
                    mPreviewRequestBuilder.addTarget(surface);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null); // clear AF regions

                    // AF mode is left unset here
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, null); 
					
                    // Auto exposure may drop preview to 7 fps in low light and never exceeds 30
                    // fps.
                    final android.util.Range<Integer> fpsRange = android.util.Range.create(7, 30);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                }

                LOG.V("CameraController", "createCameraPreviewSessionLocked() PreviewSize: "+mPreviewSize+", PictureSize:"+mPictureSize);
                // This releases only this controller's reference. The reader itself closes only if
                // no other holder retained it.
                if (mJpegImageReader != null) {
                    mJpegImageReader.close();
                    mJpegImageReader = null;
                }
                // VideoPreviewSession gets no JPEG reader. Only the other types add a JPEG output.
                if (mCaptureSessionType != CaptureSessionType.VideoPreviewSession) {
                    if (mJpegImageReader == null || mJpegImageReader.getAndRetain() == null) {
                        // The listener must close each image, since at most 10 JPEG images can be
                        // acquired at once.
                        mJpegImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.JPEG, 10)); 
                    }
                    // Image callbacks run on the background handler thread, as do the session
                    // callbacks below.
                    mJpegImageReader.get().setOnImageAvailableListener(mOnJpegImageAvailableListener, mBackgroundHandler);
                }

                if (mRawImageReader != null) {
                    mRawImageReader.close();
                    mRawImageReader = null;
                }
                switch (mCaptureSessionType) {
                    case CaptureSession: {
                        if (mRawImageReader == null || mRawImageReader.getAndRetain() == null) {
                            LOG.V("CameraController", "createCameraPreviewSessionLocked() mMaxRawSize:", mMaxRawSize);
                            // mMaxRawSize must be set for CaptureSession. Only one RAW image can
                            // be acquired at a time.
                            mRawImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(mMaxRawSize.getWidth(), mMaxRawSize.getHeight(), ImageFormat.RAW_SENSOR, 1));
                        }
                        mRawImageReader.get().setOnImageAvailableListener(mOnRawImageAvailableListener, mBackgroundHandler);
                        LOG.V("CameraController", "createCameraPreviewSessionLocked() - createCaptureSession()");
                        // RAW and JPEG are session outputs but not preview targets. They receive
                        // frames only from capture requests that target them.
                        mCameraDevice.createCaptureSession(Arrays.asList(surface, mJpegImageReader.get().getSurface(), mRawImageReader.get().getSurface()), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                LOG.V("CameraController", "createCaptureSession() onConfigured");
                                synchronized (mcameraAPI2StateLock) {
                                    if (mCameraDevice == null) {
                                        return;
                                    }
                                    // The session is stored only if the device is still open. If
                                    // the device closed during configuration, the session is
                                    // dropped and the state is left as it was.
                                    mCaptureSession = cameraCaptureSession;
                                    mStateAPI2 = cameraAPI2State.STATE_OPENED;
                                    GetAPI2CustomCaptureRequestKeys();
                                    // A start request that arrived during configuration is carried
                                    // out here once and then cleared.
                                    if (mStartPreviewDirectly) {
                                        mStartPreviewDirectly = false;
                                        startDriverPreviewAPI2(CameraController.this);
                                    }
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                LOG.E("CameraController", "createCameraPreviewSessionLocked() createCaptureSession() onConfigureFailed");
                            }

                            @Override
                            public void onClosed(CameraCaptureSession session) {
                                super.onClosed(session);
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() - CameraCaptureSession is closed completely");
                            }
                        }, mBackgroundHandler);
                    }
                    break;
                    case CaptureSession_PreviewCallback: {
                        if (mYUVImageReader != null) {
                            mYUVImageReader.close();
                            mYUVImageReader = null;
                        }
                        if (mYUVImageReader == null || mYUVImageReader.getAndRetain() == null) {
                            mYUVImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(
                                mPreviewSize.width, mPreviewSize.height,ImageFormat.YUV_420_888, 10));
                        }
                        mYUVImageReader.get().setOnImageAvailableListener(mOnYUVImageAvailableListener, mBackgroundHandler);
                        // Added to the repeating preview request, so every preview frame also
                        // reaches the YUV listener.
                        mPreviewRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                        LOG.V("CameraController", "createCameraPreviewSessionLocked() - createCaptureSession()");
                        mCameraDevice.createCaptureSession(Arrays.asList(surface, mJpegImageReader.get().getSurface(), mYUVImageReader.get().getSurface()), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() onConfigured");
                                synchronized (mcameraAPI2StateLock) {
                                    if (mCameraDevice == null) {
                                        return;
                                    }
                                    mCaptureSession = cameraCaptureSession;
                                    mStateAPI2 = cameraAPI2State.STATE_OPENED;
                                    // 2073600 is 1920*1080. Above that, one YUV 4:2:0 frame needs
                                    // width*height*3/2 bytes: full-size luma plus two quarter-size
                                    // chroma planes. For example, 2560x1440 gives 3686400*3/2 =
                                    // 5529600 bytes.
                                    if(mPreviewSize.width*mPreviewSize.height>2073600){//if preview size larger than 1080p
                                        synchronized (mCameraAPI2PreviewCallbackLock){
                                            m_YuvPreviewCallbackData = new byte[(mPreviewSize.width*mPreviewSize.height*3/2)];
                                        }
                                    }
                                    
                                    GetAPI2CustomCaptureRequestKeys();

                                    if (mStartPreviewDirectly) {
                                        mStartPreviewDirectly = false;
                                        startDriverPreviewAPI2(CameraController.this);
                                    }
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                LOG.E("CameraController", "createCameraPreviewSessionLocked() createCaptureSession() onConfigureFailed");
                            }

                            @Override
                            public void onClosed(CameraCaptureSession session) {
                                super.onClosed(session);
                                // The buffer lives only as long as this session and is cleared
                                // under the same lock used to allocate it.
                                synchronized (mCameraAPI2PreviewCallbackLock){
                                    m_YuvPreviewCallbackData = null;
                                }
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() - CaptureSession_PreviewCallback is closed completely");
                            }
                        }, mBackgroundHandler);
                    }
                    break;
                    case CaptureSession_Video:
                    case CaptureSession_VideoPreviewCallback:
                    case VideoPreviewSession: {
                        List<Surface> outputSurface = new ArrayList<>();
                        outputSurface.add(surface);
                        // A fresh builder replaces the preview one here. The preview surface
                        // becomes a target again only together with the recorder surface.
                        if (mCaptureSessionType == CaptureSessionType.CaptureSession_Video) {

                            if(isVideoAPI21080p60fpsSupported(mCameraType) && mCameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue().booleanValue() && mVideoSize.width == 1920 && mVideoSize.height == 1080)
                            {	
                               mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(1073741825);
                               LOG.V("CameraController", "createCameraPreviewSessionLocked() CAMERA3_VENDOR_TEMPLATE_FASTVIDEO mode");
                            }
                            else{
                               mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                               LOG.V("CameraController", "createCameraPreviewSessionLocked() TEMPLATE_RECORD mode"); 
                            }
                              
                            // Without a recorder surface the session still has preview and JPEG
                            // outputs, but the request built here has no targets.
                            if (mMediaRecorderSurface != null) {
                                outputSurface.add(mMediaRecorderSurface);
                            } else {
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() add outputSurface, mMediaRecorderSurface is null");
                            }
                            // JPEG is an output only, for still captures during recording, and is
                            // never a target of this repeating request.
                            outputSurface.add(mJpegImageReader.get().getSurface());
                            if (mMediaRecorderSurface != null) {
                                mPreviewRequestBuilder.addTarget(surface);
                                mPreviewRequestBuilder.addTarget(mMediaRecorderSurface);
                            } else {
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() addTarget, mMediaRecorderSurface is null");
                            }

                        } else if (mCaptureSessionType == CaptureSessionType.CaptureSession_VideoPreviewCallback) {
                            if (mYUVImageReader != null) {
                                mYUVImageReader.close();
                                mYUVImageReader = null;
                            }
                            if (mYUVImageReader == null || mYUVImageReader.getAndRetain() == null) {
                                mYUVImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(
                                    mPreviewSize.width, mPreviewSize.height,ImageFormat.YUV_420_888, 10));
                            }
                            mYUVImageReader.get().setOnImageAvailableListener(mOnYUVImageAvailableListener, mBackgroundHandler);
                            // The builder from TEMPLATE_PREVIEW is kept in this case, so it
                            // targets both the preview surface and the YUV reader.
                            mPreviewRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                            outputSurface.add(mYUVImageReader.get().getSurface());
                            LOG.V("CameraController", "createCameraPreviewSessionLocked() set mYUVImageReader");
                        }
                        mCameraDevice.createCaptureSession(outputSurface, new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() onConfigured");
                                synchronized (mcameraAPI2StateLock) {
                                    if (mCameraDevice == null) {
                                        return;
                                    }
                                    // Video-type sessions go into mVideoPreviewSession rather than
                                    // mCaptureSession. The existing-session check looks at both
                                    // fields.
                                    mVideoPreviewSession = cameraCaptureSession;
                                    mStateAPI2 = cameraAPI2State.STATE_OPENED;
                                    GetAPI2CustomCaptureRequestKeys();

                                    if (mStartPreviewDirectly) {
                                        mStartPreviewDirectly = false;
                                        startDriverPreviewAPI2(CameraController.this);
                                    }
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                LOG.E("CameraController", "createCameraPreviewSessionLocked() createVideoPreviewSession() onConfigureFailed");
                            }

                            @Override
                            public void onClosed(CameraCaptureSession session) {
                                super.onClosed(session);
                                synchronized (mcameraAPI2StateLock) {
                                    LOG.V("CameraController", "createCameraPreviewSessionLocked() - VideoPreviewSession is closed completely");
                                    mTimeoutController.getCameraThread().releasePersistentSurfaceMessage();
                                }
                            }
                        }, mBackgroundHandler);
                    }
                    break;
                    // Every remaining type, ReprocessableCaptureSession included, builds a
                    // reprocessable session with a YUV input.
                    default: {
                        //// for reprocess ////
                        StreamConfigurationMap map =mStreamConfigurationMap;
                        Size[] InputSize_YUV420_888 = map.getInputSizes(ImageFormat.YUV_420_888);
                        // Computed once and kept for later sessions. The input size with the
                        // largest area wins, and on equal areas the first one listed stays. For
                        // example, 4032x3024 (12192768) beats 1920x1080 (2073600). If no sizes are
                        // listed it stays 0x0.
                        if(mReprocessableInputSize == null)
                        {
                            // pick the largest supported YUV reprocessing input size
                            mReprocessableInputSize = new Size(0,0);
                            for (int i = 0; i<InputSize_YUV420_888.length; i++) {
                                if(InputSize_YUV420_888[i].getHeight() * InputSize_YUV420_888[i].getWidth() > mReprocessableInputSize.getHeight() * mReprocessableInputSize.getWidth()){
                                    mReprocessableInputSize = new Size(InputSize_YUV420_888[i].getWidth(),InputSize_YUV420_888[i].getHeight());
                                }
                                LOG.V("TAG", "Support Reprocessing (420_888) InputSize:" + InputSize_YUV420_888[i]);
                            }
                        }
                        LOG.V("CameraController", "createCameraPreviewSessionLocked() mReprocessableInputSize:" + mReprocessableInputSize);
                        // The YUV reader is shared with a cache image manager. The application
                        // holds that manager when the foreground service is enabled, and the
                        // activity holds it otherwise. If no manager exists, mYUVImageReader keeps
                        // whatever it held before.
                        if (FeatureConfig.isEnableForegroundService()) {
                            if (mCameraType.isFrontCamera()) {
                                if (CameraApplication.current().mCacheImageManager_Front != null) {
                                    // Makes up to 5 tries, 1 second apart, waiting for the
                                    // manager's reader to be absent or at picture size, and closes
                                    // unused images on each try. The calling thread can block for
                                    // about 5 seconds while holding the creation lock, and
                                    // interrupts are swallowed. After the last try it proceeds
                                    // even if the reader is not ready.
                                    int nRetry=5;
                                    for (int i = 0; i < nRetry; i++) {
                                        if(CameraApplication.current().mCacheImageManager_Front.mYUVImageReader == null || CameraApplication.current().mCacheImageManager_Front.checkImageResolution( mPictureSize.width, mPictureSize.height)) {
                                            LOG.W("CameraController", "createCameraPreviewSessionLocked() mCacheImageManager_Front ready.");
                                            break;
                                        }

                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() mCacheImageManager_Front is not ready. Retry:" + i);
                                        CameraApplication.current().mCacheImageManager_Front.closeUnusedImages();
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (InterruptedException e) {
                                        }
                                    }

                                    // A manager that was closed while waiting is reinitialized and
                                    // re-enabled before its reader is used.
                                    if (CameraApplication.current().mCacheImageManager_Front.isClosed()) {
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() init mCacheImageManager_Front");
                                        CameraApplication.current().initCam2CacheImageManager_Front();
                                        CameraApplication.current().mCacheImageManager_Front.setEnabled(true);
                                    }

                                    // An existing reader gains one reference here, which this
                                    // controller has to release with close(). Only a missing or
                                    // already closed reader is replaced by a new one at picture
                                    // size.
                                    if (CameraApplication.current().mCacheImageManager_Front.mYUVImageReader == null || CameraApplication.current().mCacheImageManager_Front.mYUVImageReader.getAndRetain() == null) {
                                        CameraApplication.current().mCacheImageManager_Front.mYUVImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.YUV_420_888, Cam2CacheImageManager.YUV_BUFFER_FRAMES_FRONT));
                                        LOG.V("CameraController", "createCameraPreviewSessionLocked() new mYUVImageReader");
                                    }
                                    LOG.V("CameraController", "createCameraPreviewSessionLocked() set mCacheImageManager_Front.mYUVImageReader");
                                    // The controller and the manager now share one wrapper, so a
                                    // close from either side counts against the same reference
                                    // count.
                                    mYUVImageReader = CameraApplication.current().mCacheImageManager_Front.mYUVImageReader;
                                }
                            } else {
                                if (CameraApplication.current().mCacheImageManager != null) {
                                    int nRetry=5;
                                    for (int i = 0; i < nRetry; i++) {
                                        if(CameraApplication.current().mCacheImageManager.mYUVImageReader == null || CameraApplication.current().mCacheImageManager.checkImageResolution( mPictureSize.width, mPictureSize.height)) {
                                            LOG.W("CameraController", "createCameraPreviewSessionLocked() mYUVImageReader ready.");
                                            break;
                                        }
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() mYUVImageReader is not ready. Retry:" + i);
                                        CameraApplication.current().mCacheImageManager.closeUnusedImages();
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (InterruptedException e) {
                                        }
                                    }

                                    if (CameraApplication.current().mCacheImageManager.isClosed()) {
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() init mCacheImageManager");
                                        CameraApplication.current().initCam2CacheImageManager();
                                        CameraApplication.current().mCacheImageManager.setEnabled(true);
                                    }

                                    if (CameraApplication.current().mCacheImageManager.mYUVImageReader == null || CameraApplication.current().mCacheImageManager.mYUVImageReader.getAndRetain() == null) {
                                        CameraApplication.current().mCacheImageManager.mYUVImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.YUV_420_888, Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN));
                                        LOG.V("CameraController", "createCameraPreviewSessionLocked() new mYUVImageReader, YUV_BUFFER_FRAMES_MAIN: "+Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN);
                                    }
                                    LOG.V("CameraController", "createCameraPreviewSessionLocked() set mCacheImageManager.mYUVImageReader");
                                    mYUVImageReader = CameraApplication.current().mCacheImageManager.mYUVImageReader;
                                }
                            }
                        } else {
                        if (mCameraType.isFrontCamera()) {
                            if (mCameraActivity != null && mCameraActivity.mCacheImageManager_Front != null) {
                                int nRetry=5;
                                for (int i = 0; i < nRetry; i++) {
                                    if(mCameraActivity.mCacheImageManager_Front.mYUVImageReader == null || mCameraActivity.mCacheImageManager_Front.checkImageResolution( mPictureSize.width, mPictureSize.height)) {
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() mCacheImageManager_Front ready.");
                                        break;
                                    }

                                    LOG.W("CameraController", "createCameraPreviewSessionLocked() mCacheImageManager_Front is not ready. Retry:" + i);
                                    mCameraActivity.mCacheImageManager_Front.closeUnusedImages();
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                    }
                                }

                                if (mCameraActivity.mCacheImageManager_Front.isClosed()) {
                                    LOG.W("CameraController", "createCameraPreviewSessionLocked() init mCacheImageManager_Front");
                                    // Initialized with one frame fewer than the reader's buffer
                                    // count.
                                    mCameraActivity.mCacheImageManager_Front.init(Cam2CacheImageManager.YUV_BUFFER_FRAMES_FRONT-1);
                                    mCameraActivity.mCacheImageManager_Front.setEnabled(true);
                                }

                                if (mCameraActivity.mCacheImageManager_Front.mYUVImageReader == null || mCameraActivity.mCacheImageManager_Front.mYUVImageReader.getAndRetain() == null) {
                                    mCameraActivity.mCacheImageManager_Front.mYUVImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.YUV_420_888, Cam2CacheImageManager.YUV_BUFFER_FRAMES_FRONT));
                                    LOG.V("CameraController", "createCameraPreviewSessionLocked() new mYUVImageReader");
                                }
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() set mCacheImageManager_Front.mYUVImageReader");
                                mYUVImageReader = mCameraActivity.mCacheImageManager_Front.mYUVImageReader;
                            }
                        } else {
                            if (mCameraActivity != null && mCameraActivity.mCacheImageManager != null) {
                                int nRetry=5;
                                for (int i = 0; i < nRetry; i++) {
                                    if(mCameraActivity.mCacheImageManager.mYUVImageReader == null || mCameraActivity.mCacheImageManager.checkImageResolution( mPictureSize.width, mPictureSize.height)) {
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() mYUVImageReader ready.");
                                        break;
                                    }
                                    LOG.W("CameraController", "createCameraPreviewSessionLocked() mYUVImageReader is not ready. Retry:" + i);
                                    mCameraActivity.mCacheImageManager.closeUnusedImages();
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {
                                    }
                                }

                                if (mCameraActivity.mCacheImageManager.isClosed()) {
                                    LOG.W("CameraController", "createCameraPreviewSessionLocked() init mCacheImageManager");
                                    mCameraActivity.mCacheImageManager.init(Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN-1);
                                    mCameraActivity.mCacheImageManager.setEnabled(true);
                                }

                                if (mCameraActivity.mCacheImageManager.mYUVImageReader == null || mCameraActivity.mCacheImageManager.mYUVImageReader.getAndRetain() == null) {
                                    mCameraActivity.mCacheImageManager.mYUVImageReader = new RefCountedAutoCloseable<>(ImageReader.newInstance(mPictureSize.width, mPictureSize.height, ImageFormat.YUV_420_888, Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN));
                                    LOG.V("CameraController", "createCameraPreviewSessionLocked() new mYUVImageReader, YUV_BUFFER_FRAMES_MAIN: "+Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN);
                                }
                                LOG.V("CameraController", "createCameraPreviewSessionLocked() set mCacheImageManager.mYUVImageReader");
                                mYUVImageReader = mCameraActivity.mCacheImageManager.mYUVImageReader;
                            }
                        }
                        }
                        // mYUVImageReader must be set by this point, whichever cache manager path
                        // was taken.
                        mYUVImageReader.get().setOnImageAvailableListener(mOnYUVImageAvailableListener, mBackgroundHandler);

                        // With this debug override the YUV surface stays a session output but is
                        // left out of the repeating request. YUV frames then arrive only for
                        // capture requests that target it.
                        if (DebugModeParamsManager.isEnableForceSettingDebugMode() && DebugModeParamsManager.isForceSetting_DisablePicYuvStream()) 
                            LOG.V("CameraController", "createCameraPreviewSessionLocked() - not start Pic YUV directly");
                        else
                            mPreviewRequestBuilder.addTarget(mYUVImageReader.get().getSurface());

                        LOG.V("CameraController", "createCameraPreviewSessionLocked() - createReprocessableCaptureSession()");

                        final List<Surface> outputSurface = new ArrayList<>();
                        outputSurface.add(surface);
                        outputSurface.add(mYUVImageReader.get().getSurface());
                        outputSurface.add(mJpegImageReader.get().getSurface());

                        // The input configuration uses picture size and YUV_420_888 to match the
                        // YUV reader. Images queued through the ImageWriter must have that size
                        // and format.
                        mCameraDevice.createReprocessableCaptureSession(
                                new InputConfiguration(mPictureSize.width, mPictureSize.height, ImageFormat.YUV_420_888),
                                outputSurface,
                                new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onReady(CameraCaptureSession session) {
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() onReady");
                                        super.onReady(session);
                                    }

                                    @Override
                                    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                        LOG.W("CameraController", "createCameraPreviewSessionLocked() onConfigured");
                                        synchronized (mcameraAPI2StateLock) {
                                            if (mCameraDevice == null) {
                                                return;
                                            }
                                            mCaptureSession = cameraCaptureSession;
                                            mStateAPI2 = cameraAPI2State.STATE_OPENED;
                                            GetAPI2CustomCaptureRequestKeys();
                                            if (mStartPreviewDirectly) {
                                                mStartPreviewDirectly = false;
                                                startDriverPreviewAPI2(CameraController.this);
                                            }
                                            if (mCaptureSession.isReprocessable()) {
                                                LOG.W("CameraController", "createCameraPreviewSessionLocked() Reprocessable");

                                                // The input surface exists only after configuration,
                                                // so the writer is built here, and any writer from
                                                // an earlier session is released first. At most 2
                                                // input images can be dequeued at once.
                                                if (mImageWriter != null) {
                                                    mImageWriter.close();
                                                    mImageWriter = null;
                                                }
                                                if (mImageWriter == null || mImageWriter.getAndRetain() == null) {
                                                    mImageWriter = new RefCountedAutoCloseable<>(ImageWriter.newInstance(
                                                            mCaptureSession.getInputSurface(), 2));
                                                    // A null handler delivers the release callback on
                                                    // the looper of the thread running this callback.
                                                    mImageWriter.get().setOnImageReleasedListener(new ImageWriter.OnImageReleasedListener() {
                                                        @Override
                                                        public void onImageReleased(ImageWriter writer) {
                                                            LOG.W("CameraController","createCameraPreviewSessionLocked() onImageReleased");
                                                        }
                                                    }, null);
                                                }
                                                // The secondary session starts only after the main
                                                // session has proved reprocessable.
                                                if (FeatureConfig.isEnableDualCam(mCameraType)) {
                                                   createCameraPreviewSessionLocked_Sub();
                                                }
                                            } else {
                                                LOG.W("CameraController", "createCameraPreviewSessionLocked() is not Reprocessable");
                                            }
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                        LOG.E("CameraController", "createCameraPreviewSessionLocked() - createReprocessableCaptureSession() onConfigureFailed");
                                    }

                                    @Override
                                    public void onClosed(CameraCaptureSession session) {
                                        super.onClosed(session);
                                        LOG.V("CameraController", "createCameraPreviewSessionLocked() - ReprocessableCaptureSession is closed completely");
                                    }
                                }, mBackgroundHandler);
                        break;
                    }
                }
            } catch (CameraAccessException | IllegalStateException e) {
                // A closed or disconnected device shows up as one of these exceptions. Any other
                // exception propagates to the caller.
                LOG.E("CameraController", "createCameraPreviewSessionLocked() exception:", e);
            }
        }
    }

}
