/*
 * Runs the UFocus capture mode on the camera thread. For a single lens it takes a focused shot
 * and, when the subject is within range, a second shot at infinity focus, then hands both JPEGs
 * (and YUV raw buffers when present) to the native processUFocusImages routine. On the
 * isDualLensMTK() path it takes one shot, waits for JPS and mask buffers from reflected stereo
 * callbacks, then saves all three into one file. PROPERTY_CAPTURE_STATE is the hub: takePicture
 * leaves READY, JPEG callbacks move through the CAPTURED_* states, and onCaptureStateChanged
 * reacts by taking the next picture, processing or aborting. resetState zeroes the per-capture
 * counters and buffers and returns to READY; enter must run first because it sizes the photo slot
 * lists.
 */
package com.htc.camera2.ufocus;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Message;

import com.htc.camera2.AutoFocusEventArgs;
import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.CameraApplication;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraDeviceEventArgs;
import com.htc.camera2.CameraNativeLibrary;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FocusAreasEventArgs;
import com.htc.camera2.Handle;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.IPreCaptureAutoFocusHandler;
import com.htc.camera2.IRemainingStorageEstimator;
import com.htc.camera2.LOG;
import com.htc.camera2.PictureInfo;
import com.htc.camera2.PictureQuality;
import com.htc.camera2.Rational;
import com.htc.camera2.Reference;
import com.htc.camera2.Resolution;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.Component;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.ThumbnailUtility;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.manualcapture.IManualModeInterface;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Controller of UFocus feature
 */
