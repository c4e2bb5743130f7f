/*
 * Counts captures per combination of camera settings for behaviour statistics. A subclass supplies
 * rebuildComposeKey(), which encodes the current settings as a key, and writeBehaviorData(), which
 * stores the serialized totals. The key-to-count table mComposeKeysTable is loaded from a history
 * preference on resume. On pause it is written out as comma-separated key=count pairs and then
 * emptied. In between, the setting, dialog, reset and panel callbacks registered here rebuild
 * mComposeKey and reload m_mediaTaken, the stored count for that key. Helper methods turn the
 * camera type, effect and review duration into short key fragments.
 */
package com.htc.camera2.bi;

import com.htc.camera2.CameraType;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IFlashController;
import com.htc.camera2.LOG;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.effect.AquaEffect;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.GrayscaleEffect;
import com.htc.camera2.effect.NegativeEffect;
import com.htc.camera2.effect.NoneEffect;
import com.htc.camera2.effect.PosterizeEffect;
import com.htc.camera2.effect.SepiaEffect;
import com.htc.camera2.effect.SolarizeEffect;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.mainbar.ISlideableMenuUI;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.ProPhotoType;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * MediaStatisticController
 * 
 * 1.Base class for photo/video statistic controller 
 * 2.Key strings: subclass should implement rebuildComposeKey(),writeBehaviorData()
 *     
 * Raw data (history) in Settings is a comma separated list of composeKey=count pairs.
 *          
 * Counts are kept in a local table; when the activity is paused, all Key-Values are written out via writeBehaviorData(). 
 */
public abstract class MediaStatisticController extends UIComponent
{
	/**
	 * Key describing the current settings combination; it is null until the first callback or
	 * resume rebuilds it.
	 */
	protected String mComposeKey;
	/**
	 * Maps each compose key seen this session, or loaded from history, to its capture count; it is
	 * emptied after each pause write.
	 */
	protected Hashtable<String, Integer> mComposeKeysTable = new Hashtable<String, Integer>();	//Store Compose Key
	/**
	 * Count for mComposeKey as last read from the table; each rebuild of the key below re-reads
	 * it, and a pause sets it to 0.
	 */
	protected int m_mediaTaken;
	private IFlashController mFlashController;
	protected boolean mIsResetToDefault = false;// used to indicate the controller is resetting to default.
	/**
	 * Set when a reset finishes and consumed by the next preview start, so that the key is rebuilt
	 * once per reset.
	 */
	protected boolean mResetToDefaultCompleted = false;// used to show the reset to default completed.
	
	public MediaStatisticController(String name, boolean hasHandler, HTCCamera camera, int baseLayoutId)
	{
		super(name, true, camera, 0);
	}

	@Override
	protected void initializeOverride() 
	{
		super.initializeOverride();
		
		HTCCamera cameraActivity = this.getCameraActivity();
					
		mFlashController = getUIComponent(IFlashController.class);
		
		cameraActivity.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
		{
			@Override
			public void onPropertyChanged(Property<CameraType> property,PropertyChangedEventArgs<CameraType> e) 
			{
				// Camera switch changes the key, so the count is re-read for the new key; an
				// unseen key yields 0.
				mComposeKey = rebuildComposeKey();	
				m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
			}
		});
// capture mode changed property
		ICaptureModeManager captureModeManager = this.getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
		if(captureModeManager != null)
		{	
			captureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>()
			{
				@Override
				public void onPropertyChanged(Property<CaptureMode> property,PropertyChangedEventArgs<CaptureMode> e) 
				{
					mComposeKey = rebuildComposeKey();	
					m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
				}
			});
			
