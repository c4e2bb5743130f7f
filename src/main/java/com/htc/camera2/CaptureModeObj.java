package com.htc.camera2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Provide the object for each captureMode including ModeName, ModeDisplayName, BackgroundImageId, ModeDescription, and SmallIconId.
 * 
 */
public class CaptureModeObj implements Parcelable
{
    /** No special contents. */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /** Write captureModeObj to parcel object. */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must match the Parcel constructor exactly. The id fields are Integer, so a
        // null value throws on unboxing here.
        dest.writeString(modeName);
        dest.writeString(modeDisplayName);
        dest.writeInt(backgroundImageId);
        dest.writeString(modeDescription);
        dest.writeInt(smallIconId);
    }

    /**
     * Retrieving the data from Parcel object. This should be in the same order with the order of writeToParcel method.
     * 
     * @param in the parcel object.
     */
    private CaptureModeObj(Parcel in)
    {
        // Reads in the same order writeToParcel writes; any added field must change in both places
        // together.
        modeName = in.readString();
        modeDisplayName = in.readString();
        backgroundImageId = in.readInt();
        modeDescription = in.readString();
        smallIconId = in.readInt();
    }

    /** Create object of a capture mode. */
    public CaptureModeObj(String name, String displayName, Integer backgroundImageId, String description, Integer smallIconId)
    {
        this.modeName = name;
        this.modeDisplayName = displayName;
        this.backgroundImageId = backgroundImageId;
        this.modeDescription = description;
        this.smallIconId = smallIconId;
    }

    /** Get name of the capture mode. */
    public String getName()
    {
        return modeName;
    }

    /** Get title of the capture mode. */
    public String getDisplayName()
    {
        return modeDisplayName;
    }

    /** Get image resource id of the background image. */
    public Integer getBackgroundImageId()
    {
        return backgroundImageId;
    }

    /** Get description of the capture mode. */
    public String getDescription()
    {
        return modeDescription;
    }

    /** Get image resource id of the small icon image. */
    public Integer getSmallIconId()
    {
        return smallIconId;
    }

    /** Name of the capture mode. */
    private String modeName;

    /** Title of the capture mode. */
    private String modeDisplayName;

    /** Image resource id of the background image. */
    private Integer backgroundImageId;

    /** Description of the capture mode. */
    private String modeDescription;

    /** Image resource id of the small icon image. */
    private Integer smallIconId;


    /** Interface of Parcelable.Creator. */
    public static final Parcelable.Creator<CaptureModeObj> CREATOR = new Parcelable.Creator<CaptureModeObj>()
    {
        @Override
        public CaptureModeObj createFromParcel(Parcel in)
        {
            return new CaptureModeObj(in);
        }

        @Override
        public CaptureModeObj[] newArray(int size)
        {
            return new CaptureModeObj[size];
        }
       
    };

}
