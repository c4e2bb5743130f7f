/*
 * Builds SQL selection strings for media queries and runs them through a ContentProviderClient to
 * find the newest photo or video for a thumbnail. A caller takes a condition from one of the two
 * builders, fills its placeholders with selection arguments, and passes both to the cursor query.
 * The existence check stands apart and only counts rows.
 */
package com.htc.camera2.io;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.Util;

public class ThumbnailSQLProvider {

	private static final String TAG = "ThumbnailSQLProvider";

	/**
	 * Needs exactly one selection argument for its placeholder. The time cutoff is the clock
	 * reading when the string is built, so a reused condition keeps that cutoff.
	 */
	public static String dcimUniqueStorageCondition(HTCCamera camera) {
		boolean isHtcGalleryEnabled = Util.isHtcGalleryEnabled(camera);
		String galleryCondition = "";
		String timeCondition=" AND (datetaken < " + System.currentTimeMillis() + ") AND ";
		String query = "(media_type = 1 OR media_type = 3)";
		if (isHtcGalleryEnabled) {
			// with the HTC gallery, skip items excluded by the favorite and htc_type bit fields
			galleryCondition = " AND (favorite IS NULL OR ((favorite & 48) <> 16 AND (favorite & 192) <> 64) )"
					+ " AND (htc_type IS NULL OR (htc_type & 6144 ) <> 2048 )";
		}
		return "_data LIKE ? " + galleryCondition + timeCondition + query;
	}

	/**
	 * Same filter as the single-path variant but matches either of two path patterns, so the
	 * caller must supply two selection arguments.
	 */
	public static String dcimStorageCondition(HTCCamera camera) {
		boolean isHtcGalleryEnabled = Util.isHtcGalleryEnabled(camera);
		String galleryCondition = "";
		String query = "(media_type = 1 OR media_type = 3)";
		String timeCondition=" AND (datetaken < " + System.currentTimeMillis() + ") AND ";
		if(isHtcGalleryEnabled)
		{
			// with the HTC gallery, skip items excluded by the favorite and htc_type bit fields
			galleryCondition = " AND (favorite IS NULL OR ((favorite & 48) <> 16 AND (favorite & 192) <> 64 ) )"
					+ " AND (htc_type IS NULL OR (htc_type & 6144 ) <> 2048 )";
		}
		return "(_data LIKE ? OR _data LIKE ?)" + galleryCondition + timeCondition + query;
	}

	// Query the newest media row matching the conditions; for burst shots the cover image is preferred
	public static Cursor getThumbnailContentProviderMediaCursor(HTCCamera camera, ContentProviderClient ContentProvider, Uri uri, String conditions,
			String[] selectArgs) {
		boolean isHtcGalleryEnabled = Util.isHtcGalleryEnabled(camera);
		Cursor cursorMedia = null;
		Cursor cursorMediaForBurstShotCover = null;
		// Appending LIMIT to the sort order caps the result at one row, the newest by datetaken
		// with _data breaking ties.
		String sortOrder = "CAST(datetaken AS INTEGER) DESC, _data DESC";
		sortOrder = sortOrder + " LIMIT 0,1";
		try {
			if (isHtcGalleryEnabled) {
				cursorMedia = ContentProvider.query(uri, new String[] { "_id", "_data", "datetaken", "mime_type", "favorite",
								"htc_type", "orientation", "width", "height" }, conditions,
						selectArgs, sortOrder);

			} else {
				cursorMedia = ContentProvider.query(uri, new String[] { "_id", "_data", "datetaken", "mime_type",
								"orientation", "width", "height", "_display_name" }, conditions,
						selectArgs, sortOrder);
			}
			
			if (!isHtcGalleryEnabled) {//Check burst shot or not
				LOG.V(TAG, "isHtcGalleryEnabled:" + isHtcGalleryEnabled);
				if(cursorMedia!=null && cursorMedia.getCount() > 0){
					String displayName=null;
					cursorMedia.moveToNext();
					displayName = cursorMedia.getString(cursorMedia.getColumnIndex("_display_name"));
					LOG.V(TAG, "displayName:" + displayName);
					if(displayName.indexOf("BURST") != -1){//It's a burst shot
						String delims = "\\."; 
						// Example: A_BURST005.jpg splits into A_BURST005 and jpg; dropping the
						// last three characters and adding 002_COVER. gives A_BURST002_COVER.jpg.
						// A name with no dot throws here and ends in the catch.
						String[] fileNames= displayName.split(delims);
						String cover=fileNames[0].substring(0, fileNames[0].length()-3)+"002_COVER."
									+ fileNames[1];
						LOG.V(TAG, "cover:" + cover);
						// The quoted cover name is added to the caller's conditions, so the same
						// selection arguments still fit.
						String temCondtion=conditions + " AND (_display_name = " + DatabaseUtils.sqlEscapeString(cover) + ")";
						LOG.V(TAG, "conditions:" + temCondtion);
						cursorMediaForBurstShotCover = ContentProvider.query(uri, new String[] { "_id", "_data", "datetaken", "mime_type",
								"orientation", "width", "height", "_display_name" }, temCondtion,
								selectArgs, sortOrder);
						// A found cover replaces the first cursor, which is closed so only one
						// cursor leaves this method.
						if(cursorMediaForBurstShotCover!=null && cursorMediaForBurstShotCover.getCount() > 0){
							cursorMedia.close();
							cursorMedia=cursorMediaForBurstShotCover;
							return cursorMedia;
						}
						if (cursorMediaForBurstShotCover != null) {
							cursorMediaForBurstShotCover.close();
							cursorMediaForBurstShotCover = null;
						}
					}
					// Rewinds to before the row so the caller can read it with one moveToNext.
					LOG.V(TAG, "cursorMedia.moveToPosition(-1):" + cursorMedia.moveToPosition(-1));
				}
			}
		}catch (Throwable ex) {
			// Any failure closes both cursors and yields null, so callers must handle null as well
			// as an empty cursor.
			LOG.V(TAG, "Exception:" + ex.getMessage());
			if (cursorMedia != null) {
				cursorMedia.close();
				cursorMedia = null;
			}
			if(cursorMediaForBurstShotCover!=null)
			{
				cursorMediaForBurstShotCover.close();
			}
		}
		return cursorMedia;
	}

	/**
	 * Hashcode is appended right after _id, so it must carry the operator and value, as in =42
	 * giving _id=42. Errors count as false, and the cursor is closed on every path.
	 */
	public static boolean IsURIsInThumbnailContentProvider(HTCCamera camera, ContentProviderClient ContentProvider, Uri uri, String Hashcode) {//check the uri is in provider or not
		Cursor cursorData = null;

		try {
			cursorData = ContentProvider.query(uri, new String[] { "_id" }, "_id" + Hashcode, null,
					null);
			if (cursorData != null && cursorData.getCount() > 0) {
				LOG.V(TAG, "IsURIsInThumbnailContentProvider:true");
				return true;

			} else {
				LOG.V(TAG, "IsURIsInThumbnailContentProvider:false");
			}
		} catch (Throwable ex) {
			LOG.V(TAG, "Exception:" + ex.getMessage());
		} finally {
			if (cursorData != null) {
				cursorData.close();
			}
		}

		return false;
	}
	
}
