/*
 * Drives the effect button in the capture UI and the popup list of effects behind it, and reuses
 * the same button to launch an external photo enhancer or video trimmer while the action screen is
 * open. initializeOverride wires property callbacks, events and triggers that keep the button's
 * visibility, enabled state and image in step with camera mode, scene, settings menu and action
 * screen. The popup and list are built lazily by initializeUI on the first togglePanel, so
 * adapter-related callbacks before that are dropped. The popup's open and close listeners push
 * Opening/Opened and Closing/Closed into effectPanelState, which is bound to the activity's
 * property.
 */
package com.htc.camera2.effect;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.htc.camera2.CameraMode;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.UIState;
import com.htc.camera2.actionscreen.ActionScreen;
import com.htc.camera2.actionscreen.CommonActionScreen;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.component.Component;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.input.MotionEventArgs;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.widget.PopupBubble;
import com.htc.camera2.widget.j;
import com.htc.camera2.widget.k;
import com.htc.camera2.widget.l;
import com.htc.camera2.zoe.IZoeController;

import java.util.List;

/**
 * Represents UI for effect list.
 */
public class EffectPanelUI extends UIComponent
{

	/**
	 * Property for effect panel state.
	 */
	Property<UIState> effectPanelState;



	/**
	 * Delay passed with MESSAGE_CLOSE_MENU; the message is posted when the popup opens and
	 * re-posted on each list touch or rotation while open, and removed on close or on an outside
	 * touch.
	 */
	private static final long MESSAGE_DELAY_MILLIS = 5000;	// millisecond
	private static final int MESSAGE_CLOSE_MENU = 10001;


	// Fields.
	View m_EffectButton;
	/**
	 * Built by initializeUI and null until the panel is first toggled, which is why
	 * updateEffectListOrientation checks it before use.
	 */
	private ListView m_EffectListView;
	private RotateRelativeLayout m_EffectListViewContainer;
	EffectPanelAdapter m_EffectListAdapter;
	/**
	 * Boxed so null can mean not yet probed: the action screen Opening callback looks the activity
	 * up once through the package manager and caches true or false here, and the isUIHidden
	 * callback treats null as unavailable.
	 */
	Boolean m_HasPhotoEnhancer;
	Boolean m_HasVideoTrimmer;
	private boolean m_IsFirstPanelOpen;
	IEffectManager m_EffectManager;
	PopupBubble m_EffectPopup;
	/**
	 * Set when the action screen reaches Opening and is a CommonActionScreen, reset to null on
	 * Closed; the click handler and both launch failure paths check it for null.
	 */
	CommonActionScreen m_ActionScreen;
	private IZoeController m_ZoeController;


	/**
	 * Initialize new EffectPanelUI instance.
	 */
	protected EffectPanelUI()
	{
		super(null, false, null, 0);
	}


	// Close UI.
	final void closeUI()
	{
        // Hides the button and closes the popup; the popup null check lets this run before
        // initializeUI has created it.
        showUI(m_EffectButton, false, false);
        if (m_EffectPopup != null)
        	m_EffectPopup.close();
	}


	@Override
	protected void deinitializeOverride()
	{
		// Destroys the properties owned by this component, such as effectPanelState, before the
		// base class tears down.
		Property.destroyAllProperties(this);

		// call super
		super.deinitializeOverride();
	}


