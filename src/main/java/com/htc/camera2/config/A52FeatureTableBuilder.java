/*
 * Builds a FeatureTable from the caller's reference table, project and panID, sets eight entries
 * of mixed value types in one chain, calls complete, and returns it; the constructor forwards -2
 * and four integers to the base.
 */
package com.htc.camera2.config;

import com.htc.camera2.Duration;

/**
 * Feature table for A52.
 */
final class A52FeatureTableBuilder extends FeatureTableBuilder
{
	// Constructor.
	A52FeatureTableBuilder()
	{
		super(-2, 1506, 1500, 1502,1504);
	}

	// Create feature table.
	@Override
	public FeatureTable create(FeatureTable refTable, int project, int panID)
	{
		//create table
		FeatureTable table = new FeatureTable(refTable, project, panID);
		 // The two MAX_FRONT_CAMERA_PREVIEW entries take ints, 1280 by 720, a 16:9 pair; the
		 // split-capture duration entry takes Duration.INFINITE.
		 table.set(FeatureTable.CAN_ENABLE_UFOCUS, false)
				 .set(FeatureTable.DISABLE_POSTVIEW_CALLBACK_IN_ACTION_SCREEN, true)
                 .set(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_WIDTH, 1280)
                 .set(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_HEIGHT, 720)
				 .set(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE, Duration.INFINITE)
                 .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false)
				 .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
				 .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);
		//complete
		table.complete();

		// return result
		return table;
	}
}
