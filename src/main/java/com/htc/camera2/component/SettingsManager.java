/*
 * Keeps a stack of settings handles and publishes the settings of the last one through
 * PROPERTY_SETTINGS, falling back to a default CameraSettings when the stack is empty. setSettings
 * wraps the settings in a handle, and setSettingsInternal pushes it, raises
 * EVENT_SETTINGS_CHANGING, updates the property and, unless flag bit 0 is set, asks the camera
 * thread to restart a running preview. Closing a handle leads through restoreSettings to
 * restoreSettingsInternal, which pops it and, when it was the current one, makes the previous
 * handle's settings or the defaults current. Calls made off the dependency thread are posted with
 * invokeAsync, so the handle list is only changed on that thread.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.ISettingsManager;
import com.htc.camera2.LOG;
import com.htc.camera2.SettingsEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.trigger.Trigger;

/**
 * Component to handle setting operations.
 */
final class SettingsManager extends CameraComponent implements ISettingsManager
{
	// Handle of settings.
	private final class SettingsHandle extends CloseableHandle
	{
		/**
		 * Settings.
		 */
		public final CameraSettings settings;
		
		// Constructor.
		public SettingsHandle(CameraSettings settings)
		{
			// The name needs non-null settings, which setSettings checks before it builds a
			// handle.
			super("Settings-" + settings.getName());
			this.settings = settings;
		}
		
