/*
 * Hands out camera-thread components and keeps local caches of the most requested ones. Lookups by
 * name or class pass the camera activity and the camera thread to the base manager as two argument
 * arrays. On the dependency thread, the timeout controller, settings manager and resolution
 * manager are fetched once and then served from fields. Photo-capture and pre-capture autofocus
 * handlers are tracked in lists that onComponentAdded fills and onComponentRemoved prunes.
 * getComponents returns copies of those lists.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.IPreCaptureAutoFocusHandler;
import com.htc.camera2.ISettingsManager;
import com.htc.camera2.debug.IOperationTimeoutController;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera thread component manager, which use to manage components that running inside camera thread.
 */
@SuppressWarnings("unchecked")
public final class CameraThreadComponentManager extends ComponentManager
{

	// Private members
	private final ArrayList<IPhotoCaptureHandler> m_PhotoCaptureHandlers = new ArrayList<>();
	/**
	 * Filled by onComponentAdded in the order components arrive, so copies from getComponents keep
	 * that order.
	 */
	private final ArrayList<IPreCaptureAutoFocusHandler> m_PreCaptureAutoFocusHandlers = new ArrayList<>();
	/**
	 * Fetched on the first dependency-thread request and reused after that; onComponentRemoved
	 * sets it back to null when this exact instance is removed.
	 */
	private ICaptureResolutionManager m_ResolutionManager;
	private ISettingsManager m_SettingsManager;
	private IOperationTimeoutController m_TimeoutController;
	
	
	// Constructor
	public CameraThreadComponentManager(CameraThread cameraThread)
	{
		// The owner is the camera thread, and every lookup below casts getOwner() back to
		// CameraThread.
		super(cameraThread);
	}


	// Get named component.
	@Override
	public Component getComponent(String name)
	{
		CameraThread cameraThread = (CameraThread)this.getOwner();
		HTCCamera cameraActivity = cameraThread.getCameraActivity();
		// With no activity attached, the lookup falls back to the base by-name lookup without
		// argument arrays.
		if(cameraActivity != null)
			return this.getComponent(name, new Object[]{ cameraActivity }, new Object[]{ cameraThread });
		return super.getComponent(name);
	}
	
	
	// Get component, frequently used components are cached when called in dependency thread.
	@Override
	public <T> T getComponent(Class<T> cls)
	{
		CameraThread cameraThread = (CameraThread)this.getOwner();
		HTCCamera cameraActivity = cameraThread.getCameraActivity();
		// The cache fields are read and written only here on the dependency thread; calls from any
		// other thread go straight to the base lookup at the end.
		if(this.isDependencyThread())
		{
			if(cls == IOperationTimeoutController.class)
			{
				if(m_TimeoutController == null)
					m_TimeoutController = super.getComponent(IOperationTimeoutController.class);
				return (T)m_TimeoutController;
			}
			else if(cls == ISettingsManager.class)
			{
				if(m_SettingsManager == null)
					m_SettingsManager = super.getComponent(ISettingsManager.class, new Object[]{ cameraActivity }, new Object[]{ cameraThread });
				return (T)m_SettingsManager;
			}
			else if(cls == ICaptureResolutionManager.class)
			{
				if(m_ResolutionManager == null)
					m_ResolutionManager = super.getComponent(ICaptureResolutionManager.class);
				return (T)m_ResolutionManager;
			}
		}
		// Also reached on the dependency thread for any class other than the three cached ones.
		return super.getComponent(cls, new Object[]{ cameraActivity }, new Object[]{ cameraThread });
	}
	
	
	// Get components, capture handlers are taken from local lists when called in dependency thread.
	@Override
	public <T> List<T> getComponents(Class<T> cls)
	{
		if(cls == IPhotoCaptureHandler.class && this.isDependencyThread())
			return (List<T>)m_PhotoCaptureHandlers.clone();
		if(cls == IPreCaptureAutoFocusHandler.class && this.isDependencyThread())
			return (List<T>)m_PreCaptureAutoFocusHandlers.clone();
		return super.getComponents(cls);
	}
	
	
	// Called after component added.
	@Override
	protected void onComponentAdded(Component component)
	{
		// A component implementing both handler interfaces is added to both lists.
		if(component instanceof IPhotoCaptureHandler)
			m_PhotoCaptureHandlers.add((IPhotoCaptureHandler)component);
		if(component instanceof IPreCaptureAutoFocusHandler)
			m_PreCaptureAutoFocusHandlers.add((IPreCaptureAutoFocusHandler)component);
	}
	
	
	// Called after component removed.
	@Override
	protected void onComponentRemoved(Component component)
	{
		// A removal reported on another thread leaves the cached fields and both handler lists
		// untouched.
		if(!this.isDependencyThread())
			return;
		if(m_ResolutionManager == component)
			m_ResolutionManager = null;
		if(m_SettingsManager == component)
			m_SettingsManager = null;
		if(m_TimeoutController == component)
			m_TimeoutController = null;
		if(component instanceof IPhotoCaptureHandler)
			m_PhotoCaptureHandlers.remove((IPhotoCaptureHandler)component);
		if(component instanceof IPreCaptureAutoFocusHandler)
			m_PreCaptureAutoFocusHandlers.remove((IPreCaptureAutoFocusHandler)component);
	}
}
