/*
 * Builds a feature table on the caller's parent that enables semi-persistent and pre-launch
 * options, Zoe and Camera API2 in pro mode, and sets touch exposure and backlight flags.
 */
package com.htc.camera2.config;

public final class E36FeatureTableBuilder extends MtkFeatureTableBuilder {

    E36FeatureTableBuilder() {
        super(0, 5010);
    }

    @SuppressWarnings("deprecation")
    @Override
    public FeatureTable create(final FeatureTable parent, final int platformId, final int distributionId) {
        // MtkFeatureTableBuilder.create is not called, so its entries are not layered in and only
        // parent lies beneath.
        final FeatureTable feat = new FeatureTable(parent, platformId, distributionId);
        // Touch auto exposure is marked supported but defaults to off.
        feat.set(FeatureTable.CAN_ENABLE_SEMI_PERSISTENT, true)
            .set(FeatureTable.CAN_ENABLE_INSTANT_LAUNCH_PRELAUNCH, true)
            .set(FeatureTable.ENABE_ZOE, true)
            .set(FeatureTable.ENABLE_CAMERA_API2_FOR_PRO_MODE, true)
            .set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, true)
            .set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, false)
            .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)

            .complete();
        return feat;
    }
}
