package com.htc.camera2.data;

/**
 * Binding
 */
public abstract class Binding
{
	/**
	 * Constructor.
	 * @param source Source object.
	 * @param target Target object.
	 * @param mode Data binding mode.
	 */
	protected Binding(Object source, Object target, BindingMode mode)
	{
		// check source
		if(source == null)
			throw new IllegalArgumentException("No binding source.");

		// check target
		if(target == null)
			throw new IllegalArgumentException("No binding target.");

		// check mode
		if(mode == null)
			throw new IllegalArgumentException("No binding mode.");

		// record
		this.TAG = this.getClass().getSimpleName();
		this.source = source;
		this.target = target;
		this.mode = mode;
	}


	/**
	 * Activate binding.
	 */
	final void activate()
	{
		// The guard makes activation idempotent, so onActivated runs only on an inactive-to-active
		// change and never registers handlers twice.
		if(!m_IsActive)
		{
			// The flag is set before the hook, so isActive() already returns true inside
			// onActivated.
			m_IsActive = true;
			this.onActivated();
		}
	}


	/**
	 * Deactivate binding.
	 */
	final void deactivate()
	{
		if(m_IsActive)
		{
			// The flag is cleared before the hook, so isActive() already returns false inside
			// onDeactivated.
			m_IsActive = false;
			this.onDeactivated();
		}
	}


	/**
	 * Check whether binding is active or not.
	 * @return True if binding is actives.
	 */
	public final boolean isActive()
	{
		return m_IsActive;
	}


	/**
	 * Called when activation starts.
	 */
	protected abstract void onActivated();


	/**
	 * Called when deactivation starts.
	 */
	protected abstract void onDeactivated();


	// Fields
	private boolean m_IsActive;
	/**
	 * Data binding mode.
	 */
	public final BindingMode mode;
	/**
	 * Source object.
	 */
	public final Object source;
	/**
	 * Tag for logging.
	 */
	protected final String TAG;
	/**
	 * Target object.
	 */
	public final Object target;
};
