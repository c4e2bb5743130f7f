/*
 * Drives the on-screen side of panorama capture and keeps camera settings consistent while
 * panorama mode is active. enterPanoramaMode links to PanoramaController2 as a camera-thread
 * component and sends it a message. It may also swap in a resolution provider, disables flash,
 * self timer, fast shot to shot and, where zooming is unsupported, zoom, then builds and opens the
 * capture UI; exitPanoramaMode undoes these steps. Messages reaching handleMessage are routed to
 * handlers for the first frame, the locked direction, stitching start and end, aborts, errors and
 * bitmaps, which update the arrows, sweep indicator, thumbnail strip, processing dialog and
 * toasts. Property callbacks registered once in initializeOverride reopen or tear down the capture
 * UI on preview, pause, popup and rotation changes, and isPanoramaActive gates nearly every path.
 */
package com.htc.camera2.component;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.camera2.CaptureHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IFlashController;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.IToastManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.R;
import com.htc.camera2.Resolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.event.Event;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.panorama.IPanoramaController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IThumbnailImageButton;
import com.htc.camera2.ui.ThumbnailImageEventArgs;
import com.htc.camera2.widget.CaptureBarButton;
import com.htc.camera2.widget.ColorMultiplyImageView;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.camera2.widget.PanoramaIndicatorView;
import com.htc.camera2.widget.PanoramaObject;
import com.htc.camera2.widget.SweepPanoramaThumbnailView;

/**
 * Provides UI of panorama capture mode.
 */
public final class PanoramaUI2 extends IPanoramaController
{

    //=============================================
    // Internal constants
    //=============================================
	private boolean inputWithPreviewCallback;
    /**
     * Codes for messages this component posts to itself; handleMessage dispatches them alongside
     * the numeric codes 6 and 9 through 12, so new codes must not collide with any of those.
     */
    private final static int MSG_CREATE_REVIEW_IMAGE = 13;
    private final static int MSG_CREATE_THUMBNAIL = 14;
    // bubble toast
    private static final int MSG_HIDE_BUBBLE_TOAST = 104;

    /**
     * Handled by making the sweep thumbnail container visible again and closing the bubble toast.
     */
    private static final int MSG_UNBLOCK_LENGTH_LIMIT = 101;
    // error message
    private static final int MSG_ERROR_SHOW_TOAST = 102;
    private static final int MSG_ERROR_CLOSE_TOAST = 103;

    /**
     * Non-null only while a bubble toast opened by showHintToast is held; hideToast always resets
     * it to null, and showHintToast opens a new toast only when it is null.
     */
    private Handle m_BubbleToastHandle;

    private IBubbleToastManager m_BubbleToastManager;
    private ICaptureBar m_CaptureBar;
    private CaptureBarButton m_CaptureButton;
    private ImageView m_CenterIndicatorView;
    /**
     * Held while panorama is active so updateFastShotToShotMode can restore the previous mode; it
     * is replaced, never stacked, on repeated updates.
     */
    private Handle m_DisableFastShotToShotHandle;

    private IFlashController m_FlashController;
    /**
     * Returned by disableFlash on entry and handed back to enableFlash on exit, then cleared so a
     * second exit cannot restore twice.
     */
    private Handle m_FlashDisabledHandle;

    /**
     * Returned by setCaptureButtonVisibility(false) on entry; exitPanoramaMode passes it back to
     * restore the capture bar button and then clears it.
     */
    private Handle m_HideCaptureBarHandle;

    private View m_InitDirectionToast;

    /**
     * Set when an ACTION_DOWN on the shutter successfully started takePicture, so the matching
     * ACTION_UP is consumed instead of stopping the capture it just started.
     */
    private boolean m_IsCaptureButtonPressedBeforeCapture;

    /**
     * True between openCaptureUI succeeding and closeCaptureUI; it makes openCaptureUI idempotent
     * and decides whether onCloseErrorToast re-shows the hint.
     */
    private boolean m_IsCaptureUIOpen;
    /**
     * Set true only when the frame with capture index 0 arrives while the activity is not paused;
     * cleared by stopCapture and onStitchStarted. stopCapture and onError both refuse to act while
     * it is false.
     */
    private boolean m_IsCapturing;
    private boolean m_IsCapturingFrame;
    private boolean m_IsInternalExit;
    /**
     * Set by the resolution-selected handler while panorama is active; exitPanoramaMode passes 1
     * instead of 0 when restoring the resolution provider and then resets it.
     */
    private boolean m_IsResolutionSyncBackNeeded;
    /**
     * Guards initializeUI so the review layout is inflated into the full-screen container and
     * listeners are attached only once.
     */
    private boolean m_IsUIInitialized;


    private ImageView m_LeftArrow;
    private ImageView m_panorama_spinner_line;
    /**
     * Looked up again on every linkToController call; stays null until the camera-thread component
     * is available, which the preview-started callback uses as the signal to re-enter.
     */
    private PanoramaController2 m_PanoramaController;
    // Handles
    private Handle m_ProcessingDialogHandle;
    private PanoramaResolutionProvider m_ResolutionProvider;

    /**
     * Non-null exactly while a provider installed by enterPanoramaMode is in place;
     * exitPanoramaMode restores with it and nulls it.
     */
    private Handle m_ResolutionProviderHandle;
    private RotateRelativeLayout m_ReviewImageContainer;
    private ImageView m_ReviewImageView;
    private View m_ArrowsContainer;
    private View m_SweepIndicatorContainer;

    /**
     * Per-frame thumbnail size in landscape; onIntermediatePhoto multiplies the width by
     * PanoramaController2.MAX_FRAME_COUNT to size the whole strip.
     */
    private int m_SingleThumbHeight;

    private int m_SingleThumbWidth;
    private ColorMultiplyImageView m_SweepIndicatorCircle;

    // UI
    private PanoramaIndicatorView m_SweepIndicator;

    private RotateRelativeLayout m_SweepThumbContainer;
    private SweepPanoramaThumbnailView m_SweepPanoramaThumb;
    /**
     * Added once to the single-frame height when the strip height is computed, in both
     * orientations.
     */
    private int m_ThumbnailBorder_Width;
    /**
     * Portrait bottom margin for the thumbnail strip, computed in initializeOverride from spacing,
     * capture-name text height, margins and the shutter drawable width.
     */
    private int m_ThumbnailBottom_margin;
    private int m_ThumbnailHeight;
    private int m_ThumbnailHeight_portrait;
    private int m_SingleThumbnailHeight_portrait;
    private int m_ThumbnailWidth;
    private int m_ThumbnailWidth_portrait;
	private int m_SingleThumbnailWidth_portrait;
    /**
     * Mirrors the activity's hasPopupBubble value; while true, openCaptureUI skips the hint toast.
     */
    private boolean m_hasPopup;

    /**
     * Set by onError and cleared by onCloseErrorToast or closeCaptureUI; while true, openCaptureUI
     * does not show the hint toast over the error toast.
     */
    private boolean m_HasError = false;
    /**
     * Limits the hint toast to once per capture-UI session; only closeCaptureUI resets it.
     */
    private boolean m_HintShowed = false;
    
