/*
 * Builds the feature table for project 15000 with parent ID 0. It enables raw photo (with
 * FeatureType.TRANSPARENT) and shopping camera, and turns off selfie panorama, backlight delay
 * control and front MFNR.
 */
package com.htc.camera2.config;

/**
 * The class is public but its constructor is package-private, so only code in
 * com.htc.camera2.config can create it.
 */
public final class O2FeatureTableBuilder extends HighEndFeatureTableBuilder
{
    O2FeatureTableBuilder()
    {
        super(0, 15000);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
            .set(FeatureTable.CAN_ENABLE_RAW_PHOTO,                     true, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA,               false)
            .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY,          false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA,                true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED,           false)
            .complete();
        return featureTable;
    }
}
