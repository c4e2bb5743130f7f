/*
 * Builds the feature table for the five project IDs passed to the superclass. The high-end base
 * builder's table becomes the parent, a new child table overrides selected features on top of it,
 * and complete() then locks the child so that any later set() call throws.
 */
package com.htc.camera2.config;

/**
 * High-end feature table builder for HIAAERO.
 */
final class HIAAEROFeatureTableBuilder extends HighEndFeatureTableBuilder
{
	// Constructor
	HIAAEROFeatureTableBuilder()
	{
		// Parent project ID 0 is never registered, so findBuilder returns null and create passes a
		// null parent.
		super(0, 8650, 8652, 8654, 8656, 8658);
	}
	
	
	// Public methods
	@Override
	public FeatureTable create(FeatureTable parent, int projectId, int skuId)
	{
		FeatureTable table = new FeatureTable(super.create(parent, projectId, skuId), projectId, skuId);
		// A TRANSPARENT entry still answers lookups on this table, but any table built on top of
		// it skips the entry and searches further ancestors.
		table
			.set(FeatureTable.CAN_ENABLE_RAW_PHOTO, true, FeatureTable.FeatureType.TRANSPARENT)
			.set(FeatureTable.DISABLE_LIVE_MAKEUP_IN_FRONTCAM_RECORDING_ON_DEMAND, true)
			.set(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_WIDTH, 1280)
			.set(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_HEIGHT, 720)
			.set(FeatureTable.ENABLE_ZOOMING_DURING_VIDEO_RECORDING, false)
			.set(FeatureTable.ENABE_ZOE, true, FeatureTable.FeatureType.TRANSPARENT)
			.set(FeatureTable.NEW_FLASHLIGHT_USAGE_POLICY, false, FeatureTable.FeatureType.TRANSPARENT)
			.set(FeatureTable.ENABLE_NEW_SLOWMOTION, false)
			.set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, true)
			.set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, true)
			.set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false)
			.set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, false)
			.set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
			.set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
			.complete();
		return table;
	}
}
