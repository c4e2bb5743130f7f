/*
 * Wraps one named partial wake lock, which keeps the CPU running, and guards its use. acquirePower
 * and releasePower check the lock's held state first: a second acquire or a release while not held
 * only logs an error with a stack trace. destroy releases the lock and then drops it, so every
 * later call just logs that the lock is null.
 */
package com.htc.lib1.seconddisplay.power;

import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

public class PowerWakeLock {
	
	private static final String TAG = "PowerWakeLock";
	private PowerManager.WakeLock mWakeLock = null;
	private String mName = null;
	
	public PowerWakeLock(@NonNull Context context, @NonNull String name){
		if(null == context){
			throw new IllegalArgumentException("null context");
		}
		
		if (null == name){
			throw new IllegalArgumentException("null mName");
		}
		
		if (TextUtils.isEmpty(name)){
			throw new IllegalArgumentException("empty mName");
		}
			
		mName = name;
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if(null != pm){
			// When no PowerManager is available, mWakeLock stays null and each later call only
			// logs.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
		}
		else{
			Log.e(TAG, "power manager is null by " + mName, new Exception());
		}
	}
	
	public void acquirePower(){
		Log.d(TAG, "acquirePower " + mName);
		if(null == mWakeLock){
			Log.e(TAG, "null mWakeLock " + mName, new Exception());
		}
		else if(mWakeLock.isHeld()){
			Log.e(TAG, "mWakeLock " + mName + "already hold", new Exception());
		}
		else{
			mWakeLock.acquire();
		}
	}
	
	public void releasePower(){
		Log.d(TAG, "releasePower " + mName);
		if(null == mWakeLock){
			Log.e(TAG, "null mWakeLock " + mName, new Exception());
		}
		else if(!mWakeLock.isHeld()){
			Log.e(TAG, "mWakeLock " + mName + " not hold", new Exception());
		}
		else{
			mWakeLock.release();
		}
	}
	
	public void destroy(){
		Log.d(TAG, "destroy " + mName);
		// Release must come before nulling, or a held lock could no longer be released through
		// this object.
		releasePower();
		mWakeLock = null;
	}
}
