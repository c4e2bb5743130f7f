package com.htc.camera2.media;

import android.graphics.Bitmap;
import android.net.Uri;

import com.htc.camera2.Handle;
import com.htc.camera2.component.IComponent;
import com.htc.camera2.io.Path;

import java.util.LinkedList;

/**
 * Thumbnail Image Pool
 */
public interface IThumbnailImagePool extends IComponent
{
    /**
     * Adds an entry Uri to the pool.
     * @param uri Entry Uri.
     * @return Whether operation successfuly or not.
     */
    boolean addUriWhenKeyGuardLocked(Uri uri);

    /**
     * Clears all entry Uri from pool.
     */
    void clearUri();

    /**
     * Create a thumbnail image from a Bitmap in pool.
     * @param bitmap source image
     * @param size Target image size.
     * @return Handle of created thumbnail image.
     */
    Handle createThumbnailImage(Bitmap bitmap, int size);

    /**
     * Create a thumbnail image from a Bitmap with associated Path in pool.
     * @param bitmap source image
     * @param path associated Path.
     * @param takenTime takenTime.
     * @param orientation image orientation.
     * @return Handle of created thumbnail image.
     */
    Handle createThumbnailImage(Bitmap bitmap, Path path, long takenTime, int orientation);

    /**
     * Create a thumbnail image from a byte array image in pool.
     * @param data byte array image.
     * @param size Target image size(width = height = size)
     * @return Handle of created thumbnail image.
     */
    Handle createThumbnailImage(byte[] data, int size);

    /**
     * Create a thumbnail image from a byte array image in pool.
     * @param data byte array image.
     * @param width Target image width
     * @param height Target image height
     * @return Handle of created thumbnail image.
     */
    Handle createThumbnailImage(byte[] data, int width, int height);

    /**
     * Create a thumbnail image from associated Path in pool.
     * @param path associated Path.
     * @param takenTime takenTime.
     * @param orientation image orientation.
     * @return Handle of created thumbnail image.
     */
    Handle createThumbnailImage(Path path, long takenTime, int orientation);

    /**
     * Create a thumbnail image from associated Path in pool.
     * @param handle thumbnail image handle.
     * @param path associated Path.
     * @param takenTime takenTime.
     */
    void createThumbnailImage(Handle handle, Path path, long takenTime);

    /**
     * Create a thumbnail image from a byte array image in pool.
     * @param data byte array image.
     * @param path associated Path.
     * @param takenTime takenTime.
     * @param orientation image orientation.
     * @return Handle of created thumbnail image.
     */
    Handle createThumbnailImage(byte[] data, Path path, long takenTime, int orientation);

    /**
     * Gets a list of entry Uri.
     * @return Entry Uri in list.
     */
    LinkedList<Uri> getSavedUrisWhenKeyGuardLocked();

    /**
     * Gets the associated thumbnail image from Path.
     * @param path Associated Path.
     * @param size target thumbnail image size.
     * @return Thumbnail image in Android bitmap.
     */
    Bitmap getThumbnailImage(Path path, int size);
}
