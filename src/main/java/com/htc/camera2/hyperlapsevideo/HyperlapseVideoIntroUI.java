/*
 * Builds and updates the hyperlapse capture mode's intro screen: a full-size background image
 * behind an info panel with a confirm button, laid out for the current screen rotation. configUI
 * builds the views once, while the container field is null. It finds the views under the
 * hyperlapse mode's intro base view, puts a new background ImageView at index 0, and then calls
 * onRotate with a null previous rotation. onRotate and showUI_l share the view fields. onRotate
 * moves the panel and button and swaps in a bitmap rotated by rotateDrawable. deinitializeOverride
 * clears the fields, so the next configUI builds the views again.
 */
package com.htc.camera2.hyperlapsevideo;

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
 * mConfirmButton and TAG are not declared here, so they are inherited fields.
 */
public class HyperlapseVideoIntroUI extends CaptureModeIntroduction {
  /**
   * Container view found under the intro base view; when it is null, configUI builds the UI and
   * deinitializeOverride does nothing.
   */
  private RelativeLayout mHyperlapseInfoUIContainer;

  /**
   * Info panel inside the container; onRotate does nothing until this is set.
   */
  private RelativeLayout mHyperlapseInfoLayout;
  /**
   * Created in code rather than found in the layout, and swapped to a new rotated bitmap on every
   * applied rotation.
   */
  private ImageView mIntroBackground;
  private TextView mIntroTitleTextView;
  private TextView mDescriptionTextView;


  protected HyperlapseVideoIntroUI(final CaptureMode captureMode) {
      super("HyperlapseVideoIntroUI", captureMode);
  }



  /**
   * Removes the background view before passing the container to Util.recycleBitmap, then clears
   * the container, panel and background fields so the next configUI builds them again.
   */
  @Override
  protected void deinitializeOverride() {
    if (mHyperlapseInfoUIContainer != null) {
    mHyperlapseInfoUIContainer.removeView(mIntroBackground);
    Util.recycleBitmap(mHyperlapseInfoUIContainer);
    mHyperlapseInfoUIContainer = null;
    mHyperlapseInfoLayout = null;
    mIntroBackground = null;
    }

  }

