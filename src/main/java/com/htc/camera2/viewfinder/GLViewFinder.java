package com.htc.camera2.viewfinder;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.LOG;
import com.htc.camera2.StopWatch;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.filter.GLFilter;
import com.htc.camera2.filter.ICameraPreviewFilterManager;
import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.gl.FrameBuffer;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.gl.Rectangle;
import com.htc.camera2.gl.Texture2D;
import com.htc.camera2.gl.TextureFragmentShader;
import com.htc.camera2.gl.animation.Animation;
import com.htc.camera2.gl.animation.AnimationCallback;
import com.htc.camera2.imaging.RawImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.DrawCameraPreviewOverlayEventArgs;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A viewfinder component that draws the camera preview either directly to an output surface or
 * through OpenGL. It also manages preview filters, overlays, covers and attached rendering
 * surfaces. Work on GL objects is handed to the GL thread through runInGLThread. The volatile
 * fields are the ones read across threads.
 */
final class GLViewFinder extends CameraComponent
        implements ICameraPreviewFilterManager, ICameraPreviewOverlay,
        IOpenGLViewfinder, ISurfaceHolderViewfinder {

    //============================================================
    // Private classes
    //============================================================

    /**
     * Preview cover handle.
     */
    private final class PreviewCoverHandle extends CloseableHandle {
        
        //============================================================
        // Private fields
        //============================================================

        /**
         * Preview cover flags.
         */
        public final int flags;
        
        
        //============================================================
        // Constructor
        //============================================================

        public PreviewCoverHandle(int flags) {
            super("PreviewCover");
            this.flags = flags;
        }
        
        
        //============================================================
        // Protected methods
        //============================================================

        @Override
        protected void onClose(int flags) {
            // Closing a cover handle only hands it back to hidePreviewCover. The stored flags are
            // what that method has to go on.
            GLViewFinder.this.hidePreviewCover(this);
        }
    }


    /**
     * Animation state enumeration.
     */
    private enum AnimationState {
        /**
         * None.
         */
        None,
        /**
         * Waiting.
         */
        Waiting,
        /**
         * Fading in.
         */
        FadingIn,
        /**
         * Fading out.
         */
        FadingOut,
    }


    /**
     * GL preview filter handle.
     */
    private final class GLPreviewFilterHandle extends CloseableHandle {
        
        //============================================================
        // Private fields
        //============================================================

        /**
         * GL filter.
         */
        public GLFilter filter;

        /**
         * Whether input MVP matrix is initialized or not.
         */
        public boolean isInitialized;

        /**
         * MVP matrix for input texture.
         */
        public float[] inputMvpMatrix;

        /**
         * Input size.
         */
        public Size inputSize;

        /**
         * Input texture.
         */
        public Texture2D inputTexture;

        /**
         * Output size.
         */
        public Size outputSize;

        /**
         * Whether to flip input texture on X coordinate or not.
         */
        public boolean flipX;

        /**
         * Whether to flip input texture on Y coordinate or not.
         */
        public boolean flipY;

        /**
         * Output texture.
         */
        public Texture2D outputTexture;
        
        
        //============================================================
        // Constructor
        //============================================================

        protected GLPreviewFilterHandle() {
            // Unlike the other handles here, this one is created with a null name.
            super(null);
        }
        
        
        //============================================================
        // Protected methods
        //============================================================

        @Override
        protected void onClose(int flags) {
            // we must perform cleanup in GL thread for OpenGL object
            GLViewFinder.this.m_OpenGLContext.runInGLThread(new Runnable() {
                
                @Override
                public void run() {
                    GLViewFinder.this.removeGLPreviewFilter(GLPreviewFilterHandle.this);
                }
            }, 1);
        }
    }


    /**
     * Preview processing mode enum.
     */
    private enum PreviewRenderingMode {

        /**
         * Render preview frame directly to output surface.
         */
        DirectOutput,

        /**
         * Render preview frame to output surface with OpenGL.
         */
        OpenGL,
    }


    /**
     * Rendering surface handle.
     */
    private final class RenderingSurfaceHandle extends CloseableHandle {
        
        //============================================================
        // Private fields
        //============================================================

        /**
         * Handle of EGL surface.
         */
        public CloseableHandle eglSurfaceHandle;

        /**
         * Drawing context.
         */
        public DrawingContext drawingContext;

        /**
         * UI rotation.
         */
        public final UIRotation rotation;

        /**
         * MVP matrix for preview rectangle.
         */
        public final float[] mvpMatrix = new float[16];

        /**
         * Whether error occurs or not.
         */
        public boolean hasError;

        /**
         * Calculated preview bounds.
         */
        public final Rect previewBounds = new Rect();

        /**
         * Surface size.
         */
        public final Size surfaceSize = new Size();
        
        /**
         * Surface object
         */
        public final Surface surface;
        
        
        //============================================================
        // Constructor
        //============================================================

        public RenderingSurfaceHandle(Surface surface, UIRotation rotation) {
            super("AttachedSurface");
            this.rotation = rotation;
            this.surface = surface;
        }
        
        
        //============================================================
        // Protected methods
        //============================================================

        @Override
        protected void onClose(int flags) {
            // The close flags are passed on unchanged, so detachRenderingSurface sees how the
            // handle was closed.
            GLViewFinder.this.detachRenderingSurface(this, flags);
        }
    }


    /**
     * Preview renderer handle.
     */
    private final class PreviewRendererHandle extends CloseableHandle {
        
        //============================================================
        // Public fields
        //============================================================

        /**
         * Whether EGL context is created for renderer or not.
         */
        public boolean isEglContextCreated;

        /**
         * Whether renderer is initialized or not.
         */
        public boolean isInitialized;

        /**
         * Priority number.
         */
        public final int priority;

        /**
         * Renderer.
         */
        public final PreviewRenderer renderer;
        
        
        //============================================================
        // Constructor
        //============================================================

        public PreviewRendererHandle(PreviewRenderer renderer, int priority) {
            super("PreviewRenderer");
            this.renderer = renderer;
            // Each renderer handle keeps the priority it was created with. The field is final, so
            // a new handle is needed to change it.
            this.priority = priority;
        }
        
        
        //============================================================
        // Protected methods
        //============================================================

        @Override
        protected void onClose(int flags) {
            // Removal is handed to the GL thread. If runInGLThread returns false, only an error is
            // logged and the renderer is not removed from m_PreviewRendererHandles.
            if (!GLViewFinder.this.m_OpenGLContext.runInGLThread(new Runnable() {
                
                @Override
                public void run() {
                    GLViewFinder.this.removePreviewRendererInternal(PreviewRendererHandle.this);
                }
            }, 0))
                LOG.E(GLViewFinder.this.TAG, "onClose() - Fail to perform cross-thread operation");
        }
    }


    //============================================================
    // Static fields
    //============================================================

    /**
     * Preview rendering policy.
     */
    private static final PreviewRenderingPolicy PREVIEW_RENDERING_POLICY;

    static {
        // The policy is read once, when the class loads, falling back to the feature table
        // default. Later changes to the feature table do not affect instances already in use.
        PREVIEW_RENDERING_POLICY = FeatureTable.current().getEnum(FeatureTable.CAMERA_PREVIEW_RENDERING_POLICY,
                PreviewRenderingPolicy.class,
                FeatureTable.DefaultValues.CAMERA_PREVIEW_RENDERING_POLICY);
    }

    /**
     * These shared empty values are mutable objects (a float array, a Size and a Rect) used by
     * every instance, so code that receives them must only read them. Writing into one would
     * change it for every instance.
     */
    private static final float[] EMPTY_MVP_MATRIX;
    private static final Size EMPTY_SIZE;
    private static final Rect EMPTY_RECT;
    static {
        EMPTY_MVP_MATRIX = new float[16];
        EMPTY_SIZE = new Size();
        EMPTY_RECT = new Rect();
    }


    //============================================================
    // Private fields
    //============================================================

    /**
     * Lock for preview buffer.
     */
    private final Object m_PreviewBufferLock;
    /**
     * Preview buffer size.
     */
    private final Size m_PreviewBufferSize;
    /**
     * Direct preview shader.
     */
    private TextureFragmentShader m_DirectPreviewShader;
    /**
     * Handle for enabling 3D preview.
     */
    private Handle m_Enable3DPreviewHandle;
    /**
     * Whether to flip GL filter texture on X coordinate or not.
     */
    private boolean m_FlipGLFilterTextureX;
    /**
     * Whether to flip GL filter texture on Y coordinate or not.
     */
    private boolean m_FlipGLFilterTextureY;
    /**
     * Whether to flip RS filter texture on X coordinate or not.
     */
    private boolean m_FlipRSFilterTextureX;
    /**
     * Whether to flip RS filter texture on Y coordinate or not.
     */
    private boolean m_FlipRSFilterTextureY;
    /**
     * Whether capture mode is changing or not.
     */
    private boolean m_IsChangingCaptureMode;
    /**
     * Whether capture mode is changing or not (camera thread).
     */
    private boolean m_IsChangingCaptureModeInCameraThread;
    /**
     * Whether direct output surface is available or not.
     */
    private boolean m_IsDirectOutputSurfaceAvailable;
    /**
     * Whether EGL context has been created or not.
     */
    private boolean m_IsEglContextCreated;
    /**
     * Whether first preview frame has been received or not.
     */
    private boolean m_IsFirstPreviewFrameReceived;
    /**
     * Whether first YUV preview frame has been received or not.
     */
    private boolean m_IsFirstYuvPreviewFrameReceived;
    /**
     * Whether preview is mirrored or not.
     */
    private volatile boolean m_IsMirroredPreview;
    /**
     * Whether postview has been received or not.
     */
    private volatile boolean m_IsPostviewReceived;
    /**
     * Whether preview GL resources have been created or not.
     */
    private boolean m_IsPreviewGLResourcesCreated;
    /**
     * Whether preview callback is ready or not.
     */
    private boolean m_IsPreviewCallbackReady;
    /**
     * Whether is rendering default surface or not.
     */
    private boolean m_IsRenderingDefaultSurface;
    /**
     * Whether app is in reviewing mode or not.
     */
    private boolean m_IsReviewing;
    /**
     * Whether preview surface is switching or not.
     */
    private volatile boolean m_IsSwitchingPreviewSurface;
    /**
     * Whether can receive postview or not.
     */
    private boolean m_CanReceivePostview;
    /**
     * Last preview frame time.
     */
    private long m_LastPreviewFrameTime;
    /**
     * Number of received preview frames.
     */
    private volatile int m_NumberOfReceivedPreviewFrames;
    /**
     * OpenGL context.
     */
    IOpenGLContext m_OpenGLContext;
    /**
     * Postview buffer.
     */
    private byte[] m_PostviewBuffer;
    /**
     * Preview bounds.
     */
    private Rect m_PreviewBounds;
    /**
     * Preview buffer.
     */
    private volatile byte[] m_PreviewBuffer;
    /**
     * Preview source rectangle changing counter.
     */
    private int m_PreviewSrcChangingCounter;
    /**
     * Default text alpha.
     */
    private int mDefaultTextAlpha;
    /**
     * Default preview cover alpha.
     */
    private int mDefaultPreviewCoverAlpha;
    /**
     * Capture mode name TextView 
     */
    private TextView mCaptureModeNameTextView;
    /**
     * Rendering script for blur bitmap
     */
    private ScriptIntrinsicBlur m_BlurBitmapScript;
    /**
     * Default surface renderer.
     */
    private final IOpenGLContext.Renderer m_DefaultSurfaceRenderer = new IOpenGLContext.Renderer() {

        // Each callback only forwards to a method of the outer class, so the default surface
        // behaviour lives in those methods.
        @Override
        public void onRender(IOpenGLContext.RenderingParams params) {
            GLViewFinder.this.onRenderDefaultSurface(params);
        }

        @Override
        public void onInitialize(IOpenGLContext.RenderingParams params) {
            GLViewFinder.this.onInitializeDefaultSurfaceRenderer(params);
        }

        @Override
        public void onDeinitialize(IOpenGLContext.RenderingParams params) {
            GLViewFinder.this.onDeinitializeDefaultSurfaceRenderer(params);
        }

        // EGL context creation and destruction arrive through the default surface renderer. The
        // outer class tracks the context state from these two callbacks.
        @Override
        public void onEglContextCreated(IOpenGLContext.RenderingParams params) {
            GLViewFinder.this.onEglContextCreated(params);
        }

        @Override
        public void onEglContextDestroyed(IOpenGLContext.RenderingParams params) {
            GLViewFinder.this.onEglContextDestroyed();
        }
    };
    private CloseableHandle m_DefaultSurfaceRendererHandle;
    /**
     * Rendering surface handle for default surface.
     */
    private final RenderingSurfaceHandle m_DefaultRenderingSurfaceHandle = new RenderingSurfaceHandle(null,
            UIRotation.SCREEN_ROTATION);
    /**
     * SurfaceView instance for direct output renderer.
     */
    private SurfaceView m_DirectOutputSurfaceView;
    /**
     * TextureView instance for direct output renderer.
     */
    private TextureView m_DirectOutputTextureView;
    /**
     * Handle for request render default content.
     */
    private CloseableHandle m_ReqRenderingDefaultSurfaceHandle;

    /** RenderScript objects for YUV preview conversion **/
    private Allocation m_FirstYuvPreviewFilterAllocation;
    private Allocation m_FirstRgbaPreviewFilterAllocation;
    private ScriptIntrinsicYuvToRGB m_YuvPreviewConversionScript;
    private RenderScript m_RenderScript;
    private Type.Builder m_RgbaTypeBuilder;
    private Type.Builder m_YuvTypeBuilder;
    
    /**
     * Whether camera type is changing or not.
     */
    private volatile boolean m_IsCameraTypeChanging = false;
    
    /**
     * Preview mirror animation flag.
     */
    private volatile boolean m_IsShowingPreviewFlipAnimation = false;
    
    /**
     * Current preview frame.
     */
    private byte[] m_CurrentFrame = null;
    
    /**
     * Width of preview 
     */
    private int m_Width = 0;
    
    /**
     * Height of preview
     */
    private int m_Height = 0;
    
    /**
     * Preview filter view.
     */
    private View m_PreviewFilter;
    /**
     * Rectangle for drawing GL preview filter.
     */
    private Rectangle m_PreviewFilterTextureRectangle;
    /**
     * Number of GL preview filters.
     */
    private int m_PreviewFilterCount;
    /**
     * Frame buffer for GL preview processing.
     */
    private FrameBuffer m_PreviewGLFrameBuffer;
    /**
     * Texture fragment shader for preview texture.
     */
    private TextureFragmentShader m_TexturePreviewShader;
    /**
     * Preview cover handle for camera mode change.
     */
    private CloseableHandle m_PreviewCoverForCameraModeChangeHandle;
    /**
     * Preview cover handle for mode change.
     */
    private CloseableHandle m_PreviewCoverForModeChangeHandle;
    /**
     * Handle held while preview cover animation is running.
     */
    private CloseableHandle m_PreviewCoverFadeOutFpsHandle;
    /**
     * Bitmap scaled value for flip animation.
     */
    private int m_FlipAnimationBitmapScaledValue = 100;
    /**
     * Preview frame drop count.
     */
    private int m_PreviewFrameDropCount;
    /**
     * Postview buffer size.
     */
    private final Size m_PostviewBufferSize = new Size();
    /**
     * Additional preview drawing handlers.
     */
    private final LinkedList<com.htc.camera2.base.EventHandler<DrawCameraPreviewOverlayEventArgs>>
            m_DrawPreviewOverlayHandlers = new LinkedList<>();
    /**
     * Force to enable 3D preview rendering.
     */
    private final ArrayList<Handle>
            m_Force3DPreviewRenderingHandles = new ArrayList<>();
    /**
     * Sync root for GL FPS.
     */
    @SuppressWarnings("unused")
    private final Object m_GLFpsSyncRoot = null;
    /**
     * Flag of is GL rendering enabled.
     */
    private boolean m_IsGLRenderingEnabled = true;
    /**
     * Result bitmap of blurred source bitmap
     */
    private Bitmap m_BlurResultBitmap;

    /**
     * Current camera API.
     */
    private volatile CameraAPI m_CameraAPI = CameraAPI.V1;
    /**
     * Flipping degree for rotation animation, rotation of view.
     */
    private float m_TextureViewRotateDegree;
    /**
     * Whether preview bounds have changed or not.
     */
    @SuppressWarnings("unused")
    private boolean m_IsPreviewBoundChanged = false;
    /**
     * Runnable to call onCameraTypeChanged().
     */
    private final Runnable m_OnCameraTypeChangedRunnable = new Runnable() {
        @Override
        public void run() {
            GLViewFinder.this.onCameraTypeChanged();
        }
    };
    /**
     * Gaussian filter radius.
     */
    private final int m_GaussianFilterRadius;
    /**
     * Refer length for blurring.
     */
    private final int m_ReferLength;
    /**
     * Preview cover curtain animation.
     */
    private Animation m_PreviewCoverAnimation;
    /**
     * Preview cover animation timer.
     */
    private StopWatch m_PreviewCoverAnimationTimer;
    /**
     * Callback of preview cover animation.
     */
    private final AnimationCallback m_PreviewCoverAnimationCallback = new AnimationCallback() {
        @Override
        public void onStarted(Animation animation) {}

        @Override
        public void onCompleted(Animation animation) {
            // Clear the field only if it still refers to this animation. A newer cover animation
            // started before the old one finished must stay tracked.
            if (GLViewFinder.this.m_PreviewCoverAnimation == animation) {
                GLViewFinder.this.m_PreviewCoverAnimation = null;
            }
            // The handle held while the cover animation runs is released both on completion and on
            // cancellation, so it never outlives the animation. The field takes the value
            // CloseableHandle.close returns.
            GLViewFinder.this.m_PreviewCoverFadeOutFpsHandle = CloseableHandle.close(GLViewFinder.this.m_PreviewCoverFadeOutFpsHandle);
        }

        @Override
        public void onCancelled(Animation animation) {
            // Same check as on completion: a cancelled older animation must not drop a newer one.
            if (GLViewFinder.this.m_PreviewCoverAnimation == animation) {
                GLViewFinder.this.m_PreviewCoverAnimation = null;
            }
            // Same release as on completion, so a cancelled animation also gives up its handle.
            GLViewFinder.this.m_PreviewCoverFadeOutFpsHandle = CloseableHandle.close(GLViewFinder.this.m_PreviewCoverFadeOutFpsHandle);
        }
    };
    /**
     * Duration for flipping animation.
     */
    private final int m_FlipAnimationDuration;
    /**
     * Duration for flip out animation.
     */
    private final int m_FlipAnimationFadeOutDuration;
    /**
     * The degrees of full flip by the view rotates on an axis.
     */
    private final int m_FullFlipDegree;
    /**
     * Current state of animation.
     */
    private volatile AnimationState m_PreviewCoverAnimationState = AnimationState.None;
    /**
     * List of preview cover handles.
     */
    private final ArrayList<PreviewCoverHandle> m_PreviewCoverHandles = new ArrayList<>();
    /**
     * Rectangle for drawing preview cover.
     */
    private Rectangle m_PreviewCoverRectangle;
    /**
     * Current preview processing mode.
     */
    private volatile PreviewRenderingMode m_PreviewRenderingMode = PreviewRenderingMode.OpenGL;
    /**
     * Rectangle shown in viewfinder.
     */
    private Rectangle m_PreviewRectangle;
    /**
     * Number of preview renderer handles.
     */
    private int m_PreviewRendererCount;
    /**
     * Preview texture.
     */
    private ExternalOESTexture m_PreviewTexture;
    /**
     * Preview texture used in UI thread.
     */
    private ExternalOESTexture m_PreviewTextureInUIThread;
    /**
     * Previous FPS check time.
     */
    private long m_PreviousFpsCheckTime;
    /**
     * Generated RS preview output texture.
     */
    private ExternalOESTexture m_RSPreviewOutputTexture;
    /**
     * Shader for drawing RS preview output texture.
     */
    private TextureFragmentShader m_RSPreviewShader;
    /**
     * Screen saver preview suspension handle.
     */
    private CloseableHandle m_ScreenSavePreviewSuspendHandle;
    /**
     * Surface view size.
     */
    @SuppressWarnings("unused")
    private Size m_SurfaceViewSize = new Size(0, 0);
    /**
     * Source rectangle for generating preview texture.
     */
    private RectF m_PreviewSourceRect = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
    /**
     * Texture source rectangle of preview brush.
     */
    private final RectF m_PreviewBrushSourceRect = new RectF(0.0F, 1.0F, 1.0F, 0.0F);

    /**
     * Temporary preview cover handle.
     */
    private CloseableHandle m_TempPreviewCoverHandle;

    /**
     * Listener of surface holder.
     */
    private ISurfaceHolderViewfinder.SurfaceHolderListener m_SurfaceHolderListener = null;
    /**
     * Attached rendering surface handles.
     */
    private final HandleList<RenderingSurfaceHandle> m_AttachedSurfaceHandles = new HandleList<>();
    /**
     * Handles for disabling preview rendering.
     */
    private final HandleList<CloseableHandle> m_DisablePreviewRenderingHandles = new HandleList<>();
    /**
     * GL preview filter handles.
     */
    private final HandleList<GLPreviewFilterHandle> m_GLPreviewFilterHandles = new HandleList<>();
    /**
     * Whether preview rendering is enabled or not.
     */
    private boolean m_IsPreviewRenderingEnabled = true;
    /**
     * Preview renderer handles.
     */
    private final HandleList<PreviewRendererHandle> m_PreviewRendererHandles;
    /**
     * Preview rendering parameters.
     */
    private final IOpenGLViewfinder.PreviewRenderingParams m_PreviewRenderingParams;
    /**
     * Preview size used in GL thread.
     */
    private final Size m_PreviewSizeInGLThread;


    //============================================================
    // Runnables and callbacks
    //============================================================

    private final Runnable m_BeginChangePreviewSrcRectRunnable = new Runnable() {
        @Override
        public void run() {
            // The counter is raised before the ratio change animation starts, so
            // startRatioChangeAnimation can already see the new count.
            ++GLViewFinder.this.m_PreviewSrcChangingCounter;
            GLViewFinder.this.startRatioChangeAnimation(true);
        }
    };
    private final Runnable m_BeginChangePreviewSrcRectNoAniRunnable = new Runnable() {
        @Override
        public void run() {}
    };
    /**
     * Recreate surfaces once activity is paused and camera is closed.
     */
    private final Runnable m_RecreateSurfacesRunnable = new Runnable() {
        @Override
        public void run() {
            // Recreation needs both a paused activity and a closed camera. If the activity is no
            // longer paused, this gives up without rescheduling.
            if (!GLViewFinder.this.getCameraActivity().isActivityPaused.getValue().booleanValue()) {
                LOG.V(GLViewFinder.this.TAG, "RecreateSurfacesRunnable - Activity is not paused.");
            } else if (GLViewFinder.this.getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_CAMERA_OPEN)
                    .booleanValue()) {
                LOG.V(GLViewFinder.this.TAG, "RecreateSurfacesRunnable - Camera is not closed, retry after 100ms.");
                // While the camera is still open, this runnable posts itself again every 100 ms.
                // It keeps doing so for as long as the activity stays paused and the camera stays
                // open.
                GLViewFinder.this.invokeAsync(this, 100L);
            } else {
                GLViewFinder.this.recreateSurfaces();
            }
        }
    };
    private final Runnable m_CaptureModeChangeStartRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is raised before checking the preview state. If the preview has not started
            // yet, the first frame of the new mode is awaited.
            GLViewFinder.this.m_IsChangingCaptureModeInCameraThread = true;
            if (!GLViewFinder.this.getCameraThread().isPreviewStarted.getValue().booleanValue()) {
                GLViewFinder.this.startWaitingForFirstPreviewFrame();
            }
        }
    };
    private final Runnable m_CaptureModeChangeStopRunnable = new Runnable() {
        @Override
        public void run() {
            // This clears only the camera thread flag. m_IsChangingCaptureMode is a separate
            // field.
            GLViewFinder.this.m_IsChangingCaptureModeInCameraThread = false;
        }
    };
    private final Runnable m_ClearPreviewCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag makes clearing idempotent and pairs it with the setup runnable. The handler
            // is removed only if setup added it.
            if (GLViewFinder.this.m_IsPreviewCallbackReady) {
                GLViewFinder.this.getCameraThread().previewFrameRetrievedEvent
                        .removeHandler(GLViewFinder.this.m_PreviewFrameReceivedHandler);
                GLViewFinder.this.m_IsPreviewCallbackReady = false;
            }
        }
    };
    private final Runnable m_ClearCameraTypeChangingPreviewFrameCallBackRunnable = new Runnable() {
        @Override
        public void run() {
            GLViewFinder.this.getCameraThread().previewFrameRetrievedEvent
                    .removeHandler(GLViewFinder.this.m_CameraTypeChangingPreviewFrameReceivedHandler);
        }
    };
    private final CameraThread.OneShotPreviewCallback m_OneShotPreviewCallback = new CameraThread.OneShotPreviewCallback() {
        @Override
        public void onPreviewFrameReceived(CameraThread cameraThread, Handle handle, byte[] preview) {
            // The frame bytes and the handle are ignored. Only the arrival of a frame matters, and
            // it is turned into the same message as the API2 callback below.
            GLViewFinder.this.sendMessage(GLViewFinder.this, 10020, true);
        }
    };
    private final CameraThread.OneShotPreviewCallbackAPI2 m_OneShotPreviewCallbackAPI2 = new CameraThread.OneShotPreviewCallbackAPI2() {
        @Override
        public void onPreviewFrameReceived() {
            // This posts the same message as the API1 callback, so the first preview frame is
            // handled the same way under either camera API.
            GLViewFinder.this.sendMessage(GLViewFinder.this, 10020, true);
        }
    };
    private final EventHandler<RawImageEventArgs> m_PreviewFrameReceivedHandler = new EventHandler<RawImageEventArgs>() {
        @Override
        public void onEventReceived(Event<RawImageEventArgs> event, Object sender, RawImageEventArgs e) {
            // The raw frame and its size are passed on as delivered by the camera thread event.
            GLViewFinder.this.onPreviewCallback(e.rawImage, e.imageWidth, e.imageHeight);
        }
    };
    private final EventHandler<RawImageEventArgs> m_CameraTypeChangingPreviewFrameReceivedHandler = new EventHandler<RawImageEventArgs>() {
        @Override
        public void onEventReceived(Event<RawImageEventArgs> event, Object sender, RawImageEventArgs e) {
            // This handler is registered only for camera type changes, separately from
            // m_PreviewFrameReceivedHandler. Adding or removing one does not affect the other.
            GLViewFinder.this.onCameraTypeChangingPreviewFrameCallback(e.rawImage, e.imageWidth, e.imageHeight);
        }
    };
    /**
     * Restart preview if its output target is not a SurfaceHolder.
     */
    private final Runnable m_RestartPreviewFor2DPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            CameraThread cameraThread = GLViewFinder.this.getCameraThread();
            // A restart happens only when the preview is running and its target is not a
            // SurfaceHolder. A stopped preview, or one already drawing to a SurfaceHolder, is left
            // alone.
            if (cameraThread.isPreviewStarted.getValue().booleanValue()
                    && !(cameraThread.previewOutputTarget.getValue() instanceof SurfaceHolder)) {
                cameraThread.restartPreview(null);
            } else {
                LOG.V(GLViewFinder.this.TAG, "run() - No need to restart preview");
            }
        }
    };
    /**
     * Restart preview if its output target is not an external OES texture.
     */
    private final Runnable m_RestartPreviewFor3DPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            CameraThread cameraThread = GLViewFinder.this.getCameraThread();
            // This mirrors the 2D runnable: a restart happens only when the running preview does
            // not already target an ExternalOESTexture.
            if (cameraThread.isPreviewStarted.getValue().booleanValue()
                    && !(cameraThread.previewOutputTarget.getValue() instanceof ExternalOESTexture)) {
                cameraThread.restartPreview(null);
            } else {
                LOG.V(GLViewFinder.this.TAG, "run() - No need to restart preview");
            }
        }
    };
    private final Runnable m_ResumePostviewRenderingRunnable = new Runnable() {
        @Override
        public void run() {
            // A postview is replayed only if one was received and the app is still reviewing. In
            // every other case nothing is redrawn, and the state is only logged.
            if (GLViewFinder.this.m_IsPostviewReceived && GLViewFinder.this.m_IsReviewing) {
                synchronized (GLViewFinder.this.m_PreviewBufferLock) {
                    // Buffer and size are checked and passed under the same lock, so the replay
                    // never pairs a buffer with a size from another frame. A null buffer or an
                    // empty size skips the replay.
                    if (GLViewFinder.this.m_PreviewBuffer != null && !GLViewFinder.this.m_PreviewBufferSize.isEmpty()) {
                        GLViewFinder.this.onPostviewReceived(GLViewFinder.this.m_PreviewBuffer,
                                GLViewFinder.this.m_PreviewBufferSize.width,
                                GLViewFinder.this.m_PreviewBufferSize.height, true);
                    }
                }
            }
            LOG.W(GLViewFinder.this.TAG,
                    "m_IsPostviewReceived: " + GLViewFinder.this.m_IsPostviewReceived + ", m_IsReviewing:"
                    + GLViewFinder.this.m_IsReviewing);
        }
    };
    private final Runnable m_SetupPreviewCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag makes setup idempotent, so repeated runs add m_PreviewFrameReceivedHandler
            // only once.
            if (!GLViewFinder.this.m_IsPreviewCallbackReady) {
                GLViewFinder.this.getCameraThread().previewFrameRetrievedEvent
                        .addHandler(GLViewFinder.this.m_PreviewFrameReceivedHandler);
                GLViewFinder.this.m_IsPreviewCallbackReady = true;
            }
        }
    };
    private final Runnable m_SetupCameraTypeChangingPreviewFrameCallBackRunnable = new Runnable() {
        @Override
        public void run() {
            // Unlike the preview callback pair, no flag guards this add, so each setup run should
            // be matched by one run of the clearing runnable.
            GLViewFinder.this.getCameraThread().previewFrameRetrievedEvent
                    .addHandler(GLViewFinder.this.m_CameraTypeChangingPreviewFrameReceivedHandler);
        }
    };
    private final Runnable m_StartReceivingPostviewRunnable = new Runnable() {
        @Override
        public void run() {
            // Set here and cleared by m_StopReceivingPostviewRunnable. Between the two runs,
            // postviews may be accepted.
            GLViewFinder.this.m_CanReceivePostview = true;
        }
    };
    private final Runnable m_StopReceivingPostviewRunnable = new Runnable() {
        @Override
        public void run() {
            // New postviews are refused first. The received flag is then reset under
            // m_PreviewBufferLock, the lock the resume path holds while it replays the buffer.
            GLViewFinder.this.m_CanReceivePostview = false;
            synchronized (GLViewFinder.this.m_PreviewBufferLock) {
                GLViewFinder.this.m_IsPostviewReceived = false;
            }
        }
    };
    private final Runnable m_ClearPreviewGLResRunnable = new Runnable() {
        @Override
        public void run() {
            // The whole cleanup lives in clearPreviewGLResources. This runnable only lets it be
            // posted to another thread.
            GLViewFinder.this.clearPreviewGLResources(true);
        }
    };
    /**
     * Create preview GL resources, or report existing ones if already created.
     */
    private final Runnable m_CreatePreviewGLResRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing is done until the EGL context exists. The resources cannot be created
            // without it, and no result is reported.
            if (GLViewFinder.this.m_IsEglContextCreated) {
                if (GLViewFinder.this.m_IsPreviewGLResourcesCreated) {
                    // The texture is read into a local before posting. The async callback then
                    // receives the texture as it was at this moment, even if m_PreviewTexture
                    // changes before the callback runs.
                    final ExternalOESTexture previewTexture = GLViewFinder.this.m_PreviewTexture;
                    // When the resources already exist, the existing texture is reported again
                    // instead of being recreated. This way a caller gets
                    // onPreviewGLResourcesCreated in either case.
                    GLViewFinder.this.invokeAsync(new Runnable() {
                        @Override
                        public void run() {
                            GLViewFinder.this.onPreviewGLResourcesCreated(previewTexture);
                        }
                    });
                } else {
                    // The false argument is passed only on this path, where no resources exist
                    // yet.
                    GLViewFinder.this.createPreviewGLResources(false);
                }
            }
        }
    };
    private final Runnable m_CameraModeChangeRunnable = new Runnable() {
        @Override
        public void run() {
            // Same as the capture mode start runnable, but without setting a changing flag. The
            // first frame is awaited only when the preview has not started.
            if (!GLViewFinder.this.getCameraThread().isPreviewStarted.getValue().booleanValue()) {
                GLViewFinder.this.startWaitingForFirstPreviewFrame();
            }
        }
    };
}
