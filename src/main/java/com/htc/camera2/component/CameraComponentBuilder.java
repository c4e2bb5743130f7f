package com.htc.camera2.component;

import android.util.Log;

import com.htc.camera2.HTCCamera;

/**
 * Abstract class of builder for camera component.
 * @param <TComponent> Type of camera component.
 */
public abstract class CameraComponentBuilder<TComponent extends Component> implements IComponentBuilder<TComponent>
{

	// Private fields
	private final ComponentCategory m_ComponentCategory;
	private final String m_ComponentName;
	/**
	 * Null when built through the two-argument constructor.
	 */
	private final Class<TComponent> m_ComponentType;


	/**
	 * Initialize new CameraComponentBuilder instance.
	 * @param componentName Name of component.
	 * @param componentCategory Category of component.
	 */
	protected CameraComponentBuilder(String componentName, ComponentCategory componentCategory)
    { this(componentName, null, componentCategory); }

	/**
	 * Initialize new CameraComponentBuilder instance.
	 * @param componentName Name of component.
	 * @param componentType Type of component.
	 * @param componentCategory Category of component.
	 */
	protected CameraComponentBuilder(String componentName, Class<TComponent> componentType, ComponentCategory componentCategory)
	{
		// An on-demand component without a type is only warned about, not rejected;
		// isSupportedComponentType then always returns false for it.
		if(componentCategory == ComponentCategory.OnDemand && componentType == null)
			Log.w("CameraComponentBuilder", "No type for on-demand component '" + componentName + "'");
		m_ComponentCategory = componentCategory;
		m_ComponentName = componentName;
		m_ComponentType = componentType;
	}


	/**
	 * Get category of component.
	 * @return Category.
	 */
	@Override
	public final ComponentCategory getComponentCategory()
    { return m_ComponentCategory; }


	/**
	 * Get name of component.
	 * @return Name.
	 */
	@Override
	public final String getComponentName()
	{ return m_ComponentName; }


	// Check is component supported or not.
	protected boolean isSupported(HTCCamera cameraActivity)
	{ return true; }
	

	/**
	 * Check whether this component is supported by current environment.
	 * @param args Activity reference (HTCCamera) must be given in argument.
	 * @return True when this component is supported by current environment.
	 * @exception IllegalArgumentException Activity reference is not given in argument.
	 */
	@Override
	public final boolean isSupported(Object ... args)
	{
		// The first argument must be the activity, and extra arguments are ignored. A missing or
		// wrong argument throws instead of returning false.
		if(args == null || args.length == 0 || !(args[0] instanceof HTCCamera))
			throw new IllegalArgumentException();
		return isSupported((HTCCamera)args[0]);
	}


	/**
	 * Check whether component type of current builder can be assigned to given type.
	 * @param componentType Target type.
	 * @return True if component type of current builder is assignable to target type.
	 */
	@Override
	public final boolean isSupportedComponentType(Class<?> componentType)
	{
		// True when the builder's type is the requested type or a subtype of it; false if either
		// type is null.
		return (componentType != null && m_ComponentType != null)
			? componentType.isAssignableFrom(m_ComponentType)
			: false;
	}

}
