// Stand-in for the Taobao shop SDK's bridge failure task (com.taobao.tae.sdk.webview.e): hands the
// JSON result of request requestId to the page's failure handler.
package com.taobao.tae.sdk.webview;

class e implements Runnable {

    private final BridgeCallbackContext context;
    private final String json;

    e(BridgeCallbackContext context, String json) {
        this.context = context;
        this.json = json;
    }

    @Override
    public void run() {
        BridgeCallbackContext.access$11900(context, "javascript:window.onBridgeFailure(" + context.requestId
                + ",'" + BridgeCallbackContext.access$11800(json) + "');");
    }
}
