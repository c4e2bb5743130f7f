/*
 * Drives face-based auto focus from object tracking results: property callbacks on the camera
 * activity start or stop detection through checkFaceDetection, startFaceDetection and
 * stopFaceDetection, which link to the controller on first use and send it messages. onFaceUpdated
 * runs for MSG_FACE_UPDATED messages, picks one face by a size-weighted centroid, refocuses only
 * when that face moved past a threshold, and publishes the detected list, focused object and face
 * count as properties. The detected list is double-buffered: m_BackObjectList and the published
 * list trade places on each update, so no new list is allocated. Callers can suspend detection
 * with disableObjectDetection handles, and detection can resume only after every handle is
 * returned. m_IsStarted gates both stopping and incoming updates.
 */
package com.htc.camera2.component;

import android.graphics.RectF;
import android.os.Message;
import android.view.MotionEvent;

import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IObjectTracker;
import com.htc.camera2.IStableFace;
import com.htc.camera2.LOG;
import com.htc.camera2.ObjectTrackingInfo;
import com.htc.camera2.ObjectTrackingInfoType;
import com.htc.camera2.ObjectTrackingMode;
import com.htc.camera2.RecordingState;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.input.MotionEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.ArrayList;
import java.util.List;

// Object tracking UI controller. Display and behaviors are implemented here.
public final class ObjectTrackingUI extends IObjectTracker
{
	// Private constants.
	private static final int MSG_FACE_UPDATED = 10001;
	private static final int MSG_OBJECT_TRACKING_MODE_EXITTED = 10002;
	private static final int MSG_SET_SENSOR_FOCUS = 10003;
	

	// Object tracking controller.
	private ObjectTrackingController m_Controller;
	// If face detection has been started before.
	private boolean m_IsStarted;
	// Last face position
	RectF m_LastfocusFaceRect = new RectF(0,0,0,0);
	// Object tracking disable handles
	private final ArrayList<Handle> m_OTDisableHandles = new ArrayList<>();
	// If has faces detected 
	private boolean m_HasFaces;
	// Focus face index
	private int m_FocusedObjIndex;
	//	Focus object
	ObjectTrackingInfo m_FocusObject;
	// Zoom value when touch down
	private int m_TouchDownZoomValue = 0;


	/**
	 * Looked up in initializeOverride and released in deinitializeOverride.
	 */
	private IStableFace m_StableFace;
	/**
	 * Spare list that the next update fills and publishes; the list it replaces is cleared and
	 * becomes the new spare, so the two lists alternate between this field and detectedObjects and
	 * the spare is always empty between updates.
	 */
	private List<ObjectTrackingInfo> m_BackObjectList;

	// Initialize.
	ObjectTrackingUI(HTCCamera cameraActivity)
	{
		super("Object Tracking UI", true, cameraActivity, cameraActivity.getCameraThread(), false);
		disableMessageLogs();
		// The published list starts empty and non-null, so onFaceUpdated and resetFaceProperties
		// can read, size and clear it without a null check.
		this.detectedObjects.setValue(this.propertyOwnerKey, new ArrayList<ObjectTrackingInfo>());
		m_BackObjectList = new ArrayList<ObjectTrackingInfo>();

		// Disable fake UI rotation.
		this.disableFakeUIRotation();
	}


	// Called when deinitializing the component on UI thread.
	@Override
	protected void deinitializeOverride()
	{
		m_StableFace = null;

		// call super
		super.deinitializeOverride();
	}

