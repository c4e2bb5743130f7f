/*
 * Builds a feature table by layering Zoe, split-capture, slow-motion, flashlight and touch
 * exposure settings over the table MtkFeatureTableBuilder.create returns, then completes it.
 */
package com.htc.camera2.config;

final class E56FeatureTableBuilder extends MtkFeatureTableBuilder {

    E56FeatureTableBuilder() {
        super(0x21FE, 5020, 5021, 5022, 0x2244, 0x2246);
    }

    @SuppressWarnings("deprecation")
    @Override
    public FeatureTable create(final FeatureTable parent, final int platformId, final int distributionId) {
        // The superclass table is wrapped as parent, so its entries lie beneath the ones set here.
        final FeatureTable feat = new FeatureTable(super.create(parent, platformId, distributionId), platformId, distributionId);
        // Only the Zoe, simple Zoe and flashlight policy entries pass FeatureType.TRANSPARENT;
        // touch auto exposure is both supported and on by default here, unlike the Alpine and E36
        // tables, which default it to off.
        feat.set(FeatureTable.DISABLE_SPLITVIDEO_IN_SPLITCAPTUREMODE, true)
            .set(FeatureTable.ENABE_ZOE, true, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.ENABLE_SIMPLE_ZOE, true, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.NEW_FLASHLIGHT_USAGE_POLICY, false, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.ENABLE_NEW_SLOWMOTION, false)

            // for all e56
           .set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, true)
           .set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, true)

            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
        ;
        feat.complete();
        return feat;
    }
}
