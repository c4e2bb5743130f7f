// Stand-in for the Alibaba shop SDK's web page settings (com.alibaba.sdk.android.webview.UiSettings):
// the stand-in's pages open in the device's browser, which takes no settings.
package com.alibaba.sdk.android.webview;

public class UiSettings {
}
