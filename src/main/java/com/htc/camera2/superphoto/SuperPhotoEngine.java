/*
 * Drives one native multi-frame super photo object through a handle, and tags its log lines with
 * the identity given to the constructor. initializeEx configures the cores and the engine mode and
 * starts a profiling timer, feedImageFrame adds YUV frames, and addOutputBuffer registers a buffer
 * whose size getOutputSize computes. processPhase1 and processPhase2 then run with values held on
 * the Java side: the sharpness settings, face data, mirror mode and rotation. Native errors throw
 * RuntimeException, and deinitialize frees the handle and checks the timer.
 */
package com.htc.camera2.superphoto;

import android.media.Image;

import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.debug.Profiler;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SuperPhotoEngine implements ISuperPhotoEngine {

	/**
	 * Twelve values assigned by reference in the constructor, so every engine passes this same
	 * array to processPhase1.
	 */
	private static final float[] DEFAULT_SHARPNESS_WEIGHT = {0.5f, 0.5f, 0.5f, 0.5f,
			1.0f, 1.5f, 1.5f, 1.0f,
			0.5f, 0.5f, 0.5f, 0.5f};

    private String TAG = SuperPhotoEngine.class.getSimpleName();
	private long mNative = 0;
	private long mIdentity = 0;
    private volatile Handle mEngineRunProfTimer;
    private float[] mSharpnessWeight;
    private float mSharpnessThreshold;
    private float mFaceWeight;
    /**
     * Flat array of four ints per face; null means no faces and a face count of 0.
     */
    private int[] mFaceCoordinates;
    private VDMirrorFlip mMirrorFlipMode;
    private int mRotation;

    private static native long createNativeObject();

    private static native void deleteNativeObject(long mNative);

    private static native int initializeWithSpecificCores(VDSuperPhotoInitializeParams mNative, int numberOfCores, int activeCpuMask, int engineMode, long mNativeObj);

	private static native int addMultiplaneYUV420Frame(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int ysptch, int yrpth, int usptch, int urpth, int vsptch, int vrpth, long mNative);

	private static native int processPhase1(int mfdlevel, float[] sswu, float sswt, int[] faceCoordinates, int numFaces, float faceWeight, long mNative);

	private static native int processPhase2(VDSuperPhotoRuntimeParams p, int mirrorFlip, int roatationDegree, long mNative);

	private static native void release(long mNative);

	private static native int addOutputBuffer(ByteBuffer buffer, long mNative);

    private static native int getOuputWidth(long mNative);

    private static native int getOuputHeight(long mNative);

    private static native String getVersion(long mNative);

	static {
		System.loadLibrary("superphoto");
	}

	public SuperPhotoEngine(long inIdentity) {
		mIdentity = inIdentity;
		// The identity only changes the log tag; for example, identity 3 gives the tag
		// SuperPhotoEngine_3.
		TAG = String.format("%s_%s",TAG,mIdentity);
		LOG.V(TAG, "SuperPhotoEngine()" + " " + "- start");
		mNative = createNativeObject();
		if (mNative == 0) {
			LOG.E(TAG, "SuperPhotoEngine()" + " " + "- mNative == 0");
			throw new RuntimeException("createNativeObject failed");
		}

        // No method here changes the sharpness weights, the threshold or the face weight after
        // this point, so processPhase1 always receives these values; faces, mirror mode and
        // rotation start empty, NO_FLIP and 0.
        mSharpnessWeight = DEFAULT_SHARPNESS_WEIGHT;
        mSharpnessThreshold = 0.5f;
        mFaceWeight = 0.0f;
        mFaceCoordinates = null;
        mMirrorFlipMode = VDMirrorFlip.NO_FLIP;
        mRotation = 0;
		LOG.V(TAG, "SuperPhotoEngine()" + " " + "- end");
	}

	public int initializeEx(VDSuperPhotoInitializeParams p, InitializeExtraParams ep) {
		LOG.V(TAG, "initializeEx()" + " " + "- start");
        LOG.W(TAG, p.toString());
        LOG.W(TAG, ep.toString());
        // This timer is checked again in deinitialize, so the profile spans initialization through
        // release.
        mEngineRunProfTimer = Profiler.startTimer("SuperPhotoEngine.Run.Start");
        // The engine mode is sent as its ordinal, SUPER_RESOLUTION 0 and PURE_MULTIFRAME_DENOISING
        // 1, so reordering the enum changes what native code receives.
        int ret = initializeWithSpecificCores(p, ep.numberOfCores, ep.activeCpuMask, ep.engineMode.ordinal(), mNative);
        if (ret != 0) {
            throw new RuntimeException(String.format("%s: initializeWithSpecificCores failed, error: %d", TAG, ret));
        }
        LOG.V(TAG, "initializeEx()" + " " + "- end");
		return ret;
	}

	public int feedImageFrame(Image input) {
        int ret;
		LOG.V(TAG, "feedImageFrame()" + " " + "- start");

		// A null image is not treated as an error: it returns 1 without throwing, unlike a native
		// failure.
		if (input == null) {
			LOG.V(TAG, "feedImageFrame()" + " " + "- Image data is null");
            ret = 1;
		} else {
            // Planes 0, 1 and 2 of a YUV 420 image are Y, U and V; each plane's buffer is passed
            // with its pixel and row stride, which give the spacing of the samples in that buffer.
            Image.Plane Y = input.getPlanes()[0];
            Image.Plane U = input.getPlanes()[1];
            Image.Plane V = input.getPlanes()[2];
            LOG.V(TAG, "feedImageFrame()" + " - addMultiplaneYUV420Frame+");
			ret = addMultiplaneYUV420Frame(Y.getBuffer(), U.getBuffer(), V.getBuffer(),
					Y.getPixelStride(), Y.getRowStride(),
					U.getPixelStride(), U.getRowStride(),
					V.getPixelStride(), V.getRowStride(), mNative);
            LOG.V(TAG, "feedImageFrame()" + " - addMultiplaneYUV420Frame-");
			if (ret != 0) {
                throw new RuntimeException(String.format("%s: addMultiplaneYUV420Frame failed, error: %d", TAG, ret));
			}
            LOG.V(TAG, "feedImageFrame()" + " " + "- end");
		}
        return ret;
	}

	public int getOutputSize() {
		int width = getOuputWidth(mNative);
		LOG.V(TAG, "getOuputWidth(): " + width);

		int height = getOuputHeight(mNative);
		LOG.V(TAG, "getOuputHeight(): " + height);

		// A 4:2:0 frame has a full-size luma plane and two quarter-size chroma planes, so the byte
		// count is width*height*3/2; for example, 4000x3000 gives 18,000,000.
		return width * height * 3 / 2;
	}

	public int addOutputBuffer(ByteBuffer outBuffer) {
        LOG.V(TAG, "addOutputBuffer()");
		// The native result is returned unchecked, unlike the other native steps, which throw.
		return addOutputBuffer(outBuffer, mNative);
	}

    public void setParamFaceCoordinates(int[] faceCoordinates) {
        // A null array or a length that is not a multiple of 4 is logged and ignored, and any
        // earlier coordinates stay. For example, 8 values are kept as two faces and 6 are
        // rejected. A valid array is kept by reference.
        if (faceCoordinates == null) {
            LOG.E(TAG, "setParamFaceCoordinates()" + " " + "- parameter is null");
        } else if (faceCoordinates.length % 4 != 0) {
            LOG.E(TAG, "setParamFaceCoordinates()" + " " + "- parameter length is invalid. coordinates.length: " + faceCoordinates.length);
        } else {
            mFaceCoordinates = faceCoordinates;
        }
    }

    public void setParamMirrorFlip(VDMirrorFlip mirrorFlip) {
        mMirrorFlipMode = mirrorFlip;
    }

    public void setParamRotation(int rotation) {
        mRotation = rotation;
    }

    public int processPhase1(int dghLevel) {
        LOG.V(TAG, "processPhase1()" + " " + "- start");
        // For example, 12 coordinates give a faceCount of 3.
        int faceCount = 0;
        if (mFaceCoordinates != null) {
            // four coordinates per face
            faceCount = mFaceCoordinates.length / 4;
        }

        LOG.W(TAG, "processPhase1()" + " " + "- deghostingStrength: " + dghLevel);
        LOG.W(TAG, "processPhase1()" + " " + "- mSharpnessWeight: " + Arrays.toString(mSharpnessWeight));
        LOG.W(TAG, "processPhase1()" + " " + "- mSharpnessThreshold: " + mSharpnessThreshold);
        LOG.W(TAG, "processPhase1()" + " " + "- mFaceCoordinates: " + Arrays.toString(mFaceCoordinates));
        LOG.W(TAG, "processPhase1()" + " " + "- faceCount: " + faceCount);
        LOG.W(TAG, "processPhase1()" + " " + "- mFaceWeight: " + mFaceWeight);
        LOG.W(TAG, "processPhase1()" + " - processPhase1+");
        int usedFrame = processPhase1(dghLevel, mSharpnessWeight, mSharpnessThreshold, mFaceCoordinates, faceCount, mFaceWeight, mNative);
        LOG.W(TAG, "processPhase1()" + " - processPhase1-");
        // The native call returns the number of frames it used, so 0 or less counts as failure.
        if (usedFrame <= 0) {
            throw new RuntimeException(String.format("%s: processPhase1 failed. usedFrame: %d", TAG, usedFrame));
        }
        LOG.W(TAG, "processPhase1()" + " - " + usedFrame + " frames used");
        LOG.V(TAG, "processPhase1()" + " " + "- end");
        return usedFrame;
    }

	public int processPhase2(VDSuperPhotoRuntimeParams p) {
        LOG.V(TAG, "processPhase2()" + " " + "- start");
        LOG.W(TAG, p.toString());
        LOG.W(TAG, "processPhase2()" + " - mirrorFlip: " + mMirrorFlipMode.ordinal());
        LOG.W(TAG, "processPhase2()" + " - rotation: " + mRotation);
        LOG.W(TAG, "processPhase2()" + " - processPhase2+");
        // Mirror mode is sent as its ordinal (NO_FLIP 0, FLIP 1), and the rotation is sent as set,
        // without any range check.
        int ret = processPhase2(p, mMirrorFlipMode.ordinal(), mRotation, mNative);
        LOG.W(TAG, "processPhase2()" + " - processPhase2-");
        if (ret != 0) {
            throw new RuntimeException(String.format("%s: processPhase2 failed. error: %d", TAG, ret));
        }
        LOG.V(TAG, "processPhase2()" + " " + "- end");
		return ret;
	}

	public int deinitialize() {
		LOG.V(TAG, "deinitialize()");
		// Zeroing the handle makes a repeated call log an error instead of releasing the object
		// twice.
		if (mNative != 0) {
			release(mNative);
			deleteNativeObject(mNative);
			mNative = 0;
		} else {
			LOG.E(TAG, "mNative == 0");
		}
        Profiler.checkInterval(mEngineRunProfTimer, "SuperPhotoEngine.Run.End");
		// Returns 0 on both branches, even when the handle was already freed.
		return 0;
	}

	/**
	 * These native queries pass mNative as it is, and after deinitialize it is 0.
	 */
	public String getVersion() {
		return getVersion(mNative);
	}

    /**
     * Same native queries as getOutputSize, returned separately and without logging.
     */
    public final int getOutputWidth()
    {
        return getOuputWidth(mNative);
    }

    public final int getOutputHeight()
    {
        return getOuputHeight(mNative);
    }
}
