package com.htc.camera2.io;

/**
 * Represents counter from file.
 */
public final class FileCounter {
	
	/**
	 * Initialize new {@linkplain FileCounter} instance.
	 * @param mainCounter Main counter.
	 */
	public FileCounter(int mainCounter) {
		// The sub counter defaults to 0. getFileName writes it only when DCFInfo.subCounterDigits
		// is above 0.
		this(mainCounter, 0);
	}
	
	/**
	 * Initialize new {@linkplain FileCounter} instance.
	 * @param mainCounter Main counter.
	 * @param subCounter Sub counter.
	 */
	public FileCounter(int mainCounter, int subCounter) {
		this.mainCounter = mainCounter;
		this.subCounter = subCounter;
	}
	
	
	/**
	 * Main counter.
	 */
	public final int mainCounter;
	
	/**
	 * Sub counter.
	 */
	public final int subCounter;
	

}
