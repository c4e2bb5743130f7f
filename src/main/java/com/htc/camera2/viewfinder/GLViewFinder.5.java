package com.htc.camera2.viewfinder;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.LOG;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.R;
import com.htc.camera2.Resolution;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureModeChangeEventArgs;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.filter.ICameraPreviewFilterManager;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import com.htc.camera2.ui.IViewfinder;

/**
 * Represents a viewfinder with OpenGL ES support.
 */
final class GLViewFinder extends CameraComponent implements ICameraPreviewFilterManager, ICameraPreviewOverlay, IOpenGLViewfinder, ISurfaceHolderViewfinder
{
	// Preview rendering mode.
	private enum PreviewRenderingMode
	{
		DirectOutput,
		OpenGL
	}


	// Static fields.
	private static final PreviewRenderingPolicy PREVIEW_RENDERING_POLICY = FeatureTable.current().getEnum(FeatureTable.CAMERA_PREVIEW_RENDERING_POLICY, PreviewRenderingPolicy.class, FeatureTable.DefaultValues.CAMERA_PREVIEW_RENDERING_POLICY);

	// Private fields.
	private int mDefaultPreviewCoverAlpha;
	private int m_PreviewFrameDropCount;
	private CloseableHandle m_ScreenSavePreviewSuspendHandle;
	private CloseableHandle m_PreviewCoverForCameraModeChangeHandle;
	private CloseableHandle m_PreviewCoverForModeChangeHandle;
	private CloseableHandle m_TempPreviewCoverHandle;
	private SurfaceView m_DirectOutputSurfaceView;
	private TextureView m_DirectOutputTextureView;
	private boolean m_IsChangingCaptureMode;
	private boolean m_IsDirectOutputSurfaceAvailable;
	private ExternalOESTexture m_PreviewTextureInUIThread;
	private boolean m_IsGLRenderingEnabled = true;
	/**
	 * Volatile so that reads on other threads see the latest mode. The mode can change after
	 * initialization.
	 */
	private volatile PreviewRenderingMode m_PreviewRenderingMode = PreviewRenderingMode.OpenGL;
	private Size m_SurfaceViewSize = new Size(0, 0);
	private volatile boolean m_IsSwitchingPreviewSurface;
	private volatile boolean m_IsShowingPreviewFlipAnimation = false;
	/**
	 * Guards the flip-animation flag and changes to PROPERTY_IS_PREVIEW_RESOURCE_READY made while
	 * pausing or resuming.
	 */
	private final Object m_PreviewResourcesLock;
	private Runnable mRenderScriptCreator;
	private boolean mCaptureModeChanged;
	private boolean mCameraModeChanged;
	private boolean mIsDefaultTransparentPreviewCoverExcepted;
	private int m16x9PreviewPaddingLeft;
	private int m4x3PreviewPaddingLeft;
	private int m1x1PreviewPaddingLeft;
	private int mMmsPreviewPaddingLeft;

	// Internal fields.
	IOpenGLContext m_OpenGLContext;

