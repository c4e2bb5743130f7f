/*
 * UI-side ISceneController that forwards setScene to the camera-thread scene controller through a
 * component binder. The binder is made in the constructor and released when the proxy is
 * deinitialized. Each call tries to bind first, and if no source component is available it only
 * logs.
 */
package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.component.ComponentBinder;
import com.htc.camera2.component.SimpleComponentBinder;

/**
 * Proxy of ISceneController implementation.
 */
final class SceneControllerProxy extends ISceneController
{

    // Private fields
	private final ComponentBinder<ISceneController, SceneControllerProxy> m_ComponentBinder;


    // Constructor
    SceneControllerProxy(HTCCamera cameraActivity)
    {
        super("Scene Controller Proxy (UI)", true, cameraActivity, false);
        m_ComponentBinder = new SimpleComponentBinder<>(this.getCameraThread(), ISceneController.class, this);
    }
    
    
    @Override
    protected void deinitializeOverride()
    {
    	m_ComponentBinder.release();
    	super.deinitializeOverride();
    }
	

	@Override
	public void setScene(String scene, boolean applyImmediately) 
	{
		// Binding is tried on every call, so a controller that appears after construction is still
		// reached; if binding fails, the request is logged and not forwarded.
		if(m_ComponentBinder.bindToSourceComponent())
			m_ComponentBinder.getSourceComponent().setScene(scene, applyImmediately);
		else
			LOG.V(TAG, "setScene() - Cannot bind to ISceneController");
	}
}
