/*
 * Estimates how long video recording can continue on a storage from its free space, and publishes
 * a recording limit state while recording runs. Changes to the camera thread's recording state
 * drive the work: Starting sets the poll interval and safety space, Started records the storage
 * and queues message 10001, and handleMessage keeps polling updateRecordingLimitState until
 * Stopping removes the message. MediaRecorder info callbacks set duration, file size or I/O limit
 * states directly. Storages found to have zero time left are cached in m_FullStorages, and entries
 * are removed when the last video is deleted, on pause or resume, or when a storage is removed.
 */
package com.htc.camera2.component;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Message;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IRecordingLimitController;
import com.htc.camera2.IRemainingStorageEstimator;
import com.htc.camera2.ISettingsManager;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaEventArgs;
import com.htc.camera2.MediaRecorderInfoEventArgs;
import com.htc.camera2.RecordingLimitState;
import com.htc.camera2.RecordingState;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.io.StorageEventArgs;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.HashSet;

final class RecordingLimitController extends IRecordingLimitController
{

	// Private fields
	private final HashSet<IStorage> m_FullStorages = new HashSet<>();
	/**
	 * Content URI of the last saved video-mode capture; used to detect when that video is deleted.
	 */
	private Uri m_LastVideoContentUri;
	/**
	 * Storage that was current when recording reached Started; its full-storage cache entry is
	 * dropped when the last video is deleted.
	 */
	private IStorage m_LastVideoStorage;
	/**
	 * Delay in milliseconds between limit polls, recalculated from the remaining time at Starting
	 * and after each poll.
	 */
	private long m_RecordingLimitStateCheckInterval;
	private ICaptureResolutionManager m_ResolutionManager;
	/**
	 * Reserve taken from getVideoReservedSize at Starting and subtracted from free space while
	 * recording is Started.
	 */
	private long m_SafetySpace;
	private ISettingsManager m_SettingsManager;


	// Constructor
	RecordingLimitController(CameraThread cameraThread)
	{
		super("Recording Limit Controller", true, cameraThread.getCameraActivity(), cameraThread, false);
		this.recordingLimitState.enableLogs(4);
	}


