package com.htc.camera2;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.wrapper.HtcWrapCamera;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Camera controller
 */
@SuppressWarnings("deprecation")
public class CameraController {
	
	/**
	 * Camera API
	 */
	private static CameraAPI mCameraAPI = CameraAPI.V1;
	
	/** 
	 * Camera API2 Capture Session and Preview Builder
	 */
	private static CameraCaptureSession mCaptureSession;
	private CaptureRequest.Builder mPreviewRequestBuilder;
	
	/**
	 * Camera API2 Capture State
	 */
	private final static Object mcameraAPI2StateLock = new Object();
	private cameraAPI2State mStateAPI2;
	
	/** 
	 * Camera API2 Preview Session and Preview Session(High speed)
	 */
	private static CameraCaptureSession mVideoPreviewSession;
	private CameraConstrainedHighSpeedCaptureSession mPreviewSessionHighSpeed;
	private List<CaptureRequest> mSlowMotionRequest;
	
	private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;
	private CameraCharacteristics mCameraCharacteristics;
	
	/** Auto HDR parameter */
	private AutoHdrParameter m_AutoHdrParameter;
	private Handler mBackgroundHandler;
	
	/**
	 * Camera Type of this controller
	 */
	private final CameraType mCameraType;
	
	/**
	 * Camera device (API1)
	 */
	private volatile Camera mCamera;
	
	/**
	 * HTC camera wrapper
	 */
	private HtcWrapCamera mHtcWrapCamera;
	
	/**
	 * Handler of HTC callbacks
	 */
	private HtcCallbackHandler mHtcCallbackHandler;
	
	/**
	 * Whether the system shutter sound can be disabled
	 */
	private boolean mCanDisableSystemShutterSound;
	
	/**
	 * Whether the driver preview is actually started
	 */
	private volatile boolean mIsDriverPreviewStarted;
	
	/**
	 * Whether face detection is started
	 */
	private volatile boolean mIsFaceDetectionStarted;
	
	/**
	 * Whether face detection has to be started once the preview is started
	 */
	private static boolean mNeedStartFaceDetectionAfterPreviewStarted = false;
	
	/**
	 * The state of the controller.
	 */
	private enum ControllerState {
		
		/** Ready */
		Ready,
		
		/** Suspended */
		Suspended,
		
		/** Closed */
		Closed,
		
		/** Error */
		Error,
	}
	
	/**
	 * State of controller
	 */
	private volatile ControllerState mState = ControllerState.Ready;
	
	private boolean mIsMTKPreviewFaceBeautyStarted;
	private boolean mIsMTKSmileEnabled;
	/**
	 * AutoFocus callback
	 * 
	 * @see CameraController#autoFocus(AutoFocusCallback)
	 * @see Camera.AutoFocusCallback
	 */
	public interface AutoFocusCallback {
		
		/**
		 * Callback
		 * 
		 * @param success Indicate whether auto focus is success
		 * @param controller Controller that raised the callback
		 */
		public void onAutoFocus(boolean success, CameraController controller);
	}
	
	/**
	 * Auto focus callback
	 */
	private AutoFocusCallback mAutoFocusCallback;
	
	/**
	 * Camera API2 Auto Focus Capture callback. 
	 */
	private final CameraCaptureSession.CaptureCallback mAutoFocusCaptureCallback;
	
	/**
	 * Error callback
	 * 
	 * @see CameraController#setErrorCallback(ErrorCallback)
	 * @see Camera.ErrorCallback
	 */
	public interface ErrorCallback {
		
		/**
		 * Callback
		 * 
		 * @param errorCode Error code
		 * @param controller Controller that raised the callback
		 */
		public void onError(int errorCode, CameraController controller);
	}
	
	/**
	 * Error callback
	 */
	private ErrorCallback mErrorCallback;
	
	/**
	 * Face detection listener callback.
	 * 
	 * @see CameraController#setFaceDetectionListener(FaceDetectionListener)
	 */
	public interface FaceDetectionListener {
		
