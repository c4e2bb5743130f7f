/*
 * Runs a front-camera selfie panorama capture on the camera thread. takePicture starts a capture
 * that locks exposure, white balance and focus, builds a native stitcher and feeds it every
 * preview frame. When a frame qualifies, it is copied and posted as async message 10005 to
 * stitchImage, which posts 10006. After stopCapture, once no frames wait, onImageStitched writes
 * the panorama JPEG to the next DCF path. A normal picture is then taken only to borrow its EXIF
 * tags, and onImageSaved queues the save task and resets per-capture state. Preview callbacks and
 * capture bookkeeping share m_SyncObj.
 */
package com.htc.camera2.selfiepanorama;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Message;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.ISettingsManager;
import com.htc.camera2.LOG;
import com.htc.camera2.Memory;
import com.htc.camera2.PictureInfo;
import com.htc.camera2.Reference;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.effect.IEffectController;
import com.htc.camera2.effect.ISceneController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.RawImageEventArgs;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFPath;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class SelfiePanoramaController extends ISelfiePanoramaController implements CameraController.PictureCallback, CameraController.ShutterCallback, IPhotoCaptureHandler
{
    //============================================================================================================
    // Constants
    //============================================================================================================
	
	public static final boolean SUPPORT_WIDEST_CAPTURE = FeatureConfig.supportWidestSelfiePanorama();
	
	// Sound
	public static final int DEFAULT_SHUTTER_SOUND = CameraThread.DEFAULT_SHUTTER_SOUND;

    //============================================================================================================
    // Private Members
    //============================================================================================================
	private boolean m_IsStitcherAvaliable;
	/**
	 * Holds APP_DIRECTION_PORTRAIT (0) or APP_DIRECTION_LANDSCAPE (4), as set by
	 * updateDeviceRotation, and is added to m_PanoramaDirection when startCapture sizes the
	 * thumbnail.
	 */
	private int m_AppDeviceRotation;
	/**
	 * The first guidance position seen in a capture. onPreviewFrame compares each later x position
	 * against it to tell a left sweep from a right sweep. resetParamsState sets it back to null so
	 * the next capture picks a new centre.
	 */
	private Point m_Center;
	/**
	 * Attached frame counts from getAttachedNum, copied each preview frame. Slot 1 is the left
	 * count and slot 0 the right count, matching the log in onStopCapture.
	 */
	private int m_LeftAttachNum = 0;
	private int m_RightAttachNum = 0;
	/**
	 * These thresholds are static, so every instance shares them. initializeCaptureTypeParams
	 * rewrites them per capture type, and debug messages 10045 and 10046 overwrite them. They set
	 * how many flagged frames onPreviewFrame tolerates before it stops the capture.
	 */
	private static int ERROR_MESSAGE_TOO_FAST_COUNT_THRESHOLD = 10;
	private static int ERROR_MESSAGE_TOO_FAR_COUNT_THRESHOLD = 50;
	/**
	 * The too-fast count is cleared only when a frame is taken or the state is reset. The too-far
	 * count is also cleared by any frame whose stitcher status is 0.
	 */
	private int m_ErrorMessageTooFastCount = 0;
	private int m_ErrorMessageTooFarCount = 0;
	/**
	 * Releases only the lock handles actually held, but nulls both handles even when no
	 * IImageSettingsController is found, so a later lock starts from an empty state.
	 */
	private void unlockAEandAWB() {
		LOG.V(TAG, "unlockAEandAWB()");
		IImageSettingsController isController = getCameraThreadComponent(IImageSettingsController.class);
		if (isController != null) {
			if (m_AecLockHandle != null) {
				isController.unlockAutoExposure(m_AecLockHandle);
			}
			if (m_AwbLockHandle != null) {
				isController.unlockAutoWhiteBalance(m_AwbLockHandle);
			}
		}
		m_AecLockHandle = null;
		m_AwbLockHandle = null;
	}

	/**
	 * The controller is looked up lazily in case initializeOverride found none. The handle is
	 * cleared only after it has really been released.
	 */
	private void unlockAF() {
		LOG.V(TAG, "unlockAF()");
		if(m_AutoFocusController == null ) {
			m_AutoFocusController = getCameraThreadComponent(IAutoFocusController.class);
		}
		if (m_AfLockHandle != null && m_AutoFocusController != null) {
			m_AutoFocusController.unlockAutoFocus(m_AfLockHandle);
			m_AfLockHandle = null;
		}
	}

	/**
	 * Unlocking first means a repeated call releases the earlier AE/AWB locks before it takes new
	 * ones. Both locks use the same owner tag.
	 */
	private void lockAEandAWB() {
		unlockAEandAWB();
		LOG.V(TAG, "lockAEandAWB()");
		IImageSettingsController isController = getCameraThreadComponent(IImageSettingsController.class);
		if (isController != null) {
			m_AecLockHandle = isController.lockAutoExposure("SelfiePanorama");
			m_AwbLockHandle = isController.lockAutoWhiteBalance("SelfiePanorama");
		}
	}
	
	/**
	 * Mirrors lockAEandAWB for focus: any held focus lock is released, then a new one is taken if
	 * an IAutoFocusController exists.
	 */
	private void lockAF() {
		unlockAF();
		LOG.V(TAG, "lockAF()");
		if(m_AutoFocusController == null ) {
			m_AutoFocusController = getCameraThreadComponent(IAutoFocusController.class);
		}
		if (m_AutoFocusController != null) {
			m_AfLockHandle = m_AutoFocusController.lockAutoFocus("SelfiePanorama");
		}
	}
	
	/**
	 * Called once per capture through stopCapture. With a stitcher present, it reads the attached
	 * counts for logging and marks that finishing is wanted. It starts the 30 second completion
	 * timer and tells the UI. If no frames are still waiting, it posts 10006 itself, because no
	 * further 10006 will arrive from stitchImage. Without a stitcher it just clears the capturing
	 * flag.
	 */
	private void onStopCapture(boolean needSaveImage){
		if(m_SelfiePanoramaStitcher == null){
			LOG.E(TAG, "onStopCapture() - SelfiePanoramaStitcher is null");
			isSelfiePanoramaCapturing.setValue(mPropertyOwnerKey, false);
			m_IsNeedToStopCapturing=false;
			return;
		}
		
		LOG.W(TAG, "onStopCapture()");
		// getAttachedNum fills a two-slot array: slot 0 is the right count and slot 1 the left
		// count.
		int[] attachnum = new int[]{0,0};
		int status = 0;
		status = m_SelfiePanoramaStitcher.getAttachedNum(attachnum);
		if(status != 0){
			LOG.E(TAG,"SelfiePanoramaStitcher - getAttachedNum(), error: " + String.format("0x%x",status));
			throw new RuntimeException("SelfiePanoramaStitcher - getAttachedNum() failed");
		}
		
		LOG.W(TAG, "onStopCapture() - Left Attached: " + attachnum[1]+", Right Attached:"+attachnum[0]);
		
		// onImageStitched does nothing until this flag is set. The 10006 that stitchImage posts
		// after each frame is ignored while the sweep is still running.
		m_IsNeedToStopCapturing = true;
		
		// Start timeout detection
		if (m_TimeoutController != null)
			m_CompleteCaptureTimeoutHandle = m_TimeoutController.startTimer("Complete capture image", 30000, m_CompleteCaptureTimeoutCallback, this, 0);
		
		// If discard taken image is needed, just clear list
		if(!needSaveImage)
			m_UnStitchedImageHandles.clear();
		
		// The UI receives 10020 with the save flag. In the discard case the waiting-frame list has
		// just been cleared, so the check below always posts 10006 right away.
		sendMessage(m_SelfiePanoramaUI, 10020, 0, 0, needSaveImage);
		// stitchImage removes a handle only after posting its own 10006. A non-empty list
		// therefore means a later 10006 is still coming and will finish the capture.
		if( m_IsNeedToStopCapturing && m_UnStitchedImageHandles.isEmpty())
			this.sendAsyncMessage(10006, m_JpegIndex, 0, needSaveImage);
	}
	
	/**
	 * On a full DCF folder nothing is written, and 10030 finishes the capture without saving.
	 */
	private void onImageStitched(int index, boolean needSaveImage){
		// Works only while the stitcher is live and a stop has been requested.
		// m_IsProcessingSavePhoto lets only the first qualifying 10006 end and save the panorama.
		// Any later 10006 falls into the else branch, which drops pending duplicates.
		LOG.V(TAG, "onImageStitched()");
		if (m_IsStitcherAvaliable == true && m_IsNeedToStopCapturing) {
			if (m_SelfiePanoramaStitcher != null && m_IsProcessingSavePhoto == false) {
				LOG.W(TAG, "onImageStitched() - save image: " +needSaveImage);
				m_IsProcessingSavePhoto = true;
				int status = 0;
				// end() finalizes the stitch. It must run before getClippingRect and
				// saveOutputJpeg can use the result.
				status = m_SelfiePanoramaStitcher.end();
				if(status != 0){
					LOG.E(TAG, "SelfiePanoramaStitcher - end(), error: " + String.format("0x%x",status));
					throw new RuntimeException("SelfiePanoramaStitcher - end() failed");
				}

				if (needSaveImage) {
					// Gets the DCIM root for the current storage. findNextDirAndFileCounters fills
					// the two references with the next free DCF folder and file numbers. Those
					// numbers build both the directory name and the JPEG file name.
					String storagePath = DCFUtility.getDcimPath(getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE));
					Reference<Integer> directoryCounter = new Reference<Integer>();
					Reference<Integer> fileCounter = new Reference<Integer>();
					boolean hasNextFileName = DCFUtility.findNextDirAndFileCounters(this.getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS), storagePath, DCFInfo.DEFAULT, FileFormat.Jpeg, directoryCounter, fileCounter);
					if(!hasNextFileName){
						LOG.E(TAG, "onImageStitched() - Cannot get directory or file counter");
						sendMessage(this, 10030, 0, 0, false);
						return;
					}
					
					String dirName = DCFUtility.getDirectoryName(DCFInfo.DEFAULT, new FileCounter(directoryCounter.target));
					String dirPath = Path.combine(storagePath,dirName);
					String fileName = DCFUtility.getFileName(DCFInfo.DEFAULT, new FileCounter(fileCounter.target), FileFormat.Jpeg);
					// Kept in a field because onImageSaved later either queues this file for the
					// media save task or deletes it.
					m_ImageSavedPath = new DCFPath(dirPath, fileName,new FileCounter(directoryCounter.target),new FileCounter(fileCounter.target));
					LOG.W(TAG, "fileName: " + m_ImageSavedPath.getFullPath());

					Rect bound = new Rect();
					// The clipping rectangle trims the stitched canvas to its valid region.
					// saveOutputJpeg writes that region with the mirror flag chosen in
					// initializeStitcher.
					status = m_SelfiePanoramaStitcher.getClippingRect(bound);
					if(status != 0){
						LOG.E(TAG, "SelfiePanoramaStitcher - getClippingRect(), error: "+ String.format("0x%x",status));
						throw new RuntimeException("SelfiePanoramaStitcher - getClippingRect() failed");
					}
					
					status = m_SelfiePanoramaStitcher.saveOutputJpeg(m_ImageSavedPath.getFullPath(), bound, 1, m_SaveMirrorImage);
					if(status != 0){
						LOG.E(TAG, "SelfiePanoramaStitcher - saveOutputJpeg(), error: "+ String.format("0x%x",status));
						throw new RuntimeException("SelfiePanoramaStitcher - saveOutputJpeg() failed");
					}
				}
				
				// While the activity is running, 10050 first takes a real picture to borrow EXIF
				// tags, and the picture callback then sends 10030. Otherwise 10030 is sent
				// directly with needSaveImage. If the flag is true, onImageSaved finds the
				// activity pausing and deletes the file that was just written.
				if( needSaveImage && !getCameraActivity().isActivityPausing.getValue() && !getCameraActivity().isActivityPaused.getValue() )
					sendMessage(this, 10050);
				else
					sendMessage(this, 10030, 0, 0, needSaveImage);
			}
			else {
				// Reached after saving has started, or when the stitcher is gone. Pending 10006
				// messages are dropped so they cannot trigger further work.
				if(hasAsyncMessages(10006))
					this.removeAsyncMessages(10006);
				LOG.E(TAG, "SelfiePanoramaStitcher is null, return.");
			}
		}
	}
	
	/**
	 * Finishes every capture, whether saved, discarded or cancelled. A true flag either queues the
	 * written file for media saving or, if the activity is pausing or paused, deletes it.
	 * Afterwards it ends the take-picture operation, notifies the UI, stops the completion timer
	 * and resets all per-capture state.
	 */
	private void onImageSaved(boolean isImageSaved){
		LOG.W(TAG, "onImageSaved() - save image: " +isImageSaved);
		if(isImageSaved) {
			// Enqueue save task only if activity is still running, otherwise delete the file
			if( getCameraActivity().isActivityPausing.getValue() || getCameraActivity().isActivityPaused.getValue() ) {
				LOG.W(TAG, "Delete broken file : "+m_ImageSavedPath);
				FileUtility.deleteFile(m_ImageSavedPath);
				
			} else {
		        // The tags are cloned because resetParamsState, called at the end of this method,
		        // clears m_ExifTags while the save task may still be running.
		        Hashtable<String, String> exifTags = (Hashtable<String,String>)m_ExifTags.clone(); 
		        SaveSelfiePanoramaImageTask saveImageTask = new SaveSelfiePanoramaImageTask(m_CaptureHandle, exifTags, m_CaptureRotation, m_CaptureRotation.deviceOrientation);
		        saveImageTask.setFilePathToMediaInfo(m_ImageSavedPath);
		        getCameraThread().saveImage(saveImageTask);
			}
		}
		
		// endTakePicture runs before the UI messages, and the capturing flag is cleared only after
		// the timer stops. resetParamsState runs last and releases the stitcher.
		getCameraThread().endTakePicture(m_CaptureHandle);
		sendMessage(m_SelfiePanoramaUI, 10045, 0, 0, m_CaptureHandle);
		if (m_SelfiePanoramaUI != null)
			sendMessage(m_SelfiePanoramaUI, 10021);
		else
			LOG.E(TAG, "No UI to notify CAPTURE_COMPLETE_END");
		
		// Stop timeout detection
		if (m_TimeoutController != null) {
			m_TimeoutController.stopTimer(m_CompleteCaptureTimeoutHandle);
			m_CompleteCaptureTimeoutHandle = null;
		}
		
		isSelfiePanoramaCapturing.setValue(mPropertyOwnerKey, false);
		resetParamsState();
	}
	
	/**
	 * Lock and timer handles are non-null only while the matching lock or timer is held. The
	 * unlock methods and resetParamsState null them.
	 */
	private Handle m_AecLockHandle;
	private Handle m_AfLockHandle;
	private Handle m_CompleteCaptureTimeoutHandle;
	private Handle m_AwbLockHandle;
	private Handle m_ShutterSoundHandle;
	/**
	 * Stitch timers are started in onPictureTakenPreview in capture order. stitchImage stops the
	 * oldest one first, so the list works as a FIFO matched to the order of 10005 messages.
	 */
	private ArrayList<Handle> m_StitchImageTimeoutHandles = new ArrayList<Handle>();
	private ArrayList<Handle> m_JpegTimeoutTimerHandles = new ArrayList<Handle>();
    /**
     * onPreviewFrame adds one entry and onPictureTakenPreview removes it again within the same
     * synchronized call. The entry carries the stitcher's image index and status for that frame.
     */
    private ArrayList<CaptureInfo> m_CaptureInfoList = new ArrayList<CaptureInfo>();
    /**
     * One placeholder per taken frame that stitchImage has not processed yet. Whether it is empty
     * decides if onStopCapture posts 10006 itself.
     */
    private ArrayList<Handle> m_UnStitchedImageHandles = new ArrayList<Handle>();
	/**
	 * The thumbnail bitmap passed to attachPreview on every frame. It is sized preview_img_width
	 * by preview_img_height and shared with the UI through message 10050.
	 */
	private Bitmap m_PreviewImage;
	/**
	 * EXIF tags copied from the picture taken by takePictureForPreviewExif. resetParamsState
	 * clears them.
	 */
	private Hashtable<String, String> m_ExifTags = new Hashtable<String, String>();
	private CaptureHandle m_CaptureHandle;
	private UIRotation		m_CaptureRotation;
	private CameraController m_CameraController;
	private CameraSettings m_CameraSettings;
	private DCFPath m_ImageSavedPath; 
	
	private double m_AngleOfViewDegree;
	
	private IAudioManager m_AudioManager;
	private IAutoFocusController m_AutoFocusController;
	private IEffectController m_EffectController;
	private ISceneController m_SceneController;
	private ISettingsManager m_SettingsManager;
	private IOperationTimeoutController m_TimeoutController;
    private SelfiePanoramaStitcher m_SelfiePanoramaStitcher;
    private SelfiePanoramaStitcher.InitParam		m_InitParam;
    private SelfiePanoramaUI		m_SelfiePanoramaUI;

	private int m_CameraPreviewWidth;
	private int m_CameraPreviewHeight;
	private int m_CameraPictureWidth;
	private int m_CameraPictureHeight;
	/**
	 * m_TakePictureIndex counts taken frames against MAX_TAKE_PICTURE_NUMBER.number.
	 * m_ShutterIndex drives the self-timer sound rule. m_JpegIndex labels stitch jobs and their
	 * timers. All three restart at 0 in resetParamsState.
	 */
	private int m_TakePictureIndex;
	private int m_ShutterIndex;
	private int m_JpegIndex;
	/**
	 * Subtracted from guidance coordinates on one axis for directions 2, 3 and 6.
	 */
	private int m_PreviewCroppingAdjustByAuto;
	private int m_DisplayWidth;
	private int m_DisplayHeight;
	
	/**
	 * Per-capture flags. m_IsStopCapturing makes stopCapture run once. m_IsNeedToStopCapturing
	 * gates onImageStitched. m_IsProcessingSavePhoto lets saving start once. m_IsImageStitched
	 * records that at least one frame reached the stitcher.
	 */
	private boolean m_IsNeedToStopCapturing;
	private boolean m_IsProcessingSavePhoto;
	private boolean m_IsStopCapturing;
	private boolean m_IsImageStitched;
	/**
	 * Set to 1 or 0 from isSaveMirrorImageEnabled and passed to saveOutputJpeg.
	 */
	private int m_SaveMirrorImage; 
	
	/**
	 * Stitcher direction from the previous frame. Guidance positions are fetched only when it is
	 * not 0, 1 or 8.
	 */
	private int m_PreviousDirection;
	
	/**
	 * Composite direction codes add an orientation base (0 or 4) to an axis (0, 1 or 2). For
	 * example, LANDSCAPE_VERTICAL is 4 + 1 = 5 and PORTRAIT_AUTO is 0 + 2 = 2.
	 */
	private final int APP_DIRECTION_HORIZONTAL      = 0;
	private final int APP_DIRECTION_VERTICAL        = 1;
	private final int APP_DIRECTION_AUTO            = 2;
	private final int APP_DIRECTION_PORTRAIT        = 0;
	private final int APP_DIRECTION_LANDSCAPE       = 4;
	private final int APP_DIRECTION_PORTRAIT_HORIZONTAL        = APP_DIRECTION_PORTRAIT + APP_DIRECTION_HORIZONTAL;
	private final int APP_DIRECTION_PORTRAIT_VERTICAL          = APP_DIRECTION_PORTRAIT + APP_DIRECTION_VERTICAL;
	private final int APP_DIRECTION_PORTRAIT_AUTO              = APP_DIRECTION_PORTRAIT + APP_DIRECTION_AUTO;
	private final int APP_DIRECTION_LANDSCAPE_HORIZONTAL       = APP_DIRECTION_LANDSCAPE + APP_DIRECTION_HORIZONTAL;
	private final int APP_DIRECTION_LANDSCAPE_VERTICAL         = APP_DIRECTION_LANDSCAPE + APP_DIRECTION_VERTICAL;
	private final int APP_DIRECTION_LANDSCAPE_AUTO             = APP_DIRECTION_LANDSCAPE + APP_DIRECTION_AUTO;
	
	/**
	 * Serializes onPreviewFrame with the frame-taking work in onPictureTakenPreview. The lock is
	 * reentrant, so the nested acquisition from onPreviewFrame works.
	 */
	private final Object m_SyncObj = new Object();
	/**
	 * calcAngleOfViewDegree returns this value when the computed diagonal angle falls outside 20
	 * to 120 degrees.
	 */
	private final double DEFAULT_VALUE_ANGLE_OF_VIEW_DEGREE = 60.0;
	private final int OUTPUT_TYPE = 3;
	/**
	 * Starting values only. initializeCaptureTypeParams replaces the overlap and distortion levels
	 * from FeatureConfig and the tilt error threshold per capture type, and resets the far
	 * threshold to 100 and the tilt warning threshold to 10.
	 */
	private int		m_DistortionCorrectionLevel = 13;
	private int		m_ShootToShootDistance = 10;
	private int		m_FarThreshold = 100;
	private int		m_TiltWarningThreshold = 10;
	private int		m_TiltErrorThreshold = 40;
	private int		m_TooFastWarningThreshold = 100;
	/**
	 * Fixed values handed to the stitcher in initializeStitcher after a successful initialize.
	 */
	private final int		m_MotionlessThreshold = 500;
	private final int		m_UseSensorThreshold = 0;
	private final int		m_UseEngineAWBCompensation = 1;
	private final boolean	m_UseSensorAssistWhenFailed = false;
	private final boolean	m_NeedLockAEandAWB = true;
	private final boolean	m_NeedLockAF = true;
	private final int		m_UseImage = 0;
	private final int		m_Mode = 0;
	private final int		MIN_SHOOT_WIDTH = 320;
	private final int		MIN_SHOOT_HEIGHT = 240;
	/**
	 * Pixel format name passed as InitParam.format, describing the raw preview frames that
	 * attachPreview and attachStillImageRaw receive.
	 */
	private final String	FORMAT = "YVU420_SEMIPLANAR";
	/**
	 * resetParamsState and setPanoramaDirection both assign 7. initializeStitcher treats 6 as a
	 * landscape sweep and every other value as portrait.
	 */
	private int m_PanoramaDirection = 0;
	
	/**
	 * Multiplies the frame length along the sweep to size the output canvas. For example, a
	 * 720-pixel frame edge gives 7200 before calcImageSize and the MAX_DST_IMG_WIDTH cap apply.
	 */
	private int m_PreviewCroppingRatio = 10;
	/**
	 * Upper bound for both output canvas dimensions. When a dimension is cut down, the matching
	 * preview thumbnail dimension shrinks by the same ratio.
	 */
	private int	MAX_DST_IMG_WIDTH = 15000;
	
    /**
     * One-element output arrays reused on every frame. m_MotionData is a 256-byte buffer that
     * attachPreview refills, so onPictureTakenPreview copies it into a ByteBuffer before the next
     * frame overwrites it.
     */
    private int[] m_ImageIndex = new int[1];
    private int[] m_Status = new int[1];
    private int[] m_CurrentDirection = new int[1];
    private byte[] m_MotionData = new byte[256];
	/**
	 * Starts at -1 and is incremented before each attachPreview, so the first attached frame is 0.
	 * The current value is recorded in each StillImageData.
	 */
	private int m_PreviewFrameIndex = -1;
	
	// Jpeg call-back timeout callback
	private final IOperationTimeoutController.TimeoutCallback m_JpegCallbackTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
		@Override
		public void onTimeout(Handle timerHandle, String name, long timeStartedMillis, long timeoutMillis, Object userState) {
			// Got jpeg callback timeout
			onJpegCallbackTimeout((Integer)userState);
		}
	};
	
	// Stitch image timeout callback
	private final IOperationTimeoutController.TimeoutCallback m_StitchImageTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
		@Override
		public void onTimeout(Handle timerHandle, String name, long timeStartedMillis, long timeoutMillis, Object userState) {
			// Got stitch image timeout
			throw new RuntimeException("Stitch image timeout");
		}
	};
	
	// Complete capture callback
	private final IOperationTimeoutController.TimeoutCallback m_CompleteCaptureTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
		@Override
		public void onTimeout(Handle timerHandle, String name, long timeStartedMillis, long timeoutMillis, Object userState) {
			// Got complete capture timeout
			throw new RuntimeException("Complete capture timeout");
		}
	};
	
	//============================================================================================================
    // Constructor
    //============================================================================================================
	public SelfiePanoramaController(CameraThread cameraThread){
		super("SelfiePanoramaController", true, cameraThread, true);
	}
	
    //============================================================================================================
    // Methods
    //============================================================================================================
	
	@Override
	protected void initializeOverride()
    {
		// Looks up the thread components once and creates selfiePanoramaShutterEvent before
		// registering callbacks and event handlers.
		super.initializeOverride();
		
		// Get component references
		m_AutoFocusController = getCameraThreadComponent(IAutoFocusController.class);
        m_AudioManager = getCameraThreadComponent(IAudioManager.class);
        m_EffectController = getCameraThreadComponent(IEffectController.class);
        m_SceneController = getCameraThreadComponent(ISceneController.class);
        m_SettingsManager = getCameraThreadComponent(ISettingsManager.class);
        m_TimeoutController = getCameraThreadComponent(IOperationTimeoutController.class);
        
        // Create events
        selfiePanoramaShutterEvent = Event.create(this, "SelfiePanoramaController.selfiePanoramaShutter");
        
        // Setup callbacks
        this.setupPropertyChangedCallbacks();
        
        // Setup events
        this.setupEventHandlers();
    }
	
	/**
	 * Does nothing if already active. Otherwise it marks the mode active but not capturing, loads
	 * the shutter sound once, clears colour and GPU effects, frees any old thumbnail and resets
	 * capture state. It then reads the capture type from settings, defaulting to wide.
	 */
	@Override
	public void enter(int flags)
	{
        // Check state
        if(this.isSelfiePanoramaActive.getValue())
        	return;
        
		LOG.V(TAG, "enter() - enter selfiePanorama controller");
		this.isSelfiePanoramaActive.setValue(this.mPropertyOwnerKey, true);
		this.isSelfiePanoramaCapturing.setValue(this.mPropertyOwnerKey, false);
		
		// Preparing sound resource 
		if(m_ShutterSoundHandle == null)
			m_ShutterSoundHandle = m_AudioManager.loadSoundToMemory(DEFAULT_SHUTTER_SOUND);
		
		// Reset effect
		if(m_EffectController != null){
			m_EffectController.setColorEffect(null,false);
			m_EffectController.setGpuEffect(null);
		}
		
		if(null != m_PreviewImage){
			m_PreviewImage.recycle();
			m_PreviewImage = null;
		}
		
		// Reset states
		resetParamsState();
		
		// get CaptureType from setting manager
		if(m_SettingsManager != null){
			m_CameraSettings = m_SettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
		}
		// The chosen type sets the stitch tuning values through initializeCaptureTypeParams.
		// startCapture reads the type again, so this value applies only until a capture starts.
		MAX_TAKE_PICTURE_NUMBER = m_CameraSettings.getEnum("pref_selfie_panorama_capture_type", SelfiePanoramaCaptureType.class, SelfiePanoramaCaptureType.wide);
		initializeCaptureTypeParams(MAX_TAKE_PICTURE_NUMBER);
		
	}

	/**
	 * Clears both flags and frees the thumbnail. Stitcher teardown, lock release and callback
	 * removal happen in resetParamsState, not here.
	 */
	@Override
	public void exit(int flags)
	{
		// Check state
		if(!this.isSelfiePanoramaActive.getValue())
			return;
		
		LOG.V(TAG, "exit() - exit selfiePanorama controller");
		this.isSelfiePanoramaActive.setValue(this.mPropertyOwnerKey, false);
		this.isSelfiePanoramaCapturing.setValue(this.mPropertyOwnerKey, false);
		
		if(null != m_PreviewImage){
			m_PreviewImage.recycle();
			m_PreviewImage = null;
		}
	}
	
	@Override
	protected void handleAsyncMessage(Message msg)
	{
		// 10005 carries a StillImageData and its JPEG index in arg1 for stitchImage. 10006 carries
		// the index in arg1 and the save flag in obj for onImageStitched.
		switch(msg.what){
		
			// stitch captured image
			case 10005:
				this.stitchImage((StillImageData)msg.obj,msg.arg1);
				break;
			
			// check then decide save photo or not
			case 10006:
				this.onImageStitched(msg.arg1,(boolean)msg.obj);
				break;
			
			default:
				super.handleAsyncMessage(msg);
				break;
		}
	}
	
	@Override
	protected void handleMessage(Message msg)
	{

		// Handles UI binding (10000), enter and exit (10001, 10002), stop (10020), the EXIF
		// picture (10050) and finishing the save (10030). Codes 10040 to 10046 adjust tuning
		// values.
		switch(msg.what)
		{
			// set UI
			case 10000:
				m_SelfiePanoramaUI = (SelfiePanoramaUI)msg.obj;
				break;
			case 10001:
				this.enter(msg.arg1);
				break;

			case 10002:
				this.exit(msg.arg1);
				break;
				
			// stop capture
			case 10020:
				this.stopCapture((boolean)msg.obj);
				break;
				
			// take picture to get EXIF
			case 10050:
				this.takePictureForPreviewExif();
				break;
		
			// save photo
			case 10030:{
				this.onImageSaved((Boolean)msg.obj);
				break;
			}
			
			
			// update shoot to shoot distance to stitcher
			case 10040: {
				// Debug tuning setters. startCapture reruns initializeCaptureTypeParams, which
				// reassigns m_ShootToShootDistance, m_DistortionCorrectionLevel, m_FarThreshold
				// and m_TiltWarningThreshold before the stitcher is built.
				m_ShootToShootDistance = (int)msg.obj;
				break;
			}
			
			// update fish eye level parameters to stitcher
			case 10041: {
				m_DistortionCorrectionLevel = (int)msg.obj;
				break;
			}
			
			// update far error threshold to stitcher
			case 10042: {
				m_FarThreshold = (int)msg.obj;
				break;
			}
			
			// update tilt threshold for debug 
			case 10043: {
				m_TiltWarningThreshold = (int)msg.obj;
				break;
			}
			
			// update default value of main screen layout for debug
			case 10044: {
				// Resets the far and tilt warning values, then sends the UI every current tuning
				// value under the 10090 to 10095 codes so its debug controls match.
				initializeCaptureTypeParamsForDebug((SelfiePanoramaCaptureType)msg.obj);
				// update value of seek bar for debug
				
				final int UPDATE_SHOOT_TO_SHOOT_DISTANCE = 10090;
				final int UPDATE_FISH_EYE_LEVEL = 10091;
				final int UPDATE_FAR_WARNING_THRESHOLD = 10092;
				final int UPDATE_TILT_THRESHOLD = 10093;
				final int UPDATE_ERROR_MESSAGE_TOO_FAR_COUNT_THRESHOLD = 10094;
				final int UPDATE_ERROR_MESSAGE_TOO_FAST_COUNT_THRESHOLD = 10095;
				sendMessage(m_SelfiePanoramaUI, UPDATE_SHOOT_TO_SHOOT_DISTANCE,0,0, m_ShootToShootDistance);
				sendMessage(m_SelfiePanoramaUI, UPDATE_FISH_EYE_LEVEL,0,0, m_DistortionCorrectionLevel);
				sendMessage(m_SelfiePanoramaUI, UPDATE_FAR_WARNING_THRESHOLD,0,0, m_FarThreshold);
				sendMessage(m_SelfiePanoramaUI, UPDATE_TILT_THRESHOLD,0,0, m_TiltWarningThreshold);
				sendMessage(m_SelfiePanoramaUI, UPDATE_ERROR_MESSAGE_TOO_FAST_COUNT_THRESHOLD,0,0,ERROR_MESSAGE_TOO_FAST_COUNT_THRESHOLD);
				sendMessage(m_SelfiePanoramaUI, UPDATE_ERROR_MESSAGE_TOO_FAR_COUNT_THRESHOLD,0,0,ERROR_MESSAGE_TOO_FAR_COUNT_THRESHOLD);
				break;
			}
			
			// update too fast count threshold for debug
			case 10045: {
				ERROR_MESSAGE_TOO_FAST_COUNT_THRESHOLD = (int)msg.obj;
				break;
			}
			
			// update too far count threshold for debug
			case 10046: {
				ERROR_MESSAGE_TOO_FAR_COUNT_THRESHOLD = (int)msg.obj;
				break;
			}
			
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	/**
	 * Requires a non-null activity that is not in service mode, plus feature support from
	 * FeatureConfig.
	 */
	public static final boolean isSupported(HTCCamera cameraActivity)
	{
		return (cameraActivity != null && !cameraActivity.isServiceMode()) && FeatureConfig.isSelfiePanoramaSupported();
	}	
	
	public static boolean isZoomingSupported(){
		return false;
	}
	
	/**
	 * Returns false without a camera controller, when the mode is inactive, or when a capture is
	 * already running. Otherwise it resets state and registers for preview frames. It locks AE/AWB
	 * and AF, builds the stitcher and thumbnail, and starts the stitcher. Any non-zero stitcher
	 * status throws.
	 */
	public boolean startCapture(){
				
		// Check state
        if(getCameraController() == null)
        {
        	LOG.E(TAG, "startCapture() - CameraController is null.");
        	return false;
        }
        
        if(!isSelfiePanoramaActive.getValue() || isSelfiePanoramaCapturing.getValue())
        	return false;
        LOG.W(TAG, "startCapture()");
        
        // Reset states
        resetParamsState();
        
        // Registration follows resetParamsState because that method unregisters the handler
        // whenever a previous stitcher existed.
        registerPreviewCallback();
        
        // The type is read again from the settings property so the current preference sets the
        // thresholds before initializeStitcher copies them.
        MAX_TAKE_PICTURE_NUMBER = m_CameraSettings.getProperty(CameraSettings.PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE);
        initializeCaptureTypeParams(MAX_TAKE_PICTURE_NUMBER);
        // The capturing flag is set before the stitcher exists. onPreviewFrame also returns early
        // while the stitcher or the thumbnail bitmap is null, so frames arriving during setup are
        // skipped.
        isSelfiePanoramaCapturing.setValue(this.mPropertyOwnerKey, true);

		m_CaptureRotation = getCameraThread().captureRotation.getValue();
		
		// Decide panorama direction from capture rotation
		setPanoramaDirection(m_CaptureRotation);
		
		// Lock AE/AWB and AF
		lockAEandAWB();
        lockAF();
        
        // Initialize stitcher parameters
        int status = this.initializeStitcher(m_PanoramaDirection); 
		
        // allocate still image buffer to store thumbnail
        this.allocateThumbnailBuffers(m_PanoramaDirection+m_AppDeviceRotation);
        // Needs the bitmap from allocateThumbnailBuffers. The UI receives its width, its height
        // and the shrink ratio from InitParam.
        sendMessage(m_SelfiePanoramaUI, 10051, m_PreviewImage.getWidth(),m_PreviewImage.getHeight(), m_InitParam.preview_shrink_ratio);
        
        // start stitcher
        m_IsStitcherAvaliable = true;
        status = m_SelfiePanoramaStitcher.start();
        if(status != 0){
        	LOG.E(TAG, "SelfiePanoramaStitcher - start(), error: " +String.format("0x%x",status));
        	throw new RuntimeException("SelfiePanoramaStitcher - start() failed");
        }
        
        // set current direction first and save to previous direction
        m_CurrentDirection[0] = m_InitParam.direction;
        m_PreviousDirection = m_InitParam.direction;

        LOG.W(TAG, "Save each frame: false, Save each captured image: false, Manual adjust parameters: false");
        
		return true;
	}
	
	/**
	 * Feeds one preview frame to the stitcher under m_SyncObj. It reacts to the returned status,
	 * sends guidance positions to the UI, refreshes the left and right counts, and takes the frame
	 * when the stitcher returned an image index of 0 or more and the quota allows it. Any non-zero
	 * call status throws.
	 */
	public void onPreviewFrame(byte[] yuvData){
		synchronized (m_SyncObj) {
			// Check state
			if(!isSelfiePanoramaCapturing.getValue())
				return;
			if(m_SelfiePanoramaStitcher == null){
				LOG.E(TAG, "onPreviewFrame() - SelfiePanoramaStitcher is null");
				return;
			}
			
			if( null == m_PreviewImage || m_PreviewImage.isRecycled()) {
				LOG.E(TAG, "Error: Bitmap for thumbnail is null");
				return;
			}
			
			// get preview data and send to stitcher
			int status = 0;
			if(m_IsStitcherAvaliable == true && isSelfiePanoramaCapturing.getValue()){

				m_PreviewFrameIndex ++;
				// attachPreview fills the image index, motion data and status outputs and draws
				// into the thumbnail. A negative m_ImageIndex means the frame is not a capture
				// candidate.
				status = m_SelfiePanoramaStitcher.attachPreview(yuvData, 0, m_ImageIndex, m_MotionData, m_Status, m_PreviewImage);
		        if(status != 0){
		        	LOG.E(TAG, "SelfiePanoramaStitcher - attachPreview(), error: " +String.format("0x%x",status));
		        	throw new RuntimeException("SelfiePanoramaStitcher - attachPreview() failed");
		        }
		        if(m_Status[0] != 0){
		        	String message = SelfiePanoramaStitcher.stitchingMessage(m_Status[0]);
		        	// stop capturing when meets the following status
		        	if(m_Status[0] == 10
		        		|| m_Status[0] == 11
		        		|| m_Status[0] == 7)
	        		{
		        		// Statuses 10, 11 and 7 stop the capture at once with saving requested.
		        		// The UI gets 10010 only if stopCapture has not already run, so repeated
		        		// frames do not resend it.
		        		LOG.E(TAG, "SelfiePanoramaStitcher - attachPreview error status: "+m_Status[0]+", Stop capturing, message = "+message);
		        		// only send message one time 
		        		if(!m_IsStopCapturing)
		        			sendMessage(m_SelfiePanoramaUI, 10010, 0,0,m_Status[0]);
		        		stopCapture(true);
		        		return;
	        		}
		        	// too fast
		        	if(m_Status[0] == 5){
		        		// Status 5 must repeat ERROR_MESSAGE_TOO_FAST_COUNT_THRESHOLD times
		        		// without a frame being taken. With the wide threshold of 10, the tenth
		        		// such frame stops the capture.
		        		m_ErrorMessageTooFastCount ++;
		        		LOG.W(TAG, "Too fast error count: "+ m_ErrorMessageTooFastCount);
 		        		if(m_ErrorMessageTooFastCount >= ERROR_MESSAGE_TOO_FAST_COUNT_THRESHOLD){
		        			// only send message one time 
			        		if(!m_IsStopCapturing)
			        			sendMessage(m_SelfiePanoramaUI, 10010, 0,0,m_Status[0]);
			        		stopCapture(true);
			        		return;
		        		}
		        	}
		        	// too far
		        	else if(m_Status[0] == 6){
		        		// Status 6 stops the capture after ERROR_MESSAGE_TOO_FAR_COUNT_THRESHOLD
		        		// counts: 50 for wide and 25 for widest. Any frame with status 0 clears
		        		// this count.
		        		m_ErrorMessageTooFarCount ++;
		        		LOG.W(TAG, "Too far error count: "+ m_ErrorMessageTooFarCount);
 		        		if(m_ErrorMessageTooFarCount >= ERROR_MESSAGE_TOO_FAR_COUNT_THRESHOLD){
		        			// only send message one time 
			        		if(!m_IsStopCapturing)
			        			sendMessage(m_SelfiePanoramaUI, 10010, 0,0,m_Status[0]);
			        		stopCapture(true);
			        		return;
		        		}
		        	}
		        }
		        else {
		        	m_ErrorMessageTooFarCount = 0;
		        }
		        
				// The direction read here decides the axis adjustment below. It becomes
				// m_PreviousDirection at the end of the frame.
				status = m_SelfiePanoramaStitcher.getCurrentDirection(m_CurrentDirection);
		        if(status != 0){
		        	LOG.E(TAG, "SelfiePanoramaStitcher - getCurrentDirection(), error: " +String.format("0x%x",status));
		        	throw new RuntimeException("SelfiePanoramaStitcher - getCurrentDirection() failed");
		        }
		        
		        Point pos = new Point();
		        // Guidance positions are read only when the previous direction is not 0, 1 or 8.
		        // Otherwise pos stays at (0,0) for the quota test below.
		        if ( m_PreviousDirection != 0
		        	&& m_PreviousDirection != 1
		        	&& m_PreviousDirection != 8) {
		        	SelfiePanoramaStitcher.GuidePositions gps = new SelfiePanoramaStitcher.GuidePositions();
			        status = m_SelfiePanoramaStitcher.getGuidancePos(pos, gps);
			        if(status != 0){
			        	LOG.E(TAG, "SelfiePanoramaStitcher - getGuidancePos(), error: " +String.format("0x%x",status));
			        	throw new RuntimeException("SelfiePanoramaStitcher - getGuidancePos() failed");
			        }
			        switch (m_CurrentDirection[0]) {
			        	case 2:
			        	case 3:
			        	case 6: {
			        		// With output_rotation 90 or 270 the sweep runs along x, so the x
			        		// coordinates are shifted. With 0 or 180 the y coordinates are
			        		// shifted.
			        		if (m_InitParam.output_rotation != 0 && m_InitParam.output_rotation != 180) {
			        			pos.x -= m_PreviewCroppingAdjustByAuto;
					        	gps.p[0].x -= m_PreviewCroppingAdjustByAuto;
					        	gps.p[1].x -= m_PreviewCroppingAdjustByAuto;
			        		} else {
			        			pos.y -= m_PreviewCroppingAdjustByAuto;
			        			gps.p[0].y -= m_PreviewCroppingAdjustByAuto;
			        			gps.p[1].y -= m_PreviewCroppingAdjustByAuto;
			        		}
			        		
			        		break;
			        	}
			        	default:
			        		break;
			        }
			        
			        // The first guidance position of the capture becomes the fixed centre for the
			        // left and right quota test.
			        if( m_Center == null ) {
			        	m_Center = new Point(pos.x,pos.y);
			        }
			        
			        Point[] guidePositions = {pos, gps.p[0], gps.p[1]};
			        // The UI receives the current status and three points: the guide position and
			        // the two points from GuidePositions.
			        sendMessage(m_SelfiePanoramaUI, 10060, m_Status[0], 0, guidePositions);
		        }
		        
		        int[] attachnum = new int[]{0,0};
		        status = m_SelfiePanoramaStitcher.getAttachedNum(attachnum);
		        if(status != 0){
		        	LOG.E(TAG, "SelfiePanoramaStitcher - getAttachedNum(), error: " +String.format("0x%x",status));
		        	throw new RuntimeException("SelfiePanoramaStitcher - getAttachedNum() failed");
		        }
		        m_RightAttachNum = attachnum[0];
		        m_LeftAttachNum = attachnum[1];
		        boolean takePictureCondition = true;
		        // For wide and widest, each side may hold number/2 frames by integer division. If
		        // number were 5, once two frames are attached on the left, frames whose pos.x lies
		        // left of m_Center are not taken. The right side works the same way.
		        switch ( MAX_TAKE_PICTURE_NUMBER ) {
		        	case wide:
		        		if ( m_LeftAttachNum >= MAX_TAKE_PICTURE_NUMBER.number/2 && pos.x < m_Center.x ) 
		        			takePictureCondition = false;
		        		else if ( m_RightAttachNum >= MAX_TAKE_PICTURE_NUMBER.number/2 && pos.x > m_Center.x )
		        			takePictureCondition = false;
		        		break;
		        	case widest:
		        		if ( m_LeftAttachNum >= MAX_TAKE_PICTURE_NUMBER.number/2 && pos.x < m_Center.x ) 
		        			takePictureCondition = false;
		        		else if ( m_RightAttachNum >= MAX_TAKE_PICTURE_NUMBER.number/2 && pos.x > m_Center.x )
		        			takePictureCondition = false;
		        		break;
	        		default:
	        			takePictureCondition = true;
		        		break;
		        }
		        // A frame is taken only when the stitcher gave an image index, the total is below
		        // the limit and the side quota allows it. The CaptureInfo and placeholder handle
		        // must be added before onPictureTakenPreview consumes them.
		        if(m_ImageIndex[0] >= 0 && m_TakePictureIndex < MAX_TAKE_PICTURE_NUMBER.number && takePictureCondition == true){
		        	LOG.W(TAG, "takePicture(), TakePictureIndex = "+m_TakePictureIndex);
		        	m_CaptureInfoList.add(new CaptureInfo(m_ImageIndex[0],m_Status[0]));
		        	m_UnStitchedImageHandles.add(new Handle("Selfie panorama unStitched image handle ["+m_TakePictureIndex+"]"));
		        	onShutter(false);
					onPictureTakenPreview(yuvData); 
					// onPictureTakenCommon has already incremented the index. For example, with a
					// limit of 5, the fifth taken frame makes it 5 and stops the capture with
					// saving.
					if(m_TakePictureIndex >= MAX_TAKE_PICTURE_NUMBER.number){
						LOG.W(TAG, "Stop capture due to take picture number reach "+MAX_TAKE_PICTURE_NUMBER.number);
						stopCapture(true);
					}
		        }
		        // Saved for the guidance check on the next frame.
		        m_PreviousDirection = m_CurrentDirection[0];
			}
		}
	}
	
	/**
	 * Used only for the picture started by takePictureForPreviewExif. It caches EXIF tags from the
	 * returned data and finishes the save with 10030.
	 */
	@Override
	public void onPictureTaken(PictureInfo pictureInfo,CameraController cameraController){
		byte[] data = pictureInfo.data;
        // Extract EXIF (if any)
        LOG.W(TAG, "onPictureTaken() - for cache exif");
        cacheExif(data);
        sendMessage(this, 10030, 0, 0, true);
	}
	
	/**
	 * Takes a normal picture with this class as the JPEG callback, so onPictureTaken receives data
	 * that carries current EXIF values.
	 */
	private void takePictureForPreviewExif() {
		LOG.V(TAG, "takePictureForPreviewExif()");
		m_CameraController = getCameraController();
		if(m_CameraController != null){
	        m_CameraController.takePicture(null, null, null, this);
		}
	}
	/**
	 * Handles one taken preview frame. It clears both error counts, bumps the take count, and
	 * copies the frame and motion data into StillImageData. It starts a 10 second stitch timer and
	 * posts 10005. m_JpegIndex advances after the lock is released.
	 */
	public void onPictureTakenPreview(byte[] yuvData){
		LOG.W(TAG, "onPictureTakenPreview() - Preview call-back ["+m_JpegIndex+"]");
		// clear error counts when a frame is taken
		m_ErrorMessageTooFastCount = 0;
		m_ErrorMessageTooFarCount = 0;
		
		synchronized (m_SyncObj) {
		onPictureTakenCommon();
		// Removes the CaptureInfo that onPreviewFrame added just before this call, so index 0 is
		// always the current frame's entry.
		CaptureInfo info = m_CaptureInfoList.remove(0);
		 // Send message to stitch image thread.
		StillImageData stillImageData = new StillImageData(info.m_Index,m_PreviewFrameIndex,yuvData,m_MotionData);
        
		// Start timeout detection
		if (m_TimeoutController != null)
			m_StitchImageTimeoutHandles.add(m_TimeoutController.startTimer("Stitch image["+m_JpegIndex+"]", 10000, m_StitchImageTimeoutCallback, this, 0));
		// The index is copied into a local so the message carries the value for this frame.
		int jpegIndex = m_JpegIndex;
		this.sendAsyncMessage(10005, jpegIndex, 0, stillImageData);
		// Statuses 1, 3 and 12 still send the frame to the stitcher, then stop the capture with
		// saving requested.
		switch(info.m_Status){
			case 1:
			case 3:
			case 12:
				String message = SelfiePanoramaStitcher.stitchingMessage(info.m_Status);
				LOG.W(TAG, "SelfiePanoramaStitcher -  error status: "+message+", Stop capture");
				stopCapture(true);
				break;
			default:
				break;
		}
		}
		
		m_JpegIndex ++;
	}
	
	/**
	 * Stops the capture when the limit was already reached, then counts this frame. onPreviewFrame
	 * checks the limit only before taking a frame.
	 */
	private void onPictureTakenCommon(){
		LOG.V(TAG, "onPictureTakenCommon()");
		if(m_TakePictureIndex >= MAX_TAKE_PICTURE_NUMBER.number)
			stopCapture(true);
		m_TakePictureIndex++;
	}
	
	/**
	 * Runs once per capture, because m_IsStopCapturing is cleared only by resetParamsState. It
	 * releases the focus, exposure and white-balance locks before onStopCapture finishes the
	 * stitch.
	 */
	private boolean stopCapture(boolean needSaveImage){
		if(m_IsStopCapturing) {
			return false;
		}
		LOG.V(TAG, "stopCapture()");
		m_IsStopCapturing = true;
		unlockAF();
		unlockAEandAWB();
		// Saving is requested only when at least one frame has been stitched. A stop before any
		// stitch discards the capture.
		onStopCapture(!m_IsImageStitched ? false: needSaveImage);
		return true;
	}
	
	/**
	 * While capturing, it reports the failure, ends the take-picture operation and resets state,
	 * then throws. After the capture has stopped, the timeout is ignored.
	 */
	private void onJpegCallbackTimeout(int jpegIndex){
		LOG.E(TAG, "onJpegCallbackTimeout("+jpegIndex+")");
		if (isSelfiePanoramaCapturing.getValue()) {
			this.onTakingPictureFailed(m_CaptureHandle);
			throw new RuntimeException("Jpeg Callback ["+jpegIndex+"] Timeout");
		} else {
			LOG.W(TAG, "onJpegCallbackTimeout() - capture is stop, ignore timeout");
			return;
		}
	}
	
	// Play click sound if the sound is needed
    @Override
    public void onShutter(boolean bCaptureReject) {
    	// Each taken frame gets the next shutter index, starting at 0 after resetParamsState.
    	onShutter(m_ShutterIndex);
    	m_ShutterIndex++;
    }

    /**
     * Raises selfiePanoramaShutterEvent for every frame. When shutter sound is needed and a
     * self-timer interval is set, frame 0 is silent and every later frame clicks. With no
     * self-timer, every frame clicks.
     */
    private void onShutter(int shutterIndex)
    {
        LOG.V(TAG, "onShutter() - callback [", shutterIndex, "]");
        selfiePanoramaShutterEvent.raise(this, null);

        // With a self-timer set, no sound is played for the first shutter
        if(getCameraThread().isShutterSoundNeeded() && !getCameraActivity().getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).equals(Duration.ZERO)) {
			if(shutterIndex != 0) {
			 playShutterSound();
			}
        }
        else if (getCameraThread().isShutterSoundNeeded() && getCameraActivity().getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).equals(Duration.ZERO)) {
			playShutterSound();
    	}
    }
    
    /**
     * FeatureConfig.forceSutterSound decides whether playback asks for audio focus.
     */
    public final void playShutterSound() {
    	if(!FeatureConfig.forceSutterSound()) {
			playShutterSound(false);
		} else {
			playShutterSound(true);
		} 
	}
	
	/**
	 * Plays the sound loaded in enter. If there is no audio manager or no loaded sound, it only
	 * logs an error.
	 */
	public final void playShutterSound(boolean requestAudioFocus) {
		if (m_AudioManager != null) {
			if(m_ShutterSoundHandle != null)
			{
				m_AudioManager.playInMemorySound(m_ShutterSoundHandle, 0, requestAudioFocus);
			}
			else
			{
				LOG.E(TAG, "playShutterSound() - No shutter sound ID");
			}
		} else {
			LOG.E(TAG, "playShutterSound() - No IAudioManager interface");
		}
	}
	
	/**
	 * Returns every per-capture field to its starting value. A live stitcher is finished and
	 * dropped and the preview handler removed; an IllegalArgumentException from removal is only
	 * printed. Both locks are released. Callers include enter, startCapture, onImageSaved and the
	 * failure path.
	 */
	private void resetParamsState(){
		LOG.V(TAG, "resetParamsState()");
		if(m_SelfiePanoramaStitcher != null){
			m_IsStitcherAvaliable = false;
			m_SelfiePanoramaStitcher.finish();
			m_SelfiePanoramaStitcher = null;
			try {
				unRegisterPreviewCallback();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		unlockAF();
		unlockAEandAWB();
		m_Center = null;
		m_LeftAttachNum = 0;
		m_RightAttachNum = 0;
		m_ErrorMessageTooFastCount = 0;
		m_ErrorMessageTooFarCount = 0;
		m_TakePictureIndex = 0;
		m_ShutterIndex = 0;
		m_JpegIndex = 0;
		// -1 so the first attached frame becomes index 0 after the pre-increment in
		// onPreviewFrame.
		m_PreviewFrameIndex = -1;
		m_ExifTags.clear();
		m_JpegTimeoutTimerHandles.clear();
		m_StitchImageTimeoutHandles.clear();
	    m_CaptureInfoList.clear();
		m_UnStitchedImageHandles.clear();
		m_InitParam = null;
		
		m_CompleteCaptureTimeoutHandle = null;
		m_ImageSavedPath = null;
		m_IsNeedToStopCapturing = false;
		m_IsProcessingSavePhoto = false;
		m_IsStopCapturing = false;
		m_IsImageStitched = false;
		// The default sweep value, which initializeStitcher maps to the portrait branch.
		m_PanoramaDirection = 7;
	}
	
	/**
	 * ExifInterface reads tags from a file path, so the picture bytes are written to a temporary
	 * file first. The listed tags are copied, and the file is closed and deleted in finally. Null
	 * data is ignored, and any failure is logged with the cache left partial.
	 */
	private void cacheExif(byte[] data) {
		if (data != null) {
	        LOG.V(TAG, "cacheExif()");
	        // Cache first frame's exif tags in memory
	        File tempFile = null;
	        FileOutputStream openedTempOutputStream = null;
	        try {
	            // Create interface to temporary file
	            tempFile = File.createTempFile(".camera_temp_exif", null);
	            FileOutputStream tempOutputStream = openedTempOutputStream = new FileOutputStream(tempFile);

	            // Save first frame data to temporary file
	            tempOutputStream.write(data);

	            // Load exif interface from temporary file
	            ExifInterface exif = new ExifInterface(tempFile.getAbsolutePath());

	            // Cache exif tags
	            final String[] sTagsToCopy = new String[]{
            		ExifInterface.TAG_DATETIME,
            		ExifInterface.TAG_FOCAL_LENGTH,
            		ExifInterface.TAG_GPS_ALTITUDE,
            		ExifInterface.TAG_GPS_ALTITUDE_REF,
            		ExifInterface.TAG_GPS_LATITUDE,
            		ExifInterface.TAG_GPS_LATITUDE_REF,
            		ExifInterface.TAG_GPS_LONGITUDE,
            		ExifInterface.TAG_GPS_LONGITUDE_REF,
            		ExifInterface.TAG_GPS_PROCESSING_METHOD,
            		ExifInterface.TAG_GPS_DATESTAMP,
            		ExifInterface.TAG_GPS_TIMESTAMP,
            		ExifInterface.TAG_MAKE,
            		ExifInterface.TAG_MODEL,
            		ExifInterface.TAG_WHITE_BALANCE,
            		ExifInterface.TAG_FLASH,
            		ExifInterface.TAG_ORIENTATION};
	            if(m_ExifTags == null)
	            	m_ExifTags = new Hashtable<String, String>();
	            
	            // Only tags present in the picture are stored. A Hashtable cannot hold null
	            // values, so absent tags are skipped.
	            for(String tag : sTagsToCopy) {
	                String value = exif.getAttribute(tag);
	                if(value != null)
	                    m_ExifTags.put(tag, value);
	            }
	                
	        }
	        catch(Throwable ex) {
	            LOG.E(TAG, "Cannot extract EXIF from first frame", ex);
	        }
	        finally {
	            FileUtility.closeSilently(openedTempOutputStream);
	            if(tempFile != null)
	                tempFile.delete();
	        }
		}
	}

	/**
	 * Chooses stitch tuning per capture type. Overlap and distortion levels come from
	 * FeatureConfig. widest allows a larger tilt error (60 against 40) and stops sooner on
	 * repeated too-fast or too-far frames (8 and 25 against 10 and 50). Any other type throws.
	 */
	private void initializeCaptureTypeParams(SelfiePanoramaCaptureType captureType) {
			switch (captureType) {
				case wide:
					m_ShootToShootDistance = FeatureConfig.getSelfiePanoramaWideOverlapLevel();
					m_DistortionCorrectionLevel = FeatureConfig.getSelfiePanoramaWideFishEyeLevel();
					
					m_TooFastWarningThreshold = 100;
					m_TiltErrorThreshold = 40;
					ERROR_MESSAGE_TOO_FAST_COUNT_THRESHOLD = 10;
					ERROR_MESSAGE_TOO_FAR_COUNT_THRESHOLD = 50;
					
					break;
				case widest:
					m_ShootToShootDistance = FeatureConfig.getSelfiePanoramaWidestOverlapLevel();
					m_DistortionCorrectionLevel = FeatureConfig.getSelfiePanoramaWidestFishEyeLevel(); 
					
					m_TooFastWarningThreshold = 100;
					m_TiltErrorThreshold = 60;
					ERROR_MESSAGE_TOO_FAST_COUNT_THRESHOLD = 8;
					ERROR_MESSAGE_TOO_FAR_COUNT_THRESHOLD = 25;
					break;
				default:
					LOG.E(TAG, "CaptureType not support");
					throw new RuntimeException("SelfiePanorama - Capture type not support");
			}
			
			// Both capture types end with the same far threshold and tilt warning threshold.
			m_FarThreshold = 100;
			m_TiltWarningThreshold = 10;
	}
	
	/**
	 * Resets only the far and tilt warning values, whatever type is passed.
	 */
	private void initializeCaptureTypeParamsForDebug(SelfiePanoramaCaptureType captureType) {
		m_FarThreshold = 100;
		m_TiltWarningThreshold = 10;
	}
	
	/**
	 * Builds the stitcher once, because it returns 0 if one already exists. It fills InitParam
	 * from preview size, angle of view, tuning fields and sensor orientation. It sizes and caps
	 * the output and thumbnail, then initializes and configures the stitcher. Any failing status
	 * throws.
	 */
	private int initializeStitcher(int panoramaDirection){
		if( this.m_SelfiePanoramaStitcher != null ) // Initialized.
			return 0;
		
		ICaptureResolutionManager resolutionManager= getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
         
		// Get display size and camera size
		m_CameraPreviewWidth = getCameraThread().previewSize.getValue().width;
		m_CameraPreviewHeight = getCameraThread().previewSize.getValue().height;
		m_CameraPictureWidth = resolutionManager.photoResolution.getValue().getWidth();
		m_CameraPictureHeight = resolutionManager.photoResolution.getValue().getHeight();
		
		LOG.V(TAG, "initializeStitcher() - Preview size = "+String.valueOf(getCameraThread().previewSize.getValue())+", Picture size"+String.valueOf(resolutionManager.photoResolution.getValue()));
		// In a portrait-locked activity the screen's actual height is used as the display width,
		// because the activity runs in portrait.
		if(getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			m_DisplayWidth = ScreenResolution.CURRENT.actualHeight;
			m_DisplayHeight = ScreenResolution.CURRENT.actualWidth;
		}
		else {
			m_DisplayWidth = ScreenResolution.CURRENT.actualWidth;
			m_DisplayHeight = ScreenResolution.CURRENT.actualHeight;
		}
		int[] buff_size = new int[1];
		m_AngleOfViewDegree = calcAngleOfViewDegree();
		this.m_SelfiePanoramaStitcher = new SelfiePanoramaStitcher();
		this.m_InitParam = new SelfiePanoramaStitcher.InitParam();

		this.m_InitParam.algo_deform_correct = 1;
		LOG.V(TAG,"Selfie Panorama capture mode: "+ MAX_TAKE_PICTURE_NUMBER.number + " input");
		this.m_InitParam.format = FORMAT;
		this.m_InitParam.use_threshold = m_ShootToShootDistance;
		LOG.V(TAG,"SelfiePanorama_threshold: "+"Overlap region = "+m_InitParam.use_threshold);
		this.m_InitParam.distortion_correction_level = m_DistortionCorrectionLevel;
		LOG.V(TAG,"SelfiePanorama_threshold: "+"FishEye level = "+m_InitParam.distortion_correction_level);
		this.m_InitParam.mode = m_Mode;
		this.m_InitParam.preview_width = m_CameraPreviewWidth;
		this.m_InitParam.preview_height = m_CameraPreviewHeight;
		// Still size is set to the preview size because the frames that get stitched are preview
		// frames, not full-resolution pictures.
		this.m_InitParam.still_width = m_CameraPreviewWidth;
		this.m_InitParam.still_height = m_CameraPreviewHeight;
		this.m_InitParam.angle_of_view_degree = m_AngleOfViewDegree;
		this.m_InitParam.far_threshold = m_FarThreshold;
		LOG.V(TAG,"SelfiePanorama_threshold: "+"Far threshold = "+m_InitParam.far_threshold);
		LOG.V(TAG,"SelfiePanorama_threshold: "+"Too fast warning count threshold = "+ERROR_MESSAGE_TOO_FAST_COUNT_THRESHOLD);
		LOG.V(TAG,"SelfiePanorama_threshold: "+"Too far warning count threshold = "+ERROR_MESSAGE_TOO_FAR_COUNT_THRESHOLD);
		
		// Sensor orientation relative to the current screen rotation
		Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo( Camera.CameraInfo.CAMERA_FACING_BACK, info);
        // Sensor orientation is rebased to the current screen rotation. For example, a sensor at
        // 90 with a surface at 90 degrees gives an offset of 270 and an orientation of
        // (90+270)%360 = 0. A sensor at 270 with a surface at 0 gives 270.
        int UI_OFFSET_CW = (360-UIRotation.SCREEN_ROTATION.getSurfaceDegrees());
		int orientation = (info.orientation+UI_OFFSET_CW) % 360;
        updateDeviceRotation(); 
		switch(panoramaDirection){
			// landscape
			case 6:
				LOG.V(TAG,"Capture in Landscape");
				this.m_InitParam.direction = 6;
				// Landscape sweep: the canvas runs along the frame width. A 1280x720 preview gives
				// a 12800x720 destination and a 12800x720 thumbnail before calcImageSize.
				this.m_InitParam.dst_img_width = this.m_InitParam.still_width*m_PreviewCroppingRatio;
				this.m_InitParam.dst_img_height = this.m_InitParam.still_height;
				this.m_InitParam.preview_img_width = this.m_InitParam.preview_width*m_PreviewCroppingRatio;
				this.m_InitParam.preview_img_height = this.m_InitParam.preview_height;
				// Integer division, floored at 1. A 12800-wide thumbnail on a 1080-pixel display
				// height gives 12800/1080 = 11, minus 1 = 10.
				this.m_InitParam.preview_shrink_ratio = Math.max((m_InitParam.preview_img_width / m_DisplayHeight) -1 ,1);
				
				switch(orientation){
					case 270 : {
						this.m_InitParam.output_rotation = 180;
						break;
					}
					default : {
						this.m_InitParam.output_rotation = 0;
						break;
					}
				}
				
				break;
			
			case APP_DIRECTION_PORTRAIT:
			default:
			{
				LOG.V(TAG,"Capture in Portrait");
				this.m_InitParam.direction = 7;
				// Portrait sweep: width and height are swapped, so a 1280x720 preview gives a
				// 7200x1280 canvas. Output rotation is 270 for an orientation of 270 and 90
				// otherwise.
				this.m_InitParam.dst_img_width = this.m_InitParam.still_height*m_PreviewCroppingRatio;
				this.m_InitParam.dst_img_height = this.m_InitParam.still_width;
				this.m_InitParam.preview_img_width = this.m_InitParam.preview_height*m_PreviewCroppingRatio;
				this.m_InitParam.preview_img_height = this.m_InitParam.preview_width;
				// For example, 7200/1080 = 6, minus 1 = 5. A thumbnail narrower than twice the
				// display width gets a ratio of 1.
				this.m_InitParam.preview_shrink_ratio = Math.max((m_InitParam.preview_img_width / m_DisplayWidth) - 1,1);
				
				switch(orientation){
					case 270 : {
						this.m_InitParam.output_rotation = 270;
						break;
					}
					default : {
						this.m_InitParam.output_rotation = 90;
						break;
					}
				}

				break;
			}
		}
		// Flip output rotation when the sensor orientation is 0 or 180 degrees
		if(orientation == 0 || orientation == 180){
			// Adds half a turn. For example, 90 becomes 270, and 270 becomes (270+180)%360 = 90.
			this.m_InitParam.output_rotation = (this.m_InitParam.output_rotation + 180) % 360 ;
		}

		// calcImageSize may change the sizes in InitParam, so the caps below are applied to its
		// results.
		SelfiePanoramaStitcher.calcImageSize(m_InitParam, 300.0);
		
		// Limit output size to MAX_DST_IMG_WIDTH and shrink preview accordingly
		if (MAX_DST_IMG_WIDTH < m_InitParam.dst_img_width) {
			// For example, a 16000-wide canvas gives a ratio of 15000/16000 = 0.9375. The canvas
			// becomes 15000 and a 16000-wide thumbnail becomes 15000.
			float shrink_ratio = (float)MAX_DST_IMG_WIDTH/m_InitParam.dst_img_width;
			m_InitParam.dst_img_width = MAX_DST_IMG_WIDTH;
			m_InitParam.preview_img_width = (int)(m_InitParam.preview_img_width*shrink_ratio); 
		}

		if (MAX_DST_IMG_WIDTH < m_InitParam.dst_img_height) {
			float shrink_ratio = (float)MAX_DST_IMG_WIDTH/m_InitParam.dst_img_height;
			m_InitParam.dst_img_height = MAX_DST_IMG_WIDTH;
			m_InitParam.preview_img_height = (int)(m_InitParam.preview_img_height*shrink_ratio);
		}

		//Must align 2
		m_InitParam.preview_img_width &= ~0x1;
		// Clearing bit 0 rounds each thumbnail dimension down to an even number, so 1081 becomes
		// 1080.
		m_InitParam.preview_img_height &= ~0x1;

		
		int status = 0;
		status = this.m_SelfiePanoramaStitcher.initialize(this.m_InitParam, buff_size);
		if(status != 0){
        	LOG.E(TAG, "SelfiePanoramaStitcher - initialize(), error: "+String.format("0x%x",status));
        	throw new RuntimeException("SelfiePanoramaStitcher - initialize() failed");
        }
		else {
			LOG.V(TAG, "Selfie Panorama version: "+SelfiePanoramaStitcher.getVersion());
			// These setters run only after initialize succeeded. The tilt thresholds are passed as
			// the stitcher's too-far error and warning values.
			m_SelfiePanoramaStitcher.setMotionlessThreshold(m_MotionlessThreshold);
			m_SelfiePanoramaStitcher.setUseSensorThreshold(m_UseSensorThreshold);
			m_SelfiePanoramaStitcher.setTooFastWarningThreshold(m_TooFastWarningThreshold);
			m_SelfiePanoramaStitcher.setTooFarErrorThreshold(m_TiltErrorThreshold);
			m_SelfiePanoramaStitcher.setTooFarWarningThreshold(m_TiltWarningThreshold);
			LOG.V(TAG,"SelfiePanorama_threshold: "+"Fast warning threshold = "+m_TooFastWarningThreshold);
			LOG.V(TAG,"SelfiePanorama_threshold: "+"Tilt error threshold = "+m_TiltErrorThreshold);
			LOG.V(TAG,"SelfiePanorama_threshold: "+"Tilt warning threshold = "+m_TiltWarningThreshold);
			// Sensor assist is configured with m_UseImage and 0, and brightness correction is
			// switched on with 1. Either call failing throws.
			status = m_SelfiePanoramaStitcher.setUseSensorAssist(m_UseImage, 0);
			if(status != 0){
	        	LOG.E(TAG, "SelfiePanoramaStitcher - setUseSensorAssist(), error: "+String.format("0x%x",status));
	        	throw new RuntimeException("SelfiePanoramaStitcher - setUseSensorAssist() failed");
	        }
			
			// Enable engine AWB compensation
			status = m_SelfiePanoramaStitcher.setBrightnessCorrection(1);
			if(status != 0){
	        	LOG.E(TAG, "SelfiePanoramaStitcher - setBrightnessCorrection(), error: "+String.format("0x%x",status));
	        	throw new RuntimeException("SelfiePanoramaStitcher - setBrightnessCorrection() failed");
	        }
			LOG.V(TAG,"initializeStitcher() - AWB compensation is enabled = " + m_UseEngineAWBCompensation);
		}
		if(m_CameraSettings != null){
	        // The mirror flag keeps its old value when there are no camera settings.
	        if(m_CameraSettings.isSaveMirrorImageEnabled.getValue())
	        	m_SaveMirrorImage = 1;
	        else
	        	m_SaveMirrorImage = 0;
		}
        
		// Every failing status throws above, so this is 0 whenever it returns.
		return status;
	}
	
	/**
	 * Replaces the thumbnail with a fresh ARGB_8888 bitmap of the size chosen in
	 * initializeStitcher, then shares it with the UI as 10050. The direction argument does not
	 * affect the size.
	 */
	private void allocateThumbnailBuffers(int direction) {
		if (m_PreviewImage != null) {
			m_PreviewImage.recycle();
			m_PreviewImage = null;
		}
		if (m_PreviewImage == null) {
			m_PreviewImage = Bitmap.createBitmap(m_InitParam.preview_img_width, m_InitParam.preview_img_height, Bitmap.Config.ARGB_8888);
		}
		sendMessage(m_SelfiePanoramaUI, 10050, 0, 0, m_PreviewImage);
	}
	
	/**
	 * Saves a panorama that is already written to disk. The target path comes from the media info
	 * set in onImageSaved, and onSaveMediaToFile only adds the cached EXIF tags to that file.
	 */
	private class SaveSelfiePanoramaImageTask extends SaveImageTask {
	    //============================================================================================================
	    // Private Members
	    //============================================================================================================
		private final UIRotation uiRotation;
		private final Hashtable<String, String> exifTags;
		
	    //============================================================================================================
	    // Constructor
	    //============================================================================================================
		public SaveSelfiePanoramaImageTask(CaptureHandle captureHandle, Hashtable<String, String> exifTags, UIRotation rotation, int deviceOrientationDegrees)
	    {
			super(SelfiePanoramaController.this.getCameraThread());
			this.captureHandle = captureHandle;
			// The panorama already sits at the path chosen in onImageStitched, so the base task
			// must not rename it.
			this.preventFileNameConflict = false;
			this.uiRotation = rotation;
			this.exifTags = exifTags;
			this.orientation = deviceOrientationDegrees;
	    }

	    //============================================================================================================
	    // Override Methods
	    //============================================================================================================
		@Override
		protected boolean onSaveMediaToFile(Path filePath) {
			
			// Check EXIF tags
	        if(this.exifTags == null || this.exifTags.isEmpty())
	            return true;

	        // Insert EXIF tags
	        try {
	            // Every cached tag is copied unchanged except orientation. A task with no tags
	            // returns success without opening the file, and an IOException is logged while
	            // still reporting success.
	            ExifInterface exif = new ExifInterface(filePath.getFullPath());
	            for(Map.Entry<String, String> tagEntry : this.exifTags.entrySet()) {
	            	// The orientation tag follows the capture rotation rather than the donor
	            	// picture. Portrait gives normal, InverseLandscape gives rotate 270,
	            	// InversePortrait gives rotate 180, and any other rotation gives rotate 90.
	            	// The inherited orientation field is updated to match.
	            	if(tagEntry.getKey().equals(ExifInterface.TAG_ORIENTATION)){
	            		if(tagEntry.getValue() != null){
	            			int orientationTag = 1;
		            		if(uiRotation.equals(UIRotation.Portrait)){
		            			orientation = 0;
		            			orientationTag = ExifInterface.ORIENTATION_NORMAL;
		            		}
		            		else if(uiRotation.equals(UIRotation.InverseLandscape)){
		            			orientation = 270;
		            			orientationTag =  ExifInterface.ORIENTATION_ROTATE_270;
		            		}
		            		else if(uiRotation.equals(UIRotation.InversePortrait)){
		            			orientation = 180;
		            			orientationTag =  ExifInterface.ORIENTATION_ROTATE_180;
		            		}
		            		else {
		            			orientation = 90;
		            			orientationTag = ExifInterface.ORIENTATION_ROTATE_90;
		            		}
		            		LOG.V(TAG, "onSaveMediaToFile() - orientation: "+orientation);
		            		exif.setAttribute(tagEntry.getKey(),Integer.toString(orientationTag));
	            		}
	            	}
	            	else{
	            		exif.setAttribute(tagEntry.getKey(), tagEntry.getValue());
	            	}
	            }
	            exif.saveAttributes();
	            
	        } catch(IOException ex) {
	            LOG.E(TAG, "Cannot insert EXIF tag", ex);
	        }
	        
			// Done
			return true;
			
		}
		@Override
		protected Path getAvailableFileName() throws IOException {
			// Returns the path set through setFilePathToMediaInfo, so the task saves to the
			// existing file.
			return this.getSavedMediaInfo().filePath;
		}
	}
	
	/**
	 * Estimates the diagonal field of view from the camera's horizontal and vertical angles,
	 * scales it for 16:9 sensors, and falls back to the default outside 20 to 120 degrees.
	 */
	private double calcAngleOfViewDegree(){
		
		float horizonalViewAngle = getCameraController().getHorizontalViewAngle();
		float verticalViewAngle = getCameraController().getVerticalViewAngle();
		
		LOG.V(TAG, "calcAngleOfViewDegree() - " +
				"Model: "+Build.MODEL+
				", Horizontal view angle: "+horizonalViewAngle+
				", Vertical view angle: "+verticalViewAngle);
		
		// For example, 60 by 33.75 degrees gives sqrt(3600 + 1139.06) = 68.84.
		double angleOfView = Math.sqrt(horizonalViewAngle*horizonalViewAngle+ verticalViewAngle*verticalViewAngle);

		// Scale the diagonal angle when the view angles are 16:9
		if( Math.abs(horizonalViewAngle/16 -  verticalViewAngle/9) < 0.1 ) {
			// Applied when horizontal/16 and vertical/9 differ by less than 0.1, so 60 and 33.75
			// both give 3.75. The factor 15/sqrt(337) = 0.817 turns 68.84 into about 56.25.
			angleOfView = angleOfView*(Math.sqrt(225)/Math.sqrt(337));
		}
		
		// Fall back to DEFAULT_VALUE_ANGLE_OF_VIEW_DEGREE when out of range
		if(angleOfView < 20 || 120 < angleOfView){
			angleOfView = DEFAULT_VALUE_ANGLE_OF_VIEW_DEGREE;
		}
		
		return angleOfView;
	}
	
	/**
	 * Assigns 7 for every rotation, which initializeStitcher treats as a portrait sweep. Only the
	 * log level differs between the branches.
	 */
	private void setPanoramaDirection(UIRotation captureRotation){
		if(captureRotation.isPortrait()){
			m_PanoramaDirection = 7;
			LOG.V(TAG, "setPanoramaDirection() - Portrait capturing");
		}
		else {
			m_PanoramaDirection = 7;
			LOG.W(TAG, "setPanoramaDirection() - Portrait capturing");
		}
	}
	
	public void updateDeviceRotation(){
        // Maps the activity's configuration orientation to APP_DIRECTION_PORTRAIT or
        // APP_DIRECTION_LANDSCAPE.
        m_AppDeviceRotation = (getCameraActivity().getProperty(HTCCamera.PROPERTY_CONFIGURATION_ORIENTATION) == Configuration.ORIENTATION_PORTRAIT ) ? APP_DIRECTION_PORTRAIT : APP_DIRECTION_LANDSCAPE;
	}
	
	/**
	 * One taken frame queued for stitching. The frame and motion data are copied into ByteBuffers
	 * that stitchImage frees after use, so later preview callbacks cannot change them.
	 */
	private class StillImageData{
		public int m_Index;
		public int m_PreviewIndex;
		public ByteBuffer m_Image;
		public ByteBuffer m_MotionData;
		public byte[] m_JpegData;
		
		StillImageData(int image_id, int preview_count, byte[] still_image, byte[] motion_data){
			m_Index = image_id;
			m_PreviewIndex = preview_count;
			// The copies are made while the preview callback is still running. m_MotionData is
			// shared and refilled on each frame, so it must be copied here.
			m_Image = createByteBuffer(still_image);
			m_MotionData = createByteBuffer(motion_data);
			m_JpegData = still_image;
		}
	}
	
	/**
	 * Copies src into a native-order buffer from Memory and rewinds it to position 0 so the reader
	 * starts at the first byte. stitchImage releases the buffer through Memory.freeBytebuffer.
	 */
	private ByteBuffer createByteBuffer(byte[] src) {
		ByteBuffer byteBuffer = Memory.allocateBytebuffer(src.length);
		byteBuffer.order(ByteOrder.nativeOrder());  
		((Buffer) byteBuffer).position(0);  
		byteBuffer.put(src);
		((Buffer) byteBuffer).position(0);
		return byteBuffer;
	}
	
	/**
	 * The stitcher's image index and status for one taken frame, passed from onPreviewFrame to
	 * onPictureTakenPreview.
	 */
	class CaptureInfo{
		public int m_Index;
		public int m_Status;
		public CaptureInfo(int idx, int status){
			m_Index = idx;
			m_Status = status;
		}
	}
	
	/**
	 * Runs for async message 10005. It attaches one copied frame to the stitcher, marks that
	 * something was stitched and posts 10006. It then drops one waiting placeholder and the oldest
	 * stitch timer, sends the UI updated counts and the thumbnail clip rectangle, and frees both
	 * buffers.
	 */
	private void stitchImage(StillImageData stillImageData, int jpegIndex) {

		if(m_SelfiePanoramaStitcher == null){
			LOG.E(TAG, "stitchImage() - SelfiePanoramaStitcher is null.");
			return;
		}
		LOG.V(TAG, "stitchImage() - use preview frame");
			
		int status = 0;
		// The index passed is the one attachPreview reported when the frame was taken.
		status = m_SelfiePanoramaStitcher.attachStillImageRaw(stillImageData.m_Image, stillImageData.m_Index, stillImageData.m_MotionData);
		if(status != 0){
			LOG.E(TAG, "SelfiePanoramaStitcher - attachStillImageRaw(), error: "+String.format("0x%x",status));
			throw new RuntimeException("SelfiePanoramaStitcher attachStillImageRaw() error");
		}
		// Setting this flag means a later stopCapture keeps its save request instead of turning it
		// into a discard.
		m_IsImageStitched = true;
		// Send message to save image task
		this.sendAsyncMessage(10006, jpegIndex, 0, true);
		// The 10006 above is posted before the placeholder is removed. If a stop request arrives
		// in between, onStopCapture sees a waiting frame and leaves the finish to this 10006.
		if (!m_UnStitchedImageHandles.isEmpty())
			m_UnStitchedImageHandles.remove(0);

		if (m_TimeoutController != null && !m_StitchImageTimeoutHandles.isEmpty())
			m_TimeoutController.stopTimer(m_StitchImageTimeoutHandles.remove(0));
		
		int[] attachnum = new int[]{0,0};
		status = m_SelfiePanoramaStitcher.getAttachedNum(attachnum);
		if(status != 0){
			LOG.E(TAG, "SelfiePanoramaStitcher - getAttachedNum(), error: "+String.format("0x%x",status));
			throw new RuntimeException("SelfiePanoramaStitcher - getAttachedNum() failed");
		}

		// clear current preview and update captured thumbnail
		Rect previewThumbnailClipRect = new Rect();
		status = m_SelfiePanoramaStitcher.getPreviewClippingRect(previewThumbnailClipRect);
		if(status != 0){
			LOG.E(TAG, "SelfiePanoramaStitcher - getPreviewClippingRect(), error: "+String.format("0x%x",status));
			throw new RuntimeException("SelfiePanoramaStitcher - getPreviewClippingRect() failed");
		}
		
		// arg1 is the right count and arg2 the left count, in getAttachedNum's slot order, with
		// the thumbnail clip rectangle as the payload.
		sendMessage(m_SelfiePanoramaUI, 10052, attachnum[0],attachnum[1],previewThumbnailClipRect);
		
		
		// This method owns the buffers built by createByteBuffer and frees them after the stitcher
		// has consumed them.
		Memory.freeBytebuffer(stillImageData.m_Image);
		Memory.freeBytebuffer(stillImageData.m_MotionData);
	}
	
	/**
	 * Reports the capture as failed with InvalidState, ends the take-picture operation and tears
	 * down the capture.
	 */
	private void onTakingPictureFailed(CaptureHandle captureHandle)
	{
		LOG.W(TAG, "onTakingPictureFailed()");
		CameraThread cameraThread = getCameraThread();
		cameraThread.captureFailedEvent.raise(this, new CaptureEventArgs(captureHandle, CaptureFailedReason.InvalidState));
		cameraThread.endTakePicture(captureHandle);
		resetParamsState();
	}
	
	//========================================================================================
    // Property Callbacks and Event Handlers
    //========================================================================================
    private void setupPropertyChangedCallbacks()
    {
        this.getCameraThread().cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>() {
			@Override
			public void onPropertyChanged(Property<CameraType> key, PropertyChangedEventArgs<CameraType> e) {
				if (e.newValue == CameraType.Front) {
				}
			}
		});
        
        
    }
    
    /**
     * Before the preview starts with this mode active on the front camera in photo mode, it
     * applies the panorama scene and tells the caller that parameters changed.
     */
    private void setupEventHandlers()
    {
        // Register handler for preparingParamsBeforePreviewStartEvent event (for scene setting)
        this.getCameraThread().preparingParamsBeforePreviewStartEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>()
        {
            @Override
            public void onEventReceived(Event<CameraParamsSetupEventArgs> event, Object sender, CameraParamsSetupEventArgs e)
            {
                if(isSelfiePanoramaActive.getValue() && getCameraType() == CameraType.Front && getCameraMode() == CameraMode.Photo )
                {
                    setupParamsBeforeStartingPreview(e.cameraController);
                    e.notifyParameterChanged();
                }
            }
        });
    }
    //========================================================================================
    // Camera Methods
	//========================================================================================
    private void setupParamsBeforeStartingPreview(CameraController cameraController)
    {
        // Returns after logging when the camera is not in photo mode. Otherwise it sets the
        // panorama scene through the scene controller when one exists.
        LOG.V(TAG, "setupParamsBeforeStartingPreview()");
        if(getCameraMode() != CameraMode.Photo)
        {
            LOG.E(TAG, "setupParamsBeforeStartingPreview() - Current camera mode is " + getCameraMode());
            return;
        }

        // Set scene
        if(m_SceneController != null)
            m_SceneController.setScene("panorama", true);
        else
        	LOG.E(TAG, "SceneController is null, can not set SelfiePanorama scene");
    }

    /**
     * Entry point from the capture pipeline. It keeps the capture handle and controller that later
     * steps end or report on, then starts the sweep. It returns false only when the mode is
     * inactive.
     */
    @Override
    public boolean takePicture(CaptureHandle capHandle, CameraController cameraController) throws Throwable {
        if(!isSelfiePanoramaActive.getValue())
            return false;
        
		LOG.V(TAG, "takePicture()");
		m_CaptureHandle = capHandle;
		m_CameraController = cameraController;
		startCapture();
		return true;
	}

	/**
	 * Accepts only the handle of the current capture. A waiting EXIF picture request is dropped
	 * and the save finishes straight away through 10030. The capture is then stopped without
	 * saving; stopCapture returns at once if a stop already ran.
	 */
	@Override
	public boolean cancelTakingPicture(CaptureHandle handle, CameraController cameraController) throws Throwable {
    	LOG.V(TAG, "cancelTakingPicture()");
    	if(handle == null){
    		return false;
    	}
    	else if( handle != m_CaptureHandle ) {
    		LOG.E(TAG, "handle is not equal , handle = " + handle.name);
    		return false;
    	}
    	// remove pending EXIF picture request and finish saving instead
		if(hasMessages(10050)){
			removeMessages(this, 10050);
			sendMessage(this, 10030, 0, 0, true);
		}
    	this.stopCapture(false);
		return true;
	}
	
	/**
	 * Subscribes the shared handler field. Because it is the same instance every time,
	 * resetParamsState can remove it later.
	 */
	private void registerPreviewCallback() {
		getCameraThread().previewFrameRetrievedEvent.addHandler(m_PreviewFrameEventHandler);
	}

	private void unRegisterPreviewCallback() {
		getCameraThread().previewFrameRetrievedEvent.removeHandler(m_PreviewFrameEventHandler);
	}	
    
    // Callback handler for preview frame retrieved event
    private final EventHandler<RawImageEventArgs> m_PreviewFrameEventHandler = new EventHandler<RawImageEventArgs>()
    {
        // Passes each raw preview frame to onPreviewFrame, which ignores frames unless a capture
        // is running.
        @Override
        public void onEventReceived(Event<RawImageEventArgs> event, Object sender, RawImageEventArgs e)
        {
            onPreviewFrame(e.rawImage);
        }
    };


}
