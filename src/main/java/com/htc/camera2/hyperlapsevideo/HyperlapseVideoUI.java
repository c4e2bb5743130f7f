/*
 * Drives hyperlapse mode on the UI side and shows a countdown of remaining recording time. enter
 * and exit set isHyperlapseVideoActive and send messages to the HyperlapseVideoController found
 * among camera-thread components. If that controller can't be found yet, enter stores its flags
 * and retries when isCameraThreadRunning turns true. handleMessage takes the controller's replies:
 * one launches a video editor, the other stops the timer. A StopWatch starts and stops with the
 * recording state, and while running, updateRecordingTime refreshes the capture-bar timer every
 * second under mRecordingTimerLock.
 */
package com.htc.camera2.hyperlapsevideo;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.htc.camera2.Duration;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.LOG;
import com.htc.camera2.RecordingState;
import com.htc.camera2.StopWatch;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;

import java.util.Locale;

public final class HyperlapseVideoUI extends IHyperlapseVideoController {

    // Constants.
    public static final Duration MAX_RECORDING_DURATION_IN_HYPERLAPSE_CAPTURE = Duration.fromMinutes(45);
    // Private fields.
    private HyperlapseVideoController m_Controller;
	/**
	 * Last flags passed to enter, kept so a deferred enter can be replayed with them.
	 */
	private int m_Flags;
	/**
	 * Set when enter could not reach the controller; exit clears it so a stale enter is not
	 * replayed.
	 */
	private boolean m_Retry;
    private final HTCCamera mCameraActivity;
    private StopWatch mRecordingTimer = new StopWatch();
    /**
     * Guards mRecordingTimer and mCaptureBarTimerHandle, which property callbacks, posted
     * runnables and handleMessage all touch.
     */
    private Object mRecordingTimerLock = new Object();
    private ICaptureBar mCaptureBar;
    /**
     * Handle from showRecordingTimer; null means no timer is on the capture bar, and
     * updateRecordingTime will show a new one.
     */
    private Handle mCaptureBarTimerHandle;
    /**
     * Posted one second ahead by updateRecordingTime to make the per-second refresh loop.
     */
    private final Runnable mRecodingTimerRunable = new Runnable() {
        @Override
        public void run() {
            updateRecordingTime();
        }

    };

    // Initialize HyperlapseVideoUI instance.
    HyperlapseVideoUI(HTCCamera cameraActivity) {
        // Per IHyperlapseVideoController's parameters: a handler, no worker thread.
        super("HyperlapseVideoUI", true, cameraActivity, false);

        // set attributes
        mCameraActivity = cameraActivity;
        this.disableAutoInflateView();
        this.disableMessageLogs();
    }
	
    // Enter to Hyperlapse video controller.
    @Override
    public void enter(int flags) {
        LOG.V(TAG, "enter Hyperlapse start");
        // The active flag is set before linking, so the recording callbacks work even when
        // entering is deferred.
        this.isHyperlapseVideoActive.setValue(this.mPropertyOwnerKey, true);
       
        if (this.linkToController()) {
            // enter message
            this.sendMessage(m_Controller, 10001, flags, 0, null);
            // The flags are stored on success too, so m_Flags always holds the latest enter
            // request.
            m_Flags = flags;
            LOG.V(TAG, "enter Hyperlapse end");
        } else {
            LOG.W(TAG, "enter() - Cannot linke to controller, enter later");
            m_Flags = flags;
            m_Retry = true;
        }
    }
    
    // Exit to Hyperlapse video controller.
    @Override
    public void exit(int flags) {
        LOG.V(TAG, "exit Hyperlapse start");
        // The flag is cleared before messaging, so callbacks stop updating the timer at once.
        this.isHyperlapseVideoActive.setValue(this.mPropertyOwnerKey, false);
        m_Retry = false;
       
        // Exit is sent only if the controller is reachable; unlike enter it is never retried.
        if (this.linkToController()) {
            // exit message
            this.sendMessage(m_Controller, 10002, flags, 0, null);
        }
        // The timer is hidden whether or not the controller was reached.
        this.hideCaptureBarRecordingTimeUI();
        LOG.V(TAG, "exit Hyperlapse end");
    }
    
