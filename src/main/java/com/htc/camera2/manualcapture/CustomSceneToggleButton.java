/*
 * Toggle button that offers camera scenes from two lists: user-saved scenes (IDs 20 to 22) and
 * built-in defaults (macro, sport, night, auto). Both lists are merged into the select-list panel,
 * with user scenes first. Picking an item finds the matching scene, hides the add button, posts
 * message 1038 carrying the scene to the ManualCaptureUI handler and records it as the current
 * scene. setCustomState switches instead to a separate "custom" placeholder scene and shows the
 * add button; touching that button opens a dialog that is given the saved-scene list. Every change
 * to the saved list has to be followed by updateSelectListUI so the panel is rebuilt.
 */
package com.htc.camera2.manualcapture;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.MessageHandler;
import com.htc.camera2.R;
import com.htc.camera2.component.ManualCustonSceneDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The toggle button that shows custom scene options
 */
public final class CustomSceneToggleButton extends ToggleSelectListButton
{
	// [Definitions] Definition of custom scene
	public static class CustomScene
	{
		public int nSceneID;
		public String strSceneName;
		public int nResID;
		public String strSaveDate;
		public int nProgress_WhiteBalance;
		public int nProgress_Exposure;
		public int nProgress_ISO;
		public int nProgress_Shutter;
		public int nProgress_Focus;
		public String strProgress_WhiteBalance;
		public String strProgress_Exposure;
		public String strProgress_ISO;
		public String strProgress_Shutter;
		public String strProgress_Focus;
		/**
		 * True when the scene's settings were given as integer progress values, false when they
		 * were given as strings; each constructor sets it to match the form it received.
		 */
		public boolean bSetByProgress;
		
		public CustomScene(int SceneID, String strName, int nResID,  String strSaveDate, int Progress_WhiteBalance, int Progress_Exposure, int Progress_ISO, int Progress_Shutter, int Progress_Focus)
		{
			this.nSceneID = SceneID;
			this.strSceneName = strName;
			this.nResID = nResID;
			this.strSaveDate = strSaveDate;
			this.nProgress_WhiteBalance = Progress_WhiteBalance;
			this.nProgress_Exposure = Progress_Exposure;
			this.nProgress_ISO = Progress_ISO;
			this.nProgress_Shutter = Progress_Shutter;
			this.nProgress_Focus = Progress_Focus;
			this.bSetByProgress = true;
		}
		
		public CustomScene(int SceneID, String strName, int nResID, String strSaveDate, String Progress_WhiteBalance, String Progress_Exposure, String Progress_ISO, String Progress_Shutter, String Progress_Focus)
		{
			this.nSceneID = SceneID;
			this.strSceneName = strName;
			this.nResID = nResID;
			this.strSaveDate = strSaveDate;
			this.strProgress_WhiteBalance = Progress_WhiteBalance;
			this.strProgress_Exposure = Progress_Exposure;
			this.strProgress_ISO = Progress_ISO;
			this.strProgress_Shutter = Progress_Shutter;
			this.strProgress_Focus = Progress_Focus;
			this.bSetByProgress = false;
		}
		
		/**
		 * Copies the identity fields and the integer progress fields only. The string progress
		 * fields stay null, and bSetByProgress is forced to true even when the source was
		 * string-based.
		 */
		public CustomScene(CustomScene Src)
		{
			this.nSceneID = Src.nSceneID;
			this.strSceneName = Src.strSceneName;
			this.nResID = Src.nResID;
			this.strSaveDate = Src.strSaveDate;
			this.nProgress_WhiteBalance = Src.nProgress_WhiteBalance;
			this.nProgress_Exposure = Src.nProgress_Exposure;
			this.nProgress_ISO = Src.nProgress_ISO;
			this.nProgress_Shutter = Src.nProgress_Shutter;
			this.nProgress_Focus = Src.nProgress_Focus;
			this.bSetByProgress = true;
		}
	}
	
	//======================================================================================================
	private final String TAG = "CustomSceneToggleButton";
	/**
	 * Set from the activity's requested orientation. updateSelectListUI uses it to decide whether
	 * the indicator container copies the panel's height and top margin (landscape) or its width
	 * and right margin.
	 */
	private boolean IS_UI_LOCK_ON_LANDSCAPE = false;			

