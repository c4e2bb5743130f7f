/*
 * Builds a FeatureTable from the caller's reference table, project and panID, sets five boolean
 * entries in one chain, calls complete, and returns it; the constructor forwards three integers to
 * the FeatureTableBuilder base.
 */
package com.htc.camera2.config;

/**
 * Feature table for A56 (DJ).
 */
public final class A56DJFeatureTableBuilder extends FeatureTableBuilder
{
	// Constructor.
	A56DJFeatureTableBuilder()
	{
		super(1660, 1666, 1032);
    }

	// Create feature table.
	@Override
	public FeatureTable create(FeatureTable refTable, int project, int panID)
	{
		//create table
		FeatureTable table = new FeatureTable(refTable, project, panID);
		 // Touch auto exposure is marked supported, but its default is false.
		 table.set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, true)
				 .set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, false)
                 .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false )
				 .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
				 .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);
		//complete
		table.complete();

		// return result
		return table;
	}
}
