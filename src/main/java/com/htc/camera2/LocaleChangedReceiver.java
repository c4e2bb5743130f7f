/*
 * Listens for broadcasts and, only for a locale change action, has the shortcut helper singleton
 * update shortcuts. The constant-first equals tolerates a null action.
 */
package com.htc.camera2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocaleChangedReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
        LOG.V("LocaleChangedReceiver", "onReceive: " + intent);
		final String action = intent.getAction();
		if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            ShortcutHelper.getInstance(context).updateShortcutsForLocaleChanged();

        }

	}

}
