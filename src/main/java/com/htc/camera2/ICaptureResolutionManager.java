package com.htc.camera2;

import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.property.Property;

import java.util.List;

/**
 * Capture resolution manager service
 */
public abstract class ICaptureResolutionManager extends ServiceCameraComponent
{
	
	/**
	 * Get resolution of contact photo.
	 */
	public final Property<Resolution> contactPhotoResolution = new Property<Resolution>("ICaptureResolutionManager.ContactPhotoResolution", 1, this.propertyOwnerKey, null);
	
	
	/**
	 * Get/set maximum duration of video.
	 */
	public final Property<Duration> maxVideoDuration = new Property<Duration>("ICaptureResolutionManager.MaxVideoDuration", 3, this.propertyOwnerKey, Duration.INFINITE);
	
	
	/**
	 * Get/set maximum video file size..
	 */
	public final Property<Long> maxVideoFileSize = new Property<Long> ("ICaptureResolutionManager.MaxVideoFileSize", 3, this.propertyOwnerKey, 4286578688L);
	
	
	/**
	 * Get size of current photo preview.
	 */
	public final Property<Size> photoPreviewSize = new Property<Size>("ICaptureResolutionManager.PhotoPreviewSize", 9, this.propertyOwnerKey, null);
	
	
	/**
	 * Get/set current resolution of photo.
	 */
	public final Property<Resolution> photoResolution = new Property<Resolution>("ICaptureResolutionManager.PhotoResolution", 1, this.propertyOwnerKey, null);
	
	
	/**
	 * Generate a list of preferred resolution used to initialize camera's photo resolution.
	 */
	public final Property<List<Resolution>> photoResolutionList = new Property<List<Resolution>>("ICaptureResolutionManager.PhotoResolutionList", 1, this.propertyOwnerKey, null);
	
	
	/**
	 * Get current photo resolution provider.
	 */
	public final Property<IPhotoResolutionProvider> photoResolutionProvider = new Property<IPhotoResolutionProvider>("ICaptureResolutionManager.PhotoResolutionProvider", 1, this.propertyOwnerKey, null);
	
	
	/**
	 * Generate supported photo size mode by specific camera type.
	 */
	public final Property<List<PhotoSizeMode>> photoSizeModes = new Property<List<PhotoSizeMode>>("ICaptureResolutionManager.PhotoSizeModes", 1, this.propertyOwnerKey, null);
	
	
	/**
	 * Get/Set bit rate of video.
	 */
	public final Property<Integer> videoBitRate = new Property<Integer>("ICaptureResolutionManager.VideoBitRate", 1, this.propertyOwnerKey, 0);
	
	
	/**
	 * Get size of current video preview.
	 */
	public final Property<Size> videoPreviewSize = new Property<Size>("ICaptureResolutionManager.VideoPreviewSize", 9, this.propertyOwnerKey, null);
	
	
	/**
	 * Get/set current resolution of video.
	 */
	public final Property<Resolution> videoResolution = new Property<Resolution>("ICaptureResolutionManager.VideoResolution", 1, this.propertyOwnerKey, null);
	
	
	/**
	 * Generate a list of preferred resolution used to initialize camera's video resolution.
	 */
	public final Property<List<Resolution>> videoResolutionList = new Property<List<Resolution>>("ICaptureResolutionManager.VideoResolutionList", 1, this.propertyOwnerKey, null);
	
	
	/**
	 * Get current video resolution provider.
	 */
	public final Property<IVideoResolutionProvider> videoResolutionProvider = new Property<IVideoResolutionProvider>("ICaptureResolutionManager.VideoResolutionProvider", 1, this.propertyOwnerKey, null);


    // Private fields
    private final IPhotoResolutionProvider m_DefaultPhotoResolutionProvider;
    /**
     * Both defaults are created once in the constructor and never reassigned.
     * setPhotoResolutionProvider() and setVideoResolutionProvider() change the provider
     * properties, not these fields.
     */
    private final IVideoResolutionProvider m_DefaultVideoResolutionProvider;


