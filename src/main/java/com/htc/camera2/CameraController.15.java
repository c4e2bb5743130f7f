package com.htc.camera2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.view.TextureView;
import com.htc.camera2.property.Property;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera controller. Handles Camera2 preview callback processing: laser cover
 * detection, face detection reporting, manual auto-exposure adjustment, and the
 * related session and property helpers.
 */
public class CameraController {
 private CaptureRequest.Builder mPreviewRequestBuilder;
 // / Captures image
 private static CameraCaptureSession mCaptureSession;
 private static CameraCaptureSession mVideoPreviewSession;
 private CameraConstrainedHighSpeedCaptureSession mPreviewSessionHighSpeed;
 private static CameraAPI mCameraAPI = CameraAPI.V1;
 private static boolean mReadyToCaptureAPI2 = false;
 private static final Object mcameraAPI2StateLock = new Object();
 private static final Object mListPrePreviewPropsLock = new Object();
 private List<CaptureRequest> mSlowMotionRequest;

    private Range<Double> m_RangeEVLimitation;
 private static class PropPair {
  public CaptureRequest.Key key = null;
  public Object value = null;
  public int nCustomKeyID = 0;
  public PropPair(CaptureRequest.Key k, Object v) {
   key = k;
   value = v;
  }
  public PropPair(CaptureRequest.Key k, Object v, int cID) {
   key = k;
   value = v;
   nCustomKeyID = cID;
  }
 }
 private static List<PropPair> mListPrePreviewProps = new ArrayList<PropPair>();
    private static CaptureResult.Key<int[]> mCaptureRequltKey_laser_hand_covered = null;
    private CaptureRequest.Key<int[]> mCaptureRequest_AutoHDR_Scene;
    private CaptureRequest.Key<long[]> mCaptureRequestKey_ExposureTime;
    private void preparePrePreviewProps()
 {
  // Lock order is the list lock first, then the API2 state lock. stopDriverPreviewAPI2 takes the
  // two one after the other and never nests them, so the two paths cannot deadlock.
  synchronized(mListPrePreviewPropsLock) {
   if(mListPrePreviewProps!=null) {
    synchronized (mcameraAPI2StateLock) {
     LOG.V("CameraController","preparePrePreviewProps() apply pre-preview properties.: count:",mListPrePreviewProps.size());
     for(PropPair item:mListPrePreviewProps) {
      // A null key means the key was not resolved when the item was queued. nCustomKeyID picks the
      // key here: 1 white balance, 2 ISO, 3 exposure time, 4 scene.
      if(item.key == null) {
       // Keys that were not available yet when the property was queued are resolved here
       if(item.nCustomKeyID==1) {
        if(mCaptureRequestKey_WhiteBalance==null) {
         LOG.W("CameraController","preparePrePreviewProps() mCaptureRequestKey_WhiteBalance not ready");
         continue;
        } else {
         item.key = mCaptureRequestKey_WhiteBalance;
        }
       } else if(item.nCustomKeyID==2) {
        if(mCaptureRequestKey_ISO==null) {
         LOG.W("CameraController","preparePrePreviewProps() mCaptureRequestKey_ISO not ready");
         continue;
        } else {
         item.key = mCaptureRequestKey_ISO;
        }
       } else if(item.nCustomKeyID==3) {
        if(mCaptureRequestKey_ExposureTime ==null) {
         LOG.W("CameraController","preparePrePreviewProps() mCaptureRequestKey_ExposureTime not ready");
         continue;
        } else {
         item.key = mCaptureRequestKey_ExposureTime;
        }
       } else if(item.nCustomKeyID==4) {
        // If both scene keys exist, the HTC scene key wins because it is assigned last.
        if(mCaptureRequest_AutoHDR_Scene!=null) {
         item.key = mCaptureRequest_AutoHDR_Scene;
        }
        if(mCaptureRequest_HTC_Scene!=null) {
         item.key = mCaptureRequest_HTC_Scene;
        }
        if(item.key == null) {
         LOG.W("CameraController", "setCamera2Scene() from preparePrePreviewProps() mCaptureRequest_HTC_Scene or mCaptureRequest_AutoHDR_Scene not ready");
         continue;
        }else{
         // A scene item's value must be an int[] whose first element is the scene value.
         String scene = Scene.getSceneNameFromValue(((int[]) item.value)[0]);
         LOG.W("CameraController", "setCamera2Scene() - " + scene + ", called from preparePrePreviewProps()");
        }
       }
       mPreviewRequestBuilder.set(item.key, item.value);
      } else {
       mPreviewRequestBuilder.set(item.key, item.value);
      }
     }
     LOG.V("CameraController","preparePrePreviewProps() apply pre-preview properties. clear");
     // Items skipped by continue are cleared along with the applied ones. They are dropped, not
     // retried.
     mListPrePreviewProps.clear();
    }
   }
  }
 }
 public static void stopAPI2PreviewRepeating()
 {
     LOG.V("CameraController","stopAPI2PreviewRepeating()");
    synchronized (mcameraAPI2StateLock) {
        // Only one session is stopped, and the photo session takes precedence. Sessions stay open
        // so repeating can be restarted.
        if (mCaptureSession != null) {
            LOG.V("CameraController", "stopAPI2PreviewRepeating() stop photo repeating");
            try {
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException ce) {
                LOG.E("CameraController","stopAPI2PreviewRepeating() exception:",ce);
            }catch (IllegalStateException ise) {
                LOG.E("CameraController","stopAPI2PreviewRepeating() exception:",ise);
            }
        } else if (mVideoPreviewSession != null) {
            LOG.V("CameraController", "stopAPI2PreviewRepeating() stop video repeating");
            try {
                mVideoPreviewSession.stopRepeating();
            } catch (CameraAccessException ce) {
                LOG.E("CameraController","stopAPI2PreviewRepeating() exception:",ce);
            }catch (IllegalStateException ise) {
                LOG.E("CameraController","stopAPI2PreviewRepeating() exception:",ise);
            }
        } else {
            LOG.V("CameraController", "stopAPI2PreviewRepeating() mCaptureSession is null");
        }
    }
 }
 private static void stopDriverPreviewAPI2()
 {
     LOG.V("CameraController","stopDriverPreviewAPI2()");
  synchronized (mcameraAPI2StateLock){
   if (mCaptureSession != null) {
    try {
     mCaptureSession.stopRepeating();
     mCaptureSession.close();
     // The field is nulled only after stopRepeating and close both succeed. On either exception
     // the method returns early, so the field stays set and the queued pre-preview props are not
     // cleared.
     mCaptureSession = null;
     mReadyToCaptureAPI2 = false;
    } catch ( CameraAccessException ce) {
     LOG.E("CameraController","stopDriverPreviewAPI2() exception:",ce);
     mReadyToCaptureAPI2 = false;
     return;
    }catch (IllegalStateException ise) {
     LOG.E("CameraController","stopDriverPreviewAPI2() already closed:",ise);
     mReadyToCaptureAPI2 = false;
     return;
    }
   } else if (mVideoPreviewSession != null) {
    try {
     mVideoPreviewSession.stopRepeating();
     mVideoPreviewSession.close();
     mVideoPreviewSession = null;
     mReadyToCaptureAPI2 = false;
    } catch (CameraAccessException ce) {
     LOG.E("CameraController","stopDriverPreviewAPI2() exception:",ce);
     mReadyToCaptureAPI2 = false;
     return;
    }catch (IllegalStateException ise) {
     LOG.E("CameraController","stopDriverPreviewAPI2() already closed:",ise);
     mReadyToCaptureAPI2 = false;
     return;
    }
   }
  }
  if (mListPrePreviewProps != null) {
   synchronized (mListPrePreviewPropsLock) {
    mListPrePreviewProps.clear();
   }
  }

 }
 public  final void setPreviewTextureView(TextureView textureView) throws IOException
 {
  LOG.V("CameraController", "setPreviewTextureView()");
  throwIfClosed();
  mPreviewTextureView = textureView;
  // Under API2 the preview session is rebuilt at once for the new view. Under V1 the view is only
  // stored.
  if (mCameraAPI == CameraAPI.V2 ) {
   createCameraPreviewSessionLocked();
  }
 }
 private void FocusCompplete(boolean bSuccess){

  if(mCameraAPI == CameraAPI.V2 ) {
   synchronized (mcameraAPI2StateLock) {
    try {
      if (mPreviewRequestBuilder != null &&  mCaptureSession != null) {
       // The precapture trigger is reset to IDLE before the request is re-submitted as repeating.
       // Otherwise every repeated frame would carry the trigger again.
       mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
       mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
        mPreviewCaptureCallback, mBackgroundHandler);
      } else if (mPreviewRequestBuilder != null && mVideoPreviewSession != null) {
       mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
       if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
        // Constrained high-speed sessions take a burst list built by createHighSpeedRequestList
        // rather than a single repeating request.
        mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
        mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
        LOG.W("CameraController", "FocusCompplete() - API2. CameraConstrainedHighSpeedCaptureSession process");
       } else {
        mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
         mPreviewCaptureCallback, mBackgroundHandler);
       }
      }else{
       LOG.W("CameraController", "FocusCompplete() mPreviewRequestBuilder or mCaptureSession is null)");
      }
     }catch (CameraAccessException ce) {
      LOG.E("CameraController","FocusCompplete() exception", ce);
     }catch (IllegalStateException ise) {
      LOG.E("CameraController", "FocusCompplete() exception", ise);
     }
    }
  }
  // The callback runs after the state lock is released and under both API versions. It is copied
  // to a local so it cannot change between the null check and the call.
  if(mAutoFocusCallback != null){
    AutoFocusCallback cb = mAutoFocusCallback;
        cb.onAutoFocus(bSuccess, this);
  }
 }

 private long mPreviewExposureTime = 0;
 public int getPreviewFpsWithExposureTime() {
  int nFps = 0;
  // Without this guard, 1000 / 0.0 gives Infinity and the int cast yields Integer.MAX_VALUE.
  // Example: 33,333,333 ns becomes 33.33 ms, and 1000 / 33.33 + 0.5 truncates to 30 fps.
  if (mPreviewExposureTime == 0 ) {
    LOG.W("CameraController", "getPreviewFpsWithExposureTime() exposure time: 0" );
      return nFps;
  }
  // Exposure time is in nanoseconds; convert to milliseconds and round to the nearest fps
  nFps = (int) (1000.0 / (mPreviewExposureTime * Math.pow(10.0, -6.0)) + 0.5);
  LOG.V("CameraController", "getPreviewFpsWithExposureTime fps:" + nFps+ " ,exposure time:"+mPreviewExposureTime);
  return nFps;
 }
 public class PreviewExposureCompensationResult {
  public double dExposureCompensation = 0;
  public double dTargetExposureTime = 0 ;
  public double dTargetISO = 0;
  @Override
  public String toString(){
   return String.format("ExpComp:%f ExpTime: %f ISO: %f",dExposureCompensation,dTargetExposureTime,dTargetISO);
  }
 }
     private CameraCharacteristics mCameraCharacteristics;
     private android.util.Rational mEV_Step;
     private TakePictureParams mTakePictureParams;
     private int      m_nFinalEVBeforeCapture;
 private int FrameCounter_ManualAE = 0;
 private boolean bHasChangeEV = false;
 private boolean bNeedWaitAEConvergedAfterManualEV = false;
 public Property<Float> PropRealEVDiff;
 private CaptureRequest.Key<int[]> mCaptureRequestKey_WhiteBalance;
 private CaptureRequest.Key<int[]> mCaptureRequestKey_ISO;
    private CaptureResult.Key<byte[]> mCaptureResultKey_Smile_Degree;
    private CaptureResult.Key<byte[]> mCaptureResultKey_Smile_Confidence;

    private CaptureRequest.Key<int[]> mCaptureRequest_HTC_Scene;

    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;

 // Part of the requested EV that lies outside the supported compensation range, in EV units
 private Float CalRealEVDiff(int nNewEV) {
  // Example: range [-12, 12], step 1/6, nNewEV 15 gives (15 - 12) / 6 = 0.5 EV, and -15 gives
  // -0.5. Inside the range the result is 0. mEV_Step must already be loaded.
  Float fRet = 0.0f;
  android.util.Range<Integer> valueRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
  if (nNewEV > 0 && nNewEV > valueRange.getUpper().intValue()) {
   fRet = (nNewEV - valueRange.getUpper().intValue()) * mEV_Step.floatValue();
  } else if (nNewEV < 0 && nNewEV < valueRange.getLower().intValue()) {
   fRet = (nNewEV - valueRange.getLower().intValue()) * mEV_Step.floatValue();
  }
  return fRet;
 }
 private void previewProcessFaceDetection(CaptureResult result) {
  FrameCounter_FaceDetect++;
  // Faces are reported on every fifth frame only. The counter resets so it never grows unbounded.
  if ((FrameCounter_FaceDetect % 5) == 0) {
   FrameCounter_FaceDetect = 0;

   if (mIsFaceDetectionStarted) {
    boolean bEnableFaceDetectDebugLog = false;
    Face[] findFace = result.get(CaptureResult.STATISTICS_FACES);
    byte[] smileDegree = null;
    byte[] smileConfidence = null;

    // The smile arrays stay null when their vendor keys are not available, and are passed on as
    // null.
    if(mCaptureResultKey_Smile_Degree!=null) {
     smileDegree = result.get(mCaptureResultKey_Smile_Degree);
    }
    if(mCaptureResultKey_Smile_Confidence!=null) {
     smileConfidence = result.get(mCaptureResultKey_Smile_Confidence);
    }

    if (findFace != null) {

     if(bEnableFaceDetectDebugLog) {
      LOG.V("CameraController", "PreviewCB(STATE_PREVIEW) facedetectmode:",
       result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE),
       " findFace count:", findFace.length);

      for (int iTmp = 0; iTmp < findFace.length; iTmp++) {
       LOG.V("CameraController", "PreviewCB(STATE_PREVIEW) findFace: Face[",iTmp,"] :", findFace[iTmp]);
      }
     }
     if (mFaceDetectionListener != null) {
      mFaceDetectionListener.onFaceDetection(
       ConvertCam2FaceToCam1(findFace, smileDegree, smileConfidence),
       CameraController.this);
     }
    } else {
     if(bEnableFaceDetectDebugLog) {
      LOG.V("CameraController", "PreviewCB(STATE_PREVIEW) face is null");
     }
    }
   }
  }
 }
 private void previewProcessMaunalAE(CaptureResult result)
 {
  // Counted on every frame. It is reset only when an evaluation runs below.
  FrameCounter_ManualAE++;
  Integer reading_aeState = result.get(CaptureResult.CONTROL_AE_STATE);
  boolean bAEConverged = false;
  if(reading_aeState==CaptureResult.CONTROL_AE_STATE_CONVERGED || reading_aeState==CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
   bAEConverged = true;
  }
  // After a manual EV change wait for AE to converge; otherwise re-evaluate every few frames
  if((bNeedWaitAEConvergedAfterManualEV &&  (FrameCounter_ManualAE >= 8 && bAEConverged)) ||
    (!bNeedWaitAEConvergedAfterManualEV && FrameCounter_ManualAE >= 5) ) {
    if(PropRealEVDiff == null) {
     PropRealEVDiff = new Property<>("CameraController.RealEVDiff", 6, mPropertyOwnerKey, 0.0f);
    }
   bNeedWaitAEConvergedAfterManualEV = false;
   FrameCounter_ManualAE = 0;
   Long CurrShutterSpeed = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
   Integer CurrISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
   Integer CurrEV = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
   //EV Only
   if(mTakePictureParams.manualShutterSpeed == null && mTakePictureParams.manualISO == null ) {
    if(PropRealEVDiff!=null) {
     PropRealEVDiff.setValue(mPropertyOwnerKey,0.0f);
    }
    if( bHasChangeEV ) {
     bHasChangeEV = false;
     synchronized (mcameraAPI2StateLock) {
      try {
       if (mCaptureSession != null && mPreviewRequestBuilder != null ) {
        int TotalEV = 0;
        if(mTakePictureParams.manualEV != null){
          TotalEV += mTakePictureParams.manualEV;
        }
        mTakePictureParams.manualEV = TotalEV;
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, TotalEV);
        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
       } else {
        LOG.E("CameraController", "applybrightness()- mCaptureSession or mPreviewRequestBuilder is null");
       }
      } catch (CameraAccessException ce) {
       LOG.E("CameraController", "applybrightness()- API2. exception:", ce);
      } catch (IllegalStateException ise) {
       LOG.E("CameraController", "applybrightness()- API2. exception:", ise);
      }
     }
    }
    // m_nFinalEVBeforeCapture always holds the compensation index most recently chosen for
    // capture.
    if(mTakePictureParams.manualEV != null ){
     m_nFinalEVBeforeCapture = mTakePictureParams.manualEV;
    }else{
     m_nFinalEVBeforeCapture =0;
    }
   }

   else if( CurrShutterSpeed!=null && CurrISO!=null) {
      // Whichever of shutter or ISO is not manual keeps the current sensor reading.
      double adjShutterSpeed = CurrShutterSpeed;
      if (mTakePictureParams.manualShutterSpeed != null) {
       adjShutterSpeed = (long) mTakePictureParams.manualShutterSpeed;
      }
      int adjISO = (int) CurrISO;
      try {
       if (mTakePictureParams.manualISO != null) {
        adjISO = mTakePictureParams.manualISO;
       }
       if(mEV_Step == null) {
        mEV_Step = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
       }
       if(mEV_Step!=null) {
        // The current compensation is passed in EV units. Example: index 3 with step 1/3 is 1.0
        // EV.
        PreviewExposureCompensationResult resultCalEV = CalPreviewExposureCompensation(
         CurrShutterSpeed,
         CurrISO,
         CurrEV * mEV_Step.doubleValue(),
         adjShutterSpeed,
         adjISO,
         mTakePictureParams.manualShutterSpeed != null && mTakePictureParams.manualISO != null);

        double dNewExposureCompensation = resultCalEV.dExposureCompensation;
        // With one value manual, the other computed target is stored for capture.
        if (mTakePictureParams.manualShutterSpeed != null && mTakePictureParams.manualISO == null) {
         mTakePictureParams.manualShutterSpeed_TargetISO = (int) resultCalEV.dTargetISO;
        } else if (mTakePictureParams.manualShutterSpeed == null && mTakePictureParams.manualISO != null) {
         mTakePictureParams.manualISO_TargetShutterSpeed = (long) (resultCalEV.dTargetExposureTime);
        }
        // The cast truncates toward zero. Example: 0.9 EV / (1/3) = 2.7 gives index 2.
        int newEV = (int) (dNewExposureCompensation / mEV_Step.doubleValue());
        LOG.V("CameraController", "PreviewCB(STATE_PREVIEW) resultCalEV: ", resultCalEV, " RangeEVLimitation:", m_RangeEVLimitation);
        int nUserManualEV = 0 ;
        // The user's EV is clamped to the limitation range in step indices. Example: maximum 2.0
        // EV with step 1/3 gives topIndex 6.
        if(mTakePictureParams.manualEV != null && m_RangeEVLimitation!= null) {
         nUserManualEV = mTakePictureParams.manualEV;
         int topIndex   = (int)(m_RangeEVLimitation.maximum/mEV_Step.doubleValue());
         int bottomIndex   = (int)(m_RangeEVLimitation.minimum/mEV_Step.doubleValue());
         if(nUserManualEV>topIndex){
          nUserManualEV = topIndex;
         }else if(nUserManualEV<bottomIndex){
          nUserManualEV = bottomIndex;
         }
        }
        newEV = newEV + nUserManualEV;
        LOG.V("CameraController", "PreviewCB(STATE_PREVIEW) Step:", mEV_Step, " newEV:", newEV);

        m_nFinalEVBeforeCapture = newEV ;
        if (PropRealEVDiff != null) {
         // Reports the part of newEV outside the device's compensation range.
         PropRealEVDiff.setValue(mPropertyOwnerKey, CalRealEVDiff(newEV));
        }
        synchronized (mcameraAPI2StateLock) {
         // Only the photo session applies the new EV. Setting both flags makes the next evaluation
         // wait for convergence and lets the EV-only branch restore the user EV later.
         if (mCaptureSession != null && mPreviewRequestBuilder != null) {
          mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, newEV);
          mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
          bHasChangeEV = true;
          bNeedWaitAEConvergedAfterManualEV =true;
         } else if(mVideoPreviewSession != null && mPreviewRequestBuilder != null ) {
          // Video preview: nothing to apply here
         } else {
          LOG.E("CameraController", "PreviewCB(STATE_PREVIEW)- mCaptureSession or mPreviewRequestBuilder is null");
         }

        }
       }
      } catch (CameraAccessException  ce) {
       LOG.E("CameraController", "PreviewCB(STATE_PREVIEW)- API2. exception:", ce);
      } catch (IllegalStateException ise) {
       LOG.E("CameraController", "PreviewCB(STATE_PREVIEW)- API2. exception:", ise);
      }

   }
  }

 }
 private int FrameCounter_FaceDetect = 0;
 private boolean bLasercCovered = false;
 private HtcCallbackReceiver mHtcCallbackReceiver;
    private void previewProcessLaserCoveredDetection(CaptureResult result)
    {
        if(result==null) return;
        if(mCaptureRequltKey_laser_hand_covered==null) return;
        int[] retValue = result.get(mCaptureRequltKey_laser_hand_covered);
        if(retValue==null) return;
        // Only a first element of 1 counts as covered. Any other value means not covered.
        boolean bReadingLaserCovered = (retValue[0]==1)?true:false;
        // Listeners are notified only on a change of state, not on every frame.
        if(bLasercCovered != bReadingLaserCovered) {
            bLasercCovered = bReadingLaserCovered;
            LOG.V("CameraController", "previewProcessLaserCoveredDetection value:",bLasercCovered);
            if( mHtcCallbackReceiver!=null) {
                // The second argument carries 1 for covered and 0 for uncovered.
                mHtcCallbackReceiver.OnReceive(16, bReadingLaserCovered?1:0, 0, this);
            }
        }
    }
 private volatile boolean mIsFaceDetectionStarted;
 private FaceDetectionListener mFaceDetectionListener;
 public interface AutoFocusCallback {
  void onAutoFocus(boolean success, CameraController camera) ;
 }
 private AutoFocusCallback mAutoFocusCallback;
    private Object mPropertyOwnerKey ;
    private Handler mBackgroundHandler;
    private TextureView mPreviewTextureView;

}
