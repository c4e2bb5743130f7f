/*
 * Drives the selfie-panorama button that switches between the wide and widest capture types. A
 * click is refused while the selfie-panorama controller is present but not yet active or is
 * capturing. Otherwise the new type is set through the controller, and getImageDrawable picks the
 * icon and description by reading the capture-type setting back. Both icons are built once into a
 * map keyed by capture type.
 */
package com.htc.camera2.mainbar;

import android.graphics.drawable.Drawable;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureType;

import java.util.HashMap;

public class SelfiePanoramaTypeSwitchIconMenuItem extends IconMenuButtonItem{
    /**
     * Holds exactly two icons, one for wide and one for widest, filled by
     * createAvailableDrawables.
     */
    private HashMap<SelfiePanoramaCaptureType, MenuIconDrawable> m_IconDrawablesMap;

    public SelfiePanoramaTypeSwitchIconMenuItem(HTCCamera cameraActivity) {
        super(cameraActivity);
    }

    @Override
    protected boolean onClicked() {
        boolean isSelfiePanoramaSetupDone;
        ISelfiePanoramaController selfiePanoramaController = ((HTCCamera)getContext()).getComponentManager().getComponent(ISelfiePanoramaController.class);
        // With no controller the checks are skipped, and the click still reaches
        // switchCaptureType, which only logs, and then the base handler.
        if(selfiePanoramaController != null)
        {
            isSelfiePanoramaSetupDone = selfiePanoramaController.isSelfiePanoramaActive.getValue();
            if(!isSelfiePanoramaSetupDone)
            {
                //show selfie type switch icon, but selfie panorama is not setup done. Switch is NOT allowed
                return false;
            }
            if(selfiePanoramaController.isSelfiePanoramaCapturing.getValue())
            {
                //selfie panorama is capturing. Switch is NOT allowed
                return false;
            }
        }
        switchCaptureType();
        return super.onClicked();
    }

    private void switchCaptureType()
    {
        ISelfiePanoramaController selfiePanoramaController = ((HTCCamera)getContext()).getComponentManager().getComponent(ISelfiePanoramaController.class);
        if(selfiePanoramaController != null)
        {
            SelfiePanoramaCaptureType selfiePanoramaCaptureType = ((HTCCamera) getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE);
            // Toggles the type: wide becomes widest, and any other value becomes wide.
            if(selfiePanoramaCaptureType.equals(SelfiePanoramaCaptureType.wide)) {
                // The change goes through the controller, not straight into settings;
                // getImageDrawable reads the setting, so the icon matches only once the controller
                // has stored it there.
                selfiePanoramaController.setSelfiePanoramaCaptureType(SelfiePanoramaCaptureType.widest);
            } else {
                selfiePanoramaController.setSelfiePanoramaCaptureType(SelfiePanoramaCaptureType.wide);
            }
        }
        else
        {
            LOG.W("SelfiePanoramaTypeSwitchIconMenuItem", "SelfiePanorama controller is null");
        }
    }

    @Override
    protected Drawable getImageDrawable() {
        final HTCCamera cameraActivity = (HTCCamera)getContext();
        final ISelfiePanoramaController selfiePanoramaController = cameraActivity.getComponentManager().getComponent(ISelfiePanoramaController.class);
        SelfiePanoramaCaptureType selfiePanoramaCaptureType;

        if(selfiePanoramaController != null)
        {
            selfiePanoramaCaptureType = ((HTCCamera) getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE);
            // Any type other than wide is shown as widest, mirroring the toggle in
            // switchCaptureType.
            if(selfiePanoramaCaptureType.equals(SelfiePanoramaCaptureType.wide))
            {
                setContentDescription(getContext().getResources().getText(R.string.selfie_panorama_wide_type));
                m_iconDrawable = m_IconDrawablesMap.get(SelfiePanoramaCaptureType.wide);
            }
            else
            {
                setContentDescription(getContext().getResources().getText(R.string.selfie_panorama_ultra_wide_type));
                m_iconDrawable = m_IconDrawablesMap.get(SelfiePanoramaCaptureType.widest);
            }
        }
        else
        {
            // No new icon is chosen here, so the icon already held in m_iconDrawable is returned
            // unchanged.
            LOG.W("SelfiePanoramaTypeSwitchIconMenuItem", "SelfiePanorama controller is null");
        }
        return m_iconDrawable;
   }

    @Override
    protected void createAvailableDrawables() {
        if(null == m_IconDrawablesMap)
        {
            m_IconDrawablesMap = new HashMap<SelfiePanoramaCaptureType, MenuIconDrawable>();

            {
                MenuIconDrawable icon = new MenuIconDrawable(m_Res);
                String title = getContext().getResources().getString(R.string.selfie_panorama_wide_type);
                icon.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_wide),
                        title, String.valueOf(SelfiePanoramaCaptureType.wide), m_drawableWidth);
                MenuIconDrawable icon2 = new MenuIconDrawable(m_Res);
                String title2 = getContext().getResources().getString(R.string.selfie_panorama_ultra_wide_type);
                icon2.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_ultra_wide),
                        title2, String.valueOf(SelfiePanoramaCaptureType.widest), m_drawableWidth);

                m_IconDrawablesMap.put(SelfiePanoramaCaptureType.wide,icon);
                m_IconDrawablesMap.put(SelfiePanoramaCaptureType.widest,icon2);
            }
        }
    }
}
