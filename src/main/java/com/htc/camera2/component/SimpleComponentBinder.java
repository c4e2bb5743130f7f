package com.htc.camera2.component;

import com.htc.camera2.event.Event;
import com.htc.camera2.property.Property;

/**
 * Represents the simple implementation of the {@link ComponentBinder} class without any {@link Event} or {@link Property} binding.
 * @param <TSourceComponent> Type of source component.
 * @param <TTargetComponent> Type of target component.
 */
public final class SimpleComponentBinder<TSourceComponent, TTargetComponent extends Component> extends ComponentBinder<TSourceComponent, TTargetComponent> 
{
	/**
	 * Initialize new SimpleComponentBinder instance.
	 * @param srcComponentOwner Owner of source component.
	 * @param srcComponentType Type of source component.
	 * @param tgtComponent Target component.
	 */
	public SimpleComponentBinder(IComponentOwner srcComponentOwner, Class<TSourceComponent> srcComponentType, TTargetComponent tgtComponent)
	{
		super(srcComponentOwner, srcComponentType, tgtComponent, null);
	}

	
	// Retrieve information of event binding on demand.
	@SuppressWarnings("rawtypes")
	@Override
	protected BindingInfo<Event>[] getEventBindingInfo(TSourceComponent srcComponent, TTargetComponent tgtComponent) 
	{
		// Null rather than an empty array: there are no event bindings.
		return null;
	}

	
	// Retrieve information of property binding on demand.
	@SuppressWarnings("rawtypes")
	@Override
	protected BindingInfo<Property>[] getPropertyBindingInfo(TSourceComponent srcComponent, TTargetComponent tgtComponent) 
	{
		// Null rather than an empty array: there are no property bindings.
		return null;
	}
}