	//======================================================================================================
	private List<CustomScene> m_CustomSceneList;
	/**
	 * Built-in scenes, filled once by prepareDefaultSceneItems, with auto appended last so it ends
	 * the panel.
	 */
	private List<CustomScene> m_DefaultCustomSceneList;
	   
    // Define the default custom scene
	private CustomScene m_CustomScene_Auto;
	/**
	 * Placeholder scene with ID 5 that setCustomState sends. It is in neither list, so
	 * getCustomSceneByID(5) returns null.
	 */
	private CustomScene m_CustomScene_Custom;
	/**
	 * Last scene sent to ManualCaptureUI or chosen by ID. It is null until then and is read by
	 * getCurrentCustomSceneName.
	 */
	private CustomScene m_CustomScene_Current;
	
	//======================================================================================================
	private ManualCustonSceneDialog m_CustomSceneDialog;
	
	//======================================================================================================
	public CustomSceneToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		try
		{
		    // The cast assumes the context is HTCCamera. A ClassCastException is caught below and
		    // leaves every later field unset.
		    IS_UI_LOCK_ON_LANDSCAPE = (((HTCCamera)context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	
		    m_CustomSceneList = new ArrayList<CustomScene>();
		    m_DefaultCustomSceneList = new ArrayList<CustomScene>();
		    
		    // Both fixed scenes are built before prepareDefaultSceneItems, because that method
		    // appends m_CustomScene_Auto and would otherwise add null.
		    m_CustomScene_Auto = new CustomScene(1, "AUTO", R.drawable.camera_icon_btn_auto_s, "", -1, -1, -1, -1, -1);
		    m_CustomScene_Custom = new CustomScene(5, ((HTCCamera)context).getResources().getString(R.string.select_panel_custom_scene_custom), R.drawable.camera_icon_btn_custom_s, "", -1, -1, -1, -1, -1);
		    
		    // Prepare default custom scene items
		    prepareDefaultSceneItems();
		    
		    // Prepare custom scene list items
			prepareSelectListItems();

			// Custom scene button behavior when it is moving from auto to custom mode
			m_AddButtonOnTouchListener = new View.OnTouchListener()
			{
			    @Override
			    public boolean onTouch(View v, MotionEvent event)
			    {
			        // Only ACTION_DOWN opens the dialog, but returning true for every action
			        // consumes the whole gesture.
			        if (event.getAction() == MotionEvent.ACTION_DOWN)
			        {
			        	LOG.V(TAG, "m_AddButtonOnTouchListener() ACTION_DOWN");
			        	
			        	// The dialog is created lazily once and reused; showAddCustomSceneDialog
			        	// shares the same instance.
			        	if(m_CustomSceneDialog == null)
			                m_CustomSceneDialog = new ManualCustonSceneDialog(m_Context);
			            m_CustomSceneDialog.DialogHintPopUp(m_CustomSceneList);
			        }
			        return true;
			    }
			};
			setAddButtonOnTouchListener(m_AddButtonOnTouchListener);
			
			// By default, we need to hide the "Add" button
			hideAddButton();
			// Must come after the item list is built. It marks auto as selected and also processes
			// it, which posts message 1038 when ManualCaptureUI is available.
			setToDefaultItem();
		}
		catch(Exception e)
		{
			LOG.E(TAG, "CustomSceneToggleButton constructor exception: ", e);
		}
	}

	//======================================================================================================
	public void prepareDefaultSceneItems()
	{
		LOG.V(TAG, "prepareDefaultSceneItems()");
		
		try
		{
		    // The method appends without clearing, so each call adds another four entries to the
		    // default list.
		    if(m_DefaultCustomSceneList == null)
		    {
		        LOG.W(TAG, "prepareDefaultSceneItems() m_DefaultCustomSceneList is null");
		        return;
		    }
		    
        	// Macro uses integer progress values: -1 for all settings except focus, which is 0.
        	m_DefaultCustomSceneList.add(new CustomScene(4, m_Context.getResources().getString(R.string.select_panel_custom_scene_macro), 
        	        R.drawable.camera_icon_btn_macro_s, "", -1, -1, -1, -1, 0));
        	
            // Sport and night use string settings; only shutter (and ISO for night) differ from
            // "AUTO".
            m_DefaultCustomSceneList.add(new CustomScene(3, m_Context.getResources().getString(R.string.select_panel_custom_scene_sport), 
                    R.drawable.camera_icon_btn_sport_s, "", "AUTO", "AUTO", "AUTO", "1/800", "AUTO"));
            	        
        	m_DefaultCustomSceneList.add(new CustomScene(2, m_Context.getResources().getString(R.string.select_panel_custom_scene_night), 
        	        R.drawable.camera_icon_btn_night_s, "", "AUTO", "AUTO", "200", "1/4", "AUTO"));

    	    // Register auto as the last item
            m_DefaultCustomSceneList.add(m_CustomScene_Auto);
		}
		catch(Exception e)
		{
			LOG.E(TAG, "prepareDefaultSceneItems() exception: ", e);
		}
	}
	
	//======================================================================================================
	private void prepareSelectListItems()
	{
		LOG.V(TAG, "prepareSelectListItems()");
		
		try
		{
		    // Both lists are created in the constructor. If that failed, the panel is left
		    // unchanged.
		    if(m_CustomSceneList == null || m_DefaultCustomSceneList == null)
		    {
		        LOG.V(TAG, "prepareSelectListItems() m_CustomSceneList or m_DefaultCustomSceneList is null");
		        return;
		    }
		    
			List<SelectItem> itemList = new ArrayList<SelectItem>();
			
	        // Sorts the saved list in place by descending ID, e.g. 20, 22, 21 becomes 22, 21, 20.
	        // Subtraction is safe here because the IDs are small.
	        Collections.sort(m_CustomSceneList, new Comparator<CustomScene>()
	        {
                @Override
                public int compare(CustomScene arg0, CustomScene arg1)
                {
                    return arg1.nSceneID - arg0.nSceneID;
                }
            });
	        
            for(int i=0; i<m_CustomSceneList.size(); i++)
            {
                itemList.add(new SelectItem(m_CustomSceneList.get(i).nSceneID, m_CustomSceneList.get(i).strSceneName, m_CustomSceneList.get(i).nResID));
            }
            
            // Defaults follow the saved scenes in insertion order. With all three saved, the panel
            // order is C3 (22), C2 (21), C1 (20), macro (4), sport (3), night (2), auto (1).
            for(int i=0; i<m_DefaultCustomSceneList.size(); i++)
            {
                itemList.add(new SelectItem(m_DefaultCustomSceneList.get(i).nSceneID, m_DefaultCustomSceneList.get(i).strSceneName, m_DefaultCustomSceneList.get(i).nResID));
            }
            
			setSelectItemList(itemList);
		}
		catch (Exception e)
		{
			LOG.E(TAG, "prepareSelectListItems() exception: ", e);
		}
    }

	//======================================================================================================
	public void resetToDefault()
	{
		try
		{
			LOG.V(TAG, "resetToDefault()");
			
			// Clears only the saved scenes. The defaults, the current scene and the selected item
			// are left as they are.
			if(m_CustomSceneList != null)
				m_CustomSceneList.clear();

			updateSelectListUI();
		}
		catch(Exception e)
		{
			LOG.E(TAG, "resetToDefault() exception: ", e);
		}
	}
	
	//======================================================================================================
	public void setCustomState()
	{	
	    try
		{
			LOG.V(TAG, "setCustomState()");
			
		    // Collapse select list panel
			setSelectPanelVisible(false);

			// Show add button
			showAddButton();

			// Set custom state.
			ManualCaptureUI manualCaptureUI = m_Context.getComponentManager().getComponent(ManualCaptureUI.class);
			if(manualCaptureUI != null)
			{
	            if(m_CustomScene_Custom != null)
	            {
	                // Sends the same message code 1038 that processItemSelected uses, but through
	                // the MessageHandler helper, and carries the placeholder scene.
	                MessageHandler.sendObtainMessage(manualCaptureUI.getHandler(), 1038, 0, 0, m_CustomScene_Custom);
	                m_CustomScene_Current = m_CustomScene_Custom;
	            }
	            else
	            {
	                LOG.V(TAG, "setCustomState() m_CustomScene_Custom is null. Ignore");    
	            }
			}
			else
			{
			    LOG.V(TAG, "setCustomState() manualCaptureUI is null. Ignore");
			}

            // Runs even when ManualCaptureUI is missing. A full SelectItem is passed rather than
            // an ID because ID 5 is not in the panel's item list.
            setSelectedItem(new SelectItem(m_CustomScene_Custom.nSceneID, m_CustomScene_Custom.strSceneName, m_CustomScene_Custom.nResID));
		}
		catch(Exception e)
		{
			LOG.E(TAG, "setCustomState() exception: ", e);
		}
	}

	//======================================================================================================
	public void setToDefaultItem()
	{
	    try
		{
	        LOG.V(TAG, "setToDefaultItem()");
	        
	        // Set the default item to "Auto" mode
	        if(m_CustomScene_Auto != null)
	        {
    			hideAddButton();
    			// setSelectedItem only marks the item. processItemSelected is what sends the scene
    			// and updates m_CustomScene_Current.
    			setSelectedItem(m_CustomScene_Auto.nSceneID);
    			processItemSelected(new SelectItem(m_CustomScene_Auto.nSceneID, m_CustomScene_Auto.strSceneName, m_CustomScene_Auto.nResID));
	        }
	        else
	        {
				LOG.E(TAG, "setToDefaultItem() m_CustomScene_Auto is null");
	        }
		}
		catch(Exception e)
		{
			LOG.E(TAG, "setToDefaultItem() exception: ", e);
		}
	}
	
	//======================================================================================================
	public void setSelectedCustomScene(int nSceneID)
    {
        // Marks the item without sending any message. m_CustomScene_Current becomes null when the
        // ID is in neither list, e.g. 5.
        setSelectedItem(nSceneID);
        m_CustomScene_Current = getCustomSceneByID(nSceneID);
    }
	
	//======================================================================================================
	public void addCustomScene(int CustomID, String strSaveDate, int Progress_WhiteBalance, int Progress_Exposure, int Progress_ISO, int Progress_Shutter, int Progress_Focus)
	{
	    LOG.V(TAG, "addCustomScene() id:", Integer.valueOf(CustomID));
		
		try
		{
		    String strSceneName = "";
            int nResID = 0;
            boolean bAllowSave = false;
            
            // Update item list
            if(CustomID == 20)
            {
                strSceneName = m_Context.getResources().getString(R.string.dialog_manual_custom_scene_1);
                nResID = R.drawable.camera_icon_btn_c1_s;
                bAllowSave = true;
            }
            else if(CustomID == 21)
            {
                strSceneName = m_Context.getResources().getString(R.string.dialog_manual_custom_scene_2);
                nResID = R.drawable.camera_icon_btn_c2_s;
                bAllowSave = true;
            }
            else if(CustomID == 22)
            {
                strSceneName = m_Context.getResources().getString(R.string.dialog_manual_custom_scene_3);
                nResID = R.drawable.camera_icon_btn_c3_s;
                bAllowSave = true;
            }
            
            if(bAllowSave == false)
            {
                LOG.W(TAG, "addCustomScene() CustomID is wrong. Ignore");
                return;
            }
            
            if(m_CustomSceneList == null)
            {
                LOG.W(TAG, "addCustomScene() m_CustomSceneList is null.");
                return;
            }
            
            // Remove the previous scene with the same id
            for(int i=0; i<m_CustomSceneList.size(); i++)
            {
                if(m_CustomSceneList.get(i).nSceneID == CustomID)
                    {
                    m_CustomSceneList.remove(i);
                }
            }
            
            // new scene
        	m_CustomSceneList.add(new CustomScene(CustomID, strSceneName, nResID, strSaveDate, Progress_WhiteBalance,
        	        Progress_Exposure, Progress_ISO, Progress_Shutter, Progress_Focus));

            // update select list panel
            updateSelectListUI();
		}
		catch(Exception e)
		{
			LOG.E(TAG, "addCustomScene() exception: ", e);
		}
	}

	//======================================================================================================
    public void updateSelectListUI()
	{
		LOG.E(TAG, "updateSelectListUI()");
		
		try
		{
		    // Rebuilds and re-sorts the items from both lists before the panel lays them out
		    // again.
		    prepareSelectListItems();
			
		    if(m_SelectListPanel != null)
		        m_SelectListPanel.resetSelectItemsLayout();

		    // To modify the item indiator size to fixed the add item in select item panel
			if(m_ItemIndiatorTextViewContainer != null)
			{
				ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)m_SelectListPanel.getLayoutParams();
				RelativeLayout.LayoutParams layoutParamsTextViewContainer = (android.widget.RelativeLayout.LayoutParams) m_ItemIndiatorTextViewContainer.getLayoutParams();
				// The container copies the panel's extent along the axis the items run on: height
				// and top margin in landscape, width and right margin otherwise.
				if(IS_UI_LOCK_ON_LANDSCAPE)
				{
				    layoutParamsTextViewContainer.height = marginLayoutParams.height;
				    layoutParamsTextViewContainer.topMargin = marginLayoutParams.topMargin;
				}
				else
				{
				    layoutParamsTextViewContainer.width = marginLayoutParams.width;
				    layoutParamsTextViewContainer.rightMargin = marginLayoutParams.rightMargin;
				}

			}
		}
		catch(Exception e)
		{
			LOG.E(TAG, "updateSelectListUI() exception: ", e);
		}
	}
	
