// Stand-in for the Taobao shop SDK's failure callback (com.taobao.tae.sdk.callback.FailureCallback):
// the same callback as the Alibaba one, so it can be handed to the page services.
package com.taobao.tae.sdk.callback;

public interface FailureCallback extends com.alibaba.sdk.android.callback.FailureCallback {
}
