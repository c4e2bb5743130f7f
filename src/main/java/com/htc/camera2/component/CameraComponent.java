package com.htc.camera2.component;

import android.animation.Animator;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.htc.camera2.AnimationManager;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ISettingsManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.LOG;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;

/** Base camera component class*/
public abstract class CameraComponent extends Component
{
	// Constants
	public static final int UI_FADE_IN_DURATION = 400;
	public static final int UI_FADE_OUT_DURATION = 400;
	public static final int UI_FAKE_ROTATION_TIMEOUT = 1000;
	public static final int UI_ROTATE_DURATION = 400;
	/**
	 * Bit flags kept in m_RotationFlags.
	 */
	private static final int ROTATION_FLAG_ENABLE_FAKE_ROTATION = (1 << 1);
	private static final int ROTATION_FLAG_ENABLE_ROTATION_CHANGE = (1 << 0);


	// Private fields
	private int m_BaseLayoutID;
	private View m_BaseLayout;
	private int m_ContentLayoutID;
	private View m_ContentLayout;
	private final HTCCamera m_CameraActivity;
	private final CameraThread m_CameraThread;
	private final DependencyThreadType m_DependencyThreadType;
	private final PropertyChangedCallback<UIRotation> m_FakeRotationChangedCallback = new PropertyChangedCallback<UIRotation>()
	{
		@Override
		public void onPropertyChanged(Property<UIRotation> property, PropertyChangedEventArgs<UIRotation> e)
		{
			// A null new value means the fake rotation ended. The exit is reported even if the
			// fake flag has since been cleared, but entering is reported only while the flag is
			// set.
			if(e.newValue == null)
					onExitingFakeUIRotation(e.oldValue, m_RotationManager.rotation.getValue());
			else if((m_RotationFlags & ROTATION_FLAG_ENABLE_FAKE_ROTATION) != 0)
					onEnteringFakeUIRotation(e.newValue, m_RotationManager.rotation.getValue());
		}
		@Override
		public String toString()
		{
			// The trailing asterisk marks this callback as belonging to this component when it is
			// printed.
			return CameraComponent.this.toString() + "*";
		}
	};
	private IUIRotationManager m_RotationManager;
	/**
	 * Both notifications are on by default. Subclasses opt out through the disable methods.
	 */
	private int m_RotationFlags = (ROTATION_FLAG_ENABLE_ROTATION_CHANGE | ROTATION_FLAG_ENABLE_FAKE_ROTATION);
	private boolean m_InflateViewAutomatically = true;
	private boolean m_IsContentLayoutPrepared;
	private final PropertyChangedCallback<UIRotation> m_RotationChangedCallback = new PropertyChangedCallback<UIRotation>()
	{
		@Override
		public void onPropertyChanged(Property<UIRotation> property, PropertyChangedEventArgs<UIRotation> e)
		{
			// While fake rotation is enabled and a fake value is set, real rotation changes are
			// not passed on. The fake value stays the effective rotation until it is cleared. The
			// exit path then reports the jump to the real rotation.
			if((m_RotationFlags & ROTATION_FLAG_ENABLE_FAKE_ROTATION) == 0 || m_RotationManager.fakeRotation.isValueEquals(null))
				onUIRotationChanged(e.oldValue, e.newValue);
		}
		@Override
		public String toString()
		{
			return CameraComponent.this.toString() + "*";
		}
	};
	private ISettingsManager m_SettingsManager;
	private Resources m_Resources;


	/** Initialize new CameraComponent instance.
	 * @param name Component name.
	 * @param cameraActivity Camera activity.
	 * @param cameraThread Camera thread.
	 * @param baseLayoutID Resource ID of base layout.
	 * @param contentLayoutID Resource ID of content layout.*/
	protected CameraComponent(String name, boolean hasHandler, HTCCamera cameraActivity, CameraThread cameraThread, int baseLayoutID, int contentLayoutID)
	{
		// call super
		super(name, hasHandler);

		// check parameters
		if(cameraActivity == null)
		{
			Debugger.printArgumentNullLog("cameraActivity");
			throw new IllegalArgumentException("'cameraActivity' is null");
		}
		if(cameraThread == null)
		{
			Debugger.printArgumentNullLog("cameraThread");
			throw new IllegalArgumentException("'cameraThread' is null");
		}

		// initialize fields
		m_BaseLayoutID = baseLayoutID;
		m_CameraActivity = cameraActivity;
		m_CameraThread = cameraThread;
		m_ContentLayoutID = contentLayoutID;

		Thread thread = Thread.currentThread();
		// The thread that runs the constructor fixes the dependency type for the component's
		// lifetime. It decides which verify methods pass and which source getCameraMode,
		// getCameraType and getSettings read.
		if (thread == cameraActivity.getMainLooper().getThread())
		{
			m_DependencyThreadType = DependencyThreadType.UIThread;
		}
		else if (thread == (Thread)cameraThread)
		{
			m_DependencyThreadType = DependencyThreadType.CameraThread;
		}
		else
		{
			m_DependencyThreadType = DependencyThreadType.Other;
		}
	}


	/** Initialize new CameraComponent instance.
	 * @param name Component name.
	 * @param cameraThread Camera thread.*/
	protected CameraComponent(String name, boolean hasHandler, CameraThread cameraThread)
	{
		// A null cameraThread fails here with a NullPointerException, before the main
		// constructor's argument check.
		this(name, hasHandler, cameraThread.getCameraActivity(), cameraThread, 0, 0);
	}


