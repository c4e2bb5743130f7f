/*
 * Hosts a view supplied by a subclass in an overlay window placed along one edge of the default
 * display, and moves that window when the display rotates. create gets the system services,
 * records the display rotation, registers a display listener and a screenshot listener, and
 * publishes the instance through a static field. showWindow records whether the window should be
 * visible and rebuilds it, and destroy undoes create. The layout params are rebuilt on each show,
 * with the size read from system properties and the position worked out from the current rotation.
 * A screenshot request draws the decor view to a bitmap, and a background task writes it out as a
 * PNG.
 */
package com.htc.lib1.seconddisplay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.htc.camera2.rotate.RotateRelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Base class for a custom second display window.
 *
 * <pre>
 * 1<sup>st</sup>, implement this class and provide the root view in getRootView()
 * 2<sup>nd</sup>, call create(context)
 * 3<sup>rd</sup>, call showWindow(true) to show the window
 * 4<sup>th</sup>, call showWindow(false) to hide it
 * 5<sup>th</sup>, call destroy() when it is no longer needed
 * </pre>
 */
public abstract class SecondDisplay {
    private static final String TAG = "SecondDisplay";

    /**
     * general second display window type
     */
    public static final int TYPE_GENERAL;
    /**
     * Fallback window type, kept if the reflective lookup in the static block fails; the static
     * block then copies it into the final TYPE_GENERAL.
     */
    private static int  TMP_GENERAL = 2100 ;
    /**
     * phone second display window type
     */
    public static final int TYPE_PHONE;
    private static int  TMP_PHONE = 2101;
    /**
     * value of WindowManager.LayoutParams.FLAG_SLIPPERY, read by reflection
     */
    public static int FLAG_SLIPPERY;
    /**
     * Bit that setCustomFlag adds to or removes from the layout params through
     * HtcWrapWindowManager.
     */
    private final int CUSTOM_FLAG_FORCE_DRAW_IN_SCREEN_OFF = 0x00000040;

