/*
 * Wraps one native face-beautify object: the constructor creates it, initialize prepares it and
 * starts a profiling timer, process runs an image buffer through it, and deinitialize frees it and
 * checks the timer. Native failures throw RuntimeException, while bad arguments to process return
 * -1.
 */
package com.htc.camera2.superphoto;

import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.debug.Profiler;

import java.nio.ByteBuffer;

public class FaceBeautyEngine {
    private String TAG = FaceBeautyEngine.class.getSimpleName();

    /**
     * Native object handle; 0 means creation failed or deinitialize has already freed it.
     */
    private long mNative = 0;
    /**
     * Volatile, so the timer set in initialize is visible to deinitialize on any thread.
     */
    private volatile Handle mEngineRunProfTimer;

    private static native long createNativeObject();

    private static native void deleteNativeObject(long mNative);

    private static native int init(long mNative);

    private static native int processImage(ByteBuffer buffer, int width, int height, int strength, int degree, long mNative);

    private static native void deinit(long mNative);

    static {
        System.loadLibrary("facebeauty");
    }

    public FaceBeautyEngine() {
        LOG.V(TAG, "FaceBeautyEngine()" + " " + "- start");
        mNative = createNativeObject();
        // A 0 handle means native creation failed, so the constructor throws rather than return an
        // unusable engine.
        if (mNative == 0) {
            LOG.E(TAG, "mNative == 0, error");
            throw new RuntimeException("createNativeObject failed");
        }
        LOG.V(TAG, "SuperPhotoEngine()" + " " + "- end");
    }

    public int initialize() {
        int ret;
        LOG.V(TAG, "initialize()" + " " + "- start");
        mEngineRunProfTimer = Profiler.startTimer("FaceBeautyEngine.Run.Start");
        ret = init(mNative);
        if (ret != 0) {
            throw new RuntimeException(String.format("%s: initialize failed, error: %d", TAG, ret));
        }
        LOG.V(TAG, "initialize()" + " " + "- end");
        return ret;
    }

    public int process(ByteBuffer buffer, int width, int height, int strength, int degree) {
        int ret;
        LOG.V(TAG, "process()" + " " + "- start");


        // A null buffer or a negative size returns -1 without calling native code; a zero width or
        // height still passes.
        if (buffer == null) {
            LOG.E(TAG, "process()" + " " + "- Image buffer is null");
            ret = -1;
        } else if (width < 0 || height < 0) {
            LOG.E(TAG, String.format("process() - Image width or height is invalid. width: %d, height: %d", width, height));
            ret = -1;
        } else {
            LOG.V(TAG, "process()" + " " + "- width: " + width);
            LOG.V(TAG, "process()" + " " + "- height: " + height);
            LOG.V(TAG, "process()" + " " + "- beautyStrength: " + strength);
            LOG.V(TAG, "process()" + " " + "- orientation: " + degree);

            // Only a nonzero native result throws, so on success ret is 0.
            ret = processImage(buffer, width, height, strength, degree, mNative);
            if (ret != 0) {
                throw new RuntimeException(String.format("%s: processImage failed, error: %d", TAG, ret));
            }
            LOG.V(TAG, "process()" + " " + "- end");
        }
        return ret;
    }

    public void deinitialize() {
        LOG.V(TAG, "deinitialize()");
        // Zeroing the handle makes a repeated call log an error instead of freeing the object
        // twice.
        if (mNative != 0) {
            deinit(mNative);
            deleteNativeObject(mNative);
            mNative = 0;
        } else {
            LOG.E(TAG, "mNative == 0");
        }
        // Runs on both branches; the timer is null if initialize never ran.
        Profiler.checkInterval(mEngineRunProfTimer, "FaceBeautyEngine.Run.End");
    }
}
