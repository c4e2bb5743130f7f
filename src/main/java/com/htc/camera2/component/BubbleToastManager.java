/*
 * Queues bubble toasts for the camera UI and displays the one with the smallest priority value in
 * a rotatable container that is inflated on first use. It hides or restores that toast as camera
 * UI state changes. Callers get a ToastHandle from showBubbleToast(View, ...); closing it,
 * directly or through the delayed 10003 message when flag bit 1 is set, routes into
 * closeBubbleToast, which removes it and promotes the next candidate. m_Handles holds every open
 * toast, while m_CurrentHandle is the one whose content sits in m_BubbleToast. Callbacks
 * registered in initializeOverride call the private showBubbleToast()/hideBubbleToast() pair,
 * which only toggle visibility, so hidden toasts survive until closed or until the activity
 * pauses. Rotation changes fade the toast out, then updateBubbleToastRotation recomputes margins,
 * alignment and width.
 */
package com.htc.camera2.component;

import android.animation.Animator;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.htc.camera2.BubbleToastPriority;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.IZoomBar;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.UIState;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.trigger.Trigger;

import java.util.ArrayList;

final class BubbleToastManager extends IBubbleToastManager
{
	
	/**
	 * Handle class to control toast to be shown
	 */
	private class ToastHandle extends CloseableHandle
	{
		
