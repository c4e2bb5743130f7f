/*
 * Supplies a non-clickable separator row for the sliding menu. A positive resource id draws that
 * nine-patch sized from dimension resources; otherwise a blank view of the preferred size is used.
 * The row's size, margins and rotation follow the menu list's current rotation, which is also
 * stored as the view's tag. Every touch on it is consumed, so touches stop at the separator.
 */
package com.htc.camera2.mainbar;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;

public class SeparatorItem extends SlidingMenuItem {
    // private variables
    private int m_prefWidth;
    private int m_prefHeight;
    // framework variables
    private int m_ResId;

    public SeparatorItem(HTCCamera cameraActivity, int ResId,int width, int height){
        super(cameraActivity);
        m_ResId = ResId;
        m_prefHeight = height;
        m_prefWidth = width;
    }

    /**
     * Updates the spacer size for the next time getViewOverride runs; a view already built keeps
     * its old size.
     */
    protected void resize(int width, int height){
        m_prefHeight = height;
        m_prefWidth = width;
    }

    @Override
    public boolean isCustomView(){return true;}

    @Override
    protected View getViewOverride(Context context, LayoutInflater inflater, int levels, View convertView)
    {
        // Screen rotation is the fallback when the item has no menu list view attached yet.
        UIRotation layoutRotation = UIRotation.SCREEN_ROTATION;
        if(null != m_MenuListView) {
            layoutRotation = m_MenuListView.getCurrentRotation();
        }
        View root = null;
        // the view is always rebuilt, convertView is not reused
        if(true)
        {

            RotateRelativeLayout ro = new RotateRelativeLayout(getContext());
            RelativeLayout.LayoutParams contentlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (layoutRotation.isPortrait())
            {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                contentlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The resource must be a nine-patch, or the cast below throws.
                if (m_ResId>0)
                {
                    final NinePatchDrawable patchy = (NinePatchDrawable)this.getContext().getResources().getDrawable(m_ResId);
                    int separatorWidth = (int)this.getContext().getResources().getDimension(R.dimen.camera_capturemode_list_portrait_width);
                    int separatorHeight = (int)this.getContext().getResources().getDimension(R.dimen.camera_capturemode_portrait_list_separator_height);
                    ImageView img =  new ImageView(context);
                    // size
                    int vMargin = (separatorWidth - separatorHeight)/2;
                    contentlparams.topMargin = vMargin;
                    contentlparams.height = separatorWidth - (vMargin*2);
                    contentlparams.width = patchy.getIntrinsicWidth();
                    // Left and right margins are both M3*2 - M1/2, using integer division.
                    contentlparams.leftMargin = M3*2 - (M1/2);
                    contentlparams.rightMargin = M3*2 - (M1/2);

                    // draw ninepatch
                    img.setBackground(patchy);
                    ro.addView(img, contentlparams);
                } else {

                    View view = new View(context);
                    contentlparams.width = m_prefWidth;
                    contentlparams.height = m_prefHeight;
                    ro.addView(view, contentlparams);

                }
                // The content keeps the portrait sizes, and the whole layout is then rotated to
                // fit the portrait menu.
                ro.setLayoutParams(layoutParams);
                ro.setRotation(SlideableMenuUI.convertUIRotationTofitPortraitUI(UIRotation.Portrait));
            } else {

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                contentlparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                if (m_ResId>0)
                {
                    final NinePatchDrawable patchy = (NinePatchDrawable)this.getContext().getResources().getDrawable(m_ResId);
                    int separatorWidth = (int)this.getContext().getResources().getDimension(R.dimen.camera_capturemode_list_width);
                    int separatorHeight = patchy.getIntrinsicHeight();

                    ImageView img =  new ImageView(context);
                    // size
                    int vMargin = M1*2;
                    contentlparams.width = (separatorWidth - M1*2) - vMargin;
                    // Thickness follows the nine-patch's own height rather than a dimension
                    // resource.
                    contentlparams.height = separatorHeight;

                    contentlparams.leftMargin = vMargin;
                    contentlparams.topMargin = M3*2 - (M1/2);
                    contentlparams.bottomMargin = M3*2 - (M1/2);
                    // draw ninepatch
                    img.setBackground(patchy);
                    ro.addView(img, contentlparams);
                } else {
                    View view = new View(context);
                    contentlparams.width = m_prefWidth;
                    contentlparams.height = m_prefHeight;
                    ro.addView(view, contentlparams);

                }

                ro.setLayoutParams(layoutParams);
                // Same rotation step as the portrait branch, but computed for landscape.
                ro.setRotation(SlideableMenuUI.convertUIRotationTofitPortraitUI(UIRotation.Landscape));
            }
            root = ro;
            // Consumes every touch so the separator never acts as a selectable menu entry.
            root.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Tagging the view with the rotation used for this layout lets the view's orientation
            // be told apart later.
            root.setTag(layoutRotation);
        }
        return root;
    }


    @Override
    protected void observedItemVisibilityChanged(boolean isVisibility)
    {
        super.observedItemVisibilityChanged(isVisibility);
        // Mirrors the observed item's visibility after the base class has handled the change.
        setVisibility(isVisibility);
    }
}
