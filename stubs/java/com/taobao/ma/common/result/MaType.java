// Stand-in for the Taobao code-scanning SDK's result kinds (com.taobao.ma.common.result.MaType).
// This stand-in's parsers give QR, PRODUCT, MEDICINE and EXPRESS; TB_4G and TB_ANTI_FAKE name the
// shop's own code kinds, which only its server can tell.
package com.taobao.ma.common.result;

public enum MaType {
    PRODUCT,
    EXPRESS,
    MEDICINE,
    QR,
    TB_4G,
    TB_ANTI_FAKE
}
