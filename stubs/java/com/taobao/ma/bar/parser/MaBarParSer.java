// Stand-in for the Taobao code-scanning SDK's bar code result parser
// (com.taobao.ma.bar.parser.MaBarParSer): turns a ZXing 1D decode into a product, medicine or
// express result.
package com.taobao.ma.bar.parser;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.taobao.ma.common.result.MaResult;
import com.taobao.ma.common.result.MaType;

public class MaBarParSer {

    public boolean accepts(BarcodeFormat format) {
        switch (format) {
            case EAN_13:
            case EAN_8:
            case UPC_A:
            case UPC_E:
            case CODE_128:
            case CODE_39:
            case CODE_93:
            case ITF:
            case CODABAR:
                return true;
            default:
                return false;
        }
    }

    // Retail codes are products; a 20-digit Code 128 starting with 8 is a drug supervision code;
    // any other 1D code is taken as a parcel waybill number. Null when the decode is no 1D code.
    public MaResult parse(Result result) {
        BarcodeFormat format = result.getBarcodeFormat();
        String text = result.getText();
        if (!accepts(format)) {
            return null;
        }
        switch (format) {
            case EAN_13:
            case EAN_8:
            case UPC_A:
            case UPC_E:
                return new MaResult(MaType.PRODUCT, text);
            default:
                if (format == BarcodeFormat.CODE_128 && text.matches("8\\d{19}")) {
                    return new MaResult(MaType.MEDICINE, text);
                }
                return new MaResult(MaType.EXPRESS, text);
        }
    }
}
