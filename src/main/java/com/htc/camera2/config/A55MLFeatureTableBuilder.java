/*
 * Extends MtkFeatureTableBuilder: create uses the parent's table as the reference for a new table,
 * sets nine entries on it in one chain, calls complete, and returns it. The constructor forwards
 * three integers to the parent constructor.
 */
package com.htc.camera2.config;

import com.htc.camera2.Duration;

public class A55MLFeatureTableBuilder extends MtkFeatureTableBuilder
{
	// Constructor.
	A55MLFeatureTableBuilder()
	{
		super(1602, 1650, 1652);
	}

	// Create feature table.
	@Override
	public FeatureTable create(FeatureTable refTable, int project, int panID)
	{
		//create table
		FeatureTable table = new FeatureTable(super.create(refTable, project, panID), project, panID);
		// IS_QUERY_MANUAL_SCENE_NEEDED and the split-capture limit, Duration.fromMinutes(6), that
		// is 6 minutes or 360 seconds, carry FeatureType.TRANSPARENT; the preview entries take
		// ints 1280 and 720.
		table.set(FeatureTable.DEFAULT_720P_SPLIT_CAPTURE_RECORDING, true)
                 .set(FeatureTable.DIFFERENT_MIN_BACKLIGHT_IN_VIDEORECORDING, true)
                 .set(FeatureTable.IS_QUERY_MANUAL_SCENE_NEEDED, false,FeatureTable.FeatureType.TRANSPARENT)
                 .set(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_WIDTH, 1280)
                 .set(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_HEIGHT, 720)
				 .set(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE, Duration.fromMinutes(6), FeatureTable.FeatureType.TRANSPARENT)
                 .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false )
				 .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
				 .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);
		//complete
		table.complete();

		// return result
		return table;
	}

}
