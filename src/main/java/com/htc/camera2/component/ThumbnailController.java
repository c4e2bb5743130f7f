/*
 * Keeps the camera's latest-media thumbnail current. It works out which photo or video is newest,
 * from its own cached records or by querying the media store, builds a bitmap for it and posts the
 * media info and bitmap to a linked ThumbnailUI. Events from the camera thread, the media file
 * writer and MediaProvider update shared records under the `this` lock. Those events turn into
 * messages: handleMessage runs on the owning thread and passes the heavy work to
 * handleAsyncMessage on the worker thread. A static pool of up to five bitmaps, guarded by the
 * class lock, is shared by every instance. The controller also counts in-flight captures so the UI
 * learns when capturing ends, remembers the paths saved in this session for keyguard decisions,
 * and turns quick-view YUV buffers into preview and thumbnail images.
 */
package com.htc.camera2.component;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IThumbnailImageManager;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaDataRetriever;
import com.htc.camera2.MediaEventArgs;
import com.htc.camera2.MediaProvider;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.R;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.Util;
import com.htc.camera2.ZoeMediaInfo;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.QuickViewEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.ThumbnailEventArgs;
import com.htc.camera2.imaging.ThumbnailUtility;
import com.htc.camera2.imaging.ThumbnailUtility.MediaType;
import com.htc.camera2.imaging.YuvImageBuffer;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.io.ThumbnailSQLProvider;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.ImageMediaInfo;
import com.htc.camera2.media.MediaInfo;
import com.htc.lib1.mediamanager.MediaManagerStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Methods that call threadAccessCheck must run on the owning camera thread, while
 * createThumbnailImage and the quick-view builders run on the worker thread that
 * handleAsyncMessage serves.
 */
public class ThumbnailController extends AsyncCameraThreadComponent implements IThumbnailImageManager{

	
	// Private classes
	private final static class ThumbnailImageInfo
	{
		/**
		 * Entry in the static pool; the entry owns its bitmap, which is recycled whenever the
		 * entry is evicted, replaced or removed.
		 */
		public ThumbnailImageInfo(String filePath, long fileTime, Bitmap thumbnailImage)
		{
			this.filePath = filePath;
			this.fileTime = fileTime;
			this.thumbnailImage = thumbnailImage;
		}
		public String filePath;
		/**
		 * getThumbnailImageFromPool reuses an entry only when this value equals the caller's time;
		 * on a mismatch it skips the entry and adds a second entry for the same path.
		 */
		public long fileTime;
		public Bitmap thumbnailImage;
	}
	
	
	
	// Static fields
	private static final LinkedList<ThumbnailImageInfo> m_LocalThumbnailImagePool = new LinkedList<ThumbnailImageInfo>();
	/**
	 * Message codes used between handleMessage and handleAsyncMessage; MSG_COMPLETE_CAPTURING,
	 * MSG_SET_CAPTURING_STATE, MSG_UPDATE_THUMBNAIL_IMAGE and MSG_CREATE_THUMBNAIL_IMAGE are also
	 * sent to ThumbnailUI, the last carrying an Object[]{mediaInfo, bitmap}.
	 */
	private static final int MSG_ADD_NEW_MEDIA = 10002;
	private static final int MSG_COMPLETE_CAPTURING = 10002;
	private static final int MSG_CREATE_THUMBNAIL_IMAGE = 10001;
	private static final int MSG_SET_CAPTURING_STATE = 10003;
	private static final int MSG_SET_KEYGUARD_LOCK = 10011;
	private static final int MSG_ADD_SAVEDFILE_WHEN_KEYGUARD_LOCKED = 10012;
	private static final int MSG_DELETE_SAVEDFILE_WHEN_KEYGUARD_LOCKED = 10013;
	private static final int MSG_CREATE_QUICK_VIEW_IMAGE = 10014;
	private static final int MSG_ON_MEDIA_INSERTED = 10010;
	private static final int MSG_CREATE_THUMBNAIL_IMAGE_FROM_LATEST_QUICK_VIEW = 10015;
	private static final int MSG_UPDATE_THUMBNAIL_IMAGE = 10008;
	/**
	 * Capacity of the static pool; inserting while 5 entries are held evicts from the tail, the
	 * least recently used end, until 4 remain, and the new entry makes 5 again.
	 */
	public final static int DEFAULT_POOL_SIZE = 5;
	
	
	
	// Private fields
	private Bitmap 					m_GalleryBaseBitmap;
	/**
	 * Set by deletingLatestMediaEvent and cleared when the last deleted media is reported; while
	 * it is true the worker drops thumbnail requests and no MSG_COMPLETE_CAPTURING is sent.
	 */
	private volatile boolean		m_IsDeletingMedia;
	/**
	 * RGB_565 copy of the last thumbnail from videoThumbnailCreatedEvent, paired with the path
	 * below; createThumbnailImage uses it instead of decoding when the latest media has that path.
	 */
	private volatile Bitmap			m_LatestRecordedVideoThumb;
	private volatile Path			m_LatestRecordedVideoPath;
	/**
	 * One entry for each handle returned by disableAutoUpdate and not yet returned; while the list
	 * is not empty, automatic thumbnail builds are not queued.
	 */
	private final ArrayList<SessionHandle>	m_DisableAutoUpdateHandles = new ArrayList<SessionHandle>();
	private IThumbnailImagePool m_ThumbnailImagePool;
	private volatile boolean m_IsKeyguardLock = false;
	/**
	 * Media the thumbnail currently reflects, rewritten at the end of each createThumbnailImage
	 * run; a null filePath makes the next build query the media store. Guarded by this.
	 */
	private final ImageMediaInfo	m_LastMediaInfo = new ImageMediaInfo();
	
	/**
	 * Set when a quick-view buffer with image bytes arrives and cleared by
	 * setQuickViewState(false), which also drops the buffer below.
	 */
	private volatile boolean 			m_IsQuickViewNeeded = false;
	private volatile YuvImageBuffer 		m_LatestQuickViewImageBuffer;
	/**
	 * Target of every UI message; set by link and nulled in deinitializeOverride, so each use
	 * checks it for null.
	 */
	private ThumbnailUI			m_ThumbnailUI;
	/**
	 * Newest media reported as saved, ordered by taken time and then by file path. Guarded by
	 * this.
	 */
	private final ImageMediaInfo	m_LastSavedMediaInfo = new ImageMediaInfo();
	/**
	 * Captures between their start event and their save, failure, cancel or ignore;
	 * MSG_COMPLETE_CAPTURING is sent only once this list is empty.
	 */
	private final ArrayList<CaptureHandle>	m_OnGoingCaptures = new ArrayList<CaptureHandle>();
	/**
	 * Paths saved in this session, consulted to decide what may be shown behind a secure keyguard;
	 * only handleAsyncMessage changes it, so every edit happens on the worker thread.
	 */
	private final LinkedList<String> 		m_SavedFilePathsWhenKeyguardLocked = new LinkedList<String>();
	/**
	 * When false, createThumbnailImage returns before doing any work; set through
	 * triggerPermission.
	 */
	private boolean mHasPermission = true;
	

	/**
	 * Media-store insert notifications are passed to the worker thread, where onMediaInserted may
	 * rebuild the thumbnail.
	 */
	private final EventHandler<OneValueEventArgs<Uri>> m_MediaInsertedEventHandler = new EventHandler<OneValueEventArgs<Uri>>()
			{
				@Override
				public void onEventReceived(Event<OneValueEventArgs<Uri>> event, Object sender, OneValueEventArgs<Uri> e) 
				{
					LOG.V(TAG, "m_MediaInsertedEventHandler received - uri:" + e.value);
					
					sendAsyncMessage(MSG_ON_MEDIA_INSERTED, 0, 0, e.value, 1000, true);
				}
			};
	
