package com.htc.camera2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class CameraContentProvider extends ContentProvider {
	
	// Constants
	private static final UriMatcher m_UriMatcher;
	
	
	/**
	 * Static initializer.
	 */
	static
	{
		// create URI matcher
		m_UriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		m_UriMatcher.addURI("com.htc.camera2", "features", 0);
	}


	/**
	 * Append features to Cursor.
	 * @param projection Projection
	 * @param selection Selection
	 * @param selectionArgs Selection arguments
	 * @return Cursor.
	 */
	private Cursor queryFeatures(String[] projection, String selection, String[] selectionArgs)
	{
		// create cursor
		MatrixCursor cursor = (projection != null ? new MatrixCursor(projection) : null);
		
		// append row
		MatrixCursor.RowBuilder rowBuilder = null;
		if(projection != null)
		{
			for(int i = projection.length - 1 ; i >= 0 ; --i)
			{
				final String field = projection[i];
				if (field == null)
					continue;
				
				if(rowBuilder == null)
					rowBuilder = cursor.newRow();
				
				switch(field)
				{
					case "dof_features_state":{
						LOG.V("CameraContentProvider", "queryFeatures() - Field : " + field);
						if(FeatureConfig.isUFocusSupported()){
							// DOF feature flags
							int dofFeatures = (1 << 0) | (1 << 5);
							if (DisplayDevice.hasSubCamera()) {
								dofFeatures |= (1 << 8);
							} else {
								dofFeatures |= (1 << 9);
							}
							rowBuilder.add("dof_features_state", dofFeatures );
						}
						else if (DisplayDevice.hasSubCamera()) {
							rowBuilder.add("dof_features_state", (1 << 0)|(1 << 4)|(1 << 8));
						}
						else{
							rowBuilder.add("dof_features_state", 0);
						}
						break;
					}
					case "raw_capture_support_state":{
						LOG.V("CameraContentProvider", "queryFeatures() - Field : " + field);
						if(FeatureConfig.isRawPhotoSupported()){
							rowBuilder.add("raw_capture_support_state", 1);
						}
						else{
							rowBuilder.add("raw_capture_support_state", 0);
						}
						break;
					}
					default:{
						LOG.E("CameraContentProvider", "queryFeatures() - Unknown field : " + field);
						break;
					}
				}
			}
		}
		
		// complete
		return cursor;
	}
	
	
	/**
	 * Get media type of given URI.
	 * <p>Currently, this method will always return null.</p>
	 */
	@Override
	public String getType(Uri uri)
	{
		return null;
	}


	/**
	 * Insert data.
	 * <p>Currently, this method will always return null.</p>
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}


	/**
	 * Delete data.
	 * <p>Currently, this method will always return 0.</p>
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}


	/**
	 * Called when creating content provider.
	 */
	@Override
	public boolean onCreate()
	{
		LOG.V("CameraContentProvider", "onCreate()");
		return true;
	}
	
	
	/**
	 * Query features.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// log
		LOG.V("CameraContentProvider", "query() - URI : " + uri);
		
		// get features
		switch(m_UriMatcher.match(uri))
		{
			case 0:
			{
				return queryFeatures(projection, selection, selectionArgs);
			}
			default:
			{
				LOG.E("CameraContentProvider", "query() - Unknown URI");
				break;
			}
		}
		
		// complete
		return null;
	}


	/**
	 * Update feature state.
	 * <p>Currently, this method will always return 0.</p>
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
