/*
 * Stores string feature values in one private SharedPreferences file per camera type and keeps a
 * CRC32 checksum of the file's contents under the "hashCode" key. setStringValue queues the new
 * value in an editor, then calls evalCheckBits with that key as both excluded and inserted. The
 * checksum is computed from the stored entries with the old value replaced by the new one, and it
 * is saved in the same edit as the value.
 */
package com.htc.camera2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Wrapper of camera feature file
 */
public
class CameraFeatureFile
{
    //--------------------------------------------------------------------//
	// private field
	//--------------------------------------------------------------------//
	private SharedPreferences	m_SharedPreferences					= null;
    
	//--------------------------------------------------------------------//
	// constructor
	//--------------------------------------------------------------------//
	public CameraFeatureFile(Context context, CameraType cameraType)
	{
        // One private preferences file per camera type, e.g. "camera-features-Main".
        m_SharedPreferences	= context.getSharedPreferences("camera-features-" + cameraType, Context.MODE_PRIVATE);
    }
	
	//--------------------------------------------------------------------//
	// private function
	//--------------------------------------------------------------------//
	private long evalCheckBits(Set<String> exceptSets, Map<String, ?> insertMaps)
	{
		// This snapshot does not yet include the pending edit from setStringValue, so the key
		// being set still holds its old value here.
		Map<String, ?> currentMaps = m_SharedPreferences.getAll();
		// The checksum entry is left out so the checksum never covers its own value.
		currentMaps.remove("hashCode");
		
		// remove parameter from current map to prevent insertion to calculate hashCode
		if(exceptSets!=null)
			for(String s : exceptSets)
			{
				currentMaps.remove(s);
			}
		
		CRC32 crc = new CRC32();
		for(String key : currentMaps.keySet())
		{
			// CRC32.update(int) uses only the low eight bits of its argument; for example, key "a"
			// has hash 97 and adds the single byte 97.
			crc.update(key.hashCode());
			Object obj = currentMaps.get(key);
			if(obj!=null)
				crc.update(obj.toString().hashCode());
			else
				crc.update(0);
		}
		
		// Pending entries are added after the stored ones, so the result describes what the file
		// will hold once the edit is applied.
		if(insertMaps!=null)
		{
			for(String key : insertMaps.keySet())
			{
				crc.update(key.hashCode());
				Object obj = insertMaps.get(key);
				if(obj!=null)
					crc.update(obj.toString().hashCode());
				else
					crc.update(0);
			}
		}
		
		return crc.getValue();
	}
	
	//--------------------------------------------------------------------//
	// public function
	//--------------------------------------------------------------------//
	public String getStringValue(String key, String defaultValue)
	{
		return m_SharedPreferences.getString(key, defaultValue);// value : default value 
	}
	
	public void setStringValue(String key, String value)
	{
        SharedPreferences.Editor editor = m_SharedPreferences.edit();
		editor.putString(key, value);
		
		Set<String> exceptSets = new HashSet<String>();
		Map<String, String> insertMaps = new HashMap<String, String>();
		exceptSets.add(key);
		insertMaps.put(key, value);
		
		// Because the key is both excluded and inserted, its old stored value is dropped and the
		// new value is counted once.
		long hashValue = this.evalCheckBits(exceptSets, insertMaps);
		
		editor.putLong("hashCode", hashValue);
        // The value and its checksum are in the same editor, so they are written together.
        editor.apply();// save without waiting
        
        LOG.V("CameraFeatureFile", "setStringValue() - Set: <", key, ",", value, ">, hashCode: ", hashValue);
	}
	

}