public class UFocusController extends IUFocusController implements
		CameraController.PictureCallback, CameraController.ShutterCallback, IPhotoCaptureHandler, IPreCaptureAutoFocusHandler,
		IRemainingStorageEstimator
{
	///////////////////////////////////////////////////////////////////////////////
	// Internal class(es)

	/**
	 * Image view bounds of capture application
	 */
	private class ReviewImage
	{
		/**
		 * Thumbnail that ThumbnailUtility builds from the result JPEG, scaled to resultBounds and
		 * rotated by the UI rotation offset computed in createReviewImage.
		 */
		Bitmap bitmap = null;
		/**
		 * Screen rectangle the thumbnail should fill, from ImageUtility.getRatioStretchBounds over
		 * the full screen; it is sent to the UI together with the bitmap.
		 */
		Rect bounds = null;

		public ReviewImage()
		{
		}
	}


	/**
	 * AutoFocus rectangle with size
	 */
	private class AFRectangle
	{
		/**
		 * Pixel position in the photo after calculatePhotoBasedAFBounds has mapped the normalized
		 * focus area for the capture rotation; x, y, width and height are passed one by one to the
		 * native processUFocusImages call.
		 */
		int x;
		int y;
		int width;
		int height;

		public AFRectangle(int x, int y, int width, int height)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		@Override
		public String toString()
		{
			return "(x, y, w, h) = (" + this.x + ", " + this.y + ", " + this.width + ", " + this.height + ")";
		}
	}
	

	/**
	 * Save task for dual-lens photo (main JPEG, JPS and mask data).
	 */
	private class SaveUFocusDualLensImageTask extends SaveImageTask
	{
		/**
		 * Main image, written first in the output file; its length is the first int of the
		 * trailing size block.
		 */
		private final byte[] m_JpegRawData;
		/**
		 * Stereo JPS buffer delivered by the JPS callback, written right after the main image.
		 */
		private final byte[] m_JpsData;
		/**
		 * Mask buffer delivered by the mask callback, written after the JPS data and just before
		 * the marker.
		 */
		private final byte[] m_MaskData;
		
		public SaveUFocusDualLensImageTask(CaptureHandle captureHandle, byte[] jpegRawData, byte[] jpsData, byte[] maskData)
		{
			// No payload is handed to the base task, because onSaveMediaToFile below writes the
			// three buffers itself.
			super(UFocusController.this.getCameraThread(), captureHandle, (byte[])null);
			this.m_JpegRawData = jpegRawData;
			this.m_JpsData = jpsData;
			this.m_MaskData = maskData;
		}

		@Override
		protected boolean onPrepareSavingMediaToFile(Path filePath)
		{
			// The dual-lens flag is set before delegating, so the base preparation step already
			// sees it.
			this.isDualLens = true;	
			return super.onPrepareSavingMediaToFile(filePath);
		}
		
		@Override
		protected boolean onSaveMediaToFile(Path filePath)
		{
			boolean result = true;
			FileOutputStream stream = null;
			
			try
			{
				// The lengths are read before the file is opened, so a null buffer throws here and
				// the save is reported as failed without creating the file.
				int imgSize = this.m_JpegRawData.length;
				int jpsSize = this.m_JpsData.length;
				int maskSize = this.m_MaskData.length;
				LOG.W(TAG, "onSaveMediaToFile() - filepath = " + filePath.getFullPath());
				// File layout: main image, JPS data, mask data, an 8-byte marker, then a 16-byte
				// size block.
				stream = new FileOutputStream(filePath.getFullPath());			
				stream.write(this.m_JpegRawData);
				stream.write(this.m_JpsData);
				stream.write(this.m_MaskData);
				
				// trailing marker followed by size information block
				byte[] htcibmd = new byte[]{0x68, 0x74, 0x63, 0x49, 0xFFFFFFD1, 0xFFFFFFD2, 0xFFFFFFD3, 0xFFFFFFD4};
				stream.write(htcibmd);
				// The size block holds four big-endian ints of 4 bytes each: main size, JPS size,
				// main + JPS, and mask size. Example: main 3,000,000 and JPS 1,000,000 give a
				// third field of 4,000,000, which is the file offset where the mask data starts.
				int dataSize = 16;
				byte[] size_info = new byte[dataSize];
				IntBuffer intBuffer = ByteBuffer.wrap(size_info).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
				intBuffer.put(imgSize);
				intBuffer.put(jpsSize);
				intBuffer.put(jpsSize+imgSize);
				intBuffer.put(maskSize);
				stream.write(size_info);
				this.isDualLens = true;	
			}
			catch (Throwable e)
			{
				LOG.E(TAG, "onSaveMediaToFile() - Fail to save image", e);
				result = false;
			}
			finally
			{
				// Runs on success and on failure, so the stream is closed even when a write
				// throws.
				FileUtility.closeSilently(stream);
			}

			return result;
		}
	}
	
	
	/**
	 * Save task
	 */
	private class SaveUFocusSingleLensImageTask extends SaveImageTask
	{
		/**
		 * Initialize SaveUFocusSingleLensImageTask instance.
		 * 
		 * @param captureHandle Capturing handle.
		 * @param jpegRawData JPEG data.
		 * @param exifTags EXIF tags.
		 * @param uiRotation UI rotation.
		 */
		public SaveUFocusSingleLensImageTask(CaptureHandle captureHandle, byte[] jpegRawData, Hashtable<String, String> exifTags, UIRotation uiRotation)
		{
			// Unlike the dual-lens task, the JPEG goes to the base task, which does the writing;
			// this subclass adds no save override.
			super(UFocusController.this.getCameraThread(), captureHandle, jpegRawData);
			// Rotation taken at the first capture (m_CaptureRotation), which resetState later
			// clears.
			this.uiRotation = uiRotation;
		}


		/** UI rotation */
		private final UIRotation uiRotation;
	}
	

	///////////////////////////////////////////////////////////////////////////////
	// Constant(s)

	private static final String PARAM_ENABLE_DUAL_LENS = "enable-dual-lens";

	// MTK
	private static final int DUAL_CAMERA_LENS_COVERED = 0;
	/**
	 * Warning type codes reported by the stereo warning callback.
	 * onMTKStereoWarningCallbackReceived treats TOO_CLOSE and LENS_COVERED as covered and READY as
	 * clear.
	 */
	private static final int DUAL_CAMERA_LOW_LIGHT = 1;
	private static final int DUAL_CAMERA_TOO_CLOSE = 2;
	/**
	 * Value written under ROPERTY_KEY_CLIENT_APPMODE by setMTKDualLensProperty through the
	 * reflected static Camera.setProperty while the camera is opening.
	 */
	private static final String APP_MODE_NAME_MTK_DUAL_CAMERA = "MtkStereo";
	private static final String ROPERTY_KEY_CLIENT_APPMODE = "client.appmode";
	private static final int DUAL_CAMERA_READY = 3;
	/**
	 * Name passed to the reflected setRefocusJpsFileName before each uncovered stereo capture.
	 */
	private static final String REFOCUS_TAG = "refocus";
	/**
	 * Posted whenever a JPS or mask buffer arrives; processing starts only once
	 * isDualLensDataReceived holds.
	 */
	private static final int MSG_CHECK_PROCEED_PROCESSING_IMAGE = 10010;
	/**
	 * Posted with a delay of MTK_TAKING_PICTURE_TIMEOUT when a stereo capture starts, and removed
	 * once processing begins. If it fires, the capture fails.
	 */
	private static final int MSG_MTK_TAKE_PICTURE_TIMEOUT = 10011;
	
	// Handler
	/** Interval for take next picture */
	private static final int TAKING_PICUTRE_DELAY = 300;
	/** Interval for lock AE AWB delay, need to wait for parameter changing finished */
	private static final int LOCK_AE_AWB_DELAY = 200;
	
	/**
	 * Message codes for this controller's own handleMessage. The codes from MSG_LINK on are
	 * package-visible, and their handlers read msg.obj as the payload.
	 */
	private static final int MSG_ENTERED = 10002;
	private static final int MSG_EXIT = 10003;
	private static final int MSG_TAKE_NEXT_PICUTRE = 10004;
	private static final int MSG_RESET_STATE = 10005;
	static final int MSG_LINK = 10001;
	static final int MSG_SET_NEED_ACTION_SCREEN = 10006;
	static final int MSG_ACCELEROMETER_VALUE_CHANGED = 10007;
	static final int MSG_FACE_OBJECT_INFO_CHANGED = 10008;
	static final int MSG_CHECK_TARGET_IN_RANGE = 10009;
	
	// General String(s)
	static final String NAME = "UFocus Controller";
	/**
	 * Normalized 0..1 rectangle centred in the frame, spanning a quarter of the width and height.
	 * It is used when auto-focus reports no areas or no AF event has run yet.
	 */
	private static final RectF DEFAULT_AUTO_FOCUS_AREA = new RectF(0.375f, 0.375f, 0.625f, 0.625f);
	
	private static final boolean IS_TAKING_TWO_PHOTOS = true;
	private static final boolean IS_SAVE_EACH_PHOTO = false;
	/**
	 * Used only by estimateRemainingPhotoCount to estimate JPS and mask sizes per stereo photo.
	 */
	private static final Size JPS_PHOTO_SIZE = new Size(4352,1152);
	

	///////////////////////////////////////////////////////////////////////////////
	// Private static field(s)
	private static boolean m_IsSingleLensUFocusLibraryLoaded;
	/**
	 * When BLOCK_CAPTURE_USING_FOCUS_STEPS is true, a focus step above 13 counts as out of range.
	 */
	private static int OBJECT_TOO_FAR_STEP_THRESHOLD = 13;
	/**
	 * When distance decides the range, a focus distance above 0.6 counts as out of range;
	 * processUFocusImages passes the distance scaled by 100, so 0.6 becomes 60.
	 */
	private static float OBJECT_TOO_FAR_DISTANCE_THRESHOLD =0.6f;
	/**
	 * Chooses which value decides the range. False, as set, uses focus distance; true uses focus
	 * step. checkFocusDistance and checkFocusStep each do nothing when the other mode is selected.
	 */
	private static boolean BLOCK_CAPTURE_USING_FOCUS_STEPS = false;

	/**
	 * Milliseconds the stereo capture may take before MSG_MTK_TAKE_PICTURE_TIMEOUT fails it.
	 */
	private static int MTK_TAKING_PICTURE_TIMEOUT = 10000;
	/**
	 * Milliseconds preCaptureAutoFocus sleeps after switching the focus mode to auto, before it
	 * sets the areas and starts focusing.
	 */
	private static int SET_AUTO_FOCUS_AUTO_MODE_DELAY_TIME = 150;

	// Single/Dual-Lens
	private AFRectangle m_AFBounds;
	/**
	 * Can be null; every use checks it before starting or stopping a JPEG timer.
	 */
	private IOperationTimeoutController m_TimeoutController;
	/**
	 * Number of JPEG callbacks accepted in the current capture. It is also the slot in
	 * m_InputPhotoRawData that receives the next JPEG, and 0 tells takePicture that a new capture
	 * is starting.
	 */
	private int m_JpegIndex = 0;
	/**
	 * Number of raw callbacks so far; it selects the slot in m_InputPhotoYUVRawData.
	 */
	private int m_RawIndex = 0;
	/**
	 * Number of shutter callbacks so far. onPictureTaken needs it to exceed m_JpegIndex, or the
	 * JPEG is treated as a failed capture.
	 */
	private int m_ShutterIndex = 0;
	/**
	 * Index of the last picture requested or received; MSG_TAKE_NEXT_PICUTRE asks takeNextPicture
	 * for this index plus one.
	 */
	private int m_TakePictureIndex = 0;
	/**
	 * Copy of the latest accelerometer sample taken at the focused first shot, or zeros if none
	 * has arrived; passed to the native merge.
	 */
	private float[] m_AFAccelerometerValues;
	/**
	 * Accelerometer copy taken in takeNextPicture at the infinity shot; passed to the native merge
	 * alongside the first-shot copy.
	 */
	private float[] m_InfAccelerometerValues;
	/**
	 * Latest sample from MSG_ACCELEROMETER_VALUE_CHANGED. It stays null until the first message,
	 * in which case a zeroed float[3] is used.
	 */
	private float[] m_LastAccelerometerValues;
	/**
	 * Lock handles returned by IImageSettingsController; both are non-null only between lockAEAWB
	 * and unlockAEAWB.
	 */
	private Handle m_AELockHandle;
	private Handle m_AWBLockHandle;
	/**
	 * Mode of the last finished or cancelled auto-focus. When it is Touch, face bounds are not
	 * used to replace the focus areas.
	 */
	private AutoFocusMode m_LastAutoFocusMode;
	private Hashtable<String, String> m_ExifTags;

	// Single-Lens
	private UFocusEngineErrorCode m_ProcessResultCode;
	private SaveImageTask m_SaveImageTask;
	/**
	 * Handle of the capture in progress, kept from takePicture until resetState; the save task, UI
	 * messages and failure events use it.
	 */
	private CaptureHandle m_CaptureHandle;
	/**
	 * Non-null while pre-capture focus is disabled; enablePrecaptureFocus hands it back and clears
	 * it.
	 */
	private Handle m_DisablePrecaptureFocusHandle;
	/**
	 * Token from setPhotoResolutionProvider, needed by exitInternal to restore the previous
	 * provider.
	 */
	private Handle m_SetPhotoResolutionHandle;
	/**
	 * Timer for the JPEG currently awaited; onPictureTaken stops it first thing.
	 */
	private Handle m_JpegTimeoutTimerHandle;
	/**
	 * Photo size in capture orientation, with width and height swapped in portrait.
	 * updatePhotoSize sets it at capture start, raw buffers and the thumbnail depend on it, and
	 * resetState nulls it.
	 */
	private Size m_PhotoSize;
	private UIRotation m_CaptureRotation;
	/**
	 * Focus mode to restore after the infinity or macro shot changed it. resetState nulls it so
	 * the next capture reads it again.
	 */
	private String m_OriginalFocusMode;
	/**
	 * When true, onEnteringProcessingState builds a review thumbnail and sends it to the UI.
	 */
	private boolean m_NeedActionScreen;
	/**
	 * Focus step and distance of the current capture, read in takePicture and isTargetInRange; the
	 * native merge gets one of them depending on BLOCK_CAPTURE_USING_FOCUS_STEPS.
	 */
	private int m_CurrentAFStep;
	private float m_CurrentAFDistance;
	private Rational m_InfinityFocusStep;
	private Rational m_MacroFocusStep;
	/**
	 * First normalized focus area of the last AF event, or the default area; m_AFBounds is derived
	 * from it.
	 */
	private RectF m_LastNormalizedAFBounds;
	/**
	 * Normalized bounds of the largest face from MSG_FACE_OBJECT_INFO_CHANGED; null when no face
	 * has been reported.
	 */
	private RectF m_LargestFaceBounds;
	/**
	 * Face area expanded by calculateNewFaceFocusBounds in onFocusBeforeCapturing;
	 * preCaptureAutoFocus reuses it for the UI.
	 */
	private RectF m_FaceNormalizedAFBounds;
	/**
	 * Buffer registered for raw callbacks before each shot, sized at 1.5 bytes per pixel of
	 * m_PhotoSize; onRawPictureTaken checks the delivered array against it by identity.
	 */
	private byte[] m_RawPictureDataBuffer;
	private ICaptureResolutionManager m_ResolutionManager;
	private IManualModeInterface m_ManualModeController;
	private IImageSettingsController m_ImageSettingsController;
	private IAutoFocusController m_AutoFocusController;
	private UFocusUI m_UI;
	private UFocusSingleLensPhotoResolutionProvider m_SingleLenPhotoResolutionProvider;
	private UFocusDualLensPhotoResolutionProvider m_DualLensPhotoResolutionProvider;
	private UFocusMTKDualLensPhotoResolutionProvider m_MTKDualLensPhotoResolutionProvider;
	/**
	 * Three slots indexed by JPEG index. enter fills them with nulls because ArrayList.set on an
	 * index not yet added throws IndexOutOfBoundsException; exitInternal and resetState null the
	 * slots but keep the size.
	 */
	private final ArrayList<byte[]> m_InputPhotoRawData = new ArrayList<byte[]>(3);
	/**
	 * Two YUV slots indexed by raw callback index, padded by enter for the same reason as the JPEG
	 * slots.
	 */
	private final ArrayList<byte[]> m_InputPhotoYUVRawData = new ArrayList<byte[]>(2);
	/**
	 * True after the infinity or macro mode was applied; resetState restores the original focus
	 * mode only while it is set.
	 */
	private boolean m_IsFocusModeChanged = false;
	
	
	
	// Dual-Lens
	private boolean m_IsDualLensPropertySet = false;
	/**
	 * Range result sampled once in takePicture. It decides between two shots and one, which
	 * shutter callback counts as last, and whether the native merge runs.
	 */
	private boolean m_IsTargetInRangeWhileTakingPicture = true;
	/**
	 * Guard for enableDualLens, cleared in onCameraClosed so a reopened camera gets the parameter
	 * again.
	 */
	private boolean m_IsDualLensParamSet = false;
	/**
	 * Live covered state updated by the warning callback.
	 */
	private boolean m_IsDualLensCovered = false;
	/**
	 * Snapshot of m_IsDualLensCovered taken at takePicture. When true, only the main picture is
	 * awaited and it is saved with the single-lens task.
	 */
	private boolean m_IsDualLensCoveredBeforeTakePicture = false;
	private byte[] m_DualLensJpsData;
	private byte[] m_DualLensMaskData;
	
	/**
	 * Reflected stereo methods and classes filled by getMTKCallbackMethods. They stay null when
	 * the platform lacks them, and each method using one checks it for null.
	 */
	private Method setStereoCameraJpsCallback;
	private Method setStereoCameraMaskCallback;
	private Method setStereoCameraWarningCallback;
	private Method setMTKCameraProperty;
	private Method setMTKRefocusMode;
	private Method setMTKRefocusJpsFileName;
	private Class<?> StereoCameraJpsCallback;
	private Class<?> StereoCameraMaskCallback;
	private Class<?> StereoCameraWarningCallback;
	
	// Call-backs
	private final IOperationTimeoutController.TimeoutCallback m_JpegCallbackTimeoutCallback = new IOperationTimeoutController.TimeoutCallback()
	{
		@Override
		public void onTimeout(Handle timerHandle, String name, long startTime, long timeout, Object userState)
		{
			// userState is the photo index boxed into the Integer given to startTimer, so the
			// failure log names the JPEG that never came.
			UFocusController.this.onJpegCallbackTimeout((Integer) userState);
		}
	};
	private final CameraController.PictureCallback m_RawPictureCallback = new CameraController.PictureCallback()
	{
		@Override
		public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController)
		{
			// Passes the index before incrementing, so the first raw buffer goes to slot 0 and the
			// second to slot 1.
			UFocusController.this.onRawPictureTaken(m_RawIndex, pictureInfo.data, cameraController);
			++m_RawIndex;
		}
	};
	
	/**
	 * Initializes new UFocusController instance.
	 */
	UFocusController(CameraThread cameraThread)
	{
		super(NAME, true, cameraThread, false);
	}


	/**
	 * Calculate new bounds of found face.
	 * 
	 * @param faceBounds Face bounds.
	 * @param rotation Rotation.
	 * @return Face bounds for focus.
	 */
	private RectF calculateNewFaceFocusBounds(RectF faceBounds, UIRotation rotation)
	{
		// create new bounds
		RectF newBounds = new RectF(faceBounds);
		float height;
		// Doubles the face along one axis by adding half its extent on each side, then clamps to
		// 0..1. Landscape grows vertically; otherwise the local height holds the width and growth
		// is horizontal. Example: landscape top 0.4, bottom 0.6 gives height 0.2 and new bounds
		// 0.3 to 0.7.
		if (rotation.isLandscape())
		{
			// expand top and bottom
			height = newBounds.height();
			newBounds.top = newBounds.top - (height / 2.0f);
			newBounds.bottom = newBounds.bottom + (height / 2.0f);
		}
		else
		{
			// expand left and right
			height = newBounds.width();
			newBounds.left = newBounds.left - (height / 2.0f);
			newBounds.right = newBounds.right + (height / 2.0f);
		}

		// check bounds
		if (newBounds.left < 0.0f)
		{
			// Clamping keeps the result normalized; a face with top 0.05 and height 0.2 would
			// reach -0.05 and is cut to 0.
			newBounds.left = 0.0f;
		}
		if (newBounds.right > 1.0f)
		{
			newBounds.right = 1.0f;
		}
		if (newBounds.top < 0.0f)
		{
			newBounds.top = 0.0f;
		}
		if (newBounds.bottom > 1.0f)
		{
			newBounds.bottom = 1.0f;
		}
		LOG.V(TAG, "calculateNewFaceFocusBounds() - " +
					"rotation = " + rotation.toString() + ", " +
					"height = " + height + ", " +
					"newBounds = " + newBounds.toString());
		return newBounds;
	}


	/**
	 * Calculate auto-focus bounds based on photo size and rotation.
	 * 
	 * @param normalizedBounds Normalized bounds.
	 * @param photoSize Size of photo.
	 * @param orient Orientation of capturing.
	 * @return Calculated bounds.
	 */
	private AFRectangle calculatePhotoBasedAFBounds(RectF normalizedBounds, Size photoSize, UIRotation orient)
	{
		// check normalized bounds first
		normalizedBounds = new RectF(normalizedBounds);
		// The rectangle is copied before clamping, so the caller's RectF, such as
		// m_LastNormalizedAFBounds, is left unchanged.
		if (normalizedBounds.left < 0.0f)
		{
			normalizedBounds.left = 0.0f;
		}
		if (normalizedBounds.right > 1.0f)
		{
			normalizedBounds.right = 1.0f;
		}
		if (normalizedBounds.top < 0.0f)
		{
			normalizedBounds.top = 0.0f;
		}
		if (normalizedBounds.bottom > 1.0f)
		{
			normalizedBounds.bottom = 1.0f;
		}
		
		// get photo based bounds
		AFRectangle result = null;
		Rect bounds = new Rect();
		// Scales to pixels with +0.5 rounding. The default area on a 4000x3000 photo gives left
		// 1500, top 1125, right 2500, bottom 1875, so width 1000 and height 750.
		bounds.left = (int) (normalizedBounds.left * photoSize.width + 0.5f);
		bounds.top = (int) (normalizedBounds.top * photoSize.height + 0.5f);
		bounds.right = (int) (normalizedBounds.right * photoSize.width + 0.5f);
		bounds.bottom = (int) (normalizedBounds.bottom * photoSize.height + 0.5f);
		float width = bounds.width();
		float height = bounds.height();
		PointF p = new PointF(bounds.left, bounds.top);
		// Maps the rectangle into the frame of the capture rotation; 90 and 270 degrees swap width
		// and height. Portrait example with the numbers above: x = 3000 - 1125 - 750 = 1125, y =
		// 1500, w = 750, h = 1000.
		switch (orient)
		{
			// 90 degree
			case Portrait:
				result = new AFRectangle(
					(int)(photoSize.height - p.y - height + 0.5f),
					(int)(p.x + 0.5f),
					(int)(height + 0.5f),
					(int)(width + 0.5f)
				);
				break;

			// 270 degree
			case InversePortrait:
				result = new AFRectangle(
					(int)(p.y + 0.5f),
					(int)(photoSize.width - p.x - width + 0.5f),
					(int)(height + 0.5f),
					(int)(width + 0.5f)
				);
				break;

			// 180 degree
			case InverseLandscape:
				result = new AFRectangle(
					(int)(photoSize.width - p.x - width + 0.5f),
					(int)(photoSize.height - p.y - height + 0.5f),
					(int)(width + 0.5f),
					(int)(height + 0.5f)
				);
				break;

			// 0 degree
			case Landscape:
				result = new AFRectangle(
					(int)(p.x + 0.5f),
					(int)(p.y + 0.5f),
					(int)(width + 0.5f),
					(int)(height + 0.5f)
				);
				break;

			default:
				break;
		}
		LOG.V(TAG, "calculatePhotoBasedAFBounds() - normalized = " + normalizedBounds.toString());
		LOG.V(TAG, "calculatePhotoBasedAFBounds() - result = " + result.toString());
		return result;
	}


	@Override // PhotoCaptureHandler
	public boolean cancelTakingPicture(CaptureHandle handle, CameraController cameraController) throws Throwable
	{
		// Always reports that nothing was cancelled.
		return false;
	}


	/**
	 * Check focus distance of auto-focus.
	 * 
	 * @param distance Focus distance.
	 */
	private void checkFocusDistance(float distance)
	{
		// Acts only when distance decides the range. Out of range sends UI message 10007; in range
		// sends 10008, except while the taking-picture state is Starting or TakingPicture.
		if(!BLOCK_CAPTURE_USING_FOCUS_STEPS)
		{
			LOG.V(TAG, "checkFocusDistance() - " +	"distance = " + distance + ", BlockBySteps = " + BLOCK_CAPTURE_USING_FOCUS_STEPS);
			if (!this.checkFocusDistanceInRange(distance))
			{
				this.sendMessage(m_UI, 10007);
			}
			else if(getCameraThread().takingPictureState.getValue() != TakingPictureState.Starting && getCameraThread().takingPictureState.getValue() != TakingPictureState.TakingPicture)
			{
				this.sendMessage(m_UI, 10008);
			}
		}
	}


	/**
	 * Check range of focus distance.
	 * 
	 * @param distance Focus distance.
	 * @return Whether distance is in range or not.
	 */
	private boolean checkFocusDistanceInRange(float distance)
	{
		// Only values above the threshold fail, so 0.6 passes and 0.61 fails.
		if (distance > OBJECT_TOO_FAR_DISTANCE_THRESHOLD)
		{
			return false;
		}
		return true;
	}
	
	
	/**
	 * Check focus step of auto-focus.
	 * 
	 * @param step Focus step.
	 */
	private void checkFocusStep(int step)
	{
		// Step counterpart of checkFocusDistance; acts only when BLOCK_CAPTURE_USING_FOCUS_STEPS
		// is true, and sends the same UI codes.
		if(BLOCK_CAPTURE_USING_FOCUS_STEPS)
		{
			LOG.V(TAG, "checkFocusStep() - " +	"step = " + step + ", BlockBySteps = " + BLOCK_CAPTURE_USING_FOCUS_STEPS);
			if (!this.checkFocusStepInRange(step))
			{
				this.sendMessage(m_UI, 10007);
			}
			else if(getCameraThread().takingPictureState.getValue() != TakingPictureState.Starting && getCameraThread().takingPictureState.getValue() != TakingPictureState.TakingPicture)
			{
				this.sendMessage(m_UI, 10008);
			}
		}
	}


	/**
	 * Check range of focus step.
	 * 
	 * @param step Focus step.
	 * @return Whether step is in range or not.
	 */
	private boolean checkFocusStepInRange(int step)
	{
		// Strictly greater fails, so step 13 passes and 14 fails.
		if(step > OBJECT_TOO_FAR_STEP_THRESHOLD)
		{
			return false;
		}
		return true;
	}
	
	
	ArrayList<Camera.Area> convertToCameraAreas(List<RectF> areas)
	{
		ArrayList<Camera.Area> cameraArea = new ArrayList<Camera.Area>();
		for (int i=0; i<areas.size(); i++)
		{
			// Each normalized rectangle is converted by ImageUtility.mapToCameraArea and given
			// weight 1, so every area counts equally.
			cameraArea.add(new Camera.Area(ImageUtility.mapToCameraArea(areas.get(i)), 1));
		}
		return cameraArea;
	}

	/**
	 * Create review image for UFocus UI.
	 * 
	 * @param data Image data.
	 * @return New ReviewImage instance.
	 */
	private ReviewImage createReviewImage(byte[] data)
	{
		LOG.V(TAG, "createReviewImage() - start");
		
		// create review image
		ReviewImage reviewImage = new ReviewImage();
		
		//get the rotation for photo review image getting thumbnail
		UIRotation rotation = getUIRotation();
		// Rotation of the UI relative to the base orientation, normalized into 0..359: a
		// difference of -90 becomes 270, and 360 or more is reduced by 360.
		int nDegree = 0;
		if (UIRotation.isLandscapeMode())
		{
			nDegree = rotation.getSurfaceDegrees() - UIRotation.Landscape.getSurfaceDegrees();
		}
		else
		{
			nDegree = rotation.getSurfaceDegrees() - UIRotation.Portrait.getSurfaceDegrees(); 
		}
		LOG.V(TAG, "createReviewImage() - rotation = " + nDegree);
		if (nDegree >= 360)
		{
			nDegree = nDegree -360;
		}
		else  if (nDegree < 0)
		{
			nDegree += 360;
		}
		
		// calculate result bounds
		Rect resultBounds;
		// Landscape-shaped photos are fitted as they are; otherwise width and height are swapped
		// before fitting, so a 3000x4000 photo is fitted as 4000x3000.
		if (m_PhotoSize.width > m_PhotoSize.height)
		{
			resultBounds = ImageUtility.getRatioStretchBounds(new Rect(0, 0, ScreenResolution.CURRENT.actualWidth, ScreenResolution.CURRENT.actualHeight), m_PhotoSize, false);
		}
		else
		{
			resultBounds = ImageUtility.getRatioStretchBounds(new Rect(0, 0, ScreenResolution.CURRENT.actualWidth, ScreenResolution.CURRENT.actualHeight),
					new Size(m_PhotoSize.height, m_PhotoSize.width), false);
		}
		Size scaledResultSize = new Size(resultBounds.right - resultBounds.left, resultBounds.bottom - resultBounds.top);
		
		
		reviewImage.bounds= resultBounds;
		LOG.V(TAG, "onCaptureStateChanged() - resultBounds = " + reviewImage.bounds);
		// Decoding relies on m_PhotoSize, so this must run before resetState clears it;
		// onEnteringProcessingState calls it before posting MSG_RESET_STATE.
		reviewImage.bitmap = ThumbnailUtility.createThumbnailImage(data, m_PhotoSize, scaledResultSize, nDegree);
		
		LOG.V(TAG, "createReviewImage() - end");
		return reviewImage;
	}


	private void disableManualMode()
	{
	}


	private void enableManualMode()
	{
	}


	/**
	 * Disable pre-capture auto-focus to prevent platform-layer from doing auto-focus before capturing.
	 */
	private void disablePrecaptureFocus()
	{
		LOG.V(TAG, "disablePrecaptureFocus()");
		// Any earlier disable handle is handed back first, so only one disable request is
		// outstanding at a time.
		if (m_DisablePrecaptureFocusHandle != null)
		{
			this.enablePrecaptureFocus();
		}
		m_DisablePrecaptureFocusHandle = getCameraThread().disablePreCaptureAutoFocus();
	}

	
	/**
	 * [Dual-Lens] Enable Dual-Lens
	 * 
	 * @param camController Camera controller
	 * @param isSet Whether to apply camera parameters directly.
	 */
	private void enableDualLens(CameraController camController, boolean isSet)
	{
		// Check flag
		if (this.m_IsDualLensParamSet)
		{
			LOG.W(TAG, "enableDualLens() - already been set, skip the process");
			return;
		}
		
		// Get camera controller
		CameraController cc = camController;
		if (cc == null)
		{
			cc = getCameraController();
		}
		if (cc != null)
		{
			// Set dual-lens parameter
			LOG.V(TAG, "Enable dual-lens");
			cc.setCameraParameter(PARAM_ENABLE_DUAL_LENS, "true");

			// The preview-parameter handler passes false, so the value stays in the controller's
			// cached parameters without an immediate doSetCameraParameters.
			if (isSet)
			{
				LOG.V(TAG, "Do set parameters directly");
				cc.doSetCameraParameters();
			}
			
			
			// Mark flag
			this.m_IsDualLensParamSet = true;
		}
		else
		{
			LOG.E(TAG, "enableDualLens() - CameraControleld is null, skip the process");
		}
	}

	/**
	 * Enable pre-capture auto-focus to allow platform-layer to do auto-focus before capturing.
	 */
	private void enablePrecaptureFocus()
	{
		// Safe to call repeatedly: with no handle it only logs.
		if (m_DisablePrecaptureFocusHandle == null)
		{
			LOG.V(TAG, "enablePrecaptureFocus() - handle is null, skip process");
		}
		else
		{
			LOG.V(TAG, "enablePrecaptureFocus()");
			getCameraThread().enablePreCaptureAutoFocus(m_DisablePrecaptureFocusHandle);
			m_DisablePrecaptureFocusHandle = null;
		}
	}


	@Override // Controller
	public boolean enter(int flags)
	{
		// check state
		LOG.V(TAG, "enter()");

		// link to components
		this.linkToComponents();

		// enter internally
		this.sendMessage(this, MSG_ENTERED);

		// create raw data buffer
		this.m_InputPhotoRawData.clear();
		// Pads to three null slots so onPictureTaken can set() by JPEG index; set on an empty
		// ArrayList would throw.
		while (this.m_InputPhotoRawData.size() < 3)
		{
			this.m_InputPhotoRawData.add(null);
		}

		this.m_InputPhotoYUVRawData.clear();
		while (this.m_InputPhotoYUVRawData.size() < 2)
		{
			this.m_InputPhotoYUVRawData.add(null);
		}

		// entered
		return true;
	}


	@Override // IRemainingStorageEstimator
	public long estimateRemainingPhotoCount(IStorage storage, long freeBytes)
	{
		// check activation with support type
		if(!this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE) || !isDualLensMTK())
		{
			return -1;
		}
		
		// measure remaining count for dual-lens photos
		LOG.W(TAG, "estimateRemainingPhotoCount() - measure remaining photo count for dual-lens photos");
		long avaliableCount = -1;
		
		// check interface
		if(this.m_ResolutionManager != null)
		{
			// check photo resolution
			Resolution resolution = this.m_ResolutionManager.photoResolution.getValue();
			if(resolution != null)
			{
				// get encoded image size
				long singlePhotoSize = resolution.getEncodedPictureSize(PictureQuality.Super);
				// Fixed estimates for the extra buffers: 4352 x 1152 = 5,013,504 pixels times 0.2
				// gives 1,002,700 bytes of JPS, and half a byte per pixel gives 2,506,752 bytes of
				// mask.
				long jpsPhotoSize = (long) (JPS_PHOTO_SIZE.width * JPS_PHOTO_SIZE.height * 0.2f);
				long maskPhotoSize = (long) (JPS_PHOTO_SIZE.width * 0.5f * JPS_PHOTO_SIZE.height);
				long requiredSpaceSize = singlePhotoSize + jpsPhotoSize + maskPhotoSize;
				LOG.V(TAG, "estimateRemainingPhotoCount() - total = " + requiredSpaceSize);
				// Integer division rounds down. Example: a 6,000,000-byte main JPEG gives
				// 9,509,452 bytes per photo, so 1,000,000,000 free bytes yield 105.
				avaliableCount = freeBytes / requiredSpaceSize;
				LOG.V(TAG, "estimateRemainingPhotoCount() - free space = " + avaliableCount + ", freeBytes = " + freeBytes);
			}
			else
			{
				LOG.E(TAG, "estimateRemainingPhotoCount() - No photo resolution");
			}
		}
		else
		{
			LOG.E(TAG, "estimateRemainingPhotoCount() - cannot find m_ResolutionManager");
		}
		
		// return count
		return avaliableCount;
	}


	@Override// IRemainingStorageEstimator
	public long estimateRemainingRecordingSeconds(IStorage storage, long freeBytes)
	{
		return -1;
	}


	@Override // IPhotoCaptureHandler
	public void exit(int flags)
	{
		// exit
		this.sendMessage(this, MSG_EXIT, flags, 0, null);
	}


	/**
	 * Exit.
	 * 
	 * @param flags Flags.
	 */
	private void exitInternal(int flags)
	{
		LOG.V(TAG, "exitInternal() - start");
		
		// disable manual mode
		this.disableManualMode();
		
		// clear data buffer
		for (int i = 0; i < this.m_InputPhotoRawData.size(); i++)
		{
			this.m_InputPhotoRawData.set(i, null);
		}
		
		// clear yuv data buffer
		for (int i = 0; i < this.m_InputPhotoYUVRawData.size(); i++)
		{
			this.m_InputPhotoYUVRawData.set(i, null);
		}
		
		// restore original photo resolution provider
		if (this.m_ResolutionManager != null)
		{
			// Restores only when MSG_ENTERED installed a provider, then drops the token so a
			// second exit does nothing.
			if(this.m_SetPhotoResolutionHandle != null)
			{
				this.m_ResolutionManager.restorePhotoResolutionProvider(
					this.m_SetPhotoResolutionHandle, 0
				);
				this.m_SetPhotoResolutionHandle = null;
			}
		}
		else
		{
			LOG.E(TAG, "exitInternal() - unable to restore photo resolution provider, because cannot find ICaptureResolutionManager");
		}

		final CameraThread cameraThread = this.getCameraThread();
		// Closing raises onCameraClosed while PROPERTY_IS_UFOCUS_ACTIVE is still true, because it
		// is cleared only below, so the dual-lens flags are reset. When preview was running it is
		// started again after the close.
		if (cameraThread.isPreviewStarted.getValue())
		{
			LOG.W(TAG, "exitInternal() - Preview is started, would start preview after camera closed");
			cameraThread.closeCamera();
			cameraThread.startPreview();
		}
		else
		{
			cameraThread.closeCamera();
		}
		
		
		// set properties
		this.setReadOnlyProperty(PROPERTY_IS_UFOCUS_ACTIVE, false);
		this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.UNAVAILABLE);

		LOG.V(TAG, "exitInternal() - end");
	}


	/**
	 * Resolves the stereo callback interfaces and setters by reflection. A missing class or method
	 * ends the lookup with false, leaving later fields null; setProperty is static on Camera and
	 * the refocus setters live on Camera.Parameters.
	 */
	private boolean getMTKCallbackMethods()
	{
		LOG.V(TAG, "getMTKCallbackMethods() - start");
		try
		{
			StereoCameraJpsCallback = Class.forName("android.hardware.Camera$StereoCameraJpsCallback");
			StereoCameraMaskCallback = Class.forName("android.hardware.Camera$StereoCameraMaskCallback");
			StereoCameraWarningCallback = Class.forName("android.hardware.Camera$StereoCameraWarningCallback");

			setStereoCameraJpsCallback = Camera.class.getMethod("setStereoCameraJpsCallback", StereoCameraJpsCallback);
			setStereoCameraMaskCallback = Camera.class.getMethod("setStereoCameraMaskCallback", StereoCameraMaskCallback);
			setStereoCameraWarningCallback = Camera.class.getMethod("setStereoCameraWarningCallback", StereoCameraWarningCallback);
			setMTKCameraProperty = Camera.class.getMethod("setProperty", String.class, String.class);
			setMTKRefocusMode = Camera.Parameters.class.getMethod("setRefocusMode", boolean.class);
			setMTKRefocusJpsFileName = Camera.Parameters.class.getMethod("setRefocusJpsFileName", String.class);
		}
		catch (ClassNotFoundException | NoSuchMethodException e)
		{
			LOG.E(TAG, "getMTKCallbackMethods() failed", e);
			return false;
		}

		LOG.V(TAG, "getMTKCallbackMethods() - end");
		return true;
	}

	
	@Override // Controller
	protected void handleMessage(Message msg)
	{
		CameraThread cameraThread = this.getCameraThread();
		switch(msg.what)
		{
			case MSG_LINK:
			{
				// MSG_LINK carries an Object[] holding the UFocusUI first and the UFocusType
				// second.
				Object[] dataSet = (Object[]) msg.obj;
				this.m_UI = (UFocusUI)dataSet[0];
				this.setProperty(PROPERTY_UFOCUS_TYPE, (UFocusType)dataSet[1]);
				break;
			}
			case MSG_ENTERED:
			{
				if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
				{
					this.enableManualMode();
					
					// check focus distance
					if(this.m_AutoFocusController != null)
					{
						// Sends the current range result to the UI right away, instead of waiting
						// for the next focus property change.
						this.checkFocusDistance(this.m_AutoFocusController.getProperty(IAutoFocusController.PROPERTY_FOCUS_DISTANCE));
						this.checkFocusStep(this.m_AutoFocusController.getProperty(IAutoFocusController.PROPERTY_FOCUS_STEP));
					}
					
					// find original focus mode
					CameraController cameraController = this.getCameraController();
					// The current focus mode is recorded now so that infinity or macro shots can
					// be undone later.
					if (cameraController == null)
					{
						m_OriginalFocusMode = null;
					}
					else
					{
						m_OriginalFocusMode = cameraController.getFocusMode();
					}
					
					// set photo resolution provider
					if(this.m_SingleLenPhotoResolutionProvider == null)
					{
						this.m_SingleLenPhotoResolutionProvider = new UFocusSingleLensPhotoResolutionProvider(this.getCameraActivity());
					}
					// Every branch installs its provider with priority 2; the returned token
					// replaces any earlier one.
					this.m_SetPhotoResolutionHandle = this.m_ResolutionManager.setPhotoResolutionProvider(
						this.m_SingleLenPhotoResolutionProvider, 2
					);
				}
				
				// set UFocus activation
				this.setReadOnlyProperty(PROPERTY_IS_UFOCUS_ACTIVE, true);
				
				// set dual-lens resolution provider
				if(isDualLensMTK())
				{
					// Re-open camera and set warning call-back
					if(!this.m_IsDualLensPropertySet && cameraThread.getCameraController() != null)
					{
						LOG.V(TAG, "Re-open camera for MTK Dual-Lens");
						cameraThread.closeCamera();
						m_IsDualLensCovered = false;
						
						// Re-open camera
						cameraThread.openCamera(CameraType.Main);
						
						// Add MTK callback				
						LOG.V(TAG, "set MTK stereo warning call-back");
						this.setMTKStereoWarningCallback();
					}
					
					if(this.m_MTKDualLensPhotoResolutionProvider == null)
					{
						this.m_MTKDualLensPhotoResolutionProvider = new UFocusMTKDualLensPhotoResolutionProvider(this.getCameraActivity());
					}
					this.m_SetPhotoResolutionHandle = this.m_ResolutionManager.setPhotoResolutionProvider(
							this.m_MTKDualLensPhotoResolutionProvider, 2
					);
				}
				// add resolution provider
				else if(isDualLensOrignal())
				{
					// The camera is reopened with UFocus already active, so the open and
					// preview-setup handlers run again and enableDualLens gets applied.
					if(cameraThread.getCameraController() != null)
					{
						LOG.V(TAG, "Re-open camera for original Dual-Lens");
						cameraThread.closeCamera();
						
						// Re-open camera
						cameraThread.openCamera(CameraType.Main);
					}
					if(this.m_DualLensPhotoResolutionProvider == null)
					{
						this.m_DualLensPhotoResolutionProvider = new UFocusDualLensPhotoResolutionProvider(this.getCameraActivity());
					}
					this.m_SetPhotoResolutionHandle = this.m_ResolutionManager.setPhotoResolutionProvider(
							this.m_DualLensPhotoResolutionProvider, 2
					);
				}
				
				// enter ready state
				this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.READY);
				break;
			}
			case MSG_EXIT:
			{
				this.exitInternal(msg.arg1);
				break;
			}
			case MSG_TAKE_NEXT_PICUTRE:
			{
				// Asks for the picture after the last one requested or received.
				this.takeNextPicture(this.m_TakePictureIndex + 1);
				break;
			}
			case MSG_RESET_STATE:
			{
				this.resetState();
				break;
			}
			case MSG_SET_NEED_ACTION_SCREEN:
			{
				this.m_NeedActionScreen = ((Boolean) msg.obj).booleanValue();
				LOG.V(TAG, "NeedActionScreen = " + m_NeedActionScreen);
				break;
			}
			case MSG_ACCELEROMETER_VALUE_CHANGED:
			{
				this.m_LastAccelerometerValues = (float[])msg.obj;
				break;
			}
			case MSG_FACE_OBJECT_INFO_CHANGED:
			{
				this.m_LargestFaceBounds = (RectF)msg.obj;
				break;
			}
			case MSG_CHECK_TARGET_IN_RANGE:
			{
				if(!this.isTargetInRange())
				{
					this.sendMessage(m_UI, 10007);
				}
				break;
			}
			// check data is received or not
			case MSG_CHECK_PROCEED_PROCESSING_IMAGE:
			{
				// Both stereo callbacks post this check, and the PROCESSING state runs the same
				// check, so whichever of main picture, JPS or mask arrives last starts processing.
				if(this.isDualLensDataReceived())
				{
					if(isDualLensMTK()) this.removeMessages(MSG_MTK_TAKE_PICTURE_TIMEOUT);
					this.onEnteringProcessingState();
				}
				break;
			}
			case MSG_MTK_TAKE_PICTURE_TIMEOUT:
			{
				// The timeout stops pending checks, unregisters both stereo callbacks and fails
				// the capture, which resets the state to READY.
				this.removeMessages(MSG_CHECK_PROCEED_PROCESSING_IMAGE);
				
				// reset Stereo callback
				this.resetMTKStereoJpsCallback();
				this.resetMTKStereoMaskCallback();
				
				// Take Picture failed, exit to ready state, show and log error message
				this.onTakingPictureFailed(m_CaptureHandle);
				break;
			}
			default:
			{
				super.handleMessage(msg);
				break;
			}
		}
	}


	@Override
	protected void initializeOverride()
	{
		// initialize
		super.initializeOverride();
		
		final CameraThread cameraThread = this.getCameraThread();

		// monitor components
		this.startMonitoringComponent(IManualModeInterface.class);

		// get components
		this.m_ResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
		this.m_TimeoutController = this.getCameraThreadComponent(IOperationTimeoutController.class);
		this.m_ManualModeController = this.getCameraThreadComponent(IManualModeInterface.class);
		this.m_ImageSettingsController = this.getCameraThreadComponent(IImageSettingsController.class);
		// The auto-focus controller arrives asynchronously, so m_AutoFocusController stays null
		// until this callback and the range checks test for that.
		this.getComponent(IAutoFocusController.class, new Component.ComponentGotCallback<IAutoFocusController>()
		{
			@Override
			public void onComponentGot(IAutoFocusController component, Object param)
			{
				// set interface
				m_AutoFocusController = component;

				// setup focus distance changing callback
				m_AutoFocusController.addPropertyChangedCallback(IAutoFocusController.PROPERTY_FOCUS_DISTANCE, new PropertyChangedCallback<Float>()
				{
					@Override
					public void onPropertyChanged(Object sender, PropertyKey<Float> key, PropertyChangeEventArgs<Float> e)
					{
						// check enabled or not
						if(getProperty(PROPERTY_IS_UFOCUS_ACTIVE))
						{
							UFocusController.this.onFocusDistanceChanged(sender, key, e);
						}
					}
				});
				
				// setup focus step changing callback
				m_AutoFocusController.addPropertyChangedCallback(IAutoFocusController.PROPERTY_FOCUS_STEP, new PropertyChangedCallback<Integer>()
				{
					@Override
					public void onPropertyChanged(Object sender, PropertyKey<Integer> key, PropertyChangeEventArgs<Integer> e)
					{
						// check enabled or not
						if(getProperty(PROPERTY_IS_UFOCUS_ACTIVE))
						{
							UFocusController.this.onFocusStepChanged(sender, key, e);
						}
					}
				});
				
				// setup event handler
				m_AutoFocusController.autoFocusFinishedEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
					
					@Override
					public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e) {
						// check enabled or not
						if(getProperty(PROPERTY_IS_UFOCUS_ACTIVE))
						{
							UFocusController.this.onAutoFocusFinished(event, sender, e);
						}
					}
				});
				
				m_AutoFocusController.autoFocusCanceledEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
					
					@Override
					public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e) {
						// check enabled or not
						if(getProperty(PROPERTY_IS_UFOCUS_ACTIVE))
						{
							UFocusController.this.onAutoFocusCancelled(event, sender, e);
						}
					}
				});
			}
		});
		
		// setup callbacks
		this.enablePropertyLogs(PROPERTY_CAPTURE_STATE, 1);
		this.enablePropertyLogs(PROPERTY_IS_UFOCUS_ACTIVE, 1);
		this.enablePropertyLogs(PROPERTY_UFOCUS_TYPE, 1);
		
		// This callback is not gated on activity: it drives the capture state machine, including
		// the reset to READY.
		this.addPropertyChangedCallback(PROPERTY_CAPTURE_STATE, new PropertyChangedCallback<UFocusCaptureState>()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<UFocusCaptureState> key, PropertyChangeEventArgs<UFocusCaptureState> e)
			{
				UFocusController.this.onCaptureStateChanged(sender, key, e);
			}
		});

		cameraThread.takingPictureState.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<TakingPictureState>()
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
			{
				// check enabled or not
				if(getProperty(PROPERTY_IS_UFOCUS_ACTIVE))
				{
					UFocusController.this.onTakingPictureStateChanged(property, e);
				}
			}
		});
		cameraThread.addEventHandler(
			CameraThread.EVENT_FOCUS_BEFORE_CAPTURING,
			new com.htc.camera2.base.EventHandler<FocusAreasEventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<FocusAreasEventArgs> key, FocusAreasEventArgs e)
				{
					// check enabled or not
					if(getProperty(PROPERTY_IS_UFOCUS_ACTIVE))
					{
						UFocusController.this.onFocusBeforeCapturing(sender, key, e);
					}
				}
			}
		);
		
		// get MTK stereo camera reflection classes and methods
		this.getMTKCallbackMethods();
		
		// setup camera events
		cameraThread.cameraClosedEvent.addHandler(new EventHandler<EventArgs>() {
			
			@Override
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e) {
				UFocusController.this.onCameraClosed(event, sender, e);
			}
		});
		
		cameraThread.cameraOpenEvent.addHandler(new EventHandler<CameraDeviceEventArgs>() {
			
			@Override
			public void onEventReceived(Event<CameraDeviceEventArgs> event, Object sender, CameraDeviceEventArgs e) {
				UFocusController.this.onCameraOpened(event, sender, e);
			}
		});
		
		cameraThread.cameraOpeningEvent.addHandler(new EventHandler<CameraDeviceEventArgs>() {
			
			@Override
			public void onEventReceived(Event<CameraDeviceEventArgs> event, Object sender, CameraDeviceEventArgs e) {
				UFocusController.this.onCameraOpening(event, sender, e);
			}
		});
		
		cameraThread.preparingParamsBeforePreviewStartEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>()
		{
			@Override
			public void onEventReceived(Event<CameraParamsSetupEventArgs> event, Object sender, CameraParamsSetupEventArgs e)
			{
				// Set dual-lens related parameters before starting preview
				CameraController cameraController = e.cameraController;
				if (cameraController != null)
				{
					
					// While active on the isDualLensMTK path, refocus is turned on and zsd-mode
					// off, and notifyParameterChanged signals that the prepared parameters
					// changed.
					if (getProperty(PROPERTY_IS_UFOCUS_ACTIVE))
					{
						if (isDualLensMTK())
						{
							LOG.V(TAG, "Set refocus parameter");
							cameraController.setCameraParameter("stereo-image-refocus", "on");
							
							LOG.V(TAG, "Switch to non zsd mode");
							cameraController.setCameraParameter("zsd-mode", "off");
							e.notifyParameterChanged();
						}
						else if (isDualLensOrignal())
						{
							enableDualLens(cameraController, false);
						}
					}
					else if (FeatureConfig.isDualLensParamNeeded())
					{
						LOG.V(TAG, "Disable dual-lens before starting preview");
						cameraController.setCameraParameter(PARAM_ENABLE_DUAL_LENS, "false");
					}
				}
				else
				{
					LOG.E(TAG, "Camera controller is null, cannot set related parameter before starting preview");
				}
			}
		});
	}


	/**
	 * Whether is capturing or not.
	 * 
	 * @return Capturing state.
	 */
	private boolean isCapturing()
	{
		UFocusCaptureState captureState = this.getProperty(PROPERTY_CAPTURE_STATE);
		// READY, PROCESSING and ABORTING are not capturing; late JPEGs and timeouts arriving in
		// those states are ignored.
		return (captureState == UFocusCaptureState.CAPTURING_1ST_PHOTO ||
				captureState == UFocusCaptureState.CAPTURED_1ST_PHOTO ||
				captureState == UFocusCaptureState.CAPTURING_2ND_PHOTO ||
				captureState == UFocusCaptureState.CAPTURED_2ND_PHOTO ||
				captureState == UFocusCaptureState.CAPTURING_3RD_PHOTO ||
				captureState == UFocusCaptureState.CAPTURED_3RD_PHOTO);
	}
	
	
	/**
	 * whether the camera is dual-lens for MTK
	 * 
	 * @return dual-lens state.
	 */
	private boolean isDualLensMTK()
	{
		// The UFocus type and the platform together pick one of the two dual-lens paths; the two
		// methods never both return true.
		return this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.DualLens && DisplayDevice.isMTKPlatform();
	}
	
	
	/**
	 * whether the camera is dual-lens for original support
	 * 
	 * @return dual-lens state.
	 */
	private boolean isDualLensOrignal()
	{
		return this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.DualLens && !DisplayDevice.isMTKPlatform();
	}
	
	
	/**
	 * Whether required data is received or not
	 * 
	 * @return requested data is received or not
	 */
	private boolean isDualLensDataReceived()
	{
		// main picture, JPS and mask data are all required,
		// unless the lens was covered when taking picture, then only main picture is required
		return (this.m_InputPhotoRawData.get(0) != null && 
				this.m_DualLensJpsData != null && 
				this.m_DualLensMaskData != null) ||
				(this.m_IsDualLensCoveredBeforeTakePicture == true && 
				this.m_InputPhotoRawData.get(0) != null);	
	}
	
	
	/**
	 * Whether target is in range or not.
	 * 
	 * @return Whether target is in range.
	 */
	private boolean isTargetInRange()
	{
		// check controller
		if(this.m_AutoFocusController == null)
		{
			// With no auto-focus controller the target counts as out of range, so single-lens
			// takes one shot and skips the merge.
			LOG.E(TAG, "isTargetInRange() - m_AutoFocusController is null, cannot get current focus distance/step");
			return false;
		}
		
		// get distance
		this.m_CurrentAFStep = this.m_AutoFocusController.getProperty(IAutoFocusController.PROPERTY_FOCUS_STEP);
		CameraController cameraController = this.getCameraController();
		// The live focus distance from the camera is preferred, and the cached property is used
		// only when there is no controller.
		this.m_CurrentAFDistance = (cameraController == null ? m_AutoFocusController.getProperty(IAutoFocusController.PROPERTY_FOCUS_DISTANCE) : cameraController.getFocusDistance());
		
		// check target in range or not
		boolean result = true;
		if (!BLOCK_CAPTURE_USING_FOCUS_STEPS)
		{
			result = this.checkFocusDistanceInRange(this.m_CurrentAFDistance);
			LOG.V(TAG, "isTargetInRange() - distance = " + this.m_CurrentAFDistance + ", inRange = " + result);
			
		}
		else
		{
			result = this.checkFocusStepInRange(this.m_CurrentAFStep);
			LOG.V(TAG, "isTargetInRange() - step = " + this.m_CurrentAFStep + ", inRange = " + result);

		}
		return result;
	}
	
	
	/**
	 * Link to components.
	 */
	private void linkToComponents()
	{
		LOG.V(TAG, "linkToComponents() - start");
		LOG.V(TAG, "linkToComponents() - end");
	}


	/**
	 * Load UFocus library dynamically.
	 */
	private synchronized static boolean loadUFocusLibrary()
	{
		// check library state
		if(m_IsSingleLensUFocusLibraryLoaded)
		{
			return true;
		}

		// find library file
		String libraryFileName = "libhtc_ufocusprocess.so";
		// Tries the app's native library directory first, then fixed system and data locations in
		// order, keeping the first file that exists.
		File libraryFile = new File(Path.combine(CameraApplication.current().getApplicationInfo().nativeLibraryDir, libraryFileName));
		if(!libraryFile.exists())
		{
			libraryFile = new File(Path.combine("/system/lib", libraryFileName));
		}
		if(!libraryFile.exists())
		{
			libraryFile = new File(Path.combine("/system/app/Camera/lib/arm", libraryFileName));
		}
		if(!libraryFile.exists())
		{
			libraryFile = new File(Path.combine("/system/priv-app/Camera/lib/arm", libraryFileName));
		}
		if(!libraryFile.exists())
		{
			libraryFile = new File(Path.combine("/data/app/com.htc.camera2-2/lib/arm", libraryFileName));
		}
		if(!libraryFile.exists())
		{
			libraryFile = new File(Path.combine("/data/app/com.htc.camera2-1/lib/arm", libraryFileName));
		}
		if(!libraryFile.exists())
		{
			LOG.E(UFocusController.class.getSimpleName(), "loadUFocusLibrary() - Cannot find ufocus library");
			return false;
		}

		// load library dynamically
		String libraryPath = libraryFile.getAbsolutePath();
		LOG.V(UFocusController.class.getSimpleName(), "loadUFocusLibrary() - Load '", libraryPath, "'");
		// A failed load is not cached, so the next call searches and tries again.
		m_IsSingleLensUFocusLibraryLoaded = loadUFocusLibrary(libraryPath);
		return m_IsSingleLensUFocusLibraryLoaded;
	}


	/**
	 * Lock auto-exposure and auto white-balance.
	 */
	private void lockAEAWB()
	{
		// check state
		if (this.m_ImageSettingsController == null)
		{
			LOG.E(TAG, "lockAEAWB() - cannot find interface IImageSettingsController");
			return;
		}
		LOG.V(TAG, "lockAEAWB() - start");

		// check handle
		if (this.m_AELockHandle != null || this.m_AWBLockHandle != null)
		{
			this.unlockAEAWB();
		}

		// lock AE AWB
		this.m_AELockHandle = this.m_ImageSettingsController.lockAutoExposure(this.getName());
		this.m_AWBLockHandle = this.m_ImageSettingsController.lockAutoWhiteBalance(this.getName());

		LOG.V(TAG, "lockAEAWB() - end");
	}


	/**
	 * Does the same AF bookkeeping as onAutoFocusFinished, so a cancelled focus still updates
	 * m_AFBounds for the merge.
	 */
	private void onAutoFocusCancelled(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e)
	{
		// Single Lens
		if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
		{
			// keep focus mode
			this.m_LastAutoFocusMode = e.focusMode;
			
			// get photo size
			Resolution resolution = null;
			// Capture rotation decides how the normalized area maps onto photo pixels.
			UIRotation rotation = this.getCameraThread().captureRotation.getValue();
			if(this.m_ResolutionManager != null)
			{
				resolution = this.m_ResolutionManager.photoResolution.getValue();
			}
			else
			{
				LOG.E(TAG, "onAutoFocusCancelled() - m_ResolutionManager is null, skip calculating AF bounds process");
			}
			
			// calculate AF bounds
			if(resolution != null)
			{
				// get normalized AF bounds if needed
				if (e.focusAreas != null && e.focusAreas.length > 0)
				{
					// Only the first focus area is used, and it is copied so later changes to the
					// event do not reach the stored bounds.
					this.m_LastNormalizedAFBounds = new RectF(e.focusAreas[0]);
				}
				else
				{
					this.m_LastNormalizedAFBounds = new RectF(DEFAULT_AUTO_FOCUS_AREA);
				}
				
				// get photo based focus bounds
				this.m_AFBounds = this.calculatePhotoBasedAFBounds(
					this.m_LastNormalizedAFBounds,
					new Size(resolution.getWidth(), resolution.getHeight()),
					rotation
				);
			}
		}
	}

	/**
	 * Raised after auto-focus has finished.
	 * 
	 * @param event Event key.
	 * @param sender Sender.
	 * @param e {@link AutoFocusEventArgs}
	 */
	private void onAutoFocusFinished(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e)
	{
		// Single Lens
		if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
		{
			// keep focus mode
			this.m_LastAutoFocusMode = e.focusMode;
			
			// get photo size
			Resolution resolution = null;
			// Same steps as onAutoFocusCancelled; the unswapped sensor resolution is passed and
			// calculatePhotoBasedAFBounds applies the rotation.
			UIRotation rotation = this.getCameraThread().captureRotation.getValue();
			if(this.m_ResolutionManager != null)
			{
				resolution = this.m_ResolutionManager.photoResolution.getValue();
			}
			else
			{
				LOG.E(TAG, "onAutoFocusFinished() - m_ResolutionManager is null, skip calculating AF bounds process");
			}
			
			// calculate AF bounds
			if(resolution != null)
			{
				// get normalized AF bounds if needed
				if (e.focusAreas != null && e.focusAreas.length > 0)
				{
					this.m_LastNormalizedAFBounds = new RectF(e.focusAreas[0]);
				}
				else
				{
					this.m_LastNormalizedAFBounds = new RectF(DEFAULT_AUTO_FOCUS_AREA);
				}
				
				// get photo based focus bounds
				this.m_AFBounds = this.calculatePhotoBasedAFBounds(
					this.m_LastNormalizedAFBounds,
					new Size(resolution.getWidth(), resolution.getHeight()),
					rotation
				);
			}
		}
		
	}


	/**
	 * Raised after CameraController has been closed.
	 * 
	 * @param event Event key.
	 * @param sender Sender.
	 * @param e {@link EventArgs}
	 */
	private void onCameraClosed(Event<EventArgs> event, Object sender, EventArgs e)
	{
		// check enabled or not 
		LOG.V(TAG, "onCameraClosed()");
		// Inactive closes change nothing; otherwise the flag for the current dual-lens path is
		// cleared so the next open sets it up again.
		if (!this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE))
		{
			return;
		}
		else if(isDualLensMTK())
		{
			LOG.W(TAG, "Reset m_IsDualLensPropertySet");
			m_IsDualLensPropertySet = false;
		}
		else if (isDualLensOrignal())
		{
			LOG.W(TAG, "Reset m_IsDualLensParamSet");
			m_IsDualLensParamSet = false;
		}
	}

	
	/**
	 * Raised after CameraController has been opened.
	 * 
	 * @param event Event key.
	 * @param sender Sender.
	 * @param e {@link CameraDeviceEventArgs}
	 */
	private void onCameraOpened(Event<CameraDeviceEventArgs> event, Object sender, CameraDeviceEventArgs e)
	{
		// get camera controller if need
		LOG.V(TAG, "onCameraOpened()");
		CameraController camController = getCameraController(); 
		if (camController == null)
		{
			LOG.E(TAG, "onCameraOpened() - cannot find camera controller, skip process");
		}
		else
		{
			// Filled only when empty, so a mode saved at MSG_ENTERED survives a reopen.
			if (m_OriginalFocusMode == null)
			{
				m_OriginalFocusMode = camController.getFocusMode();
			}
			
			// set stereo warning call-back
			if (getProperty(PROPERTY_IS_UFOCUS_ACTIVE) && isDualLensMTK())
			{
				LOG.V(TAG, "onCameraOpened() - set MTK stereo warning call-back");
				// The warning callback is registered per Camera instance, so each newly opened
				// device needs it again.
				this.setMTKStereoWarningCallback();
			}
		}
	}

	
	/**
	 * Raised before CameraController on opening event.
	 * 
	 * @param event Event key.
	 * @param sender Sender.
	 * @param e {@link CameraDeviceEventArgs}
	 */
	private void onCameraOpening(Event<CameraDeviceEventArgs> event, Object sender, CameraDeviceEventArgs e)
	{
		// add application mode
		LOG.V(TAG, "onCameraOpening()");
		// setProperty is static and invoked with a null target, so it can run before the Camera
		// instance exists.
		if (getProperty(PROPERTY_IS_UFOCUS_ACTIVE) && isDualLensMTK())
		{
			this.setMTKDualLensProperty();
		}
	}
	
	
	/**
	 * Called when capture state changed.
	 * 
	 * @param sender Sender.
	 * @param key Property key.
	 * @param e Event arguments.
	 */
	private void onCaptureStateChanged(Object sender, PropertyKey<UFocusCaptureState> key, PropertyChangeEventArgs<UFocusCaptureState> e)
	{
		LOG.V(TAG, "onCaptureStateChanged() - start");
		
		// get camera controller if need
		CameraController cameraController = this.getCameraController();
		switch (e.newValue)
		{
			// Single/Dual-Len
			case PROCESSING:
				// [Dual-Lens]Reset state
				if(isDualLensOrignal())
				{
					this.sendMessage(this, MSG_RESET_STATE);
					break;
				}
				
				// close UI
				this.sendMessage(this.m_UI, UFocusUI.MSG_NOTIFY_IMAGE_PROCESSING);
				
				// [Single/MTK Dual-Lens]Go to Processing
				if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens ||
				   (isDualLensMTK() && isDualLensDataReceived()))
				{
					if(isDualLensMTK()) this.removeMessages(MSG_MTK_TAKE_PICTURE_TIMEOUT);
					this.onEnteringProcessingState();
				}
				break;
				
			// Single/Dual-Len
			case ABORTING:
				// Aborting tells the UI, ends the capture on the camera thread and drops the
				// handle before the reset runs.
				this.sendMessage(this.m_UI, 10006, 0, 0, this.m_CaptureHandle);
				
				this.getCameraThread().endTakePicture(m_CaptureHandle);
				this.m_CaptureHandle = null;
				
				this.sendMessage(this, MSG_RESET_STATE);
				break;

			// Single-Len
			case CAPTURING_2ND_PHOTO:
				// If the target has left range since the first shot, the focus mode is read again
				// so the one restored later is current.
				if(!this.isTargetInRange())
				{
					if(cameraController != null)
					{
						this.m_OriginalFocusMode = cameraController.getFocusMode();
					}
					else
					{
						LOG.E(TAG, "onCaptureStateChanged() - cannot get current focus mode since no camera controller");
					}
				}
				// Start preview due to the preview was stopped by previous capture
				this.startPreviewBeforeTakingPicture();
				this.prepareTakingInfinityPhoto();
				// Posts MSG_TAKE_NEXT_PICUTRE with TAKING_PICUTRE_DELAY (300 ms) after preview
				// restarts and the focus mode is applied.
				this.sendMessage(this, MSG_TAKE_NEXT_PICUTRE, TAKING_PICUTRE_DELAY, true);
				break;

			// Single-Len
			case CAPTURING_3RD_PHOTO:
				// Start preview due to the preview was stopped by previous capture
				this.startPreviewBeforeTakingPicture();
				// Macro counterpart of the second-photo step, with the same delay before the next
				// picture.
				this.prepareTakingMacroPhoto();
				this.sendMessage(this, MSG_TAKE_NEXT_PICUTRE, TAKING_PICUTRE_DELAY, true);
				break;

			default:
				break;
		}
		LOG.V(TAG, "onCaptureStateChanged() - end");
	}
	
	
	/**
	 * Called when entering processing state.
	 */
	private void onEnteringProcessingState()
	{
		LOG.V(TAG, "onEnteringProcessingState() - start");
		
		// get camera controller if need
		CameraController cameraController = this.getCameraController();
		
		// restores original focus mode
		this.restoreFocusMode();
		
		// stop preview
		if (cameraController != null)
		{
			cameraController.stopPreview();
		}
		else
		{
			LOG.E(TAG, "onEnteringProcessingState() - cannot stop preview since no camera controller");
		}
		
		// process photos
		byte[] resultImage = this.processPhotos();
		
		// UI action
		if (this.m_NeedActionScreen)
		{
			ReviewImage reviewImage = this.createReviewImage(resultImage);
			this.sendMessage(this.m_UI, 10005, 0, 0, new Object[]{
				reviewImage.bitmap, reviewImage.bounds
			});
		}
		
		// save photo
		CameraThread cameraThread = this.getCameraThread();
		// Uncovered dual-lens captures on the isDualLensMTK path get the three-buffer task;
		// single-lens and covered dual-lens captures save only the result JPEG.
		if(this.getProperty(PROPERTY_UFOCUS_TYPE) != UFocusType.SingleLens &&
		   !this.m_IsDualLensCoveredBeforeTakePicture)
		{
			if(isDualLensMTK())
			{
				this.m_SaveImageTask = new SaveUFocusDualLensImageTask(this.m_CaptureHandle, resultImage, this.m_DualLensJpsData, this.m_DualLensMaskData);
			}
		}
		else
		{
			this.m_SaveImageTask = new SaveUFocusSingleLensImageTask(this.m_CaptureHandle, resultImage, this.m_ExifTags, this.m_CaptureRotation);
		}
		cameraThread.saveImage(m_SaveImageTask);
		
		// notify thread
		this.sendMessage(this.m_UI, 10004, 0, 0, this.m_CaptureHandle);
		// The capture is ended and the reset only posted, so the save task above already holds the
		// handle that resetState will null.
		cameraThread.endTakePicture(this.m_CaptureHandle);
		this.sendMessage(this, MSG_RESET_STATE);
		
		LOG.V(TAG, "onEnteringProcessingState() - end");
	}
	
	
	/**
	 * Raised before capturing image.
	 * 
	 * @param sender Sender.
	 * @param key Event key.
	 * @param e {@link FocusAreasEventArgs}
	 */
	private void onFocusBeforeCapturing(Object sender, EventKey<FocusAreasEventArgs> key, FocusAreasEventArgs e)
	{
		LOG.V(TAG, "onFocusBeforeCapturing() - start");
		
		// get camera controller if need
		CameraController cameraController = this.getCameraController();

		if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
		{
			// keep the original focus mode for restoring
			if (this.m_OriginalFocusMode == null)
			{
				if(cameraController != null)
				{
					this.m_OriginalFocusMode = cameraController.getFocusMode();
				}
				else
				{
					LOG.E(TAG, "onFocusBeforeCapturing() - cannot get current focus mode since no camera controller");
				}
			}
			
			// update auto-focus bounds by largest face
			if (this.m_LargestFaceBounds != null && this.m_LastAutoFocusMode != AutoFocusMode.Touch)
			{
				LOG.V(TAG, "onFocusBeforeCapturing() - largest face bounds found");

				// get normalized AF bounds
				this.m_FaceNormalizedAFBounds = this.calculateNewFaceFocusBounds(this.m_LargestFaceBounds,
					this.getCameraThread().captureRotation.getValue()
				);
				List<RectF> focusAreas = new ArrayList<RectF>();
				focusAreas.add(this.m_FaceNormalizedAFBounds);
				// update properties
				e.focusAreas = focusAreas;
				e.setHandled();
			}
			else
			{
				LOG.V(TAG, "onFocusBeforeCapturing() - skip modifying focus area, because " +
						(this.m_LargestFaceBounds != null ? "has largest face bounds" : "don't have largest face bounds" ) +
						(this.m_LastAutoFocusMode == AutoFocusMode.Touch ? " and last autofocus mode is Touch" : "")
				);
			}
		}
		LOG.V(TAG, "onFocusBeforeCapturing() - end");
	}


	/**
	 * Called when focus distance changed.
	 * 
	 * @param sender Sender.
	 * @param key Property key.
	 * @param e Event arguments.
	 */
	private void onFocusDistanceChanged(Object sender, PropertyKey<Float> key, PropertyChangeEventArgs<Float> e)
	{
		// get value
		if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
		{
			// Only single lens uses focus distance, to warn about subjects out of range.
			this.m_CurrentAFDistance = e.newValue;
			LOG.V(TAG, "onFocusDistanceChanged() - current focus distance = " + this.m_CurrentAFDistance);
			this.checkFocusDistance(this.m_CurrentAFDistance);
		}
	}


	/**
	 * called when focus steps changed
	 * 
	 * @param sender Sender.
	 * @param key Property key.
	 * @param e Event arguments.
	 */
	private void onFocusStepChanged(Object sender, PropertyKey<Integer> key, PropertyChangeEventArgs<Integer> e)
	{
		if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
		{
			this.m_CurrentAFStep = e.newValue;
			LOG.V(TAG, "onFocusStepChanged() - current focus steps = " + this.m_CurrentAFStep);
			this.checkFocusStep(this.m_CurrentAFStep);
		}
	}

	
	/**
	 * Called when JPEG callback timeout.
	 * 
	 * @param jpegIndex JPEG call-back Index.
	 */
	private void onJpegCallbackTimeout(int jpegIndex)
	{
		LOG.E(TAG, "onJpegCallbackTimeout(" + jpegIndex + ")");
		// A timeout arriving after the capture has left the capturing states is ignored, so a late
		// timer cannot fail a finished capture.
		if (!this.isCapturing())
		{
			LOG.W(TAG, "onJpegCallbackTimeout() - " +
						"Capture state is " + this.getProperty(PROPERTY_CAPTURE_STATE) +
						", ignore timeout");
			return;
		}

		this.onTakingPictureFailed(this.m_CaptureHandle);
	}

	
	@Override // Component
	protected void onMonitoredComponentAdded(Component component)
	{
		super.onMonitoredComponentAdded(component);
		if(component instanceof IManualModeInterface)
		{
			this.m_ManualModeController = (IManualModeInterface) component;
			// Monitoring stops after the first manual-mode component is found; it is enabled at
			// once if single-lens UFocus is already active.
			this.stopMonitoringComponent(IManualModeInterface.class);
			
			if(this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE) && this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
			{
				this.enableManualMode();
			}
		}
	}
	
	/**
	* Called when Jps callback is called.
	*
	* @param data Jps data
	*/
	private void onMTKStereoJpsCallbackReceived(byte[] data)
	{
		LOG.W(TAG, "onMTKStereoJpsCallback() - length = " + (data != null ? data.length : "null"));
		// A null buffer is stored as null, so isDualLensDataReceived stays false and the capture
		// ends by timeout.
		this.m_DualLensJpsData = data;
		this.sendMessage(this, MSG_CHECK_PROCEED_PROCESSING_IMAGE, true);
	}

	/**
	* Called when Mask callback is called.
	*
	* @param data Mask data
	*/
	private void onMTKStereoMaskCallbackReceived(byte[] data)
	{
		LOG.W(TAG, "onMTKStereoMaskCallback() - length = " + (data != null ? data.length : "null"));
		this.m_DualLensMaskData = data;
		this.sendMessage(this, MSG_CHECK_PROCEED_PROCESSING_IMAGE, true);
	}

	/**
	* Called when Warning callback is called.
	*
	* @param type Warning type
	*/
	private void onMTKStereoWarningCallbackReceived(int type)
	{
		LOG.W(TAG, "onMTKStereoWarningCallback() - type = " + type);
		// Other warning types leave the covered flag as it was; only TOO_CLOSE, LENS_COVERED and
		// READY change it.
		if(type == DUAL_CAMERA_TOO_CLOSE || 
		   type == DUAL_CAMERA_LENS_COVERED)
		{
			this.m_IsDualLensCovered = true;
			this.sendMessage(this.m_UI, 10012, 0, 0,
					type == DUAL_CAMERA_TOO_CLOSE ? IUFocusController.DuoLensWarningType.TOO_CLOSE : IUFocusController.DuoLensWarningType.COVERED);
		}
		else if(type == DUAL_CAMERA_READY)
		{
			this.m_IsDualLensCovered = false;
			this.sendMessage(this.m_UI, 10013);
		}
	}
	
	/**
	 * Called when picture has been taken.
	 * 
	 * @param pictureInfo Picture information.
	 * @param cameraController CameraController.
	 */
	@Override // PictureCallback
	public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController)
	{
		// stop timer
		if (this.m_TimeoutController != null)
		{
			// The timer is stopped before any check, so a dropped JPEG cannot also trigger a
			// timeout.
			this.m_TimeoutController.stopTimer(this.m_JpegTimeoutTimerHandle);
		}

		// check state
		if (this.m_ShutterIndex <= this.m_JpegIndex)
		{
			LOG.E(TAG, "onPictureTaken() - Shutter call-back[" + this.m_JpegIndex + "] is missing");
			this.onJpegCallbackTimeout(this.m_JpegIndex);
			return;
		}
		// A missing raw callback only logs; the merge falls back to JPEG-only input.
		if (this.m_RawIndex <= this.m_JpegIndex && this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
		{
			LOG.W(TAG, "onPictureTaken() - Raw call-back[" + this.m_JpegIndex + "] is missing");
		}
		if (!this.isCapturing())
		{
			LOG.W(TAG, "onPictureTaken() - " +
						"Current capture state is " + this.getProperty(PROPERTY_CAPTURE_STATE) +
						", drop picture");
			return;
		}

		// handle call-back
		this.onPictureTaken(this.m_JpegIndex, pictureInfo.data, cameraController);
		this.m_JpegIndex++;
	}


	/**
	 * Called when picture has been taken.
	 * 
	 * @param index JPEG call-back index.
	 * @param jpegRawData JEPG raw data.
	 * @param cameraController CameraController.
	 */
	private void onPictureTaken(int index, byte[] jpegRawData, CameraController cameraController)
	{
		// check state
		LOG.W(TAG, "JPEG call-back [" + index + "], length = " + (jpegRawData != null ? jpegRawData.length : "null"));
		// First moves CAPTURING_n to CAPTURED_n; a JPEG in any other state is dropped before its
		// data is stored.
		switch (this.getProperty(PROPERTY_CAPTURE_STATE))
		{
			case CAPTURING_1ST_PHOTO:
				this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.CAPTURED_1ST_PHOTO);
				break;

			case CAPTURING_2ND_PHOTO:
				this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.CAPTURED_2ND_PHOTO);				
				break;

			case CAPTURING_3RD_PHOTO:
				this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.CAPTURED_3RD_PHOTO);
				
				break;

			default:
				LOG.E(TAG, "takePicture() - unexpected capture state : " + this.getProperty(PROPERTY_CAPTURE_STATE).toString() + ", so dropping it");			
				return;
		}
		
		// check main image
		this.getCameraThread();
		boolean isCapturing = true;
		if (isCapturing)
		{
			// Empty or null JPEG data is not stored, but the state still moves on below.
			if (jpegRawData == null || jpegRawData.length == 0)
			{				
				LOG.W(TAG, "onPictureTaken() - No memory for JPEG RAW data, stop capturing");
				isCapturing = false;
			}
		}
		else
		{
			if (jpegRawData == null || jpegRawData.length == 0)
			{				
				LOG.W(TAG, "onPictureTaken() - No memory for JPEG RAW data");
			}
		}
		
		// keep images
		if(isCapturing)
		{
			// Stored at m_JpegIndex, the same value the caller passed as index, because the
			// increment happens only after this returns.
			this.m_InputPhotoRawData.set(this.m_JpegIndex, jpegRawData);
			this.m_TakePictureIndex = index;
		}
		else
		{
			LOG.W(TAG, "onPictureTaken() - isCapturing is false.");
		}
		
		// Each setReadOnlyProperty here fires onCaptureStateChanged, which does the actual work. A
		// single lens in range goes on to the second photo; everything else goes to PROCESSING.
		switch (this.getProperty(PROPERTY_CAPTURE_STATE))
		{
			case CAPTURED_1ST_PHOTO:
			{
				// check availability
				if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
				{
					if (this.m_IsTargetInRangeWhileTakingPicture)
					{
						// go to take 2nd photo
						this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.CAPTURING_2ND_PHOTO);
					}
					else
					{
						this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.PROCESSING);
					}
				}
				// Dual-Lens
				else if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.DualLens)
				{
					this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.PROCESSING);
				}
				break;
			}
			case CAPTURED_2ND_PHOTO:
				// go to processing it
				this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.PROCESSING);
				
				break;

			case CAPTURED_3RD_PHOTO:
				// go to processing it
				this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.PROCESSING);
				break;
			
			default:
				break;
		}
	}


	/**
	 * Called when picture raw data has been taken.
	 * 
	 * @param index JPEG call-back index.
	 * @param data Raw data.
	 * @param cameraController CameraController.
	 */
	private void onRawPictureTaken(int index, byte[] data, CameraController cameraController)
	{
		LOG.V(TAG, "Raw call-back [", index, "], length = " + (data != null ? data.length : "null"));
		// The identity check only logs; a foreign buffer is still stored.
		if (this.m_RawPictureDataBuffer != data)
		{
			LOG.E(TAG, "onPictureTaken() - Unknown RAW data buffer");
		}
		this.m_InputPhotoYUVRawData.set(index, data);
	}


	/**
	 * Called when shutter.
	 * 
	 * @param bCaptureReject Whether capture is rejected.
	 */	
	@Override // ShutterCallback
	public void onShutter(boolean bCaptureReject)
	{
		// Passes the index before incrementing, matching the raw and JPEG counters.
		this.onShutter(this.m_ShutterIndex);
		this.m_ShutterIndex++;
	}


	/**
	 * Called when shutter.
	 * 
	 * @param index Index number of shutter.
	 */
	private void onShutter(int index)
	{
		LOG.V(TAG, "Shutter call-back [", index, "]");
		
		// single-lens in range takes two photos, the 2nd shutter call-back is the last one
		boolean isLastShutterCallback = true;
		// A single lens in range expects two shutters and treats index 1 as the last; every other
		// case treats each shutter as last. For single lens out of range the sound plays at index
		// 0.
		if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens && this.m_IsTargetInRangeWhileTakingPicture)
		{
			isLastShutterCallback = (index == 1);
		}
		
		if (this.getCameraThread().isShutterSoundNeeded())
		{
			LOG.V(TAG, "onShutter() - isLastShutterCallback = " + isLastShutterCallback);
			if (isLastShutterCallback)
			{
				this.getCameraThread().playShutterSound();
			}
		}
		
		// Single lens out of range never sends UI message 10021, even though its shutter counts as
		// last.
		if (isLastShutterCallback && (this.getProperty(PROPERTY_UFOCUS_TYPE) != UFocusType.SingleLens || this.m_IsTargetInRangeWhileTakingPicture))
		{
			this.sendMessage(this.m_UI, 10021, true);
		}
	}


	/**
	 * Called when failed taking picture.
	 */
	private void onTakingPictureFailed(CaptureHandle captureHandle)
	{
		LOG.W(TAG, "onTakingPictureFailed() - start");
		// notify UI
		this.sendMessage(this.m_UI, 10020);
		
		// fire event
		CameraThread cameraThread = this.getCameraThread();
		// Failure is reported with InvalidState and the capture ended before resetState runs
		// synchronously, so the next takePicture finds READY.
		cameraThread.captureFailedEvent.raise(this, new CaptureEventArgs(captureHandle, CaptureFailedReason.InvalidState));
		cameraThread.endTakePicture(captureHandle);
		
		// reset state
		this.resetState();
		LOG.W(TAG, "onTakingPictureFailed() - end");
	}
	
	private void onTakingPictureStateChanged(Property<TakingPictureState> property,
			PropertyChangedEventArgs<TakingPictureState> e) {
		LOG.V(TAG, "onTakingPictureStateChanged() - from "
				+ e.oldValue.toString() + " to " + e.newValue.toString()
				+ " - start");
		
		LOG.V(TAG, "onTakingPictureStateChanged() - end");
		
	}
	

	@Override // IPreCaptureAutoFocusHandler
	public boolean preCaptureAutoFocus(List<RectF> focusAreas, final IPreCaptureAutoFocusHandler.PreCaptureAutoFocusCallback callback, int flags)
	{
		// Check UFocus active or not
		if(!this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE) || this.getProperty(PROPERTY_UFOCUS_TYPE) != UFocusType.SingleLens)
		{
			return false;
		}
		
		// check range and do auto-focus
		if (!this.isTargetInRange())
		{
			// change back to auto
			CameraController controller = this.getCameraController();
			// Switches to auto focus so the out-of-range target is focused before capture; the
			// short sleep gives the mode change time to apply.
			controller.setFocusMode("auto");
			try
			{
				Thread.sleep(SET_AUTO_FOCUS_AUTO_MODE_DELAY_TIME);
			}
			catch (InterruptedException ex)
			{

			}
			
			// use default auto-focus bounds if no focus areas
			List<RectF> faceList = focusAreas;
			// Without supplied areas the central default area is used, so setFocusAreas always
			// gets at least one area.
			if (faceList == null || faceList.isEmpty())
			{
				faceList = new ArrayList<RectF>();
				faceList.add(DEFAULT_AUTO_FOCUS_AREA);
			}
			
			// set focus areas and do auto-focus
			ArrayList<Camera.Area> cameraAreas = convertToCameraAreas(faceList);
			
			// setup camera controller 
			controller.setFocusAreas(cameraAreas);	
			controller.doSetCameraParameters();
			
			RectF[] arrayfocusAreas = null;
			// Face bounds are sent to the UI only when a face exists and the last focus was not a
			// touch; otherwise the UI gets null.
			if(this.m_LargestFaceBounds != null && this.m_LastAutoFocusMode != AutoFocusMode.Touch)
			{
				// get normalized bounds
				arrayfocusAreas = new RectF[]{
					this.m_FaceNormalizedAFBounds
				};
			}			
			
			this.sendMessage(this.m_UI, 10016, 0, 0, arrayfocusAreas);
			
			controller.autoFocus(new CameraController.AutoFocusCallback()
			{
				@Override
				public void onAutoFocus(boolean success, CameraController cameraController)
				{
					UFocusController.this.sendMessage(m_UI, 10017);
					LOG.W(TAG, "onAutoFocus() - success = " + success);
					// Returns true at once; the caller learns the outcome later through this
					// callback.
					callback.onAutoFocusFinished(UFocusController.this, success);
				}
			});
			
			return true;
		}
		
		// target is in range, don't need to auto-focus
		else
		{
			return false;
		}
	}
	
	
	/**
	 * Prepare to take infinity photo.
	 */
	private void prepareTakingInfinityPhoto()
	{
		LOG.V(TAG, "prepareTakingInfinityPhoto() - start");

		// get camera controller
		CameraController cameraController = this.getCameraController();
		if(cameraController != null)
		{
			// set and apply to camera controller
			cameraController.setFocusMode("infinity");
			cameraController.doSetCameraParameters();
			// Marks the change so resetState restores the original mode even if processing never
			// runs.
			this.m_IsFocusModeChanged = true;
		}
		else
		{
			LOG.E(TAG, "prepareTakingInfinityPhoto() - cannot find camera controller, skip process");
		}
		LOG.V(TAG, "prepareTakingInfinityPhoto() - end");
	}


	/**
	 * Prepare to take macro photo.
	 */
	private void prepareTakingMacroPhoto()
	{
		LOG.V(TAG, "prepareTakingMacroPhoto() - start");

		// get camera controller
		CameraController cameraController = this.getCameraController();
		if(cameraController != null)
		{
			// set and apply to camera controller
			cameraController.setFocusMode("macro");
			cameraController.doSetCameraParameters();
			// Same flag as for infinity; restoreFocusMode clears it.
			this.m_IsFocusModeChanged = true;
		}
		else
		{
			LOG.E(TAG, "prepareTakingMacroPhoto() - cannot find camera controller, skip process");
		}
		LOG.V(TAG, "prepareTakingMacroPhoto() - end");
	}


	/**
	 * Process photos.
	 * 
	 * @return Process result.
	 */
	private byte[] processPhotos()
	{
		LOG.V(TAG, "processPhotos()");
		byte[] result = null;
		if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
		{
			// ufocus
			if (this.m_IsTargetInRangeWhileTakingPicture)
			{
				result = this.processUFocusImages();
				if (result != null)
				{
					return result;
				}
				LOG.E(TAG, "processPhotos() - result is null, return 1st photo(AF)");
				return this.m_InputPhotoRawData.get(0);
			}
			else
			{
				LOG.W(TAG, "processPhotos() - target wasn't in range, skip process");
				this.sendMessage(m_UI, 10010, 0, 0, UFocusEngineErrorCode.ERROR);
			}
		}
		LOG.V(TAG, "processPhotos() - return 1st photo by default");
		// Dual lens always returns slot 0, its only shot.
		return this.m_InputPhotoRawData.get(0);
	}


	/**
	 * Process images with UFocus process.
	 * 
	 * @return JEPG raw data of process result.
	 */
	private byte[] processUFocusImages()
	{
		// check data
		if (
			this.m_InputPhotoRawData.get(0) == null ||
			this.m_InputPhotoRawData.get(1) == null)
		{
			throw new RuntimeException("No JPEG raw data");
		}
		
		boolean isYuvDataValid = true;
		// YUV data is optional; when incomplete the merge gets null YUV and uses JPEG only.
		if (
				this.m_InputPhotoYUVRawData.get(0) == null ||
				this.m_InputPhotoYUVRawData.get(1) == null)
		{
			LOG.W(TAG, "processUFocusImages() - YUV raw data incomplete(missing), use JPEG to process");
			isYuvDataValid = false;
		}
		// load library for single-lens
		if(!loadUFocusLibrary())
		{
			throw new RuntimeException("Fail to load ufocus library.");
		}
		
		Reference<byte[]> resultImage = new Reference<byte[]>();
		// check auto-focus bounds
		if(this.m_AFBounds == null)
		{
			LOG.W(TAG, "processUFocusImages() - AF_bounds is null, calculate default bounds");
			Resolution resolution = this.m_ResolutionManager.photoResolution.getValue();
			UIRotation rotation = this.getCameraThread().captureRotation.getValue();
			this.m_LastNormalizedAFBounds = new RectF(DEFAULT_AUTO_FOCUS_AREA);
			this.m_AFBounds = this.calculatePhotoBasedAFBounds(
				this.m_LastNormalizedAFBounds,
				new Size(resolution.getWidth(), resolution.getHeight()),
				rotation
			);
		}
		
		//load camera native library
		CameraNativeLibrary.load();
		
		//do UFocusprocess
		int resultCode = processUFocusImages(
		this.m_InputPhotoRawData.get(0), this.m_InputPhotoRawData.get(1), null,
		(isYuvDataValid && !DisplayDevice.isMTKPlatform()) ? this.m_InputPhotoYUVRawData.get(0) : null,
		(isYuvDataValid && !DisplayDevice.isMTKPlatform()) ? this.m_InputPhotoYUVRawData.get(1) : null,
			this.m_PhotoSize.width, this.m_PhotoSize.height,
			(BLOCK_CAPTURE_USING_FOCUS_STEPS ? this.m_CurrentAFStep : (int) (this.m_CurrentAFDistance * 100 + 0.5f)),
			this.m_AFAccelerometerValues, this.m_InfAccelerometerValues,
			this.m_AFBounds.x, this.m_AFBounds.y, this.m_AFBounds.width, this.m_AFBounds.height,
			resultImage
		);
		this.m_ProcessResultCode = UFocusEngineErrorCode.findMatchingCode(resultCode);
		
		LOG.V(TAG, "processUFocusImages() - result code = " + resultCode +
			", matching code name = " + this.m_ProcessResultCode.toString());
		
		// Non-zero codes are sent to the UI, but whatever image came back is still returned;
		// processPhotos falls back when it is null.
		if(this.m_ProcessResultCode != UFocusEngineErrorCode.NO_ERROR)
		{
			this.sendMessage(m_UI, 10010, 0, 0, this.m_ProcessResultCode);
		}
		
		return resultImage.target;
	}


	/**
	 * Reset states and prepare for next taking photos.
	 */
	private void resetState()
	{
		LOG.V(TAG, "resetState() - start");
		
		// Counters go back to zero, so the next takePicture sees m_JpegIndex 0 and starts a new
		// capture.
		this.m_ShutterIndex = 0;
		this.m_JpegIndex = 0;
		this.m_RawIndex = 0;
		this.m_TakePictureIndex = 0;
		this.m_CaptureHandle = null;
		this.m_ExifTags = null;
		this.m_SaveImageTask = null;

		this.m_CaptureRotation = null;
		this.m_PhotoSize = null;
		
		this.m_CurrentAFStep = 0;
		this.m_CurrentAFDistance = 0;
		this.m_ProcessResultCode = UFocusEngineErrorCode.NO_ERROR;
		
		this.m_DualLensJpsData = null;
		this.m_DualLensMaskData = null;
		
		this.m_IsTargetInRangeWhileTakingPicture = true;
		this.m_IsDualLensCoveredBeforeTakePicture = false;

		for (int i = 0; i < this.m_InputPhotoRawData.size(); i++)
		{
			this.m_InputPhotoRawData.set(i, null);
		}
		
		for (int i = 0; i < this.m_InputPhotoYUVRawData.size(); i++)
		{
			this.m_InputPhotoYUVRawData.set(i, null);
		}
		
		// Releases the AE and AWB locks taken for the first shot; unlockAEAWB only logs when none
		// are held.
		this.unlockAEAWB();
		if (this.m_IsFocusModeChanged)
		{
			this.restoreFocusMode();
		}
		// Cleared so the next capture reads the focus mode again instead of restoring a stale one.
		this.m_OriginalFocusMode = null;

		this.sendMessage(this.m_UI, 10002);
		
		// READY is set last, after all buffers and locks are released, so a new takePicture finds
		// a clean state.
		this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.READY);
		LOG.V(TAG, "resetState() - end");
	}


	/**
	 * Reset MTK stereo JPS call back.
	 */
	private void resetMTKStereoJpsCallback()
	{
		LOG.W(TAG, "resetMTKStereoJpsCallback()");
		if(this.setStereoCameraJpsCallback != null)
		{
			try {
				// new Object[]{null} passes one null argument, which unregisters the callback; a
				// bare null would mean no arguments at all.
				this.setStereoCameraJpsCallback.invoke(this.getCameraThread().getCameraController().getCamera(), new Object[] { null });
			} catch (Exception ex) {
				LOG.E(TAG, "resetMTKStereoJpsCallback() - Error occurred : ", ex);
			} 
		}
		else
		{
			LOG.E(TAG, "resetMTKStereoJpsCallback() - cannot find reflection method");
		}				
	}
	
	/**
	 * Reset MTK stereo mask call back.
	 */
	private void resetMTKStereoMaskCallback()
	{
		LOG.W(TAG, "resetMTKStereoMaskCallback()");
		if(this.setStereoCameraMaskCallback != null)
		{
			try {
				// Same single-null-argument form as the JPS reset, here unregistering the mask
				// callback.
				this.setStereoCameraMaskCallback.invoke(this.getCameraThread().getCameraController().getCamera(), new Object[] { null });
			} catch (Exception ex) {
				LOG.E(TAG, "resetMTKStereoMaskCallback() - Error occurred : ", ex);
			} 
		}
		else
		{
			LOG.E(TAG, "resetMTKStereoMaskCallback() - cannot find reflection method");
		}				
	}
	
	/**
	 * Restore original focus mode.
	 */
	private void restoreFocusMode()
	{
		// check UFocus type
		if(this.getProperty(PROPERTY_UFOCUS_TYPE) != UFocusType.SingleLens)
		{
			LOG.V(TAG, "restoreFocusMode() - not SingleLens, don't need to restore");
			return;
		}
		LOG.V(TAG, "restoreFocusMode() - start");

		// restore original focus mode
		if (this.m_OriginalFocusMode == null)
		{
			LOG.W(TAG, "restoreFocusMode() - original focus mode is null");
		}
		CameraController camController = this.getCameraController();
		if (camController != null)
		{
			camController.setFocusMode(this.m_OriginalFocusMode);
			camController.doSetCameraParameters();
		}
		else
		{
			LOG.E(TAG, "restoreFocusMode() - cannot restore focus mode since no controller available");
		}
		// Cleared even when no controller was available, so resetState does not retry.
		this.m_IsFocusModeChanged = false;
		LOG.V(TAG, "restoreFocusMode() - end");
	}
	
	/**
	 * Set property for MTK stereo camera.
	 */
	private void setMTKDualLensProperty()
	{
		LOG.W(TAG, "setMTKDualLensProperty()");
		if(this.setMTKCameraProperty != null)
		{
			try 
			{
				LOG.W(TAG, "setMTKDualLensProperty() - set property");
				Object[] paramObjs = new Object[] { ROPERTY_KEY_CLIENT_APPMODE, APP_MODE_NAME_MTK_DUAL_CAMERA };
				// The target is null because setProperty is static; the flag is set only when the
				// call succeeds.
				this.setMTKCameraProperty.invoke(null, paramObjs);
				this.m_IsDualLensPropertySet = true;
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
			{
				LOG.E(TAG, "setMTKDualLensProperty() - Error occurred : ", ex);
			}
		}
		else
		{
			LOG.E(TAG, "setMTKDualLensProperty() - cannot find reflection method");
		}				
	}

	/**
	 * Set refocus mode for MTK stereo.
	 */
	private void setMTKRefocusMode()
	{
		LOG.W(TAG, "setMTKRefocusMode()");
		if(this.setMTKRefocusMode != null)
		{
			try 
			{
				// The boolean parameter is boxed as true inside the argument array.
				Object[] paramObjs = new Object[] { true };						
				Camera.Parameters mtkParameters = this.getCameraController().getCamera().getParameters();
				this.setMTKRefocusMode.invoke(mtkParameters, paramObjs);	
			} catch (Exception ex) 
			{
				LOG.E(TAG, "setMTKRefocusMode() - Error occurred : ", ex);
			} 
		}			
	}
	
	/**
	 * Set refocus jps file name for MTK stereo.
	 */
	private void setMTKRefocusJpsFileName()
	{
		LOG.W(TAG, "setMTKRefocusJpsFileName()");
		if(this.setMTKRefocusJpsFileName != null)
		{
			try 
			{
				Object[] paramObjs = new Object[] { REFOCUS_TAG };						
				// Cached changes are sent first and the cache is reloaded after, so the next
				// doSetCameraParameters() keeps the file name.
				CameraController cameraController = this.getCameraController();
				// The next line's existing comment explains why doSetCameraParameters must come
				// first.
				cameraController.doSetCameraParameters();
				Camera.Parameters mtkParameters = cameraController.getCamera().getParameters();
				this.setMTKRefocusJpsFileName.invoke(mtkParameters, paramObjs);	
				// The edited parameters are written to the Camera, and updateCameraParameters then
				// refreshes the controller's cache with them.
				cameraController.getCamera().setParameters(mtkParameters);
				cameraController.updateCameraParameters();
			} catch (Exception ex) 
			{
				LOG.E(TAG, "setMTKRefocusMode() - Error occurred : ", ex);
			} 
		}			
	}
	
	/**
	 * Set Jps call back for MTK stereo.
	 */
	private void setMTKStereoJpsCallback()
	{
		LOG.W(TAG, "setMTKStereoJpsCallback()");
		final CameraThread cameraThread = this.getCameraThread();
		if(this.StereoCameraJpsCallback != null)
		{
			// The callback interface is known only at runtime, so a dynamic proxy implements it
			// and forwards onCapture buffers to onMTKStereoJpsCallbackReceived.
			Object CallbackInstance = Proxy.newProxyInstance(
					StereoCameraJpsCallback.getClassLoader(),
					new Class[] { StereoCameraJpsCallback },
					new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							
							if (method.getName().equals("onCapture")) {
								onMTKStereoJpsCallbackReceived((byte[]) args[0]);
								return 1;
							}
							return -1;
						}
					});
			
			if(this.setStereoCameraJpsCallback != null)
			{
					try {
						// Registered on the Camera of the current controller, so it must be set
						// again after a reopen.
						this.setStereoCameraJpsCallback.invoke(cameraThread.getCameraController().getCamera(), CallbackInstance);
					} catch (Exception ex) {
						LOG.E(TAG, "setMTKStereoJpsCallback() - Error occurred : ", ex);
					} 
			}
			else
			{
				LOG.E(TAG, "setMTKStereoJpsCallback() - cannot find reflection method");
			}			
		}
		else
		{
			LOG.E(TAG, "setMTKStereoJpsCallback() - cannot find reflection class");
		}	
	}
	
	/**
	 * Set Mask call back for MTK stereo.
	 */
	private void setMTKStereoMaskCallback()
	{
		LOG.W(TAG, "setMTKStereoMaskCallback()");
		final CameraThread cameraThread = this.getCameraThread();
		if(this.StereoCameraMaskCallback != null)
		{
			// Same proxy pattern as the JPS callback, forwarding onCapture to the mask handler.
			Object CallbackInstance = Proxy.newProxyInstance(
					StereoCameraMaskCallback.getClassLoader(),
					new Class[] { StereoCameraMaskCallback },
					new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							
							if (method.getName().equals("onCapture")) {
								onMTKStereoMaskCallbackReceived((byte[]) args[0]);
								return 1;
							}
							return -1;
						}
					});
			
			if(this.setStereoCameraMaskCallback != null)
			{
					try {
						this.setStereoCameraMaskCallback.invoke(cameraThread.getCameraController().getCamera(), CallbackInstance);
					} catch (Exception ex) {
						LOG.E(TAG, "setMTKStereoMaskCallback() - Error occurred : ", ex);
					} 
			}
			else
			{
				LOG.E(TAG, "setMTKStereoMaskCallback() - cannot find reflection method");
			}			
		}
		else
		{
			LOG.E(TAG, "setMTKStereoMaskCallback() - cannot find reflection class");
		}	
	}

	
	/**
	 * Set Warning call back for MTK stereo.
	 */
	private void setMTKStereoWarningCallback()
	{
		LOG.W(TAG, "setMTKStereoWarningCallback()");
		final CameraThread cameraThread = this.getCameraThread();
		if(this.StereoCameraWarningCallback != null)
		{
			// The proxy forwards onWarning, unboxing its Integer argument to the warning type.
			Object CallbackInstance = Proxy.newProxyInstance(
					StereoCameraWarningCallback.getClassLoader(),
					new Class[] { StereoCameraWarningCallback },
					new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							
							if (method.getName().equals("onWarning")) {
								onMTKStereoWarningCallbackReceived((Integer) args[0]);
								return 1;
							}
							return -1;
						}
					});
			
			if(this.setStereoCameraWarningCallback != null)
			{
					try {
						// Registered per Camera instance, which is why both MSG_ENTERED and
						// onCameraOpened call this.
						this.setStereoCameraWarningCallback.invoke(cameraThread.getCameraController().getCamera(), CallbackInstance);
					} catch (Exception ex) {
						LOG.E(TAG, "setMTKStereoWarningCallback() - Error occurred : ", ex);
					} 
			}
			else
			{
				LOG.E(TAG, "setMTKStereoWarningCallback() - cannot find reflection method");
			}	
		}
		else
		{
			LOG.E(TAG, "setMTKStereoWarningCallback() - cannot find reflection class");
		}			
	}
	
	private boolean startPreviewBeforeTakingPicture()
	{
		boolean bStart = false;
		// The lock is held while checking readiness and starting, so preview resources cannot
		// change in between.
		synchronized(this.getCameraActivity().getPreviewResourceLock())
		{
			CameraController cameraController = this.getCameraController();
			if(cameraController == null)
			{
				LOG.E(TAG, "startPreviewBeforeTakingPicture() - cannot find camera controller, skip process");
			}
			else if(!this.getCameraActivity().isPreviewResourceReady())
			{
				LOG.E(TAG, "takeNextPicture() - Preview resource is unavailable");
			}
			else
			{
				 // Start preview due to the preview was stopped by previous capture
				 cameraController.startPreview();
				 bStart = true;
			}
			return bStart;
		}
	}
	
	/**
	 * Take next photo.
	 * 
	 * @param photoIndex Photo index.
	 * @return Taking picture state.
	 */
	private boolean takeNextPicture(int photoIndex)
	{
		// start timer
		Handle timer = null;
		if (this.m_TimeoutController != null)
		{
			// Same 10 s JPEG timer as the first shot; userState is the photo index reported by
			// onJpegCallbackTimeout.
			timer = this.m_TimeoutController.startTimer(
				"JPEG [" + photoIndex + "]", 10000L,
				this.m_JpegCallbackTimeoutCallback,
				this, photoIndex
			);
			this.m_JpegTimeoutTimerHandle = timer;
		}

		//add raw call-back buffer
		CameraController cameraController = this.getCameraController();
		
		// raw buffer size based on photo resolution
		int rawSize = (int) (this.m_PhotoSize.width * this.m_PhotoSize.height * 1.5f);
		this.m_RawPictureDataBuffer=new byte[rawSize];
		LOG.V(TAG, "takePicture() - raw picture buffer size = " + rawSize);
		if(cameraController != null)
		{
			cameraController.addRawImageCallbackBuffer(m_RawPictureDataBuffer);
		}
		else
		{
			LOG.E(TAG, "takeNextPicture() - unable to add raw call-back buffer since no camera controller");
		}
		
		// take picture
		LOG.V(TAG, "Take picture [", photoIndex, "]");
		
		boolean result = true;
		
		try
		{
			// Samples the accelerometer at this shot, paired with the first-shot sample for the
			// merge.
			this.m_InfAccelerometerValues = this.m_LastAccelerometerValues != null ? this.m_LastAccelerometerValues.clone() : new float[3];
			
			// This controller serves as both shutter and JPEG callback, and m_RawPictureCallback
			// takes the raw buffer.
			cameraController.takePicture(this, this.m_RawPictureCallback, null, this);
			this.m_TakePictureIndex = photoIndex;
		}
		catch (Throwable ex)
		{
			LOG.E(TAG, "takeNextPicture() - Cannot take picture [" + photoIndex + "]", ex);

			if (this.m_TimeoutController != null)
			{
				this.m_TimeoutController.stopTimer(timer);
				this.m_JpegTimeoutTimerHandle = null;
			}

			// Failure is reported later on the handler; setting ABORTING there makes
			// onCaptureStateChanged end the capture and reset.
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					getCameraThread().notifyTakingPictureFailed(m_CaptureHandle, CaptureFailedReason.DriverFail);
					setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.ABORTING);
				}
			});
			
			result = false;
		}
		
		return result;
	}


	/**
	 * Take picture.
	 * 
	 * @param captureHandle Capture handle.
	 * @param cameraController Camera controller.
	 * @return Whether taking first picture is done or not.
	 */
	@Override // PhotoCaptureHandler
	public boolean takePicture(CaptureHandle captureHandle, CameraController cameraController) throws Throwable
	{
		// check UFocus enablity
		if(!this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE))
		{
			// Returning false when inactive means this handler did not take the picture.
			return false;
		}
		LOG.V(TAG, "takePicture()");
		
		// check target in range
		switch(this.getProperty(PROPERTY_UFOCUS_TYPE)) 
		{
			// [Single-Lens]Check state
			case SingleLens:
			{
				// Range is sampled once here and decides the whole capture sequence.
				this.m_IsTargetInRangeWhileTakingPicture = this.isTargetInRange();
				
				if(this.m_IsTargetInRangeWhileTakingPicture)
				{
					this.sendMessage(this.m_UI, 10011);
				}
				
				// take 1st picture
				if (this.m_JpegIndex == 0)
				{
					// check state
					CameraThread cameraThread = this.getCameraThread();
					UFocusCaptureState state = this.getProperty(PROPERTY_CAPTURE_STATE);
					// A capture may start only from READY; any other state is refused with false.
					if (state == UFocusCaptureState.READY)
					{
						this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.CAPTURING_1ST_PHOTO);
						this.m_CaptureHandle = captureHandle;
						this.m_CaptureRotation = cameraThread.captureRotation.getValue();
						// update property
						this.updatePhotoSize();

						// start timer
						if (this.m_TimeoutController != null)
						{
							Handle timer = this.m_TimeoutController.startTimer(
								"JPEG [0]", 10000L,
								this.m_JpegCallbackTimeoutCallback,
								this, 0
							);
							this.m_JpegTimeoutTimerHandle = timer;
						}
					}
					else
					{
						LOG.E(TAG, "takePicture() - unexpected capture state : " + state.toString() + ", skip taking picture process");
						return false;
					}
					

					// take 1st picture
					LOG.V(TAG, "Take picture [0]");
					try
					{
						// AE and AWB are locked so that both shots share exposure and white
						// balance; the sleep lets the lock reach the driver.
						this.lockAEAWB();
						
						// wait for parameter changing finished
						Thread.sleep(LOCK_AE_AWB_DELAY);
						
						// raw buffer size based on photo resolution
						int rawSize = (int) (this.m_PhotoSize.width * this.m_PhotoSize.height * 1.5f);
						this.m_RawPictureDataBuffer=new byte[rawSize];
						LOG.V(TAG, "takePicture() - raw picture buffer size = " + rawSize);
						cameraController.addRawImageCallbackBuffer(m_RawPictureDataBuffer);

						// Focus step, distance and accelerometer are read at the first shot; the
						// merge uses them for the focused image.
						this.m_CurrentAFStep = this.m_AutoFocusController.getProperty(IAutoFocusController.PROPERTY_FOCUS_STEP);
						this.m_CurrentAFDistance = cameraController.getFocusDistance();
						this.m_AFAccelerometerValues = this.m_LastAccelerometerValues != null ? this.m_LastAccelerometerValues.clone() : new float[3];
						
						cameraController.takePicture(this, this.m_RawPictureCallback, null, this);
						
						this.sendMessage(this.m_UI, 10001);
					}
					catch (Throwable ex)
					{
						// On failure the timer is stopped and the UI message undone before the
						// exception is rethrown to the caller.
						if (this.m_TimeoutController != null)
						{
							this.m_TimeoutController.stopTimer(this.m_JpegTimeoutTimerHandle);
							this.m_JpegTimeoutTimerHandle = null;
						}
						this.removeMessages(m_UI, 10001);
						this.sendMessage(m_UI, 10002);
						throw ex;
					}
				}
				// take following picture
				else
				{
					return this.takeNextPicture(this.m_JpegIndex);
				}
				break;
			}
			
			case DualLens:
			{
				// [MTK Dual-Lens]Update light effect and go on taking picture 
				if(this.isDualLensMTK())
				{					
					// check dual lens covered or not 
					LOG.V(TAG, "Take picture [0] for MTK dual-lens");
					
					// Covered lens: the stereo callbacks are cleared and only the main image is
					// awaited.
					if(this.m_IsDualLensCovered)
					{
					 	LOG.W(TAG, "Lens is covered, take normal photo");
					 	this.m_IsDualLensCoveredBeforeTakePicture = true;
					 	
					 	// reset Stereo callback
						this.resetMTKStereoJpsCallback();
						this.resetMTKStereoMaskCallback();
					}
					else
					{
						LOG.W(TAG, "Lens isn't covered, take stereo photo");
						this.setMTKStereoJpsCallback();
						this.setMTKStereoMaskCallback();
						// The refocus file name is set after the callbacks are registered, as the
						// last step before capture.
						this.setMTKRefocusJpsFileName();
					}
					
					// Pending parameters are applied before the capture state changes.
					cameraController.doSetCameraParameters();
					this.updatePhotoSize();
					
					UFocusCaptureState state = this.getProperty(PROPERTY_CAPTURE_STATE);
					if (state == UFocusCaptureState.READY)
					{
						this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.CAPTURING_1ST_PHOTO);
						this.m_CaptureHandle = captureHandle;
					}
					else
					{
						LOG.E(TAG, "takePicture() - unexpected capture state : " + state.toString() + ", skip taking picture process");
						return false;
					}
					
					try
					{
						// The timeout is posted before takePicture, so missing stereo data ends
						// the capture after MTK_TAKING_PICTURE_TIMEOUT.
						this.sendMessage(this, MSG_MTK_TAKE_PICTURE_TIMEOUT, MTK_TAKING_PICTURE_TIMEOUT, true);
						// No raw callback is passed; the dual-lens path uses only the JPEG and the
						// stereo buffers.
						cameraController.takePicture(this, null, null, this);
					}
					catch (Throwable ex)
					{
						this.removeMessages(MSG_MTK_TAKE_PICTURE_TIMEOUT);
						throw ex;
					}
				}
				
				// [Dual-Lens]not handled here
				else 
				{
					LOG.V(TAG, "Take picture [0] for dual-lens");
					// The path where isDualLensOrignal holds is not captured here; returning false
					// leaves the picture to other handlers.
					return false;
				}
				break;
			}
			
			default:
				break;
		}
		return true;
	}


	/**
	 * Unlock auto-exposure and auto white-balance.
	 */
	private void unlockAEAWB()
	{
		// check state
		if (this.m_ImageSettingsController == null)
		{
			LOG.E(TAG, "unlockAEAWB() - cannot find interface IImageSettingsController");
			return;
		}
		// Calling with no locks held only logs, so resetState can call it unconditionally.
		if (this.m_AELockHandle == null && this.m_AWBLockHandle == null)
		{
			LOG.E(TAG, "unlockAEAWB() - no handle exist, no need to unlock");
			return;
		}
		LOG.V(TAG, "unlockAEAWB() - start");

		if (this.m_AELockHandle != null)
		{
			this.m_ImageSettingsController.unlockAutoExposure(this.m_AELockHandle);
		}
		if (this.m_AWBLockHandle != null)
		{
			this.m_ImageSettingsController.unlockAutoWhiteBalance(this.m_AWBLockHandle);
		}
		this.m_AELockHandle = null;
		this.m_AWBLockHandle = null;

		LOG.V(TAG, "unlockAEAWB() - end");
	}


	/**
	 * Update photo size of process result.
	 */
	private void updatePhotoSize()
	{
		// A new Size replaces the old one each time; in portrait the sides are swapped, so a
		// 4000x3000 resolution gives width 3000 and height 4000.
		this.m_PhotoSize = new Size();
		if(this.m_ResolutionManager != null)
		{
			Resolution resolution = this.m_ResolutionManager.photoResolution.getValue();
			if(resolution != null)
			{
				if(this.getCameraThread().captureRotation.getValue().isPortrait())
				{
					this.m_PhotoSize.height = resolution.getWidth();
					this.m_PhotoSize.width = resolution.getHeight();
				}
				else{
					this.m_PhotoSize.height = resolution.getHeight();
					this.m_PhotoSize.width = resolution.getWidth();
				}
			}
			else
			{
				LOG.E(TAG, "updatePhotoSize() - No photo resolution");
			}
		}
		else
		{
			LOG.E(TAG, "updatePhotoSize() - No ICaptureResolutionManager interface");
		}
	}

	
	/**
	 * Native loader given the full path found by the static loadUFocusLibrary search.
	 */
	private native static boolean loadUFocusLibrary(String filename);


	/**
	 * Native merge: it writes the result JPEG into resultImage.target and returns an integer code
	 * that UFocusEngineErrorCode.findMatchingCode maps.
	 */
	private native static int processUFocusImages(
		byte[] jpegRawData1, byte[] jpegRawData2, byte[] jpegRawData3, byte[] yuvRawData1, byte[] yuvRawData2,
		int width, int height,
		int focusValue, float[] afAccelerometerValues, float[] infAccelerometerValues,
		int boundX, int boundY, int boundWidth, int boundHeight,
		Reference<byte[]> resultImage
	);

}