	//======================================================================================================
	public CustomScene getCustomSceneByID(int nSceneID)
	{
	    CustomScene Ret = null;	    
	    
		try
		{
		    // Find the target custom scene
		    if(m_DefaultCustomSceneList != null)
			{
			    for(int i=0; i<m_DefaultCustomSceneList.size(); i++)
				{
				    if(m_DefaultCustomSceneList.get(i).nSceneID == nSceneID)
					{
    					Ret = m_DefaultCustomSceneList.get(i);
    					break;
					}
				}
			}
		    
		    // Returns early when a default matched, or when there is no saved list to search.
		    if(Ret != null || m_CustomSceneList == null)
				return Ret;

		    for(int i=0; i<m_CustomSceneList.size(); i++)
			{
				if(m_CustomSceneList.get(i).nSceneID == nSceneID)
				{
					Ret = m_CustomSceneList.get(i);
					break;
				}
			}
		}
		catch(Exception e)
		{
			LOG.E(TAG, "getustomSceneByID() exception: ", e);
		}
		
		return Ret;
	}

	//======================================================================================================
	@Override
	protected void processItemSelected(SelectItem Item)
	{
	    LOG.V(TAG, "processItemSelected() +");
	    
		try
		{
		    // A null item is only logged; nothing is sent and the current scene is kept.
		    if(Item == null)
		    {
		        LOG.V(TAG, "processItemSelected() Item is null. Ignore");
		    }
		    else
		    {
			    LOG.V(TAG, "processItemSelected ItmeName:", Item.strName);
			    
			    CustomScene customScene = null;
				
		        ManualCaptureUI manualCaptureUI = m_Context.getComponentManager().getComponent(ManualCaptureUI.class);
		        if(manualCaptureUI == null)
		        {
		            LOG.V(TAG, "processItemSelected() manualCaptureUI is null. Ignore");
		        }
		        else
		        {
		            Handler handler = manualCaptureUI.getHandler();
		            if (handler == null)
		            {
		                LOG.V(TAG, "processItemSelected() handler is null. Ignore");
		            }
		            else
		            {
			            // Searches saved scenes before defaults, the opposite order to
			            // getCustomSceneByID. Because saved IDs (20 to 22) and default IDs (1 to
			            // 4) do not overlap, either order gives the same scene.
			            if(m_CustomSceneList != null)
			            {
			        	    for(int i=0; i<m_CustomSceneList.size(); i++)
			        	    {
			                    if(m_CustomSceneList.get(i).nSceneID == Item.nItemID)
			                    {
			                        customScene = m_CustomSceneList.get(i);
			                        break;
			                    }
			        	    }
			            }
			            
				        if(customScene == null && m_DefaultCustomSceneList != null)
				        {
				            for(int i=0; i<m_DefaultCustomSceneList.size(); i++)
				            {
				                if(m_DefaultCustomSceneList.get(i).nSceneID == Item.nItemID)
				                {
				                    customScene = m_DefaultCustomSceneList.get(i);
				                    break;
				                }
				            }
				        }
				        
			        	// When no scene matches (e.g. ID 5), nothing is sent and
			        	// m_CustomScene_Current keeps its previous value.
			        	if(customScene != null)
			        	{
							// Hide add button
							hideAddButton();

				            // Send message to change custom scene
			        		handler.sendMessage(handler.obtainMessage(1038, 0, 0, customScene));
			                m_CustomScene_Current = customScene;
			        	}
			        	else
			        	{
			                LOG.V(TAG, "processItemSelected() customScene is null. Ignore");
						}
		            }
		        }
		    }
		}
		catch(Exception e)
		{
		    LOG.E(TAG, "processItemSelected() exception: ", e);
		}
		
		LOG.V(TAG, "processItemSelected() -");
	}
	
	
	 //======================================================================================================
    public String getCurrentCustomSceneName()
    {
        String strRet = "";
        
        // Returns an empty string when no scene has been chosen yet.
        if(m_CustomScene_Current != null)
        {
            strRet = m_CustomScene_Current.strSceneName;
        }
        else
        {
            LOG.W(TAG, "GetCurrentCustomSceneName() m_CustomScene_Current is null");
        }
        
        return strRet;
    }
    
