package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;

/**
 * Component of AutoHDR Service Mode on UI thread
 */
public final class AutoHdrServiceModeUI extends UIComponent
{
	//##########Fields##########
	
	// Private fields
	private AutoHdrServiceModeController m_Controller;
	private boolean m_IsModeEntered;
	private boolean m_IsCaptureUIOpen;
	private boolean m_IsEnteredFromAutoScene;
	
	
	//##########Methods##########
	
	/**
	 * Create AutoHdrServiceModeUI instance
	 * @param cameraActivity Associated camera activity
	 */
	public AutoHdrServiceModeUI(HTCCamera cameraActivity)
	{
		super("AutoHDR Service Mode UI", true, cameraActivity, 0);
	}
	
	/**
	 * Close Auto-HDR capture UI
	 */
	private void closeCaptureUI()
	{
		// Acts only while the mode is entered, so exitAutoHdrServiceMode calls this before it
		// clears m_IsModeEntered.
		if(m_IsModeEntered)
			m_IsCaptureUIOpen = false;
	}
	
	/**
	 * Enter AutoHDR service mode.
	 * @param flags Flags passed to the controller.
	 */
	public void enterAutoHdrServiceMode(int flags)
	{
		// check state
		LOG.V(TAG, "enterAutoHdrServiceMode()");
		LOG.V(TAG, "enterAutoHdrServiceMode() - autoDetectedScene = "+getCameraActivity().autoDetectedScene.getValue());
		// Entering twice throws, while exiting twice only logs a warning and returns.
		if(m_IsModeEntered)
		{
			LOG.E(TAG, "Re-enter AutoHDR service mode");
			throw new IllegalStateException("Re-enter AutoHDR service mode");
		}
		
		// enter mode
		m_IsModeEntered = true;
		// The flag is set before linking so openCaptureUI below sees the mode as entered. Without
		// a controller the mode still counts as entered.
		if(this.linkToController())
			this.sendMessage(m_Controller, 10001, flags, 0, null);
		else
			LOG.E(TAG, "enterAutoHdrServiceMode() - No controller");
		this.openCaptureUI();
	}
	
	/**
	 * Exit AutoHDR service mode.
	 * @param flags Flags passed to the controller.
	 */
	public void exitAutoHdrServiceMode(int flags)
	{
		// check state
		LOG.V(TAG, "exitAutoHdrServiceMode()");
		if(!m_IsModeEntered)
		{
			LOG.W(TAG, "Re-exit AutoHDR service mode");
			return;
		}
		
		// close capture UI
		this.closeCaptureUI();
		
		// exit mode
		m_IsModeEntered = false;
		if(this.linkToController())
			this.sendMessage(m_Controller, 10002, flags, 0, null);
		else
			LOG.E(TAG, "exitAutoHdrServiceMode() - No controller");
	}
	
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		this.setupPropertyChangedCallbacks();
	}
	
	/**
	 * Open Auto-HDR capture UI
	 */
	private void openCaptureUI()
	{
		// Opens only once preview has started; otherwise the isPreviewStarted trigger opens it
		// later.
		if(m_IsModeEntered && !m_IsCaptureUIOpen)
		{
			HTCCamera cameraActivity = this.getCameraActivity();
			if(cameraActivity.isPreviewStarted.getValue())
				m_IsCaptureUIOpen = true;
		}
	}
	
	/**
	 * Setup property changed callbacks.
	 */
	private void setupPropertyChangedCallbacks()
	{
		HTCCamera cameraActivity = getCameraActivity();
		
		// open or close Auto-HDR capture UI along with capture UI
		cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
				// Auto-HDR capture UI follows the activity's capture UI flag.
				if(e.newValue)
					openCaptureUI();
				else
					closeCaptureUI();
			}
		});
		
		// open Auto-HDR capture UI when preview started
		this.legacyTriggers.add(new Trigger(cameraActivity.isPreviewStarted, true) {
			@Override
			protected void onEnter() {
				if(m_IsModeEntered)
					openCaptureUI();
			}
		});
		
		// exit Auto-HDR service mode if it is entered from Auto-Scene and taking picture state changes
		cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>() 
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e) {
				switch(e.newValue)
				{
					case Preparing:
					case Ready:
						// Exits only on Preparing or Ready, and only when entered from Auto-Scene.
						// The flag is cleared first so the exit runs once.
						if(m_IsEnteredFromAutoScene)
						{
							m_IsEnteredFromAutoScene = false;
							exitAutoHdrServiceMode(0);
						}
						break;
					default:
						return;
				}
			}
		});
	}

	/**
	 * Link to controller component on camera thread.
	 * @return Whether linked to controller or not.
	 */
	private boolean linkToController()
	{
		if(m_Controller!=null)
			return true;
		// Looked up lazily and cached. Message 10000 hands this UI to the controller once, on the
		// first successful link.
		m_Controller = (AutoHdrServiceModeController)this.getCameraThread().getComponentManager().getComponent("AutoHDR Service Mode Controller");
		if(m_Controller!=null)
		{
			this.sendMessage(m_Controller, 10000, 0, 0, this);
			return true;
		}
		return false;
	}
}
