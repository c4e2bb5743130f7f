/*
 * Queues auto-focus requests as FocusHandle jobs and runs them one at a time on the component's
 * dependency thread. Public calls may come from any thread; they create a handle, hop onto that
 * thread with invokeAsync, and return the handle at once. The next job is started through
 * MSG_AUTO_FOCUS, which leads to autoFocus(). That method checks the state, sets focus mode and
 * areas, and posts MSG_START_AUTO_FOCUS. startAutoFocus then triggers the driver with a timeout,
 * and onAutoFocusFinished clears m_CurrentFocusHandle and schedules the next job. Focus locks and
 * continuous-AF disables are reference-counted handle lists, and camera, preview, recording and
 * burst events reset or restore this shared state.
 */
package com.htc.camera2.component;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Message;

import com.htc.camera2.AutoFocusEventArgs;
import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.Handle;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.LOG;
import com.htc.camera2.RecordingState;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.manualcapture.IManualCaptureController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ufocus.UFocusType;
import com.htc.camera2.ui.IFocusIndicator;
import com.htc.camera2.zoe.IZoeController;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Component responsible for auto-focusing
 */
class AutoFocusController extends IAutoFocusController
{
    //////////////////////////////////////////////////////////////////////////
    // Inner classes
    //////////////////////////////////////////////////////////////////////////


    /**
     * Focus job converted from API handle with more information.
     */
    private static class FocusHandle extends Handle
    {

        // Public fields.
        public final AutoFocusMode focusMode;
        /**
         * Areas in the UI's normalized space, since convertToCameraAreas mirrors them with 1 - x
         * for the non-main camera. A null or empty list turns into null camera areas.
         */
        public final List<RectF> focusAreas;
        public final List<RectF> meteringAreas;
        /**
         * Both flags are copied into the starting event's AutoFocusEventArgs. Listeners can use
         * them to play or skip the focus sound and indicator animation.
         */
        public final boolean needFocusingSound;
        public final boolean needFocusAnimation;


        /**
         * Set by startAutoFocus only when a timeout controller exists. It is stopped when the
         * driver callback arrives, when starting fails, or when the current handle is canceled.
         */
        public Handle callbackTimerHandle;


        // Constructor.
        public FocusHandle(final AutoFocusMode focusMode, List<RectF> focusAreas, List<RectF> meteringAreas) {
                // The name holds the creation time in milliseconds, so two handles made in the
                // same millisecond share a name. The current-handle checks here compare by
                // reference, and the name is only written to logs.
                super("Auto-focus-" + System.currentTimeMillis());
            this.focusMode = focusMode;
            this.focusAreas = focusAreas;
            this.meteringAreas = meteringAreas;
            // This form turns sound and animation on. The focus-moving callback uses it to build
            // its own handle.
            this.needFocusingSound = true;
            this.needFocusAnimation = true;
        }

        // Constructor.
        public FocusHandle(final AutoFocusMode focusMode, List<RectF> focusAreas, List<RectF> meteringAreas, boolean needFocusingSound, boolean needFocusAnimation) {
            super("Auto-focus-" + System.currentTimeMillis());
            this.focusMode = focusMode;
            this.focusAreas = focusAreas;
            this.meteringAreas = meteringAreas;
            this.needFocusingSound = needFocusingSound;
            this.needFocusAnimation = needFocusAnimation;
        }

    }


    //////////////////////////////////////////////////////////////////////////
    // Public methods
    //////////////////////////////////////////////////////////////////////////

    /**
     * Initialize new AutoFocusController instance.
     * @param cameraThread Camera thread component managed by the controller.
     */
    AutoFocusController(CameraThread cameraThread)
    {
        super("Auto-Focus Controller", true, cameraThread.getCameraActivity(), cameraThread, false);
    }


    /**
     * Returns the handle before any focusing happens. The work runs inline on the dependency
     * thread, or is posted there otherwise. Callers match later starting, started, finished or
     * canceled events by this handle and can pass it to cancelAutoFocus.
     */
    public Handle autoFocus(final AutoFocusMode focusMode, List<RectF> focusAreas, List<RectF> meteringAreas, boolean needFocusingSound, boolean needFocusAnimation) {
        // create handle
        final FocusHandle handle = new FocusHandle(focusMode, focusAreas, meteringAreas, needFocusingSound, needFocusAnimation);
        LOG.V(TAG, "autoFocus() - Create new handle : '", handle.name, "'");

        // do auto-focus
        if (this.isDependencyThread())
            this.autoFocus(handle);
        else {
            // Posting keeps every read and write of the pending queue and the current handle on
            // the dependency thread.
            this.invokeAsync(new Runnable() {
                public void run() {
                    autoFocus(handle);
                }
            });
        }

        // complete
        return handle;
    }





    //////////////////////////////////////////////////////////////////////////
    // Private methods
    //////////////////////////////////////////////////////////////////////////

    // Auto-focus.
    private void autoFocus(FocusHandle handle) {
        // check state
        if (!this.isRunning()) {
            LOG.E(TAG, "autoFocus() - Component is not running");
            // Raising canceled here gives the caller a final event even though the job was never
            // queued.
            this.raiseAutoFocusCanceledEvent(handle);
            return;
        }



        // add to pending list
        this.m_PendingFocusHandles.addLast(handle);

        // start new auto-focus
        if (this.m_CurrentFocusHandle == null  ||  this.m_FocusMovinghandle != null) {
                // A focus-moving handle sits in the current slot, which would block
                // MSG_AUTO_FOCUS. It is finished as successful and cleared, and its pending
                // MSG_START_FOCUS_MOVING is removed so it cannot finish a second time.
                if (this.m_FocusMovinghandle != null) {
                        this.autoFocusFinishedEvent.raise(this, new AutoFocusEventArgs(this.m_FocusMovinghandle.focusAreas, this.m_FocusMovinghandle.focusMode, this.m_FocusMovinghandle, true));
                        this.m_FocusMovinghandle = null;
                        this.m_CurrentFocusHandle = null;
                        this.removeMessages(MSG_START_FOCUS_MOVING);
                }
            // When a real job is running, nothing is scheduled here; onAutoFocusFinished or
            // cancelAutoFocus calls scheduleAutoFocus once that job ends.
            this.scheduleAutoFocus();
        }
    }


