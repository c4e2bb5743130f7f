package com.htc.camera2.component;

import com.htc.camera2.CameraThread;

/**
 * Represents the component builder which can create new component from {@link CameraThread}.
 * @param <TComponent> Type of component.
 */
public abstract class CameraThreadComponentBuilder<TComponent extends Component> extends CameraComponentBuilder<TComponent>
{
	// Constructor
	protected CameraThreadComponentBuilder(String componentName)
	{
		super(componentName, ComponentCategory.Normal);
	}
	
	
    // Constructor
    protected CameraThreadComponentBuilder(String componentName, ComponentCategory category)
    {
        super(componentName, category);
    }
    
    
    // Constructor
    protected CameraThreadComponentBuilder(String componentName, Class<TComponent> componentType, ComponentCategory category)
    {
        super(componentName, componentType, category);
    }
    
    
    // [Abstract] Create component.
    public abstract TComponent createComponent(CameraThread cameraThread);
    
    
    // [Override] Create component.
    @Override
    public final TComponent createComponent(Object... args)
    {
        // The first argument must be a CameraThread. Null, an empty array, or another type throws
        // IllegalArgumentException without a message. Extra arguments are ignored.
        if (((args == null) || (args.length == 0)) || !(args[0] instanceof CameraThread))
        {
            throw new IllegalArgumentException();
        }
        return this.createComponent((CameraThread)args[0]);
    }
}
