package com.htc.guide;

import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;

/**
 * Zoom and touch metering helpers for the basic camera page (camera2 API).
 */
public final class BasicCameraHelper {

    /**
     * Side of the auto-focus region, relative to the shorter side of the crop region.
     */
    private static final float AF_REGION_SIZE = 0.2f;
    /**
     * Side of the auto-exposure region, relative to the shorter side of the crop region.
     */
    private static final float AE_REGION_SIZE = 0.3f;

    private BasicCameraHelper() {
    }

    /**
     * Crop region of the sensor for a zoom factor, centred in the active array. Factors below 1
     * are taken as 1.
     */
    public static Rect cropRegionForZoom(Rect activeArraySize, float zoom) {
        float factor = Math.max(1f, zoom);
        int width = Math.round(activeArraySize.width() / factor);
        int height = Math.round(activeArraySize.height() / factor);
        int left = activeArraySize.left + (activeArraySize.width() - width) / 2;
        int top = activeArraySize.top + (activeArraySize.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Auto-exposure region around a touched point.
     * @param nx Point X on display, 0..1.
     * @param ny Point Y on display, 0..1.
     * @param cropRegion Current crop region of sensor.
     * @param sensorOrientation Clockwise angle the sensor image is turned to be upright on display.
     */
    public static MeteringRectangle[] aeRegionsForNormalizedCoord(float nx, float ny, Rect cropRegion, int sensorOrientation) {
        return regionsForNormalizedCoord(nx, ny, cropRegion, sensorOrientation, AE_REGION_SIZE);
    }

    /**
     * Auto-focus region around a touched point, see {@link #aeRegionsForNormalizedCoord}.
     */
    public static MeteringRectangle[] afRegionsForNormalizedCoord(float nx, float ny, Rect cropRegion, int sensorOrientation) {
        return regionsForNormalizedCoord(nx, ny, cropRegion, sensorOrientation, AF_REGION_SIZE);
    }

    // Region of given relative size around display point, in sensor coordinates.
    private static MeteringRectangle[] regionsForNormalizedCoord(float nx, float ny, Rect cropRegion, int sensorOrientation, float regionSize) {
        // display point to sensor point, both normalized
        float sx, sy;
        switch (((sensorOrientation % 360) + 360) % 360) {
            case 90:
                sx = ny;
                sy = 1 - nx;
                break;
            case 180:
                sx = 1 - nx;
                sy = 1 - ny;
                break;
            case 270:
                sx = 1 - ny;
                sy = nx;
                break;
            default:
                sx = nx;
                sy = ny;
                break;
        }
        int centerX = cropRegion.left + Math.round(sx * cropRegion.width());
        int centerY = cropRegion.top + Math.round(sy * cropRegion.height());
        int halfSide = Math.max(1, Math.round(Math.min(cropRegion.width(), cropRegion.height()) * regionSize / 2));
        Rect region = new Rect(centerX - halfSide, centerY - halfSide, centerX + halfSide, centerY + halfSide);
        if (!region.intersect(cropRegion)) {
            region.set(cropRegion);
        }
        return new MeteringRectangle[] { new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX) };
    }
}
