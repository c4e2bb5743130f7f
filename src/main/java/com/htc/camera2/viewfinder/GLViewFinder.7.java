package com.htc.camera2.viewfinder;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.SurfaceView;
import android.view.View;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.HandleList;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.filter.GLFilter;
import com.htc.camera2.filter.ICameraPreviewFilterManager;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.gl.Texture2D;
import com.htc.camera2.imaging.ImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import java.util.Arrays;

/**
 * Renders the camera preview through OpenGL to a default surface and any attached surfaces. It
 * also runs preview filters and shows postview while reviewing.
 */
final class GLViewFinder extends CameraComponent implements ICameraPreviewFilterManager, ICameraPreviewOverlay, IOpenGLViewfinder, ISurfaceHolderViewfinder
{

	///////////////////////////////////////////////////////////////////////////
	// Private class: GLPreviewFilterHandle
	///////////////////////////////////////////////////////////////////////////
	private final class GLPreviewFilterHandle extends CloseableHandle
	{
		public GLFilter filter;
		public Texture2D inputTexture;
		public Texture2D outputTexture;
		public Size inputSize;
		public Size outputSize;
		public float[] inputMvpMatrix;
		public boolean flipX;
		public boolean flipY;
		public boolean isInitialized;
		
		protected GLPreviewFilterHandle()
		{
			super(null);
		}
		
		
		@Override
		protected void onClose(int flags) 
		{
			// Filter removal must touch GL objects, so it is deferred to the GL thread.
			m_OpenGLContext.runInGLThread(new Runnable()
			{
				@Override
				public void run() 
				{
					removeGLPreviewFilter(GLPreviewFilterHandle.this);
				}
			}, 1);
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Private class: PreviewRendererHandle
	///////////////////////////////////////////////////////////////////////////
	private final class PreviewRendererHandle extends CloseableHandle
	{
		public final PreviewRenderer renderer;
		public final int priority;
		public boolean isEglContextCreated;
		public boolean isInitialized;
		
		// Constructor
		public PreviewRendererHandle(PreviewRenderer renderer, int priority) 
		{
			super("PreviewRenderer");
			this.renderer = renderer;
			this.priority = priority;
		}
		
		@Override
		protected void onClose(int flags) 
		{
			// Renderer removal also runs on the GL thread; if the hand-off fails, the renderer
			// stays in the list and only an error is logged.
			if(!m_OpenGLContext.runInGLThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					removePreviewRendererInternal(PreviewRendererHandle.this);
				}
			}, 0))
				LOG.E(GLViewFinder.this.TAG, "onClose() - Fail to perform cross-thread operation");
		}
	}
	
	
	// Private enumeration
	private enum PreviewRenderingMode
	{
		DirectOutput,
		OpenGL
	}
	
	
	// Private fields
	private volatile byte[] m_PreviewBuffer;
	private final Object m_PreviewBufferLock;
	private final Size m_PreviewBufferSize;
	IOpenGLContext m_OpenGLContext;
	private int m_PreviewFrameDropCount;
	private SurfaceView m_DirectOutputSurfaceView;
	private ScriptIntrinsicYuvToRGB m_YuvPreviewConversionScript;
	private ScriptIntrinsicBlur m_BlurBitmapScript;
	private ExternalOESTexture m_PreviewTexture;
	private final Object m_PreviewResourcesLock;
	private volatile PreviewRenderingMode m_PreviewRenderingMode = PreviewRenderingMode.OpenGL;
	private volatile boolean m_IsWaitingForFirstPreviewFrame;
	private volatile boolean m_IsSwitchingPreviewSurface;
	private byte[] m_PostviewBuffer;
	private volatile boolean m_IsPostviewReceived;
	private boolean m_CanReceivePostview;
	private boolean mIsDefaultTransparentPreviewCoverExcepted;
	private CloseableHandle m_PreviewCoverForModeChangeHandle;
	private CloseableHandle m_PreviewCoverForCameraModeChangeHandle;
	private int m_PreviewSrcChangingCounter;
	private RectF m_PreviewSourceRect = new RectF(0, 0, 1, 1);
	private volatile boolean m_IsMirroredPreview;
	private boolean m_IsRenderingDefaultSurface;
	private boolean m_IsEglContextCreated;
	private long m_LastPreviewFrameTime;
	private int m_PreviewFilterCount;
	private RenderScript m_RenderScript;
	private Type.Builder m_YuvTypeBuilder;
	private Type.Builder m_RgbaTypeBuilder;
	private ExternalOESTexture m_RSPreviewOutputTexture;
	private int m_PreviewRendererCount;
	private final HandleList<RenderingSurfaceHandle> m_AttachedSurfaceHandles = new HandleList<RenderingSurfaceHandle>();
	private final HandleList<PreviewRendererHandle> m_PreviewRendererHandles;
	private final RenderingSurfaceHandle m_DefaultRenderingSurfaceHandle = new RenderingSurfaceHandle(null, UIRotation.SCREEN_ROTATION);
	private final HandleList<GLPreviewFilterHandle> m_GLPreviewFilterHandles = new HandleList<GLPreviewFilterHandle>();
	private boolean m_IsPreviewRenderingEnabled = true;
	private final Size m_PostviewBufferSize = new Size();
	private boolean m_IsFirstYuvPreviewFrameReceived;
	private boolean m_IsFirstPreviewFrameReceived;
	private final HandleList<RSPreviewFilterHandle> m_YuvPreviewFilterHandles;
	private boolean m_IsReviewing;
	private final Runnable m_RestartReviewInGLThreadRunnable;
	private final Runnable m_StartReviewInGLThreadRunnable;
	private final Runnable m_YuvPreviewFrameToTextureRunnable;
	
	private boolean mCaptureModeChanged;
	private boolean mCameraModeChanged;

	/**
	 * Runs on the camera thread; the received flag is cleared under the buffer lock so it cannot
	 * race a postview being stored.
	 */
	private final Runnable m_StopReceivingPostviewRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			m_CanReceivePostview = false;
			synchronized(m_PreviewBufferLock)
			{
				m_IsPostviewReceived = false;
			}
		}
	};

	/**
	 * Runs when the EGL context is gone. Only renderers and filters marked initialized are torn
	 * down, and their flags are reset so they initialize again with the next context.
	 */
	private void onEglContextDestroyed()
	{
		// Clear preview GL resources
		clearPreviewGLResources(true);

		// Deinitialize preview renderer
		if(!m_PreviewRendererHandles.isEmpty())
		{
			final PreviewRenderingParams prParams = this.createPreviewRenderingParams(null);
			for(final PreviewRendererHandle rendererHandle : m_PreviewRendererHandles)
			{
				if(rendererHandle.isEglContextCreated)
				{
					rendererHandle.renderer.onEglContextDestroyed(prParams);
					rendererHandle.isEglContextCreated = false;
				}
			}
		}

		// Deinitialize preview filters
		if(!m_GLPreviewFilterHandles.isEmpty())
		{
			for(final GLPreviewFilterHandle handle : m_GLPreviewFilterHandles)
			{
				if(handle.isInitialized)
				{
					handle.filter.deinitialize();
					handle.isInitialized = false;
				}
			}
		}

		// Release RenderScript resources for preview filters
		this.releaseYuvPreviewFilterAllocations();
		this.releaseRgbaPreviewFilterAllocations();
		// The scripts are destroyed before the RenderScript context they were created from.
		if(m_RenderScript != null)
		{
			LOG.W(TAG, "onEglContextDestroyed() - release renderscript resources");
			if(m_YuvPreviewConversionScript != null)
			{
				m_YuvPreviewConversionScript.destroy();
				m_YuvPreviewConversionScript = null;
			}
			if(m_BlurBitmapScript != null)
			{
				m_BlurBitmapScript.destroy();
				m_BlurBitmapScript = null;
			}
			m_RenderScript.destroy();
			m_RenderScript = null;
			m_YuvTypeBuilder = null;
			m_RgbaTypeBuilder = null;
		}

		// Rendering stays off, and the next preview is treated as a fresh start that waits for a
		// first frame.
		m_IsEglContextCreated = false;
		m_IsPreviewRenderingEnabled = false;
		m_IsWaitingForFirstPreviewFrame = true;
		m_LastPreviewFrameTime = 0;
		m_PreviewFrameDropCount = 0;
	}

	private void onFirstPreviewFrameReceived()
	{
		LOG.W(TAG, "onFirstPreviewFrameReceived()");
		m_IsSwitchingPreviewSurface = false;
		m_IsFirstPreviewFrameReceived = true;
		if(m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput)
		{
			// The default surface keeps rendering while preview renderers exist, or while the
			// action screen is open in Photo mode.
			if(m_PreviewRendererCount <= 0)
			{
				if(!this.getCameraActivity().isActionScreenOpen() || this.getCameraMode() != CameraMode.Photo)
					this.stopRenderingDefaultSurface();
			}
		}
		else if(m_DirectOutputSurfaceView != null)
			m_DirectOutputSurfaceView.setVisibility(View.INVISIBLE);
		// Postview receiving is stopped on the camera thread only while a capture is Preparing or
		// Ready.
		switch(this.getCameraActivity().takingPictureState.getValue())
		{
			case Preparing:
			case Ready:
				this.getCameraThread().invokeAsync(m_StopReceivingPostviewRunnable);
				break;
			default:break;
		}
		this.raiseEvent(EVENT_FIRST_PREVIEW_FRAME_RECEIVED, EventArgs.EMPTY);
		// close() returns the value stored back, so each cover handle is closed at most once here.
		m_PreviewCoverForModeChangeHandle = CloseableHandle.close(m_PreviewCoverForModeChangeHandle);
		m_PreviewCoverForCameraModeChangeHandle = CloseableHandle.close(m_PreviewCoverForCameraModeChangeHandle);
		this.hidePreviewCoverInternal(true);
		this.mCaptureModeChanged = false;
		this.mCameraModeChanged = false;
		this.mIsDefaultTransparentPreviewCoverExcepted = false;
	}

	private void onInitializeDefaultSurfaceRenderer(IOpenGLContext.RenderingParams params)
	{
	}


    private void onPostviewReceived(ImageEventArgs e)
    {
		this.onPostviewReceived(e.image, e.width, e.height, false);
	}
	private void onPostviewReceived(byte[] postivewBuffer, int width, int height, boolean needRestart)
	{
		// Ordered checks: state, data presence, feature switch, then size. A rejected postview
		// leaves the previous buffer untouched.
		if(!m_CanReceivePostview)
		{
			LOG.W(TAG, "onPostviewReceived() - Cannot receive postview in current state");
			return;
		}

		if(postivewBuffer == null)
		{
			LOG.E(TAG, "onPostviewReceived() - No data");
			return;
		}

		if(FeatureTable.current().getBoolean(FeatureTable.DISABLE_POSTVIEW_CALLBACK_IN_ACTION_SCREEN,
		                                     false))
		{
			LOG.E(TAG, "onPostviewReceived() - Disable postview callback in action screen");
			return;
		}

		// check image size
		final int expectedDataSize = width * height * 3 / 2;
		if(postivewBuffer.length != expectedDataSize)
		{
			if(postivewBuffer.length < expectedDataSize)
			{
				LOG.E(TAG, "onPostviewReceived() - incorrect data size : " + postivewBuffer.length + ", " + expectedDataSize + " expected");
				return;
			}
			else
			{
				// Trimming keeps the copy below at exactly expectedDataSize, so the stored buffer
				// always matches m_PostviewBufferSize.
				postivewBuffer = Arrays.copyOf(postivewBuffer, expectedDataSize);
			}
		}

		LOG.V(TAG, "onPostviewReceived() - Data size : ", postivewBuffer.length, ", image size : ", width, " x ", height);
		synchronized(m_PreviewBufferLock)
		{
			// copy postview data to own buffer
			m_PostviewBufferSize.width = width;
			m_PostviewBufferSize.height = height;
			// Reuse the postview buffer when its length already matches, so repeated postviews of
			// one size allocate nothing.
			if(m_PostviewBuffer == null || m_PostviewBuffer.length != expectedDataSize)
				m_PostviewBuffer = new byte[expectedDataSize];
			System.arraycopy(postivewBuffer, 0, m_PostviewBuffer, 0, expectedDataSize);
			m_IsPostviewReceived = true;
		}

		// postview received
		sendMessage(this, 10080, needRestart ? 1 : 0, 0, null);
	}

	private void onPostviewReceived(boolean needRestart)
	{
		if(!this.getCameraActivity().isActionScreenOpen())
		{
			return;
		}

		// Restart is used when a review may already be showing; both run on the GL thread with the
		// same flag.
		if(!needRestart)
		{
			m_OpenGLContext.runInGLThread(m_StartReviewInGLThreadRunnable, 2);
		}
		else
		{
			m_OpenGLContext.runInGLThread(m_RestartReviewInGLThreadRunnable, 2);
		}
	}

	private void onPreviewCallback(byte[] previewBuffer, int width, int height)
	{
		if(m_PreviewRenderingMode == PreviewRenderingMode.OpenGL)
		{
			synchronized(m_PreviewBufferLock)
			{
				// The preview buffer is re-cloned only when the dimensions change; otherwise
				// incoming data is copied into the existing buffer.
				if(m_PreviewBufferSize.width != width || m_PreviewBufferSize.height != height)
				{
					LOG.V(TAG, "onPreviewCallback() - Allocate preview buffer, size : ", width, " x ", height);
					m_PreviewBufferSize.width = width;
					m_PreviewBufferSize.height = height;
					m_PreviewBuffer = previewBuffer.clone();
				}
				else
					System.arraycopy(previewBuffer, 0, m_PreviewBuffer, 0, previewBuffer.length);
				m_IsMirroredPreview = this.getCameraType().isFrontCamera();
			}
			// While a postview is held, live frames are copied but not uploaded, so the review
			// image is not overwritten. The one exception is before the first preview frame.
			if(!m_IsPostviewReceived || m_IsWaitingForFirstPreviewFrame)
				m_OpenGLContext.runInGLThread(m_YuvPreviewFrameToTextureRunnable, 0);
		}
	}

	private void onCameraTypeChangingPreviewFrameCallback(byte[] previewBuffer, int width, int height){
		
	}

	private void onPreviewFilterRemoved()
	{
		// When the count drops to zero or below, the rendering mode is reset once the last filter
		// is gone.
		--m_PreviewFilterCount;
		if(m_PreviewFilterCount <= 0)
		{
			LOG.W(TAG, "onPreviewFilterRemoved() - All preview filters are removed");
			this.resetPreviewRenderingMode();
		}
	}

	private void onPreviewGLResourcesCleared()
	{
		LOG.V(TAG, "onPreviewGLResourcesCleared()");

		// update resource ready flag
		if(m_PreviewRenderingMode == PreviewRenderingMode.OpenGL)
		{
			synchronized(m_PreviewResourcesLock)
			{
				this.setReadOnlyProperty(PROPERTY_IS_PREVIEW_RESOURCE_READY, false);
			}
		}

		// update property
		this.setReadOnlyProperty(PROPERTY_PREVIEW_TEXTURE, null);

		// remove pending preview callback messages
		this.removeMessages(10010);
	}

	private void onPreviewGLResourcesCreated(ExternalOESTexture previewTexture)
	{
		LOG.V(TAG, "onPreviewGLResourcesCreated()");

		// update property
		if(m_PreviewRenderingMode == PreviewRenderingMode.OpenGL)
			this.setReadOnlyProperty(PROPERTY_PREVIEW_TEXTURE, previewTexture);
		else
			this.setReadOnlyProperty(PROPERTY_PREVIEW_TEXTURE, null);

		// recover preview state respectively, and set resource ready flag
		if(this.getCameraActivity().isActivityPaused.getValue())
			LOG.W(TAG, "onGLSurfaceViewCreated() - Activity is paused");
		else
		{
			if(m_PreviewRenderingMode == PreviewRenderingMode.OpenGL)
			{
				final CameraPreviewState previewState = this.getCameraActivity().getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE);
				if(previewState == CameraPreviewState.STARTED || previewState == CameraPreviewState.STARTING)
				{
					LOG.W(TAG, "onPreviewGLResourcesCreated() - Try to restart preview");
					this.getCameraThread().invokeAsync(m_RestartPreviewFor3DPreviewRunnable);
				}

				// update resource ready flag
				synchronized(m_PreviewResourcesLock)
				{
					this.setReadOnlyProperty(PROPERTY_IS_PREVIEW_RESOURCE_READY, true);
				}
			}

			// resume postview rendering
			if(this.getCameraActivity().isActionScreenOpen())
			{
				LOG.V(TAG, "onPreviewGLResourcesCreated() - Action screen is open, resume postview rendering");
				this.getCameraThread().invokeAsync(m_ResumePostviewRenderingRunnable);
			}
		}
	}

	private void onPreviewSourceRectChanged(float newLeft, float newTop, float newRight, float newBottom, boolean hasAnimation)
	{
		// The source rect is honoured only in OpenGL mode; DirectOutput always uses the full 0..1
		// rect.
		if(m_PreviewRenderingMode == PreviewRenderingMode.OpenGL)
			m_PreviewSourceRect.set(newLeft, newTop, newRight, newBottom);
		else
			m_PreviewSourceRect.set(0, 0, 1, 1);
		// Only animated changes consume the counter, and it never goes below zero.
		if(hasAnimation && m_PreviewSrcChangingCounter > 0)
			--m_PreviewSrcChangingCounter;
		LOG.V(TAG, "onPreviewSourceRectChanged() - Preview src changing counter : ", m_PreviewSrcChangingCounter, ", animation : ", hasAnimation);
		this.hidePreviewCoverInternal(true);
	}

	private void onRenderDefaultSurface(IOpenGLContext.RenderingParams params)
	{
		boolean hasPreviewFrame = false;
		boolean hasNewPreviewFrame = false;

		// Set flag
		m_IsRenderingDefaultSurface = true;

		try
		{
			// draw preview to FBO and refresh texture
			if(m_PreviewRenderingMode == PreviewRenderingMode.OpenGL || m_IsSwitchingPreviewSurface)
			{
				if(m_IsPreviewRenderingEnabled)
				{
					// refresh preview texture
					m_PreviewTexture.refresh();

					if(!m_IsWaitingForFirstPreviewFrame)
					{
						hasPreviewFrame = true;
						// Each frame rendered after the first uses up one drop count. The
						// first-frame message 10020 is posted only when the count reaches zero.
						if(m_PreviewFrameDropCount > 0)
						{
							--m_PreviewFrameDropCount;
							if(m_PreviewFrameDropCount <= 0)
								this.sendMessage(GLViewFinder.this, 10020, true);
							else
								LOG.W(TAG, "onRenderDefaultSurface() - Send MSG_FIRST_PREVIEW_FRAME_RECEIVED later : " + m_PreviewFrameDropCount);
						}
					}
					else if(m_LastPreviewFrameTime > 0)
					{
						// With YUV or RGBA filters active outside review, a new texture frame is
						// not accepted as the first frame until a YUV frame has also arrived.
						boolean waitForYuvFrame = !m_IsReviewing && (!m_YuvPreviewFilterHandles.isEmpty() || !m_RgbaPreviewFilterHandles.isEmpty());

						// A frame counts as new only when the texture timestamp differs from the
						// one seen on the previous render.
						hasNewPreviewFrame = (m_LastPreviewFrameTime != m_PreviewTexture.getTimestamp());
						if(hasNewPreviewFrame && waitForYuvFrame)
						{
							if(!m_IsFirstYuvPreviewFrameReceived)
							{
								LOG.W(TAG, "onRenderDefaultSurface() - Preview frame received, waiting for first YUV frame");
								hasNewPreviewFrame = false;
							}
						}
						m_IsWaitingForFirstPreviewFrame = !hasNewPreviewFrame;
						if(!m_IsWaitingForFirstPreviewFrame)
						{
							LOG.W(TAG, "onRenderDefaultSurface() - First preview frame received");
							hasPreviewFrame = true;

							// Here we have got first preview frame, let's notify main thread
							m_IsFirstPreviewFrameReceived = true;
							// With no frames to drop, 10020 goes to the front of the main queue so
							// the cover is hidden as early as possible.
							if(m_PreviewFrameDropCount <= 0)
							{
								Handler handler = this.getHandler();
								if(handler != null)
									handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 10020));
							}

							// Calculate preview/screen bounds
							this.calculatePreviewBounds(true, null, params.surfaceSize, m_DefaultRenderingSurfaceHandle.rotation, m_DefaultRenderingSurfaceHandle.previewBounds);
							// Attached-surface bounds are only emptied here; they are recalculated
							// lazily when each surface is next rendered.
							for(int i= (m_AttachedSurfaceHandles.size() - 1) ; i >= 0 ; --i)
								m_AttachedSurfaceHandles.get(i).previewBounds.setEmpty();	// bounds will be re-calculated when needed

							// Select shader
							this.selectPreviewShader();
						}
						else if(m_IsPostviewReceived)
							hasPreviewFrame = true;
					}
					else if(m_IsPostviewReceived)
						hasPreviewFrame = true;
					// Recomputed after the first-frame logic, so filters below see whether this
					// render brought a new frame. The timestamp is then stored for the next
					// comparison.
					hasNewPreviewFrame = (m_LastPreviewFrameTime != m_PreviewTexture.getTimestamp());
					m_LastPreviewFrameTime = m_PreviewTexture.getTimestamp();
				}
			}
			else if(m_IsReviewing || m_IsPostviewReceived)
			{
				// draw postview while reviewing
				hasPreviewFrame = true;
			}

			//update rs output texture
			if(hasPreviewFrame && m_RSPreviewOutputTexture != null)
			{
				m_RSPreviewOutputTexture.refresh();
			}

			// apply filters
			if(hasPreviewFrame && (hasNewPreviewFrame || m_IsReviewing) && !m_GLPreviewFilterHandles.isEmpty())
			{
				if(this.preparePreviewFilterTextures())
				{
					this.renderPreviewToFilterTexture();
					this.applyGLPreviewFilters();
				}
			}

			// draw default surface
			this.renderPreview(m_DefaultRenderingSurfaceHandle, hasPreviewFrame);
			final int attachedSurfaceCount = m_AttachedSurfaceHandles.size();
			if(attachedSurfaceCount > 0)
			{
				for(int i= (attachedSurfaceCount - 1) ; i >= 0 ; --i)
				{
					final RenderingSurfaceHandle surfaceHandle = m_AttachedSurfaceHandles.get(i);
					CloseableHandle eglSurfaceSwitchHandle = null;
					try
					{
						// check surface
						if(!surfaceHandle.surface.isValid())
						{
							LOG.E(TAG, "onRenderDefaultSurface() - Surface " + surfaceHandle.surface + " is invalid, handle : " + surfaceHandle);
							continue;
						}
						// Once a surface fails to create or switch its EGL surface, it stays
						// skipped while hasError is set.
						if(surfaceHandle.hasError)
						{
							LOG.W(TAG, "onRenderDefaultSurface() - Ignore surface " + surfaceHandle.surface + " because of previous error, handle : " + surfaceHandle);
							continue;
						}

						// setup EGL surface handle
						CloseableHandle eglSurfaceHandle = surfaceHandle.eglSurfaceHandle;
						if(!CloseableHandle.isValid(eglSurfaceHandle))
						{
							// The EGL surface is created on first use and cached on the handle for
							// later renders.
							eglSurfaceHandle = m_OpenGLContext.createEglSurface(surfaceHandle.surface, surfaceHandle.surfaceSize.width, surfaceHandle.surfaceSize.height, 0);
							if(!CloseableHandle.isValid(eglSurfaceHandle))
							{
								LOG.E(TAG, "onRenderDefaultSurface() - Fail to create EGL surface for " + surfaceHandle);
								surfaceHandle.hasError = true;
								continue;
							}
							LOG.V(TAG, "onRenderDefaultSurface() - Create EGL surface for ", surfaceHandle);
							surfaceHandle.eglSurfaceHandle = eglSurfaceHandle;
						}

						// switch to EGL surface
						eglSurfaceSwitchHandle = m_OpenGLContext.switchToEglSurface(eglSurfaceHandle, 0);
						if(eglSurfaceSwitchHandle == null)
						{
							LOG.E(TAG, "onRenderDefaultSurface() - Fail to switch to EGL surface for " + surfaceHandle);
							surfaceHandle.hasError = true;
							continue;
						}

						// render preview
						this.renderPreview(surfaceHandle, hasPreviewFrame);
					}
					finally
					{
						// Closed in finally, so every continue path and any exception also
						// releases the switch handle.
						CloseableHandle.close(eglSurfaceSwitchHandle);
					}
				}
			}
		}
		finally
		{
			// clear flag
			m_IsRenderingDefaultSurface = false;
		}
	}

}
