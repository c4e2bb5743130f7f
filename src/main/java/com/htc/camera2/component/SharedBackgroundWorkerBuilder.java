package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;

final class SharedBackgroundWorkerBuilder implements IComponentBuilder<SharedBackgroundWorker>
{
	// Create instance.
	@Override
	public SharedBackgroundWorker createComponent(Object... args)
	{
		// The first argument chooses the constructor; an empty argument list or any other type
		// yields null.
		if(args.length >= 1)
		{
			Object arg = args[0];
			if(arg instanceof HTCCamera)
				return new SharedBackgroundWorker((HTCCamera)arg);
			if(arg instanceof CameraThread)
				return new SharedBackgroundWorker((CameraThread)arg);
		}
		return null;
	}
	
	
	// Get component category.
	@Override
	public ComponentCategory getComponentCategory()
	{
		return ComponentCategory.Realtime;
	}
	
	
	// Get name of component.
	@Override
	public String getComponentName()
	{
		return "Shared Background Worker";
	}
	
	
	// Check whether this builder supported or not.
	@Override
	public boolean isSupported(Object... args)
	{
		return true;
	}
	
	
	// Check whether given type supported or not.
	@Override
	public boolean isSupportedComponentType(Class<?> componentType)
	{
		// True for SharedBackgroundWorker or any of its supertypes, such as
		// ISharedBackgroundWorker; a null type gives false.
		return (componentType == null ? false : componentType.isAssignableFrom(SharedBackgroundWorker.class));
	}
}
