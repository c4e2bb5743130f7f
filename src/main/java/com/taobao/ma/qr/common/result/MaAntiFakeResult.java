/*
 * Holds a scan result of the given type and text, plus an extra string that only the
 * three-argument constructor sets.
 */
package com.taobao.ma.qr.common.result;

import com.taobao.ma.common.result.MaResult;
import com.taobao.ma.common.result.MaType;

/**
 *
 * 正品防伪信息
 *
 */
public class MaAntiFakeResult extends MaResult {

    /**
     * Stays null when the two-argument constructor is used.
     */
    private String decode;

    public MaAntiFakeResult(MaType typeName, String result) {
        super(typeName, result);
    }

    public MaAntiFakeResult(MaType typeName, String result, String msc) {
        this(typeName, result);
        this.decode = msc;
    }

    public String getDecode() {
        return decode;
    }
}
