/*
 * Builds a FeatureTable from the caller's reference table, project and panID, sets five entries in
 * one chain, calls complete, and returns it; the constructor forwards -2 and three further
 * integers to the FeatureTableBuilder base.
 */
package com.htc.camera2.config;

import com.htc.camera2.Duration;

/**
 * Feature table for A51.
 */
final class A51FeatureTableBuilder extends FeatureTableBuilder
{
	// Constructor.
	A51FeatureTableBuilder()
	{
		super(-2, 1400, 1402, 1404);
	}


	// Create feature table.
	@Override
	public FeatureTable create(FeatureTable refTable, int project, int panID)
	{
		//create table
		FeatureTable table = new FeatureTable(refTable, project, panID);
		 // MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE takes a Duration, here Duration.INFINITE,
		 // rather than a boolean.
		 table.set(FeatureTable.CAN_ENABLE_UFOCUS, false)
				 .set(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE, Duration.INFINITE)
                 .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false )
				 .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
				 .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);
		 //complete
		table.complete();

		// return result
		return table;
	}
}
