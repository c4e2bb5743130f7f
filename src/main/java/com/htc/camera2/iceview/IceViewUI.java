/*
 * Shows a centered quick-tip popup warning that the lens is blocked when a cover-closed broadcast
 * reports a closed non-flip cover while the capture mode passes Util.isFrontCameraMode. The tip is
 * hidden when the cover opens, when the activity pauses, or when the touch-on-screen property
 * changes. The broadcast receiver is registered on initialization and on resume, and unregistered
 * on pause and on deinitialization. mIceViewCovered keeps the last reported cover state so that a
 * capture mode change can show the tip again. The popup is created lazily, turned to match the UI
 * rotation before it is shown, and dropped when hidden.
 */
package com.htc.camera2.iceview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.widget.PopupWindow;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;
import com.htc.camera2.Util;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureModeChangeEventArgs;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;

/** IceView UI */
final class IceViewUI extends CameraComponent
{
	
	/**
	 * Initializes new IceViewUI instance
	 * @param camera HTCCamera instance
	 */
	IceViewUI(HTCCamera camera)
	{
		super("IceView UI",
			true,
			 camera);
	}
	
	
	// Private fields
	private ICaptureModeManager mCaptureModeManager;
	/**
	 * Keeps register and unregister calls paired, because Context.unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean mIntentReceiverRegisterred = false;
	private boolean mIsConfigUI = false;
	/**
	 * Last cover state taken from the broadcast; the capture-mode handler reads it to decide
	 * whether to show the tip again.
	 */
	private boolean mIceViewCovered = false;

