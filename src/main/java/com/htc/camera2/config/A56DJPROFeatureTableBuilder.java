/*
 * Extends MtkFeatureTableBuilder: create takes the parent's table as the reference for a new one,
 * sets eleven boolean entries on it in one chain, calls complete, and returns the new table.
 */
package com.htc.camera2.config;

public class A56DJPROFeatureTableBuilder extends MtkFeatureTableBuilder {
    // Constructor.
    A56DJPROFeatureTableBuilder() {
        // Forwards 0, 1670 and 5030 unchanged to the MtkFeatureTableBuilder constructor.
        super(0, 1670,5030);
    }

    // Create feature table.
    @Override
    public FeatureTable create(FeatureTable refTable, int project, int panID) {
        //create table
        FeatureTable table = new FeatureTable(super.create(refTable, project, panID), project, panID);
        // All eleven entries use the two-argument set; touch auto exposure is supported with a
        // false default, and front-camera live makeup defaults off.
        table.set(FeatureTable.CAN_ENABLE_SEMI_PERSISTENT, true)
				.set(FeatureTable.CAN_ENABLE_INSTANT_LAUNCH_PRELAUNCH, true)
				.set(FeatureTable.ENABE_ZOE, true)
				.set(FeatureTable.ENABLE_CAMERA_API2_FOR_PRO_MODE, true)
                .set(FeatureTable.USE_720P_AS_FRONT_CAM_PREVIEW,true)
                .set(FeatureTable.IS_FRONT_CAM_LIVE_MAKE_UP_DEFAULT_ON,false)
                .set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, true)
                .set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, false)
				.set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, false)
				.set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
				.set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false);
        //complete
        table.complete();

        // return result
        return table;
    }
}
