package com.htc.camera2.io;

import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;

import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.ImageMediaInfo;
import com.htc.camera2.media.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Abstract class for saving image or video media file.
 */
public abstract class SaveMediaTask
{

	// Fields
	public volatile CaptureHandle captureHandle;
	public volatile DCFInfo dcfInfo;
	public volatile FileFormat fileFormat;
	public volatile Location gpsLocation;
	public volatile boolean isGeoTaggingEnabled;
	public volatile boolean isLastMedia = true; // default is last media
	public volatile boolean isSaveFailed = false; // whether save media failed
	public volatile boolean isSingleShot = true; // whether single shot or burst shots
	public volatile boolean isTempMedia = false; // whether temporary media or not
	public volatile Integer orientation;
	public volatile Integer fakeOrientation; // when set, thumbnail image is created with fake orientation
	public volatile boolean prepareThumbnailImage = true; // whether prepare thumbnail image of captured media in background or not
	public volatile boolean preventFileNameConflict = true;
	public volatile IStorage storage;
	public volatile long takenDateTime;

	// Private fields
	protected final String TAG = this.getClass().getSimpleName();
	private final MediaInfo m_SavedMediaInfo;
	public final CameraThread cameraThread;
	public final HTCCamera cameraActivity;
	private Boolean m_PrepareSavingMediaToFileResult;
	private volatile Handle m_ThumbnailImageHandle;
	private volatile IThumbnailImagePool m_ThumbnailImagePool;


	// Constructor
	protected SaveMediaTask(CameraThread cameraThread)
	{
		this.cameraThread = cameraThread;
		this.cameraActivity = cameraThread.getCameraActivity();
		// The saved info is ImageMediaInfo only for SaveImageTask subclasses. This is fixed at
		// construction.
		this.m_SavedMediaInfo = (this instanceof SaveImageTask) ? new ImageMediaInfo() : new MediaInfo();
	}


	// Backup conflict file when unable to write new media.
	private void backupConflictFile(Path filePath)
	{
		// generate backup file path
		String fileExt = Path.getExtension(filePath.fileName);
		String fileName = Path.getFileNameWithoutExtension(filePath.fileName);
		String tempFilePath = null;
		File tempFile = null;
		// Tries suffixes _1, _2, … in turn. For base name A it checks A_1, A_2, and so on, each
		// followed by the original extension, and keeps the first one that does not exist.
		for (int i = 1; i < Integer.MAX_VALUE; ++i)
		{
			// generate path
			tempFilePath = Path.combine(filePath.directoryPath, fileName + "_" + String.format(Locale.US, "%d", i) + fileExt);

			// check existence of file
			tempFile = new File(tempFilePath);
			if (!tempFile.exists()) // file not found, can be used as a backup
			{
				break;
			}

			// clear temp file path
			tempFilePath = null;
		}
		// The path is null here only if every suffix up to Integer.MAX_VALUE - 1 was taken.
		if (tempFilePath == null)
		{
			LOG.E(TAG, "backupConflictFile() - Cannot find available backup file path");
			return;
		}
		// The existing file is renamed aside so the new media can take its name.
		// onConflictFileBackuped runs only after the rename succeeds.
		Path backupFilePath = new Path(tempFilePath);
		LOG.W(TAG, "backupConflictFile() - Backup file '" + filePath + "' to '" + backupFilePath + "'");

		// rename file
		if (!new File(filePath.getFullPath()).renameTo(tempFile))
		{
			LOG.E(TAG, "backupConflictFile() - Fail to backup file");
			return;
		}

		// callback
		this.onConflictFileBackuped(filePath, backupFilePath);
	}


