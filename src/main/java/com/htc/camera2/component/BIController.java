/*
 * Schedules, on initialization, a repeating wall-clock alarm that broadcasts the
 * com.htc.camera2.MEDIACOUNT intent. The first firing is the next 23:55 local time, worked out
 * from the current calendar fields, and the alarm then repeats every 82,800,000 ms, which is 23
 * hours.
 */
package com.htc.camera2.component;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BIController extends UIComponent
{
	/** Constructor */
	public BIController(HTCCamera cameraActivity) 
	{
		super("BIController", false, cameraActivity, 0);
	}
	
	/** Initialize */
	protected void initializeOverride()
	{
		super.initializeOverride();
		setAlarm();
	}

	/** set Alarm */
	private void setAlarm()
	{		
		// set date
		HTCCamera cameraActivity = this.getCameraActivity();
		AlarmManager alarmMgr = (AlarmManager)cameraActivity.getSystemService(Context.ALARM_SERVICE);		
		Intent intent = new Intent("com.htc.camera2.MEDIACOUNT");		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so setRepeating
		// on a later initialization replaces the earlier alarm instead of adding another.
		PendingIntent pIntent = PendingIntent.getBroadcast(cameraActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		long currentTime = 0;
		long triggerTime = 0;
		long threeInOneInv = 86400*1000 - 300*1000;
		long period = 82800000L;
		
		Calendar cal = new GregorianCalendar();
		int hour24 = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		int mil = cal.get(Calendar.MILLISECOND);
		
		// trigger time
		currentTime = System.currentTimeMillis();
		// At 10:00:00.000 the offset is 86,100,000 - 36,000,000 = 50,100,000 ms, so the alarm
		// falls at 23:55. After 23:55 the offset is negative, so one day is added to it.
		triggerTime = currentTime + (threeInOneInv-(hour24*3600+min*60+sec)*1000-mil) ;		
		if (triggerTime < currentTime)
			triggerTime += 86400*1000L;
		
		// RTC alarms follow wall-clock time and do not wake the device; a firing due during sleep
		// is delivered at the next wake.
		alarmMgr.setRepeating(AlarmManager.RTC, triggerTime, period, pIntent);		
		LOG.V(TAG,"set alarm");
	}
}
