/*
 * UI side of GIF mode. It tracks whether the mode is entered, shows hint and recording bubble
 * toasts, shows a processing dialog while encoding, and shows the latest review bitmap on the
 * action screen. enterGifMode and exitGifMode are called from GifModeScene; they lock or unlock
 * zoom and send codes 10000 and 10001 to a lazily found GifModeController. Property listeners move
 * m_State from 0 to 1 when a picture starts, and to 2 on capture-button release or when encoding
 * starts; onGifEncodeStopped returns it to 0. handleMessage forwards GIF events to the
 * GifGenerator singleton.
 */
package com.htc.camera2.sina;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.ExternalCommandEventArgs;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Resolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.component.PanoramaController2;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.NoneEffect;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;

public final class GifModeUI extends UIComponent {

    private IBubbleToastManager m_BubbleToastManager;
    private GifModeController m_GifModeController;
    private Handle m_BubbleToastHandle;
    private Handle m_ProcessingDialogHandle;

    /**
     * Guards openCaptureUI so the hint toast is not shown again while the capture UI is already
     * open.
     */
    private boolean m_IsCaptureUIOpen;
    private boolean m_IsModeEntered;
    private boolean m_IsUiInitialized;

    /**
     * Volatile, so a read through canCapture on another thread sees the latest write.
     */
    private volatile boolean m_CanCapture;
    /**
     * Static and shared by all instances; each replacement recycles the previous bitmap first, and
     * both exit and deinitialization recycle it and set it to null.
     */
    private static Bitmap reviewImage;
    private LayoutInflater m_Inflater;
    private ImageView m_GifmodeReviewImage;
    public static Resolution sPreGifResolution = null;

    // 0: idle, 1: recording, 2: recording ended / encoding
    private int m_State;

    // Public properties
    public boolean canCapture() {
        return m_CanCapture;
    }

    /**
     * GIF capture requires the main camera, photo mode, no self-timer, NoneEffect as the current
     * effect, and either no scene or a GifModeScene; the first check that fails returns false.
     */
    private boolean canUseGifMode() {

        HTCCamera cameraActivity = getCameraActivity();

        // camera type
        if (this.getCameraType() != CameraType.Main) {
            return false;
        }

        // camera mode
        if (this.getCameraMode() != CameraMode.Photo) {
            return false;
        }

        // Self timer
        if (cameraActivity.getProperty(HTCCamera.PROPERTY_HAS_SELF_TIMER).booleanValue()) {
            return false;
        }

        // current effect
        EffectBase currentEffect = cameraActivity.currentEffect.getValue();
        if (!(currentEffect instanceof NoneEffect)) {
            return false;
        }

        // current scene
        EffectBase currentScene = cameraActivity.currentScene.getValue();
        if ((currentScene != null) && !(currentScene instanceof GifModeScene)) {
            return false;
        }

        // OK
        return true;
    }

    public void enterGifMode(int presetIndex) {
        LOG.V(TAG, "enterGifMode() - start");

        // check flag
        if (m_IsModeEntered) {
            return;
        }
        // Set before openCaptureUI runs, because openCaptureUI returns early while the flag is
        // false.
        m_IsModeEntered = true;

        // zoom
        HTCCamera cameraActivity = this.getCameraActivity();
        // Zoom is locked only when GifModeController reports that zooming is unsupported.
        if (!GifModeController.isZoomingSupported()) {
            cameraActivity.lockZoom();
        }

        // initialize UI
        this.initializeUI();

        // send message to controller
        if (this.linkToController()) {
            // presetIndex travels to the controller as arg1 of message 10000.
            this.sendMessage(m_GifModeController, 10000, presetIndex, 0, null);
        }
        else {
            LOG.E(TAG, "enterGifMode() - Cannot link to controller");
        }

        // open capture UI
        this.openCaptureUI();

        // Disable SelfTimer
        this.getCameraActivity().disableSelfTimer();

        LOG.V(TAG, "enterGifMode() - end");
    }

