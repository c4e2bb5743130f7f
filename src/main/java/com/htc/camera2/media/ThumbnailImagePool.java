/*
 * Keeps a process-wide list of thumbnail entries and builds large thumbnails for them on the
 * component's async message thread. Callers pass in a bitmap, JPEG bytes or a file path through
 * the createThumbnailImage overloads. Each overload adds an entry, returns it as a Handle and
 * posts message 10001. handleAsyncMessage then claims the first unbuilt entry, and
 * createThumbnailImageInterval scales it into an RGB_565 bitmap. Path-less entries are counted in
 * thumbUndone and entries with a path in thumbDone, and each count is held near two by evicting
 * the oldest entry of that kind. A path-less entry gets its path later through
 * createThumbnailImage(Handle, ...), and media deletion events prune matching entries and saved
 * Uris.
 */
package com.htc.camera2.media;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Message;

import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaEventArgs;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.ThumbnailUtility;
import com.htc.camera2.io.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * A pool of thumbnail image.<br/>
 * This component holds all thumbnail image and perform thumbnail creation automatically.
 */
public class ThumbnailImagePool extends ServiceCameraComponent implements IThumbnailImagePool
{
	/**
	 * One pool entry: its source (bitmap, JPEG bytes or file path) and, once built, the large
	 * thumbnail. It has no equals of its own, so lookups by equals or contains use what Handle
	 * provides.
	 */
	private static final class ThumbnailImageInfo extends Handle
	{

		/**
		 * Null until a path is given; the create methods use this null check to decide whether an
		 * entry counts toward thumbUndone or thumbDone.
		 */
		public Path filePath;
		/**
		 * Checked together with filePath in the duplicate check of createThumbnailImage(Path,
		 * ...).
		 */
		public long fileTime;
		public Bitmap thumbnailImageLarge;
		public Bitmap thumbnailImageSmall;
		
		/**
		 * Source inputs; createThumbnailImageInterval uses the first non-null of bitmap, JPEG
		 * bytes, then file, and clears both fields afterwards.
		 */
		public Bitmap thumbnailBitmap;
		public byte[] thumbnailJpegRawData;
		public int thumbnailType;
		/**
		 * Cleared once the large thumbnail has been built from the JPEG bytes.
		 */
		public volatile Integer fakeOrientation;  // if not null, overwrite the orientation in exif
		
		/**
		 * Set when handleAsyncMessage claims the entry, before the bitmap exists, so true means
		 * claimed rather than ready.
		 */
		public boolean thumbCreated;

		
		public ThumbnailImageInfo(String creator, Path filePath, long fileTime, Bitmap thumbnailBitmap, byte[] jpegRawData, int thumbnailType)
		{
			super(creator);

			this.filePath = filePath;
			this.fileTime = fileTime;
			this.thumbnailImageLarge = null;
			this.thumbnailImageSmall = null;

			this.thumbnailBitmap = thumbnailBitmap;
			this.thumbnailJpegRawData = jpegRawData;
			this.thumbnailType = thumbnailType;

			this.thumbCreated = false; 
		}

	}




	//============================================================
	//  Static members
	//============================================================

	/** The thumbnail image pool
	 * shared by all instances.
	 */
	private static final HandleList<ThumbnailImageInfo> m_ThumbnailImagePool = new HandleList<>();

	// the size of large thumbnail image
	private static int MAX_THUMB_IMAGE_WIDTH = DisplayDevice.SCREEN_RESOLUTION.actualWidth;
	private static int MAX_THUMB_IMAGE_HEIGHT = DisplayDevice.SCREEN_RESOLUTION.actualHeight;
	
	// keep the Uri list saved while key guard is locked
	private static final LinkedList<Uri> m_SavedUriWhenKeyguardLocked = new LinkedList<>();

	// keep the number of thumbDone and thumbUndone
	private static int thumbDone = 0;
	/**
	 * The create methods cap each count near two, and the deletion handler decrements thumbDone.
	 */
	private static int thumbUndone = 0;

	//============================================================
	//  Constructor
	//============================================================

