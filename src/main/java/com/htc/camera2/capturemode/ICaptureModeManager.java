package com.htc.camera2.capturemode;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.Property;

import java.util.List;

/**
 * Interface of capture mode manager.
 */
public abstract class ICaptureModeManager extends ServiceCameraComponent
{

	// Public constants
	/**
	 * Property for list of hidden capture modes.
	 */
	public static final PropertyKey<List<CaptureMode>> PROPERTY_HIDDEN_CAPTUREMODE_LIST = new PropertyKey<List<CaptureMode>>("HiddenCaptureModeList", (Class)List.class, ICaptureModeManager.class, 2, null);


	/**
	 * Event raised when capture mode changed.
	 */
	public static final EventKey<CaptureModeChangeEventArgs> EVENT_CAPTURE_MODE_CHANGED = new EventKey<CaptureModeChangeEventArgs>("CaptureModeChanged", CaptureModeChangeEventArgs.class, ICaptureModeManager.class);
	/**
	 * Event raised when capture mode changing.
	 */
	public static final EventKey<CaptureModeChangeEventArgs> EVENT_CAPTURE_MODE_CHANGING = new EventKey<CaptureModeChangeEventArgs>("CaptureModeChanging", CaptureModeChangeEventArgs.class, ICaptureModeManager.class);

	/**
	 * Event raised when user creates capture mode.
	 */
	public static final EventKey<CaptureModeEventArgs> EVENT_CAPTURE_MODE_CREATED = new EventKey<CaptureModeEventArgs>("CaptureModeCreated", CaptureModeEventArgs.class, ICaptureModeManager.class);
	/**
	 * Event raised when user deletes capture mode.
	 */
	public static final EventKey<CaptureModeEventArgs> EVENT_CAPTURE_MODE_DELETED = new EventKey<CaptureModeEventArgs>("CaptureModeDeleted", CaptureModeEventArgs.class, ICaptureModeManager.class);
	/**
	 * Event raised when introduction of capture mode has been dismissed.
	 */
	public static final EventKey<CaptureModeEventArgs> EVENT_CAPTURE_MODE_INTRO_DISMISSED = new EventKey<CaptureModeEventArgs>("CaptureModeDismissed", CaptureModeEventArgs.class, ICaptureModeManager.class);


	/**
	 * Read once when the class loads. When true, setCaptureMode(Class) also searches the hidden
	 * mode list.
	 */
	public static final boolean		m_SimpleCameraFlag			= FeatureConfig.isSimpleCamera();

	//Constructor
	protected ICaptureModeManager(String name, boolean attachToHandler, HTCCamera cameraActivity, boolean hasWorkerThread)
	{
		super(name, attachToHandler, cameraActivity, hasWorkerThread);
	}


	/**
	 * Current capture mode.
	 */
	public final Property<CaptureMode> captureMode = new Property<CaptureMode>("ICaptureModeManager.CaptureMode", 1, propertyOwnerKey, null);
	public final Property<CaptureMode> commandCaptureMode = new Property<CaptureMode>("ICaptureModeManager.CaptureMode", 1, propertyOwnerKey, null);

	/**
	 * Registered capture modes.
	 */
	public final Property<List<CaptureMode>> captureModeList = new Property<List<CaptureMode>>("ICaptureModeManager.CaptureModeList", 1, propertyOwnerKey, null);


	/**
	 * Registered not showing capture modes.
	 */
	public final Property<List<CaptureMode>> hiddenCaptureModeList = new Property<List<CaptureMode>>("ICaptureModeManager.HiddenCaptureModeList", 1, propertyOwnerKey, null);
	/**
	 * Create new user capture mode.
	 */
	public abstract void createUserCaptureMode();


	/**
	 * Dismiss capture mode introduction.
	 * @param mode Capture mode.
	 */
	public abstract void dismissIntroduction(CaptureMode mode);


	/**
	 * Get maximal height of capture mode name text in pixels.
	 * @return Maximal height of capture mode name text in pixels.
	 */
	public abstract int getMaxCaptureModeNameTextHeight();


