// Stand-in for the Taobao code-scanning SDK's decoder (com.taobao.ma.analyze.api.MaAnalyzeAPI):
// decodes the luminance of an NV21 frame with ZXing and lets the registered parsers type the text.
package com.taobao.ma.analyze.api;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.taobao.ma.bar.parser.MaBarParSer;
import com.taobao.ma.common.result.MaResult;
import com.taobao.ma.core.Ma;
import com.taobao.ma.qr.parser.MaQrParSer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class MaAnalyzeAPI {

    private static final String TAG = "MaAnalyzeAPI";

    // Registering again replaces the parser of that kind
    private static volatile MaBarParSer barParser;
    private static volatile MaQrParSer qrParser;

    public static void registerResultParser(MaBarParSer parser) {
        barParser = parser;
    }

    public static void registerResultParser(MaQrParSer parser) {
        qrParser = parser;
    }

    /**
     * Decodes the area rect of the frame (the whole frame when rect is null); the area is clipped
     * to the frame. A code standing crosswise is found by a second pass on the area turned by 90
     * degrees. Null when no registered parser's code is found.
     */
    public static MaResult decode(YuvImage image, Rect rect) {
        MaBarParSer bar = barParser;
        MaQrParSer qr = qrParser;
        if (image == null || image.getYuvFormat() != ImageFormat.NV21 || (bar == null && qr == null)) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Rect area = new Rect(0, 0, width, height);
        if (rect != null && !area.intersect(rect)) {
            return null;
        }

        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        for (BarcodeFormat format : BarcodeFormat.values()) {
            if ((bar != null && bar.accepts(format)) || (qr != null && qr.accepts(format))) {
                formats.add(format);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);

        byte[] data = image.getYuvData();
        int stride = image.getStrides()[0];
        LuminanceSource source = new PlanarYUVLuminanceSource(data, stride, height,
                area.left, area.top, area.width(), area.height(), false);
        Result result = decode(reader, source);
        if (result == null) {
            // turn the area by 90 degrees clockwise
            int w = area.width();
            int h = area.height();
            byte[] turned = new byte[w * h];
            for (int y = 0; y < h; y++) {
                int row = (area.top + y) * stride + area.left;
                for (int x = 0; x < w; x++) {
                    turned[x * h + (h - 1 - y)] = data[row + x];
                }
            }
            result = decode(reader, new PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false));
        }
        if (result == null) {
            return null;
        }

        MaResult maResult = null;
        if (bar != null) {
            maResult = bar.parse(result);
        }
        if (maResult == null && qr != null) {
            maResult = qr.parse(result);
        }
        if (Ma.isDebug()) {
            Log.d(TAG, "decode - " + result.getBarcodeFormat() + " -> " + maResult);
        }
        return maResult;
    }

    private static Result decode(MultiFormatReader reader, LuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
