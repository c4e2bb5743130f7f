package com.htc.camera2;

public interface IAudioManager {
	public void requestAudioFocus();
	public void requestAudioFocus(int durationHint);
	public void abandonAudioFocus();
	public void restoreAudioStreamVolume();
	public boolean is3DAudioSupported();
	public boolean isHDAudioSupported();
	/**
	 * Both overloads return a Handle, which is then passed to playInMemorySound and
	 * stopInMemorySound.
	 */
	public Handle loadSoundToMemory(int resourceId);
	public Handle loadSoundToMemory(Boolean isProvideCameraDefaultSet,int resourceId);
	public Handle playInMemorySound(Handle soundHandle, int repeatCount, boolean isScopedMuteNotification);
	public void stopInMemorySound(Handle soundHandle);
	public void setNotificationStreamMute(boolean mute);
	public void setParameters(String keyValueParis);
	public String getParameters(String keys);
	public boolean isBluetoothA2dpOn();
	public boolean isWiredHeadsetOn();
	
	/**
	 * Represent the process type which is using singleton AudioManager. 
	 */
	public enum ProcessType {
	    /** Not in use. */
	    None,
	    /** Process which can be killed. */
	    Can_Kill,
	    /** Special process "Kineto_SmartWifi". */
	    Kineto_SmartWifi,
	    /** Process with high priority. */
	    Other_HightPriority_Process;
	}
	
	/**
	 * This reports which kind of process holds the AudioManager, and None means it is not in use.
	 */
	public ProcessType checkOwnAudioResourceProcess();
	/** Kill process occupying AudioManager and return if releasing successfully. */
	public boolean forceReleaseAudioResource();
}
