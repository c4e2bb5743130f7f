/*
 * Builds a FeatureTable from the caller's reference table, project and panID, sets six boolean
 * entries in one chain, calls complete, and returns the table.
 */
package com.htc.camera2.config;

public final class A32EFeatureTableBuilder extends FeatureTableBuilder
{
	// Constructor.
	A32EFeatureTableBuilder()
	{
		// Seven integers, leading 0 included and not in ascending order, go unchanged to the
		// FeatureTableBuilder constructor.
		super(0, 1070, 1072, 1073,1074, 1076,1071);
	}

	// Create feature table.
	@Override
	public FeatureTable create(FeatureTable refTable, int project, int panID)
	{
		//create table

		FeatureTable table = new FeatureTable(refTable, project, panID);
		 table.set(FeatureTable.PLAY_SHUTTER_SOUND_ON_SHUTTER_CALLBACK_IN_SELFIE_COUNTDOWN, true)
				 .set(FeatureTable.RESOLUTION_COUNT_LIMIT_4M_APPLY_FOR_SPECIAL_CASE, true)
				 .set(FeatureTable.SWEEPPANORAMA_INPUT_WITH_PREVIEW_SOURCE, true)
                 .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false )
				 .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
				 .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);
		//complete
		table.complete();

		// return result
		return table;
	}
}
