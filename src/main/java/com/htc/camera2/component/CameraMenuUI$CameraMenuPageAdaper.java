/*
 * Builds the camera menu's ViewPager pages from a list of menu items, six per page in a
 * three-column grid. List entries supply only a name; each page looks up icon and label in the
 * owner's m_MenuTable and takes sizes, background, drag state and rotation from the owner.
 * addItem, deleteItem and updateMenuList change the list that later pages are built from.
 */
package com.htc.camera2.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.rotate.UIRotation;
import com.htc.lib1.cc.view.viewpager.HtcPagerAdapter;

import java.util.List;

// pages the menu items, there are only six icons in the same page
class CameraMenuUI$CameraMenuPageAdaper extends HtcPagerAdapter {
	final CameraMenuUI owner;
	private List<CameraMenuUI$MenuItem> m_ViewPagerMenuList;
	
    @Override 
    public void destroyItem(ViewGroup container, int position, Object object){
    	container.removeView((View)object);   	
    }
    
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public int getCount() {
        // Rounds up so a partial page still counts: 7 items give ceil(7/6) = 2 pages, and an empty
        // list gives 0.
        return (int) Math.ceil((double) size() / 6d);
    }
    
    public Object getItem(int posiion){
    	return m_ViewPagerMenuList.get(posiion);
    }
    
    public int size()
    {
    	return m_ViewPagerMenuList.size();
    }
    
    public void deleteItem(CameraMenuUI$MenuItem item) {
		m_ViewPagerMenuList.remove(item);
    }
    
    public void addItem(int index, CameraMenuUI$MenuItem item) {
		m_ViewPagerMenuList.add(index, item);
    }
    
    public void updateMenuList(List<CameraMenuUI$MenuItem> list) {
    	m_ViewPagerMenuList = list;
    }

    public CameraMenuUI$CameraMenuPageAdaper(CameraMenuUI owner, Context context, List menulist) {
    	this.owner =owner;
        m_ViewPagerMenuList = (List<CameraMenuUI$MenuItem>)menulist;
        mContext = context;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	
    	LOG.V(owner.TAG, "instantiateItem total count: " + size() + " page: " + position);
    	RelativeLayout pageView = new RelativeLayout(mContext);
    	pageView.setTag(position);
        
        // Items left from this page's first offset, capped at six: with 8 items, page 0 shows 6
        // and page 1 shows 8 - 6 = 2.
        int iconCnt = size() - position * 6;
        if(iconCnt> 6){
            iconCnt = 6;
        }
        int col = 0;
        int row = 0;
        for(int idx = 0; idx< iconCnt; idx++){
            int iconOffset = position * 6 + idx;
            View view = owner.getCameraActivity().getLayoutInflater().inflate(R.layout.camera_menu_item, null);;
            
            // A fresh holder for this page's views; only the name comes from the list entry, while
            // icon and label come from the table entry.
            CameraMenuUI$MenuItem item = new CameraMenuUI$MenuItem();

            item.mImageView = (ImageView)view.findViewById(R.id.cameraMenuItemImageView);
            item.mTextView = (TextView)view.findViewById(R.id.cameraMenuItemTextView);
            
            LOG.V(owner.TAG, "instantiateItem pos: " + iconOffset);
        	item.mItemName = ((CameraMenuUI$MenuItem)getItem(iconOffset)).mItemName;
            CameraMenuUI$MenuItem menuItem = (CameraMenuUI$MenuItem)owner.m_MenuTable.get(((CameraMenuUI$MenuItem)getItem(iconOffset)).mItemName);

            view.setBackground(owner.m_Shape);
            
            // An icon id of 0 clears the image; mutate keeps changes to this drawable from
            // reaching other uses of the same resource.
            if(menuItem.mIconResourceId != 0) {
    			item.mImageView.setImageDrawable(
    					owner.getCameraActivity().getResources().getDrawable(menuItem.mIconResourceId).mutate());
    		} else {
    			item.mImageView.setImageDrawable(null);
    		}

    		item.mTextView.setText(menuItem.mDisplayName);
            
            RelativeLayout.LayoutParams pageLP = new RelativeLayout.LayoutParams((int)owner.getDimension(R.dimen.camera_menu_item_width),
    				(int)owner.getDimension(R.dimen.camera_menu_item_height));
    		// Columns step by item width plus spacing, so the third icon in a row (col 2) starts
    		// at 2 * (width + space).
    		pageLP.leftMargin = col * (int)owner.getDimension(R.dimen.camera_menu_item_width) 
    						+ col * (int)owner.getDimension(R.dimen.camera_menu_item_space);
    		
    		// Rows step by item height plus a spacing dimension read by raw id, with half that
    		// spacing added above the first row.
    		pageLP.topMargin = row * (int)owner.getDimension(R.dimen.camera_menu_item_height) + row * (int)owner.getDimension(2131230773)
    						+ (int)owner.getDimension(2131230773)/2;

    		// This tests the owner's m_MenuList, not this adapter's list, so the single-row case
    		// follows the owner's list size.
    		if(owner.m_MenuList.size() <= 3)
    		{
    			// in case of horizontal single row,
    			// it's not necessary to adjust top margin of icon
    			pageLP.topMargin = 0;
    		}
            view.setLayoutParams(pageLP);
      
    		RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		textLP.addRule(RelativeLayout.BELOW, R.id.cameraMenuItemImageView);
    		textLP.topMargin = (int)owner.getDimension(R.dimen.camera_menu_item_top_margin);
    		item.mTextView.setLayoutParams(textLP);

    		// The icon being dragged keeps its slot but is invisible, except while the drag state
    		// is DROP_TO_DELETE.
    		if (owner.mDragPosition != -1 && owner.mDragPosition == iconOffset && owner.m_DragState != CameraMenuUI$DragState.DROP_TO_DELETE){
    			view.setVisibility(View.INVISIBLE);
    		}
    		
    		// While a drag is active (mDragPosition not -1), pages use m_LockRotation instead of
    		// the current UI rotation.
    		UIRotation rotation =  owner.mDragPosition == -1 ? owner.getUIRotation() : owner.m_LockRotation;
            owner.rotateView(view,	rotation, 0);
            
            pageView.addView(view);
            view.invalidate();
            col++;
            // Wraps after three columns, so six icons fill two rows.
            if(col == 3)
            {
	            col= 0;
	            row++;
            }
        }
        pageView.setBackground(owner.createBackground( iconCnt ));
        container.addView(pageView);
        return pageView;
    }
    
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE: pages are always re-created
        return -2;
    }
    
    private Context mContext;
}
