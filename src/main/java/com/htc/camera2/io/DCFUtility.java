package com.htc.camera2.io;

import android.os.SystemClock;

import com.htc.camera2.LOG;
import com.htc.camera2.Reference;
import com.htc.camera2.Settings;
import com.htc.camera2.debug.Debugger;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Represents utility to handle DCF(Design rule for Camera File system Format)
 */
public final class DCFUtility {
	
	/**
	 * Interface to check whether file is existed or not.
	 */
	public interface FileNameChecker {
		/**
		 * Check file existence.
		 * @param directoryPath Absolute path of directory to check.
		 * @param dcfInfo DCF infomation to indicate which file name format.
		 * @param fileCounter File counter information to indicate file name.
		 * @param fileFormat File format information to indicate file name extension.
		 * @return True if file is existed, otherwise false.
		 */
		boolean checkFileExistence(String directoryPath, DCFInfo dcfInfo, FileCounter fileCounter, FileFormat fileFormat);
	}
	
	// Private constants
	private static final String TAG = "DCFUtility";
	
	// Private static fields
	private static final ArrayList<DCFInfo> m_DCFInfos = new ArrayList<DCFInfo>();
	/**
	 * Guarded by locking on the list itself. Checkers are consulted newest first, and the lock is
	 * held while they run.
	 */
	private static final ArrayList<FileNameChecker> m_ExtraFileNameCheckers = new ArrayList<FileNameChecker>();
	
	// Callback to enumerate files for find latest directory counter
	private static final FileUtility.FileEnumerationCallback m_EnumFilesForDirCounter = new FileUtility.FileEnumerationCallback() {
		@Override
		public boolean callback(String fileName, Object userData) {
			// Get parameters
			Object[] parameters = (Object[]) userData;
			// userData must be an Object[] of { DCFInfo, int[1] }. resultCounter[0] holds the
			// highest valid counter seen so far and is raised in place.
			DCFInfo dcfInfo = (DCFInfo)parameters[0];
			int[] resultCounter = (int[])parameters[1];
			// Get directory free char
			String dirFreeChar = dcfInfo.dirFreeChar;
			// Check directory name with directory free char
			int digitEndIndex = 0;
			// Only the run of leading digits is the counter. Names that start with no digit, such
			// as "Camera", are skipped.
			int fileNameLength = fileName.length();
			while(digitEndIndex < fileNameLength) {
				if(!Character.isDigit(fileName.charAt(digitEndIndex)))
					break;
				++digitEndIndex;
			}
			if(digitEndIndex == 0) {
				return true;
			}
			// Get current directory counter
			int newCounter;
			try {
				// This can still fail on a digit run too long for an int. Such a name is logged
				// and skipped.
				newCounter = Integer.parseInt(fileName.substring(0, digitEndIndex));
			}
			catch(NumberFormatException e) {
				LOG.E(TAG, "callback() - Invalid number format");
				return true;
			}
			// A name counts only if it beats the current best and is within the maximum. With best
			// 100 and max 999, "105MEDIA" raises it and "1000MEDIA" is ignored.
			if(newCounter <= resultCounter[0] || newCounter > dcfInfo.maxDirectoryCounter) {
				return true;
			}
			// The rest of the name must equal the free char exactly, so "105MEDIA" matches and
			// "105MEDIA_x" does not.
			if(!fileName.substring(digitEndIndex, fileNameLength).equals(dirFreeChar)) {
				return true;
			}
			resultCounter[0] = newCounter;
			// Stop enumeration once maximum counter is reached
			return (newCounter != dcfInfo.maxDirectoryCounter);
		}
	};
	
