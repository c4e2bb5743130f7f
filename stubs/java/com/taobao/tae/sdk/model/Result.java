// Stand-in for the Taobao shop SDK's bridge result (com.taobao.tae.sdk.model.Result): code,
// message and data handed back to a page.
package com.taobao.tae.sdk.model;

import com.taobao.tae.sdk.constant.ResultCode;

public class Result<T> {

    public int code;
    public String message;
    public T data;

    public static <T> Result<T> result(ResultCode resultCode) {
        Result<T> result = new Result<T>();
        result.code = resultCode.code;
        result.message = resultCode.message;
        return result;
    }
}
