package com.htc.camera2.component;

/**
 * Represents an objects that can manage components.
 */
public interface IComponentOwner 
{
	//--------------------------------------------------
	// Public methods
	//--------------------------------------------------
	
	/**
	 * Get ComponentFactory instance.
	 * @return ComponentFactory instance.
	 */
	public ComponentFactory getComponentFactory();
	
	/**
	 * Get ComponentManager instance.
	 * @return ComponentManager instance.
	 */
	public ComponentManager getComponentManager();
}