		/**
		 * Callback.
		 * 
		 * @param faces Face info
		 * @param controller Controller that raised the callback
		 * 
		 * @see Camera.FaceDetectionListener
		 */
		public void onFaceDetection(Camera.Face[] faces, CameraController controller);
	}
	
	/**
	 * Face detection listener
	 */
	private FaceDetectionListener mFaceDetectionListener;
	
	/**
	 * Capture Result callback
	 * 
	 * @see CameraController#setHtcCaptureResultCallback(HtcCaptureResultCallback)
	 */
	public interface HtcCaptureResultCallback {
		
		/**
		 * Callback.
		 * 
		 * @param characteristics Camera characteristics
		 * @param result The capture result for this result callback
		 * @param controller Controller that raised the callback
		 */
		public void onCaptureResult(CameraCharacteristics characteristics, CaptureResult result,
				CameraController controller);
	}
	
	/**
	 * Capture result callback
	 */
	private HtcCaptureResultCallback mHtcCaptureResultCallback;
	
	/**
	 * HTC callback receiver
	 * 
	 * @see CameraController#setHtcCallbackReceiver(HtcCallbackReceiver)
	 */
	public interface HtcCallbackReceiver {
		
		/**
		 * Callback received
		 * 
		 * @param msgId ID of message
		 * @param msgValue Value of message
		 * @param msgExt Extra message
		 * @param controller Controller that fired this callback
		 */
		public void OnReceive(int msgId, int msgValue, int msgExt, CameraController controller);
	}
	
	/**
	 * HTC call back receiver
	 */
	private HtcCallbackReceiver mHtcCallbackReceiver;
	
	/**
	 * Flag that indicate whether the next focus needs distance
	 */
	private boolean mNeedUpdateFocusDistance;
	
	/**
	 * AutoFocus
	 * @param callback
	 */
	public final void autoFocus(final AutoFocusCallback callback) {
		throwIfNotReady();
		
		// Adapter for original focus callback
		if(mAutoFocusCallbackAdapter == null) {
			mAutoFocusCallbackAdapter = new Camera.AutoFocusCallback() {
				
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// The adapter is created once and reused for every API1 focus request. Each
					// request's callback fires at most once, and a late result after
					// cancelAutoFocus() finds nothing to call.
					mNeedUpdateFocusDistance = true;
					if(mAutoFocusCallback != null) {
						// The callback is copied and cleared before it runs, so an autoFocus()
						// call made from inside the callback keeps the new callback instead of
						// having it wiped.
						AutoFocusCallback cb = mAutoFocusCallback;
						// Clear callback
						mAutoFocusCallback = null;
						// Call back
						cb.onAutoFocus(success, CameraController.this);
					}
				}
			};
		}
		
