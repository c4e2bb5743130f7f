/*
 * Builds a sub-menu with one radio value item per entry of a string-array resource, and keeps its
 * selection in sync with a string setting in PROPERTY_SETTINGS. Clicking a value item calls
 * onSubItemClicked, which stores that value and runs updateContent. updateContent reads the
 * current setting, relabels and checks the items, hides those rejected by checkSubItemVisibility,
 * and sets the summary to the selected name.
 */
package com.htc.camera2.menu;

import android.content.res.Resources;

import com.htc.camera2.HTCCamera;

/**
 * Menu item for camera preference list.
 */
public class ListPreferenceMenuItem extends MenuItem
{

	// Private fields.
	private final String m_PreferenceKey;
	private final Resources m_Resources;
	private final String[] m_Values;
	/**
	 * Resource id of the display-name array. It is reread on every update and indexed in parallel
	 * with m_Values, so it needs at least as many entries.
	 */
	private final int m_DisplayValues;
	private final String m_DefaultValue;
	private final MenuItem[] m_Items;
	private final boolean m_showSummary;

	// Constructor.
	public ListPreferenceMenuItem(HTCCamera cameraActivity, String preferenceKey, int titleResId, int valuesResId, int nameResId, String defaultValue, boolean showSummary)
	{
		super(cameraActivity, titleResId, 0);

		m_PreferenceKey = preferenceKey;
		m_Resources = cameraActivity.getResources();
		m_Values = m_Resources.getStringArray(valuesResId);
		m_DisplayValues = nameResId;
		m_DefaultValue = defaultValue;
		m_showSummary = showSummary;

		// Item i carries m_Values[i], so one index links an item to its value and to its display
		// name.
		m_Items = new MenuItem[m_Values.length];
		for (int i = (m_Items.length - 1); i >= 0; --i)
			m_Items[i] = new ListPreferenceValueMenuItem(cameraActivity, this, m_Values[i]);
		this.setItems(m_Items);
	}

	// Constructor.
	public ListPreferenceMenuItem(HTCCamera cameraActivity, String preferenceKey, int titleResId, int valuesResId, int nameResId, String defaultValue)
	{
		super(cameraActivity, titleResId, 0);

		m_PreferenceKey = preferenceKey;
		m_Resources = cameraActivity.getResources();
		m_Values = m_Resources.getStringArray(valuesResId);
		m_DisplayValues = nameResId;
		m_DefaultValue = defaultValue;
		// Same as the other constructor, with the summary always shown.
		m_showSummary = true;

		m_Items = new MenuItem[m_Values.length];
		for (int i = (m_Items.length - 1); i >= 0; --i)
			m_Items[i] = new ListPreferenceValueMenuItem(cameraActivity, this, m_Values[i]);
		this.setItems(m_Items);
	}

	// Check whether a sub menu item should be visible or not.
	protected boolean checkSubItemVisibility(MenuItem subItem, String value)
	{
		// The base keeps every value visible; an override returning false hides that item and
		// unchecks it.
		return true;
	}

	/**
	 * Called when a sub item is clicked.
	 * 
	 * @param subItem
	 *            Item which was clicked.
	 * @param value String value of this item.
	 */
	protected void onSubItemClicked(MenuItem subItem, String value)
	{
		((HTCCamera) this.getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).set(m_PreferenceKey, value);
		this.updateContent();
	}

	// Update menu content.
	@Override
	public void updateContent()
	{
		// get data
		String[] names = m_Resources.getStringArray(m_DisplayValues);
		String currentValue = ((HTCCamera) this.getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).getString(m_PreferenceKey);

		// update sub items
		int selectItemIndex = -1;
		for (int i = (m_Values.length - 1); i >= 0; --i)
		{
			// name
			m_Items[i].setTitle(names[i]);

			// visibility
			if (this.checkSubItemVisibility(m_Items[i], m_Values[i]))
			{
				// A null or unmatched setting checks nothing. If values repeat, every match is
				// checked and the lowest index wins the summary, since the loop runs downward.
				if (m_Values[i].equals(currentValue))
				{
					m_Items[i].setChecked(true);
					selectItemIndex = i;
				}
				else
				{
					m_Items[i].setChecked(false);
				}
				m_Items[i].setVisibility(true);
			}
			else
			{
				m_Items[i].setChecked(false);
				m_Items[i].setVisibility(false);
			}
		}

		// check value
		if(m_showSummary)
		{
			// With no match, the first visible item is checked and named in the summary, but the
			// setting itself is not rewritten. For values {a,b,c} with a hidden and a stored value
			// x, b is checked and its name shown. When m_showSummary is false, this fallback is
			// skipped.
			if (selectItemIndex < 0)
			{
				for (int i = 0; i < m_Items.length; i++)
				{
					if (m_Items[i].isVisible())
					{
						this.setSummary(names[i]);
						m_Items[i].setChecked(true);
						break;
					}
				}
			}
			else
			{
				this.setSummary(names[selectItemIndex]);
			}			
		}
		

		// update self
		super.updateContent();
	}
}
