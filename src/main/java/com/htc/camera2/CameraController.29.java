package com.htc.camera2;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import com.htc.camera2.component.Camera2ContinuousBurstController;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.imaging.QuickViewImageType;
import com.htc.camera2.imaging.YuvImageBuffer;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraController
{
    /**
     * Ends a burst only when the scene is Burst and the state is taking or stopping. An unforced
     * call made before any frame has arrived only marks the state as stopping, so a later call can
     * finish the job.
     */
    public void stopTakeBurst(boolean bForceStop)
	{
		LOG.V("CameraController", "stopTakeBurst()+ , ForceStop: "+bForceStop);
		if (!getCamera2Parameter("scene").equals(Scene.Burst))
		{
			LOG.E("CameraController", "stopTakeBurst() Current scene is not Burst, ignore.");
		}
		else if (mStateAPI2 == cameraAPI2State.STATE_BURST_TAKING || mStateAPI2 == cameraAPI2State.STATE_BURST_STOPPING)
		{
			// Unless forced, wait until at least one burst frame has been output before stopping.
			if(!bForceStop && m_nCam2BurstOutputCount==0)
			{
				LOG.W("CameraController", "stopTakeBurst() Output is 0. Wait one frame output");
				// Leaves the burst callbacks in place. Because STATE_BURST_STOPPING is accepted
				// above, a second call (forced, or after output) completes the stop.
				mStateAPI2 = cameraAPI2State.STATE_BURST_STOPPING;
			}
			else {
				// Set before any session work, so the state leaves burst even if the camera calls
				// below throw.
				mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
				
				try {
					if (mCaptureSession != null && mPreviewRequestBuilder != null) {
						synchronized (mcameraAPI2StateLock) {
							// Turn the flash off, then restore AE mode and the repeating preview request
							LOG.W("CameraController", "stopTakeBurst() turn off torch");
							// The builder keeps FLASH_MODE_OFF after this single capture, so the
							// repeating request below also runs with the flash off.
							mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF);
							mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
							mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,getAEEnableAPI2Value(mFlashMode, true) );
							mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
							setFocusMode (mFocusMode);
						}
					}
					else
					{
						LOG.W("CameraController", "mCaptureSession is null or mPreviewRequestBuilder is null");
					}
				}
				catch (CameraAccessException e) {
					LOG.E("CameraController", "stopTakeBurst() - FLASH_MODE_TORCH exception", e );
				}
				catch (IllegalStateException e) {
					LOG.E("CameraController", "stopTakeBurst() - FLASH_MODE_TORCH exception", e );
				}
				
				// Runs whether or not the preview was restored, so the listener always gets the
				// completion and both callbacks are dropped together under the burst lock.
				synchronized (mCameraAPI2BurstLock)
				{
					CB_Jpeg_Burst.onBurstPictureTakenCompleted(false);
					CB_Shutter_Burst = null;
					CB_Jpeg_Burst = null;
				}
			}
		}
		else
		{
			LOG.W("CameraController", "stopTakeBurst() Current state is not Burst, ignore.");
		}
		
		LOG.V("CameraController", "stopTakeBurst()-");
	}
	
	
	//========================================
	// Private Fields
	// Synchronize-Lock
	//========================================
	// Lock for interaction between camera thread and Camera PreviewCapture callback
	private static final Object mcameraAPI2StateLock = new Object();
	// Lock for interaction between camera thread and Camera Burst callback
	private static final Object mCameraAPI2BurstLock = new Object();
	// Camera API version in use
	private static CameraAPI mCameraAPI = CameraAPI.V1;
	// Camera Devices
	private CameraDevice mCameraDevice;
	
	// Session for both preview and capture
	private static CameraCaptureSession mCaptureSession = null;
	
	private static CameraCaptureSession mVideoPreviewSession = null;
	private CameraConstrainedHighSpeedCaptureSession mPreviewSessionHighSpeed;
	// Request list for the high speed (slow motion) session
	private List<CaptureRequest> mSlowMotionRequest;
	// A method object that builds request for both preview and capture, can create CaptureRequest
	private CaptureRequest.Builder mPreviewRequestBuilder;
	// The Handler thread for camera
	private Handler mBackgroundHandler;
	private SurfaceHolder mPreviewSurface;
	// The parameter holder to camera
	private String mFlashMode;
	private String mFocusMode;
	private Integer mExposureCompensation;
	private Integer mJpegQuality;
	private Location mLocation;
	private Integer mRotation;
	private HTCCamera mCameraActivity = null;
	// For front camera mirror
	private CaptureRequest.Key<int[]> mCaptureRequest_FrontCam_Mirror_Image = null;
	// Camera2 state
	private cameraAPI2State mStateAPI2;
	// The data class defined for caching JPEG data on API2
	private Cam2CacheImageManager mCacheImageManager;
	private Camera2ContinuousBurstController.BurstPictureCallback CB_Jpeg_Burst;
	private Camera2ContinuousBurstController.BurstShutterCallback CB_Shutter_Burst;
	private PictureCallback CB_Jpeg;
	private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;
	private TakePictureParams mTakePictureParams;
	/**
	 * Read by stopTakeBurst. While it is 0, an unforced stop only moves the state to stopping.
	 */
	private int m_nCam2BurstOutputCount = 0;
	private long mCaptureTime_TouchDeviceStart = 0L;
	private long mCaptureTime_TouchDeviceEnd = 0L;
	private IOperationTimeoutController mTimeoutController;
	private Camera2Parameters m_Camera2Parameters;
	private final com.htc.camera2.imaging.Size mPictureSize;
	private final com.htc.camera2.imaging.Size mJpegThumbnailSize;
	
	
	public void triggerSlowMotionVideoRecordingSession(final MediaRecorder mediaRecorder)
	{
		if (mCameraAPI == CameraAPI.V2 && mVideoPreviewSession != null && mPreviewRequestBuilder != null)
		{
			try
			{
				// Closes the current video preview session first. If the preview surface check
				// below fails, no session is left afterwards.
				clearVideoPreviewSession();
				if (mPreviewSurface == null)
				{
					LOG.E("CameraController", "triggerSlowMotionVideoRecordingSession() mPreviewSurface is null");
				}
				else
				{
					// Replaces the shared builder, so later users of mPreviewRequestBuilder get
					// this record-template request.
					mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
					List<Surface> surfaces = new ArrayList<>();
					synchronized (mcameraAPI2StateLock)
					{
						mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
						mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mTakePictureParams.rectZoomCrop);
						mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mTakePictureParams.manualEV);
						if (mFlashMode.equals("torch"))
							mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
						else
							mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
					}
					
					// Preview target
					Surface previewSurface = mPreviewSurface.getSurface();
					// Each surface is both a session output and a request target. A request may
					// only target outputs of the session it is sent to.
					surfaces.add(previewSurface);
					mPreviewRequestBuilder.addTarget(previewSurface);
					LOG.V("CameraController", "triggerSlowMotionVideoRecordingSession() - add Preview target");
					
					// MediaRecorder target
					Surface recorderSurface = mediaRecorder.getSurface();
					surfaces.add(recorderSurface);
					mPreviewRequestBuilder.addTarget(recorderSurface);
					LOG.V("CameraController", "triggerSlowMotionVideoRecordingSession() - add MediaRecorder target");
					
					// Configuration finishes asynchronously on the background handler. This method
					// returns before onConfigured runs.
					mCameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, new CameraCaptureSession.StateCallback()
					{
						@Override
						public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession)
						{
							LOG.V("CameraController", "triggerSlowMotionVideoRecordingSession() - onConfigure");
							// Both fields end up holding the same high-speed session, so
							// clearVideoPreviewSession closes it.
							mVideoPreviewSession = cameraCaptureSession;
							mPreviewSessionHighSpeed = (CameraConstrainedHighSpeedCaptureSession) mVideoPreviewSession;
							mVideoPreviewSession = mPreviewSessionHighSpeed;
							synchronized (mcameraAPI2StateLock)
							{
								// Fixed at 120 fps, because the high-speed request list is derived
								// from the builder's target FPS range.
								Range<Integer> fpsRange = Range.create(120, 120);
								mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
								LOG.V("CameraController", "triggerSlowMotionVideoRecordingSession() - Set FPS range");
								try
								{
									mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
									// The list is repeated as one burst, so the frames in it stay
									// together at the high-speed rate.
									mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
									LOG.V("CameraController", "triggerSlowMotionVideoRecordingSession() - start request");
								}
								catch (CameraAccessException e)
								{
									e.printStackTrace();
								}
							}
						}
						
						@Override
						public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession)
						{
						}
						
						@Override
						public void onClosed(CameraCaptureSession session)
						{
							// Recording is stopped only when this session closes, for example
							// through clearVideoPreviewSession.
							super.onClosed(session);
							LOG.V("CameraController", "triggerSlowMotionVideoRecordingSession() - ConstrainedHighSpeedCaptureSession is closed completely. Stop MediaRecorder");
							mediaRecorder.stop();
							mTimeoutController.getCameraThread().stopVideoRecordingInternalV2Message();
						}
					}, mBackgroundHandler);
				}
			}
			catch (CameraAccessException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void clearVideoPreviewSession()
	{
		// The field is cleared only if stopRepeating and close both succeed. On
		// CameraAccessException it still refers to the old session.
		if (mVideoPreviewSession != null)
			try
			{
				mVideoPreviewSession.stopRepeating();
				mVideoPreviewSession.close();
				mVideoPreviewSession = null;
			} catch (CameraAccessException e)
			{
				e.printStackTrace();
			}
	}
	
	/**
	 * Returns an empty new buffer when the scene is unsupported or there is no cache manager. It
	 * returns null when the manager has no buffer.
	 */
	public YuvImageBuffer getQuickViewImageBuffer()
	{
		LOG.W("CameraController", "getQuickViewImageBuffer() +");

		YuvImageBuffer quickViewImageBuffer = new YuvImageBuffer();
		
		if (isQuickViewImageBufferSupported())
		{
			if (mCacheImageManager != null)
			{
				quickViewImageBuffer = mCacheImageManager.getQuickViewImageBuffer();
				if (quickViewImageBuffer != null)
				{
					QuickViewImageType imageType = QuickViewImageType.Generic;
					Scene scene = (Scene) getCamera2Parameter("scene");
					// Only the four scenes accepted by isQuickViewImageBufferSupported get here,
					// so default leaves the type Generic.
					switch (scene)
					{
						case Hdr:
						case AutoHdr:
						case SuperResolution:
							imageType = QuickViewImageType.HdrBoost;
							break;
						
						case SuperResolutionNoEffect:
							imageType = QuickViewImageType.Generic;
							break;
						
						default:
							break;
					}
					
					quickViewImageBuffer.imageType = imageType;
					quickViewImageBuffer.pictureWidth = mPictureSize.width;
					quickViewImageBuffer.pictureHeight = mPictureSize.height;
					quickViewImageBuffer.rotation = mRotation;
					
					// Flag IsMirrored
					if (DisplayDevice.supportSaveMirrorImage() && mCaptureRequest_FrontCam_Mirror_Image != null)
					{
						// A stored value of 1 means mirrored. Without the mirror key, isMirrored
						// keeps the buffer's own default.
						int nFrontCamMirrorImage = (Integer) m_Camera2Parameters.get("front-cam-mirror-image");
						quickViewImageBuffer.isMirrored = nFrontCamMirrorImage == 1;
					}
					
					LOG.V("CameraController", String.format("getQuickViewImageBuffer() - buffer: %d x %d, rotation: %d, picture: %d x %d", quickViewImageBuffer.width, quickViewImageBuffer.height, quickViewImageBuffer.rotation, quickViewImageBuffer.pictureWidth, quickViewImageBuffer.pictureHeight));
				}
				else
				{
					LOG.V("CameraController", "getQuickViewImageBuffer() - is null");
				}
			}
		}
		else
		{
			LOG.V("CameraController", "getQuickViewImageBuffer() - not supported");
		}
		LOG.W("CameraController", "getQuickViewImageBuffer() -");
		return quickViewImageBuffer;
	}
	
	
	/**
	 * Check whether the current scene provides a quick view image buffer.
	 *
	 * @return True, if a quick view image buffer is supported.
	 */
	private boolean isQuickViewImageBufferSupported()
	{
		Scene scene = (Scene) getCamera2Parameter("scene");
		return (scene == Scene.AutoHdr || scene == Scene.Hdr) ||
				(scene == Scene.SuperResolution ||
						scene == Scene.SuperResolutionNoEffect);
	}
	
	
	/**
	 * True only for AutoHdr, Hdr and Auto.
	 */
	private boolean isReprocessableCaptureCallbackSynchronizationNeeded()
	{
		Scene scene = (Scene) getCamera2Parameter("scene");
		return (scene == Scene.AutoHdr || scene == Scene.Hdr || scene == Scene.Auto);
	}
	
	// For Capture burst part
	private void setupCaptureBurstRequest(CaptureRequest.Builder builder)
	{
		LOG.V("CameraController", "setupCaptureBurstRequest()+");
		
		try
		{
			if(builder == null)
			{
				LOG.W("CameraController", "setupCaptureBurstRequest() builder is null");
			}
			else
			{
				if (mTakePictureParams.rectZoomCrop != null)
				{
					LOG.V("CameraController", "setupCaptureBurstRequest() rectZoomCrop:", mTakePictureParams.rectZoomCrop);
					builder.set(CaptureRequest.SCALER_CROP_REGION, mTakePictureParams.rectZoomCrop);
				}

				// A null compensation is sent as 0 EV.
				int evInt = ((mExposureCompensation == null)? 0 : mExposureCompensation);
				builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evInt);

				if (mPreviewRequestBuilder != null)
				{
					// Copies the preview's face detection mode so that burst frames report faces
					// the same way preview does.
					builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, mPreviewRequestBuilder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE));
				}
			}
		}
		catch (Exception ex)
		{
			LOG.E("CameraController", "setupCaptureBurstRequest() exception:" + ex);
		}
		LOG.V("CameraController", "setupCaptureBurstRequest()-");
	}
	
	
	// For JPEG single shot part
	private void setupGeneralJpegRequest(CaptureRequest.Builder jpegRequestBuilder)
	{
		if (jpegRequestBuilder == null)
		{
			LOG.E("CameraController", "setupGeneralJpegRequest() - jpegRequestBuilder is null");
		}
		else
		{
			// Check and apply JPEG quality
			if (mJpegQuality == null)
			{
				LOG.V("CameraController", "mJpegQuality is null, assign default value.");
				// The default is stored in the field, so it stays in effect for later captures
				// until something else sets it.
				mJpegQuality = new Integer(95);
			}
			
			// Apply JPEG orientation
			LOG.V("CameraController", "setupGeneralJpegRequest() - Rotation:", mRotation);
			jpegRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, mRotation);
			
			// JPEG_QUALITY takes a Byte, and values 1 to 100 fit without change.
			jpegRequestBuilder.set(CaptureRequest.JPEG_QUALITY, mJpegQuality.byteValue());
			
			if (mLocation != null)
			{
				// Works on a copy so the seconds conversion below never alters mLocation.
				Location loc = new Location(mLocation);
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
				{
					// Convert the GPS time to seconds on API level 25 and below
					loc.setTime(loc.getTime() / 1000);
					LOG.V("CameraController", "setupGeneralJpegRequest() - set GPS Time:"+loc.getTime());
				}
				jpegRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, loc);
			}
			else
				LOG.V("CameraController", "setupGeneralJpegRequest() - GPS data is null");
			
			if (mJpegThumbnailSize != null)
			{
				jpegRequestBuilder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, new Size(mJpegThumbnailSize.width, mJpegThumbnailSize.height));
			}
			else
			{
				LOG.V("CameraController", "setupGeneralJpegRequest() - mJpegThumbnailSize is null");
			}
			// Check and apply front camera mirror image setting
			if (mCaptureRequest_FrontCam_Mirror_Image != null)
			{
				int nFrontCamMirrorImage = (Integer) m_Camera2Parameters.get("front-cam-mirror-image");
				// Only the first of the four ints carries the setting. The other three stay 0.
				int []val = new int[4];
				val[0]= nFrontCamMirrorImage;
				jpegRequestBuilder.set(mCaptureRequest_FrontCam_Mirror_Image, val);
			}
		}
	}
	
	
	/**
	 * Call the method for measuring when touch device
	 *
	 * @param time start time
	 */
	public void setCaptureTime_TouchDeviceStart(long time)
	{
		LOG.W("CameraController", "setCaptureTime_TouchDeviceStart() time:" + time);
		mCaptureTime_TouchDeviceStart = time;
	}
	
	public void setCaptureTime_TouchDeviceEnd(long time)
	{
		LOG.W("CameraController", "setCaptureTime_TouchDeviceEnd() time:" + time);
		mCaptureTime_TouchDeviceEnd = time;
	}
	
	
	/**
	 * Uses -1 as the error code, meaning there is no code to report.
	 */
	private void onCacheImageAcquiredError(Cam2CacheImageManager.ImageResult imageResultLuma,
	                                       Cam2CacheImageManager.ImageResult imageResultJpeg,
	                                       CaptureHandle captureHandle)
	{
		onCacheImageAcquiredError(imageResultLuma, imageResultJpeg, -1, captureHandle);
	}
	
	/**
	 * Frees both acquired images and reports an empty picture (null data, -1) so the caller still
	 * gets a result for this handle.
	 */
	private void onCacheImageAcquiredError(Cam2CacheImageManager.ImageResult imageResultLuma,
	                                       Cam2CacheImageManager.ImageResult imageResultJpeg,
	                                       int errorCode,
	                                       CaptureHandle captureHandle)
	{
		// Release image resource
		if (mCacheImageManager != null)
		{
			LOG.W("CameraController", "onCacheImageAcquiredError() - release acquired image");
			mCacheImageManager.stopAcquireImages(imageResultLuma);
			mCacheImageManager.stopAcquireImages(imageResultJpeg);
			mCacheImageManager.dumpCacheImage();
		}
		// Report an empty picture to the upper layer
		if (CB_Jpeg != null)
		{
			CB_Jpeg.onPictureTaken(new PictureInfo(null, -1L, captureHandle), CameraController.this);
		}
		else
			LOG.E("CameraController", "onCacheImageAcquiredError() - CB_Jpeg is null");
		
		// The error message is sent to the activity only when the debug flag is set.
		if (errorCode != -1)
		{
			LOG.E("CameraController", "onCacheImageAcquiredError() - error code: " + errorCode);
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag && mCameraActivity != null)
			{
				MessageHandler.sendObtainMessage(mCameraActivity.getMainHandler(), 10700, errorCode, 0, null);
			}
		}
	}
	/**
	 * A throwaway SaveImageTask is used only to work out the next JPEG file name in the current
	 * storage. If there is no controller or camera thread, the parameter is left untouched.
	 */
	public void setAutoHdrCandidatePath(AutoHdrParameter autoHdrParameter) {
		LOG.W("CameraController", "setCandidatePath() check candidatePath");
		if (mTimeoutController == null) {
			LOG.W("CameraController", "setCandidatePath() mTimeoutController is null");
		}
		else if (mTimeoutController.getCameraThread() == null) {
			LOG.W("CameraController", "setCandidatePath() getCameraThread is null");
		}
		else {
			SaveImageTask taskTmp = new SaveImageTask(mTimeoutController.getCameraThread());
			Path candidatePath = null;
			
			try {
				LOG.W("CameraController", "setCandidatePath() check candidatePath2");
				taskTmp.dcfInfo = DCFInfo.DEFAULT;
				taskTmp.fileFormat = FileFormat.Jpeg;
				taskTmp.storage = mTimeoutController.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE);
				candidatePath = taskTmp.getCandidateFileName();
				if (candidatePath == null)
					LOG.W("CameraController", "setCandidatePath() candidatePath is null");
				else
					LOG.W("CameraController", "setCandidatePath() candidatePath:" + candidatePath.getFullPath());
			} catch (IOException ex){
				LOG.W("CameraController", "setCandidatePath() - ex:" + ex);
			}
			// Receives null when the name could not be worked out or an IOException occurred.
			autoHdrParameter.setSaveFileCandidatePath(candidatePath);
		}
	}
}
