package com.htc.camera2;
import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Trace;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.Toast;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.input.MotionEventArgs;
import com.htc.camera2.permission.PermissionUtil;
import com.htc.camera2.property.Property;
import com.htc.lib1.mediamanager.MediaManager;

//================================================================================
/// HTC camera activity.
//================================================================================
public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{
      /**
       * Touch focus is suppressed while this count is above 0, so nested disable requests can each
       * be undone separately.
       */
      private int mTouchFocusDisabledCounter;
    // Fields
    public final Property<Integer> zoomValue;
    
    public final Event<MotionEventArgs> doubleTapPreviewEvent;
      public final Property<Boolean> MediaProviderPermisionGranted;
      public Cam2CacheImageManager mCacheImageManager;
   public Cam2CacheImageManager mCacheImageManager_Front;
   
    //================================================================================
    // Instance property
    //================================================================================
    /**
     * Camera settings property.
     */
    public static final PropertyKey<CameraSettings> PROPERTY_SETTINGS = new PropertyKey<>("Settings", CameraSettings.class, HTCCamera.class, 2, null);
    
    
    
    private Handle mPermissionBlockUIHandle;
    /**
     * A value of 0 means no pinch baseline has been captured yet.
     */
    private float mInitSpan ;
    private int mBaseZoom ;    
    private boolean mEnableSensorFocus;  
    private boolean mIsPinchZoomed; 
    private ICaptureUIBlockManager mCaptureUIBlockManager;
    private UIComponentManager mComponentManager;
    private MediaProviderPermissionAction mMediaProviderPermissionAction;
    /**
     * Guarded by mMMPPermissionCheckLock. It is set back to false once the MediaProvider
     * permission is granted.
     */
    private boolean mCheckingMMPermission = false;
    private Object mMMPPermissionCheckLock = new Object();
    private final Object mPropertyOwnerKey;
    private MainHandler mUIHandler;
    
      // Private class
      private final class LocationPermissionAction extends PermissionAction
      {
              LocationPermissionAction(HTCCamera activity)
              {
                      super(activity);
              }
              @Override
              protected String[] checkPermissions()
              {
                      LOG.V("HTCCamera", "Request permissions : check location permission");
                      String[] rList = PermissionUtil.getLostPermissions(mActivity, PermissionUtil.LOCATION_PERMISSIONS_LIST);
                      LOG.V("HTCCamera", "Request permissions : check location permission done");
                      return rList;
              }
      
              @Override
              protected boolean shouldShowRequestPermissionRationale(String[] permissions)
              {
                      return true;
              }

              @Override
              protected void requestPermissionImp(String[] permissions)
              {
                      LOG.V("HTCCamera", "Request permissions : request location permission");
                      // Request code 2 marks the location request. It must stay distinct from the
                      // basic request's code 1.
                      requestPermissions(permissions, 2);
                      LOG.V("HTCCamera", "Request permissions : request location permission done");
              }

              @Override
              public void onPermissionGranted()
              {
                      LOG.V("HTCCamera", "Request permissions : Location permission granted");
                      // Granting location turns geotagging on in the camera settings. Denying it
                      // turns geotagging off.
                      CameraSettings settings = mActivity.getProperty(PROPERTY_SETTINGS);
                      settings.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, true);
              }

              @Override
              public void onPermissionDenied()
              {
                      LOG.V("HTCCamera", "Request permissions : Location permission denied");
                      CameraSettings settings = mActivity.getProperty(PROPERTY_SETTINGS);
                      settings.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
              }
              @Override
              public boolean isMandatoryPermission()
              {
                      // Location is optional: a refusal only disables geotagging and never closes
                      // the activity.
                      return false;
              }      
      };

      private final class BasicPermissionAction extends PermissionAction
      {
              private boolean mShouldShowRequestPermissionRationale = true;

              BasicPermissionAction(HTCCamera activity)
              {
                      super(activity);
              }

              @Override
              protected String[] checkPermissions()
              {
                      LOG.V("HTCCamera", "Request permissions : check basic permission");
                      String[] rList = PermissionUtil.getLostPermissions(mActivity, PermissionUtil.BASIC_PERMISSIONS_LIST);
                      LOG.V("HTCCamera", "Request permissions : check basic permission done");
                      return rList;
              }

              @Override
              protected boolean shouldShowRequestPermissionRationale(String[] permissions)
              {
                      // remember the rationale state before the request is made
                      mShouldShowRequestPermissionRationale = PermissionUtil.shouldShowRequestPermissionRationale(mActivity, permissions);
                      // The result is recorded for onPermissionDenied, and true is always returned
                      // so that the request still proceeds.
                      return true;
              }

              @Override
              protected void requestPermissionImp(String[] permissions)
              {
                      LOG.V("HTCCamera", "Request permissions : request basic permission");
                      requestPermissions(permissions, 1);
                      LOG.V("HTCCamera", "Request permissions : request basic permission done");
              }

              @Override
              public void onPermissionGranted()
              {
                      LOG.V("HTCCamera", "Request permissions : Basic permissions granted");
              }

              @Override
              public void onPermissionDenied()
              {
                      LOG.V("HTCCamera", "Request permissions : Basic permissions denied");
                      // The user refused but can still be asked again, so the activity closes
                      // instead of opening settings.
                      if (PermissionUtil.shouldShowRequestPermissionRationale(mActivity, mLostPermissions))
                      {
                              mActivity.finish();
                      }
                      else if (mShouldShowRequestPermissionRationale)
                      {
                              mActivity.finish();
                      }
                      else
                      {
                              // no rationale before or after the request: let the user go to settings
                              mActivity.buildPermissionDialog();
                      }
              }
      };
      
    private final class MediaProviderPermissionAction extends PermissionAction
    {
            MediaProviderPermissionAction(HTCCamera activity)
            {
                    super(activity);
                    // Async mode makes requestPermission run checkPermissions on a new thread. The
                    // outcome then arrives only through messages 10800/10801 on the UI handler.
                    mAsyncAction = true;
            }

            @Override
            protected String[] checkPermissions()
            {
                    String[] rList;                
                    try
                    {
                        LOG.V("HTCCamera", "Request permissions : check MediaProvider permission");
                        rList = MediaManager.getLostPermissions(getApplicationContext());
                        LOG.V("HTCCamera", "Request permissions : check MediaProvider permission done");
                    }
                    catch (Exception e)
                    {
                            LOG.E("HTCCamera", "checkMediaManagerPermission got Exception = " + e);
                            // A null list is treated by requestPermission as nothing missing, so a
                            // failing check ends in the granted path.
                            rList = null;
                    }
                    return rList;
            }

            @Override
            protected boolean shouldShowRequestPermissionRationale(String[] permissions)
            {
                    return true;
            }

            @Override
            protected void requestPermissionImp(String[] permissions)
            {
                try
                {
                        LOG.V("HTCCamera", "Request permissions : request MediaProvider permission");
                        MediaManager.grantPermissions(getApplicationContext(), permissions, new MediaManager.onGrantPermissionListener()
                        {
                            @Override
                            public void onGrantPermissionResult(String[] permission, int[] result)
                            {
                                    // Counts the leading results that equal 0, the platform's
                                    // granted value, and stops at the first refusal or at a
                                    // missing result. Only a full run counts as granted. For
                                    // example, three permissions with results {0, 0, -1} give
                                    // granted = 2 and post the denied message. A result array
                                    // shorter than the permission array also ends as denied.
                                    int granted = 0;
                                    for (int i = 0; i < permission.length; i++)
                                    {
                                            if (i >= result.length || result[i] != 0)
                                            {
                                                    break;
                                            }
                                            granted++;
                                    }
                                    // An empty permission array gives 0 == 0 and is reported as
                                    // granted. Both outcomes are posted to the UI handler, so
                                    // onPermissionGranted/onPermissionDenied run on the main
                                    // thread and not on the listener's thread.
                                    if (granted == permission.length)
                                    {
                                            MessageHandler.sendObtainMessage(mActivity.mUIHandler, 10800, 0, 0, null);
                                    }
                                    else
                                    {
                                            MessageHandler.sendObtainMessage(mActivity.mUIHandler, 10801, 0, 0, null);
                                    }
                            }
                        });
                }
                catch (Exception e)
                {
                        LOG.E("HTCCamera", "checkMediaManagerPermission got Exception = " + e);
                        // If the request itself throws, the flow continues as granted. The
                        // activity is not finished and the capture UI block is not left in place.
                        MessageHandler.sendObtainMessage(mActivity.mUIHandler, 10800, 0, 0, null);
                }
                LOG.V("HTCCamera", "Request permissions : request MediaProvider permission done");
            }

            @Override
            public void onPermissionGranted()
            {
                LOG.V("HTCCamera", "Request permissions : MediaProvider permission granted");
                // The checking flag and the capture UI block handle are changed under the same
                // lock that guards mCheckingMMPermission. Clearing the handle after unblocking
                // keeps the same handle from being unblocked twice.
                synchronized (mActivity.mMMPPermissionCheckLock)
                {
                   mActivity.mCheckingMMPermission = false;
                   if (mActivity.mPermissionBlockUIHandle != null)
                   {
                      // Unblock capture UI if blocked.
                   mActivity.mCaptureUIBlockManager.unblockCaptureUI(mActivity.mPermissionBlockUIHandle);
                   mActivity.mPermissionBlockUIHandle = null;                 
                   }
                   // The permission property is only set to true after the UI is unblocked, so
                   // listeners see capture already available.
                   mActivity.MediaProviderPermisionGranted.setValue(mActivity.mPropertyOwnerKey, true);
                }
            }

            @Override
            public void onPermissionDenied()
            {
                    LOG.V("HTCCamera", "Request permissions : MediaProvider permission denied");
                    // The MediaProvider permission is mandatory, so a refusal closes the activity.
                    mActivity.finish();
            }
    };
   
      private class GestureListener extends GestureDetector.SimpleOnGestureListener
      {
          @Override
          public boolean onDoubleTap(MotionEvent event)
          {
              // A double tap before preview starts is still consumed, but no event is raised.
              if (isPreviewStarted.getValue())
              {  
                  doubleTapPreviewEvent.raise(this, new MotionEventArgs(event));
              }
              return true;
          }
      }
      
      private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
      {
          @Override
          public boolean onScale(ScaleGestureDetector detector)
          {
              // Pinch zoom applies while recording is Preparing or Ready. During other states it
              // applies only if zooming during video recording is enabled.
              if (FeatureConfig.enableZoomingDuringVideRecording() || recordingState.getValue() == RecordingState.Preparing || recordingState.getValue() == RecordingState.Ready)
              {
                  mIsPinchZoomed = true;
                  // A span of 0 marks that the gesture baseline is not captured yet. The first
                  // scale event records the starting span and the zoom at that moment, and every
                  // later event in the gesture is measured against them.
                  if (0 == mInitSpan)
                  {
                      LOG.V("HTCCamera", "onScale() - initialize value of span & zoom");
                      mInitSpan = detector.getCurrentSpan();
                      mBaseZoom = zoomValue.getValue();
                  }
                  
                  float fCurrentSpan = detector.getCurrentSpan();
                  float fChangedSpan = fCurrentSpan-mInitSpan;
                  // Integer division converts the span change into zoom steps, 10 pixels of span
                  // per step, and truncates toward zero. For example, a span grown by 127.4 rounds
                  // to 127 and gives +12 steps, while a span shrunk by 35 gives -3. The target is
                  // always relative to mBaseZoom, not to the previous scale event.
                  int nChangedZoom = Math.round(fChangedSpan)/10;
                  changeZoom(mBaseZoom+nChangedZoom);
              }
              return true;
          }      
      }
   
    /** IsPreviewStarted Property. */
    @Deprecated
    public final Property<Boolean> isPreviewStarted;
    /** Property of current camera type. */
    public final Property<CameraType> cameraType;
    /** Property of recording state. */
    public final Property<RecordingState> recordingState;
   
   
      private abstract class InitializationStep implements Runnable
      {
              final String name;
              boolean selfControl;
              InitializationStep next;
              long interval = 10;

              InitializationStep(String name)
              {
                      this.name = name;
              }

              @Override
              public void run()
              {
                      // The trace section only wraps init(), so the scheduling of the next step is
                      // not counted in it.
                      Trace.beginSection("InitStep-" + name);
                      init();
                      Trace.endSection();
                      // A step marked selfControl must start its successor itself. Otherwise the
                      // next step is queued through invokeAsync with this step's interval as the
                      // delay.
                      if (next != null && !selfControl)
                      {
                              invokeAsync(next, interval);
                      }
              }

              abstract void init();
      };
   
      public abstract static class PermissionAction
      {
              protected HTCCamera mActivity;
              protected String[] mLostPermissions;
              protected boolean mAsyncAction = false;
              /**
               * In synchronous mode this returns the missing permissions that were just requested.
               * It returns null when nothing is missing or when the request was refused before
               * asking. In async mode it always returns null, because the result is delivered
               * later by message.
               */
              public final String[] requestPermission()
              {
                      String[] rList = null;
                      if (!mAsyncAction)
                      {
                              mLostPermissions = checkPermissions();
                              if (mLostPermissions != null)
                              {
                                      // This method acts as a gate: returning false treats the
                                      // permissions as denied without asking the user. All actions
                                      // here return true, so the request is always made.
                                      if (!shouldShowRequestPermissionRationale(mLostPermissions))
                                      {
                                              onPermissionDenied();
                                              return null;
                                      }
                                      requestPermissionImp(mLostPermissions);
                                      rList = mLostPermissions;
                              }
                              else
                              {
                                      // permission already granted
                                      onPermissionGranted();
                                      rList = mLostPermissions;
                              }
                      }
                      else
                      {
                              Thread permissionThread = new Thread()
                              {
                                      @Override
                                      public void run()
                                      {
                                              mLostPermissions = checkPermissions();

                                              if (mLostPermissions != null)
                                              {
                                                      if (!shouldShowRequestPermissionRationale(mLostPermissions))
                                                      {
                                                              // Same message as a denial in the listener, so the
                                                              // async path also reports on the UI thread.
                                                              MessageHandler.sendObtainMessage(mActivity.mUIHandler, 10801, 0, 0, null);
                                                              return;
                                                      }
                                                      requestPermissionImp(mLostPermissions);
                                              }
                                              else
                                              {
                                                      // permission already granted
                                                      MessageHandler.sendObtainMessage(mActivity.mUIHandler, 10800, 0, 0, null);
                                              }
                                      }
                              };
                              permissionThread.start();
                      }
                      return rList;
              }
              public boolean isMandatoryPermission()
              {
                      return true;
              }
              protected abstract String[]	checkPermissions();
              //
              // request permission
              //
              protected abstract boolean	shouldShowRequestPermissionRationale(String[] permissions);
              protected abstract void		requestPermissionImp(String[] permissions);
              //
              // process result
              //
              public abstract void 		onPermissionGranted();
              public abstract void 		onPermissionDenied();
              public PermissionAction(HTCCamera activity)
              {
                      mActivity = activity;
              }
      }
      
      private static class MainHandler extends Handler
      {
              private HTCCamera mCameraActivity;
              public MainHandler(HTCCamera activity)
              {
                      mCameraActivity = activity;
              }
              public final void release()
              {
                      mCameraActivity = null;
              }
              @Override
              public void handleMessage(Message msg)
              {
                      // After release() every queued or late message is dropped, so no handler
                      // case runs against a finished activity.
                      if (mCameraActivity == null)
                      {
                              LOG.W("HTCCamera", "Main handler is released, drop message " + msg.what);
                              return;
                      }
                      switch (msg.what)
                      {
                              // open camera failed
                              case 10900: {                                
                                      mCameraActivity.showOpenCameraFailedToast(0);
                              break;
                              }
                                                  	
                              case 10600: {                              	
                            	LOG.V("HTCCamera", "MSG_RECREATE_ACTIVITY - recreate activity");
                            	// Recreation is deferred to the next animation frame. The activity
                            	// is checked again inside the runnable because release() may run
                            	// before that frame.
                            	mCameraActivity.getWindow().getDecorView().postOnAnimation( new Runnable() {
                            		 @Override
								public void run() {
                            			 // The field is re-read here rather than captured, so a
                            			 // release in the meantime is seen.
                            			 if (mCameraActivity != null) {
                            				 mCameraActivity.recreate();
                            			 } else
                            			 {
                            				 LOG.V("HTCCamera", "MSG_RECREATE_ACTIVITY - no camera activity");
                            			 }                            			 
								}
                            	});                            	
                              break;
                              }
                              case 30:
                              {
                                      LOG.V("HTCCamera", "UIHandler Message - ENABLE_SENSOR_FOCUS start");
                                      mCameraActivity.mEnableSensorFocus = true;
                                      LOG.V("HTCCamera", "UIHandler Message - ENABLE_SENSOR_FOCUS end");
                              break;
                              }
                              case 10401:
                              {
                                      mCameraActivity.updateWindowFlag();
                              break;
                              }
                              case 10402: {
                                      mCameraActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                                      LOG.V("HTCCamera", "clear FLAG_DISMISS_KEYGUARD");                            
                              break;
                              }
                              // UI interaction events processing
                              case 10300:
                              {
                                      LOG.V("HTCCamera", "MSG_TOUCH_FOCUS - trigger focus");
                                      // msg.obj is an Object[] {Integer x, Integer y}. Focus is
                                      // skipped while any disable request is outstanding, that is,
                                      // while the counter is above 0.
                                      Object[] params = (Object[])msg.obj;
                                      // only if touch focus is not disabled
                                      if(params != null && mCameraActivity.mTouchFocusDisabledCounter <= 0)
                                      {
                                              mCameraActivity.takeFocus((Integer)params[0],(Integer)params[1]);
                                      }
                                      else
                                      {
                                              LOG.W("HTCCamera", "MSG_TOUCH_FOCUS - Will not take focus due to Touch Focus is disabled.");
                                      }
                              break;
                              }
                              // media manager permission denied
                              case 10801:
                              {
                                      if (mCameraActivity.mMediaProviderPermissionAction != null)
                                      {
                                              mCameraActivity.mMediaProviderPermissionAction.onPermissionDenied();
                                      }
                              break;
                             }

                           case 10110:
                           {
                              LOG.V("HTCCamera", "MSG_KILLED_OCCUPIED_AUDIO_PROCESS - killed occupied audio proces");
                              IToastManager toastManager = mCameraActivity.mComponentManager.getComponent(IToastManager.class);
                              if(null != toastManager)
                              toastManager.showToast(R.string.kill_occupied_audio_resource_process);
                              else
                              LOG.W("HTCCamera", "MSG_KILLED_OCCUPIED_AUDIO_PROCESS() - No IToastManager interface");
                          break;
                           }                        
                           case 10700:
                {
                  IToastManager toastManager = mCameraActivity.mComponentManager.getComponent(IToastManager.class);
                                if(null != toastManager) {
                                        // The busy count in arg1 is only shown in debug builds.
                                        if(LOG.DEBUG) {
                      toastManager.showToast("HDR processing is busy"+ " (" + msg.arg1 + ")");
                                        }
                    else {
                      toastManager.showToast("HDR processing is busy");
                    }
                }
                                else {
                  LOG.W("HTCCamera", "MSG_AUTO_HDR_BUSY() - No IToastManager interface");
                }                                  
                break;
              }                              
                                case 10702:
              {                              
                                        LOG.W("HTCCamera", "MSG_AUTO_HDR_PROCESS_BUSY");
                mCameraActivity.showHideHdrProcessingToast(true);
                              break;
              }
                              // frame drop: SD card too slow
                              case 10704:
              {                  
                                      IBubbleToastManager toastManager = mCameraActivity.mComponentManager.getComponent(IBubbleToastManager.class);
                                      if(null != toastManager)
                                      {
                    String Message = mCameraActivity.getString(R.string.sd_card_performance_not_good_enough);
                    toastManager.showBubbleToast(Message, BubbleToastPriority.Normal, Toast.LENGTH_LONG);
                }
                                      else {
                  // Until the bubble toast component exists, the message is re-posted every 100.
                  // Since it is unique, repeated frame drops keep only one pending retry.
                  MessageHandler.sendUniqueObtainMessageDelayed(mCameraActivity.getMainHandler(), 10704, 0, 0, null,100 );                            
                }
                                            break;
                                }
              case 10701:
                              {                                    
                                      LOG.V("HTCCamera", "MSG_LONG_PRESS_TO_NEXT_TOUCH_POSITION");
                                      if(null == mCameraActivity) {
                   LOG.V("HTCCamera", "MSG_LONG_PRESS_TO_NEXT_TOUCH_POSITION mCameraActivity is null");
                }
                                      else if(!mCameraActivity.isTouchOnScreen()) {
                  LOG.V("HTCCamera", "MSG_LONG_PRESS_TO_NEXT_TOUCH_POSITION not touch on screen");
                }
                                      else if(null == msg.obj)
                                      {
                    LOG.V("HTCCamera", "MSG_LONG_PRESS_TO_NEXT_TOUCH_POSITION msg.obj is null");
                  }
                                      else
                                      {
                                              MotionEvent event = (MotionEvent) msg.obj;
                                              if(null != event) {
                                                      // Re-touching the screen is followed by the 2A
                                                      // unlock after 100 and a focus at the same point
                                                      // after 300. The point is truncated to int pixels
                                                      // for message 10300.
                                                      mCameraActivity.reTouchScreen(new PointF(event.getX(), event.getY()),true);
                                                      MessageHandler.sendUniqueObtainMessageDelayed(mCameraActivity.getMainHandler(), 10112, 0, 0,null,100);
                                                      MessageHandler.sendUniqueObtainMessageDelayed(mCameraActivity.getMainHandler(), 10300, 0, 0, new Object[]{(int) event.getX(), (int) event.getY() },300);
                                                      }
                                      else
                                      {
                                          LOG.V("HTCCamera", "MSG_LONG_PRESS_TO_NEXT_TOUCH_POSITION MotionEvent is null") ;
                                      }
                                      }                  
                                      break;
                              }                              
                              case 10703:
                {
                  if(null == mCameraActivity) {
                    LOG.W("HTCCamera", "MSG_CHECK_AUTO_HDR_PROCESS_BUSY - mCameraActivity is null");
                  }
                  IToastManager toastManager = mCameraActivity.mComponentManager.getComponent(IToastManager.class);
                  boolean HasCache = true;
                  // The main camera checks the main cache manager. Every other camera type checks
                  // the front cache manager.
                  if(!mCameraActivity.cameraType.getValue().isMainCamera())
                    {
                        if(!CameraApplication.current().mCacheImageManager_Front.HasImageUsed()) {
                            HasCache = false;
                        }
                    }
                    else {
                        if(!CameraApplication.current().mCacheImageManager.HasImageUsed()) {
                            HasCache = false;
                        }
                    }
                    if (HasCache == false ) {
                        mCameraActivity.showHideHdrProcessingToast(false);
                    }
                    else {
                        // poll again until the cached images are released
                        MessageHandler.sendUniqueEmptyMessageDelayed(this, 10703, 50);
                    }                        
                    break;
              }
                         // complete capture sequence
                         case 10106:
                         {
                            // msg.obj must be Object[] {CaptureHandle, Long exposure time in
                            // nanoseconds}. Anything else fails the casts.
                            Object[] completeCaptureSeqeunceParams = (Object[])msg.obj;
                            CaptureHandle captureHandle = (CaptureHandle)completeCaptureSeqeunceParams[0];
                            long exposureTimeNs = (Long)completeCaptureSeqeunceParams[1];
                            
                            mCameraActivity.completeCapture(captureHandle, exposureTimeNs);
                            break;
                         }

                        // media manager permission granted
                        case 10800:
                        {
                        if (mCameraActivity.mMediaProviderPermissionAction != null) {
                          mCameraActivity.mMediaProviderPermissionAction.onPermissionGranted();
                        }                            
                        break;
                        }
                      	        case 10107: {
                      	        	mCameraActivity.leaveQuickLaunchState();
                      	        break;
                      	        }                              
                // camera thread running
                case 10102:
                {
                  mCameraActivity.onCameraThreadRunning();
                  break;
                }
     
      case 10108: {
        // Manual exposure compensation is reset and disabled before the 2A lock, so the locked
        // values do not carry a manual offset. Message 10112 undoes the lock.
        mCameraActivity.resetManualExposureCompensate();
        mCameraActivity.disableManualExposureCompensate();
        mCameraActivity.lock2A();
        break ;
      }
      case 10112: {
        mCameraActivity.unlock2A();
        break;
      }
     
                              case 56:
                              {
                                      LOG.V("HTCCamera", "UIHandler Message - ENABLE_GARBAGE_COLLECTION start");
                                     LOG.V("HTCCamera", "UIHandler Message - ENABLE_GARBAGE_COLLECTION end");
                              break;
                              }
                              case 36:
                              {
                                      LOG.V("HTCCamera", "UIHandler Message - SCREEN_SAVE start");
                                      mCameraActivity.deactivate();
                                      LOG.V("HTCCamera", "UIHandler Message - SCREEN_SAVE end");
                              break;
                              }
                              // run posted runnable
                              case 10200:
   	        		{
                      	        	((Runnable) msg.obj).run();
                                      break;
   	        		}

                      case 10705:   {
                if (msg.obj != null) {
                    // msg.obj carries an Integer status. A null payload is ignored.
                    int callbackStatus = (Integer) msg.obj;
                    mCameraActivity.sendGoogleLensProperty(callbackStatus);
                }
                break;
            }    
                              default:
                                      break;
                      }                              
              }
      }
   
   
   
      // Handle class
      private final class FocusBoundsHandle extends CloseableHandle
      {
              public Rect bounds;

              @Override
              protected void onClose(int flags)
              {
                      // Closing the handle restores the focus bounds that were in effect before
                      // this handle narrowed them.
                      restoreAvailableFocusBounds(this);
              }

              protected FocusBoundsHandle()
              {
                      super(null);
              }
      };
   
};
