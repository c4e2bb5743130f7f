/*
 * Broadcast receiver that forwards only the customization-change action to the current
 * CameraApplication's notifyCustomizationChanged; intents with any other action are ignored.
 */
package com.htc.camera2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CustomizationChangeReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if("com.htc.intent.action.CUSTOMIZATION_CHANGE".equals(intent.getAction()))
		{
			CameraApplication.current().notifyCustomizationChanged();
		}
	}

}