    /**
     * The final false argument and the explicit base layout id go to the base controller; views
     * are not inflated here.
     */
    public PanoramaUI2(HTCCamera cameraActivity)
    {
        super("Panorama UI2", true, cameraActivity, false);
        // Read once per instance from the feature table, defaulting to false when the key is
        // absent.
        inputWithPreviewCallback = FeatureTable.current().getBoolean(FeatureTable.SWEEPPANORAMA_INPUT_WITH_PREVIEW_SOURCE, false);
        this.setBaseLayoutId(R.id.panorama_view);
        // Automatic inflation is turned off; initializeUI prepares the content layout itself when
        // panorama mode is entered.
        this.disableAutoInflateView();
    }

    // allow to close CaptureUI
    private void closeCaptureUI() {
        // Does nothing when panorama is inactive, which is why exitPanoramaMode calls it before
        // clearing isPanoramaActive. Removing the pending auto-hide message keeps a stale hide
        // from firing in the next session.
        if (isPanoramaActive.getValue().booleanValue()) {
            m_HintShowed = false;
            this.removeMessages(MSG_HIDE_BUBBLE_TOAST);
            m_HasError = false;
            m_IsCaptureUIOpen = false;
        }
    }

    // Enter panorama mode
    public void enterPanoramaMode(int flags) {
        this.enterPanoramaMode(flags, false);
    }

    /**
     * With reset false, a second call while active returns immediately; reset true forces the
     * whole entry again, which the preview-started callback uses when the controller was not yet
     * linked on the first attempt.
     */
    public void enterPanoramaMode(int flags, boolean reset) {
        LOG.V(this.TAG, "enterPanoramaMode() - start");

        if (!reset && isPanoramaActive.getValue()) {
            LOG.V(this.TAG, "enterPanoramaMode() - Already entered");
            return;
        }

        // Set before linking so that a failed link still leaves panorama marked active; the
        // preview-started callback then sees an active mode with a null controller and retries
        // with reset true.
        isPanoramaActive.setValue(propertyOwnerKey, true);

        HTCCamera cameraActivity = getCameraActivity();

        // Every step below needs the controller; if linking fails, only the active flag has
        // changed and no settings are touched.
        if (this.linkToController()) {
            // Send enter message
            this.sendMessage(m_PanoramaController, 1, flags, 0, null);

            // Set resolution provider
            if ((m_ResolutionProvider != null) && (m_ResolutionProviderHandle == null)) {
                ICaptureResolutionManager managerInterface = this.<ICaptureResolutionManager> getCameraThreadComponent(ICaptureResolutionManager.class);
                if (managerInterface != null) {
                    // Installed only when no handle is held, so a forced re-entry does not push a
                    // second provider over the first; exitPanoramaMode restores using this handle.
                    m_ResolutionProviderHandle = managerInterface.setPhotoResolutionProvider(m_ResolutionProvider, 1);

                    if (m_ResolutionProviderHandle != null) {
                        LOG.V(this.TAG, "enterPanoramaMode() - Resolution provider changed");
                    } else {
                        LOG.E(this.TAG, "enterPanoramaMode() - Cannot change resolution provider");
                    }
                } else {
                    LOG.E(this.TAG, "enterPanoramaMode() - No ICaptureResolutionManager interface");
                }
            }

            // Component references are refreshed on every entry; hideToast, showHintToast and
            // exitPanoramaMode rely on these fields.
            m_BubbleToastManager = getUIComponent(IBubbleToastManager.class);
            m_CaptureBar = this.<ICaptureBar> getUIComponent(ICaptureBar.class);
            m_FlashController = this.<IFlashController> getUIComponent(IFlashController.class);

            if (!PanoramaController2.isZoomingSupported()) {
                // Lock zoom ratio
                cameraActivity.lockZoom();
            }

            // init UI
            initializeUI();
            // Must follow initializeUI, because openCaptureUI shows views it creates, and must
            // follow the active flag being set, because openCaptureUI returns early when inactive.
            this.openCaptureUI();

            // Disable flash
            if (m_FlashController != null) {
                m_FlashDisabledHandle = m_FlashController.disableFlash();
            }

            // Disable timer
            cameraActivity.disableSelfTimer();

            if (m_CaptureBar != null) {
                // The capture bar's own button is hidden while panorama is active; the panorama
                // layout supplies its own shutter via configCaptureButtonLayout.
                m_HideCaptureBarHandle = m_CaptureBar.setCaptureButtonVisibility(false);
            }

            // Disable fast shot to shot
            this.updateFastShotToShotMode();

            LOG.V(this.TAG, "enterPanoramaMode() - end");
        } else {
            // Only the active flag was set; the isPreviewStarted callback re-enters with reset
            // once the controller becomes reachable.
            LOG.W(this.TAG, "enter() - Cannot linke to controller, enter later");
        }
    }

    /**
     * Reverses enterPanoramaMode in roughly the opposite order; calling it while inactive only
     * logs and returns.
     */
    public void exitPanoramaMode(int flags) {
        LOG.V(this.TAG, "exitPanoramaMode() - start");

        // Return directly, if we are not in panorama mode
        if (!isPanoramaActive.getValue()) {
            LOG.E(this.TAG, "Re-exit panorama mode");
            return;
        }

        // Recover from resolution provider
        if (m_ResolutionProviderHandle != null) {
            ICaptureResolutionManager managerInterface = this.<ICaptureResolutionManager> getCameraThreadComponent(ICaptureResolutionManager.class);
            if (managerInterface != null) {
                // Passes 1 when a resolution was selected during panorama, otherwise 0, and the
                // provider state is reset either way so the next entry installs a fresh one.
                managerInterface.restorePhotoResolutionProvider(m_ResolutionProviderHandle, (m_IsResolutionSyncBackNeeded ? 1 : 0));
                LOG.V(this.TAG, "exitPanoramaMode() - Resolution provider restored");
            } else {
                LOG.E(this.TAG, "exitPanoramaMode() - No ICaptureResolutionManager interface");
            }

            m_ResolutionProviderHandle = null;
            m_IsResolutionSyncBackNeeded = false;
        }

        // Check internal exit
        if (m_IsInternalExit) {
            // With the internal-exit flag set, only the resolution provider is restored and the
            // mode is marked inactive; UI teardown, flash, timer, zoom, capture bar and the
            // controller message are all skipped, and the flag is consumed.
            LOG.V(this.TAG, "Panorama InternalExit, return directly");
            m_IsInternalExit = false;
            isPanoramaActive.setValue(propertyOwnerKey, false);
            return;
        }

        // Clear panorama UI
        this.closeCaptureUI();
        // closeCaptureUI runs while isPanoramaActive is still true; it would be a no-op after the
        // flag is cleared below.
        this.hideSweepIndicator();
        this.hideThumbnailBar();

        HTCCamera cameraActivity = getCameraActivity();

        // Recover flash mode
        if (m_FlashDisabledHandle != null) {
            m_FlashController.enableFlash(m_FlashDisabledHandle);
            m_FlashDisabledHandle = null;
        }

        // Recover timer
        cameraActivity.enableSelfTimer();

        // Cleared before updateFastShotToShotMode so that method takes its restore branch instead
        // of disabling again.
        isPanoramaActive.setValue(propertyOwnerKey, false);

        // Send exit message
        if (m_PanoramaController != null) {
            // Code 2 with the caller's flags as arg1, mirroring code 1 sent on entry.
            this.sendMessage(m_PanoramaController, 2, flags, 0, null);
        } else {
            LOG.E(this.TAG, "Cannot exit panorama mode because there is no panorama controller");
        }

        // Unlock zoom
        if (!PanoramaController2.isZoomingSupported()) {
            cameraActivity.unlockZoom();
        }

        this.collapseContentLayout();

        if (m_HideCaptureBarHandle != null) {
            // The capture bar field is used unchecked here; it is non-null whenever the handle is,
            // since the handle only comes from that bar.
            m_CaptureBar.restoreCaptureButtonVisibility(m_HideCaptureBarHandle, 1);
            m_HideCaptureBarHandle = null;
        }

        // Recover fast shot to shot mode
        this.updateFastShotToShotMode();

        LOG.V(this.TAG, "exitPanoramaMode() - end");
    }

