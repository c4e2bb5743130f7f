/*
 * Shows a row of SelectItem icons in a popup panel, stacked top-down when the activity is locked
 * to landscape and right-to-left otherwise. Callers fill the item list with addItem or clearItems,
 * set the reference length with setSelectPanelMaxLength, then call resetSelectItemsLayout
 * (directly or via setHeight/setWidth), which sizes the panel and creates one
 * ColorMultiplyImageView per item. A touch on an icon maps back to its item through the resource
 * id stored as the view's tag and is reported to the ItemSelectedCallback. setSelectedItem
 * highlights the matching view, so it needs the views from a prior layout pass.
 */
package com.htc.camera2.manualcapture;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.manualcapture.ToggleSelectListButton.SelectItem;
import com.htc.camera2.widget.ColorMultiplyImageView;
import com.htc.camera2.widget.ColorMultiplyRenderer;

import java.util.ArrayList;
import java.util.List;

public class SelectListPanel  extends RelativeLayout
{
	/**
	 * Runs once when the class is first loaded, before any panel is built.
	 */
	static
	{
		// initialize environment
		CameraApplication.current();
	}
	
	/**
	 * callback event of item been selected
	 *
	 */
	public interface ItemSelectedCallback
	{
		void onItemSelected(SelectItem item);
	}
	
	/// Properties
	/// Private
	private static final String TAG = "SelectListPanel";
	
	/**
	 * Set once in the constructor; picks the stacking axis for every size and margin calculation
	 * below.
	 */
	private boolean IS_UI_LOCK_ON_LANDSCAPE = false;
	/**
	 * Full panel length along the stacking axis when seven icons fit; the sizing in
	 * resetSelectItemsLayout is derived from it.
	 */
	private int m_nSelectPanelMaxHeight = 0;
    private int nPanelMaxWidth = 0;	
	
	private HTCCamera m_CameraActivity;
	/**
	 * Kept so icons created by later layout passes get the same rotation.
	 */
	private int m_RotateDegree;
	
	private List<SelectItem> m_SelectItemList;
	/**
	 * Null until the first resetSelectItemsLayout; afterwards index i holds the view for item i.
	 */
	private List<ColorMultiplyImageView> m_SelectItemImageViewList;
	
	private SelectItem m_SelectedItem;
	
	private OnTouchListener m_SelectItemOnToucListener;
	
	private ItemSelectedCallback m_ItemSelectedCallback;
	
