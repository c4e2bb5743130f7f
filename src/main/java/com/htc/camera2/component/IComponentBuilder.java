package com.htc.camera2.component;

/**
 * Represents a builder of component in Camera app.
 * @param <TComponent> Type of component to build.
 */
public interface IComponentBuilder<TComponent extends Component>
{
	//--------------------------------------------------
	// Public methods
	//--------------------------------------------------
	
	/**
	 * Create component instance.
	 * @return Component instance.
	 */
	TComponent createComponent(Object... params);
	
	/** Get category of component that can be created. */
	public ComponentCategory getComponentCategory();
	
	/** Get name of component that can be created. */
	public String getComponentName();
	
	/**
	 * Check whether component is supported by current product or not.
	 * @return Whether component is supported by current product or not.
	 */
	public boolean isSupported(Object... params);
	
	/**
	 * Check whether the type of component is supported by current product or not.
	 * @param componentType Type of component.
	 * @return Whether the type of component is supported by current product or not.
	 */
	public boolean isSupportedComponentType(Class<?> componentType);
}
