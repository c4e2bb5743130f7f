/*
 * Drives the face-beautifier (makeup) toggle in the icon menu using two fixed icons, one for on
 * and one for off. A click negates the stored photo or video preference. In photo mode it also
 * raises the makeup-state event, and when HDR and makeup cannot be active together it mirrors a
 * status key, moves HDR scenes to the auto scene on switch-on, and may restore the saved
 * front-camera scene on switch-off. createAvailableDrawables must run before getImageDrawable is
 * asked for an enabled icon, because that call reads the cached pair it builds.
 */
package com.htc.camera2.mainbar;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.event.EventArgs;

public class MakeupIconMenuButtonItem extends IconMenuButtonItem
{

    private final String m_PhotoPreferenceKey = "pref_live_face_beautifier";
    private final String m_VideoPreferenceKey = "pref_videolive_face_beautifier";
    private final String m_PhotoMakeUpStatusPreferenceKey = "pref_live_face_beautifier_current_status";
    /**
     * Index 0 holds the on icon and index 1 the off icon; the array stays null until
     * createAvailableDrawables fills it.
     */
    private MenuIconDrawable[] m_IconDrawablesMap;
    
	private final String PREF_FRONTCAM_CUSTOM_PHOTOSCENE = "frontcam-custom-photoscene";
	/**
	 * Both managers are looked up lazily on first need and then reused.
	 */
	private IEffectManager m_EffectManager;
	private ICaptureModeManager m_CaptureModeManager;
	
    /**
     * Initializes a new instance of MakeupIconMenuButtonItem class.
     * 
     * @param context The camera activity.
     */
    public MakeupIconMenuButtonItem(HTCCamera context) {
        super(context);
    }

    @Override
        protected boolean onClicked()
        {
            Boolean isLiveMakeUpOn = Boolean.FALSE;
            if(m_CameraActivity.cameraMode.getValue().equals(CameraMode.Photo)) {
                // Negates the stored photo value, falling back to the checked state when none is
                // stored, and writes the result back.
                isLiveMakeUpOn = !m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getBoolean(m_PhotoPreferenceKey, isChecked());
                m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).set(m_PhotoPreferenceKey, isLiveMakeUpOn);
                // When HDR and makeup cannot be active at once, the status key mirrors the new
                // state and scenes are reconciled.
                if (!FeatureConfig.isSupportHdrMakeUpEnabledSimultaneously()) {
                    m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).set(m_PhotoMakeUpStatusPreferenceKey, isLiveMakeUpOn);
                    boolean isLiveMakeUpOnFlag = (isLiveMakeUpOn == Boolean.TRUE) ? true : false;
                    if (isLiveMakeUpOnFlag) {
                        if (m_EffectManager == null) {
                            m_EffectManager = m_CameraActivity.getComponentManager().getComponent(IEffectManager.class);
                        }
                        if (m_EffectManager != null) {
                            EffectBase currentScene = m_EffectManager.currentScene.getValue();
                            // Switching on while an HDR or auto-HDR scene is active moves to the
                            // auto scene.
                            if (currentScene instanceof AutoHdrScene ||
                                    currentScene instanceof HdrScene) {
                                m_EffectManager.setCurrentScene(AutoScene.class);
                                LOG.V("MakeupIconMenuButtonItem", "Live MakeUp = On, setScene = AutoScene");
                            }
                        }

                    }
                    // Invoked whichever way the toggle went; it acts only on switch-off.
                    checkCustomHdrState(isLiveMakeUpOn);
                }

