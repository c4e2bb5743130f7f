/*
 * Keeps the exposure button's text in the form "<value>" optionally followed by a "(...)" suffix
 * for the additional EV. updateExposureValue rewrites the leading value and keeps the suffix;
 * updateAdditionalExposureValue rewrites the suffix and keeps the value. The constructor sets the
 * icon and starts from value "0".
 */
package com.htc.camera2.manualcapture;

import android.content.Context;
import android.util.AttributeSet;

import com.htc.camera2.R;

/**
 * The toggle button that shows exposure adjustment.
 */
public final class ExposureToggleButton extends ToggleSeekBarButton 
{
	//======================================================================================================
	public ExposureToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setButtonIndicatorDrawable(context.getResources().getDrawable(R.drawable.camera_icon_btn_exposure_s));
		
		updateExposureValue("0");
	}

	//======================================================================================================
	public void updateExposureValue(String value)
	{
	    boolean bFindAdditionEVString = false;
	    String strAdditionEV = "";
	    String strOriginal = getButtonContentText();
	    
        // The suffix runs from the first "(" to the end of the text. Example: "+1.0(+0.3)" updated
        // with "0" while the seek bar is lit becomes "AUTO(+0.3)".
        if(strOriginal.indexOf("(") != -1)
            bFindAdditionEVString = true;
        
        if(bFindAdditionEVString)
            strAdditionEV = strOriginal.substring(strOriginal.indexOf("("), strOriginal.length());
	    
        // Value 0 with the seek bar light on shows "AUTO" followed by the additional EV string
	    if(value.equals("0") && m_SeekBar.isLightOn())
        {
	        setButtonContentText("");
            setButtonContentText("AUTO" + strAdditionEV);
        }
	    else
        {
            setButtonContentText(value + strAdditionEV);
            // Only a value other than auto expands the button, e.g. "-0.7" with no suffix gives
            // "-0.7".
            expand();
        }
	}
	
	//======================================================================================================
	public void updateAdditionalExposureValue(String value)
	{
	    boolean bFindAdditionEVString = false;
	    String strNewValue = "";
	    String strOriginal = getButtonContentText();
	    
	    if(strOriginal.indexOf("(") != -1)
	        bFindAdditionEVString = true;
	    
	    // Delete orignial additional EV string
	    if(bFindAdditionEVString)
	        strNewValue = strOriginal.substring(0, strOriginal.indexOf("("));
	    else
            strNewValue = strOriginal;
	    
	    // Add new additional string
	    if(value.isEmpty() == false)
	        strNewValue += "(" + value + ")";
	    
	    // The text is cleared before the new value is set, in the same way updateExposureValue
	    // does.
	    setButtonContentText("");
	    setButtonContentText(strNewValue);
	}
}
