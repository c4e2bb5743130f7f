/*
 * Registers under project IDs 8700 and 8702. It layers a locked child table of overrides over the
 * MTK base builder's table, so any feature not set here falls through to that table.
 */
package com.htc.camera2.config;

import com.htc.camera2.Duration;

/**
 * MTK feature table builder for HIAUML.
 */
final class HIAUMLFeatureTableBuilder extends MtkFeatureTableBuilder
{
	// Constructor
	HIAUMLFeatureTableBuilder()
	{
		super(0, 8700, 8702);
	}
	
	
	@Override
	public FeatureTable create(FeatureTable parent, int projectId, int skuId)
	{
		// Wrapping keeps the returned table distinct from its parent, so
		// FeatureTableBuilder.create does not add another empty child.
		FeatureTable table = new FeatureTable(super.create(parent, projectId, skuId), projectId, skuId);
		
		// The preview sizes are stored as boxed Integer, so getInt returns them.
		table
			.set(FeatureTable.IS_QUERY_MANUAL_SCENE_NEEDED, false,FeatureTable.FeatureType.TRANSPARENT)
			.set(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_WIDTH, 1280)
			.set(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_HEIGHT, 720)
			.set(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE, Duration.INFINITE, FeatureTable.FeatureType.TRANSPARENT)
			.set(FeatureTable.OPEN_FRONT_CAMERA_FIRST_IN_HUMAN_JOINT, false, FeatureTable.FeatureType.TRANSPARENT)
			.set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false)
			.set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, false)
			.set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
			.set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
			.complete();
		return table;
	}
}