    // Start auto-focus for next job in pending list.
    private void autoFocus() {
        // check state
        if (this.m_PendingFocusHandles.size() == 0) {
            LOG.V(TAG, "autoFocus() - No pending auto-focusing");
            // The queue ran dry, so the isAutoFocusing property is turned back off.
            this.isAutoFocusing.setValue(this.propertyOwnerKey, false);
            return;
        }

        // get next handle
        FocusHandle handle = this.m_PendingFocusHandles.pollFirst();
        LOG.V(TAG, "autoFocus() - Handle : '", handle.name, "'");

        // check camera controller
        CameraController cameraController = this.getCameraThread().getCameraController();
        // Every early exit below raises canceled for this job and then calls scheduleAutoFocus, so
        // one rejected job does not stall the ones queued behind it.
        if (cameraController == null) {
            LOG.E(TAG, "autoFocus() - No camera controller");
            this.raiseAutoFocusCanceledEvent(handle);
            this.scheduleAutoFocus();
            return;
        }

        // check camera/lens on this device
        if (!cameraController.hasAutoFocus())
        {
            LOG.W(TAG, "autoFocus() - ignore for no AF sensor");
            this.raiseAutoFocusCanceledEvent(handle);
            this.scheduleAutoFocus();
            return;
        }

        // check locked state
        if (this.isAutoFocusLocked.getValue() &&
            !(handle.focusMode == AutoFocusMode.LockFocus && this.m_IsFocusLocking))
        {
            LOG.E(TAG, "autoFocus() - Auto-focus is locked");
            this.raiseAutoFocusCanceledEvent(handle);
            this.scheduleAutoFocus();
            return;
        }

        // check taking-picture state
        CameraThread cameraThread = this.getCameraThread();
        // Ready admits every job. Starting admits BeforeCapture, LockFocus, or any job while
        // mZoeController is in recording mode. TakingPicture admits LockFocus or the Zoe recording
        // case. Every other state admits only LockFocus.
        switch (cameraThread.takingPictureState.getValue()) {
            case Ready:
                break;

            case Starting:
                if (handle.focusMode != AutoFocusMode.BeforeCapture){
                    if( mZoeController != null && mZoeController.isRecordingMode.getValue() ){
                        break;
                    } else if( handle.focusMode == AutoFocusMode.LockFocus ){
                        break;
                    }
                    LOG.E(TAG, "autoFocus() - Cannot auto-focus, current taking picture state : " + cameraThread.takingPictureState.getValue());
                    this.raiseAutoFocusCanceledEvent(handle);
                    this.scheduleAutoFocus();
                    return;
                }
                break;

            // A TakingPicture job that matches neither check falls through into default. There the
            // LockFocus test fails as well, so the job is canceled.
            case TakingPicture:
                if( mZoeController != null && mZoeController.isRecordingMode.getValue() ){
                    break;
                } else if( handle.focusMode == AutoFocusMode.LockFocus ){
                    break;
                }

            default:
                if( handle.focusMode == AutoFocusMode.LockFocus ){
                    break;
                }
                LOG.E(TAG, "autoFocus() - Cannot auto-focus, current taking picture state : " + cameraThread.takingPictureState.getValue());
                this.raiseAutoFocusCanceledEvent(handle);
                this.scheduleAutoFocus();
                return;
        }

        // get last focus mode
        final AutoFocusMode lastMode = this.m_LastFocusMode;

        // update state
        this.m_CurrentFocusHandle = handle;
        this.isAutoFocusing.setValue(this.propertyOwnerKey, true);
        this.m_LastFocusAreas = handle.focusAreas;
        this.m_LastFocusMode = handle.focusMode;

        // raise event
        final AutoFocusEventArgs e = new AutoFocusEventArgs(handle.focusAreas, handle.focusMode, handle.needFocusingSound, handle.needFocusAnimation, handle);
        // The starting event is raised for every job that got this far. The started event comes
        // either from the immediate-finish paths below or from startAutoFocus.
        this.autoFocusStartingEvent.raise(this, e);

        // select focus mode
        switch (handle.focusMode) {
            // Auto-focus before taking picture
            case BeforeCapture:
                LOG.V(TAG, "autoFocus() - Auto-focus before capturing");
                // The camera is already in "auto" mode with continuous AF supported, so no trigger
                // is sent. The job is reported as started and finished successfully at once. In
                // every other case BeforeCapture falls through to the LockFocus handling.
                if( "auto".equals(cameraController.getFocusMode()) && this.getCameraThread().isContinuousAFSupported.getValue() ) {
                    LOG.W(TAG, "autoFocus() - BeforeCapture prevous mode is auto, skip trigger");
                        this.autoFocusStartedEvent.raise(this, e);
                        this.m_CurrentFocusHandle = null;
                        this.raiseAutoFocusFinishedEvent(handle, true);
                        this.scheduleAutoFocus();
                        return;
                }
                // continue as focus locking

            case LockFocus:
                // Continuous AF is held off by at least one disable handle, so the lens is not
                // moving on its own. The lock job is finished as successful without calling the
                // driver.
                if (this.m_ContiAFDisableHandles.size() > 0) {
                    LOG.V(TAG, "autoFocus() - Continuous auto-focus is disabled, no need to lock focus");
                    // Raise event
                    this.autoFocusStartedEvent.raise(this, e);
                    this.m_CurrentFocusHandle = null;
                        this.autoFocusFinishedEvent.raise(this, new AutoFocusEventArgs(handle.focusAreas, handle.focusMode, handle, true));
                    this.scheduleAutoFocus();
                    return;
                }
                // The focus is already locked and no lock is in progress. The started event is
                // raised and the finish is posted, so it still runs through onAutoFocusFinished;
                // that clears the current slot and schedules the next job.
                if (this.isAutoFocusLocked.getValue()  &&  !this.m_IsFocusLocking) {
                    if (!this.m_IsFocusLocking) {
                        LOG.V(TAG, "autoFocus() - Auto-focus is already locked");

                        // Raise event
                        this.autoFocusStartedEvent.raise(this, e);

                        // Send finish message.        // asynchronous
                        final FocusHandle locakHandle = handle;
                        this.invokeAsync(new Runnable() {
                            public void run() {
                                onAutoFocusFinished(locakHandle, true);
                            }
                        });
                    }
                    else {
                        LOG.E(TAG, "autoFocus() - Internal state error");
                        LOG.E(TAG, "autoFocus() - IsAutoFocusLocked : " + this.isAutoFocusLocked.getValue());
                        LOG.E(TAG, "autoFocus() - IsFocusLocking : " + this.m_IsFocusLocking);
                        this.m_CurrentFocusHandle = null;
                        this.raiseAutoFocusCanceledEvent(handle);
                        this.scheduleAutoFocus();
                    }
                }
                else {
                    // A real lock calls startAutoFocus directly, skipping MSG_START_AUTO_FOCUS.
                    // The return after the switch also skips the area setup below, so the driver
                    // keeps the areas it already has.
                    LOG.V(TAG, "autoFocus() - Start locking auto-focus");
                    this.startAutoFocus(handle);
                }
                return;

            case Touch:
                // A touch focus runs as a single trigger, so the driver is put in plain auto mode
                // first.
                cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                break;

            // For all other modes, continuous AF is used when it is supported and no disable
            // handle is held. Photo mode uses continuous-picture. Video mode uses
            // continuous-video, except while recording is Starting with lockFocusInVideo set,
            // which uses auto. Anything else uses auto.
            default:
                // enable continuous auto-focus
                if (this.getCameraThread().isContinuousAFSupported.getValue()) {
                        if (this.m_ContiAFDisableHandles.size() == 0) {
                            if (this.getCameraMode() == CameraMode.Photo) {
                                cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            }
                            else if (!this.getSettings().lockFocusInVideo.getValue()  ||  !this.getCameraThread().recordingState.isValueEquals(RecordingState.Starting)) {
                                cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            }
                            else {
                                cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            }
                        }
                        else {  // still in DisableContinuousAutoFocus state
                            cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                }
                else {
                    cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                break;
        }

        ArrayList<Camera.Area> focusAreas = null;
        ArrayList<Camera.Area> meteringAreas = null;

        // Face and Sensor jobs skip area conversion when DisplayDevice's device check holds, so
        // both lists stay null. A Sensor job then clears the driver's areas below, while a Face
        // job leaves them untouched.
        if ( !((handle.focusMode == AutoFocusMode.Face || handle.focusMode == AutoFocusMode.Sensor ) && DisplayDevice.isHtcDevice())) {
            // convert focus areas
            focusAreas = this.convertToCameraAreas(handle.focusAreas);

            // convert metering areas
            meteringAreas = this.convertToCameraAreas(handle.meteringAreas);
        }

        if (handle.focusMode == AutoFocusMode.Face && DisplayDevice.isHtcDevice()){
            LOG.V(TAG, "autoFocus() - skip Face focusArea");
        } else {
            // set areas to camera controller
            LOG.W(TAG, "autoFocus() - focusArea = " + (focusAreas != null && focusAreas.size() > 0 ? focusAreas.get(0).rect : null) +
                    ", mode = " + handle.focusMode);
            LOG.W(TAG, "autoFocus() - meterArea = " + (meteringAreas != null && meteringAreas.size() > 0 ? meteringAreas.get(0).rect : null));

            cameraController.setFocusAreas(focusAreas);
            cameraController.setMeteringAreas(meteringAreas);

            // commit camera setting
            cameraController.doSetCameraParameters();
        }

        // On HTC devices, skip Camera.autoFocus for face/sensor focus or when the focus mode is continuous-video.
        if ((handle.focusMode == AutoFocusMode.Face || handle.focusMode == AutoFocusMode.Facetouch || handle.focusMode == AutoFocusMode.Sensor ||
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(cameraController.getFocusMode())) && DisplayDevice.isHtcDevice()) {
            // These jobs are finished as successful at once, with no driver callback, and the
            // queue moves on.
            LOG.W(TAG, "autoFocus() - skip Camera.autoFocus");

            // Raise event
            this.autoFocusStartedEvent.raise(this, e);
            this.m_CurrentFocusHandle = null;
            this.raiseAutoFocusFinishedEvent(handle, true);
            this.scheduleAutoFocus();
            return;
        }

        // start auto-focus
        this.sendMessage(this, MSG_START_AUTO_FOCUS, 0, 0, handle, 10);
    }


    // Raise auto-focus canceled event.
    private void raiseAutoFocusCanceledEvent(FocusHandle handle) {
        // Canceled events use the three-argument AutoFocusEventArgs and carry no success flag.
        this.autoFocusCanceledEvent.raise(this, new AutoFocusEventArgs(handle.focusAreas, handle.focusMode, handle));
    }


    // Raise auto-focus finished event.
    private void raiseAutoFocusFinishedEvent(FocusHandle handle, boolean isSuccessful) {
        this.autoFocusFinishedEvent.raise(this, new AutoFocusEventArgs(handle.focusAreas, handle.focusMode, handle, isSuccessful));
    }


    // Schedule auto-focus operation.
    private void scheduleAutoFocus() {
        // Posting MSG_AUTO_FOCUS instead of calling autoFocus() directly lets the current call
        // return first. The handler starts the next job only when the current slot is empty.
        if (this.m_PendingFocusHandles.size() > 0)
            this.sendMessage(this, MSG_AUTO_FOCUS);
        else {
            LOG.V(TAG, "scheduleAutoFocus() - No more pending auto-focus");
            this.isAutoFocusing.setValue(this.propertyOwnerKey, false);
        }
    }


    //
    // Start auto-focus.
    private void startAutoFocus(FocusHandle handle) {
        LOG.V(TAG, "startAutoFocus()");

        // check handle
        if (handle != this.m_CurrentFocusHandle) {
            // This stops a stale MSG_START_AUTO_FOCUS whose handle was canceled or replaced from
            // triggering the driver.
            LOG.E(TAG, "startAutoFocus() - Invalid handle");
            return;
        }
        try {

            if (this.m_TimeoutController != null) {
                // The timer is started before the driver call. If the callback never comes,
                // m_AfCallbackTimeoutCallback still finishes the job and the queue does not hang.
                handle.callbackTimerHandle = this.m_TimeoutController.startTimer("Auto focus", CALLBACK_TIMEOUT, m_AfCallbackTimeoutCallback, this, handle);
            }
            if (handle.focusMode ==  AutoFocusMode.Touch)
                LOG.printPerformanceStartLog("TOUCH_FOCUS");

            // [ManualCapture]
            if (this.m_ManualCaptureController!= null &&
                this.m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED) &&
                this.m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_FOCUS) )
            {
                // With manual capture and manual focus both on, the driver is not triggered. The
                // job finishes asynchronously as unsuccessful, which still releases the current
                // slot.
                LOG.V(TAG, "startAutoFocus() - Is manual mode, skip auto focus");

                // Send finish message.        // asynchronous
                this.invokeAsync(new Runnable() {
                    public void run() {
                        if (m_TimeoutController != null && handle.callbackTimerHandle != null)
                            m_TimeoutController.stopTimer(handle.callbackTimerHandle);
                        onAutoFocusFinished(handle, false);
                    }
                });
            }
            else {
                LOG.V(TAG, "startAutoFocus() - Camera.autoFocus()");

                if (FeatureConfig.isEnableReprocessableCaptureSession(this.getCameraActivity().cameraType.getValue()) &&
                    (this.getCameraController().getCameraAPI() == CameraAPI.V2 )) {
                    // Records whether this trigger was sent while in continuous-picture mode. The
                    // preview-started handler reads the flag to decide whether to cancel the
                    // driver focus, and cancelAutoFocusDirectly clears it.
                    m_bSetAutoFocusOnCAF = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(this.getCameraController().getFocusMode());
                }
                // start camera auto-focus
                this.getCameraController().autoFocus(new CameraController.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean isSucceed, CameraController cameraController) {
                        if (m_TimeoutController != null && handle.callbackTimerHandle != null)
                            m_TimeoutController.stopTimer(handle.callbackTimerHandle);

                        // Send finish message.
                        onAutoFocusFinished(handle, isSucceed);
                    }
                });
            }

