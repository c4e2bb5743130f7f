package com.htc.camera2.trigger;

/**
 * Base class of trigger.
 */
public abstract class TriggerBase {

	/**
	 * Flag indicates the trigger is activated (came into trigger state).
	 */
	private boolean m_IsActive;

	
	/**
	 * Flag indicates the trigger is destroyed.
	 */
	private boolean m_IsDestroyed;


	/**
	 * Activate trigger.
	 */
	protected final void activate() {
		// check destroyed
		if (m_IsDestroyed)
			return;

		// set state
		if (!m_IsActive) {
			// onEnter() runs only on the inactive-to-active transition; repeated calls have no
			// effect.
			m_IsActive = true;
			onEnter();
		}
	}


	/**
	 * Deactivate trigger.
	 */
	protected final void deactivate() {
		// check destroyed
		if (m_IsDestroyed)
			return;

		// set state
		if (m_IsActive) {
			// onExit() runs only on the active-to-inactive transition.
			m_IsActive = false;
			onExit();
		}
	}


	/**
	 * Destroy instance.
	 */
	public void destroy() {
		// Later activate() and deactivate() calls are ignored. onExit() is not called here even if
		// the trigger is active.
		m_IsDestroyed = true;
	}


	/**
	 * Called when trigger enter.
	 */
	protected void onEnter() {
		// do nothing
	}


	/**
	 * Called when trigger exit.
	 */
	protected void onExit() {
		// do nothing
	}

}
