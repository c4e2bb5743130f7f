/*
 * Builds a FeatureTable from the caller's reference table, project and panID, sets ten entries in
 * one chain, calls complete after the last one, and returns the table. The constructor forwards
 * four integers, leading 0 included, to the FeatureTableBuilder base.
 */
package com.htc.camera2.config;

public final class A16FeatureTableBuilder extends FeatureTableBuilder
{
	// Constructor.
	A16FeatureTableBuilder()
	{
		super(0, 1027, 1029, 1030);
	}

	// Create feature table.
	@Override
	public FeatureTable create(FeatureTable refTable, int project, int panID)
	{
		//create table
		FeatureTable table = new FeatureTable(refTable, project, panID);
		 // The SWITCH_ZSL_AT_AP_SIDE entry and both touch-auto-exposure entries add
		 // FeatureType.TRANSPARENT as a third argument; the other seven use the two-argument set.
		 table.set(FeatureTable.DISABLE_LIVE_MAKEUP_IN_FRONTCAM_RECORDING_ON_DEMAND, true)
				 .set(FeatureTable.SWEEPPANORAMA_INPUT_WITH_PREVIEW_SOURCE, true)
				 .set(FeatureTable.ENABLE_NEW_SLOWMOTION,false)
				 .set(FeatureTable.SWITCH_ZSL_AT_AP_SIDE, true, FeatureTable.FeatureType.TRANSPARENT)
				 .set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, true, FeatureTable.FeatureType.TRANSPARENT)
				 .set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, true, FeatureTable.FeatureType.TRANSPARENT)
                 .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false)
				 .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, false)
				 .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
				 .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);
		//complete
		table.complete();

		// return result
		return table;
	}


}
