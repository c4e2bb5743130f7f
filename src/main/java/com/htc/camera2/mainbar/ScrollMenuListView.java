package com.htc.camera2.mainbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.ExpandableListView;

import com.htc.camera2.LOG;
import com.htc.camera2.rotate.UIRotation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
* <h1>Scrolling menu list view</h1>
*
* Expandable list view that shows the visible sliding menu items as groups and<BR>
* their visible sub-items as children. Data binding is done by {@link ScrollMenuAdapter}.
*/
public class ScrollMenuListView extends ExpandableListView implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	//	Defs
	//========================================
	/**
	 * Event interface to notify listener about the SlidingMenuItem clicked
	 * <li>menuListView - ScrollMenuListView who owns the item</li>
	 * <li>item - the clicked SlidingMenuItem</li>
	 * <li>position - Index</li>
	 * <li>id - Item's id</li>
	 */
	public interface OnMenuItemClickListener
	{	void onMenuItemClick(ScrollMenuListView menuListView, SlidingMenuItem item, int position, int id); }	
	public interface OnSubMenuItemClickedListener
	{ void onSubMenuItemClicked(SlidingMenuItem item); }

	/*
	 * Interface for the extending the ScrollMenuListView to notify the users
	 */
	public interface OnMenuItemVisibleChangeListener{
		/**
		 * Call back when the list views visible items has changed.
		 * @param first the index of the first visible item.
		 * @param visibleCount the number of visible items.
		 */
		void onMenuItemVisibilitychange(int first, int visibleCount);
	}
	
	private static final String	LOG_TAG = "ScrollMenuListView";		// /< String used to identify the module in log.

	//	Fields
	//========================================
	private boolean							m_IsDoingClicked;						// /< Used to block duplicated user operating (one by one).
	/**
	 * notifyItemsChanged and notifyItemsInvalidated do nothing while this is non-zero.
	 */
	private int								m_UpdateCounter;
 	private OnMenuItemClickListener			m_MenuItemClickListener;				// /< The onMenuItemClickListener used with ScrollMenuListView.
	private OnSubMenuItemClickedListener	m_SubMenuItemClickedListener;			// /< Sub menu item clicked listener for ScrollMenuListView.
	private OnMenuItemVisibleChangeListener	m_MenuItemVisibleChangeListener;
	private UIRotation						m_CurrentRotation;						// /< The current UI rotation.
	private SlidingMenuItem					m_CurrentExpandedItem;					// /< The current expanded menu item.
	private ScrollMenuAdapter				m_Adapter;								// /< The scrolling menu adapter.
	private SlidingMenuItem[]				m_Items;								// /< The array of menu items.
	/**
	 * Rebuilt by updateVisibleItems. Group positions in the adapter and in click callbacks index
	 * into this list.
	 */
	private final ArrayList<SlidingMenuItem>	m_VisibleItems = new ArrayList<SlidingMenuItem>();
													// /< The list of visible items.

	//	Constructor
	//========================================
		
	/**
	 * Creates the list view with default attributes.
	 * @param context The context
	 */
	public ScrollMenuListView(Context context)
	{
		this(context, null);
	}
	
	/**
	 * Creates the list view using the default expandable list view style.
	 * @param context The context
	 * @param attributeSet The attributes from the layout
	 */
	public ScrollMenuListView(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, android.R.attr.expandableListViewStyle);
	}
	
	/**
	 * Creates the list view, attaches the adapter and click listeners, and sets up the over-scroll glow.
	 * @param context The context
	 * @param attributeSet The attributes from the layout
	 * @param defStyle The default style
	 */
	public ScrollMenuListView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		m_CurrentRotation = UIRotation.SCREEN_ROTATION;
        context.getMainLooper().getThread().getId();
        Thread.currentThread().getId();
        m_Adapter = new ScrollMenuAdapter(this);
        setAdapter(m_Adapter);
        setCacheColorHint(Color.TRANSPARENT);
        setOnChildClickListener(this);
        setOnGroupClickListener(this);

        setVerticalScrollBarEnabled(true);

		// remove default group indicator (arrow)
		setGroupIndicator(null);
		
		// The glow shows even when the content fits without scrolling.
		setOverScrollMode(OVER_SCROLL_ALWAYS);
		
		// replace the over scroll glow effects with tinted ones
		EdgeEffect mEdgeGlowTop = new EdgeEffect(context); 
	    // Semi-transparent white.
	    mEdgeGlowTop.setColor(Color.parseColor("#ccffffff"));
	    EdgeEffect mEdgeGlowBottom = new EdgeEffect(context); 
	    mEdgeGlowBottom.setColor(Color.parseColor("#ccffffff"));
		// Swaps AbsListView's private glow fields by reflection. If a field is absent or
		// inaccessible, the stack trace is printed and the default glow stays.
		try {
			Field fTop = AbsListView.class.getDeclaredField("mEdgeGlowTop");
			fTop.setAccessible(true);
			fTop.set(this, mEdgeGlowTop);
			Field fBottom = AbsListView.class.getDeclaredField("mEdgeGlowBottom");
			fBottom.setAccessible(true);
			fBottom.set(this, mEdgeGlowBottom);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	final void notifyItemsChanged() {
		LOG.V(LOG_TAG, "notifyItemsChanged ++");
		if (m_UpdateCounter == 0) {
			// The visible list is rebuilt first so the indices used below match the groups.
			updateVisibleItems(true);
			
			if (m_CurrentExpandedItem != null) {
				// The expanded item is dropped if it now belongs to another list view or is
				// hidden. The loop then collapses every group.
				if (m_CurrentExpandedItem.m_MenuListView != this || !m_CurrentExpandedItem.isVisible())
					m_CurrentExpandedItem = null;
				
				for (int i = m_VisibleItems.size() - 1; i >= 0; --i) {
					if (m_VisibleItems.get(i) == m_CurrentExpandedItem)
						expandGroup(i);
					else
						collapseGroup(i);
				}
			}
			LOG.V(LOG_TAG, "notifyItemsChanged refresh!!!");
			// New custom classes must be registered before the data change, otherwise getGroupType
			// returns 0 for them.
			m_Adapter.checkMenuItemTypes();
			m_Adapter.notifyDataSetChanged();
		}
	}
	
	final void notifyItemsInvalidated() {
		if (m_UpdateCounter == 0) {
			m_Adapter.notifyDataSetInvalidated();
		}
	}

	//	For internal use
	//========================================
	
	final void updateVisibleItems(boolean recursive) {
		m_VisibleItems.clear();
		if(m_Items != null){
			for (int i = 0; i < m_Items.length; ++i) {
				SlidingMenuItem item = m_Items[i];		    
				// m_Items must not contain null entries, and setItems relies on the same rule.
				if (item.isVisible()) {		
					m_VisibleItems.add(item);
		
					// Only visible items get their child lists refreshed.
					if (recursive)
						item.updateVisibleItems(recursive);
				}
			}
		}
	}
	
	List<SlidingMenuItem> getVisibleItems() {
		return m_VisibleItems;
	}
	
	final SlidingMenuItem getExpandedItem() {
		return m_CurrentExpandedItem;
	}
		
	public SlidingMenuItem[] getItems() {		
		return m_Items;
	}
		
	public void setItems(List<SlidingMenuItem> items) {
		if(items != null){
			SlidingMenuItem[] itemsArray = new SlidingMenuItem[items.size()];
			items.toArray(itemsArray);
			setItems(itemsArray);
		}else{
			setItems((SlidingMenuItem[])null);
		}
				
	}
		
	/**
	 * Assigns items array
	 * @param items the array items assigned
	 */
	public void setItems(SlidingMenuItem[] items) {
		// Old items are detached before new ones attach, so an item present in both arrays ends up
		// attached to this view.
		if (m_Items != null) {
			for (int i = m_Items.length - 1; i >= 0; --i)
				m_Items[i].setMenuListView(null);
		}
		
		m_Items = items;
		
		if (items != null) {
			for (int i = items.length - 1; i >= 0; --i)
				items[i].setMenuListView(this);
		}
	
		notifyItemsChanged();
	}
		
	/* (non-Javadoc)
	 * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick(android.widget.ExpandableListView, android.view.View, int, int, long)
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		
		LOG.V(LOG_TAG, "onChildClick - " + groupPosition+","+childPosition);
		// Returning false leaves child clicks to the default list handling.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ExpandableListView.OnGroupClickListener#onGroupClick(android.widget.ExpandableListView, android.view.View, int, long)
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
			long id) {
	    LOG.V(LOG_TAG, "onGroupClick - "+groupPosition);
		
	    // Blocks a nested click while one is running. The flag is reset in finally, so an
	    // exception from item code cannot leave it set.
	    if(m_IsDoingClicked){
			LOG.W(LOG_TAG, "onGroupClick() - Doing group click, skip"); 
			return true;
		}	 
		m_IsDoingClicked = true;	    
		
	    try{
			SlidingMenuItem item = m_VisibleItems.get(groupPosition);
			// Non-selectable and already-handled items consume the click without expanding or
			// notifying any listener.
			if(!item.isSelectable()){				
				return true;
			}
			if(item.isClickEventHandled()){
				return true;
			}
			// An item that handles its own click reports to the sub-menu listener instead of
			// expanding, and skips the menu item listener.
			if(item.onClicked()){				
				setSubMenuItemClicked(item);				
				return true;
			}
	        
			// Only items with visible children expand, and at most one group is expanded at a
			// time.
			if (item.getVisibleItems().size() > 0)
			{
				if (m_CurrentExpandedItem != item)
				{
					// ex: For new page to expand, auto-close old page if needed.
					if (m_CurrentExpandedItem != null) {
						for (int i = m_VisibleItems.size() - 1; i >= 0; --i)
						{
							if (m_VisibleItems.get(i) == m_CurrentExpandedItem)
							{
								collapseGroup(i);
								break;
							}
						}
					}
	
					m_CurrentExpandedItem = item;			
					expandGroup(groupPosition);
					setSelectedGroup(groupPosition);
					
					
				}else { // clicking the expanded item again collapses it.
					m_CurrentExpandedItem = null;
					collapseGroup(groupPosition);
	
				}
			}		
	    
	        // Reached both by expandable items and by items whose onClicked returned false.
	        onMenuItemClicked(item, groupPosition, item.getId());	  
	        
	    }finally{
	    	m_IsDoingClicked = false;
	    }
		// Always true, so ExpandableListView's own expand and collapse never runs. Expansion
		// happens only above.
		return true;
	}
	
	//	Public Methods
	//========================================

    /**
     * Sets the current UI rotation and refreshes the items if it changed.
     * 
     * @param rotation The new UI rotation.
     */
    public void setCurrentRotation(UIRotation rotation)
	{	
		// Setting the same rotation causes no refresh.
		if (rotation != m_CurrentRotation)
		{
			m_CurrentRotation = rotation;
			notifyItemsChanged();
		}
    }

	/**
	 * Call menu item click listener on click
	 * @param item The clicked SlidingMenuItem
	 * @param position The group position that clicked
	 * @param id The identify of the item clicked
	 */
	protected void onMenuItemClicked(SlidingMenuItem item, int position, int id)
	{
        if (m_MenuItemClickListener != null)
            m_MenuItemClickListener.onMenuItemClick(this, item, position, id);
    } 
	
    /**
     * Gets the current UI rotation.
     * 
     * @return The rotation.
     */
    public UIRotation getCurrentRotation()
    {	return m_CurrentRotation;	}

	/**
	 * Set menu item click lister 
	 * @param onMenuItemClickListener the listener to notify
	 */
	public void setMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener)
	{
		m_MenuItemClickListener = onMenuItemClickListener;
	}

	/*
	 * supports setting OnMenuItemVisibleChangeListener for the ScrollMenuListView to notify the users.
	 */
	public void setMenuItemVisibleChangeListener(OnMenuItemVisibleChangeListener onVisibleChangeListener)
	{
		this.m_MenuItemVisibleChangeListener = onVisibleChangeListener;
		if(m_MenuItemVisibleChangeListener != null){
			// A scroll listener is installed only for a non-null listener. Passing null later
			// leaves the existing scroll listener in place.
			setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// the listener may have been cleared after this scroll listener was set
					if (m_MenuItemVisibleChangeListener != null) {
						m_MenuItemVisibleChangeListener.onMenuItemVisibilitychange(firstVisibleItem,visibleItemCount);
					}
				}});
		}
	}

	protected void setSubMenuItemClicked(SlidingMenuItem item){
		if(m_SubMenuItemClickedListener != null){
			m_SubMenuItemClickedListener.onSubMenuItemClicked(item);
		}
	}	
	
	public void setOnSubMenuItemClickedListener(OnSubMenuItemClickedListener subMenuItemClickedListener){
		m_SubMenuItemClickedListener = subMenuItemClickedListener;
	}
}
