package com.htc.lib1.mediamanager;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.htc.googlephotosprovider.LOG;

import java.util.ArrayList;
import java.util.UUID;

/**
 * <p>
 * APIs for accessing the My Collection.
 */
public class MediaManager
{

    public static interface onCollectionChangeListener
    {
        public void onCollectionChange();
    }

    public static interface onGrantPermissionListener
    {
        public void onGrantPermissionResult(String[] permission, int[] grantResults);
    }

    // private const
    private static final String TAG = "MediaManager";

    /**
     * One flag per connection, set in onServiceConnected and cleared on unbind or disconnect; when
     * both are false the object is released.
     */
    private static class BindStatus
    {
        boolean mbGPConnected = false;
        boolean mbSSRConnected = false;
    }

    // intent action for auto-bind
    private static final String MM_SERVICE_INTENT_ACTION = "com.htc.mediamanager.MMService";

    /**
     * Tried in this order; the first package whose service binds is used.
     */
    private static final String BIND_PACKAGE_LIST[] = new String[] {
            "com.htc.album",
            "com.htc.albumgp",
            "com.htc.camera2",
            "com.htc.mediamanager"
     };
    // private static
    private static BindStatus mBindStatus = null;

    private static IMediaCollectionManager mGrantPermissionService = null;

    private static IMediaCollectionManager mShouldShouldRationaleService = null;

    private static onGrantPermissionListener mGrantPermissionListener = null;

    /**
     * One random id per loaded class, sent with every listener registration from this process.
     */
    private static String mGrantPermissionStrUuid = UUID.randomUUID().toString();

    private static InternalOnGrantPermissionListener mInternalGrantPermissionListener = null;
    private static GPServiceConnection mGrantPermissionServiceConnection = new GPServiceConnection();

    private static ShouldShouldRationaleServiceConnection mShouldShouldRationaleServiceConnection = new ShouldShouldRationaleServiceConnection();

