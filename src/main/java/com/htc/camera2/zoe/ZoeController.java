/*
 * Runs Zoe capture: one shutter press records a short MP4 clip through MediaRecorder while a burst
 * camera, or repeated snapshots in the simple variant, delivers numbered JPEGs that are saved
 * beside the clip under the same DCF counters. enter and exit switch the mode on the controller's
 * dependency thread, and preview and storage events prepare or release the recorder so one is
 * ready before takePicture. takePicture starts recording and burst shots and takes
 * m_CaptureSemaphore. Shutter, JPEG, timer and focus callbacks then move CaptureMode from Unknown
 * to ShortZoe, LongZoe or Video, or to SingleShot. The stop paths all end in completeCapture,
 * which restores settings, re-prepares the recorder and releases the semaphore, so most steps
 * first check m_CaptureHandle, m_CaptureState and m_IsRecording.
 */
package com.htc.camera2.zoe;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Message;

import com.htc.camera2.AutoFocusEventArgs;
import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HardwarePlatform;
import com.htc.camera2.HtcCallbackEventArgs;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.IRecordingLimitController;
import com.htc.camera2.IRemainingStorageEstimator;
import com.htc.camera2.IThumbnailImageManager;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaRecorderParameters;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.PictureQuality;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.Reference;
import com.htc.camera2.Resolution;
import com.htc.camera2.StopWatch;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.burst.BurstCameraState;
import com.htc.camera2.burst.IBurstCamera;
import com.htc.camera2.component.Component;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.effect.IEffectController;
import com.htc.camera2.effect.ISceneController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.JpegEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFPath;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.io.SaveVideoTask;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib3.media.HtcMediaRecorderUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final class ZoeController extends IZoeController
		implements IPhotoCaptureHandler, IRemainingStorageEstimator
{
	// Types
	private enum CaptureState
	{
		/**
		 * Lifecycle of a capture: the constructor and exitZoeMode set Unavailable, enterZoeMode
		 * and completeCapture set Ready, and takePicture sets Capturing once burst shots (or
		 * simple Zoe) start. stopCapturing moves LongZoe and Video captures to Stopping, and
		 * cancelTakingPicture ends in Canceling. onJpegDataReceived treats Stopping and Canceling
		 * like a last image and stops photo capture on every frame.
		 */
		Unavailable,
		Ready,
		Capturing,
		Stopping,
		Canceling,
	}
	
	/**
	 * Capture mode
	 */
	public enum CaptureMode
	{
		/**
		 * Unknown mode
		 */
		Unknown,
		
		/**
		 * Only take single shot
		 */
		SingleShot,
		
		/**
		 * Short Zoe
		 */
		ShortZoe,
		
		/**
		 * Long Zoe
		 */
		LongZoe,
		
		/**
		 * Video
		 */
		Video,
		
	}
	
	
	/**
	 * JPEG callback receiving order
	 */
	private enum JpegReceivingOrder
	{
		/**
		 * With Sequential the single-shot picture is the T0 frame, so single-shot mode waits for
		 * the T0 index. With SingleShotFirst index 0 is the single-shot picture and one JPEG is
		 * enough. The constructor selects SingleShotFirst.
		 */
		Sequential,
		SingleShotFirst,
	}
	
	
	/**
	 * Represent task which is for saving Zoe image
	 */
	private final class SaveZoeImageTask extends SaveImageTask
	{
		// Fields
		/**
		 * DCF file counter
		 */
		public final FileCounter directoryCounter;
		
		/**
		 * DCF file counter
		 */
		public final FileCounter fileCounter;
		
		/**
		 * Index of this image
		 */
		public final int index;
		
		/**
		 * Marks the cover frame; prepareMediaStoreValues adds its extra media store column only
		 * for this frame, and only when simple Zoe is off.
		 */
		private final boolean isT0;
		
		
		// Constructor
		public SaveZoeImageTask(CameraThread cameraThread, CaptureHandle captureHandle, byte[] jpegRawData, FileCounter dirCounter, FileCounter fileCounter, int index, boolean isT0)
		{
			// Zoe frames are not treated as single shots and skip thumbnail preparation; the
			// controller sets dcfInfo and isLastMedia on the task after construction.
			super(cameraThread, captureHandle, jpegRawData);
			this.directoryCounter = dirCounter;
			this.fileCounter = fileCounter;
			this.index = index;
			this.isSingleShot = false;
			this.isT0 = isT0;
			this.prepareThumbnailImage = false;
		}
		
		
		// Get available file name
		@Override
		protected DCFPath getAvailableFileName() throws IOException
		{
			// Unlike a plain SaveImageTask, the folder and name are built from the directory and
			// file counters handed in by the controller, which takePicture copies from the
			// prepared video path, so the photos share the clip's counters. The frame index is not
			// part of the name built here.
			String directoryPath = DCFUtility.getDirectoryPath(this.dcfInfo, this.storage, this.directoryCounter);
			StringBuilder fileName = new StringBuilder(DCFUtility.getFileName(this.dcfInfo, this.fileCounter, null));
			fileName.append(FileFormat.Jpeg.fileNameExtension);
			return new DCFPath(directoryPath, fileName.toString(), this.directoryCounter, this.fileCounter);
		}
		
		
		// Override media store values template
		@Override
		protected ContentValues prepareMediaStoreValues(Path filePath)
		{
			// Starts from an empty ContentValues, so this override sets no other column; the
			// integer tag is written only for the cover frame and only when
			// FeatureConfig.IsSimpleZoe() is false.
			ContentValues values = new ContentValues();
			if(!FeatureConfig.IsSimpleZoe())
			{
				if(this.isT0)
					values.put("htc_type", Integer.valueOf(2));
			}
			return values;
		}
	}
	
	
	/**
	 * Represent task to save Zoe video.
	 */
	private final class SaveZoeVideoTask extends SaveVideoTask
	{
		// Constructor
		public SaveZoeVideoTask(CameraThread cameraThread)
		{
			super(cameraThread);
		}
		
		
		// Prepare media store values
		@Override
		protected ContentValues prepareMediaStoreValues(Path filePath)
		{
			// The saved clip gets its own integer tag under the same column the cover photo uses,
			// again only outside simple Zoe.
			ContentValues values = new ContentValues();
			if(!FeatureConfig.IsSimpleZoe())
				values.put("htc_type", Integer.valueOf(1));
			return values;
		}
	}
	
	
	// Constants
	static final Duration SHORT_ZOE_CAPTURE_DURATION = Duration.fromSeconds(1);
	/**
	 * Duration for long Zoe capture
	 */
	static final Duration LONG_ZOE_CAPTURE_DURATION = Duration.fromSeconds(3);
	/**
	 * Number of snapshots in one simple Zoe capture; it also sizes the photo budget (count times
	 * one photo) and becomes the expected picture count in simple mode.
	 */
	private static int SIMPLE_ZOE_TRIGGER_CAPTURE_MAX_COUNT = 3;
	
	// Zoe mode flags
	private static final int ZOE_FLAG_SKIP_CHECK_TYPE = 1;
	/**
	 * Flags are bit values combined with OR and tested with AND: SKIP_CHECK_MODE |
	 * NO_RESTART_PREVIEW = 6 lets enterZoeMode skip the Photo-mode check and the preview restart
	 * while still requiring the main camera.
	 */
	private static final int ZOE_FLAG_SKIP_CHECK_MODE = 2;
	private static final int ZOE_FLAG_NO_RESTART_PREVIEW = 4;
	private static final int ZOE_FLAG_NO_CLEAR_EFFECT = 8;
	
	// Messages handled by this controller
	private static final int MSG_ID_BEGIN = 10000;
	/**
	 * Ids from MSG_ID_BEGIN upward are posted to this controller and dispatched in handleMessage;
	 * numbers missing from the sequence have no case here.
	 */
	private static final int MSG_INITIALIZE_UI = MSG_ID_BEGIN + 1;
	private static final int MSG_LONG_ZOE_PRE_STOPPING = MSG_ID_BEGIN + 2;
	private static final int MSG_SHORT_ZOE_END = MSG_ID_BEGIN + 3;
	private static final int MSG_LONG_ZOE_END = MSG_ID_BEGIN + 4;
	static final int MSG_TAKE_SINGLE_SHOT = MSG_ID_BEGIN + 5;
	private static final int MSG_ENTER_ZOE_MODE = MSG_ID_BEGIN + 8;
	private static final int MSG_EXIT_ZOE_MODE = MSG_ID_BEGIN + 9;
	private static final int MSG_SINGLE_SHOT_DONE = MSG_ID_BEGIN + 11;
	private static final int MSG_JPEG_DATA_TIMEOUT = MSG_ID_BEGIN + 12;
	private static final int MSG_RESET_CAPTURE_MODE = MSG_ID_BEGIN + 15;
	private static final int MSG_CHECK_RECORDING_LIMIT = MSG_ID_BEGIN + 20;
	private static final int MSG_PAUSE_RECORDING = MSG_ID_BEGIN + 22;
	private static final int MSG_RESUME_RECORDING = MSG_ID_BEGIN + 23;
	private static final int MSG_VIDEO_SNAPSHOT = MSG_ID_BEGIN + 25;
	private static final int MSG_SIMPLE_ZOE_TAKE_PICTURE = MSG_ID_BEGIN + 26;
	private static final int MSG_SIMPLE_ZOE_STOP_RECORDING = MSG_ID_BEGIN + 27;
	
	// Messages sent to UI
	private static final int MSG_NOTIFY_CAPTURE_STARTED = MSG_ID_BEGIN + 2;
	/**
	 * These ids are sent to m_UI rather than to this controller, so values shared with the
	 * controller's own ids (MSG_ID_BEGIN + 2, for example) are not dispatched by handleMessage
	 * below.
	 */
	private static final int MSG_NOTIFY_CAPTURE_COMPLETED = MSG_ID_BEGIN + 4;
	private static final int MSG_NOTIFY_ENTER_ZOE_MODE_COMPLETED = MSG_ID_BEGIN + 6;
	private static final int MSG_NOTIFY_RECORDING_STOPPED = MSG_ID_BEGIN + 8;
	private static final int MSG_NOTIFY_INTERNAL_ERROR = MSG_ID_BEGIN + 10;
	private static final int MSG_NOTIFY_AUDIO_BUSY = MSG_ID_BEGIN + 11;
	private static final int MSG_CAPTURE_MODE_CHANGED = MSG_ID_BEGIN + 20;
	private static final int MSG_RECORDER_STATE_CHANGED = MSG_ID_BEGIN + 22;
	private static final int MSG_VIDEO_SNAPSHOT_TAKE_PICTURE_STATE_CHANGED = MSG_ID_BEGIN + 23;
	
	// Internal error reasons
	private static final int STOP_REASON_AUDIO_DEVICE_BUSY = 1;
	/**
	 * Reasons travel in arg1 of MSG_NOTIFY_INTERNAL_ERROR; the second one is chosen when the
	 * process holding the audio resource is Kineto_SmartWifi.
	 */
	private static final int STOP_REASON_AUDIO_DEVICE_BUSY_SMARTWIFI = 2;
	
	/**
	 * File counter related information
	 */
	private static final DCFInfo ZOENAMING;
	
	
	// Initializer
	static
	{
		// Registered once when the class loads, so DCFUtility knows the "MEDIA" folder, the "ZOE_"
		// prefix and the counter file names before any Zoe path is built.
		ZOENAMING = new DCFInfo("MEDIA", "ZOE_", "zoe_counter_file", "zoe_counter_filefolder");
		DCFUtility.registerDCFInfo(ZOENAMING);
	}
	
	
	// Private fields
	private IAudioManager m_AudioManager;
	private CaptureState m_CaptureState;
	private CaptureMode m_CaptureMode;
	private Resolution m_PhotoResolution;
	private Resolution m_VideoResolution;
	private ICaptureResolutionManager m_ResolutionManager;
	private Handle m_VideoResolutionProviderHandle;
	/**
	 * One permit: takePicture takes it (waiting up to 3 seconds), completeCapture returns it, and
	 * stopCapturingAndWait takes and returns it at once to block until a running capture
	 * completes.
	 */
	private final Semaphore m_CaptureSemaphore;
	/**
	 * Flash is forced off during a capture; this holds the mode to restore, and completeCapture
	 * restores and clears it.
	 */
	private FlashMode m_OriginalFlashMode;
	private Handle m_ShutterSoundHandle;
	/**
	 * Remembers a rotation change seen while the preview was stopped, so the first preview frame
	 * rebuilds the recorder with the new orientation hint.
	 */
	private boolean m_IsCaptureRotationChanged;
	/**
	 * JPEG count that still belongs to the capture: onJpegDataReceived drops indexes at or past it
	 * and treats index count − 1 as the last image. It is recomputed at start, on the T0 callback,
	 * on mode changes and in stopPhotoCapture.
	 */
	private int m_ExpectedPictureCount;
	private boolean m_IsShutterSoundPlayed;
	
	// Component(s)
	private IBurstCamera m_ZoeCamera;
	private IEffectController m_EffectController;
	private IAutoFocusController m_AutoFocusController;
	private ISceneController m_SceneController;
	
	// Video
	private FileCounter m_DirectoryCounter;
	private FileCounter m_FileCounter;
	/**
	 * Counters found once by prepareMediaRecorder and reused on each re-preparation, so the clip
	 * keeps one name until storage changes, the camera closes, Zoe mode exits or a capture
	 * completes, which null them and force a new search.
	 */
	private FileCounter m_PreparedDirectoryCounter;
	private FileCounter m_PreparedFileCounter;
	/**
	 * Output path of the prepared clip. releaseMediaRecorder deletes the file and its media store
	 * row while this is set, so onRecordingStopped clears it first for a clip that must be kept.
	 */
	private DCFPath m_VideoFilePath;
	/**
	 * Restarted on the first shutter callback; its elapsed time sets the short-Zoe pre-stop delay,
	 * the expected picture count and the saved clip duration.
	 */
	private final StopWatch m_RecordingTimer = new StopWatch();
	private Handle m_VideoSnapshotFocusHandle;
	private Handle m_VideoSnapshotCallbackTimerHandle;
	private IThumbnailImageManager m_ThumbImageManager;
	private IMediaFileWriter m_MediaFileWriter;
	private IOperationTimeoutController m_TimeoutController;
	private CloseableHandle m_MediaStoreUpdateSuspendHandle;
	
	// Picture
	private SaveZoeImageTask m_PrevSaveImageTask;
	
	// Raw data
	private byte[] m_SingleShotJpegRawData;
	private byte[] m_T0JpegRawData;
	
	// Others
	private long m_CaptureStartTime;
	/**
	 * True from a successful MediaRecorder.start() in takePicture until onRecordingStopped;
	 * completeCapture will not finish while it is set.
	 */
	private boolean m_IsRecording;
	private RectF[] m_LatestFocusAreas;
	/**
	 * -1 means the cover (T0) index is unknown. takePicture resets it, the HTC callback or the
	 * index-5 fallback in onJpegDataReceived fills it, and the count formulas assume 5
	 * pre-captured frames while it is -1.
	 */
	private int m_T0JpegIndex = -1;
	
	/**
	 * Bytes reserved by IRecordingLimitController, read in takePicture and added to pending file
	 * sizes in checkRecordingLimitation.
	 */
	private long m_RecordingSafetySpace;
	private IRecordingLimitController m_RecordingLimitController;
	private IAudioManager.ProcessType m_OccupiedAudioResourceProcessType;
	/**
	 * Set when prepareMediaRecorder must warn before m_UI exists; MSG_INITIALIZE_UI sends the
	 * delayed notices and then clears these flags and m_OccupiedAudioResourceProcessType.
	 */
	private boolean m_HasPendingShowKillProcessToastMsg;
	private boolean m_HasPendingShowPrepareFailToastMsg;
	private Handle m_ThumbDisableHandle;
	/**
	 * Set near the end of takePicture and cleared in completeCapture; many handlers use a non-null
	 * value as the test for a capture in progress.
	 */
	private CaptureHandle m_CaptureHandle;
	private int m_JpegIndex;
	private ZoeUI m_UI;
	/**
	 * True from the start of stopRecording until onRecordingStopped; cancelTakingPicture and the
	 * LongZoe branch of setCaptureMode check it so the recorder is not stopped twice.
	 */
	private boolean m_IsStoppingRecording;
	/**
	 * Handle from disabling continuous autofocus when focus is locked in video; completeCapture
	 * passes it back to re-enable autofocus and clears it.
	 */
	private Handle m_CAFDisabledHandle;
	private Size m_ActualPictureSize;
	private JpegReceivingOrder m_JpegReceivingOrder;
	/**
	 * Called when the snapshot JPEG has not arrived within the 10000 ms timer started in
	 * videoSnapshotTakePicture; finishVideoSnapshot returns the snapshot state to Ready or
	 * Preparing.
	 */
	private final IOperationTimeoutController.TimeoutCallback m_VideoSnapshotCallbackTimeoutCallback = new IOperationTimeoutController.TimeoutCallback()
	{
		
		@Override
		public void onTimeout(Handle timerHandle, String tag, long duration, long originalTimeout, Object state)
		{
			finishVideoSnapshot();
		}
	};
	private Location m_location;
	/**
	 * Set by onJpegDataReceived for the final frame, by single-shot saving and by
	 * onZoeCameraStopped; MSG_LONG_ZOE_PRE_STOPPING and stopCapturing read it to decide whether
	 * the recorder can be stopped at once.
	 */
	private boolean m_IsLastImageReceived;
	private MediaRecorder m_Recorder;
	/**
	 * Makes preStopRecording run once per recording; stopRecording leaves the recorder alone until
	 * it is true, and onRecordingStopped and enterZoeMode reset it.
	 */
	private boolean m_CalledPreStopZoeRecording;
	/**
	 * Simple Zoe bookkeeping: the trigger count counts snapshots requested, the captured count
	 * counts JPEGs delivered and doubles as their index in onJpegDataReceived.
	 */
	private int m_nSimpleZoeTriggerCaptureCount = 0;
	private int m_nSimpleZoeCapturedCount = 0;
	/**
	 * Wall-clock start of recording; simple Zoe uses it for the 4000 ms give-up checks and as the
	 * saved clip duration.
	 */
	private long m_StartRecordingTime = 0;
	private int m_nSimpleZoeNextCaptureDelayTime = 0;
	
	
	// Constructor
	ZoeController(CameraThread cameraThread)
	{
		super("Zoe Controller", true, cameraThread, false);
		
		// initialize fields
		this.m_CaptureMode = CaptureMode.Unknown;
		// One permit, so a second capture waits for completeCapture of the first before taking it.
		this.m_CaptureSemaphore = new Semaphore(1);
		this.m_CaptureState = CaptureState.Unavailable;
		this.m_JpegReceivingOrder = JpegReceivingOrder.SingleShotFirst;
	}
	
	
	// Cancel taking Zoe picture
	private void cancelTakingPicture()
	{
		// Cancels with the current handle, so the handle check in the public overload passes; any
		// exception is logged here instead of reaching the message handler or timer that called
		// it.
		try
		{
			this.cancelTakingPicture(this.m_CaptureHandle, this.getCameraController());
		}
		catch(Throwable ex)
		{
			LOG.E(TAG, "cancelTakingPicture() - Fail to cancel taking picture", ex);
		}
	}
	
	
	/**
	 * Cancels only a capture that is Capturing or Stopping with the matching handle; other states
	 * return true since nothing runs, and a wrong handle returns false. Photo capture stops first,
	 * then a live recorder is pre-stopped and stopped with completion, and the state ends as
	 * Canceling.
	 */
	@Override
	public boolean cancelTakingPicture(CaptureHandle handle, CameraController cameraController) throws Throwable
	{
		// check state
		if(!this.isZoeActive.getValue())
		{
			LOG.E(TAG, "cancelTakingPicture() - Zoe mode is not entered");
			return false;
		}
		LOG.W(TAG, "cancelTakingPicture()");
		
		// check state
		switch(this.m_CaptureState)
		{
			case Capturing:
			case Stopping:
				if(this.m_CaptureHandle != handle)
				{
					LOG.E(TAG, "cancelTakingPicture() - Invalid capture handle : " + handle);
					LOG.E(TAG, "cancelTakingPicture() - Expected capture handle : " + this.m_CaptureHandle);
					return false;
				}
				break;
				
			default:
				LOG.W(TAG, "cancelTakingPicture() - Capture state is " + this.m_CaptureState + ", no need to cancel capture");
				return true;
		}
		
		// stop photo capture
		this.stopPhotoCapture();
		
		// stop recorder directly
		if(this.m_IsRecording && !this.m_IsStoppingRecording)
		{
			LOG.W(TAG, "cancelTakingPicture() - Stop recording directly");
			this.preStopRecording();
			this.stopRecording(true);
		}
		
		// change capture state
		LOG.W(TAG, "cancelTakingPicture() - Change capture state to Canceling");
		this.m_CaptureState = CaptureState.Canceling;
		
		// complete
		return true;
	}
	
	
	// Change expected picture count
	private void changeExpectedPictureCount(int pictureCount)
	{
		LOG.V(TAG, "changeExpectedPictureCount(", pictureCount, ")");
		this.m_ExpectedPictureCount = pictureCount;
	}
	
	
	// Check recording limitation
	private void checkRecordingLimitation()
	{
		// check recording limitation controller
		if(this.m_RecordingLimitController == null)
		{
			LOG.E(TAG, "checkRecordingLimitation() - No IRecordingLimitController interface");
			return;
		}
		
		// get remaining recording time
		long reservedSize = this.getCameraThread().getPendingFileSize() + this.m_RecordingSafetySpace;
		Duration recordingTime = this.m_RecordingLimitController.getRemainingRecordingDuration(reservedSize, 1);
		long remainingRecordingSeconds = recordingTime.getSeconds();
		
		// check remaining recording time
		if(remainingRecordingSeconds <= 0)
		{
			LOG.W(TAG, "checkRecordingLimitation() - Space limit reached, stop capturing");
			this.stopCapturing();
		}
		else
		{
			// estimate next checking time
			long checkingDelay;
			// Polls faster near the limit: 60 s left gives (60 / 5) × 1000 = 12000 ms, 12 s gives
			// 500 ms, 8 s gives 100 ms; 0 s or less stops capturing instead of posting.
			if(remainingRecordingSeconds <= 10)
				checkingDelay = 100;
			else if(remainingRecordingSeconds <= 15)
				checkingDelay = 500;
			else
				checkingDelay = (remainingRecordingSeconds / 5) * 1000;
			LOG.V(TAG, "checkRecordingLimitation() - Remaining recording duration is ", recordingTime, ", check limitation ", checkingDelay, "ms later");
			
			// post check message
			this.sendMessage(this, MSG_CHECK_RECORDING_LIMIT, checkingDelay);
		}
	}
	
	// Complete capturing
	private void completeCapture()
	{
		
		// Reached from several paths and finishes only when every guard passes: the burst camera
		// must be Ready or Unavailable, a capture handle must exist and recording must have
		// stopped. Otherwise it returns and a later callback (camera stopped, recording stopped)
		// calls it again.
		if(this.m_ZoeCamera != null)
		{
			switch(this.m_ZoeCamera.burstCameraState.getValue())
			{
			case Ready:
			case Unavailable: break;
			
			default:
				LOG.W(TAG, "completeCapture() - Cannot complete capture, camera state is " + this.m_ZoeCamera.burstCameraState);
				return;
			}
		}
		
		if(this.m_CaptureHandle == null)
		{
			LOG.W(TAG, "completeCapture() - Not capturing");
			return;
		}
		// complete recording first
		if(this.m_IsRecording)
		{
			LOG.W(TAG, "completeCapture() - Complete capture after recording stop");
			return;
		}
		
		LOG.V(TAG, "completeCapture()");
		
		// check saving Zoe image task
		if(this.m_PrevSaveImageTask != null)
		{
			// The held last frame is flushed with isLastMedia so the writer sees the capture's
			// media set as complete.
			LOG.V(TAG, "completeCapture() - Save last photo");
			this.m_PrevSaveImageTask.isLastMedia = true;
			this.getCameraThread().saveImage(this.m_PrevSaveImageTask);
			this.m_PrevSaveImageTask = null;
		}
		
		// restore capture mode
		if(this.isZoeActive.getValue())
		{
			CameraController cameraController = this.getCameraController();
			if(cameraController != null)
			{
				LOG.V(TAG, "completeCapture() - Change capture mode to Zoe");
				// Devices without a "capture-mode-values" parameter are switched through the scene
				// mode instead; exitZoeMode and setupParamsBeforeStartingPreview make the same
				// choice.
				if(cameraController.getStringCameraParameter("capture-mode-values") == null)
					cameraController.setSceneMode("zoe");
				else
					cameraController.setCameraParameter("capture-mode", "zoe");
				cameraController.doSetCameraParameters();
			}
			else
				LOG.E(TAG, "completeCapture() - No camera controller to set capture mode");
		}

		// reset auto-focus
		if(this.m_CAFDisabledHandle != null)
		{
			this.m_AutoFocusController.enableContinuousAutoFocus(this.m_CAFDisabledHandle);
			this.m_CAFDisabledHandle = null;
		}
		
		// update media store
		this.m_MediaStoreUpdateSuspendHandle = CloseableHandle.close(this.m_MediaStoreUpdateSuspendHandle);

		// restore flash mode
		if(this.m_OriginalFlashMode != null)
		{
			LOG.V(TAG, "completeCapture() - Restore flash mode to " + this.m_OriginalFlashMode);
			this.getCameraThread().setFlashMode(this.m_OriginalFlashMode);
			this.m_OriginalFlashMode = null;
		}
		
		// update property
		this.isRecordingMode.setValue(this.propertyOwnerKey, false);
		
		// complete capturing
		this.getCameraThread().endTakePicture(this.m_CaptureHandle);
		
		// clean up
		this.removeMessages(MSG_CHECK_RECORDING_LIMIT);
		// This capture used the prepared counters, so clearing them makes the prepareMediaRecorder
		// call below search for new ones.
		this.m_PreparedDirectoryCounter = null;
		this.m_PreparedFileCounter = null;
		// A recorder is prepared again right away because takePicture fails with InvalidState when
		// m_Recorder is null.
		if(this.isZoeActive.getValue() && this.getCameraController() != null)
		{
			// prepare media recorder
			this.prepareMediaRecorder(false);
		}
		
		// notify UI
		if(this.m_UI != null)
			this.sendMessage(this.m_UI, MSG_NOTIFY_CAPTURE_COMPLETED, 0, 0, this.m_CaptureHandle);
		else
			LOG.E(TAG, "completeCapture() - No UI to notify");
		
		if(this.m_ThumbImageManager != null && this.m_ThumbDisableHandle != null)
		{
			this.m_ThumbImageManager.enableAutoUpdate(this.m_ThumbDisableHandle);
			this.m_ThumbDisableHandle = null;
		}
		
		// Pending timed mode changes from this capture must not fire during the next one.
		this.removeMessages(MSG_SHORT_ZOE_END);
		this.removeMessages(MSG_LONG_ZOE_END);
		this.m_ActualPictureSize = null;
		this.m_CaptureHandle = null;
		this.m_CaptureState = CaptureState.Ready;
		this.m_DirectoryCounter = null;
		this.m_FileCounter = null;
		this.m_IsShutterSoundPlayed = false;
		this.m_RecordingTimer.stop();
		this.m_SingleShotJpegRawData = null;
		this.m_T0JpegRawData = null;
		
		// Going back to Unknown also notifies the UI through setCaptureMode.
		this.setCaptureMode(CaptureMode.Unknown);
		
		// release capture semaphore
		LOG.V(TAG, "completeCapture() - Release capture semaphore");
		// Released last, so stopCapturingAndWait only returns after all of the state above is
		// reset.
		this.m_CaptureSemaphore.release();
	}
	
	
	// Called when de-initializing
	@Override
	protected void deinitializeOverride()
	{
		// Cleared before base deinitialization so no further notices are sent to the old UI.
		this.m_UI = null;
		super.deinitializeOverride();
	}
	
	
	// Enter Zoe mode
	@Override
	public boolean enter(int flags)
	{
		// From another thread the call becomes MSG_ENTER_ZOE_MODE with the flags in arg1; true
		// then only means the message was posted, not that the mode was entered.
		if(!this.isDependencyThread())
		{
			LOG.V(TAG, "enter() - Called from another thread");
			if(this.sendMessage(this, MSG_ENTER_ZOE_MODE, flags, 0, null))
				return true;
			LOG.E(TAG, "enter() - Fail to perform cross-thread operation");
			return false;
		}
		
		return this.enterZoeMode(flags);
	}
	
	
	// Enter Zoe mode
	private boolean enterZoeMode(int flags)
	{
		// Returns true at once when already active. The camera mode and type checks can be skipped
		// with flags; a failed check still sends MSG_NOTIFY_ENTER_ZOE_MODE_COMPLETED to the UI
		// before returning false.
		LOG.V(TAG, "enterZoeMode(", flags, ")");
		
		// check state
		if(this.isZoeActive.getValue())
		{
			LOG.W(TAG, "enterZoeMode() - Zoe mode is already entered");
			return true;
		}
		if((flags & ZOE_FLAG_SKIP_CHECK_MODE) == 0 && this.getCameraMode() != CameraMode.Photo)
		{
			LOG.E(TAG, "enterZoeMode() - Current camera mode is " + this.getCameraMode());
			this.sendMessage(this.m_UI, MSG_NOTIFY_ENTER_ZOE_MODE_COMPLETED);
			return false;
		}
		
		// check type
		if((flags & ZOE_FLAG_SKIP_CHECK_TYPE) == 0 && this.getCameraType() != CameraType.Main)
		{
			LOG.E(TAG, "enterZoeMode() - Current camera type is " + this.getCameraType());
			this.sendMessage(this.m_UI, MSG_NOTIFY_ENTER_ZOE_MODE_COMPLETED);
			return false;
		}
		
		// stop notes recording
		this.getCameraActivity().stopNotesRecording();
		
		// get components
		if(this.m_AudioManager == null)
			this.m_AudioManager = this.getCameraThreadComponent(IAudioManager.class);
		if(this.m_EffectController == null)
			this.m_EffectController = this.getCameraThreadComponent(IEffectController.class);
		if(this.m_SceneController == null)
			this.m_SceneController = this.getCameraThreadComponent(ISceneController.class);
		
		// load shutter sound
		this.invokeAsync(new Runnable()
		{	
			@Override
			public void run()
			{
				// Deferred through invokeAsync so entering does not wait for the sound;
				// takePicture calls loadShutterSound again, which returns at once when the sound
				// is already loaded.
				loadShutterSound();
			}
		});
		
		// clear effect
		if((flags & ZOE_FLAG_NO_CLEAR_EFFECT) == 0)
		{
			// Colour effect, GPU effect and scene are reset without the second argument's extra
			// step unless ZOE_FLAG_NO_CLEAR_EFFECT is set.
			LOG.V(TAG, "enterZoeMode() - Clear effect and scene");
			if(this.m_EffectController  !=null)
			{
				this.m_EffectController.setColorEffect("none", false);
				this.m_EffectController.setGpuEffect(null, false);
			}
			if(this.m_SceneController != null)
				this.m_SceneController.setScene("auto", false);
		}
		
		// mark Zoe mode is active
		this.isZoeActive.setValue(this.propertyOwnerKey, true);
		
		// restart preview only when it is started
		if((flags & ZOE_FLAG_NO_RESTART_PREVIEW) == 0 &&  this.getCameraThread().isPreviewStarted.getValue()){
			this.getCameraThread().restartPreview(null);
		}else{
			LOG.V(TAG, "enterZoeMode() not restart preview. zoeFlag:",flags, " PreviewStarted:",this.getCameraThread().isPreviewStarted.getValue());
			this.getCameraThread().invalidateCameraParameters();
		}
		
		// set state
		this.m_CaptureState = CaptureState.Ready;
		this.m_CalledPreStopZoeRecording = false;
		
		// complete
		return true;
	}

	
	// Calculate remaining photo count
	@Override
	public long estimateRemainingPhotoCount(IStorage storage, long availableBytes)
	{
		// check mode
		if(!this.isZoeActive.getValue())
			return -1;
		
		// get total Zoe photos file size
		long totalPhotoFilesSize = this.getTotalZoePhotoFileSize(null);
		if(totalPhotoFilesSize <= 0)
			return -1;

		// get reserved video size
		if(this.m_RecordingLimitController == null)
			this.m_RecordingLimitController = this.getCameraThreadComponent(IRecordingLimitController.class);
		// reservedSize is 0 when no controller can be found, and the error is logged only in that
		// case.
		long reservedSize = (this.m_RecordingLimitController != null ? this.m_RecordingLimitController.getVideoReservedSize(storage) : 0);
		if(reservedSize == 0 && this.m_RecordingLimitController == null)
			LOG.E(TAG, "estimateRemainingPhotoCount() - No IRecordingLimitController interface");
		
		// calculate total video file size
		long videoBitRate = this.getVideoBitRate(null);
		if(videoBitRate == 0)
			return -1;
		// For a 1920-wide clip the rate is 20,020,000 bit/s, so one second costs 2,502,500 bytes;
		// simple Zoe budgets three seconds, 7,507,500 bytes. -1 from any step means no estimate.
		long totalVideoSize = SHORT_ZOE_CAPTURE_DURATION.getSeconds() * videoBitRate / 8;
		if(FeatureConfig.IsSimpleZoe())
			totalVideoSize = LONG_ZOE_CAPTURE_DURATION.getSeconds() * videoBitRate / 8;

		// Integer division rounds down: 100,000,000 free bytes, 5,000,000 reserved and 12,500,000
		// bytes per Zoe give 7 Zoes.
		return (availableBytes - reservedSize) / (totalPhotoFilesSize + totalVideoSize);
	}
	
	
	@Override
	public long estimateRemainingRecordingSeconds(IStorage storage, long availableBytes)
	{
		// Simple Zoe gives no recording-seconds estimate.
		if(FeatureConfig.IsSimpleZoe())
			return -1;
		
		// check mode
		if(!this.isZoeActive.getValue())
			return -1;
		
		// get total photo size
		long totalPhotoFilesSize = this.getTotalZoePhotoFileSize(null);
		if(totalPhotoFilesSize <= 0)
			return -1;
		
		// get remaining size
		long remainingSize = availableBytes - totalPhotoFilesSize;
		if(remainingSize <= 0)
			return 0;
		
		// get bit-rate
		long videoBitRate = this.getVideoBitRate(null);
		if(videoBitRate == 0)
			return -1;
		
		// A 1280-wide clip uses 12,020,000 bit/s, 1,502,500 bytes per second, so 15,025,000 spare
		// bytes give 10 seconds.
		long bytesPerSecond = videoBitRate / 8;
		return remainingSize / bytesPerSecond;
	}
	
	
	@Override
	public void exit(int flags)
	{
		// Same cross-thread handling as enter, posting MSG_EXIT_ZOE_MODE; the caller gets no
		// result.
		if(!this.isDependencyThread())
		{
			LOG.V(TAG, "exit() - Called from another thread");
			if(!this.sendMessage(this, MSG_EXIT_ZOE_MODE, flags, 0, null))
				LOG.E(TAG, "exit() - Fail to perform cross-thread operation");
		}
		else
			this.exitZoeMode(flags);
	}
	
	
	// Exit Zoe mode
	private void exitZoeMode(int flags)
	{
		LOG.V(TAG, "exitZoeMode(", flags, ")");
		
		// check state
		if(!this.isZoeActive.getValue())
		{
			LOG.W(TAG, "exitZoeMode() - Zoe mode is not entered");
			return;
		}
		// A capture that is not Ready does not block the exit; it is only logged.
		if(this.m_CaptureState != CaptureState.Ready)
			LOG.W(TAG, "exitZoeMode() - Capture state is " + this.m_CaptureState);
		
		// release medial recorder
		this.releaseMediaRecorder();
		this.m_PreparedDirectoryCounter = null;
		this.m_PreparedFileCounter = null;
		
		// update state
		this.m_CaptureState = CaptureState.Unavailable;
		this.m_IsCaptureRotationChanged = false;
		this.isZoeActive.setValue(this.propertyOwnerKey, false);
		
		// change capture mode
		CameraController cameraController = this.getCameraController();
		if(cameraController != null)
		{
			if(cameraController.getStringCameraParameter("capture-mode-values") == null)
				cameraController.setSceneMode("auto");
			else
				cameraController.setCameraParameter("capture-mode", "normal");
			cameraController.doSetCameraParameters();
		}
		
		// restore video resolution provider
		if(this.m_ResolutionManager != null && this.m_VideoResolutionProviderHandle != null)
		{
			this.m_ResolutionManager.restoreVideoResolutionProvider(this.m_VideoResolutionProviderHandle, 1);
			this.m_VideoResolutionProviderHandle = null;
		}
		
		// restore preview
		else if((flags & ZOE_FLAG_NO_RESTART_PREVIEW) == 0 &&  this.getCameraThread().isPreviewStarted.getValue())
		{
			this.getCameraThread().restartPreview(null);
		}
	}
	
	
	// Finish Zoe video snapshot
	private void finishVideoSnapshot()
	{
		LOG.V(TAG, "finishVideoSnapshot() - Finish video snapshot");
		
		// Acts only while a snapshot is Starting or TakingPicture, so a second call after the JPEG
		// or the timeout changes nothing.
		switch(this.videoSnapshotState.getValue())
		{
			case Starting:
			case TakingPicture:
				if(this.m_VideoSnapshotCallbackTimerHandle != null)
				{
					this.m_TimeoutController.stopTimer(this.m_VideoSnapshotCallbackTimerHandle);
					this.m_VideoSnapshotCallbackTimerHandle = null;
				}
				
				// The next state depends on the recorder: Ready lets another snapshot start while
				// recording is Started or Paused, Preparing otherwise.
				switch(this.recordingState.getValue())
				{
					case Started:
					case Paused:
						this.videoSnapshotState.setValue(this.propertyOwnerKey, TakingPictureState.Ready);
						break;
						
					default:
						this.videoSnapshotState.setValue(this.propertyOwnerKey, TakingPictureState.Preparing);
						break;
				}
				break;
		}
	}
	
	
	// Get photo resolution for Zoe photo
	private Resolution getPhotoResolution(CameraController cameraController)
	{
		// get camera controller
		if(cameraController == null)
		{
			cameraController = this.getCameraController();
			if(cameraController == null)
			{
				LOG.E(TAG, "getPhotoResolution() - No camera controller");
				return null;
			}
		}
		
		// get supported sizes
		List<Camera.Size> supportedSizes = cameraController.getSizeListCameraParameter("zoe-picture-size-values");
		// The first "zoe-picture-size-values" entry is used, otherwise a fixed 16:9 2688x1520
		// resolution; the result is stored in m_PhotoResolution but recomputed on every call.
		if(supportedSizes != null && supportedSizes.size() > 0)
		{
			Camera.Size prefSize = supportedSizes.get(0);
			this.m_PhotoResolution = new Resolution(prefSize.width, prefSize.height, 0, 0, "ZOE_PHOTO", CameraMode.Photo);
			return this.m_PhotoResolution;
		}
		
		// use default resolution
		LOG.W(TAG, "getPhotoResolution() - Use default resolution");
		this.m_PhotoResolution = Resolution.PHOTO_16_9_2688x1520;
		return this.m_PhotoResolution;
	}
	
	
	// Get total Zoe photo file size
	private long getTotalZoePhotoFileSize(CameraController cameraController)
	{
		// Budget is one Super-quality photo times the photos per capture: three in simple Zoe,
		// otherwise (1 + 1) × 5 = 10. A 3,000,000-byte photo gives 30,000,000 bytes; 0 means the
		// size is unknown.
		Resolution photoResolution = this.getPhotoResolution(cameraController);
		if(photoResolution == null)
			return 0;
		
		long singlePhotoSize = photoResolution.getEncodedPictureSize(PictureQuality.Super);
		if(singlePhotoSize <= 0)
			return 0;
		
		return FeatureConfig.IsSimpleZoe() ? (SIMPLE_ZOE_TRIGGER_CAPTURE_MAX_COUNT * singlePhotoSize) : (SHORT_ZOE_CAPTURE_DURATION.getSeconds()+1) * 5 * singlePhotoSize;
	}
	
	
	// Get bit-rate of long Zoe video
	private long getVideoBitRate(CameraController cameraController)
	{
		// get video resolution
		Resolution videoResolution = this.getVideoResolution(cameraController);
		// Matches the encoder rate prepareMediaRecorder sets (20,000,000 for widths of 1920 or
		// more, else 12,000,000) plus 20,000; 0 means no resolution was available.
		if(videoResolution == null)
			return 0;
		
		// calculate video bit rate
		return (videoResolution.getWidth() >= 1920 ? 20000000 : 12000000) + 20000;
	}
	
	
	// Get video resolution for short Zoe video
	private Resolution getVideoResolution(CameraController cameraController)
	{
		// return stored resolution
		if(this.m_VideoResolution != null)
			return this.m_VideoResolution;
		
		// get camera controller
		if(cameraController == null)
		{
			// With no controller passed in, the current one is used; without either, null is
			// returned and nothing is cached.
			cameraController = this.getCameraController();
			if(cameraController == null)
			{
				LOG.E(TAG, "getVideoResolution() - No camera controller");
				return null;
			}
		}
		
		// get supported sizes
		List<Camera.Size> supportedVideoSizes = cameraController.getSizeListCameraParameter("zoe-preview-size-values");
		// Once m_VideoResolution is set it is returned without querying the camera. Simple Zoe
		// wants exactly 1280x720; otherwise the first size with the screen width and either the
		// screen height or 1088 rows, or any 720-row size, wins, e.g. [1920x1088, 1280x720] on a
		// 1920x1080 screen picks 1920x1088.
		if(supportedVideoSizes != null && supportedVideoSizes.size() > 0)
		{
			
			if(FeatureConfig.IsSimpleZoe())
			{
				// use 1280x720
				int nTargetWidth = 1280;
				int nTargetHeight = 720;
				for(int i = 0; i < supportedVideoSizes.size(); i++)
				{
					Camera.Size size = supportedVideoSizes.get(i);
					if(size.width == nTargetWidth && size.height == nTargetHeight)
					{
						this.m_VideoResolution = new Resolution(size.width, size.height, 0, 0, "ZOE_VIDEO", CameraMode.Video);
						break;
					}
				}
			}
			else
			{
				// get screen size
				int screenWidth = DisplayDevice.SCREEN_RESOLUTION.actualWidth;
				int screenHeight = DisplayDevice.SCREEN_RESOLUTION.actualHeight;
				
				// find right video resolution
				for(int i = 0; i < supportedVideoSizes.size(); i++)
				{
					Camera.Size size = supportedVideoSizes.get(i);
					if((size.width == screenWidth && (size.height == screenHeight || size.height == 1088)) ||
					   size.height == 720)
					{
						this.m_VideoResolution = new Resolution(size.width, size.height, 0, 0, "ZOE_VIDEO", CameraMode.Video);
						break;
					}
				}
			}
			
			// use largest resolution instead
			if(this.m_VideoResolution == null)
			{
				// With no match the first list entry is taken, which the log calls the largest.
				LOG.W(TAG, "getVideoResolution() - No suitable video resolution, use largest resolution");
				Camera.Size prefSize = supportedVideoSizes.get(0);
				this.m_VideoResolution = new Resolution(prefSize.width, prefSize.height, 0, 0, "ZOE_VIDEO", CameraMode.Video);
			}
		}
		else
		{
			LOG.W(TAG, "getVideoResolution() - Use default resolution");
			// With no size list the display decides: FHD screens get 1080p, others 720p, and
			// simple Zoe always ends at 720p.
			switch(DisplayDevice.SCREEN_RESOLUTION)
			{
				case FHD:
					this.m_VideoResolution = Resolution.Video_1080p;
					break;
					
				default:
					this.m_VideoResolution = Resolution.Video_720p;
					break;
			}
			if(FeatureConfig.IsSimpleZoe())
			{
				this.m_VideoResolution = Resolution.Video_720p;
			}
		}
		
		// return video resolution
		return this.m_VideoResolution;
	}
	
	
	// Handle message
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			// check recording limitation
			case MSG_CHECK_RECORDING_LIMIT:
				this.checkRecordingLimitation();
				break;
			
			// initialize UI
			case MSG_INITIALIZE_UI:

				// obj carries the ZoeUI; notices queued while no UI existed are sent now.
				this.m_UI = (ZoeUI)msg.obj;
				
				// check need to post kill process msg,
				if(this.m_HasPendingShowKillProcessToastMsg)
				{
					this.sendMessage(this.m_UI, MSG_NOTIFY_AUDIO_BUSY);
					this.m_OccupiedAudioResourceProcessType = IAudioManager.ProcessType.None;
					this.m_HasPendingShowKillProcessToastMsg = false;
				}
				
				// check need to post prepare fail msg
				if(this.m_HasPendingShowPrepareFailToastMsg)
				{
					// Only the two known process types map to a reason; any other value clears the
					// flag without sending a notice.
					if(this.m_OccupiedAudioResourceProcessType == IAudioManager.ProcessType.Kineto_SmartWifi)
					{
						this.sendMessage(this.m_UI, MSG_NOTIFY_INTERNAL_ERROR, STOP_REASON_AUDIO_DEVICE_BUSY_SMARTWIFI, 0, null);
					}
					else if(this.m_OccupiedAudioResourceProcessType == IAudioManager.ProcessType.Other_HightPriority_Process)
					{
						this.sendMessage(this.m_UI, MSG_NOTIFY_INTERNAL_ERROR, STOP_REASON_AUDIO_DEVICE_BUSY, 0, null);
					}
					this.m_OccupiedAudioResourceProcessType = IAudioManager.ProcessType.None;
					this.m_HasPendingShowPrepareFailToastMsg = false;
				}
				

				break;
			
			// long Zoe prepare to stop
			case MSG_LONG_ZOE_PRE_STOPPING:
				// Pre-stop asks the recorder to end the clip; the full stop and completion happen
				// here only if the last JPEG already arrived, otherwise later callbacks finish the
				// capture.
				this.preStopRecording();

				if(this.m_IsLastImageReceived)
				{
					this.stopRecording(false);
					this.completeCapture();
				}
				break;
			
			// short Zoe end
			case MSG_SHORT_ZOE_END:
				// Holding the shutter for one second turns a capture that is still Unknown or
				// ShortZoe into a long Zoe; other modes are only logged.
				if(this.m_CaptureHandle != null)
				{
					switch(this.m_CaptureMode)
					{
						case Unknown:
						case ShortZoe:
							this.setCaptureMode(CaptureMode.LongZoe);
							break;
							
						default:
							LOG.E(TAG, "handleMessage() - Capture mode is " + this.m_CaptureMode);
							break;
					}
				}
				break;
			
			// long Zoe end
			case MSG_LONG_ZOE_END:
				if(this.m_CaptureHandle != null)
				{
                    // After three seconds a long Zoe becomes plain video recording; setCaptureMode
                    // stops the burst then.
                    if( this.m_CaptureMode == CaptureMode.LongZoe){
                        this.setCaptureMode(CaptureMode.Video);
                    }else{
                        LOG.E(TAG, "handleMessage() - Capture mode is " + this.m_CaptureMode);
                    }
				}
				break;
			
			// take single shot
			case MSG_TAKE_SINGLE_SHOT:
				this.takeSingleShot();
				break;
			
			// enter Zoe mode
			case MSG_ENTER_ZOE_MODE:
				// When another request of the same kind is queued, this one is skipped so only the
				// newest flags take effect.
				if(this.hasMessages(MSG_ENTER_ZOE_MODE))
				{
					LOG.V(TAG, "handleMessage() - Enter zoe mode later");
					break;
				}
				this.enterZoeMode(msg.arg1);
				break;
			
			// exit Zoe mode
			case MSG_EXIT_ZOE_MODE:
				// Same rule as entering: the last queued exit request is the one performed.
				if(this.hasMessages(MSG_EXIT_ZOE_MODE))
				{
					LOG.V(TAG, "handleMessage() - Exit zoe mode later");
					break;
				}
				this.exitZoeMode(msg.arg1);
				break;
			
			// single shot done
			case MSG_SINGLE_SHOT_DONE:
				this.stopCapturing();
				break;
			
			// Posted 5000 ms after a stop that had no JPEG yet; onJpegDataReceived removes it on
			// the first frame.
			case MSG_JPEG_DATA_TIMEOUT:
				LOG.E(TAG, "handleMessage() - JPEG callback timeout(5000ms). Cancel capturing.");
				this.cancelTakingPicture();
				break;

			case MSG_RESET_CAPTURE_MODE:
				this.setCaptureMode(CaptureMode.Unknown);
				break;
			
			case MSG_PAUSE_RECORDING:
				this.pauseRecording();
				break;
			
			case MSG_RESUME_RECORDING:
				this.resumeRecording();
				break;
			
			case MSG_VIDEO_SNAPSHOT:
				this.videoSnapshot();
				break;
				
			case MSG_SIMPLE_ZOE_TAKE_PICTURE:
				// Simple Zoe snapshot loop: when the previous snapshot is done, the trigger count
				// grows, another attempt is posted 1500 ms later until the count reaches the
				// maximum, and a snapshot is taken. With a maximum of 3, the best case triggers at
				// 0, 1500 and 3000 ms.
				if(videoSnapshotState.equals(TakingPictureState.Ready))
				{
					m_nSimpleZoeTriggerCaptureCount++;
					if(m_nSimpleZoeTriggerCaptureCount < SIMPLE_ZOE_TRIGGER_CAPTURE_MAX_COUNT)
					{
						LOG.V(TAG, "MSG_SIMPLE_ZOE_TAKE_PICTURE send message again. count:", m_nSimpleZoeTriggerCaptureCount);
						this.sendMessage(this, MSG_SIMPLE_ZOE_TAKE_PICTURE, 1500L);
					}
					LOG.V(TAG, "MSG_SIMPLE_ZOE_TAKE_PICTURE trigger videoSnapshot");
					this.videoSnapshot();
				}
				else
				{
					// A snapshot still pending is retried every 50 ms; 4000 ms after recording
					// began the capture gives up and stops the recorder.
					long nCurrentTime = System.currentTimeMillis();
					if((nCurrentTime - m_StartRecordingTime) > 4000)
					{
						LOG.W(TAG, "MSG_SIMPLE_ZOE_TAKE_PICTURE Timeout!! Stop.");
						this.m_nSimpleZoeNextCaptureDelayTime = 0;
						this.finishVideoSnapshot();
						this.preStopRecording();
						this.stopRecording(true);
					}
					else
					{
						LOG.W(TAG, "MSG_SIMPLE_ZOE_TAKE_PICTURE jpeg is not received!!!");
						this.sendMessage(this, MSG_SIMPLE_ZOE_TAKE_PICTURE, 50L);
						m_nSimpleZoeNextCaptureDelayTime += 50;
					}
				}
				break;
			case MSG_SIMPLE_ZOE_STOP_RECORDING:
				// Posted 3200 ms after start; it waits in 50 ms steps for a pending snapshot and
				// stops anyway after 4000 ms.
				if(videoSnapshotState.equals(TakingPictureState.Ready))
				{
					// Stop recording
					LOG.V(TAG, "MSG_SIMPLE_ZOE_STOP_RECORDING stop recording");
					this.preStopRecording();
					this.stopRecording(true);
				}
				else
				{
					long nCurrentTime = System.currentTimeMillis();
					if((nCurrentTime - m_StartRecordingTime) > 4000)
					{
						LOG.W(TAG, "MSG_SIMPLE_ZOE_STOP_RECORDING Timeout!! Stop.");
						this.finishVideoSnapshot();
						this.preStopRecording();
						this.stopRecording(true);
					}
					else
					{
						LOG.W(TAG, "MSG_SIMPLE_ZOE_STOP_RECORDING jpeg is not received!!!");
						this.sendMessage(this, MSG_SIMPLE_ZOE_STOP_RECORDING, 50L);
					}
				}
				break;
			// default
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	
	// Called when initializing
	@Override
	protected void initializeOverride()
	{
		// Handlers registered here stay for the controller's lifetime; most act only while
		// isZoeActive is true.
		super.initializeOverride();
		
		// get components
		this.m_ResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
		
		// setup camera
		final CameraThread cameraThread = this.getCameraThread();
		cameraThread.cameraClosingEvent.addHandler(new EventHandler<EventArgs>()
		{	
			@Override
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				// stop recorder
				releaseMediaRecorder();
				// Dropping the counters with the recorder means a reopened camera prepares a new
				// recorder with freshly found counters.
				m_PreparedDirectoryCounter = null;
				m_PreparedFileCounter = null;
			}
		});
		cameraThread.captureCanceledEvent.addHandler(new EventHandler<EventArgs>()
		{
			
			@Override
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				// Cancelled and failed captures return the mode to Unknown, which also notifies
				// the UI.
				setCaptureMode(CaptureMode.Unknown);
			}
		});
		cameraThread.captureFailedEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				setCaptureMode(CaptureMode.Unknown);
			}
		});
		cameraThread.HtcCallbackReceivedEvent.addHandler(new EventHandler<HtcCallbackEventArgs>()
		{
			
			@Override
			public void onEventReceived(Event<HtcCallbackEventArgs> event, Object source, HtcCallbackEventArgs e)
			{
				// T0 (cover) index call-back
				if(e.type == 9)
				{
					LOG.V(TAG, "onEventReceived() - Got T0 index : ", e.arg1);
					// Following the existing comment this is the T0 index callback: only the first
					// one per capture is kept (takePicture resets the index to -1), and only while
					// Capturing, Stopping or Canceling.
					if(m_T0JpegIndex >= 0)
					{
						LOG.E(TAG, "onEventReceived() - Already have T0 index : " + m_T0JpegIndex);
						return;
					}
					
					// check state
					switch(m_CaptureState)
					{
						case Capturing:
						case Stopping:
						case Canceling:
							break;

						default:
							LOG.E(TAG, "onEventReceived() - Invalid capture state : "+m_CaptureState);
							return;
					}
					
					// get capture duration
					Duration captureDuration = (m_CaptureMode == CaptureMode.ShortZoe ? SHORT_ZOE_CAPTURE_DURATION : LONG_ZOE_CAPTURE_DURATION);
					
					// check cover index
					if(e.arg1 >= m_ZoeCamera.numberOfReceivedJpegs.getValue())
						m_T0JpegIndex = e.arg1;
					else
					{
						LOG.E(TAG, "onEventReceived() - Cover index is smaller than JPEG count (" + m_ZoeCamera.numberOfReceivedJpegs.getValue() + ")");
						m_T0JpegIndex = m_ZoeCamera.numberOfReceivedJpegs.getValue();
					}
					
					// change expected picture count
					changeExpectedPictureCount(m_T0JpegIndex + (int)(captureDuration.getSeconds() * 5));
				}
			}
		});
		cameraThread.preparingParamsBeforePreviewStartEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>()
		{
			@Override
			public void onEventReceived(Event<CameraParamsSetupEventArgs> event, Object source, CameraParamsSetupEventArgs e)
			{
				// setup parameters for Zoe mode
				if(isZoeActive.getValue() && getCameraType() == CameraType.Main && getCameraMode() == CameraMode.Photo)
				{
					// Applies Zoe parameters whenever a preview starts in Zoe mode on the main
					// camera in Photo mode, then marks the parameters as changed so they are sent.
					setupParamsBeforeStartingPreview(e.cameraController);
					e.notifyParameterChanged();
				}
			}
		});
		cameraThread.firstPreviewFrameReceivedEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				// prepare recorder
				if(isZoeActive.getValue() && getCameraType() == CameraType.Main && getCameraMode() == CameraMode.Photo)
				{
					// The first preview frame is when the recorder is prepared; a rotation change
					// seen while the preview was off forces a rebuild here.
					prepareMediaRecorder(m_IsCaptureRotationChanged);
					m_IsCaptureRotationChanged = false;
				}
			}
		});
		cameraThread.previewStoppedEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				// stop recorder
				if(isZoeActive.getValue())
				{
					// The recorder is prepared from the camera, so it is dropped when the preview
					// stops and rebuilt on the next first frame.
					releaseMediaRecorder();
				}
			}
		});
		cameraThread.storageState.addChangedCallback(new PropertyChangedCallback<StorageState>()
		{
			@Override
			public void onPropertyChanged(Property<StorageState> property, PropertyChangedEventArgs<StorageState> e)
			{
						// Storage becoming OK while idle prepares a recorder; prepareMediaRecorder
						// returns early if one already exists.
						if(isZoeActive.getValue() && !m_IsRecording && cameraThread.isPreviewStarted.getValue())
						{
							LOG.V(TAG, "[StorageStateChanged] Storage state is changed to " + e.newValue);
							if(e.newValue == StorageState.OK)
							{
								prepareMediaRecorder(false);
							}
						}
			}
		});
		cameraThread.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
		{
			@Override
			public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
			{
				// Leaving the main camera exits Zoe mode without a preview restart.
				if(e.newValue != CameraType.Main)
					exitZoeMode(ZOE_FLAG_NO_RESTART_PREVIEW);
			}
		});
		cameraThread.captureRotation.addChangedCallback(new PropertyChangedCallback<UIRotation>() {
			
			@Override
			public void onPropertyChanged(Property<UIRotation> property, PropertyChangedEventArgs<UIRotation> e)
			{
				// Rotation changes the recorder's orientation hint, so an idle recorder is
				// rebuilt; during recording it is left as is.
				if(isZoeActive.getValue() && getCameraMode() == CameraMode.Photo && m_Recorder != null)
				{
					if(!m_IsRecording)
					{
						if(cameraThread.isPreviewStarted.getValue())
							prepareMediaRecorder(true);
						else
						{
							LOG.V(TAG, "Capture rotation is changed, but preview is not started");
							m_IsCaptureRotationChanged = true;
						}
					}
					else
					{
						LOG.E(TAG, "Capture rotation is changed, but recording is started");
					}
				}
			}
		});
		cameraThread.mode.addChangedCallback(new PropertyChangedCallback<CameraMode>() {
			
			@Override
			public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
			{
				if(e.newValue != CameraMode.Photo)
					exitZoeMode(ZOE_FLAG_NO_RESTART_PREVIEW);
			}
		});


		cameraThread.addPropertyChangedCallback(CameraThread.PROPERTY_STORAGE, new com.htc.camera2.base.PropertyChangedCallback<IStorage>()
		{
			@Override
			public void onPropertyChanged(Object source, PropertyKey<IStorage> key, PropertyChangeEventArgs<IStorage> e) {
				LOG.V(TAG, "[StorageChanged]");
				// New storage needs new counters and a new output path, so the counters are
				// cleared and the recorder rebuilt when the preview runs.
				if(isZoeActive.getValue() && !m_IsRecording)
				{
					m_PreparedDirectoryCounter = null;
					m_PreparedFileCounter = null;
					if(m_Recorder == null)
						LOG.V(TAG, "[StorageChanged] m_Recorder is null");
					else if(cameraThread.isPreviewStarted.getValue())
						prepareMediaRecorder(true);
				}
			}
		});
		
		
		// release recorder when video resolution changes
		if(m_ResolutionManager != null)
		{
			m_ResolutionManager.videoResolution.addChangedCallback(new PropertyChangedCallback<Resolution>()
			{
				
				@Override
				public void onPropertyChanged(Property<Resolution> property, PropertyChangedEventArgs<Resolution> e)
				{
					// A changed video resolution makes the prepared recorder unusable, so it is
					// released.
					if(m_Recorder != null)
						releaseMediaRecorder();
				}
			});
		}
		else
			LOG.E(TAG, "initializeOverride() - No ICaptureResolutionManager interface");
		
		this.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
		{
			@Override
			public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e)
			{
				// Recorder and snapshot state changes are forwarded to the UI as messages.
				sendMessage(m_UI, MSG_RECORDER_STATE_CHANGED, 0, 0, e.newValue);
			}
		});

		this.videoSnapshotState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
			{
				sendMessage(m_UI, MSG_VIDEO_SNAPSHOT_TAKE_PICTURE_STATE_CHANGED, 0, 0, e.newValue);
			}
		});
		
		// The autofocus controller may be added later; onMonitoredComponentAdded wires its
		// callbacks when it appears.
		this.startMonitoringComponent(IAutoFocusController.class);
	}
	
	
	// Load shutter sound
	private void loadShutterSound()
	{
		// Loads the sound once and needs m_AudioManager, which enterZoeMode looks up; two feature
		// flags pick the sound variant.
		if(this.m_ShutterSoundHandle != null)
			return;
		if(this.m_AudioManager == null)
			return;
		if(FeatureConfig.isUseSense5PlusCaptureSound() && FeatureConfig.forceSutterSound())
			this.m_ShutterSoundHandle = this.m_AudioManager.loadSoundToMemory(R.raw.zoe_click_5_plus);
		else
		    this.m_ShutterSoundHandle = this.m_AudioManager.loadSoundToMemory(R.raw.zoe_click);
		if(this.m_ShutterSoundHandle == null)
			LOG.E(TAG, "loadShutterSound() - Cannot load shutter sound");
	}
	
	
	// Called when JPEG data received
	private void onJpegDataReceived(int index, byte[] jpegRawData)
	{
		// Frames arrive by index; the timeout is removed first because any callback, even an empty
		// one, shows the burst is alive.
		LOG.V(TAG, "onJpegDataReceived(", index, ")");
		
		// remove timeout message
		this.removeMessages(MSG_JPEG_DATA_TIMEOUT);
		
		// check raw data
		boolean isJpegDataValid = (jpegRawData != null && jpegRawData.length > 0);
		
		// check last saving Zoe image task
		CameraThread cameraThread = this.getCameraThread();
		// Non-cover frames are saved one step late: each is held in m_PrevSaveImageTask and
		// written when the next callback arrives, so the final one can be flagged isLastMedia when
		// this callback is empty or past the expected count.
		if(this.m_PrevSaveImageTask != null)
		{
			if(!isJpegDataValid || index >= this.m_ExpectedPictureCount)
				this.m_PrevSaveImageTask.isLastMedia = true;
			cameraThread.saveImage(this.m_PrevSaveImageTask);
			this.m_PrevSaveImageTask = null;
		}
		
		// check index
		if(index >= this.m_ExpectedPictureCount)
		{
			LOG.W(TAG, "onJpegDataReceived() - Unexpected JPEG call-back, drop picture");
			return;
		}
		
		// check cover photo
		boolean isT0Picture = false;
		// A known T0 index decides the cover; without one the first frame at index 5 or later
		// becomes T0, and in simple Zoe index 0 is the cover.
		if(this.m_T0JpegIndex >= 0)
			isT0Picture = (this.m_T0JpegIndex == index);
		else if(index >= 5)
		{
			LOG.W(TAG, "onJpegDataReceived() - No T0 index specified, set this photo as T0 picture");
			isT0Picture = true;
			this.m_T0JpegIndex = index;
		}
		if(FeatureConfig.IsSimpleZoe())
		{
			if(index == 0)
			{
				isT0Picture = true;
				this.m_T0JpegIndex = 0;
			}
		}
		
		// In single-shot mode SingleShotFirst ends with any frame and Sequential with the T0
		// frame; otherwise the last image is index count − 1, e.g. 9 when 10 are expected.
		boolean isSingleShot = (this.m_CaptureMode == CaptureMode.SingleShot);
		boolean isLastImage = false;
		if(isSingleShot)
		{
			switch(this.m_JpegReceivingOrder)
			{
				case Sequential:
					isLastImage = isT0Picture;
					break;
					
				case SingleShotFirst:
					isLastImage = true;
					break;
					
				default:
					throw new RuntimeException("Unknown JPEG receiving order");
			}
		}
		else
		{
			if(index == this.m_ExpectedPictureCount - 1)
				isLastImage = true;
		}
		
		// check first picture
		boolean isSingleShotPicture = false;
		// The single-shot frame is kept so setCaptureMode(SingleShot) can save it if single shot
		// is chosen after it arrived.
		switch(this.m_JpegReceivingOrder)
		{
			case Sequential:
				isSingleShotPicture = isT0Picture;
				break;
				
			case SingleShotFirst:
				isSingleShotPicture = (index == 0);
				break;
				
			default:
				throw new RuntimeException("Unknown JPEG receiving order");
		}
		
		// store single-shot picture
		if(isSingleShotPicture)
			this.m_SingleShotJpegRawData = jpegRawData;
		
		// check JPEG data
		if(isJpegDataValid)
		{
			if(index >= 0)
			{
				// Without counters frames cannot get Zoe names and are saved as ordinary images;
				// in single-shot mode only the single-shot frame is saved.
				if(isSingleShot || this.m_DirectoryCounter == null || this.m_FileCounter == null)
				{
					if(isSingleShot)
					{
						if(isSingleShotPicture)
						{
							// save single shot picture
							LOG.V(TAG, "onJpegDataReceived() - Save single-shot photo");
							SaveImageTask saveImageTask = new SaveImageTask(cameraThread, this.m_CaptureHandle, jpegRawData);
							cameraThread.saveImage(saveImageTask);
						}
						else
							LOG.W(TAG, "onJpegDataReceived() - Single shot, drop this picture");
					}
					else
					{
						LOG.E(TAG, "onJpegDataReceived() - No video file path, save as normal image");
						SaveImageTask saveImageTask = new SaveImageTask(cameraThread, jpegRawData);
						cameraThread.saveImage(saveImageTask);
					}
				}
				else if(isT0Picture)
				{
					// The cover data is kept so setCaptureMode can save it once the mode is known;
					// it is saved here straight away only in a Zoe or video mode, or in simple
					// Zoe.
					this.m_T0JpegRawData = jpegRawData;
					
					// save T0 picture
					if((this.m_CaptureMode != CaptureMode.Unknown && this.m_CaptureMode != CaptureMode.SingleShot) || FeatureConfig.IsSimpleZoe())
					{
						LOG.V(TAG, "onJpegDataReceived() - Save cover photo");
					SaveImageTask saveImageTask = new SaveZoeImageTask(cameraThread, this.m_CaptureHandle, jpegRawData, this.m_DirectoryCounter, this.m_FileCounter, index + 0, isT0Picture);
					saveImageTask.dcfInfo = ZOENAMING;
					saveImageTask.isLastMedia = false;
					cameraThread.saveImage(saveImageTask);
					}
				}
				else
				{
					// Held, not saved, until the next callback decides whether it is the last
					// media.
					SaveZoeImageTask saveImageTask = new SaveZoeImageTask(cameraThread, this.m_CaptureHandle, jpegRawData, this.m_DirectoryCounter, this.m_FileCounter, index + 0, false);
					saveImageTask.dcfInfo = ZOENAMING;
					saveImageTask.isLastMedia = false;
					this.m_PrevSaveImageTask = saveImageTask;
				}
			}
			else
				LOG.W(TAG, "onJpegDataReceived() - Drop this frame");
		}
		else
		{
			LOG.W(TAG, "onJpegDataReceived() - No JPEG data");
			// Empty JPEG data ends the capture.
			isLastImage = true;
		}
		
		// finish Zoe mode capturing
		this.m_IsLastImageReceived = isLastImage;
		if(isLastImage)
			LOG.W(TAG, "onJpegDataReceived() - This is the last image");
		// Stop and cancel states stop photo capture on every frame, not only the last one.
		if(isLastImage || this.m_CaptureState == CaptureState.Canceling || this.m_CaptureState == CaptureState.Stopping)
		{
			this.stopPhotoCapture();
		}

		// In every mode but Video the last frame ends the capture; in Video recording continues
		// until stopCapturing.
		if(isLastImage && (this.m_CaptureMode != CaptureMode.Video))
		{
			// get waiting file path
			Path videoFilePath = (this.m_CaptureMode == CaptureMode.SingleShot ? this.m_VideoFilePath : null);
			
			// stop recorder
			if(!this.hasMessages(MSG_LONG_ZOE_PRE_STOPPING) && !this.hasMessages(MSG_LONG_ZOE_END))
			{
				// Pre-stop only when no timed pre-stop or long-Zoe end is pending, so a pending
				// timed step keeps control of the recorder.
				LOG.W(TAG, "onJpegDataReceived() - Last picture, stop recording");
				this.preStopRecording();
			}
			
			// delete video file
			if(videoFilePath != null)
			{
				// A single shot keeps no clip, so the prepared video file and a JPEG with the same
				// name are deleted.
				FileUtility.deleteFile(videoFilePath);
				FileUtility.deleteFile(videoFilePath.changeExtension(FileFormat.Jpeg.fileNameExtension));
			}
			
			// complete capture
			this.completeCapture();
		}
	}
	
	
	// Called when JPEG data timeout
	private void onJpegDataTimeout(int index)
	{
		// The burst reported a missing JPEG: the held frame is flushed as the last media and
		// completion is attempted.
		LOG.E(TAG, "onJpegDataTimeout(" + index + ")");
		
		// check last saving Zoe image task
		CameraThread cameraThread = this.getCameraThread();
		if(this.m_PrevSaveImageTask != null)
		{
			this.m_PrevSaveImageTask.isLastMedia = true;
			cameraThread.saveImage(this.m_PrevSaveImageTask);
			this.m_PrevSaveImageTask = null;
		}
		
		// complete Zoe mode capturing
		if(this.m_JpegIndex < 9)
			this.m_JpegIndex = 9;
		this.completeCapture();
	}
	
	
	// Something is added
	@Override
	protected void onMonitoredComponentAdded(Component component)
	{
		// Once the autofocus controller appears its callbacks are attached and monitoring stops,
		// so the wiring happens once.
		super.onMonitoredComponentAdded(component);
		
		// setup auto-focus controller
		if(component instanceof IAutoFocusController)
		{
			this.m_AutoFocusController = (IAutoFocusController)component;
			this.setupAutoFocusCallbacks();
			this.stopMonitoringComponent(IAutoFocusController.class);
		}
	}
	
	
	// Called when recording is stopped
	private void onRecordingStopped(long actualCaptureDuration, boolean completeCapture)
	{
		// Ignored when no recording runs; otherwise the camera is reconnected because
		// prepareMediaRecorder unlocked it for the recorder.
		LOG.V(TAG, "onRecordingStopped(", completeCapture, ")");
		
		// check recording state
		if(!this.m_IsRecording)
		{
			LOG.W(TAG, "onRecordingStopped() - Recording is not started");
			return;
		}
		
		// reconnect camera
		try
		{
			this.getCameraController().reconnect();
		}
		catch(Throwable ex)
		{
			LOG.E(TAG, "stopRecording() - Fail to reconnect camera", ex);
		}
		
		// get waiting video file path
		DCFPath videoFilePath = null;
		// The path moves to a local and the field is cleared, so releaseMediaRecorder below keeps
		// the clip; a single shot leaves it set and the release deletes it.
		if(this.m_CaptureMode != CaptureMode.SingleShot)
		{
			videoFilePath = this.m_VideoFilePath;
			this.m_VideoFilePath = null;
		}
		
		// release media recorder
		this.releaseMediaRecorder();
		
		// check saving video task
		CameraThread cameraThread = this.getCameraThread();
		if(this.m_CaptureMode != CaptureMode.SingleShot)
		{
			// save Zoe video
			SaveZoeVideoTask saveVideoTask = new SaveZoeVideoTask(cameraThread);
			// The saved clip carries the capture handle, Zoe naming, duration in milliseconds,
			// start time, storage and location.
			saveVideoTask.captureHandle = this.m_CaptureHandle;
			saveVideoTask.filePath = videoFilePath;
			saveVideoTask.dcfInfo = ZOENAMING;
			saveVideoTask.duration = actualCaptureDuration;
			saveVideoTask.takenDateTime = this.m_CaptureStartTime;
			saveVideoTask.fileFormat = FileFormat.Mpeg4;
			saveVideoTask.storage = cameraThread.getProperty(CameraThread.PROPERTY_STORAGE);
			saveVideoTask.gpsLocation = this.m_location;
			if(this.m_MediaFileWriter != null)
				this.m_MediaFileWriter.saveMedia(saveVideoTask);
			else
				LOG.W(TAG, "stopRecording() - No IMediaFileWriter interface");
		}
		
		// update state
		this.m_CalledPreStopZoeRecording = false;
		// Flags are cleared before completeCapture because it refuses to finish while
		// m_IsRecording is true.
		this.m_IsRecording = false;
		this.m_IsStoppingRecording = false;
		if(completeCapture)
			this.completeCapture();
	}
	
	
	// Called when Zoe camera is stopped
	private void onZoeCameraStopped()
	{
		// Called when the burst camera leaves StoppingBurstShots for Ready or Unavailable; the
		// held frame is flushed as last.
		LOG.W(TAG, "onZoeCameraStopped()");
		
		// check last saving Zoe image task
		if(this.m_PrevSaveImageTask != null)
		{
			LOG.V(TAG, "onZoeCameraStopped() - Save last photo");
			this.m_PrevSaveImageTask.isLastMedia = true;
			this.getCameraThread().saveImage(this.m_PrevSaveImageTask);
			this.m_PrevSaveImageTask = null;
		}
		
		// Non-video captures, and any capture being stopped or cancelled, stop the recorder here
		// unless a timed stop is pending; completion is then attempted with the last image marked
		// received.
		if((this.m_CaptureMode != CaptureMode.Video) || (this.m_CaptureState == CaptureState.Stopping) || (this.m_CaptureState == CaptureState.Canceling))
		{
			if(!this.hasMessages(MSG_LONG_ZOE_PRE_STOPPING) && !this.hasMessages(MSG_LONG_ZOE_END))
			{
				this.preStopRecording();
				this.stopRecording(false);
			}
		}
		
		// complete capturing
		this.m_IsLastImageReceived = true;
		this.completeCapture();
	}
	
	
	// Prepare media recorder
	private boolean prepareMediaRecorder(boolean isPreviewRestarted)
	{
		// The state becomes Preparing first and returns to Ready only at the end, so every early
		// false leaves it Preparing. isPreviewRestarted true replaces an existing recorder, false
		// keeps it.
		LOG.V(TAG, "prepareMediaRecorder(", isPreviewRestarted, ") - Start");
		this.recordingState.setValue(this.propertyOwnerKey, RecordingState.Preparing);
		
		// check state
		if(!this.isZoeActive.getValue())
		{
			LOG.E(TAG, "prepareMediaRecorder() - Zoe mode is not entered");
			return false;
		}
		if(this.m_Recorder != null && !isPreviewRestarted)
		{
			LOG.V(TAG, "prepareMediaRecorder() - Media recorder is already prepared");
			return true;
		}
		
		// check storage
		CameraThread cameraThread = this.getCameraThread();
		IStorage storage = cameraThread.getProperty(CameraThread.PROPERTY_STORAGE);
		// Needs available storage in the OK state, a camera controller and a video resolution
		// before any recorder is built.
		if(!storage.getProperty(IStorage.PROPERTY_IS_AVAILABLE))
		{
			LOG.E(TAG, "prepareMediaRecorder() - Storage " + storage + " is unavailable");
			return false;
		}
		if(!cameraThread.storageState.checkValueEquality(StorageState.OK))
		{
			LOG.E(TAG, "prepareMediaRecorder() - Storage state is " + cameraThread.storageState);
			return false;
		}
		
		// get camera controller
		CameraController cameraController = this.getCameraController();
		if(cameraController == null)
		{
			LOG.E(TAG, "prepareMediaRecorder() - No camera");
			return false;
		}
		
		// get video resolution
		Resolution videoResolution = this.getVideoResolution(cameraController);
		if(videoResolution == null)
		{
			LOG.E(TAG, "prepareMediaRecorder() - No video resolution");
			return false;
		}
		
		// check occupied resource
		IAudioManager.ProcessType occupiedPid = this.m_AudioManager.checkOwnAudioResourceProcess();
		// When another process holds the audio resource it is force-released; if that fails the UI
		// gets an error (or the notice is queued for MSG_INITIALIZE_UI) and preparation stops, and
		// if it succeeds the UI gets the busy notice.
		if(occupiedPid != IAudioManager.ProcessType.None)
		{
			if(!this.m_AudioManager.forceReleaseAudioResource())
			{
				LOG.E(TAG, "prepareMediaRecorder() - Fail to kill occupied process");
				if(this.m_UI != null)
				{
					if(occupiedPid == IAudioManager.ProcessType.Kineto_SmartWifi)
						this.sendMessage(this.m_UI, MSG_NOTIFY_INTERNAL_ERROR, STOP_REASON_AUDIO_DEVICE_BUSY_SMARTWIFI, 0, null);
					else
						this.sendMessage(this.m_UI, MSG_NOTIFY_INTERNAL_ERROR, STOP_REASON_AUDIO_DEVICE_BUSY, 0, null);
				}
				else
				{
					this.m_OccupiedAudioResourceProcessType = occupiedPid;
					this.m_HasPendingShowPrepareFailToastMsg = true;
				}
				return false;
			}
			LOG.W(TAG, "prepareMediaRecorder() - Kill process which occupies audio resource");
			if(this.m_UI != null)
				this.sendMessage(this.m_UI, MSG_NOTIFY_AUDIO_BUSY);
			else
				this.m_HasPendingShowKillProcessToastMsg = true;
		}
		
		// prepare recorder
		boolean isCameraUnlocked = false;
		// Settings are collected in MediaRecorderParameters and applied in one step by
		// doSetMediaRecorderParameters.
		MediaRecorderParameters recorderParams = new MediaRecorderParameters();
		recorderParams.setCamera(cameraController.getCamera());
		try
		{
			// release previous recorder
			if(this.m_Recorder != null)
				this.releaseMediaRecorder();
			
			// create recorder
			this.m_Recorder = new MediaRecorder();
			
			// switch audio to camcorder mode
			if(this.m_AudioManager != null)
				this.m_AudioManager.setParameters("CAMCORDER_MODE=ON");
			
			// calculate orientation
			CameraType cameraType = this.getCameraType();
	        int sensorOrientation = cameraType.orientation;
	        // Sensor orientation plus device orientation, wrapped at 360: 90 + 270 = 360 gives 0,
	        // 90 + 0 gives 90.
	        int orientation = sensorOrientation + cameraThread.captureRotation.getValue().deviceOrientation;
	        orientation = orientation % 360;
	        LOG.V(TAG, "prepareMediaRecorder() - Orientation = ", orientation);
	        recorderParams.setOrientationHint(orientation);
			
			// check preview resource lock
			HTCCamera cameraActivity = this.getCameraActivity();
			// Checked under the activity's preview resource lock; without a ready preview resource
			// the recorder is released and false returned.
			synchronized (cameraActivity.getPreviewResourceLock())
			{
				if(!cameraActivity.isPreviewResourceReady())
				{
					LOG.E(TAG, "prepareMediaRecorder() - Preview resource is unavailable");
					this.releaseMediaRecorder();
					return false;
				}
			}

				// setup recorder
				CameraSettings cameraSettings = this.getSettings();
				// Audio is recorded unless the device offers the choice and the setting is off;
				// stereo needs hardware support and, where selectable, the stereo setting.
				boolean withAudio = !FeatureConfig.canSelectRecordWithAudio() || cameraSettings.getProperty(CameraSettings.PROPERTY_RECORD_WITH_AUDIO);
				boolean isStereoRecording = (
						DisplayDevice.supportStereoRecord() &&
						(!FeatureConfig.canSelectStereoAudioRecording() || cameraSettings.isStereoRecordingEnabled.getValue().booleanValue())
					);
				if(withAudio)
				{
					if(DisplayDevice.supportStereoRecord())
					{
						if(isStereoRecording)
						{
							cameraThread.setSoundEffect(true, cameraThread.captureRotation.getValue());
							cameraThread.enableSoundEffect();
							LOG.V(TAG, "prepareMediaRecorder() - Enable stereo recording");
						}
						else
						{
							cameraThread.setSoundEffect(false, cameraThread.captureRotation.getValue());
							cameraThread.enableSoundEffect();
							LOG.V(TAG, "prepareMediaRecorder() - Disable stereo recording");
						}
					}
					else
					{
						cameraThread.setSoundEffect(false, cameraThread.captureRotation.getValue());
						cameraThread.enableSoundEffect();
						LOG.V(TAG, "prepareMediaRecorder() - Disable stereo recording");
					}
					recorderParams.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				}
				
				recorderParams.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				
				// An OutputFormat.ZOE_STORY equal to Integer.MIN_VALUE is treated as unsupported
				// and preparation fails.
				if(HtcMediaRecorderUtils.OutputFormat.ZOE_STORY == Integer.MIN_VALUE)
				{
					LOG.E(TAG, "OutputFormat.ZOE_STORY not support");
					this.releaseMediaRecorder();
					return false;
				}
				LOG.E(TAG, "OutputFormat.ZOE_STORY supported !!!!!!!!");
				recorderParams.setOutputFormat(HtcMediaRecorderUtils.OutputFormat.ZOE_STORY);
				
				// find video file name
				if(this.m_PreparedDirectoryCounter != null && this.m_PreparedFileCounter != null)
					LOG.V(TAG, "prepareMediaRecorder() - Use prepared directory and file counters");
				else
				{
					// Counters are searched only when none are prepared, so repeated preparations
					// reuse one file name.
					Reference<Integer> directoryCounterRef = new Reference<Integer>();
					Reference<Integer> fileCounterRef = new Reference<Integer>();
					if(!DCFUtility.findNextZoeCounters(cameraSettings, storage, ZOENAMING, directoryCounterRef, fileCounterRef))
					{
						LOG.E(TAG, "prepareMediaRecorder() - Cannot find available video file counters");
						this.releaseMediaRecorder();
						return false;
					}
					this.m_PreparedDirectoryCounter = new FileCounter(directoryCounterRef.target);
					this.m_PreparedFileCounter = new FileCounter(fileCounterRef.target);
				}
				String dirPath = DCFUtility.getDcimPath(storage);
				FileCounter directoryCounter = this.m_PreparedDirectoryCounter;
				FileCounter fileCounter = this.m_PreparedFileCounter;
				// Path is the storage's DCIM folder plus the Zoe directory name from the directory
				// counter, and the file name from the file counter plus the MP4 extension;
				// takePicture copies these counters for the photos.
				this.m_VideoFilePath = new DCFPath(
						Path.combine(dirPath, DCFUtility.getDirectoryName(ZOENAMING, directoryCounter)),
						DCFUtility.getFileName(ZOENAMING, fileCounter, null) + FileFormat.Mpeg4.fileNameExtension,
						directoryCounter,
						fileCounter);
				LOG.W(TAG, "prepareMediaRecorder() - File path = " + this.m_VideoFilePath);
				recorderParams.setOutputFile(this.m_VideoFilePath.getFullPath());
				
				// setup bit rate
				try
				{
					// Same two rates getVideoBitRate uses (without its extra 20,000) for the
					// storage estimates.
					if(videoResolution.getWidth() >= 1920){
						recorderParams.setVideoEncodingBitRate(20000000);
					}else{
						recorderParams.setVideoEncodingBitRate(12000000);
					}
				}
				catch(Throwable ex)
				{
					LOG.E(TAG, "prepareMediaRecorder() - Cannot set video bit rate", ex);
				}
				
				// setup maximum file size
				try
				{
					long maxVideoFileSize = 4286578688L;
					LOG.W(TAG, "prepareMediaRecorder() - Maximum video file size : " + maxVideoFileSize);
					recorderParams.setMaxFileSize(maxVideoFileSize);
				}
				catch(Throwable ex)
				{
					LOG.E(TAG, "prepareMediaRecorder() - Cannot set maximum video file size", ex);
				}
				
				// setup video size
				recorderParams.setVideoFrameRate(30);
				// Full HD keeps the width but uses 1088 rows, the same height
				// setupParamsBeforeStartingPreview gives the preview.
				if(videoResolution.isFullHDVideo())
					recorderParams.setVideoSize(new com.htc.camera2.imaging.Size(videoResolution.getWidth(), 1088));
				else
				{
					recorderParams.setVideoSize(new com.htc.camera2.imaging.Size(videoResolution.getWidth(), videoResolution.getHeight()));
				}

				// setup video encoder
				recorderParams.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				
				// setup audio source
				if(withAudio)
				{
					// setup audio bit rate
					recorderParams.setAudioEncodingBitRate(128000);
					
					// setup audio sampling rate
					if(DisplayDevice.needForce48KAudioSamplingRate())
						recorderParams.setAudioSamplingRate(48000);
					else
						recorderParams.setAudioSamplingRate(44100);
					
					// setup audio channels
					if(isStereoRecording)
						recorderParams.setAudioChannels(2);
					else
						recorderParams.setAudioChannels(1);
					
					// setup audio encoder
					recorderParams.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				}

				// set parameters
				recorderParams.doSetMediaRecorderParameters(this.m_Recorder);
				
				// The camera is unlocked just before prepare so the recorder can use it;
				// isCameraUnlocked makes the finally block reconnect only in that case.
				cameraController.unlock();
				isCameraUnlocked = true;
				// prepare recorder
				try
				{
					this.m_Recorder.prepare();
				}
				catch(Exception ex)
				{
					// A prepare failure is checked against storage: full storage is an ordinary
					// false, other errors fall to the outer catch, which finishes the activity.
					this.getCameraThread().checkStorageState(true);
					if(this.getCameraThread().storageState.getValue() == StorageState.Full)
					{
						LOG.E(TAG, "prepareMediaRecorder() -  Storage full", ex);
						this.releaseMediaRecorder();
						return false;
					}
					throw ex;
				}
			
		}
		catch(Throwable ex)
		{
			LOG.E(TAG, "prepareMediaRecorder() - Fail to prepare media recorder, finish Camera directly", ex);
			this.releaseMediaRecorder();
			this.getCameraActivity().finish();
			return false;
		}
		finally
		{

			// Reconnects after the recorder was prepared with the unlocked camera, on success and
			// failure alike.
			if(isCameraUnlocked){
				if(cameraController != null)
				{
					try
					{
						cameraController.reconnect();
					}
					catch(IOException ex)
					{
						LOG.E(TAG, "prepareMediaRecorder() - Fail to reconnect camera", ex);
					}
				}
			}
		}
		
		// complete
		this.recordingState.setValue(this.propertyOwnerKey, RecordingState.Ready);
		LOG.V(TAG, "prepareMediaRecorder() - End");
		return true;
	}
	
	
	// Release media recorder
	private void releaseMediaRecorder()
	{
		// Each teardown step has its own try, so one failure still lets the others run; then
		// camcorder audio mode and notification muting are undone and vibration re-enabled.
		if(this.m_Recorder == null)
			return;
		LOG.V(TAG, "releaseMediaRecorder()");
		try
		{
			this.m_Recorder.setOnInfoListener(null);
		}
		catch(RuntimeException e)
		{
			LOG.E(TAG, "releaseMediaRecorder() - Fail to reset listeners", e);
		}
		try
		{
			this.m_Recorder.reset();
		}
		catch(RuntimeException e)
		{
			LOG.E(TAG, "releaseMediaRecorder() - Fail to reset media recorder", e);
		}
		try
		{
			this.m_Recorder.release();
		}
		catch(RuntimeException e)
		{
			LOG.E(TAG, "releaseMediaRecorder() - Fail to release media recorder", e);
		}
		this.m_Recorder = null;
		
		// remove parameter
		if(this.m_AudioManager != null)
		{
			this.m_AudioManager.setParameters("CAMCORDER_MODE=OFF");
			this.m_AudioManager.setNotificationStreamMute(false);
		}
		
		this.getCameraThread().enableVibration();
		
		// delete video file
		if(this.m_VideoFilePath != null)
		{
			// An unused prepared clip is deleted from disk and its media store row removed by
			// path; callers keeping the clip clear m_VideoFilePath first.
			LOG.V(TAG, "releaseMediaRecorder() - Delete '", this.m_VideoFilePath, "'");
			if(!FileUtility.deleteFile(this.m_VideoFilePath))
				LOG.E(TAG, "releaseMediaRecorder() - Fail to delete file '" + this.m_VideoFilePath + "'");
			
			IStorage curStorage = this.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE);
			ContentProviderClient cpc = null;
			try
			{
				cpc = (curStorage != null ? this.getCameraActivity().getContentResolver().acquireUnstableContentProviderClient(MediaManagerStore.Video.EXTERNAL_CONTENT_URI) : null);
				if(cpc != null && curStorage != null)
					cpc.delete(MediaManagerStore.Video.EXTERNAL_CONTENT_URI, "_data=?", new String[]{this.m_VideoFilePath.getFullPath()});
				else
					LOG.E(TAG, "releaseMediaRecorder() - No storage slot, cannot delete from media store");
			}
			catch(Throwable ex)
			{
				LOG.E(TAG, "releaseMediaRecorder() - Fail to delete '" +this.m_VideoFilePath+ "' from media store", ex);
			}
			finally
			{
				// The provider client is released in finally whether or not the delete succeeded.
				if(cpc != null)
					cpc.release();
			}
			this.m_VideoFilePath = null;
		}
	}
	
	
	// Set capture mode
	private void setCaptureMode(CaptureMode captureMode)
	{
		// Setting the current mode again does nothing; otherwise each mode runs its side effects
		// and the UI is told.
		if(this.m_CaptureMode == captureMode)
			return;
		LOG.V(TAG, "setCaptureMode() - Change mode to ", captureMode);
		this.m_CaptureMode = captureMode;
		switch(captureMode)
		{
			// While recording and not stopping: the short pre-stop is dropped, the held cover is
			// saved, and the expected count becomes T0 + 15, e.g. 5 + 15 = 20.
			case LongZoe:
				// check recording state
				if(this.m_IsRecording)
				{
					// stop short capture
					if(!this.m_IsStoppingRecording)
					{
						this.removeMessages(MSG_LONG_ZOE_PRE_STOPPING);
					
						// check T0 raw data
						if(this.m_T0JpegRawData != null)
						{
							LOG.V(TAG, "setCaptureMode() - Save cover photo");
							SaveImageTask saveImageTask = new SaveZoeImageTask(this.getCameraThread(), this.m_CaptureHandle, this.m_T0JpegRawData, this.m_DirectoryCounter, this.m_FileCounter, 0 + this.m_T0JpegIndex, true);
							saveImageTask.dcfInfo = ZOENAMING;
							saveImageTask.isLastMedia = false;
							this.getCameraThread().saveImage(saveImageTask);
							this.m_T0JpegRawData = null;
						}
						
						// update expected picture count
						int preCapturedPicCount;
						if(this.m_T0JpegIndex >= 0)
							preCapturedPicCount = this.m_T0JpegIndex;
						else
						{
							LOG.W(TAG, "setCaptureMode() - Unknown T0 JPEG index");
							preCapturedPicCount = 5;
						}
						this.changeExpectedPictureCount(preCapturedPicCount + (int)(LONG_ZOE_CAPTURE_DURATION.getSeconds() * 5));
					}
					else
						LOG.W(TAG, "setCaptureMode() - Recorder is stopping");
				}
				// recorder is stopped
				else
					LOG.W(TAG, "setCaptureMode() - Recorder is stopped");
				break;
			
			// Notification sounds are muted, the held cover saved, and the pre-stop posted for the
			// rest of the first second, e.g. 400 ms elapsed gives 600 ms; the expected count
			// becomes T0 + 5, e.g. 10.
			case ShortZoe:
				// mute audio
				if(this.m_AudioManager != null)
					this.m_AudioManager.setNotificationStreamMute(true);
				else
					LOG.E(TAG, "setCaptureMode() - No IAudioManager interface");
				
				// check T0 raw data
				if(this.m_T0JpegRawData != null)
				{
					LOG.V(TAG, "setCaptureMode() - Save cover photo");
					SaveImageTask saveImageTask = new SaveZoeImageTask(this.getCameraThread(), this.m_CaptureHandle, this.m_T0JpegRawData, this.m_DirectoryCounter, this.m_FileCounter, 0 + this.m_T0JpegIndex, true);
					saveImageTask.dcfInfo = ZOENAMING;
					saveImageTask.isLastMedia = false;
					this.getCameraThread().saveImage(saveImageTask);
					this.m_T0JpegRawData = null;
				}
				
				// send pre-stopping message
				if(this.m_RecordingTimer.isStarted() && !this.hasMessages(MSG_LONG_ZOE_PRE_STOPPING))
				{
					long pendingRemainingTime = SHORT_ZOE_CAPTURE_DURATION.getMilliseconds() - this.m_RecordingTimer.getElapsedMilliSeconds();
					this.sendMessage(this, MSG_LONG_ZOE_PRE_STOPPING, pendingRemainingTime);
				}
				
				// remove Zoe end messages
				this.removeMessages(MSG_SHORT_ZOE_END);
				this.removeMessages(MSG_LONG_ZOE_END);
				
				// update expected picture count
				int preCapturedPicCount;
				if(this.m_T0JpegIndex >= 0)
					preCapturedPicCount = this.m_T0JpegIndex;
				else
				{
					LOG.W(TAG, "setCaptureMode() - Unknown T0 JPEG index");
					preCapturedPicCount = 5;
				}
				this.changeExpectedPictureCount(preCapturedPicCount + (int)(SHORT_ZOE_CAPTURE_DURATION.getSeconds() * 5));
				break;
			
			// A single-shot JPEG already received is saved and the capture stopped; otherwise the
			// timed messages are dropped and onJpegDataReceived saves the frame when it arrives.
			case SingleShot:
				// check capture handle
				if(this.m_CaptureHandle != null)
				{
					// check single-shot JPEG data
					if(this.m_SingleShotJpegRawData != null)
					{
						// save single-shot photo
						LOG.W(TAG, "setCaptureMode() - Save single-shot JPEG");
						SaveImageTask saveImageTask = new SaveImageTask(this.getCameraThread(), this.m_CaptureHandle, this.m_SingleShotJpegRawData);
						this.getCameraThread().saveImage(saveImageTask);
						this.m_IsLastImageReceived = true;
						
						// stop Zoe mode capturing
						this.stopCapturing();
					}
					else
					{
						LOG.W(TAG, "setCaptureMode() - Single-shot JPEG is not received yet");
						this.removeMessages(MSG_LONG_ZOE_PRE_STOPPING);
						this.removeMessages(MSG_SHORT_ZOE_END);
						this.removeMessages(MSG_LONG_ZOE_END);
					}
				}
				else
					LOG.W(TAG, "setCaptureMode() - Take single shot later");
				break;
			
			// Video stops burst photo capture while recording continues; isRecordingMode stays
			// true until completeCapture.
			case Video:
				// stop photo capture
				LOG.V(TAG, "setCaptureMode() - Stop photo capturing");
				this.stopPhotoCapture();
				
				this.isRecordingMode.setValue(this.propertyOwnerKey, true);
				
				break;
		}
		
		// notify UI
		this.sendMessage(this.m_UI, MSG_CAPTURE_MODE_CHANGED, 0, 0, captureMode);
	}
	
	
	// Setup auto-focus controller
	private void setupAutoFocusCallbacks()
	{
		// check auto-focus controller
		if(this.m_AutoFocusController == null)
		{
			LOG.W(TAG, "setupAutoFocusCallbacks() - No IAutoFocusController");
			return;
		}
		
		// auto-focus canceled
		this.m_AutoFocusController.autoFocusCanceledEvent.addHandler(new EventHandler<AutoFocusEventArgs>()
		{
			@Override
			public void onEventReceived(Event<AutoFocusEventArgs> event, Object source, AutoFocusEventArgs e)
			{
				// Only the focus run started by videoSnapshot (matching handle) takes the picture,
				// whether focus finished or was cancelled, and only while the snapshot is still
				// Starting.
				if(m_VideoSnapshotFocusHandle != null && m_VideoSnapshotFocusHandle == e.handle)
				{
					// clear handle
					m_VideoSnapshotFocusHandle = null;
					LOG.V(TAG, "setupAutoFocusCallbacks() - Zoe video snapshot focus canceled");
					
					// take Zoe video snapshot
					if(videoSnapshotState.equals(TakingPictureState.Starting))
						videoSnapshotTakePicture();
				}
			}
		});
		
		// auto-focus finished
		this.m_AutoFocusController.autoFocusFinishedEvent.addHandler(new EventHandler<AutoFocusEventArgs>()
		{
			@Override
			public void onEventReceived(Event<AutoFocusEventArgs> event, Object source, AutoFocusEventArgs e)
			{
				if(m_VideoSnapshotFocusHandle != null && m_VideoSnapshotFocusHandle == e.handle)
				{
					// clear handle
					m_VideoSnapshotFocusHandle = null;
					LOG.V(TAG, "setupAutoFocusCallbacks() - Zoe video snapshot focus finished");
					
					// take Zoe video snapshot
					if(videoSnapshotState.equals(TakingPictureState.Starting))
						videoSnapshotTakePicture();
				}
			}
		});
		
		// auto-focus starting
		this.m_AutoFocusController.autoFocusStartingEvent.addHandler(new EventHandler<AutoFocusEventArgs>()
		{
			@Override
			public void onEventReceived(Event<AutoFocusEventArgs> event, Object source, AutoFocusEventArgs e)
			{
				// The latest focus areas are kept so snapshots focus on the same region.
				if (isZoeActive.isTrue()) {
					LOG.V(TAG, "setupAutoFocusCallbacks() - Set last focus area");
					m_LatestFocusAreas = e.focusAreas;
				}
			}
		});
	}
	
	
	// Setup camera parameters before starting preview
	private void setupParamsBeforeStartingPreview(CameraController cameraController)
	{
		// Puts the camera into Zoe capture mode and sets the Zoe picture and preview sizes, using
		// the same resolution helpers as the estimates and the recorder.
		LOG.V(TAG, "setupParamsBeforeStartingPreview()");
		
		// check camera mode
		if(this.getCameraMode() != CameraMode.Photo)
		{
			LOG.E(TAG, "setupParamsBeforeStartingPreview() - Current camera mode is " + this.getCameraMode());
			return;
		}
		
		// change capture mode
		if(cameraController.getStringCameraParameter("capture-mode-values") == null)
			cameraController.setSceneMode("zoe");
		else
			cameraController.setCameraParameter("capture-mode", "zoe");

        cameraController.setCameraParameter("cam-mode", 1);
		
		// set Zoe mode
		cameraController.setCameraParameter("video-mode", "0");
		
		// set video stabilization
		cameraController.setVideoStabilization(false);
		
		// set recording hint
		cameraController.setRecordingHint(false);
		
		// set photo resolution
		Resolution photoResolution = this.getPhotoResolution(cameraController);
		if(photoResolution != null)
		{
			LOG.V(TAG, "setupParamsBeforeStartingPreview() - Picture size is ", photoResolution);
			// The picture size goes both into the Zoe-specific parameter and the standard picture
			// size.
			cameraController.setCameraParameter("zoe-picture-size", photoResolution.getWidth() + "x" + photoResolution.getHeight());
			cameraController.setPictureSizeParameter(photoResolution.getWidth(), photoResolution.getHeight());
		}
		else
			LOG.E(TAG, "setupParamsBeforeStartingPreview() - No photo resolution to set");
		
		// set video resolution
		Resolution videoResolution = this.getVideoResolution(cameraController);
		if(videoResolution != null)
		{
			LOG.V(TAG, "setupParamsBeforeStartingPreview() - Video size is ", videoResolution);
			cameraController.setCameraParameter("video-size", videoResolution.getWidth() + "x" + videoResolution.getHeight());
			cameraController.setCameraParameter("zoe-preview-size", videoResolution.getWidth() + "x" + videoResolution.getHeight());
			// Full HD previews use 1920x1088, except on Nvidia hardware, which gets 1280x720.
			if(videoResolution.isFullHDVideo())
			{
				if (HardwarePlatform.CURRENT == HardwarePlatform.Nvidia) {
					cameraController.setPreviewSizeParameter(1280, 720);
				}else{
					cameraController.setPreviewSizeParameter(1920, 1088);
				}
			}
			else
				cameraController.setPreviewSizeParameter(videoResolution.getWidth(), videoResolution.getHeight());
		}
		else
			LOG.E(TAG, "setupParamsBeforeStartingPreview() - No video resolution to set");
	}
	
	
	// Set up Zoe camera
	private boolean setupZoeCamera()
	{
		// check Zoe camera
		if(this.m_ZoeCamera != null)
			return true;
		
		// check camera controller
		CameraThread cameraThread = this.getCameraThread();
		// Created once; a "zoe-support-mode" of "take" selects ClassicZoeCamera, anything else
		// QctZoeCamera, and the new camera is registered as a component.
		CameraController cameraController = this.getCameraController();
		if(cameraController == null)
		{
			LOG.E(TAG, "setupZoeCamera() - No camera controller");
			return false;
		}
		
		if("take".equals(cameraController.getStringCameraParameter("zoe-support-mode")))
			this.m_ZoeCamera = new ClassicZoeCamera(cameraThread);
		else
			this.m_ZoeCamera = new QctZoeCamera(cameraThread);
		LOG.V(TAG, "setupZoeCamera() - Use '", this.m_ZoeCamera.getName(), "'");
		
		// setup Zoe camera callback
		this.m_ZoeCamera.burstCameraState.addChangedCallback(new PropertyChangedCallback<BurstCameraState>()
		{
			@Override
			public void onPropertyChanged(Property<BurstCameraState> property, PropertyChangedEventArgs<BurstCameraState> e)
			{
				// Only a change out of StoppingBurstShots to Ready or Unavailable counts as the
				// burst having stopped.
				if(e.oldValue == BurstCameraState.StoppingBurstShots && (e.newValue == BurstCameraState.Ready || e.newValue == BurstCameraState.Unavailable))
					onZoeCameraStopped();
			}
		});
		this.m_ZoeCamera.shutterReceivedEvent.addHandler(new EventHandler<OneValueEventArgs<Integer>>()
		{
			@Override
			public void onEventReceived(Event<OneValueEventArgs<Integer>> event, Object source, OneValueEventArgs<Integer> e)
			{
				// check burst-shots index
				if(e.value == 0)
				{
					// On the first shutter a single shot plays the shutter sound at most once;
					// other modes restart the recording timer and post a one-second pre-stop for
					// short Zoe, or one-second and three-second mode changes otherwise.
					if(m_CaptureMode == CaptureMode.SingleShot)
					{
						if(getCameraThread().isShutterSoundNeeded() && !m_IsShutterSoundPlayed)
						{
							getCameraThread().playShutterSound();
							m_IsShutterSoundPlayed = true;
						}
					}
					else
					{
						// check recording state
						if(!m_IsRecording)
						{
							LOG.E(TAG, "onEventReceived() - First shutter is received, but no video recording");
						}
						
						// start short capture timer
						m_RecordingTimer.restart();
						if(m_CaptureMode == CaptureMode.ShortZoe)
							sendMessage(ZoeController.this, MSG_LONG_ZOE_PRE_STOPPING, SHORT_ZOE_CAPTURE_DURATION, true);
						else
						{
							sendMessage(ZoeController.this, MSG_SHORT_ZOE_END, SHORT_ZOE_CAPTURE_DURATION, true);
							sendMessage(ZoeController.this, MSG_LONG_ZOE_END, LONG_ZOE_CAPTURE_DURATION, true);
						}
					}
				}
			}
		});
		this.m_ZoeCamera.jpegReceivedEvent.addHandler(new EventHandler<JpegEventArgs>()
		{
			@Override
			public void onEventReceived(Event<JpegEventArgs> event, Object source, JpegEventArgs e)
			{
				onJpegDataReceived(e.index, e.jpegRawData);
			}
		});
		this.m_ZoeCamera.jpegTimeoutEvent.addHandler(new EventHandler<OneValueEventArgs<Integer>>()
		{
			@Override
			public void onEventReceived(Event<OneValueEventArgs<Integer>> event, Object source, OneValueEventArgs<Integer> e)
			{
				onJpegDataTimeout(e.value);
			}
		});
		
		// register Zoe camera component
		cameraThread.getComponentManager().addComponent(this.m_ZoeCamera);
		
		// complete
		return true;
	}
	
	
	// Pause recording
	private void pauseRecording()
	{
		// Moves Started to Pausing, then Paused on success; a failure returns the state to
		// Started.
		if(recordingState.equals(RecordingState.Started))
		{
			recordingState.setValue(this.propertyOwnerKey, RecordingState.Pausing);
			try
			{
				LOG.V(TAG, "pauseRecording()");
				HtcMediaRecorderUtils.pauseEx(m_Recorder);
				recordingState.setValue(this.propertyOwnerKey, RecordingState.Paused);
			}
			catch(Throwable e)
			{
				LOG.W(TAG, "pauseRecording() - video recording paused fail:" + e.getMessage());
				recordingState.setValue(this.propertyOwnerKey, RecordingState.Started);
			}
		}else{
			LOG.W(TAG, "pauseRecording() - video recording is not in Started state");
		}
	}

	
	/**
	 * Stops the burst and asks the library to pre-stop the Zoe clip; the flag is set even when
	 * that call throws, so stopRecording can still finish the recorder.
	 */
	private void preStopRecording()
	{
		// check recorder
		if(this.m_Recorder == null)
		{
			LOG.W(TAG, "preStopRecording() - No recorder");
			return;
		}
		if(this.m_CalledPreStopZoeRecording == true)
		{
			return;
		}
		LOG.V(TAG, "preStopRecording()");

		// stop Zoe camera
		this.stopPhotoCapture();
		
		// stop recorder
		try
		{
			LOG.W(TAG, "preStopRecording() - MediaRecorder.preStopZoeRecording() - Start");
			HtcMediaRecorderUtils.preStopZoeRecording(this.m_Recorder);
			LOG.W(TAG, "preStopRecording() - MediaRecorder.preStopZoeRecording() - End");
		}
		catch(Throwable ex)
		{
			LOG.E(TAG, "preStopRecording() - Fail to stop recorder", ex);
		}
		m_CalledPreStopZoeRecording = true;


	}




	// Resume recording
	private void resumeRecording()
	{
		// Moves Paused to Resuming, then Started on success; a failure returns the state to
		// Paused.
		if(recordingState.equals(RecordingState.Paused))
		{
			recordingState.setValue(this.propertyOwnerKey, RecordingState.Resuming);
			try
			{
				LOG.V(TAG, "resumeRecording()");
				HtcMediaRecorderUtils.resumeEx(m_Recorder);
				recordingState.setValue(this.propertyOwnerKey, RecordingState.Started);
			}
			catch(Throwable e)
			{
				LOG.W(TAG, "resumeRecording() - video recording resume failed:" + e.getMessage());
				recordingState.setValue(this.propertyOwnerKey, RecordingState.Paused);
			}
		}else{
			LOG.W(TAG, "resumeRecording() - video recording is not in Paused state");
		}
	}
	
	
	// Stop capturing
	private void stopCapturing()
	{
		// check capture handle
		if(this.m_CaptureHandle == null)
		{
			LOG.W(TAG, "stopCapturing() - Not capturing");
			return;
		}
		// Acts only while Capturing with a handle, so repeated stop requests are ignored.
		if(this.m_CaptureState != CaptureState.Capturing)
		{
			LOG.W(TAG, "stopCapturing() - Capture state is " + this.m_CaptureState);
			return;
		}
		LOG.W(TAG, "stopCapturing()");
		
		// stop burst shots
		if(FeatureConfig.IsSimpleZoe())
		{
			// Stop timer
			this.removeMessages(MSG_SIMPLE_ZOE_TAKE_PICTURE);
			// Simple Zoe drops both timers and cancels the capture at once.
			this.removeMessages(MSG_SIMPLE_ZOE_STOP_RECORDING);
			this.cancelTakingPicture();
		}
		else
		{
			// check capture mode
			switch(this.m_CaptureMode)
			{
				// A single shot is cancelled only after its image arrived; before that the stop
				// request is only logged.
				case SingleShot:
					// cancel only after the single-shot image is received
					if(m_IsLastImageReceived)
					{
						this.cancelTakingPicture();
					}
					else
					{
						LOG.E(TAG, "stopCapturing() - Single shot image is not received yet");
					}
					break;
					
				// Releasing before the one-second mark makes the capture a short Zoe; the timeout
				// covers a burst that produced no JPEG at all.
				case Unknown:
				case ShortZoe:
					this.setCaptureMode(CaptureMode.ShortZoe);
							
					// send JPEG data timeout message
					if(this.m_ZoeCamera != null && this.m_ZoeCamera.numberOfReceivedJpegs.getValue() < 1)
					{
						LOG.W(TAG, "stopCapturing() - No JPEG callback received, send delayed timeout message");
						this.sendMessage(this, MSG_JPEG_DATA_TIMEOUT, 5000L);
					}
					break;
		
				// A long Zoe is cancelled at once if its last frame arrived, otherwise pre-stopped
				// and finished by later callbacks.
				case LongZoe:
					LOG.W(TAG, "stopCapturing() - Change capture state to Stopping");
					this.m_CaptureState = CaptureState.Stopping;
					this.removeMessages(MSG_LONG_ZOE_END);
					// if final frame has received, directly stop.
					if(this.m_IsLastImageReceived)
					{
						LOG.W(TAG, "stopCapturing() - Last image is received, stop directly");
						this.cancelTakingPicture();
					}
					else
					{
						this.preStopRecording();
					}
					break;
					
				// Video finishes a pending snapshot, pre-stops the recorder, and stops and
				// completes at once only when the last image arrived.
				case Video:
					LOG.W(TAG, "stopCapturing() - Change capture state to Stopping");
					this.m_CaptureState = CaptureState.Stopping;
					this.finishVideoSnapshot();
					this.preStopRecording();
					// stop recording after the last image is received
					if(this.m_IsLastImageReceived)
					{
						this.stopRecording(false);
						this.completeCapture();
					}
	
					break;
					
				default:
					LOG.W(TAG, "stopCapturing() - Capture mode is " + this.m_CaptureMode);
					break;
			}
	
			// remove checking recording limit message
			this.removeMessages(MSG_CHECK_RECORDING_LIMIT);
		}
	}
	
	
	// Stop capturing and wait
	final boolean stopCapturingAndWait()
	{
		// stop directly
		if(this.isDependencyThread())
		{
			this.stopCapturing();
			return true;
		}
		
		// stop asynchronously
		final Semaphore checkingSemaphore = new Semaphore(0);
		// Two waits: the first confirms the dependency thread picked up the request, the second
		// takes and returns m_CaptureSemaphore, blocking until completeCapture releases a running
		// capture. With no capture the permit is free and it returns at once.
		if(!this.invokeAsync(new Runnable()
		{	
			@Override
			public void run()
			{
				// Released before stopping, so the caller passes the first wait as soon as this
				// runnable starts.
				checkingSemaphore.release();
				if(m_CaptureHandle != null)
					stopCapturing();
			}
		}))
		{
			LOG.E(TAG, "stopCapturingAndWait() - Fail to perform cross-thread operation");
			return false;
		}
		
		// wait for checking state
		try
		{
			LOG.W(TAG, "stopCapturingAndWait() - Waiting for state checking [Start]");
			checkingSemaphore.acquire();
			LOG.W(TAG, "stopCapturingAndWait() - Waiting for state checking [End]");
		}
		catch(InterruptedException e)
		{
			LOG.E(TAG, "stopCapturingAndWait() - Fail to wait for stopping", e);
			return false;
		}
		
		// wait for stopping
		try
		{
			LOG.W(TAG, "stopCapturingAndWait() - Waiting for stopping [Start]");
			this.m_CaptureSemaphore.acquire();
			this.m_CaptureSemaphore.release();
			LOG.W(TAG, "stopCapturingAndWait() - Waiting for stopping [End]");
		}
		catch(InterruptedException e)
		{
			LOG.E(TAG, "stopCapturingAndWait() - Fail to wait for stopping", e);
			return false;
		}
		
		// complete
		return true;
	}
	
	
	// Stop capturing Zoe photo
	private void stopPhotoCapture()
	{
		// Acts only while burst shots run: the expected count is sent as
		// "zoe-expected-picture-count" before the burst is stopped.
		if(this.m_ZoeCamera.burstCameraState.equals(BurstCameraState.TakingBurstShots))
		{
			// get expected picture count
			int expectedPictureCount;
			// Unknown and single shot expect T0 + 1 (6 when T0 is unknown) for Sequential, 1 for
			// SingleShotFirst; a single shot with fewer JPEGs than that keeps the burst running.
			if(this.m_CaptureMode == CaptureMode.Unknown || this.m_CaptureMode == CaptureMode.SingleShot)
			{
				switch(this.m_JpegReceivingOrder)
				{
				case Sequential:
					if(this.m_T0JpegIndex >= 0)
						expectedPictureCount = this.m_T0JpegIndex + 1;
					else
					{
						LOG.W(TAG, "stopPhotoCapture() - Unknown T0 index");
						expectedPictureCount = 6;
					}
					break;
					
				case SingleShotFirst:
					expectedPictureCount = 1;
					break;
					
				default:
					throw new RuntimeException("Unknown JPEG receiving order");
				}
				if(this.m_CaptureMode == CaptureMode.SingleShot)
				{
					if(this.m_ZoeCamera.numberOfReceivedJpegs.getValue() < expectedPictureCount)
					{
						LOG.W(TAG, "stopPhotoCapture() - No enough JPEG");
						return;
					}
				}
			}
			else
			{
				// calculate duration
				int preCapturedPicCount;
				// Zoe modes count at least one second of frames after T0 and cap at 20 (15 with no
				// pre-captured frames): T0 5 at 2400 ms gives 5 + 12 = 17, at 4000 ms 25 capped to
				// 20.
				if(this.m_T0JpegIndex >= 0)
					preCapturedPicCount = this.m_T0JpegIndex;
				else
				{
					LOG.W(TAG, "stopPhotoCapture() - Unknown T0 index");
					preCapturedPicCount = 5;
				}
				long duration = this.m_RecordingTimer.isStarted() ? this.m_RecordingTimer.getElapsedMilliSeconds() : 0;
				if(duration < SHORT_ZOE_CAPTURE_DURATION.getMilliseconds())
					duration = SHORT_ZOE_CAPTURE_DURATION.getMilliseconds();
				if(preCapturedPicCount > 0)
					expectedPictureCount = preCapturedPicCount + (int)(duration * 5 / 1000);
				else
					expectedPictureCount = (int)(duration * 5 / 1000);
				expectedPictureCount = Math.min(expectedPictureCount, (int)((LONG_ZOE_CAPTURE_DURATION.getSeconds() + (preCapturedPicCount > 0 ? 1 : 0)) * 5));
			}
			LOG.V(TAG, "stopPhotoCapture() - Expected picture count : " + expectedPictureCount);
			
			// set expected picture count
			CameraController cameraController = this.getCameraController();
			if(cameraController != null)
			{
				cameraController.setCameraParameter("zoe-expected-picture-count", expectedPictureCount);
				cameraController.doSetCameraParameters();
			}
			else
				LOG.E(TAG, "stopPhotoCapture() - No camera controller");
			// Simple Zoe tracks its snapshot count instead of the burst formula.
			if(FeatureConfig.IsSimpleZoe())
			{
				this.changeExpectedPictureCount(SIMPLE_ZOE_TRIGGER_CAPTURE_MAX_COUNT);
			}
			else
			{
				this.changeExpectedPictureCount(expectedPictureCount);
			}
			
			// stop Zoe mode capturing
			LOG.V(TAG, "stopPhotoCapture() - Stop burst-shots");
			this.m_ZoeCamera.stopBurstShots();

		}
	}
	
	
	// Stop recorder
	private void stopRecording(boolean completeCapture)
	{
		// Stops the burst first; the recorder itself is stopped only after preStopRecording ran,
		// otherwise nothing more happens.
		LOG.V(TAG, "stopRecording(", completeCapture, ")");
		
		// check recorder
		if(this.m_Recorder == null)
		{
			LOG.W(TAG, "stopRecording() - No recorder");
			return;
		}
		
		// stop Zoe camera
		this.stopPhotoCapture();
		
		// stop recorder only after pre-stopping
		if(!this.m_CalledPreStopZoeRecording)
			return;
		// Snapshots are blocked and the stopping flag raised before MediaRecorder.stop(), which
		// may take time.
		this.recordingState.setValue(this.propertyOwnerKey, RecordingState.Stopping);
		this.videoSnapshotState.setValue(this.propertyOwnerKey, TakingPictureState.Preparing);
		this.m_IsStoppingRecording = true;
		// Duration comes from the shutter-started timer, or for simple Zoe from the wall-clock
		// start of recording.
		long actualCaptureDuration = this.m_RecordingTimer.getElapsedMilliSeconds();
		if(FeatureConfig.IsSimpleZoe())
			actualCaptureDuration = System.currentTimeMillis() - this.m_StartRecordingTime;
		try
		{
			this.sendMessage(this.m_UI, MSG_NOTIFY_RECORDING_STOPPED);
			LOG.V(TAG, "stopRecording() - MediaRecorder.stop() - Start");
			this.m_Recorder.stop();
			LOG.V(TAG, "stopRecording() - MediaRecorder.stop() - End");
		}
		catch(Throwable ex)
		{
			LOG.E(TAG, "stopRecording() - Fail to stop recording", ex);
		}
		finally
		{
			// Preparing is set whether or not stop() succeeded, and onRecordingStopped then saves
			// or drops the clip.
			this.recordingState.setValue(this.propertyOwnerKey, RecordingState.Preparing);
		}
		
		this.onRecordingStopped(actualCaptureDuration, completeCapture);
	}
	
	
	// Take Zoe photo
	@Override
	public boolean takePicture(final CaptureHandle handle, CameraController cameraController) throws Throwable
	{
		// check entered
		if(!this.isZoeActive.getValue())
			return false;
		
		// check media recorder
		if (this.m_Recorder == null)
		{
			// Without a prepared recorder the capture fails asynchronously through
			// captureFailedEvent and endTakePicture, while the method still returns true; the
			// setup and audio failures below do the same.
			this.invokeAsync(new Runnable()
			{	
				@Override
				public void run()
				{
					CameraThread cameraThread = getCameraThread();
					cameraThread.captureFailedEvent.raise(ZoeController.this, new CaptureEventArgs(handle, CaptureFailedReason.InvalidState));
					cameraThread.endTakePicture(handle);
				}
			});
			return true;
		}
		
		// get capture mode
		CaptureMode captureMode = this.m_CaptureMode;
		if(captureMode == CaptureMode.SingleShot)
		{
		}
		

		// setup Zoe camera
		if(!this.setupZoeCamera())
		{
			LOG.E(TAG, "takePicture() - Fail to setup Zoe camera");
			this.invokeAsync(new Runnable()
			{	
				@Override
				public void run()
				{
					CameraThread cameraThread = getCameraThread();
					cameraThread.captureFailedEvent.raise(ZoeController.this, new CaptureEventArgs(handle, CaptureFailedReason.InvalidState));
					cameraThread.endTakePicture(handle);
				}
			});
			return true;
		}
		
		// check occupied resource
		IAudioManager.ProcessType occupiedPid = this.m_AudioManager.checkOwnAudioResourceProcess();
		// Kineto_SmartWifi holding audio blocks the capture and the UI gets the matching error
		// reason.
		if(occupiedPid == IAudioManager.ProcessType.Kineto_SmartWifi)
		{
			this.invokeAsync(new Runnable()
			{	
				@Override
				public void run()
				{
					CameraThread cameraThread = getCameraThread();
					cameraThread.captureFailedEvent.raise(ZoeController.this, new CaptureEventArgs(handle, CaptureFailedReason.InvalidState));
					cameraThread.endTakePicture(handle);
				}
			});
			this.sendMessage(this.m_UI, MSG_NOTIFY_INTERNAL_ERROR, STOP_REASON_AUDIO_DEVICE_BUSY_SMARTWIFI, 0, null);
			return true;
		}
		
		// get components
		if(this.m_MediaFileWriter == null)
			this.m_MediaFileWriter = this.getCameraThreadComponent(IMediaFileWriter.class);
		if(this.m_ThumbImageManager == null)
			this.m_ThumbImageManager = this.getCameraThreadComponent(IThumbnailImageManager.class);
		if(this.m_TimeoutController == null)
			this.m_TimeoutController = this.getCameraThreadComponent(IOperationTimeoutController.class);
		
		// setup expected picture count
		if(FeatureConfig.IsSimpleZoe())
		{
			this.changeExpectedPictureCount(SIMPLE_ZOE_TRIGGER_CAPTURE_MAX_COUNT);
		}
		else
		{
			// Initial expectation before any T0 callback: 1 × 5 + 5 = 10 pictures.
			this.changeExpectedPictureCount((int)(SHORT_ZOE_CAPTURE_DURATION.getSeconds() * 5 + 5));
		}
		
		// setup fields
		this.m_JpegIndex = 0;
		this.m_T0JpegIndex = -1;
		
		// disable flash
		LOG.V(TAG, "takePicture() - Disable flash");
		final CameraThread cameraThread = this.getCameraThread();
		// The flash mode is saved and turned off, and vibration disabled; completeCapture and
		// releaseMediaRecorder undo both.
		this.m_OriginalFlashMode = cameraThread.flashMode.getValue();
		cameraThread.setFlashMode(FlashMode.Off);
		cameraThread.disableVibration();
		
		// play shutter sound
		if(cameraThread.isShutterSoundNeeded())
		{
			this.loadShutterSound();
			if(this.m_AudioManager != null)
			{
				if(this.m_ShutterSoundHandle != null)
				{
					this.m_AudioManager.playInMemorySound(this.m_ShutterSoundHandle, 0, false);
					this.m_IsShutterSoundPlayed = true;
				}
				else
					LOG.E(TAG, "takePicture() - Shutter sound is not loaded");
			}
		}
		
		// start Zoe mode capture
		if (!FeatureConfig.IsSimpleZoe())
		{
			// Burst shots start only outside simple Zoe; a failure throws to the caller before
			// recording starts.
			if(this.m_ZoeCamera.startBurstShots())
			{
				this.m_CaptureState = CaptureState.Capturing;
			}
			else
			{
				throw new RuntimeException("Fail to take picture");
			}
		}
		else
		{
			this.m_CaptureState = CaptureState.Capturing;
		}
		
		// notify UI that capture is started
		this.sendMessage(this.m_UI, MSG_NOTIFY_CAPTURE_STARTED, 0, 0, new Object[]{ handle, LONG_ZOE_CAPTURE_DURATION });
		this.recordingState.setValue(this.propertyOwnerKey, RecordingState.Starting);
		
		// disable auto-focus
		if(this.m_AutoFocusController != null && this.getSettings().lockFocusInVideo.getValue())
			this.m_CAFDisabledHandle = this.m_AutoFocusController.disableContinuousAutoFocus();
		
		// start recorder
		this.m_DirectoryCounter = this.m_VideoFilePath.directoryNumber;
		// Photos reuse the prepared clip's counters so both share one DCF name.
		this.m_FileCounter = this.m_VideoFilePath.fileNumber;
		try
		{
			// Starting the recorder makes m_IsRecording true, which keeps completeCapture waiting
			// until the recording stops.
			this.m_Recorder.start();
			this.m_IsRecording = true;
			// The handle's capture time is stored, used as the clip's taken time, and passed to
			// the recorder as an HTC parameter together with the camera id.
			this.m_CaptureStartTime = handle.captureTime.getTime();
			m_StartRecordingTime = System.currentTimeMillis();
			HtcMediaRecorderUtils.setHtcParameter(this.m_Recorder, "HMTT", String.valueOf(this.m_CaptureStartTime));
			LOG.W(TAG, "takePicture() - setHtcParameter CamD:"+getCameraType().id);
			HtcMediaRecorderUtils.setHtcParameter(this.m_Recorder, "CamD", this.getCameraType().id);
			recordingState.setValue(this.propertyOwnerKey, RecordingState.Started);
				videoSnapshotState.setValue(this.propertyOwnerKey, TakingPictureState.Ready);
			if (FeatureConfig.IsSimpleZoe())
			{
				LOG.V(TAG, "takePicture() trigger first snapshot");
				// Simple Zoe takes its first snapshot now, schedules the next one for 1500 ms
				// later and the recording stop for 3200 ms later.
				m_nSimpleZoeTriggerCaptureCount = 1;
				m_nSimpleZoeCapturedCount = 0;
				this.videoSnapshot();
				this.sendMessage(this, MSG_SIMPLE_ZOE_TAKE_PICTURE, 1500L);
				this.sendMessage(this, MSG_SIMPLE_ZOE_STOP_RECORDING, 3200L);
			}
		}
		catch(Throwable ex)
		{
			// If recording cannot start the camera is reconnected, states return to Preparing and
			// the capture falls back to a single shot.
			LOG.E(TAG, "takePicture() - Fail to start recording", ex);
			cameraController.reconnect();
			this.recordingState.setValue(this.propertyOwnerKey, RecordingState.Preparing);
			this.videoSnapshotState.setValue(this.propertyOwnerKey, TakingPictureState.Preparing);
			this.setCaptureMode(CaptureMode.SingleShot);
		}
		
		// disable auto-update of media store
		CloseableHandle.close(this.m_MediaStoreUpdateSuspendHandle);
		// Media store updates stay suspended until completeCapture closes the handle.
		this.m_MediaStoreUpdateSuspendHandle = this.m_MediaFileWriter.suspendUpdatingMediaStore();
		
		// disable auto-update of thumbnail image
		if(this.m_ThumbImageManager != null)
			this.m_ThumbDisableHandle = this.m_ThumbImageManager.disableAutoUpdate();
		
		this.m_CaptureHandle = handle;
		
		// get recording limitation controller
		if(this.m_RecordingLimitController == null)
			this.m_RecordingLimitController = this.getCameraThreadComponent(IRecordingLimitController.class);
		
		// With a limit controller the safety space is read and the self-rescheduling limit check
		// starts at once.
		if(this.m_RecordingLimitController != null)
		{
			// set remaining safety reserved space
			this.m_RecordingSafetySpace = this.m_RecordingLimitController.getVideoReservedSize(cameraThread.getProperty(CameraThread.PROPERTY_STORAGE));
			
			// start checking recording limitation
			this.sendMessage(this, MSG_CHECK_RECORDING_LIMIT);
		}
		
		else
			LOG.E(TAG, "takePicture() - No IRecordingLimitController interface");
		
		// acquire capturing semaphore
		try
		{
			LOG.V(TAG, "takePicture() - Acquire capture semaphore");
			// Released by completeCapture; if it cannot be taken within 3 seconds this is only
			// logged and the capture proceeds.
			if(!this.m_CaptureSemaphore.tryAcquire(3, TimeUnit.SECONDS))
				LOG.E(TAG, "takePicture() - Fail to acquire capture semaphore");
		}
		catch(InterruptedException ex)
		{
			LOG.E(TAG, "takePicture() - Fail to acquire capture semaphore", ex);
		}
		
		// complete
		return true;
	}
	
	
	// Take single shot
	private void takeSingleShot()
	{
		// A single shot is accepted only while the mode is still Unknown, before the timers picked
		// short or long Zoe.
		switch(this.m_CaptureMode)
		{
			case Unknown:
				this.setCaptureMode(CaptureMode.SingleShot);
				break;
				
			default:
				LOG.W(TAG, "takeSingleShot() - Current capture mode is " + this.m_CaptureMode);
				break;
		}
	}
	
	
	// Take Zoe video snapshot
	private void videoSnapshot()
	{
		// Runs only while recording is Started or Paused and the snapshot state is Ready; it moves
		// to Starting, focuses on the latest areas and lets the focus callbacks take the picture,
		// or takes it at once without a focus controller.
		switch(this.recordingState.getValue())
		{
			case Started:
			case Paused:
				// check Zoe video snapshot state
				if(!videoSnapshotState.equals(TakingPictureState.Ready))
				{
					LOG.W(TAG, "videoSnapshot() - Current Zoe video snapshot state: "+this.videoSnapshotState.getValue());
					break;
				}
				
				this.videoSnapshotState.setValue(this.propertyOwnerKey, TakingPictureState.Starting);
				
				// start auto-focus, and then take picture
				if(this.m_AutoFocusController != null)
				{
					if(this.m_LatestFocusAreas != null)
					{
						this.m_VideoSnapshotFocusHandle = this.m_AutoFocusController.autoFocus(AutoFocusMode.BeforeCapture, Arrays.asList(this.m_LatestFocusAreas));
					}
					else
					{
						this.m_VideoSnapshotFocusHandle = this.m_AutoFocusController.autoFocus(AutoFocusMode.BeforeCapture, null);
					}
				}
				else
				{
					LOG.E(TAG, "videoSnapshot() - No IAutoFocusController");
					this.videoSnapshotTakePicture();
				}
				break;
				
			default:
				LOG.W(TAG, "videoSnapshot() - Current Zoe recording state: "+this.recordingState.getValue());
				break;
		}
	}
	
	
	// Take Zoe video snapshot
	private void videoSnapshotTakePicture()
	{
		// start timeout timer
		if(this.m_TimeoutController != null)
			this.m_VideoSnapshotCallbackTimerHandle = this.m_TimeoutController.startTimer("Zoe Snapshot JPEG call-back", 10000, this.m_VideoSnapshotCallbackTimeoutCallback, this, null);
		else
			this.m_VideoSnapshotCallbackTimerHandle = null;
		
		// change state
		this.videoSnapshotState.setValue(this.propertyOwnerKey, TakingPictureState.TakingPicture);
		
		// take picture
		LOG.V(TAG, "videoSnapshot() - Take picture");
		// The time is taken before the call so the saved snapshot gets the moment it was
		// requested.
		final long takenTime = System.currentTimeMillis();
		final CameraThread cameraThread = this.getCameraThread();
		Camera camera = this.getCameraController().getCamera();
		try
		{
		// The shutter raises the camera thread's shutter event with the current capture handle.
		camera.takePicture(new Camera.ShutterCallback(){

			@Override
			public void onShutter() {
				cameraThread.raiseShutterEvent(m_CaptureHandle);
			}
		},
		null, new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(byte[] jpegRawData, Camera camera)
			{
				LOG.V(TAG, "videoSnapshot() - on Jpeg data received");
				
				// Only a JPEG arriving while TakingPicture is used; finishing the snapshot first
				// lets the next one start.
				switch(videoSnapshotState.getValue())
				{
					case TakingPicture:
						finishVideoSnapshot();
						
						// save Zoe video snapshot picture
						if(jpegRawData == null || jpegRawData.length == 0)
						{
							LOG.W(TAG, "videoSnapshot() - Null Jpeg");
							break;
						}

						// Simple Zoe feeds snapshots into onJpegDataReceived as indexes 0, 1, 2
						// and stops recording after the final trigger; otherwise the snapshot is
						// saved as an ordinary image.
						if(FeatureConfig.IsSimpleZoe())
						{
							onJpegDataReceived(m_nSimpleZoeCapturedCount, jpegRawData);
							m_nSimpleZoeCapturedCount++;
							if(m_nSimpleZoeTriggerCaptureCount >= SIMPLE_ZOE_TRIGGER_CAPTURE_MAX_COUNT)
							{
								LOG.V(TAG, "onPictureTaken() - stopRecording");
								stopRecording(true);
							}
							else
								LOG.V(TAG, "onPictureTaken() - m_nSimpleZoeTriggerCaptureCount:", m_nSimpleZoeTriggerCaptureCount);
								
						}
						else
						{
							SaveImageTask saveImageTask = new SaveImageTask(cameraThread, jpegRawData);
							saveImageTask.takenDateTime = takenTime;
							cameraThread.saveImage(saveImageTask);
						}
						break;
					
					default:
						LOG.W(TAG, "videoSnapshot() - Already canceled");
						break;
				}
			}
		});
		}
		catch(Exception e)
		{
			// If takePicture throws, the snapshot state is returned so later snapshots are
			// possible.
			LOG.E(TAG, "videoSnapshotTakePicture() - Cannot take picture", e);
			this.finishVideoSnapshot();
		}
	}
	
}
