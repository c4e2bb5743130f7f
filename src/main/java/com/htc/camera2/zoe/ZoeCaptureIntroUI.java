/*
 * Builds and maintains the introduction overlay for the Zoe capture mode. configUI takes the base
 * view from the Zoe capture mode once, looks up the container, info panel, confirm button and text
 * views, and inserts a full-size ImageView as the bottom child. It then calls onRotate with a null
 * previous rotation so the layout matches the current orientation at once. onRotate moves and
 * rotates the info panel and sets a rotated background bitmap, chosen by orientation and by
 * whether the screen is 18:9; showUI_l repeats that forced rotation each time the overlay is
 * shown. deinitializeOverride detaches the background and clears the references so configUI builds
 * everything again on its next call.
 */
package com.htc.camera2.zoe;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.Util;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.CaptureModeIntroduction;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.rotate.UIRotation;

/**
 * Introduction UI class for CaptureMode
 */

public class ZoeCaptureIntroUI extends CaptureModeIntroduction {
    
    // [BEGIN] Intro View
    private ImageView mIntroBackground;
    /**
     * Container inside the inflated base view; a non-null value means configUI has already run,
     * and deinitializeOverride clears it.
     */
    private RelativeLayout mZoeInfoUIContainer;
    /**
     * Panel that onRotate aligns, gives margins and rotates; while it is null onRotate does
     * nothing.
     */
    private RelativeLayout mZoeInfoLayout;
    private TextView mIntroTitleTextView;
    private TextView mDescriptionTextView;
    //[END] Intro View
    /**
     * Constructor
     * 
     * @param captureMode : Parent CaptureMode.
     */
    protected ZoeCaptureIntroUI(CaptureMode captureMode)
    {
        super("ZoeCaptureIntroUI", captureMode);
    }
    
    
    /**
     * De-initialize UI.
     */
    @Override
    protected void deinitializeOverride()
    {
        // Tear-down only happens after configUI has run, so a second call without a new configUI
        // does nothing.
        if (mZoeInfoUIContainer != null)
        {
            // Removes the ImageView that configUI inserted at index 0, so a later configUI, which
            // adds a new one to the same container, does not leave two backgrounds stacked.
            mZoeInfoUIContainer.removeView(mIntroBackground);
            Util.recycleBitmap(mZoeInfoUIContainer);
            // With the container null, the guard in configUI lets the next call rebuild the views.
            mZoeInfoUIContainer = null;
            // With the panel null, onRotate returns at once until configUI runs again.
            mZoeInfoLayout = null;
            mIntroBackground = null;
        }
    }
    
    
    /**
     * Create and initialize UI.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void configUI()
    {
        // The whole setup runs once per configure cycle; later calls leave the existing views
        // untouched.
        if(mZoeInfoUIContainer == null) {
            ICaptureModeManager captureModeManager = getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
            CaptureMode captureMode = captureModeManager.getCaptureMode(ZoeCaptureMode.class);
            // The Zoe mode inflates its ViewStub on the first request and caches the result, so
            // repeated calls return the same view.
            View baseView = captureMode.getIntroUIBaseView();
            if(baseView == null) {
                // Every lookup that follows depends on this view, so a missing layout fails here
                // instead of with a null dereference later.
                throw new RuntimeException("Can't get UI layout");
            }
            // Returning true consumes each touch that reaches the base view, so taps on the
            // overlay are not passed on to its parent while the intro is up.
            baseView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            mZoeInfoUIContainer = (RelativeLayout)baseView.findViewById(R.id.zoe_info_container);
            mZoeInfoLayout = (RelativeLayout)mZoeInfoUIContainer.findViewById(R.id.zoe_info_layout);
            mConfirmButton = (Button)mZoeInfoUIContainer.findViewById(R.id.zoe_intro_button);
            mConfirmButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Gives a pressed highlight by hand: the down event sets one color and the up
                    // event restores the other.
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        mConfirmButton.setBackgroundColor(Color.parseColor("#323840"));
                    }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                        mConfirmButton.setBackgroundColor(Color.parseColor("#3bba75"));
                    }                            
                    // Returning false leaves the event unhandled, so the button's own click
                    // processing still runs after the color change.
                    return false;
                }
            });
            // The background image is created in code rather than in the layout, which is why
            // deinitializeOverride has to remove it explicitly.
            mIntroBackground = new ImageView(getCameraActivity());
            // The container's own LayoutParams object is set to MATCH_PARENT in both directions
            // and then also handed to the ImageView, so the image fills the container.
            RelativeLayout.LayoutParams currentInfoParams = (RelativeLayout.LayoutParams)mZoeInfoUIContainer.getLayoutParams();
            currentInfoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            currentInfoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mIntroBackground.setLayoutParams(currentInfoParams);
            // Index 0 draws the image beneath the panel and the button.
            mZoeInfoUIContainer.addView(mIntroBackground, 0);
            mIntroTitleTextView = (TextView)mZoeInfoUIContainer.findViewById(R.id.zoe_text_info_title);
            mDescriptionTextView = (TextView)mZoeInfoUIContainer.findViewById(R.id.zoe_text_info);
            
            //Force rotate background image to correct angle
            UIRotation rotation = getCameraActivity().rotation.getValue();
            // A null previous rotation skips the visibility check in onRotate, so the layout is
            // applied even before the container is shown.
            onRotate(null, rotation);
        }
    }
    
    /**
     * Called on rotating compass.
     * 
     * @param prevRotation : The previous {@link UIRotation} value.
     * @param rotation : The new {@link UIRotation} value.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onRotate(UIRotation prevRotation, UIRotation rotation)
    {
        // Rotation events can arrive before configUI or after deinitializeOverride; both leave the
        // panel null.
        if(mZoeInfoLayout == null)
        {
            return;    
        }
        // For a real orientation change the work is skipped while hidden; showUI_l applies the
        // current orientation again when the overlay appears.
        if(prevRotation != null && mZoeInfoUIContainer.getVisibility() != View.VISIBLE) {
            //if (prevRotation == null), the layout's angle is forcibly rotated from configUI()
            LOG.W(TAG, "mZoeInfoUIContainer is not visible. Ignore");
            return;
        }
        boolean isWideScreen = false;
        // Only 18:9 screens get the wide-screen artwork; every other ratio uses the normal images.
        if(ScreenResolution.CURRENT.aspectRatio == AspectRatio.Ratio_18x9)
        {
            isWideScreen = true;
        }
        switch(rotation) {
            case Landscape: {
                // After setRotation(90) about its center, the panel's visible top sits (width -
                // height) / 2 above its laid-out top, so that amount is added back; e.g. width
                // 800, height 300 and a 40 px dimension give 40 + 250 = 290. Width and height come
                // from the last layout pass, so before the first pass both are 0 and only the
                // dimension applies.
                int marginTop = getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_margin_left_land) + ((mZoeInfoLayout.getWidth()-mZoeInfoLayout.getHeight())/2);
                RelativeLayout.LayoutParams currentInfoParams = (RelativeLayout.LayoutParams)mZoeInfoLayout.getLayoutParams();
                // The opposite vertical alignment is cleared before the new one is set, so the
                // panel is never pinned to top and bottom at once.
                currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                mZoeInfoLayout.setLayoutParams(currentInfoParams);
                RelativeLayout.MarginLayoutParams layoutParams = 
                    (RelativeLayout.MarginLayoutParams) mZoeInfoLayout.getLayoutParams();
                layoutParams.setMargins(0, marginTop, 0, 0);
                mZoeInfoLayout.setLayoutParams(layoutParams);
                
                // The params object was changed in place, so a layout pass is requested to apply
                // the rule and margin.
                mZoeInfoLayout.requestLayout();
                Bitmap bitMap = null;
                if(isWideScreen)
                {
                    // Each call decodes and rotates a new bitmap for the current orientation
                    // instead of reusing the one already shown.
                    bitMap = rotateDrawable(R.drawable.camera_intro_zoe_land_wide_screen, 90f);
                }
                else
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_zoe_land, 90f);
                }
                mIntroBackground.setImageBitmap(bitMap);

                mZoeInfoLayout.setRotation(90);
                 // Sideways orientations drop centering and pin the button to the parent's left
                 // edge; the portrait cases switch it back to centered.
                 RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) mConfirmButton.getLayoutParams();
                 buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                 buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                 mConfirmButton.requestLayout();
                break;
            }
            // Mirror of Landscape: the panel is pinned to the bottom with a bottom margin, and
            // both the image and the panel are turned 270 degrees.
            case InverseLandscape: {
                int marginTop = getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_margin_left_land) + ((mZoeInfoLayout.getWidth()-mZoeInfoLayout.getHeight())/2);
                RelativeLayout.LayoutParams currentInfoParams = (RelativeLayout.LayoutParams)mZoeInfoLayout.getLayoutParams();
                currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                mZoeInfoLayout.setLayoutParams(currentInfoParams);
                
                RelativeLayout.MarginLayoutParams layoutParams = 
                        (RelativeLayout.MarginLayoutParams) mZoeInfoLayout.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, marginTop);
                mZoeInfoLayout.setLayoutParams(layoutParams);

                mZoeInfoLayout.requestLayout();
                Bitmap bitMap = null;
                if(isWideScreen)
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_zoe_land_wide_screen, 270f);
                }
                else
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_zoe_land, 270f);
                }
                mIntroBackground.setImageBitmap(bitMap);

                mZoeInfoLayout.setRotation(270);
                 RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) mConfirmButton.getLayoutParams();
                 buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                 buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                 mConfirmButton.requestLayout();
                 
                break;
            }
            case Portrait: {
                // The panel stays unrotated in portrait, so the fixed dimension alone is used with
                // no width and height correction.
                int marginTop = getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_margin_top);
                RelativeLayout.LayoutParams currentInfoParams = (RelativeLayout.LayoutParams)mZoeInfoLayout.getLayoutParams();
                currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                mZoeInfoLayout.setLayoutParams(currentInfoParams);
                
                RelativeLayout.MarginLayoutParams layoutParams = 
                        (RelativeLayout.MarginLayoutParams) mZoeInfoLayout.getLayoutParams();
                layoutParams.setMargins(0, marginTop, 0, 0);
                mZoeInfoLayout.setLayoutParams(layoutParams);

                mZoeInfoLayout.requestLayout();
                Bitmap bitMap = null;
                if(isWideScreen)
                {
                    // Portrait artwork is also turned 90 degrees before display, just like the
                    // landscape artwork.
                    bitMap = rotateDrawable(R.drawable.camera_intro_zoe_wide_screen, 90f);
                }
                else
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_zoe, 90f);
                }
                mIntroBackground.setImageBitmap(bitMap);
                
                mZoeInfoLayout.setRotation(0);
                 RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) mConfirmButton.getLayoutParams();
                 buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                 buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                 mConfirmButton.requestLayout();
                 
                break;
            }
            // Pinned to the bottom with a bottom margin; the panel is turned 180 degrees while the
            // background is turned 270.
            case InversePortrait: {
                int marginTop = getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_margin_top);
                RelativeLayout.LayoutParams currentInfoParams = (RelativeLayout.LayoutParams)mZoeInfoLayout.getLayoutParams();
                currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                mZoeInfoLayout.setLayoutParams(currentInfoParams);
                
                RelativeLayout.MarginLayoutParams layoutParams = 
                        (RelativeLayout.MarginLayoutParams) mZoeInfoLayout.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, marginTop);
                mZoeInfoLayout.setLayoutParams(layoutParams);

                mZoeInfoLayout.requestLayout();
                
                Bitmap bitMap = null;
                if(isWideScreen)
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_zoe_wide_screen, 270f);
                }
                else
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_zoe, 270f);
                }
                mIntroBackground.setImageBitmap(bitMap);
                
                mZoeInfoLayout.setRotation(180);
                RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) mConfirmButton.getLayoutParams();
                buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mConfirmButton.requestLayout();
                
                break;
            }
        }
    }
    
    /**
     * Show or hide UI. If it is necessary to do more works, override this method.
     * 
     * @param isVisible : A value indicates visible or not.
     */
    @Override
    protected void showUI_l(boolean isVisible)
    {
        // The third argument is passed as false here; its meaning is defined by the base class.
        showUI(mZoeInfoUIContainer, isVisible, false);
        // Each time the overlay appears, the layout is rebuilt for the current orientation,
        // covering any rotation that onRotate skipped while it was hidden.
        if(isVisible)
        {
            //Force rotate background image to correct angle
            UIRotation rotation = getCameraActivity().rotation.getValue();
            onRotate(null, rotation);
        }
    }
    
    
    
    // [BEGIN] private methods
    private Bitmap rotateDrawable(int drawableId,float degree) {
        // Decodes the whole resource at its native size before rotating it.
        Bitmap bmpOriginal = BitmapFactory.decodeResource(getResources(), drawableId);
        //Create a new matrix
        Matrix matrix = new Matrix();
        //rotate image
        matrix.postRotate(degree);
        //create a new rotated image bitmap
        Bitmap bitmap = Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrix, true);
        // The rotated copy is already made, so the decoded source is no longer needed and its
        // memory is released now instead of waiting for collection.
        bmpOriginal.recycle();
        return bitmap; 
         
    }
    
    // [END] private methods
    

}
