package com.htc.camera2.viewfinder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraStartMode;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HandleList;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.filter.ICameraPreviewFilterManager;
import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.gl.Rectangle;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import com.htc.camera2.widget.LinearLayout;
import java.util.ArrayList;

final class GLViewFinder extends CameraComponent implements ICameraPreviewFilterManager, ICameraPreviewOverlay, IOpenGLViewfinder, ISurfaceHolderViewfinder {

    private enum AnimationState {
        None,
        Waiting,
        FadingIn,
        FadingOut
    }

    /**
     * Read once when the class loads, so the rendering policy never changes while the process
     * runs.
     */
    private static final PreviewRenderingPolicy PREVIEW_RENDERING_POLICY = FeatureTable.current().getEnum(FeatureTable.CAMERA_PREVIEW_RENDERING_POLICY, PreviewRenderingPolicy.class, FeatureTable.DefaultValues.CAMERA_PREVIEW_RENDERING_POLICY);

    private CloseableHandle m_DefaultSurfaceRendererHandle;
    private SurfaceView m_DirectOutputSurfaceView;
    private TextureView m_DirectOutputTextureView;
    private volatile boolean m_IsMirroredPreview;
    private volatile boolean m_IsPostviewReceived;
    private boolean m_IsReviewing;
    private byte[] m_PostviewBuffer;
    private volatile byte[] m_PreviewBuffer;

    private final Size m_PostviewBufferSize = new Size();
    private View m_PreviewFilter;

    private ExternalOESTexture m_PreviewTextureInUIThread;
    IOpenGLContext m_OpenGLContext;
    // Preview rectangle
    private Rectangle m_PreviewRectangle;
    private int m16x9PreviewPaddingLeft;
    private int m4x3PreviewPaddingLeft;
    private int m1x1PreviewPaddingLeft;

    private float m_TextureViewRotateDegree;

    private boolean m_IsPreviewBoundChanged = false;
    // Preview cover
    private volatile AnimationState m_PreviewCoverAnimationState = AnimationState.None;

    private CloseableHandle m_ReqRenderingDefaultSurfaceHandle;
    private final Size m_PreviewSizeInGLThread;

    private final ArrayList<PreviewCoverHandle> m_PreviewCoverHandles = new ArrayList<>();
    private final HandleList<RenderingSurfaceHandle> m_AttachedSurfaceHandles = new HandleList<>();
    /**
     * The default surface has no Surface of its own and always uses the screen rotation.
     */
    private final RenderingSurfaceHandle m_DefaultRenderingSurfaceHandle = new RenderingSurfaceHandle(null, UIRotation.SCREEN_ROTATION);
    private final HandleList<PreviewSourceRectHandle> m_PreviewSourceRectHandles;
    private final Runnable m_WaitingForFirstPreviewFrameRunnable;
    private final Object m_PreviewBufferLock;
    private final Size m_PreviewBufferSize;
    private final Runnable m_ShowGLPreviewCoverRunnable;

    /**
     * Closing this handle detaches its surface from rendering.
     */
    private final class RenderingSurfaceHandle extends CloseableHandle
    {
        public DrawingContext drawingContext;
        public CloseableHandle eglSurfaceHandle;
        public boolean hasError;
        public final float[] mvpMatrix = new float[16];
        public final Rect previewBounds = new Rect();
        public final Size surfaceSize = new Size();
        public final UIRotation rotation;
        public final Surface surface;

        public RenderingSurfaceHandle(Surface surface, UIRotation rotation)
        {
            super("AttachedSurface");
            this.rotation = rotation;
            this.surface = surface;
        }

        @Override
        protected void onClose(int flags)
        {
            GLViewFinder.this.detachRenderingSurface(this, flags);
        }
    }

    /**
     * The fields are left mutable so a handle already in the list can have its rectangle changed
     * and be applied again.
     */
    public final class PreviewSourceRectHandle extends CloseableHandle
    {
        public float bottom;
        public float left;
        public float right;
        public float top;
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

