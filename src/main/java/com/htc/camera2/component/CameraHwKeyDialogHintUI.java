/*
 * Shows a one-time dialog, the first time the camera is launched by the hardware camera key, that
 * lets the user choose what that key does. A callback on isPreviewStarted checks once per
 * instance, on the first true value, whether the launching intent carried the camera keycode,
 * whether the device has that key and whether the settings flag says the hint was not yet shown;
 * if all hold, dialogHintPopUp builds a ListView backed by DialogHintAdapter, wraps it in an
 * HtcAlertDialog and hands it to IRotateDialogManager. Position 0 is a description row, and
 * positions 1, 2 and 3 map to SELFIE, MAINCAMERA and LASTCAMERA. A click stores the chosen type
 * and hides the dialog through the saved handle, which the dismiss listener clears.
 */
package com.htc.camera2.component;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.htc.camera2.CameraHwKeyType;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;

import java.util.ArrayList;
import java.util.List;

/**
 *Popup when first time use Camera's HWkey
 */

public class CameraHwKeyDialogHintUI extends UIComponent
{
	private ListView m_DialogView;
	private DialogHintAdapter m_Adapter;
	private HtcAlertDialog    m_AnswerDialog;
	private Handle m_DialogHandle;
	/**
	 * Starts true and is cleared on the first preview start, so the hint check runs only then and
	 * later preview restarts skip it.
	 */
	private boolean m_isLaunching = true;
	/**
	 * Initialize a new CameraHwKeyDialogHintUI instance.
	 * @param cameraActivity The camera associated with the component.
	 */
	public CameraHwKeyDialogHintUI(HTCCamera cameraActivity) 
	{
		super("CameraHwKeyDialogHintUI", true, cameraActivity, 0);
	}
	
	
	
	// [Override] Initialize instance.
		@Override
		protected void initializeOverride()
		{
			// call super
			super.initializeOverride();
			
			// The callback is registered after the base initialization has run.
			setupPropertyChangedCallbacks();
		}
		
