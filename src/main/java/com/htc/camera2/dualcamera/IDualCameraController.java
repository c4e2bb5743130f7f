package com.htc.camera2.dualcamera;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.SupportState;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.property.Property;

/**
 * Interface of dual-camera controller.
 */
public abstract class IDualCameraController extends ServiceCameraComponent {

	// Public interfaces
	/**
	 * Property key for dual camera support state.
	 */
	public static final PropertyKey<SupportState> PROPERTY_DUAL_CAPTURE_SUPPORT_STATE = new PropertyKey<>("DualCaptureSupportState", SupportState.class, IDualCameraController.class, SupportState.UNKNOWN);

	/**
	 * Property key for human joint support state.
	 */
	public static final PropertyKey<SupportState> PROPERTY_HUMAN_JOINT_SUPPORT_STATE = new PropertyKey<>("HumanJointSupportState", SupportState.class, IDualCameraController.class, SupportState.UNKNOWN);

	/**
	 * Property key for secondary preview texture.
	 */
	public static final PropertyKey<ExternalOESTexture> PROPERTY_SECONDARY_PREVIEW_TEXTURE = new PropertyKey<>("SecondaryPreviewTexture", ExternalOESTexture.class, IDualCameraController.class, 2, null);

	/**
	 * Property key of split percentage from top to bottom for split-screen capture.
	 */
	@Deprecated
	public static final PropertyKey<Float> PROPERTY_SPLIT_PRIMARY_RATIO				= new PropertyKey<Float>("SplitPrimaryRatio", Float.class, IDualCameraController.class, Float.valueOf(0.5f));
	/**
	 * Property key of split percentage from top to bottom for split-screen capture.
	 */
	public static final PropertyKey<Float> PROPERTY_SPLIT_PRIMARY_RATIO_TOP = new PropertyKey<Float>("SplitPrimaryRatioTop", Float.class, IDualCameraController.class, Float.valueOf(0.5f));
	/**
	 * Property key of split percentage from bottom to top for split-screen capture.
	 */
	public static final PropertyKey<Float> PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM = new PropertyKey<Float>("SplitPrimaryRatioBottom", Float.class, IDualCameraController.class, Float.valueOf(0.5f));

	/**
	 * Enumeration of capture styles supported by controller.
	 */
	public enum CaptureStyle
	{
		/**
		 * DualCaptureMode sets Normal on every enter, including when it comes from another
		 * dual-camera mode.
		 */
		Normal,
		HalfSplit,
		HumanJoint,
	}


	//
	// Public interfaces
	//
	/**
	 * Current camera controller.
	 */
	public Property<CameraController> cameraController;
	/**
	 * Main camera type.
	 */
	public Property<CameraType> cameraType;
	/**
	 * Current capture style.
	 */
	public Property<CaptureStyle> captureStyle;
	/**
	 * Whether dual-camera mode is enabled or not.
	 */
	public Property<Boolean> isDualCameraEnabled;


	//
	// Public Methods
	//
	/**
	 * Enter dual-camera mode.
	 * @param flags Entering flags. 
	 */
	public abstract void enter(int flags);
	/**
	 * Exit dual-camera mode.
	 * @param flags Exiting flags. 
	 */
	public abstract void exit(int flags);
	
	/**
	 * Change to the capture style.
	 * @param captureStyle CaptureStyle
	 * @return Whether the capture style change successfully or not.
	 */
	public abstract boolean setCaptureStyle(CaptureStyle captureStyle);
	
	
	//
	// Constructor
	//
	protected IDualCameraController()
	{
		// All base-constructor arguments are null or false. Nothing here assigns the public
		// Property fields, so they stay null until a subclass or caller sets them.
		super((String) null, false, (HTCCamera) null, false);
	}
}
