/*
 * Runs the shopping-scan capture mode's UI on the main thread. enter checks that the camera-thread
 * ShoppingCameraController exists and that a network is connected, registers with the controller
 * by message and locks rotation to portrait. It then disables flash, geo tagging and capture, and
 * shows a user-agree dialog whose acceptance starts the Alibaba SDK. Callbacks registered in
 * initializeOverride re-enter, build the views, and start or stop the scan state as the camera
 * thread, capture UI, preview state and pause state change. The controller posts scan results back
 * as message 1001, which open a landing page or a QR text dialog, and exit releases the handles
 * enter took and clears the flags.
 */
package com.htc.camera2.shoppingcamera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.AlibabaSDK;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.IFlashController;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.Component;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.DrawCameraPreviewOverlayEventArgs;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.useragree.HtcUserAgreeDialog;
import com.htc.lib1.useragree.OnUserClickListener;
import com.htc.lib1.useragree.UserAgreeContent;
import com.taobao.ma.common.result.MaResult;
import com.taobao.ma.common.result.MaType;
import com.taobao.tae.sdk.api.MaService;
import com.taobao.tae.sdk.callback.FailureCallback;
import com.taobao.tae.sdk.callback.InitResultCallback;
import com.taobao.tae.sdk.webview.TaeWebViewUiSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the IShoppingCameraController that capture-mode code calls and as the listener
 * for its own four scan-frame animation sets.
 */
public class ShoppingCameraUI extends IShoppingCameraController implements Animation.AnimationListener {

    // [PRIVATE FIELD]
    private boolean m_IsUIInitialized = false;
    /**
     * Written only by checkNetwork and cleared by exit; startScanAnimation requires it, and enter
     * shows the user-agree dialog only while it is true.
     */
    private boolean m_IsNetWorkConnected = false;
    /**
     * Set when the user taps the settings button in the no-network dialog. On resume it makes the
     * pause callback re-enter, and the dismiss listener reads it to decide whether to leave the
     * mode.
     */
    private boolean m_leavingToSettings = false;
    /**
     * True while an enter call is waiting for the controller; it lets exit run even though
     * isShoppingCameraActive is still false.
     */
    private boolean m_reTryEnterShoppingCamera = false;
    /**
     * Guards startScanAnimation and stopAnimation so each acts once per start/stop pair;
     * onAnimationEnd ignores callbacks while it is false.
     */
    private boolean m_AnimationStarted = false;
    /**
     * Keeps the resume callback from opening the no-network dialog on top of the user-agree
     * dialog.
     */
    private boolean m_IsUserAgreeDialogShowing = false;
    /**
     * Remembers that geo tagging was on before enter turned it off, so exit turns it back on.
     */
    private boolean m_NeedToRestoreGeoTagSetting = false;
    private boolean m_RetryEnterShoppingCamera = false;

    // for animation control
    private AnimationSet animationSet_down, animationSet_up, animationSet_show, animationSet_rotate;
    /**
     * Step counter advanced by onAnimationEnd and reset to 0 by startScanAnimation and
     * stopAnimation.
     */
    private int animationSteps = 0;

    private IFlashController m_FlashController;
    private Handle m_FlashDisabledHandle;

    /**
     * Token from disableCapture; it must be handed back to enableCapture, which enter does before
     * taking a new one and exit does on leaving.
     */
    private Handle m_DisableCaptureHandle;

    private final HTCCamera mCameraActivity;
    private ShoppingCameraController mShoppingCameraController;
    private boolean m_canStartAnimation;
    /**
     * Flags and type cached when enter has to wait for the controller; message 1004 replays them
     * once the controller appears.
     */
    private int m_nCacheflags = 0;
    private ShoppingType m_CacheType = ShoppingType.Barcode;
    private int m_nCheckControllerRetryCount = 0;
    /**
     * With a 50 ms interval this allows four rechecks, roughly 200 ms of waiting, before the
     * deferred enter is abandoned.
     */
    private final int MAX_CHECK_CONTROLLER_RETRY_COUNT = 4;
    private final int TIMER_INTERVAL_CHECK_CONTROLLER = 50;

    // landing page
    private TaeWebViewUiSettings mUISettings;
    /**
     * Last result delivered by message 1001; showShoppingPage reads it.
     */
    private MaResult mScanResult;

    private IUIRotationManager m_RotationManager;
    /**
     * Non-null exactly while this UI holds the portrait lock; controlRotationLock keys every
     * decision off this handle.
     */
    private Handle m_RotationLockHandle;

    /**
     * Non-null while the no-network dialog is shown and no button has been chosen; the dismiss
     * listener treats a non-null value as a cancel.
     */
    private Handle m_SettingDialogHandle;
    /**
     * Handle of the QR result dialog; DialogHintPopUp reuses the existing dialog object while it
     * is non-null.
     */
    private Handle m_ResultDialogHandle;

    // sensor
    private Vibrator mVibratorService;

    private View m_IndicatorContainer;
    private ImageView m_FocusFrame;
    /**
     * Focus area in preview-frame pixels, built by updateFocusRectPosition and sent to the
     * controller.
     */
    private Rect focusRect;
    /**
     * Fill color for the dimmed preview area outside the scan frame.
     */
    private int ratioChangeColor;
    private View m_PowerMarkContainer;
    private View m_PowerMark;

    // the used service
    private MaService mService;

    // the focus drawable for preview overlay
    private Drawable mFocusFrameDrawable;
    private ICaptureBar m_CaptureBar;

    /**
     * Set when hideCaptureUI ran before the capture bar component existed.
     */
    private boolean m_RetryHideCaptureBar;
    /**
     * Token from hiding the capture button; exit passes it back to restore the button.
     */
    private Handle m_HideCaptureBarHandle;

    private ListView m_DialogView;
    private DialogHintAdapter m_Adapter;
    /**
     * Flags of the last enter that got past the controller check; the re-entry paths from
     * callbacks pass them again.
     */
    private int m_EnterFlags;

    private HtcAlertDialog m_AnswerDialog;
    /**
     * Overlay whose draw event drives onDrawPreviewFilter; enter and exit invalidate it so the
     * dimming appears or disappears.
     */
    private ICameraPreviewOverlay m_PreviewOverlay;