	// Create thumbnail image before saving media.
	final void createThumbnailImageBeforeSavingMedia(IThumbnailImagePool thumbnailImagePool)
	{
		// With fakeOrientation set, the alternate creation hook is used. The pool is stored even
		// when no handle is returned, but saveMedia needs both to build the thumbnail.
		if (this.fakeOrientation != null)
		{
			this.m_ThumbnailImageHandle = this.onCreateThumbnailImageWithFakeOrientationBeforeSavingMedia(thumbnailImagePool);
		}
		else
		{
			this.m_ThumbnailImageHandle = this.onCreateThumbnailImageBeforeSavingMedia(thumbnailImagePool);
		}
		this.m_ThumbnailImagePool = thumbnailImagePool;
		if (this.m_ThumbnailImageHandle != null)
		{
			LOG.V(TAG, "createThumbnailImageBeforeSavingMedia() - Handle : ", this.m_ThumbnailImageHandle);
		}
		else if (thumbnailImagePool == null)
		{
			LOG.W(TAG, "createThumbnailImageBeforeSavingMedia() - No IThumbnailImagePool interface");
		}
	}


	// Get file path which could be used to save media.
	protected abstract Path getAvailableFileName() throws IOException;
	protected Path getTempFileName() throws IOException
	{
		return null;
	}


	// Get information of saved media.
	public final MediaInfo getSavedMediaInfo()
	{
		return this.m_SavedMediaInfo;
	}


	// Assign default file path to MediaInfo
	public final void setFilePathToMediaInfo(Path filePath)
	{
		this.m_SavedMediaInfo.filePath = filePath;
	}

	// Set tagId
	protected final void setTagId(long tagId)
	{
		this.m_SavedMediaInfo.tagId = tagId;
	}

	// Insert media data into content provider.
	public boolean insertIntoMediaStore()
	{
		LOG.V(TAG, "insertIntoMediaStore() - Start");
		// Every path, including a thrown exception, calls onMediaStoreDataInserted exactly once. A
		// failed save skips the insert entirely.
		try
		{
			// check save failed
			if (this.isSaveFailed)
			{
				LOG.W(TAG, "insertIntoMediaStore() - No need to insert");
				this.onMediaStoreDataInserted(false, this.m_SavedMediaInfo);
				return false;
			}

			// insert into MediaStore
			Uri imageUri = this.onInsertIntoMediaStore(this.m_SavedMediaInfo);
			if (imageUri == null)
			{
				LOG.E(TAG, "insertIntoMediaStore() - No content URI");
				imageUri = Uri.parse("file://" + this.m_SavedMediaInfo.getFullPath());
			}
			else
			{
				LOG.V(TAG, "insertIntoMediaStore() - Content URI : ", imageUri);
			}

			// callback
			this.m_SavedMediaInfo.contentUri = imageUri;
			// takenTime is copied again because onInsertIntoMediaStore may have changed
			// takenDateTime, for example from 0 to the current or file time.
			this.m_SavedMediaInfo.takenTime = this.takenDateTime;
			this.onMediaStoreDataInserted(true, this.m_SavedMediaInfo);
			LOG.V(TAG, "insertIntoMediaStore() - End");
			return true;
		}
		catch (Throwable ex)
		{
			LOG.E(TAG, "insertIntoMediaStore() - Exception occurred while inserting data into media store", ex);
			this.onMediaStoreDataInserted(false, this.m_SavedMediaInfo);
			return false;
		}
	}


	/**
	 * Called on conflict file has been backuped.
	 * @param oldFilePath Path of old conflict file.
	 * @param newFilePath Path of new backup file.
	 */
	protected void onConflictFileBackuped(Path oldFilePath, Path newFilePath)
	{
	}

	// Called when create thumbnail image before saving media.
	protected Handle onCreateThumbnailImageBeforeSavingMedia(IThumbnailImagePool thumbnailImagePool)
	{
		return null;
	}
	protected Handle onCreateThumbnailImageWithFakeOrientationBeforeSavingMedia(IThumbnailImagePool thumbnailImagePool)
	{
		return null;
	}


	// Insert media data into content provider, called inside insertIntoMediaStore().
	protected abstract Uri onInsertIntoMediaStore(MediaInfo savedMediaInfo);


	/**
	 * Called when saving media has been done. Perform POST task such as: update media store.
	 * @param filePath Path of saved file.
	 */
	protected void onMediaSaved(Path filePath)
	{
		// nothing to do here
	}


