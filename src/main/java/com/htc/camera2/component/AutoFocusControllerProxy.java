/*
 * Presents the camera-thread auto-focus controller to UI code by forwarding calls to it through a
 * ComponentBinder. The binder pairs four focus events and the isAutoFocusing and isAutoFocusLocked
 * properties of the source component with those of this proxy, and receives propertyOwnerKey, the
 * same key this proxy uses to set those properties. Every forwarding method first calls
 * bindToSourceComponent; when that fails it logs an error and returns null or does nothing.
 * Initialization looks up the manual capture and UFocus controllers, which lockAutoFocus consults
 * before allowing a lock, and deinitialization releases the binder before the base cleanup.
 */
package com.htc.camera2.component;

import android.graphics.RectF;

import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.LOG;
import com.htc.camera2.event.Event;
import com.htc.camera2.manualcapture.IManualCaptureController;
import com.htc.camera2.property.Property;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ufocus.UFocusType;

import java.util.List;

///////////////////////////////////////////////////////////////////////////////////////////////////
// [UIComponent Class] AutoFocusControllerProxy
///////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * Represents auto-focus controller proxy.
 */
class AutoFocusControllerProxy extends IAutoFocusController
{
	///////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////
	/**
	 * Initialize new AutoFocusControllerProxy instance.
	 */
	AutoFocusControllerProxy(HTCCamera camera)
	{
		// call base
		super("Auto-Focus Controller Proxy (UI)", true, camera, camera.getCameraThread(), false);
		
		// initialize component binder
		m_ComponentBinder = new ComponentBinder<IAutoFocusController, AutoFocusControllerProxy>(
			camera.getCameraThread(), 
			IAutoFocusController.class, 
			this, 
			propertyOwnerKey)
		{
			// Get event binding information
			@SuppressWarnings("unchecked")
			@Override
			protected ComponentBinder.BindingInfo<Event>[] getEventBindingInfo( IAutoFocusController sourceComponent, AutoFocusControllerProxy localComponent )
			{
				// Each entry pairs an event on the source controller with the event of the same
				// name on this proxy.
				return new ComponentBinder.BindingInfo[]{
					new ComponentBinder.BindingInfo<Event>(sourceComponent.autoFocusCanceledEvent, localComponent.autoFocusCanceledEvent), 
					new ComponentBinder.BindingInfo<Event>(sourceComponent.autoFocusFinishedEvent, localComponent.autoFocusFinishedEvent), 
					new ComponentBinder.BindingInfo<Event>(sourceComponent.autoFocusStartedEvent, localComponent.autoFocusStartedEvent), 
					new ComponentBinder.BindingInfo<Event>(sourceComponent.autoFocusStartingEvent, localComponent.autoFocusStartingEvent), 
				};
			}
			
			// Get property binding information
			@SuppressWarnings("unchecked")
			@Override
			protected ComponentBinder.BindingInfo<Property>[] getPropertyBindingInfo( IAutoFocusController sourceComponent, AutoFocusControllerProxy localComponent )
			{
				// Only these two properties are paired; no other property of this proxy is linked
				// by this binder.
				return new ComponentBinder.BindingInfo[]{
					new ComponentBinder.BindingInfo<Property>(sourceComponent.isAutoFocusing, localComponent.isAutoFocusing), 
					new ComponentBinder.BindingInfo<Property>(sourceComponent.isAutoFocusLocked, localComponent.isAutoFocusLocked), 
				};
			}
		};
	}
	
	
	
	///////////////////////////////////////////////////////////
	// Private members
	///////////////////////////////////////////////////////////
	private final ComponentBinder<IAutoFocusController, AutoFocusControllerProxy> m_ComponentBinder;
	/**
	 * Set later from the getComponent callback, so it can be null when lockAutoFocus runs; null
	 * means manual capture is treated as off.
	 */
	private IManualCaptureController m_ManualCaptureController;
	/**
	 * Fetched directly during initialization and may be null, in which case the dual-lens lock
	 * rule is skipped.
	 */
	private IUFocusController m_UFocusController;


