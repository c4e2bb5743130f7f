/*
 * Saves a capture as a JPEG plus a DNG raw file beside it, then registers both with the media
 * store. The superclass writes the JPEG first and calls onSaveMediaToFile on a background thread.
 * That method then renders the raw data into an in-memory DNG and copies it to a file with the
 * same path but the DNG extension. onInsertIntoMediaStore then scans the DNG file before the JPEG
 * row is inserted, and prepareMediaStoreValues adds type flags to that row. Once the insert
 * completes, a broadcast names both paths when the raw input came as a byte array.
 */
package com.htc.camera2.rawphoto;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Size;

import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.ISharedBackgroundWorker;
import com.htc.camera2.LOG;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.media.MediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Task to save image into file and MediaStore.
 */
public class SaveRawJpegImageTask extends SaveImageTask
{
	// Private members
	private boolean m_DNGImageReceived = false;
	/**
	 * Passed unchanged to DngCreator together with the capture result.
	 */
	private final CameraCharacteristics m_CameraCharacteristics;
	private final CaptureResult m_CaptureResult;
	/**
	 * Camera image holding the raw frame; it is closed and set to null as soon as it has been
	 * written or the save fails.
	 */
	private Image m_Image;
	/**
	 * Alternative raw input as bytes; it is released in onMediaStoreDataInserted once the
	 * broadcast no longer needs it.
	 */
	private byte[] m_RawImage;
	/**
	 * Rotation in degrees; onSaveMediaToFile maps it to an EXIF orientation.
	 */
	private int mCaptureOrientation;
    
    // Constructor
    public SaveRawJpegImageTask(CameraThread cameraThread, CaptureHandle captureHandle, Image image, CameraCharacteristics cameraChar, CaptureResult result, int captureOrientation, byte[] jpegData)
    {
        super(cameraThread, captureHandle, jpegData);
        this.m_CameraCharacteristics = cameraChar;
        this.m_CaptureResult = result;
        this.m_Image = image;
        // The DNG flag is set only when raw data exists, so prepareMediaStoreValues leaves
        // JPEG-only captures untagged.
        if(this.m_Image!=null)
        {
            this.m_DNGImageReceived = true;
        }
        this.mCaptureOrientation = captureOrientation;
    }
    
