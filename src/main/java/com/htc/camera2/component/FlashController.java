/*
 * Keeps a stack of flash providers whose last entry is the effective one, with a default photo or
 * video provider at index 0 matching the camera mode. Callers push a provider with
 * setFlashProvider and pop it with the returned handle through restoreFlashProvider. disableFlash
 * and enableFlash count disable handles, and flash is forced Off while any remain. applyFlashMode
 * combines the support state, the top provider's active state and mode, and the disabled flag into
 * one mode. It publishes that mode as a read-only property and forwards it to the camera thread. A
 * settings change first deactivates the top provider, then posts MSG_APPLY_FLASH_MODE so the
 * message loop reactivates it later.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.DefaultPhotoFlashProvider;
import com.htc.camera2.DefaultVideoFlashProvider;
import com.htc.camera2.FlashMode;
import com.htc.camera2.FlashProvider;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IFlashController;
import com.htc.camera2.ISettingsManager;
import com.htc.camera2.LOG;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.SettingsEventArgs;
import com.htc.camera2.SupportState;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.data.Trigger;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for flash-light.
 */
public class FlashController extends CameraComponent implements IFlashController
{
	// Private class
	private static class FlashProviderHandle extends Handle
	{
		/**
		 * The handle object itself is the key restoreFlashProvider searches for in the stack, so
		 * two handles wrapping the same provider are distinct entries.
		 */
		public FlashProviderHandle(FlashProvider flashProvider, int flags)
		{
			super("FlashProvider");
			this.flashProvider = flashProvider;
			this.flags = flags;
		}
		public final FlashProvider flashProvider;
		public int flags;
	}
	
	
	// Constants
	private final int MSG_APPLY_FLASH_MODE = 1001;
	
	
	// Private fields
	private List<Handle> m_DisabledHandles = new ArrayList<Handle>();
	/**
	 * Created in initializeOverride; the camera-mode callback swaps this and the video handle so
	 * index 0 of the stack holds the one matching the current mode.
	 */
	private FlashProviderHandle m_DefaultPhotoFlashProviderHandle;
	private FlashProviderHandle m_DefaultVideoFlashProviderHandle;
	/**
	 * Looked up in initializeOverride and used there to subscribe to the settings-changing event.
	 */
	private ISettingsManager m_SettingsManager;
	/**
	 * Acts as a stack: the last element is the effective provider, and index 0 holds a default
	 * provider.
	 */
	private List<FlashProviderHandle> m_ProviderHandles = new ArrayList<FlashProviderHandle>();
	
	
	// Constructor
	public FlashController(HTCCamera cameraActivity)
	{
		super("Flash Controller", true, cameraActivity);
	}
	
	
	// Activate flash provider
	private void activateProvider(FlashProvider flashProvider, FlashProvider prevFlashProvider)
	{
		// Null is ignored. The new provider receives the one it replaces (or null), and the mode
		// callback is added so its later mode changes rerun applyFlashMode.
		if(flashProvider != null)
		{
			flashProvider.activate(prevFlashProvider);
			flashProvider.addPropertyChangedCallback(FlashProvider.PROPERTY_FLASH_MODE, m_FlashModeChangedCallback);
		}
	}
	
	
	// Apply flash mode
	private void applyFlashMode()
	{
		SupportState flashSupportState = this.getProperty(PROPERTY_FLASH_SUPPORT_STATE);
		boolean isFlashDisabled = this.getProperty(PROPERTY_IS_FLASH_DISABLED);
		FlashMode flashMode;
		// The mode is Off when support is not SUPPORT (for example UNKNOWN while switching
		// camera), when the top provider is inactive, or when flash is disabled. With SUPPORT, an
		// active provider in Auto and no disable handles, the result is Auto.
		if(flashSupportState == SupportState.SUPPORT)
		{
			FlashProvider flashProvider = this.getTopMostFlashProvider();
			// Returning here leaves both the published property and the camera thread at their
			// previous mode.
			if(flashProvider == null)
			{
				LOG.W(TAG, "applyFlashMode() - No flash provider");
				return;
			}
			if(!flashProvider.isActive())
				flashMode = FlashMode.Off;
			else
			{
				flashMode = flashProvider.getProperty(FlashProvider.PROPERTY_FLASH_MODE);
				if(isFlashDisabled)
					flashMode = FlashMode.Off;
			}
		}
		else
			flashMode = FlashMode.Off;
		LOG.V(TAG, "applyFlashMode() - FlashSupportState:", flashSupportState,
				", FlashEnabled:", !isFlashDisabled,
				", FlashMode:", flashMode);
		// The property is updated even when no camera thread exists yet, so readers still see the
		// computed mode.
		this.setReadOnlyProperty(PROPERTY_FLASH_MODE, flashMode);
		CameraThread cameraThread = this.getCameraActivity().getCameraThread();
		if(cameraThread != null)
			cameraThread.setFlashMode(flashMode);
	}
	
	
	// Check whether current camera should has flash feature.
	private void checkFlash()
	{
		boolean hasFlash = false;
		CameraThread cameraThread = this.getCameraThread();
		if(cameraThread != null)
		{
			CameraController cameraController = cameraThread.getCameraController();
			if(cameraController != null && cameraController.supportFlashLight())
				hasFlash = true;
		}
		LOG.V(TAG, "checkFlash() - Has flash: ", hasFlash);
		// applyFlashMode runs only when setReadOnlyProperty returns true.
		if(this.setReadOnlyProperty(PROPERTY_FLASH_SUPPORT_STATE, (hasFlash ? SupportState.SUPPORT : SupportState.NOT_SUPPORT)))
			this.applyFlashMode();
	}
	
	
	// Deactivate flash provider
	private void deactivateProvider(FlashProvider flashProvider)
	{
		// The callback is removed before deactivation, so this provider stops driving
		// applyFlashMode.
		if(flashProvider != null)
		{
			flashProvider.removePropertyChangedCallback(FlashProvider.PROPERTY_FLASH_MODE, m_FlashModeChangedCallback);
			flashProvider.deactivate();
		}
	}
	
	
	// Release.
	@Override
	protected void deinitializeOverride()
	{
		// Only the two default providers are released here; providers passed in through
		// setFlashProvider are not released by this method.
		if(m_DefaultPhotoFlashProviderHandle != null)
			m_DefaultPhotoFlashProviderHandle.flashProvider.release();
		if(m_DefaultVideoFlashProviderHandle != null)
			m_DefaultVideoFlashProviderHandle.flashProvider.release();
		super.deinitializeOverride();
	}
	
	
	// Disable flash.
	@Override
	public Handle disableFlash()
	{
		return this.disableFlash(0);
	}
	/**
	 * Disabling is counted: only the first handle sets the flag and reapplies. With two
	 * outstanding handles, enabling one keeps flash Off.
	 */
	public Handle disableFlash(int flags)
	{
		this.threadAccessCheck();
		
		// create handle
		Handle hDisableFlash = new SessionHandle();
		// A new SessionHandle is made on each call, so the list never holds duplicates.
		m_DisabledHandles.add(hDisableFlash);
		
		// apply changes
		if(m_DisabledHandles.size() == 1)
		{
			this.setReadOnlyProperty(PROPERTY_IS_FLASH_DISABLED, true);
			this.applyFlashMode();
		}
		
		// complete
		return hDisableFlash;
	}
	
	
	// Enable flash.
	@Override
	public void enableFlash(Handle hDisableFlash)
	{
		this.enableFlash(hDisableFlash, 0);
	}
	public void enableFlash(Handle hDisableFlash, int flags)
	{
		this.threadAccessCheck();
		// Removing an unknown or already-used handle logs a warning; with an empty list the call
		// does nothing.
		if(m_DisabledHandles.size() > 0)
		{
			if(m_DisabledHandles.remove(hDisableFlash))
			{
				if(m_DisabledHandles.size() == 0)
				{
					// If the activity is paused or pausing, the flag is cleared but the camera
					// thread keeps Off until some other path calls applyFlashMode.
					this.setReadOnlyProperty(PROPERTY_IS_FLASH_DISABLED, false);
					// apply only while activity is not paused or pausing
					HTCCamera cameraActivity = this.getCameraActivity();
					if(!cameraActivity.isActivityPaused.getValue() && !cameraActivity.isActivityPausing.getValue())
						this.applyFlashMode();
				}
			}
			else
				LOG.W(TAG, "enableFlash() - Invalid handle");
		}
	}
	
	
	// Flash mode changed callback
	private PropertyChangedCallback<FlashMode> m_FlashModeChangedCallback = new PropertyChangedCallback<FlashMode>()
	{
		@Override
		public void onPropertyChanged(Object sender, PropertyKey<FlashMode> key, PropertyChangeEventArgs<FlashMode> e)
		{
			// Registered only while a provider is active, so only the effective provider's mode
			// changes reach the property and camera thread.
			applyFlashMode();
		}
	};
	
	
	// Get top-most flash provider.
	private FlashProvider getTopMostFlashProvider()
	{
		// Returns null when the stack is empty.
		int index = m_ProviderHandles.size() - 1;
		return (index >= 0 ? m_ProviderHandles.get(index).flashProvider : null);
	}
	private FlashProviderHandle getTopMostFlashProviderHandle()
    {
        int index = m_ProviderHandles.size() - 1;
        return (index >= 0 ? m_ProviderHandles.get(index) : null);
    }
	
	
	// Handle message
	@Override
	protected void handleMessage(Message msg)
	{
		// Posted by the settings property callback after the settings-changing handler deactivated
		// the top provider; this reactivates it with no previous provider and reapplies the mode.
		switch(msg.what)
		{
			case MSG_APPLY_FLASH_MODE:
				FlashProviderHandle providerHandle = this.getTopMostFlashProviderHandle();
				if(providerHandle != null)
				{
					this.activateProvider(providerHandle.flashProvider, null);
					this.applyFlashMode();
				}
				break;
			default:
				break;
		}
	}
	
	
	// Initialize.
	@Override
	protected void initializeOverride()
	{
		// Base initialization runs first, before the UI component lookup and trigger setup.
		super.initializeOverride();
		
		// get parameters
		HTCCamera cameraActivity = this.getCameraActivity();
		m_SettingsManager = this.getUIComponent(ISettingsManager.class);
		
		// create provider
		m_DefaultPhotoFlashProviderHandle = new FlashProviderHandle(new DefaultPhotoFlashProvider(cameraActivity), 0);
		m_DefaultVideoFlashProviderHandle = new FlashProviderHandle(new DefaultVideoFlashProvider(cameraActivity), 0);
		
		if(cameraActivity.cameraMode.isValueEquals(CameraMode.Video))
		{
			this.activateProvider(m_DefaultVideoFlashProviderHandle.flashProvider, null);
			m_ProviderHandles.add(0, m_DefaultVideoFlashProviderHandle);
		}
		else
		{
			this.activateProvider(m_DefaultPhotoFlashProviderHandle.flashProvider, null);
			m_ProviderHandles.add(0, m_DefaultPhotoFlashProviderHandle);
		}
		// Publishes an initial mode before the camera is known to be open; the camera-open trigger
		// later sets the real support state.
		this.applyFlashMode();
		
		// setup trigger
		triggers.add(new Trigger<Boolean>(cameraActivity, HTCCamera.PROPERTY_IS_CAMERA_OPEN, true)
		{
			@Override
			protected void onEnter()
			{
				// Support is recomputed from the camera controller each time the camera-open
				// property enters true.
				checkFlash();
			}
		});
		legacyTriggers.add(new com.htc.camera2.trigger.Trigger(cameraActivity.isResettingToDefault, true)
		{
			@Override
			protected void onExit()
			{
				// When the reset-to-default flag leaves true, the top provider goes through
				// deactivate then activate, and the mode is reapplied.
				FlashProviderHandle providerHandle = getTopMostFlashProviderHandle();
				if(providerHandle != null)
				{
					deactivateProvider(providerHandle.flashProvider);
					activateProvider(providerHandle.flashProvider, null);
					applyFlashMode();
				}
			}
		});
		cameraActivity.isSwitchingCamera.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> prevValue)
			{
				// reset flash support state while switching camera
				if(prevValue.newValue)
				{
					// UNKNOWN makes applyFlashMode yield Off until the camera-open trigger runs
					// checkFlash for the new camera.
					setReadOnlyProperty(IFlashController.PROPERTY_FLASH_SUPPORT_STATE, SupportState.UNKNOWN);
					applyFlashMode();
				}
			}
		});
		cameraActivity.cameraMode.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<CameraMode>()
		{
			@Override
			public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> prevValue)
			{
				checkFlash();
				// A size of 1 means only the default handle is on the stack, so it is the active
				// provider and must be swapped with deactivate and activate. Otherwise a pushed
				// provider stays on top. For example, stack [photo default, P] switching to Video
				// becomes [video default, P] without touching P.
				if(m_ProviderHandles.size() == 1)
					removeMessages(MSG_APPLY_FLASH_MODE);
				boolean isDefaultOnTop = (m_ProviderHandles.size() == 1);
				switch(prevValue.newValue)
				{
					case Photo:
						// This break only leaves the switch, so applyFlashMode still runs below.
						if(m_ProviderHandles.contains(m_DefaultPhotoFlashProviderHandle))
							break;
						if(isDefaultOnTop)
							deactivateProvider(m_DefaultVideoFlashProviderHandle.flashProvider);
                        m_ProviderHandles.remove(m_DefaultVideoFlashProviderHandle);						
						if(isDefaultOnTop)
							activateProvider(m_DefaultPhotoFlashProviderHandle.flashProvider, null);
	                    m_ProviderHandles.add(0, m_DefaultPhotoFlashProviderHandle);
						break;
					case Video:
						if(m_ProviderHandles.contains(m_DefaultVideoFlashProviderHandle))
							break;
						if(isDefaultOnTop)
							deactivateProvider(m_DefaultPhotoFlashProviderHandle.flashProvider);
						m_ProviderHandles.remove(m_DefaultPhotoFlashProviderHandle);                        
						if(isDefaultOnTop)
							activateProvider(m_DefaultVideoFlashProviderHandle.flashProvider, null);
	                    m_ProviderHandles.add(0, m_DefaultVideoFlashProviderHandle);						
						break;
					default:
						break;
				}
				applyFlashMode();
			}
		});
		m_SettingsManager.addEventHandler(ISettingsManager.EVENT_SETTINGS_CHANGING, new EventHandler<SettingsEventArgs<CameraSettings>>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<SettingsEventArgs<CameraSettings>> key, SettingsEventArgs<CameraSettings> e)
			{
				// Remove command message to cancel applying.
				removeMessages(MSG_APPLY_FLASH_MODE);
				
				FlashProviderHandle providerHandle = getTopMostFlashProviderHandle();
				if(providerHandle != null)
				{
					deactivateProvider(providerHandle.flashProvider);
					applyFlashMode();
				}
			}
		});
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_SETTINGS, new PropertyChangedCallback<CameraSettings>()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<CameraSettings> key, PropertyChangeEventArgs<CameraSettings> e)
			{
				// Re-activate the top-most provider later through the message loop.
				if(!hasMessages(FlashController.this, MSG_APPLY_FLASH_MODE))
					sendMessage(FlashController.this, MSG_APPLY_FLASH_MODE);
			}
		});
	}
	
	
	// Get all supported flash mode
	@Override
	public List<FlashMode> getAllSupportedFlashMode()
	{
		List<FlashMode> supportedMode = new ArrayList<FlashMode>();
		
		FlashProvider provider =  this.getTopMostFlashProvider();
		if(provider == null)
		{
			LOG.W(TAG, "getAllSupportedFlashMode() - No flash provider");
			// Callers get null rather than an empty list when there is no provider.
			supportedMode = null;
		}
		else
		{
			supportedMode = provider.getAllSupportedFlashMode();
		}
		// return result
		
		return supportedMode;
	}
	
	
	// Change the flash mode to next mode.
	@Override
	public FlashMode nextFlashMode()
	{
		this.threadAccessCheck();
		FlashProvider flashProvider = this.getTopMostFlashProvider();
		FlashMode nextFlashMode = null;
		if(flashProvider == null)
			LOG.W(TAG, "nextFlashMode() - No flash provider");
		else
		{
			// The new mode reaches the published property through the provider's mode callback if
			// the provider raises it; the result is null with no provider.
			nextFlashMode = flashProvider.getNextFlashMode();
			flashProvider.setFlashMode(nextFlashMode);
		}
		return nextFlashMode;
	}
	
	
	// Restore flash provider
	@Override
	public void restoreFlashProvider(Handle hFlashProvider, int flags)
	{
		// check parameter
		this.threadAccessCheck();
		if(hFlashProvider == null)
		{
			LOG.W(TAG, "restoreFlashProvider() - Null handle");
			return;
		}
		if(!(hFlashProvider instanceof FlashProviderHandle))
		{
			LOG.W(TAG, "restoreFlashProvider() - Not flash handle");
			return;
		}
		FlashProviderHandle flashProviderHandle = (FlashProviderHandle)hFlashProvider;
		FlashProvider flashProvider = flashProviderHandle.flashProvider;
		if(flashProvider == null)
		{
			LOG.W(TAG, "restoreFlashProvider() - No flash provider");
			return;
		}
		int providerHandleIndex = m_ProviderHandles.indexOf(flashProviderHandle);
		if(providerHandleIndex < 0)
		{
			LOG.W(TAG, "restoreFlashProvider() - Invalid handle");
			return;
		}
		// Only removing the top entry changes the active provider. For example, with [default, A,
		// B], restoring A gives [default, B] and nothing is reactivated. Restoring B deactivates B
		// and activates A with B as its previous provider.
		boolean isRemovingEffectiveProvider = (providerHandleIndex == m_ProviderHandles.size() - 1);
		
		// restore provider
		LOG.V(TAG, "restoreFlashProvider()");
		m_ProviderHandles.remove(providerHandleIndex);
		if(isRemovingEffectiveProvider)
		{
			// Cancels a queued reactivation so it does not activate the new top provider a second
			// time.
			this.removeMessages(MSG_APPLY_FLASH_MODE);
			this.deactivateProvider(flashProvider);
			FlashProvider newActiveProvider = this.getTopMostFlashProvider();
			if(newActiveProvider != null)
			{
				this.activateProvider(newActiveProvider, flashProvider);
				this.applyFlashMode();
			}
		}
	}
	
	
	// Change the flash mode.
	@Override
	public void setFlashMode(FlashMode flashMode)
	{
		this.threadAccessCheck();
		FlashProvider flashProvider = this.getTopMostFlashProvider();
		if(flashProvider == null)
			LOG.W(TAG, "setFlashMode() - No flash provider");
		else
		{
			LOG.V(TAG, "setFlashMode() - Set flash mode:", flashMode);
			// A disable handle still forces the applied mode to Off whatever the provider holds.
			flashProvider.setFlashMode(flashMode);
		}
	}
	
	
	// Set active flash provider.
	@Override
	public Handle setFlashProvider(FlashProvider flashProvider, int flags)
	{
		this.threadAccessCheck();
		if(flashProvider == null)
		{
			LOG.W(TAG, "setFlashProvider() - Flash provider is null");
			return null;
		}
		LOG.V(TAG, "setFlashProvider()");
		
		// remove message
		this.removeMessages(MSG_APPLY_FLASH_MODE);
		
		// deactivate current provider
		FlashProvider currentProvider = this.getTopMostFlashProvider();
		if(currentProvider != null)
			this.deactivateProvider(currentProvider);
		
		// activate new provider
		FlashProviderHandle hFlashProvider = new FlashProviderHandle(flashProvider, 0);
		// Each call pushes a new handle, so pushing the same provider twice gives two stack
		// entries that must each be restored.
		m_ProviderHandles.add(hFlashProvider);
		this.activateProvider(flashProvider, currentProvider);
		this.applyFlashMode();
		
		// create handle
		return hFlashProvider;
	}
}
