/*
 * Counts how often the camera switches into each capture-mode category and stores the counts in
 * settings as one comma-separated string of integers. A capture-mode-changed handler maps the new
 * mode to a CaptureMode constant and passes it to updateHistory, which updates the counter in
 * mModeHistoryTable keyed by that constant's ordinal. A camera-sliding event sets a flag so that
 * the next update skips the increment. When the activity pauses, the table is written out and
 * emptied if anything changed. When it resumes, the table is read back, so the stored totals carry
 * across pause and resume.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureModeChangeEventArgs;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.FrontCameraVideoCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.camera2.capturemode.MainVideoCaptureMode;
import com.htc.camera2.capturemode.PhotoBoothCaptureMode;
import com.htc.camera2.capturemode.UFocusCaptureMode;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.dualcamera.DualCaptureMode;
import com.htc.camera2.dualcamera.HumanJointCaptureMode;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.panorama.IPanoramaController;
import com.htc.camera2.panorama.IPanoramaPlusController;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.shoppingcamera.ShoppingCaptureMode;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import com.htc.camera2.splitcapture.SplitCaptureMode;
import com.htc.camera2.zoe.ZoeCaptureMode;

import java.util.Hashtable;

public class LaunchModeFromGridViewStatisticController extends UIComponent
{
    /**
     * Looked up in initializeOverride. Either may be null, and the panorama branch then cannot
     * record that sub-mode.
     */
    IPanoramaController mPanoramaController;
    IPanoramaPlusController mPanoramaPlusController;
    /**
     * Set by the sliding event and cleared by the next updateHistory call. While it is set, the
     * next mode change stores its count without incrementing it.
     */
    private boolean mIsSliding;
	/**
	 * Initializes a new instance of LaunchModeFromGridViewStatisticController class.
	 * @param cameraActivity HTCCamera instance.
	 */
	public LaunchModeFromGridViewStatisticController(HTCCamera cameraActivity)
	{
        super("LaunchModeFromGridViewStatisticController", true, cameraActivity, 0);
        
	}
    
    /**
     * Each constant's ordinal is both its key in mModeHistoryTable and its position in the saved
     * string. Inserting or reordering constants would shift stored counts onto other modes, so new
     * constants belong at the end.
     */
    private enum CaptureMode
    {
        Customization,
        Photo,
        Video,
        ZoeCamera,
        Selfie,
        DualCapture,
        Panorama360,
        CropMeIn,
        SplitCapture,
        PhotoBooth,
        UFocus,
        SweepPanorama,
        ShoppingCamera,
        RawPhoto,
        Hyperlapse,
        Slowmotion,
        SelfiePanorama,
    }
    
	/**
	 * Number of slots written by saveToPreference and zero-filled by loadFromPreference; 17 with
	 * the current constants.
	 */
	private static int COUNT_OF_MODE = CaptureMode.values().length;
    
    /** Changed Bit */
    private boolean mHasChanged;
    
    protected boolean mIsResetToDefault = false;
    
    /**
     * Maps a CaptureMode ordinal to its switch count. saveToPreference empties it and
     * loadFromPreference refills it.
     */
    protected Hashtable<Integer,Integer> mModeHistoryTable = new Hashtable<Integer,Integer>();
	
	@Override
    protected void initializeOverride()
    {
        super.initializeOverride();

        HTCCamera activity = getCameraActivity();

        // Load data from shared preference
        this.loadFromPreference();
        
        // Fetched here so the mode-change handler can tell sweep panorama from 360 panorama by
        // which controller reports active.
        mPanoramaController = getUIComponent(IPanoramaController.class);
        mPanoramaPlusController = getUIComponent(IPanoramaPlusController.class);
        
        ICaptureModeManager captureModeManager = getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
        // Without a capture mode manager no handler is registered, so no mode changes are counted.
        if(captureModeManager != null)
        {
        	captureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGED,
        			new EventHandler<CaptureModeChangeEventArgs>(){
						@Override
						public void onEventReceived(Object sender,EventKey<CaptureModeChangeEventArgs> key, CaptureModeChangeEventArgs e) {
							// Checks run top to bottom and the first match wins, so a user-defined
							// mode counts as Customization whatever its class. Both video classes
							// map to Video and both front-camera classes map to Selfie.
							if(e.captureMode.isUserDefined())
							{
								updateHistory(CaptureMode.Customization);
							}
							else if(e.captureMode instanceof MainCameraCaptureMode){
								updateHistory(CaptureMode.Photo);
							}
							else if(e.captureMode instanceof MainCameraVideoCaptureMode){
								updateHistory(CaptureMode.Video);
							}
							else if(e.captureMode instanceof MainVideoCaptureMode){
								updateHistory(CaptureMode.Video);
							}
							else if(e.captureMode instanceof ZoeCaptureMode){
								updateHistory(CaptureMode.ZoeCamera);
							}
							else if(e.captureMode instanceof FrontCameraCaptureMode){
								updateHistory(CaptureMode.Selfie);
							}
							else if(e.captureMode instanceof FrontCameraVideoCaptureMode){
								updateHistory(CaptureMode.Selfie);
							}
							else if(e.captureMode instanceof DualCaptureMode){
								updateHistory(CaptureMode.DualCapture);
							}
							else if(e.captureMode instanceof PanoramaCaptureMode)
							{
								// Sweep takes priority when both controllers report active. If
								// neither is active nothing is recorded, and a pending sliding
								// flag stays set.
								if(mPanoramaController != null && mPanoramaController.isPanoramaActive.isTrue())
			            		{
			            			updateHistory(CaptureMode.SweepPanorama);
			            		}
			            		else if(mPanoramaPlusController != null && mPanoramaPlusController.isPanoramaPlusActive.isTrue())
			            		{
			            			updateHistory(CaptureMode.Panorama360);
			            		}
							}
							else if(e.captureMode instanceof HumanJointCaptureMode){
								updateHistory(CaptureMode.CropMeIn);
							}
							else if(e.captureMode instanceof SplitCaptureMode){
								updateHistory(CaptureMode.SplitCapture);
							}
							else if(e.captureMode instanceof PhotoBoothCaptureMode)
							{
								updateHistory(CaptureMode.PhotoBooth);
							}
							else if(e.captureMode instanceof UFocusCaptureMode)
							{
								updateHistory(CaptureMode.UFocus);
							}
							else if(e.captureMode instanceof ShoppingCaptureMode)
							{
								updateHistory(CaptureMode.ShoppingCamera);
							}
							else if(e.captureMode instanceof RawPhotoCaptureMode)
							{
								updateHistory(CaptureMode.RawPhoto);
							}
							else if(e.captureMode instanceof HyperlapseVideoCaptureMode)
							{
								updateHistory(CaptureMode.Hyperlapse);
							}
							else if(e.captureMode instanceof SlowmotionVideoCaptureMode)
							{
								updateHistory(CaptureMode.Slowmotion);
							}
							else if(e.captureMode instanceof SelfiePanoramaCaptureMode)
							{
								updateHistory(CaptureMode.SelfiePanorama);
							}
						}
					});
        	
        }
        
        // The next mode change caused by sliding is not counted
        activity.switchingCameraSlidingEvent.addHandler(new com.htc.camera2.event.EventHandler<EventArgs>() {
			@Override
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e) {
				mIsSliding = true;
			}
		});

        // On pause (newValue true) the table is saved only if updateHistory ran since the last
        // save. On resume it is reloaded, which refills the table that saving emptied.
        activity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e)
            {
                if(e.newValue.booleanValue()) {
                    // Save data 
                    if (mHasChanged) {
                        LaunchModeFromGridViewStatisticController.this.saveToPreference();
                    }
                }
                else {
                    // Load data
                    LaunchModeFromGridViewStatisticController.this.loadFromPreference();
                }
            }
        });
    }
    
    private void updateHistory(CaptureMode mode)
    {
    	// Example: with the table at {1=5}, a switch to the main photo mode gives {1=6}. If a
    	// slide came first, it stays {1=5} and the sliding flag is cleared.
    	Integer count = mModeHistoryTable.get(mode.ordinal());
    	if(count == null)
    	{
    		count = 0;
    	}
    	if(mIsSliding == false)
    	{
    		count++;
    	}
    	else
    	{
    		mIsSliding = false;
    	}
    	// The put runs even when nothing was counted, so a first-seen mode gets an explicit 0
    	// entry and mHasChanged still forces a save.
    	mModeHistoryTable.put(mode.ordinal(), count);
        mHasChanged = true;
    	
    }
    
    /**
     * Parses the saved string by position: for "3,5,0", Customization gets 3, Photo 5 and Video 0.
     * Existing entries are overwritten, not cleared. A string with fewer values than COUNT_OF_MODE
     * leaves later slots absent, and updateHistory and saveToPreference treat those as 0.
     */
    protected void loadFromPreference()
    {
        String history = getSettings().getString("pref_bi_launch_mode_from_gridview_history");
        if(history != null && history.length()>0)
        {
        	LOG.V(TAG, "loadFromPreference()  history != null");
            try
            {
            	String[] cameraModeArray = history.split(",");
            	int arraysize = 0;
            	if(cameraModeArray != null)
            	{
            		arraysize = cameraModeArray.length;
            		for(int i = 0; i < arraysize; i++)
            		{
            			LOG.V(TAG, "arraysize:"+ arraysize);
            			String mode = cameraModeArray[i];
            			// A non-numeric value throws and is logged. Values parsed before it stay
            			// in the table, and the values after it are not read.
            			Integer count = Integer.parseInt(mode);
            			mModeHistoryTable.put(i, count);
            		}
            	}
            	else
            	{
            		for(int i = 0; i < COUNT_OF_MODE; i++)
            		{
            			mModeHistoryTable.put(i, 0);
            		}
            	}
            	
            }
            catch (Exception ex)
            {   
                LOG.E(TAG, "loadFromPreference() - Error when parse integer", ex);
            }
        }
        else{
        	LOG.V(TAG, "loadFromPreference()  initialize mModeHistoryTable");
        	// A missing or empty history starts every mode at zero.
        	for(int i = 0; i < COUNT_OF_MODE; i++)
        	{
        		mModeHistoryTable.put(i, 0);
        	}
        }
    }
    
    /**
     * Writes COUNT_OF_MODE values in ordinal order, such as "3,5,0,…", with absent slots written
     * as 0. It then clears the table and mHasChanged, so a later loadFromPreference is needed
     * before counting resumes from the stored totals.
     */
    protected void saveToPreference()
    {
    	String finalresult;
    	StringBuilder finalresultBuilder = new StringBuilder();

        for(int i = 0; i < COUNT_OF_MODE; i++)
        {
        	// The comma goes before every value except the first, so there is no trailing
        	// separator.
        	if(finalresultBuilder.length() != 0)
        	{
        		finalresultBuilder.append(",");
        	}
        	Integer count = mModeHistoryTable.get(i);
        	if(count == null)
        		count = 0;
        	finalresultBuilder.append(count);
        }
        
        finalresult = finalresultBuilder.toString();
        finalresultBuilder.delete(0,finalresultBuilder.length());
        
        // Clear the Objects.
        mModeHistoryTable.clear();
        
        getSettings().set("pref_bi_launch_mode_from_gridview_history", finalresult);
        mHasChanged = false;
    }

}
