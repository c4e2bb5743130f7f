package com.htc.camera2;
import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import com.htc.camera2.base.BaseObjectProxy;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.component.CameraThreadComponentFactory;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.debug.ThreadMonitor;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.event.EventMode;
import com.htc.camera2.event.SingleHandlerEventArgs;
import com.htc.camera2.imaging.QuickViewEventArgs;
import com.htc.camera2.imaging.RawImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.ThumbnailEventArgs;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;

import java.io.FileNotFoundException;

/**
 * Camera thread.
 */
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
	// Public events
	public Event<Object> HtcCallbackCaptureResultEvent;
	/**
	 * Generate after Htc callback event is received.
	 */
	public Event<HtcCallbackEventArgs> HtcCallbackReceivedEvent;
	/**
	 * Every event and property field stays null until run() assigns it on this thread; code that
	 * reads one before that sees null.
	 */
	public Event<EventArgs> autoFocusCanceledEvent;
	public Event<AutoFocusEventArgs> autoFocusFinishedEvent;
	public Event<AutoFocusEventArgs> autoFocusStartedEvent;
	public Event<AutoFocusEventArgs> autoFocusStartingEvent;
	public Event<EventArgs> cameraClosedEvent;
	public Event<EventArgs> cameraClosingEvent;
	public Event<CameraDeviceEventArgs> cameraOpenEvent;
	public Event<CameraDeviceEventArgs> cameraOpenFailedEvent;
	public Event<CameraDeviceEventArgs> cameraOpeningEvent;
	/**
	 * Active camera type.
	 */
	public Property<CameraType> cameraType;
	public Event<CaptureEventArgs> captureCanceledEvent;
	public Event<CaptureEventArgs> captureFailedEvent;
	/**
	 * Rotation for capturing.
	 */
	public Property<UIRotation> captureRotation;
	public Event<CaptureEventArgs> captureStartedEvent;
	public Event<CaptureEventArgs> captureStartingEvent;
	public Event<CaptureEventArgs> captureStoppedEvent;
	public Event<EventArgs> deletingLatestMediaEvent;
	public Event<EventArgs> exitingEvent;
	public Event<CameraPreviewEventArgs> firstPreviewFrameReceivedEvent;
	public Property<FlashMode> flashMode;
	public Property<Boolean> hasEnoughInternalDataSpace;
	public Property<Boolean> hasMovingObjects;
	public Property<Boolean> isContinuousAFSupported;
	public Property<Boolean> isDualLensHandCovered;
	public Property<Boolean> isEyeBlinked;
	public Property<Boolean> isHdrSuggested;
	public Property<Boolean> isLaserChanged;
	public Property<Boolean> isLowlight;
	public Property<Boolean> isMKVFormat;
	public Property<Boolean> isPreviewStarted;
	public Property<Boolean> isRecording;
	public Property<Boolean> isTakingPicture;
	public Property<Boolean> isVideoPauseSupported;
	public Event<ImageCacheEventArgs> jpegImageDataCachedEvent;

	// Private fields
	private BaseObjectProxy mBaseObjectProxy;
	private CameraThreadComponentFactory mComponentFactory;
	private CameraThreadComponentManager mComponentManager;
	/**
	 * Volatile because start() writes it on the caller's thread and run() reads it on this one.
	 */
	private volatile CameraType mInitialCameraType;
	private volatile boolean mOpenCameraDirectlyWhenStart;
	private ISettingsManager mSettingsManager;
	private volatile Handle mStartProfTimer;
	private IOperationTimeoutController mTimeoutController;

	public Event<MediaEventArgs> mediaDeletedEvent;
	public Event<MediaRecorderInfoEventArgs> mediaRecorderInfoCallbackEvent;
	public Property<CameraMode> mode;
	public Event<CameraModeChangeEventArgs> modeChangeFailedEvent;
	public Event<CameraModeChangeEventArgs> modeChangedEvent;
	public Event<EventArgs> mtkMetadataCallbackEvent;
	public Event<EventArgs> mtkSmileCallbackEvent;
	public Event<RawImageEventArgs> postviewImageRetrievedEvent;
	public Event<CameraParamsSetupEventArgs> preparingParamsAfterPreviewStartEvent;
	public Event<CameraParamsSetupEventArgs> preparingParamsBeforePreviewStartEvent;
	public Event<MediaRecorderParamsSetupEventArgs> preparingParamsBeforeRecording;
	public Event<CameraParamsSetupEventArgs> preparingParamsBeforeTakingPictureEvent;
	public Event<RawImageEventArgs> previewFrameRetrievedEvent;
	public Property<Object> previewOutputTarget;
	public Property<Size> previewSize;
	public Event<CameraPreviewEventArgs> previewStartFailedEvent;
	public Event<CameraPreviewEventArgs> previewStartedEvent;
	public Event<CameraPreviewEventArgs> previewStartingEvent;
	public Event<EventArgs> previewStoppedEvent;
	public Event<EventArgs> previewStoppingEvent;
	public Event<QuickViewEventArgs> quickViewBufferCreatedEvent;
	public Event<OneValueEventArgs<Object>> recordingFailedEvent;
	public Property<RecordingState> recordingState;
	public Event<Object> requestCloseCameraEvent;
	public Event<SingleHandlerEventArgs> requestDeleteLatestMediaEvent;
	public Event<Object> requestOpenCameraEvent;
	public Event<EventArgs> savingImageEvent;
	public Event<CaptureEventArgs> shutterEvent;
	/**
	 * Storage state.
	 */
	public Property<StorageState> storageState;
	public Event<OneValueEventArgs<Object>> takingPictureFailedEvent;
	/**
	 * State of taking picture.
	 */
	public Property<TakingPictureState> takingPictureState;
	public Event<ThumbnailEventArgs> videoThumbnailCreatedEvent;
	public Property<Range<Integer>> zoomRange;
	public Property<Integer> zoomValue;

	/**
	 * Passed as the owner key to every property created in run(); being private, no code outside
	 * this class can hand the same key over.
	 */
	private final Object mPropertyOwnerKey = new Object();
	/**
	 * Starts true and is cleared only when run() exits; volatile so other threads see the change.
	 */
	private volatile boolean mIsRunning = true;

	/**
	 * Initialize and run camera thread.
	 */
	@Override
	public void run()
	{
		// The finally block clears mIsRunning on every exit from run(), including the early
		// returns taken when a required component is missing, so those paths never reach
		// Looper.loop().
		try
		{
			LOG.V("CameraThread", "***** START *****");
			mStartProfTimer = Profiler.startTimer("CameraThread.Run");
			if(mCameraActivity!=null)
			{
				Profiler.checkInterval(mCameraActivity.getOnCreateProfTimer(), mStartProfTimer);
			}
			// prepare looper
			Looper.prepare();
			
			// setup handler
			mCameraHandler = new MainHandler(this);
			// Handler creation needs the looper prepared above on this same thread, so these steps
			// must stay in this order.
			ThreadMonitor threadMonitor = mCameraActivity.getThreadMonitor();
			if(threadMonitor!=null)
				threadMonitor.startMonitorCurrentThread();
			// setup base object
			mBaseObjectProxy = new BaseObjectProxy(this, "CameraThread");
			
			// setup properties
			cameraType = Property.createAsReadOnly("CameraThread.CameraType", mPropertyOwnerKey, CameraType.Main);
			captureRotation = Property.createAsReadOnly("CameraThread.CaptureRotation", mPropertyOwnerKey, UIRotation.Portrait);
			flashMode = Property.createAsReadOnly("CameraThread.FlashMode", mPropertyOwnerKey, FlashMode.Auto);
			hasEnoughInternalDataSpace = Property.createAsReadOnlyBoolean("CameraThread.HasEnoughInternalDataSpace", mPropertyOwnerKey, true);
			hasMovingObjects = Property.createAsReadOnlyBoolean("CameraThread.HasMovingObjects", mPropertyOwnerKey);
			isDualLensHandCovered = Property.createAsReadOnlyBoolean("CameraThread.IsDualLensHandCovered", mPropertyOwnerKey);
			isEyeBlinked = Property.createAsReadOnlyBoolean("CameraThread.IsEyeBlinked", mPropertyOwnerKey);
			isHdrSuggested = Property.createAsReadOnlyBoolean("CameraThread.IsHdrSuggested", mPropertyOwnerKey);
			isLowlight = Property.createAsReadOnlyBoolean("CameraThread.IsLowlight", mPropertyOwnerKey);
			isPreviewStarted = Property.createAsReadOnlyBoolean("CameraThread.IsPreviewStarted", mPropertyOwnerKey);
			isRecording = Property.createAsReadOnlyBoolean("CameraThread.IsRecording", mPropertyOwnerKey);
			isTakingPicture = Property.createAsReadOnlyBoolean("CameraThread.IsTakingPicture", mPropertyOwnerKey);
			isVideoPauseSupported = Property.createAsReadOnlyBoolean("CameraThread.IsVideoPauseSupported", mPropertyOwnerKey, true);
			mode = Property.createAsReadOnly("CameraThread.Mode", mPropertyOwnerKey, mInitialMode);
			previewOutputTarget = Property.create("CameraThread.PreviewOutputTarget", 1, mPropertyOwnerKey, null);
			previewSize = Property.create("CameraThread.PreviewSize", 1, mPropertyOwnerKey, null);
			recordingState = Property.createAsReadOnly("CameraThread.RecordingState", mPropertyOwnerKey, RecordingState.Preparing);
			storageState = Property.create("CameraThread.StorageState", 7, mPropertyOwnerKey, StorageState.OK);
			isContinuousAFSupported = Property.createAsReadOnlyBoolean("CameraThread.SupportCAF", mPropertyOwnerKey);
			takingPictureState = Property.createAsReadOnly("CameraThread.TakingPictureState", mPropertyOwnerKey, TakingPictureState.Preparing);
			zoomRange = Property.create("CameraThread.ZoomRange", 1, mPropertyOwnerKey, null);
			zoomValue = Property.createAsReadOnly("CameraThread.ZoomValue", mPropertyOwnerKey, 0);
			CameraThread.this.isMKVFormat = Property.createAsReadOnlyBoolean("CameraThread.IsMKVFormat", mPropertyOwnerKey, false);
			isLaserChanged = Property.createAsReadOnlyBoolean("CameraThread.isLaserChanged", mPropertyOwnerKey);

			// setup events
			autoFocusCanceledEvent = Event.create(this, "CameraThread.AutoFocusCanceled");
			autoFocusFinishedEvent = Event.create(this, "CameraThread.AutoFocusFinished");
			autoFocusStartedEvent = Event.create(this, "CameraThread.AutoFocusStarted");
			autoFocusStartingEvent = Event.create(this, "CameraThread.AutoFocusStarting");
			cameraClosedEvent = Event.create(this, "CameraThread.CameraClosed");
			cameraClosingEvent = Event.create(this, "CameraThread.CameraClosing");
			cameraOpenEvent = Event.create(this, "CameraThread.CameraOpen");
			cameraOpenFailedEvent = Event.create(this, "CameraThread.CameraOpenFailed");
			cameraOpeningEvent = Event.create(this, "CameraThread.CameraOpening");
			captureCanceledEvent = Event.create(this, "CameraThread.CaptureCanceled");
			captureFailedEvent = Event.create(this, "CameraThread.CaptureFailed");
			captureStartedEvent = Event.create(this, "CameraThread.CaptureStarted");
			captureStartingEvent = Event.create(this, "CameraThread.CaptureStarting");
			captureStoppedEvent = Event.create(this, "CameraThread.CaptureStopped");
			deletingLatestMediaEvent = Event.create(this, "CameraThread.DeletingLatestMedia");
			exitingEvent = Event.create(this, "CameraThread.Exiting");
			HtcCallbackReceivedEvent = Event.create(this, "CameraThread.HtcCallbackReceived");
			HtcCallbackCaptureResultEvent = Event.create(this, "CameraThread.HtcCallbackReceived");
			mediaDeletedEvent = Event.create(this, "CameraThread.MediaDeleted");
			mediaRecorderInfoCallbackEvent = Event.create(this, "CameraThread.MediaRecorderInfoCallback");
			modeChangedEvent = Event.create(this, "CameraThread.ModeChanged");
			modeChangeFailedEvent = Event.create(this, "CameraThread.ModeChangeFailed");
			mtkSmileCallbackEvent = Event.create(this, "CameraThread.MtkSmileCallback");
			mtkMetadataCallbackEvent = Event.create(this, "CameraThread.MtkMetadataCallback");
			postviewImageRetrievedEvent = Event.create(this, "CameraThread.PostviewImageRetrieved");
			preparingParamsAfterPreviewStartEvent = Event.create(this, "CameraThread.PreparingParamsAfterPreviewStart");
			preparingParamsBeforePreviewStartEvent = Event.create(this, "CameraThread.PreparingParamsBeforePreviewStart");
			preparingParamsBeforeTakingPictureEvent = Event.create(this, "CameraThread.PreparingParamsBeforeTakingPicture");
			preparingParamsBeforeRecording = Event.create(this, "CameraThread.PreparingParamsBeforeRecording");
			previewFrameRetrievedEvent = new Event<RawImageEventArgs>(this, "CameraThread.PreviewFrameRetrieved")
			{
				@Override
				public void addHandler(EventHandler<? super RawImageEventArgs> handler)
				{
					// The preview callback is set up only when the first handler arrives; later
					// handlers just join the list.
					if (this.hasHandlers())
						super.addHandler(handler);
					else
					{
						// The handler is added before the callback is set up, so at least one
						// handler is present when frames start.
						super.addHandler(handler);
						LOG.V(TAG, "New event handler for '", this.name, "', setup preview call-back");
						CameraThread.this.setupPreviewCallback();
					}
				}
				@Override
				public boolean removeHandler(EventHandler<? super RawImageEventArgs> handler)
				{
					// Removing a handler that was never added returns false and leaves the preview
					// callback alone.
					if (!super.removeHandler(handler))
						return false;
					// The callback is cleared only when the last handler is removed, which keeps
					// it in step with addHandler above.
					if (!this.hasHandlers())
					{
						LOG.V(TAG, "No more event handlers for '", this.name, "', clear preview call-back");
						CameraThread.this.clearPreviewCallback();
					}
					return true;
				}
			};
			previewStartedEvent = Event.create(this, "CameraThread.PreviewStarted");
			previewStartFailedEvent = Event.create(this, "CameraThread.PreviewStartFailed");
			previewStartingEvent = Event.create(this, "CameraThread.PreviewStarting");
			previewStoppedEvent = Event.create(this, "CameraThread.PreviewStopped");
			previewStoppingEvent = Event.create(this, "CameraThread.PreviewStopping");
			recordingFailedEvent = Event.create(this, "CameraThread.RecordingFailed");
			// These request events use SingleHandler mode, unlike the other events created here.
			requestCloseCameraEvent = Event.create(this, "CameraThread.RequestCloseCamera", EventMode.SingleHandler);
			this.requestDeleteLatestMediaEvent = Event.create(this, "CameraThread.RequestDeleteLatestMedia", EventMode.SingleHandler);
			this.requestOpenCameraEvent = Event.create(this, "CameraThread.RequestOpenCamera", EventMode.SingleHandler);
			savingImageEvent = Event.create(this, "CameraThread.SavingImage");
			shutterEvent = Event.create(this, "CameraThread.Shutter");
			takingPictureFailedEvent = Event.create(this, "CameraThread.TakingPictureFailed");
			videoThumbnailCreatedEvent = Event.create(this, "CameraThread.VideoThumbnailCreated");
			this.firstPreviewFrameReceivedEvent = Event.create(this, "CameraThread.FirstPreviewFrameReceivedEvent");
			this.jpegImageDataCachedEvent = Event.create(this, "CameraThread.JpegImageDataCached");
			this.quickViewBufferCreatedEvent = Event.create(this, "CameraThread.QuickViewBufferCreated");
			
			// adjust some property / event logs
			isRecording.enableLogs(4);
			isVideoPauseSupported.enableLogs(4);
			takingPictureState.enableLogs(4);
			previewFrameRetrievedEvent.disableLogs(3);
			recordingState.enableLogs(4);
			isLowlight.enableLogs(4);
			isLaserChanged.enableLogs(4);

			// The thread registers itself as a handler for these events.
			cameraOpenFailedEvent.addHandler(this);
			HtcCallbackReceivedEvent.addHandler(this);
			mtkSmileCallbackEvent.addHandler(this);
			mtkMetadataCallbackEvent.addHandler(this);
			shutterEvent.addHandler(this);
			
			// create component factory and manager
			mComponentFactory = new CameraThreadComponentFactory(this);
			mComponentManager = new CameraThreadComponentManager(this);
			
			// create & run basic components
			if(mCameraActivity.waitSynchronizedState(UILaunchState.SettingsManagerInitialized))
			{
				// Launch_Before_Grant_Permission components are created before Launch components,
				// and both come before auto-initialization is turned on.
				mComponentFactory.createComponents(ComponentCategory.Launch_Before_Grant_Permission);
				mComponentFactory.createComponents(ComponentCategory.Launch);
				mComponentManager.enableAutoInitialization(true);
				// Without a settings manager run() returns here, so the looper never starts.
				mSettingsManager = mComponentManager.getComponent(ISettingsManager.class);
				if(mSettingsManager==null)
				{
					LOG.E("CameraThread", "[Fatal] No ISettingsManager interface");
					return;
				}
				// create & run realtime components
				mComponentManager.enableAutoInitialization(false);
				mComponentFactory.createComponents(ComponentCategory.Realtime);
				mComponentManager.enableAutoInitialization(true);
				if(!linkToRequiredServiceComponents())
				{
					LOG.E("CameraThread", "[Fatal] Some required interface is missing");
					return;
				}
				// get operation timeout controller
				mTimeoutController = mComponentManager.getComponent(IOperationTimeoutController.class);
				if(mTimeoutController==null)
					LOG.W("CameraThread", "No IOperationTimeoutController interface");

				// notify UI that camera thread has successfully started
				if(mCameraActivity.waitSynchronizedState(UILaunchState.PermissionChecked))
				{
					if (mUIHandler != null)
					{
						// Put at the front of the UI queue so it is handled ahead of messages
						// already waiting there.
						if (!mUIHandler.sendMessageAtFrontOfQueue(Message.obtain(mUIHandler, 10102)))
							LOG.E("CameraThread", "Cannot notify UI that camera thread is running, because message cannot be sent");
					}
					else
					{
						LOG.E("CameraThread", "Cannot notify UI that camera thread is running, because there is no UI handler");
					}

					// open camera first
					if(mInitialCameraType != null && mOpenCameraDirectlyWhenStart)
					{
						LOG.W("CameraThread", "Open camera first CameraAPI:" + mCameraAPI + " CaptureSessionType:" + this.mCaptureSessionType);
						openCamera(mInitialCameraType, mCameraAPI, mCaptureSessionType);
					}
					
					// initialize storage slot
					initializeStorageSlot();
				}
			}
			
			// start handling message
			LOG.V("CameraThread", "Start looper");
			// Blocks and dispatches messages until this thread's looper quits; only then does the
			// finally block run.
			Looper.loop();
		}
		finally
		{
			LOG.V("CameraThread", "***** STOP *****");
			mIsRunning = false;
		}
	}

	/**
	 * Start up thread.
	 * @param cameraType Camera
	 * @param mode Camera mode
	 * @param openCameraFirst Whether open camera directly after camera thread start
	 */
	final void start(CameraType cameraType, CameraMode mode, boolean openCameraFirst, CameraAPI cameraAPI,CaptureSessionType captureSessionType)
	{
		// These fields are written before Thread.start(), so run() sees them; calling start() on a
		// thread that was already started throws IllegalThreadStateException.
		this.mInitialCameraType = cameraType;
		this.mInitialMode = mode;
		this.mCameraAPI = cameraAPI;
		this.mCaptureSessionType = captureSessionType;

		this.mOpenCameraDirectlyWhenStart = openCameraFirst;
		this.start();
	}
	
	
	/**
	 * Initialize storage slot.
	 */
	private void initializeStorageSlot() 
	{
		// Does nothing unless the storage slot is locked and a URI was requested.
		if (!this.mCameraActivity.isStorageSlotLocked()) 
			return;
		Uri requestedUri = mCameraActivity.getRequestedUri();
		if (requestedUri == null)
			return;
		LOG.V("CameraThread", "initializeStorageSlot() - Requested URI : ", requestedUri);
		String requestedPath = null;
		String scheme = requestedUri.getScheme();
		// A content URI is resolved to a file path through the "_data" column, with an opened file
		// descriptor as the fallback.
		if ("content".equals(scheme)) 
		{
			ContentProviderClient client = null;
			Cursor mediaPathCursor = null;
			try 
			{
				// When no provider matches, this can return null; the call on the next line then
				// throws and the fallback below is taken.
				client = this.mCameraActivity.getContentResolver().acquireUnstableContentProviderClient(requestedUri);
				mediaPathCursor = client.query(requestedUri, new String[] { "_data" }, null, null, null);
				// Only the first row is used; an empty result logs an error and returns without
				// setting anything.
				if (mediaPathCursor.moveToNext()) 
				{
					requestedPath = mediaPathCursor.getString(0);
				} 
				else 
				{
					LOG.E("CameraThread", "initializeStorageSlot() - No file path related to '" + requestedUri + "'");
					return;
				}
			} 
			catch (Throwable ex) 
			{
				LOG.E("CameraThread", "initializeStorageSlot() - Fail to query file path for '" + requestedUri + "'", ex);
				// fall back to opening a file descriptor for the requested URI
				try 
				{
					resetServiceModeVideoFileDescriptor();
					mServiceModeVideoFileDescriptor = this.mCameraActivity.getContentResolver().openFileDescriptor(requestedUri, "rw");
				} 
				catch (FileNotFoundException e) 
				{
					LOG.E("CameraThread", e.toString());
					resetServiceModeVideoFileDescriptor();
				}
				if (mServiceModeVideoFileDescriptor == null)
					return;
			} 
			finally 
			{
				// Runs on every path, including the return for an empty cursor, so the cursor and
				// the provider client are always released.
				if (mediaPathCursor != null)
					mediaPathCursor.close();
				if (client != null)
					client.release();
			}
		} 
		else if ("file".equals(scheme)) 
		{
			// A file URI gives its path directly, with no lookup.
			requestedPath = requestedUri.getPath();
		} 
		else 
		{
			// Any other scheme is only logged; no path and no descriptor are set.
			LOG.E("CameraThread", "initializeStorageSlot() - Unknown URI scheme : " + scheme);
			return;
		}
		LOG.V("CameraThread", "initializeStorageSlot() - Requested file path : ", requestedPath);
		// After a successful descriptor fallback, requestedPath is still null, so no Path is built
		// and the descriptor is used instead.
		if (mServiceModeVideoFileDescriptor == null) 
		{
			mRequestedFilePath = new Path(requestedPath);
		}
	}

	
	/**
	 * Returns the stored array itself, not a copy; changes made by the caller show up here.
	 */
	public byte[] getJpegData() {
		return mJpegData;
	}

	public void setJpegData(byte[] jpegData) {
		mJpegData = jpegData;
	}

	public void resetJpegData() {
		mJpegData = null;
	}
	
	public final HTCCamera getCameraActivity()
	{
		return mCameraActivity;
	}

	/**
	 * Get camera controller instance.
	 * 
	 * @return The camera controller instance.
	 */
	public CameraController getCameraController()
	{
		return mCamController;
	}

	/**
	 * Get content URI of the last media.
	 */
	public final Uri getLastContentUri()
	{
		return mLastMediaInfo.contentUri;
	}
}
