// Stand-in for the Taobao code-scanning SDK's QR result parser (com.taobao.ma.qr.parser.MaQrParSer):
// turns a ZXing QR decode into a QR result.
package com.taobao.ma.qr.parser;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.taobao.ma.common.result.MaResult;
import com.taobao.ma.common.result.MaType;

public class MaQrParSer {

    public boolean accepts(BarcodeFormat format) {
        return format == BarcodeFormat.QR_CODE;
    }

    // Null when the decode is no QR code
    public MaResult parse(Result result) {
        if (!accepts(result.getBarcodeFormat())) {
            return null;
        }
        return new MaResult(MaType.QR, result.getText());
    }
}