    /**
     * Private inner class ShouldShouldRationaleServiceConnection
     */
    private static class ShouldShouldRationaleServiceConnection implements ServiceConnection
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder)
        {
            LOG.D(TAG, "[ShouldShouldRationaleServiceConnection] onServiceConnected()");
            try
            {
                // Stored before the flag is set, in the same order as GPServiceConnection.
                setShouldShouldRationaleServiceObj(IMediaCollectionManager.Stub.asInterface(ibinder));
                // Update status.
                getBindStatusObj().mbSSRConnected = true;
            }
            catch (Exception e)
            {
                LOG.W(TAG, "[ShouldShouldRationaleServiceConnection] Exception = " + e.getMessage());
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            LOG.D(TAG, "[ShouldShouldRationaleServiceConnection] onServiceDisconnected()");
            // Cleared before the service object is dropped, mirroring the connect order.
            getBindStatusObj().mbSSRConnected = false;
            setShouldShouldRationaleServiceObj(null);

        }

    }

    /**
     * Private inner class GPServiceConnection
     */
    private static class GPServiceConnection implements ServiceConnection
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder)
        {
            LOG.D(TAG, "[GPServiceConnection] onServiceConnected()");
            try
            {
                // The service object is stored before the flag is set, so a caller in
                // grantPermissionsEx that sees the flag true also finds the object.
                setGrantPermissionServiceObj(IMediaCollectionManager.Stub.asInterface(ibinder));

                // Update status.
                getBindStatusObj().mbGPConnected = true;
            }
            catch (Exception e)
            {
                LOG.W(TAG, "[GPServiceConnection] Exception = " + e.getMessage());
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            LOG.D(TAG, "[GPServiceConnection] onServiceDisconnected()");
            getBindStatusObj().mbGPConnected = false;
            setGrantPermissionServiceObj(null);

        }

    }

    /**
     * Private inner class InternalOnGrantPermissionListener
     */
    private static class InternalOnGrantPermissionListener extends IonGrantPermissionListener.Stub
    {

        /**
         * Holds the application context of the first grantPermissionsEx call; it is used only to unbind after
         * a result.
         */
        private Context mContext;

        public InternalOnGrantPermissionListener(Context context)
        {

            mContext = context;
        }

        public void onGrantPermissionResult(String[] permission, int[] result) throws RemoteException
        {
            LOG.W(TAG, "[InternalOnGrantPermissionListener::onGrantPermissionResult], result =" + result);

            // Read once, so a concurrent grantPermissionsEx that replaces the listener cannot
            // change it partway through this call.
            onGrantPermissionListener listener = mGrantPermissionListener;

            try
            {
                if (listener != null)
                {
                    LOG.I(TAG, "[InternalOnGrantPermissionListener::onGrantPermissionResult], result = " + result);

                    listener.onGrantPermissionResult(permission, result);
                }
                else
                {
                    LOG.W(TAG, "[InternalOnGrantPermissionListener::onGrantPermissionResult], listener == null");
                }

                // Unbind service
                unbindService(mContext, mGrantPermissionServiceConnection);
            }
            catch (Exception e)
            {
                // Exceptions from the caller's listener or from unbinding stop here, so the
                // service still receives a normal reply.
                e.printStackTrace();
            }
        }
    }

    // private methods
    private static String autoBindMMService(Context context, ServiceConnection conn)
    {
        boolean bSuccess = false;

        // Returns the first package that binds, or null if none does; empty names are skipped.
        for (String sPackageName : BIND_PACKAGE_LIST)
        {
            if (TextUtils.isEmpty(sPackageName))
            {
                continue;
            }

            bSuccess = bindMMService(context, conn, sPackageName);
            LOG.D(TAG, "[autoBindMMService] bind MM Service Success = " + bSuccess + ", PackageName = " + sPackageName);

            if (bSuccess)
            {
                return sPackageName;
            }
        }
        return null;
    }

    private static boolean bindMMService(Context context, ServiceConnection conn, String packageName)
    {
        if (context == null || conn == null || TextUtils.isEmpty(packageName))
        {
            LOG.W(TAG, "[bindMMService], input parameter is wrong.");
            return false; // fail
        }

        Intent intent = new Intent(MM_SERVICE_INTENT_ACTION);
        intent.setPackage(packageName);

        // Binding on the application context keeps the connection independent of the lifecycle of
        // the context passed in; false means no matching service could be bound in that package.
        return (context.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE));
    }

    /**
     * Convert the URI from MediaManagerProvider to MediaProvider.
     *
     * @param uri
     * @return The URI of MediaProvider, else NULL.
     */
    public static Uri convertURI_MMPtoMP(Uri uri)
    {
        final String MMP_PATH = "content://mediamanager/media/";
        final String MP_PATH = "content://media/";
        Uri _result = null;

        if (uri == null)
        {
            LOG.W(TAG, "[convertURI_MMPtoMP]: Convert fail!");
        }
        else
        {
            String _scheme = uri.getScheme();
            String _authority = uri.getAuthority();
            String _uri = uri.toString();

            if (_uri != null)
            {
                LOG.I(TAG, "[convertURI_MMPtoMP] Input Uri: " + _uri);

                if ((_scheme != null && _scheme.equals("content")) && (_authority != null && _authority.equals("mediamanager")))
                {
                    _uri = _uri.replace(MMP_PATH, MP_PATH);
                    LOG.I(TAG, "[convertURI_MMPtoMP] Uri after convert:" + _uri);
                    _result = Uri.parse(_uri);
                }
                else
                {
                    LOG.I(TAG, "[convertURI_MMPtoMP] Input not MMP URI and return the original URI.");
                    _result = uri;
                }
            }
        }

        return _result;
    }

    /**
     * This method can return lost permissions, that represent that the permission has been changed by the user in settings.
     * <p>
     * The permission in the list indicate that the previously granting permission has been losted.
     * <p>
     * @param context The context you are querying in.
     * @return The lost permissions. Return null if there is without losted permission.
     */
    public static String[] getLostPermissions(Context context)
    {
        String[] permissions = null;

        // Below Android M (API 23) this always returns null without querying.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Bundle bundle = null;
            ContentResolver resolver = context.getContentResolver();

            if (resolver != null)
            {
                try
                {
                    bundle = resolver.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "MMP_CALL_COMMAND_GET_LOST_PERMISSION", null, null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (bundle != null)
            {
                ArrayList<String> lists = bundle.getStringArrayList("MMP_CALL_COMMAND_GET_LOST_PERMISSION_RESULT");
                // An empty list is reported as null, so callers never get an empty array.
                if ((lists != null) && (lists.size() != 0))
                {
                    permissions = lists.toArray(new String[lists.size()]);
                }
            }
        }

        return permissions;
    }

    /**
     * Created lazily and never returns null; after releaseBindStatusObj the next call starts with
     * both flags false.
     */
    private synchronized static BindStatus getBindStatusObj()
    {
        if (mBindStatus == null)
        {
            LOG.D(TAG, "[getBindStatusObj] new BindStatus()");
            mBindStatus = new BindStatus();
        }

        return mBindStatus;
    }

    /**
     * Unbinds only a connection whose flag is set, so repeat calls do nothing; once both flags are
     * false the status object is dropped.
     */
    private synchronized static void unbindService(Context context, ServiceConnection conn)
    {
        LOG.D(TAG, "[unbindService]");

        if (conn instanceof GPServiceConnection)
        {
            if (getBindStatusObj().mbGPConnected == true)
            {
                LOG.D(TAG, "[unbindService] GPServiceConnection");
                context.getApplicationContext().unbindService(conn);
                getBindStatusObj().mbGPConnected = false;
            }
        }
        else if (conn instanceof ShouldShouldRationaleServiceConnection)
        {
            if (getBindStatusObj().mbSSRConnected == true)
            {
                LOG.D(TAG, "[unbindService] ShouldShouldRationaleServiceConnection");
                context.unbindService(conn);
                getBindStatusObj().mbSSRConnected = false;
            }
        }

        if (getBindStatusObj().mbGPConnected == false && getBindStatusObj().mbSSRConnected == false)
        {
            releaseBindStatusObj();
        }
    }

    private synchronized static void releaseBindStatusObj()
    {
        LOG.D(TAG, "[releaseBindStatusObj]");
        mBindStatus = null;
    }

    private synchronized static IMediaCollectionManager getGrantPermissionServiceObj()
    {
        return mGrantPermissionService;
    }

    private synchronized static void setGrantPermissionServiceObj(IMediaCollectionManager service)
    {

        mGrantPermissionService = service;
    }

    private synchronized static void setShouldShouldRationaleServiceObj(IMediaCollectionManager service)
    {

        mShouldShouldRationaleService = service;
    }

    /**
     * Set together under the class lock, so the internal and caller listeners are replaced as a
     * pair.
     */
    private synchronized static void setGrantPermissionListener(InternalOnGrantPermissionListener internalListener, onGrantPermissionListener outsideListener)
    {

        mInternalGrantPermissionListener = internalListener;
        mGrantPermissionListener = outsideListener;
    }

    /**
     * Grant the permission for target packages.
     * <p>
     * The permissions will be granted for target packages in background. When it is done
     * <p>
     * the onGrantPermissionResult of your given onGrantPermissionListener will be called, and then the permission has been granted.
     * <p>
     * @param context
     * @param permission permission that you want to grant.
     * @param listener {@link onGrantPermissionListener} will be called when the permission has been granted.
     * @return Return false, when parameter is invalid or permission failed. Otherwise, return true.
     */
    public static boolean grantPermissions(Context context, String[] permission, onGrantPermissionListener listener)
    {
        LOG.D(TAG, "[grantPermissions]");

        return grantPermissionsEx(context, permission, listener, null);
    }

    /**
     * Grant the permission for target packages, with given bundle.
     * <p>
     * The permissions will be granted for target packages in background. When it is done
     * <p>
     * the onGrantPermissionResult of your given onGrantPermissionListener will be called, and then the permission has been granted.
     * <p>
     * @param context
     * @param permission permission that you want to grant.
     * @param listener {@link onGrantPermissionListener} will be called when the permission has been granted.
     * @param bundle specify some additional flags which will pass to the target package.
     * @return Return false, when parameter is invalid or permission failed. Otherwise, return true.
     */
    public static boolean grantPermissionsEx(Context context, String[] permission, onGrantPermissionListener listener, Bundle bundle)
    {
        LOG.D(TAG, "[grantPermissionsEx]");

        // Checks run in this order and return false before any binding: empty permissions, null
        // listener, then Android below M.
        if ((permission == null) || (permission.length == 0))
        {
            return false;
        }

        if (listener == null)
        {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return false;
        }

        // Built once; later calls reuse it, along with the context from the first call.
        if (mInternalGrantPermissionListener == null)
        {
            mInternalGrantPermissionListener = new InternalOnGrantPermissionListener(context.getApplicationContext());
        }

        // Only the latest caller's listener is kept; it also receives any result still pending
        // from an earlier request.
        mGrantPermissionListener = listener;
        setGrantPermissionListener(mInternalGrantPermissionListener, mGrantPermissionListener);

        if (getBindStatusObj().mbGPConnected == false)
        {
            // Trying to bind MM service directly.
            autoBindMMService(context, mGrantPermissionServiceConnection);

            // Waiting for connection...
            int loop = 0;
            try
            {
                // Polls every 100 ms up to 150 times, blocking the calling thread for at most
                // about 15 seconds until onServiceConnected sets the flag.
                while (loop < 150)
                {
                    if (getBindStatusObj() != null && getBindStatusObj().mbGPConnected == true)
                    {
                        break;
                    }
                    Thread.sleep(100);
                    loop++;
                }

            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
                return false; // failed
            }
        }

        if (getBindStatusObj() != null && getBindStatusObj().mbGPConnected == true)
        {
            try
            {
                // Registered first, so the callback is in place before the grant request is sent.
                getGrantPermissionServiceObj().setGrantPermissionListener(mGrantPermissionStrUuid, mInternalGrantPermissionListener);
                getGrantPermissionServiceObj().grantPermissionsEx(permission, bundle);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
                return false; // failed
            }
        }
        else
        {
            return false; // failed
        }

        return true;
    }
}
