/*
 * Wraps one storage directory as an internal or external storage and answers queries about it
 * through typed property keys. Internal storage always gets key index 0. External storage gets an
 * index from a directory list kept in settings under "pref_external_storage_dir_list", shared by
 * all instances through a static field. Free space, total space and availability are computed on
 * every request. The canonical path and the FAT32 flag are worked out once and then cached.
 * Ordering between storages goes through their StorageKey.
 */
package com.htc.camera2.io;

import android.os.StatFs;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Settings;
import com.htc.camera2.base.BaseObject;
import com.htc.camera2.base.PropertyKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Represent a storage
 */
class Storage extends BaseObject implements IStorage
{
	//############################################################################################################
	// Private fields
	//############################################################################################################
    
    // Private static members    
	// List of external storage directories
    private static volatile List<String> m_ExternalStorageDirectories;
	
	
	////////////////////////////////////////////////////////////
	// Private members
	////////////////////////////////////////////////////////////

	private final File m_Directory;
	/**
	 * Identity of this storage. The same external directory keeps the same index as long as the
	 * stored list does not shift.
	 */
	private final StorageKey m_Key;
	/**
	 * Null until isFAT32() first runs; after that it holds the cached answer for the object's
	 * lifetime.
	 */
	private Boolean m_IsFAT32;
	/**
	 * An empty value means the directory path has not been resolved yet.
	 */
	private String m_strCanonicalPath = "";


	//############################################################################################################
	// Constructor
	//############################################################################################################

