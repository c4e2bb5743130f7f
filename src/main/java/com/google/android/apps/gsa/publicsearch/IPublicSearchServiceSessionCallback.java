/*
 * Defines a binder callback that a remote search service uses to push events to a session client.
 * The nested Stub unpacks each incoming transaction and forwards it to onServiceEvent, which
 * subclasses implement.
 */
package com.google.android.apps.gsa.publicsearch;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.aidl.BaseStub;
import com.google.android.aidl.Codecs;

public interface IPublicSearchServiceSessionCallback extends IInterface {
    void onServiceEvent(byte[] serializedServiceEvent, SystemParcelableWrapper systemParcelableWrapper) throws RemoteException;

    public abstract class Stub extends BaseStub implements IPublicSearchServiceSessionCallback {
        public Stub() {
            super("com.google.android.apps.gsa.publicsearch.IPublicSearchServiceSessionCallback");
        }

        @Override
        protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Transaction code 1 carries a byte array followed by a parcelable wrapper, read in
            // that order; any other code returns false to report it as not handled.
            if (code == 1) {
                onServiceEvent(data.createByteArray(), Codecs.createParcelable(data, SystemParcelableWrapper.CREATOR));
            } else {
                return false;
            }
            return true;
        }
    }
}
