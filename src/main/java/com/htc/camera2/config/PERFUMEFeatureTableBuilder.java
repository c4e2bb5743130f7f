/*
 * Builds the feature table for its configuration on the table from
 * HighEndFeatureTableBuilder.create, wrapped with the project and SKU IDs. The superclass
 * constructor receives seven integers instead of two. The touch auto-exposure entry is computed
 * from the running Android version each time create is called.
 */
package com.htc.camera2.config;

final class PERFUMEFeatureTableBuilder extends HighEndFeatureTableBuilder
{

    PERFUMEFeatureTableBuilder()
    {
        // All seven values go unchanged to the superclass constructor; 16050 is also the first
        // value in PERFUMEKDDIFeatureTableBuilder.
        super(0, 16040, 16050, 16052, 16054, 16056, 16058);
    }

    @Override
    public FeatureTable create(FeatureTable baseTable, int projectID, int skuID)
    {
        FeatureTable table = new FeatureTable(super.create(baseTable, projectID, skuID), projectID, skuID);

        // IS_TOUCH_AUTO_EXPOSURE_SUPPORTED is true only when SDK_INT exceeds 23, so API level 23
        // gives false and 24 gives true. Every other entry is a literal, and complete() closes the
        // chain.
        table
        .set(FeatureTable.CAN_ENABLE_SEMI_PERSISTENT, true)
        .set(FeatureTable.CAN_ENABLE_INSTANT_LAUNCH_PRELAUNCH, true)
        .set(FeatureTable.BI_LAUNCH_TIME_CRITERIA, 2000)
        .set(FeatureTable.ENABE_ZOE, true)
        .set(FeatureTable.ENABLE_CAMERA_API2_FOR_PRO_MODE, true)
        .set(FeatureTable.USE_720P_AS_FRONT_CAM_PREVIEW, true)
        .set(FeatureTable.IS_FRONT_CAM_LIVE_MAKE_UP_DEFAULT_ON, false)
        .set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED, android.os.Build.VERSION.SDK_INT > 23)
        .set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT, false)
        .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false, FeatureTable.FeatureType.TRANSPARENT)
        .set(FeatureTable.IS_CONTROL_AUTO_BACKLIGHT_DELAY, false)
        .set(FeatureTable.ENABLE_CAMERA_API2_FOR_ALL_MODE, false)
        .set(FeatureTable.IS_VIDEO_SNAPSHOT_SIZE_SYNC_WITH_VIDEO, false)
        .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
        .set(FeatureTable.IS_ENABLE_REPROCESSABLE_CAPTURE_SESSION_IF_SUPPORTED, false)
        .set(FeatureTable.IS_RETINA_FLASHLIGHT_TORCH_MODE_PREFERRED, false)
        .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
        .complete();

        return table;
    }
}