	/**
	 * Called when failed to save media.
	 * @param filePath Path of expected save file, null if unable to get available file path.
	 * @param exception Exception thrown by save operation.
	 */
	protected void onMediaSaveFailed(Path filePath, Throwable exception)
	{
		// delete broken file
		if (filePath != null)
		{
			LOG.W(TAG, "onMediaSaveFailed() - Delete broken file : " + filePath);
			FileUtility.deleteFile(filePath);
		}
	}


	/**
	 * Called when media data insertion completes. Perform task after media data has been inserted
	 * into media store.
	 * @param isInserted Whether media data has been inserted or not.
	 * @param savedMediaInfo Information of saved media.
	 */
	protected void onMediaStoreDataInserted(boolean isInserted, MediaInfo savedMediaInfo)
	{
		// nothing to do here
	}


	// Check before saving.
	protected boolean onPrepareSavingMediaChecking()
	{
		return (this.cameraActivity != null);
	}


	/**
	 * Prepare saving media data to file.
	 * @param filePath Path of file.
	 * @return True if prepare successfully, else false.
	 */
	protected boolean onPrepareSavingMediaToFile(Path filePath)
	{
		// nothing to do here
		return true;
	}


	// Save media data to file.
	protected abstract boolean onSaveMediaToFile(Path filePath);


	// Prepare media store values.
	protected ContentValues prepareMediaStoreValues(Path filePath)
	{
		return null;
	}


	// Prepare for saving media data.
	public final boolean prepareSavingMedia()
	{
		// check status
		if (this.m_PrepareSavingMediaToFileResult != null)
		{
			return this.m_PrepareSavingMediaToFileResult;
		}

		// check media data
		if (!this.onPrepareSavingMediaChecking())
		{
			LOG.E(TAG, "prepareSavingMedia() - No camera activity");
			this.isSaveFailed = true;
			this.m_PrepareSavingMediaToFileResult = false;
			this.onMediaSaveFailed(null, null);
			return false;
		}

		// check storage
		if (this.cameraThread.storageState.getValue() != StorageState.OK)
		{
			LOG.E(TAG, "prepareSavingMedia() - Storage not ready");
			this.isSaveFailed = true;
			this.m_PrepareSavingMediaToFileResult = false;
			this.onMediaSaveFailed(null, null);
			return false;
		}

		// get available file name
		Path filePath = null;

		try
		{
			// The base getTempFileName returns null, so temporary media fails here unless a
			// subclass overrides it.
			if (this.isTempMedia)
			{
				filePath = this.getTempFileName();
			}
			else
			{
				filePath = this.getAvailableFileName();
			}
		}
		catch (IOException ex)
		{
			LOG.E(TAG, "prepareSavingMedia() - Cannot get available file path", ex);
			this.isSaveFailed = true;
			this.m_PrepareSavingMediaToFileResult = false;
			this.onMediaSaveFailed(null, null);
			return false;
		}
		if (filePath == null)
		{
			LOG.E(TAG, "prepareSavingMedia() - Cannot get available file path");
			this.isSaveFailed = true;
			this.m_PrepareSavingMediaToFileResult = false;
			this.onMediaSaveFailed(null, null);
			return false;
		}

		// update SavedImge information
		String fileName = filePath.fileName;
		String dirPath = filePath.directoryPath;
		this.m_SavedMediaInfo.filePath = filePath;
		this.m_SavedMediaInfo.fileFormat = this.fileFormat;
		this.m_SavedMediaInfo.takenTime = this.takenDateTime;

		// log
		LOG.V(TAG, "prepareSavingMedia() - Directory name = " + dirPath + ", file name = " + fileName + ", tagId = " + this.m_SavedMediaInfo.tagId);

		//  check conflict file
		if (this.preventFileNameConflict)
		{
			// Errors while checking or backing up a conflicting file are only logged. Saving
			// continues, and the existing file may then be overwritten.
			try
			{
				// check whether exists or not
				File file = new File(filePath.getFullPath());
				if (file.exists())
				{
					LOG.W(TAG, "prepareSavingMedia() - File '" + filePath.getFullPath() + "' is existent, backup this file");
					this.backupConflictFile(filePath);
				}
			}
			catch (Throwable ex)
			{
				LOG.E(TAG, "prepareSavingMedia() - Fail to check or backup conflict file", ex);
			}
		}

		// prepare save media to file
		if (!this.onPrepareSavingMediaToFile(filePath))
		{
			LOG.E(TAG, "prepareSavingMedia() - Fail to prepare saving media to file");
			this.isSaveFailed = true;
			this.m_PrepareSavingMediaToFileResult = false;
			// Unlike the earlier failures, the path is passed here, so onMediaSaveFailed deletes
			// that file.
			this.onMediaSaveFailed(filePath, null);
			return false;
		}

		// complete
		this.m_PrepareSavingMediaToFileResult = true;
		return true;
	}


