// Stand-in for the phone maker's library class
// com.htc.lib1.seconddisplay.battery.BatteryController, which no registry serves: one shared
// watcher of the platform's battery broadcast that tells its listeners the battery level and
// state.
package com.htc.lib1.seconddisplay.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;

public class BatteryController extends BroadcastReceiver {

    // at or below this level (percent) the battery is low
    private static final int LOW_LEVEL = 15;

    public interface BatteryStatusChangeListener {
        void onBatteryLevelChanged(int level, boolean pluggedIn, boolean charging, boolean showWarning, boolean showError);
    }

    private static BatteryController s_Instance;

    private final Context m_Context;
    private final ArrayList<BatteryStatusChangeListener> m_Listeners = new ArrayList<BatteryStatusChangeListener>();
    private boolean m_HasStatus;
    private int m_Level;
    private boolean m_PluggedIn;
    private boolean m_Charging;
    private boolean m_ShowWarning;
    private boolean m_ShowError;

    private BatteryController(Context context) {
        m_Context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        m_Context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static synchronized BatteryController getInstance(Context context) {
        if (s_Instance == null)
            s_Instance = new BatteryController(context);
        return s_Instance;
    }

    /**
     * Stops watching the battery and drops the shared instance with its listeners.
     */
    public static synchronized void destroyInstance() {
        if (s_Instance != null) {
            s_Instance.m_Context.unregisterReceiver(s_Instance);
            s_Instance.m_Listeners.clear();
            s_Instance = null;
        }
    }

    /**
     * A listener added after the first battery broadcast is told the current state at once.
     */
    public void addBatteryChangedListener(BatteryStatusChangeListener listener) {
        if (m_Listeners.contains(listener))
            return;
        m_Listeners.add(listener);
        if (m_HasStatus)
            listener.onBatteryLevelChanged(m_Level, m_PluggedIn, m_Charging, m_ShowWarning, m_ShowError);
    }

    public void removeBatteryChangedListener(BatteryStatusChangeListener listener) {
        m_Listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
            return;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
        m_Level = (scale > 0 ? level * 100 / scale : level);
        m_PluggedIn = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        m_Charging = m_PluggedIn && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        m_ShowWarning = !m_PluggedIn && m_Level <= LOW_LEVEL;
        m_ShowError = (health == BatteryManager.BATTERY_HEALTH_DEAD || health == BatteryManager.BATTERY_HEALTH_OVERHEAT
                || health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE || health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE);
        m_HasStatus = true;
        for (BatteryStatusChangeListener listener : new ArrayList<BatteryStatusChangeListener>(m_Listeners))
            listener.onBatteryLevelChanged(m_Level, m_PluggedIn, m_Charging, m_ShowWarning, m_ShowError);
    }
}