            // Raise event
            this.autoFocusStartedEvent.raise(this, new AutoFocusEventArgs(handle.focusAreas, handle.focusMode, handle));
        }
        catch (Throwable ex) {
            // Any failure stops the timer and finishes the job as unsuccessful, so the current
            // slot is freed and the queue continues.
            LOG.E(TAG, "startAutoFocus() - Failed to start auto-focus", ex);
            if (this.m_TimeoutController != null && handle.callbackTimerHandle != null)
                this.m_TimeoutController.stopTimer(handle.callbackTimerHandle);
            this.onAutoFocusFinished(handle, false);
        }
    }


    // Auto-focus finished.
    private void onAutoFocusFinished(FocusHandle handle, boolean isSuccessful) {
        LOG.V(TAG, "onAutoFocusFinished(", isSuccessful, ")");
        LOG.V(TAG, "onAutoFocusFinished() - Handle : '", handle);

        // Called from non-camera thread
        if (!this.isDependencyThread()) {
            LOG.V(TAG, "onAutoFocusFinished() -called from another thread");
            // Hops to the dependency thread with the handle as the message object and success
            // encoded in arg1 (1 for success, 0 for failure).
            this.sendMessage(this, MSG_ON_AUTO_FOCUS_FINISHED, isSuccessful ? 1 : 0, 0, handle, 0);
        }
        else {
            // The focus step and distance are refreshed before the handle check, so even a stale
            // callback updates the properties.
            this.updateFocusDistance();
            // check handle
            if (this.m_CurrentFocusHandle != handle) {
                LOG.E(TAG, "onAutoFocusFinished() - Invalid handle");
                if (this.m_CurrentFocusHandle != null)
                    LOG.V(TAG, "onAutoFocusFinished() - Current handle : '", m_CurrentFocusHandle.name, "' [", m_CurrentFocusHandle.hashCode(), "]");
                else
                    LOG.V(TAG, "onAutoFocusFinished() - Current handle : 'null'");
                return;
            }
            if (handle.focusMode ==  AutoFocusMode.Touch)
                LOG.printPerformanceFinishLog("TOUCH_FOCUS");

            // check focus mode
            switch (this.m_CurrentFocusHandle.focusMode) {
                // A lock has finished. If a burst change asked for continuous AF during this lock,
                // pending work is canceled and the driver focus is released when allowed.
                // Otherwise, if continuous AF is disabled, the mode is pinned to auto, which
                // disableCAF deferred while locking.
                case LockFocus:
                case BeforeCapture:
                    // Locking done

                    LOG.V(TAG, "onAutoFocusFinished() - Auto-focus locked");
                    this.m_IsFocusLocking = false;
                    if( this.m_SetFocusToCAFafterLocked ){
                        cancelAllAutoFocus();
                        if( this.getCameraThread().isContinuousAFSupported.getValue() &&
                            !this.isAutoFocusLocked.getValue() &&
                            this.m_ContiAFDisableHandles.size() == 0 ) {
                            cancelAutoFocusDirectly();
                            LOG.W(TAG, "PROPERTY_BURST_MODE change - cancelAutoFocusDirectly()");
                        }
                    } else if( this.m_ContiAFDisableHandles.size() > 0 ) {
                        LOG.W(TAG, "onAutoFocusFinished() - Change focus mode to auto");
                        CameraController cameraController = this.getCameraController();
                        if (cameraController != null) {
                            cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            cameraController.doSetCameraParameters();
                        }
                        else {
                            LOG.E(TAG, "onAutoFocusFinished() - Camera is not open");
                        }
                    }
                    break;

                case Face:
                case Sensor:
                    // After a face or sensor trigger, the driver focus is canceled so it can
                    // return to continuous mode, but only when continuous AF is allowed.
                    if (this.getCameraThread().isContinuousAFSupported.getValue() && this.m_ContiAFDisableHandles.size() == 0)
                        cancelAutoFocusDirectly();
                    break;

                default:
                    break;
            }

            // update state
            this.m_CurrentFocusHandle = null;
            this.m_SetFocusToCAFafterLocked = false;

            // raise event
            this.raiseAutoFocusFinishedEvent(handle, isSuccessful);

            // schedule next auto-focus
            this.scheduleAutoFocus();
        }
    }


    // Unlock auto-focus.
    public void unlockAutoFocus(Handle handle) {
        // A null handle is ignored. Any other handle is processed on the dependency thread.
        if (handle == null) {
            LOG.W(TAG, "unlockAutoFocus() - Null handle");
            return;
        }

        if (!this.isDependencyThread()) {
            // if called from non-main thread, invoke internal interface in main thread.
            this.invokeAsync(new Runnable() {
                public void run() {
                    unlockAutoFocusInternal(handle);
                }
            });
        }
        else{            // if called from main thread, directly invoke internal function.
            this.unlockAutoFocusInternal(handle);
        }
    }

    /**
     * Locks are counted by handle. With two locks A and B, unlocking A leaves one handle and focus
     * stays locked; unlocking B empties the list and releases the lock. An unknown or
     * already-removed handle is logged and ignored.
     */
    private void unlockAutoFocusInternal(Handle handle) {
        LOG.V(TAG, "unlockAutoFocusInternal() - Handle : '", handle.name, "' [", handle.hashCode(), "]");

        // find handle
        if (!this.m_LockHandles.remove(handle)) {
            LOG.E(TAG, "unlockAutoFocusInternal() - Invalid handle");
            return;
        }

        // log handle count
        LOG.V(TAG, "unlockAutoFocusInternal() - Handle count : ", this.m_LockHandles.size());

        // unlock auto-focus
        if (this.m_LockHandles.size() == 0) {
            this.unlockAutoFocusDirectlyInternal();
        }
    }

    // Unlock auto-focus directly.
    private void unlockAutoFocusDirectlyInternal() {
        // unlock directly
        if (this.isAutoFocusLocked.getValue()) {
            this.m_IsFocusLocking = false;
            this.isAutoFocusLocked.setValue(this.propertyOwnerKey, false);

            if (this.getCameraThread().isContinuousAFSupported.getValue()) {
                CameraThread cameraThread = this.getCameraThread();
                switch (cameraThread.takingPictureState.getValue()) {
                    case Ready:
                    case Preparing:
                        // enable continuous auto-focus
                        CameraController controller = this.getCameraThread().getCameraController();
                        if (this.m_ContiAFDisableHandles.size() == 0 && controller != null) {
                            switch (this.getCameraMode()) {
                                case Photo:
                                    controller.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                    break;

                                case Video:
                                    controller.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                                    break;

                                default:
                                    LOG.W(TAG, "unlockAutoFocusDirectlyInternal() - Unknown camera mode : " + this.getCameraMode());
                                    // With an unknown camera mode the method returns before the
                                    // cancel calls, so queued jobs and the driver focus are left
                                    // as they are.
                                    return;
                            }
                            controller.doSetCameraParameters();
                        }

                        // The queue and any running job are dropped first. cancelAutoFocusDirectly
                        // then releases the driver's focus without touching any handle.
                        this.cancelAllAutoFocus();

                        this.cancelAutoFocusDirectly();
                        break;

                    default:
                        LOG.W(TAG, "unlockAutoFocusDirectlyInternal() - Cannot unlock AF, taking picture state : " + cameraThread.takingPictureState.getValue());
                        break;
                }
            }
        }
    }


    //
    // Unlock auto-focus directly.
    private void unlockAutoFocus() {
        // check handle
        if (this.m_LockHandles.isEmpty()) {
            return;
        }

        LOG.V(TAG, "unlockAutoFocus() - Clear lock handles");
        this.m_LockHandles.clear();

        // unlock directly
        this.unlockAutoFocusDirectlyInternal();
    }

    /**
     * Only FocusHandle objects can be canceled. The call is reposted to the dependency thread,
     * then checked against the current handle and the pending queue. Canceled is raised for a
     * current or pending handle, but not for an unknown one.
     */
    public void cancelAutoFocus(Handle handle) {
        // check handle
        if (handle == null) {
            LOG.W(TAG, "cancelAutoFocus() - Null handle");
            return;
        }
        if (!(handle instanceof FocusHandle)) {
            LOG.E(TAG, "cancelAutoFocus() - Invalid handle");
            return;
        }

        // not dependency thread
        if (!this.isDependencyThread()) {
            final Handle autoFocusHandle = handle;
            this.invokeAsync(new Runnable() {
                public void run() {
                    cancelAutoFocus(autoFocusHandle);
                }
            });
            return;
        }
        // Past the thread hop above, this is a check that the caller is on the right thread.
        this.threadAccessCheck();

        // check state
        if (!this.isRunning()) {
            LOG.E(TAG, "cancelAutoFocus() - Component is not running");
            return;
        }

        // cancel auto-focus
        LOG.V(TAG, "cancelAutoFocus() - Handle : '", handle.name, "'");
        // Canceling the running job stops its timer, removes its queued start message and cancels
        // the driver focus. A driver error is logged and ignored. The lock, focus-moving and
        // post-lock flags are reset before the next job is scheduled.
        if (this.m_CurrentFocusHandle == handle)        // current handle
        {
            // stop timeout timer
            if (this.m_TimeoutController != null && this.m_CurrentFocusHandle.callbackTimerHandle != null)
                this.m_TimeoutController.stopTimer(this.m_CurrentFocusHandle.callbackTimerHandle);
            this.removeMessages(MSG_START_AUTO_FOCUS);

            CameraController cameraController = this.getCameraController();
            if (cameraController != null) {
                try {
                    cameraController.cancelAutoFocus();
                }
                catch (Throwable ex) {
                    LOG.E(TAG, "cancelAutoFocus() - Failed to cancel auto-focus", ex);
                }
            }

            this.m_CurrentFocusHandle = null;
            this.m_SetFocusToCAFafterLocked = false;
            this.m_FocusMovinghandle = null;
            this.m_IsFocusLocking = false;

            // schedule next auto-focus job
            this.scheduleAutoFocus();
        }
        else if (this.m_PendingFocusHandles.remove(handle))        // pending handle
        {
        }
        else {
            LOG.E(TAG, "cancelAutoFocus() - Invalid handle");
            return;
        }
        // raise event
        this.raiseAutoFocusCanceledEvent((FocusHandle)handle);
    }

    /**
     * With ifCancelCurrent false, the running job survives and only queued jobs are dropped. Each
     * dropped job gets a canceled event before the queue is cleared, and MSG_AUTO_FOCUS is removed
     * so no stale start runs.
     */
    private void cancelAllAutoFocus(boolean ifCancelCurrent) {
        if (this.m_CurrentFocusHandle != null && ifCancelCurrent)
            cancelAutoFocus(this.m_CurrentFocusHandle);
        for (FocusHandle itFocusHandle: this.m_PendingFocusHandles)        // cancel auto-focus.
            this.raiseAutoFocusCanceledEvent(itFocusHandle);
        this.m_SetFocusToCAFafterLocked = false;
        this.m_PendingFocusHandles.clear();
        this.removeMessages(MSG_AUTO_FOCUS);
    }

    private void cancelAllAutoFocus() {
        cancelAllAutoFocus(true);
    }

    // Cancel auto-focus directly.
    private void cancelAutoFocusDirectly() {

        // Resets the lock and post-lock flags and calls the driver's cancel. The job queue and
        // handles are not touched. Without a camera controller it returns before resetting
        // anything.
        LOG.V(TAG, "cancelAutoFocusDirectly()");

        if (this.getCameraController() == null) {
            LOG.W(TAG, "cancelAutoFocusDirectly() - cameracontroller is null.");
            return;
        }
        this.m_IsFocusLocking = false;
        this.m_SetFocusToCAFafterLocked = false;
        if (FeatureConfig.isEnableReprocessableCaptureSession(this.getCameraActivity().cameraType.getValue()) &&
            (this.getCameraController().getCameraAPI() == CameraAPI.V2 )){
            m_bSetAutoFocusOnCAF = false;
        }
        try {
            LOG.V(TAG, "cancelAutoFocusDirectly - Camera.cancelAutoFocus();");
            this.getCameraController().cancelAutoFocus();
        }
        catch (Throwable ex) {
            LOG.E(TAG, "cancelAutoFocusDirectly() - Failed to cancel auto-focus", ex);
        }
    }


    // Convert 2D areas to Camera.Area list
    ArrayList<Camera.Area> convertToCameraAreas(List<RectF> areas) {

        // check param
        if (areas == null || areas.size() <= 0)
            return null;

        // convert parameters
        ArrayList<Camera.Area> cameraArea = null;
        if (areas != null && areas.size() > 0) {
            cameraArea = new ArrayList<Camera.Area>(areas.size());
            for (int i = 0; i < areas.size(); i++) {
                Rect rect;
                if (this.getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    rect = ImageUtility.mapToCameraArea(areas.get(i));
                }
                else {
                    if (this.getCameraActivity().cameraType.getValue().isMainCamera())
                        rect = ImageUtility.mapToCameraAreaForPortraitUI(areas.get(i));
                    else
                        rect = ImageUtility.mapToCameraAreaForPortraitUI(new RectF(1 - areas.get(i).right, 1 - areas.get(i).bottom, 1 - areas.get(i).left, 1 - areas.get(i).top));
                }
                // Out-of-range rectangles are shifted rather than cut, which keeps their size. For
                // example, left -1100 and right -900 become -1000 and -800, keeping the width of
                // 200. Only one side per axis is fixed.
                if (rect.left < -1000) {
                    rect.right += (-1000 - rect.left);
                    rect.left = -1000;
                }
                else if (rect.right > 1000) {
                    rect.left -= (rect.right - 1000);
                    rect.right = 1000;
                }
                if (rect.top < -1000) {
                    rect.bottom += (-1000 - rect.top);
                    rect.top = -1000;
                }
                else if (rect.bottom > 1000) {
                    rect.top -= (rect.bottom - 1000);
                    rect.bottom = 1000;
                }

                // check area
                if (rect.isEmpty()) {
                    LOG.W(TAG, "convertToCameraAreas() - got empty area, reset to center");
                    rect.set(-250, -250, 250, 250);
                }

                // create Camera.Area
                cameraArea.add(new Camera.Area(rect, 1));
            }
        }

        return cameraArea;
    }


    // Disable continuous auto-focus.
    public Handle disableContinuousAutoFocus() {
        // Returns null when continuous AF is unsupported or the post fails. Otherwise the handle
        // must later go to enableContinuousAutoFocus. If disableCAF finds the component not
        // running, the handle is never recorded and enabling it later only logs an invalid handle.
        if (!this.getCameraThread().isContinuousAFSupported.getValue()) {
            LOG.E(TAG, "disableContinuousAutoFocus() - Continuous AF is not supported on this device");
            return null;
        }


        // create handle
        final Handle handle = new SessionHandle("DisableCAF");
        LOG.V(TAG, "disableContinuousAutoFocus() - Create handle :", handle);

        // cross-thread operation
        if (!this.isDependencyThread()) {
            if (!this.invokeAsync(new Runnable() {
                public void run() {
                    disableCAF(handle);
                }
            })) {
                LOG.E(TAG, "disableContinuousAutoFocus() - Fail to perform cross-thread operation");
                return null;
            }
        }
        else
            this.disableCAF(handle);

        // complete
        return handle;
    }


    // Disale continuous auto-focus internally.
    private void disableCAF(Handle handle) {
        LOG.V(TAG, "disableCAF() - Handle : ", handle);

        // check state
        if (!this.isRunning()) {
            LOG.E(TAG, "disableCAF() - Component is not running");
            return;
        }

        // add handle
        this.m_ContiAFDisableHandles.add(handle);

        // log handle count
        LOG.V(TAG, "disableCAF() - Handle count : ", this.m_ContiAFDisableHandles.size());

        // disable continuous auto-focus
        if (this.m_ContiAFDisableHandles.size() == 1) {
            // check locking state
            if (this.m_IsFocusLocking) {
                LOG.W(TAG, "disableCAF() - Locking auto-focus, change focus mode later");
            }
            else {
                // change focus mode
                CameraController cameraController = this.getCameraController();
                if (cameraController == null) {
                    LOG.E(TAG, "disableCAF() - Camera is not open");
                }
                else {
                    LOG.W(TAG, "disableCAF() - Change focus mode to auto");
                    cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    cameraController.doSetCameraParameters();
                }
            }
        }
    }


    // Enable continuous auto-focus.
    public void enableContinuousAutoFocus(final Handle handle) {
        // check handle
        if (handle == null) {
            LOG.W(TAG, "enableContinuousAutoFocus() - Null handle");
            return;
        }
        LOG.V(TAG, "enableContinuousAutoFocus() - Handle : ", handle);

        // cross-thread operation
        if (!this.isDependencyThread()) {
            if (!this.invokeAsync(new Runnable() {
                public void run() {
                    enableCAF(handle);
                }
            })) {
                LOG.E(TAG, "enableContinuousAutoFocus() - Fail to perform cross-thread operation");
                return;
            }
        }
        else
            this.enableCAF(handle);
    }


    // Enable continuous auto-focus internally.
    private void enableCAF(Handle handle) {
        LOG.V(TAG, "enableCAF() - Handle : ", handle);

        // check state
        if (!this.isRunning()) {
            LOG.W(TAG, "enableCAF() - Component is not running");
            return;
        }

        // remove handle
        if (!this.m_ContiAFDisableHandles.remove(handle))
        {
            LOG.W(TAG, "enableCAF() - Invalid handle : " + handle);
            return;
        }

        // log handle count
        LOG.V(TAG, "enableCAF() - Handle count : ", this.m_ContiAFDisableHandles.size());

        // enable continuous auto-focus
        if (this.m_ContiAFDisableHandles.size() == 0) {
            if (this.isAutoFocusLocked.getValue()) {
                LOG.V(TAG, "enableCAF() isAutoFocusLocked is true");
                return;
            }

            // change focus mode
            CameraController cameraController = this.getCameraController();
            if (cameraController == null) {
                LOG.W(TAG, "enableCAF() - Camera is not open");
                return;
            }

            switch (this.getCameraMode()) {
                case Photo:
                    cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    break;

                case Video:
                    cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    break;

                default:
                    LOG.W(TAG, "enableCAF() - Unknown camera mode : " + this.getCameraMode());
                    return;
            }
            cameraController.doSetCameraParameters();
        }
    }


    // Lock auto-focus.
    public Handle lockAutoFocus(String name) {
        // create handle
        final Handle handle = new Handle(name);
        LOG.V(TAG, "lockAutoFocus() - Create handle : '", handle.name, "' [", handle.hashCode(), "]");

        // lock auto-focus
        if (this.isDependencyThread())
            this.lockAutoFocus(handle);
        else {
            this.invokeAsync(new Runnable() {
                public void run() {
                    lockAutoFocus(handle);
                }
            });
        }

        // complete
        return handle;
    }


    // Lock auto-focus.
    private void lockAutoFocus(Handle handle) {
        LOG.V(TAG, "lockAutoFocus() - Handle : '", handle.name, "' [", handle.hashCode(), "]");

        // check state
        if (!this.isRunning()) {
            LOG.E(TAG, "lockAutoFocus() - Component is not running");
            return;
        }
        // With manual capture enabled, or UFocus active with the DualLens type, the handle is not
        // recorded, so a later unlockAutoFocus with it only logs an invalid handle.
        if( this.m_ManualCaptureController != null
                && this.m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED) ){
            LOG.V(TAG, "lockAutoFocus() - Enter manual capture mode, skip lock auto focus");
        } else if(m_UFocusController != null
                    && m_UFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE)
                    && m_UFocusController.getProperty(IUFocusController.PROPERTY_UFOCUS_TYPE) == UFocusType.DualLens) {
            LOG.W(TAG, "lockAutoFocus() - Don't support lock feature in Duo camera mode");
        } else {// add handle
            this.m_LockHandles.add(handle);

            // log handle count
            LOG.V(TAG, "lockAutoFocus() - Handle count : ", this.m_LockHandles.size());

            // lock auto-focus
            if (this.m_LockHandles.size() == 1) {
                this.lockAutoFocusDirectlyInternal();
            }
        }
    }


    // Lock auto-focus directly.
    private void lockAutoFocusDirectlyInternal() {
        // Both flags are set before the LockFocus job is queued so that autoFocus() lets it past
        // the lock check. If there is no controller or the mode is already auto, no job is queued,
        // but the property is still set. With continuous AF supported, the running job is kept and
        // only queued jobs are dropped.
        if (!this.isAutoFocusLocked.getValue()) {
            this.m_IsFocusLocking = true;

            this.isAutoFocusLocked.setValue(this.propertyOwnerKey, true);

            CameraController controller = getCameraController();
            if ((controller != null) && !Camera.Parameters.FOCUS_MODE_AUTO.equals(controller.getFocusMode())) {
                if (this.getCameraThread().isContinuousAFSupported.getValue())
                    cancelAllAutoFocus(false);
                else
                    cancelAllAutoFocus();

                this.autoFocus(AutoFocusMode.LockFocus, this.m_LastFocusAreas);
            }
        }
    }



    // [ManualCapture]
    private IManualCaptureController m_ManualCaptureController;

    // CALLBACK_TIMEOUT for onAutoFocus callback.
    private static final int CALLBACK_TIMEOUT = 15000;

    // Auto-focus timeout controller.
    private IOperationTimeoutController m_TimeoutController;

    // Continuous auto-focus disable handles.
    private final ArrayList<Handle> m_ContiAFDisableHandles = new ArrayList<>();

    // Focus handle of current auto-focusing operation.
    private FocusHandle m_CurrentFocusHandle;

    /**
     * Set by the burst-mode callback while a BeforeCapture job is running. onAutoFocusFinished
     * reads it to release the lock and return to continuous AF. Every cancel path clears it.
     */
    private boolean m_SetFocusToCAFafterLocked = false;


    // Flag to check out if auto-focus is locking.
    private boolean m_IsFocusLocking;

    // Auto-focus handles for lock auto-focus
    private final ArrayList<Handle> m_LockHandles = new ArrayList<>();

    // Pending focus handles.
    private final ArrayDeque<FocusHandle> m_PendingFocusHandles = new ArrayDeque<>();

    // User specified last focusing areas in metering coordinate.
    private List<RectF> m_LastFocusAreas;

    // User specified focus mode in last auto-focus operation.
    private AutoFocusMode m_LastFocusMode;

    private IZoeController mZoeController;

    /**
     * Only set and cleared when reprocessable capture sessions are enabled with the V2 API. The
     * preview-started handler skips the driver cancel when it is false.
     */
    private boolean m_bSetAutoFocusOnCAF = false;

    // Auto-focus callback timeout.
    private final IOperationTimeoutController.TimeoutCallback m_AfCallbackTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
        // Callback.
        @Override
        public void onTimeout(Handle timerHandle, String operationName, long startTime, long timeout, Object userState) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                switch (FeatureConfig.getDriverCallbackTimeoutHandlingPolicy()) {
                    case RecoverSilently:
                        LOG.E(TAG, "onTimeout() - Auto-focus fail");
                        onAutoFocusFinished((FocusHandle) userState, false);
                        break;
                    case ThrowException:
                        throw new RuntimeException("Auto-focus call-back timeout");
                }
            } else {
                LOG.E(TAG, "onTimeout() - Auto-focus fail");
                onAutoFocusFinished((FocusHandle)userState, false);
            }
        }
    };
    private ContinuousBurstController mContinuousBurstController;

    /**
     * Synthetic handle for lens movement the driver started by itself. While set, it also sits in
     * m_CurrentFocusHandle.
     */
    private FocusHandle m_FocusMovinghandle;
    private IUFocusController m_UFocusController;

    // Auto-focus moving callback.
    private CameraController.AutoFocusMoveCallback m_AutoFocusMoveCB = new CameraController.AutoFocusMoveCallback(){
                // A movement start creates a synthetic handle only when no job is running, using
                // Face if the last mode was Face or Facetouch, and FocusMoving otherwise. It
                // raises starting and started and takes the current slot. A movement stop finishes
                // that handle, frees the slot and schedules queued jobs.
                public void onAutoFocusMoving(boolean start, CameraController camera) {
                  if( start ){
                          LOG.V(TAG, "onAutoFocusMoving - true");
                          if( m_CurrentFocusHandle == null ) {
                                if (m_FocusMovinghandle != null) {
                                        autoFocusFinishedEvent.raise(this, new AutoFocusEventArgs(m_FocusMovinghandle.focusAreas, m_FocusMovinghandle.focusMode, m_FocusMovinghandle, true));
                                }
                                m_FocusMovinghandle = new FocusHandle(((m_LastFocusMode == AutoFocusMode.Face || m_LastFocusMode == AutoFocusMode.Facetouch) ? AutoFocusMode.Face : AutoFocusMode.FocusMoving), m_LastFocusAreas, m_LastFocusAreas);
                                autoFocusStartingEvent.raise(this, new AutoFocusEventArgs(m_FocusMovinghandle.focusAreas, m_FocusMovinghandle.focusMode, m_FocusMovinghandle, false));
                                autoFocusStartedEvent.raise(this, new AutoFocusEventArgs(m_FocusMovinghandle.focusAreas, m_FocusMovinghandle.focusMode, m_FocusMovinghandle, false));
                                // Sets a time limit on the movement. If no stop arrives first,
                                // MSG_START_FOCUS_MOVING finishes the synthetic handle.
                                sendMessage(AutoFocusController.this, MSG_START_FOCUS_MOVING, MOVING_CALLBACK_TIMEOUT, true);
                                m_CurrentFocusHandle = m_FocusMovinghandle;
                          }
                  } else {
                          LOG.V(TAG, "onAutoFocusMoving - false");
                          updateFocusDistance();
                          if( m_FocusMovinghandle != null ){
                            autoFocusFinishedEvent.raise(this, new AutoFocusEventArgs(m_FocusMovinghandle.focusAreas, m_FocusMovinghandle.focusMode, m_FocusMovinghandle, true));
                            m_FocusMovinghandle = null;
                            m_CurrentFocusHandle = null;
                            removeMessages(MSG_START_FOCUS_MOVING);
                            scheduleAutoFocus();
                          } else {
                                  LOG.W(TAG, "onAutoFocusMoving - m_FocusMovinghandle null");
                          }
                  }
                }
                // Used for the V2 API. A lock notification drives the focus indicator directly,
                // and any error getting or calling it is logged.
                public void onAutoFocusMovingAPI2(boolean isFocusLock, CameraController camera){
                    if( isFocusLock ){
                        LOG.V(TAG, "onAutoFocusMovingAPI2 - true");
                        try {
                            final IFocusIndicator focusIndicator = getUIComponent(IFocusIndicator.class);
                            if( focusIndicator != null ) {
                                focusIndicator.onAutoFocusMovingAPI2();
                            } else {
                                LOG.E(TAG, "onAutoFocusMovingAPI2 - Fail to get focus indicator.");
                            }
                        }catch( Exception e ){
                            LOG.E(TAG, "onAutoFocusMovingAPI2 - Focus indicator error ", e);
                        }
                    } else {
                        LOG.V(TAG, "onAutoFocusMovingAPI2 - false");
                    }
                }
                // Posts MSG_AUTO_FOCUS_END_ANIMATION, whose handler tells the focus indicator on
                // the UI thread that focusing finished.
                public void onAutoFocusFinishedAPI2(CameraController camera){
                    LOG.V(TAG, "onAutoFocusFinishedAPI2");
                    sendMessage(AutoFocusController.this, MSG_AUTO_FOCUS_END_ANIMATION);
                }
    };

    // Whether the lock state has been applied since the camera was opened.
    private boolean m_IsAutoFocusLockedPropertySynced;

    //////////////////////////////////////////////////////////////////////////
    // Message IDs
    //////////////////////////////////////////////////////////////////////////

    private static final int MSG_AUTO_FOCUS = 10001;
    private static final int MSG_START_AUTO_FOCUS = 10002;
    private static final int MSG_START_FOCUS_MOVING = 10003;
    private static final int MSG_ON_AUTO_FOCUS_FINISHED = 10004;
    private static final int MSG_AUTO_FOCUS_START_ANIMATION = 10005;
    private static final int MSG_AUTO_FOCUS_END_ANIMATION = 10006;

    /**
     * Passed with MSG_START_FOCUS_MOVING when a movement starts.
     */
    private static final int MOVING_CALLBACK_TIMEOUT = 5000;

    //
    // Handle message.
    @Override
    protected void handleMessage(Message msg) {

        // Messages are handled on the dependency thread, which is where all queue and
        // current-handle state is changed.
        switch (msg.what) {
            // Start auto-focus for next job in pending list.
            case MSG_AUTO_FOCUS:
                // Start new auto-focus.
                if ((this.m_CurrentFocusHandle == null)) {
                    // start auto-focus
                    autoFocus();
                }
                break;


            // Start auto-focus with specified job in pending list.
            case MSG_START_AUTO_FOCUS:
                startAutoFocus((FocusHandle)msg.obj);
                break;


            // No movement stop arrived in time, so the synthetic handle is finished as successful
            // and the queue resumes.
            case MSG_START_FOCUS_MOVING:
                if( this.m_FocusMovinghandle != null ) {
                    this.autoFocusFinishedEvent.raise(this, new AutoFocusEventArgs(m_FocusMovinghandle.focusAreas, m_FocusMovinghandle.focusMode, m_FocusMovinghandle, true));
                    this.m_FocusMovinghandle = null;
                    this.m_CurrentFocusHandle = null;
                    scheduleAutoFocus();
                }
                break;


            // Auto-focus finished.
            case MSG_ON_AUTO_FOCUS_FINISHED:
                // arg1 carries the success flag packed by onAutoFocusFinished.
                onAutoFocusFinished((FocusHandle)msg.obj, msg.arg1 == 1);

            default:
                super.handleMessage(msg);
                break;
            // The focus indicator is a UI component, so both animation messages run their work on
            // the UI thread. Any exception there is logged.
            case MSG_AUTO_FOCUS_START_ANIMATION:
                getCameraActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							IFocusIndicator focusIndicator = getUIComponent(IFocusIndicator.class);
							if(focusIndicator.canShowFocusIndicator()){
								focusIndicator.autoFocusStarted(null);
							}
						}catch(Exception e){
							LOG.E(TAG,"can not get startFocusingAnimation" + e);;
						}
					}
				});
                break;
            case MSG_AUTO_FOCUS_END_ANIMATION:
                getCameraActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            IFocusIndicator focusIndicator = getUIComponent(IFocusIndicator.class);
                            focusIndicator.autoFocusFinished(null);
                        }catch(Exception e){
                            LOG.E(TAG,"can not get startFocusingAnimation" + e);;
                        }
                    }
                });
                break;
        }
    }


    // lifecycle override
    // Called when initialize.
    @Override
    protected void initializeOverride() {
        // Finds the components this controller needs and subscribes to camera, preview, recording,
        // mode, manual-capture, burst and UFocus changes. Each handler then resets or restores
        // focus state.
        super.initializeOverride();
        LOG.V(TAG, "initializeOverride");

        this.m_TimeoutController = this.getCameraThreadComponent(IOperationTimeoutController.class);
        this.mZoeController = this.getCameraThreadComponent(IZoeController.class);
        this.mContinuousBurstController = this.getCameraThreadComponent(ContinuousBurstController.class);
        this.m_UFocusController = this.getComponent(IUFocusController.class);
        // add event handlers
        CameraThread cameraThread = this.getCameraThread();
        // Closing the camera drops all jobs and marks the lock as unsynced, so the next preview
        // start applies any held lock again.
        cameraThread.cameraClosedEvent.addHandler(new EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e) {
                cancelAllAutoFocus();
                m_IsAutoFocusLockedPropertySynced = false;
            }
        });
        // On each preview start, old jobs are dropped and the driver focus is released when
        // continuous AF applies. For reprocessable V2 sessions this only happens if the last
        // trigger was in continuous mode. Held locks are reapplied once, and the movement callback
        // is registered again.
        cameraThread.previewStartedEvent.addHandler(new EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e) {
                LOG.V(TAG, "Reset ModeAssigned");
                cancelAllAutoFocus();
                if (getCameraThread().isContinuousAFSupported.getValue() &&
                    !isAutoFocusLocked.getValue() &&
                    m_ContiAFDisableHandles.size() == 0) {
                    if (FeatureConfig.isEnableReprocessableCaptureSession(getCameraActivity().cameraType.getValue()) &&
                        (getCameraController().getCameraAPI() == CameraAPI.V2) &&
                        !m_bSetAutoFocusOnCAF ){
                    } else {
                        cancelAutoFocusDirectly();
                    }
                }
                if( m_LockHandles.size() > 0 && !m_IsAutoFocusLockedPropertySynced ){
                    m_IsFocusLocking = true;
                    autoFocus(AutoFocusMode.LockFocus, m_LastFocusAreas);
                }
                m_IsAutoFocusLockedPropertySynced = true;
                try{
                    getCameraController().setAutoFocusMoveCallback(m_AutoFocusMoveCB);
                }catch(Throwable ex){
                    LOG.E(TAG, "Failed to setAutoFocusMoveCallback", ex);
                }
            }
        });
        // Before preview starts, picks continuous-picture or continuous-video when allowed. For
        // reprocessable V2 photo sessions it is set only if the mode differs. It then marks the
        // parameters as changed so they are committed.
        this.getCameraThread().preparingParamsBeforePreviewStartEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>() {
            @Override
			public void onEventReceived(Event<CameraParamsSetupEventArgs> event, Object sender, CameraParamsSetupEventArgs e) {
				if (getCameraThread().isContinuousAFSupported.getValue()) {
					if (m_ContiAFDisableHandles.size() == 0 && !isAutoFocusLocked.getValue()) {
						CameraController cameraController = e.cameraController;
						if (cameraController != null) {
							if (getCameraMode() == CameraMode.Photo) {
                                if (FeatureConfig.isEnableReprocessableCaptureSession(getCameraActivity().cameraType.getValue()) &&
                                    (getCameraController().getCameraAPI() == CameraAPI.V2)) {
                                    if( cameraController.getFocusMode() == null ||
                                        !cameraController.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                        cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                    }
                                } else {
                                    cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                }
							}
							else {
								cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
							}
						}

						LOG.V(TAG, "Set focus mode to continuous");
						e.notifyParameterChanged();
					}
				}
				else {
					LOG.V(TAG, "isContinuousAFSupported NO!");
				}
			}
        });
        cameraThread.previewStoppingEvent.addHandler(new EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e) {
                cancelAllAutoFocus();
            }
        });
        // VideoSnapshot
        cameraThread.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>(){
                public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e){
                    if( getCameraThread().isContinuousAFSupported.getValue() &&
                        DisplayDevice.supportVideoSnapshot() &&
                        e.oldValue == TakingPictureState.TakingPicture &&
                        (getCameraThread().recordingState.isValueEquals(RecordingState.Started) || getCameraThread().recordingState.isValueEquals(RecordingState.Paused)) &&
                        !isAutoFocusLocked.getValue() &&
                        m_ContiAFDisableHandles.size() == 0 ){
                        LOG.V(TAG, "cancelAutoFocus for VideoSnapShot");
			CameraController cameraController = getCameraThread().getCameraController();
                        if( cameraController != null ) {
                            cameraController.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        }
                        cancelAutoFocusDirectly();
                    }
                }
            });
        // Entering the Stopping recording state drops all queued and running jobs.
        this.legacyTriggers.add(new Trigger(cameraThread.recordingState, RecordingState.Stopping){
            @Override
            protected void onEnter() {
                cancelAllAutoFocus();
            }
        });
        // Switching to video after face focus clears the driver areas and resets the last areas to
        // m_CenterCameraArea mapped back to UI space. A later lock or movement then uses the
        // center.
        cameraThread.mode.addChangedCallback(new PropertyChangedCallback<CameraMode>(){
            public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e){
                if(e.newValue == CameraMode.Video) {
                    CameraController cameraController = getCameraThread().getCameraController();
                    if( cameraController != null ) {
                        if( m_LastFocusMode == AutoFocusMode.Face ){
                            LOG.W(TAG, "Camera mode is video, set AE/AF Area = null");
                            cameraController.setFocusAreas(null);
                            cameraController.setMeteringAreas(null);
                            ArrayList<RectF> focusAreas = new ArrayList<RectF>();
                            focusAreas.add(ImageUtility.mapFromCameraArea(m_CenterCameraArea.rect));
                            m_LastFocusAreas = focusAreas;
                        }
                    }
                }
            }
        });


        // The manual-capture controller may arrive later. Locks are dropped if manual capture is
        // already on and again whenever it turns on.
        this.getComponent(IManualCaptureController.class, new ComponentGotCallback<IManualCaptureController>(){
            public void onComponentGot(IManualCaptureController controller, Object userState){
                LOG.V(TAG, "onComponentGot() - Set IManualCaptureController");
                m_ManualCaptureController = controller;

                if (m_ManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED))
                    unlockAutoFocus();
                m_ManualCaptureController.addPropertyChangedCallback(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
                    @Override
                    public void onPropertyChanged(Object obj, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
                        if (e.newValue == true)
                            unlockAutoFocus();
                    }
                });
            }
        });
        // When burst mode becomes 3 and the CANCEL_AF_WHEN_BURST feature is on, a running
        // BeforeCapture job is left to finish with m_SetFocusToCAFafterLocked set. Otherwise all
        // jobs are dropped and continuous AF resumes when allowed. Any other change clears the
        // flag.
        this.getComponent(ContinuousBurstController.class, new ComponentGotCallback<ContinuousBurstController>(){
            @Override
            public void onComponentGot(ContinuousBurstController controller, Object obj) {
                LOG.V(TAG, "onComponentGot() - Set ContinuousBurstController");
                mContinuousBurstController = controller;
                mContinuousBurstController.PROPERTY_BURST_MODE.addChangedCallback(new PropertyChangedCallback<Integer>(){
                    @Override
                    public void onPropertyChanged(Property<Integer> property, PropertyChangedEventArgs<Integer> e){
                        LOG.W(TAG, "PROPERTY_BURST_MODE change");
                        if( (e.newValue == 3) && FeatureTable.current().getBoolean(FeatureTable.CANCEL_AF_WHEN_BURST, false) ) {
                            if( m_CurrentFocusHandle != null && m_CurrentFocusHandle.focusMode.equals(AutoFocusMode.BeforeCapture) ){
                                LOG.V(TAG, " focus before Capture not locked yet !!!, set to CAF later.");
                                m_SetFocusToCAFafterLocked = true;
                                return;
                            }
                            cancelAllAutoFocus();
                            if( getCameraThread().isContinuousAFSupported.getValue() &&
                                !isAutoFocusLocked.getValue() &&
                                m_ContiAFDisableHandles.size() == 0 ) {
                                cancelAutoFocusDirectly();
                                LOG.W(TAG, "PROPERTY_BURST_MODE change - cancelAutoFocusDirectly()");
                            }
                        }
                        m_SetFocusToCAFafterLocked = false;
                    }
                });
            }
        });
        // UFocus becoming active releases every lock handle one by one; the last removal performs
        // the actual unlock.
        if(m_UFocusController != null) {
            m_UFocusController.addPropertyChangedCallback(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
                @Override
                public void onPropertyChanged(Object obj, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
                    if (e.newValue == true) {
                        LOG.V(TAG, "Unlock all AF locks for UFocus");
                        // iterate over a copy, unlocking removes handles from the list
                        for (Handle lockHandle : new ArrayList<>(m_LockHandles)) {
                            unlockAutoFocusInternal(lockHandle);
                        }
                    }
                }
            });
        } else {
            LOG.E(TAG,"Cannot find interface IUFocusController, unable to add callback");
        }
    }

    /**
     * Publishes the driver's focus step and distance as read-only properties. If reading the step
     * throws, the step is published as 0.
     */
    private void updateFocusDistance() {
        CameraController cameraController = this.getCameraController();
        if( cameraController == null ){
            LOG.E(TAG, "updateFocusDistance() - CameraController is null");
            return;
        }
        // Get real focus step
        int focusStep = 0;
        try {
            focusStep = cameraController.getIntCameraParameter("current-focus-step");
        }catch (Throwable e){
            LOG.E(TAG, "updateFocusDistance() - Cannot get manual focus current step");
        }
        float focusDistance = cameraController.getFocusDistance();
        this.setReadOnlyProperty(PROPERTY_FOCUS_STEP, focusStep);
        this.setReadOnlyProperty(PROPERTY_FOCUS_DISTANCE, focusDistance);
    }

    /**
     * Center square from -250 to 250 in the driver's -1000 to 1000 space, with weight 1. The
     * video-mode callback uses it as the reset area.
     */
    private static final Camera.Area m_CenterCameraArea = new Camera.Area(new Rect(-250, -250, 250, 250), 1);

}