	// Constructor
	Storage(HTCCamera cameraActivity, File directory, boolean isInternal)
	{
		// initialize members
		this.m_Directory = directory;
		if(isInternal)
		{
			this.m_Key = new StorageKey(StorageType.INTERNAL, 0);
		}
		else
		{
			// Looks up or assigns this directory's position in the shared external list; for
			// example, the second stored existing directory gives EXTERNAL index 1.
			int index = getExternalStorageIndex(cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS), directory);
			this.m_Key = new StorageKey(StorageType.EXTERNAL, index);
		}
	}


	//############################################################################################################
	// Public methods
	//############################################################################################################

	// Compare key
	@Override
    public int compareTo(IStorage storage)
    {
    	// A null storage orders below this one, so this one compares greater.
    	if(storage == null)
    		return 1;
    	StorageKey key = storage.getProperty(PROPERTY_KEY);
    	return this.m_Key.compareTo(key);
    }
	
	
	//############################################################################################################
	// Private static methods
	//############################################################################################################
	
	// Get index of external storage
	private static synchronized int getExternalStorageIndex(Settings settings, File directory)
	{
		// load external storage directory map
		if(m_ExternalStorageDirectories == null)
		{
			LOG.V("Storage", "getExternalStorageIndex() - Load table from settings");
			m_ExternalStorageDirectories = new ArrayList<String>();
			String stringData = settings.getString("pref_external_storage_dir_list");
            LOG.V("Storage","getExternalStorageIndex() PREF_EXTERNAL_STORAGE_DIR_LIST - " + stringData);
			// The setting holds paths joined by ';'. Empty segments and paths that no longer exist
			// are dropped while loading, so indexes are positions in the filtered list; for
			// example "/a;;/b" with both existing loads as ["/a", "/b"].
			if(stringData != null && stringData.length() > 0)
			{
				String[] dirs = stringData.split(";");
				for(int i = 0 ; i < dirs.length ; ++i)
				{
					String dir = dirs[i];
					if(dir.length() > 0)
					{
						LOG.V("Storage", "getExternalStorageIndex() - [", m_ExternalStorageDirectories.size(), "] = ", dir);
						File temp = new File(dir);
						if ( !temp.exists() )
							LOG.V("Storage", "getExternalStorageIndex() - " + dir + " not exist.");
						else
							m_ExternalStorageDirectories.add(dir);
					}
				}
			}
		}
		
		// find exist one
		String strAbsDir = directory.getAbsolutePath();
		// Scans from the end so that remove(i) does not disturb the lower indexes still to be
		// visited. Missing directories are pruned, which shifts later entries down by one, and the
		// first match returns its position.
		for (int i=m_ExternalStorageDirectories.size()-1; i>=0; i--)
		{
			File temp = new File(m_ExternalStorageDirectories.get(i));
			if ( !temp.exists() )
			{
				LOG.V("Storage", "getExternalStorageIndex() - " + m_ExternalStorageDirectories.get(i) + " not exist.");
				m_ExternalStorageDirectories.remove(i);
				LOG.V("Storage", "getExternalStorageIndex() m_ExternalStorageDirectories size after remove- " + m_ExternalStorageDirectories.size());
			}
			else if(strAbsDir.equals(m_ExternalStorageDirectories.get(i)))
			{
				LOG.V("Storage", "getExternalStorageIndex() - " + m_ExternalStorageDirectories.get(i) + " got.");
				return i;
			}
		}
		
		// create new one
		int index = m_ExternalStorageDirectories.size();
		// An unknown directory is appended, and the whole list is written back to settings. For
		// example, ["/a", "/b"] plus "/c" returns 2 and stores "/a;/b;/c".
		LOG.V("Storage", "getExternalStorageIndex() - Create new index [", index, "] = ", strAbsDir);
		m_ExternalStorageDirectories.add(strAbsDir);
		StringBuilder builder = new StringBuilder();
		for(int i = 0, count = m_ExternalStorageDirectories.size() ; i < count ; ++i)
		{
			if(i > 0)
				builder.append(';');
			builder.append(m_ExternalStorageDirectories.get(i));
		}
		settings.set("pref_external_storage_dir_list", builder);
		return index;
	}
	
	
	//############################################################################################################
	// Protected/Private methods
	//############################################################################################################
	
	// Get free space
	private long getFreeSpace()
	{
		try
		{
			// StatFs is queried fresh on each call. Any failure is logged and reported as 0 bytes
			// instead of being thrown.
			StatFs statFS = new StatFs(this.m_Directory.getAbsolutePath());
			return statFS.getAvailableBytes();
		}
		catch(Throwable ex)
		{

			LOG.E(TAG, "getFreeSpace() - Fail to get free space of '" + this.m_Directory.getAbsolutePath() + "'", ex);
			return 0;
		}
	}
	

	// Get property
	@Override
    @SuppressWarnings("unchecked")
	public <TValue> TValue getProperty(PropertyKey<TValue> key)
	{
    	if(key == PROPERTY_DIRECTORY)
    	{
    		if (m_strCanonicalPath.isEmpty())
    		{
	    		// The absolute path is stored first so it remains as a fallback if
	    		// getCanonicalPath throws.
	    		m_strCanonicalPath = this.m_Directory.getAbsolutePath();
	    		try 
	    		{
					m_strCanonicalPath = this.m_Directory.getCanonicalPath();
				}
	    		catch (IOException e)
				{
					LOG.E(TAG, "getCanonicalPath exception");	
				}
    		}
    		return (TValue)this.m_strCanonicalPath;
    	}
        // The display name is the localized label without the path; see toString(false).
        if(key == PROPERTY_DISPLAY_NAME)
            return (TValue)this.toString(false);
        
    	if(key == PROPERTY_FREE_SPACE)
    		return (TValue)Long.valueOf(this.getFreeSpace());
        if(key == PROPERTY_IS_AVAILABLE)
            return (TValue)Boolean.valueOf(this.isAvailable());
        if(key == PROPERTY_IS_FAT32)
            return (TValue)Boolean.valueOf(this.isFAT32());
        
    	if(key == PROPERTY_KEY)
    		return (TValue)this.m_Key;
        
    	if(key == PROPERTY_TOTAL_SPACE)
    		return (TValue)Long.valueOf(this.getTotalSpace());
        
    	// Keys not handled here are passed on to BaseObject.
    	return super.getProperty(key);
	}

	// Get total space
	private long getTotalSpace()
	{
		try
		{
			// Same pattern as getFreeSpace: reports 0 if StatFs fails.
			StatFs statFS = new StatFs(this.m_Directory.getAbsolutePath());
			return statFS.getTotalBytes();
		}
		catch(Throwable ex)
		{

			LOG.E(TAG, "getTotalSpace() - Fail to get total space of '" + this.m_Directory.getAbsolutePath() + "'", ex);
			return 0;
		}
	}
	
	// Check does the storage avaiable
	private boolean isAvailable()
	{
		try
		{
			// Any exception, such as a SecurityException from File checks, counts as unavailable.
			return this.m_Directory.exists() && this.m_Directory.isDirectory();
		}
		catch(Throwable ex)
		{
			return false;
		}
	}
	
	// FAT32 check
	private boolean isFAT32()
	{
		if(this.m_IsFAT32 == null)
		{
			// Set to false before reading, so any failure leaves a cached false and /proc/mounts
			// is not read again for this object.
			this.m_IsFAT32 = false;
			BufferedReader s_bReader = null;
			try
			{
				// check file system
				s_bReader = new BufferedReader(new FileReader("/proc/mounts"));
				String line;
				String path = this.m_Directory.getAbsolutePath();
				// Space-separated fields in a mounts line give device, mount point and file-system
				// type. When a token equals the directory path, the next token is read as its
				// type, and "vfat" sets the flag; for example "/dev/x /storage/sd vfat rw 0 0"
				// with path /storage/sd gives true.
				while((line = s_bReader.readLine()) != null)
				{
				    boolean match = (line.indexOf(path) != -1) ? true : false;
				    if(match)
				    {
				        String[] token = line.split(" ");
				        for(int i = 0;i < token.length;i++)
				        {
				            if(path.equals(token[i]))
				            {
				                if("vfat".equals(token[i + 1]))
				                {
				                	this.m_IsFAT32 = true;
				                    // Leaves only the token loop; later lines are still read, but
				                    // the flag is never reset to false.
				                    break;
				                }
				            }
				        }
				    }
				}
			}
			catch(Throwable ex)
			{
				// nothing to do
			}
			// Runs after the read whether it succeeded or not, so the reader is closed on both
			// paths.
			FileUtility.closeSilently(s_bReader);
		}
		return this.m_IsFAT32;
	}
	
	// Get string description
	@Override
    public String toString()
	{
        return this.toString(true);
	}
	private String toString(final boolean detail)
	{
		StringBuilder builder = new StringBuilder();
		// With detail, the fixed English words "Phone" or "External" are used, followed by "
		// (absolute path, hashCode)". Without detail, only the localized resource string is used.
		if(this.m_Key.type == StorageType.INTERNAL)
			builder.append(detail ? "Phone" : CameraApplication.current().getString(R.string.phone_storage_NEW_60));
		else
			builder.append(String.format(Locale.US, detail ? "External" : CameraApplication.current().getString(R.string.sd_card_NEW_60)));
		if(detail)
		{
			builder.append(" (");
			builder.append(this.m_Directory.getAbsolutePath());
			builder.append(", ");
			builder.append(this.hashCode());
			builder.append(')');
		}
		return builder.toString();
	}
}
