package com.htc.camera2.io;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.LOG;
import com.htc.camera2.debug.Debugger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Utility for file.
 */
public class FileUtility
{
	// Type definitions
	public static interface FileEnumerationCallback
	{
		/**
		 * Callback for file enumeration.
		 * @param path File name.
		 * @param state State object.
		 * @return Whether to continue enumerating or not.
		 */
		boolean callback(String path, Object state);
	}

	/**
	 * Source indicates where to get file information.
	 */
	public static enum InformationSource
	{
		CacheOrFileSystem,
		FileSystem,
		Cache,
	}


	// Private static fields
	private static final Hashtable<String, Integer> m_FileCountCache = new Hashtable<String, Integer>();


	/**
	 * Clear cached file count.
	 * @param fileDirPath Path of root directory of files need to clear.
	 */
	public static void clearCachedFileCount(String fileDirPath)
	{
		// Removing entries and reading the key set must happen under one lock, so getFileCount and
		// updateCachedFileCount never see a half-cleared cache.
		synchronized (m_FileCountCache)
		{
			if (m_FileCountCache.size() > 0)
			{
				// remove all
				if (fileDirPath == null)
				{
					LOG.V("FileUtility", "clearCachedFileCount() - Clear all cached file count");
					m_FileCountCache.clear();
				}
				// clear specific directory
				else
				{
					// The keys are copied out first, because removing from the Hashtable while
					// walking its key set would throw ConcurrentModificationException.
					String[] cachedDirs = new String[m_FileCountCache.size()];
					m_FileCountCache.keySet().toArray(cachedDirs);
					for (String cachedDir : cachedDirs)
					{
						// This is a prefix match: clearing "/a/b" also drops "/a/b/c" and "/a/bc".
						if (cachedDir.indexOf(fileDirPath) == 0)
						{
							LOG.V("FileUtility", "clearCachedFileCount() - Clear cached file count for '", cachedDir, "'");
							m_FileCountCache.remove(cachedDir);
						}
					}
				}
			}
		}
	}


	/**
	 * Close the specific file silently (without any exception thrown).
	 * @param file Closeable object represents a file.
	 */
	public static void closeSilently(Closeable file)
	{
		if (file != null)
		{
			try
			{
				file.close();
			}
			catch (Throwable ex)
			{
				LOG.W("FileUtility", "closeSilently() - Exception occurs while trying to close file");
			}
		}
	}


	/**
	 * Create directories.
	 * @param path Directory path.
	 * @return Whether operation successfully completed or not.
	 */
	public static boolean createDirectories(String path)
	{
		if (path != null)
		{
			// Each prefix is rebuilt with a leading '/', so the path is treated as absolute. Every
			// level from the root down is checked or created in turn, and the first failure stops
			// the walk.
			String[] folders = path.split("/");
			StringBuilder pathBuilder = new StringBuilder();
			for (int i = 0; i < folders.length; ++i)
			{
				pathBuilder.append('/').append(folders[i]);
				if (!createDirectory(pathBuilder.toString()))
					return false;
			}
			return true;
		}
		else
			LOG.E("FileUtility", "createDirectories() - path = NULL");
		return false;
	}


	/**
	 * Create directory.
	 * @param path Directory path.
	 * @return Whether operation successfully completed or not.
	 */
	public synchronized static boolean createDirectory(String path)
	{
		// mkdir creates only one level, so the parent must already exist. An existing directory
		// counts as success, while an existing plain file counts as failure.
		if (path != null)
		{
			File file = null;
			try
			{
				file = new File(path);
				if (!file.exists())
				{
					if (file.mkdir())
					{
						LOG.V("FileUtility", "createDirectory() - Create directory '" + path + "'");
						return true;
					}
					LOG.E("FileUtility", "createDirectory() - Cannot create directory '" + path + "'");
					return false;
				}
				else if (file.isDirectory())
					return true;
				LOG.E("FileUtility", "createDirectory() - '" + path + "' is not a directory");
				return false;
			}
			catch (Throwable ex)
			{
				LOG.E("FileUtility", "createDirectory() - Cannot create directory '" + path + "'", ex);
				return false;
			}
		}
		else
			LOG.E("FileUtility", "createDirectory() - path = NULL");
		return false;
	}


	/**
	 * Delete file.
	 * @param context Context.
	 * @param contentUri Content uri.
	 * @return Whether operation successfully completed or not.
	 */
	public synchronized static boolean deleteFile(Context context, Uri contentUri)
	{
		// The file path is resolved before the delete, because once the row is gone the query has
		// nothing to return.
		String filePath = getFilePathFromContentURI(context, contentUri);
		ContentProviderClient contentProviderClient = null;
		try
		{
			// An unstable client makes a crashing provider throw here instead of taking this
			// process down. Success means only that delete did not throw.
			contentProviderClient = context.getContentResolver().acquireUnstableContentProviderClient(contentUri);
			contentProviderClient.delete(contentUri, null, null);
			// The cached count changes only when the path could be resolved.
			if (filePath != null)
				updateCachedFileCount(Path.getDirectoryPath(filePath), -1);
			return true;
		}
		catch (Throwable ex)
		{
			LOG.E("FileUtility", "deleteFile() - Cannot delete content '" + contentUri + "'", ex);
			return false;
		}
		finally
		{
			if (contentProviderClient != null)
				contentProviderClient.release();
		}
	}
	
