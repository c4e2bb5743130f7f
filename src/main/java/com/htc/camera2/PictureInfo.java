/*
 * Carries one captured picture's bytes along with a tag ID, capture handle, EXIF entries, JPEG
 * timestamp and a flag for skipping the save. The three constructors differ only in whether they
 * take the tag ID and the handle.
 */
package com.htc.camera2;

/**
 * Picture information.
 */
public class PictureInfo{
    public byte[] data;
    /**
     * Defaults to -1, which the constructors that take no tag ID also set explicitly.
     */
    public long tagId = -1;
    public CaptureHandle captureHandle;
    public SoftwareEncode.ExifInfo[] exifInfo;
    /**
     * Stays 0 until setJpegTimeStamp is called.
     */
    public long jpegTimestamp = 0;
    public boolean isSavingImageIgnored;

    public PictureInfo(byte[] pictureData) {
        this.data = pictureData;
        this.tagId = -1;
        this.captureHandle = null;
    }

    public PictureInfo(byte[] pictureData, long tagId) {
        this.data = pictureData;
        this.tagId = tagId;
        this.captureHandle = null;
    }

    public PictureInfo(byte[] pictureData, long tagId, CaptureHandle captureHandle) {
        this.data = pictureData;
        this.tagId = tagId;
        this.captureHandle = captureHandle;
    }

    public void setJpegTimeStamp(long timeStamp) {
        this.jpegTimestamp = timeStamp;
    }
}
