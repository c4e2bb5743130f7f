// Stand-in for the Google Photos special-types API's uri helpers
// (com.google.android.apps.photos.api.SpecialTypesApi): reads the id that ends a provider uri,
// type/<media store id> and data/<special type id>.
package com.google.android.apps.photos.api;

import android.net.Uri;

public final class SpecialTypesApi {

    public static long getMediaStoreIdFromQueryTypeUri(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    public static String getSpecialTypeIdFromQueryDataUri(Uri uri) {
        return uri.getLastPathSegment();
    }
}
