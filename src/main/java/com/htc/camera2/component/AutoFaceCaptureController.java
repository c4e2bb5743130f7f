/*
 * Runs a face- and smile-triggered selfie capture on the camera thread. A first JPEG is taken with
 * the normal settings, and once continuous mode is chosen, further shots follow one at a time,
 * each gated on its shutter and JPEG call-backs. Three counters, m_TakePictureIndex,
 * m_ShutterIndex and m_JpegIndex, keep requests, shutters and JPEGs in step, and when a timeout
 * controller is present each request starts a timer that its JPEG stops. Incoming JPEGs go through
 * the private onPictureTaken, which decides whether to keep capturing, drops frames when the
 * writer queue fills, and holds each save task back one frame so the final one can be marked as
 * the cover. Saved files report back through handler messages that count images, build thumbnails
 * and finally tell the UI the burst has stopped.
 */
package com.htc.camera2.component;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Message;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraPreviewStartResult;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CloseableHandleReference;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.DriverCallBackEventArgs;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.IThumbnailImageManager;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaProvider;
import com.htc.camera2.PictureInfo;
import com.htc.camera2.R;
import com.htc.camera2.Reference;
import com.htc.camera2.Resolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.duallens.IDualLensServiceManager;
import com.htc.camera2.effect.ISceneController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ImageEventArgs;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.ThumbnailUtility;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFPath;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AutoFaceCaptureController extends AsyncCameraThreadComponent
		implements CameraController.PictureCallback, CameraController.ShutterCallback, IPhotoCaptureHandler {
	
	// Constants
	private static final DCFInfo	m_DcfInfo						= DCFInfo.DEFAULT;
	
	
	// Drop state for burst mode
	private enum DropState
	{
		/**
		 * Unavailable means the writer queue was under 80% when last checked. Dropped and Dropping
		 * alternate while usage is from 80% up to 95%, so every second frame is kept.
		 * ContinuousDropping is set at 95% or more. takePicture and takeNextPicture reset it.
		 */
		Unavailable, 
		Dropping,  
		Dropped,  
		ContinuousDropping
	}
	
	
	// Private capture state
	private enum CaptureState
	{
		/**
		 * Unavailable outside the mode and Ready after entering. Capturing starts with the first
		 * takePicture. Stopping means the capture should end, but JPEGs for shots already
		 * requested may still arrive. The final handled JPEG returns the state to Ready.
		 */
		Unavailable, 
		Ready, 
		Capturing,  
		Stopping
	}
	
	
	// Save task for burst images
	private static class SaveBurstImageTask extends SaveImageTask
	{
		// Private fields
		private final int								index;
		/**
		 * These are the controller's counter objects as they stand when the task is built, so the
		 * file name uses the counters found for this burst by findNextDirectoryCounters.
		 */
		private final FileCounter						directoryCounter;
		private final FileCounter						imageCounter;
		/**
		 * Held weakly so a queued save does not keep the controller alive. Each call-back skips
		 * the controller work once it has been collected.
		 */
		private final WeakReference<AutoFaceCaptureController>	m_Controller;


		// Constructor
		public SaveBurstImageTask(AutoFaceCaptureController controller, CaptureHandle captureHandle, int index, byte[] jpegRawData, boolean isLastPicture)
		{
			// call super
			super(controller.getCameraThread(), captureHandle, jpegRawData);
			
			// initialize
			this.isLastMedia = isLastPicture;
			// Zero-based position of the image in the burst; it is shifted by 1001 when it goes
			// into the file name.
			this.index = index;
			this.dcfInfo = m_DcfInfo;
			this.directoryCounter = controller.m_DirectoryCounter;
			this.imageCounter = controller.m_ImageCounter;
			this.prepareThumbnailImage = false;
			this.isSingleShot = false;
			this.m_Controller = new WeakReference<AutoFaceCaptureController>(controller);
		}


		// Get file name for burst capturing
		@Override
		protected DCFPath getAvailableFileName() throws IOException
		{
			// build file name
			String dirPath = DCFUtility.getDirectoryPath(this.dcfInfo, this.storage, this.directoryCounter);
			// The image counter is zero-padded by adding 10000 and dropping the first digit. For
			// example, mainCounter 23 gives "10023", which becomes "0023". This yields four digits
			// for counters 0 to 9999.
			String fileName = "IMAG" + String.format(Locale.US, "%d", Integer.valueOf(this.imageCounter.mainCounter + 10000)).substring(1);
			// Same trick with three digits: index 0 gives "1001", which becomes "001". A full name
			// is IMAG0023_SELFIE001, and the last image also gets _COVER before the JPEG
			// extension.
			fileName += "_SELFIE" + String.format(Locale.US, "%d", Integer.valueOf(this.index + 1001)).substring(1);
			if (this.isLastMedia)
				fileName += "_COVER";
			fileName += FileFormat.Jpeg.fileNameExtension;
			return new DCFPath(dirPath, fileName, this.directoryCounter, this.imageCounter);
		}


		// Override - onCreateThumbnailImageBeforeSavingMedia
		@Override
		protected Handle onCreateThumbnailImageBeforeSavingMedia(IThumbnailImagePool thumbImagePool)
		{
			// Only the cover image gets a thumbnail from the base class before saving. The others
			// return null; their thumbnails are built after the file is written, in the
			// controller's onImageSaved.
			if (this.isLastMedia)
				return super.onCreateThumbnailImageBeforeSavingMedia(thumbImagePool);
			else
				return null;
		}


		// Override - onMediaSaved
		@Override
		protected void onMediaSaved(Path filePath)
		{
			final AutoFaceCaptureController controller = this.m_Controller.get();
			if (controller != null)
			{
				// The add and both posts happen under the same lock that the async handler takes
				// to empty the set and purge queued messages. So the handler cannot run between
				// this task being added and its messages being queued.
				synchronized (controller.m_SavedImageTasks)
				{
					// add to set
					controller.m_SavedImageTasks.add(this);
					
					// update saved image count
					controller.sendMessage(controller, MSG_BURST_IMAGE_SAVED, 0, 0, filePath);
					
					// send async message
					controller.sendAsyncMessage(MSG_BURST_IMAGE_SAVED_ASYNC, 0, 0, new Object[] { this, filePath });
				}
			}
		}


		// Override - onMediaSaveFailed
		@Override
		protected void onMediaSaveFailed(Path filePath, Throwable exception)
		{
			final AutoFaceCaptureController controller = this.m_Controller.get();
			if (controller != null)
			{
				LOG.E(TAG, "onMediaSaveFailed() - filepath=" + filePath);
				// The image index travels in arg1; the main handler stops the capture only if it
				// is still in Capturing.
				controller.sendMessage(controller, MSG_IMAGE_SAVE_FAILED, this.index, 0, filePath);
			}
			super.onMediaSaveFailed(filePath, exception);
		}


		// Override - onMediaStoreDataInserted
		@Override
		protected void onMediaStoreDataInserted(boolean result, MediaInfo mediaInfo)
		{
			// check last media
			if(this.isLastMedia)
			{
				// get controller
				final AutoFaceCaptureController controller = this.m_Controller.get();
				// Completion is reported only for the cover image and only while a UI is linked.
				// The bucket ID is queried only when the front review duration is positive;
				// otherwise null is sent.
				if(controller != null && controller.m_UI != null)
				{
					// query bucket ID
					String bucketId = null;
					if(controller.getSettings().frontReviewDuration.getValue().getSeconds() > 0L)
					{
						// build bucket display name
						String dirName = DCFUtility.getDirectoryName(m_DcfInfo, this.directoryCounter);
						
						// query bucket ID
						bucketId = String.valueOf(MediaProvider.getBucketID(dirName));
						LOG.V(TAG, "Get bucketID: result=" + bucketId);
					}
					
					// notify photo save completed
					controller.sendMessage(controller, MSG_BURST_PHOTO_SAVE_COMPLETED, 0, 0, new Object[] { this.captureHandle, bucketId });
				}
			}
		}


		// Override - onSaveMediaToFile
		@Override
		protected boolean onSaveMediaToFile(Path filePath)
		{
			// save JPEG data
			FileOutputStream fileStream = null;
			// Returns true only after the whole JPEG array is written. On any throwable the buffer
			// is released and false is returned. The stream is closed on every path.
			try
			{
				// open file stream
				fileStream = new FileOutputStream(filePath.getFullPath());
				
				// get JPEG raw data
				byte[] jpegRawData = this.getJpegRawData(false);
				if(jpegRawData != null)
				{
					fileStream.write(jpegRawData);
					return true;
				}
				
				// failed to get JPEG data
				else
				{
					LOG.E(TAG, "onSaveMediaToFile() - Cannot get JPEG raw data from native buffer");
					return false;
				}
			}
			catch (Throwable e)
			{
				LOG.E(TAG, "onSaveMediaToFile() - Exception occurred while saving image to file", e);
				
				// clear buffer
				this.clearJpegRawData();
				return false;
			}
			finally
			{
				// close stream
				FileUtility.closeSilently(fileStream);
			}
		}


		// Override - prepareMediaStoreValues
		@Override
		protected ContentValues prepareMediaStoreValues(Path filePath)
		{
			LOG.V(TAG, "prepareMediaStoreValues() - Set SELFIE type isLast:"+this.isLastMedia);
			ContentValues values = new ContentValues();
			// The cover image and the other burst images are tagged with different type values.
			// That type column is the only entry in the returned values.
			if(this.isLastMedia)
			{
				values.put("htc_type", Long.valueOf(6144L));
			}
			else		
			{
				values.put("htc_type", Long.valueOf(2048L));
			}
			return values;
		}
	}
	
	
	// Private constants
	private static final int	MSG_ENTERED									= 10000;
	private static final int	MSG_EXITED									= 10001;
	private static final int	MSG_BURST_MODE_CHANGED						= 10004;
	private static final int	MSG_BURST_PHOTO_SAVE_COMPLETED				= 10007;
	private static final int	MSG_THUMBNAIL_IMAGE_CREATED					= 10008;
	private static final int	MSG_BURST_IMAGE_SAVED_ASYNC					= 10009;
	private static final int	MSG_BURST_IMAGE_SAVED						= 10009;
	private static final int	MSG_IMAGE_SAVE_FAILED						= 10010;
	private static final int	MSG_TAKE_NEXT_PICTURE						= 10011;
	private static final int	MSG_UPDATE_SMILE_CAPTURE_STATE				= 10012;
	private static final int	MSG_SHUTTER_PLAY							= 10013;
	
	// Messages sent to UI
	private static final int	MSG_BURST_CAPTURE_STARTED					= 10000;
	private static final int	MSG_BURST_CAPTURE_STOPPED					= 10001;
	private static final int	MSG_UI_SHUTTER								= 10004;
	private static final int	MSG_UI_SMILE_DETECTED						= 10009;
	
	// JPEG call-back flags
	private static final int	TIMEOUT										= 2;
	private static final int	CANCEL										= 4;
	
	// JPEG call-back timeout
	private static final long	JPEG_CALLBACK_TIMEOUT						= 10000L;


	// Private fields
	private int					m_AutoFaceCaptureImageCounter;
	private IAudioManager		m_AudioManager;
	/**
	 * Duration of the last shot in milliseconds, measured from m_StartTime to its JPEG.
	 */
	private int					m_CaptureInterval;
	private CaptureHandle		m_CaptureHandle;
	private CaptureState		m_CaptureState;
	/**
	 * Counts consecutive frames dropped at 95% or more queue usage; reaching 8 ends the capture.
	 * It resets as soon as usage falls below that level.
	 */
	private int					m_ContDroppingCounter;
	private FileCounter			m_DirectoryCounter;
	private Handle				m_DisableThumbUpdateHandle;
	private DropState			m_DropState;
	private IDualLensServiceManager 	m_DualLensServiceManager;
	private Handle				m_DualLensServiceSuspensionHandle;
	/**
	 * First JPEG stashed while the selfie mode is still undefined; onBurstModeChanged replays it
	 * and then clears it.
	 */
	private byte[]				m_FirstJpegRawData;
	private boolean				m_GotFirstPicture;
	private FileCounter			m_ImageCounter;
	private boolean				m_IsEnabled;
	private boolean				m_IsEntered;
	/**
	 * Set at the start of a one-shot/undefined takePicture and cleared once the first JPEG is
	 * handled, or when smile parameters are applied.
	 */
	private boolean				m_IsFirstPicture;
	private boolean				m_IsSavingPhotos;
	private boolean				m_IsSavingStartMsgSent;
	private boolean				m_IsSecondPictureTaken;
	private int					m_JpegIndex;
	/**
	 * One timer handle per requested shot, in request order. The public onPictureTaken stops the
	 * one at m_JpegIndex; a cancel stops them all and clears the list.
	 */
	private final ArrayList<Handle>		m_JpegTimeoutTimerHandles		= new ArrayList<Handle>();
	private Path				m_LastSavedImageFilePath;
	/**
	 * Holds the media-store suspension from the first kept continuous frame until the capture
	 * ends. It starts as EMPTY, so closeHandle can be called at any time.
	 */
	private CloseableHandleReference m_MediaStoreUpdateSuspendHandleRef;
	/**
	 * Maximum images per burst: 10 from the constructor until initializeOverride sets 20.
	 */
	private int					m_MaxPictureCount;
	private int					m_Orientation;
	private FlashMode			m_OriginalFlashMode;
	private Size				m_PhotoSize;
	/**
	 * Save task held back by one frame, so that when the capture ends it can still be marked as
	 * the last (cover) image before being queued.
	 */
	private SaveImageTask		m_PreviousSaveImageTask;
	private ICaptureResolutionManager	m_ResolutionManager;
	private int					m_SavedBurstImageCount;
	/**
	 * Tasks whose files are written but not yet consumed by the async thumbnail step. Every access
	 * synchronizes on the set itself.
	 */
	private final Set<SaveBurstImageTask> m_SavedImageTasks				= new HashSet<SaveBurstImageTask>();
	/**
	 * Selfie mode as used by the switch in onPictureTaken: 0 is undefined, 1 is one-shot and 3 is
	 * continuous.
	 */
	private int					m_SelfieMode				= 0;
	private Handle 				m_ShutterSoundHandle;
	/**
	 * Number of shutter call-backs received. A new shot is requested only when m_JpegIndex has
	 * caught up with it.
	 */
	private int					m_ShutterIndex;
	private long				m_StartTime;
	/**
	 * Index of the most recently requested shot. A JPEG with a higher index is dropped, and the
	 * capture finishes only on the JPEG with this index.
	 */
	private int					m_TakePictureIndex;
	private IThumbnailImageManager m_ThumbnailImageManager;
	private Size				m_ThumbnailImageSize;
	private IOperationTimeoutController	m_TimeoutController;
	private long				m_TotalCaptureInterval;
	private AutoFaceCaptureUI	m_UI;
	
	/**
	 * Set from MSG_SHUTTER_PLAY; the burst shutter sound plays only while this is true.
	 */
	private boolean				mNeedPlayShutter;
	
	//ISceneController
	private ISceneController mSceneController;
	/**
	 * Handle created for a face-triggered first shot. takePicture compares identity with it to
	 * tell that shot from other requests and disables review for it.
	 */
	private CaptureHandle		m_FaceMadeCaptureHandle;
	/**
	 * A continuous-mode request deferred while a JPEG is still outstanding. The public
	 * onPictureTaken issues it after the next accepted JPEG.
	 */
	private CaptureHandle		m_PendingCaptureHandle;
	
	static
	{
		// register file name checker
		DCFUtility.registerFileNameChecker(new DCFUtility.FileNameChecker()
		{
			// A base name counts as taken if the first or cover burst image, or the second burst
			// image, already exists with it. This keeps the counter search from reusing a name
			// that a selfie burst holds.
			@Override
			public boolean checkFileExistence(String parentDirPath, DCFInfo dcfInfo, FileCounter directoryCounter, FileFormat fileFormat)
			{
				// build file path without extension name
				String filePath = Path.combine(parentDirPath, DCFUtility.getFileName(dcfInfo, directoryCounter, null));
				
				// check burst picture
				if((new File(filePath + "_SELFIE001" + FileFormat.Jpeg.fileNameExtension)).exists())
					return true;
				
				// check burst picture
				if((new File(filePath + "_SELFIE001_COVER" + FileFormat.Jpeg.fileNameExtension)).exists())
					return true;
				
				// check burst picture
				if((new File(filePath + "_SELFIE002" + FileFormat.Jpeg.fileNameExtension)).exists())
					return true;
				
				// nothing
				return false;
			}
		});
	}


	// Operation timeout call-back
	private final IOperationTimeoutController.TimeoutCallback m_JpegCallbackTimeoutCallback = new IOperationTimeoutController.TimeoutCallback()
	{
		// The state object is the shot index boxed by the startTimer call.
		@Override
		public void onTimeout(Handle timerHandle, String operation, long startTime, long timeout, Object state)
		{
			onJpegCallbackTimeout(((Integer)state).intValue());
		}
	};


	// Constructor
	public AutoFaceCaptureController(CameraThread cameraThread)
	{
		// The capture state stays Unavailable until MSG_ENTERED. The media-store reference starts
		// as EMPTY so its first closeHandle is harmless.
		super("Auto Face Capture Controller", true, cameraThread);
		this.m_CaptureState = CaptureState.Unavailable;
		this.m_MaxPictureCount = 10;
		this.m_MediaStoreUpdateSuspendHandleRef = CloseableHandleReference.EMPTY;
	}

	
	// Post-view callback
	private final CameraController.PictureCallback m_PostviewCallback = new CameraController.PictureCallback()
	{
		// Labels the postview bytes with the current preview format and size. The event args are
		// recycled right after raising, so handlers must not keep them.
		@Override
		public void onPictureTaken(PictureInfo info, CameraController cameraController)
		{
			// get post-view image data
			byte[] imageData = info.data;
			
			// raise preview image received event
			int format = cameraController.getPreviewFormat();
			Camera.Size size = cameraController.getPreviewSizeParameter();
			ImageEventArgs e = ImageEventArgs.obtain(
				format, 
				imageData, 
				size.width, 
				size.height
			);
			raiseEvent(EVENT_POSTVIEW_RECEIVED, e);
			e.recycle();
		}
	};


	// Deinitialize
	@Override
	protected void deinitializeOverride()
	{
		// unlink UI
		this.m_UI = null;
		
		// clear property
		this.m_ThumbnailImageManager = null;
		
		// call super
		super.deinitializeOverride();
	}


	// Find next available directory (and image) counters
	private boolean findNextDirectoryCounters()
	{
		// get next available directory (and image) counters
		final Reference<Integer> outDirectoryCounter = new Reference<Integer>();
		final Reference<Integer> outImageCounter = new Reference<Integer>();
		// Searches the DCIM folder of the current storage for the next free directory and image
		// counters. On failure the previous counters are left as they were.
		if(!DCFUtility.findNextDirAndFileCounters(this.getSettings(), DCFUtility.getDcimPath(this.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE)), m_DcfInfo, FileFormat.Jpeg, outDirectoryCounter, outImageCounter))
			return false;
		
		// save directory (and image) counters
		this.m_DirectoryCounter = new FileCounter(outDirectoryCounter.target.intValue());
		this.m_ImageCounter = new FileCounter(outImageCounter.target.intValue());
		return true;
	}


	// Handle async message
	@Override
	protected void handleAsyncMessage(Message msg)
	{
		switch (msg.what)
		{
			case MSG_BURST_IMAGE_SAVED_ASYNC:
				{
					// get parameters
					Object[] objRef = (Object[])msg.obj;
					// objRef holds the save task and its file path, in the order built by
					// onMediaSaved.
					SaveBurstImageTask saveImageTask = (SaveBurstImageTask)objRef[0];

					synchronized (this.m_SavedImageTasks)
					{
						// remove from set
						this.m_SavedImageTasks.remove(saveImageTask);
						
						// drop other pending tasks
						for(SaveImageTask saveTask : this.m_SavedImageTasks)
							saveTask.clearJpegRawData();
						this.m_SavedImageTasks.clear();
						
						// Other saved tasks still in the set have their JPEG buffers released, and
						// their queued async messages are removed. Only the task of the message
						// being handled gets a thumbnail.
						this.removeAsyncMessages(MSG_BURST_IMAGE_SAVED_ASYNC);
					}
					
					// on captured photo saved
					this.onImageSaved(saveImageTask, (Path)objRef[1]);
				}
				break;

			default:
				super.handleAsyncMessage(msg);
				break;
		}
	}


	// Handle message
	@Override
	protected void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case MSG_BURST_MODE_CHANGED:
				// update first JPEG data
				this.onBurstModeChanged(msg.arg1);
				break;

			case MSG_ENTERED:
				this.onEntered();
				break;

			case MSG_EXITED:
				this.onExited();
				break;
				
			case MSG_THUMBNAIL_IMAGE_CREATED:
				{
					Object[] objRef = (Object[])msg.obj;
					this.onThumbnailImageCreated((MediaInfo)objRef[0], (Bitmap)objRef[1]);
				}
				break;

			case MSG_BURST_IMAGE_SAVED:
				// Counts each saved file and remembers the last path; both are reported to the UI
				// when the burst stops.
				this.m_SavedBurstImageCount++;
				this.m_LastSavedImageFilePath = (Path)msg.obj;
				break;
				
			case MSG_IMAGE_SAVE_FAILED:
				this.onImageSaveFailed(msg.arg1, (Path)msg.obj);
				break;

			case MSG_BURST_PHOTO_SAVE_COMPLETED:
				{
					Object[] objRef = (Object[])msg.obj;
					this.onPhotoSaveCompleted((CaptureHandle)objRef[0], null, (String)objRef[1]);
				}
				break;
				
			case MSG_TAKE_NEXT_PICTURE:
				{
					//index < 0 JPEG be trigger from auto face capture
					//index >= 0 JPEG be trigger from smile capture
					final int index = msg.arg1;
					// A negative arg1 marks a face trigger. It starts a fresh first shot, with the
					// scene forced to auto, only if no first picture is currently outstanding.
					if (index < 0) 
					{
						try
						{
							// reset scene to auto and take first picture
							if (!m_IsFirstPicture) 
							{
								if(mSceneController != null) 
								{
									mSceneController.setScene("auto");
								}
								// A new handle each time, so takePicture can recognise this shot
								// by identity.
								m_FaceMadeCaptureHandle = new CaptureHandle(CameraMode.Photo, this.getCameraThread().cameraType.getValue());
								if (!this.takePicture(m_FaceMadeCaptureHandle, getCameraController()))
									LOG.E(TAG, "MSG_TAKE_NEXT_PICTURE - Cannot takePicture of first burst ");
							}
						}
						catch (Throwable t)
						{
							LOG.E(TAG, "MSG_TAKE_NEXT_PICTURE - takePicture ", t);
						}
					}
					else if (this.m_JpegIndex == this.m_ShutterIndex && this.m_JpegIndex != this.m_TakePictureIndex)
					{
						if (!takeNextPicture(this.m_JpegIndex))
							LOG.E(TAG, "MSG_TAKE_NEXT_PICTURE - Cannot takeNextPicture");
					}
					else
						LOG.W(TAG, "MSG_TAKE_NEXT_PICTURE - previous capture not finished m_TakePictureIndex:"+m_TakePictureIndex+" m_ShutterIndex:"+m_ShutterIndex+" m_JpegIndex:"+m_JpegIndex);
				}
				break;
				
			case MSG_UPDATE_SMILE_CAPTURE_STATE: 
				{
					// Unlike the camera-open handler, this path applies the parameters
					// immediately.
					this.updateSmileCaptureState((Boolean)msg.obj, true);
				}
				break;
				
			case MSG_SHUTTER_PLAY: 
				{
					// The flag is stored, and the message then falls through to the base handler.
					mNeedPlayShutter = ((Boolean)msg.obj);
				}
				// fall through to default handling
				
			default:
				super.handleMessage(msg);
				break;
		}
	}


	// Initialize
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// Overrides the constructor's limit of 10 images per burst.
		this.m_MaxPictureCount = 20;

		// get components
		m_AudioManager = this.getCameraThreadComponent(IAudioManager.class);
		// Any of these components may be missing. The audio, timeout, resolution and scene
		// references are null-checked before use.
		this.m_DualLensServiceManager = this.getCameraThreadComponent(IDualLensServiceManager.class);
		this.m_ResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
		this.m_TimeoutController = this.getCameraThreadComponent(IOperationTimeoutController.class);
		this.mSceneController = this.getCameraThreadComponent(ISceneController.class);

		// load default shutter sound
		if(m_AudioManager != null)
			this.m_ShutterSoundHandle = m_AudioManager.loadSoundToMemory(R.raw.burst_click_short);
		
		// prepare thumbnail image size
		this.m_ThumbnailImageSize = new Size(this.getDimension(R.dimen.thumbnail_width), this.getDimension(R.dimen.thumbnail_height));
		
		// get camera thread
		CameraThread cameraThread = this.getCameraThread();
		
		// handle camera setup
		cameraThread.preparingParamsBeforeTakingPictureEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>()
		{
			@Override
			public void onEventReceived(Event<CameraParamsSetupEventArgs> e, Object sender, CameraParamsSetupEventArgs args)
			{
				// The boolean result only reports whether the mode is entered and is not used
				// here.
				setupParamsBeforeTakingPicture(args.cameraController);
			}
		});
		
		// handle camera open
		cameraThread.cameraOpenEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Event<EventArgs> e, Object sender, EventArgs args)
			{
				// After the camera reopens, the smile parameter is set again only while enabled,
				// without an immediate parameter apply.
				if (m_IsEnabled)
					updateSmileCaptureState(true, false);
			}
		});
		
		// handle MTK smile detect callback
		cameraThread.mtkSmileCallbackEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Event<EventArgs> e, Object sender, EventArgs args)
			{
				if (m_IsEnabled)
				{
					LOG.V(TAG, "onEventReceived - mtkSmileCallbackEvent");
					// The UI hears about a detected smile only while smile capture is enabled.
					sendMessage(m_UI, MSG_UI_SMILE_DETECTED, 0, 0, null, true);
				}
			}
		});
		
		// handle CameraThread.PROPERTY_TAKING_PICTURE_STATE property change
		cameraThread.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
			{
				if (TakingPictureState.Ready.equals(e.newValue) && m_IsEnabled)
				{
					// Mirrors the camera thread's return to Ready into this component's own
					// property, but only while enabled.
					AutoFaceCaptureController.this.setReadOnlyProperty(PROPERTY_TAKING_PICTURE_STATE, e.newValue);
				}
			}
		});
	}
	
	
	// Check is support AutoFaceCapture
	public final static boolean isSupported(HTCCamera cameraActivity) {
		
		// Supported only when auto capture is enabled in the feature configuration,
		// smile-from-face is available or isMTKPlatform() holds, and the activity is not in
		// service mode.
		if(!FeatureConfig.canEnableAutoCapture())
			return false;
		
		// get camera controller
		CameraController cameraController = cameraActivity.getCameraThread().getCameraController();
		
		return (((cameraController != null && cameraController.isSmileFromFaceSupported()) || DisplayDevice.isMTKPlatform()) &&
				cameraActivity != null && !cameraActivity.isServiceMode());
	}


	private boolean linkToUI()
	{
		// check UI
		if (this.m_UI != null)
			return true;
		
		// get UI
		HTCCamera cameraActivity = this.getCameraThread().getCameraActivity();
		// Looks the UI up by component name until found, then keeps the reference until
		// deinitialization.
		this.m_UI = (cameraActivity != null ? (AutoFaceCaptureUI)cameraActivity.getComponentManager().getComponent("Auto-Face-Capture UI") : null);
		return (this.m_UI != null);
	}


	// Called when Burst mode changed
	private void onBurstModeChanged(int mode)
	{
		// Mode changes are ignored outside the mode.
		if (!this.m_IsEntered)
			return;
		
		// log
		LOG.V(TAG, "onBurstModeChanged(", Integer.valueOf(mode), ")");
		
		// save mode
		this.m_SelfieMode = mode;

		// handle JPEG data again
		if (this.m_GotFirstPicture)
		{
			this.m_GotFirstPicture = false;
			LOG.W(TAG, "onBurstModeChanged() - Handle JPEG data again");
			// Replays the stashed first JPEG as index 0 under the new mode. flags 0 skips the
			// interval measurement.
			this.onPictureTaken(0, this.m_FirstJpegRawData, this.getCameraController(), 0);
			this.m_FirstJpegRawData = null;
		}
	}

	
	// Enter
	private void onEntered()
	{
		// check state
		if (this.m_IsEntered)
			return;
		
		// update state
		this.m_IsEntered = true;
		// Entering sets Ready even if the UI cannot be linked; only an error is logged.
		this.setCaptureState(CaptureState.Ready);
		
		// link to UI
		if(!this.linkToUI())
			LOG.E(TAG, "Cannot link to UI");
	}


	// Exit
	private void onExited()
	{
		// check state
		if (!this.m_IsEntered)
			return;
		
		// update state
		this.m_IsEntered = false;
		
		// clear first picture data
		this.m_FirstJpegRawData = null;
		this.m_GotFirstPicture = false;
		// Leaving the mode returns the selfie mode to undefined and drops any stashed first JPEG.
		this.m_SelfieMode = 0;
		this.setCaptureState(CaptureState.Unavailable);
	}
	
	
	// Called when image file saved
	private void onImageSaved(SaveBurstImageTask saveTask, Path filePath)
	{
		final String filePathStr = (filePath != null ? filePath.getFullPath() : "null");
		LOG.V(TAG, "onImageSaved('", filePathStr, "')");
		if(filePath != null)
		{
			Bitmap thumbImage = null;
			try
			{
				// create thumbnail image
				byte[] jpegData = saveTask.getJpegRawData(true);
				// Tries to build the thumbnail from the in-memory JPEG at the task's image size,
				// and falls back to decoding the saved file.
				thumbImage = ThumbnailUtility.createThumbnailImage(jpegData, saveTask.imageWidth.intValue(), saveTask.imageHeight.intValue(), this.m_ThumbnailImageSize.width, this.m_ThumbnailImageSize.height);
				if(thumbImage == null)
					thumbImage = ThumbnailUtility.createThumbnailImage(filePathStr, ThumbnailUtility.MediaType.MEDIA_TYPE_IMAGE);
				if(thumbImage != null)
				{
					MediaInfo mediaInfo = new MediaInfo(null, filePath, FileFormat.Jpeg, saveTask.takenDateTime);
					sendMessage(this, MSG_THUMBNAIL_IMAGE_CREATED, 0, 0, new Object[] { mediaInfo, thumbImage });
				}
				else
					LOG.E(TAG, "onImageSaved() - Cannot create thumbnail image");
			}
			catch(Throwable e)
			{
				LOG.E(TAG, "onImageSaved() - Cannot create thumbnail image", e);
			}
			finally
			{
				// The task's JPEG buffer is released whether or not a thumbnail was made.
				saveTask.clearJpegRawData();
			}
		}
	}

	
	// Called when error occurs while image file saving
	private void onImageSaveFailed(int index, Path filePath)
	{
		LOG.E(TAG, "onImageSaveFailed() - Index : "+index+", file path = "+filePath);
		// A save failure only moves a running capture to Stopping. The next JPEG then finishes the
		// capture through the Stopping path.
		if(this.m_CaptureState != CaptureState.Capturing)
		{
			LOG.W(TAG, "onImageSaveFailed() - Capture state is " + this.m_CaptureState + ", ignore error");
			return;
		}
		// stop capturing
		LOG.W(TAG, "onImageSaveFailed() - Stop capture");
		this.setCaptureState(CaptureState.Stopping);
	}
	

	// Called when JPEG call-back timeout
	private void onJpegCallbackTimeout(int index)
	{
		// log
		LOG.E(TAG, "onJpegCallbackTimeout(" + index + ")");

		// check state
		if(this.m_CaptureState != CaptureState.Capturing)
		{
			// Late timers after the capture has left Capturing are ignored. Otherwise the state
			// becomes Stopping and the missing shot is fed in as null data with TIMEOUT. A
			// timed-out first shot goes to the camera thread's common timeout handling; a later
			// one ends the capture and closes the camera.
			LOG.W(TAG, "onJpegCallbackTimeout() - Capture state is " + this.m_CaptureState + ", ignore timeout");
			return;
		}

		// update state
		this.setCaptureState(CaptureState.Stopping);

		// send event
		this.onPictureTaken(index, null, this.getCameraController(), TIMEOUT);
	}
	

	// Call when capture action completed
	private void onPhotoSaveCompleted(CaptureHandle captureHandle, Integer photoCount, String bucketId)
	{
		// get photo count
		if (photoCount == null)
			photoCount = Integer.valueOf(this.m_SavedBurstImageCount);
		
		// log
		LOG.V(TAG, "onPhotoSaveCompleted(", photoCount, ", ", bucketId, ")");
		// A null photoCount comes from the media-store completion path and is replaced by
		// m_SavedBurstImageCount. The first-shot path passes 1 or 0.
		LOG.V(TAG, "onPhotoSaveCompleted() - Last file path : ", this.m_LastSavedImageFilePath);
		
		// update state
		this.m_IsSavingPhotos = false;

		// enable thumbnail image auto-update
		if (this.m_DisableThumbUpdateHandle != null && this.m_ThumbnailImageManager != null)
		{
			// Re-enables the thumbnail auto-update that was disabled when the first burst task was
			// created.
			this.m_ThumbnailImageManager.enableAutoUpdate(this.m_DisableThumbUpdateHandle);
			this.m_DisableThumbUpdateHandle = null;
		}

		// resume dual lens service
		if (this.m_DualLensServiceSuspensionHandle != null)
		{
			// Resumes the dual-lens service suspended at the first kept continuous frame.
			this.m_DualLensServiceManager.resumeDualLensService(this.m_DualLensServiceSuspensionHandle);
			this.m_DualLensServiceSuspensionHandle = null;
		}

		// notify UI
		if (this.m_UI != null)
		{
			// The UI receives the photo count in arg1, plus the handle, bucket ID, last saved path
			// and the orientation read from the first JPEG.
			this.sendMessage(this.m_UI, MSG_BURST_CAPTURE_STOPPED, photoCount.intValue(), 0, new Object[] { captureHandle, bucketId, this.m_LastSavedImageFilePath, Integer.valueOf(this.m_Orientation) });
		}
		else
			LOG.E(TAG, "onPhotoSaveCompleted() - No UI to notify");
	}
	
	
	// Called when still capture done
	@Override
	public void onPictureTaken(final PictureInfo pictureInfo, final CameraController cameraController)
	{
		// check thread
		if (Thread.currentThread() != this.getCameraThread())
		{
			// Driver call-backs may arrive on another thread. They are re-posted so all JPEG
			// bookkeeping runs on the camera thread.
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					onPictureTaken(pictureInfo, cameraController);
				}
			});
			return;
		}
		
		byte[] jpegRawData = pictureInfo.data;
		
		// stop JPEG call-back timeout timer
		if(this.m_JpegIndex < this.m_JpegTimeoutTimerHandles.size())
		{
			// Stops the timer of the shot this JPEG belongs to, found by m_JpegIndex.
			if(this.m_TimeoutController != null)
				this.m_TimeoutController.stopTimer(this.m_JpegTimeoutTimerHandles.get(this.m_JpegIndex));
		}
		else
			LOG.E(TAG, "onPictureTaken() - JPEG index is " + this.m_JpegIndex + ", but there is no timeout timer");
		
		// check can continue or not
		if (this.m_ShutterIndex <= this.m_JpegIndex)
		{
			// log
			LOG.E(TAG, "onPictureTaken() - Shutter call-back[" + this.m_JpegIndex + "] is missing");
			
			// handle JPEG call-back timeout
			this.onJpegCallbackTimeout(this.m_JpegIndex);
		}
		else
		{
			// Reached only when a shutter call-back came for this JPEG. A JPEG without one is
			// treated as a timeout of that shot.
			switch (this.m_CaptureState)
			{
				case Capturing:
				case Stopping: 
					// JPEGs beyond the last requested shot are dropped. For example, with
					// m_TakePictureIndex 2, a JPEG at index 3 is not handled.
					if (this.m_JpegIndex > this.m_TakePictureIndex)
					{
						LOG.W(TAG,"onPictureTaken() - Current capture state is " + this.m_CaptureState + ", drop picture m_JpegIndex:" + this.m_JpegIndex + ",m_TakePictureIndex:" + this.m_TakePictureIndex);
					}
					else
					{
						// raise JPEG received event
						this.raiseEvent(EVENT_JPEG_RECEIVED, new DriverCallBackEventArgs(DriverCallBackEventArgs.DriverCallBackType.onPictureTaken));
						
						// handle JPEG data
						this.onPictureTaken(this.m_JpegIndex, jpegRawData, cameraController, 1);
						
						// increase JPEG index
						this.m_JpegIndex++;
						
						// reset taking-picture state
						this.setReadOnlyProperty(PROPERTY_TAKING_PICTURE_STATE, TakingPictureState.Preparing);
						// Passing through Preparing makes the property change to Ready even if it
						// already held Ready.
						this.setReadOnlyProperty(PROPERTY_TAKING_PICTURE_STATE, TakingPictureState.Ready);
						
						// The request deferred in takePicture is issued now that the JPEG it
						// waited for has arrived.
						if(this.m_PendingCaptureHandle != null)
						{
							try
							{
								LOG.E(TAG, "onPictureTaken() - take Pending picture");
								if(!this.takePicture(this.m_PendingCaptureHandle, getCameraController()))
									LOG.E(TAG, "onPictureTaken() - Cannot takePicture ");
							}
							catch (Throwable t)
							{
								LOG.E(TAG, "onPictureTaken() - takePicture ", t);
							}
						}
					}
					break;

				default: 
					LOG.W(TAG, "onPictureTaken() - Current capture state is " + this.m_CaptureState + ", drop picture");
					break;
			}
		}
	}
	
	
	// Called when still capture (JPEG) done
	private void onPictureTaken(int index, byte[] jpegRawData, CameraController cameraController, int flags)
	{
		// log
		LOG.V(TAG, "JPEG call-back [", Integer.valueOf(index), "]");

		// check arguments
		boolean timeout = ((flags & TIMEOUT) != 0);
		// Only driver-delivered JPEGs are timed. The average divides the running total by index+1;
		// for example, 300, 320 and 310 ms give 310 ms at index 2.
		if ((flags & 1) != 0)
		{
			long captureInterval = System.nanoTime() - this.m_StartTime;
			this.m_CaptureInterval = (int) (captureInterval / 1000000L);
			this.m_TotalCaptureInterval += captureInterval;
			LOG.W(TAG, "onPictureTaken() - Average capture interval = " + (this.m_TotalCaptureInterval / 1000000L) / (index + 1) + " ms");
		}

		// get camera
		CameraThread cameraThread = this.getCameraThread();
		
		// check whether keep on capturing or not
		boolean keepCapturing = (this.m_CaptureState == CaptureState.Capturing);
		if(keepCapturing)
		{
			if(jpegRawData == null || jpegRawData.length == 0)
			{
				LOG.W(TAG, "onPictureTaken() - No memory for JPEG RAW data, stop capturing");
				keepCapturing = false;
			}
			else if(this.m_AutoFaceCaptureImageCounter >= (this.m_MaxPictureCount - 1))
			{
				// The counter is zero-based, so with a limit of 20, counter 19 is the 20th image
				// and capture stops after it.
				LOG.W(TAG, "onPictureTaken() - This is the " + this.m_MaxPictureCount + " picture, stop capturing");
				keepCapturing = false;
			}
		}
		else if(jpegRawData == null || jpegRawData.length == 0)
		{
			LOG.W(TAG, "onPictureTaken() - No memory for JPEG RAW data");
		}
		
		// Face detection is restarted after every JPEG when isMTKPlatform() holds.
		if(DisplayDevice.isMTKPlatform()) {
			getCameraController().startFaceDetection();
			LOG.V(TAG, "onPictureTaken() - startFaceDetection manually");
		}
		
		switch(this.m_SelfieMode)
		{
			// In undefined mode the first JPEG of a running capture is stashed and handling stops
			// here. onBurstModeChanged replays it once the mode is known.
			case 0: // BURST_MODE_UNDEFINED
				if(keepCapturing)
				{
					// for compatibility issue
					if(this.m_IsFirstPicture)
					{
						LOG.W(TAG, "onPictureTaken() - Burst mode is undefined,");
						this.m_FirstJpegRawData = jpegRawData;
						this.m_GotFirstPicture = true;
						return;
					}
					else
						LOG.E(TAG, "onPictureTaken() - Burst mode is undefined, but this is not the first picture.");
				}
				break;

			// One-shot mode always ends the capture with this JPEG.
			case 1: // BURST_MODE_ONE_SHOT
				LOG.W(TAG, "onPictureTaken() - Burst mode is 1-shot, stop taking picture.");
				keepCapturing = false;
				if(!this.m_IsFirstPicture)
					LOG.E(TAG, "onPictureTaken() - Burst mode is 1-shot, but this is not the first picture.");
				break;

			case 3: // BURST_MODE_CONTINUOUS
				if(keepCapturing && this.m_IsFirstPicture)
				{
					
				}
				break;

			default:
				break;
		}
		// Cleared for every path except the stash above.
		this.m_IsFirstPicture = false;
		
		// check file counter
		if (index == 0 && this.m_SelfieMode != 1)
		{
			// Counters are searched for the first frame of a continuous burst, whether because
			// capture continues or because a later shot was already requested.
			if ((keepCapturing || index != this.m_TakePictureIndex))
			{
				if (!this.findNextDirectoryCounters())
				{
					LOG.E(TAG, "onPictureTaken() - Cannot find available directory counters, stop capturing");
					keepCapturing = false;
				}
			}
		}
		
		SaveImageTask saveTask = null;
		if (jpegRawData != null)
		{
			// Burst naming is used for every frame except in one-shot mode or for a lone first
			// frame that ends the capture; those get a plain SaveImageTask.
			if (this.m_SelfieMode != 1 && (index != 0 || keepCapturing || index != this.m_TakePictureIndex))
			{
				if (this.m_AutoFaceCaptureImageCounter < this.m_MaxPictureCount)
				{
					LOG.W(TAG, "onPictureTaken() - AutoFaceCaptureImageCounter:"+this.m_AutoFaceCaptureImageCounter);
					// Marked as cover when capture is ending and this is either the last requested
					// shot or the image at the limit.
					boolean isLastPicture = (!keepCapturing && (index == this.m_TakePictureIndex || this.m_AutoFaceCaptureImageCounter == this.m_MaxPictureCount-1)); 
					saveTask = new SaveBurstImageTask(this, this.m_CaptureHandle, this.m_AutoFaceCaptureImageCounter, jpegRawData, isLastPicture);
					
					// record take picture time
					saveTask.takenDateTime = new Date().getTime();
					
					// disable thumbnail image auto-update
					if(this.m_DisableThumbUpdateHandle == null && this.m_ThumbnailImageManager != null)
						this.m_DisableThumbUpdateHandle = this.m_ThumbnailImageManager.disableAutoUpdate();
				}
				else 
				{
					// Frames past the limit are not saved and end the capture.
					LOG.W(TAG, "onPictureTaken() - Drop this index :"+this.m_AutoFaceCaptureImageCounter+",Drop count:"+(this.m_AutoFaceCaptureImageCounter-m_MaxPictureCount+1));
					keepCapturing = false;
				}
				this.m_AutoFaceCaptureImageCounter++;
			} 
			else
				saveTask = new SaveImageTask(cameraThread, this.m_CaptureHandle, jpegRawData);
		}
		
		// Drop state state machine
		boolean isCurrentTaskDropped = false;
		if(keepCapturing)
		{
			// query file writer
			IMediaFileWriter fileWriter = this.getCameraThreadComponent(IMediaFileWriter.class);
			if (fileWriter != null)
			{
				// get media buffer queue information
				long bufferQueueCapacity = fileWriter.getMediaQueueCapacity();
				long bufferQueueSize = fileWriter.getMediaQueueSize();
				// Usage is queue size over capacity. For example, 19 of 20 gives 0.95 and
				// continuous dropping, while 17 of 20 gives 0.85 and alternating drops.
				double bufferUsage = (double)bufferQueueSize / (double)bufferQueueCapacity;
				int bufferUsageX100 = (int)(10000.0 * bufferUsage);
				LOG.V(TAG, "onPictureTaken() - File buffer : ", Long.valueOf(bufferQueueSize), "/", Long.valueOf(bufferQueueCapacity), " (", Double.valueOf(bufferUsageX100 / 100.0), "%)");
				if (bufferUsage >= 0.95f)
				{
					this.m_DropState = DropState.ContinuousDropping;
					isCurrentTaskDropped = true;
					this.m_ContDroppingCounter++;
					LOG.W(TAG, "onPictureTaken() - Drop previous save task, DropState: Continuous(" + m_ContDroppingCounter + ")");
					if (this.m_ContDroppingCounter >= 8)
					{
						keepCapturing = false;
						LOG.W(TAG, "onPictureTaken() - Reach maximum continuous dropping limitation(8), stop capturing");
					}
				}
				else if (bufferUsage >= 0.80f)
				{
					this.m_ContDroppingCounter = 0;
					// Between 80% and 95%, a frame is dropped only if the previous one was kept.
					// So at steady 85% usage, every second frame is saved.
					if (this.m_DropState != DropState.Dropped)
					{
						this.m_DropState = DropState.Dropped;
						isCurrentTaskDropped = true;
						LOG.W(TAG, "onPictureTaken() - Drop current save task");
					}
					else
					{
						this.m_DropState = DropState.Dropping;
						LOG.W(TAG, "onPictureTaken() - Save current save task due to previous was dropped");
					}
				}
				else
					this.m_DropState = DropState.Unavailable;
				
				// check current save task is dropped or need to clear
				if(isCurrentTaskDropped)
				{
					if(saveTask != null)
					{
						saveTask.clearJpegRawData();
						saveTask = null;
					}
					// The dropped frame's index is given back, so the next kept frame reuses it.
					this.m_AutoFaceCaptureImageCounter--;
				}
			}
			else
			{
				LOG.E(TAG, "onPictureTaken() - fileWriter is null");
			}
		}
		
		// first picture
		if(keepCapturing && index == 0)
		{
			// query file writer
			IMediaFileWriter mediaFileWriter = this.getCameraThreadComponent(IMediaFileWriter.class);
			if(mediaFileWriter != null)
			{
				// suspend updating media-store (release current suspension first)
				this.m_MediaStoreUpdateSuspendHandleRef.closeHandle();
				// Any earlier suspension is closed before a new one is taken, so at most one is
				// held.
				this.m_MediaStoreUpdateSuspendHandleRef = new CloseableHandleReference(mediaFileWriter.suspendUpdatingMediaStore());
			}
            else
				LOG.E(TAG, "onPictureTaken() - No IMediaFileWriter interface");
			// Orientation is read from the first JPEG and sent to the UI when the burst stops.
			this.m_Orientation = ImageUtility.getJpegImageOrientation(jpegRawData);
			if (this.m_DualLensServiceManager != null)
				this.m_DualLensServiceSuspensionHandle = this.m_DualLensServiceManager.suspendDualLensService();
		}
		// The held task from the previous frame is queued now unless the current frame was
		// dropped. If nothing new will follow, it becomes the cover.
		if (this.m_PreviousSaveImageTask != null) 
		{	
			// specify last image task to save
			if (saveTask == null && !isCurrentTaskDropped)
				this.m_PreviousSaveImageTask.isLastMedia = true;
			
			// If the current frame was dropped but capture continues, the previous task stays held
			// for a later frame.
			if (!isCurrentTaskDropped)
			{
				// save image previous image data
				cameraThread.saveImage(this.m_PreviousSaveImageTask);
				this.m_PreviousSaveImageTask = null;
				LOG.V(TAG, "onPictureTaken() - Continuous Burst [", Integer.valueOf(this.m_AutoFaceCaptureImageCounter), "]");
			}
			else if(!keepCapturing && isCurrentTaskDropped)
			{
				// save image previous image data
				this.m_PreviousSaveImageTask.isLastMedia = true;
				cameraThread.saveImage(this.m_PreviousSaveImageTask);
				this.m_PreviousSaveImageTask = null;
				LOG.V(TAG, "onPictureTaken() - Continuous Burst [", Integer.valueOf(this.m_AutoFaceCaptureImageCounter), "]");
			}
		}
		
		// While capturing, the new task is held for one frame; otherwise it is saved at once.
		if (saveTask != null)
		{
			if (keepCapturing)
				this.m_PreviousSaveImageTask = saveTask;
			else
				cameraThread.saveImage(saveTask);
		}
		else if (!timeout)
		{
			// A driver failure is reported only for a first or one-shot frame with no image that
			// was neither cancelled nor timed out.
			if ((flags & CANCEL) == 0 && (this.m_SelfieMode == 1 || index == 0))
				this.getCameraThread().captureFailedEvent.raise(this, new CaptureEventArgs(this.m_CaptureHandle, CaptureFailedReason.DriverFail));
		}

		// start preview
		if(keepCapturing && index == 0 && !m_IsSecondPictureTaken)
		{
			LOG.V(TAG, "onPictureTaken() - Start preview");
			// Preview is restarted after the first frame, only before the second shot is taken.
			if(cameraThread.startPreviewSilently() != CameraPreviewStartResult.Successful)
			{
				LOG.E(TAG, "onPictureTaken() - Cannot start preview");
				keepCapturing = false;
			}
		}
		
		// check whether need handle last image or not
		synchronized (this)
		{
			// When capture ends, the steps below run under the controller's monitor.
			if (!keepCapturing)
			{
				switch (this.m_CaptureState)
				{
					case Capturing: 
						// If other shots are still outstanding, the capture moves to Stopping and
						// the last JPEG finishes it.
						if (index != this.m_TakePictureIndex)
						{
							this.setCaptureState(CaptureState.Stopping);
							LOG.W(TAG, "onPictureTaken() - Waiting for pending pictures");
							LOG.W(TAG, "index:"+index+",m_TakePictureIndex:"+this.m_TakePictureIndex);
							return;
						}
						else if (this.m_PreviousSaveImageTask != null)
						{
							// log
							LOG.V(TAG, "onPictureTaken() - Last Jpeg call-back, save last image task: ", Integer.valueOf(this.m_PreviousSaveImageTask instanceof SaveBurstImageTask ? ((SaveBurstImageTask) this.m_PreviousSaveImageTask).index : 0));
							
							// save last image task
							this.m_PreviousSaveImageTask.isLastMedia = true;
							cameraThread.saveImage(this.m_PreviousSaveImageTask);
							this.m_PreviousSaveImageTask = null;
						}
						break;

					case Stopping: 
						// On cancel, the current index is adopted as the final one, so the capture
						// finishes now instead of waiting.
						if((flags & CANCEL) != 0)
						{
							LOG.W(TAG, "onPictureTaken() - cancel taking picture - ignore jpeg call back");
							this.m_TakePictureIndex = index;
						}
						else if (index != this.m_TakePictureIndex)
						{
							LOG.W(TAG, "onPictureTaken() Stopping - Waiting for pending pictures");
							LOG.W(TAG, "index:"+index+",m_TakePictureIndex:"+this.m_TakePictureIndex);
							return;
						}
						break;

					default: 
						LOG.E(TAG, "onPictureTaken() - Unexpected capture state : " + this.m_CaptureState);
						return;
				}

				// log
				LOG.V(TAG, "onPictureTaken() - Stop capturing");

				// release media store update suspension
				this.m_MediaStoreUpdateSuspendHandleRef = this.m_MediaStoreUpdateSuspendHandleRef.closeHandle();

				// handle common callback timeout
				if(timeout && index <= 0)
				{
					// A timeout on the first shot goes to the camera thread's common handler. A
					// later timeout ends the capture and closes the camera.
					cameraThread.handleCommonCallbackTimeout("JPEG [" + index + "]");
				}
				// end take picture
				else
				{
					cameraThread.endTakePicture(this.m_CaptureHandle);
					if (timeout) 
					{
						LOG.W(TAG, "onPictureTaken() - Close camera for recovering");
						cameraThread.closeCamera();
					}
				}

				// recover flash mode
				if(this.m_OriginalFlashMode != null)
					cameraThread.setFlashMode(this.m_OriginalFlashMode);

				// release audio focus
				if (cameraThread.isShutterSoundNeeded() && FeatureConfig.forceSutterSound() && m_AudioManager != null)
					m_AudioManager.abandonAudioFocus();

				// send message to UI when saving photos
				if (this.m_UI != null && !this.m_IsSavingStartMsgSent)
				{
					// Sent once per capture with index+1 as the count. The mode then returns to
					// undefined through onBurstModeChanged(0).
					this.sendMessage(this.m_UI, MSG_BURST_CAPTURE_STARTED, index + 1, 0, this.m_CaptureHandle);
					this.m_IsSavingStartMsgSent = true;
					this.onBurstModeChanged(0);
				}

				// check saved photo count ( 0 or 1)
				if (index == 0)
				{
					// send message 
					if(saveTask != null)
					{	// single-shot
						// A single first frame completes right away with a count of 1 or 0; burst
						// completion comes later from the cover image's media-store insert.
						this.onPhotoSaveCompleted(this.m_CaptureHandle, Integer.valueOf(1), null);
					}
					else
					{	// no photo
						LOG.E(TAG, "onPictureTaken() - No photo to save");
						this.onPhotoSaveCompleted(this.m_CaptureHandle, Integer.valueOf(0), null);
						// ignore this capture in thumbnail-image manager
						if(this.m_ThumbnailImageManager != null)
							this.m_ThumbnailImageManager.ignoreCapture(this.m_CaptureHandle);
						else
							LOG.W(TAG, "onPictureTaken() - ThumbnailImageManager == null");
					}
				}
				// recover state
				this.setCaptureState(CaptureState.Ready);
				// Clearing the handle makes later cancel calls for this capture return false.
				this.m_CaptureHandle = null;
			}
		}
	}


	// Called when shutter callback
	@Override
	public void onShutter(boolean bCaptureReject)
	{
		// The reject flag is not read. The shutter is numbered by m_ShutterIndex before the
		// counter advances.
		this.onShutter(this.m_ShutterIndex);
		this.m_ShutterIndex++;
	}
	
	
	// Called when shutter callback
	private void onShutter(int index)
	{
		// log
		LOG.V(TAG, "Shutter call-back [", Integer.valueOf(index), "]");
		
		// send message
		if (this.m_UI != null)
			this.sendMessage(this.m_UI, MSG_UI_SHUTTER, index, 0, null);
		
		// check need play shutter sound or not
		if ((this.getCameraThread().isShutterSoundNeeded() && mNeedPlayShutter))
			this.playShutterSound();
	}
	
	
	// Called when thumbnail image created
	private void onThumbnailImageCreated(MediaInfo mediaInfo, final Bitmap thumbImage)
	{
		LOG.V(TAG, "onThumbnailImageCreated()");
		try
		{
			// check state
			if(!this.m_IsSavingPhotos)
				return;
			
			// update thumbnail image to manager
			if(this.m_ThumbnailImageManager != null)
			{
				this.m_ThumbnailImageManager.updateThumbnailImageDirectly(mediaInfo, thumbImage);
			}
			else
				LOG.E(TAG, "onThumbnailImageCreated() - No IThumbnailImageManager interface");
		}
		finally
		{
			// The bitmap is recycled after the update, even when it was not used.
			if(thumbImage != null)
				thumbImage.recycle();
		}
	}


	// Play shutter sound
	private void playShutterSound()
	{
		// check thread
		if (Thread.currentThread() != this.getCameraThread())
		{
			// Re-posted to the camera thread when called from elsewhere.
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					playShutterSound();
				}
			});
			return;
		}
		LOG.V(TAG, "playShutterSound()");

		// check audio manager
		if(this.m_AudioManager == null || this.m_ShutterSoundHandle == null)
			return;

		// play shutter sound
		this.m_AudioManager.playInMemorySound(this.m_ShutterSoundHandle, 0, false);
	}
	
	
	// Set capture state
	private void setCaptureState(CaptureState state)
	{
		LOG.V(TAG, "setCaptureState(", state, ")");
		this.m_CaptureState = state;
	}
	
	
	/**
	 * Only reports whether the mode is entered; it does not change any parameter.
	 */
	private boolean setupParamsBeforeTakingPicture(CameraController cameraController) 
	{
		// check entered
		if(!this.m_IsEntered)
			return false;
		
		return true;
		
	}

	// Take next picture
	private boolean takeNextPicture(int index)
	{
		// lock preview resource
		synchronized(this.getCameraActivity().getPreviewResourceLock())
		{
			// check preview resource is available or not
			if(!this.getCameraActivity().isPreviewResourceReady())
			{
				// Without the preview resource no shot is requested and the counters stay
				// unchanged.
				LOG.E(TAG, "takeNextPicture() - Preview resource is unavailable");
				return false;
			}
			
			// get camera thread
			CameraThread cameraThread = this.getCameraThread();
			
			// turn off flash for continuous burst
			if(this.m_IsEntered && index == 1 && this.m_SelfieMode == 3)
			{
				// From the second continuous shot on, flash is turned off; the saved mode is
				// restored when the capture ends.
				this.m_OriginalFlashMode = cameraThread.flashMode.getValue();
				cameraThread.setFlashMode(FlashMode.Off);
			}
			
			// reset drop state for continuous burst
			if(this.m_SelfieMode == 3 && index == 1)
			{
				this.m_ContDroppingCounter = 0;
				this.m_DropState = DropState.Unavailable;
			}
			
			// set flag
			if(index == 1)
				this.m_IsSecondPictureTaken = true;
			
			// start JPEG call-back timeout timer
			Handle jpegCallbackTimeoutTimerHandle = null;
			if(this.m_TimeoutController != null)
			{
				// The timer's state carries the shot index, so the timeout can name the shot it
				// belongs to.
				jpegCallbackTimeoutTimerHandle = this.m_TimeoutController.startTimer(
					"JPEG [" + index + "]", 
					JPEG_CALLBACK_TIMEOUT, 
					this.m_JpegCallbackTimeoutCallback, 
					this, 
					Integer.valueOf(index)
				);
				this.m_JpegTimeoutTimerHandles.add(jpegCallbackTimeoutTimerHandle);
			}
			
			// take picture
			this.m_StartTime = System.nanoTime();
			LOG.V(TAG, "Take picture [", Integer.valueOf(index), "]");
			
			this.setReadOnlyProperty(PROPERTY_TAKING_PICTURE_STATE, TakingPictureState.Starting);
			this.setReadOnlyProperty(PROPERTY_TAKING_PICTURE_STATE, TakingPictureState.TakingPicture);
			
			try
			{
				if(index == 0)
					getCameraController().disableReview();
				this.getCameraController().takePicture(this, null, this);
				// m_TakePictureIndex changes only after the driver call returns without throwing.
				this.m_TakePictureIndex = index; 
			}
			catch(Throwable ex)
			{
				LOG.E(TAG, "takeNextPicture() - Cannot take picture [" + index + "]", ex);
				if(this.m_TimeoutController != null)
				{
					this.m_TimeoutController.stopTimer(jpegCallbackTimeoutTimerHandle);
					// The failed shot's timer is stopped and its handle removed from the list.
					this.m_JpegTimeoutTimerHandles.remove(index);
				}
				this.setReadOnlyProperty(PROPERTY_TAKING_PICTURE_STATE, TakingPictureState.Preparing);
				this.setReadOnlyProperty(PROPERTY_TAKING_PICTURE_STATE, TakingPictureState.Ready);
				return false;
			}
			return true;
		}
	}
	
	@Override
	public boolean takePicture(CaptureHandle captureHandle, CameraController cameraController) throws Throwable
	{
		boolean isSuccess;
		LOG.W(TAG, "takePicture() - IsFirstPicture:" + m_IsFirstPicture + " GotFirstPicture:" + m_GotFirstPicture + " SelfieMode:" + m_SelfieMode + " IsEntered:" + m_IsEntered);
		// Outside the mode, nothing is requested and false is returned.
		if (!this.m_IsEntered)
		{
			isSuccess = false;
		}
		else
		{
			m_PendingCaptureHandle = null; 
			// A second call while the first JPEG is pending switches to continuous mode. That
			// replays the stashed JPEG and clears m_IsFirstPicture.
			if (m_IsFirstPicture && m_SelfieMode != 3)
				onBurstModeChanged(3);
			if(m_SelfieMode == 3)
			{
				LOG.V(TAG, "takePicture() - BURST_MODE_CONTINUOUS");
				this.m_CaptureHandle = captureHandle;
				
				// A request other than the face-triggered shot ends the burst, either at once
				// through Stopping or after the outstanding JPEG through the pending handle.
				if(this.m_CaptureHandle != m_FaceMadeCaptureHandle) 
				{
					LOG.V(TAG, "takePicture() - countdown end");
					// Pending while a JPEG is outstanding, or while the first shot has neither
					// JPEG nor shutter yet.
					if(this.m_JpegIndex < this.m_ShutterIndex || m_IsFirstPicture && !m_GotFirstPicture && m_ShutterIndex == 0)
					{
						LOG.W(TAG, "takePicture() - only 1 shutter, pend takeNextPicture after previous capture finished");
						m_PendingCaptureHandle = captureHandle;
					}
					else
						setCaptureState(CaptureState.Stopping);
					
					// The user's scene is restored only when the request is not pending.
					if(m_PendingCaptureHandle == null && mSceneController != null) 
					{
						if(!this.getCameraActivity().currentScene.getValue().equals("auto"))
						{
							mSceneController.setScene(this.getCameraActivity().currentScene.getValue().getName());
							LOG.V(TAG, "takePicture() - setScene:"+this.getCameraActivity().currentScene.getValue());
						}
					}
				}
				m_FaceMadeCaptureHandle = null;
				// The next continuous shot is taken only when every shutter has its JPEG.
				if(this.m_JpegIndex == this.m_ShutterIndex && !m_IsFirstPicture)
				{
					if (!takeNextPicture(this.m_JpegIndex))
					{
						isSuccess = false;
					}
					else
						isSuccess = true;
				}
				else
				{
					LOG.W(TAG, "takePicture() - skip takeNextPicture m_JpegIndex:"+m_JpegIndex+", m_ShutterIndex:"+m_ShutterIndex);
					isSuccess = true;
				}
			}
			else  // BURST_MODE_UNDEFINED / BURST_MODE_ONE_SHOT
			{
				// get camera thread
				CameraThread cameraThread = this.getCameraThread();
				
				// request audio focus
				if(cameraThread.isShutterSoundNeeded() && FeatureConfig.forceSutterSound() && m_AudioManager != null)
				{
					m_AudioManager.requestAudioFocus();
				}
				
				// check thumbnail image manager
				if(this.m_ThumbnailImageManager == null)
				{
					this.m_ThumbnailImageManager = this.getCameraThreadComponent(IThumbnailImageManager.class);
					if(this.m_ThumbnailImageManager == null)
					{
						LOG.W(TAG, "takePicture() - Cannot find IThumbnailImageManager interface");
					}
				}
				
				// The mirror setting is sent only for the front camera with mirror saving enabled;
				// otherwise "false" is sent.
				if (DisplayDevice.supportSaveMirrorImage()) {
					boolean isSaveMirrorImage = (cameraThread.cameraType.getValue().isFrontCamera() && this.getSettings().isSaveMirrorImageEnabled.getValue().booleanValue());
					cameraController.setCameraParameter("save_mirror", isSaveMirrorImage ? "true" : "false");
				}
				// set rotation
				int rotation = cameraThread.captureRotation.getValue().deviceOrientation;
				if(!cameraThread.cameraType.getValue().is3DCamera())
				{
					// Front camera example: orientation 270 and device 90 give (270-90+360)%360 =
					// 180. Back camera example: orientation 90 and device 90 give 180.
					if(cameraThread.cameraType.getValue().isFrontCamera())
						rotation = ((cameraThread.cameraType.getValue().orientation - rotation) + 360) % 360;
					else
						rotation = (cameraThread.cameraType.getValue().orientation + rotation) % 360;
				}
				else
				{
					// Add for 3D picture saving
					LOG.V(TAG, "takePicture() - Set rotation landscape while 3D photo mode");
					rotation = 0;
				}
				LOG.W(TAG, "takePicture() - Set rotation : " + rotation);
				cameraController.setRotation(rotation);
				
				// apply camera settings
				cameraController.doSetCameraParameters();
				
				// get photo size
				if(this.m_ResolutionManager != null)
				{
					Resolution photoResolution = this.m_ResolutionManager.photoResolution.getValue();
					if(photoResolution != null)
					{
						// In portrait the resolution's sides are swapped; 4000x3000 becomes
						// 3000x4000.
						if(cameraThread.captureRotation.getValue().isPortrait())
							this.m_PhotoSize = new Size(photoResolution.getHeight(), photoResolution.getWidth());
						else
							this.m_PhotoSize = new Size(photoResolution.getWidth(), photoResolution.getHeight());
					}
					else
					{
						LOG.E(TAG, "takePicture() - No photo resolution");
						this.m_PhotoSize = null;
					}
				}
				else
				{
					LOG.E(TAG, "takePicture() - No ICaptureResolutionManager interface");
					this.m_PhotoSize = null;
				}
				
				// initialize
				this.m_IsFirstPicture = true;
				this.m_GotFirstPicture = false;
				this.m_TotalCaptureInterval = 0;
				this.m_IsSavingPhotos = true;
				this.m_OriginalFlashMode = null;
				this.m_IsSecondPictureTaken = false;
				this.m_TakePictureIndex = 0;
				this.m_ShutterIndex = 0;
				this.m_JpegIndex = 0;
				this.m_JpegTimeoutTimerHandles.clear();
				this.m_CaptureHandle = captureHandle;
				this.m_DropState = DropState.Unavailable;
				this.m_AutoFaceCaptureImageCounter = 0;
				this.m_IsSavingStartMsgSent = false;
				this.m_LastSavedImageFilePath = null;
				this.m_SavedBurstImageCount = 0;
				
				// update state
				this.setCaptureState(CaptureState.Capturing);

				// change to 1-shot if continuous capture not available
				if(this.m_SelfieMode != 1 && this.m_UI != null && !this.m_UI.canCapture())
				{
					LOG.W(TAG, "takePicture() - Change to 1-shot ");
					this.onBurstModeChanged(1);
				}

				// start JPEG call-back timeout timer
				Handle jpegCallbackTimeoutHandle = null;
				if(this.m_TimeoutController != null)
				{
					jpegCallbackTimeoutHandle = this.m_TimeoutController.startTimer(
								"JPEG [0]", 
								JPEG_CALLBACK_TIMEOUT, 
								this.m_JpegCallbackTimeoutCallback, 
								this, 
								Integer.valueOf(0)
							);
					this.m_JpegTimeoutTimerHandles.add(jpegCallbackTimeoutHandle);
				}
				LOG.V(TAG, "Take picture [0]");
				
				// reset taking-picture state
				this.setReadOnlyProperty(PROPERTY_TAKING_PICTURE_STATE, TakingPictureState.Starting);
				this.setReadOnlyProperty(PROPERTY_TAKING_PICTURE_STATE, TakingPictureState.TakingPicture);
				
				// take picture
				try
				{
					// Review is disabled only for the face-triggered shot.
					if(m_CaptureHandle == m_FaceMadeCaptureHandle)
						cameraController.disableReview();
					this.m_StartTime = System.nanoTime();
					// A postview call-back is passed only when the activity needs the action
					// screen.
					cameraController.takePicture(
						this, 
						null, 
						(getCameraActivity().needsActionScreen() ? this.m_PostviewCallback : null), 
						this
					);
					isSuccess = true;
				}
				catch(Throwable exception)
				{
					// stop JPEG call-back timeout timer
					if(this.m_TimeoutController != null)
					{
						// Only one timer exists at this point, so the handle at index 0 is the one
						// to stop.
						this.m_TimeoutController.stopTimer(this.m_JpegTimeoutTimerHandles.get(0));
						this.m_JpegTimeoutTimerHandles.clear();
					}
					
					// reset taking-picture state
					this.setReadOnlyProperty(PROPERTY_TAKING_PICTURE_STATE, TakingPictureState.Preparing);
					this.setReadOnlyProperty(PROPERTY_TAKING_PICTURE_STATE, TakingPictureState.Ready);
					
					// The state is reset before rethrowing, so the caller sees the failure and the
					// taking-picture property ends at Ready.
					throw exception;
				}
			}
		}
		return isSuccess;
	}


	public void cancelTakingPicture()
	{
		LOG.V(TAG, "cancelTakingPicture() - start");
		
		// The call is moved onto the dependency thread, with the current handle and controller
		// read there.
		if(!this.isDependencyThread())
		{
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					cancelTakingPicture(m_CaptureHandle, getCameraController());
				}
			});
		}
		else
		{
			cancelTakingPicture(this.m_CaptureHandle, this.getCameraController());
		}
		
		LOG.V(TAG, "cancelTakingPicture() - end");
	}
	

	// Cancel taking picture
	@Override
	public boolean cancelTakingPicture(CaptureHandle handle, CameraController controller)
	{
		// check handle
		if (handle == null)
		{
			// A null handle, a handle from another capture, or a state other than Capturing leaves
			// everything unchanged.
			return false;
		}
		else if (handle != this.m_CaptureHandle) 
		{
			LOG.E(TAG, "handle is not equal , handle = " + handle.name);
			return false;
		}
		else if (this.m_CaptureState != CaptureState.Capturing)
		{
			LOG.W(TAG, "cancelTakingPicture() - Capture state is " + this.m_CaptureState);
			return false;
		}

		// cancel capture
		LOG.W(TAG, "cancelTakingPicture()");
		
		//Stop JPEG call back timer
		if(this.m_TimeoutController != null)
		{
			if (!this.m_JpegTimeoutTimerHandles.isEmpty())
			{
				// All outstanding JPEG timers are stopped, newest first, and the list is cleared.
				for (int i = this.m_JpegTimeoutTimerHandles.size() - 1; i >= 0; i--)
				{
					LOG.V(TAG, "stopTimer [" + i + "]");
					this.m_TimeoutController.stopTimer(this.m_JpegTimeoutTimerHandles.get(i));
				}
				this.m_JpegTimeoutTimerHandles.clear();
			}
		}
		
		// update state
		this.setCaptureState(CaptureState.Stopping);

		// With CANCEL and null data, the held task is saved as the cover, no failure event is
		// raised, and the capture ends at the current index.
		this.onPictureTaken(this.m_JpegIndex, null, controller, CANCEL);
		return true;
	}
	
	
	// Change Smile selfie capture state
	private void updateSmileCaptureState(boolean enable, boolean applyParameter)
	{
		// log
		LOG.V(TAG, "updateSmileCaptureState(", Boolean.valueOf(enable), "), IsEntered:", Boolean.valueOf(this.m_IsEntered));
		
		// check state
		if(!this.m_IsEntered)
			return;
		
		// The flag is set before any parameter is applied, so event handlers see the new value
		// even when no camera controller is present.
		this.m_IsEnabled = enable;
		
		// get camera controller
		final CameraController cameraController = this.getCameraController();
		if (cameraController != null)
		{
			// The Camera2 path sets a single smile parameter. The legacy path picks one of three
			// option strings based on enable and the blink-detection setting.
			if (cameraController.getCameraAPI() == CameraAPI.V2)
				cameraController.setCamera2Parameter("smile_capture", enable, true);
			else
			{
				// set and apply parameters
				if (enable)
				{
					cameraController.setCameraParameter("ola-sbd-options", "120");
					LOG.W(TAG, "updateSmileCaptureState() - Enable smile-capturer");
				}
				else
				{
					if (DisplayDevice.supportBlinkDetect() && this.getSettings().getBoolean("pref_blink detection", false))
					{
						cameraController.setCameraParameter("ola-sbd-options", "103");
						LOG.W(TAG, "updateSmileCaptureState() - Enable blink");
					}
					else
					{
						cameraController.setCameraParameter("ola-sbd-options", "100");
						LOG.W(TAG, "updateSmileCaptureState() - None");
					}
				}
				if (applyParameter)
				{
					// Applying parameters also clears m_IsFirstPicture, so a stashed first picture
					// is no longer treated as pending by takePicture.
					this.m_IsFirstPicture = false;
					try
					{
						cameraController.doSetCameraParameters();
					}
					catch (Throwable e)
					{
						LOG.E(TAG, "updateSmileCaptureState() - Cannot apply settings", e);
					}
				}
			}
		}
        else
			LOG.E(TAG, "updateSmileCaptureState() - No camera controller");
	}

}