    public void exitGifMode(int presetIndex) {
        LOG.V(TAG, "exitGifMode() - start");

        // check mode flag
        if (!m_IsModeEntered) {
            return;
        }

        // update flag
        m_CanCapture = false;

        HTCCamera activity = this.getCameraActivity();

        // close capture UI
        this.closeCaptureUI();

        // release review image
        if (reviewImage != null && !reviewImage.isRecycled()) {
            reviewImage.recycle();
        }
        reviewImage = null;

        // Enable SelfTimer
        activity.enableSelfTimer();

        // reset
        m_IsModeEntered = false;

        // send message to controller
        if (m_GifModeController != null) {
            this.sendMessage(m_GifModeController, 10001, presetIndex, 0, null);
        }
        else {
            LOG.E(TAG, "exitGifMode() - Cannot link to controller");
        }

        // Unlock Zoom
        HTCCamera cameraActivity = this.getCameraActivity();
        if (!PanoramaController2.isZoomingSupported()) {
            cameraActivity.unlockZoom();
        }

        LOG.V(TAG, "exitGifMode() - end");
    }

    @Override
    protected void deinitializeOverride() {
        // exit mode
        if (m_IsModeEntered) {
            this.exitGifMode(0);
        }

        m_GifModeController = null;

        if (reviewImage != null && !reviewImage.isRecycled()) {
            reviewImage.recycle();
        }
        reviewImage = null;

        // destroy properties
        Property.destroyAllProperties(this);

        // call super
        super.deinitializeOverride();
    }

    // Handle messages sent by controller
    @Override
    protected void handleMessage(Message msg) {
        // check parameters
        if (!this.linkToController()) {
            return;
        }
        // handle message
        switch (msg.what) {
            case 10000:
                this.onGifEncodeStarted();
                break;
            case 10001:
                // The obj of 10001 is an Object array whose first element is the CaptureHandle to
                // complete.
                final Object[] params = (Object[])msg.obj;
                this.onGifEncodeStopped((CaptureHandle)params[0]);
                break;
            case 10003:
                // The GIF scene is marked ready only when the long-press flag is already true.
                if (GifGenerator.getInst(getCameraActivity()).isShareKeyLongPressed.getValue()) {
                    GifGenerator.getInst(getCameraActivity()).notifyGifModeEnter();
                }
                break;
            case 10004:
                GifGenerator.getInst(getCameraActivity()).notifySenseChange();
                break;
            case 10006:
                final Object[] params1 = (Object[])msg.obj;
                // The first array element becomes the new review bitmap after the old one is
                // recycled.
                if (reviewImage != null && !reviewImage.isRecycled()) {
                    reviewImage.recycle();
                }
                reviewImage = (Bitmap)params1[0];
                break;
            case 10007:
                // The obj of 10007 is the finished GIF Uri; GifGenerator may then chain to
                // AlbumGifStarter.
                Uri pGifUri = (Uri)msg.obj;
                GifGenerator.getInst(getCameraActivity()).notifyGifGenerateEnd(pGifUri);
                break;
            default:
                super.handleMessage(msg); // call super class to handle base message
                break;
        }
    }

    @Override
    protected void initializeOverride() {
        // call super
        super.initializeOverride();

        // Get interfaces
        m_BubbleToastManager = this.getUIComponent(IBubbleToastManager.class);

        // Register listeners
        this.registerListeners();

        // Setup change callbacks
        this.setupPropertyChangedCallbacks();
    }

    // Initialize UI
    private void initializeUI() {
        // check flag
        if (m_IsUiInitialized) {
            // Inflates at most once per instance, even across repeated enter and exit cycles.
            return;
        }
        m_IsUiInitialized = true;

        // inflate layout
        m_Inflater = LayoutInflater.from(this.getCameraActivity());
        View layout = m_Inflater.inflate(R.layout.specific_gif_mode_layout, null);
        final ViewGroup baseLayout = (ViewGroup)this.getBaseLayout();
        // The review ImageView is cached for showReviewImage and hideReviewImage; it stays null
        // until the first enterGifMode.
        baseLayout.addView(layout);

        m_GifmodeReviewImage = (ImageView)layout.findViewById(R.id.gif_mode_review_image);
    }

