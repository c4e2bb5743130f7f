/*
 * Turns a broadcast carrying a key event into a new-task launch of CameraEntry, passing the key
 * code as the "keycode" extra; intents without a key event extra are ignored.
 */
package com.htc.camera2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class CameraButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
    	KeyEvent keyevent = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    	if(keyevent == null)
    		return;
    	LOG.W("CameraButtonIntentReceiver", "onReceive KeyCode:" + keyevent.getKeyCode());
        Intent broadintent = new Intent (Intent.ACTION_MAIN);
        broadintent.setClass(ctx, CameraEntry.class);
        // The new-task flag is required because a receiver's context is not an activity.
        broadintent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        broadintent.putExtra("keycode", keyevent.getKeyCode());
        ctx.startActivity(broadintent);
    }
}
