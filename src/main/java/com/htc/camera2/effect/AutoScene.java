/*
 * Wraps the auto scene so that, where front-camera face beautifier is supported, it switches the
 * scene controller to "portrait" while photo mode, a front camera and the front face beautifier
 * setting all hold, and back to "auto" when any of them stops holding. Changes to camera mode,
 * camera type or that setting re-run the check, but only while this scene is applied.
 * m_IsFaceBeautifierEnabled records which way the last switch went, so repeated enable or disable
 * calls only log, and cancelEffect uses it to choose between undoing the switch and the base
 * cancel.
 */
package com.htc.camera2.effect;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.property.DynamicPropertyChangedListener;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

/**
 * Auto scene.
 */
public final class AutoScene extends SceneEffectBase implements IScene
{
	// Private fields
	private boolean m_IsFaceBeautifierEnabled;
	/**
	 * Null when the feature is unsupported; releaseOverride checks for that before releasing.
	 */
	private final DynamicPropertyChangedListener<Boolean> m_IsFaceBeautifierEnabledChangedListener;


	// Constructor.
	public AutoScene(HTCCamera cameraActivity) 
	{
		super("auto", cameraActivity);
		
		// add property change listener
		if(FeatureConfig.isFrontCameraFaceBeautifierSupported())
		{
			// This callback and the camera type one are not kept in fields; only the settings
			// listener is released later.
			cameraActivity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
			{
				@Override
				public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
				{
					if(AutoScene.this.isApplied())
					{
						if(AutoScene.this.canEnableFaceBeautifier())
							AutoScene.this.enableFaceBeautifier();
						else
							AutoScene.this.disableFaceBeautifier();
					}
				}
			});
			cameraActivity.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
			{
				@Override
				public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
				{
					if(AutoScene.this.isApplied())
					{
						if(AutoScene.this.canEnableFaceBeautifier())
							AutoScene.this.enableFaceBeautifier();
						else
							AutoScene.this.disableFaceBeautifier();
					}
				}
			});
			// Watches the front face beautifier setting through its property path on the activity.
			this.m_IsFaceBeautifierEnabledChangedListener = new DynamicPropertyChangedListener<Boolean>(cameraActivity, "currentSettings.isFrontFaceBeautifierEnabled") 
			{
				@Override
				protected void onPropertyChanged(Boolean oldValue, Boolean newValue)
				{
					if(AutoScene.this.isApplied())
					{
						if(AutoScene.this.canEnableFaceBeautifier())
							AutoScene.this.enableFaceBeautifier();
						else
							AutoScene.this.disableFaceBeautifier();
					}
				}	
			};
		}
		else
			this.m_IsFaceBeautifierEnabledChangedListener = null;
	}


	// Apply effect.
	@Override
	protected void applyEffect(EffectBase prevEffect)
	{
		// change to face beautifier scene
		if(this.canEnableFaceBeautifier())
			this.enableFaceBeautifier();
		else
			super.applyEffect(prevEffect);
	}


	// Cancel effect.
	@Override
	protected void cancelEffect(EffectBase nextEffect)
	{
		// disable face beautifier if enabled
		if(this.m_IsFaceBeautifierEnabled)
			this.disableFaceBeautifier();
		else
			super.cancelEffect(nextEffect);
	}


	// Check whether face beautifier can be enabled or not
	private boolean canEnableFaceBeautifier()
	{
		HTCCamera cameraActivity = this.getCameraActivity();
		CameraSettings settings = cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
		// All four must hold; for example a front camera in Video mode with the setting on yields
		// false, so callers fall back to disabling.
		return (FeatureConfig.isFrontCameraFaceBeautifierSupported()
				&& cameraActivity.cameraMode.isValueEquals(CameraMode.Photo)
				&& cameraActivity.cameraType.getValue().isFrontCamera()
				&& settings.isFrontFaceBeautifierEnabled.getValue().booleanValue());
	}
	
	
	// Disable face beautifier.
	private void disableFaceBeautifier()
	{
		LOG.V(TAG, "disableFaceBeautifier()");
		
		if(!this.m_IsFaceBeautifierEnabled)
			LOG.V(TAG, "disableFaceBeautifier() - Face beautifier is already disabled");
		else
		{
			if(this.linkToSceneController())
				this.getSceneController().setScene("auto", true);
			else
				LOG.E(TAG, "disableFaceBeautifier() - No ISceneController interface");
			// Cleared even when no scene controller is found, so the next enable tries again.
			this.m_IsFaceBeautifierEnabled = false;
		}
	}
	
	
	// Enable face beautifier.
	private void enableFaceBeautifier()
	{
		LOG.V(TAG, "enableFaceBeautifier()");
		
		if(this.m_IsFaceBeautifierEnabled)
			LOG.V(TAG, "enableFaceBeautifier() - Face beautifier is already enabled");
		else
		{
			if(this.linkToSceneController())
				this.getSceneController().setScene("portrait", true);
			else
				LOG.E(TAG, "enableFaceBeautifier() - No ISceneController interface");
			// Set even without a controller, so later enable calls only log until a disable runs.
			this.m_IsFaceBeautifierEnabled = true;
		}
	}	


	// Get capabilities.
	@Override
	public int getCapabilities()
	{
		// All bits set, so EffectBase reports every listed camera mode and camera type as
		// supported, and service mode (0x40) as well.
		return Integer.MAX_VALUE;
	}
	

	// Get disabled (no-need-to-apply) settings.
	@Override
	public int getDisabledImageSettings() 
	{
		// With nothing disabled, EffectBase.apply restores every setting the previous effect
		// disabled (prev & ~0) and skips applying special image settings.
		return 0;
	}
	
	
	// Prepare applying effect.
	@Override
	protected void prepareApplyEffect(EffectBase prevEffect, int flags)
	{
		super.prepareApplyEffect(prevEffect, flags);
		
		// reset to auto mode when camera mode is changing
		if((flags & 4) != 0)
		{
			LOG.V(TAG, "prepareApplyEffect() - Reset to auto scene for changing camera mode");
			// Runs applyEffect before apply() calls it again; if the beautifier gets enabled here,
			// the later call only logs.
			this.applyEffect(prevEffect);
		}
	}


	// Release override.
	@Override
	protected void releaseOverride()
	{
		// remove property change listener
		if(this.m_IsFaceBeautifierEnabledChangedListener != null)
			this.m_IsFaceBeautifierEnabledChangedListener.release();

		// call super
		super.releaseOverride();
	}
}
