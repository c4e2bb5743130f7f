package com.htc.camera2.superphoto;

import android.hardware.camera2.CaptureResult;

/**
 * SuperPhoto parameter holder.
 */
public class SuperPhotoTuningParameter implements Cloneable {

    /**
     * Holds the caller's array itself, not a copy. Later edits to it change getTuningFrameParams
     * results but not the four global fields, which are read once.
     */
    private int[] mParameterValues;

    /**
     *  Parameter: use which frames
     */
    public int totalFrames;

    /**
     *  Parameter: boost dynamic range
     */
    public int dynamicRangeBoost;

    /**
     *  Parameter: dark area image boosting for intensity
     */
    public int lowIntensityBoost;

    /**
     *  Parameter: enable contrast stretching(Tone mapping)
     */
    public int contrastStretching;

    /**
     * Parameter: whether to dump frame data
     */
    public boolean isFrameDumped;

    /**
     *  Parameter: face coordinates
     */
    private int[] mFaceCoordinates;

    /**
     * private SuperPhotoTuningParameter constructor
     */
    private SuperPhotoTuningParameter() {
        // The same defaults the array constructor falls back to: five frames, all boosts off.
        totalFrames = 5;
        dynamicRangeBoost = 0;
        lowIntensityBoost = 0;
        contrastStretching = 0;
    }

    /**
     * SuperPhotoTuningParameter constructor
     * @param params Array of parameters
     */
    private SuperPhotoTuningParameter(int[] params) {
        // A zero first element falls back to 5 frames, while any other value, including a negative
        // one, is kept as given.
        setTuningParameter(params);

        // set default value
        if(totalFrames == 0) {
            totalFrames = 5;
        }
    }

    /**
     * Get SuperPhotoTuningParameter
     * @param params Array of parameters
     * @return SuperPhotoTuningParameter
     * @throws IllegalArgumentException
     */
    public static SuperPhotoTuningParameter from(int[] params) throws IllegalArgumentException {
        // Rejects null here with a clear message, since setTuningParameter reads params.length
        // first.
        if (params == null) {
            throw new IllegalArgumentException("Null parameter.");
        }

        return new SuperPhotoTuningParameter(params);
    }

    /**
     * Set tuning parameter
     * @param params Array of parameters (4 global values followed by 5 values for each of 7 frames)
     * @throws IllegalArgumentException
     */
    public void setTuningParameter(int[] params) throws IllegalArgumentException {
        // Layout: indices 0..3 are totalFrames, dynamicRangeBoost, lowIntensityBoost and
        // contrastStretching, followed by 7 blocks of 5 starting at index 4.
        if (params.length != 39) {
            throw new IllegalArgumentException(String.format("Invalid parameter count (%d).", params.length));
        }

        mParameterValues = params;
        totalFrames = mParameterValues[0];
        dynamicRangeBoost = mParameterValues[1];
        lowIntensityBoost = mParameterValues[2];
        contrastStretching = mParameterValues[3];
    }

    /**
     * Get parameter of frame
     *
     * @param frameCount 1~7
     * @return Parameters of the frame
     */
    public SuperPhotoTuningFrameParams getTuningFrameParams(int frameCount) {

        // Frame numbers are 1-based, so 0 is rejected.
        if (frameCount < 1 || frameCount > 7) {
            throw new IllegalArgumentException(String.format("Invalid parameter: frameCount = %d", frameCount));
        }

        // Block start: frame 1 gives 4, frame 3 gives 14, frame 7 gives 34. Block offset 0 is the
        // frame flag and is skipped, so frame 7 reads up to index 38, the last one.
        int tuningIndex = 4
                + ((frameCount - 1) * 5);

        SuperPhotoTuningFrameParams frameParams = new SuperPhotoTuningFrameParams();
        frameParams.deGhosting = mParameterValues[tuningIndex + 1];
        frameParams.noiseReduction = mParameterValues[tuningIndex + 2];
        frameParams.colorFilterStrength = mParameterValues[tuningIndex + 3];
        frameParams.sharpness = mParameterValues[tuningIndex + 4];
        return frameParams;
    }

    /**
     * Class for super photo frame parameter
     *
     */
    public class SuperPhotoTuningFrameParams {

        /**
         * Deghosting parameter
         */
        public int deGhosting;

        /**
         * Noise reduction parameter
         */
        public int noiseReduction;

        /**
         * Color filter strength parameter
         */
        public int colorFilterStrength;

        /**
         * Sharpening parameter
         */
        public int sharpness;
    }

    /**
     * Total capture result
     */
    private CaptureResult mTotalCaptureResult;

    /**
     * Set total capture result
     * @param totalCaptureResult
     */
    public void setTotalCaptureResult(CaptureResult totalCaptureResult) {
        mTotalCaptureResult = totalCaptureResult;
    }

    /**
     * Get total capture result
     * @return Capture result
     */
    public CaptureResult getTotalCaptureResult() {
        return mTotalCaptureResult;
    }

    /**
     * Flag to indicate whether flash is required
     */
    private boolean mIsFlashRequired;

    /**
     * Set whether flash is required
     * @param isFlashRequired Whether flash is required
     */
    public void setFlashRequired(boolean isFlashRequired) {
        mIsFlashRequired = isFlashRequired;
    }

    /**
     * Get whether flash is required
     * @return Whether flash is required
     */
    public boolean getFlashRequired() {
        return mIsFlashRequired;
    }

    /**
     * Set face coordinates
     * @param faceCoordinates Face coordinates array
     */
    public void setFaceCoordinates(int[] faceCoordinates) {
        // Stored by reference, and null is accepted.
        mFaceCoordinates = faceCoordinates;
    }

    /**
     * Get face coordinates
     * @return Face coordinates array
     */
    public int[] getFaceCoordinates() {
        return mFaceCoordinates;
    }

    /**
     * Clone SuperPhotoTuningParameter
     * @return SuperPhotoTuningParameter
     */
    @Override
    public SuperPhotoTuningParameter clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares mParameterValues, the face coordinates and the capture
        // result with the original.
        return (SuperPhotoTuningParameter) super.clone();
    }
}