    // Initialize this controller.
    @Override
    protected void initializeOverride() {
        super.initializeOverride();
        // Fetched here, so hideCaptureBarRecordingTimeUI null-checks it for calls made before
        // initialization.
        this.mCaptureBar = this.getCameraActivity().getComponentManager().getComponent(ICaptureBar.class);
        // The trigger watches isCameraThreadRunning with the value true; its onEnter replays a
        // deferred enter.
        this.legacyTriggers.add(new Trigger(this.getCameraActivity().isCameraThreadRunning, true) {

            @Override
            protected void onEnter() {
                onCameraThreadRunning();
            }

        });
        this.registerElapsedRecordingSecondsCallback();
        this.registerRecordingStateChangedCallback();
    }

    // Called by CameraThread.
    private void onCameraThreadRunning() {
        LOG.V(TAG, "onCameraThreadRunning()");
        
        // Retry enter
        if (m_Retry) {
            // Replays the enter that failed to link, with its saved flags.
            this.enter(m_Flags);
            m_Retry = false;
        }
    }
	
    // Link to HyperlapseVideoController.
    private boolean linkToController() {

        // The controller reference is cached; only the first successful lookup sends the link
        // message, with this component as the message object.
        boolean result = false;
        
        // already linked to controller
        if (m_Controller != null) {
            result = true;
        } else {

            // try to get controller
            m_Controller = this.getCameraThreadComponent(HyperlapseVideoController.class);
            if (m_Controller != null) {
                // link message
                this.sendMessage(m_Controller, 10000, 0, 0, this);
                result = true;
            } else {
                LOG.E(TAG, "linkToController() - Cannot find HyperlapseVideoController");
            }
        }

        return result;
    }

    @Override
    protected void handleMessage(Message msg) {
        
        // handle message
        switch (msg.what) {

            // ready to launch editor
            case 10003:
                
                // edit hyperlapse video
                Uri contenturi = (Uri)msg.obj;
                LOG.V(TAG, "Ready to launch editor. Contenturi : " + contenturi);
                
                // Create intent
                Intent intent = new Intent("com.htc.trimslow.intent.action.HYPERLAPSE");
                intent.putExtra("data", contenturi.toString());
                
                // launchingVideoEditor is set true before starting the activity (request code 103)
                // and set back to false if starting it throws, for example when no activity
                // handles the action.
                try{
                	mCameraActivity.launchingVideoEditor(true);
                    this.getCameraActivity().startActivityForResult(intent, 103);
                }catch(Exception exception){
                	mCameraActivity.launchingVideoEditor(false);
                	LOG.E(TAG, "Can not launch editor");
                }
                
                break;
                
            // recorded file updated
            case 10004:
                // Stops the stopwatch under the lock so the next posted refresh finds it stopped
                // and ends the loop; hiding happens outside because it takes the same lock itself.
                synchronized(mRecordingTimerLock) {
                    if (mRecordingTimer.isStarted())
                        mRecordingTimer.stop();
                }
                this.hideCaptureBarRecordingTimeUI();
                break;
        }
    }
    
    // Register elapsed recording seconds callback
    private void registerElapsedRecordingSecondsCallback() {
        this.getCameraActivity().elapsedRecordingSeconds.addChangedCallback(new PropertyChangedCallback<Long>() {

            @Override
            public void onPropertyChanged(Property<Long> property, PropertyChangedEventArgs<Long> e) {
                // Only while hyperlapse is active: a value of -1 hides the capture-bar timer.
                if (HyperlapseVideoUI.this.isHyperlapseVideoActive.getValue()) {
                    if (e.newValue == -1)
                        HyperlapseVideoUI.this.hideCaptureBarRecordingTimeUI();
                }
            }
        });
    }
    
