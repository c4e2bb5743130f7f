package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.manualcapture.IManualCaptureController;
import com.htc.camera2.panorama.IPanoramaPlusController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ufocus.UFocusType;

/** Image settings controller proxy for UI **/
final class ImageSettingsControllerProxy extends IImageSettingsController
{
	
	// Message to reset image settings
	private static final int MSG_RESET_IMAGE_SETTINGS = 10010;
	
	
	// Private members
	private IEffectManager m_EffectManager;
	/**
	 * Filled here at initialization or later by onMonitoredComponentAdded; while it is null, locks
	 * and resets are not blocked by manual capture.
	 */
	IManualCaptureController m_ManualCaptureController;
	private IPanoramaPlusController m_PanoramaPlusController;
	/**
	 * Starts true, so the first preview start or apply after creation resets the image settings.
	 */
	boolean m_NeedToReset = true;
	private IUFocusController m_UFocusController;
	/**
	 * Gives access to the source controller; bindToSourceComponent must succeed before
	 * getSourceComponent is used, as every forwarding method here checks.
	 */
	private final ComponentBinder<IImageSettingsController, ImageSettingsControllerProxy> m_ComponentBinder;
	
	
	// Constructor
	ImageSettingsControllerProxy(HTCCamera cameraActivity)
	{
		super("Image Settings Controller Proxy (UI)", true, cameraActivity, cameraActivity.getCameraThread(), false);
		// Binds the source controller found on the camera thread to this proxy, with the proxy's
		// properties written under its own propertyOwnerKey.
		m_ComponentBinder = new ComponentBinder<IImageSettingsController, ImageSettingsControllerProxy>(cameraActivity.getCameraThread(), IImageSettingsController.class, ImageSettingsControllerProxy.this, this.propertyOwnerKey)
		{
			@SuppressWarnings("rawtypes")
			@Override
			protected BindingInfo<Event>[] getEventBindingInfo(IImageSettingsController source, ImageSettingsControllerProxy sink)
			{
				// No events are forwarded from the source, only properties.
				return null;
			}
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			protected BindingInfo<Property>[] getPropertyBindingInfo(IImageSettingsController source, ImageSettingsControllerProxy sink)
			{
				// Pairs each source property with the proxy property of the same name; a property
				// missing from this array is never mirrored into the proxy.
				return new BindingInfo[] {
						new BindingInfo<>(source.brightness, sink.brightness),
						new BindingInfo<>(source.contrast, sink.contrast),
						new BindingInfo<>(source.isAutoExposureLocked, sink.isAutoExposureLocked),
						new BindingInfo<>(source.isAutoWhiteBalanceLocked, sink.isAutoWhiteBalanceLocked),
						new BindingInfo<>(source.isSaturationSupported, sink.isSaturationSupported),
						new BindingInfo<>(source.iso, sink.iso),
						new BindingInfo<>(source.saturation, sink.saturation),
						new BindingInfo<>(source.sharpness, sink.sharpness),
						new BindingInfo<>(source.whiteBalance, sink.whiteBalance)
				};
			}
		};
	}
	
	
	// Apply image settings
	@Override
	public void applyImageSettings(ImageSettings imageSettings, boolean commit)
	{
		// If no source controller can be bound, the settings are dropped and only an error is
		// logged.
		if(this.m_ComponentBinder.bindToSourceComponent())
		{
			// A pending reset message is folded into this call and removed, so the reset is not
			// applied a second time when the message arrives.
			if(this.m_NeedToReset || this.hasMessages(MSG_RESET_IMAGE_SETTINGS))
			{
				LOG.V(this.TAG, "applyImageSettings() - Reset image settings");
				this.removeMessages(MSG_RESET_IMAGE_SETTINGS);
				// The caller's settings are copied over a fresh backup, so the values passed in
				// win over the backed-up ones.
				ImageSettings resetImageSettings = ImageSettings.backup(this.getCameraActivity(), Integer.MAX_VALUE);
				resetImageSettings.copyFrom(imageSettings, Integer.MAX_VALUE, false);
				imageSettings = resetImageSettings;
			}
			// Cleared after every forwarded apply, whether or not a reset was merged in.
			this.m_NeedToReset = false;
			this.m_ComponentBinder.getSourceComponent().applyImageSettings(imageSettings, commit);
		}
		else
			LOG.E(this.TAG, "applyImageSettings() - No IImageSettingsController interface");
	}
	
	
	/** Called when deinitializing. **/
	@Override
	protected void deinitializeOverride()
	{
		// release source component
		this.m_ComponentBinder.release();
		
		// call super
		super.deinitializeOverride();
	}
	
	
	// Handle message
	@Override
	protected void handleMessage(Message msg)
	{
		// process message
		switch(msg.what)
		{
			// reset image settings
			case MSG_RESET_IMAGE_SETTINGS:
				// The deferred reset queued by the preview-start callback.
				this.resetImageSettings();
				break;
				
			default:
				super.handleMessage(msg);
		}
	}
	
	
	// Called when initializing
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();

