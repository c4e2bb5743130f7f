package com.htc.camera2;
import android.hardware.Camera;
import android.location.Location;
import android.util.Size;
import android.view.SurfaceHolder;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.wrapper.HtcWrapCamera;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class CameraController
{

	private Boolean mIsSmileFromFaceSupport;
	private final boolean mIsSmartSceneDetectSupported;
	private final boolean mIsOisSupported;
	private final boolean mIsVideoSlowMotionSupported;
	private final boolean mIsVideoStabilizationSupported;
	private final boolean mIsVideo720p60fpsSupported;
	private final boolean mIsVideo1080p60fpsSupported;
	private final boolean mIsVideoHDRSupported;
	private final boolean mIsLiveFaceBeautySupported;
	private boolean mIsVideoAPI21080p60fpsSupported;
	private final boolean mIsMakeUpLevelSupported ;

	/**
	 * Shared by all controllers, and its lock serialises close, suspend, resume and resumePreview.
	 * Holds only controllers that have not been closed.
	 */
	private static final LinkedList<CameraController> mActiveCameraControllers = new LinkedList<CameraController>();
	private static CameraAPI mCameraAPI = CameraAPI.V1;
	private String mAntibanding;
	private AutoFocusCallback mAutoFocusCallback;
	private AutoFocusMoveCallback mAutoFocusMoveCallback;

	private final CameraType mCameraType;

	private final ArrayList<byte[]> mCallbackBuffers = new ArrayList<byte[]>();

	private volatile Camera mCamera;
	private PreviewCallback mCamera2OneShotPreviewCallback;

	private PreviewCallback mCamera2PreviewCallback;
	private String mColorEffect;
	private Camera.Parameters mCameraParameters = null;

	private int mDisplayOrientation;

	private ErrorCallback mErrorCallback;

	private android.hardware.Camera.ErrorCallback mErrorCallbackAdapter;

	private Integer mExposureCompensation;

	private FaceDetectionListener mFaceDetectionListener;

	private String mFlashMode;

	private List<Camera.Area> mFocusAreas;

	private String mFocusMode;

	private Boolean mIsAutoExposureLocked;

	private Boolean mIsAutoWhiteBalanceLocked;

	private volatile boolean mIsFaceDetectionStarted;

	private boolean mIsPictureSizeChanged;

	private volatile boolean mIsPreviewStarted;

	private Integer mJpegQuality;

	private Location mLocation;

	private List<Camera.Area> mMeteringAreas;

	private boolean mNeedUpdateFocusDistance;

	/**
	 * Raw parameter key to value pairs, replayed onto fresh parameters when a suspended camera is
	 * reopened, and cleared on close.
	 */
	private final Hashtable<String, Object> mModifiedParameters = new Hashtable<String, Object>();

	private PreviewCallback mOneShotPreviewCallback;

	private PreviewCallback mPreviewCallback;

	private Range<Integer> mPreviewFpsRange;

	private final com.htc.camera2.imaging.Size mPictureSize;

	private final com.htc.camera2.imaging.Size mPreviewSize;

	private SurfaceHolder mPreviewSurface;

	private ExternalOESTexture mPreviewTexture;

	private Boolean mRecordingHint;

	private Integer mRotation;

	private String mSceneMode;

	/**
	 * Written from close, suspend and resume paths, and volatile so other threads see the current
	 * state.
	 */
	private volatile ControllerState mState = ControllerState.Ready;

	private Boolean mVideoStabilization;

	private String mWhiteBalance;

	private Integer mZoom;
	private HtcWrapCamera mHtcWrapCamera;
	/**
	 * Copies one column of original into array in place and returns the same array. The number of
	 * rows read is array.length, so original needs at least that many rows, each longer than
	 * column. Example: original {{1,2},{3,4}}, column 1, gives {2,4}.
	 */
	private int[] getArrayColumn(int[] array, int[][]original,int column)
	{
		for(int i=0,length =array.length;i<length;++i)
		{
			array[i] =original[i][column];
		}
		return array;
	}

	// / <summary>
	// / Get opened camera.
	// / </summary>
	public final Camera getCamera()
	{
		return this.mCamera;
	}

	// / <summary>
	// / Get type of camera.
	// / </summary>
	public final CameraType getCameraType()
	{
		return this.mCameraType;
	}

	public void doSetCameraParameters()
	{
		if (mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "doSetCameraParameters() - API2. Ignore");
			return;
		}

		// Nothing is sent when no parameters have been cached yet.
		if (this.mCameraParameters == null)
			return;

		try
		{
			LOG.V("CameraController", "doSetCameraParameters(", this.mCameraType, ")");
			// Exceptions are logged and swallowed. mIsPictureSizeChanged is cleared only when
			// setParameters succeeded.
			this.mCamera.setParameters(this.mCameraParameters);
			this.mIsPictureSizeChanged = false;
		}
		catch (Exception e)
		{
			LOG.E("CameraController", "setParameters exception");
		}
	}

	// / <summary>
	// / Reload cached parameters from opened camera.
	// / </summary>
	public final void updateCameraParameters()
	{
		if (mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "updateCameraParameters() - API2. Ignore");
			return;
		}

		// Replaces the cache, discarding any changes not yet sent with doSetCameraParameters.
		this.mCameraParameters = this.mCamera.getParameters();
	}

	// / <summary>
	// / Close opened camera, all operations related with this controller must be stopped before call this method.
	// / </summary>
	public final void close()
	{
		if (mCameraAPI == CameraAPI.V2)
		{
			this.closeAPI2();
			return;
		}

		synchronized (mActiveCameraControllers)
		{
			LOG.W("CameraController", "close(" + this.mCameraType + ")");
			// A second close() is a no-op.
			if (this.mState == ControllerState.Closed)
			{
				LOG.V("CameraController", "close() - Controller is already closed");
				return;
			}

			// suspend front cameras while main camera is released, resume them afterwards
			boolean frontCameraResumeNeeded = false;
			if (this.mCameraType.isMainCamera() && this.mCamera != null)
			{
				frontCameraResumeNeeded = this.suspendFrontCameras();
			}

			// close camera
			mActiveCameraControllers.remove(this);
			this.mState = ControllerState.Closed;
			if (this.mCamera != null)
			{
				Handle timeoutTimerHandle = this.startTimeoutTimer("Close camera", 5000);
				try
				{
					LOG.W("CameraController", "close() - Release camera [start]");
					this.mCamera.release();
					LOG.W("CameraController", "close() - Release camera [end]");
				}
				finally
				{
					this.mCamera = null;
					this.stopTimeoutTimer(timeoutTimerHandle);
				}
			}

			this.mHtcWrapCamera = null;

			// clear settings
			this.mAutoFocusCallback = null;
			this.mErrorCallback = null;
			this.mFaceDetectionListener = null;
			this.mPreviewCallback = null;
			this.mCamera2PreviewCallback = null;
			this.mCallbackBuffers.clear();
			this.mAutoFocusMoveCallback = null;
			this.mPreviewSurface = null;
			this.mPreviewTexture = null;
			this.mModifiedParameters.clear();

			// resume front camera if needed
			if (frontCameraResumeNeeded)
			{
				this.resumeFrontCameras();
			}
		}
	}

	// / <summary>
	// / Get optimal focus distance.
	// / </summary>
	public float getFocusDistance()
	{
		if (mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "getFocusDistance() - API2. Ignore");
			return 0f;
		}

		// getFocusDistances fills three slots: near, optimal and far.
		float distances[] = new float[3];
		try
		{
			// The cache is reloaded when it is missing or after mNeedUpdateFocusDistance was set,
			// so the distance reflects the current device state.
			if (this.mCameraParameters == null || this.mNeedUpdateFocusDistance)
			{
				this.updateCameraParameters();
				this.mNeedUpdateFocusDistance = false;
			}
			this.mCameraParameters.getFocusDistances(distances);
		}
		catch (Throwable e)
		{
			LOG.E("CameraController", "getFocusDistance() - Cannot get focus distance");
			return 0;
		}
		return distances[Camera.Parameters.FOCUS_DISTANCE_OPTIMAL_INDEX];
	}

	// / <summary>
	// / Get focus mode;
	// / </summary>
	public String getFocusMode()
	{
		return this.mFocusMode;
	}

	// / <summary>
	// / Open camera, setting up sensor information of all cameras first.
	// / </summary>
	private static Camera openCamera(CameraType cameraType)
	{
		LOG.W("CameraController", "openCamera(" + cameraType + ")");

		// Resolve sensor information
		if (!m_IsSensorInfoReady)
		{
			synchronized (CameraController.class)
			{
				if (!m_IsSensorInfoReady)
				{
					LOG.W("CameraController", "openCamera() - Setup all sensor infos [start]");
					for (CameraType _cameraType : CameraType.values())
					{
						if (_cameraType.isSupported)
							_cameraType.getSensorAspectRatio();
					}
					LOG.W("CameraController", "openCamera() - Setup all sensor infos [end]");
					m_IsSensorInfoReady = true;
				}
			}
		}


			Camera _cam = null;
			if (!FeatureConfig.isEnableReprocessableCaptureSession(cameraType)) {
				// try the hidden openLegacy() with HAL version 0x100, fall back to Camera.open()
				try
				{
					LOG.V("CameraController", "openCamera() - openLegacy ");
					Method openLegacy = Class.forName("android.hardware.Camera").getMethod("openLegacy", int.class, int.class);
					_cam = (android.hardware.Camera) openLegacy.invoke(null, cameraType.id, 0x100);
				}
				catch (Exception e)
				{
					LOG.W("CameraController", "openCamera() - openLegacy fail due to:" + e);
					_cam = android.hardware.Camera.open(cameraType.id);
				}
			} else {
				_cam = android.hardware.Camera.open(cameraType.id);
			}
		return _cam;
	}

	// / <summary>
	// / Suspend camera, should call resumeCamera for same camera type later.
	// / </summary>
	private boolean suspendCamera(CameraType cameraType)
	{
		LOG.W("CameraController", "suspendCamera(" + cameraType + ")");

		if (mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "suspendCamera() - API2. Ignore");
			return true;
		}

		synchronized (mActiveCameraControllers)
		{
			// find controller
			CameraController controller = null;
			for (CameraController _controller : mActiveCameraControllers)
			{
				if (_controller.getCameraType() == cameraType)
				{
					controller = _controller;
					break;
				}
			}
			if (controller == null)
			{
				return false;
			}

			// suspend
			switch (controller.mState)
			{
				case Ready:
				{
					// change state
					controller.mState = ControllerState.Suspended;

					// backup parameters
					if (controller.mCameraParameters == null)
					{
						LOG.V("CameraController", "suspendCamera() - Backup camera parameters");
						controller.mCameraParameters = controller.mCamera.getParameters();
					}

					// cancel auto-focus
					if (controller.mAutoFocusCallback != null)
					{
						LOG.W("CameraController", "suspendCamera() - Cancel auto-focus");
						AutoFocusCallback afCallback = controller.mAutoFocusCallback;
						controller.mAutoFocusCallback = null;
						afCallback.onAutoFocus(false, controller);
					}

					// close camera
					Handle timeoutTimerHandle = this.startTimeoutTimer("Close camera", 5000);
					try
					{
						LOG.V("CameraController", "suspendCamera() - Close camera [start]");
						controller.mCamera.release();
						LOG.V("CameraController", "suspendCamera() - Close camera [end]");
					}
					finally
					{
						controller.mCamera = null;
						this.stopTimeoutTimer(timeoutTimerHandle);
					}

					break;
				}

				case Suspended:
				{
					LOG.V("CameraController", "suspendCamera() - Camera is already suspended");
					return false;
				}

				case Closed:
				{
					LOG.E("CameraController", "suspendCamera() - Camera is closed");
					return false;
				}

				default:
				{
					LOG.E("CameraController", "suspendCamera() - Controller state is " + controller.mState);
					return false;
				}
			}

			// done
			return true;
		}
	}

	// / <summary>
	// / Resume camera, must call suspendCamera again before call this method.
	// / </summary>
	private void resumeCamera(CameraType cameraType)
	{
		LOG.W("CameraController", "resumeCamera(" + cameraType + ")");

		if (mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "resumeCamera() - API2. Ignore");
			return;
		}

		synchronized (mActiveCameraControllers)
		{
			// find controller
			CameraController controller = null;
			for (CameraController _controller : mActiveCameraControllers)
			{
				if (_controller.getCameraType() == cameraType)
				{
					controller = _controller;
					break;
				}
			}
			if (controller == null)
			{
				return;
			}

			// resume
			switch (controller.mState)
			{
				// A controller that was never suspended only has its preview restarted, and only
				// if it has a camera and its preview was started.
				case Ready:
				{
					LOG.V("CameraController", "resumeCamera() - Controller state is ", controller.mState, ", resume preview state");
					resumePreview(cameraType);
					break;
				}

				case Suspended:
				{
					// open camera
					LOG.V("CameraController", "resumeCamera() - Open camera");
					Camera newCamera = null;
					Handle timeoutTimerHandle = this.startTimeoutTimer("Open camera", 5000);
					try
					{
						newCamera = openCamera(cameraType);
						controller.mCamera = newCamera;
					}
					catch (Throwable ex)
					{
						LOG.E("CameraController", "resumeCamera() - Fail to open camera", ex);
						controller.mState = ControllerState.Error;
						return;
					}
					finally
					{
						this.stopTimeoutTimer(timeoutTimerHandle);
					}

					// restore parameters
					LOG.V("CameraController", "resumeCamera() - Restore camera parameters");
					Camera.Parameters newParameters = null;
					try
					{
						// This object becomes the controller's cache, so every setter below writes
						// into it. doSetCameraParameters then sends all of them in a single
						// setParameters call.
						newParameters = newCamera.getParameters();
						controller.mCameraParameters = newParameters;
						// Replays every raw key/value pair recorded in mModifiedParameters.
						// Integer values use the int overload; anything else is sent as its
						// toString(), and a null value stays null.
						for (Map.Entry<String, Object> modifiedParam : controller.mModifiedParameters.entrySet())
						{
							Object value = modifiedParam.getValue();
							if (value instanceof Integer)
							{
								newParameters.set(modifiedParam.getKey(), (int) value);
							}
							else
							{
								newParameters.set(modifiedParam.getKey(), value != null ? value.toString() : null);
							}
						}
					}
					catch (Throwable ex)
					{
						LOG.E("CameraController", "resumeCamera() - Fail to restore camera parameters", ex);
						newParameters = null;
					}

					// The state returns to Ready before the setters below are called, so they run
					// against a Ready controller.
					controller.mState = ControllerState.Ready;
					
					// error callback
					if (controller.mErrorCallbackAdapter != null)
					{
						controller.mCamera.setErrorCallback(controller.mErrorCallbackAdapter);
					}

					// set orientation
					try
					{
						LOG.V("CameraController", "resumeCamera() - Orientation is " + controller.mDisplayOrientation);
						controller.setDisplayOrientation(controller.mDisplayOrientation);
					}
					catch (IOException ex)
					{
						LOG.E("CameraController", "resumeCamera() - Fail to restore preview orientation", ex);
					}

					// set preview texture
					if (controller.mPreviewTexture != null)
					{
						LOG.V("CameraController", "resumeCamera() - Restore preview texture");
						try
						{
							controller.setPreviewTexture(controller.mPreviewTexture);
						}
						catch (IOException ex)
						{
							LOG.E("CameraController", "resumeCamera() - Fail to restore preview texture", ex);
						}
					}

					// set preview surface
					if (controller.mPreviewSurface != null)
					{
						LOG.V("CameraController", "resumeCamera() - Restore preview surface");
						try
						{
							controller.setPreviewDisplay(controller.mPreviewSurface);
						}
						catch (IOException ex)
						{
							LOG.E("CameraController", "resumeCamera() - Fail to restore preview surface", ex);
						}
					}

					// restore properties
					if (newParameters != null)
					{
						if (controller.mAntibanding != null)
						{
							newParameters.setAntibanding(controller.mAntibanding);
						}
						if (controller.mFocusAreas != null)
						{
							newParameters.setFocusAreas(controller.mFocusAreas);
						}
						if (controller.mFocusMode != null)
						{
							newParameters.setFocusMode(controller.mFocusMode);
						}
						if (controller.mMeteringAreas != null)
						{
							newParameters.setMeteringAreas(controller.mMeteringAreas);
						}
						if (controller.mColorEffect != null)
						{
							newParameters.setColorEffect(controller.mColorEffect);
						}
						if (controller.mExposureCompensation != null)
						{
							newParameters.setExposureCompensation(controller.mExposureCompensation);
						}
						if (controller.mFlashMode != null)
						{
							controller.setFlashMode(controller.mFlashMode);
						}
						if (controller.mJpegQuality != null)
						{
							newParameters.setJpegQuality(controller.mJpegQuality);
						}
						if (controller.mIsAutoExposureLocked != null)
						{
							newParameters.setAutoExposureLock(controller.mIsAutoExposureLocked);
						}
						if (controller.mIsAutoWhiteBalanceLocked != null)
						{
							newParameters.setAutoWhiteBalanceLock(controller.mIsAutoWhiteBalanceLocked);
						}
						if (controller.mLocation != null)
						{
							controller.setLocation(controller.mLocation);
						}
						// Picture and preview sizes are always restored, because they are held in
						// final objects rather than nullable fields.
						newParameters.setPictureSize(controller.mPictureSize.width, controller.mPictureSize.height);
						if (controller.mPreviewFpsRange != null)
						{
							newParameters.setPreviewFpsRange(controller.mPreviewFpsRange.minimum.intValue(), controller.mPreviewFpsRange.maximum.intValue());
						}
						newParameters.setPreviewSize(controller.mPreviewSize.width, controller.mPreviewSize.height);
						if (controller.mRecordingHint != null)
						{
							newParameters.setRecordingHint(controller.mRecordingHint);
						}
						if (controller.mRotation != null)
						{
							newParameters.setRotation(controller.mRotation.intValue());
						}
						if (controller.mSceneMode != null)
						{
							newParameters.setSceneMode(controller.mSceneMode);
						}
						if (controller.mVideoStabilization != null)
						{
							newParameters.setVideoStabilization(controller.mVideoStabilization);
						}
						if (controller.mWhiteBalance != null)
						{
							newParameters.setWhiteBalance(controller.mWhiteBalance);
						}
						if (controller.mZoom != null)
						{
							newParameters.setZoom(controller.mZoom.intValue());
						}
					}

					// apply parameters
					LOG.V("CameraController", "resumeCamera() - Apply parameters");
					controller.doSetCameraParameters();

					// restart callback and preview
					if (controller.mIsPreviewStarted)
					{
						LOG.V("CameraController", "resumeCamera() - Restart preview");
						controller.startPreview();
					}

					// setup call-back buffers
					int callbackBufferCount = controller.mCallbackBuffers.size();
					if (callbackBufferCount > 0)
					{
						LOG.V("CameraController", "resumeCamera() - Setup call-back buffers");
						for (int i = 0; i < callbackBufferCount; ++i)
						{
							controller.mCamera.addCallbackBuffer(controller.mCallbackBuffers.get(i));
						}
					}

					// setup preview call-back
					if (controller.mPreviewCallback != null)
					{
						LOG.V("CameraController", "resumeCamera() - Setup preview call-back");
						controller.setPreviewCallbackWithBuffer(controller.mPreviewCallback);
					}
					// setup Camera2 preview call-back
					if (controller.mCamera2PreviewCallback != null)
					{
						LOG.V("CameraController", "resumeCamera() - Setup Camera2 preview call-back");
						controller.setPreviewCallbackWithBuffer(controller.mCamera2PreviewCallback);
					}

					// setup one-shot preview call-back
					if (controller.mOneShotPreviewCallback != null)
					{
						LOG.V("CameraController", "resumeCamera() - Setup one-shot preview call-back");
						controller.setOneShotPreviewCallback(controller.mOneShotPreviewCallback);
					}
					// setup Camera2 one-shot preview call-back
					if (controller.mCamera2OneShotPreviewCallback != null)
					{
						LOG.V("CameraController", "resumeCamera() - Setup Camera2 one-shot preview call-back");
						controller.setOneShotPreviewCallback(controller.mCamera2OneShotPreviewCallback);
					}

					// re-start face detection
					if (controller.mIsFaceDetectionStarted)
					{
						LOG.V("CameraController", "resumeCamera() - Restart face detection");
						controller.mIsFaceDetectionStarted = false;
						controller.startFaceDetection();
					}

					if (!DisplayDevice.isMTKPlatform())
					{
						LOG.V("CameraController", "resumeCamera() - Setup HTC call-back");
						controller.setHtcCallback();
					}

					// setup autofocusMoveCallback
					if (controller.mAutoFocusMoveCallback != null)
					{
						LOG.V("CameraController", "resumeCamera() - Setup autoFocusMove call-back");
						controller.setAutoFocusMoveCallback(controller.mAutoFocusMoveCallback);
					}
					break;
				}

				// Closed and Error controllers are not reopened here.
				default:
				{
					LOG.W("CameraController", "resumeCamera() - Controller state is " + controller.mState);
					return;
				}
			}
		}
	}

	// / <summary>
	// / Suspend all front cameras.
	// / </summary>
	private boolean suspendFrontCameras()
	{
		if(mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "suspendFrontCameras() - API2. Ignore");
			return true;
		}
		// Uses the non-short-circuit | so Front3D is suspended even when Front was. The result is
		// true if either one was suspended.
		return this.suspendCamera(CameraType.Front) | this.suspendCamera(CameraType.Front3D);
	}

	// / <summary>
	// / Resume all front cameras.
	// / </summary>
	private void resumeFrontCameras()
	{
		if(mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "resumeFrontCameras() - API2. Ignore");
			return;
		}
		this.resumeCamera(CameraType.Front);
		this.resumeCamera(CameraType.Front3D);
	}

	// / <summary>
	// / Resume preview of opened camera.
	// / </summary>
	private static void resumePreview(CameraType cameraType)
	{
		if(mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "resumePreview() - API2. Ignore");
			return;
		}

		synchronized (mActiveCameraControllers)
		{
			// find controller
			CameraController controller = null;
			for (CameraController _controller : mActiveCameraControllers)
			{
				if (_controller.getCameraType() == cameraType)
				{
					controller = _controller;
					break;
				}
			}
			// Nothing restarts if the controller is missing, has no camera, or never started
			// preview.
			if (controller == null || controller.mCamera == null || !controller.mIsPreviewStarted)
			{
				return;
			}

			// restart call-back and preview
			LOG.W("CameraController", "resumePreview(" + cameraType + ")");
			controller.startPreview();
		}
	}

    /**
     * Check if the camera's face beauty supported.
     *
     * @return true if the camera's face beauty supported, false otherwise.
     */
    public boolean isFaceBeautySupported() {
        return mIsLiveFaceBeautySupported || mIsMakeUpLevelSupported;
    }

	/**
	 * Check if the camera's live face beauty supported.
	 *
	 * @return true if the camera's live face beauty supported, false otherwise.
	 */
	public boolean isLiveFaceBeautySupported()
	{
		return this.mIsLiveFaceBeautySupported;
	}

	/**
	 * Check if the camera's make up beauty supported.
	 *
	 * @return true if the camera's make up beauty supported, false otherwise.
	 */
	public boolean isMakeUpLevelSupported() {
		return this.mIsMakeUpLevelSupported;
	}

	public boolean isSmartSceneDetectSupported()
	{
		return mIsSmartSceneDetectSupported;
	}

	public boolean isSmileFromFaceSupported()
	{
		// Precondition: mIsSmileFromFaceSupport must have been assigned, since the Boolean is
		// unboxed here.
		return this.mIsSmileFromFaceSupport.booleanValue();
	}

	public boolean isOisSupported()
	{
		return this.mIsOisSupported;
	}

	public boolean isVideo720p60fpsSupported()
	{
		return this.mIsVideo720p60fpsSupported;
	}

	public boolean isVideo1080p60fpsSupported()
	{
		return this.mIsVideo1080p60fpsSupported;
	}

	public boolean isVideoHDRSupported()
	{
		return this.mIsVideoHDRSupported;
	}

	public boolean isVideoSlowMotionSupported()
	{
		return this.mIsVideoSlowMotionSupported;
	}

	public boolean isVideoStabilizationSupported()
	{
		return this.mIsVideoStabilizationSupported;
	}

	public boolean isVideoAPI21080p60fpsSupported(
			CameraType cameraType)
	{
		// Front always reports false; every other type, including Front3D, reports the stored
		// flag.
		if(cameraType.equals(CameraType.Front))
		{
			return false;
		} else {
			return mIsVideoAPI21080p60fpsSupported;
		}
	}

	// / <summary>
	// / Set preview size parameter.
	// / </summary>
	// /
	public void setPreviewSizeParameter(
			int width, int height) {
		throwIfClosed();
		// The size is recorded even under API2 or without a camera, because resumeCamera restores
		// the preview size from these fields.
		this.mPreviewSize.width = width;
		this.mPreviewSize.height = height;
		if(mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "setPreviewSizeParameter() - API2. Ignore");
			LOG.V("CameraController", "setPreviewSizeParameter() - mPreviewSize:", this.mPreviewSize);
			return;
		}
		if (this.mCamera == null)
		{
			LOG.W("CameraController", "setPreviewSizeParameter() - No camera object");
			return;
		}
		if (this.mCameraParameters == null)
		{
			this.mCameraParameters = this.mCamera.getParameters();
		}
		this.mCameraParameters.setPreviewSize(width, height);
	}
	
	private static volatile boolean m_IsSensorInfoReady;
	
	private boolean m_bFlashRequired;
	
	public boolean IsNeedFlashLight() {
		boolean bFlash = false;
		// True when flash was flagged as required or the flash mode is exactly ON. AUTO and TORCH
		// do not count.
		if (m_bFlashRequired
				|| (mFlashMode != null && mFlashMode.equals(Camera.Parameters.FLASH_MODE_ON))) {
			bFlash = true;
		}
		return bFlash;
	}
	
	/**
	 * Ready means a camera is held; Suspended means it was released for another camera and can be
	 * reopened. Closed is final, and Error marks a failed reopen.
	 */
	private static enum ControllerState
	{
		Ready,
		Suspended,
		Closed,
		Error
	}

	// / <summary>
	// / Delegate for auto-focus result.
	// / </summary>
	public static interface AutoFocusCallback
	{
		/**
		 * success is false when a pending auto-focus was cancelled by suspending the camera.
		 */
		void onAutoFocus(boolean success, CameraController cameraController);
	}
}
