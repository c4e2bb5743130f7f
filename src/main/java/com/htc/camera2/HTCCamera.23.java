package com.htc.camera2;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import com.htc.camera2.base.BaseObjectProxy;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.ThreadMonitor;
import com.htc.camera2.property.Property;
import com.htc.camera2.ui.IViewfinder;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class HTCCamera extends Activity implements
		IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback,
		IComponentOwner, com.htc.camera2.property.PropertyChangedCallback {

	// Constants
	public static final PropertyKey<InitialCameraOpenPolicy> PROPERTY_INITIAL_CAMERA_OPEN_POLICY = new PropertyKey<InitialCameraOpenPolicy>("InitialCameraOpenPolicy", InitialCameraOpenPolicy.class, HTCCamera.class, 1, InitialCameraOpenPolicy.DIRECT);
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_STARTED = new PropertyKey<>("IsCameraThreadStarted", Boolean.class, HTCCamera.class, false);
	public static final PropertyKey<CameraSettings> PROPERTY_SETTINGS = new PropertyKey<CameraSettings>("Settings", CameraSettings.class, HTCCamera.class, 2, null);
	public static final EventKey<EventArgs> EVENT_SELF_FINISHING = new EventKey<EventArgs>("SelfFinishing", EventArgs.class, HTCCamera.class);

	// State

	private BasicPermissionAction mBasicPermissionAction;
	private ViewGroup mFullScreenCaptureUiContainer;
	private Intent mIntentBackup;
	private boolean mIsRecordingInPhotoMode;
	private LocationPermissionAction mLocationPermissionAction;
	private Thread mMainThread;
	private MediaProviderPermissionAction mMediaProviderPermissionAction;
	private volatile Handle mOnCreateProfTimer;
	private volatile Handle mOnPreviewSurfaceCreatedProfTimer;
	private View mRootLayout;
	private ISettingsManager mSettingsManager;
	private volatile Handle mTakePictureStartProfTimer;
	private IViewfinder mViewfinder;

	private boolean mHTCCameraHasAllPermission = false;
	private boolean mCheckingPermission = false;
	private boolean mCheckingPermissionAgain = false;

	private final Object mPropertyOwnerKey;
	private IntentManager mIntentManager;
	private final ArrayList<Handle> mShowNavigationBarHandles;
	private final ArrayList<Handle> mShowStatusBarHandles;
	private final ArrayList<Handle> mCaptureDisableHandles;
	private ThreadMonitor mThreadMonitor;
	private final BaseObjectProxy mBaseObjectProxy;
	public final Property<Boolean> isActivityPaused;
	public final Property<Boolean> isActivityPausing;
	public final Property<Boolean> isCaptureDisabled;
	public final Property<Boolean> isQuickLaunchState;
	public final Property<Boolean> MediaProviderPermisionGranted;

	private boolean m_bSupportSetNavRotation;

    private ArrayList<PermissionAction> mPermissionActionList = new ArrayList<PermissionAction>();
    private boolean mCheckingMMPermission = false;
    private Object mMMPPermissionCheckLock = new Object();
    
    private boolean mIsHtcGalleryEnabled = true;
	
	/**
	 * Runs the queued permission actions in order and returns true once the list is empty; an
	 * empty list returns true at once.
	 */
	private boolean excuteAllPermissionActions() {
		
		if (mPermissionActionList.size() == 0) {
			return true;
		}
		
		// Always looks at index 0 because each granted action is removed, which shifts the next
		// one forward. The first action that returns a non-null request stops the loop, and it
		// stays at the head with the later actions behind it. The next call resumes from there.
		for (int i = 0, size = mPermissionActionList.size(); i < size; i++) {
			if (mPermissionActionList.get(0).requestPermission() != null) {
				
				return false;
			} else {
				mPermissionActionList.remove(0);
			}
		}
		
		return true;
	}

	private CameraThread mCameraThread = null;

	private boolean mIsPermissionRequested; 

	public final ViewGroup getFullScreenCaptureUiContainer() {
		return mFullScreenCaptureUiContainer;
	}

	public final boolean isRecordingFromPhotoMode() {
		return mIsRecordingInPhotoMode;
	}
	
	@Override
	public final boolean invokeAsync(Runnable action) {
		
		return invokeAsync(action, 0);
	}
	
	public final boolean invokeAsync(Runnable action, long delay) {
		
		boolean result = true;
		if (mUIHandler != null) {
			// 10200: invoke-async message handled by MainHandler
			Message msg = Message.obtain(mUIHandler, 10200, action);
			// A delay of zero or less posts right away. If the handler refuses the message, it is
			// recycled here because nothing else owns it.
			if (delay > 0 ? !mUIHandler.sendMessageDelayed(msg, delay) : !mUIHandler.sendMessage(msg)) {
				msg.recycle();
				LOG.E("HTCCamera", "invokeAsync() - Fail to post to UI thread handler");
				result = false;
			}
		} else {
			LOG.E("HTCCamera", "invokeAsync() - No UI thread handler");
			result = false;
		}
		return result;
	}
	
    private void leaveQuickLaunchState() {
    	
    	LOG.V("HTCCamera", "leaveQuickLaunchState()");
    	// Leaves the quick-launch state only while the activity is not paused, so the first-frame
    	// cache flag stays as it is during a pause.
    	if (isQuickLaunchState.getValue() && !isActivityPaused.getValue()) {
    		if (mCameraThread != null) {
        		mCameraThread.setFirstFrameCacheState(false);
        	}
    		isQuickLaunchState.setValue(mPropertyOwnerKey, false);
    	}
    }

    public final void notifyCameraThreadBlocked(final CameraThreadBlockReason blockReason) {
    	LOG.W("HTCCamera", "notifyCameraThreadBlocked(" + blockReason + ")");
    	// On the main thread the handling runs inline. From any other thread it is posted, so
    	// onCameraThreadBlocked always runs on the UI thread.
    	if (Thread.currentThread() == mMainThread) {
    		onCameraThreadBlocked(blockReason);
    	} else if (!invokeAsync(new Runnable() {
    		@Override
    		public void run() {
    			onCameraThreadBlocked(blockReason);
    		}
    	})) {
    		LOG.E("HTCCamera", "notifyCameraThreadBlocked() - Cannot notify UI thread");
    	}
    }

    private void onCameraThreadBlocked(CameraThreadBlockReason blockReason) {
    	LOG.W("HTCCamera", "onCameraThreadBlocked(" + blockReason + ")");
    	// Pausing is marked before the event is raised so that SelfFinishing handlers already see
    	// the activity as pausing.
    	isActivityPausing.setValue(mPropertyOwnerKey, true);
    	raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
    	finish();
    }

    private void printDataReadyPerformanceLog() {
    	LOG.printPerformanceLog(304, "LAUNCH_TIME", "LAUNCH", "DATA_READY");
    }

    private void suspendBackgroundEncoding() {
    	LOG.V("HTCCamera", "suspendBackgroundEncoding()");
    	Intent intent = new Intent("com.htc.intent.action.PAUSE_BACKGROUND_ENCODING");
    	intent.putExtra("requested_from", "com.htc.camera2");
    	sendBroadcast(intent);
    }

    private void resumeBackgroundEncoding() {
    	LOG.V("HTCCamera", "resumeBackgroundEncoding()");
    	Intent intent = new Intent("com.htc.intent.action.RESUME_BACKGROUND_ENCODING");
    	intent.putExtra("requested_from", "com.htc.camera2");
    	sendBroadcast(intent);
    }

    private void onUnhandledException(Throwable ex) {
    	if (mThreadMonitor != null) {
    		mThreadMonitor.stopMonitorCurrentThread();
    	}
    }

    public final void hideNavigationBar(Handle handle) {
    	this.threadAccessCheck();
    	// A null handle, or one not in the list, is only logged.
    	if (handle == null) {
    		LOG.W("HTCCamera", "hideSystemBar() - Null handle");
    	} else if (!this.mShowNavigationBarHandles.remove(handle)) {
    		LOG.W("HTCCamera", "hideSystemBar() - Invalid handle");
    	} else {
    		LOG.V("HTCCamera", "hideSystemBar() - Handle : ", handle);
    	}
    }

    public final void hideStatusBar(Handle handle) {
    	this.threadAccessCheck();
    	if (handle == null) {
    		LOG.W("HTCCamera", "hideStatusBar() - Null handle");
    	} else if (!this.mShowStatusBarHandles.remove(handle)) {
    		LOG.W("HTCCamera", "hideStatusBar() - Invalid handle");
    	} else {
    		LOG.V("HTCCamera", "hideStatusBar() - Handle : ", handle);
    		this.updateStatusBarState();
    	}
    }

    private void updateStatusBarState() {
    	// Without the root layout nothing is changed; the state is applied on a later call.
    	if (mRootLayout == null) {
    		LOG.W("HTCCamera", "updateStatusBarState() - No capture UI, update status bar later");
    		return;
    	}
    	// The status bar stays visible while at least one show handle is held, and goes full
    	// screen when none are left.
    	boolean isVisible = (mShowStatusBarHandles.size() > 0);
    	// 1024: WindowManager.LayoutParams.FLAG_FULLSCREEN
    	if (isVisible) {
    		getWindow().clearFlags(1024);
    	} else {
    		getWindow().addFlags(1024);
    	}
    }
    
    // UI thread handler
    private MainHandler mUIHandler;

    private boolean mIsLaunchedByCameraService = false;
    public boolean isLaunchedByCameraService() {
    	
    	return mIsLaunchedByCameraService;
    }
    
    // Self-timer
    public final Property<Boolean> isSelfTimerStarted;

    /**
     * Counts any exception as a lost permission, so a failed check is treated the same as a
     * revoked one.
     */
    private boolean isAnyLostPermission() {
    	
    	boolean rc = false;
    	try {
    		String[] permi = mBasicPermissionAction.checkPermissions();
    		if (permi != null) {
        		
        		return true;
        	}
    		
    		CameraSettings settings = getProperty(PROPERTY_SETTINGS);
    		boolean enableGeoTag = settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED);
    		
        	// The location permission matters only while geo-tagging is on.
        	if (enableGeoTag) {
        		permi = mLocationPermissionAction.checkPermissions();
        		if (permi != null) {
    				
            		return true;
            	}
        	}
        		
        	// The media provider permission is checked only when the gallery flag is set;
        	// otherwise it never counts as lost.
        	rc = mIsHtcGalleryEnabled ? (mMediaProviderPermissionAction.checkPermissions() != null) : false;
        	
		} catch (Exception ex) {
			LOG.E("HTCCamera", "isAnyLostPermission exception:", ex);
			rc = true;
		}
    	
    	return rc;
    }

    /**
     * Rebuilds the action queue from the current settings. Basic comes first, then location only
     * when geo-tagging is on, and actions left over from an earlier run stay ahead of them.
     */
    private void checkPermissions() {
    	
    	LOG.V("HTCCamera", "checkPermissions");

    	mIsPermissionRequested = false;

    	// While the gallery is enabled, media provider access is marked not granted until its own
    	// request finishes, and mCheckingMMPermission is set under the lock. Without the gallery
    	// it is marked granted straight away.
    	if (Util.isHtcGalleryEnabled(this, true)) {
    		synchronized (mMMPPermissionCheckLock) {
        		
        		mCheckingMMPermission = true;
        		MediaProviderPermisionGranted.setValue(mPropertyOwnerKey, false);
        	}
    	} else {
        	MediaProviderPermisionGranted.setValue(mPropertyOwnerKey, true);
    	}
    		
		CameraSettings settings = getProperty(PROPERTY_SETTINGS);
		boolean enableGeoTag = settings.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED);

    	// add all needed permission actions into list
    	mPermissionActionList.add(mBasicPermissionAction);
		if (enableGeoTag) {
    		mPermissionActionList.add(mLocationPermissionAction);
    	}
    	/*check permissions*/
    	if (excuteAllPermissionActions()) {
    		
    		// The media provider request is made whether or not the other actions are all granted.
    		if (mMediaProviderPermissionAction != null) {
    			mMediaProviderPermissionAction.requestPermission();
    		}
    		
    		// The first full grant runs the deferred onCreate_l once. Later grants only replay the
    		// backed-up intent when a resume-time check was pending, and then clear the backup.
    		if (!mHTCCameraHasAllPermission) {
    			LOG.V("HTCCamera", "Launch: all permissions granted");
    			mHTCCameraHasAllPermission = true;
    			
    			onCreate_l();
    			
    		} else if (mCheckingPermission) {
    			LOG.W("HTCCamera", "Resume: all permissions granted");
    			
    			mCheckingPermission = false;
				onNewIntent_l(mIntentBackup);
    			mIntentBackup = null;
    		}
    		
    	} else {
    		if (mMediaProviderPermissionAction != null) {
    			mMediaProviderPermissionAction.requestPermission();
    		}
    	}
    }


    /**
     * Each caller gets its own handle. Capture stays disabled until every handle has been passed
     * back to enableCapture.
     */
    public final Handle disableCapture(String tag) {
        this.threadAccessCheck();
        LOG.W("HTCCamera", "disableCapture() - Name : " + tag);

        // Add handle
        Handle handle = new SessionHandle(tag);
        this.mCaptureDisableHandles.add(handle);
        LOG.W("HTCCamera", "disableCapture() - Handle : " + handle + ", handle count : " + this.mCaptureDisableHandles.size());

        // Disable capture
        this.isCaptureDisabled.setValue(this.mPropertyOwnerKey, true);

        // Close self-timer
        if (this.isSelfTimerStarted.getValue()) {
            this.closeSelfTimer();
        }

        // Complete
        return handle;
    }
    
    public final void enableCapture(Handle handle){
        this.threadAccessCheck();
        LOG.W("HTCCamera", "enableCapture() - Handle : " + handle);
        // A null or unknown handle is only logged and leaves the disabled state as it is.
        if (handle == null) {
            LOG.W("HTCCamera", "enableCapture() - Null handle");
            return;
        }

        // Remove handle
        if (!this.mCaptureDisableHandles.remove(handle)) {
            LOG.W("HTCCamera", "enableCapture() - Invalid handle");
            return;
        }
        LOG.W("HTCCamera", "enableCapture() - Handle count : " + this.mCaptureDisableHandles.size());

        // Capture is re-enabled only when the last outstanding handle is removed.
        if(this.mCaptureDisableHandles.size() == 0)
            this.isCaptureDisabled.setValue(this.mPropertyOwnerKey, false);
    }
    
    @Override
    public void finish() {
    	LOG.W("HTCCamera", "finish()");
    	super.finish();
    }
    
    public final void finish(boolean selfFinishing) {
    	// The event is raised before finish() so handlers run while the activity is still alive.
    	if (selfFinishing) {
    		this.raiseEvent(EVENT_SELF_FINISHING, EventArgs.EMPTY);
    	}
    	this.finish();
    }

    public final Handle getOnCreateProfTimer() {
        return this.mOnCreateProfTimer;
    }

    public final Handle getOnPreviewSurfaceCreatedProfTimer() {
        return this.mOnPreviewSurfaceCreatedProfTimer;
    }

    public final void cancelTakePictureProfTimer() {
    	
    	LOG.V("HTCCamera", "cancelTakepictureProfTimer");
    	mTakePictureStartProfTimer = null;
	}
	public void broadcastVideoRecordingStateIntent(RecordingState videoRecordingState) {
        Intent intent = new Intent("com.htc.camera2.intent.action.VIDEO_RECORDING_STATE_CHANGED");
        intent.putExtra("RecordingState", videoRecordingState.toString());
    }
	
	public final Object getPreviewResourceLock() {
        // With no viewfinder the activity itself is returned, so callers always get a non-null
        // object to lock on.
        return (mViewfinder != null) ? mViewfinder.getPreviewResourceLock() : this;
    }

    public final boolean isPreviewResourceReady() {
        return (mViewfinder != null) ? mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY) : false;
    }
    
    @Override
	public <TEventArgs extends EventArgs> void addEventHandler(EventKey<TEventArgs> key, EventHandler<? super TEventArgs> handler) {
        this.mBaseObjectProxy.addEventHandler(key, handler);
    }
    
	@Override
	public <TEventArgs extends EventArgs> void removeEventHandler(EventKey<TEventArgs> key, EventHandler<? super TEventArgs> handler) {
        this.mBaseObjectProxy.removeEventHandler(key, handler);
    }
	
	@Override
	public <TValue> void addPropertyChangedCallback(PropertyKey<TValue> key, PropertyChangedCallback<? super TValue> callback) {
        this.mBaseObjectProxy.addPropertyChangedCallback(key, callback);
    }
	
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key) {
        // Settings come from the settings manager. Before it exists, the key default of null is
        // returned.
        return key == PROPERTY_SETTINGS ? (TValue)(this.mSettingsManager != null ? (TValue)this.mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS) : key.defaultValue) : this.mBaseObjectProxy.getProperty(key);
    }
	
	@Override
	public <TValue> void removePropertyChangedCallback(PropertyKey<TValue> key, PropertyChangedCallback<? super TValue> callback) {
        this.mBaseObjectProxy.removePropertyChangedCallback(key, callback);
    }

    @Override
    public <TValue> boolean setProperty(PropertyKey<TValue> key, TValue value) {
    	// Changing the open policy after the camera thread has started is only logged; the value
    	// is still stored.
    	if (key == PROPERTY_INITIAL_CAMERA_OPEN_POLICY && getProperty(PROPERTY_IS_CAMERA_THREAD_STARTED)) {
    		LOG.W("HTCCamera", "Camera thread is already started.");
    	}
    	return this.mBaseObjectProxy.setProperty(key, value);
    }

    private <TValue> boolean setReadOnlyProperty(PropertyKey<TValue> key, TValue value) {
        return this.mBaseObjectProxy.setReadOnlyProperty(key, value);
    }

	private <TEventArgs extends EventArgs> void raiseEvent(EventKey<TEventArgs> key, TEventArgs args) {
        this.mBaseObjectProxy.raiseEvent(key, args);
    }
	
    private SynchronizedManager<UILaunchState> mSynchronizedManager; 
    
	/**
	 * Wait until the given launch state is done.
	 */
	public boolean waitSynchronizedState(UILaunchState step) {
		
		return mSynchronizedManager.waitToken(step);
	}
	
	/**
	 * Notify that a launch state has completed.
	 */
	public boolean notifySynchronizedState(UILaunchState step) {
		
		return mSynchronizedManager.notifyToken(step, SynchronizedManager.TokenState.Completed);
	}
	
    /**
     * Cancel current state.
     */
    public void cancelSynchronizedState(UILaunchState step) {

        // Cancels only a token that is not already set, so a completed state is never turned into
        // a cancelled one.
        boolean value  = mSynchronizedManager.getTokenValue(step);
        if (!value) {
            mSynchronizedManager.notifyToken(step, SynchronizedManager.TokenState.Cancel);
        }
    }
    
    /** the flag to indicate whether the thumbnail has to be cleared. */
	private boolean mHasToClearThumbnail;
	public final boolean hasToClearThumbnail() {
		
		return mHasToClearThumbnail;
	}

	public final boolean isKeyguardDisableFeatures()
    {
		boolean bRet = false;
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (dpm != null) {
			// A null admin asks for the combined flags of all active admins.
			int nDisableFlag = dpm.getKeyguardDisabledFeatures(null);
			if ((nDisableFlag & DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA) != 0) {
				bRet = true;
			} else {
				bRet = false;
			}
			LOG.V("HTCCamera", "isKeyguardDisableFeatures() flag:", nDisableFlag, "camera:", bRet);

		} else {
			LOG.E("HTCCamera", "DevicePolicyManager is null");
		}
		return bRet;
    }

    public final boolean isKeyguardLocked() {
    	
        KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardLocked();
    }

    public final boolean isKeyguardSecure() {
    	
        KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardSecure();
    }
    
    public final boolean isSecureCamera() {
        boolean isSecurityCamera = false;
        if (mIntentManager != null)
            isSecurityCamera = mIntentManager.isSecureCamera();
        return isSecurityCamera;
    }
    public boolean sinaCamera_IsGifMode() {
    	return false;
    }
    private boolean m_bEnableNavBarRotate;
	public void setNavBarAutoRotate(boolean bEnable,int nDegreeOrientation)
	{ // Only applicable to control nav bar auto-rotation
	    try
	    {
	        LOG.V("HTCCamera", "setNavBarAutoRotate: ", bEnable, "Rotation: ", nDegreeOrientation);

	        // Once a reflection call has failed, support stays off and every later call returns
	        // here.
	        if (!m_bSupportSetNavRotation)
	        {
	            LOG.V("HTCCamera", "setNavBarAutoRotate is not support");
	            return;
	        }

	        Object service = (Object) getSystemService("statusbar");
	        if (service == null)
	        {
	            LOG.V("HTCCamera", "setNavBarAutoRotate service is null");
	            return;
	        }

	        Class<?> clazz = Class.forName("android.app.StatusBarManager");
	        if (bEnable)
	        {
	            // The first enable call only turns rotation on. Later enable calls turn it on
	            // again and also set the angle.
	            if (!m_bEnableNavBarRotate)
	            {
	                /* enable navigation bar rotation */
	                LOG.V("HTCCamera", "setNavBarAutoRotate enable");
	                Method method = clazz.getDeclaredMethod("setNavRotateEnabled", boolean.class);
	                method.invoke(service, true);
	            }else{
	                /* keep nav bar rotation enabled, then set its rotation */
	                LOG.V("HTCCamera", "setNavBarAutoRotate enable before rotate");
	                Method method1 = clazz.getDeclaredMethod("setNavRotateEnabled", boolean.class);
	                method1.invoke(service, true);

	                LOG.V("HTCCamera", "setNavBarAutoRotate set orientation");
	                // Maps the degree value to a nav rotation index: 90 gives 3, 180 gives 2, 270
	                // gives 1, and any other value gives 0.
	                int nNavRotation = 0;
	                if (nDegreeOrientation == 90)
	                    nNavRotation = 3;
	                else if (nDegreeOrientation == 270)
	                    nNavRotation = 1;
	                else if (nDegreeOrientation == 180)
	                    nNavRotation = 2;
	                Method method = clazz.getDeclaredMethod("setNavRotate", int.class);
	                method.invoke(service, nNavRotation);
	            }
	        }else{
	            /* disable navigation bar rotation */
	            LOG.V("HTCCamera", "setNavBarAutoRotate disable");
	            Method method = clazz.getDeclaredMethod("setNavRotateEnabled", boolean.class);
	            method.invoke(service, false);
	        }

	        // Updated only after the reflective calls succeed, so a failed enable leaves the
	        // earlier state in place.
	        m_bEnableNavBarRotate = bEnable;
	    } catch (Exception e) {
	        // Any failure, such as the class or method being absent, turns off further attempts.
	        m_bSupportSetNavRotation = false;
	        LOG.V("HTCCamera", "setNavBarAutoRotate Exception: ", e);
	    }
	}
	
	private void buildPermissionDialog() {
		
		DialogInterface.OnClickListener listener4Setting = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// This flag is set before leaving for the settings screen.
				mCheckingPermissionAgain = true;
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getApplicationContext().getPackageName()));
				startActivity(intent); //open the app details settings
			}
		};
			
		// Closing the dialog and cancelling it both finish the activity.
		DialogInterface.OnClickListener listener4Close = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			    finish();
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		};
		
		Dialog dialog = new HtcAlertDialog.Builder(this).setTitle(R.string.Permission_dlg_app_title).setMessage(R.string.Permission_dlg_app_message)
				.setPositiveButton(R.string.Permission_dlg_settings, listener4Setting).setNegativeButton(R.string.Permission_dlg_close, listener4Close)
				.setOnCancelListener(cancelListener).create();

		dialog.show();
	}
}