    @Override
    protected int getContentLayoutID() {
        return R.layout.specific_panorama_layout_normal;
    }

    /**
     * Uses 0 as the raw reading when no rotation manager is available, then normalises it like a
     * real reading.
     */
    private int getVirtualDeviceOrientation() {
        IUIRotationManager uiRotationManager = this.<IUIRotationManager> getUIComponent(IUIRotationManager.class);
        int deviceOrientation = ((uiRotationManager != null) ? uiRotationManager.getAvailableDeviceOrientation() : 0);
        return this.getVirtualDeviceOrientation(deviceOrientation);
    }

    /**
     * Snaps readings within 4 degrees of a multiple of 90 onto it, then shifts by the UI surface
     * rotation relative to landscape. Example: 93 has offset 3 and becomes 90; 357 has offset 87,
     * distance 3 to 90, becomes 360 and is folded to 0; 45 is left unchanged.
     */
    private int getVirtualDeviceOrientation(int deviceOrientation) {
        int offset = deviceOrientation % 90;

        if (offset <= 4) {
            deviceOrientation -= offset;
        } else {
            offset = Math.abs(offset - 90);
            if (offset <= 4) {
                deviceOrientation += offset;
                if ((deviceOrientation % 360) == 0) {
                    deviceOrientation = 0;
                }
            }
        }

        // Each surface-rotation step away from Landscape adds 90 degrees; when the UI is in
        // Landscape the shift is 0, and a negative sum gets 360 added.
        int surfaceRotation = getUIRotation().surfaceRotation;
        int appliedRotation = (surfaceRotation - UIRotation.Landscape.surfaceRotation) * 90;
        deviceOrientation += appliedRotation;
        if (deviceOrientation < 0) {
            deviceOrientation += 360;
        }

        return deviceOrientation;
    }

    /**
     * Codes 6 and 9 through 12 carry arg1 or obj payloads whose types each case casts directly;
     * anything not listed goes to the base class.
     */
    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // arg1 is the capture index and obj the frame bitmap; only index 0 changes UI state in
            // onIntermediatePhoto.
            case 6: {
                int captureIndex = msg.arg1;
                Bitmap thumbnailBitmap = (Bitmap) msg.obj;
                this.onIntermediatePhoto(captureIndex, thumbnailBitmap);
            }
            break;

            case 9: {
                int movingDirection = msg.arg1;
                this.onDirectionLocked(movingDirection);
            }
            break;

            case 10: {
                // obj must be a non-null Boolean; unboxing a null would throw here.
                boolean isErrorHandling = (Boolean) msg.obj;
                this.onStitchStarted(isErrorHandling);
            }
            break;

            case 11: {
                CaptureHandle captureHandle = (CaptureHandle) msg.obj;
                this.onStitchCompleted(captureHandle);
            }
            break;

            case 12: {
                CaptureHandle captureHandle = (CaptureHandle) msg.obj;
                this.onAborted(captureHandle);
            }
            break;

            case MSG_CREATE_REVIEW_IMAGE: {
                Bitmap reviewImage = (Bitmap) msg.obj;
                this.onReviewImageCreated(reviewImage);
            }
            break;
            case MSG_UNBLOCK_LENGTH_LIMIT:
                if (m_SweepThumbContainer != null)
                    m_SweepThumbContainer.setVisibility(View.VISIBLE);
                hideToast();
                break;
            // obj is a two-element array: the thumbnail bitmap first, then the PanoramaObject
            // describing it.
            case MSG_CREATE_THUMBNAIL: {
                Object[] params = (Object[]) msg.obj;
                Bitmap thumbnailBitmap = (Bitmap) params[0];
                PanoramaObject pObj = (PanoramaObject) params[1];
                
                // The PanoramaObject is applied before the bitmap so the view lays the new bitmap
                // out with matching data.
                if (m_SweepPanoramaThumb != null && thumbnailBitmap != null) {
                    m_SweepPanoramaThumb.setPanoramaObject(pObj);
                    m_SweepPanoramaThumb.setThumbnailBitmap(thumbnailBitmap);
                    m_SweepPanoramaThumb.invalidate();
                } else {
                    LOG.W(this.TAG, "Failed to create panorama thumbnail");
                }
                
            }
            break;

            // onError itself tolerates a null error type.
            case MSG_ERROR_SHOW_TOAST:
                PanoramaController2.ErrorType error = (PanoramaController2.ErrorType) msg.obj;
                this.onError(error);
                break;
            case MSG_ERROR_CLOSE_TOAST:
                this.onCloseErrorToast();
                break;
            case MSG_HIDE_BUBBLE_TOAST:
                this.hideToast();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Stops the frame animation as well as hiding, so the arrow does not keep animating while
     * GONE.
     */
    private void hideArrows() {
        if (m_LeftArrow != null) {
            m_LeftArrow.setVisibility(View.GONE);
            ((AnimationDrawable) m_LeftArrow.getDrawable()).stop();
        }
    }

    /**
     * Clearing the drawable hides the indicator; the old drawable is kept so its animation can
     * still be stopped.
     */
    private void hideCenterIndicator() {
        if (m_CenterIndicatorView != null) {
            Drawable currentIndicator = m_CenterIndicatorView.getDrawable();

            // Hide
            m_CenterIndicatorView.setImageDrawable(null);

            // Stop animation
            if (currentIndicator instanceof AnimationDrawable) {
                ((AnimationDrawable) currentIndicator).stop();
            }
        }
    }

