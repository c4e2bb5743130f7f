package com.htc.camera2.superphoto;

/**
 * Parent class for all parameters management
 *
 */
public abstract class CustomParameters {
    /**
     * TAG for log
     */
    protected String TAG = this.getClass().getSimpleName();

    /**
     * Super photo parameter holder
     */
    protected SuperPhotoTuningParameter mSuperPhotoTuningParameter;

    /**
     * CustomParameters constructor
     */
    public CustomParameters() {
        // initialize runs here, before any subclass field initializer or constructor body.
        // Subclass fields read inside initialize still hold their default values.
        initialize();
    }

    /**
     * Initialize values
     */
    abstract protected void initialize();

    /**
     * Set SuperPhotoTuningParameter
     * @param params Array of parameters
     */
    public abstract void setSuperPhotoTuningParameter(int[] params);

    /**
     * Get SuperPhotoTuningParameter
     * @return SuperPhotoTuningParameter
     */
    public abstract SuperPhotoTuningParameter getSuperPhotoTuningParameter();
}
