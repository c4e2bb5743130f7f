package com.htc.camera2.mainbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.htc.camera2.LOG;

import java.util.ArrayList;

/**
 * Scrolling menu adapter for data binding between menu item and view <BR>
 * Please see {@link ScrollMenuListView} for more detail.
 */
public class ScrollMenuAdapter extends BaseExpandableListAdapter
{
    private final ScrollMenuListView	m_Owner;						// /< The owner of the adapter.
	private final Context				m_Context;						// /< The context.
	private final LayoutInflater		m_LayoutInflater;				// /< The layout inflater.

	private final ArrayList<Class<? extends SlidingMenuItem>> m_CustomMenuItemTypes; //Registered custom item classes, used as group view types

	//	Public Methods
	//========================================
	/**
	 * Use ScrollMenuListView owner to construct ScrollMenuAdapter
	 * @param owner ScrollMenuListView that owns this ScrollMenuAdapter
	 */
    public ScrollMenuAdapter(ScrollMenuListView owner)
	{
	    m_CustomMenuItemTypes = new ArrayList<Class<? extends SlidingMenuItem>>();
		m_Owner = owner;
		m_Context = owner.getContext();
		m_LayoutInflater = LayoutInflater.from(m_Context);
	}

    /**
     * Registers the class of every custom-view item in the owner's tree. Does nothing for a null
     * or empty item array.
     */
    public void checkMenuItemTypes() {
    	SlidingMenuItem[] items = m_Owner.getItems();
    	if (items != null) {
    		if (items.length != 0) {
    			checkMenuItemTypes(items);
    		}
    	}
    }

    /**
     * Walks depth first and returns true if any new class was registered. Children are checked
     * even when their parent is not a custom view.
     */
    private boolean checkMenuItemTypes(SlidingMenuItem[] items) {
    	boolean isChanged = false;
    	// Registration order fixes each class's view type number, so this reverse walk decides
    	// which class gets type 1.
    	for (int i = items.length-1; i >= 0; --i) {
    		SlidingMenuItem item = items[i];
    		if (item != null) {
    			if (item.isCustomView()) {
	    			Class<? extends SlidingMenuItem> itemClass = item.getClass();

					//if this item class is not registered, add it to the type list
					boolean foundRegisteredType = false;
					int classHashCount = m_CustomMenuItemTypes.size();
					for (int k = 0; k < classHashCount; k++) {
						if (m_CustomMenuItemTypes.get(k).equals(itemClass)) {
							foundRegisteredType = true;
							break;
						}
					}
					if (!foundRegisteredType) {
						isChanged = true;
						// Classes are never removed, so a class keeps its type number for the life
						// of the adapter.
						m_CustomMenuItemTypes.add(itemClass);
					}
				}
    			// Find out if there are sub-level item's class types that needed to be counted for group view type
    			SlidingMenuItem[] childItems = item.getItems();
    			if (childItems != null) {
    				if (checkMenuItemTypes(childItems))
    					isChanged = true;
    			}
	    	}
    	}
    	return isChanged;
    }

    /* (non-Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getGroupTypeCount()
	 */
    @Override
    public int getGroupTypeCount()
    {
    	// Fixed count: type 0 is the standard view and at most 31 custom classes fit. getGroupType
    	// must return a value below this count.
    	return 32;
    }

    /* (non-Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getGroupType(int)
	 */
    @Override
    public int getGroupType(int groupPosition)
    {
    	SlidingMenuItem item = getGroup(groupPosition);
    	if (item.isCustomView()) {
			//item.getClass() is registered at this point
			Class<? extends SlidingMenuItem> itemClass = item.getClass();

			int classHashCount = m_CustomMenuItemTypes.size();
			for (int i = 0; i < classHashCount; i++) {
				if (m_CustomMenuItemTypes.get(i).equals(itemClass)) {
					return i + 1; //type 0 is standard type. type 1 is the first custom created class.
				}
			}
    	}
	    // Standard items and custom classes that were never registered both get type 0.
	    return 0;
    }

    /* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupCount()
	 */
    @Override
    public int getGroupCount()
    {
	    // Counts only the visible list last built by updateVisibleItems. Group positions index
	    // into that list.
	    return m_Owner.getVisibleItems().size();
    }

    /* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
	 */
    @Override
    public int getChildrenCount(int groupPosition)
    {
	    return m_Owner.getVisibleItems().get(groupPosition).getVisibleItems().size();
    }

    /* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroup(int)
	 */
    @Override
    public SlidingMenuItem getGroup(int groupPosition)
    {
        return m_Owner.getVisibleItems().get(groupPosition);
    }

    /* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChild(int, int)
	 */
    @Override
    public SlidingMenuItem getChild(int groupPosition, int childPosition)
    {
	    return m_Owner.getVisibleItems().get(groupPosition).getVisibleItems().get(childPosition);
    }

    /* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupId(int)
	 */
    @Override
    public long getGroupId(int groupPosition)
    {
        // Ids come from hashCode. Declaring stable ids relies on each item's hash staying fixed
        // while it is shown.
        return getGroup(groupPosition).hashCode();
    }

    /* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChildId(int, int)
	 */
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return getChild(groupPosition, childPosition).hashCode();
    }

    /* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#hasStableIds()
	 */
    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
	 */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
    	LOG.V("ScrollMenuAdapter", "getGroupView ++ "+ groupPosition);
        // Level 1 asks the item for a group view. Children below use level 2.
        return getGroup(groupPosition).getView(m_Context, m_LayoutInflater, 1, convertView);
    }

    /* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
	 */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
    	LOG.V("ScrollMenuAdapter", "getChildView ++");
    	return getChild(groupPosition, childPosition).getView(m_Context, m_LayoutInflater, 2, convertView);
    }

    /* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
	 */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Selectability is decided by the child item itself.
        return getChild(groupPosition, childPosition).isSelectable();
    }
}
