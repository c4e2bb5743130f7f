package com.htc.camera2.panorama;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Message;

import com.htc.camera2.AutoFocusEventArgs;
import com.htc.camera2.CameraApplication;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraPreviewEventArgs;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.DefaultPhotoResolutionProvider;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.IRemainingStorageEstimator;
import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.R;
import com.htc.camera2.Reference;
import com.htc.camera2.Resolution;
import com.htc.camera2.ResolutionOptions;
import com.htc.camera2.burst.IBurstCamera;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.effect.IEffectController;
import com.htc.camera2.effect.ISceneController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.JpegEventArgs;
import com.htc.camera2.imaging.RawImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.widget.ColorMultiplyRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Panorama plus controller
 */
final class PanoramaPlusController extends IPanoramaPlusController implements IPhotoCaptureHandler, IRemainingStorageEstimator
{
	
	// Private classes
	private static class PanoramaPlusResolutionProvider extends DefaultPhotoResolutionProvider
	{
		
		// Private fields
		private Size previewSize;
		/**
		 * Built on the first successful call and then reused, so later camera types and options
		 * are ignored; it stays null while the base provider yields no wide resolutions, and the
		 * next call tries again.
		 */
		private List<Resolution> resolutionList;
		
		
		// Override methods
		@Override
		public Size getPreviewSize(CameraType cameraType, Resolution resolution)
		{
			// The preview size of the single panorama+ resolution is found once and kept.
			if(previewSize == null)
				previewSize = super.getPreviewSize(cameraType, resolution);
			return previewSize;
		}
		@Override
		public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options)
		{
			if(this.resolutionList == null)
			{
				List<Resolution> resolutionList = super.getResolutionList(cameraType, cameraType.getWideAspectRatio(), options);
				if(resolutionList != null && resolutionList.size() > 0)
				{
					for(Resolution resolution : resolutionList)
						LOG.V("PanoramaPlusResolutionProvider", "getResolutionList() - Resolutions: ", resolution);
					// The last entry of the base wide-aspect list is picked and passed with the
					// FIXED_PHOTO_RESOLUTION_IN_PANORAMA_PLUS key to FeatureTable; whatever that
					// returns becomes the single entry of the list.
					Resolution choosedResolution = resolutionList.get(resolutionList.size() - 1);
					LOG.V("PanoramaPlusResolutionProvider", "getResolutionList() - Choosed resolution: ", choosedResolution);
					this.resolutionList = new ArrayList<Resolution>();
					this.resolutionList.add(FeatureTable.current().getResolution(FeatureTable.FIXED_PHOTO_RESOLUTION_IN_PANORAMA_PLUS, choosedResolution));
				}
			}
			return this.resolutionList;
		}
		@Override
		public List<PhotoSizeMode> getSupportedPhotoSizeModes(CameraType cameraType, ResolutionOptions options)
		{
			// A new list is built on each call and holds Wide alone, whatever the camera type or
			// options.
			List<PhotoSizeMode> supportedPhotoSizeModes = new ArrayList<PhotoSizeMode>();
			supportedPhotoSizeModes.add(PhotoSizeMode.Wide);
			return supportedPhotoSizeModes;
		}
		
