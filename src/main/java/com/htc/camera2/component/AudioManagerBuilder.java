/*
 * Builds the realtime "Audio Manager" component from an HTCCamera or a CameraThread given as the
 * first argument, and reports support unconditionally.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;

final class AudioManagerBuilder implements IComponentBuilder<AudioManager>
{
	@Override
	public AudioManager createComponent(Object ... args)
	{
		// With no arguments, or a first argument of any other type, nothing is built and null is
		// returned.
		if(args.length >= 1)
		{
			Object arg0 = args[0];
			if(arg0 instanceof HTCCamera)
				return new AudioManager((HTCCamera)arg0, ((HTCCamera)arg0).getCameraThread());
			else if(arg0 instanceof CameraThread)
				return new AudioManager(((CameraThread)arg0).getCameraActivity(), (CameraThread)arg0);
		}
		return null;
	}

	@Override
	public ComponentCategory getComponentCategory()
	{
		return ComponentCategory.Realtime;
	}

	@Override
	public String getComponentName()
	{
		return "Audio Manager";
	}

	@Override
	public boolean isSupported(Object ... args)
	{
		return true;
	}

	@Override
	public boolean isSupportedComponentType(Class<?> type)
	{
		// True for AudioManager or any type it extends or implements, so Object.class also
		// matches; null gives false.
		return (type != null) && type.isAssignableFrom(AudioManager.class);
	}
}
