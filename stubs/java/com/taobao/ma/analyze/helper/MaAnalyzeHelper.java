// Stand-in for the Taobao code-scanning SDK's frame helper
// (com.taobao.ma.analyze.helper.MaAnalyzeHelper): wraps a camera preview frame in a YuvImage.
package com.taobao.ma.analyze.helper;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;

public class MaAnalyzeHelper {

    /**
     * Uses the camera's preview size and format. Null when there is no frame or camera, the
     * format is not NV21, or the frame is shorter than the preview size needs.
     */
    public static YuvImage buildYuvImage(byte[] data, Camera camera) {
        if (data == null || camera == null) {
            return null;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        if (size == null || parameters.getPreviewFormat() != ImageFormat.NV21
                || data.length < size.width * size.height * 3 / 2) {
            return null;
        }
        return new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
    }
}