    // Constructor
    public SaveRawJpegImageTask(CameraThread cameraThread, CaptureHandle captureHandle, byte[] rawData, CameraCharacteristics cameraChar, CaptureResult result, int captureOrientation, byte[] jpegData)
    {
        super(cameraThread, captureHandle, jpegData);
        this.m_CameraCharacteristics = cameraChar;
        this.m_CaptureResult = result;
        this.m_RawImage = rawData;
        // A zero-length array counts as no raw data, which matches the no-RAW check in
        // onSaveMediaToFile.
        if(this.m_RawImage!=null && this.m_RawImage.length>0)
        {
            this.m_DNGImageReceived = true;
        }
        this.mCaptureOrientation = captureOrientation;
    }
    /**
     * Insert the captured image in file to MediaStore.
     * @param mediaInfo Media info of the captured image.
     * @return Inserted image Uri or null if error.
     */
    @Override
    protected Uri onInsertIntoMediaStore(final MediaInfo mediaInfo)
    {
//      Scan DNG file into MediaStore before inserting JPEG
    	synchronized(SaveRawJpegImageTask.this)
    	{
	    	// Scans the DNG file and wakes the waiting thread either when the scan completes or
	    	// when the request throws, so the caller is not left blocked.
	    	final Runnable scanFileRunnable = new Runnable() 
	    	{
	    		public void run() 
	    		{
	    			LOG.W(TAG, "onInsertIntoMediaStore() - run");
	    			try
	    			{
	    				// The DNG path is the JPEG path with its extension replaced, matching
	    				// where onSaveMediaToFile wrote it.
	    				Path dngPath = mediaInfo.filePath.changeExtension(FileFormat.Dng.fileNameExtension);
	    				String[] imageFilePath = new String[] {  dngPath.getFullPath()};
	    				MediaScannerConnection.scanFile(cameraActivity.getApplicationContext(), 
	    						imageFilePath, null, new MediaScannerConnection.OnScanCompletedListener()
	    									{
	    										public void onScanCompleted(String path, Uri uri)
	    										{
	    											LOG.V(TAG, "onInsertIntoMediaStore() - onScanCompleted Uri:", uri);
	    											synchronized(SaveRawJpegImageTask.this)
	    					    					{
      	    											SaveRawJpegImageTask.this.notifyAll();
	    					    					}
	    										}
	    									}
	    						);
	    			}
	    			catch(Throwable t)
	    			{
	    				LOG.E(TAG, "onInsertIntoMediaStore() - Throwable:", t);
	    				synchronized(SaveRawJpegImageTask.this)
		    			{
                          SaveRawJpegImageTask.this.notifyAll();
		    			}
	    			}
	    		}
	    	};
	    	
	    	// The monitor is held from enqueueing until wait() releases it, so the worker's
	    	// notifyAll cannot run before this thread is waiting.
	    	final ISharedBackgroundWorker sharedBackgroundWorker = cameraThread.getComponentManager().getComponent(ISharedBackgroundWorker.class);
	    	// Without a worker, or when enqueueing returns null, the scan is started inline and
	    	// this thread does not wait for its callback.
	    	if (sharedBackgroundWorker == null || sharedBackgroundWorker.enqueueTask(scanFileRunnable) == null)
	    	{
	    		scanFileRunnable.run();
	    		LOG.E(TAG, "onInsertIntoMediaStore() - enqueueTask fail!");
	    	}
	    	else
	    	{
	    		// wait
	    		try 
	    		{
	    			LOG.W(TAG, "onInsertIntoMediaStore() - waiting");
	    			// This blocks until the scan callback or the error path calls notifyAll; an
	    			// interrupt is only printed and the JPEG insert still goes ahead.
	    			wait();
	    		}
	    		catch (InterruptedException e) 
	    		{
	    			e.printStackTrace();
	    		}
	    	}
    	}
    	
        // The JPEG is inserted only after the DNG scan has been handled.
        return super.onInsertIntoMediaStore(mediaInfo);
    }

