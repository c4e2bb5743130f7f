package com.htc.camera2;

import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.widget.PanoramaObject;

import java.nio.ByteBuffer;

/**
 * Wrapper for a native class that stitches multiple images together to create a panoramic image.
 * 
 * <p>{@link #initialize(long,int)} should be called before attaching the first image. Once attachments are made
 * via {@link #attachImage(byte[],int,int,UIRotation,int,int,int[],boolean,boolean)}, the resulting stitched image can be obtained via {@link #getImage()}.</p>
 * 
 * <p><strong>Important</strong>: these APIs are synchronous and hence those should be called on a worker thread.</p>
 */
public final class PanoramaStitcher
{
    //======== Static Methods ========
    // For loading the native library.
    static
    {
        // Loads the native library before any native method below is bound. Without it, the first
        // call fails with UnsatisfiedLinkError.
        CameraNativeLibrary.initialize();
    }

    // Status flags returned by attachImage.
    public static final int ATTACH_IMAGE_RETURN_VALUE_ATTACH_ERROR               = 0x80000000;
    /**
     * Results are bit flags combined with OR, so test them with a bitwise AND. ATTACH_ERROR is the
     * sign bit, so any result carrying it is negative. Success while moving right is 0x20000004.
     */
    public static final int ATTACH_IMAGE_RETURN_VALUE_ATTACH_SUCCESS             = 0x20000000;
    public static final int ATTACH_IMAGE_RETURN_VALUE_DIRECTION_NO               = 0x00000001;
    public static final int ATTACH_IMAGE_RETURN_VALUE_DIRECTION_LEFT             = 0x00000002;
    public static final int ATTACH_IMAGE_RETURN_VALUE_DIRECTION_RIGHT            = 0x00000004;
    public static final int ATTACH_IMAGE_RETURN_VALUE_DIRECTION_UP               = 0x00000008;
    public static final int ATTACH_IMAGE_RETURN_VALUE_DIRECTION_DOWN             = 0x00000010;
    public static final int ATTACH_IMAGE_RETURN_VALUE_RESULT_TOO_FAST            = 0x00002000;
    public static final int ATTACH_IMAGE_RETURN_VALUE_RESULT_BACKWARD            = 0x00004000;
    public static final int ATTACH_IMAGE_RETURN_VALUE_RESULT_TOO_NARROW          = 0x00008000;
    public static final int ATTACH_IMAGE_RETURN_VALUE_RESULT_DETECTION_FAILED    = 0x00010000;

    // For image stitching JNI.
    /**
     * Attaches an image with the specified thumbnail size.
     *
     * @param imageData Image data to attach.
     * @param naturalLongsideLength Long-side length of the image data specified earlier.
     * @param naturalShortsideLength Short-side length of the image data specified earlier.
     * @param rotation Rotation of specified image data.
     * @param thumbLongsideLength Long-side length of thumbnail to return (on successful attach.)
     * @param thumbShortsideLength Short-side length of thumbnail to return (on successful attach.)
     * @param thresholds Thresholds passed to the native stitcher.
     * @param isSourcelockedLandscape Whether the source is locked in landscape.
     * @param isYUV Whether the image is YUV color space; otherwise RGB color space.
     * @return Combination of ATTACH_IMAGE_RETURN_VALUE_* flags.
     */
    public static int attachImage(byte[] imageData, int naturalLongsideLength, int naturalShortsideLength, UIRotation rotation, int thumbLongsideLength, int thumbShortsideLength, int[] thresholds, boolean isSourcelockedLandscape, boolean isYUV)
    {
        // Direction passed to native: -1 for landscape-locked source, 1 otherwise.
        int orientation;
        if(isSourcelockedLandscape){
            orientation = -1;
        }
        else{
            orientation = 1;
        }

        return attachImage(imageData, naturalLongsideLength, naturalShortsideLength, orientation, thumbLongsideLength, thumbShortsideLength, thresholds, isYUV);
    }

    /**
     * Every native entry point is static synchronized on the class and takes no handle. Calls from
     * different threads are serialized and share one stitcher state.
     */
    public synchronized static native int attachImage(byte[] imageData, int naturalLongsideLength, int naturalShortsideLength, int orientation, int thumbLongsideLength, int thumbShortsideLength, int[] thresholds, boolean isYUV);

    public synchronized static native void finalizeStitcher();

    /**
     * Obtains the data of stitched image, if any, as an byte array.
     * @return Byte array representing the data of stitched panoramic image, or {@code null} if no stitched image yet.
     */
    public synchronized static native byte[] getImage();

    public synchronized static native boolean getThumbnailImage(ByteBuffer pixels, PanoramaObject panoramaObject);

    /**
     * Obtains the version number of native panorama stitching library as string.
     * @return Current version number of native panorama stitching library as string.
     */
    public synchronized static native String getVersion();

    /**
     * Per the class description, this must run before the first attachImage.
     */
    public synchronized static native boolean initialize(long capacity, int imageSize);

    //======== Methods ========

    /**
     * Prevent instantiation of this class.
     */
    private PanoramaStitcher()
    {
    }
}