                // The event fires only for photo mode; video mode just toggles its own key.
                m_CameraActivity.liveMakeUpStateChangedEvent.raise(this, EventArgs.empty);
            } else {
                isLiveMakeUpOn = !m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getBoolean(m_VideoPreferenceKey, isChecked());
                m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).set(m_VideoPreferenceKey, isLiveMakeUpOn);
            }
            return super.onClicked();
        }

    /**
     * Get the drawable(Icon) of makeup. 
     */
    @Override
        protected Drawable getImageDrawable()
        {
            LOG.V("MakeupIconMenuButtonItem", "getImageDrawable() - " + isEnabled());
            Drawable iconDrawable;
            // When enabled, the current mode's preference picks the cached on or off icon from the
            // array.
            if (isEnabled()) {
                Boolean isLiveMakeUpOn = Boolean.FALSE;
                if(m_CameraActivity.cameraMode.getValue().equals(CameraMode.Photo)) {
                    isLiveMakeUpOn = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getBoolean(m_PhotoPreferenceKey, isChecked());
                } else {
                    isLiveMakeUpOn = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getBoolean(m_VideoPreferenceKey, isChecked());
                }
                if (isLiveMakeUpOn) {
                    iconDrawable = m_IconDrawablesMap[0];
                } else {
                    iconDrawable = m_IconDrawablesMap[1];
                }
            } else {

                // Disabled: a new off icon is built on every call, whatever the preference holds.
                MenuIconDrawable drawable = new MenuIconDrawable(m_Res);
                Bitmap btm = getResBitmap(R.drawable.camera_icon_btn_makeup_off);
                String offStr = getContext().getResources().getString(R.string.off_capital);
                drawable.setupIconDrawable(btm, getContext().getResources().getString(R.string.icon_menu_item_makeup_txt), offStr, m_drawableWidth);
                iconDrawable = drawable;
            }
            // Kept in the inherited field as well as returned.
            m_iconDrawable = iconDrawable;

            return iconDrawable;
        }

    @Override
        protected void createAvailableDrawables()
        {
            LOG.V("MakeupIconMenuButtonItem", "createAvailableDrawables() ++");
            // Built once; later calls keep the existing pair.
            if (m_IconDrawablesMap == null) {
                m_IconDrawablesMap = new MenuIconDrawable[2];
                String titleStr = getContext().getResources().getString(R.string.icon_menu_item_makeup_txt);
                String onStr = getContext().getResources().getString(R.string.on_capital);
                String offStr = getContext().getResources().getString(R.string.off_capital);

                MenuIconDrawable OnDrawable = new MenuIconDrawable(m_Res);
                OnDrawable.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_makeup_on), titleStr, onStr, m_drawableWidth);
                MenuIconDrawable offDrawable = new MenuIconDrawable(m_Res);
                offDrawable.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_makeup_off), titleStr, offStr, m_drawableWidth);

                // the mappings of drawable and the corresponding value..
                m_IconDrawablesMap[0] = OnDrawable;
                m_IconDrawablesMap[1] = offDrawable;
            }
        }

    private void checkCustomHdrState(Boolean isLiveMakeUpOn){
		// Acts only after makeup has been turned off on the front camera in photo mode outside
		// service mode.
		if( !isLiveMakeUpOn && m_CameraActivity!=null &&
				m_CameraActivity.cameraType.getValue().isFrontCamera() && 
				m_CameraActivity.cameraMode.getValue() == CameraMode.Photo &&
				!m_CameraActivity.isServiceMode()) {
			if(m_EffectManager == null ) {
				m_EffectManager = m_CameraActivity.getComponentManager().getComponent(IEffectManager.class);
			}
			if( m_EffectManager != null ) {
				if(m_CaptureModeManager == null ) {
					m_CaptureModeManager = m_CameraActivity.getComponentManager().getComponent(ICaptureModeManager.class);
				}
				// Also requires the front-camera capture mode before any scene is touched.
				if( m_CaptureModeManager != null &&
					m_CaptureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode ) {
					CameraSettings cameraSettings = 
							m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
					if( cameraSettings != null ) {
						FlashMode flashMode = cameraSettings.flashMode.getValue();
						// With flash off, restores the saved front-camera custom scene. If none is
						// saved, the default is auto-HDR when the front auto-HDR support flag is
						// set, and auto otherwise.
						if( flashMode == FlashMode.Off ) {
							Boolean getHdrSupport = cameraSettings.getBoolean("pref_camera_front_autohdr_support", false);
							// when flash off, auto check if there is any custom scene coming up
							EffectBase effect = m_EffectManager.findEffect(m_EffectManager
									.findEffectClass(cameraSettings.getString(
											PREF_FRONTCAM_CUSTOM_PHOTOSCENE, getHdrSupport?"autohdr":"auto")));
							Class<? extends EffectBase> bestFrontScene = effect.getClass();	
							m_EffectManager.setCurrentScene(bestFrontScene);
						}
					}
				}
			}
		}
	}
}
