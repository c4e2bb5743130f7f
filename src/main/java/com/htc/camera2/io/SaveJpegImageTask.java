/*
 * Saves a JPEG capture to a DCF-named file, writes EXIF data into it, and registers it in the
 * media store. It plugs into the SaveMediaTask flow: prepareSavingMedia calls
 * getAvailableFileName, saveMedia calls onSaveMediaToFile and then updateFileCounter, and
 * insertIntoMediaStore calls onInsertIntoMediaStore. Settings come from the camera activity when
 * there is one, otherwise from the public settings field. This lets the task run without an
 * activity.
 */
package com.htc.camera2.io;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaProvider;
import com.htc.camera2.Reference;
import com.htc.camera2.Settings;
import com.htc.camera2.SoftwareEncode;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.media.MediaInfo;

import java.io.IOException;
import java.util.List;

/**
 * Task for saving JPEG image to local file.
 */
public class SaveJpegImageTask extends SaveImageTask
{

	// Fields
	public Settings settings;
	
	/**
	 * Used only when a conflicting file was backed up; it is passed to
	 * MediaProvider.updateImageFilePath.
	 */
	public List<IStorage> storageList;

	/**
	 * Passed unchanged to SoftwareEncode.addExif after the file has been written.
	 */
	SoftwareEncode.ExifInfo[] m_ExifInfo;

	// Constructor
	public SaveJpegImageTask(CameraThread cameraThread, CaptureHandle captureHandle, byte[] data, long tagId, SoftwareEncode.ExifInfo[] exifInfo)
	{
		super(cameraThread, captureHandle, data, tagId);
		this.m_ExifInfo = exifInfo;
	}

	// Check before saving.
	@Override
	protected boolean onPrepareSavingMediaChecking()
	{
		// Unlike the base check, this does not require a camera activity. getAvailableFileName
		// falls back to the settings field, and onInsertIntoMediaStore falls back to the
		// application context.
		return true;
	}


	// Save media data to file.
	@Override
	protected boolean onSaveMediaToFile(Path filePath)
	{
		// The raw bytes are fetched before the base class writes the file, then given to addExif
		// along with the written path.
		byte[] jpegRawData = super.getJpegRawData(false);
		if (!super.onSaveMediaToFile(filePath))
		{
			LOG.E(TAG, "onSaveMediaToFile() - Fail to save JPEG file");
			return false;
		}
		// write exif information
		SoftwareEncode softwareEncoder = new SoftwareEncode();
		// EXIF is added only after the file exists on disk. The result of addExif is not checked,
		// so the method returns true once the base write has succeeded.
		softwareEncoder.addExif(filePath.getFullPath(), jpegRawData, imageWidth, imageHeight,
			m_ExifInfo);
		LOG.V(TAG, String.format("onSaveMediaToFile() - addExif path:%s, imageWidth:%d, imageHeight:%d", filePath.getFullPath(), imageWidth, imageHeight));
		return true;
	}


	// Get path of next available file.
	@Override
	protected Path getAvailableFileName() throws IOException
	{
		// check settings
		if (this.cameraActivity == null && this.settings == null) {
			LOG.E(TAG, "getAvailableFileName() - No camera settings");
			return null;
		}

		// get settings
		Settings settings = (this.cameraActivity == null ? this.settings : this.cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS));

		// get directory path
		String dirParentPath = DCFUtility.getDcimPath(this.storage);

		// find next directory and file counters
		Reference<Integer> dirCounter = new Reference<>();
		Reference<Integer> fileCounter = new Reference<>();
		// Fills both counters in place. A false result returns null, which prepareSavingMedia
		// treats as a failure and marks the task isSaveFailed.
		if (!DCFUtility.findNextDirAndFileCounters(settings, dirParentPath, this.dcfInfo, this.fileFormat, dirCounter, fileCounter))
		{
			LOG.E(TAG, "getAvailableFileName() - Cannot get directory or file counter");
			return null;
		}

		// build DCF path
		String dirRelPath = DCFUtility.getDirectoryName(this.dcfInfo, new FileCounter(dirCounter.target));
		// The directory is the storage's DCIM path joined with the DCF directory name built from
		// the directory counter.
		String dirPath = Path.combine(dirParentPath, dirRelPath);
		String fileName = DCFUtility.getFileName(this.dcfInfo, new FileCounter(fileCounter.target), this.fileFormat);
		DCFPath dcfPath = new DCFPath(dirPath, fileName, new FileCounter(dirCounter.target), new FileCounter(fileCounter.target));

