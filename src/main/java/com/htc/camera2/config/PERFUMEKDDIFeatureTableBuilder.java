/*
 * Builds the feature table by wrapping the table from HighEndFeatureTableBuilder.create with the
 * project and SKU IDs, then sets nine entries and calls complete().
 */
package com.htc.camera2.config;

public class PERFUMEKDDIFeatureTableBuilder extends HighEndFeatureTableBuilder
{
    PERFUMEKDDIFeatureTableBuilder()
    {
        // Both values go unchanged to the superclass constructor.
        super(16050,
                16051);
    }

    @Override
    public FeatureTable create(FeatureTable baseTable, int projectID, int skuID)
    {
        FeatureTable table = new FeatureTable(super.create(baseTable, projectID, skuID), projectID, skuID);
        // CAN_ENABLE_SELFIE_PANORAMA uses the two-argument set with no FeatureType, unlike
        // PERFUMEFeatureTableBuilder. 47 * 10 is the constant 470.
        table
        .set(FeatureTable.ENABLE_BATTERY_TEMPERATURE_CONTROL, true)
        .set(FeatureTable.BATTERY_TEMPERATURE_THRESHOLD_FOR_BURST, 47 * 10)
        .set(FeatureTable.IS_FRONT_CAM_LIVE_MAKE_UP_DEFAULT_ON, false)
        .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false)
        .set(FeatureTable.ENABLE_CAMERA_API2_FOR_ALL_MODE, false)
        .set(FeatureTable.IS_VIDEO_SNAPSHOT_SIZE_SYNC_WITH_VIDEO, false)
        .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
        .set(FeatureTable.IS_ENABLE_REPROCESSABLE_CAPTURE_SESSION_IF_SUPPORTED, false)
        .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
        .complete();
        return table;
    }

}
