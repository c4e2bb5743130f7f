/*
 * Shows a rear-camera preview, captures one JPEG on request, saves it under DCIM, registers it
 * with MediaStore and hands its URI to a companion service for landmark identification. onResume
 * starts a background thread, opens the camera and picks preview and picture sizes; startPreview
 * only proceeds once the device, the sized surface and the parameters are all ready, so whichever
 * arrives last starts it. FLAG_IDENTIFY_BUTTON switches the main button between capture and
 * cancel, and the service's result callbacks post codes 10005 or 10006 to UIHandler, which resets
 * shared static views. A connectivity receiver posts codes 10001 to 10004 to grey out or restore
 * the button. Tap focus, pinch zoom and rotation animations each rebuild or adjust the repeating
 * preview request.
 */
package com.htc.guide;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.app.AlertDialog;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.aiclient.LandmarkObj;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.lib1.upm.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Serves as click listener for the back and thumbnail buttons, receives zoom values from
 * BasicCameraZoomLayout, receives identification results from the companion service helper, and
 * receives network and location changes from IsSettingReceiver.
 */
public class BasicCameraPage extends Page implements View.OnClickListener,
        BasicCameraZoomLayout.ZoomChangeListener, IClientRequestCallBack, IsSettingReceiver.SendMessageListener {
    private static final String TAG = "BasicCameraPage";


    /**
     * Taken from the recognizing image view's drawable when a capture starts, and stopped on
     * cancel, result, error and when a settings dialog opens; it stays null until the first
     * capture starts, which is why every user checks for null first.
     */
    private static AnimationDrawable animationDrawable;

    /**
     * These views are static so the static UIHandler and updateLocalGuideBackground can reach them
     * without a page instance; each onCreateView call reassigns them to the newly inflated layout.
     */
    private static LinearLayout mLocalGuideBg;
    private static FrameLayout mBtnBaseStroke;

    private static ImageView mRecognizingImageView;
    private static TextView mRecognizingText;
    private static FrameLayout mLocalGuideArea;
    private static ImageView mBackPhotoButton;

    private static AlertDialog mErrorDialog = null;

    private static TextView mHintText;
    private static TextView mBottomText;


    private static ImageView mLocalGuideButton;
    private static LinearLayout mLocalGuideButtonBg;


    /**
     * 0 means idle and 1 means an identification is in progress; changeButtonCallback toggles it,
     * UIHandler's success and error cases put it back to 0, and PictureSaveTask reads it before
     * sending its request.
     */
    private static int FLAG_IDENTIFY_BUTTON = 0;

   /**
    * Receives a state code: 2 when a capture starts, 1 on cancel, service error or service
    * cancellation, and 0 on a successful identification.
    */
   static public interface UpdateButtonListener
    {
        void update(int state);
    }
    /**
     * Static, set through setUpdateButtonListener; every caller checks it for null, so the page
     * works with no listener attached.
     */
    private static UpdateButtonListener mUBListener = null;
    private static ImageView mThumButton;
    /**
     * Maps each display rotation constant to a base angle, filled in the static block and combined
     * with the sensor orientation in getOrientation.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds the layout's views to the static fields, wires the buttons, checks network and
        // location, and places the back button; the main button always starts in capture mode.
        LOG.V(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.main_basic_camera_page, container,
                false);

        mLocalGuideBg = (LinearLayout) rootView.findViewById(R.id.local_guide_background);
        mLocalGuideButtonBg = (LinearLayout) rootView.findViewById(R.id.local_guide_button_background);
        mBtnBaseStroke = (FrameLayout) rootView.findViewById(R.id.btn_base_stroke);
        mHintText = (TextView) rootView.findViewById(R.id.hint_text);
        mBottomText = (TextView) rootView.findViewById(R.id.bottom_text);

        mRecognizingImageView = (ImageView) rootView.findViewById(R.id.recognizing_imageview);
        mRecognizingText = (TextView) rootView.findViewById(R.id.recognizing_text);
        mLocalGuideArea = (FrameLayout) rootView.findViewById(R.id.local_guide_area);

        mLocalGuideButton = (ImageView) rootView.findViewById(R.id.local_guide_button);

        // Read from the hosting activity's intent under the key "identifying", defaulting to 0;
        // onPause resets it to 0.
        FLAG_IDENTIFYING_INT = getActivity().getIntent().getIntExtra(FLAG_IDENTIFYING,0);
        mLocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize_l);

        mBackPhotoButton = (ImageView) rootView.findViewById(R.id.back_photo_button);
        mThumButton = (ImageView) rootView.findViewById(R.id.thumb_button);

        mBackPhotoButton.setOnClickListener(this);
        mThumButton.setOnClickListener(this);
        // Runs after the views are bound because it greys out the main button and its stroke when
        // a setting is off.
        initIsAvailable();
        mLocalGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeButtonCallback();
            }
        });
        // A fixed numeric caller id; the same string is passed to registerLandmark and to
        // requestLandmarkIdentify, which ties requests to this page's callback registration.
        mCallerId = String.valueOf(20170520);
        FLAG_IDENTIFY_BUTTON = 0;
        // -2: initial rotation, views are not rotated.
        resetProperty(-2, getRotation());
        configBackPhotoButton();
        return rootView;
    }

    /**
     * Network is checked first, so with both network and location off only the network dialog
     * opens here; the receiver's later callbacks cover the other setting. Either failure disables
     * the main button and sets it and its stroke to 40% alpha. When both are available nothing is
     * changed.
     */
    private void initIsAvailable()
    {
        if (!IsSettingAvailable.isNetworkAvailable(getActivity())) {
            netSettingDialog(getActivity());
            disableButton(mLocalGuideButton,false);
            setOpacity(mLocalGuideButton, 0.4f);
            setOpacity(mBtnBaseStroke,0.4f);
        } else if (!IsSettingAvailable.isGPSAvailable(getActivity())) {
            locationSettingDialog(getActivity());
            disableButton(mLocalGuideButton,false);
            setOpacity(mLocalGuideButton, 0.4f);
            setOpacity(mBtnBaseStroke,0.4f);
        }
    }
    /**
     * Shared by the main button's click and onKeyDown. The statistic is counted on every press,
     * including a cancel.
     */
    private void changeButtonCallback()
    {
        LOG.W(TAG, "changeButtonCallback() - FLAG_IDENTIFY_BUTTON == " + FLAG_IDENTIFY_BUTTON);
        StatisticTool.getInstance(getActivity()).onRecognizing();
        switch (FLAG_IDENTIFY_BUTTON) {
            // Starts a capture, marks identification in progress, and disables the thumbnail and
            // back buttons until a result, an error or a cancel enables them again.
            case 0:
                takePicture();
                FLAG_IDENTIFY_BUTTON = 1;
                disableButton(mThumButton,false);
                disableButton(mBackPhotoButton,false);
                if(mUBListener != null )
                mUBListener.update(2);
                break;
            // Cancels: restores the preview and the idle UI, and cancels the request with the last
            // stored id. If the save task has not yet sent a request, it sends none once it finds
            // the flag back at 0.
            case 1:
                failureToCapture();
                updateLocalGuideBackground();
                mLocalGuideArea.setVisibility(View.VISIBLE);
                mHelper.cancelLandmarkIdentify(mIdentifyRequestId);
                FLAG_IDENTIFY_BUTTON = 0;
                disableButton(mThumButton,true);
                disableButton(mBackPhotoButton,true);

                if (null != animationDrawable) {
                    animationDrawable.stop();
                } else {
                    LOG.E(TAG, "changeButtonCallback() - animationDrawable is null");
                }
                mLocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize_l);
                mLocalGuideButton.clearAnimation();
                mLocalGuideButtonBg.setBackgroundResource(R.drawable.camera_btn_base_l);

                if(mUBListener != null )
                mUBListener.update(1);
                break;
        }
    }
    /**
     * The boolean sets both clickable and enabled: false disables the view, true enables it again.
     */
    private static void disableButton(View view,boolean enable)
    {
        view.setClickable(enable);
        view.setEnabled(enable);
    }
    private static void setOpacity(View view,float opacity)
    {
        view.setAlpha(opacity);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LOG.V(TAG, "onViewCreated");
        mSurfaceView = (SurfaceView) view.findViewById(R.id.camera_surface_view);
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(mSurfaceHolderCallback);
        mAnimationOverlay = (CaptureAnimationOverlay) view.findViewById(R.id.capture_animation_overlay);
        mFocusOverlay = (FocusOverlay) view.findViewById(R.id.basic_camera_focus_overlay);
        mZoomLayout = (BasicCameraZoomLayout) view.findViewById(R.id.basic_camera_zoom_layout);
        mZoomLayout.setZoomChangeListener(this);
        // The zoom layout starts hidden and takePicture hides it again.
        mZoomLayout.setVisibility(View.INVISIBLE);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        mDisplaySize = new Point();
        display.getSize(mDisplaySize);
        mFocusOverlay.setDisplaySize(mDisplaySize);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LOG.V(TAG, "onActivityCreated()");
        mGestureDetector = new GestureDetector(getActivity(), getOnGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(getActivity(), getOnScaleGestureListener());
        createFolder();
        mHelper = HtcCompanionServiceHelper.getInstance(getActivity(),this);
        // With no stored thumbnail URI the thumbnail button is disabled, since its click needs a
        // stored landmark URI to show anything.
        if (null == PreferenceUtil.getLastThumbnailUri(getActivity())) {
            LOG.W(TAG,"onActivityCreated() - getLastThumbnailUri is null");
            disableButton(mThumButton,false);
        } else {
            mThumButton.setImageURI(Uri.parse(PreferenceUtil.getLastThumbnailUri(getActivity())));
        }
        // The handler is created here on the UI thread, so every message posted to it from service
        // or receiver callbacks is handled on that thread.
        uiHandler = new UIHandler(getActivity());
        // A first successful bind checks service availability 200 ms later; a failed bind starts
        // mRetryBindServiceRunnable, which retries every 50 ms for up to five seconds measured
        // from mStartBindTime.
        if (mHelper.bindService()) {
            LOG.W(TAG, "bind success");
            uiHandler.postDelayed(mSetButtonVisibleRunnable, 200);
        } else {
            mStartBindTime = System.currentTimeMillis();
            uiHandler.postDelayed(mRetryBindServiceRunnable, mDelayMillis);
        }
    }

    /**
     * Creates one listener lazily and reuses it; a single tap forwards the raw touch coordinates
     * to singleTapUp.
     */
    private GestureDetector.OnGestureListener getOnGestureListener() {
        if (mSimpleOnGestureListener == null) {
            mSimpleOnGestureListener = new GestureDetector
                    .SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    singleTapUp(e.getX(),e.getY());
                    return super.onSingleTapUp(e);
                }
            };
        }
        return mSimpleOnGestureListener;
    }

    /**
     * Creates one listener lazily; zoom follows the change in finger span since the pinch began,
     * using mBaseSpan and mBaseZoom captured in onTouchEvent.
     */
    private ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener() {
        if (mOnScaleGestureListener == null) {
            mOnScaleGestureListener = new ScaleGestureDetector
                    .OnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (mZoomLayout != null) {
                        // Example: with mMaxZoom 4 on a 1080-pixel-wide display, mScaleRatio is
                        // 3/1080, so spreading the fingers 540 px from a base zoom of 1 asks for 1
                        // + 540·3/1080 = 2.5.
                        float difference = detector.getCurrentSpan() - mBaseSpan;
                        mZoomLayout.onScale(mBaseZoom + mScaleRatio * difference);
                    }
                    return false;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // A pinch can only begin while the preview is running; returning false makes
                    // the detector drop the gesture, so onScale is not called for it.
                    boolean shouldScale = (mState == STATE_PREVIEW_STARTED);

                    if (shouldScale && mZoomLayout != null) {
                        mZoomLayout.onScaleBegin();
                    }
                    return shouldScale;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    if (mZoomLayout != null) {
                        mZoomLayout.onScaleEnd();
                    }
                }
            };
        }

        return mOnScaleGestureListener;
    }

    private void createFolder() {
        // Builds DCIM/Guide and puts a .nomedia file in it, the marker that tells media scanners
        // to skip the folder's contents. mFolder is assigned even when mkdirs fails, and
        // getBasicInfo builds picture paths from it.
        File rootDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (rootDir == null) {
            LOG.E(TAG, "Can't get root directory.");
        } else {
            String rootPath = rootDir.getAbsolutePath();
            String folderPath = rootPath + "/" + FOLDER;
            mFolder = new File(folderPath);

            if (!mFolder.exists() && !mFolder.mkdirs()) {
                LOG.E(TAG, "Create folder " + folderPath + " failed");
            } else {
                // FLOW: Create .no_media file.
                File noMediaFile = new File(mFolder, NO_MEDIA);

                if (!noMediaFile.exists()) {
                    boolean created = false;

                    try {
                        created = noMediaFile.createNewFile();
                    } catch (IOException e) {
                        LOG.E(TAG, "", e);
                    }

                    if (!created) {
                        LOG.E(TAG, "Fail to create no_media file");
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Order matters: the background thread must exist before openCamera passes its handler,
        // and prepareBeforePreview needs mCameraId, which openCamera sets synchronously before the
        // device itself arrives through the callback.
        super.onResume();
        LOG.V(TAG, "onResume");
        startBackgroundThread();
        openCamera();
        prepareBeforePreview();
        // Registered on every resume and unregistered in onPause, so the registrations stay
        // paired.
        initReceiver();
        mLocalGuideBg.setVisibility(View.VISIBLE);
        mLocalGuideArea.setVisibility(View.VISIBLE);
    }

    private void initReceiver(){
        // Reuses one receiver across resumes and listens for connectivity, location provider and
        // location mode broadcasts; each change comes back through updateIdentifyPage.
        LOG.W(TAG,"initReceiver()");
        if (null == mNetReceiver) {
            mNetReceiver = new IsSettingReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.location.PROVIDERS_CHANGED");
        intentFilter.addAction("android.location.MODE_CHANGED");
        getActivity().registerReceiver(mNetReceiver, intentFilter);
        mNetReceiver.setSendMessageListener(this);
    }

    private void startBackgroundThread() {
        // A new thread is started on each resume and stopped in onPause; camera callbacks, capture
        // results, image availability and the AF reset runnable all run on it.
        mBackgroundThread = new HandlerThread("BasicCameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    @SuppressWarnings("MissingPermission")
    private void openCamera() {
        Activity activity = getActivity();

        if (activity == null) {
            LOG.E(TAG, "openCamera() - null activity.");
            return;
        }

        // FLOW: Start to open.
        setState(STATE_CAMERA_OPENING);

        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // FLOW: No permission.
            LOG.E(TAG, "openCamera() - no camera permission.");
        } else {
            CameraManager service = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

            if (service == null) {
                LOG.E(TAG, "openCamera() - Can't get camera manager.");
            } else {
                try {
                    mCameraId = null;

                    String[] cameras = service.getCameraIdList();

                    // The loop does not stop at a match, so with several back-facing cameras the
                    // last one listed is used; a null characteristics entry stops the search.
                    for (String id : cameras) {
                        CameraCharacteristics characteristics = service.getCameraCharacteristics(id);

                        if (characteristics == null) {
                            LOG.E(TAG, "openCamera() - null characteristics.");
                            break;
                        }

                        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                        if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                            // FLOW: Found rear camera.
                            mCameraId = id;
                        }
                    }

                    if (mCameraId == null) {
                        LOG.E(TAG, "openCamera() - not rear camera found.");
                    } else {
                        // FLOW: Camera found.
                        boolean lockAcquired;
                        // FLOW: Open the camera.
                        try {
                            // The permit is held from here until one of the state callbacks
                            // (onOpened, onDisconnected, onError) or a failed open call releases
                            // it, so closeCamera, which takes the same permit, waits for an open
                            // in flight. If the permit is not free within CAMERA_OPEN_TIMEOUT
                            // (2500 ms), the activity finishes.
                            lockAcquired = mCameraOpenCloseLock.tryAcquire(CAMERA_OPEN_TIMEOUT, TimeUnit.MILLISECONDS);

                            if (!lockAcquired) {
                                // FLOW: Fail to acquire lock.
                                LOG.E(TAG, "openCamera() - Time out waiting to lock camera opening.");
                            } else {
                                // FLOW: Lock acquired.
                                try {
                                    // Opening is asynchronous; mCameraStateCallback receives the
                                    // result on the background thread and releases the permit
                                    // there.
                                    service.openCamera(mCameraId, mCameraStateCallback, mBackgroundHandler);
                                } catch (CameraAccessException e) {
                                    // No state callback will follow a failed call, so the permit
                                    // is released here before rethrowing to the outer handler,
                                    // which logs and finishes the activity.
                                    mCameraOpenCloseLock.release();
                                    throw e;
                                }

                                // FLOW: Camera open successful.
                                return;
                            }
                        } catch (InterruptedException e) {
                            LOG.E(TAG, "openCamera() - InterruptedException", e);
                        }
                    }
                } catch (CameraAccessException e) {
                    LOG.E(TAG, "openCamera() - CameraAccessException", e);
                }
            }
        }
        // FLOW: Handle open error.
        activity.finish();
    }

    /**
     * Each of these two methods records one readiness condition and then tries startPreview, which
     * does nothing until the device, the surface and the parameters are all ready.
     */
    private void onCameraOpened() {
        setState(STATE_CAMERA_OPENED);
        startPreview();
    }

    private void onParamsPrepared() {
        mParamsPrepared = true;
        startPreview();
    }

    private void prepareBeforePreview() {
        // FLOW: Select preview size and picture size.
        Activity activity = getActivity();

        if (activity != null) {
            try {
                CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

                if (cameraManager == null || mCameraId == null) {
                    LOG.E(TAG, "prepareBeforeStartPreview() - no camera.");
                } else {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(mCameraId);

                    if (characteristics == null) {
                        LOG.E(TAG, "prepareBeforeStartPreview() - null CameraCharacteristics.");
                    } else {
                        StreamConfigurationMap streamConfigurationMap =
                                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                        if (streamConfigurationMap == null) {
                            LOG.E(TAG, "prepareBeforeStartPreview() - null StreamConfigurationMap.");
                        } else {
                            // FLOW: Select preview size.
                            Size[] supportedSizes = streamConfigurationMap.getOutputSizes(SurfaceHolder.class);
                            // Capped at MAX_PREVIEW_SIZE pixels of area; a null result means no
                            // size could be chosen, and the page closes.
                            mPreviewSize = getOptimalSize(
                                    mDisplaySize, supportedSizes, MAX_PREVIEW_SIZE);

                            if (mPreviewSize == null) {
                                LOG.E(TAG, "prepareBeforeStartPreview() - no preview size matched.");
                                activity.finish();
                                return;
                            }

                            LOG.V(TAG, "prepareBeforeStartPreview() - preview size is " + mPreviewSize);

                            // If the surface already has the preview size, surfaceChanged may not
                            // fire again, so readiness is set here; otherwise the fixed size is
                            // set on the UI thread and the matching surfaceChanged sets
                            // mSurfaceReady later.
                            if (!mSurfaceReady && mSurfaceView != null) {
                                if (mPreviewSize.getWidth() != mSurfaceView.getWidth() ||
                                        mPreviewSize.getHeight() != mSurfaceView.getHeight()) {
                                    mSurfaceView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LOG.V(TAG, "Set fixed size " + mPreviewSize);
                                            mSurfaceView.getHolder().setFixedSize(
                                                    mPreviewSize.getWidth(), mPreviewSize.getHeight());
                                        }
                                    });
                                } else {
                                    mSurfaceReady = true;
                                }
                            }

                            // FLOW: Select picture size.
                            supportedSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);
                            // Uses the same aspect-ratio rule with its own area cap, so the still
                            // picture and the preview share the display's proportions.
                            mPictureSize = getOptimalSize(mDisplaySize, supportedSizes, MAX_PICTURE_SIZE);

                            if (mPictureSize == null) {
                                LOG.E(TAG, "prepareBeforeStartPreview() - no picture size matched.");
                                activity.finish();
                                return;
                            }

                            LOG.V(TAG, "prepareBeforeStartPreview() - picture size is " + mPictureSize);

                            // FLOW: Prepare properties
                            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                            mMaxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                            // FLOW: Set zoom level
                            if (mZoomLayout != null) {
                                mZoomLayout.setMaxZoom(mMaxZoom);
                            }

                            if (mDisplaySize != null && mDisplaySize.x != 0) {
                                // Chosen so a pinch spanning the full display width moves zoom
                                // from 1 to the maximum; example: maximum 8 on a 1440-pixel-wide
                                // display gives 7/1440 zoom per pixel. Without a display width a
                                // width of 1080 is assumed.
                                mScaleRatio = (mMaxZoom - 1) / mDisplaySize.x;
                            } else {
                                mScaleRatio = (mMaxZoom - 1) / 1080f;
                            }

                            // FLOW: Prepare crop region.
                            mActiveArraySize =
                                    characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                            // FLOW: Setup image reader.
                            mImageReader = ImageReader.newInstance(mPictureSize.getWidth(),
                                    mPictureSize.getHeight(), ImageFormat.JPEG, 1);
                            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
                            // FLOW: Prepare finish.
                            onParamsPrepared();
                            return;
                        }
                    }
                }
            } catch (CameraAccessException e) {
                LOG.E(TAG, "prepareBeforeStartPreview() - CameraAccessException", e);
            }

            // FLOW: Handle unknown errors.
            activity.finish();
        } else {
            LOG.E(TAG, "prepareBeforeStartPreview() - null activity.");
        }
    }

    /**
     * Returns the first listed size whose width/height ratio is within tolerance of the display's
     * long-to-short ratio, skipping sizes above limitArea (a non-positive limit disables the cap).
     * The tolerance starts at 0.01 and widens by 0.1 after each full pass. Example: a 2160×1080
     * display has ratio 2.0; a 1920×1080 size has ratio 1.778, off by 0.222, so it fails at 0.01,
     * 0.11 and 0.21 and is accepted at 0.31. Returns null for a zero display dimension or an empty
     * list.
     */
    private Size getOptimalSize(Point displaySize, Size[] supportedSizes, long limitArea) {
        if (displaySize.x == 0 || displaySize.y == 0 || supportedSizes == null ||
                supportedSizes.length == 0) {
            return null;
        }

        Size optimalSize = null;
        float displayRatio;

        // Camera sizes are compared as width over height, so the display ratio is always long side
        // over short side whatever the current orientation.
        if (displaySize.x > displaySize.y) {
            displayRatio = (float) displaySize.x * 1f / (float) displaySize.y;
        } else {
            displayRatio = (float) displaySize.y * 1f / (float) displaySize.x;
        }

        float aspect_tolerance = 0.01f;
        float ratio;

        while (optimalSize == null) {
            for (Size size : supportedSizes) {
                if (limitArea > 0 && size.getWidth() * size.getHeight() > limitArea) {
                    continue;
                }

                ratio = (float) size.getWidth() * 1f / (float) size.getHeight() * 1f;

                LOG.I(TAG, "size " + size + " diff is " + Math.abs(ratio - displayRatio));
                if (Math.abs(ratio - displayRatio) < aspect_tolerance) {
                    optimalSize = size;
                    break;
                }
            }

            aspect_tolerance = aspect_tolerance + 0.1f;
        }

        return optimalSize;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        LOG.W(TAG, "onClick() - id == " + id);
        switch (id) {
            case R.id.back_photo_button:
                StatisticTool.getInstance(getActivity()).onReturnToCamera(true);
                getActivity().onBackPressed();
                break;
            case R.id.thumb_button:
                if (PreferenceUtil.getLastLandmarkUri(getActivity()) != null) {
                    if (mHelper != null) {
                        mHelper.showLandmark(PreferenceUtil.getLastLandmarkUri(getActivity()));
                    } else {
                        LOG.E(TAG, "mHelper is null");
                    }
                } else      {
                    LOG.W(TAG,"onClick() - getLastLandmarkUri == null");
                }
                break;
        }
    }

    private void registerLandmark() {
        // Called only from bindServiceResult after a successful bind, so results can be delivered
        // once the service is connected.
        Log.d(TAG, "registerLandmark() - mCallerId = "+mCallerId);
        if(mHelper != null){
            mHelper.registerLandmarkCallbackListener(mCallerId,this);
        }
    }

    @Override
    public void bindServiceResult(boolean b) {
        Log.d(TAG, "bindServiceResult() - b =" + b);
        if (b) {
            registerLandmark();
        }
    }

    @Override
    public void onSuccess(int requestId, LandmarkObj landmarkObj, Bundle result) throws RemoteException {
        Log.d(TAG, "onSuccess");
        PreferenceUtil.saveLastPic(getActivity(), landmarkObj.getThumbnailUri(), landmarkObj.getLandmarkUri()); // save last thumbnail
        Message msg = new Message();
        msg.what = 10005;
        msg.obj = landmarkObj;
        uiHandler.sendMessage(msg);
        if (null != mHelper) {
            mHelper.showLandmark(landmarkObj.getLandmarkUri());
        }

        Log.d(TAG, "onSuccess end");
    }

    @Override
    public void onError(int requestId, int errCode, Bundle result) throws RemoteException {
        failureToCapture();
        Message msg = new Message();
        msg.what = 10006;
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onCancelled(int requestId, Bundle result) throws RemoteException {
        if (mUBListener != null)
            mUBListener.update(1);
        failureToCapture();
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
    /**
     * Inserts one row into MediaStore's external files table from the picture info; returns null
     * for null info, and the insert's own result is returned unchanged.
     */
    private Uri insertImage(GuidePictureInfo info) {
        if (info == null) {
            return null;
        }

        Uri url;
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues values = getValuesFromInfo(info);

        Uri baseUri = MediaStore.Files.getContentUri("external");
        url = cr.insert(baseUri, values);
        LOG.V(TAG, "insertImage - url is " + url);
        return url;
    }

    private ContentValues getValuesFromInfo(GuidePictureInfo info) {
        // Latitude and longitude go in only when non-zero, so a picture taken without a location
        // gets no coordinate columns; a coordinate of exactly 0 is treated the same way. The
        // capacity of 12 covers the ten fixed columns plus the two optional ones.
        if (info == null) {
            return null;
        }

        // FLOW: Set values.
        ContentValues values = new ContentValues(12);

        values.put(MediaStore.Images.ImageColumns.TITLE, info.getTitle());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, info.getDisplayName());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, info.getDateTaken());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, info.getMimeType());
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, info.getDateAdded());
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, info.getOrientation());
        values.put(MediaStore.Images.ImageColumns.DATA, info.getData());
        values.put(MediaStore.Images.ImageColumns.SIZE, info.getSize());
        values.put(MediaStore.Images.ImageColumns.WIDTH, info.getWidth());
        values.put(MediaStore.Images.ImageColumns.HEIGHT, info.getHeight());

        if (info.getLatitude() != 0) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, info.getLatitude());
        }

        if (info.getLongitude() != 0) {
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, info.getLongitude());
        }

        return values;
    }

    private void notifyNewMedia(final Uri uri) {
    }

    private CameraDevice mCameraDevice;
    private String mCameraId;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    /**
     * One permit shared by openCamera and closeCamera so a close waits for an open still in
     * progress.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    private CameraCaptureSession mCaptureSession;

    private Point mDisplaySize;

    private Rect mActiveArraySize;
    private Size mPreviewSize;
    private Size mPictureSize;

    private final long CAMERA_OPEN_TIMEOUT = 2500;
    /**
     * Upper limits on width times height in pixels for the sizes chosen by getOptimalSize.
     */
    private final long MAX_PREVIEW_SIZE = 2073600;
    private final long MAX_PICTURE_SIZE = 2073600;

    /**
     * Each path releases the permit taken in openCamera. An open success stores the device and
     * tries to start the preview; a disconnect closes the device and keeps the activity; an error
     * also finishes the activity.
     */
    private final CameraDevice.StateCallback mCameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            LOG.V(TAG, "Camera opened.");
            mCameraOpenCloseLock.release();
            mCameraDevice = camera;
            onCameraOpened();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            LOG.V(TAG, "Camera disconnected.");
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            LOG.V(TAG, "Camera error: " + error);
            mCameraOpenCloseLock.release();
            camera.close();
            mCameraDevice = null;
            Activity activity = getActivity();
            if (null != activity) {
                activity.finish();
            }
        }
    };

    /**
     * mSurfaceCreated follows the surface's lifetime; mSurfaceReady becomes true only once the
     * surface has exactly the chosen preview size.
     */
    private boolean mSurfaceCreated = false;
    private boolean mSurfaceReady = false;

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceCreated = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LOG.V(TAG, "surfaceChanged: width " + width + " height " + height);

            // A surfaceChanged with any other size, such as the one before setFixedSize takes
            // effect, is ignored.
            if (mPreviewSize == null || mPreviewSize.getWidth() != width || mPreviewSize.getHeight() != height) {
                // FLOW: Wrong surface.
                return;
            }

            mSurfaceReady = true;

            if (mState != STATE_PREVIEW_STARTED) {
                startPreview();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Both flags are cleared so no preview is restarted until the surface is recreated and
            // sized again.
            mSurfaceReady = false;
            mSurfaceCreated = false;
        }
    };

    private Rect mCropRegion;
    private ImageReader mImageReader;

    /**
     * A single empty rectangle with don't-care weight, stored as the AF and AE regions whenever no
     * tap region is active: at session setup, on camera close and when continuous AF resumes.
     */
    private static final MeteringRectangle[] ZERO_WEIGHT_3A_REGION = new MeteringRectangle[]{
            new MeteringRectangle(0, 0, 0, 0, MeteringRectangle.METERING_WEIGHT_DONT_CARE)
    };
    private float mZoomValue;

    private MeteringRectangle[] mAFRegions;
    private MeteringRectangle[] mAERegions;

    /**
     * Called from onCameraOpened, onParamsPrepared and surfaceChanged; the first check returns
     * until all four conditions hold, so only the last of those calls creates the session.
     */
    private void startPreview() {
        if (mCameraDevice == null || !mSurfaceCreated || !mSurfaceReady || !mParamsPrepared) {
            LOG.V(TAG, "startPreview() - not ready yet.");
            return;
        }

        // FLOW: Check state.
        if (mState == STATE_PREVIEW_STARTING || mState == STATE_PREVIEW_STARTED) {
            LOG.V(TAG, "startPreview() - already start preview " + mState);
            return;
        }

        setState(STATE_PREVIEW_STARTING);

        // FLOW: Create capture session.
        try {
            if (mCaptureSession != null) {
                LOG.V(TAG, "startPreview() - Capture session is not null.");
                mCaptureSession.abortCaptures();
                mCaptureSession = null;
            }

            Surface surface = mSurfaceView.getHolder().getSurface();
            LOG.W(TAG, "startPreview() - createCaptureSession");
            // Both the preview surface and the ImageReader surface are included so takePicture can
            // target the reader without reconfiguring. With a null handler the session callbacks
            // run on the looper of the thread that called startPreview.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            if (mCameraDevice == null) {
                                LOG.V(TAG, "startPreview() - Camera is closed.");
                                return;
                            } else {
                                // Every new session starts at zoom 1 with no tap regions; mState
                                // becomes PREVIEW_STARTED only when the first preview frame
                                // completes in mCaptureCallback.
                                mCaptureSession = session;
                                // FLOW: Reset crop region for preview.
                                mZoomValue = 1f;
                                mCropRegion = BasicCameraHelper.cropRegionForZoom(mActiveArraySize, mZoomValue);
                                mAFRegions = ZERO_WEIGHT_3A_REGION;
                                mAERegions = ZERO_WEIGHT_3A_REGION;

                                if (!repeatingPreview()) {
                                    LOG.E(TAG, "startPreview() - Fail to start preview.");
                                }
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            LOG.E(TAG, "startPreview() - onConfigureFailed.");
                        }
                    }, null);
        } catch (CameraAccessException e) {
            LOG.E(TAG, "startPreview() - CameraAccessException", e);
        }
    }

    /**
     * Shared by the repeating preview and the tap-focus request so both carry the current zoom
     * crop, regions and AF mode; the trigger is idle here and the tap-focus request overrides it
     * afterwards.
     */
    private void addBaselineCaptureKeysToRequest(CaptureRequest.Builder requestBuilder) {
        requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, mAFRegions);
        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, mAERegions);
        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mCropRegion);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mControlAFMode);
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
    }

    /**
     * Rebuilds the whole preview request from the current fields, so changes to zoom, regions or
     * AF mode take effect simply by calling it again. Returns false when not ready or on a camera
     * access error.
     */
    private boolean repeatingPreview() {
        if (mCameraDevice == null || !mSurfaceCreated || !mSurfaceReady || !mParamsPrepared) {
            LOG.V(TAG, "repeatingPreview() - not ready yet.");
            return false;
        }
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mSurfaceView.getHolder().getSurface());
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            addBaselineCaptureKeysToRequest(builder);
            mCaptureSession.setRepeatingRequest(builder.build(), mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException ex) {
            LOG.E(TAG, "Could not access camera setting up preview.", ex);
            return false;
        }

        return true;
    }

    /**
     * Continuous picture AF by default; sendAutoFocusTriggerCaptureRequest switches it to AUTO and
     * mReturnToContinuousAFRunnable switches it back.
     */
    private int mControlAFMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    /**
     * Set after a tap-focus request so the next AF state is dispatched even if it equals the last
     * one seen.
     */
    private boolean mTriggerFocus = false;
    private long mLastFocusCheckedFrame = 0;
    private int mFocusState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private CaptureAnimationOverlay mAnimationOverlay;

    /**
     * Shared by the repeating preview and the tap-focus capture; partial and total results both
     * feed the AF state tracking.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            checkAutoFocusResult(partialResult, false);
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // FLOW: Set to preview state after camera opened.
            if (mState == STATE_PREVIEW_STARTING) {
                setState(STATE_PREVIEW_STARTED);
            }

            checkAutoFocusResult(result, true);
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            LOG.E(TAG, "onCaptureFailed" + failure);
            super.onCaptureFailed(session, request, failure);
        }
    };

    /**
     * Partial results often lack an AF state, so only a complete result without one is logged. The
     * frame check uses <= so a frame's partial result and its total result are both examined.
     */
    private void checkAutoFocusResult(CaptureResult result, boolean complete) {
        if (result == null) {
            LOG.E(TAG, "checkAutoFocusResult - Null result.");
        } else if (result.get(CaptureResult.CONTROL_AF_STATE) == null) {
            if (complete) {
                LOG.E(TAG, "checkAutoFocusResult - Can't get af state.");
            }
        } else if (mLastFocusCheckedFrame <= result.getFrameNumber()) {
            // Results of older frames are ignored.
            mLastFocusCheckedFrame = result.getFrameNumber();
            int state = result.get(CaptureResult.CONTROL_AF_STATE);

            // Dispatches only on a change, or once after a tap-focus trigger.
            if (state != mFocusState || mTriggerFocus) { // state has changed.
                mTriggerFocus = false;
                onFocusStateChanged(state);
            }
        }
    }

    /**
     * A scan start shows the focus overlay's started state and notifies the shutter listener;
     * either locked state, focused or not, completes the overlay; any other state is only
     * recorded.
     */
    private void onFocusStateChanged(int state) {
        switch (state) {
            case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                onFocusStarted();
                break;
            case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
            case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                onFocusCompleted();
                break;
            default:
                break;
        }

        LOG.V(TAG, "onFocusStateChanged - Previous state " + mFocusState + " , new state " + state);
        mFocusState = state;
    }

    private void onFocusStarted() {
        if (mFocusOverlay != null) {
            mFocusOverlay.onFocusStarted();
        }

        if (mListener != null) {
            mListener.onFocus();
        }
    }

    private void onFocusCompleted() {
        if (mFocusOverlay != null) {
            mFocusOverlay.onFocusCompleted();
        }
    }

    @Override
    public void onPause() {
        LOG.W(TAG, "onPause()");
        mParamsPrepared = false;
        if (mFocusOverlay != null) {
            mFocusOverlay.hide();
        }

        closeCamera();
        stopBackgroundThread();
        getActivity().unregisterReceiver(mNetReceiver);
        FLAG_IDENTIFYING_INT = 0;
        super.onPause();
    }

    @Override
    public void onStop() {
        LOG.W(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LOG.W(TAG, "onDestroyView()");
        if(null != mCallerId){
        }
        if (null != mHelper) {
            mHelper.unbindService();
        }
        Log.d(TAG,"mHelper.unbindService()");
        if(mInfoList != null){
            mInfoList.clear();
            mInfoList = null;
        }
        super.onDestroyView();
    }

    /**
     * Acquiring the permit waits for an open still in progress, then the session, device and
     * reader are closed in that order. The finally block releases the permit and resets
     * camera-related state even when interrupted, after which the RuntimeException propagates.
     */
    private void closeCamera() {
        try {
            mCameraOpenCloseLock.acquire();
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (null != mImageReader) {
                mImageReader.close();
                mImageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
            onCameraClosed();
        }
    }

    /**
     * quitSafely lets messages already due run before the looper stops, and join waits for the
     * thread to end; on interruption the fields keep their values.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            LOG.E(TAG, "stopBackgroundThread", e);
        }
    }

    /**
     * Resets zoom, crop region, tap regions, AF tracking and the frame counter so the next session
     * starts clean, and cancels a pending return to continuous AF. mState is left as it is;
     * openCamera sets it again on the next resume.
     */
    private void onCameraClosed() {
        mCaptureSession = null;
        mLastFocusCheckedFrame = 0;
        mZoomValue = 1f;
        mCropRegion = BasicCameraHelper.cropRegionForZoom(mActiveArraySize, mZoomValue);
        mAFRegions = ZERO_WEIGHT_3A_REGION;
        mAERegions = ZERO_WEIGHT_3A_REGION;
        mFocusState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        mBackgroundHandler.removeCallbacks(mReturnToContinuousAFRunnable);
    }

    static {
        // Base angles for display rotations; getOrientation adds the sensor orientation and 270 to
        // them.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private int mSensorOrientation;
    /**
     * Pairs each image with the oldest queued info added by takePicture; when the queue is empty
     * the info is null and the save task only closes the image.
     */
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            GuidePictureInfo info = mInfoList.isEmpty() ? null : mInfoList.remove(0);
            new PictureSaveTask(image, info).execute();
        }
    };

    /**
     * Runs only while the preview is running. It builds the picture info, queues it, stops the
     * repeating preview and issues one still capture to the ImageReader; the saved file then
     * reaches the service through PictureSaveTask.
     */
    private void takePicture() {
        LOG.W(TAG, "takePicture() " + mState);
        if (mState == STATE_PREVIEW_STARTED) {
            if (mZoomLayout != null) {
                mZoomLayout.setVisibility(View.INVISIBLE);
            }

            try {
                Activity activity = getActivity();

                if (activity == null || mCameraDevice == null) {
                    return;
                }

                // FLOW: Create picture info.
                final GuidePictureInfo info = getBasicInfo();

                // The still request targets only the reader, uses continuous-picture AF and copies
                // the current crop region so the picture keeps the preview's zoom.
                CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureBuilder.addTarget(mImageReader.getSurface());
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                if (mCropRegion != null) {
                    captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, mCropRegion);
                }

                // Example with ROTATION_0 and a 90° sensor: (90 + 90 + 270) % 360 = 90, written to
                // the JPEG and also stored in the info for MediaStore.
                int degree = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                int orientation = getOrientation(degree);
                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientation);
                info.setOrientation(orientation);
                LOG.W(TAG, "takePicture() - orientation " + orientation);

                Location location = getLocation();

                // A location is available only when the host activity is LocalGuide and returns
                // one; it is written into the JPEG and into the info's latitude and longitude.
                if (location != null) {
                    captureBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, location);
                    info.setLatitude(location.getLatitude());
                    info.setLongitude(location.getLongitude());
                }

                // Queued before the capture is issued so onImageAvailable finds the info when the
                // image arrives.
                mInfoList.add(info);

                // capture is given a null handler, so these callbacks run on the looper of the
                // thread that called takePicture; onCaptureStarted switches the views to the
                // recognizing state and starts the animation.
                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                        super.onCaptureStarted(session, request, timestamp, frameNumber);
                        LOG.W(TAG, "takePicture() - onCaptureStarted.");
                        // FLOW: Notify shutter.
                        if (mListener != null) {
                            mListener.onShutter();
                        }
                        // FLOW: Play flash animation.
                        if (mAnimationOverlay != null) {
                            mAnimationOverlay.playFlashAnimation();
                        }

                        // Dismiss the focus overlay while taking picture.
                        if (mFocusOverlay != null) {
                            mFocusOverlay.hide();
                        }
                        mHintText.setVisibility(View.INVISIBLE);
                        mLocalGuideButton.setImageResource(R.drawable.icon_btn_cancel_dark);
                        mBottomText.setText(R.string.txt_identifying_cancel);

                        mRecognizingImageView.setImageResource(R.drawable.camera_local_guide_button_s);
                        mRecognizingText.setVisibility(View.VISIBLE);

                        mLocalGuideArea.setVisibility(View.GONE);
                        mRecognizingImageView.setVisibility(View.VISIBLE);
                        animationDrawable = (AnimationDrawable) mRecognizingImageView.getDrawable();
                        animationDrawable.start();
                        mLocalGuideButtonBg.setBackgroundResource(R.drawable.camera_btn_local_guide_base_l);
                    }

                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                        LOG.W(TAG, "takePicture() - onCaptureCompleted.");
                        // Returns to CAMERA_OPENED rather than preview, since the repeating
                        // preview was stopped for the capture.
                        if (mState == STATE_CAPTURING) {
                            setState(STATE_CAMERA_OPENED);
                        }
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        LOG.E(TAG, "takePicture() - onCaptureFailed" + failure);
                        failureToCapture();
                    }
                };

                // The repeating request is stopped so the still capture runs alone;
                // failureToCapture is what restarts it on cancel, service error or cancellation,
                // capture failure or a failed save.
                mCaptureSession.stopRepeating();
                mCaptureSession.capture(captureBuilder.build(), captureCallback, null);
                setState(STATE_CAPTURING);
            } catch (CameraAccessException e) {
                LOG.E(TAG, "takePicture()", e);
            }
        }
    }

    /**
     * Moves CAPTURING or CAMERA_OPENED back to PREVIEW_STARTING so the next completed preview
     * frame sets PREVIEW_STARTED again, then restarts the repeating request; any other state is
     * left and only the request is reissued.
     */
    private void failureToCapture() {
        if (mState == STATE_CAPTURING || mState == STATE_CAMERA_OPENED) {
            setState(STATE_PREVIEW_STARTING);
        }

        repeatingPreview();
    }

    /**
     * doInBackground writes the JPEG file and inserts it into MediaStore; onPostExecute runs on
     * the UI thread and sends the identification request. The image is closed on every path where
     * it is non-null.
     */
    private class PictureSaveTask extends AsyncTask<Void, Void, Uri> {
        private final Image mImage;
        private final GuidePictureInfo mInfo;

        public PictureSaveTask(Image image, GuidePictureInfo info) {
            mImage = image;
            mInfo = info;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            Uri url = null;

            if (mImage == null) {
                LOG.E(TAG, "PictureSaveTask - null image");
            } else if (mInfo == null) {
                LOG.E(TAG, "PictureSaveTask - null info");
                mImage.close();
            } else {
                // The path comes from getBasicInfo, inside the DCIM/Guide folder.
                File file = saveImageToFile(mInfo.getData());

                if (file != null) {
                    // Size and date added are filled in only after the write, since they describe
                    // the finished file.
                    mInfo.setSize(file.length());
                    mInfo.setDateAdded(System.currentTimeMillis());
                    url = BasicCameraPage.this.insertImage(mInfo);
                    mInfo.setUri(url);

                    StatisticTool.getInstance(getActivity()).onPictureTaken(mInfo);
                }
            }

            return url;
        }

        @Override
        protected void onPostExecute(Uri url) {
            if (url != null) {
                BasicCameraPage.this.notifyNewMedia(url);
                // A cancel pressed while the file was being saved sets the flag back to 0, so no
                // request is sent for this picture.
                if (FLAG_IDENTIFY_BUTTON == 0) {
                    LOG.W(TAG, "PictureSaveTask - identification cancelled");
                    return;
                }
                //Identify landmark.
                mIdentifyRequestId = mHelper.requestLandmarkIdentify(mCallerId, url.toString());
                LOG.W(TAG,"requestLandmarkIdentifyResult i="+mIdentifyRequestId);
            } else {
                LOG.W(TAG, "PictureSaveTask - Null uri");
                failureToCapture();
            }
        }

        /**
         * A JPEG image has a single plane whose buffer holds the encoded bytes; they are copied
         * out before writing. Returns null on an I/O error; the image is closed in the finally
         * block either way.
         */
        private File saveImageToFile(String filePath) {
            // Save the image to file.
            ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);

            FileOutputStream output = null;
            File file = new File(filePath);

            try {
                // createNewFile returns false if the file already exists, and FileOutputStream
                // then truncates it, so an existing file at the path is overwritten.
                file.createNewFile();
                if(!file.exists()){
                    file.createNewFile();
                }
                output = new FileOutputStream(file);
                output.write(bytes);
            } catch (IOException e) {
                LOG.E(TAG, "", e);
                return null;
            } finally {
                mImage.close();

                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        LOG.E(TAG, "", e);
                    }
                }
            }

            LOG.W(TAG, "saveImageToFile " + file.getAbsolutePath());
            return file;
        }
    }

    private static final String FOLDER = "Guide";
    private static final String NO_MEDIA = ".nomedia";
    private static final String JPEG_POSTFIX = ".jpg";
    private static final String MIME_TYPE = "image/jpeg";
    private File mFolder;

    /**
     * Names the picture from its capture time, for example GUIDE_yyyyMMdd_HHmmss.jpg inside
     * mFolder, with width and height taken from mPictureSize. Names resolve only to the second, so
     * two captures in the same second share one path.
     */
    private GuidePictureInfo getBasicInfo() {
        final long dateTaken = System.currentTimeMillis();
        String title = generateTitle(dateTaken);
        String displayName = title + JPEG_POSTFIX;
        File file = new File(mFolder, displayName);
        String data = file.getAbsolutePath();
        String mimeType = MIME_TYPE;
        int width = mPictureSize.getWidth();
        int height = mPictureSize.getHeight();
        return new GuidePictureInfo(data, displayName, title, mimeType, width, height, (int) dateTaken);
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device language; the quoted GUIDE is copied
     * literally.
     */
    private String generateTitle(long dateTaken) {
        Date date = new Date(dateTaken);
        SimpleDateFormat dateFormat = new SimpleDateFormat("'GUIDE'_yyyyMMdd_HHmmss", Locale.US);
        return dateFormat.format(date);
    }

    /**
     * Returns null unless the hosting activity is a LocalGuide.
     */
    private Location getLocation() {
        Activity activity = getActivity();
        return activity != null && activity instanceof LocalGuide ? ((LocalGuide) activity).getLocation() : null;
    }

    /**
     * Example with ROTATION_90 and a 90° sensor: (0 + 90 + 270) % 360 = 0.
     */
    private int getOrientation(int rotation) {
        return (ORIENTATIONS.get(rotation) + mSensorOrientation + 270) % 360;
    }

    /**
     * A plain assignment with no locking; it is called from both UI-thread code and background
     * camera callbacks.
     */
    private void setState(int state) {
        mState = state;
    }

    /*
     *
     * Rotation Methods.
     *
     */
    @Override
    protected void onRotationChange(int previousRotation, int currentRotation) {
        // Rotation values are the display's 0 to 3 quarter turns; the zoom layout rotates its own
        // children.
        resetProperty(previousRotation, currentRotation);

        if (mZoomLayout != null) {
            mZoomLayout.onRotationChange(previousRotation, currentRotation);
        }
    }

    /**
     * Rotation -1 is ignored and values outside 0 to 3 are only logged; for 0 to 3 the three
     * buttons animate from previousRotation·90 to rotation·90 degrees.
     */
    private void resetProperty(int previousRotation, int rotation) {
        synchronized (this) {
            switch (rotation) {
                case -1:
                    LOG.V(TAG, "resetProperty - unknown rotation, do nothing.");
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                    // FLOW: Rotate views.
                    if (previousRotation != -2) {
                        setRotateAnimation(mBackPhotoButton, previousRotation * 90, rotation * 90);
                        setRotateAnimation(mThumButton, previousRotation * 90, rotation * 90);
                        setRotateAnimation(mLocalGuideButton, previousRotation * 90, rotation * 90);
                    }
                    break;
                default:
                    LOG.V(TAG, "resetProperty - no rotation matched: " + rotation);
            }
        }
    }

    /**
     * Takes the shorter way round: from 0 to 270 the difference 270 exceeds 180 and the target is
     * larger, so it becomes -90 and the view turns 90°. Both angles are negated so the views turn
     * against the device rotation; fill-after keeps the final angle after the 400 ms animation.
     */
    private void setRotateAnimation(View view, float fromDegrees, float toDegrees) {
        if (Math.abs(toDegrees - fromDegrees) > 180f) {
            if (toDegrees > fromDegrees) {
                toDegrees -= 360f;
            } else {
                fromDegrees -= 360f;
            }
        }

        RotateAnimation a= new RotateAnimation(-fromDegrees, -toDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        a.setFillAfter(true);
        a.setDuration(400);
        view.startAnimation(a);
    }

    /*
     *
     * Preview Control Methods.
     *
     */
    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event) {

        // The mask 80 keeps flag bits 16 and 64; a masked value of 0 or 16 triggers the main
        // button, while any value with bit 64 set is only logged.
        final int keyMaskForEdgeSensor = 80;
        LOG.V(TAG, "Simple mode - Short Squeeze: " + ((event.getFlags() & keyMaskForEdgeSensor) == 0));
        LOG.V(TAG, "Advanced mode - Short Squeeze: " + ((event.getFlags() & keyMaskForEdgeSensor) == 16));
        LOG.V(TAG, "Advanced mode - Long Squeeze: " + ((event.getFlags() & keyMaskForEdgeSensor) == keyMaskForEdgeSensor));
        LOG.V(TAG, "onKeyDown - mIsAvailableService " + mIsAvailableService);
        // Works only once the service has been reported available; every key is reported as
        // handled, whether or not it triggered.
        if (mIsAvailableService && (((event.getFlags() & keyMaskForEdgeSensor) == 0) ||
                ((event.getFlags() & keyMaskForEdgeSensor) == 16))) {
            changeButtonCallback();
        }
        return true;
    }

    /**
     * Created on the first show and reused until updateIdentifyPage dismisses it and clears the
     * field when the network returns.
     */
    private AlertDialog mnetDialog = null;
    public void setUpdateButtonListener(UpdateButtonListener uBListener)
    {
        this.mUBListener = uBListener;
    }
    /**
     * Stops any recognizing animation and resets the button icon, then shows a non-cancelable
     * dialog whose neutral button closes it and whose negative button opens Wi-Fi settings. A
     * builder is made on every call but only used when no dialog is stored.
     */
    public void netSettingDialog(Context context) {
        LOG.W(TAG,"netSettingDialog()");
        if(null == context){
            LOG.E(TAG,"netSettingDialog() -- context is null");
            return;
        }
        if (animationDrawable != null) {
            animationDrawable.stop();
            mLocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize_l);
        } else {
            LOG.E(TAG, "netSettingDialog() - animationDrawable == null");
        }

        mLocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize_l);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(false);
        builder.setTitle(R.string.title_net_setting_dialog);
        builder.setMessage(R.string.message_net_setting_dialog);

        builder.setNeutralButton(R.string.txt_net_setting_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(R.string.txt_net_setting_dialog_setting,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent setting = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(setting);
                    }
                });
        if (null == mnetDialog) {
            mnetDialog = builder.create();
        }
        mnetDialog.show();
    }


    /**
     * Static so UIHandler can show it from code 10006 with the activity it holds.
     */
    public static void onErrorDialog(Context context) {
        LOG.W(TAG,"onErrorDialog()");
        if(null == context){
            LOG.E(TAG,"onErrorDialog() -- context is null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(false);
        builder.setTitle(R.string.title_error_dialog);
        builder.setMessage(R.string.message_error_dialog);

        builder.setNegativeButton(R.string.txt_location_setting_dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Static; rebuilt on each call with the context passed in.
        mErrorDialog = builder.create();
        if (null != context) {
            mErrorDialog.show();
        } else {
            LOG.E(TAG, "onErrorDialog() - context is null");
        }
    }

    /**
     * Filled from the intent in onCreateView and reset to 0 in onPause.
     */
    private int FLAG_IDENTIFYING_INT = 0;
    private AlertDialog mlocationDialog = null;
    private String FLAG_IDENTIFYING = "identifying";


    /**
     * Same pattern as netSettingDialog, with a custom view inflated from the activity and a button
     * that opens the location source settings.
     */
    public void locationSettingDialog(Context context) {
        LOG.W(TAG,"locationSettingDialog()");
        if(null == context){
            LOG.E(TAG,"locationSettingDialog() -- context is null");
            return;
        }
        if (animationDrawable != null) {
            animationDrawable.stop();
            mLocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize_l);
        } else {
            LOG.E(TAG, "locationSettingDialog() - animationDrawable == null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.specific_location_dialog_view, null);
        builder.setTitle(R.string.title_location_setting_dialog);
        builder.setView(layout);
        builder.setNeutralButton(R.string.txt_net_setting_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(R.string.txt_location_setting_dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent setting = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(setting);
                    }
                });
        if (null == mlocationDialog) {
            mlocationDialog = builder.create();
        }
        mlocationDialog.show();
    }

    @Override
    public void updateIdentifyPage(boolean isNet, boolean isLocation) {
        LOG.W(TAG,"updateIdentifyPage()");
        if (isNet) {
            if (null != mnetDialog){
                mnetDialog.dismiss();
                Message msg =new Message();
                msg.what = 10003;
                uiHandler.sendMessage(msg);
                mnetDialog = null;
            } else{
                LOG.E(TAG,"updateIdentifyPage() - mnetDialog == null");
            }
        } else {
            Message msg =new Message();
            msg.what = 10001;
            uiHandler.sendMessage(msg);
            netSettingDialog(getActivity());
        }

        if (isLocation) {
            if (null != mlocationDialog) {
                mlocationDialog.dismiss();
                mlocationDialog = null;

                Message msg =new Message();
                msg.what = 10004;
                uiHandler.sendMessage(msg);
            } else{
                LOG.E(TAG,"updateIdentifyPage() - mlocationDialog == null");
            }
        } else {
            Message msg =new Message();
            msg.what = 10002;
            uiHandler.sendMessage(msg);
            locationSettingDialog(getActivity());
        }
    }

    /**
     * Static and holds the activity only weakly, so queued messages do not keep it alive; messages
     * are dropped once the activity is gone. It works on the static views directly.
     */
    static class UIHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        UIHandler(Activity activity) {

            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            LOG.W(TAG," handleMessage() - msg.what == " + msg.what);
            if (activity != null) {
                switch (msg.what) {
                    // Codes 10001 and 10002 show the missing setting and grey out the main button;
                    // 10003 and 10004 restore the feature hint and full opacity.
                    case 10001:
                        mHintText.setText(R.string.txt_not_network);

                        disableButton(mLocalGuideButton,false);
                        setOpacity(mLocalGuideButton, 0.4f);
                        setOpacity(mBtnBaseStroke,0.4f);
                        break;
                    case 10002:
                        mHintText.setText(R.string.txt_not_location);

                        disableButton(mLocalGuideButton,false);
                        setOpacity(mLocalGuideButton, 0.4f);
                        setOpacity(mBtnBaseStroke,0.4f);
                        break;
                    case 10003:
                    case 10004:
                        mHintText.setText(R.string.txt_local_guide_for_feature);

                        disableButton(mLocalGuideButton,true);
                        setOpacity(mLocalGuideButton, 1.0f);
                        setOpacity(mBtnBaseStroke,1.0f);
                        break;
                    // A successful identification: updates the thumbnail, leaves identifying mode,
                    // re-enables navigation, hides the local guide background and reports state 0.
                    case 10005:
                        LandmarkObj landmarkObj = (LandmarkObj) msg.obj;
                        mThumButton.setImageURI(Uri.parse(landmarkObj.getThumbnailUri()));
                        updateLocalGuideBackground();

                        FLAG_IDENTIFY_BUTTON = 0;

                        disableButton(mThumButton,true);
                        disableButton(mBackPhotoButton,true);

                        if (null != animationDrawable) {
                            animationDrawable.stop();
                        }
                        mLocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize_l);
                        mLocalGuideButtonBg.setBackgroundResource(R.drawable.camera_btn_base_l);

                        mLocalGuideBg.setVisibility(View.GONE);

                        if(mUBListener != null )
                            mUBListener.update(0);
                        break;
                    // A service error: restores the idle views and buttons, reports state 1 and
                    // shows the static error dialog.
                    case 10006:
                        updateLocalGuideBackground();
                        mLocalGuideArea.setVisibility(View.VISIBLE);
                        FLAG_IDENTIFY_BUTTON = 0;

                        if(mUBListener != null )
                            mUBListener.update(1);
                        if (null != animationDrawable) {
                            animationDrawable.stop();
                        }
                        mLocalGuideButton.setImageResource(R.drawable.camera_icon_local_guide_recognize_l);

                        disableButton(mThumButton,true);
                        disableButton(mBackPhotoButton,true);
                        mLocalGuideButtonBg.setBackgroundResource(R.drawable.camera_btn_base_l);

                        onErrorDialog(activity);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Restores the idle hint and bottom text and hides the recognizing views; called on cancel,
     * success and error.
     */
    private static void updateLocalGuideBackground() {
        mHintText.setVisibility(View.VISIBLE);
        mHintText.setText(R.string.txt_local_guide_for_feature);

        mRecognizingText.setVisibility(View.GONE);
        mRecognizingImageView.setVisibility(View.GONE);
        mBottomText.setText(R.string.title_identifying_page);
    }

    private UIHandler uiHandler;

    private HtcCompanionServiceHelper mHelper;

    /**
     * Values run in the order a session normally passes through; mState starts at 0,
     * STATE_UNKNOWN, before the first openCamera.
     */
    private final int STATE_UNKNOWN = 0;
    private final int STATE_CAMERA_OPENING = 1;
    private final int STATE_CAMERA_OPENED = 2;
    private final int STATE_PREVIEW_STARTING = 3;
    private final int STATE_PREVIEW_STARTED = 4;
    private final int STATE_CAPTURING = 5;

    private int mState;

    String mCallerId;
    private int mIdentifyRequestId = 0;

    private boolean mParamsPrepared = false;
    IsSettingReceiver mNetReceiver;

    /*
     * Focus and zoom issues.
     */
    private FocusOverlay mFocusOverlay;

    private ShutterListener mListener;

    public static interface ShutterListener {
        void onShutter();

        void onFocus();
    }

    public void setShutterListener(ShutterListener listener) {
        mListener = listener;
    }

    private final int SHOT_NUM = 1;

    /**
     * FIFO queue of infos waiting for their images: takePicture appends and onImageAvailable
     * removes from the front.
     */
    private ArrayList<GuidePictureInfo> mInfoList = new ArrayList<>();
    private long mStartBindTime;

    private final long FIVE_SECONDS = 5000;
    private final long mDelayMillis = 50;
    private boolean mIsAvailableService = false;

    /*
    Runnable -- when bind service successfully to buttons available for use.
     */
    private final Runnable mSetButtonVisibleRunnable = new Runnable() {
        @Override
        public void run() {
            if(mHelper != null) {
                // The availability result sets both the button background's visibility and
                // mIsAvailableService, which onKeyDown checks.
                Boolean isAvailable = mHelper.isServiceAvailable(1, new Bundle());
                if(isAvailable){
                    mLocalGuideButtonBg.setVisibility(View.VISIBLE);
                    mIsAvailableService = true;
                }else{
                    mLocalGuideButtonBg.setVisibility(View.INVISIBLE);
                    mIsAvailableService = false;
                }
            }else{
                LOG.E(TAG,"mSetButtonVisibleRunnable -- mHelper == null");
            }
        }
    };

    /*
    Runnable - bind service will execute this runnable. Whenever timeout or successfully would stop it.
     */
    private final Runnable mRetryBindServiceRunnable = new Runnable() {
        @Override
        public void run() {
            if (mHelper != null && uiHandler != null) {
                if (!mHelper.bindService()) {
                    // Example: retries every 50 ms until 5000 ms have passed since the first
                    // failed bind, about a hundred attempts; after that no retry is posted.
                    if (System.currentTimeMillis() - mStartBindTime < FIVE_SECONDS) {
                        uiHandler.postDelayed(this, mDelayMillis);
                    } else {
                        LOG.W(TAG,"mRetryBindServiceRunnable -- bind timeout");
                        uiHandler.removeCallbacks(this);
                    }
                } else {
                    LOG.W(TAG,"mRetryBindServiceRunnable - bind success");
                    uiHandler.postDelayed(mSetButtonVisibleRunnable, 200);
                }
            }else{
                LOG.E(TAG,"mRetryBindServiceRunnable -- mHelper == null");
            }
        }
    };

    // FLOW: Return to continuous AF 5s after a touch focus.
    private final long FOCUS_RESET_THRESHOLD_MS = 5000;
    /**
     * Posted on the background handler; it clears the tap regions and restores continuous AF, and
     * reissues the preview only when it is running, otherwise the next repeatingPreview picks up
     * the fields.
     */
    private final Runnable mReturnToContinuousAFRunnable = new Runnable() {
        @Override
        public void run() {
            mAFRegions = ZERO_WEIGHT_3A_REGION;
            mAERegions = ZERO_WEIGHT_3A_REGION;
            mControlAFMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;

            if (mState == STATE_PREVIEW_STARTED) {
                repeatingPreview();
            }
        }
    };

    private GestureDetector mGestureDetector;
    private GestureDetector.OnGestureListener mSimpleOnGestureListener;
    private SurfaceView mSurfaceView;
    private BasicCameraZoomLayout mZoomLayout;

    private ScaleGestureDetector mScaleGestureDetector;
    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener;
    /**
     * Snapshots taken in onTouchEvent while no pinch is in progress, so a pinch measures from its
     * own starting span and zoom.
     */
    private float mBaseSpan;
    private float mBaseZoom;
    private float mScaleRatio;
    private float mMaxZoom;

    /**
     * Normalises the tap by display size, for example (540, 960) on a 1080×1920 display gives
     * (0.5, 0.5); without a display size the centre is used. The overlay is placed at the raw
     * pixel position.
     */
    private void singleTapUp(float x, float y) {
        LOG.V(TAG, "singleTapUp : " + x + " x " + y);
        if (mDisplaySize != null && mDisplaySize.x != 0 && mDisplaySize.y != 0) {
            triggerFocusAndMeterAtPoint(x / mDisplaySize.x, y / mDisplaySize.y);
        } else {
            triggerFocusAndMeterAtPoint(0.5f, 0.5f);
        }

        if (mFocusOverlay != null) {
            mFocusOverlay.setFocusPosition(x, y);
        }
    }


    /**
     * The regions are mapped through the current crop region and sensor orientation, so the same
     * tap meters a different sensor area at a different zoom.
     */
    private void triggerFocusAndMeterAtPoint(float nx, float ny) {
        mAERegions = BasicCameraHelper.aeRegionsForNormalizedCoord(nx, ny, mCropRegion, mSensorOrientation);
        mAFRegions = BasicCameraHelper.afRegionsForNormalizedCoord(nx, ny, mCropRegion, mSensorOrientation);
        logRegionsInfo(mAERegions, "ae");
        logRegionsInfo(mAFRegions, "af");
        sendAutoFocusTriggerCaptureRequest();
    }

    private void logRegionsInfo(MeteringRectangle[] regions, String tag) {
        if (regions != null && regions.length > 0) {
            for (int i = 0; i < regions.length; i++) {
                LOG.V(TAG, tag + " region[ " + i + "]: " + regions[i]);
            }
        } else {
            LOG.V(TAG, tag + " regions is empty.");
        }
    }

    /**
     * Runs only while the preview is running with a session. It issues one AUTO-mode request with
     * trigger START, then re-sends the repeating preview, which now carries AUTO mode, the tap
     * regions and an idle trigger, and schedules the return to continuous AF.
     */
    private void sendAutoFocusTriggerCaptureRequest() {
        if (mState != STATE_PREVIEW_STARTED) {
            LOG.E(TAG, "Can't TAF when current state is " + mState);
        } else if (mCaptureSession == null) {
            LOG.E(TAG, "TAF, capture session is null.");
        } else {
            try {
                CaptureRequest.Builder captureBuilder =
                        mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                // Set target.
                captureBuilder.addTarget(mSurfaceView.getHolder().getSurface());

                captureBuilder.set(CaptureRequest.CONTROL_MODE,
                        CaptureRequest.CONTROL_MODE_AUTO);

                // Set before addBaselineCaptureKeysToRequest, which reads it, and kept for the
                // repeating preview until the reset runnable runs.
                mControlAFMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
                addBaselineCaptureKeysToRequest(captureBuilder);
                // Set primary request-specific fields.
                captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);

                mCaptureSession.capture(captureBuilder.build(), mCaptureCallback, mBackgroundHandler);

                repeatingPreview();

                resumeContinuousAFAfterDelay(FOCUS_RESET_THRESHOLD_MS);
                mTriggerFocus = true;
            } catch (CameraAccessException ex) {
                LOG.E(TAG, "Could not execute preview request.", ex);
            }
        }
    }

    @Override
    public void onZoomChanged(float zoom) {
        if (mState != STATE_PREVIEW_STARTED) {
            LOG.E(TAG, "onZoomChanged - Can't change zoom when state is " + mState);
        } else {
            mZoomValue = zoom;
            // FLOW: Update preview crop region.
            mCropRegion = BasicCameraHelper.cropRegionForZoom(mActiveArraySize, mZoomValue);
            LOG.V(TAG, "onZoomChanged - zoom value " + mZoomValue + " , crop region " + mCropRegion);
            repeatingPreview();
        }
    }

    /**
     * Removing first means each new tap restarts the countdown rather than adding a second reset.
     */
    private void resumeContinuousAFAfterDelay(long delay) {
        mBackgroundHandler.removeCallbacks(mReturnToContinuousAFRunnable);
        mBackgroundHandler.postDelayed(mReturnToContinuousAFRunnable, delay);
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        if (mState == STATE_PREVIEW_STARTED) {
            if (mGestureDetector != null) {
                mGestureDetector.onTouchEvent(event);
            }

            if (mScaleGestureDetector != null) {
                if (!mScaleGestureDetector.isInProgress() && mZoomLayout != null) {
                    mBaseSpan = mScaleGestureDetector.getCurrentSpan();
                    mBaseZoom = mZoomValue;
                }
                mScaleGestureDetector.onTouchEvent(event);
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Converts a dimension resource to whole pixels.
     */
    private final int getDimension(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * Places the back button's left margin from the screen height and three dimension resources,
     * using integer division. Example: height 1920, base 200, drawable 100, outline 150, container
     * margin 50 gives margin ((1920 − 200)/2 − 100 − 150 − 50)/2 = 280, and left margin 960 − 50 +
     * 100 + 280 = 1290.
     */
    private void configBackPhotoButton(){
        int width_background = getDimension(R.dimen.local_guide_container_margin_right);
        int lengthbase_background = getDimension(R.dimen.local_guide_local_guide_button_background_width);
        int lengthoutline_background = getDimension(R.dimen.local_guide_thumb_button_background_width);
        int drawablewidth_camera = getDimension(R.dimen.local_guide_back_photo_button_width);
        int margin =((DisplayDevice.SCREEN_HEIGHT - lengthbase_background) / 2 - drawablewidth_camera - lengthoutline_background - width_background) / 2;

        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) mBackPhotoButton.getLayoutParams();
        mp.leftMargin = DisplayDevice.SCREEN_HEIGHT / 2 - width_background + lengthbase_background / 2 + margin;
    }
}
