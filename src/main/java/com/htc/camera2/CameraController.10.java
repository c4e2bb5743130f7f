package com.htc.camera2;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.media.Image;
import android.os.Handler;
import android.view.SurfaceHolder;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.gl.ExternalOESTexture;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Camera controller
 */
public class CameraController
{

	/*
		Interfaces
	 */
	/**
	 * Preview callback.
	 *
	 */
	public interface PreviewCallback
	{
		/**
		 * Called when preview data updated.
		 * @param data Preview data.
		 * @param controller The controller that invoked method.
		 */
		void onPreviewFrame(byte[] data, CameraController controller);
	}
	
	/**
	 * Callback for picture.
	 *
	 */
	public interface PictureCallback
	{
		/**
		 * Called when picture generated.
		 * @param pictureInfo Picture information.
		 * @param controller The controller that invoked method.
		 */
		void onPictureTaken(PictureInfo pictureInfo, CameraController controller);
	}

	public interface PictureRAWImageCallback
	{
		void onPictureTakenRAWImage(Image imgRAW, CameraController controllerCurrentEvent);
	}

	/**
	 * Callback for capture status
	 *
	 */
	public interface ShutterCallback
	{
		/**
		 * Called when it's done for capturing
		 * @param hasSound to play camera sound or not
		 */
		void onShutter(boolean hasSound);
	}

	/*
		Controller states
	 */
	private enum ControllerState
	{
		Ready,
		Suspended,
		Closed,
		Error
	}

	/*
		Private statics
	 */
	// Active camera controller
	private static final LinkedList<CameraController> mActiveCameraControllers = new LinkedList<CameraController>();
	private static CameraCaptureSession mCaptureSession = null;
	private static CameraCaptureSession mVideoPreviewSession;
	// Camera API
	private static CameraAPI mCameraAPI = CameraAPI.V1;
	// Control the state CameraCaptureSession
	private static final Object mcameraAPI2StateLock = new Object();
	private static final Object mCameraAPI2PreviewCallbackLock = new Object();
	
	/*
		Private members
	 */
	// Parameters
	private Boolean mAutoFocusSupported, mRecordingHint;
	private boolean mIsMTKPreviewFaceBeautyStarted;
	private List<String> mSupportedSceneModes;
	private String mFlashMode;
	// General states
	private Camera.Parameters mCameraParameters = null;
	private volatile ControllerState mState = ControllerState.Ready;
	private volatile Camera mCamera;
	private volatile boolean mIsPreviewStarted, mIsDriverPreviewStarted, mIsFaceDetectionStarted;
	private final CameraType mCameraType;
	private final CaptureSessionType mCaptureSessionType;
	private boolean mIsMTKSmileEnabled;
	private boolean mIsReviewEnabled;
	// Preview related
	private SurfaceHolder mPreviewSurface;
	private final com.htc.camera2.imaging.Size mSurfaceViewSize;
	private ExternalOESTexture mPreviewTexture;
	private int mDisplayOrientation;
	private final ArrayList<byte[]> mCallbackBuffers = new ArrayList<byte[]>();
	// SetFlash
	private Handler mHandler = null;
	private boolean mIsFirstSetFlashRunPosted = false;
	private boolean mIsSetFlashRunPosted = false;
	private byte[] mRawData;
	private byte[] m_YuvPreviewCallbackData;
	// Face detection listener adapter
	private Camera.FaceDetectionListener mFaceDetectionListenerAdapter;
	// Operation timeout
	private IOperationTimeoutController mTimeoutController;
	private final IOperationTimeoutController.TimeoutCallback mOperationTimeoutCallback;
	// Empty postview callback used when review is enabled
	private Camera.PictureCallback mEmptyPostViewCallback;
	// Camera API1 preview callback adapter
	private Camera.PreviewCallback mPreviewCallbackAdapter;
	// Camera API1 one-shot preview callback adapter
	private Camera.PreviewCallback mOneShotPreviewCallbackAdapter;
	// Listeners, callbacks
	private PreviewCallback mPreviewCallback, mOneShotPreviewCallback, mCamera2PreviewCallback, mCamera2OneShotPreviewCallback;

	/**
	 * Check whether given objects matches or not.
	 */
	private boolean isSupported(String obj, List<String> supportedValues)
	{
		// A null list means no value is supported.
		return supportedValues != null && supportedValues.indexOf(obj) >= 0;
	}

	/**
	 * Check whether auto-focus is supported or not.
	 */
	public boolean hasAutoFocus()
	{
		// Auto-unboxes the Boolean, so the field must be set before this is called.
		return mAutoFocusSupported;
	}

