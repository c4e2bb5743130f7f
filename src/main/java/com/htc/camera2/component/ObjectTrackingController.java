/*
 * Runs face detection on the camera thread and turns each reported face into an
 * `ObjectTrackingInfo` for the tracking UI. Incoming messages set the UI target, start or stop
 * detection, or set the focus face. Detection results hop onto the camera thread. There, each
 * rectangle, in the driver's -1000..1000 space, is clipped, marked as inside or outside the
 * screen, mapped to UI coordinates for the current orientation, and sent to the UI as message
 * 10001. Frame-to-frame centre movement drives a two-step counter behind `isObjectMoving`. On MTK
 * platforms, the face centres are stored as a string and written to the driver as "fb-face-pos"
 * when a capture starts.
 */
package com.htc.camera2.component;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraPreviewEventArgs;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.LOG;
import com.htc.camera2.ObjectTrackingInfo;
import com.htc.camera2.ObjectTrackingInfoType;
import com.htc.camera2.ObjectTrackingMode;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.wrapper.HtcWrapCamera;

public final class ObjectTrackingController extends CameraThreadComponent implements CameraController.FaceDetectionListener {
    private ObjectTrackingInfo[] m_LastTarget = null;
    /**
     * Targets from the latest detection callback, or null when no face was found;
     * `checkObjectMoving` compares these with `m_LastTarget`.
     */
    private ObjectTrackingInfo[] m_Targets = null;
    private ObjectTrackingUI m_UI = null;
    /**
     * True between a `startFaceDetection` and the next stop; it is also cleared when a picture
     * starts being taken, or when preview restarts and detection is re-armed.
     */
    private boolean m_IsStarted = false;
    private boolean m_IsRequestedToStart = false;
    private boolean m_IsRequestedToStop = false;
    private long m_LastTime = 0;
    /**
     * -1 means no id has been sent since detection started, so the first `setFaceID` call always
     * reaches the driver.
     */
    private int m_LastFocusedFaceId = -1;
    private Camera.Face[] mCallbackTargets;
    /**
     * Source of synthetic MTK face ids, which wrap within 0..29.
     */
    private int mMTKFaceIdIndex = 0;
    /**
     * Hysteresis for `isObjectMoving`: starting from 0, two consecutive fast frames are needed to
     * set it true, and starting from 1, two consecutive slow frames are needed to set it false.
     */
    private static final int HEAD_STABLE_COUNTER_MAX = 1;
    /**
     * Full coordinate space of a `Camera.Face` rectangle; faces reaching outside it are clipped in
     * `onFaceDetection`.
     */
    static final Rect RectScreenBound = new Rect(-1000, -1000, 1000, 1000);
    private ObjectTrackingMode mMode = ObjectTrackingMode.Face;

    private final Property<Boolean> isObjectMoving = Property.createAsReadOnlyBoolean("ObjectTrackingController.IsObjectMoving", this, false);
    private int mMovingCounter;
    /**
     * Compared against centre displacement times 1000 per elapsed millisecond; for example, a move
     * of 3 units in 33 ms gives about 90.9, which counts as moving.
     */
    private static final double HEAD_MOVING_MAX_THRESHOLD = 0.1;
    /**
     * Comma-separated "x:y" face centres in driver coordinates, kept for MTK capture.
     */
    private String mFacesPositions;
    private AutoFaceCaptureController mAutoFaceCaptureController;
    // [Constructor]
    ObjectTrackingController(CameraThread cameraThread) {
        super("Object Tracking Controller", true, cameraThread);
        this.isObjectMoving.enableLogs(Log.INFO);
    }

    @Override
    protected void deinitializeOverride() {
        // Component properties are destroyed before the base deinitialization runs.
        Property.destroyAllProperties(this);
        super.deinitializeOverride();
    }
    @Override
    protected void initializeOverride() {
        super.initializeOverride();

        final CameraThread cameraThread = this.getCameraThread();
        // Links this component's read-only moving flag with the camera thread's
        // `hasMovingObjects`.
        cameraThread.bindProperties(this.isObjectMoving, cameraThread.hasMovingObjects);
        cameraThread.cameraClosingEvent.addHandler(new EventHandler<EventArgs>(){
            @Override
            public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e) {
                // clear the tracked objects on the UI
                if (m_IsStarted)
                    sendMessage(m_UI, 10001, 0, 0, null);
            }
        });