	// Callback to enumerate files for find latest file counter
	private static final FileUtility.FileEnumerationCallback m_EnumFilesForFileCounter = new FileUtility.FileEnumerationCallback() {
		@Override
		public boolean callback(String fileName, Object userData) {
			// Get parameters
			Object[] parameters = (Object[]) userData;
			DCFInfo dcfInfo = (DCFInfo)parameters[0];
			int[] resultCounter = (int[])parameters[1];
			// Get file tag
			String fileTag = dcfInfo.fileTag;
			// The name must start with the file tag. Anything after the digits (sub counter,
			// extension) is ignored, so "IMAG0042_01.jpg" and "IMAG0042.mp4" both give 42.
			int fileTagLength = fileTag.length();
			// Compare file name with file tag
			if(fileName.length() < fileTagLength || !fileName.substring(0, fileTagLength).equals(fileTag)) {
				return true;
			}
			// Get current file counter
			int newCounter;
			try {
				int digitStartIndex = fileTagLength;
				int digitEndIndex = digitStartIndex;
				int fileNameLength = fileName.length();
				while(digitEndIndex < fileNameLength) {
					if(!Character.isDigit(fileName.charAt(digitEndIndex)))
						break;
					++digitEndIndex;
				}
				if(digitEndIndex == digitStartIndex)
					return true;
				newCounter = Integer.parseInt(fileName.substring(digitStartIndex, digitEndIndex));
			}
			catch(NumberFormatException e) {
				LOG.E(TAG, "callback() - Invalid number format");
				return true;
			}
			// Same rule as for directories, checked against maxFileCounter.
			if(newCounter <= resultCounter[0] || newCounter > dcfInfo.maxFileCounter) {
				return true;
			}
			resultCounter[0] = newCounter;
			// Stop enumeration once maximum counter is reached
			return (newCounter != dcfInfo.maxFileCounter);
		}
	};
	
	
	// Check file existence
	public static boolean checkFileExistence(String directoryPath, DCFInfo dcfInfo, FileCounter fileCounter, FileFormat fileFormat) {
		// Build file path and check existence
		String filePath = Path.combine(directoryPath, getFileName(dcfInfo, fileCounter, fileFormat));
		// A slot is taken if the file exists on disk or if any registered checker reports it.
		if(new File(filePath).exists()) {
			return true;
		}
		// Check by extra checkers
		synchronized (m_ExtraFileNameCheckers) {
			for(int i = m_ExtraFileNameCheckers.size() - 1 ; i >= 0 ; --i) {
				if(m_ExtraFileNameCheckers.get(i).checkFileExistence(directoryPath, dcfInfo, fileCounter, fileFormat)) {
					return true;
				}
			}
		}
		// Not existed
		return false;
	}
	
	// Find latest directory counter
	public static final int findLatestDirectoryCounter(String directoryPath, DCFInfo dcfInfo) {
		try {
			// Starts at 99, one below the first DCF directory counter. A result under 100 means no
			// matching directory, and -1 means the scan failed.
			int[] resultCounter = { 99 };
			FileUtility.enumerateFiles(directoryPath, m_EnumFilesForDirCounter, new Object[] { dcfInfo, resultCounter });
			return resultCounter[0];
		}
		catch(Throwable e) {
			LOG.E(TAG, "findLatestDirectoryCounter() - Cannot find directory counter", e);
			return -1;
		}
	}
	
	// Find latest main file counter from files in directory
	public static int findLatestMainFileCounter(String directoryPath, DCFInfo dcfInfo) {
		try {
			// Starts at 0, so an empty or non-matching directory returns 0 and the next file
			// becomes 1. -1 means the scan failed.
			int[] resultCounter = { 0 };
			FileUtility.enumerateFiles(directoryPath, m_EnumFilesForFileCounter, new Object[] { dcfInfo, resultCounter });
			return resultCounter[0];
		}
		catch(Throwable e) {
			LOG.E(TAG, "findLatestMainFileCounter() - Cannot find file counter", e);
			return -1;
		}
	}
	
