/*
 * Enters and leaves Zoe mode through an IZoeController that is fetched lazily from the activity's
 * component manager. prepareApplyEffect enters the controller. If the controller cannot be found
 * yet, it saves the flags and marks a retry. A callback registered in the constructor replays that
 * entry once the normal-components-initialized property turns true. prepareCancelEffect exits the
 * controller unless the next effect is this same scene.
 */
package com.htc.camera2.effect;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.zoe.IZoeController;

/**
 * Zoe scene class to guide exiting and entering Zoe mode.
 */
public final class ZoeScene extends EffectBase implements IScene
{
	
	/**
	 * Flags from the last prepareApplyEffect that could not reach the controller, replayed by the
	 * property callback.
	 */
	private int mBackupFlags;
	
	/**
	 * Initialize new Zoe scene.
	 * @param cameraActivity HTCCamera instance.
	 */
	ZoeScene(HTCCamera cameraActivity)
	{
		super("Zoe", cameraActivity);
		
		// set callback for normal components has been initialized
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED,
			new PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Object sender,PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) 
				{
					if (FeatureConfig.isPreferZoeScene() && e.newValue.booleanValue() && mRetry) 
					{
						// Cleared before linking, so the retry runs at most once per failed apply,
						// even if linking fails again.
						mRetry = false;
						if (linkToController()) 
						{
							int entryFlags = 0;
							// Same translation as prepareApplyEffect: bit 1 of the saved flags
							// becomes bit 4 of the entry flags; saved flags 3 give entryFlags 4,
							// saved flags 2 give 0.
							if((mBackupFlags & 1) != 0)
								entryFlags |= 4;
							m_Controller.enter(entryFlags);
						}
					}
				}
			}
		);
	}
	
	// Protected / private methods
	@Override
	protected void applyEffect(EffectBase prevEffect) 
	{
		// nothing to do so far ...
	}
	
	
	
	@Override
	protected void cancelEffect(EffectBase nextEffect) 
	{
		// nothing to do so far ...
	}
	
	
	/**
	* {@inheritDoc}
	*/
	@Override
	public int getCapabilities()
	{
		return 17;
	}
	
	/**
	* {@inheritDoc}
	*/
	@Override
	public int getDisabledImageSettings()
	{
		return (super.getDisabledImageSettings() | 4);
	}
	
	
	// IZoeController
	private IZoeController m_Controller;
	private boolean mRetry = false;
	/**
	 * Looks the controller up only while the field is null and calls initialize only when it is
	 * newly found; a failed lookup leaves it null, so the next call tries again.
	 */
	private boolean linkToController()
	{
		if (m_Controller == null)
		{
			// Get Zoe controller
			m_Controller = this.getCameraActivity().getComponentManager().getComponent(IZoeController.class);
			if (m_Controller != null)
			{
				m_Controller.initialize();
			}
		}

		return (m_Controller != null);
	}
	
	
	@Override
	protected void prepareApplyEffect(EffectBase prevEffect, int flags)
	{
		if (this.linkToController())
		{
			int entryFlags = 0;
			if((flags & 1) != 0)
				entryFlags |= 4;
			m_Controller.enter(entryFlags);
		}
		else
		{
			// Lets the property callback retry the entry once the components are initialized.
			mRetry = true;
			mBackupFlags = flags;
			LOG.E(TAG, "prepareApplyEffect() - No IZoeController interface");
		}
	}
	
	
	@Override
	protected void prepareCancelEffect(EffectBase nextEffect, int flags)
	{
		// Re-applying this same scene keeps Zoe mode active.
		if (nextEffect != this)
		{
			if (this.linkToController())
			{
				// Restart is requested only when bit 1 of flags is clear and the next effect is
				// absent or won't restart the preview itself; for example, flags 0 with no next
				// effect give exit(0), and flags 1 give exit(4).
				boolean shouldRestartPreviewAfterExit = ((flags & 1) == 0 && (nextEffect == null || !nextEffect.willRestartPreviewAfterApplying()));
				m_Controller.exit(shouldRestartPreviewAfterExit ? 0 : 4);
			}
			else
			{
				LOG.E(TAG, "applyEffect() - No IZoeController interface");
			}
		}
	}

	
	@Override
	public boolean willRestartPreviewAfterApplying()
	{
		return true;
	}
	
}
