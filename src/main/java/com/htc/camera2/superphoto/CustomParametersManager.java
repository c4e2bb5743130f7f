/*
 * Keeps the non-tuning super photo parameters: initialize, called from the base constructor,
 * builds an all-zero 39-value set, and the setter replaces the values only when it gets an array
 * of exactly 39.
 */
package com.htc.camera2.superphoto;

import com.htc.camera2.LOG;

/**
 * Class to manage application parameters
 *
 */
public class CustomParametersManager extends CustomParameters {
    /**
     * CustomParametersManager constructor
     */
    public CustomParametersManager() {
        LOG.V(TAG,"CustomParametersManager constructor");
    }

    @Override
    protected void initialize() {
        // 39 = total parameter count
        mSuperPhotoTuningParameter = SuperPhotoTuningParameter.from(new int[39]);
    }

    @Override
    public void setSuperPhotoTuningParameter(int[] params) {
        // A wrong length is logged and ignored, which keeps the old values rather than letting
        // setTuningParameter throw.
        if (params.length != 39) {
            LOG.E(TAG, String.format("setSuperPhotoTuningParameter - params count (%d) mismatch!", params.length));
        } else {
            mSuperPhotoTuningParameter.setTuningParameter(params);
        }
    }

    @Override
    public SuperPhotoTuningParameter getSuperPhotoTuningParameter() {
        return mSuperPhotoTuningParameter;
    }
}
