package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.ISettingsManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.effect.IEffectManager;

/**
 * Component manager for supporting dependency-thread feature.
 */
public final class UIComponentManager extends ComponentManager
{
	
	// Private fields
	private ICaptureModeManager m_CaptureModeManager;
	private IEffectManager m_EffectManager;
	private IProcessingDialogManager m_ProcessingDialogManager;
	private IUIRotationManager m_RotationManager;
	private ISettingsManager m_SettingsManager;


	/**
	 * Initialize new UIComponentManager instance.
	 * @param owner Owner camera activity.
	 */
	public UIComponentManager(HTCCamera owner)
	{
		super(owner);
	}

	
	/**
	 * Get components by given name.
	 * @param name Component name.
	 * @return Created component, or null if nothing to be created.
	 */
	@Override
	public Component getComponent(String name)
	{
		// Wraps the owner as the only argument, because UI component builders reject a call whose
		// first argument is not an HTCCamera.
		final Object[] ownerInArray = new Object[]{ this.getOwner() };
		return this.getComponent(name, ownerInArray, ownerInArray);
	}


	/**
	 * Get component of required type.
	 * @param valueType Type of required component.
	 * @return Component which has been created, or null if nothing to be created.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getComponent(Class<T> valueType)
	{
		// On the dependency thread, five frequently used managers are cached in fields after their
		// first lookup, so later requests skip the base lookup.
		if(this.isDependencyThread())
		{
			if(valueType == IUIRotationManager.class)
			{
				// A null field means the component has not been found yet, so a lookup that
				// returns null is repeated on every call.
				if(m_RotationManager == null)
					m_RotationManager = super.getComponent(IUIRotationManager.class);
				return (T)m_RotationManager;
			}
			if(valueType == ISettingsManager.class)
			{
				if(m_SettingsManager == null)
				{
					final Object[] ownerInArray = new Object[]{ this.getOwner() };
					// Unlike the other cached managers, the settings manager lookup passes the
					// owner as its argument, so it can be created here if needed.
					m_SettingsManager = super.getComponent(ISettingsManager.class, ownerInArray, ownerInArray);
				}
				return (T)m_SettingsManager;
			}
			if(valueType == IEffectManager.class)
			{
				if(m_EffectManager == null)
					m_EffectManager = super.getComponent(IEffectManager.class);
				return (T)m_EffectManager;
			}
			if(valueType == ICaptureModeManager.class)
			{
				if(m_CaptureModeManager == null)
					m_CaptureModeManager = super.getComponent(ICaptureModeManager.class);
				return (T)m_CaptureModeManager;
			}
			if(valueType == IProcessingDialogManager.class)
			{
				if(m_ProcessingDialogManager == null)
					m_ProcessingDialogManager = super.getComponent(IProcessingDialogManager.class);
				return (T)m_ProcessingDialogManager;
			}
		}
		// Other types, and every request off the dependency thread, always go through the base
		// lookup with the owner as the first argument.
		final Object[] ownerInArray = new Object[]{ this.getOwner() };
		return super.getComponent(valueType, ownerInArray, ownerInArray);
	}


	/**
	 * Called when component removed from manager.
	 * @param component Component removed.
	 */
	@Override
	protected void onComponentRemoved(Component component)
	{
		// Drops the cached reference so a removed component is not handed out again; the next
		// request looks it up anew.
		if(this.isDependencyThread())
		{
			if(m_CaptureModeManager == component)
				m_CaptureModeManager = null;
			if(m_EffectManager == component)
				m_EffectManager = null;
			if(m_ProcessingDialogManager == component)
				m_ProcessingDialogManager = null;
			if(m_RotationManager == component)
				m_RotationManager = null;
			if(m_SettingsManager == component)
				m_SettingsManager = null;
		}
	}
	
}
