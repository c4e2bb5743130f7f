/*
 * Builds a feature table by layering UFocus, human joint, action screen, dual-camera ZSL and
 * split-capture duration settings over the table HighEndFeatureTableBuilder.create returns, then
 * completes it.
 */
package com.htc.camera2.config;

import com.htc.camera2.Duration;

final class EyeFeatureTableBuilder extends HighEndFeatureTableBuilder {

    EyeFeatureTableBuilder() {
        super(0, 5202, 5204, 5200);
    }

    @SuppressWarnings("deprecation")
    @Override
    public FeatureTable create(final FeatureTable parent, final int platformId, final int distributionId) {
        // Wrapping the superclass result keeps its entries under these settings.
        final FeatureTable feat = new FeatureTable(super.create(parent, platformId, distributionId), platformId, distributionId);
        // Split-capture recording duration is set to Duration.INFINITE without a feature type,
        // unlike B2, which marks it TRANSPARENT.
        feat.set(FeatureTable.CAN_ENABLE_UFOCUS, false)
            .set(FeatureTable.CAN_ENABLE_HUMAN_JOINT, true)
            .set(FeatureTable.DISABLE_POSTVIEW_CALLBACK_IN_ACTION_SCREEN, true)
            .set(FeatureTable.DISABLE_ZSL_IN_DUAL_CAMERA, false)
            .set(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE, Duration.INFINITE)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false)
            .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)

            .complete();
        return feat;
    }
}