			CaptureMode captureMode = captureModeManager.captureMode.getValue();
			// Attached only to the CaptureMode object that is current during initialization.
			captureMode.proCaptureType.addChangedCallback(new PropertyChangedCallback<ProPhotoType>()
			{
				@Override
				public void onPropertyChanged(Property<ProPhotoType> property,PropertyChangedEventArgs<ProPhotoType> e) 
				{
					mComposeKey = rebuildComposeKey();	
					m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
				}
				
			});
		}
		
		cameraActivity.hasPopupBubble.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
				// Only dismissal triggers a rebuild; showing the bubble leaves the key as it was.
				if(!e.newValue) // when popup bubble dismiss.
				{
					mComposeKey = rebuildComposeKey();	
					m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
					LOG.V(TAG, "PupupBubble dismiss");
				}
			}
		});
		
		cameraActivity.hasDialog.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
				if(!e.newValue) // when dialog dismiss.
				{
					mComposeKey = rebuildComposeKey();	
					m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
					LOG.V(TAG, "Dialog dismiss");
				}
			}
		});
		
		// callback of resetting to default changed.
		cameraActivity.isResettingToDefault.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
				if(e.newValue)
				{
					mIsResetToDefault = true;
				}else
				{
					mIsResetToDefault = false;
					mResetToDefaultCompleted = true;
				}
			}
		});
		
		// callback of preview started.		
		cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
				if(e.newValue)
				{
					// The rebuild after a reset is deferred until preview runs again, and clearing
					// the flag first makes it happen once.
					if(mResetToDefaultCompleted)
					{
						mResetToDefaultCompleted = false;
						mComposeKey = rebuildComposeKey();
						m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
						LOG.V(TAG, "Reset to default completed:");
					}
				}
			}
		});
		// Add PropertyChangedCallback of storage changed. 
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_STORAGE, new com.htc.camera2.base.PropertyChangedCallback<IStorage>()
		{
			@Override
			public void onPropertyChanged(Object sender,PropertyKey<IStorage> key,PropertyChangeEventArgs<IStorage> e)
			{
				mComposeKey = rebuildComposeKey();	
				m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
			}
		});
		
		
		cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>(){
			@Override
			public void onPropertyChanged
			(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// Paused: serialize every table entry, hand the string to the subclass, then drop
				// the in-memory counts, since resume reloads them from the history preference.
				if(e.newValue) 
				{
					// Prepare to write BI data
					StringBuffer snapTimesData = new StringBuffer();
					boolean first_element = true;
					// Hashtable enumeration order is unspecified, so pair order in the output can
					// vary; for example, {A=2, B=5} gives "A=2,B=5" or "B=5,A=2".
					Enumeration<String> em = mComposeKeysTable.keys(); //get keys
					while(em.hasMoreElements())
					{
						String key = em.nextElement();
						Integer snapTimesInstance = mComposeKeysTable.get(key);
						//discard initial comma if necessary 
						if (first_element)
						{
							first_element = false;
						}
						else
						{
							snapTimesData.append(",");
						}
						snapTimesData.append(key);
						snapTimesData.append("=");
						snapTimesData.append(snapTimesInstance.toString());
						
					}
					String finalresult = snapTimesData.toString();
					writeBehaviorData(finalresult);
					// Clearing here keeps the resume load from merging stored history into stale
					// in-memory entries.
					mComposeKeysTable.clear();  
					m_mediaTaken = 0;
				}
				
				else // activity resumed
				{
					// Resume order matters: the key is rebuilt and the table reloaded before the
					// count lookup, otherwise the lookup would run on the empty table and return
					// 0.
					mComposeKey = rebuildComposeKey();	
					
					//Use snap HISTORY to rebuild
					//Use composeKey to get the value pair
					if(MediaStatisticController.this instanceof PhotoModeSnapStatisticController)
					{						
						rebuildComposeKeyTable("pref_bi_photo_mode_setting_snap_history");
					}										
					else
					{
						rebuildComposeKeyTable("pref_bi_video_setting_recording_history");
					}
					
					m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
					
				}
											
			}
			
		});
		
		//	To make BI aware of flash mode changes, subscribe to the flash mode callback
		if(mFlashController != null)
		{
			mFlashController.addPropertyChangedCallback(IFlashController.PROPERTY_FLASH_MODE, new com.htc.camera2.base.PropertyChangedCallback<FlashMode>()
			{
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<FlashMode> key, PropertyChangeEventArgs<FlashMode> e)
				{
					mComposeKey = rebuildComposeKey();
					m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
				}
			});
		}
		else
			LOG.W(TAG, "initializeOverride() - No IFlashController");
		
        ISlideableMenuUI slideableMenuUI = this.getCameraActivity().getComponentManager().getComponent(ISlideableMenuUI.class);
        if(slideableMenuUI != null)
        {
        	slideableMenuUI.settingsPanelClosedEvent.addHandler(new EventHandler<EventArgs>() {
    			@Override
    			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e) 
    			{
    				mComposeKey = rebuildComposeKey();	
    				m_mediaTaken = getMediaCountInComposeKeyTable(mComposeKey);
    			}
    		});
        }
        
		LOG.V(TAG, "initializeOverride");
	}


	@Override
	protected void deinitializeOverride()
	{
		// Counts not yet written by a pause are discarded here.
		super.deinitializeOverride();
		mComposeKeysTable.clear();	
	}
	
	protected abstract String rebuildComposeKey();
	protected abstract void writeBehaviorData(String TotalData);

	/**
	 * Returns 0 for a null key or a key with no entry; otherwise it returns the stored count.
	 */
	protected int getMediaCountInComposeKeyTable(String settingkey)
	{
		int key_media_taken = 0; 
		if(null != settingkey)
		{
			if (mComposeKeysTable.containsKey(settingkey))
			{
				Integer MediaTaken = mComposeKeysTable.get(settingkey);
				key_media_taken =  MediaTaken.intValue();
			}
		}
		return key_media_taken;
	}
	
	/**
	 * Overwrites any existing count for the key. settingkey must not be null, because Hashtable
	 * throws NullPointerException on a null key.
	 */
	protected void setMediaCountInComposeKeyTable(String settingkey,int photo_taken)
	{
		Integer Photo_Taken = Integer.valueOf(photo_taken);
		mComposeKeysTable.put(settingkey,Photo_Taken);
	}
	
	/*
	 * Get CameraType string value
	 */
	protected String getCameraTypeKeyValue()
	{
		String CameraTypeValue = null;
		// Maps the active camera to a digit: Main gives "0", Front "1", Main3D "2" and Front3D
		// "3"; any other type falls back to "0".
		switch(this.getCameraType())
        {
	        case Main:
	      	    CameraTypeValue= "0";
	      	    break;
			case Main3D:
				CameraTypeValue= "2";
         		break;
			case Front:
				CameraTypeValue= "1";
         		break;
			case Front3D:
				CameraTypeValue= "3";
         		break;		
			default:
				CameraTypeValue= "0";
        }
		return CameraTypeValue;
	}
	
	/*
	 * Get Effect string value
	 */
	protected String getEffectKeyValue()
	{
		String effectValue = null;
		HTCCamera camera = this.getCameraActivity();
		EffectBase currentEffect = camera.currentEffect.getValue();
		// Recognized effect classes give "1" to "6"; NoneEffect and any unrecognized effect both
		// give "0".
		effectValue = (currentEffect instanceof NoneEffect)? "0"
       		 : ((currentEffect instanceof GrayscaleEffect)? "1" 
       		 : ((currentEffect instanceof SepiaEffect)? "2"
       		 : ((currentEffect instanceof NegativeEffect)? "3"
       		 : ((currentEffect instanceof SolarizeEffect)? "4"
       		 : ((currentEffect instanceof PosterizeEffect)? "5"
       		 : ((currentEffect instanceof AquaEffect)? "6"
       		 : "0")))))); 
		
		return effectValue;
	}
	
	/*
	 * Get ReviewDuration  string value
	 */
	protected String getReviewDurationKeyValue()
	{
		int seconds;
		String ReviewDurationValue = null;	
		// Only Main and Front have a review-duration setting; other camera types fall to -1.
		switch(this.getCameraType())
        {
	        case Main:
	      	     seconds = (int)getSettings().mainReviewDuration.getValue().getSeconds();
	      	     break;
	    
			case Front:
	      	     seconds = (int)getSettings().frontReviewDuration.getValue().getSeconds();
	     		 break;
        	
			default:
				seconds = -1;// maps to "*" below.
        }
		 
		// Only 0, 5 and 10 seconds keep their own value; for example, 3 seconds, or -1 from a 3D
		// camera, becomes "*".
		switch(seconds)
		 {
		 	case 0:
		 		ReviewDurationValue = "0";
		 		break;
		 	case 5:
		 		ReviewDurationValue = "5";
		 		break;
		 	case 10:
		 		ReviewDurationValue = "10";
		 		break;
		 	default:
		 		ReviewDurationValue = "*";
		 }
		return ReviewDurationValue;
	}
	
	/*
	 * Get rawdata from preference after Resume, and store into local Hashtable to store.
	 */
	protected void rebuildComposeKeyTable(String PreferenceName)
	{
		String RawData = this.getSettings().getString(PreferenceName);		
		// A missing preference leaves the table unchanged, so the lookups that follow return 0.
		if(null != RawData)
		{
			// Rebuild rawdata to Hashtable for later use
			//Format : 0S0S0S0S0=0,0S1S0S0S0=3,0S0S1S0S0=4
		   	StringTokenizer st = new StringTokenizer(RawData,",");
		   	// Entries merge into the current table, replacing any equal key; for example,
		   	// "0S0S0S0S0=0,0S1S0S0S0=3" adds two keys with counts 0 and 3.
		   	while(st.hasMoreTokens())
		   	{
		   		String[] item = st.nextToken().split("=");
		   		mComposeKeysTable.put(item[0],new Integer(item[1]).intValue());
		   	}
		} 
		
	}
	

}
