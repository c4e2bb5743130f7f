package com.htc.camera2;
import android.app.Activity;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.event.Event;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.input.MotionEventArgs;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import java.util.List;

/**
 * Declares the observable properties and events that the camera activity exposes.
 */
public abstract class HTCCamera extends Activity 
	implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{
	// Properties
	public final Property<String> lastTakingPictureTriggerSource;
	/**
	 * Being public and final, each property and event field must be assigned exactly once in every
	 * constructor, and callers can never swap the object held by the field.
	 */
	public final Property<Size> previewSize;
	public final Property<RecordingState> recordingState;
	public final Property<UIRotation> rotation;
	public final Property<UIState> settingsMenuState;
	public final Property<StorageState> storageState;
	public final Property<Boolean> isContinuousAFSupported;
	public final Property<TakingPictureState> takingPictureState;
	public final Property<Range<Integer>> zoomRange;
	public final Property<Integer> zoomValue;
	public final Property<Boolean> MediaProviderPermisionGranted;
	public final Property<Boolean> isLowlight;
	public final Property<Boolean> isActivityReallyReady;
	public final Property<Boolean> isIceViewCoverClosed;
	public final Property<Boolean> isLaunchingVideoEditor;
	public final Property<Boolean> isLaserChanged;
	public final Property<Boolean> isLocalGuide;
	public final Property<Integer> googleLensStatus;


	// Events
	public final Event<com.htc.camera2.event.EventArgs> autoFocusCanceledEvent;
	/**
	 * Events with no payload share the base EventArgs type, so a handler learns what happened only
	 * from the event it subscribed to.
	 */
	public final Event<com.htc.camera2.event.EventArgs> deletingLatestMediaEvent;
	public final Event<ExternalCommandEventArgs> externalCommendReceivedEvent;
	public final Event<com.htc.camera2.event.EventArgs> flashButtonClickedEvent;
	public final Event<KeyEventArgs> keyDownEvent;
	public final Event<KeyEventArgs> keyUpEvent;
	public final Event<com.htc.camera2.event.EventArgs> liveMakeUpStateChangedEvent;
	public final Event<MediaEventArgs> mediaDeletedEvent;
	public final Event<com.htc.camera2.event.EventArgs> mediaScannerFinishedEvent;
	public final Event<com.htc.camera2.event.EventArgs> mediaScannerStartedEvent;
	public final Event<com.htc.camera2.event.EventArgs> popupOpeningEvent;
	public final Event<MotionEventArgs> popupOutsideTouchEvent;
	/**
	 * The query events differ only by payload type: String here, and List<MediaInfo> for the next
	 * two.
	 */
	public final Event<QueryEventArgs<String>> queryConfirmDeletingMediaMessageEvent;
	public final Event<QueryEventArgs<List<MediaInfo>>> queryMediaToSetAsEvent;
	public final Event<QueryEventArgs<List<MediaInfo>>> queryMediaToShareEvent;
	public final Event<OneValueEventArgs<Resolution>> resolutionSelectedEvent;
	public final Event<com.htc.camera2.event.EventArgs> restartingCameraEvent;
	/**
	 * This uses the same OneValueEventArgs<CameraType> payload as switchingCameraEvent, so
	 * handlers tell the two apart only by which event they subscribed to.
	 */
	public final Event<OneValueEventArgs<CameraType>> saveLastPreviewFrameWhileCameraTypeChangingEvent;
	public final Event<OneValueEventArgs<Integer>> selfTimerCountDownEvent;
	public final Event<CaptureEventArgs> shutterEvent;
	public final Event<OneValueEventArgs<CameraType>> switchingCameraEvent;
	public final Event<OneValueEventArgs<CameraMode>> switchingCameraModeEvent;
	public final Event<com.htc.camera2.event.EventArgs> switchingCameraSlidingEvent;
	/**
	 * Taps and double taps on the preview, and touches outside a popup, all carry MotionEventArgs.
	 */
	public final Event<MotionEventArgs> touchPreviewEvent;
	public final Event<MotionEventArgs> doubleTapPreviewEvent;
}
