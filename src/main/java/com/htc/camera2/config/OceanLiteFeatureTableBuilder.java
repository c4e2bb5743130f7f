/*
 * Builds the feature table for its configuration on top of HighEndFeatureTableBuilder.create. The
 * inherited table is wrapped in a new FeatureTable with the project and SKU IDs, entries are set
 * in one chain, and complete() ends it. One entry depends on the device, because
 * DisplayDevice.isRamAbove4G() is queried each time create runs.
 */
package com.htc.camera2.config;

import com.htc.camera2.DisplayDevice;

/**
 * Feature table builder for OceanLite.
 */
final class OceanLiteFeatureTableBuilder extends HighEndFeatureTableBuilder
{

	//
	// Constructor
	//

	OceanLiteFeatureTableBuilder()
	{
		// Both values go unchanged to the HighEndFeatureTableBuilder constructor.
		super(0, 15003);
	}



	//
	// HighEndFeatureTableBuilder overrides
	//

	@Override
	public FeatureTable create(FeatureTable baseTable, int projectID, int skuID)
	{
		// create/initialize table
		FeatureTable table = new FeatureTable(super.create(baseTable, projectID, skuID), projectID, skuID);

		// AUTO_HDR_QUEUE_SIZE_MAIN is chosen on each call: 19 when isRamAbove4G() returns true,
		// otherwise 11, while AUTO_HDR_QUEUE_SIZE_FRONT stays 15. IMAGE_PROCESSING_CPU_ACTIVE_MASK
		// 0x0F sets bits 0 to 3, four bits, matching IMAGE_PROCESSING_CPU_ACTIVE_CORES 4.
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
			.set(FeatureTable.Is_CONTROL_YUV_DENOISE, true)
			.set(FeatureTable.IMAGE_PROCESSING_CPU_ACTIVE_CORES, 4)
			.set(FeatureTable.IMAGE_PROCESSING_CPU_ACTIVE_MASK, 0x0F)
			.set(FeatureTable.IS_LOCAL_GUIDE_SUPPORTED, false)
			.set(FeatureTable.ALLOW_CHANGE_AUTOHDR_TO_NONE,true)
			.set(FeatureTable.AUTO_HDR_QUEUE_SIZE_MAIN, DisplayDevice.isRamAbove4G()? 19 : 11)
			.set(FeatureTable.AUTO_HDR_QUEUE_SIZE_FRONT, 15)
			.set(FeatureTable.PHOTOSOLID_ADDITIONAL_INPUT_NUM, 0)
			.set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
			.set(FeatureTable.ENABLE_CAMERA_API2_FOR_ALL_MODE, true)
			.set(FeatureTable.IS_RETINA_FLASHLIGHT_TORCH_MODE_PREFERRED, false)
			.set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
			.complete();

		// complete
		return table;
	}

}
