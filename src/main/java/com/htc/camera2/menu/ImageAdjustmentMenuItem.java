package com.htc.camera2.menu;

import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.rawphoto.IRawPhotoController;
import com.htc.camera2.rawphoto.ProPhotoType;

/// Menu item for adjusting image property (Contrast/Saturation/Sharpness)
public class ImageAdjustmentMenuItem extends MenuItem
{
	// Private members
	private final ImagePropertyMenuItem[] m_Items = new ImagePropertyMenuItem[3];
	final CameraThread m_CameraThread;
	
	/// Initialize ImageAdjustmentMenuItem instance.
	/// @parma context HTCCamera instance.
	public ImageAdjustmentMenuItem(HTCCamera context, int id) { super(context, id, 0); m_CameraThread = context.getCameraThread(); }
	
	/// Update summary text.
	@Override public void updateContent()
	{
		HTCCamera context = (HTCCamera)this.getContext();
		IRawPhotoController rawController = context.getComponentManager().getComponent(IRawPhotoController.class);
		
		// initialize sub-items
		if(m_Items[0] == null)
		{
			// Fills all three slots in one pass, so m_Items[0] being non-null means the sub-items
			// already exist and they are only built once. Slot i gets index i.
			for(int i=m_Items.length-1; i>=0; --i)
				m_Items[i] = new ImagePropertyMenuItem(this, context, i);
			this.setItems(m_Items);
		}
		
		// update summary (RAW+JPEG and default levels share the same summary text)
		int summaryResId = 2131296466;
		// In RAW+JPEG mode the loop is skipped, so the levels do not affect the summary.
		if(!rawController.getProperty(IRawPhotoController.PROPERTY_CURRENT_PRO_PHOTO_TYPE).equals(ProPhotoType.rawplusjpeg))
		{
			for(int i=m_Items.length-1; i>=0; --i)
			{
				// One non-default level is enough to pick the other text. A null valueProperty
				// counts as non-default.
				if(!m_Items[i].isDefaultLevel())
				{
					summaryResId = 2131296465;
					break;	
				}
			}
		}
			
		this.setSummary(summaryResId);
	}
}
