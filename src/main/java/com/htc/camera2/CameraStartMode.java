package com.htc.camera2;

/**
 * Describe how camera application will be started.
 */
public enum CameraStartMode
{
	Generic(false, true, true),
	GenericService(true, true),
	GenericServiceCamera(true, false),
	GenericServiceCamcorder(false, true),
	
	Album(false, true, true),
	ContactsPhoto(true, false),
	SquarePhoto(true, false),
	MailPhoto(true, false),
	MmsPhoto(true, false),
	MmsVideo(false, true),
	NotesPhoto(true, false),
	NotesVideo(false, true),
	WatchCompanionPhoto(true, false),		
	WatchCompanionVideo(false, true);

	
	
	/**
	 * Defaults isServiceMode to true; e.g. MmsVideo(false, true) is service mode, video only. Only
	 * Generic and Album pass false.
	 */
	CameraStartMode(boolean p_SupportPhoto, boolean p_SupportVideo) {
		this(true, p_SupportPhoto, p_SupportVideo);
	}
	
	CameraStartMode(boolean p_IsServiceMode,
                                          boolean p_SupportPhoto, boolean p_SupportVideo) {
		this.isServiceMode = p_IsServiceMode;
		this.supportsPhotoMode = p_SupportPhoto;
		this.supportsVideoMode = p_SupportVideo;
	}
	
	/**
	 * Check if current camera application start mode is invoked as service way.
	 */	
	public final boolean						isServiceMode;
		
	/**
	 * Check if current camera application start mode supports photo mode.
	 * <br><b>Note</b>: the start mode must support Photo mode to trigger Photo mode.
	 */	
	public final boolean						supportsPhotoMode;
	
	/**
	 * Check if current camera application start mode supports video mode.
	 * <br><b>Note</b>: the start mode must support Video mode to trigger Video mode.
	 */
	public final boolean						supportsVideoMode;	
}