    static{

        // If the field is missing or not accessible, the stack trace is printed and the fallback
        // stays, so TYPE_GENERAL is assigned on every path.
        try {
            TMP_GENERAL = WindowManager.class.getDeclaredField("TYPE_EXTERNAL_PANEL_BASE").getInt(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "TMP_GENERAL = " + TMP_GENERAL);
        try {
            TMP_PHONE = WindowManager.class.getDeclaredField("TYPE_EXTERNAL_PANEL").getInt(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "TMP_PHONE = " + TMP_PHONE);
        // The final fields are assigned once, after both lookups, so each holds either the value
        // read by reflection or its fallback.
        TYPE_GENERAL = TMP_GENERAL;
        TYPE_PHONE =  TMP_PHONE;
        
        try {
            // If this lookup fails, FLAG_SLIPPERY keeps Java's default of 0, so OR-ing it into the
            // flag set adds no bit.
            FLAG_SLIPPERY = WindowManager.LayoutParams.class.getDeclaredField("FLAG_SLIPPERY").getInt(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }        
    }

    /**
     * create and showWindow set this field and destroy clears it; the screenshot task reads it
     * through getInstance, so it captures the instance most recently created or shown.
     */
    private static SecondDisplay sCurrentSecondDisplay = null;

    /**
     * get current SecondDisplay instance
     *
     * @return current instance
     */
    public static SecondDisplay getInstance() {
        return sCurrentSecondDisplay;
    }

    private ViewGroup mSecondDisplayView;
    private ContextThemeWrapper mContextThemeWrapper;
    private WindowManager mWindowManager;
    /**
     * True only while the decor view is added to the window manager; internalShowWindow and
     * destroy remove the view only when this is set.
     */
    private boolean mIsShowWindow = false;
    private boolean mIsAlwaysOn = false;

    private RotateRelativeLayout mRotatedLayout;
    private DisplayManager  mDisplayManger;
    /**
     * Rotations are tracked separately for the interactive and non-interactive screen states, so a
     * change seen in one state is not compared with the value stored for the other.
     */
    private int mLastActiveRotation = 0;
    private int mLastInActiveRotation = 0;
    /**
     * The visibility last requested through showWindow, applied again when a rotation change
     * forces a relayout.
     */
    private boolean mUserShowWindow = false;

    private DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {

        @Override
        public void onDisplayAdded(int displayId) {
            Log.d(TAG,"onDisplayAdded = " + displayId );
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Log.d(TAG,"onDisplayRemoved = " + displayId );
        }

        @Override
        public void onDisplayChanged(int displayId) {
            Log.d(TAG,"onDisplayChanged = " + displayId );
            // Only default-display changes are handled; destroy nulls mDisplayManger, so an event
            // that arrives after destroy is ignored.
            if ( displayId == Display.DEFAULT_DISPLAY && mDisplayManger != null) {
                boolean isMainPowerOn = false;
                PowerManager powerManager = (PowerManager) mContextThemeWrapper.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null ) {
                    isMainPowerOn = powerManager.isInteractive();
                    if (!powerManager.isInteractive()) {
                        Log.d(TAG,"screen inactive display changed");
                    }
                }

                Display d = mDisplayManger.getDisplay(Display.DEFAULT_DISPLAY);
                if ( d == null ) {
                    Log.e(TAG, "display is null");
                } else {
                    int currentRotation = d.getRotation();
                    // Example: the screen is interactive, mLastActiveRotation is 0 and the display
                    // now reports 1; the values differ, so 1 is stored and the window is rebuilt.
                    // A later event that still reports 1 only logs.
                    int rotation = isMainPowerOn ? mLastActiveRotation : mLastInActiveRotation;
                    Log.d(TAG,"isMainPowerOn = " + isMainPowerOn + " rotation = " + rotation + " currentRotation = " + currentRotation);

                    if ( currentRotation == rotation ) {
                        Log.d(TAG, "rotation is the same with " + rotation );
                    } else {
                        if (isMainPowerOn) {
                            mLastActiveRotation = currentRotation;
                        } else {
                            mLastInActiveRotation = currentRotation;
                        }

                        // Rebuilding with the caller's wanted visibility recomputes the position
                        // for the new rotation; a hidden window stays hidden.
                        internalShowWindow(mUserShowWindow);
                    }

                }

            }
        }
    };//end of onDisplayListener

    private ScreenShotController.OnScreenShotListener mListener = new ScreenShotController.OnScreenShotListener() {

        // Each screenshot broadcast delivered by ScreenShotController leads to one capture of the
        // current instance's decor view.
        @Override
        public void onScreenShot(Context context, Intent intent) {

            // take screen shot
            SecondDisplay.takeScreenShot(context);
        }
    };

    /**
     * default constructor
     */
    public SecondDisplay() {
    }

    /**
     * Sets up the window manager, themed context and display listener,
     * and registers this instance as the current second display.
     *
     * @param context, the context you can use
     */
    public void create(Context context) {
        // Must run before getDecorView, showWindow or the display listener are used, because they
        // depend on the fields set here.
        Log.d(TAG, "create " + this.toString());
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // This themed context is what getContext returns; internalShowWindow uses it for the
        // overlay-permission check and for the layout params.
        mContextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat);

        mDisplayManger = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        Display d = mDisplayManger.getDisplay(Display.DEFAULT_DISPLAY);
        // Both rotations start at the current value, so the listener relayouts only after an
        // actual rotation change.
        mLastActiveRotation = d.getRotation();
        mLastInActiveRotation = d.getRotation();
        // Callbacks are delivered on the main looper, so the listener runs on the main thread.
        mDisplayManger.registerDisplayListener(mDisplayListener , new Handler(context.getMainLooper()));

        mRotatedLayout = new RotateRelativeLayout(context);
        sCurrentSecondDisplay = this;
        
        ScreenShotController ssc = ScreenShotController.getInstance(context);
        ssc.addOnScreenShotListener(mListener);
    }

    /**
     * when you implement this class, be careful to use this function
     * <p/>
     * {@code
     * ...
     * this.getContext();
     * ...
     * }
     *
     * @return mContextThemeWrapper context
     */
    public ContextThemeWrapper getContext() {
        return mContextThemeWrapper;
    }

    /**
     * get the window's type, it SHOULD BE TYPE_PHONE or TYPE_GENERAL
     *
     * @return window type
     */
    protected int getWindowType() {
        // Subclasses may override this; getLayoutParams titles the window for TYPE_GENERAL or
        // TYPE_PHONE and logs an error for any other value.
        return TYPE_GENERAL;
    }

    /**
     * destroy second display
     */

    public void destroy() {
        Log.d(TAG, "destroy " + this.toString());
        // Removes the window first so the view is not left attached after the window manager
        // reference is cleared.
        if (mIsShowWindow) {
            mWindowManager.removeViewImmediate(mSecondDisplayView);
            mIsShowWindow = false;
        }
        mWindowManager = null;
        mContextThemeWrapper = null;
        if ( mDisplayManger != null)  {
            mDisplayManger.unregisterDisplayListener(mDisplayListener);
            mDisplayManger = null;
        }
        mRotatedLayout = null;
        sCurrentSecondDisplay = null;
        
        // Tears down the shared screenshot controller instance as well as this object's listener
        // registration.
        ScreenShotController.destroyInstance();
    }

    /**
     * You need to create your own layout
     *
     * @return root view you want to create
     */

    @NonNull
    public abstract View getRootView();

    /**
     * get second display decor view
     *
     * @return second display decor view
     */
    public ViewGroup getDecorView() {
        // The lock keeps two concurrent first calls from both adding the root view.
        synchronized(SecondDisplay.this) {
            Log.d(TAG, "getDecorView mSecondDisplayView = " + mSecondDisplayView + " " + this.toString());
            if (mSecondDisplayView == null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                // getRootView is called only on the first call; later calls return the cached
                // rotating layout.
                mRotatedLayout.addView(getRootView(), lp);
                mSecondDisplayView = mRotatedLayout;
            }
        }
        return mSecondDisplayView;
    }

    private void internalShowWindow(boolean show) {
        Log.d(TAG, "internalShowWindow mIsShowWindow = " + mIsShowWindow + " show = " + show +" decorView = " + getDecorView()  +  " " + this.toString());

        // The params are built before the view is removed, so the size, position and rotation
        // reflect the display at the moment of this call.
        WindowManager.LayoutParams lp = getLayoutParams(mContextThemeWrapper, getWindowType());
        if (mIsShowWindow) {
            Log.d(TAG, "showWindow removeViewImmediate " + getDecorView());
            // The view is always removed before being added again, so showWindow(true) on a
            // visible window re-adds it with fresh params.
            mWindowManager.removeViewImmediate(getDecorView());
            mIsShowWindow = false;
        }

        if (show) {
            Log.d(TAG, "showWindow addView " + getDecorView());
            // the window is only added on M and above, when overlay permission is granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Below API level M, or without overlay permission, the view is never added and
                // mIsShowWindow stays false.
                if (Settings.canDrawOverlays(getContext())) {
                    mWindowManager.addView(getDecorView(), lp);
                    mIsShowWindow = true;
                } else {
                    Log.d(TAG, "no overlay permisson");
                }
            }
        }
    }
    /**
     * Shows or hides the second display window
     *
     * @param show show or hide flag
     */

