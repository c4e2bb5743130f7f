/*
 * Draws a short dark flash over the camera preview when a shutter event calls for it, based on
 * video recording, Zoe recording or the default-photo setting. playShutterAnimation raises the
 * surface rendering rate, registers m_PreviewRenderer with the viewfinder, stamps the start time
 * and posts a stop message. After each frame the renderer calls drawAnimations, which derives the
 * flash opacity from the time elapsed since that stamp. Callbacks on recording state,
 * picture-taking state and Zoe snapshot state add the renderer early or close its handle.
 * Capture-mode and raw-photo callbacks keep m_skipPrepareRenderer current, and the flag and start
 * time are written and read under the instance lock.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IShutterAnimator;
import com.htc.camera2.LOG;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.gl.ColorFragmentShader;
import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.gl.EglObject;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.gl.Rectangle;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.IRawPhotoController;
import com.htc.camera2.rawphoto.ProPhotoType;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.IOpenGLViewfinder.PreviewRenderer;
import com.htc.camera2.ui.IOpenGLViewfinder.PreviewRenderingParams;
import com.htc.camera2.zoe.IZoeController;

/**
 * Animation shutter component.
 */
final class ShutterAnimator extends IShutterAnimator
{
	
	// Constants
	private static final long FLASH_SHOWING_TIME = 100000000L; // nanoseconds
	/**
	 * The flash takes 265 ms in all: 100 ms rising, then 165 ms fading. The stop message fires at
	 * 465 ms, after the drawing has already ended.
	 */
	private static final long FLASH_FADING_TIME = 165000000L; // nanoseconds

	/**
	 * Posted 465 ms after each playback. Handling it ends the flash and closes both the high-FPS
	 * handle and the renderer handle.
	 */
	private static final int MSG_FLASH_STOPPED = 10001;
	private ICaptureModeManager		m_CaptureModeManager;
	private IRawPhotoController		m_RawPhotoController;
	/**
	 * Forced false in service mode by the constructor. When true, a shutter event plays the flash
	 * unless Zoe is preferred and active or the capture was rejected. The renderer is also added
	 * early when a picture starts.
	 */
	private boolean					m_EnableShutterAnimationInDefaultPhoto = FeatureConfig.isSimpleCamera();// simple camera: always show shutter animation
	/**
	 * Set when a picture starts outside video recording and cleared on Preparing or Ready. It is
	 * read only when setupAnimationResources builds the flash rectangle.
	 */
	private boolean 				m_UseLightWhiteAnimation = false ;
	private IZoeController			m_ZoeController;
	// For "Black/Dark" color animation
	private final boolean m_UseDarkColorAnimation = true;
	// Fields
	private volatile long m_FlashStartTime;
	/**
	 * Held from the first playback until the stop message. While it is valid, later playbacks
	 * don't request the rendering rate again.
	 */
	private CloseableHandle m_HighFpsHandle;
	/**
	 * Cleared either by drawAnimations once 265 ms have passed or by the stop message. While it is
	 * true, the Preparing and Ready callbacks leave the renderer in place.
	 */
	private volatile boolean m_IsRunningFlashAnimation;
	private IOpenGLContext m_OpenGLContext;
	/**
	 * Created in onInitialize and released in onDeinitialize. Its bounds are reset to the preview
	 * bounds on every frame, so it follows preview resizes.
	 */
	private Rectangle m_FlashRectangle;
	private IOpenGLViewfinder m_Viewfinder;
	
