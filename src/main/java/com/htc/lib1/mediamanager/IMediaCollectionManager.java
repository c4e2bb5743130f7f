/*
 * Binder interface with two calls to a service that may run in another process. On the client side
 * Proxy writes the interface token and the arguments into a Parcel and transacts. It then rethrows
 * any exception the service reported. On the service side Stub.onTransact checks the token, reads
 * the arguments in the same order and calls the abstract methods. asInterface picks a direct
 * object or a Proxy. The transaction codes and the write order must match on both sides.
 */
package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of the media manager service that MediaManager binds to.
 */
public interface IMediaCollectionManager extends IInterface
{
    /**
     * Local-side IPC implementation stub.
     */
    public static abstract class Stub extends Binder implements IMediaCollectionManager
    {
        /**
         * Client-side proxy for the service in another process.
         */
        private static class Proxy implements IMediaCollectionManager
        {
            /**
             * Binder of the service; every call goes through its transact.
             */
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
            public void setGrantPermissionListener(String uuid, IonGrantPermissionListener listener) throws RemoteException
            {
                // Both parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    // The service checks this token with enforceInterface before it reads any
                    // argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(uuid);
                    // A null listener goes as a null binder, which Stub.asInterface turns back
                    // into null.
                    _data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // Flags 0 makes the call wait for the reply.
                    mRemote.transact(Stub.TRANSACTION_setGrantPermissionListener, _data, _reply, 0);
                    // Rethrows an exception written by the service, or returns normally after
                    // writeNoException.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void grantPermissionsEx(String[] permission, Bundle bundle) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(permission);
                    // A flag tells the other side whether a bundle follows.
                    if (bundle != null)
                    {
                        // With a bundle the parcel holds 1 followed by the bundle; without one it
                        // holds only 0. This matches the read in onTransact.
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_grantPermissionsEx, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IMediaCollectionManager";

        /**
         * Both processes must use the same numbers for the same calls.
         */
        static final int TRANSACTION_setGrantPermissionListener = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_grantPermissionsEx = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
            // finds it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IMediaCollectionManager interface, generating a proxy if
         * needed.
         */
        public static IMediaCollectionManager asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            // In the same process the stub itself is returned and calls are plain Java calls with
            // no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMediaCollectionManager)))
            {
                return ((IMediaCollectionManager) iin);
            }
            return new IMediaCollectionManager.Stub.Proxy(obj);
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
                // Answers a query for the interface name with the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    returnValue = true;
                    break;
                case TRANSACTION_setGrantPermissionListener:
                    // Throws SecurityException when the caller wrote a different token.
                    data.enforceInterface(DESCRIPTOR);
                    String uuid = data.readString();
                    IonGrantPermissionListener listener = IonGrantPermissionListener.Stub.asInterface(data.readStrongBinder());
                    this.setGrantPermissionListener(uuid, listener);
                    reply.writeNoException();
                    returnValue = true;
                    break;
                case TRANSACTION_grantPermissionsEx:
                    data.enforceInterface(DESCRIPTOR);
                    String[] permission = data.createStringArray();
                    // Reads the flag the proxy wrote before the bundle.
                    Bundle bundle = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.grantPermissionsEx(permission, bundle);
                    reply.writeNoException();
                    returnValue = true;
                    break;
                default:
                    // Other codes go to Binder's own handling.
                    returnValue = super.onTransact(code, data, reply, flags);
            }
            return returnValue;
        }
    }

    void setGrantPermissionListener(String uuid, IonGrantPermissionListener listener) throws RemoteException;

    void grantPermissionsEx(String[] permission, Bundle bundle) throws RemoteException;
}