	private final EventHandler<OneValueEventArgs<Uri>> m_UriCollectForByPassPinCodeEventHandler = new EventHandler<OneValueEventArgs<Uri>>()
	{
		@Override
		public void onEventReceived(Event<OneValueEventArgs<Uri>> event, Object sender, OneValueEventArgs<Uri> e) 
		{
			if (m_ThumbnailUI == null)
			{
				LOG.W(TAG , "m_ThumbnailUI is null in m_UriCollectForByPassPinCodeEventHandler" );
			}
			else
			{
				LOG.V(TAG , "m_UriCollectForByPassPinCodeEventHandler isKeyguardLocked:" , m_ThumbnailUI.getCameraActivity().isKeyguardLocked() , " isKeyguardSecure:" , m_ThumbnailUI.getCameraActivity().isKeyguardSecure());
				// A URI is recorded in the image pool only while a secure keyguard is locked or
				// the activity runs as a secure camera; otherwise it is ignored.
				if ( (m_ThumbnailUI.getCameraActivity().isKeyguardLocked()&&m_ThumbnailUI.getCameraActivity().isKeyguardSecure()) || getCameraActivity().isSecureCamera())
				{
					m_ThumbnailImagePool.addUriWhenKeyGuardLocked(e.value);
				}
			}
		}
	};
	// Constructor
	public ThumbnailController(CameraThread cameraThread)
	{
		super("Thumbnail Controller", true, cameraThread);
	}
	
	
	// Add cached thumbnail image
	@Override
	public boolean addCachedThumbnailImage(String filePath, long fileTime, Bitmap thumb)
	{
		// Check parameter
		if(filePath == null)
		{
			Debugger.printArgumentNullLog("filePath");
			return false;
		}
		if(thumb == null)
		{
			Debugger.printArgumentNullLog("thumb");
			return false;
		}
		
		// Add thumbnail image
		LOG.V(TAG, "addCachedThumbnailImage('", filePath, "', ", fileTime, ")");
		// The pool is static, so it is guarded by the class lock, the same lock
		// getThumbnailImageFromPool takes as a static synchronized method.
		synchronized(ThumbnailController.class)
		{
			for(ThumbnailImageInfo thumbInfo : m_LocalThumbnailImagePool)
			{
				// An existing entry for the path moves to the head and gets the new time and
				// bitmap; returning right away means the loop never continues over the list it
				// just changed.
				if(thumbInfo.filePath.equals(filePath))
				{
					m_LocalThumbnailImagePool.remove(thumbInfo);
					m_LocalThumbnailImagePool.addFirst(thumbInfo);
					
					thumbInfo.fileTime = fileTime;
					thumbInfo.thumbnailImage.recycle();
					thumbInfo.thumbnailImage = thumb.copy(Bitmap.Config.RGB_565, false);
					return true;
				}
			}
			// Evicts least recently used entries from the tail until there is room; with 5 held,
			// one is dropped before the new entry is added.
			while(m_LocalThumbnailImagePool.size() >= DEFAULT_POOL_SIZE)
			{
				ThumbnailImageInfo thumbInfo = m_LocalThumbnailImagePool.getLast();
				thumbInfo.thumbnailImage.recycle();
				m_LocalThumbnailImagePool.removeLast();
			}
			// The pool stores its own RGB_565 copy, so the caller keeps ownership of thumb.
			m_LocalThumbnailImagePool.addFirst(new ThumbnailImageInfo(filePath, fileTime, thumb.copy(Bitmap.Config.RGB_565, false)));
		}
		
		// Complete
		return true;
	}
	
	
	/**
	 * Add new media.
	 * @param mediaInfo Media information.
	 */
	@Override
	public final void addNewMedia(MediaInfo mediaInfo)
	{
		// Check parameter
		if(mediaInfo == null)
		{
			return;
		}
		
		// Access in CameraThread only
		threadAccessCheck();
		
		// Dump log
		LOG.V(TAG, "addNewMedia() - ", mediaInfo, ", taken time : ", mediaInfo.takenTime);
		
		// Check file path
		if(isIngorableFile(mediaInfo.filePath))
		{
			// Burst, selfie and Zoe-sequence files never change the thumbnail, but they can still
			// end a capture, so completion is reported when nothing else is in flight.
			LOG.V(TAG, "addNewMedia() - Ignore burst and Zoe files, file path is '" + mediaInfo.filePath + "'");
			synchronized (ThumbnailController.this) 
			{
				if (m_ThumbnailUI != null && m_OnGoingCaptures.size() == 0 && !m_IsDeletingMedia)
				{
					sendMessage(m_ThumbnailUI, MSG_COMPLETE_CAPTURING);
				}
			}
			return;
		}
		
		synchronized(this)
		{
			// Check last media
			if(m_LastMediaInfo.filePath  != null && m_LastMediaInfo.filePath.equals(mediaInfo.filePath))
			{
				// Same file as the one shown: only its content URI is refreshed.
				m_LastMediaInfo.contentUri = mediaInfo.contentUri;
			}
			// The incoming media becomes the newest saved record when its taken time is later, or,
			// at an equal time, when its path sorts after the saved path; e.g. two files at time
			// 500, 'IMG_1.jpg' then 'IMG_2.jpg', leave 'IMG_2.jpg' recorded.
			if(m_LastSavedMediaInfo.takenTime < mediaInfo.takenTime || (m_LastSavedMediaInfo.filePath != null && m_LastSavedMediaInfo.takenTime == mediaInfo.takenTime && m_LastSavedMediaInfo.filePath.compareTo(mediaInfo.filePath) < 0))
			{
				m_LastSavedMediaInfo.copyFrom(mediaInfo);
			}
			else
			{
				// Older media while a thumbnail is already built only ends the capture; if no
				// thumbnail is built yet, execution falls through and a build is requested.
				if(m_LastMediaInfo.filePath != null)
				{
					if (m_ThumbnailUI != null && m_OnGoingCaptures.size() == 0 && !m_IsDeletingMedia)
					{
						sendMessage(m_ThumbnailUI, MSG_COMPLETE_CAPTURING);
					}
					return;
				}
			}
		}
		
		
		// Start update timer
		if(m_DisableAutoUpdateHandles.size() == 0)
		{
			// A build is queued on the worker only while no disable handle is outstanding.
			sendAsyncMessage(MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, true);
		}
		else
		{
			LOG.W(TAG, "addNewMedia() - Auto-update is disabled");
		}
	}
	
	
	/**
	 * Clear cached media information.
	 * @param updateThumbImage True to update thumbnail image when clearing cached data.
	 */
	private void clearCachedMediaInfo(boolean updateThumbImage)
	{
		// Clearing both records makes the next build query the media store.
		synchronized(this)
		{
			m_LastMediaInfo.clear();
			m_LastSavedMediaInfo.clear();
		}
		if(updateThumbImage && m_DisableAutoUpdateHandles.size() == 0)
		{
			// Goes through handleMessage, which waits for the worker thread and checks auto-update
			// again.
			sendMessage(this, MSG_CREATE_THUMBNAIL_IMAGE);
		}
	}
	
	
	/**
	 * Compose gallery image based on the image returned by ThumbnailUtility class.
	 * @param thumb The source image return by ThumbnailUtility class.
	 * @return The gallery image.
	 */
	private Bitmap composeGalleryImage(Bitmap thumb) {
		// The UI gets an RGB_565 copy rather than the pooled bitmap, so pool eviction, which
		// recycles bitmaps, does not recycle what the UI holds; null in gives null out.
		if(thumb != null) {
			return thumb.copy(Bitmap.Config.RGB_565, false);
		}
		return null;
	}
	
	
	/**
	 * Create thumbnail image.
	 * @param sendBackToUI True to send thumbnail image back to UI.
	 */
	@SuppressWarnings("deprecation")
	private void createThumbnailImage(boolean sendBackToUI)
	{
		if(!mHasPermission){
			LOG.V(TAG, "createThumbnailImage : no permission");
			return ;
		}
		
		LOG.V(TAG, "createThumbnailImage(sendBackToUI = " + sendBackToUI + ") - start");
		ThumbnailUI thumbnailUI = m_ThumbnailUI;
		if(thumbnailUI == null)
		{
			LOG.W(TAG, "No ThumbnailUI compoment is linked, cannot create thumbnail image");
			return;
		}
		
		if (Util.isHtcGalleryEnabled(thumbnailUI.getCameraActivity()))
		{
			LOG.V(TAG , "createThumbnailImage isHtcGalleryEnabled:false" , " isKeyguardLocked:" 
					,thumbnailUI.getCameraActivity().isKeyguardLocked() , " isKeyguardSecure:" ,thumbnailUI.getCameraActivity().isKeyguardSecure()
					, " m_SavedFilePathsWhenKeyguardLocked.isEmpty:" , m_SavedFilePathsWhenKeyguardLocked.isEmpty());
			// With the HTC gallery, a locked secure keyguard or a secure-camera launch with no
			// files saved in this session sends the UI an empty {null, null} result and stops.
			if( ((thumbnailUI.getCameraActivity().isKeyguardLocked()&&thumbnailUI.getCameraActivity().isKeyguardSecure()) || getCameraActivity().isSecureCamera()) && m_SavedFilePathsWhenKeyguardLocked.isEmpty())
			{
					sendMessage(thumbnailUI, MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, new Object[]{null, null});
					return;
			}
		}
		
		// Check current activity state
		if(thumbnailUI.getCameraActivity().isActivityPaused.getValue())
		{
			LOG.W(TAG, "Cancel creating thumbnail image because UI is paused");
			return;
		}
		
		
		// Get content Uri, file path file format and taken time
		Uri contentUri = null;
		String filePath = null;
		long takenTime = -1;
		FileFormat fileFormat = null;
		int favorite = 0;
		int orientation = 0;
		Size pixelSize = null;
		long tagId = -1;
		boolean needReplaceLatestUri;
		// Picks the newer of the shown and the saved record by the same time-then-path order; e.g.
		// shown 'IMG_2.jpg' at 1000 against saved 'IMG_1.jpg' at 1000 keeps the shown one. A
		// chosen record that is neither image nor video, or no shown record at all, falls back to
		// the media store.
		synchronized(this)
		{
			if(m_LastMediaInfo.filePath != null)
			{
				needReplaceLatestUri = false;
				if(m_LastSavedMediaInfo.takenTime <= m_LastMediaInfo.takenTime && (m_LastSavedMediaInfo.filePath == null || m_LastSavedMediaInfo.takenTime != m_LastMediaInfo.takenTime || m_LastSavedMediaInfo.filePath.compareTo(m_LastMediaInfo.filePath) <= 0))
				{
					if (m_LastMediaInfo.isImage() || m_LastMediaInfo.isVideo())
					{
						contentUri = m_LastMediaInfo.contentUri;
						filePath = m_LastMediaInfo.filePath.getFullPath();
						fileFormat = m_LastMediaInfo.fileFormat;
						takenTime = m_LastMediaInfo.takenTime;
						orientation = m_LastMediaInfo.orientation;
						pixelSize = m_LastMediaInfo.pixelSize;
						tagId = m_LastMediaInfo.tagId;
					}
					else
					{
						needReplaceLatestUri = true;
					}
				}
				else
				{
					if(m_LastSavedMediaInfo.isImage() || m_LastSavedMediaInfo.isVideo())
					{
						contentUri = m_LastSavedMediaInfo.contentUri;
						filePath = m_LastSavedMediaInfo.filePath.getFullPath();
						fileFormat = m_LastSavedMediaInfo.fileFormat;
						takenTime = m_LastSavedMediaInfo.takenTime;
						orientation = m_LastSavedMediaInfo.orientation;
						pixelSize = m_LastSavedMediaInfo.pixelSize;
						tagId = m_LastSavedMediaInfo.tagId;
					}
					else
					{
						needReplaceLatestUri = true;
					}
				}
			}
			else
			{
				needReplaceLatestUri = true;
			}
		}
		
		// Media-store path: choose the provider URI, build a where clause, query with retries,
		// then read the first row.
		if(needReplaceLatestUri)
		{
			
			LOG.V(TAG, "createThumbnailImage() - Use media information in media store");
			final HTCCamera cameraActivity = getCameraActivity();
			Cursor cursorMedia = null;
			Uri uri;
			// The HTC media manager store is queried when its gallery is enabled, otherwise the
			// platform MediaStore files table.
			if (Util.isHtcGalleryEnabled(cameraActivity))
			{
				uri =MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
			}
			else
			{
				uri =android.provider.MediaStore.Files.getContentUri("external");
			}
			String conditions = null;
			String queries[] = null;
			final String dcimUniqueStorageCondition;
			final String dcimUniqueStorageConditionArgs[];
			final String dcimStorageCondition;
			String dcimStorageConditionArgs[] = null;
			boolean bUsingConditionFromGallery = true;
			
			boolean bHasInternalMemorySlot = true;
			boolean bHasUniqueStorageSlot = false;
			IStorage storage = IStorage.INVALID;
			IStorage internalStorage = IStorage.INVALID;
			IStorage externalStorage = IStorage.INVALID;
			// Internal storage is preferred. Without it, the external storage is used with the
			// single-storage condition; a missing external storage also selects that condition.
			IStorageManager manager = getComponent(IStorageManager.class);
			if (null != manager)
			{
				storage = StorageUtility.findStorage(manager, StorageType.INTERNAL);
				internalStorage = storage;
				if (null == storage  || storage.equals(IStorage.INVALID) )
				{
					bHasInternalMemorySlot = false;
					bHasUniqueStorageSlot = true;
					LOG.V(TAG, "createThumbnailImage() no internal storage");
				}
				externalStorage = StorageUtility.findStorage(manager, StorageType.EXTERNAL);
				if (null == externalStorage  || externalStorage.equals(IStorage.INVALID) )
				{
					bHasUniqueStorageSlot = true;
					LOG.V(TAG, "createThumbnailImage() no external storage");
				}
				if (!bHasInternalMemorySlot)
				{
					storage = externalStorage;
				}
			}
			
			// With no valid storage no DCIM pattern can be built, so the method logs and returns,
			// leaving the cached records as they are.
			if (null != storage  && !storage.equals(IStorage.INVALID) )
			{
				dcimUniqueStorageCondition = ThumbnailSQLProvider.dcimUniqueStorageCondition(cameraActivity);
				// The argument is the storage directory followed by /DCIM%, so the LIKE-style
				// pattern covers every path under that DCIM folder.
				dcimUniqueStorageConditionArgs = new String[]{storage.getProperty(IStorage.PROPERTY_DIRECTORY) + "/DCIM%"};
				dcimStorageCondition = ThumbnailSQLProvider.dcimStorageCondition(cameraActivity);
				Bundle bundle = null;
				// Get query condition from gallery
				try 
				{
					// The gallery provider may supply its own where clause under key_where_clause;
					// an exception, a null bundle or an empty clause switches to the DCIM
					// conditions.
					bundle = cameraActivity.getContentResolver().call(Uri.parse("content://htcmediacache/gallery"), "getWhereClause", null, null);	
				}
				catch (Exception e) 
				{
					LOG.W(TAG, "createThumbnailImage() - something goes wrong while checking the media providor from gallery");
					bUsingConditionFromGallery = false;
				}
				if (bundle != null && bUsingConditionFromGallery)
				{
					conditions = bundle.getString("key_where_clause");
					queries = null;
				}
				if (TextUtils.isEmpty(conditions))
				{
					bUsingConditionFromGallery = false;
				}
				
				if (!bUsingConditionFromGallery)
				{
					LOG.W(TAG, "data from gallery is null.");
					if (bHasUniqueStorageSlot)
					{
						conditions = dcimUniqueStorageCondition;
						queries = dcimUniqueStorageConditionArgs;
						LOG.V(TAG, "createThumbnailImage() unique storage: " , storage.getProperty(IStorage.PROPERTY_DIRECTORY));
					}
					else
					{
						conditions = dcimStorageCondition;
						// The two-storage condition takes the internal DCIM pattern and then the
						// external one as its arguments.
						dcimStorageConditionArgs = new String[] { internalStorage.getProperty(IStorage.PROPERTY_DIRECTORY)+ "/DCIM%", externalStorage.getProperty(IStorage.PROPERTY_DIRECTORY)+ "/DCIM%"};
						queries = dcimStorageConditionArgs;
					}							
				}
				
				LOG.V(TAG, "conditions: " + conditions);
				ContentProviderClient contentProviderClient = null;
				Uri urlForContentProviderClient = uri;
				
				try 
				{
					// Runs at most two rounds: first with the gallery clause if there was one,
					// then with the DCIM clause. It ends on data, or after the DCIM round finds
					// nothing.
					while(true)
					{
						int nRetry = 1;
						boolean bHasData = false;
						try
						{
							do 
							{
								// Up to 3 attempts per round; each empty result closes the cursor
								// and client and sleeps 200 ms, so an empty store costs about 600
								// ms per round.
								if(nRetry<=3)
								{
									contentProviderClient = cameraActivity.getContentResolver().acquireUnstableContentProviderClient(urlForContentProviderClient);
									cursorMedia = ThumbnailSQLProvider.getThumbnailContentProviderMediaCursor(cameraActivity, contentProviderClient, uri, conditions, queries);
									if(cursorMedia == null||cursorMedia.getCount() <=0)
									{
										if (cursorMedia != null) 
										{
											cursorMedia.close();
											cursorMedia = null;
										}
										if(contentProviderClient!=null)
										{
											contentProviderClient.release();
											contentProviderClient = null;
										}
										LOG.V(TAG, "no data Retry:" , nRetry);
										Thread.sleep(200);
										nRetry++;
									}
									else	
										break;	
								}
								else
									break;
								
								
							}while(true);
							bHasData = (cursorMedia != null && cursorMedia.getCount() > 0);
						}
						catch (Throwable ex)
						{
							// Any failure, including an interrupted sleep, ends the round with no
							// data after releasing what was acquired.
							if (cursorMedia != null)
							{
								cursorMedia.close();
								cursorMedia = null;
							}
							if(contentProviderClient!=null)
							{
								contentProviderClient.release();
								contentProviderClient = null;
							}
							LOG.W(TAG, "Failed to query");
						}
						if(bHasData)
						{
							break;
						}
						
						// Query again with DCIM conditions if conditions from gallery give no data
						if(bUsingConditionFromGallery)
						{
							// Gallery clause gave nothing: retry once with the same DCIM
							// conditions chosen above.
							LOG.W(TAG, "Use default conditions(DCIM) for querying");
							bUsingConditionFromGallery = false;
							if (bHasUniqueStorageSlot)
							{
								conditions = dcimUniqueStorageCondition;
								queries = dcimUniqueStorageConditionArgs;
							}
							else
							{
								conditions = dcimStorageCondition;
								dcimStorageConditionArgs = new String[] { internalStorage.getProperty(IStorage.PROPERTY_DIRECTORY)+ "/DCIM%", externalStorage.getProperty(IStorage.PROPERTY_DIRECTORY)+ "/DCIM%"};
								queries = dcimStorageConditionArgs;
							}
						}
						else
						{
							LOG.E(TAG, "Failed to query while querying data from DCIM directory");
							if (cursorMedia != null)
							{
								cursorMedia.close();
								cursorMedia = null;
							}
							break;
						}
					}
					
					
					// Only the first row of the cursor is read.
					if(cursorMedia != null && cursorMedia.getCount() > 0) 
					{
						// Found from content provider
						if (cursorMedia.moveToNext())
						{
							// Column 0 is taken as the row id and appended to the files URI; below
							// it is replaced by an images or video URI when the MIME type is one
							// of those.
							long id =cursorMedia.getLong(0);
							if (Util.isHtcGalleryEnabled(cameraActivity))
							{
								contentUri = Uri.parse(MediaManagerStore.Files.EXTERNAL_CONTENT_URI+"/"+id);
							}
							else
							{
								contentUri = Uri.parse(android.provider.MediaStore.Files.getContentUri("external")+"/"+id);
							}
						}
						filePath = cursorMedia.getString(cursorMedia.getColumnIndex("_data"));
						takenTime = cursorMedia.getLong(cursorMedia.getColumnIndex("datetaken"));
						fileFormat = FileFormat.fromMimeType(cursorMedia.getString(cursorMedia.getColumnIndex("mime_type")));
						if (Util.isHtcGalleryEnabled(cameraActivity))
						{
							// favorite is read only with the HTC gallery; otherwise it stays 0 and
							// the Zoe image check below never applies.
							favorite = cursorMedia.getInt(cursorMedia.getColumnIndex("favorite"));
						}
						orientation = cursorMedia.getInt(cursorMedia.getColumnIndex("orientation"));			
						int pixelWidthColumnIndex = cursorMedia.getColumnIndex("width");
						int pixelHeightColumnIndex = cursorMedia.getColumnIndex("height");
						// Pixel size is kept only when both width and height are present;
						// otherwise it stays null and, for images, is read from the file later.
						if(!cursorMedia.isNull(pixelWidthColumnIndex) && !cursorMedia.isNull(pixelHeightColumnIndex))
						{
							final int pixelWidth = cursorMedia.getInt(pixelWidthColumnIndex);
							final int pixelHeight = cursorMedia.getInt(pixelHeightColumnIndex);
							pixelSize = new Size(pixelWidth, pixelHeight);
							
						}
						
						if (Util.isHtcGalleryEnabled(cameraActivity))
						{
							if (fileFormat.isImage())
							{
								contentUri = Uri.parse(MediaManagerStore.Images.EXTERNAL_CONTENT_URI+"/"+cursorMedia.getLong(0));
							}
							else if (fileFormat.isVideo())
							{
								contentUri = Uri.parse(MediaManagerStore.Video.EXTERNAL_CONTENT_URI+"/" + cursorMedia.getLong(0));
							}
							else
							{
								LOG.V(TAG ,  "media type is not image or video");
							}
						}
						else
						{
							if (fileFormat.isImage()) {
								contentUri = Uri.parse(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI+"/"+cursorMedia.getLong(0));
							}
							else if (fileFormat.isVideo()) {
								contentUri = Uri.parse(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI+"/"+cursorMedia.getLong(0));
							}
							else {
								LOG.V(TAG ,  "media type is not image or video");
							}
						}
						LOG.V(TAG , "lastMediaContentUri:" + contentUri);
					}
					else
					{
						LOG.V(TAG, "No data from MediaStore.");
					}
				}
				catch (Exception e) 
				{
					// After a query failure the path is cleared, so the build continues as if no
					// media existed.
					LOG.E(TAG, "Exception occurred while querying image file", e);
					filePath = null;
				}
				finally
				{
					// Close cursor
					if(cursorMedia != null)
					{
						cursorMedia.close();
					}
					if(contentProviderClient!= null)
					{
						contentProviderClient.release();
					}					
				}
			}
			else
			{
				LOG.E(TAG, "createThumbnailImage() No available storage");
				return;
			}
		}
		
		
		// Create thumbnail image
		Bitmap thumb = null;
		FileFormat thumbFileFormat = FileFormat.Unknown;
		MediaType mediaType = MediaType.MEDIA_TYPE_UNKNOWN;
		MediaDataRetriever mediaDataRetriever = null;
		Uri lastMediaContentUri = null;
		String lastMediaPath = null;
	
		
		
		if(filePath != null)
		{
			lastMediaContentUri = contentUri;
			lastMediaPath = filePath;
			
		}
		else
		{
			// No media found: the metadata is reset so the cached record describes nothing, e.g.
			// takenTime becomes -1 and orientation 0.
			takenTime = -1;
			orientation = 0;
			pixelSize = null;
			tagId = -1;
		}
		if(lastMediaPath != null)
		{
			try
			{
				LOG.V(TAG, "The latest media file is '", lastMediaPath, "' (", lastMediaContentUri, ")");
				// The retriever is released in finally on every path.
				mediaDataRetriever = new MediaDataRetriever(lastMediaPath);
				// Check media type
				if(fileFormat.isImage())
				{
					
					mediaType = MediaType.MEDIA_TYPE_IMAGE;
					// If either bit of mask 0xc0 is set in favorite, the image is built as
					// MEDIA_TYPE_ZOE_IMAGE.
					if (((favorite & 0xc0) != 0))
					{
						mediaType = MediaType.MEDIA_TYPE_ZOE_IMAGE;
					}
					thumb = getThumbnailImageFromPool(mediaDataRetriever, takenTime, mediaType, fileFormat.mimeType, orientation);
				}
				else if(fileFormat.isVideo())
				{
					mediaType = MediaType.MEDIA_TYPE_VIDEO;
					synchronized (this)
					{
						// A video whose path equals the latest recorded one reuses that copied
						// thumbnail and is not added to the pool.
						if(m_LatestRecordedVideoPath != null && lastMediaPath.equals(m_LatestRecordedVideoPath.getFullPath()))
						{
							LOG.V("ThumbnailController", "Use latest recorded video thumbnail image");
							if(m_LatestRecordedVideoThumb != null)
							{
								thumb = m_LatestRecordedVideoThumb;
							}
							else
							{
								LOG.W("ThumbnailController", "Latest recorded video is '" + m_LatestRecordedVideoPath.getFullPath() + "', but no thumbnail image");
							}
						}
						else if(mediaDataRetriever.isZoeVideo())
						{
							mediaType = MediaType.MEDIA_TYPE_ZOE_VIDEO;
						}
						if(thumb == null)
						{
							// Decodes through the pool when no recorded thumbnail applies or it
							// was missing.
							thumb = getThumbnailImageFromPool(mediaDataRetriever, takenTime, mediaType, fileFormat.mimeType, orientation);
						}
					}
				}
				thumbFileFormat = fileFormat;
			}
			catch(Exception ex)
			{
				// On failure the media is treated as absent: the cached record will get a null
				// path and URI and an Unknown format.
				lastMediaContentUri = null;
				lastMediaPath = null;
				LOG.E(TAG, "Exception occurred while creating thumbnail image", ex);
				if(thumb != null)
				{
					thumb = null;
					thumbFileFormat = FileFormat.Unknown;
				}
			}
			finally
			{
				// Release HTC MMS meta data retriever
				if(mediaDataRetriever != null)
				{
					mediaDataRetriever.release();
				}
			}
		}
		
		
		// Create local thumbnail image
		if(m_ThumbnailImagePool != null && mediaType == MediaType.MEDIA_TYPE_IMAGE)
		{
			// Create thumbnail image in thumbnail image pool
			long fileTime = -1;
			try
			{
				// fileTime stays -1 if reading the time throws; File.lastModified itself returns 0
				// for a missing file.
				fileTime = new File(lastMediaPath).lastModified();
			}
			catch(Throwable ex)
			{
				LOG.E(TAG, "createThumbnailImage() - Fail to get file time for '" + lastMediaPath + "'", ex);
			}
			// Asks the shared image pool to build its own image for the path with this file time;
			// the final argument 4 is passed as is.
			m_ThumbnailImagePool.createThumbnailImage(new Path(lastMediaPath), fileTime, 4);
		}
		if(lastMediaPath != null && (pixelSize == null || pixelSize.isEmpty()) && fileFormat != null && fileFormat.isImage())
		{
			LOG.W(TAG, "createThumbnailImage() - Get image pixel size directly");
			try
			{
				// Images still lacking a size are measured from the file; a failure only logs and
				// leaves pixelSize null.
				pixelSize = ImageUtility.getPixelSize(new Path(lastMediaPath));
			}
			catch(Throwable ex)
			{
				LOG.E(TAG, "createThumbnailImage() - Fail to get image pixel size", ex);
			}
		}
		LOG.V(TAG, "createThumbnailImage() - Pixel size : ", pixelSize);
		
		// Set cached content URI, file path and taken time
		final ImageMediaInfo lastmediaInfo;
		// The record is updated and cloned under one lock, so the UI gets a snapshot that later
		// events cannot change.
		synchronized(this)
		{
			m_LastMediaInfo.contentUri = lastMediaContentUri;
			m_LastMediaInfo.filePath = (lastMediaPath != null ? new Path(lastMediaPath) : null);
			m_LastMediaInfo.fileFormat = thumbFileFormat;
			m_LastMediaInfo.takenTime = takenTime;
			m_LastMediaInfo.orientation = orientation;
			m_LastMediaInfo.pixelSize = pixelSize;
			m_LastMediaInfo.tagId = tagId;
			lastmediaInfo = m_LastMediaInfo.clone();
		}
		
		// Without the HTC gallery, a locked secure keyguard or a secure camera withholds the
		// bitmap unless the latest file was saved in this session.
		if (!Util.isHtcGalleryEnabled(thumbnailUI.getCameraActivity()))
		{
			LOG.V(TAG , "createThumbnailImage isHtcGalleryEnabled:false" , " isKeyguardLocked:" 
					,thumbnailUI.getCameraActivity().isKeyguardLocked() , " isKeyguardSecure:" ,thumbnailUI.getCameraActivity().isKeyguardSecure()
					, " m_SavedFilePathsWhenKeyguardLocked.isEmpty:" , m_SavedFilePathsWhenKeyguardLocked.isEmpty());
			boolean bResult = true;
								
			if(m_ThumbnailImagePool != null && m_LastMediaInfo != null && m_SavedFilePathsWhenKeyguardLocked != null)
			{
				try
				{
					if(!m_SavedFilePathsWhenKeyguardLocked.isEmpty())
					{
						boolean bResultTmp = false;
						String filepath = m_LastMediaInfo.getFullPath();
						LOG.V(TAG, "createThumbnailImage m_LastMediaInfo.getFullPath():" + filepath);
						for(int i=0; i < m_SavedFilePathsWhenKeyguardLocked.size(); i++)
						{
							LOG.V(TAG, "createThumbnailImage SavedFilePath:" + m_SavedFilePathsWhenKeyguardLocked.get(i));
							if(filepath.equals(m_SavedFilePathsWhenKeyguardLocked.get(i)))
							{
								bResultTmp = true;
								break;
							}
						}
						// bResult ends false only when the latest path is among the paths saved in
						// this session; e.g. a saved list ['/DCIM/a.jpg'] with latest
						// '/DCIM/a.jpg' gives false, and the normal send below runs.
						bResult = bResultTmp? false: true;
					}
				}
				catch(Exception ex)
				{
					LOG.V(TAG, "createThumbnailImage check SavedFileWhenKeyguardLocked exception: " + ex);
				}
			}
			
			// Info without a bitmap goes to the UI and the method returns early, skipping the
			// completion report and the quick-view reset.
			if( ((thumbnailUI.getCameraActivity().isKeyguardLocked() && thumbnailUI.getCameraActivity().isKeyguardSecure()) || getCameraActivity().isSecureCamera()) && bResult)
			{
				// Send back immediately
				switch(mediaType)
				{
					case MEDIA_TYPE_ZOE_VIDEO:
					case MEDIA_TYPE_ZOE_IMAGE:
					{
						// Zoe media is sent as a ZoeMediaInfo and other non-image media as a plain
						// MediaInfo, both copied from the snapshot; images send the ImageMediaInfo
						// snapshot itself.
						ZoeMediaInfo mediaInfo = new ZoeMediaInfo();
						mediaInfo.copyFrom(lastmediaInfo);
						sendMessage(thumbnailUI, MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, new Object[]{mediaInfo, null});
					}
					break;
					
					case MEDIA_TYPE_IMAGE:
					{
						sendMessage(thumbnailUI, MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, new Object[]{lastmediaInfo, null});
					}
					break;
					
					default:
					{
						MediaInfo mediaInfo = new MediaInfo();
						mediaInfo.copyFrom(lastmediaInfo);
						sendMessage(thumbnailUI, MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, new Object[]{mediaInfo, null});
					}
					break;
				}
				return;
			}
		}
		
		// Only requests with sendBackToUI set send a result; the others only refresh the cached
		// record and pools.
		if (sendBackToUI)
		{
				// Compose final thumbnail image
				Bitmap galleryImage = composeGalleryImage(thumb);
				// Send back result
				switch(mediaType)
				{
					case MEDIA_TYPE_ZOE_VIDEO:
					case MEDIA_TYPE_ZOE_IMAGE:
					{
						ZoeMediaInfo mediaInfo = new ZoeMediaInfo();
						mediaInfo.copyFrom(lastmediaInfo);
						LOG.V("ThumbnailController", "sendBackToUI this is a Zoe file");
						sendMessage(thumbnailUI, MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, new Object[]{mediaInfo, galleryImage});
					}
					break;
					
					case MEDIA_TYPE_IMAGE:
					{
						sendMessage(thumbnailUI, MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, new Object[]{lastmediaInfo, galleryImage});
					}
					break;
					
					default:
					{
						MediaInfo mediaInfo = new MediaInfo();
						mediaInfo.copyFrom(lastmediaInfo);
						sendMessage(thumbnailUI, MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, new Object[]{mediaInfo, galleryImage});
					}
					break;
				}
				// complete capturing task
				synchronized (ThumbnailController.this) 
				{
					// Completion is reported only when no capture is in flight and no deletion is
					// running.
					if (m_OnGoingCaptures.size() == 0 && !m_IsDeletingMedia)
					{
						sendMessage(m_ThumbnailUI, MSG_COMPLETE_CAPTURING);
					}
				}
			}
		
		// Reset quick view image
		setQuickViewState(false);
		
		// Complete
		LOG.V(TAG, "createThumbnailImage() - end");
	}
	