  //======================================================================================================
    public List<String> getAllCustomSceneName()
    {
        List<String> strRetList = new ArrayList<String>();
        
        // Saved names come first, in the list's current order (descending ID after the last
        // rebuild), followed by the default names. Spaces are replaced with underscores only in
        // the log text.
        for(int i=0; i<m_CustomSceneList.size(); i++)
        {
            strRetList.add(m_CustomSceneList.get(i).strSceneName);
            LOG.V(TAG,"GetAllCustomSceneName() CustomSceneList name:",m_CustomSceneList.get(i).strSceneName.replace(" ", "_"));
        }
        
        for(int i=0; i<m_DefaultCustomSceneList.size(); i++)
        {
        	strRetList.add(m_DefaultCustomSceneList.get(i).strSceneName);
        	LOG.V(TAG,"GetAllCustomSceneName() DefaultCustomSceneList name:",m_DefaultCustomSceneList.get(i).strSceneName.replace(" ", "_"));
        }
        return strRetList;
    }

    //======================================================================================================
    public void setCurrentCustomSceneByName(String strSceneName)
    {
        LOG.V(TAG, "setCurrentCustomSceneByName:", strSceneName);
        
        CustomScene targetScene = null;
        
        // Find the CustomScene by name
        for(int i=0; i<m_CustomSceneList.size(); i++)
    	{
	        if((m_CustomSceneList.get(i).strSceneName).equals(strSceneName))
	        {
	            targetScene = m_CustomSceneList.get(i);
	            break;
	        }
    	}
        
        if(targetScene == null)
    	{
	        for(int i=0; i<m_DefaultCustomSceneList.size(); i++)
	        {
	            if((m_DefaultCustomSceneList.get(i).strSceneName).equals(strSceneName))
	            {
	                targetScene = m_DefaultCustomSceneList.get(i);
	                break;
	            }
	        }
    	}
        
        if(targetScene != null)
        {
            // Only marks the item. Unlike processItemSelected, it sends no message and leaves
            // m_CustomScene_Current unchanged.
            setSelectedItem(targetScene.nSceneID);
        }
        else
        {
            LOG.W(TAG, "setCurrentCustomSceneByName strSceneName not found: "+ strSceneName);
        }
    }

	//======================================================================================================
	public void showAddCustomSceneDialog()
	{
		// Does the same thing as the add button's touch listener, so the dialog can also be opened
		// from code.
		if(m_CustomSceneDialog == null)
			m_CustomSceneDialog = new ManualCustonSceneDialog(m_Context);
		m_CustomSceneDialog.DialogHintPopUp(m_CustomSceneList);
	}
	
	//======================================================================================================
    protected View.OnTouchListener m_AddButtonOnTouchListener;
}