  // [Private] Setup callbacks for property change events
		private void setupPropertyChangedCallbacks()
		{
			HTCCamera cameraActivity = this.getCameraActivity();
			
			cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				// [Override]
				@Override
				public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
				{
					// Only a change to true acts; a change to false leaves m_isLaunching as it is,
					// so the check still waits for the first real start.
					if(e.newValue.booleanValue() == true){
						// The extra defaults to 0 when absent, which never equals KEYCODE_CAMERA,
						// so launches not started by the key skip the hint.
						int keycode = getCameraActivity().getIntent().getIntExtra("keycode", 0);
						if(m_isLaunching && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA) && keycode == KeyEvent.KEYCODE_CAMERA)
						{
							if(!getSettings().getProperty(CameraSettings.PROPERTY_IS_CAMERA_HWKEY_HINT_SHOWN))
							{
								dialogHintPopUp();
							}
						
						}
						// Cleared whether or not the dialog was shown, so a declined check is not
						// retried on a later preview start.
						m_isLaunching = false;
					}
				}
			});
		}
		
		/**
		 * Hides the dialog through the handle returned by showDialog; after dismissal the handle
		 * is null.
		 */
		public void dialogHinthide()
		{
			IRotateDialogManager dialogManager = getCameraActivity().getComponentManager().getComponent(IRotateDialogManager.class);
			if(dialogManager != null){
				dialogManager.hideDialog(m_DialogHandle);
			}
		}
		public void dialogHintPopUp(){
			HTCCamera cameraActivity = this.getCameraActivity();
			int  description = R.string.dialog_camera_hint_description;
			int singleOptions = R.array.pref_camera_control_type_displayvalues;

			// The description string goes in first so it sits at position 0, which the adapter,
			// built with hasdescription true, renders as a description row.
			ArrayList<String> m_Options = new ArrayList<String>();
			
			m_DialogView= new ListView(cameraActivity);
			m_Options.add(cameraActivity.getResources().getString(description));
			
			String[] options = cameraActivity.getResources().getStringArray( singleOptions);
			for( int i = 0; i < options.length; i++ )
			{
				m_Options.add(options[i]);
			}
			
			// With hasdescription true the adapter preselects position 1, the first real option.
			m_Adapter  = new DialogHintAdapter(cameraActivity, m_Options, true);
			
			m_DialogView.setAdapter(m_Adapter);
		
			m_DialogView.setOnItemClickListener( new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> listView, View view, int position, long id)
				{
					// Records the tapped row for the radio buttons, although the dialog is hidden
					// at the end of this handler.
					m_Adapter.setCurrentSelected(position);
					
					CameraHwKeyType origin =  getSettings().getProperty(CameraSettings.PROPERTY_CAMERA_HWKEY_CONTROLTYPE);
					LOG.V(TAG,"origin CameraHwKeyType:", origin);
					CameraHwKeyType selectType = null;
					// Position 0 is the description row and gives null here. For example, a tap on
					// position 2 stores MAINCAMERA and sets the hint-shown flag, while a tap on
					// position 0 writes the original type back, leaves the flag unset and still
					// hides the dialog.
					switch( position )
					{
					case 1:
						selectType = CameraHwKeyType.SELFIE;
						break;
					case 2:
						selectType = CameraHwKeyType.MAINCAMERA;
						break;
					case 3:
						selectType = CameraHwKeyType.LASTCAMERA;
						break;
					default:
						selectType = null;
						break;
					}
					
					if (selectType == null) selectType = origin;
					else getSettings().setProperty(CameraSettings.PROPERTY_IS_CAMERA_HWKEY_HINT_SHOWN, true);
					
					LOG.V(TAG,"selectType CameraHwKeyType:", selectType);
					getSettings().setProperty(CameraSettings.PROPERTY_CAMERA_HWKEY_CONTROLTYPE, selectType);
					
					dialogHinthide();
				}
				
			});
			
			// Reads the divider from the HtcListView style; getDrawable must run before recycle,
			// which releases the TypedArray.
			TypedArray styledAttributes = cameraActivity.obtainStyledAttributes(R.style.HtcListView, R.styleable.HtcListView);
	        Drawable divider = styledAttributes.getDrawable(R.styleable.HtcListView_android_divider);
	        styledAttributes.recycle();
	        m_DialogView.setDivider(divider);
	        
			LOG.V(TAG, "DialogHint popup");//HwKey Hint Popup
			
			// Removing the list view from its parent lets a later dialog adopt a view without a
			// parent, and clearing the handle lets the next popup build a new dialog.
			DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// detach the list view so it can be reused by a new dialog
					ViewGroup content = (ViewGroup) m_DialogView.getParent();
					if (content != null) {
						content.removeView(m_DialogView);
					}
					m_DialogHandle = null;
					LOG.V(TAG, "DialogHintPopUp() - onDismiss");//HwKey Hint Popup
				}
			};
			DialogInterface.OnShowListener onshowListener = new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					LOG.V("TAG", "DialogHintPopUp  - onShow");//HwKey Hint Popup
				}
			};
			// A new dialog is built only when no handle is held; because dismissal clears the
			// handle, each popup after a dismissal gets a dialog around the current m_DialogView.
			if( m_DialogHandle == null )
			{
				m_AnswerDialog = new HtcAlertDialog.Builder(cameraActivity).setTitle(R.string.dialog_camera_hint_title).setView(m_DialogView).create();
			}
			m_AnswerDialog.setOnShowListener(onshowListener);
			IRotateDialogManager dialogManager = getUIComponent(IRotateDialogManager.class);
			if (dialogManager != null) {
				// The returned handle is the one dialogHinthide passes back to the manager.
				m_DialogHandle = dialogManager.showDialog(m_AnswerDialog, onDismissListener, true);
			} else {
				LOG.E(TAG, "onDeleteClicked() -  Cannot find IRotateDialogManager interface");
			}
		}
		/**
		 * Serves two view types: type 1 is a plain description text row, used for position 0 only
		 * when hasdescription is true; type 0 is a row with a radio button at its end.
		 */
		private class DialogHintAdapter extends BaseAdapter
		{
			protected class ItemViewInfo
			{
				public HtcListItem2LineText textViews;
				public RadioButton rightRadioButton;
				public TextView description;
			}
			private final HTCCamera m_CameraActivity;
			private boolean m_hasdescription;
			
			private List<String> m_OptionList;
			private int m_currentSelectedItem;
			public int getCount() {
				return this.m_OptionList.size();
			}
			public DialogHintAdapter(HTCCamera cameraActivity, List<String> list, boolean hasdescription  ){
				
				this.m_CameraActivity = cameraActivity;
				this.m_OptionList = list == null ? new ArrayList<String>() : list;
				this.m_hasdescription = hasdescription;
				// Preselects 1 when position 0 holds the description, and 0 otherwise.
				m_currentSelectedItem = m_hasdescription ?1:0;
			}
			public Object getItem(int position) {
				return m_OptionList.get( position );
			}
			public long getItemId(int position) {
				// The id is the string's hash, so two equal option strings get the same id.
				return m_OptionList.get( position ).hashCode();
			}
			
			public int getViewTypeCount()
			{
				return !m_hasdescription ? 1 : 2;
			}
			
			public int getItemViewType(int position)
			{
				// Only position 0 (or below) becomes a description row, and only when
				// hasdescription is true.
				if( position <= 0 && m_hasdescription )
					return 1;
				
				return 0;
			}
			
			
			public View getView(int index, View convertView, ViewGroup parent) {
				
				ItemViewInfo itemInfo = null;
				// A recycled view is reused only if its tag is the holder; otherwise it is
				// discarded and a new view is inflated.
				if( convertView != null )
				{
					Object tag = convertView.getTag();
					if( tag instanceof ItemViewInfo )
						itemInfo = (ItemViewInfo) tag;
					else
						convertView = null;
				}
				if(getItemViewType(index) == 0)
				{
					if( convertView == null )
					{
						convertView = m_CameraActivity.getLayoutInflater().inflate(R.layout.specific_common_menu_item_layout_end_of_radio_button, null);
						itemInfo = new ItemViewInfo();
						HtcListItem listItem = (HtcListItem) convertView.findViewById(R.id.htcListItem);
						listItem.setLastComponentAlign(true);
						itemInfo.textViews = (HtcListItem2LineText) convertView.findViewById(R.id.textViews);
						itemInfo.rightRadioButton = (RadioButton) convertView.findViewById(R.id.rightRadioButton);
						
						
						convertView.setTag(itemInfo);
					}
					
					itemInfo.textViews.setPrimaryTextStyle(R.style.list_primary_m);
					itemInfo.textViews.setSecondaryTextVisibility(View.GONE);
					if (itemInfo.rightRadioButton != null)
					{
						itemInfo.rightRadioButton.setVisibility(View.VISIBLE);
						// The button is not clickable, so a tap goes to the row and reaches the
						// list's item click listener.
						itemInfo.rightRadioButton.setClickable(false);
						itemInfo.rightRadioButton.setButtonTintList(ColorMultiplyRenderer.getAndroidWidgetThemeColor(getCameraActivity()));
					}
					
					// The checked state is set on every bind, because a recycled row keeps
					// whatever state it had before.
					if(index == m_currentSelectedItem){
						itemInfo.rightRadioButton.setChecked(true);
					}else{
						itemInfo.rightRadioButton.setChecked(false);
					}
					if( itemInfo.textViews != null )
					{
						setPrimaryText(itemInfo.textViews, this.m_OptionList.get( index));
					}
					
				}else{
					if( convertView == null )
					{
						convertView = m_CameraActivity.getLayoutInflater().inflate(R.layout.specific_description_layout, null);
						itemInfo = new ItemViewInfo();
						TextView text_descript = (TextView) convertView.findViewById(R.id.text_description);
						itemInfo.description = text_descript;
					}
					
						itemInfo.description.setText(m_OptionList.get(index));
						itemInfo.description.setVisibility(View.VISIBLE);
					
				}
				// Every row, of either type, gets the same selector background.
				setBackgroundForView(convertView);
				return convertView;
			}
			/**
			 * Hides the text for null, a non-positive Integer or an empty String, and shows it
			 * otherwise; it returns true whenever the title is non-null, even when the text ended
			 * up hidden.
			 */
			private boolean setPrimaryText(HtcListItem2LineText textViews, Object title)
			{
				boolean isValueSet = false;
				if (title == null)
				{
					textViews.setVisibility(View.GONE);
				}
				else
				{
					textViews.setVisibility(View.VISIBLE);
					if (title instanceof Integer)
					{
						int intTitle = (Integer)title;
						if (intTitle > 0)
						{
							textViews.setPrimaryText(intTitle);
						}
						else
						{
							textViews.setVisibility(View.GONE);
						}
					}
					else if (title instanceof String)
					{
						String strTitle = (String)title;
						if (strTitle.length() > 0)
						{
							textViews.setPrimaryText(strTitle);
						}
						else
						{
							textViews.setVisibility(View.GONE);
						}
					}
					else
						textViews.setPrimaryText(title.toString());
					isValueSet = true;
				}
				return isValueSet;
			}	
			
			public void setBackgroundForView(View view)
			{	
				view.setBackgroundResource(R.drawable.child_view_selector);
			}
			
			public void setCurrentSelected( int index ){
				m_currentSelectedItem = index;
			}
		}
}
