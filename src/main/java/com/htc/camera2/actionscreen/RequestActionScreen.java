/*
 * Shows the confirmation screen used when another application asked for the captured media. The
 * layout appears once the media is saved, or cached when no save is needed. Done returns the media
 * through the activity; re-capture deletes the latest saved media and closes the screen.
 * Broadcasts with the ACCEPT or DROP action trigger the same two paths through a receiver that is
 * registered when the layout opens and unregistered on close.
 */
package com.htc.camera2.actionscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.camera2.CaptureHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.io.FileSaveResult;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.widget.CaptureBarButton;

/**
 * Action screen to request captured media file by other application.
 * This action screen will appear to get user's confirmation for returning captured media file to caller application.
 *
 */
public class RequestActionScreen extends ActionScreen
{
	
	// Private fields
	private final BroadcastReceiver m_ControlIntentReceiver;
	private CaptureBarButton m_DoneButton;
	/**
	 * Makes sure the receiver is registered at most once per opening and unregistered only if it
	 * was registered.
	 */
	private boolean m_IsControlIntentReceiverRegistered;
	private boolean m_IsLayoutLoaded;
	/**
	 * Keeps openRequestLayout from showing the layout again when both openActionScreen and
	 * onMediaSaveCompleted reach it.
	 */
	private boolean m_IsRequestLayoutOpen;
	private CaptureBarButton m_ReCaptureButton;
	
	
	// Close RequestActionScreen instance
	@Override
	protected void closeActionScreen(boolean animation)
	{
		View layoutView = getLayout();
		// The layout is hidden at once with GONE; completeCloseActionScreen is called from here
		// only for animated closes.
		layoutView.setVisibility(View.GONE);
		m_IsRequestLayoutOpen = false;
		if(animation)
			completeCloseActionScreen();
		if(m_IsControlIntentReceiverRegistered)
		{
			this.getCameraActivity().unregisterReceiver(m_ControlIntentReceiver);
			m_IsControlIntentReceiverRegistered = false;
		}
	}
	
	
	// Done button click handler
	private void onDoneClicked()
	{
		LOG.V(TAG, "onDoneClicked() - start");
		if(this.isOpen())
		{
			this.getCameraActivity().returnRequestedMedia();
			LOG.V(TAG, "onDoneClicked() - end");
		}
	}
	
	
	// Handle key-down event.
	@Override
	protected boolean onKeyDown(int keyCode, KeyEventArgs e)
	{
		if(e.repeatCount == 0)
		{
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					// The back key acts as re-capture and is always consumed on its first press.
					onReCaptureClicked();
					return true;
				default:
					break;
			}
		}
		return super.onKeyDown(keyCode, e);
	}
	
	
	// Callback from saving media
	@Override
	protected void onMediaSaveCompleted(MediaSaveEventArgs e)
	{
		super.onMediaSaveCompleted(e);
		if(!this.isOpen() || this.isClosing())
			return;
		// A failed save closes the screen so that no missing media is returned to the caller.
		if(e.result != FileSaveResult.SUCCEEDED)
		{
			LOG.W(TAG, "Media save failed");
			this.close(ActionScreenCloseReason.AutoClose, false);
			return;
		}
		// openRequestLayout ignores the call if the layout is already open.
		this.openRequestLayout();
	}
	
	
	// Click handler of Re-Capture button
	private void onReCaptureClicked()
	{
		LOG.V(TAG, "onReCaptureClicked() - start");
		// Presses within 300 ms of m_ActionScreenStartTime are dropped. For a start at 10000 ms, a
		// press at 10250 gives 250 <= 300 and is discarded, while a press at 10301 goes on.
		if(SystemClock.elapsedRealtime() - m_ActionScreenStartTime <= 300)
			LOG.V(TAG, "triggered too fast, discard this re-capturing.");
		else
		{
			if(!this.isOpen())
				return;
			// When a save is needed, the press waits for it to finish and the latest media is then
			// deleted before closing with DeleteMedia. When no save is needed, the screen closes
			// without deleting anything.
			if(this.isMediaSaveNeeded())
			{
				if(!this.isMediaSaved())
				{
					LOG.W(TAG, "Media is not saved yet, close later");
					return;
				}
				this.getCameraThread().deleteLatestMedia();
			}
			this.close(ActionScreenCloseReason.DeleteMedia, true);
			LOG.V(TAG, "onReCaptureClicked() - end");
		}
	}
	
	
	// Open RequestActionScreen instance
	@Override
	protected void openActionScreen()
	{
		// The layout opens now only if the media is ready; otherwise onMediaSaveCompleted opens it
		// once the save succeeds.
		if(this.isMediaSaved() || (!this.isMediaSaveNeeded() && this.isMediaCached()))
			this.openRequestLayout();
	}
	
	
	// Show request-layout and register control-intent receiver.
	private void openRequestLayout()
	{
		if(!m_IsRequestLayoutOpen)
		{
			View layoutView = getLayout();
			this.showUI(layoutView, true, true);
			m_IsRequestLayoutOpen = true;
			m_DoneButton.requestFocus();
			if(!m_IsControlIntentReceiverRegistered)
			{
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.htc.camera2.intent.action.ACCEPT_TAKEN_MEDIA");
				intentFilter.addAction("com.htc.camera2.intent.action.DROP_TAKEN_MEDIA");
				// The receiver is registered with the CONTROL permission, so only broadcasts from
				// senders holding that permission are delivered.
				this.getCameraActivity().registerReceiver(m_ControlIntentReceiver, intentFilter, "com.htc.camera2.permission.CONTROL", null);
				m_IsControlIntentReceiverRegistered = true;
			}
		}
	}
	
	
	// Prepare RequestActionScreen instance
	@Override
	protected void prepareActionScreen(CaptureHandle captureHandle)
	{
		View baseLayout;
		SetupButtons:
		{
			// get layout reference
			baseLayout = this.getLayout();
			
			// setup buttons
			if(!m_IsLayoutLoaded)
			{
				// The views are looked up and listeners attached only on the first prepare. The
				// rotation and sizing below run on every prepare.
				m_DoneButton = (CaptureBarButton)baseLayout.findViewById(R.id.select_this);
				m_ReCaptureButton = (CaptureBarButton)baseLayout.findViewById(R.id.capture_new);
				if(m_DoneButton != null)
				{
					m_DoneButton.setIconResource(R.drawable.camera_icon_btn_done_l);
					m_DoneButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onDoneClicked();
						}
					});
				}
				if(m_ReCaptureButton != null)
				{
					m_ReCaptureButton.setIconResource(R.drawable.camera_icon_btn_retake_small);
					m_ReCaptureButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onReCaptureClicked();
						}
					});
				}
				if(ScreenResolution.CURRENT.hasNavigationBar)
				{
					// The navigation-bar height is added to both bottom margins only once, under
					// m_IsLayoutLoaded; repeating it would stack the offset on every prepare.
					ViewGroup.MarginLayoutParams recaptureMarginParams = (ViewGroup.MarginLayoutParams)m_ReCaptureButton.getLayoutParams();
					recaptureMarginParams.bottomMargin += ScreenResolution.CURRENT.navigationBarHeight;
					m_ReCaptureButton.requestLayout();
					ViewGroup.MarginLayoutParams doneMarginParams = (ViewGroup.MarginLayoutParams)m_DoneButton.getLayoutParams();
					doneMarginParams.bottomMargin += ScreenResolution.CURRENT.navigationBarHeight;
					m_DoneButton.requestLayout();
				}
				m_IsLayoutLoaded = true;
			}
			
			// rotate controls
			this.rotateView(m_DoneButton, this.getUIRotation());
			this.rotateView(m_ReCaptureButton, this.getUIRotation());
			
			// re-layout
			if( baseLayout instanceof RotateRelativeLayout ) {
				((RotateRelativeLayout)baseLayout).setRotation(this.getUIRotation());
			}
			// The layout is set to fill its parent after the rotation has been applied.
			ViewUtil.setWidth(baseLayout, ViewGroup.LayoutParams.MATCH_PARENT);
			ViewUtil.setHeight(baseLayout, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}
	
	
	/**
	 * Initialize RequestActionScreen instance.
	 * @param camera HTCCamera instance
	 */
	public RequestActionScreen(HTCCamera camera)
	{
		super("Request Action Screen", camera, R.layout.specific_request_layout);
		m_ControlIntentReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				LOG.V(TAG, "onReceive() - Control intent received : ", action);
				// Any other action is ignored; accept and drop reuse the same paths as the Done
				// and re-capture buttons.
				if("com.htc.camera2.intent.action.ACCEPT_TAKEN_MEDIA".equals(action))
					RequestActionScreen.this.onDoneClicked();
				else if("com.htc.camera2.intent.action.DROP_TAKEN_MEDIA".equals(action))
					RequestActionScreen.this.onReCaptureClicked();
			}
		};
	}
	
	
}
