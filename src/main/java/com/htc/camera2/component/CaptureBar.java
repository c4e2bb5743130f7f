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

/**
 * Capture bar UI component that also serves as the video recording button. It tracks visibility,
 * icon, indicator and timer requests as lists of handles.
 */
public final class CaptureBar extends ICaptureBar implements IVideoRecordingButton {

	//#region Constants

	/// The id of background drawable shown on button
	private static final int DRAWABLE_ID_BACKGROUND = R.drawable.camera_btn_base_small;
	/// The id of stroke drawable shown on button
	private static final int DRAWABLE_ID_STROKE = R.drawable.camera_btn_base_stroke;
	/**
	 * Evaluated once when the class loads, so it does not follow feature changes at run time.
	 */
	private static final boolean m_SimpleCameraFlag = FeatureConfig.isSimpleCamera();

	/**
	 * Static, so it is shared by every CaptureBar instance and outlives any single activity.
	 */
	private static AnimationDrawable animationDrawable = null;

	/**
	 * Request for recording timer text. The highlight state can change after creation.
	 */
	private static final class RecordingTimerHandle extends Handle
	{
		public RecordingTimerHandle(CharSequence text, int flags) {
			super("RecordingTimer");
			this.text = text;
			this.flags = flags;
		}


		public boolean isHighlighted;
		public CharSequence text;
		public final int flags;
	}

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
	 * Request to show or hide the capture button. The flags are kept with each request.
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
	 * Never assigned here, so it keeps the int default of 0 when passed as the "identifying"
	 * extra.
	 */
	private static int FLAG_IDENTIFYING;

	static ServiceHelper helper = null ;

	//#endregion

	//#region Static fields

	private static ObjectAnimator m_FlipScaleXAnimator;
	private static ObjectAnimator m_FlipScaleYAnimator;
	private static ObjectAnimator m_FlipRotationAnimator;
	private static ObjectAnimator m_FlipFadeOutAnimator;
	private static ObjectAnimator m_FlipBoundFadeOutAnimator;

	/**
	 * Static, so it is shared across instances and can still refer to a view from an earlier
	 * activity.
	 */
	private static ImageView m_LocalGuideButton;

	//#endregion


	public CaptureBar(HTCCamera cameraActivity) {

		super("Capture Bar", true, cameraActivity, false);

		// The flip lasts 350 ms, its fade-out 300 ms, and a full flip turns 180 degrees.
		m_FlipAnimationDuration = 350;
		m_FlipAnimationFadeOutDuration = 300;
		m_FullFlipDegree = 180;

		// create property
		this.isVideoButtonClicked = Property.create("CaptureBar.IsVideoButtonClicked", 2, this, false);

		// On low end devices, initialization waits until the viewfinder reports its preview
		// resource ready. The buttons are then turned to portrait with zero duration.
		if (DisplayDevice.isLowEndDevice()) {

			// invalidate after viewfinder opening for low end device
			IViewfinder viewfinderComponent = this.getUIComponent(IViewfinder.class);
			if(viewfinderComponent!=null) {

				this.triggers.add(new Trigger<Boolean>(viewfinderComponent, IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY, true) {

					@Override
					protected void onEnter() {

						CaptureBar.this.initialize();
						CaptureBar.this.rotateView(CaptureBar.this.m_PrimaryButton, UIRotation.Portrait, 0);
						CaptureBar.this.rotateView(CaptureBar.this.m_TopSecondaryButton, UIRotation.Portrait, 0);
						CaptureBar.this.rotateView(CaptureBar.this.m_BottomSecondaryButton, UIRotation.Portrait, 0);
						// The switch, mode-switch and back-home buttons may not exist, so each is
						// rotated only when non-null. The guide button is rotated only while it is
						// visible.
						if(CaptureBar.this.m_CameraSwitchButton!= null) {

							CaptureBar.this.rotateView(CaptureBar.this.m_CameraSwitchButton,UIRotation.Portrait, 0);
						}
						if(CaptureBar.this.m_PhotoVideoModeSwitchButton!= null) {

							CaptureBar.this.rotateView(CaptureBar.this.m_PhotoVideoModeSwitchButton,UIRotation.Portrait, 0);
						}
						if(m_LocalGuideButton != null && m_LocalGuideButton.getVisibility() == View.VISIBLE) {
							CaptureBar.this.rotateView(m_LocalGuideButton, UIRotation.Portrait, 0);
						}
						if(CaptureBar.this.m_BackHomeButton!= null) {

							CaptureBar.this.rotateView(CaptureBar.this.m_BackHomeButton,UIRotation.Portrait, 0);
						}
					}
				});
			} else {

				// Without a viewfinder the trigger is never added, so the deferred initialization
				// above does not run.
				LOG.E(TAG, "No IViewfinder interface");
			}
		}

		this.enableEventLogs(EVENT_PRESSED, 4);
		this.enableEventLogs(EVENT_RELEASED, 4);
	}