		// Constructor
		protected PanoramaPlusResolutionProvider(HTCCamera cameraActivity)
		{
			super(cameraActivity);
		}
	}
	
	
	//Private fields
	private Handle m_AELockHandle;
	/**
	 * Lock handles returned by lock3A(); completeCapture() passes them back to unlock and then
	 * clears them.
	 */
	private Handle m_AFLockHandle;
	private EventHandler<AutoFocusEventArgs> m_AutoFocusCanceledEventHandler;
	private IAutoFocusController m_AutoFocusController;
	private EventHandler<AutoFocusEventArgs> m_AutoFocusFinishedEventHandler;
	private Handle m_AwbLockHandle;
	private IBurstCamera m_BurstCamera;
	private CaptureHandle m_CaptureHandle;
	private ICaptureResolutionManager m_CaptureResolutionManager;
	/**
	 * Frames marked captured in the current capture; compared with m_TotalFrameCount to spot the
	 * last frame, and checked by stopCapture() so stitching is not requested with nothing taken.
	 */
	private int m_CapturedFrameCount;
	private Handle m_CurrentHandle;
	/**
	 * -1 means no orientation has been given to the engine yet, so the next value passed to
	 * updateDeviceOrientation() differs and is applied if the engine state allows.
	 */
	private int m_CurrentOrientation;
	private DeviceRotation m_DeviceRotation;
	private FileCounter m_DirectoryCounter;
	private PanoramaPlusEngine m_Engine;
	private FileCounter m_FileCounter;
	private PanoramaPlusEngine.PictureCallback m_FinalImageReceivedCallback;
	/**
	 * Frame grid of the current capture, indexed by elevation level and then by frame within the
	 * level; built by setupFrameInfos() and cleared by completeCapture().
	 */
	private PanoramaFrame[][] m_Frames;
	/**
	 * This lock and m_UIEngineLock are handed out through the getters and are both held, GL lock
	 * first, while m_Engine is created or closed, so a thread holding either lock cannot see
	 * m_Engine change under it.
	 */
	private Object m_GLEngineLock;
	/**
	 * Set and cleared together with m_Engine inside both locks; volatile so checkEngine() can read
	 * it without taking a lock.
	 */
	private volatile boolean m_HasEngine;
	private IImageSettingsController m_ImageSettingsController;
	private boolean m_Is3ALocked;
	private boolean m_IsJpegReceived;
	/**
	 * True from a stitching stop until the final image callback; while set, closeEngine() only
	 * marks the close as pending.
	 */
	private boolean m_IsStitching;
	private EventHandler<JpegEventArgs> m_JpegReceivedEventHandler;
	private EventHandler<OneValueEventArgs<Integer>> m_JpegTimeoutEventHandler;
	/**
	 * System.nanoTime() of the last mismatch log in checkEngine(), used to throttle that log.
	 */
	private long m_LastDumpCheckEngine;
	/**
	 * Address of the shared large native buffer locked from CameraApplication, or 0 when none is
	 * held; the engine is constructed on this buffer.
	 */
	private long m_NativeStitchHeap;
	/**
	 * Set when closeEngine() could not close yet; completeCapture() performs the close once the
	 * capture ends.
	 */
	private boolean m_NeedCloseEngine;
	private Handle m_PreCaptureAutoFocusHandle;
	private EventHandler<RawImageEventArgs> m_PreviewFrameEventHandler;
	private PanoramaPlusResolutionProvider m_ResolutionProvider;
	private Handle m_ResolutionProviderHandle;
	private PanoramaPlusEngine.PictureCallback m_ReviewImageReceivedCallback;
	private ISceneController m_SceneController;
	private EventHandler<OneValueEventArgs<Integer>> m_ShutterEventHandler;
	private PanoramaPlusEngine.ProgressCallback m_StitchingProgressCallBack;
	private String m_TmpFilePath;
	private int m_TotalFrameCount;
	private Object m_UIEngineLock;
	private PanoramaPlusUI m_UI;
	/**
	 * Retries of engine creation while the shared buffer cannot be locked; reset on each preview
	 * start.
	 */
	private int m_CreateEngineRetryCount;
	
	private IEffectController m_EffectController;
	
	
	// Override methods
	@Override
	public long estimateRemainingPhotoCount(IStorage storage, long freeSpace)
	{
		if(!this.isPanoramaPlusActive.getValue())
			return -1;
		
		long freeBytes = freeSpace;
		// 51,000,000 bytes are held back for the engine and each panorama counts as 2,500,000
		// bytes. For 100,000,000 free bytes: 100,000,000 - 51,000,000 = 49,000,000, and 49,000,000
		// / 2,500,000 = 19 by integer division.
		long engineWorkingBufferBytes = 51 * 1000000;
		long photoBytes = (long)(2.5 * 1000000);
		
		LOG.V(TAG, "estimateRemainingPhotoCount() - Free=", freeBytes);
		
		// Anything below one photo after the reserve, including a negative remainder when free
		// space is under 51,000,000 bytes, gives 0.
		if((freeBytes -= engineWorkingBufferBytes) < photoBytes)
			return 0;
		return freeBytes / photoBytes;
	}
	@Override
	public long estimateRemainingRecordingSeconds(IStorage storage, long freeSpace)
	{
		// No recording estimate is given (-1) in any state.
		return -1;
	}

	@Override
	public boolean cancelTakingPicture(CaptureHandle handle, CameraController cameraController) throws Throwable
	{
		// A capture is never cancelled here; it ends through stopCapture() when message 10004
		// arrives or preview stops or the camera closes.
		return false;
	}
	
	
	// Public methods
	public boolean checkEngine(long nativeEngine)
	{
		// Returns true only when an engine exists and nativeEngine equals its current native
		// pointer, so a caller holding a pointer from before a close or re-create finds it stale.
		if(!this.m_HasEngine || nativeEngine != this.m_Engine.getNativeEngine())
		{
			// dump log
			long ts = System.nanoTime();
			// Logs at most once per 5 seconds: 5 * 1000 * 1000000 ns is 5,000,000,000 ns.
			if((ts - this.m_LastDumpCheckEngine) > (5 * 1000 * 1000000L))
			{
				this.m_LastDumpCheckEngine = ts;
				LOG.V(TAG, "checkEngine() - Has engine: ", this.m_HasEngine, ", input native: ", nativeEngine, ", engine native: ", (this.m_Engine != null ? this.m_Engine.getNativeEngine() : 0L));
			}
			return false;
		}
		return true;
	}
	
	
	// Private methods
	private void completeCapture(boolean hasFinalImage)
	{
		// Runs only in AimingAtFirstFrame, Stopped or Initializing. With no engine,
		// getEngineState() gives Closed, which is not in the list, so the method returns without
		// ending the capture or resetting state.
		switch(this.getEngineState())
		{
			case AimingAtFirstFrame:
			case Stopped:
			case Initializing:
				break;
			default:
				LOG.W(TAG, "completeCapture() - Current engine state is " + this.getEngineState());
				return;
		}
		LOG.V(TAG, "completeCapture(", hasFinalImage, ")");
		
		// close engine
		if(this.m_NeedCloseEngine)
		{
			// A close deferred by closeEngine() is carried out here; m_IsStitching is false by
			// now, since stopCapture() sets it false for a plain stop and the final image callback
			// clears it, so closeEngine() does not defer again.
			this.closeEngine();
			this.m_NeedCloseEngine = false;
		}
		
		// complete capturing
		if(this.m_CaptureHandle != null)
		{
			// Without a final image the capture is reported as failed before endTakePicture()
			// releases the handle.
			if(!hasFinalImage)
			{
	    		Event<CaptureEventArgs> event = this.getCameraThread().captureFailedEvent;
				event.raise(this, new CaptureEventArgs(this.m_CaptureHandle, CaptureFailedReason.Unknown));
			}
			this.getCameraThread().endTakePicture(this.m_CaptureHandle);
			this.m_CaptureHandle = null;
		}
		
		// unlock 3A
		if(this.m_ImageSettingsController != null)
		{
			this.m_ImageSettingsController.unlockAutoWhiteBalance(this.m_AwbLockHandle);
			this.m_AELockHandle = null;
			this.m_AwbLockHandle = null;
		}
		if(this.m_AutoFocusController != null){
			this.m_AutoFocusController.unlockAutoFocus(this.m_AFLockHandle);
			this.m_AFLockHandle = null;
		}
		
		// reset all
		this.m_TotalFrameCount = 0;
		this.m_CapturedFrameCount = 0;
		this.m_Frames = null;
		this.m_Is3ALocked = false;
		this.m_CurrentOrientation = -1;
		// capture completed
		this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_CAPTURE_COMPLETED);
	}
	@SuppressWarnings("synthetic-access")
	@Override
	protected void deinitializeOverride()
	{
		// Any native buffer still held is returned before the base class tears down.
		this.releaseMemory();
		super.deinitializeOverride();
	}
	private void linkToComponents()
	{
		// get image settings controller
		if(this.m_ImageSettingsController == null)
		{
			// Each lookup runs only while its field is null, so repeated enter() calls reuse
			// components found earlier; a missing one is logged and left null.
			this.m_ImageSettingsController = this.getCameraThreadComponent(IImageSettingsController.class);
			if(this.m_ImageSettingsController == null)
				LOG.E(TAG, "linkToComponents() - Cannot find IImageSettingsController interface");
		}
		
		// get auto focus controller
		if(this.m_AutoFocusController == null)
		{
			this.m_AutoFocusController = this.getCameraThreadComponent(IAutoFocusController.class);
			if(this.m_AutoFocusController == null)
				LOG.E(TAG, "linkToComponents() - Cannot find IAutoFocusController interface");
		}

		if(this.m_BurstCamera == null)
		{
			this.m_BurstCamera = this.getCameraThreadComponent(IBurstCamera.class);
			if(this.m_BurstCamera == null)
				LOG.E(TAG, "linkToComponents() - Cannot find IBurstCamera interface");
		}
		
		// get effect controller
		if(this.m_EffectController == null)
		{
			this.m_EffectController = this.getCameraThreadComponent(IEffectController.class);
			if(this.m_EffectController == null)
				LOG.E(TAG, "linkToComponents() - Cannot find IEffectController interface");
		}
		
		//get ICaptureResolutionManager
		if(this.m_CaptureResolutionManager == null)
		{
			this.m_CaptureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
			if(this.m_CaptureResolutionManager == null)
				LOG.E(TAG, "linkToComponents() - Cannot find ICaptureResolutionManager interface");
		}
	}
	private void enter(int flags, Handle handle)
	{
		// check state
		if(this.isPanoramaPlusActive.getValue())
		{
			LOG.V(TAG, "enter() - Already entered");
			return;
		}
		// The shared native buffer is locked first, ahead of the preview restart at the end that
		// leads to engine creation; onCreatingEngine() retries when it could not be locked here.
		LOG.V(TAG, "enter(", flags, ", ", handle, ")");

		// preserve memory
		this.preserveMemory();

		
		// set state
		this.m_CurrentHandle = handle;
		this.isPanoramaPlusActive.setValue(this.propertyOwnerKey, true);
		// Pre-capture autofocus is turned off while the mode is active; exit() hands this handle
		// back to turn it on again.
		this.m_PreCaptureAutoFocusHandle = this.getCameraThread().disablePreCaptureAutoFocus();
		
		// update components
		this.linkToComponents();
		if(this.m_EffectController != null)
		{
			// Colour and GPU effects are cleared and default image settings applied, so panorama
			// frames are taken without effects.
			this.m_EffectController.setColorEffect(null, false);
			this.m_EffectController.setGpuEffect(null);
		}
		ImageSettings imageSettings = ImageSettings.getDefaultSettings(this.getCameraActivity(), Integer.MAX_VALUE);
		// Next the panorama+ resolution provider is installed and preview restarts so its single
		// wide resolution takes effect; when preview starts, the handler added in
		// initializeOverride() creates the engine.
		this.m_ImageSettingsController.applyImageSettings(imageSettings, true);
		
		// init resolution provider
		if(this.m_CaptureResolutionManager != null)
			this.m_ResolutionProviderHandle = this.m_CaptureResolutionManager.setPhotoResolutionProvider(this.m_ResolutionProvider, 2);
		
		
		// restart preview
		if(this.getCameraThread().isPreviewStarted.getValue())
			this.getCameraThread().restartPreview(null);
		else
			this.getCameraThread().invalidateCameraParameters();
	}
	private void exit(int flags)
	{
		// check state
		if(!this.isPanoramaPlusActive.getValue())
		{
			LOG.V(TAG, "exit() - Not enter");
			return;
		}
		// closeEngine() may only mark the close as pending while a capture or stitching runs; the
		// buffer is released here only if the engine is really gone, otherwise the later close
		// releases it.
		LOG.V(TAG, "exit(", flags, ")");
		
		// close engine
		this.closeEngine();
		if(this.m_Engine == null)
			this.releaseMemory();
		
		// remove pending engine creation
		this.removeMessages(10015);
		// set state
		this.getCameraThread().enablePreCaptureAutoFocus(this.m_PreCaptureAutoFocusHandle);
		this.m_PreCaptureAutoFocusHandle = null;
		// Once inactive, the preview and camera event handlers and takePicture() ignore further
		// calls.
		isPanoramaPlusActive.setValue(this.propertyOwnerKey, false);
		this.m_CurrentOrientation = -1;
		
		// release resolution provider
		if(this.m_ResolutionProviderHandle != null)
		{
			// The provider installed in enter() is removed with the same handle and level it was
			// set with.
			this.m_CaptureResolutionManager.restorePhotoResolutionProvider(this.m_ResolutionProviderHandle, 2);
			this.m_ResolutionProviderHandle = null;
		}
		
		
		if(this.m_SceneController != null && FeatureConfig.isPanoramaPlusSceneNeeded())
		{
			// restore scene mode
			this.m_SceneController.setScene("auto", true);
		}
		
		// When FeatureConfig disables dual lens in panorama, the camera is closed on exit. Bit 1
		// of flags, checked below, skips the preview restart.
		if(FeatureConfig.isDualLensDisabledInPanorama()){
			LOG.V(TAG, "exit() - Reopen camera");
			this.getCameraThread().closeCamera();
			LOG.V(TAG, "exit() - Reopen camera end");
		}
		
		// restart preview
		if((flags & 1) == 0 && this.getCameraThread().isPreviewStarted.getValue())
			this.getCameraThread().restartPreview(null);
	}
	public Object getGLEngineLock()
	{
		return this.m_GLEngineLock;
	}
	public Object getUIEngineLock()
	{
		return this.m_UIEngineLock;
	}
	private PanoramaPlusEngine.State getEngineState()
	{
		// A missing engine reads as Closed, and no state switch in this class accepts Closed, so
		// m_Engine is never touched through them while it is null.
		return this.m_Engine != null ? this.m_Engine.getState() : PanoramaPlusEngine.State.Closed;
	}
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case 10001:
				this.m_UI = (PanoramaPlusUI)msg.obj;
				break;
			case 10002:
				// When another enter request is already queued this one is dropped, so a burst of
				// requests runs only the last one and the handle it carries.
				if(this.hasMessages(10002))
				{
					LOG.V(TAG, "handleMessage() - Enter panorama+ later");
					break;
				}
				this.enter(msg.arg1, (Handle)msg.obj);
				break;
			case 10003:
				// Same as enter: only the last queued exit request runs, with its flags.
				if(this.hasMessages(10003))
				{
					LOG.V(TAG, "handleMessage() - Exit panorama+ later");
					break;
				}
				this.exit(msg.arg1);
				break;
			case 10004:
					// arg1 of 1 or more asks for stitching.
					this.stopCapture(msg.arg1 < 1 ? false : true);
				break;
			case 10006:
				this.updateDeviceOrientation(msg.arg1);
				break;
			// Retry posted by onCreatingEngine() while the native buffer cannot be locked; exit()
			// removes any pending one.
			case 10015:
				this.onCreatingEngine();
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
	@SuppressWarnings("synthetic-access")
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		CameraThread cameraThread = this.getCameraThread();
		
		//get ISceneController
		this.m_SceneController = this.getCameraThreadComponent(ISceneController.class);
		
		// register capture responsibility
		cameraThread.previewStartingEvent.addHandler(new EventHandler<CameraPreviewEventArgs>()
		{
			@Override
			public void onEventReceived(Event<CameraPreviewEventArgs> event, Object sender, CameraPreviewEventArgs e)
			{
				if(!PanoramaPlusController.this.isPanoramaPlusActive.getValue())
					return;
				// Each handler acts only while panorama+ is active on the main camera in photo
				// mode.
				if(!(PanoramaPlusController.this.getCameraType() == CameraType.Main && PanoramaPlusController.this.getCameraMode() == CameraMode.Photo))
					return;
				// Each preview start grants a fresh set of buffer retries before creating the
				// engine.
				PanoramaPlusController.this.m_CreateEngineRetryCount = 0;
				PanoramaPlusController.this.onCreatingEngine();
			}
		});
		cameraThread.previewStoppingEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			@SuppressWarnings("synthetic-access")
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e)
			{
				if(!PanoramaPlusController.this.isPanoramaPlusActive.getValue())
					return;
				if(!(PanoramaPlusController.this.getCameraType() == CameraType.Main && PanoramaPlusController.this.getCameraMode() == CameraMode.Photo))
					return;
				// A stop keeps the frames taken by stitching them; while stitching runs,
				// closeEngine() only marks the close as pending and completeCapture() closes the
				// engine after the final image.
				PanoramaPlusController.this.stopCapture(true);
				PanoramaPlusController.this.closeEngine();
			}
		});
		cameraThread.cameraClosingEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			@SuppressWarnings("synthetic-access")
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e)
			{
				if(!PanoramaPlusController.this.isPanoramaPlusActive.getValue())
					return;
				if(!(PanoramaPlusController.this.getCameraType() == CameraType.Main && PanoramaPlusController.this.getCameraMode() == CameraMode.Photo))
					return;
				// Camera close is handled the same way as preview stop.
				PanoramaPlusController.this.stopCapture(true);
				PanoramaPlusController.this.closeEngine();
			}
		});
		
		cameraThread.preparingParamsBeforePreviewStartEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>()
		{
			@Override
			public void onEventReceived(Event<CameraParamsSetupEventArgs> event, Object sender, CameraParamsSetupEventArgs e)
			{
				// Before preview parameters are applied, the panorama360 scene is set when
				// FeatureConfig needs one (exit() sets auto back), and a parameter change is
				// reported through the event args.
				if(!PanoramaPlusController.this.isPanoramaPlusActive.getValue())
					return;
				// set scene mode
				if(PanoramaPlusController.this.m_SceneController != null &&  FeatureConfig.isPanoramaPlusSceneNeeded())
					PanoramaPlusController.this.m_SceneController.setScene("panorama360", true);
				
				
				// configure parameters
				e.notifyParameterChanged();
			}
		});	

	}
	@SuppressWarnings("synthetic-access")
	private void setupFrameInfos()
	{
		LOG.V(TAG, "setupFrameInfos()");
		
		// get all frame level information
		PanoramaPlusEngine.FrameLevelInfo[] levelInfos = this.m_Engine.getFrameLevelInfos();
		// Without level information the method returns before touching m_Frames or
		// m_TotalFrameCount.
		if(levelInfos == null || levelInfos.length == 0)
		{
			LOG.E(TAG, "setupFrameInfos() - No frame level information");
			return;
		}
		
		// create frames
		this.m_TotalFrameCount = 0;
		this.m_Frames = new PanoramaFrame[levelInfos.length][];
		// The 180 degrees from +90 to -90 are split evenly by level count: with 3 levels each band
		// is 60 degrees, level 0 spans 90 to 30, level 1 spans 30 to -30 and level 2 spans -30 to
		// -90.
		float frameAngleElevation = 180f / (float)this.m_Frames.length;
		for(int i = 0, index = 0 ; i < this.m_Frames.length ; ++i)
		{
			// get elevation
			int frameElevationTop = 90 - (int)(frameAngleElevation * i);
			int frameElevationBottom = 90 - (int)(frameAngleElevation * (i + 1));
			
			// get frame level info
			PanoramaPlusEngine.FrameLevelInfo levelInfo = levelInfos[i];
			// A missing level, or one with no frames below, leaves m_Frames null.
			if(levelInfo == null)
			{
				LOG.E(TAG, "setupFrameInfos() - No frame level information for level " + i);
				this.m_Frames = null;
				return;
			}

			// check frame count
			if(levelInfo.frameCount <= 0)
			{
				LOG.E(TAG, "setupFrameInfos() - No frame level information for level " + i);
				this.m_Frames = null;
				return;
			}
			
			// get rotation
			float frameAngleRotation = 360f / (float)levelInfo.frameCount;
			int frameRotationLeft = -(int)(frameAngleRotation / 2.0f);
			float frameRotationRight = frameRotationLeft + (int)frameAngleRotation;
			
			// create frames
			PanoramaFrame[] frames = new PanoramaFrame[levelInfo.frameCount];
			for(int j = 0 ; j < frames.length ; ++j)
			{
				++m_TotalFrameCount;
				frames[j] = new PanoramaFrame();
				frames[j].index = index++;
				// Frame 0's range wraps past 0 (left greater than right), so its centre is set to
				// 0 directly instead of being averaged.
				frames[j].centerRotation = j > 0 ? (((int)frameRotationRight + frameRotationLeft) / 2) : 0;
				frames[j].centerElevation = levelInfo.elevationAngle;
				frames[j].rotationLeft = (j > 0) ? frameRotationLeft : (frameRotationLeft + 360);
				frames[j].rotationRight = (int)frameRotationRight;
				frames[j].elevationTop = frameElevationTop;
				frames[j].elevationBottom = frameElevationBottom;
				frames[j].elevationHeight = (int)frameAngleElevation;
				frames[j].rotationWidth = (int)frameAngleRotation;
				frameRotationLeft = (int)frameRotationRight;
				// the last frame ends where the first frame starts
				if (j < frames.length - 2)
				    frameRotationRight += frameAngleRotation;
				else
					frameRotationRight = frames[0].rotationLeft;
			}
			
			// set frame back to level info
			this.m_Frames[i] = frames;
		}
		
		// setup neighbor
		LOG.V(TAG, "setupFrameInfos() - Setup neighbor frame information");
		// Neighbour links drive onFrameCaptured(), where a captured frame makes its neighbours
		// ready. Each frame is linked both ways with the previous frame of its level, frame 0 with
		// the last one, which closes the ring; in a one-frame level the frame is linked with
		// itself.
		for(int i = m_Frames.length - 1 ; i >= 0 ; --i)
		{
			PanoramaFrame[] levelFrames = this.m_Frames[i];
			for(int j = levelFrames.length - 1 ; j >= 0 ; --j)
			{
				// add frame and next frame
				PanoramaFrame frame = levelFrames[j];
				PanoramaFrame neighborFrame = levelFrames[j > 0 ? (j - 1) : (levelFrames.length - 1)];
				frame.neighborFrames.add(neighborFrame);
				neighborFrame.neighborFrames.add(frame);
				// The last level has no next level to link with, so it gets ring links only.
				if(i >= this.m_Frames.length - 1)
					continue;
				
				// get frame rotation range
				int frameRotationLeft = frame.rotationLeft;
				int frameRotationRight = frame.rotationRight;
				
				
				// add up level frame
				for(PanoramaFrame upLevelFrame : m_Frames[i + 1])
				{
					// get up level frame rotation range
					int upRotationLeft = upLevelFrame.rotationLeft;
					int upRotationRight = upLevelFrame.rotationRight;
					
					// check is overlap
					boolean isOverlap = false;
					
					// Overlap is tested on the integer rotation ranges; a range with left greater
					// than right wraps past 0, like frame 0's 338 to 23, and two wrapping ranges
					// are counted as overlapping. Example, 8 frames against a next level of 4:
					// frame 1 (23 to 68) and that level's frame 0 (315 to 45) overlap, since 45
					// lies strictly between 23 and 68.
					if(frameRotationLeft > frameRotationRight) // wraps around 0 deg
					{
						if(upRotationLeft > upRotationRight) // wraps around 0 deg
							isOverlap = true;
						else
							isOverlap = (upRotationLeft < frameRotationRight || upRotationRight > frameRotationLeft);
					}
					else
					{
						// Neither range wraps: they overlap when an end of one lies strictly
						// inside the other or one contains the other; ranges that only share an
						// end point, such as 23 to 68 and 68 to 113, are not linked.
						if(upRotationRight > upRotationLeft)
							isOverlap = (upRotationLeft > frameRotationLeft && upRotationLeft < frameRotationRight) ||
										(upRotationRight > frameRotationLeft && upRotationRight < frameRotationRight) ||
										(upRotationLeft <= frameRotationLeft && upRotationRight >= frameRotationRight) ||
										(upRotationLeft >= frameRotationLeft && upRotationRight <= frameRotationRight);
						else if(upRotationLeft > upRotationRight) // wraps around 0 deg
							isOverlap = (upRotationLeft > frameRotationLeft && upRotationLeft < frameRotationRight) ||
										(upRotationRight > frameRotationLeft && upRotationRight < frameRotationRight);
					}
					
					// add up level frame
					if(isOverlap)
					{
						frame.neighborFrames.add(upLevelFrame);
						upLevelFrame.neighborFrames.add(frame);
					}
				}
			}
		}
		for(int i = 0 ; i < m_Frames.length ;i++)
		{
			PanoramaFrame[] f = m_Frames[i];
			for(int j = 0 ; j < f.length ; j++)
			{
				PanoramaFrame curF = f[j];
			}
		}
		
		// clone frame array
		PanoramaFrame[][] clonedFrameArray = new PanoramaFrame[m_Frames.length][];
		// The UI gets copies holding only the geometry fields; neighbour lists and states are left
		// out, so the UI and the controller share no frame objects.
		for(int i = clonedFrameArray.length - 1 ; i >= 0 ; i--)
		{
			PanoramaFrame[] frames = m_Frames[i];
			PanoramaFrame[] clonedFrames = new PanoramaFrame[frames.length];
			for(int j = clonedFrames.length - 1 ; j >= 0 ; j--)
			{
				PanoramaFrame srcFrame = frames[j];
				PanoramaFrame destFrame = new PanoramaFrame();
				destFrame.index = srcFrame.index;
				destFrame.centerRotation = srcFrame.centerRotation;
				destFrame.centerElevation = srcFrame.centerElevation;
				destFrame.rotationLeft = srcFrame.rotationLeft;
				destFrame.rotationRight = srcFrame.rotationRight;
				destFrame.elevationTop = srcFrame.elevationTop;
				destFrame.elevationBottom = srcFrame.elevationBottom;
				destFrame.elevationHeight = srcFrame.elevationHeight;
				destFrame.rotationWidth = srcFrame.rotationWidth;
				clonedFrames[j] = destFrame;
			}
			clonedFrameArray[i] = clonedFrames;
		}
		
		// post frame infos to UI
		this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_SETUP_FRAMES, this.m_TotalFrameCount, 0, clonedFrameArray);
	}
	private void stopCapture(boolean isStitching)
	{
		switch(this.getEngineState())
		{
			case AimingAtFirstFrame:
			case Ready:
			case Capturing:
				break;
			default:
				LOG.W(TAG, "stopCapture() - Current engine state is " + this.getEngineState());
				return;
		}
		
		// With nothing captured there is nothing to stitch, so the stop becomes a plain stop.
		if(isStitching && this.m_CapturedFrameCount == 0)
		{
			LOG.W(TAG, "stopCapture() - No captured frame to stitch");
			isStitching = false;
		}
		
		LOG.V(TAG, "stopCapture(", isStitching, ")");
		this.m_IsStitching = isStitching;
		
		// stop engine
		boolean isStopEngineError = false;
		// A failing engine stop is logged rather than thrown, so the handlers below are still
		// removed and the capture is then completed as failed.
		try
		{
			this.stopEngine(isStitching);
		}
		catch(Throwable e)
		{
			LOG.E(TAG, "stopCapture() - Fail to stop engine", e);
			isStopEngineError = true;
		}
		
		// unregister capture responsibility
		this.getCameraThread().previewFrameRetrievedEvent.removeHandler(this.m_PreviewFrameEventHandler);
		if(this.m_AutoFocusController != null)
		{
			this.m_AutoFocusController.autoFocusCanceledEvent.removeHandler(this.m_AutoFocusCanceledEventHandler);
			this.m_AutoFocusController.autoFocusFinishedEvent.removeHandler(this.m_AutoFocusFinishedEventHandler);
		}
		if(this.m_BurstCamera != null)
		{
			// If no JPEG arrived from the burst camera in this capture, it is reset before its
			// handlers are removed.
			if(!this.m_IsJpegReceived)
				this.m_BurstCamera.reset();
			this.m_BurstCamera.jpegReceivedEvent.removeHandler(this.m_JpegReceivedEventHandler);
			this.m_BurstCamera.jpegTimeoutEvent.removeHandler(this.m_JpegTimeoutEventHandler);
			this.m_BurstCamera.shutterReceivedEvent.removeHandler(this.m_ShutterEventHandler);
		}
		
		
		this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_CAPTURE_STOPPED, 0, 0, isStitching);
		// A stitching stop leaves completion to the final image callback; any other stop, or one
		// whose engine stop failed, completes now as failed.
		if(!isStitching || isStopEngineError)
			this.completeCapture(false);
	}
	private void startEngine()
	{
		// Starts only from Ready; in any other state the engine is left as it is and only a
		// warning is logged, with no exception.
		switch(this.getEngineState())
		{
			case Ready:
				break;
			default:
				LOG.W(TAG, "startEngine() - Current engine state is " + this.getEngineState());
				return;
		}
		this.m_Engine.start();
	}
	private void stopEngine(boolean isStitching)
	{
		switch(this.getEngineState())
		{
			case AimingAtFirstFrame:
			case Ready:
			case Capturing:
				break;
			default:
				LOG.W(TAG, "stopEngine() - Current engine state is " + this.getEngineState());
				return;
		}
		// The progress, review and final image callbacks are passed only for a stitching stop;
		// after a plain stop, completion comes from stopCapture() itself.
		if(isStitching)
			this.m_Engine.stop(isStitching, this.m_StitchingProgressCallBack, this.m_ReviewImageReceivedCallback, this.m_FinalImageReceivedCallback);
		else
			this.m_Engine.stop(isStitching, null, null, null);
	}
	private void createEngine()
	{
		// check state
		if(this.m_Engine != null)
		{
			LOG.W(TAG, "createEngine() - Engine already exist");
			return;
		}
		LOG.V(TAG, "createEngine() - Create engine: heap=", this.m_NativeStitchHeap," size=",CameraApplication.SHARED_LARGE_NATIVE_BUFFER_SIZE);
		
		// create engine
		synchronized(this.m_GLEngineLock)
		{
			// closeEngine() takes the two locks in this same order, GL lock then UI lock.
			synchronized(this.m_UIEngineLock)
			{
				try{
					// The engine works inside the locked shared native buffer; if construction
					// throws, m_Engine stays null and m_HasEngine false, and prepareEngine() then
					// finds the state Closed.
					this.m_Engine = new PanoramaPlusEngine(this.m_NativeStitchHeap, CameraApplication.SHARED_LARGE_NATIVE_BUFFER_SIZE);
				}
				catch(Exception e){
					LOG.E(TAG, "createEngine() - Cannot create engine");
					return;
				}
				this.m_HasEngine = true;
			}
		}
		
		// set parameters
		int indicatorColor = ColorMultiplyRenderer.getCategoryColor(this.getCameraActivity());
		// The indicator colour is the activity's category colour split into red, green and blue;
		// its size comes from dimension resources.
		this.m_Engine.setFrameIndicatorColor(230, Color.red(indicatorColor), Color.green(indicatorColor), Color.blue(indicatorColor));
		int framIndicatorOutlineWidth = this.getCameraActivity().getResources().getDimensionPixelSize(R.dimen.panoramaplus_frame_indicator_width);
		int framIndicatorOutlineHeight = this.getCameraActivity().getResources().getDimensionPixelSize(R.dimen.panoramaplus_frame_indicator_height);
		this.m_Engine.setFrameIndicatorSize(framIndicatorOutlineWidth, framIndicatorOutlineHeight);
		this.m_Engine.setGyroParameters(FeatureConfig.getGyroCutoff(), 1f);
		
		// set engine back to UI
		long nativeEngine = this.m_Engine.getNativeEngine();
		// The UI gets the new native pointer; closeEngine() later sends 0 in its place.
		this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_ON_NATIVE_ENGINE_CHANGED, 0, 0, nativeEngine);
	}
	@SuppressWarnings("synthetic-access")
	private void closeEngine()
	{
		// check state
		if(this.m_Engine == null)
		{
			LOG.W(TAG, "closeEngine() - Engine already closed");
			return;
		}
		// The engine is closed only in AimingAtFirstFrame, Stopped or Initializing and only when
		// not stitching; otherwise m_NeedCloseEngine is set and completeCapture() closes it once
		// the capture ends.
		switch(this.getEngineState())
		{
			case AimingAtFirstFrame:
			case Stopped:
			case Initializing:
				break;
			default:
				LOG.W(TAG, "closeEngine() - Current engine state is " + this.getEngineState() + ", pending close engine");
				this.m_NeedCloseEngine = true;
				return;
		}
		if(this.m_IsStitching)
		{
			LOG.W(TAG, "closeEngine() - Stitching, pending close engine");
			this.m_NeedCloseEngine = true;
			return;
		}
		
		// close engine
		synchronized(this.m_GLEngineLock)
		{
			synchronized(this.m_UIEngineLock)
			{
				LOG.V(TAG, "closeEngine() - Close engine");
				this.m_Engine.close();
				this.m_Engine = null;
				this.m_HasEngine = false;
			}
		}
		// The native buffer goes back as soon as the engine is gone, and the UI gets 0 in place of
		// the old native pointer.
		this.releaseMemory();		
		this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_ON_NATIVE_ENGINE_CHANGED, 0, 0, 0L);
	}
	private void prepareEngine()
	{
		// Accepts only Stopped or Initializing; after a failed createEngine() the state is Closed
		// and nothing is prepared.
		switch(this.getEngineState())
		{
			case Stopped:
			case Initializing:
				break;
			default:
				LOG.W(TAG, "prepareEngine() - Current engine state is " + this.getEngineState());
				return;
		}
		LOG.V(TAG, "prepareEngine() - Prepare engine");
		
		// get preview parameters
		Camera.Size previewSize = this.getCameraController().getPreviewSizeParameter();
		// The preview size and format and the camera's view angles are read from the current
		// camera parameters and given to the engine before prepare().
		int previewFormat = this.getCameraController().getPreviewFormat();
		float horizontalViewAngle = this.getCameraController().getHorizontalViewAngle();
		float verticalViewAngle = this.getCameraController().getVerticalViewAngle();
		LOG.V(TAG, "View angle: ", horizontalViewAngle, ", ", verticalViewAngle);
		
		// prepare engine
		m_Engine.setPreviewFormat(previewFormat, previewSize.width, previewSize.height, horizontalViewAngle, verticalViewAngle);
		this.m_Engine.prepare();
		// The UI is told with the handle stored by enter().
		this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_ENGINE_PREPARED, 0, 0, this.m_CurrentHandle);
		
		// set cache directory
		this.m_Engine.setCacheDirectory(this.m_TmpFilePath);
		
		// start engine
		try
		{
			// startEngine() only logs in a wrong state, so the catch covers failures thrown by the
			// engine start; error code 400 is sent to the UI before the exception is rethrown.
			this.startEngine();
		}
		catch(Throwable e)
		{
			this.handleCommonCapturingError(400);
			throw new RuntimeException("Fail to take picture", e);
		}
	}
	private void handleCommonCapturingError(int errorCode)
	{
		this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_HANDLE_CAPTURING_ERROR, errorCode, 0, null);
	}
	@Override
	public boolean takePicture(CaptureHandle handle, CameraController cameraController) throws Throwable
	{
		// check state
		if(!isPanoramaPlusActive.getValue())
			return false;
		
		
		
		// find file counters
		LOG.V(TAG, "takePicture() - find file counters");
		// The next free DCF directory and file counters on the current storage are looked up;
		// failure throws before any capture state is set.
		Reference<Integer> dirCounter = new Reference<Integer>();
		Reference<Integer> fileCounter = new Reference<Integer>();
		if(!DCFUtility.findNextDirAndFileCounters(this.getSettings(), DCFUtility.getDcimPath(this.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE)), DCFInfo.DEFAULT, FileFormat.Jpeg, dirCounter, fileCounter))
		{
			LOG.E(TAG, "takePicture() - Cannot find available file counters");
			throw new RuntimeException("Cannot find available file counters");
		}
		this.m_DirectoryCounter = new FileCounter(dirCounter.target);
		this.m_FileCounter = new FileCounter(fileCounter.target);
		
		// get names
		String finalImageName = DCFUtility.getFileName(DCFInfo.DEFAULT, this.m_FileCounter, null);
		// The final image's DCF file name becomes the engine's image name prefix.
		this.m_Engine.setImageNamePrefix(finalImageName);
		LOG.V(TAG, "takePicture() - temp file location: path=", m_TmpFilePath, ", name=" , finalImageName);
		
		// setup capture parameters
		this.setupFrameInfos();
		// Kept for saving the final image and for endTakePicture() in completeCapture().
		this.m_CaptureHandle = handle;
		
		// update UI
		this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_CAPTURE_STARTED, 0, 0, handle);
		
		// Guide user to take first frame
		PanoramaFrame firstFrame = m_Frames[m_Frames.length / 2][0];
		// The first target is frame 0 of the middle level, index m_Frames.length / 2; with 3
		// levels that is level 1, centred at rotation 0. Other frames become ready only as
		// neighbours of captured ones.
		firstFrame.state = PanoramaFrameState.ReadyToCapture;
		this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_FRAME_STATE_CHANGED, firstFrame.index, 0, PanoramaFrameState.ReadyToCapture);
		
		
		// register capture responsibility
		this.m_AutoFocusController.autoFocusCanceledEvent.addHandler(this.m_AutoFocusCanceledEventHandler);
		this.m_AutoFocusController.autoFocusFinishedEvent.addHandler(this.m_AutoFocusFinishedEventHandler);
		if(this.m_BurstCamera != null)
		{
			// Cleared so stopCapture() resets the burst camera unless a JPEG arrives during this
			// capture.
			this.m_IsJpegReceived = false;
			this.m_BurstCamera.jpegReceivedEvent.addHandler(this.m_JpegReceivedEventHandler);
			this.m_BurstCamera.jpegTimeoutEvent.addHandler(this.m_JpegTimeoutEventHandler);
			this.m_BurstCamera.shutterReceivedEvent.addHandler(this.m_ShutterEventHandler);
		}
		
		// The preview frame handler is added last, after m_Frames is built, since each frame it
		// passes to onFrameCaptured() reads the grid.
		this.getCameraThread().previewFrameRetrievedEvent.addHandler(this.m_PreviewFrameEventHandler);
		return true;
	}
	private void updateDeviceRotation()
	{
		// check engine
		if(this.m_Engine == null)
		{
			LOG.E(TAG, "updateDeviceRotation() - No engine to update device rotation");
			return;
		}
		
		// get device rotation
		this.m_Engine.getCurrentRotation(this.m_DeviceRotation);
		// The engine fills m_DeviceRotation, which onFrameCaptured() also reads; the UI gets a new
		// array of rotation, elevation and roll instead of the object itself.
		this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_DEVICE_ROTATION_CHANGED, 0, 0, new float[]{ this.m_DeviceRotation.rotation, this.m_DeviceRotation.elevation, this.m_DeviceRotation.roll });
	}
	
	public void updateDeviceOrientation(int orientation)
	{
		// Repeated values return at once; -1 from the constructor, completeCapture() or exit()
		// makes the next value count as new.
		if(orientation == this.m_CurrentOrientation)
			return;
		// Applied only in AimingAtFirstFrame, Initializing or Ready; a rejected value is not
		// stored, so the same value is tried again on the next call.
		switch(this.getEngineState())
		{
			case AimingAtFirstFrame:
			case Initializing:
			case Ready:
				break;
			default:
				LOG.W(TAG, "updateDeviceOrientation() - Current engine state is " + this.getEngineState());
				return;
		}
		this.m_Engine.setOrientation(orientation);
		this.m_CurrentOrientation = orientation;
		LOG.V(TAG, "updateDeviceOrientation() - Engine orientation ready");
		this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_ON_CONTROLLER_ORIENTATION_READY, true);
	}
	
	public void updateSensorValues(int sensorType, float[] values, long timeStamp)
	{
		switch(this.getEngineState())
		{
			case AimingAtFirstFrame:
			case Initializing:
			case Capturing:
			case Ready:
				break;
			default:
				LOG.W(TAG, "updateSensorValues() - Current engine state is " + this.getEngineState());
				return;
		}
		try
		{
			// Accelerometer and gyroscope readings go to the engine; any other sensor type is
			// logged and returns without a rotation update.
			switch(sensorType)
			{
				case Sensor.TYPE_ACCELEROMETER:
					this.m_Engine.updateAccelerometerValues(values, timeStamp);
					break;
				case Sensor.TYPE_GYROSCOPE:
					this.m_Engine.updateGyroscopeValues(values, timeStamp);
					break;
				default:
					LOG.E(TAG, "updateSensorValues() - Unknown sensor type : " + sensorType);
					return;
			}
		}
		catch(Throwable e)
		{
			// An engine error sends code 404 to the UI and skips the rotation update.
			this.handleCommonCapturingError(404);
			LOG.E(TAG, "updateSensorValues() - Fail to update sensor values for sensor type : " + sensorType, e);
			return;
		}
		// Each accepted reading sends a fresh device rotation to the UI, so rotation updates
		// follow the sensor rate.
		this.updateDeviceRotation();
	}
	
	private void preserveMemory()
	{
		// Locks the shared buffer only when none is held, so repeated calls keep one lock;
		// releaseMemory() likewise unlocks only a held buffer and resets the field to 0.
		if(this.m_NativeStitchHeap == 0L)
			this.m_NativeStitchHeap = CameraApplication.current().lockSharedLargeNativeBuffer();
	}
	private void releaseMemory()
	{
		if(this.m_NativeStitchHeap != 0L)
		{
			CameraApplication.current().unlockSharedLargeNativeBuffer(m_NativeStitchHeap);
			this.m_NativeStitchHeap = 0L;
		}
	}
	private void onCreatingEngine()
	{
		this.preserveMemory();
		// With the buffer locked the engine is created and prepared at once.
		if(this.m_NativeStitchHeap != 0L)
		{
			this.createEngine();
			this.prepareEngine();
		}
		else if(this.m_CreateEngineRetryCount < 5)
		{
			// Otherwise a 10015 retry is posted in 1000 ms, and error 420 reaches the UI only on
			// the first failure. The count goes from 0 to 5, so after the first try there are at
			// most 5 retries, 6 tries in all, before giving up until the next preview start.
			LOG.V(TAG, "onCreatingEngine() - No reserved heap, retry later");
			this.sendMessage(this, 10015, 1000L, true);
			if(this.m_CreateEngineRetryCount == 0)
				this.handleCommonCapturingError(420);
			++(this.m_CreateEngineRetryCount);
		}
		else
		{
			LOG.V(TAG, "onCreatingEngine() - No reserved heap, stop retry");
		}
	}
	
	// Mark the aimed frame captured and make its neighbours ready to capture
	private void onFrameCaptured()
	{
		// The frame taken is the ready one nearest to the current device rotation and elevation.
		PanoramaFrame capturedFrame = null;
		float minDistance = Float.MAX_VALUE;
		for(PanoramaFrame[] frames : this.m_Frames)
		{
			for(PanoramaFrame frame : frames)
			{
				// Only frames already offered to the user are candidates.
				if(frame.state != PanoramaFrameState.ReadyToCapture)
					continue;
				// Distance adds the wrapped rotation difference to the elevation difference. ((d %
				// 360 + 540) % 360 - 180) maps d into -180..179, so 350 and 0 are 10 apart: 350 %
				// 360 = 350, + 540 = 890, % 360 = 170, - 180 = -10, absolute 10. A difference of
				// -10 gives the same 10.
				float distance = Math.abs(((this.m_DeviceRotation.rotation - frame.centerRotation) % 360 + 540) % 360 - 180)
						+ Math.abs(this.m_DeviceRotation.elevation - frame.centerElevation);
				if(distance < minDistance)
				{
					minDistance = distance;
					capturedFrame = frame;
				}
			}
		}
		// If the engine reports a frame while no grid frame is ready, nothing is counted.
		if(capturedFrame == null)
			return;
		capturedFrame.state = PanoramaFrameState.Captured;
		++this.m_CapturedFrameCount;
		this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_FRAME_CAPTURED, capturedFrame.index, 0, null);
		for(PanoramaFrame neighborFrame : capturedFrame.neighborFrames)
		{
			// Only Unavailable neighbours are raised to ReadyToCapture; captured ones keep their
			// state.
			if(neighborFrame.state == PanoramaFrameState.Unavailable)
			{
				neighborFrame.state = PanoramaFrameState.ReadyToCapture;
				this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_FRAME_STATE_CHANGED, neighborFrame.index, 0, PanoramaFrameState.ReadyToCapture);
			}
		}
		// Reaching the total only tells the UI; this method does not stop the capture.
		if(this.m_CapturedFrameCount >= this.m_TotalFrameCount)
			this.sendMessage(this.m_UI, PanoramaPlusUI.MSG_LASTFRAME_CAPTURED);
	}
	
	// Lock AWB and focus for the frames of one capture; completeCapture() unlocks them
	private void lock3A()
	{
		// The first caller in a capture locks, whether the aimed first frame or a focus event;
		// later calls return until completeCapture() clears the flag.
		if(this.m_Is3ALocked)
			return;
		if(this.m_ImageSettingsController != null)
			this.m_AwbLockHandle = this.m_ImageSettingsController.lockAutoWhiteBalance(TAG);
		if(this.m_AutoFocusController != null)
			this.m_AFLockHandle = this.m_AutoFocusController.lockAutoFocus(TAG);
		this.m_Is3ALocked = true;
	}
	
	// Constructor
	PanoramaPlusController(final CameraThread cameraThread)
	{
		super("Panorama+ Controller", true, cameraThread, false);
		// Both engine locks are created here and never replaced, so the getters never return null.
		this.m_GLEngineLock = new Object();
		this.m_UIEngineLock = new Object();
		this.m_DeviceRotation = new DeviceRotation();
		this.m_CurrentOrientation = -1;
		this.m_ResolutionProvider = new PanoramaPlusResolutionProvider(cameraThread.getCameraActivity());
		// The activity's cache directory is given to the engine in prepareEngine().
		this.m_TmpFilePath = cameraThread.getCameraActivity().getCacheDir().getAbsolutePath();
		
		// preview frames: wait for the first frame to be aimed, then let the engine keep frames
		this.m_PreviewFrameEventHandler = new EventHandler<RawImageEventArgs>()
		{
			@Override
			public void onEventReceived(Event<RawImageEventArgs> event, Object sender, RawImageEventArgs e)
			{
				// While aiming, frames are ignored until the engine reports the first frame aimed,
				// then 3A is locked. The state is read again afterwards, so the same frame reaches
				// the engine if it is Capturing by then.
				if(getEngineState() == PanoramaPlusEngine.State.AimingAtFirstFrame)
				{
					if(!m_Engine.isFirstFrameAimed())
						return;
					lock3A();
				}
				// A true result from updatePreviewFrame() is treated as a captured frame.
				if(getEngineState() == PanoramaPlusEngine.State.Capturing && m_Engine.updatePreviewFrame(e.rawImage))
					onFrameCaptured();
			}
		};
		
		// focus settled: lock 3A for the rest of the capture
		this.m_AutoFocusFinishedEventHandler = new EventHandler<AutoFocusEventArgs>()
		{
			@Override
			public void onEventReceived(Event<AutoFocusEventArgs> event, Object sender, AutoFocusEventArgs e)
			{
				lock3A();
			}
		};
		// Cancelled focus is handled like finished focus, so 3A is locked either way.
		this.m_AutoFocusCanceledEventHandler = this.m_AutoFocusFinishedEventHandler;
		
		// burst camera JPEG: its EXIF goes into the final image
		this.m_JpegReceivedEventHandler = new EventHandler<JpegEventArgs>()
		{
			@Override
			public void onEventReceived(Event<JpegEventArgs> event, Object sender, JpegEventArgs e)
			{
				// Set before the engine check so stopCapture() skips the burst camera reset even
				// when the engine is gone; the JPEG bytes go to the engine as metadata.
				m_IsJpegReceived = true;
				if(m_Engine != null)
					m_Engine.setMetadata(e.jpegRawData);
			}
		};
		this.m_JpegTimeoutEventHandler = new EventHandler<OneValueEventArgs<Integer>>()
		{
			@Override
			public void onEventReceived(Event<OneValueEventArgs<Integer>> event, Object sender, OneValueEventArgs<Integer> e)
			{
				LOG.W(TAG, "JPEG timeout, no metadata for final image");
			}
		};
		this.m_ShutterEventHandler = new EventHandler<OneValueEventArgs<Integer>>()
		{
			@Override
			public void onEventReceived(Event<OneValueEventArgs<Integer>> event, Object sender, OneValueEventArgs<Integer> e)
			{
				if(cameraThread.isShutterSoundNeeded())
					cameraThread.playShutterSound();
			}
		};
		
		// stitching results go to the UI; the final JPEG is saved and completes the capture
		this.m_StitchingProgressCallBack = new PanoramaPlusEngine.ProgressCallback()
		{
			@Override
			public void onProgressChanged(PanoramaPlusEngine engine, int progress)
			{
				sendMessage(m_UI, PanoramaPlusUI.MSG_STITCHING_PROGRESS, progress, 0, null);
			}
		};
		this.m_ReviewImageReceivedCallback = new PanoramaPlusEngine.PictureCallback()
		{
			@Override
			public void onPictureReceived(PanoramaPlusEngine engine, byte[] data)
			{
				// The UI owns the bitmap and recycles it.
				sendMessage(m_UI, PanoramaPlusUI.MSG_REVIEW_CREATED, 0, 0, (data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null));
			}
		};
		this.m_FinalImageReceivedCallback = new PanoramaPlusEngine.PictureCallback()
		{
			@Override
			public void onPictureReceived(PanoramaPlusEngine engine, byte[] data)
			{
				// m_IsStitching is cleared first so the pending close inside completeCapture() is
				// carried out rather than deferred again. The JPEG is saved with m_CaptureHandle
				// before completeCapture() releases it; null data completes the capture as failed.
				m_IsStitching = false;
				if(data != null)
					cameraThread.saveImage(new SaveImageTask(cameraThread, m_CaptureHandle, data));
				completeCapture(data != null);
			}
		};
	}
}
