/*
 * Runs sweep-panorama capture: it switches the camera into panorama mode, feeds each captured
 * frame to PanoramaStitcher, sends direction, error and thumbnail progress to the linked
 * PanoramaUI2, and saves the stitched JPEG with EXIF tags copied from the first frame. Each frame
 * is a burst JPEG, a single still JPEG or a preview frame, depending on isNewBurst and
 * inputWithPreviewCallback. A frame goes from the capture callbacks to async message 101
 * (attachImageInternal) and back as handler message 102 (onImageAttached), which either attaches
 * another frame or ends the sweep. Ending takes the stitched image, finalizes the stitcher through
 * async message 103 and handler message 104, and only then frees the shared native buffer and
 * starts any capture request that arrived in between. m_CaptureState, m_IsStitcherAvailable and
 * m_PendingCaptureHandle are shared by all these steps and decide which calls may go on.
 */
package com.htc.camera2.component;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Message;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraApplication;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraPreviewStartResult;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HardwarePlatform;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.PanoramaStitcher;
import com.htc.camera2.PictureInfo;
import com.htc.camera2.Resolution;
import com.htc.camera2.Util;
import com.htc.camera2.burst.BurstCameraState;
import com.htc.camera2.burst.IBurstCamera;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.effect.IEffectController;
import com.htc.camera2.effect.ISceneController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.JpegEventArgs;
import com.htc.camera2.imaging.RawImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.panorama.IPanoramaController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.widget.PanoramaObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Panorama controller.
 */
public final class PanoramaController2 extends IPanoramaController implements CameraController.PictureCallback, CameraController.ShutterCallback, IPhotoCaptureHandler
{


	// [BEGIN] Nested classes
	//========================================
	
	/**
	 * ErrorType of the panorama.
	 */
	public static enum ErrorType
	{
		
		/** The UNKNOWN. */
		Unknown,
		
		/** The TOOFAST. */
		TooFast,
		
		/** The TOONARROW. */
		TooNarrow,
		
		/** The BACKWARD. */
		Backward,
		
		/** The DETECTFAILED. */
		DetectFailed,
		
		/** The INITFAILED. */
		InitFailed,
	}
	
	
	/**
	 * Internal save task for panorama.
	 */
	private class SavePanoramaImageTask extends SaveImageTask
	{
		
		/**
		 * Exif tags.
		 */
		private final Hashtable<String, String> exifTags;
		
		
		//========================================
		
		/**
		 * Save panorama image task.
		 * 
		 * @param captureHandle
		 *            Capture handle.
		 * @param jpegRawData
		 *            JPEG RAW data.
		 * @param exifTags
		 *            EXIF tags.
		 */
		public SavePanoramaImageTask(CaptureHandle captureHandle, byte[] jpegRawData, Hashtable<String, String> exifTags)
		{
			// The save runs on the outer controller's camera thread. The EXIF table is stored by
			// reference, and onStitchCompleted sets m_ExifTags to null right after starting this
			// task, so this field is what keeps the tags until onSaveMediaToFile reads them.
			super(PanoramaController2.this.getCameraThread(), captureHandle, jpegRawData);
			this.exifTags = exifTags;
		}
		
		
		//========================================
		
		/**
		 * Called when data inserted to media store.
		 * 
		 * @param success
		 *            False if failed to insert data to media store.
		 * @param mediaInfo
		 *            Media information.
		 */
		@Override
		protected void onMediaStoreDataInserted(boolean success, MediaInfo mediaInfo)
		{
			// Stores the inserted item's URI in the outer controller as the latest saved image;
			// the success flag is not checked first.
			m_LatestContentUri = mediaInfo.contentUri;
		}
		
		
		//========================================
		
		/**
		 * Called when saving media data to file.
		 * 
		 * @param filePath
		 *            File path.
		 * @return True if success.
		 */
		@SuppressWarnings("resource")
		@Override
		protected boolean onSaveMediaToFile(Path filePath)
		{
			
			
			{
				// The JPEG bytes are written first. EXIF is added in a second pass because
				// ExifInterface is opened on the finished file at filePath.
				byte[] jpegRawData = this.getJpegRawData(true);
				if (jpegRawData == null)
				{
					// With no bytes there is nothing to save, so the task reports failure before
					// any file is created.
					LOG.E(TAG, "No JPEG data");
					return false;
				}
				
				FileOutputStream stream = null;
				try
				{
					stream = new FileOutputStream(filePath.getFullPath());
					stream.write(jpegRawData);
				}
				catch (Throwable ex)
				{
					// A write failure returns false, but the finally block below still tries to
					// close the stream.
					LOG.E(TAG, "Cannot save panorama image", ex);
					return false;
				}
				finally
				{
					// A close error is only logged and does not change the result of the save.
					if (stream != null)
					{
						try
						{
							stream.close();
						}
						catch (Throwable ex)
						{
							LOG.E(TAG, "Cannot close stream", ex);
						}
					}
				}
			}
			
			
			// Insert EXIF
			try
			{
				// Reopens the written file and applies every tag collected from the first frame.
				// Any IOException here is only logged and the method still returns true, so the
				// image is kept without its EXIF.
				ExifInterface exif = new ExifInterface(filePath.getFullPath());
				for (Map.Entry<String, String> entry : exifTags.entrySet())
				{
					// Only the orientation tag is treated specially, and only on landscape-locked
					// sources. There its stored value is replaced by one derived from this task's
					// orientation field, which onStitchCompleted sets from the capture rotation.
					// Every other tag is copied unchanged. The orientation tag is collected only
					// on the burst and preview path, so still-path saves never reach this branch.
					if (entry.getKey().equals(ExifInterface.TAG_ORIENTATION) && m_IsSourcelockedLandscape)
					{
						if (entry.getValue() != null){
							// Use the orientation of this save task instead of the one from the first frame
							orientation = (orientation == null ? 0 : orientation);
							
							
							int exifOrientation;
							// Maps degrees to EXIF codes, for example 90 gives
							// ORIENTATION_ROTATE_90 and 270 gives ORIENTATION_ROTATE_270. Any
							// other value is logged, reset to 0 and written as ORIENTATION_NORMAL,
							// so a bad rotation cannot produce an invalid tag.
							switch (orientation)
							{
								case 0:
									exifOrientation = ExifInterface.ORIENTATION_NORMAL;
									break;
								case 90:
									exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
									break;
								case 180:
									exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
									break;
								case 270:
									exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
									break;
								default:
									LOG.E(TAG, "Abnormal orientation: " + orientation);
									orientation = 0;
									exifOrientation = ExifInterface.ORIENTATION_NORMAL;
									break;
							}
							LOG.E(TAG, "onSaveMediaToFile --- "+orientation);
							exif.setAttribute(entry.getKey(), Integer.toString(exifOrientation));
						}
					}
					else
						exif.setAttribute(entry.getKey(), entry.getValue());
				}
				// saveAttributes rewrites the file with the new tags. Until it runs, none of the
				// setAttribute calls above reach the disk.
				exif.saveAttributes();
			}
			catch (IOException ex)
			{
				LOG.E(TAG, "Cannot insert EXIF tag", ex);
			}
			
			// The result only reflects whether the JPEG bytes were written; a missing EXIF step
			// does not fail the save.
			return true;
		}
		
	}
	
	
	/**
	 * The Class StitchImageData.
	 */
	private static class StitchImageData
	{
		
		/** The jpeg raw data. */
		private byte[] jpegRawData;
		
		/** The image width. */
		private int imageWidth;
		
		/** The image height. */
		private int imageHeight;
		
		/** The capture rotation. */
		private UIRotation captureRotation;
		
		/** The thumbnail long side length. */
		private int thumbnailLongSideLength;
		
		/** The thumbnail short side length. */
		private int thumbnailShortSideLength;
		
		/** The thresholds. */
		private int[] thresholds;
		
		//========================================
		
		/**
		 * Instantiates a new stitch image data.
		 *
		 * @param jpegRawData the jpeg raw data
		 * @param imageWidth the image width
		 * @param imageHeight the image height
		 * @param captureRotation the capture rotation
		 * @param thumbnailLongSideLength the thumbnail long side length
		 * @param thumbnailShortSideLength the thumbnail short side length
		 * @param thresholds the thresholds
		 */
		public StitchImageData(byte[] jpegRawData, int imageWidth, int imageHeight, 
										UIRotation captureRotation, int thumbnailLongSideLength, int thumbnailShortSideLength, int[] thresholds)
		{
			// Holds one frame together with the frame size, capture rotation, thumbnail sides and
			// thresholds in force when it was queued. attachImageInternal on the async handler
			// reads this snapshot instead of controller fields that later frames or captures
			// recompute.
			this.jpegRawData = jpegRawData;
			this.imageWidth = imageWidth;
			this.imageHeight = imageHeight;
			this.captureRotation = captureRotation;

			this.thumbnailLongSideLength = thumbnailLongSideLength;
			this.thumbnailShortSideLength = thumbnailShortSideLength;
			// The thresholds array is built in this order: narrowness, moving speed, backward
			// moving, moving direction. It is passed to PanoramaStitcher.attachImage as a whole.
			this.thresholds = thresholds;
		}
	};
	

	//========================================
	
	/**
	 * Capture state enumerated type
	 */
	private enum CaptureState
	{
		/**
		 * Unavailable is only the initial value. takePicture moves the state to Capturing, and
		 * onStitchCompleted moves it to Ready.
		 */
		Unavailable,
		Ready,
		Capturing,
		/**
		 * Stopping is set by a cancel, a JPEG timeout or a stop that must wait for a pending
		 * picture. No new frames are attached in this state. The still path waits for the picture
		 * numbered m_TakePictureIndex before it finishes.
		 */
		Stopping,
	}
	
	
	// [EBD] Nested classes
	//========================================
	
	
	
	
	
	/**
	 * JPEG maximum count.
	 */
	public static final double MAX_FRAME_COUNT = DisplayDevice.isSmallRamDevice() ? 3 : 4.5;
	
	/**
	 * JPEG maximum count for portrait.
	 */
	public static final double MAX_FRAME_COUNT_PORTRAIT = DisplayDevice.isSmallRamDevice() ? 3.5 : 5.5;
	
	
	/** The default shutter sound. */
	public static final int DEFAULT_SHUTTER_SOUND = CameraThread.DEFAULT_SHUTTER_SOUND;
	
	//========================================
	//========================================
	
	public static int THUMBNAIL_SHORT_SIDE_LENGTH;
	/**
	 * takePicture recomputes both sides from the photo resolution or the preview size, and
	 * attachImage and createThumbnail read them. Because they are static, every instance shares
	 * them. If the size source is null, they keep the previous capture's values.
	 */
	public static int THUMBNAIL_LONG_SIDE_LENGTH;	
	
	//========================================
	
	private int NARROWNESS_THRESHOLD;
	
	/**
	 * NARROWNESS_THRESHOLD is this ratio of the frame height, for example 0.7 × 1080 = 756, or 648
	 * where the ratio is 0.6. The ratio also divides into the thumbnail's long side in
	 * takePicture.
	 */
	private final double NARROWNESS_THRESHOLD_RATIO = HardwarePlatform.CURRENT == HardwarePlatform.Broadcom ? 0.6 : 0.7;
	/** The moving speed threshold. */
	private final int MOVING_SPEED_THRESHOLD = 800;
	
	/** The backward moving threshold. */
	private final int BACKWARD_MOVING_THRESHOLD = 300;

	/** The moving direction threshold. */
	private final int MOVING_DIRECTION_THRESHOLD = 150;
	
	
	//========================================
	
	/**
	 * Capture handle designated in takePicture().
	 */
	private CaptureHandle m_CaptureHandle;
	
	/**
	 * The pending capture handle.
	 */
	private CaptureHandle m_PendingCaptureHandle;
	
	/**
	 * ICaptureResolutionManager interface.
	 */
	private ICaptureResolutionManager m_ResolutionManager;
	
	/**
	 * IAudioManager interface.
	 */
	private IAudioManager m_AudioManager;
	
	/**
	 * The effect controller.
	 */
	private IEffectController m_EffectController;
	
	/**
	 * The scene controller.
	 */
	private ISceneController m_SceneController;
	
	/**
	 * Timeout controller.
	 */
	private IOperationTimeoutController m_TimeoutController;
	
	/**
	 * The burst camera.
	 */
	private IBurstCamera m_BurstCamera;
	
	/**
	 * The JPEG timeout timer handles.
	 */
	private final ArrayList<Handle> m_JpegTimeoutTimerHandles = new ArrayList<Handle>();
	
	/**
	 * The resolution provider.
	 */
	private PanoramaResolutionProvider m_ResolutionProvider;
	
	/**
	 * The resolution provider handle.
	 */
	private Handle m_ResolutionProviderHandle;
	
	/**
	 * Shutter sound handle.
	 */
	private Handle mShutterSoundHandle;
	
	/**
	 * AEC lock handle.
	 */
	private Handle m_AecLockHandle;
	
	/**
	 * AWB lock handle.
	 */
	private Handle m_AwbLockHandle;
	
	/**
	 * The native stitch buffer.
	 */
	private long m_NativeStitchBuffer;
	
	/**
	 * The EXIF tags.
	 */
	private Hashtable<String, String> m_ExifTags;
	
	/**
	 * The JPEG index.
	 */
	private int m_JpegIndex;
	
	/**
	 * The shutter index.
	 */
	private int m_ShutterIndex;
	
	/**
	 * Content URI of the latest saved image.
	 */
	private Uri m_LatestContentUri;
	