	/**
	 * Find next immediate directory counter and file counter.
	 * @param settings Settings for locating save area.
	 * @param rootDirectory Absolute path of root directory.
	 * @param dcfInfo DCF information.
	 * @param fileFormat File format to locate output file.
	 * @param dirCounter Pointer to receive directory counter.
	 * @param fileCounter Pointer to receive file counter.
	 * @return True if locating has succeeded, otherwise false.
	 */
	public static boolean findNextDirAndFileCounters(Settings settings, String rootDirectory, DCFInfo dcfInfo, FileFormat fileFormat, Reference<Integer> dirCounter, Reference<Integer> fileCounter) {
		// Uses cached file counts.
		return findNextDirAndFileCounters(settings, rootDirectory, dcfInfo, fileFormat, FileUtility.InformationSource.Cache, dirCounter, fileCounter);
	}
	
	/**
	 * Find next immediate directory counter and file counter with given file counting information source.
	 * @param settings Settings for locating save area.
	 * @param rootDirectory Absolute path of root directory.
	 * @param dcfInfo DCF information.
	 * @param fileFormat File format to locate output file.
	 * @param fileCountSource Source of file counting information.
	 * @param dirCounter Pointer to receive directory counter.
	 * @param fileCounter Pointer to receive file counter.
	 * @return True if locating has succeeded, otherwise false.
	 */
	public static boolean findNextDirAndFileCounters(Settings settings, String rootDirectory, DCFInfo dcfInfo, FileFormat fileFormat, FileUtility.InformationSource fileCountSource, Reference<Integer> dirCounter, Reference<Integer> fileCounter) {
		// Advances the saved counters by one file and rolls over to the next directory when
		// needed. If that name is already taken, it rescans the disk. The references are written
		// only on success, and preferences are not updated here.
		int newDirCounter, newFileCounter;
		String dirPath;
		try {
			// Get counters from preferences
			newDirCounter = getCounterFromPreference(settings, dcfInfo.dirCounterPrefKey, 100, dcfInfo.maxDirectoryCounter);
			newFileCounter = getCounterFromPreference(settings, dcfInfo.fileCounterPrefKey, 0, dcfInfo.maxFileCounter);
			
			// Update directory and file counters
			dirPath = Path.combine(rootDirectory, newDirCounter + dcfInfo.dirFreeChar);
			long t1 = SystemClock.elapsedRealtime();
			// A directory holding 9999 or more entries counts as full, whatever the entry names
			// are.
			int fileCountInDir = FileUtility.getFileCount(dirPath, 9999, fileCountSource);
			long t2 = SystemClock.elapsedRealtime() - t1;
			LOG.V(TAG, "findNextDirAndFileCounters() - File count in '", dirPath, "' is ", fileCountInDir, ", cost ", t2, " ms");
			newFileCounter++;
			// Example: saved 100 and 9999 gives directory 101, file 1. If the directory is already
			// at its maximum, no slot is left.
			if(newFileCounter > dcfInfo.maxFileCounter || fileCountInDir >= 9999) {
				if(newDirCounter >= dcfInfo.maxDirectoryCounter) {
					LOG.E(TAG, "findNextDirAndFileCounters() - No more directory and file counters");
					return false;
				}
				newDirCounter++;
				newFileCounter = 1;
			}
			
			// Check directory and file counters
			dirPath = Path.combine(rootDirectory, newDirCounter + dcfInfo.dirFreeChar);
			// Only the main name with sub counter 0 and the given format is tested. If it is
			// taken, the saved counters are stale and the disk is scanned.
			if(checkFileExistence(dirPath, dcfInfo, new FileCounter(newFileCounter), fileFormat)) {
				LOG.W(TAG, "findNextDirAndFileCounters() - Scan for latest directory and file counters");
				// Find latest directory counter
				newDirCounter = findLatestDirectoryCounter(rootDirectory, dcfInfo);
				if(newDirCounter < 0) {
					LOG.E(TAG, "findNextDirAndFileCounters() - Cannot find latest directory counter");
					return false;
				}
				else if(newDirCounter < 100) {
					newDirCounter = 100;        // Initial counter
				}
				// Find latest main file counter
				dirPath = Path.combine(rootDirectory, newDirCounter + dcfInfo.dirFreeChar);
				// This is the highest main counter present. The loop below steps it up before use.
				newFileCounter = findLatestMainFileCounter(dirPath, dcfInfo);
				if(newFileCounter < 0) {
					LOG.E(TAG, "findNextDirAndFileCounters() - Cannot find latest file counter");
					return false;
				}
				// Update next available file counter
				LOG.W(TAG, "findNextDirAndFileCounters() - Latest directory counter = " + newDirCounter + ", file counter = " + newFileCounter);
				// The loop repeats until the file counter fits and the directory is not full. Each
				// new directory restarts at 0, so its first file is 1. Example: latest directory
				// 105 with file 9999 gives 106, 1.
				for(;;) {
					t1 = SystemClock.elapsedRealtime();
					fileCountInDir = FileUtility.getFileCount(dirPath, 9999, fileCountSource);
					t2 = SystemClock.elapsedRealtime() - t1;
					LOG.V(TAG, "findNextDirAndFileCounters() - File count in '", dirPath, "' is ", fileCountInDir, ", cost ", t2, " ms");
					newFileCounter++;
					if(newFileCounter <= dcfInfo.maxFileCounter && fileCountInDir < 9999) {
						break;
					}
					if(newDirCounter >= dcfInfo.maxDirectoryCounter) {
						LOG.E(TAG, "findNextDirAndFileCounters() - No more directory and file counters");
						return false;
					}
					newFileCounter = 0;
					newDirCounter++;
					dirPath = Path.combine(rootDirectory, newDirCounter + dcfInfo.dirFreeChar);
				}
			}
			
			// Create directory
			if(!FileUtility.createDirectory(rootDirectory)) {
				LOG.E(TAG, "findNextDirAndFileCounters() - Cannot create directory '" + rootDirectory + "'");
				return false;
			}
			else if(!FileUtility.createDirectory(dirPath)) {
				LOG.E(TAG, "findNextDirAndFileCounters() - Cannot create directory '" + dirPath + "'");
				return false;
			}
			
			// Report result
			LOG.W(TAG, "findNextDirAndFileCounters() - Directory counter = " + newDirCounter + ", file counter = " + newFileCounter);
			// The outputs are assigned only here, so a false return leaves the caller's values as
			// they were.
			dirCounter.target = newDirCounter;
			fileCounter.target = newFileCounter;
			return true;
		}
		catch (Throwable e) {
			// Any exception, including from Settings or the file system, is reported as false.
			LOG.E(TAG, "findNextDirAndFileCounters() - Cannot find next available counters", e);
			return false;
		}
	}
	
