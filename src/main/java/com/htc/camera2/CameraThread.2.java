package com.htc.camera2;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.property.Property;
import com.htc.camera2.rawphoto.SaveRawJpegImageTask;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import com.htc.camera2.ui.IViewfinder;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class CameraThread extends Thread //
		implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler {
	public static final PropertyKey<Boolean> PROPERTY_IS_CAPTURING_RAW_PHOTO = new PropertyKey<>("IsCapturingRawPhoto", Boolean.class, CameraThread.class, false);

	public Property<CameraType> cameraType;
	public Event<CameraPreviewEventArgs> firstPreviewFrameReceivedEvent;
	public Property<Boolean> isContinuousAFSupported;
	public Property<Size> previewSize;
	public Property<TakingPictureState> takingPictureState;

	private IAutoSceneController mAutoSceneController;
	public Event<CaptureEventArgs> captureFailedEvent;

	/* package */CameraCharacteristics mCameraCharacteristics;

	private int mCaptureOrientation;
	private CaptureResult mCaptureResult;
	private volatile CaptureHandle mCurrentPhotoCaptureHandle;
	private volatile IPreCaptureAutoFocusHandler mPreCaptureAutoFocusHandler;
	private byte[] mRawData;
	private Handle mSaveRawMediaHandle;
	private volatile Handle mTakePictureStartProfTimer, mTakePictureEndProfTimer;

	// whether the shutter call-back has been received
	private boolean mIsShutterCallbackReceived;
	private Handle mJpegCallbackTimerHandle;

	private IOperationTimeoutController mTimeoutController;
	private IViewfinder mViewfinder;
	private boolean mNeedRaw;

	/* package */Handler mUIHandler;
	private HTCCamera mCameraActivity = null;
	private FileFormat m3DFileFormat = null;
	public static final EventKey<ImageEventArgs> EVENT_POSTVIEW_RECEIVED = new EventKey<>("PostviewReceived", ImageEventArgs.class, CameraThread.class);
	private Handle mProcessingDialogHandle;

	private CameraAPI mCameraAPI = CameraAPI.V1;


	private class JpegPictureTakeParams {
	    public PictureInfo pictureInfo;
        public CameraController cameraController;

        public JpegPictureTakeParams(PictureInfo pictureInfo, CameraController cameraController) {
            this.pictureInfo = pictureInfo;
            this.cameraController = cameraController;
        }
	}

	public CameraThread(Activity cameraActivity, Handler uiHandler) {
		super("Camera Thread");
		// The activity must be an HTCCamera, or this cast throws ClassCastException.
		mCameraActivity = (HTCCamera)cameraActivity;
		mUIHandler = (Handler)uiHandler;
	}

	/**
	 * Runs only on the camera thread (checked below). A raw+JPEG save that starts successfully
	 * leaves finishing the capture to that path; every other outcome finishes it here.
	 */
	public final void handleCommonJpegCallback(PictureInfo pictureInfo, CameraController cameraController, boolean isCancel) {
		LOG.V("CameraThread", "handleCommonJpegCallback() - start");
		threadAccessCheck();
		final byte[] data = pictureInfo.data;

		// hide processing dialog
		mCameraActivity.invokeAsync(new Runnable() {
			@Override
			public void run() {
				if (mProcessingDialogHandle != null) {
					LOG.V("CameraThread","handleCommonJpegCallback() - hide WDR processing UI.");
					IProcessingDialogManager processingDialogManager = mCameraActivity.getComponentManager().getComponent(IProcessingDialogManager.class);
					if (processingDialogManager != null)
						processingDialogManager.closeProcessingDialog(mProcessingDialogHandle);
					else
						LOG.E("CameraThread","handleCommonJpegCallback() - No IProcessingDialogManager interface");
	                mProcessingDialogHandle = null;
				}
			}
		});

        // Read once so every branch below reports against the same capture, even if the volatile
        // field changes meanwhile.
        final CaptureHandle captureHandle = mCurrentPhotoCaptureHandle;
		// Raw output needs all three pieces. If any is null, a normal JPEG is saved even when raw
		// was requested.
		boolean rawAvailable = mRawData != null
				&& mCaptureResult != null
				&& mCameraCharacteristics != null;

		// A cancelled capture saves nothing but still ends the capture below. Empty or null JPEG
		// data is reported as a driver failure.
		if (isCancel) {
			LOG.V("CameraThread","handleCommonJpegCallback() - cancel save image task");
        } else if (data == null || data.length == 0) {
            // raise event to notify user
            captureFailedEvent.raise(this, new CaptureEventArgs(captureHandle, CaptureFailedReason.DriverFail));
        } else if (rawAvailable) {
			// save raw and JPEG data to file
			final SaveRawJpegImageTask saveImageTask = new SaveRawJpegImageTask(this, captureHandle, mRawData,
					mCameraCharacteristics, mCaptureResult, mCaptureOrientation, data);
			mSaveRawMediaHandle = saveImage(saveImageTask);
			if (mSaveRawMediaHandle == null) {
				// save image failed
				// raise event to notify user
				captureFailedEvent.raise(this, new CaptureEventArgs(captureHandle, CaptureFailedReason.Unknown));
			}

		} else {
			// save normal image
			// create task
			SaveImageTask saveImageTask = new SaveImageTask(this, captureHandle, data, pictureInfo.tagId);
			saveImageTask.fileFormat = cameraType.getValue().is3DCamera() ? m3DFileFormat : null;
			// save image
			saveImage(saveImageTask);
		}

        // finish taking picture
		if (!rawAvailable || mSaveRawMediaHandle == null) {
			endTakePicture(captureHandle);
			if(mCameraActivity != null){
				mCameraActivity.completeTakingPicture(captureHandle);
			}
        }

        // release raw capture resource
		mCaptureResult = null;
		mCameraCharacteristics = null;
		LOG.V("CameraThread", "handleCommonJpegCallback() - end");
	}

    public void handleCommonShutterCallback() {
		// Callbacks may arrive on another thread. The work is re-posted to the camera thread as
		// message 10022, so the body below runs only on this thread.
		if (Thread.currentThread() != this) {
			LOG.V("CameraThread", "handleCommonShutterCallback() called from another thread");
			MessageHandler.sendUniqueObtainMessage(mCameraHandler, 10022, 0, 0, null);
			return ;
		}

		threadAccessCheck();
		// play shutter sound
		if (isShutterSoundNeeded()) {
			playShutterSound();
		}

		// raise Shutter event
		raiseShutterEvent(mCurrentPhotoCaptureHandle);

		// WDR processing
		if (mAutoSceneController != null) {
			if (mAutoSceneController.isWdrScene.getValue().booleanValue()) {
				mCameraActivity.invokeAsync(new Runnable() {
					@Override
					public void run() {
						LOG.V("CameraThread", "handleCommonShutterCallback() - isWdrScene is true, show processing UI.");
						IProcessingDialogManager processingDialogManager = mCameraActivity.getComponentManager().getComponent(IProcessingDialogManager.class);
						if (processingDialogManager != null)
							mProcessingDialogHandle = processingDialogManager.showProcessingDialog(R.string.processing_image);
						else
							LOG.E("CameraThread","handleCommonShutterCallback() - No IProcessingDialogManager interface");
					}
				});
			}
		} else {
			LOG.W("CameraThread", "handleCommonShutterCallback - Cannot find IAutoSceneController.");
		}

		// mark raw photo capturing
		if (mNeedRaw)
			setReadOnlyProperty(PROPERTY_IS_CAPTURING_RAW_PHOTO, true);
		// Cleared on every shutter, so the raw-capturing property is set at most once per raw
		// request.
		mNeedRaw = false;
	}

	/**
	 * 1024 * 1024 = 1,048,576 bytes.
	 */
	private final long MINIMUN_CAMERA_REMAIN_SPACE = 1024 * 1024L; // 1MB
	private byte[] mJpegData = null;

	private boolean isMediaRecorderPrepare = false;
	private FileCounter mFileCounter = null;

	private final IOperationTimeoutController.TimeoutCallback mJpegCallbackTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
		@Override
		public void onTimeout(Handle timerHandle, String timerName,
				long timerId, long timeoutMilliseconds, Object arg1) {
			handleCommonCallbackTimeout("JPEG");
		}
	};

	/**
	 * Timeout call-back for blocked MediaRecorder operations.
	 */
	private final IOperationTimeoutController.TimeoutCallback mMediaRecorderTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
		@Override
		public void onTimeout(Handle timerHandle, String timerName,
				long timerId, long timeoutMilliseconds, Object arg1) {
			((HTCCamera) arg1)
					.notifyCameraThreadBlocked(CameraThreadBlockReason.BlockedInMediaRecorder);
		}
	};

	private final IOperationTimeoutController.TimeoutCallback mStartPreviewCallbackTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
		@Override
		public void onTimeout(Handle timerHandle, String timerName,
				long timerId, long timeoutMilliseconds, Object timeoutArgument) {
			LOG.E("CameraThread", "StartPreview Callback Timeout");
			// On timeout the first-preview event is still raised as Successful, so waiters are not
			// blocked by a missing frame.
			firstPreviewFrameReceivedEvent.raise(this,
					new CameraPreviewEventArgs((Handle) timeoutArgument,
							CameraPreviewStartResult.Successful));
			if (mPreviewCallbackTimerHandle != null)
				mPreviewCallbackTimerHandle = null;
		}

	};

	private final com.htc.camera2.base.EventHandler<DriverCallBackEventArgs> mJpegReceivedHandler = new com.htc.camera2.base.EventHandler<DriverCallBackEventArgs>() {

		@Override
		public void onEventReceived(Object sender,
				EventKey<DriverCallBackEventArgs> eventKey, DriverCallBackEventArgs e) {
			if (e.mType.equals(DriverCallBackEventArgs.DriverCallBackType.onPictureTaken) && mTakePictureStartProfTimer != null) {

				mTakePictureEndProfTimer = Profiler.startTimer("CameraThread.takePicture_End");
				Profiler.checkInterval(mTakePictureStartProfTimer, mTakePictureEndProfTimer);
				mTakePictureStartProfTimer = null;
			}

		}
	};

	private final com.htc.camera2.base.EventHandler<ImageEventArgs> mPostviewReceivedHandler = new com.htc.camera2.base.EventHandler<ImageEventArgs>() {

		@Override
		public void onEventReceived(Object sender, EventKey<ImageEventArgs> eventKey, ImageEventArgs e) {
			raiseEvent(EVENT_POSTVIEW_RECEIVED, e);
		}
	};

	private final CameraController.PictureCallback mJpegCallback = new CameraController.PictureCallback() {
		@Override
		public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController) {
            final byte[] data = pictureInfo.data;

		    // The picture info and controller are packed together so both survive the hop to the
		    // camera thread as message 10023.
		    if (Thread.currentThread() != CameraThread.this) {
		        LOG.V("CameraThread", "mJpegCallback.onPictureTaken() called from another thread");
		        MessageHandler.sendUniqueObtainMessage(mCameraHandler, 10023, 0, 0, new JpegPictureTakeParams(pictureInfo, cameraController));
                return;
            }

			// A JPEG with no current capture handle is dropped. No save, no failure event and no
			// end of capture happen.
			if (mCurrentPhotoCaptureHandle == null) {
				LOG.W("CameraThread", "onPictureTaken() - CaptureHandle is null, skip handle JPEG call-back.");
				return;
			}

			// The JPEG timer is stopped before the shutter check, so a missing shutter produces
			// one timeout report, not two.
			if (mTimeoutController != null) {
				mTimeoutController.stopTimer(mJpegCallbackTimerHandle);
				mJpegCallbackTimerHandle = null;
			}

			// A JPEG that arrives before its shutter call-back is treated as a shutter timeout and
			// is not saved.
			if (!mIsShutterCallbackReceived) {
				// handle timeout
				handleCommonCallbackTimeout("Shutter");
				return;
			}

			if (mTakePictureStartProfTimer != null) {
				mTakePictureEndProfTimer = Profiler.startTimer("CameraThread.takePicture_End");
				Profiler.checkInterval(mTakePictureStartProfTimer, mTakePictureEndProfTimer);
				mTakePictureStartProfTimer = null;
			}

			// handle normal JPEG callback
			handleCommonJpegCallback(pictureInfo, cameraController, false);
		}

	};

	private final CameraController.PictureCallback mPostviewCallback = new CameraController.PictureCallback() {
		@Override
		public void onPictureTaken(PictureInfo pictureInfo, final CameraController cameraController) {

			 // Re-posted as-is through invokeAsync, so the code below always runs on the camera
			 // thread.
			 if (Thread.currentThread() != CameraThread.this) {
				invokeAsync(new Runnable() {
					@Override
					public void run() {
                        onPictureTaken(pictureInfo, cameraController);
					}
				});
				return;
			}

			final byte[] data = pictureInfo.data;

			// raise postview received event
			int width, height, format;
			// The V2 path takes dimensions from the previewSize property and assumes NV21. V1 asks
			// the controller for both.
			if(mCameraAPI.equals(CameraAPI.V2)) {
			    width = previewSize.getValue().width;
			    height = previewSize.getValue().height;
			    format = ImageFormat.NV21;
            } else {
                Camera.Size previewSize = cameraController.getPreviewSizeParameter();
                width = previewSize.width;
                height = previewSize.height;
                format = cameraController.getPreviewFormat();
            }

			ImageEventArgs e = ImageEventArgs.obtain(format, data, width, height);
			raiseEvent(EVENT_POSTVIEW_RECEIVED, e);
			// The args object is recycled right after raising, so handlers must not keep it past
			// their call.
			e.recycle();
		}
	};

    private final CameraController.PictureCallback mRawCallback = new CameraController.PictureCallback() {

        @Override
        public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraCtrl) {
            LOG.V("CameraThread", "mRawCallback:", pictureInfo.data);
            // Only logs a mismatch. The buffer handed to the driver is expected to be mRawData
            // itself.
            if (mRawData != pictureInfo.data) {
                LOG.E("CameraThread", "onPictureTaken() - Unknown RAW data buffer");
            }
        }
    };

	@SuppressWarnings("deprecation")
	private final CameraController.ShutterCallback mShutterCallback = new CameraController.ShutterCallback() {

		@Override
		public void onShutter(boolean bCaptureReject) {
			// raise shutter event
            mIsShutterCallbackReceived = true;
            handleCommonShutterCallback();
        }
	};

    /**
     * Video snapshots only raise the shutter event: no shutter sound, WDR dialog or raw flag.
     */
    private final CameraController.ShutterCallback mVideoSnapshotShutterCallback = new CameraController.ShutterCallback() {

        @Override
        public void onShutter(boolean bCaptureReject) {
            mIsShutterCallbackReceived = true;
            // raise shutter event
            raiseShutterEvent(mCurrentPhotoCaptureHandle);

        }
    };

	private final ArrayList<Handle> mEnable3DPreviewHandles = new ArrayList<Handle>();

	private final ISurfaceHolderViewfinder.SurfaceHolderListener mSurfaceHolderListener = new ISurfaceHolderViewfinder.SurfaceHolderListener() {
		@Override
		public void surfaceCreated() {
			LOG.V("CameraThread", "SurfaceHolderListener - surfaceCreated()");

			if(mCamController != null) {

				// start preview
				if(mViewfinder != null
						&& mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY)) {

					mCamController.createCameraPreviewSession();

				} else {
					LOG.W("CameraThread", "SurfaceHolderListener - surfaceCreated(), preview resource not ready.");
				}
			}
		}

		@Override
		public void surfaceChanged(final int format,
				final int width, final int height) {

			LOG.V("CameraThread", String.format("SurfaceHolderListener - surfaceChanged(), format: %d, width: %d, height: %d", format, width, height));


			if (mCameraHandler != null) {
				// Placed at the front of the camera queue so the resize and session rebuild run
				// before already queued camera work.
				mCameraHandler.sendMessageAtFrontOfQueue(Message.obtain(mCameraHandler, 10100, new Runnable() {

					@Override
					public void run() {

						if(mViewfinder != null
								&& mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY)) {
							if(mCamController != null) {
								mCamController.onSurfaceViewSizeChanged(width, height);
								mCamController.createCameraPreviewSession();
							}
						} else {
							LOG.W("CameraThread", "SurfaceHolderListener - surfaceChanged(), preview resource not ready.");
						}
					}
				}));
			}

		}

		@Override
		public void surfaceDestroyed() {
			LOG.V("CameraThread", "SurfaceHolderListener - surfaceDestroyed()");
		}
	};

	private final class InfoListener implements MediaRecorder.OnInfoListener {
		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
			mediaRecorderInfoCallbackEvent.raise(null, new MediaRecorderInfoEventArgs(mr, what, extra));
		}
	}

	private MainHandler mCameraHandler = null;
	private CameraController mCamController = null;
	private MediaRecorder mRecorder = null;
	/**
	 * One permit, so at most one holder at a time.
	 */
	private final Semaphore m_SemaphoreRecording =  new Semaphore(1);
	private Surface mPersistentSurface = null;

	public Object mSyncObject = new Object();

	private Handle mPreviewCallbackTimerHandle;

	private CameraController.ErrorCallback mErrorCallback = new ErrorCallback();

	private ErrorListener mErrorListener = new ErrorListener();
	private InfoListener mInfoListener = new InfoListener();
	private final ArrayList<OneShotPreviewCallbackHandle> mOneShotPreviewCallbackHandles = new ArrayList<OneShotPreviewCallbackHandle>();

	/**
	 * Callback for retrieving preview frame.
	 */
	private final CameraController.PreviewCallback mPreviewCallback = new CameraController.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, CameraController camera) {
			if (data != null) {
				// The buffer goes back to the driver only on the V1 API, and only when the frame
				// handler returns true.
				if (onPreviewFrameRetrieved(data) && mCameraAPI.equals(CameraAPI.V1))
					camera.addCallbackBuffer(data);
			}
		}
	};

	private final CameraController.PreviewCallback mOneShotPreviewCallback = new CameraController.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, CameraController camera) {
			if (data != null) {
				onOneShotPreviewFrameReceived(data);
			}
		}
	};

    private OneShotPreviewCallbackAPI2 mOneShotPreviewCallbackAPI2 = null;

	private final IPreCaptureAutoFocusHandler.PreCaptureAutoFocusCallback mPreCaptureAutoFocusCallback = new IPreCaptureAutoFocusHandler.PreCaptureAutoFocusCallback() {
		@Override
		public void onAutoFocusFinished(IPreCaptureAutoFocusHandler sender, boolean success) {
			// start capturing when status is Starting
			if (isContinuousAFSupported.getValue() && sender == mPreCaptureAutoFocusHandler
					&& takingPictureState.isValueEquals(TakingPictureState.Starting)
					&& mCurrentPhotoCaptureHandle != null) {
				LOG.V("CameraThread", "onAutoFocusFinished() - Take picture");
				takePictureInternal(mCurrentPhotoCaptureHandle, false, true);
			}
		}
	};

    Handle m_HandleStartPreview = null;

}
