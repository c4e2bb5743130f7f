package com.htc.camera2.capturemode;

import android.view.View;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IFlashController;
import com.htc.camera2.LOG;
import com.htc.camera2.base.BaseObject;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.ComponentEventArgs;
import com.htc.camera2.component.ComponentManager;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.effect.EffectContext;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.panorama.PanoramaType;
import com.htc.camera2.photopattern.PhotoBoothPattern;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.ProPhotoType;
import com.htc.camera2.splitcapture.SplitCaptureType;
import com.htc.camera2.ufocus.UFocusType;

/**
 * Base of every capture mode. Lifecycle: Exited -> Entering -> Entered -> Exiting -> Exited, and
 * from any state to Releasing -> Released, which is final. enter(), exit(), release() and the
 * first getCustomSettings() call check that they run on the owning thread.
 */
public abstract class CaptureMode
	extends BaseObject
	implements Cloneable
{
	// Events
	public static final EventKey<CaptureModeEventArgs> EVENT_STATE_CHANGED = new EventKey<CaptureModeEventArgs>("StateChanged", CaptureModeEventArgs.class, CaptureMode.class);

	//
	// Types
	//
	public enum EffectContextUpdateMode
	{
		SET_ON_ENTERING,
		SET_ON_ENTERED,
		NONE, // Effect context should be updated manually
	}

	/**
	 * usage type of image
	 */
	public enum ImageUsage
	{
		CAMERA_MENU,
		CAROUSEL_MENU,
		PRIMARY_CAPTURE_BUTTON,
		BANNER_BACKGROUND,
		BANNER_ICON, //banner shown on screen
		BANNER_SLIDEMENU_ICON, //icon shown on slide menu
		BANNER_SLIDEMENU_VIDEO_ICON, //icon shown on slide menu
	};


	public enum State
	{
		Entering,
		Entered,
		Exiting,
		Exited,
		Releasing,
		Released,
	};

	//
	// Public Fields
	//
	public final Property<CameraType> cameraType;
	public final Property<CameraAPI> cameraAPI;
	public final Property<CaptureSessionType> captureSessionType;
	public final Property<Boolean> canChangeDefaultSettings;
	public final Property<CameraMode> defaultCameraMode;
	public final Property<Boolean> isDualCameraMode;
	public final Property<Boolean> isFlashSupported;
	public final Property<Boolean> isPhotoBoothMode;
	public final Property<Boolean> isPhotoModeSupported;
	public final Property<Boolean> isPhotoSceneSupported;
	public final Property<Boolean> isSupported;
	public final Property<Boolean> isVideoModeSupported;
	public final Property<Boolean> isVideoSceneSupported;
	public final Property<Boolean> isZoeMode;
    public final Property<PanoramaType> panoramaType;
	public final Property<SplitCaptureType> splitCaptureType;
	public final Property<ProPhotoType> proCaptureType;

	public final Property<PhotoBoothPattern> defaultPhotoBoothPattern;
	public final Property<UFocusType> ufocusType;
	public final Property<State> state;
	public final Property<Boolean> needRestartPreviewAfterEntering;
	public final Property<Boolean> use3DPreviewRendering;

	public final Property<Boolean> isHyperlapseVideoMode;
	public final Property<Boolean> isNeedCleanEffectAndSceneForNewIntent;

	//
	// Protected Constructors
	//
	protected CaptureMode(String name, HTCCamera cameraActivity)
	{
		this(name, cameraActivity, null);
	}
	protected CaptureMode(String name, HTCCamera cameraActivity, String preferredSettingsName)
	{
		this(name, cameraActivity, preferredSettingsName, null);
	}
	protected CaptureMode(String name, HTCCamera cameraActivity, String preferredSettingsName, CameraType cameraType)
	{
		// check parameter
		if (cameraActivity == null)
		{
			Debugger.printArgumentNullLog("cameraActivity");
			throw new IllegalArgumentException("'cameraActivity' is null");
		}

		// prepare property
		this.cameraType = new Property<>("CaptureMode.CameraType", 1, this.propertyOwnerKey, cameraType);
		this.cameraAPI = new Property<>("CaptureMode.CameraAPI", 2, this.propertyOwnerKey, CameraAPI.V1);
		this.captureSessionType = new Property<>("CaptureMode.CaptureSessionType", 2, this.propertyOwnerKey, CaptureSessionType.None);
		this.canChangeDefaultSettings = new Property<>("CaptureMode.CanChangeDefaultSettings", 3, this.propertyOwnerKey, false);
		this.defaultCameraMode = new Property<>("CaptureMode.DefaultCameraMode", 1, this.propertyOwnerKey, null);
		this.isDualCameraMode = new Property<>("CaptureMode.IsDualCameraMode", 3, this.propertyOwnerKey, false);
		this.isFlashSupported = new Property<>("CaptureMode.IsFlashSupported", 3, this.propertyOwnerKey, true);
		this.isPhotoBoothMode = new Property<>("CaptureMode.IsPhotoBoothMode", 3, this.propertyOwnerKey, false);
		this.isPhotoModeSupported = new Property<>("CaptureMode.IsPhotoModeSupported", 3, this.propertyOwnerKey, true);
		this.isPhotoSceneSupported = new Property<>("CaptureMode.IsPhotoSceneSupported", 3, this.propertyOwnerKey, false);
		this.isSupported = new Property<>("CaptureMode.IsSupported", 3, this.propertyOwnerKey, true);
		this.isVideoModeSupported = new Property<>("CaptureMode.IsVideoModeSupported", 3, this.propertyOwnerKey, true);
		this.isVideoSceneSupported = new Property<>("CaptureMode.IsVideoSceneSupported", 3, this.propertyOwnerKey, false);  // no scene for video mode
		this.isZoeMode = new Property<>("CaptureMode.IsZoeMode", 3, this.propertyOwnerKey, false);
		this.panoramaType = new Property<>("CaptureMode.PanoramaType", 3, this.propertyOwnerKey, PanoramaType.None);
		this.splitCaptureType = new Property<>("CaptureMode.SplitCaptureType", 1, this.propertyOwnerKey, null);
		this.proCaptureType = new Property<>("CaptureMode.ProPhotoType", 1, this.propertyOwnerKey, ProPhotoType.none);
		this.defaultPhotoBoothPattern = new Property<>("CaptureMode.DefaultPhotoBoothPattern", 1, this.propertyOwnerKey, null);
		this.ufocusType = new Property<>("CaptureMode.UFocusType", 1, this.propertyOwnerKey, null);
		// State is owned by the private key, so subclasses holding propertyOwnerKey cannot set it;
		// only changeState() moves it.
		this.state = new Property<>("CaptureMode.State", 3, this.m_PrivatePropertyOwnerKey, State.Exited);
		this.needRestartPreviewAfterEntering = new Property<>("CaptureMode.NeedRestartPreviewAfterEntering", 3, this.propertyOwnerKey, false);
		this.use3DPreviewRendering = new Property<>("CaptureMode.Use3DPreviewRendering", 3, this.propertyOwnerKey, false);
		this.isHyperlapseVideoMode = new Property<>("CaptureMode.isHyperlapseVideoMode", 3, this.propertyOwnerKey, false);

		this.isNeedCleanEffectAndSceneForNewIntent = new Property<>("CaptureMode.isNeedCleanEffectAndSceneForNewIntent", 3, this.propertyOwnerKey, true);
		
		// disable event logs
		this.disableEventLogs(CaptureMode.EVENT_STATE_CHANGED, 4);

		// set default values
		this.m_Name = name;
		this.m_CameraActivity = cameraActivity;
		// The camera thread comes from the activity, and construction fails without one.
		this.m_CameraThread = cameraActivity.getCameraThread();
		this.m_PreferredSettingsName = preferredSettingsName;
		this.m_EffectContext.setCameraType(cameraType);

		// check camera thread
		if (this.m_CameraThread == null)
		{
			LOG.E(this.TAG, "No camera thread");
			throw new IllegalArgumentException("No camera thread");
		}

		// setup event handlers
		this.isFlashSupported.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> propertyKey, PropertyChangedEventArgs<Boolean> e)
			{
				// Flash support can change while entered; the new value is applied at once.
				CaptureMode.this.updateFlashState(e.newValue);
			}
		});
		this.m_CameraActivity.getComponentManager().addEventHandler(ComponentManager.EVENT_COMPONENT_ADDED, m_ComponentAddedHandler = new EventHandler<ComponentEventArgs>()
		{
			@Override
			public void onEventReceived(Object publisher, EventKey<ComponentEventArgs> key, ComponentEventArgs e)
			{
				// The first enabled flash controller is kept, and flash state is applied to it.
				// The handler then removes itself, so later controllers are ignored.
				if ((e.component instanceof IFlashController) && e.component.isInterfaceEnabled(IFlashController.class))
				{
					CaptureMode.this.m_FlashController = (IFlashController) e.component;
					CaptureMode.this.updateFlashState();
					CaptureMode.this.m_CameraActivity.getComponentManager().removeEventHandler(ComponentManager.EVENT_COMPONENT_ADDED, this);
				} // if
			}
		});
		m_CameraActivity.addEventHandler(HTCCamera.EVENT_NEW_INTENT, m_NewIntentHandler = new EventHandler<EventArgs>(){

			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
				// Effects and scenes are cleared on a new intent unless this mode sets the
				// property to false.
				if(!isNeedCleanEffectAndSceneForNewIntent.getValue()){
					LOG.V(TAG,"EVENT_NEW_INTENT isNeedCleanEffectAndSceneForNewIntent is false");
				} else {
					m_EffectContext.clearEffectsAndScenes();
				}
			}
		});
		m_CameraActivity.isResettingToDefault.addChangedCallback(m_ResettingToDefaultCallback = new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Property<Boolean> propertyKey, PropertyChangedEventArgs<Boolean> e) {
				// The callback reacts to a change, so an old value of true means resetting to
				// default has just finished.
				if(e.oldValue) {
					m_EffectContext.clearEffectsAndScenes();
				}
			}
		});

		registerComponentReadyCallback();


	}

	//
	// Protected Constructor - copy instance
	//
	protected CaptureMode(CaptureMode captureMode, String preferredSettingsName)
	{

		// The chained constructor takes the camera type, for the property and the effect context.
		// State and custom settings are not copied, so a copy starts Exited and creates its own
		// settings on demand.
		this(captureMode.m_Name, captureMode.m_CameraActivity, preferredSettingsName, captureMode.cameraType.getValue());
		//
		this.cameraType.setValue(this.propertyOwnerKey, captureMode.cameraType.getValue());
		this.cameraAPI.setValue(this.propertyOwnerKey, captureMode.cameraAPI.getValue());
		this.captureSessionType.setValue(this.propertyOwnerKey, captureMode.captureSessionType.getValue());
		this.canChangeDefaultSettings.setValue(this.propertyOwnerKey, captureMode.canChangeDefaultSettings.getValue());
		this.defaultCameraMode.setValue(this.propertyOwnerKey, captureMode.defaultCameraMode.getValue());
		this.isDualCameraMode.setValue(this.propertyOwnerKey, captureMode.isDualCameraMode.getValue());
		this.isFlashSupported.setValue(this.propertyOwnerKey, captureMode.isFlashSupported.getValue());
		this.isPhotoBoothMode.setValue(this.propertyOwnerKey, captureMode.isPhotoBoothMode.getValue());
		this.isPhotoModeSupported.setValue(this.propertyOwnerKey, captureMode.isPhotoModeSupported.getValue());
		this.isPhotoSceneSupported.setValue(this.propertyOwnerKey, captureMode.isPhotoSceneSupported.getValue());
		this.isSupported.setValue(this.propertyOwnerKey, captureMode.isSupported.getValue());
		this.isVideoModeSupported.setValue(this.propertyOwnerKey, captureMode.isVideoModeSupported.getValue());
		this.isVideoSceneSupported.setValue(this.propertyOwnerKey, captureMode.isVideoSceneSupported.getValue());
		this.isZoeMode.setValue(this.propertyOwnerKey, captureMode.isZoeMode.getValue());
        this.panoramaType.setValue(this.propertyOwnerKey, captureMode.panoramaType.getValue());
		this.splitCaptureType.setValue(this.propertyOwnerKey, captureMode.splitCaptureType.getValue());
		this.proCaptureType.setValue(this.propertyOwnerKey, captureMode.proCaptureType.getValue());
		this.defaultPhotoBoothPattern.setValue(this.propertyOwnerKey, captureMode.defaultPhotoBoothPattern.getValue());
		this.ufocusType.setValue(this.propertyOwnerKey, captureMode.ufocusType.getValue());
		this.isHyperlapseVideoMode.setValue(this.propertyOwnerKey, captureMode.isHyperlapseVideoMode.getValue());
		this.isNeedCleanEffectAndSceneForNewIntent.setValue(this.propertyOwnerKey, captureMode.isNeedCleanEffectAndSceneForNewIntent.getValue());
	}

	//
	// Raise state-change event
	//
	private void changeState(State state)
	{
		// The event is raised only when setValue() reports a change, so repeating the current
		// state raises nothing.
		if (this.state.setValue(this.m_PrivatePropertyOwnerKey, state))
		{
			this.raiseEvent(EVENT_STATE_CHANGED, new CaptureModeEventArgs(this));
		}
	}

	//
	// Clone
	//
	public abstract CaptureMode clone(String preferredSettingsName);
	/**
	 * Clones with no preferred settings name.
	 */
	@Override
	public CaptureMode clone()
    {
		return this.clone(null);
	}

	/**
	 * return camera activity
	 */
	public final HTCCamera getCameraActivity()
    {
		return this.m_CameraActivity;
	}
	/**
	 * return camera thread
	 */
	public final CameraThread getCameraThread()
	{
		return this.m_CameraThread;
	}

	/**
	 * Get custom settings
	 */
	public final CameraSettings getCustomSettings()
	{
		// check cached
		if(!this.m_IsCustomSettingsChecked)
		{
			// check thread
			this.threadAccessCheck();

			// check state
			switch (this.state.getValue())
			{
				// Nothing is cached in these states, and null is returned.
				case Releasing:
				case Released:
					LOG.E(this.TAG, "getCustomSettings() - Capture mode is releasing or released");
					return null;
			}

			// create custom settings
			this.m_IsCustomSettingsChecked = true;
			this.m_CustomSettings = this.onCreateCustomSettings(this.m_PreferredSettingsName);
		} // if

		// done
		return this.m_CustomSettings;
	}


	//
	// Get display name
	//
	public String getDisplayName()
	{
		// The name is shown in brackets by default; subclasses override it for real text.
		return "[" + this.m_Name + "]";
	}

    public String getDisplayName(CameraMode mode) {
        return getDisplayName();
    }

    //
	// Get display name in captial text
	//
	public String getCaptialDisplayName(){
		return "[" + this.m_Name.toUpperCase() + "]";
	}

	//
	// Get image resource id
	//
	public int getImageResourceId(ImageUsage imageUsage)
	{
		// Returns 0 when a mode has no image for the given usage.
		return 0;
	}

	//
	// Get name
	//
	public final String getName()
	{
		return this.m_Name;
	}


	//
	// Check if user defined
	//
	public boolean isUserDefined()
	{
		// Built-in modes return false.
		return false;
	}

	//
	// Enter
	//
	public final boolean enter(CaptureMode prevCaptureMode, int flags)
	{
		this.threadAccessCheck();
		if(!this.state.equals(State.Exited))
		{
			LOG.E(this.TAG, "enter() - Current state is " + this.state);
			return false;
		} // if

		LOG.V(this.TAG, "enter() - Previous mode : ", prevCaptureMode, ", flags : ", flags);

		// raise entering state
		this.changeState(State.Entering);
		// enter mode
		try
		{
			// prepare effect context
			this.prepareEffectContext(this.m_EffectContext);

			// set effect context
			if(this.m_EffectContextUpdateMode == EffectContextUpdateMode.SET_ON_ENTERING)
			{
				this.setEffectContext(this.m_EffectContext);
			} // if

			// do entering
			if (this.onEnter(prevCaptureMode, flags))
			{
				// onEnter() may exit or release this mode on the same thread; if so, report
				// failure and leave the state it reached.
				if (!this.state.equals(State.Entering))
				{
					LOG.E(this.TAG, "enter() - Exit mode while entering mode");
				} // if
				else
				{
					// This runs while the state is still Entering, which updateFlashState()
					// accepts, so flash is applied before listeners see Entered.
					this.updateFlashState();
					this.changeState(State.Entered);
					if(this.m_EffectContextUpdateMode == EffectContextUpdateMode.SET_ON_ENTERED)
					{
						this.setEffectContext(this.m_EffectContext);
					} // if
					return true; // done
				} // if
			} // if
			LOG.E(this.TAG, "enter() - Fail to enter mode");
		}
		catch (Throwable ex)
		{
			LOG.E(this.TAG, "enter() - Fail to enter mode", ex);
		} // catch

		// enter failed
		switch (this.state.getValue())
		{
			case Releasing:
			case Released:
				// state has been changed, so we still keep the latest state
				break;

			default:
				// reset state, and drop the effect context set while entering
				CloseableHandle.close(this.m_EffectContextHandle, 0);
				this.changeState(State.Exited);
				break;
		}

		// return failure
		return false;
	}


	//
	// Exit
	//
	public final void exit(CaptureMode nextCaptureMode, int flags)
	{
		this.threadAccessCheck();
		// Only Entering or Entered can be exited; other states are logged and ignored.
		switch (this.state.getValue())
		{
			case Entering:
			case Entered:
				LOG.V(this.TAG, "exit() - Next mode : ", nextCaptureMode, ", flags : ", flags);
				//
				this.changeState(State.Exiting);
				//
				int cheFlags = 0;
				try
				{
					// exit flag 1 maps to close flag 2 of the effect context handle
					if((flags & 1) != 0)
					{
						cheFlags |= 2;
					} // if
					try
					{
						this.onExit(nextCaptureMode, flags);
						CloseableHandle.close(this.m_EffectContextHandle, cheFlags);
					}
					catch (Throwable ex)
					{
						LOG.E(this.TAG, "exit() - Error occurred while exiting mode", ex);
					}
				}
				finally
				{
					// The state is Exiting here, so this gives back any flash this mode disabled.
					this.updateFlashState();
					this.changeState(State.Exited);
				} // try-finally
				break;

			default: // does nothing
				LOG.W(this.TAG, "exit() - Current state is " + this.state);
				break;
		}
	}
	
	/**
	 * Called by base class to create custom settings
	 * this is where developer creates CameraSettings of Capture Mode
	 * @param preferredName: specific name of custom settings, extract from capture mode type
	 */
	protected CameraSettings onCreateCustomSettings(String preferredName)
	{
		// Returns null by default, meaning the mode has no custom settings.
		return null;
	}

	/**
	 * Called by base class when entering custom mode.
	 * @param prevCaptureMode Previous capture mode.
	 * @param flags Flags.
	 * @return Whether entering succeeded.
	 */
	protected abstract boolean onEnter(CaptureMode prevCaptureMode, int flags);

	/**
	 * Called by base class when exiting custom mode
	 * when we will change from capture mode A to capture mode B, developer can do something here
	 */
	protected abstract void onExit(CaptureMode nextCaptureMode, int flags);

	/**
	 * Prepare effect context.
	 * @param effectContext The effect context to prepare.
	 */
	protected void prepareEffectContext(EffectContext effectContext)
    {

	}

	/**
	 * Force refresh the effect context.
	 */
	protected void refreshEffectContext()
	{
		// prepare effect context
		EffectContext effectContext = new EffectContext();
		CameraType targetCameraType = this.cameraType.getValue();
		if (targetCameraType != null)effectContext.setCameraType(targetCameraType);
		this.prepareEffectContext(effectContext);

		// set effect context
		CloseableHandle prevEffectContextHandle = this.m_EffectContextHandle;
		// The new context is set before the old handle is closed.
		this.setEffectContext(effectContext);
		CloseableHandle.close(prevEffectContextHandle, 0);

		// update
		this.m_EffectContext = effectContext;
	}

	/**
	 * Release all resources allocated by this custom mode.
	 */
	@Override
	public final void release()
	{
		// check thread
		this.threadAccessCheck();

		// check state
		switch (this.state.getValue())
		{
			case Releasing:
			case Released:
				LOG.W(this.TAG, "release() - Current state is " + this.state);
				return;
		}

		//
		LOG.V(this.TAG, "release()");

		// exit capture mode
		if (this.state.equals(State.Entering) || this.state.equals(State.Entered))
		{
			LOG.W(this.TAG, "release() - Exit capture mode");
			// Exiting first makes onExit() run before onRelease().
			this.exit(null, 0);
		}

		// raise state-change event
		this.changeState(State.Releasing);

		// release
		try
		{
			this.onRelease();
		}
		catch (Throwable ex)
		{
			LOG.E(this.TAG, "release() - Error occurred while releasing", ex);
		}
		finally
		{
			// Released is set even if onRelease() throws.
			this.changeState(State.Released);
		} // try-finally

		// release custom settings
		if (this.m_CustomSettings != null)
		{
			this.m_CustomSettings.release();
			this.m_CustomSettings = null;
		}

		// remove handlers registered on the activity
		this.m_CameraActivity.getComponentManager().removeEventHandler(ComponentManager.EVENT_COMPONENT_ADDED, this.m_ComponentAddedHandler);
		this.m_CameraActivity.removeEventHandler(HTCCamera.EVENT_NEW_INTENT, this.m_NewIntentHandler);
		this.m_CameraActivity.isResettingToDefault.removeChangedCallback(this.m_ResettingToDefaultCallback);
		this.m_CameraActivity.removePropertyChangedCallback(HTCCamera.PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED, this.m_ComponentReadyCallback);

		// destroy all property
		Property.destroyAllProperties(this.m_PrivatePropertyOwnerKey);
		Property.destroyAllProperties(this.propertyOwnerKey);

		// destroy events
		Event.destroyAllEvents(this);
	}

	/**
	 * Called by base class when releasing capture mode.
	 */
	protected void onRelease()
	{

	}

	/**
	 * Set specific default capture mode,
	 * usually used in some specific scene which need to change to specific photo/video capture mode
	 */
	public boolean setDefaultCameraMode(CameraMode targetMode)
	{
		// Returns false by default; subclasses that support a target mode override it.
		return false;
	}

	/**
	 * Set effect context
	 */
	private void setEffectContext(EffectContext effectContext)
	{
		// prepare effect manager
		if(this.m_EffectManager == null)
		{
			// The effect manager is looked up lazily and cached. Without one, no context is set
			// and the handle field is left unchanged.
			this.m_EffectManager = this.getCameraActivity().getComponentManager().getComponent(IEffectManager.class);
		} // if
		if(this.m_EffectManager != null)
			this.m_EffectContextHandle = this.m_EffectManager.setEffectContext(effectContext, effectContext.getFlags());
	}

	//
	// Translate to display string
	//
	@Override
	public String toString()
	{
		return this.m_Name;
	}
	//
	// Update flash state
	//
	private void updateFlashState()
	{
		this.updateFlashState(this.isFlashSupported.getValue());
	}
	//
	// Update flash state
	//
	private void updateFlashState(boolean isSupported)
	{
		if (this.state.equals(State.Entered) || this.state.equals(State.Entering))
		{
			// True when the current flash state disagrees with the wanted one. Example:
			// supported=true with disabled=true means flash must be re-enabled; supported=false
			// with disabled=false means it must be disabled.
			if (isSupported == this.m_IsFlashDisabled)
			{
				// prepare flash controller
				if (this.m_FlashController == null)
				{
					this.m_FlashController = this.getCameraActivity().getComponentManager().getComponent(IFlashController.class);
					// Return before m_IsFlashDisabled changes, so a later call retries once a
					// controller exists.
					if (this.m_FlashController == null)
					{
						LOG.W(this.TAG, "updateFlashState() - No IFlashController");
						return;
					} // if
				} // if

				// change state
				this.m_IsFlashDisabled = !isSupported;
				if (isSupported && this.m_FlashDisabledHandle != null)
				{
					this.m_FlashController.enableFlash(this.m_FlashDisabledHandle);
					this.m_FlashDisabledHandle = null;
				}
				else
					this.m_FlashDisabledHandle = this.m_FlashController.disableFlash();
			} // if
		}
		else if (this.m_IsFlashDisabled)
		{
			this.m_IsFlashDisabled = false;
			if (this.m_FlashDisabledHandle != null)
			{
				this.m_FlashController.enableFlash(this.m_FlashDisabledHandle);
				this.m_FlashDisabledHandle = null;
			}
		}
	}

	//update all default settings
	//default impl, it should be override by the subclass if needed
	public void updateDefaultSettings()
	{

	}
	//
	// Show / hide intro UI
	//
	public boolean showIntroUI(boolean show)
	{
		// Returns false when there is no introduction component.
		return mCaptureModeIntroduction == null ? false : mCaptureModeIntroduction.showIntroUI(show) ;
	}

	/**
	 * Check if the intro ui of the CaptureMode had ever been shown; the introduction component is
	 * removed once it reports that it has been shown
	 * @return: true, if it had ever been shown, there is no introduction or the check failed, otherwise false
     */
	public boolean isIntroductionEverShown(){
		boolean bEverShown = true;
		if (null == mCaptureModeIntroduction) {
			return bEverShown;
		}
		try {
			bEverShown = mCaptureModeIntroduction.isIntroductionEverShown();
			if (bEverShown) {
				removeCaptureModeIntroductionComponent();
			}
		} catch (Exception e) {
			LOG.W(TAG, "isIntroductionEverShown() : " + e);
		}
		return bEverShown;
	}


	private void registerComponentReadyCallback()
	{
		m_ComponentReadyCallback = new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Object publisher, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
				// The introduction component is added only once the activity reports its lazy
				// components are initialized.
				if(e.newValue && mCaptureModeIntroduction != null)
					getCameraActivity().getComponentManager().addComponent(mCaptureModeIntroduction);
			}
		};
		HTCCamera htcCamera = this.getCameraActivity();
		htcCamera.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED, m_ComponentReadyCallback);
	}
	
	protected void removeCaptureModeIntroductionComponent()
	{
		if (mCaptureModeIntroduction != null) {
			getCameraActivity().getComponentManager().removeComponent(mCaptureModeIntroduction);
			mCaptureModeIntroduction.release();
			// Clearing the field makes later calls, and showIntroUI(), no-ops.
			mCaptureModeIntroduction = null;
		}
	}

	public View getIntroUIBaseView()
	{
		return null;
	}

	//
	// Fields
	//
	private final HTCCamera m_CameraActivity; // Camera activity
	private final CameraThread m_CameraThread; // Camera thread
	private boolean m_IsCustomSettingsChecked; // Whether custom settings has been checked or not
	private CameraSettings m_CustomSettings; // Custom settings
	private EffectContext m_EffectContext = new EffectContext(); // Effect context
	private CloseableHandle m_EffectContextHandle; // Effect context handle
	private EventHandler<ComponentEventArgs> m_ComponentAddedHandler; // Handlers registered on the activity
	private EventHandler<EventArgs> m_NewIntentHandler;
	private PropertyChangedCallback<Boolean> m_ResettingToDefaultCallback;
	private com.htc.camera2.base.PropertyChangedCallback<Boolean> m_ComponentReadyCallback;
	protected IEffectManager m_EffectManager; // Effect manager
	/**
	 * Subclasses may change this before enter() to move the update to after Entered, or to NONE.
	 */
	protected EffectContextUpdateMode m_EffectContextUpdateMode = EffectContextUpdateMode.SET_ON_ENTERING; // Effect context update mode
	private IFlashController m_FlashController; // Flash controller
	private Handle m_FlashDisabledHandle; // Flash disabled handle
	private boolean m_IsFlashDisabled; // Whether flash has been disabled or not
	private final String m_Name; // Mode name
	private final Object m_PrivatePropertyOwnerKey = new Object(); // Private property owner key
	protected final Object propertyOwnerKey = new Object(); // Property owner key
	private final String m_PreferredSettingsName; // Preferred name of custom settings
	private boolean mSupportIntroUI = false; //Default don't support intro UI
	protected CaptureModeIntroduction mCaptureModeIntroduction;

}