	/**
	 * Find next directory counter and file counter for ZOE photo and video.
	 * @param settings Settings for locating save area.
	 * @param storageInfo Output storage information.
	 * @param dcfInfo DCF information.
	 * @param dirCounter Pointer to receive directory counter.
	 * @param fileCounter Pointer to receive file counter.
	 * @return True if locating has succeeded, otherwise false.
	 */
	public static boolean findNextZoeCounters(Settings settings, IStorage storageInfo, DCFInfo dcfInfo, Reference<Integer> dirCounter, Reference<Integer> fileCounter) {
		// Unlike the DCIM overload, this one defaults to CacheOrFileSystem.
		return findNextZoeCounters(settings, storageInfo, dcfInfo, FileUtility.InformationSource.CacheOrFileSystem, dirCounter, fileCounter);
	}
	/**
	 * Find next directory counter and file counter for ZOE photo and video.
	 * @param settings Settings for locating save area.
	 * @param storageInfo Output storage information.
	 * @param dcfInfo DCF information.
	 * @param fileCountSource Source of file counting information.
	 * @param dirCounter Pointer to receive directory counter.
	 * @param fileCounter Pointer to receive file counter.
	 * @return True if locating has succeeded, otherwise false.
	 */
	public static boolean findNextZoeCounters(Settings settings, IStorage storageInfo, DCFInfo dcfInfo, FileUtility.InformationSource fileCountSource, Reference<Integer> dirCounter, Reference<Integer> fileCounter) {
		// Locate for ZOE photo
		String dcimDirectoryPath = getDcimPath(storageInfo);
		// A ZOE photo and video share one directory and file counter and differ only by extension.
		// First find a slot free for the JPEG, then make sure the MP4 name is free too.
		if(!findNextDirAndFileCounters(settings, dcimDirectoryPath, dcfInfo, FileFormat.Jpeg, fileCountSource, dirCounter, fileCounter)) {
			LOG.E(TAG, "findNextZoeCounters() - Cannot find available ZOE photo file counters");
			return false;
		}
		
		// Check ZOE video file
		FileCounter dirCounterObj = new FileCounter(dirCounter.target);
		FileCounter fileCounterObj = new FileCounter(fileCounter.target);
		String zoePath;
		zoePath = getFilePath(dcfInfo, storageInfo, dirCounterObj, fileCounterObj, FileFormat.Mpeg4);
		try {
			if(new File(zoePath).exists() == false)
				return true;
		}
		catch(Throwable e) {
			// If the check throws, the MP4 name is treated as taken and the search runs again for
			// video.
			LOG.E(TAG, "findNextZoeCounters() - Fail to check ZOE video file path '" + zoePath + "'", e);
		}
		
		// Re-locate for ZOE video
		if(!findNextDirAndFileCounters(settings, dcimDirectoryPath, dcfInfo, FileFormat.Mpeg4, fileCountSource, dirCounter, fileCounter)) {
			LOG.E(TAG, "findNextZoeCounters() - Cannot find available ZOE video file counters");
			return false;
		}
		
		// Check ZOE photo file
		dirCounterObj = new FileCounter(dirCounter.target);
		fileCounterObj = new FileCounter(fileCounter.target);
		zoePath = getFilePath(dcfInfo, storageInfo, dirCounterObj, fileCounterObj, FileFormat.Jpeg);
		try {
			if(new File(zoePath).exists() == false)
				return true;
		}
		catch(Throwable e) {
			LOG.E(TAG, "findNextZoeCounters() - Fail to check ZOE photo file path '" + zoePath + "'", e);
		}
		
		// Failed to find
		LOG.E(TAG, "findNextZoeCounters() - Fail to find counters");
		// On this path the references may already hold counters from the second search, so callers
		// must not use them after false.
		return false;
	}
	
