/*
 * Base component for the selfie panorama controller. It exposes observable active and capturing
 * flags, a capture-type property defaulting to wide, and a capture-failure event key, and leaves
 * entering and leaving the mode to subclasses. setSelfiePanoramaCaptureType changes the capture
 * type by writing it to settings and publishing it as a read-only property.
 */
package com.htc.camera2.selfiepanorama;

import android.util.Log;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.property.BooleanProperty;

public abstract class ISelfiePanoramaController extends ServiceCameraComponent{

    /**
     * The field initializers below run after super() and before this body, so both flags already
     * exist when their logging is enabled here.
     */
    protected ISelfiePanoramaController(String name, boolean handlerRequired, HTCCamera camera, boolean appInitRequired) {
        super(name, handlerRequired, camera, appInitRequired);
        isSelfiePanoramaCapturing.enableLogs(Log.INFO);
        isSelfiePanoramaActive.enableLogs(Log.INFO);
        enablePropertyLogs(PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE, 1);
    }

    /**
     * Same setup as the HTCCamera variant, for a component built on a camera thread.
     */
    protected ISelfiePanoramaController(String name, boolean handlerRequired, CameraThread cameraThread, boolean appInitRequired) {
        super(name, handlerRequired, cameraThread, appInitRequired);
        isSelfiePanoramaCapturing.enableLogs(Log.INFO);
        isSelfiePanoramaActive.enableLogs(Log.INFO);
        enablePropertyLogs(PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE, 1);
    }

    public final BooleanProperty isSelfiePanoramaActive = new BooleanProperty("ISelfiePanoramaController.isSelfiePanoramaActive", 3, propertyOwnerKey, false);

    public final Object mPropertyOwnerKey = propertyOwnerKey;

	/**
	 * Notify SelfiePanoramaController enter SelfiePanorama mode
	 *
	 * @param flags
	 *            Flags for the enter operation.
	 */
    public abstract void enter(int flags);

    /**
     * Notify SelfiePanoramaController exit SelfiePanorama mode
     *
     * @param flags
     *            Flags for the exit operation.
     */
    public abstract void exit(int flags);

    public final BooleanProperty isSelfiePanoramaCapturing = new BooleanProperty("ISelfiePanoramaController.isSelfiePanoramaCapturing", 3, propertyOwnerKey, false);


    /**
     * The default wide holds until setSelfiePanoramaCaptureType publishes another value.
     */
    public final static PropertyKey<SelfiePanoramaCaptureType> PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE           = new PropertyKey<>("SelfiePanoramaCaptureType", SelfiePanoramaCaptureType.class, ISelfiePanoramaController.class, SelfiePanoramaCaptureType.wide);
    public final static EventKey<SelfiePanoramaStatusEventArgs> EVENT_CAPTURE_FAILURE = new EventKey<>("CaptureFailure", SelfiePanoramaStatusEventArgs.class, ISelfiePanoramaController.class);

    public Event<EventArgs> selfiePanoramaShutterEvent;

    public SelfiePanoramaCaptureType MAX_TAKE_PICTURE_NUMBER;

    /**
     * Rejects null and any change while capturing, logging an error in both cases. When
     * SUPPORT_WIDEST_CAPTURE is false, it returns silently for both types. Otherwise the value is
     * stored in settings first and then published on the read-only property.
     */
    public void setSelfiePanoramaCaptureType(SelfiePanoramaCaptureType type) {
        if (type != SelfiePanoramaCaptureType.wide && type != SelfiePanoramaCaptureType.widest) {
            LOG.E(TAG, "Not support " + type + " for selfie panorama capturing");
            return;
        }
        if (isSelfiePanoramaCapturing.getValue()) {
            LOG.E(TAG, "Can not change selfie panorama capturing type during capturing.");
        } else {
            if (!SelfiePanoramaController.SUPPORT_WIDEST_CAPTURE) return;
            LOG.V(TAG, "setSelfiePanoramaCaptureType() - " + type);
            getSettings().setProperty(CameraSettings.PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE, type);
            setReadOnlyProperty(PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE, type);
        }
    }
}
