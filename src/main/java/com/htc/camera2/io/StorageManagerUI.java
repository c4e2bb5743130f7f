/*
 * Keeps the camera's current storage on the UI side and saves its key in settings under
 * "pref_storage". It picks a storage when the first storage list arrives, when a storage is added
 * or removed, and when settings reset to defaults. Media mount, unmount and eject broadcasts and
 * the start of preview each send a refresh request (message 10002) to the bound StorageManager.
 * Changes to the storage list reach setReadOnlyProperty, which runs the one-time initial
 * selection. Every storage change goes through setStorageInternal, which can forward message 10001
 * to the manager, then writes settings and raises the property change; requests made before
 * binding are replayed in onTargetComponentBound.
 */
package com.htc.camera2.io;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.ProxyComponent;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.lib1.cc.widget.HtcAlertDialog;

import java.util.List;

final class StorageManagerUI extends ProxyComponent<IStorageManager> implements IStorageManager
{
	// Private members
	private final BroadcastReceiver m_IntentReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			// Every matching broadcast leads to the same refresh request; the intent's data is
			// only logged, never inspected.
			onIntentReceived(intent);
		}
	};
	/**
	 * Tracks registration so the receiver is registered and unregistered at most once each;
	 * Android throws when unregistering a receiver that is not registered.
	 */
	private boolean m_IsIntentReceiverReady;
	/**
	 * Becomes true once a storage list has produced the initial storage; after that, list updates
	 * no longer change the selection here and only add/remove events do.
	 */
	private boolean m_IsStorageInitialized;
	/**
	 * Starts as IStorage.INVALID rather than null, so identity checks against a removed storage
	 * never match before initialization.
	 */
	private IStorage m_Storage = IStorage.INVALID;
	/**
	 * Null until onTargetComponentBound casts the bound target; before that, most callers return
	 * INVALID or false, or set the deferred-refresh flag.
	 */
	private StorageManager m_StorageManager;
	// Whether storage changed before StorageManager is ready
	private boolean m_StorageChangedBeforeManagerReady;
	
	/**
	 * Initialize StorageManagerUI.
	 * @param cameraActivity Object of HTCCamera.
	 */
	StorageManagerUI(HTCCamera cameraActivity)
	{
		super("Storage Manager (UI)", cameraActivity, cameraActivity.getCameraThread(), IStorageManager.class);
		
		enablePropertyLogs(PROPERTY_STORAGE, 1);
	}
    
	@SuppressWarnings("unchecked")
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key) 
	{
		// get property "storage"
		if(key == PROPERTY_STORAGE)
		{
			// Answered from the local field, because onTargetPropertyBound and
			// onTargetPropertyChanged consume the target's storage property and keep this side's
			// value.
			return (TValue)m_Storage;
		}
		
		// get property "storage list"
		if(key == PROPERTY_STORAGE_LIST)
		{
			// The list is always read from the manager, so it is null before binding.
			return (TValue)(m_StorageManager == null ? null : m_StorageManager.getProperty(PROPERTY_STORAGE_LIST));
		}
		
		return super.getProperty(key);
	}
	
	
	// Get storage from settings
	private IStorage getStorageFromSettings(boolean syncFromDB)
	{
		if(m_StorageManager == null)
		{
			LOG.E(TAG, "getStorageFromSettings() - StorageManager is not ready");
			return IStorage.INVALID;
		}
		String settingStr;
		// A missing setting becomes StorageKey.INVALID, and findStorage returns null for that key;
		// callers must therefore treat both null and INVALID as "no saved choice".
		settingStr = getSettings().getString("pref_storage");
	    StorageKey key = (settingStr != null ? StorageKey.deserialize(settingStr) : StorageKey.INVALID);
		LOG.V(TAG, "getStorageFromSettings() :" + settingStr + "," + key);
		
		return StorageUtility.findStorage(m_StorageManager, key);
	}
	
	
	// Handle messages
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			// Set storage
			case 10001:
				// Passes false so that a change arriving from the manager is not sent back to it
				// as another 10001.
				setStorageInternal((IStorage)msg.obj, false);
				break;
			// Default
			default:
				super.handleMessage(msg);
		}
	}
	
	
	// Called when initializing.
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		HTCCamera cameraActivity = getCameraActivity();
		// While paused, no media broadcasts are received; the preview-start callback below still
		// requests a refresh once preview runs again.
		cameraActivity.addEventHandler(HTCCamera.EVENT_PAUSING, new EventHandler<EventArgs>()
        {
			@Override
            public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) 
			{
				unregisterIntentReceiver();
            }
        });
		cameraActivity.addEventHandler(HTCCamera.EVENT_RESUMING, new EventHandler<EventArgs>()
        {
			@Override
            public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				registerIntentReceiver();
            }
        });
		
        cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>() 
        {
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
				// Reacts only when preview becomes started; the stop transition is ignored.
				if(e.newValue)
				{
					// Force check storage state immediately
					getCameraActivity().getCameraThread().checkStorageState(true);
					refreshStorageList();
				}
			}
        });
		
        cameraActivity.isResettingToDefault.addChangedCallback(new PropertyChangedCallback<Boolean>() 
        {
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
				// Reset always goes to the default storage (internal key 0, else the first entry)
				// and ignores the saved setting.
				setStorageInternal(selectDefaultStorage(), true);
			}
        });
		
		// Also registers right away; the m_IsIntentReceiverReady guard stops a later
		// EVENT_RESUMING from registering a second time.
		registerIntentReceiver();
	}
	
	
	// Called when de-initializing.
	@Override
    protected void deinitializeOverride() 
	{
		unregisterIntentReceiver();
		super.deinitializeOverride();
    }
	
	
	// Refresh storage list and retrieve message from StorageManager
	private void refreshStorageList()
	{
		if(m_StorageManager != null)
		{
			// The manager answers with a storage-list update, which reaches setReadOnlyProperty.
			sendMessage(m_StorageManager, 10002);
		}
		else
		{
			// Replayed once by onTargetComponentBound, so a refresh requested before binding is
			// not lost.
			m_StorageChangedBeforeManagerReady = true;
		}
	}
	
	
	// Called when intent received.
    private void onIntentReceived(Intent intent)
    {
    	LOG.V(TAG, "onIntentReceived() - Action : ", intent.getAction());
    	refreshStorageList();
    }
    
    
    // Called when storage added.
    private void onStorageAdded(IStorage storage) 
    {
    	LOG.V(TAG, "onStorageAdded() - Storage : ", storage);
    	// Only an external storage addition can lead to a switch or a prompt; internal additions
    	// are just logged.
    	if(StorageUtility.getStorageType(storage) == StorageType.EXTERNAL)
    	{
    		switchStorage();
    	}
    }
    
    
    // Called when storage list changed
	private void onStorageListChanged(List<IStorage> storageList)
    {
    	// The initial selection runs only once; later lists are left to the add and remove
    	// handlers.
    	if(!m_IsStorageInitialized)
		{
    		
    		// check storage lock
    		if(getCameraActivity().isStorageSlotLocked())
    		{
    			// Returns without setting m_IsStorageInitialized, so the next list update tries
    			// again.
    			LOG.W(TAG, "onStorageListChanged() - Storage is locked, waiting for StorageManager to check storage");
	    		return;
    		}
	    	IStorage initialStorage = getStorageFromSettings(true);
			// Falls back when the saved key is missing or not in the list, e.g. a saved external
			// key after the card was taken out.
			if(initialStorage == null || initialStorage == IStorage.INVALID)
			{
				initialStorage = selectDefaultStorage(storageList);
			}
			LOG.W(TAG, "onStorageListChanged() - Initial storage is " + initialStorage);
			// Set before setStorageInternal, so this block is not run again even if that call
			// fails.
			m_IsStorageInitialized = true;
			setStorageInternal(initialStorage, true);
		}
    }
    

    
    // Called when storage removed.
    private void onStorageRemoved(IStorage storage)
    {
    	LOG.V(TAG, "onStorageRemoved() - Storage : ", storage);
    	
    	// Update has external storage to settings if needed
    	boolean hasExternalStorage = (StorageUtility.findStorage(m_StorageManager.getProperty(PROPERTY_STORAGE_LIST), StorageType.EXTERNAL) != null);
		getSettings().set("pref_has_external_storage", hasExternalStorage);
    	
    	// Select another storage if current storage removed
    	if(m_Storage == storage)
		{
			LOG.W(TAG, "onStorageRemoved() - Current storage has been removed");
			if(StorageUtility.getStorageType(storage) == StorageType.EXTERNAL)
			{
				getCameraThread().OnNotifyExternalStorageRemoved();
			}
			
			// Set to another storage
			setStorageInternal(selectDefaultStorage(), true);
			
			// When SD card removed during recording, Camera should quit
			switch(getCameraActivity().recordingState.getValue())
			{
				case Preparing:
				case Ready:
				case Reviewing:
					break;
				default:
					LOG.W(TAG, "onStorageRemoved() - Storage removed, Camera app finished on recording");
					getCameraActivity().finish(true);
					break;
			}
        }
    }
    
    @Override
	protected void onTargetComponentBound(IStorageManager target) 
    {
    	// call super
         super.onTargetComponentBound(target);
         
         // update manager
         m_StorageManager = (StorageManager)target;
         // Message 10000 gives this proxy to the newly bound manager before any deferred refresh
         // is sent.
         sendMessage(m_StorageManager, 10000, 0, 0, this);

         // set storage if need
         if(m_StorageChangedBeforeManagerReady)
         {
        	 // Cleared before sending, so the deferred refresh is replayed exactly once.
        	 m_StorageChangedBeforeManagerReady = false;
        	 sendMessage(m_StorageManager, 10002);
         }
    }
    
    
    // Called when an event of the binded component is received.
    @Override
    protected boolean onTargetEventReceived(EventKey<?> key, EventArgs e)
    {
    	if(key == EVENT_STORAGE_ADDED)
    	{
    		// Handled locally first; the event is then still passed to the base class.
    		onStorageAdded(((StorageEventArgs)e).storage);
    	}
    	else if(key == EVENT_STORAGE_REMOVED)
    	{
    		onStorageRemoved(((StorageEventArgs)e).storage);
    	}
    	return super.onTargetEventReceived(key, e);
    }
    
    
    // Called when binded to a StorageManager.
    @Override
    protected boolean onTargetPropertyBound(PropertyKey<?> key, Object value)
    {
    	// storage
    	if(key == PROPERTY_STORAGE)
    	{
    		// Returning true consumes the target's storage value, so the base class does not copy
    		// it over m_Storage.
    		return true;
    	}
    	return super.onTargetPropertyBound(key, value);
    }
    
    
    // Called when a property changes.
	@Override
    protected boolean onTargetPropertyChanged(PropertyKey<?> key, PropertyChangeEventArgs<?> e)
    {
    	if(key == PROPERTY_STORAGE)
    	{
    		// Also consumed, so the local m_Storage stays the only source for this property.
    		return true;
    	}
    	return super.onTargetPropertyChanged(key, e);
    }
    
    
    // Called when set value to a read-only property.
	@SuppressWarnings("unchecked")
	@Override
    protected <TValue> boolean setReadOnlyProperty(PropertyKey<TValue> key, TValue value)
    {
		// storage
		if (key == PROPERTY_STORAGE)
		{
			IStorage oldStorage = m_Storage;
            // Identity check: setting the same object returns false and sends no change
            // notification.
            if (oldStorage == value)
                return false;
            m_Storage = (IStorage)value;
            notifyPropertyChanged(PROPERTY_STORAGE, oldStorage, m_Storage);
            return true;
		}
        // storage list
        else if (key == PROPERTY_STORAGE_LIST)
        {
            // The base class stores the value first, then the list handler runs; the base result
            // is returned whatever the handler does.
            boolean result = super.setReadOnlyProperty(key, value);
            onStorageListChanged((List<IStorage>)value);
            return result;
        }
        // others
        else
            return super.setReadOnlyProperty(key, value);
    }
    
    
    // Register intent receiver
    private void registerIntentReceiver()
    {
    	// Skips when already registered or when the component is neither running nor initializing.
    	if(!m_IsIntentReceiverReady && isRunningOrInitializing())
		{
			IntentFilter filter = new IntentFilter(); 
	    	filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    	filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	    	filter.addAction(Intent.ACTION_MEDIA_EJECT);
	    	// Media broadcasts carry file: URIs, and a filter without a data scheme would not
	    	// match intents that carry data.
	    	filter.addDataScheme("file");
	    	getCameraActivity().registerReceiver(m_IntentReceiver, filter);
	    	m_IsIntentReceiverReady = true;
		}
    }
    
    
    // Select default storage.
    private IStorage selectDefaultStorage()
    {
    	return (m_StorageManager != null ? selectDefaultStorage(m_StorageManager.getProperty(PROPERTY_STORAGE_LIST)) : IStorage.INVALID);
    }
    /**
     * Select default storage.
     * @param storageList Current storage list.
     * @return Default storage.
     */
    private IStorage selectDefaultStorage(List<IStorage> storageList)
    {
    	LOG.V(TAG, "selectDefaultStorage() !!!");
    	if(storageList == null || storageList.isEmpty())
    	{
    		LOG.E(TAG, "selectDefaultStorage() - Empty storage list");
    		return IStorage.INVALID;
    	}
    	// Prefers the internal storage with index 0. For example, [EXTERNAL 1, INTERNAL 0] gives
    	// INTERNAL 0, and [EXTERNAL 1] alone gives EXTERNAL 1 as the first entry.
    	IStorage storage = StorageUtility.findStorage(storageList, new StorageKey(StorageType.INTERNAL, 0));
    	if(storage == null || storage == IStorage.INVALID)
    	{
    		storage = storageList.get(0);
    		LOG.W(TAG, "selectDefaultStorage() - Cannot find internal storage, use " + storage);
    	}
    	return storage;
    }
	@Override
	public boolean setStorage(IStorage storage, int flags)
	{
		// check thread
		threadAccessCheck();
		
		// check state
		if(!isRunningOrInitializing())
		{
			LOG.E(TAG, "setStorage() - Component is not running");
			return false;
		}
		// Checks run in a fixed order (thread, running state, argument, capture, recording,
		// binding, list), and the first failure returns false.
		if(storage == null)
		{
			LOG.E(TAG, "setStorage() - No storage");
			return false;
		}
		if(storage == IStorage.INVALID)
		{
			LOG.E(TAG, "setStorage() - Invalid storage");
			return false;
		}
		
		// check taking picture state
		switch(getCameraActivity().takingPictureState.getValue())
		{
			// Starting, TakingPicture, Processing and Reviewing reject the change; other capture
			// states fall through.
			case Starting:
			case TakingPicture:
			case Processing:
			case Reviewing:
        		LOG.E(TAG, "setStorage() - Taking picture state is " + getCameraActivity().takingPictureState);
				return false;
		}
		
		// check recording state
		switch(getCameraActivity().recordingState.getValue())
		{
			// Only Preparing and Ready are accepted, so any active or reviewing recording blocks
			// the change.
			case Preparing:
			case Ready:
				break;
			default:
        		LOG.E(TAG, "setStorage() - Recording state is " + getCameraActivity().recordingState);
				return false;
		}
		
		// check storage manager
		if(m_StorageManager == null)
		{
			LOG.E(TAG, "setStorage() - Binding to StorageManager is not ready");
			return false;
		}
		
		// check storage list
		List<IStorage> storageList = m_StorageManager.getProperty(PROPERTY_STORAGE_LIST);
		// The storage must be in the manager's current list; contains compares with equals.
		if(storageList == null || (!storageList.contains(storage)))
		{
			LOG.E(TAG, "setStorage() - Storage " + storage + " is not contained in storage list");
			return false;
		}
		
		// set storage
        LOG.W(TAG, "setStorage() - Change to " + storage);
        // Passes true so the manager is told about the change through message 10001.
        return setStorageInternal(storage, true);
	}
	
	
	private boolean setStorageInternal(IStorage storage, boolean syncToTarget)
	{
		LOG.W(TAG, "setStorageInternal() - Change to " + storage);
		//when OnPrelanchCreate, ignore the rest of process
		if(getCameraActivity().isLaunchedByCameraService())
		{
			LOG.V(TAG, "setStorageInternal() - ignore prelaunch case!");
			return false;
		}
		try {
			
				if(syncToTarget) {
					// Sent before the settings and property updates, so the manager learns of the
					// change first.
					sendMessage((StorageManager)getTargetComponent(), 10001, 0, 0, storage);
				}
				// Saves the storage's key; getStorageFromSettings deserializes this same value on
				// the next initial selection.
				getSettings().set("pref_storage", storage.getProperty(IStorage.PROPERTY_KEY));
				setReadOnlyProperty(PROPERTY_STORAGE, storage);
				return true;
			} 
			catch (SecurityException e) {
				// A SecurityException makes the call return false without rethrowing.
				return false;
			}  
	}
	
	
	// Switch storage.
	private void switchStorage()
    {
    	// check storage lock
		if(getCameraActivity().isStorageSlotLocked())
		{
			// While the storage slot is locked, no switch or prompt happens.
			return;
		}
		
		// check whether has available external and internal storage
		List<IStorage> storageList = m_StorageManager.getProperty(PROPERTY_STORAGE_LIST);
		boolean hasExternalStorage = (StorageUtility.findStorage(storageList, StorageType.EXTERNAL) != null);
		boolean hasInternalStorage = (StorageUtility.findStorage(storageList, StorageType.INTERNAL) != null);
		
		// switch to external storage directly if no available internal storage
		if(hasExternalStorage && (!hasInternalStorage))
		{
			// With only external storage present, the switch happens at once, without a dialog,
			// through setStorage and all of its checks.
			LOG.V(TAG, "switchStorage() - No internal storage, switch to external directly");
			IStorage externalStorage = StorageUtility.findStorage(getTargetComponent(), StorageType.EXTERNAL);
			if(externalStorage != null && externalStorage != IStorage.INVALID && (!setStorage(externalStorage, 0)))
			{
				LOG.E(TAG, "switchStorage() - Fail to switch storage directly");
			}
			return;
		}
    	
    	// check current storage
		if(m_Storage == null || m_Storage == IStorage.INVALID)
		{
			// With no valid current storage there is nothing to compare against, so no switch is
			// offered.
			LOG.E(TAG, "switchStorage() - Current storage is " + m_Storage);
			return;
		}
		if(m_StorageManager == null)
		{
			LOG.E(TAG, "switchStorage() - StorageManager is not ready");
			return;
		}
    	
		// ask whether to switch to external storage if current storage is internal
		if(StorageUtility.getStorageType(m_Storage) == StorageType.INTERNAL)
		{
			// check whether already has a external storage, postpone it to next onStorageAdded
			if(getSettings().getBoolean("pref_has_external_storage", false))
			{
				// The flag is already true, so a prompt was already possible; onStorageRemoved
				// recomputes it when a storage goes away.
				LOG.W(TAG, "switchStorage() - Already has a external storage");
				return;
			}
			
			// check preview state, postpone it to next onStorageAdded
			if(getCameraActivity().getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED)
			{
				// Without a started preview no dialog is shown; the next external addition tries
				// again.
				LOG.V(TAG, "switchStorage() - Preview is not started yet");
				return;
			}
	    	
	    	// check storage state
			getSettings().set("pref_has_external_storage", hasExternalStorage);
			
			// Fewer than two storages leaves nothing to switch between.
			if(storageList == null || storageList.size() <= 1)
			{
	        	LOG.V(TAG, "switchStorage() - No storage to switch");
				return;
			}
			if(!hasExternalStorage || !hasInternalStorage)
			{
				LOG.V(TAG, "switchStorage() - No internal or external storage to switch");
				return;
			}
			
			// check storage type
			final boolean toExternal = (StorageUtility.getStorageType(m_Storage) == StorageType.INTERNAL);
        	
        	// create dialog
            Dialog dialog = new HtcAlertDialog.Builder(getCameraActivity()).
            		setTitle(R.string.txt_query_switch_storage_title).
           			setMessage(toExternal ? R.string.txt_query_switch_to_external_storage : R.string.txt_query_switch_to_phone_storage).
            		setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            		{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// The target is looked up again at click time because the list may
							// have changed while the dialog was open; setStorage then checks it
							// again.
							IStorage newStorage = StorageUtility.findStorage(getTargetComponent(), toExternal ? StorageType.EXTERNAL : StorageType.INTERNAL);
		            		if(newStorage != null && newStorage != IStorage.INVALID)
		            		{
		            			if(!setStorage(newStorage, 0))
		            			{
		            				LOG.E(TAG, "switchStorage() - Fail to switch storage");
		            			}
		            		}
		            		else
		            		{
		            			LOG.W(TAG, "switchStorage() - No storage to switch after closing dialog");
		            		}
						}
            		}).
            		setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            		{
						// Declining keeps the current storage. pref_has_external_storage was
						// already set to true above, so later additions do not prompt until a
						// removal recomputes it.
						@Override
						public void onClick(DialogInterface dialog, int which) {}
            		}).
            		create();

        	// show dialog through IRotateDialogManager
        	IRotateDialogManager dlgManager = getComponent(IRotateDialogManager.class);
        	// Without a rotate-dialog manager the dialog is created but never shown.
        	if(dlgManager != null)
        	{
        		dlgManager.showDialog(dialog);
        	}
        	else
        	{
        		LOG.E(TAG, "switchStorage() - No IRotateDialogManager interface");
        	}
		}
    }
	
	
	// Unregister intent receiver
	private void unregisterIntentReceiver()
	{
		// Unregisters only if registered, so repeated pause events and deinitialization are
		// harmless.
		if(m_IsIntentReceiverReady)
		{
			getCameraActivity().unregisterReceiver(m_IntentReceiver);
			m_IsIntentReceiverReady = false;
		}
	}
}
