/*
 * Extends MtkFeatureTableBuilder: create takes the parent's table as the reference for a new one,
 * sets four entries with separate set calls, only UFOCUS carrying FeatureType.TRANSPARENT, then
 * calls complete and returns the new table; the constructor forwards eight integers.
 */
package com.htc.camera2.config;

public class A50xMLFeatureTableBuilder extends MtkFeatureTableBuilder {
    // Constructor.
    A50xMLFeatureTableBuilder() {
        super(1350, 1352, 1354, 1356, 1358, 1360, 1056, 1058);
    }

    // Create feature table.
    @Override
    public FeatureTable create(FeatureTable refTable, int project, int panID) {
        //create table
        FeatureTable table = new FeatureTable(super.create(refTable, project, panID), project, panID);
        table.set(FeatureTable.CAN_ENABLE_UFOCUS, false, FeatureTable.FeatureType.TRANSPARENT);
        table.set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true);
        table.set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false);
		table.set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);

        //complete
        table.complete();

        // return result
        return table;
    }



}
