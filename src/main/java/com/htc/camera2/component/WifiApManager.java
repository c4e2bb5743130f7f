package com.htc.camera2.component;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.htc.camera2.LOG;

import java.lang.reflect.Method;

/**
 * Wraps Wi-Fi hotspot control, which is reached by reflection on WifiManager.
 */
public class WifiApManager
{
	
	/**
     * 
     * WIFI AP state.
     */
    private enum STATE 
    {
    	DISABLING,
    	DISABLED,
    	ENABLING,
    	ENABLED,
    	FAILED
	}

    // Private members
    private Context  m_Context;
    private final WifiManager m_WifiManager;

    public WifiApManager(Context context) 
    {
    	
        m_Context = context;
        
        m_WifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Start AccessPoint mode with the specified configuration.
     * Note that starting in Access point mode disables station mode operation.
     * @param wifiConfig SSID, security and channel details as part of WifiConfiguration
     * @return {@code true} if the operation succeeds, {@code false} otherwise
     */
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) 
    {
        try 
        {
            // Station Wi-Fi is switched off before the access point is enabled.
            if (enabled) 
            {
                // Turn off the Wifi
            	m_WifiManager.setWifiEnabled(false);
            }

        	// Any reflection or invocation failure returns false instead of throwing.
        	Method method = m_WifiManager.getClass().getMethod("setWifiApEnabled",WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(m_WifiManager, wifiConfig, enabled);
        } 
        catch (Exception e) 
        {
        	LOG.E("WifiApManager", "setWifiApEnabled() - ", e);
            return false;
        }
    }

    /**
     * Gets the Wi-Fi AP state.
     */
    public STATE getWifiApState() {
        try 
        {
            Method method = m_WifiManager.getClass().getMethod("getWifiApState");

            int tmp = (Integer) method.invoke(m_WifiManager);

            // Normalize states reported with an offset of 10
            if (tmp >= 10) 
            {
                tmp = tmp - 10;
            }

            // A value outside the enum range throws, and the exception is reported as FAILED.
            return STATE.class.getEnumConstants()[tmp];
        } 
        catch (Exception e) 
        {
        	LOG.E("WifiApManager", "getWifiApState() - ", e);
            return STATE.FAILED;
        }
    }

    /**
     * Return whether Wi-Fi AP is enabled or disabled.
     */
    public boolean isWifiApEnabled() 
    {
        return getWifiApState() == STATE.ENABLED;
    }

}
