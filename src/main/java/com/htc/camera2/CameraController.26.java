package com.htc.camera2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.media.Image;
import android.util.Range;
import com.htc.camera2.component.WriteMediaManager;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.hdr.AutoHdrQtype;
import com.htc.camera2.hdr.HdrEngine;
import com.htc.camera2.hdr.ImageUtil;
import com.htc.camera2.hdr.PhotoSolidEngine;
import com.htc.camera2.io.SaveJpegImageTask;
import com.htc.camera2.processing.ImageProcessingManager;
import com.htc.camera2.processing.ImageProcessingTask;
import com.htc.camera2.processing.ImageTaskInfo;
import com.htc.camera2.processing.SuperPhotoProcessingTask;
import com.htc.camera2.superphoto.FaceBeautyEngine;
import com.htc.camera2.superphoto.SuperPhotoTuningParameter;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;

public class CameraController {

	private HdrEngine[] m_HdrEngine;
	private PhotoSolidEngine[] m_PhotoSolidEngine;
	private static int[] m_rangevalue_sensitivity_range = null;

	private Cam2CacheImageManager 												mCacheImageManager;
	private IOperationTimeoutController											mTimeoutController;
	private Location																mLocation;
	private Camera2Parameters 													m_Camera2Parameters;
	private PictureCallback 													CB_Jpeg;
	private CaptureRequest.Key<int[]> 											mCaptureRequest_FrontCam_Mirror_Image;
	private CameraCharacteristics																mCameraCharacteristics;
	private ImageProcessingManager                                         mImageProcessingManager;
	private Integer                                                             mRotation;

	
	// -------------------------------------------------------------------
	/** Process super photo
     * 
     * <p>Process super photo using application's image processing manager.</p>
     *	
     */
	private void processSuperPhoto(final Cam2CacheImageManager.ImageResult imageResult_Input, final SuperPhotoTuningParameter superphotoParameter, final CaptureHandle captureHandle)
	{
		if ((imageResult_Input == null) || imageResult_Input.listImage == null)
		{
			LOG.W("CameraController", "processSuperPhoto() - ImageResult is null");
			return;
		}
		final long tagId = imageResult_Input.TagId;
		LOG.W("CameraController", "processSuperPhoto() - tagId: " + tagId);
		
		// dump frame
		if (superphotoParameter.isFrameDumped)
		{
			for (int i = 0; i < imageResult_Input.listImage.size(); ++i)
			{
				Image image = imageResult_Input.listImage.get(i);
				com.htc.camera2.hdr.ImageUtil.DumpNV21YUVFrame(String.format("SuperResolution_input_%d_%dx%d_%d.yuv", i, image.getWidth(), image.getHeight(), tagId), image);
			}
		}
		
		// check image processing manager
		if (this.mImageProcessingManager == null)
		{
			return;
		}
		
		// get write media manager for tracking super photo processing
		final WriteMediaManager writeMediaManager = CameraApplication.current().getWriteMediaManager();

		// create preprocessing completed listener
		ImageProcessingTask.PreprocessCompletedListener preprocessCompletedListener = new ImageProcessingTask.PreprocessCompletedListener()
		{
			@Override
			public void onDone(ImageProcessingTask.PreprocessingResult result)
			{
				LOG.W("CameraController", "processSuperPhoto() - preprocessCompletedListener callback");
				// Once preprocessing is done the task no longer needs the cached input frames, so
				// the cache manager stops acquiring images for this result before the final output
				// exists.
				mCacheImageManager.stopAcquireImages(imageResult_Input);
			}
		};

		// create done listener
		ImageProcessingTask.DoneListener doneListener = new ImageProcessingTask.DoneListener()
		{

			@Override
			public void onDone(ImageProcessingTask.ProcessingResult result)
			{
				LOG.W("CameraController", "processSuperPhoto() - doneListener callback - start");

				if (writeMediaManager != null)
				{
					// This balances the addTaskCount made after the task is queued, and it runs
					// whether or not processing succeeded.
					writeMediaManager.removeTaskCount();
				}

				int width = 0;
				int height = 0;
				byte[] jpegImage = null;
				SoftwareEncode.ExifInfo[] exifInfos = null;
				
				if (result.isSuccess && (result.image != null))
				{
					if (result.image.buffer != null) {
						// face beauty
						int faceBeautyStrength = 0;
						Object camera2Parameter = getCamera2Parameter("front-cam-live-makeup");
						if (camera2Parameter != null) {
							faceBeautyStrength = (Integer)camera2Parameter;
						}
						if (faceBeautyStrength != 0) {
							try {
								FaceBeautyEngine faceBeautyEngine = new FaceBeautyEngine();
								faceBeautyEngine.initialize();
								faceBeautyEngine.process(result.image.buffer, result.image.width, result.image.height, faceBeautyStrength, result.image.orientation);
								faceBeautyEngine.deinitialize();
							} catch (Exception e) {
								LOG.E("CameraController", "processSuperPhoto() - face beauty engine exception:" + e);
							}
						}

						((Buffer) result.image.buffer).position(0);
						
						byte[] data = new byte[result.image.buffer.remaining()];
						result.image.buffer.get(data, 0, data.length);
						
						if (superphotoParameter.isFrameDumped)
						{
							com.htc.camera2.hdr.ImageUtil.DumpNV21YUVFrame(String.format("SuperResolution_output_%dx%d_%d.yuv", result.image.width, result.image.height, tagId), data);
						}
						
						
						// YUV to jpeg
						width = result.image.width;
						height = result.image.height;
						// The NV21 output is packed, so the Y plane and the interleaved VU plane
						// both use the image width as their row stride.
						final int imageStride = width;
						final byte[] pixelData = data;
						final int orientationCCW = result.image.orientation;
						// SW Encode Jpeg Timer
						Handle swJpegEncoderProfTimer = Profiler.startTimer("SW.JPEGEncoder.Start");
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						YuvImage yuvImage = new YuvImage(pixelData, ImageFormat.NV21, width, height, null);
						yuvImage.compressToJpeg(new Rect(0, 0, width, height), 95, baos);
						jpegImage = baos.toByteArray();
						Profiler.checkInterval(swJpegEncoderProfTimer, "SW.JPEGEncoder.End");
						
						LOG.V("CameraController", "processSuperPhoto() - doneListener image size:" + (jpegImage == null ? "null" : jpegImage.length));

						// create image task
						CameraApplication.EncodeNV21ImageTask imageTask = CameraApplication.current().new EncodeNV21ImageTask();
						imageTask.nImageWidth = width;
						imageTask.nImageHeight = height;
						imageTask.ImageStride = new int[] { imageStride, imageStride };
						imageTask.capturetime = captureHandle != null? captureHandle.captureTime.getTime() : 0;
						imageTask.orientation = orientationCCW;
						imageTask.location = mLocation;
						
						// get CaptureResult
						// processing properties
						// ISO value and additional boost
						int sensor_sensitivity = superphotoParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_SENSITIVITY).intValue();
						int noise_post_sensitivity = superphotoParameter.getTotalCaptureResult().get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST).intValue();
						long exposure_time = superphotoParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue();
						Float focal_length = superphotoParameter.getTotalCaptureResult().get(CaptureResult.LENS_FOCAL_LENGTH);
						Float f_number = superphotoParameter.getTotalCaptureResult().get(CaptureResult.LENS_APERTURE);

						// set Exif Info
						CameraApplication.EncodeNV21_ExifInfo exifInfo = CameraApplication.current().new EncodeNV21_ExifInfo();
						// The boost is a percentage, where 100 means no extra gain. For example,
						// sensitivity 800 with boost 200 gives EXIF ISO 800 * 200 / 100 = 1600.
						exifInfo.ISO = (sensor_sensitivity * noise_post_sensitivity / 100);
						exifInfo.ExposureTime = exposure_time;
						// These fixed values are used only when the capture result has no lens
						// focal length or aperture.
						exifInfo.FocalLength = (focal_length == null)? 1.8f : focal_length;
						exifInfo.FNumber = (f_number == null)? 4.28f : f_number;
						
						imageTask.exifInfo = exifInfo;
						exifInfos = CameraApplication.current().generateExifInfo(imageTask);
						
					} else {
						// no image buffer
						LOG.E("CameraController", "processSuperPhoto() - doneListener image data is null");
					}
					
					if (CB_Jpeg != null)
					{
						// get camera thread
						CameraThread cameraThread = mTimeoutController.getCameraThread();
						
						// create picture info
						PictureInfo pictureInfo = new PictureInfo(jpegImage, tagId, captureHandle);
						pictureInfo.setJpegTimeStamp(tagId);
						pictureInfo.exifInfo = exifInfos;

						// check camera thread.
						if (!cameraThread.isAlive())
						{
							pictureInfo.isSavingImageIgnored = true;
						}
						
						// notify Jpeg callback
						LOG.V("CameraController", "processSuperPhoto() - doneListener CB_Jpeg.onPictureTaken");
						try
						{
							CB_Jpeg.onPictureTaken(pictureInfo, CameraController.this);
						} catch (Exception e)
						{
							LOG.E("CameraController", "processSuperPhoto() - doneListener - exception:" + e);
						}
						
						// check camera thread again.
						if (!cameraThread.isAlive())
						{
							LOG.W("CameraController", "processSuperPhoto() - doneListener - cameraThread is not alive");

							// check Jpeg data
							if (jpegImage == null || jpegImage.length == 0)
							{
								LOG.E("CameraController", "processSuperPhoto() - doneListener - Jpeg data is null, raise captureFailedEvent: CaptureFailedReason.DriverFail");
							}
							else
							{
								if (captureHandle == null)
								{
									LOG.E("CameraController", "onPictureTaken() - pictureInfo.captureHandle is null, pictureInfo.tagId: " + tagId);
									// With no capture handle and tag id -1 there is nothing to
									// save against, so the write is skipped. Any other tag id is
									// still saved with a null handle.
									if(tagId == -1)
										return;
								}
								// write image
								SaveJpegImageTask task = new SaveJpegImageTask(mTimeoutController.getCameraThread(), captureHandle, jpegImage, tagId, exifInfos);
								task.imageWidth = width;
								task.imageHeight = height;
								task.setJpegTimeStamp(tagId);
								if (writeMediaManager != null) {
									writeMediaManager.saveImage(task);
								}
							}
						}
					}
					else
					{
						LOG.E("CameraController", "processSuperPhoto() - doneListener CB_Jpeg is null");
					}
					
					LOG.W("CameraController", "processSuperPhoto() - doneListener callback - end");
				}
			}
			
		};
		
		boolean isMirrorFlip = false;
		if(DisplayDevice.supportSaveMirrorImage() && (mCaptureRequest_FrontCam_Mirror_Image != null))
		{
			// The stored parameter must unbox to an int. Only the value 1 turns on the mirror
			// flip.
			int value_mirror = (int) m_Camera2Parameters.get("front-cam-mirror-image");
			isMirrorFlip = (value_mirror == 1)? true : false;
		}

		// create task and put into image processing manager
		ImageTaskInfo taskInfo = new ImageTaskInfo();
		taskInfo.id = tagId;
		taskInfo.orientation = mRotation;
		taskInfo.isMirrorFlip = isMirrorFlip;
		ImageProcessingTask task = new SuperPhotoProcessingTask(imageResult_Input.listImage, taskInfo, superphotoParameter);
		task.setPreprocessCompletedListener(preprocessCompletedListener);
		task.setDoneListener(doneListener);
		this.mImageProcessingManager.executeTask(task);
		
		if (writeMediaManager != null)
		{
			// The count goes up only after the task has been handed to the manager. The done
			// listener above takes it back down.
			writeMediaManager.addTaskCount();
		}
		
	}

	// -------------------------------------------------------------------
	/** Select one available engine slot for specific type of AutoHdr
     * 
     * <p>Find the first free engine slot for specific type of AutoHdr.</p>
     *
     * @param autoHdrType	AutoHdr type
     *
     * @return	array whose first element is the index of the free engine slot
     * 
     */
	private int[] selectAvailableEngine(AutoHdrQtype autoHdrType)
	{
		// Only idx[0] is ever filled. idx[1] always stays 0, and the None and LowLightAEX cases
		// return {0, 0}.
		int idx[] = new int[2];
		switch (autoHdrType) {
			case Hdr:
				// Find HdrEngine
				if (m_HdrEngine == null)
				{
					throw new RuntimeException("HdrEngine is null");
				}
				// A null entry marks a free slot. The engine array must have at least 5 entries.
				// If all 5 are taken, the check at i == 4 throws.
				for (int i = 0; i < 5; i++) {
					if (m_HdrEngine[i] == null) {
						idx[0] = i;
						break;
					}
					if (i == 4)
						throw new RuntimeException("No available HdrEngine");
				}
				break;
			case PhotoSolid:
			case PhotoSolid_LowLightAEX:
				// Find PhotoSolidEngine
				if (m_PhotoSolidEngine == null)
				{
					throw new RuntimeException("PhotoSolidEngine is null");
				}
				for (int i = 0; i < 5; i++) {
					if (m_PhotoSolidEngine[i] == null) {
						idx[0] = i;
						break;
					}
					if (i == 4)
						throw new RuntimeException("No available PhotoSolidEngine");
				}
				break;
			case None:
			case LowLightAEX:
				// Do nothing
				break;
			default:
				throw new RuntimeException("Unsupported AutoHDR engine type");
			
		}
		return idx;
	}

	// -------------------------------------------------------------------
	// Check sensor ISO, ISP digital gain (boost) range, if iso is over the max value of the range, set to max, and reassign the boost.
	private void SetISOWithBoost(final CaptureRequest.Builder builder, final int valueISO)
	{
		// If the requested ISO is above the sensor's upper sensitivity, the sensor is set to that
		// upper value and the remainder goes into the post-raw boost. For example, 3200 over an
		// upper limit of 1600 gives ISO 1600 with boost 200. A request of 2000 gives boost 125,
		// truncated toward zero.
		LOG.W("CameraController", "SetISOWithBoost()+ iso:"+ valueISO);
		boolean bSetSuccess = false;
		
		try
		{
			checkAndSet:
			{
				if (builder == null)
				{
					LOG.W("CameraController", "SetISOWithBoost() builder is null");
					// Breaking out of the labeled block leaves bSetSuccess false, so the fallback
					// below sets the requested ISO alone, without a boost.
					break checkAndSet;
				}
				
				if (mCameraCharacteristics == null)
				{
					LOG.W("CameraController", "SetISOWithBoost() mCameraCharacteristics is null");
					break checkAndSet;
				}

				int nISO = valueISO;
				int nBOOST = 100;
			
				// check ISP post raw: boost
				Integer nMaxAnalogIso = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY);

				Range<Integer> nPostRawSensitivyBoostRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE);
				if (nPostRawSensitivyBoostRange == null)
				{
					// With no boost range reported, the requested ISO is sent unchanged with a
					// neutral boost of 100.
					LOG.W("CameraController", "SetISOWithBoost() nPostRawSensitivyBoostRange is null. Use default SENSOR_SENSITIVITY");
				}
				else
				{
					// check ISO
					Range<Integer> nISORange = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
					if(nISORange == null)
					{
						LOG.W("CameraController", "SetISOWithBoost() nISORange is null");
						break checkAndSet;
					}

				    if(FeatureConfig.isUseAnalogSensitivityRange() && (nMaxAnalogIso != null))
					{
						// When the feature flag is on, the upper bound is capped at the maximum
						// analog sensitivity. Anything above it is then reached through the
						// digital boost.
						nISORange = new Range<Integer>(nISORange.getLower(), nMaxAnalogIso);
					}

					// An upper bound of 0 would divide by zero below, so in that case the ISO is
					// left unclamped.
					if (nISORange.getUpper() != 0)
					{
						if (valueISO > nISORange.getUpper())
						{
							nBOOST = (int) (((float) valueISO) / nISORange.getUpper() * 100);
							nISO = nISORange.getUpper();
						}
					}
				}

				LOG.W("CameraController", "SetISOWithBoost() ISO:"+ nISO +" nBOOST:"+ nBOOST);
				builder.set(CaptureRequest.SENSOR_SENSITIVITY, nISO);
				builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, nBOOST);
				bSetSuccess = true;
			}
		} catch (Exception err)
		{
			LOG.W("CameraController", "SetISOWithBoost() exception:" + err);
		}

		// if set by boost/gain fail, set the ISO by default SENSOR_SENSITIVITY
		if (builder != null && bSetSuccess == false)
		{
			LOG.W("CameraController", "SetISOWithBoost() set by default SENSOR_SENSITIVITY");
			builder.set(CaptureRequest.SENSOR_SENSITIVITY, valueISO);
		}

		LOG.W("CameraController", "SetISOWithBoost()-");
	}

	// -------------------------------------------------------------------
	// Calculate total ISO, ISO = sensor sensitivity * ISP digital gain (boost)
	private int calTotalISO(int SENSOR_SENSITIVITY, int CONTROL_POST_RAW_SENSITIVITY_BOOST)
	{
		// The boost is a percentage and integer division truncates. For example, 400 * 150 / 100 =
		// 600, and 333 * 101 / 100 = 336.
		return SENSOR_SENSITIVITY * CONTROL_POST_RAW_SENSITIVITY_BOOST / 100;
	}

	// -------------------------------------------------------------------
	// get CaptureResult, and calculate total ISO = sensor sensitivity * ISP digital gain (boost)
	private int calTotalISO(CaptureResult CaptureResult)
	{
		// This returns 1 when the result has no sensor sensitivity. If only the boost is missing,
		// the plain sensitivity is returned.
		int iso = 1; // default is neutral
		//check result!
		Integer ISO = CaptureResult.get(CaptureResult.SENSOR_SENSITIVITY);
		Integer ISP_ISO = CaptureResult.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);

		//check range!
		if (ISO != null && ISP_ISO != null)
		{
			iso = calTotalISO(ISO, ISP_ISO);
		} else if (ISO != null) {
			iso = ISO;
		} else {
			LOG.E("CameraController", "calTotalISO - ISO sensitivity value is null.");
		}

		return iso;
	}

	/**
	 * The larger of the first and last entries is returned, so the range array may be in either
	 * order. The result is 0 until the range has been set.
	 */
	private int getMaxISO()
	{
		int iResult = 0;
		if (m_rangevalue_sensitivity_range != null)
		{
			iResult = Math.max (m_rangevalue_sensitivity_range[0], m_rangevalue_sensitivity_range[m_rangevalue_sensitivity_range.length-1]);
		}
		return iResult;
	}
}