	/**
	 * Check whether scene mode is supported or not.
	 */
	public boolean isSceneModeSupported(String sceneMode)
	{
		return isSupported(sceneMode, mSupportedSceneModes);
	}

	/**
	 * Get supported scene modes.
	 */
	public List<String> getSupportedSceneModes()
	{
		return mSupportedSceneModes;
	}

	private Handle startTimeoutTimer(String tag, long timeoutInMills) {
		Handle handle = null;
		if (mTimeoutController != null) {
			HTCCamera camera2Activity = mTimeoutController.getCameraActivity();
			handle = mTimeoutController.startTimer(tag, timeoutInMills, mOperationTimeoutCallback, camera2Activity, camera2Activity);
		}
		return handle;
	}

	private void stopTimeoutTimer(Handle timerHandle) {
		if (mTimeoutController != null) {
			mTimeoutController.stopTimer(timerHandle);
		}
	}

	/**
	 * Throw exception if controller state is not ready.
	 */
	private void throwIfNotReady()
	{
		// Rejects Suspended and Error as well as Closed. throwIfClosed() rejects only Closed.
		if (mState != ControllerState.Ready)
			throw new RuntimeException("Controller state is " + mState);
	}
	
	/**
	 * Throw exception if controller state is closed.
	 */
	private void throwIfClosed()
	{
		if (mState == ControllerState.Closed)
			throw new RuntimeException("Controller state is closed");
	}
	
