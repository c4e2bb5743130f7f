package com.htc.camera2;

import com.htc.camera2.component.ServiceCameraComponent;

/**
 * Camera device manager service
 */
public abstract class ICameraDeviceManager extends ServiceCameraComponent
{
	// Constructor
	protected ICameraDeviceManager(String name, boolean isDependencyResolver, CameraThread accessThread, boolean isLogEnabled)
	{
		// Unlike most services here, this one is built without a camera activity. Only the access
		// thread and log flag reach the base class.
		super(name, isDependencyResolver, accessThread, isLogEnabled);
	}
	
	
	/**
	 * Keep specific camera from being closed automatically on shutting down camera.
	 * @param cameraController Camera controller.
	 * @return Camera preserving handle, null if failed.
	 */
	public abstract Handle beginPreserveCamera(CameraController cameraController);
	
	
	/**
	 * Close camera.
	 * @param cameraController Camera controller.
	 */
	public abstract void closeCamera(CameraController cameraController);
	
    
    /**
     * Terminate preserving state of a camera.
     * @param handle The handle return from a previous call to beginPreserveCamera().
     */
    public abstract void endPreserveCamera(Handle handle);
	
	
	/**
	 * Open camera.
	 * @param cameraType Camera type.
	 * @param cameraReference Reference for camera.
	 * @param api Camera API.
	 * @param sessionType Capture session type.
	 * @return CameraOpenFailedReason.
	 */
	public abstract CameraOpenFailedReason openCamera(CameraType cameraType, Reference<CameraController> cameraReference, CameraAPI api, CaptureSessionType sessionType);
	
	
	/**
	 * Open camera.
	 * @param cameraType Camera type.
	 * @param cameraReference Reference for camera.
	 * @return CameraOpenFailedReason.
	 */
	public abstract CameraOpenFailedReason openCamera(CameraType cameraType, Reference<CameraController> cameraReference);
}