		// Public members
		public IBubbleToastManager.ToastAlignMode inverseLandscapeAlignMode = IBubbleToastManager.ToastAlignMode.AUTO;
		/**
		 * Per-rotation placement set through setAlignMode; AUTO lets updateBubbleToastRotation
		 * pick the bottom for Landscape and Portrait and the top for the inverse rotations.
		 */
		public IBubbleToastManager.ToastAlignMode inversePortraitAlignMode = IBubbleToastManager.ToastAlignMode.AUTO;
		public IBubbleToastManager.ToastAlignMode landscapeAlignMode = IBubbleToastManager.ToastAlignMode.AUTO;
		public IBubbleToastManager.ToastAlignMode portraitAlignMode = IBubbleToastManager.ToastAlignMode.AUTO;
		
		
		/**
		 * Initialize ToastHandle instance.
		 * @param content Content.
		 * @param priority Priority.
		 * @param flags Flags.
		 */
		public ToastHandle(View content, BubbleToastPriority priority, int flags)
		{
			// The content view, priority and flags are stored as given; content is the view later
			// added into m_BubbleToast.
			super("BubbleToast");
			this.content = content;
			this.priority = priority;
			this.flags = flags;
		}
		
		
		/**
		 * True only between a successful showBubbleToast() and the next hide or close;
		 * showBubbleToast() refuses to show again while it is set.
		 */
		public boolean isShowing = false;
		public final View content;
		/**
		 * Bit 1 schedules the 3000 ms auto-close message; bit 2 lets the toast show, and stay
		 * shown, while the capture UI is closed.
		 */
		public int flags = 0;
		public BubbleToastPriority priority;
		public void setShowing(boolean isShowing){
			this.isShowing = isShowing;
		}
		@Override
		protected void onClose(int flags)
		{
			// Closing through the handle reuses the manager's own removal path, so both close
			// routes update m_Handles and m_CurrentHandle the same way.
			closeBubbleToast(this);
		}
		
	}
	
	
	// Private fields
	private RelativeLayout m_BubbleToast;
	/**
	 * Rotatable parent of m_BubbleToast; its margins and rotation are set in
	 * updateBubbleToastRotation.
	 */
	private RotateRelativeLayout m_BubbleToastContainer;
	/**
	 * Handle whose content is in m_BubbleToast; null before any toast is placed and after all
	 * toasts are closed.
	 */
	private ToastHandle m_CurrentHandle;
	/**
	 * Every open toast in insertion order, including ones waiting behind the displayed toast;
	 * selectToast scans it.
	 */
	private final ArrayList<ToastHandle> m_Handles = new ArrayList<>();
	private IZoomBar m_ZoomBar;
	private PortraitSceneUI m_MakeupBar;
	/**
	 * Non-null only while a rotation fade-out is running, so stopRotatingBubbleToast can cancel
	 * it.
	 */
	private ViewPropertyAnimator m_RotateAnimator;
	/**
	 * Horizontal padding reserved around the content when sizing the toast; read once when the UI
	 * is inflated.
	 */
	private int m_ToastPaddingLeft;
	private int m_ToastPaddingRight;
	private final boolean m_ShowOneToastAtTheSameTime;

	
	/**
	 * Initialize BubbleToastManager instance.
	 * @param cameraActivity HTCCamera activity.
	 */
	BubbleToastManager(HTCCamera cameraActivity)
	{
		super("Bubble Toast Manager", true, cameraActivity, false);
		m_ShowOneToastAtTheSameTime = true;
	}
	
	
	/**
	 * Check whether it is able to show bubble toast or not.
	 * @return Whether able to show bubble toast or not.
	 */
	private boolean canShowBubbleToast()
	{
		HTCCamera cameraActivity = this.getCameraActivity();
		// Any dialog, popup bubble or open effect panel blocks the toast. Otherwise it is allowed
		// when the capture UI is open, when the current toast has flag bit 2, or when recording is
		// starting, running, pausing, paused or resuming. For example, recording Paused with the
		// capture UI closed still returns true.
		return (!cameraActivity.hasDialog.getValue() 
					&& !cameraActivity.hasPopupBubble.getValue()
					&& cameraActivity.effectPanelState.isValueEquals(UIState.Closed)
					&& (cameraActivity.isCaptureUIOpen.getValue()
						|| (m_CurrentHandle != null && (m_CurrentHandle.flags & 2) != 0)
							|| cameraActivity.recordingState.equals(RecordingState.Started)
							|| cameraActivity.recordingState.equals(RecordingState.Starting)
							|| cameraActivity.recordingState.equals(RecordingState.Pausing)
							|| cameraActivity.recordingState.equals(RecordingState.Paused)
							|| cameraActivity.recordingState.equals(RecordingState.Resuming)));
	}
	
	
	/**
	 * Close all created bubble toasts.
	 */
	private void closeAllBubbleToasts()
	{
		// Does nothing when no toast is open. Removing every 10003 message drops the pending
		// auto-closes of all handles at once. The current handle is cleared before hiding so no
		// handle gets unmarked, and the handles are discarded here rather than closed one by one.
		if(m_Handles.size() > 0){
			removeMessages(10003);
			m_CurrentHandle = null;
			m_Handles.clear();
			this.hideBubbleToast();
			if(m_BubbleToast != null)
				m_BubbleToast.removeAllViews();
		}
	}
	
	
	@Override
	public void closeBubbleToast(Handle handle)
	{
		// Steps: cancel the handle's auto-close, unmark it, remove it, and, if it was the
		// displayed toast, replace it with the next selected toast.
		this.threadAccessCheck();
		
		// check component
		if(!this.isRunning()){
			LOG.E(TAG, "closeBubbleToast() - Component is not running");
			return;
		}
		
		// check parameter
		if(handle == null){
			LOG.W(TAG, "closeBubbleToast() - Null handle");
			return;
		}
		if(!(handle instanceof ToastHandle)){
			LOG.E(TAG, "closeBubbleToast() - Invalid handle : " + handle);
			return;
		}
		LOG.V(TAG, "closeBubbleToast() - Handle : ", handle);
		ToastHandle toastHandle = (ToastHandle)handle;
		
		// cancel messages
		if((toastHandle.flags & 1) != 0)
			this.removeMessages(10003, toastHandle);
		
		((ToastHandle)handle).setShowing(false);
			
		// check whether currently showing handle or not
		boolean isTopMostToast = (m_CurrentHandle == handle);
		
		// close toast
		int index = m_Handles.indexOf(handle);
		// A handle closed twice, or already dropped by closeAllBubbleToasts, is missing from the
		// list and stops here after being unmarked.
		if(index < 0){
			LOG.E(TAG, "closeBubbleToast() - Invalid handle : " + handle);
			return;
		}		
		m_Handles.remove(index);
		
		// get next toast
		if(isTopMostToast){
			LOG.V(TAG, "closeBubbleToast() - Close topmost toast");
			// Views are removed before selecting so that showBubbleToast(handle) starts from an
			// empty container; closing a waiting toast leaves the displayed one untouched.
			m_CurrentHandle = null;
			if(m_BubbleToast != null)
				m_BubbleToast.removeAllViews();
			m_CurrentHandle = this.selectToast();
			if(m_CurrentHandle != null){
				// If the next toast cannot be shown now, for example while a dialog is open, the
				// container is hidden but the handle stays in m_Handles for a later
				// showBubbleToast().
				if(!this.showBubbleToast(m_CurrentHandle))
					hideBubbleToast();
			}
			else
				this .hideBubbleToast();
		}
	}
	
	

	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what){
			case 10003:
				// Delayed auto-close posted by showBubbleToast(View, ...) 3000 ms after the handle
				// was created.
				ToastHandle toastHandle = (ToastHandle)msg.obj;
				// A handle that was already closed is skipped.
				if(CloseableHandle.isValid(toastHandle)){
					// Clearing bit 1 first makes closeBubbleToast skip removeMessages for the
					// message being handled right now.
					toastHandle.flags &= ~1;
					CloseableHandle.close(toastHandle);
				}
				return;
			default:
				super.handleMessage(msg);
				return;
		}
	}
	
	
	/**
	 * Hide currently showing toast.
	 */
	private void hideBubbleToast()
	{
		// Only hides the view, after cancelling any rotation fade, and unmarks the current handle;
		// m_Handles is kept so showBubbleToast() can restore the same toast.
		if (m_BubbleToast != null) {
			stopRotatingBubbleToast();
			m_BubbleToast.setVisibility(View.GONE);
			m_BubbleToast.clearAnimation();
			if(m_CurrentHandle != null){
				m_CurrentHandle.setShowing(false);
			}
		}
	}
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		
		// get interface
		m_ZoomBar = this.getUIComponent(IZoomBar.class);
		m_MakeupBar = this.getUIComponent(PortraitSceneUI.class);
		
		// add event callbacks
		HTCCamera cameraActivity = this.getCameraActivity();
		// Activation and the property callbacks below only toggle visibility; showBubbleToast()
		// re-checks canShowBubbleToast, so a show request does nothing while another blocker is
		// still active.
		cameraActivity.addEventHandler(HTCCamera.EVENT_ACTIVATED, new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				showBubbleToast();
			}
		});
		cameraActivity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				hideBubbleToast();
			}
		});
		cameraActivity.effectPanelState.addChangedCallback(new PropertyChangedCallback<UIState>()
		{
			@Override
			public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e)
			{
				if(e.newValue == UIState.Closed)
					showBubbleToast();
				else
					hideBubbleToast();
			}
		});
		cameraActivity.hasDialog.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				if(e.newValue)
					hideBubbleToast();
				else
					showBubbleToast();
			}
		});
		cameraActivity.hasPopupBubble.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				if(e.newValue)
					hideBubbleToast();
				else
					showBubbleToast();
			}
		});
		cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				if(e.newValue)
					showBubbleToast();
				else if(m_CurrentHandle != null && (m_CurrentHandle.flags & 2) == 0){
					hideBubbleToast();
				}
			}
		});
		// Pausing the activity discards every toast instead of just hiding them.
		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true)
		{
			@Override
			protected void onEnter()
			{
				closeAllBubbleToasts();
			}
		});
		if(m_ZoomBar != null)
		{
			// Opening or closing the zoom bar changes the bottom margin and the maximum width, so
			// the layout is recomputed for the current rotation.
			m_ZoomBar.zoomBarState.addChangedCallback(new PropertyChangedCallback<UIState>(){
				@Override
				public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e) {
					if(m_Handles.size() > 0){
						updateBubbleToastRotation(getUIRotation());
					}
				}
			});
		}
		else
			LOG.W(TAG, "initializeOverride() - No IZoomBar interface");
	}


	@Override
	protected void onEnteringFakeUIRotation(UIRotation fakeRotation, UIRotation actualRotation)
	{
		// Entering a fake rotation counts as a change from the actual rotation to the fake one,
		// and exiting reverses it; equal rotations skip the update.
		if (fakeRotation != actualRotation)
			this.onUIRotationChanged(actualRotation, fakeRotation);
	}


	@Override
	protected void onExitingFakeUIRotation(UIRotation fakeRotation, UIRotation actualRotation)
	{
		if (fakeRotation != actualRotation)
			this.onUIRotationChanged(fakeRotation, actualRotation);
	}
	
	
	@Override
	protected void onUIRotationChanged(final UIRotation prevRotation, final UIRotation rotation)
	{
		// With no toasts there is nothing to lay out; the next show applies the current rotation
		// anyway.
		if(m_Handles.size() > 0){
			
			// check UI
			if(m_BubbleToast.getVisibility() == View.VISIBLE){
				
				// log
				LOG.V(TAG, "onUIRotationChanged");
				
				// rotate after fade out
				final ViewPropertyAnimator animator = m_BubbleToast.animate();
				// A visible toast fades to alpha 0 over 400 ms, is then laid out for the new
				// rotation and restored to alpha 1, so the jump is not seen.
				m_RotateAnimator = animator;
				animator.alpha(0);
				animator.setDuration(400);
				animator.setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationCancel(Animator animator)
					{
						
					}
					
					@Override
					public void onAnimationEnd(Animator animator)
					{
						// Android animators also call onAnimationEnd after a cancel, so a
						// cancelled fade still restores alpha. m_Handles is checked again because
						// toasts may have closed during the fade.
						m_RotateAnimator = null;
						if(m_Handles.size() > 0){
							updateBubbleToastRotation(rotation);
						}
						m_BubbleToast.setAlpha(1);
					}
					
					@Override
					public void onAnimationRepeat(Animator animator)
					{
						
					}
					
					@Override
					public void onAnimationStart(Animator animator)
					{
						
					}
				});
				animator.start();
			}
			else
				updateBubbleToastRotation(rotation);
		}
	}
	
	
	/**
	 * Select a toast to show.
	 * @return Toast handle.
	 */
	private ToastHandle selectToast()
	{
		// The smallest priorityValue wins. Scanning from the end with a strict comparison makes
		// the most recently added toast win ties: values [1, 2, 1] pick index 2. An empty list
		// returns null.
		ToastHandle handle = null;
		
		for(int i = m_Handles.size() - 1 ; i >= 0 ; --i){
			ToastHandle candHandle = m_Handles.get(i);
			if(handle == null || candHandle.priority.priorityValue < handle.priority.priorityValue)
				handle = candHandle;
		}
		
		return handle;
	}
	
	
	@Override
	public void setAlignMode(Handle handle, IBubbleToastManager.ToastAlignMode landscapeAlignMode, IBubbleToastManager.ToastAlignMode portraitAlignMode, 
			IBubbleToastManager.ToastAlignMode inverseLandscapeAlignMode, IBubbleToastManager.ToastAlignMode inversePortraitAlignMode)
	{
		// All four modes must be non-null and the handle must be one of this manager's toast
		// handles.
		if(!(handle instanceof ToastHandle) || landscapeAlignMode == null || portraitAlignMode == null || inverseLandscapeAlignMode == null || inversePortraitAlignMode == null){
			LOG.W(TAG, "setAlignMode() - Invalid parameters");
			return;
		}
		
		ToastHandle toastHandle = (ToastHandle)handle;
		UIRotation rotation = this.getUIRotation();
		// Only a change to the mode of the current rotation needs a new layout; the other modes
		// are stored for later rotations.
		boolean needToUpdate = false;
		if(m_Handles.contains(handle)){
			if(toastHandle.landscapeAlignMode != landscapeAlignMode){
				toastHandle.landscapeAlignMode = landscapeAlignMode;
				if(rotation == UIRotation.Landscape)
					needToUpdate = true;
			}
			if(toastHandle.portraitAlignMode != portraitAlignMode){
				toastHandle.portraitAlignMode = portraitAlignMode;
				if(rotation == UIRotation.Portrait)
					needToUpdate = true;
			}
			if(toastHandle.inverseLandscapeAlignMode != inverseLandscapeAlignMode){
				toastHandle.inverseLandscapeAlignMode = inverseLandscapeAlignMode;
				if(rotation == UIRotation.InverseLandscape)
					needToUpdate = true;
			}
			if(toastHandle.inversePortraitAlignMode != inversePortraitAlignMode){
				toastHandle.inversePortraitAlignMode = inversePortraitAlignMode;
				if(rotation == UIRotation.InversePortrait)
					needToUpdate = true;
			}
			// The layout is redone only when this handle is the one selectToast would display. For
			// example, in Portrait a change to landscapeAlignMode alone is stored without moving
			// the toast.
			ToastHandle topMostToast = selectToast();
			if(topMostToast == toastHandle && needToUpdate)
				updateBubbleToastRotation(rotation);
		}
		else
			LOG.W(TAG, "setAlignMode() - No handle found");
	}
	
	
	/**
	 * Set up the width of bubble toast according to the width of its first child.
	 */
	private void setupBubbleToastSize()
	{
		if(m_BubbleToast != null){ 
			// Landscape is judged from the activity's rotation property; in portrait an open zoom
			// bar selects a separate width dimension.
			boolean isLandscape = this.getCameraActivity().rotation.getValue().isLandscape();
			int maxToastWidth;
			if(isLandscape)
				maxToastWidth = this.getDimension(R.dimen.bubble_toast_max_width_landscape);
			else if(m_ZoomBar != null && !m_ZoomBar.zoomBarState.isValueEquals(UIState.Closed))
				maxToastWidth = this.getDimension(R.dimen.bubble_toast_max_width_portrait_more_controls);
			else
				maxToastWidth = this.getDimension(R.dimen.bubble_toast_max_width_portrait);
			// Worked example: maxToastWidth 600 with padding 24 + 24 gives maxContentWidth 552;
			// content measured at 300 gives a width of 348, and content at 700 is clamped to 600.
			final int maxContentWidth = maxToastWidth - m_ToastPaddingLeft - m_ToastPaddingRight;
			// Child 0 is the current toast content, the only child because showBubbleToast(handle)
			// empties the container before adding it; unspecified measure specs give its
			// unconstrained natural width.
			final View content = m_BubbleToast.getChildAt(0); 
			content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int contentWidth = content.getMeasuredWidth();
			final int toastWidth;
			if(contentWidth >= maxContentWidth)
				toastWidth = maxToastWidth;
			else
				toastWidth = contentWidth + m_ToastPaddingLeft + m_ToastPaddingRight;
			// Only the width changes; the height stays WRAP_CONTENT as set in
			// updateBubbleToastRotation.
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)m_BubbleToast.getLayoutParams();
			layoutParams.width = toastWidth;
			m_BubbleToast.requestLayout();
		}
	}
	
	
	@Override
	public CloseableHandle showBubbleToast(View content, BubbleToastPriority priority, int flags)
	{
		// check thread
		this.threadAccessCheck();
		
		// create handle
		ToastHandle handle;
		// Returns null when the component is not running, when content is null, or when a toast
		// with an equal or smaller priorityValue is already displayed.
		if(!this.isRunning()){
			LOG.E(TAG, "showBubbleToast() - Component is not running");
			handle = null;
		}
		else if(content == null){
			LOG.E(TAG, "showBubbleToast() - No content specified");
			handle = null;
		}
		else{
			handle = new ToastHandle(content, priority, flags);
			LOG.V(TAG, "showBubbleToast() - Create handle : ", handle);
			// select a toast and show it
			if(m_CurrentHandle != null && m_CurrentHandle.priority.priorityValue <= handle.priority.priorityValue){
				LOG.W(TAG, "There is a toast showing now, do not show another toast with the low priority.");
				handle = null;
			} else {
				m_Handles.add(handle);
				// send auto-hide messages
				if((handle.flags & 1) != 0)
					sendMessage(this, 10003, 0, 0, handle, 3000L);
				// The auto-close timer starts at creation, not when the toast appears, so a toast
				// that stays hidden can expire unseen.
				ToastHandle topmostToast = selectToast();
				if(topmostToast == handle)
					showBubbleToast(handle);
			}
		}
		
		// complete
		return handle;
	}
	
	
	/**
	 * Show bubble toast view.
	 * @param handle Toast handle.
	 * @return Whether shown successfully or not.
	 */
	private boolean showBubbleToast(ToastHandle handle)
	{
		LOG.V(TAG, "showBubbleToast()");
		HTCCamera cameraActivity = this.getCameraActivity();
		
		// initialize UI
		if(m_BubbleToast == null){
			LOG.V(TAG, "showBubbleToast() - Initialize UI");
			// First use inflates the ViewStub from the capture UI container and caches the
			// container and toast views; later calls reuse them.
			ViewStub viewStub = (ViewStub)cameraActivity.getCaptureUiContainer().findViewById(R.id.bubble_toast_view);
			m_BubbleToastContainer = (RotateRelativeLayout)viewStub.inflate().findViewById(R.id.bubble_toast_container);
			m_BubbleToast = (RelativeLayout)m_BubbleToastContainer.findViewById(R.id.bubble_toast);
						
			ViewUtil.setMargin(m_BubbleToastContainer, 
								this.getDimension(R.dimen.bubble_toast_container_margin_top),
								this.getDimension(R.dimen.bubble_toast_container_margin_right),
								this.getDimension(R.dimen.bubble_toast_container_margin_bottom),
								this.getDimension(R.dimen.bubble_toast_container_margin_left));
			
			m_ToastPaddingLeft = this.getDimension(R.dimen.margin_l);
			m_ToastPaddingRight = this.getDimension(R.dimen.margin_l);

			// Raises the container above its siblings so the toast draws over the other capture
			// controls.
			m_BubbleToastContainer.bringToFront();
			
		}
		else if (m_BubbleToast.getChildCount() > 0 ){
			// Removes the previous toast's content so that only one child remains for
			// setupBubbleToastSize.
			m_BubbleToast.removeAllViews();
			m_BubbleToast.clearAnimation();
		}
		
		// MATCH_PARENT width lets the content fill the width that setupBubbleToastSize gives the
		// toast.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_BubbleToast.addView(handle.content,layoutParams);
		LOG.V(TAG, "showBubbleToast() - Handle : ", handle, ", priority = ", handle.priority);
		
		// set current handle
		m_CurrentHandle = handle;
		
		// show bubble toast view
		return this.showBubbleToast();
	}


	/**
	 * Show currently showing toast.
	 */
	private boolean showBubbleToast()
	{
		LOG.V(TAG, "showBubbleToast() - " + this.canShowBubbleToast());
		// Returns false without a new layout when the current toast is already showing, so
		// repeated show requests from the event callbacks do no harm.
		if(m_CurrentHandle != null && m_CurrentHandle.isShowing){
			LOG.V(TAG, "showBubbleToast() - already showing, returned");
			return false;
		}
		else if ( m_Handles.size() > 0 && m_BubbleToast != null) 
		{
			// Rotation is applied before showUI so the margins, alignment and width are final when
			// the view appears.
			if (this.canShowBubbleToast()) {
				this.stopRotatingBubbleToast();
				this.updateBubbleToastRotation(this.getUIRotation());
				this.showUI(m_BubbleToast, true, true);
				m_CurrentHandle.setShowing(true);
				return true;
			}
			else
				return false;
		}
		return false;
	}
	
	
	/**
	 * Stop rotating bubble toast content.
	 */
	private void stopRotatingBubbleToast()
	{
		// Cancels a rotation fade-out still in progress, so it cannot act on a toast that is being
		// hidden or laid out again.
		if(m_RotateAnimator != null){
			m_RotateAnimator.cancel();
			m_RotateAnimator = null;
		}
	}
	
	
	/**
	 * Lays out the container for a rotation. The bottom margin clears the capture bar and any open
	 * zoom or makeup bar, then the container is rotated, the toast is aligned by the selected
	 * handle's mode, and the width is recomputed.
	 */
	private void updateBubbleToastRotation(UIRotation rotation)
	{
		if(m_BubbleToastContainer != null){

			// set height (top and bottom margins) of fixed toast (container)
			boolean isZoomBarClosed = (m_ZoomBar == null || m_ZoomBar.zoomBarState.isValueEquals(UIState.Closed));
			boolean isMakeupBarClosed = (m_MakeupBar == null || !m_MakeupBar.isSeekBarVisible());
			int topMargin = this.getDimension(R.dimen.bubble_toast_container_margin_top);
			int bottomMargin; 
			if(rotation.isLandscape()){
				// Landscape with both bars closed uses a fixed margin. Otherwise the margin stacks
				// the capture-mode name height, the zoom bar offset, spacing, the button width and
				// the zoom icon width.
				if(isZoomBarClosed && isMakeupBarClosed ){
					bottomMargin = this.getDimension(R.dimen.bubble_toast_container_margin_bottom);
				}else {
					bottomMargin = 0;
					// Get the max capture mode text height
					ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
					if( captureModeManager != null ) {
						bottomMargin += captureModeManager.getMaxCaptureModeNameTextHeight();
					}
					// padding_width is the slot width minus the button drawable width, and half of
					// it is added; for example, a slot of 200 and a drawable of 160 add 20.
					int padding_width = this.getDimension( R.dimen.capture_bar_primary_button_width)
										- (this.getCameraActivity().getResources().getDrawable( R.drawable.camera_btn_base_l )).getIntrinsicWidth() ;
					bottomMargin += this.getDimension(R.dimen.zoom_bar_container_right_offset) +
									this.getDimension(R.dimen.margin_m) +
									this.getDimension( R.dimen.spacing ) * 2 + 
									(this.getCameraActivity().getResources().getDrawable( R.drawable.camera_btn_base_l )).getIntrinsicWidth() +
									padding_width / 2 +
									(this.getCameraActivity().getResources().getDrawable( R.drawable.camera_icon_zoom_in )).getIntrinsicWidth();	
				}
			}else {
				// Portrait always starts from the tallest capture-mode name, then adds either the
				// capture bar stack with the recording time height or the zoom bar stack.
				bottomMargin = 0;
				// Get the max capture mode text height
				ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
				if( captureModeManager != null ) {
					bottomMargin += captureModeManager.getMaxCaptureModeNameTextHeight();
				}
				if(isZoomBarClosed && isMakeupBarClosed){
					int recording_time_text_height = 0;
					ICaptureBar captureBar = this.getUIComponent(ICaptureBar.class);
					if(captureBar != null)
						recording_time_text_height = captureBar.getRecordingTimeStringHeight();
					bottomMargin += this.getDimension( R.dimen.spacing ) * 2 + 
									this.getDimension(R.dimen.margin_m) +
									(this.getCameraActivity().getResources().getDrawable( R.drawable.camera_btn_base_l )).getIntrinsicWidth() + 
									this.getDimension(R.dimen.margin_l) * 3 +
									recording_time_text_height;
				}else {
					int padding_width = this.getDimension( R.dimen.capture_bar_primary_button_width)
							- (this.getCameraActivity().getResources().getDrawable( R.drawable.camera_btn_base_l )).getIntrinsicWidth() ;
					bottomMargin += this.getDimension(R.dimen.zoom_bar_container_right_offset) +
									this.getDimension(R.dimen.margin_m) +
									this.getDimension( R.dimen.spacing ) * 2 + 
									(this.getCameraActivity().getResources().getDrawable( R.drawable.camera_btn_base_l )).getIntrinsicWidth() +
									padding_width / 2 +
									(this.getCameraActivity().getResources().getDrawable( R.drawable.camera_icon_zoom_in )).getIntrinsicWidth() +
									this.getDimension(R.dimen.margin_l);
				}
					
			}
			
			// Margins are edited in place on the existing params; no layout request is made here,
			// and setupBubbleToastSize ends with one.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)m_BubbleToastContainer.getLayoutParams();
			layoutParams.topMargin = topMargin;
			layoutParams.bottomMargin = bottomMargin;
			
			// update rotation for toast container
			m_BubbleToastContainer.setRotation(rotation);
			
			// adjust position of toast that can be decided by the toast with highest priority
			ToastAlignMode topMostAlignMode = ToastAlignMode.AUTO;
			// Alignment uses the mode the selected handle holds for this rotation; with no handle
			// it stays AUTO.
			ToastHandle topMostHandle = selectToast();
			if(topMostHandle != null){
				switch(rotation){
				case Landscape:
					topMostAlignMode = topMostHandle.landscapeAlignMode;
					break;
				case InverseLandscape:
					topMostAlignMode = topMostHandle.inverseLandscapeAlignMode;
					break;
				case InversePortrait:
					topMostAlignMode = topMostHandle.inversePortraitAlignMode;
					break;
				case Portrait:
					topMostAlignMode = topMostHandle.portraitAlignMode;
					break;
				default:
					break;
				}
			}
			
			// Width 0 is temporary; setupBubbleToastSize replaces it with the computed toast
			// width.
			RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			switch(topMostAlignMode){
				// AUTO puts the toast at the bottom for Landscape and Portrait and at the top for
				// the inverse rotations.
				case AUTO:
					switch(rotation)
					{
						case Landscape:
						case Portrait:
							layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							break;
						default:
							layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							break;
					}
					break;
				case ALIGN_BOTTOM:
					layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					break;
				case ALIGN_TOP:
					layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					break;
				default:
					break;
			}
			m_BubbleToast.setLayoutParams(layoutParams1);
			
			this.setupBubbleToastSize();
		}
	}
}
