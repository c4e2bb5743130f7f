/*
 * Reads a launching Intent and turns its action, component, request tag and extras into state that
 * the rest of the camera code queries through getters. initManager runs checkIntent before
 * checkExtras, and that order matters because checkExtras reads the request name that checkIntent
 * stores to decide whether the square output length applies. checkIntent sets the request mode,
 * the photo-start flag and the request name. checkExtras fills the save URI, crop value, size and
 * duration limits, video quality and launch source, and writes the screen delay into the camera
 * object given at construction. Fields a branch does not touch keep the value an earlier call
 * left.
 */
package com.htc.camera2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class IntentManager {
	
	/**
	 * The configured value is multiplied by 60 * 1000, so 2 becomes 120000. It is computed once
	 * when the class loads, and checkExtras copies it into the camera object whenever timeouts are
	 * not disabled.
	 */
	public static final int SCREEN_DELAY = FeatureConfig.getScreenSaveDelayTime() * 60 * 1000;

	/**
	 * Stays -1 until an mms request is parsed. It is then the 'maxfilesize' extra, or -1 again
	 * when that extra is missing.
	 */
	private int mMMS_maximum_size = -1;
	private boolean mIsHighVideoQuality = false;
	/**
	 * Taken from the size-limit extra as a long, and 0 when the extra is absent or of another
	 * type.
	 */
	private long mVideo_maximum_size = 0;
	/**
	 * Launch source code: 1 and 2 come from the 'lockscreen_start_activity' extra and 3 from the
	 * prelaunch flag. It is 0 otherwise or after resetLaunchedby.
	 */
	private int mCameralaunchedBy=0;
	
	/**
	 * Both MMS flags are written only in the mms branch of checkIntent, where wide screen is
	 * always cleared and QVGA follows the feature config.
	 */
	private boolean mMMS_isWideScreen = false;
	private boolean mMMS_isVideoQVGA = false;
	
	/**
	 * Requested URI for storing captured image.
	 */
	private Uri mSaveUri = null;
	
	/**
	 * Requested crop value for cropping captured image.<br>
	 */
	private String mCropValue = null;
	private String mRequestVideoResolution = null;
	/**
	 * True only when the mode is not one of the two main modes, no RequestedFrom extra exists and
	 * the intent carries the video quality extra.
	 */
	private boolean mHasExtraVideoQuality = false;
	/**
	 * Set only for Square requests that carry 'output-length', and otherwise left at the int
	 * default 0.
	 */
	private int mSquarePictureSize;
	/**
	 * Null means no duration limit was requested.
	 */
	private Duration mDurationLimit;
	
	/**
	 * Decided from the action, or from the launched component class for other actions. The image
	 * and video capture actions leave it unchanged.
	 */
	private boolean mIsCamcorder = false;
	/**
	 * Cleared at the start of checkIntent and set true only by the three still-image actions.
	 */
	private boolean mDefaultlaunchInPhotoMode = false;

    /**
     * True for both secure modes, set by the secure still-image action and the secure image
     * capture action.
     */
    public boolean isSecureCamera() {
        return mRequestMode.equals(RequestMode.SecureCamera_Main)
                || mRequestMode.equals(RequestMode.SecureCamera_Camera);
    }

	/**
	 * checkIntent sets Main and SecureCamera_Main for the camera-launch actions and the other
	 * values for the capture actions. Only the two main values lead to Unknown_General when no
	 * known request name is given.
	 */
	public static enum RequestMode
	{
		Main,
		Camera,
		Video,
		SecureCamera_Main,
		SecureCamera_Camera
	};
	/**
	 * Derived from the RequestedFrom string extra. The two Unknown values are chosen by request
	 * mode when the tag is missing, empty or unrecognised.
	 */
	public static enum RequestName
	{
		Unknown_General,
		Unknown_Service,
		Mms,
		Album,
		Contacts,
		Mail,
		Notes,
		Square
	};
	public RequestMode mRequestMode = RequestMode.Main;
	public RequestName mRequestName = RequestName.Unknown_General;
	
	private HTCCamera mHTCCamera = null;
	
	/**
	 * Keeps the camera object whose SCREEN_DELAY field checkExtras writes. No parsing happens
	 * until initManager.
	 */
	public IntentManager(HTCCamera camera, CameraThread cameraThread){
		mHTCCamera = camera;
	}
	public void initManager(Intent intent){
		checkIntent(intent);
		checkExtras(intent.getExtras());
	}
	
	private void checkExtras(Bundle myExtras) {

        // Without extras, the URI, crop, resolution, size limit and quality are cleared and the
        // default delay is restored. The duration limit, square size and launch source keep their
        // earlier values.
        if (myExtras == null) {
            mSaveUri = null;
            mCropValue = null;
            mRequestVideoResolution = null;
			mHTCCamera.SCREEN_DELAY = SCREEN_DELAY;
			mIsHighVideoQuality = false;
			mVideo_maximum_size = 0;
			LOG.W("IntentManager", "extras == null");
		} else {
            mSaveUri = (Uri) myExtras.getParcelable(MediaStore.EXTRA_OUTPUT);
            mCropValue = myExtras.getString("crop");
            mRequestVideoResolution = myExtras.getString("request_video_resolution");
			//android.intent.extra.sizeLimit may be passed as int or long
			Object sizeLimitExtra = myExtras.get(MediaStore.EXTRA_SIZE_LIMIT);
			// An Integer is widened to long, so both 5000000 and 5000000L give 5000000. A missing
			// extra or any other type gives 0.
			if(sizeLimitExtra instanceof Integer)
				mVideo_maximum_size = (int)(Integer)sizeLimitExtra;
			else if(sizeLimitExtra instanceof Long)
				mVideo_maximum_size = (long)(Long)sizeLimitExtra;
			else
				mVideo_maximum_size = 0;
			// A missing quality reads as 0, and any value above 0, such as 1, counts as high
			// quality.
			int videoQuality = myExtras.getInt(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			mIsHighVideoQuality = videoQuality > 0;
			LOG.V("IntentManager", "extraVideoQuality: ",videoQuality);
			Object durLimit = myExtras.get(MediaStore.EXTRA_DURATION_LIMIT);
			long durationLimitSeconds = 0L;
			// The duration limit is in seconds and gets the same int-or-long handling. 30 becomes
			// a 30-second Duration, while a missing, zero or negative value becomes null.
			if(durLimit instanceof Integer)
				durationLimitSeconds = (int)(Integer)durLimit;
			else if(durLimit instanceof Long)
				durationLimitSeconds = (long)(Long) durLimit;
			if(durationLimitSeconds <= 0)
				mDurationLimit = null;
			else
				mDurationLimit = Duration.fromSeconds(durationLimitSeconds);

            // For a Square request, a positive length such as 512 is kept, and 0 or a negative
            // value falls back to the display default.
            if (mRequestName.equals(RequestName.Square)
                    && myExtras.containsKey("output-length")) {

                int squarePictureSize = myExtras.getInt("output-length");
                LOG.W("IntentManager", "Has extras 'output-length' = " + squarePictureSize);
                if (squarePictureSize > 0) {
					mSquarePictureSize = squarePictureSize;
				} else {
					mSquarePictureSize = DisplayDevice.DEFAULT_SQUARE_PICTURE_SIZE;
				}
            }

            // When set, the camera's delay becomes Integer.MAX_VALUE. Otherwise the default is
            // written back, so a previous disable does not persist.
            boolean DISABLE_TIMEOUT = myExtras.getBoolean("htc_disable_timeout",false);

			if(DISABLE_TIMEOUT){
				mHTCCamera.SCREEN_DELAY = Integer.MAX_VALUE;			
				LOG.W("IntentManager", "disable screen timeout !!!");
			}else{
				mHTCCamera.SCREEN_DELAY = SCREEN_DELAY;
			}

			// getInt returns 0 when the key is missing, which lands in the 'other type' branch.
			int launchBy = myExtras.getInt("lockscreen_start_activity");
			if(1 == launchBy)
			{
				mCameralaunchedBy = 1;
				LOG.V("IntentManager", "extras: camera lauched by START_ACTIVITY_SHORTCUT");
			}
			else if(2 == launchBy)
			{
				mCameralaunchedBy = 2;
				LOG.V("IntentManager", "extras: camera lauched by START_ACTIVITY_HOTKEY");
			}
			else
			{
				mCameralaunchedBy = 0;
				LOG.W("IntentManager", "extras: camera lauched by other type!!");
			}

			// Checked after the lockscreen value so that a prelaunch launch overrides it with 3.
			boolean isFromHintCapture = myExtras.getBoolean("com.htc.camera2.extra.INSTANT_LAUNCH_PRELAUNCH");
			if(isFromHintCapture){
				mCameralaunchedBy = 3 ;
			}
		}
	}

	public final Duration getDurationLimit() {
		return mDurationLimit;
	}

	public final int getSquarePictureSize() {
		return mSquarePictureSize;
	}

	/**
	 * After this, initManager must not be called again on this instance, because checkExtras
	 * writes through the cleared reference.
	 */
	public void releaseIntentManager(){
		mHTCCamera = null;
	}
	/**
	 * A null intent only logs and leaves all state as it was.
	 */
	public void checkIntent(Intent intent) {
    	
        if (intent == null) {
            LOG.E("IntentManager", "intent = null!!");
        } else {
        	// Cleared first so that only the still-image actions below turn it on.
        	mDefaultlaunchInPhotoMode = false;
            String action = intent.getAction();
            // A null action becomes the empty string so the equals chain can run and fall through
            // to the component check.
            if (action == null) {
                action = "";
            }

	        if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
				//Capture from 3rd party: start from Picture directly
	        	mDefaultlaunchInPhotoMode = true;
	        	mRequestMode = RequestMode.Camera;
	        	LOG.W("IntentManager", "mRequestMode = RequestMode.Camera");
	        } else if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE_SECURE)) {
				//Capture from 3rd party under lockscreen: start from Picture directly
	        	mDefaultlaunchInPhotoMode = true;
	        	mRequestMode = RequestMode.SecureCamera_Camera;
	        	LOG.W("IntentManager", "mRequestMode = RequestMode.SecureCamera");	        	
	        } else if (action.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
				//Record from 3rd party
	        	mRequestMode = RequestMode.Video;
	        	LOG.W("IntentManager", "mRequestMode = RequestMode.Video");
			} else if (action.equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))  {
				mDefaultlaunchInPhotoMode = true;
	        	mRequestMode = RequestMode.Main;
	        	mIsCamcorder = false;
	        	LOG.W("IntentManager", "mRequestMode = RequestMode.Main, from action STILL_IMAGE_CAMERA");
				} else if (action.equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE))  {
					mDefaultlaunchInPhotoMode = true;
					mRequestMode = RequestMode.SecureCamera_Main;
					mIsCamcorder = false;
					LOG.W("IntentManager", "mRequestMode = RequestMode.SecureCamera, from action STILL_IMAGE_CAMERA_SECURE");
			} else if (action.equals(MediaStore.INTENT_ACTION_VIDEO_CAMERA))  {
				
	        	mRequestMode = RequestMode.Main;
	        	mIsCamcorder = true;
	        	LOG.W("IntentManager", "mRequestMode = RequestMode.Main, from action VIDEO_CAMERA");
			} else {
				// Any other action, including the empty one, keeps the main mode and picks photo
				// or video start from the exact component class name. An unmatched name starts in
				// photo mode.
				mRequestMode = RequestMode.Main;
				//Start Camera not from 3rd party: check which entry was launched
				String componentName = intent.getComponent().getClassName();
				LOG.W("IntentManager", "from class: "+componentName);
				if (componentName.equals("com.htc.camera2.CameraEntry"))
				{
					mIsCamcorder = false;
					LOG.W("IntentManager", "mRequestMode = RequestMode.Main, from Camera");
				}
				else if (componentName.equals("com.htc.camera2.CamcorderEntry"))
				{
					mIsCamcorder = true;
					LOG.W("IntentManager", "mRequestMode = RequestMode.Main, from Camcorder");
				} 
				else {
					mIsCamcorder = false;
					LOG.E("IntentManager", "mRequestMode = RequestMode.Main, from unknown");
				}
	        }
	        
	        // The tag is matched case-sensitively. An image capture intent with 'mail' yields mode
	        // Camera and name Mail, while one with 'Mail' falls back to Unknown_Service.
	        String request = intent.getStringExtra("RequestedFrom");
	        
	        // Only this null-tag path records whether a capture request carried a video quality
	        // extra. The empty and unrecognised paths leave that flag as it was.
	        if (request == null) {
	        	/* No request name */
	        	if (mRequestMode == RequestMode.Main || mRequestMode == RequestMode.SecureCamera_Main) {
					mRequestName = RequestName.Unknown_General;
					LOG.W("IntentManager", "request name = null - RequestName.Unknown_General");
				} else {
					mRequestName = RequestName.Unknown_Service;
					//check if request 3rd party video with quality 
					if (intent.hasExtra(MediaStore.EXTRA_VIDEO_QUALITY)) {
						mHasExtraVideoQuality = true;
					} else
						mHasExtraVideoQuality = false;
					
					LOG.W("IntentManager", "request name = null - RequestName.Unknown_Service");
				}
	        } else if(request.equals("")){
				/* No request name */
	        	if (mRequestMode == RequestMode.Main || mRequestMode == RequestMode.SecureCamera_Main) {
					mRequestName = RequestName.Unknown_General;
					LOG.W("IntentManager", "no request name - RequestName.Unknown_General");
				} else {
					mRequestName = RequestName.Unknown_Service;
					LOG.W("IntentManager", "no request name - RequestName.Unknown_Service");
				}
			}else if (request.equals("mms")) {
	        	/* MMS */
	        	mRequestName = RequestName.Mms;
	        	
	        	// An MMS request without 'maxfilesize' stores -1.
	        	mMMS_maximum_size = intent.getIntExtra("maxfilesize",-1);
	        	LOG.W("IntentManager", "mRequestName = RequestName.Mms, maximum file size: "+mMMS_maximum_size);
	        	
	        	mMMS_isWideScreen = false;
	        	LOG.W("IntentManager", "mRequestName = RequestName.Mms, default image ratio is 4:3, 640*480");
	        	
	        	if(FeatureConfig.isSupportMMSVideoQVGA())
	        	{
	        		mMMS_isVideoQVGA = true;
	        		LOG.W("IntentManager", "mRequestName = RequestName.Mms, video is QVGA for custom request");
	        	}	
	        	else
	        		mMMS_isVideoQVGA = false;
	        	
	        } else if (request.equals("album")) {
	        	/* Album */
				
				mRequestName = RequestName.Album;
				LOG.W("IntentManager", "mRequestName = RequestName.Album");
	        } else if (request.equals("contacts")) {
	        	/* Contacts */
				
				mRequestName = RequestName.Contacts;
				LOG.W("IntentManager", "mRequestName = RequestName.Contacts");
	        } else if (request.equals("mail")) {
	        	/* Mail */
				
				mRequestName = RequestName.Mail;
				LOG.W("IntentManager", "mRequestName = RequestName.Mail");
	        } else if (request.equals("captureSquare")) {
				/*Square*/
				mRequestName = RequestName.Square;
				LOG.W("IntentManager", "mRequestName = RequestName.Square");
	        } else if (request.equals("notes")) {
	        	/* Notes */
				
				mRequestName = RequestName.Notes;
				LOG.W("IntentManager", "mRequestName = RequestName.Notes");
	        }else {
	        	/* Unknown */            
	        	if (mRequestMode == RequestMode.Main || mRequestMode == RequestMode.SecureCamera_Main) {
					mRequestName = RequestName.Unknown_General;
					LOG.W("IntentManager", "other request name - RequestName.Unknown_General");
				} else {
					mRequestName = RequestName.Unknown_Service;
					LOG.W("IntentManager", "other request name - RequestName.Unknown_Service");
				}
	        }
		}
	}
	
	public int getMMS_MaximumSize()
	{
		return mMMS_maximum_size;
	}
		
	public long getVideoMaximum_Size()
	{
		return mVideo_maximum_size;
	}
	
	public boolean IsHighVideoQuality(){
		return mIsHighVideoQuality;
	}

	public final Uri getSaveUri(){
		return mSaveUri;
	}

	public final boolean isCamcorder(){
		return mIsCamcorder;
	}

	public final String getCropValue(){
		return mCropValue;
	}

	public final String getRequestVideoResolution() {
		return mRequestVideoResolution;
	}

	public boolean hasVideoQuality() {
		return mHasExtraVideoQuality;
	}
	/**
	 * Sets the launch source back to 0 without touching any other state.
	 */
	public void resetLaunchedby(){
		mCameralaunchedBy=0;
		{
			LOG.V("IntentManager", "extras: resetLaunchedby camera START_ACTIVITY_UNKNOWN");
		}
	}
	
}
