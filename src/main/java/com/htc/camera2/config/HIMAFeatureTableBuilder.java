/*
 * Derives one feature table for seven project IDs (8713, 8714, 8710, 8712, 8718, 8716, 8711) from
 * a parent table. create() builds a new FeatureTable on the parent passed in, then chains ten
 * overrides and calls complete() last before returning it.
 */
package com.htc.camera2.config;

import com.htc.camera2.Duration;

final class HIMAFeatureTableBuilder extends HighEndFeatureTableBuilder
{
    HIMAFeatureTableBuilder()
    {
        // 0 goes in as the parent project ID, and every later argument is a project ID this
        // builder serves.
        super(0, 8713,
                 8714,
                 8710,
                 8712,
                 8718,
                 8716,
                 8711);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        // HighEndFeatureTableBuilder.create hands back parentTable unchanged, so the overrides
        // below apply on top of the caller's table. The front preview is capped at 1280 by 720,
        // and split-capture duration and the Pan360 sampling rate are set with
        // FeatureType.TRANSPARENT.
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
            .set(FeatureTable.CAN_ENABLE_RAW_PHOTO,                         true, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.DEFAULT_720P_SPLIT_CAPTURE_RECORDING,         true)
            .set(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_WIDTH,               1280)
            .set(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_HEIGHT,              720)
            .set(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE,      Duration.INFINITE, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.SENSOR_SAMPLING_RATE_IN_PAN360,               1, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA,                   false)
            .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY,              false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA,                    true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED,               false)
            .complete();
        return featureTable;
    }
}