	// Constructor
	protected ICaptureResolutionManager(String name, boolean isDependencyResolver, HTCCamera cameraActivity, CameraThread accessThread, boolean isLogEnabled)
	{
		// The resolution and preview properties are initialized only after this call returns. Most
		// start null, maxVideoDuration starts INFINITE, and videoBitRate starts 0.
		super(name, isDependencyResolver, cameraActivity, accessThread, isLogEnabled);


        // create providers
        m_DefaultPhotoResolutionProvider = new DefaultPhotoResolutionProvider(cameraActivity);
        // Both default providers are built from the same camera activity passed to the base class.
        m_DefaultVideoResolutionProvider = new DefaultVideoResolutionProvider(cameraActivity);
	}
	
	
    /**
     * Get default photo resolution provider.
     * @return Default photo resolution provider.
     */
    public IPhotoResolutionProvider getDefaultPhotoResolutionProvider()
    {
        // Always returns the same instance. It need not be the active provider;
        // photoResolutionProvider holds that and starts null.
        return m_DefaultPhotoResolutionProvider;
    }


    /**
     * Get default video resolution provider.
     * @return Default video resolution provider.
     */
    public IVideoResolutionProvider getDefaultVideoResolutionProvider()
    {
        // Always returns the same instance. It need not be the active provider;
        // videoResolutionProvider holds that and starts null.
        return m_DefaultVideoResolutionProvider;
    }


	/**
	 * Get photo preview size of current format.
	 * @param captureMode Capture mode.
	 * @return Photo preview size.
	 */
	public abstract Size getPhotoPreviewSize(CaptureMode captureMode);
	
	
	/**
	 * Get video preview size of current format.
	 * @param captureMode Capture mode.
	 * @return Video preview size.
	 */
	public abstract Size getVideoPreviewSize(CaptureMode captureMode);
	
	
	/**
	 * Restore photo resolution provider.
	 * @param handle Handle returned from {@link #setPhotoResolutionProvider(IPhotoResolutionProvider, int)}.
	 * @param flags Apply flags.
	 */
	public abstract void restorePhotoResolutionProvider(Handle handle, int flags);
	
	
	/**
	 * Restore video resolution provider.
	 * @param handle Handle returned from {@link #setVideoResolutionProvider(IVideoResolutionProvider, int)}.
	 * @param flags Apply flags.
	 */
	public abstract void restoreVideoResolutionProvider(Handle handle, int flags);


	/**
	 * Set resolution of photo.
	 * @param resolution Resolution to set.
     */
	public abstract void setPhotoResolution(Resolution resolution);


	/**
	 * Set photo resolution provider.
	 * @param provider Provider.
	 * @param flags Apply flags.
	 * @return Handle for restoring latest provider by invoking {@link #restorePhotoResolutionProvider(Handle, int)}.
	 */
	public abstract Handle setPhotoResolutionProvider(IPhotoResolutionProvider provider, int flags);


    /**
     * Set resolution of video.
     * @param resolution Resolution to set.
     */
    public abstract void setVideoResolution(Resolution resolution);


	/**
	 * Set video resolution provider.
	 * @param provider Provider.
	 * @param flags Apply flags.
	 * @return Handle for restoring latest provider by invoking {@link #restoreVideoResolutionProvider(Handle, int)}.
	 */
	public abstract Handle setVideoResolutionProvider(IVideoResolutionProvider provider, int flags);


    /**
     * Every property sharing propertyOwnerKey is destroyed before the base class tears down. The
     * default provider fields are left as they are.
     */
    @Override
    protected void deinitializeOverride()
    {
        // destroy properties
        Property.destroyAllProperties(this.propertyOwnerKey);

        // call super
        super.deinitializeOverride();
    }
}
