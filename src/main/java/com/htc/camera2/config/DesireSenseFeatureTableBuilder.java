/*
 * Builds a feature table directly on the caller's parent that selects OpenGL preview rendering,
 * turns off panorama plus and selfie panorama, and sets shopping camera and front MFNR flags.
 */
package com.htc.camera2.config;

import com.htc.camera2.viewfinder.PreviewRenderingPolicy;

final class DesireSenseFeatureTableBuilder extends FeatureTableBuilder {

    DesireSenseFeatureTableBuilder() {
        super(-2);
    }

    @SuppressWarnings("deprecation")
    @Override
    public FeatureTable create(final FeatureTable parent, final int platformId, final int distributionId) {
        // FeatureTableBuilder.create is not called, so parent alone sits beneath these entries.
        final FeatureTable feat = new FeatureTable(parent, platformId, distributionId);
        feat.set(FeatureTable.CAMERA_PREVIEW_RENDERING_POLICY, PreviewRenderingPolicy.OPENGL)
            .set(FeatureTable.CAN_ENABLE_PANORAMA_PLUS, false)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
            .complete();
        return feat;
    }
}
