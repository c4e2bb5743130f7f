/*
 * Lists the storage locations reported by the storage manager as radio sub-items, sorted with
 * Arrays.sort, with the current storage checked and its display name shown as the summary.
 * Clicking a sub-item asks the manager to switch storage and rebuilds the list only if that
 * succeeds. The manager is looked up once at construction; if it is null, updateContent only runs
 * the base update.
 */
package com.htc.camera2.menu;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class StorageMenuItem extends MenuItem
{
	
	private final IStorageManager m_StorageManager;
	
	private final class SubMenuItem extends RadioButtonMenuItem
	{
		
		private final IStorage m_Storage;
		
		public SubMenuItem(HTCCamera cameraActivity, IStorage storage)
		{
			super(cameraActivity);
			this.m_Storage = storage;
		}
		
		@Override
		protected boolean onClicked()
		{
			// On failure the list is not rebuilt, so the check marks keep showing the previous
			// storage.
			boolean success = StorageMenuItem.this.m_StorageManager.setStorage(this.m_Storage, 0);
			if(success)
				StorageMenuItem.this.refreshItem();
			else
				LOG.W("StorageMenuItem", "StorageMenuItem - onClicked() cannot changed storage.");
			return false;
		}
		
	}
	
	
	StorageMenuItem(HTCCamera cameraActivity)
	{
		super(cameraActivity, R.string.storage, 0);
		this.m_StorageManager = cameraActivity.getComponentManager().getComponent(IStorageManager.class);
	}
	
	private void refreshItem()
	{
		this.updateContent();
	}
	
	@Override
	public void updateContent()
	{
		super.updateContent();
		
		if(null == this.m_StorageManager)
			return;
		
		List<IStorage> storageList = this.m_StorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
		// A null or empty list clears the summary to resource 0 and removes every sub-item.
		if(storageList == null || storageList.isEmpty())
		{
			this.setSummary(0);
			this.setItems((MenuItem[])null);
		}
		else
		{
			IStorage[] storageArray = new IStorage[storageList.size()];
			storageList.toArray(storageArray);
			// Sorts the entries by their natural ordering, which requires IStorage elements to be
			// Comparable or the sort throws ClassCastException.
			Arrays.sort(storageArray);
			
			HTCCamera cameraActivity = (HTCCamera)this.getContext();
			IStorage curStorage = this.m_StorageManager.getProperty(IStorageManager.PROPERTY_STORAGE);
			
			ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
			for(int i = 0 ; i < storageArray.length ; ++i)
			{
				SubMenuItem item = new SubMenuItem(cameraActivity, storageArray[i]);
				item.setTitle(storageArray[i].getProperty(IStorage.PROPERTY_DISPLAY_NAME));
				menuItems.add(item);
				// Matches the current storage by reference, so only the identical object is
				// checked.
				if(curStorage == storageArray[i])
					item.setChecked(true);
			}
			this.setItems(menuItems);
			
			// A null or INVALID current storage gives summary resource 0 even when sub-items
			// exist.
			if(curStorage != null && curStorage != IStorage.INVALID)
				this.setSummary(curStorage.getProperty(IStorage.PROPERTY_DISPLAY_NAME));
			else
				this.setSummary(0);
		}
	}
	
}
