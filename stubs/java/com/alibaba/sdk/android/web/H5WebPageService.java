// Stand-in for the Alibaba shop SDK's web page service (com.alibaba.sdk.android.web.H5WebPageService):
// the shop's in-app web view is a service that can't be had, so a page opens in a plain view
// intent (the device's browser).
package com.alibaba.sdk.android.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.webview.UiSettings;

public class H5WebPageService {

    public void showPage(Activity activity, FailureCallback callback, UiSettings settings, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CommonUtils.onFailure(callback, ResultCode.create(ResultCode.NO_PAGE_VIEWER));
        }
    }
}
