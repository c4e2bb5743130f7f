/*
 * Drives a two-panel split photo: two camera shots sit side by side, divided by a split line whose
 * top and bottom ends can sit at different widths. Each taken shot is kept as a SplitPanelInfo
 * (bitmap, camera type, Primary or Secondary position). From the split ratios and m_CanvasBounds
 * the class derives the preview bounds, the preview source rectangle, and the GL vertices and
 * texture coordinates, and it animates panel moves in the viewfinder's rendering thread. Progress
 * is tracked in PROPERTY_CAPTURE_STATE and advanced by camera activity callbacks and by numbered
 * messages exchanged with SplitPhotoController. enter() must run first to link the controller and
 * register preview hooks; exit() closes them. The ratios, the grip rectangles (under m_GripLock)
 * and the GL model lists are shared between the UI thread and the rendering thread.
 */
package com.htc.camera2.splitcapture;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.DefaultPhotoFlashProvider;
import com.htc.camera2.FlashProvider;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICameraMenuUI;
import com.htc.camera2.IFlashController;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.StopWatch;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.actionscreen.CommonActionScreen;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.am;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.effect.EffectPanelUI;
import com.htc.camera2.event.KeyEventArgs;
import com.htc.camera2.gl.ColorFragmentShader;
import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.gl.Model;
import com.htc.camera2.gl.Point3D;
import com.htc.camera2.gl.Rectangle;
import com.htc.camera2.gl.Texture2D;
import com.htc.camera2.gl.TextureFragmentShader;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.menu.MenuItem;
import com.htc.camera2.menu.MenuListView;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangeHandler;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.IOpenGLViewfinder.PreviewBoundsCalculationParams;
import com.htc.camera2.ui.IOpenGLViewfinder.PreviewRenderingParams;
import com.htc.camera2.ui.IThumbnailImageButton;
import com.htc.camera2.ICaptureUIBlockManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * UI-thread half of split capture. State that the rendering thread reads (models, animation
 * arrays, visibility flags) is written through queued rendering events, so those writes are
 * ordered after events queued earlier.
 */
public class SplitPhotoUI extends ISplitPhotoController
{
    
    
    /**
     * Split photo controller information for a single panel. 
     */
    static private final class SplitPanelInfo
    {
        
        
        // Public fields
        public SplitPosition imagePosition;
        /**
         * Owned by this panel: it is recycled when addPostViewJpegData replaces it, and when
         * prepareNextCapture drops the panel for a retake.
         */
        public Bitmap jpegBitmap;
        /**
         * May be null. isMainCamera() then reports false, so findNextCameraType picks Main for the
         * next shot and the retake menu shows the front-camera label.
         */
        public CameraType cameraType;
        
        
        // Constructor
        public SplitPanelInfo(CameraType cameraType, SplitPosition position, Bitmap jpegBitmap)
        {
            this.cameraType = cameraType; 
            this.imagePosition = position;
            this.jpegBitmap = jpegBitmap;
        }
        
        
        // Check for main camera
        public boolean isMainCamera()
        {
            // The null guard makes a panel with an unknown camera type count as non-main, not
            // throw.
            return (this.cameraType != null && this.cameraType.isMainCamera());
        }
        
        
    }
    
    
    /**
     * Position of split panel.
     */
    static enum SplitPosition
    {
        
        
        /**
         * Primary (right) panel.
         */
        Primary,
        
        /**
         * Secondary (left) panel.
         */
        Secondary,
        
        
    }
    
    
    /**
     * Position of split line control.
     */
    static enum ControlPosition
    {
        
        
        /**
         * Bottom end of split line.
         */
        Bottom,
        
        /**
         * Center of split line.
         */
        Center,
        
        /**
         * Top end of split line.
         */
        Top,
        
        
    }
    
    
    /**
     * State of GL animation.
     */
    static enum AnimationState
    {

        
        /**
         * Prepare animation.
         */
        Preparing,
        
        /**
         * Animation prepared.
         */
        Prepared,
        
        /**
         * Start animation.
         */
        Start,

        /**
         * Draw models without animation.
         */
        Draw,

        /**
         * Draw animation once.
         */
        DrawOnce,

        /**
         * Stop animation.
         */
        Stop,
        
        /**
         * Do not draw animation.
         */
        NotDraw,
        

    }
    
    
    /**
     * Animation type.
     */
    static enum AnimationType
    {

        
        /**
         * No animation.
         */
        None,

        
        /**
         * Move primary image to right.
         */
        MoveToRight,

        /**
         * Move secondary image to left.
         */
        MoveToLeft,

