/*
 * Runs the shutter area of the camera screen: a primary photo/record button, two secondary
 * buttons, camera and photo/video switch icons, a guide icon, a back-home icon, the recording
 * timer and an auto-HDR progress ring. initializeOverride finds the views, sizes their margins
 * from drawable and screen dimensions, and attaches touch and key listeners. It then subscribes to
 * camera state, so button tags, icons, enable states and visibility are recomputed on each change.
 * Touch, hardware keys and taps that close a popup all reach the same press and release methods,
 * which share m_ActiveCaptureButtonType and the pressed properties.
 */
package com.htc.camera2.component;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Util;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.FrontCameraVideoCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.camera2.capturemode.MainPhotoCaptureMode;
import com.htc.camera2.capturemode.MainVideoCaptureMode;
import com.htc.camera2.data.Trigger;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.hyperlapsevideo.IHyperlapseVideoController;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.photopattern.IPhotoBoothController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.shoppingcamera.ShoppingCaptureMode;
import com.htc.camera2.slowmotionvideo.ISlowmotionVideoController;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import com.htc.camera2.splitcapture.ISplitVideoController;
import com.htc.camera2.ui.IVideoRecordingButton;
import com.htc.camera2.ui.IViewfinder;
import com.htc.camera2.widget.CaptureBarButton;
import com.htc.camera2.zoe.IZoeController;
import com.htc.camera2.zoe.ZoeCaptureMode;
import java.util.ArrayList;
import java.util.Hashtable;
import android.annotation.SuppressLint;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import com.htc.camera2.EdgeSensorKeyType;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.effect.NormalVideoScene;
import java.util.Locale;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import com.htc.camera2.Duration;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.VolumeKeyType;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.selfiepanorama.SelfiePanoramaUI;
import android.graphics.drawable.TransitionDrawable;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.event.Event;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.input.MotionEventArgs;
import java.util.List;
import com.htc.camera2.AutoDetectedScene;
import com.htc.camera2.CameraType;
import com.htc.camera2.UIState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.CameraStartMode;
import com.htc.camera2.Resolution;
import com.htc.camera2.effect.VideoSceneBase;
import com.htc.camera2.IZoomBar_dual;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.TouchDelegate;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import com.htc.aiclient.IhTCSenseCompanionAPIs;
import com.htc.aiclient.IonLandmarkCallbackListener;
import com.htc.aiclient.LandmarkObj;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.StopWatch;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.guide.PreferenceUtil;
import java.lang.ref.WeakReference;

/**
 * Capture bar UI component that also serves as the video recording button. It tracks visibility,
 * icon, indicator and timer requests as lists of handles.
 * <p>
 * Layered requests for visibility, indicators, timers and icons are kept as stacks of handles. In
 * each stack the last entry decides what is shown, and removing a lower entry changes nothing on
 * screen.
 * <p>
 * A press and its release must come from the same button type, so a touch cannot end a hardware
 * press or the reverse.
 * <p>
 * All listeners are registered once in setupPropertyChangedCallbacks(), and each re-derives button
 * functions, styles, indicators and bar visibility from the current camera state.
 */
public final class CaptureBar extends ICaptureBar implements IVideoRecordingButton {

	//#region Constants

	/// The id of background drawable shown on button
	private static final int DRAWABLE_ID_BACKGROUND = R.drawable.camera_btn_base_small;
	/// The id of stroke drawable shown on button
	private static final int DRAWABLE_ID_STROKE = R.drawable.camera_btn_base_stroke;
	private static final boolean m_SimpleCameraFlag = FeatureConfig.isSimpleCamera();

	/**
	 * Frame animation of the guide icon. updateLocalGuideButton(2) starts it and UIHandler stops
	 * it on message 100001. It is static because UIHandler is a static nested class with no
	 * CaptureBar reference.
	 */
	private static AnimationDrawable animationDrawable = null;

	/**
	 * One caller's recording-timer request. Its text is not final, so updateRecordingTimer can
	 * replace the string in place while the handle keeps its position in m_RecordingTimerHandles.
	 * Only the top handle's text and highlight reach the timer view and the primary button.
	 */
	private static final class RecordingTimerHandle extends Handle
	{
		public RecordingTimerHandle(CharSequence text, int flags) {
			super("RecordingTimer");
			this.text = text;
			this.flags = flags;
		}


		/**
		 * True for highlight, otherwise normal. Kept per handle so each timer remembers its own
		 * highlight, whichever one is on top.
		 */
		public boolean isHighlighted;
		public CharSequence text;
		public final int flags;
	}

	/**
	 * One main-indicator request. showIndicator appends it to m_MainIndicatorHandles and
	 * hideIndicator removes it by position found with indexOf.
	 */
	private static final class IndicatorHandle extends Handle {
		public IndicatorHandle(Drawable icon, int flags) {
			super("Indicator");
			this.icon = icon;
			this.flags = flags;
		}

		public final Drawable icon;
		public final int flags;
	}

	/**
	 * Request to show or hide the primary capture button alone. canShowCaptureButton reads only
	 * the visible flag of the newest entry. The animation choice comes from the flags argument
	 * passed to setCaptureButtonVisibility or restoreCaptureButtonVisibility, not from the stored
	 * flags.
	 */
	private static class CaptureButtonVisibilityHandle extends Handle {

		private final boolean visible;
		public final int flags;

		public CaptureButtonVisibilityHandle(boolean visible, int flags) {
			super("CaptureBarVisibility");
			this.visible = visible;
			this.flags = flags;
		}
	}

	/**
	 * Request to put a custom icon on a specific capture button.
	 * Each instance records one custom icon request for the photo or video button. Instances are
	 * stacked per button, and the last one added is the one displayed.
	 */
	private static class CaptureButtonIconHandle extends Handle {

		public CaptureButtonIconHandle(CaptureButton button, Drawable icon, int flags) {
			super("CaptureButtonIcon");
			this.button = button;
			this.icon = icon;
			this.flags = flags;
		}

		public final CaptureButton button;
		private final Drawable icon;
		public final int flags;
	}

	/**
	 * Request to show or hide the whole bar. When any exist, the newest one's visible flag
	 * replaces every camera-state check in canShowCaptureBar, and hideCaptureBar refuses to hide
	 * while the newest one asks for visible.
	 */
	private static class CaptureBarVisibilityHandle extends Handle {

		public CaptureBarVisibilityHandle(boolean visible, int flags) {
			super("CaptureBarVisibility");
			this.visible = visible;
			this.flags = flags;
		}

		private final boolean visible;
		public final int flags;
	}

	/**
	 * Sent as the "identifying" extra when startLocalGuide launches the guide activity.
	 */
	private static int FLAG_IDENTIFYING;

	/**
	 * Static landmark-service helper, so a binding made by one CaptureBar can outlive it. It is
	 * unbound and cleared when the guide icon is tapped and on deinitialize. UIHandler drops the
	 * reference after a success message.
	 */
	static ServiceHelper helper = null ;

	//#endregion

	//#region Static fields

	private static ObjectAnimator m_FlipScaleXAnimator;
	/**
	 * The flip animators are static and are built by setupPreviewFlipAnimation. Once they and the
	 * instance's m_FlipAnimatorSet are non-null, that method returns early and the existing
	 * animators are reused.
	 */
	private static ObjectAnimator m_FlipScaleYAnimator;
	private static ObjectAnimator m_FlipRotationAnimator;
	private static ObjectAnimator m_FlipFadeOutAnimator;
	private static ObjectAnimator m_FlipBoundFadeOutAnimator;

	/**
	 * Static, so it is shared across instances and can still refer to a view from an earlier
	 * activity. It is static so the static UIHandler can reach it without a CaptureBar reference.
	 */
	private static ImageView m_LocalGuideButton;

	//#endregion


	public CaptureBar(HTCCamera cameraActivity) {

		super("Capture Bar", true, cameraActivity, false);

		// Fixed timings for the preview flip: a 350 ms flip, a 300 ms fade-out and a half turn of
		// 180 degrees.
		m_FlipAnimationDuration = 350;
		m_FlipAnimationFadeOutDuration = 300;
		m_FullFlipDegree = 180;

		// create property
		this.isVideoButtonClicked = Property.create("CaptureBar.IsVideoButtonClicked", 2, this, false);

		// On low-end devices a trigger waits for the viewfinder to report its preview resources
		// ready. It then calls initialize and snaps every button to portrait with zero duration,
		// so this setup runs once those resources exist.
		if (DisplayDevice.isLowEndDevice()) {

			// invalidate after viewfinder opening for low end device
			IViewfinder viewfinderComponent = this.getUIComponent(IViewfinder.class);
			// Without a viewfinder component no trigger is registered and only an error is logged.
			if(viewfinderComponent!=null) {

				this.triggers.add(new Trigger<Boolean>(viewfinderComponent, IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY, true) {

					@Override
					protected void onEnter() {

						// initialize runs from the trigger, so component setup happens when the
						// preview resources are ready.
						CaptureBar.this.initialize();
						CaptureBar.this.rotateView(CaptureBar.this.m_PrimaryButton, UIRotation.Portrait, 0);
						CaptureBar.this.rotateView(CaptureBar.this.m_TopSecondaryButton, UIRotation.Portrait, 0);
						CaptureBar.this.rotateView(CaptureBar.this.m_BottomSecondaryButton, UIRotation.Portrait, 0);
						if(CaptureBar.this.m_CameraSwitchButton!= null) {

							CaptureBar.this.rotateView(CaptureBar.this.m_CameraSwitchButton,UIRotation.Portrait, 0);
						}
						if(CaptureBar.this.m_PhotoVideoModeSwitchButton!= null) {

							CaptureBar.this.rotateView(CaptureBar.this.m_PhotoVideoModeSwitchButton,UIRotation.Portrait, 0);
						}
						// The static guide button may still be null or hidden here, and only a
						// visible one is rotated.
						if(m_LocalGuideButton != null && m_LocalGuideButton.getVisibility() == View.VISIBLE) {
							CaptureBar.this.rotateView(m_LocalGuideButton, UIRotation.Portrait, 0);
						}
						if(CaptureBar.this.m_BackHomeButton!= null) {

							CaptureBar.this.rotateView(CaptureBar.this.m_BackHomeButton,UIRotation.Portrait, 0);
						}
					}
				});
			} else {

				LOG.E(TAG, "No IViewfinder interface");
			}
		}

		// Turns on logging for the pressed and released events that this component raises as an
		// IVideoRecordingButton.
		this.enableEventLogs(EVENT_PRESSED, 4);
		this.enableEventLogs(EVENT_RELEASED, 4);
	}

	/**
	 * Launches the guide activity by explicit component inside the camera package. It passes
	 * whether a shutter sound is needed and marks the start as a shortcut. Request code 336 comes
	 * back with the activity result, so the camera activity can tell this result apart from
	 * others.
	 */
	private void startLocalGuide() {
		LOG.W(TAG, "startLocalGuide()");
		Intent mIntent = new Intent();
		mIntent.putExtra("need_shutter", getCameraThread().isShutterSoundNeeded());
		mIntent.putExtra("start_type", "shortcut");
		mIntent.putExtra("identifying", FLAG_IDENTIFYING);
		mIntent.setComponent(new ComponentName("com.htc.camera2", "com.htc.guide.LocalGuide"));
		getCameraActivity().startActivityForResult(mIntent, 336);
	}

	//#region Controller: Main indicator content

	private AutoHDRAnimationHandle m_AutoHDRAnimationHandle;

	/**
	 * Hands out a fresh auto-HDR handle, closing any previous one first, so only one progress
	 * animation is tracked at a time. The field is assigned after the close because the old
	 * handle's onClose nulls m_AutoHDRAnimationHandle.
	 */
	@Override
	public CloseableHandle getAutoHdrAnimationHandle()
	{
		if (m_AutoHDRAnimationHandle != null) {
			CloseableHandle.close(m_AutoHDRAnimationHandle);
			m_AutoHDRAnimationHandle = null;
		}
		m_AutoHDRAnimationHandle = new AutoHDRAnimationHandle();
		return m_AutoHDRAnimationHandle;
	}
	//#endregion

	private int mRecordingTimeTextHeight;

	//#region Fields

	// Components
	private IDualCameraController m_DualCameraController;
	/**
	 * Component interfaces fetched in initializeOverride. Any of them can be null, so most uses
	 * check first.
	 */
	private IEffectManager m_EffectManager;
	private IZoeController m_ZoeController;
	private ICaptureModeManager m_CaptureModeManager;
	private IHyperlapseVideoController mHyperlapseVideoController;
	private ISlowmotionVideoController mSlowmotionVideoController;
	private ISplitVideoController m_SplitVideoController;
	private IPhotoBoothController m_PhotoBoothController;

	// Views
	private View m_CaptureBar;
	/**
	 * Capture buttons found under the bar container. Each one's view tag holds a
	 * CaptureButtonFunction that updateCaptureButtonFunctions assigns and that the touch, key and
	 * icon code cast before switching on it.
	 */
	private CaptureBarButton m_TopSecondaryButton;
	private CaptureBarButton m_BottomSecondaryButton;
	/**
	 * The side icons sit in containers. A larger RelativeLayout around each one forwards touches
	 * to the icon through a TouchDelegate, which is installed once the views are laid out.
	 */
	private ImageView m_CameraSwitchButton;
	private RelativeLayout m_CameraSwitchButtonContainer;
	private RelativeLayout m_CameraSwitchButtonExpandTouchArea;
	private ImageView m_PhotoVideoModeSwitchButton;
	private RelativeLayout m_PhotoVideoModeSwitchButtonContainer;
	private RelativeLayout m_PhotoVideoModeSwitchButtonExpandTouchArea;
	private ImageView m_BackHomeButton;
	private RelativeLayout m_BackHomeButtonContainer;
	private RelativeLayout m_BackHomeButtonExpandTouchArea;
	private RotateRelativeLayout m_CaptureModeNameContainer;
	private TextView m_CaptureModeNameTextView;
	private View m_MainIndicatorContainer;
	private RotateRelativeLayout m_RecordingTimerContainer;
	private TextView m_RecordingTimerTextView;
	private RotateRelativeLayout m_SelfTimerContainer;
	/**
	 * Capture button found under a popup-dismissing touch. onPopMenuOutsideTouched sets it and the
	 * hasPopupBubble trigger reads it to replay the press.
	 */
	private View m_PopupOutsideTouchedView;

	/**
	 * Circular ring used by AutoHDRAnimationHandle. configPrimaryButtonLayout gives it the primary
	 * button's layout params.
	 */
	private ProgressBar m_ProgressBar;
	// Temporary/cached states
	private Handle m_AecLockHandle;
	/**
	 * 3A lock handles obtained by the focus key. unlock3A passes each back to its controller and
	 * then sets the field to null.
	 */
	private Handle m_AwbLockHandle;
	private Handle m_FocusLockHandle;
	/**
	 * True while takingPictureState is TakingPicture. The popup-touch check and the capture-UI
	 * close callback read it to decide whether a touch or a hide applies.
	 */
	private boolean m_IsTakingPicture;
	/**
	 * Set when a popup-dismissing touch lands on a capture button. The hasPopupBubble trigger acts
	 * on it and clears it, and resetCaptureButton also clears it.
	 */
	private boolean m_IsPopupOutsideTouched;
	/**
	 * Cached highlight, so setPrimaryButtonHighlightState changes the background only on a real
	 * change.
	 */
	private boolean m_IsPrimaryButtonHighlighted;

	/**
	 * Input that started the current press: 0 none, 1 the touch listener, 2 a hardware key. Press
	 * methods refuse a new press while it is non-zero, and release methods ignore a release of
	 * another type. resetCaptureButton and reset put it back to 0.
	 */
	private int m_ActiveCaptureButtonType = BUTTON_TYPE_NONE;
	/**
	 * Read from the margin_m dimension before the config methods run. It is added into most of
	 * their bottom-margin sums.
	 */
	private int m_Margin_M2 = 0;

	/**
	 * Time of the first camera-key shot in selfie panorama. While capturing, later key shots are
	 * accepted only when more than 2000 ms have passed since this time or a self-timer is running.
	 */
	private long m_CameraKeyPressedCurrentTimeStamp;

	/**
	 * Each flag becomes true only after a posted runnable finds its view laid out and installs the
	 * TouchDelegate. Until then, every isCaptureUIOpen change retries.
	 */
	private boolean m_hasSetSensorSwitchButtonTouchDelegate = false ;
	private boolean m_hasSetPhotoVideoModeSwitchButtonTouchDelegate = false ;
	private boolean m_hasSetBackHomeButtonTouchDelegate = false ;


	/// Called when camera mode support state changed
	private final PropertyChangedCallback<Boolean> m_CameraModeSupportStateChangedCallback = new PropertyChangedCallback<Boolean>() {

		// Subscribed to the current capture mode's photo and video support properties. The
		// captureMode callback moves it to the new mode on each change.
		@Override
		public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {

			onCameraModeSupportStateChanged();
		}
	};

	private final ArrayList<CaptureBarVisibilityHandle> m_CaptureBarVisibilityHandles = new ArrayList<CaptureBarVisibilityHandle>();

	/**
	 * Stored by changeCaptureButtonStyle. updateDefaultCaptureButtonStyle changes it only while
	 * m_CaptureButtonStyleHandles is empty.
	 */
	private CaptureButtonStyle m_CaptureButtonStyle = CaptureButtonStyle.Dual;
	private final ArrayList<Object> m_CaptureButtonStyleHandles = new ArrayList<Object>();
	/**
	 * Custom icons for each button, newest last. The newest photo icon is used while the primary
	 * button takes pictures, and the newest video icon while it records.
	 */
	private final ArrayList<CaptureButtonIconHandle> m_CustomPhotoCaptureIcons = new ArrayList<CaptureButtonIconHandle>();
	private final ArrayList<CaptureButtonIconHandle> m_CustomVideoCaptureIcons = new ArrayList<CaptureButtonIconHandle>();
	private ImageView m_SelfTimerIcon;

	/**
	 * Default style derived by updateDefaultCaptureButtonStyle. It stays null until the first
	 * derivation.
	 */
	private CaptureButtonStyle m_DefaultCaptureButtonStyle = null;

	private final ArrayList<IndicatorHandle> m_MainIndicatorHandles = new ArrayList<IndicatorHandle>();

	private ImageView m_MainIndicatorImageView ;


	private final ArrayList<RecordingTimerHandle> m_RecordingTimerHandles = new ArrayList<RecordingTimerHandle>();

	/**
	 * The primary button's tag decides what a touch, a key or an icon reset does, so it must be
	 * set by updateCaptureButtonFunctions before any of those run.
	 */
	private CaptureBarButton m_PrimaryButton;
	private RelativeLayout m_PrimaryButtonContainer;

	/**
	 * When this list is non-empty, updateButtonEnableStates disables the photo, record and pause
	 * buttons whatever the camera state is.
	 */
	private final HandleList<Handle> m_DisableCaptureBarHandles = new HandleList<Handle>();

	//#region Fake preview flip animation

	private ImageView mFakePreviewFlipAnimationView;
	/**
	 * Container of the fake flip view. updatePreviewFlipAnimationBound places it at the preview's
	 * left and top, and it fades out together with the view.
	 */
	private RelativeLayout mFakePreviewFlipAnimationViewBound;
	/**
	 * Full-screen black cover shown during a photo/video switch animation and hidden again by
	 * stopAllAnimation.
	 */
	private View mCameraSwitchBufferBlackFullView;

	/**
	 * The flip set plays rotation and scale together. The fade-out set is started by
	 * stopAllAnimation, and its listener hides both flip views when it ends or is cancelled.
	 */
	private AnimatorSet m_FlipAnimatorSet;
	private AnimatorSet m_FlipFadeOutAnimatorSet;
	private Drawable mFakePreviewDrawable;

	/**
	 * Frame animations for a photo/video switch, taken from the activity's preloader in
	 * configPhotoVideoModeSwitchButton.
	 */
	private ImageView mPhotoVideoSwitchAnimationView;
	private AnimationDrawable mSwitchPhotoToVideoAnimation;
	private AnimationDrawable mSwitchVideoToPhotoAnimation;

	/**
	 * Marks a flip on screen, so stopAllAnimation starts the fade-out only once per flip. It is
	 * volatile, so a write is seen by reads on other threads.
	 */
	private volatile boolean m_IsShowingPreviewFlipAnimation = false;

	private final int m_FlipAnimationDuration;
	private final int m_FlipAnimationFadeOutDuration;

	private final int m_FullFlipDegree;

	/// Key -> The drawable id of drawable. Value -> The cached drawable object.
	/// A missing id yields null from get().
	private Hashtable<Integer, Drawable> m_DrawableTable = new Hashtable<Integer, Drawable>();

	//#endregion Fake preview flip animation

	//#region Properties

	/// A property indicates if the video button is clicked.
	private final Property<Boolean> isVideoButtonClicked;

	//#endregion

	//#endregion

	private final ArrayList<CaptureButtonVisibilityHandle> m_CaptureButtonVisibilityHandles = new ArrayList<CaptureButtonVisibilityHandle>();
	/**
	 * Set by updateLocalGuideButton cases 0 and 2. Once set, case 3 keeps the current guide image
	 * instead of switching back to the plain recognize icon. Nothing in this class sets it back to
	 * false.
	 */
	private boolean FLAG_UPDATE = false;

	/**
	 * On release, switches between photo and video by choosing the target capture mode from the
	 * current one, then plays the matching switch animation over the black cover. Other touch
	 * actions are consumed with no effect. Modes that are neither main nor front camera go to
	 * fixed targets: panorama, shopping, Zoe and raw photo to main video; slow motion and
	 * hyperlapse to main photo; selfie panorama to front video.
	 */
	private View.OnTouchListener mPhotoVideoModeSwitchButtonlistener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				HTCCamera camera = getCameraActivity();
				if (camera == null) {
					return true;
				}
				CaptureMode cm = null ;
				if (m_CaptureModeManager != null)
					cm = m_CaptureModeManager.captureMode.getValue();

				// The photo and video variants of each camera are separate capture-mode classes,
				// so the switch is made by changing the capture mode.
				if (Util.isMainCameraMode(cm))//it is main camera capture mode
				{
					if (cm instanceof MainCameraCaptureMode)//if it is photo mode, switch to video mode
					{
						m_CaptureModeManager.setCaptureMode(MainCameraVideoCaptureMode.class);
					}

					else //if it is video mode, switch to photo mode
					{
						m_CaptureModeManager.setCaptureMode(MainCameraCaptureMode.class);
					}

				}else if (Util.isFrontCameraMode(cm))//it is front camera capture mode
				{
					if (cm instanceof FrontCameraCaptureMode)//if it is photo mode, switch to video mode
					{
						m_CaptureModeManager.setCaptureMode(FrontCameraVideoCaptureMode.class);
					}
					else //if it is video mode, switch to photo mode
					{
						m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
					}

				} else if (cm instanceof PanoramaCaptureMode || cm instanceof ShoppingCaptureMode ||
						cm instanceof ZoeCaptureMode || cm instanceof RawPhotoCaptureMode)//it is panorama/shopping/zoe/raw photo capture mode
				{
					m_CaptureModeManager.setCaptureMode(MainCameraVideoCaptureMode.class);

				} else if (cm instanceof SlowmotionVideoCaptureMode ||
						cm instanceof HyperlapseVideoCaptureMode)
				{
					m_CaptureModeManager.setCaptureMode(MainCameraCaptureMode.class);

				} else if (cm instanceof SelfiePanoramaCaptureMode)
				{
					m_CaptureModeManager.setCaptureMode(FrontCameraVideoCaptureMode.class);
				}

				// cameraMode is read after setCaptureMode, so the animation follows the mode now
				// reported. Photo plays the video-to-photo animation, and any other value plays
				// photo-to-video.
				if (camera.cameraMode.getValue() == CameraMode.Photo)
				{
					// Stopping first ends any running frame animation and starts a pending flip
					// fade-out before the new animation replaces the image.
					CaptureBar.this.stopAllAnimation();//stop all animation first
					if (mPhotoVideoSwitchAnimationView.getVisibility() != View.VISIBLE)
					{
						mPhotoVideoSwitchAnimationView.setVisibility(View.VISIBLE);
					}
					mPhotoVideoSwitchAnimationView.setImageDrawable(mSwitchVideoToPhotoAnimation);
					mCameraSwitchBufferBlackFullView.setVisibility(View.VISIBLE);
					mSwitchVideoToPhotoAnimation.start();
				}else//camera mode is now video
				{
					CaptureBar.this.stopAllAnimation();//stop all animation first
					if (mPhotoVideoSwitchAnimationView.getVisibility() != View.VISIBLE)
					{
						mPhotoVideoSwitchAnimationView.setVisibility(View.VISIBLE);
					}
					mPhotoVideoSwitchAnimationView.setImageDrawable(mSwitchPhotoToVideoAnimation);
					mCameraSwitchBufferBlackFullView.setVisibility(View.VISIBLE);
					mSwitchPhotoToVideoAnimation.start();
				}