	/**
	 * Turns a YUV quick-view buffer into a rotated, cropped bitmap of roughly a quarter of the
	 * screen size; a null buffer, null bytes or any exception returns an empty QuickViewInfo,
	 * never null.
	 */
	private QuickViewInfo createQuickViewImage(YuvImageBuffer latestQuickViewImageBuffer) {
		
		LOG.V(TAG, "createQuickViewImage() - start");
		QuickViewInfo quickviewInfo = new QuickViewInfo();
		try{
		
			if(latestQuickViewImageBuffer == null || latestQuickViewImageBuffer.imageBytes == null){
				LOG.W(TAG, "createQuickViewImage - image buffer is null");
				return quickviewInfo;
			}
			
			// Down scale if needed
			int downScale = 0;
			ScreenResolution screenResolution = ScreenResolution.CURRENT;
			
		
			// Halves the size while the next halving still exceeds a quarter of the screen on both
			// axes; + binds tighter than >>, so width >> downScale + 1 means width >> (downScale +
			// 1). E.g. 4000x3000 on a 1080x1920 screen (limits 270 and 480): 2000x1500 and
			// 1000x750 pass, 500x375 fails, so downScale is 2 and the ratio 4.
			while(latestQuickViewImageBuffer.width >> downScale + 1 > (screenResolution.width >> 2) && latestQuickViewImageBuffer.height >> downScale + 1 > (screenResolution.height >> 2)){
				downScale++;
			}
			int downScaleRatio = (int)Math.pow(2, downScale);
			LOG.V(TAG, String.format("createQuickViewImage() - downScale(%d)+", downScaleRatio));
			YuvImageBuffer quickViewImageBuffer = latestQuickViewImageBuffer.downScale(downScaleRatio);
			LOG.V(TAG, String.format("createQuickViewImage() - downScale(%d)-", downScaleRatio));
			// Convert YUV image buffer to Bitmap
			LOG.V(TAG, "createQuickViewImage() - convertYuvToRgbIntrinsic+");
			Bitmap quickViewImageBitmap = ImageUtility.convertYuvToRgbIntrinsic(getCameraActivity(),
					quickViewImageBuffer.imageBytes, quickViewImageBuffer.width, quickViewImageBuffer.height);
			LOG.V(TAG, "createQuickViewImage() - convertYuvToRgbIntrinsic-");
			// The default crop is the whole downscaled image.
			Rect CropRect = new Rect(0, 0, quickViewImageBuffer.width, quickViewImageBuffer.height);
	
			// Crop image
			if((float)latestQuickViewImageBuffer.width / (float)latestQuickViewImageBuffer.pictureWidth != 
				(float)latestQuickViewImageBuffer.height / (float)latestQuickViewImageBuffer.pictureHeight){
			
				// When the buffer's aspect differs from the picture's, the picture is centred in
				// the buffer and scaled by the ratio; e.g. a 1920x1440 buffer, a 1920x1080 picture
				// and ratio 2 give offsets 0 and 180 and a crop of (0, 90, 960, 630).
				int cropX = (latestQuickViewImageBuffer.width - latestQuickViewImageBuffer.pictureWidth) / 2;
				int cropY = (latestQuickViewImageBuffer.height - latestQuickViewImageBuffer.pictureHeight) / 2;
				CropRect = new Rect(cropX / downScaleRatio, cropY / downScaleRatio, (latestQuickViewImageBuffer.pictureWidth + cropX) / downScaleRatio,
						 (latestQuickViewImageBuffer.pictureHeight + cropY) / downScaleRatio);
			}
			
			// Rotate bitmap
			LOG.V(TAG, "createQuickViewImage() - rotateBitmap+");
			// Rotation, crop and mirroring are applied in one call, using the downscaled buffer's
			// rotation and mirror flag.
			quickviewInfo.image = ImageUtility.rotateBitmap(quickViewImageBitmap, 
								quickViewImageBuffer.rotation, true, CropRect, quickViewImageBuffer.isMirrored);
			LOG.V(TAG, "createQuickViewImage() - rotateBitmap-");
			
			
			// tagId and imageType come from the original buffer.
			quickviewInfo.tagId = latestQuickViewImageBuffer.tagId;
			quickviewInfo.imageType = latestQuickViewImageBuffer.imageType;
		}
		catch(Exception ex){
			LOG.E(TAG, "createQuickViewImage exception");
			ex.printStackTrace();
		}
		
		LOG.V(TAG, "createQuickViewImage() - end");
		return quickviewInfo;
	}
	
