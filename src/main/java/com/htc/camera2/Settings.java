package com.htc.camera2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.htc.camera2.base.BaseObject;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.data.BindingManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.preferences.PreferenceUpgradeWorker;
import com.htc.camera2.preferences.Sense40Plus2PreferenceUpgradeWorker;
import com.htc.camera2.preferences.Sense40PlusPreferenceUpgradeWorker;
import com.htc.camera2.preferences.Sense50PreferenceUpgradeWorker;
import com.htc.camera2.preferences.Sense65PreferenceUpgradeWorker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Provide access to settings which stored in global and private preferences.
 */
public class Settings extends BaseObject
{
	//############################################################
	// [[ STATIC AREA
	//############################################################
	
	/** Latest version of settings. */
	private static final int LATEST_VERSION = 20140725;
	
	// Default values
	protected static final Map<String, Object> GLOBAL_DEFALUT_VALUES = new HashMap<String, Object>();
	
	// Private preference keys
	protected static final HashSet<String> PRIVATE_PREFERENCE_KEYS = new HashSet<String>();
	
	// Events
	/** Raised when preference has been changed. */
	public static final EventKey<PreferenceEventArgs> EVENT_PREFERENCE_CHANGED = new EventKey<PreferenceEventArgs>("PreferenceChanged", PreferenceEventArgs.class, Settings.class);
	
