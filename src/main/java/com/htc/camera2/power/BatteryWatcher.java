/*
 * Watches battery-changed broadcasts and system files, then publishes the battery level, low-level
 * flag, battery and surface temperatures, and low-temperature flags as read-only properties. Each
 * broadcast posts its level and temperature to a worker thread, which works out the flags and
 * sends the results back as Object[] messages to this component's handleMessage, where the
 * properties are set. The temperature limits are static, so all instances share them, and they are
 * loaded once under the class lock. The worker thread starts in initializeOverride and exits in
 * deinitializeOverride. It also takes a reading when it starts and on each resume, while pausing
 * clears the level and flag properties.
 */
package com.htc.camera2.power;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Message;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.WorkerThread;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.IntentReceiver;
import com.htc.camera2.io.FileUtility;

class BatteryWatcher extends IntentReceiver implements IBatteryWatcher
{

    // Messages
    private static final int MESSAGE_CHECK_BATTERY_CAPACITY = 10001;
    private static final int MESSAGE_CHECK_BATTERY_TEMPERATURE = 10002;
    /**
     * Carries the level result from the worker thread back to handleMessage.
     */
    private static final int MESSAGE_CHECK_RESET_STATE = 10003;
    /**
     * Kept apart from 10002, which the worker thread handles; this code carries the temperature
     * result back to handleMessage.
     */
    private static final int MESSAGE_CHECK_BATTERY_TEMPERATURE_ = 10004;
    // low temperature limit
    private volatile static Integer BATTERY_TEMPERATURE_LIMIT;
    // low temperature limit in wifihotspot
    private volatile static Integer BATTERY_TEMPERATURE_LIMIT_IN_WIFIHOTSPOT; 
    // low power capacity limit
    private volatile static Integer BATTERY_CAPACITY_LIMIT;  
    
    // Worker thread
    private WorkerThread m_WorkerThread;
    

    // Constructor
    public BatteryWatcher(HTCCamera cameraActivity)
    {
        super("Battery Watcher", true, cameraActivity, 2,3);
        // File reads and limit checks run on this thread; only the finished results reach the
        // component's own message handler.
        this.m_WorkerThread = new WorkerThread("Battery Check Thread")
        {
            @Override
            protected void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MESSAGE_CHECK_BATTERY_CAPACITY:
                    {
                        int capacityPercent = msg.arg1;
                        BatteryWatcher.this.checkBatteryCapacity(capacityPercent);
                        break;
                    }
                    case MESSAGE_CHECK_BATTERY_TEMPERATURE:
                    {
                        int temperature = msg.arg1;
                        BatteryWatcher.this.checkBatteryTemperature(temperature);
                        break;
                    }
                    default:
                    {
                        // Any other message code falls through to the worker thread's default
                        // handling.
                        super.handleMessage(msg);
                        break;
                    }
                }
            }

