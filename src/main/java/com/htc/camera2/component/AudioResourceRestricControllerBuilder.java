/*
 * Builds one AudioResourceRestricController per call from the given camera activity, registered
 * under that class name in the Normal component category of UI components.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

///////////////////////////////////////////////////////////////////////////////
//[Builder Class] AudioResourceRestricControllerBuilder
///////////////////////////////////////////////////////////////////////////////
final class AudioResourceRestricControllerBuilder extends UIComponentBuilder<AudioResourceRestricController>
{
	// Constructor
	AudioResourceRestricControllerBuilder()
	{
		// call base
		super("AudioResourceRestricController", ComponentCategory.Normal);
	}

	// Create component
	public AudioResourceRestricController createComponent(HTCCamera camera)
	{
		return new AudioResourceRestricController( camera );
	}	
}
