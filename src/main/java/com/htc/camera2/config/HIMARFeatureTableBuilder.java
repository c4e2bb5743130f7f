/*
 * Builds the feature table for project 8770, with 8702 as its parent project ID. create() layers
 * seven overrides on the table passed in, including turning the new slow motion off and making
 * touch auto exposure both supported and on by default.
 */
package com.htc.camera2.config;

final class HIMARFeatureTableBuilder extends MtkFeatureTableBuilder
{
    HIMARFeatureTableBuilder()
    {
        super(8702, 8770);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        // The parent table comes back from super.create unchanged, so the new table wraps the
        // caller's table directly.
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
            .set(FeatureTable.DEFAULT_720P_SPLIT_CAPTURE_RECORDING,         true)
            .set(FeatureTable.ENABLE_NEW_SLOWMOTION,                        false)
            .set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED,             true)
            .set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT,                  true)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA,                   false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA,                    true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED,               false)
            .complete();
        return featureTable;
    }
}