	/**
	 * Set capture mode with specific name.
	 * @param modeName Capture mode name.
	 * @return True if setting could be changed.
	 */
	public boolean setCaptureMode(String modeName)
	{
		// A null name is rejected before the thread access check, so this returns false on any
		// thread.
		if (modeName == null)
		{
			LOG.E(TAG,"setCaptureMode() - No capture mode name");
			return false;
		}
		threadAccessCheck();
		List<CaptureMode> captureModeList = this.captureModeList.getValue();
		if (captureModeList != null)
		{
			// The scan runs from the end, so when several modes share a name the last registered
			// one is chosen. Null entries are skipped.
			for (int i = captureModeList.size() - 1 ; i >= 0 ; --i)
			{
				CaptureMode captureMode = captureModeList.get(i);
				if (captureMode != null && modeName.equals(captureMode.getName()))
					return this.setCaptureMode(captureMode);
			}
		}
		// Reached when the list is null, empty, or holds no mode with this name.
		LOG.E(TAG,"setCaptureMode() - Cannot find capture mode '" + modeName + "'");
		return false;
	}


	/**
	 * Set capture mode with specific class.
	 * @param modeClass Capture mode class.
	 * @return True if setting could be changed.
	 */
	public <T extends CaptureMode> boolean setCaptureMode(Class<T> modeClass)
	{
		if (modeClass == null)
		{
			LOG.E(TAG,"setCaptureMode() - No capture mode class specified");
			return false;
		}
		threadAccessCheck();
		List<CaptureMode> captureModeList = this.captureModeList.getValue();
		if (captureModeList != null)
		{
			for (int i = captureModeList.size() - 1 ; i >= 0 ; --i)
			{
				CaptureMode captureMode = captureModeList.get(i);
				// isAssignableFrom also matches subclasses, so passing a base class selects the
				// last registered mode of any subtype.
				if (captureMode != null && modeClass.isAssignableFrom(captureMode.getClass()))
					return this.setCaptureMode(captureMode);
			}

			// Hidden modes are searched only in simple camera builds, and only when the visible
			// list exists and had no match.
			if(m_SimpleCameraFlag)
			{
				List<CaptureMode> hiddenList = hiddenCaptureModeList.getValue();
				for (int i = (hiddenList != null ? hiddenList.size() : 0) - 1 ; i >= 0 ; --i)
				{
					CaptureMode captureMode = hiddenList.get(i);
					if (captureMode != null && modeClass.isAssignableFrom(captureMode.getClass()))
						return this.setCaptureMode(captureMode);
				}
			}
		}
		LOG.E(TAG,"setCaptureMode() - Cannot find capture mode type '" + modeClass.getSimpleName() + "'");
		return false;
	}
	/**
	 * Returns the last registered visible mode whose class is modeClass or a subclass of it, or
	 * null. Unlike setCaptureMode(Class), it never searches hidden modes.
	 */
	public <T extends CaptureMode> CaptureMode getCaptureMode(Class<T> modeClass)
	{
		CaptureMode captureMode = null;
		if (modeClass == null)
		{
			LOG.E(TAG,"setCaptureMode() - No capture mode class specified");
			return null;
		}
		threadAccessCheck();
		List<CaptureMode> captureModeList = this.captureModeList.getValue();
		if (captureModeList != null)
		{
			for (int i = captureModeList.size() - 1 ; i >= 0 ; --i)
			{
				captureMode = captureModeList.get(i);
				if (captureMode != null && modeClass.isAssignableFrom(captureMode.getClass()))
					return captureMode;
			}
		}

		LOG.E(TAG,"getCaptureMode() - Cannot find capture mode type '" + modeClass.getSimpleName() + "'");
		return null;
	}

	/**
	 * Set current capture mode.
	 * @param mode Capture mode instance.
	 * @return True if setting could be changed.
	 */
	public abstract boolean setCaptureMode(CaptureMode mode);

	/**
	 * Show hidden capture mode.
	 * @param mode Capture mode instance.
	 * @param layer The layer hidden mode will show on.
	 * @return True if setting could be changed.
	 */
	public abstract boolean showHiddenCaptureMode(CaptureMode mode, int layer);


}
