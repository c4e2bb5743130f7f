/*
 * Represents one entry of a sliding mode menu, an icon with a title and optional child entries,
 * and builds its row view for whichever of four screen rotations the attached ScrollMenuListView
 * reports. getView hands off to getViewOverride, which by default gets a rotation-specific
 * preloaded layout through the three-argument getView, then sizes and places the icon, background,
 * title and indicator. A convert view is reused only when its tag holds an ItemViewInfo for the
 * same rotation. Setters store state and call notifyItemsInvalidated or notifyItemsChanged, which
 * reach the list view only after setMenuListView has attached one; visible children are cached in
 * m_VisibleItems.
 */
package com.htc.camera2.mainbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.widget.ColorMultiplyImageView;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.camera2.widget.ItemBase;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines an visual item for menu which can be displayed in mode-list. <p>Menu-item consist of icon and title, and a set of menu-item can be organized as a menu.</p>
 * */
public class SlidingMenuItem extends ItemBase{
	private static final Typeface DEFAULT_TYPEFACE;
	private static final int DEFAULT_TEXT_COLOR;
	protected static final int 	M1,M2,M3,M4,M5,M6;
	private static final float  DEFAULT_TEXT_SIZE;

	static{
		// Runs once when the class loads, so CameraApplication.current() must already return a
		// context. Text size and color come from the fixed_camera_22 style, and the M1 to M6
		// margins are read as whole pixels.
		Context context=CameraApplication.current();
		// The attribute array order fixes the indexes below: 0 is textSize and 1 is textColor. The
		// array must be recycled once both values are read.
		TypedArray array = context.obtainStyledAttributes(R.style.fixed_camera_22, new int[]{android.R.attr.textSize,android.R.attr.textColor} );
		// Falls back to opaque white if the style has no text color; a missing text size gives -1
		// on the next line.
		DEFAULT_TEXT_COLOR = array.getColor(1, 0xffffffff);
		DEFAULT_TEXT_SIZE  = array.getDimension(0, -1);
		array.recycle();
		DEFAULT_TYPEFACE   = ViewUtil.getTypefaceFromStyle(R.style.fixed_camera_22);	
		M1 = context.getResources().getDimensionPixelSize(R.dimen.margin_l);
		M2 = context.getResources().getDimensionPixelSize(R.dimen.margin_m);
		M3 = context.getResources().getDimensionPixelSize(R.dimen.margin_s);
		M4 = context.getResources().getDimensionPixelSize(R.dimen.margin_xs);
		M5 = context.getResources().getDimensionPixelSize(R.dimen.spacing);
		M6 = context.getResources().getDimensionPixelSize(R.dimen.leading);
	}
	
	/**
	 * Initializes a new instance of SlidingMenuItem class.
	 * @param cameraActivity Specifies associated camera instance.
	 * @param resIconId Specifies the resource ID of icon.
	 * @param titleString Specifies the title string.
	 */
	public SlidingMenuItem(HTCCamera cameraActivity, int resIconId, String titleString){
		super(cameraActivity);
	    this.setIconResId(resIconId);
	    this.setTitleString(titleString);
	    // Starts as an empty string rather than null, so getViewDefault always has a value to hand
	    // to setContentDescription unless one is set later.
	    this.m_ContentDescription="";
	}
	
	/**
	 * Initializes a new instanced of SlidingMeuItem class with specified associated camera instance.
	 * @param cameraActivity Specifies associated camera instance.
	 */
	public SlidingMenuItem(HTCCamera cameraActivity) {
		this(cameraActivity, 0, null);
	}
		
	/**
	 * Rebuilds the cached list of visible children in array order, reusing the same list object.
	 * Recursion only goes into children that are visible, so a hidden child's own list is left as
	 * it was. A null child array leaves the list empty.
	 */
	final void updateVisibleItems(boolean updateChildren){
		final ArrayList<SlidingMenuItem> visibleItems = m_VisibleItems;
		visibleItems.clear();
		if(m_Items != null){
			SlidingMenuItem item =null;
			for(int i=0;i<m_Items.length;i++){
				item = m_Items[i];
				if(item.isVisible()){
					visibleItems.add(item);
					if(updateChildren){
						item.updateVisibleItems(updateChildren);
					}
				}
			}
		}
	}
	
	public void updateContent(){
		// Walks visible children from last to first, and each child repeats this for its own
		// visible children. At this level the method does nothing else, so the work happens in
		// whichever overrides the children have.
		for(int i=m_VisibleItems.size()-1;i>=0;i--){
			m_VisibleItems.get(i).updateContent();
		}
	}
	
