/*
 * Tracks the phone's internal storage directory and any removable storage directories. It keeps a
 * list of storage objects, publishes it as a read-only property, and raises added and removed
 * events when entries change. Initialization builds the list and message 10002 rebuilds it.
 * Message 10000 links the UI object and may then select the storage named by the launching
 * request. Message 10001 or setStorage changes the current storage property. The internal storage,
 * when present, is placed first, and entries whose directory is still reported are reused across
 * refreshes instead of being recreated.
 */
package com.htc.camera2.io;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;

import com.htc.camera2.CameraThread;
import com.htc.camera2.LOG;
import com.htc.camera2.component.CameraComponent;
import com.htc.lib1.htcstoragehelper.HtcStorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// the storage manager
// which reports information of storages .
final class StorageManager extends CameraComponent implements IStorageManager
{    
	
    // Constructor
	StorageManager(final CameraThread cameraThread)
	{
		super("Storage Manager", true, cameraThread);
	}

	// Check locked storage which passed by application when HTC Camera launched.
	private void checkLockedStorage()
	{
		// check storage lock
		if (this.getCameraActivity().isStorageSlotLocked() == false)
			return;   // not locked
		
		// get request URI
		Uri requestedUri = this.getCameraActivity().getRequestedUri();
		// A null URI means nothing specific was requested, so the current storage is left
		// untouched even though the slot is locked.
		if (requestedUri == null)
			return;   // no specific storage requested, not locked
		
		// get related file path
		LOG.V(TAG, "checkLockedStorage() - Requested URI : ", requestedUri);
		String filePath = null;
		String scheme = requestedUri.getScheme();
		// For content URIs the path is read from the "_data" column of the first result row; file
		// URIs carry the path directly; any other scheme aborts without choosing a storage.
		if ("content".equals(scheme))
		{
			ContentProviderClient contentProviderClient = null; 
			Cursor cursor = null;
			// If the query finds no row or throws, the method logs and returns, and the finally
			// block still closes the cursor and releases the client.
			try
			{
				// query file path
				contentProviderClient = this.getCameraActivity().getContentResolver().acquireUnstableContentProviderClient(requestedUri);
				cursor = contentProviderClient.query(requestedUri, new String[]{ "_data" }, null, null, null);
				if(cursor.moveToNext())
					filePath = cursor.getString(0);
				else
				{
					LOG.E(TAG, "checkLockedStorage() - No file path related to '" + requestedUri + "'");
					return;
				}
			}
			catch(Throwable ex)
			{
				LOG.E(TAG, "checkLockedStorage() - Fail to query file path for '" + requestedUri + "'", ex);
				return;
			}
			finally                                                        
			{    
				// Both are null-checked because acquiring or querying can fail before either one
				// is assigned.
				if(cursor != null)                                         
					cursor.close();

				if(contentProviderClient != null)                          
					contentProviderClient.release();                           
			}
		}
		else if ("file".equals(scheme))
		{
			filePath = requestedUri.getPath();
		}
		else
		{
			// unsupported scheme
			LOG.E(TAG, "checkLockedStorage() - Unknown URI scheme : " + scheme);
			return;
		}
		LOG.V(TAG, "checkLockedStorage() - Requested file path : ", filePath);
		
		// choose storage
		for(int i = m_StorageList.size() - 1 ; i >= 0 ; --i)
		{
			IStorage storage = m_StorageList.get(i);
			String storagePath = storage.getProperty(IStorage.PROPERTY_DIRECTORY);
			// The trailing slash stops a storage at /a/sd from claiming a file under /a/sdcard2:
			// "/a/sd/DCIM/x.jpg" matches but "/a/sdcard2/x.jpg" does not. If no storage matches,
			// nothing changes.
			if(filePath.startsWith(storagePath + "/"))
			{
				LOG.V(TAG, "checkLockedStorage() - Use ", storage);
				// Passing true also sends the chosen storage to the linked UI as message 10001.
				this.setStorageInternal(storage, true);
				return;
			}
		}
	}
	
	@Override
	protected void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			// link
			case 10000:
				LOG.V(TAG, "Linked to UI");
				// The UI must be linked before checkLockedStorage runs, because selecting a
				// storage there sends a message to m_UI.
				m_UI = (StorageManagerUI)msg.obj;
				
				// check locked storage
				this.checkLockedStorage();
				break;
				
			// set storage
			case 10001:
				// This request comes from the UI side, so the UI is not notified back, and the
				// storage is not checked against the list the way setStorage checks it.
				this.setStorageInternal((IStorage)msg.obj, false);
				break;
				
