// Stand-in for the Google search app's parcel wrapper
// (com.google.android.apps.gsa.publicsearch.SystemParcelableWrapper): carries one system
// Parcelable (or none) beside a serialized service event.
package com.google.android.apps.gsa.publicsearch;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wraps one Parcelable or null, written by writeParcelable and read back with this class's loader;
 * describeContents passes through.
 */
public class SystemParcelableWrapper implements Parcelable {

    public final Parcelable parcelable;

    public SystemParcelableWrapper(Parcelable parcelable) {
        this.parcelable = parcelable;
    }

    @Override
    public int describeContents() {
        return parcelable != null ? parcelable.describeContents() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(parcelable, flags);
    }

    public static final Parcelable.Creator<SystemParcelableWrapper> CREATOR = new Parcelable.Creator<SystemParcelableWrapper>() {
        @Override
        public SystemParcelableWrapper createFromParcel(Parcel source) {
            return new SystemParcelableWrapper(source.readParcelable(SystemParcelableWrapper.class.getClassLoader()));
        }

        @Override
        public SystemParcelableWrapper[] newArray(int size) {
            return new SystemParcelableWrapper[size];
        }
    };
}
