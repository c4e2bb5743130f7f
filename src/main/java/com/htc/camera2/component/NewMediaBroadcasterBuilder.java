/*
 * Creates `NewMediaBroadcaster` components for a camera activity under the same component name, in
 * the Normal category.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Builder of new media broadcaster.
 */
public final class NewMediaBroadcasterBuilder extends UIComponentBuilder<NewMediaBroadcaster>
{
	// [Constructor]
	protected NewMediaBroadcasterBuilder()
	{
		super("New Media Broadcaster", ComponentCategory.Normal);
	}
	
	
	// [Create component instance]
	@Override
	public NewMediaBroadcaster createComponent(HTCCamera cameraActivity) 
	{
		return new NewMediaBroadcaster(cameraActivity);
	}
}
