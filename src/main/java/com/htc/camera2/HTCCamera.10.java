package com.htc.camera2;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.event.Event;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.io.Path;
import com.htc.camera2.property.Property;
import com.htc.camera2.sina.AlbumGifStarter;
import com.htc.lib1.mediamanager.MediaManager;
import java.io.OutputStream;

//
// inheritance
//

public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{
	
	//
	// property
	//

	// Read-only
	public static final PropertyKey<CameraPreviewState> PROPERTY_CAMERA_PREVIEW_STATE = new PropertyKey<CameraPreviewState>("CameraPreviewState", CameraPreviewState.class, HTCCamera.class, CameraPreviewState.STOPPED);
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_RUNNING = new PropertyKey<Boolean>("IsCameraThreadRunning", Boolean.class, HTCCamera.class, false);

	public final Property<UIState> actionScreenState;
	public final Property<CameraMode> cameraMode;
	public final Property<CameraType> cameraType;
	public final Property<CameraAPI> cameraAPI;
	public final Property<CaptureSessionType> captureSessionType;
	public final Property<Boolean> isActivityPaused;
	@Deprecated
	public final Property<Boolean> isPreviewStarted;
	public final Property<Boolean> isFirstPreviewFrameReceived;
	@Deprecated
	public final Property<Boolean> isPreviewStarting;
	public final Property<Boolean> isSwitchingCameraMode;

	//
	// event
	//

	public static final EventKey<MediaSaveEventArgs> EVENT_MEDIA_SAVED = new EventKey<MediaSaveEventArgs>("MediaSaved", MediaSaveEventArgs.class, HTCCamera.class);
	public static final EventKey<IntentEventArgs> EVENT_NEW_INTENT = new EventKey<IntentEventArgs>("NewIntent", IntentEventArgs.class, HTCCamera.class);
	public static final EventKey<EventArgs> EVENT_SELF_FINISHING = new EventKey<EventArgs>("SelfFinishing", EventArgs.class, HTCCamera.class);
	// Mode Event
	public final Event<OneValueEventArgs<CameraMode>> switchingCameraModeEvent;

	
	//
	// private
	//

	private static boolean mIsSelfPortraitTask = false;
	private IAudioManager mAudioManager;
	private CameraStartMode mStartMode;
	private volatile Handle mOnNewIntentProfTimer;
	private ICaptureUIBlockManager mCaptureUIBlockManager;
	private CameraThread mCameraThread = null;
	private boolean mCanGoogleVoiceCapture;
	private UIComponentManager mComponentManager;
	private Handle mStartingPreviewBlockHandle;
	private Handle mStartingPreviewHandle;
	private Thread mMainThread;
	private boolean mHasAudioFocusForVideo;
	private final Object mPropertyOwnerKey;
	private boolean mIsLaunching;
	private boolean mIsFirstPreviewStarted;
	private MainHandler mUIHandler;
	private Handle mChangingModeHandle;
	private boolean mForceHideKeyguard;
	private boolean mHideKeyguardWhenEnterAlbum;
	private boolean mHasToClearThumbnail;
	private IntentManager mIntentManager;

	//
	// override
	//

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LOG.W("HTCCamera", "onActivityResult: " + resultCode);
		if(requestCode == 336 && resultCode == Activity.RESULT_OK)
		{
	        LOG.V("HTCCamera", "onActivityResult:update");
	        
	        ICaptureBar captureBar;
	        if((captureBar = mComponentManager.getComponent(ICaptureBar.class)) != null)
	        	captureBar.updateLocalGuideButton(data.getIntExtra("update",-1));
	        else
	        	LOG.W("HTCCamera", "onActivityResult() - Cannot find ICaptureBar interface");
		}
		else if(requestCode == 100)
		{
			LOG.W("HTCCamera", "onActivityResult: requestCode = AlbumGifStarter.ALBUM_REQUEST_CODE");
			AlbumGifStarter.getInst(this).handleOnActivityResult(requestCode, resultCode, data);
		}
		else if(requestCode == 101 && resultCode == Activity.RESULT_OK)
		{
	        LOG.W("HTCCamera", "onActivityResult: requestCode = CommonActionScreen.SHAREVIA_REQUEST_CODE");
	        startActivity(data);
		}
		else
		{
			if(requestCode == 102 && resultCode == Activity.RESULT_OK)
			{
		        LOG.W("HTCCamera", "onActivityResult: requestCode = ShoppingCameraUI.GO_NETWORK_SETTING");
			}
			if(requestCode == 103 && resultCode == Activity.RESULT_OK)
			{
		        LOG.W("HTCCamera", "onActivityResult: requestCode = HyperlapseVideoUI.LAUNCH_VIDEO_EDITOR");
			}
			else if(resultCode == Activity.RESULT_OK)
			{
				switch(Global.REQUEST_CODE.values()[requestCode])
				{
					case INTENT_ALBUM_RESULT:
					{
						//capture becomes default mode
						openCaptureUI();
						break;
					}
					case REQUEST_CODE_CROP_MSG:
					{
						setResult(Activity.RESULT_OK, data);
						finish();
						break;
					}
					default:
					{
						LOG.W("HTCCamera", "onActivityResult Unsupported REQUEST_CODE"+Global.REQUEST_CODE.values()[requestCode]);
						break;
					}
				}
			}
		}
	}

	
	//
	// private methods
	//
	
	private void onNewIntent_l(Intent intent)
	{
		// Begin
		LOG.W("HTCCamera", "onNewIntent: " + intent.getComponent().getClassName());
		mOnNewIntentProfTimer = Profiler.startTimer("HTCCamera.OnNewIntent");
		
		mIsLaunching = true;
		mIsFirstPreviewStarted = true;
		// [Camera] Force hide keyguard when new intent.
		mForceHideKeyguard = true;
        LOG.W("HTCCamera", "onNewIntent: mHasToClearThumbnail=true,mHideKeyguardWhenEnterAlbum=false");
		mHasToClearThumbnail = true;
		mHideKeyguardWhenEnterAlbum = false;

		checkByPassState();

		// Initialize IntentManager
		mIntentManager.initManager(intent);
		mCanGoogleVoiceCapture = isCanGoogleVoiceCapture(intent);

		// Set new mode to camera thread
		if(mCameraThread != null)
		{
			mCameraThread.changeMode(cameraMode.getValue(), cameraAPI.getValue(), captureSessionType.getValue());
			mCameraThread.resetZoom(true);
		}

		// Raise event
		raiseEvent(EVENT_NEW_INTENT, new IntentEventArgs(intent));
		updateSelfTimerInterval();
		// Open camera
		if(mCameraThread != null)
		{
			mCameraThread.openCamera(cameraType.getValue(), cameraAPI.getValue(), captureSessionType.getValue());
		}

		// End
		LOG.W("HTCCamera", "onNewIntent: " + intent.getComponent().getClassName());
	}

	private void changetoCameraMode(boolean isUiOnly, boolean bStartPreview)
	{
		LOG.V("HTCCamera", "Change mode to Camera, isUiOnly = " + isUiOnly);
		if (cameraMode.getValue() == CameraMode.Photo)
		{
			LOG.E("HTCCamera", "Change mode to Camera - but current mode is Camera !!");
			return;
		}
		isSwitchingCameraMode.setValue(mPropertyOwnerKey, true);
		switchingCameraModeEvent.raise(HTCCamera.this, new OneValueEventArgs<CameraMode>(CameraMode.Photo));
		if(!isUiOnly && getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			mChangingModeHandle = mCameraThread.changeMode(CameraMode.Photo, cameraAPI.getValue(), captureSessionType.getValue());
			// Replace the secondary preview handle.
			mStartingPreviewHandle = mChangingModeHandle;
			LOG.V("HTCCamera", "changetoCameraMode() - Handle : ", mChangingModeHandle);
		}
		LOG.W("HTCCamera", "changetoCameraMode() - set mWaitResetSettings to true");
		// [Camera] Start preview
		if(!isUiOnly && getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			if(getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED)
			{
				if(bStartPreview)
					this.startPreview(null);
			}
			else
			{
				mStartingPreviewBlockHandle = mCaptureUIBlockManager.blockCaptureUI("Starting preview", 0);
				setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STARTING);
				isPreviewStarting.setValue(mPropertyOwnerKey, true);
				isPreviewStarted.setValue(mPropertyOwnerKey, false);
				isFirstPreviewFrameReceived.setValue(mPropertyOwnerKey, false);
			}
		}
		cameraMode.setValue(mPropertyOwnerKey, CameraMode.Photo);
		if (mAudioManager != null && mHasAudioFocusForVideo)
		{
			mAudioManager.abandonAudioFocus();
			mHasAudioFocusForVideo = false;
			LOG.V("HTCCamera", "changetoCameraMode() - Abandon audio focus for video");
		}
		if(isActivityPaused.getValue())
			isSwitchingCameraMode.setValue(mPropertyOwnerKey, false);
	}

	private void changetoVideoMode(boolean isUiOnly, boolean bStartPreview)
	{
		LOG.V("HTCCamera", "Change mode to Video, isUiOnly = " + isUiOnly);
		if (cameraMode.getValue() == CameraMode.Video)
		{
			LOG.E("HTCCamera", "Change mode to Video - but current mode is Video !!");
			return;
		}
		isSwitchingCameraMode.setValue(mPropertyOwnerKey, true);
		switchingCameraModeEvent.raise(HTCCamera.this, new OneValueEventArgs<CameraMode>(CameraMode.Video));
		broadcastStopFM();
		broadcastStopMusic();
		stopNotesRecording();
		if (FeatureConfig.requestAudioFocusInVideoMode() && mAudioManager != null && !mHasAudioFocusForVideo)
		{
			mAudioManager.requestAudioFocus(1);
			mHasAudioFocusForVideo = true;
			LOG.V("HTCCamera", "changetoVideoMode() - Request audio focus for video");
		}
		if(!isUiOnly && getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			mChangingModeHandle = mCameraThread.changeMode(CameraMode.Video, cameraAPI.getValue(), captureSessionType.getValue());
			// Replace the secondary preview handle.
			mStartingPreviewHandle = mChangingModeHandle;
			LOG.V("HTCCamera", "changetoVideoMode() - Handle : ", mChangingModeHandle);
		}
		LOG.W("HTCCamera", "changetoVideoMode() - set mWaitResetSettings to true");
		// [Camera] Start preview
		if(!isUiOnly && getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			if(getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED)
			{
				if(bStartPreview)
					this.startPreview(null);
			}
			else
			{
				mStartingPreviewBlockHandle = mCaptureUIBlockManager.blockCaptureUI("Starting preview", 0);
				setReadOnlyProperty(PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STARTING);
				isPreviewStarting.setValue(mPropertyOwnerKey, true);
				isPreviewStarted.setValue(mPropertyOwnerKey, false);
				isFirstPreviewFrameReceived.setValue(mPropertyOwnerKey, false);
			}
		}
		cameraMode.setValue(mPropertyOwnerKey, CameraMode.Video);
		if(isActivityPaused.getValue())
			isSwitchingCameraMode.setValue(mPropertyOwnerKey, false);

	}
	
    private void setMaxBrightness()
    {
    }
	

	private void setOldBrightness()
	{
	}

	//
	// public methods
	//
	
	
	public void resetAutoCaptureTask()
	{
		mIsSelfPortraitTask = false;
	}
	
	public boolean isAutoCaptureTask()
	{
		return mIsSelfPortraitTask;
	}
	
	public Handler getMainHandler()
	{
		return mUIHandler;
	}

	public final Thread getMainThread()
	{
		return mMainThread;
	}

	public final boolean isActionScreenOpen()
	{
		UIState state = actionScreenState.getValue();
		return state == UIState.Opened || state == UIState.Opening;
	}
	
	/**
	 * Called when a media is saved.
	 * @param e Media save event arguments.
	 */
	public void onMediaSaved(MediaSaveEventArgs e)
	{
		LOG.V("HTCCamera", "onMediaSaved() - start");
		// Fire event
		raiseEvent(EVENT_MEDIA_SAVED, e);
		LOG.V("HTCCamera", "onMediaSaved() - end");
	}

	
	public final void returnRequestedMedia()
	{
		// Return requested media to caller in service mode.
		if (!isServiceMode())
		{
			LOG.W("HTCCamera", "Returning media from non-service mode");
			return;
		}
		if (mCameraThread == null)
			return;

		
		Uri requestedSaveUri = mIntentManager != null ? mIntentManager.getSaveUri() : null;
		String requestedCropValue = mIntentManager != null ? mIntentManager.getCropValue() : null;
		
		// Return to caller
		if (requestedCropValue!=null)
		{
			LOG.V("HTCCamera", "Has Crop Extras , pass to CropImage Activity");
			Bundle myExtras = getIntent().getExtras();
			if (myExtras!= null) 
			{
				if (requestedSaveUri!= null)
					myExtras.putParcelable(MediaStore.EXTRA_OUTPUT, requestedSaveUri);
				else
					myExtras.putBoolean("return-data", true);
			}
			
			// send to crop image activity
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setType("image/*");

			Uri uri;
			if (Util.isHtcGalleryEnabled(this))
				uri = MediaManager.convertURI_MMPtoMP(mCameraThread.getLastContentUri());
			else
				uri = mCameraThread.getLastContentUri();
			intent.setData(uri);
			
			int flag=0;
	        flag |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
			intent.setFlags(flag);
			
	        if (myExtras != null)
	        	intent.putExtras(myExtras);
			startActivityForResult(intent, Global.REQUEST_CODE.REQUEST_CODE_CROP_MSG.ordinal());
		} 
		else
		{	// return jpeg data or uri.
			byte[] jpegData = null;
			if(mCameraThread != null)
				jpegData = mCameraThread.getJpegData();
			Intent intent = new Intent();
			switch (mStartMode)
			{
			case ContactsPhoto:
			{
				if(jpegData == null)
				{
					LOG.W("HTCCamera", "contacts - jpeg data is null !!");
					break;
				}
				if(requestedSaveUri != null)
					this.writeDataToUri(requestedSaveUri, jpegData);
				// [Resolution] Get contact resolution
				if (DisplayDevice.captrueFullSize())
				{
					ICaptureResolutionManager resManager = (ICaptureResolutionManager)mCameraThread.getComponentManager().getComponent(ICaptureResolutionManager.class);
					Resolution photoRes = resManager != null ? resManager.photoResolution.getValue() : null;
					Resolution contactRes = resManager != null ? resManager.contactPhotoResolution.getValue() : null;
					Bitmap cropBitmap = null; 
					if(photoRes != null && contactRes != null)
						cropBitmap = Util.cropSquareImg(jpegData, photoRes != null ? photoRes.getWidth() : 0, photoRes != null ? photoRes.getHeight() : 0,
							Math.min(Math.min(photoRes.getWidth(), photoRes.getHeight()), contactRes.getWidth()));
					else
						LOG.E("HTCCamera", "returnRequestedMedia() - Cannot get photo resolution");
					if (cropBitmap != null)
						intent.setAction("inline-data").putExtra("data", cropBitmap);
					else
						LOG.E("HTCCamera", "return jpeg decode error!!");
				}
				else
					intent.putExtra("jpeg_data", jpegData);
				break;
			}
			case SquarePhoto:
			{
				if(jpegData == null)
				{
					LOG.W("HTCCamera", "square - jpeg data is null !!");
					break;
				}
				if(DisplayDevice.captrueFullSize())
				{
					ICaptureResolutionManager resManager = (ICaptureResolutionManager)mCameraThread.getComponentManager().getComponent(ICaptureResolutionManager.class);
					Resolution photoRes = resManager != null ? resManager.photoResolution.getValue() : null;
					Bitmap cropBitmap = null;
					if(photoRes != null)
					{
						cropBitmap = Util.cropSquareImg(jpegData, photoRes != null ? photoRes.getWidth() : 0, photoRes != null ? photoRes.getHeight() : 0,
								this.mIntentManager != null ? this.mIntentManager.getSquarePictureSize() : DisplayDevice.DEFAULT_SQUARE_PICTURE_SIZE);
					}
					else
						LOG.E("HTCCamera", "returnRequestedMedia() - Cannot get photo resolution");
					if (cropBitmap != null)
						intent.setAction("inline-data").putExtra("data", cropBitmap);
					else
						LOG.E("HTCCamera", "return jpeg decode error!!");
				}
				else
				{
					Uri uri;
					if (Util.isHtcGalleryEnabled(this))
						uri = MediaManager.convertURI_MMPtoMP(mCameraThread.getLastContentUri());
					else
						uri = mCameraThread.getLastContentUri();
					intent.setData(uri);

					int flag=0;
			        flag |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
					intent.setFlags(flag);
					LOG.W("HTCCamera", "return request:" + uri); 
				}
				break;
			}
			default:
			{
				if (requestedSaveUri!= null)
				{
					if(cameraMode.getValue() == CameraMode.Photo)
					{
						setResult(Activity.RESULT_OK);

						// For write to URI
						saveAndFinish(requestedSaveUri, jpegData);
						return;
					}
					else 
					{       
						intent.setData(requestedSaveUri);

						int flag=0;
				        flag |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
						intent.setFlags(flag);	
						LOG.V("HTCCamera","return video request uri");
					}
				}
				else
				{
					Uri uri;
					if (Util.isHtcGalleryEnabled(this))
						uri = MediaManager.convertURI_MMPtoMP(mCameraThread.getLastContentUri());
					else
						uri = mCameraThread.getLastContentUri();
					if (uri != null)
					{
						intent.setData(uri);

						int flag = 0;
						flag |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
						intent.setFlags(flag);
					}
					LOG.W("HTCCamera", "return request:" + uri);
				}
				
				if (mStartMode == CameraStartMode.GenericServiceCamera)
					if(mCameraThread != null && cameraMode.getValue() == CameraMode.Photo)
					{
						if(jpegData != null)
						{
							Bitmap bmp = Util.makeBitmap(jpegData, -1, 1024*100, android.graphics.Bitmap.Config.ARGB_8888);
							if (bmp != null)
							{
								intent.setAction("inline-data").putExtra("data", bmp);
								LOG.V("HTCCamera", String.format("action = inline-data, data: %d x %d, size: %d", 
									bmp.getWidth(),
									bmp.getHeight(),
									bmp.getByteCount()));
							}
							else
								LOG.E("HTCCamera", "return jpeg decode error!!");
						}
						else
							LOG.W("HTCCamera", "inline-data - jpeg data is null !!");
					}
				break;
			}
			}
			// clean the jpeg
			if(mCameraThread != null)
				mCameraThread.resetJpegData();
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	private void saveAndFinish(Uri contentUri, byte[] data)
	{
		if(contentUri != null)
		{
			LOG.W("HTCCamera", "saveAndFinish() - contentUri = '" + contentUri + "'");
			if(data != null)
				this.writeDataToUri(contentUri, data);
			else
				LOG.E("HTCCamera", "saveAndFinish() - data = NULL");
		}
		else
		{
			LOG.E("HTCCamera", "saveAndFinish() - contentUri = NULL");
		}
		this.raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
		this.finish();
	}
	
	
	private void writeDataToUri(Uri contentUri, byte[] data)
	{
		if(contentUri == null || data == null)
			return;
		OutputStream outputStream = null;
		if("file".equals(contentUri.getScheme()))
		{
			// Make sure the target directory exists for file URIs.
			LOG.V("HTCCamera", "saveAndFinish() file - Check directory path");
			String dirPath = Path.getDirectoryPath(contentUri.getPath());
			FileUtility.createDirectories(dirPath);
		}
		try
		{
			// File output
			LOG.V("HTCCamera", "saveAndFinish() - Opening file");
			outputStream = this.getContentResolver().openOutputStream(contentUri);
			LOG.V("HTCCamera", "saveAndFinish() - Writing data");
			outputStream.write(data);
			LOG.V("HTCCamera", "saveAndFinish() - Writing completed");
		}
		catch(Throwable ex)
		{
			LOG.E("HTCCamera", "saveAndFinish() - Cannot save data to '" + contentUri + "'", ex);
		}
		finally
		{
			LOG.V("HTCCamera", "saveAndFinish() - Closing file");
			FileUtility.closeSilently(outputStream);
			LOG.V("HTCCamera", "saveAndFinish() - File closed");
		}
	}
	
	
	public final Duration getRequestedDurationLimit()
	{
		return this.mIntentManager != null ? this.mIntentManager.getDurationLimit() : null;
	}
	
	
}
