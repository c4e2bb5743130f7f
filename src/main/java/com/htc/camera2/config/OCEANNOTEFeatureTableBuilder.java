/*
 * Builds the feature table for project 15001 from parent project 16050; the Lumus builder here
 * names 15001 as its parent. create() wraps the given parent and sets seven keys. Among them,
 * backlight delay control is on, Camera API2 for all modes is off and video snapshot size is not
 * synced with video. Dual panel is on and the reprocessable capture session is off.
 */
package com.htc.camera2.config;

final class OCEANNOTEFeatureTableBuilder extends HighEndFeatureTableBuilder
{
    OCEANNOTEFeatureTableBuilder()
    {
        super(16050, 15001);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
                .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, true)
                .set(FeatureTable.ENABLE_CAMERA_API2_FOR_ALL_MODE, false)
                .set(FeatureTable.IS_VIDEO_SNAPSHOT_SIZE_SYNC_WITH_VIDEO, false)
                .set(FeatureTable.CAN_SHOW_DUALPANEL, true)// enable Dual-Panel for Note
                .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)// enable shopping camera for Note
                .set(FeatureTable.IS_ENABLE_REPROCESSABLE_CAPTURE_SESSION_IF_SUPPORTED, false)// reprocessable capture session stays disabled
                .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
            .complete();
        return featureTable;
    }
}