    /**
     * The base receives the component name and flags; the activity is also kept in mCameraActivity
     * for direct use by enter and the dialogs.
     */
    ShoppingCameraUI(HTCCamera cameraActivity) {
        super("Shopping-Camera UI", true, cameraActivity, false);
        mCameraActivity = cameraActivity;
    }

    @Override
    protected void handleMessage(Message msg) {
        // Codes 1001 to 1004 are handled here; any other code goes to the base handler.
        switch (msg.what) {
        case 1001: {
            // 1001 carries the MaResult in obj, stored before showShoppingPage reads it.
            mScanResult = (MaResult) msg.obj;
            showShoppingPage();
            break;
        }

        case 1002:
            // 1002 first sets m_canStartAnimation, which both startScanAnimation and
            // updateFocusRectPosition require before they do anything.
            m_canStartAnimation = true;
            startScanAnimation();
            break;

        case 1003: {
            updateFocusRectPosition();
            break;
        }

        case 1004: {
            // Retry loop for a deferred enter: counts 0 to 3 each resend 1004 after 50 ms. Once
            // the count reaches 4 the attempt is dropped, the pending flag is cleared and the
            // rotation lock enter may have taken is released. On success the counter resets and
            // the cached flags go through the public enter.
            if (m_nCheckControllerRetryCount < MAX_CHECK_CONTROLLER_RETRY_COUNT) {
                if (isControllerAvailable()) {
                    m_nCheckControllerRetryCount = 0;
                    enter(m_nCacheflags, m_CacheType);
                } else {
                    m_nCheckControllerRetryCount++;
                    sendMessage(this, 1004, TIMER_INTERVAL_CHECK_CONTROLLER);
                }
            } else {
                LOG.E(TAG, "MSG_SHOPPING_RETRY_LINK_CONTROLLER retry fail");
                m_nCheckControllerRetryCount = 0;
                m_reTryEnterShoppingCamera = false;
                controlRotationLock(false);
            }

            break;
        }

        default:
            super.handleMessage(msg);
            break;
        }
    }