	// Static fields
	private static final ThreadPoolExecutor m_FileIOExecutor = new ThreadPoolExecutor(0, 2, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
	
	
	/**
	 * Add private preference key.
	 * @param key private preference key.
	 */
	public static void addPrivateKey(String key)
	{
		if (key == null)
			throw new IllegalArgumentException("No key specified.");
		synchronized (PRIVATE_PREFERENCE_KEYS)
		{
			// The key set is shared by every instance and decides where each key is read and
			// written. Register keys before constructing volatile settings, or they are not loaded
			// from the file.
			PRIVATE_PREFERENCE_KEYS.add(key);
		}
	}
	
	
	/**
	 * Add private preference keys.
	 * @param keys Array of private preference keys.
	 */
	public static void addPrivateKeys(String[] keys)
	{
		if (keys == null)
			throw new IllegalArgumentException("No key specified.");
		synchronized (PRIVATE_PREFERENCE_KEYS)
		{
			for (int i = keys.length - 1 ; i >= 0 ; --i)
			{
				String key = keys[i];
				// Null entries are skipped rather than rejected, unlike addPrivateKey().
				if (key != null)
					PRIVATE_PREFERENCE_KEYS.add(key);
			}
		}
	}
	
	
	// Upgrade workers
	private static final PreferenceUpgradeWorker[] m_UpgradeWorkers = new PreferenceUpgradeWorker[] 
	{
		new Sense40PlusPreferenceUpgradeWorker(),
		new Sense40Plus2PreferenceUpgradeWorker(),
		new Sense50PreferenceUpgradeWorker(),
		new Sense65PreferenceUpgradeWorker()
	};
	
	
	//############################################################
	// ]] STATIC AREA
	//############################################################
	
	
	//############################################################
	// [[ INSTANCE AREA
	//############################################################
	
	// Constants
	protected final String TAG = getClass().getSimpleName();
	
	// Default values
	private volatile Map<String, Object> m_DefaultValues;
	
	// Fields
	private final Context m_Context;
	private final SharedPreferences m_GlobalPreferences;
	private final boolean m_IsDefaultSettings;
	private final boolean m_IsVolatile;
	private final String m_Name;
	private final SharedPreferences m_PrivatePreferences;
	
	// Volatile
	private final Hashtable<String, Object> m_VolatileSettings;
	
	// Events
	/** Raised when preference has been changed. */
	public final Event<OneValueEventArgs<String>> preferenceChangedEvent;
	
	
	/**
	 * Initialize new Settings instance.
	 * @param context Context.
	 * @param name Name of preferences, or null for default preferences.
	 * @param isVolatile Indicates whether settings is volatile or not.
	 */
	public Settings(Context context, String name, boolean isVolatile)
	{
		m_Context = context;
		m_Name = name;
		m_IsDefaultSettings = (name == null);
		m_IsVolatile = isVolatile;
		m_VolatileSettings = isVolatile ? new Hashtable<String, Object>() : null;
		m_GlobalPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (m_IsDefaultSettings)
			m_PrivatePreferences = m_GlobalPreferences;
		else
			m_PrivatePreferences = context.getSharedPreferences(name + "-settings", Context.MODE_PRIVATE);
		this.preferenceChangedEvent = Event.create(this, "Settings.PreferenceChanged");
		this.disableEventLogs(EVENT_PREFERENCE_CHANGED, 4);
		
		// upgrade preferences
		this.upgrade(context);
		
		// load volatile settings
		if (isVolatile)
		{
			// Only keys already registered as private are copied. Keys added later are not loaded
			// from the file for this instance.
			for (Map.Entry<String, ?> entry : m_PrivatePreferences.getAll().entrySet())
			{
				String key = entry.getKey();
				if (!PRIVATE_PREFERENCE_KEYS.contains(key))
					continue;
				m_VolatileSettings.put(key, entry.getValue());
			}
		}
		
		// register listeners
		m_GlobalPreferences.registerOnSharedPreferenceChangeListener(m_PreferenceChangedListener);
		// A volatile instance never writes its private file, so it does not listen to it.
		if (!isVolatile && !m_IsDefaultSettings)
			m_PrivatePreferences.registerOnSharedPreferenceChangeListener(m_PreferenceChangedListener);
	}
	
	
	// Convert to internal value
	private Object convertToInternalValue(Object value)
	{
		// Floats are kept as thousandths in an int, truncated toward zero: 1.5f becomes 1500 and
		// 0.0004f becomes 0. getFloat() divides by 1000 again, so only three decimal places
		// survive.
		if (value instanceof Boolean)
			return (Boolean)value;
		else if (value instanceof Float)
			return (int)((Float)value * 1000);
		else if (value instanceof String)
			return (String)value;
		else if (value instanceof Integer)
			return (Integer)value;
		else if (value instanceof ISettingValue)
			return ((ISettingValue)value).serializeToString();
		else if (value == null)
			return null;
		else
			return value.toString();
	}
	
	
	/**
	 * Copy settings from another instance.
	 * @param settings Source settings.
	 */
	public void copyFrom(Settings settings)
	{
		if (settings == null)
			throw new IllegalArgumentException();
		if (settings == this)
			return;
		
		SharedPreferences preferences = settings.m_PrivatePreferences;
		Map<String, ?> preferenceMap = preferences.getAll();
		SharedPreferences.Editor editor = m_IsVolatile ? null : m_PrivatePreferences.edit();
		for (Map.Entry<String, ?> entry : preferenceMap.entrySet())
		{
			String key = entry.getKey();
			
			// filter global preference keys
			if (!PRIVATE_PREFERENCE_KEYS.contains(key))
				continue;
			
			// update to target preferences
			Object value = entry.getValue();
			if (!m_IsVolatile)
			{
				// Floats are copied as written by putFloat, without scaling. Value types not
				// listed here, such as sets, are skipped.
				if (value instanceof Boolean)
					editor.putBoolean(key, (Boolean)value);
				else if (value instanceof Float)
					editor.putFloat(key, (Float)value);
				else if (value instanceof String)
					editor.putString(key, (String)value);
				else if (value instanceof CharSequence)
					editor.putString(key, value.toString());
				else if (value instanceof Integer)
					editor.putInt(key, (Integer)value);
			}
			else
			{
				m_VolatileSettings.put(key, value);
				// Volatile copies raise one event per copied key. Persisted copies are reported by
				// the listener after apply().
				this.raisePreferenceChangedEvent(this, new OneValueEventArgs<String>(key));
			}
		}
		if (!m_IsVolatile)
			editor.apply();
	}
	
	
	/**
	 * Get default value of specific key.
	 * @param key Key.
	 * @return Default value.
	 */
	public Object getDefaultValue(String key)
	{
		synchronized (this)
		{
			if (m_DefaultValues != null)
			{
				Object value = m_DefaultValues.get(key);
				// A null per-instance default falls through to the global default, so null cannot
				// mask a global default.
				if (value != null)
					return value;
			}
		}
		return getGlobalDefaultValue(key);
	}
	
	
	/**
	 * Get global default value of specific key.
	 * @param key Key.
	 * @return Default value.
	 */
	public static Object getGlobalDefaultValue(String key)
	{
		synchronized (GLOBAL_DEFALUT_VALUES)
		{
			return GLOBAL_DEFALUT_VALUES.get(key);
		}
	}
	
	
	/**
	 * Get name of settings.
	 * @return Name of settings or null if this is for default settings.
	 */
	public final String getName()
	{
		return m_Name;
	}
	
	
	/**
	 * Get boolean setting.
	 * @param key Key of setting.
	 * @return Boolean setting.
	 */
	public final boolean getBoolean(String key)
	{
		return this.getBoolean(key, null);
	}
	
	
	/**
	 * Get boolean setting.
	 * @param key Key of setting.
	 * @param defValue Default value of setting.
	 * @return Boolean setting.
	 */
	public final boolean getBoolean(String key, boolean defValue)
	{
		return this.getBoolean(key, Boolean.valueOf(defValue));
	}
	
	
	// Get boolean setting.
	private final boolean getBoolean(String key, Boolean defValue)
	{
		try
		{
			if (defValue == null)
			{
				Object objectDefValue = this.getDefaultValue(key);
				// A default of the wrong type is logged and replaced by false.
				if (objectDefValue instanceof Boolean)
					defValue = (Boolean)objectDefValue;
				else
				{
					defValue = false;
					if (objectDefValue != null)
						Log.e(TAG, "getBoolean() - Default value of '" + key + "' is not a boolean : " + objectDefValue.getClass().getSimpleName());
				}
			}
			synchronized (PRIVATE_PREFERENCE_KEYS)
			{
				if (PRIVATE_PREFERENCE_KEYS.contains(key))
				{
					if (!m_IsVolatile)
						return m_PrivatePreferences.getBoolean(key, defValue);
					else
					{
						Object value = m_VolatileSettings.get(key);
						// The in-memory value is cast without a check. A wrong type ends in the
						// ClassCastException handler, which resets the value to the default.
						return (value != null ? (Boolean)value : defValue);
					}
				}
			}
			return m_GlobalPreferences.getBoolean(key, defValue);
		}
		catch (ClassCastException ex)
		{
			Log.e(TAG, "getBoolean() - Wrong type in preference '" + key + "'", ex);
			// A stored value of the wrong type is overwritten with the default, so the next read
			// no longer fails.
			this.set(key, defValue);
			return defValue;
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "getBoolean() - Exception occurred while getting value of preference '" + key + "'", ex);
		}
		return defValue;
	}
	
	
	/**
	 * Get enumberation setting.
	 * @param key Key of setting.
	 * @param enumType Type of enumeration.
	 * @return Enumeration setting.
	 */
	public final <TEnum extends java.lang.Enum<TEnum>> TEnum getEnum(String key, Class<TEnum> enumType)
	{
		TEnum defValue = (TEnum)this.getDefaultValue(key);
		return this.getEnum(key, enumType, defValue);
	}
	
	
	/**
	 * Get enumberation setting.
	 * @param key Key of setting.
	 * @param enumType Type of enumeration.
	 * @param defValue Default value of setting.
	 * @return Enumeration setting.
	 */
	public final <TEnum extends java.lang.Enum<TEnum>> TEnum getEnum(String key, Class<TEnum> enumType, TEnum defValue)
	{
		// get raw string
		String defValueStr = (defValue != null ? defValue.toString() : null);
		// Enums are stored by their string form, which is also how convertToInternalValue() writes
		// them.
		String strValue = this.getString(key, defValueStr);
		
		// convert to enumeration
		if (strValue != null)
		{
			try
			{
				// The stored string must match a constant name exactly. An invalid name returns
				// the default but is not overwritten.
				return java.lang.Enum.valueOf(enumType, strValue);
			}
			catch (Throwable ex)
			{
				Log.e(TAG, "getEnum() - Invalid value in preference '" + key + "'", ex);
			}
		}
		
		// return default value
		return defValue;
	}
	
	
	/**
	 * Get float setting.
	 * @param key Key of setting.
	 * @return Float setting.
	 */
	public final float getFloat(String key)
	{
		return this.getFloat(key, (Float)null);
	}
	
	
	/**
	 * Get float setting.
	 * @param key Key of setting.
	 * @param defValue Default value of setting.
	 * @return Float setting.
	 */
	public final float getFloat(String key, float defValue)
	{
		return this.getFloat(key, Float.valueOf(defValue));
	}
	
	
	// Get float setting.
	private final float getFloat(String key, Float defValue)
	{
		try
		{
			if (defValue == null)
			{
				Object objectDefValue = this.getDefaultValue(key);
				if (objectDefValue instanceof Float)
					defValue = (Float)objectDefValue;
				else
				{
					defValue = 0f;
					if (objectDefValue != null)
						Log.e(TAG, "getFloat() - Default value of '" + key + "' is not a float : " + objectDefValue.getClass().getSimpleName());
				}
			}
			synchronized (PRIVATE_PREFERENCE_KEYS)
			{
				if (PRIVATE_PREFERENCE_KEYS.contains(key))
				{
					if (!m_IsVolatile)
					{
						// The default is scaled the same way as stored values, so a missing key
						// returns it unchanged: a default of 2.5 is passed as 2500 and comes back
						// as 2.5.
						float preciseDefValue = (float)defValue * 1000;
						int intValue = m_PrivatePreferences.getInt(key, (int)preciseDefValue);
						return (float)intValue / 1000;
					}
					else
					{
						Object value = m_VolatileSettings.get(key);
						// A non-Integer in memory yields the default without raising an exception.
						return (value instanceof Integer ? (float)((Integer)value) / 1000 : (float)defValue);
					}
				}
			}
			float preciseDefValue = (float)defValue * 1000;
			int intValue = m_GlobalPreferences.getInt(key, (int)preciseDefValue);
			return (float)intValue / 1000;
		}
		catch (ClassCastException ex)
		{
			Log.e(TAG, "getFloat() - Wrong type in preference '" + key + "'", ex);
			this.set(key, defValue);
			return defValue;
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "getFloat() - Exception occurred while getting value of preference '" + key + "'", ex);
		}
		return defValue;
	}
	
	
	/**
	 * Get duration setting.
	 * <p>
	 * Default value will be used as return value if setting does not exist or cannot be parsed.
	 * </p>
	 * @param key Key of setting.
	 * @return Duration setting.
	 */
	public final Duration getDuration(String key)
	{
		return this.getDuration(key, (Duration)this.getDefaultValue(key));
	}
	
	
	/**
	 * Get duration setting.
	 * @param key Key of setting.
	 * @param defValue Default value of setting.
	 * @return Duration setting.
	 */
	public final Duration getDuration(String key, Duration defValue)
	{
		// get raw string
		String defValueStr = (defValue != null ? defValue.serializeToString() : null);
		// A value that cannot be deserialized returns the default and is left in place.
		String strValue = this.getString(key, defValueStr);
		
		// convert to duration
		if (strValue != null)
		{
			try
			{
				return Duration.deserialize(strValue);
			}
			catch (Throwable ex)
			{
				Log.e(TAG, "getDuration() - Invalid value in preference '" + key + "'", ex);
			}
		}
		
		// return default value
		return defValue;
	}
	
	
	/**
	 * Get string setting.
	 * <p>
	 * Default value will be used as return value if setting does not exist or cannot be parsed.
	 * </p>
	 * @param key Key of setting.
	 * @return String setting.
	 */
	public final String getString(String key)
	{
		Object rawDefValue = this.getDefaultValue(key);
		String defValue = null;
		if (rawDefValue != null)
		{
			// Default setting values are serialized the same way set() stores them, so the default
			// matches what would have been written.
			defValue = ((rawDefValue instanceof ISettingValue) ? 
				((ISettingValue)rawDefValue).serializeToString() : 
				rawDefValue.toString());
		}
		return this.getString(key, defValue);
	}
	
	
	/**
	 * Get string setting.
	 * @param key Key of setting.
	 * @param defValue Default value of setting.
	 * @return String setting.
	 */
	public final String getString(String key, String defValue)
	{
		try
		{
			synchronized (PRIVATE_PREFERENCE_KEYS)
			{
				if (PRIVATE_PREFERENCE_KEYS.contains(key))
				{
					if (!m_IsVolatile)
						return m_PrivatePreferences.getString(key, defValue);
					else
					{
						Object value = m_VolatileSettings.get(key);
						return (value != null ? (String)value : defValue);
					}
				}
			}
			return m_GlobalPreferences.getString(key, defValue);
		}
		catch (ClassCastException ex)
		{
			Log.e(TAG, "getString() - Wrong type in preference '" + key + "'", ex);
			this.set(key, defValue);
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "getString() - Exception occurred while getting value of preference '" + key + "'", ex);
		}
		return defValue;
	}
	
	
	/**
	 * Get integer setting.
	 * @param key Key of setting.
	 * @return Integer setting.
	 */
	public final int getInt(String key)
	{
		return this.getInt(key, (Integer)null);
	}
	
	
	/**
	 * Get integer setting.
	 * @param key Key of setting.
	 * @param defValue Default value of setting.
	 * @return Integer setting.
	 */
	public final int getInt(String key, int defValue)
	{
		return this.getInt(key, Integer.valueOf(defValue));
	}
	
	
	// Get integer setting.
	private final int getInt(String key, Integer defValue)
	{
		try
		{
			if (defValue == null)
			{
				Object objectDefValue = this.getDefaultValue(key);
				if (objectDefValue instanceof Integer)
					defValue = (Integer)objectDefValue;
				else
				{
					defValue = 0;
					if (objectDefValue != null)
						Log.e(TAG, "getInt() - Default value of '" + key + "' is not an integer : " + objectDefValue.getClass().getSimpleName());
				}
			}
			synchronized (PRIVATE_PREFERENCE_KEYS)
			{
				if (PRIVATE_PREFERENCE_KEYS.contains(key))
				{
					if (!m_IsVolatile)
						return m_PrivatePreferences.getInt(key, defValue);
					else
					{
						Object value = m_VolatileSettings.get(key);
						return (value != null ? (Integer)value : defValue);
					}
				}
			}
			return m_GlobalPreferences.getInt(key, defValue);
		}
		catch (ClassCastException ex)
		{
			Log.e(TAG, "getInt() - Wrong type in preference '" + key + "'", ex);
			this.set(key, defValue);
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "getInt() - Exception occurred while getting value of preference '" + key + "'", ex);
		}
		return defValue;
	}
	
	
	/**
	 * Get context which linked to the settings.
	 * @return Context.
	 */
	public final Context getContext()
	{
		return m_Context;
	}
	
	
	// Preference changed listener
	private final SharedPreferences.OnSharedPreferenceChangeListener m_PreferenceChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// Any change reported by the private file raises the event. Changes to private keys in
			// the global file are ignored unless the global file is also the private file.
			if ((sharedPreferences == m_GlobalPreferences && !PRIVATE_PREFERENCE_KEYS.contains(key)) || sharedPreferences == m_PrivatePreferences)
				raisePreferenceChangedEvent(Settings.this, new OneValueEventArgs<String>(key));
		}
	};
	
	
	// Raise preference changed event.
	private void raisePreferenceChangedEvent(final Object sender, final OneValueEventArgs<String> e)
	{
		CameraApplication app = CameraApplication.current();
		// Handlers always run on the main thread. A call from another thread is posted to the
		// application handler, so the event arrives after this method returns.
		if (app.isMainThread())
		{
			if (this.preferenceChangedEvent.hasHandlers())
				this.preferenceChangedEvent.raise(sender, e);
			PreferenceEventArgs e2 = new PreferenceEventArgs(e.value);
			this.raiseEvent(EVENT_PREFERENCE_CHANGED, e2);
		}
		else
		{
			app.getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					if (Settings.this.preferenceChangedEvent.hasHandlers())
						Settings.this.preferenceChangedEvent.raise(sender, e);
					PreferenceEventArgs e2 = new PreferenceEventArgs(e.value);
					Settings.this.raiseEvent(EVENT_PREFERENCE_CHANGED, e2);
				}
			});
		}
	}
	
	
	/**
	 * Release resources. Settings becomes invalid after calling this method.
	 */
	@Override
	public void release()
	{
		m_GlobalPreferences.unregisterOnSharedPreferenceChangeListener(m_PreferenceChangedListener);
		if (!m_IsDefaultSettings)
			m_PrivatePreferences.unregisterOnSharedPreferenceChangeListener(m_PreferenceChangedListener);
		if (m_VolatileSettings != null)
			m_VolatileSettings.clear();
		BindingManager.clearBindings(this);
		Event.destroyAllEvents(this);
		super.release();
	}
	
	
	/**
	 * Remove preference.
	 * @param key Key of preference to remove.
	 * @return Whether preference is removed successfully or not.
	 */
	public final boolean remove(String key)
	{
		try
		{
			SharedPreferences.Editor editor = null;
			synchronized (PRIVATE_PREFERENCE_KEYS)
			{
				if (!PRIVATE_PREFERENCE_KEYS.contains(key))
					editor = m_GlobalPreferences.edit();
				else if (!m_IsVolatile)
					editor = m_PrivatePreferences.edit();
				else if (m_VolatileSettings.remove(key) != null)
					this.raisePreferenceChangedEvent(this, new OneValueEventArgs<String>(key));
			}
			if (editor != null)
			{
				editor.remove(key);
				editor.apply();
			}
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "Exception occurred while removing preference '" + key + "'", ex);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Remove preferences.
	 * @param keys Array of keys of preferences to remove.
	 */
	public final void remove(String[] keys)
	{
		if (keys == null || keys.length == 0)
			return;
		try
		{
			SharedPreferences.Editor globalPreferencesEditor = m_GlobalPreferences.edit();
			SharedPreferences.Editor privatePreferencesEditor = ((m_PrivatePreferences != null && !m_IsVolatile) ? m_PrivatePreferences.edit() : null);
			
			synchronized (PRIVATE_PREFERENCE_KEYS)
			{
				// Keys are applied in reverse order, and null entries are skipped. Each editor is
				// applied once, after all removals are queued.
				for (int i = keys.length - 1 ; i >= 0 ; --i)
				{
					String key = keys[i];
					if (key == null)
						continue;
					if (!PRIVATE_PREFERENCE_KEYS.contains(key))
						globalPreferencesEditor.remove(key);
					else if (!m_IsVolatile)
						privatePreferencesEditor.remove(key);
					else if (m_VolatileSettings.remove(key) != null)
						this.raisePreferenceChangedEvent(this, new OneValueEventArgs<String>(key));
				}
			}
			
			globalPreferencesEditor.apply();
			if (privatePreferencesEditor != null)
				privatePreferencesEditor.apply();
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "Exception occurred while removing preferences", ex);
		}
	}
	
	
	/** Update preference. */
	public final boolean set(String key, Object value)
	{
		try
		{
			SharedPreferences.Editor editor = null;
			synchronized (PRIVATE_PREFERENCE_KEYS)
			{
				// Keys that are not private, including a null key, always go to the global
				// preferences.
				if (!PRIVATE_PREFERENCE_KEYS.contains(key))
					editor = m_GlobalPreferences.edit();
				else if (!m_IsVolatile)
					editor = m_PrivatePreferences.edit();
				else
				{
					// Volatile private values are stored in converted form, with floats as
					// thousandths, and the event is raised at once. Persisted changes are reported
					// through the listener instead.
					m_VolatileSettings.put(key, this.convertToInternalValue(value));
					this.raisePreferenceChangedEvent(this, new OneValueEventArgs<String>(key));
				}
			}
			if (editor != null)
			{
				if (this.set(editor, key, value))
					editor.apply();
				else
					return false;
			}
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "Exception occurred while updating preference '" + key + "' with value :" + value, ex);
			return false;
		}
		return true;
	}
	
	
	// Update preference.
	private synchronized boolean set(SharedPreferences.Editor editor, String key, Object value)
	{
		// check parameter
		if (key == null)
			return false;
		
		// convert to internal value
		Object internalValue = this.convertToInternalValue(value);
		
		// storing value
		if (internalValue instanceof Boolean)
			editor.putBoolean(key, (Boolean)internalValue);
		else if (internalValue instanceof String)
			editor.putString(key, (String)internalValue);
		else if (internalValue instanceof Integer)
			editor.putInt(key, (Integer)internalValue);
		else if (internalValue == null)
			editor.remove(key);
		else
			throw new RuntimeException("Unknown value type : " + (internalValue.getClass().getName()));
		return true;
	}
	
	
	/**
	 * Set default value of specific key.
	 * @param key Key of preference.
	 * @param value Default value of preference.
	 */
	public void setDefaultValue(String key, Object value)
	{
		synchronized (this)
		{
			if (m_DefaultValues == null)
				m_DefaultValues = new HashMap<String, Object>();
			synchronized (PRIVATE_PREFERENCE_KEYS)
			{
				// Per-instance defaults are allowed only for private keys. Global keys use
				// setGlobalDefaultValue().
				if (!PRIVATE_PREFERENCE_KEYS.contains(key))
					throw new IllegalArgumentException("'" + key + "' is not private key.");
				m_DefaultValues.put(key, value);
				// The default is also stored as the current value, but only when no value exists
				// yet, in memory for volatile settings or in the private file otherwise.
				if ((m_VolatileSettings == null || !m_VolatileSettings.containsKey(key)) && (m_VolatileSettings != null || !m_PrivatePreferences.getAll().containsKey(key)))
					this.set(key, value);
			}
		}
	}
	
	
	/**
	 * Set global default value of specific key.
	 * @param key Key of preference.
	 * @param value Global default value of preference.
	 */
	public static void setGlobalDefaultValue(String key, Object value)
	{
		synchronized (GLOBAL_DEFALUT_VALUES)
		{
			GLOBAL_DEFALUT_VALUES.put(key, value);
		}
	}
	
	
	/**
	 * Get description of settings.
	 * @return Description of settings.
	 */
	@Override
	public String toString()
	{
		return "(Settings) " + m_Name + " [" + this.hashCode() + "]";
	}
	
	
	// Check and upgrade preferences.
	private void upgrade(Context context)
	{
		if (m_IsDefaultSettings)
			this.upgrade(context, m_GlobalPreferences);
		else
			this.upgrade(context, m_PrivatePreferences);
	}
	
	
	// Check and upgrade specific preferences.
	private void upgrade(Context context, final SharedPreferences sharedPreferences)
	{
		int currentVersion = sharedPreferences.getInt("version", 0);
		// A version of 0 means the key is absent, so a new file is treated as already current.
		if (currentVersion == LATEST_VERSION || currentVersion == 0)
		{
			Log.v(TAG, "upgrade() - Current version is the latest");
			if (currentVersion == 0)
			{
				// write version number
				this.set("version", LATEST_VERSION);
			}
			return;
		}
		
		Log.w(TAG, "upgrade() - Upgrade from " + currentVersion + " to " + LATEST_VERSION);
		
		// upgrade
		SharedPreferences.Editor editor;
		try
		{
			// get all old preferences
			Map<String, ?> oldPreferences = sharedPreferences.getAll();
			editor = sharedPreferences.edit();
			
			// upgrade preferences
			for (int i = 0 ; i < m_UpgradeWorkers.length ; ++i)
			{
				PreferenceUpgradeWorker worker = m_UpgradeWorkers[i];
				if (worker.sourceVersion == currentVersion)
				{
					worker.upgradePreferences(context, oldPreferences, editor);
					currentVersion = worker.targetVersion;
				}
			}
			editor.apply();
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "upgrade() - Fail to upgrade preferences", ex);
			// The version is not written on failure, so the upgrade is tried again the next time a
			// Settings is constructed.
			return;
		}
		
		// check version
		if (currentVersion != LATEST_VERSION)
			Log.e(TAG, "upgrade() - Cannot upgrade to latest version, current version is " + currentVersion);
		
		// write version number
		editor = sharedPreferences.edit();
		// The reached version is written even when it is short of LATEST_VERSION. A version no
		// worker starts from is left as it is.
		editor.putInt("version", currentVersion);
		editor.apply();
	}
	
	
	//############################################################
	// ]] INSTANCE AREA
	//############################################################
}
