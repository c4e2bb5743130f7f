package com.htc.camera2.io;

/**
 * Represents file path whose directory and file name are under DCF rules.
 * @see Path
 */
public class DCFPath extends Path {
	
	/**
	 * Initialize new {@linkplain DCFPath} instance.
	 */
	public DCFPath(String directoryPath, String fileName, FileCounter directoryNumber, FileCounter fileNumber) {
		super(directoryPath, fileName);
		this.directoryNumber = directoryNumber;
		this.fileNumber = fileNumber;
	}
	
	
	/**
	 * Create a new {@linkplain DCFPath} instance with the updated file name extension.
	 * @see Path#changeExtension(String)
	 */
	@Override
	public DCFPath changeExtension(String newExtension) {
		// Both counters are carried over unchanged, so the new path points at the same DCF slot
		// with only its extension changed.
		return new DCFPath(this.directoryPath, this.changeExtension(this.fileName, newExtension), this.directoryNumber, this.fileNumber);
	}
	
	/**
	 * Get directory counter.
	 */
	public final FileCounter directoryNumber;
	
	/**
	 * Get file counter.
	 */
	public final FileCounter fileNumber;
	
}
