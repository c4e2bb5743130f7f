package com.htc.camera2.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.lib1.cc.widget.HtcExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu list view.
 */
public class MenuListView extends HtcExpandableListView implements ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener {

	// OnMenuItemClickedListener interface
	public interface OnMenuItemClickedListener {
		/**
		 * index is the group or child position within the visible lists, not an index into
		 * m_Items.
		 */
		void onItemClicked(MenuListView list, MenuItem item, int index, int id);
	}
	
	// OnMenuItemContentClickedListener interface
	public interface OnMenuItemContentClickedListener {
		void onItemContentClicked(MenuListView list, MenuItem item);
	}
	
	/**
	 * At most one group is expanded at a time.
	 */
	private MenuItem m_CurrentExpandedItem;
	/**
	 * Guards the click handlers against re-entry while a click is being processed.
	 */
	private boolean m_IsDoingClicked;
	MenuItem[] m_Items;
	private OnMenuItemClickedListener m_OnMenuItemClickedListener;
	private OnMenuItemContentClickedListener m_OnMenuItemContentClickedListener;
	private final MenuAdapter m_Adapter;
	/**
	 * Nesting depth of beginUpdate(). While it is above 0, notifyItemsChanged() and
	 * notifyItemsInvalidated() do nothing.
	 */
	private int m_UpdateCounter;
	/**
	 * Top-level visible items; index i is group position i.
	 */
	private final ArrayList<MenuItem> m_VisibleItems = new ArrayList<MenuItem>();
	
	
	/**
	 * Initialize new instance.
	 * @param context
	 * @param attrs
	 */
	public MenuListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		this.m_Adapter = new MenuAdapter(this);
		this.setAdapter(this.m_Adapter);
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setOnChildClickListener(this);
		this.setOnGroupClickListener(this);
		
		// The divider and selector are read from the HtcListView style. The TypedArray must be
		// recycled once read, and the same divider is used for group and child rows.
		TypedArray typedArray = context.obtainStyledAttributes(R.style.HtcListView,R.styleable.HtcListView);
		Drawable android_divider = typedArray.getDrawable(R.styleable.HtcListView_android_divider);
		Drawable android_listSelector = typedArray.getDrawable(R.styleable.HtcListView_android_listSelector);
		typedArray.recycle();
		this.setDivider(android_divider);
		this.setChildDivider(android_divider);
		this.setVerticalScrollBarEnabled(false);
		// The built-in group indicator is removed; MenuItem draws its own expand button.
		this.setGroupIndicator(null);
        this.setSelector(android_listSelector);
        
