/*
 * Shows a rotating lens-blocked toast while the camera thread reports the dual lens as
 * hand-covered, and lets other code show the same toast through showToast. Hand-cover changes
 * arrive as BLOCK and UNBLOCK messages, and timed close messages enforce a 500 ms minimum and
 * usually a 5 s maximum display. The state shared between these paths is the blocked flag, the
 * showing flag and the single open toast handle. showLensBlockUI suppresses the toast while
 * capture UI is closed, in video mode, or while manual capture, panorama, panorama plus or split
 * capture is active. hideLensBlockUI only acts for the caller holding the current toast handle.
 */
package com.htc.camera2.duallens;

import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.component.Component;
import com.htc.camera2.manualcapture.IManualCaptureController;
import com.htc.camera2.panorama.IPanoramaController;
import com.htc.camera2.panorama.IPanoramaPlusController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.splitcapture.ISplitPhotoController;

/**
 * The class to show dual-lens UI.
 */
public class DualLensUI extends CameraComponent implements com.htc.camera2.ui.IHandCoveredToast {

// Private Members

	private ImageView m_IconImageView;
	/**
	 * Last hand-cover state received by message, kept even while the toast is hidden so it can be
	 * shown again when capture UI reopens or a special mode ends.
	 */
	boolean m_IsBlocked;
	private boolean m_IsSetupUI;
	/**
	 * True from the moment showLensBlockUI passes its checks until hideLensBlockUI succeeds;
	 * guards against showing twice and gates the rotation handlers.
	 */
	boolean m_IsShowingDualLensUI;
	RotateRelativeLayout m_LensBlockToastContainer;
	private IManualCaptureController m_ManualCaptureController;
	private IPanoramaController m_PanoramaController;
	private IPanoramaPlusController m_PanoramaPlusController;
	/**
	 * Non-null while a showToast caller owns the toast; while set, hideLensBlockUI(null) from
	 * messages and callbacks does nothing.
	 */
	CloseableHandle m_ShowToastHandle;
	private ISplitPhotoController m_SplitPhotoController;
	private TextView m_textView;

// Private Constants
	
	private final int SHOW_TOAST_DELAY = 0;
	/**
	 * Passed as the send delay of MSG_CLOSE_TOAST_EARLY, so an unblock arriving sooner waits for
	 * it.
	 */
	private final int SHOW_TOAST_DURATION_MIN = 500; // 0.5 sec minimum duration
	/**
	 * Delay of MSG_CLOSE_TOAST_LATE, which hides the toast even if the lens is still covered.
	 */
	private final int SHOW_TOAST_DURATION_MAX = 5000; // 5 sec max duration

// Constructor

	/**
	 * Initializes a new instance of DualLensUI class.
	 * @param cameraActivity The parent camera.
	 */
	protected DualLensUI(HTCCamera cameraActivity) {
		super("Dual-lens block UI", true, cameraActivity);
		this.setBaseLayoutId(2131689695);
	}

	@Override
	protected void handleMessage(Message message) {
		switch (message.what) {
		case MSG_BLOCK_LENS: // block lens
			m_IsBlocked = true;
			showLensBlockUI(false);
			break;
		case MSG_UNBLOCK_LENS: // unblock lens
			m_IsBlocked = false;

			// Hide now unless the minimum-duration close is still pending
			if (!hasMessages(MSG_CLOSE_TOAST_EARLY))
			{
				hideLensBlockUI(null);
			}
			break;
		// Example: block at 0 ms, unblock at 200 ms, so the early close is still pending and
		// nothing hides; at 500 ms this case sees m_IsBlocked false and hides. An unblock at 800
		// ms hides immediately instead.
		case MSG_CLOSE_TOAST_EARLY: // Minimum duration passed, close toast if lens is no longer blocked
			if (!m_IsBlocked) {
				hideLensBlockUI(null);
			}
			break;
		// Unlike the early close this ignores m_IsBlocked; m_IsBlocked stays true, so a later
		// capture-UI reopen or mode change can show the toast again.
		case MSG_CLOSE_TOAST_LATE: // close toast
			hideLensBlockUI(null);
			break;
		default:
			super.handleMessage(message);
			break;
		}	
	}
	