  @Override
  protected void configUI() {
      // The whole build is skipped once the container exists, so repeated configUI calls do not
      // add a second background view.
      if(mHyperlapseInfoUIContainer == null) {
      	// The base view comes from the HyperlapseVideoCaptureMode instance that the capture mode
      	// manager holds; a missing base view throws below instead of continuing with nulls.
      	final ICaptureModeManager captureModeManager = this.getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
      	final CaptureMode hyperlapseMode = captureModeManager.getCaptureMode(HyperlapseVideoCaptureMode.class);

      	final View baseView = hyperlapseMode.getIntroUIBaseView();
      	if (baseView != null) {
	  		 // Consume all touches on the intro view
	  		 baseView.setOnTouchListener(new View.OnTouchListener() {
	   		 @Override
	   			 public boolean onTouch(View v, MotionEvent mv) {
	       			 return true; 
	    		 }
	 		 });
      	}
		else
			throw new RuntimeException("Can't get UI layout");
    	
          // All later lookups search under this container, so these ids must be its descendants.
          mHyperlapseInfoUIContainer = (RelativeLayout) baseView.findViewById(R.id.hyperlapse_info_container);

          // Update the UI
          {
        	  mHyperlapseInfoLayout = (RelativeLayout) mHyperlapseInfoUIContainer.findViewById(R.id.hyperlapse_info_layout);
        	  mConfirmButton = (Button) mHyperlapseInfoUIContainer.findViewById(R.id.hyperlapse_intro_button);
        	  // Sets the pressed color on ACTION_DOWN and the normal color on ACTION_UP; other
        	  // actions leave the color as it is.
        	  mConfirmButton.setOnTouchListener(new View.OnTouchListener() {
        	        @Override
        	        public boolean onTouch(View v, MotionEvent event) {
        	            switch((event.getAction())) {

        	            	case MotionEvent.ACTION_DOWN:
        	            		HyperlapseVideoIntroUI.this.mConfirmButton.setBackgroundColor(Color.parseColor("#3bba75"));

        	                break;
        	                case MotionEvent.ACTION_UP:
        	            		HyperlapseVideoIntroUI.this.mConfirmButton.setBackgroundColor(Color.parseColor("#323840"));
        	                break;
        	            }
        	            // Returning false lets the button's own touch handling still get the
        	            // event, so this listener only changes the color.
        	            return false;
        	        }
        	    });
        	  mIntroBackground = new ImageView(this.getCameraActivity());
        	  // The params object fetched from the container is set to fill-parent size and then
        	  // given to the background view, so the container and the image share this one
        	  // instance.
        	  RelativeLayout.LayoutParams currentInfoParams =
        			    (RelativeLayout.LayoutParams) mHyperlapseInfoUIContainer.getLayoutParams();

       // The background image fills the whole container
       currentInfoParams.width = ViewGroup.LayoutParams.FILL_PARENT;
       currentInfoParams.height = ViewGroup.LayoutParams.FILL_PARENT;

           mIntroBackground.setLayoutParams(currentInfoParams);
        	  // Index 0 makes the background the first child, so it is drawn beneath the panel and
        	  // the button.
        	  mHyperlapseInfoUIContainer.addView(mIntroBackground,0);
        	  mIntroTitleTextView = (TextView) mHyperlapseInfoUIContainer.findViewById(R.id.hyperlapse_text_info_title);
        	  mDescriptionTextView = (TextView) mHyperlapseInfoUIContainer.findViewById(R.id.hyperlapse_text_info);
        	  // Apply rotation to the UI and match the UI rotation
        	  UIRotation uiRotation =  getCameraActivity().rotation.getValue();
        	  // With a null previous rotation, onRotate applies the layout whether or not the
        	  // container is visible yet.
        	  this.onRotate(null, uiRotation);
          }
      }
  }
  
