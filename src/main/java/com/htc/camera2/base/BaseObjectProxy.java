package com.htc.camera2.base;

/**
 * Base object which forward method invoking to owner.
 */
public class BaseObjectProxy extends BaseObject
{
	/**
	 * Object that handlers and callbacks see as the sender in place of this proxy.
	 */
	private final Object m_Owner;

	//////////////////////////////////////////////////////////
	//  Public Methods
	//////////////////////////////////////////////////////////
	/**
	 * Initialize new BaseObjectProxy instance.
	 * @param owner Owner object which method invoking will be forwarded to.
	 * @param tag Log tag.
	 */
	public BaseObjectProxy(Object owner, String tag)
	{
		// check parameter
		if(owner == null)
			throw new IllegalArgumentException("No owner.");
		
		// initialize
		m_Owner = owner;
		// With a null tag, TAG keeps the value inherited from the base class.
		if(tag != null)
			TAG = tag + "(BaseObjectProxy)";
	}
	
	
	//////////////////////////////////////////////////////////
	//  Protected Methods
	//////////////////////////////////////////////////////////
	@Override
	protected <TEventArgs extends EventArgs> void callEventHandler(Object source, EventKey<TEventArgs> key, TEventArgs e, EventHandler<? super TEventArgs> handler)
	{
		// The source is replaced with the owner, so event handlers receive the owner as sender.
		super.callEventHandler(m_Owner, key, e, handler);
	}
	@Override
	protected <TValue> void callPropertyChangedCallback(Object source, PropertyKey<TValue> key, PropertyChangeEventArgs<TValue> e, PropertyChangedCallback<? super TValue> callback)
	{
		// Same substitution for property callbacks, which see the owner instead of the proxy.
		super.callPropertyChangedCallback(m_Owner, key, e, callback);
	}
	/**
	 * These overrides only forward to the base implementation. Sender rewriting happens in the two
	 * hooks above.
	 */
	@Override
	public <TEventArgs extends EventArgs> void raiseEvent(EventKey<TEventArgs> key, TEventArgs e)
	{
		super.raiseEvent(key, e);
	}
	@Override
	public <TValue> boolean resetProperty(PropertyKey<TValue> key)
	{
		return super.resetProperty(key);
	}
	@Override
	public <TValue> boolean setReadOnlyProperty(PropertyKey<TValue> key, TValue value)
	{
		return super.setReadOnlyProperty(key, value);
	}
}
