/*
 * Builds a FeatureTable from the caller's reference table, project and panID, sets six boolean
 * entries through chained set calls, calls complete once all are set, and returns the table; the
 * constructor only forwards three integers to the FeatureTableBuilder base.
 */
package com.htc.camera2.config;

public final class A16DWGxFeatureTableBuilder extends FeatureTableBuilder
{
	// Constructor.
	A16DWGxFeatureTableBuilder()
	{
		super(1660, 1025, 1026);
    }

	// Create feature table.
	@Override
	public FeatureTable create(FeatureTable refTable, int project, int panID)
	{
		//create table
		FeatureTable table = new FeatureTable(refTable, project, panID);
		 table.set(FeatureTable.ENABLE_NEW_SLOWMOTION,false)
				 .set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, true)
				 .set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, true)
				 .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false)
				 .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
				 .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);
		//complete
		table.complete();

		// return result
		return table;
	}


}