		// Restore settings.
		@Override
		protected void onClose(int flags)
		{
			// The close flags pass through unchanged, so bit 0 also suppresses the preview restart
			// when a handle is closed.
			restoreSettings(this, flags);
		}
	}
	
	
	// Private members.
	private final CameraSettings m_DefaultSettings;
	/**
	 * The order of setSettingsInternal calls; the settings of the last handle are the current
	 * ones.
	 */
	private final HandleList<SettingsHandle> m_SettingsHandles = new HandleList<SettingsManager.SettingsHandle>();
	/**
	 * Holds the PROPERTY_SETTINGS value itself: the override of setReadOnlyProperty stores it here
	 * instead of in the base property storage.
	 */
	private CameraSettings m_Settings;
	
	
	// Constructor.
	protected SettingsManager(HTCCamera cameraActivity)
	{
		super("Settings Manager", true, cameraActivity);
		
		// initialize default settings
		m_DefaultSettings = new CameraSettings(cameraActivity, null);
		// Goes through the override below, so m_Settings starts as the defaults; it was null
		// before this call, so a change notification is raised.
		this.setReadOnlyProperty(PROPERTY_SETTINGS, m_DefaultSettings);
	}
	
	
	// Called before deinitializing.
	@Override
	protected void deinitializeOverride() 
	{
		// release default settings
		m_DefaultSettings.release();
		
		// release settings handles
		m_SettingsHandles.clear();
		
		// call super
		super.deinitializeOverride();
	}
	
	
	// Get property.
	@SuppressWarnings("unchecked")
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key)
	{
		// Read from the field, because the override of setReadOnlyProperty stores this key only
		// there.
		if(key == PROPERTY_SETTINGS)
			return (TValue)m_Settings;
		return super.getProperty(key);
	}
	
	
	// Called before initializing.
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// create triggers
		HTCCamera cameraActivity = this.getCameraActivity();this.legacyTriggers.add(  
			new Trigger(cameraActivity.isResettingToDefault, true)
			{
				@Override
				protected void onEnter()
				{
					// Resets the default settings object in place; the settings held by open
					// handles are not touched.
					m_DefaultSettings.resetToDefault();
				}
			}
		);
	}
	
	
	// Restore settings.
	private void restoreSettings(Handle handle, final int flags)
	{
		// check handle
		if(handle == null)
		{
			LOG.W(TAG, "restoreSettings() - Null handle");
			return;
		}
		// Only handles created by setSettings can be restored; anything else is logged and
		// ignored.
		if(!(handle instanceof SettingsHandle))
		{
			LOG.W(TAG, "restoreSettings() - Invalid handle");
			return;
		}
		
		// perform cross-thread operation
		if(this.isDependencyThread())
			this.restoreSettingsInternal((SettingsHandle)handle, flags);
		else
		{
			final SettingsHandle handleRef = (SettingsHandle)handle;
			if(!this.invokeAsync(new Runnable(){
				@Override
				public void run() 
				{
					// Runs later on the dependency thread; if posting fails, the handle stays in
					// the list and the settings remain unchanged.
					restoreSettingsInternal(handleRef, flags);
				}
			}))
				LOG.V(TAG, "restoreSettings() - Fail to perform cross-thread operation");
		}
	}
	
	
	// Restore settings.
	private void restoreSettingsInternal(SettingsHandle handle, int flags)
	{
		LOG.V(TAG, "restoreSettingsInternal() - Handle : ", handle, ", settings : ", handle.settings, ", flags : ", flags);
		
		// use settings for previous handle
		boolean isCurrentHandle = m_SettingsHandles.isLastHandle(handle);
		// isCurrentHandle is taken before removal, because afterwards the list's last handle is a
		// different one.
		if(!m_SettingsHandles.remove(handle))
		{
			LOG.W(TAG, "restoreSettingsInternal() - Invalid handle");
			return;
		}
		// Closing a handle that is not the last one removes it silently. Example: with A then B
		// open, closing A changes nothing; closing B then makes A's settings current.
		if(!isCurrentHandle)
			return;
		CameraSettings settings;
		if(m_SettingsHandles.size() == 0)
		{
			LOG.V(TAG, "restoreSettingsInternal() - Restore to default settings");
			settings = m_DefaultSettings;
		}
		else
		{
			SettingsHandle lastHandle = m_SettingsHandles.getLast();
			LOG.V(TAG, "restoreSettingsInternal() - Restore to previous settings, handle : ", lastHandle);
			settings = lastHandle.settings;
		}
		
		// notify that settings are changing
		this.raiseEvent(EVENT_SETTINGS_CHANGING, new SettingsEventArgs(settings));
				
		// update settings
		this.setReadOnlyProperty(PROPERTY_SETTINGS, settings);
		
		// restart preview unless flag bit 0 is set
		if((flags & 1) == 0)
		{
			// Flags 0 restarts the preview; flags 1 skips it.
			this.getCameraThread().invokeAsync(new Runnable(){
				@Override
				public void run() 
				{
					// Checked when the runnable runs on the camera thread, so a preview stopped in
					// the meantime is not restarted.
					if(getCameraThread().isPreviewStarted.getValue())
						getCameraThread().restartPreview(null);
				}
			});
		}
	}
	
	
	// Set read-only property.
	@Override
	protected <TValue> boolean setReadOnlyProperty(PropertyKey<TValue> key, TValue value)
	{
		if(key == PROPERTY_SETTINGS)
		{
			CameraSettings oldValue = m_Settings;
			// Compared by reference: setting the same instance again returns false and raises no
			// notification.
			m_Settings = (CameraSettings)value;
			if(oldValue != m_Settings)
			{
				this.notifyPropertyChanged(PROPERTY_SETTINGS, oldValue, m_Settings);
				return true;
			}
			return false;
		}
		return super.setReadOnlyProperty(key, value);
	}
	
	
	/**
	 * Set settings.
	 * @param settings Settings.
	 * @param flags Flags to customize setting operation.
	 * @return Handle of settings.
	 */
	@Override
	public CloseableHandle setSettings(CameraSettings settings, final int flags)
	{
		if(settings == null)
		{
			Debugger.printArgumentNullLog("settings");
			// Null settings is a caller error, so this throws rather than returning null.
			throw new IllegalArgumentException();
		}
		
		// create handle
		SettingsHandle handle = new SettingsHandle(settings);
		LOG.V(TAG, "setSettings() - Create handle : ", handle);
		
		// perform cross-thread operation
		if(this.isDependencyThread())
		{
			// On the dependency thread, null is returned when the component is not running.
			if(!this.setSettingsInternal(handle, flags))
				handle = null;
		}
		else
		{
			final SettingsHandle handleRef = handle;
			// Off the dependency thread, the handle is returned before it is added; if the
			// component is not running by then, it is never added, and closing it only logs an
			// invalid handle.
			if(!this.invokeAsync(new Runnable(){
				@Override
				public void run()
				{
					setSettingsInternal(handleRef, flags);
				}
			}))
			{
				LOG.V(TAG, "setSettings() - Fail to perform cross-thread operation");
				handle = null;
			}
		}
		
		// complete
		return handle;
	}
	
	
	// Set settings.
	private boolean setSettingsInternal(SettingsHandle handle, int flags)
	{
		// check state
		if(!this.isRunning())
		{
			LOG.E(TAG, "setSettingsInternal() - Component is not running");
			return false;
		}
		
		// use settings for handle
		LOG.V(TAG, "setSettingsInternal() - Handle : ", handle, ", settings : ", handle.settings, ", flags : ", flags);
		// The order is: add the handle, raise the event, then update the property, the same order
		// restoreSettingsInternal follows.
		m_SettingsHandles.add(handle);
		
		// notify that settings are changing
		this.raiseEvent(EVENT_SETTINGS_CHANGING, new SettingsEventArgs(handle.settings));
		
		// update settings
		this.setReadOnlyProperty(PROPERTY_SETTINGS, handle.settings);
		
		// restart preview unless flag bit 0 is set
		if((flags & 1) == 0)
		{
			this.getCameraThread().invokeAsync(new Runnable(){
				@Override
				public void run() 
				{
					// The same running-preview check as in restoreSettingsInternal.
					if(getCameraThread().isPreviewStarted.getValue())
						getCameraThread().restartPreview(null);
				}
			});
		}
		
		// complete
		return true;
	}
}
