package com.htc.camera2.viewfinder;
import android.graphics.Rect;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.LOG;
import com.htc.camera2.StopWatch;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.filter.ICameraPreviewFilterManager;
import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.gl.Rectangle;
import com.htc.camera2.gl.TextureFragmentShader;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import java.util.ArrayList;

final class GLViewFinder extends CameraComponent implements ICameraPreviewFilterManager, ICameraPreviewOverlay, IOpenGLViewfinder, ISurfaceHolderViewfinder
{

	// Constants
	private static final float[] EMPTY_MVP_MATRIX = new float[16];
	private static final Size EMPTY_SIZE = new Size();
	private static final Rect EMPTY_RECT = new Rect();


	// Private classes
	private enum AnimationState
	{
		None,
		Waiting,
		FadingIn,
		FadingOut,
	}
	/**
	 * Closing this handle detaches its surface, and the close flags are passed through, so flag 4
	 * makes the close wait for the GL thread.
	 */
	private final class RenderingSurfaceHandle extends CloseableHandle
	{
		public RenderingSurfaceHandle(Surface surface, UIRotation rotation)
		{
			super("AttachedSurface");
			this.rotation = rotation;
			this.surface = surface;
		}
		public CloseableHandle eglSurfaceHandle;
		public DrawingContext drawingContext;
		public boolean hasError;
		public final float[] mvpMatrix = new float[16];
		public final Rect previewBounds = new Rect();
		public final UIRotation rotation;
		public final Size surfaceSize = new Size();
		public final Surface surface;
		@Override
		protected void onClose(int flags)
		{
			detachRenderingSurface(this, flags);
		}
	}
	/**
	 * Closing this handle restores the previous source rectangle. Bit 2 of flags turns off the
	 * change animation.
	 */
	public final class PreviewSourceRectHandle extends CloseableHandle
	{
		public PreviewSourceRectHandle(float left, float top, float right, float bottom, int flags)
		{
			super("PreviewSourceRectangle");
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.flags = flags;
		}
		@Override
		protected void onClose(int flags)
		{
			restorePreviewSourceRect(this, flags);
		}
		public float left;
		public float top;
		public float right;
		public float bottom;
		public int flags;
	}
	
	
	// Private members
	private SurfaceView m_DirectOutputSurfaceView;
	private TextureView m_DirectOutputTextureView;
	private TextureFragmentShader m_DirectPreviewShader;
	private boolean m_IsChangingCaptureMode;
	private boolean m_IsPreviewGLResourcesCreated;
	IOpenGLContext m_OpenGLContext;
	private StopWatch m_PreviewCoverAnimationTimer;
	private CloseableHandle m_PreviewCoverForCameraModeChangeHandle;
	private CloseableHandle m_PreviewCoverForModeChangeHandle;
	private Rectangle m_PreviewRectangle;
	private int m_PreviewRendererCount;
	private ExternalOESTexture m_PreviewTexture;
	private ExternalOESTexture m_PreviewTextureInUIThread;
	private CloseableHandle m_ScreenSavePreviewSuspendHandle;
	private final ArrayList<Handle> m_Force3DPreviewRenderingHandles = new ArrayList<>();
	private CloseableHandle m_TempPreviewCoverHandle;
	private boolean m_IsPreviewBoundChanged = false;

