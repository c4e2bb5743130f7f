package com.htc.camera2.superphoto;

/**
 * Class to create CustomParameters
 *
 */
public class CustomParametersFactory {
    /**
     * Whether super photo is in tuning mode
     */
    public static boolean isTuningMode = false;

    /**
     * Create CustomParameters, depend on tuning mode or not
     * @return CustomParameters
     */
    public static CustomParameters create() {
        if (isTuningMode) {
            // Tuning mode hands out one shared instance, while the other branch builds a fresh
            // manager on every call.
            return CustomParametersTuningManager.getInstance();
        } else {
            return new CustomParametersManager();
        }
    }
}
