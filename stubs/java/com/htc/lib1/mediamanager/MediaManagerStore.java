// Stand-in for the phone maker's library class com.htc.lib1.mediamanager.MediaManagerStore, which
// no registry serves: the content URIs of the maker's media provider. That provider isn't here;
// the platform's MediaStore holds the same tables, so the URIs are MediaStore's.
package com.htc.lib1.mediamanager;

import android.net.Uri;
import android.provider.MediaStore;

public class MediaManagerStore {

    public static class Files {
        public static final Uri EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external");
    }

    public static class Images {
        public static final Uri EXTERNAL_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    public static class Video {
        public static final Uri EXTERNAL_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }
}
