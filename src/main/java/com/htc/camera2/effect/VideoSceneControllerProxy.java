/*
 * UI-side proxy for the video scene controller. A ComponentBinder mirrors isSlowMotionEnable,
 * currentVideoScene and slowMotionSpeed from the camera-thread component onto the proxy's own
 * properties, and binds no events. setScene forwards to the bound source component, which reposts
 * to its own thread when needed; if binding fails, the call only logs. Deinitialization releases
 * the binder before the base teardown runs.
 */
package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.component.ComponentBinder;
import com.htc.camera2.event.Event;
import com.htc.camera2.property.Property;

/**
 * Video scene controller proxy.
 */
final class VideoSceneControllerProxy extends IVideoSceneController
{
	
	// Private fields
	private final ComponentBinder<IVideoSceneController, VideoSceneControllerProxy> m_ComponentBinder;
	
	
	// Constructor
	VideoSceneControllerProxy(HTCCamera camera)
	{
		super("Video Scene Controller Proxy (UI)", true, camera, camera.getCameraThread(), false);
		
		// initialize component binder
		m_ComponentBinder = new ComponentBinder<IVideoSceneController, VideoSceneControllerProxy>(camera.getCameraThread(), IVideoSceneController.class, this, this.propertyOwnerKey)
		{
			@Override
			protected ComponentBinder.BindingInfo<Event>[] getEventBindingInfo(IVideoSceneController sourceComponent, VideoSceneControllerProxy targetComponent)
			{
				// Returning null binds no events; only the three properties below are mirrored.
				return null;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected ComponentBinder.BindingInfo<Property>[] getPropertyBindingInfo(IVideoSceneController sourceComponent, VideoSceneControllerProxy targetComponent)
			{
				// Each entry links a source property to the proxy property of the same name, so UI
				// code reads the camera-thread values through the proxy.
				return new ComponentBinder.BindingInfo[]
				{
					new ComponentBinder.BindingInfo<Property>(sourceComponent.isSlowMotionEnable, targetComponent.isSlowMotionEnable),
					new ComponentBinder.BindingInfo<Property>(sourceComponent.currentVideoScene, targetComponent.currentVideoScene),
					new ComponentBinder.BindingInfo<Property>(sourceComponent.slowMotionSpeed, targetComponent.slowMotionSpeed)
				};
			}
		};
	}
	
	
	// Deinitialize.
	@Override
	protected void deinitializeOverride()
	{
		// release component binder
		m_ComponentBinder.release();
		// The binder is released first, so no property mirroring remains once the base class
		// deinitializes.
		super.deinitializeOverride();
	}
	
	@Override
	public void setScene(String scene, int flags)
	{
		// access directly
		if(m_ComponentBinder.bindToSourceComponent())
		{
			// Binding is attempted again on every call, so scene changes work as soon as the
			// source component becomes available.
			m_ComponentBinder.getSourceComponent().setScene(scene, flags);
		}
		else
		{
			LOG.V(TAG, "setScene() - Cannot bind to IVideoSceneController");
		}
	}
	
}
