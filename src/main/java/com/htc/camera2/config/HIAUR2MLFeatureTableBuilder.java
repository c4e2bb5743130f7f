/*
 * Builds the locked table for project ID 8704 as a child of the MTK base builder's table. It turns
 * on 720p split-capture recording and turns off lock focus in video, the sensor focus indicator
 * and selfie panorama.
 */
package com.htc.camera2.config;

/**
 * MTK feature table builder for HIAUR2ML.
 */
final class HIAUR2MLFeatureTableBuilder extends MtkFeatureTableBuilder
{
	// Constructor
	HIAUR2MLFeatureTableBuilder()
	{
		super(0, 8704);
	}
	
	
	@Override
	public FeatureTable create(FeatureTable parent, int projectId, int skuId)
	{
		FeatureTable table = new FeatureTable(super.create(parent, projectId, skuId), projectId, skuId);
		
		// complete() must come last in the chain, since any set() after it throws
		// IllegalAccessError.
		table
			.set(FeatureTable.DEFAULT_720P_SPLIT_CAPTURE_RECORDING, true)
			.set(FeatureTable.DEFAULT_LOCK_FOCUS_IN_VIDEO, false)
			.set(FeatureTable.SHOW_SENSOR_FOCUS_INDICATOR, false)
			.set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false)
			.set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, false)
			.set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
			.set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
			.complete();
		return table;
	}
}
