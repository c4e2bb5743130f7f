package com.htc.camera2.viewfinder;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.SurfaceView;
import android.view.View;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.filter.GLFilter;
import com.htc.camera2.filter.ICameraPreviewFilterManager;
import com.htc.camera2.filter.RSFilter;
import com.htc.camera2.filter.RgbaRSFilter;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.gl.FrameBuffer;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.gl.Texture2D;
import com.htc.camera2.gl.TextureFragmentShader;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.ui.DrawCameraPreviewOverlayEventArgs;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * OpenGL based viewfinder. Manages the preview filter pipeline (GL and RenderScript buffers),
 * preview renderers and preview bounds calculators.
 */
final class GLViewFinder extends CameraComponent implements ICameraPreviewFilterManager, ICameraPreviewOverlay, IOpenGLViewfinder, ISurfaceHolderViewfinder
{

	// Private classes
	private final class GLPreviewFilterHandle extends CloseableHandle
	{
		// Fields
		public GLFilter filter;
		public boolean isInitialized;
		public float[] inputMvpMatrix;
		public Size inputSize;
		public Texture2D inputTexture;
		/**
		 * Set by the filter; each set flag toggles the chain's overall flip.
		 */
		public boolean flipX;
		public boolean flipY;
		public Size outputSize;
		public Texture2D outputTexture;

		// Constructor.
		protected GLPreviewFilterHandle()
		{
			super(null);
		}

