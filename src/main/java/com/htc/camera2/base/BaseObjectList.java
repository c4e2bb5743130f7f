/*
 * Turns a java.util.List into a BaseObject by forwarding every List operation to one wrapped list,
 * so elements behave as in a normal list. Its release also releases each element, last to first,
 * and then releases the list itself. A sub-list wraps a view of the same backing list, so changes
 * made through either one are shared.
 */
package com.htc.camera2.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class BaseObjectList<T extends BaseObject> extends BaseObject implements List<T>
{
	public BaseObjectList()
	{
		m_InternalList = new ArrayList<T>();
	}
	
	/**
	 * SubList constructor.
	 * @param internalList List to wrap.
	 */
	private BaseObjectList(List<T> internalList)
	{
		// Wraps the given list without copying it; subList uses this.
		m_InternalList = internalList;
	}

	public boolean add(T object)
	{
		return m_InternalList.add(object);
	}

	public void add(int index, T object)
	{
		m_InternalList.add(index, object);
	}

	public boolean addAll(Collection<? extends T> collection)
	{
		return m_InternalList.addAll(collection);
	}

	public boolean addAll(int index, Collection<? extends T> collection)
	{
		return m_InternalList.addAll(index, collection);
	}

	public void clear()
	{
		m_InternalList.clear();
	}

	public boolean contains(Object object)
	{
		return m_InternalList.contains(object);
	}

	public boolean containsAll(Collection<?> collection)
	{
		return m_InternalList.containsAll(collection);
	}

	public T get(int index)
	{
		return m_InternalList.get(index);
	}

	public int indexOf(Object object)
	{
		return m_InternalList.indexOf(object);
	}

	public boolean isEmpty()
	{
		return m_InternalList.isEmpty();
	}

	public Iterator<T> iterator()
	{
		return m_InternalList.iterator();
	}

	public int lastIndexOf(Object object)
	{
		return m_InternalList.lastIndexOf(object);
	}

	public ListIterator<T> listIterator()
	{
		return m_InternalList.listIterator();
	}

	public ListIterator<T> listIterator(int index)
	{
		return m_InternalList.listIterator(index);
	}

	@Override
	public void release()
	{
		int objectIndex;
		Object object;
		
		// Walks from the end toward index 0, so elements are released in reverse order. An empty
		// list goes straight to super.release.
		for(objectIndex = m_InternalList.size() - 1 ; objectIndex >= 0 ; -- objectIndex)
		{
			object = m_InternalList.get(objectIndex);
			// Null entries fail the instanceof test and are skipped.
			if(object instanceof BaseObject)
				((BaseObject)object).release();
		}
		super.release();
	}

	public T remove(int index)
	{
		return m_InternalList.remove(index);
	}

	public boolean remove(Object object)
	{
		return m_InternalList.remove(object);
	}

	public boolean removeAll(Collection<?> collection)
	{
		return m_InternalList.removeAll(collection);
	}

	public boolean retainAll(Collection<?> collection)
	{
		return m_InternalList.retainAll(collection);
	}

	public T set(int index, T object)
	{
		return m_InternalList.set(index, object);
	}

	public int size()
	{
		return m_InternalList.size();
	}

	public BaseObjectList<T> subList(int start, int end)
	{
		// The wrapped view comes from List.subList and shares elements with this list. Releasing
		// the sub-list therefore releases those shared elements, and structural changes to the
		// parent list invalidate the view.
		return new BaseObjectList<T>(m_InternalList.subList(start, end));
	}

	public Object[] toArray()
	{
		return m_InternalList.toArray();
	}

	public <TType> TType[] toArray(TType[] array)
	{
		return m_InternalList.toArray(array);
	}
	
	//////////////////////////////////////////////////////////
	//  Private Members
	//////////////////////////////////////////////////////////
	private final List<T> m_InternalList;
}