        /**
         * Exchange primary and secondary images horizontally.
         */
        ExchangeLeftRight,
        

    }
    
    
    // Constants.
    static private final float SPLIT_GRIPPING_TOLERANT = (float)(ScreenResolution.CURRENT.actualHeight / 10);
    
    
    // Private fields
    private ICameraMenuUI m_CameraMenuUI;
    /**
     * Pixel rectangle of the aspect-stretched preview inside its container, set by
     * onCalculatePreviewBounds. Every geometry getter returns null while it is null, and
     * endTakingSplitPhoto clears it so the next bounds pass recomputes it.
     */
    private Rect m_CanvasBounds;
    /**
     * Set by message 10018 and cleared only by completeTakingPicture. A null value makes
     * completeTakingPicture a logged no-op.
     */
    private CaptureHandle m_CaptureHandle;
    private ICaptureUIBlockManager m_CaptureUIBlockManager;
    /**
     * Non-null while the capture UI is blocked. blockCaptureUI keeps the first handle, so repeated
     * calls do not stack blocks.
     */
    private Handle m_CaptureUIBlockHandle;
    /**
     * Rotation saved when the first shot starts. While it is non-null, lockRotation locks to it
     * instead of the current rotation, and HTCCameraActivatedHandler re-locks on activation.
     * endTakingSplitPhoto clears it.
     */
    private UIRotation m_CaptureRotation;
    private EffectPanelUI m_EffectPanelUI;
    /**
     * Kept so onCameraThreadRunning can call enter() again with the same flags after a failed
     * controller link.
     */
    private int m_EnterFlags;
    /**
     * Closed by exit() either at once or through self-message 10020. enter() removes a pending
     * 10020 so a quick re-enter keeps the handle open.
     */
    private CloseableHandle m_Force3DPreviewRenderingHandle;
    /**
     * Guards the renderer callbacks. Drawing and release return early until
     * onInitializePreviewRenderer has created the GL objects, and re-initialization is skipped.
     */
    private boolean m_IsPreviewRendererInitialized;
    /**
     * True after setupUI has inflated the layout once. Later setupUI calls only make the container
     * visible again, and exit() hides it only when this is set.
     */
    private boolean m_IsSetupUI;
    /**
     * Current rotation lock. lockRotation unlocks it before taking a new one, so at most one lock
     * is held.
     */
    private Handle m_LockRotateHandle;
    private Handle m_LockSlidingCameraHandle;
    /**
     * Registration of onCalculatePreviewBounds with the viewfinder, added in enter() and closed in
     * exit().
     */
    private CloseableHandle m_PreviewBoundsCalcHandle;
    private CloseableHandle m_PreviewCoverHandleRef;
    private CloseableHandle m_PreviewHighFrameRateOnAnimationHandle;
    private CloseableHandle m_PreviewRendererHandle;
    /**
     * Returned by setPreviewSourceRect and passed back on the next call, so the source rectangle
     * is updated in place instead of stacked.
     */
    private CloseableHandle m_PreviewSourceRectHandle;
    /**
     * Non-null while the processing dialog is shown. hideProcessingDialog closes it and clears the
     * field.
     */
    private Handle m_ProcessingDialogHandle;
    private IProcessingDialogManager m_ProcessingDialogManager;
    private am m_SlidingCameraUI;
    private View m_SplitPhotoMainContainer;
    private View m_SplitPhotoPanel;
    /**
     * Swipes made in the Reviewing state since the last processFinalImage. Its parity decides
     * whether the saved image must be reprocessed.
     */
    private int m_SwipeCountWhenReviewing;
    private IUIRotationManager m_UIRotationManager;
    
    
    // Package-private fields
    CloseableHandle m_PreviewHighFrameRateOnTouchHandle;
    /**
     * Found lazily by linkToController. Messages sent to it go to the controller's handler, not to
     * handleMessage here.
     */
    SplitPhotoController m_Controller;
    /**
     * Obtained when the second shot completes, so viewfinder preview rendering stays disabled
     * during processing. exit() closes it.
     */
    CloseableHandle m_DisableGLPreviewRenderingHandle;
    CommonActionScreen m_CommonActionScreen;
    Handle m_FlashProviderHandle;
    FlashProvider m_FlashProvider;
    IFlashController m_FlashController;
    IRotateDialogManager m_RotateDialogManager;
    /**
     * Camera type wanted for the next shot. prepareNextCapture compares it with the current camera
     * type to decide whether a mode switch is needed before capture can continue.
     */
    Property<CameraType> nextCameraType = new Property<CameraType>("SplitPhotoUI.NextCameraType", 1, this.propertyOwnerKey, CameraType.Main);
    
    
    /**
     * Initialize new SplitPhotoUI instance. 
     * @param cameraActivity HTCCamera instance.
     */
    SplitPhotoUI(HTCCamera cameraActivity)
    {
        // nextCameraType is initialized at its declaration, before this constructor body runs, so
        // enabling its logs here is valid.
        super("Split Photo UI", true, cameraActivity, false, 0, 0);
        this.nextCameraType.enableLogs(4);
        
        // enable log
        this.enablePropertyLogs(PROPERTY_CAPTURE_STATE, 1);
    }
    
    
    /**
     * Add post-view (JPEG) bitmap from a certain position. 
     * @param position Position.
     * @param jpegBitmap Post-view / JPEG bitmap.
     */
    private void addPostViewJpegData(SplitPosition position, Bitmap jpegBitmap)
    {
        // Bitmaps are stored only while a shot is in progress. In any other state the bitmap is
        // logged and not stored.
        switch(this.getProperty(PROPERTY_CAPTURE_STATE))
        {
            case TakingPicture:
                {
                    // log
                    LOG.V(TAG, "addPostViewJpegData() - Position: ", position, ", bitmap: ", jpegBitmap.getWidth(), "x", jpegBitmap.getHeight());
                    
                    // check position
                    SplitPanelInfo existingPosition = this.findPanelInfoFromPosition(position);
                    // At most one panel per position is kept. A new position adds a panel tagged
                    // with the current camera type and rebuilds the GL models; a known position
                    // swaps in the new bitmap instead.
                    if(existingPosition == null)
                    {
                        SplitPanelInfo panelInfo = new SplitPanelInfo(this.getCameraType(), position, jpegBitmap);
                        this.m_SplitPanelInfos.add(panelInfo);
                        this.onPanelInfosChanged();
                    }
                    else
                    {
                        // The previous bitmap is recycled before being replaced, so the panel
                        // never holds two bitmaps.
                        if(existingPosition.jpegBitmap != null && !existingPosition.jpegBitmap.isRecycled())
                            existingPosition.jpegBitmap.recycle();
                        existingPosition.jpegBitmap = jpegBitmap;
                    }
                }
                break;
                
            default:
                LOG.E(TAG, "addPostViewJpegData() - Invalid state: " + this.getProperty(PROPERTY_CAPTURE_STATE));
                break;
        }
    }
    
    
    /**
     * Adjust split ratio
     * @param ratio Original ratio.
     * @return Adjusted ratio.
     */
    private float adjustSplitRatio(float ratio)
    {
        // Clamps to [0.25, 0.75], so each panel keeps at least a quarter of the canvas width; e.g.
        // 0.9 becomes 0.75 and 0.1 becomes 0.25. NaN fails both comparisons and is returned
        // unchanged.
        if (ratio < 0.25f)
        	ratio = 0.25f;
        else if (ratio > 0.75f)
        	ratio = 0.75f;
        return ratio;
    }

    
    /**
     * Assign GL texture coordinates.
     * @param dstTextCoords Destination.
     * @param srcTextCoords Source.
     */
    final void assignTextures(PointF[] dstTextCoords, PointF[] srcTextCoords)
    {
        // Copies values into the destination's existing PointF objects, so long-lived arrays can
        // be refilled without new allocations. The whole call is a no-op if either array is null
        // or has fewer than four entries; a null source entry leaves that destination entry
        // unchanged.
        if(srcTextCoords == null || srcTextCoords.length < 4 || dstTextCoords == null || dstTextCoords.length < 4)
            return;
        for(int i = 0 ; i < 4 ; ++i)
        {
            if(srcTextCoords[i] == null)
                continue;
            dstTextCoords[i].set(srcTextCoords[i].x, srcTextCoords[i].y);
        }
    }
    
    
    /**
     * Assign GL vertices.
     * @param dstVertices Destination.
     * @param srcVertices Source.
     */
    final void assignVertices(Point3D[] dstVertices, Point3D[] srcVertices)
    {
        // Same contract as assignTextures for 3D points: values are copied into existing Point3D
        // objects, only the first four entries are touched, and null or short arrays make the call
        // a no-op.
        if(srcVertices == null || srcVertices.length < 4 || dstVertices == null || dstVertices.length < 4)
            return;
        for(int i = 0 ; i < 4 ; ++i)
        {
            if(srcVertices[i] == null)
                continue;
            dstVertices[i].set(srcVertices[i].x, srcVertices[i].y, srcVertices[i].z);
        }
    }
    
    
    /**
     * Block capture UI.
     */
    final void blockCaptureUI()
    {
        // Idempotent: with no manager, or with a block already held, nothing happens. The handle
        // is released by unblockCaptureUI.
        if (this.m_CaptureUIBlockManager != null 
                && this.m_CaptureUIBlockHandle == null)
        {
            this.m_CaptureUIBlockHandle = this.m_CaptureUIBlockManager.blockCaptureUI(TAG, 0);
        }
    }
    
    
    /**
     * Complete taking picture. Must be called in UI thread.
     * @param keepActionScreen Not close action screen.
     */
    private void completeTakingPicture(boolean keepActionScreen)
    {
        // No-op unless a capture handle exists and the activity still reports TakingPicture. In
        // either failing case the handle is kept, so a later call can still complete it.
        if(this.m_CaptureHandle == null)
        {
            LOG.W(TAG, "completeTakingPicture() - Invalid handle");
            return;
        }
        HTCCamera cameraActivity = this.getCameraActivity();
        if(!cameraActivity.takingPictureState.equals(TakingPictureState.TakingPicture))
        {
            LOG.W(TAG, "completeTakingPicture() - Invalid taking picture state: " + cameraActivity.takingPictureState);
            return;
        }
        // Without keepActionScreen, the action screen is disabled across cancelPendingCapture and
        // completeTakingPicture and enabled again afterwards. With keepActionScreen it is left as
        // it is, which the reviewing path relies on.
        if(!keepActionScreen)
            cameraActivity.disableActionScreen();
        cameraActivity.cancelPendingCapture();
        cameraActivity.completeTakingPicture(this.m_CaptureHandle);
        // Cleared only after the activity has completed the capture, so handleMessage and
        // completeTakingPicture treat a null handle as 'no capture pending'.
        this.m_CaptureHandle = null;
        if(!keepActionScreen)
            cameraActivity.enableActionScreen();
    }
    
    
    /**
     * Convert screen position to split position.
     * @param x X.
     * @param y Y.
     * @return Converted split position.
     */
    final SplitPosition convertScreenPositionToSplitPosition(float x, float y)
    {
        // Returns null when the canvas is unknown or the point lies outside it. Otherwise the
        // point is classified against the split line running from (xInPrimaryTop, top) to
        // (xInPrimaryBottom, bottom): the right side is Primary, the left side Secondary.
        SplitPosition retSplitPosition = null;
        if (this.m_CanvasBounds == null)
            return retSplitPosition;
        if (x > this.m_CanvasBounds.right 
                || x < this.m_CanvasBounds.left 
                || y < this.m_CanvasBounds.top 
                || y > this.m_CanvasBounds.bottom)
        {
            return retSplitPosition;
        }

        // Primary occupies the given fraction of width measured from the right edge. With right
        // 1000, width 1000 and ratio 0.6, the split line's top end sits at x = 400.
        float xInPrimaryTop = this.m_CanvasBounds.right - this.m_CanvasBounds.width() * this.m_SplitPrimaryRatioTop;
        float xInPrimaryBottom = this.m_CanvasBounds.right - this.m_CanvasBounds.width() * this.m_SplitPrimaryRatioBottom;

        // Ends closer than 0.00001 px are treated as a vertical line. This also avoids dividing by
        // zero in the slope below.
        if(Math.abs(xInPrimaryTop - xInPrimaryBottom) < 0.00001)
        {
            if(x >= xInPrimaryTop)
            {
                retSplitPosition = SplitPosition.Primary;
            }
            else
            {
                retSplitPosition = SplitPosition.Secondary;
            }
        }
        else
        {
            // Line y = a*x + b through both ends in screen coordinates (y grows downward).
            // Example: canvas 0..1000 x 0..600 with top ratio 0.6 (x 400) and bottom ratio 0.4 (x
            // 600) gives a = -600 / -200 = 3 and b = 0 - 400*3 = -1200.
            double a = (this.m_CanvasBounds.top - this.m_CanvasBounds.bottom) / (xInPrimaryTop - xInPrimaryBottom);
            double b = this.m_CanvasBounds.top - xInPrimaryTop * a;
            // For a >= 0, Primary is on or above the line. With a = 3 and b = -1200, the point
            // (900, 300) gives 3*900 - 1200 = 1500 and 300 <= 1500, so Primary; (100, 300) gives
            // -900, so Secondary.
            if (a >= 0.0)
            {
                if (y <= (x * a) + b)
                    retSplitPosition = SplitPosition.Primary;
                else
                    retSplitPosition = SplitPosition.Secondary;
            }
            else
            {
                // For a < 0 the right side is below the line. Top 0.4 (x 600) and bottom 0.6 (x
                // 400) give a = -3 and b = 1800; (900, 300) gives 1800 - 2700 = -900 and 300 >
                // -900, so Primary.
                if (y > b + (a * x))
                    retSplitPosition = SplitPosition.Primary;
                else 
                    retSplitPosition = SplitPosition.Secondary;
            }
        }
        
        LOG.V(TAG, "convertScreenPositionToSplitPosition() - Target: {", x, ", ", y, "}, position: ", retSplitPosition);
        return retSplitPosition;
    }
    
    
    /**
     * Called when de-initializing.
     */
    @Override protected void deinitializeOverride()
    {
        // release flash provider
        if(this.m_FlashProvider != null)
            this.m_FlashProvider.release();
        
        // de-initialize UI
        super.deinitializeOverride();
    }
    
    
    /**
     * End processing of next image if possible.
     */
    final void endNextImageProcessing()
    {
        // Returns the UI to Reviewing from any post-capture state, and logs and does nothing in
        // other states. The state is set before the buttons are re-enabled because
        // setActionScreenButtonsEnabled acts only in Reviewing.
        switch(this.getProperty(PROPERTY_CAPTURE_STATE))
        {
            case Reviewing:
            case WaitingNextSwiping:
            case NextImageProcessing:
                this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.Reviewing);
                this.setActionScreenButtonsEnabled(true);
                this.hideProcessingDialog();
                break;
        }
        LOG.V(TAG, "endNextImageProcessing()");
    }
    
    
    /**
     * End taking split photo if possible.
     */
    final void endTakingSplitPhoto()
    {
        // Tears down the current split photo: it completes a pending capture, resets the state to
        // Preparing, tells the controller, drops the locks, clears the geometry and panels, closes
        // the retake dialog, and raises the finished event once if one is pending.
        LOG.V(TAG, "endTakingSplitPhoto()");
        
        // check state
        if(this.getProperty(PROPERTY_CAPTURE_STATE) == SplitPhotoState.TakingPicture)
            this.completeTakingPicture(false);
        
        // update state
        this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.Preparing);
        
        // notify controller and unlock rotation
        sendMessage(this.m_Controller, 10011);
        // Rotation and sliding locks are released here, so the next split photo starts unlocked
        // until onTakingPicture locks again.
        this.unlockRotation();
        this.unlockSlidingCameraUI();
        
        // clear
        this.m_CanvasBounds = null;
        // Clearing both the canvas and the capture rotation makes geometry getters return null
        // until the next onCalculatePreviewBounds pass, and stops HTCCameraActivatedHandler from
        // re-locking.
        this.m_CaptureRotation = null;
        this.m_SplitPanelInfos.clear();
        this.m_PreviewPosition = SplitPosition.Primary;
        
        //hide retake dialog
        if(this.m_RetakeDialogHandle!=null)    
            this.m_RotateDialogManager.hideDialog(this.m_RetakeDialogHandle);
        
        //send event
        if(m_SplitPhotoFinished)
        {
            // The event carries {swipe count, retake count}. Both counters and the finished flag
            // are reset afterwards, so each finished photo is reported once.
            Integer[] swipe_Retake={m_SwipeCounter,m_RetakeCounter};
            this.raiseEvent(SplitPhotoUI.EVENT_SPLIT_CAPTRUE_FINISHED, new SplitCaptureEventArgs(swipe_Retake));
            LOG.V(TAG, "EVENT_SPLIT_CAPTRUE_FINISHED, Swipe:"+m_SwipeCounter+" Retake:"+m_RetakeCounter);
            
            m_SplitPhotoFinished=false;
            m_SwipeCounter=0;
            m_RetakeCounter=0;
        }
    }
    
    
    /**
     * Enter split photo state.
     * @param enterFlags Enter flags.
     * @return Always true.
     */
    @Override public boolean enter(int enterFlags)
    {
        // check state
        if(this.isSplitCaptureActive.getValue().booleanValue() && this.getProperty(PROPERTY_CAPTURE_STATE) != SplitPhotoState.WaitingForController)
        {
            // Already active and not waiting for the controller: nothing is redone. The method
            // still reports success, as it does on every path.
            LOG.W(TAG, "enter() - Already entered");
            return true;
        }
        
        // update state
        LOG.V(TAG, "enter(", enterFlags, ")");
        
        // get HTCCamera instance
        HTCCamera cameraActivity = this.getCameraActivity();
        
        //enter split photo = reset swipe, retake count
        this.m_SwipeCounter=0;
        // Counters start at zero for each entered session; endTakingSplitPhoto also resets them
        // after reporting.
        this.m_RetakeCounter=0;
        
        // Preparing does the full setup and falls through to WaitingForController, which only
        // retries the link. Example: the link fails, the state becomes WaitingForController, and a
        // later camera-thread-running callback calls enter() again; the state check above lets
        // that call pass and it lands in the WaitingForController case.
        switch (this.getProperty(PROPERTY_CAPTURE_STATE)) {
            case Preparing:
                this.isSplitCaptureActive.setValue(this.propertyOwnerKey, true);
        
                this.m_EnterFlags = enterFlags;
                this.nextCameraType.setValue(this.propertyOwnerKey, CameraType.Main);
                // Every session starts on the main camera in photo mode.
                cameraActivity.switchMode(this.nextCameraType.getValue(), CameraMode.Photo, false);
        
                // add event handler
                if (this.m_Viewfinder != null) {
                    // show preview cover before adding preview bounds calculator
                    this.showPreviewCover();
        
                    // The handle is kept so exit() can close it either immediately or through
                    // message 10020.
                    this.m_Force3DPreviewRenderingHandle = this.m_Viewfinder.force3DPreviewRendering(1);
        
                    // cancel pending closing of forced 3D preview rendering
                    this.removeMessages(10020);
        
                    // add preview bounds calculator
                    this.m_PreviewBoundsCalcHandle = this.m_Viewfinder
                            .addPreviewBoundsCalculator(
                                    new IOpenGLViewfinder.PreviewBoundsCalculator()
                                    {
        
                                        @Override
                                        public boolean onCalculatePreviewBounds(
                                                PreviewBoundsCalculationParams params,
                                                Rect result)
                                        {
                                            // Delegates to the outer method, which sizes the
                                            // preview to the panel it is shown in.
                                            return SplitPhotoUI.this
                                                    .onCalculatePreviewBounds(params, result);
                                        }
                                    }, 0);
        
                    // update source rect
                    this.updatePreviewSourceRect(CameraType.Main);
        
                    // add preview renderer
                    this.m_PreviewRendererHandle = this.m_Viewfinder
                            .addPreviewRenderer(this.m_PreviewRenderer, 5, 0);
                }
        
                // link to controller
        
                if (this.linkToController()) {
                    // Sends the enter flags to the controller. The flash provider is installed
                    // only on this first-time path.
                    sendMessage(this.m_Controller, 10002, enterFlags, 0, null);
                    // m_FlashController arrives through an asynchronous component callback and may
                    // still be null here; then no flash provider is set for this session.
                    if (this.m_FlashController != null) {
                        if (this.m_FlashProviderHandle == null) {
                            this.m_FlashProviderHandle = this.m_FlashController.setFlashProvider(
                                            this.m_FlashProvider, 0);
                        }
                    }
                } else {
                    // Returning true even on failure lets the caller continue. The
                    // WaitingForController state is what makes IsCameraThreadRunningChangedHandler
                    // retry later.
                    LOG.E(TAG, "enter() - Cannot link to controller, re-enter later");
                    this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.WaitingForController);
                    return true;
                }
        
                // fall-through
            case WaitingForController: {
                // Whether reached by fall-through or by a retry, the state ends up Preparing,
                // which HTCCameraPreviewStateChangedHandler needs before it calls
                // prepareNextCapture.
                this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.Preparing);
                // try link again
                if(this.linkToController()) {
                    sendMessage(this.m_Controller, 10002, enterFlags, 0, null);
                } else {
                    LOG.E(TAG, "enter() - Cannot find SplitPhotoController");
                }
        
                // If normal components are already up, the UI is set up now; otherwise
                // IsNormalComponentsInitializedChangedHandler does it once they are.
                if (cameraActivity.getProperty(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED).booleanValue())
                    this.onNormalComponentsInitialized();
            }
        }
        
        // succeeded
        return true;
    }
    
    
    /**
     * Evaluate source rectangle in image of preview.
     * @param cameraType Camera type.
     * @param splitLine If show split line.
     * @return Evaluated rectangle.
     */
    private RectF evaluatePreviewSourceRect(CameraType cameraType, boolean splitLine)
    {
        // Result is a normalized horizontal range of the preview frame at full height (top 0,
        // bottom 1). Because ratios stay in [0.25, 0.75], main-camera ranges end at 0.75 and start
        // in [0, 0.5], and front-camera ranges start at 0.25 and end in [0.5, 1].
        float srcRectLeft = 0;
        float srcRectRight = 0;
        switch (this.m_SplitPanelInfos.size())
        {
            case 0:
                // First shot: the preview must be in Primary on the main camera; any other
                // combination is logged and falls back to the full frame.
                if (this.m_PreviewPosition == SplitPosition.Primary && cameraType.isMainCamera())
                {
                    if(splitLine)
                    {
                        // The larger of the two ratios is used, so the range covers the primary
                        // panel's widest edge. Example: bottom 0.5 and top 0.6 give [0.15, 0.75].
                        float randomSplitPrimaryRatio = this.m_SplitPrimaryRatioBottom >= this.m_SplitPrimaryRatioTop ?
                            this.m_SplitPrimaryRatioBottom : this.m_SplitPrimaryRatioTop;
                        srcRectLeft = 0.75f - randomSplitPrimaryRatio;
                        srcRectRight = 0.75f;
                    }
                    else
                    {
                        srcRectLeft = 0;
                        srcRectRight = 0.75f;
                    }
                }
                else
                {
                    // unexpected
                    LOG.E(TAG, "evaluatePreviewSourceRect() - Size: 0, preview position: " + this.m_PreviewPosition + ", camera type: " + cameraType);
                    srcRectLeft = 0;
                    srcRectRight = 1;
                }
                break;
            case 1:
                // One panel exists and the preview fills Primary. The range width equals the
                // larger primary ratio: main-camera ranges keep the right edge at 0.75,
                // front-camera ranges keep the left edge at 0.25.
                if (this.m_PreviewPosition == SplitPosition.Primary)
                {
                    if (cameraType.isMainCamera())
                    {
                        srcRectLeft = 0.75f - Math.max(this.m_SplitPrimaryRatioBottom, this.m_SplitPrimaryRatioTop);
                        srcRectRight = 0.75f;
                    }
                    else if (cameraType.isFrontCamera())
                    {
                        srcRectLeft = 0.25f;
                        srcRectRight = Math.max(this.m_SplitPrimaryRatioBottom, this.m_SplitPrimaryRatioTop) + 0.25f;
                    }
                    else
                    {
                        // unexpected
                        LOG.E(TAG, "evaluatePreviewSourceRect() - Size: 1, preview position: " + this.m_PreviewPosition + ", camera type: " + cameraType);
                        srcRectLeft = 0;
                        srcRectRight = 1;
                    }
                }
                else
                {
                    if (cameraType.isMainCamera())
                    {
                        // Secondary preview: the width is the larger complement. Example: bottom
                        // 0.4 and top 0.6 give max(0.6, 0.4) = 0.6, i.e. [0.15, 0.75] on the main
                        // camera or [0.25, 0.85] on the front camera.
                        srcRectLeft = 0.75f - Math.max(1 - this.m_SplitPrimaryRatioBottom, 1 - this.m_SplitPrimaryRatioTop);
                        srcRectRight = 0.75f;
                    }
                    else if (cameraType.isFrontCamera())
                    {
                        srcRectLeft = 0.25f;
                        srcRectRight = Math.max(1 - this.m_SplitPrimaryRatioBottom, 1 - this.m_SplitPrimaryRatioTop) + 0.25f;
                    }
                    else
                    {
                        // unexpected
                        LOG.E(TAG, "evaluatePreviewSourceRect() - Size: 1, preview position: " + this.m_PreviewPosition + ", camera type: " + cameraType);
                        srcRectLeft = 0;
                        srcRectRight = 1;
                    }
                }
                break;
            default:
                // unexpected
                LOG.E(TAG, "evaluatePreviewSourceRect() - Unknow panel size: " + this.m_SplitPanelInfos.size());
                srcRectLeft = 0;
                srcRectRight = 1;
                break;
        }
        // Only horizontal cropping is applied; the full frame height is always used.
        RectF result = new RectF(srcRectLeft, 0, srcRectRight, 1);
        LOG.V(TAG, "evaluatePreviewSourceRect() - Result: ", result, ", size: ", this.m_SplitPanelInfos.size(), ", preview position: ", this.m_PreviewPosition, ", camera type: ", cameraType);
        return result;
    }
    
    
    /**
     * Called when exiting split photo UI.
     * @param exitFlags Exit flags.
     */
    @Override public void exit(int exitFlags)
    {
        // check state
        if (!this.isSplitCaptureActive.getValue().booleanValue())
        {
            // exit() is idempotent: a second call returns before touching handles or state.
            LOG.W(TAG, "exit() - Already exited");
            return;
        }
        
        // send message
        if(this.linkToController())
            sendMessage(this.m_Controller, 10003, exitFlags, 0, null);
        
        // update state
        LOG.V(TAG, "exit()");
        // Deactivating before the handles are closed makes updatePreviewSourceRect and handlers
        // that check isSplitCaptureActive stop acting.
        this.isSplitCaptureActive.setValue(this.propertyOwnerKey, false);
        this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.Preparing);

        // remove event handlers
        int closeFlags = ((exitFlags & 1) != 0 ? 1 : 0);
        // Exit flag bit 1 selects close flag 1 for the viewfinder handles. Bit 2 defers closing of
        // forced 3D rendering to self-message 10020, which enter() can cancel.
        if (CloseableHandle.isValid(this.m_Force3DPreviewRenderingHandle))
        {
            if((exitFlags & 2)==0)
            {
            	this.m_Force3DPreviewRenderingHandle = CloseableHandle.close(this.m_Force3DPreviewRenderingHandle, closeFlags);
            }            
            else
            {
                // close forced 3D preview rendering by message
            	sendMessage(this, 10020);
            }
        }
        // Each field takes the value close returns, so the handle is not closed twice by a later
        // exit or enter.
        this.m_PreviewBoundsCalcHandle = CloseableHandle.close(this.m_PreviewBoundsCalcHandle, closeFlags);
        this.m_PreviewSourceRectHandle = CloseableHandle.close(this.m_PreviewSourceRectHandle, closeFlags);
        this.m_PreviewRendererHandle = CloseableHandle.close(this.m_PreviewRendererHandle);
        this.m_PreviewHighFrameRateOnAnimationHandle = CloseableHandle.close(this.m_PreviewHighFrameRateOnAnimationHandle);
        this.m_PreviewHighFrameRateOnTouchHandle = CloseableHandle.close(this.m_PreviewHighFrameRateOnTouchHandle);
        this.m_DisableGLPreviewRenderingHandle = CloseableHandle.close(this.m_DisableGLPreviewRenderingHandle);
        // Returns the flash controller to its earlier provider; the handle is cleared so the next
        // enter() installs the provider again.
        if (this.m_FlashProviderHandle != null)
        {
            this.m_FlashController.restoreFlashProvider(this.m_FlashProviderHandle, 0);
            this.m_FlashProviderHandle = null;
        }

        // de-initialize
        this.unblockCaptureUI();
        // endTakingSplitPhoto then clears panels, canvas bounds, counters and locks; it runs after
        // the handles are closed because it also notifies the controller.
        this.hidePreviewCover();
        this.endNextImageProcessing();
        this.endTakingSplitPhoto();
        // The container exists only once setupUI has run.
        if (this.m_IsSetupUI)
            this.m_SplitPhotoMainContainer.setVisibility(View.GONE);
    }
    
    
    /**
     * Find next camera type. 
     * @return Next camera type.
     */
    private CameraType findNextCameraType() 
    {
        // With one panel, the next shot uses the other camera (main then front, anything else then
        // main); with zero or two panels it is always Main.
        switch (this.m_SplitPanelInfos.size())
        {
           case 1:
               SplitPanelInfo onlyPanelInfo = this.m_SplitPanelInfos.get(0);
               if(onlyPanelInfo.isMainCamera())
                   return CameraType.Front;
               return CameraType.Main;
            default:
               return CameraType.Main;
        }
    }
    
    
    /**
     * Find panel information with specific position.
     * @param position Position.
     * @return Information of panel.
     */
    private SplitPanelInfo findPanelInfoFromPosition(SplitPosition position)
    {
        // Linear search; addPostViewJpegData keeps one panel per position, so the first match is
        // the only one.
        for(SplitPanelInfo item : this.m_SplitPanelInfos)
        {
            if (item.imagePosition == position)
                return item;
        }
        return null;
    }
    
    
    /**
     * Get pre-view image position from watching position.
     * @param x X location.
     * @param y Y location.
     * @return Corresponding panel information.
     */
    final SplitPanelInfo findPanelInfoFromLocation(float x, float y)
    {
        for(SplitPanelInfo item : this.m_SplitPanelInfos)
        {
            // Points outside the canvas map to null, which matches no panel, so null is returned.
            if (item.imagePosition == this.convertScreenPositionToSplitPosition(x, y))
                return item;
        }
        return null;
    }
    
    
    /**
     * Find next preview position. 
     * @return Next preview position.
     */
    private SplitPosition findPreviewPosition() 
    {
        // Empty list: the preview goes to Primary. One panel at Primary: it goes to Secondary. One
        // panel at Secondary, or two panels: Primary.
        return (this.m_SplitPanelInfos.size() == 0) 
                ? SplitPosition.Primary
                : (this.m_SplitPanelInfos.size() == 1 && this.m_SplitPanelInfos.get(0).imagePosition == SplitPosition.Primary)
                    ? SplitPosition.Secondary
                    : SplitPosition.Primary;
    }
    
    
    /**
     * Get texture coordinates of image panel on specific position.
     * @param position Position.
     * @param splitPrimanyRatioBottom Primary panel bottom ratio.
     * @param splitPrimanyRatioTop Primary panel top ratio.
     * @return 4 texture coordinates, in order of bottom-left, bottom-right, top-left and top-right.
     */
    final PointF[] getPanelTextCoords(SplitPosition position, float splitPrimanyRatioBottom, float splitPrimanyRatioTop)
    {
        // Both helpers return shared cached arrays that the next call overwrites; callers that
        // keep the values copy them with assignTextures.
        return position == SplitPosition.Primary 
                ? this.getPrimaryPanelTextCoords(splitPrimanyRatioBottom, splitPrimanyRatioTop)
                : this.getSecondaryPanelTextCoords(splitPrimanyRatioBottom, splitPrimanyRatioTop);
    }
    
    
    /**
     * Get vertices of image panel on specific position.
     * @param position Position.
     * @return 4 vertices, in order of bottom-left, bottom-right, top-left and top-right.
     */
    final Point3D[] getPanelVertices(SplitPosition position)
    {
        // Returns shared cached arrays, or null without canvas bounds.
        return position == SplitPosition.Primary 
                ? this.getPrimaryPanelVertices()
                : this.getSecondaryPanelVertices();
    }

    
    /**
     * Get bounds of primary panel.
     * @return Bounds.
     */
    private RectF getPrimaryPanelOuterBounds()
    {
        // Bounding box of the slanted primary panel, using the larger ratio. Canvas 0..1000 with
        // ratios 0.4 and 0.6 gives split line x = 1000 - 600 = 400, so the box spans [400, 1000].
        if(this.m_CanvasBounds == null)
            return null;
        float ratio = Math.max(this.m_SplitPrimaryRatioBottom, this.m_SplitPrimaryRatioTop);
        float splitLineX = this.m_CanvasBounds.right - ratio * this.m_CanvasBounds.width();
        float splitLineTop = this.m_CanvasBounds.top;
        RectF primaryBounds = new RectF(splitLineX, splitLineTop, this.m_CanvasBounds.right, this.m_CanvasBounds.bottom);
        return primaryBounds;
    }
    
    
    /**
     * Get primary panel information, or null if no primary panel.
     * @return Primary panel information.
     */
    private SplitPanelInfo getPrimaryPanelInfo()
    {
        // First panel at Primary, or null; used to put the primary panel first in the model list.
        for(SplitPanelInfo item : this.m_SplitPanelInfos)
        {
            if(item.imagePosition == SplitPosition.Primary)
                return item;
        }
        return null;
    }
    
    
    /**
     * Get texture coordinates of primary panel.
     * @return 4 texture coordinates, in order of bottom-left, bottom-right, top-left and top-right.
     */
    private PointF[] getPrimaryPanelTextCoords()
    {
        return this.getPrimaryPanelTextCoords(this.m_SplitPrimaryRatioBottom, this.m_SplitPrimaryRatioTop);
    }
    
    
    /**
     * Reused for every call, so each call overwrites the previous result. Both the UI thread and
     * the rendering thread call the getter.
     */
    private PointF[] m_PrimaryPanelTextCoords;
    
    
    /**
     * Get texture coordinates of primary panel.
     * @param splitPrimaryRatioBottom Ratio value.
     * @param splitPrimaryRatioTop Ratio value.
     * @return 4 texture coordinates, in order of bottom-left, bottom-right, top-left and top-right.
     */
    private PointF[] getPrimaryPanelTextCoords(float splitPrimaryRatioBottom, float splitPrimaryRatioTop)
    {
        // check cached stuff
        if(this.m_PrimaryPanelTextCoords == null)
        {
            this.m_PrimaryPanelTextCoords = new PointF[] 
            {
               new PointF(),
               new PointF(),
               new PointF(),
               new PointF(),
            };
        }
    
        // evaluate
        if(splitPrimaryRatioTop >= splitPrimaryRatioBottom)
        {
            // The texture spans the primary bounding box. The narrower bottom edge starts inside
            // it: top 0.6 and bottom 0.4 give bottom-left u = 1 - 0.4/0.6 = 0.333, while the top
            // edge spans the full [0, 1]. v is 1 at the bottom and 0 at the top. Equal ratios give
            // u = 0.
            this.m_PrimaryPanelTextCoords[0].set(1.0f - splitPrimaryRatioBottom / splitPrimaryRatioTop, 1);
            this.m_PrimaryPanelTextCoords[1].set(1, 1);
            this.m_PrimaryPanelTextCoords[2].set(0, 0);
            this.m_PrimaryPanelTextCoords[3].set(1, 0);
        }
        else
        {
            // Bottom edge wider: the top-left u moves in instead, e.g. bottom 0.6 and top 0.4 give
            // 1 - 0.4/0.6 = 0.333. Divisors stay at least 0.25 because all ratios passed in are
            // clamped or complements of clamped values.
            this.m_PrimaryPanelTextCoords[0].set(0, 1);
            this.m_PrimaryPanelTextCoords[1].set(1, 1);
            this.m_PrimaryPanelTextCoords[2].set(1.0f - splitPrimaryRatioTop / splitPrimaryRatioBottom, 0);
            this.m_PrimaryPanelTextCoords[3].set(1, 0);
        }
        
        // check
        LOG.V(TAG, "getPrimaryPanelTextCoords() - Texture coordinates: ", java.util.Arrays.toString(this.m_PrimaryPanelTextCoords));
        return this.m_PrimaryPanelTextCoords;
    }
    
    
    /**
     * Cached like the texture coordinates: each call overwrites it, and it is allocated on first
     * use.
     */
    private Point3D[] m_PrimaryPanelVertices;
    
    
    /**
     * Get vertices of primary panel.
     * @return 4 vertices, in order of bottom-left, bottom-right, top-left and top-right.
     */
    private Point3D[] getPrimaryPanelVertices()
    {
        return this.getPrimaryPanelVertices(this.m_SplitPrimaryRatioBottom, this.m_SplitPrimaryRatioTop);
    }
    
    
    /**
     * Get vertices of primary panel.
     * @param primaryPanelRatioBottom Ratio value.
     * @param primaryPanelRatioTop Ratio value.
     * @return 4 vertices, in order of bottom-left, bottom-right, top-left and top-right.
     */
    private Point3D[] getPrimaryPanelVertices(float primaryPanelRatioBottom, float primaryPanelRatioTop)
    {
        // Screen-pixel quad with z = 0, in the order BL, BR, TL, TR. Canvas 0..1000 x 0..600 with
        // bottom 0.4 and top 0.6 gives BL (600,600), BR (1000,600), TL (400,0), TR (1000,0).
        if(this.m_CanvasBounds == null)
            return null;
        if(this.m_PrimaryPanelVertices == null)
            this.m_PrimaryPanelVertices = new Point3D[] { new Point3D(), new Point3D(), new Point3D(), new Point3D() };
        // Despite their names, these are the x positions of the split line's bottom and top ends.
        float bottomRight = this.m_CanvasBounds.right - this.m_CanvasBounds.width() * primaryPanelRatioBottom;
        float topRight = this.m_CanvasBounds.right - this.m_CanvasBounds.width() * primaryPanelRatioTop;
        this.m_PrimaryPanelVertices[0].set(bottomRight, this.m_CanvasBounds.bottom, 0);
        this.m_PrimaryPanelVertices[1].set(this.m_CanvasBounds.right, this.m_CanvasBounds.bottom, 0);
        this.m_PrimaryPanelVertices[2].set(topRight, this.m_CanvasBounds.top, 0);
        this.m_PrimaryPanelVertices[3].set(this.m_CanvasBounds.right, this.m_CanvasBounds.top, 0);
        LOG.V(TAG, "getPrimaryPanelVertices() - Vertices: ", java.util.Arrays.toString(this.m_PrimaryPanelVertices));
        return this.m_PrimaryPanelVertices;
    }
    
    
    
    // Get property value.
    @SuppressWarnings("unchecked")
	@Override public <TValue> TValue getProperty(PropertyKey<TValue> key)
    {
        // The single ratio is the mean of both ends, e.g. 0.4 and 0.6 report 0.5. The ratio keys
        // are served from fields, not from the base property store.
        if(key == PROPERTY_SPLIT_PRIMARY_RATIO)
            return (TValue)Float.valueOf((this.m_SplitPrimaryRatioBottom + this.m_SplitPrimaryRatioTop) / 2.0f);
        if(key == PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM)
            return (TValue)Float.valueOf(this.m_SplitPrimaryRatioBottom);
        if(key == PROPERTY_SPLIT_PRIMARY_RATIO_TOP)
            return (TValue)Float.valueOf(this.m_SplitPrimaryRatioTop);
        return super.getProperty(key);
    }
    
    
    /**
     * Get bounds of secondary panel.
     * @return Bounds.
     */
    private RectF getSecondaryPanelOuterBounds()
    {
        if(this.m_CanvasBounds == null)
            return null;
        // Uses the smaller ratio so the box reaches the split line's rightmost point. With canvas
        // 0..1000 and ratios 0.4 and 0.6, split line x = 600, so the box is [0, 600].
        float ratio = Math.min(this.m_SplitPrimaryRatioBottom, this.m_SplitPrimaryRatioTop);
        float splitLineX = this.m_CanvasBounds.right - ratio * this.m_CanvasBounds.width();
        RectF secondaryBounds = new RectF(this.m_CanvasBounds.left, this.m_CanvasBounds.top, splitLineX, this.m_CanvasBounds.bottom);
        return secondaryBounds;
    }
    
    
    /**
     * Get secondary panel information, or null if no secondary panel.
     * @return Secondary panel information.
     */
    private SplitPanelInfo getSecondaryPanelInfo()
    {
        for(SplitPanelInfo item : this.m_SplitPanelInfos)
        {
            if(item.imagePosition == SplitPosition.Secondary)
                return item;
        }
        return null;
    }
    
    
    /**
     * Get texture coordinates of secondary panel.
     * @return 4 texture coordinates, in order of bottom-left, bottom-right, top-left and top-right.
     */
    private PointF[] getSecondaryPanelTextCoords()
    {
        return this.getSecondaryPanelTextCoords(this.m_SplitPrimaryRatioBottom, this.m_SplitPrimaryRatioTop);
    }
    
    
    private PointF[] m_SecondaryPanelTextCoords;
    
    
    /**
     * Get texture coordinates of secondary panel.
     * @param splitPrimaryRatioBottom Ratio value.
     * @param splitPrimaryRatioTop Ratio value.
     * @return 4 texture coordinates, in order of bottom-left, bottom-right, top-left and top-right.
     */
    private PointF[] getSecondaryPanelTextCoords(float splitPrimaryRatioBottom, float splitPrimaryRatioTop)
    {
     // check cached stuff
        if(this.m_SecondaryPanelTextCoords == null)
        {
            this.m_SecondaryPanelTextCoords = new PointF[] 
            {
               new PointF(),
               new PointF(),
               new PointF(),
               new PointF(),
            };
        }
    
        // evaluate
        if(splitPrimaryRatioTop >= splitPrimaryRatioBottom)
        {
            // Top ratio larger means Secondary is narrower at the top, so the top-right u shrinks:
            // top 0.6 and bottom 0.4 give (1-0.6)/(1-0.4) = 0.667. Equal ratios give 1.
            this.m_SecondaryPanelTextCoords[0].set(0, 1);
            this.m_SecondaryPanelTextCoords[1].set(1, 1);
            this.m_SecondaryPanelTextCoords[2].set(0, 0);
            this.m_SecondaryPanelTextCoords[3].set((1 - splitPrimaryRatioTop) / (1 - splitPrimaryRatioBottom), 0);
        }
        else
        {
            // Bottom narrower: the bottom-right u is scaled instead, e.g. bottom 0.6 and top 0.4
            // give 0.4/0.6 = 0.667.
            this.m_SecondaryPanelTextCoords[0].set(0, 1);
            this.m_SecondaryPanelTextCoords[1].set((1 - splitPrimaryRatioBottom) / (1 - splitPrimaryRatioTop), 1);
            this.m_SecondaryPanelTextCoords[2].set(0, 0);
            this.m_SecondaryPanelTextCoords[3].set(1, 0);
        }
        
        // check
        LOG.V(TAG, "getSecondaryPanelTextCoords() - Texture coordinates: ", java.util.Arrays.toString(this.m_SecondaryPanelTextCoords));
        return this.m_SecondaryPanelTextCoords;
    }
    
    
    private Point3D[] m_SecondaryPanelVertices;
    
    
    /**
     * Get vertices of secondary panel.
     * @return 4 vertices, in order of bottom-left, bottom-right, top-left and top-right.
     */
    private Point3D[] getSecondaryPanelVertices()
    {
        return this.getSecondaryPanelVertices(this.m_SplitPrimaryRatioBottom, this.m_SplitPrimaryRatioTop);
    }
    
    
    /**
     * Get vertices of secondary panel.
     * @param splitPrimaryRatioBottom Ratio value.
     * @param splitPrimaryRatioTop Ratio value.
     * @return 4 vertices, in order of bottom-left, bottom-right, top-left and top-right.
     */
    private Point3D[] getSecondaryPanelVertices(float splitPrimaryRatioBottom, float splitPrimaryRatioTop)
    {
        if(this.m_CanvasBounds == null)
            return null;
        if(this.m_SecondaryPanelVertices == null)
            this.m_SecondaryPanelVertices = new Point3D[] { new Point3D(), new Point3D(), new Point3D(), new Point3D() };
        // With canvas 0..1000 x 0..600, bottom 0.4 and top 0.6 give BL (0,600), BR (600,600), TL
        // (0,0), TR (400,0). These share the split-line x values with the primary quad, so the
        // panels meet without a gap.
        float bottomRight = this.m_CanvasBounds.right - this.m_CanvasBounds.width() * splitPrimaryRatioBottom;
        float topRight = this.m_CanvasBounds.right - this.m_CanvasBounds.width() * splitPrimaryRatioTop;
        this.m_SecondaryPanelVertices[0].set(this.m_CanvasBounds.left, this.m_CanvasBounds.bottom, 0);
        this.m_SecondaryPanelVertices[1].set(bottomRight, this.m_CanvasBounds.bottom, 0);
        this.m_SecondaryPanelVertices[2].set(this.m_CanvasBounds.left, this.m_CanvasBounds.top, 0);
        this.m_SecondaryPanelVertices[3].set(topRight, this.m_CanvasBounds.top, 0);
        LOG.V(TAG, "getSecondaryPanelVertices() - Vertices: ", java.util.Arrays.toString(this.m_SecondaryPanelVertices));
        return this.m_SecondaryPanelVertices;
    }
    
    
    /**
     * Process message sent to this instance.
     * @param msg Message.
     */
    @Override protected void handleMessage(Message msg)
    {
        // Codes handled here are the ones posted to this instance. The same numbers sent to
        // m_Controller are handled by the controller itself.
        switch (msg.what) 
        {
            // Payload is Object[] { SplitPosition, Bitmap }.
            case 10010:
                {
                    Object[] objects = (Object[])msg.obj;
                    this.addPostViewJpegData((SplitPosition)objects[0], (Bitmap)objects[1]);
                }
                break;
                
            // 10015, 10016 and 10017 are posted by onDrawPostPreviewRenderer from the rendering
            // callback, so the follow-up UI work runs in this handler.
            case 10011:
                this.onTakingPictureComplete();
                break;
                
            case 10012:
                this.onSavingImageComplete();
                break;
                
            case 10013:
                this.onSavingImageFailed();
                break;
                
            case 10014:
                this.onCaptureCanceled();
                break;
                
            case 10015:
                this.onAnimationPrepared();
                break;
                
            case 10016:
                this.onAnimationDrawOnce();
                break;
                
            case 10017:
                this.onAnimationStopped();
                break;

            case 10018:
                // The handle may arrive after the state has already moved on. In that case the
                // capture is completed at once; otherwise it is kept for onTakingPictureComplete
                // or the saving callbacks.
                this.m_CaptureHandle = (CaptureHandle)msg.obj;
                LOG.V(TAG, "Set capture handle: ", this.m_CaptureHandle);
                // check state
                if(this.getProperty(PROPERTY_CAPTURE_STATE) != SplitPhotoState.TakingPicture)
                {
                    // When a shot starts with a panel already stored, this is the second shot, so
                    // the processing dialog is shown while it is saved.
                    LOG.V(TAG, "Current state is ", this.getProperty(PROPERTY_CAPTURE_STATE), ", complete capture");
                    this.completeTakingPicture(false);
                }
                else if(this.m_SplitPanelInfos.size() >= 1)
                    this.showProcessingDialog();
                break;
                
            // Deferred close of forced 3D rendering, sent by exit() when exit flag bit 2 is set;
            // enter() removes it if it is still pending.
            case 10020:
                this.m_Force3DPreviewRenderingHandle = CloseableHandle.close(this.m_Force3DPreviewRenderingHandle, 0);
                break;
                    
            // Sent to itself by onSwipingPanelWhenReviewing with an 800 ms delay.
            case 10025:
                this.processFinalImage();
                break;
            case 10050:
                this.onAbnormalReset();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
    
    
    /**
     * Hide preview cover.
     */
    final void hidePreviewCover()
    {
        // The field takes close's return value so showPreviewCover sees no valid handle and can
        // show the cover again.
        this.m_PreviewCoverHandleRef = CloseableHandle.close(this.m_PreviewCoverHandleRef);
    }
    
    
    /**
     * Hide processing dialog.
     */
    final void hideProcessingDialog()
    {
        // Closes and clears the handle; a null handle makes this a no-op.
        if(this.m_ProcessingDialogHandle != null)
        {
            this.m_ProcessingDialogManager.closeProcessingDialog(this.m_ProcessingDialogHandle);
            this.m_ProcessingDialogHandle = null;
        }
    }
    
    
    /**
     * Called when initializing.
     */
    @Override protected void initializeOverride()
    {
        // call super
        super.initializeOverride();
        
        // find capture UI blocking manager
        this.m_CaptureUIBlockManager = this.getUIComponent(ICaptureUIBlockManager.class);
        // Missing components are only logged; every user of these fields checks for null first.
        if (this.m_CaptureUIBlockManager == null)
            LOG.E(TAG, "initializeOverride() - Cannot find ICaptureUIBlockManager");
        
        // get viewfinder interface
        this.m_Viewfinder = this.getComponent(IOpenGLViewfinder.class);
        if(this.m_Viewfinder == null)
            LOG.E(TAG, "initializeOverride() - Cannot find IOpenGLViewfinder");
        this.m_OpenGLContext = this.getComponent(IOpenGLContext.class);
        if (this.m_OpenGLContext == null)
            LOG.E(TAG, "initializeOverride() - Cannot find IOpenGLContext");
     
        // get component
        this.getComponent(IFlashController.class, this.new Callback<IFlashController>()
        {

            @Override
            public void onCallback(IFlashController component)
            {
                // Delivered asynchronously, so enter() may run before this is set and then skips
                // installing the flash provider.
                m_FlashController = component;
            }
        });
        // Taps on the normal thumbnail open the retake dialog as a long press on a panel does.
        this.getComponent(IThumbnailImageButton.class, this.new Callback<IThumbnailImageButton>() {

            @Override
            public void onCallback(IThumbnailImageButton component) {
                /**
                 * register thumbnail image click listener for normal thumbnail
                 * in split capture UI
                 */
                component.setImageClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // onPanelLongPressed ignores its index, so 0 here does not pick a panel.
                        onPanelLongPressed(0);
                    }
                });
            }
        });
        
        // create flash provider
        HTCCamera cameraAcivity = this.getCameraActivity();
        // Created once here and released in deinitializeOverride; enter() installs it through the
        // flash controller.
        this.m_FlashProvider = new DefaultPhotoFlashProvider(cameraAcivity);
        
        // add event handlers
        cameraAcivity.actionScreenState.addChangedCallback(this.new ActionScreenStateChangedHandler());
        // These handlers are registered once and stay attached whether or not split capture is
        // active. Each checks isSplitCaptureActive, the capture state or m_CaptureRotation before
        // acting, except the auto-focus handler, which only logs.
        cameraAcivity.isActivityPaused.addChangedCallback(this.new IsActivityPausedChangedHandler());
        cameraAcivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_CAMERA_THREAD_RUNNING, this.new IsCameraThreadRunningChangedHandler());
        cameraAcivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED, this.new IsNormalComponentsInitializedChangedHandler());
        cameraAcivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, this.new HTCCameraPreviewStateChangedHandler(cameraAcivity));
        cameraAcivity.isFirstPreviewFrameReceived.addChangedCallback(this.new FirstPreviewFrameStateChangedHandler());
        cameraAcivity.takingPictureState.addChangedCallback(this.new TakingPictureStateChangedHandler());
        cameraAcivity.addEventHandler(HTCCamera.EVENT_ACTIVATED, this.new HTCCameraActivatedHandler());
        cameraAcivity.addEventHandler(HTCCamera.EVENT_AUTO_FOCUS_STARTING, this.new HTCCameraAutoFocusStartingHandler());
        cameraAcivity.keyDownEvent.addHandler(this.new HTCCameraKeyDownHandler(cameraAcivity));
        cameraAcivity.previewSize.addChangedCallback(this.new PreviewSizeChangedHandler());
        
        // create gesture detector
        this.m_GestureDetector = new GestureDetector(cameraAcivity, this.m_GestureListener);
        // Long press is the only gesture m_GestureListener acts on, so it must be enabled.
        this.m_GestureDetector.setIsLongpressEnabled(true);
    }
    
    
    /**
     * Check whether the location is on the center grip.
     */
    final boolean isIntersectGripRectangle(float x, float y)
    {
        // Checked before and again inside the lock, because the rendering thread can release the
        // rectangle between the first check and getBounds.
        RectF bounds = new RectF();
        if(this.m_GLGripRectangle == null || this.m_GLGripRectangle.isReleased())
            return false;
        synchronized(this.m_GripLock)
        {
            if(this.m_GLGripRectangle == null || this.m_GLGripRectangle.isReleased())
                return false;
            this.m_GLGripRectangle.getBounds(bounds);
        }
        // Expands the box on every side by a tenth of the screen height. Example: with a 1080 px
        // actual height, an 80x80 grip becomes hittable over 296x296 px.
        bounds.inset(-SPLIT_GRIPPING_TOLERANT, -SPLIT_GRIPPING_TOLERANT);
        return bounds.contains(x, y);
    }
    
    
    /**
     * Check whether the location is on the bottom grip.
     */
    final boolean isIntersectGripRectangleBottom(float x, float y)
    {
        // Same double-checked, tolerance-expanded hit test as the center grip, applied to the grip
        // at the split line's bottom end.
        RectF bounds = new RectF();
        if(this.m_GLGripRectangleBottom == null || this.m_GLGripRectangleBottom.isReleased())
            return false;
        synchronized(this.m_GripLock)
        {
            if(this.m_GLGripRectangleBottom == null || this.m_GLGripRectangleBottom.isReleased())
                return false;
            this.m_GLGripRectangleBottom.getBounds(bounds);
        }
        bounds.inset(-SPLIT_GRIPPING_TOLERANT, -SPLIT_GRIPPING_TOLERANT);
        return bounds.contains(x, y);
    }
    
    
    /**
     * Check whether the location is on the top grip.
     */
    final boolean isIntersectGripRectangleTop(float x, float y)
    {
        // Same test for the grip at the split line's top end.
        RectF bounds = new RectF();
        if(this.m_GLGripRectangleTop == null || this.m_GLGripRectangleTop.isReleased())
            return false;
        synchronized(this.m_GripLock)
        {
            if(this.m_GLGripRectangleTop == null || this.m_GLGripRectangleTop.isReleased())
                return false;
            this.m_GLGripRectangleTop.getBounds(bounds);
        }
        bounds.inset(-SPLIT_GRIPPING_TOLERANT, -SPLIT_GRIPPING_TOLERANT);
        return bounds.contains(x, y);
    }
    
    
    /**
     * Link to SplitPhotoController in camera thread.
     * @return True if is linked, false otherwise.
     */
    private boolean linkToController()
    {
        // Linking happens once. Message 10001 hands this instance to the controller only on the
        // call that finds it; later calls return true without resending.
        if(this.m_Controller != null)
            return true;
        this.m_Controller = this.getCameraThreadComponent(SplitPhotoController.class);
        if(this.m_Controller != null)
        {
            sendMessage(this.m_Controller, 10001, 0, 0, this);
            return true;
        }
        return false;
    }
    
    
    /**
     * Lock rotation.
     */
    final void lockRotation()
    {
        // Ignored when split capture is inactive or no rotation manager is known. Otherwise any
        // earlier lock is released first, so exactly one lock is held.
        if(!this.isSplitCaptureActive.isTrue() || this.m_UIRotationManager == null)
            return;
        if(this.m_LockRotateHandle != null)
            this.m_UIRotationManager.unlockRotation(this.m_LockRotateHandle);
        // Locks to the rotation captured at the first shot when there is one, so later shots keep
        // the same orientation.
        this.m_LockRotateHandle = this.m_UIRotationManager.lockRotation(TAG, this.m_CaptureRotation != null ? this.m_CaptureRotation : this.getUIRotation());
    }
    
    
    /**
     * Lock sliding camera UI.
     */
    final void lockSlidingCameraUI()
    {
        // The component is looked up lazily and reused.
        if(this.m_SlidingCameraUI == null)
            this.m_SlidingCameraUI = this.getUIComponent(am.class);
        if(this.m_SlidingCameraUI != null)
        {
            // An earlier lock handle is released first, so repeated calls hold at most one.
            this.unlockSlidingCameraUI();
            this.m_LockSlidingCameraHandle = this.m_SlidingCameraUI.a();
        }
    }
    
    
    /**
     * Called when abnormal reset.
     */
    private void onAbnormalReset()
    {
        // Shared reset used on activity pause and message 10050: it finishes any pending capture,
        // drops the dialog, covers the preview, stops bitmap animation, clears all panels, and
        // rebuilds the now empty GL model list.
        LOG.V(TAG, "onAbnormalReset()");
        if (this.m_CaptureHandle != null)
        {
            this.completeTakingPicture(false);
        }
        this.hideProcessingDialog();
        this.showPreviewCover();
        this.setGLAnimationState(AnimationState.NotDraw);
        this.endTakingSplitPhoto();
        this.onPanelInfosChanged();
    }
    
    
    /**
     * Called when animation drew once.
     */
    private void onAnimationDrawOnce()
    {
        // After a one-frame draw, the preview stays covered unless the preview is running on the
        // camera the next shot needs.
        if(this.getCameraActivity().getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED
                || !this.nextCameraType.equals(this.getCameraType()))
            this.showPreviewCover();
    }
    
    
    /**
     * Called when animation prepared.
     */
    private void onAnimationPrepared()
    {
        // Runs after the rendering thread has placed the models at their start positions. Nothing
        // happens unless the preview renderer is registered.
        if(this.m_Viewfinder == null)
            return;
        if(CloseableHandle.isValid(this.m_PreviewRendererHandle))
        {
            // The cover hides the live preview while the animated bitmaps are shown.
            this.showPreviewCover();
            // enable high frame rate for rendering to display replacing preview
            if (this.m_OpenGLContext != null)
            {
                // Any earlier rate handle is closed before a new one is requested, so rate
                // requests do not accumulate; onAnimationStopped closes the new one.
                CloseableHandle.close(this.m_PreviewHighFrameRateOnAnimationHandle);
                this.m_PreviewHighFrameRateOnAnimationHandle = this.m_OpenGLContext.setDefaultSurfaceRenderingRate(Float.NaN, Float.POSITIVE_INFINITY, 0);
            }
            // Starting the stopwatch on the rendering thread times the 300 ms animation from the
            // frame loop that reads it.
            this.m_Viewfinder.queueRenderingEvent(new Runnable() {

                @Override
                public void run() {
                    // start animation in rendering thread
                    m_GLAnimationStopWatch.reset().start();
                    m_GLAnimationState = AnimationState.Start;
                }
            });
        }
        
    }
    
    
    /**
     * Called when animation stopped.
     */
    private void onAnimationStopped()
    {
        // Only a swipe animation needs a follow-up here. Stops of other animations are ignored.
        switch(this.getProperty(PROPERTY_CAPTURE_STATE))
        {
            case Swiping:
                // disable high frame rate for rendering to display replacing preview
                this.m_PreviewHighFrameRateOnAnimationHandle = CloseableHandle.close(this.m_PreviewHighFrameRateOnAnimationHandle);
                // Two panels: both images are placed, so the UI waits for another swipe and the
                // action screen timer is restarted.
                if(this.m_SplitPanelInfos.size() == 2)
                {
                    this.startActionScreenTimer();
                    this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.WaitingNextSwiping);
                }
                else
                {
                    // One panel: the state must be Preparing before prepareNextCapture, which
                    // throws on any state other than Preparing or Reviewing.
                    this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.Preparing);
                    this.unblockCaptureUI();
                    this.hidePreviewCover();
                    this.prepareNextCapture();
                }
                break;
        }
    }
    
    
    /**
     * Called when calculating bounds of camera preview on screen.
     * @param params Calculation parameters.
     * @param result Result in pixel value.
     * @return True if result has been updated, false otherwise.
     */
    final boolean onCalculatePreviewBounds(PreviewBoundsCalculationParams params, Rect result)
    {
        // Returns false only for incomplete parameters. Otherwise result's left and right are
        // rewritten for the preview panel, top and bottom are left as given, and true is returned
        // even when no case applies.
        if(params == null || params.previewSize == null || params.containerSize == null)
            return false;
        // The canvas is recomputed whenever it is missing or the main camera is active. On the
        // front camera the canvas from the main camera is kept, so panel geometry does not change
        // across the switch.
        if(this.m_CanvasBounds == null || this.getCameraActivity().cameraType.getValue().isMainCamera())
        {
            this.m_CanvasBounds = ImageUtility.getRatioStretchBounds(0, 0, params.containerSize.width, params.containerSize.height, params.previewSize.width, params.previewSize.height, true);
        }
        // Panel count selects the layout: 0 puts the preview on the right 75% when it is in
        // Primary, 1 makes it fill the free panel's bounding box, and 2 or more leaves result
        // unchanged.
        switch(this.m_SplitPanelInfos.size())
        {
            case 0:
                if(this.m_PreviewPosition == SplitPosition.Primary)
                {
                    // First shot: the right 75% of the canvas, matching the 0.75-wide source range
                    // from evaluatePreviewSourceRect without a split line. Canvas 0..1000 gives
                    // [250, 1000].
                    result.left = Math.round(this.m_CanvasBounds.right - this.m_CanvasBounds.width() * 0.75f);
                    result.right = Math.round(this.m_CanvasBounds.right);
                }
                break;
                
            case 1:
                if(this.m_PreviewPosition == SplitPosition.Primary)
                {
                    // Preview in Primary spans the larger primary ratio, matching the source range
                    // width for the same case. Ratios 0.4 and 0.6 on canvas 0..1000 give [400,
                    // 1000].
                    float splitRatio = Math.max(this.m_SplitPrimaryRatioBottom, this.m_SplitPrimaryRatioTop);
                    result.left = Math.round(this.m_CanvasBounds.right - splitRatio * this.m_CanvasBounds.width());
                    result.right = Math.round(this.m_CanvasBounds.right);
                }
                else
                {
                    // Preview in Secondary spans up to the rightmost split point: ratios 0.4 and
                    // 0.6 give [0, 600].
                    float splitRatio = Math.min(this.m_SplitPrimaryRatioBottom, this.m_SplitPrimaryRatioTop);
                    result.left = Math.round(this.m_CanvasBounds.left);
                    result.right = Math.round(this.m_CanvasBounds.right - splitRatio * this.m_CanvasBounds.width());
                }
                break;
                
            default:
                LOG.W(TAG, "onCalculatePreviewBounds() - No preview");
                break;
        }
        LOG.V(TAG, "onCalculatePreviewBounds() - Preview position: ", this.m_PreviewPosition, ", ratio bottom: ", this.m_SplitPrimaryRatioBottom, ", ratio top: ", this.m_SplitPrimaryRatioTop, ", canvas: ", this.m_CanvasBounds, ", result: ", result);
        return true;
    }
    
    
    /**
     * Called when camera thread is running.
     */
    final void onCameraThreadRunning()
    {
        // Re-enters only when a previous enter() could not reach the controller; otherwise this
        // callback does nothing.
        if(this.getProperty(PROPERTY_CAPTURE_STATE) == SplitPhotoState.WaitingForController)
        {
            LOG.V(TAG, "onCameraThreadRunning() - Re-enter split photo");
            this.enter(this.m_EnterFlags);
        }
    }
    
    
    /**
     * Called capture is canceled.
     */
    private void onCaptureCanceled()
    {
        // A cancel during the shot or during final processing is handled as a failed save; in
        // other states it is ignored.
        switch (this.getProperty(PROPERTY_CAPTURE_STATE))
        {
            case TakingPicture:
            case FirstImageProcessing:
                this.onSavingImageFailed();
                break;
        }
    }
    
    
    /**
     * Called when deinitializing preview renderer.
     */
    final void onDeinitializePreviewRenderer()
    {
        // Called by the viewfinder renderer. It releases every GL object created in
        // onInitializePreviewRenderer and the panel models built by onPanelInfosChanged, then
        // clears the initialized flag.
        if(!this.m_IsPreviewRendererInitialized)
            return;
        
        // release models
        for(Model model : this.m_GLBitmapModels)
            model.release();
        // Shaders are cleared after their models are released; the lists stay index-aligned for
        // the next rebuild.
        this.m_GLBitmapShaders.clear();
        this.m_GLBitmapModels.clear();
        this.m_GLGripRectangle.release();
        this.m_GLGripRectangleBottom.release();
        this.m_GLGripRectangleTop.release();
        this.m_GLPreviewMaskModel.release();

        // cleanup
        this.m_IsPreviewRendererInitialized = false;
    }
    
    
    /**
     * Called when drawing GL preview.
     * @param drawingContext Drawing context.
     * @param params Drawing parameters.
     */
    final void onDrawPreviewRenderer(DrawingContext drawingContext, PreviewRenderingParams params)
    {
        // Mask first, then the three grips on top of it. The flags are set by queued rendering
        // tasks, so they change only between frames.
        if(!this.m_IsPreviewRendererInitialized)
            return;
        if (this.m_GLShowPreviewMask) {
            drawingContext.draw(this.m_GLPreviewMaskModel);
        }

        // Grips and mask are independent flags, but hiding grips through SetGLGripUIVisibilityTask
        // clears the mask flag too.
        if (this.m_GLShowGripUI)
        {
            drawingContext.draw(this.m_GLGripRectangle);
            drawingContext.draw(this.m_GLGripRectangleBottom);
            drawingContext.draw(this.m_GLGripRectangleTop);
        }
    }
    
    
    /**
     * Called when drawing GL render.
     * @param drawingContext Drawing context.
     * @param params Drawing parameters.
     */
    final void onDrawPostPreviewRenderer(DrawingContext drawingContext, PreviewRenderingParams params)
    {
        // Per-frame step of the panel animation and the panel draw. opacity stays 1 unless a Start
        // animation is running.
        if(!this.m_IsPreviewRendererInitialized)
            return;
        float opacity = 1.0f;
        switch(this.m_GLAnimationState)
        {
            // DrawOnce draws a single frame, asks the UI thread to decide on the cover through
            // 10016, and stops.
            case DrawOnce:
                this.sendMessage(this, 10016);
                this.m_GLAnimationState = AnimationState.Stop;
                break;
                
            // Places model 0 (primary, see onPanelInfosChanged) and, when exchanging, model 1 at
            // their start geometry. onAnimationPrepared (10015) then queues the switch to Start.
            case Preparing:
                // initial
                this.m_GLBitmapModels.get(0).setVertices(this.m_GLAnimationPrimarySrcVertices);
                this.m_GLBitmapModels.get(0).setTextureCoordinates(this.m_GLAnimationPrimarySrcTextCoords);
                if(this.m_GLAnimationType.equals(AnimationType.ExchangeLeftRight))
                {
                    this.m_GLBitmapModels.get(1).setVertices(this.m_GLAnimationSecondarySrcVertices);    
                    this.m_GLBitmapModels.get(1).setTextureCoordinates(this.m_GLAnimationSecondarySrcTextCoords);
                }
                this.m_GLAnimationState = AnimationState.Prepared;
                this.sendMessage(this, 10015);
                break;
                
            // The animation runs 300 ms. On the first frame at or past that time the models snap
            // to their destination, the state becomes Stop, and 10017 lets onAnimationStopped
            // continue the capture flow.
            case Start:
                // evaluate duration
                long nanoseconds = this.m_GLAnimationStopWatch.getElapsedNanoSeconds();
                if(nanoseconds >= 300000000L) // 300ms
                {
                    this.m_GLBitmapModels.get(0).setVertices(this.m_GLAnimationPrimaryDstVertices);
                    this.m_GLBitmapModels.get(0).setTextureCoordinates(this.m_GLAnimationPrimaryDstTextCoords);
                    if(this.m_GLAnimationType.equals(AnimationType.ExchangeLeftRight))
                    {
                        this.m_GLBitmapModels.get(1).setVertices(this.m_GLAnimationSecondaryDstVertices);
                        this.m_GLBitmapModels.get(1).setTextureCoordinates(this.m_GLAnimationSecondaryDstTextCoords);
                    }
                    this.m_GLAnimationState = AnimationState.Stop;
                    this.m_GLAnimationStopWatch.stop();
                    this.sendMessage(this, 10017);
                    break;
                }
                
                // calculate current progress, also used as opacity
                opacity = (float)Math.pow((float)nanoseconds / 300000000f, 0.142);
                
                // update points in model to animate
                for(int i = 0 ; i < 4 ; ++i)
                {
                    // Progress p = (t / 300 ms)^0.142 is eased; e.g. t = 30 ms gives 0.1^0.142 =
                    // 0.72 and t = 150 ms gives 0.5^0.142 = 0.91. Each vertex and texture
                    // coordinate is interpolated src + (dst - src) * p, and p also fades the
                    // models in.
                    this.m_GLBitmapModelTempVertices[i].x = this.m_GLAnimationPrimarySrcVertices[i].x + (this.m_GLAnimationPrimaryDstVertices[i].x - this.m_GLAnimationPrimarySrcVertices[i].x) * opacity;
                    this.m_GLBitmapModelTempVertices[i].y = this.m_GLAnimationPrimarySrcVertices[i].y + (this.m_GLAnimationPrimaryDstVertices[i].y - this.m_GLAnimationPrimarySrcVertices[i].y) * opacity;
                    this.m_GLBitmapModelTempTextCoords[i].x = this.m_GLAnimationPrimarySrcTextCoords[i].x + (this.m_GLAnimationPrimaryDstTextCoords[i].x - this.m_GLAnimationPrimarySrcTextCoords[i].x) * opacity;
                    this.m_GLBitmapModelTempTextCoords[i].y = this.m_GLAnimationPrimarySrcTextCoords[i].y + (this.m_GLAnimationPrimaryDstTextCoords[i].y - this.m_GLAnimationPrimarySrcTextCoords[i].y) * opacity;
                }
                this.m_GLBitmapModels.get(0).setVertices(this.m_GLBitmapModelTempVertices);
                this.m_GLBitmapModels.get(0).setTextureCoordinates(this.m_GLBitmapModelTempTextCoords);
             
                // upadte secondary
                if(this.m_GLAnimationType.equals(AnimationType.ExchangeLeftRight))
                {
                    for(int i = 0 ; i < 4 ; ++i)
                    {
                        this.m_GLBitmapModelTempVertices[i].x = this.m_GLAnimationSecondarySrcVertices[i].x + (this.m_GLAnimationSecondaryDstVertices[i].x - this.m_GLAnimationSecondarySrcVertices[i].x) * opacity;
                        this.m_GLBitmapModelTempVertices[i].y = this.m_GLAnimationSecondarySrcVertices[i].y + (this.m_GLAnimationSecondaryDstVertices[i].y - this.m_GLAnimationSecondarySrcVertices[i].y) * opacity;
                        this.m_GLBitmapModelTempTextCoords[i].x = this.m_GLAnimationSecondarySrcTextCoords[i].x + (this.m_GLAnimationSecondaryDstTextCoords[i].x - this.m_GLAnimationSecondarySrcTextCoords[i].x) * opacity;
                        this.m_GLBitmapModelTempTextCoords[i].y = this.m_GLAnimationSecondarySrcTextCoords[i].y + (this.m_GLAnimationSecondaryDstTextCoords[i].y - this.m_GLAnimationSecondarySrcTextCoords[i].y) * opacity;
                    }
                    this.m_GLBitmapModels.get(1).setVertices(this.m_GLBitmapModelTempVertices);
                    this.m_GLBitmapModels.get(1).setTextureCoordinates(this.m_GLBitmapModelTempTextCoords);
                }
                
                break;
        }
        // Each model's mean width is taken from its bottom and top edges. The narrower model is
        // drawn last so it sits on top; when widths are within 0.01, model 1 is drawn last.
        if(this.m_GLBitmapModels.size() > 1)
        {
            this.m_GLBitmapModels.get(0).getVertices(this.m_GLBitmapModelTempVertices);
            float width1 = (this.m_GLBitmapModelTempVertices[1].x - this.m_GLBitmapModelTempVertices[0].x + this.m_GLBitmapModelTempVertices[3].x - this.m_GLBitmapModelTempVertices[2].x) / 2.0f;
            this.m_GLBitmapModels.get(1).getVertices(this.m_GLBitmapModelTempVertices);
            float width2 = (this.m_GLBitmapModelTempVertices[1].x - this.m_GLBitmapModelTempVertices[0].x + this.m_GLBitmapModelTempVertices[3].x - this.m_GLBitmapModelTempVertices[2].x) / 2.0f;
            // Example: widths 400 and 600 px draw model 1 first and model 0 over it. Widths 600
            // and 400 keep the order 0 then 1.
            if(Math.abs(width1 - width2) > 0.01 && width1 < width2)
            {
                drawingContext.draw(this.m_GLBitmapModels.get(1).setOpacity(opacity));
                drawingContext.draw(this.m_GLBitmapModels.get(0).setOpacity(opacity));
            }
            else
            {
                drawingContext.draw(this.m_GLBitmapModels.get(0).setOpacity(opacity));
                drawingContext.draw(this.m_GLBitmapModels.get(1).setOpacity(opacity));
            }
        }
        else if(this.m_GLBitmapModels.size() == 1)
            drawingContext.draw(this.m_GLBitmapModels.get(0));
    }
    
    
    /**
     * Called when initializing preview renderer.
     * @param params Initializing parameters.
     */
    final void onInitializePreviewRenderer(PreviewRenderingParams params)
    {
        // Runs once per renderer lifetime, until onDeinitializePreviewRenderer clears the flag.
        if(this.m_IsPreviewRendererInitialized)
            return;
        
        // create rectangle for center grip
        this.m_GLGripDrawable = this.getResources().getDrawable(R.drawable.camera_swipe_ic_n);
        this.m_GLGripShader = new TextureFragmentShader(new Texture2D(this.m_GLGripDrawable), true);
        this.m_GLGripRectangle = new Rectangle();
        this.m_GLGripRectangle.setFragmentShader(this.m_GLGripShader, true);

        // create rectangle for bottom grip
        this.m_GLGripDrawableBottom = this.getResources().getDrawable(R.drawable.camera_swipe_ic_n);
        this.m_GLGripShaderBottom= new TextureFragmentShader(new Texture2D(
                this.m_GLGripDrawableBottom), true);
        this.m_GLGripRectangleBottom = new Rectangle();
        this.m_GLGripRectangleBottom.setFragmentShader(this.m_GLGripShaderBottom, true);
        
        // create rectangle for top grip
        this.m_GLGripDrawableTop= this.getResources().getDrawable(R.drawable.camera_swipe_ic_n);
        this.m_GLGripShaderTop= new TextureFragmentShader(new Texture2D(
                this.m_GLGripDrawableTop), true);
        this.m_GLGripRectangleTop = new Rectangle();
        this.m_GLGripRectangleTop.setFragmentShader(this.m_GLGripShaderTop, true);


        // update bounds of drawing rectangle
        this.updateGripRectangleBounds();

        // create model for mask
        this.m_GLPreviewMaskModel = new Model(4);
        // The mask is a solid black quad whose vertices follow the secondary panel through
        // updatePreviewMaskModelVertices.
        this.m_GLPreviewMaskModel.setFragmentShader(new ColorFragmentShader(Color.BLACK), true);
        this.updatePreviewMaskModelVertices();
        
        // create cached stuff
        if(this.m_GLBitmapModelTempVertices == null)
            this.m_GLBitmapModelTempVertices = new Point3D[] { new Point3D(), new Point3D(), new Point3D(), new Point3D() };
        // Animation and scratch arrays are allocated once and survive deinitialization; only their
        // contents change afterwards.
        if(this.m_GLAnimationPrimarySrcVertices == null)
            this.m_GLAnimationPrimarySrcVertices = new Point3D[] { new Point3D(), new Point3D(), new Point3D(), new Point3D() };
        if(this.m_GLAnimationPrimaryDstVertices == null)
            this.m_GLAnimationPrimaryDstVertices = new Point3D[] { new Point3D(), new Point3D(), new Point3D(), new Point3D() };
        if(this.m_GLAnimationSecondarySrcVertices == null)
            this.m_GLAnimationSecondarySrcVertices = new Point3D[] { new Point3D(), new Point3D(), new Point3D(), new Point3D() };
        if(this.m_GLAnimationSecondaryDstVertices == null)
            this.m_GLAnimationSecondaryDstVertices = new Point3D[] { new Point3D(), new Point3D(), new Point3D(), new Point3D() };
        if(this.m_GLBitmapModelTempTextCoords == null)
            this.m_GLBitmapModelTempTextCoords = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
        if(this.m_GLAnimationPrimarySrcTextCoords == null)
            this.m_GLAnimationPrimarySrcTextCoords = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
        if(this.m_GLAnimationPrimaryDstTextCoords == null)
            this.m_GLAnimationPrimaryDstTextCoords = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
        if(this.m_GLAnimationSecondarySrcTextCoords == null)
            this.m_GLAnimationSecondarySrcTextCoords =  new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
        if(this.m_GLAnimationSecondaryDstTextCoords == null)
            this.m_GLAnimationSecondaryDstTextCoords =  new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
        
        // complete
        this.m_IsPreviewRendererInitialized = true;
    }
    
    
    /**
     * Called when all normal components initialized.
     */
    final void onNormalComponentsInitialized()
    {
        // setup UI
        this.setupUI();
        
        // find other UI components
        if (this.m_RotateDialogManager == null)
        {
            // Each lookup runs only while its field is null, so repeated calls from enter() and
            // the init handler do not register the camera-menu callback twice.
            this.m_RotateDialogManager = this.getUIComponent(IRotateDialogManager.class);
            if (this.m_RotateDialogManager == null)
                LOG.E(TAG, "onNormalComponentsInitialized() - Cannot find IRotateDialogManager");
        }
        if (this.m_UIRotationManager == null)
        {
            this.m_UIRotationManager = this.getUIComponent(IUIRotationManager.class);
            if (this.m_UIRotationManager == null)
                LOG.E(TAG, "onNormalComponentsInitialized() - Cannot find IUIRotationManager");
        }
        if (this.m_CameraMenuUI == null)
        {
            this.m_CameraMenuUI = this.getUIComponent(ICameraMenuUI.class);
            if (this.m_CameraMenuUI != null)
                this.m_CameraMenuUI.cameraMenuState.addChangedCallback(this.new CameraMenuStateChangedCallback());
            else
                LOG.E(TAG, "onNormalComponentsInitialized() - Cannot find ICameraMenuUI");
        }

    }
    
    
    /**
     * Called when panel informations changed.
     */
    final void onPanelInfosChanged()
    {
        // check state
        if(this.m_Viewfinder == null || !CloseableHandle.isValid(this.m_PreviewRendererHandle))
            return;
        
        // create arrays
        final Point3D[] primarySrcVertices = new Point3D[] { new Point3D(), new Point3D(), new Point3D(), new Point3D() };
        // Fresh arrays on each call, because the rendering runnable below captures them, while the
        // panel getters return shared caches that the next call overwrites; assignVertices and
        // assignTextures copy values out.
        final Point3D[] primaryDstVertices = new Point3D[] { new Point3D(), new Point3D(), new Point3D(), new Point3D() };
        final PointF[] primarySrcTextures = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
        final PointF[] primaryDstTextures = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
        final Point3D[] secondarySrcVertices = new Point3D[] { new Point3D(), new Point3D(), new Point3D(), new Point3D() };
        final Point3D[] secondaryDstVertices = new Point3D[] { new Point3D(), new Point3D(), new Point3D(), new Point3D() };
        final PointF[] secondarySrcTextures = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
        final PointF[] secondaryDstTextures = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
        
        // switch state
        final AnimationType animationType;
        // The animation choice runs after swipePanelInfo has already flipped positions and
        // complemented the ratios. Example: the ratios were bottom 0.4 and top 0.6 and the single
        // panel was Secondary. Now the ratios are 0.6 and 0.4 and the panel is Primary, so the
        // source is the secondary quad at (1-0.6, 1-0.4) = (0.4, 0.6), the old geometry, and the
        // target is the current primary quad.
        int panelInfosSize = m_SplitPanelInfos.size();
        if(this.getProperty(PROPERTY_CAPTURE_STATE) == SplitPhotoState.Swiping && panelInfosSize == 1 && this.m_SplitPanelInfos.get(0).imagePosition == SplitPosition.Primary)
        {
            this.assignVertices(primarySrcVertices, this.getSecondaryPanelVertices(1 - this.m_SplitPrimaryRatioBottom, 1 - this.m_SplitPrimaryRatioTop));
            this.assignVertices(primaryDstVertices, this.getPrimaryPanelVertices());
            this.assignTextures(primarySrcTextures, this.getSecondaryPanelTextCoords(1 - this.m_SplitPrimaryRatioBottom, 1 - this.m_SplitPrimaryRatioTop));
            this.assignTextures(primaryDstTextures, this.getPrimaryPanelTextCoords());
            animationType = AnimationType.MoveToRight;
        }
        else if(this.getProperty(PROPERTY_CAPTURE_STATE) == SplitPhotoState.Swiping && panelInfosSize == 1 && this.m_SplitPanelInfos.get(0).imagePosition == SplitPosition.Secondary)
        {
            // Mirror case: the panel now at Secondary starts from the primary quad of the
            // pre-swipe ratios and slides left.
            this.assignVertices(primarySrcVertices, this.getPrimaryPanelVertices(1 - this.m_SplitPrimaryRatioBottom, 1 - this.m_SplitPrimaryRatioTop));
            this.assignVertices(primaryDstVertices, this.getSecondaryPanelVertices());
            this.assignTextures(primarySrcTextures, this.getPrimaryPanelTextCoords(1 - this.m_SplitPrimaryRatioBottom, 1 - this.m_SplitPrimaryRatioTop));
            this.assignTextures(primaryDstTextures, this.getSecondaryPanelTextCoords());
            animationType = AnimationType.MoveToLeft;
        }
        else if(this.getProperty(PROPERTY_CAPTURE_STATE) == SplitPhotoState.Swiping && panelInfosSize == 2) 
        {
            // Two panels swap places: each starts from the other side's quad computed with the
            // complemented (pre-swipe) ratios and ends at its current side.
            this.assignVertices(primarySrcVertices, this.getSecondaryPanelVertices(1 - this.m_SplitPrimaryRatioBottom, 1 - this.m_SplitPrimaryRatioTop));
            this.assignVertices(primaryDstVertices, this.getPrimaryPanelVertices());
            this.assignVertices(secondarySrcVertices, this.getPrimaryPanelVertices(1 - this.m_SplitPrimaryRatioBottom, 1 - this.m_SplitPrimaryRatioTop));
            this.assignVertices(secondaryDstVertices, this.getSecondaryPanelVertices());
            this.assignTextures(primarySrcTextures, this.getSecondaryPanelTextCoords(1 - this.m_SplitPrimaryRatioBottom, 1 - this.m_SplitPrimaryRatioTop));
            this.assignTextures(primaryDstTextures, this.getPrimaryPanelTextCoords());
            this.assignTextures(secondarySrcTextures, this.getPrimaryPanelTextCoords(1 - this.m_SplitPrimaryRatioBottom, 1 - this.m_SplitPrimaryRatioTop));
            this.assignTextures(secondaryDstTextures, this.getSecondaryPanelTextCoords());
            animationType = AnimationType.ExchangeLeftRight;
        }
        else
        {
            // Outside a swipe, models are rebuilt at their final places without animation.
            animationType = AnimationType.None;
        }
        
        // update GL rendering
        final List<SplitPanelInfo> originalInfo = new ArrayList<SplitPanelInfo>();
        // Primary is added first, so model 0 is always the primary panel when one exists; the
        // animation step relies on this pairing with the Primary arrays.
        SplitPanelInfo primaryPanelInfo = this.getPrimaryPanelInfo();
        SplitPanelInfo secondaryPanelInfo = this.getSecondaryPanelInfo();
        if(primaryPanelInfo != null)
            originalInfo.add(primaryPanelInfo);
        if(secondaryPanelInfo != null)
            originalInfo.add(secondaryPanelInfo);
        // Runs on the rendering thread: old models are released, one textured model per panel is
        // built at its final position, and for animations the captured endpoints are copied into
        // the long-lived fields.
        this.m_Viewfinder.queueRenderingEvent(new Runnable()
        {
            @Override public void run()
            {
                // cleanup previous
                for (Model model : m_GLBitmapModels)
                    model.release();
                m_GLBitmapShaders.clear();
                m_GLBitmapModels.clear();
                
                // create new shaders
                for(SplitPanelInfo item : originalInfo)
                {
                    // Each panel's bitmap is uploaded as a texture when this event runs, so it
                    // must still be unrecycled at that point.
                    TextureFragmentShader shader = new TextureFragmentShader(new Texture2D(item.jpegBitmap), true);
                    m_GLBitmapShaders.add(shader);
                    
                    // create model at the final position of panel
                    Model model = new Model(4);
                    model.setFragmentShader(shader, true);
                    // Geometry is read on the rendering thread from the current ratios and canvas.
                    // Without a canvas the vertices are null and the model is left without vertex
                    // data.
                    Point3D[] vertices = getPanelVertices(item.imagePosition);
                    if(vertices != null)
                        model.setVertices(vertices);
                    model.setTextureCoordinates(getPanelTextCoords(item.imagePosition, m_SplitPrimaryRatioBottom, m_SplitPrimaryRatioTop));
                    m_GLBitmapModels.add(model);
                }
                
                // animation
                m_GLAnimationType = animationType;
                if(animationType != AnimationType.None)
                {
                    assignVertices(m_GLAnimationPrimarySrcVertices, primarySrcVertices);
                    assignVertices(m_GLAnimationPrimaryDstVertices, primaryDstVertices);
                    assignTextures(m_GLAnimationPrimarySrcTextCoords, primarySrcTextures);
                    assignTextures(m_GLAnimationPrimaryDstTextCoords, primaryDstTextures);
                    if(animationType == AnimationType.ExchangeLeftRight)
                    {
                        assignVertices(m_GLAnimationSecondarySrcVertices, secondarySrcVertices);
                        assignVertices(m_GLAnimationSecondaryDstVertices, secondaryDstVertices);
                        assignTextures(m_GLAnimationSecondarySrcTextCoords, secondarySrcTextures);
                        assignTextures(m_GLAnimationSecondaryDstTextCoords, secondaryDstTextures);
                    }
                    // setGLAnimationState queues another event behind this one, so Preparing takes
                    // effect after the models exist.
                    setGLAnimationState(AnimationState.Preparing);
                }
            }
        });
    }
    
    
    /**
     * Called when retake is triggered.
     * @param index Index of pressed panel.
     */
    final void onPanelLongPressed(int index)
    {
        // The index is not used; every long press and thumbnail tap opens the same retake menu
        // listing all panels.
        this.raiseEvent(SplitPhotoUI.EVENT_LONG_PRESS_TO_RETAKE, EventArgs.EMPTY);
        this.showRetakePictureDialog();
    }
    
    
    /**
     * Called when saving image completed.
     */
    private void onSavingImageComplete()
    {
        // Saving callback. For a reprocessed swap it returns to Reviewing; for the final image it
        // completes the capture and either enters review or resets.
        LOG.V(TAG, "onSavingImageComplete()");
        HTCCamera cameraActivity = this.getCameraActivity();
        switch (this.getProperty(PROPERTY_CAPTURE_STATE))
        {
            case NextImageProcessing:
                this.endNextImageProcessing();
                break;
            
            case FirstImageProcessing:
                // keepActionScreen is true so the action screen is not toggled; the finished flag
                // makes the next endTakingSplitPhoto raise EVENT_SPLIT_CAPTRUE_FINISHED.
                this.completeTakingPicture(true);
                this.m_SplitPhotoFinished=true;
                // Review is entered only when the activity wants an action screen and it is
                // opening or open. The event is then raised later, when leaving Reviewing runs
                // endTakingSplitPhoto through prepareNextCapture.
                if (cameraActivity.needsActionScreen()
                        && (cameraActivity.actionScreenState.equals(UIState.Opening) 
                        || cameraActivity.actionScreenState.equals(UIState.Opened))  )
                {
                    this.reviewCapture();
                }
                else
                {
                    // Without review, everything is reset at once: cover on, bitmap drawing
                    // stopped, panels cleared (the finished event is raised here), and GL models
                    // rebuilt empty.
                    this.showPreviewCover();
                    this.setGLAnimationState(AnimationState.NotDraw);
                    this.endTakingSplitPhoto();
                    this.onPanelInfosChanged();
                }
                // Reached by both branches, so the dialog shown for the second shot always closes.
                this.hideProcessingDialog();
                break;
        }
    }
    
    
    /**
     * Called when saving image failed.
     */
    private void onSavingImageFailed()
    {
        // A failure during the shot or final processing discards the whole split photo; a failure
        // while reprocessing a swap first returns to Reviewing and then ends the photo.
        LOG.V(TAG, "onSavingImageFailed()");
        switch (this.getProperty(PROPERTY_CAPTURE_STATE))
        {
            case TakingPicture:
            case FirstImageProcessing:
                {
                    // Same reset order as the non-review success path, keeping the action screen
                    // untouched.
                    this.completeTakingPicture(true);
                    this.showPreviewCover();
                    this.setGLAnimationState(AnimationState.NotDraw);
                    this.endTakingSplitPhoto();
                    this.onPanelInfosChanged();
                    this.hideProcessingDialog();
                }
                break;
                
            case NextImageProcessing:
                {
                    // endNextImageProcessing re-enables the buttons and hides the dialog while the
                    // state is still Reviewing; endTakingSplitPhoto then resets to Preparing.
                    this.endNextImageProcessing();
                    this.endTakingSplitPhoto();
                }
                break;
        }
    }
    
    
    /**
     * Called when user swipes panel in Reviewing state
     */
    final void onSwipingPanelWhenReviewing()
    {
        // Swipes count only while the action screen is open; otherwise nothing changes.
        HTCCamera htcCamera = this.getCameraActivity();
        if (!htcCamera.isActionScreenOpen())
        {
            LOG.W(TAG, "onSwipingPanelWhenReviewing() - Action screen is not opened, skip swipe");
            return;
        }
        
        // disable action screen buttons before swap images
        this.setActionScreenButtonsEnabled(false);
        // The auto-close timer stops so the screen stays open during the swap. onAnimationStopped
        // restarts it when both panels are placed.
        this.stopActionScreenTimer();
            
        // Changes the state to Swiping, mirrors the ratios, flips positions and starts the
        // exchange animation.
        this.swipePanelInfo();
        
        ++this.m_SwipeCountWhenReviewing;
        // Processing is deferred 800 ms through message 10025 and runs in processFinalImage.
        this.sendMessage(this, 10025, 800L, true);
    }
    
    
    /**
     * Called when request taking picture.
     */
    final void onTakingPicture()
    {
        // Preparing is its own case and ignores the request. Every other state, including
        // NextCaptureReady, takes the default path; FirstCaptureReady first locks rotation and the
        // sliding UI, then falls into it.
        switch (this.getProperty(PROPERTY_CAPTURE_STATE))
        {
            case FirstCaptureReady:
                // lock rotation
                this.m_CaptureRotation = this.getUIRotation();
                this.lockRotation();
                this.lockSlidingCameraUI();

                // fall-through
            default:
                // The controller receives the preview source range with the split line applied,
                // i.e. the crop the panel shows, before the state becomes TakingPicture.
                sendMessage(this.m_Controller, 10005, 0, 0, this.evaluatePreviewSourceRect(this.getCameraType(), true));
                this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.TakingPicture);
                break;
            
            case Preparing:
                LOG.V(TAG, "onTakingPicture() - Capture not ready");
                break;
        }
    }
    
    
    /**
     * Called when taking picture complete.
     */
    private void onTakingPictureComplete()
    {
        // Called for 10011. With fewer than two panels stored, it completes the capture and
        // prepares the other panel. With two, the final image is being saved, so the capture
        // handle is kept until the saving callbacks complete it.
        switch(this.getProperty(PROPERTY_CAPTURE_STATE))
        {
            case TakingPicture:
                {
                    LOG.V(TAG, "onTakingPictureComplete() - Handle:", this.m_CaptureHandle);
                    // Check process flow after take picture 1st time. 
                    // Support 2nd time when in capturing final state
                    if (this.m_SplitPanelInfos.size() < 2)
                    {
                        // OK. preparing 2nd time
                        this.completeTakingPicture(false);
                        // Preparing must be set before prepareNextCapture. If the preview is not
                        // running, HTCCameraPreviewStateChangedHandler calls prepareNextCapture
                        // once it starts.
                        this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.Preparing);
                        if (this.getCameraActivity().getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTED)
                            this.prepareNextCapture();
                    }
                    else
                    {
                        // Preview rendering is disabled once, reusing a still-valid handle; exit()
                        // closes it.
                        this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.FirstImageProcessing);
                        if(this.m_DisableGLPreviewRenderingHandle == null || !CloseableHandle.isValid(this.m_DisableGLPreviewRenderingHandle))
                            this.m_DisableGLPreviewRenderingHandle = this.m_Viewfinder.disablePreviewRendering(0);
                    }
                }
                break;
            
            default:
                // Out-of-order completion: the capture is still completed so the activity leaves
                // its taking-picture state, with the action screen left as is.
                LOG.E(TAG, "onTakingPictureComplete() - Invalid state: " + this.getProperty(PROPERTY_CAPTURE_STATE));
                this.completeTakingPicture(true);
                break;
        }
    }
    
    
    /**
     * Prepare for next capture.
     */
    final void prepareNextCapture()
    {
        this.prepareNextCapture(null);
    }
    
    
    /**
     * Prepare for next capture.
     * @param panelInfo Preview panel information, can be null.
     */
    final void prepareNextCapture(SplitPanelInfo panelInfo)
    {
        // Callers must put the state into Preparing or Reviewing first; any other state throws
        // IllegalArgumentException. From Reviewing the finished photo is ended (event raised,
        // panels cleared) before the next one is set up.
        switch (this.getProperty(PROPERTY_CAPTURE_STATE))
        {
            case Reviewing:
                this.endTakingSplitPhoto();
                break;
                
            case Preparing:
                break;
            
            // onAnimationStopped and the retake click handler set Preparing just before calling,
            // to satisfy this check.
            default:
                LOG.E(TAG, "prepareNextCapture() - Invalid state: " + this.getProperty(PROPERTY_CAPTURE_STATE));
                throw new java.lang.IllegalArgumentException();
        }
        
        // get HTCCamera instance
        HTCCamera cameraActivity = this.getCameraActivity();
        
        // close action screen if opened
        if(cameraActivity.actionScreenState.equals(UIState.Opened))
            cameraActivity.closeActionScreen();
        
        // evaluate camera type and preview position
        this.nextCameraType.setValue(this.propertyOwnerKey, this.findNextCameraType());
        final SplitPosition position;
        // With no panel given, the next camera and position follow from the remaining panels. With
        // a panel given (retake), that panel's camera is reused and its slot is freed.
        if(panelInfo == null)
        {
            // composite mode
            this.m_PreviewPosition = this.findPreviewPosition();
            position = this.m_PreviewPosition;
        }
        else
        {
            // Overrides the value findNextCameraType set just above, so a retake uses the camera
            // of the replaced shot.
            this.nextCameraType.setValue(this.propertyOwnerKey, panelInfo.cameraType);
            
            // expand mode, update original panel info
            position = panelInfo.imagePosition;
            
            // release original panel info
            Bitmap originalBitmap = panelInfo.jpegBitmap;
            // The panel's reference is cleared before the bitmap is recycled, and the panel is
            // removed before the models are rebuilt, so the rebuild never textures the recycled
            // bitmap.
            panelInfo.jpegBitmap = null;
            originalBitmap.recycle();
            
            // Example: two panels, retake of the Secondary one; the remaining panel is Primary, so
            // findPreviewPosition returns Secondary, the same slot as the removed panel.
            this.m_SplitPanelInfos.remove(panelInfo);
            this.onPanelInfosChanged();
            
            // update preview position
            this.m_PreviewPosition = this.findPreviewPosition();
        }
        
        // log
        LOG.V(TAG, "prepareNextCapture() - Preview position: ", this.m_PreviewPosition);
        LOG.V(TAG, "prepareNextCapture() - CameraType: ", this.getCameraType(), ", CameraMode: ", this.getCameraMode(), ", NextCameraType: ", this.nextCameraType.getValue(), ", position: ", position, ", preview state: ", cameraActivity.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE));
                
        // check preview
        if((cameraActivity.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTED))
        {
            // A running preview on the wrong camera or mode is switched, and the method returns
            // early with the state still Preparing. When the preview starts again,
            // HTCCameraPreviewStateChangedHandler calls this method again, and findNextCameraType
            // gives the same camera for the remaining panel.
            if(!this.nextCameraType.equals(this.getCameraType()) || this.getCameraMode() != CameraMode.Photo)
            {
                this.showPreviewCover();
                cameraActivity.switchMode(this.nextCameraType.getValue(), CameraMode.Photo);
                return;
            }
            
            // Correct camera: the stored panels are drawn without animation.
            setGLAnimationState(AnimationState.Draw);
            // Grips and mask are shown only before the first shot. If the first frame has not
            // arrived, FirstPreviewFrameStateChangedHandler does this and hides the cover.
            if (cameraActivity.isFirstPreviewFrameReceived.getValue().booleanValue())
            {
                // show grip UI
                if (this.m_SplitPanelInfos.size() == 0)
                {
                    setGLPreviewMaskVisibility(true);
                    setGLGripUIVisibility(true);
                }
                this.hidePreviewCover();
            }
        }
        
        //  get preference
        if(this.m_PreviewPosition == SplitPosition.Primary && this.m_SplitPanelInfos.size() == 0)
        {
            // The first shot restores the split line from the last session. setSplitRatio also
            // notifies the properties and the controller.
            this.setSplitRatio(ControlPosition.Bottom, m_LastSplitPrimaryRatioBottom);
            this.setSplitRatio(ControlPosition.Top, m_LastSplitPrimaryRatioTop);
        }
        
        // suspend rendering default surface
        CloseableHandle suspendRenderingHandle = null;
        // Rendering of the default surface is suspended while the source rectangle and bounds
        // change, and resumed in finally even if an update throws.
        if(this.m_OpenGLContext != null)
            suspendRenderingHandle = this.m_OpenGLContext.suspendRenderingDefaultSurface(0);
        
        // update preview
        try
        {
            // Source range first, then the bounds invalidation that calls
            // onCalculatePreviewBounds, then the published visible bounds.
            if (this.m_Viewfinder != null)
            {
                this.updatePreviewSourceRect(this.nextCameraType.getValue());
                this.m_Viewfinder.invalidatePreviewBounds();
                this.updatePreviewVisibleBounds();
            }
        }
        finally
        {
            // resume rendering default surface
            CloseableHandle.close(suspendRenderingHandle);
        }
        
        // update state and send message to processor
        this.sendMessage(this.m_Controller, 10010, 0, 0, position);
        // The controller has already been told which position the coming shot fills. With no
        // panels yet, locks are released and empty models are built for FirstCaptureReady;
        // otherwise the rotation lock stays for the second shot.
        if(this.m_SplitPanelInfos.size() == 0)
        {
            this.unlockRotation();
            this.unlockSlidingCameraUI();
            this.onPanelInfosChanged();
            this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.FirstCaptureReady);
        }
        else
            this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.NextCaptureReady);
    }
    
    
    /**
     * Process final image.
     */
    final void processFinalImage() 
    {
        // Each swipe mirrors the layout, so an even count returns to the saved layout and only the
        // Reviewing state is restored. Example: 2 swipes just end processing; 3 swipes reprocess
        // the image under a dialog until onSavingImageComplete.
        int count = this.m_SwipeCountWhenReviewing;
        this.m_SwipeCountWhenReviewing = 0;
        if(count % 2 == 0)
        {
            this.endNextImageProcessing();
        }
        else
        {
            // NextImageProcessing is what lets onSavingImageComplete and onSavingImageFailed route
            // the controller's answer back to Reviewing.
            this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.NextImageProcessing);
            this.showProcessingDialog();
            this.sendMessage(this.m_Controller, 10025, true);
        }
    }
    
    
    /**
     * Enter reviewing mode.
     */
    private void reviewCapture()
    {
        // The swipe count is reset so that only swipes made in this review affect
        // processFinalImage.
        this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.Reviewing);
        this.m_SwipeCountWhenReviewing = 0;
    }

    
    /**
     * Set action screen buttons enablement.
     */
    private void setActionScreenButtonsEnabled(boolean enabled)
    {
        // Acts only in Reviewing; components are looked up lazily and skipped when missing.
        if (this.getProperty(PROPERTY_CAPTURE_STATE) == SplitPhotoState.Reviewing)
        {
            if (this.m_CommonActionScreen == null)
                m_CommonActionScreen = this.getUIComponent(CommonActionScreen.class);
            if (this.m_CommonActionScreen != null)
            {
                LOG.V(TAG, "setActionScreenButtonsEnabled() - Enabled action screen: ", enabled);
                this.m_CommonActionScreen.setDeleteButtonEnabled(enabled);
                this.m_CommonActionScreen.setSetAsButtonEnabled(enabled);
                this.m_CommonActionScreen.setShareButtonEnabled(enabled);
                this.m_CommonActionScreen.setBackKeyEnabled(enabled);
                this.m_CommonActionScreen.setRetakeKeyEnabled(enabled);
            }
            // set effect button
            if (this.m_EffectPanelUI == null)
                this.m_EffectPanelUI = this.getUIComponent(EffectPanelUI.class);
            if (this.m_EffectPanelUI != null) 
            {
                LOG.V(TAG, "setActionScreenButtonsEnabled() - Enabled effect panel button: ", enabled);
                this.m_EffectPanelUI.setEffectButtonDisabled(enabled);
            }
        }
    }

    
    /**
     * Set state of GL animation.
     * @param state Animation state.
     */
    final void setGLAnimationState(AnimationState state)
    {
        // Queued rather than set directly: every write to m_GLAnimationState in this class runs
        // inside a rendering callback or a queued rendering event. Without a viewfinder the
        // request is dropped.
        if(this.m_Viewfinder != null)
            this.m_Viewfinder.queueRenderingEvent(new SetGLAnimationStateTask(state));
    }
    
    
    /**
     * Set visibility of grip UI in GL rendering.
     * @param visibility Visibility.
     */
    final void setGLGripUIVisibility(boolean visibility)
    {
        // Hiding grips through this task also hides the preview mask; showing them leaves the mask
        // as it is.
        if(this.m_Viewfinder != null)
            this.m_Viewfinder.queueRenderingEvent(new SetGLGripUIVisibilityTask(visibility));
    }
    
    
    /**
     * Set visibility of preview mask in GL rendering.
     * @param visibility Visibility.
     */
    final void setGLPreviewMaskVisibility(boolean visibility)
    {
        // Only the mask flag changes; it is drawn before the grips in onDrawPreviewRenderer.
        if(this.m_Viewfinder != null)
            this.m_Viewfinder.queueRenderingEvent(new SetGLPreviewMaskVisibilityTask(visibility));
    }
    
    
    // Set property value.
    @Override public <TValue> boolean setProperty(PropertyKey<TValue> key, TValue value)
    {
        // Ratio keys are routed to setSplitRatio, so they are clamped and propagated, and true is
        // returned for them. Other keys go to the base class.
        if(key == PROPERTY_SPLIT_PRIMARY_RATIO)
            this.setSplitRatio(ControlPosition.Center, (Float)value);
        else if(key == PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM)
            this.setSplitRatio(ControlPosition.Bottom, (Float)value);
        else if(key == PROPERTY_SPLIT_PRIMARY_RATIO_TOP)
            this.setSplitRatio(ControlPosition.Top, (Float)value);
        else
            return super.setProperty(key, value);
        return true;
    }
    
    
    /**
     * Set split ratio for image.
     * 
     * @param controlPostion Control position.
     * @param splitPrimaryRatio Ratio of primary panel width related to right of screen.
     */
    final void setSplitRatio(ControlPosition controlPostion, float splitPrimaryRatio)
    {
        // Input is clamped first. After updating the ends it notifies all three ratio properties,
        // tells the controller the new ends (10050), and moves the grips, mask and visible bounds
        // to match.
        float adjustedRatio = this.adjustSplitRatio(splitPrimaryRatio);
        LOG.V(TAG, "setSplitRatio() - Primary ratio: ", adjustedRatio, ", Control: ", controlPostion);
        float oldSplitPrimaryRatioBottom = this.m_SplitPrimaryRatioBottom;
        float oldSplitPrimaryRatioTop = this.m_SplitPrimaryRatioTop;
        switch (controlPostion)
        {
            // Moving one end also records it in the last-used ratios that prepareNextCapture
            // restores for the next first shot.
            case Bottom:
                this.m_SplitPrimaryRatioBottom = adjustedRatio;
                m_LastSplitPrimaryRatioBottom = adjustedRatio;
                break;

            // Moves both ends so their mean equals the clamped target and their difference (bottom
            // - top) becomes m_PerferredDistOfRatioBottomTop. Example with preferred difference
            // 0.2, bottom 0.6, top 0.4 and target 0.7: delta 0.2, no offset, bottom 0.8 clamps to
            // 0.75, so top = 1.4 - 0.75 = 0.65, mean 0.7.
            case Center:
                float deltaRatio = adjustedRatio - (this.m_SplitPrimaryRatioBottom + this.m_SplitPrimaryRatioTop) / 2.0f;
                // The offset is split evenly between the ends so the mean stays put. Example:
                // preferred 0, bottom 0.4, top 0.6 give offset 0.2, so both ends become 0.5.
                float offset = m_PerferredDistOfRatioBottomTop - (this.m_SplitPrimaryRatioBottom - this.m_SplitPrimaryRatioTop);
                float offsetPerBottomTop = Math.abs(offset) > 0.0001 ? offset / 2.0f : 0;
                this.m_SplitPrimaryRatioBottom += offsetPerBottomTop;
                this.m_SplitPrimaryRatioTop -= offsetPerBottomTop;

                this.m_SplitPrimaryRatioBottom += deltaRatio;

                float origBottom = this.m_SplitPrimaryRatioBottom;
                this.m_SplitPrimaryRatioBottom = adjustSplitRatio(origBottom);
                this.m_SplitPrimaryRatioTop += deltaRatio;

                float origTop = this.m_SplitPrimaryRatioTop;
                this.m_SplitPrimaryRatioTop = adjustSplitRatio(origTop);

                // When one end was clamped, the other is recomputed as 2*target - clamped end,
                // keeping the mean exactly at the target.
                if (origBottom != this.m_SplitPrimaryRatioBottom) {
                    this.m_SplitPrimaryRatioTop = adjustedRatio * 2f
                            - this.m_SplitPrimaryRatioBottom;
                } else if (origTop != this.m_SplitPrimaryRatioTop) {
                    this.m_SplitPrimaryRatioBottom = adjustedRatio * 2f
                            - this.m_SplitPrimaryRatioTop;
                }
                
                m_LastSplitPrimaryRatioBottom = this.m_SplitPrimaryRatioBottom;
                m_LastSplitPrimaryRatioTop = this.m_SplitPrimaryRatioTop;

                break;

            case Top:
                this.m_SplitPrimaryRatioTop = adjustedRatio;
                m_LastSplitPrimaryRatioTop = adjustedRatio;
                break;
        }

        // Old values are captured before the switch, so listeners receive true before/after pairs
        // even for the Center case.
        this.notifyPropertyChanged(PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM, oldSplitPrimaryRatioBottom, this.m_SplitPrimaryRatioBottom);
        this.notifyPropertyChanged(PROPERTY_SPLIT_PRIMARY_RATIO_TOP, oldSplitPrimaryRatioTop, this.m_SplitPrimaryRatioTop);
        this.notifyPropertyChanged(PROPERTY_SPLIT_PRIMARY_RATIO, (oldSplitPrimaryRatioBottom + oldSplitPrimaryRatioTop) / 2f,
                (this.m_SplitPrimaryRatioBottom + this.m_SplitPrimaryRatioTop) / 2f);

        // The controller receives the final ends as Float[] { bottom, top }.
        sendMessage(this.m_Controller, 10050, 0, 0, new Float[] { this.m_SplitPrimaryRatioBottom, this.m_SplitPrimaryRatioTop });

        // The grip and mask updates forward themselves to the GL thread when called elsewhere.
        this.updateGripRectangleBounds();
        this.updatePreviewMaskModelVertices();
        this.updatePreviewVisibleBounds();
    }
    
    
    /**
     * Setup UI.
     */
    private void setupUI()
    {
        // Inflates once; later calls only re-show the container. The touch listener is set on each
        // call.
        if(!this.m_IsSetupUI)
        {
            // setup layout
            this.setBaseLayoutId(R.id.SecondaryLayout);
            this.setContentLayoutId(R.layout.split_photo);
            
            // setup UI
            this.m_SplitPhotoMainContainer = this.prepareContentLayout();
            this.m_SplitPhotoPanel = (View)this.m_SplitPhotoMainContainer.findViewById(R.id.split_photo_panel);
            this.m_IsSetupUI = true;
        }
        else
            this.m_SplitPhotoMainContainer.setVisibility(View.VISIBLE);
        this.m_SplitPhotoPanel.setOnTouchListener(this.m_TouchListener);
    }
    
    
    /**
     * Show preview cover.
     */
    final void showPreviewCover()
    {
        // Idempotent: a cover is requested only when no valid cover handle exists.
        if(this.m_Viewfinder != null && !CloseableHandle.isValid(this.m_PreviewCoverHandleRef))
            this.m_PreviewCoverHandleRef = this.m_Viewfinder.showPreviewCover(0);
    }
    
    
    /**
     * Show processing dialog.
     */
    private void showProcessingDialog()
    {
        // get manager
        if(this.m_ProcessingDialogManager == null)
            this.m_ProcessingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
        // Without a dialog manager nothing is shown. An existing dialog is closed first, so one
        // handle is tracked.
        if(this.m_ProcessingDialogManager == null)
            return;
        
        // create dialog
        this.hideProcessingDialog();
        this.m_ProcessingDialogHandle = this.m_ProcessingDialogManager.showProcessingDialog(R.string.camera_splitphoto_processing_dialog_message);
    }
    
    /**
     * Non-null while the retake dialog is up; the dismiss listener clears it and
     * endTakingSplitPhoto hides the dialog.
     */
    Handle m_RetakeDialogHandle;

    private void showRetakePictureDialog() 
    {
        HTCCamera htcCamera = this.getCameraActivity();
        // No dialog is shown without a dialog manager, while the activity is paused, or while
        // another dialog is showing.
        if(this.m_RotateDialogManager == null) 
        {
            LOG.V(TAG, "showRetakePictureDialog() - No IRotateDialogManager");
        }
        else if(htcCamera.isActivityPaused.getValue().booleanValue()) 
        {
            LOG.V(TAG, "showRetakePictureDialog() - Already paused");
        } 
        else if(htcCamera.hasDialog.getValue().booleanValue()) 
        {
            LOG.V(TAG, "showRetakePictureDialog() - Has dialog");
        } 
        else 
        {
            LOG.V(TAG, "showRetakePictureDialog()");
            java.util.List<MenuItem> menuItems = new java.util.ArrayList<MenuItem>();
            // One item per panel; the item id is the panel's index in m_SplitPanelInfos, so ids
            // stay valid after reordering.
            for (int i = 0; i < this.m_SplitPanelInfos.size(); i++)
            {
                SplitPanelInfo panelInfo = this.m_SplitPanelInfos.get(i);
                MenuItem item = panelInfo.isMainCamera() ? new MenuItem(
                        htcCamera, R.string.camera_splitphoto_back_uc, 0)
                        : new MenuItem(htcCamera,
                                R.string.camera_splitphoto_front_uc, 0);
                item.setId(i);
                // Main-camera items are inserted at the top, so the back-camera choice is listed
                // first whatever the panel order.
                if(panelInfo.isMainCamera()) menuItems.add(0, item);
                else menuItems.add(item);
            }
            MenuListView content = new MenuListView(htcCamera, null);
            content.setItems(menuItems);
            content.setOnMenuItemClickedListener(new MenuListView.OnMenuItemClickedListener() 
            {
                @Override
                public void onMenuItemClicked(MenuItem item) 
                {
                    // Counters restart on every choice, before the state check, so a click outside
                    // Reviewing still clears them.
                    if(m_RetakeDialogHandle != null)
                        m_RotateDialogManager.hideDialog(m_RetakeDialogHandle);
                    //reset swipe, retake count
                    m_SwipeCounter=0;
                    m_RetakeCounter=0;
                    
                    // retake is only available while reviewing
                    if(getProperty(PROPERTY_CAPTURE_STATE) != SplitPhotoState.Reviewing)
                        return;
                    
                    // retake selected panel
                    SplitPanelInfo panelInfo = m_SplitPanelInfos.get(item.getId());
                    // m_RetakeCounter records 1 for the panel at index 0 and 2 for any other
                    // index; endTakingSplitPhoto reports it with the finished event.
                    SplitPhotoUI.this.m_RetakeCounter=(item.getId()==0?1:2);
                    showPreviewCover();
                    // Preparing is required by prepareNextCapture and keeps the remaining panel,
                    // which a call from Reviewing would clear.
                    setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.Preparing);
                    prepareNextCapture(panelInfo);
                }
            });
            HtcAlertDialog retakeDialog = new HtcAlertDialog.Builder(htcCamera)
                    .setTitle(R.string.camera_splitphoto_retake).setView(content).create();

            // The last argument is the screen height minus the menu button panel height dimension.
            this.m_RetakeDialogHandle = this.m_RotateDialogManager.showDialog(
                    retakeDialog, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            m_RetakeDialogHandle = null;
                        }
                    }, true,
                    DisplayDevice.SCREEN_HEIGHT - (int) htcCamera.getResources()
                            .getDimension(R.dimen.phone_camera_menu_button_panel_height));
        }
    }

    
    /**
     * Start action screen timer.
     */
    private void startActionScreenTimer()
    {
        // Uses only the cached action screen and never looks it up, so it does nothing until a
        // lookup in stopActionScreenTimer or setActionScreenButtonsEnabled has found it.
        if(this.m_CommonActionScreen != null)
        {
            LOG.V(TAG, "startActionScreenTimer()");
            this.m_CommonActionScreen.startAutoCloseTimer();
        }
    }
    
    
    /**
     * Stop action screen timer.
     */
    private void stopActionScreenTimer()
    {
        // Looks up and caches the action screen, which startActionScreenTimer depends on.
        if(this.m_CommonActionScreen == null)
            m_CommonActionScreen = this.getUIComponent(CommonActionScreen.class);
        if(this.m_CommonActionScreen != null)
        {
            LOG.V(TAG, "stopActionScreenTimer()");
            this.m_CommonActionScreen.stopAutoCloseTimer();
        }
    }
    
    
    /**
     * Swipe panel information.
     */
    final void swipePanelInfo()
    {
        // update state
        this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, SplitPhotoState.Swiping);
        
        // count swipe
        m_SwipeCounter++;
        
        // show preview cover
        this.showPreviewCover();
                
        // Mirrors the split line about the center: bottom 0.4 becomes 0.6 and top 0.6 becomes 0.4.
        // The state is already Swiping, so onPanelInfosChanged below picks a swipe animation.
        setSplitRatio(ControlPosition.Bottom, 1 - this.m_SplitPrimaryRatioBottom);
        setSplitRatio(ControlPosition.Top, 1 - this.m_SplitPrimaryRatioTop);
        
        // update position
        for (SplitPanelInfo item : this.m_SplitPanelInfos)
        {
            // Each panel changes side; with two panels they exchange places.
            if(item.imagePosition == SplitPosition.Primary)
                item.imagePosition = SplitPosition.Secondary;
            else if(item.imagePosition == SplitPosition.Secondary)
                item.imagePosition = SplitPosition.Primary;
        }
        
        // notify
        this.onPanelInfosChanged();
        
        // notify controller
        this.sendMessage(this.m_Controller, 10020);
    }

    
    /**
     * Un-block capture UI.
     */
    private void unblockCaptureUI()
    {
        // Releases only a block this instance holds and clears the handle, so repeated calls are
        // harmless.
        if ((this.m_CaptureUIBlockManager != null) && (this.m_CaptureUIBlockHandle != null))
        {
            this.m_CaptureUIBlockManager.unblockCaptureUI(this.m_CaptureUIBlockHandle);
            this.m_CaptureUIBlockHandle = null;
        }
    }
    
    
    /**
     * Unlock rotation.
     */
    final void unlockRotation()
    {
        // m_UIRotationManager is non-null whenever a handle exists, since lockRotation returns
        // early without it.
        if(this.m_LockRotateHandle != null)
        {
            this.m_UIRotationManager.unlockRotation(this.m_LockRotateHandle);
            this.m_LockRotateHandle = null;
        }
    }
    
    
    /**
     * Unlock sliding camera UI.
     */
    final void unlockSlidingCameraUI()
    {
        // Releases only a lock this instance holds, then clears the handle so repeated calls do
        // nothing.
        if(this.m_LockSlidingCameraHandle != null)
        {
            this.m_SlidingCameraUI.a(this.m_LockSlidingCameraHandle);
            this.m_LockSlidingCameraHandle = null;
        }
    }
    
    
    /**
     * Grip objects are created and released on the rendering thread; their bounds are written
     * there and read from the UI thread under m_GripLock.
     */
    private Rectangle m_GLGripRectangle;
    private TextureFragmentShader m_GLGripShader;
    private Drawable m_GLGripDrawable;
    private Rectangle m_GLGripRectangleBottom;
    private TextureFragmentShader m_GLGripShaderBottom;
    private Drawable m_GLGripDrawableBottom;
    private Rectangle m_GLGripRectangleTop;
    private TextureFragmentShader m_GLGripShaderTop;
    private Drawable m_GLGripDrawableTop;
    /**
     * Fed by m_TouchListener; created in initializeOverride with long press enabled.
     */
    GestureDetector m_GestureDetector;
    /**
     * Guards the grips' setBounds and getBounds across the UI and rendering threads.
     */
    private volatile Object m_GripLock = new Object();
    
    
    /**
     * Update bounds of grip UI in GL rendering.
     */
    final void updateGripRectangleBounds()
    {
        // Computes all three grip boxes on the GL thread. Called from another thread, it re-queues
        // itself and returns.
        if(this.m_OpenGLContext == null)
        {
            LOG.E(TAG, "updateGripRectangleBounds() - No m_OpenGLContext interface");
            return;
        }
        if(this.m_Viewfinder == null)
            return;
        if(!this.m_OpenGLContext.isGLThread())
        {
            this.m_OpenGLContext.runInGLThread(this.m_UpdateGripRectangleBoundsRunnable, 0);
            return;
        }
        // Without GL objects or canvas nothing is set; onInitializePreviewRenderer calls this
        // again once they exist.
        if(this.m_GLGripDrawable == null || this.m_GLGripRectangle == null || this.m_GLGripRectangle.isReleased() || this.m_CanvasBounds == null)
            return;
        // The center grip is centered on the midpoint of the split line. Canvas 0..1000 x 0..600
        // with ratios 0.4 and 0.6 and an 80x80 drawable give x 500, y 300 and box [460, 260, 540,
        // 340].
        int gripAreaX = Math.round(this.m_CanvasBounds.right - this.m_CanvasBounds.width() * (this.m_SplitPrimaryRatioBottom + this.m_SplitPrimaryRatioTop) / 2.0f);
        int gripAreaY = this.m_CanvasBounds.centerY();
        float centerX = (float) (gripAreaX - this.m_GLGripDrawable.getIntrinsicWidth() / 2);
        float centerY = (float) (gripAreaY - this.m_GLGripDrawable.getIntrinsicHeight() / 2);
        float right = (float) this.m_GLGripDrawable.getIntrinsicWidth() + centerX;
        float bottom = (float) this.m_GLGripDrawable.getIntrinsicHeight() + centerY;
        synchronized (this.m_GripLock)
        {
            this.m_GLGripRectangle.setBounds(centerX, centerY, right, bottom);
        }

        // update bottom grip
        if (this.m_GLGripDrawableBottom == null 
                || this.m_GLGripDrawableTop == null 
                || this.m_GLGripRectangleBottom == null
                || this.m_GLGripRectangleBottom.isReleased()
                || this.m_GLGripRectangleTop == null
                || this.m_GLGripRectangleTop.isReleased()
                || this.m_CanvasBounds == null)
        {
            return;
        }
        // The end grips are centered on the line's ends at the canvas bottom and top. The same
        // example gives a bottom box of [560, 560, 640, 640] and a top box of [360, -40, 440, 40];
        // odd sizes lose half a pixel to integer division.
        gripAreaX = Math.round(this.m_CanvasBounds.right - this.m_CanvasBounds.width() * m_SplitPrimaryRatioBottom);
        gripAreaY = this.m_CanvasBounds.bottom;
        centerX = (float) (gripAreaX - this.m_GLGripDrawableBottom.getIntrinsicWidth() / 2);
        centerY = (float) (gripAreaY - this.m_GLGripDrawableBottom.getIntrinsicHeight() / 2);
        right = (float) (this.m_GLGripDrawableBottom.getIntrinsicWidth() + centerX);
        bottom = (float) (this.m_GLGripDrawableBottom.getIntrinsicHeight() + centerY);

        // update top grip
        int gripAreaXTop = Math.round(this.m_CanvasBounds.right - this.m_CanvasBounds.width()
                * m_SplitPrimaryRatioTop);
        int gripAreaYTop = this.m_CanvasBounds.top;
        float centerXTop = (float) (gripAreaXTop - this.m_GLGripDrawableTop.getIntrinsicWidth() / 2);
        float centerYTop = (float) (gripAreaYTop - this.m_GLGripDrawableTop.getIntrinsicHeight() / 2);
        float rightTop = (float) (this.m_GLGripDrawableTop.getIntrinsicWidth() + centerXTop);
        float bottomTop = (float) (this.m_GLGripDrawableTop.getIntrinsicHeight() + centerYTop);
        
        // Both end grips are set in one locked block, so a hit test never sees one updated without
        // the other.
        synchronized (m_GripLock) {
            this.m_GLGripRectangleBottom.setBounds(centerX, centerY, right, bottom);
            this.m_GLGripRectangleTop.setBounds(centerXTop, centerYTop, rightTop, bottomTop);
        }
    }
    
   
    /**
     * Reused instances for re-queuing onto the GL thread, avoiding an allocation per ratio change.
     */
    private Runnable m_UpdateGripRectangleBoundsRunnable = new Runnable()
    {
        @Override public void run()
        {
            updateGripRectangleBounds();
        }
    };
    
    
    private Runnable m_UpdatePreviewMaskModelVerticesRunnable = new Runnable()
    {
        
        @Override
        public void run()
        {
            updatePreviewMaskModelVertices();
            
        }
    };
    
    
    /**
     * Update vertices of model for drawing mask.
     */
    final void updatePreviewMaskModelVertices()
    {
        // Does nothing before the mask model exists. Called off the GL thread, it re-queues
        // itself.
        if(this.m_OpenGLContext == null || this.m_Viewfinder == null || this.m_GLPreviewMaskModel == null || this.m_GLPreviewMaskModel.isReleased())
            return;
        if(!this.m_OpenGLContext.isGLThread())
        {
            this.m_OpenGLContext.runInGLThread(this.m_UpdatePreviewMaskModelVerticesRunnable, 0);
            return;
        }
        // The mask covers exactly the secondary panel quad, so during the first shot the unused
        // side shows black.
        Point3D[] vertices = this.getSecondaryPanelVertices();
        if(vertices == null)
            return;
        this.m_GLPreviewMaskModel.setVertices(vertices);
    }
    
    
    /**
     * Update visible bounds of preview.
     */
    final void updatePreviewVisibleBounds()
    {
        // Publishes the bounding box of the panel that holds the live preview; without canvas
        // bounds the previous value stays.
        RectF previewVisibleBounds = this.m_PreviewPosition == SplitPosition.Primary ? this.getPrimaryPanelOuterBounds() : this.getSecondaryPanelOuterBounds();
        if(previewVisibleBounds != null)
            this.setReadOnlyProperty(PROPERTY_PREVIEW_VISIBLE_BOUNDS, previewVisibleBounds);
    }
    
    
    /**
     * Update source rectangle in image of preview.
     */
    final void updatePreviewSourceRect(CameraType cameraType)
    {
        // While active, the source range is set without the split line, the full preview crop.
        // When inactive the range is closed instead.
        if(this.m_Viewfinder != null)
        {
            if(this.isSplitCaptureActive.getValue())
            {
                RectF result = this.evaluatePreviewSourceRect(cameraType, false);
                LOG.V(TAG, "updatePreviewSourceRect() - Left: ", result.left, ", right: ", result.right);
                // The previous handle is passed in, so the viewfinder updates this range rather
                // than adding another.
                this.m_PreviewSourceRectHandle = this.m_Viewfinder.setPreviewSourceRect(this.m_PreviewSourceRectHandle, result.left, 0, result.right, 1, 2);
            }    
            else    
                this.m_PreviewSourceRectHandle = CloseableHandle.close(this.m_PreviewSourceRectHandle, 2);
        }
    }

    
    /**
     * Fraction of canvas width, measured from the right edge, that Primary covers at the bottom
     * and top of the split line. Kept in [0.25, 0.75] by setSplitRatio; volatile because the
     * rendering thread reads them.
     */
    volatile float m_SplitPrimaryRatioBottom = 0.5f;
    volatile float m_SplitPrimaryRatioTop = 0.5f;
    /**
     * Target bottom-minus-top difference restored by a Center adjustment; it holds the Java
     * default 0 unless assigned.
     */
    float m_PerferredDistOfRatioBottomTop;
    
    
    /**
     * Last ends chosen by the user; they survive endTakingSplitPhoto and are restored for the next
     * first shot.
     */
    private float m_LastSplitPrimaryRatioBottom = 0.5f;
    private float m_LastSplitPrimaryRatioTop = 0.5f;
    
    
    /**
     * UI state of preview.
     */
    SplitPosition m_PreviewPosition = SplitPosition.Primary;
    
    
    /**
     * Swipe counter.
     */
    private int m_SwipeCounter=0;
    
    /**
     * Retake counter.
     */
    int m_RetakeCounter=0;
    
    
    /**
     * Information of panels.
     */
    List<SplitPanelInfo> m_SplitPanelInfos = new ArrayList<SplitPanelInfo>();
    
    
    /**
     * Flag indicates that finish event should be sent.
     */
    private boolean m_SplitPhotoFinished = false; 
    
    
    /**
     * Animation state.
     */
    AnimationState m_GLAnimationState = AnimationState.Stop;
    
    
    /**
     * Stop watch for animation.
     */
    StopWatch m_GLAnimationStopWatch = new StopWatch();
    
    
    /**
     * Animation type.
     */
    AnimationType m_GLAnimationType = AnimationType.None;
    
    
    /**
     * Vertices for animation.
     */
    Point3D[] m_GLAnimationPrimarySrcVertices;
    /**
     * Src holds a panel's geometry at animation start and Dst its end geometry. Primary entries
     * drive model 0; Secondary entries drive model 1 and are used only for ExchangeLeftRight.
     */
    Point3D[] m_GLAnimationPrimaryDstVertices;
    Point3D[] m_GLAnimationSecondarySrcVertices;
    Point3D[] m_GLAnimationSecondaryDstVertices;
    PointF[] m_GLAnimationPrimarySrcTextCoords;
    PointF[] m_GLAnimationPrimaryDstTextCoords;
    PointF[] m_GLAnimationSecondarySrcTextCoords;
    PointF[] m_GLAnimationSecondaryDstTextCoords;
    
    
    /**
     * Vertices and texture coordinate for temporary GL model.
     */
    private Point3D[] m_GLBitmapModelTempVertices;
    /**
     * Per-frame scratch for interpolated geometry, also reused to read back model widths for draw
     * order.
     */
    private PointF[] m_GLBitmapModelTempTextCoords;
    
    
    /**
     * GL models.
     */
    List<Model> m_GLBitmapModels = new ArrayList<Model>();
    /**
     * Index-aligned with m_GLBitmapModels; both are cleared together on each rebuild and on
     * deinitialization.
     */
    List<TextureFragmentShader> m_GLBitmapShaders = new ArrayList<TextureFragmentShader>();
    
    
    /**
     * Model for drawing preview mask.
     */
    private Model m_GLPreviewMaskModel;
    
    
    /**
     * Flag indicates if should draw grip UI in GL rendering.
     */
    boolean m_GLShowGripUI;
    
    
    /**
     * Flag indicates if should draw preview mask in GL rendering.
     */
    boolean m_GLShowPreviewMask;
    
    // Controller and interfaces
    IOpenGLViewfinder m_Viewfinder;
    /**
     * Needed for GL-thread checks, hopping onto the GL thread, and rendering-rate and suspend
     * requests; all users null-check it.
     */
    IOpenGLContext m_OpenGLContext;
    
    
    /**
     * Preview renderer.
     */
    private final IOpenGLViewfinder.PreviewRenderer m_PreviewRenderer = new IOpenGLViewfinder.PreviewRenderer()
    {
        @Override
        public void onInitialize(PreviewRenderingParams params)
        {
            // The viewfinder calls these; onRender draws the mask and grips, and onPostRender
            // draws the panel bitmaps and advances the animation.
            onInitializePreviewRenderer(params);
        }
        
        @Override
        public void onDeinitialize(PreviewRenderingParams params)
        {
            onDeinitializePreviewRenderer();
        }
        
        @Override
        public void onRender(DrawingContext drawingContext, PreviewRenderingParams params)
        {
            onDrawPreviewRenderer(drawingContext, params);
        }
        
        @Override
        public void onPreRender(DrawingContext drawingContext, PreviewRenderingParams params)
        {
        }
        
        @Override
        public void onEglContextCreated(PreviewRenderingParams params)
        {
        }
        
        @Override
        public void onEglContextDestroyed(PreviewRenderingParams params)
        {
        }
        
        @Override
        public void onPostRender(DrawingContext drawingContext, PreviewRenderingParams params)
        {
            onDrawPostPreviewRenderer(drawingContext, params);
        }
    };
    
    /**
     * Touch listener.
     */
    private final View.OnTouchListener m_TouchListener = new View.OnTouchListener() 
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
            // A gesture starts only with ACTION_DOWN in Reviewing. The later events of that
            // gesture also reach the gesture detector and are consumed.
            if (event == null || (event.getActionMasked() == MotionEvent.ACTION_DOWN && getProperty(PROPERTY_CAPTURE_STATE) != SplitPhotoState.Reviewing))
                return false;
            if(m_GestureDetector != null)
                m_GestureDetector.onTouchEvent(event);
            // Returning true for the down event keeps the rest of the gesture flowing to the
            // detector. Returning false for a down outside Reviewing means, by standard view
            // dispatch, that this view receives no more events of that gesture.
            return true;
        }
    };
    
    
    /**
     * Detector listener.
     */
    private GestureDetector.OnGestureListener m_GestureListener = new GestureDetector.OnGestureListener() 
    {
        
        @Override
        public boolean onDown(MotionEvent e) 
        {
            return false;
        }
        
        @Override
        public void onShowPress(MotionEvent e) 
        {
            
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) 
        {
            return false;
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
        {
            return false;
        }
        
        @Override
        public void onLongPress(MotionEvent e) 
        {
            // Acts only once both panels exist and the canvas is known.
            if (m_CanvasBounds == null || m_SplitPanelInfos == null || m_SplitPanelInfos.size() < 2)   
                return;

            // x1 is the split line's top end and x2 its bottom end. Both lie at least a quarter of
            // the width right of the left edge, so the division below is never by zero.
            float x1 = m_CanvasBounds.right - m_CanvasBounds.width() * m_SplitPrimaryRatioTop;
            float x2 = m_CanvasBounds.right - m_CanvasBounds.width() * m_SplitPrimaryRatioBottom;
            List<SplitPanelInfo> panelInfos; 
            // find main top corner point
            PointF topPoint = new PointF(x1, m_CanvasBounds.top);
            PointF mainTop = x1 > x2 ? topPoint : 
                new PointF(x2, m_CanvasBounds.bottom);
            if (x1 > x2)
                panelInfos = m_SplitPanelInfos; 
            else
            {
                ArrayList<SplitPanelInfo> tmpPanelInfos = new ArrayList<SplitPanelInfo>();
                tmpPanelInfos.add(m_SplitPanelInfos.get(1));
                tmpPanelInfos.add(m_SplitPanelInfos.get(0));
                panelInfos = tmpPanelInfos;
            }
            
                
            // y on the line from the canvas top-left corner to mainTop at the touch's x. Example:
            // canvas 0..1000 x 0..600, x1 400, x2 600 give mainTop (600, 600); a touch at (300,
            // 200) gives line y 300, so 200 > 300 fails.
            PointF potentialTopPt = 
                new PointF(e.getX(), m_CanvasBounds.top + (mainTop.y - m_CanvasBounds.top) * (e.getX() - m_CanvasBounds.left) / (mainTop.x - m_CanvasBounds.left));
            
            boolean mainHit = e.getY() > potentialTopPt.y;
            
            // Below the line gives index 0, otherwise 1 while two panels are listed;
            // onPanelLongPressed then opens the retake menu.
            int index = mainHit ? 0 : panelInfos.size() > 1 ? 1 : 0;
            onPanelLongPressed(index);
            
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
            return false;
        }
    };

    
    /**
     * GL task for setting visibility of grip UI.
     */
    final class SetGLGripUIVisibilityTask implements Runnable
    {

        
        // Private fields.
        private final boolean m_ShowVisibility;
        
        
        /**
         * Initialize new SetGLGripUIVisibilityTask instance.
         * @param showVisibility Show visibility.
         */
        public SetGLGripUIVisibilityTask(boolean showVisibility)
        {
            this.m_ShowVisibility = showVisibility;
        }
        
        
        @Override
        public void run()
        {
            // Hiding grips clears the mask flag as well, so hiding leaves neither drawn; showing
            // only turns the grips on.
            if(!m_ShowVisibility)
            {
                m_GLShowGripUI = false;
                m_GLShowPreviewMask = false;
            }
            else
            {
                m_GLShowGripUI = true;
            }
        }

        
    }
    
    
    /**
     * GL task for setting visibility of preview mask.
     */
    final class SetGLPreviewMaskVisibilityTask implements Runnable
    {

        
        // Private fields.
        private final boolean m_ShowVisibility;
        
        
        /**
         * Initialize new SetGLPreviewMaskVisibilityTask instance.
         * @param showVisibility Show visibility.
         */
        public SetGLPreviewMaskVisibilityTask(boolean showVisibility)
        {
            this.m_ShowVisibility = showVisibility;
        }
        
        
        @Override
        public void run()
        {
            // Runs on the rendering thread, so m_GLShowPreviewMask changes only between frames.
            if(!this.m_ShowVisibility)
            {
                m_GLShowPreviewMask = false;
            }
            else
            {
                m_GLShowPreviewMask = true;
            }
        }

        
    }
    
    
    /**
     * GL task for setting animation state.
     */
    final class SetGLAnimationStateTask implements Runnable
    {

        
        // Private fields.
        private final AnimationState m_AnimationState;
        
        
        /**
         * Initialize new SetGLAnimationStateTask instance.
         * @param animationState Animation state.
         */
        public SetGLAnimationStateTask(AnimationState animationState)
        {
            this.m_AnimationState = animationState;
        }
        
        
        @Override
        public void run()
        {
            // Prepared is turned straight into Start. The stopwatch is restarted for every
            // requested state, so the 300 ms timing starts at this event.
            if(this.m_AnimationState == AnimationState.Prepared)
                m_GLAnimationState = AnimationState.Start;
            else
                m_GLAnimationState = this.m_AnimationState;
            m_GLAnimationStopWatch.reset().start();
        }

        
    }
    
    
    /**
     * Handler of action screen state.
     */
    private final class ActionScreenStateChangedHandler extends PropertyChangeHandler<UIState>
    {
        @Override
        protected void onChanged(Property<UIState> property, PropertyChangeEventArgs<UIState> e)
        {
            // leave reviewing state when action screen is no longer shown
            UIState state = property.getValue();
            // prepareNextCapture from Reviewing ends the photo first: finished event, panels
            // cleared, state Preparing.
            if(state != UIState.Opening && state != UIState.Opened && getProperty(PROPERTY_CAPTURE_STATE) == SplitPhotoState.Reviewing)
                prepareNextCapture();
        }
    }
    
    
    /**
     * Handler of activity pause state.
     */
    private final class IsActivityPausedChangedHandler extends PropertyChangeHandler<Boolean>
    {
        @Override
        protected void onChanged(Property<Boolean> property, PropertyChangeEventArgs<Boolean> e)
        {
            // reset split photo when pausing
            if(property.getValue().booleanValue() && isSplitCaptureActive.getValue().booleanValue())
                onAbnormalReset();
        }
    }
    
    
    /**
     * Handler of camera thread running state.
     */
    private final class IsCameraThreadRunningChangedHandler implements PropertyChangedCallback<Boolean>
    {
        @Override
        public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
        {
            // The callback fires on any change; only a running thread triggers the re-enter
            // attempt.
            if(getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_CAMERA_THREAD_RUNNING).booleanValue())
                onCameraThreadRunning();
        }
    }
    
    
    /**
     * Handler of normal components initialization state.
     */
    private final class IsNormalComponentsInitializedChangedHandler implements PropertyChangedCallback<Boolean>
    {
        @Override
        public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
        {
            // Setup runs only while split capture is active; otherwise enter() does it when called
            // later.
            if(getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED).booleanValue()
                    && isSplitCaptureActive.getValue().booleanValue())
                onNormalComponentsInitialized();
        }
    }
    
    
    /**
     * Handler of camera preview state.
     */
    private final class HTCCameraPreviewStateChangedHandler implements PropertyChangedCallback<CameraPreviewState>
    {
        /**
         * The activity is captured at construction and used to read the current preview state.
         */
        private final HTCCamera m_CameraActivity;
        
        HTCCameraPreviewStateChangedHandler(HTCCamera cameraActivity)
        {
            this.m_CameraActivity = cameraActivity;
        }
        
        @Override
        public void onPropertyChanged(Object sender, PropertyKey<CameraPreviewState> key, PropertyChangeEventArgs<CameraPreviewState> e)
        {
            // prepare capture once preview started
            if(this.m_CameraActivity.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTED
                    && isSplitCaptureActive.getValue().booleanValue()
                    && getProperty(PROPERTY_CAPTURE_STATE) == SplitPhotoState.Preparing)
                prepareNextCapture();
        }
    }
    
    
    /**
     * Handler of first preview frame state.
     */
    private final class FirstPreviewFrameStateChangedHandler extends PropertyChangeHandler<Boolean>
    {
        @Override
        protected void onChanged(Property<Boolean> property, PropertyChangeEventArgs<Boolean> e)
        {
            // Only the arrival of a first frame matters; resets to false are ignored.
            if(!property.getValue().booleanValue())
                return;
            switch(getProperty(PROPERTY_CAPTURE_STATE))
            {
                case FirstCaptureReady:
                case NextCaptureReady:
                    // show grip UI
                    if(m_SplitPanelInfos.size() == 0)
                    {
                        setGLPreviewMaskVisibility(true);
                        setGLGripUIVisibility(true);
                    }
                    // Complements prepareNextCapture, which hides the cover itself only when the
                    // first frame had already arrived.
                    hidePreviewCover();
                    break;
            }
        }
    }
    
    
    /**
     * Handler of taking picture state.
     */
    private final class TakingPictureStateChangedHandler extends PropertyChangeHandler<TakingPictureState>
    {
        @Override
        protected void onChanged(Property<TakingPictureState> property, PropertyChangeEventArgs<TakingPictureState> e)
        {
            // The activity's taking-picture state starts each shot; onTakingPicture then ignores
            // it while Preparing.
            if(property.getValue() == TakingPictureState.TakingPicture && isSplitCaptureActive.getValue().booleanValue())
                onTakingPicture();
        }
    }
    
    
    /**
     * Handler of activation of HTCCamera.
     */
    private final class HTCCameraActivatedHandler implements EventHandler<EventArgs>
    {
        /**
         * Re-locks only after a split photo has started, i.e. after onTakingPicture saved a
         * capture rotation.
         */
        @Override
        public void onEventReceived(EventKey<EventArgs> key, EventArgs e)
        {
            // lock rotation again if capturing has started
            if(m_CaptureRotation != null)
                lockRotation();
        }
    }
    
    
    /**
     * Handler of auto focus starting.
     */
    private final class HTCCameraAutoFocusStartingHandler implements EventHandler<EventArgs>
    {
        @Override
        public void onEventReceived(EventKey<EventArgs> key, EventArgs e)
        {
            // Only logs the capture state; no state changes.
            LOG.V(TAG, "Auto focus starting, state: ", getProperty(PROPERTY_CAPTURE_STATE));
        }
    }
    
    
    /**
     * Handler of key down event.
     */
    private final class HTCCameraKeyDownHandler implements com.htc.camera2.event.EventHandler<KeyEventArgs>
    {
        private final HTCCamera m_CameraActivity;
        
        HTCCameraKeyDownHandler(HTCCamera cameraActivity)
        {
            this.m_CameraActivity = cameraActivity;
        }
        
        /**
         * Any key stops the auto-close timer while reviewing with the action screen open, so the
         * screen stays up.
         */
        @Override
        public void onEventReceived(com.htc.camera2.event.Event<KeyEventArgs> event, Object sender, KeyEventArgs e)
        {
            // keep action screen open while user interacts in reviewing state
            if(this.m_CameraActivity.isActionScreenOpen() && getProperty(PROPERTY_CAPTURE_STATE) == SplitPhotoState.Reviewing)
                stopActionScreenTimer();
        }
    }
    
    
    /**
     * Handler of preview size.
     */
    @SuppressWarnings("rawtypes")
    private final class PreviewSizeChangedHandler extends PropertyChangeHandler
    {
        /**
         * Recalculates bounds through onCalculatePreviewBounds, which recomputes the canvas on the
         * main camera.
         */
        @Override
        protected void onChanged(Property property, PropertyChangeEventArgs e)
        {
            // recalculate preview bounds
            if(m_Viewfinder != null && isSplitCaptureActive.getValue().booleanValue())
                m_Viewfinder.invalidatePreviewBounds();
        }
    }
    
    
    /**
     * Callback handler of camera menu state.
     */
    private class CameraMenuStateChangedCallback extends PropertyChangeHandler<UIState>
    {


        /**
         * Reacts to every menu state change, not only closing, and only while the next shot is
         * ready.
         */
        @Override
        protected void onChanged(Property<UIState> property, PropertyChangeEventArgs<UIState> e)
        {
            // set split photo mode again when close reviewing dialog
            if(getProperty(PROPERTY_CAPTURE_STATE) == SplitPhotoState.NextCaptureReady)
                setActionScreenMode(SplitPhotoUI.ACTION_SCREEN_REVIEWING);
        }
        
        
    };



}
