/*
 * Shows HDR capture feedback on the UI side and relays HDR mode changes to an HDR controller that
 * it looks up by name on the camera thread. enterHdrMode and exitHdrMode flip m_IsModeEntered,
 * message the controller through linkToController, and open or close the capture-UI flag.
 * handleMessage turns messages posted to this component into one of two kinds of feedback, a
 * processing dialog or disabled capture, and also into a completed picture and an auto-HDR
 * highlight on the capture bar. Property callbacks set up at initialization enter HDR mode for an
 * auto-detected HDR scene while a picture is taken, and leave it once the state returns to
 * Preparing or Ready.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.AutoDetectedScene;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.photopattern.SelfTimerEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;

public final class HdrUI extends UIComponent
{
	//--------------------------------------------------
	// Constants
	//--------------------------------------------------
	
	// Message
	private static final int MSG_HDR_PROCESSING = 1;
	/**
	 * handleMessage expects these payloads: MSG_HDR_PROCESSING carries a Boolean in obj,
	 * MSG_HDR_PROCESSED carries an Object[] of {CaptureHandle, Boolean}, and
	 * MSG_HDR_PREPARING_CAPTURE_PHOTO carries nothing; the values continue from 1 to give 2 and 3.
	 */
	private static final int MSG_HDR_PROCESSED = MSG_HDR_PROCESSING + 1;
	private static final int MSG_HDR_PREPARING_CAPTURE_PHOTO = MSG_HDR_PROCESSED + 1;
	private static final int MSG_HDR_AUTO_HDR_CHANGED = 10020;
	
	//HDR Dialog handle
	private Handle m_ProcessingDialogHandle;
	
	// Auto HDR
	private Handle m_DisableCaptureHandle;
	/**
	 * Kept so that each MSG_HDR_AUTO_HDR_CHANGED can close the previous animation handle before
	 * taking a new one from the capture bar.
	 */
	private CaptureBar.AutoHDRAnimationHandle m_AutoHDRAnimationHandle;
	
	// Controller
	private HdrController m_HdrController;
	
	// State
	private boolean m_IsModeEntered;
	private boolean m_IsCaptureUIOpen;
	/**
	 * True only while HDR mode was entered by the takingPictureState callback, so that only this
	 * mode, and not one a caller entered, is left automatically on Preparing or Ready.
	 */
	private boolean m_IsEnteredFromAutoScene;
	private ICountDownTimer mCountDownTimer;
	
	// Private methods
	private void closeCaptureUI()
	{
		// Does nothing outside HDR mode, which is why exitHdrMode must call this before it clears
		// m_IsModeEntered.
		if(!m_IsModeEntered)
			return;
		m_IsCaptureUIOpen = false;
	}
	
	/**
	 * Called by system, user or internal logic to enter HDRMode.
	 * @param token Logic token provided by the caller.
	 */
	public void enterHdrMode(int token)
	{
		LOG.V(TAG, "enterHdrMode()");
		LOG.V(TAG, "enterHdrMode() - autoDetectedScene = " + getCameraActivity().autoDetectedScene.getValue());
		
		// A second enter throws while a second exit only warns, so callers must pair their calls;
		// m_IsModeEntered is set before openCaptureUI because that method returns at once while
		// the flag is false.
		if(m_IsModeEntered)
		{
			LOG.E(TAG, "Re-enter HDR mode");
			throw new IllegalStateException("Re-enter HDR mode");
		}
		
		// enter mode
		m_IsModeEntered = true;
		
		
		// notify controller
		if(this.linkToController())
			this.sendMessage(m_HdrController, 10001, token, 0, null);
		else
			LOG.E(TAG, "enterHdrMode() - No controller");
		
		// open capture UI
		this.openCaptureUI();
	}
	
	
	/**
	 * Called by system, user or internal logic to exit HDR mode.
	 * @param token Logic token provided by the caller.
	 */
	public void exitHdrMode(int token)
	{
		// Order matters here: closeCaptureUI runs while m_IsModeEntered is still true, since it
		// returns early otherwise and m_IsCaptureUIOpen would then stay true.
		LOG.V(TAG, "exitHdrMode()");
		
		// check mode entered
		if(!m_IsModeEntered)
		{
			LOG.W(TAG, "Re-exit HDR mode");
			return;
		}
		
		// close capture UI
		this.closeCaptureUI();
		
		// exit HDR mode
		m_IsModeEntered = false;
		
		// notify controller
		if (this.linkToController())
			this.sendMessage(m_HdrController, 10002, token, 0, null);
		else
			LOG.E(TAG, "exitHdrMode() - No controller");
	}
	
	
	/**
	 * When no controller can be found, every message is dropped, including those that would
	 * otherwise reach super.handleMessage.
	 */
	@Override
	protected void handleMessage(Message msg)
	{
		// check controller
		if(!this.linkToController())
			return;
		
		// dispatch message
		switch(msg.what)
		{
			case MSG_HDR_AUTO_HDR_CHANGED:
				// Auto-HDR highlighting is applied only under the V1 camera API; other APIs leave
				// any current animation handle in place.
				if(!getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V1))
					return;
				
				if(m_AutoHDRAnimationHandle!=null){
					com.htc.camera2.CloseableHandle.close(m_AutoHDRAnimationHandle);
					m_AutoHDRAnimationHandle = null;
				}

				ICaptureBar iCaptureBar = getCameraActivity().getComponentManager().getComponent(ICaptureBar.class);
				if(iCaptureBar!=null){
					// The returned handle is cast to the CaptureBar implementation type, so the
					// capture bar must hand out CaptureBar.AutoHDRAnimationHandle objects.
					m_AutoHDRAnimationHandle = (CaptureBar.AutoHDRAnimationHandle) iCaptureBar.getAutoHdrAnimationHandle();
					if(m_AutoHDRAnimationHandle!=null){
						LOG.V(TAG,"m_AutoHDRAnimationHandle.setHighlight(true)");
						m_AutoHDRAnimationHandle.setHighlight(true);
					}					
				}								
				break;
			case MSG_HDR_PROCESSING:
				this.onPhotoProcessing((Boolean)msg.obj);
				break;
			
			case MSG_HDR_PROCESSED:
				Object[] params = (Object[])msg.obj;
				this.onPhotoProcessed((CaptureHandle)params[0], (Boolean)(params[1]));
				break;
			case MSG_HDR_PREPARING_CAPTURE_PHOTO:
				this.onPreparingCapturePhoto();
				break;
			default:
				super.handleMessage(msg);
				break;
		}
		
	}
	
	/**
	 * Initialize HDR UI component.
	 */
	public HdrUI(HTCCamera cameraActivity)
	{
		// call super
		super("HDR UI", true, cameraActivity, 0);
	}
	
	
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// setup property callbacks
		this.setupPropertyChangedCallbacks();
	}
	
	
	/**
	 * Runs for MSG_HDR_PROCESSED. The dialog handle is cleared even when no dialog manager is
	 * found, the picture is completed only on success, and capture is re-enabled with the handle
	 * that onPreparingCapturePhoto stored.
	 */
	private void onPhotoProcessed(CaptureHandle handle, boolean success)
	{
		// close dialog
		if(m_ProcessingDialogHandle != null)
		{
			// get manager
			IProcessingDialogManager processingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
			if(processingDialogManager != null)
				processingDialogManager.closeProcessingDialog(m_ProcessingDialogHandle);
			else
				LOG.E(TAG, "onPhotoProcessed() - No IProcessingDialogManager interface");
			
			// clear handle
			m_ProcessingDialogHandle = null;
		}
		
		
		// notify capture handle
		if(success)
			this.getCameraActivity().completeTakingPicture(handle);
		
		
		// enable capture
		if(FeatureConfig.IsShowGrayOutUIForHDRCapturing() && (m_DisableCaptureHandle != null))
		{
			this.getCameraActivity().enableCapture(m_DisableCaptureHandle);
			m_DisableCaptureHandle = null;
		}
	}
	
	/**
	 * Only one form of feedback is used: with the gray-out feature on, onPreparingCapturePhoto
	 * disables capture instead, so no dialog is shown here; a false flag also skips the dialog.
	 */
	private void onPhotoProcessing(boolean success)
	{
		// show as dialog
		if(!FeatureConfig.IsShowGrayOutUIForHDRCapturing() && success)
		{
			// get manager
			IProcessingDialogManager processingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
			if(processingDialogManager != null)
				m_ProcessingDialogHandle = processingDialogManager.showProcessingDialog(R.string.processing_image);
			else
				LOG.E(TAG, "onPhotoProcessing() - No IProcessingDialogManager interface");
		}
	}
	
	
	private void onPreparingCapturePhoto()
	{
		// disable capture
		if(FeatureConfig.IsShowGrayOutUIForHDRCapturing())
			m_DisableCaptureHandle = this.getCameraActivity().disableCapture("HDR UI");
	}
	
	
	private void openCaptureUI()
	{
		// The UI counts as open only when HDR mode is entered and preview has started; if preview
		// is not running yet, the isPreviewStarted trigger calls this again once it starts.
		if (!m_IsModeEntered || m_IsCaptureUIOpen)
			return;

		HTCCamera cameraActivity = this.getCameraActivity();
		if(cameraActivity.isPreviewStarted.getValue())
		{
			m_IsCaptureUIOpen = true;
		}
	}
	
	
	// Setup property callback.
	private void setupPropertyChangedCallbacks()
	{
		HTCCamera cameraActivity = getCameraActivity();

		// capture UI state
		cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// open UI
				if(e.newValue)
					HdrUI.this.openCaptureUI();
				
				
				// close UI
				else
					HdrUI.this.closeCaptureUI();
			}
		});
		
		this.legacyTriggers.add(new Trigger(cameraActivity.isPreviewStarted, true) { @Override protected void onEnter() {
			if(m_IsModeEntered)
				HdrUI.this.openCaptureUI();
		}});
		
		// enter mode in taking picture state
		cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
			{
				switch(e.newValue)
				{
					// enter HDR mode when auto scene is HDR
					case TakingPicture:
						// Entering only when not already in HDR mode keeps enterHdrMode from
						// throwing; the auto-scene flag is set first so that the matching exit
						// below knows this mode is its own.
						if(getCameraActivity().autoDetectedScene.isValueEquals(AutoDetectedScene.Hdr) && !m_IsModeEntered)
						{
							m_IsEnteredFromAutoScene = true;
							HdrUI.this.enterHdrMode(0);
						}
						break;
					
					// exit HDR mode that is entered from auto scene
					case Preparing:
					case Ready:
						// Preparing and Ready both end an auto-entered mode; the flag is cleared
						// before exiting, so a repeated Ready does nothing.
						if(m_IsEnteredFromAutoScene)
						{
							m_IsEnteredFromAutoScene = false;
							HdrUI.this.exitHdrMode(0);
						}
						break;
				}
			}
		});
		
		mCountDownTimer =  cameraActivity.getComponentManager().getComponent(ICountDownTimer.class);
		if(null == mCountDownTimer){
			LOG.E(TAG, "ICountDownTimer interface not exist!!");			
		}else{
			mCountDownTimer.timerFinishedEvent.addHandler(new EventHandler<SelfTimerEventArgs>(){

				@Override
				public void onEventReceived(
						Event<SelfTimerEventArgs> event, Object sender,
						SelfTimerEventArgs e) {
					// Acts only in HDR mode. Message 10003 with 200L goes to the controller only
					// when the feature-table flag read here is false, which is its default;
					// otherwise only a log line is written.
					if(m_IsModeEntered){
						// play shutter sound at onShutter
						LOG.V(TAG, "timerFinishedEvent !!!!");					
						FeatureTable featureTable = FeatureTable.current();
						if(featureTable.getBoolean(FeatureTable.PLAY_SHUTTER_SOUND_ON_SHUTTER_CALLBACK_IN_SELFIE_COUNTDOWN, false)){
							LOG.V(TAG, "play shutter at onShutter");
						}else{
							sendMessage(m_HdrController, 10003, 200L);
						}
					}
				}});
		}
	}
	
	
	/**
	 * Make connection with controller.
	 * @return True if can connect to controller instance, otherwise false.
	 */
	private boolean linkToController()
	{
		// check existed connection
		if(m_HdrController != null)
			return true;
		
		// try get controller instance
		m_HdrController = (HdrController)this.getCameraThread().getComponentManager().getComponent("HDR Controller");
		if(m_HdrController != null)
		{
			// The first successful lookup caches the controller and sends it message 10000 with
			// this component as the object; a failed lookup caches nothing, so the next call tries
			// again.
			this.sendMessage(m_HdrController, 10000, 0, 0, this);
			return true;
		}
		return false;
	}
}