	/**
	 * Opens the guide activity through an explicit component. The result returns to the camera
	 * activity with request code 336, along with the shutter sound need, the start type and
	 * FLAG_IDENTIFYING.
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
	 * Only one auto HDR animation handle is outstanding at a time. Each call closes the handle
	 * returned by the previous call before creating a new one.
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
	private IEffectManager m_EffectManager;
	private IZoeController m_ZoeController;
	private ICaptureModeManager m_CaptureModeManager;
	private IHyperlapseVideoController mHyperlapseVideoController;
	private ISlowmotionVideoController mSlowmotionVideoController;
	private ISplitVideoController m_SplitVideoController;
	private IPhotoBoothController m_PhotoBoothController;

	// Views
	private View m_CaptureBar;
	private CaptureBarButton m_TopSecondaryButton;
	private CaptureBarButton m_BottomSecondaryButton;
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
	private View m_PopupOutsideTouchedView;

	private ProgressBar m_ProgressBar;
	// Temporary/cached states
	private Handle m_AecLockHandle;
	private Handle m_AwbLockHandle;
	private Handle m_FocusLockHandle;
	private boolean m_IsTakingPicture;
	private boolean m_IsPopupOutsideTouched;
	private boolean m_IsPrimaryButtonHighlighted;
	private int m_ActiveCaptureButtonType = 0;
	private int m_Margin_M2 = 0;

	private long m_CameraKeyPressedCurrentTimeStamp;

	/**
	 * Each flag records that the touch delegate for that button has already been installed, so it
	 * is set only once.
	 */
	private boolean m_hasSetSensorSwitchButtonTouchDelegate = false ;
	private boolean m_hasSetPhotoVideoModeSwitchButtonTouchDelegate = false ;
	private boolean m_hasSetBackHomeButtonTouchDelegate = false ;


	/// Called when camera mode support state changed
	private final PropertyChangedCallback<Boolean> m_CameraModeSupportStateChangedCallback = new PropertyChangedCallback<Boolean>() {

		@Override
		public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {

			onCameraModeSupportStateChanged();
		}
	};

	private final ArrayList<CaptureBarVisibilityHandle> m_CaptureBarVisibilityHandles = new ArrayList<CaptureBarVisibilityHandle>();

	private CaptureButtonStyle m_CaptureButtonStyle = CaptureButtonStyle.Dual;
	private final ArrayList<Object> m_CaptureButtonStyleHandles = new ArrayList<Object>();
	private final ArrayList<CaptureButtonIconHandle> m_CustomPhotoCaptureIcons = new ArrayList<CaptureButtonIconHandle>();
	private final ArrayList<CaptureButtonIconHandle> m_CustomVideoCaptureIcons = new ArrayList<CaptureButtonIconHandle>();
	private ImageView m_SelfTimerIcon;

	private CaptureButtonStyle m_DefaultCaptureButtonStyle = null;

	private final ArrayList<IndicatorHandle> m_MainIndicatorHandles = new ArrayList<IndicatorHandle>();

	private ImageView m_MainIndicatorImageView ;


	private final ArrayList<RecordingTimerHandle> m_RecordingTimerHandles = new ArrayList<RecordingTimerHandle>();

	private CaptureBarButton m_PrimaryButton;
	private RelativeLayout m_PrimaryButtonContainer;

	private final HandleList<Object> m_DisableCaptureBarHandles = new HandleList<Object>();

	//#region Fake preview flip animation

	private ImageView mFakePreviewFlipAnimationView;
	private RelativeLayout mFakePreviewFlipAnimationViewBound;
	private View mCameraSwitchBufferBlackFullView;

