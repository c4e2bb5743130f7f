/*
 * Takes HDR pictures on the camera thread. MSG_ENTER_HDR clears color and GPU effects and switches
 * to the "hdr" scene, and takePicture refuses to capture until that has run. takePicture stores
 * the capture handle and starts the driver capture. Its shutter and JPEG callbacks re-post
 * themselves to the camera thread, where they play the shutter sound, raise events, notify HdrUI
 * and queue the image for saving. m_CaptureHandle is shared by every path and marks the capture in
 * flight, so stale callbacks, timeouts and cancels can be told apart.
 */
package com.htc.camera2.component;

import android.hardware.Camera;
import android.os.Message;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.DriverCallBackEventArgs;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.LOG;
import com.htc.camera2.PictureInfo;
import com.htc.camera2.R;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.effect.IEffectController;
import com.htc.camera2.effect.ISceneController;
import com.htc.camera2.imaging.ImageEventArgs;
import com.htc.camera2.io.SaveImageTask;

import java.util.ArrayList;

/**
 * Takes picture in HDR-effect.
 */
public final class HdrController extends CameraThreadComponent implements IPhotoCaptureHandler
{
	// Messages
	private static final int MSG_UPDATE_UI = 10000;
	private static final int MSG_ENTER_HDR = 10001;
	private static final int MSG_EXIT_HDR = 10002;
	private static final int MSG_RAISE_SHUTTER_EVENT = 10003;
	/**
	 * Posted by onShutterReceived and onPictureReceived when a driver callback arrives off the
	 * camera thread, so the same method runs again on the camera thread.
	 */
	private static final int MSG_ON_SHUTTER_RECEIVED = 10004;
	private static final int MSG_ON_PICTURE_RECEIVED = 10005;
	/**
	 * Posted to this component by takePicture only after the driver call returned without
	 * throwing.
	 */
	private static final int MSG_NOTIFY_UI_IN_CAPTURING = 10016;

	// Private fields
	private CaptureHandle m_CaptureHandle;
	private IEffectController m_EffectController;
	private HdrUI m_HdrUI;
	/**
	 * Set by onEnterHdr and cleared by onExitHdr; while false, takePicture returns false without
	 * touching the driver.
	 */
	private boolean m_IsEntered;
	private IOperationTimeoutController m_TimeoutController;
	/**
	 * Timer started for each API V1 capture; it is stopped when the JPEG arrives, on cancel and on
	 * failure.
	 */
	private Handle m_JpegTimerHandle;
	private final ArrayList<Handle> m_JpegTimeoutTimerHandles = new ArrayList<Handle>();
	/**
	 * Loaded lazily by the first takePicture that needs a shutter sound, then reused for every
	 * later capture.
	 */
	private Handle m_ShutterSoundHandle;

	private ISceneController m_SceneController;

	/**
	 * Looked up on the first capture notification and cached afterwards.
	 */
	private IndicatorsUI m_IndicatorUI = null;

	// Constructor
	public HdrController(CameraThread cameraThread)
	{
		super("HDR Controller", true, cameraThread);
	}


	// Handle message.
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_UPDATE_UI:
				// Until this message arrives m_HdrUI is null, and most UI notifications are
				// skipped or only logged.
				m_HdrUI = (HdrUI)msg.obj;
				break;

