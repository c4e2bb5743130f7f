package com.htc.lib1.seconddisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.util.Log;

import com.htc.lib1.seconddisplay.util.ContextUtil;
import com.htc.lib1.seconddisplay.util.DebugUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *  Used to receive screen shot intent.
 */
public class ScreenShotController {
    private static final String LOG_TAG = "ScreenShotController";
    
    private Context mContext;
    private ArrayList<OnScreenShotListener> mScreenShotListenerList;
    /**
     * Single shared instance, created and cleared only under the class lock.
     */
    static ScreenShotController sController = null;
    
    /**
     * A listener for screen shot event.
     */
    public interface OnScreenShotListener {    	
    	/**
    	 * The method will be called after onReceive in receiver 
    	 */
        void onScreenShot(Context context, Intent intent);
    }
    
	private ScreenShotController(Context context) {
		// The receiver is registered on the normalized context; destroy unregisters it from the
		// same one.
		mContext = ContextUtil.normalizeContext(context);
		mContext.registerReceiver(mScreenShotReceiver, getListenIntentFilter());
		mScreenShotListenerList = new ArrayList<OnScreenShotListener>();		
	}
	
	/**
	 * Get instance of ScreenShotController. <p>
	 * @param context You can get from applicationContext or activity context. e.g. {@link android.app.Activity#getApplicationContext}
	 * or {@link android.content.Context Context}<p> object.
	 * @return Object of {@link ScreenShotController}
	 */
	public synchronized static ScreenShotController getInstance(Context context) {
		if (context == null) {
			Log.e(LOG_TAG, "context is null");
			return null;
		}
		
		if (sController == null) {
			// Only the first call's context is used; later calls return the existing instance
			// whatever context they pass.
			sController = new ScreenShotController(ContextUtil.normalizeContext(context));
		}
		
		return sController;
	}
	
	/**
	 * Destroy the instance of ScreenShotController.<p>
	 * This method must be called as same as Callers' lifecycle. e.g. {@link android.app.Activity#onDestroy}<p> 
	 */
	public synchronized static void destroyInstance() {
		if (sController == null) {
			Log.d(LOG_TAG, "destroyInstance sController is already null");
			return ;
		}
		sController.destroy();
		// A later getInstance builds a new controller and registers again. Old references keep a
		// null list, so listeners added to them are ignored.
		sController = null;
	}
	
	private void destroy() {
		Log.d(LOG_TAG, "destroy");
		mContext.unregisterReceiver(mScreenShotReceiver);
		if (mScreenShotListenerList != null) {
			mScreenShotListenerList.clear();
			mScreenShotListenerList = null;
		}
		mContext = null;
	}
	
	/**
	 * Get the intent filter which include the action and mime type for snap shot
	 * @return The intentFilter.
	 */
	public static IntentFilter getListenIntentFilter() {
		// With a data type set, only intents that carry the image/png type match.
		IntentFilter filter = new IntentFilter("com.htc.ACTION_SCREENSHOT_SAVED");
		try {
			filter.addDataType("image/png");
		} catch (MalformedMimeTypeException e) {
			// On failure the filter keeps only the action.
			e.printStackTrace();
		}
		
		return filter;
	}
	
	/**
	 * Add onScreenShotListener.
	 * @param listener A implementation of onScreenShotListener.
	 */
	public void addOnScreenShotListener(OnScreenShotListener listener) {
		if (listener == null) {
			Log.e(LOG_TAG, "listener is null", new Exception());
			return ;
		}
		
		if (mScreenShotListenerList == null) {
			return ;
		}
		
		Log.d(LOG_TAG, "add power listener = " + listener);
		// Duplicates are not filtered; a listener added twice is called twice per broadcast.
		mScreenShotListenerList.add(listener);

	}
	
	private BroadcastReceiver mScreenShotReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG, "On Receive");
			// Listeners are called only when DebugUtil.isShippingRom() returns false.
			if (!DebugUtil.isShippingRom()) {
				Log.d(LOG_TAG, "Not shipping rom, take Second Display screen shot");
				dispatchScreenShot(context, intent);
			}
		}
	};
	
	private void dispatchScreenShot(Context context, Intent intent) {
		// After destroy the list is null, so a late broadcast is dropped.
		if (mScreenShotListenerList == null) {
			return ;
		}

		Iterator<OnScreenShotListener> iter = mScreenShotListenerList.iterator();
		while(iter.hasNext()) {
			OnScreenShotListener listener = iter.next();
			if (listener != null) {
				listener.onScreenShot(context, intent);
			}
		}
	}

}
