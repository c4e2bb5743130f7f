/*
 * Draws the focus indicator over the camera preview, together with the exposure compensation bar
 * beside it, and moves both to the focus point as the indicator goes through focusing, focused and
 * fade-out. Auto-focus start, finish and cancel events, plus activity state changes, drive a small
 * state machine kept in m_IndicatorState. Delayed self-messages, handled in handleMessage, carry
 * out the timed steps: hiding, fading, dimming and restarting auto-focus. Callers can override the
 * indicator with setFocusIndicatorState handles, which form a stack where the newest handle wins
 * and auto-focus callbacks stop changing the state. initializeOverride must run first, because it
 * inflates the views and looks up the components that the other methods read.
 */
package com.htc.camera2.component;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.camera2.AutoFocusEventArgs;
import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.panorama.IPanoramaController;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.panorama.PanoramaType;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.shoppingcamera.ShoppingCaptureMode;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import com.htc.camera2.splitcapture.ISplitPhotoController;
import com.htc.camera2.splitcapture.ISplitVideoController;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IFocusIndicator;
import com.htc.camera2.ui.IViewfinder;

final class FocusIndicator
	extends CameraComponent
	implements IFocusIndicator
{
	// Inner classes
	class SetIndicatorStateCloseableHandle extends CloseableHandle {
		
		/**
		 * Records the state and focus areas from one setFocusIndicatorState call. The list keeps
		 * these handles in call order, and only the newest one's values drive the indicator. While
		 * any handle is open, canShowFocusIndicator returns true and the auto-focus callbacks
		 * leave the indicator state alone.
		 */
		public SetIndicatorStateCloseableHandle(IFocusIndicator.FocusIndicatorState state, RectF[] focusAreas) {
			super("SetIndicatorState");
			this.state = state;
			this.focusAreas = focusAreas;
		}

		FocusIndicatorState state;
		RectF[] focusAreas;

		/**
		 * Closing a handle calls back into the owning FocusIndicator. It drops the handle and, if
		 * that handle was the newest, reapplies the state of the handle now on top.
		 */
		@Override
		protected void onClose(int flags) {
			onClosingSetIndicatorStateCloseableHandle(this, flags);
		}
	}
	
	// Private enums
	/**
	 * Focus indicator state.
	 */
	private enum IndicatorState
	{
		/**
		 * Invisible is set by hideFocusIndicator, and Idle or Focused by showFocusIndicator for a
		 * failed or successful result. Focusing is set by startFocusingAnimation. Several paths
		 * compare against Invisible or Focused to decide whether to redraw or which drawable to
		 * use.
		 */
		Invisible,
		Idle,
		Focusing,
		Focused
	}
	
	// Private constants
	private static final int MSG_AUTO_FOCUS_FINISH = 10001;
	/**
	 * These message codes are handled in handleMessage and normally posted to this component.
	 * finishAdjustExposureCompensation and resetManualExposureCompensate instead address
	 * MSG_HIDE_INDICATOR and MSG_AUTO_FOCUS_FINISH to the exposure controller.
	 */
	private static final int MSG_HIDE_INDICATOR = 10002;
	private static final int MSG_ENABLE_MSG_AUTO_FOCUS = 10003;
	private static final int MSG_FOCUS_ANIMATION_FADE_OUT = 10004;
	private static final int MSG_HIDE_AF_LOCK_TOAST = 10005;
	private static final int MSG_RESUME_EV_BAR = 10006;
	private static final int MSG_HIDE_EV_BAR_ANIMATION = 10007;
	private static final int MSG_RESTART_AUTO_FOCUS = 10010;
	private static final int MSG_AUTO_FOCUS_MOVING = 10011;
	/**
	 * Delay before MSG_FOCUS_ANIMATION_FADE_OUT runs. It is used when the indicator shows with
	 * exposure adjustment on, and when a swipe on the exposure bar finishes.
	 */
	private static final long FOCUS_EXPOSURE_ANIMATION_PERIOD = 2000;
	/**
	 * Gap between starting the fade-out drawable and the MSG_HIDE_EV_BAR_ANIMATION step, which
	 * stops it and dims every part to alpha 64.
	 */
	private static final long FOCUS_ANIMATION_FADE_OUT_PERIOD = 180;
	/**
	 * Value that mCurrentEvString is reset to each time manual exposure adjustment is enabled.
	 */
	private static String DEFAULT_EXPOSURE_VALUE = "+0.00";

	/**
	 * Normalized rectangle covering the middle of the preview: 0.375 to 0.625 on each axis, so
	 * 0.25 wide and high. It stands in for the focus area whenever none is recorded.
	 */
	private static final RectF CENTER_RECTF = new RectF(0.375f, 0.375f, 0.625f, 0.625f);
	/**
	 * Static, so it is shared by every instance. It stays false until the first non-null
	 * auto-focus start event, and until then startFocusingAnimation returns at once.
	 */
	private static boolean mIsAutoFocusInitDone = false;
	
	// Private fields
	private IAutoFocusController m_AutoFocusController;
	private ICaptureModeManager m_CaptureModeManager;
	private Drawable m_FocusedIndicatorDrawable;
	private ImageView m_IndicatorImageView;
	private int m_IndicatorHeight;
	private int m_IndicatorWidth;
	private IndicatorState m_IndicatorState = IndicatorState.Invisible;
	private IPanoramaController m_PanoramaController;
	private IDualCameraController m_DualCameraController;
	private ISelfiePanoramaController m_SelfiePanoramaController;
	private ISplitPhotoController m_SplitPhotoController;
	private ISplitVideoController m_SplitVideoController;
	private ICameraPreviewOverlay m_PreviewOverlay;
	private Handle m_BubbleToastHandle;
	private boolean m_LastFocusResult;
	private ImageView m_SunnyIndicatorImageView;
	private ImageView m_IncreaseExposureImageView;
	private ImageView m_DecreaseExposureImageView;
	private ImageView m_ExposureBarBackgroundImageView;
	/**
	 * Screen-pixel center of the indicator, set by updateFocusIndicatorPosition. The reposition
	 * methods center the exposure bar container on this point before clamping.
	 */
	private int mFocusIndicatorCenterX;
	private int mFocusIndicatorCenterY;
	/**
	 * Cached pixel sizes from getMainBarMargin and getCaptureBarMargin. Zero means not yet
	 * computed, so a result that is truly zero gets recomputed on each call.
	 */
	private int m_MainBarMargin;
	private int m_CaptureBarMargin;
	private Drawable mEvIndicatorImageDrawable;
	private AnimationDrawable m_ShutterFocusAnimationDrawable;
	private AnimationDrawable m_ShutterFocusFadeInAnimationDrawable;
	private AnimationDrawable m_ShutterFocusFadeOutAnimationDrawable;
	private Drawable m_ShutterFocusedDrawable;
	private RelativeLayout mEvSeekBarContainer;
	private View mBaseLayout;
	private int mExposureBarHeight;
	private int mEvIndicatorImageWidth;
	private int mEvIndicatorImageHeight;
	/**
	 * Container size set in configExposureBarLayout. The reposition methods subtract half of it
	 * from the focus center and clamp with it.
	 */
	private int mExposureBarContainerWidth;
	private int mExposureBarContainerHeight;
	/**
	 * Refreshed by getViewFinderBounds before every repositioning. It falls back to an empty rect
	 * rather than null.
	 */
	private Rect m_ViewFinderBounds;
	private int mExposureBarZoomIconHeight;
	private Rect mEvTextRect;
	private String mCurrentEvString = DEFAULT_EXPOSURE_VALUE;
	private float mCurrentEvValue;
	/**
	 * Set while the user swipes the exposure bar, so focus animations and the delayed fade-out do
	 * not replace the indicator mid-swipe. It is cleared by finishAdjustExposureCompensation,
	 * resetManualExposureCompensate and enableManualExposureCompensate.
	 */
	private boolean m_CancelFocusAnimation;

	private int m_ShutterFocusAnimationHeight;

	private int m_ShutterFocusAnimationWidth;

	/**
	 * Filled lazily by getExposureBar. Read it through that method rather than directly.
	 */
	IExposureCompensationController mExposureController;
	private double mPrevEvLevel;

	/**
	 * Marks that hideFocusAndExposureIndicatorDelayed already ran in the current adjustment
	 * session. Only disableManualExposureCompensate clears it.
	 */
	private boolean mHasSendHideMessaage;

	private final Object mPropertyOwnerKey = new Object();

	/**
	 * Read-only to outside code: setValue needs mPropertyOwnerKey, which only this component
	 * holds. Enable and disable write it under mLock. Once it is true, the animation resources are
	 * loaded.
	 */
	private final Property<Boolean> adjustExposureCompensationEnabled = Property.createAsReadOnlyBoolean("FocusIndicator.IsManualExposureEnabled", mPropertyOwnerKey);
	/**
	 * When true, autoFocusStarted ignores AF-moving start events. MSG_ENABLE_MSG_AUTO_FOCUS clears
	 * it after the window set by autoFocusStarted or by preview start.
	 */
	private boolean m_SkipNextIndicator;
	private IViewfinder m_Viewfinder;
	private float mPrevEvValue;
	/**
	 * Last focus area in normalized preview coordinates. For the front camera it is stored
	 * mirrored horizontally, matching the screen. MSG_RESTART_AUTO_FOCUS and getLatestFocusArea
	 * mirror it back. Empty means none, and CENTER_RECTF is used instead.
	 */
	private RectF m_LastFocusArea = new RectF();

	/**
	 * Guards the adjustment flag and the EV values touched by the public exposure methods.
	 */
	private Object mLock = new Object();
	/**
	 * Metering area, stored with the same front-camera mirroring as m_LastFocusArea. Handle-driven
	 * updates copy it from the focus area.
	 */
	private RectF m_LastMeteringArea = new RectF();
	/**
	 * Set when a capture hides the exposure icons, so that the Preparing state shows them again
	 * exactly once.
	 */
	private boolean mNeedRecoverExposureImageVisibility;
	
	/**
     * The Handle list to manage all Handles of setFocusIndicatorState() function.
     */
	private final HandleList<SetIndicatorStateCloseableHandle> m_SetIndicatorStateHandleList = new HandleList<SetIndicatorStateCloseableHandle>();

	/// <summary>
	/// Initialize FocusIndicator.
	/// </summary>
	/// <param name="cameraActivity"></param>
	FocusIndicator(HTCCamera cameraActivity)
	{
		super("Focus Indicator", true, cameraActivity);
	}
	

	/**
	 * Check whether we can show the pre-capture focus indicator.
	 * @return Whether pre-capture focus indicator is allowed to show or not.
	 */
	private boolean canShowPreCaptureFocusIndicator()
	{
		if(m_PanoramaController != null && m_PanoramaController.isPanoramaActive.getValue()){
			return false;
		}
		
		if(m_DualCameraController != null &&
				m_DualCameraController.isDualCameraEnabled.getValue() == true &&
				m_DualCameraController.captureStyle.equals(IDualCameraController.CaptureStyle.HalfSplit)){
			return false;
		}
		
		if(m_SplitPhotoController != null && m_SplitPhotoController.isSplitCaptureActive.getValue()){
			return false;
		}
		
		if(m_SplitVideoController != null && m_SplitVideoController.isSplitCaptureActive.getValue()){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Check whether we can show focus indicator. The view must be inflated.
	 * @return Whether focus indicator is allowed to show or not.
	 */
	@Override
	public boolean canShowFocusIndicator()
	{
		// check indicator was created
		if (m_IndicatorImageView == null)
			return false;
		
		// check indicator enabled by SetIndicatorState()
		if (!m_SetIndicatorStateHandleList.isEmpty())
			return true;

		// check activity is not paused
		HTCCamera cameraActivity = this.getCameraActivity();
		// The handle check above has already returned true, so an open handle overrides the paused
		// and capture-UI checks below.
		if(cameraActivity.isActivityPaused.getValue()){
			return false;
		}		

		// Outside an active or paused recording, the indicator may show only while the capture UI
		// is open. During recording it may always show.
		if(	!cameraActivity.recordingState.checkValueEquality(RecordingState.Started)	&& 
				!cameraActivity.recordingState.checkValueEquality(RecordingState.Paused)) { 
			return cameraActivity.isCaptureUIOpen.getValue();
		}
			
		return true;
	}
	
	/**
	 * Do not call this method directly, use sendMessage and other methods instead.
	 * @param msg
	 */
	@Override
	protected void handleMessage(Message msg)
	{
		switch (msg.what) {
			case MSG_AUTO_FOCUS_FINISH:
			{
				// msg.obj is the Boolean that autoFocusFinished packs. The 200 delay there lets a
				// following start event cancel this message with removeMessages before it arrives.
				boolean isSuccessful = (Boolean)msg.obj;
				this.onAutoFocusFinished(isSuccessful, true);
				break;
			}
			
			case MSG_HIDE_INDICATOR:
			{
				// Hiding first lets showFocusLockToast pass its checks: it refuses while the
				// indicator is Focusing or while a MSG_HIDE_INDICATOR is still queued, and this
				// one has been dequeued by now.
				hideFocusIndicator();
				showFocusLockToast(true);
				break;
			}
			
			case MSG_ENABLE_MSG_AUTO_FOCUS:
				// Ends the skip window that autoFocusStarted or preview start opened, so AF-moving
				// starts are handled again.
				m_SkipNextIndicator = false;
				break;
			
			case MSG_RESUME_EV_BAR:
			{
				resetManualExposureCompensate();
				disableManualExposureCompensate();
				break;
			}
			
			case MSG_FOCUS_ANIMATION_FADE_OUT:
			{
				// Plays the fade-out frames. After FOCUS_ANIMATION_FADE_OUT_PERIOD,
				// MSG_HIDE_EV_BAR_ANIMATION stops them and dims everything to 64 of 255, about a
				// quarter, rather than hiding the views.
				m_IndicatorImageView.setImageDrawable(m_ShutterFocusFadeOutAnimationDrawable);
				m_ShutterFocusFadeOutAnimationDrawable.start();
				this.sendMessage(this, MSG_HIDE_EV_BAR_ANIMATION, 0, 0, null, FOCUS_ANIMATION_FADE_OUT_PERIOD, true);
				break;
			}
			
			case MSG_HIDE_AF_LOCK_TOAST:
			{
				// Re-checks the lock toast after the short delay set in showFocusIndicator.
				// showFocusLockToast(true) opens it only if all its conditions hold.
				showFocusLockToast(true);
				break;
			}

			case MSG_HIDE_EV_BAR_ANIMATION:
			{
				m_ShutterFocusFadeOutAnimationDrawable.stop();
				this.updateFocusIndicatorAlpha(64);
				break;
			}	
			
			case MSG_RESTART_AUTO_FOCUS:
				HTCCamera camera = getCameraActivity();
				if (camera != null) {
					// m_LastFocusArea holds the mirrored on-screen area, so for the front camera
					// it is mirrored back before autoFocus. For example, a stored (0.1, 0.2, 0.3,
					// 0.4) becomes (0.7, 0.2, 0.9, 0.4).
					RectF[] destFocusAreas = new RectF[1];
					if (this.getCameraType().isFrontCamera()) {
						destFocusAreas[0] = m_LastFocusArea.isEmpty() ? CENTER_RECTF :
								new RectF(1 - m_LastFocusArea.right,
										m_LastFocusArea.top,
										1 - m_LastFocusArea.left,
										m_LastFocusArea.bottom);
					}
					else {
						destFocusAreas[0] = m_LastFocusArea.isEmpty() ? CENTER_RECTF : m_LastFocusArea;
					}
					// Posted by finishAdjustExposureCompensation. A later swipe, enable, disable
					// or picture capture removes it before it can refocus.
					camera.autoFocus(camera.focusMode.getValue(), destFocusAreas, false, false);
				}
				break;

			case MSG_AUTO_FOCUS_MOVING:
				// AF-moving notices from other threads arrive here. Visibility is checked again on
				// this thread before the animation starts.
				if (this.canShowFocusIndicator()) {
					LOG.V(TAG, "MSG_AUTO_FOCUS_MOVING - auto focus started.");
					autoFocusStarted(null);
				}
				break;
				
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	/**
	 * Hide focus indicator.
	 */
	private void hideFocusIndicator()
	{
		if (m_IndicatorImageView != null) {
			// The container is hidden even when the state is already Invisible, so a visible bar
			// is cleared in every case.
			this.showUI(mEvSeekBarContainer, false, false);
			// A queued AF-moving notice would restart the focusing animation right after the hide,
			// so it is dropped.
			if(hasMessages(MSG_AUTO_FOCUS_MOVING)){
				LOG.V(TAG, "hideFocusIndicator() - Remove msg MSG_AUTO_FOCUS_MOVING.");
				removeMessages(MSG_AUTO_FOCUS_MOVING);
			}
			// check state
			switch (m_IndicatorState) {
				case Invisible:
					this.showUI(mEvSeekBarContainer, false, false);
					return;
				// Only a running focusing animation needs stopping. Idle and Focused go straight
				// on to the common hide.
				case Focusing:
					stopAllFocusAnimation();
				default:
					break;
			}
			
			// hide
			m_IndicatorState = IndicatorState.Invisible;
			this.showUI(mEvSeekBarContainer, false, false);
			// Dropping the pending finish keeps a delayed MSG_AUTO_FOCUS_FINISH from redrawing
			// after the hide. onAutoFocusFinished also skips it while Invisible.
			removeMessages(MSG_AUTO_FOCUS_FINISH);
		}
	}

	/// <summary>
	/// Initialize focus indicator on activity created.
	/// </summary>
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();

		// setup focus indicator
		HTCCamera cameraActivity = this.getCameraActivity();
		// Inflating the stub creates the views that every other method reads. Before this runs,
		// m_IndicatorImageView is null and canShowFocusIndicator returns false.
		mBaseLayout = ((ViewStub) cameraActivity.getFullScreenCaptureUiContainer().findViewById(R.id.focus_indicator_view)).inflate();
		m_IndicatorImageView = (ImageView) mBaseLayout.findViewById(R.id.focus_indicator);
		mEvSeekBarContainer = (RelativeLayout) mBaseLayout.findViewById(R.id.exposure_bar_container);
		// Must follow the lookups above, since it reads mBaseLayout and the container's layout
		// params and fills in the exposure icon views.
		configExposureBarLayout();
		// rotate AF indicator according to UI rotation
		this.onRotation(this.getUIRotation());
		
		// setup component
		m_AutoFocusController = this.getComponent(IAutoFocusController.class);
		// The components are looked up after the first onRotation call. That first placement
		// therefore runs with m_Viewfinder and m_CaptureModeManager still null: bounds fall back
		// to an empty rect and the capture-bar margin to 0.
		m_Viewfinder = this.getComponent(IViewfinder.class);
		m_PreviewOverlay = this.getComponent(ICameraPreviewOverlay.class);
		m_CaptureModeManager = this.getUIComponent(ICaptureModeManager.class);
		m_PanoramaController = this.getComponent(IPanoramaController.class);
		m_DualCameraController = this.getComponent(IDualCameraController.class);
		m_SelfiePanoramaController = this.getComponent(ISelfiePanoramaController.class);
		m_SplitPhotoController = this.getComponent(ISplitPhotoController.class);
		m_SplitVideoController = this.getComponent(ISplitVideoController.class);

		// One handler is shared by the camera-switch and mode-switch events; both simply hide the
		// indicator.
		EventHandler<EventArgs> hideEventHandler = new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(final Event<EventArgs> event, final Object sender, final EventArgs e) {
				// hide focus indicator in case of activity state change
				hideFocusIndicator();
			}
		};
		
		if (m_AutoFocusController != null) {
			// Cancel goes to onAutoFocusCanceled. Finish goes through autoFocusFinished, which may
			// delay it. Start goes through autoFocusStarted, which applies the skip window.
			m_AutoFocusController.autoFocusCanceledEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
				@Override
				public void onEventReceived(final Event<AutoFocusEventArgs> event, final Object sender, final AutoFocusEventArgs e) {
					onAutoFocusCanceled(e);
				}
			});
			m_AutoFocusController.autoFocusFinishedEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
				@Override
				public void onEventReceived(final Event<AutoFocusEventArgs> event, final Object sender, final AutoFocusEventArgs e) {
					autoFocusFinished(e);
					LOG.V(TAG, "autoFocusFinishedEvent:"+e.focusMode);
				}
			});
			m_AutoFocusController.autoFocusStartingEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
				@Override
				public void onEventReceived(final Event<AutoFocusEventArgs> event, final Object sender, final AutoFocusEventArgs e) {
					autoFocusStarted(e);
				}
			});

			// Each change of the AF lock opens or closes the lock toast through
			// showFocusLockToast.
			m_AutoFocusController.isAutoFocusLocked.addChangedCallback(new PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(final Property<Boolean> property, final PropertyChangedEventArgs<Boolean> e) {
					boolean needShowToast = true;
					if (m_CaptureModeManager != null){
						CaptureMode captureMode = m_CaptureModeManager.captureMode.getValue();
						// The toast is suppressed while a PanoramaPlus shot is being taken and in
						// shopping mode. The takingPictureState handler closes it for these same
						// modes.
						if( (captureMode != null && captureMode.panoramaType.getValue() == PanoramaType.PanoramaPlus && getCameraActivity().takingPictureState.getValue() == TakingPictureState.TakingPicture) ||
								captureMode instanceof ShoppingCaptureMode){
							needShowToast = false;
						}
					}
					if(needShowToast){
						showFocusLockToast(e.newValue);
					}
				}
			});
		}
		else
			LOG.E(TAG, "initializeOverride() - No IAutoFocusController interface");

		// setup trigger
		cameraActivity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>() {
			@Override
			public void onEventReceived(final Object sender, final EventKey<com.htc.camera2.base.EventArgs> eventKey, final com.htc.camera2.base.EventArgs e) {
				hideFocusIndicator();
			}
		});
		
		cameraActivity.switchingCameraEvent.addHandler(hideEventHandler);
		cameraActivity.switchingCameraModeEvent.addHandler(hideEventHandler);
		// A camera switch clears the stored area, because it is mirrored or not depending on the
		// camera type.
		cameraActivity.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>() {
			@Override
			public void onPropertyChanged(final Property<CameraType> property, final PropertyChangedEventArgs<CameraType> e) {
				m_LastFocusArea.setEmpty();
				hideFocusIndicator();
			}
		});
		cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(final Property<Boolean> property, final PropertyChangedEventArgs<Boolean> e) {
				// Pausing clears the area, so a restart after resume focuses at CENTER_RECTF.
				if(e.newValue){
					m_LastFocusArea.setEmpty();
					hideFocusIndicator();
				}
			}
		});

		cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(final Property<Boolean> property, final PropertyChangedEventArgs<Boolean> e) {
				if (e.newValue == false) {
					hideFocusIndicator();
				}
			}
		});


		cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(final Property<Boolean> property, final PropertyChangedEventArgs<Boolean> e) {
				if (e.newValue) {
					// preview has been started
					if (FocusIndicator.this.m_AutoFocusController != null) {
						showFocusLockToast(FocusIndicator.this.m_AutoFocusController.isAutoFocusLocked.getValue());
					}
					// Opens a skip window: until MSG_ENABLE_MSG_AUTO_FOCUS arrives after 1000,
					// autoFocusStarted ignores AF-moving starts. The queued enable is removed
					// first, so the window counts from now.
					FocusIndicator.this.m_SkipNextIndicator = true;
					FocusIndicator.this.removeMessages(MSG_ENABLE_MSG_AUTO_FOCUS);
					FocusIndicator.this.sendMessage(FocusIndicator.this, MSG_ENABLE_MSG_AUTO_FOCUS, 1000L);
				}
			}
		});

		cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>() {
			@Override
			public void onPropertyChanged(final Property<TakingPictureState> property, final PropertyChangedEventArgs<TakingPictureState> e) {
				switch (e.newValue) {
					case TakingPicture:
						// A queued auto-focus restart is dropped so it cannot refocus during the
						// capture.
						if (FocusIndicator.this.hasMessages(MSG_RESTART_AUTO_FOCUS))
							FocusIndicator.this.removeMessages(MSG_RESTART_AUTO_FOCUS);
						if( m_CaptureModeManager != null) {
							CaptureMode captureMode = m_CaptureModeManager.captureMode.getValue();
							if((captureMode != null && captureMode.panoramaType.getValue() == PanoramaType.PanoramaPlus) ||
									(captureMode instanceof ShoppingCaptureMode) ){
								showFocusLockToast(false);
							}
						}
						// Visible exposure icons are hidden for the capture and remembered, so the
						// Preparing case below shows them again.
						if(isAdjustExposurenabled() && m_IncreaseExposureImageView.getVisibility() == View.VISIBLE){
							showUI(m_IncreaseExposureImageView, false, false);
							showUI(m_ExposureBarBackgroundImageView, false, false);
							showUI(m_SunnyIndicatorImageView, false, false);
							showUI(m_DecreaseExposureImageView, false, false);
							mNeedRecoverExposureImageVisibility = true;
						}
						break;
					case Processing:
						break;
					case Reviewing:
						break;
					case Preparing:
						if(mNeedRecoverExposureImageVisibility ){
							showUI(m_IncreaseExposureImageView, true, false);
							showUI(m_ExposureBarBackgroundImageView, true, false);
							showUI(m_SunnyIndicatorImageView, true, false);
							showUI(m_DecreaseExposureImageView, true, false);
							mNeedRecoverExposureImageVisibility = false;
						}
						break;
				}
				// The second switch runs after the first, so Processing and Reviewing also hide
				// the whole indicator.
				switch (e.newValue) {
					case Processing:
					case Reviewing:
						hideFocusIndicator();
						break;
				}
			}
		});

		cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>() {
			@Override
			public void onPropertyChanged(final Property<RecordingState> property, final PropertyChangedEventArgs<RecordingState> e) {
				// Stopping or reviewing a recording hides the indicator. Started and Paused keep
				// it, matching canShowFocusIndicator.
				switch (e.newValue) {
					case Stopping:
					case Reviewing:
						hideFocusIndicator();
						break;
				}
			}
		});

		// When the screen UI begins opening, the lock toast is closed.
		this.legacyTriggers.add(new Trigger(cameraActivity.actionScreenState, UIState.Opening) {
			@Override
			protected void onEnter() {
				showFocusLockToast(false);
			}
		});

		// hide EV when mode change
		m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>() {
			@Override
			public void onPropertyChanged(final Property<CaptureMode> property, final PropertyChangedEventArgs<CaptureMode> e) {
				LOG.W(TAG, "CaptureMode changed! Disable exposure compensation adjustment.");
				resetManualExposureCompensate();
				disableManualExposureCompensate();
			}
		});

		// hide EV when focus mode change
		cameraActivity.focusMode.addChangedCallback(new PropertyChangedCallback<AutoFocusMode>() {
			@Override
			public void onPropertyChanged(final Property<AutoFocusMode> property, final PropertyChangedEventArgs<AutoFocusMode> e) {
				// The bar is kept only for Touch, or for Face and Facetouch when adjustment is
				// already on. Any other new mode resets and disables it.
				if (e.newValue != AutoFocusMode.Touch
						&& !(isAdjustExposurenabled() && (e.newValue == AutoFocusMode.Face || e.newValue == AutoFocusMode.Facetouch))
				) {
					LOG.W(TAG, "FocusMode changed! Disable exposure compensation adjustment. focusMode changed to " + e.newValue);
					resetManualExposureCompensate();
					disableManualExposureCompensate();

				}
			}
		});

		// hide EV when AE locked
		IImageSettingsController isController = cameraActivity.getComponentManager().getComponent(IImageSettingsController.class);
		if (isController != null) {
			isController.isAutoExposureLocked.addChangedCallback(new PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(final Property<Boolean> property, final PropertyChangedEventArgs<Boolean> e) {
					// Locking auto exposure ends adjustment only when FeatureConfig forbids
					// adjusting after lock. Unlocking does nothing here.
					if (e.newValue && isAdjustExposurenabled() && !FeatureConfig.canAdjustExposureAfterLock()) {
						LOG.W(TAG, "AE locked! Disable exposure compensation adjustment.");
						resetManualExposureCompensate();
						disableManualExposureCompensate();
					}
				}
			});
		}

		// hide EV when settings menu is open
		cameraActivity.settingsMenuState.addChangedCallback(new PropertyChangedCallback<UIState>() {
			@Override
			public void onPropertyChanged(final Property<UIState> property, final PropertyChangedEventArgs<UIState> e) {
				// Any settings menu state other than Closed disables adjustment, without the reset
				// that other handlers send first.
				if(e.newValue != UIState.Closed && FocusIndicator.this.isAdjustExposurenabled()){
					FocusIndicator.this.disableManualExposureCompensate();
				}
			}
		});
				
	}

	private void onAutoFocusCanceled(AutoFocusEventArgs e) {
		// The indicator is hidden only if no handle overrides it, AF is unlocked, adjustment is on
		// and the mode is none of Touch, Face and Facetouch. In every other case a cancel leaves
		// the indicator as it is.
		if(m_SetIndicatorStateHandleList.isEmpty() && m_AutoFocusController != null && !m_AutoFocusController.isAutoFocusLocked.getValue() &&
				adjustExposureCompensationEnabled.getValue()){
			HTCCamera camera = getCameraActivity();
			if(camera.focusMode.getValue() != AutoFocusMode.Touch && camera.focusMode.getValue() != AutoFocusMode.Face && camera.focusMode.getValue() != AutoFocusMode.Facetouch) {
				FocusIndicator.this.hideFocusIndicator();
			}
		}
	}

	/**
	 * Called when auto-focus finished.
	 * @param isSuccessful True for successfully focused, False for not.
	 */
	private void onAutoFocusFinished(boolean isSuccessful, boolean needAnimation)
	{
		HTCCamera cameraActivity = this.getCameraActivity();
		// The result is recorded only for the main camera while the activity runs. This happens
		// before the handle check, so it is recorded even when a handle blocks redrawing.
		if(this.getCameraType().isMainCamera() && !cameraActivity.isActivityPaused.getValue()){
			m_LastFocusResult = isSuccessful;
		}

		// While a handle is open, the finish must not change what the caller set.
		if (!m_SetIndicatorStateHandleList.isEmpty()) {
			return;
		}

		// A finish never brings back an indicator hidden while focusing. needAnimation is passed
		// as forceShow, so true skips canShowFocusIndicator, and auto-hide is requested.
		if (m_IndicatorState != IndicatorState.Invisible) {
			this.showFocusIndicator(isSuccessful, needAnimation, true);
		}
	}
	
	/**
	 * Called when auto-focus started.
	 * @param e Auto-focus event arguments, with focus and metering areas.
	 */
	private void onAutoFocusStarting(AutoFocusEventArgs e)
	{
		HTCCamera cameraActivity = this.getCameraActivity();

		// Starts during a pause are dropped entirely, leaving the stored areas unchanged.
		if(cameraActivity.isActivityPaused.getValue()){
			return;
		}
		
		if (m_CaptureModeManager != null) {
			CaptureMode captureMode = m_CaptureModeManager.captureMode.getValue();
			// PanoramaPlus ignores starts that are not Touch, and shopping mode ignores all
			// starts, so neither area nor indicator changes.
			if ((captureMode.panoramaType.getValue() == PanoramaType.PanoramaPlus && e.focusMode != AutoFocusMode.Touch)
					|| captureMode instanceof  ShoppingCaptureMode) {
				return;
			}
		}
		// load resource
		this.loadFocusAnimationResourceIfNecessary();
		
		// record current focus area
		if (e.focusAreas != null && e.focusAreas.length > 0 && e.focusAreas[0] != null) {
			// The first focus area is stored mirrored for the front camera. With no usable first
			// element the area becomes empty, which later means CENTER_RECTF.
			m_LastFocusArea.set(this.getCameraType().isFrontCamera() ? new RectF(
					1 - e.focusAreas[0].right,
					e.focusAreas[0].top,
					1 - e.focusAreas[0].left,
					e.focusAreas[0].bottom) :
					e.focusAreas[0]);
		} else {
			m_LastFocusArea.setEmpty();
		}

		// The metering area is stored the same way, independently of the focus area.
		if(e.meteringAreas != null && e.meteringAreas.length > 0 && e.meteringAreas[0] != null ){
			m_LastMeteringArea.set(this.getCameraType().isFrontCamera() ? new RectF(
					1 - e.meteringAreas[0].right,
					e.meteringAreas[0].top,
					1 - e.meteringAreas[0].left,
					e.meteringAreas[0].bottom) :
					e.meteringAreas[0]);
		} else {
			m_LastMeteringArea.setEmpty();
		}

		// notify
		if (e.focusMode == AutoFocusMode.Face && !isAdjustExposurenabled()) {
			// Face mode without exposure adjustment shows no indicator, so any earlier one is
			// hidden.
			hideFocusIndicator();
		}

		// Face starts keep the current position. Other modes move the indicator to the new area,
		// or to the preview center when there is none.
		if (e.focusMode != AutoFocusMode.Face) {
			this.updateFocusIndicatorPosition(m_LastFocusArea.isEmpty() ? CENTER_RECTF : m_LastFocusArea);
		}

		// if there is a handle in list, do not change indicator state in this callback
		if (m_SetIndicatorStateHandleList.size() > 0) {
			// With a handle open, the position above still updates but the state is left as the
			// handle set it.
			return;
		}

		switch (e.focusMode) {
			case Touch: {
				// Touch animates only when the event asks for it and the indicator may show. Raw
				// photo mode skips the animation.
				if (this.canShowFocusIndicator() && e.needFocusAnimation) {
					if (m_CaptureModeManager != null && m_CaptureModeManager.captureMode.getValue() instanceof RawPhotoCaptureMode) {
						LOG.V(TAG, "onAutoFocusStarting() - Touch, skip RawPhotoCaptureMode - API1");
						break;
					}
					this.startFocusingAnimation(e.focusMode);
				}
				break;
			}

			case BeforeCapture: {
				// BeforeCapture forces a Focused indicator with no auto-hide. autoFocusFinished
				// applies the finish for this mode at once rather than after a delay.
				if (this.canShowPreCaptureFocusIndicator())
					this.showFocusIndicator(true, true, false);
				break;
			}
			case Facetouch:
			case Face:
			{
				// Face and Facetouch show an auto-hiding indicator only while exposure adjustment
				// is on.
				if (this.isAdjustExposurenabled() && this.canShowFocusIndicator()) {
					this.showFocusIndicator(true);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Called before a setFocusIndicatorState handle being closed
	 * @param handle The handle which is going to close
	 * @param flags Closing flags
	 */
	private void onClosingSetIndicatorStateCloseableHandle(SetIndicatorStateCloseableHandle handle, int flags)
	{
		// find position of the handle
		if (m_SetIndicatorStateHandleList.isLastHandle(handle)) {
			// Closing the newest handle pops it and replays the state and areas of the handle
			// beneath. Closing any other handle just removes it, since it was not driving the
			// indicator.
			LOG.V(TAG, "onClosingSetIndicatorStateCloseableHandle() - Removing the last handle");
			// Loaded before replaying, because the replayed state draws the animation drawables.
			this.loadFocusAnimationResourceIfNecessary();
			m_SetIndicatorStateHandleList.removeLast();
			
			// apply the last state and focus area in the handle list if need
			if (!m_SetIndicatorStateHandleList.isEmpty()) {
				FocusIndicatorState newState = m_SetIndicatorStateHandleList.getLast().state;
				RectF[] areas = m_SetIndicatorStateHandleList.getLast().focusAreas;
				LOG.V(TAG, "onClosingSetIndicatorStateCloseableHandle() - Apply the new handle's state(" + newState.toString() + ") "
						+ "with area[0] = " + (areas == null || areas.length == 0 || areas[0] == null ? "null" : areas[0].toString()));
				// A null areas array leaves the position as it is. A non-null array with no usable
				// first element resets to the center.
				if(areas!= null){
					if (areas != null && areas.length > 0 && areas[0] != null) {
						m_LastFocusArea.set(this.getCameraType().isFrontCamera() ? new RectF(
								1 - areas[0].right,
								areas[0].top,
								1 - areas[0].left,
								areas[0].bottom) :
								areas[0]);
						m_LastMeteringArea.set(m_LastFocusArea);
					} else {
						m_LastFocusArea.setEmpty();
						m_LastMeteringArea.setEmpty();
					}
					this.updateFocusIndicatorPosition(m_LastFocusArea.isEmpty() ? CENTER_RECTF : m_LastFocusArea);
				}
				// Uses the same state-to-display mapping as setFocusIndicatorState.
				switch (newState) {
					case FOCUSING:
						startFocusingAnimation(null);
						break;
					case FOCUS_SUCCESS:
						showFocusIndicator(true, true, false);
						break;
					case FOCUS_FAILED:
						showFocusIndicator(false, true, false);
						break;
					case NONE:
						hideFocusIndicator();
						break;
				}
			} else {
				// Nothing is redrawn when the last handle closes. The indicator keeps its state
				// until auto-focus callbacks, which apply again now, change it.
				LOG.V(TAG, "onClosingSetIndicatorStateCloseableHandle() - No handle left in the handle list");
			}
		} else {
			// A handle that is not in the list is logged and ignored.
			if (m_SetIndicatorStateHandleList.remove(handle))
				LOG.V(TAG, "onClosingSetIndicatorStateCloseableHandle() - Handle removed");
			else
				LOG.E(TAG, "onClosingSetIndicatorStateCloseableHandle() - Unable to remove target handle");
		}
	}
	
	@Override
	public CloseableHandle setFocusIndicatorState(CloseableHandle handle, FocusIndicatorState state, int flags, RectF[] areas)
	{
		// add a new handle to the front of the list
		SetIndicatorStateCloseableHandle handleSet = null;
		// Passing back a handle from this method updates that handle's state in place. Its stored
		// focusAreas stay as cloned at creation, though areas still moves the indicator if the
		// handle is newest. A handle of another type, or one not in the list, returns null and
		// changes nothing.
		if (CloseableHandle.isValid(handle)) {
			// check handle type
			if(!(handle instanceof SetIndicatorStateCloseableHandle))
			{
				LOG.E(TAG, "setFocusIndicatorState() - Invalid handle type, skip process");
				return null;
			}
			// check whether handle has been added before
			handleSet = (SetIndicatorStateCloseableHandle)handle;
			int idx = m_SetIndicatorStateHandleList.indexOf(handleSet);
			if(idx < 0)
			{
				LOG.E(TAG, "setFocusIndicatorState() - Unrecognized handle, skip process");
				return null;
			}
			else // update state
			{
				LOG.V(TAG, "setFocusIndicatorState() - Update new state = "+ state.toString() + " to item index = " + idx);
				handleSet.state = state;
			}
		} else {
			LOG.V(TAG, "setFocusIndicatorState() - Add new handle to the handle list with state = "+ state.toString());
			// The array is cloned so later changes to the caller's array do not alter the handle.
			// Array clone is shallow, so the RectF elements are still shared.
			handleSet = new SetIndicatorStateCloseableHandle(state, areas != null ? areas.clone() : null);
			m_SetIndicatorStateHandleList.add(handleSet);			
		}

		// apply animation and focus area if the handle is the latest one
		if(m_SetIndicatorStateHandleList.isLastHandle(handleSet))
		{
			// A null areas array keeps the current position. Otherwise the first area, mirrored
			// for the front camera, becomes both focus and metering area.
			if(areas != null) {
				if (areas != null && areas.length > 0 && areas[0] != null) {
					m_LastFocusArea.set(this.getCameraType().isFrontCamera() ? new RectF(
							1 - areas[0].right,
							areas[0].top,
							1 - areas[0].left,
							areas[0].bottom) :
							areas[0]);
					m_LastMeteringArea.set(m_LastFocusArea);
				} else {
					m_LastFocusArea.setEmpty();
					m_LastMeteringArea.setEmpty();
				}
				this.updateFocusIndicatorPosition(m_LastFocusArea.isEmpty() ? CENTER_RECTF : m_LastFocusArea);
			}
			// FOCUSING starts the animation. FOCUS_SUCCESS and FOCUS_FAILED force the indicator on
			// as Focused or Idle without auto-hide. NONE hides it.
			switch (state) {
				case FOCUSING:
					startFocusingAnimation(null);
					break;
				case FOCUS_SUCCESS:
					showFocusIndicator(true, true, false);
					break;
				case FOCUS_FAILED:
					showFocusIndicator(false, true, false);
					break;
				case NONE:
					hideFocusIndicator();
					break;
			}
		}
		else
			LOG.V(TAG, "setFocusIndicatorState() - not the lastest handle, skip process");
		
		// Callers must close the returned handle to release the override. Until then, auto-focus
		// events cannot change the indicator state.
		return handleSet;
	}

	/**
	 * Show focus indicator and hide it automatically.
	 * @param succeeded Focus finished with success or failed.
	 */
	private void showFocusIndicator(boolean succeeded)
	{
		// Unlike the three-argument form with forceShow, this respects canShowFocusIndicator and
		// schedules the hide.
		this.showFocusIndicator(succeeded, false, true);
	}
	
	/**
	 * Show focus indicator.
	 * @param succeeded Focus finished with success or failed. 
	 */
	private void showFocusIndicator(boolean succeeded, boolean forceShow, boolean hideAutomatically)
	{
		// forceShow is used by handle states, BeforeCapture and the forced centre indicator, so
		// they appear even while paused or with the capture UI closed.
		if(!forceShow && !this.canShowFocusIndicator()){
			return;
		}
		// check state
		switch (m_IndicatorState) {
			case Invisible:

				// Coming from Invisible, the container is shown at full alpha. In raw photo mode
				// the exposure icons stay hidden; in other modes they follow the adjustment flag.
				if(m_CaptureModeManager != null && (m_CaptureModeManager.captureMode.getValue() instanceof RawPhotoCaptureMode)){
					stopAllFocusAnimation();
					if (m_IndicatorImageView != null) {
						updateFocusIndicatorAlpha(255);
					}
					this.showUI(mEvSeekBarContainer, true, false);
					this.showUI(m_IncreaseExposureImageView, false, false);
					this.showUI(m_ExposureBarBackgroundImageView,false, false);
					this.showUI(m_SunnyIndicatorImageView, false, false);
					this.showUI(m_DecreaseExposureImageView, false, false);
				}else{					
					stopAllFocusAnimation();
					if (m_IndicatorImageView != null) {
						updateFocusIndicatorAlpha(255);
					}
					this.showUI(mEvSeekBarContainer, true, false);
					if( adjustExposureCompensationEnabled.getValue()){
						this.showUI(m_IncreaseExposureImageView, true, false);
						this.showUI(m_ExposureBarBackgroundImageView,true, false);
						this.showUI(m_SunnyIndicatorImageView, true, false);
						this.showUI(m_DecreaseExposureImageView, true, false);
					}else{					
						this.showUI(m_IncreaseExposureImageView, false, false);
						this.showUI(m_ExposureBarBackgroundImageView,false, false);
						this.showUI(m_SunnyIndicatorImageView, false, false);
						this.showUI(m_DecreaseExposureImageView, false, false);
					}
				}
				
				break;

			// During a swipe, m_CancelFocusAnimation is set and the running animation is left
			// alone.
			case Focusing:
				// stop animation				
				if (!m_CancelFocusAnimation) {
					stopAllFocusAnimation();
				}
				break;
				
			default:
				break;
		}
		// update indicator
		if( adjustExposureCompensationEnabled.getValue() && m_IndicatorState == IndicatorState.Focused){
			m_IndicatorImageView.setImageDrawable(m_ShutterFocusedDrawable);
		}else if(m_CaptureModeManager != null && (m_CaptureModeManager.captureMode.getValue() instanceof RawPhotoCaptureMode)){ // rawphoto fade in and keep only.
			// Raw photo plays the fade-in in Touch mode and shows the plain focused drawable in
			// other modes, whatever the result.
			if(getCameraActivity().focusMode.isValueEquals(AutoFocusMode.Touch)){
				m_IndicatorImageView.setImageDrawable(m_ShutterFocusFadeInAnimationDrawable);
				m_ShutterFocusFadeInAnimationDrawable.start();
			} else {
				m_IndicatorImageView.setImageDrawable(m_FocusedIndicatorDrawable);
			}
		}
		else
		{
			// if succeeded then fade-in the indicator
			if(getCameraActivity().focusMode.isValueEquals(AutoFocusMode.Touch) && succeeded){
				// A successful Touch focus fades in. Every other case picks a static drawable,
				// chosen by FeatureConfig.
				m_IndicatorImageView.setImageDrawable(m_ShutterFocusFadeInAnimationDrawable);
				m_ShutterFocusFadeInAnimationDrawable.start();
			}else{				
				if (FeatureConfig.isNeedTriggerPreCaptureFocus()) {
					m_IndicatorImageView.setImageDrawable(m_ShutterFocusedDrawable);
				} else {
					m_IndicatorImageView.setImageDrawable(m_FocusedIndicatorDrawable);
				}
			}
		}
		// Re-places the container around mFocusIndicatorCenterX and mFocusIndicatorCenterY for the
		// current rotation.
		this.adjustShutterFocusAnimationLocation(this.getUIRotation());
		if (succeeded) {
			m_IndicatorState = IndicatorState.Focused;
		} else {
			m_IndicatorState = IndicatorState.Idle;
		}
		// With adjustment on in Touch, Face or Facetouch mode, there is no auto-hide. The
		// indicator fades after FOCUS_EXPOSURE_ANIMATION_PERIOD unless a swipe is active, and the
		// toast is re-checked after 200. Otherwise, hideAutomatically either queues
		// MSG_HIDE_INDICATOR after 200 or cancels a pending one.
		if((this.getCameraActivity().focusMode.isValueEquals(AutoFocusMode.Touch) || this.getCameraActivity().focusMode.isValueEquals(AutoFocusMode.Face) || this.getCameraActivity().focusMode.isValueEquals(AutoFocusMode.Facetouch) )
				&& adjustExposureCompensationEnabled.getValue()){
			hideFocusAndExposureIndicatorDelayed(false);
			if(!m_CancelFocusAnimation ){
				sendMessage(this, MSG_FOCUS_ANIMATION_FADE_OUT, 0, 0, null, FOCUS_EXPOSURE_ANIMATION_PERIOD, true);
			}
			sendMessage(this, MSG_HIDE_AF_LOCK_TOAST, 0, 0, null, 200L, true);
		} else {
			if (!hideAutomatically) {
				removeMessages(MSG_HIDE_INDICATOR);
			} else {
				sendMessage(this, MSG_HIDE_INDICATOR, 0, 0, null, 200L, true);
			}
		}
	}

	/**
	 * Show AF/AE locked toast.
	 */
	private void showFocusLockToast(boolean ifShow)
	{
		LOG.V(TAG, "showFocusLockToast:" + ifShow);

		boolean needShowToast = false;
		// The toast qualifies only when asked, the camera has auto-focus, AF is locked, the
		// indicator is not Focusing and no hide is queued. The MSG_HIDE_INDICATOR handler calls
		// back here once its hide has run.
		if( ifShow 
				&& getCameraActivity().hasAutoFocus.getValue()
				&& m_AutoFocusController != null 
				&& m_AutoFocusController.isAutoFocusLocked.getValue() ){
			if(m_IndicatorState != IndicatorState.Focusing && !hasMessages(MSG_HIDE_INDICATOR)){
				needShowToast = true;
			}
		}

				
		if (m_CaptureModeManager != null) {
			// Selfie panorama mode never shows the lock toast, even if every other condition
			// holds.
			if (m_CaptureModeManager.captureMode.getValue() instanceof SelfiePanoramaCaptureMode) {
				needShowToast = false;
			}
		}

		IBubbleToastManager bubbleToastManager = this.getUIComponent(IBubbleToastManager.class);
		if (bubbleToastManager != null) {
			if (needShowToast) {
				// A non-null m_BubbleToastHandle means a toast is already open, so repeated calls
				// do not stack toasts. Outside Touch mode, the indicator is hidden before the
				// toast appears.
				if (m_BubbleToastHandle == null) {
					HTCCamera cameraActivity = this.getCameraActivity();
					if (!cameraActivity.focusMode.isValueEquals(AutoFocusMode.Touch))
						hideFocusIndicator();
					if(FeatureConfig.isVerizonFocusLockToast()){
						m_BubbleToastHandle = bubbleToastManager.showBubbleToast(R.string.ae_and_af_locked_vzw);
					}else {						
						m_BubbleToastHandle = bubbleToastManager.showBubbleToast(R.string.ae_and_af_locked);
					}
				}
			} else {
				// Any call that does not qualify closes the toast and clears the handle, even when
				// none was open.
				bubbleToastManager.closeBubbleToast(m_BubbleToastHandle);
				m_BubbleToastHandle = null;
			}
		} else { LOG.W(TAG, "No IBubbleToastManager interface"); }
	}

	/**
	 * Show focus animation
	 */
	public void startFocusingAnimation(AutoFocusMode focusMode)
	{
		// Until the first real start event arrives, nothing here runs, not even the state change
		// to Focusing.
		if(!mIsAutoFocusInitDone) {
			LOG.W(TAG, "startFocusingAnimation> mIsAutoFocusInitDone is not ready.");
			return;
		}

		// With the video API2 feature on, any video-mode start other than Touch is skipped.
		// Otherwise only slow-motion video mode gets that rule. Panorama mode and an ongoing
		// capture skip the animation either way.
		if (FeatureConfig.enableVideoAPI2()) {
			if (this.getCameraActivity().cameraMode.getValue().equals(CameraMode.Video) && focusMode != AutoFocusMode.Touch) {
				LOG.V(TAG, "startFocusingAnimation> Video mode does not support auto focus animation");
				return;
			}
		} else {
			if (m_CaptureModeManager != null && m_CaptureModeManager.captureMode.getValue() instanceof SlowmotionVideoCaptureMode && focusMode != AutoFocusMode.Touch) {
				LOG.V(TAG, "startFocusingAnimation> SlowMotionVideo mode does not support auto focus animation");
				return;
			}
		}

		if (m_CaptureModeManager != null && m_CaptureModeManager.captureMode.getValue() instanceof PanoramaCaptureMode && focusMode != AutoFocusMode.Touch) {
			LOG.V(TAG, "startFocusingAnimation() - Panorama mode does not support auto focus animation");
			return;
		}				
		if (this.getCameraActivity().takingPictureState.getValue() == TakingPictureState.TakingPicture) {
			LOG.V(TAG, "startFocusingAnimation> Taking picture does not support auto focus animation");
			return;
		}
		if (m_IndicatorImageView == null) {
			LOG.V(TAG, "startFocusingAnimation> m_IndicatorImageView is null");
			return;
		}
		// During a swipe only the position is refreshed and no drawable changes, but the state
		// still becomes Focusing below.
		if(!m_CancelFocusAnimation){
			this.loadFocusAnimationResourceIfNecessary();
			LOG.V(TAG, "startFocusingAnimation " + "m_IndicatorState:" + m_IndicatorState + ",isrunning:" +  m_ShutterFocusAnimationDrawable.isRunning());
			
			// Stops the fades so they cannot keep drawing over the focusing frames.
			m_ShutterFocusFadeInAnimationDrawable.stop();
			m_ShutterFocusFadeOutAnimationDrawable.stop();
			this.adjustShutterFocusAnimationLocation(this.getUIRotation());


			// A bad position skips every drawable change, yet the state still becomes Focusing.
			if (!checkShutterFocusAnimationLocationAvailiable()) {
				LOG.V(TAG, "startFocusingAnimation> skip animation for wrong focus position.");
				// skip all animation
			} else if (adjustExposureCompensationEnabled.getValue() && m_IndicatorState == IndicatorState.Focused) {
				// With adjustment on and the indicator already Focused, the lock drawable stays
				// and the bar shows. The method returns before the state changes.
				LOG.V(TAG, "startFocusingAnimation> skip animation when update exposure and focused.");
				// skip focusing animation when user need to update the exposure and focused
				setEvSeekBarContainerVisible();
				return;
			} else {
				m_IndicatorImageView.setImageDrawable(m_ShutterFocusAnimationDrawable);
				// AnimationDrawable.start does nothing while the animation is already running, so
				// stopping first makes it replay from the first frame.
				m_ShutterFocusAnimationDrawable.stop();
				// show focus locked indicator, bar, icon and zoom icons in setEvSeekBarContainerVisible()				
				setEvSeekBarContainerVisible();
				// start animation
				m_ShutterFocusAnimationDrawable.start();
			}
		} else {
			LOG.V(TAG, "startFocusingAnimation> m_CancelFocusAnimation is false");
			this.adjustShutterFocusAnimationLocation(this.getUIRotation());
		}
		
		m_IndicatorState = IndicatorState.Focusing;
		// Touch with adjustment on keeps any queued hide. Every other case cancels a pending
		// MSG_HIDE_INDICATOR, so an earlier finish cannot hide the new focus.
		if (!this.getCameraActivity().focusMode.isValueEquals(AutoFocusMode.Touch) || !adjustExposureCompensationEnabled.getValue()) {
			removeMessages(MSG_HIDE_INDICATOR);
		}

	}
	
	/**
	 * Update focus indicator position.
	 * @param focus Focus area.
	 */
	private void updateFocusIndicatorPosition(RectF focus)
	{
		// Converts the area's normalized center to screen pixels through the viewfinder. If there
		// is no viewfinder or the conversion fails, the old position stays.
		if (m_Viewfinder != null) {
			Point position = new Point();
			// convert position from relative to viewfinder
			if (m_Viewfinder.convertFromRelativePreviewPosition(focus.centerX(), focus.centerY(), position, 0))
				this.updateFocusIndicatorPosition(position.x, position.y);
		}
	}
	
	/**
	 * Update focus indicator position.
	 * @param x X coordinate of indicator's center.
	 * @param y Y coordinate of indicator's center.
	 */
	private void updateFocusIndicatorPosition(int x, int y)
	{

		// Before initializeOverride the center is not saved at all. Afterwards every new center
		// immediately moves the container.
		if (m_IndicatorImageView != null) {
			// save focus indicator center
			mFocusIndicatorCenterX = x;
			mFocusIndicatorCenterY = y;			
			UIRotation rotation = this.getUIRotation();
			this.adjustShutterFocusAnimationLocation(rotation);
		}
	}

	/**
	 * When UI rotation needs to be changed.
	 * @param prevRotation Previous rotation.
	 * @param rotation Current rotation.
	 */
	@Override
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation) {
		
		this.onRotation(rotation);
	}

	@Override
	public void enableManualExposureCompensate(){

		// Nothing happens if adjustment is already on. Each refusal below hides the indicator and
		// leaves the flag off.
		synchronized (mLock) {
			if (!adjustExposureCompensationEnabled.getValue()) {
				IImageSettingsController isController = getCameraActivity().getComponentManager().getComponent(IImageSettingsController.class);
				if (isController != null && isController.isAutoExposureLocked.getValue() && !FeatureConfig.canAdjustExposureAfterLock()) {
					LOG.W(TAG, "enableManualExposureCompensate failed. Can't adjust exposure after locked");
					hideFocusIndicator();
				} else if (!getCameraActivity().hasAutoFocus.getValue()) {
					LOG.W(TAG, "enableManualExposureCompensate failed. Does not have auto-focus");
					hideFocusIndicator();
				} else if (getCameraActivity().settingsMenuState.getValue() != UIState.Closed) {
					LOG.W(TAG, "enableManualExposureCompensate failed. SettingsMenu is open");
					hideFocusIndicator();
				} else {
					// Front tap-to-capture refuses adjustment. Raw photo and shopping modes, or a
					// missing capture-mode manager, leave it off without hiding anything.
					CameraSettings cameraSettings = getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS);
					if (cameraSettings != null && cameraSettings.getProperty(CameraSettings.PROPERTY_IS_FRONT_TAP_TO_CAPTURE_ENABLED)) {
						LOG.W(TAG, "enableManualExposureCompensate failed. Tap to capture is enabled");
						hideFocusIndicator();
					}
					else if (m_CaptureModeManager != null && !(m_CaptureModeManager.captureMode.getValue() instanceof RawPhotoCaptureMode)
							&& !(m_CaptureModeManager.captureMode.getValue() instanceof ShoppingCaptureMode)) {
						if (hasMessages(MSG_RESTART_AUTO_FOCUS)) {
							removeMessages(MSG_RESTART_AUTO_FOCUS);
						}
						// Resources must be loaded before the flag goes on, because
						// updateExposureCompensationValue calls the animation drawables directly
						// once adjustment is enabled.
						loadFocusAnimationResourceIfNecessary();
						adjustExposureCompensationEnabled.setValue(mPropertyOwnerKey, true);
						stopAllFocusAnimation();
						if (m_IndicatorImageView != null) {
							updateFocusIndicatorAlpha(255);
						}
						// Each session starts from zero EV, with the sunny icon placed for level
						// 0, roughly mid-bar.
						mCurrentEvString = DEFAULT_EXPOSURE_VALUE;
						mPrevEvValue = 0f;
						mCurrentEvValue = 0f;
						m_CancelFocusAnimation = false;
						mPrevEvLevel = 0;
						mNeedRecoverExposureImageVisibility = false;
						updateSunnyIndicatorPosition(0);
						if (getCameraActivity().hasAutoFocus.getValue())
							hideFocusAndExposureIndicatorDelayed(false);
						else
							forceShowAdjustmentIndicator();
					}
				}
			}
		}
	}

	@Override
	public void disableManualExposureCompensate(){
		synchronized (mLock) {
			// Acts only when adjustment is on. It resets the indicator before the flag drops and
			// clears mHasSendHideMessaage so the next session can cancel auto-hide again.
			if (adjustExposureCompensationEnabled.getValue()) {
				stopAllFocusAnimation();
				hideFocusIndicator();
				updateSunnyIndicatorPosition(0);
				if (m_IndicatorImageView != null) {
					updateFocusIndicatorAlpha(255);
				}
				adjustExposureCompensationEnabled.setValue(mPropertyOwnerKey, false);
				mHasSendHideMessaage = false;
				mPrevEvLevel = 0;
				mNeedRecoverExposureImageVisibility = false;
				if(hasMessages(MSG_RESTART_AUTO_FOCUS))
				{
					removeMessages(MSG_RESTART_AUTO_FOCUS);
				}
			}
		}
	}

	@Override
	public void updateExposureCompensationValue(double distance){

		synchronized (mLock) {
			// Called repeatedly during a swipe with the swipe distance. It does nothing unless
			// adjustment is enabled.
			if (adjustExposureCompensationEnabled.getValue()) {
				if (hasMessages(MSG_RESTART_AUTO_FOCUS)) {
					removeMessages(MSG_RESTART_AUTO_FOCUS);
				}
				showFocusLockToast(false);
				// Keeps showFocusIndicator and startFocusingAnimation from replacing or fading the
				// indicator mid-swipe, until finish or reset clears it.
				m_CancelFocusAnimation = true;
				// If a fade-out is queued or focusing is running, the fade-out is removed.
				// Otherwise the dimming step is removed instead, and the full alpha below undoes
				// any dimming already applied.
				if (hasMessages(MSG_FOCUS_ANIMATION_FADE_OUT) || m_IndicatorState == IndicatorState.Focusing) {
					removeMessages(MSG_FOCUS_ANIMATION_FADE_OUT);
				} else {
					removeMessages(MSG_HIDE_EV_BAR_ANIMATION);
				}
				m_ShutterFocusAnimationDrawable.stop();
				m_ShutterFocusFadeInAnimationDrawable.stop();
				m_ShutterFocusFadeOutAnimationDrawable.stop();
				if (adjustExposureCompensationEnabled.getValue() && m_IndicatorState == IndicatorState.Focused) {
					m_IndicatorImageView.setImageDrawable(m_ShutterFocusedDrawable);
				}

				updateFocusIndicatorAlpha(255);
				showUI(mEvSeekBarContainer, true, false);
				double evLevel = 0;
				IExposureCompensationController exposureController = getExposureBar();
				if (exposureController != null) {
					// The controller maps distance to an EV level. Without a controller the level
					// stays 0, which puts the sunny icon mid-bar and sends no progress.
					evLevel = exposureController.convertSwipeDistanceToEvLevel(distance);
				}
				updateSunnyIndicatorPosition(evLevel);
				if (hasMessages(MSG_RESUME_EV_BAR)) {
					removeMessages(MSG_RESUME_EV_BAR);
				}
				if (exposureController != null) {
					mPrevEvLevel = evLevel;
					exposureController.updateExposureProgress(evLevel);
				}
			}
		}
	}

	@Override
	public void finishAdjustExposureCompensation(){

		synchronized (mLock) {
			if (adjustExposureCompensationEnabled.getValue()) {
				IExposureCompensationController exposureController = getExposureBar();
				if (exposureController != null) {
					// This message is addressed to the exposure controller, not to this component.
					this.sendMessage(exposureController, MSG_HIDE_INDICATOR, 0, 0, null);
				}

				// Queues the fade-out after FOCUS_EXPOSURE_ANIMATION_PERIOD and an auto-focus
				// restart at the last area after 1000, so focus restarts before the fade. Clearing
				// the cancel flag lets later animations run.
				this.sendMessage(this, MSG_FOCUS_ANIMATION_FADE_OUT, 0, 0, null, FOCUS_EXPOSURE_ANIMATION_PERIOD, true);
				m_CancelFocusAnimation = false;
				sendMessage(this, MSG_RESTART_AUTO_FOCUS, 0, 0, null, 1000L, true);
			}
		}
	}

	@Override
	public void resetManualExposureCompensate(){

		synchronized (mLock) {
			// Posts only when adjustment is on. The cancel flag is cleared in every case.
			if (adjustExposureCompensationEnabled.getValue()) {
				IExposureCompensationController exposureController = getExposureBar();
				if (exposureController != null) {
					this.sendMessage(exposureController, MSG_AUTO_FOCUS_FINISH, 0, 0, null);
				}
			}
			m_CancelFocusAnimation = false;
		}
	}

	@Override
	public boolean isAdjustExposurenabled(){
		synchronized (mLock) {
			return adjustExposureCompensationEnabled.getValue();
		}
	}

	/**
	 * Current value minus previous value,
	 * so we can know if adjust direction is increase or decrease.
	 */
	@Override
	public float getEvCompensationChangeValue(){
		synchronized (mLock) {
			// A positive result means the value rose since the previous reading. Enable sets both
			// to zero.
			return mCurrentEvValue-mPrevEvValue;
		}
	}

	@Override
	public RectF getLatestFocusArea(){
		// Undoes the front-camera mirroring so callers get camera-side coordinates. With nothing
		// stored it returns the shared CENTER_RECTF; for the rear camera it returns the
		// m_LastFocusArea object itself.
		return m_LastFocusArea.isEmpty() ? CENTER_RECTF :
				this.getCameraType().isFrontCamera() ? new RectF(
						1 - m_LastFocusArea.right,
						m_LastFocusArea.top,
						1 - m_LastFocusArea.left,
						m_LastFocusArea.bottom) :
						m_LastFocusArea;
	}

	private IExposureCompensationController getExposureBar(){

		// Caches the controller after the first successful lookup. A null result is not cached, so
		// the next call tries again.
		return mExposureController != null ? mExposureController :
			(mExposureController = getCameraThreadComponent(IExposureCompensationController.class));
	}

	private void hideFocusAndExposureIndicatorDelayed(boolean hideImmediately){
		
		// Runs once per adjustment session. It cancels a pending auto-hide so the bar stays while
		// adjusting, and shows the container if the animation resources are not loaded yet.
		if( adjustExposureCompensationEnabled.getValue() &&
				!mHasSendHideMessaage ){									
			if (m_ShutterFocusAnimationDrawable == null) {
				this.showUI(mEvSeekBarContainer, true, false);
			}
			if (hasMessages(MSG_HIDE_INDICATOR)) {
				removeMessages(MSG_HIDE_INDICATOR);
			}
			mHasSendHideMessaage = true;
		}
	}

	private void onRotation(UIRotation rotation){
		// Does nothing before initializeOverride has found the container. Otherwise it places the
		// container, then turns it to the surface angle of the rotation.
		if (mEvSeekBarContainer != null) {
			this.adjustShutterFocusAnimationLocation(rotation);
			mEvSeekBarContainer.setRotation(rotation.getSurfaceDegrees());
		}
	}

	private void adjustShutterFocusAnimationLocation(UIRotation rotation){
		final int screenHeight, screenWidth;
		if (UIRotation.SCREEN_ROTATION.isPortrait()) {
			screenHeight = DisplayDevice.SCREEN_HEIGHT;
			screenWidth = DisplayDevice.SCREEN_WIDTH;
		}else {//screen rotate landscape
			screenHeight = DisplayDevice.SCREEN_WIDTH;
			screenWidth = DisplayDevice.SCREEN_HEIGHT;
		}
    	// Refreshes m_ViewFinderBounds, which both reposition methods read.
    	this.getViewFinderBounds();


    	// The clamping follows the activity's requested orientation. A landscape UI bounds X by
    	// the bar margins; any other orientation bounds Y.
    	if( this.getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
    		this.repositionShowingAreaForLandscapeUI(rotation);
    	}else{
    		this.repositionShowingAreaForPortraitUI(rotation);
    	}
	}

	private boolean checkShutterFocusAnimationLocationAvailiable() {
		// A container at left or top margin 0 outside Touch mode counts as a bad position, and
		// startFocusingAnimation skips drawing. Touch mode always passes.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)  mEvSeekBarContainer.getLayoutParams();
		if ((params.leftMargin > 0 && params.topMargin > 0) || this.getCameraActivity().focusMode.isValueEquals(AutoFocusMode.Touch)) {
			return true;
		} else {
			LOG.W(TAG, "checkShutterFocusAnimationLocationAvailiable: align left or top without touch");
			return false;
		}
	}

	private void forceShowAdjustmentIndicator(){
		int cx, cy;
		// Example: in portrait with SCREEN_HEIGHT 1920 and SCREEN_WIDTH 1080, the center is (960,
		// 540). The indicator is then forced on as Focused without auto-hide.
		if (UIRotation.SCREEN_ROTATION.isPortrait()) {
			cx = DisplayDevice.SCREEN_HEIGHT / 2;
			cy = DisplayDevice.SCREEN_WIDTH / 2;
		} else {
			cx = DisplayDevice.SCREEN_WIDTH / 2;
			cy = DisplayDevice.SCREEN_HEIGHT / 2;
		}
		updateFocusIndicatorPosition(cx,cy);
		showFocusIndicator(true, true, false);
	}

	private void stopAllFocusAnimation(){
		// Each drawable is null until loadFocusAnimationResourceIfNecessary runs, hence the
		// separate checks.
		if (m_ShutterFocusAnimationDrawable != null) {
			m_ShutterFocusAnimationDrawable.stop();
		}
		if (m_ShutterFocusFadeOutAnimationDrawable != null) {
			m_ShutterFocusFadeOutAnimationDrawable.stop();
		}
		if (m_ShutterFocusFadeInAnimationDrawable != null) {
			m_ShutterFocusFadeInAnimationDrawable.stop();
		}
	}

	/**
	 * Load focus animation resource.
	 */
	private void loadFocusAnimationResourceIfNecessary()
	{
		// All drawables load together on first use, keyed on m_FocusedIndicatorDrawable, so a
		// non-null value means every field here is set. The three animations come from the
		// activity's preloader.
		if (m_FocusedIndicatorDrawable == null) {
			m_FocusedIndicatorDrawable = this.getDrawable(R.drawable.camera_shutter_white_08);
			m_ShutterFocusedDrawable = this.getDrawable(R.drawable.camera_shutter_focus_lock);
			m_ShutterFocusAnimationDrawable = (AnimationDrawable)this.getCameraActivity().getPreLoader().takeDrawable(R.drawable.camera_shutter_focus_animation);
			m_ShutterFocusAnimationWidth = m_ShutterFocusAnimationDrawable.getIntrinsicWidth();
			m_ShutterFocusAnimationHeight = m_ShutterFocusAnimationDrawable.getIntrinsicHeight();
			m_ShutterFocusFadeInAnimationDrawable = (AnimationDrawable)this.getCameraActivity().getPreLoader().takeDrawable(R.drawable.camera_shutter_focus_fade_in_animation);
			m_ShutterFocusFadeOutAnimationDrawable = (AnimationDrawable)this.getCameraActivity().getPreLoader().takeDrawable(R.drawable.camera_shutter_focus_fade_out_animation);
			mEvIndicatorImageDrawable = this.getDrawable(R.drawable.camera_icon_btn_sunny);
			mEvIndicatorImageWidth = mEvIndicatorImageDrawable.getIntrinsicWidth();
			mEvIndicatorImageHeight = mEvIndicatorImageDrawable.getIntrinsicHeight();
			mEvTextRect = new Rect();
			m_IndicatorWidth = m_FocusedIndicatorDrawable.getIntrinsicWidth();
			m_IndicatorHeight = m_FocusedIndicatorDrawable.getIntrinsicHeight();
		}
	}

	/**
	 * Get viewfinder position.
	 */
	private void getViewFinderBounds(){
    	if(m_Viewfinder != null){
    		m_ViewFinderBounds = m_Viewfinder.getViewFinderBounds(); 
    	}
    	// Substitutes an empty rect so the reposition math never reads null.
    	if(m_ViewFinderBounds == null){
    		m_ViewFinderBounds = new Rect(0, 0, 0, 0);
    	}
	}

    private void configExposureBarLayout() {

    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEvSeekBarContainer.getLayoutParams();
		// Width is two sunny-icon widths plus the lock width; height is two zoom-icon heights, one
		// sunny height and the bar height. Example: sunny 60 by 60, lock 120, zoom 40, bar 200
		// give 240 by 340.
		mExposureBarContainerWidth = params.width = this.getDrawable(R.drawable.camera_icon_btn_sunny).getIntrinsicWidth()*2 + this.getDrawable(R.drawable.camera_shutter_focus_lock).getIntrinsicWidth();
		mExposureBarContainerHeight = params.height = this.getDrawable(R.drawable.camera_icon_zoom_in_s).getIntrinsicHeight() * 2 + this.getDrawable(R.drawable.camera_icon_btn_sunny).getIntrinsicHeight() + this.getDimension(R.dimen.exposure_bar_bg_height);

    	mEvSeekBarContainer.requestLayout();

    	m_IncreaseExposureImageView = (ImageView) mBaseLayout.findViewById(R.id.increase_exposure_icon);
    	ViewGroup.MarginLayoutParams mgrParams = (ViewGroup.MarginLayoutParams) m_IncreaseExposureImageView.getLayoutParams();
		mgrParams.topMargin = 0;
		// Half the width difference centers the zoom-sized icon in the sunny-wide column: (60 -
		// 40) / 2 = 10.
		mgrParams.rightMargin = (this.getDrawable(R.drawable.camera_icon_btn_sunny).getIntrinsicWidth() - this.getDrawable(R.drawable.camera_icon_zoom_in_s).getIntrinsicWidth())/2;
		m_IncreaseExposureImageView.requestLayout();

    	m_ExposureBarBackgroundImageView = (ImageView) mBaseLayout.findViewById(R.id.exposure_bar_background);
    	ViewGroup.MarginLayoutParams mgrParamsBackground = (ViewGroup.MarginLayoutParams) m_ExposureBarBackgroundImageView.getLayoutParams();
		// The bar starts below the top icon plus half a sunny icon: 40 + 30 = 70 in the example.
		mgrParamsBackground.topMargin = this.getDrawable(R.drawable.camera_icon_zoom_in_s).getIntrinsicHeight() + this.getDrawable(R.drawable.camera_icon_btn_sunny).getIntrinsicHeight()/2;
		mgrParamsBackground.rightMargin = (this.getDrawable(R.drawable.camera_icon_btn_sunny).getIntrinsicWidth() - this.getDimension(R.dimen.exposure_bar_bg_width))/2;
		m_ExposureBarBackgroundImageView.requestLayout();

    	m_SunnyIndicatorImageView = (ImageView) mBaseLayout.findViewById(R.id.exposure_bar_sunny_icon);
    	ViewGroup.MarginLayoutParams mgrParamsSunny = (ViewGroup.MarginLayoutParams) m_SunnyIndicatorImageView.getLayoutParams();
		// The sunny icon starts at the bar's middle: 70 + 100 = 170 in the example.
		// updateSunnyIndicatorPosition later moves it.
		mgrParamsSunny.topMargin = this.getDrawable(R.drawable.camera_icon_zoom_in_s).getIntrinsicHeight() + this.getDrawable(R.drawable.camera_icon_btn_sunny).getIntrinsicHeight()/2 + this.getDimension(R.dimen.exposure_bar_bg_height)/2;
		m_SunnyIndicatorImageView.requestLayout();

		m_DecreaseExposureImageView = (ImageView) mBaseLayout.findViewById(R.id.decrease_exposure_icon);
		ViewGroup.MarginLayoutParams mgrParamsDecrease = (ViewGroup.MarginLayoutParams) m_DecreaseExposureImageView.getLayoutParams();
		// The bottom icon sits below the top icon, the sunny icon and the whole bar: 40 + 60 + 200
		// = 300.
		mgrParamsDecrease.topMargin = this.getDrawable(R.drawable.camera_icon_zoom_in_s).getIntrinsicHeight() + this.getDrawable(R.drawable.camera_icon_btn_sunny).getIntrinsicHeight()+ this.getDimension(R.dimen.exposure_bar_bg_height);
		mgrParamsDecrease.rightMargin = (this.getDrawable(R.drawable.camera_icon_btn_sunny).getIntrinsicWidth() - this.getDrawable(R.drawable.camera_icon_zoom_in_s).getIntrinsicWidth())/2;
		m_DecreaseExposureImageView.requestLayout();
		
		// Kept for updateSunnyIndicatorPosition, which converts EV levels into offsets along the
		// bar.
		mExposureBarHeight = this.getDimension(R.dimen.exposure_bar_bg_height);
		mExposureBarZoomIconHeight = this.getDrawable(R.drawable.camera_icon_zoom_in_s).getIntrinsicHeight();
		
		ViewGroup.MarginLayoutParams mgrParamsContainer = (ViewGroup.MarginLayoutParams) mEvSeekBarContainer.getLayoutParams();		
	}
	
    private void updateSunnyIndicatorPosition(double evLevel){

    	if(mBaseLayout != null){
    		// The defaults describe a -12 to 12 span of 24 levels and apply only without a
    		// controller. evLevelMax receives the minimum level and marks the bottom of the bar.
    		int evLevelMax = -12;
    		int evLevelMin = 12;
    		int evLevelRange = evLevelMin - evLevelMax;
    		IExposureCompensationController exposureController = getExposureBar();

			if (exposureController != null) {
				evLevelMax = exposureController.getMinExposureCompensationLevel();
				evLevelMin = exposureController.getMaxExposureCompensationLevel();
				evLevelRange = exposureController.getExposureCompensationLevels();
			}

    		// Adding 50 and dividing by 100 adds 0.5 before truncation. Example with bar height
    		// 200 and span -12 to 12: level 0 gives height 100, then 100.5, then position (int)
    		// 99.5 = 99. Level 12 gives (int) -0.5 = 0.
    		double height = mExposureBarHeight*(evLevel-evLevelMax)/evLevelRange;

    		height = (height*100 + 50)/100;

    		int position = (int) (mExposureBarHeight - height);
    		// Clamping keeps the icon on the bar even for levels outside the reported range.
    		if(position < 0) {
				position = 0;
			};
    		if(position > mExposureBarHeight) {
				position = mExposureBarHeight;
			};
        	ImageView imageView = (ImageView) mBaseLayout.findViewById(R.id.exposure_bar_sunny_icon);
        	ViewGroup.MarginLayoutParams mgrParamsBackground = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
    		// The offset is measured below the top zoom icon, so position 0 is the top of the bar.
    		mgrParamsBackground.topMargin = mExposureBarZoomIconHeight + position ;
    		imageView.requestLayout();
    	}
    }

    private void updateFocusIndicatorAlpha(int alpha){
    	// Needs the views from initializeOverride and a nine-patch bar background, as the cast
    	// requires. Alpha ranges from 0 to 255.
    	m_IndicatorImageView.setImageAlpha(alpha);
    	m_IncreaseExposureImageView.setImageAlpha(alpha);
    	m_SunnyIndicatorImageView.setImageAlpha(alpha);
    	NinePatchDrawable drawable = (NinePatchDrawable) m_ExposureBarBackgroundImageView.getBackground();
    	drawable.setAlpha(alpha);
    	m_DecreaseExposureImageView.setImageAlpha(alpha);
    }

	private int getCaptureBarMargin() {
		int captureBarArea = 0;
		int buttonLMargin, lMargin, buttonLWidth;

		if (m_CaptureModeManager == null)
			return captureBarArea;

		// Example: screen width 1080 minus (text 40 + margin 20 + 2 × spacing 10 + button 200)
		// gives 800, which is then cached. Without a capture-mode manager it returns 0 and caches
		// nothing.
		if (m_CaptureBarMargin != 0) {
			captureBarArea = m_CaptureBarMargin;
		}else{
			HTCCamera cameraActivity = this.getCameraActivity();
			Drawable buttonLDrawable = cameraActivity.getResources().getDrawable(
					R.drawable.camera_btn_base_l);
			buttonLMargin = this.getDimension(R.dimen.margin_m);
			lMargin = this.getDimension(R.dimen.spacing);
			buttonLWidth = buttonLDrawable.getIntrinsicWidth();
			captureBarArea = DisplayDevice.SCREEN_WIDTH
					- (m_CaptureModeManager.getMaxCaptureModeNameTextHeight()
					+ buttonLMargin + lMargin * 2 + buttonLWidth);
			m_CaptureBarMargin = captureBarArea;
		}

		return captureBarArea;
	}

	private int getMainBarMargin() {
		int mainBarArea = 0;
		int mainBarBtnWidth, mainBarBtnMargin;
		// Example: button width 100 plus 2 × margin 8 gives 116, cached for later calls.
		if (m_MainBarMargin != 0) {
			mainBarArea = m_MainBarMargin;
		}else{
			HTCCamera cameraActivity = this.getCameraActivity();
			Drawable mainBtnDrawable = cameraActivity.getResources().getDrawable(
					R.drawable.camera_icon_btn_menu);
			mainBarBtnMargin = this.getDimension(R.dimen.margin_xs);
			mainBarBtnWidth = mainBtnDrawable.getIntrinsicWidth();
			mainBarArea = mainBarBtnWidth + mainBarBtnMargin * 2;
			m_MainBarMargin = mainBarArea;
		}

		return mainBarArea;
	}

    private void repositionShowingAreaForLandscapeUI(UIRotation rotation){
		//screen is not allow blind area.
    	int startXPosition =mFocusIndicatorCenterX-mExposureBarContainerWidth/2 ;
    	// Starts with the container centered on the focus point. Example: center (500, 400) with a
    	// 240 by 340 container gives (380, 230).
    	int startYPosition =mFocusIndicatorCenterY-mExposureBarContainerHeight/2 ;

		// X is bounded by the viewfinder, narrowed to at least the main bar's width and at most
		// the capture-bar limit.
		int minPositionX = m_ViewFinderBounds.left;
		int maxPositionX = m_ViewFinderBounds.right;

		if (minPositionX < getMainBarMargin()) {
			minPositionX = getMainBarMargin();
		}

		if (maxPositionX > getCaptureBarMargin()) {
			maxPositionX = getCaptureBarMargin();
		}

    	// Each rotation has its own bounds. Portrait and InversePortrait subtract the container
    	// width from the bottom, and the Landscape cases let the container pass an X edge by one
    	// sunny-icon width.
    	switch (rotation) {
	    	case Portrait: {
	    		if (startXPosition < minPositionX) {
					startXPosition = minPositionX;
				}
	    		else if (startXPosition > maxPositionX-mExposureBarContainerWidth ) {
					startXPosition = maxPositionX-mExposureBarContainerWidth;
				}
	    		
	    		if (startYPosition < m_ViewFinderBounds.top + mEvIndicatorImageWidth/2 ) {
					startYPosition = m_ViewFinderBounds.top + mEvIndicatorImageWidth/2;
				}
	    		else if (startYPosition > m_ViewFinderBounds.bottom - mExposureBarContainerWidth ) {
					startYPosition = m_ViewFinderBounds.bottom - mExposureBarContainerWidth;
				}
	    		break;
			 	}
	    	case Landscape: {
	    		if (startXPosition < minPositionX - mEvIndicatorImageWidth) {
					startXPosition = minPositionX - mEvIndicatorImageWidth;
				}
	    		else if (startXPosition > maxPositionX-mExposureBarContainerWidth ) {
					startXPosition = maxPositionX-mExposureBarContainerWidth;
				}
	    		
	    		if (startYPosition < m_ViewFinderBounds.top ) {
					startYPosition = m_ViewFinderBounds.top;
				}
	    		else if (startYPosition > m_ViewFinderBounds.bottom - mExposureBarContainerHeight ) {
					startYPosition = m_ViewFinderBounds.bottom - mExposureBarContainerHeight;
				}
	    		break;
			 	}
	    	case InversePortrait: {
	    		if (startXPosition < minPositionX) {
					startXPosition = minPositionX;
				}
	    		else if (startXPosition > maxPositionX - mExposureBarContainerWidth) {
					startXPosition = maxPositionX - mExposureBarContainerWidth;
				}
	    		
	    		if (startYPosition < m_ViewFinderBounds.top + 0) {
					startYPosition = m_ViewFinderBounds.top + 0;
				}
	    		else if (startYPosition > m_ViewFinderBounds.bottom - mExposureBarContainerWidth ) {
					startYPosition = m_ViewFinderBounds.bottom - mExposureBarContainerWidth;
				}
	    		break;
			 	}
	    	case InverseLandscape: {
	    		if (startXPosition < minPositionX) {
					startXPosition = minPositionX;
				}
	    		else if (startXPosition > maxPositionX - mExposureBarContainerWidth + mEvIndicatorImageWidth) {
					startXPosition = maxPositionX - mExposureBarContainerWidth+mEvIndicatorImageWidth;
				}
	    		
	    		if (startYPosition < m_ViewFinderBounds.top ) {
					startYPosition = m_ViewFinderBounds.top;
				}
	    		else if (startYPosition > m_ViewFinderBounds.bottom - mExposureBarContainerHeight ) {
					startYPosition = m_ViewFinderBounds.bottom - mExposureBarContainerHeight;
				}
	    		break;
			 	}
			}

    	// Only the left and top margins position the container. Right and bottom are zeroed.
    	ViewUtil.setMargin(mEvSeekBarContainer, startXPosition, startYPosition, 0, 0);
    }
    
    private void repositionShowingAreaForPortraitUI(UIRotation rotation){
		//screen is not allow blind area.
    	int startXPosition =mFocusIndicatorCenterX-mExposureBarContainerWidth/2 ;
    	int startYPosition =mFocusIndicatorCenterY-mExposureBarContainerHeight/2 ;

		// In a portrait UI the bar margins bound Y instead of X, and the viewfinder's left and
		// right bound X.
		int minPositionX = m_ViewFinderBounds.top;
		int maxPositionX = m_ViewFinderBounds.bottom;

		if (minPositionX < getMainBarMargin()) {
			minPositionX = getMainBarMargin();
		}

		if (maxPositionX > getCaptureBarMargin()) {
			maxPositionX = getCaptureBarMargin();
		}

    	// This mirrors the landscape version with the axes swapped; InverseLandscape and Landscape
    	// again allow one sunny-icon width past an edge.
    	switch (rotation) {
	    	case Portrait: {
	    		if (startYPosition < minPositionX) {
					startYPosition = minPositionX;
				}
	    		else if (startYPosition > maxPositionX - mExposureBarContainerHeight ) {
					startYPosition = maxPositionX - mExposureBarContainerHeight;
				}
	    		
	    		if (startXPosition < m_ViewFinderBounds.left ) {
					startXPosition = m_ViewFinderBounds.left;
				}
	    		else if (startXPosition > m_ViewFinderBounds.right - mExposureBarContainerWidth - mEvIndicatorImageWidth/2 ) {
					startXPosition = m_ViewFinderBounds.right - mExposureBarContainerWidth - mEvIndicatorImageWidth/2;
				}
	    		break;
			 	}
	    	case InverseLandscape: {
	    		if (startYPosition < minPositionX) {
					startYPosition = minPositionX;
				}
	    		else if (startYPosition > maxPositionX - mExposureBarContainerWidth + mEvIndicatorImageWidth) {
					startYPosition = maxPositionX - mExposureBarContainerWidth+mEvIndicatorImageWidth;
				}
	    		
	    		if (startXPosition < m_ViewFinderBounds.left ) {
					startXPosition = m_ViewFinderBounds.left;
				}
	    		else if (startXPosition > m_ViewFinderBounds.right - mExposureBarContainerHeight ) {
					startXPosition = m_ViewFinderBounds.right - mExposureBarContainerHeight;
				}
	    		break;
			 	}
	    	case Landscape: {
	    		if (startYPosition < minPositionX - mEvIndicatorImageWidth) {
					startYPosition = minPositionX - mEvIndicatorImageWidth;
				}
	    		else if (startYPosition > maxPositionX-mExposureBarContainerWidth ) {
					startYPosition = maxPositionX-mExposureBarContainerWidth;
				}
	    		
	    		if (startXPosition < m_ViewFinderBounds.left ) {
					startXPosition = m_ViewFinderBounds.left;
				}
	    		else if (startXPosition > m_ViewFinderBounds.right - mExposureBarContainerHeight ) {
					startXPosition = m_ViewFinderBounds.right - mExposureBarContainerHeight;
				}
	    		break;
			 	}
	    	case InversePortrait: {
	    		if (startYPosition < minPositionX) {
					startYPosition = minPositionX;
				}
	    		else if (startYPosition > maxPositionX - mExposureBarContainerHeight) {
					startYPosition = maxPositionX - mExposureBarContainerHeight;
				}
	    		
	    		if (startXPosition < m_ViewFinderBounds.left + 0) {
					startXPosition = m_ViewFinderBounds.left + 0;
				}
	    		else if (startXPosition > m_ViewFinderBounds.right - mExposureBarContainerWidth ) {
					startXPosition = m_ViewFinderBounds.right - mExposureBarContainerWidth;
				}
	    		break;
			 	}
		}

    	ViewUtil.setMargin(mEvSeekBarContainer, startXPosition, startYPosition, 0, 0);
    }

	/**
	 * Called when auto-focus starts.
	 */
	@Override
	public void autoFocusStarted(final AutoFocusEventArgs e)
	{
		// A null event comes from the AF-moving path. Outside Face mode it re-places the indicator
		// at the last area and animates, without touching the skip window or mIsAutoFocusInitDone.
		if (e == null) {
			LOG.V(TAG, "autoFocusStarted: e is null");
			if (getCameraActivity().focusMode.getValue() == AutoFocusMode.Face) {
				LOG.V(TAG, "skip auto focus when focusMode is Face");
			} else {
				updateFocusIndicatorPosition((m_LastFocusArea.isEmpty() ? CENTER_RECTF : m_LastFocusArea));
				startFocusingAnimation(null);
			}
		} else {
			LOG.V(TAG, "autoFocusStarted:" + e.focusMode + ",Skip:" + m_SkipNextIndicator);

			// During a skip window only AF-moving events are dropped; other modes still go
			// through. Outside a window the event is handled and a new 1000 window opens.
			if (m_SkipNextIndicator) { // Skip AF moving indicator.
				if (e.focusMode != AutoFocusMode.FocusMoving) {
					onAutoFocusStarting(e);
				}
			} else {
				onAutoFocusStarting(e);
				m_SkipNextIndicator = true; // Skip next AF started message. 
				sendMessage(this, MSG_ENABLE_MSG_AUTO_FOCUS, 1000L, true);
			}

			// A new start cancels any delayed finish still queued from the previous focus.
			removeMessages(MSG_AUTO_FOCUS_FINISH);
			mIsAutoFocusInitDone = true;
		}
	}

	/**
	 * Called when auto-focus finishes.
	 */
	@Override
	public void autoFocusFinished(final AutoFocusEventArgs e)
	{
		// With no event, or a BeforeCapture finish, the result is whether the indicator is already
		// Focused, applied at once. Any other finish is delivered 200 later through
		// MSG_AUTO_FOCUS_FINISH, where a new start can still cancel it.
		if ( (e == null) || (e.focusMode == AutoFocusMode.BeforeCapture)) {
			boolean isSuccessful = m_IndicatorState == IndicatorState.Focused;
			this.removeMessages(MSG_AUTO_FOCUS_FINISH);
			onAutoFocusFinished(isSuccessful, true);
		} else {
			sendMessage(this, MSG_AUTO_FOCUS_FINISH, 0, 0, Boolean.valueOf(e.isSuccessful), 200L, true);
		}
	}

	private void setEvSeekBarContainerVisible() {
		// Matches the Invisible branch of showFocusIndicator, but reads the adjustment flag
		// through isAdjustExposurenabled under mLock.
		if (m_CaptureModeManager != null && (m_CaptureModeManager.captureMode.getValue() instanceof RawPhotoCaptureMode)) {
			stopAllFocusAnimation();
			if (m_IndicatorImageView != null) {
				updateFocusIndicatorAlpha(255);
			}
			this.showUI(mEvSeekBarContainer, true, false);
			this.showUI(m_IncreaseExposureImageView, false, false);
			this.showUI(m_ExposureBarBackgroundImageView, false, false);
			this.showUI(m_SunnyIndicatorImageView, false, false);
			this.showUI(m_DecreaseExposureImageView, false, false);
		} else {
			stopAllFocusAnimation();
			if (m_IndicatorImageView != null) {
				updateFocusIndicatorAlpha(255);
			}
			this.showUI(mEvSeekBarContainer, true, false);
			if (isAdjustExposurenabled()) {
				this.showUI(m_IncreaseExposureImageView, true, false);
				this.showUI(m_ExposureBarBackgroundImageView, true, false);
				this.showUI(m_SunnyIndicatorImageView, true, false);
				this.showUI(m_DecreaseExposureImageView, true, false);
			}else{
				this.showUI(m_IncreaseExposureImageView, false, false);
				this.showUI(m_ExposureBarBackgroundImageView, false, false);
				this.showUI(m_SunnyIndicatorImageView, false, false);
				this.showUI(m_DecreaseExposureImageView, false, false);
			}
		}
	}

	@Override
	public void onAutoFocusMovingAPI2() {
		// On the dependency thread it reacts at once. From any other thread it posts
		// MSG_AUTO_FOCUS_MOVING so that handleMessage does the same work, which hideFocusIndicator
		// can cancel before it runs.
		if (this.isDependencyThread()) {
			LOG.V(TAG, "onAutoFocusMovingAPI2 - Invoke auto focus directly.");
			if (this.canShowFocusIndicator()) {
				LOG.V(TAG, "onAutoFocusMovingAPI2() - auto focus started.");
				autoFocusStarted(null);
			}
		} else {
			LOG.V(TAG, "onAutoFocusMovingAPI2 - Send msg MSG_AUTO_FOCUS_MOVING.");
			sendMessage(this, MSG_AUTO_FOCUS_MOVING);
		}
	}
}
