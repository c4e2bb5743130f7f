package com.htc.camera2.component;

/**
 * Category of component.
 */
public enum ComponentCategory
{
	/**
	 * A component which is necessary for app launch.
	 */
	Launch,
	/**
	 * A component which is necessary for realtime effect.
	 */
	Realtime,
	/* A component which neither launch component nor realtime component. */
	Normal,
	/* A component which is loaded on demand. */
	OnDemand,
	/* A component which is loaded on launch before grant permission. */
	Launch_Before_Grant_Permission,
	/* A component which is loaded on demand after created. */
	Lazy, 
}
