/*
 * Puts the camera into a continuous burst capture setup for burst shots and restores the normal
 * setup when states reset, on top of the classic burst camera state machine. The flag
 * m_IsCaptureModeChanged records whether the parameters were switched, so each switch and each
 * restore runs only once per burst. startBurstShots either starts a picture from Ready or turns a
 * running one-shot into a burst. The switch happens there, or later in onOneShotShutterReceived
 * once the state is TakingBurstShots. onResetStates undoes the switch before the base reset.
 */
package com.htc.camera2.burst;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.component.PanoramaController2;

/**
 * QCT classic burst camera
 */
class QctClassicBurstCamera extends ClassicBurstCamera {

    // Private members
    private PanoramaController2 PanoramaController2;
    /**
     * True after setCaptureMode pushed burst parameters and false after resetCaptureMode, so
     * repeated calls to either do nothing.
     */
    private boolean m_IsCaptureModeChanged;


    // Constructor
    QctClassicBurstCamera(CameraThread cameraThread) {
        super("QCT Classic Burst Camera", cameraThread);
    }


    // Set capture mode
    private void setCaptureMode() {
        if (!m_IsCaptureModeChanged) {
            CameraController ctrl = this.getCameraController();
            // Looked up on every call, so the panorama check uses whatever component the camera
            // thread holds now.
            this.PanoramaController2 = this.getCameraThreadComponent(PanoramaController2.class);
            if (ctrl != null) {
                LOG.V(this.TAG, "setCaptureMode() - Set capture mode to 'contiburst'");
                // When the device reports no "capture-mode-values", burst is requested only
                // through the scene mode. The scene mode is left untouched while panorama is
                // active.
                if (ctrl.getStringCameraParameter("capture-mode-values") == null) {
                    if (this.PanoramaController2 != null && !this.PanoramaController2.isPanoramaActive.getValue()) {
                        ctrl.setSceneMode("burst");
                    }
                } else {
                    ctrl.setCameraParameter("capture-mode", "contiburst");
                }
                if (this.PanoramaController2 != null && !this.PanoramaController2.isPanoramaActive.getValue()) {
                    ctrl.setSceneMode("burst");
                }
                // The flag is set only after the parameters are committed with a controller
                // present, so a call without a controller can be retried later.
                ctrl.doSetCameraParameters();
                m_IsCaptureModeChanged = true;
            } else {
                LOG.W(this.TAG, "setCaptureMode() - No camera controller to set capture mode");
            }
        }
    }


    // Called when one shot shutter has been received.
    @Override
    protected boolean onOneShotShutterReceived(Handle takePictureHandle) {
        if (!super.onOneShotShutterReceived(takePictureHandle))
            return false;
        // Shutters are accepted only while a capture is active and only for the current session;
        // other states return false.
        switch (this.burstCameraState.getValue()) {
            case TakingBurstShots:
            case TakingOneShot:
            case StoppingBurstShots:
                // Not current task
                if (!isCurrentSession(takePictureHandle))
                    return false;
                // A one-shot that startBurstShots turned into a burst switches capture mode here,
                // when its pending shutter arrives.
                if (this.burstCameraState.checkValueEquality(BurstCameraState.TakingBurstShots) && !m_IsCaptureModeChanged) {
                    setCaptureMode();
                }
                return true;
        }
        return false;
    }


    // Reset capture mode
    private void resetCaptureMode() {
        if (m_IsCaptureModeChanged) {
            CameraController ctrl = this.getCameraController();
            this.PanoramaController2 = this.getCameraThreadComponent(PanoramaController2.class);
            if (ctrl != null) {
                LOG.V(this.TAG, "resetCaptureMode() - Reset capture mode");
                if (ctrl.getStringCameraParameter("capture-mode-values") == null) {
                    if (this.PanoramaController2 != null && !this.PanoramaController2.isPanoramaActive.getValue()) {
                        ctrl.setSceneMode("auto");
                    }
                } else {
                    ctrl.setCameraParameter("capture-mode", "normal");
                }
                if (this.PanoramaController2 != null && !this.PanoramaController2.isPanoramaActive.getValue()) {
                    ctrl.setSceneMode("auto");
                }
                ctrl.doSetCameraParameters();
            } else {
                LOG.W(this.TAG, "resetCaptureMode() - No camera controller to reset capture mode");
            }
            // Cleared even when no controller was found, unlike in setCaptureMode, so a reset
            // never repeats.
            m_IsCaptureModeChanged = false;
        }
    }


    // Called when reseting states
    @Override
    protected void onResetStates() {
        // Capture mode is restored before the base class resets its states.
        resetCaptureMode();
        super.onResetStates();
    }


    // Start burst shots
    @Override
    public boolean startBurstShots() {
        this.threadAccessCheck();

        // Check component state and burst camera state
        if (!this.isRunning()) {
            LOG.E(this.TAG, "startBurstShots() - Component is not running");
            return false;
        }
        BurstCameraState state = this.burstCameraState.getValue();
        switch (state) {
            case TakingBurstShots:
                LOG.W(this.TAG, "startBurstShots() - Taking burst-shots");
                return true;
            case TakingOneShot:
                LOG.W(this.TAG, "startBurstShots() - Taking one-shot, start burst-shots later");
                // The switch happens now only when the taken-picture and received-shutter counts
                // compare equal. Otherwise onOneShotShutterReceived performs it when the pending
                // shutter comes in.
                if (this.numberOfTakenPictures.equals(this.numberOfReceivedShutters) && !m_IsCaptureModeChanged)
                    this.setCaptureMode();
                break;
            case Ready:
                // From Ready, a picture is started in burst mode; if that fails, the state stays
                // unchanged.
                if (!this.takePicture(true))
                    return false;
                break;
            default:
                LOG.E(this.TAG, "startBurstShots() - Current burst camera state is " + this.burstCameraState);
                return false;
        }

        // Update state
        this.burstCameraState.setValue(this.propertyOwnerKey, BurstCameraState.TakingBurstShots);

        // Complete
        return true;
    }
}