    // Listen to all external events
    private void registerListeners() {

        HTCCamera cameraActivity = getCameraActivity();

        cameraActivity.externalCommendReceivedEvent.addHandler(new EventHandler<ExternalCommandEventArgs>() {
            @Override
            public void onEventReceived(Event<ExternalCommandEventArgs> event, Object sender,
                    ExternalCommandEventArgs e) {
                // Answers only the "help" command, with a usage line.
                if (e.command.equals("help")) {
                    e.response(TAG, "set_conti_burst_long_press_timeout TIMEOUT(Milliseconds)");
                }
            }
        });

        // capture button status changed
        cameraActivity.isPhotoCaptureButtonPressed
                .addChangedCallback(new PropertyChangedCallback<Boolean>() {
                    @Override
                    public void onPropertyChanged(Property<Boolean> sender,
                            PropertyChangedEventArgs<Boolean> e) {
                        // Toasts and state changes happen only while the mode is entered and
                        // canUseGifMode passes at the moment of the change.
                        if (m_IsModeEntered && GifModeUI.this.canUseGifMode()) {
                            if (e.newValue) { // Hold capture button
                                GifModeUI.this.changeRecording(R.string.sina_camera_recording);
                            }
                            else { // Release capture button
                                LOG.V(TAG, "Release capture button");

                                GifModeUI.this.closeCaptureUI();

                                // Releasing the button during recording moves 1 to 2; states 0 and
                                // 2 are left as they are.
                                if (m_State == 1) {
                                    m_State = 2;
                                }

                                m_CanCapture = false;
                            }
                        }
                    }
                });
        // Taking picture state
        cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>() {
            @Override
            public void onPropertyChanged(Property<TakingPictureState> sender,
                    PropertyChangedEventArgs<TakingPictureState> e) {
                if (m_IsModeEntered) {
                    switch (e.newValue) {
                        case TakingPicture:
                            // Only an idle state (0) starts recording, so a new capture during
                            // encoding (2) does not reset the state.
                            if (GifModeUI.this.canUseGifMode()
                                    && m_State == 0) {
                                m_CanCapture = true;
                                m_State = 1;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        // register triggers
        this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, Boolean.valueOf(true)) {
            @Override
            protected void onEnter() {
                // On pause, capture is disabled only when the mode is not entered; an entered mode
                // keeps its value until exit.
                if (!m_IsModeEntered) {
                    m_CanCapture = false;
                }
            }
        });
    }

    private void onGifEncodeStarted() {
        // update state
        m_State = 2;

        // Show processing dialog
        IProcessingDialogManager dialogManager = this
                .getUIComponent(IProcessingDialogManager.class);
        if (dialogManager != null) {
            // The handle is kept so that onGifEncodeStopped can close this same dialog.
            m_ProcessingDialogHandle = dialogManager
                    .showProcessingDialog(R.string.sina_camera_generating_gif);
        }
        else {
            LOG.E(TAG, "onSmartShotCompleted() - No IProcessingDialogManager interface");
        }

        // Notify processing taken pictures
        getCameraActivity().notifyProcessingTakenPictures();
    }

    private void onGifEncodeStopped(CaptureHandle handle) {
        // update state
        m_State = 0;

        // Close processing dialog
        if (m_ProcessingDialogHandle != null) {
            IProcessingDialogManager dialogManager = this
                    .getUIComponent(IProcessingDialogManager.class);
            if (dialogManager != null) {
                dialogManager.closeProcessingDialog(m_ProcessingDialogHandle);
            }
            else {
                LOG.E(TAG, "onPhotoSaved() - No IProcessingDialogManager interface");
            }
            // Cleared even when the dialog manager is missing, so a stale handle is never closed
            // later.
            m_ProcessingDialogHandle = null;
        }

        // Clears the one-shot property after every encode.
        GifGenerator.getInst(getCameraActivity()).notifyGifMode(false);

        // Complete photo capture
        getCameraActivity().completeTakingPicture(handle);

    }

    // Setup all change callbacks
    private void setupPropertyChangedCallbacks() {
        HTCCamera cameraActivity = getCameraActivity();

        // UI-state
        cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> sender,
                    PropertyChangedEventArgs<Boolean> e) {
                // The capture UI follows the activity's isCaptureUIOpen property in both
                // directions.
                if (e.newValue) {
                    GifModeUI.this.openCaptureUI();
                }
                else {
                    GifModeUI.this.closeCaptureUI();
                }
            }
        });
        // Preview started
        cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> sender,
                    PropertyChangedEventArgs<Boolean> e) {
                // Reopens on preview changes because openCaptureUI refuses to open before the
                // preview has started.
                GifModeUI.this.openCaptureUI();
            }
        });

        // Activity paused
        cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> sender,
                    PropertyChangedEventArgs<Boolean> e) {
                GifModeUI.this.closeCaptureUI();
            }
        });

        cameraActivity.actionScreenState
                .addChangedCallback(new PropertyChangedCallback<UIState>() {
                    @Override
                    public void onPropertyChanged(Property<UIState> sender,
                            PropertyChangedEventArgs<UIState> e) {
                        if (m_IsModeEntered) {
                            // While in the mode, the review bitmap is shown when the action screen
                            // opens and hidden when it closes.
                            switch (e.newValue) {
                                case Opening:
                                    GifModeUI.this.showReviewImage(reviewImage);
                                    break;
                                case Closed:
                                    GifModeUI.this.hideReviewImage();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    // Open UI
    private void openCaptureUI() {
        // check flags
        if (!m_IsModeEntered || m_IsCaptureUIOpen) {
            // A mode entered before the preview starts leaves this closed until isPreviewStarted
            // next changes.
            return;
        }

        // check preview started
        HTCCamera cameraActivity = this.getCameraActivity();
        if (!cameraActivity.isPreviewStarted.getValue()) {
            return;
        }

        // show toast
        this.showHintToast();

        // update flag
        m_IsCaptureUIOpen = true;
    }

    // Close UI
    private void closeCaptureUI() {
        // check flags
        if (!m_IsModeEntered) {
            return;
        }

        this.hideToast();

        // update flag
        m_IsCaptureUIOpen = false;
    }

    private void hideToast() {
        if (m_BubbleToastManager != null) {
            // The handle is nulled even without a manager, so showHintToast and changeRecording
            // never close an old toast twice.
            m_BubbleToastManager.closeBubbleToast(m_BubbleToastHandle);
        }

        m_BubbleToastHandle = null;
    }

    private void showHintToast() {
        // check bubble toast manager
        if (m_BubbleToastManager != null) {
            // The previous toast is closed first, so only one handle is tracked at a time.
            m_BubbleToastManager.closeBubbleToast(m_BubbleToastHandle);
            m_BubbleToastHandle = m_BubbleToastManager
                    .showBubbleToast(R.string.sina_camera_gif_mode_maximum_recording_length);
        }
        else {
            // No IBubbleToastManager interface.
            LOG.W(TAG, "openCaptureUI() - No IBubbleToastManager interface");
        }
    }

    private void changeRecording(int id) {
        // check bubble toast manager
        if (m_BubbleToastManager != null) {
            // Same replacement as showHintToast but with the given string; when the manager is
            // missing, nothing happens and nothing is logged.
            m_BubbleToastManager.closeBubbleToast(m_BubbleToastHandle);
            m_BubbleToastHandle = m_BubbleToastManager.showBubbleToast(id);
        }
    }

    private boolean linkToController() {
        boolean success = true;

        if (m_GifModeController == null) {
            // Found by name in the camera thread's component manager and cached; a null result
            // leaves the field null, so later calls retry.
            m_GifModeController = (GifModeController)this.getCameraThread().getComponentManager()
                    .getComponent("Gif Mode Controller");
            success = m_GifModeController != null;
        }

        return success;
    }

    private void showReviewImage(Bitmap pReviewImage) {
        final HTCCamera cameraActivity = getCameraActivity();

        // Acts only when the activity uses an action screen and the layout has been inflated.
        if (cameraActivity.needsActionScreen() && m_GifmodeReviewImage != null) {
            m_GifmodeReviewImage.setImageBitmap(pReviewImage);
            m_GifmodeReviewImage.setVisibility(View.VISIBLE);
        }
    }

    private void hideReviewImage() {
        final HTCCamera cameraActivity = getCameraActivity();

        if (cameraActivity.needsActionScreen() && m_GifmodeReviewImage != null) {
            Drawable oldDrawable = m_GifmodeReviewImage.getDrawable();
            m_GifmodeReviewImage.setImageDrawable(null);
            ImageUtility.recycleDrawable(oldDrawable);
            // The shared bitmap is dropped only if recycling the detached drawable has also
            // recycled it.
            if (reviewImage != null && reviewImage.isRecycled()) {
                reviewImage = null;
            }
        }
    }

    protected GifModeUI(){
        super(null, false, null, 0);
    }
}
