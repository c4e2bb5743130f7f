package com.htc.camera2.viewfinder;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Trace;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.view.Surface;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.HandleList;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.filter.ICameraPreviewFilterManager;
import com.htc.camera2.filter.RSFilter;
import com.htc.camera2.gl.ColorFragmentShader;
import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.gl.Rectangle;
import com.htc.camera2.gl.animation.Animation;
import com.htc.camera2.gl.animation.OpacityAnimation;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.DrawCameraPreviewOverlayEventArgs;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

final class GLViewFinder extends CameraComponent implements ICameraPreviewFilterManager, ICameraPreviewOverlay, IOpenGLViewfinder, ISurfaceHolderViewfinder
{
    // Animation state.
    private enum AnimationState
    {
        None,
        Waiting,
        FadingIn,
        FadingOut,
    }


    // Preview rendering mode.
    private enum PreviewRenderingMode
    {
        DirectOutput,
        OpenGL,
    }


    // Public classes
    public final class PreviewBoundsCalculatorHandle extends CloseableHandle
    {
        // Public fields
        public final PreviewBoundsCalculator calculator;

        // Constructor
        public PreviewBoundsCalculatorHandle(PreviewBoundsCalculator calculator)
        {
            super("PreviewBoundsCalculator");
            this.calculator = calculator;
        }

        @Override
        protected void onClose(int flags)
        {
            // Closing removes the calculator, passing the close flags through.
            removePreviewBoundsCalculator(this, flags);
        }
    }


    // Raw data filter handle
    private final class RSPreviewFilterHandle extends CloseableHandle
    {
        // Public fields
        public RSFilter filter;
        public boolean isInitialized;
        public Allocation input, output;
        public Size inputSize, outputSize;

        // Constructor
        protected RSPreviewFilterHandle()
        {
            super(null);
        }

