package com.htc.camera2.component;

import android.os.Handler;
import android.os.Message;

import com.htc.camera2.Duration;
import com.htc.camera2.LOG;
import com.htc.camera2.base.BaseObject;
import com.htc.camera2.base.BaseObjectList;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.data.BindingManager;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.trigger.TriggerBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Base of all components: a component is created NEW, goes INITIALIZING then RUNNING through
 * initialize(), and DEINITIALIZING then DEINITIALIZED through release(). The state is cached in
 * m_CachedState so reads do not go through the property store.
 */
public abstract class Component extends BaseObject implements IComponent
{
	//// [NESTED] Component.ComponentGotCallback
	/**
	 * Call-back for component-got operation.
	 * @param <T> Type of component.
	 */
	public interface ComponentGotCallback<T extends IComponent>
	{
		/**
		 * Callback to notify got component.
		 * @param component {@link IComponent} component instance.
		 * @param param Parameter that passed in Component.getComponent call.
		 */
		void onComponentGot(T component, Object param);
	}
	//// [END][NESTED] Component.ComponentGotCallback
	
	
	//// [NESTED] Component.ComponentGetInfo
	private static final class ComponentGetInfo
	{
		public ComponentGetInfo(Class<?> componentClass, ComponentGotCallback<?> callback, Object param)
		{
			this.componentClass = componentClass;
			this.callback = callback;
			this.param = param;
		}
		@SuppressWarnings("rawtypes")
		private final ComponentGotCallback callback;
		public final Class<?> componentClass;
		public final Object param;
	}
	//// [END][NESTED] Component.ComponentGetInfo
	
	
	//// [NESTED] Component.MessageHandler
	private static final class MessageHandler extends Handler
	{
		// Constructor
		public MessageHandler(Component owner)
		{
			m_Owner = owner;
		}
		
		// Handle message.
		@Override
		public void handleMessage(Message msg)
		{
			// check owner
			Component owner = m_Owner;
			// release() clears the owner, so messages still queued after deinitialization are
			// dropped with a warning instead of reaching a dead component.
			if(owner == null)
			{
				LOG.W("Component.MessageHandler", "Component is deinitialized");
				return;
			}
			
			// prepare logs
			String tag = owner.TAG;
			String msgName = null;
			// MSG_INVOKE messages are never logged, so invokeAsync() traffic does not flood the
			// message log.
			boolean logEnabled = owner.m_PrintMessageLogs && msg.what != MSG_INVOKE;
			if(logEnabled)
			{
				msgName = Debugger.getMessageName(owner.getClass(), msg.what);
				LOG.V(tag, "Message : ", msgName, " - start");
			}
			
			// handle message
			owner.handleMessage(msg);
			
			// print end log
			if(logEnabled)
				LOG.V(tag, "Message : ", msgName, " - end");
		}
		
		// Release
		public void release()
		{
			m_Owner = null;
		}
		
