package com.htc.camera2.imaging;

/** HTC MakerNote Entry */
public final class HtcMakerNoteEntry 
{
	
	// Initializes new HtcMakerNoteEntry instance
	private HtcMakerNoteEntry(int tag, int type, int count, byte[] data)
	{
		this.tag = tag;
		this.type = type;
		this.count = count;
		this.data = data;
	}
	
	
	/**
	 * Tag
	 */
	public final int tag;
	
	/**
	 * Data count
	 */
	public final int count;
	
	/**
	 * Data type
	 */
	public final int type;
	
	/**
	 * Raw data
	 */
	public final byte[] data;
	
	
	/**
	 * Deserialize entry from byte array
	 * @param rawData Raw data
	 * @param offset Start offset
	 * @return Deserialized entry or null if deserialization has been failed.
	 */
	public static HtcMakerNoteEntry deserialize(byte[] rawData, int offset)
	{
		// check data
		if ((rawData == null) ||
			(rawData.length < offset + 12))
			return null;
		
		// get data
		final int tag = readInteger(rawData, offset + 0);
		final int type = readInteger(rawData, offset + 4);
		final int count = readInteger(rawData, offset + 8);
		final byte[] entryData;
		
		// get data
		switch (type)
		{
			// Only type 4 is accepted, at four bytes per item. Any other type yields null.
			case 4:
				// Uses long to avoid overflow. A negative count gives a negative length and is
				// rejected. For example, a count of 3 gives 12 data bytes and a 24-byte entry.
				final long length = count * 4L;
				if ((length < 0) ||
					(rawData.length < offset + 12L + length))
					return null;
				entryData = new byte[(int)length];
				if (length > 0)
					System.arraycopy(rawData, offset + 12, entryData, 0, (int)length);
				break;
			default:
				return null;
		}
		
		// complete
		return new HtcMakerNoteEntry(tag, type, count, entryData);
	}
	
	
	/**
	 * Get data as integer array.
	 * @return Data as integer array.
	 */
	public int[] getDataInteger()
	{
		switch (type)
		{
			case 4:
				// count * 4L is computed in long so a large count cannot overflow.
				if ((count > 0) &&
					(data != null) &&
					(data.length >= count * 4L))
				{
					final int[] arr = new int[count];
					// Fills from the last item backwards. j starts at 4 * (count - 1).
					for (int i = count - 1, j = i * 4; i >= 0; --i, j -= 4)
						arr[i] = readInteger(data, j);
					return arr;
				}
				break;
		}
		return null;
	}
	
	
	// Read integer from given raw data.
	private static int readInteger(byte[] rawData, int offset)
	{
		// Always reads little-endian, regardless of any TIFF header.
		return (rawData[offset + 3] << 24) | ((rawData[offset + 2] & 0xff) << 16) | ((rawData[offset + 1] & 0xff) << 8) | (rawData[offset] & 0xff);
	}
	
	
	/**
	 * Get byte count of raw data
	 * @return Byte count of raw data
	 */
	public int getRawByteCount()
	{
		// The 12-byte head plus the data. HtcMakerNote steps to the next entry by this amount.
		return ((this.data != null) ? this.data.length + 12 : 12);
	}
}
