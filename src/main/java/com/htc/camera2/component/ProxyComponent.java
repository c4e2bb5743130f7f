/*
 * Mirrors a component of type TTargetComponent that belongs to another owner onto this component,
 * which must itself implement that type. Initialization schedules bind() through the owner's
 * IAsyncOperationExecutor. bind() looks the target up and posts it back as MSG_TARGET_BOUND. It
 * then subscribes to each public static final EventKey and PropertyKey field of the target type
 * and forwards every event and property change as a message. handleMessage stores the target,
 * replays queued method calls, and copies events and properties into this component unless a
 * subclass hook consumes them. Deinitialization clears the target and schedules unbind() the same
 * way.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CameraThread;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IAsyncOperationExecutor;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Component as a proxy of a component of different type.
 */
public abstract class ProxyComponent<TTargetComponent> extends CameraComponent
{
	
	// Delayed invoke handle
	public final class DelayedInvokeHandle extends CloseableHandle
	{
		// Public fields
		public final Object[] arguments;
		/**
		 * Name and parameter types are resolved against the target class only when the call runs,
		 * so a queued call can still fail later.
		 */
		public final String targetMethodName;
		public final Class<?>[] parameterTypes;
		/**
		 * Filled by invokeTargetMethod; stays null while the call is still queued.
		 */
		public Object returnValue;
		
		// Constructor
		protected DelayedInvokeHandle(String methodName, Class<?>[] parameterTypes, Object[] arguments)
		{
			super("DelayedInvoke");
			this.targetMethodName = methodName;
			this.parameterTypes = parameterTypes;
			this.arguments = arguments;
		}
		
