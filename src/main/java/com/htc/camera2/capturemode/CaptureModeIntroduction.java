/*
 * Lets a capture mode show a one-time introduction screen and remembers in the settings, under the
 * component name plus "Intro", whether the user has confirmed it. showIntroUI reads that flag and,
 * on the first real show, builds the UI once: the subclass's configUI, a confirm-button listener
 * and a back-key handler. It then passes the show or hide request to the subclass through showUI_l
 * under mUILock. Confirming writes "true" and asks ICaptureModeManager to dismiss the intro. A
 * reset to defaults writes "false" so the intro can appear again.
 */
package com.htc.camera2.capturemode;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;

public abstract class CaptureModeIntroduction extends CameraComponent
{
	protected Button mConfirmButton;
	private CaptureMode mCaptureMode;
	
	/**
	 * Set only after the one-time UI setup in initUIComponent finishes; rotation events are
	 * ignored until then.
	 */
	private boolean mInitUIComponent = false;
	private boolean mShowingIntroUI = false;
	private Object mUILock = new Object();
	private Object mSettingsLock = new Object();
	
	private String mName;

	protected CaptureModeIntroduction(String name, CaptureMode captureMode) {
		super(name, true, captureMode.getCameraThread());
		mName = name+"Intro";
		mCaptureMode = captureMode;
		
		registerIsResettingToDefaultCallback();
	}
	
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
	}
	
	/**
	 * A missing key is seeded with "false" and reported as not shown; any stored value other than
	 * "false" counts as shown.
	 */
	public final boolean isIntroductionEverShown() {
		synchronized (mSettingsLock) {
			boolean show = false;
			String val = getSettings().getString(mName, null);
			if (val == null) {
				getSettings().set(mName, "false");
			} else if (!val.equals("false")) {
				show = true;
			}
			
			return show;
		}
	}
	
	/**
	 * Returns true only when the intro is actually shown; a redundant request, a hide, or a show
	 * for an intro already confirmed returns false. For example, show(true) while hidden with the
	 * stored value "true" clears the flag and returns false without touching the UI.
	 */
	public final boolean showIntroUI(boolean show) {
		//Refine showing flag
		if (!mShowingIntroUI && !show) {
			return false;
		} else if (mShowingIntroUI && show) {
			return false;
		} else if (!show) {
			mShowingIntroUI = show;
		} else {
			boolean flag = isIntroductionEverShown();
			if (flag) {
				mShowingIntroUI = false;
				return false;
			}
			mShowingIntroUI = show;
		}
		
		initUIComponent();
		
		// Subclass show/hide code runs under the same lock as onRotate, so a rotation cannot
		// interleave with it.
		synchronized (mUILock) {
			showUI_l(show);
		}
		
		return show;
	}
	
	@Override
	protected void onUIRotationChanged(UIRotation prevUIRotation, UIRotation uiRotation)
	{
		// Skips rotation before configUI has run, because the subclass views may not exist yet.
		if (mInitUIComponent) {
			synchronized (mUILock) {
				onRotate(prevUIRotation, uiRotation);
			}
		}
	}

	// ========================================================================
	// Private Methods
	// ========================================================================
	private void registerIsResettingToDefaultCallback()
	{
		// When resetting to default turns true, the stored value goes back to "false", so the next
		// showIntroUI(true) displays the intro again.
		this.getCameraActivity().isResettingToDefault.addChangedCallback(new PropertyChangedCallback<Boolean>(){
			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> args)
			{
				if (args.newValue) {
					getSettings().set(CaptureModeIntroduction.this.mName, "false");
				}
			}
		});
	}
	
	private void initUIComponent() {
		if (mInitUIComponent) {
			return;
		}
		
		// InitUIComponent
		configUI();
		
		// configUI must assign mConfirmButton; if it does not, this throws before mInitUIComponent
		// is set.
		if (mConfirmButton == null) {
			throw new RuntimeException("You have to have one Button in your layout!");
		} else {
			// Set Confirm Button Click Listener			
			mConfirmButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					//set capture mode id value to "true"
					getSettings().set(CaptureModeIntroduction.this.mName, "true");
					
					// The value "true" is written before dismissal, so later
					// isIntroductionEverShown calls report the intro as shown.
					ICaptureModeManager manager = getUIComponent(ICaptureModeManager.class);
					manager.dismissIntroduction(mCaptureMode);
				}
			});
		}
		
		// Add Back Key Listener
		HTCCamera activity = getCameraActivity();
		activity.keyDownEvent.addHandler(new EventHandler<KeyEventArgs>(){
			@Override
			public void onEventReceived(Event<KeyEventArgs> sender, Object key, KeyEventArgs e) {
				// The back key is consumed only while the intro is showing; otherwise it passes to
				// other handlers.
				if (e.keyCode == KeyEvent.KEYCODE_BACK && mShowingIntroUI) {
					showIntroUI(false);
					e.setHandled();
					
					ICaptureModeManager manager = getUIComponent(ICaptureModeManager.class);
					if (manager != null && manager.commandCaptureMode != null) {
						// For the command capture mode, backing out of the intro also closes the
						// activity rather than just hiding the page.
						if (manager.commandCaptureMode.equals(mCaptureMode)) {
							LOG.W(TAG, "press back key on intro page of command capture mode. Finish app.");
							getCameraActivity().finish();
						}
					}
				}
			}
		});
		
		// Set last, so that a failed setup (missing button) lets the next call run configUI again.
		mInitUIComponent = true;
	}
	
	// ========================================================================
	// Abstract Methods
	// ========================================================================
	protected abstract void configUI();
	
	/**
	 * Called with mUILock held; show is true to display the intro and false to hide it.
	 */
	protected abstract void showUI_l(boolean show);
	
	protected abstract void onRotate(UIRotation prevUIRotation, UIRotation uiRotation);
}
