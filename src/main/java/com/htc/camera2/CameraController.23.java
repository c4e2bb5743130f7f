package com.htc.camera2;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.LensShadingMap;
import android.media.ImageReader;
import android.os.Handler;
import com.htc.camera2.superphoto.SuperPhotoTuningParameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraController {
    private Handler mBackgroundHandler;
    private RefCountedAutoCloseable<ImageReader> mYUVImageReader;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private cameraAPI2State mStateAPI2;
    private String mFlashMode;
    private static CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    public TotalCaptureResult mLastTotalCaptureResult;
    private String mFocusMode;
    public CaptureResult.Key<int[]> mCaptureResultKey_SwithcYuvPP;
    public boolean m_bNeedYUVGetNextImage;
    private static final Object mcameraAPI2StateLock = new Object();
    private ShutterCallback CB_Shutter;
    private PictureCallback CB_Jpeg;
    private CaptureHandle m_CaptureHandle;
    private Cam2CacheImageManager mCacheImageManager;
    private int mCurrentCaptureBurstFrameIndex;
    private int mCaptureBurstFrameCount;
    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;

    /**
     * Holds the ISO, exposure time and sensor timestamp recorded for one burst frame. All three
     * are 0 until filled.
     */
    public class AEXFrame {
        public long nTimeStamp = 0;
        public int  nISO = 0;
        public long lExp = 0;

        public AEXFrame() {
            clean();
        }

        public void clean() {
            nTimeStamp = 0;
            nISO = 0;
            lExp = 0;
        }
    }

    /**
     * Captures a multi-frame super-resolution shot. With flash it sends a torch burst and then
     * collects those exact frames from the cache. Without flash it takes recent frames straight
     * from the cache. Either way it turns the torch off, restores the preview and hands the images
     * to processSuperPhoto or reports an error.
     */
    public void takeSuperResolution(final SuperPhotoTuningParameter superPhotoTuningParameter) {
        LOG.W("CameraController", "takeSuperResolution()");

        // The handle is copied into a final local, so every later callback reports against the
        // handle current when the capture started.
        final CaptureHandle captureHandle = m_CaptureHandle;
        Scene scene = (Scene)getCamera2Parameter("scene");
        // This is seeded with the last preview result and replaced by the first cached frame's
        // result once images arrive.
        superPhotoTuningParameter.setTotalCaptureResult(mLastTotalCaptureResult);
        if (mCacheImageManager != null) {
            int nUnusedImagesize = mCacheImageManager.getUnusedImageSize();
            LOG.W("CameraController", "takeSuperResolution() - UnusedImage:" + nUnusedImagesize);
            // Four or fewer unused cache images rejects the capture; five lets it proceed. With no
            // cache manager this check is skipped entirely.
            boolean bRejectCapture = (nUnusedImagesize <= 4) ? true : false;
            if (bRejectCapture) {
                LOG.W("CameraController", "takeSuperResolution() - Force to reject this capture");

                // If there was flash before, disable the torch.
                try {
                    // The order matters. FLASH_MODE_OFF goes out first as a one-shot capture so
                    // the torch switches off at once. Then the AE mode is restored and the
                    // repeating preview is reissued with both changes.
                    synchronized (mcameraAPI2StateLock) {
                        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        setFlashlightMode(FlashMode.Off);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }

                    // Focus mode is restored after the lock is released and after the preview
                    // request is back in place.
                    setFocusMode(mFocusMode);
                } catch (CameraAccessException | IllegalStateException e) {
                    LOG.E("CameraController", "takeSuperResolution() - FLASH_MODE_TORCH exception", e);
                }

                LOG.W("CameraController", "takeSuperResolution() - Reject. onShutter");
                if (CB_Shutter != null) {
                    // onShutter(true) marks the rejected capture; the normal paths pass false.
                    CB_Shutter.onShutter(true);
                }
                LOG.W("CameraController", "takeSuperResolution() - Reject. CB_Jpeg");
                if (CB_Jpeg != null) {
                    // A rejected capture is reported as a picture with null data and -1, tied to
                    // the current handle.
                    CB_Jpeg.onPictureTaken(new PictureInfo(null, -1L, captureHandle), this);
                }
                return;
            }
        }

        try {
            if (superPhotoTuningParameter.getFlashRequired()) {
                // A non-zero index means results from an earlier flash burst are still arriving.
                // This request is dropped without any shutter or picture callback.
                if (mCurrentCaptureBurstFrameIndex != 0) {
                    LOG.W("CameraController", "takeSuperResolution() - previous task is not ready. Ignore");
                    return;
                } else {
                    LOG.W("CameraController", "takeSuperResolution() - acquire input frames on Torch ");
                }

                mCaptureBurstFrameCount = superPhotoTuningParameter.totalFrames;
                mCurrentCaptureBurstFrameIndex = 0;
                // A fresh array of totalFrames slots is filled with zeroed frames before any
                // result arrives. A negative count throws NegativeArraySizeException, which the
                // outer catch logs.
                final AEXFrame[] captureBurstFrames = new AEXFrame[mCaptureBurstFrameCount];
                for (int i=0; i<captureBurstFrames.length; i++) {
                    if (captureBurstFrames[i] == null) {
                        captureBurstFrames[i] = new AEXFrame();
                    }
                    captureBurstFrames[i].clean();
                }

                List<CaptureRequest> captureList = new ArrayList<CaptureRequest>();

                final CaptureRequest.Builder stillRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                // Point the still request builder at the YUV image reader
                stillRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                setupCaptureBurstRequest(stillRequestBuilder);

                // FLASH_MODE is honoured by camera2 only when AE mode is ON or OFF. AE is
                // therefore forced to ON so the torch stays lit for every frame of the burst.
                if (superPhotoTuningParameter.getFlashRequired()) {
                    // Turn on torch for acquiring frames for the SuperPhoto
                    stillRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    stillRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    stillRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                } else {
                    stillRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
                }
                // Clearing the AF regions lets the device use its default focus area for the still
                // frames.
                stillRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                for (int i=0; i< mCaptureBurstFrameCount; i++){
                    // The same builder produces identical requests, one per frame, so all burst
                    // frames share the same settings.
                    captureList.add(stillRequestBuilder.build());
                }
                // This stays true from the start of the burst until the flash-path images are
                // delivered. The preview path never sets or clears it.
                m_bNeedYUVGetNextImage = true;
                mCaptureSession.captureBurst(captureList, new CameraCaptureSession.CaptureCallback() {

                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        if (mCacheImageManager != null) {
                            if (result != null) {
                                mCacheImageManager.feedCaptureResult(result);
                            }
                        }
                        logAutoHDRInputFramesMetadata("takeSuperResolution() - onCaptureCompleted", result);

                        // Each completed result fills the slot at the running index. Results
                        // arrive on mBackgroundHandler, so increments happen one at a time and in
                        // burst order.
                        captureBurstFrames[mCurrentCaptureBurstFrameIndex].nISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
                        captureBurstFrames[mCurrentCaptureBurstFrameIndex].lExp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                        captureBurstFrames[mCurrentCaptureBurstFrameIndex].nTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                        mCurrentCaptureBurstFrameIndex++;
                        // The index reaches the count only on the last result of the burst. It is
                        // reset to 0 here so that the check on mCurrentCaptureBurstFrameIndex lets
                        // the next flash capture through. With 5 frames, callbacks 1 to 4 fill
                        // slots 0 to 3, and the fifth fills slot 4, brings the index to 5 and
                        // triggers the acquire.
                        if(mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount){
                            mCurrentCaptureBurstFrameIndex = 0;
                            final List<Long> timestamp = new ArrayList<Long>();
                            for (int i=0; i<captureBurstFrames.length; i++) {
                                timestamp.add(captureBurstFrames[i].nTimeStamp);
                            }

                            LOG.W("CameraController", "takeSuperResolution() - acquire input frames");
                            // Task id 101 marks the flash path and 100 the preview path. Here the
                            // cache is asked for exactly the frames whose sensor timestamps were
                            // recorded, listed in burst order.
                            mCacheImageManager.acquireImagesAsync(101,
                                    mCaptureBurstFrameCount, timestamp,
                                    new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                        @Override
                                        public void onAvailabled(Cam2CacheImageManager.ImageResult imageResult_Input) {
                                            LOG.W("CameraController", "takeSuperResolution() -  id:" + imageResult_Input.TaskID + " State:"
                                                    + imageResult_Input.ResultState + " Size:" + imageResult_Input.listImage.size());
                                            m_bNeedYUVGetNextImage = false;
                                            for (int i = 0; i < imageResult_Input.listImage.size(); i++) {
                                                LOG.W("CameraController", "takeSuperResolution() time:" + imageResult_Input.listImage.get(i).getTimestamp());

                                                if(imageResult_Input.listCaptureResult != null) {
                                                    // Only the first image's capture result is used: it
                                                    // feeds the tuning metadata and the face
                                                    // coordinates.
                                                    if(i == 0) {
                                                        CaptureResult captureResult = imageResult_Input.listCaptureResult.get(i);
                                                        if (captureResult != null) {
                                                            superPhotoTuningParameter.setTotalCaptureResult(captureResult);

                                                            Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
                                                            if(faces != null)
                                                            {
                                                                int [] faceCoordinates = getFaceCoordinates(faces);
                                                                LOG.V("CameraController", String.format("takeSuperResolution() - faceCoordinates: %s", Arrays.toString(faceCoordinates)));
                                                                superPhotoTuningParameter.setFaceCoordinates(faceCoordinates);
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            mCacheImageManager.dumpCacheImage();

                                            // If there was flash before, disable the torch.
                                            if (mCaptureSession != null && mPreviewRequestBuilder != null && mStateAPI2 != cameraAPI2State.STATE_CLOSED) {
                                                synchronized (mcameraAPI2StateLock) {
                                                    try {
                                                        if (mCaptureSession == null || mPreviewRequestBuilder == null || mStateAPI2 == cameraAPI2State.STATE_CLOSED) {
                                                            LOG.W("CameraController", "takeSuperResolution() - session is closed before set flash mode");
                                                        } else {
                                                            LOG.W("CameraController", "takeSuperResolution() - disable Torch First");
                                                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                                                            setFlashlightMode(FlashMode.Off);
                                                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                                                            setFocusMode(mFocusMode);
                                                        }
                                                    } catch (CameraAccessException | IllegalStateException e) {
                                                        LOG.E("CameraController", "takeSuperResolution() - FLASH_MODE_TORCH exception", e);
                                                    }
                                                }
                                                LOG.W("CameraController", "takeSuperResolution() - onShutter");
                                                if (CB_Shutter != null) {
                                                    CB_Shutter.onShutter(false);
                                                }

                                                // The log names -2 RESULT_IMAGE_NOT_FOUND. That
                                                // state, or an empty image list, is reported with
                                                // error code 3. Unlike the preview path, state 2 is
                                                // not checked here, so a short image list still goes
                                                // to processSuperPhoto.
                                                if (imageResult_Input.ResultState != -2 && imageResult_Input.listImage.size() != 0) {
                                                    processSuperPhoto(imageResult_Input, superPhotoTuningParameter, captureHandle);
                                                } else {
                                                    LOG.E("CameraController", "takeSuperResolution() - ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture");
                                                    onCacheImageAcquiredError(imageResult_Input, null, 3, captureHandle);
                                                }
                                            } else {
                                                // The session closed while images were being
                                                // gathered. The acquisition is stopped and an empty
                                                // result is reported, and onShutter is never called
                                                // on this path.
                                                LOG.W("CameraController", "takeSuperResolution() - session is closed");
                                                if (mCacheImageManager != null) {
                                                    mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                    if (CB_Jpeg != null) {
                                                        CB_Jpeg.onPictureTaken(new PictureInfo(null, -1L, captureHandle), CameraController.this);
                                                    } else {
                                                        LOG.E("CameraController", "takeSuperResolution() - CB_Jpeg is null");
                                                    }
                                                }
                                            }
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid onCaptureFailed Request:" + failure.getRequest() + " reason:" + failure.getReason());
                    }

                }, mBackgroundHandler);
            } else {
                LOG.W("CameraController", "takeSuperResolution() - acquire input frames. No need flash");

                final int totalFrames = superPhotoTuningParameter.totalFrames;
                // A default-constructed CompareImageInfo is passed; the preview path gives no
                // timestamps to match.
                Cam2CacheImageManager.CompareImageInfo compareImageInfo = mCacheImageManager.new CompareImageInfo();
                mCacheImageManager.acquireImagesAsync(100, totalFrames, compareImageInfo,
                        new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                            @Override
                            public void onAvailabled(Cam2CacheImageManager.ImageResult imageResult_Input) {
                                LOG.W("CameraController", "takeSuperResolution() -  id:" + imageResult_Input.TaskID + " State:"
                                        + imageResult_Input.ResultState + " Size:" + imageResult_Input.listImage.size());

                                for (int i = 0; i < imageResult_Input.listImage.size(); i++) {

                                    if(imageResult_Input.listCaptureResult != null) {
                                        logAutoHDRInputFramesMetadata("takeSuperResolution() - get",
                                                imageResult_Input.listCaptureResult.get(i));
                                        if (i == 0) {
                                            CaptureResult captureResult = imageResult_Input.listCaptureResult.get(i);
                                            if (captureResult != null) {
                                                superPhotoTuningParameter.setTotalCaptureResult(captureResult);

                                                Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
                                                if (faces != null) {
                                                    int[] faceCoordinates = getFaceCoordinates(faces);
                                                    LOG.V("CameraController", String.format("takeSuperResolution() - faceCoordinates: %s", Arrays.toString(faceCoordinates)));
                                                    superPhotoTuningParameter.setFaceCoordinates(faceCoordinates);
                                                }
                                            }
                                        }
                                    }

                                    LOG.W("CameraController", "takeSuperResolution() Image time:" + imageResult_Input.listImage.get(i).getTimestamp());
                                }

                                mCacheImageManager.dumpCacheImage();

                                // If there was flash before, disable the torch.
                                if (mCaptureSession != null && mPreviewRequestBuilder != null && mStateAPI2 != cameraAPI2State.STATE_CLOSED) {

                                    synchronized (mcameraAPI2StateLock) {
                                        try {
                                            if (mCaptureSession == null || mPreviewRequestBuilder == null || mStateAPI2 == cameraAPI2State.STATE_CLOSED) {
                                                LOG.W("CameraController", "takeSuperResolution() - session is closed before set flash mode");
                                            } else {
                                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                                                setFlashlightMode(FlashMode.Off);
                                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                                                setFocusMode(mFocusMode);
                                            }
                                        } catch (CameraAccessException | IllegalStateException e) {
                                            LOG.E("CameraController", "takeSuperResolution() - FLASH_MODE_TORCH exception", e);
                                        }
                                    }

                                    LOG.W("CameraController", "takeSuperResolution() - onShutter");
                                    if (CB_Shutter != null) {
                                        CB_Shutter.onShutter(false);
                                    }

                                    // State 2 is logged as RESULT_OK_LESS_THAN_ACQUIRE. Getting
                                    // fewer images than requested rejects the capture with code 21
                                    // even when some images came back. Other failures use code 20.
                                    if(imageResult_Input.ResultState == 2) {
                                        LOG.E("CameraController", "takeSuperResolution() - ResultState = RESULT_OK_LESS_THAN_ACQUIRE. Reject Capture");
                                        onCacheImageAcquiredError(imageResult_Input, null, 21, captureHandle);
                                    } else if(imageResult_Input.ResultState != -2 && imageResult_Input.listImage.size() != 0) {
                                        processSuperPhoto(imageResult_Input, superPhotoTuningParameter, captureHandle);
                                    } else {
                                        LOG.E("CameraController", "takeSuperResolution() - ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture");
                                        onCacheImageAcquiredError(imageResult_Input, null, 20, captureHandle);
                                    }

                                } else {
                                    LOG.W("CameraController", "takeSuperResolution() - session is closed");
                                    if (mCacheImageManager != null) {
                                        mCacheImageManager.stopAcquireImages(imageResult_Input);
                                        if (CB_Jpeg != null) {
                                            CB_Jpeg.onPictureTaken(new PictureInfo(null, -1L, captureHandle), CameraController.this);
                                        } else {
                                            LOG.E("CameraController", "takeSuperResolution() - CB_Jpeg is null");
                                        }
                                    }
                                }
                            }
                        });
            }

        } catch (Exception e) {
            // Any failure here, including a CameraAccessException from building or sending the
            // burst, is only logged. Neither the shutter nor the picture callback fires.
            LOG.E("CameraController", "takeSuperResolution() - exception: " + e);
        }

    }

    /**
     * Logs per-frame metadata for a capture result. A null result logs one line and nothing else.
     */
    private void logAutoHDRInputFramesMetadata(String logString, CaptureResult result){

        if (result == null) {
            LOG.W("CameraController", logString + " no result");
        } else {
            LOG.W("CameraController", logString + " TimeStamp:" + result.get(CaptureResult.SENSOR_TIMESTAMP).longValue());
            LOG.W("CameraController", logString + " EV:" + result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
            LOG.W("CameraController", logString + " ISO:" + result.get(CaptureResult.SENSOR_SENSITIVITY));
            LOG.W("CameraController", logString + " BOOST:" + result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST));
            LOG.W("CameraController", logString + " ExpTime:" + result.get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue());
            LOG.W("CameraController", logString + " Focus_Distance:" + result.get(CaptureResult.LENS_FOCUS_DISTANCE).floatValue());
            LOG.W("CameraController", logString + " Correction_Gains:" + result.get(CaptureResult.COLOR_CORRECTION_GAINS));
            LOG.W("CameraController", logString + " Correction_Transform:" + result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM));
            LensShadingMap lensShadingMap = result.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            if(lensShadingMap != null){
                int map_column = lensShadingMap.getColumnCount();
                int map_row = lensShadingMap.getRowCount();
                LOG.W("CameraController", logString + " Lens_Shading_Map: column:" + map_column + " row:" + map_row + " GainFactor:" + lensShadingMap.getGainFactorCount());
                LOG.W("CameraController", logString + " Lens_Shading_Map:[(1,1)     (column-2,1)    (column/2,row/2)     (1,row-2)    (column-2,row-2) ]");
                // Channels 0 to 3 are the four Bayer gain channels. Each line samples five map
                // points; for a 17x13 map these are (1,1), (15,1), (8,6), (1,11) and (15,11). The
                // indices need a map at least 2 wide and 2 high.
                for(int i=0;i<4;i++) {
                    String val = String.format("[%8f, %8f, %8f, %8f, %8f]", lensShadingMap.getGainFactor(i,1,1),
                            lensShadingMap.getGainFactor(i,map_column-2,1),
                            lensShadingMap.getGainFactor(i,map_column/2,map_row/2),
                            lensShadingMap.getGainFactor(i,1,map_row-2),
                            lensShadingMap.getGainFactor(i,map_column-2,map_row-2));
                    LOG.W("CameraController", logString + " Lens_Shading_Map:"+val);
                }
            }
            LOG.W("CameraController", logString + " Edeg_Mode:" + result.get(CaptureResult.EDGE_MODE));


            // The vendor key is read only when the feature is on and the key was set. Only its
            // first element is logged, and "N" stands for missing or empty.
            if(FeatureConfig.isEnabledSwitchYuvPP() && mCaptureResultKey_SwithcYuvPP!=null) {
                int[] YuvPP = result.get(mCaptureResultKey_SwithcYuvPP);
                if (YuvPP != null && YuvPP.length >= 1) {
                    LOG.W("CameraController", logString + " PP:" + YuvPP[0]);
                } else {
                    LOG.W("CameraController", logString + " PP:N");
                }
            }

            LOG.W("CameraController", logString + " FrameNum:" + result.getFrameNumber());
        }
    }

}
