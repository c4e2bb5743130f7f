/*
 * Key listener that acts on the back key only while the menu is OPEN. If a capture-mode intro is
 * showing, it dismisses just the intro. Otherwise it plays the enter/exit sound when possible,
 * restores the preview cover if the menu stopped the preview, and closes the menu. Both paths mark
 * the key handled.
 */
package com.htc.camera2.component;

import com.htc.camera2.event.Event;
import com.htc.camera2.input.KeyEventArgs;

class CameraMenuUI$13
  implements com.htc.camera2.event.a<KeyEventArgs>
{
  final CameraMenuUI outer;
  
  CameraMenuUI$13(CameraMenuUI paramAnonymousCameraMenuUI) {
			outer = paramAnonymousCameraMenuUI;
	  }

  public void onEventReceived(Event<KeyEventArgs> event, Object sender, KeyEventArgs args) {
    // 4 is the back key
    if (args.keyCode == 4)
    {
      // In any other menu state the key is left unhandled.
      if (outer.mMenuState == CameraMenuUI$MenuState.OPEN)
      {
        if (outer.mShowingCaptureModeIntroUI) {
          // showIntroUI(false) returns the new showing state; storing it lets the next back press
          // close the menu.
          outer.mShowingCaptureModeIntroUI = outer.mCurrentCaptureMode.showIntroUI(false);
          outer.mSetCaptureModeLater = false;
          args.setHandled();
        } else {
          if ((!outer.getCameraActivity().isActivityPaused.getValue().booleanValue()) && (outer.mAudioManager != null) && (outer.mManageCam_EnterexitSoundHandle != null)) {
            outer.mAudioManager.playInMemorySound(outer.mManageCam_EnterexitSoundHandle, 0, false);
          }
          if ((outer.m_IsPreviewStoppedByCameraMenu) && (outer.m_Viewfinder != null)) {
            outer.m_Viewfinder.showPreviewCover(1);
          }
          outer.closeCameraMenuUI(true);
          args.setHandled();
        }
      }
    }
  }
}
