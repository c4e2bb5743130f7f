package com.htc.camera2;

import com.htc.camera2.debug.Debugger;

/**
 * Handle object represents resources which needs to be pause, resume or release.
 */
public class Handle
{
	/**
	 * Initialize new Handle.
	 * @param name String representation of handle.
	 */
	public Handle(String name)
	{
		if (name == null)
		{
			// A null name is logged before being rejected.
			Debugger.printArgumentNullLog("name");
			throw new IllegalArgumentException();
		}
		this.name = name;
	}
	
	
	/**
	 * Name which represents the handle.
	 */
	final public String name;

	
	/**
	 * Get string representation of handle.
	 */
	@Override
	public String toString()
	{
		// The hash code tells apart handles that share a name.
		return ("'" + this.name + "' [" + this.hashCode() + "]");
	}
}
