package com.htc.camera2.gl;

import android.graphics.Rect;
import android.view.Surface;

import com.htc.camera2.CloseableHandle;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;
import com.htc.camera2.imaging.Size;

/**
 * OpenGL context component.
 */
public interface IOpenGLContext extends IComponent{
	
	
	/**
	 * Whether profile GL operation or not.
	 */
	public static final boolean PROFILE_GL_OPERATION = LOG.DEBUG;
	
	
	/**
	 * Bounds of default surface.
	 */
	public static final PropertyKey<Rect> PROPERTY_DEFAULT_SURFACE_BOUNDS = new PropertyKey<Rect>("DefaultSurfaceBounds", Rect.class, IOpenGLContext.class, new Rect());
	
	
	// Interfaces
	/**
	 * Renderer.
	 */
	interface Renderer{
		
		/**
		 * Deinitialize renderer.
		 * @param params Parameters for rendering.
		 */
		void onDeinitialize(RenderingParams params);
		
		
		/**
		 * Called when EGL context has been created.
		 * @param params Parameters for rendering.
		 */
		void onEglContextCreated(RenderingParams params);
		
		
		/**
		 * Called when EGL context has been destroyed.
		 * @param params Parameters for rendering.
		 */
		void onEglContextDestroyed(RenderingParams params);
		
		
		/**
		 * Initialize renderer.
		 * @param params Parameters for rendering.
		 */
		void onInitialize(RenderingParams params);
		
		
		/**
		 * Called when rendering.
		 * @param params Parameters for rendering.
		 */
		void onRender(RenderingParams params);
	}
	
	
	/**
	 * Parameters for rendering operation.
	 */
	class RenderingParams{
		
		// Common
		/**
		 * Empty parameter.
		 */
		public static final RenderingParams EMPTY = new RenderingParams();
		
		// Fields
		/**
		 * MVP matrix.
		 */
		public float[] mvpMatrix;
		/**
		 * Size of rendering surface.
		 */
		public Size surfaceSize;
		
		// Constructor
		/**
		 * Initialize empty parameters.
		 */
		public RenderingParams(){
			// Both fields are null. EMPTY is one shared instance with public fields, so a write to
			// it is seen by every user.
			this(null, null);
		}
		/**
		 * Initialize rendering parameters.
		 */
		public RenderingParams(Size surfaceSize, float[] mvpMatrix){
			// The array is stored by reference, so later changes by the caller show up here.
			this.mvpMatrix = mvpMatrix;
			this.surfaceSize = surfaceSize;
		}
	}
	
	
	// Abstract methods
	
	
	/**
	 * Add renderer for rendering to default surface.
	 * @param renderer Renderer.
	 * @param flags Flags.
	 * @return Handle of added renderer.
	 */
	CloseableHandle addDefaultSurfaceRenderer(Renderer renderer, int flags);
	
	/**
	 * Compose MVP matrix.
	 * @param width Width of rendering surface.
	 * @param height Height of rendering surface.
	 * @param mvpMatrix Array to receive MVP matrix.
	 */
	void calculateMvpMatrix(int width, int height, float[] mvpMatrix);
	
	/**
	 * Create EGL surface for given surface.
	 * @param surface Surface to create EGL surface.
	 * @param pixelWidth Width in pixel.
	 * @param pixelHeight Height in pixel.
	 * @param flags Flags.
	 * @return Handle of created EGL surface.
	 */
	CloseableHandle createEglSurface(Surface surface, int pixelWidth, int pixelHeight, int flags);
	
	/**
	 * Check whether current thread is GL thread or not.
	 * @return True if current thread is GL thread, otherwise false.
	 */
	boolean isGLThread();
	
	/**
	 * Request rendering default surface.
	 * @param flags Flags.
	 * @return Handle of rendering request.
	 */
	CloseableHandle requestRenderingDefaultSurface(int flags);
	
	/**
	 * Run action in GL thread.
	 * @param action Action.
	 * @param flags Flags.
	 * @return Whether the action was accepted or not.
	 */
	boolean runInGLThread(Runnable action, int flags);
	
	/**
	 * Set rendering rate of default surface.
	 * @param targetRate Target rate of rendering.
	 * @param minRate Minimum rate of rendering.
	 * @param flags Flags.
	 * @return Handle of rendering rate setting.
	 */
	CloseableHandle setDefaultSurfaceRenderingRate(float targetRate, float minRate, int flags);
	
	/**
	 * Switch to specific EGL surface for rendering.
	 * @param eglSurfaceHandle EGL surface handle.
	 * @param flags Flags.
	 * @return Handle of switching EGL surface.
	 */
	CloseableHandle switchToEglSurface(Handle eglSurfaceHandle, int flags);
}
