package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.property.Property;

/**
 * Represent base class of recording limit controller.
 */
public abstract class IRecordingLimitController extends ServiceCameraComponent
{

	// Fields
	/**
	 * Recording limit state.
	 */
	public final Property<RecordingLimitState> recordingLimitState = new Property<RecordingLimitState>("IRecordingLimitController.RecordingLimitState", 3, this.propertyOwnerKey, RecordingLimitState.None);
	
	
	// Constructor
	protected IRecordingLimitController(String name, boolean dedicatedThread, HTCCamera cameraActivity, CameraThread cameraThread, boolean logEnabled)
	{
		super(name, dedicatedThread, cameraActivity, cameraThread, logEnabled);
	}
	
	
	/**
	 * Destroys every property registered under this component's owner key, recordingLimitState
	 * included, before the base class tears down the rest.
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
	 * Get remaining recording duration of the storage held by camera thread.
	 * @param pendingFileSize Pending file size in bytes.
	 * @param flags Flags.
	 * @return Remaining recording duration. Null if cannot get it, or the value is unknown.
	 */
	public final Duration getRemainingRecordingDuration(long pendingFileSize, int flags)
	{
		// Uses whatever storage the camera thread currently holds as its storage property; the
		// abstract overload decides the result when that storage is null.
		return this.getRemainingRecordingDuration(this.getCameraThread().<IStorage>getProperty(CameraThread.PROPERTY_STORAGE), pendingFileSize, flags);
	}

	/**
	 * Get remaining recording duration.
	 * @param storage Storage to record to.
	 * @param pendingFileSize Pending file size in bytes.
	 * @param flags Flags.
	 * @return Remaining recording duration. Null if cannot get it, or the value is unknown.
	 */
	public abstract Duration getRemainingRecordingDuration(IStorage storage, long pendingFileSize, int flags);
	
	
	/**
	 * Get reserved size for video segment.
	 * @param storage Storage.
	 * @return reserved size
	 */
	public abstract long getVideoReservedSize(IStorage storage);
	
	
	/**
	 * Set recording limit state.
	 * @param state Recording limit state to set.
	 */
	public abstract void setRecordingLimitState(RecordingLimitState state);
	
}