	/** Initialize new CameraComponent instance.
	 * @param name Component name.
	 * @param cameraActivity Camera activity.
	 * @param baseLayoutID Resource ID of base layout.
	 * @param contentLayoutID Resource ID of content layout.*/
	protected CameraComponent(String name, boolean hasHandler, HTCCamera cameraActivity, int baseLayoutID, int contentLayoutID)
	{
		// A null cameraActivity fails here with a NullPointerException, before the main
		// constructor's argument check.
		this(name, hasHandler, cameraActivity, cameraActivity.getCameraThread(), baseLayoutID, contentLayoutID);
	}


	/** Initialize new CameraComponent instance.
	 * @param name Component name.
	 * @param cameraActivity Camera activity.*/
	protected CameraComponent(String name, boolean hasHandler, HTCCamera cameraActivity)
	{
		// A null cameraActivity fails here with a NullPointerException, before the main
		// constructor's argument check.
		this(name, hasHandler, cameraActivity, cameraActivity.getCameraThread(), 0, 0);
	}


	/** Initialize new CameraComponent instance.
	 * @param name Component name.
	 * @param cameraActivity Camera activity.
	 * @param cameraThread Camera thread.*/
	protected CameraComponent(String name, boolean hasHandler, HTCCamera cameraActivity, CameraThread cameraThread)
	{
		this(name, hasHandler, cameraActivity, cameraThread, 0, 0);
	}


	/** Initialize new CameraComponent instance.
	 * @param name Component name.
	 * @param cameraActivity Camera activity.
	 * @param cameraThread Camera thread.
	 * @param baseLayoutID Resource ID of base layout.*/
	protected CameraComponent(String name, boolean hasHandler, HTCCamera cameraActivity, CameraThread cameraThread, int baseLayoutID)
	{
		this(name, hasHandler, cameraActivity, cameraThread, baseLayoutID, 0);
	}


	/** Collapse content layout.*/
	protected final void collapseContentLayout()
	{
		// check state
		verifyUIThreadAccess();

		// collapse content layout
		if(m_ContentLayout != null && m_BaseLayout instanceof ViewGroup)
		{
			((ViewGroup)m_BaseLayout).removeView(m_ContentLayout);
			// m_ContentLayout is kept so that a later prepareContentLayout re-adds the same view
			// instead of inflating a new one.
			m_IsContentLayoutPrepared = false;
		}
	}


	/** Called to de-initialize component.*/
	@Override
	protected void deinitializeOverride()
	{
		// remove property callbacks
		if(m_RotationManager != null)
		{
			// Callbacks are removed according to the flags. This matches registration, because
			// enable and disable update the flag and the registration together.
			if((m_RotationFlags & ROTATION_FLAG_ENABLE_FAKE_ROTATION) != 0)
				m_RotationManager.fakeRotation.removeChangedCallback(m_FakeRotationChangedCallback);
			if((m_RotationFlags & ROTATION_FLAG_ENABLE_ROTATION_CHANGE) != 0)
				m_RotationManager.rotation.removeChangedCallback(m_RotationChangedCallback);
			m_RotationManager = null;
		}
		
		// clear fields
		m_Resources = null;
		m_SettingsManager = null;

		// call super
		super.deinitializeOverride();
	}


	/** Disable inflating view of base layout automatically.*/
	protected final void disableAutoInflateView()
	{
		// check thread
		verifyUIThreadAccess();

		m_InflateViewAutomatically = false;
	}


	/** Disable fake UI rotation change notification.*/
	protected final void disableFakeUIRotation()
	{
		// check thread
		verifyUIThreadAccess();

		// check fake rotation flag
		if((m_RotationFlags & ROTATION_FLAG_ENABLE_FAKE_ROTATION) == 0)
			return;

		// clear flag
		m_RotationFlags &= ~ROTATION_FLAG_ENABLE_FAKE_ROTATION;
		// The flag is cleared even without a manager, so a later link will not register this
		// callback.
		if(m_RotationManager == null)
			return;

		// remove properted changed callback
		m_RotationManager.fakeRotation.removeChangedCallback(m_FakeRotationChangedCallback);
	}


	/** Disable UI rotation change notification.*/
	protected final void disableUIRotationChangeNotification()
	{
		// check thread
		verifyUIThreadAccess();

		// check rotation change flag
		if((m_RotationFlags & ROTATION_FLAG_ENABLE_ROTATION_CHANGE) == 0)
			return;

		// clear flag
		m_RotationFlags &= ~ROTATION_FLAG_ENABLE_ROTATION_CHANGE;
		// The flag is cleared even without a manager, so a later link will not register this
		// callback.
		if(m_RotationManager == null)
			return;

		// remove properted changed callback
		m_RotationManager.rotation.removeChangedCallback(m_RotationChangedCallback);
	}


	/** Enable inflating view of base layout automatically.*/
	protected final void enableAutoInflateView()
	{
		// check thread
		verifyUIThreadAccess();

		m_InflateViewAutomatically = true;
	}


