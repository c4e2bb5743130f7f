package com.htc.camera2.effect;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;
import com.htc.camera2.ThreadDependencyObject;
import com.htc.camera2.debug.Debugger;

/**
 * The base class of effect.
 */
public abstract class EffectBase extends ThreadDependencyObject 
{
	// Private fields
	private ImageSettings m_BackupImageSettings;
	/**
	 * Looked up lazily by getEffectController and cleared by releaseCachedResources.
	 */
	private IEffectController m_EffectController;
	private int m_Flags;
	private final CameraThread m_CameraThread;
	private final HTCCamera m_CameraActivity;
	private final String m_Name;
	
	
	// Flags
	private static final int FLAG_APPLIED = 0x00000002;	// Effect has been applied.
	/**
	 * PREPARED and APPLIED are tracked separately: apply() sets both, and cancel() clears both.
	 */
	private static final int FLAG_PREPARED = 0x00000001;	// Preparation for applying effect has been done.
	private static final int FLAG_RELEASING = 0x00000004;	// Effect is releasing.
	private static final int FLAG_RELEASED = 0x00000008;	// Effect has been released.
	
	
	// Constructor
	protected EffectBase(String name, HTCCamera cameraActivity)
	{
		// A null name or activity throws IllegalArgumentException; an activity without a camera
		// thread throws IllegalStateException.
		if(name == null)
		{
			Debugger.printArgumentNullLog("name");
			throw new IllegalArgumentException();
		}
		if(cameraActivity == null)
		{
			Debugger.printArgumentNullLog("cameraActivity");
			throw new IllegalArgumentException();
		}
		
		// setup fields
		this.m_Name = name;
		this.m_CameraActivity = cameraActivity;
		this.m_CameraThread = cameraActivity.getCameraThread();
		if(this.m_CameraThread == null)
		{
			LOG.E(TAG, "There is no camera thread");
			throw new IllegalStateException();
		}
	}


	// Apply effect.
	final void apply(EffectBase prevEffect)
	{
		// thread access check
		this.threadAccessCheck();
		
		// check state
		if((this.m_Flags & FLAG_RELEASED) != 0)
		{
			LOG.E(TAG, "Effect is released");
			return;
		}
		// A second apply is ignored, so applyEffect runs at most once per apply/cancel cycle.
		if((this.m_Flags & FLAG_APPLIED) != 0)
		{
			LOG.W(TAG, "Effect '" + this.m_Name + "' has already been applied");
			return;
		}
		
		// implicitly prepare effect
		if((this.m_Flags & FLAG_PREPARED) == 0)
		{
			// Flags are 0 here, so subclass checks such as bit 4 are not triggered by implicit
			// preparation.
			this.prepareApplyEffect(prevEffect, 0);
			this.m_Flags |= FLAG_PREPARED;
		}
		
		// apply effect
		this.applyEffect(prevEffect);
		// Set only after applyEffect returns, so isApplied() is still false inside applyEffect.
		this.m_Flags |= FLAG_APPLIED;
		
		// take over image settings backed up by previous effect
		int disabledSettings = this.getDisabledImageSettings();
		if(prevEffect != null && prevEffect != this)
		{
			int prevDisabledSettings = prevEffect.getDisabledImageSettings();
			// Settings the previous effect disabled but this one does not; e.g. previous 0x3 and
			// this 0x1 give 0x2.
			int settingsToBackup = (prevDisabledSettings & (~disabledSettings));
			ImageSettings prevSettings = prevEffect.getBackupImageSettings();
			if(prevSettings != null)
			{
				// restore previous image settings
				if(settingsToBackup != 0)
				{
					// Skipped while resetting to default, but the copy below (all bits,
					// Integer.MAX_VALUE) is still kept for a later reset.
					if(!this.getCameraActivity().isResettingToDefault.getValue().booleanValue())
					{
						LOG.V(TAG, "Restore image settings");
						prevSettings.apply(settingsToBackup);
					}
					else
						LOG.V(TAG, "Resetting to default, no need to restore image settings");
				}
				
				// backup for future reset
				this.m_BackupImageSettings = new ImageSettings(this.getCameraActivity(), prevSettings, Integer.MAX_VALUE);
			}
		}
		
		// apply special image settings
		if(disabledSettings != 0)
		{
			// Runs only when this effect disables something; the defaults for those settings
			// replace the current ones.
			ImageSettings newSettings = this.getAppliedImageSettings(); 
			if(newSettings != null)
			{
				if(!this.getCameraActivity().isResettingToDefault.getValue().booleanValue())
				{
					LOG.V(TAG, "Apply special image settings");
					newSettings.apply();
				}
				else
					LOG.V(TAG, "Resetting to default, no need to apply special image settings");
			}
		}
	}


