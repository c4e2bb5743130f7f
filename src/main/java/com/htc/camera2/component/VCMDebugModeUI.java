/*
 * Polls five camera parameters and draws them as red text on the camera preview overlay, but only
 * while a capture mode whose display name is exactly "DEBUG_VCM" is in the capture mode list.
 * Polling is a two-message loop: UPDATE_VCM_INFO_MSG reads the parameters on the camera thread and
 * then posts INVALIDATE_VIEW_MSG, which redraws the overlay and schedules the next update 500 ms
 * later. The loop keeps going only while monitoring is on and the preview is started.
 * m_StartMonitor is recomputed whenever a capture mode is created or deleted, and preview start or
 * stop restarts or cancels the loop. The camera-thread runnable writes the five string fields that
 * the overlay draw handler reads.
 */
package com.htc.camera2.component;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Message;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.CaptureModeEventArgs;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.ui.DrawCameraPreviewOverlayEventArgs;
import com.htc.camera2.ui.ICameraPreviewOverlay;

public class VCMDebugModeUI extends CameraComponent {

    /**
     * The two message codes alternate: each update posts an invalidate, and each invalidate may
     * schedule the next update.
     */
    private static final int INVALIDATE_VIEW_MSG            = 1001;
    private static final int UPDATE_VCM_INFO_MSG            = 1002;
    /**
     * Keys passed to getStringCameraParameter; each result is drawn after the matching title
     * string below.
     */
    private final static String VISION_ENGINE_VCM_STEP      = "vcm_step";
    private final static String VISION_ENGINE_FOCUS_DISTANCE = "focus_distance";
    private final static String VISION_ENGINE_CONFIDENCE    = "confidence_level";
    private final static String VISION_ENGINE_MAIN_LUMA     = "main_luma";
    private final static String VISION_ENGINE_SUB_LUMA      = "sub_luma";

    ICaptureModeManager m_CaptureModeManager;
    ICameraPreviewOverlay m_PreviewOverlay;

    /**
     * Gates both drawing and the polling loop; it is set only by updateMonitorFlag.
     */
    private boolean m_StartMonitor;

    /**
     * One Paint shared by every draw call; it is reset and fully reconfigured each time, so
     * earlier settings do not carry over.
     */
    private Paint m_Paint = new Paint();
    private String m_VCMStepTitle = "vcm_step=";
    private String m_FocusDistanceTitle = "focus_distance=";
    private String m_ConfidenceTitle = "confidence_level=";
    private String m_MainLumaTitle = "main_luma=";
    private String m_SubLumaTitle = "sub_luma=";

    /**
     * Latest values read on the camera thread; they stay empty until the first update, so the
     * overlay shows the titles alone.
     */
    private String m_VCMStep = "";
    private String m_FocusDistance = "";
    private String m_Confidence = "";
    private String m_MainLuma = "";
    private String m_SubLuma = "";


