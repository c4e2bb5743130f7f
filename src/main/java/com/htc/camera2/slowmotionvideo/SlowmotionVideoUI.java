/*
 * Main-thread side of slow motion. It sets the active property and passes enter and exit to the
 * camera-thread controller as messages: 10000 links this UI, 10001 enters with flags, and 10002
 * exits with flags. The controller is looked up the first time enter or exit runs, and the link
 * message is sent before the first enter or exit message.
 */
package com.htc.camera2.slowmotionvideo;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.LOG;
import com.htc.camera2.mainbar.IExpandableMenuUI;

public final class SlowmotionVideoUI extends ISlowmotionVideoController{
	private ICaptureBar m_CaptureBar;
	private IExpandableMenuUI m_ExpandableMenuUI;
	
	/** Controller linkage, link when enter() is called **/
	private SlowmotionVideoController m_Controller;
	private int m_Flags;

	SlowmotionVideoUI(HTCCamera cameraActivity){
		super("SlowmotionVideoUI", true, cameraActivity, false);
		this.disableAutoInflateView();
		this.disableMessageLogs();
	}
	
	@Override
	public void enter(int flags) {
		LOG.V(TAG,"enter Slowmotion start");
		
		// The active flag is set even when no controller is found; nothing is queued in that case,
		// so only a later enter call reaches the controller.
		this.isSlowmotionVideoActive.setValue(mPropertyOwnerKey, true);
		if (linkToController()){
			// enter slow motion
			sendMessage(m_Controller, 10001, flags, 0, null);
			m_Flags = flags;
			LOG.V(TAG,"enter Slowmotion end");			
		}else{
			LOG.W(TAG,"enter() - Cannot linke to controller, enter later");
		}
	}

	@Override
	public void exit(int flags) {
		LOG.V(TAG,"exit Slowmotion start");
		// Cleared before linking, so the property shows the exit even when no controller exists.
		this.isSlowmotionVideoActive.setValue(mPropertyOwnerKey, false);
		if (linkToController())
		{
			// exit slow motion
			sendMessage(m_Controller, 10002, flags, 0, null);
		}
		LOG.V(TAG,"exit Slowmotion end");
	}
	
	@Override
	protected void initializeOverride() {
		super.initializeOverride();
		this.m_CaptureBar = getCameraActivity().getComponentManager().getComponent(ICaptureBar.class);
		m_ExpandableMenuUI = this.getUIComponent(IExpandableMenuUI.class);

		if (m_ExpandableMenuUI == null)
			LOG.E(TAG, "initializeOverride() - No expandable menu UI");

	}
	
	/**
	 * The controller is cached after the first successful lookup, so the link message 10000 is
	 * sent only on that lookup.
	 */
	private boolean linkToController(){
		boolean result = false;
		
		if (m_Controller != null)
			result = true;
		else{
			m_Controller = getCameraThreadComponent(SlowmotionVideoController.class);		
			if (m_Controller != null){
				// link this UI to the controller
				sendMessage(m_Controller, 10000, 0, 0, SlowmotionVideoUI.this);
				result = true;
			}else
				LOG.E(TAG, "linkToController() - Cannot find SlowmotionVideoController");
		}
		
		return result;
	}
}
