package com.htc.camera2.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

/**
 * Two-level adapter. Groups are the owner's visible items, and children are each group's visible
 * sub items.
 */
class MenuAdapter extends BaseExpandableListAdapter
{
	// Private fields
	private final ArrayList<Class<? extends MenuItem>> m_CustomMenuItemTypes;
	private final Context m_Context;
	private final LayoutInflater m_LayoutInflater;
	private final MenuListView m_Owner;
	
	
	// Constructor
	MenuAdapter(MenuListView owner)
	{
		m_CustomMenuItemTypes = new ArrayList<Class<? extends MenuItem>>();
		m_Context = owner.getContext();
		m_LayoutInflater = LayoutInflater.from(m_Context);
		m_Owner = owner;
	}
	
	
	// Get child data
	@Override
	public MenuItem getChild(int groupPosition, int childPosition)
	{
		// Positions count visible items only, so hidden items never reach the list.
		return m_Owner.getVisibleItems().get(groupPosition).getVisibleItems().get(childPosition);
	}
	
	
	// Get child item ID
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return this.getChild(groupPosition, childPosition).hashCode();
	}
	
	
	// Get child view
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		MenuItem menuItem = this.getChild(groupPosition, childPosition);
		// Depth 2 marks a child row; groups use depth 1.
		return menuItem.getView(m_Context, m_LayoutInflater, 2, convertView);
	}
	
	
	// Get number of children
	@Override
	public int getChildrenCount(int groupPosition)
	{
		return m_Owner.getVisibleItems().get(groupPosition).getVisibleItems().size();
	}
	
	
	// Check MenuItem type
	public void checkMenuItemTypes()
	{
		// This must run after the items change, so that every custom view class has an index
		// before a view type is asked for.
		MenuItem[] menuItems = m_Owner.getItems();
		if (menuItems != null && menuItems.length > 0)
			this.checkMenuItemTypes(menuItems);
	}
	
	// Check MenuItem type
	private boolean checkMenuItemTypes(MenuItem[] menuItems)
	{
		boolean result = false;
		MenuItem menuItem;
		// Walks the sub items depth-first. It returns true if any new class was added at any
		// level, though the public overload ignores the result.
		for (int i = menuItems.length - 1; i >= 0; --i)
		{
			menuItem = menuItems[i];
			if(menuItem == null)
				continue;
			
			// check item type
			if (menuItem.isCustomView())
			{
				// check exists
				Class<? extends MenuItem> itemType = menuItem.getClass();
				boolean exists = false;
				for (int j = m_CustomMenuItemTypes.size() - 1; j >= 0; --j)
				{
					if (m_CustomMenuItemTypes.get(j).equals(itemType))
					{
						exists = true;
						break;
					}
				}
				
				// add item type
				if (!exists)
				{
					result = true;
					m_CustomMenuItemTypes.add(itemType);
				}
			}
			
			// check sub items
			MenuItem[] subItems = menuItem.getItems();
			if (subItems != null && this.checkMenuItemTypes(subItems))
				result = true;
		}
		return result;
	}
	
	
	// Get child view type
	@Override
	public int getChildType(int groupPosition, int childPosition)
	{
		// get child
		MenuItem menuItem = this.getChild(groupPosition, childPosition);
		// Type 0 is shared by every non-custom item. A custom class gets its registration index
		// plus 1, so the third registered class is type 3. A custom class not yet registered falls
		// back to 0.
		if (!menuItem.isCustomView())
			return 0;
		Class<? extends MenuItem> itemType = menuItem.getClass();
		
		// find in exists
		for (int i = 0, count = m_CustomMenuItemTypes.size(); i < count; ++i)
		{
			if (m_CustomMenuItemTypes.get(i).equals(itemType))
				return (i + 1);
		}
		return 0;
	}
	
	
	// Get child view type count
	@Override
	public int getChildTypeCount()
	{
		// The type count is fixed at 32, so at most 31 custom classes can be told apart. The type
		// list only grows.
		return 32;
	}
	
	
	// Get group data
	@Override
	public MenuItem getGroup(int groupPosition)
	{
		return m_Owner.getVisibleItems().get(groupPosition);
	}
	
	
	// Get group count
	@Override
	public int getGroupCount()
	{
		return m_Owner.getVisibleItems().size();
	}
	
	
	// Get group item ID
	@Override
	public long getGroupId(int groupPosition)
	{
		return this.getGroup(groupPosition).hashCode();
	}
	
	
	// Get group view
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		MenuItem menuItem = this.getGroup(groupPosition);
		return menuItem.getView(m_Context, m_LayoutInflater, 1, convertView);
	}
	
	
	// Get group view type
	@Override
	public int getGroupType(int groupPosition)
	{
		// get group item
		MenuItem menuItem = this.getGroup(groupPosition);
		if (!menuItem.isCustomView())
			return 0;
		Class<? extends MenuItem> itemType = menuItem.getClass();
		
		// find in exists
		for (int i = 0, count = m_CustomMenuItemTypes.size(); i < count; ++i)
		{
			if (m_CustomMenuItemTypes.get(i).equals(itemType))
				return (i + 1);
		}
		return 0;
	}
	
	
	// Get group view type count
	@Override
	public int getGroupTypeCount()
	{
		return 32;
	}
	
	
	@Override
	public boolean hasStableIds()
	{
		// Ids are item hash codes, so a row keeps its id for as long as its item object is the
		// same.
		return true;
	}
	
	
	// Check whether the given item is able to be selected or not
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return this.getChild(groupPosition, childPosition).isSelectable();
	}
}