		// Private members
		private Component m_Owner;
	}
	//// [END][NESTED] Component.MessageHandler
	
	
	//// [NESTED] Component.MonitoredComponentInfo
	private static class MonitoredComponentInfo
	{
		/**
		 * Becomes true once the component has been seen as added to the ComponentManager. A
		 * component is bound only when this is true and the component is running.
		 */
		public boolean isAddedToComponentManager;
		public final Class<?> componentClass;
		public Component component;
		public int flags;
		public MonitoredComponentInfo(Class<?> componentClass, Component component, int flags)
		{
			this.componentClass = componentClass;
			this.component = component;
			this.flags = flags;
		}
	}
	//// [END][NESTED] Component.MonitoredComponentInfo
	
	
	//// [NESTED] Component.ComponentAddedEventHandler
	private final class ComponentAddedEventHandler implements EventHandler<ComponentEventArgs>
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onEventReceived(Object sender, EventKey<ComponentEventArgs> key, ComponentEventArgs e)
		{
			if(m_MonitoredComponents == null)
				return;
			MonitoredComponentInfo monitoredInfo;
			Component component = e.component;
			Class<?> componentClass = component.getClass();
			// Iterates over a snapshot because onMonitoredComponentAdded() and
			// stopMonitoringComponent() can change the list during the loop. The contains() check
			// skips entries that were removed in the meantime.
			for(MonitoredComponentInfo i : m_MonitoredComponents.toArray(new MonitoredComponentInfo[m_MonitoredComponents.size()]))
			{
				if(!m_MonitoredComponents.contains(i))
					continue;
				// Binds only an empty slot, and only when the new component really exposes the
				// monitored interface and has not disabled it. The class test covers subtypes, so
				// monitoring an interface matches any implementation of it.
				if(i.componentClass.isAssignableFrom(componentClass) && i.component == null && component.isInterfaceEnabled(i.componentClass))
				{
					// This handler also receives EVENT_COMPONENT_INITIALIZED, forwarded by
					// ComponentInitEventHandler, but only the ADDED event sets this flag. A
					// component added while not yet running is bound later, when its initialized
					// event arrives.
					if(key == ComponentManager.EVENT_COMPONENT_ADDED)
						i.isAddedToComponentManager = true;
					if(!i.isAddedToComponentManager || !component.isRunning())
						continue;
					i.component = component;
					monitoredInfo = i;
					onMonitoredComponentAdded(component);
					// Auto-stop removes the entry right after the first activation, so the added
					// callback fires at most once for it.
					if((monitoredInfo.flags & FLAG_AUTO_STOP_MONITOR) != 0)
						stopMonitoringComponent(monitoredInfo.componentClass);
				}
			}
		}
	}
	//// [END][NESTED] Component.ComponentAddedEventHandler
	
	
	//// [NESTED] Component.ComponentInitEventHandler
	private final class ComponentInitEventHandler implements EventHandler<ComponentEventArgs>
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onEventReceived(Object sender, EventKey<ComponentEventArgs> key, ComponentEventArgs e)
		{
			Component component = e.component;
			Class<?> componentRawClass = component.getClass();
			// get component
			if(m_ComponentGetInfos != null)
			{
				// Each pending request is removed before its callback runs, so it is served once.
				// Several pending requests for the same class are all served by the same
				// component.
				Iterator<ComponentGetInfo> iter = new LinkedList<ComponentGetInfo>(m_ComponentGetInfos).iterator();
				while(iter.hasNext())
				{
					ComponentGetInfo cgi = iter.next();
					if ( cgi.componentClass.isAssignableFrom(componentRawClass) 
							&& component.isInterfaceEnabled(cgi.componentClass)
							)
					{
						m_ComponentGetInfos.remove(cgi);
						cgi.callback.onComponentGot(component, cgi.param);
					}
				}
				// The list is reset to null when empty. deinitialize() and the deferred
				// unregistration in stopMonitoringComponent() test for null to mean "no pending
				// requests".
				if (m_ComponentGetInfos.isEmpty())
					m_ComponentGetInfos = null;
			}
			// monitor activation
			if(m_ComponentAddedEventHandler != null)
				m_ComponentAddedEventHandler.onEventReceived(sender, key, e);
		}
	}
	//// [END][NESTED] Component.ComponentInitEventHandler
	
	
	//// [NESTED] Component.ComponentRemovedEventHandler
	private final class ComponentRemovedEventHandler implements EventHandler<ComponentEventArgs>
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onEventReceived(Object sender, EventKey<ComponentEventArgs> key, ComponentEventArgs e)
		{
			ArrayList<MonitoredComponentInfo> monitoredInfos;
			if(m_MonitoredComponents == null)
				return;
			Component component = e.component;
			monitoredInfos = m_MonitoredComponents;
			// Uses a snapshot for the same reason as the added handler. After the removed
			// callback, contains() is checked again because the callback may have stopped
			// monitoring this class.
			for(MonitoredComponentInfo i : monitoredInfos.toArray(new MonitoredComponentInfo[monitoredInfos.size()]))
			{
				if(monitoredInfos.contains(i) && i.component == component)
				{
					onMonitoredComponentRemoved(component);
					if(monitoredInfos.contains(i))
					{
						// If the manager still returns a component for the monitored class, the
						// entry is rebound to it and reported as added. Otherwise the slot is
						// emptied and waits for the next added event.
						Component c = (Component)m_Owner.getComponentManager().getComponent(i.componentClass);
						if(c == null)
						{
							i.component = null;
						}
						else
						{
							i.component = c;
							onMonitoredComponentAdded(c);
						}
					}
				}
			}
		}
	}
	//// [END][NESTED] Component.ComponentRemovedEventHandler
	
	
	// Constants
	/**
	 * Flags for startMonitoringComponent().<br/>
	 * Component will stop monitoring after first activation.
	 */
	protected static final int FLAG_AUTO_STOP_MONITOR = 0x1;
	/**
	 * Reserved for invokeAsync(). Subclass message codes must not use this value. Overrides of
	 * handleMessage() must pass it on to super, or posted runnables never run.
	 */
	private static final int MSG_INVOKE = -10;
	protected static final boolean SHOW_MESSAGE_LOGS = true;

	protected Component(String name)
	{
		this(name, true);
	}
	
	/**
	 * Initialize component instance.
	 * @param name Name of component, <c>null</c> is not allowed.
	 * @param initHandler <c>True</c> to initialize message handling mechanism, <c>False</c> otherwise.
	 */
	protected Component(String name, boolean initHandler)
	{
		// The handler is created here. With initHandler true, the constructor must run on a thread
		// that has a Looper, and all messages are then handled on that thread.
		m_Name = name;
		// check name
		if(m_Name == null)
		{
			LOG.E(TAG, "name == null in .ctor");
			throw new IllegalArgumentException("name is NULL");
		}
		// create handler
		m_Handler = initHandler ? new MessageHandler(this) : null;
	}
	
	// Change state.
	private void changeState(State state)
	{
		// This is the only path that changes the state. The override of setReadOnlyProperty()
		// rejects PROPERTY_STATE, so this calls the base implementation directly.
		m_CachedState = state;
		super.setReadOnlyProperty(PROPERTY_STATE, state);
	}
	
	// Deinitialize component.
	private void deinitialize()
	{
		// check thread
		threadAccessCheck();
		
		// check state
		State state = m_CachedState;
		// Only RUNNING and NEW are acted on. Any other state makes this a no-op, so calling
		// release() more than once is harmless.
		switch(state)
		{
			case RUNNING:
				changeState(State.DEINITIALIZING);
				try
				{
					// An exception from the override is logged and swallowed, so triggers,
					// listeners, bindings and the handler are still released.
					deinitializeOverride();
				}
				catch(Throwable ex)
				{
					LOG.E(TAG, "deinitialize() - Exception occurred while calling deinitializeOverride()", ex);
				}
				
				// release triggers
				triggers.release();
				
				// destroy legacy triggers
				if(legacyTriggers.size() > 0)
				{
					for (TriggerBase t : this.legacyTriggers)
							t.destroy();
					this.legacyTriggers.clear();
				}
				
				// release dynamic property change listeners
				dynamicPropertyChangedListeners.release();
				
				// release binding(s)
				BindingManager.clearBindings(this);
				
				// remove event handler from ComponentManager
				if(m_IsComponentMonitorReady)
				{
					ComponentManager cm = m_Owner.getComponentManager();
					cm.removeEventHandler(ComponentManager.EVENT_COMPONENT_ADDED, m_ComponentAddedEventHandler);
					cm.removeEventHandler(ComponentManager.EVENT_COMPONENT_INITIALIZED, m_ComponentInitEventHandler);
					cm.removeEventHandler(ComponentManager.EVENT_COMPONENT_REMOVED, m_ComponentRemovedEventHandler);
					m_IsComponentMonitorReady = false;
				}
				m_MonitoredComponents = null;
				// Pending getComponent() callbacks are dropped here. They will never be invoked.
				m_ComponentGetInfos = null;
				
				// release handler
				if(m_Handler != null)
					m_Handler.release();
				
				// notify deinitialized
				changeState(State.DEINITIALIZED);
				break;
				
			case NEW:
				changeState(State.DEINITIALIZED);
				break;
		}
		
	}
	
	/**
	 * Called when component is deinitializing.
	 */
	protected void deinitializeOverride()
	{
		// do nothing
	}
	
	// Disable component interface.
	protected final synchronized void disableInterface(Class<?> clazz)
	{
		// check parameter
		if(clazz == null)
			throw new IllegalArgumentException("No interface class.");
		
		// add rule
		if(m_DisabledInterfaces == null)
			m_DisabledInterfaces = new ArrayList<Class<?>>();
		// Duplicates are allowed. Disabling a type also disables every subtype of it in
		// isInterfaceEnabled(), e.g. disabling interface A makes isInterfaceEnabled(B) false when
		// B extends A.
		m_DisabledInterfaces.add(clazz);
	}
	
	// Disable message logs.
	public final void disableMessageLogs()
	{
		m_PrintMessageLogs = false;
	}
	
	// Enable message logs.
	public final void enableMessageLogs()
	{
		m_PrintMessageLogs = true;
	}
	
	// Get component by class.
	@SuppressWarnings("unchecked")
	protected final <T> T getComponent(Class<T> componentClass)
	{
		// check owner
		if(m_Owner != null)
		{
			// get component
			ComponentManager componentManager = m_Owner.getComponentManager();
			// The cast is unchecked, so a type mismatch only shows up where the caller uses the
			// result.
			Object component = componentManager.getComponent(componentClass);
			return (T)component;
		}
		
		// report error
		LOG.E(TAG, "getComponent() - No component owner");
		// Returns null before an owner is set, as well as when no matching component exists.
		return null;
	}
	
	// Query component by class.
	protected final <T extends IComponent> boolean getComponent(Class<T> componentClass, ComponentGotCallback<T> callback)
	{
		return this.getComponent(componentClass, callback, null);
	}
	
	// Query component by class.
	@SuppressWarnings("unchecked")
	protected final <T extends IComponent> boolean getComponent(Class<T> componentClass, ComponentGotCallback<T> callback, Object param)
	{
		// check parameters
		if(componentClass == null)
			throw new IllegalArgumentException("No component class");
		// A missing callback is logged and reported as false, while a missing class throws.
		if(callback == null)
		{
			LOG.E(TAG, "getComponent() - No call-back");
			return false;
		}
		
		// check thread
		this.threadAccessCheck();
		
		// check state
		if(!isRunningOrInitializing())
		{
			LOG.E(TAG, "getComponent() - Component is not running");
			return false;
		}
		
		// get component
		T component = this.getComponent(componentClass);
		// When the component already exists, the callback runs synchronously and true is returned.
		// Otherwise false means the request is deferred until a matching component raises
		// EVENT_COMPONENT_INITIALIZED.
		if(component != null)
		{
			callback.onComponentGot(component, param);
			return true;
		}
		
		// observe to get component
		if(m_ComponentGetInfos == null)
			m_ComponentGetInfos = new LinkedList<Component.ComponentGetInfo>();
		// Each call adds its own request, even for a class already requested.
		m_ComponentGetInfos.addLast(new ComponentGetInfo(componentClass, callback, param));
		
		// The three event handlers are registered once and shared with startMonitoringComponent().
		if(!m_IsComponentMonitorReady)
		{
			ComponentManager cm = m_Owner.getComponentManager();
			m_ComponentAddedEventHandler = new ComponentAddedEventHandler();
			m_ComponentInitEventHandler = new ComponentInitEventHandler();
			m_ComponentRemovedEventHandler = new ComponentRemovedEventHandler();
			cm.addEventHandler(ComponentManager.EVENT_COMPONENT_ADDED, m_ComponentAddedEventHandler);
			cm.addEventHandler(ComponentManager.EVENT_COMPONENT_INITIALIZED, m_ComponentInitEventHandler);
			cm.addEventHandler(ComponentManager.EVENT_COMPONENT_REMOVED, m_ComponentRemovedEventHandler);
			m_IsComponentMonitorReady = true;
		}
		return false;
	}
	
	/**
	 * Get message handler of this component.
	 * @return {@link Handler} instance or null if {@link #hasHandler} is FALSE.
	 */
	public final Handler getHandler()
	{
		return m_Handler;
	}
	
	/**
	 * Raw name for this component.
	 * @return Raw name for this component.
	 */
	@Override
	public final String getName()
	{
		return m_Name;
	}
	
	/**
	 * Get owner.
	 * @return {@link IComponentOwner} owner instance.
	 */
	public final IComponentOwner getOwner()
	{
		return m_Owner;
	}

	// Get property.
	@SuppressWarnings("unchecked") 
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key)
	{
		// The state is served from the cache, which changeState() keeps in step with the stored
		// property.
		if(key == IComponent.PROPERTY_STATE)
			return (TValue)m_CachedState;
		return super.getProperty(key);
	}
	
	/**
	 * Handles messages sent to this component by itself or others components.<br/>
	 * Instead of creating custom message handler class based on {@link Handler}, basically, user should override handleMessage() to handle incoming message(s).
	 */
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			// For MSG_INVOKE, obj is always the Runnable passed to invokeAsync().
			case MSG_INVOKE:
				((Runnable)msg.obj).run();
				break;
		}
	}
	
	// Check whether component has message handler or not.
	public final boolean hasHandler()
	{
		return m_Handler != null;
	}
	
	/**
	 * Check whether component has specific message or not.
	 * @param what Message what.
	 * @return True if component has message what indicated by what parameter, false otherwise.
	 */
	protected final boolean hasMessages(int what)
	{
		return m_Handler != null && m_Handler.hasMessages(what);
	}
	
	// Check whether component has specific message or not.
	protected final boolean hasMessages(Component target, int what)
	{
		// check target
		if(target == null)
		{
			LOG.E(TAG, "target == null in hasMessages()");
			throw new IllegalArgumentException("target is NULL");
		}
		
		// check handler
		Handler handler = target.getHandler();
		return handler != null && handler.hasMessages(what);
	}
	
	// Initialize the component.
	public final void initialize()
	{
		// check thread
		threadAccessCheck();
		
		// check state
		if(m_CachedState != State.NEW)
			return;
		
		// do initialize
		changeState(State.INITIALIZING);
		// During the override the state is INITIALIZING. getComponent() and
		// startMonitoringComponent() already accept calls here through isRunningOrInitializing().
		initializeOverride();
		changeState(State.RUNNING);
		
		// raise callback
		onInitialized();
	}
	
	/**
	 * Called when component is initializing.
	 */
	protected void initializeOverride()
	{
		// do nothing
	}
	
	// Invoke runnable asynchronously.
	@Override
	public final boolean invokeAsync(Runnable r)
	{
		return this.invokeAsync(this, r, 0);
	}
	
	// Invoke runnable asynchronously.
	public final boolean invokeAsync(Runnable r, long delayMillis)
	{
		return this.invokeAsync(this, r, delayMillis);
	}
	
	// Invoke runnable asynchronously.
	public final boolean invokeAsync(Component target, Runnable r)
	{
		return this.invokeAsync(target, r, 0);
	}
	
	// Invoke runnable asynchronously.
	public final boolean invokeAsync(Component target, Runnable r, long delayMillis)
	{
		// check parameter
		if(target == null)
		{
			Debugger.printArgumentNullLog("target");
			throw new IllegalArgumentException();
		}
		if(r == null)
		{
			Debugger.printArgumentNullLog("r");
			throw new IllegalArgumentException();
		}
		
		// get handler
		Handler handler = target.getHandler();
		if(handler == null)
		{
			LOG.E(TAG, "invokeAsync() - No target handler");
			return false;
		}
		
		// invoke asynchronously
		Message msg = Message.obtain(handler, MSG_INVOKE, r);
		// A zero or negative delay posts immediately.
		if(delayMillis <= 0)
			return handler.sendMessage(msg);
		return handler.sendMessageDelayed(msg, delayMillis);
	}
	
	// Check whether interface is enabled or not.
	public final synchronized boolean isInterfaceEnabled(Class<?> clazz)
	{
		// check parameter
		if(clazz == null)
		{
			LOG.E(TAG, "isInterfaceEnabled() - No interface class");
			return false;
		}
		
		// check disabled interface
		if(m_DisabledInterfaces != null)
		{
			for(int i = m_DisabledInterfaces.size() - 1 ; i >= 0 ; --i)
			{
				if(m_DisabledInterfaces.get(i).isAssignableFrom(clazz))
					return false;
			}
		}
		
		// check interface
		return clazz.isAssignableFrom(this.getClass());
	}
	
	/**
	 * Check whether message logs is enabled or not.<br/>
	 * This is determined by {@link #enableMessageLogs} and {@link #disableMessageLogs}.
	 * @return True if message logs is enabled to print, false otherwise.
	 */
	public final boolean isMessageLogsEnabled()
	{
		return m_PrintMessageLogs;
	}
	
	/**
	 * Check whether component is running or not.
	 * @return Whether component is running or not.
	 */
	public final boolean isRunning()
	{
		return m_CachedState == State.RUNNING;
	}
	
	/**
	 * Check whether component is running or initializing or not.
	 * @return Whether component is running or initializing or not.
	 */
	public final boolean isRunningOrInitializing()
	{
		switch(m_CachedState)
		{
			case INITIALIZING:
			case RUNNING:
				return true;
			default:
				return false;
		}
	}
	
	// Check whether this component is visible to user or not.
	public final boolean isVisible()
	{
		return m_IsVisible;
	}
	
	/**
	 * Called after owner was set.<br/>
	 * Derived class can access owner component manager and initialize components there.
	 * @param owner {@link IComponentOwner} instance.
	 */
	protected void onBoundToOwner(IComponentOwner owner)
	{
		// do nothing
	}
	
	/**
	 * Called after initialization.
	 */
	protected void onInitialized()
	{
		// do nothing
	}
	
	/**
	 * Called when component which is monitored by this component is added to {@link ComponentManager}.<br/>
	 * <em>Note: Will not be called again if only {@link #startMonitoringComponent(Class, int) startMonitoringComponent(Class, FLAG_AUTO_STOP_MONITOR)} is used. Use {@link #getComponent(Class, ComponentGotCallback) getComponent} instead to monitor just activation of a component</em>
	 * @param component Component instance.
	 */
	@Deprecated
	protected void onMonitoredComponentAdded(Component component)
	{
		// do nothing
	}
	
	/**
	 * Called when component which is monitored by this component is removed from {@link ComponentManager}.
	 * @param component Component instance.
	 */
	@Deprecated
	protected void onMonitoredComponentRemoved(Component component)
	{
		// do nothing
	}
	
	// Release object.
	@Override
	public void release()
	{
		// Deinitialization runs before the base object is released.
		this.deinitialize();
		super.release();
	}
	
	/**
	 * Remove specific message of this component.
	 * @param what Message what.
	 */
	protected final void removeMessages(int what)
	{
		if(m_Handler != null)
			m_Handler.removeMessages(what);
	}
	
	/**
	 * Remove specific message of this component.
	 * @param what Message what.
	 * @param object Message object.
	 */
	protected final void removeMessages(int what, Object object)
	{
		if(m_Handler != null)
			m_Handler.removeMessages(what, object);
	}
	
	/**
	 * Remove specific message of target component.
	 * @param target Target to remove specific message.
	 * @param what Message what.
	 */
	protected final void removeMessages(Component target, int what)
	{
		// check target
		if(target == null)
		{
			LOG.E(TAG, "target == null in removeMessages()");
			throw new IllegalArgumentException("target is NULL");
		}
		
		// remove messages
		Handler handler = target.getHandler();
		if(handler != null)
			handler.removeMessages(what);
	}
	
	/**
	 * Send message to a certain component.
	 * @param target Target component to handle the message.
	 * @param what Message.what
	 * @return True if message was sent successfully, false otherwise.
	 */
	protected final boolean sendMessage(Component target, int what)
	{
		return this.sendMessage(target, what, 0, 0, null, 0, false);
	}
	
	/**
	 * Send message to a certain component.
	 * @param target Target component to handle the message.
	 * @param what Message.what
	 * @param isUnique If true, it will remove all existing message which has exactly same what.
	 * @return True if message was sent successfully, false otherwise.
	 */
	protected final boolean sendMessage(Component target, int what, boolean isUnique)
	{
		return this.sendMessage(target, what, 0, 0, null, 0, isUnique);
	}
	
	/**
	 * Send message to a certain component.
	 * @param target Target component to handle the message.
	 * @param what Message.what
	 * @param delay Delay time in {@link Duration}.
	 * @param isUnique If true, it will remove all existing message which has exactly same what.
	 * @return True if message was sent successfully, false otherwise.
	 */
	protected final boolean sendMessage(Component target, int what, Duration delay, boolean isUnique)
	{
		// A null Duration means no delay.
		return this.sendMessage(target, what, 0, 0, null, (delay == null) ? 0L : delay.getMilliseconds(), isUnique);
	}
	
	/**
	 * Send message to a certain component.
	 * @param target Target component to handle the message.
	 * @param what Message.what
	 * @param delayMillis Delay time in milliseconds.
	 * @param isUnique If true, it will remove all existing message which has exactly same what.
	 * @return True if message was sent successfully, false otherwise.
	 */
	protected final boolean sendMessage(Component target, int what, long delayMillis, boolean isUnique)
	{
		return this.sendMessage(target, what, 0, 0, null, delayMillis, isUnique);
	}
	
	/**
	 * Send message to a certain component.
	 * @param target Target component to handle the message.
	 * @param what Message.what
	 * @param delay Delay time in {@link Duration}.
	 * @return True if message was sent successfully, false otherwise.
	 */
	protected final boolean sendMessage(Component target, int what, Duration delay)
	{
		return this.sendMessage(target, what, 0, 0, null, (delay == null) ? 0L : delay.getMilliseconds());
	}
	
	/**
	 * Send message to a certain component.
	 * @param target Target component to handle the message.
	 * @param what Message.what
	 * @param delayMillis Delay time in milliseconds.
	 * @return True if message was sent successfully, false otherwise.
	 */
	protected final boolean sendMessage(Component target, int what, long delayMillis)
	{
		return this.sendMessage(target, what, 0, 0, null, delayMillis);
	}

	/**
	 * Send message to a certain component.
	 * @param target Target component to handle the message.
	 * @param what Message.what
	 * @param arg1 Message.arg1
	 * @param arg2 Message.arg2
	 * @param obj Message.obj
	 * @return True if message was sent successfully, false otherwise.
	 */
	protected final boolean sendMessage(Component target, int what, int arg1, int arg2, Object obj)
	{
		return this.sendMessage(target, what, arg1, arg2, obj, 0, false);
	}
	
	/**
	 * Send message to a certain component.
	 * @param target Target component to handle the message.
	 * @param what Message.what
	 * @param arg1 Message.arg1
	 * @param arg2 Message.arg2
	 * @param obj Message.obj
	 * @param isUnique If true, it will remove all existing message which has exactly same what.
	 * @return True if message was sent successfully, false otherwise.
	 */
	protected final boolean sendMessage(Component target, int what, int arg1, int arg2, Object obj, boolean isUnique)
	{
		return this.sendMessage(target, what, arg1, arg2, obj, 0, isUnique);
	}
	
	/**
	 * Send message to a certain component.
	 * @param target Target component to handle the message.
	 * @param what Message.what
	 * @param arg1 Message.arg1
	 * @param arg2 Message.arg2
	 * @param obj Message.obj
	 * @param delay Delay time in {@link Duration}.
	 * @return True if message was sent successfully, false otherwise.
	 */
	protected final boolean sendMessage(Component target, int what, int arg1, int arg2, Object obj, Duration delay)
	{
		return this.sendMessage(target, what, arg1, arg2, obj, (delay == null) ? 0L : delay.getMilliseconds());
	}
	
	/**
	 * Send message to a certain component.
	 * @param target Target component to handle the message.
	 * @param what Message.what
	 * @param arg1 Message.arg1
	 * @param arg2 Message.arg2
	 * @param obj Message.obj
	 * @param delayMillis Delay time in milliseconds.
	 * @return True if message was sent successfully, false otherwise.
	 */
	protected final boolean sendMessage(Component target, int what, int arg1, int arg2, Object obj, long delayMillis)
	{
		return this.sendMessage(target, what, arg1, arg2, obj, delayMillis, false);
	}
	
	/**
	 * Send message to a certain component.
	 * @param target Target component to handle the message.
	 * @param what Message.what
	 * @param arg1 Message.arg1
	 * @param arg2 Message.arg2
	 * @param obj Message.obj
	 * @param delay Delay time in {@link Duration}.
	 * @param isUnique If true, it will remove all existing message which has exactly same what.
	 * @return True if message was sent successfully, false otherwise.
	 */
	protected final boolean sendMessage(Component target, int what, int arg1, int arg2, Object obj, Duration delay, boolean isUnique)
	{
		return this.sendMessage(target, what, arg1, arg2, obj, (delay == null) ? 0L : delay.getMilliseconds(), isUnique);
	}
	
	/**
	 * Send message to a certain component.
	 * @param target Target component to handle the message.
	 * @param what Message.what
	 * @param arg1 Message.arg1
	 * @param arg2 Message.arg2
	 * @param obj Message.obj
	 * @param delayMillis Delay time in milliseconds.
	 * @param isUnique If true, it will remove all existing message which has exactly same what.
	 * @return True if message was sent successfully, false otherwise.
	 */
	protected final boolean sendMessage(Component target, int what, int arg1, int arg2, Object obj, long delayMillis, boolean isUnique)
	{
		// check target
		if(target == null)
		{
			LOG.E(TAG, "target == null in sendMessage()");
			return false;
		}
		
		// get target handler
		Handler handler = target.getHandler();
		if(handler == null)
		{
			// write logs
			String targetName = target.getName();
			String message = "there is not handler belongs to target component (" + targetName + ")";
			LOG.E(TAG, message);
			
			// return false
			return false;
		}
		
		// remove same message
		if(isUnique)
			handler.removeMessages(what);
		
		// send message
		boolean result;
		// A zero or negative delay sends immediately, the same as in invokeAsync().
		if(delayMillis <= 0)
			result = handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
		else
			result = handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2, obj), delayMillis);
		
		// log message
		if(!result)
		{
			String targetName = target.getName();
			String message = "Cannot send message to target component (" + targetName + ")";
			LOG.W(TAG, message);
		}
		
		// complete
		return result;
	}
	
	// Set owner of this component.
	@Deprecated
	final void setOwner(IComponentOwner owner)
	{
		// The owner can be set once. Replacing it requires clearing it with null first.
		// onBoundToOwner() is called for null as well.
		if(m_Owner != null && owner != null)
			throw new IllegalStateException();
		m_Owner = owner;
		this.onBoundToOwner(owner);
	}
	
	// Set read-only property.
	@Override
	protected <TValue> boolean setReadOnlyProperty(PropertyKey<TValue> key, TValue value)
	{
		// Only changeState() may change PROPERTY_STATE.
		if (key == PROPERTY_STATE)
			throw new IllegalArgumentException("Cannot set '" + PROPERTY_STATE + "'.");
		return super.setReadOnlyProperty(key, value);
	}
	
	/**
	 * Set component visibility to user.
	 * @param visible A value indicates that whether user can see component object directly or not.
	 */
	protected final void setVisibility(boolean visible)
	{
		m_IsVisible = visible;
	}
	
	/**
	 * Start to monitor activation of a component.<br/>
	 * <em>Must be initiated within component owner's thread.</em>
	 * @param componentClass Component type that client is interesting.
	 */
	@Deprecated
	protected final void startMonitoringComponent(Class<?> componentClass)
	{
		this.startMonitoringComponent(componentClass, 0);
	}
	
	/**
	 * Start to monitor activation of a component.<br/>
	 * <em>Must be initiated within component owner's thread.</em>
	 * @param componentClass Component type that client is interesting.
	 * @param flags Flags for components monitor. See {@link #FLAG_AUTO_STOP_MONITOR}.
	 */
	@Deprecated
	protected final void startMonitoringComponent(final Class<?> componentClass, final int flags)
	{
		// check parameters
		if(componentClass == null)
		{
			Debugger.printArgumentNullLog("componentClass");
			throw new IllegalArgumentException();
		}
		
		// check thread
		threadAccessCheck();
		
		// check component state
		if(!isRunningOrInitializing())
		{
			LOG.E(TAG, "startMonitoringComponent() - Component is not running");
			return;
		}
		
		// monitor component
		if(hasHandler())
		{
			if(m_MonitoredComponents == null)
			{
				m_MonitoredComponents = new ArrayList<Component.MonitoredComponentInfo>();
			}
			else
			{
				// Matching uses exact class equality. A repeated call only ORs in new flags, so
				// FLAG_AUTO_STOP_MONITOR can be added but never cleared this way.
				for(MonitoredComponentInfo i : m_MonitoredComponents)
				{
					if(i.componentClass == componentClass)
					{
						i.flags |= flags;
						return;
					}
				}
			}
			LOG.V(TAG, "startMonitoringComponent() - Target : ", componentClass.getName());
			// The entry is created now and resolved later, on the handler thread. A false return
			// here means the runnable could not be posted, and nothing is monitored.
			final MonitoredComponentInfo monitoredInfo = new MonitoredComponentInfo(componentClass, null, flags);
			m_MonitoredComponents.add(monitoredInfo);
			if(!invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					if(m_Owner == null)
					{
						LOG.E(TAG, "startMonitoringComponent() - No component owner");
						return;
					}
					else
					{
						if(!m_MonitoredComponents.contains(monitoredInfo) || monitoredInfo.component != null)
							return;
						// query component
						ComponentManager cm = m_Owner.getComponentManager();
						Component c = (Component)cm.getComponent(componentClass);
						monitoredInfo.component = c;
						// When the component already exists, it is reported at once. With
						// auto-stop, the entry is removed and no event handlers are registered.
						if(c != null)
						{
							monitoredInfo.isAddedToComponentManager = true;
							onMonitoredComponentAdded(c);
							if(((monitoredInfo.flags & FLAG_AUTO_STOP_MONITOR) != 0))
							{
								m_MonitoredComponents.remove(monitoredInfo);
								return;
							}
						}
						
						// monitor events
						if(!m_IsComponentMonitorReady)
						{
							m_ComponentAddedEventHandler = new ComponentAddedEventHandler();
							m_ComponentInitEventHandler = new ComponentInitEventHandler();
							m_ComponentRemovedEventHandler = new ComponentRemovedEventHandler();
							cm.addEventHandler(ComponentManager.EVENT_COMPONENT_ADDED, m_ComponentAddedEventHandler);
							cm.addEventHandler(ComponentManager.EVENT_COMPONENT_INITIALIZED, m_ComponentInitEventHandler);
							cm.addEventHandler(ComponentManager.EVENT_COMPONENT_REMOVED, m_ComponentRemovedEventHandler);
							m_IsComponentMonitorReady = true;
						}
					}
				}
			}))
			{
				m_MonitoredComponents.remove(monitoredInfo);
				LOG.E(TAG, "startMonitoringComponent() - Fail to monitor component");
			}
		}
		else
		{
			throw new IllegalStateException("No handler for component");
		}
		
	}
	
	/**
	 * Stop monitoring activation of a certain component.
	 * @param componentClass Class type of that certain component.
	 */
	@Deprecated
	protected final void stopMonitoringComponent(final Class<?> componentClass)
	{
		// check parameter
		if(componentClass == null)
		{
			Debugger.printArgumentNullLog("componentClass");
			throw new IllegalArgumentException();
		}
		
		// check thread
		threadAccessCheck();
		
		// check component state
		if(!isRunningOrInitializing())
		{
			LOG.W(TAG, "stopMonitoringComponent() - Component is not running");
			return;
		}
		
		// stop monitoring
		if(hasHandler())
		{
			if(m_MonitoredComponents != null)
			{
				// Only one entry per class is expected, so the loop stops at the first match.
				for(int i = m_MonitoredComponents.size() - 1 ; i >= 0 ; -- i)
				{
					MonitoredComponentInfo monitoredInfo = m_MonitoredComponents.get(i);
					if(monitoredInfo.componentClass == componentClass)
					{
						// The entry is removed immediately. Unregistering the event handlers is
						// deferred to the handler thread.
						m_MonitoredComponents.remove(i);
						invokeAsync(new Runnable()
						{
							@SuppressWarnings("deprecation")
							@Override
							public void run()
							{
								// The condition is re-checked when the runnable runs, so
								// monitoring or getComponent() requests started in the meantime
								// keep the handlers registered.
								if(m_IsComponentMonitorReady && m_MonitoredComponents.isEmpty() && m_ComponentGetInfos == null)
								{
									ComponentManager cm = m_Owner.getComponentManager();
									cm.removeEventHandler(ComponentManager.EVENT_COMPONENT_ADDED, m_ComponentAddedEventHandler);
									cm.removeEventHandler(ComponentManager.EVENT_COMPONENT_INITIALIZED, m_ComponentInitEventHandler);
									cm.removeEventHandler(ComponentManager.EVENT_COMPONENT_REMOVED, m_ComponentRemovedEventHandler);
									m_IsComponentMonitorReady = false;
								}
							}
						});
						break;
					}
				}
			}
		}
		else
		{
			throw new IllegalStateException("No handler for component");
		}
	}

	
	// Private members
	private IComponentOwner m_Owner;
	private final String m_Name;
	private final MessageHandler m_Handler;
	private ArrayList<MonitoredComponentInfo> m_MonitoredComponents;
	private ComponentAddedEventHandler m_ComponentAddedEventHandler;
	private ComponentInitEventHandler m_ComponentInitEventHandler;
	private ComponentRemovedEventHandler m_ComponentRemovedEventHandler;
	private LinkedList<ComponentGetInfo> m_ComponentGetInfos;
	private boolean m_IsComponentMonitorReady;
	private ArrayList<Class<?>> m_DisabledInterfaces;
	private boolean m_IsVisible = true;
	private IComponent.State m_CachedState = IComponent.State.NEW;
	
	// Protected fields
	protected final Object propertyOwnerKey = new Object();
	/**
	 * The listeners and both trigger lists are released in deinitialize().
	 */
	protected final BaseObjectList<DynamicPropertyChangedListener<?>> dynamicPropertyChangedListeners = new BaseObjectList<DynamicPropertyChangedListener<?>>();
	protected final ArrayList<TriggerBase> legacyTriggers = new ArrayList<TriggerBase>();
	protected final BaseObjectList<com.htc.camera2.data.TriggerBase> triggers = new BaseObjectList<com.htc.camera2.data.TriggerBase>(); 
	
	// Flags
	private boolean m_PrintMessageLogs = SHOW_MESSAGE_LOGS;
}
