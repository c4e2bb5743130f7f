/*
 * Maps the face-beautifier setting of the active camera, a fraction from 0 to 1, to whole levels 0
 * to 10 on a scale labelled at every second level. updateLevel reads the setting and converts it
 * with mapToLevel; onLevelChanged converts the chosen level back with mapFromLevel and writes it
 * before the base class handles the change.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;

public class MakeUpScaleMeterItem extends ScaleMeterItem {
    private String[] m_TextViewValues = {
            "0  ", "2  ", "4  ", " 6 ", "  8", "10"
    };

    public MakeUpScaleMeterItem(Context context) {
        super(context, 10, 0);
        getTitleBar().setVisibility(View.GONE);
        setTextViews();

    }

    private void setTextViews() {
        LOG.V(TAG, "setTextViews() - start");
        // The base column is cleared before the six labels are added.
        getScaleTextColumn().removeAllViews();
        for (int i = 0; i < m_TextViewValues.length; i++) {
            TextView view = new TextView(getContext());
            android.widget.LinearLayout.LayoutParams param = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.image_property_degree_text_size));
            view.setText(m_TextViewValues[i]);
            getScaleTextColumn().addView(view, param);

            // Spacers of equal weight between the labels share the column's free space evenly;
            // none follows the last label, so 6 labels get 5 gaps.
            if (i != m_TextViewValues.length - 1) {
                View spaceview = new View(getContext());
                android.widget.LinearLayout.LayoutParams spaceparam = new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1, 1);
                getScaleTextColumn().addView(spaceview, spaceparam);
            }
        }

        LOG.V(TAG, "setTextViews() - end");
    }

    public static int mapToLevel(float normValue) {

        if (normValue < 0) {
            normValue = 0.0f;
        }
        else if (normValue > 1) {
            normValue = 1.0f;
        }
        // Clamps to [0, 1], then rounds; for example, 0.26 gives 2.6 and then level 3, and 1.4
        // gives level 10.
        return Math.round(normValue * 10);
    }

    public static float mapFromLevel(int level) {

        // Inverse of mapToLevel for whole levels; for example, level 3 gives 0.3.
        return level / 10f;
    }

    @Override
    public void onLevelChanged() {

        // The setting is written before the base class reacts, so it already holds the new value.
        setMakeUpValue();
        super.onLevelChanged();
    }

    private void setMakeUpValue() {

        float nromValue = mapFromLevel(getLevel());
        LOG.V(TAG, "setLevel:" + nromValue + ",getLevel():" + getLevel());

        // Main and front cameras keep separate levels, picked by the camera type at the moment of
        // the change.
        if (((HTCCamera) getContext()).cameraType.getValue().isMainCamera()) {
            ((HTCCamera) getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_MAIN_FACE_BEAUTIFIER_LEVEL, nromValue);
        }
        else {
            ((HTCCamera) getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL, nromValue);
        }
    }

    @Override
    public int updateLevel() {
        float interval = 0;

        if (((HTCCamera) getContext()).cameraType.getValue().isMainCamera()) {
            interval = ((HTCCamera) getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_MAIN_FACE_BEAUTIFIER_LEVEL).floatValue();
        }
        else {
            interval = ((HTCCamera) getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL).floatValue();
        }

        // A stored value outside [0, 1] is clamped, so the result is always 0 to 10.
        return mapToLevel(interval);
    }

}
