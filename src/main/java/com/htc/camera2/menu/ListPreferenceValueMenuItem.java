package com.htc.camera2.menu;

import com.htc.camera2.HTCCamera;

/**
 * Value item of menu item for camera preference list.
 */
final class ListPreferenceValueMenuItem extends RadioButtonMenuItem
{
	
	// Private fields.
	private final ListPreferenceMenuItem m_Owner;
	private final String m_Value;
	
	
	// Constructor.
	ListPreferenceValueMenuItem(HTCCamera cameraActivity, ListPreferenceMenuItem owner, String value)
	{
		super(cameraActivity);
		
		m_Owner = owner;
		m_Value = value;
	}
	
	
	// Called when clicked.
	@Override
	protected boolean onClicked()
	{
		// The radio item updates itself first. Then the owner saves the value and refreshes every
		// sibling.
		super.onClicked();
		m_Owner.onSubItemClicked(this, m_Value);
		return false;
	}
}
