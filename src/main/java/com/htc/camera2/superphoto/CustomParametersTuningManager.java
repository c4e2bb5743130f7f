package com.htc.camera2.superphoto;

import com.htc.camera2.LOG;

/**
 * Class to manage tuning application parameters
 *
 */
public class CustomParametersTuningManager extends CustomParameters {

    /**
     * CustomParametersTuningManager static instance
     */
    private static volatile CustomParametersTuningManager mInstance = null;

    /**
     * mLockObject is used to guarantee mInstance is initialized only once
     */
    private static Object mLockObject = new Object();

    /**
     * Get instance of CustomParametersTuningManager
     * @return CustomParametersTuningManager instance
     */
    public static CustomParametersTuningManager getInstance() {
        // Checked again inside the lock so that two threads passing the first check together still
        // create only one instance.
        if (mInstance == null) {
            synchronized (mLockObject) {
                if (mInstance == null) {
                    mInstance = new CustomParametersTuningManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * CustomParametersTuningManager constructor
     */
    private CustomParametersTuningManager() {
        LOG.V(TAG,"CustomParametersTuningManager constructor");
    }

    @Override
    protected void initialize() {
        // 39 values: 4 globals, then 5 per frame for 7 frames (4 + 7×5 = 39). The frame flags 1..7
        // sit at indices 4, 9, ..., 34, and getTuningFrameParams does not copy them.
        mSuperPhotoTuningParameter = SuperPhotoTuningParameter.from(new int[] {
                5,                  // TotalNumOfFrames
                0,                  // DynamicRangeBoost : disable
                0,                  // LowInsensityBoost : disable
                1,                  // ContrastStretching(ToneMapping) : enable

                // frame 1
                1, 60, 2, 2, 3,     // frame flag, deGhosting, NoiseReduction, ColorFilter, sharpness

                // frame 2
                2, 60, 2, 2, 3,     // frame flag, deGhosting, NoiseReduction, ColorFilter, sharpness

                // frame 3
                3, 60, 2, 2, 3,     // frame flag, deGhosting, NoiseReduction, ColorFilter, sharpness

                // frame 4
                4, 60, 2, 2, 3,     // frame flag, deGhosting, NoiseReduction, ColorFilter, sharpness

                // frame 5
                5, 60, 2, 2, 3,     // frame flag, deGhosting, NoiseReduction, ColorFilter, sharpness

                // frame 6
                6, 60, 2, 2, 3,     // frame flag, deGhosting, NoiseReduction, ColorFilter, sharpness

                // frame 7
                7, 60, 2, 2, 3      // frame flag, deGhosting, NoiseReduction, ColorFilter, sharpness
        });
        // Instances built in tuning mode always mark frames for dumping.
        mSuperPhotoTuningParameter.isFrameDumped = true;
    }

    /**
     * Tuning values stay as set in initialize, and arrays passed in are ignored.
     */
    @Override
    public void setSuperPhotoTuningParameter(int[] params) {
        // do nothing
    }

    @Override
    public SuperPhotoTuningParameter getSuperPhotoTuningParameter() {
        return mSuperPhotoTuningParameter;
    }
}