    public int showWindow(boolean show) {
        // Makes this the instance that screenshots capture, even if another instance was created
        // later.
        sCurrentSecondDisplay = this;
        Log.d(TAG, "showWindow show = " + show + " mUserShowWindow = " + mUserShowWindow + " mIsShowWindow =" + mIsShowWindow);
        mUserShowWindow = show;
        internalShowWindow(mUserShowWindow);
        // Returns 0 on every path, including when the window could not be added.
        return 0;
    }

    // TODO need to ask WMService for such information
    private static int getSystemProperties(String key, int defVal) {
        String ret = null;
        try {
            // Calls the hidden SystemProperties.get(String) by reflection; on any exception ret
            // stays null and the default is used.
            ret = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: "160" gives 160, while "", "-5" or "12a" keep defVal, because isDigitsOnly
        // rejects a sign or letters.
        if (ret != null && !TextUtils.isEmpty(ret) && TextUtils.isDigitsOnly(ret)) {
            defVal = Integer.parseInt(ret);
        }
        return defVal;
    }

    /**
     * Scratch point reused on each layout pass to receive the real display size.
     */
    Point mTmpPoint = new Point();

    private void setWindowParameter(int subWidth, int subHeight, WindowManager.LayoutParams lp) {

        Display d = mDisplayManger.getDisplay(Display.DEFAULT_DISPLAY);
        d.getRealSize(mTmpPoint);
        // The edges are taken without regard to orientation, so each rotation case below can use
        // them directly.
        int maxEdge = Math.max(mTmpPoint.x, mTmpPoint.y);
        int minEdge = Math.min(mTmpPoint.x, mTmpPoint.y);

        lp.x = 0;
        lp.y = 0;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        switch ( d.getRotation()) {
            case Surface.ROTATION_0 :
            case Surface.ROTATION_180 :
                /*
                |-------------h----------------|
                +------------------------------+
                |           +                  |w
                |        (0,0)                 |
                +------------------------------+
                 */
                lp.width = subWidth;
                lp.height = subHeight;
                // Example: a 1440x2560 display with a 1040x160 window at rotation 0 gives x = 1440
                // - 1040 = 400 and y = -160.
                lp.x = minEdge - subWidth;
                lp.y = - subHeight;
                mRotatedLayout.setRotation(d.getRotation());
                break;
            case Surface.ROTATION_90 :
                /*
                   +-----h----+
                   |          |
                   |          |
                   |w         |
                (-h,0)        |
                   +          |
                   +----------+
                   |          |
                   |          |
                   |          |
                   |          |
                   +----------+
                */
                lp.height= subWidth;
                lp.width = subHeight;
                // Width and height are swapped for the sideways rotation; for a 160-high window, x
                // = -160 and y = 0.
                lp.x = - subHeight;
                lp.y = 0;
                mRotatedLayout.setRotation(d.getRotation());
                break;
            case Surface.ROTATION_270 :
                /*
                        (W,H-w)
                        +--w--+
                        |     |
                        |     |
                       h|P    |
                        |     |
                        |     |
                        +-----+
                */
                lp.height = subWidth;
                lp.width = subHeight;
                // Example: on a 1440x2560 display at rotation 270, x = 2560 and y = 1440 - 1040 =
                // 400.
                lp.x = maxEdge;
                lp.y = minEdge - subWidth;
                mRotatedLayout.setRotation(d.getRotation());
                break;
            default:
                // For any other rotation value, x and y stay 0 and the size set at construction is
                // kept.
                Log.e(TAG, "wrong rotation", new Exception());
        }
        Log.d(TAG, "rotate = " + d.getRotation() + ", size = (" + mTmpPoint.x + ", " + mTmpPoint.y + "), maxEdge = " + maxEdge + ", minEdge = " + minEdge + ", x = " + lp.x + ", y = " + lp.y + ", lp.width = " + lp.width + ", lp.height = " + lp.height + " lp.gravity = " + lp.gravity + ", type = " +  getWindowType());
    }

    protected int getWindowManagerLayoutParameterFlag() {
        // Subclasses may override this to change the flags; every window built by getLayoutParams
        // uses this set, plus hardware acceleration.
        return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|WindowManager.LayoutParams.FLAG_SPLIT_TOUCH|FLAG_SLIPPERY|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    }

    private void setCustomFlag(WindowManager.LayoutParams layoutParams){
        if(layoutParams!=null){
            try {
                if(mIsAlwaysOn) {
                    // The bit is added or removed according to mIsAlwaysOn each time the params
                    // are built.
                    HtcWrapWindowManager.addCustomFlags(layoutParams, CUSTOM_FLAG_FORCE_DRAW_IN_SCREEN_OFF);
                    Log.d(TAG, "addCustomFlags " + "CUSTOM_FLAG_FORCE_DRAW_IN_SCREEN_OFF" + " success");
                }else{
                    HtcWrapWindowManager.removeCustomFlags(layoutParams, CUSTOM_FLAG_FORCE_DRAW_IN_SCREEN_OFF);
                    Log.d(TAG, "removeCustomFlags " + "CUSTOM_FLAG_FORCE_DRAW_IN_SCREEN_OFF" + " success");

                }
            } catch (NoSuchFieldException e) {
                // On NoSuchFieldException the params are returned without the custom flag being
                // changed.
                Log.e(TAG, "setCustomFlag " + "CUSTOM_FLAG_FORCE_DRAW_IN_SCREEN_OFF" + " failed", new Exception());
            }

        }
    }

    private WindowManager.LayoutParams getLayoutParams(Context c, int type) {
        int SUB_DISPLAY_HEIGHT = 160;
        // Each property overrides its default only when it holds a plain non-negative integer, as
        // parsed by getSystemProperties.
        SUB_DISPLAY_HEIGHT = getSystemProperties("hw.sub_display.height", SUB_DISPLAY_HEIGHT);
        int SUB_DISPLY_WIDTH =  1040;
        SUB_DISPLY_WIDTH = getSystemProperties("hw.sub_display.width", SUB_DISPLY_WIDTH);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams( SUB_DISPLY_WIDTH, SUB_DISPLAY_HEIGHT, type, getWindowManagerLayoutParameterFlag(), PixelFormat.TRANSLUCENT   );

        // Jump-cut rotation and no window animation make the window move at once when it is relaid
        // out after a rotation.
        lp.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        lp.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        lp.windowAnimations = 0;

        // Runs after construction and overwrites width, height, x, y and gravity for the current
        // rotation.
        setWindowParameter(SUB_DISPLY_WIDTH, SUB_DISPLAY_HEIGHT, lp);

        if (TYPE_GENERAL == type ) {
            lp.setTitle("SecondDisplay_TYPE_GENERAL");
        } else if (TYPE_PHONE == type)  {
            // The phone type's title includes the package name, which is empty for a null context.
            lp.setTitle("SecondDisplay_TYPE_PHONE " + getPackageName(c));
        } else {
            Log.e(TAG, "wrong type", new Exception());
        }
        lp.windowAnimations = 0;
        setCustomFlag(lp);
        return lp;
    }

    static String getPackageName(Context c) {
        // Returns an empty string for a null context instead of calling into it.
        return c == null ? "" : c.getPackageName();
    }

    static void takeScreenShot(Context context) {

        Calendar c  = Calendar.getInstance();
        // The timestamp gives one-second resolution, so two captures within the same second map to
        // the same file, and the later one overwrites it.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String formattedDate = df.format(c.getTime());
        File directoryPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File directorySDshot = new File( directoryPictures, "Screenshots/SecondDisplay");
        boolean success = true;
        // If the folder is missing and mkdirs fails, success is false and the method only logs the
        // failure.
        if(  directorySDshot.exists() != true) {
            success = directorySDshot.mkdirs();
        }
        // change default folder to local when can not write
        if ( success == true ) {
            // Falls back to app-private storage when the shared folder cannot be written; if that
            // cannot be written either, no screenshot is taken.
            if ( directorySDshot.canWrite() != true ) {
                directorySDshot = context.getFilesDir();
                Log.d(TAG, "Can not write file in SD card, change directory to data, path = "  +  directorySDshot.getPath());
                if ( directorySDshot.canWrite() != true ) {
                    Log.d(TAG, "Still can not write, give up");
                    return;
                }
            }
        }

        if ( success == true ) {

            // The file name is the package name, a dash, the formatted time and ".png".
            File outputFile = new File(directorySDshot, getPackageName(context) + "-" + formattedDate + ".png");
            if ( outputFile.exists() ) {
                Log.d(TAG, "File is exists, overwrite it");
            }

            // Only the path is passed; the bitmap is captured in onPreExecute, on the thread that
            // calls execute.
            new SaveImageInBackgroundTask().execute(outputFile.getPath());

        } else {
            Log.d(TAG, "Build Screenshot folder failed.", new Exception());
        }
    }


    private static class SaveImageInBackgroundTask extends AsyncTask<String, Void, Void>
    {
        private Bitmap mBitmap;

        @Override
        protected void onPreExecute() {
            // The view is drawn here, before doInBackground, so the drawing happens on the thread
            // that started the task and not on the worker.
            mBitmap = generateSubScreenScreenshot();
        }

        private Bitmap generateSubScreenScreenshot() {
            SecondDisplay sc = SecondDisplay.getInstance();
            Bitmap b = null;
            if ( sc == null ) {
                b = null;
            } else {
                try {
                    ViewGroup root = sc.getDecorView();
                    root.setDrawingCacheEnabled(true);
                    root.buildDrawingCache();
                    Bitmap cache = root.getDrawingCache();
                    // A copy is taken so the cache can be released at once; the copy is what
                    // doInBackground writes.
                    b = cache.copy(cache.getConfig(), cache.isMutable());
                    root.setDrawingCacheEnabled(false);
                    // The copy does not depend on the cache, so recycling the cache leaves the
                    // copy valid.
                    cache.recycle();
                } catch( NullPointerException ex) {
                    // A null drawing cache or any runtime failure yields a null bitmap, and
                    // doInBackground then writes nothing.
                    ex.printStackTrace();
                    b = null;
                } catch (RuntimeException ex ) {
                    ex.printStackTrace();
                    b = null;
                }             
            }
            return b;
        }
        
        protected Void doInBackground(String... params)
        {
            String outputPath = params[0];
            Log.d(TAG, "doInBackground outputPath = " + outputPath);
            Bitmap b = mBitmap;
            // No file is created when capture failed.
            if ( b != null ) {

                OutputStream out = null;
                try {
                    out = new FileOutputStream(outputPath);
                    // PNG is lossless, so the quality value 100 does not affect the output.
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                } catch(IllegalStateException e) {
                    e.printStackTrace();
                } catch(IOException e) {
                    e.printStackTrace();
                } finally {
                    if ( out != null ) {
                        try {
                            out.close();
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The task owns its bitmap copy and recycles it once it has been written, or once
                // writing has failed.
                if ( b.isRecycled() != true ) {
                    b.recycle();
                }
                Log.d(TAG, "Finish");
            }
            return null;
        }

    }

}