	/**
	 * Builds a thumbnail straight from a quick-view buffer and sends it to the UI as
	 * MSG_UPDATE_THUMBNAIL_IMAGE, paired with the buffer's tagId; a missing buffer or missing
	 * bytes does nothing.
	 */
	private void createThumbnailImageFromQuickView(YuvImageBuffer latestQuickViewImageBuffer) {
		
			
		LOG.V(TAG, "createThumbnailImageFromQuickView() - start");
		if(latestQuickViewImageBuffer == null || latestQuickViewImageBuffer.imageBytes == null){
			LOG.V(TAG, "createThumbnailImageFromQuickView() - No quick view image buffer");
			return;
		}
		
		// Down scale if needed
		int downScale = 0;
		
		try{
			long tagId = latestQuickViewImageBuffer.tagId;
			int bufferWidth = latestQuickViewImageBuffer.width;
			int bufferHeight = latestQuickViewImageBuffer.height;
			int imgRotation = latestQuickViewImageBuffer.rotation;
			int thumbWidth = getDimension(R.dimen.thumbnail_width);
			int thumbHeight = getDimension(R.dimen.thumbnail_height);
		
			
			// Same halving rule as the quick view, but measured against the thumbnail dimensions;
			// e.g. 1920x1080 with a 160x160 thumbnail: 960x540 and 480x270 pass, 240x135 fails,
			// giving ratio 4 and a 480x270 buffer.
			while(bufferWidth >> downScale + 1 > thumbWidth && bufferHeight >> downScale + 1 > thumbHeight){
				downScale++;
			}
			int downScaleRatio = (int)Math.pow(2, downScale);
			
			YuvImageBuffer quickViewImageBuffer = latestQuickViewImageBuffer.downScale(downScaleRatio);
			LOG.V(TAG, "createThumbnailImageFromQuickView() - thumbWidth:" + quickViewImageBuffer.width + ", thumbHeight:" + quickViewImageBuffer.height);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The downscaled bytes are read as NV21 and re-encoded as a JPEG at quality 50, which
			// ThumbnailUtility then decodes.
			YuvImage thumbYuvImage = new YuvImage(quickViewImageBuffer.imageBytes, ImageFormat.NV21, quickViewImageBuffer.width , quickViewImageBuffer.height , null);
			thumbYuvImage.compressToJpeg(new Rect(0, 0, quickViewImageBuffer.width , quickViewImageBuffer.height), 50, out);
			byte[] thumbImgByte = out.toByteArray();
			// For 90 and 270 degrees the target width and height are swapped before they go to
			// ThumbnailUtility, e.g. 160x120 becomes 120x160; other angles leave them unchanged.
			switch(imgRotation) {
				case 90:
				case 270:
					int temp = thumbWidth;
					thumbWidth = thumbHeight;
					thumbHeight = temp;
					break;
				case 0:
				case 180:
				default:
					break;
			}
			Bitmap thumbBitmap = ThumbnailUtility.createThumbnailImage(thumbImgByte, quickViewImageBuffer.width, quickViewImageBuffer.height, thumbWidth, thumbHeight, imgRotation, quickViewImageBuffer.isMirrored);
			if(m_ThumbnailUI != null) {
				sendMessage(m_ThumbnailUI, MSG_UPDATE_THUMBNAIL_IMAGE, 0, 0, new Object[]{tagId, thumbBitmap});
			}
			else {
				LOG.W(TAG, "No ThumbnailUI component is linked, cannot create thumbnail image");
			}
			
		}
		catch(Exception ex){
			LOG.E(TAG, "createThumbnailImageFromQuickView - convert YUV to Bitmap exception");
			ex.printStackTrace();
		}
		
		
		LOG.V(TAG, "createThumbnailImageFromQuickView() - end");
	}
	
	
	// Called when component is deinitializing
	@Override
	protected void deinitializeOverride() 
	{
		if(m_GalleryBaseBitmap != null)
		{
			m_GalleryBaseBitmap.recycle();
			m_GalleryBaseBitmap = null;
		}
		// The UI link is dropped, so any later worker run finds it null and sends nothing.
		m_ThumbnailUI = null;
		// Handlers on the static MediaProvider events are removed through invokeAsync, the same
		// way initializeOverride added them.
		CameraApplication.current().invokeAsync(new Runnable() {
			@Override
			public void run() {
				MediaProvider.mediaInsertedEvent.removeHandler(m_MediaInsertedEventHandler);
			}
		});
		CameraApplication.current().invokeAsync(new Runnable() {
			@Override
			public void run() {
				MediaProvider.uriCollectedForByPassPinCodeEvent.removeHandler(m_UriCollectForByPassPinCodeEventHandler);
			}
		});
		super.deinitializeOverride();
	}
	
	
	/**
	 * Disable auto-update.
	 * @return Auto-update handle. If auto-update is disabled, return value should be hold
	 * until the handle is enabled again.
	 */
	@Override
	public final Handle disableAutoUpdate()
	{
		// Check state
		threadAccessCheck();
		// Returns null when the component is not running, so callers must check the handle.
		if(!isRunning())
		{
			LOG.E(TAG, "disableAutoUpdate() - Component is not running");
			return null;
		}
		
		// Create handle
		SessionHandle handle = new SessionHandle("DAU"); 
		// Handles are counted: auto-update stays off until every issued handle has been returned,
		// and builds already queued on the worker are removed below.
		m_DisableAutoUpdateHandles.add(handle);
		LOG.V(TAG, "disableAutoUpdate() - New handle : ", handle.hashCode());
		LOG.V(TAG, "disableAutoUpdate() - Handle count : ", m_DisableAutoUpdateHandles.size());
		
		// Remove messages
		removeAsyncMessages(MSG_CREATE_THUMBNAIL_IMAGE);
		
		// Complete
		return handle;
	}
	
	
	/**
	 * Enable auto-update.
	 * @param handle Auto-update handle.
	 */
	@Override
	public final void enableAutoUpdate(Handle handle)
	{
		// Check state
		threadAccessCheck();
		if(!isRunning())
		{
			LOG.E(TAG, "enableAutoUpdate() - Component is not running");
			return;
		}
		if(handle == null)
		{
			LOG.W(TAG, "enableAutoUpdate() - Null handle");
			return;
		}
		// Unknown or already returned handles are rejected, so returning one handle twice cannot
		// re-enable early.
		if(!m_DisableAutoUpdateHandles.remove(handle))
		{
			LOG.W(TAG, "enableAutoUpdate() - Invalid handle");
			return;
		}
		LOG.V(TAG, "enableAutoUpdate() - Handle count : ", m_DisableAutoUpdateHandles.size());
		// Only the last returned handle queues a rebuild.
		if(m_DisableAutoUpdateHandles.size() == 0)
		{
			sendAsyncMessage(MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, true);
		}
	}
	
	
	/**
	 * Get thumbnail image from pool, or create it and add it to pool.
	 * @param mediaDataRetriever Retriever of destination media file.
	 * @param fileTime File time of destination media file.
	 * @param mediaType Media type of destination file.
	 * @param mimeType MIME type of destination file.
	 * @param orientation Orientation of destination file.
	 * @return Thumbnail image
	 */
	private static synchronized Bitmap getThumbnailImageFromPool(MediaDataRetriever mediaDataRetriever, long fileTime, MediaType mediaType, String mimeType, int orientation)
	{
		// Check parameter
		if(mediaDataRetriever == null)
		{
			Debugger.printArgumentNullLog("mediaDataRetriever");
			throw new IllegalArgumentException();
		}
		// Being static synchronized, this method holds the class lock that also guards
		// addCachedThumbnailImage and removeCachedThumbnailImage.
		String filePath = mediaDataRetriever.getFilePath();
		
		LOG.V("ThumbnailController", "getThumbnailImageFromPool('", filePath, "', '", mimeType, "')");
		LOG.V("ThumbnailController", "getThumbnailImageFromPool() - File time = ", fileTime);
		LOG.V("ThumbnailController", "getThumbnailImageFromPool() - Orientation = ", orientation);
		if(filePath == null)
		{
			Debugger.printArgumentNullLog("filePath");
			return null;
		}
		
		// Find existent thumbnail image
		for(ThumbnailImageInfo thumbInfo : m_LocalThumbnailImagePool)
		{
			if(thumbInfo.filePath.equals(filePath))
			{
				// A cached entry is used only if both its path and its time match and the file
				// still exists; a time mismatch skips it.
				if(thumbInfo.fileTime != fileTime)
				{
					continue;
				}
				boolean isFileExistent;
				try
				{
					isFileExistent = new File(filePath).exists();
				}
				catch(Throwable ex)
				{
					isFileExistent = false;
					LOG.E("ThumbnailController", "getThumbnailImageFromPool() - Fail to check existence of file '" + filePath + "'");
				}
				if(isFileExistent)
				{
					// Hit: the entry moves to the head and the pooled bitmap itself is returned,
					// not a copy.
					m_LocalThumbnailImagePool.remove(thumbInfo);
					m_LocalThumbnailImagePool.addFirst(thumbInfo);
					LOG.V("ThumbnailController", "getThumbnailImageFromPool() - Use pool image directly");
					return thumbInfo.thumbnailImage;
				}
				else
				{
					LOG.W("ThumbnailController", "getThumbnailImageFromPool() - File '" + filePath + "' is not existent, return NULL");
					// File gone: the entry is recycled and removed and null is returned without
					// decoding.
					thumbInfo.thumbnailImage.recycle();
					m_LocalThumbnailImagePool.remove(thumbInfo);
					return null;
				}
			}
		}
		
		// Create thumbnail image if needed
		Bitmap thumb;
		try
		{
			LOG.V("ThumbnailController", "getThumbnailImageFromPool() - Create thumbnail image - start");
			// Zoe videos are built from the retriever; every other type is decoded from the file
			// path with the orientation.
			switch(mediaType)
			{
				case MEDIA_TYPE_ZOE_VIDEO:
					thumb = ThumbnailUtility.createZoeThumbnailImage(mediaDataRetriever);
					break;
					
				default:
					thumb = ThumbnailUtility.createThumbnailImage(filePath, mediaType, orientation);
					break;
			}
			LOG.V("ThumbnailController", "getThumbnailImageFromPool() - Create thumbnail image - end");
		}
		catch(Throwable ex)
		{
			LOG.E("ThumbnailController", "Exception occurred while creating thumbnail image", ex);
			return null;
		}
		// A decode that throws or yields nothing returns null and adds no entry.
		if(thumb == null)
		{
			LOG.E("ThumbnailController", "No thumbnail image created");
			return null;
		}
		
		// Add to pool
		while(m_LocalThumbnailImagePool.size() >= DEFAULT_POOL_SIZE)
		{
			// Evicts least recently used entries from the tail before inserting.
			ThumbnailImageInfo thumbInfo = m_LocalThumbnailImagePool.getLast();
			thumbInfo.thumbnailImage.recycle();
			m_LocalThumbnailImagePool.removeLast();
		}
		// The new bitmap is both pooled and returned, so the pool owns it and may recycle it when
		// it is evicted.
		ThumbnailImageInfo thumbInfo = new ThumbnailImageInfo(filePath, fileTime, thumb);
		m_LocalThumbnailImagePool.addFirst(thumbInfo);
		
		// Complete
		return thumb;
	}