	// Get counter from preference
	private static int getCounterFromPreference(Settings settings, String preferenceKey, int minCounterValue, int maxCounterValue) {
		// Falls back to the minimum when the key is null, the value is missing or too small, or
		// reading throws. Larger values are clamped. Example with 100..999: 50 gives 100 and 1200
		// gives 999.
		int result = minCounterValue;
		if(preferenceKey != null) {
			try {
				int prefCounter = settings.getInt(preferenceKey, minCounterValue);
				if(prefCounter >= minCounterValue) {
					if(prefCounter > maxCounterValue)
						result = maxCounterValue;
					else
						result = prefCounter;
				}
			}
			catch (Throwable e) {
				LOG.E(TAG, "getCounterFromPreference() - Cannot read counter from preference", e);
			}
		}
		return result;
	}
	
	/**
	 * Get DCIM directory path.
	 * @param storageInfo Output storage information.
	 * @return DCIM directory path.
	 */
	public static String getDcimPath(IStorage storageInfo) {
		return Path.combine(storageInfo.getProperty(IStorage.PROPERTY_DIRECTORY), "DCIM");
	}
	
	/**
	 * Get directory name under DCF rule.
	 * @param dcfInfo DCF information.
	 * @param dirCounter Directory counter.
	 * @return Directory name.
	 */
	public static String getDirectoryName(DCFInfo dcfInfo, FileCounter dirCounter) {
		// The counter is written without padding: 100 with "MEDIA" gives "100MEDIA".
		return dirCounter.mainCounter + dcfInfo.dirFreeChar;
	}
	
