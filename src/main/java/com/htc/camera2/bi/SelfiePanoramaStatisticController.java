/*
 * Counts Selfie Panorama capture failures, split by whether the wide or the widest capture type
 * was selected. The counts of the five listed status codes persist in a preference as ten
 * colon-separated numbers: first the wide counts, then the widest counts, each half in
 * CAPTURE_FAILURE_REASON order. Counts are loaded at initialization and on every resume. On pause
 * they are saved, but only if a failure arrived since the last save, after which the in-memory
 * maps are cleared.
 */
package com.htc.camera2.bi;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureType;
import com.htc.camera2.selfiepanorama.SelfiePanoramaStatusEventArgs;

import java.util.HashMap;

/**
 * SelfiePanoramaStatisticController
 * 
 * Statistic controller for Selfie Panorama capture mode.
 *
 */
public class SelfiePanoramaStatisticController extends UIComponent
{
	// capture failure status codes being counted
	private static int[] CAPTURE_FAILURE_REASON = { 10, 11, 6, 5, 2 };
	
	/**
	 * Maps each failure status to its count for the wide capture type; it is seeded with 0 for
	 * every listed code.
	 */
	private HashMap<Integer, Integer> mWideCaptureFailureMap = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> mWidestCaptureFailureMap = new HashMap<Integer, Integer>();
	/**
	 * True once any failure has been counted since the last save; a pause saves only when it is
	 * set.
	 */
	private boolean mHasChanged;
	
	public SelfiePanoramaStatisticController(HTCCamera cameraActivity) 
	{
		super("SelfiePanoramaStatisticController", true, cameraActivity, 0);
		
	}
	
	@Override
	protected void initializeOverride() {
		super.initializeOverride();
		
		HTCCamera activity = this.getCameraActivity();
		
		// Seeding zeros first means that an absent or malformed preference still leaves all five
		// codes at 0.
		for(int i = 0; i < CAPTURE_FAILURE_REASON.length; ++i)
		{
			mWideCaptureFailureMap.put(CAPTURE_FAILURE_REASON[i], 0);
			mWidestCaptureFailureMap.put(CAPTURE_FAILURE_REASON[i], 0);
		}
		
		this.loadFromPreference();
		
		ISelfiePanoramaController selfiePanoramaController = getCameraActivity().getComponentManager().getComponent(ISelfiePanoramaController.class);		
		if(selfiePanoramaController != null)
		{
			selfiePanoramaController.addEventHandler(ISelfiePanoramaController.EVENT_CAPTURE_FAILURE, new EventHandler<SelfiePanoramaStatusEventArgs>() {
				@Override
				public void onEventReceived(Object sender, EventKey<SelfiePanoramaStatusEventArgs> key, SelfiePanoramaStatusEventArgs args)
				{
					// Failures are attributed to the capture type in the settings at the time the
					// event arrives; any other type changes no map, although mHasChanged is still
					// set.
					SelfiePanoramaCaptureType captureType = getSettings().getProperty(CameraSettings.PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE);
					if (captureType == SelfiePanoramaCaptureType.wide)
					{
						// Codes outside the list are counted as well, but saveToPreference writes
						// only the listed codes, so those counts are not kept.
						if(mWideCaptureFailureMap.containsKey(args.status))
						{
							int times = mWideCaptureFailureMap.get(args.status) + 1;
							mWideCaptureFailureMap.put(args.status, times);
						}
						else
							mWideCaptureFailureMap.put(args.status, 1);
					}
					else if(captureType == SelfiePanoramaCaptureType.widest)
					{
						if(mWidestCaptureFailureMap.containsKey(args.status))
						{
							int times = mWidestCaptureFailureMap.get(args.status) + 1;
							mWidestCaptureFailureMap.put(args.status, times);
						}
						else
							mWidestCaptureFailureMap.put(args.status, 1);
					}
					
					mHasChanged = true;
				}
			});
		}

		activity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>(){
			@Override
			public void onPropertyChanged (Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) 
			{
				if(e.newValue) 
				{
					if(mHasChanged)
						saveToPreference();
				}
				else
				{
					loadFromPreference();
				}
			}
		});
	}	
	
	protected void loadFromPreference()
	{
		String RawData = this.getSettings().getString("pref_bi_selfie_panorama_capture_failure_info");
		if(RawData != null && RawData.length() > 0)
		{
			try
			{
				if(RawData.contains(":"))
				{
					String[] rawValues = RawData.split(":");
					// Only a string of exactly ten fields is applied; any other length keeps the
					// current counts.
					if(rawValues.length == CAPTURE_FAILURE_REASON.length * 2)
					{
						int i;
						for(i = 0; i < CAPTURE_FAILURE_REASON.length; ++i){
							mWideCaptureFailureMap.put(CAPTURE_FAILURE_REASON[i], Integer.parseInt(rawValues[i]));
						}
						for(i = 0; i < CAPTURE_FAILURE_REASON.length; ++i){
							// The widest half starts after the five wide fields; for example, in
							// "1:0:0:0:0:0:2:0:0:0", wide code 10 has 1 failure and widest code 11
							// has 2.
							mWidestCaptureFailureMap.put(CAPTURE_FAILURE_REASON[i], Integer.parseInt(rawValues[CAPTURE_FAILURE_REASON.length+i]));
						}
					}
				}
			}
			catch(Exception e)
			{
				LOG.E(TAG, "loadFromPreference() - Error when parse integer", e);
			}
		}
	}

	protected void saveToPreference()
	{
		StringBuilder strDataBuilder = new StringBuilder();
		// Fields 0–4 take wide counts and fields 5–9 take widest counts; a code missing from a map
		// leaves its field empty between the colons.
		for(int i = 0; i < CAPTURE_FAILURE_REASON.length * 2; ++i)
		{
			if(i > 0)
				strDataBuilder.append(':');
			
			if(i < CAPTURE_FAILURE_REASON.length)
			{
				if(mWideCaptureFailureMap.containsKey(CAPTURE_FAILURE_REASON[i]))
					strDataBuilder.append(mWideCaptureFailureMap.get(CAPTURE_FAILURE_REASON[i]));
			}
			else
			{
				// Maps the field back to a code: i = 7 gives index 2, which is code 6.
				int index = i % CAPTURE_FAILURE_REASON.length;
				if(mWidestCaptureFailureMap.containsKey(CAPTURE_FAILURE_REASON[index]))
					strDataBuilder.append(mWidestCaptureFailureMap.get(CAPTURE_FAILURE_REASON[index]));
			}
		}
		
		CameraSettings settings = this.getSettings();
		settings.set("pref_bi_selfie_panorama_capture_failure_info", strDataBuilder.toString());
		// The maps are cleared after writing, and the resume load refills them from the saved
		// string.
		this.mWideCaptureFailureMap.clear();
		this.mWidestCaptureFailureMap.clear();
		this.mHasChanged = false;
	}
}