	///////////////////////////////////////////////////////////
	// Auto focus
	///////////////////////////////////////////////////////////
	@Override
	public Handle autoFocus( AutoFocusMode afMode, List<RectF> focusArea, List<RectF> meteringArea, boolean needFocusingSound, boolean needFocusAnimation )
	{
		Handle autoFocusHandle = null;
		// Binding is checked on every call; when it fails the method logs and returns null.
		if(m_ComponentBinder.bindToSourceComponent())
		{
			autoFocusHandle = m_ComponentBinder.getSourceComponent().autoFocus(afMode, focusArea, meteringArea, needFocusingSound, needFocusAnimation);
			// A non-null handle sets the local isAutoFocusing to true right away, without waiting
			// for the source property; a null handle leaves it untouched.
			if(autoFocusHandle != null)
				this.isAutoFocusing.setValue(propertyOwnerKey, true);
		}
		else
			LOG.E(TAG, "autoFocus() - No IAutoFocusController interface");
		// Null when binding failed or the source did not start focusing.
		return autoFocusHandle;
	}
	
	
	///////////////////////////////////////////////////////////
	// Cancel auto focus
	///////////////////////////////////////////////////////////
	@Override
	public void cancelAutoFocus( Handle autoFocusHandle )
	{
		if(m_ComponentBinder.bindToSourceComponent())
		{
			// The handle is passed through as given; isAutoFocusing is not cleared on the proxy
			// side here.
			m_ComponentBinder.getSourceComponent().cancelAutoFocus(autoFocusHandle);
		}
		else
			LOG.E(TAG, "cancelAutoFocus() - No IAutoFocusController interface");
	}
	
	
	///////////////////////////////////////////////////////////
	// Deinitialization
	///////////////////////////////////////////////////////////
	@Override
	protected void deinitializeOverride()
	{
		// The binder is final and created only in the constructor, so once released here it is
		// never rebuilt for this instance.
		m_ComponentBinder.release();
		super.deinitializeOverride();
	}
	
	
	///////////////////////////////////////////////////////////
	// Disable continuous auto focus
	///////////////////////////////////////////////////////////
	@Override
	public Handle disableContinuousAutoFocus()
	{
		// Null when binding fails or the source returns null; this is the handle
		// enableContinuousAutoFocus takes back as disableCafHandle.
		Handle disableCafHandle = null;
		if(m_ComponentBinder.bindToSourceComponent())
			disableCafHandle = m_ComponentBinder.getSourceComponent().disableContinuousAutoFocus();
		else
			LOG.E(TAG, "disableContinuousAutoFocus() - No IAutoFocusController interface");
		return disableCafHandle;
	}
	
	
	///////////////////////////////////////////////////////////
	// Enable continuous auto focus
	///////////////////////////////////////////////////////////
	@Override
	public void enableContinuousAutoFocus( Handle disableCafHandle )
	{
		if(m_ComponentBinder.bindToSourceComponent())
			m_ComponentBinder.getSourceComponent().enableContinuousAutoFocus(disableCafHandle);
		else
			LOG.E(TAG, "enableContinuousAutoFocus() - No IAutoFocusController interface");
	}
	
	
	///////////////////////////////////////////////////////////
	// Initialization
	///////////////////////////////////////////////////////////
	@Override
	protected void initializeOverride()
	{
		// call base
		super.initializeOverride();
		
		// get component
		this.getComponent(IManualCaptureController.class, new ComponentGotCallback<IManualCaptureController>(){
			@Override
			public void onComponentGot(IManualCaptureController component, Object token)
			{
				LOG.V(TAG, "onComponentGot() - Set IManualCaptureController");
				// Assigned whenever the callback fires, which may be after initializeOverride
				// returns; until then lockAutoFocus does not see manual capture.
				m_ManualCaptureController = component;
			}
		});
		m_UFocusController = this.getComponent(IUFocusController.class);
	}
	
	
	///////////////////////////////////////////////////////////
	// Lock auto focus
	///////////////////////////////////////////////////////////
	@Override
	public Handle lockAutoFocus( String keyName )
	{
		Handle afLockHandle = null;
		if(m_ComponentBinder.bindToSourceComponent())
		{
			// A lock is refused, returning null, in two cases: manual capture enabled, or UFocus
			// active with type DualLens. For example, UFocus active with any other type still
			// locks normally.
			if (m_ManualCaptureController != null && m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
			{
				LOG.V(TAG, "lockAutoFocus() - Enter manual capture mode, skip lock auto focus");
			}
			else if (m_UFocusController != null && m_UFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE)
					&& m_UFocusController.getProperty(IUFocusController.PROPERTY_UFOCUS_TYPE) == UFocusType.DualLens)
			{	// Don't support lock feature in Duo camera mode
				LOG.W(TAG, "lockAutoFocus() - Don't support lock feature in Duo camera mode");
			}
			else
			{
				afLockHandle = m_ComponentBinder.getSourceComponent().lockAutoFocus(keyName);
				// As in autoFocus, the local isAutoFocusLocked is set true as soon as the source
				// returns a handle.
				if(afLockHandle != null)
					this.isAutoFocusLocked.setValue(propertyOwnerKey, true);
			}
		}
		else
			LOG.E(TAG, "lockAutoFocus() - No IAutoFocusController interface");
		return afLockHandle;
	}
	
	
	///////////////////////////////////////////////////////////
	// Unlock auto focus
	///////////////////////////////////////////////////////////
	@Override
	public void unlockAutoFocus( Handle afLockHandle )
	{
		if(m_ComponentBinder.bindToSourceComponent())
		{
			// isAutoFocusLocked is not cleared here; only lockAutoFocus writes it in this class.
			m_ComponentBinder.getSourceComponent().unlockAutoFocus(afLockHandle);
		}
		else
			LOG.E(TAG, "unlockAutoFocus() - No IAutoFocusController interface");
	}
}