	/**
	 * Set the resource ID of icon.
	 * @param resIconId Specifies the resource ID.
	 */
	public void setIconResId(int resIconId){
		m_ModeIconResId = resIconId;
		this.notifyItemsInvalidated();
	}
		
	/**
	 * Set the title string.
	 * @param titleString Specifies the title string.
	 */
	public void setTitleString(String titleString){
		m_ModeTitle = titleString;
		this.notifyItemsInvalidated();
	}
		
	/**
	 * Set the description of content.
	 * @param contentDescription Content description.
	 */
	public void setContentDescription(CharSequence contentDescription){
		m_ContentDescription=contentDescription;
		if(m_convertView!=null){
			m_convertView.setContentDescription(m_ContentDescription);
		}
	}
	
	/**
	 * Set input state of selection.
	 * @param isChecked State of selection (true: selected).
	 */
	public void setChecked(boolean isChecked){
		// Invalidates only on a real change of state and only while the item is visible, so
		// repeated calls with the same value rebuild no views.
		LOG.V("SlidingMenuItem",	"setChecked() - " + isChecked + "," + m_IsChecked);
		if(m_IsChecked != isChecked){
			m_IsChecked = isChecked;
			if(this.isVisible()){
				this.notifyItemsInvalidated();
			}
		}
	}
	
	/**
	 * Query state of selection.
	 * @return State of selection (true: selected). 
	 */
	public boolean isChecked(){
		return m_IsChecked;
	}
		
	/**
	 * Get view instance for current rotation of layout.
	 * @param context Specifies current context.
	 * @param inflater Specidies layout inflater.
	 * @param convertView Specifies original view for processing.
	 * @return Output view.
	 */
	final View getView(Context context,LayoutInflater inflater,int nClickState ,View convertView){
		// Fixed entry point for the list; subclasses change the row view by overriding
		// getViewOverride, not this method.
		return this.getViewOverride(context,inflater,nClickState, convertView);
	}
	protected View getViewOverride(Context context,LayoutInflater inflater,int nClickState ,View convertView){
		return this.getViewDefault(context,inflater,nClickState, convertView);
	}	

	/**
	 * View holder stored as the row view's tag. rotation records the orientation the layout was
	 * taken for, so a view can be reused only for the same rotation.
	 */
	private class ItemViewInfo{
		public TextView 		modeName ;
		public	ImageView		modeIconImg;
		public ColorMultiplyImageView modeBackgroundImg;
		public ImageView        indicator;
		public UIRotation 		rotation;
	}
		