	/**
	 * Initialize new ShutterAnimator instance.
	 * 
	 * @param cameraActivity
	 *            Associated camera activity.
	 */
	ShutterAnimator(HTCCamera cameraActivity)
	{
		super("Shutter Animation Manager", true, cameraActivity, false);
		// Service mode turns the default-photo flash off even on the simple camera.
		if (getCameraActivity().isServiceMode())
		{
			LOG.V("TAG", "ShutterAnimator() service mode, disable ShutterAnimationInDefaultPhoto!");
			m_EnableShutterAnimationInDefaultPhoto = false;
		}
	}

	
	// Draw animations.
	private synchronized void drawAnimations(DrawingContext dc, IOpenGLViewfinder.PreviewRenderingParams previewRenderingParams)
	{
		// check state
		if (!m_IsRunningFlashAnimation)
			return;

		// update bounds
		m_FlashRectangle.setBounds(previewRenderingParams.previewBounds);

		// draw flash
		final long deltaTime = System.nanoTime() - m_FlashStartTime;
		if (deltaTime <= FLASH_SHOWING_TIME)
		{
			// Rising phase: opacity grows linearly to 0.65, so at 50 ms it is 0.65 * 0.5 = 0.325.
			float opacity = 0.65f * ((float)deltaTime / (float)FLASH_SHOWING_TIME);
			m_FlashRectangle.setOpacity(opacity);
			dc.draw(m_FlashRectangle);
		}
		else if (deltaTime - FLASH_SHOWING_TIME <= FLASH_FADING_TIME)
		{
			// Fading phase: at 182.5 ms, 82.5 of the 165 ms have passed, giving 0.65 * 0.5 =
			// 0.325. It reaches 0 at 265 ms, and later frames clear the flag instead of drawing.
			float opacity = 0.65f * (1.0f - (float)(deltaTime - FLASH_SHOWING_TIME) / (float)FLASH_FADING_TIME);
			m_FlashRectangle.setOpacity(opacity);
			dc.draw(m_FlashRectangle);
		}
		else
			m_IsRunningFlashAnimation = false;
	}
	
