package com.htc.camera2;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CameraController
{
    private FaceDetectionListener mFaceDetectionListener;
    private HtcCaptureResultCallback mHtcCaptureResultCallback;
    private HtcCallbackReceiver mHtcCallbackReceiver;

    private enum ControllerState {
        Ready, Suspended, Closed, Error
    }

    public enum ContiBurstSupportMode {
        Auto,
        Take
    }

    private static class PropPair {
        public CaptureRequest.Key key = null;
        public Object value = null;
        /**
         * Zero means no custom key ID, and the two-argument constructor leaves it at zero.
         */
        public int nCustomKeyID = 0;

        public PropPair(CaptureRequest.Key key, Object value) {
            this.key = key;
            this.value = value;
        }
        public PropPair(CaptureRequest.Key key, Object value, int nCustomKeyID) {
            this.key = key;
            this.value = value;
            this.nCustomKeyID = nCustomKeyID;
        }
    }

    public static class SettingInfo {

        /**
         * Every value stays zero until its setter runs. step is a float so a fractional step is
         * kept as is.
         */
        private int min_value = 0;
        private int max_value = 0;
        private float step = 0;
        private int default_value = 0;
        private int current_value = 0;

        public SettingInfo() {
        }

        public int getMin() {
            return min_value;
        }

        public int getMax() {
            return max_value;
        }

        public void setMin(int min) {
            min_value = min;
        }

        public void setMax(int max) {
            max_value = max;
        }

        public void setStep(float s) {
            step = s;
        }

        public void setDefault(int value) {
            default_value = value;
        }

        public void setCurrent(int value) {
            current_value = value;
        }

        public String toString() {
            String log = "min: " + min_value;
            log += ", max: " + max_value;
            log += ", step: " + step;
            log += ", default: " + default_value;
            log += ", current: " + current_value;

            return log;
        }
    }

    public enum cameraAPI2State {
        STATE_CREATING_CAPTURE_SESSION,
        STATE_CLOSED,
        STATE_OPENED,
        STATE_PREVIEW,
        STATE_PREVIEW_WAITING_FOR_FRAME_VALID_TO_CAPTURE,
        STATE_WAITING_FOR_3A_CONVERGENCE,
        STATE_WAIT_AF_START_FOCUSING,
        STATE_FOCUSING,
        STATE_WAITING_AEUNLOCK,
        STATE_WAITING_PRECAPTURE,
        STATE_WAITING_NON_PRECAPTURE,
        STATE_WAITING_AE_STATE_CHANGED,
        STATE_PHOTO_CAPTURING,
        STATE_ENABLE_AUTOHDR_TORCH,
        STATE_ENABLE_AUTOHDR_WAITTING_TORCH_TRIGGER_AF,
        STATE_ENABLE_AUTOHDR_WAITTING_TORCH_AF_CONVERGE,
        STATE_ENABLE_AUTOHDR_WAITTING_AE_CONVERGE,
        STATE_BURST_TAKING,
        STATE_BURST_STOPPING,
        STATE_ENABLE_BURST_TORCH,
    }

    public interface ErrorCallback {
        public void onError(int error, CameraController camera);
    }

    public interface FaceDetectionListener {
        public void onFaceDetection(Camera.Face[] faces, CameraController camera);
    }

    public interface AutoFocusCallback {
        public void onAutoFocus(boolean success, CameraController camera);
    }

    public interface PictureCallback {
        public void onPictureTaken(PictureInfo pictureInfo, CameraController camera);
    }

    public interface PictureRAWImageCallback {
        public void onPictureTakenRAWImage(Image img, CameraController camera);
    }

    public interface PreviewCallback {
        public void onPreviewFrame(byte[] data, CameraController camera);
    }

    public interface ShutterCallback {
        public void onShutter(boolean shutterTrigger);
    }

    public interface HtcCaptureResultCallback {
        public void onCaptureResult(CameraCharacteristics camerainfo, CaptureResult captureresult, CameraController camera);
    }

    public interface HtcCallbackReceiver{
        public void OnReceive(int msgType, int ext1, int ext2, CameraController camera);
    }

    public class AEXFrame {
        public long nTimeStamp = 0;
        public int nISO = 0;
        public long lExp = 0;

        public AEXFrame() {
            clean();
        }

        /**
         * Resets every field to its initializer value, so one instance can be reused instead of
         * reallocated.
         */
        public void clean() {
            nTimeStamp = 0;
            nISO = 0;
            lExp = 0;
        }
    }

    public interface AutoFocusMoveCallback {
        public void onAutoFocusMovingAPI2(boolean start, CameraController camera);
        public void onAutoFocusMoving(boolean start, CameraController camera);
        public void onAutoFocusFinishedAPI2(CameraController camera);
    }

    private class FaceDetectionListenerAdapter implements Camera.FaceDetectionListener {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            // Faces are dropped when no listener is set. The listener receives this controller in
            // place of the platform Camera.
            if (mFaceDetectionListener != null) {
                mFaceDetectionListener.onFaceDetection(faces, CameraController.this);
            }
        }
    }
    // Forwards HTC camera extension callbacks, received through a dynamic proxy, to the registered listeners
    private class HtcCallbackHandler implements InvocationHandler {
        private Object mProxy;
        private Object mInstance;
        final String WAPPERMETHOD              = "OnReceive";
        final String WRAPPERMETHOD_CAPTURERESULT   = "onCaptureResult";

        public HtcCallbackHandler() {
            // On MTK platforms neither the proxy nor the extension object is built, so getInstance
            // returns null there and callers must allow for it.
            if (DisplayDevice.isMTKPlatform() == false){
                // The proxy has to exist first because it is the argument passed to the extension
                // constructor.
                mProxy = getProxy();
                mInstance = createInstance(mProxy);
            }
        }

        public Object getInstance() {
            return mInstance;
        }

        public Object getProxy() {
            Object proxy = null;
            Class<?> proxyCallback;
            try {
                // Any failure here, such as the class not existing, is only printed and leaves the
                // returned proxy null.
                proxyCallback = Class.forName("android.hardware.Camera$HtcCallback");
                Class<?>[] interfaces = {proxyCallback};
                proxy = Proxy.newProxyInstance(proxyCallback.getClassLoader(), interfaces, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return proxy;
        }

        private Object createInstance(Object cb) {
            Object mHTCCameraExtension = null;
            Class<?> HTCCameraExtension;
            Class<?> HtcCallback;

            try {
                HTCCameraExtension = Class
                        .forName("android.hardware.HtcHDKCallback");
                HtcCallback = Class
                        .forName("android.hardware.Camera$HtcCallback");
                if (HTCCameraExtension != null) {
                    // The constructor is looked up by the callback interface type, which the proxy
                    // implements. Any reflective failure is printed and yields null.
                    Constructor<?> con = HTCCameraExtension
                            .getConstructor(HtcCallback);
                    mHTCCameraExtension = con.newInstance(cb);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mHTCCameraExtension;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            // Dispatch is by method name alone. Calls to any other method are ignored and return
            // null.
            if (WAPPERMETHOD.equals(method.getName())) {

                if (mHtcCallbackReceiver != null) {
                    // The first three arguments are cast to Integer. An argument of another type
                    // throws ClassCastException out of the proxied call.
                    mHtcCallbackReceiver.OnReceive((Integer) args[0], (Integer) args[1], (Integer) args[2], CameraController.this);
                }
            }else if (WRAPPERMETHOD_CAPTURERESULT.equals(method.getName())) {
                if (mHtcCaptureResultCallback != null) {
                    // Nothing is forwarded or logged when no capture result callback is
                    // registered.
                    mHtcCaptureResultCallback.onCaptureResult((CameraCharacteristics) args[0], (CaptureResult) args[1], CameraController.this);
                    LOG.V("CameraController", "HtcCallbackHandler args0:", args[0] ," args1:", args[1]);
                }
            }
            return null;
        }
    }

    public class HDRFrame {
        public long nTimeStamp = 0;
        public int nEV = 0;

        public HDRFrame() {
            clean();
        }

        /**
         * Resets every field to its initializer value, so one instance can be reused instead of
         * reallocated.
         */
        public void clean() {
            nTimeStamp = 0;
            nEV = 0;
        }
    }



}
