package com.htc.camera2;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.imaging.QuickViewImageType;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.ImageMediaInfo;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IViewfinder;
import com.htc.camera2.viewer.Viewer;

import java.io.File;
import java.util.LinkedList;

/**
 * HTC Camera
 */
public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{
	// Public events
	/**
	 * Event raised when activity is going to finish itself.
	 */
	public static final EventKey<EventArgs> EVENT_SELF_FINISHING = new EventKey<>("SelfFinishing", EventArgs.class, HTCCamera.class);
	
	
	
	// Public properties
	/**
	 * Read-only property for state of camera preview. (Default value: {@link CameraPreviewState#STOPPED})
	 */
	public static final PropertyKey<CameraPreviewState> PROPERTY_CAMERA_PREVIEW_STATE = new PropertyKey<>("CameraPreviewState", CameraPreviewState.class, HTCCamera.class, CameraPreviewState.STOPPED);
	/**
	 * Read-only property for whether camera is open or not. (Default value: false)
	 */
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_OPEN = new PropertyKey<>("IsCameraOpen", Boolean.class, HTCCamera.class, false);
	/**
	 * Read-only property for whether camera thread is running or not. (Default value: false)
	 */
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_RUNNING = new PropertyKey<>("IsCameraThreadRunning", Boolean.class, HTCCamera.class, false);
	
	
	// Public properties
	/**
	 * Camera API used currently.
	 */
	public final Property<CameraAPI> cameraAPI;
	/**
	 * Capture session type used currently.
	 */
	public final Property<CaptureSessionType> captureSessionType;
	/**
	 * Camera mode in use.
	 */
	public final Property<CameraMode> cameraMode;
	/**
	 * Camera type in use.
	 */
	public final Property<CameraType> cameraType;
	/**
	 * Whether activity is paused or not.
	 */
	public final Property<Boolean> isActivityPaused;
	/**
	 * Whether activity is pausing or not.
	 */
	public final Property<Boolean> isActivityPausing;
	/**
	 * Whether camera thread is running or not.
	 */
	@Deprecated
	public final Property<Boolean> isCameraThreadRunning;
	/**
	 * Whether self-timer is started or not.
	 */
	public final Property<Boolean> isSelfTimerStarted;
	/**
	 * Rotation.
	 */
	public final Property<UIRotation> rotation;

	private CameraThread mCameraThread = null;
	private CameraStartMode mStartMode;
	private Viewer mViewer;
	private IViewfinder mViewfinder;
	private UIComponentManager mComponentManager;
	private IThumbnailImagePool mThumbnailImagePool;
	private ICaptureUIBlockManager mCaptureUIBlockManager;
	private ICaptureModeManager mCaptureModeManager;
	private final Object mPropertyOwnerKey;
	private boolean mAlbumStartedSuccess;
	private boolean mHideKeyguardWhenEnterAlbum;
	private boolean mHasToClearThumbnail;


	/**
	 * This passes an empty list, so the secure and bypass paths are never taken.
	 */
	public final boolean startAlbum(Intent intent, MediaInfo mediaInfo)
	{
		LinkedList<Long> uriNumber = new LinkedList<Long>();
		return startAlbum(intent, mediaInfo, uriNumber);
	}

	public final boolean startAlbum(Intent intent, MediaInfo mediaInfo, LinkedList<Long> uriNumber)
	{
		// uriNumber must not be null, because it is dereferenced here before any check. An empty
		// list means no secure or bypass handling.
		LOG.V("HTCCamera", "uriNumber size:" + uriNumber.size());
		LOG.V("HTCCamera", "isKeyguardLocked():" + isKeyguardLocked());
		// Check Intent instance
		if (intent == null)
		{
			LOG.E("HTCCamera", "startAlbum() - No intent specified");
			return false;
		}
		// Check thread
		this.threadAccessCheck();
		
		// The capture UI stays blocked for the whole start. This method releases the handle only
		// in the catch block and where mediaInfo has no content URI; every other path returns with
		// it still held.
		Handle blockHandle = this.mCaptureUIBlockManager.blockCaptureUI("Starting album", 0);
		try
		{
		
		if(!Util.isHtcGalleryEnabled(this)){
			LOG.V("HTCCamera", "Google Photos path");
			if(mediaInfo != null && mediaInfo.contentUri != null)
			{
				// A non-empty id list opens the album in secure mode over the keyguard, limited to
				// these ids. It also keeps the thumbnail from being cleared.
				if(uriNumber != null && uriNumber.size()>0){
					mHideKeyguardWhenEnterAlbum = true;
					mHasToClearThumbnail = false;
					LOG.V("HTCCamera", "mHideKeyguardWhenEnterAlbum=true,mHasToClearThumbnail=false");
					
					int size = uriNumber.size();
					long[] uris = new long[size];
					for (int i = 0; i < size; i++)
					{
						uris[i] = uriNumber.get(i);
						LOG.V("HTCCamera", "uri:"+uris[i]);
					}
					
					intent.putExtra("com.google.android.apps.photos.api.secure_mode", true);
					intent.putExtra("com.google.android.apps.photos.api.secure_mode_ids", uris);
				}
				
				LOG.V("HTCCamera", "startAlbum() - mediaInfo.contentUri:" + mediaInfo.contentUri);
				intent.setData(mediaInfo.contentUri);
				intent.setAction("com.android.camera.action.REVIEW");
			}else{
				// When mediaInfo is null, the generic images collection is opened instead of one
				// item.
				if (mediaInfo != null) 
				{
					LOG.W("HTCCamera", "startAlbum() - mediaInfo.contentUri:null");
					mCaptureUIBlockManager.unblockCaptureUI(blockHandle);
				}
				else
				{
					LOG.W("HTCCamera", "startAlbum() - No media information");
				}

				intent.setAction("android.intent.action.VIEW");
				intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}
			// This is set before startActivity, so a launch failure is reset to false in the
			// catch.
			mAlbumStartedSuccess = true;
			intent.setPackage("com.google.android.apps.photos");
			startActivity(intent);
		}
		else 
		{
			LOG.V("HTCCamera", "hTC Gallery path");
			// Add mediaInfo information into intent
			String action = intent.getAction();
			// Returning to the album happens only when the camera was started from it and the
			// intent carried no action. Any caller-supplied action clears it (see the else branch
			// below).
			boolean returnToAlbum = ( mStartMode == CameraStartMode.Album );
			LOG.V("HTCCamera", "action name:" + action);
			if(uriNumber != null && uriNumber.size()>0){
				// Among the bypass actions, only the selfie and continuous-shot ones are kept as
				// given. Any other action, or none, becomes the photo bypass action.
				if (action == null ||
			            (!action.equals("com.htc.album.action.VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE") && 
			                    !action.equals("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE") ))
			        action = "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE";
			     mHideKeyguardWhenEnterAlbum = true;
			     mHasToClearThumbnail = false;
			     LOG.V("HTCCamera", "mHideKeyguardWhenEnterAlbum=true,mHasToClearThumbnail=false");
			     LOG.V("HTCCamera", "action name:" + action);
			     intent.setAction(action);
			}else if (action == null || action.length() == 0)
			{
				action = returnToAlbum ? "FROM_CAMERA" : "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA";
				LOG.V("HTCCamera", "action name:" + action);
				LOG.V("HTCCamera", "action name:" + action);
				intent.setAction(action);
			}else{	returnToAlbum = false; LOG.V("HTCCamera", "action name:" + action);		}
	
			// capture_mode is only added for Photo and Video; other modes add nothing.
			if (!returnToAlbum)
			{
				switch (cameraMode.getValue())
				{
					case Photo:
						intent.putExtra("capture_mode", "camera");
						break;
					case Video:
						intent.putExtra("capture_mode", "comcorder");
						break;
				}
			}
			intent.putExtra("preview_mode", "filmstrip");
			intent.putExtra("camera_orientation", this.rotation.getValue().deviceOrientation);
			
			// The action is never null here, because every branch above assigns one when it was
			// missing. A caller-supplied bypass action with an empty uriNumber yields an empty
			// media_id_list.
			if (action.equals("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE") ||
					action.equals("com.htc.album.action.VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE") ||
					action.equals("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE")) 
			{
				int size = uriNumber.size();
				long[] uris = new long[size];
				for (int i = 0; i < size; i++) {
					uris[i] = uriNumber.get(i);
				}
				intent.putExtra("media_id_list", uris);
			}
			
			if (mediaInfo != null)
			{
				// Set data URI and MIME type
				String mimeType;
				if (mediaInfo.fileFormat != null)
					mimeType = mediaInfo.fileFormat.mimeType;
				else
					mimeType = FileFormat.Jpeg.mimeType;
				// Without a content URI, the JPEG MIME type is used whatever the file format is.
				if (mediaInfo.contentUri == null)
					mimeType = FileFormat.Jpeg.mimeType;
				intent.setDataAndType(mediaInfo.contentUri, mimeType);
				
				// Add file path
				LOG.V("HTCCamera", "startAlbum() - File path = '", mediaInfo.filePath, "'");
				intent.putExtra("camera_last_file_path", mediaInfo.getFullPath());
				
				// Add MIME type
				LOG.V("HTCCamera", "startAlbum() - MIME type = '", mimeType, "'");
				intent.putExtra("camera_last_file_mime", mimeType);
				
				// Add orientation
				if (!mediaInfo.isVideo()) 
				{
					LOG.V("HTCCamera", "startAlbum() - Photo orientation = '", mediaInfo.orientation, "'");
					intent.putExtra("quick_view_orientation", mediaInfo.orientation);
				}
				
				// Add image size
				if (mediaInfo instanceof ImageMediaInfo)
				{
					Size pixelSize = ((ImageMediaInfo)mediaInfo).pixelSize;
					if (pixelSize != null && !pixelSize.isEmpty()) 
					{
						LOG.V("HTCCamera", "startAlbum() - Image pixel size : ", pixelSize);
						intent.putExtra("bitmap_srcW", pixelSize.width);
						intent.putExtra("bitmap_srcH", pixelSize.height);
					} 
					else
						LOG.V("HTCCamera", "startAlbum() - No image pixel size");
				}
				
				// Add thumbnail image
				Bitmap thumb = (this.mThumbnailImagePool!=null ? this.mThumbnailImagePool.getThumbnailImage(mediaInfo.filePath, 2) : null);
				if (thumb != null) 
				{
					if(mediaInfo.orientation!= 0){
						Matrix m = new Matrix();
						m.postRotate(-mediaInfo.orientation);
						thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), m, true);
					}
					LOG.V("HTCCamera", "startAlbum() - Thumbnail image size : ", thumb.getWidth(), " x ", thumb.getHeight());
					intent.putExtra("bitmap_data", thumb);
				}
				else
					LOG.V("HTCCamera", "startAlbum() - No thumbnail image");
			}
			else
			{
				// No media information
				LOG.W("HTCCamera", "startAlbum() - No media information");
				intent.setDataAndType(null, FileFormat.Jpeg.mimeType);
			}
			mAlbumStartedSuccess = true;
			LOG.V("HTCCamera", "action name :" + intent.getAction());
			// A non-empty uriNumber always opens the album as a new activity, even when
			// returnToAlbum is still true.
			if(uriNumber != null && uriNumber.size()>0){
				LOG.V("HTCCamera", "startAlbum() - Going to album - BypassPincode");
				startActivity(intent);
			} else if (returnToAlbum)
			{
				// Return to album
				LOG.V("HTCCamera", "startAlbum() - Returning to album");
				// The intent goes back to the album as the result. The event is raised after
				// finish() has been requested.
				setResult(RESULT_OK, intent);
				finish();
				this.raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
			}
			else
			{
				// Go to album
				LOG.V("HTCCamera", "startAlbum() - Going to album");
				startActivity(intent);
			}
		}
		
		// Every successful path marks the activity as pausing, since another activity is about to
		// cover it or it is finishing.
		isActivityPausing.setValue(mPropertyOwnerKey, true );
		return true;
		}
		catch (Throwable ex)
		{
			LOG.E("HTCCamera", "startAlbum() - Cannot start album", ex);
			mAlbumStartedSuccess = false;
			mCaptureUIBlockManager.unblockCaptureUI(blockHandle);
			//Start other album app
			Intent intent_to_other_gallery = new Intent(android.content.Intent.ACTION_VIEW);  
		    Uri thumbUri = null;
		   	if(mediaInfo != null  && mediaInfo.getFullPath()!=null)
		    {
		   		if(mediaInfo != null)
		   		{
		   			thumbUri = Uri.fromFile(new File(mediaInfo.getFullPath()));
		   		}
		   		String mimeType;
		   		if(mediaInfo != null && mediaInfo.fileFormat != null)
		   			mimeType = mediaInfo.fileFormat.mimeType;
		   		else
		   			mimeType = FileFormat.Jpeg.mimeType;
				intent_to_other_gallery.setDataAndType(thumbUri,mimeType); 
				try
				{
					// The flag is set before starting so that it is true if the fallback launches.
					// Only ActivityNotFoundException resets it; other exceptions leave it true.
					mAlbumStartedSuccess = true;
					startActivity(intent_to_other_gallery); 
					isActivityPausing.setValue(mPropertyOwnerKey, true );  
				}
				catch(ActivityNotFoundException ame)
				{
					mAlbumStartedSuccess = false;
					LOG.W("HTCCamera", "Cannot start other album app: "+ame);
				}
				catch(Exception e)
				{
					LOG.W("HTCCamera", "startAlbum() startActivity exception: "+e);
				}
		   	}
			return false;
		}
	}
	/**
	 * This returns true even when the viewer or viewfinder is not initialized, in which case
	 * nothing is opened.
	 */
	public final boolean startViewer(long viewerId, Bitmap thumb, QuickViewImageType quickViewType )
	{
		// Check thread
		this.threadAccessCheck();
		
		if(mViewer==null||mViewfinder==null)
			return true; // viewer has not been initialized
		mViewer.open( viewerId, thumb, quickViewType );
		return true ;
	}
	public void stopNotesRecording(){
		 Intent i= new Intent("com.htc.notes.notesrecordingstopped");
		 i.putExtra("command", "stoprecord");
		 this.sendBroadcast(i);
	}  

	/**
	 * 2A is unlocked before the open flag is cleared.
	 */
	private void onCameraClosed(com.htc.camera2.event.EventArgs e)
	{
		LOG.V("HTCCamera", "onCameraClosed");
		this.unlock2A();
		// Update flag
		this.setReadOnlyProperty(PROPERTY_IS_CAMERA_OPEN, false);
	}
	
	/**
	 * Showing a popup bubble cancels a running self-timer.
	 */
	private void onPopupBubbleShown() {
		if (isSelfTimerStarted.getValue())
			closeSelfTimer();
	}
	
	private void onCameraThreadRunning()
	{
		LOG.V("HTCCamera", "onCameraThreadRunning() - Start");
		
		// Check camera thread
		if (this.mCameraThread == null)
		{
			LOG.E("HTCCamera", "onCameraThreadRunning() - No camera thread");
			return;
		}
		// With reprocessable sessions, the API and session type come from the current capture
		// mode, not from this activity's properties. A missing capture mode manager or capture
		// mode finishes the activity.
		if (FeatureConfig.isEnableReprocessableCaptureSession(cameraType.getValue()))
		{
			mCaptureModeManager = this.mComponentManager.getComponent(ICaptureModeManager.class);
			if (mCaptureModeManager == null || mCaptureModeManager.captureMode == null)
			{
				LOG.E("HTCCamera", "onCameraThreadRunning() mCaptureModeManager is not ready");
				finish();
				return;
			}
			
			this.mCameraThread.changeMode(this.cameraMode.getValue(), 
				                          this.mCaptureModeManager.captureMode.getValue().cameraAPI.getValue(), 
				                          this.mCaptureModeManager.captureMode.getValue().captureSessionType.getValue());
		}
		else
		{
			// Change camera mode
			this.mCameraThread.changeMode(this.cameraMode.getValue(), this.cameraAPI.getValue(), this.captureSessionType.getValue());
		}
		
		// Close camera if activity is paused
		if (this.isActivityPaused.getValue())
		{
			LOG.W("HTCCamera", "onCameraThreadRunning() - Activity is paused, close camera");
			this.mCameraThread.closeCamera();
		}
		
		// Link to camera thread
		if(!this.mCameraThread.invokeAsync(new Runnable() {
				@Override
				public void run() {
					HTCCamera.this.linkToCameraThread();
				}
			})
		)
		{
			LOG.E("HTCCamera", "onCameraThreadRunning() - Cannot link to camera thread");
		}
		
		// Update flag
		this.setReadOnlyProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING, true); 
		this.isCameraThreadRunning.setValue(mPropertyOwnerKey, true);
		
		// Start preview if preview resource is ready
		if (this.mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY) 
			&& this.getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTING 
			&& this.getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED)
		{
			// Start preview
			if (!this.isActivityPaused.getValue())
			{
				LOG.W("HTCCamera", "onCameraThreadRunning() - Start preview");
				this.startPreview(false, cameraType.getValue());
			}
			else
				LOG.W("HTCCamera", "onCameraThreadRunning() - Activity is paused, ignore preview starting");
			
			// Setup some components after preview surface created
			this.performActionsOnPreviewSurfaceCreated();
		}
		
		LOG.V("HTCCamera", "onCameraThreadRunning() - End");
	}
	
}
