package com.htc.camera2.component;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.htc.camera2.ThreadDependencyObject;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Factory of components.
 */
public abstract class ComponentFactory extends ThreadDependencyObject
{
	/**
	 * Runs factory creation for one category in time slices. The same argument array serves as
	 * both the support-check and creation arguments.
	 */
	private static class BatchCreator extends ComponentManager.IntervalTask<IComponentBuilder<?>>
	{
		final ComponentFactory cf;
		final Object[] args;
		final String type;

		BatchCreator(final ComponentFactory cf, final ComponentManager cm, final String type, final Object[] args, final IComponentBuilder<?>[] components, final Handler h, final Runnable complete)
		{
			super(cm, components, "Create" + type + "Component", h, complete);
			this.cf = cf;
			this.args = args;
			this.type = type;
		}

		@Override
		protected void process(final IComponentBuilder<?> builder)
		{
			Component component = null;
			try
			{
				// Skips builders whose component name is already registered, so re-running a
				// category does not add duplicates.
				if (!this.cm.containsComponent(builder.getComponentName()))
				{
					// A builder that throws leaves component null, so only a component that was
					// created but failed to be added gets released below.
					component = this.cf.createComponent(builder, this.args, this.args);
					if (component != null)
						this.cm.addComponent(component);
				}
			}
			catch (final Throwable ex)
			{
				Log.e(this.cf.TAG, "createComponents() - Error creating component", ex);
				if (component != null)
					component.release();
			}
		}
	}


	// Constants
	private static final boolean PROFILE_COMPONENT_CREATION = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;


	// Private members
	private ArrayList<IComponentBuilder<?>> m_ComponentBuilders;


	/**
	 * Represent owner of this instance of {@link ComponentFactory}.
	 */
	public final IComponentOwner componentOwner;


	/**
	 * Initialize new {@link ComponentFactory} instance.
	 * @param owner Factory owner.
	 */
	protected ComponentFactory(IComponentOwner owner)
	{
		// Builders are read lazily on first use, not here, so getComponentBuilders() is not called
		// during construction.
		this.componentOwner = owner;
	}


	/**
	 * Create component.
	 * @param componentName Name of the component to create.
	 * @param checkArgs Arguments for component support checking.
	 * @param createArgs Arguments for component creation.
	 * @return New component instance.
	 */
	public final Component createComponent(String componentName, Object[] checkArgs, Object[] createArgs)
	{
		// check argument
		if(componentName == null)
			return null;

		// initialize component builders
		if(m_ComponentBuilders == null)
			m_ComponentBuilders = new ArrayList<IComponentBuilder<?>>(Arrays.asList(this.getComponentBuilders()));

		// find builder
		Component component = null;
		IComponentBuilder<?> builder = null;
		try
		{
			// The first builder in list order whose name matches wins.
			for(IComponentBuilder<?> candBuilder : m_ComponentBuilders)
			{
				if(componentName.equals(candBuilder.getComponentName()))
				{
					builder = candBuilder;
					break;
				}
			}
			// An unknown name returns null rather than throwing.
			if(builder == null)
				return null;

			// create component
			component = this.createComponent(builder, checkArgs, createArgs);
			// Null means the builder reported the component as unsupported for checkArgs.
			if(component == null)
				return null;

			// add component
			ComponentManager componentManager = this.componentOwner.getComponentManager();
			componentManager.addComponent(component);
			return component;
		}
		catch(Throwable ex)
		{
			// Reaching here after creation means adding failed (e.g. duplicate name or already
			// owned), so the orphaned component is released.
			Log.e(TAG, "createComponent() - Error occurs. Deinitialize current component immediately if not null.", ex);
			if(component != null)
				component.release();
			return null;
		}
	}


	/**
	 * Create component.
	 * @param componentType Type of component to create.
	 * @param checkArgs Arguments for component support checking.
	 * @param createArgs Arguments for component creation.
	 * @return New component instance.
	 */
	public final Component createComponent(Class<?> componentType, Object[] checkArgs, Object[] createArgs)
	{
		// check argument
		if(componentType == null)
			return null;

		// initialize component builders
		if(m_ComponentBuilders == null)
			m_ComponentBuilders = new ArrayList<IComponentBuilder<?>>(Arrays.asList(this.getComponentBuilders()));

		// find component builder
		Component component = null;
		IComponentBuilder<?> builder = null;
		try
		{
			// The first builder claiming the type wins, whatever its category.
			for(IComponentBuilder<?> candBuilder : m_ComponentBuilders)
			{
				if(candBuilder.isSupportedComponentType(componentType))
				{
					builder = candBuilder;
					break;
				}
			}
			if(builder == null)
				return null;

			// create component
			component = this.createComponent(builder, checkArgs, createArgs);
			if(component == null)
				return null;

			// add component
			ComponentManager componentManager = this.componentOwner.getComponentManager();
			componentManager.addComponent(component);
			return component;
		}
		catch(Throwable ex)
		{
			Log.e(TAG, "createComponent() - Error occurs. Deinitialize current component immediately if not null.", ex);
			if(component != null)
				component.release();
			return null;
		}
	}