  /**
   * Works only when the panel exists. The layout is applied when the container is visible, or when
   * prevRotation is null: the first-show case, which also covers an invisible container. A real
   * rotation change while the container is hidden only logs a warning.
   */
  @Override
   protected void onRotate(final UIRotation prevRotation, final UIRotation rotation) {
       // Update the UI
       if (mHyperlapseInfoLayout != null ) {
            
           // After hide UI, the callback would not be executed, so we have to update rotation UI when the first time after showing UI.
           boolean bResetRotation = false ;
           if( prevRotation == null && !(mHyperlapseInfoUIContainer.getVisibility()==View.VISIBLE) ) {
           	bResetRotation = true ; // Show UI first time 
           }
           
           if( bResetRotation || mHyperlapseInfoUIContainer.getVisibility()==View.VISIBLE ) {
		        boolean isWideScreen = false;
	           // 18:9 screens use the wide_screen drawables in every rotation branch.
	           if (ScreenResolution.CURRENT.aspectRatio == AspectRatio.Ratio_18x9)
	        	   isWideScreen = true;
	           else 
	        	   isWideScreen = false;
	           Bitmap bitMap; 
	           // Each branch pins the panel to the top or bottom with a margin, sets the panel's
	           // rotation, loads a rotated background and moves the button. Rotation values not
	           // matched by these four cases change nothing.
	           switch (rotation) {
		           	case Portrait:
		           	{
		            // Portrait: panel at the top with the standard top margin, no panel rotation,
		            // button centered.
		            final int marginTop = getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_margin_top);
	
		           	RelativeLayout.LayoutParams currentInfoParams =
	                  (RelativeLayout.LayoutParams) mHyperlapseInfoLayout.getLayoutParams();
	
	          // You'll need to clear the versions you're replacing (at least those you're touching)
	              currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
	              currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	
	          // Finally set the params back
	              mHyperlapseInfoLayout.setLayoutParams(currentInfoParams);
	              // Re-reads the params just set, now as margin params, so the margin goes onto
	              // the same object that holds the alignment rules.
	              ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mHyperlapseInfoLayout.getLayoutParams();
	              mlp.setMargins(0, marginTop, 0, 0);
	              mHyperlapseInfoLayout.setLayoutParams(mlp);
	              mHyperlapseInfoLayout.requestLayout();
	              if(isWideScreen)
	            	  bitMap = rotateDrawable(R.drawable.camera_intro_hyperlapse_wide_screen,90);
	              else
	            	  bitMap = rotateDrawable(R.drawable.camera_intro_hyperlapse,90);
	              mIntroBackground.setImageBitmap(bitMap);
	              // Resets any 90/180/270 rotation left over from an earlier orientation.
	              mHyperlapseInfoLayout.setRotation(0);
	              RelativeLayout.LayoutParams buttonLayoutParams =(RelativeLayout.LayoutParams)mConfirmButton.getLayoutParams();
	              // Clears the ALIGN_PARENT_LEFT rule that the landscape branches set, so it does
	              // not stay alongside CENTER_IN_PARENT.
	              buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
	              buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	              mConfirmButton.requestLayout();	            
                  break;
		           	}
	               // Inverse portrait mirrors portrait: panel at the bottom with the same distance
	               // as a bottom margin, panel turned 180 degrees, background rotated 270 instead
	               // of 90.
	               case InversePortrait: {
	            final int marginTop = getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_margin_top);
	           	RelativeLayout.LayoutParams currentInfoParams =
                 (RelativeLayout.LayoutParams) mHyperlapseInfoLayout.getLayoutParams();

	          // You'll need to clear the versions you're replacing (at least those you're touching)
	              currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
	              currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

	          // Finally set the params back
	              mHyperlapseInfoLayout.setLayoutParams(currentInfoParams);
	              ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mHyperlapseInfoLayout.getLayoutParams();
	              mlp.setMargins(0, 0, 0, marginTop);
	              mHyperlapseInfoLayout.setLayoutParams(mlp);
	              mHyperlapseInfoLayout.requestLayout();
	              if(isWideScreen)
	            	  bitMap = rotateDrawable(R.drawable.camera_intro_hyperlapse_wide_screen,270);
	              else
	            	  bitMap = rotateDrawable(R.drawable.camera_intro_hyperlapse,270);
	              mIntroBackground.setImageBitmap(bitMap);
	              mHyperlapseInfoLayout.setRotation(180);
	              RelativeLayout.LayoutParams buttonLayoutParams =(RelativeLayout.LayoutParams)mConfirmButton.getLayoutParams();
	              buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
	              buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	              mConfirmButton.requestLayout();	       
	                  break;
	                   }
	               // setRotation turns a view about its center. Example: a panel 600 wide and 200
	               // high, turned 90 degrees, shows a top edge 200 above its layout top, so
	               // (600-200)/2 = 200 is added to the margin. Before the first layout pass, the
	               // width and height are 0 and the offset is 0.
	               case Landscape:
	               {
	            	   // The layout is rotated, so offset it by half the difference of its width and height
	            	   int marginTop = getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_margin_left_land) + (( mHyperlapseInfoLayout.getWidth() - mHyperlapseInfoLayout.getHeight() )/2) ;
	              
	              	RelativeLayout.LayoutParams currentInfoParams =
	                  (RelativeLayout.LayoutParams) mHyperlapseInfoLayout.getLayoutParams();

	          // You'll need to clear the versions you're replacing (at least those you're touching)
	              currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
	              currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE );

	          // Finally set the params back
	              mHyperlapseInfoLayout.setLayoutParams(currentInfoParams);
	              ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mHyperlapseInfoLayout.getLayoutParams();
	              mlp.setMargins(0, marginTop, 0, 0);
	              mHyperlapseInfoLayout.setLayoutParams(mlp);
	              mHyperlapseInfoLayout.requestLayout();
	              if(isWideScreen)
	            	  bitMap = rotateDrawable(R.drawable.camera_intro_hyperlapse_land_wide_screen,90);
	              else
	            	  bitMap = rotateDrawable(R.drawable.camera_intro_hyperlapse_land,90);
	              mIntroBackground.setImageBitmap(bitMap);
	              // Landscape turns the panel 90 degrees and moves the button from the center to
	              // the parent's left edge.
	              mHyperlapseInfoLayout.setRotation(90);
	              RelativeLayout.LayoutParams buttonLayoutParams =(RelativeLayout.LayoutParams)mConfirmButton.getLayoutParams();
	              buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
	              buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	              mConfirmButton.requestLayout();

	              break;
	               }
	               // Inverse landscape mirrors landscape: bottom aligned, the same center offset
	               // as a bottom margin, background and panel rotated 270.
	               case InverseLandscape: {
	            	   // The layout is rotated, so offset it by half the difference of its width and height
	            	   int marginTop = getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_margin_left_land) + (( mHyperlapseInfoLayout.getWidth() - mHyperlapseInfoLayout.getHeight() )/2) ;
	              
