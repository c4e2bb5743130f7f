package com.htc.camera2.component;

import com.htc.camera2.IAsyncOperationExecutor;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyKey;

/**
 * Represents a component in Camera app.
 */
public interface IComponent extends IAsyncOperationExecutor, IBaseObject
{
	//--------------------------------------------------
	// Public enumeration
	//--------------------------------------------------
	
	/**
	 * Lifecycle state of component.
	 */
	public enum State
	{
		/** Newly-created state. */
		NEW,
		/** Initializing state. */
		INITIALIZING,
		/** Initialized and running state. */
		RUNNING,
		/** Deinitializing state. */
		DEINITIALIZING,
		/** Deinitialized state. */
		DEINITIALIZED,
	}
	
	
	//--------------------------------------------------
	// Public properties
	//--------------------------------------------------
	
	/** @see IComponent.State */
	public static final PropertyKey<State> PROPERTY_STATE = new PropertyKey<State>("State", State.class, IComponent.class, State.NEW);
	
	
	//--------------------------------------------------
	// Public methods
	//--------------------------------------------------
	
	/** Get component name. */
	public String getName();
}