	private View getViewDefault(Context context,LayoutInflater inflater,int nClickState,View convertView){
		int iOrigiW=0,iOrigiH=0,iDiffW=0,iDiffH=0;
		
		// Prefers the rotation of the attached list view. Without a list view, the item's own
		// m_CurrentRotation is used through the two-argument getView.
		UIRotation biggestInstantRotate=null;
		if(m_MenuListView!=null){
			biggestInstantRotate=m_MenuListView.getCurrentRotation();
			 
		}
        View yourView = null;
        if(biggestInstantRotate==null){
        	yourView= this.getView(inflater,convertView);
        } else{
        	yourView = this.getView(inflater,convertView,biggestInstantRotate);
        }
      
		ItemViewInfo item = (ItemViewInfo)yourView.getTag();
		// A positive resource ID means the item has an icon; zero, the default from the
		// one-argument constructor, hides both icon and background.
		if(m_ModeIconResId>0){
			Drawable drawableMode=((HTCCamera)this.getContext()).getPreLoader().takeDrawable(m_ModeIconResId);
			Drawable drawableBackground= item.modeBackgroundImg.getDrawable();
			iOrigiW=drawableMode.getIntrinsicWidth();
			iOrigiH=drawableMode.getIntrinsicHeight();
			// When the background has no drawable, its size defaults to the icon's size, so both
			// differences come out as zero.
			int origbackW=iOrigiW, origbackH=iOrigiH;
			if(drawableBackground!=null){
				origbackW=drawableBackground.getIntrinsicWidth();
			    origbackH=drawableBackground.getIntrinsicHeight();
			}else{
				LOG.V("SlidingMenuItem"," iconBackground = null ?! ");
			}
			
			// size difference between background and icon
			iDiffW = origbackW-iOrigiW;
			iDiffH = origbackH-iOrigiH;
			LOG.V("SlidingMenuItem"," diff W="+iDiffW+", H="+iDiffH);
				
			// A checked item tints its background with the category color; an unchecked one has
			// the tint turned off, which clears any tint left on a reused view.
			if(m_IsChecked){
				
				item.modeBackgroundImg.setMultiplyColor(ColorMultiplyRenderer.getCategoryColor(this.getContext()));
				item.modeBackgroundImg.applyColorMultiplication(true);
				
			} else{
				item.modeBackgroundImg.applyColorMultiplication(false);
			}
			item.modeIconImg.setImageDrawable(drawableMode);
			if(iDiffW!=0){
				// These params are taken from the view and changed in place, so addRule adds to
				// rules already set by the layout or by an earlier call for the same rotation.
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)item.modeIconImg.getLayoutParams();
			
			if(layout==null){
				layout= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			}
				// In portrait the right margin depends on the item ID: ID 0 gets twice M5, and
				// every other ID gets twice M4.
				if(biggestInstantRotate!=null &&biggestInstantRotate.equals(UIRotation.Portrait)){
					layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					if(this.getId() == 0){
						layout.rightMargin = M5*2;
					}else {
						layout.rightMargin = M4*2;
					}
					item.modeBackgroundImg.setLayoutParams(layout);
					layout.topMargin = iDiffH/2;
				
				}else if(biggestInstantRotate!=null &&biggestInstantRotate.equals(UIRotation.InversePortrait)){
					layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					if(this.getId() == 0){
						layout.leftMargin = M5*2;
					}else{
						layout.leftMargin = M4*2; 
					}
					item.modeBackgroundImg.setLayoutParams(layout);
					layout.bottomMargin = iDiffH/2;
			
				}else if(biggestInstantRotate!=null &&biggestInstantRotate.equals(UIRotation.InverseLandscape)){
					layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layout.rightMargin = iDiffW/2;
				
				}else{
					layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layout.leftMargin = iDiffW/2;
				}
				item.modeIconImg.setLayoutParams(layout);
				LOG.V("SlidingMenuItem"," topMargin ="+layout.topMargin+", leftMargin="+layout.leftMargin);
			} else{
				// With no width difference, only the portrait and inverse-portrait cases move the
				// icon and background; in both landscape cases the layout keeps its own placement.
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)item.modeIconImg.getLayoutParams();
				if(biggestInstantRotate!=null && biggestInstantRotate.equals(UIRotation.Portrait)){
					if(layout==null){
						layout= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					}
					layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					if(this.getId() == 0){
						layout.rightMargin = M5*2;
					}else {
						layout.rightMargin = M4*2;
					}
					item.modeIconImg.setLayoutParams(layout);
					item.modeBackgroundImg.setLayoutParams(layout);
				
				}else if(biggestInstantRotate!=null &&biggestInstantRotate.equals(UIRotation.InversePortrait)){
					if(layout==null){
						layout= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					}
					layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					if(this.getId() == 0){
						layout.leftMargin = M5*2;
					}else{
						layout.leftMargin = M4*2; 
					}
					item.modeIconImg.setLayoutParams(layout);
					item.modeBackgroundImg.setLayoutParams(layout);
			
				}
			}
			item.modeIconImg.setVisibility(View.VISIBLE);
			item.modeBackgroundImg.setVisibility(View.VISIBLE);
		} else {
			item.modeBackgroundImg.setVisibility(View.GONE);
			item.modeIconImg.setVisibility(View.GONE);
		}
		// A null or empty title hides the title view. Otherwise the title is placed just past the
		// background, whose size equals the icon size plus the difference.
		if(m_ModeTitle != null && !m_ModeTitle.isEmpty()){
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)item.modeName.getLayoutParams();
			item.modeName.setText(m_ModeTitle);
			if(layout==null){
				layout= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			}
			if(biggestInstantRotate!=null && biggestInstantRotate.equals(UIRotation.Portrait)){
				item.modeName.setMaxEms(5);
				 layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				 // Example: icon height 80, iDiffH 20 and M6 8 give topMargin 108, so the title
				 // sits 8 pixels below the background.
				 layout.topMargin = iOrigiH+iDiffH+M6;
				 if(this.getId() == 0){
			        layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			        // Works out to 2*(M5-M4). Example: M5 = 10 and M4 = 6 give a right margin of
			        // 8.
			        layout.rightMargin = (M4-M5)*-2;
				 }
			}else if(biggestInstantRotate!=null &&biggestInstantRotate.equals(UIRotation.InversePortrait)){
				item.modeName.setMaxEms(5);
				layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layout.bottomMargin = iOrigiH+iDiffH+M6;
				if(this.getId() == 0){
					layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layout.leftMargin = (M4-M5)*-2;
				}
			}else if(biggestInstantRotate!=null &&biggestInstantRotate.equals(UIRotation.InverseLandscape)){
				
				layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// Icon width plus difference equals the background width, so the title starts M4
				// pixels beyond the background on the side the icon is anchored to.
				layout.rightMargin = iOrigiW+ iDiffW+M4;
			}else{
				
				layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layout.leftMargin = iOrigiW + iDiffW+M4;
			}
			item.modeName.setLayoutParams(layout);
		}else {
		
			item.modeName.setVisibility(View.GONE);
		}
		
		// Shown only when the item is checked and the indicator is enabled. INVISIBLE rather than
		// GONE keeps the indicator's space in the layout, so the row does not shift when the state
		// changes.
		if(isChecked()&&m_hasIndicator){
			item.indicator.setVisibility(View.VISIBLE);
		}else{
			item.indicator.setVisibility(View.INVISIBLE);
		}
		
		yourView.setContentDescription(m_ContentDescription);
		// Keeping the last view lets setContentDescription update it later without a rebuild.
		m_convertView = yourView;
		LOG.V("SlidingMenuItem","---convertView--- W:"+yourView.getMeasuredWidth()+", H:"+yourView.getMeasuredHeight());
		return yourView;
	}
		
	/**
	 * Get title string of this menu-item
	 * @return Title string.
	 */
    public Object getTitle(){
    	return super.getTitle();
    }
	
    protected void onTitleResourceChanged(int newTitleResId){
    	super.onTitleResourceChanged(newTitleResId);
    }
    
	protected void onTitleStringChanged(CharSequence newCharSequenceTitle){
		super.onTitleStringChanged(newCharSequenceTitle);
	}
	
	/**
	 * Rebuilds views only while the item is visible, then lets the base class finish handling the
	 * change.
	 */
	protected void onEnabledChanged(boolean isEnabled){
		if(this.isVisible()){
			this.notifyItemsInvalidated();
		}
		super.onEnabledChanged(isEnabled);
	}
	
	/**
	 * The parent's visible list is refreshed first, without recursion, so the list view sees the
	 * new set of visible entries when notifyItemsChanged runs. This item's observer is told the
	 * new visibility as well.
	 */
	protected void onVisibilityChanged(boolean isVisible){
		if(m_Parent != null){
			m_Parent.updateVisibleItems(false);
		}
		if(m_OberserverItem != null){
			m_OberserverItem.observedItemVisibilityChanged(isVisible);
		}
        this.notifyItemsChanged();
		super.onVisibilityChanged(isVisible);
	}
	
	/**
	 * Notify parent instance to update content of items.
	 */
	protected final void notifyItemsChanged(){
		if(m_MenuListView != null){
			m_MenuListView.notifyItemsChanged();
		}
	}
	
	/**
	 * Notify parent instance to update content of items with reforming view.
	 */
	protected final void notifyItemsInvalidated(){
		if(m_MenuListView != null){
			m_MenuListView.notifyItemsInvalidated();
		}
	}
	
	public SlidingMenuItem[] getItems() {
		return m_Items;
	}
	
	protected final View getView(LayoutInflater inflater, View convertView){
		return getView(inflater,convertView,m_CurrentRotation);
	}
	/**
	 * rotation must not be null: when no reusable view is found, rotation.equals is called on it.
	 * The do-while(false) serves as a block that break can leave early.
	 */
	protected final View getView(LayoutInflater inflater, View convertView,UIRotation rotation){
		
		boolean requireInflating = true;
		do{
			if(convertView != null){
				Object tag = convertView.getTag();
				if(tag instanceof ItemViewInfo){
					// Compares by reference. A view built for another rotation is dropped and a
					// new one is taken, because each rotation uses a different layout resource.
					if(rotation == ((ItemViewInfo)tag).rotation){
						requireInflating = false;
						break;
					}
				}
				convertView = null;
			}
		}while(false);
		if(requireInflating){
			// Each orientation takes its own layout from the activity's preloader and gives the
			// list item fixed placement. In landscape, ID 0 gets a top margin of twice M5 and
			// every other ID gets half of M1.
			if(rotation.equals(UIRotation.Landscape)){
				convertView = ((HTCCamera)this.getContext()).getPreLoader().takeLayout(R.layout.specific_slidemenu_item_layout);
				int predefineWidth ;
				predefineWidth=(int)this.getContext().getResources().getDimension(R.dimen.camera_capturemode_list_width);
			    RelativeLayout.LayoutParams lps;
			    lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				if(this.getId() == 0){
					lps.topMargin = M5*2;
				}else{
					// Example: M1 = 25 gives (int)12.5 = 12, since the cast truncates.
					lps.topMargin = (int)(0.5*M1);
				}
				lps.bottomMargin =(int)(0.5*M1);
			
				 lps.width =predefineWidth;
			     lps.leftMargin=(int)this.getContext().getResources().getDimension(R.dimen.camera_menu_list_margin_left);
			    RelativeLayout listItem = (RelativeLayout)convertView.findViewById(R.id.slidemenu_listitem);
			    listItem.setLayoutParams(lps);
			}else if(rotation.equals(UIRotation.InverseLandscape)){
				convertView = ((HTCCamera)this.getContext()).getPreLoader().takeLayout(R.layout.specific_slidemenu_item_layout_inverselandscape);
			
				int predefineWidth;
				predefineWidth=(int)this.getContext().getResources().getDimension( R.dimen.camera_capturemode_list_width);
			    RelativeLayout.LayoutParams lps;
			    lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				if(this.getId() == 0){
					lps.bottomMargin = M5*2;
				}else{
					lps.bottomMargin =(int)(0.5*M1);
				}
				lps.topMargin =(int)(0.5*M1);
			
				 lps.width =predefineWidth;
			     lps.rightMargin=(int)this.getContext().getResources().getDimension(R.dimen.camera_menu_list_margin_left);
			    RelativeLayout listItem = (RelativeLayout)convertView.findViewById(R.id.slidemenu_listitem);
			    
			    listItem.setLayoutParams(lps);
				
			}else if(rotation.equals(UIRotation.Portrait)){
				convertView = ((HTCCamera)this.getContext()).getPreLoader().takeLayout(R.layout.specific_slidemenu_item_layout_portrait);
				int predefineWidth;
				predefineWidth=(int)this.getContext().getResources().getDimension(R.dimen.camera_capturemode_list_portrait_width);
			    RelativeLayout.LayoutParams lps;
			    lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lps.leftMargin = (int)(0.5*M1);
				lps.rightMargin = (int)(0.5*M1);
			
				 // In portrait the list dimension sets the height rather than the width, so the
				 // row's extent runs along the screen's vertical axis.
				 lps.height =predefineWidth;
			     lps.topMargin= (int)this.getContext().getResources().getDimension(R.dimen.camera_menu_portrait_list_margin_left);
			    RelativeLayout listItem = (RelativeLayout)convertView.findViewById(R.id.slidemenu_listitem);
			    listItem.setLayoutParams(lps);
			}else{
				convertView = ((HTCCamera)this.getContext()).getPreLoader().takeLayout(R.layout.specific_slidemenu_item_layout_inverseportrait);
				int predefineWidth;
				predefineWidth=(int)this.getContext().getResources().getDimension(R.dimen.camera_capturemode_list_portrait_width);
			    RelativeLayout.LayoutParams lps;
			    lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lps.leftMargin = (int)(0.5*M1);
				lps.rightMargin = (int)(0.5*M1);
			
				 lps.height =predefineWidth;
			     lps.bottomMargin= (int)this.getContext().getResources().getDimension(R.dimen.camera_menu_portrait_list_margin_left);
			    RelativeLayout listItem = (RelativeLayout)convertView.findViewById(R.id.slidemenu_listitem);
			    listItem.setLayoutParams(lps);
			}
           ItemViewInfo item = new ItemViewInfo();
           item.rotation 		= rotation;
		   item.modeName       = (TextView)convertView.findViewById(R.id.slide_menuitem_title);
		   item.modeIconImg    = (ImageView)convertView.findViewById(R.id.slide_menuitem_icon);
           item.modeBackgroundImg =(ColorMultiplyImageView) convertView.findViewById(R.id.slide_capturemode_background_img);
           item.indicator     = (ImageView)convertView.findViewById(R.id.slide_menuitem_indicator);
           // Only a RotateRelativeLayout root is rotated. The item's own rotation is then
           // overwritten with the converted value, and the indicator gets the negated surface
           // degrees to cancel the root's rotation.
           if(convertView instanceof RotateRelativeLayout){
        	   ((RotateRelativeLayout)convertView).setRotation(SlideableMenuUI.convertUIRotationTofitPortraitUI(rotation));
        	   this.setRotation(SlideableMenuUI.convertUIRotationTofitPortraitUI(rotation));
        	   item.indicator.setRotation(SlideableMenuUI.convertUIRotationTofitPortraitUI(rotation).getSurfaceDegrees() * -1);
           }
           convertView.setTag(item);
           // Text appearance and the holder are set only on a fresh layout; a reused view keeps
           // them from when it was built.
           item.modeName.setTextAppearance(this.getContext(), R.style.fixed_camera_22);
		}
		return convertView;
	}

	
	/**
	 * Adopts the list view's rotation when the list reports one that differs from the current
	 * value. The same list view, or null, is then passed down to every child, last to first.
	 */
	public void setMenuListView(ScrollMenuListView menuListView){
		m_MenuListView = menuListView;
		UIRotation biggestRotation = null;
		do{
			if(m_MenuListView == null){
				break;
			}
			biggestRotation = m_MenuListView.getCurrentRotation();
			// m_CurrentRotation must not be null here, because equals is called on it; it starts
			// as UIRotation.SCREEN_ROTATION.
			if(biggestRotation == null || m_CurrentRotation.equals(biggestRotation)){
				break;
			}
			this.setRotation(biggestRotation);
			
		}while(false);
		SlidingMenuItem[] items = m_Items;
		if(items != null){
			for(int i = items.length - 1 ; i >= 0 ; -- i){
				items[i].setMenuListView(menuListView);
			}
		}
	}
	
	/**
	 * Default for a plain item: the click is not handled here.
	 */
	protected boolean onClicked(){
		return false;
	}
	
	protected void setRotation(UIRotation rotation)
	{
		m_CurrentRotation = rotation;
	}
	
	protected UIRotation getRotation()
	{
		return m_CurrentRotation;
	}
	
	protected boolean isClickEventHandled() {
		return false;
	}
	
	public boolean isCustomView(){
		return false;
	}
		
	/**
	 * Returns the live cached list, not a copy, so its contents change whenever updateVisibleItems
	 * runs.
	 */
	List<SlidingMenuItem> getVisibleItems(){
		return m_VisibleItems;
	}
		
	/** 
     * Get wether this menu-ltem is selectable.
     * @return True if it is selectable
     * */	
	public final boolean isSelectable(){
		// An item counts as selectable only if its flag is set and it is enabled.
		return m_IsSelectable && this.isEnabled();
	}
	
	/**
	 * The item stored here is told about this item's visibility changes through
	 * observedItemVisibilityChanged.
	 */
	public void setObservedItem(SlidingMenuItem item){
		m_OberserverItem = item;
	}
	
	/**
	 * No-op by default; subclasses may override it to react when an item they observe is shown or
	 * hidden.
	 */
	protected void observedItemVisibilityChanged(boolean newStatus){}
	
	public void setIndicatorVisiblity(boolean bShowIndicator){
		LOG.V("SlidingMenuItem", "setIndicatorVisiblity() - " + bShowIndicator + "," + m_hasIndicator);
		// Follows the same pattern as setChecked: the view is rebuilt only on a real change and
		// only while the item is visible.
		if(m_hasIndicator != bShowIndicator){
			m_hasIndicator = bShowIndicator;
			if(this.isVisible()){
				this.notifyItemsInvalidated();
			}
		}
	}
		
	private boolean m_IsChecked = false;
	private int m_ModeIconResId;
	private String m_ModeTitle;
	/** 
     * Indicate that this menu-item is selectable or not.
     * */
	private boolean m_IsSelectable = true;
	private boolean m_hasIndicator = true;
	/**
	 * Child entries. updateVisibleItems, setMenuListView and getItems all treat null as having no
	 * children.
	 */
	private SlidingMenuItem[] m_Items;
	ScrollMenuListView m_MenuListView;
	private SlidingMenuItem m_OberserverItem;
	/**
	 * Rotation used when no list view supplies one. setRotation also changes it while views are
	 * being built.
	 */
	private UIRotation  m_CurrentRotation  = UIRotation.SCREEN_ROTATION ;
	protected View m_convertView = null;
	protected CharSequence m_ContentDescription;
	private SlidingMenuItem m_Parent;
	/**
	 * Final and reused: updateVisibleItems clears and refills this same list instead of replacing
	 * it.
	 */
	private final ArrayList<SlidingMenuItem> m_VisibleItems = new ArrayList<SlidingMenuItem>();
}
