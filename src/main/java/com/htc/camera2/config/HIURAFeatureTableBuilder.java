/*
 * Builds the feature table for project 8775 with parent ID 0. create() wraps the given parent
 * table in a new FeatureTable for the requested project and SKU and overrides fifteen keys. These
 * cover launch behaviour (semi-persistent, instant-launch prelaunch, a launch time criterion of
 * 2000), ENABE_ZOE, Camera API2 for pro mode and a 720p front preview. They also make touch auto
 * exposure supported but off by default, and set selfie panorama, 1080p stabilization and YUV
 * denoise.
 */
package com.htc.camera2.config;

final class HIURAFeatureTableBuilder extends HighEndFeatureTableBuilder
{
    HIURAFeatureTableBuilder()
    {
        super(0, 8775);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        // This relies on HighEndFeatureTableBuilder.create returning parentTable itself.
        FeatureTable featureTable = new FeatureTable(super.create(parentTable, projectId, skuId), projectId, skuId);

        // change setting from parent table
        featureTable
            .set(FeatureTable.CAN_ENABLE_SEMI_PERSISTENT,                   true)
            .set(FeatureTable.CAN_ENABLE_INSTANT_LAUNCH_PRELAUNCH,          true)
            .set(FeatureTable.BI_LAUNCH_TIME_CRITERIA,                      2000)
            .set(FeatureTable.ENABE_ZOE,                                    true)
            .set(FeatureTable.ENABLE_CAMERA_API2_FOR_PRO_MODE,              true)
            .set(FeatureTable.USE_720P_AS_FRONT_CAM_PREVIEW,                true)
            .set(FeatureTable.IS_FRONT_CAM_LIVE_MAKE_UP_DEFAULT_ON,         false)
            .set(FeatureTable.IS_TOUCH_AUTO_EXPOSURE_SUPPORTED,             true)
            .set(FeatureTable.TOUCH_AUTO_EXPOSURE_DEFAULT,                  false)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA,                   true, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.SWEEPPANORAMA_INPUT_WITH_PREVIEW_SOURCE,      true)
            .set(FeatureTable.ENABLE_1080P_VIDEO_STABILIZATION,             true)
            .set(FeatureTable.Is_CONTROL_YUV_DENOISE,                       true)
            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA,                    true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED,               false)
            .complete();
        return featureTable;
    }
}