	// Handle asynchronous message
	@Override
	protected void handleAsyncMessage(Message msg) {
		boolean bForceUpdate;

		switch (msg.what) {
			case MSG_CREATE_THUMBNAIL_IMAGE:
				// Requests are dropped during a deletion; otherwise queued duplicates are removed
				// first, so a burst of requests leads to one build.
				if (!m_IsDeletingMedia) {
					removeAsyncMessages(MSG_CREATE_THUMBNAIL_IMAGE);
					createThumbnailImage((Boolean) msg.obj);
				}
				break;
			case MSG_ON_MEDIA_INSERTED:
				onMediaInserted((Uri) msg.obj);
				break;
			case MSG_SET_KEYGUARD_LOCK:
				// obj is a force flag. Forced clears the session's saved paths and the pool URIs
				// at once; unforced without the HTC gallery clears them only when
				// isURIsNeededToClearInBypasspincode returns true; unforced with the HTC gallery
				// does nothing.
				bForceUpdate = (Boolean) msg.obj;
				if (!Util.isHtcGalleryEnabled(getCameraActivity()) && !bForceUpdate)
				{
					if(isURIsNeededToClearInBypasspincode(m_ThumbnailImagePool.getSavedUrisWhenKeyGuardLocked()))
					{
						LOG.V(TAG , "Google Photos - clear");
						m_SavedFilePathsWhenKeyguardLocked.clear();
						m_ThumbnailImagePool.clearUri();
					}
				}
				else if(bForceUpdate)
				{
					LOG.V(TAG , "MSG_SET_KEYGUARD_LOCK - clear");
					m_SavedFilePathsWhenKeyguardLocked.clear();
					m_ThumbnailImagePool.clearUri();
				}
				break;
			case MSG_ADD_SAVEDFILE_WHEN_KEYGUARD_LOCKED:
				// Paths arrive from onMediaFileSaved and leave through removeCachedThumbnailImage;
				// only this thread edits the list.
				m_SavedFilePathsWhenKeyguardLocked.addLast((String)msg.obj);
				break;
			case MSG_DELETE_SAVEDFILE_WHEN_KEYGUARD_LOCKED:
				m_SavedFilePathsWhenKeyguardLocked.remove((String)msg.obj);
				break;
			case MSG_CREATE_QUICK_VIEW_IMAGE:
				YuvImageBuffer quickViewImageBuffer = (YuvImageBuffer)msg.obj;
				createQuickViewImage(quickViewImageBuffer);
				break;
			case MSG_CREATE_THUMBNAIL_IMAGE_FROM_LATEST_QUICK_VIEW:
				YuvImageBuffer quickViewImageBuffer2 = (YuvImageBuffer) msg.obj;
				// Only the newest quick-view buffer is used: queued older requests are removed
				// before the build.
				removeAsyncMessages(MSG_CREATE_THUMBNAIL_IMAGE_FROM_LATEST_QUICK_VIEW);
				createThumbnailImageFromQuickView(quickViewImageBuffer2);
				break;
			default:
				super.handleAsyncMessage(msg);
				break;
		}
	}

