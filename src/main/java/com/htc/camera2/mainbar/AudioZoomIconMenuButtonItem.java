/*
 * Shows and toggles the audio zoom setting as a two-state icon button. createAvailableDrawables
 * builds one icon per boolean state, keyed by its string form. onClicked flips isAudioZoomEnabled
 * and copies the result into isAudioZoomUserSelectedEnabled. getImageDrawable then picks the icon
 * and talkback text matching the current value, so it needs the map built first.
 */
package com.htc.camera2.mainbar;

import android.graphics.drawable.Drawable;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;

import java.util.HashMap;

/**
 * Menu button item for audio zoom.
 */
public class AudioZoomIconMenuButtonItem extends IconMenuButtonItem
{
    /**
     * The two states to build icons for; iterating it yields the keys "false" and "true".
     */
    private final boolean[] m_booleanValue = {
            false, true
    };
    /**
     * Icons keyed by String.valueOf of the setting value; stays null until
     * createAvailableDrawables runs.
     */
    private HashMap<String, MenuIconDrawable> m_IconDrawablesMap;

    public AudioZoomIconMenuButtonItem(HTCCamera cameraActivity)
    {
        super(cameraActivity);
    }

    @Override
    protected void createAvailableDrawables()
    {
        // Builds the icons only once; later calls keep the existing map.
        if (m_IconDrawablesMap == null) {
            m_IconDrawablesMap = new HashMap<String, MenuIconDrawable>();

            String title = getContext().getResources().getString(R.string.icon_menu_item_audio_zoom_txt);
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

                // This key must match the String.valueOf lookup in getImageDrawable, or that
                // lookup returns null.
                m_IconDrawablesMap.put(String.valueOf(value), iconDrawable);
            }
        }
    }

    @Override
    protected boolean onClicked()
    {
        this.m_CameraActivity
                .getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled
                .setValue(!this.m_CameraActivity
                        .getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled
                        .getValue());

        // Mirrors the new value into the user-selected flag, so one click from off leaves both
        // flags true; HdAudioIconMenuButtonItem reads this flag when deciding whether to turn
        // audio zoom back on.
        if (this.m_CameraActivity
                .getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled
                .getValue()) {
            m_CameraActivity
                    .getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomUserSelectedEnabled
                    .setValue(true);
        } else {
            m_CameraActivity
                    .getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomUserSelectedEnabled
                    .setValue(false);
        }
        return super.onClicked();
    }

    @Override
    protected Drawable getImageDrawable()
    {
        // Uses the same "true"/"false" key form built above.
        m_iconDrawable = m_IconDrawablesMap.get(String.valueOf(m_CameraActivity
                .getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled.getValue()));
        if (m_CameraActivity
                .getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled.getValue()) {
            this.setContentDescription(getContext().getResources().getText(R.string.talkback_audio_zoom_on));
        } else {
            this.setContentDescription(getContext().getResources().getText(R.string.talkback_audio_zoom_off));
        }
        return m_iconDrawable;
    }
}