	protected void initializeOverride() {
		super.initializeOverride();
		final CameraThread cameraThread = getCameraThread();
		final HTCCamera cameraActivity = this.getCameraActivity();

		// Monitor hand covering on camera thread
		cameraThread.invokeAsync(new Runnable() {
			@Override
			public void run() {
				// Registered on the camera thread, where the property lives; the changes are
				// forwarded as messages so the UI work runs in handleMessage.
				cameraThread.isDualLensHandCovered.addChangedCallback(new PropertyChangedCallback<Boolean>() {
					@Override
					public void onPropertyChanged(Property<Boolean> propertyId, PropertyChangedEventArgs<Boolean> args) {
						if (args.newValue) // block lens
							sendMessage(DualLensUI.this, MSG_BLOCK_LENS, 0, 0, null, 0, true);
						else
							sendMessage(DualLensUI.this, MSG_UNBLOCK_LENS, 0, 0, null, 0, true);
					}
				});

				// Covers a lens already covered before the callback was added, which would
				// otherwise produce no change event.
				if (cameraThread.isDualLensHandCovered.getValue()) {
					sendMessage(DualLensUI.this, MSG_BLOCK_LENS, 0, 0, null, 0, true);
				}
			}
		});
		cameraActivity.addPropertyChangedCallback (HTCCamera.PROPERTY_IS_CAMERA_OPEN, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
			@Override public void onPropertyChanged(Object source, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
				// On camera close, pending block, unblock and close messages are dropped so none
				// of them acts on the next open.
				if (!e.newValue)
				{
					hideLensBlockUI(null);
					m_IsBlocked = false;
					removeMessages(MSG_BLOCK_LENS);
					removeMessages(MSG_UNBLOCK_LENS);
					removeMessages(MSG_CLOSE_TOAST_EARLY);
					removeMessages(MSG_CLOSE_TOAST_LATE);
				}
			}
		});
		// Reopening capture UI re-shows the toast only if the lens is still covered; closing it
		// hides the toast.
		cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Property<Boolean> propertyId, PropertyChangedEventArgs<Boolean> args) {
				if (args.newValue) {
					if (m_IsBlocked) {
						showLensBlockUI(false);
					}
				} else {
					hideLensBlockUI(null);
				}
			}
		});
		
		cameraActivity. cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>() { 
			@Override public void onPropertyChanged(Property<CameraMode> property,
					PropertyChangedEventArgs<CameraMode> e) {	
				// Entering video mode also clears m_IsBlocked, so leaving video does not bring the
				// toast back until a new BLOCK message arrives.
				if (e.newValue==CameraMode.Video){
					hideLensBlockUI(null);
					m_IsBlocked = false;
				}
			}
		});
		
		// Each of the four controllers is handled once in onMonitoredComponentAdded, which then
		// stops monitoring that type.
		this.startMonitoringComponent(IManualCaptureController.class);
		this.startMonitoringComponent(IPanoramaController.class);
		this.startMonitoringComponent(IPanoramaPlusController.class);
		this.startMonitoringComponent(ISplitPhotoController.class);
		this.setupUI();
	}

	/**
	 * While a fake rotation runs, the showing toast is pinned to the old rotation; on exit it is
	 * re-laid out as a normal rotation change.
	 */
	@Override protected void onEnteringFakeUIRotation(UIRotation fromRotation, UIRotation toRotation) {
		if (this.m_IsShowingDualLensUI) {
			if (this.m_LensBlockToastContainer != null)
				this.m_LensBlockToastContainer.setRotation(fromRotation);
		}
	}

	@Override protected void onExitingFakeUIRotation(UIRotation fromRotation, UIRotation toRotation) {
		this.onUIRotationChanged(fromRotation, toRotation);
	}

	/**
	 * Shared by all four special-mode controllers: a mode turning on hides the toast, and turning
	 * off restores it if the lens is still blocked.
	 */
	final void onModeActiveChanged(boolean isActive) {
		if (isActive) {
			hideLensBlockUI(null);
		} else if (this.m_IsBlocked) {
			showLensBlockUI(false);
		}
	}

	/**
	 * The Runnable re-checks m_IsShowingDualLensUI because the toast may have been hidden by the
	 * time it runs.
	 */
	@Override
	protected void onUIRotationChanged(UIRotation fromRotation, UIRotation toRotation) {
		// Check state
		if (!this.m_IsShowingDualLensUI)
			return;

		// Hide UI, then show it again with the new rotation
		this.showUI(this.m_LensBlockToastContainer, false, true, new Runnable() {
			@Override
			public void run() {
				if (m_IsShowingDualLensUI) {
					m_LensBlockToastContainer.setRotation(getUIRotation());
					showUI(m_LensBlockToastContainer, true, false);
				}
			}
		});
	}

	/**
	 * For each controller a mode that is already active hides the toast right away, since no
	 * change event will report it.
	 */
	@Override
	protected void onMonitoredComponentAdded(Component component) {
		if (component instanceof IManualCaptureController) {
			this.m_ManualCaptureController = (IManualCaptureController)component;
			this.m_ManualCaptureController.addPropertyChangedCallback (
				IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
					@Override public void onPropertyChanged(Object source, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
						onModeActiveChanged(e.newValue);
					}
				}
			);
			if (this.m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
				hideLensBlockUI(null);
			this.stopMonitoringComponent(IManualCaptureController.class);
		} else if (component instanceof IPanoramaController) {
			this.m_PanoramaController = (IPanoramaController)component;
			this.m_PanoramaController.isPanoramaActive.addChangedCallback(m_ModeActiveChangedCallback);
			if (this.m_PanoramaController.isPanoramaActive.getValue())
				hideLensBlockUI(null);
			this.stopMonitoringComponent(IPanoramaController.class);
		} else if (component instanceof IPanoramaPlusController) {
			this.m_PanoramaPlusController = (IPanoramaPlusController)component;
			this.m_PanoramaPlusController.isPanoramaPlusActive.addChangedCallback(m_ModeActiveChangedCallback);
			if (this.m_PanoramaPlusController.isPanoramaPlusActive.getValue())
				hideLensBlockUI(null);
			this.stopMonitoringComponent(IPanoramaPlusController.class);
		} else if (component instanceof ISplitPhotoController) {
			this.m_SplitPhotoController = (ISplitPhotoController)component;
			this.m_SplitPhotoController.isSplitCaptureActive.addChangedCallback(m_ModeActiveChangedCallback);
			if (this.m_SplitPhotoController.isSplitCaptureActive.isTrue())
				hideLensBlockUI(null);
			this.stopMonitoringComponent(ISplitPhotoController.class);
		}
		super.onMonitoredComponentAdded(component);
	}


	/**
	 * Idempotent; the icon and text views stay null if the base layout is missing, and showToast
	 * checks for that.
	 */
	private void setupUI() {
		if (m_IsSetupUI) {
			LOG.W(TAG, "setupUI() - UI already setup");
			return;
		}

		m_LensBlockToastContainer = (RotateRelativeLayout) this.getBaseLayout();
		if (m_LensBlockToastContainer != null) {
			m_IconImageView = (ImageView) m_LensBlockToastContainer.findViewById(R.id.dual_lens_block_ui_icon);
			m_textView = (TextView) m_LensBlockToastContainer.findViewById(R.id.dual_lens_block_ui_string);
		} else {
			LOG.E(TAG, "setupUI() - cannot find base layout, unable to initialize icon and string");
		}

		m_IsSetupUI = true;
	}

	/**
	 * fromToast lets a toast caller show it even while capture UI is closed; the special-mode and
	 * video checks still apply.
	 */
	final void showLensBlockUI(boolean fromToast) {
		if (m_IsShowingDualLensUI)
			return;
		if (!getCameraActivity().isCaptureUIOpen.getValue() && !fromToast)
			return;
		if (m_ManualCaptureController != null && m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
			return;
		if (m_PanoramaController != null && m_PanoramaController.isPanoramaActive.getValue())
			return;
		if (m_PanoramaPlusController != null && m_PanoramaPlusController.isPanoramaPlusActive.getValue())
			return;
		if (m_SplitPhotoController != null && m_SplitPhotoController.isSplitCaptureActive.isTrue())
			return;
		if (getCameraActivity().cameraMode.equals (CameraMode.Video))
			return;

		// Set before the container null check, so the timers and state still run without a layout.
		m_IsShowingDualLensUI = true;

		if (m_LensBlockToastContainer != null) {
			showUI(m_LensBlockToastContainer, true, true);
			m_LensBlockToastContainer.setRotation(getUIRotation());
		}
		sendMessage(DualLensUI.this, MSG_CLOSE_TOAST_EARLY, 0, 0, null, SHOW_TOAST_DURATION_MIN, true);
		// When FeatureConfig.isDualLensParamNeeded() is true no late close is queued, so a covered
		// lens keeps the toast up until it is uncovered.
		if (!FeatureConfig.isDualLensParamNeeded()) {
			sendMessage(DualLensUI.this, MSG_CLOSE_TOAST_LATE, 0, 0, null, SHOW_TOAST_DURATION_MAX, true);
		}
	}

	/**
	 * Bit 0 of options becomes the fromToast flag. The handle is returned even if showLensBlockUI
	 * declined to show, and closing it is what releases m_ShowToastHandle.
	 */
	@Override
	public CloseableHandle showToast(int stringId, int drawableId, int options) {
		LOG.V(TAG, "showToast()");
		threadAccessCheck();

		// Only one toast may be open; a second caller gets null and must not expect a handle.
		if (m_ShowToastHandle != null) {
			LOG.W(TAG, "showToast() - m_ShowToastHandle != null, skip show toast process");
			return null;
		}

		m_ShowToastHandle = new CloseableHandle("DualLensUI.showToast") {
			@Override
			protected void onClose(int flags) {
				// The handle is released whether or not this call actually hid the UI, so later
				// showToast calls can show a new toast.
				hideLensBlockUI(m_ShowToastHandle);
				m_ShowToastHandle = null;
			}
		};

		// Setup UI
		if (m_LensBlockToastContainer != null) {
			if (m_IconImageView != null) {
				m_IconImageView.setImageResource(drawableId);
			} else {
				LOG.W(TAG, "showToast() - cannot find image view, unable to change icon");
			}

			if (m_textView != null) {
				m_textView.setText(stringId);
			} else {
				LOG.W(TAG, "showToast() - cannot find text view, unable to change text");
			}
		} else {
			LOG.E(TAG, "showToast() - cannot find base layout, unable to initialize icon and string");
		}

		showLensBlockUI((options & 1) != 0);

		return m_ShowToastHandle;
	}

	/**
	 * Returns true only when the toast was showing and handle matches m_ShowToastHandle; the
	 * early-close message is left queued, and it hides nothing once the flag is cleared.
	 */
	final boolean hideLensBlockUI(CloseableHandle handle) {
		// Check handle
		if (this.m_ShowToastHandle != handle) {
			LOG.W(TAG, "hideLensBlockUI() - handle doesn't match, skip process");
			return false;
		}

		// Check state
		if (!m_IsShowingDualLensUI)
			return false;

		// Hide UI
		m_IsShowingDualLensUI = false;
		showUI(m_LensBlockToastContainer, false, false);
		// Drops the pending maximum-duration close so it cannot hide a toast shown later.
		removeMessages(MSG_CLOSE_TOAST_LATE);
		return true;
	}
	
	
	/**
	 * Field used by the panorama, panorama plus and split capture controllers, which expose a
	 * Property-based flag; manual capture uses a PropertyKey callback instead.
	 */
	private final PropertyChangedCallback<Boolean> m_ModeActiveChangedCallback = new PropertyChangedCallback<Boolean>() {
		@Override
		public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
			onModeActiveChanged(e.newValue);
		}
	};

// Message Codes

	private static final int MSG_BLOCK_LENS = 1000;
	/**
	 * Codes must differ from each other and from those handled by super.handleMessage, which
	 * receives every other code.
	 */
	private static final int MSG_UNBLOCK_LENS = 1001;
	private static final int MSG_CLOSE_TOAST_EARLY = 1002;
	private static final int MSG_CLOSE_TOAST_LATE = 1003;
}
