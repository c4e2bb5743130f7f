/*
 * Builds the feature table for project 8776 with parent ID 0. Its first thirteen overrides match
 * the HIURA builder's, covering launch, ENABE_ZOE, API2 pro mode, front 720p preview, touch auto
 * exposure, selfie panorama, stabilization and YUV denoise. After those it sets auto-HDR queue
 * sizes, allows HDR and makeup at the same time and turns on Camera API2 for all modes. It does
 * not set the shopping camera or front MFNR keys.
 */
package com.htc.camera2.config;

import com.htc.camera2.DisplayDevice;

final class HarmonyFeatureTableBuilder extends HighEndFeatureTableBuilder
{
    HarmonyFeatureTableBuilder()
    {
        // 0 is the parent project ID and 8776 the only project ID.
        super(0, 8776);
    }
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        // The table is built on parentTable directly, because HighEndFeatureTableBuilder.create
        // hands it back unchanged.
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
            .set((DisplayDevice.isRamAbove4G())?
                        FeatureTable.AUTO_HDR_QUEUE_SIZE_MAIN:
                        FeatureTable.AUTO_HDR_QUEUE_SIZE_MAIN,              21)
            .set(FeatureTable.AUTO_HDR_QUEUE_SIZE_FRONT,                    11)
            .set(FeatureTable.IS_SUPPORT_HDR_AND_MAKEUP_ENABLED_SIMULTANEOUSLY, true)// enable HDR and Makeup at same time
            .set(FeatureTable.ENABLE_CAMERA_API2_FOR_ALL_MODE,              true)
            .complete();
        return featureTable;
    }
}
