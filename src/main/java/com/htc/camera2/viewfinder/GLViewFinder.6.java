package com.htc.camera2.viewfinder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.view.View;
import android.widget.TextView;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraDeviceEventArgs;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewEventArgs;
import com.htc.camera2.CameraPreviewStartResult;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.StopWatch;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.filter.ICameraPreviewFilterManager;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.gl.Rectangle;
import com.htc.camera2.gl.TextureFragmentShader;
import com.htc.camera2.gl.animation.Animation;
import com.htc.camera2.imaging.ImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.DrawCameraPreviewOverlayEventArgs;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import java.util.LinkedList;

/**
 * Viewfinder implementation for rendering camera preview with OpenGL.
 */
final class GLViewFinder extends CameraComponent implements ICameraPreviewFilterManager, ICameraPreviewOverlay, IOpenGLViewfinder, ISurfaceHolderViewfinder
{


	
	// Types
	/**
	 * State of the preview cover animation.
	 */
	private enum AnimationState
	{
		None,
		Waiting,
		FadingIn,
		FadingOut
	}

	/**
	 * How the camera preview is rendered.
	 */
	private enum PreviewRenderingMode
	{
		DirectOutput,
		OpenGL
	}
	
	

	/**
	 * The rendering policy for camera preview.
	 */
	private static final PreviewRenderingPolicy PREVIEW_RENDERING_POLICY = FeatureTable.current().getEnum(FeatureTable.CAMERA_PREVIEW_RENDERING_POLICY, PreviewRenderingPolicy.class, FeatureTable.DefaultValues.CAMERA_PREVIEW_RENDERING_POLICY);



	// Private members
	private TextView mCaptureModeNameTextView;
	private int mDefaultPreviewCoverAlpha;
	private int mDefaultTextAlpha;
	private ScriptIntrinsicBlur m_BlurBitmapScript;
	private TextureFragmentShader m_DirectPreviewShader;
	private boolean m_IsChangingCaptureMode;
	private boolean m_IsChangingCaptureModeInCameraThread;
	private boolean m_IsDirectOutputSurfaceAvailable;
	private boolean m_IsEglContextCreated;
	private long m_LastPreviewFrameTime;
	private Animation m_PreviewCoverAnimation;
	private StopWatch m_PreviewCoverAnimationTimer;
	private Rectangle m_PreviewCoverRectangle;
	private Rectangle m_PreviewFilterTextureRectangle;
	private Rectangle m_PreviewRectangle;
	private ExternalOESTexture m_PreviewTexture;
	private ExternalOESTexture m_RSPreviewOutputTexture;
	private TextureFragmentShader m_RSPreviewShader;
	private RenderScript m_RenderScript;
	private CloseableHandle m_TempPreviewCoverHandle;
	private TextureFragmentShader m_TexturePreviewShader;
	private ScriptIntrinsicYuvToRGB m_YuvPreviewConversionScript;
	private View m_PreviewFilter;
	private final LinkedList<com.htc.camera2.base.EventHandler<DrawCameraPreviewOverlayEventArgs>> m_DrawPreviewOverlayHandlers = new LinkedList<com.htc.camera2.base.EventHandler<DrawCameraPreviewOverlayEventArgs>>();
	IOpenGLContext m_OpenGLContext;
	private volatile boolean m_IsSwitchingPreviewSurface;
	/**
	 * Stays V1 until a camera controller reports its API level.
	 */
	private volatile CameraAPI m_CameraAPI = CameraAPI.V1 ;

	
	private boolean m_IsPreviewBoundChanged = false;


