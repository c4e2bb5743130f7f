/*
 * On MTK platforms, connects the hidden camera smile-detection API to the camera thread. At
 * initialization it looks up Camera$SmileCallback and setSmileCallback by reflection, and only if
 * that lookup succeeds does it hook cameraOpenEvent. Each open then registers a dynamic proxy
 * whose onSmile raises mtkSmileCallbackEvent. Messages 10002 and 10012 carry a Boolean that starts
 * or stops detection through CameraController.
 */
package com.htc.camera2.component;

import android.hardware.Camera;
import android.os.Message;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.LOG;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * {@link MtkSmileCallbackController} represents the component for performing operation for Smile Detection events on MTK Platform.
 */
@SuppressWarnings("rawtypes")
final class MtkSmileCallbackController extends CameraThreadComponent {

    //Members
    private Class<?> m_camera;
    /**
     * Reflected callback interface; it stays null if the lookup fails, which keeps
     * setMtkSmileCallback from doing anything.
     */
    private Class<?> SmileCallback;
    private Method m_setSmileCallback;
    private Method m_startSmileDetection;
    private Method m_stopSmileDetection;
    
    
    /**
     * Initializes a new instance of {@link MtkSmileCallbackController}.
     */
    MtkSmileCallbackController(CameraThread cameraThread) {
        super("Mtk SmileCallback Controller", true, cameraThread);
    }
    
    @Override
    protected void deinitializeOverride() {
        super.deinitializeOverride();
    }

    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case 10002:
        case 10012: {
                // msg.obj must hold a Boolean, since it is cast and unboxed here; true starts
                // detection and false stops it.
                updateSmileDetectionStatus((Boolean) msg.obj);
            }
            break;
        default:
            super.handleMessage(msg);
            break;
        }
    }

    protected void initializeOverride() {
        super.initializeOverride();
        
        //MTK smile shot 
        if (DisplayDevice.isMTKPlatform()) {
            // The open handler is added only when every reflected class and method is found, so
            // the callback is never set with missing methods.
            if (getSmileCallbackMethods()) {
                final CameraThread cameraThread = getCameraThread();
                cameraThread.cameraOpenEvent.addHandler(new EventHandler<EventArgs>() {

                    public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e) {
                        LOG.V(TAG, "Setup Mtk Smile call-back");
                        // Runs on every camera open, because the callback belongs to the Camera
                        // instance and a newly opened camera does not have it.
                        setMtkSmileCallback();

                    }
                });
            }
        }
    }

    /**
     * set MTK smile shot call-back
     */
    private void setMtkSmileCallback() {
        if (SmileCallback != null) {
            // The proxy implements the reflected callback interface, so the camera can call it
            // without the interface existing at compile time; only a call named onSmile is
            // forwarded.
            final Object CallbackInstance = Proxy.newProxyInstance(
                    (SmileCallback).getClassLoader(), new Class[] { SmileCallback },
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args)
                                throws Throwable {
                            if (method.getName().equals("onSmile")) {
                                onSmile();
                                return 1;
                            }
                            return -1;
                        }
                    });

            CameraController cameraController = getCameraThread().getCameraController();
            if (cameraController != null) {
                Camera mCamera = cameraController.getCamera();
                // Needs both the reflected setter and an open camera; if either is missing, no
                // callback is registered and nothing is logged.
                if ((m_setSmileCallback != null) && (mCamera != null)) {
                    try {
                        m_setSmileCallback.invoke(mCamera, CallbackInstance);
                    } catch (IllegalAccessException | IllegalArgumentException
                            | InvocationTargetException e) {
                        LOG.E(TAG,"setMtkSmileCallback() failed",e);
                    }
                }
            }
        }
    }

    /**
     * MTK smile shot call-back function
     */
    private void onSmile() {
        LOG.V(TAG, "onSmile()");
        // Passes the smile on as mtkSmileCallbackEvent of the camera thread, with empty arguments.
        getCameraThread().mtkSmileCallbackEvent.raise(this, EventArgs.empty);
    }

    /**
     * Looks up the MTK smile call-back methods by reflection.
     */
    private boolean getSmileCallbackMethods() {
        LOG.V(TAG, "Reflect MTK smile capture start");
        try {
            // If the callback class or any of the three methods is absent, the failure is logged
            // and false is returned; fields set before the failing lookup keep their values.
            m_camera = Class.forName("android.hardware.Camera");
            SmileCallback = Class.forName("android.hardware.Camera$SmileCallback");
            m_setSmileCallback = m_camera.getMethod("setSmileCallback", SmileCallback);
            m_startSmileDetection = m_camera.getMethod("startSmileDetection");
            m_stopSmileDetection = m_camera.getMethod("stopSmileDetection");
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            LOG.E(TAG,"getSmileCallbackMethods() failed",e);
            return false;
        }
        LOG.V(TAG, "Reflect MTK smile capture end");
        return true;
    }

    /**
     * Update smile detection
     */
    private void updateSmileDetectionStatus(boolean enableSmileDetection) {
        // The platform is checked again here, so start and stop messages do nothing on other
        // platforms.
        if (DisplayDevice.isMTKPlatform()) {
            if (enableSmileDetection)
                startSmileDetection();
            else
                stopSmileDetection();
        }
    }

    /**
     * start smile detection
     */
    private void startSmileDetection() {
        LOG.V(TAG, "startMTKSmileDetection()");
        CameraController cameraController = getCameraThread().getCameraController();
        // Skipped when the camera thread has no controller.
        if (cameraController != null) {
            cameraController.startMTKSmileDetection();           
        }
    }

    /**
     * stop smile detection
     */
    private void stopSmileDetection() {
        LOG.V(TAG, "stopMTKSmileDetection()");
        CameraController cameraController = getCameraThread().getCameraController();
        if (cameraController != null) {
            cameraController.stopMTKSmileDetection();           
        }       
    }

}