	/**
	 * Get absolute path of image directory under DCF rule.
	 * @param dcfInfo DCF information.
	 * @param storage Output storage.
	 * @param dirCounter Directory counter.
	 * @return Absolute path of directory.
	 */
	public static String getDirectoryPath(DCFInfo dcfInfo, IStorage storage, FileCounter dirCounter) {
		return getDirectoryPath(dcfInfo, getDcimPath(storage), dirCounter);
	}
	
	/**
	 * Get absolute path of image directory under DCF rule.
	 * @param dcfInfo DCF information.
	 * @param rootPath Absolute path of DCIM directory.
	 * @param dirCounter Directory counter.
	 * @return Absolute path of directory.
	 */
	public static String getDirectoryPath(DCFInfo dcfInfo, String rootPath, FileCounter dirCounter) {
		return Path.combine(rootPath, getDirectoryName(dcfInfo, dirCounter));
	}
	
	/**
	 * Get file name under DCF rule.
	 * @param dcfInfo DCF information.
	 * @param fileCounter File counter.
	 * @param fileFormat File format or null for empty extension name.
	 * @return File name under DCF rule.
	 */
	public static String getFileName(DCFInfo dcfInfo, FileCounter fileCounter, FileFormat fileFormat) {
		StringBuilder fileNameBuilder = new StringBuilder(32);
		fileNameBuilder.append(dcfInfo.fileTag);
		int mainFileCounter = fileCounter.mainCounter;
		int digitOffset;
		// Adding 10000 and dropping the first character zero-pads to four digits, so 42 becomes
		// "10042" and then "0042". With a maximum under 1000 the offset is 1000, giving "042".
		// Counters of 10000 or more are written as they are.
		if(mainFileCounter < 10000) {
			if(dcfInfo.maxFileCounter < 1000)
				digitOffset = mainFileCounter + 1000;
			else
				digitOffset = mainFileCounter + 10000;
			fileNameBuilder.append(String.format(Locale.US, "%d", digitOffset).substring(1));
		}
		else {
			fileNameBuilder.append(mainFileCounter);
		}
		if(dcfInfo.subCounterDigits > 0) {
			int mask = 1;
			for(int i = dcfInfo.subCounterDigits ; i > 0 ; --i)
				mask *= 10;
			digitOffset = fileCounter.subCounter + mask;
			fileNameBuilder.append('_').append(String.format(Locale.US, "%d", digitOffset).substring(1));
		}
		// A null format adds no extension. Unknown also adds nothing, since its extension is
		// empty.
		if(fileFormat != null)
			fileNameBuilder.append(fileFormat.fileNameExtension);
		return fileNameBuilder.toString();
	}
	
	/**
	 * Get full file path under DCF rule.
	 * @param dcfInfo DCF information.
	 * @param storageInfo Output storage information.
	 * @param dirCounter Directory counter.
	 * @param fileCounter File counter.
	 * @param fileFormat File format.
	 * @return Absolute path of file.
	 */
	public static String getFilePath(DCFInfo dcfInfo, IStorage storageInfo, FileCounter dirCounter, FileCounter fileCounter, FileFormat fileFormat) {
		return getFilePath(dcfInfo, getDcimPath(storageInfo), dirCounter, fileCounter, fileFormat);
	}
	
