/*
 * Builds a FeatureTable from the caller's reference table, project and panID, sets eight boolean
 * entries in one chain, calls complete, and returns it; the constructor forwards four integers,
 * leading 0 included, to the base.
 */
package com.htc.camera2.config;

/**
 * Feature table for A56.
 */
public final class A56FeatureTableBuilder extends FeatureTableBuilder
{
	// Constructor.
	A56FeatureTableBuilder()
	{
		super(0, 1660, 1662, 1664);
    }

	// Create feature table.
	@Override
	public FeatureTable create(FeatureTable refTable, int project, int panID)
	{
		//create table
		FeatureTable table = new FeatureTable(refTable, project, panID);
		 // Both touch-auto-exposure entries are false and carry FeatureType.TRANSPARENT; the other
		 // six use the two-argument set.
		 table.set(FeatureTable.CAN_ENABLE_SEMI_PERSISTENT, true)
				 .set(FeatureTable.CAN_ENABLE_INSTANT_LAUNCH_PRELAUNCH, true)
 				 .set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, false, FeatureTable.FeatureType.TRANSPARENT)
				 .set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, false, FeatureTable.FeatureType.TRANSPARENT)
                 .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false )
				 .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, false)
				 .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
				 .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);
		//complete
		table.complete();

		// return result
		return table;
	}
}
