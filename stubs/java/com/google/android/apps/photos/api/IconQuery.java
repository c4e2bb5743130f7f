// Stand-in for the Google Photos special-types API's icon styles
// (com.google.android.apps.photos.api.IconQuery): the styles a provider serves icons in.
package com.google.android.apps.photos.api;

public final class IconQuery {

    public enum Type {
        BADGE,
        INTERACT,
        DIALOG
    }
}
