package com.htc.camera2.component;

import android.os.Handler;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import com.htc.camera2.base.BaseObject;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.debug.Debugger;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Manager of component collection.
 */
public class ComponentManager extends BaseObject
{
	// Task processing items in time slices
	abstract static class IntervalTask<Comp> implements Runnable
	{
		/**
		 * Task that processes items a few at a time on a handler. It keeps its position in index
		 * between slices.
		 */
		final ComponentManager cm;
		final String description;
		final Runnable complete;
		final Handler h;
		final Comp[] components;
		int index;
		/**
		 * Read only at the start of each slice; a slice already running finishes its current pass.
		 */
		volatile boolean stop;

		IntervalTask(final ComponentManager cm, final Comp[] components, final String description, final Handler h, final Runnable complete)
		{
			cm.threadAccessCheck();
			this.cm = cm;
			this.components = components;
			this.description = description;
			this.h = h;
			this.complete = complete;
			// Registered at construction, so a task posted but not yet run can still be cancelled.
			this.cm.m_LoadingTasks.add(this);
		}

		@Override
		public void run()
		{
			if (!this.stop)
			{
				// process
				Trace.beginSection(this.description + " " + this.index);
				final long startTime = SystemClock.elapsedRealtime();
				// At least one item is processed per slice even if it alone takes over 10 ms. The
				// slice ends after the item that pushes elapsed time past 10 ms.
				for (; this.index < this.components.length; ++this.index)
				{
					this.process(this.components[this.index]);
					if (SystemClock.elapsedRealtime() - startTime > 10)
						break;
				}
				Trace.endSection();

				// check complete
				if (this.index >= this.components.length)
				{
					// A finished task deregisters itself and then posts complete, if given, to h.
					this.cm.m_LoadingTasks.remove(this);
					if (this.complete != null)
						this.h.post(this.complete);
				}
				else
				{
					// 1000 / 120 is integer division, so the next slice starts about 8 ms later.
					this.h.postDelayed(this, 1000 / 120);
				}
			}
		}

		protected abstract void process(final Comp component);
	}
	// Private class
	private static class BatchInitializer extends IntervalTask<Component>
	{
		BatchInitializer(final ComponentManager cm, final String tag, final Component[] components, final Handler h, final Runnable complete)
		{
			super(cm, components, "Auto init " + tag, h, complete);
		}

		@Override
		protected void process(final Component component)
		{
			// Only NEW components are initialized, so ones already initialized elsewhere are
			// skipped.
			this.cm.initializeComponent(component);
		}
	}


	// Constants
	private static final boolean PRINT_ADD_REMOVE_LOGS = (Debugger.GENERIC_DEBUG_LEVEL >= 1);
	private static final boolean PRINT_INIT_LOGS = (Debugger.GENERIC_DEBUG_LEVEL >= 1);
	private static final boolean PROFILE_COMPONENT_INITIALIZATION = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;


	// Private members
	private final LinkedList<Component> m_ComponentList = new LinkedList<Component>();
	/**
	 * Name lookup. m_ComponentList holds the same components in add order, which sets init order
	 * and reverse teardown order. Both must be updated together.
	 */
	private final Hashtable<String, Component> m_Components = new Hashtable<String, Component>();
	private boolean m_IsAutoInitEnabled;
	/**
	 * Interval tasks still running. Cleared by stopLoadingTasks() and emptied as tasks finish.
	 */
	private ArrayList<IntervalTask<?>> m_LoadingTasks = new ArrayList<IntervalTask<?>>();
	private final IComponentOwner m_Owner;
	private boolean m_IsReleased;


	/**
	 * Event raised after component added.
	 */
	public static final EventKey<ComponentEventArgs> EVENT_COMPONENT_ADDED = new EventKey<ComponentEventArgs>("ComponentAdded",  ComponentEventArgs.class,  ComponentManager.class);


