/*
 * Registers an already recorded video in the media store instead of writing bytes, since
 * onSaveMediaToFile writes nothing. The caller sets filePath, which getAvailableFileName returns
 * to prepareSavingMedia. onPrepareSavingMediaToFile then copies the duration into the saved media
 * info. onInsertIntoMediaStore either updates an existing content URI or inserts a new entry. For
 * media store values, slow motion takes precedence over surround sound.
 */
package com.htc.camera2.io;

import android.content.ContentValues;
import android.net.Uri;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.Duration;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.ISettingsManager;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaProvider;
import com.htc.camera2.media.MediaInfo;

import java.io.File;
import java.io.IOException;

/**
 * Task for saving video media file.
 */
public class SaveVideoTask extends SaveMediaTask
{

	// Fields
	public volatile long duration;
	public volatile Uri existentContentUri;
	public volatile Path filePath;
	public volatile boolean isSlowMotion;


	/**
	 * Initialize new SaveVideoTask instance.
	 * @param cameraThread Camera thread.
	 */
	public SaveVideoTask(CameraThread cameraThread)
	{
		super(cameraThread);

		// Conflict checking is off because the target file is the recording itself. With it on,
		// prepareSavingMedia would rename the video away as a conflicting file.
		this.preventFileNameConflict = false;
		this.isSingleShot = false;
	}


	// Get path of next available file.
	@Override
	protected Path getAvailableFileName() throws IOException
	{
		// A null path makes prepareSavingMedia fail and call onMediaSaveFailed with no path.
		return this.filePath;
	}


	// Insert media data into content provider.
	@Override
	protected Uri onInsertIntoMediaStore(MediaInfo savedMediaInfo)
	{
		// check media time
		if(this.takenDateTime <= 0){
			// A missing taken time is replaced with the file's modification time. If that lookup
			// throws or the file is absent, the time stays 0.
			long lastModifiedTime = 0;
			try
			{
				File file = new File(this.filePath.getFullPath());
				lastModifiedTime = file.lastModified();
			}
			catch (Throwable ex)
			{
				LOG.E(TAG, "onInsertIntoMediaStore() - Cannot get video file modified time", ex);
			}
			this.takenDateTime = lastModifiedTime;
		}

		// check video updating status
		// if video exists, update video
		if (this.existentContentUri != null)
		{
			LOG.V(TAG, "onInsertIntoMediaStore() - Update ", this.existentContentUri);
			// The duration is truncated to whole seconds, so 12345 ms becomes 12000. A result
			// other than 1 falls through to inserting a new entry.
			int result = MediaProvider.updateVideo(this.cameraActivity, this.existentContentUri, this.filePath, this.gpsLocation, this.fileFormat, this.takenDateTime, (this.duration / 1000) * 1000, this.prepareMediaStoreValues(this.filePath));
			if (result == 1)
				return this.existentContentUri;
			LOG.E(TAG, "onInsertIntoMediaStore() - Fail to update media store");
		}
		ContentValues contentValues = this.prepareMediaStoreValues(this.filePath);
		if (this.captureHandle != null && this.captureHandle.cameraType.isFrontCamera())
		{
			if (contentValues == null)
			{
				contentValues = new ContentValues();
			}
			int type = 0;
			if (contentValues.containsKey("htc_type"))
			{
				type = contentValues.getAsInteger("htc_type");
			}
			// The bit is ORed into any existing type. For example, a slow-motion value of 4
			// becomes 0x2004.
			type |= 0x2000;
			contentValues.put("htc_type", type);
			LOG.V(TAG, "onInsertIntoMediaStore htcType:" + type);
		}
		LOG.V(TAG, "onInsertIntoMediaStore preparedValues:" + contentValues);
		// Uses the same truncated duration as the update path.
		Uri contentUri = MediaProvider.insertVideo(this.cameraActivity, this.storage, this.filePath.directoryPath, this.filePath.fileName, this.gpsLocation, this.fileFormat, this.takenDateTime, (this.duration / 1000) * 1000, contentValues);
		return contentUri;
	}


	// Save media data to file.
	@Override
	protected boolean onSaveMediaToFile(Path filePath)
	{
		return true;
	}


	// Prepare media store values.
	@Override
	protected ContentValues prepareMediaStoreValues(Path filePath)
	{
		// check
		if (this.isSlowMotion)
		{
			// Slow motion is checked first, so the surround-sound type is never set for
			// slow-motion videos.
			LOG.V(TAG, "prepareMediaStoreValues() - Set slow motion type");
			ContentValues values = new ContentValues();
			values.put("htc_type", 4L);
			return values;
		}
		else if (this.cameraActivity.getComponentManager() != null && this.cameraActivity.getComponentManager().getComponent(IAudioManager.class) != null
				&& this.cameraActivity.getComponentManager().getComponent(IAudioManager.class).is3DAudioSupported()
				&& !this.cameraActivity.getComponentManager().getComponent(ISettingsManager.class).getProperty(ISettingsManager.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED))
		{
			// Chosen only when an audio component reports 3D audio support and HD audio recording
			// is disabled in settings.
			LOG.V(TAG, "prepareMediaStoreValues() - Set surround sound type");
			ContentValues values = new ContentValues();
			values.put("htc_type", 0x400000L);
			return values;
		}

		// complete
		return super.prepareMediaStoreValues(filePath);
	}


	// Prepare saving media data to file.
	@Override
	protected boolean onPrepareSavingMediaToFile(Path filePath)
	{
		// super function
		if (!super.onPrepareSavingMediaToFile(filePath))
		{
			return false;
		}

		// prepare saved media info
		MediaInfo savedMediaInfo = this.getSavedMediaInfo();
		// The duration is stored before saving so callers of getSavedMediaInfo see it.
		savedMediaInfo.duration = Duration.fromMilliseconds(this.duration);

		// complete
		return true;
	}

}