	/**
	 * Delete file.
	 * @param filePath File path.
	 * @return Whether operation successfully completed or not.
	 */
	public synchronized static boolean deleteFile(Path filePath)
	{
		if (filePath != null)
			return deleteFile(filePath.getFullPath());
		// A null Path logs and returns false, while the String overload throws
		// IllegalArgumentException for null.
		Debugger.printArgumentNullLog("filePath");
		return false;
	}

	/**
	 * Delete file.
	 * @param filePath File path.
	 * @return Whether operation successfully completed or not.
	 */
	public static boolean deleteFile(String filePath)
	{
		return deleteFile(filePath, false);
	}


	/**
	 * Delete file.
	 * @param filePath File path.
	 * @param updateMediaStore True for updating Gallery media store.
	 * @return Whether operation successfully completed or not.
	 */
	public static boolean deleteFile(String filePath, boolean updateMediaStore)
	{
		if (filePath != null)
			LOG.V("FileUtility", "deleteFile() - File path: ", filePath);
		else
		{
			Debugger.printArgumentNullLog("filePath");
			throw new IllegalArgumentException();
		}

		// check exist
		boolean success = true;
		try
		{
			File file = new File(filePath);
			// A file that does not exist counts as deleted and returns true.
			if (file.exists())
			{
				if (file.delete())
				{
					// Only directories already in the cache are adjusted, because
					// updateCachedFileCount ignores unknown keys.
					updateCachedFileCount(Path.getDirectoryPath(filePath), -1);
					if (updateMediaStore)
					{
						// Scanning the now-missing path lets the media store drop its entry. This
						// happens only when requested.
						MediaScannerConnection.scanFile(
							CameraApplication.current(),
							new String[] { filePath }, null,
							null);
					}
				}
				else
				{
					LOG.E("FileUtility", "deleteFile() - Cannot delete file '" + filePath + "'");
					success = false;
				}
			}
		}
		catch (Throwable ex)
		{
			LOG.E("FileUtility", "deleteFile() - Cannot delete file '" + filePath + "'", ex);
			success = false;
		}

		// complete
		return success;
	}


	/**
	 * Enumerate file.
	 * @param directory Directory path.
	 * @param callback Callback for enumeration.
	 * @param state State object which will bypass to callback method.
	 * @return Whether operation successfully completed or not.
	 * @throws IOException Throws if I/O operations failed.
	 */
	public static boolean enumerateFiles(String directory, FileEnumerationCallback callback, Object state) throws IOException
	{
		// get content of root path
		File rootFile = new File(directory);
		// list returns bare names, not full paths. It returns null for a non-directory or on an
		// I/O error, and that case still returns true with no callbacks made.
		String[] files = rootFile.list();
		if (files != null)
		{
			for (int i = 0; i < files.length; ++i)
			{
				// callback
				if (!callback.callback(files[i], state))
					return false;
			}
		}
		else
			LOG.W("FileUtility", "enumerateFiles() - path=" + directory + " is not a directory");
		return true;
	}


	/**
	 * Check whether the specific directory is writable or not.
	 * @param path Directory path.
	 * @return Whether the directory is writable or not.
	 */
	public static boolean isWritable(String path)
	{
		// check parameter
		if (path == null)
		{
			Debugger.printArgumentNullLog("path");
			return false;
		}

		try
		{
			// make sure the directory exists
			if (!createDirectory(path))
			{
				LOG.E("FileUtility", "isWritable() - Cannot create directory '" + path + "'");
				return false;
			}

			// try creating a temp file
			File tempFile = new File(Path.combine(path, ".probe"));
			// A leftover probe file is removed first, because createNewFile returns false when the
			// file already exists, which would look like a write failure.
			if (tempFile.exists())
				tempFile.delete();
			if (!tempFile.createNewFile())
			{
				LOG.E("FileUtility", "isWritable() - Cannot create temp file in directory '" + path + "'");
				return false;
			}
			// The result of this delete is ignored, so a leftover probe does not change the
			// answer.
			tempFile.delete();
			return true;
		}
		catch (Throwable ex)
		{
			LOG.E("FileUtility", "isWritable() - Fail to check access right of '" + path + "'", ex);
			return false;
		}
	}


