package com.htc.camera2;

import java.util.LinkedList;

/**
 * List for pause, resume and release requesting of handle.
 * @param <T> Type of handle.
 */
public class HandleList<T extends Handle> extends LinkedList<T>
{
	/**
	 * Check whether given handle is the last/recently added handle in list or not.
	 * @param handle Handle to check.
	 * @return True is given handle is the last one in list.
	 */
	public boolean isLastHandle(Handle handle)
	{
		// This checks identity, not equals. The size check avoids the NoSuchElementException that
		// getLast throws on an empty list.
		return ((handle != null) && size() > 0 && getLast() == handle);
	}
}