	/**
	 * Null whenever the tip is hidden, because showCoverClosedUI(false) clears it; it is non-null
	 * but not showing only when it was created and the show step was then skipped.
	 */
	private QuickTipPopup mCoverClosedTips;
	/**
	 * Guards creating, showing and clearing mCoverClosedTips; mRotateLock guards only the
	 * orientation call.
	 */
	private Object mLock = new Object();
	private Object mRotateLock = new Object();
	// Receives cover state changes; only non-flip covers are handled
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
			// A missing extra defaults to true, so a broadcast without it counts as a flip cover
			// and is ignored.
			boolean isFlipCase = intent.getBooleanExtra("north", true);
			// A missing extra defaults to false, so such a broadcast hides the tip.
			boolean isCoverClosed = intent.getBooleanExtra("state", false);
			if (!isFlipCase) {
				if (isCoverClosed) {
					mIceViewCovered = true;
					showCoverClosedUI(true);
				} else {
					mIceViewCovered = false;
					showCoverClosedUI(false);
				}
			}
		}
	};
	
	
	/**
	 * The receiver is registered here and again on resume; the mIntentReceiverRegisterred guard
	 * makes the second call do nothing.
	 */
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// get camera activity
		HTCCamera cameraActivity = this.getCameraActivity();
		
		// get capture mode manager
		mCaptureModeManager = cameraActivity.getComponentManager().getComponent(ICaptureModeManager.class);
		
		// register intent receiver
		this.registerIntentReceiver();
		
		// handle events.
		cameraActivity.addEventHandler(HTCCamera.EVENT_RESUMING, new EventHandler<EventArgs>() {
			
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) 
			{
				registerIntentReceiver();
			}
		});
		cameraActivity.addEventHandler(HTCCamera.EVENT_PAUSING, new EventHandler<EventArgs>() {
			
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) 
			{
				unregisterIntentReceiver();
			}
		});
		
		// Only a change to paused hides the tip; a change back to not paused does nothing.
		cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>() {

			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) 
			{
				if(e.newValue){
					showCoverClosedUI(false);
				}
			}
		});
		// Any change of this property hides the tip, whichever way the value goes.
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_TOUCH_ON_SCREEN,new com.htc.camera2.base.PropertyChangedCallback<Boolean>(){

			@Override
			public void onPropertyChanged(Object object,
					PropertyKey<Boolean> propertyKey,
					PropertyChangeEventArgs<Boolean> e)
			{
				showCoverClosedUI(false);
			}
			
		});
		// With no capture mode manager, the tip is never shown again on a mode change.
		if(mCaptureModeManager != null){
			mCaptureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGED, new EventHandler<CaptureModeChangeEventArgs>() {

				@Override
				public void onEventReceived(Object sender, EventKey<CaptureModeChangeEventArgs> key, CaptureModeChangeEventArgs e) 
				{
					// showCoverClosedUI checks the new mode itself, so a switch to a mode that
					// fails the front-camera check leaves the tip unshown, and a tip already
					// showing is left as it is.
					if(mIceViewCovered){
						showCoverClosedUI(true);
					}
				}
			});
		}
	}
	
	
	/**
	 * The receiver is unregistered before the base class tears the component down.
	 */
	@Override
	protected void deinitializeOverride() 
	{
		// unregister intent receiver
		this.unregisterIntentReceiver();
				
		// call super
		super.deinitializeOverride();
	}
	

	@Override
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation) 
	{
		UIRotation newRotate;

		// Only a tip that exists but is not showing is turned here; a visible tip keeps the
		// orientation it had when shown. For example, landscape with deviceOrientation 90 maps to
		// InverseLandscape, which rotationChanged turns into orientation 2.
		if(mCoverClosedTips != null &&  !mCoverClosedTips.isShowing())
		{
			if (rotation.isLandscape()) {
				if (rotation.deviceOrientation == 90) {
					newRotate = UIRotation.InverseLandscape;
				} else {
					newRotate = UIRotation.Landscape;
				}
			} else {
				if (rotation.deviceOrientation == 0) {
					newRotate = UIRotation.Portrait;
				} else {
					newRotate = UIRotation.InversePortrait;
				}
			}
			this.rotationChanged(newRotate, mCoverClosedTips);
		}
	}

	// Show or hide the "cover closed" tip
	private void showCoverClosedUI(boolean bShowUI){
		synchronized (mLock) 
		{
			HTCCamera cameraActivity = this.getCameraActivity();
			if (bShowUI) {
				// The popup is created even when the mode check below fails, and it then stays
				// hidden until a hide call clears it.
				if (mCoverClosedTips == null) {
					mCoverClosedTips = new QuickTipPopup(cameraActivity);
				
					mCoverClosedTips.setText(cameraActivity.getString(R.string.lens_blocked_by_ice_view_warning));
					mCoverClosedTips.setImage(cameraActivity.getResources().getDrawable(
							R.drawable.iv_tips_open_case));
					mCoverClosedTips.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
						}
					});		
					

				}
	        	ICaptureModeManager captureModeManager = this.getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
				// The tip is shown only if it is not already showing, a capture mode manager
				// exists, and the current mode passes Util.isFrontCameraMode.
				if (mCoverClosedTips != null && !mCoverClosedTips.isShowing() && captureModeManager != null && Util.isFrontCameraMode(captureModeManager.captureMode.getValue())) {
					try {
						// The orientation is set before showAtLocation, using the same rotation
						// mapping as onUIRotationChanged.
						UIRotation uiRotation = getUIRotation();
						if (uiRotation.isLandscape()) {
							if (uiRotation.deviceOrientation == 90) {
								rotationChanged(UIRotation.InverseLandscape, mCoverClosedTips);
							} else {
								rotationChanged(UIRotation.Landscape, mCoverClosedTips);
							}
						} else {
							if (uiRotation.deviceOrientation == 0) {
								rotationChanged(UIRotation.Portrait, mCoverClosedTips);
							} else {
								rotationChanged(UIRotation.InversePortrait, mCoverClosedTips);
							}
						}
						// The tip is centered in the capture UI container with no offset.
						mCoverClosedTips.showAtLocation(cameraActivity.getCaptureUiContainer(), Gravity.CENTER, 0, 0);
					} catch (Exception e) {
					}
				}
			} else {
				if (mCoverClosedTips != null && mCoverClosedTips.isShowing()) {
					 mCoverClosedTips.dismiss();
				}
				// The field is cleared even when the tip was not showing, so the next show builds
				// a fresh popup.
				mCoverClosedTips = null;
			}
		}
	}
	
	// register intent receiver
	private void registerIntentReceiver()
	{
		if (!mIntentReceiverRegisterred) {
			IntentFilter filter = new IntentFilter();
			// The filter holds only this action, so onReceive never reads the action string.
			filter.addAction("com.htc.cover.closed");
			this.getCameraActivity().registerReceiver(mIntentReceiver, filter);
			mIntentReceiverRegisterred = true;
		}
	}
	
	// unregister intent receiver
	private void unregisterIntentReceiver()
	{
		if (mIntentReceiverRegisterred) {
			this.getCameraActivity().unregisterReceiver(mIntentReceiver);
			mIntentReceiverRegisterred = false;
		}
	}
	
	/**
	 * Maps InversePortrait to 3, InverseLandscape to 2, Portrait to 1, and Landscape or any other
	 * value to 0, then passes the number to the popup.
	 */
	private void rotationChanged(UIRotation rotation, QuickTipPopup quicktips)
	{
		byte rotateOrientation = 0;
		switch(rotation)
		{
		case InversePortrait:
			rotateOrientation = 3;
			break;
		case InverseLandscape:
			rotateOrientation = 2;
			break;
		case Landscape:
			rotateOrientation = 0;
			break;
		case Portrait:
			rotateOrientation = 1;
			break;
		default:
			rotateOrientation = 0;
			break;
		}

		// showCoverClosedUI calls this while holding mLock, so the locks are always taken in the
		// order mLock, then mRotateLock.
		synchronized (mRotateLock) {
			quicktips.setOrientation(rotateOrientation);
		}
	}
}
