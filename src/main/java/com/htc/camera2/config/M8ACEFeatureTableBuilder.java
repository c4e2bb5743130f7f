/*
 * Builds the feature table for projects 13300, 13304, 13290, 13292 and 13302 with parent ID 0.
 * create() wraps the given parent table and turns human joint off with FeatureType.TRANSPARENT. It
 * disables the postview callback in the action screen, sets the ZSL-in-dual-camera disable flag to
 * false and makes split-capture recording unlimited with Duration.INFINITE. It then applies selfie
 * panorama, backlight delay, shopping camera and front MFNR overrides.
 */
package com.htc.camera2.config;

import com.htc.camera2.Duration;

final class M8ACEFeatureTableBuilder extends HighEndFeatureTableBuilder
{
    M8ACEFeatureTableBuilder()
    {
        super(0, 13300,
                 13304,
                 13290, 13292,
                 13302);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
            .set(FeatureTable.CAN_ENABLE_HUMAN_JOINT,                       false, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.DISABLE_POSTVIEW_CALLBACK_IN_ACTION_SCREEN,   true)
            .set(FeatureTable.DISABLE_ZSL_IN_DUAL_CAMERA,                   false)
            .set(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE,      Duration.INFINITE)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA,                   false)
            .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY,              false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA,                    true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED,               false)
            .complete();
        return featureTable;
    }
}