	/**
	 * postview callback.
	 */
	private final CameraController.PictureCallback mPostviewCallback = new CameraController.PictureCallback(){
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.htc.camera2.CameraController.PictureCallback#onPictureTaken(com.htc.camera2.PictureInfo,
		 * com.htc.camera2.CameraController)
		 */
		@Override
		public void onPictureTaken(PictureInfo pictureInfo, CameraController camera)
		{
			// Forwards postview data to onPostviewCallback, which only logs whether data came and
			// how long it is.
			onPostviewCallback(pictureInfo.data);
		}
	};
	
	
	/**
	 * Whether the sweeping direction is locked.
	 */
	private volatile boolean m_IsDirectionLocked = false;
	/**
	 * Indicate whether each image needs to be saved or not.
	 */
	private final boolean m_NeedSaveEachImage = false;
	
	
	
	/**
	 * Capture state.
	 */
	private CaptureState m_CaptureState = CaptureState.Unavailable;
	
	
	/**
	 * The take picture index.
	 */
	private int m_TakePictureIndex;	
	
	
	/**
	 * Holds the stitched result on the burst path until onStitchCompleted is allowed to run. After
	 * a stitcher initialization failure it holds the single raw frame instead. It is cleared after
	 * each completion.
	 */
	private byte[] m_StitchedJpegData;
	/**
	 * The capture rotation
	 */
	private UIRotation m_CaptureRotation;
					
	/**
	 * The jpeg data has been stitched.
	 */
	private boolean m_IsStitchedJpegDataReady;
	
	/**
	 * The JPEG handler.
	 */
	private final EventHandler<JpegEventArgs> m_JpegHandler = new EventHandler<JpegEventArgs>(){
		
		@Override
		public void onEventReceived(Event<JpegEventArgs> event, Object sender, JpegEventArgs e)
		{
			// Burst-camera JPEG events go straight to onPictureTaken(JpegEventArgs) on whatever
			// thread raises them. That method only stores the latest event and attaches frame 0;
			// onImageAttached pulls the later frames.
			onPictureTaken(e);
		}
		
	};
	
	
	/**
	 * Attach image timeout handle.
	 */
	private Handle m_AttachImageTimeoutHandle;


	/**
	 * Thumbnail bitmap.
	 */
	private Bitmap m_ThumbnailBitmap;
	
	/**
	 * Thumbnail buffer.
	 */
	private ByteBuffer m_ThumbnailRgbBuffer;
	
	
	/**
	 * Set by handler message 100. Once it is true, the next createThumbnail returns false and the
	 * sweep ends. takePicture resets it to false.
	 */
	private boolean m_IsThumbnailLenghtReached = false;
	
	/**
	 * False from the moment a stitched result is taken until message 104 reports that finalization
	 * is done. While it is false, takePicture parks requests in m_PendingCaptureHandle and the
	 * native buffer is not released. It is volatile because attachImageInternal and
	 * finalizeStitcher access it on the async handler.
	 */
	private volatile boolean m_IsStitcherAvailable = true;
	
	/**
	 * Each of these timers covers one blocking step: the thumbnail copy (5 s), getting the
	 * stitched image (30 s) and finalizing the stitcher (25 s). Their callbacks throw when the
	 * time runs out.
	 */
	private Handle m_CreatingThumbnailTimeoutHandle;
	
	private Handle m_StitchingImageTimeoutHandle;
	
	private Handle m_FinalizingStitcherTimeoutHandle;
	
	/**
	 * Set when picture 1 is requested on the still path. onPictureTaken(int, …) restarts the
	 * preview for frame 0 only while this is still false.
	 */
	private boolean m_IsSecondPictureTaken;
	/**
	 * True selects the burst-camera path; false selects the still path that requests one picture
	 * per attached frame. onEnterPanoramaMode chooses the value.
	 */
	private boolean isNewBurst=false;	
	/**
	 * When the feature table enables it, preview frames are stitched instead of JPEGs, and frame
	 * sizes come from m_CurrentPreviewS.
	 */
	private final boolean inputWithPreviewCallback = FeatureTable.current().getBoolean(FeatureTable.SWEEPPANORAMA_INPUT_WITH_PREVIEW_SOURCE,false);
	/**
	 * Holds the latest frame event received. attachImage always reads this field, so a frame that
	 * is replaced before the stitcher asks for the next one is never attached.
	 */
	private JpegEventArgs m_CurrentJpegEventArgs;
	/**
	 * Preview size recorded by takePicture. It supplies the frame size, the narrowness threshold
	 * and the maximum stitched length in preview-input mode.
	 */
	private Size m_CurrentPreviewS;
	/**
	 * True on one hardware platform or in preview-input mode. Field initializers run in textual
	 * order, so this line must stay below inputWithPreviewCallback or it would read false. When
	 * true, portrait captures use a tall thumbnail, the up/down direction bits and a rotated
	 * review image, and the saved orientation comes from the capture rotation.
	 */
	private final boolean m_IsSourcelockedLandscape = ((HardwarePlatform.CURRENT == HardwarePlatform.Broadcom) || inputWithPreviewCallback) ? true:false;
	
	private final EventHandler<RawImageEventArgs> m_PreviewFrameEventHandler = new EventHandler<RawImageEventArgs>(){
		@Override
		public void onEventReceived(Event<RawImageEventArgs> event, Object sender, RawImageEventArgs e)
		{
			// Each preview frame is wrapped as a JpegEventArgs that carries the running
			// m_JpegIndex. onPictureTaken(JpegEventArgs) sets m_JpegIndex to 1 when frame 0
			// arrives, so preview frames are numbered from 1.
			JpegEventArgs previewEvent = new JpegEventArgs(m_JpegIndex,e.rawImage);
			onPictureTaken(previewEvent);
			m_JpegIndex++;
		}
	};
	
	
	/**
	 * The Class TimeoutCallback.
	 */
	private final IOperationTimeoutController.TimeoutCallback m_JpegCallbackTimeoutCallback = new IOperationTimeoutController.TimeoutCallback(){
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.htc.camera2.debug.IOperationTimeoutController.TimeoutCallback#onTimeout(com.htc.camera2.Handle,
		 * java.lang.String, long, long, java.lang.Object)
		 */
		@Override
		public void onTimeout(Handle timerHandle, String operationName, long timeoutStartTime, long timeoutDuration, Object userData)
		{
			// The user data is the picture index given to startTimer, so the timeout is handled
			// for that exact picture.
			onJpegCallbackTimeout((Integer) userData);
		}
	};
	
	
	/**
	 * The Class TimeoutCallback.
	 */
	private final IOperationTimeoutController.TimeoutCallback m_AttachingImageTimeoutCallback = new IOperationTimeoutController.TimeoutCallback(){
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.htc.camera2.debug.IOperationTimeoutController.TimeoutCallback#onTimeout(com.htc.camera2.Handle,
		 * java.lang.String, long, long, java.lang.Object)
		 */
		@Override
		public void onTimeout(Handle timerHandle, String operationName, long timeoutStartTime, long timeoutDuration, Object userData)
		{
			// Throws when attaching a frame runs past its timer, which is 10 s for frame 0 and 5 s
			// for later frames. In the normal case onImageAttached stops the timer first.
			throw new RuntimeException("Attaching image timeout");
		}
	};
	


	/**
	 * The Class TimeoutCallback.
	 */
	private final IOperationTimeoutController.TimeoutCallback m_CreatingThumbnailTimeoutCallback = new IOperationTimeoutController.TimeoutCallback(){
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.htc.camera2.debug.IOperationTimeoutController.TimeoutCallback#onTimeout(com.htc.camera2.Handle,
		 * java.lang.String, long, long, java.lang.Object)
		 */
		@Override
		public void onTimeout(Handle timerHandle, String operationName, long timeoutStartTime, long timeoutDuration, Object userData)
		{
			// Throws if getting and copying the thumbnail in createThumbnail takes longer than 5
			// s.
			throw new RuntimeException("Creating thumbnail timeout");
		}
	};
	
	
	/**
	 * The Class TimeoutCallback.
	 */
	private final IOperationTimeoutController.TimeoutCallback m_StitchingImageTimeoutCallback = new IOperationTimeoutController.TimeoutCallback(){
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.htc.camera2.debug.IOperationTimeoutController.TimeoutCallback#onTimeout(com.htc.camera2.Handle,
		 * java.lang.String, long, long, java.lang.Object)
		 */
		@Override
		public void onTimeout(Handle timerHandle, String operationName, long timeoutStartTime, long timeoutDuration, Object userData)
		{
			// Throws if PanoramaStitcher.getImage does not return within 30 s.
			throw new RuntimeException("Image stitching timeout");
		}
	};



	
	/**
	 * The Class TimeoutCallback.
	 */
	private final IOperationTimeoutController.TimeoutCallback m_FinalizingStitcherTimeoutCallback = new IOperationTimeoutController.TimeoutCallback(){
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.htc.camera2.debug.IOperationTimeoutController.TimeoutCallback#onTimeout(com.htc.camera2.Handle,
		 * java.lang.String, long, long, java.lang.Object)
		 */
		@Override
		public void onTimeout(Handle timerHandle, String operationName, long timeoutStartTime, long timeoutDuration, Object userData)
		{
			// Throws if message 104 does not arrive within 25 s after the stitched image was
			// taken.
			throw new RuntimeException("Finalize stitcher timeout");
		}
	};
	
	

	
	/**
	 * The shutter handler.
	 */
	private final EventHandler<OneValueEventArgs<Integer>> m_ShutterHandler = new EventHandler<OneValueEventArgs<Integer>>(){
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.htc.camera2.event.EventHandler#onEventReceived(com.htc.camera2.event.Event, java.lang.Object,
		 * java.lang.Object)
		 */
		@Override
		public void onEventReceived(Event<OneValueEventArgs<Integer>> event, Object eventSender, OneValueEventArgs<Integer> e)
		{
			// Burst shutter events carry the frame index. onShutter(OneValueEventArgs) plays the
			// sound and starts the burst only for index 0.
			onShutter(e);
		}
		
	};
	
	/**
	 * The burst camera state listener.
	 */
	private final PropertyChangedCallback<BurstCameraState> m_BurstCameraStateListener = new PropertyChangedCallback<BurstCameraState>(){
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.htc.camera2.property.PropertyChangedCallback#onPropertyChanged(com.htc.camera2.property.Property,
		 * com.htc.camera2.property.PropertyChangedEventArgs)
		 */
		@Override
		public void onPropertyChanged(Property<BurstCameraState> property, PropertyChangedEventArgs<BurstCameraState> e)
		{
			// Finishes a burst capture that onStitchCompleted put off. That method returns early
			// while the burst camera is still stopping, so this listener calls it again once the
			// camera moves from StoppingBurstShots to Ready or Unavailable.
			if (m_CaptureHandle != null)
			{
				switch (e.newValue)
				{
					case Ready:
					case Unavailable:
						switch(e.oldValue) {
						case StoppingBurstShots:
							// An armed attach timer means a frame is still in the stitcher.
							// Completion is then left to the onImageAttached call that this frame
							// will trigger.
							if(m_AttachImageTimeoutHandle != null)
								LOG.W(TAG, "onStitchCompleted later");
							else
								onStitchCompleted(m_CaptureHandle,m_StitchedJpegData);
							break;
						default:
							break;
						}
						break;
					default:
						break;
				}
			}
		}
	};
	

	
	
	
	
	//========================================
	
	/**
	 * Constructor.
	 * 
	 * @param cameraThread
	 *            Containing camera thread.
	 */
	public PanoramaController2(CameraThread cameraThread)
	{
		super("Panorama Controller2", true, cameraThread, true);
		
		// The panorama resolution provider is created once here and installed in the resolution
		// manager each time panorama mode is entered.
		this.m_ResolutionProvider = new PanoramaResolutionProvider(cameraThread.getCameraActivity());
	}
	
	
	//========================================
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.htc.camera2.InterfaceComponent#deinitializeOverride()
	 */
	@Override
	protected void deinitializeOverride()
	{
		
		
		// Deallocate stitcher native buffer
		if (m_NativeStitchBuffer != 0 && m_IsStitcherAvailable)
		{
			// The shared buffer is released here only when no finalization is in progress.
			// Otherwise the message-104 handler releases it after finalizeStitcher has run.
			CameraApplication.current().unlockSharedLargeNativeBuffer(m_NativeStitchBuffer);
			m_NativeStitchBuffer = 0;
		}
		
		super.deinitializeOverride();
	}
	
	
	//========================================
	/* (non-Javadoc)
	 * @see com.htc.camera2.InterfaceComponent#handleAsyncMessage(android.os.Message)
	 */
	@Override
	protected void handleAsyncMessage(Message msg)
	{
		// Runs the blocking stitcher calls on the async handler: 101 attaches one frame and 103
		// finalizes the stitcher. Both report back through handleMessage, with 102 and 104
		// respectively.
		switch (msg.what)
		{
			// Attach image
			case 101:
			{
				StitchImageData imageData = (StitchImageData) msg.obj;
				// arg1 is the frame index and arg2 holds the flags; both are sent back unchanged
				// in message 102.
				int index = msg.arg1;
				int flags = msg.arg2;
				this.attachImageInternal(imageData, index, flags);
				break;
			}

			// Finalize stitcher
			case 103:
				this.finalizeStitcher();
				break;
			
			default:
				super.handleAsyncMessage(msg);
				break;
		}
	}
	
	//========================================
	
	/**
	 * Handle the message within main looper.
	 * 
	 * @param msg
	 *            The message.
	 */
	@Override
	protected void handleMessage(Message msg)
	{
		// Handler messages: 1 and 2 enter and exit panorama mode, 3 cancels, 100 marks the
		// thumbnail length as reached, 102 reports an attached frame, and 104 signals that
		// finalization is done.
		switch (msg.what)
		{
			// Enter panorama mode
			case 1:
				// An enter request is dropped while another one is still queued, so a burst of
				// requests collapses into the newest one. For example, two quick enter requests
				// run onEnterPanoramaMode only once.
				if (this.hasMessages(1))
				{
					LOG.V(TAG, "handleMessage() - Enter sweep panorama scene later");
					break;
				}
				else 
					this.onEnterPanoramaMode(msg.arg1);

				break;
			
			// Exit panorama mode
			case 2:
				// Exit requests collapse the same way as enter requests, so only the last queued
				// exit runs.
				if (this.hasMessages(2))
				{
					LOG.V(TAG, "handleMessage() - Exit sweep panorama scene later");
					break;
				}
				else			
					this.onExitPanoramaMode(msg.arg1);
				break;
			
			
			// Thumbnail length reached
			case 100:
				this.m_IsThumbnailLenghtReached = true;
				break;

			
			// Image attached
			case 102:
				{
					// obj is the Boolean that says whether to keep capturing, decided by
					// attachImageInternal or by an early-stop path.
					boolean isCapturing = (Boolean) msg.obj;
					int index = msg.arg1;
					int flags = msg.arg2;
					onImageAttached(isCapturing, index,flags);
				}
				break;
				
			// Cancel capture
			case 3:
				this.onCancelCapture();
				break;
				
			// Finalizing stitcher completed
			case 104:
				
				// Finalization is done: its 25 s timer is stopped, the stitcher is marked usable
				// and the native buffer is released. reTakePicture must come after the flag is
				// set, because takePicture parks the request again while the flag is false.
				if(m_TimeoutController != null)
				{
					m_TimeoutController.stopTimer(m_FinalizingStitcherTimeoutHandle);
					m_FinalizingStitcherTimeoutHandle = null;
				}
				
				m_IsStitcherAvailable = true;
				

				
				// The buffer is released between captures; takePicture locks it again for the next
				// sweep.
				if (m_NativeStitchBuffer != 0)
				{
					CameraApplication.current().unlockSharedLargeNativeBuffer(m_NativeStitchBuffer);
					m_NativeStitchBuffer = 0;
				}
				
				reTakePicture();
				break;
				
			default:
				super.handleMessage(msg);
				break;
		}
	}
	


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.htc.camera2.InterfaceComponent#initializeOverride()
	 */
	@Override
	protected void initializeOverride()
	{
		// Sibling components are looked up once and any of them may be null. takePicture and
		// createThumbnail dereference m_ResolutionManager directly, and onEnterPanoramaMode uses
		// m_AudioManager directly, so those paths require these components to be present.
		super.initializeOverride();
		
		// Get interfaces
		m_EffectController = this.getCameraThreadComponent(IEffectController.class);
		m_SceneController = getCameraThreadComponent(ISceneController.class);
		m_ResolutionManager = getCameraThreadComponent(ICaptureResolutionManager.class);
		m_TimeoutController = getCameraThreadComponent(IOperationTimeoutController.class);
		m_AudioManager = getCameraThreadComponent(IAudioManager.class);
		m_BurstCamera = getCameraThreadComponent(IBurstCamera.class);

		// Check camera type changing
		CameraThread cameraThread = this.getCameraThread();
		cameraThread.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>(){
			/*
			 * (non-Javadoc)
			 * 
			 * @see com.htc.camera2.property.PropertyChangedCallback#onPropertyChanged(com.htc.camera2.property.Property,
			 * com.htc.camera2.property.PropertyChangedEventArgs)
			 */
			@Override
			public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
			{
				// Switching away from the main camera restores the normal photo resolution
				// provider with flags 0, the same way a plain exit does.
				if (e.newValue != CameraType.Main)
				{
					PanoramaController2.this.restoreResolutionProvider(0);
				}
			}
		});



		// Listen to event
		cameraThread.preparingParamsBeforePreviewStartEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>(){
			/*
			 * (non-Javadoc)
			 * 
			 * @see com.htc.camera2.event.EventHandler#onEventReceived(com.htc.camera2.event.Event, java.lang.Object,
			 * java.lang.Object)
			 */
			@Override
			public void onEventReceived(Event<CameraParamsSetupEventArgs> event, Object eventSender, CameraParamsSetupEventArgs e)
			{
				// Before every preview start while panorama mode is active, the camera parameters
				// are rewritten: the panorama capture mode, the panorama scene and a 0×0 JPEG
				// thumbnail.
				if (isPanoramaActive.getValue())
				{
					// capture-mode is only set when the driver lists capture-mode-values, so
					// devices without that parameter keep their current mode.
					if (e.cameraController.getStringCameraParameter("capture-mode-values") != null)
					{
						e.cameraController.setCameraParameter("capture-mode", "panorama");
					}
					
					
					if (PanoramaController2.this.m_SceneController != null)
					{	
							PanoramaController2.this.m_SceneController.setScene("panorama", true);
					}
					
					
					// Disable thumbnail
					e.cameraController.setJpegThumbnailSize(0, 0);
					
					// Marks the parameters as changed, so the preview start picks up the edits
					// made above.
					e.notifyParameterChanged();
				}
			}
		});
	}

	/**
	 * Sets capture-mode only when the driver lists capture modes, but always applies the
	 * parameters. It is called with zsl or normal when leaving panorama mode or finishing a
	 * still-path capture, and with panorama after a capture while the mode is still active.
	 */
	private void setCaptureMode(String captureMode)
	{
		// Get camera controller
		CameraThread cameraThread = this.getCameraThread();
		CameraController cameraController = cameraThread.getCameraController();
		if (cameraController == null){
			LOG.E(TAG, "setCaptureMode() - No camera controller to set mode");
			return;
		}
									
		// Set mode
		if (cameraController.getStringCameraParameter("capture-mode-values") != null){
			cameraController.setCameraParameter("capture-mode", captureMode);
		}
		cameraController.doSetCameraParameters();
	}

	/**
	 * is panorama supported by device configuration
	 */
	public static final boolean isSupported(HTCCamera activity)
	{
		// Returns false without an activity, in service mode, or when the feature configuration
		// has panorama turned off.
		return activity != null
				&& !activity.isServiceMode()
                                && FeatureConfig.isPanoramaSupported();
	}
	/**
	 * to disable zoom while panorama is supported
	 * 
	 * @return
	 */
	public static boolean isZoomingSupported()
	{
		// Zoom is always reported as unsupported in panorama mode.
		return false;
	}
	
	/**
	 * Set the PanoramaUI to be notified.
	 * 
	 * @param ui
	 *            UI.
	 */
	void link(PanoramaUI2 ui)
	{
		// The UI is linked only while the component is new, initializing or running, so a call
		// made after shutdown is ignored.
		if (this.isRunningOrInitializing() || this.getProperty(PROPERTY_STATE) == IComponent.State.NEW)
			m_PanoramaUI = ui;
	}
	
	
	private PanoramaUI2 m_PanoramaUI;

	
	//========================================
	
	/**
	 * Called when enter panorama mode.
	 * 
	 * @param flags
	 *            the flags
	 */
	private void onEnterPanoramaMode(int flags)
	{
		
		
		// isPanoramaActive is set first; the preview-parameter handler and takePicture both check
		// it.
		this.isPanoramaActive.setValue(this.propertyOwnerKey, true);
		// Check the camera API and capture session type
		CameraController cameraController = this.getCameraController();
		if (cameraController != null){
			// Only a reprocessable capture session without preview input uses the still path
			// (isNewBurst false). The V1 API and every other session type use the burst camera.
			if (cameraController.getCameraAPI().equals(CameraAPI.V1))
				isNewBurst = true;
			else if (cameraController.getCaptureSessionType().equals(CaptureSessionType.ReprocessableCaptureSession) && !inputWithPreviewCallback) 
				isNewBurst = false;
			//input with preview callback 
			else if (cameraController.getCaptureSessionType().equals(CaptureSessionType.CaptureSession_PreviewCallback) && inputWithPreviewCallback)
				isNewBurst = true;
			else isNewBurst = true;		


			// Get shutter sound ID
			if (this.mShutterSoundHandle == null){
				// The shutter sound is loaded once and reused on later entries into the mode.
				this.mShutterSoundHandle = m_AudioManager.loadSoundToMemory(DEFAULT_SHUTTER_SOUND);
			}
			
			// Reset effect
			if (this.m_EffectController != null)
			{
				// Color and GPU effects are cleared before any frame is captured.
				this.m_EffectController.setColorEffect(null, false);
				this.m_EffectController.setGpuEffect(null);
			}
			
			if ((m_ResolutionProvider != null) && (m_ResolutionProviderHandle == null))
			{
				// Change resolution provider
				ICaptureResolutionManager resolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
				if (resolutionManager != null)
				{
					// rprFlags is 1, or 3 when bit 1 of the caller's flags is set;
					// restoreResolutionProvider later uses 2 or 0 in the same way.
					int rprFlags = 1;
					if ((flags & 1) != 0)
						rprFlags |= 2;
						
					// The returned handle is what restoreResolutionProvider hands back. A null
					// handle means nothing to restore, and the next entry tries to install the
					// provider again.
					m_ResolutionProviderHandle = resolutionManager.setPhotoResolutionProvider(m_ResolutionProvider, rprFlags);
					if (m_ResolutionProviderHandle != null){
						LOG.V(TAG, "enterPanoramaMode() - Resolution provider changed");
					}
					else
					{
						LOG.E(TAG, "enterPanoramaMode() - Cannot change resolution provider");	
					}
				} else {
					LOG.E(TAG, "enterPanoramaMode() - No ICaptureResolutionManager interface");
				}
			}
			
			// Probes the shared native buffer. A successful lock is undone at once so the buffer
			// stays free until takePicture locks it, while a failed lock reports InitFailed to the
			// UI.
			if (m_NativeStitchBuffer == 0)
			{
				// Lock buffer
				m_NativeStitchBuffer = CameraApplication.current().lockSharedLargeNativeBuffer();

				if(m_NativeStitchBuffer != 0)
				{
					// Buffer is available, release it until taking picture
					CameraApplication.current().unlockSharedLargeNativeBuffer(m_NativeStitchBuffer);
					m_NativeStitchBuffer = 0;
				}
				else
				{
					LOG.E(TAG,"onEnterPanoramaMode() - Fail to lock stitch buffer");
					this.sendMessage(this.m_PanoramaUI, 102, 0, 0, ErrorType.InitFailed);
					
				}
			}
		}
		
	
	}
	
	
	//========================================
	
	/**
	 * Called when exit panorama mode.
	 * 
	 * @param flags
	 *            the flags
	 */
	private void onExitPanoramaMode(int flags)
	{
		
		
		// The stitcher is finalized here only when no async finalization is pending; otherwise the
		// message-104 handler releases the buffer.
		if(this.m_IsStitcherAvailable)
		{
			PanoramaStitcher.finalizeStitcher();
			
			// Free buffer
			if (m_NativeStitchBuffer != 0)
			{
				CameraApplication.current().unlockSharedLargeNativeBuffer(m_NativeStitchBuffer);
				m_NativeStitchBuffer = 0;
			}
		}
		else 
		{
			LOG.W(TAG,"onExitPanoramaMode() - Finalizing stitcher, unlock stitch buffer later");
		}
		
		
		// Clearing the flag stops the preview handler from reapplying panorama parameters and
		// makes takePicture return false.
		this.isPanoramaActive.setValue(this.propertyOwnerKey, false);
		// Get camera thread
		CameraThread cameraThread = this.getCameraThread();

		// Set capture mode
		if (DisplayDevice.isNvidiaPlatform()) {
		    // Where the DisplayDevice platform check holds, capture mode returns to zsl; otherwise
		    // it returns to normal.
		    setCaptureMode("zsl");
		} else {
		    setCaptureMode("normal");
		}

		// Restore resolution provider

		restoreResolutionProvider(flags);
		
		// Where the feature configuration disables dual lens in panorama, the camera is closed
		// when panorama mode is left.
		if (FeatureConfig.isDualLensDisabledInPanorama())
		{
			LOG.V(TAG, "onExitPanoramaMode() - Reopen camera");
			cameraThread.closeCamera();
			LOG.V(TAG, "onExitPanoramaMode() - Reopen camera end");
		}
		
	}
	
	
	//========================================
	/**
	 * Called when JPEG call-back timeout
	 * 
	 * @param index
	 *            the picture index
	 */
	private void onJpegCallbackTimeout(int index)
	{
		LOG.E(TAG, "onJpegCallbackTimeout(" + index + ")");
		// Only a capture in progress is stopped; a timer that fires in Stopping or Ready is
		// ignored.
		if (m_CaptureState != CaptureState.Capturing)
		{
			LOG.W(TAG, "onJpegCallbackTimeout() - Capture state is " + m_CaptureState + ", ignore timeout");
			return;
		}
		
		this.setCaptureState(CaptureState.Stopping);
		// Feeds a null frame with flags 2 through the normal path. With the state now Stopping, it
		// becomes message 102 with isCapturing false. The burst path then finishes at once; the
		// still path finishes only if index equals m_TakePictureIndex.
		this.onPictureTaken(index, null, this.getCameraController(), 2);
	}
	
	public void reTakePicture()
	{
		// Runs only when takePicture() deferred a handle and the state is Ready. If starting the
		// capture throws or returns false, it is completed as cancelled with no data, so its
		// caller still gets an end.
		if((m_PendingCaptureHandle!=null) && (m_CaptureState == CaptureState.Ready))
		{
			CameraController cameraController = this.getCameraController();
			CaptureHandle pendingCapturedHandle = m_PendingCaptureHandle;
			// The parked slot is cleared before the call, so that takePicture can park the handle
			// again if the stitcher is still busy.
			m_PendingCaptureHandle = null;
			try
			{
			    if (!this.takePicture(pendingCapturedHandle,cameraController))
			    {
			    	// m_CaptureHandle is set first because onStitchCompleted ignores any handle
			    	// other than the current one.
			    	m_CaptureHandle = pendingCapturedHandle;
			    	this.onStitchCompleted(pendingCapturedHandle,null,true);
			    }
			}
			catch (Throwable ex)
			{
				LOG.E(TAG,"reTakePicture() - fail to take picture" , ex);
				// A thrown start is handled the same way as a refused one: the parked request
				// completes as cancelled, with no data.
				m_CaptureHandle = pendingCapturedHandle;
				this.onStitchCompleted(pendingCapturedHandle,null,true);
			}
				
		}
	}
	
	
	
	
	//========================================
	
	/**
	 * 
	 * @see com.htc.camera2.IPhotoCaptureHandler#takePicture(com.htc.camera2.CaptureHandle, com.htc.camera2.CameraController)
	 */
	@Override
	public boolean takePicture(CaptureHandle captureHandle, final CameraController cameraController) throws Throwable
	{
		// Check panorama state and stitcher availability
		if (!this.isPanoramaActive.getValue())
			return false;
		else if(!m_IsStitcherAvailable)
		{
			// While finalization runs, the request is parked and true is returned. reTakePicture
			// starts it after message 104, or onCancelCapture completes it as cancelled. Only one
			// request is kept: a second parked call replaces the first handle.
			LOG.V(TAG,"takePicture() - m_IsStitcherAvailable is false. Return");
			m_PendingCaptureHandle = captureHandle;
			return true;
		}
		else
			m_PendingCaptureHandle = null;
		// Prepare stitcher
		if (m_NativeStitchBuffer == 0)
		{
			// A failed probe at mode entry leaves no buffer held, so the buffer is locked again
			// here. initialize then receives whatever this lock returned.
			LOG.W(TAG,"takePicture() - Try to lock stitcher buffer again");
			m_NativeStitchBuffer = CameraApplication.current().lockSharedLargeNativeBuffer();
		}

		
		LOG.V(TAG, "Panorama version: "+PanoramaStitcher.getVersion());
		
		
		// A failed initialization is reported to the UI as InitFailed and then thrown, so the
		// caller sees the capture fail.
		if (!PanoramaStitcher.initialize(m_NativeStitchBuffer, CameraApplication.SHARED_LARGE_NATIVE_BUFFER_SIZE))
		{
			LOG.E(TAG, "takePicture() - Fail to initialize stitcher");
			this.sendMessage(m_PanoramaUI, 102, 0, 0, ErrorType.InitFailed);
			throw new RuntimeException("Fail to initialize stitcher");		
		}
		
		// Get camera thread
		CameraThread cameraThread = this.getCameraThread();

		
		// The rotation is read once per capture and used for the frames, the thumbnail shape, the
		// saved orientation and the review image.
		this.m_CaptureRotation = cameraThread.captureRotation.getValue();
		
		this.m_IsStitcherAvailable = true;
		m_IsSecondPictureTaken = false;
		// Set capture handle
		this.m_CaptureHandle = captureHandle;

		// Reset variables and callbacks
		this.m_TakePictureIndex = 0;
		// The shutter, JPEG and request counters restart at 0 for each capture; the still path
		// matches them to each other by index.
		this.m_ShutterIndex = 0;
		this.m_JpegIndex = 0;
		this.m_IsDirectionLocked = false;
		this.m_IsThumbnailLenghtReached = false;		
		// Set capture state
		this.setCaptureState(CaptureState.Capturing);
		
		// Holds one timeout handle per requested picture, added in request order, so position n in
		// the list belongs to picture n.
		this.m_JpegTimeoutTimerHandles.clear();
		
		// Create EXIF table
		m_ExifTags = new Hashtable<String, String>();
		
		// Get resolution
			Resolution resolution = null;
		if(!inputWithPreviewCallback){
			// If the resolution is null, the thumbnail sides keep their values from the previous
			// capture.
			resolution = m_ResolutionManager.photoResolution.getValue();
			if (resolution != null)
			{
				
					if(this.getCameraThread().captureRotation.getValue().isLandscape())
					{	LOG.V(TAG,"resolution.getWidth() is "+resolution.getWidth()+", resolution.getHeight is() " + resolution.getHeight());
						// Landscape example at 1920×1080 with MAX_FRAME_COUNT 4.5 and ratio 0.7:
						// the short side is int(108.0) = 108, already a multiple of 4, and the
						// long side is int(108 × 8640 / 756) = 1234, which is rounded down to
						// 1232.
						THUMBNAIL_SHORT_SIDE_LENGTH = (int) (resolution.getHeight()*0.1);
						THUMBNAIL_SHORT_SIDE_LENGTH -= THUMBNAIL_SHORT_SIDE_LENGTH%4;
	                	THUMBNAIL_LONG_SIDE_LENGTH = (int) (THUMBNAIL_SHORT_SIDE_LENGTH*(resolution.getWidth()*MAX_FRAME_COUNT)/(resolution.getHeight()*NARROWNESS_THRESHOLD_RATIO));
					}
	                else 
	                {
	                	LOG.V(TAG,"resolution.getWidth() is "+resolution.getWidth()+", resolution.getHeight is() " + resolution.getHeight());
	                	// Portrait swaps the roles: the short side comes from the width and the
	                	// long side uses MAX_FRAME_COUNT_PORTRAIT, so a 1080-pixel width again
	                	// gives a short side of 108.
	                	THUMBNAIL_SHORT_SIDE_LENGTH = (int) (resolution.getWidth()*0.1);
	                	THUMBNAIL_SHORT_SIDE_LENGTH -= THUMBNAIL_SHORT_SIDE_LENGTH%4;
	                	THUMBNAIL_LONG_SIDE_LENGTH = (int) (THUMBNAIL_SHORT_SIDE_LENGTH*(resolution.getHeight()*MAX_FRAME_COUNT_PORTRAIT)/(resolution.getWidth()*NARROWNESS_THRESHOLD_RATIO));
	                }
				
					// Both sides are trimmed down to multiples of 4.
					THUMBNAIL_LONG_SIDE_LENGTH -= THUMBNAIL_LONG_SIDE_LENGTH%4;
				
			} 
		}else{
			// Preview-input mode uses the same formulas on the preview size and keeps that size
			// for later frames.
			Size sizePreviewS = this.getCameraThread().previewSize.getValue();
			m_CurrentPreviewS = sizePreviewS;
            if (sizePreviewS!= null)
            {
      
                    if(this.getCameraThread().captureRotation.getValue().isLandscape())
                    {   LOG.V(TAG,"Preview Width is "+sizePreviewS.width+", Preview Height is " + sizePreviewS.height);
                        THUMBNAIL_SHORT_SIDE_LENGTH = (int) (sizePreviewS.height*0.1);
                        THUMBNAIL_SHORT_SIDE_LENGTH -= THUMBNAIL_SHORT_SIDE_LENGTH%4;
                        THUMBNAIL_LONG_SIDE_LENGTH = (int) (THUMBNAIL_SHORT_SIDE_LENGTH*(sizePreviewS.width*MAX_FRAME_COUNT)/(sizePreviewS.height*NARROWNESS_THRESHOLD_RATIO));
                    }
                    else 
                    {
                        LOG.V(TAG,"Preview Width is "+sizePreviewS.width+", Preview Height is " + sizePreviewS.height);
                        THUMBNAIL_SHORT_SIDE_LENGTH = (int) (sizePreviewS.width*0.1);
                        THUMBNAIL_SHORT_SIDE_LENGTH -= THUMBNAIL_SHORT_SIDE_LENGTH%4;
                        THUMBNAIL_LONG_SIDE_LENGTH = (int) (THUMBNAIL_SHORT_SIDE_LENGTH*(sizePreviewS.height*MAX_FRAME_COUNT_PORTRAIT)/(sizePreviewS.width*NARROWNESS_THRESHOLD_RATIO));
                    }
                
                    THUMBNAIL_LONG_SIDE_LENGTH -= THUMBNAIL_LONG_SIDE_LENGTH%4;
                
            }
			
		}
		
			
			
		// Allocate thumbnail bitmap
		
		if(m_IsSourcelockedLandscape && !this.m_CaptureRotation.isLandscape())
		{
			 // A landscape-locked source in portrait gets a tall bitmap, with the short side as
			 // its width and the long side as its height; every other case gets a wide one.
			 int thumbnailHeight = THUMBNAIL_LONG_SIDE_LENGTH;
			 int thumnnailWidth = THUMBNAIL_SHORT_SIDE_LENGTH;
			 LOG.V(TAG, " thumbnailHeight is "+thumbnailHeight + ", thumnnailWidth is() "+thumnnailWidth);
			 m_ThumbnailBitmap = Bitmap.createBitmap(thumnnailWidth, thumbnailHeight, Bitmap.Config.RGB_565);
		}
		else
		{
			 int thumbnailHeight = THUMBNAIL_SHORT_SIDE_LENGTH;
			 int thumnnailWidth = THUMBNAIL_LONG_SIDE_LENGTH;
			 LOG.V(TAG, " thumbnailHeight is "+thumbnailHeight + ", thumnnailWidth is() "+thumnnailWidth);
			 m_ThumbnailBitmap = Bitmap.createBitmap(thumnnailWidth, thumbnailHeight, Bitmap.Config.RGB_565);    
		}
		
		
		// RGB_565 uses 2 bytes per pixel, so 1232 × 108 × 2 = 266,112 bytes. The buffer is direct,
		// and getThumbnailImage fills it in createThumbnail.
		int thumnnailDataSize = THUMBNAIL_LONG_SIDE_LENGTH*THUMBNAIL_SHORT_SIDE_LENGTH*2;
		m_ThumbnailRgbBuffer = ByteBuffer.allocateDirect(thumnnailDataSize);
		
		
		
		// Exposure and white balance stay locked for the whole sweep and are unlocked in
		// onStitchCompleted.
		this.lock2A();
		

		// Take the first picture
		try
		{
			// Cleared so that this capture's completion cannot pick up an earlier result.
			m_IsStitchedJpegDataReady = false;
			if(isNewBurst){
				if(this.m_BurstCamera != null)
				{
					// Callbacks are registered before reset and takeOneShot so the first shutter
					// and JPEG events are caught. They stay registered until onStitchCompleted
					// removes them.
					registerBurstCameraCallbacks();
					this.m_BurstCamera.reset();
					// If the first shot cannot start, the capture is completed as cancelled with
					// no data.
					if(!this.m_BurstCamera.takeOneShot())
					{
						LOG.E(TAG, "takePicture() - Failed to startBurstShot");     
						this.onStitchCompleted(captureHandle,null,true);
					}
				}
				else
				{
					LOG.E(TAG,"takePicture() - m_BurstCamera is not existed");     
	                this.onStitchCompleted(captureHandle,null,true);
				}
			}else{
				// On the still path, picture 0 gets a 10 s JPEG timer with user data 0 before the
				// request, so a missing callback ends the capture through onJpegCallbackTimeout.
				if (this.m_TimeoutController != null)
				{
					Handle timerHandle = this.m_TimeoutController.startTimer("JPEG [" + 0 + "]", 10000L,
					m_JpegCallbackTimeoutCallback, this, 0);
					this.m_JpegTimeoutTimerHandles.add(timerHandle);
				}
				
				LOG.V(TAG, "Take picture [" + 0 + "]");
				try
				{
					cameraController.takePicture(this, null, null, this);
				}
				catch (Throwable ex)
				{
					// Clean up timeout timer
					if (this.m_TimeoutController != null)
					{
						// On a failed request the only timer (picture 0) is stopped and the list
						// emptied before the exception is rethrown.
						this.m_TimeoutController.stopTimer(this.m_JpegTimeoutTimerHandles.get(0));
						this.m_JpegTimeoutTimerHandles.clear();
					}
					throw ex;
				}
				
			}
		}
		catch (Throwable ex)
		{
			throw ex;
		}
		
		
		// True means the capture has started or has been parked. Its end is signalled later
		// through onStitchCompleted and endTakePicture.
		return true;
	}
	
	//========================================
	
	/**
	 * Called when shutter call-back is received.
	 * 
	 * @param robustMode
	 *            the robustMode
	 */
	@Override
	public void onShutter(boolean robustMode)
	{
		// Still-path shutter callbacks are numbered in arrival order. m_ShutterIndex is later
		// compared with m_JpegIndex to detect a missing shutter.
		this.onShutter(m_ShutterIndex);
		++m_ShutterIndex;
	}
	
	//========================================
	
	/**
	 * Handle shutter call-back on camera thread.
	 * 
	 * @param index
	 *            the index
	 */
	private void onShutter(int index)
	{
		// Check thread
		if (Thread.currentThread() != this.getCameraThread())
		{
			// A callback from another thread is reposted to the camera thread before it touches
			// any state.
			this.invokeAsync(new Runnable(){
				/*
				 * (non-Javadoc)
				 * 
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run()
				{
					PanoramaController2.this.onShutter(index);
				}
			});
		}
		else
		{
			LOG.V(TAG, "Shutter call-back [", index, "]");
			
			CameraThread cameraThread = this.getCameraThread();
			
			if (cameraThread.isShutterSoundNeeded())
			{
				// Only the first shutter of a sweep plays the sound.
				if (index == 0)
				{
					playShutterSound();
				}
			}
		}
	}
	
	
	//========================================
	
	/**
	 * Handle burst camera shutter call-back on camera thread.
	 * 
	 * @param index
	 *            the index
	 */
	private void onShutter(OneValueEventArgs<Integer> index)
	{
		// Check thread
		if (Thread.currentThread() != this.getCameraThread())
		{
			this.invokeAsync(new Runnable(){
				/*
				 * (non-Javadoc)
				 * 
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run()
				{
					PanoramaController2.this.onShutter(index);
				}
			});
		}
		else
		{
			LOG.V(TAG, "Shutter call-back [", index.value, "]");
			// Frame 0 plays the sound and starts the burst that follows the single shot.
			// Preview-input mode does not start burst shots and uses preview frames instead.
			if (index.value == 0)
			{
				
					// Check shutter sound
				if (getCameraThread().isShutterSoundNeeded())
				{
					getCameraThread().playShutterSound();
				}
				
				if ((m_BurstCamera != null) && !inputWithPreviewCallback)
				{
					m_BurstCamera.startBurstShots();
				}
			}
		}
	}
	
	
	//========================================
	
	private void attachImage()
	{
		// Queues the frame held in m_CurrentJpegEventArgs for the stitcher. While capturing with
		// non-empty data, it computes the frame size and narrowness threshold, arms the attach
		// timer and posts async message 101. Otherwise it posts message 102 with isCapturing
		// false, which ends the sweep in onImageAttached.
		boolean isCapturing = (m_CaptureState == CaptureState.Capturing);
		if (m_CurrentJpegEventArgs.jpegRawData == null || m_CurrentJpegEventArgs.jpegRawData.length == 0)
		{
			LOG.E(TAG, "attachImage() - jpegRawData has error.");
			isCapturing = false;
		}
		
		// Notify UI & give up here if stop capturing
		if (isCapturing)
		{	
			
			LOG.V(TAG, " attachImage() - attach image [" + m_CurrentJpegEventArgs.index + "]");
			
            CameraThread cameraThread = this.getCameraThread();
			int height = 0;
			int width = 0;
			
			// Get resolution
			if (m_ResolutionManager != null)
			{
				// If the resolution is missing, width and height stay 0 and the previous threshold
				// is reused.
				Resolution resolution = m_ResolutionManager.photoResolution.getValue();
				if (resolution != null)
				{
					// Width and height are swapped for portrait, unless the source is
					// landscape-locked and its frames keep landscape dimensions.
					if(cameraThread.captureRotation.getValue().isPortrait() && !m_IsSourcelockedLandscape)
						{
							width = resolution.getHeight();
		                    height = resolution.getWidth();
						}
						else
						{
							width = resolution.getWidth();
		                    height = resolution.getHeight();
						}
								
					if(!inputWithPreviewCallback){
						// For example, height 1080 × 0.7 gives 756. Preview mode uses the
						// preview's short side instead: its width in portrait and its height in
						// landscape.
						NARROWNESS_THRESHOLD = (int) (height*NARROWNESS_THRESHOLD_RATIO);
					}
					else{
						// For portrait
	                    if (cameraThread.captureRotation.getValue().isPortrait())
	                    {
	                        NARROWNESS_THRESHOLD = (int) (m_CurrentPreviewS.width*NARROWNESS_THRESHOLD_RATIO);
	                                
	                    }
	                    // for landscape
	                    else 
	                    {
	                        NARROWNESS_THRESHOLD = (int) (m_CurrentPreviewS.height*NARROWNESS_THRESHOLD_RATIO);
	                                
	                    }
					}
				}
				else
				{
					LOG.E(TAG, "attachImage() - No photo resolution");
				}
			}
			else
			{
				LOG.E(TAG, "attachImage() - No ICaptureResolutionManager interface");
			}
			
			
			// Start attaching timeout
			if (this.m_TimeoutController != null)
			{
				// Frame 0 gets a 10 s attach timer and later frames 5 s. In preview-input mode
				// frame 0 is never attached, so it gets no timer.
				if(m_CurrentJpegEventArgs.index == 0){
					if(!inputWithPreviewCallback){
                             m_AttachImageTimeoutHandle = this.m_TimeoutController.startTimer("Attach image[" + m_CurrentJpegEventArgs.index + "]", 10000L, m_AttachingImageTimeoutCallback, this, 0);
                            }
				}
				else{
					m_AttachImageTimeoutHandle = this.m_TimeoutController.startTimer("Attach image[" + m_CurrentJpegEventArgs.index + "]", 5000L, m_AttachingImageTimeoutCallback, this, 0);
				}
			}
			// JPEG input passes the frame under its own index with flags 1. Preview input skips
			// frame 0 and sends preview frame n as stitcher index n−1, so the first preview frame
			// (index 1) becomes stitcher frame 0.
			if(!inputWithPreviewCallback)// for JPEG 
			{
					// Pass to stitcher
					this.sendAsyncMessage(101, m_CurrentJpegEventArgs.index, 1, new StitchImageData(m_CurrentJpegEventArgs.jpegRawData, width, height,
							this.m_CaptureRotation, THUMBNAIL_LONG_SIDE_LENGTH, THUMBNAIL_SHORT_SIDE_LENGTH,
							new int[] {
								NARROWNESS_THRESHOLD, MOVING_SPEED_THRESHOLD, BACKWARD_MOVING_THRESHOLD, MOVING_DIRECTION_THRESHOLD
							}));
			}else{ // for preview callback
					// Pass to stitcher
				if(m_CurrentJpegEventArgs.index!=0)
					this.sendAsyncMessage(101, m_CurrentJpegEventArgs.index-1, 1, new StitchImageData(m_CurrentJpegEventArgs.jpegRawData, m_CurrentPreviewS.width, m_CurrentPreviewS.height,
						this.m_CaptureRotation, THUMBNAIL_LONG_SIDE_LENGTH, THUMBNAIL_SHORT_SIDE_LENGTH,
	                    new int[] {
	                            NARROWNESS_THRESHOLD, MOVING_SPEED_THRESHOLD, BACKWARD_MOVING_THRESHOLD, MOVING_DIRECTION_THRESHOLD
	                    }));


			}
		}
		else
		{LOG.W(TAG, "attachImage() - isCapturing is false.");
			// When not capturing or when the data is empty, the frame is reported as attached with
			// isCapturing false, so onImageAttached runs the stop sequence.
			this.sendMessage(this, 102, m_CurrentJpegEventArgs.index, 1, isCapturing);
		}
	}
	
	
	//========================================
	
	/**
	 * Attach image to stitcher.
	 * 
	 * @param imageData
	 *            Image data.
	 * @param index
	 *            Image index.
	 * @param flags
	 *            Attach image flags.
	 */
	private void attachImageInternal(StitchImageData imageData, int index, int flags)
	//========================================
	{
		// Attach the image
		LOG.V(TAG, "attachImageInternal() - start");
		// Runs on the async handler. The result bits are read as follows: 0x20000000 accepted, 1
		// no direction, 2 and 4 left and right, 8 and 0x10 up and down. On rejection, 0x2000 means
		// too fast, 0x4000 backward, 0x8000 too narrow, 0x10000 detection failed, and
		// Integer.MIN_VALUE means stitcher initialization failed.
		int direction = 0;
		boolean isCapturing = true;
		
		// The first boolean is true for portrait frames from a landscape-locked or preview source;
		// the last one passes inputWithPreviewCallback.
		int attachResult = PanoramaStitcher.attachImage(imageData.jpegRawData,
				imageData.imageWidth, imageData.imageHeight, 
						imageData.captureRotation, imageData.thumbnailLongSideLength, imageData.thumbnailShortSideLength,
						imageData.thresholds, m_IsSourcelockedLandscape && imageData.captureRotation.isPortrait() || (inputWithPreviewCallback && imageData.captureRotation.isPortrait()),inputWithPreviewCallback);
		// Check whether the image is attached successfully
		if ((attachResult & 0x20000000) != 0)
		{
			// Discard bad image
			if ((attachResult & 1) != 0)
			{
				LOG.V(TAG, "The direction is NO");
			}
			// Check if need to give UI direction guide, 1: left, 2: right, 3: up, 4: down
			else if (!this.m_IsDirectionLocked)
			{
				// The direction is reported once per capture. Landscape-locked portrait sweeps
				// read the up/down bits, and everything else reads left/right. If neither bit is
				// set, direction 0 is sent.
				if(m_IsSourcelockedLandscape && !this.m_CaptureRotation.isLandscape()){
					if ((attachResult & 8) != 0)
					{
						LOG.V(TAG, "The direction is up");
						direction = 3;
					}
					else if ((attachResult & 0x10) != 0)
					{
						LOG.V(TAG, "The direction is down");
						direction = 4;
					} else {
						LOG.W(TAG, "The direction is wrong!"); 
					}
				}
				else{
					if ((attachResult & 2) != 0)
					{
						LOG.V(TAG, "The direction is left");
						direction = 1;
					}
					else if ((attachResult & 4) != 0)
					{
						LOG.V(TAG, "The direction is right");
						direction = 2;
					} else {
						LOG.W(TAG, "The direction is wrong!"); 
					}
				}
				
				PanoramaUI2 panoramaUI = this.m_PanoramaUI;
				
				if (panoramaUI != null)
				{
					// The lock is set only when the UI message was actually sent, so after a
					// failed send the next accepted frame tries again.
					if (this.sendMessage(panoramaUI, 9, direction, 0, null))
						this.m_IsDirectionLocked = true;
				}
				else
				{
					LOG.E(TAG, "No UI to notify onDirectionChanged");
				}
			}
			else
			{
				
				LOG.V(TAG, "Direction is already locked");	
			}
		}
		else
		{
			LOG.V(TAG, " attach result has error !");
			// Get error type
			ErrorType errorType = ErrorType.Unknown;
			// Error bits are checked in this order, so a result carrying both 0x2000 and 0x4000 is
			// reported as TooFast.
			if ((attachResult & 0x2000) != 0)
			{
				errorType = ErrorType.TooFast;
				LOG.V(TAG, "Too fast error");
			}
			else if ((attachResult & 0x4000) != 0)
			{
				errorType = ErrorType.Backward;
				LOG.V(TAG, "Backward error");
			}
			else if ((attachResult & 0x8000) != 0)
			{
				errorType = ErrorType.TooNarrow;
				LOG.V(TAG, "Too narrow error");
			}
			else if ((attachResult & 0x10000) != 0)
			{
				errorType = ErrorType.DetectFailed;
				LOG.V(TAG, "Detection failed");
			}
			
			else if (attachResult == Integer.MIN_VALUE)
			{
		 
				// On initialization failure the raw frame becomes the result and the stitcher is
				// marked unavailable. The stop sequence then saves this single frame instead of
				// calling getImage.
				errorType = ErrorType.InitFailed;
				m_IsStitchedJpegDataReady = true;
				m_StitchedJpegData = imageData.jpegRawData;
				this.m_IsStitcherAvailable = false;
				LOG.E(TAG, "initalize stitcher failed");
			}

			// Every rejection goes to the UI, as Unknown when no known bit is set, and ends the
			// sweep.
			this.sendMessage(this.m_PanoramaUI, 102, 0, 0, errorType);
			isCapturing = false;
		}
		
		// A cancel or timeout that happened while the frame was in the stitcher also stops the
		// sweep here.
		if (m_CaptureState != CaptureState.Capturing)
		{
			isCapturing = false;
		}
		// The outcome goes back to handleMessage as message 102, carrying the index, the flags and
		// whether to continue.
		this.sendMessage(this, 102, index, flags, isCapturing);
		LOG.V(TAG, "attachImageInternal() - end");
	}
	
	
	//========================================
	
	private void onImageAttached(boolean isCapturing,int index,int flags)
	{
		// Handles message 102. It stops the attach timer and updates the thumbnail, then either
		// continues (burst: attach the newest frame; still path: request the next picture) or ends
		// the sweep by taking the stitched image and scheduling finalization.
		LOG.V(TAG, "onImageAttached() - start");
		// Stop attaching timeout
		if (m_TimeoutController != null)
		{
			m_TimeoutController.stopTimer(m_AttachImageTimeoutHandle);
			m_AttachImageTimeoutHandle = null;
		}
		
		if (isCapturing)
		{
			// A thumbnail failure, or the thumbnail reaching its full length, ends the sweep.
			isCapturing = this.createThumbnail();
		}

		// Notify UI of intermediate JPEG
		if (m_PanoramaUI != null)
			this.sendMessage(m_PanoramaUI, 6, index, 0, null);
		else
		{
			LOG.E(TAG, "No UI to notify onIntermediateJpeg");
		}
		if(isNewBurst){
			if(!isCapturing)
			{
				// Get image

				LOG.V(TAG, " onImageAttached() - get panorama image");
			
				this.sendMessage(m_PanoramaUI, 10, 0, 0, false);
				
				if(m_TimeoutController != null)
					m_StitchingImageTimeoutHandle = m_TimeoutController.startTimer("Get stitched image", 30000L, m_StitchingImageTimeoutCallback, this,0);
				
				// With the stitcher usable, getImage produces the result and the stitcher is
				// marked unavailable until finalization ends. After an initialization failure it
				// is already unavailable: then the single frame in m_StitchedJpegData is kept and
				// the flag is set back to true, so finalizeStitcher skips the native call.
				if(this.m_IsStitcherAvailable)
				{
					this.m_IsStitchedJpegDataReady = false;
					m_StitchedJpegData = PanoramaStitcher.getImage();
					
					this.m_IsStitchedJpegDataReady = true;

					if(m_TimeoutController != null)
						m_FinalizingStitcherTimeoutHandle = m_TimeoutController.startTimer("finalize Stitcher", 25000L, m_FinalizingStitcherTimeoutCallback, this,0);
					
					this.m_IsStitcherAvailable = false;
				}
				else
				{
					this.m_IsStitcherAvailable = true;
				}

				// Finalization is queued on the async handler and answers with message 104, which
				// releases the buffer and starts any parked capture.
				this.sendAsyncMessage(103, 0, 0, null);
				
				// The 30 s timer is stopped right after getImage returns, so it only bounds that
				// call.
				if (m_TimeoutController != null)
				{
					this.m_TimeoutController.stopTimer(m_StitchingImageTimeoutHandle);
					this.m_StitchingImageTimeoutHandle = null;
				}
				
				if (m_StitchedJpegData  != null)
					LOG.V(TAG, " the length of stitched jpeg data is " + m_StitchedJpegData.length);
				else
					LOG.E(TAG, " stitched jpeg data is null");
				
			
				 // The burst is stopped before completion is attempted. If the burst camera is
				 // still stopping, onStitchCompleted returns and m_BurstCameraStateListener
				 // finishes the capture later.
				 if(this.m_BurstCamera != null) {
					 this.m_BurstCamera.stopBurstShots();
					 				 
				 }
				
				this.onStitchCompleted(this.m_CaptureHandle, m_StitchedJpegData);
				
			}// !isCapturing
			else
			{
				// Still capturing: attach whatever frame m_CurrentJpegEventArgs holds now, which
				// skips frames that arrived and were replaced while the stitcher was busy.
				attachImage();
			}

		}else{
				synchronized (this)
				{
				
					if (isCapturing)
					{
						//Take the next picture
						boolean rv = this.takeNextPicture(index + 1);
						if (!rv)
						{
							LOG.E(TAG, "onPictureTaken() - Cannot take next picture, stop capturing");
							isCapturing = false;
						}
					}
					
					if (!isCapturing)
					{
						if(m_CaptureState == CaptureState.Capturing) {
							// A stop must wait for the last requested picture. For example, if
							// picture 3 was requested (m_TakePictureIndex 3) and frame 2 stops the
							// sweep, the state becomes Stopping and the finish happens when frame
							// 3 reports in.
							if(index != this.m_TakePictureIndex) {
								this.setCaptureState(CaptureState.Stopping);	
			                    LOG.W(TAG,"onPictureTaken() - Waiting for pending pictures");
			                    LOG.W(TAG,"index:"+index+",m_TakePictureIndex:"+this.m_TakePictureIndex);
			                    return;
							
							}

						}
						else if (m_CaptureState == CaptureState.Stopping)
						{
							// Flag 4 marks a cancelled callback. Its index is taken as the last
							// one, so the sweep finishes at once.
							if((flags & 4) != 0 ){
								
								LOG.W(TAG, "onPictureTaken() - cancel taking picture - ignore jpeg call back");
								this.m_TakePictureIndex = index;
								
							}
							else if (index != this.m_TakePictureIndex)
							{
								LOG.W(TAG, "onPictureTaken() Stopping - Waiting for pending pictures");
								LOG.W(TAG,"index:"+index+",m_TakePictureIndex:"+this.m_TakePictureIndex);
								return;
						      
							}
							
						}
						else
						{
							// Ready or Unavailable means the capture has already ended, so the
							// message is ignored.
							LOG.E(TAG, "onPictureTaken() - Unexpected capture state : " + this.m_CaptureState);
							return;
						}

						
						LOG.V(TAG, "onPictureTaken() - Stop capturing");
						// Get image
					    
						LOG.V(TAG, " get panorama image");
						
						this.sendMessage(m_PanoramaUI, 10, 0, 0, false);
					    
					    if(m_TimeoutController != null)
					          m_StitchingImageTimeoutHandle = m_TimeoutController.startTimer("Get stitched image", 30000L, m_StitchingImageTimeoutCallback, this,0);
					    
                       
					    byte[] stitchJpegData;
					    // Chooses the result the same way as the burst path, but keeps it in a
					    // local variable.
					    if(this.m_IsStitcherAvailable)
	                    {
	                        stitchJpegData = PanoramaStitcher.getImage();
	                        
	                        if(m_TimeoutController != null)
	                              m_FinalizingStitcherTimeoutHandle = m_TimeoutController.startTimer("finalize Stitcher", 25000L, m_FinalizingStitcherTimeoutCallback, this,0);
	                        
	                        this.m_IsStitcherAvailable = false;
	                    }
	                    else
	                    {
	                        this.m_IsStitcherAvailable = true;
	                        stitchJpegData = m_StitchedJpegData;
	                    }

	                    this.sendAsyncMessage(103, 0, 0, null);
					    
					     if (m_TimeoutController != null)
	                     {
	                          this.m_TimeoutController.stopTimer(m_StitchingImageTimeoutHandle);
	                          this.m_StitchingImageTimeoutHandle = null;
	                     }
					    
						if (stitchJpegData != null)
							LOG.V(TAG, " the length of stitched jpeg data is " + stitchJpegData.length);
						else
							LOG.E(TAG, " stitched jpeg data is null");
						// Stitch to finish
						this.onStitchCompleted(this.m_CaptureHandle, stitchJpegData);
						
					}
				}

		}// if New_Burst
		LOG.V(TAG, "onImageAttached() - end");
	}
	
	
	
	//========================================
	
	/**
	 * Called when JPEG picture taken.
	 * 
	 * @param pictureInfo
	 *            Picture information.
	 * @param cameraController
	 *            Camera controller.
	 */
	@Override
	public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController)
	{
		// Check thread
		
		if (Thread.currentThread() != this.getCameraThread())
		{
			// Still-path JPEG callback, reposted to the camera thread when needed. It first stops
			// the timer for picture m_JpegIndex, then checks the shutter count and the state.
			this.invokeAsync(new Runnable(){
				/*
				 * (non-Javadoc)
				 * 
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run()
				{
					PanoramaController2.this.onPictureTaken(pictureInfo, cameraController);
				}
			});
		}
		else
		{
			
			
			// Get index
			if (this.m_JpegIndex < this.m_JpegTimeoutTimerHandles.size())
			{
				// Stop timeout timer
				if (m_TimeoutController != null)
					m_TimeoutController.stopTimer(m_JpegTimeoutTimerHandles.get(this.m_JpegIndex));
			}
			else
				LOG.E(TAG, "onPictureTaken() - JPEG index is " + this.m_JpegIndex + ", but there is no timeout timer");
			
			
			// Check shutter
			if (m_ShutterIndex <= m_JpegIndex)
			{
				// A JPEG whose shutter never arrived, for example with m_ShutterIndex 2 and
				// m_JpegIndex 2, is handled as a timeout for that index, and the frame is dropped.
				LOG.E(TAG, "onPictureTaken() - Shutter call-back[" + m_JpegIndex + "] is missing");
				this.onJpegCallbackTimeout(m_JpegIndex);
				return;
			}
			
			// Check state
			switch (this.m_CaptureState)
			{
				case Capturing:
				case Stopping:
					// Frames beyond the last requested index are dropped without advancing
					// m_JpegIndex. An accepted frame is processed first and counted afterwards.
					if(this.m_JpegIndex > this.m_TakePictureIndex)
					{
						LOG.W(TAG,"onPictureTaken() - Current capture state is " + this.m_CaptureState + ", drop picture m_JpegIndex:"+m_JpegIndex+",m_TakePictureIndex:"+this.m_TakePictureIndex);
					}
					else {
					    this.onPictureTaken(m_JpegIndex, pictureInfo.data, cameraController, 1);
	                    ++m_JpegIndex;
					}
					
					break;
				
				default:
					LOG.W(TAG, "onPictureTaken() - Current capture state is " + this.m_CaptureState + ", drop picture");
					break;
			}
		}
	}
	
	
	
	//========================================
	
	/**
	 * Called when JPEG picture taken.
	 * 
	 * @param index
	 *            Picture index.
	 * @param jpegRawData
	 *            JPEG RAW data.
	 * @param cameraController
	 *            Camera controller.
	 * @param flags
	 *            Flags.
	 */
	@SuppressWarnings("resource")
	private void onPictureTaken(int index, byte[] jpegRawData, CameraController cameraController,int flags)
	{
	
		// Check index
		LOG.V(TAG, "JPEG call-back [", index, "]");
            
            
        // Get data
        CameraThread cameraThread = this.getCameraThread();
        // Shared by real JPEGs (flags 1) and timeouts (null data, flags 2). Empty data stops a
        // running capture, and in any non-capturing case the frame goes straight to message 102
        // with isCapturing false.
        boolean isCapturing = (this.m_CaptureState == CaptureState.Capturing);
        if (isCapturing)
        {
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
        // Notify UI & give up here if stop capturing
        if(isCapturing)
        {
            LOG.V(TAG, " attach image");
            int height = 0;
            int width = 0;
            // Get resolution
            if (m_ResolutionManager != null)
            {
                Resolution resolution = m_ResolutionManager.photoResolution.getValue();
                if (resolution != null)
                {
                    // Unlike attachImage, the threshold here is taken from the resolution's height
                    // before the portrait swap.
                    NARROWNESS_THRESHOLD = (int) (resolution.getHeight()*NARROWNESS_THRESHOLD_RATIO);

                    if(cameraThread.captureRotation.getValue().isPortrait())
                    {
                        width = resolution.getHeight();
                        height = resolution.getWidth();
                    }
                    else
                    {
                        width = resolution.getWidth();
                        height = resolution.getHeight();
                    }
                    
                }
                else
                {
                    LOG.E(TAG, "takePicture() - No photo resolution");
                }
            }
            else
            {
                LOG.E(TAG, "takePicture() - No ICaptureResolutionManager interface");
            }

            
            if(this.m_TimeoutController != null)
            {
                // Same attach timers as in attachImage: 10 s for frame 0 and 5 s afterwards.
                if(index == 0)
                    m_AttachImageTimeoutHandle = this.m_TimeoutController.startTimer("Attach image[" + index + "]", 10000L, m_AttachingImageTimeoutCallback, this, 0);
                else
                    m_AttachImageTimeoutHandle = this.m_TimeoutController.startTimer("Attach image[" + index + "]", 5000L, m_AttachingImageTimeoutCallback, this, 0);
            }
            // Pass to stitcher
            this.sendAsyncMessage(101, index, flags, new StitchImageData(jpegRawData, width, height,
            this.m_CaptureRotation, THUMBNAIL_LONG_SIDE_LENGTH, THUMBNAIL_SHORT_SIDE_LENGTH,
            new int[] {
                    NARROWNESS_THRESHOLD, MOVING_SPEED_THRESHOLD, BACKWARD_MOVING_THRESHOLD, MOVING_DIRECTION_THRESHOLD
            }));
        }
        else
            {
                LOG.W(TAG, "onPictureTaken() - isCapturing is false.");
                this.sendMessage(this, 102, index, flags, isCapturing);
            }
        

        
        if (isCapturing && (index == 0) && !m_IsSecondPictureTaken)
        {
            LOG.V(TAG, "onPictureTaken() - Start preview");
            // The preview is restarted after frame 0, before the next picture is requested. If
            // this fails, isCapturing becomes false, which at this point only skips the EXIF step,
            // since the frame is already queued.
            if (cameraThread.startPreviewSilently() != CameraPreviewStartResult.Successful)
            {
                LOG.E(TAG, "onPictureTaken() - Cannot start preview");
                isCapturing = false;
            }
        }
        
                    
        if ((index == 0) && isCapturing)
        {
            // EXIF from frame 0 is read by writing the JPEG to a temporary file and opening
            // ExifInterface on its path. The tags found are kept for the save task, and the file
            // is deleted in every case.
            File file = null;
            FileOutputStream stream = null;
            try
            {
                
                // Create temp file
                file = File.createTempFile(".camera_temp", null);
                
                // Write JPEG data
                stream = new FileOutputStream(file);
                stream.write(jpegRawData);
                
                // Get metadata
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                // This list has no orientation tag, so still-path saves never rewrite the
                // orientation in SavePanoramaImageTask.
                for (String tag : new String[] {
                        ExifInterface.TAG_DATETIME, ExifInterface.TAG_FOCAL_LENGTH,
                        ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
                        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
                        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
                        ExifInterface.TAG_GPS_PROCESSING_METHOD, ExifInterface.TAG_GPS_DATESTAMP,
                        ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
                        ExifInterface.TAG_WHITE_BALANCE,
                })
                {
                    String value = exif.getAttribute(tag);
                    if (value != null){
                        m_ExifTags.put(tag, value);
                    }
                }
                
            }
            catch (Throwable ex)
            {
                // A failed extraction only loses metadata; the capture continues.
                LOG.E(TAG, "Cannot extract EXIF from first frame", ex);
            }
            finally
            {
                FileUtility.closeSilently(stream);
                
                // Delete temp file
                if (file != null)
                    file.delete();
            }
            
        }
		
	}
	
	/**
	 * Called when JpegEventArgs taken.
	 * 
	 * @param e  JpegEventArgs.
	 * 
	 */
	private void onPictureTaken(JpegEventArgs e)
	{
		// Every burst or preview frame replaces m_CurrentJpegEventArgs, null included. Only frame
		// 0, and in preview mode frame 1, triggers attachImage here; later frames wait until
		// onImageAttached pulls them.
		if(e!=null )
	        // Check index
	        LOG.V(TAG, "JPEG call-back [", e.index, "]");
	    else 
	        LOG.W(TAG,"onPictureTaken() - jpeg event args is null");
		m_CurrentJpegEventArgs = e;
		if(e!=null){
			if (e.index == 0)
			{
				if(inputWithPreviewCallback){
					  // Preview frames are numbered from 1 because index 0 is the shot that
					  // started the sweep. Registering the handler here starts their flow.
					  m_JpegIndex = 1;// preview frames start with index 1
					  this.getCameraThread().previewFrameRetrievedEvent.addHandler(m_PreviewFrameEventHandler);
				 }

				
				if (m_CaptureState == CaptureState.Capturing)
				{
					// Frame 0 is attached if capturing. In preview-input mode, attachImage sends
					// nothing for index 0.
					attachImage();
				
				}		

				// Restart preview, then get EXIF data from 1st frame
				CameraThread cameraThread = this.getCameraThread();
		        LOG.V(TAG, "onPictureTaken() - Start preview");
		        // The preview restarts after the first shot on this path too; a failure is only
		        // logged.
		        if (cameraThread.startPreviewSilently() != CameraPreviewStartResult.Successful)
		        {
		            LOG.E(TAG, "onPictureTaken() - Cannot start preview");
		        }
        
		
				File file = null;
		        FileOutputStream stream = null;
		        try
		        {
		        	
		            file = File.createTempFile(".camera_temp", null);
					stream = new FileOutputStream(file);
                     stream.write(e.jpegRawData);
                   
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    // Unlike the still path, this list includes TAG_ORIENTATION, which
                    // SavePanoramaImageTask replaces on landscape-locked sources.
                    for (String tag : new String[] {
                            ExifInterface.TAG_DATETIME, ExifInterface.TAG_FOCAL_LENGTH,
                            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
                            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
                            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
                            ExifInterface.TAG_GPS_PROCESSING_METHOD, ExifInterface.TAG_GPS_DATESTAMP,
                            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_ORIENTATION,ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
                            ExifInterface.TAG_WHITE_BALANCE,
                    })
                    {
                        String value = exif.getAttribute(tag);
                        if (value != null){
                            m_ExifTags.put(tag, value);
                        }
                    }
       
		        }
		        catch (Throwable ex)
		        {
		            LOG.E(TAG, "Cannot extract EXIF from first frame", ex);
		        }
		        finally
		        {
                    FileUtility.closeSilently(stream);
                    
		            // Delete temp file
                    if (file != null)
                        file.delete();
		        }
				
			}
			else if(inputWithPreviewCallback&&( e.index == 1) && (m_CaptureState == CaptureState.Capturing)){
				// Handle first preview frame
				attachImage();
			}

		
		}
	}
	//========================================
	
	/**
	 * Take the next picture.
	 * 
	 * @param index
	 *            The picture index.
	 * @return True if success.
	 */
	private boolean takeNextPicture(int index)
	
	{
		// Requests one still picture while holding the activity's preview resource lock. It fails
		// at once if the preview resource is not ready.
		synchronized (this.getCameraActivity().getPreviewResourceLock())
		{
			
			
			if (!this.getCameraActivity().isPreviewResourceReady())
			{
				LOG.E(TAG, "takeNextPicture() - Preview resource is unavailable");
				return false;
			}
			
				// Picture 1 switches the capture mode to contiburst and applies it;
				// onStitchCompleted later restores normal or zsl.
				if (this.isPanoramaActive.getValue() && (index == 1))
					this.setCaptureMode(true);
			
			
			
			if (index == 1)
				m_IsSecondPictureTaken = true;
			
			// Start JPEG timeout timer
			Handle timerHandle = null;
			if (this.m_TimeoutController != null)
			{
				// The timer carries the index as user data, so a timeout is handled for this
				// picture.
				timerHandle = this.m_TimeoutController.startTimer("JPEG [" + index + "]", 10000L, this.m_JpegCallbackTimeoutCallback, this,
					index);
				this.m_JpegTimeoutTimerHandles.add(timerHandle);
			}

			LOG.V(TAG, "Take picture [", index, "]");
			try
			{
				this.getCameraController().takePicture(this, null, null, this);
				// m_TakePictureIndex advances only after the request succeeds; the stop logic
				// waits for this index.
				this.m_TakePictureIndex = index;
			}
			catch (Throwable ex)
			{
				LOG.E(TAG, "takeNextPicture() - Cannot take picture [" + index + "]", ex);
				
				// Clean up timeout timer
				if(this.m_TimeoutController != null)
				{
					this.m_TimeoutController.stopTimer(timerHandle);
					// remove(int) removes by position, and the position equals the picture index
					// because handles are added in request order.
					this.m_JpegTimeoutTimerHandles.remove(index);
				}
				return false;
			}
			
			return true;
		}
	}

	//========================================
	
	/**
	 * Create thumbnail.
	 */
	//========================================
	
	private boolean createThumbnail()
	{
		// Copies the stitcher's current thumbnail into the bitmap, works out how much of it is
		// filled, and sends both to the UI as message 14. It returns false when the sweep should
		// stop.
		LOG.V(TAG,"createThumbnail () - start.");
		
		// Start create thumbnail timeout timer
		if (this.m_TimeoutController != null && m_PanoramaUI != null)
		{
			this.m_CreatingThumbnailTimeoutHandle = this.m_TimeoutController.startTimer("Create thumbnail", 5000L, this.m_CreatingThumbnailTimeoutCallback,
					m_PanoramaUI, 0);
		}

		boolean bRv = true;
		
		PanoramaObject pObj = new PanoramaObject();
		
		// If the thumbnail cannot be obtained, the sweep stops and nothing is sent to the UI.
		if (!PanoramaStitcher.getThumbnailImage(m_ThumbnailRgbBuffer, pObj))
		
		{
		LOG.E(TAG, "createThumbnail () - Failed to get thumbnail image.");
			bRv = false;
		} 
		else 
		{
				
				try
				{
					// The buffer is rewound because copyPixelsFromBuffer reads from the current
					// position; a copy error is only logged.
					m_ThumbnailRgbBuffer.position(0);
					
					m_ThumbnailBitmap.copyPixelsFromBuffer(m_ThumbnailRgbBuffer);
					
				}
				catch (Throwable ex)
				{
					LOG.E(TAG, "createThumbnail() - Fail to copy bitmap", ex);

				}
			
		
				
				
				
				
				if(m_IsSourcelockedLandscape && !this.m_CaptureRotation.isLandscape()){
					LOG.V(TAG, " m_ThumbnailBitmap.getHeight() is " + m_ThumbnailBitmap.getHeight());
					LOG.V(TAG, " m_ThumbnailBitmap.getWidth() is " + m_ThumbnailBitmap.getWidth());
					
			        // Tall case: filled length = short side × clip height / clip width, for
			        // example 108 × 3.0 = 324. Reaching the bitmap height, or message 100 having
			        // arrived, ends the sweep.
			        double clippedRectRate = (double)pObj.clippingRectHeight/(double)pObj.clippingRectWidth;
					int shownThumbnailLength = (int)(THUMBNAIL_SHORT_SIDE_LENGTH *  clippedRectRate);
					pObj.availableThumbnailLength = shownThumbnailLength;

					LOG.V(TAG,  " shownThumbnailLength is " + shownThumbnailLength);
				
					if(shownThumbnailLength >= m_ThumbnailBitmap.getHeight() || this.m_IsThumbnailLenghtReached){
				
						bRv = false;	
					}
				}
				else
				{
					LOG.V(TAG, " m_ThumbnailBitmap.getHeight() is " + m_ThumbnailBitmap.getHeight());
					LOG.V(TAG, " m_ThumbnailBitmap.getWidth() is " + m_ThumbnailBitmap.getWidth());
					
					// Wide case: for example, a 5000×1000 clip gives 108 × 5 = 540 px out of 1232;
					// at 1232 or more the sweep ends.
					double clippedRectRate = (double)pObj.clippingRectWidth/(double)pObj.clippingRectHeight;
					int shownThumbnailLength = (int)(THUMBNAIL_SHORT_SIDE_LENGTH *  clippedRectRate);
					pObj.availableThumbnailLength = shownThumbnailLength;

					LOG.V(TAG,  " shownThumbnailLength is " + shownThumbnailLength);
					if(shownThumbnailLength >= m_ThumbnailBitmap.getWidth() || this.m_IsThumbnailLenghtReached){
						bRv = false;
					}
				}

				// Set the maximum stitched image length
				Resolution resolution = m_ResolutionManager.photoResolution.getValue();
				
				// The maximum stitched length for the UI is the frame's long side times the frame
				// count, for example 1920 × 4.5 = 8640 in landscape. If the resolution is null, it
				// is not set.
				if (resolution != null)
				{
					if(this.getCameraThread().captureRotation.getValue().isLandscape())
					{	
						if(!inputWithPreviewCallback)
							pObj.maxStitchedImageLength = (int) (resolution.getWidth()*MAX_FRAME_COUNT);
						else 
							pObj.maxStitchedImageLength = (int) (m_CurrentPreviewS.width*MAX_FRAME_COUNT);		

					}
					else 
					{	if(!inputWithPreviewCallback)
							pObj.maxStitchedImageLength = (int) (resolution.getHeight()*MAX_FRAME_COUNT_PORTRAIT);
						else pObj.maxStitchedImageLength = (int) (m_CurrentPreviewS.height*MAX_FRAME_COUNT_PORTRAIT);
						LOG.V(TAG,  " maxStitchedImageLength is " + pObj.maxStitchedImageLength);
					}
				
				
				}
			
				
			
			// The same bitmap object is sent for every frame, and the next copy overwrites it.
			this.sendMessage(m_PanoramaUI, 14, 0, 0, new Object[] {
				m_ThumbnailBitmap, pObj
			});
			
	
		}
			
		// Stop create thumbnail timeout timer
		if (m_TimeoutController != null)
		{
			this.m_TimeoutController.stopTimer(this.m_CreatingThumbnailTimeoutHandle);
			this.m_CreatingThumbnailTimeoutHandle = null;
		}

		LOG.V(TAG,"createThumbnail () - end.");
		return bRv;
	}
	
	
	//========================================

	private void onStitchCompleted(CaptureHandle captureHandle, byte[] jpegData)
	{
		// Normal completion passes false. Only cancellations pass true, which lets the burst path
		// finish without a stitched result.
		this.onStitchCompleted(captureHandle, jpegData, false);
	}

	private void onStitchCompleted(CaptureHandle captureHandle, byte[] jpegData , boolean isCancelCallback)
	{
		LOG.V(TAG, "onStitchCompleted() - start");
		
		
		
		// Completion is tied to the current capture: a null or different handle is ignored.
		// Because the handle is cleared below, each capture completes at most once.
		if (m_CaptureHandle == null || m_CaptureHandle != captureHandle)
		{
			LOG.E(TAG, "onStitchCompleted() - Invalid capture handle");
			return;
		}
		
		if(isNewBurst){
			if(m_BurstCamera != null)
			{
				
				// A burst camera that is still stopping makes this method return;
				// m_BurstCameraStateListener calls it again once the camera reaches Ready or
				// Unavailable.
				switch(this.m_BurstCamera.burstCameraState.getValue())
		        {
		            case Ready:
		            case Unavailable:
		            	break;
		            default:
		            	LOG.E(TAG, "onStitchCompleted() - m_BurstCamera.burstCameraState is " + this.m_BurstCamera.burstCameraState);
		            	return;
		        }
		        
			}
			// A non-cancel completion waits until a result is ready. After an initialization
			// failure the flag is already set, with the raw frame as the result.
			if(!m_IsStitchedJpegDataReady && !isCancelCallback)
			{
				LOG.W(TAG,"onStitchCompleted() - m_IsStitchedJpegDataReady is false. Return");
				return;
			}
			// Callbacks are removed only after these checks pass, so the state listener is still
			// registered for a retry.
			unRegisterBurstCameraCallbacks();
		}
		else // restore capture mode
		{
			// The still path switched to contiburst at picture 1, so the base capture mode is
			// restored here.
			if (DisplayDevice.isNvidiaPlatform()) {
			    setCaptureMode("zsl");
			} else {
			    setCaptureMode("normal");
			}

		}
		
		// Get camera thread
		CameraThread cameraThread = this.getCameraThread();
		LOG.V(TAG, "onStitchCompleted() - jpegData is "+jpegData);
		
		// Save image data
		if (jpegData != null)
		{
			// Create save task
			SavePanoramaImageTask saveTask = new SavePanoramaImageTask(this.m_CaptureHandle, jpegData, this.m_ExifTags);
			saveTask.dcfInfo = DCFInfo.DEFAULT;
			// On landscape-locked sources, the orientation follows the capture rotation: Portrait
			// gives 90, InverseLandscape 180, InversePortrait 270, and anything else 0.
			if(m_IsSourcelockedLandscape && m_CaptureRotation != null){
				if (m_CaptureRotation.equals(UIRotation.Portrait))
			        saveTask.orientation = 90;
			    else if (m_CaptureRotation.equals(UIRotation.InverseLandscape))
			        saveTask.orientation = 180;
			    else if (m_CaptureRotation.equals(UIRotation.InversePortrait))
			        saveTask.orientation = 270;
			    else
			    	saveTask.orientation = 0;
			   
			}
			// When the gallery check in Util passes on these sources, fakeOrientation copies the
			// orientation.
			if(m_IsSourcelockedLandscape && Util.isHtcGalleryEnabled(this.getCameraActivity())){
				saveTask.fakeOrientation = saveTask.orientation;
			}
			
			
			// Start save task
			cameraThread.saveImage(saveTask);
		}
		else
		{
			LOG.E(TAG, "onStitchCompleted() - No JPEG data");
			// Missing data raises a capture failure with reason Unknown. endTakePicture still
			// follows, so the caller always sees the capture end.
			cameraThread.captureFailedEvent.raise(this, new CaptureEventArgs(captureHandle, CaptureFailedReason.Unknown));
		}
		
		// Capture completed
		cameraThread.endTakePicture(this.m_CaptureHandle);
		// Per-capture state is cleared and the state set to Ready before reTakePicture below,
		// which runs only in Ready.
		m_CurrentJpegEventArgs = null;
		this.m_StitchedJpegData = null;
		this.m_ExifTags = null;
		this.m_CaptureHandle = null;
		this.setCaptureState(CaptureState.Ready);
		
		// Back to panorama capture mode for the next capture, unless panorama mode has been left.
		if (this.isPanoramaActive.getValue())
			setCaptureMode("panorama");
		
		// Unlock AWB/AEC
		this.unlock2A();
		
		// Send review image to UI
		if (this.getCameraActivity().needsActionScreen() && jpegData != null)
		{
			// A review image is made only when the activity needs the action screen. If no UI
			// takes it, the bitmap is recycled here.
			Bitmap reviewImage = createReviewImage(jpegData,this.m_CaptureRotation);
			
			if (m_PanoramaUI != null)
			{
				this.sendMessage(m_PanoramaUI, 13, 0, 0, reviewImage);
			}
			else
			{
				LOG.E(TAG, "No UI to send review image");
				if (reviewImage != null)
					reviewImage.recycle();
			}
			
		}
		
		
		// Notify UI
		if (m_PanoramaUI != null)
			this.sendMessage(m_PanoramaUI, 11, 0, 0, captureHandle);
		else
		{
			LOG.E(TAG, "No UI to notify STITCH_COMPLETED");
		}
		
		// Starts a request parked during finalization, if there is one. It runs only once the
		// stitcher is available again.
		this.reTakePicture();
		
		LOG.V(TAG, "onStitchCompleted() - end");


		


	}
	

	//========================================
	
	
	/**
	 * Called when canceling capture.
	 */
	private void onCancelCapture()
	{
		// During finalization there is no sweep left to stop: a parked request is completed as
		// cancelled, and otherwise the cancel is ignored. In any other case the state becomes
		// Stopping, and the next frame result ends the sweep.
		if(!this.m_IsStitcherAvailable)
		{
			if(m_PendingCaptureHandle != null)
			{
				m_CaptureHandle = m_PendingCaptureHandle;
				m_PendingCaptureHandle = null;
				this.onStitchCompleted(m_CaptureHandle,null,true);
			}
			else
			{
				LOG.W(TAG,"onCancelCapture() - Stopping capture, ignore this cancel");
			}
		}
		else
			setCaptureState(CaptureState.Stopping);
	}
	
	
	//========================================
	public final void playShutterSound()
	{
		
		
		// When the feature configuration forces the shutter sound, it is played with audio focus
		// requested.
		if(FeatureConfig.forceSutterSound()){
			this.playShutterSound(true);
		}
		else this.playShutterSound(false);
	}

	public final void playShutterSound(boolean needSetAudioFocus)
	{
		if (this.m_AudioManager != null)
		{	
			// Playing needs both the audio manager and the sound loaded in onEnterPanoramaMode;
			// without either, only an error is logged.
			if(this.mShutterSoundHandle!= null)
				m_AudioManager.playInMemorySound(this.mShutterSoundHandle,0,needSetAudioFocus);
			else 
				LOG.E(TAG, "playShutterSound() - No shutter sound ID");
			
			
		}
		else
		{
			LOG.E(TAG, "playShutterSound() - No IAudioManager interface");
		}
	}

	public final void onPostviewCallback(byte[] yuvData) 
	{
		LOG.V(TAG, "onPostviewCallback() - start");
		if (yuvData == null)
			LOG.V(TAG, "onPostviewCallback() - yuvData is null");
		else 
			LOG.V(TAG, "onPostviewCallback() - yuvData.length is " + yuvData.length);
		LOG.V(TAG, "onPostviewCallback() - end");
	}


	
	/**
	* Sets the capture state.
	* 
	* @param value
	*            The new capture state.
	*/
	private void setCaptureState(CaptureState value)
	{
	 LOG.V(TAG, "setCaptureState(", value, ")");
	 this.m_CaptureState = value;
	}
	
	
	//========================================
	
	/**
	 * Create review image
	 * 
	 * @param jpegData
	 *            JPEG data.
	 * @param captureRotation
	 *            Capture rotation.
	 * 
	 * @return review Image.
	 */
	private Bitmap createReviewImage(byte[] jpegData, UIRotation captureRotation)
	{
		// Decodes the bounds first to pick a sample size, then decodes, rotates for
		// landscape-locked sources and scales to fit the screen. Any error returns null.
		LOG.V(TAG, "createReviewImage() - start");
		try
		{
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            
            
            BitmapFactory.decodeByteArray(jpegData,
                    0, jpegData.length,opt);

            int screen_width = DisplayDevice.SCREEN_RESOLUTION.actualWidth;
            
            // Calculate scale ratio
            double widthRatio ;
            double heightRatio ;
            
            if(captureRotation.isLandscape())
            {
            	// outWidth and screen_width are both ints, so this division truncates, for example
            	// 8640 / 1080 = 8.
            	widthRatio  = opt.outWidth/ screen_width;
                heightRatio = opt.outHeight/ (DisplayDevice.SCREEN_HEIGHT);
            }
            else
            {
            	widthRatio = opt.outWidth / (DisplayDevice.SCREEN_HEIGHT);
                heightRatio = opt.outHeight / screen_width;
            }
            
            // The smaller ratio, minus one, becomes inSampleSize; for example, ratios 8 and 3 give
            // 2.
            int scale = (int)Math.min(widthRatio,heightRatio);
            
            /*get the suitable bitmap length,like 1,2,4
             * according to the doc,inSampleSize=1 means no scale ratio
             * =2 means two ratio(w/h)
             * */
	        scale = scale-1;

	            /*
	             * inJustDecodeBounds =false;and inSampleSize ==2 means width and
	             * height comes to half,and then decode to bitmap
	             */
	        opt.inJustDecodeBounds = false;
	        opt.inSampleSize = scale;

	        Bitmap dstBitmap =BitmapFactory.decodeByteArray(jpegData,
	                0, jpegData.length,opt);
	        
	        
	        if(m_IsSourcelockedLandscape)
	        {	           
	        	Matrix m = new Matrix();
	        	
	        	
	        	// Portrait rotates by 90, InversePortrait by −90 and InverseLandscape by 180;
	        	// landscape keeps an identity matrix.
	        	if(captureRotation.equals(UIRotation.Portrait))
                     m.postRotate(90.0f);
	        	else if(captureRotation.equals(UIRotation.InversePortrait))
	        		 m.postRotate(-90.0f);
	        	else if(captureRotation.equals(UIRotation.InverseLandscape))
	        		 m.postRotate(180.0f);
	        	       
	        	 
	        	dstBitmap = Bitmap.createBitmap(dstBitmap, 0, 0, dstBitmap.getWidth(), dstBitmap.getHeight(), m, true);
	        
	        }
	        
	        if (dstBitmap !=null)
	        {
	        
	        	if( captureRotation.isLandscape())
                {
                	// The fit-to-screen scale is the smaller of the two ratios, for example 0.25
                	// against 1.8 gives 0.25, so the whole panorama fits on the screen.
                	widthRatio  = (double)screen_width/ dstBitmap.getWidth();
                    heightRatio = (double)DisplayDevice.SCREEN_HEIGHT/ dstBitmap.getHeight();
                }
                else
                {
                	widthRatio = (double)DisplayDevice.SCREEN_HEIGHT / dstBitmap.getWidth();
                    heightRatio = (double)screen_width / dstBitmap.getHeight();
                }
            
                Matrix matrix = new Matrix();
                Float toScreenRatio = Float.valueOf((float) Math.min(widthRatio, heightRatio));
                LOG.V(TAG,"toScreenRatio is "+ toScreenRatio);	
                matrix.setScale(toScreenRatio, toScreenRatio);
                dstBitmap = Bitmap.createBitmap(dstBitmap, 0, 0, dstBitmap.getWidth(), dstBitmap.getHeight(), matrix, true);
	        	
	        	LOG.V(TAG, "createReviewImage() - end");
	        }
	        else
	        {
	        	LOG.V(TAG, "createReviewImage() - dstBitmap is null");
	        }
	        return dstBitmap;
		}
		catch(Throwable ex){
			LOG.E(TAG, "createReviewImage() - Cannot create review image",ex);
			return null;
		}
	}
	
	//========================================
		
	/* (non-Javadoc)
	 * @see com.htc.camera2.IPhotoCaptureHandler#cancelTakingPicture(com.htc.camera2.CaptureHandle, com.htc.camera2.CameraController)
	 */
	@Override
	public boolean cancelTakingPicture(CaptureHandle captureHandle, CameraController cameraController) throws Throwable
	{
		// Only the current capture can be cancelled, and only while it is in Capturing. A null or
		// different handle, or any other state, returns false.
		if(captureHandle==null) return false;
		// Internal error: captureHandle exist but handle is not the same?
		if(captureHandle!=this.m_CaptureHandle) {
			LOG.E(TAG, "handle is not equal , handle = "+ captureHandle.name);
			return false;
		}
			 
		if (m_CaptureState != CaptureState.Capturing){
			LOG.W(TAG, "cancelTakingPicture() - Capture state is " + m_CaptureState);
			return false;
		}
		else
		{			
			onCancelCapture();
		}

		return true;
		
	}
	/**
	 * Set capture mode to continuous burst.
	 * 
	 * @param apply
	 *            True to apply camera parameters immediately.
	 */
	private void setCaptureMode(boolean apply)
	{
		// Change capture mode
		CameraController cameraController = this.getCameraController();
		// Sets contiburst where the driver lists capture modes; apply decides whether the
		// parameters are pushed now.
		if (cameraController != null)
		{
			LOG.V(TAG, "setCaptureMode() - Set capture mode to contiburst");
			if (cameraController.getStringCameraParameter("capture-mode-values") != null)
			{
				cameraController.setCameraParameter("capture-mode", "contiburst");
			}
			if (apply)
				cameraController.doSetCameraParameters();
		}
		else
		{
			LOG.E(TAG, "setCaptureMode() - No camera controller to set capture mode");
		}
	}
	
	//========================================
	
	/**
	 * Unlock AWB and AEC.
	 */
	private void unlock2A()
	{
		// The handles are cleared even when the image settings controller is missing, so a later
		// lock2A starts fresh.
		LOG.V(TAG,"unlock2A()");
		IImageSettingsController isController = this.getCameraThreadComponent(IImageSettingsController.class);
		if (isController != null)
		{
			isController.unlockAutoExposure(this.m_AecLockHandle);
			isController.unlockAutoWhiteBalance(this.m_AwbLockHandle);
		}
		
		this.m_AecLockHandle = null;
		this.m_AwbLockHandle = null;
	}
	
	//========================================
	
	/**
	 * Lock AWB and AEC.
	 */
	private void lock2A()
	{
		// Any locks left from an earlier capture are released first, so at most one exposure and
		// white-balance lock pair is held.
		unlock2A();
		
		LOG.V(TAG,"lock2A()");
		IImageSettingsController isController = this.getCameraThreadComponent(IImageSettingsController.class);
		if (isController != null)
		{
			// The returned handles are what unlock2A passes back later.
			m_AecLockHandle = isController.lockAutoExposure("Panorama");
			m_AwbLockHandle = isController.lockAutoWhiteBalance("Panorama");
		}
	}
	

	
	//========================================
	
	private void restoreResolutionProvider(int flags)
	{
		if (this.m_ResolutionProviderHandle != null)
		{
			ICaptureResolutionManager resolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
			if (resolutionManager != null)
			{
				// rprFlags is 2 when bit 1 of flags is set and 0 otherwise. The handle is cleared
				// either way, so the next entry installs the provider again.
				int rprFlags = 2;
				if ((flags & 1) == 0)
					rprFlags &= ~2;
				resolutionManager.restorePhotoResolutionProvider(this.m_ResolutionProviderHandle, rprFlags);
				LOG.V(TAG,"exitPanoramaMode() - Resolution provider restored");
			}
			else
			{
				LOG.E(TAG,"exitPanoramaMode() - No ICaptureResolutionManager interface");
			}
			this.m_ResolutionProviderHandle = null;
		}
	}
	
	//========================================
	
	private void finalizeStitcher()
	{
		
		// Runs on the async handler after a stitched image was taken. The native finalize runs
		// only while the stitcher is marked unavailable. The buffer is freed here if the activity
		// is paused, otherwise by the message-104 handler, and message 104 is sent back in every
		// case.
		if(!this.m_IsStitcherAvailable) {
			PanoramaStitcher.finalizeStitcher();
			
			// Release stitch buffer if activity is paused
			if (getCameraActivity().isActivityPaused.getValue() &&
					m_NativeStitchBuffer != 0) {
				CameraApplication.current().unlockSharedLargeNativeBuffer(m_NativeStitchBuffer);
				m_NativeStitchBuffer = 0;
			}
		}
		else LOG.W(TAG, "finalizeStitcher() - m_IsStitcherAvailable is true");
		
		this.sendMessage(this,104,0,0,null);
	}
	
	
	//========================================
	
	private void registerBurstCameraCallbacks()
	{
		if (this.m_BurstCamera != null)
        {
                LOG.V(TAG, "registerBurstCameraCallbacks()");
                
                // takePicture adds the same handler objects that unRegisterBurstCameraCallbacks
                // later removes, so each registration must be paired with that removal.
                m_BurstCamera.jpegReceivedEvent.addHandler(m_JpegHandler);
                m_BurstCamera.shutterReceivedEvent.addHandler(m_ShutterHandler);
                m_BurstCamera.burstCameraState.addChangedCallback(m_BurstCameraStateListener);
        }
        else
                LOG.W(TAG, "registerBurstCameraCallbacks() - m_BurstCamera is null");		
	}
	
	
	//========================================
	
	private void unRegisterBurstCameraCallbacks()
	{
		if (this.m_BurstCamera != null)
        {
                LOG.V(TAG, "unRegisterBurstCameraCallbacks()");
                
                this.m_BurstCamera.jpegReceivedEvent.removeHandler(m_JpegHandler);
                this.m_BurstCamera.shutterReceivedEvent.removeHandler(m_ShutterHandler);
                this.m_BurstCamera.burstCameraState.removeChangedCallback(m_BurstCameraStateListener); 
                // In preview-input mode, the preview-frame handler added at frame 0 is removed as
                // well.
                if(inputWithPreviewCallback)
                {
                	LOG.V(TAG, "unRegister Camera PreviewFrameRetrievedEvent  --- ");
                	this.getCameraThread().previewFrameRetrievedEvent.removeHandler(m_PreviewFrameEventHandler);
                }
        }
        else
                LOG.W(TAG, "unRegisterBurstCameraCallbacks() - m_BurstCamera is null");
	}


	
}
