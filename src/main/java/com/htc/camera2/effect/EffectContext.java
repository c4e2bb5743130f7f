package com.htc.camera2.effect;

import com.htc.camera2.CameraType;

/**
 * Represents effect context.
 */
public class EffectContext 
{
	///// Public members /////
	/// Default effect or scene
	public Class<? extends EffectBase> defaultEffectClass;
	public Class<? extends EffectBase> defaultSceneClass;
	public Class<? extends EffectBase> defaultVideoSceneClass;

	/// Effect instances
	public EffectBase mainCameraEffect;
	public EffectBase frontCameraEffect;
	public EffectBase mainVideoEffect;
	public EffectBase frontVideoEffect;
	
	/// Scene instances
	public EffectBase mainCameraScene;
	public EffectBase frontCameraScene;
	public EffectBase mainVideoScene;
	public EffectBase frontVideoScene;
	
	/// Lock state
	public boolean isEffectLocked;
	public boolean isSceneLocked;
	
	/// CameraType
	public CameraType cameraType;
	

	/**
	 * Initialize new EffectContext instance.
	 */
	public EffectContext()
	{
		// No default classes and no locks.
		this(null, 0);
	}


	/**
	 * Initialize new EffectContext instance.
	 * @param defaultEffects Default effect to use.
	 * @param flags Flags.
	 */
	public EffectContext(DefaultEffects defaultEffects, int flags)
	{
		// Main camera when supported, otherwise Front.
		this(defaultEffects, flags, (CameraType.Main.isSupported ? CameraType.Main : CameraType.Front));
		
	}

	/**
	 * Initialize new EffectContext instance.
	 * @param defaultEffects Default effect to use.
	 * @param flags Flags.
	 * @param cameraType Initial camera type.
	 */
	public EffectContext(DefaultEffects defaultEffects, int flags, CameraType cameraType)
	{
		// initialize members
		if(defaultEffects != null)
		{
			// Classes are copied by reference; a null defaultEffects leaves all three null.
			this.defaultEffectClass = defaultEffects.defaultEffectClass;
			this.defaultSceneClass = defaultEffects.defaultSceneClass;
			this.defaultVideoSceneClass = defaultEffects.defaultVideoSceneClass;
		}
		else
		{
			this.defaultEffectClass = null;
			this.defaultSceneClass = null;
			this.defaultVideoSceneClass = null;
		}
		// 0x2: effect lock, 0x8: scene lock
		this.isEffectLocked = (flags & 2) != 0; 
		this.isSceneLocked = (flags & 8) != 0;
		this.cameraType = cameraType;
		
	}
	

	/**
	 * Clear effect instances.
	 */
	public void clearEffects()
	{
		// Scene instances are kept; clearEffectsAndScenes drops both effects and scenes.
		this.frontCameraEffect = null;
		this.frontVideoEffect = null;
		this.mainCameraEffect = null;
		this.mainVideoEffect = null;
	}


	/**
	 * Clear effect and scene instances.
	 */
	public void clearEffectsAndScenes()
	{
		this.clearEffects();
		this.frontCameraScene = null;
		this.frontVideoScene = null;
		this.mainCameraScene = null;
		this.mainVideoScene = null;
	}


	/**
	 * Get current flags.
	 * @return Current flags.
	 */
	public int getFlags()
	{
		// Inverse of setFlags; e.g. both locks give 0x2 | 0x8 = 0xA.
		return ((this.isEffectLocked ? 2 : 0)
				| (this.isSceneLocked ? 8 : 0));
	}


	/**
	 * Set flags.
	 * @param flags Effect or scene lock flags.
	 */
	public void setFlags(int flags)
	{
		// Bits other than 0x2 and 0x8 are ignored, so getFlags may not return the value passed
		// here.
		this.isEffectLocked = (flags & 2) != 0;
		this.isSceneLocked = (flags & 8) != 0;
	}

	/**
	 * Set CameraType
	 * @param cameraType current CameraType;
	 */
	public void setCameraType(CameraType cameraType)
	{
		this.cameraType = cameraType;
	}
	
	
	/**
	 * Get string representation of this object.
	 * @return String representation of this object.
	 */
	@Override
	public String toString()
	{
		return (super.toString() + " {" +
				"CameraType:"+this.cameraType+
				"MainEffect:" + this.mainCameraEffect + 
				", MainScene:" + this.mainCameraScene + 
				", MainVideoEffect:" + this.mainVideoEffect +
				", MainVideoScene:" + this.mainVideoScene + 
				", FrontEffect:" + this.frontCameraEffect + 
				", FrontScene:" + this.frontCameraScene + 
				", FrontVideoEffect:" + this.frontVideoEffect +
				", FrontVideoScene:" + this.frontVideoScene + 
				", DefaultEffect:" + this.defaultEffectClass +
				", DefaultScene:" + this.defaultSceneClass +
				", DefaultVideoScene:" + this.defaultVideoSceneClass +
				", EffectLock:" + this.isEffectLocked + 
				", SceneLock:" + this.isSceneLocked + 
				"}");
	}
}
