// Stand-in for the Alibaba shop SDK's result codes (com.alibaba.sdk.android.ResultCode): a code
// with its message, as FailureCallback reports them.
package com.alibaba.sdk.android;

public class ResultCode {

    // MaServiceImpl reports this when a code has no page URL
    public static final int NO_PAGE_URL = 501;
    // H5WebPageService reports this when no activity can show a page
    public static final int NO_PAGE_VIEWER = 502;

    public final int code;
    public final String message;

    private ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ResultCode create(int code) {
        switch (code) {
            case NO_PAGE_URL:
                return new ResultCode(code, "no page url");
            case NO_PAGE_VIEWER:
                return new ResultCode(code, "no activity can show the page");
            default:
                return new ResultCode(code, "error " + code);
        }
    }
}