	// Runnables.
	private final Runnable m_StartReceivingPostviewRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			m_CanReceivePostview = true;
		}
	};
	private final Runnable m_CameraModeChangeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// If the preview has already started, its first frame has arrived, so there is nothing
			// to wait for.
			if (!getCameraThread().isPreviewStarted.getValue())
				startWaitingForFirstPreviewFrame();
		}
	};

	// Callbacks for SurfaceHolder destination.
	private ISurfaceHolderViewfinder.SurfaceHolderListener m_SurfaceHolderListener = null;

	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();

		// Get OpenGL ES context.
		this.m_OpenGLContext = this.getUIComponent(IOpenGLContext.class);
		// The GL context is required under every policy, so initialization fails without it.
		if (this.m_OpenGLContext == null)
		{
			LOG.E(TAG, "initializeOverride() - No IOpenGLContext interface");
			throw new RuntimeException("No IOpenGLContext interface");
		}

		ICaptureModeManager capture_mode_manager = this.getUIComponent(ICaptureModeManager.class);

		// Check preview rendering policy.
		switch (PREVIEW_RENDERING_POLICY)
		{
			case OPENGL:
				this.m_PreviewRenderingMode = PreviewRenderingMode.OpenGL;
				break;
			case OPENGL_EXCEPT_RECORDING:
				if (this.getCameraMode() != CameraMode.Video)
					this.m_PreviewRenderingMode = PreviewRenderingMode.OpenGL;
				else
					this.m_PreviewRenderingMode = PreviewRenderingMode.DirectOutput;
				break;
			default:
				this.m_PreviewRenderingMode = PreviewRenderingMode.DirectOutput;
				break;
		}
		if (this.m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput)
			m_PreviewFrameDropCount = 0;

		final HTCCamera camera_activity = this.getCameraActivity();

		// Create SurfaceView for direct output.
		if (PREVIEW_RENDERING_POLICY != PreviewRenderingPolicy.OPENGL)
		{
			LOG.V(TAG, "initializeOverride() - Create SurfaceView for direct output");
			ViewGroup base_layout = (ViewGroup) camera_activity.findViewById(R.id.view_finder);
			m_DirectOutputSurfaceView = new SurfaceView(camera_activity);
			if (PREVIEW_RENDERING_POLICY == PreviewRenderingPolicy.OPENGL_EXCEPT_RECORDING && this.getCameraMode() != CameraMode.Video)
				m_DirectOutputSurfaceView.setVisibility(View.GONE);
			// Index 0 places the surface first among the viewfinder's children, so it is drawn
			// beneath them.
			base_layout.addView(m_DirectOutputSurfaceView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// Create TextureView for direct output
		if (FeatureConfig.isEnabledCameraAPI2ForProMode())
		{
			LOG.V(TAG, "initializeOverride() - Create TextureView");
			m_DirectOutputTextureView = (TextureView)camera_activity.findViewById(R.id.texture_view);
			if (m_DirectOutputTextureView == null)
				LOG.V(TAG, "initializeOverride() - Create TextureView fail");
		}

		// Add SurfaceView callback
		if (this.m_DirectOutputSurfaceView != null)
		{
			SurfaceHolder surface_holder = this.m_DirectOutputSurfaceView.getHolder();
			surface_holder.addCallback(new SurfaceHolder.Callback()
			{
				@Override
				public void surfaceCreated(SurfaceHolder holder)
				{
					LOG.V(TAG, "SurfaceHolder.Callback - surfaceCreated()");
					onDirectOutputSurfaceCreated();

					// The external listener is optional and runs after the internal handling, so
					// it sees the updated state.
					if (m_SurfaceHolderListener != null)
					{
						m_SurfaceHolderListener.surfaceCreated();
					}
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
				{
					LOG.V(TAG, String.format("SurfaceHolder.Callback - surfaceChanged(), format: %d, width: %d, height: %d", format, width, height));
					// The size is stored before the listener is notified.
					m_SurfaceViewSize.width = width;
					m_SurfaceViewSize.height = height;

					if (m_SurfaceHolderListener != null)
					{
						m_SurfaceHolderListener.surfaceChanged(format, width, height);
					}
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder)
				{
					LOG.V(TAG, "SurfaceHolder.Callback - surfaceDestroyed()");
					onDirectOutputSurfaceDestroyed();

					if (m_SurfaceHolderListener != null)
					{
						m_SurfaceHolderListener.surfaceDestroyed();
					}
				}
			});
			surface_holder.setFormat(PixelFormat.TRANSLUCENT);
		}

		// GL rendering starts under the same conditions that chose PreviewRenderingMode.OpenGL
		// above. Keep both switches consistent. Other policies start nothing here.
		switch (PREVIEW_RENDERING_POLICY)
		{
			case OPENGL:
			{
				this.startRenderingDefaultSurface();
				this.setReadOnlyProperty(PROPERTY_IS_3D_PREVIEW_RENDERING, true);
				break;
			}
			case OPENGL_EXCEPT_RECORDING:
				if (this.getCameraMode() != CameraMode.Video)
				{
					this.startRenderingDefaultSurface();
					this.setReadOnlyProperty(PROPERTY_IS_3D_PREVIEW_RENDERING, true);
				}
				break;
		}

		camera_activity.addEventHandler(HTCCamera.EVENT_ACTIVATED, new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				startWaitingForFirstPreviewFrame();
				// Releases the suspend handle taken at deactivation, so rendering can resume.
				m_ScreenSavePreviewSuspendHandle = CloseableHandle.close(m_ScreenSavePreviewSuspendHandle);
			}
		});
		camera_activity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<EventArgs>()
				{
					@Override
					public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
					{
						// With reprocessable capture sessions, the surface refresh waits 100 ms
						// (message 10100) instead of recreating surfaces right away.
						if (FeatureConfig.isEnableReprocessableCaptureSessionIfSupported())
						{
							LOG.V(TAG, "onEventReceived() - receiver deactivated event, wait close camera to refresh surface view");
							sendMessage(GLViewFinder.this, 10100, 100L);
						}
						else
						{
							recreateSurfaces();
							// Takes a new suspend handle only when none is held, so repeated
							// deactivations do not stack handles.
							if (!CloseableHandle.isValid(m_ScreenSavePreviewSuspendHandle))
								m_ScreenSavePreviewSuspendHandle = disablePreviewRendering(0);
						}
					}
				});
		camera_activity.addEventHandler(HTCCamera.EVENT_PAUSING, new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				synchronized (m_PreviewResourcesLock)
				{
					m_IsShowingPreviewFlipAnimation = false;
					LOG.W(TAG, "onEventReceived() - Activity is pausing, make preview resource unavailable");
					setReadOnlyProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY, false);
				}
			}
		});
		camera_activity.addEventHandler(HTCCamera.EVENT_RESUMING, new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				// Resuming restores readiness only if the resources survived the pause. For GL
				// this means rendering is still enabled and the texture exists. For direct output
				// it means the surface is still available.
				switch (m_PreviewRenderingMode)
				{
					case OpenGL:
						if (m_IsGLRenderingEnabled && m_PreviewTextureInUIThread != null && !getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY))
						{
							LOG.W(TAG, "onEventReceived() - GL rendering is still enabled, make preview resource available");
							synchronized (m_PreviewResourcesLock)
							{
								setReadOnlyProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY, true);
							}
						}
						break;
					case DirectOutput:
						if (m_IsDirectOutputSurfaceAvailable && !getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY))
						{
							LOG.W(TAG, "onEventReceived() - Surface created before resuming activity, make preview resource available");
							setReadOnlyProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY, true);
						}
						break;
				}
			}
		});
		if (capture_mode_manager != null)
		{
			capture_mode_manager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGING, new EventHandler<CaptureModeChangeEventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<CaptureModeChangeEventArgs> key, CaptureModeChangeEventArgs e)
				{
					mCaptureModeChanged = true;
					mIsDefaultTransparentPreviewCoverExcepted = e.isDefaultTransparentPreviewCoverExcepted;
					m_IsChangingCaptureMode = true;
					// At most one cover per mode change, and only when the preview restarts. A
					// running flip animation takes the cover's place.
					if (!CloseableHandle.isValid(m_PreviewCoverForModeChangeHandle) && e.restartingPreview)
					{
						if (!m_IsShowingPreviewFlipAnimation)
						{
							m_PreviewCoverForModeChangeHandle = showPreviewCover(0);
						}
						else
						{
							LOG.V(TAG, "Event: CAPTURE_MODE_CHANGING - Show preview flip animation");
							m_PreviewCoverForModeChangeHandle = showPreviewFlipAnimation(0);
						}
					}
					// The camera-thread work is queued only after the cover has been requested.
					getCameraThread().invokeAsync(m_CaptureModeChangeStartRunnable);
				}
			});
			capture_mode_manager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGED, new EventHandler<EventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
				{
					Handler handler = getHandler();
					// The handler can be null. Front-of-queue delivery lets message 10070 run
					// before messages posted earlier.
					if (handler != null)
						handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 10070));
				}
			});
		}
		camera_activity.actionScreenState.addChangedCallback(new PropertyChangedCallback<UIState>()
		{
			@Override
			public void onPropertyChanged(Property<UIState> sender, PropertyChangedEventArgs<UIState> e)
			{
				if (e.newValue == UIState.Opening)
					onActionScreenOpening();
				else if (e.newValue == UIState.Closed)
					onActionScreenClosed();
			}
		});



		camera_activity.addPropertyChangedCallback(HTCCamera.PROPERTY_CONFIGURATION_ORIENTATION, new com.htc.camera2.base.PropertyChangedCallback<Integer>()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Integer> key, PropertyChangeEventArgs<Integer> e) {
				updateViewfinderBounds(null);
			}
		});

		camera_activity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
		{
			@Override
			public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
			{
				// During a preview surface switch in direct output, the mode change counts as the
				// first frame. Otherwise GL waits for a new first frame, unless a capture mode
				// change is in progress.
				if (m_IsSwitchingPreviewSurface)
				{
					if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput)
						onFirstPreviewFrameReceived();
				}
				else if (m_PreviewRenderingMode == PreviewRenderingMode.OpenGL && !m_IsChangingCaptureMode)
					startWaitingForFirstPreviewFrame();

				resetPreviewRenderingMode();

				// The rest of the camera-mode handling is skipped while a capture mode change is
				// in progress.
				if ( !m_IsChangingCaptureMode ) {

					if (getCameraThread() != null && getCameraThread().getComponentManager() != null) {
						ICaptureResolutionManager resolutionManager = getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);

						if (resolutionManager != null) {
							AspectRatio photoRatio = null;
							AspectRatio videoRatio = null;

							Resolution photoResolution = resolutionManager.photoResolution.getValue();
							if (photoResolution != null) {
								photoRatio = AspectRatio.getAspectRatio(photoResolution.getWidth(), photoResolution.getHeight());
							}

							Resolution videoResolution = resolutionManager.videoResolution.getValue();
							if (videoResolution != null) {
								videoRatio = AspectRatio.getAspectRatio(videoResolution.getWidth(), videoResolution.getHeight());
							}

							// When the photo and video ratios differ, the default transparent
							// cover is excepted. This includes the case where only one of them is
							// known.
							if (photoRatio != videoRatio)
								mIsDefaultTransparentPreviewCoverExcepted = true;
						}
					} else {
						LOG.E(TAG, "CameraThread ComponentManager is not ready");
					}

					mCameraModeChanged = true;
					if (!CloseableHandle.isValid(m_PreviewCoverForCameraModeChangeHandle)) {
						m_PreviewCoverForCameraModeChangeHandle = showPreviewCover(0);
					}

					// The runnable starts waiting for the first frame only if the preview has not
					// started yet.
					getCameraThread().invokeAsync(m_CameraModeChangeRunnable);
				}
			}
		});

		camera_activity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// Pausing cancels any surface switch and schedules recreation of the surfaces.
				// Message 10035 is dropped on every pause-state change.
				if (e.newValue)
					m_IsSwitchingPreviewSurface = false;

				if (e.newValue)
                    invokeAsync(m_RecreateSurfacesRunnable);

				removeMessages(10035);
			}
		});

		this.legacyTriggers.add(new Trigger(camera_activity.isPreviewStarted, true)
		{
			@Override
			protected void onEnter()
			{
				// Camera API V1 delays message 10036 by 300 ms. Other APIs send it at once.
				if (getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V1))
					sendMessage(GLViewFinder.this, 10036, 300L);
				else
					sendMessage(GLViewFinder.this, 10036);
			}
		});

		this.legacyTriggers.add(new Trigger(camera_activity.isResettingToDefault, true)
		{
			@Override
			protected void onEnter()
			{

				startRatioChangeAnimation(true);
			}
		});

		camera_activity.previewSize.addChangedCallback(new PropertyChangedCallback<Size>()
		{
			@Override
			public void onPropertyChanged(Property<Size> property, final PropertyChangedEventArgs<Size> e)
			{
				// Later size changes are applied 50 ms later and leave the temporary cover alone.
				// Only the first size (no old value) is applied immediately and closes that cover.
				if(e.oldValue!=null)
				{
					invokeAsync(new Runnable()
					{
						@Override
						public void run() {
							updateViewfinderBounds(e.newValue);
						}
					}, 50L);
					return;
				}

				LOG.V(TAG, "**--previewSize--**" + e.newValue);

				updateViewfinderBounds(e.newValue);

				if (m_TempPreviewCoverHandle != null)
				{
					m_TempPreviewCoverHandle= CloseableHandle.close(m_TempPreviewCoverHandle);
				}
			}
		});

		camera_activity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
			{
				switch (e.newValue)
				{
				// Only TakingPicture acts. Every other state is ignored.
				case TakingPicture:
				{
					getCameraThread().invokeAsync(m_StartReceivingPostviewRunnable);
					break;
				}
				default:
					break;
				}
			}
		});
		camera_activity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED, new com.htc.camera2.base.PropertyChangedCallback<Boolean>(){
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Boolean> key,	PropertyChangeEventArgs<Boolean> e) {
				if(e.newValue){
					mRenderScriptCreator.run();
				}
			}
		});

		this.triggers.add(new com.htc.camera2.data.Trigger<Boolean>(camera_activity, HTCCamera.PROPERTY_IS_CAMERA_THREAD_RUNNING, true){
			@Override
			protected void onEnter() {
				onCameraThreadRunning();
			}
		});
		this.setupPreviewFilter(true);

		if(camera_activity.cameraMode.equals(CameraMode.Photo)){
			Size previewSize = camera_activity.previewSize.getValue();
			boolean showPreviewCover = false;
			// With no preview size yet, a placeholder derived from the photo size mode is used.
			// Regular gives Size(4,3) and Square gives Size(1,1), which carry only the ratio. Any
			// other mode uses the full screen size. A temporary cover stays up until the first
			// real size arrives.
			if(previewSize==null){
				showPreviewCover = true;
				PhotoSizeMode photoSizeMode;
				if (getCameraType().isMainCamera())
					photoSizeMode = this.getSettings().getProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE);
				else
					photoSizeMode = this.getSettings().getProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE_FRONT);
				switch(photoSizeMode){
				case Regular:
					previewSize = new Size(4,3);
					break;
				case Square:
					previewSize = new Size(1,1);
					break;
				default:
					previewSize = new Size(ScreenResolution.CURRENT.actualWidth, ScreenResolution.CURRENT.actualHeight);
					break;
				}
			}
			LOG.V(TAG, "updateViewFinderBounds?!"+previewSize+" showPreviewCover:"+showPreviewCover);
			if(showPreviewCover)
				m_TempPreviewCoverHandle = showPreviewCover(1);
			if(previewSize!=null)
				updateViewfinderBounds(previewSize);
		}

		// Only the alpha channel of the color resource is kept.
		mDefaultPreviewCoverAlpha = Color.alpha(getColor(R.color.preview_cover_alpha));
		mMmsPreviewPaddingLeft = getResources().getDimensionPixelSize(R.dimen.mms_preview_window_left_margin);
		m1x1PreviewPaddingLeft = getResources().getDimensionPixelSize(R.dimen.preview_window_1x1_left_margin);
		// On 18:9 screens, the 4:3 and 16:9 paddings share one dimension. Otherwise the 4:3
		// padding is the menu icon width plus two xs margins, for example 48 + 2 × 8 = 64 px, and
		// 16:9 uses no padding.
		if( ScreenResolution.CURRENT.aspectRatio == AspectRatio.Ratio_18x9) {
			m4x3PreviewPaddingLeft = m16x9PreviewPaddingLeft = getDimension( R.dimen.preview_window_4x3_left_margin );
		} else {
			m4x3PreviewPaddingLeft = getDrawable(R.drawable.camera_icon_btn_menu).getIntrinsicWidth() + getResources().getDimensionPixelSize( R.dimen.margin_xs ) * 2;
			m16x9PreviewPaddingLeft = 0;
		}
		createPreviewCoverTextPaintResource();
	}

}
