/*
 * Shows and drives an on-screen self-timer counter. A caller runs one countdown at a time with
 * startCountDown. Its first tick runs at once, and each tick reposts message 6 to this component
 * about a second later with a count one lower, until the count reaches zero. Each tick updates the
 * counter text and raises the tick event, and the last step raises the finished event. While idle,
 * the counter previews the configured self-timer interval, but only in Photo mode with the
 * settings menu closed, and it refreshes when the interval, capture state, mode or menu state
 * change. The container is placed near the front camera and turned to match the UI rotation.
 */
package com.htc.camera2.component;

import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.camera2.CameraMode;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.Duration;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAsyncOperationExecutor;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.photopattern.SelfTimerEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.SelfiePanoramaUI;

import java.util.Locale;

/**
 * Self-timer counter ui component
 */
public class CountDownTimer  extends ICountDownTimer{

    /**
     * Handle of the countdown now running, or null when idle; startCountDown refuses a second
     * countdown while it is set, and it is cleared on finish or on a matching stop.
     */
    private CountDownTimerHandle mCurrentHandle;
    /**
     * Uptime in milliseconds from elapsedRealtime, taken at the first tick; later ticks measure
     * their drift against it.
     */
    private long mSelfTimerStartTime;
    /**
     * Count shown by the most recent tick, reported in the canceled event by stopCountDown.
     */
    private long mSelfTimerRemainingTime;
    // Text view of self timer
    private TextView m_SelfTimerCounterTextView;
    // Container of self timer
    private RelativeLayout m_SelfTimerCounterContainer;
    // Self panorama ui component
    private SelfiePanoramaUI m_SelfiePanoramaUI;

    /**
     * Initialize new CountDownTimer instance.
     * @param cameraActivity  The HTCCamera activity that owned by this component.
     */
    public CountDownTimer(HTCCamera cameraActivity) {
        super("CountDownTimer", true, cameraActivity, true);
    }

