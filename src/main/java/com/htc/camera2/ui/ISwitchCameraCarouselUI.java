package com.htc.camera2.ui;

import android.view.MotionEvent;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.UIState;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.UIComponent;

/**
 * Interface that switch camera carousel UI must implement.
 */
public abstract class ISwitchCameraCarouselUI extends UIComponent {

	// Public constants
	/**
	 * Property for the UI state of the carousel.
	 */
	public static final PropertyKey<UIState> PROPERTY_CAROUSEL_UI_STATE = new PropertyKey<>(
			"CarouselUIState", UIState.class, ISwitchCameraCarouselUI.class, UIState.Closed);

	// Public methods
	public abstract void notifyTouchEvent(MotionEvent event);

	/**
	 * Initialize new ISwitchCameraCarouselUI instance.
	 */
	protected ISwitchCameraCarouselUI() {
		// Subclasses get fixed base arguments; none come from the caller.
		super(null, false, null, 0);
	}

	/**
	 * Initialize new ISwitchCameraCarouselUI instance.
	 */
	protected ISwitchCameraCarouselUI(String name, boolean hasHandler, HTCCamera cameraActivity, int baseLayoutId) {
		super(name, hasHandler, cameraActivity, baseLayoutId);
	}

}
