/*
 * Binder interface exposing two boolean queries. Stub dispatches each incoming transaction by
 * code, checks the caller's interface token, then writes a no-exception header followed by 1 or 0.
 * Callers must use the same descriptor and transaction codes.
 */
package com.htc.camera2.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICameraBackgroundService extends IInterface
{
    boolean isSemiPersistentEnabled() throws RemoteException;
    boolean isPrelaunchEnabled() throws RemoteException;

    public static abstract class Stub extends Binder implements ICameraBackgroundService
    {
        public Stub()
        {
            // Lets queryLocalInterface return this stub directly to callers in the same process.
            attachInterface(this, "com.htc.camera2.service.ICameraBackgroundService");
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            boolean result = true;
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString("com.htc.camera2.service.ICameraBackgroundService");
                    break;
                }
                case TRANSACTION_isSemiPersistentEnabled:
                {
                    // Throws SecurityException if the caller's token does not match this
                    // descriptor.
                    data.enforceInterface("com.htc.camera2.service.ICameraBackgroundService");
                    boolean _result = isSemiPersistentEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case TRANSACTION_isPrelaunchEnabled:
                {
                    data.enforceInterface("com.htc.camera2.service.ICameraBackgroundService");
                    boolean _result = isPrelaunchEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                default:
                {
                    // Unknown codes fall back to Binder's default handling.
                    result = super.onTransact(code, data, reply, flags);
                    break;
                }
            }
            return result;
        }

        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION; reordering them breaks
         * existing clients.
         */
        static final int TRANSACTION_isSemiPersistentEnabled = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isPrelaunchEnabled = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