		// Start autofocus only when preview is ready
		if(mIsDriverPreviewStarted) {
			// Set callback
			mAutoFocusCallback = callback;
			
			if( mCameraAPI == CameraAPI.V2 ) {
				synchronized (mcameraAPI2StateLock) {
					LOG.V("CameraController", "autoFocus() - API2.");
					try
					{
						if(mCaptureSession != null
								&& mPreviewRequestBuilder != null )
						{
							// The trigger is set on the shared preview builder only for this
							// single capture. It is reset to IDLE right after, so later repeating
							// requests built from the same builder do not restart the focus scan.
							mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
									CaptureRequest.CONTROL_AF_TRIGGER_START);
							
							// usually this will begin autofocus sequence
							mCaptureSession.capture(mPreviewRequestBuilder.build(),
									mAutoFocusCaptureCallback, mBackgroundHandler );

							// Reset auto-focus trigger to idle state.
							mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
			                		CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
							
							startFocusTimer();
							
				            // A still capture session waits for the focus scan to begin, while the
				            // video path at STATE_FOCUSING assumes it is already focusing.
				            mStateAPI2 = cameraAPI2State.STATE_WAIT_AF_START_FOCUSING;
			            }
						else if( mVideoPreviewSession != null
								&& mPreviewRequestBuilder != null )
						{
							// Constrained high-speed sessions accept only request lists from
							// createHighSpeedRequestList, so the trigger goes out as a one-shot
							// burst instead of a single capture.
							if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) { // For slow motion
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_START );
								
								//Construct a request list using createHighSpeedRequestList(CaptureRequest request)
								mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
								
								//Submit the returned request list to either setRepeatingBurst or captureBurst depending on the specific use case
								mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
								
								// Reset auto-focus trigger to idle state.
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
								LOG.V("CameraController", "autoFocus() - API2. CameraConstrainedHighSpeedCaptureSession process");
							} else {
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_START);
								
								// usually this will begin autofocus sequence
								mVideoPreviewSession.capture(mPreviewRequestBuilder.build(),
										mPreviewCaptureCallback, mBackgroundHandler);

								// Reset auto-focus trigger to idle state.
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
							}
							
							startFocusTimer();
							mStateAPI2 = cameraAPI2State.STATE_FOCUSING;
							if (m_AutoHdrParameter != null)
							{
								m_AutoHdrParameter.setPreCaptureAFTimeout(false);
							}
						}
						else
						{
							LOG.W( "CameraController" , "autoFocus() API2 Preview is not ready.");
							// Neither session is ready, so failure is reported at once. Otherwise
							// the caller would never get a result.
							if( callback != null ) // in case not receiving any callbacks
							{
								callback.onAutoFocus( false , CameraController.this );
							}
						}
					}
					catch (CameraAccessException | IllegalStateException e)
					{
						// On this path the caller's callback is not invoked, and
						// mAutoFocusCallback stays set.
						LOG.E("CameraController", "autoFocus()- API2. exception:", e);
					}
				}
			} else {
				// On API1 the result arrives later through mAutoFocusCallbackAdapter, which
				// delivers the callback stored above.
				mCamera.autoFocus(mAutoFocusCallbackAdapter);
			}
		}
		else {
			LOG.W("CameraController", "autoFocus() - Preview is not actually started");
			// mAutoFocusCallback is left untouched here. Only the callback passed in is told of
			// the failure.
			if(callback != null) {	// in case not receiving any callbacks
				callback.onAutoFocus(false, CameraController.this);
			}
		}
	}
	
	/**
	 * Stop auto focus used by {@link #autoFocus(AutoFocusCallback)}
	 */
	public final void cancelAutoFocus() {
		throwIfNotReady();
		// Cleared first on both APIs, so a focus result still in flight is not delivered after the
		// cancel.
		mAutoFocusCallback = null;
		LOG.V("CameraController" , "cancelAutoFocus() - mCameraAPI:",mCameraAPI);
		if( mCameraAPI == CameraAPI.V2 ) {
			synchronized (mcameraAPI2StateLock) {
				LOG.V("CameraController", "cancelAutoFocus() - API2.");
				try
				{	
					// Only cancel the auto-focus trigger if no pre-capture is on going.
					if( mStateAPI2 == cameraAPI2State.STATE_WAITING_PRECAPTURE ||
						mStateAPI2 == cameraAPI2State.STATE_WAITING_AE_STATE_CHANGED ||
						mStateAPI2 == cameraAPI2State.STATE_WAITING_NON_PRECAPTURE)
					{
						// mStateAPI2 is left as it is, so the ongoing pre-capture sequence keeps
						// its state.
						LOG.V("CameraController", "cancelAutoFocus() - API2. capturing state. Ignore! state:",mStateAPI2);
					}
					else
					{
						if(mCaptureSession != null
								&& mPreviewRequestBuilder != null )
						{
							// With a reprocessable capture session, the cancel trigger is only sent in continuous picture AF mode
							Integer afMode = mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
							boolean isReprocessableCaptureSessionEnabled = FeatureConfig.isEnableReprocessableCaptureSession(mCameraType);

							// The null check on afMode avoids an unboxing failure when the builder
							// has no AF mode set.
							if( !isReprocessableCaptureSessionEnabled ||(afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 
										CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

								mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
										mBackgroundHandler);

								// Reset auto-focus trigger to idle state.
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
							}
								
							// The state returns to preview even when no cancel trigger was sent.
							mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
						}
						
						// This is not an else-if, so when both sessions exist, both receive the
						// cancel. autoFocus(), by contrast, prefers mCaptureSession.
						if( mVideoPreviewSession != null
								&& mPreviewRequestBuilder != null )
						{
							if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) { // For slow motion
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
								
								//Construct a slow motion request list using createHighSpeedRequestList(CaptureRequest request)
								mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
								
								//Submit the returned request list to either setRepeatingBurst or captureBurst depending on the specific use case
								mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
								
								// Reset auto-focus trigger to idle state.
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
								
								LOG.V("CameraController", "cancelAutoFocus() - API2. CameraConstrainedHighSpeedCaptureSession process");
							} else {
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
								
								mVideoPreviewSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
										mBackgroundHandler);
								
								// Reset auto-focus trigger to idle state.
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
										CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
							}
							
							mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
						}
					}
				}
				catch (CameraAccessException | IllegalStateException e)
				{
					LOG.E("CameraController", "autoFocus()- API2. exception:", e);
				}
			}
		} else {
			mCamera.cancelAutoFocus();
		}
	}
	
	/**
	 * Start face detection.<br>
	 * Do nothing if face detection is already started.
	 * 
	 * @see CameraController#setFaceDetectionListener(FaceDetectionListener)
	 */
	public final void startFaceDetection() {
		throwIfNotReady();
		// The debug override returns before any flag is touched, so nothing is queued for after
		// preview starts.
		if(DebugModeParamsManager.isEnableForceSettingDebugMode() 
				&& DebugModeParamsManager.isForceSetting_DisableFaceDetection()) {
			LOG.W("CameraController", "startFaceDetection() - Force reject by debug mode");
			return;
		}
		// Already started
		if(mIsFaceDetectionStarted) {
			LOG.W("CameraController", "startFaceDetection() - Already started");
			return;
		}
		// Adapter for original face detection callback
		if(mFaceDetectionListenerAdapter == null) {
			mFaceDetectionListenerAdapter = new FaceDetectionListenerAdapter();
		}
		
		// Start face detection only when preview is ready
		if(mIsDriverPreviewStarted) {
			if( mCameraAPI == CameraAPI.V2 ) {
				LOG.V("CameraController", "startFaceDetection() - API2");
				startFaceDetectionAPI2();
			} else {
				// While MTK face beauty is on, driver face detection stays off. Faces then reach
				// the listener set by setMTKPreviewFaceBeauty().
				if (!mIsMTKPreviewFaceBeautyStarted) {
					mCamera.setFaceDetectionListener(mFaceDetectionListenerAdapter);
					mCamera.startFaceDetection();
					
					// Start smile detection after face detection is started
					if(mIsMTKSmileEnabled) {
						// The flag is cleared first because startMTKSmileDetection() returns early
						// when it is already true. That method sets the flag again on success.
						mIsMTKSmileEnabled = false;
						startMTKSmileDetection();
					}
				} else {
					LOG.V("CameraController", "startFaceDetection() - MTK live make up face detection is on");
				}
			}
			// The flag is set on both APIs, and also while face beauty handles detection, so a
			// repeated call returns early.
			mIsFaceDetectionStarted = true;
		}
		else {
			LOG.W("CameraController", "startFaceDetection() - Preview is not actually started");
			// The request is kept in a static flag, so it is shared by every controller instance.
			mNeedStartFaceDetectionAfterPreviewStarted = true;
		}
	}
	
	/**
	 * This method performs neither the ready-state check nor the preview-started check that
	 * startFaceDetection() performs.
	 */
	public final void startFaceDetectionAPI2() {
		try
		{
			LOG.V("CameraController" , "startFaceDetectionAPI2()");
			// Only SIMPLE mode counts as support. A null array also means unsupported.
			int[] arrayFacedetectMode = mCameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
			boolean bSupportFaceDetect = false;
			if(arrayFacedetectMode != null) {
				for(int i=0; i<arrayFacedetectMode.length; i++) {
					if(arrayFacedetectMode[i] == CaptureResult.STATISTICS_FACE_DETECT_MODE_SIMPLE) {
						bSupportFaceDetect = true;
						break;
					}
				}
			}
			if(bSupportFaceDetect == false) {
				LOG.V("CameraController", "startFaceDetectionAPI2(). Facedetect is not supported ");
				return;
			}
			
			synchronized (mcameraAPI2StateLock) {
				if(mCaptureSession != null
					&& mPreviewRequestBuilder != null ) {
					// The mode stays on the builder, so every later request built from it keeps
					// face detection enabled.
					mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
							CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE );
					mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
							mBackgroundHandler);
				} else if( mVideoPreviewSession != null && mPreviewRequestBuilder != null) {
					
					mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null , mBackgroundHandler);
				} else {
					LOG.E("CameraController", "startFaceDetectionAPI2()- mCaptureSession or mPreviewRequestBuilder is null");
				}
			}
		}
		catch (CameraAccessException | IllegalStateException e)
		{
			LOG.E("CameraController", "startFaceDetectionAPI2()- API2. exception:", e);
		}
	}
	
	public void setMTKPreviewFaceBeauty(boolean enable) {
		LOG.V("CameraController", "setMTKPreviewFaceBeauty() - ", enable);
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "setMTKPreviewFaceBeauty() - API2. Ignore");
		} else {
			// Nothing happens unless the state actually changes.
			if (mIsMTKPreviewFaceBeautyStarted != enable) {
				if (enable) {
					// Driver face detection is stopped, but mIsFaceDetectionStarted stays true.
					// Turning face beauty off later can then restart it.
					if(mIsFaceDetectionStarted) {
						mCamera.stopFaceDetection();
					}
					if(mFaceDetectionListenerAdapter == null) {
						mFaceDetectionListenerAdapter = new FaceDetectionListenerAdapter();
					}
					mCamera.setFaceDetectionListener(mFaceDetectionListenerAdapter);
					mIsMTKPreviewFaceBeautyStarted = true;
					setCameraParameter("face-beauty", "true");
					doSetCameraParameters();
				} else {
					// The face beauty flag must be cleared before startFaceDetection() runs,
					// otherwise that method would skip the driver call again.
					mIsMTKPreviewFaceBeautyStarted = false;
					setCameraParameter("face-beauty", "false");
					doSetCameraParameters();
					if(mIsFaceDetectionStarted) {
						// The flag is cleared because startFaceDetection() returns early while it
						// is true.
						mIsFaceDetectionStarted = false;
						startFaceDetection();
					}
				}
			}
		}
	}
	
	/**
	 * Stop face detection.<br>
	 * Do nothing if face detection is already stopped.
	 */
	public final void stopFaceDetection() {
		throwIfNotReady();
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "stopFaceDetection() - API2. Ignore");
		} else {
			// Already stopped
			if(mIsFaceDetectionStarted == false) {
				LOG.W("CameraController", "stopFaceDetection() - Already stopped");
				return;
			}
			// The flag is cleared before the checks below, so the controller counts as stopped
			// even when no driver call is made.
			mIsFaceDetectionStarted = false;
			
			// Stop face detection if preview is ready
			if (mIsMTKPreviewFaceBeautyStarted) {
				// Driver face detection was already stopped when face beauty was enabled.
				LOG.W("CameraController", "stopFaceDetection() - Using MTK face beauty face detection, return");
			} else {
				if(mIsDriverPreviewStarted) {
					mCamera.stopFaceDetection();
				} else {
					LOG.W("CameraController", "stopFaceDetection() - Preview is not actually started");
				}
			}
		}
	}
	
	/**
	 * Start MTK smile detection
	 */
	public void startMTKSmileDetection() {
		throwIfNotReady();
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "startMTKSmileDetection() - API2. Ignore");
		} else {
			if (mIsMTKSmileEnabled) {
				LOG.V("CameraController", "startMTKSmileDetection() - already start, return");
				return;
			}
			LOG.V("CameraController", "startMTKSmileDetection()");
			try {
				// These methods are looked up by reflection because they are not part of the
				// public Camera API. On failure the error is logged and mIsMTKSmileEnabled keeps
				// its old value.
				Method m = Camera.class.getMethod("startSmileDetection");
				m.invoke(mCamera);
				mIsMTKSmileEnabled = true;
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
				LOG.E("CameraController", "startSmileDetection() failed", e);
			}
		}
	}
	
	/**
	 * Stop MTK smile detection
	 */
	public void stopMTKSmileDetection() {
		throwIfNotReady();
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "stopMTKSmileDetection() - API2. Ignore");
		} else {
			if (!mIsMTKSmileEnabled) {
				LOG.V("CameraController", "stopMTKSmileDetection() - already stop, return");
				return;
			}
			LOG.V("CameraController", "stopMTKSmileDetection()");
			try {
				Method m = Camera.class.getMethod("stopSmileDetection");
				m.invoke(mCamera);
				mIsMTKSmileEnabled = false;
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
				LOG.E("CameraController", "stopSmileDetection() failed", e);
			}
		}
	}
	
	/**
	 * Set face detection listener
	 * 
	 * @param listener Listener to be set
	 */
	public final void setFaceDetectionListener(FaceDetectionListener listener) {
		mFaceDetectionListener = listener;
	}
	
	/** 
	 * Set Capture Result callback
	 * @param listener HtcCaptureResultCallback
	 */
	public final void setHtcCaptureResultCallback(HtcCaptureResultCallback listener)
	{
		mHtcCaptureResultCallback = listener;
	}
	
	/**
	 * Set HTC callback receiver
	 * 
	 * @param listener Callback receiver of HTC callback, settable
	 */
	public final void setHtcCallbackReceiver(HtcCallbackReceiver listener) {
		mHtcCallbackReceiver = listener;
	}
	
	/**
	 * Set error callback
	 * 
	 * @param cb Callback to be set
	 */
	public final void setErrorCallback(ErrorCallback cb) {
		// The callback is stored on both APIs, but only API1 registers an adapter that forwards
		// driver errors to it.
		mErrorCallback = cb;
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "setErrorCallback() - API2. Ignore");
		} else {
			if(mErrorCallbackAdapter == null) {
				mErrorCallbackAdapter = new Camera.ErrorCallback() {
					
					@Override
					public void onError(int error, Camera camera) {
						// The field is read on each error, so a later setErrorCallback() takes
						// effect without registering the adapter again.
						if(mErrorCallback != null) {
							mErrorCallback.onError(error, CameraController.this);
						}
					}
				};
			}
			
			// With no camera open, only the adapter is prepared here.
			if(mCamera != null) {
				mCamera.setErrorCallback(mErrorCallbackAdapter);
			}
		}
	}
	
	/**
	 * Unlock the camera (API1 only)
	 */
	public final void unlock() {
		throwIfNotReady();
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "unlock() - API2. Ignore");
		} else {
			mCamera.unlock();
		}
	}
	
	/**
	 * Reconnect to the camera (API1 only)
	 */
	public final void reconnect() throws IOException {
		throwIfNotReady();
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "reconnect() - API2. Ignore");
		} else {
			mCamera.reconnect();
		}
	}	

	/**
	 * Every reflection failure is printed and swallowed. A NullPointerException from a null
	 * mHtcCallbackHandler is caught the same way.
	 */
	private void setHtcCallback(Camera cam) {
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "setHtcCallback() - API2. Ignore");
		} else {
			try {
				Class<?> camClass = Class.forName("android.hardware.Camera");
				if (camClass != null) {
				    // getDeclaredMethod finds only methods that android.hardware.Camera declares
				    // itself.
				    final Method m = camClass.getDeclaredMethod("setHtcHDKCallback", Object.class);
				    m.invoke(cam, mHtcCallbackHandler.getInstance());
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 
	 * Set HTC callback on the current camera
	 */
	private final void setHtcCallback() {
		// Only the Closed state is rejected here, so this also runs while the controller is
		// suspended or in error.
		if (mState == ControllerState.Closed) {
			throw new RuntimeException("Controller is closed");
		}
		if (mCameraAPI == CameraAPI.V2) {
			LOG.W("CameraController", "setHtcCallback() - API2. Ignore");
		} else {
			if (mCamera != null && mHtcWrapCamera != null) {
				setHtcCallback(mCamera);
			}
		}
	}
	
	/**
	 * Cast original face to HTC face
	 * 
	 * @param oriFace
	 * @return HtcFace object
	 */
	public final HtcWrapCamera.HtcFace CastHtcFace(Camera.Face oriFace) {
		HtcWrapCamera.HtcFace htcFace = null;
		// The API2 path has no closed check and casts without a Camera instance.
		if( mCameraAPI == CameraAPI.V2 ) {
			if(mHtcWrapCamera != null) {
				htcFace = mHtcWrapCamera.CastHtcFace(oriFace);
			}
		} else {
			if (mState == ControllerState.Closed) {
				throw new RuntimeException("Controller is closed");
			}
			if (mCamera != null && mHtcWrapCamera != null) {
				htcFace = mHtcWrapCamera.CastHtcFace(mCamera, oriFace);
			}
		}
		
		return htcFace;
	}
	
	/**
	 * Whether or not can disable system shutter sound without report error
	 * 
	 * @return {@code TRUE} if can disable system shutter sound, {@code false} otherwise
	 */
	public final boolean canDisableSystemShutterSound() {
		return mCanDisableSystemShutterSound;
	}
	
	/**
	 * Test if the driver preview is actually started
	 * 
	 * @return {@code TRUE} if the driver preview is started, {@code false} otherwise
	 */
	public final boolean isDriverPreviewStarted() {
		return mIsDriverPreviewStarted;
	}
	
	/**
	 * Set camera API
	 */
	public void setCameraAPI(CameraAPI camAPI) {
		LOG.V("CameraController", "setCameraAPI() ", camAPI);
		// mCameraAPI is static, so this switches the API for every controller instance, not just
		// this one.
		mCameraAPI = camAPI;
	}
	
	/**
	 * Get camera API
	 */
	public CameraAPI getCameraAPI() {
		return mCameraAPI;
	}
	
	/**
	 * AutoFocus callback adapter
	 */
	private Camera.AutoFocusCallback mAutoFocusCallbackAdapter;
	
	/**
	 * Error callback adapter
	 */
	private Camera.ErrorCallback mErrorCallbackAdapter;
	
	/**
	 * Face detection listener adapter
	 */
	private Camera.FaceDetectionListener mFaceDetectionListenerAdapter;
	
	/**
	 * Default face detection listener adapter.<br>
	 * Receive the callback and redirect it to {@link CameraController#mFaceDetectionListener}
	 */
	private class FaceDetectionListenerAdapter implements Camera.FaceDetectionListener {
		
		@Override
		public void onFaceDetection(Camera.Face[] faces, Camera camera) {
			// The listener is read on every callback, so setFaceDetectionListener() takes effect
			// without registering the adapter again.
			if(mFaceDetectionListener != null) {
				mFaceDetectionListener.onFaceDetection(faces, CameraController.this);
			}
		}
	}
	
	/**
	 * get dual cam sub camera id by type
	 */
	public static String getSubCamId(CameraType camType){
		String subCamId;
		// Main cameras default to sub camera "1" and all others to "2". Debug mode replaces either
		// value with its configured ID.
		if (camType.isMainCamera()) {
			subCamId = "1";
			if(DebugModeParamsManager.isEnableDebugMode()) {
				subCamId = DebugModeParamsManager.getDualCam_MainCam_SubCamId();
			}
		} else {
			subCamId = "2";
			if(DebugModeParamsManager.isEnableDebugMode()) {
				subCamId = DebugModeParamsManager.getDualCam_FrontCam_SubCamId();
			}
		}
		return subCamId;
	}
}