    /**
     * Called when media data inserted to MediaStore (completed or error).
     * @param isSuccess Flag to indicate whether the media data inserted successfully or not.
     * @param mediaInfo media info of insert.
     */
    @Override
    protected void onMediaStoreDataInserted(boolean isSuccess, MediaInfo mediaInfo)
    {
        // Only the byte-array raw path sends the broadcast; captures that came as an Image skip
        // it.
        if (this.m_RawImage!=null && this.m_RawImage.length>0) 
        {
            Path jpegPath = mediaInfo.filePath;
            // Skip when no file path
            if (jpegPath != null)
            {
                Path dngPath = jpegPath.changeExtension(FileFormat.Dng.fileNameExtension);
                Intent intent = new Intent("com.htc.camera2.intent.action.RAW_IMAGE_ADDED");
                intent.putExtra("jpegFilePath", jpegPath.getFullPath());
                intent.putExtra("filePath", dngPath.getFullPath());
                LOG.V(TAG, "onMediaStoreDataInserted() - Broadcast for RAW photo");
                cameraActivity.sendBroadcast(intent, "com.htc.camera2.permission.RECEIVE_STATE_CHANGE");
            }
        }
        // Drops the possibly large raw array before the superclass finishes, whether or not the
        // insert succeeded.
        this.m_RawImage = null;
        super.onMediaStoreDataInserted(isSuccess, mediaInfo);
    }


    
    /**
     * Called to save captured media data into file (backgronud thread).
     * @param filePath Saved file path.
     * @return Whether media data has been saved successfully or not.
     */
    @Override
    protected boolean onSaveMediaToFile(Path filePath)
    {
		// The JPEG bytes are read before the JPEG save and are later used only to choose a log
		// message.
		byte[] jpgRaw = this.getJpegRawData(false);
    	// Save image file
        if (!super.onSaveMediaToFile(filePath))
        {
            // On JPEG failure the camera image is still closed here, because the DNG step that
            // would normally close it is skipped.
            if (this.m_Image != null)
            {
                this.m_Image.close();
                this.m_Image = null;
            }
            return false;
        }
        
        // no RAW.
        if (this.m_Image == null && (this.m_RawImage == null || this.m_RawImage.length == 0))
        {
            LOG.W(TAG, "onSaveMediaToFile() - No RAW image");
            return true;
        }
        
        // Save DNG file
        FileOutputStream fileStream = null;
        MemoryOutputStream memStream = null;
        boolean isSuccess = false;
        boolean needFlush = false;
        DngCreator dngCreator = null;
        try
        {
        	// The file is opened before any DNG work, but nothing is written to it until the
        	// finally block copies the memory stream.
        	fileStream = new FileOutputStream(filePath.changeExtension(FileFormat.Dng.fileNameExtension).getFullPath());
            dngCreator = new DngCreator(this.m_CameraCharacteristics, this.m_CaptureResult);
            int rawOrientation = ExifInterface.ORIENTATION_NORMAL;
            // The orientation is mapped from degrees, and any value other than 90, 180 or 270
            // gives NORMAL, so 45 becomes ORIENTATION_NORMAL.
            switch (this.mCaptureOrientation)
            {
		            case 0:
		            default:
		                rawOrientation = ExifInterface.ORIENTATION_NORMAL;
		                break;
		            case 90:
		                rawOrientation = ExifInterface.ORIENTATION_ROTATE_90;
		                break;
		            case 180:
		                rawOrientation = ExifInterface.ORIENTATION_ROTATE_180;
		                break;
		            case 270:
		                rawOrientation = ExifInterface.ORIENTATION_ROTATE_270;
		                break;
            }
            LOG.V(TAG, "onSaveMediaToFile() - Set orientation : ", rawOrientation);
            dngCreator.setOrientation(rawOrientation);

            // GPS data is written into the DNG only on API levels above M.
            if (this.gpsLocation != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                LOG.V(TAG, "onSaveMediaToFile() - Set location");
                dngCreator.setLocation(this.gpsLocation);
            }
            

            if (this.m_Image != null) {
                // write dng
                Size rawPictureSize = this.m_CameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                LOG.V(TAG, "onSaveMediaToFile() - Size : ", rawPictureSize.getWidth(), " x ",
                            rawPictureSize.getHeight());
    
                
                // The buffer size is two bytes per pixel plus 5 MiB; for example, a 4000 x 3000
                // array gives 24,000,000 + 5,242,880 = 29,242,880 bytes.
                int ext_size = ((rawPictureSize.getWidth() * rawPictureSize.getHeight()) *2) + (5 * 1024 * 1024);
                ByteBuffer ext_buffer = ByteBuffer.allocateDirect(ext_size);
                byte[] DataBuf = new byte[ext_size];
                ext_buffer.put(DataBuf);
                // The DNG is written into DataBuf starting at index 0; ByteArrayOutputStream moves
                // to a larger array if the output outgrows it.
                memStream = new MemoryOutputStream(DataBuf);
                dngCreator.writeImage(memStream, this.m_Image);
                this.m_Image.close();
                this.m_Image = null;
            } else {
                // write dng
                Rect sensorSize = this.m_CameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    
                // Without the active array size the pixel dimensions are unknown, so the DNG is
                // abandoned.
                if (sensorSize == null) {
                    LOG.E(TAG, "onSaveMediaToFile() - Cannot get sensor active array size");
                    return false;
                }
    
                Size rawPictureSize = new Size(sensorSize.width(), sensorSize.height());
                LOG.V(TAG, "onSaveMediaToFile() - Size : ", rawPictureSize.getWidth(), " x ",
                            rawPictureSize.getHeight());
                LOG.V(TAG, "onSaveMediaToFile() - Write RAW data [start]");
                ByteBuffer ext_buffer = ByteBuffer.allocateDirect(this.m_RawImage.length);
                ext_buffer.put(this.m_RawImage);
                memStream = new MemoryOutputStream(this.m_RawImage);
                // The byte array is interpreted with the active array's width and height, starting
                // at offset 0 of the direct buffer.
                dngCreator.writeByteBuffer(memStream, rawPictureSize, ext_buffer, 0);
                LOG.V(TAG, "onSaveMediaToFile() - Write RAW data [end]");
            }
    

            // This marks that the memory stream holds a complete DNG, so the finally block copies
            // it to disk.
            needFlush = true;
            if(jpgRaw != null){
            	try{
            		LOG.V(TAG, "onSaveMediaToFile() - Create thumbnail image");
            	}catch(Throwable t)
            	{
                   LOG.E(TAG, "onSaveMediaToFile() - Fail to create thumbnail image", t);
            	}
            }else{
            	LOG.E(TAG, "onSaveMediaToFile() - No JPEG to create thumbnail image");
            }

            isSuccess = true;
        }
        catch (Throwable e)
        {
            // Any failure while building the DNG clears needFlush, so a partial stream is never
            // copied and the DNG file stays as opened.
            LOG.E(TAG, "onSaveMediaToFile() - Fail to write DNG file", e);
            needFlush = false;
            isSuccess = false;
        }
        finally
        {
            if (dngCreator != null)
            {
                dngCreator.close();
            }
            // This closes the image when writeImage or earlier steps threw before the normal
            // close.
            if (this.m_Image != null)
            {
                this.m_Image.close();
                this.m_Image = null;
            }
            
            // needFlush is true only after a full write, so memStream is not null here.
            if(needFlush)
            {
            	long t = SystemClock.elapsedRealtime();
            	try{
            		LOG.W(TAG, "onSaveMediaToFile() - MemoryStream size = "  + memStream.size());
            		memStream.copyTo(fileStream);
                }catch(Throwable t2)
                {
                	 LOG.E(TAG, "onSaveMediaToFile() - Fail to flush to file", t2);
                	 // A failed copy turns the result into failure even though the DNG was built
                	 // in memory.
                	 isSuccess = false;
                }
            	t = SystemClock.elapsedRealtime() - t;
            	LOG.W(TAG,"onSaveMediaToFile() - Copy to File = " + t);
            }
            
            FileUtility.closeSilently(fileStream);
            FileUtility.closeSilently(memStream);
        }
        return isSuccess;
    }
    