	                  RelativeLayout.LayoutParams currentInfoParams =
	                  (RelativeLayout.LayoutParams) mHyperlapseInfoLayout.getLayoutParams();

	          // You'll need to clear the versions you're replacing (at least those you're touching)
	              currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
	              currentInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

	          // Finally set the params back
	              mHyperlapseInfoLayout.setLayoutParams(currentInfoParams);
	              ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mHyperlapseInfoLayout.getLayoutParams();
	              mlp.setMargins(0, 0, 0, marginTop);
	              mHyperlapseInfoLayout.setLayoutParams(mlp);
	              mHyperlapseInfoLayout.requestLayout();
	              if(isWideScreen)
	            	  bitMap = rotateDrawable(R.drawable.camera_intro_hyperlapse_land_wide_screen,270);
	              else
	            	  bitMap = rotateDrawable(R.drawable.camera_intro_hyperlapse_land,270);
	              mIntroBackground.setImageBitmap(bitMap);
	              mHyperlapseInfoLayout.setRotation(270);
	              RelativeLayout.LayoutParams buttonLayoutParams =(RelativeLayout.LayoutParams)mConfirmButton.getLayoutParams();
	              buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
	              buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	              mConfirmButton.requestLayout();	
	              	                  break;
	               }
           	} 
           }      
           else
           	LOG.W(TAG, "mHyperlapseInfoUIContainer is not visible. Ignore");
       }
   }

  /**
   * After a show, onRotate gets a null previous rotation, so the layout is applied even though
   * rotation callbacks were skipped while the UI was hidden.
   */
  @Override
  protected void showUI_l(boolean show) {
    this.showUI(mHyperlapseInfoUIContainer, show, false);
    
    // Update rotation UI when UI visibility changed from INVISIBLE to VISIABLE
    if( show ) {
  	 UIRotation uiRotation = getCameraActivity().rotation.getValue();
  	  this.onRotate(null, uiRotation);
    }
  }

  
// Decode the drawable and return a copy rotated by the given angle; the decoded original is recycled
private Bitmap rotateDrawable(int drawable, float angle) {
    // Each call decodes the resource again, so every applied rotation makes a new bitmap.
    Bitmap bmpOriginal = BitmapFactory.decodeResource(getResources(), drawable);
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    // With a 90 or 270 rotation the output swaps width and height, for example 1080x1920 becomes
    // 1920x1080; the true flag turns on filtering while transforming.
    Bitmap bitmap = Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrix, true);
    // Only the rotated copy is returned, so the decoded original is released right away.
    bmpOriginal.recycle();
    
    return bitmap;
}

}