	/**
	 * Event raised after component initialized.
	 */
	public static final EventKey<ComponentEventArgs> EVENT_COMPONENT_INITIALIZED = new EventKey<ComponentEventArgs>("ComponentInitialized",  ComponentEventArgs.class,  ComponentManager.class);


	/**
	 * Event raised after component removed.
	 */
	public static final EventKey<ComponentEventArgs> EVENT_COMPONENT_REMOVED = new EventKey<ComponentEventArgs>("ComponentRemoved",  ComponentEventArgs.class,  ComponentManager.class);


	/**
	 * Initialize new {@link ComponentManager} instance.
	 * @param owner Manager owner.
	 */
	public ComponentManager(IComponentOwner owner)
	{
		// check parameter
		if(owner == null)
		{
			Log.e(TAG, "owner is NULL");
			throw new IllegalArgumentException("owner is NULL");
		}
		
		// initialize
		m_Owner = owner;

		// setup default
		this.disableEventLogs(EVENT_COMPONENT_ADDED, Log.INFO);
		this.disableEventLogs(EVENT_COMPONENT_INITIALIZED, Log.INFO);
		this.disableEventLogs(EVENT_COMPONENT_REMOVED, Log.INFO);
	}


	/**
	 * Add component to this manager.
	 * @param component Component to add.
	 */
	public void addComponent(Component component)
	{
		// check state
		this.threadAccessCheck();

		// check parameter
		if(component == null)
		{
			Log.e(TAG, "component is NULL in addComponent()");
			throw new IllegalArgumentException("component is NULL");
		}
		else if(component.getOwner() != null)
		{
			// A component can belong to only one owner at a time.
			Log.e(TAG, "component is already owned");
			throw new IllegalArgumentException("component is already owned");
		}
		else if(component.getDependencyThread() != this.getDependencyThread())
		{
			Log.e(TAG, "component is created from another thread");
			throw new IllegalArgumentException("component is created from another thread");
		}
		else if(m_IsReleased)
		{
			Log.e(TAG, "Component manager is released");
			throw new IllegalStateException();
		}

		// add component
		synchronized(m_Components)
		{
			// check whether component was added before or not
			String componentName = component.getName();
			// Names are unique keys; a second component with the same name is rejected.
			if(m_Components.containsKey(componentName))
			{
				Log.e(TAG, "Component '" + componentName + "' has been added before");
				throw new IllegalArgumentException("Component '" + componentName + "' has been added before");
			}

			// set owner
			if(PRINT_ADD_REMOVE_LOGS)
				Log.d(TAG, "Adding component " + component.getClass().getName() + "(" + component.getName() + ")");
			m_Components.put(componentName, component);
			m_ComponentList.addLast(component);
			// Owner is set before initialization, so the component has its owner during
			// initialize().
			component.setOwner(m_Owner);

			// initialize
			if(m_IsAutoInitEnabled)
				this.initializeComponent(component);
			
			// complete
			this.onComponentAdded(component);
			this.raiseEvent(EVENT_COMPONENT_ADDED, new ComponentEventArgs(component));
		}
	}


	/**
	 * Check whether specific component is exists in this manager or not.
	 * @param componentName Name of the component.
	 * @return TRUE if specific component is exists in this manager.
	 */
	public final boolean containsComponent(String componentName)
	{
		if(componentName == null)
			return false;
        // No thread check here, so this may be called from any thread.
        synchronized(m_Components)
		{
			return m_Components.containsKey(componentName);
		}
	}


	/**
	 * Deinitialize component.
	 * @param component Component to deinitialize.
	 */
	private void deinitializeComponent(Component component)
	{
		// Deinitializing means releasing; the component stays registered.
		if (PRINT_INIT_LOGS)
			Log.d(TAG, "Deinitializing component " + component.getClass().getName() + "(" + component.getName() + ")");
		component.release();
	}


