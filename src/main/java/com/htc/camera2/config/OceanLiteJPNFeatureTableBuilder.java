/*
 * Builds the feature table by wrapping the table from HighEndFeatureTableBuilder.create with the
 * project and SKU IDs, then sets four entries before complete().
 */
package com.htc.camera2.config;

/**
 * Feature table builder for OceanLiteJPN.
 */
final class OceanLiteJPNFeatureTableBuilder extends HighEndFeatureTableBuilder
{

	//
	// Constructor
	//

	OceanLiteJPNFeatureTableBuilder()
	{
		// 15003 is also passed by OceanLiteFeatureTableBuilder's constructor; here both values go
		// to the superclass unchanged.
		super(15003, 15005);
	}



	//
	// HighEndFeatureTableBuilder overrides
	//

	@Override
	public FeatureTable create(FeatureTable baseTable, int projectID, int skuID)
	{
		// create/initialize table
		FeatureTable table = new FeatureTable(super.create(baseTable, projectID, skuID), projectID, skuID);

		// 47 * 10 evaluates to 470 at compile time.
		table
			.set(FeatureTable.ENABLE_BATTERY_TEMPERATURE_CONTROL, true)
			.set(FeatureTable.BATTERY_TEMPERATURE_THRESHOLD_FOR_BURST, 47 * 10)
			.set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
			.set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
			.complete();

		// complete
		return table;
	}

}
