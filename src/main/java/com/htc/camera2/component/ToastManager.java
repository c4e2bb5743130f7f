/*
 * Shows short messages through the bubble toast component and keeps a rotatable platform Toast
 * that is shown again or cancelled as the screen rotates. The public showToast calls open a bubble
 * toast on the dependency thread, directly or through invokeAsync, and post a message that closes
 * it again. The returned handle lets cancelToast close the same bubble later. The private
 * showToast builds or reuses a Toast wrapped in a RotateRelativeLayout and posts a delayed message
 * that positions and shows it. Touch focus, deactivation and pausing each cancel the current
 * toast.
 */
package com.htc.camera2.component;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.camera2.AutoFocusEventArgs;
import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.BubbleToastPriority;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.IToastManager;
import com.htc.camera2.LOG;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.trigger.Trigger;

/**
 * Class for displaying Toast.
 */
class ToastManager extends IToastManager
{
	// Constants
	private static final int MSG_BASE = 10000;
	/**
	 * Handled in handleMessage; any code not matched there falls through to the base class.
	 */
	private static final int MSG_INTERNAL_SHOW_TOAST = MSG_BASE + 1;
	private static final int MSG_INTERNAL_TOAST_TIMEOUT = MSG_BASE + 2;
	private static final int MSG_INTERNAL_SHOW_BUBBLE_TOAST = MSG_BASE + 3;

	// Private handle for toast
	private static final class ToastHandle extends SessionHandle
	{
		public ToastHandle(String message)
		{
			super("Toast");
			this.message = message;
		}

		/**
		 * Volatile because it may be assigned on the dependency thread after the handle has
		 * already been returned to a caller on another thread. It stays null until then.
		 */
		public volatile Handle bubbleToastHandle;
		public final String message;
	}

	// Private fields
	private IBubbleToastManager m_BubbleToastManager;
	private ToastHandle m_CurrentHandle;
	/**
	 * Set 2 seconds after a Toast is shown; once set, a rotation cancels the current toast instead
	 * of showing it again.
	 */
	private boolean m_IsToastTimeout;
	private Toast m_Toast;
	/**
	 * Wraps the Toast's own view so it can be rotated with the screen; it is created together with
	 * m_Toast and reused with it.
	 */
	private RotateRelativeLayout m_ToastContainer;
	private UIRotation m_ToastContainerRotation = UIRotation.SCREEN_ROTATION; //init as same with default setting

	// Constructor
	ToastManager(HTCCamera cameraActivity)
	{
		super("Toast Manager", true, cameraActivity, false);
	}

	/**
	 * Only closes the bubble toast linked to the handle and leaves the platform Toast alone. A
	 * null handle or a handle of another type is ignored with a log.
	 */
	@Override
	public void cancelToast(Handle handle)
	{
		// check parameter
		if (handle == null)
		{
			LOG.V(TAG, "cancelToast() - Null handle");
			return;
		}
		else if (!(handle instanceof ToastHandle))
		{
			LOG.E(TAG, "cancelToast() - invalid handle");
			return;
		}

		// close bubble toast
		final Handle bubbleToastHandle = handle; 
		// The bubble manager is used only on the dependency thread, so calls from other threads
		// are posted there.
		if (this.isDependencyThread())
		{
			if (m_BubbleToastManager != null)
				m_BubbleToastManager.closeBubbleToast(((ToastHandle)bubbleToastHandle).bubbleToastHandle);
		}
		else
		{
			this.invokeAsync(new Runnable() {
				@Override
				public void run()
				{
					if (m_BubbleToastManager != null)
						m_BubbleToastManager.closeBubbleToast(((ToastHandle)bubbleToastHandle).bubbleToastHandle);
				}
			});
		}
	}

	@Override
	protected void deinitializeOverride()
	{
		// dispose toast
		if (m_Toast != null)
		{
			m_Toast.cancel();
			m_Toast = null;
		}

		// call super
		super.deinitializeOverride();
	}

