package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.effect.IEffectController;
import com.htc.camera2.effect.ISceneController;

///////////////////////////////////////////////////////////////////////////////////////////////////
// AutoHdrServiceModeController class
///////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * Auto HDR service mode controller
 */
public final class AutoHdrServiceModeController extends CameraThreadComponent
{
	///////////////////////////////////////////////////////////
	// Construction
	///////////////////////////////////////////////////////////
	/**
	 * Create auto HDR service mode controller
	 * @param cameraThread Camera thread
	 */
	public AutoHdrServiceModeController(CameraThread cameraThread)
	{
		// call base
		super("AutoHDR Service Mode Controller", true, cameraThread);
	}
	
	
	
	///////////////////////////////////////////////////////////
	// Private members
	///////////////////////////////////////////////////////////
	private IEffectController m_EffectController;
	private boolean m_IsEntered;
	private ISceneController m_SceneController;
	private AutoHdrServiceModeUI m_UI;
	
	
	
	///////////////////////////////////////////////////////////
	// Handle message
	///////////////////////////////////////////////////////////
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			// on initialized
			case MSG_ON_INITIALIZED:
				// The UI object arrives in msg.obj, and this cast expects that type.
				m_UI = (AutoHdrServiceModeUI)msg.obj;
				break;
				
			// on enter AutoHDR service mode
			case MSG_ON_ENTER_AUTO_HDR_SERVICE:
				this.onEnterAutoHdrService(msg.arg1);
				break;
				
			// on exit AutoHDR service mode
			case MSG_ON_EXIT_AUTO_HDR_SERVICE:
				this.onExitAutoHdrService(msg.arg1);
				break;
				
			// call base
			default:
				super.handleMessage(msg);
                break;
		}
	}
	
	
	///////////////////////////////////////////////////////////
	// Initialization
	///////////////////////////////////////////////////////////
	@Override
	protected void initializeOverride()
	{
		// call base
		super.initializeOverride();
		
		// get components
		m_EffectController = this.getCameraThreadComponent(IEffectController.class);
		m_SceneController = this.getCameraThreadComponent(ISceneController.class);
	}
	
	
	///////////////////////////////////////////////////////////
	// Check support
	///////////////////////////////////////////////////////////
	/**
	 * Check whether AutoHDR service mode is supported or not
	 * @param camera Camera
	 * @return True if AutoHDR service mode is supported
	 */
	public static final boolean isSupported(HTCCamera camera)
	{
		// Reports unsupported for every camera.
		return false;
	}
	
	
	///////////////////////////////////////////////////////////
	// Enter AutoHDR service mode
	///////////////////////////////////////////////////////////
	private void onEnterAutoHdrService(int startFlags)
	{
		// A repeated enter is ignored, so enter and exit always alternate.
		if(m_IsEntered)
			return;
		m_IsEntered = true;
		
		// clear effects
		if (m_EffectController!=null) {
			// Color and GPU effects are cleared before the AutoHDR scene is set.
			m_EffectController.setColorEffect(null,false);
			m_EffectController.setGpuEffect(null);
		}
		if( m_SceneController!= null ){
		    // set AutoHDR scene
		    m_SceneController.setScene( "autohdr" );
		    LOG.V( TAG, "onEnterAutoHdrService() - setScene = AutoHDR" );
		}
	}
	
	
	///////////////////////////////////////////////////////////
	// Exit AutoHDR service mode
	///////////////////////////////////////////////////////////
	private void onExitAutoHdrService(int startFlags)
	{
		if(!m_IsEntered)
			return;
		// Exit only restores the "auto" scene; effects cleared on enter are not restored.
		m_IsEntered = false;
		
		if( m_SceneController!=null ){
	       m_SceneController.setScene( "auto" );
	    }
	}
	
	
	///////////////////////////////////////////////////////////
	// Message IDs
	///////////////////////////////////////////////////////////
	private static final int MSG_ON_INITIALIZED = 10000;
	private static final int MSG_ON_ENTER_AUTO_HDR_SERVICE = 10001;
	private static final int MSG_ON_EXIT_AUTO_HDR_SERVICE = 10002;
}
