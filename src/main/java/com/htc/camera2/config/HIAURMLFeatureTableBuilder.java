/*
 * Builds the feature table for project 8703 on top of a parent table. create() wraps the given
 * parent in a new FeatureTable for the requested project and SKU, overrides eight keys (raw photo
 * on, selfie panorama off among them) and ends the chain with complete().
 */
package com.htc.camera2.config;

final class HIAURMLFeatureTableBuilder extends MtkFeatureTableBuilder
{
    HIAURMLFeatureTableBuilder()
    {
        // The first argument goes in as the parent project ID, here 0, and 8703 is the only
        // project ID.
        super(0, 8703);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        // MtkFeatureTableBuilder.create returns parentTable itself, so the new table sits directly
        // on the caller's table.
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
            .set(FeatureTable.CAN_ENABLE_RAW_PHOTO,                         true, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.DEFAULT_720P_SPLIT_CAPTURE_RECORDING,         true)
            .set(FeatureTable.DEFAULT_LOCK_FOCUS_IN_VIDEO,                  false)
            .set(FeatureTable.SHOW_SENSOR_FOCUS_INDICATOR,                  false)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA,                   false)
            .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY,              false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA,                    true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED,               false)
            .complete();
        return featureTable;
    }
}
