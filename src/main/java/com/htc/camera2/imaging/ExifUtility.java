package com.htc.camera2.imaging;

import com.htc.camera2.Reference;

public final class ExifUtility
{
	
	/**
	 * Find TIFF header in given data buffer.
	 * @param buffer Buffer to read data from.
	 * @param refHeaderPosition Reference to receive header position.
	 * @param refIsLittleEndian Reference to receive whether data is written in little endian or not.
	 * @return Whether header has been found or not.
	 */
	public static boolean findTiffHeader(byte[] buffer, Reference<Integer> refHeaderPosition, Reference<Boolean> refIsLittleEndian)
	{
		// Searches from the start of the buffer.
		return findTiffHeader(buffer, 0, refHeaderPosition, refIsLittleEndian);
	}
	
	
	/**
	 * Find TIFF header in given data buffer.
	 * @param buffer Buffer to read data from.
	 * @param startPosition Start position to start searching header.
	 * @param refHeaderPosition Reference to receive header position.
	 * @param refIsLittleEndian Reference to receive whether data is written in little endian or not.
	 * @return Whether header has been found or not.
	 */
	public static boolean findTiffHeader(byte[] buffer, int startPosition, Reference<Integer> refHeaderPosition, Reference<Boolean> refIsLittleEndian)
	{
		// initialize params
		if (refHeaderPosition != null)
			refHeaderPosition.target = null;
		// Both outputs are cleared first, so on false they hold null.
		if (refIsLittleEndian != null)
			refIsLittleEndian.target = null;
		
		// find TIFF header
		final int maxPosition = buffer.length - 3;
		for (int i = startPosition; i < maxPosition; ++i)
		{
			byte fst = buffer[i];
			if ((fst != 'M') && (fst != 'I'))
				continue;
			if (buffer[i + 1] != fst)
				continue;
			// "II" must be followed by 42,0 (little-endian), and "MM" by 0,42. The first match
			// wins.
			boolean isLittleEndian = (fst == 'I');
			if ((isLittleEndian && ((buffer[i + 2] != 42) || (buffer[i + 3] != 0)))
			    || (!isLittleEndian && ((buffer[i + 2] != 0) || (buffer[i + 3] != 42))))
				continue;
			if (refHeaderPosition != null)
				refHeaderPosition.target = i;
			if (refIsLittleEndian != null)
				refIsLittleEndian.target = isLittleEndian;
			return true;
		}
		
		// failed to find header
		return false;
	}
}
