/*
 * Builds the feature table for project 12000, naming 15001 as its parent project ID, the ID the
 * OCEANNOTE builder registers. create() overrides four keys on the table passed in: backlight
 * delay control on, Camera API2 for all modes off, shopping camera on and front MFNR off.
 */
package com.htc.camera2.config;

final class LumusFeatureTableBuilder extends HighEndFeatureTableBuilder
{
    LumusFeatureTableBuilder()
    {
        super(15001, 12000);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
                .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, true)
                .set(FeatureTable.ENABLE_CAMERA_API2_FOR_ALL_MODE, false)
                .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
                .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
            .complete();
        return featureTable;
    }
}
