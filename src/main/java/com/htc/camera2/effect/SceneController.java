/*
 * Holds the latest requested scene and writes it into the camera controller's scene mode on the
 * camera thread. A setScene call from another thread is posted as message 10001 carrying the scene
 * and flag, and handleMessage unpacks it back into setScene. On its own thread, setScene refuses
 * changes while Zoe, Panorama or selfie panorama is active unless the scene matches that mode.
 * Otherwise it stores a new SceneHandle and writes the mode at once, except in video mode. After
 * each preview start, a handler on preparingParamsAfterPreviewStartEvent applies a stored non-auto
 * scene once in photo mode, or resets to auto in other modes, using the handle's flag to track
 * what was written.
 */
package com.htc.camera2.effect;

import android.os.Message;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraThread;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.panorama.IPanoramaController;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.zoe.IZoeController;

/**
 * Class to define Simple Scene Controller which indicates scene related API.
 */
final class SceneController extends ISceneController
{
	
	// Private members
	private IZoeController m_ZoeController;
	private IPanoramaController m_PanoramaController;
	/**
	 * Latest accepted scene, replaced on each accepted setScene call and read by the preview
	 * handler; while null the handler does nothing.
	 */
	private SceneHandle m_SceneHandle;
	private ISelfiePanoramaController m_SelfiePanoramaController;

	// Constructor
	public SceneController(CameraThread cameraThread)
	{
		super("Scene Controller", true, cameraThread, false);
	}
	
	/**
	 * Pairs a scene name with a flag telling whether it has already been written into camera
	 * parameters, so the preview handler does not write it again on every preview start.
	 */
	private class SceneHandle extends Handle
	{
		public String scene = "auto";
		private Boolean isSceneHaveSetToParam = false;
		
		public SceneHandle(String scene)
		{
			super(scene);
			this.scene = scene;
		}
		
		public boolean isSceneSettled()
		{
			return isSceneHaveSetToParam;
		}
		
		public void setToParam(boolean set)
		{
			isSceneHaveSetToParam = set;
		}
	}

	@Override
	protected void handleMessage(Message msg)
	{
		// Handle message
		switch(msg.what)
		{
			// Posted by setScene from another thread; obj is Object[]{scene, applyImmediately},
			// unpacked here in that order.
			case 10001:
				Object[] params = (Object[])msg.obj;
				this.setScene((String)params[0], (boolean)params[1]);
				break;
			
			default:
				super.handleMessage(msg);
				break;
		}
	}

	@Override
	protected void initializeOverride()
	{
		// Call super
		super.initializeOverride();
		
		// Get component
		final CameraThread cameraThread = this.getCameraThread();
		m_ZoeController = cameraThread.getComponentManager().getComponent(IZoeController.class);
		m_PanoramaController = cameraThread.getComponentManager().getComponent(IPanoramaController.class);
		m_SelfiePanoramaController = cameraThread.getComponentManager().getComponent(ISelfiePanoramaController.class);
	
		// Subscribe event
		cameraThread.preparingParamsAfterPreviewStartEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>() {

			@Override
			public void onEventReceived(Event<CameraParamsSetupEventArgs> event,
					Object sender, CameraParamsSetupEventArgs e) {
				// Apply a pending photo scene, or reset to auto outside photo mode
				if(m_SceneHandle != null && !m_SceneHandle.scene.equals("auto"))
				{
					// In photo mode the stored scene is written only once; in other modes the
					// camera is forced to auto and the flag is cleared, so going back to photo
					// mode writes the scene again.
					if(cameraThread.mode.equals(CameraMode.Photo))
					{
						if(!m_SceneHandle.isSceneSettled())
						{
							e.cameraController.setSceneMode(m_SceneHandle.scene);
							e.notifyParameterChanged();
							m_SceneHandle.setToParam(true);
						}
					}
					else
					{
						LOG.V(TAG,"initializeOverride() - setScene = AutoScene");
						e.cameraController.setSceneMode("auto");
						e.notifyParameterChanged();
						m_SceneHandle.setToParam(false);
					}	
				}
			}
		});
	}

	@Override
	public void setScene(String scene, boolean applyImmediately)
	{
		// Handle thread switch
		if(!this.isDependencyThread())
		{
			LOG.V(TAG, "setScene() - Called from another thread");
			// Re-enters setScene on the component's thread through handleMessage; nothing is
			// applied on the calling thread.
			this.sendMessage(this, 10001, 0, 0, new Object[]{ scene, applyImmediately }, true);
			return;
		}

		// Check state
		if(!this.isRunning())
		{
			LOG.E(TAG, "setScene() - Component is not running");
			return;
		}

		// Link to Zoe Controller
		if(m_ZoeController == null)
			m_ZoeController = this.getCameraThread().getComponentManager().getComponent(IZoeController.class);

		// Check Zoe state
		if(m_ZoeController != null && m_ZoeController.isZoeActive.getValue() && !"zoe".equals(scene))
		{
			LOG.E(TAG, "setScene() - Do not change scene when Zoe is active");
			return;
		}

		// Link to Panorama Controller
		if(m_PanoramaController == null)
			m_PanoramaController = this.getCameraThread().getComponentManager().getComponent(IPanoramaController.class);
		
		// Check Panorama state
		if(m_PanoramaController != null && m_PanoramaController.isPanoramaActive.getValue() && !"panorama".equals(scene))
		{
			LOG.E(TAG, "setScene() - Do not change scene when Panorama is active");
			return;
		}
		
		// Link to selfie Panorama Controller
		if(m_SelfiePanoramaController == null){
			m_SelfiePanoramaController = this.getCameraThread().getComponentManager().getComponent(ISelfiePanoramaController.class);
		}
		// As with the Panorama check, only "panorama" may be set while selfie panorama is active;
		// "zoe" is likewise the only scene let through above while Zoe is active.
		if(m_SelfiePanoramaController != null && m_SelfiePanoramaController.isSelfiePanoramaActive.getValue() && !"panorama".equals(scene)) {
			LOG.E(TAG, "setScene() - Do not change scene when SelfiePanorama is active");
			return;
		}
		
		// Check parameter
		if(scene == null)
			scene = "auto";
		
		// A new handle starts unsettled, and it is stored before the video-mode check, so a scene
		// chosen in video mode is still kept for the preview handler.
		m_SceneHandle = new SceneHandle(scene);
		// Drops queued 10001 requests so that an older request still in the queue cannot overwrite
		// this newer scene afterwards.
		this.removeMessages(10001);
		
		//For Video Scene setting only
		if(this.getCameraThread().mode.equals(CameraMode.Video)){
			LOG.V(TAG, "setScene() - Do not set photo scene in video mode");
			return;
		}else{
			
			//Set Photo Scene
			CameraController cameraController = getCameraThread().getCameraController();
			if(cameraController != null)
			{
				LOG.V(TAG, "setScene(", scene, ", ", applyImmediately, ")");
				// Marked settled before writing, so the next preview start will not write it
				// again; if the controller is null, the flag stays false and the preview handler
				// writes it later in photo mode.
				m_SceneHandle.setToParam(true);
				cameraController.setSceneMode(scene);
				// Without applyImmediately the mode is only staged in the controller until
				// parameters are next pushed.
				if(applyImmediately)
					cameraController.doSetCameraParameters();
			}
		}
	}
}