		// Called when closing.
		@Override
		protected void onClose(int flags)
		{
			// Removal touches GL-thread state, so it is posted to the GL thread.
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
	/**
	 * Handle for a RenderScript filter. Its output may be the same allocation as its input, and
	 * the first handle's input is the shared first allocation.
	 */
	private final class RSPreviewFilterHandle extends CloseableHandle
	{
		// Fields
		public RSFilter filter;
		public boolean isInitialized;
		public Allocation input;
		public Allocation output;
		public Size inputSize;
		public Size outputSize;

		// Constructor.
		protected RSPreviewFilterHandle()
		{
			super(null);
		}

		// Called when closing.
		@Override
		protected void onClose(int flags)
		{
			m_OpenGLContext.runInGLThread(new Runnable() {
	            		@Override
				public void run()
				{
					removeRSPreviewFilter(RSPreviewFilterHandle.this);
				}
			}, 1);
		}

	}
	private final class PreviewRendererHandle extends CloseableHandle
	{

		// Fields.
		public final IOpenGLViewfinder.PreviewRenderer renderer;
		public final int priority;
		public boolean isInitialized;
		public boolean isEglContextCreated;

		// Constructor.
		public PreviewRendererHandle(IOpenGLViewfinder.PreviewRenderer renderer, int priority)
		{
			super("PreviewRenderer");
			this.renderer = renderer;
			this.priority = priority;
		}

		// Called when closing.
		@Override
		protected void onClose(int flags)
		{
			// A failed post is only logged, which leaves the renderer in the list.
			boolean success = m_OpenGLContext.runInGLThread(new Runnable() 
			{
				@Override
				public void run()
				{
					removePreviewRendererInternal(PreviewRendererHandle.this);
				}
			}, 0);
			if(!success)
				LOG.E(GLViewFinder.this.TAG, "onClose() - Fail to perform cross-thread operation");
		}

	}

	// Private fields
	private final LinkedList<EventHandler<DrawCameraPreviewOverlayEventArgs>> m_DrawPreviewOverlayHandlers = new LinkedList<>();
	private FrameBuffer m_PreviewGLFrameBuffer;
	private final ArrayList<Handle> m_Force3DPreviewRenderingHandles = new ArrayList<>();
	private TextureFragmentShader m_RSPreviewShader;
	private final HandleList<GLPreviewFilterHandle> m_GLPreviewFilterHandles = new HandleList<>();
	private final HandleList<PreviewRendererHandle> m_PreviewRendererHandles;
	private final Size m_PreviewSizeInGLThread;
	private final HandleList<RSPreviewFilterHandle> m_RgbaPreviewFilterHandles;
	private ExternalOESTexture m_RSPreviewOutputTexture;

	private final Runnable m_OnPreviewRendererRemovedRunnable;
	private final ArrayList<PreviewBoundsCalculatorHandle> m_PreviewBoundsCalcHandles;
	private Allocation m_FirstRgbaPreviewFilterAllocation;
	private Allocation m_FirstYuvPreviewFilterAllocation;
	private ScriptIntrinsicYuvToRGB m_YuvPreviewConversionScript;
	private final HandleList<RSPreviewFilterHandle> m_YuvPreviewFilterHandles;

	private RenderScript m_RenderScript;
	private Type.Builder m_RgbaTypeBuilder;
	private Type.Builder m_YuvTypeBuilder;
	IOpenGLContext m_OpenGLContext;
	private boolean m_FlipGLFilterTextureX;
	private boolean m_FlipGLFilterTextureY;
	private boolean m_FlipRSFilterTextureX;
	private boolean m_FlipRSFilterTextureY;
	private SurfaceView m_DirectOutputSurfaceView;
	private TextureFragmentShader m_TexturePreviewShader;
	
	// Prepare texture/buffer for GL preview filter.
	private boolean preparePreviewFilterTextures()
	{
		// With no GL filters, no frame buffer is needed and no flip applies.
		if(m_GLPreviewFilterHandles.isEmpty())
		{
			m_FlipGLFilterTextureX = m_FlipGLFilterTextureY = false; 
			return true;
		}
		else if(m_PreviewGLFrameBuffer != null && (m_PreviewGLFrameBuffer.getWidth() != m_PreviewSizeInGLThread.width || m_PreviewGLFrameBuffer.getHeight() != m_PreviewSizeInGLThread.height))
		{
			LOG.V(TAG, "preparePreviewFilterTextures() - Re-allocate frame buffer");
			releasePreviewFilterTextures();
		}

		// create frame buffer (textures are already prepared if it exists)
		if(m_PreviewGLFrameBuffer != null)
			return true;
		m_PreviewGLFrameBuffer = new FrameBuffer(m_PreviewSizeInGLThread.width, m_PreviewSizeInGLThread.height, false);
		Texture2D inputTexture = m_PreviewGLFrameBuffer.getColorTexture();
		Size inputSize = m_PreviewSizeInGLThread;

		// prepare textures and calculate matrix for preview filters
		boolean flipX = false;
		boolean flipY = false;
		for(GLPreviewFilterHandle handle : m_GLPreviewFilterHandles)
		{
			// get filter flags
			int flags = handle.filter.getFlags();
			
			// calculate flipping
			if(handle.flipY)
				flipY = !flipY;
			if(handle.flipX)
				flipX = !flipX;

			// calculate MVP matrix
			calculateMvpMatrix(inputSize.width, inputSize.height, handle.inputMvpMatrix);

			// get output size (flag 1 : filter decides output size)
			handle.inputSize.width = inputSize.width;
			handle.inputSize.height = inputSize.height;
			if((flags & 1) == 0)
			{
				handle.outputSize.width = inputSize.width;
				handle.outputSize.height = inputSize.height;
			}
			else
				handle.filter.getOutputSize(handle.inputSize, handle.outputSize);

			// prepare input texture
			handle.inputTexture = inputTexture;

			// prepare output texture (flag 2 : output goes to input texture)
			if((flags & 2) == 0)
			{
				Texture2D outputTexture = new Texture2D(Texture2D.Format.RGBA_8888, handle.outputSize.width, handle.outputSize.height);
				try 
				{
					outputTexture.getObjectId();	// Will throw exception if fail to create texture.
				}
				catch(Throwable e) 
				{
					outputTexture.release();
					LOG.E(TAG, "preparePreviewFilterTextures() - Fail to create output texture for filter " + handle.filter);
					// Drop everything built so far; the next call then starts from a null frame
					// buffer.
					releasePreviewFilterTextures();
					return false;
				}
				handle.outputTexture = outputTexture;				
			}
			else
				handle.outputTexture = handle.inputTexture;

			// prepare for next filter
			if(m_GLPreviewFilterHandles.isLastHandle(handle))
				break;
			inputSize = handle.outputSize;
			inputTexture = handle.outputTexture;
		}
		m_FlipGLFilterTextureX = flipX;
		m_FlipGLFilterTextureY = flipY;

		// prepare texture preview shader
		if(m_TexturePreviewShader == null)
		{
			m_TexturePreviewShader = new TextureFragmentShader(m_GLPreviewFilterHandles.getLast().outputTexture);
			selectPreviewShader();
		}
		return true;
	}


	// Prepare allocations for RGBA preview filter.
	private boolean prepareRgbaPreviewFilterAllocations(Size size)
	{
		// check existing allocation
		if(m_FirstRgbaPreviewFilterAllocation != null)
		{
			Type type = m_FirstRgbaPreviewFilterAllocation.getType();
			if(type.getX() != size.width || type.getY() != size.height)
				releaseRgbaPreviewFilterAllocations();
		}

		// prepare shader to receive data from filters
		if(m_RSPreviewOutputTexture == null)
		{
			// The external texture and its shader are created once. They are not released when
			// allocations are reallocated for a new size.
			m_RSPreviewOutputTexture = new ExternalOESTexture(true);
			m_RSPreviewShader = new TextureFragmentShader(m_RSPreviewOutputTexture);
		}

		// create input allocation
		if(m_FirstRgbaPreviewFilterAllocation == null)
		{
			Type type = m_RgbaTypeBuilder
				.setX(size.width)
				.setY(size.height)
				.create();
			if(!m_RgbaPreviewFilterHandles.isEmpty())
			{
				m_FirstRgbaPreviewFilterAllocation = Allocation.createTyped(m_RenderScript, type, Allocation.USAGE_SCRIPT);
				Allocation input = m_FirstRgbaPreviewFilterAllocation;
				Size inputSize = size;

				// create allocation for each filter
				for(RSPreviewFilterHandle handle : m_RgbaPreviewFilterHandles)
				{
					// get filter flags
					int flags = handle.filter.getFlags();

					// get output size (flag 1 : filter decides output size)
					Size outputSize = handle.outputSize;
					if((flags & 1) == 0)
					{
						outputSize.width = inputSize.width;
						outputSize.height = inputSize.height;
					}
					else
					{
						handle.filter.getOutputSize(inputSize, outputSize);
						// The type is rebuilt only when the size changes. Later filters that keep
						// the size reuse it.
						if(!outputSize.equals(inputSize))
						{
							type = m_RgbaTypeBuilder
								.setX(outputSize.width)
								.setY(outputSize.height)
								.create();
						}
					}
					handle.inputSize.width = inputSize.width;
					handle.inputSize.height = inputSize.height;

					// prepare input
					handle.input = input;

					// prepare output (flag 2 : output goes to input allocation)
					if(!m_RgbaPreviewFilterHandles.isLastHandle(handle))
					{
						// Work in place only when the filter allows it and the size is unchanged.
						// Otherwise a new allocation of the current type is made.
						if((flags & 2) != 0 && outputSize.equals(inputSize))
							handle.output = handle.input;
						else
							handle.output = Allocation.createTyped(m_RenderScript, type, Allocation.USAGE_SCRIPT);
						input = handle.output;
						inputSize.width = outputSize.width;
						inputSize.height = outputSize.height;
					}

					// prepare for last filter output
					else
					{
						// The last filter writes straight to the surface of the OES texture that
						// the RenderScript preview shader samples.
						handle.output = Allocation.createTyped(m_RenderScript, type, Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);
						handle.output.setSurface(m_RSPreviewOutputTexture.getSurface());
						break;
					}
				}
			}
			else
			{
				// With no RGBA filters, the first allocation itself feeds the output texture
				// surface.
				m_FirstRgbaPreviewFilterAllocation = Allocation.createTyped(m_RenderScript, type, Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);
				m_FirstRgbaPreviewFilterAllocation.setSurface(m_RSPreviewOutputTexture.getSurface());
			}
		}
		return true;
	}


	// Prepare allocations for YUV preview filter.
	private boolean prepareYuvPreviewFilterAllocations(Size size)
	{
		// prepare
		int imageByteCount = size.width * size.height * 3 / 2;	// YUV 420
		
		// check existing allocation
		if(m_FirstYuvPreviewFilterAllocation != null)
		{
			Type type = m_FirstYuvPreviewFilterAllocation.getType();
			// The YUV type is one-dimensional, so its X is the byte count, not the width.
			if(type.getX() != imageByteCount)
				releaseYuvPreviewFilterAllocations();
		}

		// create input allocation (buffer in Java code)
		if(m_FirstYuvPreviewFilterAllocation == null)
		{
			Type type = m_YuvTypeBuilder
				.setX(imageByteCount)
				.create();
			int filterCount = m_YuvPreviewFilterHandles.size();
			m_FirstYuvPreviewFilterAllocation = Allocation.createTyped(m_RenderScript, type, Allocation.USAGE_SCRIPT);
			if(filterCount != 0)
			{
				Allocation input = m_FirstYuvPreviewFilterAllocation;
				Size inputSize = size;

				// create allocation for each filter
				for(int i = 0 ; i < filterCount ; ++i)
				{
					// get filter handle
					RSPreviewFilterHandle handle = m_YuvPreviewFilterHandles.get(i);

					// get output size
					Size outputSize = handle.outputSize;
					handle.filter.getOutputSize(inputSize, outputSize);
					handle.inputSize.width = inputSize.width;
					handle.inputSize.height = inputSize.height;

					// prepare input
					handle.input = input;

					// prepare output
					if(!outputSize.equals(inputSize))
					{
						type = m_YuvTypeBuilder
							.setX(outputSize.width * outputSize.height * 3 / 2)
							.create();
					}
					handle.output = Allocation.createTyped(m_RenderScript, type, Allocation.USAGE_SCRIPT);
					// Only non-last filters pass their output on. The last output is wired to the
					// conversion script below.
					if(i < filterCount - 1)
					{
						input = handle.output;
						inputSize.width = outputSize.width;
						inputSize.height = outputSize.height;
					}
					else 
						break;
				}
				
				// setup and connect final conversion script
				m_YuvPreviewConversionScript.setInput(m_YuvPreviewFilterHandles.getLast().output);
			}
			else
			{
				// With no YUV filters, the conversion script reads the first allocation directly.
				m_YuvPreviewConversionScript.setInput(m_FirstYuvPreviewFilterAllocation);
			}
		}
		return true;
	}


	// Queue rendering event.
	@Override
	public void queueRenderingEvent(Runnable rendering)
	{
		// Rendering work always runs on the GL thread.
		m_OpenGLContext.runInGLThread(rendering, 1);
	}

	// Recreate all surface views.
	private void recreateSurfaces()
	{
		// recreate direct output surface
		if(m_DirectOutputSurfaceView != null && m_DirectOutputSurfaceView.getVisibility() == View.VISIBLE)
		{
			LOG.W(TAG, "recreateSurfaces() - Recreate direct output surface view");
			// Hiding and then showing a SurfaceView makes it drop and recreate its surface.
			m_DirectOutputSurfaceView.setVisibility(View.INVISIBLE);
			m_DirectOutputSurfaceView.setVisibility(View.VISIBLE);
		}
	}


	// Release 3D preview rendering.
	private void release3DPreviewRendering(Handle handle, int apiFlags)
	{
		// data type check
		if(handle == null)
		{
			LOG.W(TAG, "release3DPreviewRendering() - Null handle");
			return;
		}
		threadAccessCheck();

		// check component state
		if(!isRunning())
		{
			LOG.W(TAG, "release3DPreviewRendering() - Component is not running");
			return;
		}
		LOG.V(TAG, "release3DPreviewRendering() - Handle : ", handle);

		// release handle
		if(m_Force3DPreviewRenderingHandles.remove(handle))
		{
			LOG.V(TAG, "release3DPreviewRendering() - Handle count : ", m_Force3DPreviewRenderingHandles.size());
			if(m_Force3DPreviewRenderingHandles.isEmpty())
				resetPreviewRenderingMode();
		}
		else
			LOG.W(TAG, "release3DPreviewRendering() - Invalid handle");
	}


	// Release allocations for preview filters
	private void releasePreviewFilterAllocations(HandleList<RSPreviewFilterHandle> handles)
	{
		if(!handles.isEmpty())
		{
			boolean isFirst = true;
			for(RSPreviewFilterHandle handle : handles)
			{
				if(handle.input != null)
				{
					// The first input is the shared first allocation. The caller destroys it
					// separately, so it is skipped here to avoid destroying it twice.
					if(!isFirst)
						handle.input.destroy();
					else
						isFirst = false;
					handle.input = null;
				}
				if(handle.output != null)
				{
					handle.output.destroy();
					handle.output = null;
				}
			}
		}
	}


	// Release textures and buffer for GL preview filter.
	private void releasePreviewFilterTextures()
	{
		if(!m_GLPreviewFilterHandles.isEmpty())
		{
			for(GLPreviewFilterHandle handle : m_GLPreviewFilterHandles)
			{
				// An in-place filter (flag 2) shares its input texture, and the first input is the
				// frame buffer's color texture. Neither is owned by the handle, so only distinct
				// output textures are released here.
				if(handle.outputTexture != null && handle.outputTexture != handle.inputTexture)
				{
					handle.outputTexture.release();
					handle.outputTexture = null;
				}
			}
			if(m_TexturePreviewShader != null)
			{
				m_TexturePreviewShader.release();
				m_TexturePreviewShader = null;
			}
		}
		if(m_PreviewGLFrameBuffer != null)
		{
			m_PreviewGLFrameBuffer.release();
			m_PreviewGLFrameBuffer = null;
		}
	}


	// Release allocations for RGBA preview filter.
	private void releaseRgbaPreviewFilterAllocations()
	{
		// release all allocations
		releasePreviewFilterAllocations(m_RgbaPreviewFilterHandles);
		if(m_FirstRgbaPreviewFilterAllocation != null)
		{
			m_FirstRgbaPreviewFilterAllocation.destroy();
			m_FirstRgbaPreviewFilterAllocation = null;
		}
	}


	// Release allocations for YUV preview filter.
	private void releaseYuvPreviewFilterAllocations()
	{
		// release all allocations
		releasePreviewFilterAllocations(m_YuvPreviewFilterHandles);
		if(m_FirstYuvPreviewFilterAllocation != null)
		{
			m_FirstYuvPreviewFilterAllocation.destroy();
			m_FirstYuvPreviewFilterAllocation = null;
		}
		
		// de-connect allocations and conversion script
		if(m_YuvPreviewConversionScript != null)
			m_YuvPreviewConversionScript.setInput(null);
	}


	// Remove event handler.
	@Override
	public <TEventArgs extends EventArgs> void removeEventHandler(EventKey<TEventArgs> key, EventHandler<? super TEventArgs> handler)
	{
		// overlay event
		if(key == EVENT_DRAW_OVERLAY)
		{
			threadAccessCheck();
			if(handler == null)
				throw new IllegalArgumentException("No event handler.");
			// The overlay is redrawn only when a handler was actually removed.
			if(m_DrawPreviewOverlayHandlers.remove(handler))
				invalidateOverlay();
			return;
		}

		// other events
		super.removeEventHandler(key, handler);
	}


	// Remove GL preview filter.
	private void removeGLPreviewFilter(GLPreviewFilterHandle handle)
	{
		if(!m_GLPreviewFilterHandles.contains(handle))
			return;
		LOG.V(TAG, "removeGLPreviewFilter() - Handle : ", handle);

		// de-initialize filter
		if(handle.isInitialized)
		{
			handle.filter.deinitialize();
			handle.isInitialized = false;
		}

		// update texture
		releasePreviewFilterTextures();
		
		// remove handle
		m_GLPreviewFilterHandles.remove(handle);
		// Once the last GL filter is gone, flipping is cleared and the shader is picked again.
		if(m_GLPreviewFilterHandles.isEmpty())
		{
			m_FlipGLFilterTextureX = m_FlipGLFilterTextureY = false;
			selectPreviewShader();
		}
		
		// notify
		invokeAsync(new Runnable() 
		{
			@Override
			public void run()
			{
				onPreviewFilterRemoved();
			}
		});
	}


	// Remove preview bounds calculator.
	private void removePreviewBoundsCalculator(Handle handle, int flags)
	{
		threadAccessCheck();

		// check parameter
		if(handle == null)
		{
			LOG.V(TAG, "removePreviewBoundsCalculator() - Null handle");
			return;
		}

		// remove handle
		synchronized(m_PreviewBoundsCalcHandles)
		{
			// Only the removal is done under the lock; bounds are updated after it is released.
			if(!m_PreviewBoundsCalcHandles.remove(handle))
			{
				LOG.W(TAG, "removePreviewBoundsCalculator() - Invalid handle");
				return;
			}
			LOG.V(TAG, "removePreviewBoundsCalculator() - Handle : ", handle);
		}

		// update bounds
		updateViewfinderBounds(null);
	}
	
	// Remove given preview renderer from list.
	private void removePreviewRendererInternal(PreviewRendererHandle rendererHandle)
	{
		// Callbacks fire only if the handle was still listed, and each only if its matching flag
		// is set.
		if(m_PreviewRendererHandles.remove(rendererHandle))
		{
			LOG.V(TAG, "removePreviewRendererInternal() - Handle : ", rendererHandle);
			// EGL context teardown is reported before deinitialization.
			if(rendererHandle.isEglContextCreated)
			{
				rendererHandle.renderer.onEglContextDestroyed(createPreviewRenderingParams(null));
				rendererHandle.isEglContextCreated = false;
			}
			if(rendererHandle.isInitialized)
			{
				rendererHandle.renderer.onDeinitialize(createPreviewRenderingParams(null));
				rendererHandle.isInitialized = false;
			}
			
			invokeAsync(m_OnPreviewRendererRemovedRunnable);
		}
	}


	// Remove RenderScript preview filter.
	private void removeRSPreviewFilter(RSPreviewFilterHandle handle)
	{
		// The list is chosen by filter type. An unknown or already removed handle returns early,
		// so a repeated close does nothing.
		if(!(handle.filter instanceof RgbaRSFilter ? m_RgbaPreviewFilterHandles.remove(handle) : m_YuvPreviewFilterHandles.remove(handle)))
			return;
		LOG.V(TAG, "removeRSPreviewFilter() - Handle : ", handle);

		// de-initialize filter
		if(handle.isInitialized)
		{
			handle.filter.deinitialize(m_RenderScript);
			handle.isInitialized = false;
		}

		// reset flipping state and shader when no filter remains
		if(m_YuvPreviewFilterHandles.isEmpty() && m_RgbaPreviewFilterHandles.isEmpty())
		{
			m_FlipRSFilterTextureX = m_FlipRSFilterTextureY = false; 
			selectPreviewShader();
			getCameraThread().invokeAsync(m_ClearPreviewCallbackRunnable);
		}

		// notify
		invokeAsync(new Runnable() 
		{
			@Override public void run()
			{
				onPreviewFilterRemoved();
			}
		});
	}


}
