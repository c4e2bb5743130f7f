/*
 * Runs one shared OpenGL ES 2.0 EGL context on a dedicated GL worker thread and keeps redrawing a
 * translucent SurfaceView for the renderers registered with it. Callers on other threads get
 * CloseableHandle objects back. The matching GL-side work is posted to the GL thread with
 * runInGLThread, which holds runnables in a pending list until the thread's handler exists.
 * SurfaceHolder callbacks forward surface changes to the GL thread and block for up to 3 seconds,
 * so the EGL surface is updated before the callback returns. Rendering is a self-rescheduling
 * MSG_RENDER_DEFAULT_SURFACE message that starts only when a render request exists, no suspend
 * request exists and the default surface is usable. The EGL context is created lazily and torn
 * down when the last request is released or the surface is destroyed, while made-current surfaces
 * form a stack so that ending one restores the previous.
 */
package com.htc.camera2.gl;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.WorkerThread;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.debug.ThreadMonitor;
import com.htc.camera2.imaging.Size;

import java.util.LinkedList;
import java.util.Locale;

/**
 * Most EGL fields and the handle lists are read and changed on the GL thread. The SurfaceView, the
 * request counter and the remembered surface fields are changed on the threads that call the
 * public methods and receive the surface callbacks.
 */
class OpenGLContext extends CameraComponent implements IOpenGLContext
{


	///////////////////////////////////////////////////////////////////////////
	// Private Constants
	///////////////////////////////////////////////////////////////////////////

	private static final boolean CHECK_RENDERING_INTERVAL = LOG.DEBUG;
	/**
	 * Asks for 2x multisampling (one sample buffer, two samples), a 16-bit depth buffer, no
	 * stencil, 8 bits per RGBA channel and ES2 rendering. The list ends with EGL_NONE as EGL
	 * requires, and createEGLConfig keeps only the first matching config.
	 */
	private static final int[] ARGB_CONFIG_ATTRS = 
	{ 
		EGL14.EGL_SAMPLE_BUFFERS, 1,
		EGL14.EGL_SAMPLES, 2,
		EGL14.EGL_DEPTH_SIZE, 16, 
		EGL14.EGL_STENCIL_SIZE, 0, 
		EGL14.EGL_RED_SIZE, 8, 
		EGL14.EGL_GREEN_SIZE, 8, 
		EGL14.EGL_BLUE_SIZE, 8, 
		EGL14.EGL_ALPHA_SIZE, 8,
		EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, 
		EGL14.EGL_NONE
	};
	/**
	 * Must match the 60f field of view passed to Matrix.perspectiveM in calculateMvpMatrix,
	 * because zDist is derived from it so that the z=0 plane exactly fills the viewport height.
	 */
	private static final float VIEW_ANGLE_RADIANS = (float)Math.toRadians(60);

	// Messages
	private static final int MSG_RENDER_DEFAULT_SURFACE = 10000;
	/**
	 * Carries the Runnable in obj and the RUNGLTHREAD flags in arg1.
	 */
	private static final int MSG_RUN_IN_GL_THREAD = 10001;
	/**
	 * Reposted every 2000 ms by checkRenderingRate while rendering runs, and removed by
	 * stopRenderingDefaultSurface.
	 */
	private static final int MSG_CHECK_RENDERING_RATE = 10010;
	/**
	 * Sent to this component's own handler rather than the GL thread, and handled in
	 * handleMessage, because it changes SurfaceView visibility.
	 */
	private static final int MSG_RECREATE_SURFACE = 10020;
	/**
	 * Suspend and resume messages carry the suspend CloseableHandle in obj.
	 */
	private static final int MSG_SUSPEND_RENDERING_DEFAULT_SURFACE = 11000;
	private static final int MSG_RESUME_RENDERING_DEFAULT_SURFACE = 11001;
	/**
	 * obj holds another Message whose target Handler is invoked directly on the GL thread, and
	 * arg1 may carry UI_THREAD_PROC_FLAG_KEEP_MESSAGE.
	 */
	private static final int MSG_UI_THREAD_PROC = 12000;

	// Flags
	private static final int RUNGLTHREAD_FLAG_USE_MESSAGE_QUEUE = 1;
	/**
	 * USE_MESSAGE_QUEUE forces queuing even on the GL thread. NEED_CONTEXT makes
	 * runInGLThreadInternal create a one-time context when none exists and destroy it after the
	 * runnable.
	 */
	private static final int RUNGLTHREAD_FLAG_NEED_CONTEXT = 2;
	/**
	 * Passed to endUseEglSurface to skip eglSwapBuffers, used when a surface is about to be
	 * destroyed so no frame is presented.
	 */
	private static final int ENDEGLSURF_DISCARDBACKBUFFER = 4;
	/**
	 * When set, the forwarded Message is not recycled after dispatch.
	 */
	private static final int UI_THREAD_PROC_FLAG_KEEP_MESSAGE = 8;

	// Limits
	private static final int MAX_SURFACE_WIDTH = 4096;
	/**
	 * The public createEglSurface rejects a width or height outside 1..4096, so a request for 4097
	 * x 100 returns null.
	 */
	private static final int MAX_SURFACE_HEIGHT = 4096;
	/**
	 * Time in ms above which a profiled EGL or GL call is logged as slow when PROFILE_GL_OPERATION
	 * is on.
	 */
	private static final long GL_OPERATION_THRESHOLD = 20;
	/**
	 * With no rate handles this gives an interval of (long)(1000 / 30) = 33 ms.
	 */
	private static final float FPS_DEFAULT = 30.0f;


	///////////////////////////////////////////////////////////////////////////
	// Private Classes
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Handle for EGL surface
	 */
	private final class EglSurfaceHandle extends CloseableHandle
	{
		// Fields
		public EGLSurface eglSurface;
		/**
		 * Set when eglSwapBuffers or eglMakeCurrent fails on this surface, after which
		 * switchToEglSurface refuses it for the rest of the handle's life.
		 */
		public boolean hasError;
		/**
		 * Only the default handle's matrix is computed in this class, in
		 * onDefaultSurfaceChangedInternal, and prepareRenderingParams hands this same array to
		 * renderers.
		 */
		public final float[] mvpMatrix  = new float[16];
		public int width;
		public int height;
		/**
		 * Null for Pbuffer handles created without an Android surface.
		 */
		public final Surface surface;

		/**
		 * Initialize new EglSurfaceHandle instance
		 * @param surface Android surface.
		 * @param width Width of surface.
		 * @param height Height of surface.
		 */
		public EglSurfaceHandle(Surface surface, int width, int height)
		{
			super("EGLSurface");
			this.surface = surface;
			this.width = width;
			this.height = height;
		}

		/**
		 * The EGL surface can only be destroyed on the GL thread, so closing from any other thread
		 * throws IllegalAccessError instead of posting the work.
		 */
		@Override
		protected void onClose(int flags)
		{
			// GL thread only
			if(isGLThread())
				destroyEglSurface(this);
			else
				throw new IllegalAccessError("Not called in GL thread");
		}
	}


	/**
	 * Handle for requested rendering rate
	 */
	@SuppressWarnings("unused")
	private final class RenderingRateHandle extends CloseableHandle
	{
		// Fields
		public final float minFps;
		/**
		 * NaN for either bound means that side is unconstrained in
		 * updateDefaultSurfaceRenderingRate.
		 */
		public final float maxFps;

		/**
		 * Initialize new RenderingRateHandle instance
		 * @param minFps Minimum required FPS.
		 * @param maxFps Maximum required FPS.
		 */
		public RenderingRateHandle(float minFps, float maxFps)
		{
			super("RenderingRate");
			this.minFps = minFps;
			this.maxFps = maxFps;
		}

		/**
		 * The rate list is GL-thread state, so removal is posted to the GL thread rather than done
		 * in place.
		 */
		@Override
		protected void onClose(int flags)
		{
			if(!runInGLThread(new Runnable()
			{
				@Override
				public void run()
				{
					releaseDefaultSurfaceRenderingRate(RenderingRateHandle.this);
				}
			}, 0))
				LOG.E(OpenGLContext.this.TAG, "onClose() - Fail to perform cross-thread operation");
		}
	}


	/**
	 * Handle for surface renderer
	 */
	@SuppressWarnings("unused")
	private final class SurfaceRendererHandle extends CloseableHandle
	{
		// Fields
		public boolean isEglStateNotified;
		/**
		 * These two flags keep onInitialize and onEglContextCreated from being called twice. They
		 * also ensure onEglContextDestroyed and onDeinitialize are only called when the matching
		 * setup call happened.
		 */
		public boolean isInitialized;
		public final IOpenGLContext.Renderer renderer;

		/**
		 * Initialize new SurfaceRenderHandle instance
		 * @param renderer Renderer.
		 */
		public SurfaceRendererHandle(IOpenGLContext.Renderer renderer)
		{
			super("SurfaceRenderer");
			this.renderer = renderer;
		}

		/**
		 * The renderer list is iterated during rendering on the GL thread, so removal is posted
		 * there instead of done on the closing thread.
		 */
		@Override
		protected void onClose(int flags)
		{
			// remove renderer in GL thread
			if(!runInGLThread(new Runnable()
			{
				@Override
				public void run()
				{
					removeDefaultSurfaceRenderer(SurfaceRendererHandle.this);
				}
			}, 0))
				LOG.E(OpenGLContext.this.TAG, "onClose() - Fail to perform cross-thread operation");
		}
	}


	/**
	 * GL thread
	 */
	private final class GLThread extends WorkerThread
	{
		/**
		 * Initialize new GLThread instance
		 */
		public GLThread()
		{
			super("GL thread");
		}

