/*
 * Abstract camera-thread component for the shopping scan mode, with three properties: whether the
 * mode is active, whether the scanning service is ready, and the current shopping type.
 * Implementations provide enter and exit and set these properties through mPropertyOwnerKey. The
 * three-argument enter records the previous capture mode and then calls the abstract two-argument
 * enter.
 */
package com.htc.camera2.shoppingcamera;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.BooleanProperty;
import com.htc.camera2.property.Property;

/**
 * Defines the interface for ShoppingCameraController.
 */
public abstract class IShoppingCameraController extends ServiceCameraComponent {
		
		/**
		 * Initial value of currentShoppingType, so the property reads Barcode until something sets
		 * it.
		 */
		public final static ShoppingType defaultType = ShoppingType.Barcode;
		
		private static ShoppingType[] supportedType = new ShoppingType[]{ShoppingType.Barcode};
		
		
	 	/**
	 	 * Defined the current Shopping type, ex: QRcode,etc  
	 	 * */
	 	public enum ShoppingType {
	 		Barcode,
	 		Photo,
	 	}
	 	
	 	public static final EventKey<EventArgs> EVENT_SHOPPING_PAGE_SHOWN = new EventKey<EventArgs>("ShoppingPageShown", EventArgs.class, IShoppingCameraController.class);
	 	
	 	//@formatter:off
	 	public final BooleanProperty isShoppingCameraActive = new BooleanProperty("IShoppingCameraController.isShoppingCameraActive", 3, this.propertyOwnerKey, false);
	 	public final BooleanProperty isShoppingSDKinitReady = new BooleanProperty("IShoppingCameraController.isShoppingSDKinitReady", 3, this.propertyOwnerKey, false);
	 	public final Property<ShoppingType> currentShoppingType = new Property<ShoppingType>("IShoppingCameraController.currentShoppingType", 3, this.propertyOwnerKey, IShoppingCameraController.defaultType);
	 	/**
	 	 * Public alias of the component's owner key; the setValue calls on the three properties
	 	 * below pass it.
	 	 */
	 	public final Object mPropertyOwnerKey = propertyOwnerKey;
	 	
	 	/**
	 	 * Stores prevMode first so that the implementation's enter can already read mPrevMode.
	 	 */
	 	public void enter(int flags,ShoppingType mType, CaptureMode prevMode){
	 			
	 		mPrevMode = prevMode;
	 		this.enter(flags,mType);
	 	}
	 	protected CaptureMode mPrevMode;
	 	
	 	public  abstract void enter(int flags,ShoppingType mType);
	 	 
	 	public abstract void exit(int flags);
	 	
	 	protected IShoppingCameraController(String name, boolean hasHandler, HTCCamera cameraActivity, boolean hasWorkerThread) {
	 		super(name, hasHandler, cameraActivity, hasWorkerThread);	 		
	 	}
	 	
	 	protected IShoppingCameraController(String name, boolean hasHandler, CameraThread cameraThd, boolean hasWorkerThread) {
	 		super(name, hasHandler, cameraThd, hasWorkerThread);	 		
	 	}
	 	//@formatter:on
}