    /**
     * Prepare MediaStore values.
     * @param filePath Path of file saved.
     * @return New created and prepared values.
     */
    @Override
    protected ContentValues prepareMediaStoreValues(Path filePath)
    {
        ContentValues values = super.prepareMediaStoreValues(filePath);
        // The flags are added once per task, since the DNG flag is cleared right after use.
        if (this.m_DNGImageReceived)
        {
            if (values == null)
            {
                values = new ContentValues();
            }
            // Existing flags are kept by OR-ing; for example, a stored value of 0x1 becomes
            // 0x88001, and a missing value becomes 0x88000.
            Long htcMediaType = values.getAsLong("htc_type");
            long new_htcMediatType = (htcMediaType != null ? htcMediaType : 0);
            new_htcMediatType |= 0x8000L | 0x80000L;
            values.put("htc_type", new_htcMediatType );
            this.m_DNGImageReceived = false;
        }
        return values;
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Drops the raw array reference before the superclass finalizer runs.
        this.m_RawImage = null;
        super.finalize();
    }

    /**
     * A ByteArrayOutputStream that writes into a supplied array, so the DNG can be built in memory
     * before a single write to disk.
     */
    private final static class MemoryOutputStream extends ByteArrayOutputStream
    {

		public MemoryOutputStream( byte[] buf) 
        {   
            super();  
            // Replacing the inherited buffer makes the first write start at index 0 of the given
            // array, since the count starts at zero.
            this.buf = buf;
        }
		
        public void copyTo(OutputStream os) throws IOException
        {
            // Writes only the bytes produced so far, from 0 up to the current count, and ignores
            // any unused capacity left at the end of the array.
            os.write(buf, 0, count);
        }   
    }

}
