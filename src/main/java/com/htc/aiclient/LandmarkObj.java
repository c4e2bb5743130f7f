/*
 * Holds a landmark URI and a thumbnail URI with a version code, and moves them across a Parcel.
 * writeToParcel and readFromParcel use the same order (an int, then two strings), and CREATOR
 * rebuilds instances from that stream.
 */
package com.htc.aiclient;

import android.os.Parcel;
import android.os.Parcelable;

public class LandmarkObj implements Parcelable {
    protected int mVersionCode = 1;
    protected String mLandmarkUri = null;
    protected String mThumbnailUri = null;

    protected LandmarkObj(Parcel in) {
        readFromParcel(in);
    }

    public String getLandmarkUri() {
        return mLandmarkUri;
    }

    public String getThumbnailUri() {
        return mThumbnailUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mVersionCode);
        out.writeString(mLandmarkUri);
        out.writeString(mThumbnailUri);
    }

    public static final Creator<LandmarkObj> CREATOR = new Creator<LandmarkObj>() {
        @Override
        public LandmarkObj createFromParcel(Parcel in) {
            return new LandmarkObj(in);
        }

        @Override
        public LandmarkObj[] newArray(int size) {
            return new LandmarkObj[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel wrote them; if an exception is thrown, it is
     * only printed, and any field not yet read keeps its initial value (1 or null).
     */
    private void readFromParcel(Parcel in) {
        try {
            mVersionCode = in.readInt();
            mLandmarkUri = in.readString();
            mThumbnailUri = in.readString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
