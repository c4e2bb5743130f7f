/*
 * Menu button that shows the current pro-mode output format (RAW+JPEG or JPEG) and passes a format
 * back to the raw photo controller when clicked. createAvailableDrawables builds one icon per
 * format into a map. getImageDrawable reads the controller's current type, caches it in
 * currentPhotoType, and picks the matching icon and talkback text. onClicked passes that cached
 * type back to the controller before deferring to the base class. The controller is looked up
 * again on each call, and both paths act only while raw photo is enabled.
 */
package com.htc.camera2.mainbar;

import android.graphics.drawable.Drawable;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.rawphoto.IRawPhotoController;
import com.htc.camera2.rawphoto.ProPhotoType;

import java.util.HashMap;

public class ProTypeSwitchIconMenuButtonItem extends IconMenuButtonItem{
	
	/**
	 * Last format read from the controller; it stays at the default until getImageDrawable sees
	 * raw photo enabled, and it is what a click applies.
	 */
	private ProPhotoType currentPhotoType = IRawPhotoController.defaultRawPhotoType;	
	
	/**
	 * Built lazily by createAvailableDrawables; getImageDrawable dereferences it, so that method
	 * must have run first.
	 */
	private HashMap<ProPhotoType, MenuIconDrawable> m_IconDrawablesMap;
	
	public ProTypeSwitchIconMenuButtonItem(HTCCamera activity) {
		super(activity);
	}
	
	@Override
	protected boolean onClicked() {
		switchProType();
		return super.onClicked();
	}
	
	private void switchProType(){
		HTCCamera c = (HTCCamera) getContext();		
		IRawPhotoController rawPhotoController = c.getComponentManager().getComponent(IRawPhotoController.class);
		if (rawPhotoController!=null){
			if ( rawPhotoController.getProperty(IRawPhotoController.PROPERTY_IS_RAW_PHOTO_ENABLED)){
				// Applies the type cached by the last getImageDrawable call, not a freshly read
				// one.
				rawPhotoController.setProPhotoType(this.currentPhotoType);
			}else{
				LOG.W("ProTypeSwitchIconMenuButtonItem", "current CaptureMode is not Pro mode!!");
			}
		}else{
			LOG.W("ProTypeSwitchIconMenuButtonItem", "rawPhotoController is not available");
		}
	}
	
	@Override
	protected Drawable getImageDrawable() {
		HTCCamera c = (HTCCamera) getContext();
		IRawPhotoController rawPhotoController = c.getComponentManager().getComponent(IRawPhotoController.class);	
		if (rawPhotoController!=null){
			if ( rawPhotoController.getProperty(IRawPhotoController.PROPERTY_IS_RAW_PHOTO_ENABLED)){
				currentPhotoType = rawPhotoController.getProperty(IRawPhotoController.PROPERTY_CURRENT_PRO_PHOTO_TYPE);
				// The map holds only rawplusjpeg and jpeg, so any other type yields a null icon.
				m_iconDrawable = m_IconDrawablesMap.get(currentPhotoType);
				if (currentPhotoType.equals(ProPhotoType.rawplusjpeg)){
					setContentDescription(getContext().getResources().getText(R.string.talkback_pro_mode_raw));
				} else {
					setContentDescription(getContext().getResources().getText(R.string.talkback_pro_mode_jpeg));
				}				
			}else{
				// With raw photo disabled, the previously chosen icon is returned unchanged.
				LOG.W("ProTypeSwitchIconMenuButtonItem", "current CaptureMode is not Pro mode!!");
			}
		}else{
			LOG.W("ProTypeSwitchIconMenuButtonItem", "rawPhotoController is not available");
			// Without a controller, falls back to the icon for the cached type.
			m_iconDrawable = m_IconDrawablesMap.get(currentPhotoType);
		}
		return m_iconDrawable;
	}
	
    @Override
    protected void createAvailableDrawables() {
        if (m_IconDrawablesMap == null){
        	
        	m_IconDrawablesMap = new HashMap<ProPhotoType, MenuIconDrawable>();
        	MenuIconDrawable rawicon = new MenuIconDrawable(m_Res);
        	String titleString = getContext().getResources().getString(R.string.icon_menu_item_photo_format_txt);
            rawicon.setupIconDrawable(
            		getResBitmap(R.drawable.camera_icon_btn_raw_s), 
            		titleString, 
            		ProPhotoType.rawplusjpeg.typeName, m_drawableWidth);
            
            MenuIconDrawable jpegicon = new MenuIconDrawable(m_Res);
            jpegicon.setupIconDrawable(
            		getResBitmap(R.drawable.camera_icon_btn_jpg_s), 
            		titleString, 
            		ProPhotoType.jpeg.typeName, m_drawableWidth);
            m_IconDrawablesMap.put(ProPhotoType.rawplusjpeg, rawicon);
            m_IconDrawablesMap.put(ProPhotoType.jpeg, jpegicon);
		}
	}
}
