package com.htc.camera2.rotate;

/**
 * Helpers for rotation values.
 */
public final class RotationUtil {

    private RotationUtil() {
    }

    /**
     * Number of quarter turns (0..3) of a surface rotation value; 5 gives 1 and -1 gives 3.
     */
    public static int getQuadrant(int orientation) {
        return ((orientation % 4) + 4) % 4;
    }
}