    /**
     * Reports whether ThumbnailSQLProvider finds the ids of the given URIs in the platform
     * external files table; null or empty input, or any exception, yields false.
     */
    public boolean isUruInContentProvider(LinkedList<Uri> uris)
    {
        boolean bNeededToClear = false;
        ContentProviderClient contentProviderClient = null;
        Uri urlForContentProviderClient = null;
        try
        {
            if(uris!=null&&uris.size()>0)
            {
                LinkedList<Long> intUris = Util.extractUriNumber(uris);
                // Builds an id list clause; e.g. URIs ending in 12 and 15 give ' in (12,15)', with
                // setLength removing the trailing comma.
                StringBuffer whereClause = new StringBuffer(" in (");
                for (Long u : intUris) {
                    whereClause.append(u.toString() + ",");
                }
                whereClause.setLength(whereClause.length() - 1);
                whereClause.append(")");
                LOG.V(TAG, "isUruInContentProvider() conditions:" + whereClause.toString());

                Uri uri =android.provider.MediaStore.Files.getContentUri("external");
                urlForContentProviderClient = uri;
                contentProviderClient = getCameraActivity().getContentResolver().acquireUnstableContentProviderClient(urlForContentProviderClient);
                bNeededToClear = ThumbnailSQLProvider.IsURIsInThumbnailContentProvider(getCameraActivity(), contentProviderClient, uri, whereClause.toString());
				return bNeededToClear;
            }
            else {
                LOG.V(TAG, "isUruInContentProvider() uris:null");
            }
        }
        catch(Exception ex)
        {
            LOG.W(TAG, "isUruInContentProvider() Exception" + ex.getMessage());
        }
        finally
        {
            if(contentProviderClient!= null)
            {
                // The unstable client is released on every path, including the early return.
                contentProviderClient.release();
            }
        }

        LOG.V(TAG, "isUruInContentProvider():" + bNeededToClear);
		return bNeededToClear;
    }