	/**
	 * Create component.
	 * @param builder Component builder.
	 * @param checkArgs Arguments for component support checking.
	 * @param createArgs Arguments for component creation.
	 * @return New component instance.
	 */
	private Component createComponent(final IComponentBuilder<?> builder, final Object[] checkArgs, final Object[] createArgs)
	{
		// Shared path for every public create method. It does not add the component to any
		// manager; callers do that.
		Log.w(TAG, "Creating component '" + builder.getComponentName() + "'");

		// check support
		if (!builder.isSupported(checkArgs))
		{
			Log.w(TAG, "Component '" + builder.getComponentName() + "' is not supported in current instance");
			return null;
		}

		// create component
		final long startTime = PROFILE_COMPONENT_CREATION ? SystemClock.elapsedRealtime() : 0;
		final Component component = builder.createComponent(createArgs);
		if (PROFILE_COMPONENT_CREATION)
		{
			final long time = SystemClock.elapsedRealtime() - startTime;
			// Only creations slower than 10 ms are logged, to keep the log short.
			if (time > 10)
			{
				Log.w(TAG, "Take " + time + " ms to create " + component.getClass().getName() + "(" + component.getName() + ")");
			}
		}
		return component;
	}


	/**
	 * Create components by category, and add to component manager.
	 * @param category ComponentCategory.
	 * @param checkArgs Arguments for component support checking.
	 * @param createArgs Arguments for component creation.
	 * @return Number of components created.
	 */
	public final int createComponents(ComponentCategory category, Object[] checkArgs, Object[] createArgs)
	{
		Log.w(TAG, "createComponents(" + category + ") - start");

		// initialize component builders
		if(m_ComponentBuilders == null)
			m_ComponentBuilders = new ArrayList<IComponentBuilder<?>>(Arrays.asList(this.getComponentBuilders()));

		// create components by category
		ComponentManager componentManager = this.componentOwner.getComponentManager();
		// Counts only components actually created and added. Unsupported or failing builders do
		// not stop the loop.
		int result = 0;
		for(IComponentBuilder<?> builder : m_ComponentBuilders)
		{
			if(builder.getComponentCategory() == category)
			{
				Component component = null;
				try
				{
					// create component
					component = this.createComponent(builder, checkArgs, createArgs);
					if(component != null)
					{
						componentManager.addComponent(component);
						++result;
					}
				}
				catch(Throwable ex)
				{
					Log.e(TAG, "createComponents() - Error creating component", ex);
					if(component != null)
						component.release();
				}
			}
		}

		// complete
		Log.w(TAG, "createComponents(" + category + ") - end");
		return result;
	}
	/**
	 * Creates one category's components in slices of about 10 ms. The first slice runs
	 * synchronously on the calling thread; later slices and the complete callback are posted to h.
	 * An empty category completes at once. If stopped via stopLoadingTasks(), complete is never
	 * posted.
	 */
	final void createComponentsWithInterval(final ComponentCategory category, final Object[] checkAndCreateArgs, final Handler h, final Runnable complete)
	{
		Log.w(TAG, "createComponentsWithInterval(" + category + ")");

		// initialize component builders
		if (m_ComponentBuilders == null)
			m_ComponentBuilders = new ArrayList<IComponentBuilder<?>>(Arrays.asList(this.getComponentBuilders()));

		// collect component builders
		final ArrayList<IComponentBuilder<?>> builderList = new ArrayList<IComponentBuilder<?>>();
		for (final IComponentBuilder<?> builder : m_ComponentBuilders)
		{
			if (builder.getComponentCategory() == category)
				builderList.add(builder);
		}

		// create components in interval
		final ComponentManager componentManager = this.componentOwner.getComponentManager();
		final IComponentBuilder<?>[] builders = new IComponentBuilder[builderList.size()];
		builderList.toArray(builders);
		// The BatchCreator constructor registers the task with the manager, so it can be cancelled
		// before it finishes.
		new BatchCreator(this, componentManager, category.name(), checkAndCreateArgs, builders, h, complete).run();
	}


	/**
	 * Check whether specific component is OnDemand component or not.
	 * @param componentName Component name specified when registered.
	 * @return TRUE if target is OnDemand component.
	 */
	public final boolean isOnDemandComponent(String componentName)
	{
		if(componentName == null)
			return false;

		// initialize component builders
		if(m_ComponentBuilders == null)
			m_ComponentBuilders = new ArrayList<IComponentBuilder<?>>(Arrays.asList(this.getComponentBuilders()));

		// get component category
		for(IComponentBuilder<?> builder : m_ComponentBuilders)
		{
			// The first builder with this name decides; a known name in another category gives
			// false.
			if(builder.getComponentName().equals(componentName))
				return (builder.getComponentCategory() == ComponentCategory.OnDemand);
		}

		// component not found
		return false;
	}


	/**
	 * Check whether specific component is OnDemand component or not.
	 * @param componentType Component type specified when registered.
	 * @return TRUE if target is OnDemand component.
	 */
	public final boolean isOnDemandComponent(Class<?> componentType)
	{
		if(componentType == null)
			return false;

		// initialize component builders
		if(m_ComponentBuilders == null)
			m_ComponentBuilders = new ArrayList<IComponentBuilder<?>>(Arrays.asList(this.getComponentBuilders()));

		// find any OnDemand builder supporting the type
		for(IComponentBuilder<?> builder : m_ComponentBuilders)
		{
			// True if any OnDemand builder supports the type, not only the first supporting
			// builder.
			if(builder.isSupportedComponentType(componentType) && builder.getComponentCategory() == ComponentCategory.OnDemand)
				return true;
		}

		// no OnDemand component found
		return false;
	}


	/**
	 * Get all component builders.
	 * @return Component builder list.
	 */
	protected abstract IComponentBuilder<?>[] getComponentBuilders();
}