	/** Enable fake UI rotation change notification.*/
	protected final void enableFakeUIRotation()
	{
		// check thread
		verifyUIThreadAccess();

		// check fake rotation flag
		if((m_RotationFlags & ROTATION_FLAG_ENABLE_FAKE_ROTATION) != 0)
			return;

		// set flag
		m_RotationFlags |= ROTATION_FLAG_ENABLE_FAKE_ROTATION;
		// When not running, only the flag is set. linkToRotationManager registers the callback
		// during initialization.
		if(!isRunning())
			return;

		// get UI rotation manager
		if(m_RotationManager == null)
		{
			// This is a synchronous lookup. If the manager is missing, the flag stays set but no
			// callback is registered.
			m_RotationManager = this.getUIComponent(IUIRotationManager.class);
			if(m_RotationManager == null)
			{
				LOG.E(TAG, "enableFakeUIRotation() - No IUIRotationManager interface");
				return;
			}
		}

		// add property changed callback
		m_RotationManager.fakeRotation.addChangedCallback(m_FakeRotationChangedCallback);
	}


	/** Enable UI rotation change notification.*/
	protected final void enableUIRotationChangeNotification()
	{
		// check thread
		verifyUIThreadAccess();

		// check rotation change flag
		if((m_RotationFlags & ROTATION_FLAG_ENABLE_ROTATION_CHANGE) != 0)
			return;

		// set flag
		m_RotationFlags |= ROTATION_FLAG_ENABLE_ROTATION_CHANGE;
		// When not running, only the flag is set. linkToRotationManager registers the callback
		// during initialization.
		if(!isRunning())
			return;

		// get UI rotation manager
 		if(m_RotationManager == null)
		{
			// This is a synchronous lookup. If the manager is missing, the flag stays set but no
			// callback is registered.
			m_RotationManager = this.getUIComponent(IUIRotationManager.class);
			if(m_RotationManager == null)
			{
				LOG.E(TAG, "enableUIRotationChangeNotification() - No IUIRotationManager interface");
				return;
			}
		}

		// add property changed callback
		m_RotationManager.rotation.addChangedCallback(m_RotationChangedCallback);
	}


	/** Get root layout of component.*/
	protected final View getBaseLayout()
	{
		// check thread
		verifyUIThreadAccess();

		// check layout
		if(m_BaseLayout != null || m_BaseLayoutID == 0)
			return m_BaseLayout;

		// get view from activity
		m_BaseLayout = this.getCameraActivity().findViewById(m_BaseLayoutID);

		// inflate view (if possible)
		if(m_BaseLayout instanceof ViewStub)
			m_BaseLayout = ((ViewStub)m_BaseLayout).inflate();

		// return view
		return m_BaseLayout;
	}


	/** Get camera activity 
	 * @see #getCameraThread()
	 */
	public final HTCCamera getCameraActivity()
	{
		return m_CameraActivity;
	}


	/** Get camera controller (ONLY accessible on camera thread).
	 * @see #getCameraMode()
	 * @see #getCameraThread()
	 * @see #getCameraType()
	 */
	protected final CameraController getCameraController()
	{
		// check state
		verifyCameraThreadAccess();

		// get camera controller
		return m_CameraThread.getCameraController();
	}


	/** Get current camera mode
	 * @see #getCameraType()
	 */
	protected CameraMode getCameraMode()
	{
		switch(this.m_DependencyThreadType)
		{
			case UIThread:
				return m_CameraActivity.cameraMode.getValue();

			case CameraThread:
				return m_CameraThread.mode.getValue();
		}

		// Components created on any other thread cannot read the camera mode.
		throw new IllegalStateException();
	}


	/** Get camera thread.
	 * @see #getCameraActivity()
	 * @see #getCameraController()
	 * @see #getCameraType()
	 */
	public final CameraThread getCameraThread()
	{
		return m_CameraThread;
	}


	/** Get component from camera thread.
	 * @see #getUIComponent(Class)
	 */
	protected final <T> T getCameraThreadComponent(Class<T> type)
	{
		ComponentManager manager = this.m_CameraThread.getComponentManager();
		// Returns null if the camera thread has no component manager.
		return manager != null ? manager.getComponent(type) : null;
	}


	/** Get current camera type
	 * @see #getCameraMode()
	 */
	protected CameraType getCameraType()
	{
		switch(this.m_DependencyThreadType)
		{
			case UIThread:
				return m_CameraActivity.cameraType.getValue();

			case CameraThread:
				return m_CameraThread.cameraType.getValue();
		}

		// Components created on any other thread cannot read the camera type.
		throw new IllegalStateException();
	}


	/** Get color.
	 * @param id Resource ID of color.*/
	protected final int getColor(int id)
	{
		return this.getResources().getColor(id);
	}


	/** Get resource ID of content layout.*/
	protected int getContentLayoutID()
	{
		return m_ContentLayoutID;
	}


	/** Get dependency thread type.*/
	public final DependencyThreadType getDependencyThreadType()
	{
		return m_DependencyThreadType;
	}


	/** Get dimension.
	 * @param id Resource ID of dimension.*/
	protected final int getDimension(int id)
	{
		return this.getResources().getDimensionPixelSize(id);
	}


	/** Get drawable.
	 * @param id Resource ID of drawable.*/
	protected final Drawable getDrawable(int id)
	{
		return this.getResources().getDrawable(id);
	}


