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
import android.opengl.GLES20;
import android.os.Trace;
import android.renderscript.Element;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.filter.RSFilter;
import com.htc.camera2.gl.ColorFragmentShader;
import com.htc.camera2.gl.animation.OpacityAnimation;
import java.util.ListIterator;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraMode;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.Resolution;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.property.Property;
import com.htc.camera2.ui.IViewfinder;
import java.util.Locale;
import android.os.Message;
import com.htc.camera2.base.PropertyKey;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.R;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.capturemode.CaptureModeChangeEventArgs;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;
import android.graphics.Canvas;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraDeviceEventArgs;
import com.htc.camera2.CameraPreviewEventArgs;
import com.htc.camera2.CameraPreviewStartResult;
import com.htc.camera2.CameraType;
import com.htc.camera2.imaging.ImageEventArgs;
import com.htc.camera2.CameraPreviewState;
import java.util.Arrays;
import com.htc.camera2.filter.RgbaRSFilter;
import android.os.SystemClock;
import com.htc.camera2.gl.DrawingTransaction;
import java.util.Iterator;
import android.view.ViewStub;
import com.htc.camera2.CameraStartMode;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.widget.LinearLayout;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.YuvImage;
import com.htc.camera2.io.FileUtility;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A viewfinder component that draws the camera preview either directly to an output surface or
 * through OpenGL. It also manages preview filters, overlays, covers and attached rendering
 * surfaces. Work on GL objects is handed to the GL thread through runInGLThread. The volatile
 * fields are the ones read across threads.
 * <p>
 * Renders the camera preview to a default surface and any attached surfaces, and shows postview
 * while reviewing. Manages the preview filter pipeline (GL and RenderScript buffers), preview
 * renderers and preview bounds calculators.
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
            // Passes the handle's name to the base class. The flags are kept because handleMessage
            // drops covers that have bit 1 set once preview starts, and showPreviewCover refuses
            // such covers after the first frame.
            super("PreviewCover");
            this.flags = flags;
        }
        
        
        //============================================================
        // Protected methods
        //============================================================

        @Override
        protected void onClose(int flags) {
            // Closing goes through hidePreviewCover, which checks the calling thread. The cover
            // only starts to fade once this was the last handle in m_PreviewCoverHandles.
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
         * Whether to flip input texture on X coordinate or not. Set by the filter; each set flag
         * toggles the chain's overall flip.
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
            // Passes a null name to the base handle; the filter and its textures are filled in
            // later by the owner of the handle.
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
                    // removeGLPreviewFilter returns at once for a handle that is no longer in
                    // m_GLPreviewFilterHandles, so a second close that reaches the GL thread does
                    // nothing.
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
            // rotation sets the orientation used to fit the preview: attached surfaces are built
            // with Landscape, and the default handle uses SCREEN_ROTATION. surface is null only
            // for the default handle, which onRenderDefaultSurface draws before it loops over
            // attached handles.
            super("AttachedSurface");
            this.rotation = rotation;
            this.surface = surface;
        }
        
        
        //============================================================
        // Protected methods
        //============================================================

        @Override
        protected void onClose(int flags) {
            // The close flags are passed on, so bit 4 makes the closing thread block until the GL
            // thread has removed the handle and closed its EGL surface.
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
            // priority decides the position in m_PreviewRendererHandles. renderPreview calls
            // onRender for priorities below 2 before the preview rectangle is drawn and for 2 or
            // more after it, and it commits the drawing context each time the priority changes.
            super("PreviewRenderer");
            this.renderer = renderer;
            this.priority = priority;
        }
        
        
        //============================================================
        // Protected methods
        //============================================================

        @Override
        protected void onClose(int flags) {
            // Removal has to happen on the GL thread because removePreviewRendererInternal may
            // call the renderer's onEglContextDestroyed and onDeinitialize. If posting fails, only
            // an error is logged and the handle remains in the list, so the renderer keeps being
            // called.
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
        // Read once, when the class loads. It sets the starting rendering mode in
        // initializeOverride, decides whether a SurfaceView is created, and lets
        // changePreviewRenderingMode refuse to leave OpenGL mode when it is OPENGL.
        PREVIEW_RENDERING_POLICY = FeatureTable.current().getEnum(FeatureTable.CAMERA_PREVIEW_RENDERING_POLICY,
                PreviewRenderingPolicy.class,
                FeatureTable.DefaultValues.CAMERA_PREVIEW_RENDERING_POLICY);
    }

    /**
     * Zero-filled placeholders that createPreviewRenderingParams hands to renderers when no
     * surface is involved, such as on context loss or renderer removal. Every such call shares
     * these same objects, so writing into them would affect later calls.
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

        // Each callback of the default-surface renderer forwards to a method of the outer class.
        // Those methods make GLES20 calls and touch GL-side fields such as m_PreviewTexture, so
        // they depend on the EGL context being current when the callback arrives.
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

        @Override
        public void onEglContextCreated(IOpenGLContext.RenderingParams params) {
            // Recomputes the default surface's bounds and matrix from the new surface and
            // force-rebuilds the preview GL resources.
            GLViewFinder.this.onEglContextCreated(params);
        }

        @Override
        public void onEglContextDestroyed(IOpenGLContext.RenderingParams params) {
            // Clears GL resources, tells renderers and filters that their context is gone, and
            // destroys the RenderScript objects.
            GLViewFinder.this.onEglContextDestroyed();
        }
    };
    /**
     * Handle returned by addDefaultSurfaceRenderer. startRenderingDefaultSurface registers the
     * renderer again only when this handle is no longer valid, and stopRenderingDefaultSurface
     * closes it.
     */
    private CloseableHandle m_DefaultSurfaceRendererHandle;
    /**
     * Rendering surface handle for default surface. It has no Surface and follows screen
     * rotation. renderPreview does not clear it before drawing.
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
    /**
     * Input of the RGBA filter chain, filled by the YUV-to-RGB script. When there are no RGBA
     * filters it is itself the IO output bound to the surface of m_RSPreviewOutputTexture, and
     * applyRgbaPreviewFilters returns it directly.
     */
    private Allocation m_FirstRgbaPreviewFilterAllocation;
    /**
     * Converts the last YUV allocation to RGBA. Its input is rewired in
     * prepareYuvPreviewFilterAllocations and set to null in releaseYuvPreviewFilterAllocations, so
     * it never keeps a destroyed allocation as input.
     */
    private ScriptIntrinsicYuvToRGB m_YuvPreviewConversionScript;
    /**
     * Created lazily, either by mRenderScriptCreator or by yuvPreviewFrameToTexture, and destroyed
     * both on EGL context loss and in deinitializeOverride.
     */
    private RenderScript m_RenderScript;
    /**
     * Builder for 2D U8_4 types. prepareRgbaPreviewFilterAllocations resizes it for each stage
     * whose output size differs from its input.
     */
    private Type.Builder m_RgbaTypeBuilder;
    /**
     * Builder for 1D U8 types whose X is the YUV 420 byte count, width * height * 3 / 2; for
     * example 1280x720 gives 1382400.
     */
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
            m_DrawPreviewOverlayHandlers;
    /**
     * Force to enable 3D preview rendering.
     */
    private final ArrayList<Handle>
            m_Force3DPreviewRenderingHandles = new ArrayList<>();
    /**
     * Sync root for GL FPS.
     */
    @SuppressWarnings("unused")
    private final Object m_GLFpsSyncRoot = new Object();
    /**
     * Flag of is GL rendering enabled.
     */
    private boolean m_IsGLRenderingEnabled = true;
    /**
     * Result bitmap of blurred source bitmap
     */
    private Bitmap m_BlurResultBitmap;

    /**
     * Current camera API. Stays V1 until a camera controller reports its API level.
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
            // Camera type changes are reported on the camera thread; this runnable is posted so
            // that onCameraTypeChanged runs on the component thread.
            GLViewFinder.this.onCameraTypeChanged();
        }
    };
    /**
     * Gaussian filter radius.
     */
    private final int m_GaussianFilterRadius = 5;
    /**
     * Refer length for blurring.
     */
    private final int m_ReferLength = 20;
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

        // Clears the field only if it still refers to this animation, because
        // m_ShowGLPreviewCoverRunnable may already have replaced it with a new one.
        @Override
        public void onCompleted(Animation animation) {
            if (GLViewFinder.this.m_PreviewCoverAnimation == animation) {
                GLViewFinder.this.m_PreviewCoverAnimation = null;
            }
            // Releases the rendering-rate request taken in m_FadeOutGLPreviewCoverRunnable when
            // the fade started.
            GLViewFinder.this.m_PreviewCoverFadeOutFpsHandle = CloseableHandle.close(GLViewFinder.this.m_PreviewCoverFadeOutFpsHandle);
        }

        @Override
        public void onCancelled(Animation animation) {
            // Cancellation does the same cleanup as completion, so the rate request is released
            // however the animation ends.
            if (GLViewFinder.this.m_PreviewCoverAnimation == animation) {
                GLViewFinder.this.m_PreviewCoverAnimation = null;
            }
            GLViewFinder.this.m_PreviewCoverFadeOutFpsHandle = CloseableHandle.close(GLViewFinder.this.m_PreviewCoverFadeOutFpsHandle);
        }
    };
    /**
     * Duration for flipping animation.
     */
    private final int m_FlipAnimationDuration = 350;
    /**
     * Duration for flip out animation.
     */
    private final int m_FlipAnimationFadeOutDuration = 300;
    /**
     * The degrees of full flip by the view rotates on an axis.
     */
    private final int m_FullFlipDegree = 180;
    /**
     * Current state of animation. Volatile because it is read from the draw path and from camera
     * thread callbacks.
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
     * Current preview processing mode. Volatile because the mode is read on both the GL thread and
     * the caller thread.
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
            // Counts an animated source-rectangle change in progress; onPreviewSourceRectChanged
            // decrements it when the animated result arrives.
            ++GLViewFinder.this.m_PreviewSrcChangingCounter;
            // Passing true forces the cover into the Waiting state even if a fade is running, and
            // schedules the cover to be hidden after 3000 ms.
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
            // Only a paused activity gets its surfaces rebuilt; once the activity has resumed, the
            // runnable gives up without reposting.
            if (!GLViewFinder.this.getCameraActivity().isActivityPaused.getValue().booleanValue()) {
                LOG.V(GLViewFinder.this.TAG, "RecreateSurfacesRunnable - Activity is not paused.");
            } else if (GLViewFinder.this.getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_CAMERA_OPEN)
                    .booleanValue()) {
                LOG.V(GLViewFinder.this.TAG, "RecreateSurfacesRunnable - Camera is not closed, retry after 100ms.");
                // Reposts itself on the component thread every 100 ms for as long as the activity
                // stays paused and the camera is still open, so recreateSurfaces runs only after
                // the camera has closed.
                GLViewFinder.this.invokeAsync(this, 100L);
            } else {
                GLViewFinder.this.recreateSurfaces();
            }
        }
    };
    private final Runnable m_CaptureModeChangeStartRunnable = new Runnable() {
        @Override
        public void run() {
            // Camera-thread copy of the capture-mode-change flag. onCameraThreadPreviewStopped
            // reads it to restart first-frame waiting when preview stops during the change.
            GLViewFinder.this.m_IsChangingCaptureModeInCameraThread = true;
            if (!GLViewFinder.this.getCameraThread().isPreviewStarted.getValue().booleanValue()) {
                // If preview is already stopped, no preview-stopped event will follow, so waiting
                // for the first frame starts here instead.
                GLViewFinder.this.startWaitingForFirstPreviewFrame();
            }
        }
    };
    private final Runnable m_CaptureModeChangeStopRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted from the handling of message 10070, which the capture-mode-changed event puts
            // at the front of the component queue.
            GLViewFinder.this.m_IsChangingCaptureModeInCameraThread = false;
        }
    };
    private final Runnable m_ClearPreviewCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            // The ready flag keeps the frame handler from being added or removed twice. Only
            // runnables that run on the camera thread read or write it.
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
            // Removes the handler that onCameraThreadRunning registers through
            // m_SetupCameraTypeChangingPreviewFrameCallBackRunnable; deinitializeOverride posts
            // this.
            GLViewFinder.this.getCameraThread().previewFrameRetrievedEvent
                    .removeHandler(GLViewFinder.this.m_CameraTypeChangingPreviewFrameReceivedHandler);
        }
    };
    private final CameraThread.OneShotPreviewCallback m_OneShotPreviewCallback = new CameraThread.OneShotPreviewCallback() {
        @Override
        public void onPreviewFrameReceived(CameraThread cameraThread, Handle handle, byte[] preview) {
            // One-shot frame callback used in direct output mode, where there is no texture
            // timestamp to watch. Message 10020 makes onFirstPreviewFrameReceived run on the
            // component thread, and the trailing true is passed through to sendMessage.
            GLViewFinder.this.sendMessage(GLViewFinder.this, 10020, true);
        }
    };
    private final CameraThread.OneShotPreviewCallbackAPI2 m_OneShotPreviewCallbackAPI2 = new CameraThread.OneShotPreviewCallbackAPI2() {
        @Override
        public void onPreviewFrameReceived() {
            // API2 form of the same one-shot callback; onCameraThreadPreviewStarted registers
            // both, so either camera API can deliver the signal.
            GLViewFinder.this.sendMessage(GLViewFinder.this, 10020, true);
        }
    };
    private final EventHandler<RawImageEventArgs> m_PreviewFrameReceivedHandler = new EventHandler<RawImageEventArgs>() {
        @Override
        public void onEventReceived(Event<RawImageEventArgs> event, Object sender, RawImageEventArgs e) {
            // Hands each YUV frame to onPreviewCallback, which copies it into m_PreviewBuffer in
            // OpenGL mode and ignores it otherwise.
            GLViewFinder.this.onPreviewCallback(e.rawImage, e.imageWidth, e.imageHeight);
        }
    };
    private final EventHandler<RawImageEventArgs> m_CameraTypeChangingPreviewFrameReceivedHandler = new EventHandler<RawImageEventArgs>() {
        @Override
        public void onEventReceived(Event<RawImageEventArgs> event, Object sender, RawImageEventArgs e) {
            GLViewFinder.this.onCameraTypeChangingPreviewFrameCallback(e.rawImage, e.imageWidth, e.imageHeight);
        }
    };
    /**
     * Restart preview if its output target is not a SurfaceHolder.
     */
    private final Runnable m_RestartPreviewFor2DPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the camera thread, where changePreviewRenderingMode posts it when switching
            // to direct output unless bit 1 of that call's flags is set.
            CameraThread cameraThread = GLViewFinder.this.getCameraThread();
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
            // Runs on the camera thread. It is posted when switching to OpenGL mode, and also from
            // onPreviewGLResourcesCreated after a new texture replaces the one the camera was
            // writing into.
            CameraThread cameraThread = GLViewFinder.this.getCameraThread();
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
            // Runs on the camera thread once GL resources are rebuilt while the action screen is
            // open. It replays the stored buffer as a postview with needRestart true, so review
            // restarts on the new texture.
            if (GLViewFinder.this.m_IsPostviewReceived && GLViewFinder.this.m_IsReviewing) {
                synchronized (GLViewFinder.this.m_PreviewBufferLock) {
                    if (GLViewFinder.this.m_PreviewBuffer != null && !GLViewFinder.this.m_PreviewBufferSize.isEmpty()) {
                        // The call happens while the buffer lock is held, so onPreviewCallback
                        // cannot swap m_PreviewBuffer during the copy into m_PostviewBuffer.
                        // onPostviewReceived takes the same lock again, which Java monitors allow
                        // because they are reentrant.
                        GLViewFinder.this.onPostviewReceived(GLViewFinder.this.m_PreviewBuffer,
                                GLViewFinder.this.m_PreviewBufferSize.width,
                                GLViewFinder.this.m_PreviewBufferSize.height, true);
                    }
                }
            }
            // Logs both flags every time, including when nothing was replayed.
            LOG.W(GLViewFinder.this.TAG,
                    "m_IsPostviewReceived: " + GLViewFinder.this.m_IsPostviewReceived + ", m_IsReviewing:"
                    + GLViewFinder.this.m_IsReviewing);
        }
    };
    private final Runnable m_SetupPreviewCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            // Adds the YUV frame handler at most once. removeRSPreviewFilter posts
            // m_ClearPreviewCallbackRunnable to remove it once no RenderScript filter remains.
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
            // Unlike the preview handler, this one has no ready flag, so each post adds the
            // handler again.
            GLViewFinder.this.getCameraThread().previewFrameRetrievedEvent
                    .addHandler(GLViewFinder.this.m_CameraTypeChangingPreviewFrameReceivedHandler);
        }
    };
    private final Runnable m_StartReceivingPostviewRunnable = new Runnable() {
        @Override
        public void run() {
            // Postview is accepted from the moment takingPictureState becomes TakingPicture;
            // onPostviewReceived checks this flag first.
            GLViewFinder.this.m_CanReceivePostview = true;
        }
    };
    private final Runnable m_StopReceivingPostviewRunnable = new Runnable() {
        @Override
        public void run() {
            GLViewFinder.this.m_CanReceivePostview = false;
            // Clearing m_IsPostviewReceived under the buffer lock means startReviewInGLThread,
            // which reads it under the same lock, cannot begin a review with the previous
            // capture's postview.
            synchronized (GLViewFinder.this.m_PreviewBufferLock) {
                GLViewFinder.this.m_IsPostviewReceived = false;
            }
        }
    };
    private final Runnable m_ClearPreviewGLResRunnable = new Runnable() {
        @Override
        public void run() {
            // Passing true also releases the preview texture's internal resources and posts
            // onPreviewGLResourcesCleared, which withdraws the texture property.
            GLViewFinder.this.clearPreviewGLResources(true);
        }
    };
    /**
     * Create preview GL resources, or report existing ones if already created.
     */
    private final Runnable m_CreatePreviewGLResRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing before an EGL context exists; onEglContextCreated creates the resources
            // itself when the context appears.
            if (GLViewFinder.this.m_IsEglContextCreated) {
                if (GLViewFinder.this.m_IsPreviewGLResourcesCreated) {
                    // Captured on the GL thread before posting, so the component thread reports
                    // the texture that existed at this moment even if the field changes before the
                    // post runs.
                    final ExternalOESTexture previewTexture = GLViewFinder.this.m_PreviewTexture;
                    GLViewFinder.this.invokeAsync(new Runnable() {
                        @Override
                        public void run() {
                            GLViewFinder.this.onPreviewGLResourcesCreated(previewTexture);
                        }
                    });
                } else {
                    GLViewFinder.this.createPreviewGLResources(false);
                }
            }
        }
    };
    private final Runnable m_CameraModeChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!GLViewFinder.this.getCameraThread().isPreviewStarted.getValue().booleanValue()) {
                // Same early start as in m_CaptureModeChangeStartRunnable: with preview already
                // stopped, no stop event will restart first-frame waiting.
                GLViewFinder.this.startWaitingForFirstPreviewFrame();
            }
        }
    };


    // Public classes
    public final class PreviewBoundsCalculatorHandle extends CloseableHandle
    {
        // Public fields
        public final PreviewBoundsCalculator calculator;

        // Constructor
        public PreviewBoundsCalculatorHandle(PreviewBoundsCalculator calculator)
        {
            // Passes the handle's name to the base class. The calculator is fixed for the handle's
            // lifetime, so a different calculator needs a new handle.
            super("PreviewBoundsCalculator");
            this.calculator = calculator;
        }

        @Override
        protected void onClose(int flags)
        {
            // Removal and the bounds update that follows both call threadAccessCheck, so this
            // handle must be closed on the component thread.
            removePreviewBoundsCalculator(this, flags);
        }
    }


    // Raw data filter handle
    private final class RSPreviewFilterHandle extends CloseableHandle
    {
        // Public fields
        public RSFilter filter;
        /**
         * Cleared when the RenderScript context is cleared or destroyed, so the filter initializes
         * again with the next RenderScript instance.
         */
        public boolean isInitialized;
        /**
         * The first handle's input is the shared first allocation. releasePreviewFilterAllocations
         * skips destroying it, because the YUV or RGBA release method that owns that allocation
         * destroys it.
         */
        public Allocation input, output;
        public Size inputSize, outputSize;

        // Constructor
        protected RSPreviewFilterHandle()
        {
            // Passes a null name to the base handle; the filter and its allocations are filled in
            // by the caller and the prepare methods.
            super(null);
        }

        // Called when closing
        @Override
        protected void onClose(int flags)
        {
            // remove from GL thread
            m_OpenGLContext.runInGLThread(new Runnable()
            {
                // removeRSPreviewFilter chooses the RGBA or YUV list by the filter's type and
                // returns at once if the handle is in neither list.
                @Override
                public void run()
                {
                    // remove
                    removeRSPreviewFilter(RSPreviewFilterHandle.this);
                }
            }, 1);
        }
    }


    // Public classes
    /**
     * Closing this handle restores the previous source rectangle. Bit 2 of flags turns off the
     * change animation. The fields are left mutable so a handle already in the list can have its
     * rectangle changed and be applied again.
     */
    public final class PreviewSourceRectHandle extends CloseableHandle
    {
        // Public fields
        public int flags;
        /**
         * Coordinates are fractions of the frame, 0 to 1, with top at 0. setPreviewBrushSourceRect
         * flips top and bottom into texture space before applying them.
         */
        public float left;
        public float top;
        public float right;
        public float bottom;

        // Constructor
        public PreviewSourceRectHandle(float left, float top, float right, float bottom, int flags)
        {
            // Passes the handle's name to the base class; the rectangle and flags come from
            // setPreviewSourceRect.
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
            // Restores the rectangle of the next newest handle, or the full 0,0,1,1 rectangle when
            // this was the only handle.
            restorePreviewSourceRect(this, flags);
        }
    }
    /**
     * Stack of source rectangles: only the last handle is applied to the preview rectangle. It is
     * changed in setPreviewSourceRectInternal and restorePreviewSourceRectInternal, which run on
     * the GL thread.
     */
    private final HandleList<PreviewSourceRectHandle> m_PreviewSourceRectHandles;

    /**
     * RGBA filters run after the YUV-to-RGB conversion, and the last one writes to the RS output
     * texture.
     */
    private final HandleList<RSPreviewFilterHandle> m_RgbaPreviewFilterHandles;
    /**
     * YUV filters run on the raw frame before conversion; the conversion script reads the last
     * one's output.
     */
    private final HandleList<RSPreviewFilterHandle> m_YuvPreviewFilterHandles;
    /**
     * Clears m_IsReviewing first, because startReviewInGLThread returns at once while a review is
     * already showing.
     */
    private final Runnable m_RestartReviewInGLThreadRunnable;
    private final Runnable m_StartReviewInGLThreadRunnable;
    private final Runnable m_StopReviewInGLThreadRunnable;
    /**
     * Resets first-frame tracking on the GL thread. onRenderDefaultSurface then needs a texture
     * timestamp that differs from the next recorded one before it draws live preview again.
     */
    private final Runnable m_WaitingForFirstPreviewFrameRunnable;
    /**
     * Posted for each camera frame in OpenGL mode. It converts the latest YUV buffer through
     * RenderScript without waiting for the texture to update.
     */
    private final Runnable m_YuvPreviewFrameToTextureRunnable;
    /**
     * Starts the fade only if the animation is still PREPARING, so a fade already running is not
     * restarted. A rendering-rate request is taken for the fade's duration and released by
     * m_PreviewCoverAnimationCallback.
     */
    private final Runnable m_FadeOutGLPreviewCoverRunnable;

    /**
     * Starts true, so nothing is treated as a live frame until the texture timestamp has changed
     * at least once.
     */
    private volatile boolean m_IsWaitingForFirstPreviewFrame = true;

    /**
     * Decrements the renderer count on the component thread, matching the increment in
     * addPreviewRenderer. In direct output mode, the last removal schedules message 10035, which
     * stops the default surface 500 ms later if nothing has changed by then.
     */
    private final Runnable m_OnPreviewRendererRemovedRunnable;
    /**
     * Calculators are asked newest first in calculatePreviewBounds. The list is synchronized
     * because calculatePreviewBounds also runs on the GL thread.
     */
    private final ArrayList<PreviewBoundsCalculatorHandle> m_PreviewBoundsCalcHandles;
    /**
     * Returned by getPreviewResourceLock. Resource-ready property changes and the release of the
     * preview texture's internal resources are done while holding it.
     */
    private final Object m_PreviewResourcesLock;
    /**
     * Runs on the GL thread. It shows an opaque black rectangle and prepares a fade animation that
     * m_FadeOutGLPreviewCoverRunnable starts later.
     */
    private final Runnable m_ShowGLPreviewCoverRunnable;
    /**
     * Passes null, so bounds are recomputed from the camera thread's current preview size.
     */
    private final Runnable m_UpdateViewfinderBoundsRunnable;

    /**
     * Set by capture or camera mode changes. While set and not excepted, the direct-output cover
     * is drawn at the resource alpha instead of opaque black; onFirstPreviewFrameReceived clears
     * all three flags.
     */
    private boolean mCaptureModeChanged = false;
    private boolean mCameraModeChanged = false;
    private boolean mIsDefaultTransparentPreviewCoverExcepted = false;
    /**
     * Left paddings in pixels, read from resources in initializeOverride. calculatePreviewBounds
     * picks one by preview aspect ratio and uses it as the left edge in landscape, or as the top
     * edge otherwise.
     */
    private int m16x9PreviewPaddingLeft = 0;
    private int m4x3PreviewPaddingLeft = 0;
    private int m1x1PreviewPaddingLeft = 0;
    private int mMmsPreviewPaddingLeft = 0;

    private Runnable mRenderScriptCreator = new Runnable() {
        @Override
        public synchronized void run() {
            // The runnable is synchronized on itself, so the preloader run and the later run on
            // lazy initialization never create objects at the same time. Each object is built only
            // while its field is still null.
            if (m_RenderScript == null) {
                Trace.beginSection("GVF RenderScript.create");
                m_RenderScript = RenderScript.create(getCameraActivity());
                Trace.endSection();
            }

            if (m_YuvPreviewConversionScript == null) {
                Trace.beginSection("GVF ScriptIntrinsicYuvToRGB.create");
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
        // All collections, locks and sizes are created before initialize(), because
        // initializeOverride may already call updateViewfinderBounds, which reads
        // m_PreviewBoundsCalcHandles.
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
                // Marks the frame as no longer pending, so onRenderDefaultSurface draws the new
                // postview texture at once instead of waiting for a camera frame.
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
                // Resets first-frame state before leaving review, so the renderer waits for a live
                // frame instead of keeping the postview on screen.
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
                // Zero makes onRenderDefaultSurface skip the timestamp comparison until it has
                // recorded one texture timestamp; only a later change counts as a new frame.
                m_LastPreviewFrameTime = 0;
            }
        };
        m_YuvPreviewFrameToTextureRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (!m_IsFirstYuvPreviewFrameReceived)
                {
                    LOG.W(TAG, "run() - First YUV preview frame received");
                    m_IsFirstYuvPreviewFrameReceived = true;
                }
                // true, false: prefer the RenderScript converter and do not block until the output
                // texture shows the new frame.
                yuvPreviewFrameToTexture(true, false);
            }
        };
        m_FadeOutGLPreviewCoverRunnable  = new Runnable()
        {
            @Override
            public void run() {
                if (m_PreviewCoverAnimation != null && m_PreviewCoverAnimation.getState() == com.htc.camera2.gl.animation.AnimationState.PREPARING) {
                    LOG.V(TAG, "Start fading out preview cover");

                    // Reuses a still-valid rate handle instead of requesting a second one.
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
                // Only direct output mode stops the default surface, and not during a surface
                // switch, which still needs the renderer until the first frame arrives.
                if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput && m_PreviewRendererCount <= 0 && !m_IsSwitchingPreviewSurface)
                {
                    LOG.W(TAG, "Stop rendering default surface later");
                    // handleMessage checks the mode and renderer count again when the message
                    // arrives, since either may change during the 500 ms delay.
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
                    // OpacityAnimation gets 0.8 and 0.0 with a 100 ms duration; the rectangle
                    // itself is set to full opacity below, so the cover stays solid until the fade
                    // starts.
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

        // RenderScript objects are built on the preloader. yuvPreviewFrameToTexture still creates
        // any that are missing, so frames can be converted before this has finished.
        app.getPreLoader().execute(mRenderScriptCreator);
    }


    // Add event handler
    @Override
    @SuppressWarnings("unchecked")
    public <TEventArgs extends EventArgs> void addEventHandler(EventKey<TEventArgs> key, com.htc.camera2.base.EventHandler<? super TEventArgs> handler)
    {
        // Overlay handlers are kept in their own list instead of the base event system, so
        // onDrawPreviewFilter can call them with the overlay view's Canvas while it draws.
        if (key == EVENT_DRAW_OVERLAY)
        {
            this.threadAccessCheck();
            if (handler == null)
                throw new IllegalArgumentException("No event handler.");
            m_DrawPreviewOverlayHandlers.addLast((com.htc.camera2.base.EventHandler<DrawCameraPreviewOverlayEventArgs>) handler);
            // Adding a handler redraws the overlay, so the new drawing shows without waiting for
            // another invalidation.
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
            // The same lock is taken in calculatePreviewBounds, which also runs on the GL thread.
            // updateViewfinderBounds below then applies the new calculator at once.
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
        // The renderer list is changed only on the GL thread, so renderPreview can walk it without
        // locking. The count is kept separately on this thread and is raised only after the post
        // succeeds.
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
        // Inserts before the first handle with a higher priority, so equal priorities keep the
        // order they were added in. For example, with priorities 0, 2, 2 a new 2 goes after both
        // 2s and a new 1 goes between 0 and the first 2.
        while (iterator.hasNext())
        {
            PreviewRendererHandle item = iterator.next();
            if (item.priority > handle.priority)
            {
                // previous() steps back over the element just returned, so add() puts the new
                // handle in front of it.
                iterator.previous();
                iterator.add(handle);
                return;
            }
        }
        // No higher priority was found, so the handle goes to the end.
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
        // Bit 4 asks for a blocking attach. The wait is skipped on the GL thread itself, because
        // blocking there would keep the posted runnable from ever running.
        if ((flags & 4) != 0 && !m_OpenGLContext.isGLThread())
        {
            final Object syncLock = new Object();
            // The lock is taken before posting, so the GL thread cannot call notifyAll until this
            // thread is inside wait(), which releases the lock.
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
                    syncLock.wait();
                    LOG.W(TAG, "attachRenderingSurface() - Waiting for GL thread [end]");
                }
                catch (InterruptedException ex)
                {
                    // After an interrupt the handle is still returned, even though the attach may
                    // not have finished yet.
                    LOG.E(TAG, "attachRenderingSurface() - Interrupted", ex);
                }
            }
        }
        else
        {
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
        // Filters run in list order, each reading the texture prepared for it by
        // preparePreviewFilterTextures. A filter is initialized on its first use, and again after
        // an EGL context loss reset its flag. The viewport is then reset to the default surface,
        // because filters may change it.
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


	// Apply RGBA preview filters for preview.
	private Allocation applyRgbaPreviewFilters()
	{
		// With no RGBA filters, the first allocation, already filled by the converter, is the one
		// bound to the output texture.
		if(m_RgbaPreviewFilterHandles.isEmpty())
			return m_FirstRgbaPreviewFilterAllocation;
		for(RSPreviewFilterHandle filterHandle : m_RgbaPreviewFilterHandles)
		{
			if(!filterHandle.isInitialized)
			{
				filterHandle.filter.initialize(m_RenderScript);
				filterHandle.isInitialized = true;
			}
			filterHandle.filter.apply(m_RenderScript, filterHandle.input, filterHandle.inputSize, filterHandle.output, filterHandle.outputSize);
		}
		// The last filter's output is the allocation bound to the output texture's surface in
		// prepareRgbaPreviewFilterAllocations.
		return m_RgbaPreviewFilterHandles.getLast().output;
	}
	
	
	// Apply YUV preview filters for recording.
	private Allocation applyYuvPreviewFilters(Size outSize)
	{
		// outSize is left unchanged when there are no YUV filters.
		if(m_YuvPreviewFilterHandles.isEmpty())
			return m_FirstYuvPreviewFilterAllocation;
		for(RSPreviewFilterHandle filterHandle : m_YuvPreviewFilterHandles)
		{
			if(!filterHandle.isInitialized)
			{
				filterHandle.filter.initialize(m_RenderScript);
				filterHandle.isInitialized = true;
			}
			filterHandle.filter.apply(m_RenderScript, filterHandle.input, filterHandle.inputSize, filterHandle.output, filterHandle.outputSize);
		}
		RSPreviewFilterHandle filterHandle = m_YuvPreviewFilterHandles.getLast();
		// Reports the last filter's output size back through outSize, since YUV filters may resize
		// the frame.
		outSize.width = filterHandle.outputSize.width;
		outSize.height = filterHandle.outputSize.height;
		return filterHandle.output;
	}
	
	
	// Attach OpenGL preview surface.
	private void attachRenderingSurfaceInternal(RenderingSurfaceHandle surfaceHandle)
	{
		// Bounds and matrix are computed once, from the size hints passed to addPreviewSurface.
		// The handle joins the list only after both are ready, so the render loop never sees it
		// half set up.
		LOG.V(TAG, "attachRenderingSurfaceInternal() - Handle : ", surfaceHandle, ", size : ", surfaceHandle.surfaceSize);
		
		// Calculate preview bounds for reference
		this.calculatePreviewBounds(false, null, surfaceHandle.surfaceSize, surfaceHandle.rotation, surfaceHandle.previewBounds);

		// Update info
		this.calculateMvpMatrix(surfaceHandle.surfaceSize.width, surfaceHandle.surfaceSize.height, surfaceHandle.mvpMatrix);
				
		// Save
		m_AttachedSurfaceHandles.add(surfaceHandle);
	}


	// Calculate MVP matrix.
	private void calculateMvpMatrix(int surfaceWidth, int surfaceHeight, float[] outBuffer)
	{
		// Without a GL context the output buffer is left unchanged.
		if (m_OpenGLContext != null) 
		{
			 m_OpenGLContext.calculateMvpMatrix(surfaceWidth, surfaceHeight, outBuffer);
		}
	}
	

	// Calculate preview bounds.
	private void calculatePreviewBounds(boolean isDefaultPreviewSurface, Size previewSize, Size surfaceSize, UIRotation rotation, Rect outBounds)
	{
		// handle MW
		if (Build.VERSION.SDK_INT > 23) 
		{
			// In multi-window mode the method returns before writing outBounds or m_PreviewBounds,
			// so callers keep whatever bounds they passed in.
			if (getCameraActivity().isInMultiWindowMode())
			{
				LOG.W(TAG, "calculatePreviewBounds() isInMultiWindowMode. Ignore");
				return;
			}
		}
		// Get preview size
		if(previewSize == null)
		{
			// When no size is given, the camera thread's current preview size is used; it may
			// still be null before the camera reports one.
			Property<Size> propertyPreviewSize = this.getCameraThread().previewSize;
			previewSize = propertyPreviewSize != null ? propertyPreviewSize.getValue() : null;
		}
		if(previewSize != null)
		{
			// Camera sizes are landscape, so for a portrait rotation the dimensions are swapped to
			// match the surface; for example 1920x1080 becomes 1080x1920.
			if(rotation.isPortrait())
				previewSize = new Size(previewSize.height, previewSize.width);
		}
				
		// Cal top,left
		int leftOffset = 0;
		AspectRatio pvAspectRatio = null;
		int boundsWidth, boundsHeight;
		if (previewSize != null)
		{
			pvAspectRatio = AspectRatio.getAspectRatio(previewSize.width, previewSize.height);
            // 4:3 and 1:1 previews use their own padding when it is nonzero. Otherwise 16:9 uses
            // its padding only on an 18:9 screen, and an MMS video resolution in video mode then
            // overrides that with the MMS padding.
            if (pvAspectRatio == AspectRatio.Ratio_4x3 && this.m4x3PreviewPaddingLeft != 0) {
                leftOffset = this.m4x3PreviewPaddingLeft;
            } else if (pvAspectRatio == AspectRatio.Ratio_1x1 && this.m1x1PreviewPaddingLeft != 0) {
                leftOffset = this.m1x1PreviewPaddingLeft;
            } else {
                if (pvAspectRatio == AspectRatio.Ratio_16x9
                        && this.m16x9PreviewPaddingLeft != 0
                        && ScreenResolution.CURRENT.aspectRatio == AspectRatio.Ratio_18x9) {
                    leftOffset = this.m16x9PreviewPaddingLeft;
                }
				// The resolution manager lives in the camera thread's component manager, which may
				// not exist yet early in start-up.
				if (this.getCameraThread() != null && this.getCameraThread().getComponentManager() != null)
				{
					ICaptureResolutionManager cr = this.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
					if (cr != null)
					{
						Resolution videoResolution = cr.videoResolution.getValue();
						if (videoResolution != null)
						{
							if (videoResolution.isMmsVideo() && this.getCameraMode() == CameraMode.Video
										&& this.mMmsPreviewPaddingLeft != 0)
							{
								leftOffset = this.mMmsPreviewPaddingLeft;
							}
						}
					} 
				}
				else
				{
					LOG.V(TAG, "calculatePreviewBounds() CameraThreadComponentManager is not ready");
				}
            }

			// Calculate FIT_CENTER preview bounds
			int widthShouldBe = previewSize.width, heightShouldBe = previewSize.height;
			// Fits the preview inside the surface at the smaller scale. For example, surface
			// 1920x1080 and preview 1440x1080 give scales 1.333 and 1.0, so the bounds are
			// 1440x1080.
			float scaleForWidth = (float)surfaceSize.width / (float)widthShouldBe;
			float scaleForHeight = (float)surfaceSize.height / (float)heightShouldBe;
			float scaleToUse = Math.min(scaleForWidth, scaleForHeight);
			boundsWidth = (int)((float)widthShouldBe * scaleToUse);
			boundsHeight = (int)((float)heightShouldBe * scaleToUse);
			
			// Snap to the surface size when the difference is small
			if(!DisplayDevice.keepPreviewRatio())
			{
				// When the fitted size is within 7% of the surface, that side fills the surface.
				// For example, surface width 1920 and fitted width 1800 give 120/1800 = 0.067, so
				// the width becomes 1920.
				if (Math.abs((float)(surfaceSize.width - boundsWidth) / (float)boundsWidth) <= 0.07f)
					boundsWidth = surfaceSize.width;
				
				if (Math.abs((float)(surfaceSize.height - boundsHeight) / (float)boundsHeight) <= 0.07f)
				{
					boundsHeight = surfaceSize.height;
				}
			}
		
			// Center preview view
			int boundsTop = (surfaceSize.height - boundsHeight) / 2;
		    int boundsLeft = (surfaceSize.width - boundsWidth) / 2;
		
			// In landscape the preview is pinned to the left edge or the padding and centered only
			// vertically. Other orientations center it horizontally and use the padding as its
			// top.
			if(getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			{
				if (leftOffset == 0) {
					outBounds.left = 0;
				} else {
					// A 4:3 preview on a screen with a navigation bar ignores the padding and
					// starts at 0.
					if (pvAspectRatio == null || 
							(!(pvAspectRatio == AspectRatio.Ratio_4x3 && ScreenResolution.CURRENT.hasNavigationBar))) {
						outBounds.left = leftOffset;
					} else {
						outBounds.left = 0;
					}
				}
				outBounds.top = boundsTop;
				outBounds.right = outBounds.left + boundsWidth;
				outBounds.bottom = outBounds.top + boundsHeight;
			}
			else
			{
				outBounds.left = boundsLeft;
				if (leftOffset == 0) {
					outBounds.top = 0;
				} else {
					outBounds.top = leftOffset;
				}
				outBounds.right = outBounds.left + boundsWidth;
				outBounds.bottom = outBounds.top + boundsHeight;
			}
		}
		else
		{
			// Without a preview size, the bounds cover the whole surface.
			boundsWidth = surfaceSize.width;
			boundsHeight = surfaceSize.height;
			outBounds.left = 0;
			outBounds.right = surfaceSize.width;
			outBounds.top = 0;
			outBounds.bottom = surfaceSize.height;
		}
		
		// Ask other plug-in
		synchronized(m_PreviewBoundsCalcHandles)
		{
			// Each calculator gets a copy of the bounds. The newest one that returns true wins:
			// its result replaces outBounds and older calculators are not asked.
			int handleCount = m_PreviewBoundsCalcHandles.size();
			if(handleCount > 0)
			{
				if(previewSize == null)
					previewSize = new Size();
				// previewSize is replaced by an empty Size above when null, so calculators always
				// receive a Size object.
				IOpenGLViewfinder.PreviewBoundsCalculationParams calculationParams = IOpenGLViewfinder.PreviewBoundsCalculationParams.obtain(isDefaultPreviewSurface, surfaceSize, previewSize, rotation);
				final Rect tempOutBounds = new Rect(outBounds);
				try
				{
					for(int i = handleCount - 1 ; i >= 0 ; --i)
					{
						if(m_PreviewBoundsCalcHandles.get(i).calculator.onCalculatePreviewBounds(calculationParams, tempOutBounds))
						{
							outBounds.set(tempOutBounds);
							break;
						}
					}
				}
				finally
				{
					calculationParams.recycle();
				}
			}
		}
		
		// Keep current preview bounds if bounds are valid
		if(boundsWidth != 0)
		{
			// Save latest preview bounds only
			if(m_PreviewBounds == null)
				m_PreviewBounds = new Rect();
			// m_PreviewBounds, returned by getViewFinderBounds, holds the latest result for any
			// surface, default or attached, whose fitted width was nonzero.
			m_PreviewBounds.left = outBounds.left;
			m_PreviewBounds.top = outBounds.top;
			m_PreviewBounds.right = outBounds.right;
			m_PreviewBounds.bottom = outBounds.bottom;
		}
	}
	
	
	// Check FPS
	private void checkFps()
	{
		// The counter is read and reset under m_GLFpsSyncRoot, and the check reposts itself every
		// 2000 ms through message 10010. For example, 60 frames over 2.0 seconds logs 30.00.
		synchronized(m_GLFpsSyncRoot)
		{
			if(m_PreviousFpsCheckTime > 0)
			{
				// nanoTime difference converted to seconds.
				double elapsedTime = (System.nanoTime() - m_PreviousFpsCheckTime) / 1000000000.0;
				double previewFps = ((double)m_NumberOfReceivedPreviewFrames) / elapsedTime;
				LOG.V(TAG, String.format(Locale.US, "checkGLFps() - Preview FPS : %.2f", previewFps));
			}
			this.m_NumberOfReceivedPreviewFrames = 0;
		}
		m_PreviousFpsCheckTime = System.nanoTime();
		this.sendMessage(this, 10010, 0, 0, null, 2000);
	}
	
	
	// Clear preview GL resources.
	private void clearPreviewGLResources(boolean lostPreviewTexture)
	{
		// Runs on the GL thread. Only with lostPreviewTexture true is the texture's internal data
		// released and the cleared notice posted; false keeps the texture so
		// createPreviewGLResources can reuse it.
		if(lostPreviewTexture && m_PreviewTexture != null)
		{
			// Raise event
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					GLViewFinder.this.onPreviewGLResourcesCleared();
				}
			});
			
			// Release internal resources
			LOG.W(TAG, "clearPreviewGLResources() - Release preview texture resources [start]");
			// Released under the resource lock, so code holding getPreviewResourceLock does not
			// see the texture disappear while using it.
			synchronized(m_PreviewResourcesLock)
			{
				m_PreviewTexture.releaseInternalResources();
			}
			LOG.W(TAG, "clearPreviewGLResources() - Release preview texture resources [end]");
		}
		// Filters are only deinitialized, not removed. They initialize again on their next use.
		for(RSPreviewFilterHandle filterHandle : m_YuvPreviewFilterHandles)
		{
			if(filterHandle.isInitialized)
			{
				filterHandle.filter.deinitialize(m_RenderScript);
				filterHandle.isInitialized = false;
			}
		}
		for(RSPreviewFilterHandle filterHandle : m_RgbaPreviewFilterHandles)
		{
			if(filterHandle.isInitialized)
			{
				filterHandle.filter.deinitialize(m_RenderScript);
				filterHandle.isInitialized = false;
			}
		}
		this.releaseYuvPreviewFilterAllocations();
		this.releaseRgbaPreviewFilterAllocations();
		this.releasePreviewFilterTextures();
		// Makes renderPreview and m_CreatePreviewGLResRunnable rebuild resources on their next
		// run.
		m_IsPreviewGLResourcesCreated = false;
	}
	
	private boolean changePreviewRenderingMode(PreviewRenderingMode mode, int flags)
	{
		// No change is needed, so this reports success without side effects.
		if(m_PreviewRenderingMode == mode)
		{
			
			return true;
		}
		LOG.W(TAG, "changePreviewRenderingMode(" + mode + ", " + flags + ")");
		
		// Check policy
		if(mode != PreviewRenderingMode.OpenGL && PREVIEW_RENDERING_POLICY == PreviewRenderingPolicy.OPENGL)
		{
			// Under the OPENGL policy only OpenGL mode is allowed, and the mode stays as it was.
			LOG.E(TAG, "changePreviewRenderingMode() - Force OpenGL preview rendering");
			
			return false;
		}
		
		// Change state
		m_IsSwitchingPreviewSurface = true;
		m_PreviewRenderingMode = mode;
		
		// Setup rendering
		switch(mode)
		{
			// The texture property is cleared first, so listeners stop using the texture before
			// its GL resources are freed on the GL thread.
			case DirectOutput:
				// Clear 3D preview
				setReadOnlyProperty(PROPERTY_PREVIEW_TEXTURE, null);
				if(m_Enable3DPreviewHandle != null)
				{
					this.getCameraThread().disable3DPreview(m_Enable3DPreviewHandle);
					m_Enable3DPreviewHandle = null;
				}
				// Direct output always shows the full frame, so the source rectangle is reset
				// without animation.
				onPreviewSourceRectChanged(0, 0, 1, 1, false);
				
				// Show SurfaceView
				if(m_DirectOutputSurfaceView != null)
					m_DirectOutputSurfaceView.setVisibility(View.VISIBLE);
				
				// Cancels any delayed stop of the default surface, so it cannot act on the new
				// mode.
				this.removeMessages(10035);
				
				// Stop attached surfaces
				if(m_PreviewRendererCount <= 0)
			    	this.stopRenderingDefaultSurface();
				
				// Clear GL resources for preview
				if(!m_OpenGLContext.runInGLThread(m_ClearPreviewGLResRunnable, 0))
				{
					LOG.E(TAG, "changePreviewRenderingMode() - Fail to clear preview OpenGL resources in GL thread");
				}
				
				// Update UI
				this.invalidateOverlay();
				
				// restart preview unless bypass flag is set
				if ((flags & 1) == 0)
					this.getCameraThread().invokeAsync(m_RestartPreviewFor2DPreviewRunnable);
				// Update property
				setReadOnlyProperty(PROPERTY_IS_3D_PREVIEW_RENDERING, false);
				// Leaves the switching flag set; the first direct-output frame clears it.
				break;

			// Enabling 3D preview, starting first-frame waiting and starting the default renderer
			// come before the texture is created, so the first texture frame is caught.
			case OpenGL:
				// Start 3D preview
				m_Enable3DPreviewHandle = this.getCameraThread().enable3DPreview();
				
				// Start receiving preview frames
				this.startWaitingForFirstPreviewFrame();
				
				// Start default surface 
				this.startRenderingDefaultSurface();
				
				// Create GL resource for preview
				if(!m_OpenGLContext.runInGLThread(m_CreatePreviewGLResRunnable, 0))
				{
					LOG.E(TAG, "changePreviewRenderingMode() - Fail to create preview OpenGL resources in GL thread");
					
					return false;
				}
				
				// Set as property
				if(m_PreviewTextureInUIThread != null)
				{
					// If the texture has not reached the component thread yet,
					// onPreviewGLResourcesCreated publishes it later and restarts a running
					// preview itself.
					setReadOnlyProperty(PROPERTY_PREVIEW_TEXTURE, m_PreviewTextureInUIThread);
					if ((flags & 1) == 0)
						this.getCameraThread().invokeAsync(m_RestartPreviewFor3DPreviewRunnable);
				}
				else
					LOG.W(TAG, "changePreviewRenderingMode() - Preview texture is not created yet");
				
				// Update property
				setReadOnlyProperty(PROPERTY_IS_3D_PREVIEW_RENDERING, true);
				break;
		}
		
		return true;
	}
	
	/**
	 * Convert relative position (in percentage) to absolute position to SurfaceView.
	 * @param relativeX X position of scale 0 ~ 1.
	 * @param relativeY Y position of scale 0 ~ 1.
	 * @param outPoint Object to receive output position relative to preview view.
	 * @return True if conversion result is valid to use, false otherwise.
	 */
	@Override
	public boolean convertFromRelativePreviewPosition(float relativeX, float relativeY, Point outPoint, int flags)
	{
		// Maps a point given as a fraction of the full frame onto screen pixels through the
		// current source rectangle; bit 1 of flags accepts points outside it. For example, source
		// (0.25, 0.25, 0.75, 0.75), bounds (0, 0, 1000, 800) and point (0.5, 0.5) give (500, 400).
		if(outPoint == null)
		{
			LOG.W(TAG, "convertFromRelativePreviewPosition() - No object to receive result");
			return false;
		}
        if ((flags & 1) == 0 && 
        		(relativeX < m_PreviewSourceRect.left 
        		|| relativeX > m_PreviewSourceRect.right
        		|| relativeY < m_PreviewSourceRect.top 
        		|| relativeY > m_PreviewSourceRect.bottom))
        {
			return false;
		}
		// Uses the published PROPERTY_PREVIEW_BOUNDS rather than m_PreviewBounds, so the result
		// matches what the UI was last told.
		Rect previewBounds = this.getProperty(IViewfinder.PROPERTY_PREVIEW_BOUNDS);
		if(previewBounds == null)
			return false;
		float viewPositionX = relativeX - m_PreviewSourceRect.left;
		float viewPositionY = relativeY - m_PreviewSourceRect.top;
		outPoint.x = (int)((float)previewBounds.left + ((float)previewBounds.width() * viewPositionX / m_PreviewSourceRect.width()));
		outPoint.y = (int)((float)previewBounds.top + ((float)previewBounds.height() * viewPositionY / m_PreviewSourceRect.height()));
		return true;
	}


	/**
	 * Convert absolute position relative to parent view of SurfaceView to relative position (in percentage).
	 * @param absoluteX X position relative to parent view of SurfaceView.
	 * @param absoluteY Y position relative to parent view of SurfaceView.
	 * @param outPosition Object to receive output position of scale 0 ~ 1.
	 * @return True if conversion result is valid to use, false otherwise.
	 */
	@Override
	public boolean convertToRelativePreviewPosition(float absoluteX, float absoluteY, PointF outPosition, int flags)
	{
		// Inverse of convertFromRelativePreviewPosition. For example, bounds (100, 0, 1100, 800),
		// a full source rectangle and the point (600, 400) give (0.5, 0.5).
		if(outPosition == null)
		{
			LOG.W(TAG, "convertToRelativePreviewPosition() - No object to receive result");
			return false;
		}
		Rect previewBounds = this.getProperty(IViewfinder.PROPERTY_PREVIEW_BOUNDS);
		if(previewBounds == null)
			return false;
		// Rect.contains with four ints checks that the rectangle from the bounds' top-left to the
		// point lies inside the bounds, so a point on the right or bottom edge still counts as
		// inside.
		if((flags & 1) == 0 && !previewBounds.contains(previewBounds.left, previewBounds.top, (int)absoluteX, (int)absoluteY))
		{
			return false;
		}
		outPosition.x = (absoluteX - (float)previewBounds.left) / (float)previewBounds.width();
		outPosition.y = (absoluteY - (float)previewBounds.top) / (float)previewBounds.height();
		// Rescales from the visible crop back to the full frame, so cropped previews map to the
		// right part of the sensor image.
		outPosition.x =  m_PreviewSourceRect.left + (m_PreviewSourceRect.width() * outPosition.x);
		outPosition.y =  m_PreviewSourceRect.top + (m_PreviewSourceRect.height() * outPosition.y);
		return true;
	}


	private IOpenGLViewfinder.PreviewRenderingParams createPreviewRenderingParams(RenderingSurfaceHandle surfaceHandle)
	{
		if(surfaceHandle != null)
		{
			// The same params object is returned and overwritten on every call; a renderer keeping
			// a reference would see later surfaces' values.
			m_PreviewRenderingParams.isDefaultSurface = (surfaceHandle == m_DefaultRenderingSurfaceHandle);
			m_PreviewRenderingParams.surfaceSize = surfaceHandle.surfaceSize;
			m_PreviewRenderingParams.previewBounds = surfaceHandle.previewBounds;
			m_PreviewRenderingParams.mvpMatrix = surfaceHandle.mvpMatrix;
		}
		else
		{
			// A null handle gives placeholder sizes and matrix; this is used when telling
			// renderers about context loss or their own removal.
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

		// forceCreate, used after a new EGL context, rebuilds even when the flag says resources
		// already exist.
		if (!forceCreate && m_IsPreviewGLResourcesCreated)
		{
			LOG.V(TAG, "createPreviewGLResources() - Resources are already created");
			return;
		}
		// This clear keeps the texture object but drops filter allocations and textures that may
		// be tied to old sizes.
		clearPreviewGLResources(false);

		// create preview texture
		if (m_PreviewTexture == null)
		{
			// The texture, direct shader and rectangle survive clears; only
			// onDeinitializeDefaultSurfaceRenderer releases them.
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
		// The shader is picked here because filter handles may already exist when resources are
		// rebuilt.
		selectPreviewShader();

		// set preview brush source area
		if (m_PreviewSourceRectHandles.size() > 0)
		{
			// Reapplies the newest source rectangle to a rectangle that may be new, and posts
			// message 10060 so the component thread updates m_PreviewSourceRect. Bit 2 of the
			// handle's flags turns the animation off.
			PreviewSourceRectHandle srcRectHandle = m_PreviewSourceRectHandles.getLast();
			LOG.V(TAG, "createPreviewGLResources() - Source rectangle handle : ", srcRectHandle);
			LOG.V(TAG, "createPreviewGLResources() - Rect : (", srcRectHandle.left, ", ", srcRectHandle.top, ", ", srcRectHandle.right, ", ", srcRectHandle.bottom, ")");
			setPreviewBrushSourceRect(srcRectHandle.left, srcRectHandle.top, srcRectHandle.right, srcRectHandle.bottom);
			// flag 2 suppresses the animation
			sendMessage(this, 10060, ((srcRectHandle.flags & 2) == 0) ? 1 : 0, 0, new float[] { srcRectHandle.left, srcRectHandle.top, srcRectHandle.right, srcRectHandle.bottom });
		}

		final ExternalOESTexture previewTexture = m_PreviewTexture;
		// The texture is captured in a local variable before posting, for the same reason as in
		// m_CreatePreviewGLResRunnable.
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
			final Object syncLock = new Object();
			// Same blocking pattern as in addPreviewSurface: the lock is held from before the post
			// until wait(), so the GL thread's notifyAll cannot come too early.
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
					// If the post fails, the method returns without waiting and the surface stays
					// attached.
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
		// Only handles in the list are detached. The EGL surface, which onRenderDefaultSurface
		// creates lazily, is closed here.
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
		// While any of these handles is open, renderPreview skips drawing the preview rectangle;
		// renderers are still called. The handle is returned before the GL thread has added it to
		// the list.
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
	/**
	 * The list is touched only on the GL thread, where renderPreview reads its size every frame.
	 */
	private void disablePreviewRenderingInternal(CloseableHandle handle)
	{
		// add handle
		m_DisablePreviewRenderingHandles.addLast(handle);
		LOG.W(TAG, "disablePreviewRenderingInternal() - Handle : "+handle+", handle count : "+m_DisablePreviewRenderingHandles.size());
	}
	final void enablePreviewRenderingInternal(CloseableHandle handle)
	{
		// An unknown handle is ignored, so closing a handle twice has no effect.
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
		// Closing the handle calls release3DPreviewRendering, which may switch the mode back once
		// no force handle remains.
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

		// Only the first handle switches to OpenGL; later handles just keep the mode from being
		// reset.
		if (m_Force3DPreviewRenderingHandles.size() == 1)
		{
			if (!changePreviewRenderingMode(PreviewRenderingMode.OpenGL, flags))
			{
				LOG.E(TAG, "force3DPreviewRendering() - Fail to change rendering mode");
				// If the switch fails, the handle is taken out again so an empty list still means
				// no forcing.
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
		// These three properties are answered from fields instead of the stored property table.
		// The surface holder and texture view may be null depending on the policy and feature
		// flags.
		if (key == PROPERTY_PREVIEW_TEXTURE)
		{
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
		// Codes are private to this class: FPS check, first frame, delayed default-surface stop,
		// preview started, ratio change, cover timeout, source rectangle changed, capture mode
		// change end, postview, buffer size and camera-close polling.
		switch(msg.what)
		{
			case 10010:
				checkFps();
				break;
			case 10020:
				onFirstPreviewFrameReceived();
				break;
			case 10035:
				// A paused activity leaves the default surface running. Otherwise it is stopped
				// only if direct output mode still has no renderers.
				if (getCameraActivity().isActivityPaused.getValue() )
				{
				}
				else if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput && m_PreviewRendererCount == 0)
				{
					stopRenderingDefaultSurface();
				}
				break;
			case 10036:
				// When preview starts, mode-change covers are closed here only in direct output
				// mode; in OpenGL mode the first-frame signal closes them.
				if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput)
				{
					m_PreviewCoverForModeChangeHandle = CloseableHandle.close(m_PreviewCoverForModeChangeHandle);
					m_PreviewCoverForCameraModeChangeHandle = CloseableHandle.close( m_PreviewCoverForCameraModeChangeHandle);
				}

				// Closes the start-up cover shown before the first preview size or after a direct
				// surface was created.
				if (m_TempPreviewCoverHandle != null || CloseableHandle.isValid(m_TempPreviewCoverHandle))
					m_TempPreviewCoverHandle = CloseableHandle.close(m_TempPreviewCoverHandle);

				// drop preview cover handles carrying flag 1
				for (int l = m_PreviewCoverHandles.size() - 1; l >= 0; --l)
				{
					// Walks backwards, so removing by index does not skip the next element.
					PreviewCoverHandle handle = m_PreviewCoverHandles.get(l);
					if ((handle.flags & 1) != 0)
					{
						m_PreviewCoverHandles.remove(l);
					}
				}

				// hidePreviewCoverInternal still returns early while covers without bit 1 remain.
				hidePreviewCoverInternal(true);
				break;
			case 10040:
				// Not forced: a cover that is already showing or fading is left as it is.
				startRatioChangeAnimation(false);
				break;
			case 10041:
				// Timeout from startRatioChangeAnimation or onCameraThreadPreviewStarted. Clearing
				// the changed flag restores the short timeout for the next preview start.
				m_IsPreviewBoundChanged = false;
				hidePreviewCoverInternal(true);
				break;
			case 10060:
				// arg1 carries the animation flag and obj the four rectangle coordinates, as set
				// by every sender of this code.
				boolean hasAnimation = (msg.arg1 != 0);
				float[] rect = (float[])msg.obj;
				onPreviewSourceRectChanged(rect[0], rect[1], rect[2], rect[3], hasAnimation);
				break;
			case 10070:
				// Clears the component-side flag here and the camera-side flag on the camera
				// thread.
				m_IsChangingCaptureMode = false;
				getCameraThread().invokeAsync(m_CaptureModeChangeStopRunnable );
				break;
			case 10080:
				boolean needRestart = msg.arg1 != 0;
				onPostviewReceived(needRestart);
				break;
			case 10090:
				// obj is the camera thread's new preview size; a null size is ignored by
				// setSurfaceViewBufferSize.
				Size size = (Size)msg.obj;
				setSurfaceViewBufferSize(size);
				break;
			case 10100:
				// Polls every 100 ms until the camera is closed, then recreates surfaces and
				// disables preview rendering until EVENT_ACTIVATED closes the suspension handle.
				if (getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_CAMERA_OPEN)) {
					sendMessage(this, 10100, 100L);
					LOG.V(TAG, "MSG_WAIT_CLOSE_CAMERA_TO_REFRESH_SURFACE_VIEW wait CameraDevice close ");
				}else{
					recreateSurfaces();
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
		// The fade starts only when the last cover handle is closed.
		LOG.V(TAG, "hidePreviewCover() - Handle : ", handle, ", handle count : ", m_PreviewCoverHandles.size());

		// hide preview cover
		if ( m_PreviewCoverHandles.size() == 0 )
			hidePreviewCoverInternal(true);
	}

	private void hidePreviewCoverInternal(boolean animation)
	{
		// Acts only while the cover is Waiting and no handle holds it; a fade already running or
		// no cover at all makes it return.
		if (m_PreviewCoverHandles.size() > 0 || m_PreviewCoverAnimationState != AnimationState.Waiting)
		{
			return;
		}
		LOG.W(TAG, "hidePreviewCoverInternal()");
		if (animation)
		{
			// start fading out
			m_PreviewCoverAnimationState = AnimationState.FadingOut;
			// The stopwatch times the fade. onDrawPreviewFilter turns its elapsed time into alpha
			// for the overlay view, while the GL rectangle fades through its own animation.
			if (m_PreviewCoverAnimationTimer == null)
			{
				m_PreviewCoverAnimationTimer = new StopWatch();
			}
			m_PreviewCoverAnimationTimer.restart();
			// Starts the GL fade on the GL thread; it runs only if m_ShowGLPreviewCoverRunnable
			// prepared an animation.
			m_OpenGLContext.runInGLThread(m_FadeOutGLPreviewCoverRunnable, 0);
		}
		else
		{
			// don't wait for animation
			m_PreviewCoverAnimationState = AnimationState.None;
		}
		// The overlay view paints the cover color only in direct output mode, so only then does it
		// need a redraw.
		if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput)
			invalidateOverlay();
		// Ending the cover also ends any flip-animation state, so the next capture mode change
		// shows a plain cover.
		m_IsShowingPreviewFlipAnimation = false;
		setReadOnlyProperty(PROPERTY_IS_PREVIEW_COVER_VISIBLE, false);
	}

	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();

		// Get OpenGL ES context.
		this.m_OpenGLContext = this.getUIComponent(IOpenGLContext.class);
		// Every later step posts to the GL context, so the component cannot work without it.
		if (this.m_OpenGLContext == null)
		{
			LOG.E(TAG, "initializeOverride() - No IOpenGLContext interface");
			throw new RuntimeException("No IOpenGLContext interface");
		}

		// May be null; capture-mode event handlers are then not registered.
		ICaptureModeManager capture_mode_manager = this.getUIComponent(ICaptureModeManager.class);

		// Check preview rendering policy.
		switch (PREVIEW_RENDERING_POLICY)
		{
			// OPENGL always starts in OpenGL mode. OPENGL_EXCEPT_RECORDING uses direct output only
			// in video mode, and every other policy starts in direct output.
			case OPENGL:
				this.m_PreviewRenderingMode = PreviewRenderingMode.OpenGL;
				break;
			case OPENGL_EXCEPT_RECORDING:
				if (this.getCameraMode() != CameraMode.Video)
					this.m_PreviewRenderingMode = PreviewRenderingMode.OpenGL;
				else
					this.m_PreviewRenderingMode = PreviewRenderingMode.DirectOutput;
				break;
			default:
				this.m_PreviewRenderingMode = PreviewRenderingMode.DirectOutput;
				break;
		}
		// Direct output has no texture frames to drop before the first-frame signal.
		if (this.m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput)
			m_PreviewFrameDropCount = 0;

		final HTCCamera camera_activity = this.getCameraActivity();

		// Create SurfaceView for direct output.
		if (PREVIEW_RENDERING_POLICY != PreviewRenderingPolicy.OPENGL)
		{
			LOG.V(TAG, "initializeOverride() - Create SurfaceView for direct output");
			// Every policy except OPENGL gets a SurfaceView at index 0 of the view finder layout,
			// beneath its other children. It starts hidden when the starting mode is OpenGL.
			ViewGroup base_layout = (ViewGroup) camera_activity.findViewById(R.id.view_finder);
			m_DirectOutputSurfaceView = new SurfaceView(camera_activity);
			if (PREVIEW_RENDERING_POLICY == PreviewRenderingPolicy.OPENGL_EXCEPT_RECORDING && this.getCameraMode() != CameraMode.Video)
				m_DirectOutputSurfaceView.setVisibility(View.GONE);
			base_layout.addView(m_DirectOutputSurfaceView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// Create TextureView for direct output
		if (FeatureConfig.isEnabledCameraAPI2ForProMode())
		{
			LOG.V(TAG, "initializeOverride() - Create TextureView");
			m_DirectOutputTextureView = (TextureView)camera_activity.findViewById(R.id.texture_view);
			if (m_DirectOutputTextureView == null)
				LOG.V(TAG, "initializeOverride() - Create TextureView fail");
		}

		// Add SurfaceView callback
		if (this.m_DirectOutputSurfaceView != null)
		{
			SurfaceHolder surface_holder = this.m_DirectOutputSurfaceView.getHolder();
			surface_holder.addCallback(new SurfaceHolder.Callback()
			{
				@Override
				public void surfaceCreated(SurfaceHolder holder)
				{
					LOG.V(TAG, "SurfaceHolder.Callback - surfaceCreated()");
					// In direct output mode the surface's existence decides resource readiness, so
					// creation and destruction update that property.
					onDirectOutputSurfaceCreated();

					if (m_SurfaceHolderListener != null)
					{
						m_SurfaceHolderListener.surfaceCreated();
					}
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
				{
					LOG.V(TAG, String.format("SurfaceHolder.Callback - surfaceChanged(), format: %d, width: %d, height: %d", format, width, height));
					// This size is what getSurfaceViewSize returns.
					m_SurfaceViewSize.width = width;
					m_SurfaceViewSize.height = height;

					if (m_SurfaceHolderListener != null)
					{
						m_SurfaceHolderListener.surfaceChanged(format, width, height);
					}
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder)
				{
					LOG.V(TAG, "SurfaceHolder.Callback - surfaceDestroyed()");
					onDirectOutputSurfaceDestroyed();

					if (m_SurfaceHolderListener != null)
					{
						m_SurfaceHolderListener.surfaceDestroyed();
					}
				}
			});
			surface_holder.setFormat(PixelFormat.TRANSLUCENT);
		}

		switch (PREVIEW_RENDERING_POLICY)
		{
			case OPENGL:
			{
				// OpenGL starting modes need the default renderer at once. Direct output starts it
				// only when a renderer is added or the mode changes.
				this.startRenderingDefaultSurface();
				this.setReadOnlyProperty(PROPERTY_IS_3D_PREVIEW_RENDERING, true);
				break;
			}
			case OPENGL_EXCEPT_RECORDING:
				if (this.getCameraMode() != CameraMode.Video)
				{
					this.startRenderingDefaultSurface();
					this.setReadOnlyProperty(PROPERTY_IS_3D_PREVIEW_RENDERING, true);
				}
				break;
		}

		camera_activity.addEventHandler(HTCCamera.EVENT_ACTIVATED, new com.htc.camera2.base.EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				// Activation waits for a fresh frame and closes the rendering suspension taken
				// when the activity was deactivated.
				startWaitingForFirstPreviewFrame();
				m_ScreenSavePreviewSuspendHandle = CloseableHandle.close(m_ScreenSavePreviewSuspendHandle);
			}
		});
		camera_activity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new com.htc.camera2.base.EventHandler<EventArgs>()
				{
					@Override
					public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
					{
						// With reprocessable sessions, surfaces are refreshed only after the
						// camera closes, by polling through message 10100; otherwise they are
						// refreshed at once.
						if (FeatureConfig.isEnableReprocessableCaptureSessionIfSupported())
						{
							LOG.V(TAG, "onEventReceived() - receiver deactivated event, wait close camera to refresh surface view");
							sendMessage(GLViewFinder.this, 10100, 100L);
						}
						else
						{
							recreateSurfaces();
							if (!CloseableHandle.isValid(m_ScreenSavePreviewSuspendHandle))
								m_ScreenSavePreviewSuspendHandle = disablePreviewRendering(0);
						}
					}
				});
		camera_activity.addEventHandler(HTCCamera.EVENT_PAUSING, new com.htc.camera2.base.EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				// Pausing marks resources unavailable while holding the lock, so holders of
				// getPreviewResourceLock see a consistent value.
				synchronized (m_PreviewResourcesLock)
				{
					m_IsShowingPreviewFlipAnimation = false;
					LOG.W(TAG, "onEventReceived() - Activity is pausing, make preview resource unavailable");
					setReadOnlyProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY, false);
				}
			}
		});
		camera_activity.addEventHandler(HTCCamera.EVENT_RESUMING, new com.htc.camera2.base.EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				switch (m_PreviewRenderingMode)
				{
					case OpenGL:
						// On resume, readiness comes back only if the texture still exists;
						// otherwise onPreviewGLResourcesCreated sets it later.
						if (m_IsGLRenderingEnabled && m_PreviewTextureInUIThread != null && !getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY))
						{
							LOG.W(TAG, "onEventReceived() - GL rendering is still enabled, make preview resource available");
							synchronized (m_PreviewResourcesLock)
							{
								setReadOnlyProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY, true);
							}
						}
						break;
					case DirectOutput:
						if (m_IsDirectOutputSurfaceAvailable && !getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY))
						{
							LOG.W(TAG, "onEventReceived() - Surface created before resuming activity, make preview resource available");
							setReadOnlyProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY, true);
						}
						break;
				}
			}
		});
		if (capture_mode_manager != null)
		{
			capture_mode_manager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGING, new com.htc.camera2.base.EventHandler<CaptureModeChangeEventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<CaptureModeChangeEventArgs> key, CaptureModeChangeEventArgs e)
				{
					// Remembered so the overlay draws the semi-transparent mode-change cover until
					// the first frame.
					mCaptureModeChanged = true;
					mIsDefaultTransparentPreviewCoverExcepted = e.isDefaultTransparentPreviewCoverExcepted;
					m_IsChangingCaptureMode = true;
					// A cover is shown only when preview will restart and no mode-change cover is
					// open yet. The flip variant adds a handle without starting cover drawing.
					if (!CloseableHandle.isValid(m_PreviewCoverForModeChangeHandle) && e.restartingPreview)
					{
						if (!m_IsShowingPreviewFlipAnimation)
						{
							m_PreviewCoverForModeChangeHandle = showPreviewCover(0);
						}
						else
						{
							LOG.V(TAG, "Event: CAPTURE_MODE_CHANGING - Show preview flip animation");
							m_PreviewCoverForModeChangeHandle = showPreviewFlipAnimation(0);
						}
					}
					getCameraThread().invokeAsync(m_CaptureModeChangeStartRunnable);
				}
			});
			capture_mode_manager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGED, new com.htc.camera2.base.EventHandler<EventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
				{
					// sendMessageAtFrontOfQueue puts the end-of-change message ahead of queued
					// messages, so the flags clear before later messages read them.
					Handler handler = getHandler();
					if (handler != null)
						handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 10070));
				}
			});
		}
		camera_activity.actionScreenState.addChangedCallback(new PropertyChangedCallback<UIState>()
		{
			@Override
			public void onPropertyChanged(Property<UIState> sender, PropertyChangedEventArgs<UIState> e)
			{
				if (e.newValue == UIState.Opening)
					onActionScreenOpening();
				else if (e.newValue == UIState.Closed)
					onActionScreenClosed();
			}
		});



		camera_activity.addPropertyChangedCallback(HTCCamera.PROPERTY_CONFIGURATION_ORIENTATION, new com.htc.camera2.base.PropertyChangedCallback<Integer>()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Integer> key, PropertyChangeEventArgs<Integer> e) {
				// Orientation changes move the screen axes, so the bounds are recomputed.
				updateViewfinderBounds(null);
			}
		});

		camera_activity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
		{
			@Override
			public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
			{
				// During a surface switch in direct output mode, the camera mode change itself
				// counts as the first frame. Otherwise OpenGL mode restarts first-frame waiting
				// unless a capture mode change is already doing it.
				if (m_IsSwitchingPreviewSurface)
				{
					if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput)
						onFirstPreviewFrameReceived();
				}
				else if (m_PreviewRenderingMode == PreviewRenderingMode.OpenGL && !m_IsChangingCaptureMode)
					startWaitingForFirstPreviewFrame();

				// May switch the rendering mode, for example into direct output for video under
				// OPENGL_EXCEPT_RECORDING.
				resetPreviewRenderingMode();

				if ( !m_IsChangingCaptureMode ) {

					if (getCameraThread() != null && getCameraThread().getComponentManager() != null) {
						ICaptureResolutionManager resolutionManager = getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);

						if (resolutionManager != null) {
							AspectRatio photoRatio = null;
							AspectRatio videoRatio = null;

							Resolution photoResolution = resolutionManager.photoResolution.getValue();
							if (photoResolution != null) {
								photoRatio = AspectRatio.getAspectRatio(photoResolution.getWidth(), photoResolution.getHeight());
							}

							Resolution videoResolution = resolutionManager.videoResolution.getValue();
							if (videoResolution != null) {
								videoRatio = AspectRatio.getAspectRatio(videoResolution.getWidth(), videoResolution.getHeight());
							}

							// Different photo and video aspect ratios mean the preview changes
							// shape, so the cover is drawn opaque instead of at the resource
							// alpha.
							if (photoRatio != videoRatio)
								mIsDefaultTransparentPreviewCoverExcepted = true;
						}
					} else {
						LOG.E(TAG, "CameraThread ComponentManager is not ready");
					}

					mCameraModeChanged = true;
					// One cover per camera mode change; onFirstPreviewFrameReceived closes it.
					if (!CloseableHandle.isValid(m_PreviewCoverForCameraModeChangeHandle)) {
						m_PreviewCoverForCameraModeChangeHandle = showPreviewCover(0);
					}

					getCameraThread().invokeAsync(m_CameraModeChangeRunnable);
				}
			}
		});

		camera_activity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// Pausing ends any surface switch and queues surface recreation, which waits until
				// the camera is closed.
				if (e.newValue)
					m_IsSwitchingPreviewSurface = false;

				if (e.newValue)
                    invokeAsync(m_RecreateSurfacesRunnable);

				// A pending delayed stop of the default surface is dropped on both pause and
				// resume.
				removeMessages(10035);
			}
		});

		this.legacyTriggers.add(new Trigger(camera_activity.isPreviewStarted, true)
		{
			@Override
			protected void onEnter()
			{
				// With camera API V1 the preview-started message is delayed by 300 ms; other APIs
				// send it at once.
				if (getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V1))
					sendMessage(GLViewFinder.this, 10036, 300L);
				else
					sendMessage(GLViewFinder.this, 10036);
			}
		});

		this.legacyTriggers.add(new Trigger(camera_activity.isResettingToDefault, true)
		{
			@Override
			protected void onEnter()
			{

				startRatioChangeAnimation(true);
			}
		});

		camera_activity.previewSize.addChangedCallback(new PropertyChangedCallback<Size>()
		{
			@Override
			public void onPropertyChanged(Property<Size> property, final PropertyChangedEventArgs<Size> e)
			{
				// Later size changes are applied after 50 ms. The first size is applied at once
				// and also closes the temporary cover shown during start-up.
				if(e.oldValue!=null)
				{
					invokeAsync(new Runnable()
					{
						@Override
						public void run() {
							updateViewfinderBounds(e.newValue);
						}
					}, 50L);
					return;
				}

				LOG.V(TAG, "**--previewSize--**" + e.newValue);

				updateViewfinderBounds(e.newValue);

				if (m_TempPreviewCoverHandle != null)
				{
					m_TempPreviewCoverHandle= CloseableHandle.close(m_TempPreviewCoverHandle);
				}
			}
		});

		camera_activity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
			{
				switch (e.newValue)
				{
				case TakingPicture:
				{
					// Postview intake opens on the camera thread at capture start and closes at
					// the next first frame in Preparing or Ready state.
					getCameraThread().invokeAsync(m_StartReceivingPostviewRunnable);
					break;
				}
				default:
					break;
				}
			}
		});
		camera_activity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED, new com.htc.camera2.base.PropertyChangedCallback<Boolean>(){
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Boolean> key,	PropertyChangeEventArgs<Boolean> e) {
				if(e.newValue){
					// Runs the creator again on this thread; its synchronized run and null checks
					// mean nothing already built is created twice.
					mRenderScriptCreator.run();
				}
			}
		});

		this.triggers.add(new com.htc.camera2.data.Trigger<Boolean>(camera_activity, HTCCamera.PROPERTY_IS_CAMERA_THREAD_RUNNING, true){
			@Override
			protected void onEnter() {
				// Camera-thread event handlers can be set up only once the camera thread is
				// running.
				onCameraThreadRunning();
			}
		});
		// true makes the overlay view inflate for every start mode; only contacts-photo and
		// square-photo starts also size the empty area.
		this.setupPreviewFilter(true);

		// In photo mode with no preview size yet, bounds are seeded from the saved photo size
		// mode, so the layout is set before the camera reports a size. A temporary cover with bit
		// 1 hides the preview until then.
		if(camera_activity.cameraMode.equals(CameraMode.Photo)){
			Size previewSize = camera_activity.previewSize.getValue();
			boolean showPreviewCover = false;
			if(previewSize==null){
				showPreviewCover = true;
				PhotoSizeMode photoSizeMode;
				if (getCameraType().isMainCamera())
					photoSizeMode = this.getSettings().getProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE);
				else
					photoSizeMode = this.getSettings().getProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE_FRONT);
				switch(photoSizeMode){
				case Regular:
					// calculatePreviewBounds uses only the ratio, so 4x3 and 1x1 stand for those
					// aspect ratios.
					previewSize = new Size(4,3);
					break;
				case Square:
					previewSize = new Size(1,1);
					break;
				default:
					// Any other size mode fills the screen.
					previewSize = new Size(ScreenResolution.CURRENT.actualWidth, ScreenResolution.CURRENT.actualHeight);
					break;
				}
			}
			LOG.V(TAG, "updateViewFinderBounds?!"+previewSize+" showPreviewCover:"+showPreviewCover);
			if(showPreviewCover)
				m_TempPreviewCoverHandle = showPreviewCover(1);
			if(previewSize!=null)
				updateViewfinderBounds(previewSize);
		}

		mDefaultPreviewCoverAlpha = Color.alpha(getColor(R.color.preview_cover_alpha));
		mMmsPreviewPaddingLeft = getResources().getDimensionPixelSize(R.dimen.mms_preview_window_left_margin);
		m1x1PreviewPaddingLeft = getResources().getDimensionPixelSize(R.dimen.preview_window_1x1_left_margin);
		if( ScreenResolution.CURRENT.aspectRatio == AspectRatio.Ratio_18x9) {
			// On 18:9 screens, 4:3 and 16:9 share one padding. Elsewhere the 4:3 padding is the
			// menu icon width plus two small margins, and 16:9 has none.
			m4x3PreviewPaddingLeft = m16x9PreviewPaddingLeft = getDimension( R.dimen.preview_window_4x3_left_margin );
		} else {
			m4x3PreviewPaddingLeft = getDrawable(R.drawable.camera_icon_btn_menu).getIntrinsicWidth() + getResources().getDimensionPixelSize( R.dimen.margin_xs ) * 2;
			m16x9PreviewPaddingLeft = 0;
		}
		// Loads the mode-name text view and its default alpha used while the cover is drawn.
		createPreviewCoverTextPaintResource();
	}


	@Override
	protected void deinitializeOverride()
	{
		// Removes the camera-type frame handler on the camera thread before the RenderScript
		// objects go away.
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
		// Ends review on the GL thread and resets first-frame state, so live preview replaces the
		// postview.
		m_OpenGLContext.runInGLThread(m_StopReviewInGLThreadRunnable, 0);
	}

	private void onActionScreenOpening()
	{
		// Review applies only to photo mode. The default renderer is started first, because in
		// direct output mode it may have been stopped.
		if (this.getCameraMode() == CameraMode.Photo) {
			startRenderingDefaultSurface();
			m_OpenGLContext.runInGLThread(m_StartReviewInGLThreadRunnable, 0);
		}
	}

	private void onCameraThreadRunning()
	{
		
		// Policies that may render with OpenGL register the camera-type frame handler. OPENGL, and
		// OPENGL_EXCEPT_RECORDING outside video, also enable 3D preview right away.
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
				}
				break;
			case OPENGL_IF_NEEDED:
				getCameraThread().invokeAsync(m_SetupCameraTypeChangingPreviewFrameCallBackRunnable);
				break;
			default:
				break;
		}


		// All camera-thread handlers are registered from inside the camera thread.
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
						// Preview-started handling moves to the component thread; preview-stopped
						// is handled on the camera thread, where its flag lives.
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
							// An aspect ratio change between the old and new size shows a cover
							// through message 10040; a null new size also counts as a change.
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
							// Jumps the queue so the SurfaceView buffer is resized before other
							// queued work draws with the old size.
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
				// The API level is read now and updated on every camera open, since a controller
				// may not exist yet.
				CameraController controller = cameraThread.getCameraController();
				if (controller != null) {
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
						// Only a successful start counts as the first frame.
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
			// Direct output has no texture timestamps, so one-shot frame callbacks on the camera
			// thread provide the first-frame signal.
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
			// The cover timeout is 100 ms normally and 3000 ms when updateViewfinderBounds saw the
			// bounds change.
			sendMessage(this, 10041, (!m_IsPreviewBoundChanged) ? (100L) : (3000L), true);
		}
	}

	private void onCameraThreadPreviewStopped()
	{
		// Only during a capture mode change does a preview stop restart first-frame waiting.
		if(m_IsChangingCaptureModeInCameraThread) {
			this.startWaitingForFirstPreviewFrame();
		}
	}

	private void onCameraTypeChanged()
	{
		// Same handling as the camera mode callback in initializeOverride, applied when the camera
		// type changes.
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
		// Releases every GL object the renderer owns, including those that survive
		// clearPreviewGLResources; each is created again on demand.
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
		// Remembered so the resume handler can restore readiness when the surface came up while
		// the activity was paused.
		m_IsDirectOutputSurfaceAvailable = true;
		if (m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput) {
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

		// With camera API V2, a temporary cover with bit 1 is shown if none is open; message 10036
		// drops it when preview starts.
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
		// Overlay handlers draw first; the cover color is then painted over them, but only in
		// direct output mode.
		if(handlerCount > 0)
		{
			ScreenResolution currentScreenRes = ScreenResolution.CURRENT;
			// The screen size is swapped for portrait, and the cover flag tells handlers whether
			// any cover state is active.
			DrawCameraPreviewOverlayEventArgs args = new DrawCameraPreviewOverlayEventArgs(canvas, UIRotation.SCREEN_ROTATION, UIRotation.SCREEN_ROTATION.isPortrait() ? new Size(currentScreenRes.actualHeight,
					currentScreenRes.actualWidth) : new Size(currentScreenRes.actualWidth, currentScreenRes.actualHeight), this.getProperty(PROPERTY_PREVIEW_BOUNDS), (m_PreviewCoverAnimationState != AnimationState.None));
			for(int i = 0 ; i < handlerCount ; ++i)
			{
				m_DrawPreviewOverlayHandlers.get(i).onEventReceived(GLViewFinder.this, EVENT_DRAW_OVERLAY, args);
			}
		}

		Integer coverColor = null;
		// Fade-out: alpha falls in a straight line over 100 ms. For example, an opaque start of
		// 255 at 40 ms gives 255 * 0.6 = 153.
		switch (m_PreviewCoverAnimationState) {
			case FadingOut:
				// Before lazy components are initialized, the fade is skipped and the cover
				// disappears on the first draw.
				boolean bNeedFadingOutEffect = getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED);
				LOG.V(TAG, "onDrawPreviewFilter FadingOut bNeedFadingOutEffect:", bNeedFadingOutEffect);
				long elapsed = -1;
				if (m_PreviewCoverAnimationTimer != null) {
					elapsed = m_PreviewCoverAnimationTimer.getElapsedMilliSeconds();
				}						
				// fade out the cover over 100 ms
				if (bNeedFadingOutEffect && elapsed >= 0 && elapsed <= 100L) {
					if ((mCaptureModeChanged == true || mCameraModeChanged == true) && mIsDefaultTransparentPreviewCoverExcepted == false) {
						// Mode-change covers fade from the resource alpha instead of 255.
						int alpha = (int)((float) mDefaultPreviewCoverAlpha *(1.0 - ((double)elapsed / 100.0)));
						coverColor = Color.argb(alpha, 0, 0, 0);
					} else {
						int alpha = (int)(255.0 * (1.0 - ((double) elapsed / 100.0)));
						coverColor = Color.argb(alpha, 0, 0, 0);
					}
					
					// The mode-name text fades with the same curve from its own default alpha.
					int textAlpha = (int)((float) mDefaultTextAlpha * (1.0 - ((double) elapsed / 100.0)));
					updatePreviewCoverTextViewAlpha(textAlpha);
					// keep invalidating to draw animation frame
					this.invalidateOverlay();
				} else {
					if (m_PreviewCoverAnimationTimer != null) {
						m_PreviewCoverAnimationTimer.stop();
					}						
					// Once past 100 ms, the state returns to None and one more redraw clears the
					// cover.
					m_PreviewCoverAnimationState = AnimationState.None;
					this.invalidateOverlay();
					coverColor = null;
					updatePreviewCoverTextViewAlpha(0);
				}
				break;
			case Waiting:
				// While waiting, a mode change shows the resource alpha; other covers are opaque
				// black.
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
				// Without a cover, the mode-name text is hidden.
				mCaptureModeNameTextView.setVisibility(View.INVISIBLE);
				break;
		}
		// In OpenGL mode the GL cover rectangle does this job, so the canvas is left alone.
		if (coverColor != null && m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput) {
			canvas.drawColor(coverColor);
		}
	}





	private void onEglContextCreated(IOpenGLContext.RenderingParams renderingParams)
	{
		// The bounds are calculated from the new surface size passed in, before that size is
		// stored in the handle.
		m_IsEglContextCreated = true;

		// setup default surface
		UIRotation rotation = m_DefaultRenderingSurfaceHandle.rotation;
		this.calculatePreviewBounds(true, null, renderingParams.surfaceSize, rotation, m_DefaultRenderingSurfaceHandle.previewBounds);
		m_DefaultRenderingSurfaceHandle.surfaceSize.width = renderingParams.surfaceSize.width;
		m_DefaultRenderingSurfaceHandle.surfaceSize.height = renderingParams.surfaceSize.height;


		// The 4x4 matrix comes from the GL context for the default surface.
		System.arraycopy(renderingParams.mvpMatrix, 0, m_DefaultRenderingSurfaceHandle.mvpMatrix, 0, 16);

		// create GL resources
		this.createPreviewGLResources(true);

		// initialize
		m_IsPreviewRenderingEnabled = true;
		// A new context always waits for a fresh frame before drawing preview.
		m_IsWaitingForFirstPreviewFrame = true;
		m_LastPreviewFrameTime = 0;
	}




	@Override
	public void invalidateOverlay()
	{
		// Also inflates the overlay view on first use, so callers can invalidate before it exists.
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
		// On the component thread the update runs at once; from other threads it is posted.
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

	private void onEglContextDestroyed()
	{
		// Clear preview GL resources
		clearPreviewGLResources(true);

		// Deinitialize preview renderer
		if(!m_PreviewRendererHandles.isEmpty())
		{
			// Renderers are told of context loss with placeholder params, since no surface is
			// current.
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
		// RenderScript is torn down too. Its builders are set to null so they are rebuilt against
		// the next RenderScript instance.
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

		// Rendering stays off until onEglContextCreated turns it back on.
		m_IsEglContextCreated = false;
		m_IsPreviewRenderingEnabled = false;
		m_IsWaitingForFirstPreviewFrame = true;
		m_LastPreviewFrameTime = 0;
		m_PreviewFrameDropCount = 0;
	}

	private void onFirstPreviewFrameReceived()
	{
		LOG.W(TAG, "onFirstPreviewFrameReceived()");
		// Ends any surface switch; renderers and the cover logic go back to normal behavior.
		m_IsSwitchingPreviewSurface = false;
		m_IsFirstPreviewFrameReceived = true;
		if(m_PreviewRenderingMode == PreviewRenderingMode.DirectOutput)
		{
			// In direct output mode the default surface is kept only for renderers or an open
			// photo action screen.
			if(m_PreviewRendererCount <= 0)
			{
				if(!this.getCameraActivity().isActionScreenOpen() || this.getCameraMode() != CameraMode.Photo)
					this.stopRenderingDefaultSurface();
			}
		}
		else if(m_DirectOutputSurfaceView != null)
			m_DirectOutputSurfaceView.setVisibility(View.INVISIBLE);
		// A first frame in Preparing or Ready state means no capture is in progress, so postview
		// intake stops.
		switch(this.getCameraActivity().takingPictureState.getValue())
		{
			case Preparing:
			case Ready:
				this.getCameraThread().invokeAsync(m_StopReceivingPostviewRunnable);
				break;
			default:break;
		}
		// Listeners hear of the first frame before the covers are closed and the fade starts.
		this.raiseEvent(EVENT_FIRST_PREVIEW_FRAME_RECEIVED, EventArgs.EMPTY);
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
				postivewBuffer = Arrays.copyOf(postivewBuffer, expectedDataSize);
			}
		}

		LOG.V(TAG, "onPostviewReceived() - Data size : ", postivewBuffer.length, ", image size : ", width, " x ", height);
		synchronized(m_PreviewBufferLock)
		{
			// copy postview data to own buffer
			m_PostviewBufferSize.width = width;
			m_PostviewBufferSize.height = height;
			// The buffer is reused when the size matches. m_IsPostviewReceived is set while the
			// lock is held, after the copy, so readers never see a half-copied postview.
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
		// Review only starts while the action screen is open. needRestart picks the runnable that
		// clears m_IsReviewing, so a new postview replaces one already shown.
		if(!this.getCameraActivity().isActionScreenOpen())
		{
			return;
		}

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
				// A size change allocates by cloning the incoming frame; otherwise the bytes are
				// copied into the existing buffer.
				if(m_PreviewBufferSize.width != width || m_PreviewBufferSize.height != height)
				{
					LOG.V(TAG, "onPreviewCallback() - Allocate preview buffer, size : ", width, " x ", height);
					m_PreviewBufferSize.width = width;
					m_PreviewBufferSize.height = height;
					m_PreviewBuffer = previewBuffer.clone();
				}
				else
					System.arraycopy(previewBuffer, 0, m_PreviewBuffer, 0, previewBuffer.length);
				// Front-camera frames are marked as mirrored; selectPreviewShader and
				// renderPreviewToFilterTexture flip X for them on the RenderScript path.
				m_IsMirroredPreview = this.getCameraType().isFrontCamera();
			}
			// Conversion is skipped while a postview is showing, unless first-frame waiting is on.
			if(!m_IsPostviewReceived || m_IsWaitingForFirstPreviewFrame)
				m_OpenGLContext.runInGLThread(m_YuvPreviewFrameToTextureRunnable, 0);
		}
	}

	private void onCameraTypeChangingPreviewFrameCallback(byte[] previewBuffer, int width, int height){
		
	}

	private void onPreviewFilterRemoved()
	{
		// When the count reaches zero and no force handles remain, resetPreviewRenderingMode may
		// leave OpenGL mode.
		--m_PreviewFilterCount;
		if(m_PreviewFilterCount <= 0)
		{
			LOG.W(TAG, "onPreviewFilterRemoved() - All preview filters are removed");
			this.resetPreviewRenderingMode();
		}
	}

	private void onPreviewGLResourcesCleared()
	{
		// Withdraws readiness and the texture property, and stops the FPS checks scheduled through
		// message 10010.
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
				// A running or starting preview must be restarted so the camera writes into the
				// new texture.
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
				// Replays the last postview on the camera thread, so review survives the texture
				// rebuild.
				this.getCameraThread().invokeAsync(m_ResumePostviewRenderingRunnable);
			}
		}
	}

	private void onPreviewSourceRectChanged(float newLeft, float newTop, float newRight, float newBottom, boolean hasAnimation)
	{
		// Direct output always reports the full frame.
		if(m_PreviewRenderingMode == PreviewRenderingMode.OpenGL)
			m_PreviewSourceRect.set(newLeft, newTop, newRight, newBottom);
		else
			m_PreviewSourceRect.set(0, 0, 1, 1);
		// Matches the increment made when an animated change began; the counter never goes below
		// zero.
		if(hasAnimation && m_PreviewSrcChangingCounter > 0)
			--m_PreviewSrcChangingCounter;
		LOG.V(TAG, "onPreviewSourceRectChanged() - Preview src changing counter : ", m_PreviewSrcChangingCounter, ", animation : ", hasAnimation);
		this.hidePreviewCoverInternal(true);
	}

	private void onRenderDefaultSurface(IOpenGLContext.RenderingParams params)
	{
		// hasPreviewFrame means the texture or postview may be drawn; hasNewPreviewFrame means the
		// texture timestamp moved since the last call.
		boolean hasPreviewFrame = false;
		boolean hasNewPreviewFrame = false;

		// Set flag
		m_IsRenderingDefaultSurface = true;

		// The flag makes setPreviewSourceRect and restorePreviewSourceRect queue their changes
		// instead of altering the list during a frame. finally clears it even if drawing throws.
		try
		{
			// draw preview to FBO and refresh texture
			if(m_PreviewRenderingMode == PreviewRenderingMode.OpenGL || m_IsSwitchingPreviewSurface)
			{
				// During a switch to direct output, the texture keeps being refreshed and drawn
				// until the first direct frame arrives.
				if(m_IsPreviewRenderingEnabled)
				{
					// refresh preview texture
					m_PreviewTexture.refresh();

					if(!m_IsWaitingForFirstPreviewFrame)
					{
						hasPreviewFrame = true;
						// A positive drop count holds back the first-frame message for that many
						// more renders; reaching zero sends it.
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
						// With RenderScript filters, a new texture frame is not enough: the first
						// converted YUV frame must also have arrived.
						boolean waitForYuvFrame = !m_IsReviewing && (!m_YuvPreviewFilterHandles.isEmpty() || !m_RgbaPreviewFilterHandles.isEmpty());

						// For example, a last timestamp of 1000 and a texture timestamp of 1033
						// mean a new frame arrived.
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
							// Sent to the front of the queue, so the cover fade starts before
							// other queued messages.
							if(m_PreviewFrameDropCount <= 0)
							{
								Handler handler = this.getHandler();
								if(handler != null)
									handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 10020));
							}

							// Calculate preview/screen bounds
							this.calculatePreviewBounds(true, null, params.surfaceSize, m_DefaultRenderingSurfaceHandle.rotation, m_DefaultRenderingSurfaceHandle.previewBounds);
							// Attached surfaces' bounds are emptied after the first frame.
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
					// The timestamp is stored on every render, so the next call can tell whether a
					// new frame arrived.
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
				// Latches the latest RenderScript output so the RS shader samples the newest
				// converted frame.
				m_RSPreviewOutputTexture.refresh();
			}

			// apply filters
			if(hasPreviewFrame && (hasNewPreviewFrame || m_IsReviewing) && !m_GLPreviewFilterHandles.isEmpty())
			{
				// Filters run only for a new frame or during review; otherwise the last filtered
				// texture is reused.
				if(this.preparePreviewFilterTextures())
				{
					this.renderPreviewToFilterTexture();
					this.applyGLPreviewFilters();
				}
			}

			// draw default surface
			this.renderPreview(m_DefaultRenderingSurfaceHandle, hasPreviewFrame);
			// The default surface is drawn first, then attached surfaces from newest to oldest,
			// each into its own EGL surface.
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
						// A surface that failed once is skipped until it is detached.
						if(surfaceHandle.hasError)
						{
							LOG.W(TAG, "onRenderDefaultSurface() - Ignore surface " + surfaceHandle.surface + " because of previous error, handle : " + surfaceHandle);
							continue;
						}

						// setup EGL surface handle
						CloseableHandle eglSurfaceHandle = surfaceHandle.eglSurfaceHandle;
						if(!CloseableHandle.isValid(eglSurfaceHandle))
						{
							// The EGL surface is created on first use with the size hint from
							// addPreviewSurface.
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
						// Closing the switch handle returns to the default surface even after
						// continue or an exception.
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
	
	// Prepare texture/buffer for GL preview filter.
	private boolean preparePreviewFilterTextures()
	{
		// Builds the filter chain: the frame buffer holds the preview, each filter's output feeds
		// the next, and the final output backs m_TexturePreviewShader. For example, two filters
		// without flag bits give frame buffer, texture A, texture B.
		if(m_GLPreviewFilterHandles.isEmpty())
		{
			m_FlipGLFilterTextureX = m_FlipGLFilterTextureY = false; 
			return true;
		}
		else if(m_PreviewGLFrameBuffer != null && (m_PreviewGLFrameBuffer.getWidth() != m_PreviewSizeInGLThread.width || m_PreviewGLFrameBuffer.getHeight() != m_PreviewSizeInGLThread.height))
		{
			// A preview size change invalidates every texture, so the whole chain is rebuilt.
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
			// Flip flags toggle, so two flipping filters cancel out. For example, flipY on filters
			// 1 and 3 gives no net Y flip.
			if(handle.flipX)
				flipX = !flipX;

			// calculate MVP matrix
			calculateMvpMatrix(inputSize.width, inputSize.height, handle.inputMvpMatrix);

			// get output size (flag 1 : filter decides output size)
			handle.inputSize.width = inputSize.width;
			handle.inputSize.height = inputSize.height;
			// Without flag bit 1 the output matches the input size; with it the filter reports its
			// own size.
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
				// getObjectId forces the texture to be created, so a failure shows up here and the
				// whole chain is released.
				Texture2D outputTexture = new Texture2D(Texture2D.Format.RGBA_8888, handle.outputSize.width, handle.outputSize.height);
				try 
				{
					outputTexture.getObjectId();	// Will throw exception if fail to create texture.
				}
				catch(Throwable e) 
				{
					outputTexture.release();
					LOG.E(TAG, "preparePreviewFilterTextures() - Fail to create output texture for filter " + handle.filter);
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
			// The next filter reads this filter's output size and texture.
			inputSize = handle.outputSize;
			inputTexture = handle.outputTexture;
		}
		m_FlipGLFilterTextureX = flipX;
		m_FlipGLFilterTextureY = flipY;

		// prepare texture preview shader
		if(m_TexturePreviewShader == null)
		{
			// The shader binds to the last output texture when created;
			// releasePreviewFilterTextures drops it, so a rebuilt chain gets a new one.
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
			// Allocations are rebuilt only when the preview size changed.
			Type type = m_FirstRgbaPreviewFilterAllocation.getType();
			if(type.getX() != size.width || type.getY() != size.height)
				releaseRgbaPreviewFilterAllocations();
		}

		// prepare shader to receive data from filters
		if(m_RSPreviewOutputTexture == null)
		{
			// The output texture and its shader are created once and kept across size changes.
			m_RSPreviewOutputTexture = new ExternalOESTexture(true);
			m_RSPreviewShader = new TextureFragmentShader(m_RSPreviewOutputTexture);
		}

		// create input allocation
		if(m_FirstRgbaPreviewFilterAllocation == null)
		{
			// type changes only when a filter reports an output size different from its input.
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
						// Flag bit 2 lets a filter write in place when sizes match, saving an
						// allocation.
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
						// The last stage's output is both a script and an IO output, bound to the
						// RS output texture's surface, so ioSend pushes it to the texture.
						handle.output = Allocation.createTyped(m_RenderScript, type, Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);
						handle.output.setSurface(m_RSPreviewOutputTexture.getSurface());
						break;
					}
				}
			}
			else
			{
				// With no RGBA filters, the converter writes straight into this IO output
				// allocation.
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
			// YUV allocations are 1D byte arrays, so the byte count stands in for the size; for
			// example 1280x720 gives 1382400.
			Type type = m_FirstYuvPreviewFilterAllocation.getType();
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
					// Every YUV filter reports its output size; there is no flag for keeping the
					// input size.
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
				// With no filters, the converter reads the first allocation directly.
				m_YuvPreviewConversionScript.setInput(m_FirstYuvPreviewFilterAllocation);
			}
		}
		return true;
	}


	// Queue rendering event.
	@Override
	public void queueRenderingEvent(Runnable rendering)
	{
		// Rendering work runs on the GL thread so callers can touch GL objects there.
		m_OpenGLContext.runInGLThread(rendering, 1);
	}

	// Recreate all surface views.
	private void recreateSurfaces()
	{
		// recreate direct output surface
		if(m_DirectOutputSurfaceView != null && m_DirectOutputSurfaceView.getVisibility() == View.VISIBLE)
		{
			// Hiding and showing the SurfaceView makes Android destroy and recreate its surface,
			// which fires the holder callbacks again.
			LOG.W(TAG, "recreateSurfaces() - Recreate direct output surface view");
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
			// The mode falls back only when the last force handle closes.
			if(m_Force3DPreviewRenderingHandles.isEmpty())
				resetPreviewRenderingMode();
		}
		else
			LOG.W(TAG, "release3DPreviewRendering() - Invalid handle");
	}


	// Release allocations for preview filters
	private void releasePreviewFilterAllocations(HandleList<RSPreviewFilterHandle> handles)
	{
		// The first handle's input is the first allocation owned by the caller's release method,
		// so it is skipped here.
		if(!handles.isEmpty())
		{
			boolean isFirst = true;
			for(RSPreviewFilterHandle handle : handles)
			{
				if(handle.input != null)
				{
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
		// In-place outputs share the input texture and are not released separately; the frame
		// buffer owns the first input.
		if(!m_GLPreviewFilterHandles.isEmpty())
		{
			for(GLPreviewFilterHandle handle : m_GLPreviewFilterHandles)
			{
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
		// The shared first allocation is destroyed after the filters' own allocations.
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
	public <TEventArgs extends EventArgs> void removeEventHandler(EventKey<TEventArgs> key, com.htc.camera2.base.EventHandler<? super TEventArgs> handler)
	{
		// overlay event
		if(key == EVENT_DRAW_OVERLAY)
		{
			threadAccessCheck();
			if(handler == null)
				throw new IllegalArgumentException("No event handler.");
			// Redraws only if the handler was actually registered.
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
		// All textures are released and rebuilt on the next filtered frame, since later filters'
		// sizes may depend on the removed one.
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
		if(m_GLPreviewFilterHandles.isEmpty())
		{
			// With no GL filter left, the flips reset and the shader falls back to RS or direct
			// output.
			m_FlipGLFilterTextureX = m_FlipGLFilterTextureY = false;
			selectPreviewShader();
		}
		
		// notify
		invokeAsync(new Runnable() 
		{
			@Override
			public void run()
			{
				// Posted to the component thread, where the filter count is kept.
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
			// The GL thread reads this list under the same lock.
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
		if(m_PreviewRendererHandles.remove(rendererHandle))
		{
			LOG.V(TAG, "removePreviewRendererInternal() - Handle : ", rendererHandle);
			// Teardown runs in the reverse order of renderPreview's setup: context destroyed
			// first, then deinitialize.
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
			
			// The renderer count is lowered on the component thread.
			invokeAsync(m_OnPreviewRendererRemovedRunnable);
		}
	}


	// Remove RenderScript preview filter.
	private void removeRSPreviewFilter(RSPreviewFilterHandle handle)
	{
		// The list is chosen by whether the filter is an RgbaRSFilter.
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
			// With no RS filter left, the YUV frame handler is removed on the camera thread, so
			// frame copying stops.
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


	// Render preview on specific surface (normally it should be screen or EGL window surface)
	private void renderPreview(RenderingSurfaceHandle surfaceHandle, boolean drawPreview)
	{
		// Clear rendering surface other than the default one
		if(surfaceHandle != m_DefaultRenderingSurfaceHandle)
		{
			// Attached surfaces are cleared every frame, the default surface is not; clear alpha
			// depends on whether preview is drawn.
			long time = IOpenGLContext.PROFILE_GL_OPERATION ? SystemClock.elapsedRealtime() : 0L;
			GLES20.glDepthMask(true);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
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
			// Temporary disabling only hides the preview rectangle; renderers still run.
			LOG.W(TAG, "renderPreview() - Preview rendering is disabled temporarily, handle count : " + m_DisablePreviewRenderingHandles.size());
			drawPreview = false;
		}
		
		// Create drawing context
		if(surfaceHandle.drawingContext == null)
			surfaceHandle.drawingContext = new DrawingContext().setCoordinateSystem(DrawingContext.CoordinateSystem.X_RIGHT_Y_DOWN);
		DrawingContext dc = surfaceHandle.drawingContext;
		// The surface's own matrix maps drawing coordinates with Y growing downward.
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
			// Renderers are called in three passes in priority order: onPreRender for all,
			// onRender split around the preview, then onPostRender. The drawing context commits
			// whenever the priority changes.
			boolean hasRenderers = !m_PreviewRendererHandles.isEmpty();
			Iterator<PreviewRendererHandle> it;
			PreviewRendererHandle rendererHandle;
			int prevPriority = -1;
			if(hasRenderers)
			{
				// Create rendering parameters
				renderingParams = createPreviewRenderingParams(surfaceHandle);
				// Renderers may clear drawPreview in onPreRender to hide the preview rectangle;
				// the value is read back after the pass.
				renderingParams.drawPreview = drawPreview;
				
				// Before rendering
				for (it = m_PreviewRendererHandles.iterator(); it.hasNext(); )
				{
					// Get handle
					rendererHandle = it.next();
					
					// Initialize
					if(!rendererHandle.isInitialized)
					{
						// Each renderer is initialized and told of the context lazily, on the
						// first frame it sees.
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
					// Stops at the first priority of 2 or more and leaves the iterator there for
					// the after-preview pass.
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
				// Commits so everything drawn before is flushed before the preview rectangle.
				dc.commit();
				dc.draw(m_PreviewRectangle);
			}
			
			// Render after preview
			if(lit != null)
			{
				prevPriority = -1;
				// Steps back over the handle that the loop above returned last. When the loop
				// stopped at break, that handle is the first one with priority 2 or more, so
				// next() below returns it again and it is drawn after the preview. A handle
				// already rendered before the preview is stepped over again.
				if(lit.hasPrevious() && lit.previous().priority < 2)
					lit.next();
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
				// The cover is drawn only on the default surface, and its bounds follow the
				// surface each frame.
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
			// finally closes the drawing transaction even if a renderer throws.
			DrawingTransaction.commitAndClose();
		}
	}
	
	
	// Render preview to filter texture
	private void renderPreviewToFilterTexture()
	{
		// Draws the preview into the frame buffer at preview size with the first filter's matrix,
		// then restores the default surface's viewport.
		m_DefaultRenderingSurfaceHandle.drawingContext.open(this.m_GLPreviewFilterHandles.getFirst().inputMvpMatrix);
		try
		{
			// Use frame buffer
			this.m_PreviewGLFrameBuffer.bind();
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
                // Uses the direct shader when there is no RS filter and no review; otherwise the
                // RS output, mirrored for front-camera frames.
                m_PreviewFilterTextureRectangle.setFragmentShader(m_DirectPreviewShader);
                m_PreviewFilterTextureRectangle.setTextureFlipX(false);
            }
			else
			{
				m_PreviewFilterTextureRectangle.setFragmentShader(m_RSPreviewShader);
				// XOR: for example, a mirrored front frame with the flip flag set gives no flip.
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
        // OPENGL_IF_NEEDED falls back to direct output, OPENGL_EXCEPT_RECORDING follows the camera
        // mode, and any other policy keeps its mode.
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
			// Posted when called off the component thread, so the counter changes only there.
			invokeAsync(needAni ? m_BeginChangePreviewSrcRectRunnable : m_BeginChangePreviewSrcRectNoAniRunnable);
		}

		LOG.V(TAG, "restorePreviewSourceRect() - Handle : ", handle);
		// Runs at once on the GL thread unless a frame is being drawn; otherwise it is queued to
		// run after the frame.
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
		// Only removing the newest handle changes the rectangle. For example, with a stack A, B,
		// C, closing B keeps C active and closing C makes B active.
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
			// The animation follows the removed handle's own flags, not the close flags.
			boolean hasAni = ((((PreviewSourceRectHandle)handle).flags & 2) == 0);
			if (index == 0)
			{
				// Restore to default source rectangle
				LOG.V(TAG, "restorePreviewSourceRectInternal() - Restore to default source rectangle");
				// With no handle left, the full frame is restored.
				this.setPreviewBrushSourceRect(0.0f, 0.0f, 1.0f, 1.0f);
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
		// True when any RS filter exists, or when a postview was received while either reviewing
		// or before the first live frame.
		boolean hasRSPreviewFilter = !((!m_IsReviewing && m_IsFirstPreviewFrameReceived) || !m_IsPostviewReceived)
				  									  || !this.m_YuvPreviewFilterHandles.isEmpty()
													  || !this.m_RgbaPreviewFilterHandles.isEmpty();
		
		// Use shader
		if(hasGLPreviewFilter)
		{
			// A GL filter shader wins over the RS shader, which wins over the direct shader.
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
		// Mirroring is applied here only on the RS path without GL filters; with GL filters it is
		// applied when drawing into the filter frame buffer.
		if(this.m_IsMirroredPreview && hasRSPreviewFilter && !hasGLPreviewFilter)
			flipX = !flipX;
		this.m_PreviewRectangle.setTextureFlipX(flipX);
		this.m_PreviewRectangle.setTextureFlipY(flipY);
	}
	
	
	// Set preview brush source rectangle
	private void setPreviewBrushSourceRect(float left, float top, float right, float bottom)
	{
		// Flips top and bottom into texture space, where Y grows upward. For example, (0.1, 0.2,
		// 0.9, 0.8) becomes top 0.8 and bottom 0.2.
		top = 1 - top;
		bottom = 1 - bottom;
		if(this.m_PreviewRectangle != null)
			this.m_PreviewRectangle.setTextureSourceRect(left, top, right, bottom);
		// Kept even without a rectangle, so createPreviewGLResources can apply it later.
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
			// An invalid or null handle creates a new entry. A valid handle of this type is
			// updated in place and applied again only if it is the newest.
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
				// Returns null when the post fails, even for an existing handle whose fields were
				// already changed.
				handle1 = null;
			}
		}
		return handle1;
	}

    private void setPreviewSourceRectInternal(PreviewSourceRectHandle handle)
    {

        LOG.V(TAG, "setPreviewSourceRectInternal() - Handle : ", handle);
        LOG.V(TAG, "setPreviewSourceRectInternal() - Rect : (", handle.left, ", ", handle.top, ", ", handle.right, ", ", handle.bottom, ")");
        boolean requiresTransferWatermark;
        // An existing handle is applied only if it is the newest; a new one is always pushed and
        // applied.
        if (m_PreviewSourceRectHandles.contains(handle))
            requiresTransferWatermark = m_PreviewSourceRectHandles.isLastHandle(handle);
        else
        {
            m_PreviewSourceRectHandles.add(handle);
            requiresTransferWatermark = true;
        }
        if (requiresTransferWatermark)
        {
            setPreviewBrushSourceRect(handle.left, handle.top, handle.right, handle.bottom);
            // arg1 is 1 (animated) unless flag 2 is set
            sendMessage(this, 10060, (handle.flags & 2) == 0 ? 1 : 0, 0,
                            new float[]{handle.left, handle.top, handle.right, handle.bottom});
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <TValue> boolean setReadOnlyProperty(PropertyKey<TValue> key, TValue newValue)
    {
        // The texture property lives in m_PreviewTextureInUIThread, matching getProperty; an
        // identical value raises no change.
        if (key == PROPERTY_PREVIEW_TEXTURE)
        {
            TValue oldValue = (TValue) m_PreviewTextureInUIThread;
            if (newValue == oldValue)
                return false;
            m_PreviewTextureInUIThread =(ExternalOESTexture) newValue;
            notifyPropertyChanged((PropertyKey<TValue>) PROPERTY_PREVIEW_TEXTURE, oldValue, (TValue) m_PreviewTextureInUIThread);
            return true;
        }
        return super.setReadOnlyProperty(key, newValue);
    }

    private void setupPreviewFilter(boolean forceAdd)
    {
        // Inflating happens only once, because a ViewStub can be inflated only once.
        if (m_PreviewFilter != null)
            return;

        CameraStartMode camearStartMode = getCameraActivity().getStartMode();
        boolean shouldAddFilter;
        switch (camearStartMode)
        {
            case ContactsPhoto:
            case SquarePhoto:
                shouldAddFilter = true;
                break;
            default:
                if (forceAdd)
                    shouldAddFilter = false;
                else
                    return;
                break;
        }

        LOG.V(TAG, "setupPreviewFilter() - Inflate preview filter");
        // The draw listener routes every draw of the overlay view into onDrawPreviewFilter.
        m_PreviewFilter = ((ViewStub) getCameraActivity().findViewById(R.id.preview_filter_view)).inflate();
        ((LinearLayout) m_PreviewFilter).setOnDrawListener(new LinearLayout.OnDrawListener() {
            @Override
            public void onDraw(Canvas canvas) {
                GLViewFinder.this.onDrawPreviewFilter(canvas);
            }
        });
        if (shouldAddFilter) {
            View emptyArea = m_PreviewFilter.findViewById(R.id.preview_filter_empty_area);
            // The empty area is sized to the screen height along the layout's axis.
            if (UIRotation.SCREEN_ROTATION.isPortrait()) {
                // vertical orientation
                ((LinearLayout) m_PreviewFilter).setOrientation(LinearLayout.VERTICAL);
                ViewUtil.setHeight(emptyArea, DisplayDevice.SCREEN_HEIGHT);
            } else {
                // horizontal orientation
                ((LinearLayout) m_PreviewFilter).setOrientation(LinearLayout.HORIZONTAL);
                ViewUtil.setWidth(emptyArea, DisplayDevice.SCREEN_HEIGHT);
            }
        }
    }

    // Preview cover
    @Override
    public CloseableHandle showPreviewCover(int flags)
    {
        threadAccessCheck();
        if (!isRunningOrInitializing())
        {
            LOG.E(TAG, "showPreviewCover() - Component is not running");
            return null;
        }
        PreviewCoverHandle handle = new PreviewCoverHandle(flags);
        LOG.V(TAG, "showPreviewCover() - Create handle : ", handle, ", flags : ", flags);
        // Bit 1 marks a start-up cover, refused once the first frame is in and dropped when
        // preview starts.
        if ((flags & 1) != 0 && getCameraActivity().isFirstPreviewFrameReceived.getValue() == true)
        {
            LOG.V(TAG, "showPreviewCover() - Preview is already started");
            return null;
        }
        m_PreviewCoverHandles.add(handle);
        // Only the first handle starts the cover; more handles just keep it up.
        if (m_PreviewCoverHandles.size() == 1)
            showPreviewCoverInternal(true);
        return handle;
    }
    private boolean showPreviewCoverInternal(boolean forceShow)
    {
        boolean shouldStartAnimation;
        // forceShow restarts from Waiting even while a fade is running; otherwise an active state
        // is kept and false is returned.
        if (!forceShow && m_PreviewCoverAnimationState != AnimationState.None)
            shouldStartAnimation = false;
        else
            shouldStartAnimation = true;
        if (!shouldStartAnimation)
            return false;
        LOG.V(TAG, "startRatioChangeAnimation() - Start animation");
        m_PreviewCoverAnimationState = AnimationState.Waiting;
        invalidateOverlay();

        // Shows the GL cover rectangle on the GL thread to match the overlay state.
        m_OpenGLContext.runInGLThread(m_ShowGLPreviewCoverRunnable, 0);

        setReadOnlyProperty(PROPERTY_IS_PREVIEW_COVER_VISIBLE, true);
        return true;
    }

    public CloseableHandle showPreviewFlipAnimation(int flags)
    {
        threadAccessCheck();
        if (!isRunningOrInitializing())
        {
            LOG.E(TAG, "showPreviewFlipAnimation() - Component is not running");
            return null;
        }
        // Adds a cover handle without starting any cover drawing; it only keeps
        // hidePreviewCoverInternal from running until the handle is closed.
        PreviewCoverHandle handle = new PreviewCoverHandle(flags);
        LOG.V(TAG, "showPreviewFlipAnimation() - Create handle : ", handle, ", flags : ", flags);
        if ((flags & 1) != 0 && getCameraActivity().isFirstPreviewFrameReceived.getValue() == true)
        {
            LOG.V(TAG, "showPreviewFlipAnimation() - Preview is already started");
            return null;
        }
        m_PreviewCoverHandles.add(handle);
        return handle;
    }

    private void startRenderingDefaultSurface()
    {
        // Each handle is taken only if not already valid, so repeated calls do nothing extra; a
        // pending delayed stop is cancelled.
        if (!CloseableHandle.isValid(m_DefaultSurfaceRendererHandle))
            m_DefaultSurfaceRendererHandle = m_OpenGLContext.addDefaultSurfaceRenderer(m_DefaultSurfaceRenderer, 0);
        if (!CloseableHandle.isValid(m_ReqRenderingDefaultSurfaceHandle))
            m_ReqRenderingDefaultSurfaceHandle = m_OpenGLContext.requestRenderingDefaultSurface(0);
        removeMessages(10035);
    }

    private void startReviewInGLThread()
    {
        // Copies the postview into m_PreviewBuffer and converts it with waitForUpdating true, so
        // the texture holds the postview before the next draw.
        if (!m_IsReviewing)
        {
            LOG.V(TAG, "startReviewInGLThread()");

            synchronized (m_PreviewBufferLock)
            {
                if (!m_IsPostviewReceived)
                {
                    LOG.W(TAG, "startReviewInGLThread() - No postview received yet");
                    return;
                }
                // Reallocates when the sizes differ, so the buffer always matches the postview
                // size.
                if (m_PreviewBuffer == null || !m_PostviewBufferSize.equals(m_PreviewBufferSize))
                    m_PreviewBuffer = m_PostviewBuffer.clone();
                else System.arraycopy(m_PostviewBuffer, 0, m_PreviewBuffer, 0, m_PostviewBuffer.length);
                m_PreviewBufferSize.width = m_PostviewBufferSize.width;
                m_PreviewBufferSize.height = m_PostviewBufferSize.height;
                m_IsMirroredPreview = getCameraType().isFrontCamera();
            }

            m_IsReviewing = true;
            yuvPreviewFrameToTexture(true, true);

        }
    }

    private void startWaitingForFirstPreviewFrame()
    {
        LOG.V(TAG, "startWaitingForFirstPreviewFrame()");
        // The reset runs on the GL thread, where the render loop reads those flags.
        m_OpenGLContext.runInGLThread(m_WaitingForFirstPreviewFrameRunnable, 0);
    }

    private void startRatioChangeAnimation(boolean immediately)
    {
        // Preview cover, hidden again after 3 seconds
        if (showPreviewCoverInternal(immediately))
            sendMessage(this, 10041, (long)3000, true);
    }

    private void stopRenderingDefaultSurface()
    {
        // Both handles are closed, and the fields receive what close returns.
        m_ReqRenderingDefaultSurfaceHandle = CloseableHandle.close(m_ReqRenderingDefaultSurfaceHandle);
        m_DefaultSurfaceRendererHandle = CloseableHandle.close(m_DefaultSurfaceRendererHandle);
    }

    private void stopReviewInGLThread()
    {
        LOG.V(TAG, "stopReviewInGLThread()");
        // Picks the shader again, so the direct shader takes over once no RS condition holds.
        m_IsReviewing = false;
        selectPreviewShader();
    }

    private void updatePreviewBounds(Rect newPreviewBounds, UIRotation orientation)
    {
        if (m_PreviewRectangle == null)
            return;
        UIRotation screenOrientation = UIRotation.SCREEN_ROTATION;
        if (newPreviewBounds != null) {

            float left = newPreviewBounds.left;
            float top = newPreviewBounds.top;
            float newright = newPreviewBounds.right;
            float newbottom = newPreviewBounds.bottom;
            // Bounds from a surface of the other orientation are transposed. For example,
            // Rect(100, 0, 1100, 800) becomes left 0, top 100, right 800, bottom 1100.
            if (screenOrientation.isPortrait() != orientation.isPortrait()) {
                float temp = left;
                left = top;
                top = temp;
                newright = left + newPreviewBounds.height();
                newbottom = top + newPreviewBounds.width();
            }
            // requested orientation 1: portrait
            if (getCameraActivity().getRequestedOrientation() == 1) {
                // With requested orientation 1 the rectangle is rotated 90 degrees about its
                // center, so its bounds are widened by half the height-width difference to land
                // right after rotation. For example, 1080 wide and 1440 tall gives an offset of
                // 180.
                int offset = (newPreviewBounds.height() - newPreviewBounds.width()) / 2;
                m_PreviewRectangle.setBounds(left - offset, top + offset, newright + offset, newbottom - offset);
            } else {
                m_PreviewRectangle.setBounds(left, top, newright, newbottom);
            }
        } else {
            LOG.W(TAG, "updatePreviewBounds() - No preview bounds");
        }
        if (newPreviewBounds != null && getCameraActivity().getRequestedOrientation() == 1) {
            m_PreviewRectangle.setRotationCenter(newPreviewBounds.centerX(), newPreviewBounds.centerY(), 0);
            m_PreviewRectangle.setRotationZ(90);

        }
    }

    private void updateViewfinderBounds(Size newPreviewSize)
    {

        // The screen size is swapped for portrait.
        ScreenResolution screenResolution = ScreenResolution.CURRENT;
        Size screenSize;
        if (UIRotation.SCREEN_ROTATION.isPortrait())
            screenSize = new Size(screenResolution.actualHeight, screenResolution.actualWidth);
        else
            screenSize = new Size(screenResolution.actualWidth, screenResolution.actualHeight);
        Size previewSize = null;
        if (newPreviewSize == null) {
            Property<Size> size = getCameraThread().previewSize;
            if (size != null) previewSize = size.getValue();
        } else {
            previewSize = newPreviewSize;
        }
        LOG.V(TAG, "@updateViewfinderBounds() " + previewSize + "," + newPreviewSize);

        Rect previewBounds = new Rect();
        // Receives newPreviewSize, possibly null, and falls back to the camera thread's size
        // itself.
        calculatePreviewBounds(true, newPreviewSize, screenSize, UIRotation.SCREEN_ROTATION, previewBounds);
        // A change in published bounds lengthens the next cover timeout to 3000 ms.
        if (getProperty(PROPERTY_PREVIEW_BOUNDS) != null && !getProperty(PROPERTY_PREVIEW_BOUNDS).equals(previewBounds))
            m_IsPreviewBoundChanged = true;


        setReadOnlyProperty(PROPERTY_PREVIEW_BOUNDS, previewBounds);

        if (getCameraActivity().getRequestedOrientation() == 1) {
            m_TextureViewRotateDegree = 0;
        } else {
            m_TextureViewRotateDegree = -90;
        }
        final Size size = previewSize;
        // The GL-thread copy recomputes the default surface's bounds with its real size and stores
        // the preview size used for filter buffers.
        m_OpenGLContext.runInGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                calculatePreviewBounds(true, size, m_DefaultRenderingSurfaceHandle.surfaceSize, m_DefaultRenderingSurfaceHandle.rotation, m_DefaultRenderingSurfaceHandle.previewBounds);
                if(size != null)
                {
                    m_PreviewSizeInGLThread.width = size.width;
                    m_PreviewSizeInGLThread.height = size.height;
                }
                else
                {
                    m_PreviewSizeInGLThread.width = 0;
                    m_PreviewSizeInGLThread.height = 0;
                }

                for (int i = m_AttachedSurfaceHandles.size() - 1; i >= 0; --i)
                {
                    RenderingSurfaceHandle renderingSurfaceHandle  = m_AttachedSurfaceHandles.get(i);
                    renderingSurfaceHandle.previewBounds.setEmpty();  // reset the preview bounds of the attached surface
                }
            }
        }, 0);

        // The SurfaceView buffer is sized to the preview, then its margins place it over the
        // bounds.
        if (m_DirectOutputSurfaceView != null) {
            setSurfaceViewBufferSize(previewSize);
            if (FeatureConfig.allowSystemRotate()) {
                try {
                    if (previewSize == null) {
                        LOG.E(TAG, "updateViewfinderBounds() actualPreviewSize is null. Ignore");
                    }
                    else {
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) m_DirectOutputSurfaceView.getLayoutParams();
                        if (layoutParams == null) {
                            LOG.E(TAG, "updateViewfinderBounds() layoutParams is null");
                        } else {
                            layoutParams.width = ViewGroup.MarginLayoutParams.MATCH_PARENT;
                            layoutParams.height = ViewGroup.MarginLayoutParams.MATCH_PARENT;

                            // With system rotation the margins are mapped onto the rotated layout.
                            layoutParams.leftMargin = screenSize.height - previewBounds.bottom;
                            layoutParams.topMargin = previewBounds.left;
                            layoutParams.rightMargin = previewBounds.top;
                            layoutParams.bottomMargin = screenSize.width - previewBounds.right;
                            m_DirectOutputSurfaceView.requestLayout();
                        }
                    }
                } catch (Exception err) {
                    LOG.E(TAG, "updateViewfinderBounds() Update layout params Exception:", err);
                }
            }
            else {
                // Resize the surface, so that it can display the preview on the center and crop redundant area
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) m_DirectOutputSurfaceView.getLayoutParams();
                layoutParams.width = ViewGroup.MarginLayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.MarginLayoutParams.MATCH_PARENT;

                // For example, screen 1920x1080 and bounds (0, 0, 1440, 1080) give margins left 0,
                // top 0, right 480, bottom 0.
                layoutParams.leftMargin = previewBounds.left;
                layoutParams.topMargin = previewBounds.top;
                layoutParams.rightMargin = screenSize.width - previewBounds.right;
                layoutParams.bottomMargin = screenSize.height - previewBounds.bottom;
                m_DirectOutputSurfaceView.requestLayout();

                setupTextureViewLayout(previewBounds, previewSize, screenSize, m_TextureViewRotateDegree);
            }
        } else if (m_DirectOutputTextureView !=  null && PREVIEW_RENDERING_POLICY.equals(PreviewRenderingPolicy.OPENGL)) {
            // Under OPENGL there is no SurfaceView, so only the TextureView is laid out.
            setupTextureViewLayout(previewBounds, previewSize, screenSize, m_TextureViewRotateDegree);
        }
        if (m_PreviewFilter != null) {
            LOG.V(TAG, "updateViewfinderBounds() setup m_PreviewFilter");
            int filterlen;
            if (UIRotation.SCREEN_ROTATION.isPortrait()) {
                filterlen = previewBounds.height() ;
            } else {
                filterlen = previewBounds.width() ;
            }
            int cutlen = 0;

            if (previewSize != null) {
                AspectRatio aspectRatio = AspectRatio.getAspectRatio(previewSize.width, previewSize.height);
                // cutlen is the screen width left after the preview and its paddings. For example,
                // screen 1920, filter length 1440 and padding 100 give 1920 - 1440 - 200 = 280; a
                // navigation bar adds its height.
                if (aspectRatio == AspectRatio.Ratio_4x3 && m4x3PreviewPaddingLeft != 0)
                    cutlen = DisplayDevice.SCREEN_WIDTH - filterlen - (m4x3PreviewPaddingLeft * 2);
                else if (aspectRatio == AspectRatio.Ratio_1x1 && m1x1PreviewPaddingLeft != 0)
                    cutlen = DisplayDevice.SCREEN_WIDTH - filterlen - (m1x1PreviewPaddingLeft * 2);
                else if (ScreenResolution.CURRENT.aspectRatio == AspectRatio.Ratio_18x9)
                    cutlen = DisplayDevice.SCREEN_WIDTH - filterlen - (m16x9PreviewPaddingLeft * 2);
                else
                cutlen = DisplayDevice.SCREEN_WIDTH - filterlen;
                if(ScreenResolution.CURRENT.hasNavigationBar)cutlen+=ScreenResolution.CURRENT.navigationBarHeight;
            }
            View viewcut = m_PreviewFilter.findViewById(R.id.preview_filter_empty_area_cut);
            if (viewcut != null) {

                if (UIRotation.SCREEN_ROTATION.isPortrait())
                    ViewUtil.setHeight(viewcut, cutlen);
                else
                    ViewUtil.setWidth(viewcut, cutlen);
            }
            // Redraws the overlay with the new empty-area size.
            m_PreviewFilter.invalidate();
        }
    }

	// Private methods
	@SuppressWarnings("deprecation")
	private void yuvPreviewFrameToTexture(boolean preferRsYuvConverter, boolean waitForUpdating) {
		// check whether we have filter to apply to source image
		if (!m_IsReviewing && m_YuvPreviewFilterHandles.isEmpty() && m_RgbaPreviewFilterHandles.isEmpty()) {
			// There is nothing to convert unless reviewing or an RS filter exists.
			LOG.W(TAG, "yuvPreviewFrameToTexture() - No RS preview filter");
			return;
		}

		// create RS related objects
		if (m_RenderScript == null)
			m_RenderScript = RenderScript.create(getCameraActivity());
		// The builders and script are created against whatever RenderScript instance is current.
		if (m_YuvTypeBuilder == null)
			m_YuvTypeBuilder = new Type.Builder(m_RenderScript, Element.U8(m_RenderScript));
		if (m_RgbaTypeBuilder == null)
			m_RgbaTypeBuilder = new Type.Builder(m_RenderScript, Element.U8_4(m_RenderScript));
		if (m_YuvPreviewConversionScript == null)
			m_YuvPreviewConversionScript = ScriptIntrinsicYuvToRGB.create(m_RenderScript, Element.U8_4(m_RenderScript));

		// check whether we have valid source
		Size previewSize = new Size();
		// The buffer is read and copied while holding the lock, so onPreviewCallback cannot resize
		// it mid-copy.
		synchronized (m_PreviewBufferLock) {
			if (m_PreviewBuffer == null || m_PreviewBufferSize.isEmpty())
				return;
			previewSize = new Size(m_PreviewBufferSize);
			if (!prepareYuvPreviewFilterAllocations(previewSize))
				return;
				m_FirstYuvPreviewFilterAllocation.copyFrom(m_PreviewBuffer);
		}

		// run YUV version preview filters
		applyYuvPreviewFilters(previewSize);
		if (!prepareRgbaPreviewFilterAllocations(previewSize)) {
			return;
		}
		// non-RS path (YUV -> JPEG -> RGBA)
		if (!preferRsYuvConverter && m_YuvPreviewFilterHandles.isEmpty()) {
			// JPEG path: NV21 bytes are compressed, decoded to ARGB_8888 and copied into the first
			// RGBA allocation.
			Allocation inputTypeAllocation = m_YuvPreviewFilterHandles.isEmpty() ? m_FirstYuvPreviewFilterAllocation
					: m_YuvPreviewFilterHandles.getLast().output;
			byte[] yuvByteArray = new byte[inputTypeAllocation.getType().getX()];
			inputTypeAllocation.copyTo(yuvByteArray);
			YuvImage image = new YuvImage(yuvByteArray, ImageFormat.NV21, previewSize.width, previewSize.height, null);
			ByteArrayOutputStream os = new ByteArrayOutputStream(previewSize.width
				* previewSize.height * 2);
			byte[] imageByteArray;
			try {
				image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, os);
			} finally {
				imageByteArray = os.toByteArray();
				FileUtility.closeSilently(os);
			}
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inPreferQualityOverSpeed = true;
			option.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = null;
			try {
				// 4 bytes per pixel.
				byte[] rgbaByteArray = new byte[previewSize.width * previewSize.height * 4];
				bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length, option);
				bitmap.copyPixelsToBuffer(ByteBuffer.wrap(rgbaByteArray));
				m_FirstRgbaPreviewFilterAllocation.copyFrom(rgbaByteArray);
			} finally {
				if (bitmap != null)
					bitmap.recycle();
			}
		}
		// RS path
		else {
			// The converter reads the input set in prepareYuvPreviewFilterAllocations.
			m_YuvPreviewConversionScript.forEach(m_FirstRgbaPreviewFilterAllocation);
		}
		// run RGBA version preview filters
		Allocation outputAllocation = applyRgbaPreviewFilters();
		
		// output to texture
		if (m_RSPreviewOutputTexture != null) {
			// The timestamp taken before sending lets the loop detect when the new buffer reaches
			// the texture.
			long timestamp = m_RSPreviewOutputTexture.getTimestamp();
			outputAllocation.ioSend();
			m_RSPreviewOutputTexture.refresh();
			// wait for texture updated
			if (waitForUpdating) {
				LOG.V(TAG, "yuvPreviewFrameToTexture() - Waiting for texture update [start]");
				// Busy-waits with Thread.yield until the timestamp changes.
				while (m_RSPreviewOutputTexture.getTimestamp() == timestamp) {
					Thread.yield();
					m_RSPreviewOutputTexture.refresh();
				}
				LOG.V(TAG, "yuvPreviewFrameToTexture() - Waiting for texture update [end]");
			}
			// Picks the shader again, since the RS conditions may have changed.
			selectPreviewShader();
		}
	}

	void createPreviewCoverTextPaintResource() {
		final HTCCamera activity = getCameraActivity();
		mCaptureModeNameTextView = (TextView)activity.findViewById(R.id.capture_mode_name_text_view);
		mDefaultTextAlpha = Color.alpha(getColor(R.color.preview_cover_mode_name_alpha));
	}

	void updatePreviewCoverTextViewAlpha(int alpha) {
		// Maps alpha from 0-255 to 0-1.
		mCaptureModeNameTextView.setAlpha(alpha / 255f);
	}

	// Get preview bounds on screen
	public Rect getViewFinderBounds() {
		// Latest bounds from calculatePreviewBounds, for any surface; null before the first valid
		// calculation.
		return m_PreviewBounds;
	}

	private void setupTextureViewLayout(Rect scaledBound, final Size previewSizeHal, Size fullscreenSize, float previewRotate) {
		if (FeatureConfig.isEnabledCameraAPI2ForProMode() && m_DirectOutputTextureView != null) {
			
			final ViewGroup.MarginLayoutParams layoutParamsTextureView = (ViewGroup.MarginLayoutParams)m_DirectOutputTextureView.getLayoutParams();

			layoutParamsTextureView.width = ViewGroup.MarginLayoutParams.MATCH_PARENT;
			layoutParamsTextureView.height = ViewGroup.MarginLayoutParams.MATCH_PARENT;
			layoutParamsTextureView.leftMargin = scaledBound.left;
			layoutParamsTextureView.topMargin = scaledBound.top;
			layoutParamsTextureView.rightMargin = fullscreenSize.width - scaledBound.right;
			layoutParamsTextureView.bottomMargin = fullscreenSize.height - scaledBound.bottom;

			
			if (previewSizeHal != null) {
				int windowWidth = scaledBound.width();
				int windowHeight = scaledBound.height();
				Size previewSize = new Size(previewSizeHal.width, previewSizeHal.height);
				RectF win = new RectF(0, 0, windowWidth, windowHeight);
				// Width and height are swapped because the camera frame is landscape.
				RectF preview = new RectF(0, 0, previewSize.height, previewSize.width);
				float winCenterX = win.centerX();
				float winCenterY = win.centerY();
				preview.offset(winCenterX - preview.centerX(), winCenterY - preview.centerY());
				Matrix matrix = new Matrix();

				// Takes the larger scale, so the preview fills the window and the overflow is
				// cropped.
				float ratio = Math.max((float) windowHeight / previewSize.height, (float) windowWidth / previewSize.width);
				if (UIRotation.SCREEN_ROTATION.isPortrait()) {
					ratio = Math.max((float) windowHeight / previewSize.width, (float) windowWidth / previewSize.height);
				}
				// Maps the window onto the preview-shaped rectangle, scales up by the ratio, then
				// rotates by previewRotate around the center.
				matrix.setRectToRect(win, preview, Matrix.ScaleToFit.FILL);
				matrix.postScale(ratio, ratio, winCenterX, winCenterY);

				matrix.postRotate(previewRotate, winCenterX, winCenterY);
				

				m_DirectOutputTextureView.setTransform(matrix);
				m_DirectOutputTextureView.requestLayout();
			}

		}
	}

	public void setSurfaceHolderListener(SurfaceHolderListener listener) {
		// A null listener stops the forwarding from the holder callbacks.
		m_SurfaceHolderListener = listener;
	}

	// Get surface view buffer size
	public Size getSurfaceViewSize() {
		return m_SurfaceViewSize;
	}
	
	private void setSurfaceViewBufferSize(Size bufferSize) {
		if (m_DirectOutputSurfaceView != null && bufferSize != null) {
			// setFixedSize makes the SurfaceView buffer match the camera preview size whatever the
			// view's size; a null size leaves it unchanged.
			m_DirectOutputSurfaceView.getHolder().setFixedSize(bufferSize.width, bufferSize.height);
			LOG.V(TAG, String.format("setSurfaceViewBufferSize() - width: %d, height: %d", bufferSize.width,
					bufferSize.height));
		}
	}
}
