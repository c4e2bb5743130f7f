/*
 * Builds the feature table for projects 13422 and 13420 with parent ID 0. create() wraps the given
 * parent and turns UFocus on. It caps the front camera preview at 1280 by 720, makes split-capture
 * recording unlimited and sets NEED_SET_DUAL_LENS_PARAM. It also applies selfie panorama,
 * backlight delay, shopping camera and front MFNR overrides.
 */
package com.htc.camera2.config;

import com.htc.camera2.Duration;

final class M8QLFeatureTableBuilder extends HighEndFeatureTableBuilder
{
    M8QLFeatureTableBuilder()
    {
        super(0, 13422, 13420);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
            .set(FeatureTable.CAN_ENABLE_UFOCUS,                        true)
            .set(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_WIDTH,           1280)
            .set(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_HEIGHT,          720)
            .set(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE,  Duration.INFINITE)
            .set(FeatureTable.NEED_SET_DUAL_LENS_PARAM,                 true)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA,               false)
            .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY,          false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA,                true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED,           false)
            .complete();
        return featureTable;
    }
}