        @Override
        protected void onClose(int flags)
        {
            GLViewFinder.this.restorePreviewSourceRect(this, flags);
        }
    }

    /**
     * Closing this handle releases its hold on the preview cover.
     */
    private final class PreviewCoverHandle extends CloseableHandle
    {
        public final int flags;

        public PreviewCoverHandle(int flags)
        {
            super("PreviewCover");
            this.flags = flags;
        }

        @Override
        protected void onClose(int flags)
        {
            GLViewFinder.this.hidePreviewCover(this);
        }
    }

    private void setPreviewSourceRectInternal(PreviewSourceRectHandle handle)
    {

        LOG.V(TAG, "setPreviewSourceRectInternal() - Handle : ", handle);
        LOG.V(TAG, "setPreviewSourceRectInternal() - Rect : (", handle.left, ", ", handle.top, ", ", handle.right, ", ", handle.bottom, ")");
        boolean requiresTransferWatermark;
        // Only the most recently added handle's rectangle is in effect. Re-applying an older
        // handle that is still in the list stores nothing new and sends nothing, while a new
        // handle always becomes the active one.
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

    /**
     * Only PROPERTY_PREVIEW_TEXTURE is handled here. It is compared by reference, so setting the
     * same texture instance again returns false and fires no change notification.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected <TValue> boolean setReadOnlyProperty(PropertyKey<TValue> key, TValue newValue)
    {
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
        if (m_PreviewFilter != null)
            return;

        // Outside ContactsPhoto and SquarePhoto the filter is inflated only when forceAdd is true,
        // and then without sizing the empty area.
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
        m_PreviewFilter = ((ViewStub) getCameraActivity().findViewById(R.id.preview_filter_view)).inflate();
        ((LinearLayout) m_PreviewFilter).setOnDrawListener(new LinearLayout.OnDrawListener() {
            @Override
            public void onDraw(Canvas canvas) {
                GLViewFinder.this.onDrawPreviewFilter(canvas);
            }
        });
        if (shouldAddFilter) {
            View vewframe2 = m_PreviewFilter.findViewById(R.id.preview_filter_empty_area);
            // The empty area spans SCREEN_HEIGHT along whichever axis the layout runs: height in
            // portrait, width in landscape.
            if (UIRotation.SCREEN_ROTATION.isPortrait()) {
                // vertical orientation
                ((LinearLayout) m_PreviewFilter).setOrientation(1);
                ViewUtil.setHeight(vewframe2, DisplayDevice.SCREEN_HEIGHT);
            } else {
                // horizontal orientation
                ((LinearLayout) m_PreviewFilter).setOrientation(0);
                ViewUtil.setWidth(vewframe2, DisplayDevice.SCREEN_HEIGHT);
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
        // Flag bit 1 means "only cover until the first frame". If preview is already running, null
        // is returned and the handle is never added to the list.
        if ((flags & 1) != 0 && getCameraActivity().isFirstPreviewFrameReceived.getValue() == true)
        {
            LOG.V(TAG, "showPreviewCover() - Preview is already started");
            return null;
        }
        m_PreviewCoverHandles.add(handle);
        // The list works as a reference count. Only the first outstanding handle starts the cover,
        // and later ones just keep it alive.
        if (m_PreviewCoverHandles.size() == 1)
            showPreviewCoverInternal(true);
        return handle;
    }
    private boolean showPreviewCoverInternal(boolean forceShow)
    {
        boolean shouldStartAnimation;
        // forceShow restarts the cover even while an animation is in progress. Otherwise a new
        // cover starts only from None.
        if (!forceShow && m_PreviewCoverAnimationState != AnimationState.None)
            shouldStartAnimation = false;
        else
            shouldStartAnimation = true;
        if (!shouldStartAnimation)
            return false;
        LOG.V(TAG, "startRatioChangeAnimation() - Start animation");
        // The state is set to Waiting before the GL runnable is queued, so the GL thread sees
        // Waiting when it runs.
        m_PreviewCoverAnimationState = AnimationState.Waiting;
        invalidateOverlay();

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
        PreviewCoverHandle handle = new PreviewCoverHandle(flags);
        LOG.V(TAG, "showPreviewFlipAnimation() - Create handle : ", handle, ", flags : ", flags);
        if ((flags & 1) != 0 && getCameraActivity().isFirstPreviewFrameReceived.getValue() == true)
        {
            LOG.V(TAG, "showPreviewFlipAnimation() - Preview is already started");
            return null;
        }
        // This handle joins the same list as cover handles but never starts the cover, even when
        // it is the first one.
        m_PreviewCoverHandles.add(handle);
        return handle;
    }

    private void startRenderingDefaultSurface()
    {
        // Both handles are reused while still valid, so repeated calls don't register a second
        // renderer or request.
        if (!CloseableHandle.isValid(m_DefaultSurfaceRendererHandle))
            m_DefaultSurfaceRendererHandle = m_OpenGLContext.addDefaultSurfaceRenderer(m_DefaultSurfaceRenderer, 0);
        if (!CloseableHandle.isValid(m_ReqRenderingDefaultSurfaceHandle))
            m_ReqRenderingDefaultSurfaceHandle = m_OpenGLContext.requestRenderingDefaultSurface(0);
        // Pending 10035 messages are removed so a queued one cannot act after rendering has just
        // been started.
        removeMessages(10035);
    }

    private void startReviewInGLThread()
    {
        // Re-entering review while already reviewing does nothing, and without a postview the
        // method returns before review begins.
        if (!m_IsReviewing)
        {
            LOG.V(TAG, "startReviewInGLThread()");

            // The preview buffer and its size are shared with other threads, so the swap into the
            // postview image happens under m_PreviewBufferLock.
            synchronized (m_PreviewBufferLock)
            {
                if (!m_IsPostviewReceived)
                {
                    LOG.W(TAG, "startReviewInGLThread() - No postview received yet");
                    return;
                }
                // The existing array is reused when the sizes match; otherwise it is replaced with
                // a fresh clone of the postview.
                if (m_PreviewBuffer == null || !m_PostviewBufferSize.equals(m_PreviewBufferSize))
                    m_PreviewBuffer = m_PostviewBuffer.clone();
                else System.arraycopy(m_PostviewBuffer, 0, m_PreviewBuffer, 0, m_PostviewBuffer.length);
                m_PreviewBufferSize.width = m_PostviewBufferSize.width;
                m_PreviewBufferSize.height = m_PostviewBufferSize.height;
                // Mirroring follows the current camera, so a front-camera postview is shown
                // mirrored like live preview.
                m_IsMirroredPreview = getCameraType().isFrontCamera();
            }

            m_IsReviewing = true;
            yuvPreviewFrameToTexture(true, true);

        }
    }

    private void startWaitingForFirstPreviewFrame()
    {
        LOG.V(TAG, "startWaitingForFirstPreviewFrame()");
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
        m_ReqRenderingDefaultSurfaceHandle = CloseableHandle.close(m_ReqRenderingDefaultSurfaceHandle);
        m_DefaultSurfaceRendererHandle = CloseableHandle.close(m_DefaultSurfaceRendererHandle);
    }

    private void stopReviewInGLThread()
    {
        LOG.V(TAG, "stopReviewInGLThread()");
        m_IsReviewing = false;
        // Leaving review re-selects the preview shader so frames render from the live preview
        // again.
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
            // When the bounds were given in the other orientation, left/top are swapped and
            // width/height exchanged. For example, (10,20,110,220) becomes (20,10,220,110).
            if (screenOrientation.isPortrait() != orientation.isPortrait()) {
                float temp = left;
                left = top;
                top = temp;
                newright = left + newPreviewBounds.height();
                newbottom = top + newPreviewBounds.width();
            }
            // requested orientation 1: portrait
            if (getCameraActivity().getRequestedOrientation() == 1) {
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

        ScreenResolution screenResolution = ScreenResolution.CURRENT;
        Size screenSize;
        if (UIRotation.SCREEN_ROTATION.isPortrait())
            screenSize = new Size(screenResolution.actualHeight, screenResolution.actualWidth);
        else
            screenSize = new Size(screenResolution.actualWidth, screenResolution.actualHeight);
        Size previewSize = null;
        // A null argument falls back to the camera thread's current preview size, which may itself
        // be absent.
        if (newPreviewSize == null) {
            Property<Size> size = getCameraThread().previewSize;
            if (size != null) previewSize = size.getValue();
        } else {
            previewSize = newPreviewSize;
        }
        LOG.V(TAG, "@updateViewfinderBounds() " + previewSize + "," + newPreviewSize);

        Rect previewBounds = new Rect();
        calculatePreviewBounds(true, newPreviewSize, screenSize, UIRotation.SCREEN_ROTATION, previewBounds);
        // Only a change from already published bounds counts; the first assignment does not set
        // the flag.
        if (getProperty(PROPERTY_PREVIEW_BOUNDS) != null && !getProperty(PROPERTY_PREVIEW_BOUNDS).equals(previewBounds))
            m_IsPreviewBoundChanged = true;


        setReadOnlyProperty(PROPERTY_PREVIEW_BOUNDS, previewBounds);

        if (getCameraActivity().getRequestedOrientation() == 1) {
            m_TextureViewRotateDegree = 0;
        } else {
            m_TextureViewRotateDegree = -90;
        }
        // Captured as a final local so the GL thread reads this call's size rather than a later
        // field value.
        final Size size = previewSize;
        m_OpenGLContext.runInGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                calculatePreviewBounds(true, size, m_DefaultRenderingSurfaceHandle.surfaceSize, m_DefaultRenderingSurfaceHandle.rotation, m_DefaultRenderingSurfaceHandle.previewBounds);
                // A missing preview size is recorded as 0x0 in the GL thread.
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
                    // Attached surfaces drop their old bounds so none of them keeps a rectangle
                    // derived from the previous preview size.
                    renderingSurfaceHandle.previewBounds.setEmpty();  // reset the preview bounds of the attached surface
                }
            }
        }, 0);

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

                            // With system rotation, the margins are taken from the bounds turned
                            // by 90 degrees. For example, with screen 1920x1080 and bounds
                            // (0,0,1440,1080), the margins are left 0, top 0, right 0, bottom 480.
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

                // Each margin is the distance from the bounds to that screen edge. For example,
                // with screen 1920x1080 and bounds (240,0,1680,1080), the margins are 240, 0, 240,
                // 0.
                layoutParams.leftMargin = previewBounds.left;
                layoutParams.topMargin = previewBounds.top;
                layoutParams.rightMargin = screenSize.width - previewBounds.right;
                layoutParams.bottomMargin = screenSize.height - previewBounds.bottom;
                m_DirectOutputSurfaceView.requestLayout();

                setupTextureViewLayout(previewBounds, previewSize, screenSize, m_TextureViewRotateDegree);
            }
        } else if (m_DirectOutputTextureView !=  null && PREVIEW_RENDERING_POLICY.equals(PreviewRenderingPolicy.OPENGL)) {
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
            // The cut stays 0 when no preview size is known.
            int cutlen = 0;

            if (previewSize != null) {
                AspectRatio aspectRatio = AspectRatio.getAspectRatio(previewSize.width, previewSize.height);
                // The cut is the screen width left after the preview length and the padding on
                // both sides. For example, with width 1080, preview 810 and padding 45, the cut is
                // 1080-810-90 = 180. A navigation bar adds its height on top of that.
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

                // The cut runs along the same axis as the filter layout: height in portrait, width
                // in landscape.
                if (UIRotation.SCREEN_ROTATION.isPortrait())
                    ViewUtil.setHeight(viewcut, cutlen);
                else
                    ViewUtil.setWidth(viewcut, cutlen);
            }
            m_PreviewFilter.invalidate();
        }
    }
}
