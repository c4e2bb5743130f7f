/*
 * Builds a feature table on the caller's parent with split-capture duration, Zoe and other camera
 * flags, then completes it.
 */
package com.htc.camera2.config;

import com.htc.camera2.Duration;

final class B2FeatureTableBuilder extends HighEndFeatureTableBuilder {

    B2FeatureTableBuilder() {
        super(0x3462, 2100, 2102);
    }

    @SuppressWarnings("deprecation")
    @Override
    public FeatureTable create(final FeatureTable parent, final int platformId, final int distributionId) {
        // Uses parent directly, so HighEndFeatureTableBuilder.create is never called and only the
        // caller's parent lies beneath these entries.
        final FeatureTable feat = new FeatureTable(parent, platformId, distributionId);
        // Only the first two entries pass FeatureType.TRANSPARENT.
        feat.set(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE, Duration.INFINITE, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.ENABE_ZOE, true, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false);
        // complete() runs after the whole chain, before the table is returned.
        feat.complete();
        return feat;
    }
}
