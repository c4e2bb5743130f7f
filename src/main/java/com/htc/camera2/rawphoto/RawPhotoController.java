/*
 * Runs the RAW-plus-JPEG photo mode for the camera thread. enter and exit toggle a read-only
 * enabled property, set the photo type and swap in a RAW resolution provider. Each preview start
 * turns on the "dng-raw" parameter and a capture-result callback. When
 * DisplayDevice.isMTKPlatform() is true and API2 pro mode is off, a reflected RAW16 callback is
 * also attached. takePicture records the capture handle, computes orientation, prepares a reusable
 * RAW buffer, starts a timeout and registers the callbacks. Each of RAW, JPEG and capture result
 * sets a flag, and whichever completes the set calls processRawAndJpegData, which queues a
 * SaveRawJpegImageTask on the camera thread; save events keep the last RAW photo so it can be
 * deleted later.
 */
package com.htc.camera2.rawphoto;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Message;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraPreviewEventArgs;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.IRemainingStorageEstimator;
import com.htc.camera2.ISharedBackgroundWorker;
import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;
import com.htc.camera2.PictureInfo;
import com.htc.camera2.PictureQuality;
import com.htc.camera2.Rational;
import com.htc.camera2.Resolution;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.component.Component;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.event.SingleHandlerEventArgs;
import com.htc.camera2.imaging.ImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.io.Path;
import com.htc.camera2.manualcapture.IManualModeInterface;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class RawPhotoController extends CameraComponent implements IRemainingStorageEstimator, IRawPhotoCaptureHandler, IRawPhotoController {

	// Treat a DCF file name as taken when a DNG file with that name exists
	static
	{
		// The name is built without a format argument and the DNG extension is appended to the
		// combined folder path. The check therefore looks for a .dng file with the same base name,
		// whatever extInfo holds.
		DCFUtility.registerFileNameChecker(new DCFUtility.FileNameChecker() {
			@Override
			public boolean checkFileExistence(String folder, DCFInfo dcfInfo, FileCounter fileCounter, FileFormat extInfo) {
				String fileName = DCFUtility.getFileName(dcfInfo, fileCounter, null);
				String filePath = Path.combine(folder, fileName);

				filePath += FileFormat.Dng.fileNameExtension;
				File rawFile = new File(filePath);
				return rawFile.exists();
			}
		});
	}
	
	// Reflected MTK RAW16 callback API
	private Class<?> MetadataCallback;
	/**
	 * Filled by getRaw16CallbackMethods through reflection on the runtime class of the camera
	 * object; they are null until that lookup succeeds.
	 */
	private Method mSetRaw16Callback;
	private Method mEnableRaw16;


	// Raw callback
	private Camera.PictureCallback mRaw16Callback = new Camera.PictureCallback() {
		// The RAW16 callback stores the array it is given in m_RawData, replacing any preallocated
		// buffer. It only starts processing when the JPEG and the capture result are already in;
		// otherwise the later arrival starts it.
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			LOG.V("RawPhotoController", "mRaw16Callback - Handle: "+m_CaptureHandle);
			m_IsMtkRaw16Received = true;
			m_RawData = data;

			LOG.V("RawPhotoController", "mRaw16Callback - m_IsJpegReceived: "+m_IsJpegReceived
					+", m_IsCaptureResultReceived: "+m_IsCaptureResultReceived);
			if(m_IsJpegReceived&&m_IsCaptureResultReceived){
				processRawAndJpegData();
			}
		}
	};
	/*===========================================================================
	 * Fields
	 *===========================================================================*/
	private final CameraController.HtcCaptureResultCallback m_CaptureResultCallback = new CameraController.HtcCaptureResultCallback(){
		// Registered in enableRawPhoto and cleared in disableRawPhoto; it forwards into the same
		// arrival logic used by the reflected metadata callback.
		@Override
		public void onCaptureResult(CameraCharacteristics _CameraCharacteristics, CaptureResult captureResult,
				final CameraController cameraController) {
				onCaptureResultCallbackReceived(_CameraCharacteristics, captureResult, cameraController);
		}
	};
	/**
	 * Rotation in degrees, 0 to 359, computed in takePicture from the device and sensor
	 * orientation and passed to the save task.
	 */
	private int m_CaptureOrientation;
	/**
	 * Started by takePicture; if all parts of a capture have not arrived in time, it reports the
	 * timeout, ends the picture and clears the per-capture state. Callbacks that arrive later
	 * carry a handle that no longer matches and are dropped.
	 */
	private final IOperationTimeoutController.TimeoutCallback m_JpegTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
		/**
		 * Invoked when object is timed-out.
		 * @param handle Handle of timer.
		 * @param name Name of object.
		 * @param startTime System time when object was created.
		 * @param timeout Timeout timespan.
		 * @param state State object provided when timer has been started.
		 */
		@Override
		public void onTimeout(Handle handle, String name, long startTime, long timeout, Object state)
		{
			// A null handle means the capture was already cancelled or reset, so nothing is ended
			// twice.
			if(m_CaptureHandle != null)
			{
				getCameraThread().handleCommonCallbackTimeout("Raw JPEG");
				getCameraThread().endTakePicture(m_CaptureHandle);
				resetStates();
			}
		}
	};
	/**
	 * Set when the capture result arrives; processRawAndJpegData reads its API version to choose
	 * between the byte buffer and the Image.
	 */
	private CameraController m_CameraController;
	private CameraCharacteristics m_CameraCharacteristics;
	private CaptureResult m_CaptureResult;
	/**
	 * Arrival flags for the current capture, all cleared by resetStates. m_IsRawReceived serves
	 * the byte-buffer and Image paths, and m_IsMtkRaw16Received serves the reflected RAW16 path.
	 */
	private boolean m_IsCaptureResultReceived;
	private boolean m_IsRawReceived, m_IsJpegReceived, m_IsMtkRaw16Received;
	private byte[] m_JpegData;
	/**
	 * Identifies the capture in flight; null means none. Every callback compares its handle to
	 * this field by reference before doing anything.
	 */
	private CaptureHandle m_CaptureHandle;
	private ICaptureResolutionManager m_CaptureResolutionManager;
	private IImageSettingsController m_ImageSettingsController;
	/**
	 * Holds the result of the last enableRawPhoto call; takePicture refuses to capture while it is
	 * false.
	 */
	private boolean m_IsRawEnabled = false;
	/**
	 * The save event of the latest RAW capture, kept so a delete-latest request can remove its
	 * content URI and DNG file.
	 */
	private MediaSaveEventArgs m_LastSavedRawPhoto;
	/**
	 * RAW buffer allocated lazily by createRawData and reused across captures; exit and camera
	 * close set it to null so the next capture allocates again.
	 */
	private byte[] m_RawData;
	/**
	 * RAW frame from the API V2 path; it is handed to the save task and then cleared.
	 */
	private Image m_RAWImage;
	private RawPhotoUI m_UI;
	private RawPhotoResolutionProvider m_ResolutionProvider;
	/**
	 * Non-null while this component's resolution provider is installed; restoreResolutionProvider
	 * uses it and then clears it.
	 */
	private Handle m_ResolutionProviderHandle;
	private Handle m_SaveRawMediaHandle;
	private ISharedBackgroundWorker m_SharedBackgroundWorker;
	private IOperationTimeoutController m_OperationTimeoutController;
	/**
	 * Handle of the running JPEG timer, or null; every path that finishes or cancels a capture
	 * stops it and sets it to null.
	 */
	private Handle m_JpegTimeoutHandle;
	/*===========================================================================
	 * Constructor
	 *===========================================================================*/

	/**
	 * Initialize new RawPhotoController instance.
	 * @param cameraThread Camera thread.
	 */
	public RawPhotoController(CameraThread cameraThread)
	{
		// call super class
		super("Raw Photo Controller", true, cameraThread);

		// enable log for properties
		this.enablePropertyLogs(PROPERTY_IS_RAW_PHOTO_ENABLED, 1);
	}

	/*===========================================================================
	 * Methods
	 *===========================================================================*/
	@Override
	public boolean cancelTakingPicture(CaptureHandle handle, CameraController controller) throws Throwable{
		// Example: a manual speed of 0.5 s skips the controller cancel, while 4 s calls
		// cancelTakePicture. The timer stop and state reset below run in every case, and the
		// method returns true.
		if(controller!=null&&controller.getCameraAPI()==CameraAPI.V2){	// Avoid calling cancel if shutter speed <2 secs //
			IManualModeInterface m_ManualModeInterface = getCameraThread().getComponentManager().<IManualModeInterface>getComponent(IManualModeInterface.class);
			if(m_ManualModeInterface != null){
				Rational shutterSpeed = m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_MANUAL_SHUTTER_SPEED);
				if(shutterSpeed!=null && shutterSpeed.toDouble()>=2){
					LOG.V("RawPhotoController", "cancelTakingPicture() ShutterSpeed:" , shutterSpeed);
					controller.cancelTakePicture();
				}
			}
		}

		// Stopping the timer here keeps it from firing later and ending a picture that has already
		// been cancelled.
		if(m_JpegTimeoutHandle != null){	// cancel JPEG timer
			m_OperationTimeoutController.stopTimer(m_JpegTimeoutHandle);
			m_JpegTimeoutHandle = null;
		}

		// With the handle cleared, any RAW, JPEG or result callback still in flight for this
		// capture fails the handle check and is only logged.
		resetStates();
		return true;
	}

	// Create raw photo data.
	private boolean createRawData()
	{
		// check raw data
		if(m_RawData != null)
			return true;

		// get sensor size
		Size sensorSize = CameraType.Main.getSensorSize();
		// Two bytes per sensor pixel plus a 5 MB margin. Example: a 4000x3000 sensor gives
		// 24,000,000 + 5,242,880 = 29,242,880 bytes. An existing buffer is returned early above,
		// so this size is computed only when no buffer is held.
		if(sensorSize != null && !sensorSize.isEmpty())
		{
			// Add 5MB for received data in case
			int byteCount = (sensorSize.width * sensorSize.height * 2) + (5 * 1024 * 1024);
			LOG.V("RawPhotoController", "createRawData() - Sensor size : ", sensorSize, ", buffer size : ", byteCount);
			m_RawData = new byte[byteCount];
			return true;
		}

		// failed to get sensor size
		LOG.E("RawPhotoController", "createRawData() - Fail to get sensor size");
		// A false result makes takePicture throw before any capture callback is registered.
		return false;
	}

	// Delete last saved photo
	private boolean deleteLastRawPhoto()
	{
		// check last saved raw photo
		if(m_LastSavedRawPhoto == null || m_LastSavedRawPhoto.mediaInfo == null)
			return false;

		// The runnable captures this local reference, because the field is cleared at the end of
		// this method, possibly before the task runs.
		final MediaInfo mediaInfo = m_LastSavedRawPhoto.mediaInfo.clone();
		Runnable deleteLastRawPhotoRunnable = new Runnable()
		{
			@Override
			public void run() {
				// Both the content URI and the file path are needed; without either, nothing is
				// deleted and no deletion notice is sent.
				if(mediaInfo.contentUri != null && mediaInfo.filePath != null)
				{
					// init result flag
					LOG.V("RawPhotoController", "deleteLastRawPhoto() - Delete raw photo");
					boolean result = true;
					// delete
					if(FileUtility.deleteFile(getCameraActivity(), mediaInfo.contentUri))
					{
						// The DNG companion, found by changing the path's extension, is only
						// deleted after the content URI delete succeeds. A failure at either step
						// reports the deletion as unsuccessful.
						if(!FileUtility.deleteFile(mediaInfo.filePath.changeExtension(FileFormat.Dng.fileNameExtension).getFullPath(), true))
							result = false;
					}
					else
						result = false;

					final boolean successful = result;

					// The deletion notice goes through invokeAsync instead of being raised
					// directly from the runnable, which may be running on the background worker.
					invokeAsync(new Runnable() {
						@Override
						public void run() {
							getCameraThread().notifyMediaDeleted(mediaInfo, successful);
						}
					});
				}
				else
					LOG.W("RawPhotoController", "deleteLastRawPhoto() - No latest content URI");
			}};

		// enqueue actions
		if(m_SharedBackgroundWorker == null)
			m_SharedBackgroundWorker = this.getCameraThreadComponent(ISharedBackgroundWorker.class);
		// Both branches restore the DCF file counter with DCFInfo.DEFAULT right after dispatching
		// the delete; neither waits for it to finish.
		if(m_SharedBackgroundWorker != null)
		{
			m_SharedBackgroundWorker.enqueueTask(deleteLastRawPhotoRunnable);
			DCFUtility.restoreFileCounter(this.getSettings(), DCFInfo.DEFAULT);
		}
		else	// force to run action if no queue
		{
			// With no shared worker, the file deletions run synchronously on the calling thread.
			deleteLastRawPhotoRunnable.run();
			DCFUtility.restoreFileCounter(this.getSettings(), DCFInfo.DEFAULT);
		}

		// clear record
		m_LastSavedRawPhoto = null;
		// True means the delete was dispatched, not that it succeeded; the delete-latest handler
		// then marks the request as handled.
		return true;
	}

	// Disable RAW photo
	private boolean disableRawPhoto()
	{
		// get camera controller
		CameraController cameraController = this.getCameraController();
		// Without a controller, m_IsRawEnabled is left unchanged and the parameters are not
		// touched.
		if(cameraController == null)
		{
			LOG.W("RawPhotoController", "disableRawPhoto() - No camera controller");
			return false;
		}

		LOG.V("RawPhotoController", "disableRawPhoto() - Disable");
		// The parameter and the callback are both set before doSetCameraParameters, so a single
		// call carries both changes to the camera.
		cameraController.setCameraParameter("dng-raw", "false");
		cameraController.setHtcCaptureResultCallback(null);
		cameraController.doSetCameraParameters();
		m_IsRawEnabled = false;
		return true;
	}

	// Enable RAW photo
	private boolean enableRawPhoto()
	{
		// get camera controller
		CameraController cameraController = this.getCameraController();
		if(cameraController == null)
		{
			LOG.W("RawPhotoController", "enableRawPhoto() - No camera controller");
			return false;
		}

		LOG.V("RawPhotoController", "enableRawPhoto() - Enable");
		cameraController.setCameraParameter("dng-raw", "true");
		cameraController.setHtcCaptureResultCallback(m_CaptureResultCallback);
		cameraController.doSetCameraParameters();
		
		// Check for MTK platform.
		if(!FeatureConfig.isEnabledCameraAPI2ForProMode() && DisplayDevice.isMTKPlatform()) {
			LOG.V("RawPhotoController", "enableRawPhoto() - check zsd-mode: "+cameraController.getStringCameraParameter("zsd-mode"));
			
			// Returning false here leaves "dng-raw" set to true and the result callback
			// registered. Callers store false in m_IsRawEnabled, and setPhotoType then falls back
			// to JPEG.
			if(!getRaw16CallbackMethods() || MetadataCallback == null) {
				return false;
			}
			
			// Initialize the dynamic proxy object.
			Object metaDynamicProxy = Proxy.newProxyInstance(
				MetadataCallback.getClassLoader(), new Class[] { MetadataCallback },
				new InvocationHandler() {
					// Only onMetadataReceived is forwarded, with args[0] read as the CaptureResult
					// and args[1] as the characteristics, and it answers true; every other method
					// answers false.
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						LOG.V("RawPhotoController", "enableRawPhoto() - check method name: "+method.getName());
						if(method.getName().equals("onMetadataReceived")){
							onMetadataReceived((CaptureResult)args[0], (CameraCharacteristics)args[1]);
							return true;
						}
						return false;
				}});

			// Reflection failures here are logged, and the method still returns true.
			try {
				// Code for setting RAW16 callback
				LOG.V("RawPhotoController", "enableRawPhoto() - calling setRaw16Callback()");
				// The callbacks are installed before RAW16 is enabled, so the first RAW16 frame
				// already has a receiver.
				mSetRaw16Callback.invoke(getCameraController().getCamera(), metaDynamicProxy, mRaw16Callback);
				
				// Code for enable raw 16
				LOG.V("RawPhotoController", "enableRawPhoto() - calling enableRaw16()");
				mEnableRaw16.invoke(getCameraController().getCamera(), true);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				LOG.E("RawPhotoController", "enableRawPhoto(): " + e.getMessage());
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Raises the camera thread's metadata event, then treats the metadata as an ordinary capture
	 * result using the current camera controller.
	 */
	private void onMetadataReceived(CaptureResult captureResult, CameraCharacteristics cameraCharacteristics) {
		LOG.V("RawPhotoController", "onMetadataReceived()");
		getCameraThread().mtkMetadataCallbackEvent.raise(this, EventArgs.empty);
		onCaptureResultCallbackReceived(cameraCharacteristics, captureResult, getCameraController());
	}
	
	/**
	 * Looks up the nested Camera$MetadataCallback class and the two methods again on every call. A
	 * missing class or method returns false, leaving any field not yet assigned at its earlier
	 * value.
	 */
	private boolean getRaw16CallbackMethods() {
		LOG.V("RawPhotoController", "getRaw16CallbackMethods() - start");
		// Get reflect methods for MTK platform to support RAW16 capture.
		try {
			MetadataCallback = Class.forName("android.hardware.Camera$MetadataCallback");
			mSetRaw16Callback = getCameraController().getCamera().getClass()
					.getMethod("setRaw16Callback", MetadataCallback, Camera.PictureCallback.class);
			mEnableRaw16 = getCameraController().getCamera().getClass()
					.getMethod("enableRaw16", boolean.class);
		} catch(ClassNotFoundException | NoSuchMethodException e) {
			LOG.E("RawPhotoController", "getRaw16CallbackMethods() failed", e);
			e.printStackTrace();
			return false;
		}
		
		LOG.V("RawPhotoController", "getRaw16CallbackMethods() - end");
		return true;
	}
	
	/**
	 * Called when enter Pro Photo mode.
	 * @param reserved Flags.
	 * @param type Initial Pro Photo type.
	 * @return Operation result.
	 */
	@Override
	public boolean enter(int reserved, ProPhotoType type)
	{
		LOG.V("RawPhotoController", "enter() - Flags: ", reserved);
		
		// update property
		this.setReadOnlyProperty(PROPERTY_IS_RAW_PHOTO_ENABLED, true);
		
		this.getCameraThread();
		// The enabled property is already true at this point, so a null type returns false with
		// the property still set.
		if(type == null)
			return false;
		else{
			this.setPhotoType(type);
		}

		// set resolution provider
		m_ResolutionProvider = new RawPhotoResolutionProvider(this.getCameraActivity());
		// A new provider is created on each call, but it is only registered when no provider
		// handle is held. Example flags: reserved 0 gives 1, and reserved 1 gives 1 | 2 = 3.
		if(m_ResolutionProvider != null && m_ResolutionProviderHandle == null)
		{
			ICaptureResolutionManager captureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
			if(captureResolutionManager != null)
			{
				int flags = 1;
				if((reserved & 1) != 0)
					flags |= 2;
				m_ResolutionProviderHandle = captureResolutionManager.setPhotoResolutionProvider(m_ResolutionProvider, flags);
				if(m_ResolutionProviderHandle != null)
					LOG.V("RawPhotoController", "enterProMode() - Resolution provider changed");
				else
					LOG.E("RawPhotoController", "enterProMode() - Cannot change resolution provider");
			}
			else
				LOG.E("RawPhotoController", "enterProMode() - No ICaptureResolutionManager interface");
		}

		// complete
		return true;
	}

	/**
	 * Called when exit Pro Photo mode.
	 * @param flags Boolean combination of EXIT_FLAG_XXXX.
	 * @return Operation success or failed.
	 */
	@Override
	public boolean exit(int flags)
	{
		// Order matters: the property is cleared first, so storage estimates and save events stop
		// treating captures as RAW before the camera parameter is turned off.
		LOG.V("RawPhotoController", "exit() - Flags: ", flags);
		
		// update property
		this.setReadOnlyProperty(PROPERTY_IS_RAW_PHOTO_ENABLED, false);
		
		// disable RAW photo
		this.disableRawPhoto();
		
		// restore resolution provider
		this.restoreResolutionProvider(flags);
		
		// clear data
		m_RawData = null;
		// m_RawData is released along with these, so the next takePicture allocates a fresh buffer
		// through createRawData.
		m_SaveRawMediaHandle = null;
		m_LastSavedRawPhoto = null;

		// complete
		return true;
	}

	/**
	 * Estimate remaining photo count according to given storage information.
	 * @param storage Storage to access.
	 * @param availableBytes Available byte size of given storage.
	 * @return How many photo can be taken.
	 */
	@Override
	public long estimateRemainingPhotoCount(IStorage storage, long availableBytes)
	{
		// When the mode is off, the result is -1 and no storage checks are made.
		if(!this.getProperty(PROPERTY_IS_RAW_PHOTO_ENABLED))
			return -1;

		long totalBytes = storage.getProperty(IStorage.PROPERTY_TOTAL_SPACE);

		// get estimate byte size of next file
		long byteCount = 0;
		// Only RAW+JPEG adds the 2-bytes-per-pixel RAW size; plain JPEG counts the encoded JPEG
		// estimate alone.
		if(this.getProperty(PROPERTY_CURRENT_PRO_PHOTO_TYPE).equals(ProPhotoType.rawplusjpeg))
		{
			Size sensorSize = CameraType.Main.getSensorSize();
			byteCount = sensorSize.width * sensorSize.height * 2;
		}

		// get estimate file size of JPEG
		Resolution resolution = m_CaptureResolutionManager.photoResolution.getValue();
		long estimateFileSize;
		if(resolution != null)
			estimateFileSize = resolution.getEncodedPictureSize(PictureQuality.Super);
		else
		{
			LOG.E("RawPhotoController", "estimateRemainingPhotoCount() - No photo resolution");
			estimateFileSize = -1;
		}
		// If no size can be estimated, 400,000 bytes is used. Example: 24,000,000 RAW bytes plus a
		// 5,000,000-byte JPEG makes 29,000,000 per shot, so 2,900,000,000 available bytes give 100
		// shots.
		if(-1L == estimateFileSize)
		{
			LOG.E("RawPhotoController", "estimateRemainingPhotoCount() - Fail: " + resolution + ", " + PictureQuality.Super.key + ", " + estimateFileSize);
			estimateFileSize = 400000;
		}
		byteCount += estimateFileSize;

		// caculate free shots and also handle negative case
		long freeshots = availableBytes / byteCount;

		// A negative availableBytes gives a negative quotient, which is clamped to zero.
		if(freeshots < 0L)
			freeshots = 0;
		LOG.V("RawPhotoController", "estimateRemainingPhotoCount() - Freeshot: " + freeshots, ", total: ", totalBytes, ", free: ", availableBytes);
		// Only storage larger than 3.5e9 bytes is checked. Example: 16e9 total with 2e9 free is
		// below the 2.5e9 threshold, so message 10010 goes to the UI.
		if (totalBytes > 3500000000L) {	// alert when storage is low
			if ((totalBytes > 20000000000L && availableBytes < 3000000000L)
					|| (totalBytes < 20000000000L && availableBytes < 2500000000L)) {
				LOG.V("RawPhotoController", "estimateRemainingPhotoCount() - Storage low");
				sendMessage(m_UI, 10010, 0, 0, null, true);
			}
		}
		return freeshots;
	}

	/**
	 * Estimate remaining recording seconds according to given storage information.
	 * @param storage Storage to access.
	 * @param availableBytes Available byte size of given storage.
	 * @return How many video seconds can be recorded, -1 indicates unlimited.
	 */
	@Override
	public long estimateRemainingRecordingSeconds(IStorage storage, long availableBytes)
	{
		// Recording time is not limited by this component, whatever the storage.
		return -1;
	}

	// Handle message.
	@Override
	protected void handleMessage(Message msg)
	{
		// check message
		switch(msg.what)
		{
			// Message 10001 carries the UI component in obj; it is how m_UI gets set when linkToUI
			// could not find it.
			case 10001:
				this.m_UI = (RawPhotoUI)msg.obj;
				break;

			// arg1 carries the flags for enter and exit, and obj carries the photo type.
			case 10002:
				this.enter(msg.arg1, (ProPhotoType)msg.obj);
				break;

			case 10003:
				this.exit(msg.arg1);
				break;

			case 10005:
				this.onCompleteCapture((CaptureHandle)msg.obj);
				break;

			case 10006:
				this.setPhotoType((ProPhotoType)msg.obj);
				break;
				
			// Messages 10007 and 10008 are posted by processRawAndJpegData and onShutterReceived
			// to run themselves again on the camera thread.
			case 10007:
				this.processRawAndJpegData();
				break;
				
			case 10008:
				this.onShutterReceived((CaptureHandle)msg.obj);
				break;

			default:
				super.handleMessage(msg);
				break;
		}
	}

	// Initialize.
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();

		// query components
		this.m_CaptureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
		// Without this manager, estimateRemainingPhotoCount cannot read the photo resolution.
		if(this.m_CaptureResolutionManager == null)
			LOG.E("RawPhotoController", "initializeOverride() - No ICaptureResolutionManager");
		// Without the timeout controller, takePicture starts no JPEG timer.
		this.m_OperationTimeoutController = this.getCameraThreadComponent(IOperationTimeoutController.class);
		if(this.m_OperationTimeoutController == null)
			LOG.E("RawPhotoController", "initializeOverride() - No IOperationTimeoutController");
		// The lookup is asynchronous, so m_ImageSettingsController may still be null when
		// setPhotoType runs; settings are then not reapplied.
		this.getComponent(IImageSettingsController.class, new Component.ComponentGotCallback<IImageSettingsController>() {
			@Override
			public void onComponentGot(IImageSettingsController component, Object state)
			{
				m_ImageSettingsController = component;
			}
		});

		// add event handler
		CameraThread cameraThread = this.getCameraThread();
		// Any camera other than Main puts back the previous resolution provider, with flags 0.
		cameraThread.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>() {
			@Override
			public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
			{
				if(e.newValue != CameraType.Main)
					restoreResolutionProvider(0);
			}
		});
		// enable RAW after preview ready
		cameraThread.previewStartedEvent.addHandler(new EventHandler<CameraPreviewEventArgs>() {
			// RAW is enabled again after every preview start, since a new preview may follow
			// camera parameter changes; nothing happens in JPEG mode or when the mode is off.
			@Override
			public void onEventReceived(Event<CameraPreviewEventArgs> event, Object source, CameraPreviewEventArgs arg)
			{
				if(getProperty(PROPERTY_IS_RAW_PHOTO_ENABLED) && !getProperty(PROPERTY_CURRENT_PRO_PHOTO_TYPE).equals(ProPhotoType.jpeg))
					m_IsRawEnabled = enableRawPhoto();
			}
		});
		// After the camera closes, the RAW buffer and save records are dropped, but only when a
		// buffer is held.
		cameraThread.cameraClosedEvent.addHandler(new EventHandler<EventArgs>() {
			@Override
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				if(m_RawData != null)
				{
					m_RawData = null;
					m_SaveRawMediaHandle = null;
					m_LastSavedRawPhoto = null;
				}
			}
		});
		// Save results are matched by capture handle in onMediaSaved and onMediaSaveFailed.
		cameraThread.addEventHandler(CameraThread.EVENT_MEDIA_SAVED, new com.htc.camera2.base.EventHandler<MediaSaveEventArgs>() {
			@Override
			public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e)
			{
				onMediaSaved(e);
			}
		});
		cameraThread.addEventHandler(CameraThread.EVENT_MEDIA_SAVE_FAILED, new com.htc.camera2.base.EventHandler<MediaSaveEventArgs>() {
			@Override
			public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e)
			{
				onMediaSaveFailed(e);
			}
		});
		// The request is marked handled only when there was a RAW photo record to delete;
		// otherwise it is left for other handlers.
		cameraThread.requestDeleteLatestMediaEvent.addHandler(new EventHandler<SingleHandlerEventArgs>(){
			@Override
			public void onEventReceived(Event<SingleHandlerEventArgs> event, Object source, SingleHandlerEventArgs arg)
			{
				if(deleteLastRawPhoto())
					arg.setHandled();
			}});
		
		// link to UI
		this.linkToUI();
	}

	// Set Pro Photo type.
	private void setPhotoType(ProPhotoType type)
	{
		// The object constructed on this line is replaced by the default settings on the next line
		// before it is used.
		ImageSettings imageSettings = new ImageSettings(getCameraActivity());
		imageSettings = ImageSettings.getDefaultSettings(getCameraActivity(), 2147483614);
		// set dng-raw
		if(type.equals(ProPhotoType.jpeg)) {
			// JPEG mode turns off RAW. It copies contrast, saturation and sharpness from the
			// camera settings into the defaults, but only when the image settings controller is
			// available.
			this.setReadOnlyProperty(PROPERTY_CURRENT_PRO_PHOTO_TYPE, type);
			this.disableRawPhoto();
			if(m_ImageSettingsController != null) {
				CameraSettings cameraSettings = this.getSettings();
				imageSettings.contrast = cameraSettings.getFloat("pref_camera_contrast");
				imageSettings.saturation = cameraSettings.getFloat("pref_camera_saturation");
				imageSettings.sharpness = cameraSettings.getFloat("pref_camera_shaprness");
			}
		}
		else {
			// Any type other than jpeg is stored as rawplusjpeg.
			this.setReadOnlyProperty(PROPERTY_CURRENT_PRO_PHOTO_TYPE, ProPhotoType.rawplusjpeg);
			// Before preview starts, RAW is not enabled here; the preview-started handler enables
			// it later, based on the stored type.
			if(getCameraThread().isPreviewStarted.getValue()){
				m_IsRawEnabled = this.enableRawPhoto();
				// If enabling fails, the UI gets 10011 with the requested type, and the property
				// falls back to jpeg, so later preview starts do not retry.
				if(!m_IsRawEnabled) {
					if(m_UI != null)
						this.sendMessage(m_UI, 10011, 0, 0, type);
					this.setReadOnlyProperty(PROPERTY_CURRENT_PRO_PHOTO_TYPE, ProPhotoType.jpeg);
				}
			}else{
				LOG.W("RawPhotoController", "setPhotoType - preview not ready, set PhotoType later.");
			}
		}
		// force refresh image settings
		if(m_ImageSettingsController != null)
			m_ImageSettingsController.applyImageSettings(imageSettings, true);
	}

	/**
	 * Returns true at once when already linked. Otherwise it finds the sibling RawPhotoUI and
	 * sends it message 10001 with this controller, and returns false when there is no such UI.
	 */
	private boolean linkToUI()
	{
		// check UI reference
		if(m_UI != null)
			return true;

		// get UI sibling
		m_UI = this.<RawPhotoUI>getUIComponent(RawPhotoUI.class);
		if(m_UI != null)
		{
			this.sendMessage(m_UI, 10001, 0, 0, this);
			return true;
		}

		// failed to work with UI
		return false;
	}

	// Called when complete capture.
	private void onCompleteCapture(CaptureHandle handle)
	{
		// check handle
		if(handle == null || handle != m_CaptureHandle)
		{
			// Only the capture in flight may be completed; a stale or null handle leaves the state
			// untouched.
			LOG.E("RawPhotoController", "onCompleteCapture() - Invalid handle: " + handle + ", current handle: " + m_CaptureHandle);
			return;
		}

		// reset capture states
		this.resetStates();
	}

	// Called when capture result received.
	private void onCaptureResultCallbackReceived(CameraCharacteristics cameraCharacteristics, CaptureResult captureResult, CameraController controller){
		
		// Results that arrive with no capture pending are dropped, so they cannot attach to a
		// later capture.
		if(m_CaptureHandle == null)
		{
			LOG.E("RawPhotoController", "onCaptureResultCallbackReceived() - Handle is null");
			return;
		}
		
		LOG.V("RawPhotoController", "onCaptureResultCallbackReceived() - Capture result: ", captureResult, ", characteristics: ", cameraCharacteristics);
		m_CaptureResult = captureResult;
		m_CameraCharacteristics = cameraCharacteristics;
		m_IsCaptureResultReceived = true;
		m_CameraController = controller;
		// This check uses m_IsRawReceived, which the byte-buffer and Image RAW handlers set.
		if(m_IsRawReceived&&m_IsJpegReceived){
			processRawAndJpegData();
		}
	}

	// Called when JPEG data received.
	private void onJpegReceived(CaptureHandle handle, byte[] data, CameraController controller)
	{
		// check handle
		if(handle != null && handle == m_CaptureHandle)
		{
			LOG.V("RawPhotoController", "onJpegReceived() - Handle: ", handle);
			m_JpegData = data;
			m_IsJpegReceived = true;
			
			// Check property for different platform.
			boolean isRawReceived = FeatureConfig.isEnabledCameraAPI2ForProMode() || !DisplayDevice.isMTKPlatform() ? m_IsRawReceived : m_IsMtkRaw16Received;
			LOG.V("RawPhotoController", "onJpegReceived() - isRawReceived: "+isRawReceived
					+", m_IsCaptureResultReceived: "+m_IsCaptureResultReceived);
			if(isRawReceived&&m_IsCaptureResultReceived){
				processRawAndJpegData();
			}
		}
		else
		{
			LOG.E("RawPhotoController", "onJpegReceived() - Invalid handle: " + handle + ", current handle: " + m_CaptureHandle);
			return;
		}
	}

	// Called when media saved.
	private void onMediaSaved(MediaSaveEventArgs e)
	{
		// Only saves from the current capture are recorded. Any other save clears the record, so
		// delete-latest never removes a RAW file for a different photo.
		if(e.captureHandle != null && e.captureHandle == m_CaptureHandle)
		{
			LOG.V("RawPhotoController", "onMediaSaved() - Handle: ", e.captureHandle);
			m_LastSavedRawPhoto = e;
			// The UI hears about the save (10005) only while the RAW mode property is on.
			if(this.getProperty(PROPERTY_IS_RAW_PHOTO_ENABLED))
				this.sendMessage(m_UI, 10005, 0, 0, e.captureHandle);
		}
		else
			m_LastSavedRawPhoto = null;
	}
	
	// Called when failed to save media
	private void onMediaSaveFailed(MediaSaveEventArgs e)
	{
		// A failed save of the current capture clears the record and sends 10006 to the UI while
		// the mode is on.
		if(e.captureHandle != null && e.captureHandle == m_CaptureHandle)
		{
			LOG.E("RawPhotoController", "onMediaSaveFailed() - Handle: " + e.captureHandle);
			m_LastSavedRawPhoto = null;
			if(this.getProperty(PROPERTY_IS_RAW_PHOTO_ENABLED))
				this.sendMessage(m_UI, 10006, 0, 0, e.captureHandle);
		}
		else
			m_LastSavedRawPhoto = null;
	}

	// Called when post-view received.
	private void onPostViewReceived(CaptureHandle handle, byte[] data, CameraController cameraController)
	{
		// check handle
		if(handle != null && handle == m_CaptureHandle)
		{
			LOG.V("RawPhotoController", "onPostViewReceived() - Handle: ", handle);
			// The UI is told about the post-view (10003) before the post-view event is raised.
			this.sendMessage(m_UI, 10003, 0, 0, handle);

			// set preview data
			if(!FeatureConfig.isSimpleCamera()) {
				// The post-view bytes are described with the controller's current preview size and
				// format. The event args are recycled right after raiseEvent returns, so handlers
				// should not keep them.
				Camera.Size previewSize = cameraController.getPreviewSizeParameter();
				int previewFormat = cameraController.getPreviewFormat();
				ImageEventArgs imageEventArgs = ImageEventArgs.obtain(previewFormat, data, previewSize.width, previewSize.height);
				this.raiseEvent(EVENT_POSTVIEW_RECEIVED, imageEventArgs);
				imageEventArgs.recycle();
			}
		}
		else
		{
			LOG.E("RawPhotoController", "onPostViewReceived() - Invalid handle: " + handle + ", current handle: " + m_CaptureHandle);
			return;
		}
	}

	// Called when RAW data received.
	private void onRawDataReceived(CaptureHandle handle, byte[] data, CameraController cameraController)
	{
		// On this platform configuration, RAW arrives through mRaw16Callback instead, so this data
		// is ignored and no flag is set.
		if(!FeatureConfig.isEnabledCameraAPI2ForProMode() && DisplayDevice.isMTKPlatform()){
			LOG.W("RawPhotoController", "onRawDataReceived() - MTK platform doesn't use this raw data.");
			return;
		}

		// check handle
		if(handle != null && handle == m_CaptureHandle)
		{
			// compare raw data
			if(data != m_RawData)
			{
				LOG.E("RawPhotoController", "onRawDataReceived() - Invalid raw data");
				throw new RuntimeException("Invalid raw data");
			}

			// check again
			LOG.V("RawPhotoController", "onRawDataReceived() - Handle: ", handle);
			m_IsRawReceived = true;
			LOG.V("RawPhotoController", "onRawDataReceived() - m_IsJpegReceived: " + m_IsJpegReceived + ", m_IsCaptureResultReceived: " + m_IsCaptureResultReceived);
			if(m_IsJpegReceived&&m_IsCaptureResultReceived)
				this.processRawAndJpegData();
		}
		else
		{
			LOG.E("RawPhotoController", "onRawDataReceived() - Invalid handle: " + handle + ", current handle: " + m_CaptureHandle);
			return;
		}
	}

	// Called when RAW data received.
	private void onRawDataReceived_RAWImage(CaptureHandle handle, Image RAWImage, CameraController cameraController)
	{
		// check handle
		if(handle != null && handle == m_CaptureHandle)
		{
			// compare raw data
			if(RAWImage == null)
			{
				LOG.E("RawPhotoController", "onRawDataReceived_RAWImage() - Invalid raw data");
				throw new RuntimeException("Invalid raw data");
			}
			// The Image is kept until processRawAndJpegData passes it to the save task.
			m_RAWImage = RAWImage;

			// check again
			LOG.V("RawPhotoController", "onRawDataReceived_RAWImage() - Handle: ", handle);
			m_IsRawReceived = true;
			LOG.V("RawPhotoController", "onRawDataReceived_RAWImage() - m_IsJpegReceived: " + m_IsJpegReceived + ", m_IsCaptureResultReceived: " + m_IsCaptureResultReceived);
			if(m_IsJpegReceived&&m_IsCaptureResultReceived)
				this.processRawAndJpegData();
		}
		else
		{
			LOG.E("RawPhotoController", "onRawDataReceived_RAWImage() - Invalid handle: " + handle + ", current handle: " + m_CaptureHandle);
			return;
		}
	}

	// Called when shutter received.
	private void onShutterReceived(CaptureHandle handle)
	{
		// check handle
		if(handle != null && handle == m_CaptureHandle)
		{
			// check call from which thread
			if(Thread.currentThread() != this.getCameraThread())
			{
				LOG.V("RawPhotoController", "onShutterReceived() call from another thread");
				this.sendMessage(this, 10008, 0, 0, handle);
				return;
			}
	
			// play shutter sound
			LOG.V("RawPhotoController", "onShutterReceived() - Handle: ", handle);
			if(this.getCameraThread().isShutterSoundNeeded())
				this.getCameraThread().playShutterSound();
		}
		else
			LOG.E("RawPhotoController", "onShutterReceived() - Invalid handle: " + handle + ", current handle: " + m_CaptureHandle);
	}
	
	// Process RAW and JPEG data.
	private void processRawAndJpegData()
	{
		// check call from which thread
		if(Thread.currentThread() != this.getCameraThread())
		{
			LOG.V("RawPhotoController", "processRawAndJpegData() call from another thread");
			this.sendMessage(this, 10007);
			return;
		}
		
		// Handles the case where the capture was cancelled or timed out after the message was
		// posted.
		if(m_CaptureHandle == null){
			LOG.W("RawPhotoController", "processRawAndJpegData() - Handle is null");
			return;
		}
		
		LOG.V("RawPhotoController", "processRawAndJpegData() - Handle: ", m_CaptureHandle);

		// check timer
		if(m_JpegTimeoutHandle != null)
		{
			m_OperationTimeoutController.stopTimer(m_JpegTimeoutHandle);
			m_JpegTimeoutHandle = null;
		}
		
		// save photo
		CameraThread cameraThread = this.getCameraThread();

		SaveRawJpegImageTask task;
		// API V1 saves from the RAW byte array, and other APIs save from the Image.
		// m_CameraController here is the one stored with the capture result.
		if(m_CameraController.getCameraAPI() == CameraAPI.V1){
			task = new SaveRawJpegImageTask(cameraThread, m_CaptureHandle, m_RawData, m_CameraCharacteristics, m_CaptureResult, m_CaptureOrientation, m_JpegData);
		}else{
			task = new SaveRawJpegImageTask(cameraThread, m_CaptureHandle, m_RAWImage, m_CameraCharacteristics, m_CaptureResult, m_CaptureOrientation, m_JpegData);
			// Clearing the field keeps this Image from being used for the next capture.
			m_RAWImage = null;
		}

		// A null save handle reports the capture as failed. endTakePicture below runs either way,
		// but the capture state stays until onCompleteCapture or a cancel resets it.
		m_SaveRawMediaHandle = cameraThread.saveImage(task);
		if(m_SaveRawMediaHandle == null)
			cameraThread.notifyTakingPictureFailed(m_CaptureHandle, CaptureFailedReason.Unknown);
		
		this.getCameraThread().endTakePicture(m_CaptureHandle);
	}

	/**
	 * m_RawData is kept so the buffer can be reused. m_RAWImage, the characteristics and the
	 * controller are not cleared here either.
	 */
	private void resetStates(){
		m_CaptureHandle = null;
		m_CaptureResult = null;
		m_JpegData = null;
		m_IsCaptureResultReceived = false;
		m_IsJpegReceived = false;
		m_IsRawReceived = false;
		m_IsMtkRaw16Received = false;
	}
	
	/**
	 * Take picture. This method is normally invoked on camera thread.
	 * @param handle Capturing handle.
	 * @param controller Camera controller.
	 * @return Take picture successful or not.
	 */
	@Override
	public boolean takePicture(CaptureHandle handle, CameraController controller) throws Throwable
	{
		// check property
		if(!this.getProperty(PROPERTY_IS_RAW_PHOTO_ENABLED)){
			// If the mode is off or RAW could not be enabled, false is returned before any state
			// changes.
			return false;
		}

		if(!m_IsRawEnabled){
			return false;
		}

		LOG.V("RawPhotoController", "takePicture() - Handle: ", handle);

		// init handle
		m_CaptureHandle = handle;
		// The handle is stored before any callback can run, so every handle check made by the
		// callbacks can match it.
		this.sendMessage(m_UI, 10002, 0, 0, m_CaptureHandle);

		// get capture orientation
		CameraThread cameraThread = this.getCameraThread();
		// Example: a back sensor at 90 with the device at 270 gives (90+270)%360 = 0. A front
		// sensor at 270 with the device at 90 gives (270-90+360)%360 = 180.
		m_CaptureOrientation = cameraThread.captureRotation.getValue().deviceOrientation;
		if(cameraThread.cameraType.getValue().isFrontCamera())
			m_CaptureOrientation = (cameraThread.cameraType.getValue().orientation - m_CaptureOrientation + 360)%360;
		else
			m_CaptureOrientation = (cameraThread.cameraType.getValue().orientation + m_CaptureOrientation)%360;

		// create RAW data
		if(!this.createRawData())
		{
			LOG.E("RawPhotoController", "takePicture() - Cannot create raw data");
			// The exception is thrown after the handle has been stored and message 10002 sent to
			// the UI.
			throw new RuntimeException("Cannot create raw data");
		}

		// add callback buffer
		controller.addRawImageCallbackBuffer(m_RawData);
		
		// set timer for receive JPEG data
		long lRAWCaptureTimeout = 10 * 1000; // default timeout to 10 SEC.
		// By default the timer waits 10 s. With a manual shutter of 2 s or more, the exposure time
		// plus 8 s is used: for example, 4 s gives (4+8)*1000 = 12,000 ms.
		IManualModeInterface m_ManualModeInterface = getCameraThread().getComponentManager().<IManualModeInterface>getComponent(IManualModeInterface.class);
		if(m_ManualModeInterface != null){
			Rational shutterSpeed = m_ManualModeInterface.getProperty(IManualModeInterface.PROPERTY_MANUAL_SHUTTER_SPEED);
			if(shutterSpeed!=null && shutterSpeed.toDouble()>=2){
				lRAWCaptureTimeout = (shutterSpeed.toInteger() + 8) * 1000; // add 8 sec more for exposure time
			}
		}

		
		// Without a timeout controller, no timer runs, and a capture whose parts never arrive is
		// not ended by this component.
		if(m_OperationTimeoutController != null)
			m_JpegTimeoutHandle = m_OperationTimeoutController.startTimer("RAW JPEG call-back", lRAWCaptureTimeout, m_JpegTimeoutCallback, this, null);

		try
		{
			// start capturing
			controller.takePicture(new CameraController.ShutterCallback() {
				// Every callback below closes over the handle argument, so late callbacks are
				// compared against whatever capture is current when they fire.
				@Override
				public void onShutter(boolean captureReject)
				{
					onShutterReceived(handle);
				}}, new CameraController.PictureCallback() {
				@Override
				public void onPictureTaken(PictureInfo pictureInfo, CameraController controller)
				{
					// The RAW byte callback feeds onRawDataReceived, which checks that the array
					// it gets is the registered buffer.
					onRawDataReceived(handle, pictureInfo.data, controller);
				}}, new CameraController.PictureCallback() {
				@Override
				public void onPictureTaken(PictureInfo pictureInfo, CameraController controller)
				{
					onPostViewReceived(handle, pictureInfo.data, controller);
				}}, new CameraController.PictureCallback() {
					@Override
					public void onPictureTaken(PictureInfo pictureInfo, CameraController controller)
					{
						onJpegReceived(handle, pictureInfo.data, controller);
					}},
					new CameraController.PictureRAWImageCallback() {
					@Override
					public void onPictureTakenRAWImage(Image RAWImage, CameraController controller) {
						// Image-based RAW is accepted only from an API V2 controller; from any
						// other controller it is logged and dropped.
						if(controller!=null && controller.getCameraAPI()==CameraAPI.V2){
							onRawDataReceived_RAWImage(handle, RAWImage, controller);
						}else{
							LOG.E("RawPhotoController", "onPictureTakenRAWImage() - wrong CameraAPI");
						}
					}},
					null);

			return true;
		}
		catch(Throwable ex)
		{
			// stop timer
			if(m_JpegTimeoutHandle != null)
			{
				m_OperationTimeoutController.stopTimer(m_JpegTimeoutHandle);
				m_JpegTimeoutHandle = null;
			}
			// Only the timer is undone before rethrowing; m_CaptureHandle and the UI notice stay
			// as they were.
			throw ex;
		}
	}

	private void restoreResolutionProvider(int flags)
	{
		// Example: bit 0 set in flags keeps restoreFlags at 2, and a clear bit 0 makes it 0. The
		// handle is cleared even when the manager is missing, so a restore is not attempted again.
		if(m_ResolutionProviderHandle != null)
		{
			ICaptureResolutionManager captureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
			if(captureResolutionManager != null)
			{
				int restoreFlags = 2;
				if((flags & 1) == 0)
					restoreFlags &= ~2;
				captureResolutionManager.restorePhotoResolutionProvider(m_ResolutionProviderHandle, restoreFlags);
				LOG.V("RawPhotoController", "exitProMode() - Resolution provider restored");
			}
			else
				LOG.E("RawPhotoController", "exitProMode() - No ICaptureResolutionManager interface");
			m_ResolutionProviderHandle = null;
		}
	}

	/**
	 * Set Pro Photo type.
	 * @param type Pro Photo type.
	 */
	@Override
	public void setProPhotoType(ProPhotoType type)
	{
		
	}
}