	// Message handler.
	@Override
	protected void handleMessage(Message msg)
	{
		// check message
		switch (msg.what)
		{
		// The payload is the detected array, or null when nothing is tracked, which onFaceUpdated
		// turns into a full reset of the published properties.
		case MSG_FACE_UPDATED:
			onFaceUpdated((ObjectTrackingInfo[])msg.obj);
			break;

		case MSG_OBJECT_TRACKING_MODE_EXITTED:
			onOTModeExited();
			break;

		case MSG_SET_SENSOR_FOCUS:
			setSensorFocus();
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

		// initialize properties
		m_HasFaces = false;
		// m_IsStarted is not touched here; it changes only through start and stop detection and
		// the preview and picture-taking callbacks.
		m_FocusObject = null;

		// get component
		m_StableFace = this.getUIComponent(IStableFace.class);

		// get camera activity
		HTCCamera cameraActivity = this.getCameraActivity();

		// add callbacks and listeners
		cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			// When preview stops while a capture is Starting, only m_IsStarted is cleared instead
			// of calling stopFaceDetection, so no properties are reset and no stop message is
			// sent; when preview starts again, checkFaceDetection sees m_IsStarted false and can
			// start detection again.
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// check preview state
				if (!e.newValue)
				{
					// check taking picture state
					if (getCameraActivity().takingPictureState.getValue() == TakingPictureState.Starting)
					{
						m_IsStarted = false;
					}
					else
					{
						// stop face detection
						stopFaceDetection();
					}
				}
				else
				{
					// check face detection
					checkFaceDetection();
				}
			}
		});
		// Re-evaluates detection whenever the auto-focus setting changes, since checkFaceDetection
		// requires it to be enabled.
		this.dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.IsAutoFocusEnabled")
		{
			@Override
			protected void onPropertyChanged(PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
			{
				// check face detection
				checkFaceDetection();
			}
		});
		// Detection is stopped as soon as recording reaches Starting; other recording states are
		// ignored here.
		cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
		{
			@Override
			public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e)
			{
				if (e.newValue.equals(RecordingState.Starting))
					stopFaceDetection();
			}
		});

		// Zeroing the last rect makes the next face update count as moved unless the new face lies
		// within 0.032 of the origin in every measure, so switching to Sensor mode leads to a
		// fresh face focus.
		cameraActivity.focusMode.addChangedCallback(new PropertyChangedCallback<AutoFocusMode>()
				{
					@Override
					public void onPropertyChanged(Property<AutoFocusMode> property, PropertyChangedEventArgs<AutoFocusMode> e)
					{
						if (e.newValue.equals(AutoFocusMode.Sensor) && m_LastfocusFaceRect != null)
						{
							LOG.V(TAG,"focusMode changed to Sensor, reset m_LastfocusFaceRect");
							m_LastfocusFaceRect.set(0, 0, 0, 0);
						}
					}
				});

		// Detection stops when a capture starts with a focusing state of 2 or without a positive
		// self-timer interval, and the interval counts only in Photo mode; with a positive
		// self-timer and another focusing state, detection keeps running. Where
		// DisplayDevice.isMTKPlatform() is true the controller gets no stop message: properties
		// reset and m_IsStarted clears, so later updates are ignored until detection starts again.
		cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
				{
					@Override
					public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
					{
						// stop face detection when taking picture starts
						if (e.newValue.equals(TakingPictureState.Starting))
						{
							boolean selftimer_enable;

							HTCCamera camera = getCameraActivity();
							boolean camera_mode_Photo = getCameraMode().equals(CameraMode.Photo);

							if ( camera_mode_Photo )
								selftimer_enable = getCameraActivity().getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds()>0;
							else
								selftimer_enable = false;

							// on MTK platform only reset state instead of stopping the controller
							if ( (camera.getFocusingState() == 2) || (!selftimer_enable))
							{
								if(DisplayDevice.isMTKPlatform())
								{
									resetFaceProperties();
									m_IsStarted = false;
									isObjectDetectionEnabled.setValue(propertyOwnerKey, false);
								}
								else
									stopFaceDetection();
							}
						}
					}
				});

		cameraActivity.effectPanelState.addChangedCallback(new PropertyChangedCallback<UIState>()
				{
					@Override
					public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e)
					{
						switch (e.newValue)
						{
						default:
							break;
						}
					}
				});

		// Records the zoom at touch down; at touch up, if the zoom differs (for example 0 at down
		// and 5 at up) and a face is tracked, the stored focus object is refocused as a non-touch
		// face focus without enlargement.
		cameraActivity.touchPreviewEvent.addHandler(new EventHandler<MotionEventArgs>()
		{
			@Override
			public void onEventReceived(Event<MotionEventArgs> event, Object sender, MotionEventArgs e)
			{
				if (e.action == MotionEvent.ACTION_DOWN)
				{
					m_TouchDownZoomValue = getCameraActivity().zoomValue.getValue().intValue();
				}
				else if (e.action == MotionEvent.ACTION_UP)
				{
					// refocus on the face if zoom changed during the touch
					if (m_TouchDownZoomValue != getCameraActivity().zoomValue.getValue().intValue() && m_HasFaces)
					{
						LOG.V(TAG, "restartFaceFocus after zoom change");
						if (m_FocusObject != null)
							triggerFaceFocus(m_FocusObject.bounds, false, false, m_FocusObject.faceID);
					}
				}
			}});
	}

	// Set sensor focus (no action).
	private void setSensorFocus()
	{
	}

	// Called when object tracking mode exited.
	private void onOTModeExited()
	{
		this.setSensorFocus();
	}


	// Link to controller, if possible.
	private boolean linkToController()
	{
		// The controller is cached after the first successful lookup by name, and the subscription
		// message is sent only on that first link, so repeated calls never subscribe twice. While
		// the controller component is missing this returns false and the next call tries the
		// lookup again.
		boolean result = false;

		// check component status
		if (m_Controller != null)
			result = true;
		else
		{
			// get controller
			m_Controller = (ObjectTrackingController)this.getCameraThread().getComponentManager().getComponent("Object Tracking Controller");

			// link to controller finally
			if (m_Controller != null)
			{
				// subscribe to face updates
				m_Controller.sendMessage(m_Controller, 10001, 0, 0, this);

				// complete
				result = true;
			}
		}
		return result;
	}

	// Called when information of face has been updated.
	private void onFaceUpdated(ObjectTrackingInfo[] faces)
	{
		// Stays null; it becomes the focus object when no face index was picked.
		ObjectTrackingInfo info = null;

		// check status
		if (!m_IsStarted)
			return;

		// Null means nothing is tracked: the lists are swapped to empty, focus is cleared and no
		// autofocus is triggered.
		if (faces == null)
		{
			// reset properties
			resetFaceProperties();

			// complete
			return;
		}

		// calculate average
		if (this.m_Controller.getObjectTrackingMode() == ObjectTrackingMode.Face)
		{
			// calculateFocusFace returns -1 when the array holds no Face-type entry with positive
			// width.
			m_FocusedObjIndex = this.calculateFocusFace(faces, faces.length);
			if (m_FocusedObjIndex < 0){
				LOG.V(TAG,"All callbackTargets out of screen");
				m_HasFaces=false;
			}else{
				m_HasFaces = true;
			}
		}
		else
		{
			// Outside face mode the first entry becomes the focus and can still trigger focus, but
			// m_HasFaces stays false, so the zoom-change refocus on touch up is skipped.
			m_FocusedObjIndex = 0;
			m_HasFaces = false;
		}

		RectF focusFaceRect;

		if (m_FocusedObjIndex >= 0)
			focusFaceRect = faces[m_FocusedObjIndex].bounds;
		else
			focusFaceRect = null;

		// check whether the focused face has a valid size
		if (m_FocusedObjIndex >= 0 && 0.0f != faces[m_FocusedObjIndex].bounds.width() && 0.0f != faces[m_FocusedObjIndex].bounds.height())
		{
			// make sure the face is moved
			if (!this.checkFaceMoving(m_LastfocusFaceRect, focusFaceRect))
			{
			}
			else
			{
				// Any sensor or face autofocus in progress is cancelled before a new face focus;
				// both cases reach the cancel by falling through, and default does nothing.
				AutoFocusMode curAFmode = this.getCameraActivity().focusMode.getValue();
				switch(curAFmode)
				{
				case Sensor:
				case Face:
					getCameraActivity().cancelAutoFocus();
				default:
					break;
				}

				// When face focus is not allowed, m_LastfocusFaceRect is left unchanged, so the
				// same movement is seen again on the next update.
				if (!getCameraActivity().canFaceFocus())
				{
					LOG.W(TAG, "onFaceUpdated() - Cannot trigger face focus");
				}
				else
				{
					// Mirrors horizontally in normalized 0..1 coordinates: left 0.2 and right 0.5
					// become left 0.5 and right 0.8.
					if (getCameraActivity().cameraType.getValue().isFrontCamera())
					{
						focusFaceRect = new RectF(1.0f - focusFaceRect.right, focusFaceRect.top,
							1.0f - focusFaceRect.left, focusFaceRect.bottom);
					}
					triggerFaceFocus(focusFaceRect, false, false, faces[m_FocusedObjIndex].faceID);
					// Keep the unmirrored detection rect so the movement check compares like with like.
					m_LastfocusFaceRect.set(faces[m_FocusedObjIndex].bounds);
				}
			}
		}

		// update properties
		m_FocusObject = m_FocusedObjIndex >= 0 ? faces[m_FocusedObjIndex] : info;
		// Only Face-type entries count toward numberOfDetectedFaces, while every entry of any type
		// goes into the published list.
		int numOfFaces=0;
		List<ObjectTrackingInfo> oldList = detectedObjects.getValue();
		List<ObjectTrackingInfo> newList = m_BackObjectList;


		for (int i = 0; i < faces.length; i++)
		{
			newList.add(faces[i]);
			if(faces[i].type == ObjectTrackingInfoType.Face)
				numOfFaces+=1;
		}

		// swap the back list in as the detected list
		detectedObjects.setValue(this.propertyOwnerKey, newList);


		// The previous published list is cleared only after the new one is set, and then becomes
		// the spare; any code still holding the old reference sees it emptied.
		oldList.clear();
		m_BackObjectList = oldList;

		focusedObject.setValue(this.propertyOwnerKey, m_FocusObject);
		numberOfDetectedFaces.setValue(this.propertyOwnerKey,numOfFaces);

	}

	// Check face moving.
	private boolean checkFaceMoving(RectF rectLast, RectF rectNow)
	{
		// Returns true when either center coordinate or either size differs by more than 0.032 of
		// the normalized frame, and false when either rect is null. Example: a center x of 0.40
		// last time and 0.45 now gives an offset of 0.05, which counts as moved; a width change
		// from 0.20 to 0.22 alone gives 0.02, which does not.
		boolean result = false;

		if (null != rectLast && null != rectNow)
		{
			float fxOff = Math.abs(rectLast.centerX() - rectNow.centerX());
			float fyOff = Math.abs(rectLast.centerY() - rectNow.centerY());
			float fwOff = Math.abs(rectLast.width() - rectNow.width());
			float fhOff = Math.abs(rectLast.height() - rectNow.height());
			float widthThreadhold = 0.032f;
			float heightThreshold = 0.032f;
			if (fxOff > widthThreadhold ||  fyOff > heightThreshold ||
					fwOff > widthThreadhold ||  fhOff > heightThreshold)
			{
				result = true;
			}
		}

		return result;
	}

	// Pick the face closest to the size-weighted center of all faces.
	private int calculateFocusFace(ObjectTrackingInfo[] faces, int num)
	{
		// Each Face-type entry is weighted by its width squared, so larger faces pull the centroid
		// harder, and other types are skipped. Example: widths 0.2 at center x 0.3 and 0.1 at x
		// 0.8 give weights 0.04 and 0.01, a centroid x of (0.012 + 0.008) / 0.05 = 0.4, and the
		// first face wins at distance 0.1 against 0.4.
		float weight_sum = 0, weight_x = 0, weight_y = 0, weight;
		RectF range;

		for (short i = 0;i < num;i++)
		{
			if (faces[i].type == ObjectTrackingInfoType.Face)
			{
				range = faces[i].bounds;
				weight = range.width() * range.width();
				weight_sum += weight;
				weight_x += range.centerX() * weight;
				weight_y += range.centerY() * weight;
			}
		}
		// Without a Face-type entry, or with only zero-width ones, the sum stays 0 and the
		// division below is skipped.
		if (weight_sum <= 0)
			return -1;
		weight_x /= weight_sum;
		weight_y /= weight_sum;

		int faceIndex = -1;
		double dist, dist_min = 0.0f;
		for (short i=0; i<num; i++)
		{
			if (faces[i].type == ObjectTrackingInfoType.Face)
			{
				range = faces[i].bounds;
				dist = Math.pow(range.centerX() - weight_x, 2.0f)  +  Math.pow(range.centerY() - weight_y, 2.0f);
				// Only a strictly smaller distance replaces the best one, so on a tie the earlier
				// index wins.
				if (faceIndex<0 || dist < dist_min)
				{
					dist_min = dist;
					faceIndex = i;
				}
			}
		}
		return faceIndex;
	}

	/**
	 * Without sensor-focus or face-detection support the current state is left as it is. Otherwise
	 * detection runs only in Photo mode with auto focus on, face detection on (always assumed for
	 * the front camera) and no disable handle outstanding; any other combination stops it.
	 */
	private void checkFaceDetection()
	{
		if (!DisplayDevice.supportSensorFocus())
		{
		}
		else if (!DisplayDevice.supportFaceDetection())
		{
		}
		else
		{
			CameraSettings settings = this.getSettings();
			boolean bCamera = this.getCameraMode() == CameraMode.Photo;
			boolean bAuto = settings.getProperty(CameraSettings.PROPERTY_IS_AUTO_FOCUS_ENABLED);
			boolean bDetect;
			if (this.getCameraType().isFrontCamera())
				bDetect = true;
			else
				bDetect = settings.getProperty(CameraSettings.PROPERTY_IS_FACE_DETECTION_ENABLED);

			if (bCamera && bAuto && bDetect && m_OTDisableHandles.size() == 0)
			{
				this.startFaceDetection();
			}
			else
			{
				this.stopFaceDetection();
			}
		}
	}
	// Disable object detection temporarily.
	@Override
	public Handle disableObjectDetection()
	{
		// check thread access
		this.threadAccessCheck();

		// disable object detection
		SessionHandle handle;
		// Returns null when the component is not running, and enableObjectDetection ignores a null
		// handle with a warning.
		if (!this.isRunning())
		{
			LOG.E(TAG, "disableObjectDetection() - Component is not running");
			handle = null;
		}
		else
		{
			// get handle
			handle = new SessionHandle("DisableObjectDetection");
			LOG.V(TAG, "disableObjectDetection() - Handle : ", handle);

			// check handle count
			m_OTDisableHandles.add(handle);
			int handleCount = m_OTDisableHandles.size();
			LOG.V(TAG, "disableObjectDetection() - Handle count : ", handleCount);
			// Only the first outstanding handle sets the flag and re-checks detection; later
			// handles are only added to the list.
			if (handleCount == 1)
			{
				this.isObjectDetectionDisabledTemporarily.setValue(this.propertyOwnerKey, true);
				this.checkFaceDetection();
			}
		}

		// complete
		return handle;
	}


	// Enable object detection again.
	@Override
	public void enableObjectDetection(Handle handle)
	{
		// check parameter
		if (handle == null)
		{
			LOG.W(TAG, "enableObjectDetection() - Null handle");
			return;
		}

		// check thread access
		this.threadAccessCheck();

		// enable object detection again
		if (!this.isRunning())
		{
			LOG.W(TAG, "enableObjectDetection() - Component is not running");
		}
		else
		{
			LOG.V(TAG, "enableObjectDetection() - Handle : ", handle);
			// remove matches by equals, so a handle returned twice or never issued only logs a
			// warning. At zero handles detection is re-checked before the flag clears, so
			// isObjectDetectionDisabledTemporarily reads true during checkFaceDetection both here
			// and in disableObjectDetection.
			if (m_OTDisableHandles.remove(handle))
			{
				// check handle count
				int handleCount = m_OTDisableHandles.size();
				LOG.V(TAG, "enableObjectDetection() - Handle count : ", handleCount);
				if (handleCount == 0)
				{
					this.checkFaceDetection();
					this.isObjectDetectionDisabledTemporarily.setValue(this.propertyOwnerKey, false);
				}
			}
			else LOG.W(TAG, "enableObjectDetection() - Invalid handle");
		}
	}

	/**
	 * The lists trade places only when the published list has entries, so an empty list stays in
	 * place and is not set again, and the spare stays empty either way. focusedObject is cleared
	 * every time, but m_FocusObject is cleared only while m_HasFaces is true, so
	 * focusOnObject(null) can still use it afterwards.
	 */
	private void resetFaceProperties()
	{
		// reset properties
		this.numberOfDetectedFaces.setValue(this.propertyOwnerKey, 0);
		List<ObjectTrackingInfo> oldList = detectedObjects.getValue();
		List<ObjectTrackingInfo> newList = m_BackObjectList;

		// swap in the empty back list
		if(oldList.size() >0)
		{
			detectedObjects.setValue(this.propertyOwnerKey, newList);
			oldList.clear();
			m_BackObjectList = oldList;
		}
		focusedObject.setValue(this.propertyOwnerKey, null);
		if (m_HasFaces)
		{
			m_HasFaces = false;
			m_FocusObject = null;
		}
	}


	// Start object detection.
	private void startFaceDetection()
	{
		// check status
		if (m_IsStarted)
			return;

		// link to controller
		if (!this.linkToController())
		{
			// Returning before m_IsStarted is set means a later checkFaceDetection call tries to
			// link again.
			LOG.E(TAG, "startFaceDetection() - Cannot link with controller");
			return;
		}

		// start object tracking mode
		LOG.V(TAG, "Send Start face detection msg");
		this.sendMessage(m_Controller, 10002);

		// reset properties
		this.resetFaceProperties();

		// update status
		m_IsStarted = true;
		this.isObjectDetectionEnabled.setValue(this.propertyOwnerKey, true);
	}

	// Stop object detection.
	private void stopFaceDetection()
	{
		// check status
		if (!m_IsStarted)
			return;

		// reset properties
		this.resetFaceProperties();

		// check whether linking to controller or not
		if (!this.linkToController())
		{
			// Properties are already reset, but m_IsStarted stays true, so updates are still
			// accepted and a later stop call tries again.
			LOG.E(TAG, "stopFaceDetection() - Cannot link with controller");
		}
		else
		{
			// stop object tracking mode
			this.sendMessage(m_Controller, 10003);

			m_IsStarted=false;

			// update status
			this.isObjectDetectionEnabled.setValue(this.propertyOwnerKey, false);
		}
	}
	// Focus on specific object.
	@Override
	public boolean focusOnObject(ObjectTrackingInfo obj)
	{
		// A null argument refocuses on m_FocusObject as a non-touch focus before any running or
		// recording check. Any other object must be in the current detected list, which is checked
		// with contains, and recording must be Ready; the object is then focused as a touch,
		// enlarged only when its bounds equal the last focus rect, and published as the focused
		// object.
		boolean result;

		// check thread access
		this.threadAccessCheck();

		// focus on specific object
		if (obj == null)
		{
			LOG.V(TAG, "focusOnObject() - No object specified, focus on last object.");
			if (m_FocusObject != null)
			{
				triggerFaceFocus(m_FocusObject.bounds, false, false, m_FocusObject.faceID);
				result =  true;
			}
			else result =  false;
		}
		else if (!this.isRunning())
		{
			LOG.E(TAG, "focusOnObject() - Component is not running");
			result =  false;
		}
		else if (!this.getCameraActivity().recordingState.checkValueEquality(RecordingState.Ready))
		{
			LOG.W(TAG, "focusOnObject() - Recording state is " + this.getCameraActivity().recordingState);
			result =  false;
		}
		else if (this.detectedObjects.isNull() || !this.detectedObjects.getValue().contains(obj))
		{
			LOG.W(TAG, "focusOnObject() - Unknown object");
			result =  false;
		}
		else
		{
			triggerFaceFocus(obj.bounds, m_LastfocusFaceRect.equals(obj.bounds),true, obj.faceID);
			m_FocusObject = obj;
			this.focusedObject.setValue(this.propertyOwnerKey, obj);
			result = true;
		}
		return result;
	}


	// Trigger auto focus with the region of specific face.
	private void triggerFaceFocus(RectF focusFaceRect, boolean ifEnlarge, boolean isTouch, int faceid)
	{
		// Enlargement grows each side by 0.0005 in normalized units. faceRect is then pulled
		// toward a width between 0.125 and 0.25 around its center: a 0.3-wide rect loses 0.025 per
		// side and becomes 0.25 wide, and a 0.1-wide rect gains 0.0125 per side and becomes 0.125
		// wide. Its height is set to the same target, but only when the width is outside that
		// band.
		RectF faceRect;
		RectF meteringRect;
		if (ifEnlarge)
		{
			focusFaceRect = new RectF(
				focusFaceRect.left - 0.0005f,
				focusFaceRect.top - 0.0005f,
				focusFaceRect.right + 0.0005f,
				focusFaceRect.bottom + 0.0005f);
		}
		faceRect = new RectF(focusFaceRect);
		meteringRect = new RectF(focusFaceRect);
		if (faceRect.width() >= 0.25)
		{
			float diffX = (float)(faceRect.width() - 0.25);
			float diffY = (float)(faceRect.height() - 0.25);
			if (diffX != 0)
			{
				faceRect.left += diffX / 2.0f;
				faceRect.right = (float)(faceRect.left + 0.25);
			}
			if (diffY != 0)
			{
				faceRect.top += diffY / 2.0f;
				faceRect.bottom = (float)(faceRect.top + 0.25);
			}
		}
		else if (faceRect.width() <= 0.125)
		{
			float diffX = (float)(0.125 - faceRect.width());
			float diffY = (float)(0.125 - faceRect.height());
			if (diffX != 0)
			{
				faceRect.left -= diffX / 2.0f;
				faceRect.right = (float)(faceRect.left + 0.125);
			}
			if (diffY != 0)
			{
				faceRect.top -= diffY / 2.0f;
				faceRect.bottom = (float)(faceRect.top + 0.125);
			}
		}

		// One side is then set to 0.375 long, the width in portrait UI rotation and the height
		// otherwise.
		if (getUIRotation().isPortrait())
			faceRect.right = faceRect.left + 0.375f;
		else
			faceRect.bottom = faceRect.top + 0.375f;

		// The adjusted rect is used only as the metering region under an HdrScene, with the focus
		// region kept as the incoming rect; in every other scene both regions are the incoming,
		// possibly enlarged rect.
		if (getCameraActivity().currentScene.getValue() instanceof HdrScene)
		{
			meteringRect.set(faceRect);
			faceRect.set(focusFaceRect);
		}
		else
		{
			meteringRect.set(focusFaceRect);
			faceRect.set(focusFaceRect);
		}

		// Facetouch is requested only for explicit object focus from focusOnObject; automatic and
		// zoom-driven refocus use Face.
		if (isTouch)
		{
			getCameraActivity().autoFocus(AutoFocusMode.Facetouch,new RectF[] { faceRect },new RectF[] { meteringRect });
		}
		else
		{
			getCameraActivity().autoFocus(AutoFocusMode.Face,new RectF[] { faceRect },new RectF[] { meteringRect });
		}

		// Store the rect actually sent, including any enlargement or mirroring; face updates then
		// replace it with the unmirrored detection rect that the movement check compares against.
		m_LastfocusFaceRect.set(focusFaceRect);
	}
}
