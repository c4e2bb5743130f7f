package com.htc.camera2.data;

import com.htc.camera2.base.BaseObject;

/**
 * Base class of trigger.
 */
public abstract class TriggerBase extends BaseObject
{
	/**
	 * Enter state of trigger.
	 */
	protected final void enter()
	{
		// The guards make onEnter and onExit run once per transition, never twice in a row.
		if(!m_IsEntered)
		{
			// The flag is set before the hook, so isEntered() already reports the new state inside
			// onEnter.
			m_IsEntered = true;
			this.onEnter();
		}
	}


	/**
	 * Exit state of trigger.
	 */
	protected final void exit()
	{
		if(m_IsEntered)
		{
			m_IsEntered = false;
			this.onExit();
		}
	}


	/**
	 * Check whether entereds specific state or not.
	 * @return True if trigger entered specific state.
	 */
	protected final boolean isEntered()
	{
		return m_IsEntered;
	}


	/**
	 * Called when enters specific state.
	 */
	protected void onEnter()
	{
	}


	/**
	 * Called when exits specific state.
	 */
	protected void onExit()
	{
	}


	// Private fields
	private boolean m_IsEntered;
};