	protected ThumbnailImagePool(CameraThread thread)
	{
		super("Thumbnail Image Pool", true, thread, true);

		// Caps the large thumbnail limits: a screen 1080 wide gives 512x288, while a screen 512
		// wide or less keeps its own size. The fields are static, so the cap applies to every
		// instance.
		if(MAX_THUMB_IMAGE_WIDTH>512)
		{
			MAX_THUMB_IMAGE_WIDTH = 512;
			MAX_THUMB_IMAGE_HEIGHT = 288; 
		}      
		
		
		// To add handler
		thread.mediaDeletedEvent.addHandler(new EventHandler<MediaEventArgs>()
		{
			// Remove thumbnail image and saved Uri of deleted media
			@Override
			public void onEventReceived(Event<MediaEventArgs> sender, Object originator, MediaEventArgs args) 
			{
				// Removes only the first entry with this path, whatever its fileTime, and counts
				// one less done thumbnail.
				if(args.filePath != null)
				{
					synchronized (ThumbnailImagePool.this) 
					{
						for(ThumbnailImageInfo thumbnailImageInfo : m_ThumbnailImagePool)
						{
							Path thisFilePath = thumbnailImageInfo.filePath;
							if(thisFilePath != null && thisFilePath.equals(args.filePath)) 
							{
								LOG.V("ThumbnailImagePool", "onMediaDeletedEventReceived() - remove deleted thumbnail image");
								m_ThumbnailImagePool.remove(thumbnailImageInfo);
								thumbDone--;
								break;
							}
						}
					}
				}
				
				// Drops the first saved Uri equal to the deleted media's Uri.
				if(args.contentUri!=null)
				{
					int size = m_SavedUriWhenKeyguardLocked.size();
					for (int i = 0; i<size; i++) 
					{
						if(m_SavedUriWhenKeyguardLocked.get(i).equals(args.contentUri)) 
						{
							m_SavedUriWhenKeyguardLocked.remove(i);
							break;
						}
					}
				}
			}
			
		});
		
	}

	//============================================================
	//  IThumbnailImagePool implementation
	//============================================================
	@Override
	public Handle createThumbnailImage(Bitmap thumbnailBitmap, int thumbnailType)
	{

		// Adds a path-less entry for an in-memory bitmap; the type bits decide which async
		// messages are posted.
		LOG.V("ThumbnailImagePool", "createThumbnailImage() - " + "(Bitmap) start");
		ThumbnailImageInfo thumbnailImageInfo;
		
		thumbnailImageInfo = new ThumbnailImageInfo("ThumbnailImagePool", null, 0, thumbnailBitmap, null, thumbnailType);

		// Remove obsolete thumbnail, only have two at maximum
		synchronized (this) 
		{
			
			// If there are too many thumbnails needed to process, ignore older ones
			if(thumbUndone>=2)
			{
				// With two path-less entries already counted, the oldest one is evicted and
				// thumbUndone is left unchanged; a third bitmap therefore leaves thumbUndone at 2.
				for (ThumbnailImageInfo obsoleteThumbnailInfo : m_ThumbnailImagePool) 
				{
					if (obsoleteThumbnailInfo.filePath == null) 
					{
						m_ThumbnailImagePool.remove(obsoleteThumbnailInfo);
						break;
					}
				}		
				
				m_ThumbnailImagePool.add(thumbnailImageInfo);
			}		
			else
			{
				m_ThumbnailImagePool.add(thumbnailImageInfo);
				thumbUndone++;
			}
		}   

		// Bits 2 or 4 mark the entry for the 10001 build; bits 1 or 4 post 10002. A type of 4
		// posts both messages.
		if( ((thumbnailType & 2 )== 2 )
				||((thumbnailType & 4 )== 4 )  )
		{
			sendAsyncMessage(10001);
		}
		if( ((thumbnailType & 1 )== 1 )||
				((thumbnailType & 4 )== 4 ))
		{
			sendAsyncMessage(10002);
		}
		
		LOG.V("ThumbnailImagePool", "createThumbnailImage() - " + "(Bitmap) end");

		return thumbnailImageInfo;
	}


	@Override
	public Handle createThumbnailImage(Bitmap thumbnailBitmap, Path filePath, long fileTime, int thumbnailType)
	{
		LOG.V("ThumbnailImagePool", "createThumbnailImage() - " + "(Bitmap) not implemented");
		return null;
	}