	@Override
	protected void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case MSG_INTERNAL_SHOW_TOAST:
				// The text is taken from m_CurrentHandle at show time, so when show requests
				// overlap, the latest handle's message is displayed.
				if (m_Toast != null && m_ToastContainer != null)
				{
					m_Toast.setText(m_CurrentHandle.message);
					// setToastRotation runs before m_ToastContainerRotation is updated, because it
					// compares the new screen rotation with the rotation the container had at the
					// previous show.
					setToastRotation();
					m_ToastContainerRotation = getCameraActivity().rotation.getValue();
					m_ToastContainer.setRotation(m_ToastContainerRotation);
					m_Toast.show();
					this.sendMessage(this, MSG_INTERNAL_TOAST_TIMEOUT, 2000L, true);
				}
				break;

			case MSG_INTERNAL_TOAST_TIMEOUT:
				if (m_Toast != null)
					m_IsToastTimeout = true;
				break;

			// Closes the bubble toast carried in msg.obj; showToast posts this message with the
			// requested duration as its last argument.
			case MSG_INTERNAL_SHOW_BUBBLE_TOAST:
				{
					Handle bubbleToastHandle = (Handle)msg.obj;
					if (m_BubbleToastManager != null && bubbleToastHandle != null)
						m_BubbleToastManager.closeBubbleToast((Handle)msg.obj);
				}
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

		// get component
		final IAutoFocusController autoFocusController = this.getUIComponent(IAutoFocusController.class);
		final HTCCamera cameraActivity = this.getCameraActivity();