    // Register recording state changed callback
    private void registerRecordingStateChangedCallback() {
        this.getCameraActivity().recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>() {

            @Override
            public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e) {
                // Only Starting and Stopping are handled; other states are ignored.
                if(HyperlapseVideoUI.this.isHyperlapseVideoActive.getValue()){
                    switch(e.newValue) {

                        case Starting:
                            synchronized(mRecordingTimerLock){
                                // Restarting resets the count to zero, and the direct update below
                                // starts the self-rescheduling refresh loop.
                                mRecordingTimer.restart();
                            }
                            updateRecordingTime();
                            break;

                        case Stopping:
                            synchronized(mRecordingTimerLock){
                                if (mRecordingTimer.isStarted()){
                                    // Stopping only halts the stopwatch; the pending refresh sees
                                    // this and neither updates nor reschedules.
                                    mRecordingTimer.stop();
                                }
                            }
                            
                            break;
                    }
                }
            }
        });
    }

    // Convert time to string
    private String convertTimeToString(long givenSeconds) {
        // Adding 100 and dropping the first digit pads to two digits. Example: 3725 gives hour 1,
        // min 2, sec 5, so "01:02:05"; 125 gives hour 0 and no hour part, so "02:05". Hours are
        // taken modulo 100.
        String timeString = "";
        long hour = (givenSeconds/3600)%100;
        long min = (givenSeconds/60)%60;
        long sec = (givenSeconds%60);
        if(hour == 0)
            timeString = "";
        else
            timeString += String.format(Locale.US, "%d", 100+hour).substring(1) + ":";
        timeString += String.format(Locale.US, "%d", 100+min).substring(1) + ":";
        timeString += String.format(Locale.US, "%d", 100+sec).substring(1);
        return timeString;
    }

    // Update recording time
    private void updateRecordingTime() {
        String timeString;
        synchronized(mRecordingTimerLock){
            if (mRecordingTimer.isStarted()) {
                // Whole seconds by integer division. Example: 61500 ms gives 61, leaving 2700-61 =
                // 2639, shown as "43:59".
                long givenSeconds = mRecordingTimer.getElapsedMilliSeconds()/1000;
                long remainSeconds = MAX_RECORDING_DURATION_IN_HYPERLAPSE_CAPTURE.getSeconds()-givenSeconds;
                // The record trigger fires on every tick that finds no time left, until recording
                // stops.
                if ( remainSeconds <= 0 ) {
                    getCameraActivity().triggerRecord();
                }
                timeString = convertTimeToString(remainSeconds);

                // The timer is shown once and reused after that, so each tick only updates its
                // text.
                if (mCaptureBarTimerHandle == null)
                    mCaptureBarTimerHandle = this.mCaptureBar.showRecordingTimer(timeString, 0);
                if (mCaptureBarTimerHandle != null) {
                    this.mCaptureBar.updateRecordingTimer(mCaptureBarTimerHandle, timeString);
                    this.mCaptureBar.updateRecordingTimer(mCaptureBarTimerHandle, true);
                }
                // Rescheduled only inside the started branch, so the loop ends on the first tick
                // after the stopwatch stops.
                getCameraActivity().invokeAsync(mRecodingTimerRunable, 1000);
            }
        }
    }
    
    // Hide capture bar recording time UI
    private void hideCaptureBarRecordingTimeUI() {
        synchronized(mRecordingTimerLock){
            // The null checks make this a no-op before initialization or when no timer is shown;
            // clearing the handle lets a later recording show a fresh timer.
            if (this.mCaptureBar != null && mCaptureBarTimerHandle != null) {
                this.mCaptureBar.hideRecordingTimer(mCaptureBarTimerHandle);
                mCaptureBarTimerHandle = null;
            }
        }
    }
}
