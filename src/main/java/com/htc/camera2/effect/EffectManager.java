package com.htc.camera2.effect;

import android.content.Intent;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraStartMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.IFlashController;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.Reference;
import com.htc.camera2.Util;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.Component;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.event.Event;
import com.htc.camera2.manualcapture.ManualCaptureSceneFactory;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;

import java.util.ArrayList;
import java.util.List;

final class EffectManager extends IEffectManager {

	/**
	 * Each factory is asked in this order, and only supported ones add an effect. The lists keep
	 * this order after their fixed first entries.
	 */
	private static final EffectFactory<?>[] m_EffectFactories = new EffectFactory<?>[] {
		new LowlightSceneFactory(),
		new HdrSceneFactory(),
		new AutoHdrSceneFactory(),
		new PanoramaSceneFactory(),
		new EisSceneFactory(),
		new ManualCaptureSceneFactory(),
		new PortraitSceneFactory(),
		new LandscapeSceneFactory(),
		new TextSceneFactory(),
		new CloseUpSceneFactory(),
		new SlowMotionSceneFactory(),
		new FastHDSceneFactory(),
		new FastFullHDSceneFactory(),
		new HdrVideoSceneFactory(),
	};

	/**
	 * Effect context handle.
	 */
	private final class EffectContextHandle extends CloseableHandle {

		//
		// Private variables
		//
		private boolean isApplied = false;
		/**
		 * The handle list keeps these in order. The last handle holds the active context that
		 * every method reads.
		 */
		public EffectContext effectContext;


		//
		// Constructor
		//
		public EffectContextHandle(EffectContext effectContext) {
			super("EffectContext");
			this.effectContext = effectContext;
		}

		//
		// Public Methods
		//
		public void clearEffects() {
			effectContext.clearEffects();
		}

		public void clearEffectsAndScenes() {
			effectContext.clearEffectsAndScenes();
		}

		public void setApplied(boolean applied) {
			this.isApplied = applied;
		}

		public boolean isApplied() {
			return isApplied;
		}

		//
		// Override methods
		//
		@Override
		protected void onClose(int closeFlags) {
			// A closed handle counts as unapplied before the manager removes it and, if it was on
			// top, re-applies the one below.
			isApplied = false;
			deleteEffectContext(this, closeFlags);
		}
	}


	//
	// Private variables
	//
	private EffectBase m_AutoScene;
	private final ArrayList<EffectBase> m_AllEffects;
	private final ArrayList<EffectBase> m_AllScenes;
	private final ArrayList<EffectBase> m_AllVideoScenes;
	private EffectBase m_DefaultEffect;
	private EffectBase m_DefaultScene;
	private EffectBase m_DefaultVideoScene;
	@SuppressWarnings("unused")
	private EffectBase m_NormalVideoScene;
	private Handle m_DisableFastShotToShotHandle;
	private IFlashController m_FlashController;
	private Handle m_FlashDisabledHandle;
	private boolean m_IsSelfTimerDisabled;
	private EffectBase m_LastAppliedEffect;
	private EffectBase m_LastAppliedScene;
	private EffectBase m_LastAppliedVideoScene;
	private EffectBase m_NoneEffect;
	private boolean m_NeedToApplyEffectAgain;
	private EffectContext m_NewEffectContext;
	private boolean m_PendingResetForNewIntent;
	/**
	 * The constructor puts the base context first, so getFirst() and getLast() always have an
	 * entry. The active context is the last one.
	 */
	private final HandleList<EffectContextHandle> m_EffectContextHandles = new HandleList<EffectContextHandle>();
	private boolean m_FrontCamDefaultAutoScene = false;
	private EffectBase m_ZoeScene;
	private boolean m_HasZoeScene;


	/**
	 * Initialize new EffectManager instance.
	 * @param cameraActivity Camera activity.
	 */
	public EffectManager(HTCCamera cameraActivity){
		super("Effect Manager", true, cameraActivity);

		if (cameraActivity == null) {
			Debugger.printArgumentNullLog("cameraActivity");
			throw new IllegalArgumentException("cameraActivity is NULL");
		}

		// The Zoe scene exists only for a simple camera that prefers Zoe, outside service mode,
		// and only when Zoe can be enabled.
		m_HasZoeScene = false;
		if(!FeatureConfig.isSimpleCamera()){
			m_HasZoeScene = false;
		}else if(FeatureConfig.isPreferZoeScene()){
			if (cameraActivity.isServiceMode() || !FeatureConfig.canEnableZoe()) {
				m_HasZoeScene = false;
			} else {
				m_HasZoeScene = true;
			}
		}

		// create effects
		ArrayList<EffectBase> allEffects = new ArrayList<EffectBase>();
		ArrayList<EffectBase> effects = new ArrayList<EffectBase>();
		ArrayList<EffectBase> scenes = new ArrayList<EffectBase>();
		ArrayList<EffectBase> videoscenes = new ArrayList<EffectBase>();

		// create basic effects and scences
		effects.add(new NoneEffect(cameraActivity));
		// Index 0 of each list is fixed: NoneEffect for effects, SmartSceneDetectorScene for
		// scenes and NormalVideoScene for video scenes. Factory results are appended after these.
		// updateDefaultEffectAndScene uses index 0 as the fallback, for example "Smart Scene" maps
		// to the scenes entry at index 0.
		scenes.add(new SmartSceneDetectorScene(cameraActivity));
		if(m_HasZoeScene){
			m_ZoeScene = new ZoeScene(cameraActivity);
			scenes.add(m_ZoeScene);
		}
		m_AutoScene = new AutoScene(cameraActivity);
		scenes.add(m_AutoScene);
		videoscenes.add(new NormalVideoScene(cameraActivity));

		// move basic effect to fast access list
		allEffects.add(effects.get(0));
		for (int i = 0; i < scenes.size(); ++i)
			allEffects.add(scenes.get(i));

		// create other effects
		for (int i = 0; i < m_EffectFactories.length; ++i) {

			// get effect factory
			EffectFactory<?> efFactory = m_EffectFactories[i];

			// A factory that throws is logged and skipped, so its effect is simply absent and the
			// other factories still run.
			try {

				// create effect
				if (efFactory.isSupported(cameraActivity)) {

					// get effect
					EffectBase effect = efFactory.createEffect(cameraActivity);

					// check effect type
					if (effect instanceof IEffect) {
						// IEffect is tested first, so a type that implements several of these
						// interfaces is filed as an effect.
						effects.add(effect);
					}
					else if (effect instanceof IScene) {
						scenes.add(effect);
					}
					else if (effect instanceof IVideoScene) {
						videoscenes.add(effect);
					}
					else {
						LOG.W(TAG, "Cannot categorize '" + effect.getClass().getSimpleName() + "'");
					}
				}
			}
			catch (Throwable ex) {
				LOG.E(TAG, "Cannot create effect by factory '" + efFactory.getClass().getSimpleName() + "'", ex);
			}
		}

		m_AllEffects = effects;
		m_AllScenes = scenes;
		m_AllVideoScenes = videoscenes;

		// setup effect and scene
		m_NoneEffect = m_AllEffects.get(0);
		m_DefaultEffect = m_NoneEffect;
		m_DefaultVideoScene = m_AllVideoScenes.get(0);
		m_NormalVideoScene = m_AllVideoScenes.get(0);

		// setup view settings
		CameraSettings settings = getSettings();
		settings.set("pref_video_scene", m_DefaultVideoScene.getName());

		// create default effect context
		EffectContext effectContext = new EffectContext(null, 0);
		effectContext.mainCameraEffect = m_DefaultEffect;
		effectContext.mainVideoEffect = m_DefaultEffect;
		effectContext.frontCameraEffect = m_NoneEffect;
		effectContext.frontVideoEffect = m_NoneEffect;
		// m_DefaultScene is still null here. The reset(false) call below fills in the scene slots
		// once the defaults have been computed.
		effectContext.mainCameraScene = m_DefaultScene;
		effectContext.mainVideoScene = m_DefaultVideoScene;
		effectContext.frontCameraScene = m_DefaultScene;
		effectContext.frontVideoScene = m_DefaultVideoScene;
		effectContext.setCameraType(cameraActivity.cameraType.getValue());

		// setup default effect context
		EffectContextHandle baseEffectContextHandle = new EffectContextHandle(effectContext);
		baseEffectContextHandle.setApplied(true);
		m_EffectContextHandles.add(baseEffectContextHandle);

		// reset to default setting
		reset(false);
		LOG.V(TAG, "Default scene : " + m_DefaultScene);
		LOG.V(TAG, "Default effect : " + m_DefaultEffect);

		Intent intent = cameraActivity.getIntent();
		// The Zoe default is applied straight on the scene with no previous scene.
		// m_LastAppliedScene is not updated by this call.
		if (!intent.hasExtra("scene-mode") && m_DefaultScene instanceof ZoeScene) {
			LOG.V(TAG, "Apply Zoe scene first");
			m_DefaultScene.apply(null);
		}

		// initialize
		initialize();
	}