            @Override
            protected void onEnter()
            {
                // Takes a first reading when the thread starts; passing 0 makes the battery
                // temperature file the source.
                BatteryWatcher.this.checkBatteryTemperature();
            }
        };
        
        this.enablePropertyLogs(PROPERTY_IS_LOW_BATTERY_LEVEL, 1);
        this.enablePropertyLogs(PROPERTY_IS_LOW_BATTERY_TEMPERATURE, 1);
        this.enablePropertyLogs(PROPERTY_IS_LOW_BATTERY_TEMPERATURE_IN_WIFIHOTSPOT, 1);
    }

    
    // Update level properties
    private void checkBatteryCapacity(int capacityPercent)
    {
        // Load limit
        synchronized (BatteryWatcher.class)
        {
            // Set to 15 again on every call, so a battery at 14 percent counts as low and one at
            // 15 does not.
            BatteryWatcher.BATTERY_CAPACITY_LIMIT = 15;
        }

        // Check state
        boolean isLowCapacity = (capacityPercent < BatteryWatcher.BATTERY_CAPACITY_LIMIT);
        
        // The array order, percentage then flag, must match the indices that handleMessage reads
        // back.
        this.sendMessage(this, MESSAGE_CHECK_RESET_STATE, 0, 0, new Object[]{ capacityPercent, isLowCapacity }, true);
    }
    private void checkBatteryTemperature()
    {
        this.checkBatteryTemperature(0);
    }
    private void checkBatteryTemperature(int temperature)
    {
        // Load limit
        synchronized (BatteryWatcher.class)
        {
            // Loaded once for all instances; a file value of 5 becomes 50, and an unreadable file
            // gives 100.
            if (BatteryWatcher.BATTERY_TEMPERATURE_LIMIT == null)
            {
                Integer value = FileUtility.readInteger("/sys/camera_led_status/low_temp_limit");
                if (value != null)
                    BatteryWatcher.BATTERY_TEMPERATURE_LIMIT = value * 10;
                else {
                    BatteryWatcher.BATTERY_TEMPERATURE_LIMIT = 100;
                }
            }
            if (BatteryWatcher.BATTERY_TEMPERATURE_LIMIT_IN_WIFIHOTSPOT == null){
            		BatteryWatcher.BATTERY_TEMPERATURE_LIMIT_IN_WIFIHOTSPOT = new Integer(150);
            }
        }

        // Read temperature
        Integer valueInFile = FileUtility.readInteger("/sys/class/power_supply/battery/batt_temp");
        Integer surfaceTemperatureInFile = FileUtility.readInteger("sys/class/thermal/thermal_zone22/temp");
        // When the battery temperature file can't be read, nothing is sent and the temperature
        // properties keep their last values.
        if(valueInFile != null){
        		// A 0 argument, as from onEnter or a broadcast without the extra, is replaced by
        		// the file reading.
        		if(temperature == 0)
        			temperature = valueInFile;
        	 // Stays 0 when the surface temperature file can't be read.
        	 int surfaceTemperature=0;
        	 if(surfaceTemperatureInFile!=null)
        	 	surfaceTemperature = surfaceTemperatureInFile;
        	 	
             // Both flags compare their limit with the file reading, not with the temperature
             // argument, and each is true when the limit is at least that reading; arg1 and arg2
             // carry the two temperatures.
             this.sendMessage(this, MESSAGE_CHECK_BATTERY_TEMPERATURE_, temperature,surfaceTemperature, new Object[]{
                 BatteryWatcher.BATTERY_TEMPERATURE_LIMIT >= valueInFile,  BatteryWatcher.BATTERY_TEMPERATURE_LIMIT_IN_WIFIHOTSPOT >= valueInFile
             }, true);
        }
    }

    // Cleanup
    @Override
    protected void deinitializeOverride()
    {
        // Shutdown worker thread
        this.m_WorkerThread.exit();

        // Call super()
        super.deinitializeOverride();
    }

    // Override message handler
    @SuppressWarnings("unchecked")
    @Override
    protected void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case MESSAGE_CHECK_RESET_STATE:
            {
                // Index 0 holds the Integer percentage and index 1 the Boolean flag, as packed by
                // checkBatteryCapacity.
                Object[] result = (Object[]) msg.obj;
                this.setReadOnlyProperty(PROPERTY_BATTERY_LEVEL_PERCENTAGE, (Integer)result[0]);
                this.setReadOnlyProperty(PROPERTY_IS_LOW_BATTERY_LEVEL, (Boolean)result[1]);
                break;
            }
            case MESSAGE_CHECK_BATTERY_TEMPERATURE_:
            {
                // Index 0 is the flag for the normal limit and index 1 the flag for the Wi-Fi
                // hotspot limit.
                Object[] result = (Object[]) msg.obj;
                this.setReadOnlyProperty(PROPERTY_IS_LOW_BATTERY_TEMPERATURE, (Boolean)result[0]);
                this.setReadOnlyProperty(PROPERTY_IS_LOW_BATTERY_TEMPERATURE_IN_WIFIHOTSPOT, (Boolean)result[1]);
                this.setReadOnlyProperty(PROPERTY_BATTERY_TEMPERATURE, msg.arg1);
                this.setReadOnlyProperty(PROPERTY_SURFACE_TEMPERATURE, msg.arg2);
                break;
            }
            default:
            {
                super.handleMessage(msg);
                break;
            }
        }
    }
    

    // Initialize
    @Override
    protected void initializeOverride()
    {
        // Call super()
        super.initializeOverride();

        // Prepare
        HTCCamera cameraActivity = this.getCameraActivity();

        // Start worker thread
        this.m_WorkerThread.start();

        // Register event handlers
        cameraActivity.addEventHandler(HTCCamera.EVENT_RESUMING, new EventHandler<EventArgs>()
        {
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
            {
                // Asks the worker thread for a fresh temperature check on each resume.
                m_WorkerThread.sendMessage(MESSAGE_CHECK_BATTERY_TEMPERATURE);
            }
        });
        cameraActivity.addEventHandler(HTCCamera.EVENT_PAUSING, new EventHandler<EventArgs>()
        {
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
            {
                // Level becomes unknown and every flag false while paused; the two temperature
                // values stay as they were.
                setReadOnlyProperty(PROPERTY_BATTERY_LEVEL_PERCENTAGE, null);
                setReadOnlyProperty(PROPERTY_IS_LOW_BATTERY_LEVEL, false);
                setReadOnlyProperty(PROPERTY_IS_LOW_BATTERY_TEMPERATURE, false);
                setReadOnlyProperty(PROPERTY_IS_LOW_BATTERY_TEMPERATURE_IN_WIFIHOTSPOT, false);
            }
        });
    }


    // Called when intent is received.
    @Override
    protected void onIntentReceived(Context context, Intent intent)
    {
        // Check action
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action))
        {
            // A missing level extra gives 0, which checkBatteryCapacity reports as low.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            LOG.V(TAG, "Intent.ACTION_BATTERY_CHANGED - battery level:"+level);
            this.m_WorkerThread.sendMessage(MESSAGE_CHECK_BATTERY_CAPACITY, level, 0, null);

            // A missing temperature extra gives 0, so checkBatteryTemperature falls back to the
            // file value.
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            this.m_WorkerThread.sendMessage(MESSAGE_CHECK_BATTERY_TEMPERATURE, temperature, 0, null);
        }
        else
            LOG.W(TAG, "Unexpected intent : " + action);
    }


    // Prepare IntentFilter
    @Override
    protected void prepareIntentFilter(IntentFilter intentFilter)
    {
        // Only this action is registered, so any other action reaching onIntentReceived is just
        // logged.
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
    }

}
