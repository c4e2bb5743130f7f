/*
 * Runs the review screen shown after a capture. On open it shows the back, retake, review and
 * function-bar views and arms an auto-close timer from the review-duration setting; on close it
 * hides them again. Actions from performAction or the capture key go into a single slot and run
 * once onMediaSaveCompleted reports the save. A timeout that fires before the save is remembered
 * and also acted on there. The timer pauses while the activity shows a dialog and restarts when it
 * goes away; its message returns through handleMessage to onTimeout.
 */
package com.htc.camera2.actionscreen;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.Duration;
import com.htc.camera2.Handle;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.IToastManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.io.FileSaveResult;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.media.MediaEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.splitcapture.ISplitVideoController;
import com.htc.camera2.widget.CaptureBarButton;
import com.htc.camera2.widget.ImageTextView;
import com.htc.camera2.widget.PopupBubble;

import java.util.ArrayList;

/**
 * Base action screen which provides functions such as delete.
 * This action screen will appear after user completed taking pictures.
 *
 */
public class CommonActionScreen extends ActionScreen
{
	
	// Private constants
	private static final int MSG_TIMEOUT = 1;
	
	
	// Private fields
	private CaptureBarButton m_BackButton;
	/**
	 * Single slot for the action queued behind the media save. While it is non-null, performAction
	 * and onCaptureClicked refuse new work until onMediaSaveCompleted or clearAction empties it.
	 */
	private Runnable m_CurrentAction;
	private MediaEventArgs m_CurrentMediaEventArgs;
	/**
	 * Holds either a Dialog or a PopupBubble; closePopupObjects chooses how to dismiss it from its
	 * runtime type.
	 */
	private Object m_CurrentPopupObject;
	private View m_DeleteButton;
	private Handle m_DialogHandle;
	private View m_FunctionBar;
	private ArrayList<SessionHandle> m_HideActionScreenHandles = new ArrayList<SessionHandle>();
	/**
	 * Set when the timer fired before the media was saved, so that onMediaSaveCompleted closes the
	 * screen as soon as the save succeeds.
	 */
	private boolean m_IsTimeout;
	private boolean m_IsTouchDelegateSet;
	private View m_PlayButton;
	private Runnable m_RecaptureAction;
	private Runnable m_RetakeAction;
	private CaptureBarButton m_RetakeButton;
	private View m_ReviewContainer;
	private RelativeLayout[] m_RotateContainer;
	private View m_SetAsButton;
	private View m_ShareButton;
	private ISplitVideoController m_SplitVideoController;
	/**
	 * Override of the review duration in milliseconds. Null means the settings value is used and a
	 * negative value disables auto-close; it is reset to null on every close.
	 */
	private Integer m_Timeout;
	private IToastManager m_ToastManager;

	
	// Public properties
	public Property<Boolean> isUIHidden;

	
	// Clear action
	public final void clearAction()
	{
		// The slot is reset only after the media is saved while the screen is open and not
		// closing; in any other state the call does nothing.
		if(!this.isMediaSaved() || !this.isOpen() || this.isClosing())
			return;
		m_CurrentAction = null;
	}
	
	
	// Close CommonActionScreen instance
	@Override
	protected void closeActionScreen(boolean animation)
	{
		// Cancels the pending timeout first, so onTimeout cannot start a second close while this
		// one is running.
		this.removeMessages(MSG_TIMEOUT);
		this.closePopupObjects();
		if(animation)
		{
			// With animation, completeCloseActionScreen runs when the back button's hide animation
			// ends. If that button is absent or hidden, it is posted to the handler instead, so
			// completion stays asynchronous either way.
			if(m_RetakeButton != null && m_RetakeButton.getVisibility() == View.VISIBLE)
				this.showUI(m_RetakeButton, false, true, null);
			if(m_BackButton != null && m_BackButton.getVisibility() == View.VISIBLE)
			{
				this.showUI(m_BackButton, false, true, new Runnable()
				{
					@Override
					public void run()
					{
						CommonActionScreen.this.completeCloseActionScreen();
					}
				});
			}
			else
			{
				this.getHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						CommonActionScreen.this.completeCloseActionScreen();
					}
				});
			}
		}
		else
		{
				// Without animation the buttons are hidden at once, and completeCloseActionScreen
				// is not called from here.
				this.showUI(m_RetakeButton, false, false);
				this.showUI(m_BackButton, false, false);
		}
		if(m_ReviewContainer != null)
			m_ReviewContainer.setVisibility(View.INVISIBLE);
		if(m_FunctionBar != null)
			m_FunctionBar.setVisibility(View.INVISIBLE);
		// Resets per-session state, so the next open starts with the settings duration, no retake
		// action and the UI marked as shown.
		m_Timeout = null;
		m_HideActionScreenHandles.clear();
		if(m_RetakeButton!=null)
			m_RetakeButton.setVisibility(View.INVISIBLE);
		m_RetakeAction = null;
		this.isUIHidden.setValue(this.propertyOwnerKey, false);
	}
	
	
	// Close popup dialog or bubble
	private void closePopupObjects()
	{
		// A Dialog is hidden through the rotate dialog manager using m_DialogHandle, and a bubble
		// closes itself; in both cases the reference is then dropped.
		if(m_CurrentPopupObject instanceof Dialog)
		{
			IRotateDialogManager dialogMgr = this.getUIComponent(IRotateDialogManager.class);
			if(dialogMgr != null)
			{
				dialogMgr.hideDialog(m_DialogHandle);
				m_DialogHandle = null;
			}
			else
				LOG.E(TAG, "closePopupObjecets() - Cannot find IRotateDialogManager interface");
		}
		else if(m_CurrentPopupObject instanceof PopupBubble)
			((PopupBubble)m_CurrentPopupObject).close();
		m_CurrentPopupObject = null;
	}
	
	
	// Handle messages
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_TIMEOUT:
				this.onTimeout();
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// statements
		m_ToastManager = this.getUIComponent(IToastManager.class);
		// While a dialog is shown the timeout is cancelled. When the dialog goes away the full
		// review duration starts again; it does not resume where it stopped.
		this.getCameraActivity().hasDialog.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> sourceProperty, PropertyChangedEventArgs<Boolean> e)
			{
				if(e.newValue)
					CommonActionScreen.this.removeMessages(MSG_TIMEOUT);
				else
					CommonActionScreen.this.startAutoCloseTimer();
			}
		});
	}
	
	
	// Capture button click handler
	private void onCaptureClicked()
	{
		LOG.V(TAG, "onCaptureClicked() - start");
		if(!this.isOpen() || this.isClosing())
		{
			LOG.W(TAG, "Action screen is closed, cancel action");
			return;
		}
		else if(m_CurrentAction != null)
		{
			LOG.W(TAG, "Another action is performing, cannot re-capture");
			return;
		}
		else
		{
			// Queues m_RecaptureAction so that it runs from onMediaSaveCompleted after the save,
			// then closes with reason Capture.
			m_CurrentAction = m_RecaptureAction;
			this.close(ActionScreenCloseReason.Capture, true);
			LOG.V(TAG, "onCaptureClicked() - end");
		}
	}
	
	
	// Callback of failure of capturing
	@Override
	protected void onCaptureFailed()
	{
		// Drops any queued action so that nothing runs for a capture that failed.
		this.clearAction();
		super.onCaptureFailed();
	}
	
	
	// Handle key-down event.
	@Override
	protected boolean onKeyDown(int keyCode, KeyEventArgs e)
	{
		// Only the first key-down of a press is acted on; auto-repeat events go straight to the
		// base class.
		if(e.repeatCount==0)
		{
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_CAMERA:
				case KeyEvent.KEYCODE_F1:
					{
						// Back, camera and F1 are consumed here whether or not the back button is
						// enabled, so they do not reach the base handler.
						if(m_BackButton.isEnabled())
							this.onCaptureClicked();
						else
							LOG.W(TAG, "Back key is disabled");
						return true;
					}
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_UP:
					{
						// The controller is looked up once and cached. During split capture,
						// volume keys return false (unhandled); otherwise they fall through to the
						// base class.
						if (m_SplitVideoController == null)
						{
							m_SplitVideoController = this.getUIComponent(ISplitVideoController.class);
						}
						if (m_SplitVideoController != null && m_SplitVideoController.isSplitCaptureActive.getValue())
						{
							return false;
						}
						break;
					}
				default:
					break;
			}
		}
		return super.onKeyDown(keyCode, e);
	}
	
	
	// Callback of completion of saving media.
	@Override
	protected void onMediaSaveCompleted(MediaSaveEventArgs e)
	{
		super.onMediaSaveCompleted(e);
		// The event is stored before the open check, so it is kept even if the screen is already
		// closed or closing.
		m_CurrentMediaEventArgs = e;
		if(!this.isOpen() || this.isClosing())
			return;
		else if(e.result != FileSaveResult.SUCCEEDED)
		{
			LOG.W(TAG, "Media save failed");
			this.close(ActionScreenCloseReason.AutoClose, false);
		}
		else
		{
			// If the timeout already fired and nothing is queued, the screen closes now. The slot
			// is emptied before the queued action runs, so a performAction call made from inside
			// that action is accepted.
			if(m_IsTimeout && m_CurrentAction == null)
				this.close(ActionScreenCloseReason.AutoClose, true);
			Runnable prevAction = m_CurrentAction;
			m_CurrentAction = null;
			if(prevAction != null)
				prevAction.run();
		}
	}
	
	
	// Auto-timer timeout handler
	private void onTimeout()
	{
		LOG.V(TAG, "onTimeout() - start");
		if(!this.isOpen() || this.isClosing())
		{
			LOG.W(TAG, "Action screen is closed, cancel action");
			return;
		}
		// The flag is set before the save check, so onMediaSaveCompleted can close the screen
		// later if the media is still being saved.
		m_IsTimeout = true;
		if(!this.isMediaSaved())
		{
			LOG.W(TAG, "Media is not saved yet, close later");
			return;
		}
		else
		{
			this.close(ActionScreenCloseReason.AutoClose, true);
			LOG.V(TAG, "onTimeout() - end");
		}
	}
	
	
	// Open CommonActionScreen instance
	@Override
	protected void openActionScreen()
	{
		m_CurrentAction = null;
		this.showUI(m_BackButton, true, true);
		if(m_RetakeAction != null)
			this.showUI(m_RetakeButton, true, true);
		// In GIF mode the play button's container is shown. Otherwise it is hidden only while
		// split capture is active and is left unchanged in all other cases.
		if(this.getCameraActivity().sinaCamera_IsGifMode())
		{
			((View)m_PlayButton.getParent()).setVisibility(View.VISIBLE);
		}
		else
		{
			if (m_SplitVideoController == null)
			{
				m_SplitVideoController = this.getUIComponent(ISplitVideoController.class);
			}
			if (m_SplitVideoController != null && m_SplitVideoController.isSplitCaptureActive.getValue())
			{
				((View)m_PlayButton.getParent()).setVisibility(View.INVISIBLE);
			}

		}
		this.updateCaptureButtons();
		if(m_ReviewContainer != null)
			this.showUI(m_ReviewContainer, true, true);
		if(m_FunctionBar != null)
			this.showUI(m_FunctionBar, true, true);
		this.startAutoCloseTimer();
		if(!m_IsTouchDelegateSet && m_ReviewContainer != null)
		{
			m_IsTouchDelegateSet = true;
		}
	}
	
	
	/**
	 * Perform action.
	 * @param runnable Action
	 * @return True if action will be performed sooner (Action will be performed later if file is not saved yet.), False if action will not be performed.
	 */
	public final boolean performAction(Runnable runnable)
	{
		if(!this.isOpen() || this.isClosing() || runnable==null)
			return false;
		// The saving toast is shown even when the call is then refused because another action is
		// pending.
		if(!this.isMediaSaved() && m_ToastManager != null)
			m_ToastManager.showToast(R.string.saving_image_and_wait);
		if(m_CurrentAction != null)
		{
			LOG.W(TAG, "Another action is performing, cannot perform action");
			return false;
		}
		// Returns true both when the action runs now and when it is deferred. After an immediate
		// run the slot stays filled, so later calls are refused until clearAction or the next save
		// completion empties it.
		m_CurrentAction = runnable;
		if(this.isMediaSaved())
			runnable.run();
		else
			LOG.W(TAG, "Media is not saved yet, perform action later");
		return true;
	}
	
	
	// Prepare CommonActionScreen instance.
	@Override
	protected void prepareActionScreen(CaptureHandle captureHandle)
	{
		
		this.prepareHtcActionScreen();
		// The function buttons are re-enabled on every prepare, after the rotation has been
		// applied.
		this.setButtonEnabled(m_DeleteButton,null, true);
		this.setButtonEnabled(m_SetAsButton,null, true);
		this.setButtonEnabled(m_ShareButton,null, true);
	}
	
	
	// [For HTC's devices] Prepare action screen.
	private void prepareHtcActionScreen()
	{
		// Applies the current UI rotation three ways: containers that are RotateRelativeLayout
		// rotate as a whole, capture-bar buttons go through rotateView, and function buttons are
		// turned by the surface degrees.
		UIRotation uiRotation = this.getUIRotation();
		for(RelativeLayout relativeLayout : m_RotateContainer)
		{
			if( relativeLayout instanceof RotateRelativeLayout )
				((RotateRelativeLayout)relativeLayout).setRotation(uiRotation);
		}
		this.rotateView(m_BackButton, uiRotation);
		this.rotateView(m_RetakeButton, uiRotation);
		if(m_DeleteButton != null)
			m_DeleteButton.setRotation((float)uiRotation.getSurfaceDegrees());
		if(m_SetAsButton != null)
			m_SetAsButton.setRotation((float)uiRotation.getSurfaceDegrees());
		if(m_ShareButton != null)
			m_ShareButton.setRotation((float)uiRotation.getSurfaceDegrees());
	}
	
	
	/**
	 * The button takes the enabled state and the content is restyled according to its type. A null
	 * content matches neither instanceof and is skipped. Disabling also clears the pressed state,
	 * so a button disabled in mid-touch does not stay highlighted.
	 */
	private void setButtonEnabled(View button, View content, boolean isEnabled)
	{
		if(isEnabled)
		{
			if(button != null)
				button.setEnabled(true);
			if(content instanceof ImageTextView)
				((ImageTextView)content).setEnabled(true);
			else if(content instanceof ImageView)
				ViewUtil.enableImageView((ImageView)content);
		}
		else
		{
			if(button != null)
			{
				button.setEnabled(false);
				button.setPressed(false);
			}
			if(content instanceof ImageTextView)
				((ImageTextView)content).setEnabled(false);
			else if(content instanceof ImageView)
				ViewUtil.disableImageView((ImageView)content);
		}
	}
	
	
	// Enable/disable Back button
	public final void setBackKeyEnabled(boolean isEnabled)
	{
		// Ignored unless the screen is open.
		if(this.isOpen())
			this.setButtonEnabled(m_BackButton, null, isEnabled);
	}
	
	
	// Enable/disable Delete button
	public final void setDeleteButtonEnabled(boolean isEnabled)
	{
		if(this.isOpen())
			this.setButtonEnabled(m_DeleteButton, null, isEnabled);
	}
	
	
	// Enable/disable Set-As button
	public final void setSetAsButtonEnabled(boolean isEnabled)
	{
		if(this.isOpen())
			this.setButtonEnabled(m_SetAsButton, null, isEnabled);
	}
	
	
	// Enable/disable Share button
	public final void setShareButtonEnabled(boolean isEnabled)
	{
		if (this.isOpen())
			this.setButtonEnabled(m_ShareButton, null, isEnabled);
	}
	
	
	// Start timer to close action screen
	public final void startAutoCloseTimer()
	{
		// Every call restarts from scratch: the pending timeout is removed and the timeout flag is
		// cleared before any early return.
		this.removeMessages(MSG_TIMEOUT);
		m_IsTimeout = false;
		// No timer is armed when the screen is neither open nor opening, or while a dialog is
		// shown; the hasDialog callback restarts it later.
		if ((!this.isOpen() && !this.isOpening()) || this.getCameraActivity().hasDialog.getValue())
			return;
		boolean isFrontCamera = this.getCameraActivity().cameraType.getValue().isFrontCamera();
		// The front or main review duration is chosen by camera type. With m_Timeout at 3000, the
		// message is posted with a 3000 ms delay; at -1 no timer is armed; with null and an
		// infinite setting no timer is armed.
		Duration timeout = isFrontCamera ? this.getSettings().frontReviewDuration.getValue() : this.getSettings().mainReviewDuration.getValue();
		long timeoutDelay;
		if(m_Timeout != null)
		{
			timeoutDelay = m_Timeout;
			if(timeoutDelay < 0)
				return;
		}
		else
		{
			if(timeout.isInfinite())
				return;
			timeoutDelay = timeout.getMilliseconds();
		}
		this.sendMessage(this, MSG_TIMEOUT, timeoutDelay);
	}
	
	
	/**
	 * Sets left and top padding to zero, keeps the right padding and takes the bottom padding from
	 * the primary and secondary margin dimensions.
	 */
	private final void updateCaptureButtons()
	{
		LOG.V(TAG, "updateCaptureButtons()");
		Resources resources = CameraApplication.current().getResources();
		RelativeLayout backToCameraButtonContainer = (RelativeLayout) this.getLayout().findViewById(R.id.back_to_camera_btn_container);
		if(backToCameraButtonContainer != null)
		{
			backToCameraButtonContainer.setPadding(0, 0, backToCameraButtonContainer.getPaddingRight(), resources.getDimensionPixelSize(R.dimen.capture_bar_primary_button_margin_bottom_1));
			backToCameraButtonContainer.requestLayout();
		}
		
		RelativeLayout retakeButtonContainer = (RelativeLayout) this.getLayout().findViewById(R.id.retake_btn_container);
		if(retakeButtonContainer != null)
		{
			retakeButtonContainer.setPadding(0, 0, retakeButtonContainer.getPaddingRight(), resources.getDimensionPixelSize(R.dimen.capture_bar_secondary_button_margin_bottom_2));
			retakeButtonContainer.requestLayout();
		}
	}
	
	
	/**
	 * Initialize CommonActionScreen instance
	 */
	protected CommonActionScreen()
	{
		// Passes a null name, a null camera and layout id 0 to the base constructor.
		super(null, null, 0);
	}

	
}
