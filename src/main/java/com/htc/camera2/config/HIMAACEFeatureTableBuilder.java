/*
 * Builds the feature table for projects 8740 and 8730, with 8700 as the parent project ID.
 * create() layers four overrides on the table passed in: 720p split-capture recording on by
 * default, selfie panorama off, shopping camera on and front camera MFNR off.
 */
package com.htc.camera2.config;

final class HIMAACEFeatureTableBuilder extends MtkFeatureTableBuilder
{
    HIMAACEFeatureTableBuilder()
    {
        super(8700, 8740, 8730);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
            .set(FeatureTable.DEFAULT_720P_SPLIT_CAPTURE_RECORDING,         true)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA,                   false)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA,                    true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED,               false)
            .complete();
        return featureTable;
    }
}
