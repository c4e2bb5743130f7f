/*
 * Acts as the process-wide application object: it publishes itself for static lookup through
 * current(), owns the main-thread Handler, keeps the unhandled-exception handler list, and guards
 * one large native buffer that callers lock and unlock. It also caches a customization Bundle from
 * preferences or a content provider, tracks live activity instances to register a SIM state
 * receiver, and exposes the SIM operator as a read-only property. Raw NV21 frames enter through
 * SaveNV21Image. They are queued, and a worker thread rotates, encodes, tags with Exif and inserts
 * each one into the media database. A Handler message polls the queues every second and stops the
 * foreground service once they are empty. onCreate must run before current(), getHandler(),
 * isMainThread() or SaveNV21Image are relied on, and startEncodeNV21Thread must be called before
 * queued frames are processed.
 */
package com.htc.camera2;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.htc.camera2.base.BaseObjectProxy;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.WriteMediaManager;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.exif.ExifInterface;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.Path;
import com.htc.camera2.property.Property;
import com.htc.camera2.service.CameraForegroundService;
import com.htc.camera2.widget.ColorMultiplyRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The IAsyncOperationExecutor side is met by invokeAsync posting to the main-thread Handler. The
 * IBaseObject side delegates events and properties to m_BaseObjectProxy, except the
 * unhandled-exception event, which is kept in its own list so the uncaught-exception handler can
 * read it directly.
 */
public class CameraApplication extends Application implements IAsyncOperationExecutor, IBaseObject
{
    
    ///////////////////////////////////////////////////////////////////////////
    // Public types
    
    public class EncodeNV21ImageTask {
        /**
         * Supplies directoryPath and fileName. The file name is expected to carry a number after
         * its first four characters, which getFileNumber parses when a name clash forces a new
         * name.
         */
        Path pathSaveFile = null;
        int nImageWidth = 0;
        int nImageHeight = 0;
        /**
         * Index 0 is passed to RotateNV21 as the row stride. After a 90 or 270 degree rotation,
         * both indexes 0 and 1 are overwritten with the new width.
         */
        int[] ImageStride = null;
        byte[] YUVBuffer = null;
        byte[] JpegBuffer = null;
        /**
         * Milliseconds since the epoch. It feeds the Exif DateTime string and the media database
         * insert.
         */
        long capturetime = 0;
        /**
         * Degrees clockwise. Only 90, 180 and 270 map to rotated Exif orientations, and every
         * other value is written as normal.
         */
        int orientation = 0;
        /**
         * Only logged, never used to build the file.
         */
        long jpegTimeStamp = 0;
        Location location = null;
        /**
         * When null, the ISO, exposure, aperture and focal-length Exif tags are all omitted.
         */
        EncodeNV21_ExifInfo exifInfo = null;
    }
    /**
     * Exposure and lens values added to Exif when a task carries this object. FNumber and
     * FocalLength are boxed and get unboxed in generateExifInfo, so both must be non-null whenever
     * the object is attached to a task.
     */
    public class EncodeNV21_ExifInfo {
        int ISO = 0;
        /**
         * Written as ExposureTime / 10^9 seconds, so the value is in nanoseconds.
         */
        long ExposureTime = 0;
        Float FNumber = null;
        Float FocalLength = null;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Constants
    
    private static final String TAG = "CameraApplication";
    
    private final boolean USE_SOFTWARE_ENCODER_COMPONENT = true;    // use software encode
    private final boolean ROTATE_NV21_BEFORE_ENCODE = true;
    
    /**
     * Message code of the Handler built in onCreate. It must stay distinct from any other message
     * posted to m_Handler, because startCheckEncodeCompletedTimer and SaveNV21Image clear pending
     * copies with removeMessages.
     */
    private static final int MSG_CHECK_ENCODE_COMPLETED = 10003; 
    
    /**
     * Size of large native buffer, in byte.
     */
    public static int SHARED_LARGE_NATIVE_BUFFER_SIZE = 128 * 1024 * 1024;
    
    /**
     * Event raised when theme ID is updated.
     */
    public static final EventKey<EventArgs> EVENT_THEME_ID_UPDATED = new EventKey<>("ThemeIdUpdated", EventArgs.class, CameraApplication.class);
    
    
    /**
     * Event raised when unhandled exception occurred.
     */
    public static final EventKey<ExceptionEventArgs> EVENT_UNHANDLED_EXCEPTION = new EventKey<>("UnhandledException", ExceptionEventArgs.class, CameraApplication.class);
    
    /**
     * Current SIM operator change.
     * 
     * Type : {@link String}<br/>
     * Source : {@link CameraApplication}<br/>
     */
    public static final PropertyKey<String> PROPERTY_SIM_OPERATOR = new PropertyKey<>("SimOperator", String.class, CameraApplication.class, 2, null);
    
    // Telephony intents
    private static String telephonyIntents_ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    /**
     * These state strings are compared in onSimCardStateChanged against the "ss" extra of the SIM
     * state broadcast.
     */
    private static String telephonyIntents_INTENT_VALUE_ICC_ABSENT = "ABSENT";
    private static String telephonyIntents_INTENT_VALUE_ICC_IMSI = "IMSI";
    private static String telephonyIntents_INTENT_VALUE_ICC_LOADED = "LOADED";
    
    ///////////////////////////////////////////////////////////////////////////
    // Boolean attributes.
    private boolean m_HasSIE;
    /**
     * Only changed through setBootCompletedIntentState; nothing in this class reads it except the
     * matching getter.
     */
    private boolean m_IsBootCompletedIntentReceived;
    private boolean m_IsPrelaunched;
    /**
     * True from construction until the first notifyInstanceCreated call and never set back, so
     * exactly one caller per process sees true.
     */
    private boolean m_IsFirstInstance;
    private boolean m_IsGeoTagDialogShown;
    /**
     * Guarded by m_SyncLock for every read and write that decides ownership. While true,
     * lockSharedLargeNativeBuffer refuses to hand out the buffer.
     */
    private volatile boolean m_IsSharedLargeNativeBufferLocked;
    /**
     * Records which source filled m_SIEBundle, so getSIEBundle reloads when the other source is
     * requested.
     */
    private boolean m_IsSIEFromDB;
    
    ///////////////////////////////////////////////////////////////////////////
    // Thread attributes.
    private EncodeNV21ImageTask_Thread mEncodeThread = null;
    /**
     * Both worker threads are created at most once, by startEncodeNV21Thread.
     */
    private SaveJpegImageTask_Thread mSaveJpegImageThread = null;
    /**
     * Set in onCreate. Until then, isMainThread returns false for every thread, because
     * Thread.currentThread() is never null.
     */
    private Thread m_MainThread;
    
    // Reference to thread handler.
    private Handler m_Handler;
    
    // Locks for thread synchronization.
    private static Object CURRENT_LOCK = new Object();
    
    ///////////////////////////////////////////////////////////////////////////
    // Integer attributes.
    private int m_InstanceCount;
    
    ///////////////////////////////////////////////////////////////////////////
    // Internal data attributes.
        
    // Synchronization lock
    private final Object m_SyncLock = new Object();
    
    /**
     * Profiler handles taken at the end and start of onCreate; getOnCreateEndProfTimer exposes the
     * end handle.
     */
    private Handle m_OnCreateEndProfTimer;
    private Handle m_OnCreateStartProfTimer;
     
    ///////////////////////////////////////////////////////////////////////////
    // References to other objects.
    
    // Referenced to current application.
    private static volatile CameraApplication m_ThisApplication;
    // SIE bundle
    private Bundle m_SIEBundle;
    
