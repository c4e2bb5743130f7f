/*
 * Builds the camera feature table for its configuration. create asks
 * HighEndFeatureTableBuilder.create for a table from the same base table, project ID and SKU ID,
 * and wraps that table in a new FeatureTable carrying the two IDs. It then writes a list of
 * literal flags and numbers onto the table before calling complete(). The class holds no fields,
 * and each call to create makes a new FeatureTable.
 */
package com.htc.camera2.config;

/**
 * Feature table builder for Ocean.
 */
final class OceanFeatureTableBuilder extends HighEndFeatureTableBuilder
{
	
	//
	// Constructor
	//

	OceanFeatureTableBuilder()
	{
		// Both integers are passed unchanged to the HighEndFeatureTableBuilder constructor, which
		// decides how they are used.
		super(0, 15002);
	}
	
	
	
	//
	// HighEndFeatureTableBuilder overrides
	//

	@Override
	public FeatureTable create(FeatureTable baseTable, int projectID, int skuID)
	{
		// create/initialize table
		FeatureTable table = new FeatureTable(super.create(baseTable, projectID, skuID), projectID, skuID);

		// Each set call returns something that accepts the next set, and complete() closes the
		// chain, so any new entry must go before complete(). IMAGE_PROCESSING_CPU_ACTIVE_MASK 0xF0
		// has four bits set (bits 4 to 7), the same count as IMAGE_PROCESSING_CPU_ACTIVE_CORES.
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
			.set(FeatureTable.USE_ISO_BOOST_FOR_PRO_MODE, false)
			.set(FeatureTable.SLOWMOTION_PREVIEW_IS_30FPS, false)
			.set(FeatureTable.SLOWMOTION_DEFAULT_RESOLUTION_SIZE_1080P, true)
			.set(FeatureTable.IMAGE_PROCESSING_CPU_ACTIVE_CORES, 4)
			.set(FeatureTable.IMAGE_PROCESSING_CPU_ACTIVE_MASK, 0xF0)
			.set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
			.set(FeatureTable.ENABLE_CAMERA_API2_FOR_ALL_MODE, true)
			.set(FeatureTable.IS_RETINA_FLASHLIGHT_TORCH_MODE_PREFERRED, false)
			.set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
			.complete();

		// complete
		return table;
	}
	
}
