package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Base class of builder for creating user-interface component.
 * @param <TComponent> Type of component.
 */
public abstract class UIComponentBuilder<TComponent extends Component> extends CameraComponentBuilder<TComponent>
{
	
	/**
	 * Initialize new UIComponentBuilder instance.
	 * @param name The name of component.
	 * @param category Category of component.
	 */
	protected UIComponentBuilder(String name, ComponentCategory category)
	{
		super(name, category);
	}

	
	/**
	 * Initialize new UIComponentBuilder instance.
	 * @param valueType The type of created component.
	 * @param name The name of component.
	 * @param category Category of component.
	 */
	protected UIComponentBuilder(String name, Class<TComponent> valueType, ComponentCategory category)
	{
		super(name, valueType, category);
	}

	
	/**
	 * Create component.
	 * @param args Argument array which is passing to this method. This parameter can not be null, and
	 * first argument must be owner of built component.
	 * @return Component created, or null if nothing to be created.
	 * @throws IllegalArgumentException Argument array is null or empty, or first argument is not an owner of built component.
	 */
	@Override
	public final TComponent createComponent(Object... args)
	{
		// Builders here can only build against an owning camera activity, so the owner must be the
		// first argument; extra arguments are ignored.
		if(args == null || args.length == 0 || !(args[0] instanceof HTCCamera))
			throw new IllegalArgumentException();
		// The instanceof test above makes this cast safe; a null first argument also fails that
		// test.
		return this.createComponent((HTCCamera)args[0]);
	}

	
	/**
	 * Create component.
	 * @param owner Owner of going to create component, must not be null.
	 * @return Component created, or null if nothing to be created.
	 */
	public abstract TComponent createComponent(HTCCamera owner);
	
}
