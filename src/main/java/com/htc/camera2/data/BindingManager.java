package com.htc.camera2.data;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Data binding manager.
 */
public class BindingManager
{
	/**
	 * Add binding to binding manager.
	 * @param binding Binding to add.
	 */
	public static synchronized void addBinding(Binding binding)
	{
		// check binding
		if(binding == null)
			throw new IllegalArgumentException("No binding.");

		// check state
		if(binding.isActive())
			return;

		// get binding object list
		List<Binding> sourceBindings = m_SourceBindings.get(binding.source);
		// Each binding is indexed under both its source and its target, so clearing either object
		// finds it.
		List<Binding> targetBindings = m_TargetBindings.get(binding.target);
		// Lists are created lazily per object. Hashtable rejects null keys, which the Binding
		// constructor already rules out.
		if(sourceBindings == null)
		{
			sourceBindings = new ArrayList<Binding>();
			m_SourceBindings.put(binding.source, sourceBindings);
		}
		if(targetBindings == null)
		{
			targetBindings = new ArrayList<Binding>();
			m_TargetBindings.put(binding.target, targetBindings);
		}

		// add to binding object list
		sourceBindings.add(binding);
		targetBindings.add(binding);

		// activate
		binding.activate();
	}
	
	
	/**
	 * Clear all bindings related to specific source or target object.
	 * @param sourceOrTarget Source or target object to clear binding.
	 */
	public static synchronized void clearBindings(Object sourceOrTarget)
	{
		if(sourceOrTarget == null)
			return;

		// get binding object list
		List<Binding> sourceBindings = m_SourceBindings.get(sourceOrTarget);
		List<Binding> targetBindings = m_TargetBindings.get(sourceOrTarget);

		// deactivate binding objects via source bindings
		if(sourceBindings != null)
		{
			for(int i = sourceBindings.size() - 1 ; i >= 0 ; --i)
			{
				// deactivate
				Binding srcBinding = sourceBindings.get(i);
				srcBinding.deactivate();

				// remove from target bindings
				List<Binding> tempTargetBindings = m_TargetBindings.get(srcBinding.target);
				// A binding is removed from the list of its other end too. That map entry is
				// dropped once its list empties, so no empty lists are kept.
				if(tempTargetBindings.remove(srcBinding))
				{
					if(tempTargetBindings.isEmpty())
						m_TargetBindings.remove(srcBinding.target);
				}
			}

			// clear source binding list
			m_SourceBindings.remove(sourceOrTarget);
		}

		// deactivate binding objects via target bindings
		if(targetBindings != null)
		{
			// A binding whose target is this object was already removed from this list by the
			// source pass, so it is not visited twice.
			for(int i = targetBindings.size() - 1 ; i >= 0 ; --i)
			{
				// deactivate
				Binding targetBinding = targetBindings.get(i);
				targetBinding.deactivate();

				// remove from source bindings
				List<Binding> tempSourceBindings = m_SourceBindings.get(targetBinding.source);
				if(tempSourceBindings.remove(targetBinding))
				{
					if(tempSourceBindings.isEmpty())
						m_SourceBindings.remove(targetBinding.source);
				}
			}
			
			// clear target binding list
			m_TargetBindings.remove(sourceOrTarget);
		}
	}


	// Fields
	private static Hashtable<Object, List<Binding>> m_SourceBindings = new Hashtable<Object, List<Binding>>();
	/**
	 * Both maps hold the same Binding instances. They are only changed under the class lock.
	 */
	private static Hashtable<Object, List<Binding>> m_TargetBindings = new Hashtable<Object, List<Binding>>();
};