	/**
	 * Same query as isUruInContentProvider, but the answer is inverted and true means clear; null
	 * or empty input, or any exception, still yields false, so nothing is cleared then.
	 */
	private boolean isURIsNeededToClearInBypasspincode(LinkedList<Uri> uris)
	{
		boolean bNeededToClear = false;
		ContentProviderClient contentProviderClient = null;
		Uri urlForContentProviderClient = null;
		try
		{
			if(uris!=null&&uris.size()>0)
			{
				LinkedList<Long> intUris = Util.extractUriNumber(uris);
				StringBuffer whereClause = new StringBuffer(" in (");
				for (Long u : intUris) {
					whereClause.append(u.toString() + ",");
				}
				whereClause.setLength(whereClause.length() - 1);
				whereClause.append(")");
				LOG.V(TAG, "conditions:" + whereClause.toString());

				Uri uri =android.provider.MediaStore.Files.getContentUri("external");
				urlForContentProviderClient = uri;
				contentProviderClient = getCameraActivity().getContentResolver().acquireUnstableContentProviderClient(urlForContentProviderClient);
				bNeededToClear = ThumbnailSQLProvider.IsURIsInThumbnailContentProvider(getCameraActivity(), contentProviderClient, uri, whereClause.toString());
				bNeededToClear = !bNeededToClear;
				return bNeededToClear;
			}
			else {
				LOG.V(TAG, "uris:null");
			}
		}
		catch(Exception ex)
		{
			LOG.W(TAG, "Exception" + ex.getMessage());
		}
		finally
		{
			if(contentProviderClient!= null)
			{
				// Released on every path, including the early return.
				contentProviderClient.release();
			}
		}

		LOG.V(TAG, "isURIsNeededToClearInBypasspincode():" + bNeededToClear);
		return bNeededToClear;
	}
	
	
	// Handle message
	@Override
	protected void handleMessage(Message msg)
	{
		// Handle message
		switch(msg.what)
		{
			case MSG_CREATE_THUMBNAIL_IMAGE:
				// Send to worker thread
				if(!isWorkerThreadRunning())
				{
					// If the worker thread is not running yet, the message is sent to this handler
					// again with 100 as its final argument and the method returns, so the request
					// is kept rather than dropped.
					sendMessage(this, MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, msg.obj, 100);
					return;
				}
				
				// Check enable state of auto-update
				if(m_DisableAutoUpdateHandles.size() == 0)
				{
					// The original obj is not forwarded; the worker always gets true and therefore
					// sends its result to the UI.
					sendAsyncMessage(MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, true);
				}
				else
				{
					LOG.W(TAG, "Auto-update is disabled");
				}
				break;
			
			case MSG_ADD_NEW_MEDIA:
				// Clears both cached records and requests a rebuild, which then queries the media
				// store.
				clearCachedMediaInfo(true);
				break;
			case MSG_SET_KEYGUARD_LOCK:
				// Keyguard changes go to the worker with their force flag and arguments, since
				// handling them may query the content provider.
				sendAsyncMessage(MSG_SET_KEYGUARD_LOCK, msg.arg1, msg.arg2, msg.obj);
				break;
			case MSG_CREATE_QUICK_VIEW_IMAGE:
				// Quick-view requests wait for the worker thread the same way as thumbnail
				// requests.
				if(!isWorkerThreadRunning()) {
					sendMessage(this, MSG_CREATE_QUICK_VIEW_IMAGE, 0, 0, msg.obj, 100);
					return;
				}
				sendAsyncMessage(MSG_CREATE_QUICK_VIEW_IMAGE, 0, 0, msg.obj);
				break;
			case MSG_CREATE_THUMBNAIL_IMAGE_FROM_LATEST_QUICK_VIEW:
				if(!isWorkerThreadRunning()) {
					sendMessage(this, MSG_CREATE_THUMBNAIL_IMAGE_FROM_LATEST_QUICK_VIEW, 0, 0, msg.obj, 100);
					return;
				}
				// Quick-view thumbnails are also suppressed while auto-update is disabled.
				if(m_DisableAutoUpdateHandles.size() == 0) {
						sendAsyncMessage(MSG_CREATE_THUMBNAIL_IMAGE_FROM_LATEST_QUICK_VIEW, 0, 0, msg.obj);
				}
				else {
					LOG.W(TAG, "Auto-update is disabled");
				}
				break;
				
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	
	// Called when component is initializing
	@Override
	protected void initializeOverride()
	{
		// Call super
		super.initializeOverride();
		
		// Get camera thread
		CameraThread cameraThread = getCameraThread();
		
		// Get file writer
		IMediaFileWriter mediaFileWriter = this.getComponent(IMediaFileWriter.class);
		
		// Get thumbnail pool
		m_ThumbnailImagePool = this.getComponent(IThumbnailImagePool.class);
		
		// Add camera thread event handlers
		cameraThread.captureCanceledEvent.addHandler(new EventHandler<CaptureEventArgs>()
		{
			@Override
			public void onEventReceived(Event<CaptureEventArgs> event, Object sender, CaptureEventArgs e) 
			{
				synchronized (ThumbnailController.this) 
				{
					// Canceled capture: quick view is reset, and if the handle was tracked and was
					// the last one, completion goes to the UI.
					setQuickViewState(false);
					if (m_OnGoingCaptures.remove(e.captureHandle))
					{
						if (m_ThumbnailUI != null && m_OnGoingCaptures.size() == 0 && !m_IsDeletingMedia)
						{
							sendMessage(m_ThumbnailUI, MSG_COMPLETE_CAPTURING);
						}
					}
				}
			}
		});
		cameraThread.captureFailedEvent.addHandler(new EventHandler<CaptureEventArgs>()
		{
			@Override
			public void onEventReceived(Event<CaptureEventArgs> event, Object sender, CaptureEventArgs e)
			{
				// Failure is handled the same way as cancellation, in onMediaCaptureFailed.
				onMediaCaptureFailed(e.captureHandle);
			}
		});
		cameraThread.captureStartingEvent.addHandler(new EventHandler<CaptureEventArgs>() 
		{
			@Override
			public void onEventReceived(Event<CaptureEventArgs> event, Object sender, CaptureEventArgs e) 
			{
				onMediaCaptureStarted(e.captureHandle);
			}
		});
		
		cameraThread.deletingLatestMediaEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e) 
			{
				// Set before taking the lock; the UI leaves capturing state only when no capture
				// is in flight.
				m_IsDeletingMedia = true;
				synchronized (ThumbnailController.this) 
				{
					if (m_ThumbnailUI != null && m_OnGoingCaptures.size() == 0)
					{
						sendMessage(m_ThumbnailUI, MSG_SET_CAPTURING_STATE, 0, 0, false);
					}
				}
			}
		});
		cameraThread.mediaDeletedEvent.addHandler(new EventHandler<MediaEventArgs>()
		{
			@Override
			public void onEventReceived(Event<MediaEventArgs> event, Object sender, MediaEventArgs e)
			{
				// Check last media information
				synchronized(ThumbnailController.this)
				{
					// An unknown current URI, or one equal to the deleted media, clears both
					// records without a rebuild; the rebuild waits for isLastMedia.
					if(m_LastMediaInfo.contentUri == null)
					{
						LOG.W(TAG, "Unknown media is deleted, clear cache");
						clearCachedMediaInfo(false);
					}
					else if(m_LastMediaInfo.contentUri.equals(e.contentUri))
					{
						LOG.W(TAG, "Latest media is deleted, clear cache");
						clearCachedMediaInfo(false);
					}
				}
				if (e.isLastMedia)
				{
					// Remove cached thumbnail image
					if(e.filePath != null)
					{
						// The deleted file's pooled bitmap and its entry in the saved-path list
						// are removed.
						removeCachedThumbnailImage(e.filePath.getFullPath());
					}
					
					// Add new media if needed
					m_IsDeletingMedia = false;
					// The deletion is over: the flag is cleared so the queued build is not dropped
					// by handleAsyncMessage.
					if(m_DisableAutoUpdateHandles.size() == 0)
					{
						sendAsyncMessage(MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, true);
					}
					else
					{
						LOG.W(TAG, "Auto-update is disabled");
					}
				}
			}
		});
		
		
		// Add file writer event handlers
		if(mediaFileWriter != null)
		{
			mediaFileWriter.addEventHandler(IMediaFileWriter.EVENT_MEDIA_FILE_SAVED, new com.htc.camera2.base.EventHandler<MediaSaveEventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e) 
				{
					onMediaFileSaved(e);
				}
			});
			mediaFileWriter.addEventHandler(IMediaFileWriter.EVENT_MEDIA_SAVED, new com.htc.camera2.base.EventHandler<MediaSaveEventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e) 
				{
					onMediaSaved(e);
				}
			});
			mediaFileWriter.addEventHandler(IMediaFileWriter.EVENT_MEDIA_SAVE_FAILED, new com.htc.camera2.base.EventHandler<MediaSaveEventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e) 
				{
					onMediaSaveFailed(e);
				}
			});
		}
		else
		{
			// Without a writer, the save events never arrive, so thumbnails follow only
			// camera-thread and media-store events.
			LOG.E(TAG, "initializeOverride() - No IMediaFileWriter interface");
		}
		cameraThread.videoThumbnailCreatedEvent.addHandler(new EventHandler<ThumbnailEventArgs>()
		{
			@Override
			public void onEventReceived(Event<ThumbnailEventArgs> event, Object sender, ThumbnailEventArgs e) 
			{
				synchronized(ThumbnailController.this)
				{
					LOG.V(TAG, "Video thumbnail created : Path = " + e.filePath.getFullPath());
					// Replaces the recorded-video thumbnail: the old copy is recycled and an
					// RGB_565 copy of the new one kept; a null image or a failed copy leaves null,
					// so createThumbnailImage decodes the video instead.
					if(m_LatestRecordedVideoThumb != null)
					{
						m_LatestRecordedVideoThumb.recycle();
					}
					m_LatestRecordedVideoPath = e.filePath;
					try
					{
						if(e.thumbnailImage != null)
						{
							m_LatestRecordedVideoThumb = e.thumbnailImage.copy(Bitmap.Config.RGB_565, false);
						}
						else
						{
							m_LatestRecordedVideoThumb = null;
						}
					}
					catch(Throwable ex)
					{
						m_LatestRecordedVideoThumb = null;
						LOG.E(TAG, "Error copying video thumbnail image", ex);
					}
				}
			}
		});
		cameraThread.quickViewBufferCreatedEvent.addHandler(new EventHandler<QuickViewEventArgs>() 
		{
			@Override
			public void onEventReceived(Event<QuickViewEventArgs> event, Object sender, QuickViewEventArgs e) 
			{
				synchronized(ThumbnailController.this)
				{
					if (e.imageBuffer != null)
					{
						LOG.V(TAG, "QuickView buffer created : tagId = " + e.imageBuffer.tagId);
						m_LatestQuickViewImageBuffer = e.imageBuffer;
						
						// Only a buffer with bytes turns quick view on, but every non-null buffer
						// also queues a thumbnail build, which returns early when the bytes are
						// missing.
						if (e.imageBuffer.imageBytes != null)
						{
							setQuickViewState(true);
						}
						sendAsyncMessage(MSG_CREATE_THUMBNAIL_IMAGE_FROM_LATEST_QUICK_VIEW, 0, 0, e.imageBuffer);						
					}
				}
			}
		});		
		
		CameraApplication.current().invokeAsync(new Runnable() {
			@Override
			public void run() {
				// Media-store handlers are attached through invokeAsync and removed the same way
				// in deinitializeOverride.
				MediaProvider.mediaInsertedEvent.addHandler(m_MediaInsertedEventHandler);
			}
		} );
		CameraApplication.current().invokeAsync(new Runnable() {
			@Override
			public void run() {
				MediaProvider.uriCollectedForByPassPinCodeEvent.addHandler(m_UriCollectForByPassPinCodeEventHandler);
			}
		} );
	}


	/**
	 * True for names made of four characters, four digits, then _BURST, _SELFIE or _ZOE followed
	 * by digits, or _ZOEVIDEO, then any extension (e.g. 'IMAG0001_BURST002.jpg'), and for ZOE_
	 * plus four digits with a .jpg or .jpeg extension in any letter case; a null path gives false.
	 */
	private boolean isIngorableFile(Path filePath) {
		
		if(filePath != null && (filePath.fileName.matches("^.{4}\\d{4}_BURST\\d+\\..+$") 
				|| filePath.fileName.matches("^.{4}\\d{4}_SELFIE\\d+\\..+$")
				|| filePath.fileName.matches("^.{4}\\d{4}_ZOE((\\d+)|VIDEO)\\..+$")))
		{
			return true;
		}
		
		// ZOE image file
		if(filePath != null && filePath.fileName.matches("^ZOE_\\d{4}\\.[jJ][pP][eE]?[gG]$")){
			return true;
		}
		
		return false;
	}


	void link(ThumbnailUI thumbnailUI){
		// Must be called before any result can reach the UI; until then createThumbnailImage
		// returns early.
		m_ThumbnailUI = thumbnailUI;
	}
	
	
	/**
	 * Called when capturing of still image/video failed.
	 * @param handle Capture handle.
	 */
	private void onMediaCaptureFailed(CaptureHandle handle)
	{
		synchronized (this) 
		{
			// Quick view is reset before the capture is untracked; completion is reported only
			// when the failed handle was tracked and was the last.
			setQuickViewState(false);
			if (m_OnGoingCaptures.remove(handle))
			{
				if (m_ThumbnailUI != null && m_OnGoingCaptures.size() == 0 && !m_IsDeletingMedia)
				{
					sendMessage(m_ThumbnailUI, MSG_COMPLETE_CAPTURING);
				}
			}
		}
	}
	
	
	/**
	 * Called when capturing of still image/video started.
	 * @param handle Capture handle.
	 */
	private void onMediaCaptureStarted(CaptureHandle handle)
	{
		synchronized (this) 
		{
			m_OnGoingCaptures.add(handle);
			// Only the first capture in flight switches the UI to capturing state; the flag sent
			// is true in Photo mode and false otherwise.
			if (m_ThumbnailUI != null && m_OnGoingCaptures.size() == 1)
			{
				sendMessage(m_ThumbnailUI, MSG_SET_CAPTURING_STATE, 0, 0, handle.cameraMode == CameraMode.Photo);
			}
		}
	}
	
	
	/**
	 * Called by IMediaFileWriter interface when media file saved.
	 * @param e Message arguments.
	 */
	private void onMediaFileSaved(MediaSaveEventArgs e)
	{
		if(e == null)
		{
			return;
		}
		if(e.mediaInfo != null && e.mediaInfo.filePath != null)
		{
			// Every saved path goes to the worker's session list, even for files ignored below and
			// whether or not the HTC gallery is enabled.
			sendAsyncMessage(MSG_ADD_SAVEDFILE_WHEN_KEYGUARD_LOCKED, 0, 0, e.mediaInfo.getFullPath());
		}
		if(e.mediaInfo != null)
		{
			// Dump log
			LOG.V(TAG, "onMediaFileSaved() - Media : ", e.mediaInfo, ", taken time : ", e.mediaInfo.takenTime);
			
			// Check file path
			if(isIngorableFile(e.mediaInfo.filePath))
			{
				LOG.V(TAG, "onMediaFileSaved() - Ignore burst and Zoe files, file path is '" + e.mediaInfo.filePath + "'");
				return;
			}
			
			// Check last media
			synchronized(this)
			{

				// Without the HTC gallery only the path is recorded here.
				if(!Util.isHtcGalleryEnabled(getCameraActivity()))
					return;
				
				
				
				// Media that is not newer is ignored: e.g. a saved time of 900 against an incoming
				// 800 returns, as does an equal time whose path does not sort after the saved one.
				if(m_LastSavedMediaInfo.takenTime > e.mediaInfo.takenTime || (m_LastSavedMediaInfo.takenTime == e.mediaInfo.takenTime && m_LastSavedMediaInfo.filePath != null && m_LastSavedMediaInfo.filePath.compareTo(e.mediaInfo.filePath) >= 0))
				{
					LOG.V(TAG, "onMediaFileSaved() - Last saved media : ", m_LastSavedMediaInfo, ", taken time : ", m_LastSavedMediaInfo.takenTime);
					return;
				}
				m_LastSavedMediaInfo.copyFrom(e.mediaInfo);
				// With no thumbnail built yet, no rebuild is queued here.
				if(m_LastMediaInfo.filePath == null)
				{
					return;
				}
			}
			
			// Start update timer
			if(m_DisableAutoUpdateHandles.size() == 0)
			{
				sendAsyncMessage(MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, true);
			}
			
		}
	}
	
	
	/**
	 * Called when Android cantent of media inserted.
	 * @param uri URI of media.
	 */
	private void onMediaInserted(Uri uri)
	{
		// Check if inserted media is already the cached media
		synchronized(this)
		{
			// An insert whose URI is already known as shown or saved changes nothing.
			if((m_LastMediaInfo.contentUri != null && m_LastMediaInfo.contentUri.equals(uri)) || (m_LastSavedMediaInfo.contentUri != null && m_LastSavedMediaInfo.contentUri.equals(uri)))
			{
				return;
			}
			LOG.V(TAG, "onMediaInserted() - Media store content change, update thumbnail image");
			// Clearing the shown URI and path forces createThumbnailImage, run here directly on
			// the worker thread, to query the media store.
			m_LastMediaInfo.contentUri = null;
			m_LastMediaInfo.filePath = null;
		}
		
		// Re-create thumbnail image
		createThumbnailImage(true);
	}
	
	
	/**
	 * Called by IMediaFileWriter interface when media saved.
	 * @param e Message arguments.
	 */
	private void onMediaSaved(MediaSaveEventArgs e)
	{
		if(e == null)
		{
			return;
		}
		if(e.isLastMediaInCapture)
		{
			// complete capturing task
			synchronized (ThumbnailController.this) 
			{
				if (e.captureHandle != null)
				{
					// The capture handle is dropped only with the capture's last media, so
					// multi-file captures stay in flight until then; completion is then reported
					// by addNewMedia or by the thumbnail build.
					m_OnGoingCaptures.remove(e.captureHandle);	
				}
			}
		}
		addNewMedia(e.mediaInfo);
		// Quick view ends once the media is saved.
		setQuickViewState(false);
	}
	
	
	/**
	 * Called by IMediaFileWriter interface when fail to save media.
	 * @param e Message arguments.
	 */
	private void onMediaSaveFailed(MediaSaveEventArgs e)
	{
		// Check information of latest media
		boolean isLastMedia = (e != null && e.isLastMediaInCapture);
		// True when the failed file is the one recorded as newest saved, so the cached record
		// points at a file that failed to save.
		boolean isPrevSavingFile = (e != null && e.mediaInfo != null && m_LastSavedMediaInfo.filePath != null && m_LastSavedMediaInfo.filePath.equals(e.mediaInfo.filePath));
		// Handled only with no event, with the capture's last media, or with a failure of the
		// newest saved file; any other failure is ignored.
		if((e == null || isLastMedia || isPrevSavingFile))
		{
			synchronized(this)
			{
				// complete capturing task
				if (e != null)
				{
					if (e.captureHandle == null)
					{
						// An event without a handle stops here without reporting completion.
						return;
					}
					if(isPrevSavingFile)
					{
						LOG.W(TAG, "onMediaSaveFailed() - Fail to save media, update thumbnail image");
						m_OnGoingCaptures.remove(e.captureHandle);
						// Refresh thumbnail image
						clearCachedMediaInfo(true);
					}
					else
					{
						// An untracked handle stops here, so completion is not reported twice.
						if (!m_OnGoingCaptures.remove(e.captureHandle))
						{
							return;
						}
					}
				}
				// Also reached with a null event, which only reports completion.
				if (m_ThumbnailUI != null && m_OnGoingCaptures.size() == 0 && !m_IsDeletingMedia)
				{
					sendMessage(m_ThumbnailUI, MSG_COMPLETE_CAPTURING);
				}
			}
		}
	}
	
	
	/**
	 * Remove cached thumbnail image.
	 * @param filePath Path of target file.
	 * @return True if thumbnail image successfully removed.
	 */
	public boolean removeCachedThumbnailImage(String filePath)
	{
		// Check parameter
		if(filePath == null)
		{
			Debugger.printArgumentNullLog("filePath");
			return false;
		}
		
		// Remove thumbnail image
		LOG.V(TAG, "removeCachedThumbnailImage('", filePath, "')");
		// The path also leaves the session's saved list, through the worker.
		sendAsyncMessage(MSG_DELETE_SAVEDFILE_WHEN_KEYGUARD_LOCKED, 0, 0, filePath);
		synchronized(ThumbnailController.class)
		{
			for(ThumbnailImageInfo thumbInfo : m_LocalThumbnailImagePool)
			{
				// Only the first matching entry is removed and recycled and true returned; with no
				// match the result is false.
				if(thumbInfo.filePath.equals(filePath))
				{
					m_LocalThumbnailImagePool.remove(thumbInfo);
					thumbInfo.thumbnailImage.recycle();
					return true;
				}
			}
		}
		
		// Complete
		return false;
	}
	
	
	@Override
	public void ignoreCapture(CaptureHandle handle)
	{
		if(handle != null)
		{
			synchronized(this)
			{
				// Stops tracking the capture without any thumbnail work; completion follows if it
				// was the last one.
				if(m_OnGoingCaptures.remove(handle))
				{
					if(m_ThumbnailUI != null && m_OnGoingCaptures.size() == 0 && !m_IsDeletingMedia)
					{
						sendMessage(m_ThumbnailUI, MSG_COMPLETE_CAPTURING);
					}	
				}
			}
		}
	}
	
	// Determine whether or not the component is supported.
	public static final boolean isSupported(HTCCamera cameraActivity)
	{
		// Not supported in service mode.
		return !cameraActivity.isServiceMode();
		
	}
	
	
	/**
	 * Update thumbnail image directly.
	 * @param mediaInfo Information of media file that corresponding to the input thumbnail image.
	 * @param thumb Thumbnail image or NULL.
	 * @return True if request of updating thumbnail image successfully sent, whenther updating process successfully finished or not.
	 */
	@Override
	public final boolean updateThumbnailImageDirectly(MediaInfo mediaInfo, Bitmap thumb)
	{
		// Check state
		threadAccessCheck();
		// Must run on the owning thread and while the component is running; otherwise false is
		// returned and nothing is sent.
		if(!isRunning())
		{
			LOG.E(TAG, "updateThumbnailImageDirectly() - Component is not running");
			return false;
		}
		LOG.V(TAG, "updateThumbnailImageDirectly()");
		if(mediaInfo == null || mediaInfo.filePath == null)
		{
			// Missing info or path becomes an empty MediaInfo without a bitmap, so the UI receives
			// info with a null path and no image.
			mediaInfo = new MediaInfo(null, null);
			thumb = null;
		}
		
		// Compose gallery bitmap
		Bitmap galleryImage;
		// The caller keeps thumb; only the copy is sent or recycled.
		galleryImage = composeGalleryImage(thumb);
		
		// Send to UI
		if(m_ThumbnailUI != null)
		{
			sendMessage(m_ThumbnailUI, MSG_CREATE_THUMBNAIL_IMAGE, 0, 0, new Object[]{mediaInfo, galleryImage});
			return true;
		}
		LOG.E(TAG, "updateThumbnailImageDirectly() - No UI");
		// With no UI the copy has no owner, so it is recycled here.
		if(galleryImage != null)
		{
			galleryImage.recycle();
		}
		return false;
	}

	/**
	 * Update mHasPermission
	 * @param hasPermission Whether the permission is granted.
	 */
	public void triggerPermission(boolean hasPermission) {
		// False makes createThumbnailImage return before any work; true lets later builds run
		// again.
		mHasPermission = hasPermission;
	}
	
	public QuickViewInfo getQuickViewInfo() {
		
		// Builds the image on the calling thread from the latest buffer; once
		// setQuickViewState(false) has dropped the buffer, an empty QuickViewInfo comes back.
		return createQuickViewImage(m_LatestQuickViewImageBuffer);
	}
	
	public void setQuickViewState(boolean isNeed) {
		
		m_IsQuickViewNeeded = isNeed;
		LOG.V(TAG, String.format("setQuickViewState(%s)", m_IsQuickViewNeeded));
		// Turning quick view off also drops the buffer; builds, saves, failures and cancels all do
		// this.
		if(!isNeed) {
			m_LatestQuickViewImageBuffer = null;
		}
	}
	
	public boolean isQuickViewNeeded(){
		return m_IsQuickViewNeeded;
	}
	
}
