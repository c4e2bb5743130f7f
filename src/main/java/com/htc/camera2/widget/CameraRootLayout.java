package com.htc.camera2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * The root container of the camera UI.
 */
public class CameraRootLayout extends RelativeLayout
{
	public CameraRootLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
	
    
	/**
	 * outChildren is left unchanged, so no descendant of this layout is added to the accessibility
	 * children list.
	 */
	@Override
	public void addChildrenForAccessibility(ArrayList<View> outChildren) 
	{
		// Children are intentionally not exposed for accessibility.
	}
}
