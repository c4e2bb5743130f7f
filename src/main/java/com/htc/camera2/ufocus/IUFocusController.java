package com.htc.camera2.ufocus;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.ServiceCameraComponent;

abstract public class IUFocusController extends ServiceCameraComponent {

	/**
	 * Package-private, so it is usable only inside the ufocus package.
	 */
	enum DuoLensWarningType {
		READY,
		TOO_CLOSE,
		COVERED
	}
	
    /**
     * Defaults to UNAVAILABLE until the controller sets a capture state.
     */
    public static final PropertyKey<UFocusCaptureState> PROPERTY_CAPTURE_STATE =
            new PropertyKey<UFocusCaptureState>("CaptureState", UFocusCaptureState.class, IUFocusController.class, UFocusCaptureState.UNAVAILABLE);
    /**
     * Defaults to false, so UFocus reads as inactive until it is set.
     */
    public static final PropertyKey<Boolean> PROPERTY_IS_UFOCUS_ACTIVE =
            new PropertyKey<Boolean>("isUFocusActive", Boolean.class, IUFocusController.class, false);
    public static final PropertyKey<UFocusType> PROPERTY_UFOCUS_TYPE =
            new PropertyKey<UFocusType>("CaptureState", UFocusType.class, IUFocusController.class, 1, UFocusType.SingleLens);

    /**
     * baseLayoutId and contentLayoutId are accepted but not passed to the superclass.
     */
    protected IUFocusController(String name, boolean hasHandler, HTCCamera cameraActivity,
            boolean hasWorkerThread, int baseLayoutId, int contentLayoutId) {
        super(name, hasHandler, cameraActivity, hasWorkerThread);
    }
    protected IUFocusController(String name, boolean hasHandler, CameraThread cameraThread, boolean hasWorkerThread) {
        // Variant bound to a camera thread instead of the activity.
        super(name, hasHandler, cameraThread, hasWorkerThread);
    }
    
    //
	// Flags for use with enter and exit functions
	//

	/**
	 * The UFocus mode component should restore the preview state when controlling preview window.
	 */
	public static final int FLAG_PRESERVE_PREVIEW_STATE = 1;

	//
	// Abstract methods
	//

	/**
	* Finish the UFocus mode.
	*/
	public abstract void exit(int flags);

	/**
	* Start the UFocus mode.
	* @param flags Flags for enter UFocusMode, it may be 0.
	* @return True if success to enter target mode, else false.
	*/
	public abstract boolean enter(int flags);
	
}