    @Override
    protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation) {
        super.onUIRotationChanged(prevRotation, rotation);

        // The containers are only found by initializeUI, so rotation before that point is skipped
        // rather than touching null views.
        if (m_IsUIInitialized) {
            rotateView(m_IndicatorContainer, rotation, 0);
            rotateView(m_PowerMarkContainer, rotation, 0);
        }
    }

    /**
     * Builds the mode's views and animations once per entry; exit clears m_IsUIInitialized so the
     * next entry builds them again. It needs the capture UI already loaded, because the base
     * layout lives inside it.
     */
    private void initializeUI() {
        if (!m_IsUIInitialized) {
            setBaseLayoutId(R.id.shopping_view);

            // The capture UI should have loaded.
            setContentLayoutId(R.layout.specific_shopping_layout);

            View baseLayout = prepareContentLayout();
            // Returns without setting m_IsUIInitialized, so a later call from enter or the
            // capture-UI-loaded callback tries again.
            if (baseLayout == null) {
                LOG.W(TAG, "initializeUI() - baseLayout is null");
                return;
            }

            LOG.V(TAG, "initializeUI() ");

            // overlay color from resources
            ratioChangeColor = getCameraActivity().getResources().getColor(R.color.preview_filter_color);
            // prepare the filter area with drawable ratio, and draw it on preview by listening to event
            mFocusFrameDrawable = getCameraActivity().getResources().getDrawable(R.drawable.camera_big_scanner);

            m_IndicatorContainer = baseLayout.findViewById(R.id.shopping_indicator_container);
            m_FocusFrame = (ImageView) m_IndicatorContainer.findViewById(R.id.shopping_spinner_focus);
            m_FocusFrame.setVisibility(View.VISIBLE);
            m_IndicatorContainer.setVisibility(View.VISIBLE);

            m_PowerMarkContainer = baseLayout.findViewById(R.id.shopping_toast_container);
            m_PowerMark = (RelativeLayout) m_PowerMarkContainer.findViewById(R.id.power_mark);
            // if not landscape, lift the power mark
            if (getCameraActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) m_PowerMark.getLayoutParams();
                params.bottomMargin = (ScreenResolution.CURRENT.width - ScreenResolution.CURRENT.height) / 2;
                m_PowerMark.requestLayout();
            }
            m_PowerMark.setVisibility(View.VISIBLE);
            m_PowerMarkContainer.setVisibility(View.VISIBLE);

            // The frame has no size until layout has run, so the focus rect is computed in the
            // first pre-draw pass. The listener removes itself so this happens once per build.
            ViewTreeObserver vto = m_FocusFrame.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    m_FocusFrame.getViewTreeObserver().removeOnPreDrawListener(this);
                    updateFocusRectPosition();
                    return true;
                }
            });

            // All four sets share this object as listener, so onAnimationEnd receives the end of
            // whichever set was running.
            animationSet_down = new AnimationSet(true);
            animationSet_up = new AnimationSet(true);

            animationSet_show = new AnimationSet(true);
            animationSet_rotate = new AnimationSet(true);

            // Moves the view vertically from -1.8 to +1.8 of its own height over 1000 ms and holds
            // the end position; the up animation below is its mirror.
            TranslateAnimation transluteAnim_down = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.8f,
                    Animation.RELATIVE_TO_SELF, 1.8f);

            AlphaAnimation m_transparentLow = new AlphaAnimation(1.0f, 0.0f);

            RotateAnimation m_rotate180o = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            AlphaAnimation m_transparentLito = new AlphaAnimation(0.0f, 1.0f);

            TranslateAnimation transluteAnim_up = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.8f,
                    Animation.RELATIVE_TO_SELF, -1.8f);

            transluteAnim_down.setDuration(1000);
            transluteAnim_down.setFillAfter(true);
            animationSet_down.addAnimation(transluteAnim_down);

            // 400 ms fade to transparent; fill before and after keep the alpha fixed outside the
            // run so the view does not flash back to opaque.
            m_transparentLow.setDuration(400);
            m_transparentLow.setFillEnabled(true);// enable fill-after
            m_transparentLow.setFillBefore(true);// at beginning of duration, set to non-fill after attribute
            m_transparentLow.setFillAfter(true);// at the end of duration, always fill after
            animationSet_rotate.addAnimation(m_transparentLow);

            // Zero duration with fill-after makes the view fully opaque at once.
            m_transparentLito.setDuration(0);
            m_transparentLito.setFillAfter(true);
            animationSet_show.addAnimation(m_transparentLito);

            transluteAnim_up.setDuration(1000);
            transluteAnim_up.setFillBefore(false);
            transluteAnim_up.setFillAfter(true);
            animationSet_up.addAnimation(transluteAnim_up);

            animationSet_down.setAnimationListener(this);
            animationSet_rotate.setAnimationListener(this);
            animationSet_show.setAnimationListener(this);
            animationSet_up.setAnimationListener(this);

            // Set before the rotation and scan calls below, because startScanAnimation returns
            // early unless it is true.
            m_IsUIInitialized = true;

            final UIRotation currentOrientation = getUIRotation();
            rotateView(m_IndicatorContainer, currentOrientation, 0);
            rotateView(m_PowerMarkContainer, currentOrientation, 0);

            // Only the barcode type starts the scan state and hides the capture button at build
            // time.
            if (currentShoppingType.getValue().equals(ShoppingType.Barcode)) {
                startScanAnimation();
                hideCaptureUI();
            }
        }
    }

    // override preview frame
    private void onDrawPreviewFilter(final DrawCameraPreviewOverlayEventArgs e) {
        // Dims the preview around a centered frame of the scanner drawable's intrinsic size by
        // drawing four rectangles and leaving the frame clear. With actualHeight 1080, width 1920
        // and a 600 by 600 drawable: the top band is x 0..1080, y 0..660; the bottom band starts
        // at y 1260; the left band is x 0..240; the right band is x 840..1080, both between y 660
        // and 1260.
        if (mFocusFrameDrawable != null) {
            // get scan area size
            int frameSizeWidth = mFocusFrameDrawable.getIntrinsicWidth();
            int frameSizeHeight = mFocusFrameDrawable.getIntrinsicHeight();

            Paint previewCover = new Paint();
            previewCover.setColor(ratioChangeColor);

            // [portrait cal]
            // left-top. scan area (left, top, right, height)
            RectF upRect = new RectF(0, 0, ScreenResolution.CURRENT.actualHeight,
                    (ScreenResolution.CURRENT.width - frameSizeHeight) / 2);
            // right-bottom.
            RectF bottomRect = new RectF(0, (ScreenResolution.CURRENT.width + frameSizeHeight) / 2,
                    ScreenResolution.CURRENT.actualHeight, ScreenResolution.CURRENT.actualWidth);
            // left-top to right bottom
            RectF leftRect = new RectF(0, (ScreenResolution.CURRENT.width - frameSizeHeight) / 2,
                    (ScreenResolution.CURRENT.actualHeight - frameSizeWidth) / 2,
                    (ScreenResolution.CURRENT.width + frameSizeHeight) / 2);

            RectF rightRect = new RectF((ScreenResolution.CURRENT.actualHeight + frameSizeWidth) / 2,
                    (ScreenResolution.CURRENT.width - frameSizeHeight) / 2, ScreenResolution.CURRENT.actualHeight,
                    (ScreenResolution.CURRENT.width + frameSizeHeight) / 2);

            // draw the color
            e.canvas.drawRect(upRect, previewCover);
            e.canvas.drawRect(bottomRect, previewCover);
            e.canvas.drawRect(leftRect, previewCover);
            e.canvas.drawRect(rightRect, previewCover);

        }
    }

    /**
     * Converts the on-screen frame size into preview-frame pixels and sends the centered rect to
     * the controller. It runs from the pre-draw listener and from message 1003.
     */
    private void updateFocusRectPosition() {
        if (m_FocusFrame == null) {
            LOG.E(TAG, "cannot find FocusFrame position");
            return;
        }

        Size previewSize = getCameraActivity().previewSize.getValue();
        // Either check can stop it; it also returns until message 1002 has arrived, so an early
        // pre-draw call sends nothing and message 1003 recomputes later.
        if (previewSize == null) {
            LOG.E(TAG, "preview size is null");
            return;
        } else if (!m_canStartAnimation) {
            LOG.E(TAG, "preview frame not ready");
            return;
        }

        int height = m_FocusFrame.getHeight();
        int width = m_FocusFrame.getWidth();

        // [portrait cal]
        double widthScale = ((double) previewSize.width / ScreenResolution.CURRENT.width);
        double heightScale = ((double) previewSize.height / ScreenResolution.CURRENT.actualHeight);

        // use center crop. so get minimum scale
        double scale = Math.min(widthScale, heightScale);

        // The frame's height is scaled by widthScale and its width by heightScale to match the
        // swapped axes; the int compound assignment truncates, so 601 at 1.5 becomes 901.
        height *= widthScale;
        width *= heightScale;

        // make the rectdimension is iso with preview-size
        int rectLeft = Math.abs((previewSize.width - previewSize.height) / 2);
        int rectTop = 0;
        int minimumdimension = 8;

        //in this case we assume width > height
        int rectsize = Math.min(previewSize.width, previewSize.height);
        // to make rect x,y,width,height align 8. avoid jpeg compression crash
        rectsize = (rectsize / minimumdimension) * minimumdimension;
        Rect previewYuvRect = new Rect(rectLeft, rectTop, rectLeft + rectsize, rectTop + rectsize);

        LOG.V(TAG, " updateFocusRectPosition - height:" + height + ", width:" + width + "previewSize :" + previewSize);

        // get most center rect
        focusRect = new Rect(previewSize.width / 2 - height / 2,
                previewSize.height / 2 - width / 2,
                previewSize.width / 2 + height / 2,
                previewSize.height / 2 + width / 2);

        LOG.V(TAG, " updateFocusRectPosition - l:" + focusRect.left + ", t:" + focusRect.top + ", r:" + focusRect.right
                + ", b:" + focusRect.bottom);
        LOG.V(TAG, " reference rect - l:" + previewYuvRect.left + ", t:" + previewYuvRect.top + ", r:"
                + previewYuvRect.right + ", b:"
                + previewYuvRect.bottom);

        // 10000 + 5 /// message to controller
        ShoppingCameraUI.this.sendMessage(mShoppingCameraController, 10005, 0, 0, focusRect);
    }

    @Override
    protected void initializeOverride() {
        super.initializeOverride();

        // To catch when camera activity has been created.
        getCameraActivity().addPropertyChangedCallback(HTCCamera.PROPERTY_IS_CAMERA_THREAD_RUNNING,
                new PropertyChangedCallback<Boolean>() {

                    @Override
                    public void onPropertyChanged(Object owner, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
                        // initialize
                        if (e.newValue && isShoppingCameraActive.getValue()) {
                            enter(m_EnterFlags, currentShoppingType.getValue(), "PROPERTY_IS_CAMERA_THREAD_RUNNING");
                        }
                    }
                });

        getCameraActivity().addPropertyChangedCallback(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED,
                new PropertyChangedCallback<Boolean>() {

                    @Override
                    public void onPropertyChanged(Object owner, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
                        // enter may run before the capture layout exists, so the views are built
                        // here once it has loaded.
                        if (e.newValue && isShoppingCameraActive.getValue()) {
                            initializeUI();
                        }
                    }
                });

        getCameraActivity().isActivityPaused.addChangedCallback(
                new com.htc.camera2.property.PropertyChangedCallback<Boolean>() {

            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                // Pausing releases the portrait lock. Resuming in this mode takes it again and
                // rechecks the network; without a network the scan state stops and the settings
                // dialog appears, unless the agree dialog is up, and re-entry is skipped.
                if (e.newValue) {
                    // paused shopping camera  false -> true
                    controlRotationLock(false);
                } else {
                    // resumed: network check.
                    if (isShoppingCameraActive.getValue()) {
                        controlRotationLock(true);
                        if (!checkNetwork(getCameraActivity())) {
                            stopAnimation();
                            if (!m_IsUserAgreeDialogShowing) {
                                jumpToSettings();
                            }
                            return;
                        }
                    }

                    // The user left for system settings; coming back re-enters with the saved
                    // flags and lets enter check the network again.
                    if (m_leavingToSettings) {
                        LOG.V(TAG, "ActivityPaused false -> resume shopping camera Mode ");
                        enter(m_EnterFlags, currentShoppingType.getValue(), "isActivityPaused false");
                    }
                }
            }

        });

        getCameraActivity().isCaptureUIOpen.addChangedCallback(
                new com.htc.camera2.property.PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                if (isShoppingCameraActive.getValue()) {
                    // Closing the capture UI stops the scan state. Reopening restarts it only
                    // after initLandingService has marked the SDK ready.
                    if (!e.newValue) {
                        if (m_AnimationStarted) {
                            stopAnimation();
                        }
                    } else {
                        if (isShoppingSDKinitReady.getValue()) {
                            startScanAnimation();
                        }
                    }
                }
            }
        });

        getCameraActivity().addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE,
                new PropertyChangedCallback<CameraPreviewState>() {

                    @Override
                    public void onPropertyChanged(Object owner, PropertyKey<CameraPreviewState> key,
                            PropertyChangeEventArgs<CameraPreviewState> e) {
                        if (isShoppingCameraActive.getValue()) {

                            // Any preview state other than STARTED hides the indicator and
                            // power-mark views and stops the scan state; STARTED shows them and
                            // restarts it.
                            if (e.newValue != CameraPreviewState.STARTED) {
                                stopAnimation();
                                showUI(m_IndicatorContainer, false, false);
                                showUI(m_PowerMarkContainer, false, false);
                                LOG.V(TAG, "PROPERTY_CAMERA_PREVIEW_STATE - hideUI "
                                        + String.valueOf(e.newValue));
                            } else {
                                showUI(m_IndicatorContainer, true, false);
                                showUI(m_PowerMarkContainer, true, false);
                                LOG.V(TAG, "PROPERTY_CAMERA_PREVIEW_STATE - showUI "
                                        + String.valueOf(e.newValue));
                                startScanAnimation();
                            }
                        }

                    }
                });

        m_RotationManager = getComponent(IUIRotationManager.class);
        // The rotation manager may be created after this component. When it arrives while the mode
        // is active, the lock that enter could not take is taken now.
        if (m_RotationManager == null) {
            getComponent(IUIRotationManager.class, new Component.ComponentGotCallback<IUIRotationManager>() {
                @Override
                public void onComponentGot(IUIRotationManager component, Object callbackParam) {
                    m_RotationManager = component;
                    if (isShoppingCameraActive.getValue()) {
                        controlRotationLock(true);
                    }
                }
            });
        }

        getCameraActivity().addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED,
                new PropertyChangedCallback<Boolean>() {

                    @Override
                    public void onPropertyChanged(Object owner, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
                        // enter only locks rotation once normal components are initialized, so the
                        // lock is taken here if the mode became active earlier.
                        if (e.newValue) {
                            if (isShoppingCameraActive.getValue()) {
                                controlRotationLock(true);
                            }
                        }
                    }

                });

        m_PreviewOverlay = getComponent(ICameraPreviewOverlay.class);
        // The same draw handler is attached either now or when the overlay component is created
        // later.
        if (m_PreviewOverlay != null) {
            m_PreviewOverlay.addEventHandler(ICameraPreviewOverlay.EVENT_DRAW_OVERLAY,
                    new EventHandler<DrawCameraPreviewOverlayEventArgs>() {
                        @Override
                        public void onEventReceived(Object sender, EventKey<DrawCameraPreviewOverlayEventArgs> key,
                                DrawCameraPreviewOverlayEventArgs e) {
                            if (isShoppingCameraActive.getValue()) {
                                onDrawPreviewFilter(e);
                            }
                        }

                    });
        } else {
            getComponent(ICameraPreviewOverlay.class, new Component.ComponentGotCallback<ICameraPreviewOverlay>() {

                @Override
                public void onComponentGot(ICameraPreviewOverlay component, Object callbackParam) {
                    m_PreviewOverlay = component;
                    m_PreviewOverlay.addEventHandler(ICameraPreviewOverlay.EVENT_DRAW_OVERLAY,
                            new EventHandler<DrawCameraPreviewOverlayEventArgs>() {
                                @Override
                                public void onEventReceived(Object sender, EventKey<DrawCameraPreviewOverlayEventArgs> key,
                                        DrawCameraPreviewOverlayEventArgs e) {
                                    if (isShoppingCameraActive.getValue()) {
                                        onDrawPreviewFilter(e);
                                    }
                                }

                            });
                }
            });

        }
    }

    // control rotation lock
    private void controlRotationLock(boolean state) {
        if (m_RotationManager != null) {
            if (m_RotationLockHandle == null) {
                if (state) {
                    m_RotationLockHandle = m_RotationManager.lockRotation("ShoppingCameraUI", UIRotation.Portrait);
                } else {
                    LOG.V(TAG, "controlRotationLock - lock handle is null, no need to unlock");
                }
            } else {
                if (state == true) {
                    LOG.V(TAG, "controlRotationLock - already locked");
                } else {
                    m_RotationManager.unlockRotation(m_RotationLockHandle);
                    m_RotationLockHandle = null;
                }
            }
        } else {
            LOG.W(TAG, "RotationManager is null ,controlRotationLock - try to lock:" + state + " fail");
        }
    }

    // private enter. called by callbacks with the request source
    private void enter(int flags, final ShoppingType mType, final String requestfrom) {
        LOG.V(TAG, "enter!! from:" + requestfrom);

        // init the m_LeavingToSetting flag because we may come from jump to setting
        m_leavingToSettings = false;
        enter(flags, mType);
    }

    // public enter
    @Override
    public void enter(int flags, final ShoppingType mType) {
        LOG.V(TAG, "enter()");
        // make sure rotation lock has been set correct
        if (mCameraActivity.getProperty(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED)) {
            controlRotationLock(true);
        }

        // A repeated enter while active and linked returns here without taking a second set of
        // handles.
        if (isShoppingCameraActive.getValue() && mShoppingCameraController != null) {
            LOG.V(TAG, "shopping camera already entered!");
            return;
        }

        // controller is not available yet, retry entering later
        if (!isControllerAvailable()) {
            m_nCacheflags = flags;
            m_CacheType = mType;
            m_reTryEnterShoppingCamera = true;
            this.sendMessage(this, 1004, TIMER_INTERVAL_CHECK_CONTROLLER);
            LOG.W(TAG, "enter() controller is not abailable. re-enter later");
            return;
        }

        m_EnterFlags = flags;
        m_reTryEnterShoppingCamera = false;

        // Without a network the no-network dialog takes over and the mode stays inactive; resuming
        // from settings re-enters.
        if (!checkNetwork(mCameraActivity)) {
            // if no network, jump to settings
            jumpToSettings();
            return;
        } else {
            // switch on previous dialog but have new on showing so we need handle the leaving settings flag .
            m_leavingToSettings = false;
        }

        // link to the controller. this will return immediately
        if (linkToController()) {
            //start shopping camera controller
            sendMessage(mShoppingCameraController, 10002, flags, 0,
                    new Object[] { MaType.PRODUCT, mType });

            // Set after the start message is queued so the callbacks and the overlay handler treat
            // the mode as active from here on.
            isShoppingCameraActive.setValue(mPropertyOwnerKey, true);

            if (m_PreviewOverlay != null) {
                m_PreviewOverlay.invalidateOverlay();
            }

            // show user agree when network is connected.
            if (m_IsNetWorkConnected) {
                showUserAgreeDialog();
            }

            // it is possible that UI is not loaded.
            if (mCameraActivity.getProperty(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED)) {
                initializeUI();
            }

            // disable flash
            m_FlashController = this.getUIComponent(IFlashController.class);
            if (m_FlashController != null) {
                m_FlashDisabledHandle = m_FlashController.disableFlash();
            } else {
                getComponent(IFlashController.class, new Component.ComponentGotCallback<IFlashController>() {
                    @Override
                    public void onComponentGot(IFlashController component, Object callbackParam) {
                        if (m_FlashDisabledHandle == null && isShoppingCameraActive.getValue()) {
                            m_FlashController = component;
                            m_FlashDisabledHandle = m_FlashController.disableFlash();
                        }
                    }
                });
            }

            // store whether geo tag is enabled before ?
            m_NeedToRestoreGeoTagSetting = getSettings().getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED);
            if (m_NeedToRestoreGeoTagSetting) {
                getSettings().setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
            }

            // release previous capture-disable handle, then disable capture again.
            if (m_DisableCaptureHandle != null) {
                mCameraActivity.enableCapture(m_DisableCaptureHandle);
            }

            m_DisableCaptureHandle = mCameraActivity.disableCapture("Shopping-Camera UI");
            
            //Open camera UI , incase sub-controller need camera UI to do some work.
            openCaptureUI();

            LOG.V(TAG, "enter() - end");
        } else {
            //fail
            LOG.E(TAG, "enter() - cannot connect to shopping camera controller");
            // The lock taken at the top is released because the mode never became active.
            controlRotationLock(false);
            return;
        }

    }

    /**
     * Shows the no-network dialog through the rotate-dialog manager. The settings button clears
     * the handle and sets m_leavingToSettings before opening system settings, so dismissing does
     * not leave the mode; cancel clears the handle and returns to the previous mode. It returns
     * false when the manager is missing and retries enter once the manager arrives.
     */
    private boolean jumpToSettings() {
        boolean isInitialized = true;
        final HtcAlertDialog alertDialog = new HtcAlertDialog.Builder(mCameraActivity)
                .setTitle(mCameraActivity.getText(R.string.txt_title_account_no_network_access_title))
                .setMessage(mCameraActivity.getString(R.string.txt_content_no_network))
                .setPositiveButton(R.string.talkback_expandable_menu_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        m_leavingToSettings = true;
                        m_SettingDialogHandle = null;
                        // wait for resume and retry
                        Intent i = new Intent("android.settings.SETTINGS");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mCameraActivity.startActivity(i);
                    }
                })
                .setNegativeButton(R.string.camera_dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        m_SettingDialogHandle = null;
                        backToPrevMode();
                    }
                })
                .setCancelable(true)
                .create();

        IRotateDialogManager manager = getUIComponent(IRotateDialogManager.class);
        if (manager != null) {
            m_SettingDialogHandle = manager.showDialog(alertDialog, m_DialogDismissListener, true);
        } else {
            LOG.E(TAG, "jumpToSettings() -  Cannot find IRotateDialogManager interface");
            getComponent(IRotateDialogManager.class, new Component.ComponentGotCallback<IRotateDialogManager>() {
                @Override
                public void onComponentGot(IRotateDialogManager component, Object callbackParam) {
                    enter(m_EnterFlags, currentShoppingType.getValue(), "jumpToSettings");
                }
            });
            isInitialized = false;
        }

        return isInitialized;
    }

    /**
     * Leaving by back or outside tap keeps the handle non-null and exits the mode; the settings
     * button leaves the handle null and m_leavingToSettings true, so the mode stays for the resume
     * re-entry.
     */
    private final DialogInterface.OnDismissListener m_DialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            LOG.V(TAG, "JumpTOSettings Dialog Dissmissed!");
            if (m_SettingDialogHandle != null || !m_leavingToSettings) {
                // exit is user pressed on cancel, or already not leaving
                backToPrevMode();
            }
        }
    };

    /**
     * A button value of 1 counts as agreement: the SDK starts, and the no-network dialog follows
     * if the last check found no network. Any other value returns to the previous mode. If
     * launching throws, only the showing flag is cleared.
     */
    private void showUserAgreeDialog() {
        // show a dialog to let user agree for user secret, and use network for shopping camera
        m_IsUserAgreeDialogShowing = true;
        final UserAgreeContent content = new UserAgreeContent(
                getCameraActivity().getString(R.string.txt_title_enable_network_and_geo_tag),
                getCameraActivity().getString(R.string.txt_enable_network_and_geo_tag),
                getCameraActivity().getString(R.string.txt_dont_ask_again), "", "");
        try {
            HtcUserAgreeDialog.launchUserAgreeDialog(mCameraActivity, new OnUserClickListener() {
                @Override
                public void onUserClick(int which) {
                    m_IsUserAgreeDialogShowing = false;
                    if (which == 1) {
                        LOG.I("UserAgree", "result = " + which);
                        // if agree to user secret
                          initTaeSDK();

                        if (!m_IsNetWorkConnected) {
                            jumpToSettings();
                        }

                    } else {
                        LOG.I("UserAgree", "result = " + which);
                        backToPrevMode();
                    }
                }
            }, content);
        } catch (Exception ex) {
            LOG.E(TAG, "exception !!! " + ex);
            m_IsUserAgreeDialogShowing = false;
        }
    }

    /**
     * Connected means the active network reports isConnected; a missing service or no active
     * network gives false. The result is also cached in m_IsNetWorkConnected for
     * startScanAnimation and the agree dialog.
     */
    private boolean checkNetwork(Context c) {
        boolean bRet = false;
        LOG.V(TAG, "connected network info ****");

        ConnectivityManager connectivityManager = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                bRet = activeNetInfo.isConnected();
                LOG.V(TAG, "connected network info:" + activeNetInfo);
            }

        } else {
            LOG.E(TAG, "CONNECTIVITY_SERVICE not available");
        }

        m_IsNetWorkConnected = bRet;
        return bRet;
    }

    /**
     * Leaves the mode by switching capture mode: to mPrevMode when set, else to the first entry of
     * the mode list. Without a mode manager only the flags and the rotation lock are reset.
     */
    private void backToPrevMode() {
        LOG.V(TAG, "backToPrevMode -");
        m_leavingToSettings = false;
        m_reTryEnterShoppingCamera = false;
        // if we come here, we should disable shopping
        ICaptureModeManager manager = getComponent(ICaptureModeManager.class);
        if (manager != null) {
            if (mPrevMode != null) {
                manager.setCaptureMode(mPrevMode);
            } else {
                // enter default mode
                LOG.W(TAG, "no previous Mode, enter default mode");
                CaptureMode defaultMode = manager.captureModeList.getValue().get(0);
                manager.setCaptureMode(defaultMode);
            }
        }
        controlRotationLock(false);
    }

    /**
     * Init is asynchronous. Success continues in initLandingService, and failure formats the
     * error, e.g. code 10 with "x" gives "Error#10,x", then leaves the mode.
     */
    private void initTaeSDK()  {
        LOG.V(TAG, "------initTaeSDK-----");
        if (LOG.DEBUG) {
            AlibabaSDK.turnOnDebug();
        }

        AlibabaSDK.asyncInit(getCameraActivity(), new InitResultCallback() {

            @Override
            public void onSuccess() {
                LOG.W(TAG, "Shopping-----initTaeSDK----onSuccess()-------");
                initLandingService();
            }

            @Override
            public void onFailure(int code, String msg) {
                LOG.E(TAG, "Shopping-------onFailure----msg:" + msg + "  code:" + code);
                String enerrormsg = "Error#" + code + "," + msg;
                showErrorToast(enerrormsg);
                backToPrevMode();
            }

        });
    }

    /**
     * Sends the controller message 10004 with true, the same message startScanAnimation sends.
     */
    private void onError(final String errorMsg) {
        // showing error. Stop barcode scan
        showErrorToast(errorMsg);
        this.sendMessage(mShoppingCameraController, 10004, true);
    }

    private void showErrorToast(String errorMsg) {
    }

    /**
     * The service is fetched once. Marking the SDK ready lets the capture-UI callback restart the
     * scan state, message 10006 goes to the controller, and the vibrator fetched here is used by
     * showShoppingPage.
     */
    private void initLandingService() {
        if (mService == null) {
            mService = AlibabaSDK.getService(MaService.class);
        }

        isShoppingSDKinitReady.setValue(mPropertyOwnerKey, true);
        sendMessage(mShoppingCameraController, 10006);
        mVibratorService = (Vibrator) getCameraActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void startScanAnimation() {
        // All four conditions must hold: views built, message 1002 received, not already started
        // and a network at the last check. It then sends 10004 with true and resets the step
        // counter.
        if (m_IsUIInitialized && m_canStartAnimation && !m_AnimationStarted && m_IsNetWorkConnected) {
            LOG.V(TAG, "startScanAnimation ******");
            // we have connected to controller in enter()
            // reset state
            LOG.V(TAG, "startScanAnimation -> resume shopping camera scan " + mShoppingCameraController);
            sendMessage(mShoppingCameraController, 10004, true);
            animationSteps = 0;
            m_AnimationStarted = true;
        }
    }

    private void openCaptureUI() {
        if (isShoppingCameraActive.getValue()) {
            HTCCamera cameraActivity = getCameraActivity();
            if (!cameraActivity.isPreviewStarted.getValue()) {
            }

        }
    }

    private void hideCaptureUI() {
        // The returned token is kept for exit to restore the button; if the capture bar does not
        // exist yet, only m_RetryHideCaptureBar is set.
        m_CaptureBar = getCameraActivity().getComponentManager().getComponent(ICaptureBar.class);
        if (m_CaptureBar != null) {
            m_HideCaptureBarHandle = m_CaptureBar.setCaptureButtonVisibility(false);
        } else {
            m_RetryHideCaptureBar = true;
        }
    }

    public void DialogHinthide() {
        // Hides the result dialog by its handle when the dialog manager is present.
        IRotateDialogManager mRotateDialogManager = getCameraActivity().getComponentManager().getComponent(
                IRotateDialogManager.class);
        if (mRotateDialogManager != null) {
            mRotateDialogManager.hideDialog(m_ResultDialogHandle);
        }

    }

    /**
     * Shows the scanned QR text in a one-row list inside a dialog, with web URLs made clickable.
     * Tapping the row hides the dialog. Dismissing detaches the list from its parent, clears the
     * handle and restarts the scan state.
     */
    public void DialogHintPopUp(String description) {

        HTCCamera cameraActivity = getCameraActivity();
        List<String> m_Options = new ArrayList<String>();
        m_DialogView = new ListView(cameraActivity);
        m_Options.add(description);

        m_Adapter = new DialogHintAdapter(cameraActivity, m_Options, true);
        m_DialogView.setAdapter(m_Adapter);
        m_DialogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                m_Adapter.setCurrentSelected(position);
                DialogHinthide();
            }
        });

        // Reads the divider from the HtcListView style; the TypedArray is recycled right after the
        // one read.
        final TypedArray ta = cameraActivity.obtainStyledAttributes(R.style.HtcListView, R.styleable.HtcListView);
        final Drawable divider = ta.getDrawable(R.styleable.HtcListView_android_divider);
        ta.recycle();
        m_DialogView.setDivider(divider);
        LOG.V(TAG, "DialogHint popup");

        DialogInterface.OnDismissListener dialogDismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // Detaching lets a later popup attach its new list view without the old parent
                // still holding it.
                ViewGroup parent = (ViewGroup) m_DialogView.getParent();
                if (parent != null) {
                    parent.removeView(m_DialogView);
                }
                m_ResultDialogHandle = null;
                // when dialog dismiss. restore animation again
                startScanAnimation();
                LOG.V(TAG, "DialogHintPopUp() - onDismiss");

            }
        };

        DialogInterface.OnShowListener onshowListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                LOG.V(TAG, "DialogHintPopUp  - onShow");
            }
        };

        // A new dialog is built only when no result dialog handle is held; otherwise the existing
        // m_AnswerDialog is shown again.
        if (m_ResultDialogHandle == null) {
            m_AnswerDialog = new HtcAlertDialog.Builder(cameraActivity).setTitle(R.string.default_capture_mode_barcode)
                    .setView(m_DialogView)
                    .create();
        }

        m_AnswerDialog.setOnShowListener(onshowListener);
        IRotateDialogManager manager = getUIComponent(IRotateDialogManager.class);
        if (manager != null) {
            m_ResultDialogHandle = manager.showDialog(m_AnswerDialog, dialogDismissListener, true);
        } else {
            LOG.E(TAG, "onDeleteClicked() -  Cannot find IRotateDialogManager interface");
        }

    }

    @Override
    public void exit(int flags) {
        if (!isShoppingCameraActive.getValue() && !m_reTryEnterShoppingCamera) {
            LOG.E(TAG, "exit() - already exit!");
            return;
        }

        // we are in!! and controller is linked ok!
        removeMessages(1004);
        m_nCheckControllerRetryCount = 0;
        if (linkToController()) {
            sendMessage(mShoppingCameraController, 10003, flags, 0, null);
        }

        // m_CaptureBar was set by hideCaptureUI whenever this handle is non-null.
        if (m_HideCaptureBarHandle != null) {
            m_CaptureBar.restoreCaptureButtonVisibility(m_HideCaptureBarHandle, 1);
            m_HideCaptureBarHandle = null;
        }
        if (m_FlashDisabledHandle != null) {
            m_FlashController.enableFlash(m_FlashDisabledHandle);
            m_FlashDisabledHandle = null;
        }

        if (m_NeedToRestoreGeoTagSetting) {
            getSettings().setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, true);
        }

        // re-enable capture.
        if (m_DisableCaptureHandle != null) {
            mCameraActivity.enableCapture(m_DisableCaptureHandle);
            m_DisableCaptureHandle = null;
        }

        LOG.V(TAG, "exit()");
        // stop animation
        stopAnimation();
        // Clearing these makes the next entry rebuild the views, relink the controller and wait
        // for message 1002 again.
        m_IsUIInitialized = false;
        mShoppingCameraController = null;
        m_AnimationStarted = false;
        m_canStartAnimation = false;
        m_leavingToSettings = false;
        m_IsNetWorkConnected = false;
        m_IsUserAgreeDialogShowing = false;
        m_reTryEnterShoppingCamera = false;
        m_SettingDialogHandle = null;
        m_ResultDialogHandle = null;
        m_NeedToRestoreGeoTagSetting = false;

        isShoppingCameraActive.setValue(mPropertyOwnerKey, false);
        isShoppingSDKinitReady.setValue(mPropertyOwnerKey, false);
        if (m_PreviewOverlay != null) {
            m_PreviewOverlay.invalidateOverlay();
        }
        controlRotationLock(false);

        //Restore close all shopping view , because we are exit mode
        showUI(m_IndicatorContainer, false, false);
        showUI(m_PowerMarkContainer, false, false);
    }

    private void stopAnimation() {
        // Acts only after the views are built and the scan state is running; each set is cancelled
        // and then reset to its initial state.
        if (m_IsUIInitialized) {
            if (m_AnimationStarted) {
                LOG.V(TAG, "stopAnimation ---");
                m_AnimationStarted = false;
                animationSteps = 0;
                animationSet_down.cancel();
                animationSet_up.cancel();
                animationSet_rotate.cancel();
                animationSet_show.cancel();

                animationSet_down.reset();
                animationSet_up.reset();
                animationSet_rotate.reset();
                animationSet_show.reset();
            }
        }
    }

    private boolean linkToController() {
        // Caches the controller after the first successful lookup. Only that first success sends
        // 10001 with this UI so the controller can post messages back; later calls return true
        // without registering again.
        boolean result = false;
        if (mShoppingCameraController != null) {
            result = true;
        } else {
            // we haven't started - get the thread
            mShoppingCameraController = getCameraThreadComponent(ShoppingCameraController.class);
            if (mShoppingCameraController != null) {
                // register this UI to the controller
                sendMessage(mShoppingCameraController, 10001, 0, 0, this);
                result = true;
            }
        }
        return result;
    }

    private boolean isControllerAvailable() {
        // we haven't started - get the thread
        return (getCameraThreadComponent(ShoppingCameraController.class) != null);
    }

    // show the page for the scan result
    private void showShoppingPage() {
        LOG.V(TAG, " showShoppingPage - start");
        if (mService == null) {
            initLandingService();
        }

        if (mScanResult != null && mService != null) {
            MaResult result = mScanResult;
            MaType type = result.getType();
            if (mUISettings == null) {
                mUISettings = new TaeWebViewUiSettings();
            }

            if (type.equals(MaType.QR)) {
                // user QR code.
                DialogHintPopUp(result.getText());
                // and stop animation
                stopAnimation();
            } else if (type.equals(MaType.EXPRESS) || type.equals(MaType.PRODUCT) || type.equals(MaType.TB_4G) || type.equals(MaType.TB_ANTI_FAKE)) {
                mService.showLandingPage(getCameraActivity(), mOpenFailCallback, null, result.getText());
                LOG.V(TAG, "  showShoppingPage - showLandingPage " + type + " : " + result.getText());
            } else if (type.equals(MaType.MEDICINE)) {
                mService.showMedicinePage(getCameraActivity(), mOpenFailCallback, null, result.getText());
                LOG.V(TAG, " showShoppingPage - showMedicinePage MEDICINE : " + result.getText());
            }

            // vibrate
            mVibratorService.vibrate(150);
            // raise EVENT_SHOPPING_PAGE_SHOWN
            raiseEvent(IShoppingCameraController.EVENT_SHOPPING_PAGE_SHOWN, EventArgs.EMPTY);
        }

        LOG.V(TAG, "showShoppingPage - end");
    }

    /**
     * Page-open failures are formatted as "Error#code,msg" and routed through onError.
     */
    private FailureCallback mOpenFailCallback = new FailureCallback() {
        @Override
        public void onFailure(int code, String msg) {
            LOG.E(TAG, " open Page fail :" + code + " :" + msg);
            String enerrormsg = "Error#" + code + "," + msg;
            onError(enerrormsg);
        }

    };

    // for animation
    @Override
    public void onAnimationStart(Animation animation) {
        LOG.V(TAG, "onAnimationStart +++");
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        LOG.V(TAG, "onAnimationEnd ---" + animationSteps);
        if (m_AnimationStarted) {

            switch ((animationSteps % 5)) {
            case 0:
                if (animationSteps != 0) {
                    animationSteps = 0;// restart
                    break;
                }
                animationSteps++;
                break;
            case 1:
                animationSteps++;
                break;
            case 2:
                animationSteps++;
                break;
            case 3:
                animationSteps++;
                break;
            case 4:
                animationSteps++;
                break;
            default:
                animationSteps = 0;
                break;
            }

        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Adapter for the result dialog's list. A null list becomes empty; with a description, the
     * selection starts at 1 and there are two view types, with row 0 as type 1.
     */
    private class DialogHintAdapter extends BaseAdapter {

        private int m_currentSelectedItem;
        private List<String> m_OptionList;
        private final HTCCamera m_CameraActivity;
        private String TAG = "DialogHintAdapter";
        private boolean m_hasdescription;

        public DialogHintAdapter(HTCCamera cameraActivity, List<String> list, boolean hasdescription) {
            super();
            m_CameraActivity = cameraActivity;
            m_OptionList = list == null ? (new ArrayList<String>()) : list;
            m_hasdescription = hasdescription;
            m_currentSelectedItem = m_hasdescription ? 1 : 0;

        }

        @Override
        public int getCount() {
            return m_OptionList.size();
        }

        @Override
        public Object getItem(int position) {
            return m_OptionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the string's hash, so two equal strings get the same id.
            return m_OptionList.get(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return !m_hasdescription ? 1 : 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position <= 0 && m_hasdescription ? 1 : 0;

        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            ItemViewInfo itemView = null;
            if (convertView == null) {

                if (convertView == null) {

                    convertView = m_CameraActivity.getLayoutInflater().inflate(R.layout.specific_description_layout, null);

                    itemView = new ItemViewInfo();
                    TextView text_descript = (TextView) convertView.findViewById(R.id.text_description);
                    itemView.description = text_descript;
                }

                itemView.description.setText(m_OptionList.get(index));
                itemView.description.setAutoLinkMask(Linkify.WEB_URLS);
                itemView.description.setMovementMethod(LinkMovementMethod.getInstance());
                itemView.description.setVisibility(View.VISIBLE);

                setBackgroundForView(convertView);

                convertView.setTag(itemView);
            }
            return convertView;
        }

        public void setBackgroundForView(View view) {
            view.setBackgroundResource(R.drawable.child_view_selector);

        }

        /**
         * Records the tapped row; the item click listener calls it before hiding the dialog.
         */
        public void setCurrentSelected(int index) {
            m_currentSelectedItem = index;
        }

        /**
         * Holder kept as the row view's tag to give access to its text view.
         */
        protected class ItemViewInfo {
            public TextView description;

        }
    }

}
