package com.htc.camera2.ui;

import com.htc.camera2.base.EventArgs;
import com.htc.camera2.media.MediaInfo;

/**
 * Indicates thumbnail image data.
 */
public class ThumbnailImageEventArgs extends EventArgs
{
    /**
     * Associated media info of thumbnail image.
     */
    public final MediaInfo mediaInfo;

    /**
     * Initialize new ThumbnailImageEventArgs instance.
     * @param mediaInfo Associated media info.
     */
    public ThumbnailImageEventArgs(MediaInfo mediaInfo)
    {
        // The MediaInfo is stored as given, with no null check and no copy, so handlers share the
        // caller's object.
        this.mediaInfo = mediaInfo;
    }
}