	/**
	 * Deinitialize all components in this manager.
	 */
	public void deinitializeComponents()
	{
		this.threadAccessCheck();
		synchronized(m_Components)
		{
			// deinitialize all components in reverse order
			Component[] components = new Component[m_ComponentList.size()];
			m_ComponentList.toArray(components);
			for(int i = components.length - 1 ; i >= 0 ; --i)
				this.deinitializeComponent(components[i]);
		}
	}


	/**
	 * Enable or disable auto initialization of components.
	 * @param enable Enable or not.
	 */
	public void enableAutoInitialization(boolean enable)
	{
		if(m_IsAutoInitEnabled != enable)
		{
			// The assignment is intended. Turning auto-init on initializes every existing
			// component; turning it off deinitializes nothing.
			if(m_IsAutoInitEnabled = enable)
				this.initializeComponents();
		}
	}
	
	public void stopLoadingTasks()
	{
		this.threadAccessCheck();
		// Stopped tasks do not post their complete callbacks. A slice already queued returns at
		// once when it runs.
		for (final IntervalTask<?> task : m_LoadingTasks)
			task.stop = true;
		m_LoadingTasks.clear();
	}
	/**
	 * Enable auto initialize components in interval.
	 * @param tag Tag used in trace description.
	 * @param h Handler.
	 * @param complete Complete callback.
	 */
	public void enableAutoInitializationWithInterval(final String tag, final Handler h, final Runnable complete)
	{
		// No-op if auto-init is already on, which also prevents starting a second batch.
		if(m_IsAutoInitEnabled)
			return;
		if(m_IsReleased)
		{
			Log.e(TAG, "initializeComponents() - Component manager is released");
			return;
		}
		this.threadAccessCheck();
		
		// auto initialize components in interval
		m_IsAutoInitEnabled = true;
		final Component[] components = new Component[m_ComponentList.size()];
		m_ComponentList.toArray(components);
		// Unlike the synchronous path, the whole batch is posted; no component is initialized
		// before this returns.
		h.post(new BatchInitializer(this, tag, components, h, complete));
	}


	/**
	 * Get component.
	 * @param componentName Name of the component.
	 * @return Component instance. Null if component does not exist.
	 */
	public Component getComponent(String componentName)
	{
		return this.getComponent(componentName, null, null);
	}


	/**
	 * Get component.
	 * @param componentName Name of the component.
	 * @param checkArgs Arguments for component support checking.
	 * @param createArgs Arguments for component creation.
	 * @return Component instance. Null if component does not exist.
	 */
	public Component getComponent(String componentName, Object[] checkArgs, Object[] createArgs)
	{
		// check parameter
		if(componentName == null)
		{
			Log.e(TAG, "name is NULL in getComponent()");
			throw new IllegalArgumentException("name is NULL");
		}

		// get component
		Component component = null;
		synchronized(m_Components)
		{
			component = m_Components.get(componentName);
			if(component != null) // found
			{
				// A registered but invisible component is reported as absent.
				if(!component.isVisible())
					component = null;
			}
			else if(!m_IsReleased && this.isDependencyThread()) // not found and the component-getting thread is the same as the thread creating this ComponentManager object
			{
				// create component on demand
				ComponentFactory componentFactory = m_Owner.getComponentFactory();
				// Created on demand only with both argument arrays non-null, so getComponent(name)
				// never creates. The factory adds the component to this manager; the lock is
				// reentrant, so the nested addComponent() synchronized block does not deadlock.
				if(checkArgs != null && createArgs != null && componentFactory.isOnDemandComponent(componentName))
				{
					component = componentFactory.createComponent(componentName, checkArgs, createArgs);
					if(component != null)
					{
						if(m_IsAutoInitEnabled)
							this.initializeComponent(component);
					}
				}
			}
		}

		// complete
		return component;
	}


