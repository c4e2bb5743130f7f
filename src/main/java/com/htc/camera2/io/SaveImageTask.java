/*
 * Holds one captured image, either as JPEG bytes or as a preview frame, and writes it to a
 * DCF-named file under the storage's DCIM path, then registers the file in the media store. The
 * bytes live in a Java array or in a native buffer, chosen by
 * FeatureConfig.useNativeJpegRawDataBuffer(). setJpegRawData, getJpegRawData and clearJpegRawData
 * keep a static running total of buffered bytes across all instances. The prepare hook fills
 * orientation, size and the dual-lens flag from EXIF. The save hook writes the bytes, or converts
 * a YVU420SP preview frame to a scaled JPEG, and the insert hook turns those fields into media
 * store values.
 */
package com.htc.camera2.io;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;

import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaProvider;
import com.htc.camera2.Reference;
import com.htc.camera2.imaging.ExifTagEnumerator;
import com.htc.camera2.imaging.HtcMakerNote;
import com.htc.camera2.imaging.HtcMakerNoteEntry;
import com.htc.camera2.imaging.Ifd;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.ImageMediaInfo;
import com.htc.camera2.media.MediaInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Task for saving images
 */
public class SaveImageTask extends SaveMediaTask
{
	// Fields
	public volatile Bitmap bitmap;
	/**
	 * Set by onConflictFileBackuped; while non-null, onInsertIntoMediaStore first updates the
	 * media store entry so it points at this backup path, then inserts the new file.
	 */
	protected Path m_BackupFilePath;
	/**
	 * Used only when the native buffer feature is off; in native mode m_NativeJpegRawData holds a
	 * handle instead, and 0 means no data.
	 */
	private byte[] m_JpegRawData;
	/**
	 * Byte count this instance has added to the static total. It is reset to 0 whenever it is
	 * subtracted, so the same bytes are never subtracted twice.
	 */
	private int m_JpegRawDataSize;
	private long m_NativeJpegRawData;
	/**
	 * Shared by all instances and changed only through the synchronized
	 * updateTotalJpegRawDataSize.
	 */
	private static long m_TotalJpegRawDataSize;
	/**
	 * Only changes the log line printed by getAvailableFileName; 0 means not set.
	 */
	protected long m_AutoHDRJpegTimeStamp = 0;
	/**
	 * Null means unknown; onPrepareSavingMediaToFile fills these from EXIF only while they are
	 * still null.
	 */
	public volatile Boolean isDualLens;
	public volatile Integer imageWidth;
	public volatile Integer imageHeight;
	/**
	 * Set by the preview-frame constructor; onSaveMediaToFile then treats the stored bytes as
	 * YVU420SP and rotates them by sinaCamera_preview_angle.
	 */
	private boolean sinaCamera_isYuvData = false;
	private int sinaCamera_preview_angle = 0;

	// Constructor
	public SaveImageTask(CameraThread cameraThread)
	{
		super(cameraThread);
	}
	public SaveImageTask(CameraThread cameraThread, byte[] jpegRawData)
	{
		this(cameraThread);
		setJpegRawData(jpegRawData);
	}
	public SaveImageTask(CameraThread cameraThread, CaptureHandle captureHandle, byte[] jpegRawData)
	{
		this(cameraThread);
		this.setJpegRawData(jpegRawData);
		this.captureHandle = captureHandle;
	}
	public SaveImageTask(CameraThread cameraThread, CaptureHandle captureHandle, byte[] jpegRawData, long tagId)
	{
		this(cameraThread);
		this.setJpegRawData(jpegRawData);
		this.captureHandle = captureHandle;
		this.setTagId(tagId);
	}
	/**
	 * rawData is buffered like JPEG bytes. The task is marked temporary even when isPreviewFrame
	 * is false. Height is derived from the wide preview aspect using integer division, so the
	 * fraction is truncated.
	 */
	public SaveImageTask(CameraThread cameraThread, CaptureHandle captureHandle, byte[] rawData, int width, int height, int angle, boolean isPreviewFrame)
	{
		this(cameraThread, captureHandle, rawData);
		if(isPreviewFrame == true ) {
			this.sinaCamera_isYuvData = true;
		}
		this.isTempMedia = true;
		this.imageWidth = width;
		this.imageHeight = (DisplayDevice.MAIN_CAMERA_PREVIEW_HEIGHT_WIDE * this.imageWidth) / DisplayDevice.MAIN_CAMERA_PREVIEW_WIDTH_WIDE;
		this.sinaCamera_preview_angle = angle;
	}
	