	// Apply effect.
	protected abstract void applyEffect(EffectBase prevEffect);
	

	// Cancel effect.
	final void cancel(EffectBase nextEffect)
	{
		// thread access check
		this.threadAccessCheck();
		
		// check state
		if((this.m_Flags & FLAG_RELEASED) != 0)
		{
			LOG.E(TAG, "Effect is released");
			return;
		}
		
		// prepare for canceling
		if((this.m_Flags & FLAG_PREPARED) != 0)
		{
			// Runs before the applied check, so an effect that is prepared but not applied still
			// gets unprepared.
			this.prepareCancelEffect(nextEffect, 0);
			this.m_Flags &= ~FLAG_PREPARED;
		}
		
		// check state
		if((this.m_Flags & FLAG_APPLIED) == 0)
		{
			LOG.W(TAG, "Effect '" + this.m_Name + "' has already been canceled");
			return;
		}
		
		// backup for future restore
		if(nextEffect != null && nextEffect != this)
		{
			// check settings to be changed
			int disabledSettings = this.getDisabledImageSettings();
			int nextDisabledSettings = nextEffect.getDisabledImageSettings();
			// Settings the next effect will disable but this one does not; saved before
			// cancelEffect so the current values are captured.
			int settingsToBackup = (nextDisabledSettings & (~disabledSettings));
			
			// backup
			if(settingsToBackup != 0)
			{
				LOG.V(TAG, "Backup current image settings");
				// Created on first need and then reused across cancels.
				if(this.m_BackupImageSettings == null)
					this.m_BackupImageSettings = new ImageSettings(this.getCameraActivity());
				this.m_BackupImageSettings.backup(settingsToBackup);
			}
		}
		
		// cancel effect
		this.cancelEffect(nextEffect);
		// Clears APPLIED last, so isApplied() stays true inside cancelEffect.
		this.cancelImplicitly();
	}


	// Cancel effect.
	protected abstract void cancelEffect(EffectBase nextEffect);


	// Cancel implicitly.
	protected void cancelImplicitly()
	{
		// thread access check
		this.threadAccessCheck();
		
		// reset applied flag
		this.m_Flags &= ~FLAG_APPLIED;
	}


	// Get capabilities.
	public abstract int getCapabilities();
	
	
	// Get image settings for this effect.
	public ImageSettings getAppliedImageSettings()
	{
		// create new settings
		return ImageSettings.getDefaultSettings(this.getCameraActivity(), this.getDisabledImageSettings());
	}


	// Get backup image settings.
	public final ImageSettings getBackupImageSettings()
	{
		return this.m_BackupImageSettings;
	}


	// Get associated camera activity.
	public final HTCCamera getCameraActivity()
	{
		return this.m_CameraActivity;
	}
	
	
	// Get disabled (no-need-to-apply) settings.
	public int getDisabledImageSettings()
	{
		// By default, image properties are disabled, so apply() sets their default values for this
		// effect.
		return ImageSettings.SETTING_IMAGE_PROPERTIES;
	}


	// Get effect controller.
	protected final IEffectController getEffectController()
	{
		// get effect controller
		if(this.m_EffectController == null)
			this.m_EffectController = this.getCameraActivity().getComponentManager().getComponent(IEffectController.class);
		
		// complete
		return this.m_EffectController;
	}


	// Get effect name.
	public final String getName()
	{
		return this.m_Name;
	}
	
	
	// Check whether effect is applied or not.
	public final boolean isApplied()
	{
		return ((this.m_Flags & FLAG_APPLIED) != 0);
	}


	// Check whether specified camera mode is supported by effect or not.
	public boolean isCameraModeSupported(CameraMode cameraMode)
	{
		boolean returnValue;
		
		// get capabilities
		int capabilities = this.getCapabilities();
		
		// check camera mode
		switch(cameraMode)
		{
			case Photo:
				// Capability bits: 0x10 is Photo and 0x20 is Video; any other mode is unsupported.
				returnValue = ((capabilities & 0x10) != 0);
				break;
			
			case Video:
				returnValue = ((capabilities & 0x20) != 0);
				break;
				
			default:
				returnValue = false;
				break;
		}
		
		// complete
		return returnValue;
	}


	// Check whether specified camera type is supported by effect or not.
	public boolean isCameraTypeSupported(CameraType cameraType)
	{
		boolean returnValue;
	
		// get capabilities
		int capabilities = this.getCapabilities();
	
		// check camera type
		switch(cameraType)
		{
			case Main:
				// Camera type bits: 1 Main, 2 Main3D, 4 Front, 8 Front3D; any other type is
				// unsupported.
				returnValue = ((capabilities & 1) != 0);
				break;
			
			case Main3D:
				returnValue = ((capabilities & 2) != 0);
				break;
	
			case Front:
				returnValue = ((capabilities & 4) != 0);
				break;
	
			case Front3D:
				returnValue = ((capabilities & 8) != 0);
				break;
	
			default:
				returnValue = false;
				break;
		}
	
		// complete
		return returnValue;
	}
	