		// Called when closing.
		@Override
		protected void onClose(int flags)
		{
			// A result that is itself a handle is closed along with this one. The handle is then
			// dropped from the pending queue, so closing a call that has not run yet cancels it.
			if(this.returnValue instanceof CloseableHandle)
				((CloseableHandle)this.returnValue).close(flags);
			endInvokeTargetMethod(this);
		}
	}
	
	
	// Private constants
	private static final int MSG_TARGET_BOUND =		120000;
	/**
	 * The codes are 120000, 120010, 120020 and 120030, so handleMessage can tell them apart and
	 * pass every other code to the base class.
	 */
	private static final int MSG_TARGET_EVENT =		MSG_TARGET_BOUND + 10;
	private static final int MSG_TARGET_PROPERTY =	MSG_TARGET_BOUND + 20;
	private static final int MSG_TARGET_PROPERTY_CHANGED =	MSG_TARGET_BOUND + 30;
	
	
	// Private fields
	private final Object m_BindingSyncObject = new Object();
	/**
	 * These record exactly the keys that were subscribed, so unbind() removes only those.
	 */
	private List<EventKey<?>> m_BoundEvents;
	private List<PropertyKey<?>> m_BoundProperties;
	/**
	 * Raw list of DelayedInvokeHandle queued before the target arrived. It is null when nothing is
	 * queued and after the queue is flushed.
	 */
	private LinkedList m_DelayedInvokeHandles;
	/**
	 * Volatile because rebind() reads it from any thread, while bind() and unbind() write it under
	 * m_BindingSyncObject.
	 */
	private volatile boolean m_IsBound = false;
	private final IComponentOwner m_TargetComponentOwner;
	private final Class<TTargetComponent> m_TargetComponentClass;
	/**
	 * Touched only by bind() and unbind(), which run through the owner's executor;
	 * m_TargetComponent holds the same object once the bound message is handled.
	 */
	private TTargetComponent m_TargetComponentInTargetThread;
	
	
	// Target event handler
	private final EventHandler<EventArgs> m_TargetEventHandler = new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				// This may run in whatever thread the target raises from, so the key and the args
				// are packed as a pair and handled later in handleMessage.
				sendMessage(ProxyComponent.this, MSG_TARGET_EVENT, 0, 0, new Object[] { key, e });
			}
		};
	
	// Target property changed callback
	private final PropertyChangedCallback<?> m_TargetPropertyChangedCallback = new PropertyChangedCallback<Object>()
		{
			@Override
			public void onPropertyChanged(Object component, PropertyKey<Object> key, PropertyChangeEventArgs<Object> e)
			{
				sendMessage(ProxyComponent.this, MSG_TARGET_PROPERTY_CHANGED, 0, 0, new Object[] { key, e });
			}
		};
	
	// Target component
	private TTargetComponent m_TargetComponent;
	
	
	// Constructor
	protected ProxyComponent(String name, CameraThread cameraThread, IComponentOwner targetComponentOwner, Class<TTargetComponent> targetComponentClass)
	{
		super(name, true, cameraThread);
		if(targetComponentOwner == null)
			throw new IllegalArgumentException("No target component owner.");
		if(targetComponentClass == null)
			throw new IllegalArgumentException("No target component class.");
		// bind() and unbind() are dispatched through invokeAsync, so the owner must also implement
		// the executor interface.
		if(!(targetComponentOwner instanceof IAsyncOperationExecutor))
			throw new IllegalArgumentException("Target component owner is not an IAsyncOperationExecutor interface.");
		// The proxy must be a subtype of the target type, so it can stand in for it. For example,
		// a proxy for an interface it does not implement fails here.
		if(!targetComponentClass.isAssignableFrom(this.getClass()))
			throw new IllegalArgumentException("Interface " + targetComponentClass.getSimpleName() + " is not implemented by proxy.");
		m_TargetComponentOwner = targetComponentOwner;
		m_TargetComponentClass = targetComponentClass;
	}
	/**
	 * Applies the same checks as the other constructor, but the base class is built from the host
	 * activity.
	 */
	protected ProxyComponent(String name, HTCCamera hostCameraActivity, IComponentOwner targetComponentOwner, Class<TTargetComponent> targetComponentClass)
	{
		super(name, true, hostCameraActivity);
		if(targetComponentOwner == null)
			throw new IllegalArgumentException("No target component owner.");
		if(targetComponentClass == null)
			throw new IllegalArgumentException("No target component class.");
		if(!(targetComponentOwner instanceof IAsyncOperationExecutor))
			throw new IllegalArgumentException("Target component owner is not an IAsyncOperationExecutor interface.");
		if(!targetComponentClass.isAssignableFrom(this.getClass()))
			throw new IllegalArgumentException("Interface " + targetComponentClass.getSimpleName() + " is not implemented by proxy.");
		m_TargetComponentOwner = targetComponentOwner;
		m_TargetComponentClass = targetComponentClass;
	}
	
	
	// Begin invoking target method
	protected final DelayedInvokeHandle beginInvokeTargetMethod(String methodName, Class<?>[] parameterTypes, Object... args)
	{
		// Runs the call at once when a target is already bound. Otherwise the call is queued and
		// replayed in queue order when MSG_TARGET_BOUND is handled. For example, two calls made
		// before binding run first-then-second after binding, and closing one beforehand removes
		// it.
		if(methodName == null)
			throw new IllegalArgumentException("No method name.");
		this.threadAccessCheck();
		DelayedInvokeHandle handle = new DelayedInvokeHandle(methodName, parameterTypes, args);
		if(m_TargetComponent != null)
		{
			invokeTargetMethod(handle);
		}
		else
		{
			if(m_DelayedInvokeHandles == null)
				m_DelayedInvokeHandles = new LinkedList();
			m_DelayedInvokeHandles.addLast(handle);
		}
		return handle;
	}
	
	
	// Bind to target component
	private void bind()
	{
		LOG.W(TAG, "bind()");
		if(m_IsBound)
		{
			// bind() can be scheduled by both initialization and rebind(), so a second run after
			// success does nothing.
			LOG.W(TAG, "bind() - already bound. Ignore");
			return;
		}
		try
		{
			// The lookup goes through the owner's component manager, matching by the target class.
			m_TargetComponentInTargetThread = m_TargetComponentOwner.getComponentManager().getComponent(m_TargetComponentClass);
			// The target is handed over as a message, so m_TargetComponent is assigned only inside
			// handleMessage.
			if(m_TargetComponentInTargetThread != null)
				this.sendMessage(this, MSG_TARGET_BOUND, 0, 0, m_TargetComponentInTargetThread);
			else
			{
				LOG.E(TAG, "bind() - Cannot find component with type " + m_TargetComponentClass.getSimpleName());
				this.targetComponentNoFound();
			}
		}
		finally
		{
			// This runs even if the lookup throws. Waiters on the lock are always woken, but the
			// flag turns true only when a target was found.
			synchronized(m_BindingSyncObject)
			{
				if(m_TargetComponentInTargetThread != null)
					m_IsBound = true;
				m_BindingSyncObject.notifyAll();
			}
		}
		
		// nothing to bind without target component
		if(m_TargetComponentInTargetThread == null)
			return;
		
		// bind events and properties
		LOG.V(TAG, "bind() - Find component ", m_TargetComponentInTargetThread);
		m_BoundEvents = new ArrayList<EventKey<?>>();
		m_BoundProperties = new ArrayList<PropertyKey<?>>();
		IComponent component = (IComponent)m_TargetComponentInTargetThread;
		// getFields returns public fields, including inherited ones. Each field is checked
		// independently, so the reverse order only affects the order of subscription.
		Field[] fields = m_TargetComponentClass.getFields();
		for(int i = fields.length - 1 ; i >= 0 ; --i)
		{
			Field field = fields[i];
			// All three modifiers must be present. A public static field that is not final is
			// skipped.
			if((field.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL)) != (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL))
				continue;
			Class<?> fieldType = field.getType();
			// Field types are compared exactly, so a field declared with a subclass of EventKey is
			// not bound.
			if(fieldType == EventKey.class)
			{
				EventKey<?> key = null;
				try
				{
					key = (EventKey<?>)field.get(null);
					// The raw cast lets one shared handler serve every event type. A failure is
					// logged, and the remaining fields are still processed.
					component.addEventHandler((EventKey)key, m_TargetEventHandler);
					m_BoundEvents.add(key);
				}
				catch(Throwable ex)
				{
					LOG.E(TAG, "bind() - Fail to bind event '" + (key != null ? key : field.getName()) + "'", ex);
				}
			}
			else if(fieldType == PropertyKey.class)
			{
				PropertyKey<?> key = null;
				try
				{
					key = (PropertyKey<?>)field.get(null);
					// The state property is never subscribed, so the target's lifecycle state
					// never overwrites the proxy's own.
					if(key != IComponent.PROPERTY_STATE)
					{
						component.addPropertyChangedCallback((PropertyKey)key, (PropertyChangedCallback)m_TargetPropertyChangedCallback);
						m_BoundProperties.add(key);
						// The current value is posted right after subscribing, so the proxy starts
						// with the target's value before any change arrives.
						this.sendMessage(this, MSG_TARGET_PROPERTY, 0, 0, new Object[] { key, component.getProperty(key) });
					}
				}
				catch(Throwable ex)
				{
					LOG.E(TAG, "bind() - Fail to bind property '" + (key != null ? key : field.getName()) + "'", ex);
				}
			}
		}
	}
	
	
	// Deinitialize
	@Override
	protected void deinitializeOverride()
	{
		LOG.W(TAG, "deinitializeOverride()");
		// Cleared before unbind is scheduled, so later calls from this component's side are queued
		// instead of reaching the target.
		m_TargetComponent = null;
		((IAsyncOperationExecutor)m_TargetComponentOwner).invokeAsync(new Runnable()
		{
			@Override
			public void run()
			{
				unbind();
			}
		});
		super.deinitializeOverride();
	}
	
	
	// End invoking target method
	private boolean endInvokeTargetMethod(DelayedInvokeHandle handle)
	{
		if(handle == null)
			throw new IllegalArgumentException("No handle.");
		this.threadAccessCheck();
		// Returns true when the handle was not pending, because it already ran or nothing is
		// queued. Returns false when it was found and removed from the queue.
		return (m_DelayedInvokeHandles == null || !m_DelayedInvokeHandles.remove(handle));
	}
	
	
	// Get target component
	protected final TTargetComponent getTargetComponent()
	{
		return m_TargetComponent;
	}
	
	
	// Handle message
	@Override
	protected void handleMessage(Message msg)
	{
		// Each case unpacks msg.obj in the shape its sender posted: the target itself, or an
		// Object[] of key and value.
		switch(msg.what)
		{
			case MSG_TARGET_BOUND:
				{
					LOG.V(TAG, "MSG_TARGET_BOUND");
					this.onTargetComponentBoundInternal((TTargetComponent)msg.obj);
					break;
				}
			
			case MSG_TARGET_EVENT:
				{
					Object[] args = (Object[])msg.obj;
					this.onTargetEventReceivedInternal((EventKey<?>)args[0], (EventArgs)args[1]);
					break;
				}
				
			case MSG_TARGET_PROPERTY:
				{
					Object[] args = (Object[])msg.obj;
					this.onTargetPropertyBoundInternal((PropertyKey<?>)args[0], args[1]);
					break;
				}
				
			case MSG_TARGET_PROPERTY_CHANGED:
				{
					Object[] args = (Object[])msg.obj;
					this.onTargetPropertyChangedInternal((PropertyKey<?>)args[0], (PropertyChangeEventArgs<?>)args[1]);
				}
				break;
			
			default:
				// Codes not defined here go to the base class handler.
				super.handleMessage(msg);
		}
	}
	
	
	// Initialize
	@Override
	protected void initializeOverride()
	{
		LOG.W(TAG, "initializeOverride()");
		// The base class is initialized before binding is scheduled.
		super.initializeOverride();
		((IAsyncOperationExecutor)m_TargetComponentOwner).invokeAsync(new Runnable()
		{
			@Override
			public void run()
			{
				bind();
			}
		});
	}
	
	
	// Invoke target method
	private void invokeTargetMethod(DelayedInvokeHandle handle)
	{
		Method method;
		try
		{
			// getMethod finds only public methods, including inherited ones. A missing method
			// becomes a RuntimeException thrown to whoever triggered the call.
			method = m_TargetComponentClass.getMethod(handle.targetMethodName, handle.parameterTypes);
		}
		catch(NoSuchMethodException ex)
		{
			throw new RuntimeException(ex);
		}
		try
		{
			// Any exception from the call, including the target's own wrapped in
			// InvocationTargetException, is rethrown as a RuntimeException.
			handle.returnValue = method.invoke(m_TargetComponent, handle.arguments);
		}
		catch(Throwable ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	
	// Called when target component bound
	protected void onTargetComponentBound(TTargetComponent component)
	{}
	private void onTargetComponentBoundInternal(TTargetComponent component)
	{
		// A target that arrives after this component stopped running is ignored, and queued calls
		// are not replayed.
		if(!this.isRunningOrInitializing())
		{
			LOG.W(TAG, "onTargetComponentBoundInternal() - Current state is " + this.getProperty(PROPERTY_STATE));
			return;
		}
		m_TargetComponent = component;
		if(m_DelayedInvokeHandles != null)
		{
			// Queued calls run in the order they were queued, each storing its result in its
			// handle.
			for(DelayedInvokeHandle handle : (LinkedList<DelayedInvokeHandle>)m_DelayedInvokeHandles)
				invokeTargetMethod(handle);
			// Emptied after replay, so closing an executed handle afterwards returns true from
			// endInvokeTargetMethod.
			m_DelayedInvokeHandles = null;
		}
		this.onTargetComponentBound(component);
	}
	
	
	// Called when receiving event from target component
	protected boolean onTargetEventReceived(EventKey<?> key, EventArgs e)
	{
		// Subclasses return true to consume the event. Returning false lets it be re-raised under
		// the same key.
		return false;
	}
	private void onTargetEventReceivedInternal(EventKey<?> key, EventArgs e)
	{
		if(!this.isRunningOrInitializing())
		{
			LOG.W(TAG, "onTargetEventReceivedInternal() - Current state is " + this.getProperty(PROPERTY_STATE));
			return;
		}
		if(!this.onTargetEventReceived(key, e))
			this.raiseEvent((EventKey<EventArgs>)key, e);
	}
	
	
	// Called when binding property from target component
	protected boolean onTargetPropertyBound(PropertyKey<?> key, Object value)
	{
		// Subclasses return true to take over the initial value. Otherwise it is copied onto this
		// component.
		return false;
	}
	private void onTargetPropertyBoundInternal(PropertyKey<?> key, Object value)
	{
		if(!this.isRunningOrInitializing())
		{
			LOG.W(TAG, "onTargetPropertyBoundInternal() - Current state is " + this.getProperty(PROPERTY_STATE));
			return;
		}
		if(this.onTargetPropertyBound((PropertyKey<Object>)key, value))
			return;
		// The released flag stays this component's own and is never copied from the target.
		if(key == PROPERTY_IS_RELEASED)
			return;
		// flag 2 marks read-only properties
		if((key.flags & 2) == 0)
			this.setProperty((PropertyKey<Object>)key, value);
		else
			this.setReadOnlyProperty((PropertyKey<Object>)key, value);
	}
	
	
	// Called when target property changed
	protected boolean onTargetPropertyChanged(PropertyKey<?> key, PropertyChangeEventArgs<?> e)
	{
		// Subclasses return true to handle the change themselves. Otherwise the new value is
		// copied.
		return false;
	}
	private void onTargetPropertyChangedInternal(PropertyKey<?> key, PropertyChangeEventArgs<?> e)
	{
		if(!this.isRunningOrInitializing())
		{
			LOG.W(TAG, "onTargetPropertyChangedInternal() - Current state is " + this.getProperty(PROPERTY_STATE));
			return;
		}
		if(this.onTargetPropertyChanged(key, e))
			return;
		// The same rules as for the initial value apply, using the new value from the change args.
		if(key == PROPERTY_IS_RELEASED)
			return;
		// flag 2 marks read-only properties
		if((key.flags & 2) == 0)
			this.setProperty((PropertyKey<Object>)key, e.newValue);
		else
			this.setReadOnlyProperty((PropertyKey<Object>)key, e.newValue);
	}
	
	
	// Unbind from target component
	private void unbind()
	{
		LOG.W(TAG, "unbind()");
		// Nothing is left to release when bind() found no target or unbind() already ran.
		if(m_TargetComponentInTargetThread == null)
		{
			LOG.V(TAG, "unbind() - No target component bound");
			return;
		}
		LOG.V(TAG, "unbind() - Component ", m_TargetComponentInTargetThread);
		// Cleared under the lock so a later rebind() is allowed to run bind() again.
		synchronized(m_BindingSyncObject)
		{
			m_IsBound = false;
		}
		IComponent component = (IComponent)m_TargetComponentInTargetThread;
		if(m_BoundEvents != null)
		{
			// Each removal is attempted independently. A failure is logged, and the remaining keys
			// are still removed.
			for(int i = m_BoundEvents.size() - 1 ; i >= 0 ; --i)
			{
				try
				{
					component.removeEventHandler((EventKey)m_BoundEvents.get(i), m_TargetEventHandler);
				}
				catch(Throwable ex)
				{
					LOG.E(TAG, "bind() - Fail to unbind event '" + m_BoundEvents.get(i) + "'", ex);
				}
			}
			m_BoundEvents = null;
		}
		if(m_BoundProperties != null)
		{
			for(int i = m_BoundProperties.size() - 1 ; i >= 0 ; --i)
			{
				try
				{
					component.removePropertyChangedCallback((PropertyKey)m_BoundProperties.get(i), (PropertyChangedCallback)m_TargetPropertyChangedCallback);
				}
				catch(Throwable ex)
				{
					LOG.E(TAG, "bind() - Fail to unbind property '" + m_BoundProperties.get(i) + "'", ex);
				}
			}
			m_BoundProperties = null;
		}
		// Cleared last, so a second unbind() returns early.
		m_TargetComponentInTargetThread = null;
	}
	
	public void rebind(){
		LOG.W(TAG, "rebind() - try to rebind ");
		// Only schedules bind() while unbound. For example, after a lookup that found no target,
		// the flag is still false, so this retries.
		if(m_IsBound == false){
			((IAsyncOperationExecutor)m_TargetComponentOwner).invokeAsync(new Runnable() {
					
					@Override
					public void run() {
						bind();
					}
				});	
		}else{
			LOG.W(TAG, "rebind() - bound. Ignore");
		}
	}
	

	// Called when no target component can be found
	protected void targetComponentNoFound()
	{}
}
