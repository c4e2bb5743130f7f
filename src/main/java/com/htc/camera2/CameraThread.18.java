package com.htc.camera2;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;

import com.htc.camera2.base.BaseObjectProxy;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.property.Property;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Represent camera thread.
 */
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler {

	// Properties
	public Property<CameraType> cameraType;
	public Property<Boolean> isPreviewStarted;
	public Property<Boolean> isVideoPauseSupported;
	public Property<TakingPictureState> takingPictureState;

	// Private fields
	private final Object mPropertyOwnerKey = new Object();
	/**
	 * Not synchronized. Every access goes through threadAccessCheck on the camera thread.
	 */
	private final ArrayList<Handle> mPreCaptureAFDisableHandles = new ArrayList<>();
	/**
	 * Only touched on the camera thread. The public 3D methods re-post themselves there, so the
	 * list needs no lock.
	 */
	private final ArrayList<Handle> mEnable3DPreviewHandles;
		
	private OneShotPreviewCallbackAPI2 mOneShotPreviewCallbackAPI2;
	private BaseObjectProxy mBaseObjectProxy;

	// Private fields
	private HTCCamera mCameraActivity = null;
    private boolean mCanStartPreview = true;
	private CameraController mCamController;
	/**
	 * Volatile because these are read and written from call-back threads as well as the camera
	 * thread.
	 */
	private volatile CaptureHandle mCurrentPhotoCaptureHandle;
    private volatile CaptureHandle mCurrentVideoCaptureHandle;
	private volatile IPhotoCaptureHandler mPhotoCaptureHandler;
	private boolean mPendingCloseCamera;
	private boolean mPendingExit;

	Handle m_HandleStartPreview;
	private volatile Handle mFirstPreviewCallbackProfTimer;
    private volatile Handle mTakePictureStartProfTimer;
	private Handle mProcessingDialogHandle;
    private volatile Handle mStartProfTimer;
    private volatile Handle mStartPreviewEndProfTimer;
    ParcelFileDescriptor mServiceModeVideoFileDescriptor;

	// Capture event
    public Event<CaptureEventArgs> captureFailedEvent;
    
    /**
     * Event raised when first preview frame received.
     */
    public Event<CameraPreviewEventArgs> firstPreviewFrameReceivedEvent;
    
    /**
     * Event raise when preview started.
     */
	public Event<CameraPreviewEventArgs> previewStartedEvent;
	
	/**
     * Event raised when Video Recorder declare a Info
     */
	public Event<MediaRecorderInfoEventArgs> mediaRecorderInfoCallbackEvent;
	
	// Private class
	private final class ErrorListener implements MediaRecorder.OnErrorListener
	{

		@Override
		public void onError(MediaRecorder mr, int what, int extra) {			
			// Runs on the recorder's call-back thread and needs mCameraActivity to be set.
			LOG.E("CameraThread", "MediaRecorder Error, what is " + what + ", extra is " + extra);
						
				// A missing toast manager only skips the message. Every branch still stops
				// recording with the same arguments.
				IToastManager toastManager = mCameraActivity.getComponentManager().getComponent(IToastManager.class);
				switch( what ){
				case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:{
					LOG.E("CameraThread", "MediaRecorder Error - MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN");
					stopVideoRecordingInternal(mCurrentVideoCaptureHandle, true, false);
					if( toastManager != null ){
						// -1017: track error reported when recording stops on a fragmented or encrypted card
						if( extra == -1017 ){
							
							final String SDCRYPTFS_PROPERTY = "persist.sys.sdcard_ecryptfs";
							// The property defaults to "false", so only an exact "true" selects
							// the encrypted-card message.
							String bSDCardEncrpyted = Util.getSystemProperty(SDCRYPTFS_PROPERTY, "false");
							LOG.E("CameraThread", "MediaRecorder Error - Check SD card encryption: "+bSDCardEncrpyted);
							if( bSDCardEncrpyted!=null && bSDCardEncrpyted.equals("true") ){
							    toastManager.showToast(R.string.stop_recording_due_to_encrypted_sdcard);
							}else{
							    toastManager.showToast(R.string.stop_recording_due_to_fragmentation);
							}
						}else{ 
						    toastManager.showToast(R.string.stop_recording_due_to_error);
						}
					}
					}break;
				case MediaRecorder.MEDIA_ERROR_SERVER_DIED:{
					LOG.E("CameraThread", "MediaRecorder Error - MediaRecorder.MEDIA_ERROR_SERVER_DIED");
					stopVideoRecordingInternal(mCurrentVideoCaptureHandle, true, false);
					if( toastManager != null ){
						toastManager.showToast(R.string.stop_recording_due_to_error);
				}
					}break;
				default:{
					LOG.E("CameraThread", "MediaRecorder Error - Other Errors");
					stopVideoRecordingInternal(mCurrentVideoCaptureHandle, true, false);
					if( toastManager != null ){
						toastManager.showToast(R.string.stop_recording_due_to_error);
					}
					}break;
				}
		}
		
	}
	
	private final class InfoListener implements MediaRecorder.OnInfoListener
	{

		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
			// Raised with a null sender on the thread that delivers the recorder call-back, not
			// marshalled to the camera thread.
			mediaRecorderInfoCallbackEvent.raise(null, 
					new MediaRecorderInfoEventArgs(mr, what, extra));
		}
		
	}
	
	private final class ErrorCallback implements CameraController.ErrorCallback
	{
		@Override
		public void onError(final int error, final CameraController cameraController) 
        {
	        // The platform can deliver this call-back on another thread, so it is re-posted to the
	        // camera thread, where the same method runs again and passes this check.
	        if(Thread.currentThread() != CameraThread.this)
	        {
	        	LOG.V("CameraThread", "onError() - ErrorCallback asynchronuously");
	        	invokeAsync(new Runnable() {

					@Override
					public void run() {
						onError(error, cameraController);
						
					}
				});
	            return;
	        }
	    
			LOG.E("CameraThread", "got ErrorCallback !!!");
			
			if(error == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED){
			    LOG.E("CameraThread", "error = Camera.CAMERA_ERROR_SERVER_DIED");
			}
			else if(error == 976){
			    // stereo camera prohibited
			    LOG.E("CameraThread", "error = HtcWrapCamera.CAMERA_STEREO_PROHIBIT");
			    // For this code the handling only clears the preview-started flag and returns. The
			    // activity stays open and any capture in progress is not cancelled.
			    isPreviewStarted.setValue(mPropertyOwnerKey, false);
			    return;
			}else if(error == android.hardware.Camera.CAMERA_ERROR_UNKNOWN){
			    LOG.E("CameraThread", "error = Camera.CAMERA_ERROR_UNKNOWN");
			}else{
			    LOG.E("CameraThread", "unknown error");
			}
			  
			// Any other error finishes the activity first and then cancels an active photo
			// capture.
			if(mCameraActivity != null){
			    LOG.E("CameraThread", "got ErrorCallback, Camera app finished");
			    mCameraActivity.finish();
       	    }
			
			if (mPhotoCaptureHandler != null)
            {
			    LOG.W("CameraThread", "onError() - Cancel taking picture");
			    cancelTakingPictureInternal();
            }
			
		}
		
	}

	/**
	 * Disable pre-capture auto-focus.
	 * 
	 * @return Handle to close disabling.
	 */
	public final Handle disablePreCaptureAutoFocus()
	{
		this.threadAccessCheck();
		Handle handle = new SessionHandle("DisablePreCaptureAF");
		this.mPreCaptureAFDisableHandles.add(handle);
		LOG.V("CameraThread", "disablePreCaptureAutoFocus() - Handle : ", handle, ", handle count : ", this.mPreCaptureAFDisableHandles.size());
		return handle;
	}

	/**
	 * Enable pre-capture auto-focus.
	 * 
	 * @param handle
	 *            Handle to close disabling.
	 */
	public final void enablePreCaptureAutoFocus(Handle handle)
	{
		this.threadAccessCheck();
		if (handle == null)
		{
			LOG.W("CameraThread", "enablePreCaptureAutoFocus() - Null handle");
			return;
		}
		// Removal matches by equals and drops one entry. An unknown or already removed handle is
		// only logged, and the count is unchanged.
		if (this.mPreCaptureAFDisableHandles.remove(handle))
		{
			LOG.V("CameraThread", "enablePreCaptureAutoFocus() - Handle : ", handle, ", handle count : ", this.mPreCaptureAFDisableHandles.size());
		}
		else
		{
			LOG.W("CameraThread", "enablePreCaptureAutoFocus() - Invalid handle");
		}
	}
	
	/**
	 * Handle common call-back timeout.
	 * <p>
	 * This method should be called on camera thread.
	 * 
	 * @param callbackName
	 *            Name of the call-back which timed out.
	 */
	public final void handleCommonCallbackTimeout(String callbackName)
	{
		// check access
		this.threadAccessCheck();
		
		// log
		LOG.E("CameraThread", "handleCommonCallbackTimeout() - Call-back '" + callbackName + "' timeout");
		
		// try recover from timeout
		switch (FeatureConfig.getDriverCallbackTimeoutHandlingPolicy())
		{
			case Ignore:
				LOG.W("CameraThread", "handleCommonCallbackTimeout() - Ignore");
				break;
				
			case RecoverSilently:
				// Without a camera controller, RecoverSilently does nothing beyond breaking out.
				if(mCamController != null){
										
					// cancel taking picture
					if (this.takingPictureState.isValueEquals(TakingPictureState.TakingPicture))
					{
						LOG.W("CameraThread", "handleCommonCallbackTimeout() - Cancel taking picture");
						CaptureHandle captureHandle = this.mCurrentPhotoCaptureHandle;
						// The state leaves TakingPicture and the capture handle is cleared before
						// captureFailedEvent is raised, so handlers already see the recovered
						// state.
						this.takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
						if (captureHandle != null)
						{
							// Preview may be started again after the failed capture is dropped.
							this.mCanStartPreview = true;
							this.mCurrentPhotoCaptureHandle = null;
							this.captureFailedEvent.raise(this, new CaptureEventArgs(captureHandle, CaptureFailedReason.DriverFail));
						}
						else
							LOG.E("CameraThread", "handleCommonCallbackTimeout() - No photo capture handle");
					}
					
					// close processing dialog
					this.mCameraActivity.invokeAsync(new Runnable() {
						
						@Override
						public void run()
						{
							// This runs on the activity thread, so the dialog handle is read and
							// cleared there.
							if (mProcessingDialogHandle != null)
							{
								LOG.V("CameraThread", "handleCommonCallbackTimeout() - hide WDR processing UI.");
								IProcessingDialogManager dialogManager = mCameraActivity.getComponentManager().getComponent(IProcessingDialogManager.class);
								if (dialogManager != null)
									dialogManager.closeProcessingDialog(mProcessingDialogHandle);
								else
									LOG.E("CameraThread", "handleCommonCallbackTimeout() - No IProcessingDialogManager interface");
								mProcessingDialogHandle = null;
							}
						}
					});
					
					// close/exit camera thread
					boolean pendingExit;
					// Both pending flags are read and cleared under the lock, so exactly one of
					// exit or close camera follows, even if another thread sets a flag at the same
					// moment.
					synchronized (this)
					{
						pendingExit = this.mPendingExit;
						this.mPendingExit = false;
						this.mPendingCloseCamera = false;
					}
					if (pendingExit)
					{
						LOG.W("CameraThread", "handleCommonCallbackTimeout() - Exit camera thread");
						this.exit();
					}
					else
					{
						LOG.W("CameraThread", "handleCommonCallbackTimeout() - Close camera");
						this.closeCamera();
					}
				}
				break;
				
			case ThrowException:
				LOG.W("CameraThread", "handleCommonCallbackTimeout() - Throw exception to stop camera thread");
				// This ends the camera thread, because the exception is not caught in this method.
				throw new RuntimeException("Call-back '" + callbackName + "' is missing");
		}
	}
	
	/**
	 * Enabled 3D preview feature
	 */
	public final Handle enable3DPreview()
	{
		// create handle
		Handle handle = new SessionHandle("3DPreview");
		LOG.W("CameraThread", "enable3DPreview() - Create handle : " + handle);
		
		// enable on camera thread
		if (Thread.currentThread() != this)
		{
			LOG.V("CameraThread", "enable3DPreview() - Called from another thread");
			final Handle _handle = handle;
			// The handle is returned before the posted call runs. It is null only when posting
			// fails, and then no 3D preview request is queued.
			if (!this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					enable3DPreview(_handle);
				}
			}))
			{
				LOG.E("CameraThread", "enable3DPreview() - Fail to perform cross-thread operation");
				handle = null;
			}
		}
		else
			this.enable3DPreview(handle);
		
		// complete
		return handle;
	}
	/**
	 * (Internal) Enable 3D preview feature.
	 */
	private void enable3DPreview(Handle handle)
	{
		LOG.W("CameraThread", "enable3DPreview() - Handle : " + handle);
		this.mEnable3DPreviewHandles.add(handle);
		// Camera parameters are invalidated only when the first handle is added (count 0 to 1).
		// Further handles only add to the count.
		if (this.mEnable3DPreviewHandles.size() == 1)
			this.invalidateCameraParameters();
	}
	/**
	 * Disable 3D preview feature
	 */
	public final void disable3DPreview(final Handle handle)
	{
		if (handle == null)
		{
			LOG.W("CameraThread", "disable3DPreview() - Null handle");
			return;
		}
		LOG.W("CameraThread", "disable3DPreview() - Handle : " + handle);
		if (Thread.currentThread() != this)
		{
			LOG.V("CameraThread", "disable3DPreview() - Called from another thread");
			if (!this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					disable3DPreview(handle);
				}
			}))
				LOG.E("CameraThread", "disable3DPreview() - Fail to perform cross-thread operation");
		}
		else
		{
			if (this.mEnable3DPreviewHandles.remove(handle) == false)
			{
				LOG.W("CameraThread", "disable3DPreview() - Invalid handle");
			}
			else if (this.mEnable3DPreviewHandles.size() == 0)
			{
				// Parameters are invalidated again only when the last handle goes away (count 1 to
				// 0).
				this.invalidateCameraParameters();
			}
		}
	}

	public final Handle getStartPreviewEndProfTimer(){
		return mStartPreviewEndProfTimer;
	}
	public final Handle getStartProfTimer(){
		return mStartProfTimer;
	}
	/*
	 *set the value of isVideoPauseSupported property 
	 */
	public final void setIsVideoPauseSupported(final boolean supported) {
		if (Thread.currentThread() != CameraThread.this) 
		{
			LOG.V("CameraThread", "setIsVideoPauseSupported() - Called from another thread");
			if (!this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					setIsVideoPauseSupported(supported);
				}
			}))
				LOG.E("CameraThread", "setIsVideoPauseSupported() - Fail to perform cross-thread operation");
		}
		else
		{
			this.isVideoPauseSupported.setValue(this.mPropertyOwnerKey, supported);
		}
	}
	
	/**
	 * Add event listener.
	 * 
	 * @param eventKey
	 *            Key of event.
	 * @param handler
	 *            Event handler.
	 */
	@Override
	public <TEventArgs extends com.htc.camera2.base.EventArgs> void addEventHandler(EventKey<TEventArgs> eventKey, com.htc.camera2.base.EventHandler<? super TEventArgs> handler)
	{
		// A null proxy is reported as cross-thread access, and add, remove and set all throw.
		if (this.mBaseObjectProxy == null)
			throw new RuntimeException("cross-thread access");
		this.mBaseObjectProxy.addEventHandler(eventKey, handler);
	}

	/**
	 * Add property change event listener.
	 * 
	 * @param key
	 *            Key of property.
	 * @param cb
	 *            Call-back to notify the property change event.
	 */
	@Override
	public <TValue> void addPropertyChangedCallback(PropertyKey<TValue> key, PropertyChangedCallback<? super TValue> cb)
	{
		if (this.mBaseObjectProxy == null)
			throw new RuntimeException("cross-thread access");
		this.mBaseObjectProxy.addPropertyChangedCallback(key, cb);
	}

	/**
	 * Get value of property.
	 * 
	 * @param key
	 *            Key of property.
	 * @return Value of property.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key)
	{
		// Reads do not throw. Without a proxy they return the key's default value, and only a null
		// key is rejected.
		if (this.mBaseObjectProxy == null)
		{
			if (key == null)
			{
				throw new IllegalArgumentException("No prroperty key.");
			}
			return (TValue) key.defaultValue;
		}
		return (TValue) this.mBaseObjectProxy.getProperty(key);
	}
	
	/**
	 * Remove event listener.
	 * 
	 * @param eventKey
	 *            Key of event.
	 * @param handler
	 *            Event handler.
	 */
	@Override
	public <TEventArgs extends com.htc.camera2.base.EventArgs> void removeEventHandler(EventKey<TEventArgs> eventKey, com.htc.camera2.base.EventHandler<? super TEventArgs> handler)
	{
		if (this.mBaseObjectProxy == null)
			throw new RuntimeException("cross-thread access");
		this.mBaseObjectProxy.removeEventHandler(eventKey, handler);
	}

	/**
	 * Remove property change event listener.
	 * 
	 * @param key
	 *            Key of property.
	 * @param cb
	 *            Call-back to notify the property change event.
	 */
	@Override
	public <TValue> void removePropertyChangedCallback(PropertyKey<TValue> key, PropertyChangedCallback<? super TValue> cb)
	{
		if (this.mBaseObjectProxy == null)
			throw new RuntimeException("cross-thread access");
		this.mBaseObjectProxy.removePropertyChangedCallback(key, cb);
	}

	/**
	 * Set property value.
	 * 
	 * @param key
	 *            Key of property.
	 * @param value
	 *            New value.
	 */
	@Override
	public <TValue> boolean setProperty(PropertyKey<TValue> key, TValue value)
	{
		if (this.mBaseObjectProxy == null)
			throw new RuntimeException("cross-thread access");
		return this.mBaseObjectProxy.setProperty(key, value);
	}

	/**
	 * Set read-only property value.
	 * 
	 * @param key
	 *            Key of property.
	 * @param value
	 *            New value.
	 * @return Whether the property value changed or not.
	 */
	private <TValue> boolean setReadOnlyProperty(PropertyKey<TValue> key, TValue value)
	{
		// No proxy check here. Callers need a non-null proxy.
		return this.mBaseObjectProxy.setReadOnlyProperty(key, value);
	}

	/**
	 * Raise event.
	 * 
	 * @param eventKey
	 *            Key of event.
	 * @param e
	 *            Event argument.
	 */
	private <TEventArgs extends com.htc.camera2.base.EventArgs> void raiseEvent(EventKey<TEventArgs> eventKey, TEventArgs e)
	{
		this.mBaseObjectProxy.raiseEvent(eventKey, e);
	}
	
	private void resetServiceModeVideoFileDescriptor()
	{
	    // A close failure is only logged, and the field is cleared either way, so repeated calls
	    // are harmless.
	    if(mServiceModeVideoFileDescriptor != null)
        {
            try {
                mServiceModeVideoFileDescriptor.close();
            } catch (IOException e) {
                LOG.E("CameraThread", "ServiceVideoFileDescriptor close error");
            }
            mServiceModeVideoFileDescriptor = null;
        }
	}
	
	public void disguardTakePictureTimer(){
	    // Dropping the timer reference makes later reads see null.
	    mTakePictureStartProfTimer = null;
    }
	
	private void sendAPI2FirstPreviewFrameReceive(){
		try{				
			// send callback to api 2
			if(m_HandleStartPreview != null){
				LOG.V("CameraThread", "sendAPI2FirstPreviewFrameReceive() first frame received");
				// raise preview stated event
					previewStartedEvent.raise(this, new CameraPreviewEventArgs(m_HandleStartPreview, CameraPreviewStartResult.Successful));

				// raise first frame received event
				firstPreviewFrameReceivedEvent.raise(this, new CameraPreviewEventArgs(m_HandleStartPreview, CameraPreviewStartResult.Successful));

				mFirstPreviewCallbackProfTimer = Profiler.startTimer("CameraThread.FirstPreviewFrameReceived");
				
				// Measures the time from the end of start preview to the first frame.
				Profiler.checkInterval(mStartPreviewEndProfTimer, mFirstPreviewCallbackProfTimer);
				
				if( mOneShotPreviewCallbackAPI2 != null ){
					mOneShotPreviewCallbackAPI2.onPreviewFrameReceived();
				}
				// The handle is cleared only when a reprocessable session is enabled for this
				// camera type. Otherwise each later call raises both events again.
				if(FeatureConfig.isEnableReprocessableCaptureSession(this.cameraType.getValue()))
			        m_HandleStartPreview = null;
			}else{
				LOG.W("CameraThread", "sendAPI2FirstPreviewFrameReceive() handle is null");
			}
		}catch(Exception ex){
			// A failure in any handler is logged and swallowed, and the steps after it are
			// skipped.
			LOG.E("CameraThread", "sendAPI2FirstPreviewFrameReceive() exception:", ex);
		}
	}

	/**
	 * The given Size is changed in place and the same object is returned. Only the Photo
	 * front-camera and Photo panorama cases change it.
	 */
	private Size configPreviewSize(Size previewSize, CameraMode cameraMode, CameraType cameraType, CaptureMode captureMode){
        switch (cameraMode) 
        {
            case Photo:
                if( FeatureConfig.use720PasFrontCamPreview() && cameraType.isFrontCamera() )
                {
                    // limit front camera preview size
                    if(AspectRatio.getAspectRatio(previewSize) == AspectRatio.Ratio_4x3){
                        // A size over either limit is replaced by the cap. For example, a
                        // 1600x1200 (4:3) preview becomes 1280x960.
                        if(previewSize.width>1280||previewSize.height>960){
                            previewSize.set( 1280, 960);
                        }
                    }else if(AspectRatio.getAspectRatio(previewSize) == AspectRatio.Ratio_1x1){
                        //do nothing
                    }else if(AspectRatio.getAspectRatio(previewSize) == AspectRatio.Ratio_16x9){
                        // For example, a 1920x1080 front preview becomes 1280x720.
                        if(previewSize.width>1280||previewSize.height>720){
                            previewSize.set( 1280, 720);
                        }
                    }else if(AspectRatio.getAspectRatio(previewSize) == AspectRatio.Ratio_18x9){
                        // For example, a 2160x1080 (18:9) preview becomes 1440x720. 1:1 and other
                        // ratios are left as they are.
                        if(previewSize.width>1440||previewSize.height>720){
                            previewSize.set( 1440, 720);
                        }
                    }
                }
                else if( captureMode instanceof PanoramaCaptureMode && mCamController.getPanoramaPreviewSize() != null )
                {
                    previewSize.set( mCamController.getPanoramaPreviewSize() );
                    LOG.V("CameraThread", "setPanoramaPreviewSize() : ", mCamController.getPanoramaPreviewSize());
                }
                break;

            case Video:
                if( FeatureConfig.use720PasFrontCamPreview() && cameraType.isFrontCamera() )
                {
                }
                break;

            default:
                break;
        }

        LOG.V("CameraThread", "configPreviewSize() - " + cameraMode + " preview size: " + previewSize);

        return previewSize;
    }
	
} // CameraThread