			case MSG_ENTER_HDR:
				this.onEnterHdr(msg.arg1);
				break;
			case MSG_EXIT_HDR:
				this.onExitHdr(msg.arg1);
				break;
			case MSG_RAISE_SHUTTER_EVENT:
				getCameraThread().raiseShutterEvent(m_CaptureHandle);
				break;
			case MSG_ON_SHUTTER_RECEIVED:
				this.onShutterReceived((CaptureHandle) msg.obj);
				break;
			case MSG_ON_PICTURE_RECEIVED:
			{
				// Array order is {PictureInfo, CaptureHandle}, matching how onPictureReceived
				// packs it when re-posting.
				final Object[] obj = (Object[]) msg.obj;
				this.onPictureReceived((PictureInfo) obj[0], (CaptureHandle) obj[1]);
				break;
			}
			case MSG_NOTIFY_UI_IN_CAPTURING:
			{
				CameraController cameracontroller = getCameraController();
				// Only for API V1 in an HdrScene: HdrUI gets its after-capture notice unless the
				// camera type uses a reprocessable capture session, and IndicatorsUI enables its
				// second exposure bar.
				if (cameracontroller != null && cameracontroller.getCameraAPI().equals(CameraAPI.V1))
				{
					if (getCameraActivity().currentScene.getValue() instanceof HdrScene)
					{
						if (m_HdrUI !=null && !FeatureConfig.isEnableReprocessableCaptureSession(getCameraType()))
						{
							LOG.V(TAG, "show Hdr Nofify UI !");
							sendMessage(m_HdrUI, MSG_AFTER_TAKE_PICTURE, true);
						}

						if (m_IndicatorUI == null)
						{
							m_IndicatorUI = getUIComponent(IndicatorsUI.class);
						}
						if (m_IndicatorUI != null)
							sendMessage(m_IndicatorUI, MSG_IndicatorsUI_ENABLE_SEC_EXPOSURE_BAR, true);
					}
				}
			}
			break;