	/**
     * Get current fake UI rotation
     * @see #getUIRotation()*/
	protected final UIRotation getFakeUIRotation()
	{
		// check thread
		if(Thread.currentThread() != m_CameraActivity.getMainThread() || !this.isRunningOrInitializing())
			return null;

		// get UI rotation manager
		if(m_RotationManager == null)
			m_RotationManager = this.getUIComponent(IUIRotationManager.class);

		// get fake UI rotation
		if(m_RotationManager != null)
			return m_RotationManager.fakeRotation.getValue();

		// return null
		return null;
	}


	/**
     * Get resources
     * @see #m_Resources*/
	protected final Resources getResources()
	{
		// Cached from the activity on first use and cleared in deinitializeOverride.
		if(m_Resources == null)
			m_Resources = m_CameraActivity.getResources();
		return m_Resources;
	}


	/** Get current CameraSettings content
	 * @see ISettingsManager#PROPERTY_SETTINGS
	 */
	protected final CameraSettings getSettings()
	{
		if(m_SettingsManager == null)
		{
			// Camera-thread components read settings from the camera thread's components, and all
			// others from the UI components.
			if(m_DependencyThreadType == DependencyThreadType.CameraThread)
				m_SettingsManager = this.getCameraThreadComponent(ISettingsManager.class);
			else
				m_SettingsManager = this.getUIComponent(ISettingsManager.class);
			if(m_SettingsManager == null)
			{
				LOG.E(TAG, "getSettings() - No ISettingsManager interface");
				// A missing settings manager fails every call, because nothing is cached until one
				// is found.
				throw new RuntimeException("No ISettingsManager interface");
			}
		}
		// The manager is cached until deinitialization, while the settings content is read on
		// every call.
		return m_SettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
	}



	/** Get component from UI thread.
	 * @see #getCameraThreadComponent(Class)
	 */
	protected final <T> T getUIComponent(Class<T> type)
	{
		ComponentManager manager = this.m_CameraActivity.getComponentManager();
		// Returns null if the activity has no component manager.
		return manager != null ? manager.getComponent(type) : null;
	}


	/** Get current UI rotation
	 * @see #getFakeUIRotation()
	 * @see #rotateView(View, UIRotation, int)
	 * @see #onUIRotationChanged(UIRotation, UIRotation)
	 */
	protected final UIRotation getUIRotation()
	{
		// check thread
		if(Thread.currentThread() != m_CameraActivity.getMainThread() || !this.isRunningOrInitializing())
			return getCameraActivity().rotation.getValue();

		// get UI rotation manager
		if(m_RotationManager == null)
			m_RotationManager = this.getUIComponent(IUIRotationManager.class);

		// get rotation
		if(m_RotationManager != null)
		{
			// A set fake rotation overrides the real rotation only while fake rotation is enabled.
			if((m_RotationFlags & ROTATION_FLAG_ENABLE_FAKE_ROTATION) != 0)
			{
				UIRotation rotation = m_RotationManager.fakeRotation.getValue();
				if(rotation != null)
					return rotation;
			}
			return m_RotationManager.rotation.getValue();
		}

		// fall back to activity rotation
		return getCameraActivity().rotation.getValue();
	}


	/** Called to initialize component.
	 * @see #getComponent(Class, ComponentGotCallback)
	 * @see #getUIComponent(Class)
	 * @see #getCameraThreadComponent(Class)
	*/
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();

