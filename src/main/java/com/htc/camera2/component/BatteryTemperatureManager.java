/*
 * Turns battery temperature readings into three read-only overheat flags, for 4K2K video, full HD
 * video and burst photos, which the canDo methods then read. Each battery temperature change from
 * the IBatteryWatcher is posted to this component's own handler as message 10002, with the
 * temperature in arg1. handleMessage then re-evaluates every flag against the current video
 * resolution. A video resolution change, subscribed on the camera thread, also triggers a re-check
 * using the watcher's latest temperature. Surface temperature changes from the watcher are only
 * logged. Message 10003 feeds checkSurfaceTemperature, which updates only the full HD and burst
 * flags.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.LOG;
import com.htc.camera2.Resolution;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.power.IBatteryWatcher;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

public class BatteryTemperatureManager extends IBatteryTemperatureManager
{
    /**
     * Set in initializeOverride and stays null if no IBatteryWatcher UI component exists; the
     * resolution callback checks for null before reading a temperature.
     */
    private IBatteryWatcher m_BatteryWatcher = null;


    protected BatteryTemperatureManager(HTCCamera cameraActivity)
    {
        super("Video4K2K-Temperature Manager", true, cameraActivity, 0);
    }

    @Override
    protected void initializeOverride()
    {
        super.initializeOverride();
        this.getCameraActivity();

        PropertyChangedCallback<Resolution> resolutionChangedCallback = new PropertyChangedCallback<Resolution>()
        {
            @Override
            public void onPropertyChanged(Property<Resolution> property, PropertyChangedEventArgs<Resolution> e)
            {
               // Skips the re-check when either the old or the new resolution is null, so a change
               // to or from an unset resolution does not read the temperature.
               if(e.oldValue != null && e.newValue != null)
               {
                   // The callback fires on the thread that changed the property, so the re-check
                   // is handed to this component with invokeAsync rather than run in place.
                   invokeAsync(new Runnable()
                   {
                       @Override
                       public void run()
                       {
                           if(m_BatteryWatcher!=null)
                           {
                               LOG.V(TAG, "videoResolution changed!! checkBatteryTemperature");
                               int temp = m_BatteryWatcher.getProperty(IBatteryWatcher.PROPERTY_BATTERY_TEMPERATURE).intValue();
                           	checkBatteryTemperature(temp);
                           }
                       }
                   });
               }

            }
        };

        // hook resolution property change up
        this.getCameraThread().invokeAsync(new Runnable()
        {
            @Override
            public void run()
            {
                // The lookup happens on the camera thread because the resolution manager is a
                // camera-thread component; if it is missing, only temperature changes ever update
                // the flags.
                ICaptureResolutionManager resolutionManager = getCameraThreadComponent(ICaptureResolutionManager.class);
                if(resolutionManager!=null)
                {
                    resolutionManager.videoResolution.addChangedCallback(resolutionChangedCallback);
                }
                else
                {
                    LOG.W(TAG, "No ICaptureResolutionManager interface");
                }
            }
        });

        m_BatteryWatcher = this.getUIComponent(IBatteryWatcher.class);
        if (m_BatteryWatcher != null)
        {
            LOG.V(TAG, "Component added - ", m_BatteryWatcher.getName());
            m_BatteryWatcher.addPropertyChangedCallback(IBatteryWatcher.PROPERTY_BATTERY_TEMPERATURE, new com.htc.camera2.base.PropertyChangedCallback<Integer>()
            {
                @Override
                public void onPropertyChanged(Object object,PropertyKey<Integer> propertyKey,PropertyChangeEventArgs<Integer> e)
                {
                    // The value travels as arg1 of message 10002, so the threshold checks run in
                    // handleMessage on this component rather than inside the watcher's callback.
                    int BatteryTemp = e.newValue.intValue();
                    sendMessage(BatteryTemperatureManager.this, 10002, BatteryTemp,0, null);

                }
            });
            
            m_BatteryWatcher.addPropertyChangedCallback(
            		IBatteryWatcher.PROPERTY_SURFACE_TEMPERATURE,
                    new com.htc.camera2.base.PropertyChangedCallback<Integer>()

                    {
                        @Override
                        public  void onPropertyChanged(Object sender, PropertyKey<Integer> key, PropertyChangeEventArgs<Integer> e)
                        {

                        	// Only logged; this callback does not post message 10003, so the
                        	// surface path is not driven from here.
                        	LOG.W(TAG,"read from Battery : Surface temp ="+String.valueOf(e.newValue));

                        }
                    });
        

        }

    }

    @Override
    protected void handleMessage(Message msg)
    {
        // Both cases carry the temperature in arg1; any other message falls through to the base
        // class.
        switch (msg.what)
        {
            case 10002:
            	int BatteryTemp = msg.arg1;
                checkBatteryTemperature(BatteryTemp);
                break;
            case 10003:
            	int SurfaceTemp= msg.arg1;
            	checkSurfaceTemperature(SurfaceTemp);
                break;
            default:
                super.handleMessage(msg);
                break;

        }

    }

    /**
     * A battery reading recomputes all three flags.
     */
    private void checkBatteryTemperature(int temperature)
    {
    	LOG.V(TAG,"checkBatteryTemperature -"+temperature);
        update4KRecordingTemperatureLimitState(temperature);
        update1080PRecordingTemperatureLimitState(temperature);
        updateBurstTemperatureLimitState(temperature);
    }

    /**
     * A surface reading recomputes only the full HD and burst flags, leaving the 4K flag as the
     * last battery reading set it.
     */
    private void checkSurfaceTemperature(int temperature)
    {
        update1080PRecordingTemperatureLimitState(temperature);
        updateBurstTemperatureLimitState(temperature);
    }

    /**
     * Sets the 4K flag true only when the temperature is at least 490 and the current video
     * resolution is 4K2K. For example, 495 at 1080p gives false, and 490 at 4K2K gives true. If
     * the resolution manager or its value is missing, the flag is false whatever the temperature.
     * The flag is rewritten on every call, so it clears once either condition stops holding.
     */
    private void update4KRecordingTemperatureLimitState(int temperature)
    {
        LOG.W(TAG,"update4KRecordingTemperatureLimitState() - current temperture :"+temperature);
        Resolution currentVideoRes=null;
        boolean isCurrentResol4k2k=false;
        // Fetched from the camera thread's component manager directly, while this method runs on
        // this component's own thread.
        ICaptureResolutionManager resolutionManager = getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);

        if(resolutionManager!=null)
        {
            if(resolutionManager !=null)
            {
                currentVideoRes=resolutionManager.videoResolution.getValue();
            }

            if(currentVideoRes !=null )
            {
                isCurrentResol4k2k=currentVideoRes.is4K2KVideo();
            }
        }

        if (temperature >= 490  && isCurrentResol4k2k)
        {
            LOG.V(TAG,"4K Video Battery temperature over threshold! "+temperature+"Timestamp :"+System.currentTimeMillis());
            this.setReadOnlyProperty(PROPERTY_BATTERY_ISOVERHEAT_INVIDEO4K,true);
        }
        else
        {
            this.setReadOnlyProperty(PROPERTY_BATTERY_ISOVERHEAT_INVIDEO4K, false);
        }
    }

    /**
     * Same rule as the 4K check, but applied to full HD resolutions and the full HD flag, with the
     * same threshold of 490.
     */
    private  void update1080PRecordingTemperatureLimitState(int temperature)
    {
        LOG.W(TAG,"update1080PRecordingTemperatureLimitState() - current temperture :"+temperature);
        Resolution currentVideoRes=null;

        boolean isCurrentResolFullHD=false;
        final ICaptureResolutionManager resolutionManager = getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        if(resolutionManager!=null)
        {
            if(resolutionManager !=null)
            {
               currentVideoRes=resolutionManager.videoResolution.getValue();
            }

            if(currentVideoRes !=null )
            {
                isCurrentResolFullHD=currentVideoRes.isFullHDVideo();
            }
        }

        if (temperature >= 490  && isCurrentResolFullHD )
        {
            LOG.V(TAG,"FullHD Video Battery temperature over threshold! "+temperature+"Timestamp :"+System.currentTimeMillis());
            this.setReadOnlyProperty(PROPERTY_BATTERY_ISOVERHEAT_INVIDEOFULLHD,true);

        }
        else
        {
            this.setReadOnlyProperty(PROPERTY_BATTERY_ISOVERHEAT_INVIDEOFULLHD,false);
        }

    }

