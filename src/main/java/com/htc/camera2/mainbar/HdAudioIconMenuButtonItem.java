/*
 * Shows and toggles HD audio recording as a two-state icon button whose icons depend on whether
 * the audio manager reports 3D audio support. createAvailableDrawables builds icons keyed "false"
 * and "true". onClicked flips PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED and, on 3D-capable devices,
 * keeps audio zoom and the user-selected flags consistent with it. getImageDrawable maps the
 * current setting back to an icon and talkback text, so the map must be built before it is called.
 */
package com.htc.camera2.mainbar;

import android.graphics.drawable.Drawable;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.R;

import java.util.HashMap;

/**
 * Menu button item to toggle HD audio or 3D audio (depends on device capability).
 */
public class HdAudioIconMenuButtonItem extends IconMenuButtonItem
{
	private final boolean[] m_booleanValue = {false, true};
	/**
	 * Null until createAvailableDrawables runs; keys are String.valueOf of a boolean.
	 */
	private HashMap<String, MenuIconDrawable> m_IconDrawablesMap;


	// Constructor.
	public HdAudioIconMenuButtonItem(HTCCamera cameraActivity)
	{
		super(cameraActivity);
	}


	@Override
	protected void createAvailableDrawables()
	{
		// Built once, so the 3D support check below decides the icon set only at that time.
		if (m_IconDrawablesMap == null) {
			m_IconDrawablesMap = new HashMap<String, MenuIconDrawable>();

			IAudioManager audioManager = m_CameraActivity.getComponentManager().getComponent(IAudioManager.class);
			// With 3D support, true gets the high-res icon and false the surround sound icon;
			// otherwise the audio on/off icons and the HD audio title are used.
			if (audioManager.is3DAudioSupported()) {
				String title = getContext().getResources().getString(R.string.common_nn_audio);
				for (boolean value : m_booleanValue) {
					MenuIconDrawable iconDrawable = new MenuIconDrawable(m_Res);
					if (value) {
						iconDrawable.setupIconDrawable(
								getResBitmap(R.drawable.camera_icon_btn_high_res),
								title,
								String.valueOf(value),
								m_drawableWidth);
					} else {
						iconDrawable.setupIconDrawable(
								getResBitmap(R.drawable.camera_icon_btn_surround_sound),
								title,
								String.valueOf(value),
								m_drawableWidth);
					}

					m_IconDrawablesMap.put(String.valueOf(value), iconDrawable);
				}
			} else {
				String title = getContext().getResources().getString(R.string.icon_menu_item_hd_audio_txt);
				for (boolean value : m_booleanValue) {
					MenuIconDrawable iconDrawable = new MenuIconDrawable(m_Res);
					if (value) {
						iconDrawable.setupIconDrawable(
								getResBitmap(R.drawable.camera_icon_btn_audio_on),
								title,
								String.valueOf(value),
								m_drawableWidth);
					} else {
						iconDrawable.setupIconDrawable(
								getResBitmap(R.drawable.camera_icon_btn_audio_off),
								title,
								String.valueOf(value),
								m_drawableWidth);
					}

					m_IconDrawablesMap.put(String.valueOf(value), iconDrawable);
				}
			}
		}
	}

    @Override
    protected boolean onClicked()
    {
        // update Property in cameraSettings
		IAudioManager audioManager = m_CameraActivity.getComponentManager().getComponent(IAudioManager.class);
		// Only on 3D-capable devices does the toggle also coordinate audio zoom.
		if (audioManager.is3DAudioSupported()) {
			boolean enableHdAudio = m_CameraActivity
					.getProperty(HTCCamera.PROPERTY_SETTINGS)
					.getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED);
			boolean isUserSelectedEnabled = m_CameraActivity
					.getProperty(HTCCamera.PROPERTY_SETTINGS)
					.isHdAudioUserSelectedEnabled
					.getValue();
			// Before flipping, aligns the user-selected flag with the current HD value, e.g. HD on
			// with user-selected false becomes true.
			if (enableHdAudio != isUserSelectedEnabled) {
				m_CameraActivity
						.getProperty(HTCCamera.PROPERTY_SETTINGS)
						.isHdAudioUserSelectedEnabled
						.setValue(enableHdAudio);
			}

			// Flips the HD setting, then reads it back so the branches below act on the stored
			// value.
			m_CameraActivity
					.getProperty(HTCCamera.PROPERTY_SETTINGS)
					.setProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED, !enableHdAudio);

			enableHdAudio = m_CameraActivity
					.getProperty(HTCCamera.PROPERTY_SETTINGS)
					.getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED);
			// Turning HD on forces audio zoom off; turning it off restores audio zoom only if the
			// user had selected it. Example: HD off with zoom user-selected, one click gives HD on
			// and zoom off, a second gives HD off and zoom on again.
			if (enableHdAudio) {
				m_CameraActivity
						.getProperty(HTCCamera.PROPERTY_SETTINGS)
						.isAudioZoomEnabled
						.setValue(false);
				m_CameraActivity
						.getProperty(HTCCamera.PROPERTY_SETTINGS)
						.isHdAudioUserSelectedEnabled
						.setValue(true);
			} else {
				if (m_CameraActivity
						.getProperty(HTCCamera.PROPERTY_SETTINGS)
						.isAudioZoomUserSelectedEnabled
						.getValue()) {
					m_CameraActivity
							.getProperty(HTCCamera.PROPERTY_SETTINGS)
							.isAudioZoomEnabled
							.setValue(true);
				}
				// In both branches the user-selected HD flag ends equal to the new HD value.
				m_CameraActivity
						.getProperty(HTCCamera.PROPERTY_SETTINGS)
						.isHdAudioUserSelectedEnabled
						.setValue(false);
			}
		} else {
			// Without 3D support only the HD flag is toggled; audio zoom and the user-selected
			// flags stay unchanged.
			m_CameraActivity
					.getProperty(HTCCamera.PROPERTY_SETTINGS)
					.setProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED,
							!m_CameraActivity
									.getProperty(HTCCamera.PROPERTY_SETTINGS)
									.getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED));
		}

        return super.onClicked();
    }

	@Override
	protected Drawable getImageDrawable()
    {
    	// toString on the stored Boolean yields "true" or "false", matching the keys built in
    	// createAvailableDrawables.
    	m_iconDrawable = m_IconDrawablesMap.get(m_CameraActivity
				.getProperty(HTCCamera.PROPERTY_SETTINGS)
				.getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED).toString());
    	boolean enableHdAudio = m_CameraActivity
                .getProperty(HTCCamera.PROPERTY_SETTINGS)
                .getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
                .booleanValue();
        // Talkback text follows the HD setting whichever icon set was built.
        if (enableHdAudio) {
            this.setContentDescription(getContext().getResources().getText(R.string.talkback_hd_audio_on));
        } else {
            this.setContentDescription(getContext().getResources().getText(R.string.talkback_hd_audio_off));
        }
        return m_iconDrawable;
    }
}
