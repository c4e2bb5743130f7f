/*
 * Adds a bind-status callback to the landmark result listener interface.
 */
package com.htc.guide;

import com.htc.aiclient.IonLandmarkCallbackListener;

public interface IClientRequestCallBack extends IonLandmarkCallbackListener {
    public void bindServiceResult(boolean is_bind_success);
}