    /** Initialize the UIComponent */
    @Override
    protected void initializeOverride() {
        super.initializeOverride();
        // Find self time counter ui and set rotation event.
        View baseLayout = getCameraActivity().getCaptureUiContainer();
        // The container may be missing from the capture layout; then the text view stays null, and
        // both showing and text updates do nothing.
        m_SelfTimerCounterContainer = (RelativeLayout)baseLayout.findViewById(R.id.self_timer_counter_container);
        // Self panorama status will be changed in SelfiePanoramaUI
        m_SelfiePanoramaUI = getUIComponent(SelfiePanoramaUI.class);
        if(m_SelfTimerCounterContainer != null){
            updateSelfTimerContainerRotation();
            m_SelfTimerCounterTextView = (TextView) m_SelfTimerCounterContainer.findViewById(R.id.self_timer_counter_text);
        }
        // Add self timer status event to show
        isSelfTimerStarted.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                // countDownSelfTimer and stopCountDown flip this property, so starting a countdown
                // shows the counter and finishing or stopping it hides it.
                showSelfTimerCounter(e.newValue);
            }
        });

        // Update self timer view when its value changes.
        HTCCamera cameraActivity = getCameraActivity();
        // Syncs the counter with the current interval, mode and menu state once, before any change
        // callback can fire.
        updateSelfTimerView();
        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL, new com.htc.camera2.base.PropertyChangedCallback<Duration>() {
            @Override
            public void onPropertyChanged(Object sender, PropertyKey<Duration> property, PropertyChangeEventArgs<Duration> e) {
                updateSelfTimerView();
            }
        });
        cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>() {
            @Override
            public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e){
                updateSelfTimerView();
            }
        });
        cameraActivity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>() {
            @Override
            public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e) {
                updateSelfTimerView();
            }
        });
        cameraActivity.settingsMenuState.addChangedCallback(new PropertyChangedCallback<UIState>() {
            @Override
            public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e) {
                // Any menu state other than Closed hides the counter; closing the menu goes
                // through updateSelfTimerView, so the counter only comes back when the mode and
                // interval allow it.
                if(e.newValue != UIState.Closed) {
                    showSelfTimerCounter(false);
                } else {
                    updateSelfTimerView();
                }
            }
        });
    }

    /**
     * Show or hide self timer ui
     * @param isShow is show self timer or not
     */
    private void showSelfTimerCounter(boolean isShow) {
        if(m_SelfTimerCounterContainer != null) {
            // The SelfiePanoramaUI may not have been available during initialization.
            if(m_SelfiePanoramaUI == null){
                m_SelfiePanoramaUI = getUIComponent(SelfiePanoramaUI.class);
            }
            // Selfie panorama capturing with its own self timer shown, then no need count down ui.
            if (m_SelfiePanoramaUI != null && (m_SelfiePanoramaUI.isSelfiePanoramaCapturing.getValue() && m_SelfiePanoramaUI.isSelfTimerShowed())) {
                isShow = false;
            }
            if (!isShow) {
                showUI(m_SelfTimerCounterContainer, false, false);
            } else {
                // Margins and rotation are reapplied just before showing, because
                // onUIRotationChanged only updates them while the container is visible.
                updateSelfTimerContainerRotation();
                showUI(m_SelfTimerCounterContainer, true, true);
            }
        }
    }

    /**
     * Called when UI rotation of this UI component changed.
     * @param prevRotation UIRotation specify of the display rotation previous UIRotation.
     * @param rotation UIRotation specify the new display rotation.
     */
    @Override
    protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation) {
        if(m_SelfTimerCounterContainer != null){
            // A hidden container is left alone; showSelfTimerCounter repositions it when it next
            // becomes visible.
            if (m_SelfTimerCounterContainer.getVisibility() == View.VISIBLE)
                updateSelfTimerContainerRotation();
        }
    }

    /**
     * Rotation of self timer container and change the position while change the device type.
     */
    private void updateSelfTimerContainerRotation() {
        if (m_SelfTimerCounterContainer == null) {
            LOG.W(TAG, "updateSelfTimerContainerRotation() - m_SelfTimerCounterContainer is null.");
            return;
        }
        // setRotation turns the container around its centre, so at 90 or 270 degrees its visual
        // box swaps width and height, and half the difference corrects the margins. For example, a
        // container 60 wide and 100 high gives an offset of 20: 20 less top margin and 20 more
        // side margin. Before the first layout both sizes are 0, so the offset is 0.
        int offset = (m_SelfTimerCounterContainer.getHeight()-m_SelfTimerCounterContainer.getWidth())/2;
        int topMax = (getDimension(R.dimen.margin_l)*2+getDimension(R.dimen.margin_xs)*2+
                getDrawable(R.drawable.camera_icon_btn_menu).getIntrinsicWidth()-offset);
        int rightMax = getDimension(R.dimen.margin_m)+offset;
        // A Center front camera puts the counter at top centre, Left puts it at top left, and any
        // other position puts it at top right, all with the same top margin.
        DisplayDevice.FrontCameraPosition devicePosition = DisplayDevice.getFrontCameraPosition();
        boolean isTopPosition = devicePosition.equals(DisplayDevice.FrontCameraPosition.Center);
        boolean isLeftPosition = (!isTopPosition)&&(devicePosition==DisplayDevice.FrontCameraPosition.Left);

        RelativeLayout.LayoutParams rtll = (RelativeLayout.LayoutParams) m_SelfTimerCounterContainer.getLayoutParams();
        if(isTopPosition||isLeftPosition){
            if(isLeftPosition) {
                rtll.leftMargin = rightMax;
                rtll.topMargin = topMax;
                rtll.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rtll.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }else if(isTopPosition){
                rtll.topMargin = topMax;
                rtll.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rtll.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
        }else{
            rtll.rightMargin = rightMax;
            rtll.topMargin = topMax;
            rtll.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rtll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        // Requests a new layout so the changed margins and rules take effect.
        m_SelfTimerCounterContainer.requestLayout();
        final UIRotation rotation = getUIRotation();
        // Each UI rotation maps to a fixed angle of 0, 90, 180 or 270 degrees.
        switch (rotation){
            case Portrait:
                m_SelfTimerCounterContainer.setRotation(0);
                break;
            case Landscape:
                m_SelfTimerCounterContainer.setRotation(90);
                break;
            case InversePortrait:
                m_SelfTimerCounterContainer.setRotation(180);
                break;
            case InverseLandscape:
                m_SelfTimerCounterContainer.setRotation(270);
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what)
        {
            // Message 6 is the tick this class posts to itself in countDownSelfTimer; arg1 is the
            // total count and arg2 is the count to show.
            case 6:
                countDownSelfTimer(msg.arg1,msg.arg2);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Handles one tick. An Nth above zero shows Nth and schedules the next tick with Nth minus
     * one. An Nth of zero or less ends the countdown. With a total of 3, the counter shows 3, 2
     * and 1, and the finished event is raised about one second after 1 appears.
     */
    private void countDownSelfTimer(int total, int Nth)  {
        LOG.V(TAG, "countDownSelfTimer(", Nth,"/",total,")");
        // Built before the branch, so the tick event and the finished event both carry the current
        // handle, the total and the count.
        SelfTimerEventArgs event_args=new SelfTimerEventArgs(mCurrentHandle,mCurrentHandle.name,total,Nth,null);
        mSelfTimerRemainingTime = Nth;
        if(Nth > 0)
        {
            // First tick: record the start time and mark the self timer as started
            if(total == Nth){
                mSelfTimerStartTime = SystemClock.elapsedRealtime();
                isSelfTimerStarted.setValue(propertyOwnerKey, true);
            }
            // Compensate the drift between real elapsed time and desired elapsed time for the next tick.
            long elapsedTime = (SystemClock.elapsedRealtime() - mSelfTimerStartTime );
            long preWaitTime =  (total - Nth)*1000;
            // The next wait is one second minus how far the schedule has slipped. For example,
            // with total 5, Nth 3 and 2150 ms elapsed, the expected elapsed time is 2000 ms, so
            // the wait is 1000 minus 150 = 850 ms, which the clamp then raises to 900.
            long waitTime = (1000L-(elapsedTime - preWaitTime));

            // Clamping to 900 to 1100 ms keeps each step near one second after a long stall,
            // instead of firing a burst of catch-up ticks.
            if (waitTime < 900) {
                waitTime = 900;
            } else if (waitTime > 1100) {
                waitTime = 1100;
            }

            setCountDownTimerText(Nth);
            timerTickEvent.raise(this,event_args);
            sendMessage(this,6, total, Nth-1,null,waitTime);
        } else {
            isSelfTimerStarted.setValue(propertyOwnerKey, false);
            timerFinishedEvent.raise(this,event_args);
            // Clearing the handle lets startCountDown accept a new countdown.
            mCurrentHandle = null;
        }
    }

    private void setCountDownTimerText(int timeText) {
        if(m_SelfTimerCounterTextView != null){
            // Locale.US keeps the digits ASCII whatever the device locale.
            m_SelfTimerCounterTextView.setText(String.format(Locale.US, "%d", timeText));
            LOG.V(TAG, "selfTimerCountDownEven value:" + String.format(Locale.US, "%d", timeText));
        }
    }

    /**
     * Stop count down timer.
     * @param handle Specify the handle that returned from {@link #startCountDown(String, long,  IAsyncOperationExecutor , Object)}
     *               If given handle is not a valid handle(mismatched with the return value of startCountDown().
     *               then the timer will not be stopped).
     */
    @Override
    public  void stopCountDown(Handle handle){
        // With no countdown running, the call does nothing.
        if(mCurrentHandle != null)
        {
            SelfTimerEventArgs event_args=new SelfTimerEventArgs(mCurrentHandle,mCurrentHandle.name,mCurrentHandle.totalTime,mSelfTimerRemainingTime,null);
            // The canceled event is raised for the running countdown before the given handle is
            // compared; only a matching handle removes the pending tick, hides the counter and
            // frees the slot.
            timerCanceledEvent.raise(this,event_args);
            if (handle == mCurrentHandle) {
                // Removing the pending message 6 halts the chain, since each tick schedules the
                // next one.
                removeMessages(6);
                isSelfTimerStarted.setValue(propertyOwnerKey, false);
                mCurrentHandle = null;
            }
        }
    }

    /***
     *
     * @return the handle if count down started success,or return null if failed.
     */
    @Override
    public Handle startCountDown(String name,long totalTime,IAsyncOperationExecutor callbackExecutor,Object userState)
    {
        CountDownTimerHandle handle = null;
        if(null==name)
        {
            LOG.E(TAG, "startCountDown() - No name specified");
            return null;
        }

        // Only zero is rejected. A negative total reaches countDownSelfTimer below zero and runs
        // the finish branch at once, so the finished event fires and the handle is returned with
        // no countdown running.
        if(0==totalTime)
        {
            LOG.E(TAG, "startCountDown() - Totoalseconds = 0");
            return null;
        }

        threadAccessCheck();
        if(!isRunning())
        {
            LOG.E(TAG, "startCountDown() - Component is not running");
            return null;
        }
        else
        {
            handle = new CountDownTimerHandle(name, totalTime, callbackExecutor, userState);
            LOG.V(TAG, "startCountDown() - Handle : ", handle, ", timeout : ", totalTime);
        }
        // Only one countdown runs at a time: a second start while one runs logs an error and
        // returns null, leaving the first untouched.
        if(null==mCurrentHandle){
            mCurrentHandle = handle;
            // The first tick runs synchronously, so the started state and the first tick event
            // happen before the caller receives the handle; the count is cast to int for the
            // message arguments.
            countDownSelfTimer((int)totalTime,(int)totalTime);
            return handle;
        }
        else
        {
            LOG.E(TAG, "startCountDown() - mCurrentHandle not null");
        }
        return null;
    }
    /**
     * Carries the values given to startCountDown plus its creation time from elapsedRealtime,
     * which counts uptime and does not move with wall-clock changes; totalTime feeds the canceled
     * event.
     */
    private static class CountDownTimerHandle extends Handle {

        public final IAsyncOperationExecutor callbackExecutor;
        public final long startTime;
        public final long totalTime;
        public final Object userState;
        public CountDownTimerHandle(String name, long totalSeconds, IAsyncOperationExecutor callbackExecutor, Object userState){
            super(name);
            this.callbackExecutor = callbackExecutor;
            this.startTime = SystemClock.elapsedRealtime();
            this.totalTime = totalSeconds;
            this.userState = userState;
        }
    }

    /**
     * Update count down ui when self timer interval, taking picture state, camera mode or settings menu state changes.
     */
    private void updateSelfTimerView(){
        HTCCamera cameraActivity = getCameraActivity();
        // The interval is truncated to whole seconds; an interval of 0 hides the counter in every
        // mode and sets its text to 0.
        int countdownTimer = (int)cameraActivity.getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds();
        if(countdownTimer == 0){
            setCountDownTimerText(0);
            showSelfTimerCounter(false);
            return;
        }
        // Show the counter only in Photo mode
        if(cameraActivity.cameraMode.getValue() == CameraMode.Photo){
            if(countdownTimer != 0){
                if(m_SelfTimerCounterTextView != null) {
                    // The preview count is drawn at half opacity, except while the capture state
                    // is Starting, when it is fully opaque.
                    if (cameraActivity.takingPictureState.getValue() != TakingPictureState.Starting){
                        m_SelfTimerCounterTextView.setAlpha(0.5f);
                    }else{
                        m_SelfTimerCounterTextView.setAlpha(1f);
                    }
                }
                setCountDownTimerText(countdownTimer);

                if(cameraActivity.settingsMenuState.getValue() != UIState.Closed){
                    showSelfTimerCounter(false);
                }else {
                    showSelfTimerCounter(true);
                }
            }

        }else{
            // Outside Photo mode the counter is reset to 0 and hidden.
            setCountDownTimerText(0);
            showSelfTimerCounter(false);
        }
    }
}
