/*
 * Handles a capture-mode-created event, only once the pager adapter exists. It registers a menu
 * item under the mode's name, inserts it into the menu list, and refreshes the adapter, add button
 * and capture modes. A mode that is not user-defined is then selected. If the menu is not closed,
 * the mode is also flagged so the trigger reading mNeedToShowNewCreateMode skips one close.
 */
package com.htc.camera2.component;

import com.htc.camera2.LOG;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureMode$ImageUsage;
import com.htc.camera2.capturemode.CaptureModeEventArgs;

class CameraMenuUI$17
  implements com.htc.camera2.base.b<CaptureModeEventArgs>
{
  final CameraMenuUI outer;
  
  CameraMenuUI$17(CameraMenuUI paramAnonymousCameraMenuUI) {
		outer = paramAnonymousCameraMenuUI;
	}
  
  public void onEventReceived(Object sender, EventKey<CaptureModeEventArgs> key, CaptureModeEventArgs args)
  {
    if (outer.m_CameraMenuViewPagerAdapter != null)
    {
      LOG.V(outer.TAG, "EVENT_CAPTURE_MODE_CREATED");
      int modeIcon = args.captureMode.getImageResourceId(CaptureMode$ImageUsage.CAMERA_MENU);
      outer.m_MenuTable.put(args.captureMode.getName(), new CameraMenuUI$MenuItem(args.captureMode.getName(), modeIcon, args.captureMode.getDisplayName()));
      // The item goes in at index adapter.size(), and is read back from m_MenuTable so the list
      // and the table share one object.
      outer.m_MenuList.add(outer.m_CameraMenuViewPagerAdapter.size(), (CameraMenuUI$MenuItem)outer.m_MenuTable.get(args.captureMode.getName()));
      outer.m_CameraMenuViewPagerAdapter.notifyDataSetChanged();
      outer.updateAddButtonState();
      outer.updateCaptureModes();
      if (!args.captureMode.isUserDefined())
      {
        LOG.W(outer.TAG, "add Default CaptureMode ! mMenuState:" + outer.mMenuState);
        if (outer.mMenuState != CameraMenuUI$MenuState.CLOSED) {
          outer.mNeedToShowNewCreateMode = true;
        }
        // Picks size minus 2 when the add button is visible, else size minus 1: with size 7 that
        // is index 5 or 6.
        outer.setCaptureMode(outer.m_CameraMenuViewPagerAdapter.size() - (outer.m_IsAddButtonVisible ? 2 : 1), false, false);
      }
    }
  }
}
