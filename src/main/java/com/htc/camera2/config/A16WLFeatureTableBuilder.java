/*
 * Builds a FeatureTable from the caller's reference table, project and panID, sets six entries
 * through chained set calls, calls complete, and returns it; the constructor forwards three
 * integers to the FeatureTableBuilder base.
 */
package com.htc.camera2.config;

public final class A16WLFeatureTableBuilder extends FeatureTableBuilder
{
    // Constructor.
    A16WLFeatureTableBuilder()
    {
        super(1027, 1028, 1033);
    }

    // Create feature table.
    @Override
    public FeatureTable create(FeatureTable refTable, int project, int panID)
    {
        //create table
        FeatureTable table = new FeatureTable(refTable, project, panID);
        // Only this first entry carries FeatureType.TRANSPARENT; touch auto exposure is marked
        // supported while its default stays false.
        table.set(FeatureTable.SWITCH_ZSL_AT_AP_SIDE, true, FeatureTable.FeatureType.TRANSPARENT)
                .set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, true)
				.set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, false)
                .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false)
                .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
                .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);
        //complete
        table.complete();

        // return result
        return table;
    }
}
