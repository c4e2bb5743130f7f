/*
 * Registers camera output files with a content provider and tells listeners about the result. Each
 * insert or update method checks its arguments, builds a ContentValues row from the file path,
 * size, time, location and any caller-supplied columns, then picks a target URI: the platform
 * MediaStore table when Util.isHtcGalleryEnabled is false, otherwise a URI from the storage slot
 * or from the caller. The row is written through an unstable ContentProviderClient, which a
 * finally block releases. Writes that succeed are reported through three static events, so
 * initialize must create them before any raise helper runs. The two image-insert methods share one
 * static retry counter.
 */
package com.htc.camera2;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import com.htc.camera2.debug.Debugger;
import com.htc.camera2.event.Event;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.StorageUtility;
import com.htc.lib1.mediamanager.MediaManagerStore;

import java.io.File;
import java.util.List;

/**
 * To provide features to inserting or updating medias into media provider.
 */
public final class MediaProvider
{
	// Private static variables.
	private static int m_InsertImageRetryCount = 0;
	
	
	/// <summary>The event to notify that the uri for by pass pin code has been output.</summary>
	public static Event<OneValueEventArgs<Uri>> uriCollectedForByPassPinCodeEvent;
	/// <summary>The event to notify that new media has been inserted into storage.</summary>
	public static Event<OneValueEventArgs<Uri>> mediaInsertedEvent;
	/// <summary>The event to notify that existing media has been updated.</summary>
	public static Event<OneValueEventArgs<Uri>> mediaUpdatedEvent;
	
	
	// Get bucket ID.
	public static int getBucketID(String directoryPath)
	{
		// Lower-casing before hashing gives paths that differ only in letter case the same id; for
		// example "/A" and "/a" both become "/a", whose String hash is 47*31+97 = 1554. A null
		// path throws NullPointerException.
		return directoryPath.toLowerCase().hashCode();
	}
	
	
	// Initialize.
	static void initialize()
	{
		// Setup events.
		uriCollectedForByPassPinCodeEvent = new Event<OneValueEventArgs<Uri>>(CameraApplication.current(), "MediaProvider.UriCollectedForByPassPinCodeEvent");
		mediaInsertedEvent = new Event<OneValueEventArgs<Uri>>(CameraApplication.current(), "MediaProvider.MediaInserted");
		mediaUpdatedEvent = new Event<OneValueEventArgs<Uri>>(CameraApplication.current(), "MediaProvider.MediaUpdated");
	}
	
	
	// Raise UriCollectedForByPassPinCode event.
	private static void raiseUriCollectedEvent(final Uri imageUri)
	{
		// check
		if (imageUri == null)
			return;
		
		// raise event
		CameraApplication application = CameraApplication.current();
		// Off the main thread, raising is handed to invokeAsync instead of being done inline; on
		// the main thread the listeners run before this method returns. imageUri is final so the
		// Runnable can capture it.
		if (!application.isMainThread())
		{
			application.invokeAsync(new Runnable() 
			{
				public void run()
				{
					uriCollectedForByPassPinCodeEvent.raise(null, new OneValueEventArgs<Uri>(imageUri));
				}
			});
		}
		else
			uriCollectedForByPassPinCodeEvent.raise(null, new OneValueEventArgs<Uri>(imageUri));
	}
	
	
	// Raise MediaInserted event.
	private static void raiseMediaInsertedEvent(final Uri mediaUri)
	{
		// check
		if (mediaUri == null)
			return;
		
		// raise event
		CameraApplication application = CameraApplication.current();
		// Uses the same dispatch as raiseUriCollectedEvent; each event is raised with a null
		// sender and the URI as its single value.
		if (!application.isMainThread())
		{
			application.invokeAsync(new Runnable()
			{
				public void run()
				{
					mediaInsertedEvent.raise(null, new OneValueEventArgs<Uri>(mediaUri));
				}
			});
		}
		else
			mediaInsertedEvent.raise(null, new OneValueEventArgs<Uri>(mediaUri));
	}
	
	
	// Raise MediaUpdated event.
	private static void raiseMediaUpdatedEvent(final Uri mediaUri)
	{
		// check
		if (mediaUri == null)
			return;
		
		// raise event
		CameraApplication application = CameraApplication.current();
		// When updateVideo calls this, the URI it passes is the caller's contentUri, not a URI
		// returned by the provider.
		if (!application.isMainThread())
		{
			application.invokeAsync(new Runnable()
			{
				public void run() 
				{
					mediaUpdatedEvent.raise(null, new OneValueEventArgs<Uri>(mediaUri));
				}
			});
		}
		else
			mediaUpdatedEvent.raise(null, new OneValueEventArgs<Uri>(mediaUri));
	}
	
	
	// Register image.
	public static Uri insertImage(Context context, IStorage storageSlot, String directoryPath, String fileName, Size pixelSize, Location location, long dateTaken, int orientation, ContentValues preparedValues, FileFormat fileFormat)
	{
    LOG.V("MediaProvider(Camera)", "insertImage() - start");
    // Starts true and is cleared only by the favorite or htc_type bit tests below. In the gallery
    // branch a false flag still raises mediaInsertedEvent but skips
    // uriCollectedForByPassPinCodeEvent; the no-gallery branch raises both events regardless of
    // the flag.
    boolean isAUriForGallery = true;
		// check parameters
    Uri imageUri = null;
		// Missing required arguments are logged and answered with null instead of an exception;
		// pixelSize, location and preparedValues are optional and are skipped when null.
		if (context == null)
		{
			Debugger.printArgumentNullLog("context");
	    return null;  
		}
		if (storageSlot == null)
		{
			Debugger.printArgumentNullLog("storage");
	    return null;  
		}
		if (directoryPath == null)
		{
			Debugger.printArgumentNullLog("directoryName");
	    return null;
		}
		if (fileName == null)
		{
			Debugger.printArgumentNullLog("fileName");
	    return null;  
		}
		
		// get file path
		String filePath = Path.combine(directoryPath, fileName);
		
		// get file size
		long fileSize = 0;
		{
			// A missing file is only logged; the row is still inserted, with _size 0.
			File file = new File(filePath);
			if (file.exists()) {
			  fileSize = file.length();
			}
			else {
				LOG.E("MediaProvider(Camera)", "insertImage() - File '" + filePath + "' does not exist");
			}
		}
		
		// create values
		ContentValues values = new ContentValues();
		
		// create value client
		ContentProviderClient valuesClient = null;
		try
		{
			/* prepare values, must do some check for htc_type and favorite IMPORTANT!!!
			   if app force to talk bool to int or talk long to int, the error will raise */
			if(preparedValues != null){
				Object value;
				// Each prepared entry is copied with its own boxed type so the provider receives a
				// matching column type, and anything that is not Integer, Long, Double or Boolean
				// is stored as its toString text. Integer entries are also checked against the
				// favorite and htc_type bit rules before they are copied.
				for (String updateColumnName : preparedValues.keySet())
				{
					value = preparedValues.get(updateColumnName);
					if (value instanceof java.lang.Integer) {
						LOG.V("MediaProvider(Camera)", "uri insertImage:" + value);
						if (updateColumnName.equals("favorite")) {
							LOG.V("MediaProvider(Camera)", "FAVORITE - uri insertImage:" + value);
							// True unless both bits of 0x30 are set: favorite 0x10 gives 0x10,
							// which is not 0x30, so the flag is cleared, while 0x30 or 0x31 leaves
							// it true.
							if ( ((Integer)value & 0x30) != 0x30)
							{	
								// filtered by pass pin code, not allowed to update media uri for photo frame
								LOG.V("MediaProvider(Camera)", "FAVORITE(inside IF) - uri insertImage:" + value);
								isAUriForGallery = false;
							}	
						}//if FAVORITE
						
						if (updateColumnName.equals("htc_type")) {
							LOG.V("MediaProvider(Camera)", "HTC_TYPE - uri insertImage:" + value);
							// Clears the flag only when bit 0x800 is set and bit 0x1000 is not:
							// 0x800 clears it, while 0x1800 and 0x400 leave it true.
							if ( (((Integer)value) & 0x800) == 0x800) {
								if ( (((Integer)value) & 0x1000) != 0x1000) {
									LOG.V("MediaProvider(Camera)", "HTC_TYPE(inside IF) - uri insertImage:" + value);								
									isAUriForGallery = false;
								}
							}
						}// if insert to list type column						
						values.put(updateColumnName, (Integer) value);					
					}// if Integer				
					else if (value instanceof Long)	values.put(updateColumnName, (Long) value);
					else if (value instanceof Double) values.put(updateColumnName, (Double) value);
					else if (value instanceof Boolean) values.put(updateColumnName, (Boolean) value);
					else values.put(updateColumnName, value.toString());					
				}// for
			} // if 		
		
			// These fixed columns are put after the prepared values, so a prepared entry with the
			// same column name is overwritten here.
			values.put("title", Path.getFileNameWithoutExtension(fileName));
			values.put("_display_name", fileName);
			values.put("description", "");
			values.put("datetaken", dateTaken);
			values.put("orientation", orientation);
			// Both bucket columns come from directoryPath, lower-cased, in the same way that
			// updateImageFilePath recomputes them when a file is renamed.
			values.put("bucket_id", getBucketID(directoryPath));
			values.put("bucket_display_name", Path.getFileName(directoryPath).toLowerCase());
			values.put("_data", filePath);
			values.put("_size", fileSize);
			// fileFormat is dereferenced here, so a null fileFormat throws inside the outer try
			// and goes through the retry path.
			values.put("mime_type", fileFormat.mimeType);
			if (location != null)
			{
				values.put("latitude", location.getLatitude());
				values.put("longitude", location.getLongitude());
			}
			if (pixelSize != null)
			{
				values.put("width", pixelSize.width);
				values.put("height", pixelSize.height);
			}
			
			// insert or update
			LOG.V("MediaProvider(Camera)", "insertImage() - Path = '", filePath, "'");
			LOG.V("MediaProvider(Camera)", "insertImage() - ContentResolver.insert()");
			// Without the gallery app the row goes to the platform image table, and htc_type and
			// favorite are removed first so the platform table never receives those two columns.
			// Failures in this branch are caught by the inner catch and never reach the retry
			// logic, so the method returns whatever imageUri holds, normally null.
			if (!Util.isHtcGalleryEnabled(context)) // No Gallery AP
			{			
				try 
				{
					LOG.V("MediaProvider(Camera)", "insertImage() - No Gallery AP, insert to MP");
					values.remove("htc_type");
					values.remove("favorite");
			    	valuesClient = context.getContentResolver().acquireUnstableContentProviderClient(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);				
					// acquireUnstableContentProviderClient returns null when no provider matches
					// the URI; the NullPointerException that follows is caught by the surrounding
					// catch.
					imageUri = valuesClient.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					raiseMediaInsertedEvent(imageUri);
					raiseUriCollectedEvent(imageUri);
					LOG.V("MediaProvider(Camera)", "insertImage() - insert to MP end");
				}
				catch(Throwable e) 
				{
					LOG.E("MediaProvider(Camera)", "insertImage() - insert to MP failed", e);
				}		
			}
			else {
				
		    	// With the gallery app, the target table comes from the storage slot, so each
		    	// storage can name its own content URI. Exceptions here reach the outer catch and
		    	// its retry.
		    	Uri contentUri = storageSlot.getProperty(IStorage.PROPERTY_IMAGE_CONTENT_URI);
	      
		    	valuesClient = context.getContentResolver().acquireUnstableContentProviderClient(contentUri);        
			    imageUri = valuesClient.insert(contentUri, values);
	      
			    raiseMediaInsertedEvent(imageUri);
			    if (isAUriForGallery)
			    	raiseUriCollectedEvent(imageUri); //(If by pass pincode, will not raised)
	      
			    LOG.V("MediaProvider(Camera)", "insertImage() - end");
			}
		}
		catch (Throwable e)
		{
			LOG.E("MediaProvider(Camera)", "insertImage() - failed, retry again", e);
			// The counter is static. A first failure sets it to 1 and calls again; further nested
			// failures raise it to 2 and then 3, and a fourth failing call returns null, so at
			// most three retries follow the first attempt. The client is released and set to null
			// before recursing, so this frame's finally does not release it again.
			if (m_InsertImageRetryCount < 3) {
				m_InsertImageRetryCount++;
				if (valuesClient != null) {
	   				valuesClient.release();
	   				valuesClient = null;
	    		}
	    		
				return insertImage(context, storageSlot, directoryPath,fileName, pixelSize, location, dateTaken, orientation, preparedValues, fileFormat);
			}
			return null;
		}
		finally
		{
		  // This finally also runs after a recursive retry returns, so the counter is 0 again once
		  // the outermost call finishes, whether it succeeded or not.
		  if(valuesClient != null)		
			valuesClient.release();
		  m_InsertImageRetryCount = 0;
		}
		return imageUri;
	}
	
	
	// Register image.
	public static Uri insertImage_Simple(Context context, IStorage storageSlot, String directoryPath, String fileName, Size pixelSize, Location location, long dateTaken, int orientation, ContentValues preparedValues, FileFormat fileFormat)
	{
    LOG.V("MediaProvider(Camera)", "insertImage_Simple() - start");
    // Nothing in this method changes the flag, so the gallery branch raises
    // uriCollectedForByPassPinCodeEvent for every non-null URI.
    boolean isAUriForGallery = true;
		// check parameters
    Uri imageUri = null;
		// Unlike insertImage, storageSlot may be null here; the choice of content URI below
		// handles that case.
		if (context == null)
		{
			Debugger.printArgumentNullLog("context");
	    return null;  
		}
		
		if (directoryPath == null)
		{
			Debugger.printArgumentNullLog("directoryName");
	    return null;
		}
		if (fileName == null)
		{
			Debugger.printArgumentNullLog("fileName");
	    return null;  
		}
			
		// get file path
		String filePath = Path.combine(directoryPath, fileName);
			
		// get file size
		long fileSize = 0;
		{
			File file = new File(filePath);
			if (file.exists()) {
			  fileSize = file.length();
			}
			else {
				LOG.E("MediaProvider(Camera)", "insertImage() - File '" + filePath + "' does not exist");
			}
		}
			
		// create values
		ContentValues values = new ContentValues();
			
		// create value client
		ContentProviderClient valuesClient = null;
		try
		{		
			// Builds the same fixed columns as insertImage, using the same bucket and size rules.
			values.put("title", Path.getFileNameWithoutExtension(fileName));
			values.put("_display_name", fileName);
			values.put("description", "");
			values.put("datetaken", dateTaken);
			values.put("orientation", orientation);
			values.put("bucket_id", getBucketID(directoryPath));
			values.put("bucket_display_name", Path.getFileName(directoryPath).toLowerCase());
			values.put("_data", filePath);
			values.put("_size", fileSize);
			values.put("mime_type", fileFormat.mimeType);
			if (location != null)
			{
				values.put("latitude", location.getLatitude());
				values.put("longitude", location.getLongitude());
			}
			if (pixelSize != null)
			{
				values.put("width", pixelSize.width);
				values.put("height", pixelSize.height);
			}
				
			// insert or update
			LOG.V("MediaProvider(Camera)", "insertImage() - Path = '", filePath, "'");
			LOG.V("MediaProvider(Camera)", "insertImage() - ContentResolver.insert()");
			// As in insertImage, failures in this branch are handled by the inner catch and do not
			// trigger a retry.
			if (!Util.isHtcGalleryEnabled(context)) // No Gallery AP
			{			
				try 
				{
					LOG.V("MediaProvider(Camera)", "insertImage() - No Gallery AP, insert to MP");
					values.remove("htc_type");
					values.remove("favorite");
					valuesClient = context.getContentResolver().acquireUnstableContentProviderClient(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);				
					imageUri = valuesClient.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					raiseMediaInsertedEvent(imageUri);
					raiseUriCollectedEvent(imageUri);
					LOG.V("MediaProvider(Camera)", "insertImage() - insert to MP end");
				}
				catch(Throwable e) 
				{
					LOG.E("MediaProvider(Camera)", "insertImage() - insert to MP failed", e);
				}		
			}
			else {
					
				// fall back to the media manager URI when no storage is given
				Uri contentUri = null;
				if (storageSlot == null) 
					contentUri = MediaManagerStore.Images.EXTERNAL_CONTENT_URI;
				else 
					contentUri = storageSlot.getProperty(IStorage.PROPERTY_IMAGE_CONTENT_URI);
				    
				valuesClient = context.getContentResolver().acquireUnstableContentProviderClient(contentUri);        
			    imageUri = valuesClient.insert(contentUri, values);
				      
			    raiseMediaInsertedEvent(imageUri);
			    if (isAUriForGallery)
			    	raiseUriCollectedEvent(imageUri); //(If by pass pincode, will not raised)
			      
			    LOG.V("MediaProvider(Camera)", "insertImage() - end");
			}
		}
		catch (Throwable e)
		{
			LOG.E("MediaProvider(Camera)", "insertImage() - failed, retry again", e);
			// Shares m_InsertImageRetryCount with insertImage, so the same limit of three retries
			// applies, and the counter is reset by each frame's finally.
			if (m_InsertImageRetryCount < 3) {
				m_InsertImageRetryCount++;
				if (valuesClient != null) {
	   				valuesClient.release();
	   				valuesClient = null;
			    }
			    
			    // A retry from here runs insertImage_Simple again with the same arguments, so a
			    // null storage slot is still accepted.
			    return insertImage_Simple(context, storageSlot, directoryPath,fileName, pixelSize, location, dateTaken, orientation, preparedValues, fileFormat);
			}
			return null;
		}
		finally
		{
		  // Runs after any nested retry returns, leaving the shared counter at 0.
		  if(valuesClient != null)		
			valuesClient.release();
		  m_InsertImageRetryCount = 0;
		}

		return imageUri;
	}	
	
	
	// Register video.
	public static Uri insertVideo(Context context, IStorage storageSlot, String directoryPath, String fileName, Location location, FileFormat fileFormat, long dateTaken, long duration, ContentValues preparedValues)
	{
		LOG.V("MediaProvider(Camera)", "insertVideo() - start");
		// check parameters
		if (context == null)
		{
			Debugger.printArgumentNullLog("context");
			return null;
		}
		// storageSlot is required even though the no-gallery branch below reads no property from
		// it.
		if (storageSlot == null)
		{
			Debugger.printArgumentNullLog("storage");
	        return null;  
		}
		if (directoryPath == null)
		{
			Debugger.printArgumentNullLog("directoryPath");
			return null;
		}
		if (fileName == null)
		{
			Debugger.printArgumentNullLog("fileName");
			return null;
		}
		
		// prepare
		Uri uri = null;
		ContentProviderClient valuesClient = null;
		try
		{
			// get full path
			String fullPath = Path.combine(directoryPath, fileName);
	        
			// get file size
			long fileSize = 0;
			try
			{ 
				// File.length returns 0 for a missing file instead of throwing, so the catch only
				// sees errors such as a SecurityException; in every case _size stays 0 when the
				// size is unknown.
				fileSize = new java.io.File(fullPath).length(); 
			}
			catch (Throwable e)
			{
				LOG.E("MediaProvider(Camera)", "insertVideo() - Cannot get file size for '" + fullPath + "'", e);
			}	
	        
			// prepare values
			ContentValues values = new ContentValues(10);
	      
			if(preparedValues != null){
				Object value;
				for (String updateColumnName : preparedValues.keySet())
				{
					value = preparedValues.get(updateColumnName);
					// Prepared values are copied with the same type dispatch as for images, but
					// without the favorite or htc_type bit tests.
					if(value instanceof java.lang.Integer)	values.put(updateColumnName, (Integer) value);
					else if(value instanceof Long) values.put(updateColumnName, (Long) value);
					else if(value instanceof Double) values.put(updateColumnName, (Double) value);
					else if(value instanceof Boolean) values.put(updateColumnName, (Boolean) value);
					else values.put(updateColumnName, value.toString());					
				}
			} 		
			
			// _display_name gets the title without its extension, whereas insertImage stores the
			// full file name in that column.
			String title = Path.getFileNameWithoutExtension(fileName);
			// These fixed columns are put after the prepared values, so they override prepared
			// entries with the same names.
			values.put("_data", fullPath);
			values.put("title", title);
			values.put("_display_name", title);
			values.put("description", "");
			values.put("datetaken", dateTaken);	        	        
			values.put("mime_type", fileFormat.mimeType);	        
			values.put("duration", duration);	        
			values.put("_size", fileSize);
				
			if (location != null)
			{
				values.put("latitude", location.getLatitude());
				values.put("longitude", location.getLongitude());
			}
				
			// insert
			LOG.V("MediaProvider(Camera)", "insertVideo() - ContentResolver.insert()");
			// Writes to the platform video table after dropping htc_type and favorite; the inner
			// catch keeps failures away from the outer catch, and uri stays null if the insert
			// itself failed.
			if (!Util.isHtcGalleryEnabled(context)) // No Gallery AP
			{			
				try 
				{
					LOG.V("MediaProvider(Camera)", "insertVideo() - No Gallery AP, insert to MP");
					values.remove("htc_type");
					values.remove("favorite");		    	
					valuesClient=context.getContentResolver().acquireUnstableContentProviderClient(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);				
					uri = valuesClient.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
					raiseMediaInsertedEvent(uri);
					raiseUriCollectedEvent(uri);
					LOG.V("MediaProvider(Camera)", "insertVideo() - insert to MP end");
				}
				catch(Throwable e) 
				{
					LOG.E("MediaProvider(Camera)", "insertVideo() - insert to MP failed", e);
				}		
			}
			else 
			{
				// Takes the video table URI from the storage slot. Both events are raised for any
				// non-null URI, with no bypass-pin check, and a failure here goes to the outer
				// catch, which returns null without retrying.
				Uri contentUri = storageSlot.getProperty(IStorage.PROPERTY_VIDEO_CONTENT_URI);      
				valuesClient = context.getContentResolver().acquireUnstableContentProviderClient(contentUri);
				uri = valuesClient.insert(contentUri, values);
	            raiseMediaInsertedEvent(uri);
	            raiseUriCollectedEvent(uri);
	            LOG.V("MediaProvider(Camera)", "insertVideo() - end");
			}
		}
		catch (Throwable e)
		{
			LOG.E("MediaProvider(Camera)", "insertVideo() - failed", e);
			return null;
		}
		finally
		{
			if (valuesClient != null)
				valuesClient.release();
		}

		// complete
		return uri;
	}
	
	
	/**
	 * Resolves the storage list from the manager and delegates to the list-based overload; a null
	 * manager gives false before any other check.
	 */
	public static boolean updateImageFilePath(Context context, IStorageManager storageManager, Path oldFilePath, Path newFilePath)
	{
		// check parameters
		if (storageManager == null)
		{
			Debugger.printArgumentNullLog("storageManager");
	        return false;  
		}
		
		// update
		return updateImageFilePath(context, storageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST), oldFilePath, newFilePath);
	}
	
	
	// Update image file path.
	public static boolean updateImageFilePath(Context context, List<IStorage> storageList, Path oldFilePath, Path newFilePath)
	{
		// check parameters
		LOG.V("MediaProvider(Camera)", "updateImageFilePath() - start");
		if (context == null)
		{
			Debugger.printArgumentNullLog("context");
			return false;
		}
		if (storageList == null)
		{
			Debugger.printArgumentNullLog("storageList");
	        return false;  
		}
		if (oldFilePath == null)
		{
			Debugger.printArgumentNullLog("oldFilePath");
	        return false;  
		}
		if (newFilePath == null)
		{
			Debugger.printArgumentNullLog("newFilePath");
	        return false;  
		}
		// Identical paths are refused with false, so a false result here means that no row was
		// touched.
		if (oldFilePath.equals(newFilePath))
		{
			LOG.W("MediaProvider(Camera)", "updateImageFilePath() - Same file paths");
			return false;
		}
		LOG.V("MediaProvider(Camera)", "updateImageFilePath() - Change file path from '", oldFilePath, "' to '", newFilePath, "'");
		
		// find storage
		IStorage oldStorage = StorageUtility.findStorage(storageList, oldFilePath);
		IStorage newStorage = StorageUtility.findStorage(storageList, newFilePath);
		if (oldStorage == null)
		{
			LOG.E("MediaProvider(Camera)", "updateImageFilePath() - Unknown storage for '" + oldFilePath + "'");
			return false;
		}
		if (newStorage == null)
		{
			LOG.E("MediaProvider(Camera)", "updateImageFilePath() - Unknown storage for '" + newFilePath + "'");
			return false;
		}
		
		// update
		ContentProviderClient valuesClient = null;
		try
		{
			// create values
			String fileTitle = Path.getFileNameWithoutExtension(newFilePath.fileName);
			ContentValues values = new ContentValues();
			// Only the path-derived columns are set, so the matched row keeps every other column
			// as it was.
			values.put("_data", newFilePath.getFullPath());
			values.put("title", fileTitle);
			values.put("_display_name", newFilePath.fileName);
			values.put("bucket_id", getBucketID(newFilePath.directoryPath));
			values.put("bucket_display_name", Path.getFileName(newFilePath.directoryPath).toLowerCase());
			
			int result = 0 ;
			
			if(!Util.isHtcGalleryEnabled(context)) // No Gallery AP
			{
				try 
				{
					LOG.V("MediaProvider(Camera)", "updateImageFilePath() - No Gallery AP, update to MP");
					values.remove("htc_type");
					values.remove("favorite");
					//here use contentprovier client , can get the dead object realize
			    	valuesClient = context.getContentResolver().acquireUnstableContentProviderClient(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// The row is matched by the old full path in _data through a selection
					// argument, so the path text is bound as a value rather than spliced into the
					// selection. If this throws, result stays 0 and the check below returns false.
					result = valuesClient.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, "_data=?", new String[] { oldFilePath.getFullPath() });
					LOG.V("MediaProvider(Camera)", "updateImageFilePath() - update to MP end");
				}
				catch(Throwable e) 
				{
					LOG.E("MediaProvider(Camera)", "updateImageFilePath() - update to MP failed", e);
				}		
			}
			else {
			
				// old and new storage should be same server slot and can only be removed/replaced
				Uri contentUri = oldStorage.getProperty(IStorage.PROPERTY_IMAGE_CONTENT_URI);
				// Both storages must report the same image content URI, so a move between tables
				// is refused with false; this early return still runs the finally, which finds
				// valuesClient null.
				if (!contentUri.equals(newStorage.getProperty(IStorage.PROPERTY_IMAGE_CONTENT_URI)))
				{
					LOG.E("MediaProvider(Camera)", "updateImageFilePath() - Base content URIs are not constsient");
					return false;
				}
				
				// update		
				valuesClient = context.getContentResolver().acquireUnstableContentProviderClient(contentUri);
				result = valuesClient.update(contentUri, values, "_data=?", new String[] { oldFilePath.getFullPath() });
			}
			// Exactly one changed row counts as success: 0 means no row held the old path, and a
			// count above 1 also returns false, although those rows have already been updated.
			if (result != 1)
			{
				LOG.W("MediaProvider(Camera)", "updateImageFilePath() - Fail to update file path, result is " + result);
				return false;
			}
		}
		catch (Throwable e)
		{
			LOG.E("MediaProvider(Camera)", "updateImageFilePath() - Fail to update media store", e);
			return false;
		}
		finally
		{
			if (valuesClient != null)
				valuesClient.release();
		}
		
		// complete
		LOG.V("MediaProvider(Camera)", "updateImageFilePath() - end");
		return true;
	}
	
	
	// Update information of video.
	public static int updateVideo(Context context, Uri contentUri, Path filePath, Location location, FileFormat fileFormat, long dateTaken, long duration, ContentValues preparedValues)
	{
		// Returns the provider's count of updated rows, or 0 for a null argument or any failure.
		// The update uses contentUri with no selection, so the URI alone decides which rows
		// change.
		LOG.V("MediaProvider(Camera)", "updateVideo() - start");
		// check parameters
		if (context == null)
		{
			Debugger.printArgumentNullLog("context");
			return 0;
		}
		if (contentUri == null)
		{
			Debugger.printArgumentNullLog("storageSlot");
	        return 0;  
		}
		if (filePath == null)
		{
			Debugger.printArgumentNullLog("filePath");
	        return 0;  
		}
		
		// prepare
		int result = 0;
		ContentProviderClient valuesClient = null;
		try
		{
			// get full path
			String fullPath = filePath.getFullPath();
	        
			// get file size
			long fileSize = 0;
			try
			{ 
				// Computes the size in the same way as insertVideo; a missing file yields 0
				// without an exception.
				fileSize = new java.io.File(fullPath).length(); 
			}
			catch (Throwable e)
			{
				LOG.E("MediaProvider(Camera)", "insertVideo() - Cannot get file size for '" + fullPath + "'", e);
			}	
			
			// prepare values
			ContentValues values = new ContentValues(10);
		      
			if (preparedValues != null) 
			{
				Object value;
				for (String updateColumnName : preparedValues.keySet())
				{
					value = preparedValues.get(updateColumnName);
					if(value instanceof java.lang.Integer)	values.put(updateColumnName, (Integer) value);
					else if(value instanceof Long) values.put(updateColumnName, (Long) value);
					else if(value instanceof Double) values.put(updateColumnName, (Double) value);
					else if(value instanceof Boolean) values.put(updateColumnName, (Boolean) value);
					else values.put(updateColumnName, value.toString());					
				}
			}
			
			// Unlike insertVideo, no title or display name is written, so the row keeps its
			// existing values for those columns.
			values.put("_data", fullPath);
			values.put("datetaken", dateTaken);
			values.put("mime_type", fileFormat.mimeType);
			values.put("duration", duration);
			values.put("_size", fileSize);
			
			if (location != null)
			{
				values.put("latitude", location.getLatitude());
				values.put("longitude", location.getLongitude());
			}
			
			// update
			LOG.V("MediaProvider(Camera)", "updateVideo() - ContentResolver.update()");
			// Both branches update the caller's contentUri; the no-gallery branch differs only by
			// dropping htc_type and favorite and by catching its own failures, which leaves result
			// at 0.
			if(!Util.isHtcGalleryEnabled(context)) // No Gallery AP
			{
				try 
				{
					LOG.V("MediaProvider(Camera)", "updateVideo() - No Gallery AP, update to MP");
					values.remove("htc_type");
					values.remove("favorite");
					//here use contentprovier client , can get the dead object realize
			    	valuesClient = context.getContentResolver().acquireUnstableContentProviderClient(contentUri);
					result = valuesClient.update(contentUri, values, null, null);
					LOG.V("MediaProvider(Camera)", "updateVideo() - update to MP end");
				}
				catch(Throwable e) 
				{
					LOG.E("MediaProvider(Camera)", "updateVideo() - update to MP failed", e);
				}		
			}
			else 
			{
				valuesClient = context.getContentResolver().acquireUnstableContentProviderClient(contentUri);
				result = valuesClient.update(contentUri, values, null, null);
			}
			// The event is raised only when exactly one row changed, and it carries the caller's
			// URI.
			if (result == 1)
				raiseMediaUpdatedEvent(contentUri);
			
			LOG.V("MediaProvider(Camera)", "updateVideo() - end");
		}
		catch (Throwable e)
		{
			LOG.E("MediaProvider(Camera)", "updateVideo() - failed", e);
			// Forces 0 even when the update itself succeeded and a later step threw, so a caller
			// can see 0 for a row that was in fact changed.
			result = 0;
		}
		finally
		{
			if (valuesClient != null)
				valuesClient.release();
		}       
			        		
		// complete
		return result;
	}
}