			default:
				super.handleMessage(msg);
				break;
		}
	}


	// onInitialize
	@Override
	protected void initializeOverride()
	{
		// Either lookup may yield null; onEnterHdr checks both before use.
		super.initializeOverride();

		// find component
		m_EffectController = this.getCameraThreadComponent(IEffectController.class);
		m_SceneController = this.getCameraThreadComponent(ISceneController.class);
	}

	public static final boolean isSupported(HTCCamera cameraActivity)
	{
		// Supported for any non-null activity that is not in service mode.
		return cameraActivity != null && !cameraActivity.isServiceMode();
	}


	// Clear effects and switch to HDR scene
	private void onEnterHdr(int messageId)
	{

		// Repeated enter messages do nothing; effects are cleared only on the first entry after an
		// exit.
		if(!m_IsEntered)
		{
			m_IsEntered = true;

			if (m_EffectController != null)
			{
				// clear color and GPU effects
				m_EffectController.setColorEffect(null, false);
				m_EffectController.setGpuEffect(null);
			}

			if (m_SceneController != null)
			{
				m_SceneController.setScene("hdr");
				LOG.V(TAG,"onEnterHdr() - setScene = HDR");
			}
		}

	}


	// Leave HDR state
	private void onExitHdr(int messageId)
	{

		// Only the flag is reset; the scene and effects are left as they are.
		if(m_IsEntered)
			m_IsEntered = false;

	}


	// HdrUI messages
	private static final int MSG_PROCESSING_PHOTO = 1;
	/**
	 * MSG_PHOTO_PROCESSED carries Object[]{handle, success flag}; false is sent only on timeout
	 * and on a failed driver call.
	 */
	private static final int MSG_PHOTO_PROCESSED = 2;
	private static final int MSG_GRAY_OUT_UI = 3;
	private static final int MSG_AFTER_TAKE_PICTURE = 10020;
	// IndicatorsUI messages
	private static final int MSG_IndicatorsUI_ENABLE_SEC_EXPOSURE_BAR = 6;


	@Override
	public boolean takePicture(final CaptureHandle handle, final CameraController cameraController) throws Throwable
	{
		// Stays false if HDR has not been entered; reaching the end after a driver call that did
		// not throw returns true.
		boolean isSuccessful = false;

		if (!m_IsEntered)
			return isSuccessful;

		CameraThread cameraThread = getCameraThread();
		if(cameraThread.isShutterSoundNeeded())
		{
			IAudioManager audioManager = getCameraThreadComponent(IAudioManager.class);
			// Which raw sound resource is loaded depends on the two FeatureConfig flags; the load
			// happens once per controller.
			if (audioManager != null && m_ShutterSoundHandle == null)
			{
				// load shutter sound
				if (FeatureConfig.isUseSense5PlusCaptureSound() && FeatureConfig.forceSutterSound())
					m_ShutterSoundHandle = audioManager.loadSoundToMemory(R.raw.camera_hdr_5_plus);
				else
					m_ShutterSoundHandle = audioManager.loadSoundToMemory(R.raw.camera_hdr);
			}
		}


		// find operation timeout controller
		if (m_TimeoutController == null)
			m_TimeoutController = getCameraThreadComponent(IOperationTimeoutController.class);
		// Only API V1 captures get the 20000 ms JPEG timeout. On expiry the callback clears the
		// handle, lets the camera thread handle the common timeout and reports failure to HdrUI.
		if (m_TimeoutController != null && cameraController.getCameraAPI().equals(CameraAPI.V1))
		{
			m_JpegTimerHandle = m_TimeoutController.startTimer("HDR JPEG call-back", 20000, new IOperationTimeoutController.TimeoutCallback()
			{
				@Override
				public void onTimeout(Handle timerHandle, String name, long startTime, long timeout, Object state)
				{
					LOG.E(TAG, "JPEG call-back timeout");

					// reset capture handle
					m_CaptureHandle = null;

					cameraThread.handleCommonCallbackTimeout("HDR JPEG");

					// notify UI
					if (m_HdrUI != null)
						sendMessage(m_HdrUI, MSG_PHOTO_PROCESSED, 0, 0, new Object[]{handle, false});
					else
						LOG.E(TAG, "No UI to notify MSG_PHOTO_PROCESSED");
				}
			}, this, null);
		}

		// take picture
        LOG.V(TAG, "Take picture");
		try
		{
			if (FeatureConfig.IsShowGrayOutUIForHDRCapturing())
				sendMessage(m_HdrUI, MSG_GRAY_OUT_UI, 0, 0, true);

			// Stored before the driver call so that callbacks fired during or right after it match
			// this handle.
			m_CaptureHandle = handle;
			// Callbacks may come from another thread and are re-posted to the camera thread. The
			// postview callback is passed only when the activity needs an action screen.
			cameraController.takePicture(
					new CameraController.ShutterCallback()
					{
						@Override
						public void onShutter(boolean bCaptureReject)
						{
							// notify UI in camera-thread
							onShutterReceived(handle);
						}
					},
					null,
					getCameraActivity().needsActionScreen() ? m_PostviewCallback : null,
					new CameraController.PictureCallback()
					{
						@Override
						public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController)
						{
							// get JPEG data in camera-thread
							onPictureReceived(pictureInfo, handle);
						}
					}, null, handle
			);

			isSuccessful = true;

		} catch (Throwable ex)
		{
			// cancel gray-out message.
			if (m_HdrUI != null)
				m_HdrUI.getHandler().removeMessages(MSG_GRAY_OUT_UI);

			// notify UI.
			if (m_HdrUI != null)
				sendMessage(m_HdrUI, MSG_PHOTO_PROCESSED, 0, 0, new Object[]{handle, false});

			// reset capture handle
			m_CaptureHandle = null;

			// stop timeout timer
			if (m_TimeoutController != null)
			{
				if (m_JpegTimerHandle != null)
				{
					m_TimeoutController.stopTimer(m_JpegTimerHandle);
					m_JpegTimerHandle = null;
				}

				if (m_JpegTimeoutTimerHandles != null && !m_JpegTimeoutTimerHandles.isEmpty())
				{
					// stop timer
					Handle hdrHandle = m_JpegTimeoutTimerHandles.remove(m_JpegTimeoutTimerHandles.size() - 1);
					m_TimeoutController.stopTimer(hdrHandle);
				}
			}

			throw ex;
		}

		// notify UI in camera-thread
		sendMessage(this, MSG_NOTIFY_UI_IN_CAPTURING, true);

		return isSuccessful;

	}


	// Called when shutter is received.
	// guarded by Camera-thread.
	private void onShutterReceived(CaptureHandle captureHandle)
	{
		// called by camera-agent
		if (Thread.currentThread() != getCameraThread())
		{
			sendMessage(this, MSG_ON_SHUTTER_RECEIVED, 0, 0, captureHandle);
			return;
		}

		// check capture handle
		if (m_CaptureHandle != captureHandle)
		{
			LOG.E(TAG, "Invalid capture handle, ignore shutter call-back");
			return;
		}

		//++[performance log] - Take Picture
		LOG.printPerformanceStartLog("HDR");
		CameraThread cameraThread = getCameraThread();

		IAudioManager audioManager = getCameraThreadComponent(IAudioManager.class);

		CameraController cameracontroller = getCameraController();

		// play shutter sound
		if (cameraThread.isShutterSoundNeeded() && audioManager != null && m_ShutterSoundHandle != null && (cameracontroller == null || cameracontroller.hasAutoFocus() || FeatureTable.current().getBoolean(FeatureTable.PLAY_SHUTTER_SOUND_ON_SHUTTER_CALLBACK_IN_SELFIE_COUNTDOWN, false) || 
				!cameraThread.getCameraActivity().<Boolean>getProperty(HTCCamera.PROPERTY_HAS_SELF_TIMER)) &&
				(cameracontroller == null || cameracontroller.canDisableSystemShutterSound()))
        {
			if (FeatureConfig.forceSutterSound())
				audioManager.playInMemorySound(m_ShutterSoundHandle, 0, true);
			else
				audioManager.playInMemorySound(m_ShutterSoundHandle, 0, false);
        }

		// The shutter event is suppressed only while the self-timer is on and the feature flag is
		// off.
		if(FeatureTable.current().getBoolean(FeatureTable.PLAY_SHUTTER_SOUND_ON_SHUTTER_CALLBACK_IN_SELFIE_COUNTDOWN, false) ||!cameraThread.getCameraActivity().<Boolean>getProperty(HTCCamera.PROPERTY_HAS_SELF_TIMER))
		{
			// raise shutter call-back in camera-thread
			getCameraThread().raiseShutterEvent(captureHandle);
			LOG.V(TAG, "onShutterReceived() - raiseShutterEvent");
		}

		// notify UI
		if (cameracontroller != null && cameracontroller.getCameraAPI().equals(CameraAPI.V2))
		{
			if (cameracontroller.getCaptureSessionType().equals(CaptureSessionType.ReprocessableCaptureSession))
			{
				this.invokeAsync(new Runnable()
				{
					@Override
					public void run()
					{
						if (getCameraController() != null)
							getCameraController().changeAutoExposureLockByTakePicture();

						getCameraThread().endTakePicture(captureHandle);

						if (m_HdrUI != null)
							sendMessage(m_HdrUI, MSG_PHOTO_PROCESSED, 0, 0, new Object[]{captureHandle, true});

					}
				});

			}
		}
		else
		{
			// notify UI
			if (m_HdrUI != null)
				sendMessage(m_HdrUI, MSG_PROCESSING_PHOTO, 0, 0, true);
			else
				LOG.E(TAG, "No UI to notify MSG_PROCESSING_PHOTO");

		}

	}


	// Called when JPEG is received.
	// guarded by Camera-thread.
	private void onPictureReceived(PictureInfo pictureInfo, CaptureHandle handle)
	{
		// called by camera-agent
		if (Thread.currentThread() != getCameraThread())
		{
            LOG.V(TAG, "onPictureReceived() - call from another thread");
			Object[] object = { pictureInfo, handle };
            sendMessage(this, MSG_ON_PICTURE_RECEIVED, 0, 0, object);
            return;
		}

		CameraController cameracontroller = getCameraController();
		// Without a controller the timer is stopped and the picture is dropped with no UI notice
		// or save.
		if(cameracontroller==null)
		{
			LOG.W(TAG,"cameracontroller is null!!");
			if (m_TimeoutController != null && m_JpegTimerHandle != null)
			{
				m_TimeoutController.stopTimer(m_JpegTimerHandle);
				m_JpegTimerHandle = null;
			}
			return;
		}
		else if (cameracontroller.getCameraAPI().equals(CameraAPI.V1))
		{
			// check capture handle
			if (m_CaptureHandle != handle)
			{
				LOG.E(TAG, "Invalid capture handle, ignore JPEG call-back");
				return;
			}

			// reset capture handle
			m_CaptureHandle = null;
		}

		CameraThread cameraThread = this.getCameraThread();

		// raise JPEG call-back event
		this.raiseEvent(EVENT_JPEG_RECEIVED, new DriverCallBackEventArgs(DriverCallBackEventArgs.DriverCallBackType.onPictureTaken));

		//++[performance log] - take picture
		LOG.printPerformanceFinishLog("HDR");

		// stop timeout timer
		if (m_TimeoutController != null && cameracontroller.getCameraAPI().equals(CameraAPI.V1))
		{
			if (m_JpegTimerHandle != null)
			{
				m_TimeoutController.stopTimer(m_JpegTimerHandle);
				m_JpegTimerHandle = null;
			}
		}

		// notify
		if(cameracontroller.getCameraAPI().equals(CameraAPI.V1))
		{
			// notify UI
			if (m_HdrUI !=null)
				sendMessage(m_HdrUI, MSG_PHOTO_PROCESSED, 0,0,new Object[]{handle,true});
			else
				LOG.E(TAG,"No UI to notify MSG_PHOTO_PROCESSED");
			// notify camera activity
			cameraThread.endTakePicture(handle);

			// create and enqueue save-image task
			SaveImageTask task = new SaveImageTask(cameraThread, pictureInfo.data);
			task.captureHandle = handle;
			cameraThread.saveImage(task);
		}
		else
		{
			if (cameracontroller.getCaptureSessionType().equals(CaptureSessionType.ReprocessableCaptureSession))
			{
				// A missing handle is only logged; the task is still created and queued.
				if (pictureInfo.captureHandle == null)
				{
					LOG.E(TAG, "pictureInfo.captureHandle is null");
				}

				// record data for re-process from capture result
				SaveImageTask task = new SaveImageTask(cameraThread, pictureInfo.captureHandle, pictureInfo.data, pictureInfo.tagId);
				task.setJpegTimeStamp(pictureInfo.jpegTimestamp);

				// create and enqueue save-image task
				cameraThread.saveImage(task);
			}

		}
		return;

	}


	@Override
	public boolean cancelTakingPicture(CaptureHandle handle, CameraController cameraController)
	{
		// cancel if capture handle is matched
		if (m_CaptureHandle == handle)
		{
            LOG.W(TAG, "cancelTakingPicture()");

			// cancel picture
			cameraController.cancelTakePicture();

			// stop timeout timer
			if (m_JpegTimerHandle != null)
			{
				m_TimeoutController.stopTimer(m_JpegTimerHandle);
				m_JpegTimerHandle = null;
			}

			// notify UI
			if (m_HdrUI !=null)
				sendMessage(m_HdrUI, MSG_PHOTO_PROCESSED, 0, 0, new Object[]{handle,true});
			else
				LOG.E(TAG,"No UI to notify MSG_PHOTO_PROCESSED");

			m_CaptureHandle = null;
			return true;
		}
		else
		{
			LOG.E(TAG, "cancelTakingPicture() - Invalid handle : " + handle + ", current handle : " + m_CaptureHandle);
			return false;
		}
	}


	/**
	 * Wraps postview bytes in the current preview format and size, then recycles the event args
	 * right after raising, so listeners should copy what they need during the event.
	 */
	private final CameraController.PictureCallback m_PostviewCallback = new CameraController.PictureCallback()
	{
		@Override
		public void onPictureTaken(final PictureInfo pictureInfo, final CameraController cameraController)
		{
			final int format = cameraController.getPreviewFormat();
			final Camera.Size size = cameraController.getPreviewSizeParameter();

			// notify post-view data received
			ImageEventArgs e = ImageEventArgs.obtain(format, pictureInfo.data, size.width, size.height);
			HdrController.this.raiseEvent(IPhotoCaptureHandler.EVENT_POSTVIEW_RECEIVED, e);
			e.recycle();
		}
	};

}