        // Called when closing
        @Override
        protected void onClose(int flags)
        {
            // remove from GL thread
            m_OpenGLContext.runInGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // remove
                    removeRSPreviewFilter(RSPreviewFilterHandle.this);
                }
            }, 1);
        }
    }


    // Private classes
    private final class PreviewRendererHandle extends CloseableHandle
    {
        // Public fields
        public boolean isEglContextCreated;
        public boolean isInitialized;
        public final PreviewRenderer renderer;
        public final int priority;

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
            // remove from GL thread
            if (!m_OpenGLContext.runInGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // remove renderer
                    removePreviewRendererInternal(PreviewRendererHandle.this);
                }
            }, 0))
            {
                LOG.E(GLViewFinder.this.TAG, "onClose() - Fail to perform cross-thread operation");
                return;
            }
        }
    }


    // Public classes
    public final class PreviewSourceRectHandle extends CloseableHandle
    {
        // Public fields
        public int flags;
        public float left;
        public float top;
        public float right;
        public float bottom;

        // Constructor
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
            // Closing restores the source rectangle that was in effect before this handle, passing
            // the close flags through.
            restorePreviewSourceRect(this, flags);
        }
    }


    // Private classes
    private final class RenderingSurfaceHandle extends CloseableHandle
    {
        // [GL thread] Current drawing context
        public DrawingContext drawingContext;

        // [GL thread] Whether error occurs on rendering to surface or not
        public boolean hasError;

        // [GL thread] Surface size
        public final Size surfaceSize = new Size();

        // [GL thread] Preview bounds
        public final Rect previewBounds = new Rect();

        // [GL thread] Model-view-projection matrix for rendering
        public final float[] mvpMatrix = new float[16];

        // Public fields
        public final UIRotation rotation;
        public final Surface surface;
        public CloseableHandle eglSurfaceHandle;

        // Constructor
        public RenderingSurfaceHandle(Surface surface, UIRotation rotation)
        {
            super("AttachedSurface");
            this.rotation = rotation;
            this.surface = surface;
        }

        @Override
        protected void onClose(int flags)
        {
            // Closing detaches the surface, passing the close flags through.
            detachRenderingSurface(this, flags);
        }
    }


    // Private constants
    private final int m_GaussianFilterRadius = 5;
    private final int m_ReferLength = 20;
    private final int m_FlipAnimationDuration = 350;
    private final int m_FlipAnimationFadeOutDuration = 300;
    private final int m_FullFlipDegree = 180;


    // Private fields
    private final LinkedList<com.htc.camera2.base.EventHandler<DrawCameraPreviewOverlayEventArgs>> m_DrawPreviewOverlayHandlers;
    private final HandleList<PreviewRendererHandle> m_PreviewRendererHandles;
    private final IOpenGLViewfinder.PreviewRenderingParams m_PreviewRenderingParams;
    private final Size m_PreviewSizeInGLThread;
    private final HandleList<PreviewSourceRectHandle> m_PreviewSourceRectHandles;

    private final HandleList<RSPreviewFilterHandle> m_RgbaPreviewFilterHandles;
    private final HandleList<RSPreviewFilterHandle> m_YuvPreviewFilterHandles;
    private final Runnable m_RestartReviewInGLThreadRunnable;
    private final Runnable m_StartReviewInGLThreadRunnable;
    private final Runnable m_StopReviewInGLThreadRunnable;
    private final Runnable m_WaitingForFirstPreviewFrameRunnable;
    private final Runnable m_YuvPreviewFrameToTextureRunnable;
    private final Runnable m_FadeOutGLPreviewCoverRunnable;

    /**
     * volatile because the mode is read on both the GL thread and the caller thread.
     */
    private volatile PreviewRenderingMode m_PreviewRenderingMode = PreviewRenderingMode.OpenGL;

    private volatile boolean m_IsWaitingForFirstPreviewFrame = true;

    private final Runnable m_OnPreviewRendererRemovedRunnable;
    private final ArrayList<PreviewBoundsCalculatorHandle> m_PreviewBoundsCalcHandles;
    private final Object m_PreviewBufferLock;
    private final Size m_PreviewBufferSize;
    private final Object m_PreviewResourcesLock;
    private final Runnable m_ShowGLPreviewCoverRunnable;
    private final Runnable m_UpdateViewfinderBoundsRunnable;
    private Bitmap m_BlurResultBitmap = null;
    private float m_TextureViewRotateDegree = 0;

    private boolean m_IsFirstPreviewFrameReceived;
    private boolean m_IsFirstYuvPreviewFrameReceived;
    private boolean m_IsReviewing;
    private volatile boolean m_IsSwitchingPreviewSurface;
    private long m_LastPreviewFrameTime;
    IOpenGLContext m_OpenGLContext;
    private CloseableHandle m_PreviewCoverFadeOutFpsHandle;
    private Rectangle m_PreviewCoverRectangle;
    private Animation m_PreviewCoverAnimation;
    private int m_PreviewRendererCount;

    private RenderScript m_RenderScript;
    private ScriptIntrinsicYuvToRGB m_YuvPreviewConversionScript;
    private ScriptIntrinsicBlur m_BlurBitmapScript;

    private boolean mCaptureModeChanged = false;
    private boolean mCameraModeChanged = false;
    private boolean mIsDefaultTransparentPreviewCoverExcepted = false;
    private int m16x9PreviewPaddingLeft = 0;
    private int m4x3PreviewPaddingLeft = 0;
    private int m1x1PreviewPaddingLeft = 0;
    private int mMmsPreviewPaddingLeft = 0;

    private Runnable mRenderScriptCreator = new Runnable() {
        @Override
        public synchronized void run() {
            if (m_RenderScript == null) {
                Trace.beginSection("GVF RenderScript.create");
                m_RenderScript = RenderScript.create(getCameraActivity());
                Trace.endSection();
            }

            if (m_YuvPreviewConversionScript == null) {
                Trace.beginSection("GVF ScriptIntrinsicYuvToRGB.create");
                // U8_4 means four unsigned bytes per pixel.
                m_YuvPreviewConversionScript = ScriptIntrinsicYuvToRGB.create(m_RenderScript,
                        Element.U8_4(m_RenderScript));
                Trace.endSection();
            }

            if (m_BlurBitmapScript == null) {
                Trace.beginSection("GVF ScriptIntrinsicBlur.create");
                m_BlurBitmapScript = ScriptIntrinsicBlur.create(m_RenderScript,
                        Element.U8_4(m_RenderScript));
                Trace.endSection();
            }
        }
    };

    // Constructor
    GLViewFinder(HTCCamera app)
    {
        // call super
        super("Viewfinder (OpenGL)", true, app);

        // prepare collections
        m_DrawPreviewOverlayHandlers = new LinkedList<>();
        m_PreviewBoundsCalcHandles = new ArrayList<>();
        m_PreviewRendererHandles = new HandleList<>();
        m_PreviewRenderingParams = new PreviewRenderingParams();
        m_PreviewSizeInGLThread = new Size();
        m_PreviewSourceRectHandles = new HandleList<>();
        m_YuvPreviewFilterHandles = new HandleList<>();
        m_RgbaPreviewFilterHandles = new HandleList<>();
        m_PreviewBufferLock = new Object();
        m_PreviewBufferSize = new Size();
        m_PreviewResourcesLock = new Object();

        // enable property logs
        this.enablePropertyLogs(PROPERTY_IS_PREVIEW_RESOURCE_READY, 1);
        this.enablePropertyLogs(PROPERTY_PREVIEW_TEXTURE, 1);

        // create runnables
        m_RestartReviewInGLThreadRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                m_IsReviewing = false; // to call startReviewInGLThread()
                // Unlike a stop, a restart clears the waiting flag instead of setting it.
                m_IsWaitingForFirstPreviewFrame = false;
                startReviewInGLThread();
            }
        };
        m_StartReviewInGLThreadRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                startReviewInGLThread();
            }
        };
        m_StopReviewInGLThreadRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Resetting the first-frame flags before stopping makes the next start wait for a
                // fresh first frame.
                m_WaitingForFirstPreviewFrameRunnable.run();
                stopReviewInGLThread();
            }
        };
        m_WaitingForFirstPreviewFrameRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                m_IsWaitingForFirstPreviewFrame = true;
                m_IsFirstPreviewFrameReceived = false;
                m_IsFirstYuvPreviewFrameReceived = false;
                m_LastPreviewFrameTime = 0;
            }
        };
        m_YuvPreviewFrameToTextureRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Logged once per waiting cycle; m_WaitingForFirstPreviewFrameRunnable clears the
                // flag again.
                if (!m_IsFirstYuvPreviewFrameReceived)
                {
                    LOG.W(TAG, "run() - First YUV preview frame received");
                    m_IsFirstYuvPreviewFrameReceived = true;
                }
                yuvPreviewFrameToTexture(true, false);
            }
        };
        m_FadeOutGLPreviewCoverRunnable  = new Runnable()
        {
            @Override
            public void run() {
                // Fade-out starts only for an animation still in PREPARING, one prepared by
                // m_ShowGLPreviewCoverRunnable and not yet started; otherwise this does nothing.
                if (m_PreviewCoverAnimation != null && m_PreviewCoverAnimation.getState() == com.htc.camera2.gl.animation.AnimationState.PREPARING) {
                    LOG.V(TAG, "Start fading out preview cover");

                    // The rendering-rate handle is requested once and reused while it stays valid.
                    if (!CloseableHandle.isValid(m_PreviewCoverFadeOutFpsHandle))
                        m_PreviewCoverFadeOutFpsHandle = m_OpenGLContext.setDefaultSurfaceRenderingRate(Float.NaN, Float.POSITIVE_INFINITY, 0);
                    m_PreviewCoverAnimation.start();
                }
            }
        };
        m_OnPreviewRendererRemovedRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // check renderer count
                --m_PreviewRendererCount;
                // Stopping is scheduled only in direct output mode, once no renderer is left and
                // no surface switch is under way; using <= also covers a count that drops below
                // zero.
                if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput && m_PreviewRendererCount <= 0 && !m_IsSwitchingPreviewSurface)
                {
                    LOG.W(TAG, "Stop rendering default surface later");
                    // Message 10035 is sent with a 500 ms delay, which per the log stops rendering
                    // the default surface later.
                    sendMessage(GLViewFinder.this, 10035, 500, true);
                }
            }
        };
        m_ShowGLPreviewCoverRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // create cover rectangle (opaque black)
                if (m_PreviewCoverRectangle == null)
                {
                    m_PreviewCoverRectangle = new Rectangle();
                    // 0xFF000000 is ARGB opaque black.
                    m_PreviewCoverRectangle.setFragmentShader(new ColorFragmentShader(0xFF000000));
                }

                // cancel animation which is already running
                if (m_PreviewCoverAnimation != null && m_PreviewCoverAnimation.getState() != com.htc.camera2.gl.animation.AnimationState.PREPARING)
                {
                    m_PreviewCoverAnimation.cancel();
                    m_PreviewCoverAnimation = null;
                }

                // prepare fade-out animation
                if (m_PreviewCoverAnimation == null)
                {
                    // Set up with opacities 0.8 and 0.0 and a 100 ms duration; it starts only when
                    // m_FadeOutGLPreviewCoverRunnable runs.
                    m_PreviewCoverAnimation = new OpacityAnimation(m_PreviewCoverRectangle, 0.8f, 0.0f);
                    m_PreviewCoverAnimation.setDuration(100L).setCallback(m_PreviewCoverAnimationCallback);
                }

                // show cover
                m_PreviewCoverRectangle.setOpacity(1.0f);
            }
        };
        m_UpdateViewfinderBoundsRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                updateViewfinderBounds(null);
            }
        };

        // initialize
        this.initialize();

        // RenderScript objects are built on the preloader, not in the constructor, so they stay
        // null until that task has run.
        app.getPreLoader().execute(mRenderScriptCreator);
    }


    // Add event handler
    @Override
    @SuppressWarnings("unchecked")
    public <TEventArgs extends EventArgs> void addEventHandler(EventKey<TEventArgs> key, com.htc.camera2.base.EventHandler<? super TEventArgs> handler)
    {
        // Only overlay-draw handlers are kept here; every other key goes to the base class. Keys
        // are compared by reference.
        if (key == EVENT_DRAW_OVERLAY)
        {
            this.threadAccessCheck();
            if (handler == null)
                throw new IllegalArgumentException("No event handler.");
            // Handlers are kept in the order they were added, and the overlay is invalidated so
            // the new handler takes part in the next draw.
            m_DrawPreviewOverlayHandlers.addLast((com.htc.camera2.base.EventHandler<DrawCameraPreviewOverlayEventArgs>) handler);
            invalidateOverlay();
        }
        else
            super.addEventHandler(key, handler);
    }


    // Add preview rendering bounds calculator.
    @Override
    public CloseableHandle addPreviewBoundsCalculator(final PreviewBoundsCalculator calculator, int flags)
    {
        // check thread and state
        this.threadAccessCheck();
        // Returns null when the component is not running or the calculator is null, so callers
        // must allow for a null handle.
        if (!this.isRunning())
        {
            LOG.W(TAG, "addPreviewBoundsCalculator() - Component is not running");
            return null;
        }

        // check calculator
        if (calculator == null)
        {
            LOG.E(TAG, "addPreviewBoundsCalculator() - No calculator");
            return null;
        }

        // create handle
        PreviewBoundsCalculatorHandle handle = new PreviewBoundsCalculatorHandle(calculator);
        LOG.V(TAG, "addPreviewBoundsCalculator() - Create handle : ", handle);

        // add to collection
        synchronized (m_PreviewBoundsCalcHandles)
        {
            m_PreviewBoundsCalcHandles.add(handle);
        }

        // update bounds
        this.updateViewfinderBounds(null);

        // complete
        return handle;
    }


    // Add preview renderer.
    @Override
    public CloseableHandle addPreviewRenderer(PreviewRenderer renderer, int priority, int flags)
    {
        // check thread
        this.threadAccessCheck();

        // check renderer
        if (renderer == null)
        {
            LOG.E(TAG, "addPreviewRenderer() - No renderer");
            return null;
        }

        // create handle
        PreviewRendererHandle handle = new PreviewRendererHandle(renderer, priority);
        LOG.V(TAG, "addPreviewRenderer() - Handle : ", handle);

        // add to collection
        final PreviewRendererHandle handle1 = handle;
        // The renderer is added on the GL thread, so it may not be in m_PreviewRendererHandles yet
        // when the handle is returned.
        if (!m_OpenGLContext.runInGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                // add to collection
                addPreviewRendererInternal(handle1);
            }
        }, 0))
        {
            LOG.E(TAG, "addPreviewRenderer() - Fail to perform cross-thread operation");
            return null;
        }

        // increase renderer count
        ++m_PreviewRendererCount;

        // start rendering default surface
        startRenderingDefaultSurface();

        // complete
        return handle;
    }


    // Add preview renderer handle to collection.
    private void addPreviewRendererInternal(PreviewRendererHandle handle)
    {
        // initialize
        LOG.V(TAG, "addPreviewRendererInternal() - Handle : ", handle, ", priority : ", handle.priority);

        // add to collection based on priority
        ListIterator<PreviewRendererHandle> iterator = m_PreviewRendererHandles.listIterator();
        while (iterator.hasNext())
        {
            PreviewRendererHandle item = iterator.next();
            if (item.priority > handle.priority)
            {
                iterator.add(handle);
                return;
            }
        }
        m_PreviewRendererHandles.add(handle);
    }

    // Add preview surface.
    @Override
    public CloseableHandle addPreviewSurface(Surface surface, int widthHint, int heightHint, int flags)
    {
        // check surface
        if (surface == null)
        {
            Debugger.printArgumentNullLog("surface");
            throw new IllegalArgumentException();
        }

        // check state
        RenderingSurfaceHandle handle;
        if (!this.isRunning())
        {
            LOG.E(TAG, "attachRenderingSurface() - Component is not running");
            return null;
        }
        if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput)
            LOG.W(TAG, "attachRenderingSurface() - Current preview rendering mode is direct output");

        // create rendering object
        handle = new RenderingSurfaceHandle(surface, UIRotation.Landscape);
        handle.surfaceSize.width = widthHint;
        handle.surfaceSize.height = heightHint;

        // add to collection (flag 4: wait until the surface is attached)
        LOG.V(TAG, "attachRenderingSurface() - Create handle : ", handle);
        // Blocking applies only when flag 4 is set and the caller is not the GL thread; waiting on
        // the GL thread itself would deadlock, because the posted runnable could never run.
        if ((flags & 4) != 0 && !m_OpenGLContext.isGLThread())
        {
            final Object syncLock = new Object();
            // The caller holds syncLock while posting and waiting, so the GL-thread runnable
            // cannot enter its own synchronized block and call notifyAll() until wait() releases
            // the monitor; this keeps the notification from being lost.
            synchronized (syncLock)
            {
                final RenderingSurfaceHandle handle1 = handle;
                if (!m_OpenGLContext.runInGLThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (syncLock)
                        {
                            try
                            {
                                // attach surface
                                attachRenderingSurfaceInternal(handle1);
                            }
                            finally
                            {
                                // notify waiting thread
                                syncLock.notifyAll();
                            }
                        }
                    }
                }, 0))
                {
                    LOG.E(TAG, "attachRenderingSurface() - Fail to perform cross-thread operation");
                    return null;
                }

                // wait for GL thread
                try
                {
                    LOG.W(TAG, "attachRenderingSurface() - Waiting for GL thread [start]");
                    // If interrupted, the error is logged and the handle is still returned, even
                    // though the surface may not yet be attached.
                    syncLock.wait();
                    LOG.W(TAG, "attachRenderingSurface() - Waiting for GL thread [end]");
                }
                catch (InterruptedException ex)
                {
                    LOG.E(TAG, "attachRenderingSurface() - Interrupted", ex);
                }
            }
        }
        else
        {
            // In this path the handle is returned before the GL thread has attached the surface.
            final RenderingSurfaceHandle handle2 = handle;
            if (!m_OpenGLContext.runInGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    attachRenderingSurfaceInternal(handle2);
                }
            }, 0))
            {
                LOG.E(TAG, "attachRenderingSurface() - Fail to perform cross-thread operation");
                return null;
            }
        }

        // complete
        return handle;
    }








    // Apply filters on GL thread.
    private void applyGLPreviewFilters()
    {
        // Each filter is initialized lazily, once, on the GL thread just before its first apply.
        for (GLPreviewFilterHandle handle : m_GLPreviewFilterHandles)
        {
            // initialize filter
            if (!handle.isInitialized)
            {
                handle.filter.initialize();
                handle.isInitialized = true;
            }

            // apply
            handle.filter.apply(handle.inputTexture, handle.inputSize, handle.outputTexture, handle.outputSize);
        }

        // restore viewport
        GLES20.glViewport(0, 0, m_DefaultRenderingSurfaceHandle.surfaceSize.width, m_DefaultRenderingSurfaceHandle.surfaceSize.height);
    }

}