		/**
		 * Dispatches this class's message IDs first, then lets WorkerThread handle its own.
		 */
		@Override
		protected void handleMessage(Message msg)
		{
			OpenGLContext.this.handleGLThreadMessage(msg);
			super.handleMessage(msg);
		}

		/**
		 * Runs on the new thread. Rate handles posted before start are already in the list, so the
		 * interval is computed before queued runnables run. Pending runnables run inline in the
		 * order they were queued.
		 */
		@Override
		protected void onEnter()
		{
			LOG.W(TAG, "*** GL thread started ***");
			super.onEnter();

			// start monitoring
			ThreadMonitor threadMonitor = getCameraActivity().getThreadMonitor();
			if(threadMonitor != null)
				threadMonitor.startMonitorCurrentThread();

			// update rendering interval
			updateDefaultSurfaceRenderingRate();

			// run pending runnables
			synchronized(m_PendingGLRunnables)
			{
				// The loop runs under the same lock that runInGLThread uses, so a runnable is
				// either in this list or sent to the handler, never lost between the two paths.
				for(Object[] taskInfo : m_PendingGLRunnables)
					runInGLThreadInternal((Runnable)taskInfo[0], (Integer)taskInfo[1]);
				m_PendingGLRunnables.clear();
			}
		}

		@Override
		protected void onExit()
		{
			// The context is destroyed before WorkerThread's own exit handling, while still on the
			// thread that made it current.
			destroyEglContext();
			super.onExit();

			// stop monitoring
			ThreadMonitor threadMonitor = getCameraActivity().getThreadMonitor();
			if(threadMonitor != null)
				threadMonitor.stopMonitorCurrentThread();

			LOG.W(TAG, "*** GL thread stopped ***");
		}

		@Override
		protected void onUnhandledExceptionOccurred(Throwable ex)
		{
			// Same cleanup as onExit, so an uncaught exception does not leave the context or its
			// surfaces alive.
			destroyEglContext();
			super.onUnhandledExceptionOccurred(ex);

			// stop monitoring
			ThreadMonitor threadMonitor = getCameraActivity().getThreadMonitor();
			if(threadMonitor != null)
				threadMonitor.stopMonitorCurrentThread();

			LOG.W(TAG, "*** GL thread stopped ***");
		}
	}


	///////////////////////////////////////////////////////////////////////////
	// Private Fields
	///////////////////////////////////////////////////////////////////////////

	// Fields
	private boolean m_CanUseDefaultSurface;
	/**
	 * Remembered from the last onDefaultSurfaceChanged call so the orientation callback can replay
	 * it with the same surface, format and size.
	 */
	private Surface m_CurrentSurface;
	private int m_CurrentSurfaceFormat;
	/**
	 * Created on the first surfaceChanged, dropped on surfaceDestroyed. Its eglSurface is created
	 * lazily by createDefaultEglSurface and nulled when destroyed. It is kept out of
	 * m_EglSurfaceHandles.
	 */
	private EglSurfaceHandle m_DefaultEglSurfaceHandle;
	/**
	 * Milliseconds between frame starts. 0 means no throttling, so the next tick is scheduled with
	 * no delay.
	 */
	private long m_DefaultSurfaceRenderInterval;
	private EGLConfig m_EGLConfig;
	private EGLContext m_EGLContext;
	private EGLDisplay m_EGLDisplay;
	private volatile GLThread m_GLThread;
	/**
	 * elapsedRealtime of the last frame start. 0 means no frame since rendering was last stopped.
	 */
	private long m_LastDefaultSurfaceRenderTime;
	private long m_LastRenderingRateCheckTime;
	/**
	 * Each entry is {Runnable, Integer flags}, capped at 128 entries until the GL thread's handler
	 * exists.
	 */
	private final LinkedList<Object[]> m_PendingGLRunnables = new LinkedList<>();
	private final Size m_CurrentSurfaceSize = new Size();
	/**
	 * Frames rendered since the last rate check. Divided by elapsed time in checkRenderingRate.
	 */
	private int m_RenderingCount;
	/**
	 * Number of open request handles, counted on the requesting thread. It decides whether the
	 * SurfaceView is shown or hidden.
	 */
	int m_RenderingDefaultSurfaceReqCount;
	/**
	 * Suspend handle taken on deactivation. It is closed on activation or resume so the lock
	 * screen does not leave rendering stopped.
	 */
	private CloseableHandle m_ScreenSaveSuspendRenderingHandle;
	SurfaceView m_SurfaceView;

	// Collections
	private final HandleList<EglSurfaceHandle> m_ActiveEglSurfaceHandles = new HandleList<>();
	private final HandleList<SurfaceRendererHandle> m_DefaultSurfaceRendererHandles = new HandleList<>();
	private final HandleList<RenderingRateHandle> m_DefaultSurfaceRenderingRateHandles = new HandleList<>();
	/**
	 * Surfaces made through the public createEglSurface. All are destroyed together with the
	 * context.
	 */
	private final HandleList<EglSurfaceHandle> m_EglSurfaceHandles = new HandleList<>();
	/**
	 * One instance reused for every renderer call, refilled by prepareRenderingParams before use.
	 */
	private final RenderingParams m_RenderingParams = new RenderingParams(new Size(), null);
	/**
	 * Requests to render the default surface. Rendering runs only while this list is non-empty.
	 */
	private final HandleList<Handle> m_RequestRenderingDefaultSurfaceHandles = new HandleList<>();
	/**
	 * Suspend requests. Any entry here blocks startRenderingDefaultSurface.
	 */
	private final HandleList<Handle> m_SuspendRenderingDefaultSurfaceHandles = new HandleList<>();


	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Initialize new OpenGLContext instance.
	 * @param cameraActivity HTCCamera.
	 */
	OpenGLContext(HTCCamera cameraActivity)
	{
		super("OpenGL Context Manager", true, cameraActivity);
	}


	///////////////////////////////////////////////////////////////////////////
	// Public Methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public CloseableHandle addDefaultSurfaceRenderer(Renderer renderer, int flags)
	{
		// check parameter
		if(renderer == null)
		{
			// A null renderer yields null, so callers must not close the result blindly.
			LOG.E(TAG, "addDefaultSurfaceRenderer() - No renderer");
			return null;
		}

		// create handle
		final SurfaceRendererHandle handle = new SurfaceRendererHandle(renderer);
		LOG.V(TAG, "addDefaultSurfaceRenderer() - Handle : ", handle);

		// call internal
		if(!isGLThread())
		{
			// Off the GL thread, registration is posted, so the renderer gets its first callbacks
			// later on the GL thread.
			if(!runInGLThread(new Runnable()
			{
				@Override
				public void run()
				{
					addDefaultSurfaceRendererInternal(handle);
				}
			}, 0))
			{
				LOG.E(TAG, "addDefaultSurfaceRenderer() - Fail to perform cross-thread operation");
			}
		}
		else
			addDefaultSurfaceRendererInternal(handle);

		// complete
		return handle;
	}
	
	
	// Add rendering handle.
	private void addDefaultSurfaceRendererInternal(SurfaceRendererHandle handle)
	{
		// add handle
		LOG.V(TAG, "addDefaultSurfaceRendererInternal() - Handle : ", handle);
		// If a context and a default EGL surface already exist, the renderer is set up at once.
		// Otherwise switchToEglSurface sets it up the next time the default surface becomes
		// current.
		m_DefaultSurfaceRendererHandles.add(handle);
		
		// notify EGL state
		if(m_EGLContext != null && m_DefaultEglSurfaceHandle.eglSurface != null)
		{
			// initialize
			prepareRenderingParams(m_DefaultEglSurfaceHandle);
			handle.renderer.onInitialize(m_RenderingParams);
			handle.isInitialized = true;
			
			// notify EGL state
			handle.renderer.onEglContextCreated(m_RenderingParams);
			handle.isEglStateNotified = true;
		}
	}


	/**
	 * Builds a pixel-space matrix. The camera sits at zDist on the Z axis looking at the origin.
	 * With a 60 degree field of view, half the visible height at z=0 is zDist * tan(30°) = height
	 * / 2, so one unit equals one pixel. Y is then flipped and the origin moved by half the size,
	 * so pixel (0,0) lands at the top-left. For 1920 x 1080, zDist ≈ 1080 / 1.1547 ≈ 935.3, well
	 * inside the 1..5000 near/far range.
	 */
	@Override
	public void calculateMvpMatrix(int width, int height, float[] mvpMatrix)
	{
		// get aspect ratio
		final float ratio = (float)width / (float)height;

		// temporary matrices
		float[] projectionMatrix = new float[16];
		float[] viewMatrix = new float[16];

		// calculate Z distance
		final float zDist = (float)(height / (2.0 * Math.tan(VIEW_ANGLE_RADIANS / 2.0f)));

		// calculate view-projection matrix
		Matrix.perspectiveM(projectionMatrix, 0, 60f, ratio, 1f, 5000f);
		Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, zDist, 0f, 0f, 0f, 0f, 1f, 0f);
		// The product is projection × view. Multiplying on the right by the scale and translation
		// means vertices are shifted first, then flipped, then viewed.
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

		// Flip Y
		Matrix.scaleM(mvpMatrix, 0, 1f, -1f, 1f);
		
