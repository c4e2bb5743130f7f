// Stand-in for Google's AIDL parcel helpers (com.google.android.aidl.Codecs).
package com.google.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public final class Codecs {

    // A nullable parcelable: an int flag (0 for null) and then the object
    public static <T extends Parcelable> T createParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        if (parcel.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(parcel);
    }
}
