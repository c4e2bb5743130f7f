/*
 * Represents the removable card slot. The constructor hands StorageSlot a directory path and the
 * external image and video content URIs. The card is identified by a serial read from the sysfs
 * tree of the mmc1 host, and the slot serializes as the fixed string "sdcard".
 */
package com.htc.camera2.io;

import com.htc.camera2.LOG;
import com.htc.lib1.mediamanager.MediaManagerStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Micro-SD Card
 */
class StorageCardSlot extends StorageSlot
{
	StorageCardSlot() 
	{
		super(getDirectoryPath(), MediaManagerStore.Images.EXTERNAL_CONTENT_URI,
			  MediaManagerStore.Video.EXTERNAL_CONTENT_URI);
	}
	
	private static String getDirectoryPath() 
	{
		String path;
        try 
        {
        	path = "";
        }
        catch(Exception ex) 
        {            
        	LOG.E("StorageCardSlot", "getDirectoryPath exception:", ex);
        	path = null;
        }  
		return path;
    }
	// Get serial
	@Override
	public String getSerial()
	{
		File file = new File("/sys/class/mmc_host/mmc1");
		try 
		{
			// Each missing step logs a warning and returns null instead of throwing.
			if (!file.exists())
			{
				LOG.W(TAG, "getSerial() - SD card info path not exist");
				return null;
			}
			else 
			{
				// Lists the mmc1 host directory; the first entry whose name contains "mmc1:" is
				// taken as the card's device folder.
				String[] files = file.list();
				if ( files == null )
				{
					LOG.W(TAG, "getSerial() - Cannot find storage files, skip");
					return null;
				}
				String mmcFolderName = null;
				for ( String f : files )
				{
					if ( f.contains("mmc1:") )
					{
						mmcFolderName = f;
						break;
					}
				}
				if ( mmcFolderName == null )
				{
					LOG.W(TAG, "getSerial() - Cannot find mmc folder, skip");
					return null;
				}
				
				// The serial file inside that folder; only its first line is returned as the
				// serial.
				String strMMCFolder = "/sys/class/mmc_host/mmc1/" + mmcFolderName + "/serial";
				file = new File(strMMCFolder);
				
				if ( !file.exists() )
				{
					LOG.W(TAG, "getSerial() - Serial file not exist");
					return null;
				}
				else
				{
					BufferedReader br = null;
					try 
					{
						br = new BufferedReader(new FileReader(file));
						String currentSerial = br.readLine();
						LOG.V(TAG, "getSerial() - Serial: ", currentSerial);
						return currentSerial;
					}
					catch (Exception e)
					{
						LOG.E(TAG, "getSerial() - Error when reading serial file", e);
					}
					finally
					{
						// Closes the reader on both success and error; after a read error, control
						// falls through to return null.
						FileUtility.closeSilently(br);
					}
				}
			}
		}
		catch (Throwable ex)
		{
			LOG.E(TAG, "getSerial() - Failed to get SD card serial", ex);
		}
		return null;
	}
	
	@Override
	public String serializeToString()
	{
		return "sdcard";
	}
	
	@Override
	public String toString()
	{
		return "Storage Card";
	}
}
