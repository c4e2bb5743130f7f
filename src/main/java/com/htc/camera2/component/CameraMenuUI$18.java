/*
 * Capture-mode change listener that closes the menu unless the change only restarts the preview,
 * in which case the menu is left as it is.
 */
package com.htc.camera2.component;

import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureModeChangeEventArgs;

class CameraMenuUI$18
  implements com.htc.camera2.base.b<CaptureModeChangeEventArgs>
{
  final CameraMenuUI outer;
  
  CameraMenuUI$18(CameraMenuUI paramAnonymousCameraMenuUI) {
    outer = paramAnonymousCameraMenuUI;
  }
  
  public void onEventReceived(Object sender, EventKey<CaptureModeChangeEventArgs> key, CaptureModeChangeEventArgs args)
  {
    if (!args.restartingPreview) {
      outer.closeCameraMenuUI();
    }
  }
}