    // To manage all alive instances of HTCCamera (Activity).
    private final ArrayList<WeakReference<Object>> m_InstanceReferences = new ArrayList<>();

    /**
     * Theme ID.
     */
    private Integer m_ThemeID = null;
    
    // List of unhandled exception handler
    private final ArrayList<EventHandler<ExceptionEventArgs>> m_UnhandledExceptionHandlers = new ArrayList<>();
    
    // Property owner key to destroy all properties.
    private final Object m_PropertyOwnerKey = new Object();
    /**
     * Native address of the shared buffer, where 0 means no allocation. Written in onCreate,
     * lockSharedLargeNativeBuffer and unlockSharedLargeNativeBuffer.
     */
    private volatile long m_SharedLargeNativeBuffer;
    
    /**
     * Proxy which implements the base object behaviour.
     */
    private final BaseObjectProxy m_BaseObjectProxy;
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Methods
    /**
     * Initialize new Application object.
     */
    @SuppressWarnings("unused")
    public CameraApplication()
    {
        // initialize attributes
        this.m_IsFirstInstance = true;

        // setup BaseObjectProxy
        this.m_BaseObjectProxy = new BaseObjectProxy(this, "CameraApplication");
        this.m_BaseObjectProxy.enableEventLogs(EVENT_UNHANDLED_EXCEPTION, 12);

        // register unhandled exception handler
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            // Installed on the thread that constructs the application, which on Android is the
            // main thread. Crashes on other threads are not routed through this list.
            @Override
            public void uncaughtException(Thread thread, Throwable e) 
            {
                // The finally block forwards the crash to the thread group even if logging or
                // building the event arguments throws itself, so default crash handling still
                // runs.
                try
                {
                    LOG.E(TAG, "***** Unhandled Exception *****", e);
                    // The size is read once, so a handler added while the others are being called
                    // is not called for this exception.
                    int handlerCount = m_UnhandledExceptionHandlers.size();
                    if (handlerCount > 0)
                    {
                        LOG.W(TAG, "[Event] " + EVENT_UNHANDLED_EXCEPTION + " : Handler count : " + handlerCount);
                        ExceptionEventArgs excptionArgs = new ExceptionEventArgs(e);
                        for (int i = 0; i < handlerCount; i++)
                        {
                            EventHandler<ExceptionEventArgs> handler = m_UnhandledExceptionHandlers.get(i);
                            if (handler != null)
                            {
                                LOG.W(TAG, "[Event] " + EVENT_UNHANDLED_EXCEPTION + " : Call [" + i + "] " + handlerCount);
                                // Each handler runs in its own try, so one failing handler does
                                // not stop the remaining ones from being called.
                                try
                                {
                                    handler.onEventReceived(CameraApplication.this, EVENT_UNHANDLED_EXCEPTION, excptionArgs);
                                }
                                catch (Throwable ex)
                                {
                                    LOG.E(TAG, "[Event] " + EVENT_UNHANDLED_EXCEPTION + " : Exception occurred in handler", ex);
                                }
                            }
                        }
                    }
                }
                finally
                {
                    // ThreadGroup.uncaughtException passes the throwable to the parent group or
                    // the default uncaught-exception handler, or prints the stack trace, which
                    // keeps the platform's normal crash behaviour.
                    thread.getThreadGroup().uncaughtException(thread, e);
                }
            }

        });
    }
    
    // add event handler
    @Override
    public <TEventArgs extends EventArgs> void addEventHandler(EventKey<TEventArgs> key, EventHandler<? super TEventArgs> handler)
    {
        // The key is compared by identity, so only the EVENT_UNHANDLED_EXCEPTION instance itself
        // takes this path.
        if(key == EVENT_UNHANDLED_EXCEPTION) {
            // The list is a plain ArrayList, so access is restricted to the main thread. Before
            // onCreate sets m_MainThread, every call for this key throws.
            if(!isMainThread()) {
                throw new IllegalAccessError();
            }
            if(handler==null) {
                throw new IllegalArgumentException("No event handler.");
            }
            // Duplicates are not filtered, so a handler added twice is called twice per exception.
            this.m_UnhandledExceptionHandlers.add((EventHandler<ExceptionEventArgs>) handler);
        } else {
            this.m_BaseObjectProxy.addEventHandler(key, handler);
        }
    }

    @Override
    public <TValue> void addPropertyChangedCallback(PropertyKey<TValue> property, PropertyChangedCallback<? super TValue> callback) {
        this.m_BaseObjectProxy.addPropertyChangedCallback(property, callback);
    }

    /**
     * Raises EVENT_THEME_ID_UPDATED with empty arguments through the proxy. m_ThemeID is not
     * touched here.
     */
    public final void updateTheme() {
        this.m_BaseObjectProxy.raiseEvent(EVENT_THEME_ID_UPDATED, EventArgs.EMPTY);
    }

    /**
     * Returns the published instance without locking when it is already set. Otherwise it waits on
     * CURRENT_LOCK until onCreate assigns m_ThisApplication and calls notifyAll.
     */
    public static CameraApplication current()
    {
        CameraApplication result;
        if(CameraApplication.m_ThisApplication != null) {
            result = CameraApplication.m_ThisApplication;
        } else {
            synchronized(CURRENT_LOCK) {
                if(CameraApplication.m_ThisApplication == null) {
                    try {
                        // Blocks until onCreate publishes the instance. A single wait is made, so
                        // after any wakeup the method returns whatever the field holds at that
                        // moment.
                        CURRENT_LOCK.wait();
                    }
                    catch(InterruptedException e) {
                        // On interruption the wait ends, and the value read on the next line may
                        // still be null.
                        LOG.E(TAG, "current(): " + e.getCause());
                    }
                }
                result = CameraApplication.m_ThisApplication;
            }
        }
        return result;
    }

    // Return handler.
    public final Handler getHandler()
    {
        return this.m_Handler;
    }

    /** Return end timer */
    public final Handle getOnCreateEndProfTimer()
    {
        return this.m_OnCreateEndProfTimer;
    }

    // Get property value.
    @Override
    public <TValue> TValue getProperty(PropertyKey<TValue> key)
    {
        return this.m_BaseObjectProxy.getProperty(key);
    }

    // Get SIE bundle.
    public final synchronized Bundle getSIEBundle(boolean isFromDB)
    {
        // Reloads when the requested source differs from the cached one or nothing is cached. For
        // example, getSIEBundle(false) followed by getSIEBundle(true) reloads from the content
        // provider, and a second call with true reuses that bundle. The method is synchronized on
        // this, the same monitor as notifyCustomizationChanged.
        if(this.m_IsSIEFromDB != isFromDB || this.m_SIEBundle == null)
        {
            this.m_SIEBundle = getCustomizedBundle(this, isFromDB);
            if (this.m_SIEBundle != null) {
                this.m_HasSIE = true;
            }
            else {
                this.m_HasSIE = false;
                // The method never returns null. A failed load leaves an empty Bundle with
                // m_HasSIE false, and this empty bundle is then cached like a real one.
                this.m_SIEBundle = new Bundle();
            }
        }
        this.m_IsSIEFromDB = isFromDB;
        return this.m_SIEBundle;
    }
    
    // Check whether geo-tag dialog is shown or not.
    public final boolean isGeoTagDialogShown()
    {
        return this.m_IsGeoTagDialogShown;
    }
    
    // Check whether application has SIE installed or not.
    public final boolean hasSIE()
    {
        // Loads from the preference cache when needed. This also sets m_IsSIEFromDB to false, so a
        // later getSIEBundle(true) reloads from the provider.
        this.getSIEBundle(false);
        return this.m_HasSIE;
    }

    @Override
    public boolean invokeAsync(Runnable action)
    {
        // Returns false when the action is null or onCreate has not yet created the Handler;
        // otherwise it returns Handler.post's result.
        return action != null && m_Handler != null ? m_Handler.post(action) : false;
    }
    
    // Check whether current thread is main thread or not.
    public final boolean isMainThread()
    {
        return Thread.currentThread() == this.m_MainThread;
    }
    
    // Acquire shared large native buffer.
    public final long lockSharedLargeNativeBuffer()
    {
        // Returns 0 when the buffer is already locked or cannot be allocated. A non-zero result
        // must be handed back to unlockSharedLargeNativeBuffer, which is the only way to clear the
        // lock.
        long retVal = 0;
        synchronized(m_SyncLock)
        {
            // check buffer availability
            if(m_IsSharedLargeNativeBufferLocked)
            {
                return retVal;
            }
            
            // check buffer
            if(m_SharedLargeNativeBuffer == 0)
            {
                LOG.W(TAG, "lockSharedLargeNativeBuffer() - Reserve large native buffer");
                // Retries the allocation lazily, which covers an allocation that failed in
                // onCreate. It uses the current SHARED_LARGE_NATIVE_BUFFER_SIZE.
                m_SharedLargeNativeBuffer = com.htc.camera2.Memory.allocate(SHARED_LARGE_NATIVE_BUFFER_SIZE);
                if(m_SharedLargeNativeBuffer == 0)
                {
                    LOG.E(TAG, "lockSharedLargeNativeBuffer() - Fail to reserve large native buffer");
                    return 0;
                }
            }
            
            // lock buffer
            m_IsSharedLargeNativeBufferLocked = true;
            if (LOG.DEBUG) {
                LOG.V(TAG, String.format(Locale.US, "lockSharedLargeNativeBuffer()"
                    + " - Buffer : 0x%x, size : %d", m_SharedLargeNativeBuffer, SHARED_LARGE_NATIVE_BUFFER_SIZE));
            }
            retVal = m_SharedLargeNativeBuffer;
        }
        return retVal;
    }
    
    // Migrate preferences from the old preference file to the default shared preferences.
    private void migrateFromSense55()
    {
        // check if there is default preference items
        SharedPreferences newPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any existing entry in the default preferences means migration already happened or
        // settings were saved since, so nothing is copied.
        Map<String, ?> newPrefItems = newPrefs.getAll();
        if(newPrefItems.size() > 0)
        {
            LOG.V(TAG, "migrateFromSense55() - No need to migrate");
            return;
        }
        
        // check if there is old preference file
        try
        {
            // Any return or exception after this point still runs the finally block, so the old
            // file is deleted even when it turned out to be empty.
            SharedPreferences oldPrefs = this.getSharedPreferences("com.android.camera_preferences", Context.MODE_PRIVATE);
            Map<String, ?> oldPrefItems = oldPrefs.getAll();
            if(oldPrefItems.size() == 0)
            {
                LOG.V(TAG, "migrateFromSense55() - No old preference file, no need to migrate");
                return;
            }
            
            // copy preference items to default preference items
            LOG.V(TAG, "migrateFromSense55() - Migration start");
            SharedPreferences.Editor editor = newPrefs.edit();
            for(Map.Entry<String, ?> prefEntry : oldPrefItems.entrySet())
            {
                String name = prefEntry.getKey();
                Object value = prefEntry.getValue();
                // Boolean, Integer, Long and String keep their types. Any other non-null value,
                // such as a Float or a string set, is stored as its toString() text, and null
                // values are skipped.
                if(value instanceof Boolean)
                {
                    editor.putBoolean(name, (Boolean)value);
                }
                else if(value instanceof Integer)
                {
                    editor.putInt(name, (Integer)value);
                }
                else if(value instanceof Long)
                {
                    editor.putLong(name, (Long)value);
                }
                else if(value instanceof String)
                {
                    editor.putString(name, (String)value);
                }
                else if(value != null)
                {
                    editor.putString(name, value.toString());
                }
            }
            // apply() commits asynchronously, so the copied values are visible in memory at once
            // but written to disk later.
            editor.apply();
            LOG.V(TAG, "migrateFromSense55() - Migration end");
        }
        finally
        {
            // delete old preference file asynchronously
            AsyncTask<Void, Void, Void> deleteTask = new AsyncTask<Void, Void, Void>()
            {

                @Override
                protected Void doInBackground(Void... params)
                {
                    // Rebuilds the preference file path as the shared_prefs folder next to the
                    // files directory. The delete runs on an AsyncTask background thread, off the
                    // main thread.
                    String prefFilePath = Path.combine(
                        Path.combine(getFilesDir().getParent(), "shared_prefs"),
                        "com.android.camera_preferences.xml");
                    LOG.V(TAG, "migrateFromSense55() - Delete old preference file '", prefFilePath, "'");
                    FileUtility.deleteFile(prefFilePath);
                    return null;
                }
                
            };
            deleteTask.execute();
        }
    }

    // Notify that customization is changed.
    final synchronized void notifyCustomizationChanged() {
        // Removing the cached string makes the next getCustomizedBundle(false) find no key and
        // read the content provider again.
        LOG.W(TAG, "notifyCustomizationChanged() - Clear saved customization data");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("pref_customization_data");
        editor.apply();
        // Clearing the cached bundle forces getSIEBundle to reload before FeatureConfig and
        // CameraSettings rebuild their values.
        this.m_SIEBundle = null;
        FeatureConfig.initialFromSIEBoundle();
        CameraSettings.updateGlobalDefaultValue();
    }

    // Notify that an instance of HTCCamera is created,
    // return true if the instance is first instance.
    boolean notifyInstanceCreated(HTCCamera newInstance) {
        // check thread
        if (!this.isMainThread()) {
            // Instance bookkeeping and receiver registration are only done on the main thread,
            // because the fields are unsynchronized.
            throw new IllegalAccessError();
        }

        // increase instance count 
        ++this.m_InstanceCount;
        // Read before clearing, so only the first call in the process returns true.
        boolean isFirstInstance = this.m_IsFirstInstance;
        this.m_IsFirstInstance = false;

        // clean up reference list
        for (int i = m_InstanceReferences.size() - 1; i >= 0; --i)
        {
            Object reference = this.m_InstanceReferences.get(i).get();
            if (reference == null)
            {
                this.m_InstanceReferences.remove(i);
            }
        }
        
        // add new instance reference
        this.m_InstanceReferences.add(new WeakReference<Object>(newInstance));
        
        // logging
        if (this.m_InstanceCount == this.m_InstanceReferences.size()) {
            LOG.V(TAG, "notifyInstanceCreated() - Active instance count : ", this.m_InstanceCount);
        }
        else {
            LOG.W(TAG, "notifyInstanceCreated() - Active instance count : "
                    + this.m_InstanceCount + ", total instance count : " + this
                    .m_InstanceReferences.size());
        }

        // initialize
        if (this.m_InstanceCount == 1)
        {
            LOG.V(TAG, "notifyInstanceCreated() - Initialize");
            if (FeatureConfig.isSimCardStateMonitorNeeded())
            {
                IntentFilter intentFilter = new IntentFilter(CameraApplication.telephonyIntents_ACTION_SIM_STATE_CHANGED);
                this.registerReceiver(this.m_SimCardStateIntentReceiver, intentFilter);
                this.onSimCardStateChanged(null);
            }
        }
        return isFirstInstance;
    }
    
    // Notify that an instance of HTCCamera is destroyed.
    void notifyInstanceDestroyed(HTCCamera instance)
    {
        // check thread
        if(!this.isMainThread())
        {
            // Same main-thread rule as notifyInstanceCreated, since both change m_InstanceCount.
            throw new IllegalAccessError();
        }
        
        // check instance count
        if(this.m_InstanceCount <= 0)
        {
            // Guards against an unmatched destroy, which would drive the count negative and
            // unregister the receiver twice.
            LOG.E(TAG, "notifyInstanceDestroyed() - Instance count is " + this.m_InstanceCount);
            return;
        }
        
        // decrease instance count 
        --this.m_InstanceCount;
        
        // deinitialize
        if(this.m_InstanceCount == 0)
        {
            LOG.V(TAG, "notifyInstanceDestroyed() - Deinitialize");
            if(FeatureConfig.isSimCardStateMonitorNeeded())
            {
                this.unregisterReceiver(this.m_SimCardStateIntentReceiver);
            }
        }

        // deinitialize WriteMediaManager
        if (m_WriteMediaManager != null) {
            // Runs on every destroy, not only when the last instance goes away.
            m_WriteMediaManager.deinitialize();
        }
    }
    
    // Called when CameraApplication is created.
    @Override
    public void onCreate() 
    {
        // The start timer is taken first so that the interval checked at the end covers the whole
        // of onCreate.
        m_OnCreateStartProfTimer = Profiler.startTimer("CameraApplication.OnCreate.Start");
        
        // setup reference
        synchronized(CURRENT_LOCK) {
            // The instance is published before any other setup, so threads blocked in current()
            // wake as early as possible. They may therefore see an object whose Handler and main
            // thread are not yet set.
            m_ThisApplication = this;
            CURRENT_LOCK.notifyAll();
        }
        LOG.V(TAG, "onCreate");
        
        // migrate from Sense 5.5 version
        this.migrateFromSense55();
        
        // load native library
        CameraNativeLibrary.load();
        
        // check whether device ram is small or not
        if(DisplayDevice.isSmallRamDevice())
        {
            // This must happen before the allocation below. On small-RAM devices the buffer used
            // by onCreate, lock and unlock becomes 64 MiB instead of 128 MiB.
            SHARED_LARGE_NATIVE_BUFFER_SIZE = 64 * 1024 * 1024;
        }
        
        // keep current thread
        this.m_MainThread = Thread.currentThread();
        // The no-argument Handler binds to the calling thread's Looper, so messages run on the
        // main thread that onCreate runs on.
        this.m_Handler =  new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // A polling step. With both queues empty, the foreground service is stopped;
                    // otherwise the same check is posted again in 1000 ms. For example, with 2
                    // encodes pending, the check repeats each second until EncodeProc has removed
                    // both.
                    case MSG_CHECK_ENCODE_COMPLETED:
                        int EncodingQueueSize = 0;
                        int SavingQueueSize = 0;
                        if (mEncodeNV21ImageTaskList != null) {
                            EncodingQueueSize = mEncodeNV21ImageTaskList.size();
                        }
                        if(mSaveJpegImageTaskList != null) {
                            SavingQueueSize = mSaveJpegImageTaskList.size();
                        }
                        LOG.W(TAG,"MSG_CHECK_ENCODE_COMPLETED " + "Encoding:"+ EncodingQueueSize + " Saving:" + SavingQueueSize );

                        if (EncodingQueueSize+SavingQueueSize == 0) {  // no task
                            LOG.W(TAG,"MSG_CHECK_ENCODE_COMPLETED Stop foreground service" );
                            setCameraForegroundService(false);
                        } else { // has task
                            MessageHandler.sendEmptyMessageDelayed(m_Handler, MSG_CHECK_ENCODE_COMPLETED, 1000);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        MediaProvider.initialize();
        ColorMultiplyRenderer.initialize();
        
        // initialize large native buffer
        LOG.V(TAG, "onCreate() - Reserve large native buffer");
        // A zero result is only logged here; lockSharedLargeNativeBuffer tries to allocate again
        // later.
        this.m_SharedLargeNativeBuffer = com.htc.camera2.Memory.allocate(SHARED_LARGE_NATIVE_BUFFER_SIZE);
        if(this.m_SharedLargeNativeBuffer != 0)
        {
            if (LOG.DEBUG) {
                LOG.V(TAG, String.format(Locale.US, "onCreate() - Shared large native buffer"
                    + " : 0x%x, size : %d", this.m_SharedLargeNativeBuffer, SHARED_LARGE_NATIVE_BUFFER_SIZE));
            }
        }
        else
        {
            LOG.E(TAG, "onCreate() - Fail to reserve large native buffer");
        }
        m_WriteMediaManager = new WriteMediaManager();
        // When WriteMediaManager reports that every save task is done, the foreground service is
        // stopped, independently of the NV21 polling.
        m_WriteMediaManager.setSaveAllTaskCompletedListener(new WriteMediaManager.SaveAllTaskCompletedListener() {
            @Override
            public void OnSaveAllTaskCompleted() {
                setCameraForegroundService(false);
            }
        });
        // The base onCreate runs only after all of this class's setup.
        super.onCreate();
        this.m_OnCreateEndProfTimer = Profiler.startTimer("CameraApplication.OnCreate.End");
        Profiler.checkInterval(m_OnCreateStartProfTimer, m_OnCreateEndProfTimer);
    }
    
    // SIM card state monitor
    private final BroadcastReceiver m_SimCardStateIntentReceiver = new BroadcastReceiver()
    {

        // Only SIM_STATE_CHANGED is acted on, and the state string is read from the "ss" extra.
        @SuppressWarnings("synthetic-access")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(CameraApplication.telephonyIntents_ACTION_SIM_STATE_CHANGED.equals(action))
            {
                onSimCardStateChanged(intent.getStringExtra("ss"));
            }
        }
        
    };
    
    // Called when SIM card state is changed
    private void onSimCardStateChanged(String state)
    {
        LOG.V(TAG, "onSimCardStateChanged(", state, ")");
        // The operator stays null for ABSENT. A null state, as used by the initial call, or IMSI
        // or LOADED reads the operator from TelephonyManager. Any other state returns without
        // touching the property.
        String operator = null;
        if (CameraApplication.telephonyIntents_INTENT_VALUE_ICC_ABSENT.equals(state))
        { }
        else if(state == null || CameraApplication.telephonyIntents_INTENT_VALUE_ICC_IMSI.equals(state) || CameraApplication.telephonyIntents_INTENT_VALUE_ICC_LOADED.equals(state))
        {
            TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
            if(tm == null)
            {
                LOG.E(TAG, "onSimCardStateChanged() - No TelephonyManager");
            }
            else
            {
                operator =  tm.getSimOperator();
            }
        }
        else
        {
            return;
        }
        this.m_BaseObjectProxy.setReadOnlyProperty(PROPERTY_SIM_OPERATOR, operator);
    }

    // Called when CameraApplication is terminated.
    @Override
    public void onTerminate() 
    {
        // destroy all properties
        Property.destroyAllProperties(this.m_PropertyOwnerKey);
        
        // base implementation
        super.onTerminate();
    }
    
    // remove event handler
    @Override
    public <TEventArgs extends EventArgs> void removeEventHandler(EventKey<TEventArgs> key, EventHandler<? super TEventArgs> handler)
    {
        // Removal follows the same main-thread rule as adding. A null handler is ignored, and
        // ArrayList.remove drops only the first equal entry, so a handler added twice must be
        // removed twice.
        if(key == EVENT_UNHANDLED_EXCEPTION) {
            if(!isMainThread()) {
                throw new IllegalAccessError();
            }
            if(handler != null) {
                this.m_UnhandledExceptionHandlers.remove(handler);
            }
        } else {
            this.m_BaseObjectProxy.removeEventHandler(key, handler);
        }
    }

    @Override
    public <TValue> void removePropertyChangedCallback(PropertyKey<TValue> property, PropertyChangedCallback<? super TValue> callback) {
        this.m_BaseObjectProxy.removePropertyChangedCallback(property, callback);
    }
    
    // Set whether geo-tag dialog is shown or not.
    public final void setIsGeoTagDialogShown(boolean isShow)
    {
        // A plain flag with no synchronization; readers see it through isGeoTagDialogShown.
        this.m_IsGeoTagDialogShown = isShow;
    }
    
    @Override
    public <TValue> boolean setProperty(PropertyKey<TValue> key, TValue value)
    {
        return this.m_BaseObjectProxy.setProperty(key, value);
    }
    
    // Release shared large native buffer.
    public final void unlockSharedLargeNativeBuffer(long buffer)
    {
        // Unlocking only proceeds when the buffer is locked and the caller passes the exact
        // address lock returned; otherwise a warning is logged and the lock stays as it is.
        synchronized(m_SyncLock)
        {
            if(!this.m_IsSharedLargeNativeBufferLocked)
            {
                LOG.W(TAG, "unlockSharedLargeNativeBuffer() - Buffer is not locked");
            }
            else if(this.m_SharedLargeNativeBuffer != buffer)
            {
                LOG.W(TAG, "unlockSharedLargeNativeBuffer() - Invalid buffer");
            }
            else
            {
                long oldBuffer = this.m_SharedLargeNativeBuffer;
                // The buffer is reallocated at the current size and its address may change, as the
                // Prev/New log shows. Callers must not keep using the old address after unlocking.
                this.m_SharedLargeNativeBuffer = com.htc.camera2.Memory.reallocate(buffer, SHARED_LARGE_NATIVE_BUFFER_SIZE);
                if (LOG.DEBUG) {
                    LOG.V(TAG, String.format(Locale.US, "unlockSharedLargeNativeBuffer()"
                        + " - Prev buffer : 0x%x, New buffer : 0x%x, size : %d", oldBuffer, this.m_SharedLargeNativeBuffer, SHARED_LARGE_NATIVE_BUFFER_SIZE));
                }
                this.m_IsSharedLargeNativeBufferLocked = false;
            }
        }
    }

    public Boolean isBootCompletedIntentReceived()
    {
        return this.m_IsBootCompletedIntentReceived;
    }
    /**
     * The Boolean argument is unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public void setBootCompletedIntentState(Boolean isReceived)
    {
        this.m_IsBootCompletedIntentReceived = isReceived;
    }

    public Boolean isPrelaunched()
    {
        return this.m_IsPrelaunched;
    }
    /**
     * This is a one-way flag: nothing in this class sets it back to false.
     */
    public void setPrelaunched()
    {
        this.m_IsPrelaunched = true;
    }

    /**
     * The cached preference string has three outcomes. A missing key means reading the provider,
     * an empty string means a recorded absence that returns null, and any other text is
     * Base64-decoded into the parcel bytes. Passing isForceDB true skips the cache and always
     * queries the provider.
     */
    private static Bundle getCustomizedBundle(Context context, boolean isForceDB)
    {
        byte[] customization_data = null;
        
        // check if we have cached properties
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!isForceDB)
        {
            String data = prefs.getString("pref_customization_data", null);
            if (data != null)
            {
                LOG.V(TAG, "getCustomizedBundle() - Use saved data");
                // The empty string is what the method itself stores when the provider has no row,
                // so the provider is not queried again until the key is removed.
                if (data.length() <= 0)
                {
                    LOG.W(TAG, "getCustomizedBundle() - No data");
                    return null;
                }
                customization_data = Base64.decode(data, Base64.DEFAULT);
            }
        }
        
        if (customization_data == null)
        {
            LOG.W(TAG, "getCustomizedBundle() - Read from content provider");
            
            // Take the customization string from the customization provider
            ContentResolver cr = context.getContentResolver();
            String uriStr = "content://customization_settings/SettingTable/HTCCamera_properties";
            Uri CONTENT_URI = Uri.parse(uriStr);
            ContentProviderClient client = null;
            Cursor cursor = null;
            try
            {
                // If no provider answers, client is null and the query throws. The Throwable catch
                // below turns that into a null result, and no cache is written.
                client = cr.acquireUnstableContentProviderClient(CONTENT_URI);
                cursor = client.query(CONTENT_URI, null, null, null, null);
                if (cursor == null)
                {
                    LOG.E(TAG, "The cursor of the content resolver is null.");
                    return null;
                }
                int valueColumnIndex = cursor.getColumnIndex("value");
                if (valueColumnIndex == -1)
                {
                    int totalColumns = cursor.getColumnCount();
                    LOG.E(TAG, "The table does not have the column 'value'");
                    for (int i = 0; i < totalColumns; i++) {
                        LOG.E(TAG, "columnName[" + i + "] = " + cursor.getColumnName(i));
                    }
                    return null;
                }
                
                // When the cursor is empty, moveToFirst leaves it after the last row. That case is
                // remembered as "" in preferences.
                cursor.moveToFirst();
                if (cursor.isAfterLast())
                {
                    LOG.E(TAG, "getCustomizedBundle() - No data");
                    
                    // save empty data
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pref_customization_data", "");
                    editor.apply();
                    
                    return null;
                }
                // Only the first row's "value" blob is used, and any further rows are ignored.
                customization_data = cursor.getBlob(valueColumnIndex);
                
                // save data
                SharedPreferences.Editor editor = prefs.edit();
                // The blob is cached as Base64 text, so later calls without isForceDB skip the
                // provider.
                editor.putString("pref_customization_data", Base64.encodeToString(customization_data, Base64.DEFAULT));
                editor.apply();
            }
            catch(Throwable e)
            {
                // Any failure returns null without caching, so the next call tries the provider
                // again.
                LOG.E(TAG, "getCustomizedBundle() - Error occurs", e);
                return null;
            }
            finally
            {
                // The cursor and client are released on every path, including the early returns
                // and the exception.
                if (cursor != null)
                {
                    cursor.close();
                }
                if (client != null)
                {
                    client.release();
                }
            }
        }
        
        // Convert the returning blob to a Bundle object.
        return binaryArrayToBundle(customization_data);
    }

    /**
     * The bytes must be in Parcel marshalled form. The data position is rewound to 0 after
     * unmarshall so that readFromParcel starts at the beginning, and the Parcel is recycled once
     * the Bundle has been read.
     */
    private static Bundle binaryArrayToBundle(byte[] arr)
    {
        Parcel p = Parcel.obtain();
        p.unmarshall(arr, 0, arr.length);
        p.setDataPosition(0);
        Bundle bundle = new Bundle();
        bundle.readFromParcel(p);
        p.recycle();
        return bundle;
    }

    /**
     * The service is started or stopped through the application context. Stopping a service that
     * is not running just returns false from stopService.
     */
    public void setCameraForegroundService( boolean bRun) {
        Intent intent =  new Intent(this, CameraForegroundService.class);
        if (bRun) {
            getApplicationContext().startService(intent);
        } else {
            getApplicationContext().stopService(intent);
        }
    }

    // Camera2 ImageManager
    public Cam2CacheImageManager mCacheImageManager;          // main camera
    public Cam2CacheImageManager mCacheImageManager_Sub;      // main camera, sub sensor
    public Cam2CacheImageManager mCacheImageManager_Front;    // front camera
    public Cam2CacheImageManager mCacheImageManager_Front_Sub;// front camera, sub sensor

    /**
     * Main and main-sub managers are initialized with YUV_BUFFER_FRAMES_MAIN - 1, and the front
     * managers with YUV_BUFFER_FRAMES_FRONT - 1.
     */
    public void initCam2CacheImageManager() {
        if (mCacheImageManager != null) {
            mCacheImageManager.init(Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN - 1);
        }
    }
    public void initCam2CacheImageManager_Sub() {
        if (mCacheImageManager_Sub != null) {
            mCacheImageManager_Sub.init(Cam2CacheImageManager.YUV_BUFFER_FRAMES_MAIN - 1);
        }
    }
    public void initCam2CacheImageManager_Front() {
        if (mCacheImageManager_Front != null) {
            mCacheImageManager_Front.init(Cam2CacheImageManager.YUV_BUFFER_FRAMES_FRONT - 1);
        }
    }
    public void initCam2CacheImageManager_Front_Sub() {
        if (mCacheImageManager_Front_Sub != null) {
            mCacheImageManager_Front_Sub.init(Cam2CacheImageManager.YUV_BUFFER_FRAMES_FRONT - 1);
        }
    }

    // Stop the foreground service once all cached images are processed
    public void startCheckEncodeCompletedTimer() {
        // If any non-null cache manager is not ready to close, a single check is scheduled for
        // 2000 ms later; otherwise the foreground service is stopped at once. The scheduled
        // message is handled by the Handler from onCreate, which looks only at the two task
        // queues, not at these managers.
        LOG.V(TAG,"startCheckEncodeCompletedTimer()");
        boolean bHDRisProcessing = false;

        if( mCacheImageManager != null && !mCacheImageManager.isReadyToClose(true)) {
            LOG.V(TAG, "startCheckEncodeCompletedTimer() mCacheImageManager is not ready to close");
            bHDRisProcessing = true;
        }
        if( mCacheImageManager_Front != null && !mCacheImageManager_Front.isReadyToClose(true)) {
            LOG.V(TAG, "startCheckEncodeCompletedTimer() mCacheImageManager_Front is not ready to close");
            bHDRisProcessing = true;
        }
        if( mCacheImageManager_Sub != null && !mCacheImageManager_Sub.isReadyToClose(true)) {
            LOG.V(TAG, "startCheckEncodeCompletedTimer() mCacheImageManager_Sub is not ready to close");
            bHDRisProcessing = true;
        }
        if( mCacheImageManager_Front_Sub != null && !mCacheImageManager_Front_Sub.isReadyToClose(true)) {
            LOG.V(TAG, "startCheckEncodeCompletedTimer() mCacheImageManager_Front_Sub is not ready to close");
            bHDRisProcessing = true;
        }

        // has image processing. Try again
        if( bHDRisProcessing) {
            if (m_Handler != null) {
                LOG.V(TAG,"startCheckEncodeCompletedTimer() send message");
                // Pending checks are removed first so that only one check is queued at a time.
                m_Handler.removeMessages(MSG_CHECK_ENCODE_COMPLETED);
                MessageHandler.sendEmptyMessageDelayed(m_Handler, MSG_CHECK_ENCODE_COMPLETED, 2000);
            } else {
                LOG.V(TAG,"startCheckEncodeCompletedTimer() m_Handler is null" );
            }

        } else {
            LOG.V(TAG,"startCheckEncodeCompletedTimer() close service");
            setCameraForegroundService(false);
        }
    }

    // For NV21 encode
    private List<EncodeNV21ImageTask> mEncodeNV21ImageTaskList = Collections.synchronizedList(new ArrayList<EncodeNV21ImageTask>());
    /**
     * Starts with no permits. Each SaveNV21Image call releases one permit, and the worker drains
     * the whole list per permit, so extra permits only cause passes that find the list empty.
     */
    private final Semaphore mEncodeNV21Semaphore = new Semaphore(0);
    /**
     * Drained by SaveJpegProc in the same way as the encode list, and signalled through
     * mSaveJpegImageSemaphore.
     */
    private List<EncodeNV21ImageTask> mSaveJpegImageTaskList = new ArrayList<EncodeNV21ImageTask>();
    private final  Semaphore mSaveJpegImageSemaphore = new Semaphore(0);


    /**
     * Thin wrappers so that each worker loop runs on its own thread.
     */
    private class EncodeNV21ImageTask_Thread extends Thread {
        public void run()
        {
            EncodeProc();
        }
    }
    private class SaveJpegImageTask_Thread extends Thread {
        public void run()
        {
            SaveJpegProc();
        }
    }

    /**
     * Idempotent: each worker is started at most once, and both then loop until interrupted.
     */
    public void startEncodeNV21Thread() {
       if( mEncodeThread == null) {
           mEncodeThread = new EncodeNV21ImageTask_Thread();
           mEncodeThread.start();
       }
        if( mSaveJpegImageThread == null) {
            mSaveJpegImageThread = new SaveJpegImageTask_Thread();
            mSaveJpegImageThread.start();
        }
    }
    private void EncodeProc() {
        LOG.W(TAG,"EncodeProc() - Start");
        while (true) {
            try {
                // Sleeps until SaveNV21Image releases a permit. Interruption is the only way out
                // of the loop.
                mEncodeNV21Semaphore.acquire();
            } catch (InterruptedException e) {
                LOG.E(TAG,"EncodeProc() - Interrupted");
                break;
            }
            LOG.W(TAG, "EncodeProc() +++");
            while (mEncodeNV21ImageTaskList.size()>0) {
                // remove(0) takes tasks in arrival order. The list is a synchronized list, so each
                // removal is atomic with respect to SaveNV21Image adding.
                EncodeNV21ImageTask task = mEncodeNV21ImageTaskList.remove(0);
                LOG.W(TAG, "EncodeProc() encode jpegTimestamp:" + task.jpegTimeStamp);
                String folder = task.pathSaveFile.directoryPath;
                LOG.W(TAG, "EncodeProc() encode ori:" + folder + "/" + task.pathSaveFile.fileName);
                // A free name is picked before encoding so that an existing file of the same name
                // is not overwritten.
                String filename =getAvailableFilename(folder,task.pathSaveFile.fileName);
                LOG.W(TAG, "EncodeProc() encode:" + folder + "/" + filename);

                // The rotation produces new buffer data, which replaces the reference held by the
                // task, using stride index 0 as the row stride.
                task.YUVBuffer = SoftwareEncode.RotateNV21(task.YUVBuffer,task.nImageWidth, task.nImageHeight, task.ImageStride[0], task.orientation);
                // For quarter turns, the dimensions swap. For example, 4000x3000 at 90 degrees
                // becomes 3000x4000, and both stride entries become 3000, which also changes the
                // caller's stride array because it is shared by reference.
                if (task.orientation == 90 || task.orientation == 270) {
                    int Tmp = task.nImageWidth;
                    task.nImageWidth = task.nImageHeight;
                    task.nImageHeight = Tmp;
                    task.ImageStride[0] = task.ImageStride[1] = task.nImageWidth;
                }
                // The pixels are now upright, so orientation is reset to 0. Exif then records a
                // normal orientation, and the media database is given 0 degrees.
                task.orientation = 0;
                // The returned name may differ from filename if another file claimed it during
                // encoding, and that returned name is what gets inserted.
                String newFilename = EncodeBySoftwareEncode(task, folder + "/", filename);
                LOG.W(TAG, "EncodeProc() insertDB "+ newFilename);
                MediaProvider.insertImage_Simple(CameraApplication.current().getApplicationContext(),
                        null, folder, newFilename, new Size(task.nImageWidth, task.nImageHeight),
                        null, task.capturetime, task.orientation, null, FileFormat.Jpeg);
            }
            LOG.W(TAG, "EncodeProc() ---");
        }
        LOG.W(TAG,"EncodeProc() - End");
    }

    /**
     * Encodes into a temporary file named with a leading underscore, checks the final name again
     * for a clash, then has appendExif build the final file from the temporary one. The folder
     * argument already ends with a slash.
     */
    private String EncodeBySoftwareEncode(EncodeNV21ImageTask task, String folder, String filename) {
        SoftwareEncode jpegEncoder = new SoftwareEncode();
        // Exif is built before encoding, from the task's already-rotated size and reset
        // orientation.
        SoftwareEncode.ExifInfo[] exifInfo = generateExifInfo(task);

        // encode image without Exif
        String TmpFilename = "_" + filename;
        LOG.W(TAG, "EncodeBySoftwareEncode() encodeWithoutExif "+ TmpFilename);
        jpegEncoder.encodeWithoutExif(task.YUVBuffer, task.nImageWidth,task.nImageHeight, task.ImageStride, folder, TmpFilename);

        // rename if filename is already exist.
        String newFilename=getAvailableFilename(folder,filename);
        if ( !newFilename.equals(filename) ) {
            LOG.W(TAG, "EncodeBySoftwareEncode() file exist. remane "+ filename + " to " + newFilename);
            filename = newFilename;
        }

        //add Exif to picture.
        LOG.W(TAG, "EncodeBySoftwareEncode() appendExif");
        jpegEncoder.appendExif(folder + filename, folder + TmpFilename, task.nImageWidth, task.nImageHeight, exifInfo);

        return filename;
    }
    public SoftwareEncode.ExifInfo[] generateExifInfo( EncodeNV21ImageTask task ) {
        int orientation =android.media.ExifInterface.ORIENTATION_NORMAL;
        // Any orientation other than 90, 180 or 270 keeps ORIENTATION_NORMAL.
        switch(task.orientation) {
            case 90:
                orientation=android.media.ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation=android.media.ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation=android.media.ExifInterface.ORIENTATION_ROTATE_270;
                break;
        }

        // Convert to Java TimeZone and DateFormat objects
        Date data=new Date(task.capturetime);
        String strDate=null;
        // The date is formatted only on API N and above, in the device's default time zone, using
        // the "yyyy:MM:dd HH:mm:ss" pattern. Below N, strDate stays null and is still added as the
        // DateTime value.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TimeZone timeZone = Calendar.getInstance().getTimeZone();
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            sDateFormat.setTimeZone(timeZone);
            strDate = sDateFormat.format(data);
        }

        List<SoftwareEncode.ExifInfo> listExif = new ArrayList<SoftwareEncode.ExifInfo>();
        listExif.add(new SoftwareEncode.ExifInfo(ExifInterface.TAG_IMAGE_WIDTH, task.nImageWidth));
        listExif.add(new SoftwareEncode.ExifInfo(ExifInterface.TAG_IMAGE_LENGTH, task.nImageHeight));
        listExif.add(new SoftwareEncode.ExifInfo(ExifInterface.TAG_ORIENTATION, orientation));
        listExif.add(new SoftwareEncode.ExifInfo(ExifInterface.TAG_DATE_TIME, strDate));

        // add main exif
        if (task.exifInfo != null) {
            listExif.add(new SoftwareEncode.ExifInfo(
                    ExifInterface.TAG_ISO_SPEED_RATINGS, task.exifInfo.ISO));
            // The denominator 10^9 treats the value as nanoseconds. For example, 10,000,000
            // becomes 10000000/1000000000, which is 1/100 s.
            listExif.add(new SoftwareEncode.ExifInfo(
                    ExifInterface.TAG_EXPOSURE_TIME, new com.htc.camera2.exif.Rational(task.exifInfo.ExposureTime, (long) Math.pow(10, 9)) ));
            listExif.add(new SoftwareEncode.ExifInfo(
                    ExifInterface.TAG_F_NUMBER, new com.htc.camera2.exif.Rational(Float.valueOf(task.exifInfo.FNumber*100).longValue(),100)));
            listExif.add(new SoftwareEncode.ExifInfo(
                    ExifInterface.TAG_FOCAL_LENGTH, new com.htc.camera2.exif.Rational(Float.valueOf(task.exifInfo.FocalLength*100).longValue(),100)));
        }

        // add GPS exif
        if( task.location != null ) {
            LOG.W(TAG, "EncodeBySoftwareEncode() add location  exif");
            // toExifLatLong stores only the magnitude, and the hemisphere goes into the separate
            // reference tag.
            com.htc.camera2.exif.Rational[] latitude = toExifLatLong(task.location.getLatitude());
            listExif.add(new SoftwareEncode.ExifInfo(ExifInterface.TAG_GPS_LATITUDE,  latitude));
            String latitudeRef = task.location.getLatitude() < 0 ? "S" : "N";
            listExif.add(new SoftwareEncode.ExifInfo( ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef));

            com.htc.camera2.exif.Rational[] longitude = toExifLatLong(task.location.getLongitude());
            listExif.add(new SoftwareEncode.ExifInfo(ExifInterface.TAG_GPS_LONGITUDE, longitude));
            String longitudeRef = task.location.getLongitude() < 0 ? "W" : "E";
            listExif.add(new SoftwareEncode.ExifInfo( ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef ));

            // The absolute altitude is kept in millimetres and truncated. For example, -12.3456 m
            // becomes 12345/1000, with reference byte 1 on the next lines for below sea level.
            listExif.add(new SoftwareEncode.ExifInfo(ExifInterface.TAG_GPS_ALTITUDE, new com.htc.camera2.exif.Rational(Double.valueOf( Math.abs(task.location.getAltitude()) * 1000).longValue(),1000)) );
            byte altitudeRef = (byte) (task.location.getAltitude() < 0 ? 1 : 0);
            listExif.add(new SoftwareEncode.ExifInfo(ExifInterface.TAG_GPS_ALTITUDE_REF, altitudeRef));

            listExif.add(new SoftwareEncode.ExifInfo(ExifInterface.TAG_GPS_PROCESSING_METHOD, "ASCII"));

            // GPS time stamp, in UTC
            Date GPS_data=new Date(task.location.getTime());

            String strGPSDate=null;
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SimpleDateFormat sGPSDateFormat = new SimpleDateFormat("yyyy:MM:dd");
                sGPSDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                strGPSDate = sGPSDateFormat.format(GPS_data);
            }
            // The date stamp is in UTC, and it is null below API N just like DateTime.
            listExif.add(new SoftwareEncode.ExifInfo(ExifInterface.TAG_GPS_DATE_STAMP, strGPSDate));

            com.htc.camera2.exif.Rational[] timestamp = new com.htc.camera2.exif.Rational[3];
            // The time of day is taken in UTC from the location time, so the hour stays in 0-23.
            long GPS_SecondOfDay = ((task.location.getTime() / 1000) % 86400 + 86400) % 86400;
            // For example, a location time of 90061000 ms gives 90061 s, which is 3661 s into the
            // day, or 1:01:01. A time of -1000 ms gives -1, which the added 86400 turns into
            // 86399, or 23:59:59.
            timestamp[0] = new com.htc.camera2.exif.Rational(GPS_SecondOfDay / 3600, 1);
            timestamp[1] = new com.htc.camera2.exif.Rational((GPS_SecondOfDay / 60) % 60, 1);
            timestamp[2] = new com.htc.camera2.exif.Rational(GPS_SecondOfDay % 60, 1);
            listExif.add( new SoftwareEncode.ExifInfo(ExifInterface.TAG_GPS_TIME_STAMP, timestamp));
        } else {
            LOG.W(TAG, "EncodeBySoftwareEncode() location is null ");
        }

        // The array keeps the insertion order: size, orientation and date first, then the optional
        // lens and GPS tags.
        return listExif.toArray(new SoftwareEncode.ExifInfo[listExif.size()] );
    }
    /**
     * Converts to degrees, minutes and hundredths of seconds, all truncated. For example,
     * 10.2578125 gives 10 degrees, then 15.46875 minutes, giving 15 minutes, and 0.46875 × 6000 =
     * 2812.5, so the seconds are 2812/100.
     */
    private com.htc.camera2.exif.Rational[] toExifLatLong(double value) {
        // convert to degrees, minutes and seconds (in 1/100)
        value = Math.abs(value);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        int seconds = (int) ((value - minutes) * 6000);

        com.htc.camera2.exif.Rational[] retVal = new com.htc.camera2.exif.Rational[3];
        retVal[0] = new com.htc.camera2.exif.Rational(degrees, 1);
        retVal[1] = new com.htc.camera2.exif.Rational(minutes, 1);
        retVal[2] = new com.htc.camera2.exif.Rational(seconds, 100);
        return retVal;
        }
    /**
     * Mirrors EncodeProc, but each task already holds finished JPEG bytes. They are written as
     * they are, then only the Exif orientation is patched and the file is inserted into the media
     * database.
     */
    private void SaveJpegProc() {
        LOG.W(TAG,"SaveJpegProc() - Start");
        while (true) {
            try {
                mSaveJpegImageSemaphore.acquire();
            } catch (InterruptedException e) {
                LOG.E(TAG,"SaveJpegProc() - Interrupted");
                break;
            }
            LOG.W(TAG, "SaveJpegProc() ++");
            while (mSaveJpegImageTaskList.size()>0) {
                EncodeNV21ImageTask task = mSaveJpegImageTaskList.remove(0);
                // An IOException fails only the current task, which is logged. The loop then
                // continues with the next queued task.
                try {
                    String folder = task.pathSaveFile.directoryPath;
                    String filename = getAvailableFilename(folder,task.pathSaveFile.fileName);
                    String filePath = folder + "/" + filename;
                    LOG.W(TAG, "SaveJpegProc() ++ filePath:"+ filePath + " jpegTimeStamp:" + task.jpegTimeStamp);
                    // save file
                    FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                    // The stream is closed even when the write throws, and the exception still
                    // reaches the catch below.
                    try {
                        fileOutputStream.write(task.JpegBuffer);
                    } finally {
                        fileOutputStream.close();
                    }
                    // update Exif orientation
                    int orientation =android.media.ExifInterface.ORIENTATION_NORMAL;
                    // Same degree-to-Exif mapping as generateExifInfo. Here the pixels are not
                    // rotated, so the rotation lives only in the Exif tag.
                    switch(task.orientation) {
                        case 90:
                            orientation=android.media.ExifInterface.ORIENTATION_ROTATE_90;
                            break;
                        case 180:
                            orientation=android.media.ExifInterface.ORIENTATION_ROTATE_180;
                            break;
                        case 270:
                            orientation=android.media.ExifInterface.ORIENTATION_ROTATE_270;
                            break;
                    }
                    LOG.W(TAG, "SaveJpegProc() ++ Exif+");
                    // Reopens the file just written and rewrites it with the new Orientation
                    // attribute through saveAttributes.
                    android.media.ExifInterface exif = new android.media.ExifInterface(filePath);
                    exif.setAttribute("Orientation", Integer.toString(orientation));
                    exif.saveAttributes();
                    LOG.W(TAG, "SaveJpegProc() ++ Exif-");
                    // export to database
                    MediaProvider.insertImage_Simple(CameraApplication.current().getApplicationContext(),
                            null, folder, filename, new Size(task.nImageWidth, task.nImageHeight),
                            null, task.capturetime, task.orientation, null, FileFormat.Jpeg);

                }catch (IOException e) {
                    android.util.Log.e("CameraApplication", "TestEncodeJpeg exception:", e);
                    e.printStackTrace();
                }
            }
            LOG.W(TAG, "SaveJpegProc() --");
        }
        LOG.W(TAG,"SaveJpegProc() - End");
    }
    /**
     * The task keeps the caller's buffer, stride array and location by reference, with no copies.
     * The caller must not reuse them until the task has been encoded.
     */
    public void SaveNV21Image(Path pathSaveFile, int imageWidth,int imageHeight,int[] imageStride, byte[] YUVBuffer, long capturetime, int orientation, long jpegTimeStamp, Location location, EncodeNV21_ExifInfo exifInfo) {
        EncodeNV21ImageTask task = new EncodeNV21ImageTask();
        task.pathSaveFile = pathSaveFile;
        task.nImageWidth  = imageWidth;
        task.nImageHeight = imageHeight;
        task.ImageStride = imageStride;
        task.YUVBuffer = YUVBuffer;
        task.capturetime = capturetime;
        task.orientation = orientation;
        task.jpegTimeStamp = jpegTimeStamp;
        task.location = location;
        task.exifInfo = exifInfo;

        // The task is added before the permit is released, so the worker never wakes to an empty
        // list for this task.
        mEncodeNV21ImageTaskList.add(task);
        mEncodeNV21Semaphore.release();

        // add timer for close service.
        m_Handler.removeMessages(MSG_CHECK_ENCODE_COMPLETED);
        // Each call replaces any pending check with one 1000 ms later. m_Handler is only created
        // in onCreate, so calling this earlier throws NullPointerException.
        MessageHandler.sendEmptyMessageDelayed(m_Handler, MSG_CHECK_ENCODE_COMPLETED, 1000);
    }

    /**
     * Parses the digits between index 4 and the last dot; for example, "ABCD0123.jpg" gives 123.
     * Non-numeric text is logged and gives 0. A name without a dot or shorter than four characters
     * makes substring throw, and that exception is not caught.
     */
    private int getFileNumber(String name ) {
        int nRet = 0;
        try {
            // skip the 4-character file name prefix
            nRet = Integer.valueOf(name.substring(4, name.lastIndexOf(".")));
        } catch (NumberFormatException e) {
            LOG.E(TAG, "name:" + name);
        }
        return nRet;
    }
    /**
     * Returns the name unchanged when no such file exists. Otherwise it asks DCFUtility for
     * default-style names with the counter increased by one each time until a free one is found,
     * so the prefix may differ from the original. No file is created here, so the name is not
     * reserved.
     */
    private String getAvailableFilename(String root, String name) {
        String newFilename = name;
        int fileCounter = getFileNumber(name);
        File f;
        while (true) {
            String path = root + "/" + newFilename;
            f = new File(path);
            if (f == null || !f.exists() ) {
                break;
            }
            // re-generate new filename
            newFilename = DCFUtility.getFileName( DCFInfo.DEFAULT, new FileCounter(++fileCounter), FileFormat.Jpeg);
        }
        return newFilename;
    }

    /**
     * Created in onCreate and deinitialized on every activity destroy; getWriteMediaManager
     * returns null before onCreate.
     */
    private WriteMediaManager m_WriteMediaManager = null;

    public WriteMediaManager getWriteMediaManager()
    {   return m_WriteMediaManager;
    }
 }
