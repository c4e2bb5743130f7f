package com.htc.camera2.component;

import com.htc.camera2.LOG;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.HashMap;
import java.util.Map;

/**
 * Component binder class which use to bind to source component and dispatch its event to target component.
 */
public abstract class ComponentBinder<TSourceComponent, TTargetComponent extends Component>
{
	// Binding information
	public static class BindingInfo<T> 
	{
		/**
		 * Source instance.
		 */
		public final T source;
		/**
		 * Target instance.
		 */
		public final T target;
		/**
		 * Initialize new BindingInfo instance.
		 * @param source Source instance.
		 * @param target Target instance.
		 */
		public BindingInfo(T source, T target)
		{
			this.source = source;
			this.target = target;
		}
	}
	
	
	// Constants
	private static final String TAG = "ComponentBinder";
	
	
	// Private members
	private final Class<TSourceComponent> m_SourceClass;
	/**
	 * The binding arrays are set on the source thread by the private bind and cleared on the
	 * target thread by unbind. Readers check for null first.
	 */
	private BindingInfo<Event>[] m_EventBindingInfo;
	/**
	 * Once set, binding is refused. It is set only after unbinding, because
	 * unbindFromSourceComponent() returns early on a released binder.
	 */
	private volatile boolean m_IsReleased;
	private BindingInfo<Property>[] m_PropertyBindingInfo;
	private TSourceComponent m_SourceComponent;
	private ComponentManager m_SourceComponentManager;
	private final IComponentOwner m_SourceComponentOwner;
	private final TTargetComponent m_TargetComponent;
	private final Object m_TargetPropertyOwnerKey;
	
	
	// Constructor
	@SuppressWarnings("ConstantConditions")
	public ComponentBinder(IComponentOwner srcComponentOwner, Class<TSourceComponent> srcClass, TTargetComponent targetComponent, Object targetPropertyOwnerKey)
	{
		// check parameter
		if(srcComponentOwner == null)
		{
			Debugger.printArgumentNullLog("srcComponentOwner");
			throw new IllegalArgumentException();
		}
		if(srcClass == null)
		{
			Debugger.printArgumentNullLog("srcClass");
			throw new IllegalArgumentException();
		}
		if(targetComponent == null)
		{
			Debugger.printArgumentNullLog("targetComponent");
			throw new IllegalArgumentException();
		}
		
		// init members
		m_SourceClass = srcClass;
		m_SourceComponentOwner = srcComponentOwner;
		m_TargetComponent = targetComponent;
		m_TargetPropertyOwnerKey = targetPropertyOwnerKey;
	}
	
	
	// Bind to source component
	public final synchronized boolean bindToSourceComponent()
	{
		// cross-thread access check
		if(!m_TargetComponent.isDependencyThread())
			throw new IllegalAccessError("Cross-thread access");
		
		// check state
		if(m_IsReleased)
		{
			LOG.E(TAG, "bindToSourceComponent() - Binder is released");
			return false;
		}
		// A source that is already set counts as bound. It is set before the asynchronous bind
		// finishes, so repeat calls do not queue a second bind.
		if(m_SourceComponent != null)
			return true;
		
		// get component
		LOG.V(TAG, "bindToSourceComponent()");
		// The target needs a handler because every forwarded change and event is posted to it.
		if(!m_TargetComponent.hasHandler())
		{
			LOG.E(TAG, "bindToSourceComponent() - No handler for target component");
			return false;
		}
		
		if(m_SourceComponentManager == null){
			// The manager is fetched once and kept. A failed fetch is retried on the next call.
			m_SourceComponentManager = m_SourceComponentOwner.getComponentManager();
			if(m_SourceComponentManager == null)
			{
				LOG.E(TAG, "bindToSourceComponent() - Cannot get source component manager");
				return false;
			}
		}
		
		m_SourceComponent = m_SourceComponentManager.getComponent(m_SourceClass);
		if(m_SourceComponent == null)
		{
			LOG.E(TAG, "bindToSourceComponent() - Cannot find component : " + m_SourceClass.getName());
			return false;
		}
		
		// bind
		final TSourceComponent sourceComponent = m_SourceComponent;
		// The bind runs on the source component's thread. If posting fails the source is reset, so
		// a later call can try again.
		if(!((Component)m_SourceComponent).invokeAsync(
			new Runnable()
			{
				@Override
				public void run()
				{
					bindToSourceComponent(sourceComponent,
						m_TargetComponent);
				}
			}))
		{
			LOG.E(TAG, "bindToSourceComponent() - Cannot bind to source component");
			m_SourceComponent = null;
			return false;
		}
		
		// complete
		return true;
	}
	
	
	// Bind to source component
	private synchronized void bindToSourceComponent(TSourceComponent sourceComponent, TTargetComponent targetComponent)
	{
		// skip if unbound since posting, or if an earlier posted bind already attached
		if(m_SourceComponent != sourceComponent || m_PropertyBindingInfo != null || m_EventBindingInfo != null)
			return;
		
		// get property binding info
		m_PropertyBindingInfo = this.getPropertyBindingInfo(sourceComponent, targetComponent);
		
		// add callback & initialize values
		if(m_PropertyBindingInfo != null && m_PropertyBindingInfo.length > 0)
		{
			// Only entries with a target get an initial value. The current value may be null.
			final HashMap<Property, Object> initPropertyValues = new HashMap<>();
			// The loop runs backwards, so if two entries share a target the lower-index entry's
			// value is stored last and wins.
			for(int i = m_PropertyBindingInfo.length - 1 ; i >= 0 ; --i)
			{
				BindingInfo<Property> info = m_PropertyBindingInfo[i];
				if (info != null 
						&& info.source != null ) // skip entries without source
				{
					info.source.addChangedCallback(m_SourcePropertyChangedCallback);
					if(info.target != null)
						initPropertyValues.put(info.target, info.source.getValue());
				}
			}
			if(initPropertyValues.size() > 0)
			{
				// Initial values are applied on the target's thread, using the target owner key.
				m_TargetComponent.invokeAsync(new Runnable()
				{
					@Override
					public void run()
					{
						for(Map.Entry<Property, Object> entry : initPropertyValues.entrySet())
							entry.getKey().setValue(m_TargetPropertyOwnerKey, entry.getValue());
					}
				});
			}
		}
		
		// get event binding info
		m_EventBindingInfo = this.getEventBindingInfo(sourceComponent, targetComponent);
		
		// add handler
		if(m_EventBindingInfo != null && m_EventBindingInfo.length > 0)
		{
			for(int i = m_EventBindingInfo.length - 1 ; i >= 0 ; --i)
			{
				BindingInfo<Event> info = m_EventBindingInfo[i];
				if(info != null && info.source != null)
					info.source.addHandler(m_SourceEventHandler);
			}
		}
	}
	
	
	/**
	 * Get event binding info.
	 * @param sourceComponent Source component.
	 * @param targetComponent Target component.
	 * @return Event binding info.
	 */
	protected abstract BindingInfo<Event>[] getEventBindingInfo(TSourceComponent sourceComponent, TTargetComponent targetComponent);
	
	
	/**
	 * Get property binding info.
	 * @param sourceComponent Source component.
	 * @param targetComponent Target component.
	 * @return Property binding info.
	 */
	protected abstract BindingInfo<Property>[] getPropertyBindingInfo(TSourceComponent sourceComponent, TTargetComponent targetComponent);
	
	
	/**
	 * Get binded source component instance.
	 * @return Binded source component instance.
	 */
	public TSourceComponent getSourceComponent()
	{
		return m_SourceComponent;
	}
	
	
	// Called when event from source component received in target component's working thread 
	protected void onSourceEventReceived(TSourceComponent sourceComponent, Event<?> event, EventArgs e)
	{
		if(m_EventBindingInfo == null)
			return;
		LOG.V(TAG, "onSourceEventReceived() - Event : ", event.name);
		// Only the first match from the end is forwarded. An event bound to several targets
		// reaches only the highest-index one.
		for(int i = m_EventBindingInfo.length - 1 ; i >= 0 ; --i)
		{
			BindingInfo<Event> info = m_EventBindingInfo[i];
			if(info != null && info.source == event && info.target != null)
			{
				info.target.raise(this, e);
				break;
			}
		}
	}
	
	
	// Called when property value of source component changed, in target component's working thread
	@SuppressWarnings("unchecked")
	protected void onSourcePropertyChanged(TSourceComponent sourceComponent, Property property, PropertyChangedEventArgs e)
	{
		if(m_PropertyBindingInfo == null)
			return;
		LOG.V(TAG, "onSourcePropertyChanged() - Property : ", property.name);
		for(int i = m_PropertyBindingInfo.length - 1 ; i >= 0 ; --i)
		{
			BindingInfo<Property> info = m_PropertyBindingInfo[i];
			if(info != null && info.source == property && info.target != null)
			{
				// The owner key is passed so the target property accepts the write, as with the
				// initial values.
				info.target.setValue(m_TargetPropertyOwnerKey, e.newValue);
				break;
			}
		}
	}
	
	
	// Release current binder
	public final synchronized void release()
	{
		// cross-thread access check
		if(!m_TargetComponent.isDependencyThread())
			throw new IllegalAccessError("Cross-thread access");
		
		// release
		if(m_IsReleased)
			return;
		// Must come before setting the flag, or unbind would return without detaching.
		this.unbindFromSourceComponent();
		m_IsReleased = true;
	}
	
	
	// Handler for event of source component
	private final EventHandler m_SourceEventHandler = new EventHandler()
	{
		@Override
		public void onEventReceived(Event event, Object sender, final EventArgs e)
		{
			m_TargetComponent.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					// Drops events queued before an unbind cleared the source.
					if(m_SourceComponent != null)
						onSourceEventReceived(m_SourceComponent, event, e);
				}
			});
		}
	};
	
	
	// Handler for property value change of source component
	private final PropertyChangedCallback m_SourcePropertyChangedCallback = new PropertyChangedCallback()
	{
		@Override
		public void onPropertyChanged(Property sender, final PropertyChangedEventArgs args)
		{
			// Source changes are posted to the target's thread. The callback itself may run on the
			// source thread.
			m_TargetComponent.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					if(m_SourceComponent != null)
						onSourcePropertyChanged(m_SourceComponent, sender, args);
				}
			});
		}
	};


	 // Unbind from source component
	public final synchronized void unbindFromSourceComponent()
	{
		// cross-thread access check
		if(!m_TargetComponent.isDependencyThread())
			throw new IllegalAccessError("Cross-thread access");
		
		// check state
		if(m_IsReleased || m_SourceComponent == null)
			return;
		
		// unbind
		LOG.V(TAG, "unbindFromSourceComponent()");
		// Copies are captured because the fields are cleared right below, before the posted
		// runnable runs.
		final TSourceComponent sourceComponent = m_SourceComponent;
		final BindingInfo<Event>[] eventBindingInfo = m_EventBindingInfo;
		final BindingInfo<Property>[] propertyBindingInfo = m_PropertyBindingInfo;
		if(!((Component)m_SourceComponent).invokeAsync(
			new Runnable()
			{
				@Override
				public void run()
				{
					unbindFromSourceComponent(sourceComponent,
						eventBindingInfo,
						propertyBindingInfo);
				}
			}))
		{
			LOG.E(TAG, "unbindFromSourceComponent() - Cannot unbind from source component");
		}
		// Cleared even if posting failed. In that case the source callbacks stay attached, but the
		// null checks in the handlers drop what they deliver.
		m_SourceComponent = null;
		m_EventBindingInfo = null;
		m_PropertyBindingInfo = null;
	}
	
	
	// Unbind from source component
	private void unbindFromSourceComponent(TSourceComponent sourceComponent, BindingInfo<Event>[] eventBindingInfo, BindingInfo<Property>[] propertyBindingInfo)
	{
		// Runs on the source thread, removing the same callback and handler instances added during
		// binding.
		if(propertyBindingInfo != null && propertyBindingInfo.length > 0)
		{
			for(int i = propertyBindingInfo.length - 1 ; i >= 0 ; --i)
			{
				BindingInfo<Property> info = propertyBindingInfo[i];
				if(info != null && info.source != null)
					info.source.removeChangedCallback(m_SourcePropertyChangedCallback);
			}
		}
		if(eventBindingInfo != null && eventBindingInfo.length > 0)
		{
			for(int i = eventBindingInfo.length - 1 ; i >= 0 ; --i)
			{
				BindingInfo<Event> info = eventBindingInfo[i];
				if(info != null && info.source != null)
					info.source.removeHandler(m_SourceEventHandler);
			}
		}
	}
}
