package com.htc.camera2.effect;

import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.property.Property;

import java.util.List;

/**
 * IEffectManager provides methods to manage effects and scenes.
 */
abstract public class IEffectManager extends CameraComponent
{
	
	//============================================================
	// Constructor
	//============================================================
	
	/**
	 * Initialize new IEffectManager instance.
	 * @param name Component name.
	 * @param immediateInitialization Whether initializes immediately or not.
	 * @param activity The activity which the camera service run against
	 */
	protected IEffectManager(String name, boolean immediateInitialization, HTCCamera cameraActivity)
	{
		// call super constructor
		super(name, immediateInitialization, cameraActivity, cameraActivity.getCameraThread());
		
		// setup properties
		this.currentScene.enableLogs(4);
	}
	
	
	//============================================================
	// Overrides/Event handlers
	//============================================================
	
	// Deinitialize.
	@Override
	protected void deinitializeOverride()
	{
		// clear properties
		Property.destroyAllProperties(this.propertyOwnerKey);
		
		// notify delete events
		Event.destroyAllEvents(this);
		
		// call super
		super.deinitializeOverride();
	}
	
	
	//============================================================
	// Public methods
	//============================================================
	
	/**
	 * Find effect by effect name.
	 * @param effectList List of effects to find.
	 * @param effectName Name of effect to find.
	 * @return Effect instance found by name; otherwise, null.
	 */
	final public EffectBase findEffect(List<EffectBase> effectList, String effectName)
	{
		// check parameters
		if(effectList == null || effectName == null)
			return null;
		
		// find effect
		for(int i = effectList.size() - 1 ; i >= 0 ; --i)
		{
			// Scans from the last element, so when two effects share a name the one with the
			// higher index wins.
			EffectBase effect = effectList.get(i);
			// Null entries are skipped rather than ending the search.
			if(effect == null)
				continue;
			// Calls equals on effectName, which is known to be non-null, so an effect whose
			// getName() returns null simply does not match; matching is case-sensitive.
			if(effectName.equals(effect.getName()))
				return effect;
		}
		
		// effect not found
		return null;
	}

	/**
	 * Find effect instance.
	 * @param effectClass Class of effect to find.
	 * @return Effect instance.
	 */
	abstract public <T extends EffectBase> T findEffect(Class<T> effectClass);
	
	
	/**
	 * Set current effect.
	 * @param effectClass Class of effect.
	 * @param flags Flags.
	 * @return Whether current effect is reset successfully or not.
	 */
	abstract public <T extends EffectBase> boolean setCurrentEffect(Class<T> effectClass, int flags);
	
	/**
	 * Set current effect.
	 * @param effectClass Class of effect.
	 * @return Whether current effect is reset successfully or not.
	 */
	final public <T extends EffectBase> boolean setCurrentEffect(Class<T> effectClass)
	{
		// Equivalent to the two-argument form with flags 0.
		return this.setCurrentEffect(effectClass, 0);
	}
	
	/**
	 * Set current effect.
	 * @param effectId Effect ID.
	 * @return Whether current effect is reset successfully or not.
	 */
	final public boolean setCurrentEffect(String effectId)
	{
		// check parameter
		if(effectId == null)
		{
			// A null ID is rejected before the thread check, so this path returns false from any
			// thread.
			LOG.E(TAG, "setCurrentEffect() - No effect name");
			return false;
		}
		
		// check thread
		this.threadAccessCheck();
		
		// find effect
		List<EffectBase> effectList = this.effectList.getValue();
		// If the effect list property is still null, findEffect returns null and the call fails
		// below.
		EffectBase effect = this.findEffect(effectList, effectId);
		// Only the class of the match is passed on; the actual switch goes through the class-based
		// overload with flags 0.
		if(effect == null)
		{
			// The unknown ID is logged in the message, and false is returned without touching the
			// current effect.
			LOG.E(TAG, "setCurrentEffect() - Cannot find effect '" + effectId + "'");
			return false;
		}
		
		// set as current effect
		return this.setCurrentEffect(effect.getClass());
	}
	
	
	/**
	 * Set current scene.
	 * @param sceneClass Class of scene.
	 * @param flags Flags.
	 * @return Whether scene has been updated successfully or not.
	 */
	abstract public <T extends EffectBase> boolean setCurrentScene(Class<T> sceneClass, int flags);

	/**
	 * Set current scene.
	 * @param sceneClass Class of scene.
	 * @return Whether scene has been updated successfully or not.
	 */
	final public <T extends EffectBase> boolean setCurrentScene(Class<T> sceneClass)
	{
		// Equivalent to the two-argument form with flags 0.
		return this.setCurrentScene(sceneClass, 0);
	}

	/**
	 * Set current scene for video.
	 * @param sceneClass Class of video scene.
	 * @param flags Flags.
	 * @return Whether scene has been updated successfully or not.
	 */
	abstract public <T extends EffectBase> boolean setCurrentVideoScene(Class<T> sceneClass, int flags);

	/**
	 * Set current scene for video.
	 * @param sceneClass Class of video scene.
	 * @return Whether scene has been updated successfully or not.
	 */
	final public <T extends EffectBase> boolean setCurrentVideoScene(Class<T> sceneClass)
	{
		// Equivalent to the two-argument form with flags 0.
		return this.setCurrentVideoScene(sceneClass, 0);
	}
	
	
	/**
	 * Set effect context.
	 * @param context Effect context instance.
	 * @param flags Flags.
	 * @return CloseableHandler instance used to close effect context.
	 */
	abstract public CloseableHandle setEffectContext(EffectContext context, int flags);
	
	// Find effect class by name.
	abstract public <T extends EffectBase> Class<T> findEffectClass(String effectId);
	

	//============================================================
	// Properties
	//============================================================

	/**
	 * Currently applied effect.
	 */
	final public Property<EffectBase> currentEffect = new Property<>(
			"IEffectManager.CurrentEffect",
			1,
			this.propertyOwnerKey,
			null);
	
	/**
	 * Currently applied shot-mode scene effect.
	 */
	final public Property<EffectBase> currentScene = new Property<>(
			"IEffectManager.CurrentScene",
			1,
			this.propertyOwnerKey,
			null);
	
	/**
	 * Currently applied video-mode scene effect.
	 */
	final public Property<EffectBase> currentVideoScene = new Property<>(
			"IEffectManager.currentVideoScene",
			1,
			this.propertyOwnerKey,
			null);

	/**
	 * List of effects can be used.
	 */
	final public Property<List<EffectBase>> effectList = new Property<>(
			"IEffectManager.EffectList",
			1,
			this.propertyOwnerKey,
			null);
	
	/**
	 * List of scene-modes can be used.
	 */
	final public Property<List<EffectBase>> sceneList = new Property<>(
			"IEffectManager.SceneList",
			1,
			this.propertyOwnerKey,
			null);
	
	/**
	 * List of video-modes can be used.
	 */
	final public Property<List<EffectBase>> videosceneList = new Property<>(
			"IEffectManager.VideoSceneList",
			1,
			this.propertyOwnerKey,
			null);
	
	
	//============================================================
	// Events
    //============================================================
	
	/**
	 * Raised when effect has been applied in current camera.
	 */
	final public Event<OneValueEventArgs<EffectBase>> effectAppliedEvent = new Event<>(
			this,
			"IEffectManager.EffectApplied");
	
	/**
	 * Raised when effect has been canceled in current camera.
	 */
	final public Event<OneValueEventArgs<EffectBase>> effectCanceledEvent = new Event<>(
			this,
			"IEffectManager.EffectCanceled");
}
