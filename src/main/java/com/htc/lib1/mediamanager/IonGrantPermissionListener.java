/*
 * Carries a permission-grant result across a Binder connection. asInterface wraps a remote IBinder
 * in a Proxy, whose onGrantPermissionResult writes the interface token, the permission strings and
 * the result ints into a Parcel and then transacts. On the receiving side, Stub.onTransact checks
 * the token, reads the two arrays in the same order and calls the local implementation. Both sides
 * depend on the shared DESCRIPTOR and transaction code.
 */
package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Grant permission result listener
 * <p>
 */
public interface IonGrantPermissionListener extends IInterface
{
    /**
     * <p>
     * Local-side IPC implementation stub.
     * <p>
     */
    public static abstract class Stub extends Binder implements IonGrantPermissionListener
    {
        private static class Proxy implements IonGrantPermissionListener
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public void onGrantPermissionResult(String[] permission, int[] grantResults) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    // The write order here must match the reads in onTransact: token, then
                    // strings, then ints.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(permission);
                    _data.writeIntArray(grantResults);
                    mRemote.transact(Stub.TRANSACTION_onGrantPermissionResult, _data, _reply, 0);
                    // Rethrows here any exception the receiving side recorded in the reply.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IonGrantPermissionListener";

        /**
         * Calls are dispatched on this code, so the Proxy and onTransact must use the same value.
         */
        static final int TRANSACTION_onGrantPermissionResult = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IonGrantPermissionListener interface, generating a
         * proxy if needed.
         */
        public static IonGrantPermissionListener asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface only yields an object when the binder lives in this process
            // under the same descriptor, so local callers skip Parcel marshalling entirely.
            if (((iin != null) && (iin instanceof IonGrantPermissionListener)))
            {
                return ((IonGrantPermissionListener) iin);
            }
            return new IonGrantPermissionListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            boolean returnValue;
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    returnValue = true;
                    break;
                case TRANSACTION_onGrantPermissionResult:
                    // Throws SecurityException when the caller's token differs from DESCRIPTOR,
                    // before any array is read.
                    data.enforceInterface(DESCRIPTOR);
                    String[] permission = data.createStringArray();
                    int[] grantResults = data.createIntArray();
                    this.onGrantPermissionResult(permission, grantResults);
                    // Writes the empty exception header that the Proxy's readException consumes.
                    reply.writeNoException();
                    returnValue = true;
                    break;
                default:
                    // Other codes fall through to Binder's default handling.
                    returnValue = super.onTransact(code, data, reply, flags);
            }
            return returnValue;
        }

    }

    void onGrantPermissionResult(String[] permission, int[] grantResults) throws RemoteException;
}