				break;

			default:
				break;
			}

			return true;
		}

	};

	private View.OnTouchListener mLocalGuideButtonListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch event is consumed, but helper is cleared and the guide started only on
			// ACTION_UP.
			LOG.V("LocalGuide", "mLocalGuideButtonListener");
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return true;
			}
			// Unbinding and dropping the helper before the launch discards any binding left over
			// from an earlier recognition.
			if(helper!=null) {
				helper.unbind();
				helper = null;
			}
			startLocalGuide();
			return true;
		}

	};

	/**
	 * On release, swaps between the main and front camera by choosing the opposite capture mode,
	 * keeping photo or video from getCameraMode. In service mode, going back to main uses
	 * MainPhotoCaptureMode or MainVideoCaptureMode. The icon then spins and the fake preview flip
	 * starts. switchMainFrontCamera uses the same table but also checks the icon's state and
	 * raises a last-frame event.
	 */
	private View.OnTouchListener mCameraSensorSwitchButtonlistener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:

				//perform camera sensor (front or back) switching
				if (m_CaptureModeManager != null)
				{
					//(1) find the capture mode based on current state
					CaptureMode cm = null ;
					if (m_CaptureModeManager != null)
						cm = m_CaptureModeManager.captureMode.getValue();

					if (Util.isMainCameraMode(cm))//it is main camera capture mode
					{
						if(getCameraMode() == CameraMode.Photo){
						m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
						} else {
							m_CaptureModeManager.setCaptureMode(FrontCameraVideoCaptureMode.class);
						}
					} else if (Util.isFrontCameraMode(cm))//it is front camera capture mode
					{
						if(!getCameraActivity().isServiceMode()) {
							if(getCameraMode() == CameraMode.Photo){
								m_CaptureModeManager.setCaptureMode(MainCameraCaptureMode.class);
							} else {
								m_CaptureModeManager.setCaptureMode(MainCameraVideoCaptureMode.class);
							}
						}else{
							if(getCameraMode() == CameraMode.Photo){
								m_CaptureModeManager.setCaptureMode(MainPhotoCaptureMode.class);
							} else {
								m_CaptureModeManager.setCaptureMode(MainVideoCaptureMode.class);
							}
						}
					}else if (cm instanceof ShoppingCaptureMode || cm instanceof ZoeCaptureMode ||
							cm instanceof RawPhotoCaptureMode)//it is shopping/zoe/rawphoto capture mode
					{
						m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
					}  else if (cm instanceof SlowmotionVideoCaptureMode ||
							cm instanceof HyperlapseVideoCaptureMode) {
						m_CaptureModeManager.setCaptureMode(FrontCameraVideoCaptureMode.class);
					} else if (cm instanceof PanoramaCaptureMode) {
						m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
					}else if (cm instanceof SelfiePanoramaCaptureMode) {
						m_CaptureModeManager.setCaptureMode(MainCameraCaptureMode.class);
					}else if (cm instanceof MainPhotoCaptureMode) {
						m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
					}else if (cm instanceof MainVideoCaptureMode)//it is main video capture mode
					{
						m_CaptureModeManager.setCaptureMode(FrontCameraVideoCaptureMode.class);
					}

					//update btn rotation
					float current_r= m_CameraSwitchButton.getRotation();
					// The icon jumps forward 180 degrees and is then animated back over 400 ms.
					// For example, 0 becomes 180 and animates from 180 to 0, so it visibly turns
					// and ends at its old angle.
					current_r+=180;//current rotation difference is 180
					m_CameraSwitchButton.setRotation(current_r);
					//rotate the camera icon during animation
					current_r = m_CameraSwitchButton.getRotation();
					rotateView(m_CameraSwitchButton, current_r, current_r-180, 400);

					CaptureBar.this.stopAllAnimation();//stop all animation first
					if (mFakePreviewFlipAnimationView.getVisibility() != View.VISIBLE)
					{
						mFakePreviewFlipAnimationView.setVisibility(View.VISIBLE);
					}
					// Both views take part in the fade-out set, so both are made visible before
					// the flip starts.
					if (mFakePreviewFlipAnimationViewBound.getVisibility() != View.VISIBLE) {
						mFakePreviewFlipAnimationViewBound.setVisibility(View.VISIBLE);
					}
					//generate the fake preview animation
					CaptureBar.this.setupFakePreviewFlipAnimation(Bitmap.Config.ARGB_8888);

				}
				break;

			default:
				break;
			}

			return true;
		}

	};

	/**
	 * Any release finishes the camera activity. Down and move are consumed too, so the touch area
	 * keeps receiving the rest of the gesture.
	 */
	private View.OnTouchListener mBackHomeButtonlistener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    HTCCamera camera = getCameraActivity();
                    if (camera != null) {
                        camera.finish();
                    }
                    break;

            }

            return true;
        }

    };



	// Functions of capture buttons
	private enum CaptureButtonFunction
	{
		// Nothing
		None,

		// Take picture
		TakePicture,

		// Start/stop video recording
		StartStopRecording, PauseResumeRecording,

	}

	/**
	 * Order matters here. Components are fetched before the config methods because
	 * calculateCaptureNameTextHeight uses m_CaptureModeManager. The views must exist before
	 * drawables, listeners and callbacks are wired to them.
	 */
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();

		// Get service
		m_CaptureModeManager = getUIComponent(ICaptureModeManager.class);
		m_ZoeController = getUIComponent(IZoeController.class);
		m_EffectManager = getUIComponent(IEffectManager.class);
		m_SplitVideoController = getUIComponent(ISplitVideoController.class);
		m_PhotoBoothController = getUIComponent(IPhotoBoothController.class);
		mHyperlapseVideoController = getUIComponent(IHyperlapseVideoController.class);
		mSlowmotionVideoController = getUIComponent(ISlowmotionVideoController.class);
		// Get extension
		startMonitoringComponent(IDualCameraController.class);
		// The dual-camera controller can appear later. onMonitoredComponentAdded stores it and
		// stops monitoring.
		HTCCamera cameraActivity = getCameraActivity();

		// Get views
		m_CaptureBar = cameraActivity.findViewById(R.id.capture_bar_container);
		m_MainIndicatorContainer = m_CaptureBar.findViewById(R.id.capture_bar_main_indicator_container);
		m_MainIndicatorImageView = (ImageView)(m_CaptureBar.findViewById(R.id.capture_bar_main_indicator));

		// Get parameters
		m_Margin_M2 = getDimension(R.dimen.margin_m);

		// Configure views
		this.configCaptureModeNameLayout();
		// configPhotoVideoModeSwitchButton also fetches the flip views and switch animations used
		// by the sensor switch listener and stopAllAnimation, so it must run before either can
		// fire.
		this.configPrimaryButtonLayout();
		this.configTopSecondaryButtonLayout();
		this.configBottomSecondaryButtonLayout();
		this.configLocalGuideButton();
		this.configPhotoVideoModeSwitchButton();
		this.configSensorSwitchButton();
		this.configRecordingTimerLayout();
		this.configBackHomeButton();

		// Cache available drawable
		this.updateDrawableTable(R.drawable.camera_icon_btn_camcorder);
		// updateDrawableTable mutates each cached drawable and sets alpha 179, so icons taken from
		// m_DrawableTable draw at about 70 percent opacity (179 / 255).
		this.updateDrawableTable(R.drawable.camera_icon_btn_camcorder_small);
		this.updateDrawableTable(R.drawable.camera_icon_btn_pause_small);
		this.updateDrawableTable(R.drawable.camera_icon_btn_camera);
		this.updateDrawableTable(R.drawable.camera_btn_base_stroke);
		this.updateDrawableTable(R.drawable.camera_btn_base_stroke_small);

		// Adjust margins for the navigation bar
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)m_CaptureBar.getLayoutParams();
		// The bottom margin is reset to 0 before the navigation bar height is added. In landscape
		// the bar sits beside the navigation bar, so the height goes to the right margin instead.
		layoutParams.bottomMargin = 0;
		if (ScreenResolution.CURRENT.hasNavigationBar)
		{
			if (UIRotation.SCREEN_ROTATION.isLandscape())
			{
				layoutParams.rightMargin += ScreenResolution.CURRENT.navigationBarHeight;
			}
			else
			{
				layoutParams.bottomMargin += ScreenResolution.CURRENT.navigationBarHeight;
			}
		}
		m_CaptureBar.requestLayout();

		// Setup default capture button style
		this.updateCaptureButtonFunctions();
		// Functions are assigned before resetCaptureButtons because the icon reset reads each
		// button's tag and returns early when the tag is null.
		this.resetCaptureButtons(false);

		// Apply latest custom photo capture icon
		if(m_CustomPhotoCaptureIcons.size() > 0)
		{
			// An icon pushed through setCaptureIcon before initialization is applied now. Flag bit
			// 1 set turns auto-colouring off.
			CaptureButtonIconHandle handle = m_CustomPhotoCaptureIcons.get(m_CustomPhotoCaptureIcons.size() - 1);
			m_PrimaryButton.setIcon(handle.icon);
			m_PrimaryButton.setAutoColorOn((handle.flags & 1)==0);
		}

		// Setup events
		View.OnTouchListener onTouchHandler = new View.OnTouchListener() {
			// Shared by the primary and both secondary buttons. A touch inside the view is routed
			// by the view's tag on down and up and then consumed. A touch that moves outside
			// cancels a held press by resetting all buttons. While a hardware press is active,
			// touches are left unhandled, so a touch cannot end a key press.
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean hasHandled = false;

				// Event coordinates are relative to the view, so the inside test is x in [0,
				// width] and y in [0, height]. For example, a 200-pixel-wide button accepts x from
				// 0 to 200 inclusive.
				int viewWidth = view.getWidth();
				int viewHeight = view.getHeight();
				int eventX = (int) event.getX();
				int eventY = (int) event.getY();

				if(m_ActiveCaptureButtonType == 2)
				{
					// Touch events are not handled for this active capture button type
					hasHandled = false;
				}
				else if (eventX >= 0 && eventX <= viewWidth && eventY >= 0 && eventY <= viewHeight)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							if(view == m_PrimaryButton)
							{
								switch ((CaptureButtonFunction) view.getTag()) {
									case TakePicture:
										onCameraButtonPressed((CaptureBarButton) view, 1);
										break;
									case StartStopRecording:
										onCamcorderButtonPressed((CaptureBarButton) view, 1);
										break;
									default:
										break;
								}
							}
							else if(view == m_TopSecondaryButton)
							{
								onTopSecondaryButtonPressed();
							}
							else if(view == m_BottomSecondaryButton)
							{
								// The bottom button is routed by its tag like the primary, so it
								// works as a snapshot or record button depending on what
								// updateCaptureButtonFunctions assigned.
								switch ((CaptureButtonFunction) view.getTag()) {
									case TakePicture:
										onCameraButtonPressed((CaptureBarButton) view, 1);
										break;
									case StartStopRecording:
										onCamcorderButtonPressed((CaptureBarButton) view, 1);
										break;
									default:
										break;
								}
							}
							break;

						case MotionEvent.ACTION_UP:
							if(view == m_PrimaryButton)
							{
								switch ((CaptureButtonFunction) view.getTag()) {
									case TakePicture:
										onCameraButtonReleased((CaptureBarButton) view, 1);
										break;
									case StartStopRecording:
										onCamcorderButtonReleased((CaptureBarButton) view, 1);
										break;
									default:
										break;
								}
							}
							else if(view == m_TopSecondaryButton)
							{
								onTopSecondaryButtonReleased();
							}
							else if(view == m_BottomSecondaryButton)
							{
								switch ((CaptureButtonFunction) view.getTag()) {
									case TakePicture:
										onCameraButtonReleased((CaptureBarButton) view, 1);
										break;
									case StartStopRecording:
										onCamcorderButtonReleased((CaptureBarButton) view, 1);
										break;
									default:
										break;
								}
							}
							break;

						default:
							break;
					}
					// Any touch inside the button is consumed
					hasHandled = true;
				}
				else
				{
					// Touch moved outside the button, reset pressed state
					if (isPhotoCaptureButtonPressed.getValue()||isVideoCaptureButtonPressed.getValue())
					{
						// Dragging off a held button abandons the press. All three buttons lose
						// their pressed state and no release handler runs, so recording is not
						// started or stopped. A picture already taken on the press is not undone.
						resetCaptureButtons(true);
						isVideoButtonClicked.setValue(false);
					}
				}

				return hasHandled;
			}
		};

		m_PrimaryButton.setOnTouchListener(onTouchHandler);
		// Keys reaching the focused primary button use the same onKeyDown and onKeyUp as the
		// activity-wide key events. updateButtonEnableStates keeps requesting focus for this
		// button.
		m_PrimaryButton.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				LOG.V(TAG, "onKey() - Keycode: ", keyCode, ", action: ", event.getAction());

				boolean hasHandled = false;
				switch (event.getAction())
				{
					case KeyEvent.ACTION_DOWN:
						hasHandled = onKeyDown(event);
						break;

					case KeyEvent.ACTION_UP:
						hasHandled = onKeyUp(event);
						break;

					default:
						break;
				}

				return hasHandled;
			}
		});
		m_TopSecondaryButton.setOnTouchListener(onTouchHandler);
		m_BottomSecondaryButton.setOnTouchListener(onTouchHandler);
		// Called after the listeners are set, so the default style reflects the start mode and the
		// current capture mode.
		this.updateDefaultCaptureButtonStyle();

		// Update UI
		this.updateMainIndicator();
		CaptureBar.this.rotateView(m_MainIndicatorImageView, getUIRotation(), 0);	// Do not animation
		// Handlers and callbacks are registered here once. Enable states are then computed from
		// the current state, and showCaptureBar shows the bar only when canShowCaptureBar allows
		// it.
		this.setupEventHandlers();
		this.setupPropertyChangedCallbacks();
		this.updateButtonEnableStates();
		this.showCaptureBar(false);
	}

	/**
	 * Sets the guide icon by code. 0 shows the result image. 1 shows the recognize image. 2 starts
	 * the animated image and binds the landmark service. 3 refreshes visibility from isLocalGuide
	 * and the capture mode. Other codes do nothing. Cases 0 and 2 set FLAG_UPDATE, so a later case
	 * 3 keeps their image.
	 */
	@Override
	public void updateLocalGuideButton(int i)
	{
		LOG.V(TAG, "updateLocalGuideButton() - i == " + i);
		
		if (m_LocalGuideButton == null)
		{
			LOG.E(TAG, "updateLocalGuideButton() - m_LocalGuideButton is null");
			return;
		}
				
		switch (i)
		{
			case 0:
				m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize_result);
				FLAG_UPDATE = true;
				break;
				
			case 1:
				m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize);
				break;
				
			case 2:
				m_LocalGuideButton.setImageResource(R.drawable.camera_local_guide_button_s);
				// This cast needs the drawable set just above to be an AnimationDrawable.
				animationDrawable = (AnimationDrawable)m_LocalGuideButton.getDrawable();
				animationDrawable.start();
				FLAG_UPDATE = true;
				
				{
					// The helper is static, so it is created once and shared by every instance.
					// Each call binds the service unless it is already bound.
					if (helper == null)
					{
						LOG.W(TAG, "updateLocalGuideButton() - helper == null");
						helper = new ServiceHelper();
					}
					helper.bindService();
				}
				break;
				
			case 3:
				boolean isLocalGuide = getCameraActivity().isLocalGuide.getValue();

				if (isLocalGuide && this.isCameraCaptureMode())
				{
					m_LocalGuideButton.setVisibility(View.VISIBLE);
				}
				else 
				{
					// Hiding the guide also sets the edge-sensor key to Switch, so a long squeeze
					// in onKeyDown switches cameras instead of launching the hidden guide.
					LOG.W(TAG, "updateLocalGuideButton() - isLocalGuide == false");
					m_LocalGuideButton.setVisibility(View.GONE);
					getSettings().edgeSensorKeyType.setValue(EdgeSensorKeyType.Switch);
				}
				
				LOG.W(TAG, "updateLocalGuideButton() - FLAG_UPDATE == " + FLAG_UPDATE);
				if (!FLAG_UPDATE)
				{
					m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * With no handles, the answer comes from camera state. While the capture UI is closed, the bar
	 * shows only during recording (Starting through Resuming), during a running self-timer, or
	 * once PROPERTY_IS_CAPTURE_UI_LOADED is true. With the capture UI open it shows.
	 */
	private boolean canShowCaptureBar()
	{
		// Check for handle
		int handleCount = m_CaptureBarVisibilityHandles.size();
		// A handle overrides state entirely. For example, handles [hide, show] return true even
		// when nothing is recording, and [show, hide] return false even with the capture UI open.
		if(handleCount > 0)
		{
			CaptureBarVisibilityHandle handle = m_CaptureBarVisibilityHandles.get(handleCount - 1);
			if(!handle.visible)
			{
				LOG.W(TAG, "canShowCaptureBar() - Last handle is not visible");
				return false;
			}
			LOG.V(TAG, "canShowCaptureBar() - Last handle is visible");
			return true;
		}

		// Check for state
		boolean canShow = false;
		HTCCamera cameraActivity = this.getCameraActivity();
		if(!cameraActivity.isCaptureUIOpen.getValue())
		{
			switch(cameraActivity.recordingState.getValue())
			{
				case Starting:
				case Started:
				case Stopping:
				case Paused:
				case Pausing:
				case Resuming:
					canShow = true;
					break;
				default:
					break;
			}

			if(cameraActivity.isSelfTimerStarted.getValue())
			{
				canShow = true;
			}

			if(cameraActivity.getProperty(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED))
			{
				canShow = true;
			}
		}
		else
		{
			canShow = true;
		}

		if(!canShow)
		{
			LOG.W(TAG, "canShowCaptureBar() - Cannot show capture bar in current state");
			return false;
		}

		return true;
	}

	/**
	 * Only a newest hide handle blocks the primary button. With no handles, or a newest show
	 * handle, the result is true.
	 */
	private boolean canShowCaptureButton()
	{
		// Check for handle
		int handleCount = m_CaptureButtonVisibilityHandles.size();
		if(handleCount > 0)
		{
			CaptureButtonVisibilityHandle handle = m_CaptureButtonVisibilityHandles.get(handleCount - 1);
			if(!handle.visible)
			{
				LOG.W(TAG, "canShowCaptureButton() - Last handle is not visible");
				return false;
			}
			LOG.V(TAG, "canShowCaptureButton() - Last handle is visible");
		}
		return true;
	}

	/**
	 * 10001 replays a release for the button and function packed in msg.obj, or resets all buttons
	 * when no button was recorded. 10005 polls auto-HDR progress and re-sends itself every 50 ms
	 * while updateAutoHDRProgress returns true. 10006 takes the delayed hardware-key picture and
	 * then falls through to the base handler.
	 */
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 10001:	// Capture button released
			// msg.obj is the two-element array sent by the hasPopupBubble trigger: the touched
			// CaptureBarButton or null, and that button's function.
			Object[] objs = (Object[])msg.obj;
			CaptureBarButton captureButton = (CaptureBarButton)(objs[0]);
			CaptureButtonFunction captureFunction = (CaptureButtonFunction) objs[1];
			if (captureButton != null) {
				switch (captureFunction) {
				case TakePicture:
					onCameraButtonReleased(captureButton, 1);
					break;
				case StartStopRecording:
					onCamcorderButtonReleased(captureButton, 1);
					break;
				default:
					break;
				}
			} else {
				resetCaptureButtons(true);
			}
			break;
		// arg1 carries the time limit in milliseconds (5000 from setHighlight) and is re-sent
		// unchanged, so every poll compares the elapsed time with the same limit.
		case 10005:	// Auto HDR progress
			if (m_AutoHDRAnimationHandle != null && m_AutoHDRAnimationHandle.m_CaptureTimer != null
					&& m_AutoHDRAnimationHandle.updateAutoHDRProgress(msg.arg1)) {
				this.sendMessage(this, 10005, msg.arg1, 0, null, 50L);
			}
			break;
		case 10006:	// HW camera key capture delay
			LOG.V(TAG, "MSG_HW_CAMERA_KEY_CAPTURE_DELAY");

			// If the camera went idle during the 300 ms delay, the delayed shot is dropped.
			HTCCamera cameraActivity = this.getCameraActivity();
			if (cameraActivity.isIdle()) {
				LOG.E(TAG, "MSG_HW_CAMERA_KEY_CAPTURE_DELAY cameraActivity is idle. Ignore.");
				break;
			}
			if(!this.getCameraActivity().takePicture("Press Camera Button")) {
				LOG.E(TAG, "MSG_HW_CAMERA_KEY_CAPTURE_DELAY - Cannot take picture");
			}
			// falls through
		default:
			super.handleMessage(msg);
			break;
		}
	}
	
	/**
	 * Records and logs the new style only when it differs from the current one.
	 */
	@SuppressLint("CutPasteId")
	private void changeCaptureButtonStyle(CaptureButtonStyle style)
	{
		if(m_CaptureButtonStyle != style)
		{
			LOG.V(TAG, "changeCaptureButtonStyle(", style, ")");
			m_CaptureButtonStyle = style;
		}
	}

	/**
	 * Destroys the properties owned by this component, such as isVideoButtonClicked, unbinds the
	 * landmark service if bound, and drops custom icon and style handles before the base teardown.
	 * Callers that pass those handles back afterwards get the invalid-handle path.
	 */
	@Override
	protected void deinitializeOverride()
	{
		Property.destroyAllProperties(this);
		if (helper != null) {
			helper.unbind();
			helper = null;
		}
		this.m_CaptureButtonStyleHandles.clear();
		this.m_CustomPhotoCaptureIcons.clear();
		this.m_CustomVideoCaptureIcons.clear();
		super.deinitializeOverride();
	}

	/**
	 * Formats seconds as mm:ss, or hh:mm:ss from one hour on. Adding 100 and dropping the first
	 * digit zero-pads each part to two digits. For example, 3725 s gives hour 1, minute 2 and
	 * second 5, formatted from 101, 102 and 105 as 01:02:05. 59 s gives 00:59. Hours wrap at 100.
	 */
	private String getRecordingTimeString(long recordingSeconds)
	{
		long timeHour = (recordingSeconds / 60 / 60) % 100;
		long timeMinute = (recordingSeconds / 60) % 60;
		long timeSecond = recordingSeconds % 60;

		// The hour part and its colon are left out entirely when the hour is zero.
		return
			( timeHour == 0 ? "" : (String.format(Locale.US,"%d", 100 + timeHour).substring(1) + ":") ) +
			String.format(Locale.US,"%d", 100 + timeMinute).substring(1) + ":" +
			String.format(Locale.US,"%d", 100 + timeSecond).substring(1);
	}

	/**
	 * Refuses to hide while the newest bar handle asks for visible. Otherwise it hides the bar and
	 * cancels any press in progress, because a hidden button can no longer receive the release.
	 */
	private void hideCaptureBar(boolean useAnimation)
	{
		// Check for handle
		int handleCount = m_CaptureBarVisibilityHandles.size();
		if(handleCount > 0)
		{
			CaptureBarVisibilityHandle handle = m_CaptureBarVisibilityHandles.get(handleCount - 1);
			if(handle.visible)
			{
				LOG.W(TAG, "hideCaptureBar() - Last handle is visible");
				return;
			}
		}

		// Hide
		LOG.V(TAG, "hideCaptureBar() - Hide");
		this.showUI(m_CaptureBar, false, useAnimation);
		this.resetCaptureButtons(true);
		isVideoButtonClicked.setValue(false);
	}

	/**
	 * Removes an indicator request by position. A removed index equal to the new size means the
	 * top was removed, which triggers a refresh. For example, removing index 2 of 3 leaves size 2.
	 */
	@Override
	public void hideIndicator(Handle handle)
	{
		if(handle == null)
		{
			LOG.W(TAG, "hideIndicator() - Null handle");
			return;
		}

		this.threadAccessCheck();
		LOG.V(TAG, "hideIndicator() - Handle : ", handle);

		int handleIndex = m_MainIndicatorHandles.indexOf(handle);
		if(handleIndex < 0)
		{
			LOG.W(TAG, "hideIndicator() - Invalid handle");
			return;
		}

		m_MainIndicatorHandles.remove(handleIndex);

		// Only removing the top entry refreshes the indicator.
		if(handleIndex == m_MainIndicatorHandles.size())
		{
			this.updateMainIndicator();
		}
	}

	/**
	 * When the top timer goes away with none left, the highlight is cleared and the camera's own
	 * elapsed count takes over the text again, or the timer is hidden when elapsedRecordingSeconds
	 * is negative. When others are left, the new top's text and highlight are shown, with the
	 * highlight animated.
	 */
	@Override
	public void hideRecordingTimer(Handle handle)
	{
		if(handle == null)
		{
			LOG.W(TAG, "hideRecordingTimer() - Null handle");
			return;
		}

		if(!(handle instanceof RecordingTimerHandle))
		{
			LOG.W(TAG, "hideRecordingTimer() - Invalid handle");
			return;
		}

		this.threadAccessCheck();

		int handleIndex = m_RecordingTimerHandles.indexOf(handle);
		if(handleIndex < 0)
		{
			LOG.W(TAG, "hideRecordingTimer() - Invalid handle");
			return;
		}

		// Remove handle
		m_RecordingTimerHandles.remove(handleIndex);

		// Update UI if needed
		if(m_RecordingTimerHandles.size() == handleIndex)
		{
			if(m_RecordingTimerHandles.size() == 0)
			{
				this.setPrimaryButtonHighlightState(false, false);
				long elapsedSeconds = getCameraActivity().elapsedRecordingSeconds.getValue();
				if(elapsedSeconds >= 0)
				{
					this.onElapsedRecordingSecondsChanged(elapsedSeconds);
				}
				else
				{
					showRecordingTimer(false);
				}
			}
			else
			{
				if(m_RecordingTimerTextView != null)
				{
					// handleIndex - 1 is the new top, because the removed handle was last.
					RecordingTimerHandle recordingTimerHandle = m_RecordingTimerHandles.get(handleIndex - 1);
					this.setPrimaryButtonHighlightState(recordingTimerHandle.isHighlighted, true);
					m_RecordingTimerTextView.setText(recordingTimerHandle.text);
				}
			}
		}
	}

	/**
	 * Lets an icon owner request a redraw after changing its drawable. A handle that is not on top
	 * of either icon stack is ignored.
	 */
	@Override
	public final void invalidateCaptureButtonIcon(Handle handle)
	{
		this.threadAccessCheck();
		// Redraw only if the handle is the latest custom photo or video icon
		if(m_PrimaryButton != null
				&& ((m_CustomPhotoCaptureIcons.size() > 0 && m_CustomPhotoCaptureIcons.get(m_CustomPhotoCaptureIcons.size() - 1) == handle)
				|| (m_CustomVideoCaptureIcons.size() > 0 && m_CustomVideoCaptureIcons.get(m_CustomVideoCaptureIcons.size() - 1) == handle)))
		{
			m_PrimaryButton.invalidate();
		}
	}

	/**
	 * Returns false, so configPrimaryButtonLayout uses the _1 bottom-margin dimension.
	 */
	private boolean isCenterCaptureButtons()
	{
		return false;
	}

	private boolean isSlowMotionMode()
	{
		return this.mSlowmotionVideoController != null && mSlowmotionVideoController.isSlowmotionVideoActive.getValue();
	}

	/**
	 * Decides whether the video setup counts as normal. An active dual camera, split capture,
	 * hyperlapse or slow motion makes it false. Otherwise a set currentVideoScene must be a
	 * NormalVideoScene. With no effect manager, or no current scene, it returns true. Video
	 * snapshot and pause/resume availability depend on this result.
	 */
	private boolean isNormalVideoScene()
	{
		if (this.m_EffectManager == null)
		{
			return true;
		}
		else if (this.m_EffectManager != null)
		{
			if ((this.m_DualCameraController != null && this.m_DualCameraController.isDualCameraEnabled.getValue())
					|| (this.m_SplitVideoController != null && this.m_SplitVideoController.isSplitCaptureActive.getValue())
					|| (this.mHyperlapseVideoController != null && this.mHyperlapseVideoController.isHyperlapseVideoActive.getValue())
					|| (this.mSlowmotionVideoController != null && this.mSlowmotionVideoController.isSlowmotionVideoActive.getValue()))
			{
				return false;
			}
			else if (!this.m_EffectManager.currentVideoScene.isNull())
			{
				return this.m_EffectManager.currentVideoScene.getValue() instanceof NormalVideoScene;
			}
		}
		return true;
	}

	// Constants
	private static final int MSG_DELAY_TAKE_PICTURE_FOR_DELAY_FOCUS = 10006;
	
	/**
	 * Button types stored in m_ActiveCaptureButtonType. The touch listener and the popup replay
	 * pass the literal 1 for touch.
	 */
	private static final int BUTTON_TYPE_NONE = 0;
	private static final int BUTTON_TYPE_HARDWARE = 2;

	// Called when primary capture button is pressed for camcorder (on touch or hardware).
	private void onCamcorderButtonPressed(CaptureBarButton button, int buttonType)
	{
		// A press only claims the button: it sets the pressed property, records the type and
		// raises EVENT_PRESSED. Recording starts or stops on release. If a listener handles the
		// press, the claim stays for the release. If the camera is idle it is activated and the
		// claim is reset, so the matching release is rejected.
		LOG.V(TAG, "onCamcorderButtonPressed(", buttonType, ")");

		// Check current button
		if (m_ActiveCaptureButtonType != BUTTON_TYPE_NONE)
		{
			LOG.E(TAG, "onCamcorderButtonPressed() - Current active capture button type is : " + m_ActiveCaptureButtonType);
			return;
		}

		// Hardware key press
		if(buttonType == BUTTON_TYPE_HARDWARE)
		{
			setProperty(PROPERTY_IS_HW_CAMERA_BUTTON_PRESSED, true);
		}

		// Try lock button
		if (!isVideoCaptureButtonPressed.setValue(propertyOwnerKey, true))
		{
			LOG.W(TAG, "onCamcorderButtonPressed() - Camcorder button is already pressed");
			return;
		}

		// Active capture button
		m_ActiveCaptureButtonType = buttonType;

		// Find component to handle this
		EventArgs e = new EventArgs();
		raiseEvent(IVideoRecordingButton.EVENT_PRESSED, e);
		if (e.isHandled())
		{
			LOG.W(TAG, "onCamcorderButtonPressed() - Event is handled");
			return;
		}
		// Activate camera
		HTCCamera cameraActivity = this.getCameraActivity();
		if (cameraActivity.isIdle())
		{
			LOG.V(TAG, "onCamcorderButtonPressed() - Activate camera");

			this.resetCaptureButton(button, true);
			cameraActivity.activate();
		}
	}

	// Called when primary capture button is released for camcorder (on touch or hardware).
	private void onCamcorderButtonReleased(CaptureBarButton button, int buttonType)
	{
		// Accepts only a release of the same type that pressed, and only while the video button is
		// pressed. It cancels any pending 10001 replay and raises EVENT_RELEASED. Unless a
		// listener handled the release, it asks the activity to prepare and then trigger
		// recording. isVideoButtonClicked stays true only when recording was triggered.
		LOG.V(TAG, "onCamcorderButtonReleased(", buttonType, ")");

		// Check button
		if (m_ActiveCaptureButtonType != buttonType)
		{
			LOG.E(TAG, "onCamcorderButtonReleased() - Current active capture button type is : " + m_ActiveCaptureButtonType);
			return;
		}

		// Check state
		if (!isVideoCaptureButtonPressed.getValue())
		{
			LOG.W(TAG, "onCamcorderButtonReleased() - Camcorder button is not pressed");
			return;
		}

		this.removeMessages(10001);

		// video button released event
		EventArgs eArgs = new EventArgs();
		raiseEvent(IVideoRecordingButton.EVENT_RELEASED, eArgs);
		this.isVideoButtonClicked.setValue(true);

		// A handled release skips recording but still resets the button below, which ends the
		// press claim.
		if(!eArgs.isHandled()) {

			HTCCamera cameraActivity = this.getCameraActivity();
			// Start or stop recording
			if (cameraActivity.prepareRecording())
				cameraActivity.triggerRecord();
			else
			{
				LOG.E(TAG, "onCamcorderButtonReleased() - Cannot start or stop recording");
				this.isVideoButtonClicked.setValue(false);
			}
		}
		else {
			this.isVideoButtonClicked.setValue(false);
			LOG.W(TAG, "onCamcorderButtonReleased() - Event is handled");
		}

		// Update primary button
		this.resetCaptureButton(button, true);
	}

	// Called when primary capture button is pressed for camera (on touch or hardware).
	private void onCameraButtonPressed(CaptureBarButton button, int buttonType)
	{
		// Unlike the camcorder path, the picture is taken on press. The press is refused while
		// another press is active, or before the UI is ready and the preview has started. In main
		// or front photo mode, a hardware press is refused while the burst UI's mode is not
		// unknown. Selfie panorama hands the press to SelfiePanoramaUI. Otherwise the shot is
		// skipped while a burst capture is unfinished, and is then either delayed 300 ms or taken
		// at once.
		LOG.V(TAG, "onCameraButtonPressed(", buttonType, ")");

		// Check current button type
		if (m_ActiveCaptureButtonType != BUTTON_TYPE_NONE)
		{
			LOG.E(TAG, "onCameraButtonPressed() - Current active capture button type is : " + m_ActiveCaptureButtonType);
			return;
		}
		else if (!this.getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_UIREADY) || !this.getCameraActivity().isPreviewStarted.getValue())
		{
			LOG.W(TAG, "onCameraButtonPressed() - Component is not initialized ready, ignore capture");
			return;
		}

		if (buttonType == BUTTON_TYPE_HARDWARE)
		{
			if (null!=m_CaptureModeManager && (m_CaptureModeManager.captureMode.getValue() instanceof MainCameraCaptureMode || m_CaptureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode)) {
				Camera2ContinuousBurstUI burstUI = this.getUIComponent(Camera2ContinuousBurstUI.class);

				if (null != burstUI){
					if(!burstUI.isBurstModeUnKnown()){
						LOG.W(TAG, "onCameraButtonPressed() - Capture is not completed, ignore capture");
						return;
					}
				}
			}

			// Hardware key press
			setProperty(PROPERTY_IS_HW_CAMERA_BUTTON_PRESSED, true);
		}

		// Try lock button
		if (!isPhotoCaptureButtonPressed.setValue(propertyOwnerKey, true))
		{
			LOG.W(TAG, "onCameraButtonPressed() - Camera button is already pressed");
			return;
		}

		// Active button type
		m_ActiveCaptureButtonType = buttonType;

		// Set capture button to disabled state
		this.resetCaptureButton(button, false);

		// Check camera state
		HTCCamera cameraActivity = this.getCameraActivity();
		if (cameraActivity.isIdle())
		{
			LOG.V(TAG, "onCameraButtonPressed() - Activate camera");

			this.resetCaptureButton(button, true);
			cameraActivity.activate();
		}
		else
		{
			// pass down user shutter pressed time
			if (this.getCameraActivity() != null && this.getCameraActivity().getCameraThread() != null && this.getCameraActivity().getCameraThread().getCameraController() != null) {
				// The press time is passed to the camera controller as elapsed-realtime
				// nanoseconds before any capture branch.
				this.getCameraActivity().getCameraThread().getCameraController().setCaptureTime_TouchDeviceStart(SystemClock.elapsedRealtimeNanos());
			}

			if(this.m_CaptureModeManager != null)
			{
				if (this.m_CaptureModeManager.captureMode.getValue() instanceof SelfiePanoramaCaptureMode)
				{
					SelfiePanoramaUI selfiePanoramaUI = getUIComponent(SelfiePanoramaUI.class);
					if (selfiePanoramaUI != null)
						selfiePanoramaUI.onCaptureButtonPressed();

					return;
				}
			}

			// start the capture action
			if(this.m_CaptureModeManager != null)
			{
				if (m_CaptureModeManager.captureMode.getValue() instanceof MainCameraCaptureMode || m_CaptureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode){

					Camera2ContinuousBurstUI burstUI = this.getUIComponent(Camera2ContinuousBurstUI.class);
					if(null != burstUI) {
						if (!burstUI.isCurrentCaptureCompleted()) {
							return;
						}
					}
				}
			}
			// The delay applies when pre-capture focus is not needed, or when the mode is front
			// camera. In that case a hardware press with a zero self-timer is postponed 300 ms
			// through message 10006. Touch presses, and hardware presses under pre-capture focus,
			// capture immediately.
			if (!(FeatureConfig.isNeedTriggerPreCaptureFocus() && (m_CaptureModeManager == null || !(m_CaptureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode))))
			{
				if (buttonType == BUTTON_TYPE_HARDWARE) {
					if (getCameraActivity().getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds() == 0) {
						sendMessage(this, MSG_DELAY_TAKE_PICTURE_FOR_DELAY_FOCUS, 300);
						return;
					}
				}
			}
			if (!cameraActivity.takePicture("Press Camera Button"))
				LOG.E(TAG, "onCameraButtonPressed() - Cannot take picture");
		}
	}

	// Called when primary capture button is released for camera (on touch or hardware).
	private void onCameraButtonReleased(CaptureBarButton button, int buttonType)
	{
		// Records the release time first, even for a release that is then rejected. A valid
		// release only cancels a pending 10001 replay and clears the pressed state, because the
		// picture was already taken on press.
		LOG.V(TAG, "onCameraButtonReleased(", buttonType, ")");

		// pass down user shutter released time
		if (this.getCameraActivity() != null && this.getCameraActivity().getCameraThread() != null && this.getCameraActivity().getCameraThread().getCameraController() != null) {
			this.getCameraActivity().getCameraThread().getCameraController().setCaptureTime_TouchDeviceEnd(SystemClock.elapsedRealtimeNanos());
		}

		// Check current button type
		if (m_ActiveCaptureButtonType != buttonType)
		{
			LOG.E(TAG, "onCameraButtonReleased() - Current active capture button type is : " + m_ActiveCaptureButtonType);
			return;
		}

		// Check state
		if (!isPhotoCaptureButtonPressed.getValue())
		{
			LOG.W(TAG, "onCameraButtonReleased() - Camera button is not pressed");
			return;
		}

		this.removeMessages(10001);

		// Reset pressed state
		this.resetCaptureButton(button, true);
	}

	/**
	 * Re-derives button functions, the default style and the indicator when the capture mode's
	 * photo or video support changes.
	 */
	private void onCameraModeSupportStateChanged()
	{
		// Update capture button
		this.updateCaptureButtonFunctions();
		this.updateDefaultCaptureButtonStyle();

		// Update main indicator
		this.updateMainIndicator();

	}

	/**
	 * Finds which capture button lies under the event by testing each button's global visible
	 * rectangle. The order is bottom secondary, then top secondary, then primary. The first hit
	 * wins, and a hidden button never matches because getGlobalVisibleRect returns false for it.
	 */
	private View getTouchedView(MotionEvent mv)
	{
		Rect outRect = new Rect();
		View findView = null;
		View touchViews[] = new View[] {m_PrimaryButton, m_TopSecondaryButton, m_BottomSecondaryButton};
		boolean found = false;

		for (int i = touchViews.length - 1; i >= 0; i--)
		{
			View view = touchViews[i];
			if(view.getGlobalVisibleRect(outRect) && (outRect.contains((int) mv.getX(), (int) mv.getY())))
			{
				findView = view;
				found = true;
				break;
			}
		}
		if (!found)
			LOG.V(TAG, "getTouchedView - null");

		return findView;
	}

	/**
	 * Keeps the first dual-camera controller that appears and stops watching for more.
	 */
	@Override protected void onMonitoredComponentAdded(Component component)
	{
		if (component instanceof IDualCameraController)
		{
			m_DualCameraController = (IDualCameraController) component;
			this.stopMonitoringComponent(IDualCameraController.class);
		}

		super.onMonitoredComponentAdded(component);
	}

	// Called when popup menu or dialog touched outside.
	private boolean onPopMenuOutsideTouched(MotionEvent mv)
	{
		// Decides whether a touch outside a popup landed on a capture button. Off-button touches
		// return false. A down on a button sets m_IsPopupOutsideTouched, which the hasPopupBubble
		// trigger later turns into a press and a queued release. A down while taking a picture,
		// outside fast shot-to-shot mode, is swallowed without setting it. Other actions on a
		// button are consumed.
		m_IsPopupOutsideTouched = false;
		m_PopupOutsideTouchedView = this.getTouchedView(mv);
		if (m_PopupOutsideTouchedView == null)
			return false;
		switch (mv.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if(m_IsTakingPicture && !this.getCameraActivity().isFastShotToShotMode())
					return true;	// ignore touch while taking picture (except fast shot-to-shot mode)
				// Falls into the MOVE case, which just breaks. UP and CANCEL also end at return
				// true.
				m_IsPopupOutsideTouched = true;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
		}
		return true;
	}

	// Fired when top secondary button pressed. (touch only)
	private void onTopSecondaryButtonPressed()
	{
		// Pause and resume act on press: Started pauses and Paused resumes. Transitional states
		// only log a warning.
		if (m_TopSecondaryButton == null)
			return;

		// Check button function
		CaptureButtonFunction buttonFunction = (CaptureButtonFunction) m_TopSecondaryButton.getTag();
		switch (buttonFunction)
		{
			case PauseResumeRecording:
				switch (getCameraActivity().recordingState.getValue())
				{
					case Started:
						getCameraActivity().pauseVideoRecord();
						break;

					case Paused:
						getCameraActivity().resumeVideoRecord();
						break;

					default:
						LOG.W(TAG, "onTopSecondaryButtonPressed() - Cannot pause or resume recording, recording state is " + getCameraActivity().recordingState);
						break;
				}
				break;
			default:
				break;
		}
	}

	// Fired when top secondary button released. (touch only)
	private void onTopSecondaryButtonReleased()
	{
	}

	/**
	 * Above API 23, the primary button stays in portrait while Zoe is active. The capture-mode and
	 * Zoe callbacks apply the same rule when those values change. Secondary and switch buttons
	 * rotate only when visible, and updateCaptureButtonFunctions rotates the secondaries when it
	 * shows them.
	 */
	@Override protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation)
	{
		// rotate views
		if(Build.VERSION.SDK_INT > 23) {
			// locked primary btn to portrait while zoe active
			if (m_ZoeController != null && m_ZoeController.isZoeActive.getValue())
			{
				rotateView(m_PrimaryButton, UIRotation.Portrait, 0);
				LOG.V(TAG, "isZoeActive onUIRotationChanged() lock primary btn to portrait");
			}
			else
			{
				rotateView(m_PrimaryButton, rotation);
			}
		}
		else {
			rotateView(m_PrimaryButton, rotation);
		}
		if ((m_TopSecondaryButton != null) && (m_TopSecondaryButton.getVisibility() == View.VISIBLE))
			rotateView(m_TopSecondaryButton, rotation);
		if ((m_BottomSecondaryButton != null) && (m_BottomSecondaryButton.getVisibility() == View.VISIBLE))
			rotateView(m_BottomSecondaryButton, rotation);
		rotateView(m_MainIndicatorImageView, rotation);
		if(getCameraActivity().isSelfTimerStarted.getValue()){
			showSelfTimer(true);
		}
		if (m_CameraSwitchButton != null && m_CameraSwitchButton.getVisibility() == View.VISIBLE)
			rotateView(m_CameraSwitchButton, rotation);
		if (m_PhotoVideoModeSwitchButton != null && m_PhotoVideoModeSwitchButton.getVisibility() == View.VISIBLE)
			rotateView(m_PhotoVideoModeSwitchButton, rotation);
		if (m_LocalGuideButton != null && m_LocalGuideButton.getVisibility() == View.VISIBLE) {
			rotateView(m_LocalGuideButton, rotation);
		}
		// The back-home button rotates even while hidden. The cover-closed callback applies the
		// rotation again when it shows the button.
		if (m_BackHomeButton != null)
			rotateView(m_BackHomeButton, rotation);
		if (mPhotoVideoSwitchAnimationView != null)
			rotateView(mPhotoVideoSwitchAnimationView, rotation);
	}

	// Called when number of recording seconds changed.
	private void onElapsedRecordingSecondsChanged(long seconds)
	{
		// Ignore absent value
		if (seconds < 0)
			return;

		// Check recording state
		if (seconds == 1)
		{
			// update capture button functions
			this.updateCaptureButtonFunctions();
		}

		// Set highlight state of primary button
		if (m_RecordingTimerHandles.size() == 0)
			this.setPrimaryButtonHighlightState(getCameraActivity().recordingState.getValue() != RecordingState.Starting, false);

		// Update UI
		if (m_RecordingTimerTextView != null)
		{
			// Check recording timer handles
			if (m_RecordingTimerHandles.size() == 0)
			{
				// Show recording timer
				if (seconds == 0)
				{
					// At zero seconds the text is reset to white and the timer is shown; later
					// ticks only update the text. With a maximum duration the value counts down.
					// For example, a 600 s maximum with 590 s elapsed shows 00:10 in red, because
					// 10 s remain, which is at or below the 10 s threshold. While timer handles
					// exist, they own the text and this block is skipped.
					m_RecordingTimerTextView.setTextColor(Color.WHITE);
					this.showRecordingTimer(true);
				}

				// Get current total recording time
				Duration totalRecordingTime = Duration.INFINITE;
				// Without a resolution manager the duration counts as infinite, so the timer
				// counts up.
				ICaptureResolutionManager captureResManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
				if (captureResManager != null)
					totalRecordingTime = captureResManager.maxVideoDuration.getValue();

				// Check video recording limit
				boolean limitRecording = !totalRecordingTime.isInfinite();

				// Get remaining seconds
				if (limitRecording)
					seconds = totalRecordingTime.getSeconds() - seconds;

				// When the new slow-motion path is off, the shown seconds are multiplied by the
				// speed. For example, 5 s at speed 4 shows 00:20. 4 is used when the controller is
				// missing.
				if (!FeatureConfig.canEnableNewSlowmotion()) {
					if (isSlowMotionMode()) {
						ISlowmotionVideoController slowmotionController = getUIComponent(ISlowmotionVideoController.class);
						seconds = (long) (seconds * (slowmotionController != null ? slowmotionController.slowMotionSpeed.getValue() : 4));
					}
				}

				// Set recording time
				if (limitRecording && seconds <= 10)
					m_RecordingTimerTextView.setTextColor(Color.RED);
				// The text is written even when it stays white, so each tick replaces it.
				m_RecordingTimerTextView.setText(this.getRecordingTimeString(seconds));
			}
		}
	}

	// Called on key down.
	private boolean onKeyDown(KeyEvent keyEvent)
	{
		// Check capture handles
		switch (keyEvent.getKeyCode())
		{
			// Maps keys to capture actions. Volume keys act as a shutter only when set to Capture
			// and the device is not covered; Enter and F1 skip those two checks. A shutter key
			// with no repeat, outside photo or video review, is routed by the primary button's tag
			// and reported handled. The focus key locks focus and exposure on its third repeat.
			// The camera key reads squeeze flags.
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Volume key captures only when configured so and not covered in doze mode
				if(!getSettings().volumeKeyControlType.equals(VolumeKeyType.Capture))
				{
					return false;
				}
				if(getCameraActivity().updateIsCoveredWithDozeMode())
				{
					return false;
				}
				// fall through
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_F1:
			{
				HTCCamera cameraActivity = this.getCameraActivity();
				// Only repeat count 0 fires, so holding a key does not shoot repeatedly. A key
				// pressed during review is left unhandled.
				if (keyEvent.getRepeatCount() <= 0 && !cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Reviewing) && !cameraActivity.recordingState.isValueEquals(RecordingState.Reviewing))
				{
					switch ((CaptureButtonFunction) m_PrimaryButton.getTag())
					{
						case TakePicture:
							this.onCameraButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
							break;

						case StartStopRecording:
							this.onCamcorderButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
							break;
						default:
							break;
					}
					return true;
				}
				return false;
			}

			// The lock fires once, at repeat count 3, so a short tap of the focus key locks
			// nothing. Held locks are released first, so their handles are returned before being
			// replaced. The focus key is never reported handled.
			case KeyEvent.KEYCODE_FOCUS:
			{
					// Check button mode
					if (keyEvent.getRepeatCount() == 3)
					{
						// Unlock 3A
						this.unlock3A();

						// Lock AF
						IAutoFocusController autoFocusController = this.getUIComponent(IAutoFocusController.class);
						if (autoFocusController != null)
						{
							if (getCameraActivity().hasAutoFocus.getValue())
								m_FocusLockHandle = autoFocusController.lockAutoFocus("Focus key");
						}

						// Lock AEC
						IImageSettingsController imageSettingsController = this.getUIComponent(IImageSettingsController.class);
						if (imageSettingsController != null)
							m_AecLockHandle = imageSettingsController.lockAutoExposure("Focus key");
					}
					return false;
			}

			case KeyEvent.KEYCODE_CAMERA:
			{
				// Edge sensor squeeze state from key flags
				LOG.V(TAG,
						"Simple mode - Short Squeeze: " + ((keyEvent.getFlags() & 0x00000050) == 0));
				LOG.V(TAG,
						"Advanced mode - Short Squeeze: " + ((keyEvent.getFlags() & 0x00000050) == 0x00000010));
				LOG.V(TAG,
						"Advanced mode - Long Squeeze: " + ((keyEvent.getFlags() & 0x00000050) == 0x00000050));

				// While the edge-sensor message indicator is visible, any camera key sends message
				// 12 to IndicatorsUI before anything else happens.
				if (getCameraActivity().getCaptureUiContainer() != null
						&& getCameraActivity().getCaptureUiContainer().findViewById(R.id.edge_sensor_message_indicator_container) != null
						&& ((RotateRelativeLayout) getCameraActivity().getCaptureUiContainer().findViewById(R.id.edge_sensor_message_indicator_container)).getVisibility() == View.VISIBLE) {
					IndicatorsUI indicatorsUI = getCameraActivity().getComponentManager().getComponent(IndicatorsUI.class);
					sendMessage(indicatorsUI, 12);
				}

				LOG.W(TAG, "edgeSensorKeyType: " + getSettings().edgeSensorKeyType);

				// Only the full 0x50 pattern, which is logged as a long squeeze, triggers a
				// special action. Both short-squeeze patterns fall to the shutter branch below.
				if ((keyEvent.getFlags() & 0x00000050) == 0x00000050) {
					if(getSettings().edgeSensorKeyType.equals(EdgeSensorKeyType.Switch)) {
						switchMainFrontCamera();
						// Returns false after switching, so the key remains unhandled for other
						// listeners.
						return false;
					}
					else if(getSettings().edgeSensorKeyType.equals(EdgeSensorKeyType.Launch)) {
						LOG.W(TAG, "onKeyDown() - startLocalGuide");
						startLocalGuide();
						return true;
					}
					else {
						return false;
					}
				} else {

					ISelfiePanoramaController selfiePanoramaController = getComponent(ISelfiePanoramaController.class);
					HTCCamera cameraActivity = this.getCameraActivity();
					if (keyEvent.getRepeatCount() <= 0 && !cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Reviewing) && !cameraActivity.recordingState.isValueEquals(RecordingState.Reviewing))
					{
						switch ((CaptureButtonFunction) m_PrimaryButton.getTag())
						{
							case TakePicture:
							// In selfie panorama, the first key shot stamps
							// m_CameraKeyPressedCurrentTimeStamp. While capturing, another key
							// shot passes only if the self-timer is running or more than 2000 ms
							// have passed since that stamp. For example, a press 1500 ms later is
							// ignored but still reported handled.
							if(selfiePanoramaController != null && selfiePanoramaController.isSelfiePanoramaActive.getValue()){
									if(!selfiePanoramaController.isSelfiePanoramaCapturing.getValue()) {
										//for taking first picture by pressing camera key
										m_CameraKeyPressedCurrentTimeStamp = System.currentTimeMillis();
										this.onCameraButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
									}else{
										if(getCameraActivity().isSelfTimerStarted.getValue()){
											this.onCameraButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
										}else if((System.currentTimeMillis() - m_CameraKeyPressedCurrentTimeStamp) > 2000){//for preventing hold camera key, add a time check for debouncing
											this.onCameraButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
										}
									}
								}else{
									this.onCameraButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
								}
								break;
							case StartStopRecording:
								this.onCamcorderButtonPressed(m_PrimaryButton, BUTTON_TYPE_HARDWARE);
								break;
							default:
								break;
						}
						return true;
					}
					return false;
				}
			}
			default:
				return false;
		}
	}

	// Private constants
	private static final int MSG_CHECK_AND_SET_CAPTURE_BUTTON = 10006;
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////

    private boolean onKeyUp(KeyEvent keyEvent)
	{
		// Check event type
		boolean isHandled = false;
		// Releases mirror onKeyDown. A focus-key release clears 3A locks. Volume keys release a
		// capture only under the same setting and cover checks. A release is routed only while a
		// hardware press is active, outside review, and by the primary button's current tag. If
		// the tag changed between down and up, the other handler receives the release and rejects
		// it as not pressed.
		switch(keyEvent.getKeyCode())
		{
			// Focus
			case KeyEvent.KEYCODE_FOCUS:
				unlock3A();
				break;
			
			// Volume keys act as capture keys only when configured so and not covered
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// A failed check breaks out here. Otherwise execution falls into the camera-key
				// cases.
				if(!this.getSettings().volumeKeyControlType.equals(VolumeKeyType.Capture) || this.getCameraActivity().updateIsCoveredWithDozeMode())
					break;
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_F1:
				
				// Get camera
				HTCCamera cameraActivity = this.getCameraActivity();
				
				// Check capture button state
				if (m_ActiveCaptureButtonType == 2
					&& !cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Reviewing)
					&& !cameraActivity.recordingState.isValueEquals(RecordingState.Reviewing))
				{
					switch ((CaptureButtonFunction)m_PrimaryButton.getTag())
					{
						case TakePicture:
							onCameraButtonReleased(m_PrimaryButton, 2);
							break;
						case StartStopRecording:
							onCamcorderButtonReleased(m_PrimaryButton, 2);
							break;
						default:
							break;
					}
					
					// Mark as handled
					isHandled = true;
				}
				break;
		}
		
		// Complete
		return isHandled;
	}
	
	/**
	 * Clears picture-taking and press state after deactivation, a camera-mode change or a pause.
	 * MSG_CHECK_AND_SET_CAPTURE_BUTTON has the same value, 10006, as
	 * MSG_DELAY_TAKE_PICTURE_FOR_DELAY_FOCUS, so this also cancels a pending delayed hardware-key
	 * shot.
	 */
	private void reset()
	{
		// Reset state
		m_IsTakingPicture = false;
		m_ActiveCaptureButtonType = 0;
		
		// Reset states
		if (this.hasMessages(MSG_CHECK_AND_SET_CAPTURE_BUTTON))
		{
			this.removeMessages(MSG_CHECK_AND_SET_CAPTURE_BUTTON);
		}
		resetCaptureButtons(true);
		isVideoButtonClicked.setValue(false);
	}
	
	/**
	 * For a non-null button, refreshes the icon from the tag. With resetPressState, it also ends
	 * the press claim (type 0, the hardware flag and both pressed properties false) and cancels
	 * the button's scale animations. Passing false keeps the claim but still clears
	 * m_IsPopupOutsideTouched. Every reset clears the shared state, not just this button's.
	 */
	private void resetCaptureButton(CaptureBarButton button, boolean resetPressState)
	{
		// Log
		LOG.V(TAG, "resetCaptureButton(", resetPressState, ")");
		
		// Check parameter
		if (button == null)
		{
			LOG.W(TAG, "resetCaptureButton() - No button specified");
			return;
		}
		
		// Reset icon
		this.resetCaptureButtonIcon(button);
		
		// Reset pressed state
		if (resetPressState)
		{
			m_ActiveCaptureButtonType = 0;
			setProperty(PROPERTY_IS_HW_CAMERA_BUTTON_PRESSED, false);
			this.isPhotoCaptureButtonPressed.setValue(this.propertyOwnerKey, false);
			this.isVideoCaptureButtonPressed.setValue(this.propertyOwnerKey, false);
			button.cancelBackgroundScaling();
			button.cancelIconScaling();
		}
		m_IsPopupOutsideTouched = false;
	}

	private void resetCaptureButtons(boolean resetPressState)
	{
		// Primary
		this.resetCaptureButton(m_PrimaryButton, resetPressState);
		
		// Secondary
		this.resetCaptureButton(m_TopSecondaryButton, resetPressState);
		this.resetCaptureButton(m_BottomSecondaryButton, resetPressState);
	}
	
	/**
	 * Picks the icon and talkback text from the tag. For a photo primary: the newest custom photo
	 * icon, else the capture mode's PRIMARY_CAPTURE_BUTTON image, else the stroke base, left alone
	 * while a self-timer runs. For a recording primary: the newest custom video icon, else stop or
	 * record by recording state. The top button shows camcorder when paused or resuming, else
	 * pause. A null tag, or a function the button does not use, changes nothing.
	 */
	private void resetCaptureButtonIcon(CaptureBarButton button)
	{
		// Check parameter
		if (button == null)
		{
			LOG.W(TAG, "resetCaptureButtonIcon() - No button specified");
			return;
		}
		HTCCamera camera = this.getCameraActivity();
		CaptureButtonFunction function = (CaptureButtonFunction)button.getTag();
		if(function == null){
			return;
		}
		
		// Reset icon
		if (button == m_PrimaryButton)
		{
			Drawable captureButtonIcon = null;
			switch (function)
			{
				// Take picture
				case TakePicture:
					if(!camera.isSelfTimerStarted.getValue()){
                        boolean isUseCustomIcon = false;

						if(m_CustomPhotoCaptureIcons.size() > 0)
                        {
							isUseCustomIcon = true;
						}

						if(isUseCustomIcon)
                        {
							captureButtonIcon = m_CustomPhotoCaptureIcons.get(m_CustomPhotoCaptureIcons.size() - 1).icon;
							this.m_PrimaryButton.setIcon(captureButtonIcon);
						}
						else
                        {
							CaptureMode captureMode = null;
							if(m_CaptureModeManager != null){
								captureMode = m_CaptureModeManager.captureMode.getValue();
							}
							// A capture mode that returns 0 falls back to the stroke drawable.
							int iconResId = (captureMode != null) ? captureMode.getImageResourceId(CaptureMode.ImageUsage.PRIMARY_CAPTURE_BUTTON) : 0;
							this.m_PrimaryButton.setIconResource(iconResId != 0 ? iconResId : R.drawable.camera_btn_base_stroke);

						}
					}
					this.m_PrimaryButton.setContentDescription(getResources().getText(R.string.talkback_capture_bar_photo));
					break;
			
				// Start recording
				case StartStopRecording:
					if (m_CustomVideoCaptureIcons.size() > 0)
                    {
						captureButtonIcon = m_CustomVideoCaptureIcons.get(m_CustomVideoCaptureIcons.size() - 1).icon;
						this.m_PrimaryButton.setIcon(captureButtonIcon);
					}
					else
                    {
						switch (camera.recordingState.getValue())
						{
							case Starting:
							case Started:
							case Stopping:
							case Paused:
							case Pausing:
							case Resuming:
								this.m_PrimaryButton.setIconResource(R.drawable.camera_btn_record_stop);
								break;
							default:
								this.m_PrimaryButton.setIconResource(R.drawable.camera_btn_record_on);
								break;
						}
					}
					this.m_PrimaryButton.setContentDescription(getResources().getText(R.string.talkback_capture_bar_video));
					break;
				
				default:
					return;
			}
		}
		else if (button == m_TopSecondaryButton)
		{
			switch (function)
			{
				// Pause/Resume
				case PauseResumeRecording:
					if (camera.recordingState.getValue().equals(RecordingState.Paused)
						|| camera.recordingState.getValue().equals(RecordingState.Resuming))
					{
						m_TopSecondaryButton.setContentDescription(getResources().getText(R.string.talkback_capture_bar_camcorder));
						Drawable drawable = m_DrawableTable.get(R.drawable.camera_icon_btn_camcorder_small);
						m_TopSecondaryButton.setIcon(drawable);
					}
					else
                    {
						m_TopSecondaryButton.setContentDescription(getResources().getText(R.string.talkback_capture_bar_pause));
						Drawable drawable = m_DrawableTable.get(R.drawable.camera_icon_btn_pause_small);
						m_TopSecondaryButton.setIcon(drawable);
					}
					break;
				
				default:
					return;
			}
		}
		else if (button == m_BottomSecondaryButton)
		{
			switch (function)
			{
				// Take picture
				case TakePicture:
					m_BottomSecondaryButton.setContentDescription(getResources().getText(R.string.talkback_capture_bar_photo));
					Drawable drawable = m_DrawableTable.get(R.drawable.camera_btn_base_stroke_small);
					m_BottomSecondaryButton.setIcon(drawable);
					break;
					
				// Start recording
				case StartStopRecording:
					
                // StartStopRecording falls through to None. Both use the video talkback text and
                // the same cached stroke icon as TakePicture.
                case None:
					m_BottomSecondaryButton.setContentDescription(getResources().getText(R.string.talkback_capture_bar_video));
					drawable = m_DrawableTable.get(R.drawable.camera_btn_base_stroke_small);
					m_BottomSecondaryButton.setIcon(drawable);
					break;

				default:
					return;
			}
		}
	}
	
	/**
	 * Removes the caller's bar handle and evaluates again. The next newest handle decides, or
	 * camera state when none remain, whether the bar shows or hides. Flag bit 1 set skips the
	 * animation. An unknown handle changes nothing.
	 */
	@Override
	public void restoreCaptureBarVisibility(Handle handle, int flags)
	{
		if(handle == null){
			LOG.W(TAG, "restoreCaptureBarVisibility() - Null handle");
			return;
		}
		this.threadAccessCheck();
		LOG.V(TAG, "restoreCaptureBarVisibility() - Handle : ", handle);
		if (!m_CaptureBarVisibilityHandles.remove(handle))
		{
			LOG.E(TAG, "restoreCaptureBarVisibility() - Invalid handle");
			return;
		}
		if (this.canShowCaptureBar())
        {
			this.showCaptureBar((flags & 1) != 0 ? false: true);
		}
		else
        {
			this.hideCaptureBar((flags & 1) != 0 ? false: true);
		}
	}
	
	/**
	 * Same scheme for the primary button alone. The animation is used when flag bit 1 is clear.
	 */
	@Override
	public void restoreCaptureButtonVisibility(Handle handle, int flags)
	{
		if(handle == null){
			LOG.W(TAG, "restoreCaptureBarVisibility() - Null handle");
			return;
		}
		this.threadAccessCheck();
		LOG.V(TAG, "restoreCaptureButtonVisibility() - Handle : ", handle);
		if (!m_CaptureButtonVisibilityHandles.remove(handle))
		{
			LOG.E(TAG, "restoreCaptureBarVisibility() - Invalid handle");
			return;
		}
		if (this.canShowCaptureButton())
        {
			showUI(m_PrimaryButton,true , (flags & 1) == 0);
		}
		else
        {
			showUI(m_PrimaryButton , false , (flags & 1) == 0);
		}
	}

	/**
	 * Removes a custom icon from its button's stack. The display changes only when it was the
	 * newest. With none left, the primary button returns to auto-colour, its default icon and an
	 * alpha of 1.0 or 0.5 by enabled state. Otherwise the next newest icon is shown with its own
	 * auto-colour flag. A photo icon is not applied while the self-timer runs.
	 */
	@Override
	public final void restoreCaptureIcon(Handle handle) {
		// Check parameter
		this.threadAccessCheck();
		if (handle == null) {
			LOG.W(TAG, "restoreCaptureIcon() - Null handle");
			return;
		}
		if (!(handle instanceof CaptureButtonIconHandle)) {
			LOG.E(TAG, "restoreCaptureIcon() - Invalid handle");
			return;
		}
		CaptureButtonIconHandle captureButtonHandle = (CaptureButtonIconHandle) handle;

		// Get icons
		List<CaptureButtonIconHandle> captureIconHandles;
		switch (captureButtonHandle.button) {
			case Photo:
				captureIconHandles = m_CustomPhotoCaptureIcons;
				break;
			case Video:
				captureIconHandles = m_CustomVideoCaptureIcons;
				break;
			default:
				return;
		}

		// Remove handle
		boolean isCurrentIcon = captureIconHandles.size() > 0 && captureIconHandles.get(captureIconHandles.size() - 1) == handle;
		// isCurrentIcon was computed before this remove, because afterwards the list no longer
		// holds the handle.
		if (!captureIconHandles.remove(handle)) {
			LOG.E(TAG, "restoreCaptureIcon() - Invalid handle");
			return;
		}
		LOG.V(TAG, "restoreCaptureIcon() - Handle : ", handle);

		// Restore default icons
		if (isCurrentIcon) {
			// Check icon count
			if (captureIconHandles.size() == 0) {
				LOG.V(TAG, "restoreCaptureIcon() - Change to default icon");

				// Restore to default icon
				if (m_PrimaryButton != null) {
					CaptureButtonFunction function = (CaptureButtonFunction) m_PrimaryButton.getTag();
					switch (function) {
						case TakePicture:
						case StartStopRecording:
							m_PrimaryButton.setAutoColorOn(true);
							resetCaptureButtonIcon(m_PrimaryButton);
							break;
						default:
							break;
					}
					// Alpha is restored because setCaptureIcon forces 1.0 even on a disabled
					// button.
					m_PrimaryButton.setAlpha(m_PrimaryButton.isEnabled() ? 1.0f : 0.5f);
				}
			} else {
				// Restore to last custom icon
				if (m_PrimaryButton != null) {
					CaptureButtonIconHandle newHandle = captureIconHandles.get(captureIconHandles.size() - 1);
					LOG.V(TAG, "restoreCaptureIcon() - Change to icon '", newHandle, "'");
					switch (newHandle.button) {
						case Photo:
							if (!getCameraActivity().isSelfTimerStarted.getValue()) {
								m_PrimaryButton.setAutoColorOn((newHandle.flags & 1) != 0 ? false : true);
								m_PrimaryButton.setIcon(newHandle.icon);
							}
							break;
						case Video:
							m_PrimaryButton.setAutoColorOn((newHandle.flags & 1) != 0 ? false : true);
							m_PrimaryButton.setIcon(newHandle.icon);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Pushes a request and applies it at once. As the newest entry, its visible flag decides in
	 * canShowCaptureBar. Giving the returned handle to restoreCaptureBarVisibility drops the
	 * request, and the next request down takes effect.
	 */
	@Override
	public Handle setCaptureBarVisibility(boolean visible, int flags)
	{
		CaptureBarVisibilityHandle handle = new CaptureBarVisibilityHandle(visible, flags);
		m_CaptureBarVisibilityHandles.add(handle);
		LOG.V(TAG, "setCaptureBarVisibility() - Visible: ", visible);
		if (this.canShowCaptureBar())
        {
			this.showCaptureBar((flags & 1) != 0 ? false: true);
		}
		else
        {
			this.hideCaptureBar((flags & 1) != 0 ? false: true);
		}
		return handle;
	}
	  
	/**
	 * Applies visible directly, without canShowCaptureButton. The outcome is the same, because the
	 * new handle is the newest.
	 */
	@Override
	public Handle setCaptureButtonVisibility(boolean visible, int flags)
	{
		CaptureButtonVisibilityHandle handle = new CaptureButtonVisibilityHandle(visible, flags);
		m_CaptureButtonVisibilityHandles.add(handle);
		LOG.V(TAG, "setCaptureButtonVisibility() - Visible: ", visible);
		if (visible) {
      	   showUI(m_PrimaryButton,true, (flags & 1) == 0);
	   }
	   else {
		  showUI(m_PrimaryButton, false, (flags & 1) == 0);
	   }
		return handle;
	}

	/**
	 * Pushes a custom icon for the photo or video role. It is shown now only if the primary button
	 * currently has that role, and a photo icon waits while the self-timer runs. Flag bit 1 set
	 * turns auto-colouring off. Stacked icons are shown later by resetCaptureButtonIcon and
	 * restoreCaptureIcon. A null button returns null, so there is nothing to restore.
	 */
	@Override
	public final Handle setCaptureIcon(CaptureButton captureButton, Drawable icon, int flags) {
		// Check parameter
		this.threadAccessCheck();
		if (captureButton == null) {
			LOG.E(TAG, "setCaptureIcon() - Invalid capture button : " + captureButton);
			return null;
		}

		// Add icon
		CaptureButtonIconHandle captureIconHandle = new CaptureButtonIconHandle(captureButton, icon, flags);
		switch (captureButton) {
			case Photo:
				m_CustomPhotoCaptureIcons.add(captureIconHandle);
				break;
			case Video:
				m_CustomVideoCaptureIcons.add(captureIconHandle);
				break;
			default:
				LOG.E(TAG, "setCaptureIcon() - Invalid capture button : " + captureButton);
				return null;
		}
		LOG.V(TAG, "setCaptureIcon() - Handle : ", captureIconHandle);

		// Change current icon
		if (m_PrimaryButton != null) {
			switch (captureButton) {
				case Photo:
					if (m_PrimaryButton.getTag() == CaptureButtonFunction.TakePicture) {
						if (!getCameraActivity().isSelfTimerStarted.getValue()) {
							m_PrimaryButton.setAutoColorOn((flags & 1) != 0 ? false : true);
							m_PrimaryButton.setAlpha(1.0f);
							m_PrimaryButton.setIcon(icon);
						}
					}
					break;
				case Video:
					if (m_PrimaryButton.getTag() == CaptureButtonFunction.StartStopRecording) {
						m_PrimaryButton.setAutoColorOn((flags & 1) != 0 ? false : true);
						m_PrimaryButton.setAlpha(1.0f);
						m_PrimaryButton.setIcon(icon);
					}
					break;
				default:
					break;
			}
		}

		// Complete
		return captureIconHandle;
	}

	/**
	 * Set whether primary button is highlighted or not.
	 * @param isHighlighted True to set highlight.
	 * @param needAnimation True to animate the transition.
	 */
	private void setPrimaryButtonHighlightState(boolean isHighlighted, boolean needAnimation)
	{
		// With a TransitionDrawable background, the highlight cross-fades over 900 ms or jumps at
		// once: startTransition(0) jumps to the second layer and resetTransition returns to the
		// first. Without one, the background switches between the record base and the plain large
		// base. Repeated calls with the same value do nothing.
		if (m_IsPrimaryButtonHighlighted != isHighlighted)
		{
			Drawable bg = m_PrimaryButton.getBackground();
			if (bg instanceof TransitionDrawable)
			{
				TransitionDrawable transitionDrawable = (TransitionDrawable)bg;
				if (isHighlighted)
				{
					if (needAnimation)
					{
						transitionDrawable.startTransition(900);
					}
					else
					{
						transitionDrawable.startTransition(0);
					}
				}
				else
				{
					if (needAnimation)
					{
						transitionDrawable.reverseTransition(900);
					}
					else
					{
						transitionDrawable.resetTransition();
					}
				}
			}
			else
			{
				m_PrimaryButton.setBackgroundResource(isHighlighted ? R.drawable.camera_btn_record_base : R.drawable.camera_btn_base_l);
			}
			m_IsPrimaryButtonHighlighted = isHighlighted;
		}
	}

    /**
     * Deactivation drops 3A locks and press state. Activity key events go through onKeyDown and
     * onKeyUp and are marked handled on true. Popup-outside touches that land on a capture button
     * are consumed.
     */
    private void setupEventHandlers()
    {
        // Get camera
        HTCCamera camera = this.getCameraActivity();

        // Register deactivated event handler
        camera.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
                unlock3A();
                reset();
            }
        });

        // Set event handlers
        camera.keyDownEvent.addHandler(new com.htc.camera2.event.EventHandler<KeyEventArgs>() {
            @Override
            public void onEventReceived(Event<KeyEventArgs> source, Object sender, KeyEventArgs e) {
                if (onKeyDown(e.keyEvent)) {
                    e.setHandled();
                }
            }
        });
        camera.keyUpEvent.addHandler(new com.htc.camera2.event.EventHandler<KeyEventArgs>() {
            @Override
            public void onEventReceived(Event<KeyEventArgs> source, Object sender, KeyEventArgs e) {
                if (onKeyUp(e.keyEvent)) {
                    e.setHandled();
                }
            }
        });

        camera.popupOutsideTouchEvent.addHandler(new com.htc.camera2.event.EventHandler<MotionEventArgs>() {
            @Override
            public void onEventReceived(Event<MotionEventArgs> source, Object sender, MotionEventArgs e) {
                if (onPopMenuOutsideTouched(e.motionEvent)) {
                    e.setHandled();
                }
            }
        });
    }
    
    // Wires camera state changes to the capture bar's buttons and indicators
    private void setupPropertyChangedCallbacks()
    {
        HTCCamera cameraActivity = getCameraActivity();
        
        // opening
        this.legacyTriggers.add(new com.htc.camera2.trigger.Trigger(cameraActivity.actionScreenState, UIState.Opening)
        {
            // Opening hides the bar without animation. Later callbacks, such as isCaptureUIOpen or
            // the start of a recording, show it again.
            @Override
            protected void onEnter()
            {
                hideCaptureBar(false);
            }
        });
        
        // camera mode / camera type
        cameraActivity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
        {
            @Override
            public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
            {
                // A camera-mode change releases locks and presses before functions are derived
                // again, so a press started in the old mode cannot be released in the new one.
                unlock3A();
                CaptureBar.this.reset();
                updateCaptureButtonFunctions();
                updateDefaultCaptureButtonStyle();
                updateMainIndicator();
            }
        });
        cameraActivity.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
        {
            @Override
            public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
            {
                // A camera-type change releases any 3A locks held by the focus key.
                unlock3A();
            }
        });
        if(this.m_CaptureModeManager != null){
            this.m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>()
            {
                @Override
                public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e)
                {
                    // Moving the support callback from the old mode to the new one keeps a single
                    // pair of subscriptions. The mode current at setup is subscribed separately
                    // below, because no change event has fired for it.
                    if(e.oldValue != null){
                        e.oldValue.isPhotoModeSupported.removeChangedCallback(m_CameraModeSupportStateChangedCallback);
                        e.oldValue.isVideoModeSupported.removeChangedCallback(m_CameraModeSupportStateChangedCallback);
                    }
                    if(e.newValue != null){
                        e.newValue.isPhotoModeSupported.addChangedCallback(m_CameraModeSupportStateChangedCallback);
                        e.newValue.isVideoModeSupported.addChangedCallback(m_CameraModeSupportStateChangedCallback);
                    }
    
                    // Zoe capture mode locks the primary button to portrait
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && e.newValue != null){
                        if(m_PrimaryButton != null){
                            if (!(e.newValue instanceof ZoeCaptureMode)) {
                                rotateView(m_PrimaryButton, getUIRotation());
                            }else{
                                LOG.V(TAG, "captureMode onPropertyChanged() lock primary btn to portrait");
                                rotateView(m_PrimaryButton, UIRotation.Portrait, 0);
                            }
                        }else{
                            LOG.V(TAG, "m_PrimaryButton is null");
                        }
                    }
                    
                    onCameraModeSupportStateChanged();
                }
            });
            CaptureMode captureMode = this.m_CaptureModeManager.captureMode.getValue();
            if(captureMode!= null){
                captureMode.isPhotoModeSupported.addChangedCallback(this.m_CameraModeSupportStateChangedCallback);
                captureMode.isVideoModeSupported.addChangedCallback(this.m_CameraModeSupportStateChangedCallback);
            }
        }
        // elapsed recording seconds
        cameraActivity.elapsedRecordingSeconds.addChangedCallback(new PropertyChangedCallback<Long>()
        {
            @Override
            public void onPropertyChanged(Property<Long> property, PropertyChangedEventArgs<Long> e)
            {
                // Each change of elapsed seconds feeds the timer; negative values are ignored
                // there.
                onElapsedRecordingSecondsChanged(e.newValue);
            }
        });
        
        // activity paused
        this.legacyTriggers.add(new com.htc.camera2.trigger.Trigger(cameraActivity.isActivityPaused, true)
        {
            @Override
            protected void onEnter() 
            {
                boolean componentsReady = getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED);
                if (componentsReady) {
                    unlock3A();
                    CaptureBar.this.reset();
                }else {
                    LOG.W(CaptureBar.this.TAG, "ActivityPaused, normal components is not Ready");
                }
            }
        });
        
        // capture disabled
        cameraActivity.isCaptureDisabled.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                updateButtonEnableStates();
            }
        });
        
        // Zoe active state
        if(this.m_ZoeController != null){
            this.m_ZoeController.isZoeActive.addChangedCallback(new PropertyChangedCallback<Boolean>()
            {
                @Override
                public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
                {
                    // The icon is refreshed only when no photo press is active, so a held button's
                    // icon does not change mid-press.
                    if(!isPhotoCaptureButtonPressed.getValue()){
                        resetCaptureButtonIcon(m_PrimaryButton);
                    }
    
                    // Active Zoe locks the primary button to portrait
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && e.newValue != null) {
                        if(m_PrimaryButton != null){
                            if (e.newValue == false) {
                                //Non Zoe CaptureMode
                                rotateView(m_PrimaryButton, getUIRotation());
                            } else if(e.newValue){
                                LOG.V(TAG, "isZoeActive onPropertyChanged() lock primary btn to portrait");
                                rotateView(m_PrimaryButton, UIRotation.Portrait, 0);
                            }
                        }else{
                            LOG.V(TAG, "isZoeActive onPropertyChanged() m_PrimaryButton is null");
                        }
                    }
                }
            });
        }
        // has popup bubble
        this.legacyTriggers.add(new com.htc.camera2.trigger.Trigger(cameraActivity.hasPopupBubble, false)
        {
            @Override
            protected void onEnter() 
            {
                // When the popup closes after a touch landed on a capture button, the press is
                // replayed for that button's function and a 10001 message queues the matching
                // release. A view that is not a CaptureBarButton gives a null button, and the
                // 10001 message then resets all buttons.
                if(CaptureBar.this.m_IsPopupOutsideTouched){
                    CaptureBarButton button = null;
                    CaptureButtonFunction buttonFunction = null;
                    if(CaptureBar.this.m_PopupOutsideTouchedView instanceof CaptureBarButton){
                        button = (CaptureBarButton)CaptureBar.this.m_PopupOutsideTouchedView;
                        buttonFunction = (CaptureButtonFunction)button.getTag();
                        switch(buttonFunction){
                            case TakePicture:
                                onCameraButtonPressed(button, 1);
                                break;
                            case StartStopRecording:
                                onCamcorderButtonPressed(button, 1);
                                break;
                        }
                    }
                    CaptureBar.this.sendMessage(CaptureBar.this, 10001, 0, 0, new Object[]{ button, buttonFunction });
                    m_IsPopupOutsideTouched = false;
                }
            }
        });
        
        // capture UI opened
        cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                // Touch delegates are retried on every capture-UI change until each has been
                // installed.
                setSensorSwitchButtonTouchDelegate();
                setPhotoVideoModeSwitchButtonTouchDelegate();
                setBackHomeButtonTouchDelegate();
                if(e.newValue){
                    showCaptureBar(false);
                    updateButtonEnableStates();
                }
                else{
                    // With the capture UI closed, the bar stays for a recording that is starting,
                    // a video-mode recording past Ready or Preparing, a held shutter with a
                    // self-timer set, a held shutter in focusing state 2 or 3, or a held shutter
                    // in continuous burst. A paused activity skips these checks and hides the bar
                    // unless recording is starting.
                    HTCCamera cameraActivity = CaptureBar.this.getCameraActivity();
                    if(cameraActivity.recordingState.isValueEquals(RecordingState.Starting)){
                        return;
                    }
                    if(!cameraActivity.isActivityPaused.getValue()){
                        int focusingState = cameraActivity.getFocusingState();
                        if(CaptureBar.this.getCameraMode() != CameraMode.Photo){ // video mode
                            if(cameraActivity.recordingState.isValueEquals(RecordingState.Ready)
                                || cameraActivity.recordingState.isValueEquals(RecordingState.Preparing)){
                                hideCaptureBar(false);
                            }
                            return;
                        }
                        if(!m_IsTakingPicture){ // not taking picture
                            if(cameraActivity.getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds() > 0 && isPhotoCaptureButtonPressed.getValue()){
                                return;
                            }

                            // keep the bar while focus is locked and the capture button is held
                            switch(focusingState){
                                case 2:
                                case 3:
                                    if(isPhotoCaptureButtonPressed.getValue()){
                                        return;
                                    }
                                    break;
                            }
                        }
                        else if(CaptureBar.this.getCameraActivity().autoDetectedScene.isValueEquals(AutoDetectedScene.ContinuousBurst) && isPhotoCaptureButtonPressed.getValue()){
                            return;
                        }
                    }
                    hideCaptureBar(false);
                }
            }
        });
        
        // self-timer started
        cameraActivity.isSelfTimerStarted.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                // updateCaptureButtonFunctions runs afterwards and resets icons from the tag, so
                // the final photo icon comes from resetCaptureButtonIcon.
                if(e.newValue){
                    m_PrimaryButton.setIconResource(R.drawable.camera_btn_record_stop);
                }
                else {
                    m_PrimaryButton.setIconResource(R.drawable.camera_btn_base_stroke);
                }
                showCaptureBar(false);
                updateCaptureButtonFunctions();
            }
        });

        if(this.m_EffectManager != null) {
            m_EffectManager.currentVideoScene.addChangedCallback(new PropertyChangedCallback<EffectBase>() {
                @Override
                public void onPropertyChanged(Property<EffectBase> property, PropertyChangedEventArgs<EffectBase> e) {
                    // Snapshot and pause availability depend on isNormalVideoScene, so a scene
                    // change re-derives the functions.
                    updateCaptureButtonFunctions();
                    updateMainIndicator();
                }
            });
        }else{
            LOG.E(TAG, "setupPropertyChangedCallbacks() - m_EffectManager is null");
        }
        
        // video recording state
        cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
        {
            @Override
            public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e)
            {
                // reset UI
                switch(e.newValue){
                
                    // Timer and highlight resets apply only with no timer handles, because handles
                    // own the timer. Stopping clears the highlight and falls into Preparing, which
                    // hides the timer. Starting shows the timer at 00:00 and shows the bar. Every
                    // state then re-derives functions, style, indicator and enable states.
                    case Ready:
                        if(m_RecordingTimerHandles.size() == 0){
                            showRecordingTimer(false);
                        }
                        break;
                
                    case Paused:
                        if(m_RecordingTimerHandles.size() == 0){
                            setPrimaryButtonHighlightState(false, false);
                        }
                        break;
                        
                    case Stopping:
                        if(m_RecordingTimerHandles.size() == 0){
                            setPrimaryButtonHighlightState(false, false);
                        }
                        // here is no break, continue
                    case Preparing:
                        if(m_RecordingTimerHandles.size() == 0){
                            showRecordingTimer(false);
                        }
                        isVideoButtonClicked.setValue(false);
                        break;
                    case Starting:
                        onElapsedRecordingSecondsChanged(0);
                        showCaptureBar(false);
                        isVideoButtonClicked.setValue(false);
                        break;
                }
                
                // update UI
                updateCaptureButtonFunctions();
                updateDefaultCaptureButtonStyle();
                updateMainIndicator();
                updateButtonEnableStates();
            }
        });
        
        // self-timer duration changed
        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL, new com.htc.camera2.base.PropertyChangedCallback<Duration>()
        {
            @Override
            public void onPropertyChanged(Object sender, PropertyKey<Duration> key, PropertyChangeEventArgs<Duration> e)
            {
                // A change in self-timer length refreshes the indicator only when no indicator
                // handle is covering it.
                if(m_MainIndicatorHandles.size() == 0){
                    updateMainIndicator();
                }
            }
        });
        
        // taking picture state
        cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
        {
            @Override
            public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
            {
                HTCCamera cameraActivity = CaptureBar.this.getCameraActivity();
                // Preparing and Ready clear m_IsTakingPicture and refresh the side icons; Ready
                // also drops 3A locks. In photo mode, TakingPicture keeps the bar for fast
                // continuous burst, and hides it when the capture UI is closed, no self-timer is
                // set and HDR is inactive. Zoe breaks out before m_IsTakingPicture is set. In
                // video mode, a snapshot shows the bar. Processing and Reviewing hide it in photo
                // mode with the capture UI closed.
                switch(e.newValue){
                
                    case Preparing:
                        m_IsTakingPicture = false;
                        updateIconState();
                        break;
                    
                    case TakingPicture:
                    {
                        if(CaptureBar.this.getCameraMode() == CameraMode.Photo){
                            if(CaptureBar.this.m_CaptureModeManager.captureMode.getValue() instanceof ZoeCaptureMode){
                                break;
                            }
                            LOG.V(TAG,"TakingPicture - isCaptureUIOpen.getValue():" + cameraActivity.isCaptureUIOpen.getValue());
                            LOG.V(TAG,"TakingPicture - getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).equals(Duration.ZERO):" +
                                    cameraActivity.getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).equals(Duration.ZERO));
                            if(CaptureBar.this.getCameraActivity().isFastShotToShotMode() && cameraActivity.autoDetectedScene.isValueEquals(AutoDetectedScene.ContinuousBurst)){
                                // continuous burst mode
                                showCaptureBar(false);
                            }
                            else if(!cameraActivity.isCaptureUIOpen.getValue()
                                    && cameraActivity.getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).equals(Duration.ZERO)
                                    && !cameraActivity.getCameraThread().getCameraController().checkHdrStatus()
                                    ){ // photo mode
                                LOG.V(TAG,"TakingPicture - getCameraThread().getCameraController().checkHdrStatus():false");
                                hideCaptureBar(false);
                            }
                        }
                        else{ // video mode
                            showCaptureBar(false);
                        }
                        m_IsTakingPicture = true;
                        break;
                    }
                    
                    case Processing:
                    case Reviewing:
                        if(CaptureBar.this.getCameraMode() == CameraMode.Photo && !cameraActivity.isCaptureUIOpen.getValue()){
                            hideCaptureBar(false);
                        }
                        m_IsTakingPicture = false;
                        break;
                        
                    case Ready:
                        m_IsTakingPicture = false;
                        unlock3A();
                        updateIconState();
                        break;
                }
                updateButtonEnableStates();
                updateMainIndicator();
            }
        });
        
        if(this.m_PhotoBoothController != null){
            // PhotoBooth count down enabled/disabled
            this.m_PhotoBoothController.isPhotoBoothCountDownEnable.addChangedCallback(new PropertyChangedCallback<Boolean>()
            {
                @Override
                public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
                {
                    // Enabling the countdown shows the bar with fresh enable states. Disabling it
                    // hides the bar, unless the newest bar handle asks for visible.
                    if(e.newValue){
                        updateButtonEnableStates();
                        showCaptureBar(false);
                    }
                    else{
                        hideCaptureBar(false);
                    }
                }
            });
        }
        
        // capture UI unblocked
        cameraActivity.isCaptureUIBlocked.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                // When the capture UI is unblocked, the side icons come back if no recording is
                // running.
                if(!e.newValue){
                    showIconIfPossible();
                }
            }
        });
        
        // capture mode changed
        this.m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>()
        {
            @Override
            public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e)
            {
                updateCaptureModeNameContainer();
            }
        });
        
        // back-home button visibility follows the ice view cover
        cameraActivity.isIceViewCoverClosed.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                // With the cover closed, back-home shows only when recordingState equals Ready,
                // after being rotated without animation. Otherwise it is hidden together with its
                // touch area.
                if(e.newValue){
                    if(m_BackHomeButton != null){
                        if(getCameraActivity().recordingState.equals(RecordingState.Ready)){
                            rotateView(m_BackHomeButton, getUIRotation(), 0);   //For auto-rotation, set m_BackHomeButton correct rotation angle.
                            showUI(m_BackHomeButton, true, false);
                            m_BackHomeButtonExpandTouchArea.setVisibility(View.VISIBLE);
                        }else{
                            showUI(m_BackHomeButton, false, false);
                            m_BackHomeButtonExpandTouchArea.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    if(m_BackHomeButton != null){
                        showUI(m_BackHomeButton, false, false);
                        m_BackHomeButtonExpandTouchArea.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // double tap on the preview triggers the camera switch button
        cameraActivity.doubleTapPreviewEvent.addHandler(new com.htc.camera2.event.EventHandler<com.htc.camera2.input.MotionEventArgs>() {
            @Override
            public void onEventReceived(Event<MotionEventArgs> event, Object sender, MotionEventArgs e) {
                // A double tap on the preview becomes a synthetic ACTION_UP at (0, 0) sent to the
                // switch button. Its listener treats that as a tap and switches cameras.
                if(e.action == MotionEvent.ACTION_DOWN){
                    if(m_CameraSwitchButton != null){
                        MotionEvent sendEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
                        m_CameraSwitchButton.dispatchTouchEvent(sendEvent);
                    }
                }
            }
        });

        // refresh icons and stop animations once the preview cover is hidden
        IViewfinder viewfinder = this.getUIComponent(IViewfinder.class);
        if(viewfinder != null){
            viewfinder.addPropertyChangedCallback(IViewfinder.PROPERTY_IS_PREVIEW_COVER_VISIBLE, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
                @Override
                public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
                    // Once the preview cover hides, the side icons are refreshed and any switch
                    // animation is stopped or faded out.
                    if (!e.newValue) {
                        updateIconState();
                        stopAllAnimation();
                    }
                }
            });
        }
    }


	// Show or hide the self-timer
	private void showSelfTimer(boolean show)
	{

		// Hiding restores the primary icon from its tag. Showing sets the container's rotation,
		// clears the primary icon and fades the container in.
		if (m_SelfTimerContainer == null)
			return;
		if (!show)
		{
			resetCaptureButtonIcon(m_PrimaryButton);
			showUI(m_SelfTimerContainer, false, false);
		} else
		{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_SelfTimerIcon.getLayoutParams();
			UIRotation uiRotation = getUIRotation();
			int selfTimerInterval = (int) getCameraActivity().getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds();

			// Update rotation
			m_SelfTimerContainer.setRotation(uiRotation);
			m_PrimaryButton.setIcon(null);
			showUI(m_SelfTimerContainer, true, true);

		}
	}

	/**
	 * Each held lock is handed back to its controller, and the field is cleared even when the
	 * controller is missing. Focus is handled separately from exposure and white balance.
	 */
	private void unlock3A()
	{
		IAutoFocusController iaf = getUIComponent(IAutoFocusController.class);
		if (iaf != null)
		{
			iaf.unlockAutoFocus(m_FocusLockHandle);
		}
		m_FocusLockHandle = null;

		IImageSettingsController imagesettings = getUIComponent(IImageSettingsController.class);
		if (imagesettings != null)
		{
			imagesettings.unlockAutoExposure(m_AecLockHandle);
			imagesettings.unlockAutoWhiteBalance(m_AwbLockHandle);
		}
		m_AecLockHandle = null;
		m_AwbLockHandle = null;
	}


	// Update button enable states.
	// The function will use the following properties of ICamera:
	//		(Read)
	//			RecordingState, TakingPictureState
	private void updateButtonEnableStates()
	{

		// All enables are derived from takingPictureState, recordingState, isCaptureDisabled and
		// m_DisableCaptureBarHandles, and a non-empty handle list wins over everything.
		boolean isDisabled = (m_DisableCaptureBarHandles.size() > 0);
		CaptureButtonFunction primaryButtonFuntion = (CaptureButtonFunction) m_PrimaryButton.getTag();
		CaptureBarButton takePictureButton = null;
		CaptureBarButton startStopRecordingButton = null;
		// The photo and record roles are split by the primary button's tag. TakePicture makes the
		// bottom button the record one; any other tag makes the bottom button the photo one.
		if (primaryButtonFuntion == CaptureButtonFunction.TakePicture)
		{
			takePictureButton = m_PrimaryButton;
			startStopRecordingButton = m_BottomSecondaryButton;
		} else
		{
			takePictureButton = m_BottomSecondaryButton;
			startStopRecordingButton = m_PrimaryButton;
		}

		HTCCamera camera = getCameraActivity();

		// Dim disabled buttons unless recording is pausing or resuming
		boolean changeAlpha = true;

		// During Pausing and Resuming, disabled buttons keep alpha 1 instead of 0.5.
		switch (camera.recordingState.getValue())
		{

			case Pausing:
			case Resuming:
				changeAlpha = false;
				break;
			default:
				break;
		}

		// Check taking picture
		boolean isTakingPictureModeEnabled = true;
		// Photo enable by takingPictureState: Preparing stays enabled. Ready depends on
		// capture-disabled and recording state. TakingPicture keeps the button's current enabled
		// state. Starting is enabled when the active press is touch or none, or when the last
		// trigger was the camera button. Every other state disables it.
		switch (camera.takingPictureState.getValue())
		{
			case Preparing:
				// Take picture button stays enabled while preparing.
				break;

			case Ready:
				if (camera.isCaptureDisabled.getValue())
					isTakingPictureModeEnabled = false;
				else
				{
					switch (camera.recordingState.getValue())
					{
						case Started:
						case Paused:
						{
							ICaptureResolutionManager captureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
							Resolution videoResolution = captureResolutionManager != null ? captureResolutionManager.videoResolution.getValue() : null;

							// Video snapshot needs a normal video scene, device support, a non-MMS and non-4K2K video resolution and no dual camera
							isTakingPictureModeEnabled = isNormalVideoScene() && DisplayDevice.supportVideoSnapshot() && (videoResolution == null || (!videoResolution.isMmsVideo()
									&& !videoResolution.is4K2KVideo())) && (m_DualCameraController == null || !m_DualCameraController.isDualCameraEnabled.getValue());
							break;

						}
						// Ready and Preparing recording allow normal photos, and every other
						// recording state disables them.
						case Ready:
						case Preparing:
							isTakingPictureModeEnabled = true;
							break;
						default:
							isTakingPictureModeEnabled = false;
							break;

					}

				}

				break;
			case TakingPicture:
				if (camera.isCaptureDisabled.getValue())
					isTakingPictureModeEnabled = false;
				else if (takePictureButton == null || !takePictureButton.isEnabled())
				{
					isTakingPictureModeEnabled = false;
				} else
					isTakingPictureModeEnabled = true;
				break;
			case Starting:
				isTakingPictureModeEnabled = (m_ActiveCaptureButtonType == 1 || m_ActiveCaptureButtonType == 0) || (camera.lastTakingPictureTriggerSource.isValueEquals("Press Camera Button"));

				break;
			default:
				isTakingPictureModeEnabled = false;
				break;
		}

		// Check if capture bar is disabled
		if (isDisabled)
		{
			isTakingPictureModeEnabled = false;
		}

		// check whether the active button which is the one the user is currently pushing has been disabled. It might be not pushed if activity is just started by a hardware camera key
		if (!isTakingPictureModeEnabled && isPhotoCaptureButtonPressed.getValue())
		{
			m_ActiveCaptureButtonType = 0;
			resetCaptureButtonIcon(takePictureButton);
			isPhotoCaptureButtonPressed.setValue(this.propertyOwnerKey, false);
		}

		// Update state of taking picture button
		takePictureButton.setEnabled(isTakingPictureModeEnabled);
		// For example, a disabled photo button shows alpha 0.5 while recording is Started and 1
		// while Pausing.
		takePictureButton.setAlpha(((isTakingPictureModeEnabled) ? 1f : ((changeAlpha) ? 0.5f : 1f)));

		// Check start/stop recording
		boolean startStopRecordingEnabled = true;

		// Record enable by recordingState: Started and Paused stay enabled so recording can be
		// stopped. Ready needs capture enabled and takingPictureState Ready. Preparing is enabled
		// only while picture-taking is also Preparing. Other states disable it.
		switch (camera.recordingState.getValue())
		{
			case Started:
			case Paused:

				break;
			case Ready:
				if (camera.isCaptureDisabled.getValue())
					startStopRecordingEnabled = false;
				else
				{
					switch (camera.takingPictureState.getValue())
					{
						case Ready:
							startStopRecordingEnabled = true;
							break;
						default:
							startStopRecordingEnabled = false;
							break;

					}
				}

				break;

			case Preparing:
				boolean r = camera.takingPictureState.isValueEquals(TakingPictureState.Preparing);
				startStopRecordingEnabled = r;
				break;

			default:
				startStopRecordingEnabled = false;
				break;
		}

		// Check if capture bar is disabled
		if (isDisabled)
			startStopRecordingEnabled = false;

		// Update state of start stop button
		startStopRecordingButton.setEnabled(startStopRecordingEnabled);
		startStopRecordingButton.setAlpha((startStopRecordingEnabled) ? 1f : ((changeAlpha) ? 0.5f : 1f));

		// Pause/resume is enabled from Started through Resuming when the button is tagged for it.
		// Unlike the others, it dims to 0.5 regardless of changeAlpha.
		if (m_TopSecondaryButton != null)
		{
			CaptureButtonFunction function = (CaptureButtonFunction) m_TopSecondaryButton.getTag();
			boolean enabled = false;
			if (function != null)
			{
				switch (function)
				{
					case PauseResumeRecording:
						switch (camera.recordingState.getValue())
						{
							case Started:
							case Paused:
							case Pausing:
							case Resuming:
								enabled = true;
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
			}

			// Check if capture bar is disabled
			if (isDisabled)
				enabled = false;

			// Update state of pause/resume button
			m_TopSecondaryButton.setEnabled(enabled);
			m_TopSecondaryButton.setAlpha(enabled ? 1f : 0.5f);

		}

		// Keep focus on the primary button
		boolean ok = m_PrimaryButton.requestFocus();
		LOG.V(TAG, "updateButtonEnableStates() - Success: ", ok, ", focusable: ", m_PrimaryButton.isFocusable(), ", isFocused: ", m_PrimaryButton.isFocused(), ", isEnabled: ",
				m_PrimaryButton.isEnabled());
	}


	// Update all the capture-button functions with the current camera mode.
	// Will be invoked if the capture-mode is changed.
	private void updateCaptureButtonFunctions()
	{

		// Check capture mode
		if (m_CaptureModeManager == null)
		{
			// Without a capture mode manager or a mode this returns early, and every tag,
			// visibility and icon keeps its previous value.
			LOG.E(TAG, "updateCaptureButtonFunctions() - No ICaptureModeManager interface");
			return;
		}
		CaptureMode mode = m_CaptureModeManager.captureMode.getValue();
		if (mode == null)
		{
			LOG.E(TAG, "updateCaptureButtonFunctions() - No capture mode");
			return;
		}
		HTCCamera camera = getCameraActivity();

		// Check recording state
		boolean isRecording = false;
		// Starting through Resuming count as recording; Stopping does not.
		switch (camera.recordingState.getValue())
		{
			case Starting:
			case Started:
			case Paused:
			case Pausing:
			case Resuming:
				isRecording = true;
				break;
			default:
				break;
		}

		if (m_EffectManager != null)
		{
			EffectBase effect = m_EffectManager.currentVideoScene.getValue();
			if (effect instanceof VideoSceneBase && !(effect instanceof NormalVideoScene))
			{
			}
		}

		// Check start mode
		CameraStartMode startMode = camera.getStartMode();
		UIRotation rotation = this.getUIRotation();
		// Support is the capture mode's flag AND the start mode's flag. For example, a video-only
		// start mode sends a photo+video capture mode into the video-only branch.
		boolean photoModeSupported = mode.isPhotoModeSupported.getValue() && startMode.supportsPhotoMode;
		boolean videoModeSupported = mode.isVideoModeSupported.getValue() && startMode.supportsVideoMode;
		// Update button functions
		if (photoModeSupported && videoModeSupported)
		{
			if (m_PrimaryButton != null)
			{
				if (isRecording || camera.cameraMode.getValue() == CameraMode.Video)
					m_PrimaryButton.setTag(CaptureButtonFunction.StartStopRecording);
				else
					m_PrimaryButton.setTag(CaptureButtonFunction.TakePicture);
			}
			if (m_TopSecondaryButton != null)
			{
				// check if supported pause and resume
				if (isRecording && isNormalVideoScene() && camera.isVideoPauseSupported.getValue())
				{
					// Visible only if recording for long enough (1 second).
					m_TopSecondaryButton.setTag(CaptureButtonFunction.PauseResumeRecording);
					// The top button is tagged at once but shown only from 1 s of recording.
					// onElapsedRecordingSecondsChanged calls this method again at second 1 to
					// reveal it.
					if (camera.elapsedRecordingSeconds.getValue() >= 1L)
					{
						showUI(m_TopSecondaryButton, true, true);
						rotateView(m_TopSecondaryButton, rotation, 0);
					} else
						showUI(m_TopSecondaryButton, false, false);
				} else
				{
					m_TopSecondaryButton.setTag(CaptureButtonFunction.None);
					showUI(m_TopSecondaryButton, false, false);
				}
			}
			if (m_BottomSecondaryButton != null)
			{
				// With dual support, the bottom button shows only in video mode while recording,
				// as a snapshot button from 1 s on. Service mode, non-normal scenes, 4K2K video
				// and main-camera 1080p 60 fps keep it hidden.
				if (getCameraMode() == CameraMode.Photo || (getCameraMode() == CameraMode.Video && !isRecording))
				{
					m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);
					showUI(m_BottomSecondaryButton, false, false);
				} else
				{
					// Show/hide the bottom button according to whether self-timer is started or not.
					if (camera.isSelfTimerStarted.getValue())
					{
						m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);
						showUI(m_BottomSecondaryButton, false, false);
					} else
					{
						if (isRecording)
						{

							// Service mode skips video snapshot
							if (isNormalVideoScene() && !camera.isServiceMode())
							{
								m_BottomSecondaryButton.setTag(CaptureButtonFunction.TakePicture);
								if (camera.elapsedRecordingSeconds.getValue() >= 1L)
								{
									Resolution videoResolution;
									ICaptureResolutionManager scm = this.getCameraThreadComponent(ICaptureResolutionManager.class);
									if (scm != null)
									{
										videoResolution = scm.videoResolution.getValue();
									}
									else
										videoResolution = null;
									// 4K2K and 1080p 60fps video cannot take picture while recording
									if (videoResolution != null && videoResolution.is4K2KVideo() || videoResolution != null && videoResolution.isFullHDVideo() && getCameraType().isMainCamera() && camera.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
									{
										showUI(m_BottomSecondaryButton, false, false);
									} else
									{
										showUI(m_BottomSecondaryButton, true, true);
										rotateView(m_BottomSecondaryButton, rotation, 0);
									}
								} else
									showUI(m_BottomSecondaryButton, false, false);
							} else
							{
								m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);
								showUI(m_BottomSecondaryButton, false, false);
							}
						} else if (camera.recordingState.equals(RecordingState.Ready))
						{
							// Visible all the time.
							m_BottomSecondaryButton.setTag(CaptureButtonFunction.StartStopRecording);
							showUI(m_BottomSecondaryButton, true, true);
							rotateView(m_BottomSecondaryButton, rotation, 0);
						} else if (camera.recordingState.equals(RecordingState.Preparing))
						{
							//If the RecordingState is preparing then the bottom button should show but it can't be press.
							m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);
							showUI(m_BottomSecondaryButton, true, true);
							rotateView(m_BottomSecondaryButton, rotation, 0);
						} else
						{
							m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);

							showUI(m_BottomSecondaryButton, false, false);
						}
					}
				}
			}
		} else if (photoModeSupported)
		{
			if (m_PrimaryButton != null)
				m_PrimaryButton.setTag(CaptureButtonFunction.TakePicture);
			if (m_TopSecondaryButton != null)
			{
				m_TopSecondaryButton.setTag(CaptureButtonFunction.None);
				showUI(m_TopSecondaryButton, false, false);
			}
			if (m_BottomSecondaryButton != null)
			{
				m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);
				showUI(m_BottomSecondaryButton, false, false);
			}
		} else if (videoModeSupported)
		{
			if (m_PrimaryButton != null)
				m_PrimaryButton.setTag(CaptureButtonFunction.StartStopRecording);
			if (m_TopSecondaryButton != null)
			{
				// check if supported pause and resume
				if (isRecording && isNormalVideoScene() && camera.isVideoPauseSupported.getValue())
				{
					// Visible only if recording for long enough (1 second).
					m_TopSecondaryButton.setTag(CaptureButtonFunction.PauseResumeRecording);
					if (camera.elapsedRecordingSeconds.getValue() >= 1L)
					{
						showUI(m_TopSecondaryButton, true, true);
						rotateView(m_TopSecondaryButton, rotation, 0);
					} else
						showUI(m_TopSecondaryButton, false, false);
				} else
				{
					m_TopSecondaryButton.setTag(CaptureButtonFunction.None);
					showUI(m_TopSecondaryButton, false, false);
				}
			}
			if (m_BottomSecondaryButton != null)
			{
				// With video-only support, snapshot is allowed only on the main camera, unlike the
				// dual branch.
				if (isRecording && getCameraType().isMainCamera() && isNormalVideoScene() && !camera.isServiceMode())
				{
					m_BottomSecondaryButton.setTag(CaptureButtonFunction.TakePicture);
					if (camera.elapsedRecordingSeconds.getValue() >= 1L)
					{
						showUI(m_BottomSecondaryButton, true, true);
						rotateView(m_BottomSecondaryButton, rotation, 0);
					} else
						showUI(m_BottomSecondaryButton, false, false);
				} else
				{
					m_BottomSecondaryButton.setTag(CaptureButtonFunction.None);
					showUI(m_BottomSecondaryButton, false, false);
				}
			}
		} else
			LOG.E(TAG, "updateCaptureButtonFunctions() - Neither photo nor video modes are supported");

		LOG.V(TAG, "updateCaptureButtonFunctions() - m_BottomSecondaryButton's tag = " + m_BottomSecondaryButton.getTag());
		// Reset background of the bottom button
		if (m_BottomSecondaryButton != null)
		{
			// Every function gets the same small base background here.
			switch ((CaptureButtonFunction) m_BottomSecondaryButton.getTag())
			{
				case TakePicture:
					m_BottomSecondaryButton.setBackgroundResource(R.drawable.camera_btn_base_small);
					break;
				case StartStopRecording:
				case None:
					m_BottomSecondaryButton.setBackgroundResource(R.drawable.camera_btn_base_small);
					break;
				default:
					break;
			}
		}

		// Primary visibility is applied again from the newest button-visibility handle, without
		// animation.
		if (!canShowCaptureButton())
		{
			showUI(m_PrimaryButton, false, false);
		} else
		{
			if (m_PrimaryButton.getVisibility() != View.VISIBLE)
			{
				showUI(m_PrimaryButton, true, false);
			}
		}

		// Reset icons
		resetCaptureButtonIcon(m_PrimaryButton);
		resetCaptureButtonIcon(m_TopSecondaryButton);
		resetCaptureButtonIcon(m_BottomSecondaryButton);
		// Icons are reset only after the tags are final. Side-icon locks, the mode name and enable
		// states then follow from the same state.
		updateIconState();
		// Update mode name visibility
		updateCaptureModeNameContainer();

		// Update enable state
		updateButtonEnableStates();

		if (m_PhotoVideoModeSwitchButton != null && camera != null && camera.cameraMode != null)
		{
			// The talkback label describes the target of the switch: in photo mode it announces
			// switching to video.
			if (camera.cameraMode.equals(CameraMode.Photo))
			{
				m_PhotoVideoModeSwitchButton.setContentDescription(camera.getResources().getText(R.string.talkback_switch_cam_mode_video));

			} else
			{
				m_PhotoVideoModeSwitchButton.setContentDescription(camera.getResources().getText(R.string.talkback_switch_cam_mode_photo));
			}

		}
		if (m_CameraSwitchButton != null && camera != null && camera.cameraType != null)
		{
			if (camera.cameraType.getValue().equals(CameraType.Main))
			{
				m_CameraSwitchButton.setContentDescription(camera.getResources().getText(R.string.talkback_switchcam_main_cam));
			} else
			{
				m_CameraSwitchButton.setContentDescription(camera.getResources().getText(R.string.talkback_switchcam_front_cam));
			}

		}

	}


	// Show recording elapsed time
	@Override
	public Handle showRecordingTimer(CharSequence text, int flags)
	{

		// Pushes a caller-owned timer on top and shows its text at once. While any handle exists,
		// the camera's elapsed count stops writing the text. When the component is not running it
		// returns null, so the caller has nothing to hide later.
		this.threadAccessCheck();

		// Check state

		if (!this.isRunning())
		{
			LOG.E(TAG, "showRecordingTimer() - Component is not running");
			return null;
		}

		// Create handle
		RecordingTimerHandle handle = new RecordingTimerHandle(text, flags);
		m_RecordingTimerHandles.add(handle);
		showRecordingTimer(true);
		m_RecordingTimerTextView.setText(text);

		return handle;

	}


	// Show recording timer
	private void showRecordingTimer(boolean show)
	{

		// Check state
		if (m_RecordingTimerContainer == null)
			return;
		// Placement follows the UI rotation. Landscape pins the text right and vertically centred,
		// inverse landscape left, portrait bottom and horizontally centred, inverse portrait top.
		// All six rules are cleared first so an earlier placement does not combine with the new
		// one.
		if (!show)
		{
			showUI(m_RecordingTimerContainer, false, false);
		} else
		{
			UIRotation uiRotation = getUIRotation();
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_RecordingTimerTextView.getLayoutParams();

			// Clear current rules
			layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);

			// Update rules and set the container's rotation
			switch (uiRotation)
			{

				case Landscape:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					break;
				case InverseLandscape:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
					break;
				case Portrait:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					break;
				case InversePortrait:
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					break;
				default:
					break;
			}
			m_RecordingTimerTextView.requestLayout();
			m_RecordingTimerContainer.setRotation(uiRotation);

			// Show timer
			showUI(m_RecordingTimerContainer, true, true);

		}
	}
	// Update default capture button style
	private void updateDefaultCaptureButtonStyle()
	{
		// check start mode
		HTCCamera cameraActivity = this.getCameraActivity();
		// A start mode supporting exactly one of photo and video fixes the style; for example,
		// photo only gives Photo. Otherwise Started or Stopping recording gives Dual. Failing
		// that, the capture mode decides: photo and video gives Dual, photo only gives Photo, no
		// photo gives Video. The derived default is applied only while no style handle is held.
		CameraStartMode startMode = cameraActivity.getStartMode();
		CaptureButtonStyle newDefaultCaptureButtonStyle = null;
		if(startMode.supportsPhotoMode ^ startMode.supportsVideoMode)
			newDefaultCaptureButtonStyle = startMode.supportsPhotoMode ? CaptureButtonStyle.Photo : CaptureButtonStyle.Video;
		if(newDefaultCaptureButtonStyle == null)
		{
			RecordingState targetState = cameraActivity.recordingState.getValue();
			switch(targetState)
			{
				case Started:
				case Stopping:
					newDefaultCaptureButtonStyle = CaptureButtonStyle.Dual;
					break;
				default:
					break;	
			}
		}
		// check current mode
		if(newDefaultCaptureButtonStyle == null)
		{
			if (m_CaptureModeManager != null)
			{
				CaptureMode currentMode = m_CaptureModeManager.captureMode.getValue();
				if(currentMode == null)	// Possibly not initialized...
					return;
				if(currentMode.isPhotoModeSupported.getValue())
				{	
					newDefaultCaptureButtonStyle = currentMode.isVideoModeSupported.getValue() ? CaptureButtonStyle.Dual : CaptureButtonStyle.Photo;
				}
				else
				{  
					newDefaultCaptureButtonStyle = CaptureButtonStyle.Video;
				}
			}	
		}

		// Change default style
		if (m_DefaultCaptureButtonStyle != newDefaultCaptureButtonStyle)
		{
			LOG.V(TAG, "updateDefaultCaptureButtonStyle() - Change default style to ", newDefaultCaptureButtonStyle);
			m_DefaultCaptureButtonStyle = newDefaultCaptureButtonStyle;
			if (m_CaptureButtonStyleHandles.size() == 0)
				this.changeCaptureButtonStyle(newDefaultCaptureButtonStyle);
		}

	}

	// Show capture bar
	private void showCaptureBar(boolean animation)
	{
		// Enable states are refreshed before the bar appears, so the buttons show their current
		// state. When canShowCaptureBar refuses, nothing happens, and the bar is not hidden
		// either.
		if (this.canShowCaptureBar())
		{
			// update enabled state for buttons before showing capture bar
		    this.updateButtonEnableStates();
			// show
			LOG.W(TAG, "showCaptureBar() - Show capture bar");
			this.showUI(m_CaptureBar, true, animation);
		}
	}
	
	// Show indicator
	@Override public Handle showIndicator(Drawable icon, int flags)
	{
		// check state
		this.threadAccessCheck();
		// Accepts requests while initializing as well as running, unlike showRecordingTimer, which
		// needs the component running. The new handle becomes the top indicator.
		if (!this.isRunningOrInitializing())
		{
			LOG.E(TAG, "showIndicator() - Component is not running");
			return null;
		}
		
		// create handle
		IndicatorHandle handle = new IndicatorHandle(icon, flags);
		LOG.V(TAG, "showIndicator() - Create handle : ", handle);
		m_MainIndicatorHandles.add(handle);
		
		// update current indicator
		this.updateMainIndicator();
		
		// complete
		return handle;
	}

	// Update main indicator
	private void updateMainIndicator()
	{
	}

	// Update recording timer
	@Override public boolean updateRecordingTimer(Handle handle, CharSequence timeText)
	{
		// check handle
		if (handle == null)
		{
			// Stores the text on the handle even when it is not on top, so the text appears once
			// the handles above it are removed. Only the top handle writes to the timer view and
			// mirrors its text to the dual zoom bar.
			LOG.W(TAG, "updateRecordingTimer() - Null handle");
			return false;
		}
		if (!(handle instanceof RecordingTimerHandle))
		{
			LOG.W(TAG, "updateRecordingTimer() - Invalid handle");
			return false;
		}

		// check state
		this.threadAccessCheck();

		// check current handle
		RecordingTimerHandle castedHandle = (RecordingTimerHandle)handle;
		int currentTimerIndex = m_RecordingTimerHandles.indexOf(castedHandle);
		if (currentTimerIndex < 0)
		{
			LOG.W(TAG, "updateRecordingTimer() - Invalid handle");
			return false;
		}
		castedHandle.text = timeText;
		IZoomBar_dual zoom_bar = getUIComponent(IZoomBar_dual.class);
		if (currentTimerIndex == m_RecordingTimerHandles.size() - 1)
		{
			if (zoom_bar != null)
				zoom_bar.setCurrentRecordingTime(timeText);
			m_RecordingTimerTextView.setText(timeText);
		}

		// complete
		return true;
	}

	// Update recording timer
	@Override public boolean updateRecordingTimer(Handle handle, boolean highlight)
	{
		// check handle
		if (handle == null)
		{
			// Same rule for highlight: it is stored per handle, and only a top handle changes the
			// primary button, with animation. Any known handle returns true, whether or not the
			// display changed.
			LOG.W(TAG, "updateRecordingTimer() - Null handle");
			return false;
		}
		if (!(handle instanceof RecordingTimerHandle))
		{
			LOG.W(TAG, "updateRecordingTimer() - Invalid handle");
			return false;
		}

		// check state
		this.threadAccessCheck();

		// check current handle
		RecordingTimerHandle castedHandle = (RecordingTimerHandle)handle;
		int currentTimerIndex = m_RecordingTimerHandles.indexOf(castedHandle);
		if (currentTimerIndex < 0)
		{
			LOG.W(TAG, "updateRecordingTimer() - Invalid handle");
			return false;
		}
		if (castedHandle.isHighlighted == highlight)
			return true;
		castedHandle.isHighlighted = highlight;
		if (currentTimerIndex != m_RecordingTimerHandles.size() - 1)
			return true;

		// update main highlight state
		this.setPrimaryButtonHighlightState(highlight, true);

		// complete
		return true;
	}

	// Update drawable table
	private Drawable updateDrawableTable(int ResID)
	{
		// Takes a drawable from the activity's preloader and mutates it, so the alpha change stays
		// on this copy. It sets alpha 179 of 255 before caching by resource id.
		Drawable m_Drawable = getCameraActivity().getPreLoader().takeDrawable(ResID).mutate();	
		m_Drawable.setAlpha(179);	
		m_DrawableTable.put(ResID , m_Drawable);
		return m_Drawable;
	}
	
	/**
	 * Starting, Started, Paused, Pausing and Resuming count as recording. Stopping, Ready and all
	 * other states do not.
	 */
	private boolean isDuringRecording()
	{
		HTCCamera cameraActivity = this.getCameraActivity();
		boolean DuringRecording;
		switch(cameraActivity.recordingState.getValue())
		{
			case Starting:
			case Started:
			case Paused:
			case Pausing:
			case Resuming:
				DuringRecording = true;
				break;
			default:
				DuringRecording = false;
                break;
		}
		return DuringRecording;
	}
	
	/**
	 * Outside recording, brings back the camera switch and photo/video switch icons with their
	 * touch areas, skipping the photo/video switch in service mode. Back-home returns only with
	 * the cover closed and recordingState equal to Ready. During recording nothing changes, so the
	 * icons stay as updateIconState hid them.
	 */
	private void showIconIfPossible()
	{
		if (!isDuringRecording())
		{
			if (m_PhotoVideoModeSwitchButton != null && !getCameraActivity().isServiceMode())
				this.showUI(m_PhotoVideoModeSwitchButton, true, false);
			
			if (m_PhotoVideoModeSwitchButtonExpandTouchArea != null && !getCameraActivity().isServiceMode())
				m_PhotoVideoModeSwitchButtonExpandTouchArea.setVisibility(View.VISIBLE);
			
			if (m_CameraSwitchButton != null)
				this.showUI(m_CameraSwitchButton, true, false);
			
			if (m_CameraSwitchButtonExpandTouchArea != null)
				m_CameraSwitchButtonExpandTouchArea.setVisibility(View.VISIBLE);
			
			if (getCameraActivity().isIceViewCoverClosed.getValue() && getCameraActivity().recordingState.equals(RecordingState.Ready))
			{
				if (m_BackHomeButton != null)
					this.showUI(m_BackHomeButton, true, false);
				
				if (m_BackHomeButtonExpandTouchArea != null)
					m_BackHomeButtonExpandTouchArea.setVisibility(View.VISIBLE);
			}
		}
	}
	
	// Update icon State
	private void updateIconState()
	{
		// Each side icon is greyed and disabled unless takingPictureState is Ready and the preview
		// has started. During recording, the camera switch, the photo/video switch and, with the
		// cover closed, back-home are hidden along with their touch areas; showIconIfPossible
		// brings them back. The photo/video icon shows the target: camcorder in photo mode, camera
		// otherwise.
		HTCCamera cameraActivity = this.getCameraActivity();
		boolean DuringRecording = isDuringRecording();
		
		if(m_CameraSwitchButton!= null)
		{
			if (cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Ready) 
					&& cameraActivity.isPreviewStarted.getValue())
				this.unlockImageButton(m_CameraSwitchButton);
			else
				this.lockImageButton(m_CameraSwitchButton);
			
			if (DuringRecording)
			{
				this.showUI(m_CameraSwitchButton, false, false);
				m_CameraSwitchButtonExpandTouchArea.setVisibility(View.INVISIBLE);
			}

		}
		
		if (m_PhotoVideoModeSwitchButton != null && !getCameraActivity().isServiceMode())
		{
			
			if (cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Ready)
					&& cameraActivity.isPreviewStarted.getValue())
				this.unlockImageButton(m_PhotoVideoModeSwitchButton);
			else
				this.lockImageButton(m_PhotoVideoModeSwitchButton);
			
			if (cameraActivity.cameraMode.getValue() == CameraMode.Photo)
				m_PhotoVideoModeSwitchButton.setImageResource(R.drawable.camera_icon_btn_camcorder);
			else
				m_PhotoVideoModeSwitchButton.setImageResource(R.drawable.camera_icon_btn_camera);
			
			if (DuringRecording)
			{
				this.showUI(m_PhotoVideoModeSwitchButton, false, false);
				m_PhotoVideoModeSwitchButtonExpandTouchArea.setVisibility(View.INVISIBLE);			
			}	
		}
		
		if (m_LocalGuideButton != null)
		{
			if (getCameraActivity().isLocalGuide.getValue() && isCameraCaptureMode())
			{
				LOG.V(TAG, "updateIconState() -- isLocalGuide");
				m_LocalGuideButton.setVisibility(View.VISIBLE);
			}
			else
			{
				m_LocalGuideButton.setVisibility(View.GONE);	
			}
			
			if (cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Ready)
					&& cameraActivity.isPreviewStarted.getValue())
				this.unlockImageButton(m_LocalGuideButton);
			else
				this.lockImageButton(m_LocalGuideButton);

		}
		
		if (m_BackHomeButton != null)
		{ 	
			if (getCameraActivity().isIceViewCoverClosed.getValue())
			{
				if (cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Ready)
						&& cameraActivity.isPreviewStarted.getValue())
					this.unlockImageButton(m_BackHomeButton);
				else
					this.lockImageButton(m_BackHomeButton);
				
				if (DuringRecording)
				{
					this.showUI(m_BackHomeButton, false, false);
					m_BackHomeButtonExpandTouchArea.setVisibility(View.INVISIBLE);			
				}	
			}
			else if (cameraActivity.takingPictureState.isValueEquals(TakingPictureState.Ready)
					&& cameraActivity.isPreviewStarted.getValue())	
			{
				// With the cover open, this method only ever unlocks back-home; it never locks or
				// hides it.
				this.unlockImageButton(m_BackHomeButton);
			}
		}
	}
	
	/**
	 * Ignores uiRotation. The name is pinned bottom-centre and its container is kept in portrait.
	 */
	private void rotateCaptureModeNameContainer(UIRotation uiRotation)
	{
		android.widget.RelativeLayout.LayoutParams param = (android.widget.RelativeLayout.LayoutParams)m_CaptureModeNameTextView.getLayoutParams();
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		m_CaptureModeNameTextView.requestLayout();
		m_CaptureModeNameContainer.setRotation(UIRotation.Portrait);
	}
	
	/**
	 * Shows the capital display name of the current capture mode. Without a mode or a text view,
	 * the old text stays.
	 */
	private void updateCaptureModeNameContainer( )
	{
		if (null != m_CaptureModeManager)
		{
			CaptureMode captureMode = m_CaptureModeManager.captureMode.getValue();
			if (m_CaptureModeNameTextView != null && captureMode != null) {
				// Use capital name for special language
				final String captitalDisplayName = captureMode.getCaptialDisplayName();
				m_CaptureModeNameTextView.setText( captitalDisplayName );
			}

		}
	}	
	
	/**
	 * Finds the mode-name views, sets their bottom margin from m_Margin_M2, then fills in the name
	 * and orients it.
	 */
	private void configCaptureModeNameLayout()
	{
		if (null != m_CaptureBar)
		{
			m_CaptureModeNameContainer = (RotateRelativeLayout)m_CaptureBar.findViewById(R.id.capture_bar_capture_mode_name_container);	
			m_CaptureModeNameTextView = (TextView)m_CaptureModeNameContainer.findViewById(R.id.capture_bar_capture_mode_name);

			ViewGroup.MarginLayoutParams captureModeNamelayoutParams = (ViewGroup.MarginLayoutParams)m_CaptureModeNameTextView.getLayoutParams();
			captureModeNamelayoutParams.bottomMargin = m_Margin_M2;
			m_CaptureModeNameTextView.requestLayout();
			updateCaptureModeNameContainer();
			rotateCaptureModeNameContainer(UIRotation.Portrait);
		}
	}
	
	/**
	 * Bottom margin = 2 x spacing + mode-name text height + margin_m, minus half the gap between
	 * the button width and its base drawable. For example, spacing 10, text 30, margin_m 12 and a
	 * gap of 20 give 20 + 30 + 12 - 10 = 52.
	 */
	private void configPrimaryButtonLayout()
	{
		if (null != m_CaptureBar)
		{
			m_PrimaryButtonContainer = (RelativeLayout)m_CaptureBar.findViewById(R.id.capture_bar_primary_button_container);
			m_PrimaryButton = (CaptureBarButton)m_CaptureBar.findViewById(R.id.capture_bar_primary_button);
			LOG.V(TAG, "updateCaptureButtonFunctions() - update primary button location");
			int margin_Magin_M2;
			if(isCenterCaptureButtons())
				margin_Magin_M2 = getResources().getDimensionPixelSize(R.dimen.capture_bar_primary_button_margin_bottom_2);
			else
				margin_Magin_M2 = getResources().getDimensionPixelSize(R.dimen.capture_bar_primary_button_margin_bottom_1);		
			m_PrimaryButtonContainer.setPadding(margin_Magin_M2, 0, 0, 0);		
			m_PrimaryButtonContainer.requestLayout();
			HTCCamera cameraActivity = this.getCameraActivity();
			Drawable tempDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_btn_base_l);
			int padding_width = (this.getDimension(R.dimen.capture_bar_primary_button_width) - tempDrawable.getIntrinsicWidth());
            int rightMargin = this.getDimension(R.dimen.spacing) * 2 + calculateCaptureNameTextHeight() + m_Margin_M2;
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)m_PrimaryButton.getLayoutParams();
			// The local is named rightMargin but is applied as the bottom margin.
			marginLayoutParams.bottomMargin = rightMargin - padding_width/2;
			m_PrimaryButton.requestLayout();
			
			// circular progress bar shares the primary button's layout
			m_ProgressBar = (ProgressBar)m_CaptureBar.findViewById(R.id.circularProgressbar);
			// The progress bar gets the same params object as the primary button, so a later
			// change to one applies to both.
			m_ProgressBar.setLayoutParams(marginLayoutParams);
            m_ProgressBar.requestLayout();
		}
	}
	
	/**
	 * The button sits to the side of the primary by half the screen height minus half the record
	 * base, minus the gap dimension and the small base height, minus half the spare height inside
	 * the button.
	 */
	private void configTopSecondaryButtonLayout()
    {
        if (null != m_CaptureBar)
        {
            HTCCamera cameraActivity = this.getCameraActivity();
			Drawable PrimaryButtonDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_btn_record_base);
			Drawable TopSecondaryButtonDrawable = cameraActivity.getResources().getDrawable(DRAWABLE_ID_BACKGROUND);
			          
			m_TopSecondaryButton = (CaptureBarButton)m_CaptureBar.findViewById(R.id.capture_bar_top_secondary_button);
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)m_TopSecondaryButton.getLayoutParams();
			
			int bottomMargin = calculateCaptureNameTextHeight() + this.getDimension(R.dimen.spacing) * 2 + m_Margin_M2;
			// For example, screen 1920, record base 200, gap 40, small base 100 and button height
			// 120 give (1920 - 200) / 2 - 40 - 100 - 10 = 710.
			int rightMargin = (DisplayDevice.SCREEN_HEIGHT - PrimaryButtonDrawable.getIntrinsicHeight()) / 2 - this.getDimension(R.dimen.capture_bar_margin_between_primary_and_secondary) - TopSecondaryButtonDrawable.getIntrinsicHeight() 
					- (this.getDimension(R.dimen.capture_bar_secondary_button_height) - TopSecondaryButtonDrawable.getIntrinsicHeight()) / 2;
			marginLayoutParams.bottomMargin = bottomMargin;
			marginLayoutParams.rightMargin = rightMargin;
			m_TopSecondaryButton.requestLayout();
        }
    }
	
    /**
     * Mirror of the top button: the same formula with the stroke-small drawable, applied as a left
     * margin instead of a right one.
     */
    private void configBottomSecondaryButtonLayout()
    {
        if (null != m_CaptureBar)
        {
            HTCCamera cameraActivity = this.getCameraActivity();
			Drawable PrimaryButtonDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_btn_record_base);
			Drawable m_BottomSecondaryButtonDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_btn_base_stroke_small);
			
			m_BottomSecondaryButton = (CaptureBarButton)m_CaptureBar.findViewById(R.id.capture_bar_bottom_secondary_button);
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)m_BottomSecondaryButton.getLayoutParams();
			
			int bottomMargin = calculateCaptureNameTextHeight() + this.getDimension(R.dimen.spacing) * 2 + m_Margin_M2;
			int leftMargin = (DisplayDevice.SCREEN_HEIGHT - PrimaryButtonDrawable.getIntrinsicHeight()) / 2 - this.getDimension(R.dimen.capture_bar_margin_between_primary_and_secondary) - m_BottomSecondaryButtonDrawable.getIntrinsicHeight() 
					- (this.getDimension(R.dimen.capture_bar_secondary_button_height) - m_BottomSecondaryButtonDrawable.getIntrinsicHeight()) / 2;
			marginLayoutParams.bottomMargin = bottomMargin;
			marginLayoutParams.leftMargin = leftMargin;
			m_BottomSecondaryButton.requestLayout();
        }
    }

	/**
	 * Places the camera switch icon three margin_xs from the edge. The free space outside the
	 * primary is half the screen height minus half the base height, minus that margin and both
	 * icon heights. The expand area is the icon width plus enough padding to match the primary
	 * width in one direction, and the icon height plus the margin and a quarter of the free space
	 * in the other.
	 */
	private void configSensorSwitchButton()
	{
		if (null != m_CaptureBar)
		{
			HTCCamera cameraActivity = this.getCameraActivity();
			Drawable PrimaryButtonDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_btn_base_l);
			Drawable SensorSwitchButtonDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_icon_btn_switch);
			Drawable PhotoVideoModeSwitchButtonDrawable = cameraActivity.getResources().getDrawable(R.drawable.camera_icon_btn_camera);

			int MarginSensorToSwitch = this.getDimension(R.dimen.margin_xs) * 3;
			int dis_outside_primary = (DisplayDevice.SCREEN_HEIGHT - PrimaryButtonDrawable.getIntrinsicHeight()) / 2 - MarginSensorToSwitch - SensorSwitchButtonDrawable.getIntrinsicHeight() - PhotoVideoModeSwitchButtonDrawable.getIntrinsicHeight();
			int distance_between_switch_mode = dis_outside_primary / 2;
			int icon_padding_expand_area = ((PrimaryButtonDrawable.getIntrinsicWidth() -SensorSwitchButtonDrawable.getIntrinsicWidth()) / 2);

			m_CameraSwitchButtonContainer = (RelativeLayout)m_CaptureBar.findViewById(R.id.camera_sensor_switch_button_container);		
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)m_CameraSwitchButtonContainer.getLayoutParams();
			params.leftMargin = MarginSensorToSwitch;
			params.bottomMargin = calculateCaptureNameTextHeight() + this.getDimension(R.dimen.spacing) * 2 + icon_padding_expand_area + m_Margin_M2;
			m_CameraSwitchButtonContainer.requestLayout();

			m_CameraSwitchButton = (ImageView)cameraActivity.findViewById(R.id.camera_sensor_switch_button);
			m_CameraSwitchButton.setOnTouchListener(mCameraSensorSwitchButtonlistener);

			m_CameraSwitchButtonExpandTouchArea = (RelativeLayout)m_CaptureBar.findViewById(R.id.camera_sensor_switch_button_expand_area);

			int param_bottom = ((this.getDimension(R.dimen.capture_bar_primary_button_width) -SensorSwitchButtonDrawable.getIntrinsicWidth()) / 2);
			int param_top = param_bottom;
			int param_left = MarginSensorToSwitch;
			int param_right = distance_between_switch_mode / 2;

			
			RelativeLayout.LayoutParams FunctionIconExpandTouchAreaParams = (RelativeLayout.LayoutParams)m_CameraSwitchButtonExpandTouchArea.getLayoutParams();
			FunctionIconExpandTouchAreaParams.height = SensorSwitchButtonDrawable.getIntrinsicWidth() + param_bottom + param_top;
			FunctionIconExpandTouchAreaParams.width = SensorSwitchButtonDrawable.getIntrinsicHeight() + param_left+ param_right;
			FunctionIconExpandTouchAreaParams.leftMargin = 0;

			
			// Centres the expand area on the primary base: (base width - area height) / 2 is added
			// to the shared row offset.
			FunctionIconExpandTouchAreaParams.bottomMargin = calculateCaptureNameTextHeight() + this.getDimension(R.dimen.spacing) * 2 + (PrimaryButtonDrawable.getIntrinsicWidth() - FunctionIconExpandTouchAreaParams.height)/2 + m_Margin_M2;
			m_CameraSwitchButtonExpandTouchArea.requestLayout();

			showUI(m_CameraSwitchButton, true, false);
			m_CameraSwitchButtonExpandTouchArea.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Positions the guide icon at the icon height plus three margin_xs plus half the space left
	 * outside the primary, on the same row as the other side icons. It is visible only with
	 * isLocalGuide set and a main or front camera photo mode.
	 */
	private void configLocalGuideButton()
	{
		if (m_CaptureBar != null)
		{
			final HTCCamera camera = this.getCameraActivity();

			Drawable gbButton = camera.getResources().getDrawable(R.drawable.camera_btn_base_l);
			Drawable lbButton = camera.getResources().getDrawable(R.drawable.camera_icon_default_gallery);
			Drawable pvButton = camera.getResources().getDrawable(R.drawable.camera_icon_local_guide_recognize);

			int spaceCameraButton = getDimension(R.dimen.margin_xs) * 3;

			int spaceScreenPhotoVideoButton = (calculateCaptureNameTextHeight() + getDimension(R.dimen.spacing) * 2 + (gbButton.getIntrinsicWidth() - pvButton.getIntrinsicWidth()) / 2) + m_Margin_M2;
			int spaceTopCameraButton = (((DisplayDevice.SCREEN_HEIGHT - gbButton.getIntrinsicHeight()) / 2 - spaceCameraButton - lbButton.getIntrinsicHeight() - pvButton.getIntrinsicHeight()) / 2);

			m_LocalGuideButton = (ImageView) m_CaptureBar.findViewById(R.id.local_guide_button);
			m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize);
			LOG.V(this.TAG, "isLocalGuide == "
					+ String.valueOf(this.getCameraActivity().isLocalGuide
							.getValue()));
			if (this.getCameraActivity().isLocalGuide.getValue().booleanValue()
					&& this.isCameraCaptureMode())
			{
				m_LocalGuideButton.setVisibility(View.VISIBLE);
			} else {
				m_LocalGuideButton.setVisibility(View.GONE);
			}

			m_LocalGuideButton.setOnTouchListener(this.mLocalGuideButtonListener);
			ViewGroup.MarginLayoutParams layoutParms = (ViewGroup.MarginLayoutParams) m_LocalGuideButton.getLayoutParams();
			layoutParms.rightMargin = lbButton.getIntrinsicHeight() + spaceCameraButton + spaceTopCameraButton;
			layoutParms.bottomMargin = spaceScreenPhotoVideoButton;
			m_LocalGuideButton.requestLayout();
		}
	}

	/**
	 * Mirrors the guide icon on the other side, sets the icon for the current camera mode, sizes
	 * its expand area, and hides the switch in service mode.
	 */
	private void configPhotoVideoModeSwitchButton()
	{
		if (m_CaptureBar != null)
		{
			final HTCCamera camera = this.getCameraActivity();

			Drawable gbButton = camera.getResources().getDrawable(R.drawable.camera_btn_base_l);
			Drawable lbButton = camera.getResources().getDrawable(R.drawable.camera_icon_btn_switch);
			Drawable pvButton = camera.getResources().getDrawable(R.drawable.camera_icon_btn_camera);

			int spaceCameraButton = getDimension(R.dimen.margin_xs) * 3;
			
			int spaceScreenPhotoVideoButton = (calculateCaptureNameTextHeight() + getDimension(R.dimen.spacing) * 2 + (gbButton.getIntrinsicWidth() - pvButton.getIntrinsicWidth()) / 2) + m_Margin_M2;
			int spaceTopCameraButton = (((DisplayDevice.SCREEN_HEIGHT - gbButton.getIntrinsicHeight()) / 2 - spaceCameraButton - lbButton.getIntrinsicHeight() - pvButton.getIntrinsicHeight()) / 2);

			m_PhotoVideoModeSwitchButtonContainer = (RelativeLayout) m_CaptureBar.findViewById(R.id.capture_bar_photo_video_mode_switch_button_container);
			ViewGroup.MarginLayoutParams layoutParms = (ViewGroup.MarginLayoutParams) m_PhotoVideoModeSwitchButtonContainer.getLayoutParams();
			layoutParms.leftMargin = lbButton.getIntrinsicHeight() + spaceCameraButton + spaceTopCameraButton;
			
			layoutParms.bottomMargin = spaceScreenPhotoVideoButton;

			m_PhotoVideoModeSwitchButtonContainer.requestLayout();

			m_PhotoVideoModeSwitchButton = (ImageView) m_CaptureBar.findViewById(R.id.photo_video_mode_switch_button);
			m_PhotoVideoModeSwitchButton.setOnTouchListener(this.mPhotoVideoModeSwitchButtonlistener);

			if (camera.cameraMode.getValue() == CameraMode.Photo)
			{
				m_PhotoVideoModeSwitchButton.setImageResource(R.drawable.camera_icon_btn_camcorder);
			}
			else
			{
				m_PhotoVideoModeSwitchButton.setImageResource(R.drawable.camera_icon_btn_camera);
			}

			int side_padding = (getDimension(R.dimen.capture_bar_primary_button_width) - pvButton.getIntrinsicWidth()) / 2;
			int top_padding = side_padding;
			int right_padding = spaceTopCameraButton / 2;
			int buttom_padding = spaceTopCameraButton / 2;

			m_PhotoVideoModeSwitchButtonExpandTouchArea = (RelativeLayout) m_CaptureBar.findViewById(R.id.photo_video_mode_switch_button_expand_area);

			RelativeLayout.LayoutParams expandLayoutParms = (RelativeLayout.LayoutParams) m_PhotoVideoModeSwitchButtonExpandTouchArea.getLayoutParams();
			expandLayoutParms.height = pvButton.getIntrinsicWidth() + top_padding + side_padding;
			expandLayoutParms.width = pvButton.getIntrinsicHeight() + right_padding + buttom_padding;
			expandLayoutParms.leftMargin = lbButton.getIntrinsicHeight() + spaceCameraButton + spaceTopCameraButton / 2;
			expandLayoutParms.bottomMargin = (calculateCaptureNameTextHeight() + getDimension(R.dimen.spacing) * 2 + (gbButton.getIntrinsicWidth() - expandLayoutParms.height) / 2) + m_Margin_M2;
			m_PhotoVideoModeSwitchButtonExpandTouchArea.requestLayout();

			if (!this.getCameraActivity().isServiceMode())
			{
				this.showUI(m_PhotoVideoModeSwitchButton, true, false);
				m_PhotoVideoModeSwitchButtonExpandTouchArea.setVisibility(View.VISIBLE);
			}
			else
			{
				this.showUI(m_PhotoVideoModeSwitchButton, false, false);
				m_PhotoVideoModeSwitchButtonExpandTouchArea.setVisibility(View.GONE);
			}

			// Fetches the flip views and the two switch animations used by both switch listeners
			// and stopAllAnimation, so this must run before any switch can be tapped.
			mCameraSwitchBufferBlackFullView = camera.findViewById(R.id.camera_switch_buffer_black_full_view);
			mFakePreviewFlipAnimationView = (ImageView)camera.findViewById(R.id.fake_preview_flip_animation_view);
			mFakePreviewFlipAnimationViewBound = (RelativeLayout)camera.findViewById(R.id.fake_preview_flip_animation_bound);

			mFakePreviewDrawable = camera.getDrawable(R.drawable.camera_flip_effect);

			mPhotoVideoSwitchAnimationView = (ImageView)camera.findViewById(R.id.photo_video_mode_switch_animation_view);

			mSwitchPhotoToVideoAnimation = (AnimationDrawable)camera.getPreLoader().takeDrawable(R.drawable.switch_photo_to_video_animation);
			mSwitchVideoToPhotoAnimation = (AnimationDrawable)camera.getPreLoader().takeDrawable(R.drawable.switch_video_to_photo_animation);
		}
	}

	/**
	 * Places back-home past the thumbnail slot: thumbnail height + margin + half of what remains
	 * between the primary and the screen middle after the thumbnail and the back icon. It starts
	 * visible only when the cover is closed and recordingState equals Ready.
	 */
	private void configBackHomeButton()
	{
		if (m_CaptureBar != null)
		{
			final HTCCamera camera = this.getCameraActivity();

			Drawable gbButton = camera.getResources().getDrawable(R.drawable.camera_btn_base_l);
			Drawable lbButton = camera.getResources().getDrawable(R.drawable.camera_icon_btn_switch);
			Drawable pvButton = camera.getResources().getDrawable(R.drawable.camera_icon_btn_camera);
			Drawable flButton = camera.getResources().getDrawable(R.drawable.camera_icon_btn_back);

			int spaceCameraButton = getDimension(R.dimen.margin_xs) * 3;

			int spaceScreenPhotoVideoButton = (calculateCaptureNameTextHeight() + getDimension(R.dimen.spacing) * 2 + (gbButton.getIntrinsicWidth() - pvButton.getIntrinsicWidth()) / 2) + m_Margin_M2;
			int spaceTopCameraButton = (((DisplayDevice.SCREEN_HEIGHT - gbButton.getIntrinsicHeight()) / 2 - spaceCameraButton - lbButton.getIntrinsicHeight() - pvButton.getIntrinsicHeight()) / 2);

			m_BackHomeButtonContainer = (RelativeLayout) m_CaptureBar.findViewById(R.id.back_home_button_container);
			ViewGroup.MarginLayoutParams layoutParms = (ViewGroup.MarginLayoutParams) m_BackHomeButtonContainer.getLayoutParams();
			layoutParms.rightMargin = getDimension(R.dimen.thumbnail_height) + spaceCameraButton + (DisplayDevice.SCREEN_HEIGHT/2 - gbButton.getIntrinsicHeight()/2 - spaceCameraButton -getDimension(R.dimen.thumbnail_height) - flButton.getIntrinsicHeight())/2;
			layoutParms.bottomMargin = spaceScreenPhotoVideoButton;
			m_BackHomeButtonContainer.requestLayout();

			m_BackHomeButton = (ImageView) m_CaptureBar.findViewById(R.id.back_home_button);
			m_BackHomeButton.setOnTouchListener(this.mBackHomeButtonlistener);

			int side_padding = (getDimension(R.dimen.capture_bar_primary_button_width) - flButton.getIntrinsicWidth()) / 2;
			int top_padding = side_padding;
			int right_padding = spaceTopCameraButton / 2;
			int buttom_padding = spaceTopCameraButton / 2;

			m_BackHomeButtonExpandTouchArea = (RelativeLayout) m_CaptureBar.findViewById(R.id.back_home_button_expand_area);

			RelativeLayout.LayoutParams expandLayoutParms = (RelativeLayout.LayoutParams) m_BackHomeButtonExpandTouchArea.getLayoutParams();
			expandLayoutParms.height = flButton.getIntrinsicWidth() + top_padding + side_padding;
			expandLayoutParms.width = flButton.getIntrinsicHeight() + right_padding + buttom_padding;
			// The expand area starts at (screen height + primary width) / 2, which is the far edge
			// of a primary button centred on that length.
			expandLayoutParms.leftMargin = (DisplayDevice.SCREEN_HEIGHT + getDimension(R.dimen.capture_bar_primary_button_width)) / 2;
			expandLayoutParms.bottomMargin = (calculateCaptureNameTextHeight() + getDimension(R.dimen.spacing) * 2 + (gbButton.getIntrinsicWidth() - expandLayoutParms.height) / 2) + m_Margin_M2;
			m_BackHomeButtonExpandTouchArea.requestLayout();

			if (camera.isIceViewCoverClosed.getValue().booleanValue()
					&& camera.recordingState.equals(RecordingState.Ready))
			{
				this.showUI(m_BackHomeButton, true, false);
				m_BackHomeButtonExpandTouchArea.setVisibility(View.VISIBLE);
			}
			else
			{
				this.showUI(m_BackHomeButton, false, false);
				m_BackHomeButtonExpandTouchArea.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Puts the timer above the primary button: shared row offset + large base height + two
	 * margin_l.
	 */
	private void configRecordingTimerLayout()
	{
		if (m_CaptureBar != null)
		{
			HTCCamera camera = this.getCameraActivity();
			m_RecordingTimerContainer = (RotateRelativeLayout) m_CaptureBar.findViewById(R.id.capture_bar_recording_timer_container);
			m_RecordingTimerTextView = (TextView) m_RecordingTimerContainer.findViewById(R.id.capture_bar_recording_timer_text);
			Drawable gbButton = camera.getResources().getDrawable(R.drawable.camera_btn_base_l);
			ViewGroup.MarginLayoutParams layoutParms = (ViewGroup.MarginLayoutParams) m_RecordingTimerContainer.getLayoutParams();
			layoutParms.bottomMargin = (calculateCaptureNameTextHeight() + getDimension(R.dimen.spacing) * 2 + m_Margin_M2 + gbButton.getIntrinsicHeight() + getDimension(R.dimen.margin_l) * 2);

			m_RecordingTimerContainer.requestLayout();
		}
	}

	/**
	 * Set the touch delegate for sensor switch button, covering its whole expanded touch area.
	 */
	private void setSensorSwitchButtonTouchDelegate()
	{
		// Posts to the parent so the hit rect is read after layout. An all-zero rect means the
		// view is not laid out yet, and the flag stays false for a later retry. The delegate
		// covers the whole expand view, from (0, 0) to its width and height, and forwards those
		// touches to the icon.
		if ( !m_hasSetSensorSwitchButtonTouchDelegate )
		{
			final View expandView = m_CameraSwitchButtonExpandTouchArea;
			final View originView = m_CameraSwitchButton;
			View parentView = (View) originView.getParent();
			parentView.post(new Runnable()
			{
				public void run()
				{
					Rect rect = new Rect();
					originView.getHitRect(rect);
					
					// getHitRect is still empty before the first layout pass, which this check
					// detects.
					if (rect.left == 0 && rect.top == 0 && rect.right == 0 && rect.bottom == 0)
					{
						LOG.V(TAG, "SensorSwitchButton is not ready yet");
						return;
					}
					
					rect.left = 0;
					rect.top = 0;
					rect.right = expandView.getWidth();
					rect.bottom = expandView.getHeight();

					expandView.setTouchDelegate(new TouchDelegate(rect, originView));
                    m_hasSetSensorSwitchButtonTouchDelegate = true;
				}
			});
		}
	}
	
	/**
	 * Set the touch delegate for photo video mode switch button, covering its whole expanded touch area.
	 */
	private void setPhotoVideoModeSwitchButtonTouchDelegate()
	{
		// Same posting and retry scheme as the sensor switch delegate, for the photo/video switch
		// icon.
		if ( !m_hasSetPhotoVideoModeSwitchButtonTouchDelegate )
		{
			final View expandView = m_PhotoVideoModeSwitchButtonExpandTouchArea;
			final View originView = m_PhotoVideoModeSwitchButton;
			View parentView = (View) originView.getParent();
			parentView.post(new Runnable()
			{
				public void run()
				{
					Rect rect = new Rect();
					originView.getHitRect(rect);
					
					if (rect.left == 0 && rect.top == 0 && rect.right == 0 && rect.bottom == 0)
					{
						LOG.V(TAG, "PhotoVideoModeSwitchButton is not ready yet");
						return;
					}
					
					rect.left = 0;
					rect.top = 0;
					rect.right = expandView.getWidth();
					rect.bottom = expandView.getHeight();

					expandView.setTouchDelegate(new TouchDelegate(rect, originView));
                    m_hasSetPhotoVideoModeSwitchButtonTouchDelegate = true;
				}
			});
		}
	}
	
	/**
	 * Set the touch delegate for back home button, covering its whole expanded touch area.
	 */
	private void setBackHomeButtonTouchDelegate()
	{
		// Same posting and retry scheme, for the back-home icon.
		if ( !m_hasSetBackHomeButtonTouchDelegate )
		{
			final View expandView = m_BackHomeButtonExpandTouchArea;
			final View originView = m_BackHomeButton;
			View parentView = (View) originView.getParent();
			parentView.post(new Runnable()
			{
				public void run()
				{
					Rect rect = new Rect();
					originView.getHitRect(rect);
					
					if (rect.left == 0 && rect.top == 0 && rect.right == 0 && rect.bottom == 0)
					{
						LOG.V(TAG, "PhotoVideoModeSwitchButton is not ready yet");
						return;
					}
					
					rect.left = 0;
					rect.top = 0;
					rect.right = expandView.getWidth();
					rect.bottom = expandView.getHeight();

					expandView.setTouchDelegate(new TouchDelegate(rect, originView));
                    m_hasSetBackHomeButtonTouchDelegate = true;
				}
			});
		}
		
	}
	
	/**
	 * Read from the capture mode manager, which must therefore be fetched before any config method
	 * runs.
	 */
	private int calculateCaptureNameTextHeight()
	{
		return m_CaptureModeManager.getMaxCaptureModeNameTextHeight();
	}
	
	/**
	 * Greys the icon with a zero-saturation colour matrix, sets the image alpha to 128 of 255 and
	 * disables it. unlockImageButton undoes all three.
	 */
	private void lockImageButton(ImageView v)
	{
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);  
		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
		v.setColorFilter(cf);  
		v.setAlpha(128);   // Make the image more transparent
		v.setEnabled(false);
	}
	
	private void unlockImageButton(ImageView v)
	{
		v.setColorFilter(null);
        v.setAlpha(255);
        v.setEnabled(true);
	}

	/**
	 * Measures "00:00" in the fixed_camera_22 text style once and caches the height of its bounds.
	 * A measured height of 0 is not cached, so it is measured again on the next call.
	 */
	@Override
	public int getRecordingTimeStringHeight()
	{
		int outHeight = 0;
		if(0 != mRecordingTimeTextHeight){
			outHeight = mRecordingTimeTextHeight;
		}else{
			String recordingTime = "00:00";
			Paint textPaint = new Paint();
			Rect bounds = new Rect();
			TextView tv = new TextView(getCameraActivity());
			tv.setTextAppearance(getCameraActivity(),R.style.fixed_camera_22);
			textPaint.setColor(tv.getCurrentTextColor());
			textPaint.setTextSize(tv.getTextSize());
			textPaint.setTypeface(tv.getTypeface());
			textPaint.getTextBounds(recordingTime, 0, recordingTime.length(), bounds);
			mRecordingTimeTextHeight = bounds.height();
			outHeight = mRecordingTimeTextHeight;
		}
		return outHeight;
	}

	/**
	 * Fits the flip view to the viewfinder's preview bounds, builds the animators if needed,
	 * resets alpha and starts the flip. The fade-out that hides the views runs later, from
	 * stopAllAnimation.
	 */
	private boolean setupFakePreviewFlipAnimation(Bitmap.Config bitmapConfig)
	{
		IViewfinder viewfinder = this.getUIComponent(IViewfinder.class);
		Rect previewBounds = viewfinder.getProperty(IViewfinder.PROPERTY_PREVIEW_BOUNDS);
		this.updatePreviewFlipAnimationBound(previewBounds);
		if (!this.setupPreviewFlipAnimation(mFakePreviewFlipAnimationView))
			return false;

		m_IsShowingPreviewFlipAnimation = true;
		this.resetPreviewFlipAnimation();
		m_FlipAnimatorSet.start();
		return true;
	}

	/**
	 * Camera distance scales with screen density; for example, 8000 x 3.0 = 24000 on a density-3
	 * screen. The bound is placed at the preview's left and top, and the view is sized to the
	 * preview's width and height.
	 */
	private void updatePreviewFlipAnimationBound(Rect bounds)
	{
		if (mFakePreviewFlipAnimationView == null || bounds == null)
		{
			return;
		}
		float scale = this.getCameraActivity().getResources().getDisplayMetrics().density;
		// A larger camera distance flattens the perspective of the 3D rotation drawn by the view.
		mFakePreviewFlipAnimationView.setCameraDistance(8000 * scale);
		mFakePreviewFlipAnimationView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mFakePreviewFlipAnimationViewBound.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.leftMargin = bounds.left;
		layoutParams.topMargin = bounds.top;
		mFakePreviewFlipAnimationViewBound.setLayoutParams(layoutParams);
		mFakePreviewFlipAnimationView.getLayoutParams().width = bounds.right - bounds.left;
		mFakePreviewFlipAnimationView.getLayoutParams().height = bounds.bottom - bounds.top;

		mFakePreviewFlipAnimationViewBound.requestLayout();

	}

    /**
     * Returns true at once when everything is already built. Portrait orientation flips around the
     * Y axis, other orientations around X. Scale dips from 1 to 0.7 and back during the 350 ms
     * half turn.
     */
    private boolean setupPreviewFlipAnimation(View animationView) {
        // Check argument
        if (animationView == null)
            return false;

        // Check state
        if (mFakePreviewFlipAnimationView != null && m_FlipRotationAnimator != null
                && m_FlipScaleXAnimator != null && m_FlipScaleYAnimator != null
                && m_FlipAnimatorSet != null)
            return true;

        LOG.V(TAG, "setupPreviewFlipAnimation()");
        // Setup preview flip animation drawable
        mFakePreviewFlipAnimationView.setImageDrawable(mFakePreviewDrawable);
        // Compares the activity's requested orientation, not its current rotation.
        if (getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            m_FlipRotationAnimator = ObjectAnimator.ofFloat(animationView, "rotationY", 0, 180);
        } else {
            m_FlipRotationAnimator = ObjectAnimator.ofFloat(animationView, "rotationX", 0, 180);
        }
        m_FlipScaleXAnimator = ObjectAnimator.ofFloat(animationView, "scaleX", 1, 0.7F, 1);
        m_FlipScaleYAnimator = ObjectAnimator.ofFloat(animationView, "scaleY", 1, 0.7F, 1);

        m_FlipAnimatorSet = new AnimatorSet();
        m_FlipAnimatorSet.playTogether(m_FlipRotationAnimator, m_FlipScaleXAnimator,
                m_FlipScaleYAnimator);
        m_FlipAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        m_FlipAnimatorSet.setDuration(350);
        m_FlipAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationStart(final Animator animation) {
            }
        });

        // Init fade out animation
        Animator.AnimatorListener flipAnimatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(final Animator animation) {
                mFakePreviewFlipAnimationView.setVisibility(View.INVISIBLE);
                mFakePreviewFlipAnimationViewBound.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                mFakePreviewFlipAnimationView.setVisibility(View.INVISIBLE);
                mFakePreviewFlipAnimationViewBound.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationStart(final Animator animation) {
            }
        };

        // The fade-out takes 300 ms from alpha 1 to 0.3 with deceleration. Its listener then hides
        // both views, and resetPreviewFlipAnimation restores alpha before the next flip.
        m_FlipFadeOutAnimator = ObjectAnimator.ofFloat(animationView, "alpha", 1.0F, 0.3F);
        m_FlipBoundFadeOutAnimator = ObjectAnimator.ofFloat(mFakePreviewFlipAnimationViewBound,
                "alpha", 1.0F, 0.3F);

        m_FlipFadeOutAnimatorSet = new AnimatorSet();
        m_FlipFadeOutAnimatorSet.playTogether(m_FlipFadeOutAnimator, m_FlipBoundFadeOutAnimator);
        m_FlipFadeOutAnimatorSet.setDuration(300);
        m_FlipFadeOutAnimatorSet.setInterpolator(new DecelerateInterpolator());
        m_FlipFadeOutAnimatorSet.addListener(flipAnimatorListener);
        return true;
    }

    /**
     * Undoes the 0.3 alpha left by the last fade-out, so the next flip starts opaque.
     */
    private void resetPreviewFlipAnimation() {
        mFakePreviewFlipAnimationView.setAlpha(1.0f); // reset alpha after shown flip animation
        mFakePreviewFlipAnimationViewBound.setAlpha(1.0f);
    }

    /**
     * Stops both frame animations, starts the fade-out if a flip is showing, and hides the switch
     * view and the black cover at once. The flip views are hidden only when the fade-out ends or
     * is cancelled.
     */
    private void stopAllAnimation(){
        if( mSwitchPhotoToVideoAnimation != null ){
            mSwitchPhotoToVideoAnimation.stop();
        }

        if( mSwitchVideoToPhotoAnimation != null ){
            mSwitchVideoToPhotoAnimation.stop();
        }

        if( m_IsShowingPreviewFlipAnimation ){
            m_FlipFadeOutAnimatorSet.start();
            m_IsShowingPreviewFlipAnimation = false;
        }

        mPhotoVideoSwitchAnimationView.setVisibility(View.INVISIBLE);
        mCameraSwitchBufferBlackFullView.setVisibility(View.INVISIBLE);

    }

    /**
     * True only for plain main or front camera photo modes. A null manager logs an error and gives
     * false.
     */
    private boolean isCameraCaptureMode() {
        if (m_CaptureModeManager == null)
            LOG.E(TAG, "isMainCameraCaptureMode() -- m_CaptureModeManager is null");

        if (m_CaptureModeManager != null
                && (m_CaptureModeManager.captureMode.getValue() instanceof MainCameraCaptureMode
                        || m_CaptureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode)) {
            return true;
        }
        return false;
    }

    /**
     * Squeeze-key counterpart of the switch listener. It refuses when the switch icon is hidden or
     * disabled. It raises saveLastPreviewFrameWhileCameraTypeChangingEvent with the current camera
     * type before changing mode, picks the target with the same table, and spins the icon. It
     * returns true whenever a manager exists, even if no branch matched, and it plays no fake
     * flip.
     */
    @Override
    public boolean switchMainFrontCamera() {
        boolean isSwitchOK = false;
        LOG.W(TAG,"switchMainFrontCamera() - start");
        if (m_CameraSwitchButton.getVisibility() != View.VISIBLE
                || !m_CameraSwitchButton.isEnabled()) {
            LOG.W(TAG,"switchMainFrontCamera() - end");
            return isSwitchOK;
        }

        if (m_CaptureModeManager != null) {
            // The event carries the camera type from before the switch, because the capture mode
            // has not changed yet.
            getCameraActivity().saveLastPreviewFrameWhileCameraTypeChangingEvent.raise(this,
                    new OneValueEventArgs<>(getCameraType()));



            CaptureMode captureMode = m_CaptureModeManager != null ? m_CaptureModeManager.captureMode.getValue() : null;
            if (Util.isMainCameraMode(captureMode)) { // Main to Front
                if (getCameraMode() == CameraMode.Photo) {
                    m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
                } else {
                    m_CaptureModeManager.setCaptureMode(FrontCameraVideoCaptureMode.class);
                }
            } else if (Util.isFrontCameraMode(captureMode)) { // Front to Main
                if( !getCameraActivity().isServiceMode() ){
                    if (getCameraMode() == CameraMode.Photo) {
                        m_CaptureModeManager.setCaptureMode(MainCameraCaptureMode.class);
                    } else {
                        m_CaptureModeManager.setCaptureMode(MainCameraVideoCaptureMode.class);
                    }
                }else{
                    if (getCameraMode() == CameraMode.Photo) {
                        m_CaptureModeManager.setCaptureMode(MainPhotoCaptureMode.class);
                    }else {
                        m_CaptureModeManager.setCaptureMode(MainVideoCaptureMode.class);
                    }
                }

            } else if (captureMode instanceof ShoppingCaptureMode
                    || captureMode instanceof ZoeCaptureMode
                    || captureMode instanceof RawPhotoCaptureMode) {
                m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
            } else if (captureMode instanceof SlowmotionVideoCaptureMode
                    || captureMode instanceof HyperlapseVideoCaptureMode) {
                m_CaptureModeManager.setCaptureMode(FrontCameraVideoCaptureMode.class);
            } else if ( captureMode instanceof PanoramaCaptureMode ) {
                m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
            } else if ( captureMode instanceof SelfiePanoramaCaptureMode ) {
                m_CaptureModeManager.setCaptureMode(MainCameraCaptureMode.class);
            } else if( captureMode instanceof MainPhotoCaptureMode){
                m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
            } else if( captureMode instanceof MainVideoCaptureMode){
                m_CaptureModeManager.setCaptureMode(FrontCameraVideoCaptureMode.class);
            }

            // Rotate camera switch button
            float currentRotate = m_CameraSwitchButton.getRotation();
            m_CameraSwitchButton.setRotation(currentRotate+180);
            currentRotate = m_CameraSwitchButton.getRotation();
            rotateView(m_CameraSwitchButton, currentRotate, currentRotate - 180, 400);

            isSwitchOK = true;
        } else {
            LOG.E(TAG, "CaptureModeManager is null!");
        }
        return isSwitchOK;

    }

    /**
     * Applies guide-icon updates from service callbacks on the looper of the thread that created
     * it. The weak reference lets the activity be collected; a collected activity or a missing
     * icon drops the message. 100001 shows the result image, stops the animation and drops the
     * helper. 100002 and 100003 restore the recognize image.
     */
    static class UIHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        UIHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivityReference.get();
            if (m_LocalGuideButton == null) {
                LOG.E("CaptureBar", "handleMessage() - m_LocalGuideButton is null");
            } else {
                if (activity != null) {
                    switch (msg.what) {
                        case 100001:
                            m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize_result);
                            if (animationDrawable != null) {
                                animationDrawable.stop();
                            } else {
                                LOG.W("CaptureBar", "UIHandler - animationDrawable == null");
                            }
                            // Only the static reference is dropped, because onSuccess already
                            // unbinds the helper itself.
                            helper = null;
                            break;
                        case 100002:
                            m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize);
                            break;
                        case 100003:
                            m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds the landmark service and registers a callback under a fixed id when connected.
     * Outcomes become UIHandler messages: success 100001, error 100002, cancel 100003. Every
     * outcome unbinds. Success also saves the result's thumbnail and landmark URIs and unregisters
     * the callback under the same id.
     */
    private class ServiceHelper {
        UIHandler uiHandler = new UIHandler(getCameraActivity());
        private IonLandmarkCallbackListener.Stub mLandmarkCallback = new IonLandmarkCallbackListener.Stub() {
            @Override
            public void onError(int nTaskId, int nErrorCode, Bundle extra) throws RemoteException {
                LOG.V(TAG, "onError: mCallBack.onError");
                Message message = new Message();
                message.what = 100002;
                uiHandler.sendMessage(message);
                ServiceHelper.this.unbind();
            }

            @Override
            public void onSuccess(int nTaskId, LandmarkObj obj, Bundle extra)
                    throws RemoteException {
                LOG.V(TAG, "onSuccess: mCallBack.onSuccess");
                Message message = new Message();
                message.what = 100001;
                uiHandler.sendMessage(message);

                // After saving the result, the callback is unregistered under the same id string
                // used at registration, and the service is unbound. Error and cancel only unbind
                // the service.
                PreferenceUtil.saveLastPic(getCameraActivity(), obj.getThumbnailUri(), obj.getLandmarkUri());

                if (mCompanionAPI != null) {
                    mCompanionAPI.unregisterLandmarkCallbackListener(String.valueOf(20170520));
                }
                ServiceHelper.this.unbind();
                LOG.V(TAG, "onSuccess: mCallBack.onSuccess end");
            }

            @Override
            public void onCancelled(int nTaskId, Bundle extra) throws RemoteException {
                LOG.V(TAG, "onCancelled: mCallBack.onCancelled");
                Message message = new Message();
                message.what = 100003;
                uiHandler.sendMessage(message);
                ServiceHelper.this.unbind();

            }
        };
        private IhTCSenseCompanionAPIs mCompanionAPI = null;
        private boolean mBound = false;
        private ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LOG.V(TAG, "onServiceConnected ");
                mCompanionAPI = IhTCSenseCompanionAPIs.Stub.asInterface(service);

                if (mCompanionAPI != null) {
                    try {
                        mCompanionAPI.registerLandmarkCallbackListener(String.valueOf(20170520),
                                mLandmarkCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LOG.V(TAG, "onServiceDisconnected ");
            }
        };

        /**
         * mBound prevents binding twice. It stays false when bindService fails, so a later call
         * tries again.
         */
        public void bindService() {
            Intent i = new Intent();
            i.setComponent(new ComponentName("com.htc.aiclient",
                    "com.htc.aiclient.service.hTCSenseCompanionService"));

            synchronized (this) {
                if (connection != null && !mBound) {
                    mBound = getCameraActivity().bindService(i, connection, Context.BIND_AUTO_CREATE);
                }
            }
        }

        /**
         * Synchronized like bindService's block, because callbacks arrive on binder threads while
         * UI code also unbinds.
         */
        private synchronized void unbind() {
            if (mBound) {
                mBound = false;
                getCameraActivity().unbindService(connection);
            }
        }
    }

    // ====== AutoHDR animation handle ===============
    public class AutoHDRAnimationHandle extends CloseableHandle {

        /**
         * Drives the circular auto-HDR ring. setHighlight(true) starts a 5000 ms animation and
         * schedules message 10005 with a 5000 ms limit. handleMessage then polls
         * updateAutoHDRProgress every 50 ms until the limit passes or the activity reports
         * completion.
         */
        public boolean m_highlight = false;

        public AutoHDRAnimationHandle() {
            super("AutoHDRAnimation");
        }

        private ObjectAnimator m_Animation;
        private StopWatch m_CaptureTimer;

        /**
         * Only true starts anything. False just clears the flag.
         */
        public void setHighlight(boolean isHighlight) {
            m_highlight = isHighlight;
            if (m_highlight) {

                LOG.V(CaptureBar.this.TAG, "m_highlight:" + m_highlight);

                m_CaptureTimer = new StopWatch();
                m_ProgressBar.setProgressDrawable(CaptureBar.this.getDrawable(R.drawable.circular_autohdr));
                m_ProgressBar.setVisibility(View.VISIBLE);
                m_Animation = ObjectAnimator.ofInt(m_ProgressBar, "progress", 0, 500);
                m_Animation.setDuration(5000);
                m_Animation.setInterpolator(new LinearInterpolator());
                m_Animation.start();
                // Marks auto-HDR as not completed, so polling continues until the activity reports
                // completion or time runs out.
                getCameraActivity().setAutoHDRCompleted(false);
                m_CaptureTimer.restart();
                // The first poll is sent without delay; later polls come every 50 ms from
                // handleMessage.
                CaptureBar.this.sendMessage(CaptureBar.this, 10005, 5000, 0, null);
            }
        }

        /**
         * Continues while elapsed < limit and the activity has not reported completion. For
         * example, at 5020 ms with a 5000 ms limit it stops the watch, ends the animation so the
         * ring jumps to its end value, and hides the ring.
         */
        private boolean updateAutoHDRProgress(int maxMillis) {

            final boolean IsContinueProgress;
            final long millis = m_CaptureTimer.getElapsedMilliSeconds();
            LOG.V(CaptureBar.this.TAG, "updateAutoHDRProgress - elapsedMillis:" + millis + " maxMillis:" + maxMillis
                    + " getCameraActivity().isAutoHDRCompleted():"
                    + getCameraActivity().isAutoHDRCompleted());
            if (millis < maxMillis && !getCameraActivity().isAutoHDRCompleted()) {
                IsContinueProgress = true;
            } else {
                m_CaptureTimer.stop();
                m_Animation.end();
                m_ProgressBar.setVisibility(View.GONE);
                IsContinueProgress = false;
                LOG.V(CaptureBar.this.TAG, "updateAutoHDRProgress - false");
            }
            return IsContinueProgress;
        }

        /**
         * Clears the outer field, so the next getAutoHdrAnimationHandle starts clean. The null
         * m_CaptureTimer makes handleMessage stop polling.
         */
        @Override
        protected void onClose(final int flags) {
            m_highlight = false;
            m_CaptureTimer = null;
            m_AutoHDRAnimationHandle = null;
        }
    }

    /**
     * Capture icon with a pie-shaped progress overlay. The owner sets percentage before each draw.
     * setAlpha and setColorFilter are ignored, and the opacity is reported as unknown.
     */
    public static final class CaptureIconZoeDrawable extends Drawable {
        float m_StartAngle = 0;
        float m_SweepAngle = 0;
        
        private final Drawable m_BaseDrawable;
        private final Context m_Context;
        private final int m_ProgressColor;
        public int percentage;
        
        public CaptureIconZoeDrawable(final Context context) {
            super();
            final Resources res = context.getResources();
            m_Context = context;
            m_BaseDrawable = res.getDrawable(R.drawable.camera_btn_base_stroke);
            m_ProgressColor = ColorMultiplyRenderer.getOverlayColor(context);
        }
    
        /*
         * Draws the base drawable at half alpha, then clips the canvas to a pie
         * slice that grows with percentage (96 maps to a full circle) and renders
         * the base drawable again in the progress color inside that slice.
         */
        @Override
        public void draw(final Canvas canvas) {
            // Map percentage to a sweep angle in degrees
            m_SweepAngle = ((float) -percentage) / 96f * 360;

            // Check if the angle is reached max.
            if (m_SweepAngle > 360) m_SweepAngle = 360;

            // Retrieve the bounds from the drawable. (Rect)
            final Rect iconBbounds = this.getBounds();

            // Update the base drawable to referred bounds.
            m_BaseDrawable.setBounds(iconBbounds);

            // Reduces the alpha to 50%, making the transparency to better express color effect.
            m_BaseDrawable.setAlpha(128);

            // Draws the base drawable to current canvas.
            m_BaseDrawable.draw(canvas);

            // Back the alpha to 100%.
            m_BaseDrawable.setAlpha(255);

            // Referred from the current bounds, find the largest radius for placing the clipping path.
            final float radius = (iconBbounds.right - iconBbounds.left) / 2;

            // Creates a clipping path and sets its settings.
            final Path path = new Path();
            // Moves the starting point to the center of bounds.
            path.moveTo(iconBbounds.centerX(), iconBbounds.centerY());
            // Line to centerX + radius * cos(StartAngle), centerY + radius * sin(StartAngle)
            path.lineTo((float)(iconBbounds.centerX() + radius * Math.cos(m_StartAngle * Math.PI / 180)), (float)(iconBbounds.centerY() + radius * Math.sin(m_StartAngle * Math.PI / 180)));
            // Line to centerX + radius * cos(SweepAngle), centerY + radius * sin(SweepAngle)
            path.lineTo((float)(iconBbounds.centerX() + radius * Math.cos(m_SweepAngle * Math.PI / 180)), (float)(iconBbounds.centerY() + radius * Math.sin(m_SweepAngle * Math.PI / 180)));
            // Closes the path back to the starting point.
            path.close();

            // Create a new region within the drawable.
            final RectF rectF = new RectF();
            // For example, percentage 24 gives a sweep of -90, so the arc from 0 degrees runs
            // counter-clockwise a quarter turn. 96 gives -360, a full circle.
            rectF.set(iconBbounds.centerX() - radius, iconBbounds.centerY() - radius, iconBbounds.centerX() + radius, iconBbounds.centerY() + radius);
            // Add the arc between StartAngle and SweepAngle to the path
            path.addArc(rectF, m_StartAngle, m_SweepAngle - m_StartAngle);

            // Apply the path clipping to the canvas.
            canvas.clipPath(path);

            // Render the base drawable in the progress color inside the clipped region
            ColorMultiplyRenderer.render(m_Context, canvas, rectF, new Runnable() {
                // Draws the base again inside the clip, so ColorMultiplyRenderer can tint that
                // slice with the overlay colour.
                @Override
                public void run() {
                    m_BaseDrawable.draw(canvas);
                }
            }, m_ProgressColor);
        }
    
        @Override
        public int getIntrinsicHeight() {
            return m_BaseDrawable.getIntrinsicHeight();
        }
    
        @Override
        public int getIntrinsicWidth() {
            return m_BaseDrawable.getIntrinsicWidth();
        }
    
        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    
        @Override
        public void setAlpha(final int alpha) {
        }
    
        @Override
        public void setColorFilter(final ColorFilter cf) {
        }
    }
}