	/**
	 * Apply effect.
	 * @param newEffect New effect.
	 */
	private void applyEffect(EffectBase newEffect){

		// get type
		boolean isEffect = (newEffect instanceof IEffect);

		// get previous effect
		EffectBase prevEffect = (isEffect ? m_LastAppliedEffect : m_LastAppliedScene);

		// A null newEffect is not an IEffect, so it cancels and clears the scene slot. There is no
		// same-object check, so applying the current one cancels and applies it again.
		LOG.W(TAG, "prevEffect,  newEffect = "+prevEffect+", "+newEffect);

		// cancel previous effect
		if (prevEffect != null){
			LOG.V(TAG, "applyEffect() - Cancel ", (isEffect ? "effect" : "scene"), " '", prevEffect.getName(), "'");
			// Cancel flag 1 here means the incoming effect restarts preview after it is applied.
			// This is a different meaning from the bits in prepareEffectForNewMode.
			prevEffect.prepareCancel(newEffect, (newEffect != null && newEffect.willRestartPreviewAfterApplying() ? 1 : 0));
			prevEffect.cancel(newEffect);
			if(effectCanceledEvent.hasHandlers()){
				OneValueEventArgs<EffectBase> args = new OneValueEventArgs<EffectBase>(prevEffect);
				effectCanceledEvent.raise(this, args);
			}
		}

		// apply effect
		if(newEffect != null){
			LOG.V(TAG, "applyEffect() - Apply ", (isEffect ? "effect" : "scene"), " '", newEffect.getName(), "'");
			// Smart scene detection starts from default image settings, so they are reset before
			// it is applied.
			if (newEffect instanceof SmartSceneDetectorScene){
				resetImageSettings();
			}
			newEffect.apply(prevEffect);
			if(effectAppliedEvent.hasHandlers()){
				OneValueEventArgs<EffectBase> args = new OneValueEventArgs<EffectBase>(newEffect);
				effectAppliedEvent.raise(this, args);
			}
		}

		// save last applied effect
		if(isEffect)
			m_LastAppliedEffect = newEffect;
		else
			m_LastAppliedScene = newEffect;
	}


	/**
	 * apply video scene.
	 * @param newVideoScene New video scene.
	 */
	private void applyVideoScene(EffectBase newVideoScene){

		// get previous video scene
		EffectBase prevVideoScene = m_LastAppliedVideoScene;
		// Applying the same video scene again is a no-op. newVideoScene must not be null because
		// apply is called on it unconditionally.
		if(prevVideoScene == newVideoScene)
			return;

		// cancel previous video scene
		if(prevVideoScene != null){
			LOG.V(TAG, "applyVideoScene() - Cancel video scene, "+prevVideoScene.getName());
			prevVideoScene.cancel(newVideoScene);
			// For video scenes only the cancel is reported. No applied event is raised here.
			if(effectCanceledEvent.hasHandlers()){
				OneValueEventArgs<EffectBase> args = new OneValueEventArgs<EffectBase>(prevVideoScene);
				effectCanceledEvent.raise(this, args);
			}
		}

		// apply video scene
		newVideoScene.apply(prevVideoScene);

		// save last applied effect
		m_LastAppliedVideoScene = newVideoScene;
	}


	/**
	 * Reset effect/scene as default setting for new Intent
	 */
	private void resetForNewIntent(){

		// The scene is kept when the capture mode is a main or front camera mode or panorama, or
		// in service mode. With no capture mode manager it is always cleaned.
		boolean bNeedToCleanScene = true;
		ICaptureModeManager captureModeMgr = getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
		if (captureModeMgr != null){
			if( Util.isMainCameraMode(captureModeMgr.captureMode.getValue()) ||
				Util.isFrontCameraMode(captureModeMgr.captureMode.getValue()) ||
				captureModeMgr.captureMode.getValue() instanceof PanoramaCaptureMode
				|| getCameraActivity().isServiceMode()
			){
				bNeedToCleanScene = false;
			}
		}

		// Defaults are refreshed first so that the prepare and reset steps both use the current
		// context's defaults.
		if ( bNeedToCleanScene ){
			LOG.V(TAG, "resetForNewIntent() clean scene");

			updateDefaultEffectAndScene();

			prepareEffectForNewMode(getCameraType(), getCameraMode(), true);
			reset(false);
		}
		else{
			LOG.V(TAG, "resetForNewIntent() not clean scene");
		}

		// reset state
		m_PendingResetForNewIntent = false;
	}


	private void resetImageSettings(){
		// The defaults are written to the settings and also pushed to the image settings
		// controller. Only the ISO and white balance of the current camera are touched. Without a
		// controller, only the settings change.
		CameraSettings cameraSettings = getSettings();
		cameraSettings.setProperty(CameraSettings.PROPERTY_BRIGHTNESS, (Float)cameraSettings.getDefaultValue("pref_camera_brightness"));
		cameraSettings.contrast.setValue((Float)cameraSettings.getDefaultValue("pref_camera_contrast"));
		cameraSettings.saturation.setValue((Float)cameraSettings.getDefaultValue("pref_camera_saturation"));
		cameraSettings.sharpness.setValue((Float)cameraSettings.getDefaultValue("pref_camera_shaprness"));
		if( this.getCameraType().isMainCamera() )
			cameraSettings.setProperty(CameraSettings.PROPERTY_MAIN_ISO, (String)cameraSettings.getDefaultValue("pref_camera_iso"));
		else
			cameraSettings.setProperty(CameraSettings.PROPERTY_FRONT_ISO, (String)cameraSettings.getDefaultValue("pref_camera_iso_2nd"));
		if( this.getCameraType().isMainCamera() )
			cameraSettings.setProperty(CameraSettings.PROPERTY_MAIN_WHITE_BALANCE, (String)cameraSettings.getDefaultValue("pref_camera_white_balance"));
		else
			cameraSettings.setProperty(CameraSettings.PROPERTY_FRONT_WHITE_BALANCE, (String)cameraSettings.getDefaultValue("pref_camera_white_balance_2nd"));

		ImageSettings imageSettings = new ImageSettings(getCameraActivity());
		imageSettings.brightness = (Float)cameraSettings.getDefaultValue("pref_camera_brightness");
		imageSettings.contrast = (Float)cameraSettings.getDefaultValue("pref_camera_contrast");
		imageSettings.saturation = (Float)cameraSettings.getDefaultValue("pref_camera_saturation");
		imageSettings.sharpness = (Float)cameraSettings.getDefaultValue("pref_camera_shaprness");
		if( this.getCameraType().isMainCamera() )
			imageSettings.isoMain = (String)cameraSettings.getDefaultValue("pref_camera_iso");
		else
			imageSettings.isoFront = (String)cameraSettings.getDefaultValue("pref_camera_iso_2nd");
		if( this.getCameraType().isMainCamera() )
			imageSettings.whiteBalanceMain = (String)cameraSettings.getDefaultValue("pref_camera_white_balance");
		else
			imageSettings.whiteBalanceFront = (String)cameraSettings.getDefaultValue("pref_camera_white_balance_2nd");
		IImageSettingsController imgSettingController = getCameraActivity().getComponentManager().getComponent(IImageSettingsController.class);
		if(imgSettingController != null){
			imgSettingController.applyImageSettings(imageSettings, true);
		}
	}


	/**
	 * Deinitialize
	 */
	@Override
	protected void deinitializeOverride() {

		// release effects / scenes
		for (EffectBase effect : m_AllEffects)
			effect.release();
		// Everything created in the constructor is released here, in all three lists.
		for (EffectBase scene : m_AllScenes)
			scene.release();
		for (EffectBase videoscene : m_AllVideoScenes)
			videoscene.release();

		// call super
		super.deinitializeOverride();
	}


	/**
	 * Delete effect context
	 * @param effectContextHandle Target effect context.
	 * @param flags Close flags.
	 */
	private void deleteEffectContext(EffectContextHandle effectContextHandle, int flags) {

		// stop applying current context if need to
		if(m_NewEffectContext != null) {
			// A context closed before it was applied must not be applied later, so the pending
			// reference is cleared when it matches.
			if(effectContextHandle.effectContext == m_NewEffectContext) {
				m_NewEffectContext = null;
			}
		}

		// check whether the closed one is the active effect context
		boolean isLastEffectContextClosed = m_EffectContextHandles.isLastHandle(effectContextHandle);

		// remove closed effect context
		if (!m_EffectContextHandles.remove(effectContextHandle))
			return;
		// isLastHandle was checked before removal because the last handle changes once it is
		// removed. A false remove, for example a second close, leaves everything untouched.
		LOG.V(TAG, "deleteEffectContext() - Handle : ", effectContextHandle, ", flags : ", flags);

		// need to re-apply effect context
		if(isLastEffectContextClosed) {

			// get last
			EffectContextHandle lastEffectContextHandle = m_EffectContextHandles.getLast();

			// stop preview (flag 2 mutes restarting preview)
			HTCCamera cameraActivity = getCameraActivity();
			// Close flag 2 suppresses the stop/restart of preview. Preview is only cycled when it
			// was running or starting, and it is stopped before the surviving context is
			// re-applied.
			boolean isRestartPreview = (((flags & 2) == 0) && (cameraActivity.isPreviewStarted.getValue() || cameraActivity.isPreviewStarting.getValue()));
			if(isRestartPreview)
				cameraActivity.stopPreview();

			// copy effect context
			EffectContext newEffectContext = lastEffectContextHandle.effectContext;
			// The closed context can pass its choices to the one now on top: flag 1 copies its
			// effects and flag 4 copies its scenes. Without either flag the surviving context
			// keeps its own values.
			EffectContext closedEffectContext = effectContextHandle.effectContext;

			// copy value to new context (flag 1 keeps effects, flag 4 keeps scenes)
			if((flags & 1) != 0) {
				newEffectContext.mainCameraEffect = closedEffectContext.mainCameraEffect;
				newEffectContext.mainVideoEffect = closedEffectContext.mainVideoEffect;
				newEffectContext.frontCameraEffect = closedEffectContext.frontCameraEffect;
				newEffectContext.frontVideoEffect = closedEffectContext.frontVideoEffect;
			}
			if((flags & 4) != 0) {
				newEffectContext.mainCameraScene = closedEffectContext.mainCameraScene;
				newEffectContext.mainVideoScene = closedEffectContext.mainVideoScene;
				newEffectContext.frontCameraScene = closedEffectContext.frontCameraScene;
				newEffectContext.frontVideoScene = closedEffectContext.frontVideoScene;
			}

			// re-apply effect context
			updateDefaultEffectAndScene();
			// Defaults are refreshed from the new top context before setup, because setup falls
			// back to m_DefaultEffect and m_DefaultScene.
			this.setupCurrentEffectAndScene(2);

			// restart preview
			if(isRestartPreview)
				cameraActivity.startPreview(false);
		}
	}