	// Check whether shot-to-shot mode is fast or not.
	public boolean isFastShotToShotMode()
	{
		return true;
	}
	
	
	// Check whether effect only can have fixed resolution or not.
	public boolean isFixedResolution()
	{
		return false;
	}
	

	// Check whether flash is supported or not.
	public boolean isFlashSupported()
	{
		return true;
	}
	

	// Check whether self timer is supported or not.
	public boolean isSelfTimerSupported()
	{
		return true;
	}
	

	// Check whether service mode is supported or not.
	public boolean isServiceModeSupported()
	{
		// Bit 0x40 of the capabilities.
		return ((this.getCapabilities() & 0x40) != 0);
	}
	

	// Prepare for applying effect.
	final void prepareApply(EffectBase prevEffect, int flags)
	{
		// thread access check
		this.threadAccessCheck();
		
		// check state
		if((this.m_Flags & FLAG_RELEASED) != 0)
		{
			LOG.E(TAG, "Effect is released");
			return;
		}
		// Rejects an effect that is already prepared or applied, so preparation runs at most once
		// per cycle.
		if((this.m_Flags & (FLAG_PREPARED | FLAG_APPLIED)) != 0)
		{
			LOG.W(TAG, "Effect '" + this.m_Name + "' has already been prepared or applied");
			return;
		}
		
		// prepare for effect
		this.prepareApplyEffect(prevEffect, flags);
		this.m_Flags |= FLAG_PREPARED;
	}
	
	
	// Prepare for applying effect.
	protected void prepareApplyEffect(EffectBase prevEffect, int flags)
	{
		// do nothing here ...
	}
	
	
	// Prepare for canceling effect.
	final void prepareCancel(EffectBase nextEffect, int flags)
	{
		// thread access check
		this.threadAccessCheck();
		
		// check state
		if((this.m_Flags & FLAG_RELEASED) != 0)
		{
			LOG.E(TAG, "Effect is released");
			return;
		}
		// Only a prepared effect can be prepared for canceling; otherwise this just logs.
		if((this.m_Flags & FLAG_PREPARED) == 0)
		{
			LOG.W(TAG, "Effect '" + this.m_Name + "' has already been prepared for canceling");
			return;
		}
		
		// prepare for canceling effect
		this.prepareCancelEffect(nextEffect, flags);
		this.m_Flags &= ~FLAG_PREPARED;
	}
	
	
	// Prepare for canceling effect.
	protected void prepareCancelEffect(EffectBase nextEffect, int flags)
	{
		// do nothing here ...
	}
	
	
	// Release effect.
	public final void release()
	{
		// thread access check
		this.threadAccessCheck();
		
		// lock
		final int FLAGS_RELEASED_OR_RELEASING = (FLAG_RELEASED | FLAG_RELEASING);
		// RELEASING blocks reentrant calls during release, and RELEASED blocks repeats. The cancel
		// below passes null, so no image settings are backed up.
		if((this.m_Flags & FLAGS_RELEASED_OR_RELEASING) == 0)
			this.m_Flags |= FLAG_RELEASING;
		else
			return;
		
		// cancel
		if((this.m_Flags & FLAG_APPLIED) != 0)
			this.cancel(null);
		else if((this.m_Flags & FLAG_PREPARED) != 0)
			this.prepareCancel(null, 0);
		
		// release
		this.releaseOverride();
		// From here on, apply, cancel and both prepare methods only log and return.
		this.m_Flags = (this.m_Flags & ~FLAG_RELEASING) | FLAG_RELEASED;
	}


	// Release override.
	protected void releaseOverride()
	{
		// Overrides should call super so that the cached controller is dropped.
		this.releaseCachedResources();
	}


	// Reset backup image settings.
	public final void resetBackupImageSettings()
	{
		this.m_BackupImageSettings = null;
	}
	
	
	// Release cached resources.
	public void releaseCachedResources()
	{
		// The next getEffectController call looks the component up again.
		this.m_EffectController = null;
	}


	// Get string representation of this object.
	@Override
	public String toString()
	{
		return this.m_Name;
	}


	// Check whether effect uses 3D preview rendering or not.
	public boolean use3DPreviewRendering()
	{
		return false;
	}


	// Check whether preview is going to restart after calling apply()
	public boolean willRestartPreviewAfterApplying()
	{
		return false;
	}
}