	private AnimatorSet m_FlipAnimatorSet;
	private AnimatorSet m_FlipFadeOutAnimatorSet;
	private Drawable mFakePreviewDrawable;

	private ImageView mPhotoVideoSwitchAnimationView;
	private AnimationDrawable mSwitchPhotoToVideoAnimation;
	private AnimationDrawable mSwitchVideoToPhotoAnimation;

	/**
	 * Volatile because it may be read from threads other than the one that sets it.
	 */
	private volatile boolean m_IsShowingPreviewFlipAnimation = false;

	private final int m_FlipAnimationDuration;
	private final int m_FlipAnimationFadeOutDuration;

	private final int m_FullFlipDegree;

	/// Key -> The drawable id of drawable. Value -> The cached drawable object.
	private Hashtable<Integer, Drawable> m_DrawableTable = new Hashtable<Integer, Drawable>();

	//#endregion Fake preview flip animation

	//#region Properties

	/// A property indicates if the video button is clicked.
	private final Property<Boolean> isVideoButtonClicked;

	//#endregion

	//#endregion

	private final ArrayList<CaptureButtonVisibilityHandle> m_CaptureButtonVisibilityHandles = new ArrayList<CaptureButtonVisibilityHandle>();
	private boolean FLAG_UPDATE = false;

	private View.OnTouchListener mPhotoVideoModeSwitchButtonlistener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				HTCCamera camera = getCameraActivity();
				if (camera == null) {
					return true;
				}
				// cm stays null when there is no capture mode manager. Every instanceof test below
				// is then false, so no branch requests a new mode.
				CaptureMode cm = null ;
				if (m_CaptureModeManager != null)
					cm = m_CaptureModeManager.captureMode.getValue();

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

				// The mode is read after setCaptureMode has been requested. Photo here plays the
				// video-to-photo animation, and any other value plays photo-to-video.
				if (camera.cameraMode.getValue() == CameraMode.Photo)
				{
					// Running animations are stopped before the new drawable is assigned and
					// started, so two switch animations never run on the view at once.
					CaptureBar.this.stopAllAnimation();//stop all animation first
					if (mPhotoVideoSwitchAnimationView.getVisibility() != View.VISIBLE)
					{
						mPhotoVideoSwitchAnimationView.setVisibility(View.VISIBLE);
					}
					mPhotoVideoSwitchAnimationView.setImageDrawable(mSwitchVideoToPhotoAnimation);
					// The black full view is shown together with the switch animation to cover the
					// preview while the mode changes.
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

			// Returning true for every action, including ACTION_DOWN, keeps the gesture with this
			// view so that ACTION_UP is delivered. The switch itself runs only on ACTION_UP.
			return true;
		}

	};

	private View.OnTouchListener mLocalGuideButtonListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// This handler has no action filter, so it clears helper and starts the guide for
			// every touch event it receives.
			LOG.V("LocalGuide", "mLocalGuideButtonListener");
			if(helper!=null) {
				helper = null;
			}
			startLocalGuide();
			return true;
		}

	};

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
						// In service mode the front camera returns to MainPhotoCaptureMode or
						// MainVideoCaptureMode instead of the MainCamera modes. The current camera
						// mode still picks photo or video.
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
					// The icon is first set 180 degrees past its current angle, then animated back
					// over 400 ms. Starting from 0, it is set to 180 and animated from 180 to 0,
					// so it ends where it began.
					current_r+=180;//current rotation difference is 180
					m_CameraSwitchButton.setRotation(current_r);
					//rotate the camera icon during animation
					current_r = m_CameraSwitchButton.getRotation();
					rotateView(m_CameraSwitchButton, current_r, current_r-180, 400);

					CaptureBar.this.stopAllAnimation();//stop all animation first
					// Both the flip view and its bound must be visible before the fake preview
					// animation is built on them.
					if (mFakePreviewFlipAnimationView.getVisibility() != View.VISIBLE)
					{
						mFakePreviewFlipAnimationView.setVisibility(View.VISIBLE);
					}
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

	private View.OnTouchListener mBackHomeButtonlistener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // The activity is finished only on ACTION_UP, and only if it is still present.
                    HTCCamera camera = getCameraActivity();
                    if (camera != null) {
                        camera.finish();
                    }
                    break;

            }

            return true;
        }

    };
}
