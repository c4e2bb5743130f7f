// Stand-in for the Taobao shop SDK's result codes (com.taobao.tae.sdk.constant.ResultCode): a code
// with its message, as BridgeCallbackContext reports it to the page.
package com.taobao.tae.sdk.constant;

public class ResultCode {

    public final int code;
    public final String message;

    public ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
