package com.htc.camera2.io;

/**
 * Represents DCF information
 */
public class DCFInfo {
	
	/**
	 * Default DCF information to be used by device. <br/>
	 * This DCF information is registered via {@linkplain DCFUtility#registerDCFInfo(DCFInfo)} in static initializer.
	 */
	public static final DCFInfo DEFAULT = new DCFInfo("MEDIA", "IMAG", "counter_image", "counter_imagefolder");
	
	
	/**
	 * Initialize new {@linkplain DCFInfo} instance.
	 */
	public DCFInfo(String dirFreeChar, String fileTag, String dirCounterPrefKey, String fileCounterPrefKey) {
		// The five-argument constructor fixes the maxima at 999 and 9999, so zero sub counter
		// digits gives plain DCF names with no "_nn" part.
		this(dirFreeChar, fileTag, dirCounterPrefKey, fileCounterPrefKey, 0);
	}
	
	/**
	 * Initialize new {@linkplain DCFInfo} instance.
	 * @param maxDirectoryCounter Maximum value of directory counter.
	 * @param maxFileCounter Maximum value of file counter.
	 */
	public DCFInfo(String dirFreeChar, String fileTag, String dirCounterPrefKey, String fileCounterPrefKey, int maxDirectoryCounter, int maxFileCounter) {
		this.dirFreeChar = dirFreeChar;
		this.fileTag = fileTag;
		this.dirCounterPrefKey = dirCounterPrefKey;
		this.fileCounterPrefKey = fileCounterPrefKey;
		this.maxDirectoryCounter = maxDirectoryCounter;
		this.maxFileCounter = maxFileCounter;
		// This constructor takes the maxima as given and never adds a sub counter to file names.
		this.subCounterDigits = 0;
	}
	
	/**
	 * Initialize new {@linkplain DCFInfo} instance.
	 */
	public DCFInfo(String dirFreeChar, String fileTag, String dirCounterPrefKey, String fileCounterPrefKey, int subCounterDigits) {
		this.dirFreeChar = dirFreeChar;
		this.fileTag = fileTag;
		this.dirCounterPrefKey = dirCounterPrefKey;
		this.fileCounterPrefKey = fileCounterPrefKey;
		// With 9999, getFileName pads main file counters to four digits, and directory names take
		// three digits from counters 100 to 999.
		this.maxDirectoryCounter = 999;
		this.maxFileCounter = 9999;
		this.subCounterDigits = subCounterDigits;
	}
	
	
	/**
	 * Free character string of directory name whose format is 'xxxDIRECTORYFREECHAR' where 'xxx' is main directory counter.
	 */
	public final String dirFreeChar;
	/**
	 * Directory counter preference key.
	 */
	public final String dirCounterPrefKey;
	/**
	 * File counter preference key.
	 */
	public final String fileCounterPrefKey;
	/**
	 * File tag of photos which makes up the beginning of photo file name.
	 */
	public final String fileTag;
	/**
	 * Maximum value of directory counter
	 */
	public final int maxDirectoryCounter;
	/**
	 * Maximum value of file counter
	 */
	public final int maxFileCounter;
	/**
	 * Number of digits of sub counter in photo file name.
	 */
	public final int subCounterDigits;
	
	
	// Static initializer
	static {
		// Registering here puts DEFAULT in the DCFUtility list as soon as this class is
		// initialized, whichever code touches it first.
		DCFUtility.registerDCFInfo(DEFAULT);
	}
	
}
