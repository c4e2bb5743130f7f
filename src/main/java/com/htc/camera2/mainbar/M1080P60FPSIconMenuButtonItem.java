/*
 * Menu icon that toggles the 1080p 60fps video setting. createAvailableDrawables builds two
 * MenuIconDrawables on first use, a 30fps and a 60fps bitmap sharing one title, keyed "false" and
 * "true". getImageDrawable picks one by the current setting value and sets the matching talkback
 * description. onClicked flips the setting, restarts a running preview, then lets the base class
 * redisplay the icon.
 */
package com.htc.camera2.mainbar;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;

import java.util.HashMap;

public class M1080P60FPSIconMenuButtonItem extends IconMenuButtonItem {

    // ================================================================================
    // Constant
    // ================================================================================
    /**
     * The Icon Values
     */
    private final boolean[] m_booleanValue = new boolean[]{
            // [0]: 1080P 60FPS disabled
            false,
            // [1]: 1080P 60FPS enabled
            true};

    // ================================================================================
    // Method and Fields
    // ================================================================================

    private HashMap<String, MenuIconDrawable> m_IconDrawablesMap;

    public M1080P60FPSIconMenuButtonItem(HTCCamera activity) {
        super(activity);
    }

    @Override
    protected boolean onClicked() {
        // The setting is flipped before super.onClicked, so the base class re-reads
        // getImageDrawable and shows the icon for the new state.
        m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled
                .setValue(!m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue());
        // The preview is restarted only when it is already running, so the new frame rate applies
        // to the live preview.
        if (m_CameraActivity.getCameraThread().isPreviewStarted.getValue()) {
            LOG.V("60FPSIconMenuButtonItem", "onClick() Re-start preview to apply change FPS");
            m_CameraActivity.getCameraThread().restartPreview(null);
        }

        return super.onClicked();
    }

    @Override
    protected Drawable getImageDrawable() {
        // The lookup key String.valueOf of the boolean matches the "true" and "false" keys stored
        // in createAvailableDrawables.
        m_iconDrawable = m_IconDrawablesMap.get(String.valueOf(m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue()));
        if (m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue()) {
            setContentDescription(getContext().getResources().getText(R.string.talkback_1080P_60FPS));
        } else {
            setContentDescription(getContext().getResources().getText(R.string.talkback_1080P_30FPS));
        }
        return m_iconDrawable;
    }

    /**
     * Creates the available drawables.
     */
    @Override
    protected void createAvailableDrawables() {
        // Builds the map once; later getViewOverride calls reuse the same drawables.
        if (m_IconDrawablesMap == null) {
            m_IconDrawablesMap = new HashMap<String, MenuIconDrawable>();
            Context context = getContext();
            String title = context.getResources().getString(R.string.icon_menu_item_1080P_60FPS_txt);

            for (boolean currenValue : m_booleanValue) {
                MenuIconDrawable iconDrawable = new MenuIconDrawable(m_Res);
                if (currenValue) {
                    // true maps to the 60fps bitmap and false to the 30fps bitmap. Both share one
                    // title, which is split over two lines if it is too wide.
                    iconDrawable.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_60_fps), title,
                            String.valueOf(currenValue), m_drawableWidth);
                } else {
                    iconDrawable.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_30_fps), title,
                            String.valueOf(currenValue), m_drawableWidth);
                }

                m_IconDrawablesMap.put(String.valueOf(currenValue), iconDrawable);
            }
        }
    }

}
