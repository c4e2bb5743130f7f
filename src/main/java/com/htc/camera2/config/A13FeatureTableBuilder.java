/*
 * Builds a FeatureTable for this builder: create starts a new table from the caller's reference
 * table, project and panID, sets seven boolean entries on it in one chain, calls complete, and
 * returns the table.
 */
package com.htc.camera2.config;

public final class A13FeatureTableBuilder extends FeatureTableBuilder
{
	// Constructor.
	A13FeatureTableBuilder()
	{
		// Forwards these four integers, leading 0 included, unchanged to the FeatureTableBuilder
		// constructor.
		super(0, 1021, 1022, 1024);
	}


	// Create feature table.
	@Override
	public FeatureTable create(FeatureTable refTable, int project, int panID)
	{
		//create table
		FeatureTable table = new FeatureTable(refTable, project, panID);
		 table.set(FeatureTable.SWEEPPANORAMA_INPUT_WITH_PREVIEW_SOURCE, true)
				 .set(FeatureTable.PLAY_SHUTTER_SOUND_ON_SHUTTER_CALLBACK_IN_SELFIE_COUNTDOWN,true)
				 .set(FeatureTable.NON_ZSL_SENSOR, true)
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
