/*
 * Builds the feature table for its configuration. The table returned by
 * HighEndFeatureTableBuilder.create is wrapped in a new FeatureTable carrying the project and SKU
 * IDs, then sixteen literal entries are set in one chain ending with complete().
 */
package com.htc.camera2.config;

/**
 * Feature table builder for Universe.
 */
final class UniverseFeatureTableBuilder extends HighEndFeatureTableBuilder
{
	
	//
	// Constructor
	//

	UniverseFeatureTableBuilder()
	{
		// Both integers go unchanged to the superclass constructor.
		super(0, 21001);
	}
	
	
	
	//
	// HighEndFeatureTableBuilder overrides
	//

	@Override
	public FeatureTable create(FeatureTable baseTable, int projectID, int skuID)
	{
		// create/initialize table
		FeatureTable table = new FeatureTable(super.create(baseTable, projectID, skuID), projectID, skuID);

		// CAN_ENABLE_SELFIE_PANORAMA is the only entry set with a FeatureType argument,
		// TRANSPARENT. complete() must remain the final call in the chain.
		table
			.set(FeatureTable.CAN_ENABLE_SEMI_PERSISTENT, true)
			.set(FeatureTable.CAN_ENABLE_INSTANT_LAUNCH_PRELAUNCH, true)
			.set(FeatureTable.BI_LAUNCH_TIME_CRITERIA, 2000)
			.set(FeatureTable.ENABE_ZOE, true)
			.set(FeatureTable.ENABLE_CAMERA_API2_FOR_PRO_MODE, true)
			.set(FeatureTable.USE_720P_AS_FRONT_CAM_PREVIEW, true)
			.set(FeatureTable.IS_FRONT_CAM_LIVE_MAKE_UP_DEFAULT_ON, false)
			.set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, true)
			.set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, false)
			.set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, true, FeatureTable.FeatureType.TRANSPARENT)
			.set(FeatureTable.SWEEPPANORAMA_INPUT_WITH_PREVIEW_SOURCE, true)
			.set(FeatureTable.ENABLE_1080P_VIDEO_STABILIZATION, true)
			.set(FeatureTable.USE_ANALOG_SENSITIVITY_RANGE, true)
			.set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
			.set(FeatureTable.ENABLE_CAMERA_API2_FOR_ALL_MODE, true)
			.set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
			.complete();

		// complete
		return table;
	}
	
}