	// Save media
	public boolean saveMedia()
	{
		LOG.V(TAG, "saveMedia() - Start");
		try
		{
			// prepare saving media
			if (!this.prepareSavingMedia())
			{
				LOG.E(TAG, "saveMedia() - Fail to prepare saving media to file");
				return false;
			}
			Path filePath = this.m_SavedMediaInfo.filePath;
			String dirPath = filePath.directoryPath;

			// save media to file
			LOG.V(TAG, "saveMedia() - onSaveMediaToFile() - Start");
			// A failed write reports the path so the partial file is deleted. The cached prepare
			// result stays true.
			if (!this.onSaveMediaToFile(filePath))
			{
				LOG.E(TAG, "saveMedia() - Fail to save media to file");
				this.isSaveFailed = true;
				this.onMediaSaveFailed(filePath, null);
				return false;
			}
			LOG.V(TAG, "saveMedia() - onSaveMediaToFile() - End");

			// create thumbnail image
			if (this.m_ThumbnailImagePool != null && this.m_ThumbnailImageHandle != null)
			{
				LOG.V(TAG, "saveMedia() - Create thumbnail image, handle : ", this.m_ThumbnailImageHandle);
				// A file time of 0, from a missing file or an error, skips thumbnail creation.
				long fileTime = 0;
				try
				{
					File file = new File(filePath.getFullPath());
					fileTime = file.lastModified();
				}
				catch (Throwable ex)
				{
					LOG.E(TAG, "saveMedia() - Fail to get file time", ex);
				}
				if (fileTime != 0)
				{
					this.m_ThumbnailImagePool.createThumbnailImage(this.m_ThumbnailImageHandle, filePath, fileTime);
				}
			}
			// The pool is cleared on every successful save, so a thumbnail is requested at most
			// once per task.
			this.m_ThumbnailImagePool = null;

			// update directory and file number
			if (filePath instanceof DCFPath)
			{
				DCFPath dcfPath = (DCFPath) filePath;
				if (dcfPath.fileNumber != null)
				{
					// Counters are stored only after the file has been written, so a failed save
					// does not advance them. Only mainCounter is stored.
					this.updateFileCounter(this.cameraActivity, this.dcfInfo.fileCounterPrefKey, dcfPath.fileNumber.mainCounter);
				}
				if (dcfPath.directoryNumber != null)
				{
					this.updateFileCounter(this.cameraActivity, this.dcfInfo.dirCounterPrefKey, dcfPath.directoryNumber.mainCounter);
				}
			}

			// update number of cached files
			FileUtility.updateCachedFileCount(dirPath, 1);

			// callback
			this.onMediaSaved(filePath);
			LOG.V(TAG, "saveMedia() - End");

			// complete
			return true;
		}
		catch (Exception ex)
		{
			// Any Exception after prepare counts as a failed save and deletes the file at the
			// saved path, if there is one.
			LOG.E(TAG, "saveMedia() - Exception occurred while saving media", ex);
			this.isSaveFailed = true;
			this.onMediaSaveFailed(this.m_SavedMediaInfo.filePath, ex);
			return false;
		}
	}


	// Update directory or file counter into settings.
	protected void updateFileCounter(HTCCamera cameraActivity, String counterKey, int counterValue)
	{
		// check key
		if (counterKey == null)
		{
			// A null key means this counter is not persisted.
			return;
		}

		// change counter value
		try
		{
			cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).set(counterKey, counterValue);
		}
		catch (NumberFormatException ex)
		{
			LOG.E(TAG, "updateFileCounter() - " + counterValue, ex);
		}
	}
}
