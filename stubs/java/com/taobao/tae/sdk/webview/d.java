// Stand-in for the Taobao shop SDK's bridge success task (com.taobao.tae.sdk.webview.d): hands the
// JSON result of request requestId to the page's success handler.
package com.taobao.tae.sdk.webview;

class d implements Runnable {

    private final BridgeCallbackContext context;
    private final String json;

    d(BridgeCallbackContext context, String json) {
        this.context = context;
        this.json = json;
    }

    @Override
    public void run() {
        BridgeCallbackContext.access$11900(context, "javascript:window.onBridgeSuccess(" + context.requestId
                + ",'" + BridgeCallbackContext.access$11800(json) + "');");
    }
}
