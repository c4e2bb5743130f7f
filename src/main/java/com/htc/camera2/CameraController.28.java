package com.htc.camera2;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.os.SystemClock;
import com.htc.camera2.component.Camera2ContinuousBurstController;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.hdr.ImageUtil;
import com.htc.camera2.hdr.PhotoSolidEngine;
import java.util.ArrayList;
import java.util.List;

public class CameraController {

	/**
	 * Static, so shared across all instances. setCamera2Scene and
	 * doSetPreviewRequestCamera2Parameter read it under mcameraAPI2StateLock.
	 */
	private static CameraCaptureSession mCaptureSession;
	private static CameraCaptureSession mVideoPreviewSession;
    /**
     * Static lock, so it serializes preview-builder and session use across all instances.
     */
    private static final Object mcameraAPI2StateLock = new Object();
    private static final Object mCameraAPI2BurstLock = new Object();
    private Handler mBackgroundHandler;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CaptureRequest.Key<int[]> mCaptureRequest_HTC_Scene; // API2 HDR, scene mode
    private CaptureRequest.Key<int[]> mCaptureRequest_AutoHDR_Scene; // AutoHDR, scene mode
    private cameraAPI2State mStateAPI2;
    private CameraCharacteristics mCameraCharacteristics;
    private Camera2ContinuousBurstController.BurstShutterCallback CB_Shutter_Burst;
    private Camera2ContinuousBurstController.BurstPictureCallback CB_Jpeg_Burst;
    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;
    private long lPrevFrameTimestamp;
    private int m_nCam2BurstInputCount;
    private int m_nCam2BurstOutputCount;
    long lBurstTime_temp;
    private final CaptureSessionType mCaptureSessionType;

    /**
     * Defaults to V1, under which the camera2 methods here log and return early.
     */
    private static CameraAPI mCameraAPI = CameraAPI.V1;