    /**
     * Recycles the review bitmap set by onReviewImageCreated and makes the image view invisible.
     * When visible, the container fades out first and the recycle happens in the completion
     * callback, so the bitmap is not recycled while still drawn.
     */
    private void hideReviewScreen() {
        if (m_ReviewImageContainer != null) {

            // Check visibility for fade out
            if (m_ReviewImageContainer.getVisibility() == View.VISIBLE) {
                // Arguments hide the view with animation, then run the callback when the animation
                // ends.
                this.showUI(m_ReviewImageContainer, false, true, new Runnable() {
                    @Override
                    public void run() {
                        // Recycle previous bitmap
                        ImageUtility.recycleDrawable(m_ReviewImageView.getDrawable());
                        m_ReviewImageView.setImageDrawable(null);
                        m_ReviewImageView.setVisibility(View.INVISIBLE);
                    }
                });
            } else // just remove content
            {
                // Recycle previous bitmap
                ImageUtility.recycleDrawable(m_ReviewImageView.getDrawable());
                m_ReviewImageView.setImageDrawable(null);
                m_ReviewImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Resetting the direction to 0 lets the next capture start with no direction until
     * onDirectionLocked sets one.
     */
    private void hideSweepIndicator() {
        if (m_SweepIndicatorContainer != null) {
            m_SweepIndicatorContainer.setVisibility(View.GONE);
            m_SweepIndicator.setPanoramaDirection(0);
        }

    }

    /**
     * INVISIBLE keeps the container's layout space; reset releases the thumbnail view's data so a
     * later capture starts empty.
     */
    private void hideThumbnailBar() {
        if (m_SweepThumbContainer != null) {
            m_SweepThumbContainer.setVisibility(View.INVISIBLE);
        }

        // Release all resources
        if (m_SweepPanoramaThumb != null) {
            m_SweepPanoramaThumb.reset();
        }
    }

    /**
     * Runs once per component, so dimensions, event listeners and property callbacks registered
     * here are not duplicated across panorama entries.
     */
    @Override
    protected void initializeOverride() {
        super.initializeOverride();

        // Cache dimensions
        Resources resources = getCameraActivity().getResources();
        m_ThumbnailWidth = resources.getDimensionPixelSize(R.dimen.panorama_thumb_width);
        m_ThumbnailWidth_portrait = resources.getDimensionPixelSize(R.dimen.panorama_thumb_portrait_width);
        m_ThumbnailHeight_portrait = resources.getDimensionPixelSize(R.dimen.panorama_thumb_portrait_height);
        m_ThumbnailHeight = resources.getDimensionPixelSize(R.dimen.panorama_thumb_height);
        m_SingleThumbWidth = resources.getDimensionPixelSize(R.dimen.panorama_single_thumb_width);
        m_SingleThumbHeight = resources.getDimensionPixelSize(R.dimen.panorama_single_thumb_height);
        m_ThumbnailBorder_Width = resources.getDimensionPixelSize(R.dimen.panorama_thumb_frame_border);
        m_SingleThumbnailHeight_portrait = resources.getDimensionPixelSize(R.dimen.panorama_single_thumb_portrait_height);
        m_SingleThumbnailWidth_portrait = resources.getDimensionPixelSize(R.dimen.panorama_single_thumb_portrait_width);

        // Portrait strip margin = 2×spacing + capture-name text height + margin_m + shutter
        // drawable intrinsic width + 2×margin_l. Example: 8+8 + 20 + 12 + 80 + 16+16 gives 160
        // pixels.
        m_ThumbnailBottom_margin = this.getDimension(R.dimen.spacing) * 2
        		+ this.calculateCaptureNameTextHeight()
        		+ this.getDimension(R.dimen.margin_m)
        		+ getCameraActivity().getResources().getDrawable(R.drawable.camera_btn_base_l).getIntrinsicWidth()
                + this.getDimension(R.dimen.margin_l) * 2;
        // Listeners are registered regardless of mode; each handler checks isPanoramaActive
        // itself.
        this.registerEventListeners();
        this.setupPropertyChangedCallbacks();
        // Seeds the popup mirror so the first openCaptureUI knows whether to suppress the hint.
        m_hasPopup = getCameraActivity().hasPopupBubble.getValue();
    }

    /**
     * Builds the review overlay, arrows, sweep indicator and thumbnail strip, and wires the
     * shutter touch handling. Requires a non-null full-screen container holding the panorama
     * review placeholder.
     */
    private void initializeUI() {
        // Called before the initialized check, so every entry still prepares the content layout
        // even when views already exist.
        View baseLayout = this.prepareContentLayout();

        // In procedure of UI initializing
        if (m_IsUIInitialized) {
            return;
        }

        // Check UI
        if (baseLayout == null) {
            // Returns without setting the initialized flag, so the next entry tries again.
            LOG.W(this.TAG, "initializeUI() - baseLayout is null");
            return;
        }

        // Setup review UI
        {
            // inflate review layout into the full screen capture UI container
            View reviewbaselayout = this.getCameraActivity().getFullScreenCaptureUiContainer().findViewById(R.id.panorama_review);

            // Inflate panorama review view
            View contentLayout = getCameraActivity().getLayoutInflater().inflate(R.layout.specific_panorama_layout_review, null);
            // A copy of the placeholder's layout params is used, so the inflated review view fills
            // the same area without sharing the params object.
            ViewGroup.LayoutParams baseparams = reviewbaselayout.getLayoutParams();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(baseparams);
            contentLayout.setLayoutParams(params);
            // Attach review UI
            ((ViewGroup) reviewbaselayout).addView(contentLayout, 0);

            m_ReviewImageContainer = (RotateRelativeLayout) contentLayout.findViewById(R.id.panorama_review_image_container);
            m_ReviewImageView = (ImageView) m_ReviewImageContainer.findViewById(R.id.panorama_review_image);

            // Arrows
            m_ArrowsContainer = contentLayout.findViewById(R.id.panorama_arrows_container);
            m_LeftArrow = (ImageView) m_ArrowsContainer.findViewById(R.id.panorama_arrow);

            // Sweep indicator
            m_SweepIndicatorContainer = contentLayout.findViewById(R.id.panorama_sweep_indicator_container);
            m_SweepIndicator = (PanoramaIndicatorView) m_SweepIndicatorContainer.findViewById(R.id.panorama_sweep_indicator);

            m_SweepIndicatorCircle = (ColorMultiplyImageView) m_SweepIndicatorContainer.findViewById(R.id.panorama_spinner_circle);
            m_panorama_spinner_line = (ImageView) m_SweepIndicatorContainer.findViewById(R.id.panorama_spinner_line);
            if (m_SweepIndicatorCircle != null) {
            	m_SweepIndicatorCircle.setMultiplyColor(ColorMultiplyRenderer.getCategoryColor(this.getCameraActivity()));
            	m_SweepIndicatorCircle.applyColorMultiplication(true);
            }
            ((RotateRelativeLayout) m_ArrowsContainer.getParent()).setRotation(UIRotation.Landscape);
            ((RotateRelativeLayout) m_SweepIndicatorContainer).setRotation(UIRotation.Landscape);
            // Sweep thumbnail
            m_SweepThumbContainer = (RotateRelativeLayout) baseLayout.findViewById(R.id.panorama_sweep_thumb_container);
            m_SweepPanoramaThumb = (SweepPanoramaThumbnailView) baseLayout.findViewById(R.id.panorama_sweep_thumb_view);

            // When the strip reports its length limit, message code 100 goes to the controller if
            // linked; with no controller the event is dropped.
            m_SweepPanoramaThumb.addLengthLimitCallback(new SweepPanoramaThumbnailView.LengthLimitCallback() {
                @Override
                public void onLengthLimitReached() {
                    LOG.V(TAG, "Length limit is reached.");
                    if (m_PanoramaController != null) {
                        sendMessage(m_PanoramaController, 100);
                    }
                }
            });

            // Binds the tinted circle to the indicator so it is drawn with the indicator's state.
            m_SweepIndicator.attachIndicatorCircleView(m_SweepIndicatorCircle);
        }

        // Must run before the touch listener below, because it assigns the shutter button field.
        this.configCaptureButtonLayout(baseLayout);
        // Setup UI event handlers
        m_CaptureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch outside the button's bounds clears the pressed flag and returns false,
                // so dragging off the button never stops capture. Inside, ACTION_DOWN starts a
                // capture when none is running and ACTION_UP stops one; the flag makes the first
                // release after a successful start a no-op, so press-and-release starts capture
                // and the next press-and-release stops it.
                float eventX = event.getX();
                float eventY = event.getY();

                // Check boundary
                if ((eventX < 0) || (eventX > v.getWidth()) || (eventY < 0) || (eventY > v.getHeight())) {
                    m_IsCaptureButtonPressedBeforeCapture = false;
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Capture
                            if (!m_IsCapturing
                                    && getCameraActivity().takePicture("Press panorama capture button")) {
                                // Only set when takePicture accepted the request; a rejected press
                                // leaves the flag false, so its release calls stopCapture, which
                                // returns false when nothing is capturing.
                                m_IsCaptureButtonPressedBeforeCapture = true;
                            }
                        }
                        break;

                        case MotionEvent.ACTION_UP: {
                            // Set capture flag
                            if (m_IsCaptureButtonPressedBeforeCapture) {
                                // Consumes the release belonging to the press that started
                                // capture.
                                m_IsCaptureButtonPressedBeforeCapture = false;
                            } else {
                                // Stop capturing on button up
                                PanoramaUI2.this.stopCapture();
                            }
                        }
                        break;
                    }

                    // Handled
                    return true;
                }

                // Unhandled
                return false;
            }
        });

        // Aligns the shutter with the current UI rotation immediately, since rotation callbacks
        // only fire on later changes.
        this.rotateView(m_CaptureButton, this.getUIRotation(), 0);

        // Complete UI initializing
        m_IsUIInitialized = true;

    }
    
    /**
     * Rotates the spinner line and arrows between the landscape and portrait frames and sets the
     * indicator base degree to 270 for portrait and 180 for landscape. Their containers are fixed
     * to Landscape in initializeUI, so this method alone carries the orientation.
     */
    private void rotateToPortrait(boolean isportrait) {
        if (isportrait) {
         	this.rotateView(m_panorama_spinner_line, UIRotation.Portrait, UIRotation.Landscape, 0);
	        this.rotateView(this.m_ArrowsContainer, UIRotation.Portrait, UIRotation.Landscape, 0);
	        if (m_SweepIndicator != null)
	        	m_SweepIndicator.setBaseDegree(270);
        }
        else {
        	this.rotateView(m_panorama_spinner_line, UIRotation.Landscape, UIRotation.Portrait, 0);
		    this.rotateView(this.m_ArrowsContainer, UIRotation.Landscape, UIRotation.Portrait, 0);
		    if (m_SweepIndicator != null)
		    	m_SweepIndicator.setBaseDegree(180);
        }
    }
    
    @Override
    protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation) {

       
        // The shutter follows the new rotation as well as the indicator parts.
        this.rotateToPortrait(rotation.isPortrait());
        this.rotateView(m_CaptureButton, rotation);
    }

    /**
     * Indicator parts follow the real UI rotation, not the fake one, while only the shutter button
     * follows the fake rotation; arrows are left as they are.
     */
    @Override
    protected void onEnteringFakeUIRotation(UIRotation fakeRotation, UIRotation uiRotation) {
        if (uiRotation.isLandscape()) {
        	this.rotateView(m_panorama_spinner_line, UIRotation.Landscape, UIRotation.Portrait, 0);
            if (m_SweepIndicator != null)
            	m_SweepIndicator.setBaseDegree(180);
        }
        else {
        	this.rotateView(m_panorama_spinner_line, UIRotation.Portrait, UIRotation.Landscape, 0);
            if (m_SweepIndicator != null)
            	m_SweepIndicator.setBaseDegree(270);
        }
       
        // The shutter is turned to the fake rotation; onExitingFakeUIRotation turns it back.
        this.rotateView(m_CaptureButton, fakeRotation, 0);
    }

    /**
     * Restores the indicator parts for the real rotation and returns the shutter to it.
     */
    @Override
    protected void onExitingFakeUIRotation(UIRotation fakeRotation, UIRotation uiRotation) {
        if (uiRotation.isLandscape()){
        	this.rotateView(m_panorama_spinner_line, UIRotation.Landscape, UIRotation.Portrait, 0);
        	   if (m_SweepIndicator != null)
                 	m_SweepIndicator.setBaseDegree(180);
        }
        else {
        	this.rotateView(m_panorama_spinner_line, UIRotation.Portrait, UIRotation.Landscape, 0);
           
            if (m_SweepIndicator != null)
            	m_SweepIndicator.setBaseDegree(270);
        }
        
        this.rotateView(m_CaptureButton, uiRotation);
    }

    /**
     * On success the controller is linked back to this component, which is what lets it address
     * this component; on failure the field is left null.
     */
    private boolean linkToController() {
        m_PanoramaController = this.<PanoramaController2> getCameraThreadComponent(PanoramaController2.class);
        if (m_PanoramaController != null) {
            m_PanoramaController.link(this); // allow to callback
            return true;
        }
        return false;
    }

    /**
     * Clears the capture UI without showing a processing dialog and hands the handle back to the
     * activity so its picture-taking state completes.
     */
    private void onAborted(CaptureHandle captureHandle) {

        // Hide capture button
        this.showUI(m_CaptureButton, false, false);
        m_IsCaptureButtonPressedBeforeCapture = false;

        this.hideThumbnailBar();

        this.hideCenterIndicator();

        // Complete taking picture
        getCameraActivity().completeTakingPicture(captureHandle);

    }

    /**
     * Replaces the guiding arrows with the sweep indicator once a direction is known and shows the
     * thumbnail strip so frames fill it in that direction.
     */
    private void onDirectionLocked(int direction) {
        this.hideArrows();
        this.showUI(m_SweepIndicatorContainer, true, false);
        this.hideToast();


        if (m_SweepPanoramaThumb != null) {
            m_SweepPanoramaThumb.setMovingDirection(direction);
        }

        if (m_SweepThumbContainer != null) {
            m_SweepThumbContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every frame resets the screen-saver timer; only the frame with index 0 marks capture as
     * started, sizes the thumbnail strip for the current rotation and shows the arrows. A paused
     * activity leaves the capturing flag false, so stopCapture and onError then do nothing.
     */
    private void onIntermediatePhoto(int captureIndex, Bitmap thumbnailBitmap) {
        HTCCamera cameraActivity = getCameraActivity();
        cameraActivity.resetScreenSaveTimer();

        if (captureIndex == 0) {
            // Skip, if camera activity is paused
            if (!cameraActivity.isActivityPaused.getValue()) {
                // Capture is started
                m_IsCapturing = true;

                // Rotate the sweep thumbnail
                if (m_SweepThumbContainer != null) {
                    // The container is rotated to the UI rotation at capture start so the strip
                    // stays aligned for the whole sweep.
                    m_SweepThumbContainer.setRotation(getUIRotation());
                }

                // Strip size is one frame's size times PanoramaController2.MAX_FRAME_COUNT wide,
                // and one frame plus the border high, using the landscape or portrait frame
                // dimensions.
                RelativeLayout.LayoutParams thumbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (getUIRotation().isLandscape()) {
                	// Landscape, in either direction, anchors the strip bottom-centre with three
                	// small margins below it.
                	thumbParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin_s)*3;
                	thumbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                	thumbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    if (getUIRotation().equals(UIRotation.Landscape)) {
                    	thumbParams.width = (int) (m_SingleThumbWidth * PanoramaController2.MAX_FRAME_COUNT);
                    	thumbParams.height = m_SingleThumbHeight + m_ThumbnailBorder_Width;
                    	m_SweepPanoramaThumb.setLayoutParams(thumbParams);
                    	
                    } else {//landscape back
                    	thumbParams.width = (int) (m_SingleThumbWidth * PanoramaController2.MAX_FRAME_COUNT);
                    	thumbParams.height = m_SingleThumbHeight + m_ThumbnailBorder_Width;
                    	m_SweepPanoramaThumb.setLayoutParams(thumbParams);
                  
                    }
       
                } else {//portrait
                	// Portrait uses the precomputed margin so the strip sits above the shutter and
                	// capture-mode name.
                	thumbParams.bottomMargin = m_ThumbnailBottom_margin;
                	int width = m_SingleThumbnailWidth_portrait;
                   if (getUIRotation().equals(UIRotation.Portrait)) {

                    	thumbParams.width = (int) (width * PanoramaController2.MAX_FRAME_COUNT) ;
	                	thumbParams.height = m_SingleThumbnailHeight_portrait + m_ThumbnailBorder_Width;
	                	thumbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	                	thumbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	                    m_SweepPanoramaThumb.setLayoutParams(thumbParams);
                   
                   } else {//portrait back
                	 
                    	thumbParams.width = (int) (width * PanoramaController2.MAX_FRAME_COUNT) ;
                    	thumbParams.height = m_SingleThumbnailHeight_portrait + m_ThumbnailBorder_Width;
                    	thumbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	                	thumbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	                    m_SweepPanoramaThumb.setLayoutParams(thumbParams);
                   }
  
                }          
                // Dispatch UI rotation for changing layout
                m_SweepPanoramaThumb.setUiRotation(this.getUIRotation());

                // Show arrows
                this.showArrows();
            }
        }
    }

    /**
     * Receives ownership of the bitmap: it is recycled immediately when it cannot be shown,
     * otherwise it stays in the view until hideReviewScreen recycles it.
     */
    private void onReviewImageCreated(Bitmap bitmap) {
        HTCCamera cameraActivity = getCameraActivity();
        // Return directly, if camera activity is paused
        if (cameraActivity.isIdleOrPaused() || !isPanoramaActive.getValue() || (m_ReviewImageContainer == null)) {
            // Recycle bitmap
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }

        // Only sets the image; the container becomes visible when the action screen state changes
        // to Opening.
        m_ReviewImageView.setImageBitmap(bitmap);


    }

    /**
     * Closes the processing dialog opened in onStitchStarted, if any, before completing the
     * picture so the dialog never outlives the capture.
     */
    private void onStitchCompleted(CaptureHandle captureHandle) {
        LOG.V(this.TAG, "onStitchCompleted()");

        // Release processing dialog
        if (m_ProcessingDialogHandle != null) {
            IProcessingDialogManager processingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
            if (processingDialogManager != null) {
                processingDialogManager.closeProcessingDialog(m_ProcessingDialogHandle);
            } else {
                LOG.E(this.TAG, "onStitchCompleted() - No IProcessingDialogManager interface");
            }
            m_ProcessingDialogHandle = null;
        }

        // Complete taking picture
        getCameraActivity().completeTakingPicture(captureHandle);
    }

    /**
     * Tears down all capture-time UI, shows a processing dialog unless the activity is idle or
     * paused, and hides the shutter. The paused state is read once at the start so the dialog
     * decision matches the state when stitching began.
     */
    private void onStitchStarted(boolean isErrorHandling) {
        LOG.V(this.TAG, "onStitchStarted() - start");

        HTCCamera cameraActivity = getCameraActivity();
        boolean isPausedOrIdle = cameraActivity.isIdleOrPaused();

        // Change indicator state
        m_IsCapturing = false;

        // Hide all tracker UI
        this.hideThumbnailBar();
        this.hideArrows();

        if (m_InitDirectionToast != null) {
            this.showUI(m_InitDirectionToast, false, false);
        }

        this.hideCenterIndicator();

        this.hideSweepIndicator();

        if (isPausedOrIdle) {
            LOG.W(this.TAG, "Camera is paused or idle, will not show processing dialog");
        } // Create and show processing dialog
        else {
            IProcessingDialogManager processingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
            if (processingDialogManager != null) {
                // The error-handling flag selects the error stitching text instead of the normal
                // one; the returned handle is closed in onStitchCompleted.
                m_ProcessingDialogHandle = processingDialogManager.showProcessingDialog(((!isErrorHandling) ? R.string.panorama_stitching_images : R.string.panorama_stitching_error_images));
            } else {
                LOG.E(this.TAG, "onStitchStarted() - No IProcessingDialogManager interface");
            }
            // Only called on the dialog path; when idle or paused the activity is not notified.
            cameraActivity.notifyProcessingTakenPictures();
        }

        // Hide capture button
        this.showUI(m_CaptureButton, false, false);
        // Clears the press flag so a later release is not mistaken for the press that started this
        // capture.
        m_IsCaptureButtonPressedBeforeCapture = false;

        LOG.V(this.TAG, "onStitchStarted() - end");
    }

    /**
     * Shows the hint toast, sweep indicator and shutter. It runs only when panorama is active, the
     * UI is not already open and preview has started; otherwise it returns without marking the UI
     * open, so later preview or capture-UI callbacks can retry.
     */
    private void openCaptureUI() {
        if (!isPanoramaActive.getValue() || m_IsCaptureUIOpen) return;
        HTCCamera cameraActivity = getCameraActivity();
        boolean isPreviewStarted = cameraActivity.isPreviewStarted.getValue();
        if (isPreviewStarted) {
        	// The hint is suppressed while an error toast or popup bubble is showing; the error
        	// path re-offers it in onCloseErrorToast and the popup path in the hasPopupBubble
        	// callback.
        	if (!(m_HasError || m_hasPopup)) {
        		// Display toast's UI
        		this.showHintToast();
        	}
            // Read once so both the portrait adjustment and the indicator use the same normalised
            // value.
            int deviceOrientation = this.getVirtualDeviceOrientation();
            boolean isPortrait = this.getUIRotation().isPortrait();
            if (m_SweepIndicatorContainer != null) {
                // Reset sweep indicator before showing it again
                this.hideSweepIndicator();     

                if (isPortrait) {
                	this.rotateToPortrait(true);
                    // In portrait the indicator is offset by a quarter turn. Readings above 270
                    // wrap after 90 is added, so 300 becomes 30 while 90 becomes
                    // 180.
                    if (deviceOrientation > 270) {
                   	 deviceOrientation -= 270;
                    }
                    else {
                         deviceOrientation += 90;
               
                    }
                }
                else {
                	this.rotateToPortrait(false);
                }
                
                // Setup indicator orientation
                m_SweepIndicator.setDeviceOrientation(deviceOrientation);
                
                // The indicator is reset just above and then faded in with the adjusted
                // orientation.
                this.showUI(m_SweepIndicatorContainer, true, true);             
            }
            this.showUI(m_CaptureButton, true, true);
            // Set last, so an early return above leaves the UI marked closed.
            m_IsCaptureUIOpen = true;
            
        }
       
    }
    
    /**
     * All handlers are registered once and check isPanoramaActive at run time; the thumbnail-click
     * handler is skipped entirely when no thumbnail button component exists.
     */
    private void registerEventListeners() {
        HTCCamera cameraActivity = this.getCameraActivity();
        IThumbnailImageButton captureName = this.<IThumbnailImageButton> getComponent(IThumbnailImageButton.class);
        // Deactivated
        cameraActivity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
                // Deactivation stops an ongoing sweep only while no single frame is being
                // captured.
                if (isPanoramaActive.getValue() && m_IsCapturing && !m_IsCapturingFrame) {
                    stopCapture();
                }
            }
        });

        // Key down
        cameraActivity.keyDownEvent.addHandler(new com.htc.camera2.event.EventHandler<KeyEventArgs>() {

            @Override
            public void onEventReceived(Event<KeyEventArgs> event, Object sender, KeyEventArgs e) {
                if (isPanoramaActive.getValue()) {
                    switch (e.keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_CAMERA:
                        case KeyEvent.KEYCODE_ENTER:
                            // handle key events only if repeat count == 0
                            if (e.repeatCount == 0) {
                                // The key is marked handled only when a capture was actually
                                // stopped, so Back and the other keys keep their normal behaviour
                                // when nothing is capturing.
                                if (stopCapture()) {
                                    e.setHandled();
                                }
                            }
                            break;
                    }
                }
            }
        });

        // Resolution selected
        cameraActivity.resolutionSelectedEvent.addHandler(new com.htc.camera2.event.EventHandler<OneValueEventArgs<Resolution>>() {

            @Override
            public void onEventReceived(Event<OneValueEventArgs<Resolution>> event, Object sender, OneValueEventArgs<Resolution> e) {
                if (isPanoramaActive.getValue()) {
                    // Remembered so exitPanoramaMode asks the resolution manager to carry the
                    // choice back when restoring the provider.
                    m_IsResolutionSyncBackNeeded = true;
                }
            }
        });
        
        // Thumbnail button clicked event
        if (captureName != null) {
            captureName.addEventHandler(IThumbnailImageButton.EVENT_BUTTON_CLICKED, new EventHandler<ThumbnailImageEventArgs>() {
                @Override
                public void onEventReceived(Object sender, EventKey<ThumbnailImageEventArgs> eventKey, ThumbnailImageEventArgs e) {
                    // String.matches needs the whole path to match, so it must end in a slash,
                    // exactly three digits and "PANOR"; "/100PANOR" matches, "/12PANOR" and
                    // "/100PANOR/x" do not. The album is opened only for such entries and the
                    // click is consumed only if it started.
                    if (null != e.mediaInfo && null != e.mediaInfo.filePath
                            && e.mediaInfo.filePath.getFullPath().matches(".+/[0-9]{3}PANOR$")) {
                        LOG.V(TAG, "Start album by PanoramaUI");
                        Intent intent = new Intent("com.htc.album.action.VIEW_PANORAMA_SHOTS");

                        // Start activity
                        if (getCameraActivity().startAlbum(intent, e.mediaInfo)) {
                            e.setHandled();
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Wires activity properties to this component; callbacks registered here live as long as the
     * activity's properties.
     */
    private void setupPropertyChangedCallbacks() {
        HTCCamera cameraActivity = this.getCameraActivity();

        // Screen mode
        cameraActivity.actionScreenState.addChangedCallback(new PropertyChangedCallback<UIState>() {
            @Override
            public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e) {
                // The review overlay is rotated to the current UI rotation before showing, since
                // its bitmap was set earlier without becoming visible.
                if ((e.newValue == UIState.Opening) && isPanoramaActive.getValue() && (m_ReviewImageContainer != null)) {
                	m_ReviewImageContainer.setRotation(getUIRotation());
                    showUI(m_ReviewImageContainer, true, false);
                    showUI(m_ReviewImageView, true, true);
                }
            }
        });
        // Device orientation
        cameraActivity.deviceOrientation.addChangedCallback(new PropertyChangedCallback<Integer>() {
            @Override
            public void onPropertyChanged(Property<Integer> property, PropertyChangedEventArgs<Integer> e) {
                // Updates only while the sweep indicator is visible and the reading is known; the
                // normalised value goes straight to the indicator without the portrait
                // quarter-turn adjustment done in openCaptureUI.
                if (isPanoramaActive.getValue() && (e.newValue.intValue() != OrientationEventListener.ORIENTATION_UNKNOWN) && (m_SweepIndicatorContainer != null) && (m_SweepIndicatorContainer.getVisibility() == View.VISIBLE)) {
                    // Setup indicator orientation
                    {
                        // Normalises the reading: near-right angles snap and the surface rotation
                        // shift is added.
                        int deviceOrientation = getVirtualDeviceOrientation(e.newValue.intValue());
                        m_SweepIndicator.setDeviceOrientation(deviceOrientation);
                    }
                }
            }
        });

        // On activity paused
        cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                if (e.newValue) {
                    if (isPanoramaActive.getValue()) {
                        // Stop capturing
                    	HTCCamera cameraActivity = PanoramaUI2.this.getCameraActivity();
                        // Only an ongoing capture is stopped; the thumbnail, review bitmap and
                        // capture-UI state are released regardless.
                        if (cameraActivity.takingPictureState.isValueEquals(TakingPictureState.TakingPicture)) {
                            PanoramaUI2.this.stopCapture();
                        }

                        // Release all resources
                        PanoramaUI2.this.hideThumbnailBar();
                        // Recycles any review bitmap so it is not kept while the activity is
                        // paused.
                        PanoramaUI2.this.hideReviewScreen();
                        PanoramaUI2.this.closeCaptureUI();
                    }
                }
            }
        });
        
        // Capture UI open/close
        cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                // Opening is still subject to openCaptureUI's own checks on mode, preview and open
                // state.
                if (e.newValue.booleanValue()) {
                    openCaptureUI();
                } else {
                    closeCaptureUI();
                }
                // Called for both opening and closing with the new value.
                updateCaptureButton(e.newValue.booleanValue());
            }
        });
        
        // Preview state changed
        cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                // Re-enter if the controller is not linked yet
                if ((m_PanoramaController == null) && isPanoramaActive.getValue()) {
                    LOG.V(TAG, "Enter Panorama");
                    enterPanoramaMode(0, true);
                }
                // Runs on any preview change, true or false; openCaptureUI does nothing unless
                // preview is now started.
                hideReviewScreen();
                openCaptureUI();
            }
        });
        
        cameraActivity.hasPopupBubble.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(
					Property<Boolean> property,
					PropertyChangedEventArgs<Boolean> e) {
				// Only reacts to real changes while active; when a popup disappears the hint is
				// offered again, though showHintToast still refuses if it was already shown this
				// session.
				if (isPanoramaActive.getValue() && (m_hasPopup != e.newValue)) {
					m_hasPopup = e.newValue;
					if (!m_hasPopup) {
						showHintToast();
					}
				}
			}
        });
        
    }
    
    // Stop capturing
    public final boolean stopCapture() {
        // Returns true only when a capture was running and the stop request was attempted; callers
        // such as the key handler use this to decide whether the event was consumed.
        if (!isPanoramaActive.getValue()) {
            return false;
        }

        // Check capturing state
        if (!m_IsCapturing) {
            LOG.W(this.TAG, "stopCapture() - Not capturing");
            return false;
        }

        // Hide capture button
        this.showUI(m_CaptureButton, false, false);
        // Shutter and indicator are hidden before the controller is told to stop, so no further
        // input restarts capture meanwhile.
        m_IsCaptureButtonPressedBeforeCapture = false;
        this.hideSweepIndicator();

        // Recover capture flag
        m_IsCapturing = false;

        // Send stop capture message
        if (m_PanoramaController != null) {
            // Code 3 with no arguments; the capturing flag is already false, so a second stop
            // returns false.
            this.sendMessage(m_PanoramaController, 3);
        } else {
            LOG.E(this.TAG, "Cannot stop capturing because there is no panorama controller");
        }

        // True even when no controller is linked, because local capture state was already reset.
        return true;
    }

    /**
     * Update fast shot to shot mode.
     */
    private void updateFastShotToShotMode() {
        // Inactive: restores and clears any held handle. Active: restores an existing handle first
        // and then disables again, so repeated calls while active never accumulate more than one
        // disable.
        HTCCamera cameraActivity = getCameraActivity();

        // Recover fast shot to shot mode
        if (!isPanoramaActive.getValue()) {
            if (m_DisableFastShotToShotHandle != null) {
                cameraActivity.restoreFastShotToShot(m_DisableFastShotToShotHandle);
                m_DisableFastShotToShotHandle = null;
            }
        } else {
            // Disable fast shot to shot
            if (m_DisableFastShotToShotHandle != null) {
                // Restored before re-disabling so the old handle is not lost when the field is
                // overwritten.
                cameraActivity.restoreFastShotToShot(m_DisableFastShotToShotHandle);
            }
            m_DisableFastShotToShotHandle = cameraActivity.disableFastShotToShot(this.getName());
        }
    }

    private void updateCaptureButton(boolean enabled) {
    }

    /**
     * The handle field is cleared even without a toast manager, so showHintToast can open a new
     * toast next time.
     */
    private void hideToast() {
        if (m_BubbleToastManager != null) {
            m_BubbleToastManager.closeBubbleToast(m_BubbleToastHandle);
        }
        m_BubbleToastHandle = null;
    }

    /**
     * Starts the arrow's frame animation after showing it; hideArrows stops it.
     */
    private void showArrows() {
        showUI(m_LeftArrow, true, true);
        ((AnimationDrawable) m_LeftArrow.getDrawable()).start();
    }
    
    /**
     * Shows the panorama start hint at most once per capture-UI session and schedules
     * MSG_HIDE_BUBBLE_TOAST after 3000 ms. The hint still counts as shown when a toast handle
     * already existed.
     */
    private void showHintToast() {       
        if (m_HintShowed) {
            LOG.V(this.TAG, "Hint have showed before");
        } else if (m_BubbleToastManager != null) {
            // Avoids opening a second toast over one still held.
            if (m_BubbleToastHandle == null) {
                m_BubbleToastHandle = m_BubbleToastManager.showBubbleToast(R.string.how_to_start_panorama, 2);
            }
            m_HintShowed = true;
            // Hide bubbletoast automatically
            this.sendMessage(this, MSG_HIDE_BUBBLE_TOAST, 3000L, true);
        } else {
            LOG.W(this.TAG, "openCaptureUI() - No IBubbleToastManager interface");
        }
    }
    
    private void onError(PanoramaController2.ErrorType error) {
        if (error == null) {
            LOG.W(this.TAG, "onError() - error is null.");
            return;
        }
        // Errors are ignored when not capturing, except InitFailed, which can arrive before any
        // frame; they are also ignored when panorama is inactive. Example: Backward after
        // stopCapture is dropped, InitFailed while active is shown.
        if (!m_IsCapturing && !error.equals(PanoramaController2.ErrorType.InitFailed)) {
            LOG.W(this.TAG, "onError() -  Already stop to capture. return.");
            return;
        } else if (!isPanoramaActive.getValue()) {
            LOG.W(this.TAG, "onError() - nonActive.");
            return;
        } else {
            LOG.V(this.TAG, "onError()");
            m_HasError = true;
        }

        // Error types without a case keep 0 and are still passed to showToast.
        int strID = 0;
        switch (error) {
            case TooFast:
            case DetectFailed:
                strID = R.string.panorama_too_fast_error;
                break;

            case TooNarrow:
                if (getUIRotation().isLandscape()) {
                    strID = R.string.panorama_too_narrow_error_landscape;
                } else {
                    strID = R.string.panorama_too_narrow_error_portrait;
                }
                break;
            case Backward:
                strID = R.string.panorama_backward_error;
                break;
            case InitFailed:
            	strID = R.string.unable_capture_panorama_photo;
            	break;
            default:
                break;
        }
        IToastManager toastManager = this.<IToastManager> getUIComponent(IToastManager.class);
        if (toastManager != null) {
            toastManager.showToast(strID);
        } else {
            LOG.W(this.TAG, "onError() - No IToastManager interface");
        }
        
        // The error state is cleared after 3000 ms by onCloseErrorToast, which may bring the hint
        // back.
        sendMessage(this, MSG_ERROR_CLOSE_TOAST, 3000L);
    }
    
    
    /**
     * Ends the error state, closes any bubble toast and offers the hint again while the capture UI
     * is open; a stray close after the state was already cleared only logs.
     */
    private void onCloseErrorToast() {
        if (m_HasError) {
            m_HasError = false;
            this.hideToast();
            if (m_IsCaptureUIOpen) {
            	// The hint reappears only if it was not already shown in this session.
            	this.showHintToast();
            }
        } else {
            LOG.W(this.TAG, "onCloseErrorToast() -  There is no error happend. Return");
        }
    }
    
    /**
     * Places the panorama shutter so its visible base sits the same distance from the bottom as
     * the capture bar's primary button. Example: spacing 8, name text 20, margin_m 12 gives 48;
     * button width 100 minus drawable 80 leaves padding 20, so the bottom margin is 48 − 10 = 38.
     */
    private void configCaptureButtonLayout(View baseLayout) {
    	m_CaptureButton = (CaptureBarButton) baseLayout.findViewById(R.id.panorama_shutter_btn);
        m_CaptureButton.setIconResource(R.drawable.camera_btn_base_stroke);
        HTCCamera cameraActivity = this.getCameraActivity();
        Drawable tempDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_btn_base_l);
        // Half the difference between the button slot width and the drawable's width is the
        // transparent padding on each side of the icon.
        int padding_width = this.getDimension(R.dimen.capture_bar_primary_button_width) - tempDrawable.getIntrinsicWidth();
        int rightMargin = this.getDimension(R.dimen.spacing) * 2
        		+ this.calculateCaptureNameTextHeight()
        		+ this.getDimension(R.dimen.margin_m);
        ((ViewGroup.MarginLayoutParams) (m_CaptureButton.getLayoutParams())).bottomMargin = rightMargin - (padding_width / 2);
        m_CaptureButton.requestLayout();
        
    }
    
    /**
     * Returns 0 when no capture-mode manager is available, so layout margins then omit the name
     * text.
     */
    private int calculateCaptureNameTextHeight() {
    	ICaptureModeManager captureModeMgr = this.getUIComponent(ICaptureModeManager.class);
    	return( captureModeMgr != null ? captureModeMgr.getMaxCaptureModeNameTextHeight() : 0 );
    }
}
