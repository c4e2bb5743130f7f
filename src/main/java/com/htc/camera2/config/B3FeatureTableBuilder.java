/*
 * Builds a feature table by layering panorama, raw photo, recording and battery flags over the
 * table HighEndFeatureTableBuilder.create returns, then completes it.
 */
package com.htc.camera2.config;

import com.htc.camera2.CameraMode;
import com.htc.camera2.Resolution;

final class B3FeatureTableBuilder extends HighEndFeatureTableBuilder {

    B3FeatureTableBuilder() {
        super(0x2209, 2120, 2110, 2112);
    }

    @SuppressWarnings("deprecation")
    @Override
    public FeatureTable create(final FeatureTable parent, final int platformId, final int distributionId) {
        // The superclass table becomes the parent, so its entries lie beneath the ones set here.
        final FeatureTable feat = new FeatureTable(super.create(parent, platformId, distributionId), platformId, distributionId);
        // The raw photo, dual-lens panorama, panorama plus scene, fixed panorama plus resolution
        // and pan360 sampling rate entries pass FeatureType.TRANSPARENT; the fixed resolution is
        // 1280 by 720, which is 16:9 since 1280/720 reduces to 16/9.
        feat.set(FeatureTable.CAN_ENABLE_RAW_PHOTO, true, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.DISABLE_DUAL_LENS_IN_PANORAMA_MODE, true, FeatureTable.FeatureType.TRANSPARENT)
            .set(FeatureTable.DISABLE_LIVE_MAKEUP_IN_4K2K_FRONTCAM_RECORDING, true)
            .set(FeatureTable.DISABLE_SPLITVIDEO_IN_SPLITCAPTUREMODE, true)
            .set(FeatureTable.IS_PANORAMA_PLUS_SCENE_NEEDED, true, FeatureTable.FeatureType.TRANSPARENT)

            // only support 16:9 720p
            .set(FeatureTable.FIXED_PHOTO_RESOLUTION_IN_PANORAMA_PLUS, new Resolution(1280, 720, 0, 0, "PHOTO_16_9_1280_720", CameraMode.Photo), FeatureTable.FeatureType.TRANSPARENT)// 720p

            .set(FeatureTable.SENSOR_SAMPLING_RATE_IN_PAN360, 1, FeatureTable.FeatureType.TRANSPARENT)

            .set(FeatureTable.ENABLE_BATTERY_TEMPERATURE_CONTROL, true)
            .set(FeatureTable.CAN_ENABLE_SELFIE_PANORAMA, false)

            .set(FeatureTable.IS_SUPPORT_SHOPPINGCAMERA, true)
            .set(FeatureTable.IS_FRONT_CAMERA_MFNR_SUPPORTED, false)
        ;
        // complete() runs once the full chain has been applied.
        feat.complete();
        return feat;
    }
}