			// refresh storage list
			case 10002:
				this.refreshStorageList();
				break;

			default:
				super.handleMessage(msg);
				break;
		}
	}

	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// logs properties
		this.enablePropertyLogs(PROPERTY_STORAGE, 1);
		
		// refresh storage list
		this.refreshStorageList();
	}
	
	// Refresh external storage paths.
	private void refreshExternalStorages(List<IStorage> availableStorages, List<IStorage> addedStorages, List<IStorage> removedStorages) 
	{
		// get external dir
		File[] externalStorageDirs = null;
		// Lookup failures are logged and handled like having no removable storage, which queues
		// every non-internal entry for removal below.
		try
		{
			externalStorageDirs = HtcStorageHelper.getRemovableStorageDirs(this.getCameraActivity());
		}
		catch(Throwable ex)
		{
			LOG.E(TAG, "refreshExternalStorages() - Fail to check external storages", ex);
		}
		
		// add added / existing path
		if(externalStorageDirs != null && externalStorageDirs.length > 0)
		{
			for(File externalStorageDir : externalStorageDirs)
			{
				String path = externalStorageDir.getAbsolutePath();
				boolean isExisting = false;
				if(m_StorageList != null)
				{
					for(int i = m_StorageList.size() - 1 ; i >= 0 ; --i)
					{
						IStorage storage = m_StorageList.get(i);
						String storagePath = storage.getProperty(IStorage.PROPERTY_DIRECTORY);
						// An existing entry with the same absolute path is reused rather than
						// recreated, so existing references stay valid and no added event is
						// raised for it.
						if(path.equals(storagePath))
						{
							isExisting = true;
							availableStorages.add(storage);
							break;
						}
					}
				}
				if(!isExisting)
				{
					// create indicator for external storage
					IStorage newStorage = new Storage(this.getCameraActivity(), externalStorageDir, false);
					LOG.W(TAG, "refreshExternalStorages() - Create " + newStorage);
					availableStorages.add(newStorage);
					addedStorages.add(newStorage); 
				}
			}
			
			// add remove path
			if(m_StorageList != null)
			{
				// Any listed non-internal storage whose directory is no longer reported is queued
				// for removal; the internal entry is skipped because refreshInternalStorage
				// handles it.
				for(int i = m_StorageList.size() - 1 ; i >= 0 ; --i)
				{
					IStorage storage = m_StorageList.get(i);
					if (storage == m_InternalStorage)
						continue;
					String storagePath = storage.getProperty(IStorage.PROPERTY_DIRECTORY);
					boolean isPathAvailable = false;
					for(int j = externalStorageDirs.length - 1 ; j >= 0 ; --j)
					{
						File dir = externalStorageDirs[j];
						String dirPath = dir.getAbsolutePath();
						if(dirPath.equals(storagePath))
						{
							isPathAvailable = true;
							break;
						}
					}
					if(!isPathAvailable)
					{
						// add to remove path
						LOG.W(TAG, "refreshExternalStorages() - Remove " + storage);
						removedStorages.add(storage);
					}
				}
			}
		}
		else if(m_StorageList != null)
		{
			// no any external storage found, don't keep any external storage
			if(!m_StorageList.isEmpty())
			{
				for (int i = m_StorageList.size() - 1 ; i >= 0 ; --i)
				{
					IStorage storage = m_StorageList.get(i);
					if (storage != m_InternalStorage)
						removedStorages.add(storage);
				}
			}
		}
	}

	// Refresh internal storage path.
	private void refreshInternalStorage(List<IStorage> availableStorages, List<IStorage> addedStorages, List<IStorage> removedStorages) 
	{
		// get internal storage
		File internalStorageDir = null;
		try
		{
			internalStorageDir = HtcStorageHelper.getPhoneStorageDir(this.getCameraActivity());
			// A missing path, or a path that is not a directory, is handled the same as having no
			// internal storage.
			if(internalStorageDir == null || !internalStorageDir.exists() || !internalStorageDir.isDirectory())
				internalStorageDir = null;
		}
		catch(Throwable ex)
		{
			LOG.E(TAG, "refreshInternalStorage() - Fail to check internal storage", ex);
		}
		
		// add added indicator / refresh existing indicator
		if(internalStorageDir != null)
		{
			if(m_InternalStorage == null)
			{
				// add to internal storage
				m_InternalStorage = new Storage(this.getCameraActivity(), internalStorageDir, true);
				// Inserted at index 0 so the internal storage comes before the removable entries
				// appended later.
				availableStorages.add(0, m_InternalStorage);
				LOG.W(TAG, "refreshInternalStorage() - Create " + m_InternalStorage);
				addedStorages.add(m_InternalStorage);
			}
			else if(!internalStorageDir.getAbsolutePath().equals(m_InternalStorage.getProperty(IStorage.PROPERTY_DIRECTORY)))
			{
				LOG.W(TAG, "refreshInternalStorage() - Re-create " + m_InternalStorage);
				IStorage oldStorage = m_InternalStorage;
				removedStorages.add(oldStorage);	
				m_InternalStorage = null;
				// path is changed
				m_InternalStorage = new Storage(this.getCameraActivity(), internalStorageDir, true);
				availableStorages.add(0, m_InternalStorage);
				addedStorages.add(m_InternalStorage);
			}
			else
			{
				// add to internal storage
				availableStorages.add(0, m_InternalStorage);
			}
		}
		else if(m_InternalStorage != null)
		{
			// add to remove path
			LOG.W(TAG, "refreshInternalStorage() - Remove " + m_InternalStorage);
			removedStorages.add(m_InternalStorage);
			m_InternalStorage = null;
		}
	}
	
	// Reset storage list.
	private void refreshStorageList()
	{
		// check if prelaunch by service
		if (this.getCameraActivity().isLaunchedByCameraService())
		{
			// No need to check storage under Camera Service prelaunch Case.
			LOG.W(TAG, "PRELAUNCH CASE, ignore refreshStorageList !");
			// During a service prelaunch the list stays empty and no events fire, so setStorage
			// rejects every storage and checkLockedStorage finds no match.
			m_StorageList = new ArrayList<IStorage>();
			return;
		}
		
		// construct storage list	
		List<IStorage> storageList = new ArrayList<IStorage>();
		List<IStorage> addedStorages = new ArrayList<IStorage>();
		List<IStorage> removedStorages = new ArrayList<IStorage>();
		
		// refresh path
		this.refreshInternalStorage(storageList, addedStorages, removedStorages);
		this.refreshExternalStorages(storageList, addedStorages, removedStorages);
		LOG.W(TAG, "refreshStorageList() - " + storageList);

		// refresh storage list
		m_StorageList = storageList;
		
		// notify storages changed
		this.setReadOnlyProperty(PROPERTY_STORAGE_LIST, storageList);
		for (int i = addedStorages.size() - 1 ; i >= 0 ; --i)
			this.raiseEvent(EVENT_STORAGE_ADDED, new StorageEventArgs(addedStorages.get(i)));
		for (int i = removedStorages.size() - 1 ; i >= 0 ; --i)
			this.raiseEvent(EVENT_STORAGE_REMOVED, new StorageEventArgs(removedStorages.get(i)));
	}
	
	@Override
	public boolean setStorage(IStorage storage, int flags)
	{
		// check state
		this.threadAccessCheck();
		// Checks run in order: thread, running state, null, INVALID, then list membership. Each
		// failure logs and returns false.
		if (!this.isRunningOrInitializing())
		{
			LOG.E(TAG, "setStorage() - Component is not running");
			return false;
		}
		
		// check storage
		if (storage == null)
		{
			LOG.E(TAG, "setStorage() - No storage");
			return false;
		}
		
		// validate storage
		if (storage == IStorage.INVALID)
		{
			LOG.E(TAG, "setStorage() - Invalid storage");
			return false;
		}
		
		// check storage list
		if (!m_StorageList.contains(storage))
		{
			// invalid storage, skip it
			LOG.E(TAG, "setStorage() - Storage " + storage + " is not contained in storage list");
			return false;
		}
		
		// set to property
		LOG.W(TAG, "setStorage() - Change to " + storage);
		return this.setStorageInternal(storage, true);
	}
	
	// Set storage.
	private boolean setStorageInternal(IStorage storage, boolean notifyUI)
	{
		LOG.W(TAG, "setStorageInternal() - Change to " + storage);
		if(notifyUI)
			this.sendMessage(m_UI, 10001, 0, 0, storage);
		// setStorageInternal always returns true, so the result of setStorage reflects only its
		// own checks.
		this.setReadOnlyProperty(PROPERTY_STORAGE, storage);
		return true;
	}
	
	// Internal storage.
	private IStorage m_InternalStorage;
	
	// Storage list.
	private volatile List<IStorage> m_StorageList;
	
	// UI for this class.
	private StorageManagerUI m_UI; 
}