	// Update effect list item visibility.
	final void ensureEffectItemVisible(boolean isSmoothScroll)
		{
			// Scrolls so the current effect sits beside a visible neighbour. Example with rows 3
			// to 8 visible: index 3 scrolls to 2; index 9 smooth-scrolls to min(count - 1, 10) or,
			// without animation, selects 8 so it lands near the top; index 5 needs no scroll and
			// returns.
			if (m_EffectManager != null)
			{
				// Needs m_EffectListView to exist; the only callers, togglePanel and the item
				// click listener, run after initializeUI has built it.
				EffectBase currentEffect = m_EffectManager.currentEffect.getValue();
				int firstVisibleIndex = m_EffectListView.getFirstVisiblePosition();
				int lastVisibleIndex = m_EffectListView.getLastVisiblePosition();
				List<EffectBase> effectList = m_EffectManager.effectList.getValue();
				if (effectList != null)
				{
					// indexOf gives -1 when the current effect is null or not in the list, and
					// then nothing scrolls.
					final int currentEffectIndex = effectList.indexOf(currentEffect);
					if (currentEffectIndex >= 0)
					{
						// bring into view
						int scrollToIndex;
						// The <= test also scrolls when the item is the first, possibly partly
						// hidden, row.
						if (currentEffectIndex <= firstVisibleIndex)
							scrollToIndex = Math.max(0, currentEffectIndex - 1);
						else if (currentEffectIndex >= lastVisibleIndex)
						{
							if (isSmoothScroll)
								scrollToIndex = Math.min(m_EffectListAdapter.getCount() - 1, currentEffectIndex + 1);
							else
								scrollToIndex = Math.max(0, currentEffectIndex - 1);
						}
						else
							return;

						// scroll
						if (isSmoothScroll)
							m_EffectListView.smoothScrollToPosition(scrollToIndex);
						else
							m_EffectListView.setSelection(scrollToIndex);
					}
				}
			}
		}


	// Called when receiving message.
	@Override
	protected void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case MESSAGE_CLOSE_MENU:
			break;