	@Override
	public Handle createThumbnailImage(byte[] jpegRawData, int thumbnailType)
	{

		// Uses the same eviction as the bitmap overload but posts 10001 whatever the type bits
		// are; handleAsyncMessage still skips the entry unless bit 2 or 4 is set.
		LOG.V("ThumbnailImagePool", "createThumbnailImage() - " + "(jpegRawData) start");
		
		ThumbnailImageInfo thumbnailImageInfo;
		thumbnailImageInfo = new ThumbnailImageInfo("ThumbnailImagePool", null, 0, null, jpegRawData, thumbnailType);
		
		// Remove obsolete thumbnail, only have two at maximum
		synchronized (this) 
		{
			
			// If there are too many thumbnails needed to process, ignore older ones
			if(thumbUndone>=2)
			{
				for (ThumbnailImageInfo obsoleteThumbnailInfo : m_ThumbnailImagePool) 
				{
					if (obsoleteThumbnailInfo.filePath == null) 
					{
						m_ThumbnailImagePool.remove(obsoleteThumbnailInfo);
						break;
					}
				}		
				
				m_ThumbnailImagePool.add(thumbnailImageInfo);
			}		
			else
			{
				m_ThumbnailImagePool.add(thumbnailImageInfo);
				thumbUndone++;
			}
		}   

		sendAsyncMessage(10001);
		
		LOG.V("ThumbnailImagePool", "createThumbnailImage() - " + "(jpegRawData) end");

		return thumbnailImageInfo;
	}
	
	@Override
	public Handle createThumbnailImage(byte[] jpegRawData, int orientation, int thumbnailType)
	{

		LOG.V("ThumbnailImagePool", "createThumbnailImage() - " + "(jpegRawData) start");
		
		ThumbnailImageInfo thumbnailImageInfo;
		thumbnailImageInfo = new ThumbnailImageInfo("ThumbnailImagePool", null, 0, null, jpegRawData, thumbnailType);
		LOG.V("ThumbnailImagePool", "createThumbnailImage() - Set fake orientation " + orientation);
		// Set before the entry enters the pool; when scaling, it replaces the orientation from the
		// JPEG's EXIF data.
		thumbnailImageInfo.fakeOrientation = Integer.valueOf(orientation);
		
		// Remove obsolete thumbnail, only have two at maximum
		synchronized (this) 
		{
			
			// If there are too many thumbnails needed to process, ignore older ones
			if(thumbUndone>=2)
			{
				for (ThumbnailImageInfo obsoleteThumbnailInfo : m_ThumbnailImagePool) 
				{
					if (obsoleteThumbnailInfo.filePath == null) 
					{
						m_ThumbnailImagePool.remove(obsoleteThumbnailInfo);
						break;
					}
				}		
				
				m_ThumbnailImagePool.add(thumbnailImageInfo);
			}		
			else
			{
				m_ThumbnailImagePool.add(thumbnailImageInfo);
				thumbUndone++;
			}
		}   

		sendAsyncMessage(10001);
		
		LOG.V("ThumbnailImagePool", "createThumbnailImage() - " + "(jpegRawData) end");

		return thumbnailImageInfo;
	}


	@Override
	public Handle createThumbnailImage(byte[] jpegRawData, Path filePath, long fileTime, int thumbnailType)
	{
		LOG.V("ThumbnailImagePool", "createThumbnailImage() - " + "(jpegRawData) not implemented");
		return null;
	}