	private final Runnable m_OnCameraTypeChangedRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			onCameraTypeChanged();
		}
	};
	/**
	 * Volatile because it is read from the draw path and from camera thread callbacks.
	 */
	private volatile AnimationState m_PreviewCoverAnimationState = AnimationState.None;
	private volatile PreviewRenderingMode m_PreviewRenderingMode = PreviewRenderingMode.OpenGL;
	private final Runnable m_ClearCameraTypeChangingPreviewFrameCallBackRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			getCameraThread().previewFrameRetrievedEvent.removeHandler(m_CameraTypeChangingPreviewFrameReceivedHandler);
		}
	};
	private final CameraThread.OneShotPreviewCallback m_OneShotPreviewCallback = new CameraThread.OneShotPreviewCallback()
	{
		@Override
		public void onPreviewFrameReceived(CameraThread cameraThread, Handle handle, byte[] preview)
		{
			// The one-shot frame callback sends the same message as the first preview frame event,
			// so both paths finish the wait the same way.
			sendMessage(GLViewFinder.this, 10020, true);
		}
	};
	private final CameraThread.OneShotPreviewCallbackAPI2 m_OneShotPreviewCallbackAPI2 = new CameraThread.OneShotPreviewCallbackAPI2()
	{
		@Override
		public void onPreviewFrameReceived()
		{
			sendMessage(GLViewFinder.this, 10020, true);
		}
	};
	private final Runnable m_SetupCameraTypeChangingPreviewFrameCallBackRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			getCameraThread().previewFrameRetrievedEvent.addHandler(m_CameraTypeChangingPreviewFrameReceivedHandler);
		}
	};
	private final RenderingSurfaceHandle m_DefaultRenderingSurfaceHandle = new RenderingSurfaceHandle(null, UIRotation.SCREEN_ROTATION);
	private boolean m_IsPreviewRenderingEnabled = true;
	private final Runnable m_StartReviewInGLThreadRunnable;
	private final Runnable m_StopReviewInGLThreadRunnable;
	private volatile boolean m_IsWaitingForFirstPreviewFrame;
	private final Object m_PreviewResourcesLock;
	private final Runnable m_UpdateViewfinderBoundsRunnable;
	private boolean mCaptureModeChanged;
	private boolean mCameraModeChanged;
	private boolean mIsDefaultTransparentPreviewCoverExcepted;


	@Override
	protected void deinitializeOverride()
	{
		// The handler is removed on the camera thread, where it was added.
		getCameraThread().invokeAsync(m_ClearCameraTypeChangingPreviewFrameCallBackRunnable);

		// release RenderScript resources
		if (m_RenderScript != null) {
			LOG.W(TAG, "deinitializeOverride() - release renderscript resources");
			if (m_YuvPreviewConversionScript != null) {
				m_YuvPreviewConversionScript.destroy();
				m_YuvPreviewConversionScript = null;
			}
			if (m_BlurBitmapScript != null) {
				m_BlurBitmapScript.destroy();
				m_BlurBitmapScript = null;
			}
			m_RenderScript.destroy();
			m_RenderScript = null;
		}
		super.deinitializeOverride();
	}

	private void onActionScreenClosed()
	{
		m_OpenGLContext.runInGLThread(m_StopReviewInGLThreadRunnable, 0);
	}

	private void onActionScreenOpening()
	{
		// The review runnable is started only in photo mode.
		if (this.getCameraMode() == CameraMode.Photo) {
			startRenderingDefaultSurface();
			m_OpenGLContext.runInGLThread(m_StartReviewInGLThreadRunnable, 0);
		}
	}

	private void onCameraThreadRunning()
	{
		
		// Only OPENGL, and OPENGL_EXCEPT_RECORDING outside video mode, turn on 3D preview. Every
		// listed policy installs the camera type frame handler.
		switch(PREVIEW_RENDERING_POLICY)
		{
			case OPENGL:
				this.getCameraThread().enable3DPreview();
				getCameraThread().invokeAsync(m_SetupCameraTypeChangingPreviewFrameCallBackRunnable);
				break;
			case OPENGL_EXCEPT_RECORDING:
				getCameraThread().invokeAsync(m_SetupCameraTypeChangingPreviewFrameCallBackRunnable);
				if (this.getCameraMode() != CameraMode.Video)
				{
					this.getCameraThread().enable3DPreview();
					getCameraThread().invokeAsync(m_SetupCameraTypeChangingPreviewFrameCallBackRunnable);
				}
				break;
			case OPENGL_IF_NEEDED:
				getCameraThread().invokeAsync(m_SetupCameraTypeChangingPreviewFrameCallBackRunnable);
				break;
			default:
				break;
		}


		getCameraThread().invokeAsync(new Runnable()
		{
			@Override
			public void run()
			{
				// setup event handlers
				LOG.V(TAG, "onCameraThreadRunning() - Setup event handlers in camera thread");
				final CameraThread cameraThread = getCameraThread();

				// preview event
				final Runnable previewStartedRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						onCameraThreadPreviewStarted();
					}
				};
				cameraThread.previewStartedEvent.addHandler(new EventHandler<com.htc.camera2.event.EventArgs>()
				{
					@Override
					public void onEventReceived(Event<com.htc.camera2.event.EventArgs> e, Object sender, com.htc.camera2.event.EventArgs args)
					{
						// Preview start is moved to the component thread. The preview stop handler
						// below runs directly on the camera thread instead.
						invokeAsync(previewStartedRunnable);
					}
				});

				cameraThread.previewStoppedEvent.addHandler(new EventHandler<com.htc.camera2.event.EventArgs>()
				{
					@Override
					public void onEventReceived(Event<com.htc.camera2.event.EventArgs> e, Object sender, com.htc.camera2.event.EventArgs args)
					{
						onCameraThreadPreviewStopped();
					}
				});

				// event for postview callback
				cameraThread.addEventHandler(CameraThread.EVENT_POSTVIEW_RECEIVED, new com.htc.camera2.base.EventHandler<ImageEventArgs>()
				{
					@Override
					public void onEventReceived(Object sender, EventKey<ImageEventArgs> key, ImageEventArgs args)
					{
						onPostviewReceived(args);
					}
				});

				// camera related changed callback
				cameraThread.previewSize.addChangedCallback(new PropertyChangedCallback<Size>()
				{
					@Override
					public void onPropertyChanged(Property<Size> property, PropertyChangedEventArgs<Size> args)
					{
						// update the viewfinder bounds
						if(args.oldValue != null) 
						{
							AspectRatio oldAspectRatio = AspectRatio.getAspectRatio(args.oldValue.width, args.oldValue.height);
							AspectRatio newAspectRatio = (args.newValue != null) ? AspectRatio.getAspectRatio(args.newValue.width, args.newValue.height) : null;
							
							if (oldAspectRatio != newAspectRatio) {
								sendMessage(GLViewFinder.this, 10040);
							}
						}
						// set the viewfinder surface size
						Handler handler = getHandler();
						if (handler != null) {
							Size previewSize = args.newValue;
							// Posted at the front of the queue so the surface size is applied
							// before any messages already waiting; the size may be null when the
							// preview size was cleared.
							handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 10090, previewSize));
						}
					}
				});
				cameraThread.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
				{
					@Override
					public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> args)
					{
						invokeAsync(m_OnCameraTypeChangedRunnable);
					}
				});
				CameraController controller = cameraThread.getCameraController();
				if (controller != null) {
					// Written on the camera thread and read elsewhere, so the field is volatile.
					// It is refreshed again on every camera open.
					m_CameraAPI = controller.getCameraAPI();
				}

				cameraThread.cameraOpenEvent.addHandler(new EventHandler<CameraDeviceEventArgs>()
				{
					@Override
					public void onEventReceived(Event<CameraDeviceEventArgs> e, Object sender, CameraDeviceEventArgs args)
					{
						LOG.V(TAG, "cameraOpeningEvent - getCameraAPI level.");
						m_CameraAPI = args.cameraController.getCameraAPI();
					}
				});

				// event for the first preview frame
				cameraThread.firstPreviewFrameReceivedEvent.addHandler(new EventHandler<CameraPreviewEventArgs>()
				{
					@Override
					public void onEventReceived(Event<CameraPreviewEventArgs> e, Object sender, CameraPreviewEventArgs args)
					{
						// Only a successful preview start reports the first frame; failed starts
						// leave the viewfinder waiting.
						if (args.startResult.equals(CameraPreviewStartResult.Successful))
						{
							sendMessage(GLViewFinder.this, 10020, true);
						}
					}
				});				
			}
		});
	}

	private void onCameraThreadPreviewStarted()
	{
		// start waiting for preview frame
		if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput) {
			LOG.W(TAG, "onCameraThreadPreviewStarted() - Start waiting for first preview frame");
			this.getCameraThread().invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					getCameraThread().registerOneShotPreviewCallback(m_OneShotPreviewCallback);
					getCameraThread().registerOneShotPreviewCallbackAPI2(m_OneShotPreviewCallbackAPI2);
				}
			});
		}

		if (!m_IsSwitchingPreviewSurface) {
			// Bounds are refreshed after 100 ms normally, or after 3000 ms if the preview bounds
			// changed. Nothing is sent while the preview surface is being switched.
			sendMessage(this, 10041, (!m_IsPreviewBoundChanged) ? (100L) : (3000L), true);
		}
	}

	private void onCameraThreadPreviewStopped()
	{
		// A stop only matters while the capture mode is changing in the camera thread; then the
		// next frame is awaited.
		if(m_IsChangingCaptureModeInCameraThread) {
			this.startWaitingForFirstPreviewFrame();
		}
	}

	private void onCameraTypeChanged()
	{
		// While the surface is switching in direct output mode, a camera type change is handled as
		// if the first frame had arrived. In OpenGL mode outside a capture mode change, the new
		// first frame is awaited instead.
		if (m_IsSwitchingPreviewSurface) {
			if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput) {
				this.onFirstPreviewFrameReceived();
			}
		} else if (m_PreviewRenderingMode == PreviewRenderingMode.OpenGL && !m_IsChangingCaptureMode) {
			this.startWaitingForFirstPreviewFrame();
		}
	}

	/**
	 * Destroy default surface renderer.
	 * 
	 * @param renderingParams RenderingParams.
	 */
	private void onDeinitializeDefaultSurfaceRenderer(IOpenGLContext.RenderingParams renderingParams)
	{
		// Each resource is nulled after release, so calling this again does nothing. The cover
		// animation is cancelled rather than released.
		if (m_PreviewTexture != null) {
			m_PreviewTexture.release();
			m_PreviewTexture = null;
		}
		if (m_RSPreviewOutputTexture != null) {
			m_RSPreviewOutputTexture.release();
			m_RSPreviewOutputTexture = null;
		}
		if (m_DirectPreviewShader != null) {
			m_DirectPreviewShader.release();
			m_DirectPreviewShader = null;
		}
		if (m_TexturePreviewShader != null) {
			m_TexturePreviewShader.release();
			m_TexturePreviewShader = null;
		}
		if (m_RSPreviewShader != null) {
			m_RSPreviewShader.release();
			m_RSPreviewShader = null;
		}
		if (m_PreviewRectangle != null) {
			m_PreviewRectangle.release();
			m_PreviewRectangle = null;
		}
		if (m_PreviewFilterTextureRectangle != null) {
			m_PreviewFilterTextureRectangle.release();
			m_PreviewFilterTextureRectangle = null;
		}
		if (m_PreviewCoverAnimation != null) {
			m_PreviewCoverAnimation.cancel();
			m_PreviewCoverAnimation = null;
		}
		if (m_PreviewCoverRectangle != null) {
			m_PreviewCoverRectangle.release();
			m_PreviewCoverRectangle = null;
		}
	}

	private void onDirectOutputSurfaceCreated()
	{
		LOG.W(TAG, "onDirectOutputSurfaceCreated()");
		m_IsDirectOutputSurfaceAvailable = true;
		if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput) {
			// Resources are reported ready only while the activity is not paused. The property is
			// set under the preview resource lock.
			if(!getCameraActivity().isActivityPaused.getValue()) {
				synchronized (m_PreviewResourcesLock) {
					setReadOnlyProperty(PROPERTY_IS_PREVIEW_RESOURCE_READY, true);
				}
			}
			else
			{
				LOG.W(TAG, "onDirectOutputSurfaceCreated() - Activity is paused");
			}
		}

		// For API V2, a cover is shown only when no valid cover handle is held, so repeated
		// surface creation does not stack covers.
		if (m_CameraAPI.equals(CameraAPI.V2) && (m_TempPreviewCoverHandle == null || !CloseableHandle.isValid(m_TempPreviewCoverHandle))) {			
			m_TempPreviewCoverHandle = showPreviewCover(1);
			LOG.V(TAG, "onPreviewGLResourcesCleared - show preview cover");
		}
	}

	private void onDirectOutputSurfaceDestroyed()
	{
		LOG.W(TAG, "onDirectOutputSurfaceDestroyed()");
		m_IsDirectOutputSurfaceAvailable = false;
		if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput) {
			synchronized (m_PreviewResourcesLock) {
				setReadOnlyProperty(PROPERTY_IS_PREVIEW_RESOURCE_READY, false);
			}
		}
	}

	/**
	 * Called when need to draw preview filter.
	 * 
	 * @param canvas Canvas for drawing.
	 */
	private void onDrawPreviewFilter(Canvas canvas)
	{
		// send event
		int handlerCount = m_DrawPreviewOverlayHandlers.size();
		if(handlerCount > 0)
		{
			ScreenResolution currentScreenRes = ScreenResolution.CURRENT;
			// One argument object is shared by all handlers. In portrait the screen width and
			// height are swapped so the size follows the screen rotation.
			DrawCameraPreviewOverlayEventArgs args = new DrawCameraPreviewOverlayEventArgs(canvas, UIRotation.SCREEN_ROTATION, UIRotation.SCREEN_ROTATION.isPortrait() ? new Size(currentScreenRes.actualHeight,
					currentScreenRes.actualWidth) : new Size(currentScreenRes.actualWidth, currentScreenRes.actualHeight), this.getProperty(PROPERTY_PREVIEW_BOUNDS), (m_PreviewCoverAnimationState != AnimationState.None));
			for(int i = 0 ; i < handlerCount ; ++i)
			{
				m_DrawPreviewOverlayHandlers.get(i).onEventReceived(GLViewFinder.this, EVENT_DRAW_OVERLAY, args);
			}
		}

		Integer coverColor = null;
		switch (m_PreviewCoverAnimationState) {
			case FadingOut:
				boolean bNeedFadingOutEffect = getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED);
				LOG.V(TAG, "onDrawPreviewFilter FadingOut bNeedFadingOutEffect:", bNeedFadingOutEffect);
				long elapsed = -1;
				if (m_PreviewCoverAnimationTimer != null) {
					elapsed = m_PreviewCoverAnimationTimer.getElapsedMilliSeconds();
				}						
				// fade out the cover over 100 ms
				if (bNeedFadingOutEffect && elapsed >= 0 && elapsed <= 100L) {
					if ((mCaptureModeChanged == true || mCameraModeChanged == true) && mIsDefaultTransparentPreviewCoverExcepted == false) {
						// The cover fades linearly from the default cover alpha down to zero
						// across the 100 ms window; with a default alpha of 128 and 25 ms elapsed
						// this gives 128 * 0.75 = 96.
						int alpha = (int)((float) mDefaultPreviewCoverAlpha *(1.0 - ((double)elapsed / 100.0)));
						coverColor = Color.argb(alpha, 0, 0, 0);
					} else {
						// The full opaque cover fades the same way from 255; at 50 ms elapsed the
						// alpha is 127.
						int alpha = (int)(255.0 * (1.0 - ((double) elapsed / 100.0)));
						coverColor = Color.argb(alpha, 0, 0, 0);
					}
					
					int textAlpha = (int)((float) mDefaultTextAlpha * (1.0 - ((double) elapsed / 100.0)));
					updatePreviewCoverTextViewAlpha(textAlpha);
					// keep invalidating to draw animation frame
					this.invalidateOverlay();
				} else {
					if (m_PreviewCoverAnimationTimer != null) {
						m_PreviewCoverAnimationTimer.stop();
					}						
					// Resetting to None and invalidating once more lets the next draw take the
					// default branch, which hides the mode name text.
					m_PreviewCoverAnimationState = AnimationState.None;
					this.invalidateOverlay();
					coverColor = null;
					updatePreviewCoverTextViewAlpha(0);
				}
				break;
			case Waiting:
				// After a capture or camera mode change, the cover uses the partial default alpha
				// unless the transparent cover is excepted; otherwise it is opaque black.
				if ((mCaptureModeChanged  == true || mCameraModeChanged == true) && mIsDefaultTransparentPreviewCoverExcepted == false) {
					coverColor = Color.argb(mDefaultPreviewCoverAlpha, 0, 0, 0);
				} else {
					coverColor = Color.rgb(0, 0, 0);
				}
				
				updatePreviewCoverTextViewAlpha(mDefaultTextAlpha);
				break;
			default:
				coverColor = null;
				updatePreviewCoverTextViewAlpha(0);
				mCaptureModeNameTextView.setVisibility(View.INVISIBLE);
				break;
		}
		// The canvas is filled with the cover colour only in direct output mode.
		if (coverColor != null && m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput) {
			canvas.drawColor(coverColor);
		}
	}





	private void onEglContextCreated(IOpenGLContext.RenderingParams renderingParams)
	{
		m_IsEglContextCreated = true;

		// setup default surface
		UIRotation rotation = m_DefaultRenderingSurfaceHandle.rotation;
		// The computed bounds are written into the default surface handle's own bounds object.
		this.calculatePreviewBounds(true, null, renderingParams.surfaceSize, rotation, m_DefaultRenderingSurfaceHandle.previewBounds);
		m_DefaultRenderingSurfaceHandle.surfaceSize.width = renderingParams.surfaceSize.width;
		m_DefaultRenderingSurfaceHandle.surfaceSize.height = renderingParams.surfaceSize.height;


		// The 4x4 MVP matrix, 16 floats, is copied into the handle's own array.
		System.arraycopy(renderingParams.mvpMatrix, 0, m_DefaultRenderingSurfaceHandle.mvpMatrix, 0, 16);

		// create GL resources
		this.createPreviewGLResources(true);

		// initialize
		m_IsPreviewRenderingEnabled = true;
		// A new EGL context always restarts the wait for the first frame and resets the frame
		// time.
		m_IsWaitingForFirstPreviewFrame = true;
		m_LastPreviewFrameTime = 0;
	}




	@Override
	public void invalidateOverlay()
	{
		// This must be called on the owning thread. When the component is not running, it only
		// logs.
		this.threadAccessCheck();
		if(!this.isRunning())
		{
			LOG.E(TAG, "invalidateOverlay() - Component is not running");
			return;
		}
		setupPreviewFilter(true);
		if(m_PreviewFilter != null)
			m_PreviewFilter.invalidate();
	}
	

	@Override
	public void invalidatePreviewBounds()
	{
		// On the dependency thread the bounds update runs at once; otherwise it is posted, and a
		// failed post is only logged.
		if(this.isDependencyThread())
			m_UpdateViewfinderBoundsRunnable.run();
		else
		{
			if(!this.invokeAsync(m_UpdateViewfinderBoundsRunnable))
			{
				if(this.isDependencyThread()) {
					LOG.E(TAG, "invalidatePreviewBounds() - Fail to perform delayed operation");
				}
				else {
					LOG.E(TAG, "invalidatePreviewBounds() - Fail to perform cross-thread operation");
				}
			}
		}
	}


}