	/**
	 * Get full file path under DCF rule.
	 * @param dcfInfo DCF information.
	 * @param dcimPath DCIM directory path.
	 * @param dirCounter Directory counter.
	 * @param fileCounter File counter.
	 * @param fileFormat File format.
	 * @return Absolute path of file.
	 */
	public static String getFilePath(DCFInfo dcfInfo, String dcimPath, FileCounter dirCounter, FileCounter fileCounter, FileFormat fileFormat) {
		return Path.combine(getDirectoryPath(dcfInfo, dcimPath, dirCounter), getFileName(dcfInfo, fileCounter, fileFormat));
	}
	
	/**
	 * Check whether DCIM direcotry for stoage is writable or not. 
	 * @param storageInfo Storage to check.
	 * @return True if writable, otherwise false.
	 */
	public static boolean isDcimDirectoryWritable(IStorage storageInfo) {
		// A null storage reports false instead of throwing.
		if(storageInfo == null) {
			Debugger.printArgumentNullLog("storage");
			return false;
		}
		String dcimPath = Path.combine(storageInfo.getProperty(IStorage.PROPERTY_DIRECTORY), "DCIM");
		return FileUtility.isWritable(dcimPath);
	}
	
	/**
	 * Register DCF information.
	 * @param dcfInfo DCF information.
	 */
	public static void registerDCFInfo(DCFInfo dcfInfo) {
		// A null argument is logged and ignored. Duplicates are not checked, so a second
		// registration adds a second entry.
		if(dcfInfo == null) {
			Debugger.printArgumentNullLog("dcfInfo");
			return;
		}
		synchronized(m_DCFInfos) {
			m_DCFInfos.add(dcfInfo);
		}
	}
	
	/**
	 * Register file name checker.
	 * @param fileNameChecker File name checker.
	 */
	public static void registerFileNameChecker(FileNameChecker fileNameChecker) {
		// A null argument is ignored. Duplicates are allowed, and each copy is consulted on every
		// existence check.
		if(fileNameChecker != null) {
			synchronized (m_ExtraFileNameCheckers) {
				m_ExtraFileNameCheckers.add(fileNameChecker);
			}
		}
	}
	
	/**
	 * Restore previous file counter to current settings.
	 * @param settings Settings for previous file counter.
	 * @param dcfInfo DCF information.
	 */
	public static void restoreFileCounter(Settings settings, DCFInfo dcfInfo) {
		// Check preference
		if(dcfInfo.fileCounterPrefKey == null) {
			LOG.W(TAG, "restoreFileCounter() - No file counter preference");
			return;
		}
		
		// Get previous file counter
		int fileCounter = getCounterFromPreference(settings, dcfInfo.fileCounterPrefKey, 1, dcfInfo.maxFileCounter) - 1;
		if(fileCounter < 1) {
			if(dcfInfo.dirCounterPrefKey != null) {
				// Get previous directory counter
				int dirCounter = getCounterFromPreference(settings, dcfInfo.dirCounterPrefKey, 100, dcfInfo.maxDirectoryCounter);
				// Directory 100 is the lowest. Above it, a file counter of 1 steps back to the
				// previous directory at the maximum file counter, for example 105, 1 becomes 104,
				// 9999.
				if(dirCounter > 100) {
					--dirCounter;
					fileCounter = dcfInfo.maxFileCounter;
					LOG.V(TAG, "restoreFileCounter() - Restore directory counter to ", dirCounter, " and file counter to ", fileCounter);
					settings.set(dcfInfo.dirCounterPrefKey, dirCounter);
				}
				else {
					LOG.W(TAG, "restoreFileCounter() - Reach minimum file and directory counters");
					// At the lowest slot the file preference is removed, so the next search starts
					// at file 1.
					fileCounter = 0;
				}
			}
			else {
				LOG.W(TAG, "restoreFileCounter() - Reach minimum file counter, but no directory counter preference");
				fileCounter = 0;
			}
		}
		
		// Restore file counter
		if(fileCounter <= 0)
			settings.remove(dcfInfo.fileCounterPrefKey);
		else
			settings.set(dcfInfo.fileCounterPrefKey, fileCounter);
	}
	
}
