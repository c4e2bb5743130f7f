/*
 * Takes over the photo capture flow on a Camera2 reprocessable capture session, as either a single
 * shot or a continuous burst, with each step running as a message handled on the camera thread.
 * takePicture claims the flow only after enter has run and the taking-picture state allows
 * capture. It then resets the counters and starts the shot that matches PROPERTY_KEY_BURST_MODE.
 * In a burst, each JPEG becomes a SaveBurstImageTask that is held back by one frame in
 * m_PreviousSaveImageTask, so the final frame can be marked as the last media when the burst
 * completes. Save results come back as messages: they build thumbnails, count the saved files and,
 * after the last media store insert, report the count and the last path to the UI. A 30-second
 * timer finishes the activity if that report never arrives.
 */
package com.htc.camera2.component;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Message;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.CloseableHandleReference;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.IThumbnailImageManager;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaProvider;
import com.htc.camera2.PictureInfo;
import com.htc.camera2.R;
import com.htc.camera2.Reference;
import com.htc.camera2.Resolution;
import com.htc.camera2.Scene;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.ThumbnailUtility;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFPath;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.io.SaveJpegImageTask;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class Camera2ContinuousBurstController extends AsyncCameraThreadComponent implements CameraController.PictureCallback, IPhotoCaptureHandler {
	
	/**
	 * Specify current burst mode.
	 */
	public enum BurstMode
	{
		/**
		 * No burst.
		 */
		Unknown,
		/**
		 * Single shot mode.
		 */
		Single,
		/**
		 * Burst shot mode.
		 */
		Burst,
	}
	
	/**
	 * The callback for receiving picture taken event to handle each picture.
	 */
	public interface BurstPictureCallback
	{
		/**
		 * Called when burst picture taken.
		 * @param data Picture data.
		 */
		public void onBurstPictureTaken(byte[] data);
		
		/**
		 * Called when burst picture taken completed.
		 * @param error True if error occurred.
		 */
		public void onBurstPictureTakenCompleted(boolean error);
	}
	
	/**
	 * The callback for receiving shutter event.
	 */
	public interface BurstShutterCallback
	{
		/**
		 * Called when a shutter has been completed.
		 * @param index Burst shot index.
		 */
		public void onBurstShutter(int index);
	}
	
	/**
	 * Specify current burst mode.
	 */
	public static final PropertyKey<BurstMode> PROPERTY_KEY_BURST_MODE = new PropertyKey<BurstMode>(
			"Camera2ContinuousBurstController.BurstMode", BurstMode.class, Camera2ContinuousBurstController.class, 1, BurstMode.Unknown);
	
	/**
	 * One DCF layout is shared by the directory counter search and by every SaveBurstImageTask, so
	 * file paths and the bucket lookup resolve to the same folders.
	 */
	private static final DCFInfo m_DcfInfo = DCFInfo.DEFAULT;
	
	private IAudioManager m_AudioManager;
	/**
	 * Counts the burst frames kept so far. It is the index of the next SaveBurstImageTask and the
	 * count passed to stopTakeBurstShot. It is reset to zero by resetState, takePictureBurstShot
	 * and exit.
	 */
	private int m_BurstShotTakenCounter;
	/**
	 * Set by the taking-picture state callback: true for TakingPicture and Ready, false for every
	 * other state. While it is false, takePicture reports the picture as handled but starts
	 * nothing.
	 */
	private boolean m_CanCapture;
	private CaptureHandle m_CaptureHandle;
	/**
	 * Found once, on the first frame of a burst. Each SaveBurstImageTask copies the current
	 * references when it is built, so every frame of one burst shares the same directory and image
	 * counter.
	 */
	private FileCounter m_DirectoryCounter;
	/**
	 * A non-null value means automatic thumbnail updates are disabled. They are turned back on,
	 * and this field is cleared, in onMediaStoreInsertedCompleted.
	 */
	private Handle m_DisableThumbUpdateHandle;
	/**
	 * Counts consecutive frames dropped while the file writer queue is at least 95% full. Any
	 * frame kept or dropped below that level resets it to zero.
	 */
	private int m_DropJpegDataCount;
	private FileCounter m_ImageCounter;
	private int m_JpegIndex;
	/**
	 * Starts as EMPTY so closeHandle can be called before any suspension exists.
	 * takePictureBurstShot replaces it; pause and stopTakeBurstShotCompleted close it.
	 */
	private CloseableHandleReference m_MediaStoreUpdateSuspendHandleRef = CloseableHandleReference.EMPTY;
	private Path m_LastSavedImageFilePath;
	/**
	 * Set from arg1 of message 10011. If it is zero or less when a burst starts, it becomes 20.
	 */
	private int m_MaxBurstShotCount;
	private int m_Orientation;
	/**
	 * The task for the newest kept burst frame, not yet passed to saveImage. The next kept frame
	 * flushes it, or stopTakeBurstShotCompleted saves it as the last media.
	 */
	private SaveImageTask m_PreviousSaveImageTask;
	/**
	 * Incremented on the camera thread once per file saved. It is the count reported when media
	 * store completion gives no explicit count.
	 */
	private int m_SavedBurstImageCount;
	private int m_ShutterIndex;
	/**
	 * m_ShutterSoundHandle is the sound loaded into memory at initialization.
	 * m_ShutterSoundStreamHandle is kept only for a looping burst sound, so that stopShutterSound
	 * can end it.
	 */
	private Handle m_ShutterSoundHandle;
	private Handle m_ShutterSoundStreamHandle;
	private IThumbnailImageManager m_ThumbnailImageManager;
	private Size m_ThumbnailImageSize;
	private boolean m_IsEntered;
	private boolean m_IsStoppingBurst;
	/**
	 * True from resetState until onMediaStoreInsertedCompleted. While it is false, thumbnails
	 * created by late save results are discarded.
	 */
	private boolean m_IsSavingPhotos;
	/**
	 * Set when takePicture claims the flow. It is cleared once a single or burst shot actually
	 * starts. exit returns early while it is set.
	 */
	private boolean m_HandleTakingPicture;
	/**
	 * True from startTakeBurst until stopTakeBurstShot runs. m_IsStoppingBurst then covers the
	 * time until stopTakeBurstShotCompleted; isReadyToCapture checks both flags.
	 */
	private boolean m_IsTakingBurst;
	private Camera2ContinuousBurstUI m_Camera2ContinuousBurstUI;
	private ICaptureResolutionManager m_ResolutionManager;
	private Size m_PhotoSize;
	private IOperationTimeoutController m_TimeoutController;
	/**
	 * Timer started when a burst is stopped, and stopped when the media store reports completion.
	 */
	private Handle m_SavingBurstPhotoHandle;
	/**
	 * Guarded by locking on the set itself. onMediaSaved adds tasks from the save path, and
	 * handleAsyncMessage drains them.
	 */
	private final Set<SaveBurstImageTask> m_SavedImageTasks = new HashSet<SaveBurstImageTask>();
	/**
	 * Stopped newest-first and then emptied by cancelTakingPicture.
	 */
	private final ArrayList<Handle> m_JpegTimeoutTimerHandles = new ArrayList<Handle>();
	/**
	 * Serializes the body of onBurstShotTaken, which reads and updates the counter and the held
	 * task together.
	 */
	private final Object m_SynchronizeObj = new Object();
	
	/**
	 * Initialize new Camera2ContinuousBurstController.
	 * @param cameraThread Related camera thread.
	 */
	public Camera2ContinuousBurstController(CameraThread cameraThread)
	{
		super("Camera2 Continuous Burst Controller", true, cameraThread);
	}
	
	
	/**
	 * Camera-thread dispatcher. 10001/10002 enter and exit, 10003/10004 start a single or burst
	 * shot, 10010 stops the burst with the current counter, and 10011 sets the maximum from arg1.
	 * 10020/10021 receive picture callbacks posted from other threads. 10025–10028 carry save and
	 * media store results, and 10030 resets on pause. Other codes go to the base class.
	 */
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case 10001:
				this.enter();
				break;
			case 10002:
				this.exit();
				break;
			case 10003:
				this.takePictureSingleShot();
				break;
			case 10004:
				this.takePictureBurstShot();
				break;
			case 10010:
				this.stopTakeBurstShot(m_BurstShotTakenCounter);
				break;
			case 10011:
				m_MaxBurstShotCount = msg.arg1;
				break;
			case 10020:
				this.onPictureTaken((PictureInfo)msg.obj, this.getCameraController());
				break;
			case 10021:
				this.onBurstShotTaken((byte[])msg.obj);
				break;
			// Each saved burst file sends 10025 twice. This camera-thread copy carries only the
			// path and does the counting; the async copy carries the task and goes to
			// handleAsyncMessage for the thumbnail.
			case 10025:
				this.m_SavedBurstImageCount++;
				this.m_LastSavedImageFilePath = (Path)msg.obj;
				break;
			case 10026:
				this.onImageSaveFailed(msg.arg1, (Path)msg.obj);
				break;
			// The payload is {captureHandle, bucketID}. Passing a null count makes
			// onMediaStoreInsertedCompleted report m_SavedBurstImageCount.
			case 10027:
				Object objs2[] = (Object[])msg.obj;
				this.onMediaStoreInsertedCompleted(
						(CaptureHandle)objs2[0],
						null,
						(String)objs2[1]);
				break;
			case 10028:
				Object objs3[] = (Object[])msg.obj;
				this.onThumbnailImageCreated(
						(MediaInfo)objs3[0],
						(Bitmap)objs3[1]);
				break;
			// On pause the mode becomes Unknown, a looping shutter sound is stopped, forced-sound
			// audio focus is released, and any media store suspension is closed. The suspension is
			// closed only when an IMediaFileWriter is present.
			case 10030:
				// camera activity paused, reset mode to unknown
				LOG.V(this.TAG, "Camera activity is onPause(), reset burst mode to unknown");
				this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, BurstMode.Unknown);
				this.stopShutterSound(m_ShutterSoundStreamHandle);
				// release audio focus
				if (m_AudioManager != null && this.getCameraThread().isShutterSoundNeeded()) {
					if(FeatureConfig.forceSutterSound()){
						m_AudioManager.abandonAudioFocus();
					}
				}
					
				IMediaFileWriter mediaFileWriter = this.getCameraThreadComponent(IMediaFileWriter.class);
				if(mediaFileWriter != null)
				{
					if(this.m_MediaStoreUpdateSuspendHandleRef != null)
						this.m_MediaStoreUpdateSuspendHandleRef.closeHandle();
				}
				else
					LOG.E(this.TAG, "No IMediaFileWriter interface");
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	
	/**
	 * Async half of the 10025 pair. The task whose message is handled first is removed from the
	 * set. Any other tasks that finished in the meantime have their raw JPEG data cleared and
	 * their queued messages removed, so they make no thumbnail.
	 */
	@Override
	protected void handleAsyncMessage(Message msg)
	{
		switch(msg.what)
		{
			case 10025:
				final Object objs[] = (Object[])msg.obj;
				SaveBurstImageTask task= (SaveBurstImageTask) objs[0];
				// Holds the same lock that onMediaSaved uses when it adds a task and queues its
				// message, so no task can be cleared between those two steps.
				synchronized(this.m_SavedImageTasks)
				{
					this.m_SavedImageTasks.remove(task);
					for(SaveImageTask t : m_SavedImageTasks) 
						t.clearJpegRawData();
					this.m_SavedImageTasks.clear();
					this.removeAsyncMessages(10025);
				}
				
				// objs[0] still holds its raw data here, because it was removed from the set
				// before the remaining tasks were cleared.
				this.onImageSaved((SaveBurstImageTask)objs[0], (Path)objs[1]);
				break;
			default:
				super.handleAsyncMessage(msg);
				break;
		}
	}
	
	
	/**
	 * Looks up the audio, resolution and timeout components, loads the burst click sound, reads
	 * the thumbnail size and registers the property callbacks. The components looked up here may
	 * be null, and the code checks for that where they are used.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		
		// get component reference
		m_AudioManager = this.getCameraThreadComponent(IAudioManager.class);
		m_ResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
		m_TimeoutController = this.getCameraThreadComponent(IOperationTimeoutController.class);
		
		// load resources
		if(m_AudioManager != null)
		{
			// load shutter sound
			if(FeatureConfig.isUseSense5PlusCaptureSound() && FeatureConfig.forceSutterSound()){
				// Three choices: the 5-plus short click when that sound is enabled and the shutter
				// sound is forced, the long click on low-end devices, and the short click
				// otherwise. Nothing is loaded when there is no audio manager.
				m_ShutterSoundHandle = m_AudioManager.loadSoundToMemory(R.raw.burst_click_short_5_plus);
			}else if (DisplayDevice.isLowEndDevice()) {
				m_ShutterSoundHandle = m_AudioManager.loadSoundToMemory(R.raw.burst_click_long);
			}
			else{
				m_ShutterSoundHandle = m_AudioManager.loadSoundToMemory(R.raw.burst_click_short);
			}
		}
		// Target size for the thumbnails that onImageSaved creates from saved burst frames.
		m_ThumbnailImageSize = new Size(this.getDimension(R.dimen.thumbnail_width), this.getDimension(R.dimen.thumbnail_height));
		
		// setup properties and events
		this.setupPropertyAndEvent();
		
		// Property log
		this.enablePropertyLogs(PROPERTY_KEY_BURST_MODE, 1);
		
	}
	
	
	/**
	 * Dropping these references makes linkToUI and takePicture look the components up again the
	 * next time they are used.
	 */
	@Override
	protected void deinitializeOverride()
	{
		m_Camera2ContinuousBurstUI = null;
		m_ThumbnailImageManager = null;
		super.deinitializeOverride();
	}
	
	
	/**
	 * Setup properties and events.
	 */
	private void setupPropertyAndEvent()
	{
		// add callbacks
		this.addPropertyChangedCallback(PROPERTY_KEY_BURST_MODE, new PropertyChangedCallback<BurstMode>()
		{
			// Acts only on a V2 reprocessable session. When the mode changes from Burst to
			// Unknown, which stopTakeBurstShot does, the looping burst click is stopped.
			@Override
			public void onPropertyChanged(Object object, PropertyKey<BurstMode> propertyKey, PropertyChangeEventArgs<BurstMode> e)
			{
				// Check current camera API
				CameraController cameraController = Camera2ContinuousBurstController.this.getCameraController();
				if(cameraController == null || cameraController.getCameraAPI().equals(CameraAPI.V1) || !cameraController.getCaptureSessionType().equals(CaptureSessionType.ReprocessableCaptureSession))
					return;
				
				// Check mode
				switch(e.newValue)
				{
				case Unknown:
					if(e.oldValue.equals(BurstMode.Burst)){
						// stop looping shutter sound when burst ends
						stopShutterSound(m_ShutterSoundStreamHandle);
					}
					break;
				default:
					break;
				}
			}
		});
		
		this.getCameraThread().takingPictureState.addChangedCallback(
				new com.htc.camera2.property.PropertyChangedCallback<TakingPictureState>() 
				{
					// Keeps m_CanCapture in step with the camera thread's taking-picture state,
					// but only while the controller is entered on a V2 reprocessable session.
					@Override
					public void onPropertyChanged(final Property<TakingPictureState> property, final PropertyChangedEventArgs<TakingPictureState> e)
					{
						if (!m_IsEntered)
						{
							// Take picture flow is not controlled by Burst controller
							return;
						}
						
						CameraController cameraController = Camera2ContinuousBurstController.this.getCameraController();
						if(cameraController == null || cameraController.getCameraAPI().equals(CameraAPI.V1) || !cameraController.getCaptureSessionType().equals(CaptureSessionType.ReprocessableCaptureSession))
						{
							return;
						}
						switch(e.newValue) 
						{
							case TakingPicture:
								m_CanCapture = true;
								switch(getProperty(PROPERTY_KEY_BURST_MODE))
								{
									case Unknown:
										// Inside TakingPicture the mode switch only logs: for
										// Unknown mode it logs when the capture button is not held
										// and no burst is stopping.
										if (!getCameraActivity().isPhotoCaptureButtonPressed.getValue().booleanValue() && !m_IsStoppingBurst) {
											LOG.V(TAG, "Unknown burst mode");
										}
										break;
									case Single:
										break;
									case Burst:	
										break;
								}
								break;
							case Reviewing:
							case Preparing:
							case Starting:
							case Processing:
								m_CanCapture = false;
								break;
							case Ready:
								m_CanCapture = true;
							    break;
							default:
								m_CanCapture = false;
								break;
						}
					}
				});
		
	}
	
	/**
	 * Returns false for a null activity or service mode, when continuous burst is not a supported
	 * feature, or when reprocessable sessions are disabled for the current camera type. Returns
	 * true otherwise.
	 */
	public static final boolean isSupported(HTCCamera cameraActivity)
	{
		if(cameraActivity == null || cameraActivity.isServiceMode())
		{
			return false;
		}
		else if (!FeatureConfig.isSupportContinuousBurstShot())
		{
			return false;
		}
		else if(!FeatureConfig.isEnableReprocessableCaptureSession(cameraActivity.cameraType.getValue()))
		{
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Enter Camera2 Continuous Burst Controller.
	 */
	private void enter()
	{
		// Calling it again has no effect once entered. It requires a controller on CameraAPI V2
		// with a reprocessable session. The entered flag is set before linking the UI and reverted
		// if linking fails. Capture stays off until the state callback next reports TakingPicture
		// or Ready.
		if(m_IsEntered)
			return;
		CameraController cameraController = this.getCameraController();
		if(cameraController != null)
		{
			if(!cameraController.getCameraAPI().equals(CameraAPI.V2))
			{
				LOG.E(this.TAG, "enter() - CameraAPI is not V2, return");
				return;
			}
			else if(!cameraController.getCaptureSessionType().equals(CaptureSessionType.ReprocessableCaptureSession))
			{
				LOG.E(this.TAG, "enter() - CaptureSessionType is not ReprocessableCaptureSession, return");
				return;
			}
		}
		else
		{
			return;
		}
		
		LOG.V(this.TAG, "enter() - Enter Camera2 Continuous Burst Controller");
		
		// initialize
		m_IsEntered = true;
		m_CanCapture = false;
		
		// link to UI
		if(!this.linkToUI())
		{
			m_IsEntered = false;
			LOG.E(this.TAG, "enter() - Cannot link to UI, return");
			return;
		}
	}
	
	
	/**
	 * Exit Camera2 Continuous Burst Controller.
	 */
	private void exit()
	{
		// Uses the same API and session checks as enter, so exit does nothing on other sessions.
		CameraController cameraController = this.getCameraController();
		if(cameraController != null)
		{
			if(!cameraController.getCameraAPI().equals(CameraAPI.V2))
			{
				LOG.E(this.TAG, "exit() - CameraAPI is not V2, return");
				return;
			}
			else if(!cameraController.getCaptureSessionType().equals(CaptureSessionType.ReprocessableCaptureSession))
			{
				LOG.E(this.TAG, "exit() - CaptureSessionType is not ReprocessableCaptureSession, return");
				return;
			}
		}
		else
		{
			return;
		}
		LOG.V(this.TAG, "exit() - Exit Camera2 Continuous Burst Controller");
		
		// Exit is refused while takePicture holds the flow and no shot has started. This keeps the
		// mode and flags unchanged for that pending capture.
		if (m_HandleTakingPicture)
		{
			// cannot exit because still hold control on taking picture flow
			return;
		}
		// reset internal state
		this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, BurstMode.Unknown);
		m_IsEntered = false;
		m_CanCapture = false;
		m_HandleTakingPicture = false;
		m_BurstShotTakenCounter = 0;
		// A burst sets the "scene" parameter to Burst. If the current scene is AutoHdr or Auto,
		// that scene is written back on exit; other scenes are left as they are.
		if (this.getCameraActivity().currentScene.getValue() instanceof AutoHdrScene) {
			cameraController.setCamera2Parameter("scene", Scene.AutoHdr, true);
		}
		else if (this.getCameraActivity().currentScene.getValue() instanceof AutoScene) {
			cameraController.setCamera2Parameter("scene", Scene.Auto, true);
		}
	}
	
	
	/**
	 * Link to UI.
	 * @return True if successfully linked, false if failed.
	 */
	private boolean linkToUI()
	{
		// Finds the UI component by its registered name and caches it. Returns false when there is
		// no activity or no such component, leaving the field null.
		if(m_Camera2ContinuousBurstUI == null)
		{
			HTCCamera cameraActivity = this.getCameraThread().getCameraActivity();
			m_Camera2ContinuousBurstUI = cameraActivity != null ? (Camera2ContinuousBurstUI)cameraActivity.getComponentManager().getComponent("Camera2 Continuous Burst UI") : null;
			if(m_Camera2ContinuousBurstUI == null)
				return false;
		}
		
		return true;
	}
	
	
	/**
	 * Called when a shutter has been completed.
	 */
	private void onShutterReceived(BurstMode burstMode, int index, final boolean bCaptureReject)
	{
		// For Single, the shutter work runs later through invokeAsync. A rejected capture is
		// flagged on the handle; otherwise the click plays once. The AE lock is updated, then the
		// shutter event is raised and the take-picture step ends. Both modes send 10002 to the UI
		// with the mode ordinal as arg1, without waiting for that work. The index is used only in
		// the log.
		switch(burstMode)
		{
			case Single:
				LOG.V(TAG, "onShutterReceived() - Shutter call-back[" + index + "]");
				this.invokeAsync(new Runnable() 
				{
					@Override
					public void run()
					{
						if(bCaptureReject ) {
							m_CaptureHandle.setCaptureReject(true);
						} else {
							playShutterSound(false);
						}
						if(getCameraController() != null)
							getCameraController().changeAutoExposureLockByTakePicture();
						getCameraThread().raiseShutterEvent(m_CaptureHandle);
						getCameraThread().endTakePicture(m_CaptureHandle);
					}
				});
				this.sendMessage(m_Camera2ContinuousBurstUI, 10002, BurstMode.Single.ordinal(), 0, m_CaptureHandle);
				break;
			case Burst:
				LOG.V(TAG, "onShutterReceived() - Shutter call-back: Burst");
				this.sendMessage(m_Camera2ContinuousBurstUI, 10002, BurstMode.Burst.ordinal(), 0, m_CaptureHandle);
				break;
			default:
				LOG.E(this.TAG, "onShutterReceived() - Unknown Burst mode.");
				break;
		}
	}
	
	/**
	 * Single-shot JPEG path. Results are ignored in Burst mode or while a burst is stopping. Calls
	 * from other threads are re-posted as 10020, and that handler passes the current camera
	 * controller. Empty data raises captureFailedEvent with DriverFail. Otherwise the data is
	 * queued for saving unless the picture is marked to skip saving.
	 */
	@Override
	public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController)
	{
		byte[] data = pictureInfo.data;
		
		if (this.getProperty(PROPERTY_KEY_BURST_MODE).equals(BurstMode.Burst))
		{
			LOG.E(this.TAG, "onPictureTaken() - Current mode is Burst, ignore single shot picture taken");
			return;
		} 
		else if (m_IsStoppingBurst)
		{
			LOG.E(this.TAG, "onPictureTaken() - Burst is stopping, ignore");
			return;
		}
		else if (Thread.currentThread() != this.getCameraThread())
		{
			LOG.V(this.TAG, "onPictureTaken() - Called from another thread");
			this.sendMessage(this, 10020, 0, 0, pictureInfo);
			return;
		}

		// release audio focus
		if (m_AudioManager != null && this.getCameraThread().isShutterSoundNeeded()) {
			if(FeatureConfig.forceSutterSound())
				m_AudioManager.abandonAudioFocus();
		}
		
		// check arguments
		if(data == null || data.length == 0)
		{
			// Empty data produces no file. Only the failure event is raised, with the picture's
			// capture handle.
			this.getCameraThread().captureFailedEvent.raise(this, new CaptureEventArgs(pictureInfo.captureHandle, CaptureFailedReason.DriverFail));
			LOG.E(this.TAG, "onPictureTaken() - Jpeg data is null, raise captureFailedEvent: CaptureFailedReason.DriverFail");
			return;
		}
		
		// write to file
		if(!pictureInfo.isSavingImageIgnored)
		{
			SaveImageTask saveImageTask = null;
			// A missing capture handle is logged. Only when tagId is also -1 is the picture
			// dropped without a file.
			if(pictureInfo.captureHandle == null)
			{
				LOG.E(this.TAG, "onPictureTaken() - pictureInfo.captureHandle is null, pictureInfo.tagId: "+pictureInfo.tagId);
				if (pictureInfo.tagId == -1)
					return;
			}
			// Exif info, when present, selects the JPEG task type that takes it; both task types
			// get the JPEG timestamp and go to the camera thread's saveImage.
			if(pictureInfo.exifInfo != null)
				saveImageTask = new SaveJpegImageTask(this.getCameraThread(), pictureInfo.captureHandle, data, pictureInfo.tagId, pictureInfo.exifInfo);
			else
				saveImageTask = new SaveImageTask(this.getCameraThread(), pictureInfo.captureHandle, data, pictureInfo.tagId);
			saveImageTask.setJpegTimeStamp(pictureInfo.jpegTimestamp);
			this.getCameraThread().saveImage(saveImageTask);
		} 
		else
		{
			LOG.V(this.TAG, "onPictureTaken() - isSavingImageIgnored is true");
		}
	}
	
	
	/**
	 * Called when burst shot picture taken.
	 * @param data JPEG data of the picture.
	 */
	private void onBurstShotTaken(byte[] data)
	{
		// Burst frames arriving on another thread are re-posted as 10021. Frames are handled only
		// while the counter is below the maximum.
		if (Thread.currentThread() != this.getCameraThread())
		{
			this.sendMessage(this, 10021, 0, 0, data);
			return;
		}
		synchronized (this.m_SynchronizeObj)
		{
			long currentTimeMs = System.currentTimeMillis();
			SaveImageTask saveImageTask = null;
			if(m_BurstShotTakenCounter < m_MaxBurstShotCount)
			{
				LOG.W(this.TAG, "onBurstShotTaken() - Burst shot picture callback[" + m_BurstShotTakenCounter + "]");
				
				// initialize
				if(m_BurstShotTakenCounter == 0)
				{
					// Directory and image counters are found only for frame 0. If none are
					// available, the burst is stopped before any frame is kept.
					if(!this.findNextDirectoryCounters())
					{
						LOG.E(this.TAG, "onBurstShotTaken() - Cannot find available directory counters, stop take burst shot");
						this.stopTakeBurstShot(m_BurstShotTakenCounter);
						return;
					}
					// The orientation of the first frame is used for every task in this burst and
					// is reported to the UI at completion.
					m_Orientation = ImageUtility.getJpegImageOrientation(data);
				}
				
				// check arguments
				if(data == null || data.length == 0)
				{
					LOG.W(this.TAG, "onBurstShotTaken() - JPEG data is null, stop take burst shot");
					this.stopTakeBurstShot(m_BurstShotTakenCounter);
					return;
				}
				
				// create image save task
				if (m_BurstShotTakenCounter < m_MaxBurstShotCount)
				{
					// check is last picture
					boolean isLastPicture = (m_BurstShotTakenCounter == m_MaxBurstShotCount - 1);
					saveImageTask = new SaveBurstImageTask(this, m_CaptureHandle, m_BurstShotTakenCounter, data, false, m_Orientation);
					
					// disable thumbnail image update
					if(m_DisableThumbUpdateHandle == null && m_ThumbnailImageManager != null)
						m_DisableThumbUpdateHandle = m_ThumbnailImageManager.disableAutoUpdate();
					
					// check file buffer size
					if (saveImageTask.hasJpegRawData() && this.dropJpegData(saveImageTask))
					{
						saveImageTask.clearJpegRawData();
						return;
					}
					
					// flush image save task
					if(m_PreviousSaveImageTask != null)
					{
						this.getCameraThread().saveImage(m_PreviousSaveImageTask);
						m_PreviousSaveImageTask = null;
					}
					// stop take burst shot
					if (isLastPicture)
					{
						// The last frame is held rather than saved, and the reported count
						// includes it. The return skips the counter increment.
						LOG.W(this.TAG, "onBurstShotTaken() - Reach maximum burst shot limitation, stop take burst shot");
						m_PreviousSaveImageTask = saveImageTask;
						this.stopTakeBurstShot(m_BurstShotTakenCounter + 1);
						return;
					}
					
				}
				else
				{
					// reach maximum burst shot limitation
					LOG.W(this.TAG, "onBurstShotTaken() - Reach Maximum burst shot limitation, drop picture");
				}
				
				// record burst shot taken counter
				if(saveImageTask != null && saveImageTask.hasJpegRawData())
				{
					// Only frames that still hold raw data become the held task and advance the
					// counter.
					m_PreviousSaveImageTask = saveImageTask;
					m_BurstShotTakenCounter++;
				}
			}
		}
	}
	
	
	/**
	 * Called when image saved.
	 * @param saveImageTask Image saving task.
	 * @param filePath Saved file path.
	 */
	private void onImageSaved(SaveBurstImageTask saveImageTask, Path filePath)
	{
		// A null path does nothing, and the task's raw data is not cleared. Otherwise a thumbnail
		// is decoded from the in-memory JPEG at the task's image size. If that fails, it is
		// decoded from the saved file.
		LOG.V(this.TAG, "onImageSaved('", (filePath != null ? filePath.getFullPath() : "null"), "')");
		
		// create thumbnail image
		if(filePath != null)
		{
			try
			{
				// create thumbnail image from memory
				byte[] rawData = saveImageTask.getJpegRawData(true);
				// Uses the thumbnail size from initializeOverride. The result is posted as 10028
				// so the thumbnail manager is updated on the camera thread.
				Bitmap thumbnailImage = ThumbnailUtility.createThumbnailImage(rawData, saveImageTask.imageWidth.intValue(), saveImageTask.imageHeight.intValue(), m_ThumbnailImageSize.width, m_ThumbnailImageSize.height);
				if(thumbnailImage == null)
				{
					// create thumbnail image from file
					thumbnailImage = ThumbnailUtility.createThumbnailImage(filePath.getFullPath(), ThumbnailUtility.MediaType.MEDIA_TYPE_IMAGE);
				}
				if(thumbnailImage != null)
				{
					MediaInfo mediaInfo = new MediaInfo(null, filePath, FileFormat.Jpeg, saveImageTask.takenDateTime);
					this.sendMessage(this, 10028, 0, 0, new Object[]{ mediaInfo, thumbnailImage });
				}
				else
				{
					LOG.E(this.TAG, "onImageSaved() - Cannot create thumbnail image");
				}
			}
			catch(Throwable ex)
			{
				LOG.E(this.TAG, "onImageSaved() - Cannot create thumbnail image", ex);
			} 
			finally{
				// Runs whether or not a thumbnail was made, so each saved frame frees its raw JPEG
				// data here.
				saveImageTask.clearJpegRawData();
			}
		}
	}
	
	
	/**
	 * Called when save image failed.
	 * @param index Index of saving image.
	 * @param filePath File path of saving image.
	 */
	private void onImageSaveFailed(int index, Path filePath)
	{
		LOG.E(this.TAG, "onImageSaveFailed() - Index : " + index + ", file path = " + filePath);
	}
	
	
	/**
	 * Called when thumbnail image created.
	 */
	private void onThumbnailImageCreated(MediaInfo mediaInfo, Bitmap thumbnailImage)
	{
		LOG.V(this.TAG, "onThumbnailImageCreated()");
		try 
		{
			// Once the media store has reported completion, late thumbnails are dropped. The
			// bitmap is recycled after the update call returns, and also when it is skipped.
			if(!m_IsSavingPhotos)
				return;
			else if(m_ThumbnailImageManager != null)
				m_ThumbnailImageManager.updateThumbnailImageDirectly(mediaInfo, thumbnailImage);
			else
				LOG.E(this.TAG, "onThumbnailImageCreated() - No IThumbnailImageManager interface");
		} 
		finally
		{
			// release thumbnail bitmap
			if(thumbnailImage != null){
				thumbnailImage.recycle();
			}
		}
	}
	
	// Called when media store updating completed.
	private void onMediaStoreInsertedCompleted(CaptureHandle captureHandle, Integer photoCount, String bucketID)
	{
		// A null count comes from the 10027 message and from the save timeout; both report the
		// number of files counted by message 10025.
		if (photoCount == null) 
			photoCount = Integer.valueOf(m_SavedBurstImageCount);
		LOG.V(this.TAG, "onMediaStoreInsertedCompleted(", photoCount, ", ", bucketID, ")");
		LOG.V(this.TAG, "onMediaStoreInsertedCompleted() - Last file path : ", m_LastSavedImageFilePath);
		// Ends the save phase: thumbnail auto update is re-enabled and the save timeout is
		// cancelled. Then 10004 goes to the UI with the count as arg1 and {handle, bucketID, last
		// path, orientation}.
		m_IsSavingPhotos = false;
		
		// enable thumbnail image update
		if(m_DisableThumbUpdateHandle != null && m_ThumbnailImageManager != null)
		{
			m_ThumbnailImageManager.enableAutoUpdate(m_DisableThumbUpdateHandle);
			m_DisableThumbUpdateHandle = null;
		}
		
		// When this runs from the save timeout, the timer is stopped here after it has already
		// fired.
		if(m_SavingBurstPhotoHandle!=null && m_TimeoutController != null)
		{
			m_TimeoutController.stopTimer(m_SavingBurstPhotoHandle);
			m_SavingBurstPhotoHandle = null;
		}
		
		// finish update media store
		if(m_Camera2ContinuousBurstUI != null) 
			this.sendMessage(m_Camera2ContinuousBurstUI, 10004, photoCount, 0, new Object[]{ captureHandle, bucketID, m_LastSavedImageFilePath, m_Orientation});
		else 
			LOG.E(this.TAG, "onMediaStoreInsertedCompleted() - No UI to notify");
	}
	
	
	/**
	 * Only the capture handle currently held can be cancelled. JPEG timeout timers are stopped
	 * newest-first, then a result with no picture data is fed through the path of the current
	 * mode. In Single mode onPictureTaken raises the failure event. In Burst mode the null frame
	 * stops the burst when the counter is still below the maximum. Returns true for a matching
	 * handle even in Unknown mode.
	 */
	@Override
	public boolean cancelTakingPicture(CaptureHandle captureHandle, CameraController cameraController) throws Throwable
	{
		if (captureHandle == null)
			return false;
	   
		if(captureHandle != m_CaptureHandle)
		{
			LOG.E(TAG, "handle is not equal , handle = "+captureHandle.name);
			return false;
		}
		 LOG.W(this.TAG, "cancelTakingPicture()");
	    
		// Stopping the timers first keeps a JPEG timeout from running after the cancel.
		if(this.m_TimeoutController != null && !this.m_JpegTimeoutTimerHandles.isEmpty())
		{
			// stop timer
			for(int i = m_JpegTimeoutTimerHandles.size() - 1 ; i >= 0 ; i--)
			{
				LOG.V(this.TAG, "stopTimer [" + i + "]");
				this.m_TimeoutController.stopTimer(m_JpegTimeoutTimerHandles.get(i));
			}
			this.m_JpegTimeoutTimerHandles.clear();
		}
	    
		if(this.getProperty(PROPERTY_KEY_BURST_MODE).equals(BurstMode.Single))
		{
			// handle as single shot picture callback
			this.onPictureTaken(new PictureInfo(null, -1, captureHandle), cameraController);
		}
		else if(this.getProperty(PROPERTY_KEY_BURST_MODE).equals(BurstMode.Burst))
		{
			// handle as burst shot picture callback
			this.onBurstShotTaken(null);
		}

		return true;
	}
	
	
	/**
	 * Returns false, so that other handlers are used, unless this is a V2 reprocessable session
	 * and enter has run. When capture is not allowed it returns true without starting a shot.
	 * Otherwise it claims the flow, resets the counters, requests forced-sound audio focus, caches
	 * the photo size and the handle, and starts the shot that matches the current mode. In Unknown
	 * mode nothing starts and the claim stays set. The cameraController argument must be non-null.
	 */
	@Override
	public boolean takePicture(final CaptureHandle captureHandle, final CameraController cameraController) throws Throwable
	{
		// check current camera API
		if(!cameraController.getCameraAPI().equals(CameraAPI.V2) || !cameraController.getCaptureSessionType().equals(CaptureSessionType.ReprocessableCaptureSession) || !m_IsEntered)
			return false;
		// check can capture
		else if(!m_CanCapture)
			return true;
		else 
			LOG.W(this.TAG, "takePicture() - Get taking picture process control by Camera2ContinuousBurstController");
		
		
		// hold control on taking picture flow
		m_HandleTakingPicture = true;
		
		// initialize
		this.resetState();
		
		// request audio focus to play shutter sound
		if (this.getCameraThread().isShutterSoundNeeded() && FeatureConfig.forceSutterSound() && m_AudioManager != null)
			m_AudioManager.requestAudioFocus();
		// The thumbnail manager is looked up at capture time and kept. deinitializeOverride clears
		// it, so it is looked up again later.
		if(m_ThumbnailImageManager == null)
		{
			m_ThumbnailImageManager = this.getCameraThreadComponent(IThumbnailImageManager.class);
			if(m_ThumbnailImageManager == null)
				LOG.W(this.TAG, "takePicture() - Cannot find IThumbnailImageManager interface");
		}
		if(m_ResolutionManager != null)
		{
			Resolution photoResolution = m_ResolutionManager.photoResolution.getValue();
			if (photoResolution != null)
				m_PhotoSize = new Size(photoResolution.getWidth(), photoResolution.getHeight());
			else
			{
				LOG.E(this.TAG, "takePicture() - No photo resolution");
				m_PhotoSize = null;
			}
		}
		else
		{
			LOG.E(this.TAG, "takePicture() - No ICaptureResolutionManager interface");
			m_PhotoSize = null;
		}
		// Stored before the shot starts, because the shutter, save, stop and timeout paths all
		// read m_CaptureHandle.
		m_CaptureHandle = captureHandle;
		
		if(this.getProperty(PROPERTY_KEY_BURST_MODE).equals(BurstMode.Single)) 
		{
			// take next single shot 
			this.takePictureSingleShot();
		}
		else if(this.getProperty(PROPERTY_KEY_BURST_MODE).equals(BurstMode.Burst)) 
		{
			// start take picture burst
			this.takePictureBurstShot();
		}
		
		return true;
	}
	
	/**
	 * Take picture single shot.
	 */
	private void takePictureSingleShot()
	{
		// When capture is blocked, the mode is still set to Single, so a later takePicture starts
		// a single shot.
		if (!m_CanCapture) 
		{
			LOG.E(TAG, "takePictureSingleShot() - Cannot take picture now");
			this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, BurstMode.Single);
			return;
		}
		else if (m_IsStoppingBurst || (!this.getCameraThread().takingPictureState.equals(TakingPictureState.TakingPicture))) 
		{
			LOG.E(TAG, "takePictureSingleShot() - Cannot take picture now");
			this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, BurstMode.Single);
			return;
		}
		
		LOG.W(TAG, "takePictureSingleShot() - Handle : " + m_CaptureHandle.name + " [" + m_CaptureHandle.hashCode() + "]");
		
		// set single shot mode
		this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, BurstMode.Single);
		// Releasing the claim here lets exit run even while the single shot is in flight.
		m_HandleTakingPicture = false;
		
		// use Camera2 API take single shot
		CameraController cameraController = this.getCameraController();
		if(cameraController != null)
		{
			// The shutter callback routes to onShutterReceived as Single with index 0. This
			// controller is the picture callback, so the JPEG arrives in onPictureTaken.
			cameraController.takePicture(
							new CameraController.ShutterCallback() {
									@Override
									public void onShutter(boolean bCaptureReject) {
										onShutterReceived(BurstMode.Single, 0, bCaptureReject); 
									}
								}, 
							null,
							null, 
							Camera2ContinuousBurstController.this, 
			                null, 
							m_CaptureHandle);
		}
	}
	
	
	/**
	 * Start take picture burst shot.
	 */
	private void takePictureBurstShot()
	{
		// check argument
		if(!m_CanCapture)
		{
			// As with single shots, a blocked start still records Burst, so the next takePicture
			// starts a burst.
			LOG.E(this.TAG, "takePictureBurstShot() - Cannot take picture now");
			this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, BurstMode.Burst);
			return;
		}
		LOG.W(this.TAG, "takePictureBurstShot() - Maximum burst number: " + m_MaxBurstShotCount);
		
		// set burst shot mode
		this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, BurstMode.Burst);
		m_HandleTakingPicture = false;
		m_BurstShotTakenCounter = 0;
		// A maximum of zero or less, for example when no 10011 message was received, falls back to
		// 20 frames.
		if(m_MaxBurstShotCount <= 0)
		{
			m_MaxBurstShotCount = 20;	// set default value
			LOG.E(this.TAG, "takePictureBurstShot() - Unknown maximum burst shot count, set to default: " + m_MaxBurstShotCount);
		}
		
		// check camera controller
		CameraController cameraController = this.getCameraController();
		// The burst scene set here stays until exit restores the Auto or AutoHdr scene.
		if(cameraController != null) cameraController.setCamera2Parameter("scene", Scene.Burst, true);
		
		// reset saving task
		if(m_PreviousSaveImageTask != null && m_PreviousSaveImageTask.hasJpegRawData())
		{
			// A task left over from an earlier burst has its data freed and is dropped, so it is
			// never saved into this burst.
			m_PreviousSaveImageTask.clearJpegRawData();
			m_PreviousSaveImageTask = null;
		}
		// suspend media store updating
		IMediaFileWriter mediaFileWriter = this.getCameraThreadComponent(IMediaFileWriter.class);
		// Any earlier suspension is closed before a new one is taken, so only one is held.
		// stopTakeBurstShotCompleted or pause resumes media store updating.
		if(mediaFileWriter != null)
		{
			// release previous suspension before suspending again
			this.m_MediaStoreUpdateSuspendHandleRef.closeHandle();
			this.m_MediaStoreUpdateSuspendHandleRef = new CloseableHandleReference(mediaFileWriter.suspendUpdatingMediaStore());
		}
		else
			LOG.E(this.TAG, "takePictureBurstShot() - No IMediaFileWriter interface");
		// start take picture burst
		if(cameraController != null)
		{
			// The burst flag and the looping click start only when a controller exists to run the
			// burst.
			cameraController.startTakeBurst(m_BurstShutterCallback, m_BurstPictureCallback);
			m_IsTakingBurst = true;
			this.playShutterSound(true);
		}
	}
	
	
	/**
	 * Stop take burst shot.
	 * @param burstPhotoTakenCount Burst shot count.
	 */
	private void stopTakeBurstShot(int burstPhotoTakenCount)
	{
		// Three cases. While already stopping, it only stops the click and releases forced-sound
		// audio focus. When no burst is running, a zero count falls back to a single shot.
		// Otherwise it begins the stop.
		if(this.m_IsStoppingBurst)
		{
			LOG.V(this.TAG, "stopTakeBurstShot() - Already stopping burst");
			stopShutterSound(m_ShutterSoundStreamHandle);
			// release audio focus
			if (m_AudioManager != null && this.getCameraThread().isShutterSoundNeeded()) {
				if(FeatureConfig.forceSutterSound())
					m_AudioManager.abandonAudioFocus();
			}
		}
		else if(!m_IsTakingBurst)
		{
			LOG.E(this.TAG, "stopTakeBurstShot() - Cannot stop take burst shot due to wrong status, Burst picture taken count: " + burstPhotoTakenCount);
			if(burstPhotoTakenCount == 0)
			{
				// change to single shot
				this.takePictureSingleShot();
			}
		}
		else
		{
			// Reaching the limit passes the counter plus the held final frame. With a
			// maximum of 20, the counter is 19 and 20 is reported.
			int burstCount = burstPhotoTakenCount;
			LOG.V(this.TAG, "stopTakeBurstShot() - Burst count: " + burstCount);
			// Sets the stopping flag before the mode change, so picture callbacks arriving
			// meanwhile are ignored by onPictureTaken. Changing the mode from Burst to Unknown
			// fires the property callback that stops the looping click.
			m_IsStoppingBurst = true;
			m_IsTakingBurst = false;
			
			// set to unknown burst mode
			this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, BurstMode.Unknown);
			
			// stop burst
			CameraController cameraController = this.getCameraController();
			if(cameraController != null)
				cameraController.stopTakeBurst();
			
			if(this.m_TimeoutController != null)
			{
				// The save timeout gets 30000 ms to finish before the timeout callback ends the
				// activity. The UI then receives 10003 with the frame count as arg1.
				m_SavingBurstPhotoHandle = m_TimeoutController.startTimer("Saving Burst Photo", 30000, m_SavingBurstPhotoTimeoutCallback, this, 0);
			}
			// notify UI for stop burst
			this.sendMessage(m_Camera2ContinuousBurstUI, 10003, burstCount,  0, m_CaptureHandle);
		}
	}
	
	/**
	 * On timeout the burst stop is completed with an error flag and completion is reported to the
	 * UI with an empty bucket ID. Then the camera activity is finished.
	 */
	private final IOperationTimeoutController.TimeoutCallback m_SavingBurstPhotoTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() 
	{
		@Override
		public void onTimeout(Handle timerHandle, String timerName, long startTime, long timeout, Object userState)
		{
			LOG.E(TAG, "Save burst photo timeout");
			stopTakeBurstShotCompleted(true);
			onMediaStoreInsertedCompleted(m_CaptureHandle, null, "");
			LOG.E(TAG, "Save burst photo timeout. Finish camera");
			getCameraActivity().finish();
		}
	};
	
	private void stopTakeBurstShotCompleted(final boolean error)
	{
		// The body runs only on the camera thread; calls from other threads are sent through
		// invokeAsync and checked again.
		if(Thread.currentThread() != this.getCameraThread())
		{
			this.invokeAsync(new Runnable() 
			{	
				@Override
				public void run()
				{
					stopTakeBurstShotCompleted(error);
				}
			});
		}
		else 
		{
			LOG.V(this.TAG, "stopTakeBurstShotCompleted()");
			stopShutterSound(m_ShutterSoundStreamHandle);
			// save last image
			if(m_PreviousSaveImageTask != null)
			{
				// The flag is set before saveImage so that the media store insert of this frame
				// sends 10027. That message leads to onMediaStoreInsertedCompleted and the final
				// report to the UI.
				m_PreviousSaveImageTask.isLastMedia = true;
				this.getCameraThread().saveImage(m_PreviousSaveImageTask);
				m_PreviousSaveImageTask = null;
			}
			// resume media store updating
			m_MediaStoreUpdateSuspendHandleRef.closeHandle();
			// Media store updating resumes and the take-picture step ends for the held handle.
			// Only after that are the stopping flag and mode cleared.
			this.getCameraThread().endTakePicture(m_CaptureHandle);
			// release audio focus
			if (m_AudioManager != null && this.getCameraThread().isShutterSoundNeeded()) {
				if(FeatureConfig.forceSutterSound())
					m_AudioManager.abandonAudioFocus();
			}
			m_IsStoppingBurst = false;
			// reset burst mode
			this.setReadOnlyProperty(PROPERTY_KEY_BURST_MODE, BurstMode.Unknown);
			if(error)
			{
				LOG.E(this.TAG, "stopTakeBurstShotCompleted() - error");
			}
		}
	}
	
	
	/**
	 * Play shutter sound.
	 * @param isBurstPlaying True to loop play shutter sound, false to play once.
	 */
	private void playShutterSound(boolean isBurstPlaying)
	{
		// Plays when the camera thread needs a shutter sound or the sound is forced. Burst play
		// loops with -1 and a single shot plays once with 0.
		if(this.getCameraThread().isShutterSoundNeeded() || FeatureConfig.forceSutterSound())
		{
			LOG.V(this.TAG, "playShutterSound(", isBurstPlaying, ")");
			int loop = isBurstPlaying ? -1 : 0;
			if(m_AudioManager != null && m_ShutterSoundHandle != null) 
			{
				// The click plays with no self-timer, with a self-timer on a camera that has
				// autofocus, or when the last trigger was "Auto face Capture".
				if(!this.getCameraActivity().getProperty(HTCCamera.PROPERTY_HAS_SELF_TIMER).booleanValue() ||
				   this.getCameraActivity().getProperty(HTCCamera.PROPERTY_HAS_SELF_TIMER).booleanValue() && this.getCameraController() != null && this.getCameraController().hasAutoFocus() || 
				   this.getCameraActivity().lastTakingPictureTriggerSource.getValue().equals("Auto face Capture"))
				{
					m_ShutterSoundStreamHandle = m_AudioManager.playInMemorySound(m_ShutterSoundHandle, loop, false);
				}
				// Only a burst keeps the stream handle. A single click is not stored, so
				// stopShutterSound cannot cut it short.
				if(!isBurstPlaying)
					m_ShutterSoundStreamHandle = null;
			}
		}
	}
	
	
	/**
	 * Stop shutter sound.
	 * @param soundStreamHandle Sound stream handle to stop.
	 */
	private void stopShutterSound(Handle soundStreamHandle)
	{
		LOG.V(this.TAG, "stopShutterSound(", (soundStreamHandle != null ? soundStreamHandle.name : "null"), ")");
		// A null handle is ignored, so callers may pass the field before any burst sound has
		// played.
		if(soundStreamHandle != null)
			m_AudioManager.stopInMemorySound(soundStreamHandle);
	}
	
	
	/**
	 * Check whether a new capture can start: no burst is being taken or stopped.
	 */
	public boolean isReadyToCapture()
	{
		// False from the start of a burst until stopTakeBurstShotCompleted clears the stopping
		// flag.
		return !m_IsTakingBurst && !m_IsStoppingBurst;
	}
	
	
	/**
	 * Reset state of this controller.
	 */
	private void resetState()
	{
		// Runs at the start of every claimed capture. It clears the per-capture counters and
		// starts the save phase that onMediaStoreInsertedCompleted ends.
		LOG.V(this.TAG, "resetState()");
		
		// reset counter
		m_JpegIndex = 0;
		m_ShutterIndex = 0;
		m_BurstShotTakenCounter = 0;
		m_DropJpegDataCount = 0;
		m_SavedBurstImageCount = 0;
		
		// reset state
		m_IsSavingPhotos = true;
		m_IsStoppingBurst = false;
	}
	
	
	/**
	 * Drop current jpeg data by un-guarantee situation.
	 * @param saveImageTask Saved image task.
	 * @return If true to drop this data, else decide to save this photo
	 */
	private boolean dropJpegData(SaveImageTask saveImageTask)
	{
		// A null task is always dropped. Without a file writer, every frame is kept.
		if(saveImageTask == null)
			return true;
		
		boolean dropCurrent = false;
		IMediaFileWriter fileWriter = this.getCameraThreadComponent(IMediaFileWriter.class);
		if(fileWriter != null)
		{
			long fileBufferCapacity = fileWriter.getMediaQueueCapacity();
			long fileBufferSize = fileWriter.getMediaQueueSize();
			// The queue fill ratio is size divided by capacity in double arithmetic. Size 96 of
			// 100 gives 0.96 and size 85 gives 0.85. With zero capacity, a non-zero size gives
			// Infinity, so the frame is dropped. Zero size gives NaN, which fails both
			// comparisons, so the frame is kept.
			double sizeRatio = (double) fileBufferSize / fileBufferCapacity;
			// At 0.95 or more, each drop adds to the consecutive count. The eighth consecutive
			// drop resets the count and stops the burst, and that frame is still reported as
			// dropped.
			if(sizeRatio >= 0.95f)
			{
				// drop current and consecutive pictures
				dropCurrent = true;
				m_DropJpegDataCount++;
				LOG.W(this.TAG, "dropJpegData() - sizeRatio >= ContinuousBurstController.SIZE_RATIO_DROP_CONSECUTIVE");
				if (m_DropJpegDataCount >= 8)
				{
					// stop take burst shot
					m_DropJpegDataCount = 0;
					this.stopTakeBurstShot(m_BurstShotTakenCounter);
					LOG.W(this.TAG, "dropJpegData() - Reach maximum dropping limitation(8), stop capturing");
				}
			}
			else if (sizeRatio >= 0.8f)
			{
				// drop current but not consecutive pictures
				LOG.W(this.TAG, "dropJpegData() - sizeRatio >= ContinuousBurstController.SIZE_RATIO_DROP_ONE_OF_CONSECUTIVE");
				// Between 0.8 and 0.95 only this frame is dropped. The consecutive count restarts,
				// so the burst is not stopped from this band.
				m_DropJpegDataCount = 0;
				dropCurrent = true;
			}
			else
			{
				// do not drop current and consecutive pictures
				m_DropJpegDataCount = 0;
			}
			
			if(dropCurrent)
			{
				// The percentage keeps two decimals. A ratio of 0.9612 gives (int)9612 / 100 =
				// 96.12.
				LOG.V(this.TAG, "dropJpegData() - File buffer : " + fileBufferSize + "/" + fileBufferCapacity + " (" + ((double)(int)(10000 * sizeRatio) / 100) + "%)");
				LOG.W(this.TAG, "dropJpegData() - Drop current save task");
				return true;
			}
		}
		else
			LOG.E(this.TAG, "dropJpegData() - fileWriter is null");
		return false;
	}
	
	
	/**
	 * Handle JPEG callback timeout.
	 * @param jpegIndex Index of JPEG taken.
	 */
	private void onJpegCallbackTimeout(int jpegIndex)
	{
		// A late JPEG is handled as a picture with no data for the current handle, which goes
		// through the single-shot failure path of onPictureTaken.
		LOG.E(this.TAG, "onJpegCallbackTimeout(" + jpegIndex + ")");
		CameraController cameraController = this.getCameraController();
		if(cameraController != null)
		{
			this.onPictureTaken(new PictureInfo(null, -1, m_CaptureHandle), cameraController);
		}
	}
	
	
	/**
	 * Last time timeout handling for JPEG.
	 */
	private final IOperationTimeoutController.TimeoutCallback m_JpegCallbackTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() 
	{
		@Override
		public void onTimeout(Handle timerHandle, String timerName, long startTime, long timeout, Object userState)
		{
			// userState must be an Integer; a null would fail when unboxed.
			onJpegCallbackTimeout((Integer)userState);
		}
	};
	
	
	/**
	 * Find next available directory and image counters.
	 * @return True if counters are found, false otherwise.
	 */
	private boolean findNextDirectoryCounters()
	{
		// get base directory path
		Reference<Integer> outerCounterRef = new Reference<Integer>();
		Reference<Integer> innerCounterRef = new Reference<Integer>();
		// Asks DCFUtility for the next free directory and file counters under the DCIM path of the
		// current storage. On failure the previous counters are left in place and false is
		// returned.
		if (!DCFUtility.findNextDirAndFileCounters(
				this.getSettings(),
				DCFUtility.getDcimPath(this.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE)),
				m_DcfInfo, 
				FileFormat.Jpeg, 			
				outerCounterRef,
				innerCounterRef))
			return false;
		
		// create file counter
		m_DirectoryCounter = new FileCounter(outerCounterRef.target);
		// The new counters are picked up by each SaveBurstImageTask built after this point.
		m_ImageCounter = new FileCounter(innerCounterRef.target);
		return true;
	}
	
	/**
	 * Burst shutters pass false for capture reject, so in Burst mode they only notify the UI.
	 */
	private final BurstShutterCallback m_BurstShutterCallback = new BurstShutterCallback() {
		@Override
		public void onBurstShutter(int index) { onShutterReceived(BurstMode.Burst, index, false); }
	};
	
	/**
	 * Frames go to onBurstShotTaken. The end of the burst goes to stopTakeBurstShotCompleted,
	 * which saves the held frame.
	 */
	private final BurstPictureCallback m_BurstPictureCallback = new BurstPictureCallback() {
		@Override
		public void onBurstPictureTaken(byte[] data) { onBurstShotTaken(data); }
		@Override
		public void onBurstPictureTakenCompleted(boolean error) { stopTakeBurstShotCompleted(error); } 
	};
	
	
	////////////////////////////////////////////////////////////////////
	//  Nested class of Camera2ContinuousBurstController 
	////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Save burst image task.
	 */
	private static class SaveBurstImageTask extends SaveImageTask
	{
		/**
		 * One frame of a burst. It writes the JPEG with burst XMP metadata into the shared DCF
		 * directory and reports its results back to the controller.
		 */
		private final FileCounter directoryCounter;
		private final FileCounter imageCounter;
		private final int index;
		/**
		 * Static and shared by all tasks: the frame with index 0 replaces it with a fresh random
		 * UUID when saved, and later frames reuse it as their burst ID.
		 */
		private static UUID uuid = UUID.randomUUID();
		
		/**
		 * A weak reference, so pending save tasks do not keep the controller reachable; callbacks
		 * do nothing once it has been collected.
		 */
		private final WeakReference<Camera2ContinuousBurstController> m_Controller;
		
		/**
		 * Initialize SaveImageTask.
		 * @param controller Related ContinuousBurstContoller.
		 * @param captureHandle Handle of capturing.
		 * @param jpegIndex Index of JPEG picture.
		 * @param jpegRawData Raw data of JPEG picture.
		 * @param isLastPicture Is last picture or not.
		 * @param orientation Orientation of the picture.
		 */
		public SaveBurstImageTask(Camera2ContinuousBurstController controller, CaptureHandle captureHandle, int jpegIndex, byte[] jpegRawData, boolean isLastPicture, int orientation)
		{
			// Thumbnails before saving are off by default; the override below creates one only for
			// index 1.
			super(controller.getCameraThread(), captureHandle, jpegRawData);
			this.isLastMedia = isLastPicture;
			this.index = jpegIndex;
			this.dcfInfo = m_DcfInfo;
			// The counters are copied from the controller at construction, so later changes to the
			// controller's counters do not move this frame.
			this.directoryCounter = controller.m_DirectoryCounter;
			this.imageCounter = controller.m_ImageCounter;
			this.prepareThumbnailImage = false;
			this.isSingleShot = false;
			this.orientation = orientation;
			m_Controller = new WeakReference<Camera2ContinuousBurstController>(controller);
		}
		
		
		/**
		 * The name is built from the image counter and the frame index, zero-padded by adding and
		 * then cutting a leading digit. Image counter 42 gives "10042" → "0042", and index 0 gives
		 * "1001" → "001", so the name is IMAG0042_BURST001. The index 1 frame also gets "_COVER".
		 * The padding holds for counters up to 8999 and indexes up to 998.
		 */
		@Override
		protected DCFPath getAvailableFileName() throws IOException
		{
			// get base directory name
			String directoryPath = DCFUtility.getDirectoryPath(this.dcfInfo, this.storage, this.directoryCounter);
			
			// get file name
			String fileName = "IMAG" + String.format(Locale.US, "%d", (10000 + this.imageCounter.mainCounter)).substring(1) 
                       + "_BURST" + String.format(Locale.US, "%d", (1001 + this.index)).substring(1) ;
			if (this.index == 1)
			{
				fileName= fileName + "_COVER";
			}
			
			fileName=fileName+FileFormat.Jpeg.fileNameExtension;
			return new DCFPath(directoryPath, fileName, this.directoryCounter, this.imageCounter);
		}

		/**
		 * Only the index 1 frame, the one named as cover, gets a thumbnail before saving.
		 */
		@Override
		protected Handle onCreateThumbnailImageBeforeSavingMedia(IThumbnailImagePool thumbnailImagePool) 
		{
			return (index == 1)?super.onCreateThumbnailImageBeforeSavingMedia(thumbnailImagePool):null;
		}
		
		@Override
		protected void onMediaSaved(Path filePath)
		{
			Camera2ContinuousBurstController controller = m_Controller.get(); 
			if(controller != null)
			{
				// Adds the task and queues both 10025 messages under one lock: the camera-thread
				// copy counts the file, and the async copy carries the task for its thumbnail.
				synchronized(controller.m_SavedImageTasks)
				{
					// reduce memory usage
					controller.m_SavedImageTasks.add(this);
					controller.sendMessage(controller, 10025, 0, 0, filePath);
					controller.sendAsyncMessage(10025, 0, 0, new Object[]{this, filePath});
				}
			}
		}
		
		
		@Override
		protected void onMediaSaveFailed(Path filePath, Throwable exception)
		{
			Camera2ContinuousBurstController controller = m_Controller.get(); 
			if(controller != null)
			{
				LOG.E(TAG, "onMediaSaveFailed() - filepath=" + filePath);
				// The frame index goes in arg1 for the failure log, and the base class failure
				// handling runs even when the controller is gone.
				controller.sendMessage(controller, 10026, index, 0, filePath);
			}
			super.onMediaSaveFailed(filePath, exception);
		}
		
		// Called when media store data inserted
		@Override 
		protected void onMediaStoreDataInserted(boolean success, MediaInfo mediaInfo)
		{
			// Only the last media sends 10027, whatever the success flag. It needs a live
			// controller with a linked UI.
			if(this.isLastMedia)
			{
				Camera2ContinuousBurstController controller = m_Controller.get(); 
				// notify controller that the last picture is inserted
				if(controller != null && controller.m_Camera2ContinuousBurstUI != null)
				{
					String bucketID = null;
					// The bucket ID is computed from this burst's directory only when continuous
					// burst auto review is on; otherwise the UI gets null.
					if(controller.getSettings().isContinuousBurstAutoReview.getValue().booleanValue()){
						// get bucketID 
						bucketID = String.valueOf(MediaProvider.getBucketID(DCFUtility.getDirectoryName(m_DcfInfo, this.directoryCounter)));
						LOG.V(TAG, "Get bucketID: result="+ bucketID);
					}
					controller.sendMessage(controller, 10027, 0, 0, new Object[]{ this.captureHandle, bucketID } );
				}
			}
		}
		
		
		@Override
		protected boolean onSaveMediaToFile(Path filePath)
		{
			OemXmpBuilder xmpBuilder ;
			InputStream is = null;
			FileOutputStream fos = null;
			// The shared burst ID is updated before the file is opened, so it changes even if this
			// save fails.
			UUID tempUuid = SaveBurstImageTask.uuid;
			if(index == 0){
				tempUuid = UUID.randomUUID();			
			}
			uuid = tempUuid;
			try
			{
				// create file output stream
				fos = new FileOutputStream(filePath.getFullPath());
				
				// get JPEG raw data
				byte[] jpegRawData = this.getJpegRawData(false);
				// The index 1 frame is marked as the primary of the burst in the XMP data.
				xmpBuilder = createXmpBuilder(uuid.toString(), this.index==1);
				XMPMeta xmpMeta = null;
				// An XMP build failure becomes a RuntimeException. The outer catch handles it like
				// any other error: the raw data is cleared and false is returned.
				try {
				    xmpMeta = xmpBuilder.build();
				} catch (XMPException e) {
				    throw new RuntimeException(e);
				}
				// The output file has already been created by FileOutputStream, so a missing JPEG
				// buffer leaves that file behind while false is returned.
				if (jpegRawData == null)
				{
					LOG.E(TAG, "onSaveMediaToFile() - Cannot get JPEG raw data from native buffer");
					return false;
				}
				
				// write to file
				is = new ByteArrayInputStream(jpegRawData);
				// The JPEG bytes are copied to the file with the XMP packet added.
				XmpUtil.writeXMPMeta(is, fos, xmpMeta);
				return true;
			}
			catch(Throwable ex)
			{
				LOG.E(TAG, "onSaveMediaToFile() - Exception occurred while saving image to file", ex);
				this.clearJpegRawData();
				return false;
			}
			finally
			{
				// close file output stream
				FileUtility.closeSilently(fos);
				FileUtility.closeSilently(is);
			}
		}
		
		/**
		 * The index 1 frame gets a different "favorite" value from the other frames of the burst.
		 */
		@Override
	    protected ContentValues prepareMediaStoreValues(Path filePath)
	    {
			ContentValues values = new ContentValues();
			if (this.index != 1)
				values.put("favorite", 0x10); 
			else
				values.put("favorite", 0x30); 
			return values;
	    }
		
	}
	
	
	/**
	 * The burst ID is always set; the primary flag is set only when it is true.
	 */
	private static OemXmpBuilder createXmpBuilder(String BurstId, boolean IsPrimaryInBurst)
	{
		OemXmpBuilder xmpBuilder = new OemXmpBuilder();
		xmpBuilder.setBurstId(BurstId);
		if (IsPrimaryInBurst)
		{
			xmpBuilder.setIsPrimaryInBurst(true);
		}
		return xmpBuilder;
	}
	
	
	
	// register the file name checker
	static
	{
		// Runs when this class is first initialized, so the burst file name checker is registered
		// before any burst task runs.
		ContinuousBurstController.registerBurstFileNameChecker();
	}
}