	/**
	 * Get component.
	 * @param componentType Type of the component.
	 * @return Component instance. Null if component does not exist.
	 */
    @SuppressWarnings("unchecked")
	public <T> T getComponent(Class<T> componentType)
	{
		return this.getComponent(componentType, null, null);
	}


	/**
	 * Get component.
	 * @param componentType Type of the component.
	 * @param checkArgs Arguments for component support checking.
	 * @param createArgs Arguments for component creation.
	 * @return Component instance. Null if component does not exist.
	 */
    @SuppressWarnings("unchecked")
	public <T> T getComponent(Class<T> componentType, Object[] checkArgs, final Object[] createArgs)
	{
		// check parameter
		if(componentType == null)
		{
			Debugger.printArgumentNullLog("clazz");
			throw new IllegalArgumentException();
		}

		// get component
		Component component = null;
		synchronized(m_Components)
		{
			// Hashtable iteration order is not add order, so with several matches the one returned
			// is not defined. Invisible matches are skipped and the search continues.
			for(Component comp : m_Components.values())
			{
				if(componentType.isAssignableFrom(comp.getClass()) && comp.isInterfaceEnabled(componentType))
				{
					if(comp.isVisible())
					{
						// Initialized lazily only on the dependency thread. Other threads may get
						// a component still in state NEW.
						if(this.isDependencyThread())
							this.initializeComponent(comp);
						else if(comp.getProperty(IComponent.PROPERTY_STATE) == IComponent.State.NEW)
							Log.w(TAG, "getComponent() - Cross-thread access, ignore component initialization");
						return (T)comp;
					}
				}
			}
			
			// Other threads never trigger on-demand creation.
			if (m_IsReleased || !this.isDependencyThread())
			{
				component = null;
			}
			else
			{
				final ComponentFactory componentFactory = m_Owner.getComponentFactory();
				if (checkArgs != null && createArgs != null && componentFactory.isOnDemandComponent(componentType))
				{
					component = componentFactory.createComponent(componentType, checkArgs, createArgs);
					if (component != null)
						this.initializeComponent(component);
				}
			}
		}

		// complete
		return (T)component;
	}
	
	
	/**
	 * Get component list.
	 * @param componentType Component type.
	 * @return List of component.
	 */
    @SuppressWarnings("unchecked")
	public <T> List<T> getComponents(Class<T> componentType)
	{
		// check parameter
		if(componentType == null)
		{
			Debugger.printArgumentNullLog("clazz");
			throw new IllegalArgumentException();
		}
		
		// create result
		List<T> result = new ArrayList<T>();

		// get component
		synchronized(m_Components)
		{
			for(Component comp : m_Components.values())
			{
				// The result order follows Hashtable iteration and is not defined.
				if(componentType.isAssignableFrom(comp.getClass()) && comp.isVisible() && comp.isInterfaceEnabled(componentType))
				{
					if(this.isDependencyThread())
						this.initializeComponent(comp);
					else if(comp.getProperty(IComponent.PROPERTY_STATE) == IComponent.State.NEW)
						Log.w(TAG, "getComponent() - Cross-thread access, ignore component initialization");
					result.add((T)comp);
				}
			}
		}

		// complete
		return result;
	}

	
	/**
	 * Get owner of this manager.
	 * @return Manager owner.
	 */
	public IComponentOwner getOwner()
	{
		return m_Owner;
	}


	/**
	 * Initialize component.
	 * @param component Component to initialize.
	 */
	private void initializeComponent(Component component)
	{
		// Only NEW components are initialized, and the event is raised only when initialize()
		// actually ran. Repeat calls are harmless.
		if(component.getProperty(IComponent.PROPERTY_STATE) == IComponent.State.NEW)
		{
			if (PRINT_INIT_LOGS)
				Log.d(TAG, "Initializing component " + component.getClass().getName() + "(" + component.getName() + ")");
			final long startTime = PROFILE_COMPONENT_INITIALIZATION ? SystemClock.elapsedRealtime() : 0;
			component.initialize();
			if (PROFILE_COMPONENT_INITIALIZATION)
			{
				final long time = SystemClock.elapsedRealtime() - startTime;
				// Only initializations slower than 10 ms are logged.
				if (time > 10)
				{
					Log.w(TAG, "Take " + time + " ms to initialize " + component.getClass().getName() + "(" + component.getName() + ")");
				}
			}
			this.raiseEvent(EVENT_COMPONENT_INITIALIZED, new ComponentEventArgs(component));
		}
	}