	private volatile AnimationState m_PreviewCoverAnimationState = AnimationState.None;
	private final ArrayList<PreviewCoverHandle> m_PreviewCoverHandles = new ArrayList<>();
	private volatile PreviewRenderingMode m_PreviewRenderingMode = PreviewRenderingMode.OpenGL;
	private final Runnable m_CaptureModeChangeStopRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			m_IsChangingCaptureModeInCameraThread = false;
		}
	};
	private final HandleList<RenderingSurfaceHandle> m_AttachedSurfaceHandles = new HandleList<>();
	/**
	 * This is the default surface: it has no Surface object and follows the screen rotation.
	 */
	private final RenderingSurfaceHandle m_DefaultRenderingSurfaceHandle = new RenderingSurfaceHandle(null, UIRotation.SCREEN_ROTATION);
	private final HandleList<CloseableHandle> m_DisablePreviewRenderingHandles = new HandleList<>();

	private volatile boolean m_IsShowingPreviewFlipAnimation = false;
	private final IOpenGLViewfinder.PreviewRenderingParams m_PreviewRenderingParams;
	private final Size m_PreviewSizeInGLThread;
	private final HandleList<PreviewSourceRectHandle> m_PreviewSourceRectHandles;
	private final Runnable m_FadeOutGLPreviewCoverRunnable;
	private final Object m_PreviewResourcesLock;


	/**
	 * One shared params object is filled in and returned on every call, so a reference kept from
	 * an earlier call sees the fields of the latest one. A null handle yields an empty size, rect
	 * and matrix with isDefaultSurface false.
	 */
	private IOpenGLViewfinder.PreviewRenderingParams createPreviewRenderingParams(RenderingSurfaceHandle surfaceHandle)
	{
		if(surfaceHandle != null)
		{
			m_PreviewRenderingParams.isDefaultSurface = (surfaceHandle == m_DefaultRenderingSurfaceHandle);
			m_PreviewRenderingParams.surfaceSize = surfaceHandle.surfaceSize;
			m_PreviewRenderingParams.previewBounds = surfaceHandle.previewBounds;
			m_PreviewRenderingParams.mvpMatrix = surfaceHandle.mvpMatrix;
		}
		else
		{
			m_PreviewRenderingParams.isDefaultSurface = false;
			m_PreviewRenderingParams.surfaceSize = EMPTY_SIZE;
			m_PreviewRenderingParams.previewBounds = EMPTY_RECT;
			m_PreviewRenderingParams.mvpMatrix = EMPTY_MVP_MATRIX;
		}
		m_PreviewRenderingParams.previewSize = m_PreviewSizeInGLThread;
		m_PreviewRenderingParams.previewTexture = m_PreviewTexture;
		m_PreviewRenderingParams.previewShader = (m_PreviewRectangle != null ? m_PreviewRectangle.getFragmentShader() : null);
		m_PreviewRenderingParams.previewRectangle = m_PreviewRectangle;
		return m_PreviewRenderingParams;
	}

	private void createPreviewGLResources(boolean forceCreate)
	{
		LOG.V(TAG, "createPreviewGLResources()");

		// Unless forceCreate is set, a second call is a no-op; the flag is set only at the end,
		// after everything is created.
		if (!forceCreate && m_IsPreviewGLResourcesCreated)
		{
			LOG.V(TAG, "createPreviewGLResources() - Resources are already created");
			return;
		}
		clearPreviewGLResources(false);

		// create preview texture
		if (m_PreviewTexture == null)
		{
			m_PreviewTexture = new ExternalOESTexture(true);
		}

		// create preview fragment shader
		if (m_DirectPreviewShader == null)
		{
			m_DirectPreviewShader = new TextureFragmentShader(m_PreviewTexture);
		}

		// create preview rectangle
		if (m_PreviewRectangle == null)
		{
			m_PreviewRectangle = new Rectangle();
		}
		selectPreviewShader();

		// set preview brush source area
		if (m_PreviewSourceRectHandles.size() > 0)
		{
			// Only the most recently added source rectangle applies; earlier handles stay listed
			// underneath it.
			PreviewSourceRectHandle srcRectHandle = m_PreviewSourceRectHandles.getLast();
			LOG.V(TAG, "createPreviewGLResources() - Source rectangle handle : ", srcRectHandle);
			LOG.V(TAG, "createPreviewGLResources() - Rect : (", srcRectHandle.left, ", ", srcRectHandle.top, ", ", srcRectHandle.right, ", ", srcRectHandle.bottom, ")");
			setPreviewBrushSourceRect(srcRectHandle.left, srcRectHandle.top, srcRectHandle.right, srcRectHandle.bottom);
			// flag 2 suppresses the animation
			sendMessage(this, 10060, ((srcRectHandle.flags & 2) == 0) ? 1 : 0, 0, new float[] { srcRectHandle.left, srcRectHandle.top, srcRectHandle.right, srcRectHandle.bottom });
		}

		// The texture is captured now so the callback gets the one created here, even if the field
		// changes before the async call runs.
		final ExternalOESTexture previewTexture = m_PreviewTexture;
		invokeAsync(new Runnable()
		{
			@Override
			public void run()
			{
				onPreviewGLResourcesCreated(previewTexture);
			}
		});
		m_IsPreviewGLResourcesCreated = true;
	}

	private void detachRenderingSurface(final Handle handle, int flags)
	{
		// check handle
		if (handle == null)
		{
			LOG.W(TAG, "detachRenderingSurface() - Null handle");
			return;
		}

		// check component
		if (!isRunning())
		{
			LOG.E(TAG, "detachRenderingSurface() - Component is not running");
			return;
		}
		LOG.V(TAG, "detachRenderingSurface() - Handle : ", handle);
		// invoke in GL thread (flag 4: wait until it is done)
		if (((flags & 4) != 0) && !m_OpenGLContext.isGLThread())
		{
			// The lock is taken before the detach is posted, so the GL thread cannot reach
			// notifyAll() until wait() below releases it; a notification sent before the wait
			// would otherwise be lost and this thread would block forever.
			final Object syncLock = new Object();
			synchronized (syncLock)
			{
				if (!m_OpenGLContext.runInGLThread(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (syncLock)
						{
							try
							{
								detachRenderingSurfaceInternal(handle);
							}
							finally
							{
								syncLock.notifyAll();
							}
						}
					}
				}, 0))
				{
					LOG.E(TAG, "detachRenderingSurface() - Fail to perform cross-thread operation");
				}
				else
				{
					try
					{
						LOG.W(TAG, "detachRenderingSurface() - Waiting for GL thread [start]");
						syncLock.wait();
						LOG.W(TAG, "detachRenderingSurface() - Waiting for GL thread [end]");
					}
					catch (InterruptedException ex)
					{
						LOG.E(TAG, "detachRenderingSurface() - Interrupted", ex);
					}
				}
			}
		}
		else if (!m_OpenGLContext.runInGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				detachRenderingSurfaceInternal(handle);
			}
		}, 0))
		{
			LOG.E(TAG, "detachRenderingSurface() - Fail to perform cross-thread operation");
		}
	}

	private void detachRenderingSurfaceInternal(Handle handle)
	{
		LOG.V(TAG, "detachRenderingSurfaceInternal() - Handle", handle);
		// remove() fails for a handle that was never attached or is already detached, so the EGL
		// surface is closed at most once.
		if (m_AttachedSurfaceHandles.remove(handle))
		{
			CloseableHandle.close(((RenderingSurfaceHandle) handle).eglSurfaceHandle);
		}
		else
		{
			LOG.W(TAG, "detachRenderingSurfaceInternal() - Invalid handle");
		}
	}

	/**
	 * Disable rendering preview.
	 * @return A handle to enable rendering preview
	 */
	@Override
	public CloseableHandle disablePreviewRendering(int flags)
	{
		// The handle is returned before the GL thread has added it to the list. If posting fails,
		// null is returned and the handle is never registered.
		final CloseableHandle handle = new CloseableHandle("DisablePreviewRendering")
		{
			@Override
			protected void onClose(int flags)
			{
				enablePreviewRenderingInternal(this);
			}
		};
		LOG.W(TAG, "disablePreviewRendering() - Handle : "+handle);
		// run in GL thread
		if(!m_OpenGLContext.runInGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				disablePreviewRenderingInternal(handle);
			}
		}, 0))
		{
			LOG.E(TAG, "disablePreviewRendering() - Fail to perform cross-thread operation");
			return null;
		}
		return handle;
	}
	private void disablePreviewRenderingInternal(CloseableHandle handle)
	{
		// add handle
		m_DisablePreviewRenderingHandles.addLast(handle);
		LOG.W(TAG, "disablePreviewRenderingInternal() - Handle : "+handle+", handle count : "+m_DisablePreviewRenderingHandles.size());
	}
	final void enablePreviewRenderingInternal(CloseableHandle handle)
	{
		// Closing a handle that was never added, or was already removed, does nothing.
		if (m_DisablePreviewRenderingHandles.remove(handle))
		{
			LOG.W(TAG, "enablePreviewRenderingInternal() - Handle : "+handle+", handle count : "+m_DisablePreviewRenderingHandles.size());
		}
	}
	@Override
	public CloseableHandle force3DPreviewRendering(int flags)
	{
		// check thread
		threadAccessCheck();

		// check state
		if (!isRunning())
		{
			LOG.E(TAG, "force3DPreviewRendering() - Component is not running");
			return null;
		}
		final CloseableHandle handle = new CloseableHandle("3DPreviewRendering"){
			@Override
			protected void onClose(int flags) {
				release3DPreviewRendering(this, flags);
			}
		};

		// add handle into list
		m_Force3DPreviewRenderingHandles.add(handle);
		LOG.V(TAG, "force3DPreviewRendering() - Handle : ", handle, ", flags : ", flags);
		LOG.V(TAG, "force3DPreviewRendering() - Handle count : ", m_Force3DPreviewRenderingHandles.size());

		// Only the first handle switches the mode. On failure it is taken out again so that the
		// count stays matched to the mode.
		if (m_Force3DPreviewRenderingHandles.size() == 1)
		{
			if (!changePreviewRenderingMode(PreviewRenderingMode.OpenGL, flags))
			{
				LOG.E(TAG, "force3DPreviewRendering() - Fail to change rendering mode");
				m_Force3DPreviewRenderingHandles.remove(handle);
				return null;
			}
		}
		return handle;
	}

	@Override
	public Object getPreviewResourceLock()
	{
		return m_PreviewResourcesLock;
	}
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key)
	{
		if (key == PROPERTY_PREVIEW_TEXTURE)
		{
			// This returns the UI-thread copy, not the texture used on the GL thread.
			return (TValue)m_PreviewTextureInUIThread;
		}
		else if (key == PROPERTY_PREVIEW_SURFACE_HOLDER)
		{
			return (TValue)(m_DirectOutputSurfaceView != null ? m_DirectOutputSurfaceView.getHolder() : null);
		}
		else if (key == PROPERTY_PREVIEW_TEXTUREVIEW) {
			return (TValue)(m_DirectOutputTextureView);
		}
		else
		{
			return super.getProperty(key);
		}
	}

	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case 10010:
				checkFps();
				break;
			case 10020:
				onFirstPreviewFrameReceived();
				break;
			case 10035:
				// Nothing is done while the activity is paused.
				if (getCameraActivity().isActivityPaused.getValue() )
				{
				}
				else if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput && m_PreviewRendererCount == 0)
				{
					stopRenderingDefaultSurface();
				}
				break;
			case 10036:
				if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput)
				{
					m_PreviewCoverForModeChangeHandle = CloseableHandle.close(m_PreviewCoverForModeChangeHandle);
					m_PreviewCoverForCameraModeChangeHandle = CloseableHandle.close( m_PreviewCoverForCameraModeChangeHandle);
				}

				if (m_TempPreviewCoverHandle != null || CloseableHandle.isValid(m_TempPreviewCoverHandle))
					m_TempPreviewCoverHandle = CloseableHandle.close(m_TempPreviewCoverHandle);

				// drop preview cover handles carrying flag 1
				for (int l = m_PreviewCoverHandles.size() - 1; l >= 0; --l)
				{
					PreviewCoverHandle handle = m_PreviewCoverHandles.get(l);
					if ((handle.flags & 1) != 0)
					{
						m_PreviewCoverHandles.remove(l);
					}
				}

				hidePreviewCoverInternal(true);
				break;
			case 10040:
				startRatioChangeAnimation(false);
				break;
			case 10041:
				m_IsPreviewBoundChanged = false;
				hidePreviewCoverInternal(true);
				break;
			case 10060:
				boolean hasAnimation = (msg.arg1 != 0);
				float[] rect = (float[])msg.obj;
				onPreviewSourceRectChanged(rect[0], rect[1], rect[2], rect[3], hasAnimation);
				break;
			case 10070:
				m_IsChangingCaptureMode = false;
				// The UI-thread flag is cleared first, and the camera-thread flag is then cleared
				// on the camera thread.
				getCameraThread().invokeAsync(m_CaptureModeChangeStopRunnable );
				break;
			case 10080:
				boolean needRestart = msg.arg1 != 0;
				onPostviewReceived(needRestart);
				break;
			case 10090:
				Size size = (Size)msg.obj;
				setSurfaceViewBufferSize(size);
				break;
			case 10100:
				// This polls every 100 ms while the camera is still open. Surfaces are recreated
				// only after the camera is closed.
				if (getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_CAMERA_OPEN)) {
					sendMessage(this, 10100, 100L);
					LOG.V(TAG, "MSG_WAIT_CLOSE_CAMERA_TO_REFRESH_SURFACE_VIEW wait CameraDevice close ");
				}else{
					recreateSurfaces();
					// Rendering is disabled only if no valid suspend handle is held, so repeated
					// messages do not stack handles.
					if (!CloseableHandle.isValid(m_ScreenSavePreviewSuspendHandle)) {
						m_ScreenSavePreviewSuspendHandle = disablePreviewRendering(0);
					}
				}
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}

	private void hidePreviewCover(Handle handle)
	{
		// check handle
		if (handle == null)
		{
			LOG.W(TAG, "hidePreviewCover() - Null handle");
			return;
		}

		// check thread
		threadAccessCheck();

		// remove handle from list
		if (!m_PreviewCoverHandles.remove(handle))
		{
			LOG.V(TAG, "hidePreviewCover() - Invalid handle");
			return;
		}
		LOG.V(TAG, "hidePreviewCover() - Handle : ", handle, ", handle count : ", m_PreviewCoverHandles.size());

		// hide preview cover
		if ( m_PreviewCoverHandles.size() == 0 )
			hidePreviewCoverInternal(true);
	}

	private void hidePreviewCoverInternal(boolean animation)
	{
		// This acts only once the last cover handle is gone and the state is Waiting. Any other
		// state makes repeated calls no-ops.
		if (m_PreviewCoverHandles.size() > 0 || m_PreviewCoverAnimationState != AnimationState.Waiting)
		{
			return;
		}
		LOG.W(TAG, "hidePreviewCoverInternal()");
		if (animation)
		{
			// start fading out
			m_PreviewCoverAnimationState = AnimationState.FadingOut;
			// The timer is created on first use and restarted for each fade-out.
			if (m_PreviewCoverAnimationTimer == null)
			{
				m_PreviewCoverAnimationTimer = new StopWatch();
			}
			m_PreviewCoverAnimationTimer.restart();
			m_OpenGLContext.runInGLThread(m_FadeOutGLPreviewCoverRunnable, 0);
		}
		else
		{
			// don't wait for animation
			m_PreviewCoverAnimationState = AnimationState.None;
		}
		if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput)
			invalidateOverlay();
		m_IsShowingPreviewFlipAnimation = false;
		setReadOnlyProperty(PROPERTY_IS_PREVIEW_COVER_VISIBLE, false);
	}

	private enum PreviewRenderingMode
	{
		DirectOutput,
		OpenGL,
	}

}