	/**
	 * Find effect by class from given list.
	 * @param effectList Effect list.
	 * @param effectClass Effect class.
	 * @return Type of scene, or null if effect was not found.
	 */
	private EffectBase findEffect(List<EffectBase> effectList, Class<?> effectClass) {

		// check argument
		if(effectClass == null)
			return null;

		// find effect
		for(EffectBase effect : effectList) {
			// Subclasses match, and the first match in list order is returned.
			if(effectClass.isAssignableFrom(effect.getClass()))
				return effect;
		}
		return null;
	}


	/**
	 * Find effect by class.
	 * @param effectClass Effect class.
	 * @return Type of scene, or null if effect was not found.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends EffectBase> T findEffect(Class<T> effectClass) {

		// check argument
		if(effectClass == null)
			return null;

		// find effect
		EffectBase effect = findEffect(m_AllEffects, effectClass);
		// The search order is effects, then scenes, then video scenes. The first list with a match
		// wins.
		if (effect != null) return (T)effect;
		effect = findEffect(m_AllScenes, effectClass);
		if (effect != null) return (T)effect;
		effect = findEffect(m_AllVideoScenes, effectClass);
		if (effect != null) return (T)effect;

		// not found
		return null;
	}


	/**
	 * Find effect class by name.
	 * @param name Effect name.
	 * @return Type of scene, or null if effect was not found.
	 */
	@Override
	public <T extends EffectBase> Class<T> findEffectClass(String name) {

		// check argument
		if(name == null)
			return null;

		// find effect
		Class<T> effectClass = findEffectClass(m_AllEffects, name);
		if (effectClass != null) return effectClass;
		effectClass = findEffectClass(m_AllScenes, name);
		if (effectClass != null) return effectClass;
		effectClass = findEffectClass(m_AllVideoScenes, name);
		if (effectClass != null) return effectClass;

		// not found
		return null;
	}


	/**
	 * Find effect class by name from given list.
	 * @param effectList Effect list.
	 * @param name Effect name.
	 * @return Effect class, or null if effect was not found.
	 */
	@SuppressWarnings("unchecked")
	private <T extends EffectBase> Class<T> findEffectClass(List<EffectBase> effectList, String name) {

		// check argument
		if(effectList == null)
			return null;

		// find effect
		for(int i = effectList.size() - 1 ; i >= 0 ; --i) {
			// The search runs from the end, so when names repeat the last entry wins.
			EffectBase effect = effectList.get(i);
			if(effect.getName().equals(name))
				return (Class<T>)effect.getClass();
		}
		return null;
	}


	/**
	 * Get all of the effects or scenes for current camera and camera mode.
	 * @param allEffects Effect or scene list.
	 * @return Filtered effect or scene list.
	 */
	private List<EffectBase> getEffectList(List<EffectBase> allEffects) {

		// get original capabilities (16: photo mode, 32: video mode, 64: service mode)
		CameraMode cameraMode = this.getCameraMode();
		// Required capability bits are 16 for photo, 32 for video and 0x40 for service mode. In
		// service mode the photo or video bit is set only when the start mode lacks the other
		// mode. For example a photo-only service start gives 16 | 0x40 = 80, while a start that
		// supports both requires only 0x40.
		int capabilities = 0;
		if(!this.getCameraActivity().isServiceMode()){
			capabilities = (cameraMode == CameraMode.Photo ? 16 : 32);
		}else{
			CameraStartMode startMode = this.getCameraActivity().getStartMode();
			if(!startMode.supportsPhotoMode){
				capabilities = 32;
			}
			// This assignment overwrites the one above. If a start mode supports neither mode, 16
			// is required.
			if(!startMode.supportsVideoMode){
				capabilities = 16;
			}
			capabilities |= 0x40;
		}

		// get camera type
		CameraType cameraType = this.getCameraType();
		int cameraTypeFlag = 0;
		switch (cameraType) {
			case Main:
				cameraTypeFlag = 1;
				break;

			case Main3D:
				cameraTypeFlag = 2;
				break;

			case Front:
				cameraTypeFlag = 4;
				break;

			default:
				LOG.E(TAG, "getEffectList() - Unknown camera type : " + cameraType);
				break;
		}

		// create filtered list
		ArrayList<EffectBase> effects = new ArrayList<EffectBase>();
		for(int i = 0 ; i < allEffects.size() ; ++i) {
			EffectBase effect = allEffects.get(i);
			int capabilityFlags = effect.getCapabilities();
			// An entry is kept only if its capabilities contain every required bit and the camera
			// type bit. For example capabilities 0x51 pass Main (flag 1) in a photo-only service
			// start (80). An unknown camera type leaves the flag at 0, which every entry passes.
			if(((capabilityFlags & capabilities) != capabilities) ||
				((capabilityFlags & cameraTypeFlag) != cameraTypeFlag))
				continue;
			effects.add(effect);
		}
		return effects;
	}


	@Override
	protected void initializeOverride() {

		// call super
		super.initializeOverride();

		// The scene-mode extra picks the initial scene. The list is searched from the end, so when
		// names repeat the last entry wins.
		final HTCCamera cameraActivity = this.getCameraActivity();

		// setup initial scene
		Intent intent = cameraActivity.getIntent();
		String sceneName = intent.getStringExtra("scene-mode");
		LOG.V(TAG, "initializeOverride() - Initial scene name is '" + sceneName + "'");
		if(sceneName != null) {

			// get all scenes
			updateSceneList(null);
			// Passing null makes updateSceneList apply the first scene of the filtered list before
			// the named scene is chosen.
			List<EffectBase> sceneList = this.sceneList.getValue();

			// find scene by name
			for(int i = sceneList.size() - 1 ; i >= 0 ; --i) {
				EffectBase scene = sceneList.get(i);
				if(sceneName.equals(scene.getName())) {
					LOG.V(TAG, "initializeOverride() - Initial scene is '" + sceneName + "'");

					// apply effect context
					EffectContextHandle effectContextHandle = m_EffectContextHandles.getLast();
					EffectContext effectContext = effectContextHandle.effectContext;
					if(getCameraMode() == CameraMode.Photo)
						effectContext.mainCameraScene = scene;
					else if(!FeatureConfig.isVideoSceneSupported()){
						LOG.E(TAG, "initializeOverride() - Video scene is not supported");
						break;
					}else
						effectContext.mainVideoScene = scene;
					setupCurrentEffectAndScene(2);
					break;
				}
			}
		}

		// get flash controller
		m_FlashController = getUIComponent(IFlashController.class);
		// The flash controller may not exist yet. It is monitored until it appears, and flash
		// updates are skipped until then.
		if (m_FlashController == null)
			this.startMonitoringComponent(IFlashController.class);

		// start monitor capture mode manager
		this.startMonitoringComponent(ICaptureModeManager.class);

		// [UI] handle new intent
		cameraActivity.addEventHandler(HTCCamera.EVENT_NEW_INTENT, new EventHandler<EventArgs>() {
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> eventKey, EventArgs e) {
				// A new intent that arrives while the camera is closed is deferred to the
				// camera-open trigger.
				if( cameraActivity.getProperty(HTCCamera.PROPERTY_IS_CAMERA_OPEN)){
					resetForNewIntent();
				}
				else
					m_PendingResetForNewIntent = true;
			}
		});