	// Append a time stamp to the file name if a file with that name already exists
	protected String checkSavedFileName(String fpath, String fname, String filter)
	{
		String newfname = fname;
		String filepath = fpath + "/" + fname;
		File file = new File(filepath);
		if(file != null && file.exists())
		{
			int lastDot = fname.lastIndexOf(".");
			if (lastDot >= 0) {
				fname = fname.substring(0, lastDot);
			}
			newfname = fname + "-"  + (String.format(Locale.US,"%d", System.currentTimeMillis())) + filter;
		}
		return newfname;
	}
	
	
	// Clear JPEG raw data of image
	public final void clearJpegRawData()
	{
		// clear JPEG raw data
		if (!FeatureConfig.useNativeJpegRawDataBuffer())
			m_JpegRawData = null;
		else
		{
			if (m_NativeJpegRawData != 0)
			{
				NativeBuffer.remove(m_NativeJpegRawData);
				m_NativeJpegRawData = 0;
			}
		}
		
		// update total JPEG raw data size
		if (m_JpegRawDataSize > 0)
		{
			updateTotalJpegRawDataSize(-m_JpegRawDataSize);
			m_JpegRawDataSize = 0;
		}
	}
	
	
	// Finalize resources
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable
	{
		// finalize native JPEG buffer
		this.clearJpegRawData();
		
		// base.finalize()
		super.finalize();
	}
	
	
	// Get available file path to save into
	@Override
	protected Path getAvailableFileName() throws IOException
	{
		// Returns null instead of throwing when there is no activity or no counters are found. If
		// checkSavedFileName added a timestamp, the DCFPath still carries the original directory
		// and file counters.
		if (this.cameraActivity != null)
		{
			// get photo directory path
			String dirPath = DCFUtility.getDcimPath(this.storage);
			
			// find next available directory and file counters
			Reference<Integer> dirCounter = new Reference<Integer>();
			Reference<Integer> fileCounter = new Reference<Integer>();
			if (!DCFUtility.findNextDirAndFileCounters(this.cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS), dirPath, this.dcfInfo, this.fileFormat, dirCounter, fileCounter))
			{
				LOG.E(TAG, "getAvailableFileName() - Cannot get directory or file counter");
				return null;
			}
			
			// get directory and file name
			dirPath = Path.combine(dirPath, DCFUtility.getDirectoryName(this.dcfInfo, new FileCounter(dirCounter.target)));
			String fileName = DCFUtility.getFileName(this.dcfInfo, new FileCounter(fileCounter.target), this.fileFormat);
			DCFPath filePath = new DCFPath(dirPath, fileName, new FileCounter(dirCounter.target), new FileCounter(fileCounter.target));
			String fname = checkSavedFileName(dirPath, fileName, this.fileFormat.fileNameExtension);
			if (!filePath.fileName.equals(fname))
			{
				filePath = new DCFPath(filePath.directoryPath, fname, filePath.directoryNumber, filePath.fileNumber);
			}
			// print file path
			if(m_AutoHDRJpegTimeStamp != 0)
			{
				LOG.W(TAG, "FOLDER = " + filePath.directoryPath + ", NAME = "+ filePath.fileName + ", AutoHDRJpegTimeStamp = " + m_AutoHDRJpegTimeStamp);
			}
			else
			{
				LOG.W(TAG, "FOLDER = " + filePath.directoryPath + ", NAME = "+ filePath.fileName);
			}
			return filePath;
		}
		else
		{
			LOG.E(TAG, "getAvailableFileName() - No camera activity");
			return null;
		}
	}
	/**
	 * Runs the same steps as getAvailableFileName without the path log. Nothing is created or
	 * reserved here, so two calls in a row can return the same path.
	 */
	public Path getCandidateFileName() throws IOException
	{
		if (this.cameraActivity != null)
		{
			// get photo directory path
			String dirPath = DCFUtility.getDcimPath(this.storage);

			Reference<Integer> dirCounter = new Reference<Integer>();
			Reference<Integer> fileCounter = new Reference<Integer>();
			if (!DCFUtility.findNextDirAndFileCounters(this.cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS), dirPath, this.dcfInfo, this.fileFormat, dirCounter, fileCounter))
			{
				LOG.E(TAG, "getCandidateFileName() - Cannot get directory or file counter");
				return null;
			}

			// get directory and file name
			dirPath = Path.combine(dirPath, DCFUtility.getDirectoryName(this.dcfInfo, new FileCounter(dirCounter.target)));
			String fileName = DCFUtility.getFileName(this.dcfInfo, new FileCounter(fileCounter.target), this.fileFormat);
			DCFPath filePath = new DCFPath(dirPath, fileName, new FileCounter(dirCounter.target), new FileCounter(fileCounter.target));
			String fname = checkSavedFileName(dirPath, fileName, this.fileFormat.fileNameExtension);
			if (!filePath.fileName.equals(fname))
			{
				filePath = new DCFPath(filePath.directoryPath, fname, filePath.directoryNumber, filePath.fileNumber);
			}

			return filePath;
		}
		else
		{
			LOG.E(TAG, "getCandidateFileName() - No camera activity");
			return null;
		}
	}
	
	
	// Get stored JPEG raw data of image
	public final byte[] getJpegRawData(boolean unlock)
	{
		// unlock=false only reads the data, so it stays buffered. unlock=true hands it to the
		// caller, then clears the field or zeroes the handle and subtracts the size from the
		// total. In native mode the handle is zeroed and the size subtracted even when
		// NativeBuffer.get returns null.
		LOG.V(TAG, "getJpegRawData(" + unlock + ") - native buffer : " + this.m_NativeJpegRawData);
		
		// get JPEG raw data
		byte[] jpegRawData = null;
		if (!FeatureConfig.useNativeJpegRawDataBuffer())
		{
			jpegRawData = m_JpegRawData;
			if (unlock)
				m_JpegRawData = null;
		}
		else
		{
			if (m_NativeJpegRawData != 0)
			{
				jpegRawData = NativeBuffer.get(m_NativeJpegRawData, unlock);
				if (unlock)
					m_NativeJpegRawData = 0;
				if (jpegRawData == null)
					LOG.E(TAG, "Cannot get JPEG raw data from native buffer");
			}
		}
		
		// update total JPEG raw data size
		if (unlock && m_JpegRawDataSize > 0)
		{
			updateTotalJpegRawDataSize(-m_JpegRawDataSize);
			m_JpegRawDataSize = 0;
		}
		
		// complete
		return jpegRawData;
	}
	
	
	// Total size of all JPEG raw data
	public static synchronized long getTotalJpegRawDataSize()
	{
		// Takes the same class lock as updateTotalJpegRawDataSize, so readers never see a
		// half-applied delta.
		return m_TotalJpegRawDataSize;
	}
	
	
	// Check whether JPEG raw data is available or not
	public final boolean hasJpegRawData()
	{
		// Checks only the storage the feature flag currently selects.
		boolean result = true;
		if (!FeatureConfig.useNativeJpegRawDataBuffer())
		{
			if (m_JpegRawData == null)
				result = false;
		}
		else
		{
			if (m_NativeJpegRawData == 0)
				result = false;
		}
		return result;
	}
	
	
	// Called when a conflicting file has been renamed to a backup file
	@Override
	protected void onConflictFileBackuped(Path oldFilePath, Path backupFilePath)
	{
		m_BackupFilePath = backupFilePath;
	}
	
	
	// Create thumbnail image before saving photo to file
	@Override
	protected Handle onCreateThumbnailImageBeforeSavingMedia(IThumbnailImagePool thumbImagePool)
	{
		Handle thumbImageHandle = null;
		if (thumbImagePool != null)
		{
			// Reads without unlocking so the bytes stay available for onSaveMediaToFile. The 4 is
			// passed through to the pool unchanged.
			byte[] jpegRawData = this.getJpegRawData(false);
			if (jpegRawData != null)
				thumbImageHandle = thumbImagePool.createThumbnailImage(jpegRawData, 4);
		}
		return thumbImageHandle;
	}
	@Override
	protected Handle onCreateThumbnailImageWithFakeOrientationBeforeSavingMedia(IThumbnailImagePool thumbImagePool)
	{
		Handle thumbImageHandle = null;
		if (thumbImagePool != null)
		{
			// Without a fake orientation this falls back to the plain thumbnail, which uses the
			// EXIF orientation the pool reads from the bytes.
			if (this.fakeOrientation == null)
				thumbImageHandle = this.onCreateThumbnailImageBeforeSavingMedia(thumbImagePool);
			else
			{
				byte[] jpegRawData = this.getJpegRawData(false);
				if (jpegRawData != null)
					thumbImageHandle = thumbImagePool.createThumbnailImage(jpegRawData, this.fakeOrientation, 4);
			}
		}
		return thumbImageHandle;
	}
	

	// Save given media information to media store
	@Override
	protected Uri onInsertIntoMediaStore(MediaInfo mediaInfo)
	{
		// Check camera activity
		if (this.cameraActivity == null)
		{
			LOG.E(TAG, "onInsertIntoMediaStore() - No camera activity");
			return null;
		}

		// Check file path
		Path filePath = mediaInfo.filePath;
		if (filePath == null)
		{
			LOG.E(TAG, "onInsertIntoMediaStore() - No file path");
			return null;
		}
		
		// update media store for backup media file
		if (m_BackupFilePath != null)
		{
			LOG.W(TAG, "onInsertIntoMediaStore() - Update media store for backup file '" + m_BackupFilePath + "'");
			// Repoints the existing media store row at the backup file before the new file at
			// filePath is inserted.
			MediaProvider.updateImageFilePath(this.cameraActivity, cameraThread.getComponentManager().getComponent(IStorageManager.class), filePath, m_BackupFilePath);
		}
		
		// Prepare media values
		ContentValues values = this.prepareMediaStoreValues(filePath);
		// htc_type bits are OR-ed into any value prepareMediaStoreValues already set, so earlier
		// bits are kept. Example: dual-lens 0x20 followed by front camera 0x2000 gives 0x2020.
		// values is only allocated when a bit must be added.
		if (this.isDualLens != null && this.isDualLens)
		{
			if (values == null)
				values = new ContentValues();
			int htcType = (values.containsKey("htc_type") ? values.getAsInteger("htc_type") : 0);
			values.put("htc_type", htcType | 0x20);
		}
		if (this.captureHandle != null && this.captureHandle.cameraType.isFrontCamera())
		{
			if (values == null)
				values = new ContentValues();
			int htcType = (values.containsKey("htc_type") ? values.getAsInteger("htc_type") : 0);
			values.put("htc_type", htcType | 0x2000);
		}
		
		// insert new image into media store
		if(this.takenDateTime == 0)
		{
				// A zero capture time is replaced with the current time so the inserted row has a
				// date.
				LOG.W(TAG, "onInsertIntoMediaStore() takenDateTime is 0. set current time");
				this.takenDateTime = System.currentTimeMillis();
		}
		// Unknown width, height or orientation are sent as 0.
		return MediaProvider.insertImage(this.cameraActivity, this.storage, filePath.directoryPath, filePath.fileName, 
				new Size(this.imageWidth != null ? this.imageWidth : 0, this.imageHeight != null ? this.imageHeight : 0), 
				this.gpsLocation, this.takenDateTime, this.orientation != null ? this.orientation : 0, values, this.fileFormat);
	}
	
	
	// Called when preparing for saving photo to file
	@Override
	protected boolean onPrepareSavingMediaToFile(Path filePath)
	{
		// check parameters
		if (!super.onPrepareSavingMediaToFile(filePath))
			return false;

		// get orientation
		byte[] jpegRawData = null;
		// The EXIF scan runs only when orientation is unknown. jpegRawData is only assigned inside
		// this condition, so the size step below may need to fetch the bytes again.
		if (this.orientation == null && (jpegRawData = this.getJpegRawData(false)) != null)
		{
			try
			{
				ExifTagEnumerator exifTagEnum = new ExifTagEnumerator(jpegRawData);
				while (exifTagEnum.read())
				{
					if (exifTagEnum.currentIfd() == Ifd.Ifd0)
					{
						int currentTagId = exifTagEnum.currentTagId();
						if (currentTagId == 274 /* orientation */)
						{
							int degrees;
							int[] orientationData = exifTagEnum.getTagDataInteger();
							// EXIF orientation maps to clockwise degrees, with mirrored values
							// taking the same rotation as their plain partner: 6 and 7 give 90, 3
							// and 4 give 180, 5 and 8 give 270. Any other value, including -1 for
							// missing data, gives 0. Example: 8 gives 270.
							switch (orientationData != null ? orientationData[0] : -1)
							{
								case 6:
								case 7:
									degrees = 90;
									break;
								case 3:
								case 4:
									degrees = 180;
									break;
								case 5:
								case 8:
									degrees = 270;
									break;
								default:
									degrees = 0;
									break;
							}
							this.orientation = degrees;
							LOG.V(TAG, "onPrepareSavingMediaToFile() - Image orientation = ", this.orientation);
						}
						else if (currentTagId == 256 /* image width */)
						{
							if (this.imageWidth == null)
							{
								int[] widthData = exifTagEnum.getTagDataInteger();
								// -1 marks a width tag without integer data; being non-null, it
								// also stops the pixel-size fallback below from running.
								this.imageWidth = (widthData != null ? widthData[0] : -1);
								LOG.V(TAG, "onPrepareSavingMediaToFile() - Image width is ", this.imageWidth);
							}
						}
						else if (currentTagId == 257 /* image height */)
						{
							if (this.imageHeight == null)
							{
								int[] heightData = exifTagEnum.getTagDataInteger();
								this.imageHeight = (heightData != null ? heightData[0] : -1);
								LOG.V(TAG, "onPrepareSavingMediaToFile() - Image height is ", this.imageHeight);
							}
						}
					}
					else if (exifTagEnum.currentIfd() == Ifd.Exif)
					{
						// Once the dual-lens flag is known, this break ends the whole tag scan, so
						// no later tags of either IFD are read.
						if (this.isDualLens != null)
							break;
						if (exifTagEnum.currentTagId() == 37500 /* maker note */)
						{
							HtcMakerNote makerNote = HtcMakerNote.deserialize(exifTagEnum.getTagData());
							if (makerNote != null)
							{
								boolean isDualLens = false;
								for (HtcMakerNoteEntry entry : makerNote.entries)
								{
									if (entry.tag == 0x0001 /* DUALLENS TAG */)
									{
										int[] valueList;
										if ((valueList = entry.getDataInteger()) != null)
										{
											if(valueList.length > 0)
											{
												int value = valueList[0];
												LOG.V(TAG, "onPrepareSavingMediaToFile() - Dual-lens flag in EXIF = ", value);
												// Dual-lens holds for a first value of 0 or of 102
												// to 299 inclusive. Example: 150 is true, 101 and
												// 300 are false. If the tag is missing or has no
												// values, the flag stays false.
												isDualLens = (value == 0 || (value >= 102 && value <= 299));
											}
										}
										break;
									}
								}
								this.isDualLens = isDualLens;
								LOG.V(TAG, "onPrepareSavingMediaToFile() - Dual-lens photo = ", this.isDualLens);
							}
							else
							{
								this.isDualLens = false;
								LOG.V(TAG, "onPrepareSavingMediaToFile() - No maker notes in this photo");
							}
							// Ends the scan after the maker note whether or not it could be
							// parsed.
							break;
						}
					}
				}
			}
			catch (Throwable ex)
			{
				// Throwable is caught so a malformed EXIF block only leaves the fields as they
				// were and saving continues.
				LOG.E(TAG, "onPrepareSavingMediaToFile() - Fail to get orientation from JPEG image", ex);
			}
		}
		// get image size
		if ((this.imageWidth == null || this.imageHeight == null) && (jpegRawData != null || (jpegRawData = this.getJpegRawData(false)) != null))
		{
			try
			{
				Size imageSize = ImageUtility.getPixelSize(jpegRawData);
				if (imageSize != null)
				{
					this.imageWidth = imageSize.width;
					this.imageHeight = imageSize.height;
					LOG.V(TAG, "onPrepareSavingMediaToFile() - Image size is ", this.imageWidth, " x ", this.imageHeight);
				}
				else
					LOG.E(TAG, "onPrepareSavingMediaToFile() - Fail to get image size");
			}
			catch (Throwable ex)
			{
				LOG.E(TAG, "onPrepareSavingMediaToFile() - Fail to get image size", ex);
			}
		}
		
		// get saved media info
		MediaInfo savedMediaInfo = this.getSavedMediaInfo();

		// update dual-lens flag
		savedMediaInfo.isDualLens = this.isDualLens;
		
		// update orientation
		savedMediaInfo.orientation = (this.orientation != null) ? this.orientation : 0;
		
		// update image size
		if ((savedMediaInfo instanceof ImageMediaInfo) && this.imageWidth != null && this.imageHeight != null)
			((ImageMediaInfo)savedMediaInfo).pixelSize = new Size(this.imageWidth, this.imageHeight);

		// complete
		return true;
	}
	
	
	// Save media data to file
	@Override
	protected boolean onSaveMediaToFile(Path filePath)
	{
		FileOutputStream outputStream = null;
		// Any failure below is logged, drops the remaining buffered data and returns false; the
		// stream is closed in every case.
		try
		{
			// Open output file
			outputStream = new FileOutputStream(filePath.getFullPath());
			// Write JPEG raw data
			if (this.hasJpegRawData())
			{
				if(this.sinaCamera_isYuvData == true)
				{
					// Unlocking here consumes the bytes, so a later retry has no data to save.
					byte[] jpegRawData = this.getJpegRawData(true);
					// The frame is decoded with the camera thread's current preview size, not with
					// the stored width and height.
					int screen_width = this.cameraThread.previewSize.getValue().width;
					int screen_height = this.cameraThread.previewSize.getValue().height;
					this.bitmap = ImageUtility.yvu420spToBitmap(jpegRawData, screen_width, screen_height, this.sinaCamera_preview_angle, false);
					// Height is recomputed from the preview aspect with integer division. Example:
					// width 640 with a 1920x1080 preview gives 640*1080/1920 = 360.
					this.imageHeight= this.imageWidth * screen_height / screen_width;
					int bitmapWidth = 0;
					int bitmapHeight = 0;
					// Output is twice the stored size, and width and height are swapped for 90 and
					// 270. Example: 640x360 at 90 becomes 720x1280. Only the angles 0, 90, 180 and
					// 270 set a size.
					switch(this.sinaCamera_preview_angle) {
						case 90:
						case 270:
							bitmapWidth = this.imageHeight * 2;
							bitmapHeight = this.imageWidth * 2;
							break;
						case 0:
						case 180:
							bitmapWidth = this.imageWidth * 2;
							bitmapHeight = this.imageHeight * 2;
							break;
						default:
							break;
					}
					Bitmap scaled = Bitmap.createScaledBitmap(this.bitmap, bitmapWidth,bitmapHeight, false);
					// Both the scaled and the decoded bitmap are recycled once written, so
					// this.bitmap must not be reused after this path.
					scaled.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					scaled.recycle();
					this.bitmap.recycle();		
				} else {
					// Plain JPEG bytes are written unchanged, so their EXIF stays in the file.
					byte[] jpegRawData = this.getJpegRawData(true);
					if (jpegRawData != null)
						outputStream.write(jpegRawData);
					else
						throw new RuntimeException("Cannot get JPEG raw data from native buffer");
				}
			}
			else if (this.bitmap != null)
				this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			else
				throw new RuntimeException("No image to save");
			
			// complete
			return true;
		}
		catch (Throwable ex)
		{
			LOG.E(TAG, "Exception occurred while saving image to file", ex);
			this.clearJpegRawData();
			return false;
		}
		finally
		{
			// Close output file
			FileUtility.closeSilently(outputStream);
		}
	}
	
	
	// Put JPEG raw data of image
	public final boolean setJpegRawData(byte[] jpegRawData)
	{
		// save JPEG raw data
		if (!FeatureConfig.useNativeJpegRawDataBuffer())
		{
			// Non-native mode stores even null, in which case the size is 0 and the total is
			// unchanged.
			this.clearJpegRawData();
			m_JpegRawData = jpegRawData;
			m_JpegRawDataSize = (jpegRawData != null ? jpegRawData.length : 0);
		}
		else
		{
			// Native mode clears only an existing handle. A null or empty array stores nothing,
			// and the call still returns true.
			if (m_NativeJpegRawData != 0)
				this.clearJpegRawData();
			if (jpegRawData != null && jpegRawData.length > 0)
			{
				m_NativeJpegRawData = NativeBuffer.add(jpegRawData);
				// A zero handle means the native buffer could not be allocated. The method returns
				// false before the total is updated, so nothing is counted.
				if (m_NativeJpegRawData == 0)
				{
					LOG.E(TAG, "Cannot save JPEG raw data to native buffer");
					return false;
				}
				LOG.V(TAG, "setJpegRawData() - native buffer : " + m_NativeJpegRawData);
				m_JpegRawDataSize = jpegRawData.length;
			}
		}
		
		// update total JPEG raw data size
		updateTotalJpegRawDataSize(this.m_JpegRawDataSize);
		
		// complete
		return true;
	}
	
	
	// Update total JPEG raw data size
	private static synchronized long updateTotalJpegRawDataSize(long sizeDelta)
	{
		// sizeDelta is negative when data is released. The new total is returned under the class
		// lock.
		m_TotalJpegRawDataSize += sizeDelta;
		return m_TotalJpegRawDataSize;
	}
	
	public void setJpegTimeStamp(long timiStamp) {
		// Read only by getAvailableFileName, where a non-zero value adds the timestamp to the path
		// log.
		this.m_AutoHDRJpegTimeStamp = timiStamp;
	}
}
