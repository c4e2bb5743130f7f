/*
 * Wraps an Android broadcast receiver for a UI component and registers or unregisters it at
 * lifecycle points chosen by two integer codes. The constructor turns each code into a Trigger on
 * the activity's paused or preview-started property and adds it to the legacy triggers; code 0
 * adds no trigger, so that side must be called by hand. When a trigger enters, registerReceiver
 * builds a filter through the subclass's prepareIntentFilter and registers with the stored
 * permission and the component's handler, and unregisterReceiver undoes it. Non-null intents go to
 * onIntentReceived, and a registered flag turns repeat calls into warnings.
 */
package com.htc.camera2.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.property.Property;
import com.htc.camera2.trigger.Trigger;

/**
 * UI component for handling intent receiving.
 */
public abstract class IntentReceiver extends UIComponent
{

    // Private members.
    private final BroadcastReceiver m_IntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null intent is logged and dropped, so subclasses never see null in
            // onIntentReceived.
            if (intent != null)
            {
                LOG.V(TAG, "Intent received : " + intent.getAction());
                onIntentReceived(context, intent);
            }
            else
            {
                LOG.E(TAG, "intent is NULL");
            }
        }
    };
    /**
     * Tracks registration so that the triggers and the public methods neither register twice nor
     * unregister an unregistered receiver.
     */
    private boolean m_IsReceiverRegistered;
    /**
     * Read when the register trigger fires, not at construction, so setPermission only needs to
     * run before that trigger enters.
     */
    private String m_Permission;

    /**
     * Initialize new IntentReceiver instance.
     * @param name Name of component.
     * @param timeToRegister Defines when the receiver is registered.
     * @param timeToUnregister Defines when the receiver is unregistered.
     */
    protected IntentReceiver(String name, boolean hasHandler, HTCCamera cameraActivity, int timeToRegister, int timeToUnregister)
    {
        super(name, hasHandler, cameraActivity, 0);
        // Equal codes would tie both triggers to the same property change, so register and
        // unregister would fire together; the pair 0 and 0 is rejected as well.
        if (timeToRegister == timeToUnregister)
        {
            LOG.E(name, "timeToRegister equals to timeToUnregister");
            throw new IllegalArgumentException("timeToRegister equals to timeToUnregister");
        }

        Property<Boolean> property;
        Boolean triggerVal;

        // register trigger
        switch (timeToRegister)
        {
            // Code 0 means no automatic registration; the subclass calls registerReceiver itself.
            case 0:
                property = null;
                triggerVal = null;
                break;

            // Code 1 fires when isActivityPaused turns false, which is on each resume.
            case 1:
                property = cameraActivity.isActivityPaused;
                triggerVal = false;
                break;

            case 2:
                property = cameraActivity.isPreviewStarted;
                triggerVal = true;
                break;

            // Code 3 fires when isActivityPaused turns true, so the receiver is registered while
            // the activity is pausing.
            case 3:
                LOG.W(this.TAG, "Intent receiver will be registered when activity is pausing");
                property = cameraActivity.isActivityPaused;
                triggerVal = true;
                break;

            default:
                LOG.E(this.TAG, "Undefined time : " + timeToRegister);
                throw new IllegalArgumentException("Undefined time : " + timeToRegister);
        }
        if (property != null)
        {
            this.legacyTriggers.add(new Trigger(property, triggerVal)
            {
                @Override
                protected void onEnter()
                {
                    // The guard skips the call when something already registered, for example a
                    // manual call, so no warning is logged.
                    if (!IntentReceiver.this.m_IsReceiverRegistered)
                    {
                        IntentReceiver.this.registerReceiver(IntentReceiver.this.m_Permission);
                    }
                }
            });
        }

        // unregister trigger
        switch (timeToUnregister)
        {
            // triggerVal still holds the register value here, but it goes unused because property
            // is null.
            case 0:
                property = null;
                break;

            // For example, register code 3 with unregister code 1 keeps the receiver active only
            // from each pause until the next resume.
            case 1:
                LOG.W(this.TAG, "Intent receiver will be unregistered when activity is resuming");
                property = cameraActivity.isActivityPaused;
                triggerVal = false;
                break;

            case 2:
                LOG.W(this.TAG, "Intent receiver will be unregistered when preview is started");
                property = cameraActivity.isPreviewStarted;
                triggerVal = true;
                break;

            case 3:
                property = cameraActivity.isActivityPaused;
                triggerVal = true;
                break;

            default:
                LOG.E(this.TAG, "Undefined time : " + timeToUnregister);
                throw new IllegalArgumentException("Undefined time : " + timeToUnregister);
        }
        if (property != null)
        {
            this.legacyTriggers.add(new Trigger(property, triggerVal)
            {
                @Override
                protected void onEnter()
                {
                    // Unregistering only when registered avoids the warning path when the register
                    // trigger has not fired yet.
                    if (IntentReceiver.this.m_IsReceiverRegistered)
                    {
                        IntentReceiver.this.unregisterReceiver();
                    }
                }
            });
        }
    }

    /**
     * Called when intent is received.
     * @param intent The received intent.
     */
    protected void onIntentReceived(Context context, Intent intent)
    {
        // interface
    }

    /**
     * Called when receiver registered.
     */
    protected void onReceiverRegistered()
    {
        // interface
    }

    /**
     * Called when receiver unregistered.
     */
    protected void onReceiverUnregistered()
    {
        // interface
    }

    /**
     * Prepare IntentFilter before registering.
     * @param filter IntentFilter instance to prepare.
     */
    protected abstract void prepareIntentFilter(IntentFilter filter);

    /**
     * Register receiver.
     */
    protected final void registerReceiver(String permission)
    {
        LOG.V(this.TAG, "registerReceiver() - start");
        // Registration state is kept in a plain field, so both methods must run on the component's
        // own thread.
        this.threadAccessCheck();
        if (this.m_IsReceiverRegistered)
        {
            LOG.W(this.TAG, "registerReceiver() - Already registered");
        }
        else
        {
            IntentFilter filter = new IntentFilter();
            this.prepareIntentFilter(filter);
            // Passing the component handler makes onReceive run on that handler's thread, and the
            // permission limits delivery to broadcasters that hold it; a null permission means
            // none is required.
            this.getCameraActivity().registerReceiver(this.m_IntentReceiver, filter, permission, this.getHandler());
            this.m_IsReceiverRegistered = true;
            // The hook runs after the flag is set, so a subclass that calls unregisterReceiver
            // from it takes the normal unregister path.
            this.onReceiverRegistered();
            LOG.V(this.TAG, "registerReceiver() - end");
        }
    }

    protected final void setPermission(String permission)
    {
        this.m_Permission = permission;
    }

    /**
     * Unregister receiver.
     */
    protected final void unregisterReceiver()
    {
        LOG.V(this.TAG, "unregisterReceiver() - start");
        this.threadAccessCheck();
        if (!this.m_IsReceiverRegistered)
        {
            LOG.W(this.TAG, "unregisterReceiver() - Already unregistered");
        }
        else
        {
            // The same receiver instance given at registration must be passed here for Android to
            // find and remove it.
            this.getCameraActivity().unregisterReceiver(this.m_IntentReceiver);
            this.m_IsReceiverRegistered = false;
            this.onReceiverUnregistered();
            LOG.V(this.TAG, "unregisterReceiver() - end");
        }
    }
}
