/*
 * Keeps a per-duration count of captures made in Zoe capture mode. Zoe MPEG-4 clips of up to 60
 * seconds count under their duration in seconds, longer ones count under -1, and JPEG stills
 * without "ZOE_" in the name count under 0. The table is persisted as a comma-separated string in
 * "pref_bi_zoe_file_enabled_history". Pausing saves the table when mHasChanged is set, and
 * resuming reloads it. Saving clears the in-memory table, so while the activity is paused the
 * media handler reloads the table before counting and saves right after.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.zoe.ZoeCaptureMode;

import java.util.HashMap;

///////////////////////////////////////////////////////////////////////////
/// ZoeFileEnabledStatisticController
///////////////////////////////////////////////////////////////////////////
public class ZoeFileEnabledStatisticController extends UIComponent
{

    /**
     * Maps a duration in seconds, with -1 for clips over 60, to a count. Every save empties it and
     * every load rebuilds it.
     */
    private HashMap<Long, Integer> mZoeHistoryTable = new HashMap<Long, Integer>();
    /**
     * Set when a count has not been saved yet; cleared by saveToPreference.
     */
    private boolean mHasChanged;

    public ZoeFileEnabledStatisticController(HTCCamera cameraActivity)
    {
        super("ZoeFileEnabledStatisticController", true, cameraActivity, 0);
    }

    @Override
    protected void initializeOverride()
    {
        super.initializeOverride();
        final HTCCamera activity = this.getCameraActivity();
        this.loadFromPreference();
		activity.addEventHandler(HTCCamera.EVENT_MEDIA_SAVED, new EventHandler<MediaSaveEventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e)
			{
	    		ICaptureModeManager modeManager = ZoeFileEnabledStatisticController.this.getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
	    		if ( modeManager != null ){
					  CaptureMode mode = modeManager.captureMode.getValue();
					  if(mode instanceof ZoeCaptureMode){
						  // A pause has already saved and cleared the table, so it is reloaded
						  // first; otherwise the next save would overwrite the stored counts with
						  // only this one.
						  if(activity.isActivityPaused.getValue()){
							  ZoeFileEnabledStatisticController.this.loadFromPreference();
						  }
						  // Counts only the last file of a capture, and only MPEG-4 files whose
						  // name contains "ZOE_"; clips without a duration are not counted.
						  if(e.isLastMediaInCapture && e.mediaInfo.fileFormat == FileFormat.Mpeg4 && e.mediaInfo.filePath.fileName.contains("ZOE_")) {
							  if( e.mediaInfo.duration!=null) {
								  long duration = 0;
								  duration = e.mediaInfo.duration.getSeconds();
								  // durations above 60 seconds are counted under -1
								  if(duration<=60){
									  if(ZoeFileEnabledStatisticController.this.mZoeHistoryTable.containsKey(duration)){
										  int value = ZoeFileEnabledStatisticController.this.mZoeHistoryTable.get(duration)+1;
										  ZoeFileEnabledStatisticController.this.mZoeHistoryTable.put(duration,value);
									  }else
									  { 
										  ZoeFileEnabledStatisticController.this.mZoeHistoryTable.put(duration, 1);
									  }
								  }else{
									  if(ZoeFileEnabledStatisticController.this.mZoeHistoryTable.containsKey(-1L)){
										  int value = ZoeFileEnabledStatisticController.this.mZoeHistoryTable.get(-1L)+1;
										  ZoeFileEnabledStatisticController.this.mZoeHistoryTable.put(-1L,value);
									  }else
									  { 
										  ZoeFileEnabledStatisticController.this.mZoeHistoryTable.put(-1L, 1);
									  }
								  }
								  mHasChanged=true;
								  // While paused, the pause callback does not fire again, so the
								  // change is saved at once.
								  if(activity.isActivityPaused.getValue()){
									  ZoeFileEnabledStatisticController.this.saveToPreference();
								  }
							  }
						  }
						  else if(e.isLastMediaInCapture && e.mediaInfo.fileFormat == FileFormat.Jpeg && !e.mediaInfo.filePath.fileName.contains("ZOE_")){
							  if(ZoeFileEnabledStatisticController.this.mZoeHistoryTable.containsKey(new Long(0))){
								  int value = ZoeFileEnabledStatisticController.this.mZoeHistoryTable.get(0L)+1;
								  ZoeFileEnabledStatisticController.this.mZoeHistoryTable.put((long)0,value);
							  }else
							  { 
								  ZoeFileEnabledStatisticController.this.mZoeHistoryTable.put((long)0, 1);
							  }
							  mHasChanged=true;
							  if(activity.isActivityPaused.getValue()){
								  ZoeFileEnabledStatisticController.this.saveToPreference();
							  }
						  }
					  }
				}
			}
        });
        // Pausing saves only if something changed since the last save; resuming reloads and
        // replaces whatever is in memory.
        activity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				if(e.newValue){
					if(mHasChanged)
					{
						ZoeFileEnabledStatisticController.this.saveToPreference();
					}
				}else{
					ZoeFileEnabledStatisticController.this.loadFromPreference();	
				}
			}
        });
    	
    }
    /**
     * Parses entries such as "5=2" into key 5 with count 2 and skips entries without "=". A parse
     * failure is logged and ends the loop, keeping only the entries read before it. A missing or
     * empty value leaves the table empty.
     */
    protected void loadFromPreference(){
    	this.mZoeHistoryTable.clear();
    	String value = getSettings().getString("pref_bi_zoe_file_enabled_history");
    	if (value != null && value.length() > 0) {
    		try{
    			for(String s:value.split(",")){
    				if(s.contains("=")){
    					String[] sub = s.split("=");
    					Long key = Long.parseLong(sub[0]);
    					Integer count = Integer.parseInt(sub[1]);
    					this.mZoeHistoryTable.put(key, count);
    				}
    			}

    		} catch (Exception e) {
    			LOG.E(TAG, "loadFromPreference() - Error when parse integer", e);
    		}
    	} 
    	
    }
    /**
     * Always writes 62 entries, keys 0 to 60 and then -1, with 0 for absent keys. For example,
     * {5=2, -1=1} becomes "0=0,...,5=2,...,60=0,-1=1", and any other key is not written. The table
     * is then cleared, so the next count has to follow a load.
     */
    protected void saveToPreference(){
    	StringBuilder finalresultBuilder = new StringBuilder();
    	for(Long zoeDuration = (long) 0;zoeDuration <=60;zoeDuration++){
    		finalresultBuilder.append(zoeDuration);
    		finalresultBuilder.append("=");
    		finalresultBuilder.append(this.mZoeHistoryTable.containsKey(zoeDuration)?this.mZoeHistoryTable.get(zoeDuration):0);
    		finalresultBuilder.append(",");
    	}
    	finalresultBuilder.append(-1);
		finalresultBuilder.append("=");
		finalresultBuilder.append(this.mZoeHistoryTable.containsKey(-1L)?this.mZoeHistoryTable.get(-1L):0);
		        	
    	String finalresult = finalresultBuilder.toString();
    	finalresultBuilder.delete(0, finalresultBuilder.length());
    	this.mZoeHistoryTable.clear();
    	getSettings().set("pref_bi_zoe_file_enabled_history", finalresult);
    	this.mHasChanged=false;
    }
}
