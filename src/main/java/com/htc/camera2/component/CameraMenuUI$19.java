/*
 * Handles a capture-mode-removed event. It finds the mode's menu item by name, drops it from the
 * list and the adapter, and refreshes the modes and page indicator. Only then does it remove the
 * table entry. The highlighted item is refreshed whenever the table exists.
 */
package com.htc.camera2.component;

import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureModeEventArgs;

class CameraMenuUI$19
  implements com.htc.camera2.base.b<CaptureModeEventArgs>
{
  final CameraMenuUI outer;
  
  CameraMenuUI$19(CameraMenuUI paramAnonymousCameraMenuUI) {
    outer = paramAnonymousCameraMenuUI;
  }
  
  public void onEventReceived(Object sender, EventKey<CaptureModeEventArgs> key, CaptureModeEventArgs args)
  {
    if (outer.m_MenuTable != null)
    {
      // An unknown name yields null and skips removal, but the highlight refresh still runs.
      CameraMenuUI$MenuItem removedItem = (CameraMenuUI$MenuItem)outer.m_MenuTable.get(args.captureMode.getName());
      if ((removedItem != null) && (outer.m_CameraMenuViewPagerAdapter != null))
      {
        outer.updateAddButtonState();
        
        outer.m_MenuList.remove(removedItem);
        outer.m_CameraMenuViewPagerAdapter.deleteItem(removedItem);
        
        outer.m_CameraMenuViewPagerAdapter.notifyDataSetChanged();
        outer.updateCaptureModes();
        outer.updatePageIndicatorState();
        
        // The table entry is removed last, after the list and adapter no longer hold the item.
        outer.m_MenuTable.remove(args.captureMode.getName());
      }
      outer.updateHighlightItem();
    }
  }
}
