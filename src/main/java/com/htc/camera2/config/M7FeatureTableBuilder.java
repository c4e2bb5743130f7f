/*
 * Builds one feature table shared by fifteen project IDs, from 4550 to 20512, with parent ID 0.
 * create() wraps the given parent and turns off human joint and manual capture. It sets the flag
 * that disables ZSL in dual camera to false, lifts the split-capture recording limit to
 * Duration.INFINITE and uses one size for preview and video. It also applies selfie panorama,
 * backlight delay, shopping camera and front MFNR overrides.
 */
package com.htc.camera2.config;

import com.htc.camera2.Duration;

final class M7FeatureTableBuilder extends HighEndFeatureTableBuilder
{
    M7FeatureTableBuilder()
    {
        // The first argument is the parent project ID, and all fifteen values after it share this
        // table.
        super(0,
                4552, 4550,
                13202, 13200,
                13204, 13210,
                13212, 13214,
                20504, 20500, 20502, 20506,
                20508, 20510, 20512);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
            .set(FeatureTable.CAN_ENABLE_HUMAN_JOINT,                       false)
            .set(FeatureTable.CAN_ENABLE_MANUAL_CAPTURE,                    false)
            .set(FeatureTable.DISABLE_ZSL_IN_DUAL_CAMERA,                   false)
            .set(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE,      Duration.INFINITE)
            .set(FeatureTable.SAME_SIZE_FOR_PREVIEW_AND_VIDEO,              true)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA,                   false)
            .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY,              false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA,                    true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED,               false)
            .complete();
        return featureTable;
    }
}