		// hook event
		if (autoFocusController != null)
		{
			autoFocusController.autoFocusStartingEvent.addHandler(new EventHandler<AutoFocusEventArgs>()
			{
				@Override
				public void onEventReceived(Event<AutoFocusEventArgs> source, Object sender, AutoFocusEventArgs args)
				{
					if (args.focusMode == AutoFocusMode.Touch)
						cancelToast(m_CurrentHandle);
				}
			});
		}
		else
			LOG.W(TAG, "initializeOverride() - No IAutoFocusController interface");
		// Leaving the activity closes the current bubble, as does the paused trigger below. Both
		// pass m_CurrentHandle, which cancelToast ignores when it is null.
		cameraActivity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new com.htc.camera2.base.EventHandler<EventArgs>() {
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				cancelToast(m_CurrentHandle);
			}
		});

		// create triggers
		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true)
		{
			@Override
			protected void onEnter()
			{
				cancelToast(m_CurrentHandle);
			}
		});

		// rotation changed
		cameraActivity.rotation.addChangedCallback(new PropertyChangedCallback<UIRotation>() {
			@Override
			public void onPropertyChanged(Property<UIRotation> property, PropertyChangedEventArgs<UIRotation> e)
			{
				if (m_Toast != null)
				{
					if (m_IsToastTimeout)
						cancelToast(m_CurrentHandle);
					else if (m_CurrentHandle != null)
						showToast(m_CurrentHandle);
				}
			}
		});
	}

	/**
	 * Picks the gravity edge for each rotation (right for Portrait, top for InverseLandscape, left
	 * for InversePortrait, bottom otherwise) and insets the wrapped view from that edge by the
	 * status bar height. When portrait versus landscape differs from m_ToastContainerRotation, the
	 * x and y offsets and the margins are swapped. For example, a Toast last laid out in Landscape
	 * and now in Portrait gets setGravity(gravity, yOffset, xOffset).
	 */
	public void setToastRotation() {
		if(m_Toast != null) {
			int mX = m_Toast.getXOffset();
			int mY = m_Toast.getYOffset();
			float mHor = m_Toast.getHorizontalMargin();
			float mVer = m_Toast.getVerticalMargin();

			// Offset by status bar height
			int height = ScreenResolution.CURRENT.statusBarHeight; 


			int gravity;
			switch (this.getCameraActivity().rotation.getValue())
			{
				case Portrait:
					gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					ViewUtil.setMargin(m_ToastContainer.getChildAt(0), height, 0, 0, 0);
					break;
				case InverseLandscape:
					gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					ViewUtil.setMargin(m_ToastContainer.getChildAt(0), 0, height, 0, 0);
					break;
				case InversePortrait:
					gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
					ViewUtil.setMargin(m_ToastContainer.getChildAt(0), 0, 0, height, 0);
					break;
				default:
					gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					ViewUtil.setMargin(m_ToastContainer.getChildAt(0), 0, 0, 0, height);
					break;
			}

			if (this.getCameraActivity().rotation.getValue().isPortrait() == m_ToastContainerRotation.isPortrait())
			{
				m_Toast.setGravity(gravity, mX, mY);
				m_Toast.setMargin(mHor, mVer);
			}
			else
			{
				m_Toast.setGravity(gravity, mY, mX);
				m_Toast.setMargin(mVer, mHor);
			}
		}
	}

	// Implements IToastManager.showToast()
	@Override
	public Handle showToast(String message, int duration) {
		final String msg = message;
		final int showLength = duration;

		final ToastHandle handle = new ToastHandle(message);
		// Returns null when no IBubbleToastManager is found; the lookup is tried again on each
		// call until it succeeds.
		if(m_BubbleToastManager == null) {
			m_BubbleToastManager = getUIComponent(IBubbleToastManager.class);

			if(m_BubbleToastManager == null) {
				LOG.E(TAG, "showToast() - cannot find IBubbleToastManager");
				return null;
			}
		}

		// On the dependency thread the bubble opens at once. Otherwise it opens later, so the
		// returned handle's bubbleToastHandle stays null until the posted runnable runs.
		if (this.isDependencyThread())
		{

			Handle bubbleToastHandle = m_BubbleToastManager.showBubbleToast(message, BubbleToastPriority.Highest, 2);
			handle.bubbleToastHandle = bubbleToastHandle;
			this.sendMessage(this, MSG_INTERNAL_SHOW_BUBBLE_TOAST, 0, 0, bubbleToastHandle, showLength);
		}
		else
		{
			LOG.V(TAG, "showToast() - Called from another thread");
			final ToastHandle threadHandle = handle;
			this.invokeAsync(new Runnable() {
				@Override
				public void run() {
					Handle bubbleToastHandle = m_BubbleToastManager.showBubbleToast(msg, BubbleToastPriority.Highest, 2);
					threadHandle.bubbleToastHandle = bubbleToastHandle;
					sendMessage(ToastManager.this, MSG_INTERNAL_SHOW_BUBBLE_TOAST, 0, 0, bubbleToastHandle, showLength);
				}
			});
		}
		// The newest handle becomes current even if its bubble has not opened yet, so later cancel
		// events target it.
		m_CurrentHandle = handle;
		return handle;
	}

	// Show toast (main thread)
	@SuppressLint("ShowToast")
	private void showToast(final ToastHandle handle)
	{
		// check component state
		if (!this.isRunning())
		{
			LOG.E(TAG, "showToast() - Component is not running");
			return;
		}

		// cancel previous toast or create a new one
		if (m_Toast != null) {
			m_Toast.cancel();
		} else {
			// The new Toast's view is moved into a RotateRelativeLayout, which then becomes the
			// Toast's view, so the whole toast can be rotated.
			m_Toast = Toast.makeText(this.getCameraActivity(), handle.message, Toast.LENGTH_LONG);
			View view = m_Toast.getView();
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			m_ToastContainer = new RotateRelativeLayout(this.getCameraActivity());
			m_ToastContainer.addView(view);
			m_Toast.setView(m_ToastContainer);
		}
		
		// show toast and send delay message
		m_CurrentHandle = handle;
		m_IsToastTimeout = false;
		// Clearing the flag and any pending timeout restarts the 2-second window, and the Toast
		// itself is shown 700 ms later by MSG_INTERNAL_SHOW_TOAST.
		this.removeMessages(MSG_INTERNAL_TOAST_TIMEOUT);
		this.sendMessage(this, MSG_INTERNAL_SHOW_TOAST, 700, true);
	}

	@Override
	public Handle showToast(String message)
	{
		// Uses a 3000 ms duration by default.
		return this.showToast(message, 3000);
	}
}
