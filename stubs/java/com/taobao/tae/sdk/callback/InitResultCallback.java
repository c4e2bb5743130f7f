// Stand-in for the Taobao shop SDK's init callback (com.taobao.tae.sdk.callback.InitResultCallback):
// AlibabaSDK.asyncInit answers through onSuccess or onFailure.
package com.taobao.tae.sdk.callback;

public interface InitResultCallback extends FailureCallback {
    void onSuccess();
}
