/*
 * Shows the share sheet full screen in a landscape layout. onCreate sets the full-screen flag
 * before the base class creates the activity. setContentView ignores the requested layout,
 * inflates its own, and swaps the sliding panel's width and height for the 90 degree turn. Every
 * exit animation is replaced with a slide-to-the-right variant.
 */
package com.htc.camera2.share;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.htc.camera2.R;
import com.htc.lib1.cc.app.HtcShareActivity;
import com.htc.lib1.cc.widget.HtcShareSlidingUpPanelLayout;

public class ShareActivityLand extends HtcShareActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	super.onCreate(savedInstanceState);
    }

	@Override
    public void setContentView(int layoutResID) {
    	super.setContentView(R.layout.specific_share_activity_land);
    	Resources res = getBaseContext().getResources();
		DisplayMetrics mDM = res.getDisplayMetrics();

        // set layout as clock wise 90 degree. Otherwise, the layout will follow origin orientation.
		HtcShareSlidingUpPanelLayout m_ShareSlidingUpPanelLayout =  (HtcShareSlidingUpPanelLayout)findViewById(R.id.sliding_layout);
        ViewGroup.LayoutParams param = m_ShareSlidingUpPanelLayout.getLayoutParams();
        // Display width and height are swapped, so metrics of 1920x1080 give a panel 1080 wide and
        // 1920 tall.
        param.width = mDM.heightPixels;
        param.height = mDM.widthPixels;
        // Both pivot coordinates use half the new width, for example (540, 540), a point equally
        // far from the panel's top and left edges.
        m_ShareSlidingUpPanelLayout.setPivotX(param.width / 2);
        m_ShareSlidingUpPanelLayout.setPivotY(param.width / 2);
        m_ShareSlidingUpPanelLayout.requestLayout();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
    	int enterId = enterAnim;
    	int exitId = exitAnim;
    	// The expand slide-down exit maps to the expand slide-right; every other exit, including
    	// 0, maps to the plain slide-right, and the enter animation passes through unchanged.
    	if(exitAnim == R.anim.slide_out_down_from_expand){
    		exitId = R.anim.specific_share_slide_out_right_from_expand;
    	}else{
    		exitId = R.anim.specific_share_slide_out_right;
    	}
        super.overridePendingTransition(enterId, exitId);
    		
    }
    
}