	/**
	 * Set preview texture.
	 * After calling this, preview will only show on texture and preview display surface will be cleared.
	 */
	public final void setPreviewTexture(ExternalOESTexture previewTexture) throws IOException
	{
		// Texture and display surface exclude each other. Setting one clears the other on API1. On
		// API2 the texture is not stored at all.
		throwIfClosed();
		
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "setPreviewTexture() - API2. Ignore");
		}
		else {
			if (mCamera != null)
				mCamera.setPreviewTexture(previewTexture != null ? previewTexture.getSurfaceTexture() : null);
			mPreviewTexture = previewTexture;
			mPreviewSurface = null;
		}
	}
	
	/**
	 * Set preview display.
	 * After calling this, preview will only show on surface and preview texture will be cleared.
	 */
	public final void setPreviewDisplay(SurfaceHolder previewSurface) throws IOException
	{
		if (mState == ControllerState.Closed)
			throw new RuntimeException("Controller is closed");
		
		if (mCameraAPI == CameraAPI.V2) {
			// On API2 the surface is still stored for later use, unlike the texture.
			mPreviewSurface = previewSurface;
			LOG.W("CameraController", "setPreviewDisplay() - API2. Ignore");
		}
		else {
			if (mCamera != null)
				mCamera.setPreviewDisplay(previewSurface);
			mPreviewSurface = previewSurface;
			mPreviewTexture = null;
		}
	}
	
	/**
	 * Change display orientation, do same thing as Camera.setDisplayOrientation().
	 */
	public final void setDisplayOrientation(int degrees) throws IOException
	{
		// Suspended and Error states are rejected too. On API1 the camera must already be
		// attached.
		throwIfNotReady();
		
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "setDisplayOrientation() - API2. Ignore");
			mDisplayOrientation = degrees;
		}
		else {
			LOG.V("CameraController", "setDisplayOrientation() - Orientation is " + degrees);
			mCamera.setDisplayOrientation(degrees);
			mDisplayOrientation = degrees;
		}
	}

	/**
	 * Called when size of custom surface view is changed.
	 */
	public final void onSurfaceViewSizeChanged(int width, int height)
	{
		LOG.W("CameraController", String.format("onSurfaceViewSizeChanged() - %d x %d", width, height));
		if (mCameraAPI == CameraAPI.V2) {
			// The shared size object is updated in place, and only on API2.
			mSurfaceViewSize.width = width;
			mSurfaceViewSize.height = height;
		}
	}
	
	/**
	 * Start preview.
	 */	
	public final void startPreview()
	{
		LOG.V("CameraController", "startPreview(", mCameraType, ")");
		Handle timerHandle = null;
		throwIfNotReady();
		
		// Check whether the previous opened CameraDevice preview is started or not, if not, return it and don't start it.
		synchronized (mActiveCameraControllers) {
			for (CameraController cameraController : mActiveCameraControllers) {
				
				if (cameraController == this)
					break;
					
				if (!cameraController.mIsDriverPreviewStarted) {
					LOG.W("CameraController", "startPreview() - Previous opened camera preview is not started yet, start preview later");
					// Only the request is recorded here; the driver preview stays off. The second
					// loop of an earlier controller's startPreview() checks this flag and starts
					// the preview then.
					mIsPreviewStarted = true;
					return;
				}
			}
		}
			
		// Start and stop each get a 5000 ms timeout. Without a timeout controller, no timer runs
		// and the handle stays null.
		timerHandle = startTimeoutTimer("Start preview", 5000);
		try
		{
			if (mCameraAPI == CameraAPI.V1) {
				startDriverPreview(this);
			}
			else if (FeatureConfig.enableVideoAPI2()) {
				// The video preview session is created only once, while the shared static session
				// is still null.
				if (mCaptureSessionType == CaptureSessionType.CaptureSession_Video && mVideoPreviewSession == null) {
					LOG.V("CameraController", "startPreview() - create camera preview session for video API2");
					createCameraPreviewSessionLocked();
					startDriverPreviewAPI2(this);
				} else {
					LOG.V("CameraController", "startPreview() - set request");
					startDriverPreviewAPI2(this);
				}
			}
			else {
				startDriverPreviewAPI2(this);
			}
		}
		finally {
			stopTimeoutTimer(timerHandle);
		}
			
		mIsPreviewStarted = true;
		
		// Start preview of cameras opened after this one whose preview was requested
		boolean isPreviousReleaseStarted = false;
		// Now that this preview runs, start the deferred previews of cameras opened after this
		// one. A failure is logged per camera, so the remaining cameras still start.
		synchronized (mActiveCameraControllers) {
			for (CameraController cameraController : mActiveCameraControllers) {
				
				if (!isPreviousReleaseStarted) {
					if (cameraController == this)
						isPreviousReleaseStarted = true;
					continue;
				}
				
				if (cameraController.mIsPreviewStarted && cameraController.mCamera != null) {
					LOG.W("CameraController", "startPreview() - Start new opened camera preview");
					timerHandle = startTimeoutTimer("Start preview", 5000);
					try
					{
						startDriverPreview(cameraController);
					}
					catch (Throwable e) {
						LOG.E("CameraController", "startPreview() - Fail to start new opened camera (" + cameraController.getCameraType() + ") preview", e);
					}
					finally
					{
						stopTimeoutTimer(timerHandle);
					}
				}
			}
		}
	}

	private static void startDriverPreview(CameraController cameraController) {
		LOG.W("CameraController", "startDriverPreview(" + cameraController.mCameraType + ") - Camera.startPreview [Start]");
		cameraController.mCamera.startPreview();
		LOG.W("CameraController", "startDriverPreview(" + cameraController.mCameraType + ") - Camera.startPreview [End]");
		cameraController.mIsDriverPreviewStarted = true;

		
		// Start face detection if needed
		if (cameraController.mIsFaceDetectionStarted && !cameraController.mIsMTKPreviewFaceBeautyStarted) {
            try {
				cameraController.mCamera.setFaceDetectionListener(cameraController.mFaceDetectionListenerAdapter);
				cameraController.mCamera.startFaceDetection();
            } catch (Exception e) {
                LOG.E("CameraController", "startDriverPreview() - Exception when set face detection");
                e.printStackTrace();
            }
        }

        // smile detection
		if (cameraController.mIsMTKSmileEnabled) {
			try
			{
				// startSmileDetection is looked up by reflection. Where the method is absent, the
				// failure is only logged.
				Method m = Camera.class.getMethod("startSmileDetection");
				m.invoke(cameraController.mCamera);
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
				LOG.E("CameraController", "startDriverPreview() - startSmileDetection failed", e);
			}
		}

		// Post the delayed set-flash runnable once per preview start
		if (!cameraController.mIsFirstSetFlashRunPosted) {
			LOG.V("CameraController", "startDriverPreview() - poast SetFlashRunnable [Start]");
			if (cameraController.mHandler == null) {
				// new Handler() binds to the looper of the calling thread, so the first preview
				// start must run on a thread that has a looper.
				cameraController.mHandler = new Handler();
			}
			if (cameraController.mHandler != null && !cameraController.mIsSetFlashRunPosted) {
				cameraController.mIsSetFlashRunPosted = true;
				cameraController.mHandler.postDelayed(cameraController.mSetFlashRunnable, 500);
				LOG.V("CameraController", "startDriverPreview() - postDelayed mSetFlashRunnable");
			}
			LOG.V("CameraController", "startDriverPreview() - poast SetFlashRunnable [End]");
		}
	}

	/**
	 * Stop preview.
	 */
	public final void stopPreview()
	{
		LOG.V("CameraController", "stopPreview(", mCameraType, ")");
		Handle timerHandle = null;
		
		// Stop preview of cameras opened after this one
		boolean isCurrentCameraFound = false;
		// Cameras opened after this one are stopped before this one, the reverse of start order.
		// Their mIsPreviewStarted stays true, so the next startPreview() of this controller
		// restarts them.
		synchronized (mActiveCameraControllers) {
			for (CameraController cameraController : mActiveCameraControllers) {
				
				if (!isCurrentCameraFound) {
					if (cameraController == this)
						isCurrentCameraFound = true;
					continue;
				}
				if (cameraController.mIsDriverPreviewStarted && cameraController.mCamera != null) {
					LOG.W("CameraController", "stopPreview() - Stop new opened camera preview");
					timerHandle = startTimeoutTimer("Stop preview", 5000);
					try
					{
						stopDriverPreview(cameraController);
					}
					catch (Throwable e) {
						LOG.E("CameraController", "stopPreview() - Fail to stop new opened camera (" + cameraController.getCameraType() + ") preview", e);
					}
					finally
					{
						stopTimeoutTimer(timerHandle);
					}
				}
			}

			// This lock is taken while mActiveCameraControllers is held. Any code needing both
			// locks must take them in the same order.
			synchronized (mCameraAPI2PreviewCallbackLock) {
				m_YuvPreviewCallbackData = null;
			}
		}
		
		mIsPreviewStarted = false;
		mIsFaceDetectionStarted = false;
		
		timerHandle = startTimeoutTimer("Stop preview", 5000);
		try
		{
			stopDriverPreview(this);
		}
		finally
		{
			stopTimeoutTimer(timerHandle);
		}
	}

	private static void stopDriverPreview(CameraController cameraController)
	{
		LOG.V("CameraController", "stopDriverPreview(", cameraController.mCameraType, ")");
		// A pending set-flash runnable is cancelled and both flags reset, so the next driver
		// preview start posts it again.
		if (cameraController.mHandler != null) {
			cameraController.mHandler.removeCallbacks(cameraController.mSetFlashRunnable);
		}
		cameraController.mIsFirstSetFlashRunPosted = false;
		cameraController.mIsSetFlashRunPosted = false;
		
		if (mCameraAPI == CameraAPI.V2) {
			stopDriverPreviewAPI2();
			cameraController.mIsDriverPreviewStarted = false;
		}
		else {
			// On API1, torch flash is turned off before the preview stops.
			if ("torch".equals(cameraController.mFlashMode)) {
				LOG.W("CameraController", "stopDriverPreview() - Change flash mode from torch to off");
				if (cameraController.mCamera != null && cameraController.mCameraParameters != null) {
					cameraController.mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					cameraController.mCamera.setParameters(cameraController.mCameraParameters);
				}
			}

			if (cameraController.mCamera != null) {
				cameraController.mCamera.stopPreview();
			}
			cameraController.mIsDriverPreviewStarted = false;
		}
	}

	/**
	 * Add callback buffer.
	 */
	public final void addCallbackBuffer(byte[] data)
	{
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "addCallbackBuffer() - API2. Ignore");
		}
		else {
			if (data == null)
				throw new IllegalArgumentException();
			if (mState == ControllerState.Closed)
				throw new RuntimeException("Controller is closed");
			// The buffer is tracked even when no camera is attached. In that case it is recorded
			// but not handed to the driver.
			mCallbackBuffers.add(data);
			if (mCamera != null)
				mCamera.addCallbackBuffer(data);
		}
	}

	public final void addRawImageCallbackBuffer(byte[] data)
	{
	    if (mCameraAPI == CameraAPI.V2) {
		LOG.V("CameraController", "(API2)addRawImageCallbackBuffer:", data);
		// On API2 the buffer is only kept as a reference. Null is accepted here, unlike the API1
		// branch.
		mRawData = data;
	    }
	    else {
		LOG.V("CameraController", "addRawImageCallbackBuffer:", data);
		if (data == null)
		    throw new IllegalArgumentException();
		if (mState == ControllerState.Closed)
		    throw new RuntimeException("Controller is closed");
		try
		{
		    // The RAW buffer method is looked up on the runtime class of the camera. Any failure
		    // is logged, not thrown, so callers cannot tell whether the buffer was queued.
		    Method method = mCamera.getClass().getDeclaredMethod("addRawImageCallbackBuffer", byte[].class);
		    method.invoke(mCamera, new Object[] { data });
		}
		catch (Exception e) {
		    LOG.E("CameraController", "addRawImageCallbackBuffer Error:", e);
		}
	    }
	}

	/**
	 * Get number of remained callback buffers.
	 */
	public final int getCallbackBufferSize()
	{
		return mCallbackBuffers.size();
	}

	/**
	 * Set one-shot preview callback.
	 */
	public final void setOneShotPreviewCallback(final PreviewCallback callback)
	{
		throwIfClosed();
		
		if (mCameraAPI == CameraAPI.V2) {
			mCamera2PreviewCallback = null;
			mCamera2OneShotPreviewCallback = callback;
		}
		else {

			if (callback == null) {
				if (mCamera != null)
					mCamera.setOneShotPreviewCallback(null);
			} else {
				if (mOneShotPreviewCallbackAdapter == null) {
					// The adapter is created once and reads the field at delivery time, so
					// replacing the callback needs no re-registration with the camera.
					mOneShotPreviewCallbackAdapter = new Camera.PreviewCallback() {
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
							if (mOneShotPreviewCallback != null)
								mOneShotPreviewCallback.onPreviewFrame(data, CameraController.this);
						}
					};
				}
				// One-shot and buffered preview callbacks exclude each other. Setting one clears
				// the other.
				mPreviewCallback = null;
				mOneShotPreviewCallback = callback;
				if (mCamera != null)
					mCamera.setOneShotPreviewCallback(mOneShotPreviewCallbackAdapter);
			}
		}
	}
	
	/**
	 * Set callback for preview.
	 */
	public final void setPreviewCallbackWithBuffer(final PreviewCallback callback)
	{
		throwIfClosed();
		
		if (mCameraAPI == CameraAPI.V2) {
			mCamera2PreviewCallback = callback;
			mCamera2OneShotPreviewCallback = null;
		}
		else {
			if (callback == null) {
				if (mCamera != null)
					mCamera.setPreviewCallbackWithBuffer(null);
				// Removing the callback also forgets all tracked buffers, so
				// getCallbackBufferSize() returns 0.
				mCallbackBuffers.clear();
			} else {
				if (mPreviewCallbackAdapter == null) {
					mPreviewCallbackAdapter = new Camera.PreviewCallback() {
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
							// Arrays compare by identity, so this removes exactly the buffer the
							// driver just returned. getCallbackBufferSize() then counts only
							// buffers still queued.
							mCallbackBuffers.remove(data);
							if (mPreviewCallback != null)
								mPreviewCallback.onPreviewFrame(data, CameraController.this);
						}
					};
				}
				mOneShotPreviewCallback = null;
				mPreviewCallback = callback;
				if (mCamera != null)
					mCamera.setPreviewCallbackWithBuffer(mPreviewCallbackAdapter);
			}
		}
	}

	/**
	 * Take picture.
	 */
	public final void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg)
	{
		takePicture(shutter, raw, null, jpeg);
	}

	/**
	 * Take picture.
	 */
	public final void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback postview, PictureCallback jpeg)
	{
		takePicture(shutter, raw, postview, jpeg, null, null);
	}

	/**
	 * Take picture.
	 */
	public final void takePicture(final ShutterCallback shutterCallback, final PictureCallback imgRawCallback, final PictureCallback postview, final PictureCallback imgJpegCallback, final PictureRAWImageCallback imgRAWCallback, CaptureHandle captureHandle)
	{
		throwIfNotReady();

		if (mCameraAPI == CameraAPI.V2) {
			// API2 capture depends on the session type. The preview-callback session drops the RAW
			// callback; the video session drops RAW and postview. Any other type goes to the
			// reprocessable path, which is the only one that receives captureHandle.
			switch(mCaptureSessionType) {

				case CaptureSession:
					LOG.V("CameraController", "takePicture() - API2. CaptureSession");
					takePictureCaptureSession(shutterCallback, imgRAWCallback, postview, imgJpegCallback);
					break;

				case CaptureSession_PreviewCallback:
					LOG.V("CameraController", "takePicture() - API2. CaptureSession_PreviewCallback");
					takePictureCaptureSession(shutterCallback, null, postview, imgJpegCallback);
					break;

				case CaptureSession_Video:
					LOG.V("CameraController", "takePicture() - API2. CaptureSession_Video");
					takePictureCaptureSession(shutterCallback, null, null, imgJpegCallback);
					break;

				default:
					LOG.V("CameraController", "takePicture() - API2. ReprocessableCaptureSession");
					takePictureReprocessableCaptureSession(shutterCallback, imgRAWCallback, postview, imgJpegCallback, captureHandle);
					break;
			}
		}
		else {
			Camera.PictureCallback postviewCallback = null;
			// After the postview is delivered, torch flash is switched off. The pending set-flash
			// runnable is cancelled and its flags reset, so it can be posted again on the next
			// preview start.
			if (postview != null) {
				postviewCallback = new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						postview.onPictureTaken(new PictureInfo(data), CameraController.this);
						
						// mRecordingHint is unboxed here, so it must be set before a picture is
						// taken with torch flash.
						if ("torch".equals(mFlashMode) && !mRecordingHint) {
							LOG.V("CameraController", "onPictureTaken() - Change flash mode from torch to off.");
							if (mHandler != null) {
								mHandler.removeCallbacks(mSetFlashRunnable);
							}
							mIsFirstSetFlashRunPosted = false;
							mIsSetFlashRunPosted = false;
							if (mCamera != null && mCameraParameters != null) {
								mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								mCamera.setParameters(mCameraParameters);
							}
						}
					}
				};
			}
			else if (mIsReviewEnabled) {
				// Use an empty postview callback while review is enabled
				if (mEmptyPostViewCallback == null) {
					mEmptyPostViewCallback = new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							if ("torch".equals(mFlashMode) && !mRecordingHint) {
								LOG.V("CameraController", "onPictureTaken() - Change flash mode from torch to off");
								if (mHandler != null) {
									mHandler.removeCallbacks(mSetFlashRunnable);
								}
								mIsFirstSetFlashRunPosted = false;
								mIsSetFlashRunPosted = false;
								if (mCamera != null && mCameraParameters != null) {
									mCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
									mCamera.setParameters(mCameraParameters);
								}
							}
						}
					};
				}
				postviewCallback = mEmptyPostViewCallback;
			}
			mCamera.takePicture(
					shutterCallback != null ? new Camera.ShutterCallback() {
						@Override
						public void onShutter() {
							// API1 capture always reports hasSound as false.
							shutterCallback.onShutter(false);
						}
					} : null,
					imgRawCallback != null ? new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							imgRawCallback.onPictureTaken(new PictureInfo(data), CameraController.this);
						}
					} : null,
					postviewCallback,
					imgJpegCallback != null ? new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							imgJpegCallback.onPictureTaken(new PictureInfo(data), CameraController.this);
						}
					} : null
			);
			// Keep the preview-started state while the recording hint is set
			if(mRecordingHint == null || !mRecordingHint){
				mIsPreviewStarted = false;
			}
			mIsFaceDetectionStarted = false;
		}
	}

	// Cancel takePicture
	public final boolean cancelTakePicture() {
		// Cancelling is attempted only on HTC devices. Elsewhere this just logs and returns false.
		if (DisplayDevice.isHtcDevice()) {
			throwIfClosed();

			if (mCameraAPI == CameraAPI.V2) {
				// The session is static, so this aborts captures for whichever controller owns it.
				// Returns true only when no camera or session is open, and false in every other
				// case, including after an abort.
				if (mCaptureSession == null) {
					LOG.W("CameraController", "cancelTakePicture() API2 - Camera is not open");
					return true;
				}

				synchronized (mcameraAPI2StateLock) {
					LOG.V("CameraController", "cancelTakePicture() API2+ - abortCapture");
					try {
						mCaptureSession.abortCaptures();
					} catch (CameraAccessException | IllegalStateException e) {
						LOG.V("CameraController", "cancelTakePicture() API2 exception:", e);
					}
					LOG.V("CameraController", "cancelTakePicture() API2- - abortCapture");
				}
			} else {
				// On API1 nothing is cancelled. The check only distinguishes an unopened camera.
				if (mCamera == null) {
					LOG.W("CameraController", "cancelTakePicture() - Camera is not open");
					return true;
				}

			}
		} else {
			LOG.W("CameraController", "cancelTakePicture() - Cannot cancel capture on non-HTC device");
		}
		return false;
	}

	/**
	 * Enable review mode of capture.
	 */
	public final void enableReview()
	{
		throwIfClosed();
		mIsReviewEnabled = true;
	}
	
	/**
	 * Disable review mode of capture.
	 */
	public final void disableReview()
	{
		throwIfClosed();
		mIsReviewEnabled = false;
	}

}
