package com.htc.camera2.component;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.htc.aiclient.IhTCSenseCompanionAPIs;
import com.htc.aiclient.IonLandmarkCallbackListener;
import com.htc.aiclient.LandmarkObj;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.R;
import com.htc.camera2.StopWatch;
import com.htc.camera2.Util;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.FrontCameraVideoCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.camera2.capturemode.MainPhotoCaptureMode;
import com.htc.camera2.capturemode.MainVideoCaptureMode;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.shoppingcamera.ShoppingCaptureMode;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import com.htc.camera2.ui.IVideoRecordingButton;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.camera2.zoe.ZoeCaptureMode;
import com.htc.guide.PreferenceUtil;

import java.lang.ref.WeakReference;

public final class CaptureBar extends ICaptureBar implements
        IVideoRecordingButton {
    // ======== Instance Variables ========
    private AutoHDRAnimationHandle m_AutoHDRAnimationHandle;

    private ProgressBar m_ProgressBar;

    // For animation
    private ImageView mFakePreviewFlipAnimationView;
    private RelativeLayout mFakePreviewFlipAnimationViewBound;
    private View mCameraSwitchBufferBlackFullView;
    private Drawable mFakePreviewDrawable;

    private AnimationDrawable mSwitchPhotoToVideoAnimation;
    private AnimationDrawable mSwitchVideoToPhotoAnimation;

    private ImageView m_CameraSwitchButton;
    private ImageView mPhotoVideoSwitchAnimationView;
    /**
     * The flag is volatile so a change made on one thread is seen by the thread running
     * stopAllAnimation.
     */
    private volatile boolean m_IsShowingPreviewFlipAnimation = false;

    private ICaptureModeManager m_CaptureModeManager;

    /**
     * These are static so the static UIHandler can reach them without a CaptureBar reference.
     */
    private static ImageView m_LocalGuideButton;
    private static AnimationDrawable animationDrawable = null;

    private AnimatorSet m_FlipAnimatorSet;
    /**
     * These animators are static, so they are shared by every CaptureBar. The two AnimatorSets are
     * per instance.
     */
    private static ObjectAnimator m_FlipRotationAnimator;
    private static ObjectAnimator m_FlipScaleXAnimator;
    private static ObjectAnimator m_FlipScaleYAnimator;

    private AnimatorSet m_FlipFadeOutAnimatorSet;
    private static ObjectAnimator m_FlipFadeOutAnimator;
    private static ObjectAnimator m_FlipBoundFadeOutAnimator;

    private boolean setupPreviewFlipAnimation(View animationView) {
        // Check argument
        if (animationView == null)
            return false;

        // Check state
        if (mFakePreviewFlipAnimationView != null && m_FlipRotationAnimator != null
                && m_FlipScaleXAnimator != null && m_FlipScaleYAnimator != null
                && m_FlipAnimatorSet != null)
            return true;

        LOG.V(TAG, "setupPreviewFlipAnimation()");
        // Setup preview flip animation drawable
        mFakePreviewFlipAnimationView.setImageDrawable(mFakePreviewDrawable);
        // In portrait the flip turns about the Y axis, otherwise about the X axis.
        if (getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            m_FlipRotationAnimator = ObjectAnimator.ofFloat(animationView, "rotationY", 0, 180);
        } else {
            m_FlipRotationAnimator = ObjectAnimator.ofFloat(animationView, "rotationX", 0, 180);
        }
        // The scale dips to 70% at the halfway fraction and comes back to full size by the end of
        // the 350 ms run.
        m_FlipScaleXAnimator = ObjectAnimator.ofFloat(animationView, "scaleX", 1, 0.7F, 1);
        m_FlipScaleYAnimator = ObjectAnimator.ofFloat(animationView, "scaleY", 1, 0.7F, 1);

        m_FlipAnimatorSet = new AnimatorSet();
        m_FlipAnimatorSet.playTogether(m_FlipRotationAnimator, m_FlipScaleXAnimator,
                m_FlipScaleYAnimator);
        m_FlipAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        m_FlipAnimatorSet.setDuration(350);
        m_FlipAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationStart(final Animator animation) {
            }
        });

        // Init fade out animation
        Animator.AnimatorListener flipAnimatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(final Animator animation) {
                mFakePreviewFlipAnimationView.setVisibility(View.INVISIBLE);
                mFakePreviewFlipAnimationViewBound.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                mFakePreviewFlipAnimationView.setVisibility(View.INVISIBLE);
                mFakePreviewFlipAnimationViewBound.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationStart(final Animator animation) {
            }
        };

        // The fade stops at 0.3 alpha, not 0. The listener then hides both views, and
        // resetPreviewFlipAnimation must restore alpha 1.0 before they are shown again.
        m_FlipFadeOutAnimator = ObjectAnimator.ofFloat(animationView, "alpha", 1.0F, 0.3F);
        m_FlipBoundFadeOutAnimator = ObjectAnimator.ofFloat(mFakePreviewFlipAnimationViewBound,
                "alpha", 1.0F, 0.3F);

        m_FlipFadeOutAnimatorSet = new AnimatorSet();
        m_FlipFadeOutAnimatorSet.playTogether(m_FlipFadeOutAnimator, m_FlipBoundFadeOutAnimator);
        m_FlipFadeOutAnimatorSet.setDuration(300);
        m_FlipFadeOutAnimatorSet.setInterpolator(new DecelerateInterpolator());
        m_FlipFadeOutAnimatorSet.addListener(flipAnimatorListener);
        return true;
    }

    /**
     * Call before reshowing the fake preview, since the fade-out leaves both views at 0.3 alpha.
     */
    private void resetPreviewFlipAnimation() {
        mFakePreviewFlipAnimationView.setAlpha(1.0f); // reset alpha after shown flip animation
        mFakePreviewFlipAnimationViewBound.setAlpha(1.0f);
    }

    private void stopAllAnimation(){
        if( mSwitchPhotoToVideoAnimation != null ){
            mSwitchPhotoToVideoAnimation.stop();
        }

        if( mSwitchVideoToPhotoAnimation != null ){
            mSwitchVideoToPhotoAnimation.stop();
        }

        // The flip set is not stopped here. The fade-out is started instead, and clearing the flag
        // means it runs once per shown flip. This needs m_FlipFadeOutAnimatorSet to exist whenever
        // the flag is true.
        if( m_IsShowingPreviewFlipAnimation ){
            m_FlipFadeOutAnimatorSet.start();
            m_IsShowingPreviewFlipAnimation = false;
        }

        mPhotoVideoSwitchAnimationView.setVisibility(View.INVISIBLE);
        mCameraSwitchBufferBlackFullView.setVisibility(View.INVISIBLE);

    }

    /**
     * Returns false, after logging an error, when there is no manager. Otherwise true only for the
     * MainCamera and FrontCamera capture modes.
     */
    private boolean isCameraCaptureMode() {
        if (m_CaptureModeManager == null)
            LOG.E(TAG, "isMainCameraCaptureMode() -- m_CaptureModeManager is null");

        if (m_CaptureModeManager != null
                && (m_CaptureModeManager.captureMode.getValue() instanceof MainCameraCaptureMode
                        || m_CaptureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean switchMainFrontCamera() {
        boolean isSwitchOK = false;
        LOG.W(TAG,"switchMainFrontCamera() - start");
        if (m_CameraSwitchButton.getVisibility() != View.VISIBLE
                || !m_CameraSwitchButton.isEnabled()) {
            LOG.W(TAG,"switchMainFrontCamera() - end");
            return isSwitchOK;
        }

        if (m_CaptureModeManager != null) {
            // This runs before setCaptureMode so the last preview frame is saved while
            // getCameraType() still reports the camera being left.
            getCameraActivity().saveLastPreviewFrameWhileCameraTypeChangingEvent.raise(this,
                    new OneValueEventArgs<>(getCameraType()));



            CaptureMode captureMode = m_CaptureModeManager != null ? m_CaptureModeManager.captureMode.getValue() : null;
            if (Util.isMainCameraMode(captureMode)) { // Main to Front
                if (getCameraMode() == CameraMode.Photo) {
                    m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
                } else {
                    m_CaptureModeManager.setCaptureMode(FrontCameraVideoCaptureMode.class);
                }
            } else if (Util.isFrontCameraMode(captureMode)) { // Front to Main
                // In service mode, a switch back from the front camera goes to
                // MainPhotoCaptureMode or MainVideoCaptureMode instead of the MainCamera modes.
                // Photo or video is kept either way.
                if( !getCameraActivity().isServiceMode() ){
                    if (getCameraMode() == CameraMode.Photo) {
                        m_CaptureModeManager.setCaptureMode(MainCameraCaptureMode.class);
                    } else {
                        m_CaptureModeManager.setCaptureMode(MainCameraVideoCaptureMode.class);
                    }
                }else{
                    if (getCameraMode() == CameraMode.Photo) {
                        m_CaptureModeManager.setCaptureMode(MainPhotoCaptureMode.class);
                    }else {
                        m_CaptureModeManager.setCaptureMode(MainVideoCaptureMode.class);
                    }
                }

            } else if (captureMode instanceof ShoppingCaptureMode
                    || captureMode instanceof ZoeCaptureMode
                    || captureMode instanceof RawPhotoCaptureMode) {
                m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
            } else if (captureMode instanceof SlowmotionVideoCaptureMode
                    || captureMode instanceof HyperlapseVideoCaptureMode) {
                m_CaptureModeManager.setCaptureMode(FrontCameraVideoCaptureMode.class);
            } else if ( captureMode instanceof PanoramaCaptureMode ) {
                m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
            } else if ( captureMode instanceof SelfiePanoramaCaptureMode ) {
                m_CaptureModeManager.setCaptureMode(MainCameraCaptureMode.class);
            } else if( captureMode instanceof MainPhotoCaptureMode){
                m_CaptureModeManager.setCaptureMode(FrontCameraCaptureMode.class);
            } else if( captureMode instanceof MainVideoCaptureMode){
                m_CaptureModeManager.setCaptureMode(FrontCameraVideoCaptureMode.class);
            }

            // Rotate camera switch button
            float currentRotate = m_CameraSwitchButton.getRotation();
            m_CameraSwitchButton.setRotation(currentRotate+180);
            currentRotate = m_CameraSwitchButton.getRotation();
            rotateView(m_CameraSwitchButton, currentRotate, currentRotate - 180, 400);

            isSwitchOK = true;
        } else {
            LOG.E(TAG, "CaptureModeManager is null!");
        }
        return isSwitchOK;

    }

    /**
     * Static, holding the activity only through a WeakReference, so queued messages do not keep it
     * alive. It reaches the guide button and its animation through static fields, and drops a
     * message when the button is null or the activity is gone.
     */
    static class UIHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        UIHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivityReference.get();
            if (m_LocalGuideButton == null) {
                LOG.E("CaptureBar", "handleMessage() - m_LocalGuideButton is null");
            } else {
                if (activity != null) {
                    switch (msg.what) {
                        // Only the success message stops the animation and clears the shared
                        // helper. Error and cancel just restore the recognize icon and keep the
                        // helper.
                        case 100001:
                            m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize_result);
                            if (animationDrawable != null) {
                                animationDrawable.stop();
                            } else {
                                LOG.W("CaptureBar", "UIHandler - animationDrawable == null");
                            }
                            helper = null;
                            break;
                        case 100002:
                            m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize);
                            break;
                        case 100003:
                            m_LocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize);
                            break;
                    }
                }
            }
        }
    }

    /**
     * One helper shared across instances. It is set to null when a success message is handled.
     */
    static ServiceHelper helper = null;

    /**
     * Binds to the companion service and registers a landmark callback when connected. Binder
     * callbacks do not arrive on the main thread, so every icon change is posted through
     * uiHandler.
     */
    private class ServiceHelper {
        UIHandler uiHandler = new UIHandler(getCameraActivity());
        private IonLandmarkCallbackListener.Stub mLandmarkCallback = new IonLandmarkCallbackListener.Stub() {
            @Override
            public void onError(int nTaskId, int nErrorCode, Bundle extra) throws RemoteException {
                LOG.V(TAG, "onError: mCallBack.onError");
                Message message = new Message();
                message.what = 100002;
                uiHandler.sendMessage(message);
            }

            @Override
            public void onSuccess(int nTaskId, LandmarkObj obj, Bundle extra)
                    throws RemoteException {
                LOG.V(TAG, "onSuccess: mCallBack.onSuccess");
                Message message = new Message();
                message.what = 100001;
                uiHandler.sendMessage(message);

                // After saving the result, the callback is unregistered under the same id string
                // used at registration, and the service is unbound. Error and cancel leave both in
                // place.
                PreferenceUtil.saveLastPic(getCameraActivity(), obj.getThumbnailUri(), obj.getLandmarkUri());

                if (mCompanionAPI != null) {
                    mCompanionAPI.unregisterLandmarkCallbackListener(String.valueOf(20170520));
                }
                if (connection != null) {
                    getCameraActivity().unbindService(connection);
                }
                LOG.V(TAG, "onSuccess: mCallBack.onSuccess end");
            }

            @Override
            public void onCancelled(int nTaskId, Bundle extra) throws RemoteException {
                LOG.V(TAG, "onCancelled: mCallBack.onCancelled");
                Message message = new Message();
                message.what = 100003;
                uiHandler.sendMessage(message);

            }
        };
        private IhTCSenseCompanionAPIs mCompanionAPI = null;
        private ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LOG.V(TAG, "onServiceConnected ");
                mCompanionAPI = IhTCSenseCompanionAPIs.Stub.asInterface(service);

                if (mCompanionAPI != null) {
                    try {
                        // A RemoteException is only printed, so no callback is registered and
                        // nothing resets the guide icon.
                        mCompanionAPI.registerLandmarkCallbackListener(String.valueOf(20170520),
                                mLandmarkCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LOG.V(TAG, "onServiceDisconnected ");
            }
        };

        /**
         * Targets an explicit component. BIND_AUTO_CREATE creates the service if it is not already
         * running.
         */
        public void bindService() {
            Intent i = new Intent();
            i.setComponent(new ComponentName("com.htc.aiclient",
                    "com.htc.aiclient.service.hTCSenseCompanionService"));

            if (connection != null) {
                getCameraActivity().bindService(i, connection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // ====== AutoHDR animation handle ===============
    public class AutoHDRAnimationHandle extends CloseableHandle {

        public boolean m_highlight = false;

        public AutoHDRAnimationHandle() {
            super("AutoHDRAnimation");
        }

        private ObjectAnimator m_Animation;
        private StopWatch m_CaptureTimer;

        /**
         * Only true starts anything. false just stores the flag and leaves any running progress
         * animation alone.
         */
        public void setHighlight(boolean isHighlight) {
            m_highlight = isHighlight;
            if (m_highlight) {

                LOG.V(CaptureBar.this.TAG, "m_highlight:" + m_highlight);

                m_CaptureTimer = new StopWatch();
                m_ProgressBar.setProgressDrawable(CaptureBar.this.getDrawable(R.drawable.circular_autohdr));
                m_ProgressBar.setVisibility(View.VISIBLE);
                // Linear progress from 0 to 500 over 5000 ms is 100 units per second, so 250 at
                // 2.5 s.
                m_Animation = ObjectAnimator.ofInt(m_ProgressBar, "progress", 0, 500);
                m_Animation.setDuration(5000);
                m_Animation.setInterpolator(new LinearInterpolator());
                m_Animation.start();
                getCameraActivity().setAutoHDRCompleted(false);
                m_CaptureTimer.restart();
                CaptureBar.this.sendMessage(CaptureBar.this, 10005, 5000, 0, null);
            }
        }

        /**
         * Returns true while elapsed time is under maxMillis and Auto HDR is not completed.
         * Otherwise it stops the timer, ends the animation at its final value, hides the bar and
         * returns false. It needs setHighlight(true) to have run, and must not be called after
         * onClose, because that sets the timer to null.
         */
        private boolean updateAutoHDRProgress(int maxMillis) {

            final boolean IsContinueProgress;
            final long millis = m_CaptureTimer.getElapsedMilliSeconds();
            LOG.V(CaptureBar.this.TAG, "updateAutoHDRProgress - elapsedMillis:" + millis + " maxMillis:" + maxMillis
                    + " getCameraActivity().isAutoHDRCompleted():"
                    + getCameraActivity().isAutoHDRCompleted());
            if (millis < maxMillis && !getCameraActivity().isAutoHDRCompleted()) {
                IsContinueProgress = true;
            } else {
                m_CaptureTimer.stop();
                m_Animation.end();
                m_ProgressBar.setVisibility(View.GONE);
                IsContinueProgress = false;
                LOG.V(CaptureBar.this.TAG, "updateAutoHDRProgress - false");
            }
            return IsContinueProgress;
        }

        /**
         * Clearing the outer field lets a new handle be created. The progress animation and bar
         * visibility are not touched here.
         */
        @Override
        protected void onClose(final int flags) {
            m_highlight = false;
            m_CaptureTimer = null;
            m_AutoHDRAnimationHandle = null;
        }
    }

    /**
     * The text and highlight state can be changed after creation. The flags are fixed.
     */
    private static final class RecordingTimerHandle extends Handle {

        public final int flags;

        public CharSequence text;
        /**
         * True for highlight, otherwise normal.
         */
        public boolean isHighlighted;

        public RecordingTimerHandle(final CharSequence text, final int flags) {
            super("RecordingTimer");
            this.text = text;
            this.flags = flags;
        }
    }

    /**
     * Draws the capture button as a pie-shaped progress fill over a half-transparent base.
     */
    public static final class CaptureIconZoeDrawable extends Drawable {
        float m_StartAngle = 0;
        float m_SweepAngle = 0;
        
        private final Drawable m_BaseDrawable;
        private final Context m_Context;
        private final int m_ProgressColor;
        public int percentage;
        
        public CaptureIconZoeDrawable(final Context context) {
            super();
            final Resources res = context.getResources();
            m_Context = context;
            m_BaseDrawable = res.getDrawable(R.drawable.camera_btn_base_stroke);
            m_ProgressColor = ColorMultiplyRenderer.getOverlayColor(context);
        }
    
        /*
         * Draws the base drawable at half alpha, then clips the canvas to a pie
         * slice that grows with percentage (96 maps to a full circle) and renders
         * the base drawable again in the progress color inside that slice.
         */
        @Override
        public void draw(final Canvas canvas) {
            // Map percentage to a sweep angle in degrees
            m_SweepAngle = ((float) -percentage) / 96f * 360;

            // Check if the angle is reached max.
            if (m_SweepAngle > 360) m_SweepAngle = 360;

            // Retrieve the bounds from the drawable. (Rect)
            final Rect iconBbounds = this.getBounds();

            // Update the base drawable to referred bounds.
            m_BaseDrawable.setBounds(iconBbounds);

            // Reduces the alpha to 50%, making the transparency to better express color effect.
            m_BaseDrawable.setAlpha(128);

            // Draws the base drawable to current canvas.
            m_BaseDrawable.draw(canvas);

            // Back the alpha to 100%.
            m_BaseDrawable.setAlpha(255);

            // Referred from the current bounds, find the largest radius for placing the clipping path.
            final float radius = (iconBbounds.right - iconBbounds.left) / 2;

            // Creates a clipping path and sets its settings.
            final Path path = new Path();
            // Moves the starting point to the center of bounds.
            path.moveTo(iconBbounds.centerX(), iconBbounds.centerY());
            // Line to centerX + radius * cos(StartAngle), centerY + radius * sin(StartAngle)
            path.lineTo((float)(iconBbounds.centerX() + radius * Math.cos(m_StartAngle * Math.PI / 180)), (float)(iconBbounds.centerY() + radius * Math.sin(m_StartAngle * Math.PI / 180)));
            // Line to centerX + radius * cos(SweepAngle), centerY + radius * sin(SweepAngle)
            path.lineTo((float)(iconBbounds.centerX() + radius * Math.cos(m_SweepAngle * Math.PI / 180)), (float)(iconBbounds.centerY() + radius * Math.sin(m_SweepAngle * Math.PI / 180)));
            // Closes the path back to the starting point.
            path.close();

            // Create a new region within the drawable.
            final RectF rectF = new RectF();
            // A square of side 2 × radius around the center. The radius comes from the width only,
            // so bounds (0,0,100,80) give radius 50 and (0,-10,100,90).
            rectF.set(iconBbounds.centerX() - radius, iconBbounds.centerY() - radius, iconBbounds.centerX() + radius, iconBbounds.centerY() + radius);
            // Add the arc between StartAngle and SweepAngle to the path
            path.addArc(rectF, m_StartAngle, m_SweepAngle - m_StartAngle);

            // Apply the path clipping to the canvas.
            canvas.clipPath(path);

            // Render the base drawable in the progress color inside the clipped region
            ColorMultiplyRenderer.render(m_Context, canvas, rectF, new Runnable() {
                @Override
                public void run() {
                    // The base alpha was set back to 255 before this, so the fill inside the clip
                    // is drawn fully opaque.
                    m_BaseDrawable.draw(canvas);
                }
            }, m_ProgressColor);
        }
    
        @Override
        public int getIntrinsicHeight() {
            return m_BaseDrawable.getIntrinsicHeight();
        }
    
        @Override
        public int getIntrinsicWidth() {
            return m_BaseDrawable.getIntrinsicWidth();
        }
    
        /**
         * The opacity is reported as UNKNOWN rather than claiming the drawable is opaque or
         * transparent.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    
        /**
         * Outside alpha and color filters are ignored. draw sets the base drawable's alpha itself,
         * 128 and then 255.
         */
        @Override
        public void setAlpha(final int alpha) {
        }
    
        @Override
        public void setColorFilter(final ColorFilter cf) {
        }
    }
    
    // ======== Internal Classes ========

    private static class CaptureBarVisibilityHandle extends Handle {

        private final boolean visible;
        public final int flags;

        public CaptureBarVisibilityHandle(final boolean visible, final int flags) {
            super("CaptureBarVisibility");
            this.visible = visible;
            this.flags = flags;
        }
    }

    private static class CaptureButtonVisibilityHandle extends Handle {

        private final boolean visible;
        public final int flags;

        public CaptureButtonVisibilityHandle(final boolean visible, final int flags) {
            super("CaptureBarVisibility");
            this.visible = visible;
            this.flags = flags;
        }
    }

    private static class CaptureButtonIconHandle extends Handle {
        public final CaptureButton button;

        private final Drawable icon;
        public final int flags;

        public CaptureButtonIconHandle(final CaptureButton button, final Drawable icon,
                final int flags) {
            super("CaptureButtonIcon");
            this.button = button;
            this.icon = icon;
            this.flags = flags;
        }
    }

    private static final class IndicatorHandle extends Handle {

        public final Drawable icon;

        public final int flags;

        public IndicatorHandle(final Drawable icon, final int flags) {
            super("Indicator");
            this.icon = icon;
            this.flags = flags;
        }
    }
}
