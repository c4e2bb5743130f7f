package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.HtcCallbackEventArgs;
import com.htc.camera2.IAutoSceneController;
import com.htc.camera2.LOG;
import com.htc.camera2.effect.IEffectController;
import com.htc.camera2.effect.ISceneController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;

/**
 * Component of Auto-Scene controller on camera thread
 */
public final class AutoSceneController extends IAutoSceneController
{
	// ##########Fields##########
	private AutoSceneUI m_AutoSceneUI;

	private IEffectController m_EffectController;
	HtcCallbackEventArgs m_LatestEventArgs;
	private ISceneController m_SceneController;

	// ##########Methods##########
	/**
	 * Create AutoSceneController component
	 * 
	 * @param cameraThread
	 *            Camera thread
	 */
	AutoSceneController(CameraThread cameraThread)
	{
		super("Auto-Scene Controller", true, cameraThread, false);
	}

	/**
	 * Handle messages
	 * 
	 * @param msg
	 *            Message
	 */
	@Override
	protected void handleMessage(Message msg)
	{
		// handle message
		switch(msg.what)
		{
		// scene enter
			case 10001:
				this.onEnterSmartSceneDetector();
				break;

			// scene exit
			case 10002:
				this.onExitSmartSceneDetector();
				break;

			// link from UI
			case 10003:
				// Link message carrying the UI. The cached scene result is pushed right away so
				// the UI need not wait for the next callback.
				m_AutoSceneUI = (AutoSceneUI)msg.obj;
				this.notifySmartSceneToUI();
				break;

			// other messages
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	/**
	 * Called when it is going to enter smart scene detector
	 */
	private void onEnterSmartSceneDetector()
	{
		LOG.V(TAG, "onEnterSmartSceneDetector()");

		// clear current color & GPU effect
		if (m_EffectController != null)
		{
			m_EffectController.setColorEffect(null, false);
			m_EffectController.setGpuEffect(null);
		}

		// change the scene mode to auto, in order to let the smart scene event work.
		if(m_SceneController != null)
			m_SceneController.setScene("auto");
		LOG.V(TAG, "onEnterSmartSceneDetector() - setScene = autoScene");

		// disable WDR mode, wait for the event update.
		this.isWdrScene.setValue(this.propertyOwnerKey, false);

		// enable auto-detect scene
		CameraController controller = this.getCameraThread().getCameraController();
		if (controller != null)
		{
			LOG.V(TAG, "onEnterSmartSceneDetector() - Enable smart scene detect");
			// Reapplying the camera parameters is the only step here that applies the change to
			// the camera; exit relies on the same call.
			controller.doSetCameraParameters();
		}
		else
			LOG.E(TAG, "onEnterSmartSceneDetector() - Cannot enable smart scene detect because there is no camera controller");
	}

	/**
	 * Called when it is going to exit smart scene detector
	 */
	private void onExitSmartSceneDetector()
	{
		LOG.V(TAG, "onExitSmartSceneDetector()");
		
		// disable auto-detect scene
		CameraController controller = this.getCameraThread().getCameraController();
		if(controller!=null)
		{
			LOG.V(TAG, "onExitSmartSceneDetector() - Disable smart scene detect");
			controller.doSetCameraParameters();
		}
		else
			LOG.E(TAG, "onExitSmartSceneDetector() - Cannot disable smart scene detect because there is no camera controller");
		// WDR flag is cleared on exit whether or not a camera controller was found.
		this.isWdrScene.setValue(propertyOwnerKey, false);
		
		// reset scene mode.
		ISceneController cont = this.getCameraThreadComponent(ISceneController.class);
		if(cont != null)
		{
			cont.setScene("auto");
			LOG.V(TAG, "onExitSmartSceneDetector() - setScene = autoScene");
		}
		else
			LOG.W(TAG, "onExitSmartSceneDetector() - No ISceneController to reset scene mode");
	}

	/**
	 * Initialize controller
	 */
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
			
		// find component
		m_AutoSceneUI = this.getUIComponent(AutoSceneUI.class);
		m_EffectController = this.getCameraThreadComponent(IEffectController.class);
		m_SceneController = this.getCameraThreadComponent(ISceneController.class);
			
		// initialize
		if(m_AutoSceneUI!=null)
			this.sendMessage(m_AutoSceneUI, 10003, 0, 0, this);
		// The handler checks m_AutoSceneUI for null because the UI may not be linked when
		// callbacks start arriving.
		CameraThread cameraThread = this.getCameraThread();
		cameraThread.HtcCallbackReceivedEvent.addHandler(
			new EventHandler<HtcCallbackEventArgs>() 
			{
				@Override
				public void onEventReceived(Event<HtcCallbackEventArgs> e, Object sender, HtcCallbackEventArgs args)
				{
					// Only callback type 7 carries the scene result; other types are ignored. The
					// latest one is cached so a UI that links later still gets it.
					if(args.type != 7)
						return;
					AutoSceneController.this.m_LatestEventArgs = args;
						
					// notify
					if(AutoSceneController.this.m_AutoSceneUI != null)
						notifySmartSceneToUI();
				}		
			}
		);
	}

	/**
	 * notify the latest smart scene status to UI
	 */
	private void notifySmartSceneToUI()
	{

		if (m_LatestEventArgs!=null  && m_LatestEventArgs.type == 7)
		{
			// arg2 equal to 1 marks a WDR scene; any other value clears the flag.
			this.isWdrScene.setValue(this.propertyOwnerKey, m_LatestEventArgs.arg2 == 1);
			sendMessage(m_AutoSceneUI, 10001, 0, 0, m_LatestEventArgs, 0l, true);
		}
	}
}