	/**
	 * Get file count in specific directory.
	 * @param directory Directory to get file count.
	 * @param maxFileCount Max count to return.
	 * @param infoSource Indicate where to get file information.
	 * @return Number of file in directory, or -1 if only cache is requested and no count is cached.
	 */
	public static int getFileCount(String directory, final int maxFileCount, InformationSource infoSource)
	{
		// check parameter
		if (directory == null)
		{
			Debugger.printArgumentNullLog("directory");
			throw new IllegalArgumentException();
		}

		// get cached file count
		switch (infoSource)
		{
			case Cache:
			case CacheOrFileSystem:
				synchronized (m_FileCountCache)
				{
					Integer cachedFileCount = m_FileCountCache.get(directory);
					if (cachedFileCount != null)
						return cachedFileCount;
				}
				// On a cache miss, Cache returns -1 rather than touching the file system.
				if (infoSource == InformationSource.Cache)
					return -1;
		}

		// enumerate files
		try
		{
			// A one-element array serves as a mutable counter, passed as the state object.
			final int[] fileCount = new int[1];
			enumerateFiles(directory, new FileEnumerationCallback()
			{
				@Override
				public boolean callback(String path, Object state)
				{
					int[] state_array = (int[])state;
					// Counting stops at maxFileCount. With maxFileCount 100 and 250 files, this
					// returns and caches 100, and a later delete of one file lowers the cached
					// value to 99.
					if (state_array[0] < maxFileCount)
					{
						++state_array[0];
						return true;
					}
					return false;
				}
			}, fileCount);
			synchronized (m_FileCountCache)
			{
				// Every file-system count refreshes the cache, even for
				// InformationSource.FileSystem.
				m_FileCountCache.put(directory, fileCount[0]);
			}
			return fileCount[0];
		}
		catch (IOException ex)
		{
			LOG.E("FileUtility", "getFileCount() - Exception occurred", ex);
		}
		// An IOException returns 0 without caching it.
		return 0;
	}

	/**
	 * Get file path from content URI,
	 * @param context Context.
	 * @param contentUri Content URI.
	 * @return File path that indicate by the content URI or NULL if failed.
	 */
	public static String getFilePathFromContentURI(Context context, Uri contentUri)
	{
		// check parameter
		if (context == null)
		{
			Debugger.printArgumentNullLog("context");
			throw new IllegalArgumentException();
		}
		if (contentUri == null)
		{
			Debugger.printArgumentNullLog("contentUri");
			throw new IllegalArgumentException();
		}

		// query file path
		ContentProviderClient contentProviderClient = null;
		Cursor cursor = null;
		try
		{
			contentProviderClient = context.getContentResolver().acquireUnstableContentProviderClient(contentUri);
			// "_data" is the media store column holding the file path. Only the first row is used.
			cursor = contentProviderClient.query(contentUri, new String[] { "_data" }, null, null, null);
			if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToNext();
                return cursor.getString(0);
            }
		}
		catch (Throwable ex)
		{
			// Any failure here, including a provider error, yields null. Only null arguments
			// throw.
			LOG.E("FileUtility", "Exception occurred while querying file path", ex);
		}
		finally
        {
            // The cursor is closed before the client that produced it is released.
            if (cursor != null)
                cursor.close();
			if (contentProviderClient != null)
				contentProviderClient.release();
        }
		return null;
	}


	/**
	 * Read integer from file.
	 * @param filePath File path.
	 * @return Integer. Null if fail.
	 */
	public static Integer readInteger(String filePath)
	{
		// check parameter
		if (filePath == null)
		{
			Debugger.printArgumentNullLog("filePath");
			throw new IllegalArgumentException();
		}

		BufferedReader file = null;
		Integer value = null;

		// read integer
		try
		{
			// check path
			File f = new File(filePath);
			if (!f.exists())
			{
				LOG.E("FileUtility", "readInteger() - File '" + filePath + "' is not found");
				return null;
			}
			if (f.isDirectory())
			{
				LOG.E("FileUtility", "readInteger() - '" + filePath + "' is a directory");
				return null;
			}

			// read integer
			file = new BufferedReader(new FileReader(f), 1);
			value = Integer.parseInt(file.readLine());
		}
		catch (Throwable ex)
		{
			LOG.E("FileUtility", "readInteger() - Error", ex);
			return null;
		}
		finally
		{
			closeSilently(file);
		}

		// complete
		return value;
	}


	/**
	 * Update file count in cache.
	 * @param directory Directory path whose file count has been changed.
	 * @param delta Delta value.
	 */
	public static void updateCachedFileCount(String directory, int delta)
	{
		// check parameter
		if (directory == null)
		{
			Debugger.printArgumentNullLog("directory");
			throw new IllegalArgumentException();
		}

		// update cached file count
		if (delta != 0)
		{
			synchronized (m_FileCountCache)
			{
				Integer count = m_FileCountCache.get(directory);
				// Only directories already counted are updated, and the key must match the exact
				// string given to getFileCount.
				if (count != null)
					m_FileCountCache.put(directory, count + delta);
			}
		}
	}
}
