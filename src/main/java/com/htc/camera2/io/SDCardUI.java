/*
 * Tracks the external storage card that the camera writes to and warns the user when that card may
 * be too slow. Background tasks read the card's class level and serial and post them back as
 * messages, and handleMessage passes each one to a setter or a dialog method. A changed serial
 * resets the saved low-performance count, and notifySDCardPerformanceLow requests the
 * improve-performance dialog once that count reaches three. A separate 4K2K note is queued when
 * 4K2K video is selected, storage is not internal and the note has not been shown yet. Both
 * dialogs are held back through pending flags while recording, picture-taking or another dialog is
 * active, and they are queued again when those states change.
 */
package com.htc.camera2.io;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Message;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.ISharedBackgroundWorker;
import com.htc.camera2.IToastManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Resolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;
import com.htc.lib1.cc.widget.HtcAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SDCardUI extends ISDCardUI 
{

	// Constants
	private final static int MSG_SHOW_4K_VIDEO_PERFORMANCENOTE_DIALOG = 10005;
	/**
	 * Message codes dispatched in handleMessage; the two show codes are removed by
	 * restFlagMsgState and the show methods so a request is not delivered twice.
	 */
	private final static int MSG_SET_CLASS_LEVEL = 10001;
	private final static int MSG_SET_SERIAL = 10002;
	private final static int MSG_SHOW_HIGHER_CLASS_LEVEL_TOAST = 10003;
	private final static int MSG_SHOW_SD_PERFORMANCE_LOW_DLG = 10004;
	

	// Private fields
	private int m_ClassLevel;
	private String m_Serial;
	/**
	 * Number of low-performance reports for the current card, saved to pref_performance_low_count
	 * on every change and reset to 0 when the serial changes or external storage is mounted or
	 * removed.
	 */
	private int m_PerformanceLowCount;
	/**
	 * Handles of queued background reads, kept so that a new check can cancel the earlier read
	 * before it enqueues another.
	 */
	private Handle m_ClassLevelBackgroundWorkerHandle;
	private Handle m_SerialBackgroundWorkerHandle;
	/**
	 * Set only for the 4K2K note, so that close4k2kVideoDialog can hide it; null means no note is
	 * shown.
	 */
	private Handle m_DialogHandle;
	/**
	 * -1 means not yet loaded from settings; check4k2kVideo loads it on first use, and any value
	 * above 0 stops the note from being queued again.
	 */
	private int m_4KDialogShowCount = -1;
	/**
	 * Pending flags are set when a show request is deferred; stateChangedCallback queues the
	 * request again and clears the flag.
	 */
	private boolean m_PenddingShowDialog;
	private boolean m_PenddingShow4k2kDialog;
	/**
	 * Listeners passed to notifySDCardPerformanceLow; finishImprovementDialog calls each one with
	 * a null dialog and then empties the list.
	 */
	private List<OnDismissListener> m_PendingDismissListners = new ArrayList<OnDismissListener>();
	private ISharedBackgroundWorker m_SharedBackgroundWorker;
	private IStorageManager m_StorageManager;
	private long m_LastTimeShowDialog;
	/**
	 * True while either dialog from this class is on screen; both show methods return early while
	 * it is set.
	 */
	private boolean m_HasDialog;
	
	// Private methods
	private void check4k2kVideo()
	{
		// The note is queued only if the video resolution is 4K2K, the selected storage is not
		// internal and the show count is 0; every other case closes any note that is shown or
		// queued.
		LOG.V(TAG, "check4k2kVideo()");
		
		// Loading from -1 always differs from the loaded value, so the setter also writes that
		// value back to settings.
		if(m_4KDialogShowCount < 0)
			set4KDialogShowCount(getSettings().getInt("pref_4k_dialog_show_count", 0));
		
		ICaptureResolutionManager captureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
		if (captureResolutionManager != null && !captureResolutionManager.videoResolution.isNull() && captureResolutionManager.videoResolution.getValue().is4K2KVideo()) 
		{
			HTCCamera activity = getCameraActivity();
			IStorage selectedStorage = activity.getProperty(HTCCamera.PROPERTY_STORAGE);
			if (StorageUtility.getStorageType(selectedStorage) == StorageType.INTERNAL || m_4KDialogShowCount > 0) 
			{
				close4k2kVideoDialog();
			} 
			else 
			{
				sendMessage(this, MSG_SHOW_4K_VIDEO_PERFORMANCENOTE_DIALOG, 1000, true);
			}
		} 
		else 
		{
			close4k2kVideoDialog();
		}
	}

	private void close4k2kVideoDialog()
	{
		// Clearing the pending flag and the queued message first means that a deferred or delayed
		// note cannot reappear after it is closed.
		LOG.V(TAG, "close4k2kVideoDialog() - close 4k2kVideo dialog");
		m_PenddingShow4k2kDialog = false;
		removeMessages(MSG_SHOW_4K_VIDEO_PERFORMANCENOTE_DIALOG);
		if (m_DialogHandle != null) 
		{
			IRotateDialogManager dialogManager = getUIComponent(IRotateDialogManager.class);
			if (dialogManager != null) 
			{
				dialogManager.hideDialog(m_DialogHandle);
			}
			// Cleared so that repeated calls only reset the pending state and do not hide an old
			// handle again.
			m_DialogHandle = null;
		}
	}

	private void checkQuality() 
	{
		// Cancels any earlier class-level read so that only the latest result gets applied.
		if (m_ClassLevelBackgroundWorkerHandle != null) 
		{
			m_SharedBackgroundWorker.cancelTask(m_ClassLevelBackgroundWorkerHandle);
			m_ClassLevelBackgroundWorkerHandle = null;
		}
		HTCCamera activity = getCameraActivity();
		IStorage selectStorageID = activity.getProperty(HTCCamera.PROPERTY_STORAGE);
		StorageType storageType = StorageUtility.getStorageType(selectStorageID);
		// Internal storage needs no read, so the level is set to 0 at once.
		if (storageType == StorageType.INTERNAL) // There is no need to check the quality of class
		{
			LOG.V(TAG, "checkQuality() - Storage is internal, set class level to 0");
			setClassLevel(0);
		} 
		else 
		{
			LOG.V(TAG, "checkQuality() - Check from worker thread");
			// If the worker cannot be found, the level is left as it is and the next check tries
			// the lookup again.
			if (linkToBackgroundWorker())
				m_ClassLevelBackgroundWorkerHandle = m_SharedBackgroundWorker.enqueueTask(m_ReadClassLevelRunnable);
			else 
				LOG.W(TAG, "checkQuality() - Cannot link to background worker");
		}
	}

	private void checkSerial() 
	{
		// Without the storage manager no external storage can be found, so the saved serial is
		// left untouched.
		if (m_StorageManager == null)
			return;
		if (m_SerialBackgroundWorkerHandle != null) 
		{
			m_SharedBackgroundWorker.cancelTask(m_SerialBackgroundWorkerHandle);
			m_SerialBackgroundWorkerHandle = null;
		}
		// No external storage: setSerial(null) removes any saved serial, and if one was saved, it
		// resets the low-performance count.
		IStorage storage = StorageUtility.findStorage(m_StorageManager, StorageType.EXTERNAL);
		if (storage == null)
		{
			LOG.V(TAG, "checkSerial() - SD card is not support, skip");
			setSerial(null);
		} 
		else 
		{
			LOG.V(TAG, "checkSerial() - Check from worker thread");
			if (linkToBackgroundWorker())
				m_SerialBackgroundWorkerHandle = m_SharedBackgroundWorker.enqueueTask(m_ReadSerialRunnable);
			else 
				LOG.W(TAG, "checkSerial() - Cannot link to background worker");
		}
	}
	
	private void finishImprovementDialog()
	{
		// Listeners receive a null dialog; clearing afterwards means each waiting caller is
		// notified only once.
		for(OnDismissListener listener : m_PendingDismissListners)
			listener.onDismiss(null);
		m_PendingDismissListners.clear();
	}

	@Override
	protected void handleMessage(Message msg) 
	{
		// Receives results posted by the background runnables and the queued show requests;
		// unknown codes are ignored.
		switch (msg.what) 
		{
			case MSG_SET_CLASS_LEVEL:
				setClassLevel(msg.arg1);
				break;
			case MSG_SHOW_HIGHER_CLASS_LEVEL_TOAST:
				showHigherClassLevelToast();
				break;
			case MSG_SET_SERIAL:
				setSerial((String) msg.obj);
				break;
			case MSG_SHOW_SD_PERFORMANCE_LOW_DLG:
				showImprovePerformanceDialog();
				break;
			case MSG_SHOW_4K_VIDEO_PERFORMANCENOTE_DIALOG:
				show4k2kVideoDialog();
				break;
		}
	}

	@Override
	protected void initializeOverride() 
	{
		// The storage manager and the saved count are loaded before checkSerial runs, because
		// setSerial can reset the count synchronously when there is no card.
		super.initializeOverride();

		// Initial
		HTCCamera activity = getCameraActivity();
		m_StorageManager = this.getComponent(IStorageManager.class);
		m_PerformanceLowCount = getSettings().getInt("pref_performance_low_count", 0);

		// Check storage setting
		checkQuality();

		// Check serial
		checkSerial();

		// Enable listener
		EventHandler<EventArgs> handler = new EventHandler<EventArgs>() 
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) 
			{
				checkQuality();
			}
		};
		// Checks the class level again each time the activity receives a new intent.
		activity.addEventHandler(HTCCamera.EVENT_NEW_INTENT, handler);

		if (m_StorageManager != null) 
		{
			// A storage switch rechecks the class level and whether the 4K2K note applies to the
			// new storage.
			m_StorageManager.addPropertyChangedCallback(IStorageManager.PROPERTY_STORAGE, new PropertyChangedCallback<IStorage>() 
			{
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<IStorage> key, PropertyChangeEventArgs<IStorage> e) 
				{
					checkQuality();
					check4k2kVideo();
				}
			});
			
			// On mount or removal of external storage, the per-card state is reset: class level
			// and low count go to 0, deferred and queued dialogs are dropped, and waiting
			// listeners are released; a mount also reads the new card's serial. Any storage event
			// closes the 4K2K note.
			EventHandler<StorageEventArgs> storageMountListener = new EventHandler<StorageEventArgs>() 
			{
				@Override
				public void onEventReceived(Object sender, EventKey<StorageEventArgs> key, StorageEventArgs e) 
				{
					if(StorageUtility.getStorageType(e.storage) == StorageType.EXTERNAL)
					{
						if(key == IStorageManager.EVENT_STORAGE_ADDED)
						{
							LOG.V(TAG, "Mount external storage");
							checkSerial();
						}
						else
						{
							LOG.V(TAG, "Unmount external storage");
						}
						setClassLevel(0);
						setPerformanceLowCount(0);
						restFlagMsgState();
						finishImprovementDialog();
					}
					close4k2kVideoDialog();
				}
			};
			m_StorageManager.addEventHandler(IStorageManager.EVENT_STORAGE_ADDED, storageMountListener);
			m_StorageManager.addEventHandler(IStorageManager.EVENT_STORAGE_REMOVED, storageMountListener);
		}
		
		// Check previous pendding dialog
		com.htc.camera2.property.PropertyChangedCallback<Object> stateChangedCallback = new com.htc.camera2.property.PropertyChangedCallback<Object>() 
		{
			@Override
			public void onPropertyChanged(Property<Object> property, PropertyChangedEventArgs<Object> e) 
			{
				if(m_PenddingShowDialog)
				{
					sendMessage(SDCardUI.this, MSG_SHOW_SD_PERFORMANCE_LOW_DLG, 1000, true);
					m_PenddingShowDialog = false;
				}
				if(m_PenddingShow4k2kDialog)
				{
					sendMessage(SDCardUI.this, MSG_SHOW_4K_VIDEO_PERFORMANCENOTE_DIALOG, 1000, true);
					m_PenddingShow4k2kDialog = false;
				}					
			}
		};
		activity.recordingState.addChangedCallback(stateChangedCallback);
		activity.takingPictureState.addChangedCallback(stateChangedCallback);
		activity.hasDialog.addChangedCallback(stateChangedCallback);
		
		//Modify 4k2k show count at setting
		activity.isResettingToDefault.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Boolean>() 
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) 
			{
				if(e.newValue)	//isResetToDefault == true
				{
					set4KDialogShowCount(0);
				}
			}
			
		});
		
		// On pause, queued and deferred dialogs are dropped and waiting listeners are released, so
		// no caller waits on a dialog that will not appear.
		legacyTriggers.add(new Trigger(getCameraActivity().isActivityPaused, Boolean.TRUE) 
		{
			@Override
			protected void onEnter() 
			{
				restFlagMsgState();
				finishImprovementDialog();
			}
		});
		
		com.htc.camera2.property.PropertyChangedCallback<Resolution> resolutionChangedCallback = new com.htc.camera2.property.PropertyChangedCallback<Resolution>()
		{
			@Override
			public void onPropertyChanged(Property<Resolution> p, PropertyChangedEventArgs<Resolution> e)
			{
				LOG.V(TAG, "resolutionChangedCallback :" + e.newValue);
		        check4k2kVideo();
			}
		};
		// Registers the resolution callback from the camera thread, where
		// ICaptureResolutionManager is looked up; without that manager the 4K2K note is only
		// rechecked on storage changes.
		this.getCameraThread().invokeAsync(new Runnable()
		{
			@Override
			public void run()
			{
				ICaptureResolutionManager captureResolutionManager = getCameraThreadComponent(ICaptureResolutionManager.class);
				if (captureResolutionManager != null)
				{
					LOG.V(TAG, "addChangedCallback resolutionChangedCallback");
					captureResolutionManager.videoResolution.addChangedCallback(resolutionChangedCallback);
				} 
				else 
				{
					LOG.W(TAG, "No ICaptureResolutionManager interface");
				}
			}
		});
	}
	
	private boolean linkToBackgroundWorker()
	{
		// Caches the worker after the first successful lookup; returns false while it cannot be
		// found, so that later checks retry.
		return (m_SharedBackgroundWorker != null) || ((m_SharedBackgroundWorker = this.getUIComponent(ISharedBackgroundWorker.class)) != null);
	}
	
	@Override
	public boolean notifySDCardPerformanceLow(OnDismissListener dismissListener)
	{
		// Must be called on the owning thread. Returns true only when the dialog is requested.
		// Example with the count at 0: the first call stores 1 and returns false, the second
		// stores 2, and the third computes 3 and returns true. Every later call also returns true,
		// because the count is not raised past 2 in storage. With internal storage the result is
		// always false and the listener is not kept.
		this.threadAccessCheck();
		boolean result = false;
		HTCCamera cameraActivity = getCameraActivity();
		IStorage selectedStorage = cameraActivity.getProperty(HTCCamera.PROPERTY_STORAGE);
		if (StorageUtility.getStorageType(selectedStorage) == StorageType.INTERNAL) 
		{
			LOG.W(TAG, "notifySDCardPerformanceLow() - Storage is internal, skip");
		} 
		else 
		{
			int newPerformanceCount = m_PerformanceLowCount + 1;
			if(newPerformanceCount < 3) 
			{
				LOG.V(TAG, "notifySDCardPerformanceLow() - Current count: ", m_PerformanceLowCount, ", skip");
				setPerformanceLowCount(newPerformanceCount);
			} 
			else 
			{
				LOG.V(TAG, "notifySDCardPerformanceLow()");
				result = true;
				// Listeners are kept only when the dialog is requested; on a false result the
				// caller is not called back.
				if(dismissListener != null)
					m_PendingDismissListners.add(dismissListener);
				// A deferred dialog will be queued by stateChangedCallback, so no second message
				// is sent.
				if(!m_PenddingShowDialog)
					sendMessage(this, MSG_SHOW_SD_PERFORMANCE_LOW_DLG, 1000, true);
			}
		}
		return result;
	}

	private void restFlagMsgState()
	{
		// Forgets both deferred dialogs and removes any queued show messages.
		m_PenddingShowDialog = false;
		m_PenddingShow4k2kDialog = false;
		removeMessages(MSG_SHOW_SD_PERFORMANCE_LOW_DLG);
		removeMessages(MSG_SHOW_4K_VIDEO_PERFORMANCENOTE_DIALOG);
	}

	private void set4KDialogShowCount(int count)
	{
		// Settings are written only when the value actually changes.
		if(m_4KDialogShowCount != count)
		{
			LOG.V(TAG, "set4KDialogShowCount() - Count: ", count);
			m_4KDialogShowCount = count;
			getSettings().set("pref_4k_dialog_show_count", m_4KDialogShowCount);
		}
	}
	
	private void setClassLevel(int classLevel) 
	{
		// Internal storage forces 0 whatever value is passed; with external storage, negative
		// values are also stored as 0.
		HTCCamera activity = getCameraActivity();
		IStorage selectStorageID = activity.getProperty(HTCCamera.PROPERTY_STORAGE);
		StorageType storageType = StorageUtility.getStorageType(selectStorageID);
		if (storageType == StorageType.INTERNAL) 
		{
			LOG.V(TAG, "setClassLevel() - Storage is internal, set class value to 0");
			m_ClassLevel = 0;
			return;
		}
		if (classLevel <= 0)
			m_ClassLevel = 0;
		else 
			m_ClassLevel = classLevel;
		LOG.V(TAG, "setClassLevel() - Class: ", m_ClassLevel);
	}

	private void setSerial(String serial) 
	{
		// Compares against the serial saved in settings rather than m_Serial. null against
		// non-null counts as a change, and two nulls count as no change.
		String prevSerial = getSettings().getString("pref_sdcard_serial");
		LOG.V(TAG, "setSerial() - Set serial: ", serial);
		m_Serial = serial;
		boolean isChanged = false;
		if ((prevSerial == null && m_Serial != null) || 
			(prevSerial != null && m_Serial == null) || 
			(prevSerial != null && m_Serial != null && !prevSerial.equals(m_Serial))) 
		{
			isChanged = true;
		}
		if (isChanged) {
			if (m_Serial != null)
				getSettings().set("pref_sdcard_serial", m_Serial);
			else
				getSettings().remove("pref_sdcard_serial");
			// reset flag since we save per SD card
			LOG.V(TAG, "setSerial() - SD card changed, reset performance flag");
			setPerformanceLowCount(0);
		}
	}

	private void setPerformanceLowCount(int count) 
	{
		// Saved on every call, even when the value is the same.
		LOG.V(TAG, "setPerformanceLowCount() - Count: ", count);
		m_PerformanceLowCount = count;
		getSettings().set("pref_performance_low_count", m_PerformanceLowCount);
	}

	private void showHigherClassLevelToast() 
	{
		// The toast is skipped entirely while the activity is paused, not deferred.
		if (!getCameraActivity().isActivityPaused.getValue()) 
		{
			IToastManager toastManager = this.getUIComponent(IToastManager.class);
			if (toastManager != null) 
			{
				LOG.V(TAG, "showHigherClassLevelToast() - Show toast");
				toastManager.showToast(R.string.insert_highclass_sdcard);
			} 
			else 
			{
				LOG.W(TAG, "showHigherClassLevelToast() - No IToastManager interface");
			}
		}
	}
	
	private void show4k2kVideoDialog()
	{
		// Guards, in order: already showing returns; paused drops the request; another dialog, an
		// active recording, or a picture in progress sets the pending flag so that
		// stateChangedCallback queues it again.
		HTCCamera activity = getCameraActivity();
		getSettings();
		final HtcAlertDialog alertDialog;
		if (m_HasDialog) 
		{
			LOG.W(TAG, "show4k2kVideoDialog() - Already show dialog");
			return;
		} 
		else if (activity.isActivityPaused.getValue()) 
		{
			LOG.W(TAG, "show4k2kVideoDialog() - Activity is paused, skip");
			return;
		} 
		else if (activity.hasDialog.getValue()) 
		{
			LOG.W(TAG, "show4k2kVideoDialog() - Show dialog after previous dialog closed");
			m_PenddingShow4k2kDialog = true;
			return;
		} 
		else 
		{
			switch (activity.recordingState.getValue()) 
			{
				case Started:
				case Starting:
				case Paused:
				case Pausing:
				case Resuming:
				{
					LOG.W(TAG, "show4k2kVideoDialog() - Show dialog after recording");
					m_PenddingShow4k2kDialog = true;
					return;
				}
	
				default:
					break;
			}
		}
		if (activity.takingPictureState.equals(TakingPictureState.Starting) || activity.takingPictureState.equals(TakingPictureState.TakingPicture)) 
		{
			LOG.W(TAG, "show4k2kVideoDialog() - Show dialog after taking picture");
			m_PenddingShow4k2kDialog = true;
			return;
		}
		HtcAlertDialog.Builder dialogbuilder = new HtcAlertDialog.Builder(activity);
		dialogbuilder.setTitle(R.string.txt_title_recording_4k2k_video);
		dialogbuilder.setMessage(R.string.txt_improve_switch_from_external_to_phone_storage_for_4k2k_video);
		dialogbuilder.setNegativeButton(R.string.txt_improve_use_external_storage, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		dialogbuilder.setPositiveButton(R.string.txt_improve_switch_to_phone_storage, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Switches to internal storage only if the manager can find one; in either case
				// the dialog is dismissed.
				IStorage storage = StorageUtility.findStorage(m_StorageManager, StorageType.INTERNAL);
				if (storage != null)
					m_StorageManager.setStorage(storage, 0);
				dialog.dismiss();
			}
		});
		alertDialog = dialogbuilder.create();
		IRotateDialogManager m_DialogManager = activity.getComponentManager().getComponent(IRotateDialogManager.class);
		if (m_DialogManager != null) 
		{
			LOG.V(TAG, "show4k2kVideoDialog() -  Show");
			DialogInterface.OnDismissListener encapsulatedlistener = new OnDismissListener() 
			{
				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					LOG.V(TAG, "show4k2kVideoDialog() -  Hide");
					m_HasDialog = false;
				}
			};
			// Raising the count makes later check4k2kVideo calls close the note instead of queuing
			// it; the returned handle lets close4k2kVideoDialog hide it.
			m_HasDialog = true;
			m_PenddingShow4k2kDialog = false;
			set4KDialogShowCount(m_4KDialogShowCount+1);
			removeMessages(MSG_SHOW_4K_VIDEO_PERFORMANCENOTE_DIALOG);
			m_LastTimeShowDialog = System.nanoTime();
			m_DialogHandle = m_DialogManager.showDialog(alertDialog, encapsulatedlistener, false);
		} 
		else 
		{
			LOG.W(TAG, "show4k2kVideoDialog() -  Cannot find IRotateDialogManager interface");
		}
	}

	private void showImprovePerformanceDialog() 
	{
		// The same guards as show4k2kVideoDialog, except that the paused, too-close and
		// missing-manager paths release waiting listeners at once, while deferred paths keep them
		// until the dialog is shown or dropped.
		HTCCamera activity = getCameraActivity();
		getSettings();
		final HtcAlertDialog alertDialog;
		if (m_HasDialog) 
		{
			LOG.W(TAG, "showImprovePerformanceDialog() - Already show dialog");
			return;
		} 
		else if (activity.isActivityPaused.getValue()) 
		{
			LOG.W(TAG, "showImprovePerformanceDialog() - Activity is paused, skip");
			finishImprovementDialog();
			return;
		}
		else if (System.nanoTime() - m_LastTimeShowDialog < 0)
		{
			LOG.W(TAG, "showImprovePerformanceDialog() - Too close, skip");
			finishImprovementDialog();
			return;
		}
		else if (activity.hasDialog.getValue()) 
		{
			LOG.W(TAG, "showImprovePerformanceDialog() - Show dialog after previous dialog closed");
			m_PenddingShowDialog = true;
			return;
		}
		else 
		{
			switch (activity.recordingState.getValue()) 
			{
				case Started:
				case Starting:
				case Paused:
				case Pausing:
				case Resuming:
				{
					LOG.W(TAG, "showImprovePerformanceDialog() - Show dialog after recording");
					m_PenddingShowDialog = true;
					return;
				}
	
				default:
					break;
			}
		}
		if(activity.takingPictureState.equals(TakingPictureState.Starting) || activity.takingPictureState.equals(TakingPictureState.TakingPicture))
		{
			LOG.W(TAG, "showImprovePerformanceDialog() - Show dialog after taking picture");
			m_PenddingShowDialog = true;
			return;
		}
		HtcAlertDialog.Builder dialogbuilder = new HtcAlertDialog.Builder(activity);
		dialogbuilder.setTitle(R.string.txt_title_improve_performance);
		dialogbuilder.setMessage(R.string.txt_improve_switch_to_phone_storage_or_use_higher_sdcard);
		dialogbuilder.setNegativeButton(R.string.txt_improve_use_external_storage, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		dialogbuilder.setPositiveButton(R.string.txt_improve_switch_to_phone_storage, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				IStorage storage = StorageUtility.findStorage(m_StorageManager, StorageType.INTERNAL);
				if (storage != null)
					m_StorageManager.setStorage(storage, 0);
				dialog.dismiss();
			}
		});
		alertDialog = dialogbuilder.create();
		IRotateDialogManager m_DialogManager = activity.getComponentManager().getComponent(IRotateDialogManager.class);
		if (m_DialogManager != null) 
		{
			LOG.V(TAG, "showImprovePerformanceDialog() -  Show");
			DialogInterface.OnDismissListener encapsulatedlistener = new OnDismissListener() 
			{
				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					LOG.V(TAG, "showImprovePerformanceDialog() -  Hide");
					// Dismissal notifies every listener collected while the dialog was pending or
					// shown, then allows another dialog.
					finishImprovementDialog();
					m_HasDialog = false;
				}
			};
			m_HasDialog = true;
			m_PenddingShowDialog = false;
			removeMessages(MSG_SHOW_SD_PERFORMANCE_LOW_DLG);
			m_LastTimeShowDialog = System.nanoTime();
			// The handle is not stored, so close4k2kVideoDialog never hides this dialog.
			m_DialogManager.showDialog(alertDialog, encapsulatedlistener, false);
		} 
		else 
		{
			LOG.W(TAG, "showImprovePerformanceDialog() -  Cannot find IRotateDialogManager interface");
			finishImprovementDialog();
		}
	}

	
	// Private fields
	private final Runnable m_ReadClassLevelRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			LOG.V(TAG, "Read SD card class level - Start");
			// Runs on the shared background worker; it removes any undelivered class-level message
			// and then posts a level of 0 for handleMessage to apply.
			removeMessages(MSG_SET_CLASS_LEVEL);
			int classLevel = 0;
			sendMessage(SDCardUI.this, MSG_SET_CLASS_LEVEL, classLevel, 0, null);
			LOG.V(TAG, "Read SD card class level - End");
		}
	};
	private final Runnable m_ReadSerialRunnable = new Runnable() 
	{
		@Override
		public void run()
		{
			LOG.V(TAG, "Read SD card serial - Start");
			// An older undelivered serial message is removed first, so only the latest serial read
			// reaches setSerial.
			removeMessages(MSG_SET_SERIAL);
			sendMessage(SDCardUI.this, MSG_SET_SERIAL, 0, 0, StorageSlot.STORAGE_CARD.getSerial());
			LOG.V(TAG, "Read SD card serial - End");
		}
	};

	// Constructor
	public SDCardUI(HTCCamera activity) 
	{
		// Passes the activity and its camera thread to the base component.
		super("SD Card UI", true, activity, activity.getCameraThread(), false);
	}
}