	@Override
	public Handle createThumbnailImage(Path filePath, long fileTime, int thumbnailType)
	{

		final String funcName = "createThumbnailImage() - ";
		
		LOG.V("ThumbnailImagePool", funcName + "(filePath) start, filePath: " + filePath + " fileTime: " + fileTime);
		
		ThumbnailImageInfo thumbnailImageInfo = new ThumbnailImageInfo("ThumbnailImagePool", filePath, fileTime, null, null, thumbnailType);
		
		// To avoid same filePath added again
		synchronized (this) 
		{		
			// An entry with the same path and fileTime is returned as is, with no new message; the
			// same path with another fileTime gets a new entry.
			for(ThumbnailImageInfo oneThumbnailImageInfo : m_ThumbnailImagePool)
			{
				if(oneThumbnailImageInfo.filePath!=null&&oneThumbnailImageInfo.filePath.equals(filePath)&&oneThumbnailImageInfo.fileTime==fileTime)
				{
					LOG.V("ThumbnailImagePool", funcName + "(filePath) thumbnail already exist");
					
					return oneThumbnailImageInfo;
				}
			}
			
			// Remove obsolete thumbnail, only have two at maximum
			// If there are too many thumbnails needed to process, ignore old ones
			if(thumbDone>=2)
			{
				// When two path entries are already counted, the oldest one is evicted. A third
				// file therefore replaces the first while thumbDone stays 2.
				for (ThumbnailImageInfo obsoleteThumbnailInfo : m_ThumbnailImagePool) 
				{
					if (obsoleteThumbnailInfo.filePath != null) 
					{
						m_ThumbnailImagePool.remove(obsoleteThumbnailInfo);
						break;
					}
				}		
				
				m_ThumbnailImagePool.add(thumbnailImageInfo);
			}		
			else
			{
				m_ThumbnailImagePool.add(thumbnailImageInfo);
				thumbDone++;
			}
		}

		// The new entry is built only if its type has bit 2 or 4.
		sendAsyncMessage(10001);

		LOG.V("ThumbnailImagePool", funcName + "(filePath) end");
		
		return thumbnailImageInfo;
	}

	@Override
	public synchronized void createThumbnailImage(Handle handle, Path targetPath, long fileTime)
	{

		final String func = "createThumbnailImage() - ";
		LOG.V("ThumbnailImagePool", func + "(handle) start");

		// Only handles still in the pool are bound; an evicted handle is ignored and the counters
		// are left alone.
		if (!m_ThumbnailImagePool.contains(handle))
			return;
		
		// Keep at most two thumbnails with file path in the pool
		if(thumbDone>=2)
		{
		    // Makes room among path entries before this one joins them; the handle still has no
		    // path, so it is never the one evicted.
		    for (ThumbnailImageInfo obsoleteThumbnailInfo : m_ThumbnailImagePool)
		    {
		        if ((obsoleteThumbnailInfo.filePath != null))
		        {
		            m_ThumbnailImagePool.remove(obsoleteThumbnailInfo);		            
		            break;
		        }
		    }           
		}
		else thumbDone++;	

		int numPools = m_ThumbnailImagePool.size();
		for(int i=0; i<numPools; i++)
		{			
			ThumbnailImageInfo thumbnailImageInfo = m_ThumbnailImagePool.get(i);
			// Assigning the path moves the entry from the undone count to the done count; set
			// stores the same object back.
			if (thumbnailImageInfo.equals(handle))
			{
				thumbnailImageInfo.filePath = targetPath;
		        thumbnailImageInfo.fileTime = fileTime;
				m_ThumbnailImagePool.set(i, thumbnailImageInfo);
				
				thumbUndone--;
				LOG.V("ThumbnailImagePool", func + "(handle) thumbDone/Undone in list:" + thumbDone + "/" + thumbUndone );

				LOG.V("ThumbnailImagePool", func + "(handle) success, filePath:" + targetPath + " fileTime:" + fileTime);
				LOG.V("ThumbnailImagePool", func + "(handle) end");
				break;
			}
		}
	}


