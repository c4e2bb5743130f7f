package com.htc.camera2.superphoto;

public interface ISuperPhotoEngine {

    /**
     * Engine running mode selector
     */
    public static enum VDEngineMode {
        /**
         * The native side receives ordinal(), so reordering these constants changes the values
         * sent.
         */
        SUPER_RESOLUTION,
        PURE_MULTIFRAME_DENOISING
    }

    /**
     * Mirror flip mode
     */
    public static enum VDMirrorFlip {
        NO_FLIP,
        FLIP
    }
}