		// double check file name for incremental saving
		fileName = this.checkSavedFileName(dirPath, fileName, this.fileFormat.fileNameExtension);
		// If checkSavedFileName returns a different name, the path is rebuilt with the same
		// counter numbers. saveMedia then still stores the original counters in settings.
		if (!dcfPath.fileName.equals(fileName))
		{
			dcfPath = new DCFPath(dirPath, fileName, dcfPath.directoryNumber, dcfPath.fileNumber);
		}
		if(this.m_AutoHDRJpegTimeStamp != 0){
            LOG.W(TAG,"FOLDER = " + dcfPath.directoryPath + ", NAME = " + dcfPath.fileName + ", AutoHDRJpegTimeStamp = " + this.m_AutoHDRJpegTimeStamp);
		}else{
            LOG.W(TAG, "FOLDER = " + dcfPath.directoryPath + ", NAME = " + dcfPath.fileName);
		}

		// complete
		return dcfPath;
	}


	// Update directory or file counter into settings.
	@Override
	protected void updateFileCounter(HTCCamera cameraActivity, String counterKey, int counterValue)
	{
		try
        {
        	// Uses the same settings selection as getAvailableFileName. saveMedia passes the main
        	// counters here so the next file name continues from them. A null key leaves settings
        	// unchanged.
        	Settings settings = (this.cameraActivity == null ? this.settings : this.cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS));
            if (counterKey != null)
            {
            	settings.set(counterKey, counterValue);
            }
        }
        catch (NumberFormatException ex)
        {
            LOG.E(TAG, "updateFileCounter() - " + counterValue, ex);
        }
	}


	// Insert media data into content provider.
	@Override
	protected Uri onInsertIntoMediaStore(MediaInfo savedMediaInfo)
	{
		// get camera activity
		Context context = this.cameraActivity;
		// Without an activity, the application context is used for the provider calls.
		if (context == null)
		{
			context = CameraApplication.current().getApplicationContext();
			LOG.W(TAG, "onInsertIntoMediaStore() - Use application context instead of activity context");
		}

		// get saved file path
		Path filePath = savedMediaInfo.filePath;
		// A null return makes the base insertIntoMediaStore fall back to a file URI built from the
		// saved media info.
		if (filePath == null)
		{
			LOG.E(TAG, "onInsertIntoMediaStore() - No file path");
			return null;
		}

		// update backup file path
		if (this.m_BackupFilePath != null)
		{
			// When a conflicting file was moved aside, its existing media store entry is first
			// pointed at the backup path, and only then is the new entry inserted.
			LOG.W(TAG, "onInsertIntoMediaStore() - Update media store for backup file '" + this.m_BackupFilePath + "'");
			MediaProvider.updateImageFilePath(context, this.storageList, filePath, this.m_BackupFilePath);
		}

		// prepare media store values
		ContentValues contentValues = this.prepareMediaStoreValues(filePath);

		// check dual lens
		if (isDualLens != null && isDualLens){
			// prepareMediaStoreValues may return null (the base version always does), so a fresh
			// set is created.
			if (contentValues == null) {
				contentValues = new ContentValues();
			}
			int type = 0;
			if (contentValues.containsKey("htc_type")) {
				type = contentValues.getAsInteger("htc_type");
			}
			// Bits are ORed into any existing htc_type so flags accumulate. For example, 0 becomes
			// 0x0020, and a front-camera capture then becomes 0x2020.
			type |= 0x0020;
			contentValues.put("htc_type", type);
		}

		// check front camera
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
			type |= 0x2000;
			contentValues.put("htc_type", type);
		}

		// A zero taken time is replaced with the current time. Because the base
		// insertIntoMediaStore copies takenDateTime into the media info afterwards, the saved info
		// also gets the substituted value.
		if (this.takenDateTime == 0) {
			LOG.W(TAG, "onInsertIntoMediaStore() takenDateTime is 0. set current time");
			this.takenDateTime = System.currentTimeMillis();
		}

		// insert into media store
		Uri contentUri = MediaProvider.insertImage(context, this.storage, filePath.directoryPath, filePath.fileName, new Size(this.imageWidth != null ? this.imageWidth : 0, this.imageHeight != null ? this.imageHeight : 0), this.gpsLocation, this.takenDateTime, this.orientation != null ? this.orientation : 0, contentValues, this.fileFormat);

        // complete
		return contentUri;
	}
}