		default:
			super.handleMessage(msg);
			break;
		}
	}


	// Initialize.
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();

		// prepare
		HTCCamera camera = this.getCameraActivity();
		// Links this component's panel state to the activity's, so the Opening/Closing values set
		// by the popup listeners reach the activity's property.
		camera.bindProperties(this.effectPanelState, camera.effectPanelState);

		// get UI component
		this.m_EffectManager = this.getUIComponent(IEffectManager.class);
		// Either manager may be null; later code checks both before use.
		this.m_ZoeController = this.getUIComponent(IZoeController.class);

		// monitor
		this.startMonitoringComponent(CommonActionScreen.class);
		
		// initialize UI resources
		EffectPanelAdapter.initialize(camera);

		// Initialize effect button
		this.m_EffectButton = camera.getCaptureUiContainer().findViewById(R.id.button_effect);
		// Clicks go through onEffectButtonClicked, which ignores them unless the button is
		// visible.
		this.m_EffectButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				onEffectButtonClicked();
			}
		});

		// handle events
		camera.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<com.htc.camera2.base.EventArgs>(){
			public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> key, com.htc.camera2.base.EventArgs e) {
				if (m_EffectPopup != null)
					m_EffectPopup.close();
			}
		});
		// A camera restart hides the button and closes the popup.
		camera.restartingCameraEvent.addHandler(new com.htc.camera2.event.EventHandler<EventArgs>(){
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs args) {
				closeUI();
			}
		});

		// handle changes
		PropertyChangedCallback closeUIOnChanged = new PropertyChangedCallback(){
			// One callback shared by cameraMode and cameraType, so switching either hides the
			// button and closes the popup.
			public void onPropertyChanged(Property property, PropertyChangedEventArgs args) {
				closeUI();
			}
		};
		camera.actionScreenState.addChangedCallback(new PropertyChangedCallback<UIState>(){
			public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> args) {
				// Opening shows the button only if the editing app for the current mode exists; a
				// break out of the probe leaves it hidden. Closed resets the button and hides it.
				switch (args.newValue)
	            {
	                case Opening:
	                    {
	                        CameraMode cameraMode = getCameraMode();
	                        if (cameraMode == CameraMode.Photo)
	                        {
	                            // getActivityInfo throws NameNotFoundException when the activity
	                            // is not installed; the result is cached so the lookup runs once.
	                            if (m_HasPhotoEnhancer == null)
	                            {
	                                PackageManager pm = getCameraActivity().getPackageManager();
	   	                             try
	   	                             {
	   	                                 ComponentName photoEnhancer = new ComponentName("com.htc.albumgp", "com.htc.photoenhancer.PhotoEnhancer");
	   	                                 pm.getActivityInfo(photoEnhancer, PackageManager.GET_META_DATA);
	   	                                 m_HasPhotoEnhancer = true;
	   	                             }
	   	                             catch (PackageManager.NameNotFoundException e) {
	   	                                 LOG.E(TAG, "Cannot find com.htc.photoenhancer in this device");
	   	                                 m_HasPhotoEnhancer = false;
	   	                             }
	                            }
	                            // Non-null here because both the try and the catch above assign
	                            // it.
	                            if (!m_HasPhotoEnhancer)
		                        {
		                            LOG.E(TAG, "No photo enhancer on the system");
		                            break;
		                        }
	                        }
	                        else if (cameraMode == CameraMode.Video)
	                        {
	                            if (m_HasVideoTrimmer == null)
	                            {
	                                PackageManager pm = getCameraActivity().getPackageManager();
	   	                            try
	   	                            {
	   	                                ComponentName videoTrimmer = new ComponentName("com.htc.video", "com.htc.trimslow.activity.VideoTrimmerActivity");
	   	                                pm.getActivityInfo(videoTrimmer, PackageManager.GET_META_DATA);
	   	                                m_HasVideoTrimmer = true;
	   	                            }
	   	                            catch (PackageManager.NameNotFoundException e)
	   	                            {
	   	                                LOG.E(TAG, "Cannot find com.htc.video in this device");
	   	                                m_HasVideoTrimmer = false;
	   	                            }
	                            }
	                            if (!m_HasVideoTrimmer)
		                        {
		                            LOG.E(TAG, "No video trimmer on the system");
		                            break;
		                        }
	                        }

	                        // initialize action screen
	                        ActionScreen as = getUIComponent(ActionScreen.class);
	                        // Any other action screen type leaves m_ActionScreen unchanged and the
	                        // button untouched.
	                        if (as instanceof CommonActionScreen)
	                        {
	                            m_ActionScreen = (CommonActionScreen)as;
	                            
	                            // Availability is computed first, then the button is shown if an
	                            // effect manager exists, then its image is switched to the enhance
	                            // or trim picture.
	                            updateEffectButtonAvailability();
	                            if (getUIComponent(IEffectManager.class) != null)
	                                showUI(m_EffectButton, true, true);
	                            updateEffectButtonContent();
	                        }
	                    }
	                    break;

	                case Closed:
	                    {
	                        // Clearing the action screen first makes the availability check below
	                        // take the scene-based path for the normal capture UI.
	                        m_ActionScreen = null;

	                        // update UI
	                        updateEffectButtonAvailability();
	                        updateEffectButtonContent();
	                        closeUI();
	                    }
	                    break;
	            }
			}
		});
		camera.cameraMode.addChangedCallback(closeUIOnChanged);
		camera.cameraType.addChangedCallback(closeUIOnChanged);
		if (this.m_EffectManager != null)
		{
			// m_EffectListAdapter is null until initializeUI, so changes before the panel is first
			// opened are dropped; initializeUI reads the current values directly instead.
			this.m_EffectManager.currentEffect.addChangedCallback(new PropertyChangedCallback<EffectBase>(){
				public void onPropertyChanged(Property<EffectBase> property, PropertyChangedEventArgs<EffectBase> args) {
					if (m_EffectListAdapter != null)
						m_EffectListAdapter.setCurrentEffect(args.newValue);
				}
			});
			// Scene changes can disable the button; see updateEffectButtonAvailability.
			m_EffectManager.currentScene.addChangedCallback(new PropertyChangedCallback<EffectBase>(){
				public void onPropertyChanged(Property<EffectBase> property, PropertyChangedEventArgs<EffectBase> args) {
					updateEffectButtonAvailability();
				}
			});
			m_EffectManager.effectList.addChangedCallback(new PropertyChangedCallback<List<EffectBase>>(){
				public void onPropertyChanged(Property<List<EffectBase>> property, PropertyChangedEventArgs<List<EffectBase>> args) {
					if (m_EffectListAdapter != null)
						m_EffectListAdapter.updateEffectList(args.newValue);
				}
			});
		}
		camera.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>(){
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> args) {
				// Unboxes args.newValue, so the property must not change to null.
				if (args.newValue.booleanValue())
					openUI();
				else
					closeUI();
			}
		});
        // When the activity pauses only the popup is closed; the button is left as it is.
        this.legacyTriggers.add(new Trigger(camera.isActivityPaused, true) {
			protected void onEnter() {
				if (m_EffectPopup != null)
					m_EffectPopup.close();
			}
        });
        this.legacyTriggers.add(new Trigger(camera.isPreviewStarted, true){
			protected void onEnter() {
				openUI();
			}
        });
		// The button is hidden while the settings menu is in any state but Closed.
		camera.settingsMenuState.addChangedCallback(new PropertyChangedCallback<UIState>(){
			@Override
			public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> args) {
				if(args.newValue == UIState.Closed){
					openUI();
				}else{
					closeUI();
				}
			}
			
		});
		if (this.m_ZoeController != null)
		{
			this.m_ZoeController.isZoeActive.addChangedCallback(new PropertyChangedCallback<Boolean>(){
				public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> args) {
					updateEffectButtonAvailability();
				}
			});
		}
		
		// Update effect button availability
		this.updateEffectButtonAvailability();
	}

	/**
	 * Runs once per instance: the m_EffectListView null check skips it after the first call.
	 */
	private void initializeUI()
	{
		if (this.m_EffectListView == null)
		{
			HTCCamera camera = this.getCameraActivity();
			
			// create popup bubble
			this.m_EffectPopup = new PopupBubble(camera);
			this.m_EffectPopup.setSize(this.getDimension(R.dimen.panel_effect_listview_width), -2);
			this.m_EffectPopup.setOnClosedListener(new j(){
				public void onClosed(PopupBubble popupBubble)
				{
					// Cancels the pending message and reports Closing then Closed back to back, so
					// observers see both transitions.
					removeMessages(MESSAGE_CLOSE_MENU);
					effectPanelState.setValue(UIState.Closing);
					effectPanelState.setValue(UIState.Closed);
				}
			});
			this.m_EffectPopup.setOnOpenListener(new k(){
				public void onOpen(PopupBubble popupBubble)
				{
					// Opening posts the delayed message and reports Opening then Opened.
					sendMessage(EffectPanelUI.this, MESSAGE_CLOSE_MENU, MESSAGE_DELAY_MILLIS, true);
					effectPanelState.setValue(UIState.Opening);
					effectPanelState.setValue(UIState.Opened);
				}
			});
			this.m_EffectPopup.setOnOutsideTouchListener(new l(){
				public void onOutsideTouch(View view, MotionEvent event) {
					removeMessages(MESSAGE_CLOSE_MENU);
					// Outside touches cancel the pending message and are forwarded to the
					// activity's popupOutsideTouchEvent.
					getCameraActivity().popupOutsideTouchEvent.raise(this, new MotionEventArgs(event));
				}
			});
		
			
			// load view resources
			this.m_EffectListViewContainer = (RotateRelativeLayout)camera.getCaptureUiContainer().findViewById(R.id.layout_effect_listview_container);
			this.m_EffectListView = (ListView)this.m_EffectListViewContainer.findViewById(R.id.list_effect);
						
			// update popup bubble
			((ViewGroup)this.m_EffectListViewContainer.getParent()).removeView(this.m_EffectListViewContainer);
			this.m_EffectPopup.setContentView(this.m_EffectListViewContainer);
			this.m_EffectPopup.setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.m_EffectListViewContainer.setVisibility(View.VISIBLE);

			// setup list view
			IEffectManager effectManager = this.getUIComponent(IEffectManager.class);
			if (effectManager != null)
			{
				// The adapter is seeded with the current list, rotation and effect because the
				// change callbacks had nothing to update before it existed.
				this.m_EffectListAdapter = new EffectPanelAdapter(this.getCameraActivity(), effectManager.effectList.getValue());
				this.m_EffectListAdapter.setRotation(this.getUIRotation());
				this.m_EffectListAdapter.setCurrentEffect(effectManager.currentEffect.getValue());
				this.m_EffectListView.setAdapter(this.m_EffectListAdapter);
			}
			
			// The custom item selector is used only on devices without trackball focus.
			if(!DisplayDevice.supportTrackBallFocus() ) 			
				this.m_EffectListView.setSelector(R.drawable.panel_selector_item);
				
			this.m_EffectListView.setAdapter(this.m_EffectListAdapter);
			this.m_EffectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					if (m_EffectManager != null)
					{
						List<EffectBase> effects = m_EffectManager.effectList.getValue();
						// position indexes effectList directly, so the adapter rows must keep the
						// same order as the manager's list.
						EffectBase effect = effects != null ? effects.get(position) : null;
						
						// set current effect
						if (effect != null && !isCaptureUIBlocked())
						{
							// Tapping a different effect switches to it by class, refreshes the
							// rows and smooth-scrolls it into view; tapping the current one closes
							// the popup. Taps are ignored while the capture UI is blocked.
							if (!m_EffectManager.currentEffect.isValueEquals(effect))
							{
								m_EffectManager.setCurrentEffect(effect.getClass());
								m_EffectListAdapter.notifyDataSetChanged();
								ensureEffectItemVisible(true);
							}
							else
							{
								m_EffectPopup.close();
							}
						}
					}
				}
			});
			this.m_EffectListView.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View view, MotionEvent event)
				{
					// Each touch re-posts the delayed message, and returning false leaves
					// scrolling and item clicks to the list.
					if (m_EffectPopup.isOpen())
						sendMessage(EffectPanelUI.this, MESSAGE_CLOSE_MENU, 0, 0, null, MESSAGE_DELAY_MILLIS, true);
					return false;
				}
			});
			// The container orientation is applied right away because rotation changes before this
			// point found no list to update.
			this.updateEffectListOrientation(this.getUIRotation());
		}
	}

	// Called when effect button clicked.
	final void onEffectButtonClicked()
	{
		// check state
		if (this.m_EffectButton == null || this.m_EffectButton.getVisibility() != View.VISIBLE)
		{
			return;
		}

		// process
		if (!this.getCameraActivity().isActionScreenOpen())
		{
			this.togglePanel(true);
		}
		else
		{
			if (this.m_ActionScreen != null)
			{
				this.m_ActionScreen.performAction(new Runnable() {
					public void run()
					{
						// Runs inside the action screen's performAction and reads the last
						// captured media from the camera thread.
						MediaInfo capturedMediaInfo = getCameraThread().getLastMediaInfo();
						// Without media or a file path the action is cleared and the auto-close
						// timer restarted rather than launching an editor.
						if (capturedMediaInfo == null || capturedMediaInfo.filePath == null)
						{
							LOG.E(TAG, "No media information to perform action");
							if (m_ActionScreen != null)
							{
								m_ActionScreen.clearAction();
								m_ActionScreen.startAutoCloseTimer();
							}
							return;
						}
						// Anything that is not a video goes to the photo enhancer.
						if (!capturedMediaInfo.isVideo())
						{
							startPhotoEnhancer(capturedMediaInfo);
						}
						else
						{
							startVideoTrimmer(capturedMediaInfo);
						}
					}
				});
			}
			else
			{
				LOG.E(TAG, "No action screen to perform action");
			}
		}
	}


	// Called when entering fake UI rotation.
	@Override
	protected void onEnteringFakeUIRotation(UIRotation previousRotation, UIRotation realRotation)
	{
		// Only the button is rotated while entering a fake rotation; the list orientation follows
		// the real rotation on exit.
		this.rotateView(this.m_EffectButton, previousRotation, 0);
	}


	// Called when exiting fake UI rotation.
	@Override
	protected void onExitingFakeUIRotation(UIRotation previousRotation, UIRotation realRotation)
	{
		this.rotateView(this.m_EffectButton, previousRotation, realRotation);
		this.updateEffectListOrientation(realRotation);
	}


	// Called when component is added.
	@Override
	protected void onMonitoredComponentAdded(Component component)
	{
		// call super
		super.onMonitoredComponentAdded(component);

		// check component
		if (component instanceof CommonActionScreen)
		{
			// Toggles the button opposite to isUIHidden, but only while the action screen is
			// neither Closing nor Closed and the editing app for the mode was found; modes other
			// than Photo and Video are always allowed.
			PropertyChangedCallback<Boolean> changedCallback = new PropertyChangedCallback<Boolean>(){
				public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> args)
				{
					UIState actionScreenState = getCameraActivity().actionScreenState.getValue();
					if (actionScreenState != UIState.Closing && actionScreenState != UIState.Closed) {
						CameraMode cameraMode = getCameraMode();
						boolean isAllowEffect;
						if (cameraMode == CameraMode.Photo)
						{
							isAllowEffect = m_HasPhotoEnhancer != null && m_HasPhotoEnhancer.booleanValue();
						}
						else if (cameraMode == CameraMode.Video)
						{
							isAllowEffect = m_HasVideoTrimmer != null && m_HasVideoTrimmer.booleanValue();
						}
						else
						{
							isAllowEffect = true;
						}
						if (isAllowEffect && getUIComponent(IEffectManager.class) != null)
							showUI(m_EffectButton, !args.newValue.booleanValue(), false);
					}
				}
			};
			((CommonActionScreen)component).isUIHidden.addChangedCallback(changedCallback);

			// stop monitoring
			this.stopMonitoringComponent(CommonActionScreen.class);
		}
	}


	// Called when UI rotation changed.
	@Override
	protected void onUIRotationChanged(UIRotation previousRotation, UIRotation newRotation)
	{
		this.updateEffectListOrientation(newRotation);

		// A rotation while the popup is open re-posts the delayed message.
		if (m_EffectPopup != null && m_EffectPopup.isOpen())
			sendMessage(this, MESSAGE_CLOSE_MENU, 0, 0, null, MESSAGE_DELAY_MILLIS, true);

		this.rotateView(this.m_EffectButton, newRotation);
	}

	// Open UI
	final void openUI()
	{
		HTCCamera camera = this.getCameraActivity();

		// check state
		if (camera.isActivityPaused.getValue().booleanValue())
			return;
		// Returns early while the activity is paused, the settings menu is not Closed, a picture
		// is Starting or Processing, or recording is Starting.
		if (!camera.settingsMenuState.isValueEquals(UIState.Closed))
			return;
		switch (camera.takingPictureState.getValue())
		{
		case Processing:
		case Starting:
			return;
		}
		switch (camera.recordingState.getValue())
		{
		case Starting:
			return;
		}

	}
	
	// Set EffectButton disable or not
	public void setEffectButtonDisabled( boolean disable){
		// View.isShown also requires every ancestor to be visible, so this does nothing while the
		// capture UI container is hidden.
		if( this.m_EffectButton.isShown() )
			this.m_EffectButton.setEnabled(disable);
	}

	// Start photo enhancer.
	final void startPhotoEnhancer(MediaInfo mediaInfo)
	{
		LOG.V(TAG, "startPhotoEnhancer(" + mediaInfo.getFullPath() + ")");
		try
        {
        	Intent intent = new Intent();
        	// With dual camera enabled and the HumanJoint capture style the joint editor is
        	// started by action with data and MIME type; otherwise the photo enhancer activity is
        	// named directly with the content URI as data.
        	IDualCameraController dualCameraController = this.getComponent(IDualCameraController.class);
			if (dualCameraController != null && dualCameraController.isDualCameraEnabled.getValue() && dualCameraController.captureStyle
					.equals(IDualCameraController.CaptureStyle.HumanJoint))
        	{
				LOG.V(TAG, "startPhotoEnhancer() - Start human-joint editor");
				intent.setAction("com.htc.intent.action.JOINT");
				intent.setDataAndType(mediaInfo.contentUri, mediaInfo.getMimeType());
				intent.putExtra("FilePath", mediaInfo.getFullPath());
        	}
        	else
        	{
	        	intent.setClassName("com.htc.albumgp", "com.htc.photoenhancer.PhotoEnhancer");
	        	intent.setData(mediaInfo.contentUri);
	        	intent.putExtra("filePath", mediaInfo.getFullPath());
	        	intent.putExtra("degree", 0);
				// Front camera shots in Photo mode open the enhancer straight into its edit mode.
				if (this.getCameraType().isFrontCamera() && this.getCameraMode() == CameraMode.Photo)
					{
					LOG.V(TAG, "startPhotoEnhancer() - Enter retouch mode directly");
					intent.putExtra("com_htc_photoenhancer_key_edit_mode", 3/*MODE_RETOUCH*/);
					}
        	}
        	// Both branches pass the calling package as an extra.
        	intent.putExtra("com_htc_photoenhancer_key_caller_package", "com.htc.camera2");
        	this.getCameraActivity().startActivity(intent);
        }
        catch(Throwable ex)
        {
            // Throwable is caught so that a failed start, such as a missing activity, clears the
            // action and restarts the action screen's auto-close timer.
            LOG.E(TAG, "Cannot start photo enhancer", ex);
            if (this.m_ActionScreen != null)
            {
                this.m_ActionScreen.clearAction();
                this.m_ActionScreen.startAutoCloseTimer();
            }
        }
    }

	// Start video trimmer.
	final void startVideoTrimmer(MediaInfo mediaInfo)
	{
		LOG.V(TAG, "startVideoTrimmer(" + mediaInfo.getFullPath() + ")");
		try
        {
            ComponentName videoTrimmer = new ComponentName("com.htc.video", "com.htc.trimslow.activity.VideoTrimmerActivity");
            Intent intent = new Intent("com.htc.trimslow.intent.action.EDIT");
            intent.setComponent(videoTrimmer);
            // The content URI is passed as a string extra named data, not as the intent's data.
            intent.putExtra("data", mediaInfo.contentUri.toString());
            this.getCameraActivity().startActivity(intent);
        }
        catch (Throwable ex)
        {
            LOG.E(TAG, "Cannot start photo enhancer", ex);
            if (this.m_ActionScreen != null)
            {
                this.m_ActionScreen.clearAction();
                this.m_ActionScreen.startAutoCloseTimer();
            }
        }
    }

	// Toggle UI.
	private void togglePanel(boolean firstPanelOpen)
	{
		HTCCamera camera = this.getCameraActivity();

		// check state
		if (camera.isActivityPaused.getValue())
		{
			// Guards run in order: paused activity, then focusing state or blocked capture UI.
			return;
		}
        if (camera.isAutoFocusing.getValue())
        {
        	// Disable ability for opening panel during auto-focusing.
			int focusingState = camera.getFocusingState();
			// While auto-focusing only focusing state 1 lets the toggle go on; any other state
			// closes the popup and returns. The blocked capture UI check applies only when not
			// focusing.
			switch(focusingState)
					{
					case 1:
							break;
					default:
							if (this.m_EffectPopup != null)
								this.m_EffectPopup.close();
						LOG.W(TAG, "ignore open togglePanel FocusingState:" + focusingState);
						return;
			}
        }
        else
        {
        	boolean isCaptureUIBlocked = this.isCaptureUIBlocked();
        	if (isCaptureUIBlocked)
        	{
        		LOG.W(TAG, "ignore open togglePanel isCaptureUIBlocked");
        		return;
			}
        }

        // initialize UI
        this.initializeUI();

        // show / close UI
        if (this.m_EffectPopup.isOpen())
        {
        	// initializeUI has just run, so the popup exists; an open popup is closed, a closed
        	// one is opened.
        	this.m_EffectPopup.close();
        }
        else
        {
        	// fire opening event
        	camera.popupOpeningEvent.raise(this, EventArgs.empty);

        	// ensure item visible
        	if (!this.m_IsFirstPanelOpen)
        	    this.ensureEffectItemVisible(false);
        	else
        	    this.m_IsFirstPanelOpen = false;

        	// Before opening, the activity's popupOpeningEvent is raised, and the list jumps
        	// without animation to the current effect unless m_IsFirstPanelOpen is set, in which
        	// case the flag is cleared instead.
        	this.m_EffectPopup.setExpandDirection(PopupBubble.ExpandDirection.Left);
        	// The popup is anchored to the button's parent at a horizontal offset taken from a
        	// dimension resource and grows to the left.
        	this.m_EffectPopup.open((View)this.m_EffectButton.getParent(), this.getDimension(R.dimen.panel_effect_listview_x), 0);
        }
	}

	// Update availability of effect button.
	final void updateEffectButtonAvailability()
	{
		// Disabled while Zoe is active or without an effect manager. With the action screen closed
		// it is enabled only for no scene, AutoScene or SmartSceneDetectorScene; with it open it
		// stays enabled.
		if (this.m_EffectButton != null)
		{
			// check availability
			boolean isAvailable = true;
			if (this.m_ZoeController != null && this.m_ZoeController.isZoeActive.getValue().booleanValue())
			{
				isAvailable = false;
			}
			else if (this.m_EffectManager == null)
			{
				isAvailable = false;
			}
			else if (!this.getCameraActivity().isActionScreenOpen())
			{
				EffectBase currentScene = this.m_EffectManager.currentScene.getValue();
				if(currentScene == null || currentScene instanceof AutoScene ||
					currentScene instanceof SmartSceneDetectorScene)
					isAvailable = true;
				else
					isAvailable = false;
			}

			// update
			this.m_EffectButton.setEnabled(isAvailable);
		}
	}

    // Update the image of effect buttons.
	final void updateEffectButtonContent()
	{
        Property<UIState> actionScreenStateProperty = this.getCameraActivity().actionScreenState;
        // The image changes only while the action screen is Opening or Opened, and only in Photo
        // or Video mode; otherwise the current background is kept.
        if (actionScreenStateProperty.getValue() == UIState.Opened || actionScreenStateProperty.getValue() == UIState.Opening)
        {
            switch (this.getCameraMode())
            {
				case Photo:
					this.m_EffectButton.setBackgroundResource(R.drawable.btn_effect_enhance_normal);
					break;

				case Video:
					this.m_EffectButton.setBackgroundResource(R.drawable.btn_effect_trim_normal);
					break;
            }
        }
	}


	// Update effect list view orientation.
	private void updateEffectListOrientation(UIRotation rotation)
	{
		if (this.m_EffectListView != null)
		{
			if (this.m_EffectListAdapter != null)
				this.m_EffectListAdapter.setRotation(rotation);
			// The adapter gets the real rotation while the container uses two values: Landscape or
			// InversePortrait map to Landscape, every other rotation to InverseLandscape.
			UIRotation containerRotation = (rotation == UIRotation.Landscape || rotation == UIRotation.InversePortrait) ? UIRotation.Landscape : UIRotation.InverseLandscape;
			this.m_EffectListViewContainer.setRotation(containerRotation);
		}
	}
}
