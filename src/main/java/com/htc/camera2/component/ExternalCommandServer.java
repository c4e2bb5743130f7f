package com.htc.camera2.component;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.htc.camera2.ExternalCommandEventArgs;
import com.htc.camera2.HTCCamera;

/**
 * ExternalCommandServer class.
 */
class ExternalCommandServer extends IntentReceiver
{
    /**
     * Initialize new ExternalCommandServer instance
     * @param cameraActivity HTCCamera instance.
     */
    ExternalCommandServer(HTCCamera cameraActivity)
    {
        super("External Command Server", false, cameraActivity, 1, 3);

        // setup
        this.setPermission("com.htc.camera2.permission.CONTROL");
    }

    /**
     * Called when specific intent received.
     * @param context Context.
     * @param intent intent.
     */
    @Override
    protected void onIntentReceived(Context context, Intent intent)
    {
        // check intent
        if (intent == null || !intent.getAction().equals("com.htc.camera2.intent.action.COMMAND"))
            return;

        // handle error
        String tag = "";
        // Any failure while handling is logged here, so the completion line below is written for
        // every matching intent.
        try
        {
            // get command
            tag = intent.getStringExtra("id");
            String commandString = intent.getStringExtra("command");
            String[] args = null;
            // Splitting on '&' drops trailing empty parts, so "a&&b&" gives [a, "", b]. If the
            // extra is missing, args stays null.
            String argsString = intent.getStringExtra("arguments");
            if (argsString != null)
                args = argsString.split("&");

            // raise event
            ExternalCommandEventArgs e = new ExternalCommandEventArgs(tag, commandString, args);
            this.getCameraActivity().externalCommendReceivedEvent.raise(this, e);

            // complete handling
            if (!e.isHandled() && !commandString.equals("help"))
                e.response(this.TAG, "Unknown command '" + commandString + "'");
        }
        catch (final Throwable ex)
        {
            Log.e(this.TAG, "Error handling external command", ex);
        }

        // The id is echoed as given, so a missing "id" extra prints {{null}}.
        Log.d("ExternalCommandResponse", "{{" + tag + "}}[COMPLETE]");
    }

    /**
     * Prepare IntentFilter which will be used to receive intent.
     * @param intentFilter IntentFilter to be modified.
     */
    @Override
    protected void prepareIntentFilter(IntentFilter intentFilter)
    {
        intentFilter.addAction("com.htc.camera2.intent.action.COMMAND");
    }
}
