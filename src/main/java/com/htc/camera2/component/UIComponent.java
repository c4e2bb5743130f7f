package com.htc.camera2.component;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;

/**
 * Base implementation of UI components.
 */
public abstract class UIComponent extends CameraComponent {
	
	/**
	 * Initialize new UIComponent instance with camera thread as dependency thread.
	 * @param name Component name.
	 * @param hasHandler True to create and dispatch message by own handler.
	 * @param cameraActivity CameraActivity instance.
	 * @param baseLayoutId ID of base layout resource.
	 */
	protected UIComponent(String name, boolean hasHandler, HTCCamera cameraActivity, int baseLayoutId)
	{
		// Passes 0 as contentLayoutId.
		this(name, hasHandler, cameraActivity, baseLayoutId, 0);
	}
	
	/**
	 * Initialize new UIComponent instance with camera thread as dependency thread.
	 * @param name Component name.
	 * @param hasHandler True to create and dispatch message by own handler.
	 * @param cameraActivity CameraActivity instance.
	 * @param baseLayoutId ID of base layout resource.
	 * @param contentLayoutId ID of content layout resource.
	 */
	protected UIComponent(String name, boolean hasHandler, HTCCamera cameraActivity, int baseLayoutId, int contentLayoutId)
	{
		// The camera thread becomes the dependency thread for every UI component.
		super(name, hasHandler, cameraActivity, cameraActivity.getCameraThread(), baseLayoutId, contentLayoutId);
	}
	
	/**
	 * Final, so every UI component reports the activity's current mode and type rather than its
	 * own.
	 */
	@Override
	protected final CameraMode getCameraMode()
	{
		return this.getCameraActivity().cameraMode.getValue();
	}
	
	@Override
	protected final CameraType getCameraType()
	{
		return this.getCameraActivity().cameraType.getValue();
	}
}