    public VCMDebugModeUI(HTCCamera cameraActivity) {
        super("VCM Debug UI", true, cameraActivity);
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what)
        {
            case INVALIDATE_VIEW_MSG: {
                // request preview overlay layer for re-rendering
                if(m_PreviewOverlay != null)
                    m_PreviewOverlay.invalidateOverlay();

                // This continues the loop. If monitoring is off or the preview is stopped, no
                // further update is queued, and the loop ends after this redraw until the preview
                // callback or updateMonitorFlag posts a new update.
                if (m_StartMonitor && getCameraActivity().isPreviewStarted.getValue())
                    sendMessage(this, UPDATE_VCM_INFO_MSG, 500, true);
            }
            break;

            case UPDATE_VCM_INFO_MSG: {
                final CameraThread cameraThread = getCameraThread();
                // The parameters are read inside the camera thread's queue rather than on this
                // component's message thread.
                cameraThread.invokeAsync(new Runnable() {
                    @Override
                    public void run() {
                        CameraController cameraController = cameraThread.getCameraController();
                        // With no controller, no invalidate is posted, so the loop stops here
                        // until another UPDATE_VCM_INFO_MSG is sent.
                        if(cameraController != null) {
                            // Refreshes the cached parameters first so the reads below return
                            // current values.
                            cameraController.updateCameraParameters();
                            m_VCMStep = cameraController.getStringCameraParameter(VISION_ENGINE_VCM_STEP);
                            m_FocusDistance = cameraController.getStringCameraParameter(VISION_ENGINE_FOCUS_DISTANCE);
                            m_Confidence = cameraController.getStringCameraParameter(VISION_ENGINE_CONFIDENCE);
                            m_MainLuma = cameraController.getStringCameraParameter(VISION_ENGINE_MAIN_LUMA);
                            m_SubLuma = cameraController.getStringCameraParameter(VISION_ENGINE_SUB_LUMA);

                            LOG.V(TAG, "handleMessage() - vcm_step:", m_VCMStep,
                                    " focus_distance:", m_FocusDistance,
                                    " confidence_level:", m_Confidence,
                                    " main_luma:", m_MainLuma,
                                    " sub_luma:", m_SubLuma);

                            // Hands control back to handleMessage so the redraw and the 500 ms
                            // rescheduling happen on the component's own thread.
                            sendMessage(VCMDebugModeUI.this, INVALIDATE_VIEW_MSG, true);
                        }
                    }
                });
            }
            break;
        }
    }

    @Override
    protected void initializeOverride() {

        m_CaptureModeManager = getUIComponent(ICaptureModeManager.class);
        if(m_CaptureModeManager != null) {
            // Sets the initial flag and starts the loop right away if the DEBUG_VCM mode is
            // already present.
            updateMonitorFlag();
        } else {
            LOG.E(TAG, "initializeOverride() - No ICaptureModeManager interface");
        }

        // Adding or removing any capture mode can change whether DEBUG_VCM is present, so the flag
        // is recomputed on both events.
        m_CaptureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CREATED, new EventHandler<CaptureModeEventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<CaptureModeEventArgs> eventKey, CaptureModeEventArgs e) {
                updateMonitorFlag();
            }
        });

        m_CaptureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_DELETED, new EventHandler<CaptureModeEventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<CaptureModeEventArgs> eventKey, CaptureModeEventArgs e) {
                updateMonitorFlag();
            }
        });


        m_PreviewOverlay = getComponent(ICameraPreviewOverlay.class);
        if(m_PreviewOverlay != null)
        {
            // register event handler for render camera preview overlay
            m_PreviewOverlay.addEventHandler(ICameraPreviewOverlay.EVENT_DRAW_OVERLAY, new EventHandler<DrawCameraPreviewOverlayEventArgs>() {
                @Override
                public void onEventReceived(Object sender, EventKey<DrawCameraPreviewOverlayEventArgs> eventKey, DrawCameraPreviewOverlayEventArgs e) {
                    // The lines are drawn at x=120 with baselines 36, 80, 124, 168 and 212, which
                    // gives 44-pixel steps for 36-pixel text.
                    if (m_StartMonitor) {
                        m_Paint.reset();
                        m_Paint.setColor(Color.RED);
                        m_Paint.setStyle(Paint.Style.FILL);
                        m_Paint.setStrokeWidth(2.0f);
                        m_Paint.setTextSize(36.0f);
                        e.canvas.drawText(m_VCMStepTitle + m_VCMStep, 120.0f, 36.0f, m_Paint);
                        e.canvas.drawText(m_FocusDistanceTitle + m_FocusDistance, 120.0f, 80.0f, m_Paint);
                        e.canvas.drawText(m_ConfidenceTitle + m_Confidence, 120.0f, 124.0f, m_Paint);
                        e.canvas.drawText(m_MainLumaTitle + m_MainLuma, 120.0f, 168.0f, m_Paint);
                        e.canvas.drawText(m_SubLumaTitle + m_SubLuma, 120.0f, 212.0f, m_Paint);
                    }
                }
            });
        }
        else
        {
            LOG.E(TAG, "initializeOverride() - No IViewFinder interface");
        }

        // When monitoring, a preview start posts an immediate update. A preview stop removes both
        // pending messages so no redraw or read is left queued.
        getCameraActivity().isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                if (m_StartMonitor) {
                    if (e.newValue.booleanValue()) {
                        sendMessage(VCMDebugModeUI.this, UPDATE_VCM_INFO_MSG, true);
                        LOG.V(TAG, "initializeOverride() - start update vcm info");
                    } else {
                        removeMessages(INVALIDATE_VIEW_MSG);
                        removeMessages(UPDATE_VCM_INFO_MSG);
                        LOG.V(TAG, "initializeOverride() - stop update vcm info");
                    }
                }
            }
        });
    }

    /**
     * Clears the flag, then sets it if any mode's display name equals "DEBUG_VCM"
     * (case-sensitive). For example, adding that mode sets the flag and posts an update, and
     * deleting it cancels both message types.
     */
    private void updateMonitorFlag() {
        if (m_CaptureModeManager != null){
            LOG.V(TAG, "updateMonitorFlag()");
            m_StartMonitor = false;
            for (CaptureMode captureMode : m_CaptureModeManager.captureModeList.getValue()) {
                LOG.V(TAG, "updateMonitorFlag() - name:", captureMode.getDisplayName());
                if (captureMode.getDisplayName().equals("DEBUG_VCM")) {
                    m_StartMonitor = true;
                    break;
                }
            }
            if (m_StartMonitor) {
                // The update is posted whether or not the preview is running. If the preview is
                // stopped, the following invalidate does not reschedule, so the loop stops after
                // one pass.
                sendMessage(this, UPDATE_VCM_INFO_MSG, true);
                LOG.V(TAG, "updateMonitorFlag() - start update vcm info");
            } else {
                removeMessages(INVALIDATE_VIEW_MSG);
                removeMessages(UPDATE_VCM_INFO_MSG);
                LOG.V(TAG, "updateMonitorFlag() - stop update vcm info");
            }
        }
    }
}