		// Only UI-thread components link the rotation manager and inflate the base layout. Without
		// an owner, linking waits for onBoundToOwner.
		if(m_DependencyThreadType == DependencyThreadType.UIThread)
		{
			// get IUIRotationManager interface (if possible)
			if(this.getOwner() != null)
				linkToRotationManager();

			// get base layout (if needed)
			if(m_InflateViewAutomatically)
				this.getBaseLayout();
		}
	}

	/** link to IUIRotationManager if called on UI thread and needed*/
	private void linkToRotationManager()
	{
		// Link only for UI-thread components that still want rotation or fake-rotation
		// notifications and are not linked yet. Otherwise callbacks would be registered twice.
		if(this.m_DependencyThreadType != DependencyThreadType.UIThread || (m_RotationFlags & (ROTATION_FLAG_ENABLE_FAKE_ROTATION|ROTATION_FLAG_ENABLE_ROTATION_CHANGE)) == 0 || m_RotationManager != null)
			return;

		// Resolved through a callback, so linking may finish after this call returns.
		this.getComponent(IUIRotationManager.class, new ComponentGotCallback<IUIRotationManager>()
		{
			@Override
			public void onComponentGot(IUIRotationManager component, Object param)
			{
				linkToRotationManager(component);
			}
		});
	}
	/**
	 * Callbacks are moved from the old manager to the new one according to the current flags. A
	 * null manager just unlinks.
	 */
	private void linkToRotationManager(IUIRotationManager rotationManager)
	{
		// unbind property changed callback
		if(m_RotationManager != null)
		{
			if((m_RotationFlags & ROTATION_FLAG_ENABLE_FAKE_ROTATION) != 0)
				m_RotationManager.fakeRotation.removeChangedCallback(m_FakeRotationChangedCallback);
			if((m_RotationFlags & ROTATION_FLAG_ENABLE_ROTATION_CHANGE) != 0)
				m_RotationManager.rotation.removeChangedCallback(m_RotationChangedCallback);
		}
		m_RotationManager = rotationManager;

		// bind property changed callback
		if(m_RotationManager != null)
		{
			if((m_RotationFlags & ROTATION_FLAG_ENABLE_FAKE_ROTATION) != 0)
				m_RotationManager.fakeRotation.addChangedCallback(m_FakeRotationChangedCallback);
			if((m_RotationFlags & ROTATION_FLAG_ENABLE_ROTATION_CHANGE) != 0)
				m_RotationManager.rotation.addChangedCallback(m_RotationChangedCallback);
		}
	}


	/** Called when component binds to owner.*/
	@Override
	protected void onBoundToOwner(IComponentOwner owner)
	{
		super.onBoundToOwner(owner);

		// Covers a component bound to its owner after initialization has already started.
		if(this.isRunningOrInitializing())
			linkToRotationManager();
	}


	/**
     * Called when entering fake UI rotation.
     */
	protected void onEnteringFakeUIRotation(UIRotation newFakeRotation, UIRotation currentRotation)
	{
		// Rotations are compared by reference. No change is reported when the fake rotation equals
		// the real one.
		if(newFakeRotation != currentRotation)
			onUIRotationChanged(currentRotation, newFakeRotation);
	}


	/**
     * Called when exiting fake UI rotation.
     */
	protected void onExitingFakeUIRotation(UIRotation oldFakeRotation, UIRotation currentRotation)
	{
		// On exit, the change is reported from the fake rotation back to the real one, and only if
		// they differ.
		if(oldFakeRotation != currentRotation)
			onUIRotationChanged(oldFakeRotation, currentRotation);
	}


	/** Called when component has initialized.
	 * It may called on UI thread or camera thread depends on dependency thread type.
	 */
	@Override
	protected void onInitialized()
	{
		// call super
		super.onInitialized();

		// notify first fake rotation
		if(m_RotationManager != null && (m_RotationFlags & ROTATION_FLAG_ENABLE_FAKE_ROTATION) != 0)
		{
			// The fake callback fires only on changes. A fake rotation that was already set before
			// this component initialized is reported here once.
			UIRotation fakeRotation = m_RotationManager.fakeRotation.getValue();
			if(fakeRotation != null)
				onEnteringFakeUIRotation(fakeRotation, m_RotationManager.rotation.getValue());
		}
	}


	/**
	 * Called when UI rotation changed.
	 * It would be called on rotation manager's changed callback thread.
     */
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation)
	{
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int)
	 * @param view View.
	 * @param toRotation End rotation.*/
	protected final void rotateView(View view, UIRotation toRotation)
	{
		// call another override
		rotateView(view, toRotation, UI_ROTATE_DURATION, null);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int)
	 * @param view View.
	 * @param fromRotation Start rotation.
	 * @param toRotation End rotation.*/
	protected final void rotateView(View view, UIRotation fromRotation, UIRotation toRotation)
	{
		// call another override
		rotateView(view, fromRotation, toRotation, UI_ROTATE_DURATION, (Runnable)null);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param toRotation End rotation.
	 * @param duration end rotation duration.*/
	protected final void rotateView(final View view, UIRotation toRotation, int duration)
	{
		// call another override
		rotateView(view, toRotation, duration, null);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param fromRotation Start rotation.
	 * @param toRotation End rotation.
	 * @param duration end rotation duration.*/
	protected final void rotateView(final View view, UIRotation fromRotation, UIRotation toRotation, int duration)
	{
		// call another override
		rotateView(view, fromRotation, toRotation, duration, (Runnable)null);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param fromDegree Start rotation.
	 * @param toDegree End rotation.*/
	protected final void rotateView(final View view, float fromDegree, float toDegree)
	{
		rotateView(view, fromDegree, toDegree, null);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param toDegree End rotation.*/
	protected final void rotateView(View view, float toDegree)
	{
		// call another override
		rotateView(view, toDegree, null);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param toDegree End rotation.
	 * @param duration End rotation duration.*/
	protected final void rotateView(final View view, float toDegree, int duration)
	{
		rotateView(view, toDegree, duration, null);
	}


	protected final void rotateView(final View view, float fromDegree, float toDegree, int duration)
	{
		rotateView(view, fromDegree, toDegree, duration, (Runnable)null);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param toRotation End rotation.
	 * @param completionCallback Callback will be called on completion.*/
	protected final void rotateView(View view, UIRotation toRotation, Runnable completionCallback)
	{
		// call another override
		rotateView(view, toRotation, UI_ROTATE_DURATION, completionCallback);
	}

	
	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param toRotation End rotation.
	 * @param x rotate pivot x
	 * @param y rotate pivot y*/
	protected final void rotateView(View view, UIRotation toRotation,  int x, int y)
	{
		// call another override
		rotateView(view, toRotation, UI_ROTATE_DURATION, x, y);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param fromRotation Start rotation.
	 * @param toRotation End rotation.
	 * @param completionCallback Callback will be called on completion.*/
	protected final void rotateView(View view, UIRotation fromRotation, UIRotation toRotation, Runnable completionCallback)
	{
		// call another override
		rotateView(view, fromRotation, toRotation, UI_ROTATE_DURATION, completionCallback);
	}
	

	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param fromRotation Start rotation.
	 * @param toRotation End rotation.
	 * @param x rotate pivot x
	 * @param y rotate pivot y*/
	protected final void rotateView(View view, UIRotation fromRotation, UIRotation toRotation, int x, int y)
	{
		// call another override
		rotateView(view, fromRotation, toRotation, UI_ROTATE_DURATION, x, y);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param toRotation End rotation.
	 * @param duration End rotation duration.
	 * @param completionCallback Callback will be called on completion.*/
	protected final void rotateView(final View view, UIRotation toRotation, int duration, Runnable completionCallback)
	{
		// call another override
		if(view != null)
		{
			// calculate degree
			float toDegree = toRotation.getSurfaceDegrees();
			float fromDegree = view.getRotation();
			// Turn the shorter way round. Example: from 0 to 270 differs by 270, so the target
			// becomes -90 and the view turns 90 degrees back instead of 270 forward. From 270 to
			// 0, the start becomes -90 instead.
			if(Math.abs(toDegree - fromDegree) > 180.0f)
			{
				if(toDegree > fromDegree)
					toDegree -= 360.0f;
				else
					fromDegree -= 360.0f;
			}

			// rotate view
			rotateView(view, fromDegree, toDegree, duration, completionCallback);
		}
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param toRotation End rotation.
	 * @param duration End rotation duration.
	 * @param x rotate pivot x
	 * @param y rotate pivot y*/
	protected final void rotateView(final View view, UIRotation toRotation, int duration, int x, int y)
	{
		// call another override
		if(view != null)
		{
			// calculate degree
			float toDegree = toRotation.getSurfaceDegrees();
			float fromDegree = view.getRotation();
			// Same shorter-way rule as the overload above. The start is the view's current
			// rotation, which may already be negative from an earlier wrap. Example: from -90 to
			// 180 differs by 270, so the target becomes -180.
			if(Math.abs(toDegree - fromDegree) > 180.0f)
			{
				if(toDegree > fromDegree)
					toDegree -= 360.0f;
				else
					fromDegree -= 360.0f;
			}

			// rotate view
			rotateView(view, fromDegree, toDegree, duration, x, y);
		}
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param fromRotation Start rotation.
	 * @param toRotation End rotation.
	 * @param duration End rotation duration.
	 * @param completionCallback Callback will be called on completion.*/
	protected final void rotateView(View view, UIRotation fromRotation, UIRotation toRotation, int duration, Runnable completionCallback)
	{
		// call another override

		// calculate degree
		float toDegree = toRotation.getSurfaceDegrees();
		float fromDegree = fromRotation.getSurfaceDegrees();
		// Both ends come from UIRotation values here, not from the view, so the view's current
		// angle is ignored. The shorter-way rule matches the other UIRotation overloads.
		if(Math.abs(toDegree - fromDegree) > 180.0f)
		{
			if(toDegree > fromDegree)
				toDegree -= 360.0f;
			else
				fromDegree -= 360.0f;
		}

		// rotate view
		rotateView(view, fromDegree, toDegree, duration, completionCallback);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param fromRotation Start rotation.
	 * @param toRotation End rotation.
	 * @param duration End rotation duration.
	 * @param x rotate pivot x
	 * @param y rotate pivot y*/
	protected final void rotateView(View view, UIRotation fromRotation, UIRotation toRotation, int duration, int x, int y)
	{
		// call another override

		// calculate degree
		float toDegree = toRotation.getSurfaceDegrees();
		float fromDegree = fromRotation.getSurfaceDegrees();
		if(Math.abs(toDegree - fromDegree) > 180.0f)
		{
			if(toDegree > fromDegree)
				toDegree -= 360.0f;
			else
				fromDegree -= 360.0f;
		}

		// rotate view
		rotateView(view, fromDegree, toDegree, duration, x, y);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param fromDegree Start rotation.
	 * @param toDegree End rotation.
	 * @param completionCallback Callback will be called on completion.*/
	protected final void rotateView(View view, float fromDegree, float toDegree, Runnable completionCallback)
	{
		// call another override
		rotateView(view, fromDegree, toDegree, UI_ROTATE_DURATION, completionCallback);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param toDegree End rotation.
	 * @param completionCallback Callback will be called on completion.*/
	protected final void rotateView(final View view, float toDegree, Runnable completionCallback)
	{
		// call another override
		rotateView(view, toDegree, UI_ROTATE_DURATION, completionCallback);
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param toDegree End rotation.
	 * @param duration End rotation duration.
	 * @param completionCallback Callback will be called on completion.*/
	protected final void rotateView(View view, float toDegree, int duration, Runnable completionCallback)
	{
		// call another override
		if (view != null)
		{
			// The start is the view's current angle as it is. Unlike the UIRotation overloads,
			// nothing here picks the shorter direction. Example: from 350 to 10 turns 340 degrees
			// back.
			rotateView(view, view.getRotation(), toDegree, duration, completionCallback);
		}
	}


	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param fromDegree Start rotation.
	 * @param toDegree End rotation.
	 * @param duration End rotation duration.
	 * @param completionCallback Callback will be called on completion.*/
	protected final void rotateView(final View view, float fromDegree, float toDegree, int duration, final Runnable completionCallback)
	{
		if(view != null)
		{
			// get view property animator
			ViewPropertyAnimator animator = view.animate();

			// setup animator
			view.setRotation(fromDegree);
			animator.rotation(toDegree);
			animator.setDuration(duration);

			// set completion callback
			if(completionCallback != null)
			{
				// The listener is attached only for a positive duration. With a duration of 0, the
				// running view animation is cleared and the callback runs at once.
				if(duration > 0)
				{
					animator.setListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationCancel(Animator animation) {}

						@Override
						public void onAnimationEnd(Animator animation)
						{
							completionCallback.run();
						}

						@Override
						public void onAnimationRepeat(Animator animation) {}

						@Override
						public void onAnimationStart(Animator animation) {}
					});
				}
				else
				{
					view.clearAnimation();
					completionCallback.run();
				}
			}

			// start animation
			animator.start();
		}
	}
	
	
	/** Rotate view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param fromDegree Start rotation.
	 * @param toDegree End rotation.
	 * @param duration End rotation duration.
	 * @param x rotate pivot x
	 * @param y rotate pivot y*/
	protected final void rotateView(final View view, float fromDegree, float toDegree, int duration, int x, int y)
	{
		if(view != null)
		{
			// get view property animator
			ViewPropertyAnimator animator = view.animate();

			// setup animator
			animator.x(x).y(y);
			view.setRotation(fromDegree);
			animator.rotation(toDegree);
			animator.setDuration(duration);
			// start animation
			animator.start();
		}
	}


	/** Transfer view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param duration End rotation duration.
	 * @param x rotate pivot x
	 * @param y rotate pivot y*/
	protected final void transferView(final View view, int duration, int x, int y)
	{
		if(view != null)
		{
			// get view property animator
			ViewPropertyAnimator animator = view.animate();

			// setup animator
			animator.x(x).y(y);
			animator.setDuration(duration);

			// start animation
			animator.start();
		}
	}


	/** Set resource ID of base layout.*/
	protected final void setBaseLayoutId(int id)
	{
		// check state
		verifyUIThreadAccess();

		// set resource ID
		m_BaseLayoutID = id;
	}


	/** Set resource ID of content layout.
	 * If resource ID set, content of component will be added as first child into base layout by prepareContentLayout().*/
	protected final void setContentLayoutId(int id)
	{
		// check state
		verifyUIThreadAccess();

		// set resource ID
		m_ContentLayoutID = id;
	}


	/** Callback to rotate view after alpha animation.*/
	public interface AlphaRotateAnimationCallback
	{
		/** rotate view by rotation
		* @param view to be rotated
		* @param rotation to be applied on view
		*/
		void rotate(View view, UIRotation rotation);
	}
	protected void showAlphaRotateAnimation(View view, final UIRotation rotation,
			final AlphaRotateAnimationCallback callback)
	{

		// A null view or rotation does nothing, and no callback is made.
		if (null == view || null == rotation)
		{
			return;
		}
		
		// Any view animation already running on the view is cleared before the fade starts.
		view.clearAnimation();
		
		// Fades fully out over 400 ms. fillAfter is false, so the view's alpha returns to full
		// once the animation ends, and the rotation is applied at that point.
		AlphaAnimation ani = new AlphaAnimation(1.0f, 0.0f);
		ani.setDuration(CameraComponent.UI_FADE_OUT_DURATION);
		ani.setFillAfter(false);
		
		final View v = view;
		ani.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation ani)
			{}

			@Override
			public void onAnimationRepeat(Animation ani)
			{}

			@Override
			public void onAnimationEnd(Animation ani)
			{
				// The callback is invoked without a null check, so it must always be supplied.
				callback.rotate(v, rotation);
			}
		});
		
		view.startAnimation(ani);
	}

	/**
	 * The rotate callback casts back to RotateRelativeLayout. That cast always holds, because the
	 * same view passed in here is the one handed back.
	 */
	protected void showAlphaRotateAnimation(RotateRelativeLayout view, final UIRotation rotation)
	{
		showAlphaRotateAnimation(view, rotation, new AlphaRotateAnimationCallback()
		{
			@Override
			public void rotate(View view, UIRotation rotation)
			{
				((RotateRelativeLayout) view).setRotation(rotation);
			}
		});
	}


	/**
	 * Prepare content layout
	 * @see #getContentLayoutID()
	 * @return Returns prepared content layout, returns null if content layout hasn't been specified.
	 */
	protected final View prepareContentLayout()
	{
		// check state
		verifyUIThreadAccess();

		// check if prepared
		if(m_IsContentLayoutPrepared)
			return m_ContentLayout;

		// check layout ID
		int contentLayoutID = this.getContentLayoutID();
		// An ID of 0 means there is no content layout. Subclasses may override getContentLayoutID.
		if(contentLayoutID == 0)
			return null;

		// get base layout first
		this.getBaseLayout();

		// check base layout
		if(!(m_BaseLayout instanceof ViewGroup))
		{
			// This is also reached when the base layout ID is 0 or the view was not found, since
			// null is not a ViewGroup.
			LOG.E(TAG, "Base layout must be a ViewGroup");
			throw new IllegalStateException();
		}

		// create content layout
		if(m_ContentLayout == null)
		{
			// create view
			m_ContentLayout = this.getCameraActivity().getLayoutInflater().inflate(contentLayoutID, null);

			// copy layout params
			ViewGroup.LayoutParams baseLayoutParams = m_BaseLayout.getLayoutParams();
			// This copy constructor copies only width and height, so any margins on the base
			// layout are not carried over to the content layout.
			ViewGroup.LayoutParams contentLayoutParams = new ViewGroup.LayoutParams(baseLayoutParams);
			m_ContentLayout.setLayoutParams(contentLayoutParams);
		}

		// add content layout as first child of base layout
		((ViewGroup)m_BaseLayout).addView(m_ContentLayout, 0);
		// The view was inserted at index 0, so it is drawn beneath the base layout's existing
		// children. The inflated view is kept after a collapse and reused on the next prepare.
		m_IsContentLayoutPrepared = true;

		// return content layout
		return m_ContentLayout;
	}


	/** Show/hide view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #rotateView(View, UIRotation, int)
	 * @param view View.
	 * @param isShow True-show view.
	 * @param isFade True-fade view.*/
	protected void showUI(View view, boolean isShow, boolean isFade)
	{
		// call another override
		showUI(view, isShow, isFade, null);
	}


	/** Show/hide view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #rotateView(View, UIRotation, int)
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param isShow True-show view.
	 * @param isFade True-fade view.
	 * @param completionCallback Callback will be called on completion.*/
	protected void showUI(View view, boolean isShow, boolean isFade, Runnable completionCallback)
	{
		// call another override
		showUI(view, isShow, isFade ? UI_FADE_OUT_DURATION : 0, completionCallback);
	}


	/** Show/hide view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #rotateView(View, UIRotation, int)
	 * @param view View.
	 * @param isShow True-show view.
	 * @param fadeAniDuration Animation duration. Can be 0 to have no animation.*/
	protected void showUI(View view, boolean isShow, int fadeAniDuration)
	{
		// call another override
		showUI(view, isShow, fadeAniDuration, null);
	}


	/** Show/hide view.
	 * It may be called on UI thread or camera thread depends on dependency thread type.
	 * @see #rotateView(View, UIRotation, int)
	 * @see #showUI(View, boolean, int, Runnable)
	 * @param view View.
	 * @param isShow True-show view.
	 * @param fadeAniDuration Animation duration. Can be 0 to have no animation.
	 * @param completionCallback Callback will be called on completion.*/
	protected void showUI(final View view, boolean isShow, int fadeAniDuration, final Runnable completionCallback)
	{
		// check thread
		threadAccessCheck();

		// check view
		if (view == null)
		{
			return;
		}

		// show view
		if (isShow)
		{
			// check visibility
			if (view.getVisibility() == View.VISIBLE)
				return;

			// change visibility
			view.setVisibility(View.VISIBLE);
			
			// check animation duration
			if (fadeAniDuration > 0)
			{
				// start animation
				Animation ani = AnimationManager.showAlphaAnimation(view, 0f, 1f, 0, fadeAniDuration);

				// set completion callback
				if (completionCallback != null)
				{
					ani.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation arg0) { }
						@Override
						public void onAnimationRepeat(Animation arg0) { }
						@Override
						public void onAnimationEnd(Animation arg0)
						{
							completionCallback.run();
						}
					});
				}
			}
			else
			{
				// A zero or negative duration cancels any running view animation, and the callback
				// runs at once on the calling thread.
				view.clearAnimation();
				if (completionCallback != null)
					completionCallback.run();
			}
		}
		else
		{
			// check visibility
			if(view.getVisibility() != View.VISIBLE)
				return;

			// change visibility
			view.setVisibility(View.INVISIBLE);

			// check animation duration
			if(fadeAniDuration > 0)
			{
				// start animation
				Animation ani = AnimationManager.showAlphaAnimation(view, 1f, 0f, 0, fadeAniDuration);

				// set completion callback
				if(completionCallback != null)
				{
					ani.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation arg0) { }
						@Override
						public void onAnimationRepeat(Animation arg0) { }
						@Override
						public void onAnimationEnd(Animation arg0)
						{
							completionCallback.run();
						}
					});
				}
			}
			else
			{
				// Same as the show path: no fade, any running animation is cancelled, and the
				// callback runs synchronously.
				view.clearAnimation();
				if(completionCallback != null)
					completionCallback.run();
			}
		}
	}


	/** Verify if current thread is camera thread.
	 * @see #getDependencyThreadType()
	 * @see #verifyUIThreadAccess()*/
	protected final void verifyCameraThreadAccess()
	{
		// check thread
		this.threadAccessCheck();
		// Runs the base thread check first. IllegalAccessError is an Error, so catch blocks for
		// Exception do not catch it.
		if(m_DependencyThreadType != DependencyThreadType.CameraThread)
			throw new IllegalAccessError("The method can only be accessed by camera thread");
	}


	/** Verify if current thread is UI thread.
	 * @see #getDependencyThreadType()
	 * @see #verifyCameraThreadAccess()*/
	protected final void verifyUIThreadAccess()
	{
		// check thread
		this.threadAccessCheck();
		// Runs the base thread check first. IllegalAccessError is an Error, so catch blocks for
		// Exception do not catch it.
		if(m_DependencyThreadType != DependencyThreadType.UIThread)
			throw new IllegalAccessError("The method can only be accessed by UI thread");
	}


	// Dependency thread
	public enum DependencyThreadType
	{
		/**
		 * Set once in the constructor from the creating thread.
		 */
		UIThread,
		CameraThread,
		Other,
	}
}