        cameraThread.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>() {
            @Override
            public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e) {
                if (e.newValue == TakingPictureState.TakingPicture) {
                    m_IsStarted = false;
                }
            }
        });

        cameraThread.previewStartedEvent.addHandler(new EventHandler<CameraPreviewEventArgs>() {
            @Override
            public void onEventReceived(Event<CameraPreviewEventArgs> event, Object sender, CameraPreviewEventArgs e) {
                if (m_IsStarted) {
                    // The flag is cleared first, because `startFaceDetection` returns early while
                    // `m_IsStarted` is set.
                    m_IsStarted = false;
                    startFaceDetection();
                }
                else if (m_IsRequestedToStart)
                    startFaceDetection();
            }
        });
        cameraThread.captureStartingEvent.addHandler(new EventHandler<CaptureEventArgs>() {
            @Override
            public void onEventReceived(final Event<CaptureEventArgs> event, Object sender, CaptureEventArgs e) {
                // Face positions are pushed at capture start on MTK, and also when auto face
                // capture starts taking a picture.
                if (DisplayDevice.isMTKPlatform())
                    setMTKFacePositionToDriver();
            }
        });
        mAutoFaceCaptureController = this.getCameraThreadComponent(AutoFaceCaptureController.class);
        if (mAutoFaceCaptureController != null){
            mAutoFaceCaptureController.addPropertyChangedCallback(IPhotoCaptureHandler.PROPERTY_TAKING_PICTURE_STATE, new com.htc.camera2.base.PropertyChangedCallback<TakingPictureState>(){
                @Override
                public void onPropertyChanged(Object sender, PropertyKey<TakingPictureState> key, PropertyChangeEventArgs<TakingPictureState> e){
                    if (TakingPictureState.TakingPicture.equals(e.newValue)){
                        if (DisplayDevice.isMTKPlatform())
                            setMTKFacePositionToDriver();
                    }
                }
            });
        }
        // Clears the movement history so the first callback after initialization is treated as
        // having no previous frame.
        m_LastTime = 0;
        m_LastTarget = null;
        mMovingCounter = 0;
    }

    @Override
    protected void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            case 10001:
                // Message 10001 received here supplies the UI target object, while the same code
                // sent to `m_UI` carries the targets.
                m_UI = (ObjectTrackingUI)msg.obj;
                break;

            case 10002:
                startFaceDetection();
                break;

            case 10003:
                stopFaceDetection();
                break;

            case 10006:
                setFaceID(msg.arg1);
                break;

            default:
                super.handleMessage(msg);
        }
    }

    private boolean containsObjects(Camera.Face[] mTargets)
    {
        if(mTargets == null || mTargets.length == 0)
            return false;
        else if(mTargets.length == 1)
        {
            // a single empty rect means no face
            Rect rect = mTargets[0].rect;
            // A lone zero-sized rectangle is treated as no face.
            if(rect.width() == 0 && rect.height() == 0)
                return false;
            else
                return true;
        }

        return true;
    }

    private void setFaceID(int faceId) {
        LOG.V(TAG, "Set focus face ID:" + faceId);

        // The driver parameter is written only on HTC devices, and only when the id changes; the
        // id is recorded even if the controller is missing or the call throws.
        if( DisplayDevice.isHtcDevice() == true && this.m_LastFocusedFaceId != faceId ) {
            final CameraController cameraController = this.getCameraController();
            try {
                if(cameraController!=null){
                    cameraController.setCameraParameter("focus-face-id", faceId);
                    cameraController.doSetCameraParameters();
                }else{
                    LOG.W(TAG, "cameraController is null");
                }
            }catch(RuntimeException RE) {
                LOG.E(TAG, "setFaceID RE:"+RE);
            }
            this.m_LastFocusedFaceId = faceId;
        }
    }

    private void startFaceDetection() {
        if (this.m_IsStarted)
            return;

        LOG.V(TAG, "CameraHandler Message - setFaceDetectionListener start");

        // The request flag stays set only while the call runs, or until a later start finds a
        // controller.
        this.m_IsRequestedToStart = true;
        final CameraController cameraController = this.getCameraController();
        if (cameraController != null) {
            try {
                cameraController.setFaceDetectionListener(this);
                cameraController.startFaceDetection();
            } catch (Exception ex) {
                LOG.E(TAG, "startFaceDetection() - Fail to start face detection", ex);
            }
            finally {
                // These run in `finally`, so detection counts as started even if the controller
                // threw, which keeps a later start from retrying until a stop or reset.
                this.m_IsRequestedToStart = false;
                this.m_IsStarted = true;
                this.m_LastFocusedFaceId = -1;
            }
        }
        else
            LOG.E(TAG, "startFaceDetection() - No camera device");
    }
    /**
     * Mirror of `startFaceDetection`: it does nothing unless started, detaches the listener, and
     * clears the state in `finally`.
     */
    private void stopFaceDetection() {
        if (!this.m_IsStarted)
            return;

        LOG.V(TAG, "CameraHandler Message - setFaceDetectionListener stop");

        this.m_IsRequestedToStop = true;
        final CameraController cameraController = this.getCameraController();
        if (cameraController != null) {
            try {
                cameraController.setFaceDetectionListener(null);
                cameraController.stopFaceDetection();
            } catch (Exception ex) {
                LOG.E(TAG, "stopFaceDetection() - Fail to stop face detection", ex);
            } finally {
                this.m_IsRequestedToStop = false;
                this.m_IsStarted = false;
            }
        }
        else
            LOG.E(TAG, "stopFaceDetection() - No camera device");
    }

    public ObjectTrackingMode getObjectTrackingMode()
    {
        return mMode;
    }

    public void checkObjectMoving()
    {
        // In Face mode, movement is not measured and the flag is held false.
        if(mMode == ObjectTrackingMode.Face)
            resetMovingCounter();
        else
        {
            // With no previous frame or no current targets, the counter decays toward not moving.
            if (m_LastTime == 0 || m_LastTarget == null || m_Targets == null) {
                decreaseMovingCounter();
            } else {
                long peroid = (SystemClock.elapsedRealtime() - m_LastTime);
                // Only the first target of each frame is compared.
                double dx = Math.abs(m_Targets[0].bounds.centerX() - m_LastTarget[0].bounds.centerX())*1000;
                double dy = Math.abs(m_Targets[0].bounds.centerY() - m_LastTarget[0].bounds.centerY())*1000;
                double movement = Math.sqrt(dx*dx + dy*dy);
                double speed = movement/peroid;
                if (speed > HEAD_MOVING_MAX_THRESHOLD) {
                    increaseMovingCounter();
                } else {
                    decreaseMovingCounter();
                }
            }
        }
    }

    /**
     * At the cap, the flag is set true and the counter stays at the cap; below it, only the
     * counter advances.
     */
    public void increaseMovingCounter()
    {
        if(mMovingCounter == HEAD_STABLE_COUNTER_MAX)
        {
            this.isObjectMoving.setValue(this, true);
        }
        else
            mMovingCounter++;
    }

    public void decreaseMovingCounter()
    {
        // At zero, the flag is set false; above zero, only the counter drops.
        if(mMovingCounter == 0)
        {
            this.isObjectMoving.setValue(this, false);
        }
        else
            mMovingCounter --;
    }

    public void resetMovingCounter()
    {
        mMovingCounter = 0;
        this.isObjectMoving.setValue(this, false);
    }

    @Override
    public void onFaceDetection(final Camera.Face[] faces, final CameraController cameraController) {
        // Callbacks arriving on another thread are re-posted to the camera thread, so all tracking
        // state is touched from one thread.
        if (Thread.currentThread() != this.getCameraThread())
            this.invokeAsync(new Runnable() {
                @Override
                public void run() {
                    ObjectTrackingController.this.onFaceDetection(faces, cameraController);
                }
            });
        else {
            final long time;

            this.mCallbackTargets = faces;

            if(this.mCallbackTargets != null)
                LOG.V(TAG, "onFaceDetection() - Num of CallbackTargets=" + this.mCallbackTargets.length);
            else
                LOG.V(TAG, "onFaceDetection() - mCallbackTargets == null");

            this.m_Targets = null;

            // MTK face positions are stored from the raw driver rectangles before they are clipped
            // below.
            if (this.mCallbackTargets != null && this.mCallbackTargets.length > 0 && DisplayDevice.isMTKPlatform())
                this.storeFacePositions(this.mCallbackTargets);

            time = SystemClock.elapsedRealtime();

            if (this.containsObjects(this.mCallbackTargets)) {
                this.m_Targets = new ObjectTrackingInfo[this.mCallbackTargets.length];

                for (int i = 0; i < this.mCallbackTargets.length; ++i) {
                    this.m_Targets[i] = new ObjectTrackingInfo();

                    final Rect FaceRect = this.mCallbackTargets[i].rect;

                    /* display invaild information max rate is 30%*/
                    boolean bIntersect = Rect.intersects(this.RectScreenBound, FaceRect);

                    // A face that crosses the edge is clipped in place to the bounds and flagged
                    // outside if under 70% of its area remains. For example, left 800, right 1200,
                    // top 0, bottom 200 gives an area of 80000, clipped to 40000, and 80000 × 0.7
                    // = 56000 > 40000, so it is outside. A face that does not intersect at all
                    // stays flagged outside without clipping.
                    if (bIntersect && !RectScreenBound.contains(FaceRect)) {
                        final int OldArea = (FaceRect.width() * FaceRect.height());
                        // rect is top, left, right, buttom
                        final int iOldLeft = FaceRect.left;
                        final int iOldTop = FaceRect.top;
                        final int iOldRight = FaceRect.right;
                        final int iOldBottom = FaceRect.bottom;
                        if (FaceRect.bottom > 1000)
                            FaceRect.bottom = 1000;
                        if (FaceRect.right > 1000)
                            FaceRect.right = 1000;
                        if (FaceRect.top < -1000)
                            FaceRect.top = -1000;
                        if (FaceRect.left < -1000)
                            FaceRect.left = -1000;
                        if (OldArea * (double) 0.7f > (FaceRect.width() * FaceRect.height())) {
                            LOG.V(TAG, "Out of preview, oldRect(left, top ,right,bottom) = (" + iOldLeft + " , " + iOldTop + " , " + iOldRight + " , " + iOldBottom + ")");
                            bIntersect = false;
                        }
                    }

                    // Landscape uses the plain mapping; portrait mapping takes true for any camera
                    // that is not the main one.
                    if (this.getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        this.m_Targets[i].bounds = ImageUtility.mapFromCameraArea(FaceRect);
                    else
                    {
                        if(this.getCameraActivity().cameraType.getValue().isMainCamera())
                            this.m_Targets[i].bounds = ImageUtility.mapFromCameraAreaForPortraitUI(FaceRect, false);
                        else
                            this.m_Targets[i].bounds = ImageUtility.mapFromCameraAreaForPortraitUI(FaceRect, true);
                    }

                    if (bIntersect == false)
                        this.m_Targets[i].type = ObjectTrackingInfoType.FaceOutSideScreen;
                    else
                        this.m_Targets[i].type = ObjectTrackingInfoType.Face;

                    if (!DisplayDevice.isMTKPlatform()) {
                        // Off MTK, the driver's face id is used and smile degree and score are
                        // copied when the face casts to an HTC face.
                        this.m_Targets[i].faceID = this.mCallbackTargets[i].id;

                        // smile detection
                        HtcWrapCamera.HtcFace htcFace = cameraController.CastHtcFace(faces[i]);
                        if (htcFace != null) {
                            LOG.V(TAG, "htcFace smile_degree = " + htcFace.smile_degree + ", smile_score:" + htcFace.smile_score);
                            this.m_Targets[i].smileDegree = htcFace.smile_degree;
                            this.m_Targets[i].smileScore = htcFace.smile_score;
                        }
                    } else {
                        // On MTK, ids are synthesized in rotation: index 29 yields id 29, and the
                        // next face gets 30 % 30 = 0.
                        mMTKFaceIdIndex = mMTKFaceIdIndex % 30;
                        this.m_Targets[i].faceID = mMTKFaceIdIndex++;
                    }
                }
            }

            checkObjectMoving();

            // Saved after `checkObjectMoving`, so the next callback compares against this frame.
            this.m_LastTarget = this.m_Targets;
            this.m_LastTime = time;

            // Null targets tell the UI that there are no faces.
            this.sendMessage(this.m_UI, 10001, 0, 0, this.m_Targets);
        }
    }

    private void storeFacePositions(Camera.Face[] mTargets)
    {
        int i;
        // Resets to an empty string whenever it holds content, so each call rebuilds the list from
        // scratch.
        if(mFacesPositions == null || !mFacesPositions.isEmpty())
            mFacesPositions = "";

        if (mTargets != null)
        {
            for (i = 0; i < mTargets.length; i++)
            {
                if (i != 0)
                    this.mFacesPositions = this.mFacesPositions + ",";

                // For example, centres (10,-20) and (300,40) produce "10:-20,300:40".
                this.mFacesPositions = this.mFacesPositions + mTargets[i].rect.centerX() + ":" + mTargets[i].rect.centerY();
            }
        }
    }

    private void setMTKFacePositionToDriver()
    {
        // Nothing is sent when no faces have been stored since detection began.
        if(mFacesPositions == null || mFacesPositions.isEmpty()) {
            return;
        }

        LOG.V(TAG, "setMTKFacePositionToDriver()");
        final CameraController cameraController = this.getCameraController();
        if (mFacesPositions != null && cameraController != null) {
            // Sets the parameter and applies it straight away through `doSetCameraParameters`.
            cameraController.setCameraParameter("fb-face-pos", mFacesPositions);
            cameraController.doSetCameraParameters();
        }

        LOG.V(TAG, "setMTKFacePositionToDriver() " + mFacesPositions);
    }
}
