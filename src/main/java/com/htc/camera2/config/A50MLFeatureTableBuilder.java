/*
 * Extends MtkFeatureTableBuilder: create first asks the parent for its table, uses that as the
 * reference for a new table, sets four entries on it (UFOCUS with FeatureType.TRANSPARENT), calls
 * complete and returns it.
 */
package com.htc.camera2.config;

public class A50MLFeatureTableBuilder extends MtkFeatureTableBuilder
{
	// Constructor.
	A50MLFeatureTableBuilder()
	{
		super(1602, 1350);
	}

	// Create feature table.
	@Override
	public FeatureTable create(FeatureTable refTable, int project, int panID)
	{
		//create table
		FeatureTable table = new FeatureTable(super.create(refTable, project, panID), project, panID);
		table.set(FeatureTable.CAN_ENABLE_UFOCUS, false,FeatureTable.FeatureType.TRANSPARENT)
				 .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false )
				 .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
				 .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);
		//complete
		table.complete();

		// return result
		return table;
	}
}
