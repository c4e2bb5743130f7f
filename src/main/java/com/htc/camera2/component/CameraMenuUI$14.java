/*
 * Listener on the picture-taking state that, on every change, refreshes the button states and then
 * the camera-menu button visibility, ignoring the old and new values.
 */
package com.htc.camera2.component;

import com.htc.camera2.TakingPictureState;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

class CameraMenuUI$14
  implements com.htc.camera2.property.c<TakingPictureState>
{
  final CameraMenuUI outer;
  
  CameraMenuUI$14(CameraMenuUI paramAnonymousCameraMenuUI) {
	  outer=paramAnonymousCameraMenuUI;
  }
  
  public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> args)
  {
    outer.updateButtonStates();
    outer.updateCameraMenuButtonVisibility();
  }
}