        // Disable overscroll effect
        this.setOverScrollMode(OVER_SCROLL_NEVER);
	} 
	
	
	/**
	 * Must be paired with endUpdate().
	 */
	public final void beginUpdate() 
	{
        ++ m_UpdateCounter;
    }

	public void collapseAllItems() 
	{
        // try to collapse all items
        for (int i = m_VisibleItems.size() - 1; i >= 0; --i) 
        {
            // Collapses every visible group position, not only the tracked one.
            collapseGroup(i);
        }
        // clear  expanded item reference
        m_CurrentExpandedItem = null;
    }

	
	/**
	 * Ignores items owned by another list, items without visible children, and any item that is
	 * not the current expanded one.
	 */
	final void collapseItem(MenuItem item) 
	{
        // check parameter
        if (item == null || item.getMenuListView() != this || item.getVisibleItems().size() <= 0)
            return;
        // if this item is expanded item, try to collapse it
        if (m_CurrentExpandedItem != item)
            return;
        // Only top-level visible items are searched, so only group-level items can be collapsed
        // here.
        for (int i = m_VisibleItems.size() - 1; i >= 0; --i) 
        {
            // check item
            if (m_VisibleItems.get(i) != item)
                continue;
            // collapse
            this.collapseGroup(i);
            m_CurrentExpandedItem = null;
            return;
        }
    }

	
	/**
	 * Extra calls are ignored, so the counter never goes below 0. Only the outermost call
	 * refreshes. Example: begin, begin, end (counter 1, notify returns early), end (counter 0,
	 * full refresh).
	 */
	public final void endUpdate() 
	{
        if (m_UpdateCounter <= 0)
            return;
        // decrease counter
        -- m_UpdateCounter;
        // notify items changed
        this.notifyItemsChanged();
    }

	final void expandItem(MenuItem item)
	{
        // check parameter
        if (item == null || item.getMenuListView() != this || item.getVisibleItems().size() <= 0  || m_CurrentExpandedItem == item) // 只有父级带有子级时才可以展开
            return;  // 直接退出
        // try to collapse items
        int startIndex = -1;
        // A single pass both collapses the previously expanded group and finds the target
        // position.
        for (int i = m_VisibleItems.size() - 1; i >= 0; --i)
        {
            MenuItem checkItem = m_VisibleItems.get(i);
            // try to collapse expanded item
            if (checkItem == m_CurrentExpandedItem) 
            {
                collapseGroup(i);
            } 
            else if (checkItem == item)  // 记录要展开的位置
            {
                startIndex = i;
            }
        }
        // The target is not a top-level visible item. The old group is already collapsed, so no
        // expanded item remains.
        if (startIndex < 0)
        {
            m_CurrentExpandedItem = null;
            return;
        }
        // expand
        this.m_CurrentExpandedItem = item;
        this.expandGroup(startIndex);
        // Scrolls the newly expanded group into view.
        this.setSelectedGroup(startIndex);
	}

	/**
     * Get expanded item.
     * @return Expanded item, return null if all items are collapsed.  
     **/
    final MenuItem getExpandedItem() {  // get extended item
        return m_CurrentExpandedItem;
    }
	
	/**
     * Get sub-items.
     * @return {@link MenuItem} list.
     **/
    public final MenuItem[] getItems() {
        return m_Items;
    }
    
    /**
     * Get visible sub-items.
     * @return {@link MenuItem} list.
     */
    List<MenuItem> getVisibleItems() {
        return m_VisibleItems;
    }
    
    /**
     * Notify data changed event.
     **/
    final void notifyItemsChanged() {
        // do nothing if we are updating
        if (m_UpdateCounter != 0)
            return;
        // update visible items
        this.updateVisibleItems(true);
        // get expanded state
        if (m_CurrentExpandedItem != null) {
            // check current expanded item
            if (m_CurrentExpandedItem.m_MenuListView != this || !m_CurrentExpandedItem.isVisible()) {
                // Drops the reference if the item was detached from this list or hidden.
                m_CurrentExpandedItem = null;
            }
            // update expanded state
            for (int i = m_VisibleItems.size() - 1; i >= 0; --i) {
                MenuItem item = m_VisibleItems.get(i);
                if (item == m_CurrentExpandedItem) {
                    this.expandGroup(i);
                } else {
                    this.collapseGroup(i);
                }
            }
        }
        // notify adapter data changed
        this.m_Adapter.checkMenuItemTypes();
        this.m_Adapter.notifyDataSetChanged();
    }
    
    /**
     * Notify data invalidated event.
     **/
    final void notifyItemsInvalidated() {
        if (m_UpdateCounter != 0)
            return;
        // Skipped while updating. The outermost endUpdate() calls notifyItemsChanged(), which
        // notifies the adapter instead.
        this.m_Adapter.notifyDataSetInvalidated();
    }
    
    /**
     * Called when user clicked a child item.
     * @param parent {@link ExpandableListView} instance.
     * @param v Clicked view.
     * @param groupPosition Parent item position.
     * @param childPosition Child item position.
     * @return Returns true if the click was handled.
     **/
    public boolean onChildClick (ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        // check re-entry
        if (m_IsDoingClicked) {
            LOG.W("MenuListView", "onChildClick() - Doing child click, skip");
            // Returning true consumes the nested click. The finally block resets the flag even if
            // a handler throws.
            return true;
        }
        m_IsDoingClicked = true;
        try {
            // get item
            MenuItem parentItem = m_VisibleItems.get(groupPosition);
            MenuItem item = parentItem.getVisibleItems().get(childPosition);
            // call event handler
            if (item.onClicked())
                return true;
            // notify user
            this.onMenuItemClicked(item, childPosition, item.getId());
            // handled
            return true;
        } finally {
            m_IsDoingClicked = false;
        }
    }
    
    /**
     * Called when user clicked a group item.
     * @param parent {@link ExpandableListView} instance.
     * @param v Clicked view.
     * @param groupPosition Group position.
     * @return Returns true if the click was handled.
     **/
    public boolean onGroupClick (ExpandableListView parent, View v, int groupPosition, long id)  // 点击项，重写了此方法
    {
        // check re-entry
        if (m_IsDoingClicked) {
            LOG.W("MenuListView", "onGroupClick() - Doing group click, skip");
            return true;
        }
        m_IsDoingClicked = true;
        try {
            // get item
            MenuItem item = m_VisibleItems.get(groupPosition);
            // check selectable
            if (!item.isSelectable())// 判定可否被选择
                return true;
            // call event handler
            if (item.onClicked())
                return true;
            // expand or collapse sub-items
            if (item.getVisibleItems().size() > 0) {
                if (m_CurrentExpandedItem != item) {
                    // collapse last expanded item
                    if (m_CurrentExpandedItem != null) {
                        // The old group is collapsed before the new one is expanded, keeping a
                        // single expanded group.
                        for (int i = m_VisibleItems.size() - 1; i >= 0; --i) 
                        {
                            // try to collapse last expanded item
                            if (m_VisibleItems.get(i) == m_CurrentExpandedItem) 
                            {
                                this.collapseGroup(i);
                                break;
                            }
                        }
                    }
                    // expand current item
                    m_CurrentExpandedItem = item;
                    this.expandGroup(groupPosition);
                    this.setSelectedGroup(groupPosition);
                } else {
                    // collapse current item
                    m_CurrentExpandedItem = null;
                    this.collapseGroup(groupPosition);
                }
            }
            // notify user
            this.onMenuItemClicked(item, groupPosition, item.getId());
            return true;
        } finally {
            m_IsDoingClicked = false;
        }
    }
    
    /**
     * Called when a menu item has been clicked.
     * @param item Clicked item.
     * @param index Item index.
     * @param itemId ID of item.
     **/
    protected void onMenuItemClicked(MenuItem item, int index, int itemId)
    {
        // notify user
        if (m_OnMenuItemClickedListener != null)
            m_OnMenuItemClickedListener.onItemClicked(this, item, index, itemId);
    }
    
    /**
     * Called when the content of a menu item has been clicked.
     **/
    void onMenuItemContentClicked(MenuItem item)
    {
        if (m_OnMenuItemContentClickedListener != null)
            m_OnMenuItemContentClickedListener.onItemContentClicked(this, item);
    }
	
	
	public void setItems(List<MenuItem> items)
    {
        // A null list clears the items. The List is copied into a new array.
        if (items != null) {
            MenuItem[] list = new MenuItem[items.size()];
            items.toArray(list);
            this.setItems(list);
        } else {
            this.setItems((MenuItem[])null);
        }
    }
    
    /**
     * Set sub-items.
     * @param items Sub-items.
     **/
    public void setItems(MenuItem[] items) 
    {
        // remove old items
        if (m_Items != null) {
            for (int i = m_Items.length - 1; i >= 0; --i) {
                // Detaches the whole subtree of each old item. Top-level items have no m_Parent
                // set by this list.
                m_Items[i].setMenuListView(null);
            }
        }
        // setup new items
        m_Items = items;
        if (items != null) {
            for (int i = items.length - 1; i >= 0; --i) {
                items[i].setMenuListView(this);
            }
        }
        // notify items changed
        this.notifyItemsChanged();
    }
    
    /**
     * Set listner for menu item click event.
     * @param listener {@link OnMenuItemClickedListener} instance.
     **/
    public final void setOnMenuItemClickedListener(OnMenuItemClickedListener listener) {
        m_OnMenuItemClickedListener = listener;
    }
    
    /**
     * Set listner for menu item  content click event.
     * @param listener {@link OnMenuItemContentClickedListener} instance.
     **/
    public final void setOnMenuItemContentClickedListener(OnMenuItemContentClickedListener listener) {
        m_OnMenuItemContentClickedListener = listener;
    }
			
    /**
     * Update content of all visible items.
     **/
    public void updateItemContents()
    {
        // Batches the refreshes, so the invalidations raised by each updateContent() collapse into
        // one refresh when the outermost endUpdate() runs.
        this.beginUpdate();
        for (int i = m_VisibleItems.size() - 1; i >= 0; --i) {
            m_VisibleItems.get(i).updateContent();
        }
        this.endUpdate();
    }
    
    /**
     * Update all visible sub-items.
     * @param recursive True to also update all visible sub-items of current visible sub-items.
     **/
    final void updateVisibleItems(boolean recursive) 
    {
        // clear old visible items
        m_VisibleItems.clear(); // 清空
        // update visible items
        if (m_Items != null) {
            MenuItem visibleItem;
            // Kept in m_Items order so that indices match group positions.
            for (int i = 0; i < m_Items.length; ++i) {
                visibleItem = m_Items[i];
                if (visibleItem.isVisible()) 
                {
                    m_VisibleItems.add(visibleItem);
                    if (recursive)
                        visibleItem.updateVisibleItems(recursive);
                }
            }
        }
    }
}
