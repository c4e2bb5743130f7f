/*
 * Shows and hides one processing dialog inside a rotatable container, keyed by handles.
 * showProcessingDialog creates a handle on any thread, then on the dependency thread makes it the
 * current handle, inflates the views on first use, applies style, text and width, and shows the
 * container. closeProcessingDialog hides the container only for the current handle, so an older
 * handle does nothing. While the dialog is visible, rotation callbacks re-rotate and resize it,
 * and a trigger on the activity's paused property closes it when flag bit 1 was given.
 */
package com.htc.camera2.component;

import android.graphics.Color;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.Util;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.trigger.Trigger;

final class ProcessingDialogManager extends IProcessingDialogManager
{
	
	// Private fields
	private boolean m_CloseDialogWhenPausing;
	/**
	 * Handle of the dialog on screen, or null. It is compared by reference, so only this exact
	 * object can close the dialog.
	 */
	private Handle m_CurrentDialogHandle;
	private View m_Dialog;
	private RotateRelativeLayout m_DialogContainer;
	/**
	 * A value of -1 means the cap is not computed yet; each orientation's cap is computed once and
	 * then reused.
	 */
	private int m_MaxDialogWidthLandscape = -1;
	private int m_MaxDialogWidthPortrait = -1;
	private boolean m_StyleLight;
	private TextView m_DialogTextView;
	private Handle m_ShowSystemBarHandle;
	
	
	/**
	 * Initialize new ProcessingDialogManager instance.
	 */
	ProcessingDialogManager (HTCCamera cameraActivity)
	{
		super("Processing Dialog Manager", true, cameraActivity, false);
	}
	
	
	// Close processing dialog.
	@Override
	public void closeProcessingDialog(final Handle handle)
	{
		// check handle
		if(handle == null)
		{
			// This path is also reached from deinitializeOverride when no dialog is open, because
			// it passes the current handle even when that is null.
			LOG.W(TAG, "closeProcessingDialog() - Null handle");
			return;
		}
				
		// switch thread
		if(!this.isDependencyThread())
		{
			LOG.V(TAG, "closeProcessingDialog() - Called from another thread");
			// The call is re-posted so that view and field access stay on the dependency thread;
			// the caller returns before the dialog is actually hidden.
			this.invokeAsync(new Runnable(){
				@Override
				public void run() 
				{
					ProcessingDialogManager.this.closeProcessingDialog(handle);
				}
			});
			return;
		}
		
		// close current dialog
		LOG.V(TAG, "closeProcessingDialog() - Handle : ", handle);
		// A handle whose dialog was replaced by a newer showProcessingDialog call fails this
		// check, so a late close from the old caller cannot hide the newer dialog.
		if(m_CurrentDialogHandle == handle)
		{
			// hide dialog
			showUI(m_DialogContainer, false, true);
			
			// hide navigation bar
			if (m_ShowSystemBarHandle != null) {
				this.getCameraActivity().hideNavigationBar(m_ShowSystemBarHandle);
				m_ShowSystemBarHandle = null;
			}
			
			// clear current handle
			m_CurrentDialogHandle = null;
		}
	}
	
	
	// Deinitialize component.
	@Override
	protected void deinitializeOverride() 
	{
		// close processing dialog
		this.closeProcessingDialog(m_CurrentDialogHandle);
		
		// release view
		m_DialogContainer = null;
		m_DialogTextView = null;
		
		// call super
		super.deinitializeOverride();
	}
	
	
	// Initialize component.
	@Override
	protected void initializeOverride() 
	{
		// call super
		super.initializeOverride();
		final HTCCamera cameraActivity = this.getCameraActivity();
		
		// setup triggers
		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true)
		{
			// The dialog closes on pause only when the current dialog was shown with flag bit 1;
			// other dialogs stay open.
			@Override
			protected void onEnter() 
			{
				// close dialog automatically
				if(m_CurrentDialogHandle != null && m_CloseDialogWhenPausing)
				{
					LOG.V(TAG, "Close dialog automatically");
					closeProcessingDialog(m_CurrentDialogHandle);
				}
			}
		});
	}
	
	
	// Called when entering fake UI rotation.
	@Override
	protected void onEnteringFakeUIRotation(UIRotation fakeRotation, UIRotation unnormalizedUIRotation) 
	{
		// Entering fake rotation is handled as a change from the unnormalized rotation to the fake
		// one; exiting swaps the arguments to return to the real rotation.
		this.onUIRotationChanged(unnormalizedUIRotation, fakeRotation);
	}
	
	
	// Called when exiting fake UI rotation.
	@Override
	protected void onExitingFakeUIRotation(UIRotation fakeRotation, UIRotation unnormalizedUIRotation) 
	{
		this.onUIRotationChanged(fakeRotation, unnormalizedUIRotation);
	}
	
	
	// Called when normalized UI rotation changed.
	@Override
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation)
	{
		// A hidden dialog is skipped here, because the private showProcessingDialog re-applies
		// rotation and size every time it shows the dialog.
		if(m_DialogContainer != null && m_DialogContainer.getVisibility() == View.VISIBLE)
		{
			// move dialog
			m_DialogContainer.setRotation(rotation);
			
			// update dialog width
			this.updateDialogSize(rotation);
		}
	}
	
	
	/**
	 * Show progress dialog. This method can be called from any thread.
	 * @return Handle of progress dialog.
	 */
	@Override
	public Handle showProcessingDialog(final String message, final int flags)
	{
		// create handle
		final SessionHandle handle = new SessionHandle("ProcessingDialog");
		// The handle is created before the thread switch so it can be returned at once, even when
		// the dialog appears later on the dependency thread.
		LOG.V(TAG, "showProcessingDialog() - Create handle : ", handle);
		
		// switch thread
		if(this.isDependencyThread())
			this.showProcessingDialog(handle, message, flags);
		else
		{
			LOG.V(TAG, "showProcessingDialog() - Called from another thread");
			this.invokeAsync(new Runnable(){
				@Override
				public void run() 
				{
					ProcessingDialogManager.this.showProcessingDialog(handle, message, flags);
				}
			});
		}
		
		// return handle
		return handle;
	}
	
	
	// Show progress dialog.
	private void showProcessingDialog(final Handle handle, final String message, int flags)
	{
		// check state
		if(!this.isRunning())
		{
			// The caller still holds the returned handle, but it never becomes current, so closing
			// it later does nothing.
			LOG.W(TAG, "showProcessingDialog() - Component is not running");
			return;
		}
		
		// set current dialog
		LOG.V(TAG, "showProcessingDialog() - Handle : ", handle);
		// A new dialog replaces the previous handle without closing anything; the old handle can
		// no longer hide the dialog.
		m_CurrentDialogHandle = handle;
		
		// get flags (1: close when pausing, 2: light style)
		boolean closeWhenPausing = (flags & 1) != 0;
		// For example, flags 3 sets both close-when-pausing and light style, and flags 0 gives a
		// dark dialog that stays open across a pause.
		m_CloseDialogWhenPausing = closeWhenPausing;
		m_StyleLight = (flags & 2) != 0;
		
		// initialize UI
		if(m_DialogContainer == null)
		{
			// Views are looked up only on the first show and kept in fields for later shows.
			m_DialogContainer = (RotateRelativeLayout)this.getCameraActivity().findViewById(R.id.processing_dialog_container);
			m_Dialog = m_DialogContainer.findViewById(R.id.processing_dialog);
			// On the first lookup the dialog may still be a ViewStub, so it is inflated and
			// m_Dialog then points to the inflated view.
			if(m_Dialog instanceof ViewStub)
			{
				m_Dialog = ((ViewStub)m_Dialog).inflate();
				m_Dialog.setBackgroundResource(R.drawable.common_dialogbox_full_dark);
			}
			m_DialogTextView = (TextView)m_DialogContainer.findViewById(R.id.progress_dialog_message);
			m_DialogTextView.setTextAppearance(this.getCameraActivity(), R.style.b_button_primary_m);
		}
		m_DialogContainer.setRotation(this.getUIRotation());
		
		// The dark style shows the message in upper case; the light style shows it as given.
		String sMessage = m_StyleLight ? message : Util.toUpperCase(getCameraActivity(), message);
		m_DialogTextView.setText(sMessage);
		
		// Style and size are applied after the text is set, so the measurement in updateDialogSize
		// reflects the new message.
		this.setupDialogStyle();
		
		// update dialog size
		this.updateDialogSize(this.getUIRotation());
		
		// show dialog
		this.showUI(m_DialogContainer, true, true);
	}
	
	
	// Update size of dialog.
	private void updateDialogSize(UIRotation rotation)
	{
		// check dialog
		if(m_Dialog == null)
			return;
		
		// measure size
		m_Dialog.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		
		// calculate max width and adjust size
		int width;
		// For example, with SCREEN_WIDTH 1080 the landscape cap is (int)(1080 × 0.79) = 853. The
		// portrait cap is SCREEN_HEIGHT minus margin_m_2.
		if(rotation.isLandscape())
		{
			if(m_MaxDialogWidthLandscape < 0)
				m_MaxDialogWidthLandscape = (int)((double)DisplayDevice.SCREEN_WIDTH * 0.79);
			// The dialog keeps its natural unspecified-measure width unless that width exceeds the
			// cap for the current orientation.
			width = Math.min(m_MaxDialogWidthLandscape, m_Dialog.getMeasuredWidth());
		}
		else//PORTRAIT
		{
			if(m_MaxDialogWidthPortrait < 0)
				m_MaxDialogWidthPortrait = DisplayDevice.SCREEN_HEIGHT - this.getDimension(R.dimen.margin_m_2);
			width = Math.min(m_MaxDialogWidthPortrait, m_Dialog.getMeasuredWidth());
		}
		ViewUtil.setWidth(m_Dialog, width);
	}
	
	
	// Setup background and position of dialog according to style.
	private void setupDialogStyle() {
		
		RelativeLayout.LayoutParams orig_lp = (android.widget.RelativeLayout.LayoutParams) m_Dialog.getLayoutParams();
		// Fresh params copy only width and height, which drops rules left by the other style;
		// reusing orig_lp would combine bottom and center rules.
		RelativeLayout.LayoutParams new_lp = new RelativeLayout.LayoutParams(orig_lp.width, orig_lp.height);
		
		if (m_StyleLight) {
			
			// no dim background
			m_DialogContainer.setBackgroundColor(Color.TRANSPARENT);
			
			// gap
			int gap = this.getDimension(R.dimen.margin_m);
			
			// bottom-center
			new_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			new_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// In portrait with a navigation bar, a 144 px bar and a 24 px gap give 144 + 48 = 192;
			// otherwise the margin is just 48.
			new_lp.bottomMargin = ((this.getUIRotation().isPortrait()) && ScreenResolution.CURRENT.hasNavigationBar ? 
					ScreenResolution.CURRENT.navigationBarHeight : 0) + gap*2;
			m_Dialog.setLayoutParams(new_lp);
			
		} else {
			
			// dim background
			m_DialogContainer.setBackgroundColor(this.getCameraActivity().getResources().getColor(R.color.processing_dialog_background_dim));
			
			// center
			new_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			m_Dialog.setLayoutParams(new_lp);
			
		}
	}
	
}