		// reset backup image settings when camera settings changed
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_SETTINGS, new PropertyChangedCallback<CameraSettings>() {
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<CameraSettings> key, PropertyChangeEventArgs<CameraSettings> e) {
				LOG.V(TAG, "initializeOverride() - Reset backup image settings");
				if (m_LastAppliedEffect != null)
					m_LastAppliedEffect.resetBackupImageSettings();
				if (m_LastAppliedScene != null)
					m_LastAppliedScene.resetBackupImageSettings();
				if (m_LastAppliedVideoScene != null)
					m_LastAppliedVideoScene.resetBackupImageSettings();
			}
		});

		// setup effect and scene again when camera mode changed
		cameraActivity.cameraMode.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<CameraMode>() {
			@Override
			public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e) {
				// Mode changes are applied only while the camera is open. The camera-open trigger
				// covers the other case.
				if(getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_CAMERA_OPEN).booleanValue())
					setupCurrentEffectAndScene(0);
			}
		});

		// release cached resources when activity has been paused
		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true) {

			// [UI] release cached resources
			@Override
			protected void onEnter() {

				// release cached resources of effects
				for (EffectBase effect : m_AllEffects)
					effect.releaseCachedResources();

				// release cached resources of scenes
				for (EffectBase scene : m_AllScenes)
					scene.releaseCachedResources();

				// release cached resources of video scenes
				for (EffectBase videoscene : m_AllVideoScenes)
					videoscene.releaseCachedResources();

				// state
				m_PendingResetForNewIntent = false;
			}
		});

		// perform pending operation after camera opened
		this.triggers.add(new com.htc.camera2.data.Trigger<Boolean>(cameraActivity, HTCCamera.PROPERTY_IS_CAMERA_OPEN, true) {
			@Override
			protected void onEnter() {
				// Order on camera open: a pending intent reset, then a pending context, and then a
				// full setup with the resulting state.
				if(m_PendingResetForNewIntent) {
					resetForNewIntent();
				}

				if(m_NewEffectContext != null)
					onEffectContextChanged();

				setupCurrentEffectAndScene(2);
			}
		});

		// reset to default state when user begins to restore default settings
		this.legacyTriggers.add(new Trigger(cameraActivity.isResettingToDefault, true) {
			@Override
			protected void onEnter() {

				// reset backup image settings before restoring default settings
				if (m_LastAppliedEffect != null)
					m_LastAppliedEffect.resetBackupImageSettings();
				if (m_LastAppliedScene != null)
					m_LastAppliedScene.resetBackupImageSettings();
				if (m_LastAppliedVideoScene != null)
					m_LastAppliedVideoScene.resetBackupImageSettings();

				// reset to default effect/scene
				EffectContextHandle firstHandle = m_EffectContextHandles.getFirst();
				// The first, base context is cleared, not the active one. The auto HDR default is
				// a newly built instance when the setting is on.
				firstHandle.clearEffectsAndScenes();
				boolean issupportAutoHdr = getSettings().getBoolean("pref_camera_main_autohdr_support", false);
				if(!issupportAutoHdr){
					m_DefaultScene = m_AutoScene;
				}else{
					m_DefaultScene = new AutoHdrScene(getCameraActivity());
				}
				getSettings().set("pref_camera_scene", m_DefaultScene.getName());
				m_NeedToApplyEffectAgain = true;
				m_DefaultVideoScene = m_AllVideoScenes.get(0);
				// The defaults are prepared for main camera photo mode, and then the slots and
				// properties are reset without applying.
				prepareEffectForNewMode(CameraType.Main, CameraMode.Photo, true);
				reset(false);
			}
		});

		// add event handler for driver failed
		final com.htc.camera2.event.EventHandler<CaptureEventArgs> captureFailedEventHandler = new com.htc.camera2.event.EventHandler<CaptureEventArgs>() {
			@Override
			public void onEventReceived(Event<CaptureEventArgs> event, Object sender, CaptureEventArgs e) {
				// The capture failed event arrives on the camera thread, so the flag is set
				// through invokeAsync on this component's thread.
				if (e.failedReason == CaptureFailedReason.DriverFail) {
					invokeAsync(new Runnable() {
						@Override
						public void run() {
							LOG.W(TAG, "Capture failed due to driver failure");
							m_NeedToApplyEffectAgain = true;
						}
					});
				}
			}
		};
		// The handler is registered from the camera thread itself, through its own invokeAsync.
		getCameraThread().invokeAsync(new Runnable() {
			@Override
			public void run() {
				LOG.V(TAG, "Setup event handlers for camera thread");
				getCameraThread().captureFailedEvent.addHandler(captureFailedEventHandler);
			}
		});
	}


	/**
	 * Check whether use effect or not.
	 * @param effect The effect(or scene) to be checked.
	 * @return true if the effect(or scene) is supported, or false.
	 */
	private boolean isEffectSupported(EffectBase effect) {
		return isEffectSupported(effect, this.getCameraType(), this.getCameraMode());
	}


	/**
	 * Check whether use effect or not.
	 * @param effect The effect(or scene) to be checked.
	 * @param cameraType Camera type.
	 * @param cameraMode Camera mode.
	 * @return true if the effect(or scene) is supported, or false.
	 */
	private boolean isEffectSupported(EffectBase effect, CameraType cameraType, CameraMode cameraMode) {

		// check effect
		boolean isSupported = true;
		HTCCamera cameraActivity = this.getCameraActivity();
		// A null effect counts as unsupported. Service mode also requires the effect's own
		// service-mode support.
		if (effect == null ||
			!effect.isCameraTypeSupported(cameraType) ||
			!effect.isCameraModeSupported(cameraMode) ||
			(cameraActivity.isServiceMode() && !effect.isServiceModeSupported()))
		{
			isSupported = false;
		}

		// output log
		if(!isSupported) {
			LOG.W(TAG, "isEffectSupported() - Effect/scene '" + effect + "' is not supported");
			LOG.W(TAG, "isEffectSupported() - Camera type : " + cameraType);
			LOG.W(TAG, "isEffectSupported() - Camera mode : " + cameraMode);
			LOG.W(TAG, "isEffectSupported() - Service mode : " + cameraActivity.isServiceMode());
		}

		// done
		return isSupported;
	}


	/**
	 * Called when a monitored component has been added.
	 * @param component Target component.
	 */
	@Override
	protected void onMonitoredComponentAdded(Component component) {

		// clear effects when capture mode changes, or save flash controller
		if (component instanceof ICaptureModeManager) {
			ICaptureModeManager captureModeManager = (ICaptureModeManager)component;
			captureModeManager.captureMode.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<CaptureMode>() {
				@Override
				public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e) {
					// Any capture mode change clears the effects of every context, from the top
					// down.
					for(int i = m_EffectContextHandles.size() - 1 ; i >= 0 ; --i)
						m_EffectContextHandles.get(i).clearEffects();
				}
			});
			// Monitoring stops after the first instance, so the callback is registered only once.
			this.stopMonitoringComponent(ICaptureModeManager.class);
		}
		else if (component instanceof IFlashController) {
			m_FlashController = (IFlashController)component;
			this.stopMonitoringComponent(IFlashController.class);
		}


		// call super
		super.onMonitoredComponentAdded(component);
	}


	/**
	 * Preparing to cancel and apply effects/scenes for new mode.
	 * @param cameraType Target camera type.
	 * @param cameraMode Target camera mode.
	 * @param isReset Whether reset effects/scenes or not.
	 */
	private void prepareEffectForNewMode(CameraType cameraType, CameraMode cameraMode, boolean isReset) {

		// reset if needed
		if (isReset){
			LOG.V(TAG, "prepareEffectForNewMode() - Reset effect and scene");
		}

		// get original effect and scene
		EffectBase originalEffect = this.currentEffect.getValue();
		EffectBase originalScene = this.currentScene.getValue();
		EffectBase originalVideoScene = this.currentVideoScene.getValue();

		// select effect and scene
		EffectBase effect;
		EffectBase sceneFormEffectContext;
		EffectBase videoScene;
		// A reset takes the defaults directly and ignores what the active context stores.
		if(isReset) {
			effect = m_DefaultEffect;
			sceneFormEffectContext = m_DefaultScene;
			videoScene = m_DefaultVideoScene;
		}
		else {
			Reference<EffectBase> effectRef = new Reference<EffectBase>();
			Reference<EffectBase> sceneRef = new Reference<EffectBase>();
			Reference<EffectBase> videoSceneRef = new Reference<EffectBase>();
			selectEffectAndScene(cameraType, cameraMode, effectRef, sceneRef, videoSceneRef);
			effect = effectRef.target;
			sceneFormEffectContext = sceneRef.target;
			videoScene = videoSceneRef.target;
		}
		LOG.V(TAG, "prepareEffectForNewMode() - Next effect : ", effect);
		LOG.V(TAG, "prepareEffectForNewMode() - Next scene : ", sceneFormEffectContext);
		LOG.V(TAG, "prepareEffectForNewMode() - Next video scene : ", videoScene);

		// get camera state
		boolean isCameraChanged = (this.getCameraType() != cameraType);
		boolean isModeChanged = (this.getCameraMode() != cameraMode);
		boolean isPreviewStarted = this.getCameraActivity().isPreviewStarting.getValue() || this.getCameraActivity().isPreviewStarted.getValue();

		// cancel original effect and scene (1: preview stopped, 2: camera changed, 4: mode changed)
		int cancelFlags = 0;
		// Bit 1 means preview is neither started nor starting, bit 2 means the target camera
		// differs from the current one, and bit 4 means the target mode differs. For example a
		// switch from main to front with preview running in the same mode gives 2.
		if(isPreviewStarted == false)
			cancelFlags |= 1;
		if(isCameraChanged)
			cancelFlags |= 2;
		if(isModeChanged)
			cancelFlags |= 4;
		// Entries that are unchanged are neither cancelled nor prepared. This method only
		// prepares; applying happens later through the update-list methods.
		if(originalEffect != null && originalEffect != effect) {
			LOG.V(TAG, "prepareEffectForNewMode() - Cancel effect : ", originalEffect);
			originalEffect.prepareCancel(effect, cancelFlags);
			originalEffect.cancel(effect);
		}
		if(originalScene != null && originalScene != sceneFormEffectContext) {
			LOG.V(TAG, "prepareEffectForNewMode() - Cancel scene : ", originalScene);
			originalScene.prepareCancel(sceneFormEffectContext, cancelFlags);
			originalScene.cancel(sceneFormEffectContext);
		}
		if(originalVideoScene != null && originalVideoScene != videoScene) {
			LOG.V(TAG, "prepareEffectForNewMode() - Cancel video scene : ", originalVideoScene);
			originalVideoScene.prepareCancel(videoScene, cancelFlags);
			originalVideoScene.cancel(videoScene);
		}

		// apply effect and scene (1: preview stopped, 2: camera changed, 4: mode changed)
		int applyFlags = 0;
		if(isPreviewStarted == false)
			applyFlags |= 1;
		if(isCameraChanged)
			applyFlags |= 2;
		if(isModeChanged)
			applyFlags |= 4;
		if(effect != null && originalEffect != effect) {
			LOG.V(TAG, "prepareEffectForNewMode() - Prepare applying effect : ", effect);
			effect.prepareApply(originalEffect, applyFlags);
		}
		if(originalScene != sceneFormEffectContext) {
			if(sceneFormEffectContext != null) {
				LOG.V(TAG, "prepareEffectForNewMode() - Prepare applying scene : ", sceneFormEffectContext);
				sceneFormEffectContext.prepareApply(originalScene, applyFlags);
			}else
				LOG.E(TAG, "prepareEffectForNewMode() - nextScene is null");
		}
		if(originalVideoScene != videoScene) {
			if(videoScene != null){
				LOG.V(TAG, "prepareEffectForNewMode() - Prepare applying video scene : ", videoScene);
				videoScene.prepareApply(originalVideoScene, applyFlags);
			}else
				LOG.E(TAG, "prepareEffectForNewMode() - nextVideoScene is null");
		}
	}


	/**
	 * Reset effects and scenes to default state.
	 * @param isPostChange Whether to apply the default effect and scene immediately.
	 */
	private void reset(boolean isPostChange) {

		// get effect context
		EffectContextHandle effectContextHandle = m_EffectContextHandles.getLast();
		EffectContext effectContext = effectContextHandle.effectContext;

		// reset effect
		effectContext.mainCameraEffect = m_DefaultEffect;
		// The effect slots are reset with the default effect as it stands before the refresh
		// below. The scene slots use the refreshed defaults.
		effectContext.mainVideoEffect = m_DefaultEffect;
		effectContext.frontCameraEffect = m_DefaultEffect;
		effectContext.frontVideoEffect = m_DefaultEffect;
		if(isPostChange)
			applyEffect(m_DefaultEffect);
		currentEffect.setValue(this.propertyOwnerKey, m_DefaultEffect);

		updateDefaultEffectAndScene();
		// reset scene
		effectContext.mainCameraScene = m_DefaultScene;
		effectContext.mainVideoScene = m_DefaultVideoScene;
		// When front-camera scenes are disabled, the front slot is null rather than the default
		// scene.
		effectContext.frontCameraScene = FeatureConfig.isFrontCameraSceneEnabled() ? m_DefaultScene : null;
		effectContext.frontVideoScene = m_DefaultVideoScene;

		// apply scene of current camera
		EffectBase savedSceneFromEffectContext=null;
		if(this.getCameraType().isMainCamera())
			savedSceneFromEffectContext = effectContext.mainCameraScene;
		else
			savedSceneFromEffectContext = effectContext.frontCameraScene;

		// With isPostChange false, only the context and the current properties change, and nothing
		// is cancelled or applied. The constructor and the reset trigger rely on this.
		if(isPostChange)
			applyEffect(savedSceneFromEffectContext);
		currentScene.setValue(this.propertyOwnerKey, savedSceneFromEffectContext);

	}


	/**
	 * Select current effect and scene with current camera and mode, and used to apply in next camera and mode.
	 * @param cameraType Target camera.
	 * @param cameraMode Target mode.
	 * @param effect Used to receive effect. (output)
	 * @param sceneFromContext Used to receive scene in current effect context.
	 * @param videoScene Used to receive video scene. (output)
	 */
	private void selectEffectAndScene(CameraType cameraType, CameraMode cameraMode, Reference<EffectBase> effect, Reference<EffectBase> sceneFromContext, Reference<EffectBase> videoScene) {

		// get effect context
		EffectContextHandle effectContextHandle = m_EffectContextHandles.getLast();
		EffectContext effectContext = effectContextHandle.effectContext;

		boolean isPhotoMode = (cameraMode == CameraMode.Photo);
		boolean isPhotoModeSceneLocked = effectContext.isSceneLocked;
		boolean isVideoModeSceneLocked = effectContext.isSceneLocked;
		boolean isPhotoModeEffectLocked = effectContext.isEffectLocked;

		// get scene
		EffectBase scene;
		EffectBase newVideoScene;
		EffectBase newEffect;
		if(cameraType.isMainCamera()) {
			// The photo and video scene locks both come from the single isSceneLocked. In video
			// mode the photo-side scene is forced to m_AutoScene, so a stored special scene does
			// not block effects while recording.
			scene = isPhotoModeSceneLocked ? m_DefaultScene : (isPhotoMode ? effectContext.mainCameraScene : m_AutoScene);
			newVideoScene = isVideoModeSceneLocked ? m_DefaultVideoScene : effectContext.mainVideoScene;
			// The stored effect is used only when effects are unlocked and the scene is none, auto
			// or smart detection. Any other scene forces the default effect, which keeps effects
			// and special scenes mutually exclusive.
			newEffect = ((isPhotoModeEffectLocked == false) && (scene == null || (scene instanceof AutoScene) || (scene instanceof SmartSceneDetectorScene))) ? (isPhotoMode ? effectContext.mainCameraEffect : effectContext.mainVideoEffect) : m_DefaultEffect;
		}
		else {
			scene = isPhotoModeSceneLocked ? m_DefaultScene : (isPhotoMode ? effectContext.frontCameraScene : m_AutoScene);
			// The front video scene is the default whenever front-camera video scenes are
			// disabled, whatever the context holds.
			newVideoScene = isVideoModeSceneLocked || !FeatureConfig.isFrontCameraVideoSceneEnabled() ? m_DefaultVideoScene : effectContext.frontVideoScene;
			newEffect = ((isPhotoModeEffectLocked == false) && (scene == null || (scene instanceof AutoScene) || (scene instanceof SmartSceneDetectorScene))) ? (isPhotoMode ? effectContext.frontCameraEffect : effectContext.frontVideoEffect) : m_DefaultEffect;
		}

		// default effect/scene
		if (newEffect == null)
			newEffect = m_DefaultEffect;
		// Null slots fall back to the defaults, so each output reference gets a value only if the
		// defaults were set.
		if (scene == null)
			scene = m_DefaultScene;
		if (newVideoScene == null)
			newVideoScene = m_DefaultVideoScene;

		if(effect != null)
			effect.target = newEffect;
		if(sceneFromContext != null)
			sceneFromContext.target = scene;
		if(videoScene != null)
			videoScene.target = newVideoScene;
	}


	@SuppressWarnings("unchecked")
	@Override
	public <T extends EffectBase> boolean setCurrentEffect(Class<T> effectClass, int flags) {

		// default effect
		if (effectClass == null)
			effectClass = (Class<T>) (Class) NoneEffect.class;

		// log
		LOG.V(TAG, "setCurrentEffect() - Class : ", effectClass.getSimpleName());

		// check thread
		this.threadAccessCheck();

		// check state
		if(!this.isRunning()) {
			LOG.E(TAG, "setCurrentEffect() - Component is not running");
			return false;
		}

		// get effect list
		List<EffectBase> effectList = this.effectList.getValue();
		if (effectList == null) {
			LOG.E(TAG, "setCurrentEffect() - No effect list");
			return false;
		}

		// get effect
		EffectBase effect = findEffect(effectList, effectClass);
		if (effect == null) {
			LOG.E(TAG, "setCurrentEffect() - No effect found");
			return false;
		}

		// check whether effect was supported or not
		if(!isEffectSupported(effect)) {
			LOG.E(TAG, "setCurrentEffect() - Current camera or mode is not supported by effect " + effect);
			return false;
		}

		// check state for non-none effect
		if(!(effect instanceof NoneEffect)) {
			// Photo mode accepts a non-none effect only with no scene, the auto scene or smart
			// detection. Video mode accepts one only with the normal video scene.
			switch (this.getCameraMode())
			{
				case Photo: {

					// check scene
					EffectBase scene = this.currentScene.getValue();
					if (scene != null && !(scene instanceof AutoScene) && !(scene instanceof SmartSceneDetectorScene)) {
						LOG.E(TAG, "setCurrentEffect() - Cannot change effect because current scene is not auto");
						return false;
					}

					break;
				}

				case Video: {

					// check scene
					EffectBase scene = this.currentVideoScene.getValue();
					if (scene != null && !(scene instanceof NormalVideoScene)) {
						LOG.E(TAG, "setCurrentEffect() - Cannot change effect because current video scene is not normal");
						return false;
					}

					break;
				}
			}
		}

		// update effect context of current camera and mode
		EffectContextHandle effectContextHandle = m_EffectContextHandles.getLast();
		// A locked context still accepts the default effect, so an effect can always be turned
		// back to the default.
		EffectContext effectContext = effectContextHandle.effectContext;

		// check state for non-default effect
		if (effect != m_DefaultEffect) {

			// check effect lock
			if (effectContext.isEffectLocked) {
				LOG.E(TAG, "setCurrentEffect() - Effect is locked");
				return false;
			}
		}

		// set effect on effect context in current camera and mode (0x10: photo mode, 0x20: video mode)
		switch (this.getCameraMode())
		{
			case Photo: {
				// The counterpart mode stores the same effect only if its capability bit is set
				// (0x20 for video, 0x10 for photo), and the default otherwise. For example
				// capabilities 0x11 chosen in photo mode leave mainVideoEffect at the default.
				boolean isSupportedInVideoMode = ((effect.getCapabilities() & 0x20) != 0);
				if(this.getCameraType().isMainCamera()){
					effectContext.mainCameraEffect = effect;
					effectContext.mainVideoEffect = (isSupportedInVideoMode ? effect : m_DefaultEffect);
				}else {
					effectContext.frontCameraEffect = effect;
					effectContext.frontVideoEffect = (isSupportedInVideoMode ? effect : m_DefaultEffect);
				}
				break;
			}

			case Video: {
				boolean isSupportedInPhotoMode = ((effect.getCapabilities() & 0x10) != 0);
				if(this.getCameraType().isMainCamera()){
					effectContext.mainVideoEffect = effect;
					effectContext.mainCameraEffect = (isSupportedInPhotoMode ? effect : m_DefaultEffect);
				}else {
					effectContext.frontVideoEffect = effect;
					effectContext.frontCameraEffect = (isSupportedInPhotoMode ? effect : m_DefaultEffect);
				}
				break;
			}
		}

		// apply effect
		applyEffect(effect);
		// The context is updated first, then the effect is applied, and only then is the property
		// published.
		currentEffect.setValue(propertyOwnerKey, effect);
		updateFlashState(effect);
		updateSelfTimerState(effect);

		// complete
		return true;
	}


	@SuppressWarnings("unchecked")
	@Override
	public <T extends EffectBase> boolean setCurrentScene(Class<T> sceneClass, int flags) {
		// default scene
		if (sceneClass == null)
			sceneClass = (Class<T>) (Class) AutoScene.class;

		// log
		LOG.V(TAG, "setCurrentScene() - Class : ", sceneClass.getSimpleName());

		// check thread
		this.threadAccessCheck();

		// check state
		if(!this.isRunning()) {
			LOG.E(TAG, "setCurrentScene() - Component is not running");
			return false;
		}

		// get scene list
		List<EffectBase> sceneList = this.sceneList.getValue();
		if (sceneList == null) {
			LOG.E(TAG, "setCurrentScene() - No scene list");
			return false;
		}

		// get scene
		EffectBase scene = findEffect(sceneList, sceneClass);
		if (scene == null) {
		    LOG.E(TAG, "setCurrentScene() - No scene found");
		    return false;
		}

		// check whether scene was supported or not
		if(!isEffectSupported(scene)) {
		    LOG.E(TAG, "setCurrentScene() - Current camera or mode is not supported by scene " + scene);
		    return false;
		}

		// check scene lock
		EffectContextHandle effectContextHandle = m_EffectContextHandles.getLast();
		final EffectContext effectContext = effectContextHandle.effectContext;
		// A lock still accepts the default scene.
		if(scene != m_DefaultScene && effectContext.isSceneLocked) {
			LOG.E(TAG, "setCurrentScene() - Scene is locked");
			return false;
		}
		// set scene
		CameraType targetCameraType = getCameraType();
		// The context's own camera type, when set, decides which slot receives the scene.
		if(effectContext != null && effectContext.cameraType != null) {
			targetCameraType=effectContext.cameraType;
		}
		if( targetCameraType.isMainCamera() )
			effectContext.mainCameraScene = scene;
		else
			effectContext.frontCameraScene = scene;

		// The scene is already written into the context above, so a context that is applied later
		// still picks up this choice. Only the live apply is skipped.
		if(!effectContextHandle.isApplied()){
			LOG.W(TAG, "setCurrentScene() - EffectContext not applied yet! applied later :"+targetCameraType+","+scene);
			return false;
		}


		// An auto or smart scene is persisted as the photo scene preference, and the effect stored
		// for this camera is brought back.
		if ((scene instanceof AutoScene) || (scene instanceof SmartSceneDetectorScene)) {
			if(CameraMode.Photo == getCameraMode()){
				getSettings().set("pref_camera_scene", scene.getName());
			}

			// apply auto scene
			applyEffect(scene);
			currentScene.setValue(propertyOwnerKey, scene);

			// restore effect
			if (getCameraMode() == CameraMode.Photo) {
				EffectBase effect = null;
				if( getCameraType().isMainCamera() )
					effect = effectContext.mainCameraEffect;
				else
					effect = effectContext.frontCameraEffect;
				if (effect == null)
					effect = m_DefaultEffect;
				LOG.W(TAG, "setCurrentScene() - Restore effect to '" + effect + "'");
				applyEffect(effect);
				currentEffect.setValue(propertyOwnerKey, effect);
			}
		}
		else {
			// Other scenes persist the auto scene name unless they are Zoe. The effect is switched
			// to none before the scene is applied, because effects only combine with auto scenes.
			if(CameraMode.Photo == getCameraMode()){
				if (scene instanceof ZoeScene)
					getSettings().set("pref_camera_scene", scene.getName());
				else
					getSettings().set("pref_camera_scene", m_AutoScene.getName());
			}
			// change effect to none
			if (getCameraMode() == CameraMode.Photo) {
				EffectBase effect = currentEffect.getValue();
				if (effect != null && !(effect instanceof NoneEffect)) {
					LOG.W(TAG, "setCurrentScene() - Change effect to 'none'");
					applyEffect(m_NoneEffect);
					currentEffect.setValue(propertyOwnerKey, m_NoneEffect);
				}
			}

			// apply scene
			applyEffect(scene);
			currentScene.setValue(propertyOwnerKey, scene);
		}
		// Flash, self-timer and fast shot-to-shot follow the new scene.
		updateFlashState(scene);
		updateSelfTimerState(scene);
		updateFastShotToShotMode(scene);

		// complete
		return true;
	}


	@SuppressWarnings("unchecked")
	@Override
	public <T extends EffectBase> boolean setCurrentVideoScene(Class<T> sceneClass, int flags) {

		// default scene
		if (sceneClass == null)
			sceneClass = (Class<T>) (Class) NormalVideoScene.class;

		// log
		LOG.V(TAG, "setCurrentVideoScene() - Class : ", sceneClass.getSimpleName());

		// check thread
		this.threadAccessCheck();

		// check state
		if(!this.isRunning()) {
			LOG.E(TAG, "setCurrentVideoScene() - Component is not running");
			return false;
		}

		// get scene list
		List<EffectBase> sceneList = this.videosceneList.getValue();
		if (sceneList == null) {
			LOG.E(TAG, "setCurrentVideoScene() - No scene list");
			return false;
		}

		// get scene
		EffectBase scene = findEffect(sceneList, sceneClass);
		if (scene == null) {
			LOG.E(TAG, "setCurrentVideoScene() - No scene found");
			return false;
		}

		// check whether scene was supported or not
		if(!isEffectSupported(scene)) {
			LOG.E(TAG, "setCurrentVideoScene() - Current camera or mode is not supported by scene " + scene);
			return false;
		}

		// check scene lock
		EffectContextHandle effectContextHandle = m_EffectContextHandles.getLast();
		EffectContext effectContext = effectContextHandle.effectContext;
		// A lock still accepts the default video scene.
		if(scene != m_DefaultVideoScene && effectContext.isSceneLocked) {
			LOG.E(TAG, "setCurrentVideoScene() - Scene is locked");
			return false;
		}

		// set video scene
		if( getCameraType().isMainCamera())
			effectContext.mainVideoScene = scene;
		else
			effectContext.frontVideoScene = scene;

		if (scene instanceof NormalVideoScene) {

			// apply normal video scene
			applyVideoScene(scene);
			currentVideoScene.setValue(propertyOwnerKey, scene);

			// restore effect
			if (getCameraMode() == CameraMode.Video) {
				// The stored video effect is restored only while in video mode.
				EffectBase effect = null;
				if( getCameraType().isMainCamera() )
					effect = effectContext.mainVideoEffect;
				else
					effect = effectContext.frontVideoEffect;
				if (effect == null)
					effect = m_DefaultEffect;
				LOG.W(TAG, "setCurrentVideoScene() - Restore effect to '" + effect + "'");
				applyEffect(effect);
				currentEffect.setValue(propertyOwnerKey, effect);
			}
		}
		else {
			// change effect to none
			if (getCameraMode() == CameraMode.Video) {
				EffectBase effect = currentEffect.getValue();
				if (effect != null && !(effect instanceof NoneEffect)) {
					LOG.W(TAG, "setCurrentVideoScene() - Change effect to 'none'");
					applyEffect(m_NoneEffect);
					currentEffect.setValue(propertyOwnerKey, m_NoneEffect);
				}
			}

			// apply video scene
			applyVideoScene(scene);
			currentVideoScene.setValue(propertyOwnerKey, scene);
		}
		LOG.V(TAG, "after setcurrentVideoScene, currentVideoScene is:"+currentVideoScene.getValue().getName());

		// complete
		return true;
	}


	/**
	 * Setup current effect and scenes.
	 * @param flags Setup flags.
	 */
	private void setupCurrentEffectAndScene(int flags) {

		// log
		LOG.V(TAG, "setupCurrentEffectAndScene() - Start");

		// reset effects of the other camera
		EffectContextHandle effectContextHandle = m_EffectContextHandles.getLast();
		EffectContext effectContext = effectContextHandle.effectContext;
		// The effects of the camera not in use are reset to the default. The flags argument does
		// not change this method's steps.
		if( getCameraType().isMainCamera() ){
			effectContext.frontCameraEffect = m_DefaultEffect;
			effectContext.frontVideoEffect = m_DefaultEffect;
		}else{
			effectContext.mainCameraEffect = m_DefaultEffect;
			effectContext.mainVideoEffect = m_DefaultEffect;
		}
		// select effect and scene for current mode
		EffectBase appliedEffect = null;
		EffectBase appliedScene = null;
		EffectBase appliedVideoScene = null;
		Reference<EffectBase> effectRef = new Reference<EffectBase>();
		Reference<EffectBase> sceneRef = new Reference<EffectBase>();
		Reference<EffectBase> videoSceneRef = new Reference<EffectBase>();
		// The effect, scene and video scene are chosen from the active context for the live camera
		// and mode.
		selectEffectAndScene(getCameraType(), getCameraMode(), effectRef, sceneRef, videoSceneRef);
		appliedEffect = effectRef.target;
		appliedScene = sceneRef.target;
		appliedVideoScene = videoSceneRef.target;

		// apply effect and scene
		boolean noneEffectOnly = false;
		switch (getCameraMode())
		{
			case Photo: {
				noneEffectOnly = (appliedScene != null && !(appliedScene instanceof AutoScene) && !(appliedScene instanceof SmartSceneDetectorScene));
				break;
			}

			case Video: {
				noneEffectOnly = (appliedVideoScene != null && !(appliedVideoScene instanceof NormalVideoScene));
				break;
			}

			default: {
				LOG.E(TAG, "setupCurrentEffectAndScene() - Unknown camera mode");
				noneEffectOnly = true;
				break;
			}
		}
		// With a special scene, the none effect is applied before the scene lists. Otherwise the
		// scenes go first and the effect is applied last.
		if(noneEffectOnly) {
			// none effect only
			LOG.V(TAG, "setupCurrentEffectAndScene() - noneEffectOnly");
			appliedEffect = m_NoneEffect;
			updateEffectList(appliedEffect);
			updateSceneList(appliedScene);
			updateVideoSceneList(appliedVideoScene);
		}
		else {
			// applied scene
			LOG.V(TAG, "setupCurrentEffectAndScene() - appliedScene");
			updateSceneList(appliedScene);
			updateVideoSceneList(appliedVideoScene);
			updateEffectList(appliedEffect);
		}
		// Flash, self-timer and fast shot-to-shot follow a non-normal video scene first, then a
		// non-auto scene, and otherwise the effect.
		if (appliedVideoScene != null && !(appliedVideoScene instanceof NormalVideoScene)) {
			appliedEffect = appliedVideoScene;
		}else if(appliedScene != null && !(appliedScene instanceof AutoScene) && !(appliedScene instanceof SmartSceneDetectorScene)) {
			appliedEffect = appliedScene;
		}
		updateFlashState(appliedEffect);
		updateSelfTimerState(appliedEffect);
		updateFastShotToShotMode(appliedEffect);

		// reset value
		m_NeedToApplyEffectAgain = false;

		// log
		LOG.V(TAG, "setupCurrentEffectAndScene() - End");
	}


	/**
	 * Set new effect context.
	 * @param effectContext New effect context, or null to create an empty one.
	 * @param flags Effect context flags.
	 * @return Handle of the new effect context, or null if component is not running.
	 */
	@Override
	public CloseableHandle setEffectContext(EffectContext effectContext, int flags) {

		// check thread
		threadAccessCheck();

		// check state
		if(!isRunningOrInitializing()) {
			LOG.E(TAG, "setEffectContext() - Component is not running");
			return null;
		}


		// setup effect context (1: keep effects, 4: keep scenes)
		if(effectContext == null)
			effectContext = new EffectContext(null, flags);
		// Flag 2 cancels flag 1 and flag 8 cancels flag 4, so a caller cannot ask both to drop and
		// to keep the same group. For example flags 3 become 2 here, and no effects are copied
		// from the previous context.
		if((flags & 2) != 0)
			flags &= ~1;
		if((flags & 8) != 0)
			flags &= ~4;
		effectContext.setFlags(flags);

		// create and save effect context
		EffectContextHandle newEffectContextHandle = new EffectContextHandle(effectContext);
		LOG.V(TAG, "setEffectContext() - Create handle : ", newEffectContextHandle, ", flags : ", flags);


		// save the last original one
		EffectContextHandle oldEffectContextHandle = m_EffectContextHandles.getLast();
		// apply it later
		m_EffectContextHandles.addLast(newEffectContextHandle);

		// copy value to new context
		EffectContext oldEffectContext = oldEffectContextHandle.effectContext;

		// The new handle is already the last in the list at this point. onEffectContextChanged and
		// the set-current methods read the active context through getLast(), so the order of these
		// steps matters.
		EffectContext newEffectContext = effectContext;
		LOG.V(TAG, "setEffectContext() - New context: ", newEffectContext.toString(), ", previous context: ", oldEffectContext.toString());

		if((flags & 1) != 0) {
			newEffectContext.mainCameraEffect = oldEffectContext.mainCameraEffect;
			newEffectContext.mainVideoEffect = oldEffectContext.mainVideoEffect;
			newEffectContext.frontCameraEffect = oldEffectContext.frontCameraEffect;
			newEffectContext.frontVideoEffect = oldEffectContext.frontVideoEffect;
		}
		if((flags & 4) != 0) {
			newEffectContext.mainCameraScene = oldEffectContext.mainCameraScene;
			newEffectContext.mainVideoScene = oldEffectContext.mainVideoScene;
			newEffectContext.frontCameraScene = oldEffectContext.frontCameraScene;
			newEffectContext.frontVideoScene = oldEffectContext.frontVideoScene;
		}

		// Kept pending until onEffectContextChanged applies it, or until its handle is closed
		// first.
		m_NewEffectContext = newEffectContext;

		// CameraType for new effect context to be set
		HTCCamera cameraActivity = getCameraActivity();
		CameraType lastCameraType = cameraActivity.cameraType.getValue();
		if(m_NewEffectContext == null || m_NewEffectContext.cameraType == null) {
			LOG.V(TAG, "no target CameraType in new EffectContext, use current ui CameraType!!");
		}else{
			LOG.V(TAG, "use new EffectContext cameraType:"+m_NewEffectContext.cameraType+" instead of ui thread CameraType:"+lastCameraType);
			lastCameraType = m_NewEffectContext.cameraType;
		}

		// apply effect context changed if camera is open
		CameraController controller = cameraActivity.getCameraThread().getCameraController();
		CameraType currentCameraType = null;
		if(controller != null)
			currentCameraType = controller.getCameraType();

		// Apply now only if a camera is open and is the camera this context targets. Otherwise
		// m_NewEffectContext stays pending and the camera-open trigger applies it.
		if(controller!=null && currentCameraType==lastCameraType){
			onEffectContextChanged();
		}
		else {
			LOG.V(TAG, "setEffectContext() - Do effect context changed after camera open");
		}

		// done
		return newEffectContextHandle;
	}


	/**
	 * Apply the pending new effect context.
	 */
	private void onEffectContextChanged() {

		// check state
		if (m_NewEffectContext == null) {
			// Nothing is applied when no context is pending, for example when a context was closed
			// before the camera opened.
			LOG.W(TAG, "onEffectContextChanged() - No effect context needs to be applied");
			return;
		}

		// log
		LOG.V(TAG, "onEffectContextChanged() - New effect context: ", m_NewEffectContext.toString());

		// update value
		updateDefaultEffectAndScene();

		// update effect list (flag 1 keeps effects)
		int applyFlags = m_NewEffectContext.getFlags();
		// Flag 1 keeps the effects the context inherited. Without it the effect list is rebuilt
		// for the current camera and mode, and the default effect is applied.
		if((applyFlags & 1) == 0) {
			updateEffectList();
			setCurrentEffect(m_DefaultEffect.getClass(), 2);
		}

		// update scene list (flag 4 keeps scenes)
		if((applyFlags & 4) == 0) {

			EffectBase newScene = null;
			EffectBase newVideoScene = null;

			// select scene from effect context
			if (!m_NewEffectContext.isSceneLocked) {
				// A scene lock leaves both scenes null, so the defaults below are used. The
				// context's own camera type, when set, chooses between the main and front slots
				// instead of the live camera type.
				CameraType targetCameraType = getCameraType();

				if(m_NewEffectContext.cameraType != null)
					targetCameraType=m_NewEffectContext.cameraType;

				if( targetCameraType.isMainCamera() ){
					newScene = m_NewEffectContext.mainCameraScene;
					newVideoScene = m_NewEffectContext.mainVideoScene;
				}
				else{
					newScene = m_NewEffectContext.frontCameraScene;
					newVideoScene = m_NewEffectContext.frontVideoScene;
				}
			}

			// use default scene
			if(newScene == null){
				newScene = m_DefaultScene;
			}
			if(newVideoScene == null){
				newVideoScene = m_DefaultVideoScene;
			}

			// The lists are refreshed without applying, because the set-current calls below do the
			// applying.
			updateSceneList();
			updateVideoSceneList();

			// mark current effect context as applied
			EffectContextHandle currentEffectContextHandle = m_EffectContextHandles.getLast();
			// The handle is marked applied before setCurrentScene is called, because
			// setCurrentScene stores the scene but returns without applying it while the handle is
			// unapplied.
			if(m_NewEffectContext == currentEffectContextHandle.effectContext){
				currentEffectContextHandle.setApplied(true);
			}else{
				LOG.E(TAG, "onEffectContextChanged() - not currentEffectContext ,shouldn't be here");
			}

			// set current scene and video scene
			setCurrentScene(newScene.getClass(), 2);
			// The video scene is set after the scene, once the handle has been marked applied.
			setCurrentVideoScene(newVideoScene.getClass(), 16777218);
		}

		// reset value
		m_NewEffectContext = null;
	}


	/**
	 * Update default effect, default scene and default video scene.
	 */
	private void updateDefaultEffectAndScene() {

		// get effect context
		EffectContextHandle effectContextHandle = m_EffectContextHandles.getLast();
		EffectContext effectContext = effectContextHandle.effectContext;

		// update default effect
		m_DefaultEffect = findEffect(m_AllEffects, effectContext.defaultEffectClass);
		// Fallbacks: a missing or unsupported default effect becomes NoneEffect, a missing or
		// unsupported default video scene becomes the normal video scene, and an unsupported
		// default scene becomes m_AutoScene.
		if(m_DefaultEffect == null) {
			m_DefaultEffect = m_AllEffects.get(0);
		}
		if (m_DefaultEffect != m_AllEffects.get(0) && !isEffectSupported(m_DefaultEffect)) {
			LOG.W(TAG, "updateDefaultEffectAndScene() - Default effect '" + m_DefaultEffect + "' is not supported in current state, use none effect");
			m_DefaultEffect = m_AllEffects.get(0);
		}
		LOG.V(TAG, "updateDefaultEffectAndScene() - Default effect : ", m_DefaultEffect);

		// update default scene
		m_DefaultScene = findEffect(m_AllScenes, effectContext.defaultSceneClass);
		// Without a context class, the persisted scene name decides: "Zoe" only when the Zoe scene
		// exists, "Smart Scene" selects the scenes entry at index 0, and anything else selects the
		// auto scene.
		if(m_DefaultScene == null){
			String lastSceneName = getSettings().getString("pref_camera_scene");
			if(m_HasZoeScene&&"Zoe".equals(lastSceneName)){
				m_DefaultScene = m_ZoeScene;
			}else{
				if("Smart Scene".equals(lastSceneName)) {
					m_DefaultScene = m_AllScenes.get(0);
				}else{
					m_DefaultScene = m_AutoScene;
				}
			}
		}
		if (m_DefaultScene != m_AutoScene && !isEffectSupported(m_DefaultScene)) {
			LOG.W(TAG, "updateDefaultEffectAndScene() - Default scene '" + m_DefaultScene + "' is not supported in current state, use auto scene");
			m_DefaultScene = m_AutoScene;
		}
		LOG.V(TAG, "updateDefaultEffectAndScene() - Default scene : ", m_DefaultScene);

		// update default video scene
		m_DefaultVideoScene = findEffect(m_AllVideoScenes, effectContext.defaultVideoSceneClass);
		if(m_DefaultVideoScene == null)
			m_DefaultVideoScene = m_AllVideoScenes.get(0);
		if (m_DefaultVideoScene != m_AllVideoScenes.get(0) && !isEffectSupported(m_DefaultVideoScene)) {
			LOG.W(TAG, "updateDefaultEffectAndScene() - Default video scene '" + m_DefaultVideoScene + "' is not supported in current state, use normal scene");
			m_DefaultVideoScene = m_AllVideoScenes.get(0);
		}
		LOG.V(TAG, "updateDefaultEffectAndScene() - Default video scene : ", m_DefaultVideoScene);
	}


	/**
	 * Update the effect list with new effect.
	 * @param newEffect New effect which need to be applied.
	 */
	private void updateEffectList(EffectBase newEffect) {

		// get effect list for current mode and camera
		List<EffectBase> effectList = this.getEffectList(m_AllEffects);
		LOG.V(TAG, "updateEffectList() - Size of effect list is ", effectList.size(), ", new effect is ", newEffect);
		// A new entry not in the filtered list is replaced by the list's first entry. The filtered
		// list must not be empty, or get(0) throws.
		if (!effectList.contains(newEffect))
			newEffect = effectList.get(0);

		// update effect list
		this.effectList.setValue(propertyOwnerKey, effectList);

		// apply new effect
		applyEffect(newEffect);
		this.currentEffect.setValue(propertyOwnerKey, newEffect);
	}


	/**
	 * Update the effect list.
	 */
	private void updateEffectList(){

		// get effect list for current mode and camera
		List<EffectBase> effectList = this.getEffectList(m_AllEffects);
		LOG.V(TAG, "updateEffectList() - Size of effect list is ", effectList.size());
		this.effectList.setValue(propertyOwnerKey, effectList);
	}


	/**
	 * Update fast shot-to-shot mode.
	 * @param scene The scene that want to be set fast-shot-to-shot.
	 */
	private void updateFastShotToShotMode(EffectBase scene){
		HTCCamera cameraActivity = this.getCameraActivity();
		// At most one disable handle is held. The old handle is restored before a new one is
		// taken, so the block always carries the latest scene's name. scene must not be null.
		if (scene.isFastShotToShotMode()){
			if (m_DisableFastShotToShotHandle != null){
				cameraActivity.restoreFastShotToShot(m_DisableFastShotToShotHandle);
				m_DisableFastShotToShotHandle = null;
			}
		}
		else{
			if (m_DisableFastShotToShotHandle != null)
				cameraActivity.restoreFastShotToShot(m_DisableFastShotToShotHandle);
			m_DisableFastShotToShotHandle = cameraActivity.disableFastShotToShot(scene.getName());
		}
	}


	/**
	 * Update flash state.
	 * @param effect New effect will be applied to preview.
	 */
	private void updateFlashState(EffectBase effect){

		// An effect is paired with the current scene, and a scene with the current effect. Any
		// other type, including a video scene or null, re-checks the current pair.
		if(effect instanceof IEffect){
			this.updateFlashState(effect, this.currentScene.getValue());
		}else if(effect instanceof IScene){
			this.updateFlashState(this.currentEffect.getValue(), effect);
		}else{
			this.updateFlashState(this.currentEffect.getValue(), this.currentScene.getValue());
		}
	}


	/**
	 * Update flash state.
	 * @param effect Effect applied to preview.
	 * @param scene Scene applied to preview.
	 */
	private void updateFlashState(EffectBase effect, EffectBase scene) {

		// check flash controller
		if (m_FlashController == null) {
			LOG.W(TAG, "updateFlashState() - No IFlashController");
			return;
		}

		LOG.V(TAG, "updateFlashState - effect is "+effect+" , scene is "+scene);

		// update IFlashController
		if (this.canEnableFlash(effect, scene)) {
			// The disable handle is taken once and returned on enable, so repeated calls do not
			// stack disables.
			if (m_FlashDisabledHandle != null) {
				m_FlashController.enableFlash(m_FlashDisabledHandle);
				m_FlashDisabledHandle = null;
			}
		}else if (m_FlashDisabledHandle == null)
			m_FlashDisabledHandle = m_FlashController.disableFlash();
	}


	/**
	 * Whether flash can be enabled or not.
	 * @param effect Effect applied to preview.
	 * @param scene Scene applied to preview.
	 * @return true is can enable Flash, or false if can't .
	 */
	private boolean canEnableFlash(EffectBase effect, EffectBase scene){

		// Flash is allowed only if every non-null entry of the pair supports it. When both are
		// null, flash is allowed.
		return 	((effect == null) && (scene == null)) ||
				((scene == null) && (effect != null) && effect.isFlashSupported()) ||
				((effect == null) && (scene != null) && scene.isFlashSupported()) ||
				((effect != null) && (scene != null) && effect.isFlashSupported() && scene.isFlashSupported());
	}


	/**
	 * Update the scene list for current mode and camera.
	 * @param newScene Scene which need to be applied.
	 */
	private void updateSceneList(EffectBase newScene) {

		// get scene list for current mode and camera
		List<EffectBase> sceneList = this.getEffectList(m_AllScenes);
		LOG.V(TAG, "updateSceneList() - Size of scene list is ", sceneList.size(), ", new scene is ", newScene);
		// A null or filtered-out scene is replaced by the first scene allowed for this camera and
		// mode.
		if (!sceneList.contains(newScene))
			newScene = sceneList.get(0);

		// update scene list
		this.sceneList.setValue(propertyOwnerKey, sceneList);

		// apply new scene
		applyEffect(newScene);
		this.currentScene.setValue(propertyOwnerKey, newScene);
	}


	/**
	 * Update the scene list.
	 */
	private void updateSceneList() {

		// get scene list for current mode and camera
		List<EffectBase> sceneList = this.getEffectList(m_AllScenes);
		LOG.V(TAG, "updateSceneList() - Size of scene list is ", sceneList.size());

		// update scene list
		this.sceneList.setValue(propertyOwnerKey, sceneList);
	}


	/**
	 * Update the video scene list.
	 * @param newScene Video scene which need to be applied.
	 */
	private void updateVideoSceneList(EffectBase newScene) {

		// get scene list for current mode and camera
		List<EffectBase> sceneList = this.getEffectList(m_AllVideoScenes);
		LOG.V(TAG, "updateVideoSceneList() - Size of video scene list is ", sceneList.size(), ", new video scene is ", newScene);
		// A null or filtered-out video scene is replaced by the first allowed video scene, which
		// must exist.
		if (!sceneList.contains(newScene))
			newScene = sceneList.get(0);

		// update scene list
		this.videosceneList.setValue(propertyOwnerKey, sceneList);

		// apply new scene
		applyVideoScene(newScene);
		this.currentVideoScene.setValue(propertyOwnerKey, newScene);
	}


	/**
	 * Update the video scene list.
	 */
	private void updateVideoSceneList() {

		// get scene list for current mode and camera
		List<EffectBase> sceneList = this.getEffectList(m_AllVideoScenes);
		LOG.V(TAG, "updateVideoSceneList() - Size of video scene list is ", sceneList.size());

		// update scene list
		this.videosceneList.setValue(propertyOwnerKey, sceneList);
	}


	/**
	 * Update self-timer state.
	 * @param effect New effect will be applied to preview.
	 */
	private void updateSelfTimerState(EffectBase effect) {

		// disable self-timer if the effect doesn't support it
		HTCCamera cameraActivity = this.getCameraActivity();
		// The boolean prevents stacking disable or enable calls. A null effect or one that
		// supports the self-timer re-enables it.
		if (effect != null && !effect.isSelfTimerSupported()) {
			if(!m_IsSelfTimerDisabled) {
				m_IsSelfTimerDisabled = true;
				cameraActivity.disableSelfTimer();
			}
		}

		// enable Self-Timer if need
		else if (m_IsSelfTimerDisabled) {
			m_IsSelfTimerDisabled = false;
			cameraActivity.enableSelfTimer();
		}
	}
}