	/**
	 * Initialize all components in this manager.
	 */
	public void initializeComponents()
	{
		// check state
		this.threadAccessCheck();
		if(m_IsReleased)
		{
			Log.e(TAG, "initializeComponents() - Component manager is released");
			return;
		}

		// initialize all components
		Component[] components = new Component[m_ComponentList.size()];
		m_ComponentList.toArray(components);
		for(int i = 0, count = components.length ; i < count ; ++i)
			this.initializeComponent(components[i]);
	}


	/**
	 * Called after a new component added.
	 * @param component New component.
	 */
	protected void onComponentAdded(Component component)
	{
		// Do nothing
	}


	/**
	 * Called after a component removed.
	 * @param component Removed component.
	 */
	protected void onComponentRemoved(Component component)
	{
		// Do nothing
	}


	/**
	 * Release this component manager.
	 */
	@Override
	public void release()
	{
		// check state
		this.threadAccessCheck();
		if(m_IsReleased)
			return;

		// remove all components
		this.removeComponents();

		// call super
		m_IsReleased = true;
		super.release();
	}


	/**
	 * Remove component from this manager.
	 * @param component Component to remove.
	 * @return TRUE if component has been removed from this manager.
	 */
	public boolean removeComponent(Component component)
	{
		// check state
		this.threadAccessCheck();

		// check parameter
		if(component == null)
		{
			Log.e(TAG, "component is NULL in addComponent()");
			throw new IllegalArgumentException("component is NULL");
		}
		else if(m_IsReleased)
		{
			Log.e(TAG, "Component manager is released");
			return false;
		}

		// remove component
		synchronized(m_Components)
		{
			// check whether specific component has been added before or not
			String componentName = component.getName();
			Component candComponent = m_Components.get(componentName);
			// Identity check: a different object with the same name is not removed and false is
			// returned.
			if(candComponent != component)
				return false;

			// remove
			this.deinitializeComponent(component);
			if(PRINT_ADD_REMOVE_LOGS)
				Log.d(TAG, "Removing component " + component.getClass().getName() + "(" + component.getName() + ")");
			component.setOwner(null);
			m_Components.remove(componentName);
			m_ComponentList.remove(component);
			this.onComponentRemoved(component);
			this.raiseEvent(EVENT_COMPONENT_REMOVED, new ComponentEventArgs(component));

			// complete
			return true;
		}
	}


	/**
	 * Remove all components from this manager.
	 */
	public void removeComponents()
	{
		// check state
		this.threadAccessCheck();
		if(m_IsReleased)
		{
			Log.e(TAG, "Component manager is released");
			return;
		}

		// remove components
		synchronized(m_Components)
		{
			// get component list
			Component[] components = new Component[m_ComponentList.size()];
			m_ComponentList.toArray(components);

			// remove all components in reverse order
			for(int i = components.length - 1 ; i >= 0 ; --i)
			{
				Component component = components[i];
				this.deinitializeComponent(component);
				if(PRINT_ADD_REMOVE_LOGS)
					Log.d(TAG, "Removing component " + component.getClass().getName() + "(" + component.getName() + ")");
				component.setOwner(null);
				m_Components.remove(component.getName());
				m_ComponentList.remove(component);
				this.onComponentRemoved(component);
				this.raiseEvent(EVENT_COMPONENT_REMOVED, new ComponentEventArgs(component));
			}
		}
	}
}