//for photo burst shot
    private  void updateBurstTemperatureLimitState(int temperature)
    {
        LOG.W(TAG,"updateBurstTemperatureLimitState() - current temperture :"+temperature);
        // Unlike the video checks, the burst flag ignores resolution and compares only against the
        // watcher's burst threshold constant.
        if (temperature >= IBatteryWatcher.PHOTOBURST_BATTERY_TEMPERATURE_THRESHOLD)
        {
            LOG.V(TAG,"Burstshot Battery temperature over threshold! "+temperature+"Timestamp :"+System.currentTimeMillis());
            this.setReadOnlyProperty(PROPERTY_BATTERY_ISOVERHEAT_INPHOTO,true);

        }
        else
        {
            this.setReadOnlyProperty(PROPERTY_BATTERY_ISOVERHEAT_INPHOTO,false);
        }

    }



    /**
     * True unless the last check found the temperature over the threshold while recording 4K2K.
     */
    @Override
    public boolean canDo4K2KVideo()
    {
        return !this.getProperty(PROPERTY_BATTERY_ISOVERHEAT_INVIDEO4K);
    }

    /**
     * With 1080P60 enabled, the full HD overheat flag always decides. Otherwise it applies only
     * when the battery temperature control feature is on, and with the feature off full HD is
     * always allowed. For example, with the flag set, 1080P60 off and the feature off, this
     * returns true.
     */
    @Override
    public boolean canDoFULLHDVideo()
    {
        boolean canDoFULLHD=false;

        // With 1080P60 enabled, the overheat state always applies.
        if (this.getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).isVideo1080P60FPSEnabled.getValue())
        {
            canDoFULLHD= !this.getProperty(PROPERTY_BATTERY_ISOVERHEAT_INVIDEOFULLHD);
        }
        
        else
        {
                //Checking feature flag for Surface temperture control
            if(checkSurfaceTemperature)
            {
                //Checking if device is in overheat state!!
                if(this.getProperty(PROPERTY_BATTERY_ISOVERHEAT_INVIDEOFULLHD))
                {
                    canDoFULLHD=false;
                }
                else
                {
                    canDoFULLHD=true;
                }
            }
            else
            {
                canDoFULLHD=true;
            }
        }
        return canDoFULLHD;
    }


    //For Photo Burst Shot
    @Override
    public boolean canDoBurstShot()
    {
        boolean canDoBurstShot =true;

        //Checking flag for Surface tempertrure control
        if(checkSurfaceTemperature)
        {
            //Checking if device is in overheat state
            if(this.getProperty(PROPERTY_BATTERY_ISOVERHEAT_INPHOTO))
            {
                canDoBurstShot=false;
            }
            else
            {
                canDoBurstShot=true;
            }
        }
        else
        {
            canDoBurstShot=true;
        }
       return  canDoBurstShot;

    }


   /**
    * Read from the FeatureTable once, when the instance is created, defaulting to false. It shares
    * its name with the checkSurfaceTemperature(int) method, but the canDo methods read this field.
    */
   private boolean checkSurfaceTemperature = FeatureTable.current().getBoolean(
           FeatureTable.ENABLE_BATTERY_TEMPERATURE_CONTROL, false);


}
