/*
 * Encodes an in-memory bitmap as a JPEG file for the image-saving task flow, then writes the
 * supplied EXIF tags into that file. The constructor keeps the bitmap, tags and two counters, and
 * passes null as the superclass's third argument. The overridden hooks supply a thumbnail built
 * from the bitmap and write the file at the given path. In service mode the encoded bytes also go
 * to the camera thread. The bitmap reference is released only when the method reaches its
 * successful end.
 */
package com.htc.camera2.io;

import android.graphics.Bitmap;
import android.media.CameraProfile;
import android.media.ExifInterface;

import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.media.IThumbnailImagePool;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Save a bitmap as a JPEG file and apply the given EXIF tags.
 */
public class SaveBitmapImageTask extends SaveImageTask
{
	protected FileCounter m_DirectoryCounter;
	protected FileCounter m_FileCounter;
	protected Bitmap m_Bitmap;
	/**
	 * Each key is passed as an EXIF attribute name to ExifInterface.setAttribute; a null or empty
	 * table skips the EXIF step.
	 */
	protected Hashtable<String, String> m_ExifTags;

	
	public SaveBitmapImageTask(CameraThread cameraThread, CaptureHandle captureHandle, Bitmap bitmap, Hashtable<String, String> exifTags, FileCounter dirCounter, FileCounter fileCounter)
	{
		super(cameraThread, captureHandle, null);
		m_DirectoryCounter = dirCounter;
		m_FileCounter = fileCounter;
		m_Bitmap = bitmap;
		m_ExifTags = exifTags;
	}


	@Override
	protected Handle onCreateThumbnailImageBeforeSavingMedia(IThumbnailImagePool thumbnailImagePool)
	{
        // The thumbnail comes straight from the bitmap only when both the pool and the bitmap
        // exist; otherwise the superclass decides.
        return (thumbnailImagePool != null && m_Bitmap != null
				? thumbnailImagePool.createThumbnailImage(m_Bitmap, 4)
				: super.onCreateThumbnailImageBeforeSavingMedia(thumbnailImagePool));
	}
	

	@Override
	protected boolean onSaveMediaToFile(Path filePath)
	{
		LOG.V(TAG, "onSaveMediaToFile() - Encode bitmap");
		
		// Falls back to the main camera id when the capture handle or its camera type is missing,
		// so the quality lookup always gets an id.
		int cameraType = this.captureHandle != null && this.captureHandle.cameraType != null ? this.captureHandle.cameraType.id : CameraType.Main.id;
		int jpegQuality = CameraProfile.getJpegEncodingQualityParameter(cameraType, CameraProfile.QUALITY_HIGH);
		
		// open output file
		FileOutputStream outputStream = null;
		try
		{
			outputStream = new FileOutputStream(filePath.getFullPath());
		}
		catch (FileNotFoundException ex)
		{
			LOG.E(TAG, "onSaveMediaToFile() - Cannot open output file", ex);
			return false;
		}
		try
		{
			// In service mode the bitmap is encoded into memory first, so the same bytes can go to
			// setJpegData and then be copied to the file.
			if (this.cameraActivity.isServiceMode())
			{
				LOG.V(TAG, "onSaveMediaToFile() - Encode bitmap in service mode");
				ByteArrayOutputStream byteOutputStream = null;
				try
				{
					// write to byte array first
					byteOutputStream = new ByteArrayOutputStream();
					if (!m_Bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, byteOutputStream))
					{
						LOG.E(TAG, "onSaveMediaToFile() - Fail to encode bitmap to byte array");
						return false;
					}
					// deliver JPEG data
					this.cameraThread.setJpegData(byteOutputStream.toByteArray());
					// write to output stream
					byteOutputStream.writeTo(outputStream);
				}
				catch (IOException ex)
				{
					LOG.E(TAG, "onSaveMediaToFile() - Cannot write to output stream", ex);
					return false;
				}
				finally
				{
					FileUtility.closeSilently(byteOutputStream);
				}
			}
			else
			{
				// save to output stream
				if (!m_Bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream))
				{
					LOG.E(TAG, "onSaveMediaToFile() - Fail to encode bitmap");
					return false;
				}
			}
		}
		finally
		{
			// The file stream is closed before editing EXIF, so the JPEG is fully written before
			// ExifInterface reads and rewrites the file by path.
			FileUtility.closeSilently(outputStream);
		}
		
		// update EXIF information
		LOG.V(TAG, "onSaveMediaToFile() - Update EXIF");
		if (m_ExifTags != null && m_ExifTags.size() > 0)
        {
            try
            {
                ExifInterface exif = new ExifInterface(filePath.getFullPath());
                for (Map.Entry<String, String> entry : m_ExifTags.entrySet())
                    exif.setAttribute(entry.getKey(), entry.getValue());
                exif.saveAttributes();
            }
            catch (IOException ex)
            {
                // An EXIF failure is only logged, and the method still returns true because the
                // JPEG itself was saved.
                LOG.E(TAG, "onSaveMediaToFile() - Fail to update EXIF", ex);
            }
        }
        
        // clear bitmap
        m_Bitmap = null;
        
        
        // complete
        return true;
	}
}
