/*
 * When the small phone call dialog feature is on, each received broadcast compares a hash code
 * saved in settings with the current application object's hash code. If they differ, it broadcasts
 * a camcorder intent whose recording extra is false, then asks the telecom service to show the
 * in-call screen. Equal codes are only logged.
 */
package com.htc.camera2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;

/**
 * Broadcast receiver for incoming phone calls.
 */
public class IncomingPhoneCallIntentReceiver extends BroadcastReceiver
{
	// Public Overrides =======================================================
	@Override
	public void onReceive(Context context, Intent intent) {
		if (FeatureConfig.isSupportSmallPhoneCallUIDialog())
		{
			mSettings = new Settings(context, null, false);

			// Equal values mean the saved code came from this same application object, so no
			// broadcast or screen switch is made.
			int mPreviousHashCode = mSettings.getInt("Camera_Application_hashCode");
			int mCurrentHashCode = CameraApplication.current().hashCode();

			if (mCurrentHashCode != mPreviousHashCode)
			{
				LOG.V("IncomingPhoneCallIntentReceiver", "IncomingPhoneCallIntentReceiver");
				// The intent to be broadcasted.
				Intent mIntent = new Intent("com.htc.camera2.intent.action.CAMCORDER");
				// "isRecording" extra field.
				mIntent.putExtra("com.htc.camera2.intent.extra.rec", false);
				// Sending an intent by broadcast.
				context.sendBroadcast(mIntent);
				LOG.W("IncomingPhoneCallIntentReceiver", "IncomingPhoneCallIntentReceiver sendBroadcast");
				// Send to Call screen
				try
				{
					TelecomManager mTelecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
					if (mTelecomManager != null)
						mTelecomManager.showInCallScreen(false);
				}
				catch(NoSuchMethodError e) {
					LOG.E("IncomingPhoneCallIntentReceiver", "NoSuchMethodException :" + e);
				}
			}
			else
			{
				LOG.V("IncomingPhoneCallIntentReceiver", "Same process got IncomingPhoneCallIntentReceiver");
			}
		}
	}

	// Private Field =======================================================
	private Settings mSettings;
}
