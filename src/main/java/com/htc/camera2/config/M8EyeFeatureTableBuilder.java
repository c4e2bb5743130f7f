/*
 * Builds the feature table for projects 13500 and 13502 with parent ID 0. create() wraps the given
 * parent table, turns UFocus off and human joint on, and sets the ZSL-in-dual-camera disable flag
 * to false. It also disables the postview callback in the action screen and makes split-capture
 * recording unlimited with Duration.INFINITE. Finally it applies selfie panorama, backlight delay,
 * shopping camera and front MFNR overrides before complete().
 */
package com.htc.camera2.config;

import com.htc.camera2.Duration;

final class M8EyeFeatureTableBuilder extends HighEndFeatureTableBuilder
{
    M8EyeFeatureTableBuilder()
    {
        super(0, 13500,
                 13502);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
            .set(FeatureTable.CAN_ENABLE_UFOCUS,                            false)
            .set(FeatureTable.DISABLE_ZSL_IN_DUAL_CAMERA,                   false)
            .set(FeatureTable.CAN_ENABLE_HUMAN_JOINT,                       true)
            .set(FeatureTable.DISABLE_POSTVIEW_CALLBACK_IN_ACTION_SCREEN,   true)
            .set(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE,      Duration.INFINITE)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA,                   false)
            .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY,              false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA,                    true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED,               false)
            .complete();
        return featureTable;
    }
}
