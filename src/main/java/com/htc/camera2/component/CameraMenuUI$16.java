/*
 * Boolean property listener that, only while the menu is OPEN, hides the global settings button
 * when the value becomes true and shows it when it becomes false.
 */
package com.htc.camera2.component;

import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

class CameraMenuUI$16
  implements com.htc.camera2.property.c<Boolean>
{
  final CameraMenuUI outer;
  
  CameraMenuUI$16(CameraMenuUI paramAnonymousCameraMenuUI) {
	  outer=paramAnonymousCameraMenuUI;
  }
  
  public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> args)
  {
    if (outer.mMenuState == CameraMenuUI$MenuState.OPEN)
    {
      // Changes arriving in any other menu state are dropped, not deferred.
      if (args.newValue.booleanValue()) {
        outer.showUI(outer.m_GlobalSettingsBtn, false, false);
      } else {
        outer.showUI(outer.m_GlobalSettingsBtn, true, false);
      }
    }
  }
}
