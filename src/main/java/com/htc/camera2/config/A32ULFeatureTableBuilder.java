/*
 * Builds a FeatureTable from the caller's reference table, project and panID, sets eight boolean
 * entries in one chain, calls complete, and returns it. The class and its constructor are
 * package-private, so only code in com.htc.camera2.config can create this builder.
 */
package com.htc.camera2.config;

/**
 * Feature table for A32UL
 */
final class A32ULFeatureTableBuilder extends FeatureTableBuilder
		{
		// Constructor.
		A32ULFeatureTableBuilder()
			{
			super(0, 1078, 1079, 1077);
			}

		// Create feature table.
		@Override
		public FeatureTable create(FeatureTable refTable, int project, int panID)
			{
			//create table
			FeatureTable table = new FeatureTable(refTable, project, panID);
			 // The first four entries, each set to false, pass FeatureType.TRANSPARENT; the last
			 // four use the two-argument set.
			 table.set(FeatureTable.CAN_ENABLE_MANUAL_CAPTURE, false,FeatureTable.FeatureType.TRANSPARENT)
                      .set(FeatureTable.CAN_ENABLE_PANORAMA_PLUS, false, FeatureTable.FeatureType.TRANSPARENT)
					 .set(FeatureTable.CAN_ENABLE_SPLIT_CAPTURE, false, FeatureTable.FeatureType.TRANSPARENT)

					.set(FeatureTable.CAN_ENABLE_UFOCUS, false, FeatureTable.FeatureType.TRANSPARENT)
 					 .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false )
					 .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, false)
					 .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
					 .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);
			//complete
			table.complete();

			// return result
			return table;
			}
		}
