// Stand-in for the companion app's binder interface com.htc.aiclient.IhTCSenseCompanionAPIs, which
// no registry serves: the landmark identification requests of the companion service. The
// companion app isn't on this device; Stub.asInterface hands back an interface only for a binder
// of this process, and null for a remote one, whose protocol this stand-in doesn't speak.
package com.htc.aiclient;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IhTCSenseCompanionAPIs extends IInterface {

    boolean isServiceAvailable(int function, Bundle extra) throws RemoteException;

    int requestLandmarkIdentify(String language, String imageUrl) throws RemoteException;

    void cancelLandmarkIdentify(int taskId) throws RemoteException;

    void registerLandmarkCallbackListener(String callerId, IonLandmarkCallbackListener listener) throws RemoteException;

    void unregisterLandmarkCallbackListener(String callerId) throws RemoteException;

    boolean showLandmark(String landmarkUri) throws RemoteException;

    public static abstract class Stub extends Binder implements IhTCSenseCompanionAPIs {

        private static final String DESCRIPTOR = "com.htc.aiclient.IhTCSenseCompanionAPIs";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IhTCSenseCompanionAPIs asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IhTCSenseCompanionAPIs ? (IhTCSenseCompanionAPIs) local : null);
        }
    }
}
