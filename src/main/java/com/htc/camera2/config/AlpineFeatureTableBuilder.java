/*
 * Builds a feature table by layering a fixed set of flag overrides onto the table
 * MtkFeatureTableBuilder.create returns, then completes and returns it.
 */
package com.htc.camera2.config;

@SuppressWarnings("deprecation")
public class AlpineFeatureTableBuilder extends MtkFeatureTableBuilder {

    AlpineFeatureTableBuilder() {
        super(0, 1701);
    }

    @Override
    public FeatureTable create(final FeatureTable parent, final int platformId, final int distributionId) {
        // Wrapping the superclass result as parent keeps its entries beneath the ones set below.
        final FeatureTable feat = new FeatureTable(super.create(parent, platformId, distributionId), platformId, distributionId);
        // Settings are applied in chain order and complete() runs last, after every set call.
        feat.set(FeatureTable.CAN_ENABLE_SEMI_PERSISTENT, true)
            .set(FeatureTable.CAN_ENABLE_INSTANT_LAUNCH_PRELAUNCH, true)
            .set(FeatureTable.ENABE_ZOE, true)
            .set(FeatureTable.ENABLE_CAMERA_API2_FOR_PRO_MODE, true)
            .set(FeatureTable.USE_720P_AS_FRONT_CAM_PREVIEW, true)

            .set(FeatureTable.IS_FRONT_CAM_LIVE_MAKE_UP_DEFAULT_ON, false)

            .set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, true)
            .set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, false)

            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)

            .complete();
        return feat;
    }
}
