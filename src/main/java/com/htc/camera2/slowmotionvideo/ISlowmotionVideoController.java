/*
 * Abstract slow-motion controller that the capture mode looks up and drives through enter and
 * exit. It also carries two properties: an active flag and a slow-motion speed that defaults to
 * 4.0. The two-argument enter records the previous capture mode before delegating, so
 * implementations can read mPrevMode while entering.
 */
package com.htc.camera2.slowmotionvideo;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.BooleanProperty;
import com.htc.camera2.property.Property;

public abstract class ISlowmotionVideoController extends ServiceCameraComponent{

	public final BooleanProperty isSlowmotionVideoActive = new BooleanProperty("ISlowmotionVideoController.isSlowmotionVideoActive", 3, propertyOwnerKey, false);
	/**SlowMotionSpeed**/
	public final Property<Float> slowMotionSpeed = new Property<Float>("ISlowmotionVideoController.SlowMotionSpeed", 3, propertyOwnerKey, Float.valueOf(4.0f));
	
	/**
	 * Public handle to the inherited owner key, which SlowmotionVideoUI passes when it sets
	 * isSlowmotionVideoActive.
	 */
	public final Object mPropertyOwnerKey = propertyOwnerKey;
	
	protected CaptureMode mPrevMode;

	protected ISlowmotionVideoController(String tag, boolean autoInitialize,
			HTCCamera cameraActivity, boolean attachesToMainThread) {
		super(tag, autoInitialize, cameraActivity, attachesToMainThread);
	}

	protected ISlowmotionVideoController(String tag, boolean autoInitialize,
			CameraThread cameraThread, boolean attachesToMainThread) {
		super(tag, autoInitialize, cameraThread, attachesToMainThread);
	}

	public abstract void enter(int flags);
	
	public void enter(int flags, CaptureMode prevMode) {
		mPrevMode = prevMode;
		enter(flags);
	}
	
	public abstract void exit(int flags);
}
