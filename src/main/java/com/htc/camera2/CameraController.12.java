package com.htc.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.SurfaceHolder;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.hdr.HdrEngine;
import com.htc.camera2.hdr.PhotoSolidEngine;
import com.htc.camera2.processing.ImageProcessingManager;
import com.htc.camera2.wrapper.HtcWrapCamera;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraController{
	/**
	 * Orders sizes by pixel count; the long products keep, e.g., 50000x50000 = 2,500,000,000 from
	 * overflowing int's 2,147,483,647.
	 */
	static class CompareSizesByArea implements Comparator<Size> {
		@Override
		public int compare(Size lhs, Size rhs) {
			// We cast here to ensure the multiplications won't overflow
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
					(long) rhs.getWidth() * rhs.getHeight());
		}
	}

	private enum ControllerState {
		Ready,
		Suspended,
		Closed,
		Error
	}

	/**
	 * Shared by all controllers; closeAPI2 holds this list's lock for the whole close and removes
	 * this controller from it.
	 */
	private static final LinkedList<CameraController> mActiveCameraControllers = new LinkedList<CameraController>();
	/**
	 * Set once per process, inside the class lock, after every supported non-front camera type has
	 * computed its sensor aspect ratio.
	 */
	private static volatile boolean m_IsSensorInfoReady = false;

	private HTCCamera mCameraActivity = null;
	private final CameraType mCameraType;
	private volatile CameraController.ControllerState mState = CameraController.ControllerState.Ready;

	private static CameraAPI mCameraAPI = CameraAPI.V1;
	private static boolean mReadyToCaptureAPI2 = false;
	private final static Object mcameraAPI2StateLock = new Object();
	private final static Object mcameraAPI2StateLock_Sub = new Object();

	/**
	 * Sessions are static, so a close on any controller releases the sessions every controller
	 * sees.
	 */
	private static CameraCaptureSession mVideoPreviewSession;
	private static CameraCaptureSession mCaptureSession;
	private static CameraCaptureSession mCaptureSession_Sub = null;

	private static int nCheckCustomCaptureRequltKeysCount = 0;
	private static int nCheckCustomCaptureRequestKeysCount = 0;

	private final CaptureSessionType mCaptureSessionType;

	private FaceDetectionListener mFaceDetectionListener;
	private PreviewCallback mPreviewCallback;
	private PreviewCallback mCamera2PreviewCallback;
	private final Hashtable<String, Object> mModifiedParameters = new Hashtable<>();
	private final ArrayList<byte[]> mCallbackBuffers = new ArrayList<>();
	private byte[] mRawData;
	private HtcWrapCamera mHtcWrapCamera;

	// Begin: Camera API 2.0
	private cameraAPI2State mStateAPI2;

	private final Semaphore mCameraOpenCloseLock;
	private SurfaceHolder mPreviewSurface;
	private ExternalOESTexture mPreviewTexture;
	private CameraCharacteristics mCameraCharacteristics;
	private CameraDevice mCameraDevice;
	private CameraDevice mCameraDevice_Sub;
	private HandlerThread mBackgroundThread;
	private HandlerThread mBackgroundThread_Sub;
	private Handler mBackgroundHandler;
	private Handler mBackgroundHandler_Sub;
	private StreamConfigurationMap mStreamConfigurationMap;
	private RefCountedAutoCloseable<ImageReader> mJpegImageReader;
	private RefCountedAutoCloseable<ImageReader> mRawImageReader;
	private RefCountedAutoCloseable<ImageReader> mYUVImageReader;
	private RefCountedAutoCloseable<ImageWriter> mImageWriter;
	public TotalCaptureResult mLastTotalCaptureResult;
	private Handle timerHandle_OpenCameraCallback;

	private Size mMaxRawSize;
	private AutoFocusCallback mAutoFocusCallback;
	private AutoFocusMoveCallback mAutoFocusMoveCallback;
	private ErrorCallback mErrorCallback;

	private Cam2CacheImageManager mCacheImageManager = null;
	private Cam2CacheImageManager mCacheImageManager_Sub = null;

	private ExecutorService m_SingleThreadExecutor;
	private PhotoSolidEngine m_PhotoSolidEngine[];
	private HdrEngine m_HdrEngine[];
	private ImageProcessingManager mImageProcessingManager;

	private int m_nNumEncodeOnService;

	private SynchronizedExecutor<Long, ReprocessTagInfo> mSynchronizedExecutor;

	private final CameraDevice.StateCallback mOpenCameraStateCallback;
	private final CameraDevice.StateCallback mOpenCameraStateCallback_Sub;

	/**
	 * Binds the cache managers, picks a camera ID for the session type, starts the handler
	 * threads, then opens the main device and, for dual cam, the sub device.
	 */
	private void openCameraAPI2(final CameraType cameraType, CaptureSessionType cst) {
		LOG.V("CameraController", "openCameraAPI2("+cameraType +","+cst+") +");
		if(FeatureConfig.isEnableForegroundService()){
			if (cameraType.isFrontCamera()) {
				mCacheImageManager = CameraApplication.current().mCacheImageManager_Front;
				if(mCacheImageManager.isClosed()){
					CameraApplication.current().initCam2CacheImageManager_Front();
				}else{
					mCacheImageManager.cleanClosedJpeg();
				}

				if(FeatureConfig.isEnableDualCam(cameraType)){
					mCacheImageManager_Sub = CameraApplication.current().mCacheImageManager_Front_Sub;
					if(mCacheImageManager_Sub.isClosed()){
						CameraApplication.current().initCam2CacheImageManager_Front_Sub();
					}else{
						mCacheImageManager_Sub.cleanClosedJpeg();
					}
				}

			} else {
				mCacheImageManager = CameraApplication.current().mCacheImageManager;
				if(mCacheImageManager.isClosed()){
					CameraApplication.current().initCam2CacheImageManager();
				}else{
					mCacheImageManager.cleanClosedJpeg();
				}

				if(FeatureConfig.isEnableDualCam(cameraType)){
					mCacheImageManager_Sub = CameraApplication.current().mCacheImageManager_Sub;
					if(mCacheImageManager_Sub.isClosed()){
						CameraApplication.current().initCam2CacheImageManager_Sub();
					}else{
						mCacheImageManager_Sub.cleanClosedJpeg();
					}
				}

			}
			mCacheImageManager.setCameraController(this);
			mCacheImageManager.setEnabled(true);
			if(FeatureConfig.isEnableDualCam(cameraType)){
				mCacheImageManager_Sub.setCameraController(this);
				mCacheImageManager_Sub.setEnabled(true);
			}
		}else if (mCameraActivity != null) {
			if (cameraType.isFrontCamera()) {
				mCacheImageManager = mCameraActivity.mCacheImageManager_Front;
				if (mCacheImageManager.isClosed()) {
					mCacheImageManager.init(Cam2CacheImageManager.YUV_BUFFER_FRAMES_FRONT-1);
				} else {
					mCacheImageManager.cleanClosedJpeg();
				}
			} else {
				mCacheImageManager = mCameraActivity.mCacheImageManager;
				if (mCacheImageManager.isClosed()) {
					mCacheImageManager.init(Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN-1);
				} else {
					mCacheImageManager.cleanClosedJpeg();
				}
			}

			mCacheImageManager.setCameraController(this);
			mCacheImageManager.setEnabled(true);
		}else{
			LOG.V("CameraController", "openCameraAPI2() mCameraActivity+");
		}

		if (mCameraAPI == CameraAPI.V2){
			// Get settings
			synchronized (CameraController.class) {
				timerHandle_OpenCameraCallback = startTimeoutTimer("Open camera API2 callback", 5000);
				if (!m_IsSensorInfoReady) {
					LOG.V("CameraController", "openCameraAPI2() - Setup all sensor infos [start]");
					for (CameraType ct : CameraType.values()) {
						if (ct.isSupported && !ct.isFrontCamera()) ct.getSensorAspectRatio();
					}
					LOG.V("CameraController", "openCameraAPI2() - Setup all sensor infos [end]");
					m_IsSensorInfoReady = true;
				}
			}

			LOG.V("CameraController","openCameraAPI2() get camera service");
			CameraManager mCameraManager = (CameraManager) CameraApplication.current().getSystemService(Context.CAMERA_SERVICE);
			try
			{
				if (mCameraManager != null)
				{
					// A timeout throws a plain RuntimeException, which none of the catches below
					// handle, so it leaves this method.
					if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
					{
						throw new RuntimeException("Time out waiting to lock camera opening.");
					}
					// Stays empty when no listed camera meets the tests below.
					String sCameraID = "";
					// Take the first camera with the facing and capabilities the session type needs
					for (String cameraID:mCameraManager.getCameraIdList()) {
						// Overwritten on every pass, so with no match it holds the last listed
						// camera's characteristics.
						mCameraCharacteristics = mCameraManager.getCameraCharacteristics(cameraID);

						// Only front types check facing; for other types the first ID that passes
						// the session test is taken.
						if (cameraType.isFrontCamera()) {
							if (!(mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)) continue;
						}

						switch (cst) {
							// Needs RAW capability and records the largest RAW_SENSOR size;
							// Collections.max throws if the map lists no RAW sizes.
							case CaptureSession:
								int[] capabilities = mCameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
								if (!contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW))
									continue;

								mStreamConfigurationMap = mCameraCharacteristics.get(
										CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

								GetAPI2CustomCharacteristicKeys();

								List<Size> rawSizes = Arrays.asList(mStreamConfigurationMap.getOutputSizes(ImageFormat.RAW_SENSOR));
								mMaxRawSize = Collections.max(rawSizes, new CompareSizesByArea());
								break;

							// Video and preview-callback types take the first candidate with no
							// capability test.
							case CaptureSession_Video:
							case CaptureSession_VideoPreviewCallback:
							case CaptureSession_PreviewCallback:
							case VideoPreviewSession:
								mStreamConfigurationMap = mCameraCharacteristics.get(
										CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

								GetAPI2CustomCharacteristicKeys();
								break;
							// All other types need YUV reprocessing and get their own engine
							// arrays, executor and processing manager.
							default:
								int[] param = mCameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
								if (!contains(param, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING))
									continue;

								mStreamConfigurationMap = mCameraCharacteristics.get(
										CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

								GetAPI2CustomCharacteristicKeys();

								m_PhotoSolidEngine = new PhotoSolidEngine[5];
								m_HdrEngine =new HdrEngine[5];

								// One thread, so submitted tasks run one at a time in submission
								// order.
								m_SingleThreadExecutor = Executors.newFixedThreadPool(1);
								mImageProcessingManager = new ImageProcessingManager();
								break;
						}
						sCameraID = cameraID;
						break;
					}
					// No match is only logged; the steps below run either way.
					if(sCameraID.isEmpty()) {
						LOG.E("CameraController", "openCameraAPI2() Not Support Raw ");
					}
					// These counters restart at zero on every open.
					nCheckCustomCaptureRequltKeysCount = 0;
					nCheckCustomCaptureRequestKeysCount = 0;
					// Must come before openCamera, which is handed these handlers for its
					// callbacks.
					startBackgroundThread();

					if (FeatureConfig.isEnableDualCam(cameraType)) {
						LOG.V("CameraController", "openCameraAPI2 open dual camera");

						// The main device uses the matched ID; the sub device gets its own
						// callback and handler thread.
						String strCamId_Main = sCameraID;
						String strCamId_Sub = getSubCamId(cameraType);

						LOG.V("CameraController", "openCameraAPI2 open cameraID main:" + strCamId_Main);
						mCameraManager.openCamera(strCamId_Main, mOpenCameraStateCallback, mBackgroundHandler);

						LOG.V("CameraController", "openCameraAPI2 open cameraID sub:" + strCamId_Sub);
						mCameraManager.openCamera(strCamId_Sub, mOpenCameraStateCallback_Sub, mBackgroundHandler_Sub);
					} else {
						LOG.V("CameraController", "openCameraAPI2 open cameraID:" + sCameraID);
						mCameraManager.openCamera(sCameraID, mOpenCameraStateCallback, mBackgroundHandler);
					}

					m_nNumEncodeOnService = 0;
				}else{
					LOG.E("CameraController", "openCameraAPI2() manager is null.");
				}
			} catch (CameraAccessException e){
				e.printStackTrace();
				LOG.E("CameraController", "openCameraAPI2() CameraAccessException.", e);
			}catch (IllegalStateException e) {
				e.printStackTrace();
				LOG.E("CameraController", "openCameraAPI2() CameraAccessException.", e);
			}catch(InterruptedException e) {
				e.printStackTrace();
				LOG.E("CameraController", "openCameraAPI2() InterruptedException.", e);
			}
			LOG.V("CameraController", "openCameraAPI2() -");
		} else {
			LOG.E("CameraController", "openCameraAPI2() current is not API2. Ignore.");
		}

	}

	/**
	 * The handler is set under the state lock, so code reading it under that lock sees either null
	 * or a handler on a running looper; getLooper waits until the thread's looper exists.
	 */
	private void startBackgroundThread() {
		LOG.V("CameraController", "startBackgroundThread()");
		mBackgroundThread = new HandlerThread("CameraBackground");
		mBackgroundThread.start();

		synchronized (mcameraAPI2StateLock) {
			mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
		}

		// The sub thread exists only for dual cam; stopBackgroundThread checks the same flag on
		// the same type.
		if (FeatureConfig.isEnableDualCam(mCameraType)) {
			LOG.V("CameraController", "startBackgroundThread 2nd()");
			mBackgroundThread_Sub = new HandlerThread("CameraBackground_Sub");
			mBackgroundThread_Sub.start();

			synchronized (mcameraAPI2StateLock_Sub) {
				mBackgroundHandler_Sub = new Handler(mBackgroundThread_Sub.getLooper());
			}
		}

	}

	/**
	 * Must follow startBackgroundThread: both threads are dereferenced without null checks.
	 */
	private void stopBackgroundThread() {
		LOG.V("CameraController", "stopBackgroundThread()+");
		// quitSafely lets messages already due run, then ends the looper.
		mBackgroundThread.quitSafely();
		mBackgroundThread = null;

		synchronized (mcameraAPI2StateLock) {
			mBackgroundHandler = null;
		}

		if (FeatureConfig.isEnableDualCam(mCameraType)) {
			LOG.V("CameraController", "stopBackgroundThread() 2nd +");

			mBackgroundThread_Sub.quitSafely();
			mBackgroundThread_Sub = null;

			synchronized (mcameraAPI2StateLock_Sub) {
				mBackgroundHandler_Sub = null;
			}

			LOG.V("CameraController", "stopBackgroundThread() 2nd -");
		}

		LOG.V("CameraController", "stopBackgroundThread()-");
	}

	/**
	 * Runs at most once per controller: the state becomes Closed under the list lock, so later
	 * calls return early.
	 */
	public final void closeAPI2() {
		synchronized (mActiveCameraControllers) {
			LOG.W("CameraController", "closeAPI2(" + mCameraType + ")");

			if (mState == ControllerState.Closed)
			{
				LOG.V("CameraController", "closeAPI2() - Controller is already closed");
				return;
			}

			mActiveCameraControllers.remove(this);

			mState = CameraController.ControllerState.Closed;

			// Stopped in the finally below whether the close succeeds or is interrupted.
			Handle timerHandle = startTimeoutTimer("Close camera", 10000);
			try {
				// Waits with no timeout for an open that still holds the lock.
				mCameraOpenCloseLock.acquire();
				synchronized (mcameraAPI2StateLock) {

					if (mStateAPI2 == cameraAPI2State.STATE_BURST_STOPPING) {
						// Call to same flow for stop taking burst.
						// Call before flags reset.
						stopTakeBurst(true);
					}

					LOG.W("CameraController", "closeAPI2() - Release camera [start]");
					mStateAPI2 = cameraAPI2State.STATE_CLOSED;
					LOG.W("CameraController", "closeAPI2() - Release camera [mCaptureSession_Sub]");
					// The sub session and device are released before the main ones; a failed abort
					// is logged so close still runs.
					if (mCaptureSession_Sub != null) {
						try {
							mCaptureSession_Sub.abortCaptures();
						}catch (Exception cae) {
							LOG.E("CameraController", "closeAPI2() - Abort captures(2nd) exception:" + cae);
						}
						mCaptureSession_Sub.close();
						mCaptureSession_Sub = null;
					}
					LOG.W("CameraController", "closeAPI2() - Release camera [CameraDevice_Sub]");
					if (mCameraDevice_Sub != null) {
						mCameraDevice_Sub.close();
						mCameraDevice_Sub = null;
					}

					LOG.W("CameraController", "closeAPI2() - Release camera [CaptureSession]");
					if (mCaptureSession != null) {
						try {
							mCaptureSession.abortCaptures();
						}catch (Exception cae) {
							LOG.E("CameraController", "closeAPI2() - Abort captures exception:" + cae);
						}
						mCaptureSession.close();
						mCaptureSession = null;
					}
					LOG.W("CameraController", "closeAPI2() - Release camera [VideoPreviewSession]");
					if (mVideoPreviewSession != null) {
						mVideoPreviewSession.close();
						mVideoPreviewSession = null;
					}

					LOG.W("CameraController", "closeAPI2() - Release camera [CameraDevice]");
					if (mCameraDevice != null) {
						mCameraDevice.close();
						mCameraDevice = null;
					}

					LOG.W("CameraController", "closeAPI2() - Release camera [ImageReader]");
					if (mJpegImageReader != null) {
						mJpegImageReader.close();
						mJpegImageReader = null;
					}
					if (mRawImageReader != null) {
						mRawImageReader.close();
						mRawImageReader = null;
					}
					// The YUV reader is closed only for the preview-callback session types; other
					// types leave it as is.
					if (mCaptureSessionType.equals(CaptureSessionType.CaptureSession_PreviewCallback) ||
							mCaptureSessionType.equals(CaptureSessionType.CaptureSession_VideoPreviewCallback)) {
						if (mYUVImageReader != null) {
							mYUVImageReader.close();
							mYUVImageReader = null;
						}
					}
					if (mImageWriter != null) {
						mImageWriter.close();
						mImageWriter = null;
					}
					// The cache manager belongs to the application or activity, so it is disabled
					// and its unused images closed, not closed itself.
					if(mCacheImageManager != null){
						mCacheImageManager.closeUnusedImages();
						mCacheImageManager.setEnabled(false);
					}
					// Threads stop only after every session, device, reader and writer that used
					// them is closed.
					stopBackgroundThread();
					mLastTotalCaptureResult = null;
					LOG.W("CameraController", "closeAPI2() - Release camera [end]");
				}
			} catch (InterruptedException e) {
				throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
			} finally {
				// Runs even when the acquire was interrupted, so the ready flag is always cleared.
				mReadyToCaptureAPI2 = false;
				mCameraOpenCloseLock.release();

				stopTimeoutTimer(timerHandle);
			}

			// Listener and buffer cleanup happens after the open/close lock is released but still
			// under the list lock.
			mHtcWrapCamera = null;
			mSynchronizedExecutor.clearSafely();
			mAutoFocusCallback = null;
			mErrorCallback = null;
			mFaceDetectionListener = null;
			mPreviewCallback =  null;
			mCamera2PreviewCallback = null;
			mCallbackBuffers.clear();
			mAutoFocusMoveCallback = null;
			mPreviewSurface = null;
			mPreviewTexture = null;
			mModifiedParameters.clear();
			mRawData = null;

			// shutdown lets queued tasks finish and refuses new ones.
			if(m_SingleThreadExecutor != null) {
				m_SingleThreadExecutor.shutdown();
			}

			if(mImageProcessingManager != null){
				mImageProcessingManager.shutdown();
			}
		}
	}

	/**
	 * Does nothing unless the API is V2.
	 */
	public void createCameraPreviewSession() {
		if (mCameraAPI == CameraAPI.V2){
			createCameraPreviewSessionLocked();
		}
	}
}
