/*
 * Supplies the rows of an effect list: each row shows an icon and a label looked up by effect name
 * in a static table, a highlight cover when the effect is the current one, and an indicator image.
 * getView reuses recycled rows through an ItemViewInfo holder kept in the view tag.
 * setCurrentEffect, setRotation and updateEffectList store state that getView reads, then notify
 * the attached list so rows are rebuilt. The lookup table is static and shared by every instance;
 * the constructor creates it before any getView call can read it.
 */
package com.htc.camera2.effect;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.rotate.RotateLinearLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.widget.ColorMultiplyDrawable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EffectPanelAdapter extends BaseAdapter
{
	// Private classes -------------------------------------------------------------------------------------------------
	static class ItemViewInfo
	{
		// Public members ----------------------------------------------------------------------------------------------
		public RotateLinearLayout containerView; // This view is used to rotate content according to UI rotation
		public ImageView imageView; // The image of the item
		public ImageView imageCoverView; // The view to hilight the cover of the item.
		public ImageView imageCoverBackgroundView; // The view to hilight the blur background.
		public ImageView indicatorImageView;
		public TextView textView; // The text for the item
	}

	// Private static --------------------------------------------------------------------------------------------------
	private static Hashtable<String, Object[]> m_ImageAndTextTable; // First one is drawable, the other is string resource ID.
	private static String TAG = "EffectPanelAdapter";
	
	// Private members -------------------------------------------------------------------------------------------------
	private final HTCCamera m_CameraActivity;
	/**
	 * Compared by reference in getView; null leaves every row unhighlighted.
	 */
	private EffectBase m_CurrentEffect;
	private List<EffectBase> m_EffectList;
	private ColorMultiplyDrawable m_CoverDrawable;
	/**
	 * Applied to every row's container in getView; setRotation replaces it with a remapped value.
	 */
	private UIRotation m_Rotation = UIRotation.SCREEN_ROTATION;
	
	// Constructor -----------------------------------------------------------------------------------------------------
	public EffectPanelAdapter(final HTCCamera cameraActivity, final List<EffectBase> effectList)
	{
		this.m_CameraActivity = cameraActivity;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		this.m_EffectList = (effectList == null ? new ArrayList<EffectBase>() : effectList);
		this.m_CoverDrawable = new ColorMultiplyDrawable(this.m_CameraActivity, this.m_CameraActivity.getResources().getDrawable(R.drawable.studio_info_bg));
		// getView calls get on the static table without a null check, so it must exist before any
		// row is drawn.
		createEffectIconDrawableHashTable(this.m_CameraActivity);
	}
	
	// Public methods --------------------------------------------------------------------------------------------------
	@Override
	public int getCount() 
	{
		return this.m_EffectList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return this.m_EffectList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id comes from the effect's hashCode, so two effects with equal hashes share an id.
		return this.m_EffectList.get(position).hashCode();
	}
	
	// Public static methods -------------------------------------------------------------------------------------------
	public static void initialize(HTCCamera cameraActivity){
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ItemViewInfo itemViewInfo = null;
		

		// Get item view
		if(convertView == null){
			convertView = this.m_CameraActivity.getLayoutInflater().inflate(R.layout.effect_panel_item, null);
			itemViewInfo = new ItemViewInfo();
			itemViewInfo.containerView =  (RotateLinearLayout)convertView.findViewById(R.id.container);
			itemViewInfo.imageView = (ImageView)convertView.findViewById(R.id.effectPanel_ItemImage);
			itemViewInfo.imageCoverView =  (ImageView)convertView.findViewById(R.id.effectPanel_ItemImage_Cover);
			itemViewInfo.imageCoverBackgroundView =  (ImageView)convertView.findViewById(R.id.effectPanel_ItemImage_Cover_Background);
			itemViewInfo.indicatorImageView =  (ImageView)convertView.findViewById(R.id.effectPanel_indicator);
			itemViewInfo.textView = (TextView)convertView.findViewById(R.id.effectPanel_ItemText);
			// Storing the holder lets a recycled convertView skip every findViewById call.
			convertView.setTag(itemViewInfo);
		}else{
			itemViewInfo = (ItemViewInfo)convertView.getTag();
		}


		// Get effect
		EffectBase effect = this.m_EffectList.get(position);

		// Look up icon and text of the effect
		Object[] objs = m_ImageAndTextTable.get(effect.getName());
		// A missing entry becomes a two-null array, so the code below falls back to no image and
		// the effect's name as text.
		if(objs == null){
			objs = new Object[2]; // First one is Drawable, the other is string resource ID.
		}

		// Set rotation
		itemViewInfo.containerView.setRotation(this.m_Rotation);
		
		// Update content
		Drawable drawable = (Drawable)objs[0];
		
		if(drawable != null){
			itemViewInfo.imageView.setImageDrawable(drawable);
		}else{
			// Clearing explicitly stops a recycled row from keeping the previous effect's icon.
			itemViewInfo.imageView.setImageDrawable(null);
		}

		if(objs[1] != null){
			// The second slot must hold an Integer string resource ID, or this cast throws.
			int strResIdInList = (Integer)objs[1];
			itemViewInfo.textView.setText(strResIdInList);			
		}else{
			itemViewInfo.textView.setText(effect.getName());
		}

		itemViewInfo.imageCoverView.setBackground(this.m_CoverDrawable);
		
		// Reference comparison: an equal but distinct effect object is not highlighted.
		if (this.m_CurrentEffect != effect)
		{
			itemViewInfo.imageCoverView.setVisibility(View.INVISIBLE);
			itemViewInfo.imageCoverBackgroundView.setVisibility(View.INVISIBLE);
			convertView.setSelected(false);
		}
		else
		{
			itemViewInfo.imageCoverView.setVisibility(View.VISIBLE);
			itemViewInfo.imageCoverBackgroundView.setVisibility(View.VISIBLE);
			convertView.setSelected(true);
		}
		
		// The indicator shows only when bit 0x20 of the capabilities is clear and the camera is
		// not the main one. For example, capabilities 0x21 have the bit set, so the indicator
		// stays invisible on any camera.
		if ((effect.getCapabilities() & 0x20) == 0 
			&& !this.m_CameraActivity.cameraType.getValue().isMainCamera())
		{
			itemViewInfo.indicatorImageView.setVisibility(View.VISIBLE);
		}
		else
		{
			itemViewInfo.indicatorImageView.setVisibility(View.INVISIBLE);
		}

		// Return
		return convertView;
	}

	public void setCurrentEffect(final EffectBase effect)
    {
		// Update UI
		this.m_CurrentEffect = effect;
		// Invalidation rather than a plain change notice makes the list drop its current rows and
		// rebuild them from getView.
		this.notifyDataSetInvalidated();
    }

    public final void setRotation(UIRotation rotation)
    {
    	UIRotation finalRotation = rotation;
    	// Maps the requested rotation by the screen's orientation; values without a case pass
    	// through unchanged. For example, with a landscape screen, Landscape becomes
    	// InversePortrait; with a portrait screen it stays Landscape.
    	switch(rotation)
    	{
    		case Portrait:
    			finalRotation = (UIRotation.SCREEN_ROTATION.isPortrait() ? UIRotation.Portrait : UIRotation.Landscape);
    			break;
    		case InversePortrait:
    			finalRotation = (UIRotation.SCREEN_ROTATION.isPortrait() ? UIRotation.Portrait : UIRotation.InverseLandscape);
    			break;
    		case Landscape:
    			finalRotation = (UIRotation.SCREEN_ROTATION.isPortrait() ? UIRotation.Landscape : UIRotation.InversePortrait);
    			break;
    		case InverseLandscape:
    			finalRotation = (UIRotation.SCREEN_ROTATION.isPortrait() ? UIRotation.Landscape : UIRotation.Portrait);
    			break;
    	}
    	this.m_Rotation = finalRotation;
    	// Rows pick up the new m_Rotation only when getView runs again, which this notification
    	// triggers.
    	this.notifyDataSetChanged();
    }

	// Method to update the effect list
	public void updateEffectList(List<EffectBase> list) 
	{
		// Same null rule as the constructor; the given list is kept by reference, so later changes
		// to it show up on the next redraw.
		this.m_EffectList = (list == null ? new ArrayList<EffectBase>() : list);
		this.notifyDataSetChanged();
	}
	
	private static void createEffectIconDrawableHashTable(HTCCamera cameraActivity){
		
		LOG.V(TAG, "createDrawableHashTable() - start");
		
		// Created once per process; later adapters reuse the same table.
		if(m_ImageAndTextTable == null){
			m_ImageAndTextTable = new Hashtable<String, Object[]>();
		}
		
		cameraActivity.getResources();
		
		LOG.V(TAG, "createDrawableHashTable() - end");
	}
}
