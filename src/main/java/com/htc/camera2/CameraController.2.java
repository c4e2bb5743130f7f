package com.htc.camera2;

import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.view.TextureView;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.property.Property;
import com.htc.camera2.superphoto.CustomParameters;
import com.htc.camera2.wrapper.HtcWrapCamera;
import java.util.concurrent.Semaphore;

public class CameraController
{
	
	private final CaptureSessionType mCaptureSessionType;
	/**
	 * volatile so that a reference assigned on one thread is seen by reads on other threads
	 * without extra locking.
	 */
	private volatile Camera mCamera;
	private final CameraType mCameraType;
	private HtcWrapCamera mHtcWrapCamera;

	private final com.htc.camera2.imaging.Size mPreviewSize;

	private final com.htc.camera2.imaging.Size mPictureSize;

	private final com.htc.camera2.imaging.Size mSurfaceViewSize;

	private final com.htc.camera2.imaging.Size mVideoSize;

	//////////////////////////////////////////////////////////////////////////////
	public interface MonitorVariable_ValueChangedCallback<T>{
		/**
		 * Called only when the new value differs from the stored one by equals, never for a
		 * repeated equal value.
		 */
		void onValueChanged(T oldV,T newV);

	}
	// Holds a value and logs (and reports through the callback) every change of it
	private class MonitorVariable<T>{
		private T mValue;
		private String mName;
		private MonitorVariable_ValueChangedCallback<T> cb;

		public MonitorVariable(String s){
			mName=s;
		}
		public MonitorVariable(String s,MonitorVariable_ValueChangedCallback _cb){
			mName=s;
			cb=_cb;
		}

		public void set(T v){

			// The value must be non-null, because equals is called on it. The first value always
			// counts as a change, since mValue starts out null.
			if (!v.equals(this.mValue)){

				LOG.V("CameraController","MonitorVariable "+mName+" changed from "+mValue+" to "+v);
				// The callback runs before the new value is stored, so during it the field still
				// holds oldV. On the first change oldV is null.
				if(cb!=null)
					cb.onValueChanged(mValue,v);

				this.mValue=v;

			}
		}


	}
	MonitorVariable_ValueChangedCallback<Integer> AF_Moving_Callback;
	MonitorVariable<Integer> mPreviewCaptureCallback_AE_STATE;
	MonitorVariable<Integer> mPreviewCaptureCallback_AF_STATE;
	MonitorVariable<Integer> mPreviewCaptureCallback_Noise_Reduction_Mode;
	MonitorVariable<Integer> mPreviewCaptureCallback_Edgee_Mode;


	//////////////////////////////////////////////////////////////////////////////

	private final CameraCaptureSession.CaptureCallback mAutoFocusCaptureCallback;
	private final CameraCaptureSession.CaptureCallback mJPEGReprocessCaptureCallback;
	private final CameraCaptureSession.CaptureCallback mCaptureCallback;


	private final com.htc.camera2.imaging.Size mJpegThumbnailSize;



	public class TakePictureParams
	{
		public TakePictureParams()
		{
		}
		public int[] manualWhitebalance = null;
		public Integer manualEV = null;
		public Integer manualISO = null;
		public Long manualISO_TargetShutterSpeed = null;
		public Long manualShutterSpeed = null;
		public Integer manualShutterSpeed_TargetISO = null;
		public Float manualFocusDistance = null;
		public Rect rectZoomCrop = null;
	}
	private final int DefaultBurstShotSkipDuration;

	
	private final boolean mIsSmartSceneDetectSupported;	
	private final boolean mIsOisSupported;
	private final boolean mIsVideoSlowMotionSupported;
	
	private final boolean mIsVideoStabilizationSupported;
	private final boolean mIsVideo720p60fpsSupported;
	private final boolean mIsVideo1080p60fpsSupported;
	
	private final boolean mIsVideoHDRSupported;
	private final boolean mIsPhotoHDRSupported;
	private final boolean mIsLiveFaceBeautySupported;
	private final boolean mIsMakeUpLevelSupported;
	private final ContiBurstSupportMode mContiBurstSupportMode;
	private boolean mCanDisableSystemShutterSound, m_SetSceneFirstWhenStartingPreview;
	private boolean bLasercCovered;
	private Boolean mIsSmileFromFaceSupport;
	private Long mCam2ShutterSpeedThreshold;
	
	public static enum ContiBurstSupportMode
	{
		Auto,
		Take,
	}
	
	private int FrameCounter_ManualAE, FrameCounter_FaceDetect;
	private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback ;
	private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback_Sub ;
	private final TextureView.SurfaceTextureListener mSurfaceTextureListener;
	private boolean mNoAFRun ;
	private int m_nFinalEVBeforeCapture;
	private Range<Double> m_RangeEVLimitation ;
	private Object mPropertyOwnerKey;
	public Property<Float> PropRealEVDiff;
	private TakePictureParams mTakePictureParams;
	private Integer mBurstShotSkipDuration;
	private boolean mEnabledSwitchYuvPP;
	private double mCurrSensorBrightness;
	private long lBurstFrameSkipDuration_ns, lPrevFrameTimestamp;
	private int m_nCam2BurstInputCount;
	private int m_nCam2BurstOutputCount;
	private long mBurstTimer;
	int nBurstFramecount;
	long lBurstTime_temp, lPrevYuvFrameTimestamp;
	private final Semaphore m_Wait2ndFramesReadySemaphore;
	private Cam2CacheImageManager.ImageResult m_TmpInputImageResult_Sub;

	private IOperationTimeoutController mTimeoutController;

	private CustomParameters mCustomParameters;

	private Camera2Parameters m_Camera2Parameters;

}
