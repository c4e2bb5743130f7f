/*
 * Builds the feature table for seven project IDs from 13400 to 13414 with parent ID 0, applying
 * nine overrides to the parent table passed to create().
 */
package com.htc.camera2.config;

import android.os.Build;

import com.htc.camera2.Duration;

final class M8FeatureTableBuilder extends HighEndFeatureTableBuilder
{
    M8FeatureTableBuilder()
    {
        super(0, 13410, 13400,
                 13402, 13406,
                 13408, 13412,
                 13414);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        // Human joint depends on the running API level: Build.VERSION.SDK_INT > 21 gives true on
        // API 23 and false on API 21, so the value is fixed when create() runs. Both it and
        // ENABE_ZOE are set with FeatureType.TRANSPARENT.
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
            .set(FeatureTable.CAN_ENABLE_HUMAN_JOINT,                       (Build.VERSION.SDK_INT > 21), FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.DISABLE_POSTVIEW_CALLBACK_IN_ACTION_SCREEN,   true)
            .set(FeatureTable.DISABLE_ZSL_IN_DUAL_CAMERA,                   false)
            .set(FeatureTable.ENABE_ZOE,                                    true, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE,      Duration.INFINITE)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA,                   false)
            .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY,              false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA,                    true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED,               false)
            .complete();
        return featureTable;
    }
}
