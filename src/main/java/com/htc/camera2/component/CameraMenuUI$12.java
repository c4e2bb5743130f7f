/*
 * Trigger that rebuilds the menu list, pushes it into the pager adapter, refreshes the capture
 * modes and closes the menu.
 */
package com.htc.camera2.component;

import com.htc.camera2.property.Property;
import com.htc.camera2.trigger.Trigger;

class CameraMenuUI$12  extends Trigger {
	final CameraMenuUI outer;
	
	CameraMenuUI$12(CameraMenuUI paramAnonymous, Property paramAnonymousProperty, Object paramAnonymousObject)
	{
		outer = paramAnonymous;
		super(paramAnonymousProperty, paramAnonymousObject);
	}
	
	protected void onEnter()
	{
		// With no adapter the list is not rebuilt, but the menu is still closed.
		if (outer.m_CameraMenuViewPagerAdapter != null) {
			// initMenuList must run before updateMenuList so the adapter receives the rebuilt
			// m_MenuList.
			outer.initMenuList(true);
			outer.m_CameraMenuViewPagerAdapter.updateMenuList(outer.m_MenuList);
			outer.m_CameraMenuViewPagerAdapter.notifyDataSetChanged();
			outer.updateCaptureModes();
		}
		outer.closeCameraMenuUI();
	}
}
