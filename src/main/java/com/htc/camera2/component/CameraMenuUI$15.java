/*
 * Listener on the recording state that calls updateButtonStates on every change. Unlike the
 * picture-taking listener, it leaves the menu button visibility alone.
 */
package com.htc.camera2.component;

import com.htc.camera2.RecordingState;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

class CameraMenuUI$15
  implements com.htc.camera2.property.c<RecordingState>
{
  final CameraMenuUI outer;
  
  CameraMenuUI$15(CameraMenuUI paramAnonymousCameraMenuUI) {
	  outer=paramAnonymousCameraMenuUI;
  }
  
  public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> args)
  {
    outer.updateButtonStates();
  }
}
