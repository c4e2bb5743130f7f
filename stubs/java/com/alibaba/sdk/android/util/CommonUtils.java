// Stand-in for the Alibaba shop SDK's helpers (com.alibaba.sdk.android.util.CommonUtils).
package com.alibaba.sdk.android.util;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.FailureCallback;

public class CommonUtils {

    // Reports the code and its message to the callback, if there is one
    public static void onFailure(FailureCallback callback, ResultCode resultCode) {
        if (callback != null) {
            callback.onFailure(resultCode.code, resultCode.message);
        }
    }
}