	// Get remaining recording duration
	// flags: bit 0 set means the safety space is not subtracted
	@Override
	public Duration getRemainingRecordingDuration(IStorage storage, long pendingFileSize, int flags)
	{
		long remainingTimeInSeconds = 0;
		Duration remainingTime;
		
		this.threadAccessCheck();

		// check state
		if (!this.isRunning())
		{	
			LOG.E(TAG, "getRemainingRecordingDuration() - Component is not running");
			return Duration.fromSeconds(0);
		}

		// check capture resolution manager
		if(m_ResolutionManager == null)
		{
			LOG.E(TAG, "getRemainingRecordingDuration() - No ICaptureResolutionManager interface");
			return Duration.fromSeconds(0);
		}

		// use current storage if not specified
		if (storage == null)
			storage = this.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE);
		// A storage already cached as full returns zero without reading its free space again,
		// until one of the event handlers in initializeOverride removes it.
		if (m_FullStorages.contains(storage))
			return Duration.fromSeconds(0);
		try
		{
			long freeStorageSize;

			if (FeatureConfig.isCheckSdCardCapabilityAsync())
			{
				CameraSettings settings = m_SettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
				if (settings != null)
				{
					if (StorageUtility.getStorageType(storage).equals(StorageType.EXTERNAL))
					{
						// If the setting is missing or not numeric, parseLong throws and the catch
						// below returns zero, without caching the storage as full.
						long approximateFreeSpace = Long.parseLong(settings.getString("pref_sd_card_approximate_free_space"));

						// -1 means the approximate free space is not ready yet
						if (approximateFreeSpace != -1L)
							freeStorageSize = approximateFreeSpace;
						else
							if (StorageUtility.getSdCardFreeSpaceFromSystemProperties() != 0)
								freeStorageSize = StorageUtility.getSdCardFreeSpaceFromSystemProperties();
							else
								freeStorageSize = storage.getProperty(IStorage.PROPERTY_FREE_SPACE);

						LOG.V(TAG, "getRemainingRecordingDuration() - approximateFreeSpace = " + approximateFreeSpace);
					}
					else
					{
						freeStorageSize = storage.getProperty(IStorage.PROPERTY_FREE_SPACE);						
					}	
				}
				else
				{
					LOG.V(TAG, "calculatePicturesRemaining() - CameraSetting is null, check SD card free space from I/O directly");
					freeStorageSize = storage.getProperty(IStorage.PROPERTY_FREE_SPACE);
				}
			}
			else
			{
				freeStorageSize = storage.getProperty(IStorage.PROPERTY_FREE_SPACE);
			}			

			// calculate available storage space
			if ((flags & 1) == 0)
			{
				// While recording, the reserve fixed at Starting is used, so it does not shrink as
				// the growing file reduces free space. Otherwise the reserve is computed from
				// current free space.
				if (this.getCameraThread().recordingState.isValueEquals(RecordingState.Started))
					freeStorageSize -= m_SafetySpace;
				else
					freeStorageSize -= this.getVideoReservedSize(storage);
			}

			// calculate remaining time
			if (freeStorageSize > 0)
			{
				// ask all estimators to estimate the duration
				remainingTimeInSeconds = -1;
				// The first estimator that gives a non-negative answer wins. The -1 start value
				// marks that none has answered, which also covers the case of no estimators.
				Iterable<IRemainingStorageEstimator> estimators = this.getCameraThread().getComponentManager().getComponents(IRemainingStorageEstimator.class);
				for (IRemainingStorageEstimator estimator : estimators)
				{
					remainingTimeInSeconds = estimator.estimateRemainingRecordingSeconds(null, freeStorageSize);
					if (remainingTimeInSeconds >= 0)
						break;
				}

				// fallback
				if (remainingTimeInSeconds < 0)
				{
					int bitsPerSecond = m_ResolutionManager.videoBitRate.getValue();
					// Adds 20,000 bits/s to the video bit rate before converting to bytes. For
					// example, 12,000,000 bps gives (12,000,000 + 20,000) / 8 = 1,502,500 bytes/s,
					// so 1,502,500,000 free bytes give 1000 s.
					int bytesPerSecond = ((bitsPerSecond + 20 * 1000) / 8);
					remainingTimeInSeconds = (freeStorageSize / bytesPerSecond);
				}
			}
			else
				remainingTimeInSeconds = 0;
			// A zero result, including when reserve subtraction leaves no space, marks the storage
			// full so later calls short-circuit.
			if (remainingTimeInSeconds == 0)
				m_FullStorages.add(storage);
			remainingTime = Duration.fromSeconds(remainingTimeInSeconds);
		}
		catch (Throwable ex)
		{
			LOG.E(TAG, "getRemainingRecordingDuration() - Error", ex);
			remainingTime = Duration.fromSeconds(0);
		}
		return remainingTime;
	}

	// Calculate reserved size for video recording
	@Override
	public long getVideoReservedSize(IStorage storage)
	{
		long freeSpace = 0;
		if (storage != null)
			freeSpace = storage.getProperty(IStorage.PROPERTY_FREE_SPACE);
		else 
			LOG.E(TAG,"getVideoReservedSize() - storage is null");
		// Reserve is 2% of free space plus 5 MiB plus 20 MiB. For example, 1000 MiB free gives 20
		// + 5 + 20 = 45 MiB. With null storage, only the fixed 25 MiB is returned.
		return  (long)(0.02*freeSpace) + (long)(5*1024*1024) + (long)(20*1024*1024);
	}


	// Handle message
	@Override
	protected void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 10001: // check recording limit state
				{
					// Polls only while Started. A message that arrives after recording has left
					// that state does nothing and is not requeued.
					if (this.getCameraThread().recordingState.isValueEquals(RecordingState.Started))
					{
						// update state
						this.updateRecordingLimitState();

						// send next check message
						if (this.getCameraThread().recordingState.isValueEquals(RecordingState.Started))
						{
							LOG.V(TAG, "Check limit state after ", m_RecordingLimitStateCheckInterval, " ms");
							this.sendMessage(this, 10001, m_RecordingLimitStateCheckInterval);
						}
					}
				}
				break;

			default:
				super.handleMessage(msg);
				break;
		}
	}


	// Initialize
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();

		// get interface
		m_ResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
		m_SettingsManager = this.getComponent(ISettingsManager.class);
		final IStorageManager storageManager = this.getComponent(IStorageManager.class);
		final HTCCamera cameraActivity = this.getCameraActivity();

		// attach to event
		final CameraThread cameraThread = this.getCameraThread();
		cameraThread.mediaRecorderInfoCallbackEvent.addHandler(new EventHandler<MediaRecorderInfoEventArgs>()
		{
			@Override
			public void onEventReceived(Event<MediaRecorderInfoEventArgs> event, Object sender, MediaRecorderInfoEventArgs e)
			{
				RecordingLimitController.this.onMediaRecorderInfoCallback(e);
			}
		});
		// When the last saved video is deleted, its space is freed, so its storage is no longer
		// treated as full. If that storage is unknown, every cached entry is cleared instead.
		cameraThread.mediaDeletedEvent.addHandler(new EventHandler<MediaEventArgs>()
		{
			@Override
			public void onEventReceived(Event<MediaEventArgs> event, Object sender, MediaEventArgs e)
			{
				if (m_LastVideoContentUri != null && m_LastVideoContentUri.equals(e.contentUri))
				{
					m_LastVideoContentUri = null;
					if (m_LastVideoStorage != null)
					{
						m_FullStorages.remove(m_LastVideoStorage);
						m_LastVideoStorage = null;
					}
					else
						m_FullStorages.clear();
				}
			}
		});
		cameraThread.addEventHandler(CameraThread.EVENT_MEDIA_SAVED, new com.htc.camera2.base.EventHandler<MediaSaveEventArgs>() {

			@Override
			public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> eventKey, MediaSaveEventArgs e) {
				// Only captures made in video mode update the last video URI.
				if (e.captureHandle != null && e.captureHandle.cameraMode == CameraMode.Video)
					m_LastVideoContentUri = e.mediaInfo.contentUri;
			}
		});
		final com.htc.camera2.base.EventHandler<EventArgs> pausingHandler = new com.htc.camera2.base.EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				// The activity's handler does not clear the set inline. It posts the clearing
				// through this component's invokeAsync.
				invokeAsync(new Runnable()
				{
					@Override
					public void run()
					{
						LOG.V(TAG, "Clear cached storage information");
						m_FullStorages.clear();
					}
				});
			}
		};
		// Registration of the pause and resume handler is itself posted through the activity's
		// invokeAsync. The same handler serves both events.
		cameraActivity.invokeAsync(new Runnable()
		{
			@Override
			public void run()
			{
				cameraActivity.addEventHandler(HTCCamera.EVENT_PAUSING, pausingHandler);
				cameraActivity.addEventHandler(HTCCamera.EVENT_RESUMING, pausingHandler);
			}
		});
		if (storageManager != null)
		{
			storageManager.addEventHandler(IStorageManager.EVENT_STORAGE_REMOVED, new com.htc.camera2.base.EventHandler<StorageEventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<StorageEventArgs> key, StorageEventArgs e)
				{
					LOG.V(TAG, "Clear cached storage information for ", e.storage);
					m_FullStorages.remove(e.storage);
				}
			});
		}
		cameraThread.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>(){

			@Override
			public void onPropertyChanged(	Property<RecordingState> property,PropertyChangedEventArgs<RecordingState> e) 
			{
				switch (e.newValue)
				{
					// Returning to Ready resets any limit state left from the previous recording.
					case Ready:
						RecordingLimitController.this.recordingLimitState.setValue(RecordingLimitController.this.propertyOwnerKey, RecordingLimitState.None);
						break;
					case Starting:
						RecordingLimitController.this.onStartingRecording();
						break;
					case Started:
						m_LastVideoStorage = getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE);
						LOG.V(TAG, "Check limit state after ", m_RecordingLimitStateCheckInterval, " ms");
						// Starts the polling loop that handleMessage continues, using the interval
						// computed at Starting.
						RecordingLimitController.this.sendMessage(RecordingLimitController.this, 10001, m_RecordingLimitStateCheckInterval);
						break;				
					case Stopping:
						// Cancels any pending poll so no check runs once recording is stopping.
						RecordingLimitController.this.removeMessages(10001);
						break;		
					default:
						break;

				}

				
			}});
	}


	// Called when got media recorder callback
	private void onMediaRecorderInfoCallback(MediaRecorderInfoEventArgs e)
	{
		LOG.V(TAG, "onMediaRecorderInfoCallback(", e.what, ", ", e.extra, ")");
		// Callbacks received in any state other than Started are only logged.
		if (this.getCameraThread().recordingState.isValueEquals(RecordingState.Started)) {
			switch (e.what) {
				case 899: // I/O busy
					// The I/O busy state is set whatever the current limit state is. The duration
					// and file size cases below act only when the state is still None, so an
					// earlier limit is not overwritten.
					this.recordingLimitState.setValue(this.propertyOwnerKey, RecordingLimitState.IOBusyError);
					break;
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
					if (this.recordingLimitState.isValueEquals(RecordingLimitState.None)) {
						this.recordingLimitState.setValue(this.propertyOwnerKey, RecordingLimitState.DurationLimitReached);
					}
					break;
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
					if (this.recordingLimitState.isValueEquals(RecordingLimitState.None)) {
						if(m_ResolutionManager != null)
						{
							// maximum file size allowed by the file system
							if(m_ResolutionManager.maxVideoFileSize.isValueEquals(4286578688L))
							{
								this.recordingLimitState.setValue(this.propertyOwnerKey, RecordingLimitState.FileSystemLimitReached);
								break;
							}
						}
						this.recordingLimitState.setValue(this.propertyOwnerKey, RecordingLimitState.FileSizeLimitReached);
					}
					break;
				default:
					break;
			}
		}
		else
			LOG.E(TAG, "onMediaRecorderInfoCallback() - Current recording state is " + this.getCameraThread().recordingState.getValue());

	}

	// Called when starting recording
	private void onStartingRecording()
	{
		// update check interval and safety space
		long fileSizeLimitInBytes = this.getCameraThread().getPendingFileSize();
		// Sets the first poll interval from the remaining time before recording begins. The safety
		// space is then fixed from the current storage.
		this.updateRecordingLimitStateCheckInterval(this.getRemainingRecordingDuration(fileSizeLimitInBytes, 0));
		m_SafetySpace = this.getVideoReservedSize(this.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE));
	}


	// Update recording limit state
	private void updateRecordingLimitState()
	{
		LOG.V(TAG, "updateRecordingLimitState()");

		// update durations
		CameraThread cameraThread = this.getCameraThread();
		long fileSizeLimitInBytes = cameraThread.getPendingFileSize();
		// Asks for remaining time with flags 0.
		Duration remainingRecordingDuration = this.getRemainingRecordingDuration(fileSizeLimitInBytes, 0);
		if (remainingRecordingDuration == null)
		{
			LOG.W(TAG, "updateRecordingLimitState() - remainingDuration is null");
			remainingRecordingDuration = Duration.fromSeconds(0);
		}
		LOG.V(TAG, "updateRecordingLimitState() - Remaining seconds : ", remainingRecordingDuration.getSeconds());

		// check state
		if (remainingRecordingDuration.getSeconds() < 1) {
			LOG.W(TAG, "updateRecordingLimitState() - Storage space limit reached");
			this.recordingLimitState.setValue(this.propertyOwnerKey, RecordingLimitState.StorageSpaceLimitReached);
		} else {
			this.recordingLimitState.setValue(this.propertyOwnerKey, RecordingLimitState.None);
			this.updateRecordingLimitStateCheckInterval(remainingRecordingDuration);
		}

	}

	private void updateRecordingLimitStateCheckInterval(Duration remainingRecordingDuration)
	{
		long remainingTimeInSeconds = (remainingRecordingDuration != null) ? remainingRecordingDuration.getSeconds() : 0;
		// Checks every 100 ms at 10 s or less and every 500 ms up to 15 s. Beyond that, it waits a
		// fifth of the remaining time: for example, 100 s gives (100 / 5) * 1000 = 20,000 ms. Null
		// counts as zero.
		if (remainingTimeInSeconds <= 10)
			m_RecordingLimitStateCheckInterval = 100;
		else if (remainingTimeInSeconds <= 15)
			m_RecordingLimitStateCheckInterval = 500;
		else
			m_RecordingLimitStateCheckInterval = (remainingTimeInSeconds / 5) * 1000;
	}

	@Override
	public void setRecordingLimitState(RecordingLimitState state)
	{
		if (this.recordingLimitState.isValueEquals(RecordingLimitState.None)) 
			this.recordingLimitState.setValue(this.propertyOwnerKey, RecordingLimitState.DurationLimitReached);
	}


};