		// get manual capture controller
		this.m_ManualCaptureController = this.getUIComponent(IManualCaptureController.class);
		// If the controller is not registered yet, monitoring picks it up later in
		// onMonitoredComponentAdded.
		if(this.m_ManualCaptureController != null)
			this.linkToManualCaptureController();
		else
			this.startMonitoringComponent(IManualCaptureController.class);

		// get panorama plus controller
		this.m_PanoramaPlusController = this.getUIComponent(IPanoramaPlusController.class);
		if(this.m_PanoramaPlusController != null)
			this.linkToPanoramaPlusController();
		else
			this.startMonitoringComponent(IPanoramaPlusController.class);
		
		// get UFocus controller
		this.m_UFocusController = this.getComponent(IUFocusController.class);
		
		// attach camera events
		HTCCamera cameraActivity = this.getCameraActivity();
		// Only marks a reset as needed; the reset itself waits for the next preview start or
		// apply.
		cameraActivity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
		{
			@Override
			public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
			{
				m_NeedToReset = true;
			}
		});
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_SETTINGS, new com.htc.camera2.base.PropertyChangedCallback<CameraSettings>()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<CameraSettings> key, PropertyChangeEventArgs<CameraSettings> e)
			{
				m_NeedToReset = true;
			}
		});
		cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// On preview start the flag is cleared even when manual capture is on and no
				// message is sent, so that case skips the reset entirely; on preview stop any
				// queued reset is dropped.
				if(e.newValue)
				{
					if(m_NeedToReset)
					{
						m_NeedToReset = false;
						if(m_ManualCaptureController==null || !m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
							sendMessage(ImageSettingsControllerProxy.this, MSG_RESET_IMAGE_SETTINGS, true);
					}
				}
				else
					removeMessages(MSG_RESET_IMAGE_SETTINGS);
			}
		});
		cameraActivity.isResettingToDefault.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// Only the change to true raises the flag; the change back to false does nothing.
				if(e.newValue)
					m_NeedToReset = true;
			}
		});
		cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
			{
				// When capture starts with a reset still queued, the reset runs at once so the
				// capture does not wait for the queue.
				if(e.newValue== TakingPictureState.Starting)
				{
					if(hasMessages(MSG_RESET_IMAGE_SETTINGS))
					{
						removeMessages(MSG_RESET_IMAGE_SETTINGS);
						resetImageSettings();
					}
				}
			}
		});
	}
	
	
	// Link to manual capture controller
	private void linkToManualCaptureController()
	{
		if (this.m_ManualCaptureController != null)
		{
			this.m_ManualCaptureController.addPropertyChangedCallback(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED, new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<Boolean> key,	PropertyChangeEventArgs<Boolean> e)
				{
					// When manual capture is turned off, settings are reset right away unless a
					// queued reset will do it.
					if (!e.newValue && !hasMessages(MSG_RESET_IMAGE_SETTINGS))
					{
						LOG.V(ImageSettingsControllerProxy.this.TAG, "Manual capture is disabled, reset image settings");
						resetImageSettings();
					}
				}
			});
		}
	}
	
	
	// Link to panorama plus controller
	private void linkToPanoramaPlusController()
	{
		if(this.m_PanoramaPlusController!=null)
		{
			this.m_PanoramaPlusController.isPanoramaPlusActive.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
				{
					// Same pattern as the manual capture link: leaving PanoramaPlus resets
					// settings unless a reset is already queued.
					if(!e.newValue && !hasMessages(MSG_RESET_IMAGE_SETTINGS))
					{
						LOG.V(ImageSettingsControllerProxy.this.TAG, "PanoramaPlus is disabled, reset image settings");
						resetImageSettings();
					}
				}
			});
		}
	}


	/** Lock auto-exposure.
	 * @param reason
	 *            Reason.
	 * @return Handle for lock. **/
	@Override
	public Handle lockAutoExposure(String reason)
	{
		// check state
		if (!this.m_ComponentBinder.bindToSourceComponent())
		{
			// A null handle means no lock was taken, so callers must check it before unlocking.
			LOG.E(this.TAG, "lockAutoExposure() - No IImageSettingsController interface");
			return null;
		}

		// do not support lock AE feature in duo camera mode
		if (m_UFocusController != null && m_UFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE)
				&& m_UFocusController.getProperty(IUFocusController.PROPERTY_UFOCUS_TYPE) == UFocusType.DualLens)
		{
			// The lock is refused only when UFocus is active and its type is DualLens.
			LOG.W(this.TAG, "lockAutoExposure() - Don't support lock feature in Duo camera mode");
			return null;
		}

		// do not support lock AE feature in manual capture mode
		if (m_ManualCaptureController != null
				&& this.m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
		{
			LOG.W(this.TAG, "lockAutoExposure() - Manual capture is enabled");
			return null;
		}

		// The proxy's own locked flag is set only when the source returns a handle.
		Handle handle = this.m_ComponentBinder.getSourceComponent().lockAutoExposure(reason);
		if (handle != null)
			this.isAutoExposureLocked.setValue(this.propertyOwnerKey, true);
		return handle;
	}


	// Lock auto white-balance
	@Override
	public Handle lockAutoWhiteBalance(String reason)
	{
		// do not support lock AWB feature in manual capture mode
		if (m_ManualCaptureController != null
				&& this.m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
		{
			// Unlike lockAutoExposure, the manual capture check runs before binding, so no bind is
			// attempted in manual capture mode.
			LOG.W(this.TAG, "resetImageSettings() - Manual capture is enabled");
			return null;
		}

		// check state
		if (!this.m_ComponentBinder.bindToSourceComponent())
		{
			LOG.E(this.TAG, "lockAutoWhiteBalance() - No IImageSettingsController interface");
			return null;
		}

		Handle handle = this.m_ComponentBinder.getSourceComponent().lockAutoWhiteBalance(reason);
		if (handle != null)
			this.isAutoWhiteBalanceLocked.setValue(this.propertyOwnerKey, true);
		return handle;
	}


	/** Called when monitored component added. **/
	@Override
	protected void onMonitoredComponentAdded(Component component)
	{
		// call super
		super.onMonitoredComponentAdded(component);
		
		// link to component
		if(component instanceof IManualCaptureController)
		{
			// Monitoring stops after linking, so the callback is registered only once for this
			// controller.
			this.m_ManualCaptureController = (IManualCaptureController)component;
			this.linkToManualCaptureController();
			this.stopMonitoringComponent(IManualCaptureController.class);
		}
		else if(component instanceof IPanoramaPlusController)
		{
			// Same handling for PanoramaPlus: store the controller, attach its callback, then stop
			// monitoring.
			this.m_PanoramaPlusController = (IPanoramaPlusController)component;
			this.linkToPanoramaPlusController();
			this.stopMonitoringComponent(IPanoramaPlusController.class);
		}
	}
	
	
	// Reset image settings
	final void resetImageSettings()
	{
		// do not reset image settings in manual capture mode
		if (m_ManualCaptureController != null
				&& this.m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
		{
			// Manual capture takes precedence, so the reset is skipped with no retry.
			LOG.W(this.TAG, "resetImageSettings() - Manual capture is enabled, ignore image settings");
			return;
		}

		// do not reset image settings if PanoramaPlus is on
		if (m_PanoramaPlusController != null && this.m_PanoramaPlusController.isPanoramaPlusActive.getValue())
		{
			LOG.W(this.TAG, "resetImageSettings() - PanoramaPlus is enabled, ignore image settings");
			return;
		}

		LOG.W(this.TAG, "resetImageSettings()");
		// Backs up the current activity settings with mask Integer.MAX_VALUE, which sets every bit
		// except the sign bit.
		ImageSettings imageSettings = ImageSettings.backup(this.getCameraActivity(), Integer.MAX_VALUE);
		// Looked up lazily and cached; if no effect manager exists, the backup is applied
		// unchanged.
		if (this.m_EffectManager == null)
			this.m_EffectManager = getUIComponent(IEffectManager.class);
		if (this.m_EffectManager != null)
		{
			int imageSettingsMask;

			// keep current effect image settings
			EffectBase effect = this.m_EffectManager.currentEffect.getValue();
			// The effect's disabled-settings mask picks which of its applied settings are copied
			// back; a null effect or a mask of 0 keeps nothing.
			imageSettingsMask = (effect != null) ? effect.getDisabledImageSettings() : 0;
			if (imageSettingsMask != 0)
				imageSettings.copyFrom(effect.getAppliedImageSettings(), imageSettingsMask);

			// keep scene mode image settings
			EffectBase sceneMode = this.m_EffectManager.currentScene.getValue();
			// The scene is handled after the effect with the same mask rule, so its copy is
			// applied after the effect's.
			imageSettingsMask = (sceneMode != null) ? sceneMode.getDisabledImageSettings() : 0;
			if (imageSettingsMask != 0)
				imageSettings.copyFrom(sceneMode.getAppliedImageSettings(), imageSettingsMask);
			
			// keep video scene mode image settings
			EffectBase videoSceneMode = this.m_EffectManager.currentVideoScene.getValue();
			// The video scene is applied last, with the same null and zero-mask rules as the
			// effect and scene.
			if(videoSceneMode!=null)
				imageSettingsMask = videoSceneMode.getDisabledImageSettings();
			else
				imageSettingsMask = 0;
			if(imageSettingsMask != 0)
				imageSettings.copyFrom(videoSceneMode.getAppliedImageSettings(), imageSettingsMask);
		}
		// The reset goes through applyImageSettings with commit true, so it also clears
		// m_NeedToReset and any queued reset message.
		this.applyImageSettings(imageSettings, true);
	}


	// Unlock auto-exposure
	@Override
	public void unlockAutoExposure(Handle handle)
	{
		// Only forwards the handle; the proxy's isAutoExposureLocked is not cleared here, so it
		// changes only through the bound source property.
		if (this.m_ComponentBinder.bindToSourceComponent())
			this.m_ComponentBinder.getSourceComponent().unlockAutoExposure(handle);
		else
			LOG.E(this.TAG, "unlockAutoExposure() - No IImageSettingsController interface");
	}


	// Unlock auto white-balance
	@Override
	public void unlockAutoWhiteBalance(Handle handle)
	{
		// Forwards the white-balance handle in the same way, without touching
		// isAutoWhiteBalanceLocked.
		if (this.m_ComponentBinder.bindToSourceComponent())
			this.m_ComponentBinder.getSourceComponent().unlockAutoWhiteBalance(handle);
		else
			LOG.E(this.TAG, "unlockAutoExposure() - No IImageSettingsController interface");
	}
}