	private void createThumbnailImageInterval(ThumbnailImageInfo thumbnailImageInfo)
	{

		// Runs on the async thread outside the pool lock; only the final write-back takes the
		// lock.
		LOG.V("ThumbnailImagePool", "createThumbnailImageInterval() - start");
		
		int maxWidth = MAX_THUMB_IMAGE_WIDTH;
		int maxHeight = MAX_THUMB_IMAGE_HEIGHT;

		Bitmap thumbnailImage = null;
		Bitmap bitmapCopy = null;
		
		///////// Getting Large Thumbnail
		if(((thumbnailImageInfo.thumbnailType & 2) == 2 )
				||((thumbnailImageInfo.thumbnailType & 4) == 4 ))
		{
			// If there is no bitmap, no JPEG bytes and no readable file, inputSize stays a default
			// Size.
			Size inputSize = new Size();
									
			if (thumbnailImageInfo.thumbnailBitmap != null) 
			{
				inputSize.height = thumbnailImageInfo.thumbnailBitmap.getHeight();
				inputSize.width = thumbnailImageInfo.thumbnailBitmap.getWidth();
			}
			else if (thumbnailImageInfo.thumbnailJpegRawData != null) 
			{

				inputSize = ImageUtility.getPixelSize(thumbnailImageInfo.thumbnailJpegRawData);
				LOG.V("ThumbnailImagePool", "createThumbnailImageInterval() - check orientation");
			}
			else if (thumbnailImageInfo.filePath != null)
			{
				// Read the jpeg file into raw data and get the image size
				try
				{
					// Reads the whole file into thumbnailJpegRawData so that the raw-data branch
					// below scales it. On IOException the stack trace is printed and the size
					// lookup is skipped.
					final File imageJpegFile = new File(thumbnailImageInfo.filePath.getFullPath());
					thumbnailImageInfo.thumbnailJpegRawData = new byte[(int) imageJpegFile.length()];
					final FileInputStream fis = new FileInputStream(imageJpegFile);
					try
					{
						fis.read(thumbnailImageInfo.thumbnailJpegRawData);
					}
					finally
					{
						fis.close();
					}
					
					inputSize = ImageUtility.getPixelSize(thumbnailImageInfo.filePath);
									
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			
			// should always stretch w.r.t. screen size
			// swap the limits for portrait images
			if (inputSize.height > inputSize.width) 
			{
				// With 512x288 limits, a 3000x4000 portrait input swaps them to 288x512 before
				// ImageUtility.getRatioStretchSize is asked for the output size.
				int tempWidth;
				tempWidth = maxWidth;
				maxWidth = maxHeight;
				maxHeight = tempWidth;
			}
			final Size outputThumbnailSize = ImageUtility.getRatioStretchSize(maxWidth, maxHeight, inputSize.width, inputSize.height, false);
			LOG.V("ThumbnailImagePool", "createThumbnailImageInterval() - imageSize:" + inputSize.toString() + " Target thumbSize:" + outputThumbnailSize.toString());
				
			// Read Large image from Bitmap
			if (thumbnailImageInfo.thumbnailBitmap != null) 
			{
				// ThumbnailUtils.extractThumbnail scales and center-crops to exactly the computed
				// width and height.
				thumbnailImage = ThumbnailUtils.extractThumbnail(thumbnailImageInfo.thumbnailBitmap, outputThumbnailSize.width, outputThumbnailSize.height);
			}
			// read Large image from raw data
			else if (thumbnailImageInfo.thumbnailJpegRawData !=null) 
			{
				if(thumbnailImageInfo.fakeOrientation!=null)
				{
					thumbnailImage = ThumbnailUtility.createThumbnailImage(thumbnailImageInfo.thumbnailJpegRawData, inputSize, outputThumbnailSize, thumbnailImageInfo.fakeOrientation);
				}
				else
					thumbnailImage = ThumbnailUtility.createThumbnailImage(thumbnailImageInfo.thumbnailJpegRawData, inputSize, outputThumbnailSize);
			}
			
		 
			// Correct the bitmap format if necessary
			if(thumbnailImage != null)
			{
				LOG.V("ThumbnailImagePool", "createThumbnailImageInterval() - thumbSize:"+ thumbnailImage.getWidth() + " x " + thumbnailImage.getHeight());
				
				// Results in any other format are copied into an immutable RGB_565 bitmap, which
				// uses two bytes per pixel.
				if (!thumbnailImage.getConfig().equals(Bitmap.Config.RGB_565))
				{
					bitmapCopy = thumbnailImage.copy(Bitmap.Config.RGB_565, false);
					thumbnailImage = bitmapCopy;
				}				
			}
			// Source references are dropped once the result is stored; a failed build stores null.
			thumbnailImageInfo.thumbnailImageLarge = thumbnailImage;
			thumbnailImageInfo.thumbnailBitmap = null;
			thumbnailImageInfo.thumbnailJpegRawData = null;
			thumbnailImageInfo.fakeOrientation = null;
			
			synchronized (this)
			{
			// Writes the same object back at its index under the lock; an entry evicted in the
			// meantime is not re-added.
			for(int i=0; i<m_ThumbnailImagePool.size(); i++)
			{
				final ThumbnailImageInfo oneThumbnailImageInfo = m_ThumbnailImagePool.get(i);
				if(oneThumbnailImageInfo.equals(thumbnailImageInfo))
				{
					m_ThumbnailImagePool.set(i, thumbnailImageInfo);
					LOG.V("ThumbnailImagePool", "createThumbnailImageInterval() - end");
					break;
				}
			}
			}
		}
		
	}

	@Override
	public Bitmap getThumbnailImage(Path filePath, int type)
	{
		// Matches on path only, ignoring fileTime and type, and stops at the first match; an entry
		// that is claimed but still building yields null.
		Bitmap thumbnailBitmap = null;
		
		LOG.V("ThumbnailImagePool", "getThumbnailImage() - start, filePath: " + filePath);
	    
	    synchronized (this)
	    {
	    for (ThumbnailImageInfo thumbnailImageInfo : m_ThumbnailImagePool)
	    {
	        if (thumbnailImageInfo.filePath != null && thumbnailImageInfo.filePath.equals(filePath))
	        {
	        	if(thumbnailImageInfo.thumbCreated)
	        	{
		            LOG.V("ThumbnailImagePool", "getThumbnailImage() - success");
					thumbnailBitmap = thumbnailImageInfo.thumbnailImageLarge;
	        	}
				else
		            LOG.V("ThumbnailImagePool", "getThumbnailImage() - thumbnail not yet created");
				
				return thumbnailBitmap;
	        }
	    }

	    }
	    LOG.V("ThumbnailImagePool", "getThumbnailImage() - thumbnail not found");

		return thumbnailBitmap;
	}
	
	@Override
	public LinkedList<Uri> getSavedUrisWhenKeyGuardLocked() 
	{
		// Returns the live static list itself, so callers see and can change the shared state.
		return m_SavedUriWhenKeyguardLocked;
	}

	@Override
	public boolean addUriWhenKeyGuardLocked(Uri contentUri) 
	{
		// Duplicates are appended without a check; every Uri is logged and the result is always
		// true.
		m_SavedUriWhenKeyguardLocked.add(contentUri);
		final int size = m_SavedUriWhenKeyguardLocked.size();
		for(int i = 0; i < size; i++)
        {
            LOG.V(TAG, "Uri[" + i + "]:" + m_SavedUriWhenKeyguardLocked.get(i));
        }
		return true;
	}

	@Override
	public void clearUri() 
	{
		// Empties the list shared by every instance.
		m_SavedUriWhenKeyguardLocked.clear();		
	}


	//============================================================
	//  Overrides methods
	//============================================================

	/* (non-Javadoc)
	 * @see com.htc.camera2.component.ServiceCameraComponent#handleAsyncMessage(android.os.Message)
	 */
	@Override
	protected void handleAsyncMessage(Message msg)
	{
		switch (msg.what)
		{
			// Each 10001 message builds at most one entry: the first unclaimed entry whose type
			// has bit 2 or 4.
			case 10001:

				// Pick the first thumbnail not yet created and mark it as created
				ThumbnailImageInfo undoneThumbnailImageInfo = null;
				
				synchronized (this) 
				{
					for (ThumbnailImageInfo info : m_ThumbnailImagePool)
					{
						if (info.thumbCreated == false
								&& (((info.thumbnailType & 2) == 2) || ((info.thumbnailType & 4) == 4)))
						{
							undoneThumbnailImageInfo = info;
							// Marked under the lock before building, so a later 10001 message
							// picks the next entry instead of this one.
							m_ThumbnailImagePool.get(m_ThumbnailImagePool.indexOf(info)).thumbCreated = true;

							break;
						}
					}
				}   

				if(undoneThumbnailImageInfo != null)
				{
					// Building happens outside the lock, so create and get calls are not blocked
					// while images are decoded.
					createThumbnailImageInterval(undoneThumbnailImageInfo);
				}
				break;
			
			
			default:
				// Other messages, including 10002, go to ServiceCameraComponent.
				super.handleAsyncMessage(msg);
				break;
		}
	}
	
}
