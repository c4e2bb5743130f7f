/*
 * Abstract base for hyperlapse video components: it owns the isHyperlapseVideoActive property and
 * declares enter and exit. The two-argument enter stores the previous capture mode in mPrevMode
 * before it calls the subclass's enter(flags).
 */
package com.htc.camera2.hyperlapsevideo;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.BooleanProperty;

public abstract class IHyperlapseVideoController extends ServiceCameraComponent {

    // Fields.
    public final BooleanProperty isHyperlapseVideoActive = new BooleanProperty("IHyperlapseVideoController.isHyperlapseVideoActive", 3, propertyOwnerKey, false);
    /**
     * Public alias of the owner key; HyperlapseVideoUI passes it when setting
     * isHyperlapseVideoActive.
     */
    public final  Object mPropertyOwnerKey = propertyOwnerKey;
    protected CaptureMode mPrevMode;

    // Initialize IHyperlapseVideoController instance.
    protected IHyperlapseVideoController(String name, boolean hasHandler, HTCCamera cameraActivity, boolean hasWorkerThread){
        super(name, hasHandler, cameraActivity, hasWorkerThread);
    }
    
    // Initialize IHyperlapseVideoController instance.
    protected IHyperlapseVideoController(String name, boolean hasHandler, CameraThread cameraThread, boolean hasWorkerThread){
        super(name, hasHandler, cameraThread, hasWorkerThread);
    }

    // Enter to IHyperlapseVideoController.
    public abstract void enter(int flags);
    

    // Exit from IHyperlapseVideoController.
    public abstract void exit(int flags);
    
        // Enter to IHyperlapseVideoController
    public void enter(int flags, CaptureMode prevMode) {
        // Stored before delegating, so enter(flags) already sees the new previous mode.
        mPrevMode = prevMode;
        this.enter(flags);
    }
}
