package com.htc.camera2.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * This is the base class of preference upgrade worker.
 * 
 */
public abstract class PreferenceUpgradeWorker
{
	// Protected fields.
	protected final String TAG = this.getClass().getSimpleName();
	
	
	// Public fields.
	/// Version of original Sense.
	public final int sourceVersion;
	/// Version which upgrades to.
	public final int targetVersion;
	
	
	// Protected constructor.
	/**
	 * Initialize PreferenceUpgradeWorker instance.
	 * @param srcVersion Version to be converted.
	 * @param tarVersion Target version.
	 */
	protected PreferenceUpgradeWorker(int srcVersion, int tarVersion)
	{
		// Workers form a chain, with each targetVersion equal to the next worker's sourceVersion.
		this.sourceVersion = srcVersion;
		this.targetVersion = tarVersion;			
	}
	
	
	/**
	 * Converts older Sense to a Sense version currently used.
	 * @param context A context for accessing resources.
	 * @param preferences Original preference items.
	 * @param editor A {@link SharedPreferences.Editor} object for updating preference item.
	 */
	public abstract void upgradePreferences(Context context, Map<String, ? extends Object> preferences, SharedPreferences.Editor editor);
}