	/**
	 * Applies only under CameraAPI.V2. Each case puts the scene value in element 0 of a 4-element
	 * array, leaving the rest at Java's default 0. If the session or builder is not ready, the
	 * pair is also queued in mListPrePreviewProps under mCaptureRequest_HTC_Scene with custom ID
	 * 4. Everything runs under mcameraAPI2StateLock, the same lock
	 * doSetPreviewRequestCamera2Parameter takes.
	 */
	private void setCamera2Scene(Scene scene, boolean bApplyImmediate) {

        if(mCameraAPI != CameraAPI.V2){
            LOG.E("CameraController", "setCamera2Scene() - CameraAPI is not V2, return");
            return;
        }

		synchronized (mcameraAPI2StateLock) {
			switch (scene) {
				case Auto:
					int[] sceneMode_Auto = new int[4];
					sceneMode_Auto[0] = Scene.Auto.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - Auto. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_Auto, 4));
                    }
					// Auto, AutoHdr and Hdr write the same array to both vendor keys. Each key is
					// written only if it resolved to non-null and ALLOW_TUNING is 0.
					if (mCaptureRequest_HTC_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - Auto");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Auto);
					}
					if (mCaptureRequest_AutoHDR_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - Auto");
						mPreviewRequestBuilder.set(mCaptureRequest_AutoHDR_Scene, sceneMode_Auto);
					}
					break;
				case AutoHdr:
					int[] sceneMode_AutoHdr = new int[4];
					sceneMode_AutoHdr[0] = Scene.AutoHdr.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - AutoHdr. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_AutoHdr, 4));
                    }
					if (mCaptureRequest_HTC_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - AutoHdr");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_AutoHdr);
					}
					if (mCaptureRequest_AutoHDR_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - AutoHdr");
						mPreviewRequestBuilder.set(mCaptureRequest_AutoHDR_Scene, sceneMode_AutoHdr);
					}
					break;
				case Hdr:
					int[] sceneMode_Hdr = new int[4];
					sceneMode_Hdr[0] = Scene.Hdr.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - Hdr. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_Hdr, 4));
                    }
					if (mCaptureRequest_HTC_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - Hdr");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Hdr);
					}
					if (mCaptureRequest_AutoHDR_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - Hdr");
						mPreviewRequestBuilder.set(mCaptureRequest_AutoHDR_Scene, sceneMode_Hdr);
					}
					break;
				case Panorama:
					int[] sceneMode_Panorama = new int[4];
					sceneMode_Panorama[0] = Scene.Panorama.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - Panorama. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_Panorama, 4));
                    }
					// Panorama and Burst write only mCaptureRequest_HTC_Scene, not the AutoHDR
					// key.
					if (mCaptureRequest_HTC_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - Panorama");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Panorama);
					} else {
						LOG.E("CameraController", "setCamera2Scene() - mCaptureRequest_HTC_Scene is null, ignore set scene: Panorama");
					}
					break;
				case Burst:
					int[] sceneMode_Burst = new int[4];
					sceneMode_Burst[0] = Scene.Burst.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - Burst. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_Burst, 4));
                    }
					if (mCaptureRequest_HTC_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.W("CameraController", "setCamera2Scene() - Burst");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Burst);
					} else {
						LOG.E("CameraController", "setCamera2Scene() - mCaptureRequest_HTC_Scene is null, ignore set scene: Burst");
					}
					break;
				case Manual:
					int[] sceneMode_Manual = new int[4];
					sceneMode_Manual[0] = Scene.Manual.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - Manual. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_Manual, 4));
                    }
					// Manual, SuperResolution, SuperResolutionNoEffect and Video1080p60Fps are
					// applied whatever the value of ALLOW_TUNING.
					if (mCaptureRequest_HTC_Scene != null) {
						LOG.W("CameraController", "setCamera2Scene() - Manual");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Manual);
					} else {
						LOG.E("CameraController", "setCamera2Scene() - mCaptureRequest_HTC_Scene is null, ignore set scene: Manual");
					}
					break;
				case SuperResolution:
					int[] sceneMode_SuperResolution = new int[4];
					sceneMode_SuperResolution[0] = Scene.SuperResolution.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - SuperResolution. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_SuperResolution, 4));
                    }
					if (mCaptureRequest_HTC_Scene != null) {
						LOG.W("CameraController", "setCamera2Scene() - SuperResolution");
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_SuperResolution);
					} else {
						LOG.E("CameraController", "setCamera2Scene() - mCaptureRequest_HTC_Scene is null, ignore set scene: SuperResolution");
					}
					break;
                case SuperResolutionNoEffect:
                    int[] sceneMode_SuperResolutionNoEffect = new int[4];
                    sceneMode_SuperResolutionNoEffect[0] = Scene.SuperResolutionNoEffect.value;

                    if(mCaptureSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - SuperResolutionNoEffect. CaptureSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_SuperResolutionNoEffect, 4));
                    }
                    if (mCaptureRequest_HTC_Scene != null) {
                        LOG.W("CameraController", "setCamera2Scene() - SuperResolutionNoEffect");
                        mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_SuperResolutionNoEffect);
                    } else {
                        LOG.E("CameraController", "setCamera2Scene() - mCaptureRequest_HTC_Scene is null, ignore set scene: SuperResolutionNoEffect");
                    }
                    break;
                case Video1080p60Fps:
                    int[] sceneMode_Video1080p60Fps = new int[4];
                    sceneMode_Video1080p60Fps[0] = Scene.Video1080p60Fps.value;

                    // The video scene checks mVideoPreviewSession, not mCaptureSession, to decide
                    // whether to queue.
                    if(mVideoPreviewSession == null || mPreviewRequestBuilder == null) {
                        LOG.W("CameraController", "setCamera2Scene() - Video1080p60Fps. VideoPreviewSession or mPreviewRequestBuilder is not ready. Ignore");
                        mListPrePreviewProps.add(new PropPair(mCaptureRequest_HTC_Scene, sceneMode_Video1080p60Fps, 4));
                    }
                    if (mCaptureRequest_HTC_Scene != null) {
                        LOG.W("CameraController", "setCamera2Scene() - Video1080p60Fps");
                        mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Video1080p60Fps);
                    } else {
                        LOG.E("CameraController", "setCamera2Scene() - mCaptureRequest_HTC_Scene is null, ignore set scene: Video1080p60Fps");
                    }
                    break;
				// An unlisted scene writes Auto, first to the AutoHDR key and then to the HTC key.
				// Nothing is queued on this path.
				default:
					if (mCaptureRequest_AutoHDR_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.E("CameraController", "setCamera2Scene() - Unsupported scene, set default scene: Auto");
						int[] sceneMode_Default = new int[4];
						sceneMode_Default[0] = Scene.Auto.value;
						mPreviewRequestBuilder.set(mCaptureRequest_AutoHDR_Scene, sceneMode_Default);
					}
					if (mCaptureRequest_HTC_Scene != null && PhotoSolidEngine.ALLOW_TUNING == 0) {
						LOG.E("CameraController", "setCamera2Scene() - Unsupported scene, set default scene: Auto");
						int[] sceneMode_Default = new int[4];
						sceneMode_Default[0] = Scene.Auto.value;
						mPreviewRequestBuilder.set(mCaptureRequest_HTC_Scene, sceneMode_Default);
					}
					break;
			}

			// When bApplyImmediate is false, the change stays in the builder until the next
			// doSetPreviewRequestCamera2Parameter call. That nested synchronized call works
			// because Java monitors are reentrant.
			if (bApplyImmediate) {
                doSetPreviewRequestCamera2Parameter();
            }
		}
	}

    /**
     * Maps camera2 AF modes to the API1 focus-mode strings. Modes with no entry here, such as OFF,
     * are dropped. Returns an empty list, never null, under V1, when characteristics or the mode
     * array are missing, or on any exception.
     */
    private List<String> getCamera2SupportedFocusMode() {
        LOG.V("CameraController", "getCamera2SupportedFocusMode() +");

        List<String> listRet = new ArrayList<>();

        try {
            if(mCameraAPI.equals(CameraAPI.V1)) {
                LOG.E("CameraController", "getCamera2SupportedFocusMode() - CameraAPI = V1, return");
            } else {
                if (mCameraCharacteristics != null) {
                    int[] valueAFModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    if (valueAFModes != null) {
                        for (int i = 0; i < valueAFModes.length; i++) {
                            if (valueAFModes[i] == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                                listRet.add(Parameters.FOCUS_MODE_AUTO);
                            } else if (valueAFModes[i] == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                                listRet.add(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            } else if (valueAFModes[i] == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                                listRet.add(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            } else if (valueAFModes[i] == CaptureRequest.CONTROL_AF_MODE_MACRO) {
                                listRet.add(Parameters.FOCUS_MODE_MACRO);
                            } else if (valueAFModes[i] == CaptureRequest.CONTROL_AF_MODE_EDOF) {
                                listRet.add(Parameters.FOCUS_MODE_EDOF);
                            }
                        }
                    } else {
                        LOG.E("CameraController", "getCamera2SupportedFocusMode() - valueAFModes is null");
                    }
                } else {
                    LOG.E("CameraController", "getCamera2SupportedFocusMode() - mCameraCharacteristics is null");
                }
            }
        } catch (Exception ex) {
            LOG.E("CameraController", "getCamera2SupportedFocusMode() - exception:" + ex);
        }

        LOG.V("CameraController", "getCamera2SupportedFocusMode() -");

        return listRet;
    }

    /**
     * Resubmits the current builder as the repeating request. The capture session takes priority
     * over the video session. The video session gets no capture callback. Access and state
     * exceptions are printed and not rethrown.
     */
    private void doSetPreviewRequestCamera2Parameter(){
        if(mCameraAPI.equals(CameraAPI.V1)) {
            LOG.E("CameraController", "doSetPreviewRequestCamera2Parameter() - CameraAPI = V1, return");
            return;
        }

        synchronized (mcameraAPI2StateLock) {
            if (mCaptureSession != null) {
                try {
                    LOG.V("CameraController", "doSetPreviewRequestCamera2Parameter() - mCaptureSession.setRepeatingRequest");
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else if (mVideoPreviewSession != null) {
                try {
                    LOG.V("CameraController", "doSetPreviewRequestCamera2Parameter() - mVideoPreviewSession.setRepeatingRequest");
                    mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                LOG.E("CameraController", "doSetPreviewRequestCamera2Parameter() - CaptureSession is null");
            }
        }
    }

    public CaptureSessionType getCaptureSessionType() {
        return mCaptureSessionType;
    }

    int nBurstFramecount;
    /**
     * Only a reprocessable session can enter STATE_BURST_TAKING. Any other type leaves mStateAPI2
     * unchanged.
     */
    private void startCam2ReprocessableBurst(){
		LOG.V("CameraController", "startCam2ReprocessableBurst()+");
        if (mCaptureSessionType != CaptureSessionType.ReprocessableCaptureSession) {
            LOG.E("CameraController", "startCam2ReprocessableBurst() session type is wrong:" + mCaptureSessionType);
        } else {
            mStateAPI2 = cameraAPI2State.STATE_BURST_TAKING;
        }
        LOG.V("CameraController", "startCam2ReprocessableBurst()-");
    }

    /**
     * Frames that arrive less than getBurstShotSkipDuration_ns() after the last accepted frame are
     * closed and dropped. Only accepted frames move lPrevFrameTimestamp. For example, with a skip
     * duration of 100,000,000 ns, frames at 1.00 s, 1.05 s and 1.12 s keep 1.00 and 1.12 and drop
     * 1.05. Accepted images are not closed here; they go on to runReprocessJpeg. A null image is
     * only logged.
     */
    private void filterCam2ReprocessableBurstImage(Image image, CaptureHandle captureHandle){
		LOG.V("CameraController", "filterCam2ReprocessableBurst()+");
		if(image == null){
			LOG.V("CameraController", "filterCam2ReprocessableBurst() image is null");
		} else if(image.getTimestamp() - lPrevFrameTimestamp < getBurstShotSkipDuration_ns()){
            // skip frames that arrive sooner than the burst skip duration
            image.close();
        } else {
            lPrevFrameTimestamp = image.getTimestamp();

            // first accepted frame triggers the burst shutter callback
            if(m_nCam2BurstInputCount == 0) {
                synchronized (mCameraAPI2BurstLock) {
                    if(CB_Shutter_Burst != null) {
                        CB_Shutter_Burst.onBurstShutter(0);
                    }else{
                        LOG.W("CameraController", "filterCam2ReprocessableBurst() CB_Shutter_Burst is null");
                    }
                }
            }
            m_nCam2BurstInputCount++;

            // debug code
            nBurstFramecount++;
            // nBurstFramecount counts accepted frames in windows longer than 1000 ms of
            // elapsedRealtime, so the logged value is roughly frames per second.
            if(SystemClock.elapsedRealtime() - lBurstTime_temp > 1000){
                LOG.V("CameraController", "filterCam2ReprocessableBurst() encode fps:" + nBurstFramecount);
                lBurstTime_temp = SystemClock.elapsedRealtime();
                nBurstFramecount = 0;
            }

            ReprocessTagInfo objTag = new ReprocessTagInfo();
            objTag.captureHandle = captureHandle;
            objTag.isTriggerByBurstShot = true;
            runReprocessJpeg(image, objTag);
        }
		LOG.V("CameraController", "filterCam2ReprocessableBurst()-");
	}

    long lPrevYuvFrameTimestamp;
    private byte[] m_YuvPreviewCallbackData;
    private PreviewCallback mCamera2PreviewCallback;
    private final static Object mCameraAPI2PreviewCallbackLock = new Object();
    // converts a YUV image to NV21 and hands it to the preview callback
    private void filterCam2YuvImage(Image image){
        LOG.V("CameraController", "filterCam2YuvImage()+");
        if(image == null){
            LOG.V("CameraController", "filterCam2YuvImage() image is null");
            LOG.V("CameraController", "filterCam2YuvImage()-");
            return;
        }

        synchronized (mCameraAPI2PreviewCallbackLock) {

            // Throttling applies only when a reusable buffer is set. Without one, every frame is
            // converted into a fresh buffer.
            if (m_YuvPreviewCallbackData != null) {
                if (image.getTimestamp() - lPrevYuvFrameTimestamp < 140) {
                    image.close();
                    LOG.V("CameraController", "filterCam2YuvImage()-");
                    return;
                }
                lPrevYuvFrameTimestamp = image.getTimestamp();
            }

            byte[] nv21Buffer = null;

            if (m_YuvPreviewCallbackData == null) {
                // NV21 needs one luma byte per pixel plus half as many chroma bytes. For example,
                // 1920x1080 gives 1920*1080*3/2 = 3,110,400 bytes.
                nv21Buffer = new byte[image.getWidth() * image.getHeight() * 3 / 2];
                ImageUtil.convert_Yuv420_888_to_Nv21_buffer(image, nv21Buffer, false);
            } else {
                ImageUtil.convert_Yuv420_888_to_Nv21_buffer(image, m_YuvPreviewCallbackData, false);
            }
            // The image is closed before the callback runs, so the callback sees only the
            // converted bytes.
            image.close();

            // Conversion and callback share mCameraAPI2PreviewCallbackLock, so a reused buffer is
            // not overwritten until the callback returns. A NullPointerException, whether from a
            // missing callback or thrown inside it, is logged and that frame is lost.
            try {
                if (m_YuvPreviewCallbackData == null) {
                    mCamera2PreviewCallback.onPreviewFrame(nv21Buffer, CameraController.this);
                } else {
                    mCamera2PreviewCallback.onPreviewFrame(m_YuvPreviewCallbackData, CameraController.this);
                }
            } catch (NullPointerException ex) {
                LOG.E("CameraController", "mCamera2PreviewCallback is null: " + (mCamera2PreviewCallback == null) + ", CameraController is null: " + (CameraController.this == null));
            }
        }
        LOG.V("CameraController", "filterCam2YuvImage()-");
    }

    /**
     * Accepted only in STATE_PREVIEW. The callbacks are stored under mCameraAPI2BurstLock because
     * filterCam2ReprocessableBurstImage reads them under that lock. Both burst counters restart at
     * 0.
     */
    public void startTakeBurst(Camera2ContinuousBurstController.BurstShutterCallback cb_shutter, Camera2ContinuousBurstController.BurstPictureCallback cb_jpeg){
		LOG.V("CameraController", "startTakeBurst()+");
		if (mStateAPI2 != cameraAPI2State.STATE_PREVIEW) {
			LOG.E("CameraController", "startTakeBurst() - state is not STATE_PREVIEW, Ignore");
			return;
		}
        synchronized (mCameraAPI2BurstLock) {
            CB_Shutter_Burst = cb_shutter;
            CB_Jpeg_Burst = cb_jpeg;
        }
		m_nCam2BurstOutputCount = 0;
        m_nCam2BurstInputCount = 0;
        if (IsNeedFlashLight()) {
            synchronized (mcameraAPI2StateLock) {
                try {
                    // Two repeating requests are sent in order: first AE on with AF auto, then the
                    // same settings plus torch. If either throws, the error is logged and the
                    // state still moves to the torch state with the timer started.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "takePictureReprocessableCaptureSession() - FLASH_MODE_TORCH exception ", e);
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "takePictureReprocessableCaptureSession() - FLASH_MODE_TORCH exception ", e);
                }

                // the burst starts once the torch timer has run
                mStateAPI2 = cameraAPI2State.STATE_ENABLE_BURST_TORCH;
                startTimerLocked();
            }
        }else {
            startCam2ReprocessableBurst();
        }

		LOG.V("CameraController", "startTakeBurst()-");
	}

    /**
     * Same as stopTakeBurst(false).
     */
    public void stopTakeBurst() {
        stopTakeBurst(false);
    }

    /**
     * Per-request tag for reprocessing. tagId starts at -1 and the other fields at 0, false or
     * null. The burst path sets only captureHandle and isTriggerByBurstShot.
     */
    private class ReprocessTagInfo{
        int nID = 0;
        long tagId = -1;
		boolean isTriggerByBurstShot = false;
        Cam2CacheImageManager.ImageResult imageResult_Jpeg = null;
        long jpegTimeStamp = 0;
        CaptureHandle captureHandle = null;
        AutoHdrParameter autoHdrParameter = null;
        ExtraExifInfo extraExifInfo = null;
    }

	/**
	 * Static, so shared by every instance. It collects pairs that could not go into a builder when
	 * no session or builder existed. Additions in setCamera2Scene happen under
	 * mcameraAPI2StateLock; ArrayList itself is not synchronized.
	 */
	private static List<PropPair> mListPrePreviewProps = new ArrayList<PropPair>();
	/**
	 * The two-argument constructor leaves nCustomKeyID at 0.
	 */
	private static class PropPair {
		public CaptureRequest.Key key = null;
		public Object value = null;
        public int nCustomKeyID = 0;
		public PropPair(CaptureRequest.Key key, Object value) {
			this.key = key;
			this.value = value;
		}
        public PropPair(CaptureRequest.Key key, Object value, int customKeyID) {
            this.key = key;
            this.value = value;
            this.nCustomKeyID = customKeyID;
        }
	}

}
