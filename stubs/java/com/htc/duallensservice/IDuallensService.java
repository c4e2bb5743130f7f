// Stand-in for the gallery app's binder interface com.htc.duallensservice.IDuallensService, which
// no registry serves: the dual-lens depth service that processes the camera's shots. That app
// isn't on this device; Stub.asInterface hands back an interface only for a binder of this
// process, and null for a remote one, whose protocol this stand-in doesn't speak.
package com.htc.duallensservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDuallensService extends IInterface {

    void initalizeEngine(String filePath, String source) throws RemoteException;

    void forceWarp(String operation) throws RemoteException;

    void resume() throws RemoteException;

    void abort() throws RemoteException;

    public static abstract class Stub extends Binder implements IDuallensService {

        private static final String DESCRIPTOR = "com.htc.duallensservice.IDuallensService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IDuallensService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IDuallensService ? (IDuallensService) local : null);
        }
    }
}
