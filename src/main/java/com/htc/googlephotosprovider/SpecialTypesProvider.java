/*
 * Answers a special-types API for media items. A query on type/<id> looks up the MediaStore file
 * and returns its SpecialType name, and a query on data/<name> returns that type's display
 * columns. openFile on icon/<n>/<kind> serves a PNG of the matching drawable from the cache
 * directory, and delete on delete/<id> may remove a companion .dng file. attachInfo must run
 * first, because it sets up the certificate set, authority and UriMatcher that every entry point
 * uses. query, delete and openFile each begin with validateCallingPackage.
 */
package com.htc.googlephotosprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.apps.photos.api.IconQuery;
import com.google.android.apps.photos.api.SpecialTypesApi;
import com.google.android.apps.photos.signature.TrustedPartners;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class SpecialTypesProvider extends ContentProvider {
    private static final String TAG = "SpecialTypesProvider";
    /**
     * Taken from the manifest's ProviderInfo; used both for uri matching and for building icon
     * uris in queryData.
     */
    private String authority;
    /**
     * The single column of queryType's cursor, holding a SpecialType name().
     */
    private static final String[] TYPE_URI_PROJECTION = new String[] {
            "special_type_id",
    };


    private UriMatcher uriMatcher;
    /**
     * Static, set in onCreate to "_" plus the camera package's version name, or "_0" when that
     * package is absent; since it is part of each cache file name, a different camera version
     * produces new cache files instead of reusing earlier PNGs.
     */
    private static String htcCameraVersionName;

    // Codes returned by uriMatcher for the paths registered under the authority.
    private static final int QUERY_TYPES = 1;
    private static final int QUERY_DATA = 2;
    private static final int OPEN_FILE_BADGE = 3;
    private static final int OPEN_FILE_INTERACT = 4;
    private static final int OPEN_FILE_DIALOG = 5;
    private static final int DELETE_ITEMS = 6;

    private TrustedPartners trustedPartners;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // super.attachInfo invokes onCreate, so onCreate runs before trustedPartners, authority
        // and uriMatcher are assigned below and must not use them.
        super.attachInfo(context, info);
        // Certificate strings come from the R.array.trusted_certificates resource; duplicates
        // collapse in the set.
        Set<String> trustedCertificates = new HashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.trusted_certificates)));
        trustedPartners = new TrustedPartners(context, trustedCertificates);
        authority = info.authority;

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // In UriMatcher, "*" matches one segment of any text and "#" only digits, so
        // icon/abc/badge or delete/abc match nothing and the entry points throw
        // IllegalArgumentException.
        uriMatcher.addURI(authority, "type/*", QUERY_TYPES);
        uriMatcher.addURI(authority, "data/*", QUERY_DATA);
        uriMatcher.addURI(authority, "icon/#/badge", OPEN_FILE_BADGE);
        uriMatcher.addURI(authority, "icon/#/interact", OPEN_FILE_INTERACT);
        uriMatcher.addURI(authority, "icon/#/dialog", OPEN_FILE_DIALOG);
        uriMatcher.addURI(authority, "delete/#", DELETE_ITEMS);
    }

    @Override
    public boolean onCreate() {
        htcCameraVersionName = getCamera2VersionName();
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {
        // The caller check runs before matching, so a rejected caller gets SecurityException even
        // for an unrecognized uri.
        validateCallingPackage();

        switch (uriMatcher.match(uri)) {
            case QUERY_TYPES:
                return queryType(uri);
            case QUERY_DATA:
                return queryData(uri, projection);
            default:
                throw new IllegalArgumentException("Unrecognized uri: " + uri);
        }
    }

    /**
     * Only query, delete and openFile are supported; getType, insert and update all throw.
     */
    @Override
    public @Nullable String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nullable Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        LOG.D(TAG,"delete " + uri);
        validateCallingPackage();

        switch (uriMatcher.match(uri)) {
            case DELETE_ITEMS:
                // On N and later nothing is removed; the companion file is only looked up on older
                // releases, mirroring the split in queryType.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    LOG.D(TAG, "[delete] Skip JPG+DNG delete");
                } else {
                    long mediaStoreId= SpecialTypesApi.getMediaStoreIdFromQueryTypeUri(uri);
                    Uri newuri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(mediaStoreId + "").build();
                    Cursor cursor = getContext().getContentResolver().query(newuri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE},
                            null, null, null);
                    try {
                        if ((cursor != null) && (cursor.moveToFirst())) {
                            // Column 0 is DATA, the file path, by the projection order above.
                            String filPath = cursor.getString(0);
                            // Only a lowercase "jpg" ending qualifies; /x/IMG_1.jpg becomes
                            // /x/IMG_1.dng by dropping the last three characters.
                            if (filPath.endsWith("jpg")) {
                                String dngfilPath = filPath.substring(0, filPath.length() - 3).concat("dng");
                                File f = new File(dngfilPath);
                                if (f.exists() && !f.isDirectory()) {
                                    // The boolean result of delete is not checked.
                                    f.delete();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure is logged and swallowed, so the call still reports success.
                        LOG.W(TAG, "[delete] " + e.getMessage());
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // Returns 1 whether or not a file was removed, including on N and later.
                return 1;
            default:
                throw new IllegalArgumentException("Unrecognized uri: " + uri);
        }
    }

    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a one-column cursor with no rows when the item is missing, not special, or any step
     * throws, and one row with the SpecialType name otherwise.
     */
    private Cursor queryType(Uri uri) {
        long mediaStoreId = SpecialTypesApi.getMediaStoreIdFromQueryTypeUri(uri);
        MatrixCursor result = new MatrixCursor(TYPE_URI_PROJECTION);
        Uri newuri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(mediaStoreId + "").build();
        Cursor cursor = getContext().getContentResolver().query(newuri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE},
                null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String filPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                int mediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                SpecialType htc_type = SpecialType.NONE;
                if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    // Videos are classified by mp4TagParser.parseMp4FileTag on the file path.
                    htc_type = mp4TagParser.parseMp4FileTag(filPath);
                } else if(mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    // From N on, only a row whose own path ends in "dng" is RAW; before N, an
                    // image is RAW when a file with the same base name and a dng extension sits
                    // next to it, the same companion that delete removes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The comparison is case-sensitive, and a path shorter than three
                        // characters makes substring throw, which the catch below turns into an
                        // empty cursor.
                        if (filPath.substring(filPath.length() - 3, filPath.length()).equals("dng")) {
                            htc_type = SpecialType.RAW_TYPE;
                        }
                    } else {
                        String dngfilPath = filPath.substring(0, filPath.length() - 3).concat("dng");
                        File f = new File(dngfilPath);
                        if (f.exists() && !f.isDirectory()) {
                            htc_type = SpecialType.RAW_TYPE;
                        }
                    }
                }

                // Hyperlapse is reported only when Util.isAllowHyperlapseDevice allows it;
                // otherwise the item is treated as plain.
                if ((htc_type == SpecialType.HYPERLAPSE_TYPE) && (!Util.isAllowHyperlapseDevice())) {
                    htc_type = SpecialType.NONE;
                }
                if (htc_type != SpecialType.NONE && htc_type != SpecialType.UNKNOWN) {
                    result.addRow(new Object[] {
                            htc_type.name(),
                    });
                }
            }
        } catch (Exception e) {
            LOG.W(TAG, "[queryType] " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The name in the uri must equal a SpecialType constant name or valueOf throws
     * IllegalArgumentException. projection must be non-null and hold only the eight columns
     * handled below; any other column throws and no row is returned.
     */
    private Cursor queryData(Uri uri, String[] projection) {
        String specialTypeIdString = SpecialTypesApi.getSpecialTypeIdFromQueryDataUri(uri);
        SpecialType specialType = SpecialType.valueOf(specialTypeIdString);

        MatrixCursor result = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];

        // decide display style.
        String configuration = specialType.getConfiguration().getKey();
        // RAW_TYPE should display "badge" style if camera is not support RAW format picture.
        if (specialType.name().equals("RAW_TYPE")) {
            if (! Util.isCameraSupportRaw(getContext()))
                configuration = "badge";
        }

        // i tracks the position in projection, so each value lands in the column the caller asked
        // for, in the caller's order; for example, {"configuration", "special_type_name"} yields
        // {key, name}.
        int i = 0;
        for (String column : projection) {
            switch(column) {
                case "special_type_name":
                    row[i] = getContext().getString(specialType.nameResourceId);
                    break;
                case "special_type_description":
                    row[i] = getContext().getString(specialType.descriptionResourceId);
                    break;
                case "special_type_icon_uri":
                    // The path is icon/<iconResourceId>; openFile matches only when a badge,
                    // interact or dialog segment follows it.
                    row[i] = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath("icon").appendPath(String.valueOf(specialType.iconResourceId));
                    break;
                case "edit_activity_package_name":
                    // This and the next three columns are null for types that declare no such
                    // activity.
                    row[i] = specialType.getEditActivityPackageName();
                    break;
                case "edit_activity_class_name":
                    row[i] = specialType.getEditActivityClassName();
                    break;
                case "interact_activity_package_name":
                    row[i] = specialType.getInteractActivityPackageName();
                    break;
                case "interact_activity_class_name":
                    row[i] = specialType.getInteractActivityClassName();
                    break;
                case "configuration":
                    row[i] = configuration;
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized column in projection: " + column);
            }
            LOG.D(TAG, String.format("%s row[%d] = %s", column, i, row[i]));
            ++i;
        }
        result.addRow(row);
        return result;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        validateCallingPackage();
        if (!"r".equals(mode)) {
            LOG.W(TAG, "Unsupported mode: " + mode);
            throw new IllegalArgumentException("Unsupported mode: " + mode);
        }

        ParcelFileDescriptor ret;
        switch (uriMatcher.match(uri)) {
        case OPEN_FILE_BADGE:
            if (LOG.isDebug())
                LOG.I(TAG, "loading badge icon " + uri);
            ret = loadIcon(uri, IconQuery.Type.BADGE);
            break;
        case OPEN_FILE_INTERACT:
            if (LOG.isDebug())
                LOG.I(TAG, "loading interact icon " + uri);
            ret = loadIcon(uri, IconQuery.Type.INTERACT);
            break;
        case OPEN_FILE_DIALOG:
            if (LOG.isDebug())
                LOG.I(TAG, "loading dialog icon " + uri);
            ret = loadIcon(uri, IconQuery.Type.DIALOG);
            break;
        default:
            LOG.W(TAG, "Unrecognized format: " + uri);
            throw new IllegalArgumentException("Unrecognized format: " + uri);
        }

        return ret;
    }

    @Nullable
    private synchronized ParcelFileDescriptor loadIcon(Uri uri, IconQuery.Type type) throws FileNotFoundException {
        // Segment 0 is "icon" and segment 1 the number from icon/<n>/<kind>; "#" guarantees
        // digits, but a value beyond int range makes parseInt throw NumberFormatException.
        String cacheName = uri.getPathSegments().get(1);
        int resourceId = Integer.parseInt(cacheName);
        Resources resources = getContext().getResources();

        // The icon ids in the uri are the ones set in SpecialType.
        if (type == IconQuery.Type.BADGE) {
            // Each icon id set in SpecialType is mapped to a drawable for this kind; an unlisted
            // id returns null instead of throwing.
            if (resourceId == 822065) {
                resourceId = R.drawable.gallery_icon_indicator_hyperlapse_dark;
            } else if (resourceId == 823207) {
                resourceId = R.drawable.gallery_icon_indicator_slow_motion_dark;
            } else if (resourceId == 828775) {
                resourceId = R.drawable.gallery_icon_indicator_raw_dark;
            } else if (resourceId == 828985) {
                resourceId = R.drawable.gallery_icon_indicator_surround_sound_dark;
            } else {
                LOG.W(TAG, "loadIcon[" + IconQuery.Type.BADGE.name() + "] with invalidate icon id : " + resourceId);
                return null;
            }
            // With the camera package absent, id 823207 gives the cache name 823207_0_badge.
            cacheName = getCacheFileName(cacheName, "_badge");
        } else if (type == IconQuery.Type.DIALOG){
            if (resourceId == 822065) {
                resourceId = R.drawable.gallery_icon_hyperlapse_light_l;
            } else if (resourceId == 823207) {
                resourceId = R.drawable.gallery_icon_slow_motion_light_l;
            } else if (resourceId == 828775) {
                resourceId = R.drawable.gallery_icon_raw_light_l;
            } else if (resourceId == 828985) {
                resourceId = R.drawable.gallery_icon_surround_sound_light_l;
            } else {
                LOG.W(TAG, "loadIcon[" + IconQuery.Type.DIALOG.name() + "] with invalidate icon id : " + resourceId);
                return null;
            }
            cacheName = getCacheFileName(cacheName, "_dialog");
        } else if (type == IconQuery.Type.INTERACT){
            // Only hyperlapse has an interact icon.
            if (resourceId == 822065) {
                resourceId = R.drawable.gallery_icon_hyperlapse_dark_l;
            } else {
                LOG.W(TAG, "loadIcon[" + IconQuery.Type.INTERACT.name() + "] with invalidate icon id : " + resourceId);
                return null;
            }
            cacheName = getCacheFileName(cacheName, "_interact");
        }
        Drawable drawable = resources.getDrawable(resourceId);

        // Each mapped drawable must be a BitmapDrawable for this cast to succeed.
        BitmapDrawable bitDw = ((BitmapDrawable) drawable);
        Bitmap bitmap = bitDw.getBitmap();

        // The file is written once and reused by every later call with the same name; it is not
        // refreshed here, so a changed drawable only shows up under a new cache name.
        File temp = new File(getContext().getCacheDir(), cacheName);
        if (!temp.exists()) {
            LOG.D(TAG, String.format("generate cache file %s in %s", cacheName, getContext().getCacheDir()));
            OutputStream out = null;
            boolean written = false;
            try {
                out = new BufferedOutputStream(new FileOutputStream(temp));
                // PNG is lossless, so the quality value 90 has no effect; written becomes true
                // only if compress reports success.
                boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                // Closing here flushes the buffer before written is set; a flush failure throws
                // IOException and leaves written false, and the second close in finally has no
                // further effect.
                out.close();
                written = compressed;
            } catch (FileNotFoundException ex) {
                LOG.E(TAG, ex.toString());
                throw ex;
            } catch (IOException ex) {
                LOG.E(TAG, ex.toString());
                throw new FileNotFoundException(ex.getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        LOG.E(TAG, ex.toString());
                    }
                }
                // A failed or partial write deletes the file, so the exists check above never
                // serves a broken PNG on a later call.
                if (!written) {
                    temp.delete();
                }
            }
        } else {
            LOG.D(TAG, String.format("the cache icon %s exists, skip compress", cacheName));
        }

        return ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Throws SecurityException with no message when trustedPartners rejects the package name
     * returned by getCallingPackage.
     */
    private void validateCallingPackage() {
        LOG.D(TAG, "validateCallingPackage");
        String callingPackage = getCallingPackage();
        if (!trustedPartners.isTrustedApplication(callingPackage)) {
            throw new SecurityException();
        }
    }

    /**
     * Returns "_" plus the version name, or "_0" when the package is not installed, ready to be
     * inserted into cache file names.
     */
    private String getCamera2VersionName() {
        String versionName;

        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(Constants.CAMERA2_PACKAGE_NAME, 0);
            versionName = "_" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.E(TAG, e.toString());
            versionName = "_0";
        }

        return versionName;
    }

    /**
     * Example: "822065", "_0" and "_interact" give 822065_0_interact.
     */
    private String getCacheFileName(String resourceId, String postfix) {
        return resourceId + htcCameraVersionName + postfix;
    }

}
