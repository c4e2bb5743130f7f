/*
 * Plays short camera sounds from two SoundPools, manages the audio focus taken for them and
 * forwards volume-key and volume-panel requests, notification muting and audio-resource queries to
 * the system audio and notification services. loadSoundToMemory registers a SoundHandle in the
 * shutter or non-shutter list and starts an asynchronous load. playInMemorySound queues
 * StreamHandles until the pool's load callback marks the sound loaded, then plays them directly or
 * through a worker-thread message. resetSoundPool, first posted when the worker thread starts and
 * again when the forced-shutter flag changes, rebuilds both pools and reloads every registered
 * sound. The shared handle lists, pools and map are guarded by the instance lock, and the focus
 * counter by its own lock.
 */
package com.htc.camera2.component;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Message;
import android.view.KeyEvent;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.RecordingState;
import com.htc.camera2.UIState;
import com.htc.camera2.Util;
import com.htc.camera2.VolumeKeyType;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.trigger.Trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Runs as a multithreaded-access service component, so its public methods can be reached from the
 * main, dependency and worker threads.
 */
final class AudioManager
	extends ServiceCameraComponent
	implements IAudioManager
{

	// Private Class
	private static class SoundHandle extends Handle
	{
		/**
		 * SoundPool sample ID from the latest load call. resetSoundPool reassigns it, and it stays
		 * -1 if the pools did not exist when the sound was registered.
		 */
		public int soundId;
		/**
		 * Set by the load-complete listener under the instance lock and cleared by resetSoundPool
		 * before reloading.
		 */
		public boolean isLoaded;
		/**
		 * Chooses the pool: true means m_SoundPool, false means m_MusicSoundPool.
		 */
		public boolean isShutter;
		/**
		 * Kept so resetSoundPool can load the same resource into a freshly created pool.
		 */
		public final int resourceId;
		/**
		 * Streams requested before the load finished. The load listener plays them once the load
		 * succeeds, and stopInMemorySound drops them.
		 */
		public final ArrayList<StreamHandle> pendingStreams = new ArrayList<StreamHandle>();

		public SoundHandle(String name, int resourceId, int soundId, boolean isShutter)
		{
			super(name);
			this.resourceId = resourceId;
			this.soundId = soundId;
			this.isShutter = isShutter;
		}
	}


	// Private Class
	private static class StreamHandle extends Handle
	{
		/**
		 * Passed to SoundPool.play as the loop argument. A value of 0 also permits the
		 * asynchronous Bluetooth play path.
		 */
		public final int loopCount;
		/**
		 * When true, playback is wrapped in a requestAudioFocus/abandonAudioFocus pair.
		 */
		public final boolean audioFocus;
		public final SoundHandle sound;
		/**
		 * Stays 0 until SoundPool.play returns a nonzero stream ID, and stopInMemorySound uses it
		 * to pause and stop the stream.
		 */
		public int streamId;

		public StreamHandle(String name, SoundHandle sound, int loopCount, boolean audioFocus)
		{
			super(name);
			this.sound = sound;
			this.loopCount = loopCount;
			this.audioFocus = audioFocus;
		}
	}


	// Private constants
	private static final String TAG = "AudioManager(Camera)";
	/**
	 * Sent with sendMessage and handled in handleMessage; the other message codes go through
	 * handleAsyncMessage.
	 */
	private static final int MSG_ABANDON_AUDIO_FOCUS = 10001;
	private static final int MSG_PLAY_IN_MEMORY_SOUND = 10011;
	private static final int MSG_RELEASE_SOUND_POOL = 10012;
	private static final int MSG_SET_VOLUME_PANEL_ORIENTATION = 10013;
	private static final int MSG_SET_NOTIFICATION_STREAM_MUTE = 10014;

	// Private static fields
	private static volatile boolean m_IsAlarmVolumeAdjusted;
	/**
	 * These static flags and the saved ring volume are shared across instances, and
	 * restoreAudioStreamVolume resets them while holding the class lock.
	 */
	private static volatile boolean m_IsRingVolumeAdjusted;
	/**
	 * -1 means no saved ring volume, so restoreAudioStreamVolume skips setStreamVolume.
	 */
	private static volatile int m_OriginalVolumeRing = -1; ///< Original ring volume
	private static final android.media.AudioManager.OnAudioFocusChangeListener m_AudioFocusChangeListener = null;
	/**
	 * Stream type used for the shutter pool when shutter sound is forced. The constructor reads it
	 * by reflection from the system AudioManager.
	 */
	private static int STREAM_SYSTEM_ENFORCED;
	// Private fields
	private final Object m_AudioFocusLock = new Object();
	/**
	 * Number of successful requestAudioFocus calls not yet matched by an abandon.
	 * deinitializeOverride drains it to zero.
	 */
	private volatile int m_AudioFocusCount;
	/**
	 * Set to false during deinitialization so that no new request can raise the counter while it
	 * is being drained.
	 */
	private volatile boolean m_CanRequestAudioFocus = true;
	private HTCCamera mCameraActivity;
	/**
	 * Read again on SIM operator changes, and a changed value triggers resetSoundPool to rebuild
	 * the shutter pool on a different stream.
	 */
	private boolean m_ForceShutterSound = FeatureConfig.forceSutterSound();
	private int m_OriginalRingMode = -1; ///< Original ringer mode
	private SoundPool m_SoundPool;
	private SoundPool m_MusicSoundPool;
	/**
	 * Each list holds every handle registered for one pool, so a rebuilt pool can reload all of
	 * them.
	 */
	private final ArrayList<SoundHandle> m_SoundHandles = new ArrayList<SoundHandle>();
	private final ArrayList<SoundHandle> m_MusicSoundHandles = new ArrayList<SoundHandle>();
	/**
	 * Maps each live pool to its handle list so the shared load listener can find the handle for
	 * whichever pool reported completion.
	 */
	private HashMap<SoundPool, ArrayList<SoundHandle>> m_SoundPoolMap = new HashMap<SoundPool, ArrayList<SoundHandle>>();
	private final android.media.AudioManager m_SysAudioManager;
    /**
     * Interruption filter saved before muting notifications. -1 means nothing is saved and nothing
     * needs restoring.
     */
    private int mbackUpInteeruptionFilter = -1;

    /**
     * System.nanoTime() at the latest playback attempt. It stays 0 until the first play, which
     * makes any mute request apply immediately.
     */
    private long  mStartTime = 0;
    /**
     * 200 × 10^6 ns, which is 200 ms, the window after a play start during which a notification
     * mute is postponed.
     */
    private final long  DELAY_TIME = (long)(200 * Math.pow(10, 6));

    /**
     * Process names that checkOwnAudioResourceProcess reports as high priority instead of
     * Can_Kill.
     */
    final String[] highPriorityProcessList = {"com.kineto.smartwifi"};

	// Private callbacks / event handlers
	private final PropertyChangedCallback<String> m_SimOperatorChangedCallback = new PropertyChangedCallback<String>()
	{
		@Override
		public void onPropertyChanged(Object sender, PropertyKey<String> key, PropertyChangeEventArgs<String> e)
		{
			// The change is handled directly on the dependency thread and posted there from any
			// other thread, so onSimOperatorChanged always runs on that thread.
			if(isDependencyThread())
			{
                onSimOperatorChanged();
			}
			else
			{
				invokeAsync(new Runnable()
				{
					@Override
					public void run()
					{
						onSimOperatorChanged();
					}
				});
			}
		}
	};
	private final SoundPool.OnLoadCompleteListener m_SoundLoadedListener =
		new SoundPool.OnLoadCompleteListener()
		{

			@Override
			public void onLoadComplete(SoundPool soundPool, int soundId, int status)
			{
				LOG.V(TAG, "onLoadComplete(soundId=", soundId, ", status=", status, ")");
				SoundHandle loadedHandle = null;
				// Status 0 is success. The handle is still marked loaded on failure, but its
				// pending streams are neither played nor cleared.
				boolean isSucceeded = (status == 0);
				synchronized(AudioManager.this)
				{
                    // Selects the handle list of the pool that reported completion, since both
                    // pools share this listener and sample IDs are only unique per pool.
                    ArrayList<SoundHandle> subSoundHandles = m_SoundPoolMap.get(soundPool);
                    for(SoundHandle handle : subSoundHandles)
                    {
                        if(handle.soundId == soundId)
                        {
                            handle.isLoaded = true;
                            loadedHandle = handle;
                            break;
                        }
                    }
				}
				// Pending streams are played outside the instance lock, because playInMemorySound
				// takes that lock itself.
				if(loadedHandle != null && isSucceeded)
				{
					for(StreamHandle pendingStream : loadedHandle.pendingStreams)
					{
						LOG.V(TAG, "onLoadComplete() - Play pending sound : ", pendingStream.name, " [", pendingStream.hashCode(), "]");
						
						// Play asynchronously when Bluetooth A2DP is on
						if(m_SysAudioManager.isBluetoothA2dpOn() && pendingStream.loopCount==0)
							sendAsyncMessage(MSG_PLAY_IN_MEMORY_SOUND, 0, 0, new Object[]{pendingStream});
						else
							playInMemorySound(pendingStream); 
					}
					// Cleared after the loop so each pending stream is played only once.
					loadedHandle.pendingStreams.clear();
				}
			}
			
			
		};
		
	// Constructor
	AudioManager(HTCCamera cameraActivity, CameraThread cameraThread)
	{
		super("Audio Manager", true, cameraActivity, cameraThread, /*isMultithreadedAccess*/true);
		mCameraActivity = cameraActivity;
		m_SysAudioManager = ((android.media.AudioManager) cameraActivity.getSystemService(Context.AUDIO_SERVICE));
        
		try {
			// The field's value is read through the instance's own class, and any failure falls
			// through to the constant below.
			STREAM_SYSTEM_ENFORCED = m_SysAudioManager.getClass().getDeclaredField("STREAM_SYSTEM_ENFORCED").getInt(m_SysAudioManager);
			LOG.V(TAG, "STREAM_SYSTEM_ENFORCED:" + STREAM_SYSTEM_ENFORCED);
		} catch (Exception ex) {
			// Value of the hidden AudioManager.STREAM_SYSTEM_ENFORCED
			STREAM_SYSTEM_ENFORCED = 7;
		}


	}
	

	// [Worker thread] Handle component message
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_ABANDON_AUDIO_FOCUS:{
				this.abandonAudioFocusInternal();
				break;
			}
			default:{
				super.handleMessage(msg);
				break;
			}
		}
	}


	// [Worker thread] Handle component async message
	@Override
	protected void handleAsyncMessage(Message msg)
	{
		switch(msg.what)
		{
			// Posted when Bluetooth A2DP is on and the stream does not loop, so the play call runs
			// on the worker thread instead of the caller's thread.
			case MSG_PLAY_IN_MEMORY_SOUND:
			{
				Object params[] = (Object[]) msg.obj;
				StreamHandle streamHandle = (StreamHandle) params[0];
				this.playInMemorySound(streamHandle);
				break;
			}
			// Posted once by onWorkerThreadRunning, which makes the first pool creation happen on
			// the worker thread.
			case MSG_RELEASE_SOUND_POOL:{
				resetSoundPool();
				break;
			}
			// Parameters are boxed into an Object array by setVolumePanelOrientation and unboxed
			// in the same order here.
			case MSG_SET_VOLUME_PANEL_ORIENTATION:{
				Object params[] = (Object[]) msg.obj;
				int volDirection = (Integer) params[0];
				boolean ifShow = (Boolean) params[1];
				setVolumePanelOrientationHandle(volDirection, ifShow);
				break;
			}
			case MSG_SET_NOTIFICATION_STREAM_MUTE:{
				setNotificationStreamMute();
				break;
			}
			default:
			{
				super.handleAsyncMessage(msg);
				break;
			}
		}
	}

	@Override
	public void abandonAudioFocus() {
		// Defers the release by 150 ms, and a requestAudioFocus() call within that window removes
		// the pending message.
		sendMessage(this, MSG_ABANDON_AUDIO_FOCUS, 150L);
	}

	private void abandonAudioFocusInternal() {
		// Checked once without the lock as a fast path and again under the lock, so two concurrent
		// callers cannot both decrement from 1.
		if (m_AudioFocusCount > 0) {
			synchronized (m_AudioFocusLock) {
				if (m_AudioFocusCount <= 0) {
					LOG.W(TAG, "abandonAudioFocusInternal() - Audio focus count is 0, skip abandon");
					return;
				}
				m_AudioFocusCount--;
			}
			if(m_SysAudioManager != null)
			{
				try
				{
					// Called outside the focus lock, after the counter has already been
					// decremented, so a failure here still leaves the counter reduced.
					m_SysAudioManager.abandonAudioFocus(m_AudioFocusChangeListener);
				}
				catch(Exception ex)
				{
					LOG.W(TAG, "MSG_ABANDON_AUDIO_FOCUS - Abandon audio focus failed");
				}
			}
		}
	}

	// [Dependency thread] Deinitialize override
	@Override
	protected void deinitializeOverride()
	{
		if(FeatureConfig.isSimCardStateMonitorNeeded())
		{
			// Unregistration mirrors initializeOverride: done directly on the UI thread, otherwise
			// posted to the application.
			if(this.getDependencyThreadType() == DependencyThreadType.UIThread)
				{
				CameraApplication.current().removePropertyChangedCallback(CameraApplication.PROPERTY_SIM_OPERATOR, m_SimOperatorChangedCallback);
				}
			else
			{
				CameraApplication.current().invokeAsync(new Runnable()
				{
					@Override
					public void run()
					{
						CameraApplication.current().removePropertyChangedCallback(CameraApplication.PROPERTY_SIM_OPERATOR, m_SimOperatorChangedCallback);
					}
				});
			}
		}

		//synchronized in UIThread,sync with worker thread
		synchronized(this)
		{
			// Held under the instance lock so that no load, play or stop on the worker thread uses
			// a pool while it is released.
			if(m_SoundPool != null)
			{
				m_SoundPool.release();
			}

			if(m_MusicSoundPool != null)
			{
				m_MusicSoundPool.release();
			}
		}
		// Abandon audio focus
		LOG.W(TAG, "deinitializeOverride() - Abandon audio focus : " + m_AudioFocusCount);
		// Blocking new requests before draining keeps the while loop below from chasing a counter
		// that other threads keep raising.
		synchronized (m_AudioFocusLock) {
			m_CanRequestAudioFocus = false;
		}
		// Each pass removes one outstanding request; for example, a count of 3 leads to three
		// system abandon calls.
		while (m_AudioFocusCount > 0) {
			this.abandonAudioFocusInternal();
		}
		// Call super
		super.deinitializeOverride();
	}


	// [Main thread] Get camera mode
	@Override
	protected CameraMode getCameraMode()
	{
		// On the camera thread the camera thread's own mode property is used, and on any other
		// thread the activity's.
		return ((Thread.currentThread() == this.getCameraThread())
						? this.getCameraThread().mode.getValue()
						: this.getCameraActivity().cameraMode.getValue());
	}


	// [Main thread] Get camera type
	@Override
	protected CameraType getCameraType()
	{
		return ((Thread.currentThread() == this.getCameraThread())
						? this.getCameraThread().cameraType.getValue()
						: this.getCameraActivity().cameraType.getValue());
	}

	// [Dependency thread] Initialize override
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		final HTCCamera cameraActivity = this.getCameraActivity();

		// The volume-panel triggers and key handlers are registered only when initialization runs
		// on the main looper's thread.
		if(Thread.currentThread() == cameraActivity.getMainLooper().getThread())
		{
			// [Main thread] Set current volume panel orientation
			legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true) {

				@Override
				protected void onEnter() {
					// Direction 0 with no flags asks adjustVolume to keep the current level and
					// show no panel.
					setVolumePanelOrientation(UIRotation.Portrait, 0, false);
				}

				@Override
				protected void onExit() {
					setVolumePanelOrientation(getUIRotation(), 0, false);
				}
			});

			cameraActivity.actionScreenState.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<UIState>() {

				@Override
				public void onPropertyChanged(Property<UIState> sender, PropertyChangedEventArgs<UIState> e) {
					// Reopening the action screen re-issues the same silent volume adjustment as a
					// rotation change.
					if(UIState.Opened == e.newValue)
					{
						setVolumePanelOrientation(getUIRotation(), 0, false);
					}
				}
			});

			cameraActivity.keyDownEvent.addHandler(new EventHandler<KeyEventArgs>(){

				@Override
				public void onEventReceived(Event<KeyEventArgs> event, Object sender, KeyEventArgs e) {
					// Adjust volume with volume keys unless recording
					if((e.keyCode == KeyEvent.KEYCODE_VOLUME_UP || e.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (getSettings().volumeKeyControlType.equals(VolumeKeyType.None)) && (getSettings().isVolumeKeyHintShown.getValue()))
					{
					    // The key is consumed even while recording, so volume keys neither change
					    // the volume nor reach other handlers in that state.
					    e.setHandled();
					    if(getCameraActivity().recordingState.getValue() == RecordingState.Starting || getCameraActivity().recordingState.getValue() == RecordingState.Started || getCameraActivity().recordingState.getValue() == RecordingState.Stopping){
					        return;
					    }
						// A volume key adjusts the current stream by one step and shows the system
						// volume panel through FLAG_SHOW_UI.
						if(e.keyCode == KeyEvent.KEYCODE_VOLUME_UP){
							setVolumePanelOrientation(getUIRotation(), android.media.AudioManager.ADJUST_RAISE, true);
						}
						else if(e.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
							setVolumePanelOrientation(getUIRotation(), android.media.AudioManager.ADJUST_LOWER, true);
						}
					}
				}

			});

			cameraActivity.keyUpEvent.addHandler(new EventHandler<KeyEventArgs>(){

				@Override
				public void onEventReceived(Event<KeyEventArgs> event, Object sender, KeyEventArgs e) {
					// Consume volume keys while recording
					if((e.keyCode == KeyEvent.KEYCODE_VOLUME_UP || e.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (getSettings().volumeKeyControlType.equals(VolumeKeyType.None)) && (getSettings().isVolumeKeyHintShown.getValue()))
					{
					    // During recording the key-up is consumed as well, matching the key-down
					    // handler that skipped the adjustment.
					    if(getCameraActivity().recordingState.getValue() == RecordingState.Starting || getCameraActivity().recordingState.getValue() == RecordingState.Started || getCameraActivity().recordingState.getValue() == RecordingState.Stopping){
					        e.setHandled();
					    }
					}
				}

			});
			// onMonitoredComponentAdded runs when the rotate dialog manager becomes available, and
			// it attaches the dialog key handler there.
			this.startMonitoringComponent(IRotateDialogManager.class);
		}
		// Monitor sim count change
		if(FeatureConfig.isSimCardStateMonitorNeeded())
		{
			if(this.getDependencyThreadType() == DependencyThreadType.UIThread)
			{
				CameraApplication.current().addPropertyChangedCallback(CameraApplication.PROPERTY_SIM_OPERATOR, m_SimOperatorChangedCallback);
			}
			else
			{
				CameraApplication.current().invokeAsync(new Runnable()
				{

					@Override
					public void run()
					{
						CameraApplication.current().addPropertyChangedCallback(CameraApplication.PROPERTY_SIM_OPERATOR, m_SimOperatorChangedCallback);
					}
					
				});
			}
		}
	}

	// [Dependency thread] A component which is monitored by this component is added
	@Override
	protected void onMonitoredComponentAdded(Component monitoredComponent)
	{
		// join audio manager with the rotate dialog
		// key press handled by the rotate dialog if it shown
		if (monitoredComponent instanceof IRotateDialogManager) {
			final IRotateDialogManager mRotateDialogManager = this.getUIComponent(IRotateDialogManager.class);
			mRotateDialogManager.dialogKeyDownEvent.addHandler(new EventHandler<KeyEventArgs>(){

				@Override
				public void onEventReceived(Event<KeyEventArgs> event, Object sender, KeyEventArgs e) {
					// Unlike the activity handler, this one does not check the volume-key hint
					// setting or the recording state.
					if((e.keyCode == KeyEvent.KEYCODE_VOLUME_UP || e.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (getSettings().volumeKeyControlType.equals(VolumeKeyType.None)))
					{
                        e.setHandled();
						if(e.keyCode == KeyEvent.KEYCODE_VOLUME_UP){
							setVolumePanelOrientation(getUIRotation(), android.media.AudioManager.ADJUST_RAISE, true);
						}
						else if(e.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
							setVolumePanelOrientation(getUIRotation(), android.media.AudioManager.ADJUST_LOWER, true);
						}
					}
				}

			});
		}
	}

	// [Main thread] Check whether bluetooth is on or not
	@Override
	public boolean isBluetoothA2dpOn()
	{
		return m_SysAudioManager.isBluetoothA2dpOn();
	}

	// [Main thread] Check whether wired headset is on or not
	@Override
	public boolean isWiredHeadsetOn()
	{
		return m_SysAudioManager.isWiredHeadsetOn();
	}

	// [Main thread] Check whether HD audio recording is supported
	@Override
	public boolean isHDAudioSupported()
	{

		boolean mIsHDAudioSupported = false;

		// An empty result means the platform does not know the key, so support is reported as
		// false.
		if(m_SysAudioManager.getParameters("htc_audio_24bit_recording").isEmpty()) {
			LOG.W(TAG, "Current system does not support HD audio recording inquiry.");
		} else {
			// Only the exact value "1" counts as supported.
			mIsHDAudioSupported = m_SysAudioManager.getParameters("htc_audio_24bit_recording").equals("1");
		}

		return mIsHDAudioSupported;
	}

	@Override
	public boolean is3DAudioSupported() {

		boolean mis3DAudioSupported = false;

		// When the platform does not answer the key, support is taken from FeatureConfig instead.
		if(m_SysAudioManager.getParameters("htc.audio.hw.audio_3d").isEmpty()) {
			LOG.W(TAG, "Current system does not support surround sound inquiry from audio manager.");
			LOG.W(TAG, "query surround sound capability from ACC flag");

			mis3DAudioSupported = FeatureConfig.isSurroundSoundSupported();
		} else {
			mis3DAudioSupported = m_SysAudioManager.getParameters("htc.audio.hw.audio_3d").equals("1");
		}

		return mis3DAudioSupported;
	}


	// [Main thread] Load sound to SoundPool
	@Override
	public Handle loadSoundToMemory(Boolean isShutter, int audioResId)
	{

		LOG.V(TAG, "loadSoundToMemory(", audioResId, ")");
		// The handle is created even when both pools are missing. Its soundId is then -1, and
		// resetSoundPool later loads it because it is still added to a list.
		this.threadAccessCheck();
		// Check state
		if(!this.isRunning())
		{
			LOG.E(TAG, "loadSoundToMemory() - Component is not running");
			return null;
		}
		synchronized(this)
		{
			int soundId = -1;
			// Both pools must exist. They are created together in resetSoundPool, which runs on
			// the worker thread after start-up.
			if(m_SoundPool != null && m_MusicSoundPool != null)
			{
				if(isShutter == true)
				{
					// Request to load sound
					soundId = m_SoundPool.load(this.getCameraActivity(), audioResId, 1);
				}
				else
				{
					soundId = m_MusicSoundPool.load(this.getCameraActivity(), audioResId, 1);
				}
			}
			else
			{
				LOG.E(TAG, "loadSoundToMemory() - m_SoundPool :" + m_SoundPool + ", m_MusicSoundPool :" + m_MusicSoundPool);
			}
			// Create handle
			SoundHandle handle = new SoundHandle("Resource-" + audioResId + "-" + soundId, audioResId, soundId, isShutter);
			// Registration in the matching list lets resetSoundPool and the load listener find
			// this handle.
			if(isShutter == true)
			{
				m_SoundHandles.add(handle);
			}
			else
			{
				m_MusicSoundHandles.add(handle);
			}
			LOG.V(TAG, "loadSoundToMemory() - Sound ID = ", soundId);
			// Complete
			return handle;
		}
	}


	// [Main thread] Load sound to SoundPool
	@Override
	public Handle loadSoundToMemory(int audioResId)
	{
		// Without a flag, the sound goes to the shutter pool.
		return this.loadSoundToMemory(true, audioResId);
	}

	// [Main thread] Run legacy task on leaving fake UI rotation state
	@Override
	protected void onExitingFakeUIRotation(UIRotation fakeRotation, UIRotation rotation)
	{
		// Volume-panel updates are issued only when the callback runs on the main thread.
		if(Thread.currentThread() == this.getCameraActivity().getMainLooper().getThread())
		{
			this.setVolumePanelOrientation(rotation, 0, false);
		}
		super.onExitingFakeUIRotation(fakeRotation, rotation);
	}
	// [Main thread] Run legacy task on UI rotation changed
	@Override
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation)
	{
		if(Thread.currentThread() == this.getCameraActivity().getMainLooper().getThread())
		{
			this.setVolumePanelOrientation(rotation, 0, false);
		}
		super.onUIRotationChanged(prevRotation, rotation);
	}

	// [Main thread] Request audio focus
	@Override
	public void requestAudioFocus()
	{
		// Cancel pending abandon request
		this.removeMessages(MSG_ABANDON_AUDIO_FOCUS);
		
		// A transient gain request is made, and the pending-abandon removal above keeps rapid
		// repeated plays from releasing focus between them.
		this.requestAudioFocus(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	@Override
	public void requestAudioFocus(int durationHint)
	{
		synchronized(m_AudioFocusLock)
		{
			// Checked under the same lock that deinitializeOverride uses to clear the flag, so a
			// request cannot slip in after draining starts.
			if(m_CanRequestAudioFocus)
			{
				// Request audio focus
				if(m_SysAudioManager != null)
				{
					try
					{
						m_SysAudioManager.requestAudioFocus(m_AudioFocusChangeListener, /*streamType*/android.media.AudioManager.STREAM_MUSIC, /*durationHint*/durationHint);
						// Incremented only after the system call returns, so a failed request is
						// not counted and is never abandoned.
						m_AudioFocusCount++;
					}
					catch(Exception ex)
					{
						LOG.E(TAG, "requestAudioFocus() - Fail to request audio focus");
					}
				}
				else
				{
					LOG.W(TAG, "requestAudioFocus() - Audio manager is null");
				}
			}
			else
			{
				LOG.W(TAG, "requestAudioFocus() - Already deinitialized");
			}
		}
	}

	//RESET SoundPool
	private synchronized void resetSoundPool()
	{
		LOG.V(TAG, "resetSoundPool()");
		// On the first call the map is empty, so nothing is released and only the new pools are
		// created.
		if(m_SoundPoolMap != null)
		{
			Iterator<SoundPool> iteratorPool = m_SoundPoolMap.keySet().iterator();

			while(iteratorPool.hasNext())
			{
				LOG.V(TAG, "resetSoundPool() - Release sound pool");
				SoundPool pool = iteratorPool.next();

				if(pool != null)
				{
					pool.release();
				}
			}
		}
		// Each pool allows one stream. The shutter pool uses the enforced stream while shutter
		// sound is forced and the ring stream otherwise, and the other pool uses the system
		// stream.
		m_SoundPool = new SoundPool(1, (m_ForceShutterSound ? STREAM_SYSTEM_ENFORCED : android.media.AudioManager.STREAM_RING), 0);
		m_SoundPool.setOnLoadCompleteListener(m_SoundLoadedListener);
		// A maxStreams value of 1 means a new play on a pool may stop that pool's current stream.
		m_MusicSoundPool = new SoundPool(1, android.media.AudioManager.STREAM_SYSTEM, 0);
		m_MusicSoundPool.setOnLoadCompleteListener(m_SoundLoadedListener);
		// The map is rebuilt so the load listener only resolves handles against the two live
		// pools.
		m_SoundPoolMap.clear();
		m_SoundPoolMap.put(m_SoundPool, m_SoundHandles);
		m_SoundPoolMap.put(m_MusicSoundPool, m_MusicSoundHandles);
		Iterator<SoundPool> iteratorPool = m_SoundPoolMap.keySet().iterator();

		while(iteratorPool.hasNext())
		{
			// Reload sounds into the new pools
			SoundPool pool = iteratorPool.next();
			ArrayList<SoundHandle> candiHandles = m_SoundPoolMap.get(pool);
			for(SoundHandle handle : candiHandles)
			{
				// Marked unloaded first, so plays requested before the new load completes are
				// queued as pending streams rather than played with a stale ID.
				handle.isLoaded = false;
				// Existing pending streams are kept and will be played by the listener once this
				// new load succeeds.
				handle.soundId = pool.load(this.getCameraActivity(), handle.resourceId, 1);
			}
		}
	}
		
	// [Worker thread] Sim card state has been changed
	private void onSimOperatorChanged()
	{
		// Ignored after the component stops, so a late callback does not recreate pools.
		if(!this.isRunning())
		{
			return;
		}
		boolean shouldForceShutterSound = FeatureConfig.forceSutterSound();
		// Pools are rebuilt only when the forced-shutter flag actually flips, which is what
		// changes the shutter pool's stream type.
		if(shouldForceShutterSound != m_ForceShutterSound)
		{
			LOG.W(TAG, "onSimOperatorChanged() - Force shutter sound state has been changed to " + shouldForceShutterSound);
			m_ForceShutterSound = shouldForceShutterSound;
			resetSoundPool();
		}
	}

	// [Main thread] Play in-memory sound
	@Override
	public Handle playInMemorySound(Handle sound, int loopCount, boolean audioFocus)
	{
		// Only SoundHandle instances from loadSoundToMemory are accepted. Anything else, including
		// a StreamHandle, returns null.
		if(sound == null)
		{
			LOG.E(TAG, "playInMemorySound() - Null handle");
			return null;
		}
		if(!(sound instanceof SoundHandle))
		{
			LOG.E(TAG, "playInMemorySound() - Invalid handle");
			return null;
		}
		this.threadAccessCheck();
		// Check state
		if(!this.isRunning())
		{
			LOG.E(TAG, "playInMemorySound() - Component is not running");
			return null;
		}

		LOG.V(TAG, "playInMemorySound(", sound.name, ")");
		SoundHandle soundHandle = (SoundHandle) sound;
		// Create stream handle
		StreamHandle streamHandle = new StreamHandle("Stream-" + soundHandle.name, soundHandle, loopCount, audioFocus);
		LOG.V(TAG, "playInMemorySound() - Stream handle : ", streamHandle.name, " [", streamHandle.hashCode(), "]");
		// The loaded check and the queueing share the lock with the load listener, so a stream
		// cannot be queued just after its pending list was drained.
		synchronized(this)
		{
			// Add to pending list if not loaded
			if(!soundHandle.isLoaded)
			{
				// The returned handle can still be passed to stopInMemorySound, which removes it
				// from this list.
				soundHandle.pendingStreams.add(streamHandle);
				LOG.W(TAG, "playInMemorySound() - Sound is not loaded yet, play later");
				return streamHandle;
			}
		}
		// Play asynchronously when Bluetooth A2DP is on
		if(m_SysAudioManager.isBluetoothA2dpOn() && loopCount==0)
			sendAsyncMessage(MSG_PLAY_IN_MEMORY_SOUND, 0, 0, new Object[]{streamHandle});
		else
			this.playInMemorySound(streamHandle);
		// The same StreamHandle is returned whether playback ran now, was posted to the worker
		// thread or was queued.
		return streamHandle;
	}


	private void playInMemorySound(StreamHandle streamHandle)
	{
		//Add time record
		mStartTime = System.nanoTime();
		
		// Focus is requested here, but the abandon in the finally block is delayed 150 ms by
		// abandonAudioFocus.
		if(streamHandle.audioFocus)
		{
			LOG.V(TAG, "playInMemorySound() - Request audio focus");
			this.requestAudioFocus();
		}

		// Play sound
		try
		{
			// Get sound ID
			int soundId;
			int loopCount;
			boolean isShutter;
			synchronized(this)
			{
				// The ID is read under the lock because resetSoundPool can replace it on the
				// worker thread.
				soundId = streamHandle.sound.soundId;
				loopCount = streamHandle.loopCount;
				isShutter = streamHandle.sound.isShutter;
			}

			int streamID;
			// The pool is chosen from the sound's flag, so a stream always plays on the pool its
			// sound was loaded into.
			if(isShutter == true)
			{
				streamID = m_SoundPool.play(soundId, /*leftVolume*/1.0f, /*rightVolume*/1.0f, /*priority*/1, /*loop*/loopCount, /*rate*/1.0f);
			}
			else
			{
				streamID = m_MusicSoundPool.play(soundId, 1.0f, 1.0f, 1, loopCount, 1.0f);
			}
			synchronized(this)
			{
				// SoundPool.play returns 0 on failure, and streamId then keeps its 0 value.
				if(streamID != 0)
				{
					streamHandle.streamId = streamID;
				}
				else
				{
					LOG.E(TAG, "playInMemorySound() - Failed");
				}
			}

		}
		finally
		{
			// Runs even if play throws, so every focus request made above is paired with an
			// abandon.
			if(streamHandle.audioFocus)
			{
				LOG.V(TAG, "playInMemorySound() - Abandon audio focus");
				this.abandonAudioFocus();
			}
		}
	}

	// [Main thread] Stop in-memory sound
	@Override
	public void stopInMemorySound(Handle handle)
	{
		if(handle == null)
		{
			LOG.W(TAG, "stopInMemorySound() - Null handle");
			return;
		}
		if(!(handle instanceof StreamHandle))
		{
			LOG.E(TAG, "stopInMemorySound() - Invalid handle");
			return;
		}
		this.threadAccessCheck();
		// Check state
		if(!this.isRunning())
		{
			LOG.E(TAG, "stopInMemorySound() - Component is not running");
			return;
		}

		LOG.V(TAG, "stopInMemorySound(", handle.name, ")");
		// Stop sound
		synchronized(this)
		{
			StreamHandle streamHandle = (StreamHandle) handle;
			// A loaded sound is stopped on its pool by stream ID, while an unloaded one only needs
			// to be removed from the pending list.
			if(streamHandle.sound.isLoaded)
			{
				if(streamHandle.sound.isShutter == true)
				{
					// Pausing and setting the loop count to 0 before stop makes a looping stream
					// end with no further repeats.
					m_SoundPool.pause(streamHandle.streamId);
					m_SoundPool.setLoop(streamHandle.streamId, 0);
					m_SoundPool.stop(streamHandle.streamId);
				}
				else
				{
					m_MusicSoundPool.pause(streamHandle.streamId);
					m_MusicSoundPool.setLoop(streamHandle.streamId, 0);
					m_MusicSoundPool.stop(streamHandle.streamId);
				}

			}
			else
			{
				// Removing the stream here means the load listener will not play it later.
				streamHandle.sound.pendingStreams.remove(streamHandle);
			}
		}
	}

	// [Static][Worker thread] Restore audio stream volume
	@Override
	public void restoreAudioStreamVolume()
	{
		LOG.V(TAG, "restoreAudioStreamVolume()");
		// The saved ring volume and flags are static, so the class lock serializes all instances.
		synchronized(AudioManager.class)
		{
			// Restore ring stream volume if it has been set
			if(m_OriginalVolumeRing != -1)
			{
				// The flags argument of 0 restores the volume without showing the system volume
				// panel.
				m_SysAudioManager.setStreamVolume(android.media.AudioManager.STREAM_RING, m_OriginalVolumeRing, 0);
				m_OriginalVolumeRing = -1;
			}
			// Clear status
			m_IsAlarmVolumeAdjusted = false;
			m_IsRingVolumeAdjusted = false;
		}
	}

	@Override
	public void setParameters(String values)
	{
		m_SysAudioManager.setParameters(values);
	}

	@Override
	public String getParameters(String key)
	{
		return m_SysAudioManager.getParameters(key);
	}

	// [Main thread] Set notification stream mute
	@Override
	public void setNotificationStreamMute(boolean mute)
	{
        final NotificationManager mNotificationManager = (NotificationManager)mCameraActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Interruption filters can be changed only with notification-policy access; otherwise the
        // request is only logged.
        if (mNotificationManager.isNotificationPolicyAccessGranted()) {
            if (mute) {
                // The remaining part of the 200 ms window since the last play start. For example,
                // a mute requested 50 ms after playback began gives 150,000,000 ns, and the
                // message is posted with a 150 ms delay.
                long delayTime = mStartTime + DELAY_TIME - System.nanoTime(); 
                LOG.V(TAG, "setNotificationStreamMute - delaytime = "+delayTime);
                
                //delay interrupt to avoid mute the first shutter sound
                if(delayTime > 0)
                    sendAsyncMessage(MSG_SET_NOTIFICATION_STREAM_MUTE, (long)(delayTime*Math.pow(10, -6)));
                else{
                    //store original Filter
                    mbackUpInteeruptionFilter = mNotificationManager.getCurrentInterruptionFilter();
                    // The current filter is saved first so that unmuting can restore it.
                    mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                }
            }else{
                // Cancels a mute still waiting in the queue, so a quick mute-then-unmute does not
                // leave notifications muted.
                removeAsyncMessages(MSG_SET_NOTIFICATION_STREAM_MUTE);
                // Restores the filter only if a mute actually happened, then resets the sentinel
                // so a second unmute does nothing.
                if(mbackUpInteeruptionFilter != -1){
                    mNotificationManager.setInterruptionFilter(mbackUpInteeruptionFilter);
                    mbackUpInteeruptionFilter = -1;
                }
            }
        }else{
            LOG.W(TAG, "NotificationPolicyAccessGranted");
        }
	}

	// [Main thread] Set notification stream mute
	public void setNotificationStreamMute()
	{
        LOG.V(TAG, "setNotificationStreamMute");
        final NotificationManager mNotificationManager = (NotificationManager)mCameraActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        //store original Filter
        mbackUpInteeruptionFilter = mNotificationManager.getCurrentInterruptionFilter();
        // This is the delayed half of setNotificationStreamMute(true), run from the worker
        // thread's message queue.
        mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE); 
	}

	// [Main thread] Adjust volume and optionally show the volume panel
	private void setVolumePanelOrientation(UIRotation rotation, int volDirection, boolean ifShow)
	{
		// The rotation argument is not forwarded; only direction and show flag are posted to the
		// worker thread.
		sendAsyncMessage(MSG_SET_VOLUME_PANEL_ORIENTATION, 0, 0, new Object[]{volDirection, ifShow});
	}
	
	private void setVolumePanelOrientationHandle(int volDirection, boolean ifShow)
	{
		// FLAG_SHOW_UI makes the system display its volume panel while adjusting the stream.
		if(ifShow)
			m_SysAudioManager.adjustVolume(volDirection, android.media.AudioManager.FLAG_SHOW_UI);
		else
			m_SysAudioManager.adjustVolume(volDirection, 0);
	}


	
    public int getOwnAudioResourceProcessId(){
        // Asks the audio service, through a parameter key, for the PID of the process currently
        // holding the audio input.
        String param = "ACTIVE_TX_PID";
        String pidOccupiedAudioResource = this.m_SysAudioManager.getParameters(param);

        // An empty or null answer, a non-numeric value or a parsed 0 all lead to a return of 0.
        if(pidOccupiedAudioResource!=null&&pidOccupiedAudioResource.length()>0){
            LOG.V(TAG, "getOwnAudioResourceProcessId() - Audio occupied resource pid:" + pidOccupiedAudioResource);
            try{
                int pid = Integer.parseInt(pidOccupiedAudioResource);
                if(pid!=0)
                    return pid;
            }catch(Throwable tr){
                LOG.V(TAG, "getOwnAudioResourceProcessId exception:" + tr);
            }
        }
        return 0;
    }
    
    
    /**
     * Up to 5 re-creations, 100 ms apart, so the retry loop waits about 500 ms at most.
     */
    private static final int TEST_RECORD_AUDIO_RESOURCE_RETRY_COUNT = 5;
    private static final int TEST_RECORD_AUDIO_RESOURCE_RETRY_WAITING_TIMEOUT = 100;
    
	@Override
	public boolean forceReleaseAudioResource() { 
	    boolean isForced = false;	    
        android.media.AudioRecord recorder = null;
        int bufferSize = 0;
        int retryCount = 0;
        try {        
            // Asks for the smallest buffer for 44.1 kHz 16-bit PCM on the default input channel,
            // the same format used for every recorder below.
            bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
            // Opening a camcorder-source recorder serves as a probe of whether the audio input can
            // be acquired.
            recorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, 44100, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            // Each failed recorder is released before the wait and the re-creation, so only one
            // probe instance exists at a time.
            while(recorder.getState() == AudioRecord.STATE_UNINITIALIZED && retryCount < TEST_RECORD_AUDIO_RESOURCE_RETRY_COUNT){
                LOG.W(TAG, "triggerForceReleaseAudioResource() - audioRecord.getState():" + recorder.getState() +", retry:"+retryCount);

                recorder.release();
                recorder = null;

                try{
                    Thread.sleep(TEST_RECORD_AUDIO_RESOURCE_RETRY_WAITING_TIMEOUT);
                }catch(InterruptedException ex){
                    LOG.W(TAG, "triggerForceReleaseAudioResource() - Sleep has been interrupted");
                }

                recorder =  new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, 44100, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                retryCount++;

            }
            
            // Returns true only when the first attempt failed and a later one succeeded within
            // retries 1 to 4. Success on the first attempt gives 0 and false. Reaching 5 also
            // gives false, even if the fifth recorder initialized.
            if(retryCount > 0 && retryCount < TEST_RECORD_AUDIO_RESOURCE_RETRY_COUNT){
                isForced = true;
            }else{
                isForced = false;
            }
        
        }catch(Exception ex ){
            LOG.E("Audio Manager", "triggerForceReleaseAudioResource() - " + ex.getMessage());
            ex.printStackTrace();
            isForced = false;
        }finally{
            // The last probe recorder is always released, so this method never keeps the audio
            // input.
            if(recorder != null)
               recorder.release();
            
            recorder = null;
        }
        
        return isForced;
	}

	@Override
	public IAudioManager.ProcessType checkOwnAudioResourceProcess(){
        int pid = this.getOwnAudioResourceProcessId();
        // If this process holds the audio input, no other process needs handling.
        if(pid == android.os.Process.myPid()){
            LOG.V(TAG, "checkOwnAudioResourceProcess() - Audio resource is occupied by camera");
            return IAudioManager.ProcessType.None;
        }else{
            LOG.V(TAG, "checkOwnAudioResourceProcess() - Audio resource is occupied by pid " + pid);
            // A PID of 0 from getOwnAudioResourceProcessId goes through the same name lookup.
            String processName = Util.getProcessNameByPID(this.getCameraActivity(), pid);

            // An unresolvable name is reported as None rather than Can_Kill.
            if(processName == null || processName.isEmpty())
                return IAudioManager.ProcessType.None;
            else{
                // A listed name gets its dedicated enum value, and any other listed name maps to
                // Other_HightPriority_Process.
                for(int i = 0 ; i < highPriorityProcessList.length; i++){
                    if(processName.equals(highPriorityProcessList[i])){
                        if(processName.equals("com.kineto.smartwifi"))
                            return IAudioManager.ProcessType.Kineto_SmartWifi;
                        else
                            return IAudioManager.ProcessType.Other_HightPriority_Process;
                    }
                }
                // Any resolved process not in the list is reported as Can_Kill.
                return IAudioManager.ProcessType.Can_Kill;

            }
        }       
	}

	@Override
	protected void onWorkerThreadRunning()
	{
		// Creates the pools and loads any already-registered sounds once the worker thread is
		// running.
		this.sendAsyncMessage(MSG_RELEASE_SOUND_POOL);
	}
}
