// Stand-in for the Taobao shop SDK's web page settings (com.taobao.tae.sdk.webview.TaeWebViewUiSettings).
package com.taobao.tae.sdk.webview;

import com.alibaba.sdk.android.webview.UiSettings;

public class TaeWebViewUiSettings extends UiSettings {
}
