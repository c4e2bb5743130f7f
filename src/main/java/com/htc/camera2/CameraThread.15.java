package com.htc.camera2;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Message;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.event.SingleHandlerEventArgs;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.imaging.PixelFormat;
import com.htc.camera2.imaging.QuickViewEventArgs;
import com.htc.camera2.imaging.RawImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.YuvImageBuffer;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.io.Path;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;
import java.util.ArrayList;

//================================================================================
// Camera thread class
//================================================================================

/**
 * Thread for camera operations.
 */
@SuppressWarnings("deprecation")
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
	//================================================================================
	// Internal members
	//================================================================================

	// Constants
	public static final PropertyKey<Boolean> PROPERTY_IS_CAPTURING_RAW_PHOTO = new PropertyKey<Boolean>("IsCapturingRawPhoto", Boolean.class, CameraThread.class, false);

	/**
	 * Property to store current storage information. (Read-only, {@link com.htc.camera2.io.IStorage})
	 */
	public static final PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<IStorage>("Storage", IStorage.class, CameraThread.class, IStorage.INVALID);

	/**
	 * Event which will be raised after one of media is saved. (Read-only, data type: {@link MediaSaveEventArgs})<br>
	 */
	public static final EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVED = new EventKey<MediaSaveEventArgs>("MediaSaved", MediaSaveEventArgs.class, CameraThread.class);

	// Handle of saving current raw media
	private Handle mSaveRawMediaHandle;

	// DCF info of video files
	public static final DCFInfo VIDEO_DCF_INFO = new DCFInfo("MEDIA", "VIDEO", null, "counter_video", 100, Integer.MAX_VALUE);

	// The path of media's directory which was requested by other application.
	private Path mRequestedFilePath;

	// Other components
	private IMediaFileWriter mMediaFileWriter;
	private ISettingsManager mSettingsManager;

	//================================================================================
	// Properties implementation
	//================================================================================

	/**
	 * Check whether application is dual lens device handcovered mode.
	 */
	public Property<Boolean> isDualLensHandCovered;

	/**
	 * Check whether preview is started or not.
	 */
	public Property<Boolean> isPreviewStarted;

	/**
	 * Get current preview size.
	 */
	public Property<Size> previewSize;

	/**
	 * Get or set camera mode.
	 */
	public Property<CameraMode> mode;

	/**
	 * Get or check recording status.
	 */
	public Property<RecordingState> recordingState;

	/**
	 * Check whether picture is being taken.
	 */
	public Property<Boolean> isTakingPicture;

	//================================================================================
	// Events implementation
	//================================================================================

	/**
	 * Event which will be raised after received HTC callback. (Read-only, data type : {@link HtcCallbackEventArgs})
	 */
	public Event<HtcCallbackEventArgs> HtcCallbackReceivedEvent;

	/**
	 * Event which will be raised when camera cannot be opened.
	 */
	public Event<CameraDeviceEventArgs> cameraOpenFailedEvent;

	/**
	 * Event which will be raised before deleting latest media.
	 */
	public Event<EventArgs> deletingLatestMediaEvent;

	/**
	 * Event which will be raised to let a handler delete latest media instead of the default way.
	 */
	public Event<SingleHandlerEventArgs> requestDeleteLatestMediaEvent;

	/**
	 * Event which will be raised after first preview frame is received.
	 */
	public Event<CameraPreviewEventArgs> firstPreviewFrameReceivedEvent;

	/**
	 * Event which will be raised after one of frame of preview stream is received.
	 */
	public Event<RawImageEventArgs> previewFrameRetrievedEvent;

	/**
	 * Event which will be raised after quick view image buffer is created.
	 */
	public Event<QuickViewEventArgs> quickViewBufferCreatedEvent;

	/**
	 * Event which will be raised after camera mode changed.
	 */
	public Event<CameraModeChangeEventArgs> modeChangedEvent;

	/**
	 * Shutter event.
	 */
	public Event<CaptureEventArgs> shutterEvent;

	//================================================================================
	// Public methods & properties
	//================================================================================

	/**
	 * Change current camera mode.<br>
	 * 
	 * @param mode
	 *            Target camera mode.
	 */
	public Handle changeMode(CameraMode mode, CameraAPI cameraAPI, CaptureSessionType captureSessionType)
	{
		LOG.V("CameraThread", "changeMode(", mode, "), API(", cameraAPI, ") CaptureSessionType(", captureSessionType,")  - start");
		// API and session type are stored on the calling thread before the change is queued, so
		// they apply before the camera thread runs it.
		mCameraAPI = cameraAPI;
		mCaptureSessionType = captureSessionType;
		// Create operation handle
		final ModeChangeHandle handle = new ModeChangeHandle(mode);
		LOG.V("CameraThread", "changeMode() - Create handle : ", handle);

		// Enqueue operation
		if (Thread.currentThread() != this)
		{
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					changeModeInternal(handle);
				}
			});
		}
		else
			this.changeModeInternal(handle);

		// Complete
		return handle;
	}

	/**
	 * Change current camera mode (internal method).<br>
	 */
	private void changeModeInternal(final ModeChangeHandle handle)
	{
		// Check state
		LOG.V("CameraThread", "changeModeInternal(", handle.targetMode, ") - start");
		LOG.V("CameraThread", "changeModeInternal() - Handle : ", handle);
		// A pending change is dropped on entry. It is stored again only if a picture is still
		// being taken, and then the mode stays unchanged for now.
		mPendingModeChangeHandle = null;

		// Check mode
		if (this.mode.isValueEquals(handle.targetMode))
		{
			LOG.W("CameraThread", "changeModeInternal() - Change to same mode");
			this.modeChangedEvent.raise(this, new CameraModeChangeEventArgs(handle, handle.targetMode));
			return;
		}
		switch (handle.targetMode)
		{
			case Photo:
				{
					// Leaving video mode stops an active recording before the mode value changes.
					if (recordingState.isValueEquals(RecordingState.Started) && mCurrentVideoCaptureHandle != null)
						stopVideoRecordingInternal(mCurrentVideoCaptureHandle, false,false);
				}
				break;
			case Video:
				{
					if (isTakingPicture.getValue())
					{
						LOG.E("CameraThread", "changeModeInternal() - Waiting for taking picture");
						mPendingModeChangeHandle = handle;
						return;
					}
				}
				break;
			default:
				break;
		}

		// Update mode
		this.mode.setValue(mPropertyOwnerKey, handle.targetMode);

		// Update preview and raise mode change event
		if (isPreviewStarted.getValue())
		{
			// A running preview is restarted so the new mode's parameters apply. Without a
			// preview, the parameters are only marked invalid.
			stopPreview();
			startPreviewInternal(handle, null);
		}
		else
			invalidateCameraParameters();
		this.modeChangedEvent.raise(this, new CameraModeChangeEventArgs(handle, handle.targetMode));

		// Complete
		LOG.V("CameraThread", "changeModeInternal(", this.mode, ") - end");
	}

	/**
	 * Bind a property of other object to a property of this camera thread.
	 *
	 * @param source
	 *            Source property, which must not belong to camera thread.
	 * @param target
	 *            Target property, which must belong to camera thread.
	 */
	public final void bindProperties(Property<?> source, Property<?> target)
	{
		// Check state
		this.threadAccessCheck();
		if (source == null)
		{
			Debugger.printArgumentNullLog("source");
			throw new IllegalArgumentException();
		}
		if (target == null)
		{
			Debugger.printArgumentNullLog("target");
			throw new IllegalArgumentException();
		}
		// The source must not be owned by this thread's owner key, and the target must be owned by
		// it. Binding one CameraThread property to another is rejected.
		if (source.checkOwnerKey(mPropertyOwnerKey))
		{
			LOG.E("CameraThread", "bindProperty() - Cannot bind from CameraThread's property");
			throw new IllegalArgumentException();
		}
		if (!target.checkOwnerKey(mPropertyOwnerKey))
		{
			LOG.E("CameraThread", "bindProperty() - Can only bind to CameraThread's property");
			throw new IllegalArgumentException();
		}

		// Bind
		LOG.W("CameraThread", "Bind [" + source.name + "] to [" + target.name + "]");
		// Binding is done with the owner key, because only the owner may change these properties.
		target.bind(source, mPropertyOwnerKey);
	}

	/**
	 * Only stores the values. Nothing is applied to the camera here.
	 */
	public void syncCameraState(CameraType cameraType, CameraMode cameraMode, CameraAPI cameraAPI , CaptureSessionType captureSessionType)
	{
		mInitialCameraType = cameraType;
		mInitialMode = cameraMode;
		mCameraAPI = cameraAPI;
		mCaptureSessionType = captureSessionType;
	}

	public void setFlashMode(FlashMode mode)
	{
		// Off the camera thread, the mode travels in a handler message and is applied when the
		// camera thread handles it.
		if (Thread.currentThread() != this) {
			// 10021 : set flash mode message
			MessageHandler.sendObtainMessage(mCameraHandler, 10021, 0, 0,mode);
		} else {
			setFlashModeInternal(mode);
		}
	}

	/*
	 * Delete latest saved media.
	 */
	public final void deleteLatestMedia() {
            // On the camera thread the deletion runs now. From other threads it is posted to the
            // camera thread, and it is skipped if no handler exists.
            if (Thread.currentThread() == this) {
                LOG.V("CameraThread", "deleteLatestMedia() - start sync");
                deletingLatestMediaEvent.raise(this, EventArgs.empty);
                SingleHandlerEventArgs e = new SingleHandlerEventArgs();
                this.requestDeleteLatestMediaEvent.raise(this, e);
                // If a handler of the request event marks it handled, the default content-provider
                // deletion and the file-counter restore are both skipped.
                if (e.isHandled() == false) {
                    // delete from content provider (By default)
                    LOG.V("CameraThread", "deleteLatestMedia() - Use default method to delete latest media");
                    final Context context = mCameraActivity;
                    // Taken into a final local, so a media save that replaces mLastMediaInfo later
                    // does not change which item the worker thread deletes.
                    final MediaInfo mediaInfo = mLastMediaInfo;
                    if (mediaInfo.contentUri == null) {
                        LOG.W("CameraThread", "deleteLatestMedia() - No latest content URI");
                        return;
                    }
                    // Media whose URI was requested by another application is kept.
                    if (mRequestedFilePath != null && mediaInfo.contentUri.equals(mCameraActivity.getRequestedUri())) {
                        LOG.W("CameraThread", "deleteLatestMedia() - Latest content URI is requested from other AP, ingore deletion");
                        return;
                    }
                    // Deletion runs off the camera thread. The result is posted back so
                    // notifyMediaDeleted runs on the camera thread.
                    Thread deleteMediaThread = new Thread("Default media deletion thread") {
                        public void run() {
                            if (context != null) {
                                LOG.V("CameraThread", "Deleting media '" + mediaInfo.contentUri + "'");
                                boolean successful = FileUtility.deleteFile(context, mediaInfo.contentUri);
                                if (!successful) {
                                    LOG.E("CameraThread", "Cannot delete media '" + mediaInfo.contentUri + "'");
                                }
                                // Apply changes
                                CameraThread.this.invokeAsync(new Runnable() {
                                    public void run() {
                                        CameraThread.this.notifyMediaDeleted(mediaInfo, successful);
                                    }
                                });
                            }
                        }
                    };
                    deleteMediaThread.start();
                    // Restore file counter
                    CameraSettings settings = mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
                    if (settings != null)
                        switch (mode.getValue()) {
                            case Video:
                                DCFUtility.restoreFileCounter(settings, VIDEO_DCF_INFO);
                                break;
                            case Photo:
                                DCFUtility.restoreFileCounter(settings, DCFInfo.DEFAULT);
                                break;
                            default:
                                break;
                    }
                }
                LOG.V("CameraThread", "deleteLatestMedia() - end sync");
            } else if (mCameraHandler != null) {
                LOG.V("CameraThread", "deleteLatestMedia() - start async");
                this.invokeAsync(new Runnable() {
                    @Override
                    public void run() {
                        deleteLatestMedia();
                    }
                });
                LOG.V("CameraThread", "deleteLatestMedia() - end async");
            } else {
                LOG.E("CameraThread", "Cannot delete media because there is no handler");
            }
        }

	/**
	 * Throws when called from any thread other than this one.
	 */
	private final void threadAccessCheck() {
		if (Thread.currentThread() != this)
			throw new RuntimeException("cross-thread access");
	}

	//================================================================================
	// One shot preview callback handling
	//================================================================================
	/**
	 * One-shot preview callback used with camera API 2.
	 */
	public interface OneShotPreviewCallbackAPI2 {
		void onPreviewFrameReceived();
	}

	/**
	 * Set one-shot preview callback used with camera API 2.
	 */
	public final void registerOneShotPreviewCallbackAPI2(OneShotPreviewCallbackAPI2 callback){
		LOG.V("CameraThread", "registerOneShotPreviewCallbackPI2()");
		mOneShotPreviewCallbackAPI2 = callback;
	}

	/**
	 * Represents one-shot preview callback handler.<br>
	 * An one-shot preview callback handler will keep receiving preview frame until getting one preview frame, then remove itself automatically.
	 */
	public interface OneShotPreviewCallback
	{
		void onPreviewFrameReceived(CameraThread cameraThread,Handle handle, byte[] data);
	}

	/**
	 * Pairs a one-shot callback with the handle it gets back on the frame it receives.
	 */
	private static final class OneShotPreviewCallbackHandle extends Handle
	{

		// Private members
		public final OneShotPreviewCallback callback;

		// Constructor
		public OneShotPreviewCallbackHandle(OneShotPreviewCallback callback)
		{
			super("OneShotPreviewCallback");
			this.callback = callback;
		}
	}

	//================================================================================
	// Private methods
	//================================================================================

	// Callback event listener
	@Override
	public void onEventReceived(Event event, Object publisher, EventArgs eventData)
	{
		// Camera open failed
		if (event == this.cameraOpenFailedEvent)
		{
			mLastCameraOpenFailedReason = ((CameraDeviceEventArgs) eventData).openFailedReason;
		}
		// HTC Callback received
		else if (event == this.HtcCallbackReceivedEvent)
		{
			// Dual lens device handcovered view
			HtcCallbackEventArgs htcEventArgs = (HtcCallbackEventArgs) eventData;
			// arg1 values other than 1 and 0 leave the hand-covered property unchanged.
			if(htcEventArgs.type == 10){
				if(htcEventArgs.arg1 == 1){
					isDualLensHandCovered.setValue(mPropertyOwnerKey, true);
				}else if(htcEventArgs.arg1 == 0){
					isDualLensHandCovered.setValue(mPropertyOwnerKey, false);
				}
			}
			// Notify preview is started
			if (htcEventArgs.type == 12)
			{
				if (CameraType.Front.id == htcEventArgs.arg1)
					LOG.W("CameraThread", "front Camera Preview started");
				else if (CameraType.Main.id == htcEventArgs.arg1)
					LOG.W("CameraThread", "Main Camera Preview started");

				// A preview-started callback that arrives while preview is marked stopped is
				// ignored. The timeout timer and the first-frame event then stay untouched.
				if (!isPreviewStarted.getValue())
				{
					LOG.W("CameraThread", "isPreviewStarted = false, ignore first preview frame Callback");
				}
				else
				{
					// The preview timeout timer is stopped and its handle cleared, so the timeout
					// does not fire after a frame has arrived.
					if (mPreviewCallbackTimerHandle != null)
					{
						mTimeoutController.stopTimer(mPreviewCallbackTimerHandle);
					}
					mFirstPreviewCallbackProfTimer = Profiler.startTimer("CameraThread.FirstPreviewFrameReceived");
					Profiler.checkInterval(mStartPreviewEndProfTimer, mFirstPreviewCallbackProfTimer);
					mPreviewCallbackTimerHandle = null;
					firstPreviewFrameReceivedEvent.raise(this, new CameraPreviewEventArgs(null, CameraPreviewStartResult.Successful));
				}
			}
		}
		// Shutter received
		else if (event == this.shutterEvent && mCamController != null)
		{
			YuvImageBuffer yuvImageBuffer = this.mCamController.getQuickViewImageBuffer();
			if (yuvImageBuffer != null)
			{
				this.quickViewBufferCreatedEvent.raise(this, new QuickViewEventArgs(yuvImageBuffer));
			}
			else
			{
				LOG.W("CameraThread", "onEventReceived( quickViewBufferCreatedEvent ) - Quick view image buffer is null");
			}
		}
	}

	public final Handle registerOneShotPreviewCallback(OneShotPreviewCallback callback)
	{
		// Create handle

		OneShotPreviewCallbackHandle handle = null;
		// A null callback is logged and yields a null handle instead of throwing.
		if (callback == null)
		{
			Debugger.printArgumentNullLog("callback");
		}
		else
		{
			handle = new OneShotPreviewCallbackHandle(callback);
			LOG.V("CameraThread", "registerOneShotPreviewCallback() - Create handle : ", handle);

			// Register on camera thread
			if (Thread.currentThread() == this)
				this.registerOneShotPreviewCallback(handle);
			else
			{
				final OneShotPreviewCallbackHandle handle1 = handle;
				// If posting to the camera thread fails, null is returned, so the caller can tell
				// the callback was never registered.
				if (!this.invokeAsync(new Runnable()
				{
					public void run()
					{
						CameraThread.this.registerOneShotPreviewCallback(handle1);
					}
				}))
				{
					LOG.E("CameraThread", "registerOneShotPreviewCallback() - Fail to perform cross-thread operation");
					handle = null;
				}
			}
		}

		// Complete
		return handle;
	}

	private void registerOneShotPreviewCallback(OneShotPreviewCallbackHandle handle)
	{
		LOG.V("CameraThread", "registerOneShotPreviewCallback() - Handle : ", handle);
		this.mOneShotPreviewCallbackHandles.add(handle);
		// Setup runs only when the first handle joins an empty list and no buffered callback is
		// set. Later handles reuse the same callback.
		if (!this.mIsPreviewCallbackSet && this.mOneShotPreviewCallbackHandles.size() == 1)
			this.setupPreviewCallback();
	}

	/**
	 * Storage state is checked again only while preview runs.
	 */
	private void onStorageChangedByManager(IStorage oldStorage, IStorage newStorage)
	{
		LOG.V("CameraThread", "onStorageChangedByManager() - changed to " + (String) newStorage.getProperty(IStorage.PROPERTY_DISPLAY_NAME));
		this.setReadOnlyProperty(PROPERTY_STORAGE, newStorage);
		if (this.getCameraActivity().isPreviewStarted.getValue())
			this.checkStorageState(true);
	}

	@Override
	public final boolean invokeAsync(Runnable action)
	{
		return this.invokeAsync(action, 0);
	}

	/**
	 * A delay of zero or less sends the message at once, and a positive delay schedules it. Either
	 * way the runnable travels as the message object of message 10100.
	 */
	public final boolean invokeAsync(Runnable action, long delayMillis)
	{
		// Check state
		final MainHandler cameraHandler = this.mCameraHandler;
		// Without a handler nothing can run on the camera thread, so false is returned.
		if (cameraHandler == null)
		{
			LOG.E("CameraThread", "invokeAsync() - No camera thread handler");
			return false;
		}

		// Send message (10100 : invoke action)
		Message message = Message.obtain(cameraHandler, 10100, action);
		if (delayMillis <= 0 ? !cameraHandler.sendMessage(message) : !cameraHandler.sendMessageDelayed(message, delayMillis))
		{
			LOG.E("CameraThread", "invokeAsync() - Fail to post to camera thread handler");
			return false;
		}

		// Completed
		return true;
	}

	public final MediaRecorder getMediaRecorder() {
		return mRecorder;
	}

	/**
	 * Get size of media queue of MediaFileWriter.
	 *
	 * @return Data size in byte.
	 */
	public final long getMediaQueueSize()
	{
		// Returns 0 when no media file writer exists.
		return this.mMediaFileWriter != null ? this.mMediaFileWriter.getMediaQueueSize() : 0;
	}

	/**
	 * Get total size of data which should be written to disk.
	 *
	 * @return Data size in byte.
	 */
	public final long getPendingFileSize()
	{
		return this.getMediaQueueSize();
	}

	/**
	 * Called when media is saved.<br>
	 * 
	 */
	private void onMediaSaved(MediaSaveEventArgs e)
	{
		// Update last media info
		this.mLastMediaInfo = e.mediaInfo != null ? e.mediaInfo.clone() : new MediaInfo();

		// Raise event
		this.raiseEvent(EVENT_MEDIA_SAVED, e);

		// Check is raw media saved
		if (mSaveRawMediaHandle == e.savingHandle)
		{
			this.setReadOnlyProperty(PROPERTY_IS_CAPTURING_RAW_PHOTO, false);
			this.mSaveRawMediaHandle = null;
			// Complete take picture
			this.endTakePicture(e.captureHandle);
			if (this.mCameraActivity != null)
			{
				this.mCameraActivity.completeTakingPicture(e.captureHandle);
			}
		}
	}

	/**
	 * Carries the target mode. It may be kept as the pending change while a picture is being
	 * taken.
	 */
	private static class ModeChangeHandle extends SessionHandle
	{

		// Private members
		public final CameraMode targetMode;

		// Constructor
		public ModeChangeHandle(CameraMode targetMode)
		{
			super("ChangeMode");
			this.targetMode = targetMode;
		}
	}

	private boolean onPreviewFrameRetrieved(final byte[] data)
	{
		// Cross-thread invocation
		if (Thread.currentThread() != this)
		{
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					CameraThread.this.onPreviewFrameRetrieved(data);
				}
			});
			return true;
		}

		// Get current preview size
		final Size previewSize = this.previewSize.getValue();
		// Without a known preview size the expected frame length cannot be computed, so the frame
		// is dropped.
		if (previewSize == null)
		{
			return false;
		}

		// Check data (NV21 : 12 bits per pixel)
		if (data == null)
		{
			LOG.E("CameraThread", "onPreviewFrameRetrieved() - No frame data");
			return false;
		}
		// NV21 uses 12 bits per pixel, so a 1920x1080 preview must give 1920 * 1080 * 3 / 2 =
		// 3,110,400 bytes. A frame of any other length is dropped and reaches neither the event
		// nor the one-shot callbacks.
		final int expectedDataSize = previewSize.width * previewSize.height * 3 / 2;
		if (data.length != expectedDataSize)
		{
			LOG.E("CameraThread", "onPreviewFrameRetrieved() - Invalid frame data size, preview size : " + previewSize + ", expected data size : " + expectedDataSize + ", actual data size : " + data.length);
			return false;
		}

		// Raise event
		if (this.previewFrameRetrievedEvent.hasHandlers())
			this.previewFrameRetrievedEvent.raise(this, new RawImageEventArgs(data, PixelFormat.Yvu420Sp, previewSize.width, previewSize.height));

		// Raise one-shot callbacks
		this.onOneShotPreviewFrameReceived(data);

		// end
		return true;
	}

	/**
	 * Notify one-shot preview callbacks of frame received.<br>
	 */
	private void onOneShotPreviewFrameReceived(byte[] data)
	{
		// Check handler count
		int handlerCount = this.mOneShotPreviewCallbackHandles.size();
		if (handlerCount <= 0)
			return;

		// Invoke handlers
		Object[] handles = this.mOneShotPreviewCallbackHandles.toArray();
		// The list is cleared before any callback runs. A callback that registers again while it
		// runs lands in the fresh list and fires on the next frame, not this one.
		this.mOneShotPreviewCallbackHandles.clear();
		// Handles run in reverse order, so the last one registered is called first.
		for (int i = handlerCount - 1; i >= 0; --i)
		{
			OneShotPreviewCallbackHandle handle = (OneShotPreviewCallbackHandle) handles[i];
			handle.callback.onPreviewFrameReceived(this, handle, data);
		}
	}

	/**
	 * Setup preview callback of camera controller. This will enable the implementation of {@link CameraController.PreviewCallback}.
	 */
	private void setupPreviewCallback()
	{
		// Check state
		LOG.V("CameraThread", "setupPreviewCallback() - start");
		if (this.mCamController == null)
		{
			LOG.E("CameraThread", "setupPreviewCallback() - No camera device to setup preview call-back");
			return;
		}
		if (!this.mCanSetPreviewCallback)
		{
			LOG.E("CameraThread", "setupPreviewCallback() - Cannot set preview call-back due to current state");
			return;
		}
		// With neither event handlers nor one-shot handles, no callback is installed.
		if (!this.previewFrameRetrievedEvent.hasHandlers() && this.mOneShotPreviewCallbackHandles.size() == 0)
		{
			LOG.V("CameraThread", "setupPreviewCallback() - No handlers for receiving preview frame");
			return;
		}

		// Setup callback
		if (this.previewFrameRetrievedEvent.hasHandlers())
		{
			// Check preview size
			Size previewSize = this.previewSize.getValue();
			if (previewSize == null)
			{
				LOG.E("CameraThread", "setupPreviewCallback() - Cannot get preview size");
				return;
			}

			if (this.mCameraAPI.equals(CameraAPI.V1)) {
				// Allocate buffer (12 bits per pixel)
				final int stride = previewSize.width * 12 / 8;
				final int dataSize = previewSize.height * stride;
				// Buffers are only added while the controller holds none, so calling setup again
				// does not pile up extra buffers. Hyperlapse capture gets three buffers instead of
				// one.
				if (this.mCamController.getCallbackBufferSize() == 0) {
					this.mCamController.addCallbackBuffer(new byte[dataSize]);
					if (this.mCaptureModeManager != null) {
						if (this.mCaptureModeManager != null ? this.mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode : false) {
							this.mCamController.addCallbackBuffer(new byte[dataSize]);
							this.mCamController.addCallbackBuffer(new byte[dataSize]);
						}
					}
				}

				// Set callback
				this.mCamController.setPreviewCallbackWithBuffer(this.mPreviewCallback);
				this.mIsPreviewCallbackSet = true;
			}
			else {
				// Set callback
				this.mCamController.setPreviewCallbackWithBuffer(this.mPreviewCallback);
				this.mIsPreviewCallbackSet = true;
			}
		}
		else
		{
			this.mCamController.setOneShotPreviewCallback(this.mOneShotPreviewCallback);
		}
		LOG.V("CameraThread", "setupPreviewCallback() - end");
	}

	/**
	 * Clear preview callback of camera controller. This will disable the implementation of {@link CameraController.PreviewCallback}.
	 */
	private void clearPreviewCallback()
	{
		LOG.V("CameraThread", "clearPreviewCallback() - start");
		if (this.mCamController == null)
		{
			LOG.E("CameraThread", "No camera device to clear preview call-back");
			return;
		}
		// Both kinds of callback are removed, so no frame reaches this thread afterwards.
		this.mCamController.setOneShotPreviewCallback(null);
		this.mCamController.setPreviewCallbackWithBuffer(null);
		this.mIsPreviewCallbackSet = false;
		LOG.V("CameraThread", "clearPreviewCallback() - end");
	}

	//================================================================================
	// Other settings
	//================================================================================

	private Handle mPreviewCallbackTimerHandle;
	private volatile Handle mFirstPreviewCallbackProfTimer;
	private volatile Handle mStartPreviewEndProfTimer;

	// Private members
	private final Object mPropertyOwnerKey = new Object();
	private volatile CameraType mInitialCameraType;
	private CameraMode mInitialMode = CameraMode.Photo;
	private CameraAPI mCameraAPI = CameraAPI.V1;
	private CaptureSessionType mCaptureSessionType = CaptureSessionType.None;
	private HTCCamera mCameraActivity = null;
	private MainHandler mCameraHandler;
	private CameraController mCamController;
	private boolean mCanSetPreviewCallback;
	private boolean mIsPreviewCallbackSet;
	private final ArrayList<OneShotPreviewCallbackHandle> mOneShotPreviewCallbackHandles;
	private ICaptureModeManager mCaptureModeManager;
	private ModeChangeHandle mPendingModeChangeHandle;
	private final CameraController.PreviewCallback mPreviewCallback;
	private final CameraController.PreviewCallback mOneShotPreviewCallback;
	private IOperationTimeoutController mTimeoutController;
	private volatile CaptureHandle mCurrentVideoCaptureHandle;
	private MediaInfo mLastMediaInfo = new MediaInfo();
	private MediaRecorder mRecorder;
	private CameraOpenFailedReason mLastCameraOpenFailedReason;
	private OneShotPreviewCallbackAPI2 mOneShotPreviewCallbackAPI2;
}
