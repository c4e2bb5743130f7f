package com.htc.camera2.imaging;

import android.graphics.Bitmap;
import android.net.Uri;

import com.htc.camera2.event.EventArgs;
import com.htc.camera2.io.Path;

/**
 * Argument of thumbnail event.
 */
public class ThumbnailEventArgs extends EventArgs
{
    /**
     * Initialize ThumbnailEventArgs instance.
     * @param contentUri The content data URI.
     * @param filePath The path to image file.
     * @param thumb Thumbnail bitmap instance.
     */
    public ThumbnailEventArgs(Uri contentUri, Path filePath, Bitmap thumb)
    {
        super();
        // All three values are stored as given and none is checked, so any may be null; the bitmap
        // is shared, not copied.
        this.contentUri = contentUri;
        this.filePath = filePath;
        this.thumbnailImage = thumb;
    }

    /// Content data URI.
    final public Uri contentUri;

    /// Path to image file.
    final public Path filePath;

    /// Thumbnail bitmap instance.
    final public Bitmap thumbnailImage;
}