	// Public
	public SelectListPanel(Context context)
	{
		// initialize super-class
		super(context, null);
		
		// If the context is not an HTCCamera the cast throws here, the error is only logged, and
		// the item list stays null, so later item calls just log warnings.
		try
		{
			// Get HTCCamera App context
			m_CameraActivity = (HTCCamera) context;

			IS_UI_LOCK_ON_LANDSCAPE = m_CameraActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			
			RelativeLayout.LayoutParams paramsSelectListView;
			// Landscape gets a fixed width and full height, aligned to the top; otherwise a fixed
			// height and full width, aligned right.
			if(IS_UI_LOCK_ON_LANDSCAPE){
				paramsSelectListView = new RelativeLayout.LayoutParams(m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_width), ViewGroup.LayoutParams.MATCH_PARENT);
				
    			paramsSelectListView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				paramsSelectListView.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				paramsSelectListView.width = m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_width);
			}else{
				paramsSelectListView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
																	, m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_width));
				
				paramsSelectListView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				paramsSelectListView.addRule(RelativeLayout.CENTER_VERTICAL);
				
				paramsSelectListView.height = m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_width);
			}	
			this.setLayoutParams(paramsSelectListView);
			
			this.setBackgroundResource(R.drawable.common_popupmenu);
	
			// Created here only; clearItems empties it but never replaces it.
			m_SelectItemList = new ArrayList<SelectItem>();
			
			// The listener is built once and shared by every icon view.
			this.prepareSelectItemOnTouchListener();
			m_ItemSelectedCallback=null;
			
		}
		catch(Exception e)
		{
			LOG.E(TAG, "SelectListPanel constructor exception: ", e);
		}
	}

	/**
	 * Does not call the superclass, so only the icon views turn, not the panel; the float is
	 * truncated, e.g. 90.7 becomes 90.
	 */
	@Override
	public void setRotation(float rotation){
		this.m_RotateDegree=(int) rotation;
		
		if(this.m_SelectItemImageViewList!=null){
			for(int i=0; i<m_SelectItemImageViewList.size(); i++){
				m_SelectItemImageViewList.get(i).setRotation(this.m_RotateDegree);
			}
		}
		this.invalidate();
	}
	
	private void prepareSelectItemOnTouchListener()
	{
		LOG.V(TAG, "prepareSelectItemOnTouchListener() :", m_SelectItemOnToucListener==null);
		try{
			if(m_SelectItemOnToucListener==null){
				m_SelectItemOnToucListener = new View.OnTouchListener()
				{
					// Acts only on ACTION_DOWN but returns true for every event, so the icon
					// consumes the whole gesture.
					public boolean onTouch(View v, MotionEvent event)
					{
						try{
							if (event.getAction() == MotionEvent.ACTION_DOWN) 
							{
								if(m_SelectItemList==null){
									LOG.W(TAG, "m_SelectItemOnToucListener() m_SelectItemList is null");
									return true;
								}
								final ColorMultiplyImageView selectedView = (ColorMultiplyImageView) v;
								if(selectedView!=null){
									for(int i=0; i<m_SelectItemList.size(); i++){
										// Items are matched by drawable resource id; if two share
										// one, the first in the list wins.
										if((Integer)selectedView.getTag()==m_SelectItemList.get(i).nResID)
										{
											LOG.V(TAG, "m_SelectItemOnToucListener() ", m_SelectItemList.get(i).strName, " is selected");
											if(m_ItemSelectedCallback!=null)
												m_ItemSelectedCallback.onItemSelected(m_SelectItemList.get(i));
											else{
												LOG.W(TAG, "m_SelectItemOnToucListener() m_ItemSelectedCallback is null");
											}
											
											break;
										}
									}
								}else{
									LOG.W(TAG, "m_SelectItemOnToucListener() selectedView is null");
								}
							}
						}catch (Exception e) {
							LOG.E(TAG, "m_SelectItemOnToucListener onTouch exception: ", e);
						}
						return true;
					}
				};
			}			
		}catch (Exception e) {
			LOG.E(TAG, "prepareSelectItemOnTouchListener() exception: ", e);
		}
	}

	public void setSelectPanelMaxLength(int nLength){
		m_nSelectPanelMaxHeight = nLength;
	}
	
	/**
	 * After setting the size it rebuilds the icons; with more than one item, landscape mode
	 * recomputes height there, so this value is overwritten.
	 */
	public void setHeight(int nHeight){
		try{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
			if (layoutParams != null) {
				layoutParams.height = nHeight;
			}
			this.requestLayout();
			
			this.resetSelectItemsLayout();
		}catch (Exception e) {
			LOG.E(TAG, "setHeight() exception: ", e);
		}
	}
	
	/**
	 * Same as setHeight, but in portrait mode with more than one item the width is recomputed by
	 * the layout pass.
	 */
	public void setWidth(int nWidth){
		try{
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
			if (layoutParams != null) {
				layoutParams.width = nWidth;
			}
			this.requestLayout();
			
			this.resetSelectItemsLayout();			
		}catch (Exception e) {
			LOG.E(TAG, "setWidth() exception: ", e);
		}
	}
	
	public void setSelectedItem(SelectItem selectedItem)
	{
		LOG.V(TAG, "setSelectedItem()");
		try{
			if(this.m_SelectItemList!=null){
				// Lookup uses equals; for an unknown item the selection becomes null and no view
				// is highlighted, since no index equals -1.
				int nSelectedIndex = this.m_SelectItemList.indexOf(selectedItem);
				if(nSelectedIndex==-1)
					m_SelectedItem=null;
				else
					m_SelectedItem = m_SelectItemList.get(nSelectedIndex);
				
				LOG.V(TAG, "setSelectedItem() index:", nSelectedIndex);
				// Assumes the view list exists, i.e. resetSelectItemsLayout ran before this call.
				for(int i=0; i<m_SelectItemImageViewList.size(); i++){
					m_SelectItemImageViewList.get(i).applyColorMultiplication(i==nSelectedIndex);
				}
			}else{
				LOG.W(TAG, "setSelectedItem() m_SelectItemList is null");
			}
		}catch (Exception e) {
			LOG.E(TAG, "setSelectedItem() exception: ", e);
		}


	}
	
	public SelectItem getSelectedItem(){
		return m_SelectedItem;			
	}

	/**
	 * Linear search by nItemID; returns the first match, or null when none matches or the list is
	 * null.
	 */
	public SelectItem getItem(int nItemID)
	{
		LOG.V(TAG, "getItem() id:", nItemID);
		SelectItem retItem = null;
		try{
			if(this.m_SelectItemList!=null)
			{
				for(int i=0; i<this.m_SelectItemList.size(); i++){
					if(this.m_SelectItemList.get(i).nItemID==nItemID){
						LOG.V(TAG, "getItem() item found");
						retItem=this.m_SelectItemList.get(i);
						break;
					}
				}
			}
		}catch(Exception e){
			LOG.E(TAG, "getItem() exception: ", e);
		}
		return retItem;		
	}
	
	public void setItemSelectedCallback(ItemSelectedCallback cb)
	{
		LOG.V(TAG, "setItemSelectedCallback()");		
		m_ItemSelectedCallback=cb;
	}
	
	/**
	 * Only changes the data; icons appear after the next resetSelectItemsLayout.
	 */
	public void addItem(SelectItem item){
		LOG.V(TAG, "addItem()");
		if(this.m_SelectItemList!=null)
			this.m_SelectItemList.add(item);
		else
			LOG.W(TAG, "addItem() m_SelectItemList is null");

	}
	
	/**
	 * Existing icon views stay until the next resetSelectItemsLayout.
	 */
	public void clearItems(){
		LOG.V(TAG, "clearItems()");		
		if(this.m_SelectItemList!=null){
			this.m_SelectItemList.clear();
		}
		else
			LOG.W(TAG, "clearItems() m_SelectItemList is null");
	}
	
	public void resetSelectItemsLayout(){
		LOG.V(TAG, "resetSelectItemsLayout()");		
		try{
			// Views are dropped first, so any early return below leaves the panel empty.
			this.removeAllViews();
			
			if(this.m_SelectItemList!=null){
				if(m_SelectItemImageViewList==null)
					m_SelectItemImageViewList = new ArrayList<ColorMultiplyImageView>();
				else{
					m_SelectItemImageViewList.clear();
				}
								
				// Panel size is recomputed only for two or more items; with zero or one the
				// current layout size is kept, and get(0) below is in range.
				if(this.m_SelectItemList!=null && this.m_SelectItemList.size() > 1)
				{
				    final int nMAX_ICON_NUM = 7;
					// The first item's drawable height stands for all icons.
					Drawable Img = getContext().getResources().getDrawable(m_SelectItemList.get(0).nResID);
					final int nImageHeight = Img.getIntrinsicHeight();
					
					final int nPanelMaxLength = m_nSelectPanelMaxHeight 
							- m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_inside_margin_top)
							- m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_inside_margin_bottom);
					
					// Gap between icons if seven filled the panel. Example: max length 700, inside
					// margins 20 and 20, icon height 60 gives (660 - 420) / 6 = 40; integer
					// division truncates.
					final int nImageGap =  (nPanelMaxLength - (nImageHeight*nMAX_ICON_NUM))/(nMAX_ICON_NUM-1);
					
					final int M1 = getContext().getResources().getDimensionPixelSize(R.dimen.margin_l);
					
					final RelativeLayout.LayoutParams layoutparam = (RelativeLayout.LayoutParams)this.getLayoutParams(); 
					if(IS_UI_LOCK_ON_LANDSCAPE){
	                    // Each unused slot of icon plus gap is cut from the length and added to
	                    // the leading margin, so the far edge stays at max length plus M1.
	                    // Example: 4 items, 3 × 100 = 300, so height 400 and top margin 300 + M1.
	                    layoutparam.height = m_nSelectPanelMaxHeight - (nImageHeight+nImageGap)*(nMAX_ICON_NUM-m_SelectItemList.size());
	                    layoutparam.topMargin = (nImageHeight+nImageGap)*(nMAX_ICON_NUM-m_SelectItemList.size()) + M1;
					}else{
					    // Same rule in the other orientation: width shrinks and rightMargin grows,
					    // keeping the left edge fixed.
					    layoutparam.width = m_nSelectPanelMaxHeight - (nImageHeight+nImageGap)*(nMAX_ICON_NUM-m_SelectItemList.size());
	                    layoutparam.rightMargin = (nImageHeight+nImageGap)*(nMAX_ICON_NUM-m_SelectItemList.size()) + M1;					    
					}
					this.requestLayout();
				}
				
				// Inner length along the stacking axis; both orientations subtract the top and
				// bottom inside margins. Continuing the example: 400 - 40 = 360.
				final int nItemsContainerLength;
				if(IS_UI_LOCK_ON_LANDSCAPE){
	                nItemsContainerLength = this.getLayoutParams().height 
	                        -m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_inside_margin_top)
	                        -m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_inside_margin_bottom);
				}else{
				    nItemsContainerLength = this.getLayoutParams().width
				            -m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_inside_margin_top)
				            -m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_inside_margin_bottom);
				            
				}
				// A zero or negative inner length stops the pass with no icons added.
				if(nItemsContainerLength<=0){
					LOG.W(TAG, "resetSelectItemsLayout() Panel size is wrong. Ignore");
					return;
				}
				
				LOG.V(TAG, "resetSelectItemsLayout() items:", this.m_SelectItemList.size(), " TotalLength:", nItemsContainerLength);
				
				LayoutParams iconParams;
				int nSelectIndex = 0;
				int nTopMargin=0;
				int nHalfItemGap=0;
				int nImageHeight=0;
				int nImagePaddingLeft=0;
				// With no selection, or one not in the list, the first icon is highlighted, though
				// m_SelectedItem itself is unchanged.
				if(m_SelectedItem!=null){
					nSelectIndex = m_SelectItemList.indexOf(m_SelectedItem);
					if(nSelectIndex==-1)
						nSelectIndex=0;
					LOG.V(TAG, "resetSelectItemsLayout() Item is selected:", m_SelectedItem.strName);
				}
				
				for(int i=0; i<m_SelectItemList.size(); i++){
					ColorMultiplyImageView colorMultiImgView = new ColorMultiplyImageView(m_CameraActivity, null);
					colorMultiImgView.setImageResource(m_SelectItemList.get(i).nResID);
					colorMultiImgView.setTag(m_SelectItemList.get(i).nResID);
					colorMultiImgView.setMultiplyColor(ColorMultiplyRenderer.getCategoryColor(m_CameraActivity));
					
					// Sizes are measured once, from the first icon.
					if(nImageHeight==0){
						nImageHeight = colorMultiImgView.getDrawable().getIntrinsicHeight();
						// Splits the free space evenly between icons, half on each side; Math.max
						// avoids dividing by zero for one item, which centers it. Example: (360 -
						// 240) / 3 / 2 = 20.
						nHalfItemGap = (nItemsContainerLength - (m_SelectItemList.size() * nImageHeight)) / Math.max(m_SelectItemList.size()-1, 1) / 2;
						if(IS_UI_LOCK_ON_LANDSCAPE){
						    // Centers each icon across the panel's other axis; both orientations
						    // use the drawable's intrinsic width.
						    nImagePaddingLeft = (this.getLayoutParams().width - colorMultiImgView.getDrawable().getIntrinsicWidth()) / 2;
						}else{
						    nImagePaddingLeft = (this.getLayoutParams().height - colorMultiImgView.getDrawable().getIntrinsicWidth()) / 2;
						}
					}
					if(i==0){
						// The first icon starts half a gap before the inside top margin, since its
						// padding adds that half gap back; here 20 - 20 = 0.
						nTopMargin += (m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_inside_margin_top) - nHalfItemGap);
					}
					
					iconParams = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT
											, RelativeLayout.LayoutParams.WRAP_CONTENT);
					if(IS_UI_LOCK_ON_LANDSCAPE){
	                    iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	                    iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	                    iconParams.topMargin = nTopMargin;
					}else{
	                    iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
	                    iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	                    iconParams.rightMargin = nTopMargin;						    
					}
					colorMultiImgView.setLayoutParams(iconParams);
					
					if(IS_UI_LOCK_ON_LANDSCAPE)
					    colorMultiImgView.setPadding(nImagePaddingLeft, nHalfItemGap, nImagePaddingLeft, nHalfItemGap);
					else
					    colorMultiImgView.setPadding(nHalfItemGap, nImagePaddingLeft, nHalfItemGap, nImagePaddingLeft);
                        
					// Advances one full slot; the example places icons at 0, 100, 200 and 300,
					// filling the 400-pixel panel.
					nTopMargin += (nHalfItemGap*2) + nImageHeight;
					
					// Highlight depends on nSelectIndex, not on m_SelectedItem directly.
					colorMultiImgView.applyColorMultiplication(i==nSelectIndex);
					colorMultiImgView.setOnTouchListener(m_SelectItemOnToucListener);					
				
					this.addView(colorMultiImgView);
					m_SelectItemImageViewList.add(colorMultiImgView);
					// Called each iteration, re-rotating every view added so far; the end state
					// matches one call after the loop.
					this.setRotation(m_RotateDegree);
				}
			}
			else
			{
				LOG.W(TAG, "resetSelectItemsLayout() m_SelectItemList is null");
			}

		}catch(Exception e){
			LOG.E(TAG, "resetSelectItemsLayout() exception: ", e);
		}
	}
}
