// Stand-in for the companion app's binder interface com.htc.aiclient.IonLandmarkCallbackListener,
// which no registry serves: how the companion service reports a landmark identification task. The
// companion app isn't on this device, so the stub serves only callers in this process.
package com.htc.aiclient;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IonLandmarkCallbackListener extends IInterface {

    void onSuccess(int taskId, LandmarkObj result, Bundle extra) throws RemoteException;

    void onError(int taskId, int errorCode, Bundle extra) throws RemoteException;

    void onCancelled(int taskId, Bundle extra) throws RemoteException;

    public static abstract class Stub extends Binder implements IonLandmarkCallbackListener {

        private static final String DESCRIPTOR = "com.htc.aiclient.IonLandmarkCallbackListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
