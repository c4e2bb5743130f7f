package com.htc.camera2.component;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.htc.camera2.CameraMode;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.effect.HdrVideoScene;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

class CameraModeScreen$PreviewStartedListener implements com.htc.camera2.property.c<Boolean> {

    final CameraModeScreen owner;
    
    CameraModeScreen$PreviewStartedListener(final CameraModeScreen owner) {
		this.owner = owner;
	}

	/**
	 * Acts only when preview starts; a stop leaves the icons and the changing flag untouched.
	 */
	@Override
	public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
		
		// handle preview status
		if(e.newValue){
			// hide initial mode image
			if (this.owner.m_InitialModeImageView != null){				
				View splashImageParent = (View)this.owner.m_InitialModeImageView.getParent();
				this.owner.showUI(splashImageParent, false, false);		
			}

			// hide mode icon after capture mode changed
			if (this.owner.m_ModeImageView != null)
			{
				if (this.owner.getCameraMode() == CameraMode.Video &&
					this.owner.m_EffectManager != null &&
					(this.owner.m_EffectManager.currentVideoScene.getValue() instanceof HdrVideoScene))  // hide video icon for HDR
				{
					// fade out with view alpha animation
					ImageView view = this.owner.m_ModeImageView;
					View parentView = (View)view.getParent();
					// The fade runs only on a visible container: 800 ms delay plus 700 ms fade,
					// 1.5 s in all.
					if(parentView.getVisibility() == View.VISIBLE){										
						AlphaAnimation fade = new AlphaAnimation(1, 0);
						fade.setStartOffset(800);
						fade.setDuration(700);							
						// The view is made invisible before the fade starts, so it stays hidden
						// once the animation ends.
						parentView.setVisibility(View.INVISIBLE);
						parentView.clearAnimation();
						parentView.startAnimation(fade);
					}
				}
				else if (FeatureConfig.isCMCC())
				{
					this.owner.showUI((View)this.owner.m_ModeImageView.getParent(), false, false);
				}
				else
				{				
					this.owner.showUI((View)this.owner.m_ModeImageView.getParent(), false, true);
				}
			}

			// change state
			this.owner.m_IsChangingCaptureMode = false;

		}
	}
}
