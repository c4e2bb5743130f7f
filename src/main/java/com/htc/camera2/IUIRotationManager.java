package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;

/**
 * Represent base class of camera activity UI rotation manager.
 */
public abstract class IUIRotationManager extends ServiceCameraComponent
{
	
	
	// Fields
	/**
	 * Current device orientation in degrees. -1 means orientation event is not available.
	 */
	public final Property<Integer> deviceOrientation = new Property<Integer>("IUIRotationManager.DeviceOrientation", 3, this.propertyOwnerKey, -1);
	/**
	 * Fake UI rotation. Useful when force rotate UI to specific direction.
	 */
	public final Property<UIRotation> fakeRotation = new Property<UIRotation>("IUIRotationManager.FakeRotation", 1, this.propertyOwnerKey, FeatureConfig.isInitialFakeRotationEnabled() ? UIRotation.Portrait : null);
	/**
	 * Whether orientation listener is started or not.
	 */
	public final Property<Boolean> isOrientationListenerStarted = new Property<Boolean>("IUIRotationManager.IsOrientationListenerStarted", 3, this.propertyOwnerKey, false);
	/**
	 * Whether UI rotation is locked or not.
	 */
	public final Property<Boolean> isRotationLocked = new Property<Boolean>("IUIRotationManager.IsRotationLocked", 3, this.propertyOwnerKey, false);
	/**
	 * Current UI rotation angle.
	 */
	public final Property<UIRotation> rotation = new Property<UIRotation>("IUIRotationManager.Rotation", 3, this.propertyOwnerKey, UIRotation.SCREEN_ROTATION);
	
	
	// Constructor
	protected IUIRotationManager(String name, boolean dedicatedThread, HTCCamera cameraActivity, boolean logEnabled)
	{
		// deviceOrientation starts at -1 until orientation events arrive. fakeRotation starts at
		// Portrait only when FeatureConfig enables the initial fake rotation, and is null
		// otherwise.
		super(name, dedicatedThread, cameraActivity, logEnabled);
	}
	
	
	/**
	 * Destroys all five rotation properties under this owner key before the base teardown, so none
	 * of them outlive the manager.
	 */
	@Override
	protected void deinitializeOverride()
	{
		// remove all properties
		Property.destroyAllProperties(this.propertyOwnerKey);
		
		// super
		super.deinitializeOverride();
	}
	
	
	/**
	 * Get available device orientation.
	 * @return Available device orientation.
	 */
	public abstract int getAvailableDeviceOrientation();
	
	
	/**
	 * Lock UI rotation.
	 * @param reason Reason to lock.
	 * @param rotation UI rotation to lock.
	 * @return Handle to unlock.
	 */
	public abstract Handle lockRotation(String reason, UIRotation rotation);


	/**
	 * Unlock UI rotation.
	 * @param handle Value returned from lockRotation().
	 */
	public abstract void unlockRotation(Handle handle);
	
	
}