		// translate center to origin 
		Matrix.translateM(mvpMatrix, 0, -(width / 2), -(height / 2), 0f);
	}


	/**
	 * Check EGL error.
	 * @param operationName Name of operation.
	 */
	public void checkEglError(String operationName)
	{
		// eglGetError returns and resets the calling thread's last EGL error, so only the first
		// check after a failure sees it. The error is logged, nothing more.
		int error = EGL14.eglGetError();
		if(error != EGL14.EGL_SUCCESS)
			LOG.E(TAG, "checkEglError() - Operation : " + operationName + ", error : " + error + ", message : " + GLUtils.getEGLErrorString(error));
	}


	// Check rendering rate.
	private void checkRenderingRate()
	{
		// check FPS
		long time = System.nanoTime();
		// The first call only records the start time. Later calls compute frames per second, for
		// example 60 frames over 2e9 ns gives 60 / 2e9 × 1e9 = 30.
		if(m_LastRenderingRateCheckTime > 0)
		{
			float fps = m_RenderingCount / ((float)(time - m_LastRenderingRateCheckTime)) * 1E9f;
			LOG.V(TAG, String.format(Locale.US, "checkRenderingRate() - FPS : %.2f", fps));
		}
		m_RenderingCount = 0;
		m_LastRenderingRateCheckTime = time;

		// send next request
		m_GLThread.sendMessage(MSG_CHECK_RENDERING_RATE, 2000);
	}


	// Create default EGL surface
	private boolean createDefaultEglSurface()
	{
		// check default surface handle
		if(m_DefaultEglSurfaceHandle == null)
			return false;

		// check surface
		if(m_DefaultEglSurfaceHandle.eglSurface != null)
			return true;
		// Returns false only when no default handle exists yet, and true at once when its EGL
		// surface already exists. A new surface is bound to the handle's stored Android surface.
		LOG.W(TAG, "createDefaultEglSurface()");

		// create EGL surface
		EGLSurface surface = createEglSurface(m_DefaultEglSurfaceHandle.surface);
		if(surface == null)
		{
			LOG.E(TAG, "createDefaultEglSurface() - Fail to create default EGL surface");
			return false;
		}

		// complete
		m_DefaultEglSurfaceHandle.eglSurface = surface;
		return true;
	}


	// Create EGL configuration.
	private EGLConfig createEGLConfig(int[] attrs)
	{
		// get number of configurations
		int[] numConfigs = new int[1];
		// Asks EGL for at most one config. A failed call and zero matches both yield null.
		EGLConfig[] temp = new EGLConfig[1];
		if(!EGL14.eglChooseConfig(m_EGLDisplay, attrs, 0, temp, 0, 1, numConfigs, 0))
			return null;
		if(numConfigs[0] <= 0)
			return null;

		// complete
		return temp[0];
	}


	// Create EGL context.
	private boolean createEglContext()
	{
		// check status
		if(m_EGLContext != null)
			return true;

		// create display
		if(m_EGLDisplay == null)
		{
			// The display is fetched once and kept until destroyEglContext terminates it.
			LOG.W(TAG, "createEglContext() - Create EGL display");
			m_EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		}
		
		// initialize
		int[] version = new int[2];
		// Writes the EGL major version to version[0] and the minor version to version[1].
		EGL14.eglInitialize(m_EGLDisplay, version, 0, version, 1);
		LOG.V(TAG, "createEglContext() - EGL version : ", version[0], ".", version[1]);
		
		// create configuration
		m_EGLConfig = createEGLConfig(ARGB_CONFIG_ATTRS);
		if(m_EGLConfig == null)
		{
			LOG.E(TAG, "createEglContext() - No EGL configuration");
			return false;
		}

		// create EGL context
		LOG.W(TAG, "createEglContext() - Create EGL context");
		int[] ctxAttrs =
		{
			EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
			EGL14.EGL_NONE
		};
		// m_EGLContext is always null at this point because of the early return, so the share
		// context passed is EGL_NO_CONTEXT.
		EGLContext context = EGL14.eglCreateContext(m_EGLDisplay, m_EGLConfig, (m_EGLContext != null ? m_EGLContext : EGL14.EGL_NO_CONTEXT), ctxAttrs, 0);
		if(context == null || context == EGL14.EGL_NO_CONTEXT)
		{
			LOG.E(TAG, "createEglContext() - Fail to create EGL context");
			checkEglError("Create EGL context");
			return false;
		}
		m_EGLContext = context;
		// The static holder is told only after the field is set, so the context exists when it is
		// notified.
		EglContextHolder.notifyEglContextCreated();
		
		// complete
		return true;
	}


	/**
	 * Must be called on the GL thread with a context already created. A null Surface gives a
	 * Pbuffer of the given size. Otherwise a window surface is made, and width and height are only
	 * stored on the handle for the viewport.
	 */
	@Override
	public CloseableHandle createEglSurface(Surface surface, int width, int height, int flags)
	{
		// check parameter
		if(width <= 0 || height <= 0 || width > MAX_SURFACE_WIDTH || height > MAX_SURFACE_HEIGHT)
		{
			LOG.E(TAG, "createEglSurface() - Invalid size : " + width + " x " + height);
			return null;
		}

		// check thread
		if(!isGLThread())
		{
			LOG.E(TAG, "createEglSurface() - Not called in GL thread");
			return null;
		}

		// check EGL context
		if(m_EGLContext == null)
		{
			LOG.E(TAG, "createEglSurface() - No EGL context");
			return null;
		}

		// create EGL surface
		EGLSurface eglSurface;
		if(surface != null)
			eglSurface = createEglSurface(surface);
		else
			eglSurface = createEglSurface(width, height);
		if(eglSurface == null)
		{
			LOG.E(TAG, "createEglSurface() - Fail to create EGL surface");
			return null;
		}

		// create handle
		EglSurfaceHandle handle = new EglSurfaceHandle(surface, width, height);
		handle.eglSurface = eglSurface;
		// The new handle is tracked but not current; switchToEglSurface must be called to draw
		// into it.
		m_EglSurfaceHandles.add(handle);

		// complete
		return handle;
	}


	// Create EGL surface for surface
	private EGLSurface createEglSurface(Surface surface)
	{
		// create EGL surface
		int[] surfaceAttrs =
		{
			EGL14.EGL_NONE
		};
		// The queried size is only logged, and the handle keeps the size the caller passed.
		EGLSurface eglSurface = EGL14.eglCreateWindowSurface(m_EGLDisplay, m_EGLConfig, surface, surfaceAttrs, 0);
		if(eglSurface != EGL14.EGL_NO_SURFACE)
		{
			int[] size = new int[2];
			EGL14.eglQuerySurface(m_EGLDisplay, eglSurface, EGL14.EGL_WIDTH, size, 0);
			EGL14.eglQuerySurface(m_EGLDisplay, eglSurface, EGL14.EGL_HEIGHT, size, 1);
			LOG.W(TAG, "createEglSurface() - Create EGL surface " + eglSurface + " for surface " + surface + ", size : " + size[0] + " x " + size[1]);
		}
		else
		{
			LOG.W(TAG, "createEglSurface() - Fail to create EGL surface for surface " + surface);
			checkEglError("Create EGL surface");
			// EGL_NO_SURFACE is turned into null so every caller only tests for null.
			eglSurface = null;
		}
		return eglSurface;
	}


	// Create EGL surface for off-screen buffer.
	private EGLSurface createEglSurface(int width, int height)
	{
		// create surface
		int[] surfaceAttrs =
		{
			EGL14.EGL_WIDTH, width,
			EGL14.EGL_HEIGHT, height,
			EGL14.EGL_NONE
		};
		// Creates an off-screen buffer of exactly width x height with the shared config.
		EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(m_EGLDisplay, m_EGLConfig, surfaceAttrs, 0);
		if(eglSurface != EGL14.EGL_NO_SURFACE)
			LOG.W(TAG, "createEglSurface() - Create Pbuffer EGL surface " + eglSurface + ", size : " + width + " x " + height);
		else
		{
			LOG.W(TAG, "createEglSurface() - Fail to create Pbuffer EGL surface with size " + width + " x " + height);
			checkEglError("Create Pbuffer EGL surface");
			eglSurface = null;
		}

		// complete
		return eglSurface;
	}


	/**
	 * Stopping the GL thread runs GLThread.onExit, which destroys the EGL context on that thread.
	 */
	@Override
	protected void deinitializeOverride()
	{
		// clean up
		if(m_GLThread != null)
			m_GLThread.exit();

		// call super
		super.deinitializeOverride();
	}


	// Destroy default EGL surface.
	private void destroyDefaultEglSurface()
	{
		// check parameter
		if(m_DefaultEglSurfaceHandle == null || m_DefaultEglSurfaceHandle.eglSurface == null)
			return;
		// The surface is removed from the active stack first, with no swap, so another surface or
		// no surface is current before it is destroyed.
		LOG.W(TAG, "destroyDefaultEglSurface()");

		// switch to no surface
		endUseEglSurface(m_DefaultEglSurfaceHandle, ENDEGLSURF_DISCARDBACKBUFFER);

		// destroy EGL surface
		if(!EGL14.eglDestroySurface(m_EGLDisplay, m_DefaultEglSurfaceHandle.eglSurface))
			LOG.E(TAG, "destroyDefaultEglSurface() - Fail to destroy default EGL surface");
		m_DefaultEglSurfaceHandle.eglSurface = null;
	}


	// Destroy EGL context.
	private void destroyEglContext()
	{
		// check state
		if(m_EGLContext == null)
			return;

		// switch to no surface
		{
			// switch to no surface
			long time = PROFILE_GL_OPERATION ? SystemClock.elapsedRealtime() : 0;
			// The context is unbound from the thread first. Renderers are then told in reverse
			// order, and only those that were told of creation. isInitialized stays true, so a
			// later switch only resends onEglContextCreated.
			if(!EGL14.eglMakeCurrent(m_EGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT))
			{
				LOG.E(TAG, "destroyEglContext() - Fail to switch to EGL_NO_SURFACE");
				checkEglError("Switch to EGL_NO_SURFACE");
			}
			if(PROFILE_GL_OPERATION)
			{
				time = SystemClock.elapsedRealtime() - time;
				if(time > GL_OPERATION_THRESHOLD)
					LOG.W(TAG, "destroyEglContext() - Take " + time + " ms to call eglMakeCurrent(), EGL surface : " + EGL14.EGL_NO_SURFACE);
			}

			// notify EGL state
			for(int i = m_DefaultSurfaceRendererHandles.size() - 1 ; i >= 0 ; --i)
			{
				final SurfaceRendererHandle handle = m_DefaultSurfaceRendererHandles.get(i);
				if(handle.isInitialized && handle.isEglStateNotified)
				{
					handle.renderer.onEglContextDestroyed(m_RenderingParams);
					handle.isEglStateNotified = false;
				}
			}
		}

		// destroy EGL surfaces
		if(m_EglSurfaceHandles.size() > 0)
		{
			// These surfaces are destroyed directly, not through endUseEglSurface, and the active
			// stack is cleared once at the end.
			LOG.V(TAG, "destroyEglContext() - Destroy all EGL surfaces");
			for(int i = m_EglSurfaceHandles.size() - 1 ; i >= 0 ; --i)
			{
				final EglSurfaceHandle handle = m_EglSurfaceHandles.get(i);
				if(handle.eglSurface != null && handle.eglSurface != EGL14.EGL_NO_SURFACE)
				{
					if(!EGL14.eglDestroySurface(m_EGLDisplay, handle.eglSurface))
						LOG.E(TAG, "destroyEglContext() - Fail to destroy EGL surface for " + handle);
					handle.eglSurface = null;
				}
			}
			m_EglSurfaceHandles.clear();
		}
		// The default handle object survives with a null eglSurface, so rendering can recreate the
		// surface after a new context exists.
		destroyDefaultEglSurface();

		// destroy EGL context
		LOG.W(TAG, "destroyEglContext() - Destroy EGL context");
		// The display is terminated and every EGL field is nulled, so the next createEglContext
		// starts from a fresh display.
		EGL14.eglDestroyContext(m_EGLDisplay, m_EGLContext);
		EglContextHolder.notifyEglContextDestroyed();

		// terminate EGL
		if(m_EGLDisplay != null)
			EGL14.eglTerminate(m_EGLDisplay);
		m_EGLContext = null;
		m_EGLConfig = null;
		m_EGLDisplay = null;

		// clear handles
		m_ActiveEglSurfaceHandles.clear();
	}


	// Destroy EGL surface.
	private void destroyEglSurface(EglSurfaceHandle handle)
	{
		// check parameter
		if(handle == m_DefaultEglSurfaceHandle)
		{
			// Only destroyDefaultEglSurface and the surface-destroyed path may release the default
			// surface.
			LOG.E(TAG, "destroyEglSurface() - Cannot destroy default EGL surface");
			return;
		}
		// Removal doubles as a guard, so a second close of the same handle does nothing.
		if(!m_EglSurfaceHandles.remove(handle))
			return;

		// destroy EGL surface
		if(handle.eglSurface != null)
		{
			// switch to no surface
			endUseEglSurface(handle, ENDEGLSURF_DISCARDBACKBUFFER);
			
			// destroy EGL surface
			if(!EGL14.eglDestroySurface(m_EGLDisplay, handle.eglSurface))
				LOG.E(TAG, "destroyEglSurface() - Fail to destroy EGL surface for " + handle);
			handle.eglSurface = null;
		}
	}


	// End usage of EGL surface.
	private void endUseEglSurface(EglSurfaceHandle handle, int flags)
	{
		// check parameter
		if(handle.eglSurface == null)
		{
			// Only the top of the stack is swapped and replaced. A handle deeper in the stack is
			// just removed and the current surface stays. For a stack [A, B, C], ending C swaps C
			// and makes B current with B's viewport, while ending B only drops B.
			LOG.E(TAG, "endUseEglSurface() - No EGL surface");
			return;
		}

		// check active handles
		boolean isActiveHandle = m_ActiveEglSurfaceHandles.isLastHandle(handle);
		if(!m_ActiveEglSurfaceHandles.remove(handle))
			return;
		if(!isActiveHandle)
			return;
		
		// swap buffer
		if((flags & ENDEGLSURF_DISCARDBACKBUFFER) == 0)
		{
			long time = PROFILE_GL_OPERATION ? SystemClock.elapsedRealtime() : 0;
			if(!EGL14.eglSwapBuffers(m_EGLDisplay, handle.eglSurface))
			{
				LOG.E(TAG, "endUseEglSurface() - Fail to swap buffers");
				checkEglError("Swap buffer");
				// Marking the error makes switchToEglSurface refuse this surface from now on.
				handle.hasError = true;
			}
			if(PROFILE_GL_OPERATION)
			{
				time = SystemClock.elapsedRealtime() - time;
				if(time > GL_OPERATION_THRESHOLD)
					LOG.W(TAG, "endUseEglSurface() - Take " + time + " ms to call eglSwapBuffers(), EGL surface : " + handle.eglSurface);
			}
		}

		// switch to previous surface
		while(!m_ActiveEglSurfaceHandles.isEmpty())
		{
			// Walks back through the stack, popping entries whose surface is gone or cannot be
			// made current, until one binds.
			final EglSurfaceHandle prevHandle = m_ActiveEglSurfaceHandles.getLast();
			if(prevHandle.eglSurface != null)
			{
				// switch to previous
				long time = PROFILE_GL_OPERATION ? SystemClock.elapsedRealtime() : 0;
				if(EGL14.eglMakeCurrent(m_EGLDisplay, prevHandle.eglSurface, prevHandle.eglSurface, m_EGLContext))
				{
					if(PROFILE_GL_OPERATION)
					{
						time = SystemClock.elapsedRealtime() - time;
						if(time > GL_OPERATION_THRESHOLD)
							LOG.W(TAG, "endUseEglSurface() - Take " + time + " ms to call eglMakeCurrent(), EGL surface : " + prevHandle.eglSurface);
					}
					setViewport(0, 0, prevHandle.width, prevHandle.height);
					return;
				}

				// failed
				LOG.E(TAG, "endUseEglSurface() - Fail to restore EGL surface " + prevHandle.eglSurface); 
			}

			// remove handle
			m_ActiveEglSurfaceHandles.removeLast();
		}
		
		// swap to empty
		LOG.W(TAG, "endUseEglSurface() - No active EGL surfaces");
		long time = PROFILE_GL_OPERATION ? SystemClock.elapsedRealtime() : 0;
		// With nothing left to bind, the context is released from the thread rather than left
		// pointing at a surface that was just ended.
		if(!EGL14.eglMakeCurrent(m_EGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT))
		{
			LOG.E(TAG, "endUseEglSurface() - Fail to switch to EGL_NO_SURFACE");
			checkEglError("Switch to EGL_NO_SURFACE");
		}
		if(PROFILE_GL_OPERATION)
		{
			time = SystemClock.elapsedRealtime() - time;
			if(time > GL_OPERATION_THRESHOLD)
				LOG.W(TAG, "endUseEglSurface() - Take " + time + " ms to call eglMakeCurrent(), EGL surface : " + EGL14.EGL_NO_SURFACE);
		}
	}


	// Handle GL thread message.
	private void handleGLThreadMessage(Message msg)
	{
		switch(msg.what)
		{
			// draw all elements
			case MSG_RENDER_DEFAULT_SURFACE:
				// No frame is drawn and none is scheduled while the GL thread is exiting, which
				// ends the render loop.
				if(!m_GLThread.isExiting())
				{
					// render
					long prevTime = m_LastDefaultSurfaceRenderTime;
					long currTime = SystemClock.elapsedRealtime();
					m_LastDefaultSurfaceRenderTime = currTime;
					renderDefaultSurface();
					long afterRenderTime = SystemClock.elapsedRealtime();
					if(CHECK_RENDERING_INTERVAL)
					{
						// In debug builds, warns when a frame starts 20 ms or more late, or takes
						// longer than the interval (33 ms when the interval is 0).
						if(prevTime > 0 && m_DefaultSurfaceRenderInterval > 0 && ((currTime - prevTime) >= (m_DefaultSurfaceRenderInterval + 20)))
							LOG.W(TAG, "handleGLThreadMessage() - Take " + (currTime - prevTime) + " ms to start rendering frame, " + m_DefaultSurfaceRenderInterval + " ms expected");
						if((afterRenderTime - currTime) > (m_DefaultSurfaceRenderInterval > 0 ? m_DefaultSurfaceRenderInterval : 33))
							LOG.W(TAG, "handleGLThreadMessage() - Take " + (afterRenderTime - currTime) + " ms to render a frame");
					}
					
					// calculate next render time
					long nextTickInterval;
					// Keeps a steady cadence. With a 33 ms interval, prev start 1000 and this
					// start 1033, a 10 ms render ends at 1043, so delta 43 gives max(66 - 43, 0) =
					// 23 and the next start is 1066. If the previous start was closer than one
					// interval, only this frame's render time is subtracted. The first frame waits
					// a full interval.
					if(prevTime > 0)
					{
						long delta = afterRenderTime - prevTime;
						if(delta >= m_DefaultSurfaceRenderInterval)
							nextTickInterval = Math.max(m_DefaultSurfaceRenderInterval * 2 - delta, 0);
						else
							nextTickInterval = Math.max(m_DefaultSurfaceRenderInterval - (afterRenderTime - currTime), 0);
					}
					else
						nextTickInterval = m_DefaultSurfaceRenderInterval;

					// request next
					m_GLThread.sendMessage(MSG_RENDER_DEFAULT_SURFACE, nextTickInterval);
				}
				break;

			// run Runnable in GL thread
			case MSG_RUN_IN_GL_THREAD:
				// Runs the posted runnable, creating a one-time context if its flags ask for one.
				runInGLThreadInternal((Runnable)msg.obj, msg.arg1);
				break;
				
			// release suspend rendering handle
			case MSG_RESUME_RENDERING_DEFAULT_SURFACE:
				resumeRenderingDefaultSurface((CloseableHandle)msg.obj);
				break;
			
			// suspend rendering
			case MSG_SUSPEND_RENDERING_DEFAULT_SURFACE:
				suspendRenderingDefaultSurface((CloseableHandle)msg.obj);
				break;

			// check rendering rate
			case MSG_CHECK_RENDERING_RATE:
				checkRenderingRate();
				break;

			// process message in GL thread
			case MSG_UI_THREAD_PROC:
			{
				// Dispatches the wrapped message to its own Handler, but on the GL thread. It is
				// recycled after dispatch unless KEEP_MESSAGE is set, and also before an exception
				// is rethrown.
				Message uiMsg = (Message)msg.obj;
				Handler handler = uiMsg.getTarget();
				if(handler != null)
				{
					try 
					{
						handler.handleMessage(uiMsg);
					}
					catch(Throwable ex)
					{
						if((msg.arg1 & UI_THREAD_PROC_FLAG_KEEP_MESSAGE) == 0)
							uiMsg.recycle();
						throw ex;
					}
				}
				if((msg.arg1 & UI_THREAD_PROC_FLAG_KEEP_MESSAGE) == 0)
					uiMsg.recycle();
				break;
			}
		}
	}


	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			// re-create surface
			case MSG_RECREATE_SURFACE:
				// Hiding the SurfaceView destroys its surface through the SurfaceHolder callbacks.
				// It is shown again only when the activity is neither paused nor idle, which
				// yields a fresh surface.
				if(m_SurfaceView != null && m_SurfaceView.getVisibility() == View.VISIBLE)
				{
					boolean resuming = !getCameraActivity().isActivityPaused.getValue() && !getCameraActivity().isIdle();
					if(resuming)
						LOG.W(TAG, "handleMessage() - Recreate default surface");
					else
						LOG.W(TAG, "handleMessage() - Destroy default surface");
					m_SurfaceView.setVisibility(View.INVISIBLE);
					if(resuming)
					{
						HTCCamera cameraActivity = getCameraActivity();
						if(cameraActivity != null)
							m_SurfaceView.setZOrderOnTop(true);						
						m_SurfaceView.setVisibility(View.VISIBLE);
					}
				}
				break;
				
			default:
				super.handleMessage(msg);
				break;
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();

		// start GL thread
		m_GLThread = new GLThread();
		// The GL thread starts before the surface callbacks are registered, so runnables they post
		// have a thread to reach; anything earlier waits in the pending list.
		m_GLThread.start();
		
		// create surface view for rendering
		final HTCCamera cameraActivity = getCameraActivity();
		m_SurfaceView = (SurfaceView)cameraActivity.findViewById(R.id.opengl_surface_view);
		// Z-order on top with a TRANSLUCENT format lets the fully transparent clear color show the
		// views underneath wherever renderers draw nothing.
		m_SurfaceView.setZOrderOnTop(true);
		SurfaceHolder surfaceHolder = m_SurfaceView.getHolder();
		surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		surfaceHolder.addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				onDefaultSurfaceDestroyed(holder.getSurface());
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				onDefaultSurfaceCreated(holder.getSurface());
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				onDefaultSurfaceChanged(holder.getSurface(), format, width, height);
			}
		});
		
		// register events 
		EventHandler<EventArgs> _PrepareSurface = new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object source, EventKey<EventArgs> key, EventArgs e)
			{
				// On activation or resume the view is shown again if requests remain, and any
				// queued recreate is dropped. The deactivation suspend handle is always closed so
				// rendering can restart.
				if(m_RenderingDefaultSurfaceReqCount > 0 && m_SurfaceView.getVisibility() != View.VISIBLE)
				{
					LOG.W(OpenGLContext.this.TAG, "Create default surface for event : " + key);
					removeMessages(MSG_RECREATE_SURFACE);
					HTCCamera activity = getCameraActivity();
					if(activity != null)
						m_SurfaceView.setZOrderOnTop(true);						
					m_SurfaceView.setVisibility(View.VISIBLE);
				}
				// release suspend rendering triggered by lock-screen
				m_ScreenSaveSuspendRenderingHandle = CloseableHandle.close(m_ScreenSaveSuspendRenderingHandle);				
			}
		};
		EventHandler<EventArgs> _ReleaseSurface = new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object source, EventKey<EventArgs> key, EventArgs e)
			{
				// Skips sending when a recreate is already queued, so repeated pauses do not stack
				// messages.
				if(!hasMessages(MSG_RECREATE_SURFACE))
					sendMessage(OpenGLContext.this, MSG_RECREATE_SURFACE);
			}
		};
		cameraActivity.addEventHandler(HTCCamera.EVENT_ACTIVATED, _PrepareSurface);
		// Takes a suspend handle only if none is held, so repeated deactivations add one suspend
		// at most.
		cameraActivity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object source, EventKey<EventArgs> key, EventArgs e)
			{
				// check whether if having any previous suspend rendering request or not
				if(!CloseableHandle.isValid(m_ScreenSaveSuspendRenderingHandle))
					// set suspend rendering request
					m_ScreenSaveSuspendRenderingHandle = suspendRenderingDefaultSurface(0);
			}
		});
		cameraActivity.addEventHandler(HTCCamera.EVENT_PAUSING, _ReleaseSurface);
		cameraActivity.addEventHandler(HTCCamera.EVENT_RESUMING, _PrepareSurface);

		// When the requested orientation, the new configuration orientation and the shape of the
		// remembered surface all agree, the last surface change is replayed. This recomputes
		// whether the surface is ignored.
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CONFIGURATION_ORIENTATION, new PropertyChangedCallback<Integer>()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Integer> key, PropertyChangeEventArgs<Integer> e)
			{
				if ((getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) && (e.newValue == Configuration.ORIENTATION_LANDSCAPE) && (m_CurrentSurface != null) && m_CurrentSurface.isValid() && (m_CurrentSurfaceSize.width > m_CurrentSurfaceSize.height))
				{
					LOG.W(OpenGLContext.this.TAG, "onPropertyChanged() - Activity changes to landscape, re-create EGL surface");
					onDefaultSurfaceChanged(m_CurrentSurface, m_CurrentSurfaceFormat, m_CurrentSurfaceSize.width, m_CurrentSurfaceSize.height);
				}
				else if ((getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) && (e.newValue == Configuration.ORIENTATION_PORTRAIT) && (m_CurrentSurface != null) && m_CurrentSurface.isValid() && (m_CurrentSurfaceSize.width < m_CurrentSurfaceSize.height))
				{
					LOG.W(OpenGLContext.this.TAG, "onPropertyChanged() - Activity changes to portrait, re-create EGL surface");
					onDefaultSurfaceChanged(m_CurrentSurface, m_CurrentSurfaceFormat, m_CurrentSurfaceSize.width, m_CurrentSurfaceSize.height);
				}
			}
		});
	}


	@Override
	public boolean isGLThread()
	{
		// Returns false before the GL thread is created, and on every other thread.
		return (Thread.currentThread() == m_GLThread);
	}
	

	/**
	 * Runs on the thread that delivers the change. Under a requested portrait orientation only
	 * width < height is used, so 1080 x 1920 is used and 1920 x 1080 is ignored. Under any other
	 * orientation only width ≥ height is used, so a square surface counts as landscape.
	 */
	private void onDefaultSurfaceChanged(final Surface surface, int format, int width, int height)
	{
		LOG.W(TAG, "onDefaultSurfaceChanged() - Format : " + format + ", Size : " + width + " x " + height);
		
		boolean ignoreSurface;
		if(getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		{
			if(width < height)
			{
				LOG.W(TAG, "onDefaultSurfaceChanged() - Surface is portrait");
				ignoreSurface = false;
			}
			else
				ignoreSurface = true;
		}
		else if(width < height)
		{
			LOG.W(TAG, "onDefaultSurfaceChanged() - Surface is landscape");
			ignoreSurface = true;
		}
		else
			ignoreSurface = false;
		
		m_CurrentSurface = surface;
		m_CurrentSurfaceFormat = format;
		m_CurrentSurfaceSize.set(width, height);
		setReadOnlyProperty(PROPERTY_DEFAULT_SURFACE_BOUNDS, new Rect(0, 0, width, height));
		
		final Object syncLock = new Object();
		// The lock is held while posting and waiting, and the GL thread must take it to notify, so
		// the notify cannot happen before wait starts.
		synchronized(syncLock)
		{
			// run in GL thread
			if(!runInGLThread(new Runnable()
			{
				@Override
				public void run()
				{
					onDefaultSurfaceChangedInternal(surface, width, height, syncLock, ignoreSurface);
				}
			}, 0))
			{
				LOG.E(TAG, "onDefaultSurfaceChanged() - Fail to perform cross-thread operation");
				return;
			}

			// wait for internal changed
			try
			{
				LOG.W(TAG, "onDefaultSurfaceChanged() - Notify GL thread [Start]");
				long time = SystemClock.elapsedRealtime();
				syncLock.wait(3000);
				// A timeout is detected by elapsed time only; the method then returns as if the GL
				// thread had finished.
				if((SystemClock.elapsedRealtime() - time) >= 3000)
					LOG.W(TAG, "onDefaultSurfaceChanged() - Timeout for waiting GL thread");
			}
			catch(InterruptedException ex)
			{
				LOG.E(TAG, "onDefaultSurfaceChanged() - Interrupted");
			}
			LOG.W(TAG, "onDefaultSurfaceChanged() - Notify GL thread [End]");
		}
	}
	
	
	// Called when default surface changed at GL thread.
	private void onDefaultSurfaceChangedInternal(Surface surface, int width, int height, Object syncLock, boolean ignoreSurface)
	{
		// The old EGL surface is always destroyed, then recreated lazily by
		// startRenderingDefaultSurface. The handle is reused if present, and the matrix is
		// recomputed for the new size. The finally block wakes the waiting thread even when a step
		// throws.
		try
		{
			LOG.W(TAG, "onDefaultSurfaceChangedInternal() - Size : " + width + " x " + height);
			destroyDefaultEglSurface();
			if(m_DefaultEglSurfaceHandle == null)
				m_DefaultEglSurfaceHandle = new EglSurfaceHandle(surface, width, height);
			m_DefaultEglSurfaceHandle.width = width;
			m_DefaultEglSurfaceHandle.height = height;
			calculateMvpMatrix(width, height, m_DefaultEglSurfaceHandle.mvpMatrix);
			
			if(ignoreSurface)
			{
				LOG.W(TAG, "onDefaultSurfaceChangedInternal() - Ignore surface");
				m_CanUseDefaultSurface = false;
				stopRenderingDefaultSurface();
			}
			else
			{
				m_CanUseDefaultSurface = true;
				if(!m_RequestRenderingDefaultSurfaceHandles.isEmpty())
				{
					// Rendering restarts only when someone has requested it. Switching to the
					// surface here pushes it onto the active stack and sets up renderers.
					startRenderingDefaultSurface();
					switchToDefaultEglSurface();
				}
			}
		}
		finally
		{
			synchronized(syncLock)
			{
				syncLock.notifyAll();
			}
		}
	}


	private void onDefaultSurfaceCreated(Surface surface)
	{
		// Nothing is created here; the EGL surface waits for surfaceChanged, which supplies the
		// size.
		LOG.W(TAG, "onDefaultSurfaceCreated()");
	}


	/**
	 * Must finish before the callback returns, because the Android surface is no longer valid
	 * afterwards. It uses the same lock-and-wait handshake as onDefaultSurfaceChanged.
	 */
	private void onDefaultSurfaceDestroyed(final Surface surface)
	{
		// run in GL thread
		LOG.W(TAG, "onDefaultSurfaceDestroyed()");
		final Object syncLock = new Object();
		synchronized(syncLock)
		{
			if(!runInGLThread(new Runnable()
			{
				@Override
				public void run()
				{
					onDefaultSurfaceDestroyedInternal(surface, syncLock);
				}
			}, 0))
			{
				LOG.E(TAG, "onDefaultSurfaceDestroyed() - Fail to perform cross-thread operation");
				return;
			}

			// wait for internal changed
			try
			{
				LOG.W(TAG, "onDefaultSurfaceDestroyed() - Notify GL thread [Start]");
				long time = SystemClock.elapsedRealtime();
				syncLock.wait(3000);
				if((SystemClock.elapsedRealtime() - time) >= 3000)
					LOG.W(TAG, "onDefaultSurfaceDestroyed() - Timeout for waiting GL thread");
			}
			catch(InterruptedException ex)
			{
				LOG.E(TAG, "onDefaultSurfaceDestroyed() - Interrupted");
			}
			LOG.W(TAG, "onDefaultSurfaceDestroyed() - Notify GL thread [End]");
		}
		// Cleared only after the GL thread has finished with the surface.
		m_CurrentSurface = null;
	}
	
	
	// Called when default surface destroyed at GL thread.
	private void onDefaultSurfaceDestroyedInternal(Surface surface, Object syncLock)
	{
		try
		{
			LOG.W(TAG, "onDefaultSurfaceDestroyedInternal()");
			
			// destroy EGL surface
			if(m_DefaultEglSurfaceHandle != null)
			{
				if(m_DefaultEglSurfaceHandle.eglSurface != null)
				{
					// Ending use with flag 0 presents the last frame before the surface is
					// destroyed.
					endUseEglSurface(m_DefaultEglSurfaceHandle, 0);
					destroyDefaultEglSurface();
				}
				m_DefaultEglSurfaceHandle = null;
			}
			m_CanUseDefaultSurface = false;
			
			// destroy EGL
			destroyEglContext();
			
			// stop rendering
			stopRenderingDefaultSurface();
		}
		finally
		{
			synchronized(syncLock)
			{
				syncLock.notifyAll();
			}
		}
	}


	// Remove default surface renderer.
	private void removeDefaultSurfaceRenderer(SurfaceRendererHandle handle)
	{
		// remove from list
		if(!m_DefaultSurfaceRendererHandles.remove(handle))
			return;
		// Teardown callbacks receive RenderingParams.EMPTY, not the shared parameters, and
		// onDeinitialize is called only for renderers that were initialized.
		LOG.V(TAG, "removeDefaultSurfaceRenderer() - Handle : ", handle);

		// notify renderer
		if(handle.isInitialized)
		{
			// notify EGL state
			if(handle.isEglStateNotified)
			{
				handle.renderer.onEglContextDestroyed(RenderingParams.EMPTY);
				handle.isEglStateNotified = false;
			}
			
			// deinitialize
			handle.renderer.onDeinitialize(RenderingParams.EMPTY);
			handle.isInitialized = false;
		}
	}


	// Render buffer to default surface.
	private void renderDefaultSurface()
	{
		// switch to surface
		if(!switchToDefaultEglSurface())
			return;

		// clear surface
		long time = PROFILE_GL_OPERATION ? SystemClock.elapsedRealtime() : 0;
		// The default surface stays on the active stack between frames, so only the first frame
		// pays for eglMakeCurrent. Depth writes are enabled before clearing so the depth buffer is
		// actually reset.
		GLES20.glDepthMask(true);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glClearColor(0f, 0f, 0f, 0f);
		if(PROFILE_GL_OPERATION)
		{
			time = SystemClock.elapsedRealtime() - time;
			if(time > GL_OPERATION_THRESHOLD)
				LOG.W(TAG, "renderDefaultSurface() - Take " + time + " ms to call glDepthMask() / glClear() / glClearColor(), EGL surface : " + m_DefaultEglSurfaceHandle.eglSurface);
		}
		
		// render
		DrawingTransaction.open();
		try
		{
			// Renderers are called in the order they were added. One that throws is logged and
			// skipped so the others still draw.
			int count = m_DefaultSurfaceRendererHandles.size();
			if(count > 0)
			{
				// prepare parameters
				prepareRenderingParams(m_DefaultEglSurfaceHandle);
				
				// start rendering
				for(int i = 0 ; i < count ; ++i)
				{
					final SurfaceRendererHandle handle = m_DefaultSurfaceRendererHandles.get(i);
					if(handle.isInitialized)
					{
						try
						{
							handle.renderer.onRender(m_RenderingParams);
						}
						catch(Throwable ex)
						{
							LOG.E(TAG, "renderDefaultSurface() - Error occurred while calling renderer " + handle.renderer, ex);
						}
					}
				}
			}
		}
		finally
		{
			DrawingTransaction.commitAndClose();
		}

		// swap buffer
		time = PROFILE_GL_OPERATION ? SystemClock.elapsedRealtime() : 0;
		// A failed swap marks the default surface as faulty. Later ticks are still scheduled but
		// return early at the switch.
		if(!EGL14.eglSwapBuffers(m_EGLDisplay, m_DefaultEglSurfaceHandle.eglSurface))
		{
			LOG.E(TAG, "renderDefaultSurface() - Fail to swap buffers for default surface");
			checkEglError("Swap buffer");
			m_DefaultEglSurfaceHandle.hasError = true;
		}
		if(PROFILE_GL_OPERATION)
		{
			time = SystemClock.elapsedRealtime() - time;
			if(time > GL_OPERATION_THRESHOLD)
				LOG.W(TAG, "renderDefaultSurface() - Take " + time + " ms to call eglSwapBuffers(), EGL surface : " + m_DefaultEglSurfaceHandle.eglSurface);
		}
		++m_RenderingCount;
	}


	// Prepare rendering parameters.
	private void prepareRenderingParams(EglSurfaceHandle eglSurfaceHandle)
	{
		// The matrix array is shared, not copied, so renderers see the handle's current values.
		if(m_RenderingParams.surfaceSize == null)
			m_RenderingParams.surfaceSize = new Size(eglSurfaceHandle.width, eglSurfaceHandle.height);
		else
		{
			m_RenderingParams.surfaceSize.width = eglSurfaceHandle.width;
			m_RenderingParams.surfaceSize.height = eglSurfaceHandle.height;
		}
		m_RenderingParams.mvpMatrix = eglSurfaceHandle.mvpMatrix;
	}


	// Release default surface rendering rate request.
	private void releaseDefaultSurfaceRenderingRate(RenderingRateHandle handle)
	{
		// The rate is recomputed only when the handle was still registered.
		LOG.V(TAG, "releaseDefaultSurfaceRenderingRate() - Handle : ", handle);
		if(m_DefaultSurfaceRenderingRateHandles.remove(handle))
			updateDefaultSurfaceRenderingRate();
	}


	// Release rendering default surface.
	final void releaseRenderingDefaultSurface(Handle handle)
	{
		// stop rendering if nobody needs default surface
		if(!m_RequestRenderingDefaultSurfaceHandles.remove(handle))
			return; 
		// When the last request goes, rendering stops and the whole context is destroyed. That
		// includes every surface made through createEglSurface.
		LOG.V(TAG, "releaseRenderingDefaultSurface() - Handle : ", handle, ", handle count : ", m_RequestRenderingDefaultSurfaceHandles.size());
		if(m_RequestRenderingDefaultSurfaceHandles.size() == 0)
		{
			stopRenderingDefaultSurface();

			// destroy EGL context when nobody needs default surface
			destroyEglContext();
		}
	}


	// Request to render default surface.
	@Override
	public CloseableHandle requestRenderingDefaultSurface(int flags)
	{
		// check thread
		threadAccessCheck();

		// create handle
		CloseableHandle handle;
		{
			// Fails with null when the component is not running or initializing.
			if(isRunningOrInitializing())
			{
				handle = new CloseableHandle("RenderingDefaultSurface")
				{
					@Override
					protected void onClose(int flags)
					{
						// Closing posts the GL-side release and, on the closing thread, decrements
						// the counter, hiding the SurfaceView at zero.
						final CloseableHandle self = this;
						if(!runInGLThread(new Runnable()
						{
							@Override
							public void run()
							{
								releaseRenderingDefaultSurface(self);
							}
						}, 0))
							LOG.E(OpenGLContext.this.TAG, "onClose() - Fail to perform cross-thread operation");
						
						// release surface if need
						if(m_RenderingDefaultSurfaceReqCount > 0)
						{
							--m_RenderingDefaultSurfaceReqCount;
							if(m_RenderingDefaultSurfaceReqCount == 0)
							{
								LOG.V(OpenGLContext.this.TAG, "onClose() - Hide SurfaceView");
								m_SurfaceView.setVisibility(View.INVISIBLE);
							}
						}
					}
				};
			}
			else
			{
				LOG.E(TAG, "requestRenderingDefaultSurface() - Component is not running");
				return null;
			}
		}
		LOG.V(TAG, "requestRenderingDefaultSurface() - Handle : ", handle);

		// start rendering
		final CloseableHandle handle1 = handle;
		if(!runInGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				requestRenderingDefaultSurface(handle1);
			}
		}, 0))
		{
			LOG.E(TAG, "requestRenderingDefaultSurface() - Fail to perform cross-thread operation");
			handle = null;
		}
		else
		{
			// Incremented only after the post succeeds, so the counter matches the handles
			// actually returned.
			m_RenderingDefaultSurfaceReqCount = m_RenderingDefaultSurfaceReqCount + 1;
			
			// show surface if need
			if(m_SurfaceView != null && m_SurfaceView.getVisibility() != View.VISIBLE)
			{
				// Showing the view creates its surface, which leads through the surface callbacks
				// to the start of the render loop.
				LOG.V(TAG, "requestRenderingDefaultSurface() - Show SurfaceView");
				HTCCamera cameraActivity = getCameraActivity();
				if(cameraActivity != null)
					m_SurfaceView.setZOrderOnTop(true);
				m_SurfaceView.setVisibility(View.VISIBLE);
			}			
		}

		// complete
		return handle;
	}


	// Request to render default surface.
	private void requestRenderingDefaultSurface(Handle handle)
	{
		// start rendering
		LOG.V(TAG, "requestRenderingDefaultSurface() - Handle : ", handle);
		// The request is recorded first, so startRenderingDefaultSurface can begin later once a
		// surface appears even if it returns early now.
		m_RequestRenderingDefaultSurfaceHandles.add(handle);
		startRenderingDefaultSurface();
	}


	// Release suspend rendering request.
	private void resumeRenderingDefaultSurface(CloseableHandle suspendHandle)
	{
		// Ignores unknown or already-released handles. Rendering restarts only if no other suspend
		// handle remains.
		if(!m_SuspendRenderingDefaultSurfaceHandles.remove(suspendHandle))
			return;
		startRenderingDefaultSurface();
	}


	/**
	 * Runs inline only on the GL thread without USE_MESSAGE_QUEUE, and when a context exists if
	 * NEED_CONTEXT is set. Otherwise the runnable is sent as MSG_RUN_IN_GL_THREAD. Before the
	 * thread's handler exists it is queued, up to 128 entries, and false is returned after that.
	 */
	@Override
	public boolean runInGLThread(Runnable runnable, int flags)
	{
		// check thread
		boolean needContext = ((flags & RUNGLTHREAD_FLAG_NEED_CONTEXT) != 0);
		if(isGLThread() && (flags & RUNGLTHREAD_FLAG_USE_MESSAGE_QUEUE) == 0 && (!needContext || m_EGLContext != null))
		{
			runnable.run();
			return true;
		}
 
		// switch to GL thread
		else if(m_GLThread == null || m_GLThread.getHandler() == null)
		{
			synchronized(m_PendingGLRunnables)
			{
				// Checked again under the lock because the handler may have appeared since the
				// unlocked check.
				if(m_GLThread != null && m_GLThread.getHandler() != null)
					return m_GLThread.sendMessage(MSG_RUN_IN_GL_THREAD, flags, 0, runnable);
				if(m_PendingGLRunnables.size() < 128)
				{
					m_PendingGLRunnables.add(new Object[] { runnable, flags });
					return true;
				}
				LOG.E(TAG, "runInGLThread() - Too many pending runnables");
				return false;
			}
		}
		else
			return m_GLThread.sendMessage(MSG_RUN_IN_GL_THREAD, flags, 0, runnable);
	}


	// Run Runnable in GL thread internal.
	private void runInGLThreadInternal(Runnable runnable, int flags)
	{
		// A one-time context is made only when none exists. The finally block destroys it even if
		// the runnable throws, leaving EGL as it was.
		boolean needOnetimeEglContext = ((flags & RUNGLTHREAD_FLAG_NEED_CONTEXT) != 0) && m_EGLContext == null;

		// create one-time EGL context
		if(needOnetimeEglContext)
		{
			if(!createEglContext())
			{
				LOG.E(TAG, "runInGLThreadInternal() - Fail to create EGL context");
				return;
			}
		}

		// run
		try
		{
			runnable.run();
		}
		finally
		{
			// delete one-time EGL context
			if(needOnetimeEglContext)
				destroyEglContext();
		}
	}


	/**
	 * NaN bounds are accepted as open ends. Only a real min above a real max, such as (20, 10), is
	 * rejected with null.
	 */
	@Override
	public CloseableHandle setDefaultSurfaceRenderingRate(final float minFps, final float maxFps, int flags)
	{
		// check parameter
		if(!Float.isNaN(minFps) && !Float.isNaN(maxFps) && minFps > maxFps)
		{
			LOG.E(TAG, "setDefaultSurfaceRenderingRate() - Invalid FPS range : (" + minFps + ", " + maxFps + ")");
			return null;
		}

		// create handle
		final RenderingRateHandle handle = new RenderingRateHandle(minFps, maxFps);
		LOG.V(TAG, "setDefaultSurfaceRenderingRate() - Create handle : ", handle);
		
		// switch to GL thread
		if(!isGLThread())
		{
			if(!runInGLThread(new Runnable()
			{
				@Override
				public void run()
				{
					setDefaultSurfaceRenderingRate(handle);
				}
			}, 0))
			{
				LOG.E(TAG, "setDefaultSurfaceRenderingRate() - Fail to perform cross-thread operation");
				return null;
			}
		}
		else
			setDefaultSurfaceRenderingRate(handle);
		return handle;
	}


	// Set default surface rendering rate in GL thread.
	private void setDefaultSurfaceRenderingRate(RenderingRateHandle handle)
	{
		// Runs on the GL thread, adding the handle before the interval is recomputed from all
		// handles.
		LOG.V(TAG, "setDefaultSurfaceRenderingRate() - Handle : ", handle);
		m_DefaultSurfaceRenderingRateHandles.add(handle);
		updateDefaultSurfaceRenderingRate();
	}
	
	
	// Set OpenGL View port.
	private void setViewport(int x, int y, int width, int height)
	{
		// Always called right after a surface becomes current, so the viewport matches that
		// surface's stored size.
		GLES20.glViewport(x, y, width, height);
		checkEglError("Setup view port");
	}


	// Start rendering default surface.
	private void startRenderingDefaultSurface()
	{
		// check suspended rendering request
		if(!m_SuspendRenderingDefaultSurfaceHandles.isEmpty())
			return;
		
		// check rendering default surface request
		if(m_RequestRenderingDefaultSurfaceHandles.isEmpty())
			return;

		// check default surface
		if(!m_CanUseDefaultSurface)
		{
			// Rendering is deferred silently while suspended or unrequested, and with a warning
			// while the surface is ignored or missing. A later surface change or resume calls this
			// again.
			LOG.W(TAG, "startRenderingDefaultSurface() - Cannot use default surface now, start rendering later");
			return;
		}
		if(m_DefaultEglSurfaceHandle == null)
		{
			LOG.W(TAG, "startRenderingDefaultSurface() - No default EGL surface, start rendering later");
			return;
		}

		// create EGL context
		if(!createEglContext())
		{
			LOG.E(TAG, "startRenderingDefaultSurface() - Fail to create EGL context");
			return;
		}

		// create EGL surface
		if(!createDefaultEglSurface())
		{
			LOG.E(TAG, "startRenderingDefaultSurface() - Fail to create default EGL surface");
			return;
		}

		// check pending message
		if(m_GLThread.hasMessages(MSG_RENDER_DEFAULT_SURFACE))
			return;

		// send rendering message
		long waitTime;
		// Honors the interval across a restart. With 33 ms and a frame started 20 ms ago, the wait
		// is 13 ms, and it is never negative.
		if(m_LastDefaultSurfaceRenderTime > 0)
			waitTime = Math.max(m_DefaultSurfaceRenderInterval - (SystemClock.elapsedRealtime() - m_LastDefaultSurfaceRenderTime), 0);
		else
			waitTime = 0;
		// Also restarts the FPS check, resetting its frame count.
		m_GLThread.sendMessage(MSG_RENDER_DEFAULT_SURFACE, 0, 0, null, waitTime, true);
		
		// start checking rendering rate
		checkRenderingRate();
	}


	// Stop rendering default surface.
	private void stopRenderingDefaultSurface()
	{
		// Counters are reset only when a render tick was pending, which is what distinguishes a
		// running loop here.
		if(m_GLThread.hasMessages(MSG_RENDER_DEFAULT_SURFACE))
		{
			m_GLThread.removeMessages(MSG_RENDER_DEFAULT_SURFACE);
			m_GLThread.removeMessages(MSG_CHECK_RENDERING_RATE);
			m_LastDefaultSurfaceRenderTime = 0;
			m_LastRenderingRateCheckTime = 0;
			m_RenderingCount = 0;
		}
	}
	
	
	/**
	 * Must be called on the GL thread. The returned handle's close flags reach endUseEglSurface,
	 * so closing with ENDEGLSURF_DISCARDBACKBUFFER (4) skips the swap. Handles should be closed in
	 * reverse order of switching to restore each previous surface.
	 */
	@Override
	public CloseableHandle switchToEglSurface(Handle eglSurfaceHandle, int flags)
	{
		// check handle
		if(eglSurfaceHandle == null)
		{
			LOG.E(TAG, "switchToEglSurface() - Null handle");
			return null;
		}
		if(!(eglSurfaceHandle instanceof EglSurfaceHandle))
		{
			LOG.E(TAG, "switchToEglSurface() - Invalid handle");
			return null;
		}

		// check thread
		if(!isGLThread())
		{
			LOG.E(TAG, "switchToEglSurface() - Not called in GL thread");
			return null;
		}

		// switch to surface
		final EglSurfaceHandle handle = (EglSurfaceHandle)eglSurfaceHandle;
		if(!switchToEglSurface(handle))
			return null;
		
		// create handle
		return new CloseableHandle("SwitchEglSurface")
		{
			@Override
			protected void onClose(int flags)
			{
				// check thread
				if(!isGLThread())
					throw new IllegalAccessError("Not called in GL thread");

				// end usage of surface
				endUseEglSurface(handle, flags);
			}
		};
	}
	
	/**
	 * Can be called from any thread. Closing the handle always posts the resume to the GL thread,
	 * and null is returned when no GL thread can take the request.
	 */
	public CloseableHandle suspendRenderingDefaultSurface(int flags)
	{
		// create handle
		CloseableHandle suspendHandle = new CloseableHandle("SuspendRendering")
		{
			@Override
			protected void onClose(int flags)
			{
				// resume rendering in GL thread
				if(m_GLThread != null)
					m_GLThread.sendMessage(MSG_RESUME_RENDERING_DEFAULT_SURFACE, flags, 0, this);
			}
		};
		
		// run in GL thread
		if(isGLThread())
			suspendRenderingDefaultSurface(suspendHandle);
		else if(m_GLThread == null || !m_GLThread.sendMessage(MSG_SUSPEND_RENDERING_DEFAULT_SURFACE, flags, 0, suspendHandle))
		{
			LOG.E(TAG, "suspendRenderingDefaultSurface() - Fail to perform cross-thread operation");
			suspendHandle = null;
		}
		return suspendHandle;
	}
	
	
	// Suspend rendering default surface
	private void suspendRenderingDefaultSurface(CloseableHandle suspendHandle)
	{
		// Only the first suspend stops the loop; later ones just add to the list that resume must
		// empty.
		m_SuspendRenderingDefaultSurfaceHandles.add(suspendHandle);
		if(m_SuspendRenderingDefaultSurfaceHandles.size() == 1)
			stopRenderingDefaultSurface();
	}


	// Switch to default EGL surface.
	private boolean switchToDefaultEglSurface()
	{
		// check current active surfaces
		if(!m_ActiveEglSurfaceHandles.contains(m_DefaultEglSurfaceHandle))
		{
			// GL state is set up only when the default surface is newly pushed: a transparent
			// clear color, depth 1.0 and LEQUAL depth testing.
			if(!switchToEglSurface(m_DefaultEglSurfaceHandle))
				return false;
			
			// setup rendering
			GLES20.glClearColor(0f, 0f, 0f, 0f);
			GLES20.glClearDepthf(1.0f);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		}

		// complete
		return true;
	}
	
	
	// Switch to EGL surface.
	private boolean switchToEglSurface(EglSurfaceHandle handle)
	{
		// check handle
		if(handle == null)
			return false;
		// Refuses null handles, handles without a surface, surfaces marked faulty and surfaces
		// already on the stack. A failed eglMakeCurrent marks the surface faulty.
		EGLSurface eglSurface = handle.eglSurface;
		if(eglSurface == null)
		{
			LOG.E(TAG, "switchToEglSurface() - No EGL surface");
			return false;
		}
		if(handle.hasError)
		{
			LOG.E(TAG, "switchToEglSurface() - There were some errors occurred before, ignore this EGL surface");
			return false;
		}
		if(m_ActiveEglSurfaceHandles.contains(handle))
		{
			LOG.E(TAG, "switchToEglSurface() - EGL surface is already in use");
			return false;
		}
		
		// switch to surface
		long time = PROFILE_GL_OPERATION ? SystemClock.elapsedRealtime() : 0;
		if(!EGL14.eglMakeCurrent(m_EGLDisplay, eglSurface, eglSurface, m_EGLContext))
		{
			LOG.E(TAG, "switchToEglSurface() - Fail to switch EGL surface");
			checkEglError("Switch surface");
			handle.hasError = true;
			return false;
		}
		if(PROFILE_GL_OPERATION)
		{
			time = SystemClock.elapsedRealtime() - time;
			if(time > GL_OPERATION_THRESHOLD)
				LOG.W(TAG, "switchToEglSurface() - Take " + time + " ms to call eglMakeCurrent(), EGL surface : " + eglSurface);
		}
		m_ActiveEglSurfaceHandles.addLast(handle);
		setViewport(0, 0, handle.width, handle.height);

		// notify renderer
		if(m_ActiveEglSurfaceHandles.isLastHandle(m_DefaultEglSurfaceHandle))
		{
			// bind parameters
			prepareRenderingParams(m_DefaultEglSurfaceHandle);
			
			// notify renderers
			for(int i = m_DefaultSurfaceRendererHandles.size() - 1 ; i >= 0 ; --i)
			{
				final SurfaceRendererHandle rndrHandle = m_DefaultSurfaceRendererHandles.get(i);
				
				// initialize
				if(!rndrHandle.isInitialized)
				{
					rndrHandle.renderer.onInitialize(m_RenderingParams);
					rndrHandle.isInitialized = true;
				}
				
				// notify EGL created
				if(!rndrHandle.isEglStateNotified)
				{
					rndrHandle.renderer.onEglContextCreated(m_RenderingParams);
					rndrHandle.isEglStateNotified = true;
				}
			}
		}

		// complete
		return true;
	}


	// Update default surface rendering rate.
	private void updateDefaultSurfaceRenderingRate()
	{
		// get FPS range
		float minFps, maxFps;
		// Intersects the ranges from the newest handle to the oldest and stops at the first that
		// would empty the range. Older handles are then ignored. For [A(0,15), B(20,NaN)], B gives
		// (20, ∞), then A would give max 15 < 20, so the result is (20, ∞) and the interval is 0.
		if(!m_DefaultSurfaceRenderingRateHandles.isEmpty())
		{
			minFps = 0.0f;
			maxFps = Float.POSITIVE_INFINITY;
			for(int i = m_DefaultSurfaceRenderingRateHandles.size() - 1 ; i >= 0 ; --i)
			{
				RenderingRateHandle handle = m_DefaultSurfaceRenderingRateHandles.get(i);
				float newMinFps = minFps;
				float newMaxFps = maxFps;
				if(!Float.isNaN(handle.minFps) && handle.minFps > minFps)
					newMinFps = handle.minFps;
				if(!Float.isNaN(handle.maxFps) && handle.maxFps < maxFps)
					newMaxFps = handle.maxFps;
				if(newMinFps <= newMaxFps)
				{
					minFps = newMinFps;
					maxFps = newMaxFps;
				}
				else
				{
					LOG.W(TAG, "updateDefaultSurfaceRenderingRate() - No common FPS range");
					break;
				}
			}
		}
		else
		{
			// With no handles the default range is (0, 30), giving a 33 ms interval.
			minFps = 0.0f;
			maxFps = FPS_DEFAULT;
		}

		// get rendering interval
		if(!Float.isInfinite(maxFps))
			m_DefaultSurfaceRenderInterval = (long)(1000.0f / maxFps);
		else
			m_DefaultSurfaceRenderInterval = 0;
		LOG.V(TAG, String.format(Locale.US, "updateDefaultSurfaceRenderingRate() - FPS range : (%.2f, %.2f)", minFps, maxFps));
		
		// adjust next rendering time
		if(m_GLThread != null && m_GLThread.hasMessages(MSG_RENDER_DEFAULT_SURFACE) && m_LastDefaultSurfaceRenderTime > 0)
		{
			// A pending tick is re-sent with a delay measured from the last frame start, so a new
			// rate takes effect on the next frame.
			long delayTime = m_DefaultSurfaceRenderInterval - (SystemClock.elapsedRealtime() - m_LastDefaultSurfaceRenderTime);
			m_GLThread.sendMessage(MSG_RENDER_DEFAULT_SURFACE, delayTime, true);
		}
	}
	
}
