/*
 * Holds the media store values of one picture. The constructor fixes the file path, names, mime
 * type, pixel size and time taken, while date added, orientation, location, byte size and content
 * uri are set later through setters. compareTo reads only the time taken and the path, so two
 * pictures with equal time and path count as one in a sorted set.
 */
package com.htc.guide;

import android.net.Uri;

import java.io.Serializable;

/**
 * Media store information of one picture taken in the guide. The history keeps these in a sorted
 * set, ordered by time taken and then by file path, and stores it serialized.
 */
public class GuidePictureInfo implements Serializable, Comparable<GuidePictureInfo> {

    /**
     * A serialized history can only be read back by a class with this same value; changing it
     * makes stored data fail to deserialize.
     */
    private static final long serialVersionUID = 2811583306390271049L;

    private final String mData;
    private final String mDisplayName;
    private final String mTitle;
    private final String mMimeType;
    private final int mWidth;
    private final int mHeight;
    private final long mDateTaken;
    private long mDateAdded;
    private int mOrientation;
    private double mLatitude;
    private double mLongitude;
    private long mSize;
    /**
     * Content uri as text, since Uri cannot be serialized.
     */
    private String mUri;

    public GuidePictureInfo(String data, String displayName, String title, String mimeType, int width, int height, long dateTaken) {
        mData = data;
        mDisplayName = displayName;
        mTitle = title;
        mMimeType = mimeType;
        mWidth = width;
        mHeight = height;
        mDateTaken = dateTaken;
    }

    @Override
    public int compareTo(GuidePictureInfo another) {
        if (mDateTaken != another.mDateTaken) {
            // Comparing instead of subtracting keeps the sign right for any two long times, where
            // a difference cast to int could wrap.
            return (mDateTaken < another.mDateTaken ? -1 : 1);
        }
        // Null paths sort first: two nulls give 0, and a null path against "/a.jpg" gives -1.
        if (mData == null || another.mData == null) {
            return (mData == another.mData ? 0 : (mData == null ? -1 : 1));
        }
        return mData.compareTo(another.mData);
    }

    /** File path. */
    public String getData() {
        return mData;
    }

    public long getDateAdded() {
        return mDateAdded;
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getHeight() {
        return mHeight;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public long getSize() {
        return mSize;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setDateAdded(long dateAdded) {
        mDateAdded = dateAdded;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setSize(long size) {
        mSize = size;
    }

    /**
     * Stored as text and not as a Uri so the object stays serializable; a null uri is kept as
     * null.
     */
    public void setUri(Uri uri) {
        mUri = (uri != null ? uri.toString() : null);
    }
}
