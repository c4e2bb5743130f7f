package com.htc.camera2.viewfinder;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.view.Surface;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.LOG;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.filter.ICameraPreviewFilterManager;
import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.gl.DrawingTransaction;
import com.htc.camera2.gl.FrameBuffer;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.gl.Rectangle;
import com.htc.camera2.gl.TextureFragmentShader;
import com.htc.camera2.gl.animation.Animation;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

final class GLViewFinder extends CameraComponent
		implements ICameraPreviewFilterManager, ICameraPreviewOverlay, IOpenGLViewfinder, ISurfaceHolderViewfinder
{
    /**
     * Read once when the class is loaded, so changes to the feature table later have no effect.
     */
    private static final PreviewRenderingPolicy PREVIEW_RENDERING_POLICY = FeatureTable.current().getEnum(FeatureTable.CAMERA_PREVIEW_RENDERING_POLICY, PreviewRenderingPolicy.class, FeatureTable.DefaultValues.CAMERA_PREVIEW_RENDERING_POLICY);
    
	private static enum PreviewRenderingMode
	{
		DirectOutput,
		OpenGL,
	}
	
	
	/**
	 * Represent preview renderer handle.
	 */
	private final class PreviewRendererHandle extends CloseableHandle
	{
		public PreviewRendererHandle(IOpenGLViewfinder.PreviewRenderer renderer, int priority)
		{
			super("PreviewRenderer");
			this.renderer = renderer;
			this.priority = priority;
		}
		protected void onClose(int flags)
		{
			// Removal runs through the GL thread. If posting fails it is only logged, and the
			// renderer stays in the list.
			if(!m_OpenGLContext.runInGLThread(new Runnable()
			{
				@Override
				public void run() 
				{
					removePreviewRendererInternal(PreviewRendererHandle.this);
				}
			}, 0))
				LOG.E(TAG, "onClose() - Fail to perform cross-thread operation");
		}
		public final IOpenGLViewfinder.PreviewRenderer renderer;
		public final int priority;
		public boolean isInitialized;
		public boolean isEglContextCreated;
	}
	

	/**
	 * Represent rendering surface.
	 */
	private final class RenderingSurfaceHandle extends CloseableHandle
	{
		public CloseableHandle eglSurfaceHandle;
		public DrawingContext drawingContext;
		public final float[] mvpMatrix = new float[4 * 4];
		public final Rect previewBounds = new Rect();
		public boolean hasError;
		public final UIRotation rotation;
		public final Surface surface;
		public final Size surfaceSize = new Size();
		public RenderingSurfaceHandle(Surface surface, UIRotation rotation)
		{
			super("AttachedSurface");
			this.rotation = rotation;
			this.surface = surface;
		}
		protected void onClose(int flags)
		{
			detachRenderingSurface(this, flags);
		}
	}
	
	
	/**
	 * Represent preview source rect.
	 */
	public final class PreviewSourceRectHandle extends CloseableHandle
	{
		public float left;
		public float top;
		public float right;
		public float bottom;
		public int flags;
		public PreviewSourceRectHandle(float left, float top, float right, float bottom, int flags)
		{
			super("PreviewSourceRectangle");
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.flags = flags;
		}
		protected void onClose(int flags)
		{
			restorePreviewSourceRect(this, flags);
		}
	}
	
	
	// Private fields
	private final Runnable m_BeginChangePreviewSrcRectRunnable = new Runnable()
	{
		public void run()
		{
			m_PreviewSrcChangingCounter ++;
			startRatioChangeAnimation(true);
		}
	};
	private final Runnable m_BeginChangePreviewSrcRectNoAniRunnable = new Runnable()
	{
		public void run()
		{
			// No animation to start
		}
	};
	private final ArrayList<Handle> m_Force3DPreviewRenderingHandles = new ArrayList<Handle>();
	/**
	 * Has no Surface and follows screen rotation. renderPreview does not clear it before drawing.
	 */
	private final RenderingSurfaceHandle m_DefaultRenderingSurfaceHandle = new RenderingSurfaceHandle(null, UIRotation.SCREEN_ROTATION);
	private final HandleList<CloseableHandle> m_DisablePreviewRenderingHandles = new HandleList<CloseableHandle>();
	private final HandleList<RSPreviewFilterHandle> m_RgbaPreviewFilterHandles;
	private final HandleList<PreviewRendererHandle> m_PreviewRendererHandles;
	private final HandleList<RSPreviewFilterHandle> m_YuvPreviewFilterHandles;
	private final HandleList<GLPreviewFilterHandle> m_GLPreviewFilterHandles = new HandleList<GLPreviewFilterHandle>();
	private TextureFragmentShader m_DirectPreviewShader;
	private boolean m_IsFirstPreviewFrameReceived;
	private boolean m_FlipGLFilterTextureX;
	private boolean m_FlipGLFilterTextureY;
	private boolean m_FlipRSFilterTextureX;
	private boolean m_FlipRSFilterTextureY;
	IOpenGLContext m_OpenGLContext;
	private FrameBuffer m_PreviewGLFrameBuffer;
	private boolean m_IsPreviewGLResourcesCreated;
	private Rectangle m_PreviewRectangle;
	private Rectangle m_PreviewCoverRectangle;
	private Rectangle m_PreviewFilterTextureRectangle;
	private TextureFragmentShader m_RSPreviewShader;
	private volatile boolean m_IsWaitingForFirstPreviewFrame;
	private int m_PreviewFilterCount;
	private volatile boolean m_IsMirroredPreview;
	private boolean m_IsReviewing;
	private Animation m_PreviewCoverAnimation;
	private final Size m_PreviewSizeInGLThread;
	private final HandleList<PreviewSourceRectHandle> m_PreviewSourceRectHandles;
	private TextureFragmentShader m_TexturePreviewShader;
	private boolean m_IsRenderingDefaultSurface;
	private volatile boolean m_IsPostviewReceived;


	// Render preview on specific surface (normally it should be screen or EGL window surface)
	private void renderPreview(RenderingSurfaceHandle surfaceHandle, boolean drawPreview)
	{
		// Clear rendering surface other than the default one
		if(surfaceHandle != m_DefaultRenderingSurfaceHandle)
		{
			// Timing is taken only when GL profiling is on, and more than 20 ms is logged as a
			// warning.
			long time = IOpenGLContext.PROFILE_GL_OPERATION ? SystemClock.elapsedRealtime() : 0L;
			// glClear honours the depth write mask, so depth writes must be enabled for the depth
			// buffer to be cleared.
			GLES20.glDepthMask(true);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			// The colour set here applies to the next glClear on this context. Alpha is 1 when the
			// preview will be drawn and 0 otherwise.
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, drawPreview ? 1.0f : 0.0f);
			if(IOpenGLContext.PROFILE_GL_OPERATION)
			{
				time = SystemClock.elapsedRealtime() - time;
				if(time > 20)
					LOG.W(TAG, "renderPreview() - Take " + time + " ms to call glDepthMask() / glClear() / glClearColor()");
			}
		}
		
		// Create GL resources
		if(!m_IsPreviewGLResourcesCreated)
			createPreviewGLResources(false);
		
		// Check whether preview rendering is disabled temporarily or not
		if(drawPreview && m_DisablePreviewRenderingHandles.size() > 0)
		{
			LOG.W(TAG, "renderPreview() - Preview rendering is disabled temporarily, handle count : " + m_DisablePreviewRenderingHandles.size());
			drawPreview = false;
		}
		
		// Create drawing context
		if(surfaceHandle.drawingContext == null)
			surfaceHandle.drawingContext = new DrawingContext().setCoordinateSystem(DrawingContext.CoordinateSystem.X_RIGHT_Y_DOWN);
		DrawingContext dc = surfaceHandle.drawingContext;
		dc.open(surfaceHandle.mvpMatrix);
		
		// Render
		DrawingTransaction.open();
		try
		{
			// Update preview bounds
			if(drawPreview)
				updatePreviewBounds(surfaceHandle.previewBounds, surfaceHandle.rotation);
			
			// Before preview renderer
			IOpenGLViewfinder.PreviewRenderingParams renderingParams = null;
			boolean hasRenderers = !m_PreviewRendererHandles.isEmpty();
			Iterator<PreviewRendererHandle> it;
			PreviewRendererHandle rendererHandle;
			int prevPriority = -1;
			if(hasRenderers)
			{
				// Create rendering parameters
				renderingParams = createPreviewRenderingParams(surfaceHandle);
				renderingParams.drawPreview = drawPreview;
				
				// Before rendering
				for (it = m_PreviewRendererHandles.iterator(); it.hasNext(); )
				{
					// Get handle
					rendererHandle = it.next();
					
					// Initialize
					if(!rendererHandle.isInitialized)
					{
						// Each renderer gets onInitialize and onEglContextCreated once. The flags
						// on its handle stop repeat calls.
						rendererHandle.renderer.onInitialize(renderingParams);
						rendererHandle.isInitialized = true;
					}
					
					// Create EGL context
					if(!rendererHandle.isEglContextCreated)
					{
						rendererHandle.renderer.onEglContextCreated(renderingParams);
						rendererHandle.isEglContextCreated = true;
					}
					
					// Check priority
					if(rendererHandle.priority != prevPriority)
					{
						// Commits pending drawing each time the priority changes, so each priority
						// group is flushed separately. The commit after the loop flushes the last
						// group.
						dc.commit();
						prevPriority = rendererHandle.priority;
					}
					
					// Before rendering
					rendererHandle.renderer.onPreRender(dc, renderingParams);
				}
				
				// Prepare for rendering
				dc.commit();
				
				// Get preview drawing
				drawPreview = renderingParams.drawPreview;
			}
			
			// Render before preview (renderers with priority below 2)
			ListIterator<PreviewRendererHandle> lit = null;
			if(hasRenderers)
			{
				prevPriority = -1;
				for(lit = m_PreviewRendererHandles.listIterator(); lit.hasNext(); )
				{
					// Get rendering handle
					rendererHandle = lit.next();
					// Stops at the first handle with priority 2 or more. This split into
					// before-preview and after-preview renderers holds only while the list is kept
					// in ascending priority order.
					if(rendererHandle.priority >= 2)
						break;
					
					// Check priority
					if(rendererHandle.priority != prevPriority)
					{
						dc.commit();
						prevPriority = rendererHandle.priority;
					}
					
					// Render
					rendererHandle.renderer.onRender(dc, renderingParams);
				}
			}
			
			// Render preview
			if(drawPreview)
			{
				dc.commit();
				dc.draw(m_PreviewRectangle);
			}
			
			// Render after preview
			if(lit != null)
			{
				prevPriority = -1;
				// Steps back over the handle that the loop above returned last, so next() below
				// returns it again. When the loop stopped at break, that handle is the first one
				// with priority 2 or more, and it is drawn after the preview.
				if(lit.hasPrevious())
					lit.previous();
				while(lit.hasNext())
				{
					// Get rendering handle
					rendererHandle = lit.next();
					
					// Check priority
					if(rendererHandle.priority != prevPriority)
					{
						dc.commit();
						prevPriority = rendererHandle.priority;
					}
					
					// Render
					rendererHandle.renderer.onRender(dc, renderingParams);
				}
			}
			
			// Render preview cover for animation
			if(m_PreviewCoverRectangle != null && m_PreviewCoverAnimation != null && surfaceHandle == m_DefaultRenderingSurfaceHandle)
			{
				m_PreviewCoverRectangle.setBounds(0f, 0f, surfaceHandle.surfaceSize.width, surfaceHandle.surfaceSize.height);
				dc.commit();
				dc.draw(m_PreviewCoverRectangle);
			}
			
			// After preview renderer
			if(hasRenderers)
			{
				prevPriority = -1;
				for (it = m_PreviewRendererHandles.iterator(); it.hasNext(); )
				{
					// Get handle
					rendererHandle = it.next();
					
					// Check priority
					if(rendererHandle.priority != prevPriority)
					{
						dc.commit();
						prevPriority = rendererHandle.priority;
					}
					
					// Render
					rendererHandle.renderer.onPostRender(dc, renderingParams);
				}
			}
		}
		finally
		{
			// Finish drawing
			dc.commitAndClose();
			DrawingTransaction.commitAndClose();
		}
	}
	
	
	// Render preview to filter texture
	private void renderPreviewToFilterTexture()
	{
		// Uses the first GL filter's input matrix, so at least one GL filter handle must be
		// present.
		m_DefaultRenderingSurfaceHandle.drawingContext.open(this.m_GLPreviewFilterHandles.getFirst().inputMvpMatrix);
		try
		{
			// Use frame buffer
			this.m_PreviewGLFrameBuffer.bind();
			// The viewport is sized to the preview frame buffer while drawing into it, and reset
			// to the default surface size afterwards, even on failure.
			GLES20.glViewport(0, 0, this.m_PreviewSizeInGLThread.width, this.m_PreviewSizeInGLThread.height);
			
			// Clear preview framebuffer
			GLES20.glDepthMask(true);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			
			// Prepare rectangle
			if(this.m_PreviewFilterTextureRectangle == null)
				this.m_PreviewFilterTextureRectangle = new Rectangle();
			
			// Select shader and texture orientation
			if (!m_IsReviewing && (!m_IsWaitingForFirstPreviewFrame || m_IsFirstPreviewFrameReceived) 
					&& m_YuvPreviewFilterHandles.isEmpty() && m_RgbaPreviewFilterHandles.isEmpty())
            {
                m_PreviewFilterTextureRectangle.setFragmentShader(m_DirectPreviewShader);
                m_PreviewFilterTextureRectangle.setTextureFlipX(false);
            }
			else
			{
				m_PreviewFilterTextureRectangle.setFragmentShader(m_RSPreviewShader);
				m_PreviewFilterTextureRectangle.setTextureFlipX(m_FlipRSFilterTextureX ^ m_IsMirroredPreview);
			}
			
			// Render preview filter texture
            this.m_PreviewFilterTextureRectangle.setBounds(0f, 0f, this.m_PreviewSizeInGLThread.width, this.m_PreviewSizeInGLThread.height);
            this.m_DefaultRenderingSurfaceHandle.drawingContext.draw(this.m_PreviewFilterTextureRectangle);
		}
		finally
		{
			this.m_DefaultRenderingSurfaceHandle.drawingContext.commitAndClose();
			this.m_PreviewGLFrameBuffer.unbind();
			GLES20.glViewport(0, 0, m_DefaultRenderingSurfaceHandle.surfaceSize.width, m_DefaultRenderingSurfaceHandle.surfaceSize.height);
		}
	}
	
	
	// Reset preview rendering mode
	private void resetPreviewRenderingMode()
	{
		// Check handle list
		if(!m_Force3DPreviewRenderingHandles.isEmpty() || m_PreviewFilterCount > 0)
		    return;
		
        // Update preview rendering mode
		boolean result;
        switch(PREVIEW_RENDERING_POLICY)
        {
        	case OPENGL_IF_NEEDED :
        		result = changePreviewRenderingMode(PreviewRenderingMode.DirectOutput, 0);
        		break;
        	case OPENGL_EXCEPT_RECORDING:
        		if (getCameraMode() != CameraMode.Video)
        			result = changePreviewRenderingMode(PreviewRenderingMode.OpenGL, 0);
        		else
        			result = changePreviewRenderingMode(PreviewRenderingMode.DirectOutput, 0);
        		break;
        	// Other policies keep the current rendering mode.
        	default:
        		return;
        }
        
        // Check result
        if(!result)
    		LOG.E(TAG, "resetPreviewRenderingMode() - Fail to change rendering mode");
	}
	
	
	// Restore preview source rectangle
	private void restorePreviewSourceRect(final Handle handle, final int flags)
	{
		// Check handle
		if(handle == null)
		{
			LOG.V(TAG, "restorePreviewSourceRect() - Null handle");
			return;
		}
		
		// Check flags (bit 2 means no animation)
		final boolean needAni = ((flags & 2) == 0);
		
		// Begin animation
		if (isDependencyThread())
		{
			(needAni ? m_BeginChangePreviewSrcRectRunnable : m_BeginChangePreviewSrcRectNoAniRunnable).run();
		}
		else
		{
			invokeAsync(needAni ? m_BeginChangePreviewSrcRectRunnable : m_BeginChangePreviewSrcRectNoAniRunnable);
		}

		LOG.V(TAG, "restorePreviewSourceRect() - Handle : ", handle);
		// Inline only on the GL thread outside default-surface rendering. Otherwise the change is
		// queued with runInGLThread.
		if(m_OpenGLContext.isGLThread() && !m_IsRenderingDefaultSurface)
			restorePreviewSourceRectInternal(handle, flags);
		else
		{
			if(!m_OpenGLContext.runInGLThread(new Runnable()
			{
				@Override
				public void run() 
				{
					restorePreviewSourceRectInternal(handle1, flags1);
				}
				private final Handle handle1 = handle;
				private final int flags1 = flags;
			}, 1))
				LOG.E(TAG, "restorePreviewSourceRect() - Fail to perform cross-thread operation");
		}
	}
	private void restorePreviewSourceRectInternal(Handle handle, int flags)
	{
		final int index = this.m_PreviewSourceRectHandles.indexOf(handle);
		if(index < 0)
		{
			LOG.V(TAG, "restorePreviewSourceRectInternal() - Invalid handle");
			return;
		}
		LOG.V(TAG, "restorePreviewSourceRectInternal() - Handle : ", handle);
		
		// Remove handle
		this.m_PreviewSourceRectHandles.remove(index);
		
		// Update source rectangle if the active handle was removed
		if(index == this.m_PreviewSourceRectHandles.size())
		{
			// Whether to animate comes from the removed handle's own flags, not from the flags
			// argument.
			boolean hasAni = ((((PreviewSourceRectHandle)handle).flags & 2) == 0);
			if (index == 0)
			{
				// Restore to default source rectangle
				LOG.V(TAG, "restorePreviewSourceRectInternal() - Restore to default source rectangle");
				this.setPreviewBrushSourceRect(0.0f, 0.0f, 1.0f, 1.0f);
				// Restores the full 0..1 rectangle once the last handle is gone. The second
				// argument is 1 when animating and 0 otherwise.
				this.sendMessage(this, 10060, hasAni? 1 : 0, 0, new float[] {0f, 0f, 1f, 1f});
			}
			else
			{
				// Use source rectangle of newest handle
				PreviewSourceRectHandle activeHandle = this.m_PreviewSourceRectHandles.getLast();
				LOG.V(TAG, "restorePreviewSourceRectInternal() - Active handle : ", activeHandle);
				LOG.V(TAG, "restorePreviewSourceRectInternal() - Rect : (", activeHandle.left, ", ", activeHandle.top, ", ", activeHandle.right, ", ", activeHandle.bottom, ")");
				this.setPreviewBrushSourceRect(activeHandle.left, activeHandle.top, activeHandle.right, activeHandle.bottom);
				this.sendMessage(this, 10060, hasAni? 1 : 0, 0, new float[] {activeHandle.left, activeHandle.top, activeHandle.right, activeHandle.bottom});
			}
		}
	}
	
	
	// Select current preview shader (on GL thread)
	private void selectPreviewShader()
	{
		this.selectPreviewShader(false);
	}
	private void selectPreviewShader(boolean forceDirectlyOutput)
	{
		// Check if rectangle created
		if(this.m_PreviewRectangle == null)
			return;
		
		// Check filter handles
		boolean hasGLPreviewFilter = (!forceDirectlyOutput && !this.m_GLPreviewFilterHandles.isEmpty() && this.m_TexturePreviewShader != null);
		// Reduces to (postview received and (reviewing or no first frame yet)) or any YUV/RGBA
		// filter present. A GL filter takes precedence over this in the shader choice below.
		boolean hasRSPreviewFilter = !((!m_IsReviewing && m_IsFirstPreviewFrameReceived) || !m_IsPostviewReceived)
				  									  || !this.m_YuvPreviewFilterHandles.isEmpty()
													  || !this.m_RgbaPreviewFilterHandles.isEmpty();
		
		// Use shader
		if(hasGLPreviewFilter)
		{
			if(this.m_PreviewRectangle.getFragmentShader() != this.m_TexturePreviewShader)
			{
				LOG.V(TAG, "selectPreviewShader() - Use texture preview shader");
				this.m_PreviewRectangle.setFragmentShader(this.m_TexturePreviewShader);
			}
		}
		else if(hasRSPreviewFilter)
		{
			if (this.m_PreviewRectangle.getFragmentShader() != this.m_RSPreviewShader)
			{
				LOG.V(TAG, "selectPreviewShader() - Use RS preview shader");
				this.m_PreviewRectangle.setFragmentShader(this.m_RSPreviewShader);
			}
		}
		else
		{
			if (this.m_PreviewRectangle.getFragmentShader() != this.m_DirectPreviewShader)
			{
				LOG.V(TAG, "selectPreviewShader() - Use direct preview shader");
				this.m_PreviewRectangle.setFragmentShader(this.m_DirectPreviewShader);
			}
		}
		
		// Set texture orientation
		boolean flipX = false;
		boolean flipY = false;
		if(hasRSPreviewFilter)
		{
			if(this.m_FlipRSFilterTextureX)
				flipX = !flipX;
			if(this.m_FlipRSFilterTextureY)
				flipY = !flipY;
		}
		if(hasGLPreviewFilter)
		{
			if(this.m_FlipGLFilterTextureX)
				flipX = !flipX;
			if(this.m_FlipGLFilterTextureY)
				flipY = !flipY;
		}
		if(this.m_IsMirroredPreview && hasRSPreviewFilter && !hasGLPreviewFilter)
			flipX = !flipX;
		this.m_PreviewRectangle.setTextureFlipX(flipX);
		this.m_PreviewRectangle.setTextureFlipY(flipY);
	}
	
	
	// Set preview brush source rectangle
	private void setPreviewBrushSourceRect(float left, float top, float right, float bottom)
	{
		// Converts y from top-down to texture bottom-up: a top of 0.25 becomes 0.75. The stored
		// brush rect keeps the converted values and is stored even when no rectangle exists yet.
		top = 1 - top;
		bottom = 1 - bottom;
		if(this.m_PreviewRectangle != null)
			this.m_PreviewRectangle.setTextureSourceRect(left, top, right, bottom);
		this.m_PreviewBrushSourceRect.set(left, top, right, bottom);
	}
	
	
	// Set preview source rectangle
	public CloseableHandle setPreviewSourceRect(Handle handle, float left, float top, float right, float bottom, int flags)
	{
		PreviewSourceRectHandle handle1;
		
		// Check rendering mode
        if(m_PreviewRenderingMode != PreviewRenderingMode.OpenGL)
        {
        	LOG.W(TAG, "setPreviewSourceRect() - Current preview rendering mode is " + m_PreviewRenderingMode);
        	return null;
        }

		// Check handle
		if(!CloseableHandle.isValid(handle))
		{
			// An invalid handle creates a new one. An existing PreviewSourceRectHandle is updated
			// in place and its stack position is unchanged.
			handle1 = new PreviewSourceRectHandle(left, top, right, bottom, flags);
			LOG.V(TAG, "setPreviewSourceRect() - Create handle : ", handle1);
		}
		else if(handle instanceof PreviewSourceRectHandle)
		{
			handle1 = (PreviewSourceRectHandle)handle;
			handle1.left = left;
			handle1.top = top;
			handle1.right = right;
			handle1.bottom = bottom;
			handle1.flags = flags;
		}
		else
		{
			LOG.E(TAG, "setPreviewSourceRect() - Invalid handle");
			return null;
		}
		
		// Check flags (bit 2 means no animation)
        final boolean needAni = ((flags & 2) == 0);

		// Begin animation
		if (isDependencyThread())
		{
			(needAni ? m_BeginChangePreviewSrcRectRunnable : m_BeginChangePreviewSrcRectNoAniRunnable).run();
		}
		else
		{
			invokeAsync(needAni ? m_BeginChangePreviewSrcRectRunnable : m_BeginChangePreviewSrcRectNoAniRunnable);
		}


		// Set preview source rectangle
		if(m_OpenGLContext.isGLThread() && !this.m_IsRenderingDefaultSurface)
			setPreviewSourceRectInternal(handle1);
		else
		{
			final PreviewSourceRectHandle targetHandle = handle1;
			if(!m_OpenGLContext.runInGLThread(new Runnable()
			{
				@Override
				public void run() 
				{
					setPreviewSourceRectInternal(targetHandle);
				}
			}, 1))
			{
				LOG.E(TAG, "setPreviewSourceRect() - Fail to perform cross-thread operation");
				// If posting fails, null is returned, and the handle just created or updated is
				// not applied.
				handle1 = null;
			}
		}
		return handle1;
	}
	
}
