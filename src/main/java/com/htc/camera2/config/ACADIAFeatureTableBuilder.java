/*
 * Extends HighEndFeatureTableBuilder: create takes the parent's table for the same refTable,
 * project and panID as the reference for a new table, sets ten boolean entries on it, calls
 * complete, and returns it. The constructor forwards 0 and 1700.
 */
package com.htc.camera2.config;

/**
 * Feature table for Acadia 
 */
final class ACADIAFeatureTableBuilder extends HighEndFeatureTableBuilder
{
	// Constructor.
	ACADIAFeatureTableBuilder()
	{
		super(0, 1700);
	}
	
	// Create feature table.
	@Override
	public FeatureTable create(FeatureTable refTable, int project, int panID)
	{
		//create table
		FeatureTable table = new FeatureTable(super.create(refTable,  project,  panID), project, panID);
	
		// All ten entries use the two-argument set; touch auto exposure is supported with a false
		// default.
		table.set(FeatureTable.CAN_ENABLE_SEMI_PERSISTENT, true)
				 .set(FeatureTable.CAN_ENABLE_INSTANT_LAUNCH_PRELAUNCH, true)
				 .set(FeatureTable.ENABE_ZOE, true)
                 .set(FeatureTable.USE_720P_AS_FRONT_CAM_PREVIEW, true)
				 .set(FeatureTable.IS_FRONT_CAM_LIVE_MAKE_UP_DEFAULT_ON, false)
				 .set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, true)
				 .set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, false)
				 .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, false)
				 .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
				 .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);

		// complete runs once, after all ten entries and before the table is returned.
		table.complete();
		// return result
		return table;
	}
}