	// Called when receiving message from message queue.
	@Override
	protected void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			// This ends the flash even if drawAnimations already stopped it. Each close result is
			// stored back, so later validity checks see the handle as gone.
			case MSG_FLASH_STOPPED:
				m_IsRunningFlashAnimation = false;
				m_HighFpsHandle = CloseableHandle.close(m_HighFpsHandle);				
				m_PreviewRendererHandle = CloseableHandle.close(m_PreviewRendererHandle);
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	// Initialize component.
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		
		// get interfaces
		m_OpenGLContext = this.getComponent(IOpenGLContext.class);
		// Any of these components may be absent, so every later use checks for null first.
		m_Viewfinder = this.getComponent(IOpenGLViewfinder.class);
		m_ZoeController = this.getComponent(IZoeController.class);
		m_CaptureModeManager = this.getComponent(ICaptureModeManager.class);
		m_RawPhotoController = this.getComponent(IRawPhotoController.class);
		// add event handlers
		HTCCamera cameraActivity = this.getCameraActivity();
		// Three independent checks may each call playShutterAnimation for one event. A repeat call
		// reuses the existing handles and only restarts the timer.
		cameraActivity.shutterEvent.addHandler(new EventHandler<EventArgs>()
		{


			@Override
			public void onEventReceived(Event<EventArgs> event, Object eventSource, EventArgs e)
			{
				// During video recording (Started or Paused), a shutter event marks a video
				// snapshot.
				switch (ShutterAnimator.this.getCameraActivity().recordingState.getValue())
				{
					case Started:
					case Paused:
						ShutterAnimator.this.playShutterAnimation();
						break;

					default:
						break;
				}
				// When Zoe is not the preferred scene, an active Zoe recording also triggers the
				// flash.
				if (!FeatureConfig.isPreferZoeScene())
				{
					if (m_ZoeController != null)
					{
						if (m_ZoeController.isZoeActive.isTrue()
								&& (m_ZoeController.recordingState.equals(RecordingState.Started) || m_ZoeController.recordingState.equals(RecordingState.Paused)))
							ShutterAnimator.this.playShutterAnimation();
					}
					else
					{
						LOG.W(TAG, "Cannot find Zoe Controller");
					}
				}
				// The default-photo flash is skipped only when Zoe is the preferred scene, its
				// controller exists and it is active.
				if (m_EnableShutterAnimationInDefaultPhoto && (!FeatureConfig.isPreferZoeScene() || m_ZoeController == null || !m_ZoeController.isZoeActive.isTrue()))
				{
					boolean bPlayShutterAnimation = true;
					// skip capture callback triggered by capture RejectByPhotoSolidSizeLimit
					if (e != null)
					{
						// Any non-null args are cast to CaptureEventArgs, so this event must carry
						// that type.
						CaptureEventArgs captureArgs = (CaptureEventArgs) e;
						if (captureArgs != null && captureArgs.captureHandle.isCaptureReject())
						{
							LOG.W(TAG, "playShutterAnimation reject by RejectByPhotoSolidSizeLimit");
							bPlayShutterAnimation = false;
						}
					}
					if (bPlayShutterAnimation)
						ShutterAnimator.this.playShutterAnimation();
				}
			}
		});
		// Once recording leaves every active or transitional state, the renderer is closed. This
		// happens only when the default-photo flash is off, because otherwise the picture-state
		// callback manages the renderer.
		cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
		{
			
			
			@Override
			public void onPropertyChanged(Property<RecordingState> sender, PropertyChangedEventArgs<RecordingState> e)
			{
				switch (e.newValue)
				{
					case Started:
					case Paused:
					case Starting:
					case Pausing:
					case Resuming:
						break;
					default:
						if (!m_EnableShutterAnimationInDefaultPhoto)
							m_PreviewRendererHandle = CloseableHandle.close(m_PreviewRendererHandle);
						break;
				}
			}
		});
		// On Starting, the renderer is added early so its resources exist before the shutter
		// event. On Preparing or Ready it is closed, unless a flash is still running, in which
		// case the stop message closes it later.
		cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			
			
			@Override
			public void onPropertyChanged(Property<TakingPictureState> sender, PropertyChangedEventArgs<TakingPictureState> e)
			{
				switch (e.newValue)
				{
					case Starting: {
						// Without the default-photo flash, the renderer is added early only for
						// snapshots taken during video recording.
						if (!m_EnableShutterAnimationInDefaultPhoto) { // handle non-video-snapshot
							switch (ShutterAnimator.this.getCameraActivity().recordingState.getValue()) {
								case Started:
								case Paused:
									if (!CloseableHandle.isValid(ShutterAnimator.this.m_PreviewRendererHandle) && m_Viewfinder != null)
										m_PreviewRendererHandle = m_Viewfinder.addPreviewRenderer(m_PreviewRenderer, 5, 0);
									break;
									
								default:
									break;
							}
						}
						else if (!CloseableHandle.isValid(m_PreviewRendererHandle) && m_Viewfinder != null) {
							switch ( ShutterAnimator.this.getCameraActivity().recordingState.getValue())
							{
								case Started:
								case Paused:
									break;
								default:
									// Set before the renderer is added so that onInitialize sees
									// it when choosing the flash colour.
									m_UseLightWhiteAnimation=true;
							}
							// In raw+jpeg mode the early add is skipped. playShutterAnimation
							// still adds the renderer when the flash actually plays.
							if(!m_skipPrepareRenderer)
								m_PreviewRendererHandle = m_Viewfinder.addPreviewRenderer(m_PreviewRenderer, 5, 0);
							else LOG.V(TAG, "m_skipPrepareRenderer!!!!!!!!");
							
						}
						break;
					}
					case Preparing:
					case Ready:
						if (!m_IsRunningFlashAnimation)
							m_PreviewRendererHandle = CloseableHandle.close(m_PreviewRendererHandle);
						// Reset so that the next renderer creation starts from the default colour
						// choice.
						m_UseLightWhiteAnimation = false;
						break;
						
					default:
						break;
				}
			}
		});

		if (m_ZoeController != null) {
			// Zoe snapshots use the same pattern keyed on TakingPicture: add the renderer, then
			// close it on Preparing or Ready if no flash is running.
			m_ZoeController.videoSnapshotState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>() {
				@Override
				public void onPropertyChanged(Property<TakingPictureState> sender, PropertyChangedEventArgs<TakingPictureState> e) {
					switch (e.newValue) {
						case TakingPicture:
							if (!CloseableHandle.isValid(m_PreviewRendererHandle) && m_Viewfinder != null)
								m_PreviewRendererHandle = m_Viewfinder.addPreviewRenderer(m_PreviewRenderer, 5, 0);
							break;
						case Preparing:
						case Ready:
							if (!m_IsRunningFlashAnimation)
								m_PreviewRendererHandle = CloseableHandle.close(m_PreviewRendererHandle);
							break;
						case Starting:
							break;
						default:
							break;
					}
				}
			});
		
		}else{
			LOG.W(TAG, "Cannot find ZoeController");
		}

		if(m_CaptureModeManager != null)
		{
			// A capture-mode change recomputes the skip flag from the new mode's pro capture type.
			m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>() // add observer to check if need skip
			{
				@Override
				public void onPropertyChanged(Property<CaptureMode> sender, PropertyChangedEventArgs<CaptureMode> e)
				{
					updateSkipPrepareRenderer();
				}
			});			
		}else{
			LOG.E(TAG, "no CaptureModeManager!!!");
		}

		if (m_RawPhotoController != null) {
			// The new pro photo type is passed in directly instead of being read from the capture
			// mode.
			m_RawPhotoController.addPropertyChangedCallback(IRawPhotoController.PROPERTY_CURRENT_PRO_PHOTO_TYPE,new com.htc.camera2.base.PropertyChangedCallback<ProPhotoType>() {
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<ProPhotoType> key, PropertyChangeEventArgs<ProPhotoType> e) {
					LOG.V(TAG, "PROPERTY_CURRENT_PRO_PHOTO_TYPE changed!!! " + e.newValue);
					updateSkipPrepareRenderer(e.newValue);
				}
			});
			m_RawPhotoController.addPropertyChangedCallback(IRawPhotoController.PROPERTY_IS_RAW_PHOTO_ENABLED, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
					// Enabling raw recomputes the flag from the capture mode, while disabling
					// leaves it unchanged.
					if (e.newValue)
						updateSkipPrepareRenderer();
				}
			});

		}else{
			LOG.E(TAG, "no RawPhotoController interface!!!");
		}

	}	
	
	/**
	 * True only while the pro photo type is raw+jpeg. While true, it stops the renderer from being
	 * added early when a picture starts.
	 */
	private boolean m_skipPrepareRenderer =false;
	private void updateSkipPrepareRenderer(){
		updateSkipPrepareRenderer(null);
	}
	/**
	 * A null type means the type is read from the current capture mode, and with no mode manager
	 * the flag becomes false. For example, rawplusjpeg sets the flag to true and any other type
	 * sets it to false.
	 */
	private void updateSkipPrepareRenderer(ProPhotoType proType){
		LOG.V(TAG,"updateSkipPrepareRenderer() - "+proType);
		if(proType == null)
			if (m_CaptureModeManager != null) {
				CaptureMode cm = m_CaptureModeManager.captureMode.getValue();
				LOG.V(TAG,"updateSkipPrepareRenderer() - ProCaptureType = "+cm.proCaptureType.getValue());
				if(cm.proCaptureType.getValue().equals(ProPhotoType.rawplusjpeg)) {
					m_skipPrepareRenderer=true;
				}else{
					m_skipPrepareRenderer=false;
				}
			}else m_skipPrepareRenderer = false;
		else if(proType.equals(ProPhotoType.rawplusjpeg)) m_skipPrepareRenderer = true;
		else m_skipPrepareRenderer = false;

	}
	// Play shutter animation.
	@Override
	public void playShutterAnimation()
	{
		this.threadAccessCheck();
		// When the component isn't running, this logs and returns without touching the handles or
		// the timer.
		if(!isRunning())
		{
			LOG.E(TAG, "playShutterAnimation() - Component is not running");
			return;
		}
		
		// set high-FPS surface rendering
		if (!CloseableHandle.isValid(m_HighFpsHandle) && m_OpenGLContext != null)
			m_HighFpsHandle = m_OpenGLContext.setDefaultSurfaceRenderingRate(0.0f, Float.POSITIVE_INFINITY, 0);
		
		// start drawing animation
		if (!CloseableHandle.isValid(m_PreviewRendererHandle) && m_Viewfinder != null)
			m_PreviewRendererHandle = m_Viewfinder.addPreviewRenderer(m_PreviewRenderer, 5, 0);
		
		// start flash drawing
		synchronized (this)
		{
			// The flag and start time are set together under the lock, so drawAnimations never
			// sees the flash running with an old start time. A call during a flash restarts it
			// from opacity 0.
			m_IsRunningFlashAnimation = true;
			m_FlashStartTime = System.nanoTime();
		}
		// Stops the flash 465 ms from now, 200 ms after the 265 ms drawing window ends.
		this.sendMessage(this, MSG_FLASH_STOPPED, 465L, true);
	}
	
	// PreviewRenderer.
	private CloseableHandle m_PreviewRendererHandle = CloseableHandle.INVALID;
	/**
	 * This one instance is reused for every add: onInitialize builds the rectangle, onPostRender
	 * draws over the finished preview and onDeinitialize releases it. Its other callbacks do
	 * nothing.
	 */
	private final PreviewRenderer m_PreviewRenderer = new PreviewRenderer()
	{
		
		@Override
		public void onDeinitialize(PreviewRenderingParams previewRenderingParams)
		{
			// release resources of preview renderer
			m_FlashRectangle = EglObject.release(m_FlashRectangle);
		}

		@Override
		public void onEglContextCreated(PreviewRenderingParams previewRenderingParams) {
			// ignores
		}

		@Override
		public void onEglContextDestroyed(PreviewRenderingParams previewRenderingParams) {
			// ignores
		}

		@Override
		public void onPostRender(DrawingContext drawingCtx, PreviewRenderingParams previewRenderingParams)
		{
			// draw animations
			drawAnimations(drawingCtx, previewRenderingParams);	
		}

		@Override
		public void onPreRender(DrawingContext drawingCtx, PreviewRenderingParams previewRenderingParams)
		{
			// ignores
		}

		@Override
		public void onRender(DrawingContext drawingCtx, PreviewRenderingParams previewRenderingParams)
		{
			// ignores
		}

		@Override
		public void onInitialize(PreviewRenderingParams previewRenderingParams)
		{
			// prepare resources for preview renderer
			setupAnimationResources(previewRenderingParams);
		}
	};
	
	// Prepare resources for preview renderer.
	private void setupAnimationResources(PreviewRenderingParams previewRenderingParams)
	{
		// A new rectangle is built on each initialization, and its colour is fixed at this point.
		// Later changes to m_UseLightWhiteAnimation don't affect a renderer that already exists,
		// while the opacity is set per frame in drawAnimations.
		m_FlashRectangle = new Rectangle();
		LOG.V(TAG, "setupAnimationResources - m_UseLightWhiteAnimation?" + m_UseLightWhiteAnimation);
		if (!m_UseLightWhiteAnimation) {
			m_FlashRectangle.setFragmentShader(new ColorFragmentShader(0xFF000000), true); // use black color animation
		}
		else {
			if (m_UseDarkColorAnimation)
				m_FlashRectangle.setFragmentShader(new ColorFragmentShader(0xFF000000), true); // use black color animation 
			else
				m_FlashRectangle.setFragmentShader(new ColorFragmentShader(0xD0FFFFFF), true); // use white color animation
		}
	}
}
