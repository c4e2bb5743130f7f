package com.htc.camera2;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.TextureView;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.hdr.AutoHdrQtype;
import com.htc.camera2.superphoto.CustomParametersFactory;
import com.htc.camera2.wrapper.HtcWrapCamera;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraController {

	/**
	 * Registry of live controllers, shared by all instances and guarded by its own monitor.
	 */
	private static final LinkedList<CameraController> mActiveCameraControllers = new LinkedList<CameraController>();

	//===AutoHdrCaptureSetting===
	private static CameraAPI mCameraAPI = CameraAPI.V1;
	/**
	 * The photo session and the capture-ready flag are static, so they are shared across all
	 * controllers.
	 */
	private static CameraCaptureSession mCaptureSession = null;
	private static boolean mReadyToCaptureAPI2 = false;
	private Handler mBackgroundHandler;
	public static boolean simulateFrameValid = false;
	private CameraDevice mCameraDevice;

	private SurfaceHolder mPreviewSurface;
	private CaptureRequest.Builder mPreviewRequestBuilder;
	/**
	 * The main camera state is guarded by this lock, burst JPEG delivery by the burst lock, and
	 * sub camera state by the sub lock.
	 */
	private static final Object mcameraAPI2StateLock = new Object();
	private static final Object mCameraAPI2BurstLock = new Object();
	private static final Object mcameraAPI2StateLock_Sub = new Object();
	private static CameraCaptureSession mCaptureSession_Sub = null;
	private AutoFocusMoveCallback mAutoFocusMoveCallback;
	private static CameraCaptureSession mVideoPreviewSession = null;
	private PreviewCallback mCamera2PreviewCallback;
	public TotalCaptureResult mLastTotalCaptureResult;
	private HtcCaptureResultCallback mHtcCaptureResultCallback;
	private ErrorCallback mErrorCallback;
	private Boolean mIsAutoExposureLocked;
	private RefCountedAutoCloseable<ImageReader> mJpegImageReader;
	private RefCountedAutoCloseable<ImageReader> mRawImageReader;
	private RefCountedAutoCloseable<ImageReader> mYUVImageReader;
	private AutoHdrParameter m_AutoHdrParameter;
	private Handle timerHandle_OpenCameraCallback;
	private Camera.Parameters mCameraParameters = null;
	private HTCCamera mCameraActivity = null;
	private String m_PreviousScene = null;
    //===AutoHdrCaptureSetting===

	private final int m_MaxPhotoSolidEngine = 5;
	private final int m_MaxHdrEngine = 5;
	private final int m_MaxBackgroundThread = 5;
	//===PhotoSolidEnginePreFilter====
	private byte[] outputYuv = null;
	private int m_nNumEncodeOnService = 0;
	private final int ALLOW_SERVICE_ENCODE_ADDITIONAL_SIZE = 2;
	//===PhotoSolidEnginePreFilter====

	private final int FrameValidThreshold = 5;
	private int m_FrameInvalidCount = 0;

	private final String KeyName_HTC_Scene = "com.htc.camera3.params.scene";
	private final String KeyName_AutoHdr_Scene = "com.htc.camera3.params.autohdr.scene";
	private final String KeyName_FrontCam_Mirror_Image = "com.htc.camera3.params.MirrorImage";
	private final String KeyName_FrontCam_FaceBeauty_Strength = "com.htc.camera3.params.Beauty.strength";
	private final String KeyName_QC_Reprocess_Flag = "org.codeaurora.qcamera3.hal_private_data.reprocess_flags";
	private final String KeyName_Smile_Capture = "com.htc.camera3.params.ASC.enable";
	private final String KeyName_SetSwithcYuvPP = "com.htc.camera3.params.switch_yuv_pp_request";
	private CaptureRequest.Key<int[]> mCaptureRequest_HTC_Scene = null;
	private CaptureRequest.Key<int[]> mCaptureRequest_AutoHDR_Scene = null;
	private CaptureRequest.Key<int[]> mCaptureRequest_QType = null;
	private CaptureRequest.Key<int[]> mCaptureRequest_PhotoSolid_Parameters = null;
	private CaptureRequest.Key<long[]> mCaptureRequest_LowLight_AEX_ExposureTime = null;
	private CaptureRequest.Key<int[]> mCaptureRequest_LowLight_AEX_Sensitivity = null;
	private CaptureRequest.Key<int[]> mCaptureRequest_Hdr_DRchecker_Result = null;
	private CaptureRequest.Key<byte[]> mCaptureRequest_QC_Reprocess_Flag = null;
	private CaptureRequest.Key<int[]> mCaptureRequest_FrontCam_Mirror_Image = null;
	private CaptureRequest.Key<int[]> mCaptureRequest_FrontCam_FaceBeauty_Strength = null;
	private CaptureRequest.Key<int[]> mCaptureRequest_Smile_Capture = null;
	private CaptureRequest.Key<int[]> mCaptureRequest_SwithcYuvPP = null;

	private final String KeyName_Q_Type_and_Frame_Valid = "com.htc.camera3.params.Qtype";
	private final String KeyName_PhotoSolid_Parameters = "com.htc.camera3.params.MFNR";
	private final String KeyName_Hdr_DRchecker_Result = "com.htc.camera3.params.autohdr.DRresult";
	private final String KeyName_LowLight_AEX_Exposure_Time = "com.htc.camera3.params.AEX.exp_time";
	private final String KeyName_LowLight_AEX_Sensitivity = "com.htc.camera3.params.AEX.sensitivity";
	private final String KeyName_Smile_Degree = "com.htc.camera3.params.smile_degree";
	private final String KeyName_Smile_Confidence = "com.htc.camera3.params.smile_confidence";
	private final String KeyName_SuperPhoto_Parameters = "com.htc.camera3.params.Visidon";
	private final String KeyName_GetSwithcYuvPP = "com.htc.camera3.params.switch_yuv_pp_result";
	private final String KeyName_lcdFlash_Color = "com.htc.camera3.params.lcd_flash_color";

	public CaptureResult.Key<int[]> mCaptureResultKey_Q_Type_and_Frame_Valid = null;
	private CaptureResult.Key<int[]> mCaptureResultKey_Hdr_DRcheckerResult = null;
	private CaptureResult.Key<int[]> mCaptureResultKey_PhotoSolid_Parameters = null;
	private CaptureResult.Key<long[]> mCaptureResultKey_LowLight_AEX_ExposureTime = null;
	private CaptureResult.Key<int[]> mCaptureResultKey_LowLight_AEX_Sensitivity = null;
	private CaptureResult.Key<byte[]> mCaptureResultKey_Smile_Degree = null;
	private CaptureResult.Key<byte[]> mCaptureResultKey_Smile_Confidence = null;

	private int nTestCaptureType = 0;

    private byte[] mNV21Buf = null;

    public CameraController(CameraType type, IOperationTimeoutController timeoutController, CameraAPI cameraAPI, CaptureSessionType captureSessionType){
		mCaptureResultKey_SuperPhoto_Parameters = null;
		mCaptureResultKey_SwithcYuvPP = null;
		mCaptureResultKey_lcdFlash_Color = null;
		mNV21RowStride = 0;
		mNV21Width = 0;
		mNV21Height = 0;

		//For capture Burst
		mCurrentCaptureBurstFrameIndex = 0;
		mCaptureBurstFrameCount = 4;
		mCurrentCaptureBurstFrameIndex_Sub = 0;
		mCaptureBurstFrameCount_Sub = 4;

		TAKE_HDR_FRAME_BY_ISO_EXPOSURRETIME = true;
		mCacheHdrInfoManager = new CacheHdrInfoManager();
		nRepeatEV = 2;
		nRepeatCurrCount = 0;
		bShiftOneFrameForHDR = false;
		bFirstHDRFrame = true;
		nPrevEV = 0;
		m_bNeedYUVGetNextImage = false;
		m_bNeedYUVGetNextImage_Sub = false;
		nCurrentHDRIndex = 0;
		m_nTotalHDR = 3;
		m_nCurrentHDRImg = 0;
		aeMode_Prev = null;
		flashMode_Prev = null;
		aeState_Prev = null;
		m_bFlashRequired = false;
		nSkipFrameAfterEnableTorch = 10;
		nSkipFrameAfterEnableTorch_counter = 0;
		nYUVBufferFrames = 40;
		CACHE_IMAGE_FRAME = true;
		mCacheImageManager = null;
		mCacheImageManager_Sub = null;
		NORMAL_FRAME_BEFORE_API2_CAPTUREBURST = 1;
		m_nIgnoreFrameBeforeCaptureBurst = 0;
		mCaptureTime_TouchDeviceStart = 0L;
		mCaptureTime_TouchDeviceEnd = 0L;
		m_DumpImage_AutoHdrParameter = null;
		m_bDumpAllImages = false;
		m_DumpImage_Wait_Frames = 10;
		m_DumpImage_Wait_Frames_counter = 0;
		mMediaRecorderSurface = null;
		mPreviewExposureTime = 0L;
		mRetinaFlashlightColor = -1;
		mIsPreviewCBUnlock = false;
		mSynchronizedExecutor = new SynchronizedExecutor<>();
		mHtcCallbackHandler = new HtcCallbackHandler();
		m_YuvPreviewCallbackData = null;
		// The timeout user state must be the HTCCamera. When a timer expires it reports the camera
		// thread as blocked in the camera driver.
		mOperationTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
			@Override
			public void onTimeout(Handle timerHandle, String name, long startTime, long timeout, Object userState) {
				((HTCCamera)userState).notifyCameraThreadBlocked(CameraThreadBlockReason.BlockedInCameraDriver);
			}
		};
		mStateAPI2 = cameraAPI2State.STATE_CLOSED;
		// One-permit semaphore for open and close. Each main-camera state callback (opened,
		// disconnected, error) releases one permit.
		mCameraOpenCloseLock = new Semaphore(1);

		mStreamConfigurationMap = null;
		mCameraCharacteristics = null;
		mMaxRawSize = null;
		mReprocessableInputSize = null;
		mStartPreviewDirectly = false;

		mRequestCounter = new AtomicInteger();

		RangeSv = null;
		RangeTv = null;
		RangeEV = null;
		RangeISO = null;
		RangeExposureTime = null;
		mEV_Step = null;

		KEYNAME_USE_CUSTOM_ISO_AND_SHUTTER = "com.htc.qcamera3.pro_mode.custom_key";
		mCameraCharacteristicsKey_UseCustomISOAndShutter = null;

		KEYNAME_DENOISE_EXP_TIME_THRESHOLD = "com.htc.camera3.params.exp_time.threshold";
		mCameraCharacteristicsKey_Denoise_ExpTime_Threshold = null;

		KEYNAME_BURST_SHOT_SKIP_DURATION = "com.htc.camera3.params.burst_time";
		mCameraCharacteristicsKey_BurstShot_Skip_Duration = null;

		KEYNAME_SUPPORT_VIDEO_1080P_60FPS = "com.htc.camera3.params.support_fastvideo_FHD";
		mCameraCharacteristicsKey_SupportVideo1080P60FPS = null;

		KEYNAME_LASER_HAND_COVER = "com.htc.qcamera3.pro_mode.laser_hand_cover";
		KEYNAME_MANUAL_WHITEBALANCE = "com.htc.qcamera3.pro_mode.mwb.cct";
		KEYNAME_MANUAL_WHITEBALANCE_RANGE = "com.htc.qcamera3.pro_mode.mwb.range";

		mCaptureRequestKey_WhiteBalance = null;
		mCaptureRequestKey_WhiteBalanceRange = null;

		KEYNAME_MANUAL_ISO = "com.htc.qcamera3.pro_mode.sensitivity.value";
		KEYNAME_MANUAL_ISO_RANGE = "com.htc.qcamera3.pro_mode.sensitivity.range";
		mCaptureRequestKey_ISO = null;

		KEYNAME_MANUAL_EXPOSURE_TIME = "com.htc.qcamera3.pro_mode.exp_time.value";
		KEYNAME_MANUAL_EXPOSURE_TIME_RANGE = "com.htc.qcamera3.pro_mode.exp_time.range";
		mCaptureRequestKey_ExposureTime = null;

		CB_Shutter = null;
		CB_Raw = null;
		CB_PostView = null;
		CB_Jpeg = null;
		m_CaptureHandle = null;
		CB_Shutter_Burst = null;
		CB_Jpeg_Burst = null;

		KEY_CAMERA_PARAMETER_IS_CACHED = "cam_params_is_cached";
		KEY_CAMERA_PARAMETER = "cam_params";
		mCachedCameraParameters = null;

		//===Sub Camera===
		mStateAPI2_Sub = cameraAPI2State.STATE_CLOSED;
		mCameraDevice_Sub = null;
		mBackgroundHandler_Sub = null;
		mBackgroundThread_Sub = null;
		mPreviewRequestBuilder_Sub = null;
		mYUVImageReader_Sub = null;
		mYUVImageReader_Sub_Preview = null;
		//===Sub Camera===

		mOpenCameraStateCallback = new CameraDevice.StateCallback() {

			@Override
			public void onOpened(CameraDevice cameraDevice) {
				// Any of the three callbacks ends the wait for the open, so each one stops the
				// open timeout timer.
				if(timerHandle_OpenCameraCallback!=null){
					stopTimeoutTimer(timerHandle_OpenCameraCallback);
				}
				LOG.V("CameraController","mOpenCameraStateCallback onOpened");
				synchronized (mcameraAPI2StateLock) {
					mStateAPI2 = cameraAPI2State.STATE_OPENED;
					mCameraOpenCloseLock.release();
					mCameraDevice = cameraDevice;
					// The preview session is created here only when the preview size and surface
					// are both already set; otherwise it must be created later once they exist.
					if(mPreviewSize!=null && mPreviewSurface != null){
						createCameraPreviewSessionLocked();
					}
				}
			}

			@Override
			public void onDisconnected(CameraDevice cameraDevice) {
				if(timerHandle_OpenCameraCallback!=null){
					stopTimeoutTimer(timerHandle_OpenCameraCallback);
				}
				LOG.W("CameraController","mOpenCameraStateCallback onDisconnected");
				synchronized (mcameraAPI2StateLock) {
					mStateAPI2 = cameraAPI2State.STATE_CLOSED;
					mCameraOpenCloseLock.release();
					// Only one session is closed: the photo session if present, otherwise the
					// video preview session. Repeating is stopped before closing, and a stop
					// failure is logged so that closing still happens.
					if(mCaptureSession != null)
					{
						LOG.W("CameraController","mOpenCameraStateCallback onDisconnected stop session repeating");
						try {
							mCaptureSession.stopRepeating();
						} catch (CameraAccessException | IllegalStateException e) {
							LOG.E("CameraController", "stopAPI2PreviewRepeating() exception:",e);
						}
						LOG.W("CameraController","mOpenCameraStateCallback onDisconnected close mCaptureSession");
						mCaptureSession.close();
						mCaptureSession = null;
					}else if(mVideoPreviewSession != null){
						LOG.W("CameraController","mOpenCameraStateCallback onDisconnected stop session repeating");
						try {
							mVideoPreviewSession.stopRepeating();
						} catch (CameraAccessException | IllegalStateException e) {
							LOG.E("CameraController", "stopAPI2PreviewRepeating() exception:",e);
						}
						LOG.W("CameraController","mOpenCameraStateCallback onDisconnected close mCaptureSession");
						mVideoPreviewSession.close();
						mVideoPreviewSession = null;
					}
					LOG.W("CameraController","mOpenCameraStateCallback onDisconnected close cameraDevice");
					cameraDevice.close();
					mCameraDevice = null;
				}
			}

			@Override
			public void onError(CameraDevice cameraDevice, int error) {
				if(timerHandle_OpenCameraCallback!=null){
					stopTimeoutTimer(timerHandle_OpenCameraCallback);
				}
				LOG.E("CameraController","mOpenCameraStateCallback onError error:"+error);
				synchronized (mcameraAPI2StateLock) {
					mStateAPI2 = cameraAPI2State.STATE_CLOSED;
					mCameraOpenCloseLock.release();
					cameraDevice.close();
					mCameraDevice = null;
					if (mErrorCallback != null) {
						LOG.E("CameraController","mOpenCameraStateCallback got ErrorCallback !!! send CAMERA_ERROR_UNKNOWN to cameraThread");
						// A device error is forwarded as the API1 CAMERA_ERROR_UNKNOWN code, so
						// API1 and API2 errors share one handling path.
						mErrorCallback.onError(Camera.CAMERA_ERROR_UNKNOWN, CameraController.this);
					}
				}
			}
		};
		//===Sub Camera===
		mOpenCameraStateCallback_Sub = new CameraDevice.StateCallback() {

			@Override
			public void onOpened(CameraDevice cameraDevice) {
				LOG.V("CameraController","mOpenCameraStateCallback_Sub onOpened");
				synchronized (mcameraAPI2StateLock_Sub) {
					mCameraDevice_Sub = cameraDevice;

					// The sub camera creates the preview session as soon as a preview size exists,
					// without checking the preview surface.
					if(mPreviewSize!=null){
						createCameraPreviewSessionLocked();
					}
				}
			}

			@Override
			public void onDisconnected(CameraDevice cameraDevice) {
				LOG.W("CameraController","mOpenCameraStateCallback_Sub onDisconnected");
				synchronized (mcameraAPI2StateLock_Sub) {

					if(mCaptureSession_Sub != null)
					{
						LOG.W("CameraController","mOpenCameraStateCallback_Sub onDisconnected stop session repeating");
						try {
							mCaptureSession_Sub.stopRepeating();
						} catch (CameraAccessException | IllegalStateException e) {
							LOG.E("CameraController", "stopAPI2PreviewRepeating() exception:",e);
						}
						LOG.W("CameraController","mOpenCameraStateCallback_Sub onDisconnected close mCaptureSession");

						mCaptureSession_Sub.close();
						mCaptureSession_Sub = null;
					}
					LOG.W("CameraController","mOpenCameraStateCallback_Sub onDisconnected close cameraDevice");
					cameraDevice.close();
					mCameraDevice_Sub = null;
				}
			}

			@Override
			public void onError(CameraDevice cameraDevice, int error) {
				LOG.E("CameraController","mOpenCameraStateCallback_Sub onError error:"+error);
				synchronized (mcameraAPI2StateLock_Sub) {
					cameraDevice.close();
					mCameraDevice_Sub = null;
					if (mErrorCallback != null) {
						LOG.E("CameraController","mOpenCameraStateCallback_Sub got ErrorCallback !!! send CAMERA_ERROR_UNKNOWN to cameraThread");
						mErrorCallback.onError(Camera.CAMERA_ERROR_UNKNOWN, CameraController.this);
					}
				}
			}
		};
		nBurstFrameOutputCount = 0;
		lBurstOutputTime_temp = 0L;
		mOnJpegImageAvailableListener = new ImageReader.OnImageAvailableListener() {

			@Override
			public void onImageAvailable(ImageReader reader) {
				try{
					LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable acquireNextImage");
					if(mJpegImageReader==null){
						LOG.W("CameraController","mJpegImageReader is null.");
						return;
					}else if(mJpegImageReader.get()==null){
						LOG.W("CameraController","mJpegImageReader.get() is null.");
						return;
					}
					// acquireNextImage takes JPEGs in arrival order so none are dropped. The raw
					// and preview YUV listeners use acquireLatestImage instead.
					Image image = mJpegImageReader.get().acquireNextImage();
					Scene sceneByMode = (Scene)getCamera2Parameter("scene");
					if(mCaptureSessionType == CaptureSessionType.ReprocessableCaptureSession){

						if (mStateAPI2 != cameraAPI2State.STATE_BURST_TAKING && mStateAPI2 != cameraAPI2State.STATE_BURST_STOPPING) {

							if(CB_Jpeg !=null){
								LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable CB_Jpeg.onPictureTaken");
								ByteBuffer buffer = image.getPlanes()[0].getBuffer();
								// The bytes are copied out because the plane buffer belongs to the
								// Image and becomes invalid once image.close() returns it to the
								// reader.
								final byte[] bytes = new byte[buffer.remaining()];

								buffer.get(bytes);
								LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable CB_Jpeg.onPictureTaken size:"+bytes.length);
								if (isReprocessableCaptureCallbackSynchronizationNeeded()) {
									long timestamp = image.getTimestamp();
									// The JPEG bytes are captured in the action and are not
									// delivered until the matching ReprocessTagInfo is supplied
									// for the same timestamp. If no tag was attached, the picture
									// is still delivered, with id -2.
									mSynchronizedExecutor.setAction(timestamp, new SynchronizedExecutor.Action<ReprocessTagInfo>() {

										@Override
										public void onExecute(ReprocessTagInfo tagInfo) {
											PictureInfo pictureInfo;
											if (tagInfo == null)
											{
												LOG.E("CameraController", "mSynchronizedExecutor.onExecute - tagInfo is null");
												pictureInfo = new PictureInfo(bytes, -2L);
											}
											else
											{
												long jpegTimeStamp = tagInfo.jpegTimeStamp;
												LOG.V("CameraController","mOnJpegImageAvailableListener jpegTimeStamp:"+jpegTimeStamp);
												LOG.V("CameraController",
													String.format("mSynchronizedExecutor.onExecute - tagId: %d, captureHandle: %s",
														tagInfo.tagId,
														tagInfo.captureHandle
													));
												pictureInfo = new PictureInfo(bytes, tagInfo.tagId, tagInfo.captureHandle);
												pictureInfo.setJpegTimeStamp(jpegTimeStamp);
											}
											CB_Jpeg.onPictureTaken(pictureInfo, CameraController.this);
										}
									});
									LOG.V("CameraController", "mSynchronizedExecutor.setAction - timestamp: " + timestamp);
								} else {
									CB_Jpeg.onPictureTaken(new PictureInfo(bytes), CameraController.this);
								}

							}else{
								LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable CB_Jpeg is null");
							}
						} else {

							synchronized(mCameraAPI2BurstLock){

								if (CB_Jpeg_Burst != null) {
									LOG.V("CameraController", "mOnJpegImageAvailableListener onImageAvailable CB_Jpeg_Burst.onPictureTaken");
									ByteBuffer buffer = image.getPlanes()[0].getBuffer();
									final byte[] bytes = new byte[buffer.remaining()];

									buffer.get(bytes);
									nBurstFrameOutputCount ++;

									// The frame counter is logged and reset when more than 1000 ms
									// passed since the last log. For example, 28 JPEGs in a 1.02 s
									// window log as output fps 28.
									if(SystemClock.elapsedRealtime() - lBurstOutputTime_temp >1000){
										LOG.V("CameraController","mOnJpegImageAvailableListener() output fps:" + nBurstFrameOutputCount);
										lBurstOutputTime_temp = SystemClock.elapsedRealtime();
										nBurstFrameOutputCount=0;
									}
									CB_Jpeg_Burst.onBurstPictureTaken(bytes);

									m_nCam2BurstOutputCount++;
									LOG.V("CameraController", "mOnJpegImageAvailableListener onImageAvailable CB_Jpeg_Burst.onPictureTaken  size:", bytes.length + " OutputCount:", m_nCam2BurstOutputCount);
								} else {
									LOG.V("CameraController", "mOnJpegImageAvailableListener onImageAvailable CB_Jpeg_Burst is null");
								}

							}
						}
					}else{
						if(CB_Jpeg !=null){
							LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable CB_Jpeg.onPictureTaken");
							ByteBuffer buffer = image.getPlanes()[0].getBuffer();
							final byte[] bytes = new byte[buffer.remaining()];
							buffer.get(bytes);

							LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable CB_Jpeg.onPictureTaken size:"+bytes.length);
							CB_Jpeg.onPictureTaken(new PictureInfo(bytes),CameraController.this);
						}else{
							LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable CB_Jpeg is null");
						}
					}
					image.close();
				}catch(IllegalStateException e){
					LOG.V("CameraController","mOnJpegImageAvailableListener onImageAvailable exception:",e);
				}
			}
		};

		mOnRawImageAvailableListener = new ImageReader.OnImageAvailableListener() {

			@Override
			public void onImageAvailable(ImageReader reader) {
				try{
					LOG.V("CameraController","mOnRawImageAvailableListener onImageAvailable acquireLatestImage");
					if(mRawImageReader==null){
						LOG.W("CameraController","mRawImageReader is null.");
						return;
					}else if(mRawImageReader.get()==null){
						LOG.W("CameraController","mRawImageReader.get() is null.");
						return;
					}
					Image image = mRawImageReader.get().acquireLatestImage();

					if(CameraController.mCameraAPI == CameraAPI.V2){

						if(CB_Raw !=null){
							LOG.V("CameraController","mOnRawImageAvailableListener onImageAvailable CB_Raw.onPictureTaken");
							// CB_Raw receives the open Image and is expected to close it. The
							// image is closed here only when no raw callback is set.
							CB_Raw.onPictureTakenRAWImage(image, CameraController.this);
						}else{
							image.close();
						}
					}
				}catch(IllegalStateException e){
					LOG.V("CameraController","mOnRawImageAvailableListener onImageAvailable exception:",e);
				}
			}
		};
		nYUVFramecount = 0;
		lYUVTime_temp = 0L;
		NonCachedImage = null;
		mOnYUVImageAvailableListener = new ImageReader.OnImageAvailableListener() {

			@Override
			public void onImageAvailable(ImageReader reader) {
				if(mYUVImageReader==null){
					LOG.W("CameraController", "mOnYUVImageAvailableListener mYUVImageReader is null.");
					return;
				}else if(mYUVImageReader.get()==null){
					LOG.W("CameraController", "mOnYUVImageAvailableListener mYUVImageReader.get() is null.");
					return;
				}
				// With Switch YUV PP, an image whose capture result had not arrived yet is kept
				// from the previous callback and offered to the cache once more. If it still has
				// no matching result it is closed, so at most one image is held back at a time.
				if(FeatureConfig.isEnabledSwitchYuvPP()){
					if(NonCachedImage != null){
						long lTimeStamp = 0;
						boolean isImageClosed = false;
						// getTimestamp() throws IllegalStateException on an image that is already
						// closed, so the exception is used as the closed test and the image is
						// then simply dropped.
						try{
							lTimeStamp = NonCachedImage.getTimestamp();
						}catch(IllegalStateException e){
							isImageClosed = true;
							LOG.W("CameraController", "mOnYUVImageAvailableListener() NonCachedImage is closed already");
						}
						if(!isImageClosed){
							if(!mCacheImageManager.feedImage(NonCachedImage)){
								LOG.W("CameraController", "mOnYUVImageAvailableListener FeedImage:" + lTimeStamp + " still not found match captureResult");
								NonCachedImage.close();
							}
						}

						NonCachedImage = null;
					}
				}
				try{
					Image image;
					// Every frame is needed during a burst or when m_bNeedYUVGetNextImage is set,
					// so the next queued image is taken. Otherwise the latest image is taken and
					// older queued frames are discarded.
					if(m_bNeedYUVGetNextImage || mStateAPI2 == cameraAPI2State.STATE_BURST_TAKING){
						image = mYUVImageReader.get().acquireNextImage();
					}else{
						image = mYUVImageReader.get().acquireLatestImage();
					}

					if(image == null){
						LOG.W("CameraController","mOnYUVImageAvailableListener onImageAvailable image is null");
					}else{
						nYUVFramecount ++;
						if(SystemClock.elapsedRealtime() - lYUVTime_temp >1000){
							LOG.V("CameraController","mOnYUVImageAvailableListener() fps:" + nYUVFramecount);
							lYUVTime_temp = SystemClock.elapsedRealtime();
							nYUVFramecount = 0;
						}

						if(mStateAPI2 != cameraAPI2State.STATE_BURST_TAKING && mStateAPI2 != cameraAPI2State.STATE_BURST_STOPPING){
							if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_PreviewCallback)
							|| mCaptureSessionType.equals(CaptureSessionType.CaptureSession_VideoPreviewCallback)){

								if(mCamera2PreviewCallback!=null){
									filterCam2YuvImage(image);
								}
							}else{
								if(mCacheImageManager != null){
									// feedImage returning false means no capture result matched
									// this frame yet. The image is then kept for one retry only
									// when Switch YUV PP is enabled.
									if(!mCacheImageManager.feedImage(image)){
										if(FeatureConfig.isEnabledSwitchYuvPP()){
											NonCachedImage = image;
										}
									}else{
										NonCachedImage = null;
									}
								}else{
									LOG.V("CameraController", "mOnYUVImageAvailableListener mCacheImageManager is null");
								}
							}
						}else{
							//Burst shot
							filterCam2ReprocessableBurstImage(image,m_CaptureHandle);
						}
					}
				}catch(IllegalStateException e){
					LOG.V("CameraController","mOnYUVImageAvailableListener onImageAvailable exception:",e);
				}
			}
		};
		nYUVFramecount_Sub = 0;
		lYUVTime_temp_Sub = 0L;
		//===Sub Camera===
		mOnYUVImageAvailableListener_Sub = new ImageReader.OnImageAvailableListener() {

			@Override
			public void onImageAvailable(ImageReader reader) {
				if(mYUVImageReader_Sub==null){
					LOG.W("CameraController","mYUVImageReader_Sub is null.");
					return;
				}else if(mYUVImageReader_Sub.get()==null){
					LOG.W("CameraController","mYUVImageReader_Sub.get() is null.");
					return;
				}
				try{
					Image image;
					if(m_bNeedYUVGetNextImage_Sub){
						image = mYUVImageReader_Sub.get().acquireNextImage();
					}else{
						image = mYUVImageReader_Sub.get().acquireLatestImage();
					}

					if(image == null){
						LOG.W("CameraController","mOnYUVImageAvailableListener_Sub onImageAvailable image is null");
					}else{
						nYUVFramecount_Sub ++;
						if(SystemClock.elapsedRealtime() - lYUVTime_temp_Sub >1000){
							LOG.V("CameraController","mOnYUVImageAvailableListener_Sub() fps:" + nYUVFramecount_Sub);
							lYUVTime_temp_Sub = SystemClock.elapsedRealtime();
							nYUVFramecount_Sub = 0;
						}

						if(mCacheImageManager_Sub!= null){
							mCacheImageManager_Sub.feedImage(image);
						}else{
							LOG.V("CameraController", "mOnYUVImageAvailableListener_Sub mCacheImageManager is null");
						}
					}
				}catch(IllegalStateException e){
					LOG.V("CameraController","mOnYUVImageAvailableListener_Sub onImageAvailable exception:",e);
				}
			}
		};
		nYUVFramecount_Sub_Preview = 0;
		lYUVTime_temp_Sub_Preview = 0L;

		mOnYUVImageAvailableListener_Sub_Preview = new ImageReader.OnImageAvailableListener() {

			@Override
			public void onImageAvailable(ImageReader reader) {
				if(mYUVImageReader_Sub_Preview==null){
					LOG.W("CameraController","mYUVImageReader_Sub_Preview is null.");
					return;
				}else if(mYUVImageReader_Sub_Preview.get()==null){
					LOG.W("CameraController","mYUVImageReader_Sub_Preview.get() is null.");
					return;
				}
				try{
					Image image = mYUVImageReader_Sub_Preview.get().acquireLatestImage();

					if(image == null){
						LOG.W("CameraController","mOnYUVImageAvailableListener_Sub_Preview onImageAvailable image is null");
					}else{
						nYUVFramecount_Sub_Preview ++;
						if(SystemClock.elapsedRealtime() - lYUVTime_temp_Sub_Preview >1000){
							LOG.V("CameraController","mOnYUVImageAvailableListener_Sub_Preview() fps:" + nYUVFramecount_Sub_Preview);
							lYUVTime_temp_Sub_Preview = SystemClock.elapsedRealtime();
							nYUVFramecount_Sub_Preview = 0;
						}
						image.close();
					}
				}catch(IllegalStateException e){
					LOG.V("CameraController","mOnYUVImageAvailableListener_Sub onImageAvailable exception:",e);
				}
			}
		};

		//===Preview Callback===
		mPreviewcallbackFps = 0;
		mPreviewcallbackStartTimer = 0L;
		nFrameCounter = 0;
		nPrevAFState = 0;
		nPrevAEState = 0;
		bHasChangeEV = false;
		bNeedWaitAEConvergedAfterManualEV = true;
		bLasercCovered = false;
		FrameCounter_FaceDetect = 0;
		FrameCounter_ManualAE = 0;
		mCam2ShutterSpeedThreshold = null;

		mPreviewCaptureCallback_AE_STATE = new MonitorVariable<>("AE_STATE");
		AF_Moving_Callback = new MonitorVariable_ValueChangedCallback<Integer>() {
			@Override
			public void onValueChanged(Integer oldValue,Integer newValue) {
				if(mAutoFocusMoveCallback!=null){
					// Active or passive scan counts as AF moving; passive focused or focused
					// locked counts as finished. The finished callback runs before the moving
					// callback on the same change.
					final boolean bAFStartScanning = (newValue == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN ||
							newValue == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN);
					final boolean bAFFocused = (newValue == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
							newValue == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
					LOG.V("CameraController", "AF_Moving_Callback value changed. oldValue: " + oldValue + ", newValue: " + newValue);
					LOG.V("CameraController", "AF_Moving_Callback value changed. bAFStartScanning:" + bAFStartScanning+", bAFFocused"+bAFFocused);
					if (bAFFocused) {
						mAutoFocusMoveCallback.onAutoFocusFinishedAPI2(CameraController.this);
					}

					mAutoFocusMoveCallback.onAutoFocusMovingAPI2(bAFStartScanning,CameraController.this);
				}else{
					LOG.W("CameraController","AF_Moving_Callback mAutoFocusMoveCallback is null");
				}
			}
		};
		mPreviewCaptureCallback_AF_STATE = new MonitorVariable<>("AF_STATE",AF_Moving_Callback);
		mPreviewCaptureCallback_Edgee_Mode = new MonitorVariable<>("App_Edge_Mode",null);
		mPreviewCaptureCallback_Noise_Reduction_Mode = new MonitorVariable<>("App_Noise_Reduction_Mode",null);
		mPreviewCaptureCallback = new CameraCaptureSession.CaptureCallback()
		{
			private void process(CaptureResult result)
			{
				int AFstate = result.get(CaptureResult.CONTROL_AF_STATE);
				mPreviewCaptureCallback_AF_STATE.set(AFstate);

				Integer Edge_Mode = result.get(CaptureResult.EDGE_MODE);
				mPreviewCaptureCallback_Edgee_Mode.set(Edge_Mode);

				Integer NOISE_REDUCTION_MODE = result.get(CaptureResult.NOISE_REDUCTION_MODE);
				mPreviewCaptureCallback_Noise_Reduction_Mode.set(NOISE_REDUCTION_MODE);
				if (FeatureConfig.isDumpAllCacheImage() && m_bDumpAllImages)
				{
					//wait 10 frames
					if(m_DumpImage_Wait_Frames_counter++ < 10 )
					{
						LOG.W("CameraController","PreviewCB(DumpAllImages) counter:"+m_DumpImage_Wait_Frames_counter);
						return;
					}
					// Repeating preview is stopped while the cached images are written and is
					// restarted afterwards under the same state lock. The dump flag is cleared
					// even when stopping or restarting throws.
					synchronized(mcameraAPI2StateLock)
					{
						try
						{
							mCaptureSession.stopRepeating();
							if(mCacheImageManager!=null)
							{
								if(m_DumpImage_AutoHdrParameter!=null)
								{
									if(m_DumpImage_AutoHdrParameter.getCaptureTimeParams()!=null)
									{
										LOG.W("CameraController","DumpAllCachedImagesToStorage() Take autoHDR mode: "+m_DumpImage_AutoHdrParameter.getQType());
										LOG.W("CameraController","DumpAllCachedImagesToStorage() TouchDevice_Start:"+m_DumpImage_AutoHdrParameter.getCaptureTimeParams().time_TouchDevice_Start);
										LOG.W("CameraController","DumpAllCachedImagesToStorage() TouchDevice_End:"+m_DumpImage_AutoHdrParameter.getCaptureTimeParams().time_TouchDevice_End);
										LOG.W("CameraController","DumpAllCachedImagesToStorage() Capture_Base:"+m_DumpImage_AutoHdrParameter.getCaptureTimeParams().time_Capture_Base);
									}
									else
									{
										LOG.W("CameraController","DumpAllCachedImagesToStorage() CaptureTimeParams is null");
									}
								}else{
									LOG.V("CameraController","DumpAllCachedImagesToStorage() autoHdrParameter is null");
								}
								LOG.W("CameraController","DumpAllCachedImagesToStorage() start");
								mCacheImageManager.dumpCacheImage("DumpAllCachedImagesToStorage()");
								mCacheImageManager.DumpAllCachedImagesToStorage();
							}
							mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
									mPreviewCaptureCallback, mBackgroundHandler);
						}catch (CameraAccessException | IllegalStateException e) {
							LOG.E("CameraController", "DumpAllCachedImagesToStorage() - xception", e);
						}
					}
					m_bDumpAllImages = false;
				}

				// Update API2 capture session is ready
				synchronized(mcameraAPI2StateLock) {
					if(mCaptureSession != null){

						if(mReadyToCaptureAPI2 == false){
							LOG.V("CameraController", "PreviewCB() mReadyToCaptureAPI2 is true");
						}
						mReadyToCaptureAPI2 = true;
					} else if(mVideoPreviewSession != null) {
						if(mReadyToCaptureAPI2 == false){
							LOG.V("CameraController", "PreviewCB() mReadyToCaptureAPI2 is true");
						}
						mReadyToCaptureAPI2 = true;
					}else{
						LOG.V("CameraController", "PreviewCB() mCaptureSession is null");
					}
					// Every preview result is fed to the cache manager so that cached YUV images
					// can be matched to their capture results by the image listener.
					if (mCacheImageManager != null && result != null){
						mCacheImageManager.feedCaptureResult(result);
					}

					switch(mStateAPI2) {
						case STATE_ENABLE_AUTOHDR_TORCH:{
							if(result == null){
								LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_TORCH) result is null");
							}else{

								GetAutoHdrCustomCaptureResult(result);

								if(hitTimeoutLocked()){
									LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_TORCH) timeout. Capture directly");
									// On timeout the flow moves on to the AF trigger step even
									// though the torch was not confirmed, so the capture is not
									// blocked.
									mStateAPI2 = cameraAPI2State.STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF;
									nSkipFrameAfterEnableTorch_counter = 0;
								}else{

									Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
									Integer flashMode = result.get(CaptureResult.FLASH_MODE);
									Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

									if(aeMode == null){
										LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_TORCH) aeMode is null");
									}else if (flashMode == null) {
										LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_TORCH) flashMode is null");
									}else {

										LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_TORCH) mode change. AE:"+aeMode + " Flash:"+ flashMode+" AE_State:"+aeState+ " FrameNum:" + result.getFrameNumber());
										aeMode_Prev =aeMode;
										flashMode_Prev =flashMode;
										// The torch counts as on once the result reports AE mode
										// ON or ON_ALWAYS_FLASH together with FLASH_MODE_TORCH.
										// Until then, or until the timeout, the state stays
										// unchanged.
										if((aeMode == CaptureResult.CONTROL_AE_MODE_ON || aeMode == CaptureResult.CONTROL_AE_MODE_ON_ALWAYS_FLASH) && flashMode == CaptureResult.FLASH_MODE_TORCH ){

											LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_TORCH)  completed. AE:"+aeMode+ " Flash:"+ flashMode);

											mStateAPI2 = cameraAPI2State.STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF;
											nSkipFrameAfterEnableTorch_counter = 0;
										}

									}
								}
							}
							break;
						}
						case STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF:{
							LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF)");
							if(result == null){
								LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF) result is null");
							}else{
								Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

								// The counter is reset to 0 whenever this state is entered and is
								// pre-incremented, so with nSkipFrameAfterEnableTorch = 10 the
								// first 9 preview results are only logged and the 10th acts. This
								// gives exposure time to settle after the torch turns on.
								if(nSkipFrameAfterEnableTorch <= ++nSkipFrameAfterEnableTorch_counter) {
									// The front camera skips the AF trigger and captures right
									// away, returning to STATE_PREVIEW first.
									if(mCameraType == CameraType.Front){
										GetAutoHdrCustomCaptureResult(result);

										LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF) Capture directly for front camera");

										mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
										prepareTakePictureByMode();
									}else{
										try {
											// One capture carries AF_TRIGGER_START, and the
											// builder is set back to IDLE right after. Otherwise
											// every later repeating or one-shot request built from
											// it would restart the AF scan.
											mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER , CaptureRequest.CONTROL_AF_TRIGGER_START);
											mCaptureSession.capture(mPreviewRequestBuilder.build() , mPreviewCaptureCallback , mBackgroundHandler );
											mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER , CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

											mStateAPI2 = cameraAPI2State.STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE;
										} catch (CameraAccessException | IllegalStateException e){
											LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_TORCH) trigger AF exception", e);
										}
									}
								} else {
									LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF)  "
												+ "skip frame:" + nSkipFrameAfterEnableTorch_counter
												+ " current  AE_STATE:" + aeState+" FrameNum:"+result.getFrameNumber());
									LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF) skip frame:" + nSkipFrameAfterEnableTorch_counter);
								}
							}
							break;
						}
						case STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE:{
							LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE)");
							if(result == null){
								LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE) result is null");
							}else{
								Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
								if(hitTimeoutLocked()){
									GetAutoHdrCustomCaptureResult(result);

									LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE)  Timeout! Capture Directly");

									mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
									prepareTakePictureByMode();
								}else{
									int afState= result.get(CaptureResult.CONTROL_AF_STATE );
									LOG.V("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE)  "
												+ "AF_State" + afState
												+ " AE_State" + aeState);

									GetAutoHdrCustomCaptureResult(result);

									// Locked AF states always end the wait. Passive focused or
									// unfocused states end it only on non-MTK platforms.
									if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
											afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
											!DisplayDevice.isMTKPlatform() && (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
																			afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED)) {

										LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE) change back to STATE_PREVIEW");

										mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
										prepareTakePictureByMode();
									}
								}
							}
							break;
						}
						case STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE :{
							LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE)");
							if(result == null){
								LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE)  result is null");
							}else{
								if(hitTimeoutLocked() ){
									GetAutoHdrCustomCaptureResult(result);

									LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE)  Timeout! Capture Directly");
									mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
									prepareTakePictureByMode();
								}else{
									Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
									if(nSkipFrameAfterEnableTorch <= ++nSkipFrameAfterEnableTorch_counter) {
										GetAutoHdrCustomCaptureResult(result);

										if(aeState == null){
											LOG.E("CameraController", "PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE) aeState is null");
										}else {

											if(aeState_Prev != aeState){
												LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE) state change. AE_STATE:"+aeState);
											}
											aeState_Prev =aeState;
											LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE)  "
														+ "current  AE_STATE:" + aeState +" FrameNum:"+result.getFrameNumber());
											// AE counts as settled on either CONVERGED or
											// FLASH_REQUIRED. Results before the skip count is
											// reached are ignored.
											if(aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
													aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED){
												LOG.W("CameraController","PreviewCB() STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE completed. AE_STATE:"+aeState);

												mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
												prepareTakePictureByMode();
											}

										}
									} else {
										LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE)  "
														+ "skip frame:" + nSkipFrameAfterEnableTorch_counter
														+ " current  AE_STATE:" + aeState+" FrameNum:"+result.getFrameNumber());
										LOG.W("CameraController","PreviewCB(STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE) skip frame:" + nSkipFrameAfterEnableTorch_counter);
									}
								}
							}
							break;
						}
						case STATE_PREVIEW:{
							//===ReprocessableCaptureSession===
							if(result != null){
								int AEstate = result.get(CaptureResult.CONTROL_AE_STATE);
								mPreviewCaptureCallback_AE_STATE.set(AEstate);
								// The flash-required flag is updated only when AE is not
								// searching, so a transient search frame does not change it.
								if(AEstate!=CaptureResult.CONTROL_AE_STATE_SEARCHING)
								{
									boolean falsh = (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == result.get(CaptureResult.CONTROL_AE_STATE));
									if(falsh != m_bFlashRequired){
										LOG.W("CameraController","PreviewCB(STATE_PREVIEW) FlashRequired:"+falsh);
									}
									m_bFlashRequired = (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == result.get(CaptureResult.CONTROL_AE_STATE));
								}
							}
							// Denoise or Switch YUV PP tuning is adjusted per preview frame only
							// for reprocessable sessions on cameras without super resolution. The
							// Switch YUV PP path replaces the denoise path when enabled.
							if (mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession)) {
								if ( FeatureConfig.isSuperResolutionSupported(mCameraType) == false ) {
									if(FeatureConfig.isEnabledSwitchYuvPP()){
										adjustSwitchYuvPPSetting(mCameraType, result);
									}else{
										adjustDenoiseSetting(mCameraType, result);
									}

								}
							}
							//===ReprocessableCaptureSession===

							previewProcessLaserCoveredDetection(result);

							GetAPI2CustomCaptureResultKeys(result);
							GetAutoHdrCustomCaptureResult(result);
							previewProcessFaceDetection(result);
							// With custom ISO and shutter, the live exposure time and sensitivity
							// are recorded as targets for the manual ISO and manual shutter modes.
							// Otherwise the manual AE preview processing runs instead.
							if (isUseCustomIsoShutterspeed())
							{
								mCam2ShutterSpeedThreshold = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
								if (result !=null){
									mTakePictureParams.manualISO_TargetShutterSpeed = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
									mTakePictureParams.manualShutterSpeed_TargetISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
								}
							}else{
								previewProcessMaunalAE(result);
							}
							if (FeatureConfig.enableVideoAPI2() && mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)) {
								mPreviewExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
							}

							break;
						}
						case STATE_PREVIEW_WAITING_FOR_FRAME_VALID_TO_CAPTURE :{
							LOG.E("CameraController", "PreviewCaptureCallback - STATE_PREVIEW_WAIT_FOR_FRAME_VALID_TO_CAPTURE");
							startFrameValidTimer();
							if (simulateFrameValid) {
								m_FrameInvalidCount++;
							}
							previewProcessLaserCoveredDetection(result);

							GetAPI2CustomCaptureResultKeys(result);
							GetAutoHdrCustomCaptureResult(result);

							previewProcessFaceDetection(result);
							if (isUseCustomIsoShutterspeed()){
								if (result !=null){
									mTakePictureParams.manualISO_TargetShutterSpeed = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
									mTakePictureParams.manualShutterSpeed_TargetISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
								}
							}else{
								previewProcessMaunalAE(result);
							}

							// In simulation mode the counter was already incremented above for
							// this frame, so with FrameValidThreshold = 5 the frame counts as
							// valid on the 5th result in this state. Otherwise validity comes from
							// the frame-valid field of the auto HDR parameter, and only the value
							// 1 counts as valid.
							boolean frame_valid = false;
							if (simulateFrameValid)
							{
								// The count is reset to 0 when the frame is valid or on timeout,
								// so each wait starts from zero.
								frame_valid = m_FrameInvalidCount == FrameValidThreshold ;
							} else {
								frame_valid = (m_AutoHdrParameter.getFrameValid() == 1);
							}
							if (!frame_valid ) {
								LOG.W( "CameraController", "Frame invalid");
								// While frames stay invalid, the state is kept until the
								// frame-valid timer expires. On timeout the count is reset and the
								// preview state restored before capturing.
								if (hitFrameValidTimeout() == true) {
									mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
									m_FrameInvalidCount = 0;
									LOG.W( "CameraController", "Hit frame invalid timeout");
									if (!simulateFrameValid) {
										try {
											// A clone is passed so that later preview results,
											// which keep updating m_AutoHdrParameter, cannot
											// change the parameters used by this capture. On
											// timeout the auto HDR shot is taken anyway with the
											// current Q type.
											takeAutoHdrByMode(m_AutoHdrParameter.getQType(), (AutoHdrParameter)m_AutoHdrParameter.clone());
										} catch (CloneNotSupportedException e) {
											e.printStackTrace();
										}
									}
								}

							} else {

								m_FrameInvalidCount = 0;
								if (simulateFrameValid)	{
									//==simulate frame valid ==
									LOG.W( "CameraController", "Frame valid");
									mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
									AutoHdrQtype simulatedQ = AutoHdrQtype.PhotoSolid;

									try {
										takeAutoHdrByMode(simulatedQ,(AutoHdrParameter)m_AutoHdrParameter.clone());
									} catch (CloneNotSupportedException e) {
										e.printStackTrace();
									}

								} else {

									LOG.W( "CameraController", "Frame valid");
									mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
									// On cameras with super resolution, a valid frame triggers
									// super-resolution capture with a cloned tuning parameter
									// instead of auto HDR.
									if(FeatureConfig.isSuperResolutionSupported(mCameraType)){
										LOG.W( "CameraController", "SuperResolution is supported");
										try {
											takeSuperResolution(mCustomParameters.getSuperPhotoTuningParameter().clone());
										} catch (CloneNotSupportedException e) {
											e.printStackTrace();
										}
									}else{
										try {
											takeAutoHdrByMode(m_AutoHdrParameter.getQType(),(AutoHdrParameter)m_AutoHdrParameter.clone());
										} catch (CloneNotSupportedException e) {
											e.printStackTrace();
										}
									}
								}
							}
							break;
						}

						case STATE_FOCUSING:
						case STATE_WAITING_AE_STATE_CHANGED:
						case STATE_WAITING_AEUNLOCK:
						case STATE_WAITING_PRECAPTURE:
						case STATE_WAITING_NON_PRECAPTURE:
						{
							// Update API2 preview callback
							int AFStatus = 0;

							// The inner switch repeats mStateAPI2 so these states share the outer
							// case. A break inside it leaves only the inner switch.
							switch (mStateAPI2) {
								case STATE_FOCUSING:
								{
									AFStatus = result.get(CaptureResult.CONTROL_AF_STATE);

									// On focus timeout, failure is reported, the HDR parameter is
									// marked as having hit the pre-capture AF timeout, and the
									// state returns to preview.
									if (hitFocusTimeout() == true) {
										FocusCompplete(false);
										if(m_AutoHdrParameter!=null){
											m_AutoHdrParameter.setPreCaptureAFTimeout(true);
										}
										mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
										LOG.W("CameraController","PreviewCB(STATE_FOCUSING) Timeout!!! CurrentState:"+AFStatus);
										break;
									}

									if(nPrevAFState != AFStatus){
										nPrevAFState = AFStatus;
										LOG.V("CameraController","PreviewCB(STATE_FOCUSING)  STATE_FOCUSING.  state change: ", AFStatus);
									}

									if (AFStatus == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
										AFStatus == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
										!DisplayDevice.isMTKPlatform() && (AFStatus == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
																			AFStatus == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED)) {

										LOG.W("CameraController","PreviewCB(STATE_FOCUSING)  change back to STATE_PREVIEW");
										mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
										// Focus success is reported only for FOCUSED_LOCKED or
										// PASSIVE_FOCUSED. The unfocused states end the wait with
										// failure.
										FocusCompplete(AFStatus == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || AFStatus == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
									}
									break;
								}
								case STATE_WAITING_AE_STATE_CHANGED: {
									Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
									Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
									// Results missing AE mode or state are skipped. The return
									// leaves process() without changing state.
									if(aeMode == null || aeState == null){
										LOG.V("CameraController", "PreviewCB(STATE_WAITING_AE_STATE_CHANGED) param is null AE state: ", aeState, " AE Mode:",aeMode);
										return;
									}
									nPrevAEState = aeState;
									LOG.V("CameraController", "PreviewCB(STATE_WAITING_AE_STATE_CHANGED)  AE state change: ", aeState, " AE Mode:",aeMode);

									if (hitTimeoutLocked()) {
										LOG.W("CameraController","PreviewCB(STATE_WAITING_AE_STATE_CHANGED)  Timeout! Capture Directly");
										captureStillPictureLocked();
										mStateAPI2 = cameraAPI2State.STATE_PHOTO_CAPTURING;
									}else if (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED &&
										aeMode == CaptureResult.CONTROL_AE_MODE_ON_ALWAYS_FLASH) {
										LOG.V("CameraController", "PreviewCB(STATE_WAITING_AE_STATE_CHANGED)  trigger AE_PRECAPTURE");
										try {
											if(mPreviewRequestBuilder != null && mCaptureSession!= null){
												mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
													CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
												mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
													mBackgroundHandler);
											}else{
												LOG.E("CameraController", "PreviewCB(STATE_WAITING_AE_STATE_CHANGED) mPreviewRequestBuilder or mCaptureSession is null");
											}
										} catch (CameraAccessException | IllegalStateException e) {
											LOG.E("CameraController", "PreviewCB(STATE_WAITING_AE_STATE_CHANGED) trigger AE exception", e);
										}
										mStateAPI2 = cameraAPI2State.STATE_WAITING_PRECAPTURE;
									}
									break;
								}
								case STATE_WAITING_AEUNLOCK:{
									Boolean aeLockState = result.get(CaptureResult.CONTROL_AE_LOCK);

									if(hitTimeoutLocked()){
										LOG.W("CameraController","PreviewCB(STATE_WAITING_AEUNLOCK)  Timeout! Capture Directly");
										mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
										takePictureReprocessableCaptureSession(CB_Shutter, CB_Raw, CB_PostView, CB_Jpeg, m_CaptureHandle);
									}else if(aeLockState == false){

										LOG.V("CameraController","PreviewCB(STATE_WAITING_AEUNLOCK)  AE unlock");

										mIsAutoExposureLocked = false;
										mIsPreviewCBUnlock = true;
										mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
										takePictureReprocessableCaptureSession(CB_Shutter, CB_Raw, CB_PostView, CB_Jpeg, m_CaptureHandle);
									}
									break;
								}

								// The precapture sequence is two steps. First it waits until AE
								// enters PRECAPTURE, then, in the next state, until AE leaves it,
								// and only then captures. Each step captures directly on timeout.
								case STATE_WAITING_PRECAPTURE: {

									Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
									if(nPrevAEState != aeState){
										nPrevAEState = aeState;
										LOG.V("CameraController","PreviewCB(STATE_WAITING_PRECAPTURE)  AE state change: ", aeState);
									}
									if (hitTimeoutLocked()) {
										LOG.W("CameraController","PreviewCB(STATE_WAITING_PRECAPTURE)  Timeout! Capture Directly");
										captureStillPictureLocked();
										mStateAPI2 = cameraAPI2State.STATE_PHOTO_CAPTURING;
									}else if (aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ) {
										mStateAPI2 = cameraAPI2State.STATE_WAITING_NON_PRECAPTURE;
									}
									break;
								}
								case STATE_WAITING_NON_PRECAPTURE: {
									Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
									if(nPrevAEState != aeState){
										nPrevAEState = aeState;
										LOG.V("CameraController","PreviewCB(STATE_WAITING_NON_PRECAPTURE)  AE state change: ", aeState);
									}
									if (hitTimeoutLocked()) {
										LOG.W("CameraController","PreviewCB(STATE_WAITING_PRECAPTURE)  Timeout! Capture Directly");
										captureStillPictureLocked();
										mStateAPI2 = cameraAPI2State.STATE_PHOTO_CAPTURING;
									}else if (aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
										LOG.V("CameraController","PreviewCB(STATE_WAITING_NON_PRECAPTURE)  Ready to Capture ");
										captureStillPictureLocked();
										mStateAPI2 = cameraAPI2State.STATE_PHOTO_CAPTURING;
									}
									break;
								}
							}
							break;
						}

						case STATE_BURST_TAKING:{
							LOG.V("CameraController", "PreviewCB(STATE_BURST_TAKING)");
							break;
						}
						case STATE_BURST_STOPPING:{
							LOG.V("CameraController", "PreviewCB(STATE_BURST_STOPPING)");
							// Stopping the burst is finished from the preview callback once at
							// least one burst input has been counted.
							if(m_nCam2BurstInputCount > 0 && m_nCam2BurstOutputCount >= 0){
								stopTakeBurst();
							}
							break;
						}
						case STATE_ENABLE_BURST_TORCH :{
							if(result == null){
								LOG.E("CameraController", "PreviewCB(STATE_ENABLE_BURST_TORCH) result is null");
							}else{
								if(hitTimeoutLocked()){
									LOG.E("CameraController", "PreviewCB(STATE_ENABLE_BURST_TORCH) timeout. Capture directly");
									// The burst starts as soon as the torch is confirmed on, or on
									// timeout without confirmation.
									startCam2ReprocessableBurst();
								}else{
									Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
									Integer flashMode = result.get(CaptureResult.FLASH_MODE);
									Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
									if(aeMode == null){
										LOG.E("CameraController", "PreviewCB(STATE_ENABLE_BURST_TORCH) aeMode is null");
									}else if (flashMode == null) {
										LOG.E("CameraController", "PreviewCB(STATE_ENABLE_BURST_TORCH) flashMode is null");
									}else {

										LOG.W("CameraController","PreviewCB(STATE_ENABLE_BURST_TORCH) mode change. AE:"+aeMode +
													" Flash:"+ flashMode+" AE_State:"+aeState+" FrameNum:"+result.getFrameNumber());
										aeMode_Prev =aeMode;
										flashMode_Prev =flashMode;
										if((aeMode == CaptureResult.CONTROL_AE_MODE_ON || aeMode == CaptureResult.CONTROL_AE_MODE_ON_ALWAYS_FLASH) && flashMode == CaptureResult.FLASH_MODE_TORCH ){

											LOG.W("CameraController","PreviewCB(STATE_ENABLE_BURST_TORCH)  completed. AE:"+aeMode+ " Flash:"+ flashMode);
											startCam2ReprocessableBurst();
										}
									}
								}
							}
							break;
						}
						default:
							break;
					} // End API2 preview callback
				} // End monitor lock
			}

			@Override
			public void onCaptureProgressed(
					CameraCaptureSession session,
					CaptureRequest request,
					CaptureResult partialResult)
			{
			}

			@Override
			public void onCaptureCompleted(
					CameraCaptureSession session,
					CaptureRequest request,
					TotalCaptureResult result)
			{
				process(result);

				// The last result is published only after process() has handled it.
				mLastTotalCaptureResult = result;
			}

			@Override
			public void onCaptureFailed(
					CameraCaptureSession session,
					CaptureRequest request,
					CaptureFailure failure) {
				LOG.E("CameraController", "mPreviewCaptureCallback - onCaptureFailed Request:"+failure.getRequest()+", Reason:"+failure.getReason()
						+", SequenceId:"+failure.getSequenceId()+", FrameNumber:"+failure.getFrameNumber());
			}
		};
		//===Preview Callback===

		//===Sub Camera===
		mPreviewCaptureCallback_Sub = new CameraCaptureSession.CaptureCallback()
		{
			private void process(CaptureResult result)
			{
				synchronized(mcameraAPI2StateLock_Sub){
					if (mCacheImageManager_Sub != null && result != null){
						mCacheImageManager_Sub.feedCaptureResult(result);
					}
				}
			}

			@Override
			public void onCaptureProgressed(
					CameraCaptureSession session,
					CaptureRequest request,
					CaptureResult partialResult)
			{
			}

			@Override
			public void onCaptureCompleted(
					CameraCaptureSession session,
					CaptureRequest request,
					TotalCaptureResult result)
			{
				process(result);
			}

			@Override
			public void onCaptureFailed(
					CameraCaptureSession session,
					CaptureRequest request,
					CaptureFailure failure) {
				LOG.E("CameraController", "mPreviewCaptureCallback_Sub() - onCaptureFailed Request:"+failure.getRequest()+", Reason:"+failure.getReason()
						+", SequenceId:"+failure.getSequenceId()+", FrameNumber:"+failure.getFrameNumber());
			}
		};

		mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
				LOG.V("CameraController","mSurfaceTextureListener onSurfaceTextureAvailable()");
				// A preview session is created each time the texture becomes available.
				createCameraPreviewSessionLocked();
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {

			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture texture) {
			}

		};

		//===AutoFocus===
		mNoAFRun = false;

		mAutoFocusCaptureCallback = new CameraCaptureSession.CaptureCallback() {
			@Override
			public void onCaptureStarted (CameraCaptureSession session,
					CaptureRequest request,
					long timestamp,
					long frameNumber) {
				LOG.W("CameraController", "mAutoFocusCaptureCallback onCaptureStarted ");
				// Only a pending AF start moves to STATE_FOCUSING. A capture start arriving in any
				// other state leaves the state alone. The AF timeout mark is cleared for the new
				// focus run.
				if(mStateAPI2 == cameraAPI2State.STATE_WAIT_AF_START_FOCUSING){
					mStateAPI2 = cameraAPI2State.STATE_FOCUSING;
					if(m_AutoHdrParameter != null){
						m_AutoHdrParameter.setPreCaptureAFTimeout(false);
					}
				}
			}

			@Override
			public void onCaptureFailed (CameraCaptureSession session,
					CaptureRequest request,
					CaptureFailure failure) {
				LOG.W("CameraController", "mAutoFocusCaptureCallback onCaptureFailed ");
			}

		};

		mJPEGReprocessCaptureCallback = new CameraCaptureSession.CaptureCallback() {

			@Override
			public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
				// JPEG reprocess results are ignored during a burst, since burst JPEGs are
				// delivered through CB_Jpeg_Burst without tag pairing.
				if(mStateAPI2 == cameraAPI2State.STATE_BURST_STOPPING || mStateAPI2 == cameraAPI2State.STATE_BURST_TAKING){
					return;
				}

				ReprocessTagInfo tagInfo = (ReprocessTagInfo)request.getTag();
				if (tagInfo != null)
				{
					LOG.V("CameraController","mJPEGReprocessCaptureCallback - tagId: " + tagInfo.tagId + " JpegTimeStamp:" + tagInfo.jpegTimeStamp);
					// The reprocess result is keyed by its SENSOR_TIMESTAMP. The JPEG listener
					// registers its action under image.getTimestamp(), so the two meet on the same
					// sensor timestamp. This is how a JPEG is paired with its tag id and capture
					// handle.
					if (isReprocessableCaptureCallbackSynchronizationNeeded()) {
						Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
						mSynchronizedExecutor.setValue(timestamp, tagInfo);
						LOG.V("CameraController",
							String.format("mSynchronizedExecutor.setValue - timestamp: %d, tagId: %d, captureHandle: %s",
								timestamp,
								tagInfo.tagId,
								tagInfo.captureHandle
							));
					}

					if(mCacheImageManager != null){
						// Once the reprocess JPEG result is in, the cache manager stops holding
						// the images for this capture.
						mCacheImageManager.stopAcquireImages(tagInfo.imageResult_Jpeg);
						mCacheImageManager.dumpCacheImage();
					}

					LOG.W("CameraController","mJPEGReprocessCaptureCallback onCaptureCompleted id:" + tagInfo.nID);
				}else{
					LOG.W("CameraController","mJPEGReprocessCaptureCallback onCaptureCompleted");
				}
			}

			@Override
			public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
				Object tag = request.getTag();

				LOG.W("CameraController","mJPEGReprocessCaptureCallback onCaptureFailed id:" + (tag != null?((ReprocessTagInfo)tag).nID:-1));
			}

		};

		//===Capture===
		mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

			@Override
			public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
			{
				LOG.V("CameraController","mCaptureCallback onCaptureStarted");
				// The shutter callback runs at capture start. The postview callback is sent once,
				// with no data, and then cleared so later captures need a new one.
				if(CB_Shutter!=null){
					CB_Shutter.onShutter(false);
				}
				if(CB_PostView != null){
					CB_PostView.onPictureTaken(new PictureInfo(null), CameraController.this);
					CB_PostView = null;
				}else{
					LOG.V("CameraController","mCaptureCallback onCaptureStarted CB_PostView is null");
				}

				if (mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession)) {
					if (isReprocessableCaptureCallbackSynchronizationNeeded()) {
						ReprocessTagInfo tagInfo = (ReprocessTagInfo)request.getTag();
						// In a reprocessable session, the shutter timestamp is also offered to the
						// synchronized executor together with the request tag. This path assumes
						// the request carries a ReprocessTagInfo.
						mSynchronizedExecutor.setValue(timestamp, tagInfo);
						LOG.V( "CameraController",
							String.format("mSynchronizedExecutor.setValue - timestamp: %d, captureHandle: %s",
								timestamp,
								tagInfo.captureHandle
							));
					}
				}

			}

			@Override
			public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
			{
				synchronized(mcameraAPI2StateLock){
					if(mHtcCaptureResultCallback!=null){
						LOG.V("CameraController","mCaptureCallback onCaptureCompleted mHtcCaptureResultCallback");
						mHtcCaptureResultCallback.onCaptureResult(mCameraCharacteristics, result,CameraController.this);
					}else{
						LOG.V("CameraController","mCaptureCallback onCaptureCompleted mHtcCaptureResultCallback is null");
					}
					// finishedCaptureLocked is skipped here when a manual shutter speed above 0.7
					// s (0.7 × 10^9 ns) is set. For example, a 1 s exposure is 1,000,000,000 ns,
					// which exceeds 700,000,000 ns, so the capture is not finished from this
					// callback. A 0.5 s exposure, or no manual shutter at all, finishes here.
					if(mTakePictureParams == null || mTakePictureParams.manualShutterSpeed ==null ||
					   !(mTakePictureParams.manualShutterSpeed > Math.pow(10, 9)*0.7) ){
						LOG.V("CameraController","mCaptureCallback onCaptureCompleted finishedCaptureLocked");
						finishedCaptureLocked();
					}
				}
				// On devices with the retina flashlight, the flashlight is turned off after every
				// still capture, whether it completed or failed.
				if(FeatureConfig.isRetinaFlashlightSupported()){
					setFlashlightMode(FlashMode.Off);
				}
			}

			@Override
			public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
			{
				// Only REASON_ERROR is reported through the error callback as
				// CAMERA_ERROR_UNKNOWN. Other failures still finish the capture unless the
				// activity is pausing or paused.
				if(failure.getReason() == CaptureFailure.REASON_ERROR){
					LOG.E("CameraController","mCaptureCallback got ErrorCallback !!! Request:"+failure.getRequest()+" reason:"+failure.getReason());
					if (mErrorCallback != null) {
						LOG.E("CameraController","mCaptureCallback send CAMERA_ERROR_UNKNOWN to cameraThread");
						mErrorCallback.onError(Camera.CAMERA_ERROR_UNKNOWN, CameraController.this);
					}
				}else{
					LOG.W("CameraController","mCaptureCallback onCaptureFailed Request:"+failure.getRequest()+" reason:"+failure.getReason());
					synchronized(mcameraAPI2StateLock){
						if(mCameraActivity!=null){
							if(!(mCameraActivity.isActivityPausing.getValue()
									||mCameraActivity.isActivityPaused.getValue())){
								finishedCaptureLocked();
							}else{
								LOG.W("CameraController","mCaptureCallback CameraActivity is Pausing or Paused");
							}
						}else{
							LOG.W("CameraController","mCaptureCallback CameraActivity is null");
						}
					}
				}
				if(FeatureConfig.isRetinaFlashlightSupported()){
					setFlashlightMode(FlashMode.Off);
				}
			}
		};
		m_nFinalEVBeforeCapture = 0;
		// Starts as the empty range 0 to 0.
		m_RangeEVLimitation = new Range<>(0,0);
		mPropertyOwnerKey = new Object();
		PropRealEVDiff = null;

		mTakePictureParams = new TakePictureParams();

		//Custom capture setting
		mBurstShotSkipDuration = null;
		DefaultBurstShotSkipDuration = 90;
		mEnabledSwitchYuvPP = false;
		mCurrSensorBrightness = 0.0;
		// 90,000,000 ns is 90 ms, the same figure as DefaultBurstShotSkipDuration.
		lBurstFrameSkipDuration_ns = 90000000L;
		lPrevFrameTimestamp = 0L;
		m_nCam2BurstInputCount = 0;
		m_nCam2BurstOutputCount = 0;
		mBurstTimer = 0L;
		nBurstFramecount = 0;
		lBurstTime_temp = 0L;
		lPrevYuvFrameTimestamp = 0L;
		// The semaphore starts with zero permits, so the first acquire blocks until a release.
		m_Wait2ndFramesReadySemaphore = new Semaphore(0);
		m_TmpInputImageResult_Sub = null;

    	LOG.V("CameraController", "[Create] ", type);

		// At most one controller per CameraType may exist at a time. The check and the add run
		// under the same lock, so two constructors for the same type cannot both pass.
		synchronized (mActiveCameraControllers){
			for (CameraController controller : mActiveCameraControllers){
				if (controller.getCameraType() == type){
					throw new RuntimeException("Duplicate camera controller for " + type);
				}
			}

			mActiveCameraControllers.add(this);

			mTimeoutController = timeoutController;
			mCaptureSessionType = captureSessionType;
			// open camera
			Handle timerHandle = startTimeoutTimer("Open camera", 5000L);
			this.setCameraActivity(mTimeoutController.getCameraActivity());
			try{

				setCameraAPI(cameraAPI);
				if(mCameraAPI == CameraAPI.V1){
					mCamera = openCamera(type);
				}else{
					mCamera = null;

					openCameraAPI2(type,captureSessionType);

				}

		    }catch(Throwable e){

		    	// remove active camera controller
		    	mActiveCameraControllers.remove(this);

		    	if (e instanceof RuntimeException){
		    		throw (RuntimeException)e;
		    	}
		    	throw new RuntimeException("Cannot open camera " + type, e);
		    }
		    finally{
		    	// stop timeout timer
		    	stopTimeoutTimer(timerHandle);
		    }
			// The camera type is stored only after the open call returned without throwing, still
			// inside the registry lock.
			mCameraType = type;
		}

		// initialize other things
		try
		{
			// HtcWrapCamera and its callbacks are set up only on non-MTK platforms.
			if(!DisplayDevice.isMTKPlatform()) {
				mHtcWrapCamera = new HtcWrapCamera();
				setHtcCallback();
			}

			// Reading camera parameters has its own 5000 ms timeout timer, which is always stopped
			// in the finally block.
			Handle handle = startTimeoutTimer("Get camera parameters", 5000L);
			try{
				if(mCameraAPI == CameraAPI.V1){
					mCameraParameters = mCamera.getParameters();

					mPreviewSize = new com.htc.camera2.imaging.Size(mCameraParameters.getPreviewSize());
					mPictureSize = new com.htc.camera2.imaging.Size(mCameraParameters.getPictureSize());
					mJpegThumbnailSize = new com.htc.camera2.imaging.Size(mCameraParameters.getJpegThumbnailSize());

					// With API1 and pro mode on API2 enabled, the flattened parameters are cached
					// once in settings. The API2 path later rebuilds its preview, picture and
					// thumbnail sizes from this string when the type has no reprocessable session.
					if(FeatureConfig.isEnabledCameraAPI2ForProMode()){
						CameraSettings camSettings = null;
						ISettingsManager settingMgr = timeoutController.getCameraThread().getComponentManager().getComponent(ISettingsManager.class);
						if (settingMgr != null) {
							camSettings = settingMgr.getProperty(ISettingsManager.PROPERTY_SETTINGS);
						}
			  			if(camSettings != null){
							if(!FeatureConfig.isEnableReprocessableCaptureSession(type)) {
								if(!camSettings.getBoolean("pref_is_cached_cam_params")) {
									LOG.V("TAG", "CameraController() cache Camera Parameters +");
									camSettings.set("pref_is_cached_cam_params", true);
									camSettings.set("pref_cam_params", mCameraParameters.flatten());
									LOG.V("TAG", "CameraController() cache Camera Parameters -");
								}
								else {
									LOG.V("TAG", "CameraController() Camera Parameters has cached");
								}
							}
			  			}else{
			  				LOG.V("TAG", "CameraController() camSettings is null");
			  			}
					}


				}else{
					CameraSettings camSettings = null;
					ISettingsManager settingMgr = timeoutController.getCameraThread().getComponentManager().getComponent(ISettingsManager.class);
					if (settingMgr != null) {
						camSettings = settingMgr.getProperty(ISettingsManager.PROPERTY_SETTINGS);
					}
		  			if(camSettings != null){
		  				LOG.V("TAG", "CameraController() get CacheCamParams");
		  				m_Camera2Parameters = new Camera2Parameters(camSettings);
						// For the API2 path, types with a reprocessable session build parameters
						// from the camera type. Others unflatten the cached string, and when that
						// is missing or empty all three sizes fall back to 0x0.
						if(FeatureConfig.isEnableReprocessableCaptureSession(type)) {
							mCachedCameraParameters = new HTCCameraParameter(type);
						}
						else {
							String strCacheCamParams = camSettings.getString("pref_cam_params");
							if (strCacheCamParams != null && !strCacheCamParams.isEmpty()) {
								LOG.V("TAG", "CameraController() initial to mCachedCameraParameters");
								mCachedCameraParameters = new HTCCameraParameter();
								mCachedCameraParameters.unflatten(strCacheCamParams);
							} else {
								LOG.V("TAG", "CameraController() read Camera Parameters fail:", strCacheCamParams == null);
							}
						}
			  		}else{
			  			LOG.V("TAG", "CameraController() camSettings is null");
			  		}

					if(mCachedCameraParameters != null){
						mPreviewSize = new com.htc.camera2.imaging.Size(mCachedCameraParameters.getPreviewSize());
						mPictureSize = new com.htc.camera2.imaging.Size(mCachedCameraParameters.getPictureSize());
						mJpegThumbnailSize = new com.htc.camera2.imaging.Size(mCachedCameraParameters.getJpegThumbnailSize());
					}else{
						LOG.V("TAG", "CameraController() mCachedCameraParameters is null. ");
						mPreviewSize = new com.htc.camera2.imaging.Size(0,0);
						mPictureSize = new com.htc.camera2.imaging.Size(0,0);
						mJpegThumbnailSize = new com.htc.camera2.imaging.Size(0,0);
					}
				}
			}finally{
				stopTimeoutTimer(handle);
			}
			mSurfaceViewSize = new com.htc.camera2.imaging.Size(0, 0);
			mVideoSize = new com.htc.camera2.imaging.Size(0, 0);



			mCustomParameters = CustomParametersFactory.create();

			// init other capabilities of camera
			// scene mode

			mIsSmartSceneDetectSupported = false;  // not support

			if ( supportOis() ) {
				mIsOisSupported = true;
			} else {
				mIsOisSupported = false;
			}

			// SlowMotion
			if (supportSlowMotion()) {
				mIsVideoSlowMotionSupported = true;
			} else {
				mIsVideoSlowMotionSupported = false;
			}

			// Smile Capture
			mIsSmileFromFaceSupport = supportSmileFromFace();

			// Video stabilization
			if (supportVideoStabilization()) {
				mIsVideoStabilizationSupported = true;
			} else {
				mIsVideoStabilizationSupported = false;
			}

			// Video Fast mode capture
			if (supportVideo720p60fps())
			{
				mIsVideo720p60fpsSupported = true;
			}
			else
			{
				mIsVideo720p60fpsSupported = false;
			}
			if (supportVideo1080p60fps())
			{
				mIsVideo1080p60fpsSupported = true;
			}
			else
			{
				mIsVideo1080p60fpsSupported = false;
			}

			// HDR Video
			if (supportVideoHDR() == true) {
				mIsVideoHDRSupported = true;
			} else {
				mIsVideoHDRSupported = false;
			}

			if (supportPhotoHDR() == true){
				mIsPhotoHDRSupported = true;
			} else {
				mIsPhotoHDRSupported = false;
			}

			if (supportLiveFaceBeauty() == true) {
				mIsLiveFaceBeautySupported = true;
			} else {
				mIsLiveFaceBeautySupported = false;
			}

			if (supportMakeUpLevel() == true) {
				mIsMakeUpLevelSupported = true;
			} else {
				mIsMakeUpLevelSupported = false;
			}
			checkZoeSupportedInternal();
	        //Burst
	        mContiBurstSupportMode = getDriverContiBurstSupportMode();
			// disable shutter sound
			// With API1, HTC devices turn the sound off through a camera parameter; other devices
			// use Camera.enableShutterSound() when the camera info allows it.
			// With API2 the system shutter sound is always treated as disableable.
			if (mCameraAPI == CameraAPI.V1) {
				if (DisplayDevice.isHtcDevice()) {
					// HTC device use camera parameter to disable shutter sound
					mCanDisableSystemShutterSound = true;
					mCameraParameters.set("sound-off", "true");
					mCamera.enableShutterSound(false);
					if(DisplayDevice.isMTKPlatform()) {
						mCameraParameters.set("rec-mute-ogg", "1");
					}
				} else {
					// disable shutter sound based on camera info
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(mCameraType.id, cameraInfo);
					mCanDisableSystemShutterSound = cameraInfo.canDisableShutterSound;
					// try to disable shutter sound anyway
					if (mCanDisableSystemShutterSound && !mCamera.enableShutterSound(false)) {
						LOG.E("CameraController", "Fail to disable system shutter sound");
						mCanDisableSystemShutterSound = false;
					}
				}

				setSupportedList();
			} else {
				mCanDisableSystemShutterSound = true;
				setSupportedList();
			}

		}
		catch (Throwable ex)
		{
			LOG.E("CameraController", "Fail to setup camera controller", ex);

			// remove active camera controller
			synchronized (mActiveCameraControllers)
			{
				mActiveCameraControllers.remove(this);
			}

			// release camera
			if (mCamera != null)
				mCamera.release();

			// throw exception to caller
			throw new RuntimeException("Fail to setup camera controller", ex);
		}
		// With API2, main and front capture modes restore the last saved photo scene, defaulting
		// to AutoHdr, and flag that the scene is set first when preview starts. Other modes clear
		// the flag. When settings are unavailable the flag keeps its prior value.
		if(mCameraAPI.equals(CameraAPI.V2)) {
			ICaptureModeManager captureModeManager = mCameraActivity.getComponentManager().getComponent(
					ICaptureModeManager.class);
			if (captureModeManager != null) {
				CameraSettings camSettings = null;
				ISettingsManager settingMgr = timeoutController.getCameraThread().getComponentManager().getComponent(ISettingsManager.class);
				if (settingMgr != null) {
					camSettings = settingMgr.getProperty(ISettingsManager.PROPERTY_SETTINGS);
				}
				if (camSettings != null) {
					if (captureModeManager.captureMode.getValue() instanceof MainCameraCaptureMode) {
						String PREF_MAINCAM_CURRENT_PHOTOSCENE = "maincam-current-photoscene";
						m_PreviousScene = camSettings.getString(PREF_MAINCAM_CURRENT_PHOTOSCENE, Scene.AutoHdr.name());
						m_SetSceneFirstWhenStartingPreview = true;
					} else if (captureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode) {
						String PREF_FRONTCAM_CURRENT_PHOTOSCENE = "frontcam-current-photoscene";
						m_PreviousScene = camSettings.getString(PREF_FRONTCAM_CURRENT_PHOTOSCENE, Scene.AutoHdr.name());
						m_SetSceneFirstWhenStartingPreview = true;
					} else {
						m_SetSceneFirstWhenStartingPreview = false;
					}
				}
			} else {
				LOG.E("CameraController", "CaptureModeManager is null");
			}
		}
    }

}
