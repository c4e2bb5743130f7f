/*
 * Walks the directory entries of a TIFF/Exif buffer: IFD0 first, then the Exif sub-IFD, then the
 * GPS sub-IFD, taking the tag ID and type from each 12-byte entry. The constructor finds the TIFF
 * header through ExifUtility and reads the IFD0 offset. read() steps to the next entry, following
 * pointer tags into the sub-IFDs without returning the pointer tags themselves. getTagData and
 * getTagDataInteger decode the entry that read() returned last. m_CurrentPosition points just past
 * that entry, so its count and value fields sit 8 and 4 bytes back; it becomes -1 when no header
 * is found or the walk ends or fails.
 */
package com.htc.camera2.imaging;

import com.htc.camera2.LOG;
import com.htc.camera2.Reference;

public class ExifTagEnumerator
{
	
	// Private fields
	private int m_CurrentPosition;
	/**
	 * Stays -1 until read() returns its first entry.
	 */
	private int m_CurrentTagId = -1;
	private int m_CurrentTagType;
	private Ifd m_CurrentIfd;
	private final byte[] m_Buffer;
	/**
	 * These offsets are relative to the TIFF header and are set when a pointer tag is read; -1
	 * means that IFD is skipped.
	 */
	private int m_ExifIfdOffset = -1;
	private int m_GpsIfdOffset = -1;
	private boolean m_IsLittleEndian;
	/**
	 * Index of the TIFF byte-order mark, or -1 when no header was found; all IFD and data offsets
	 * are added to it.
	 */
	private final int m_RefHeaderPosition;
	/**
	 * Entries left in the current IFD, loaded from its 2-byte count.
	 */
	private int m_RestTagCount;
	
	
	/**
	 * Create Exif tag enumerator and initialize.
	 * @param buffer Buffer containing Exif data.
	 */
	public ExifTagEnumerator(byte[] buffer)
	{
		m_Buffer = buffer;
		Reference<Integer> refHeaderPos = new Reference<Integer>();
		Reference<Boolean> refIsLittleEndian = new Reference<Boolean>();
		// Needs 8 bytes from the header start (byte order, magic number and IFD0 offset). For
		// example, a header at 6 in a 100-byte buffer passes (6 ≤ 92); a stored IFD0 offset of 8
		// then gives position 14.
		if (ExifUtility.findTiffHeader(buffer, refHeaderPos, refIsLittleEndian)
			&& refHeaderPos.target <= buffer.length - 8)
		{
			m_RefHeaderPosition = refHeaderPos.target;
			m_IsLittleEndian = refIsLittleEndian.target;
			final int ifd0Offset = this.readInteger(m_RefHeaderPosition + 4);
			// m_CurrentIfd is still null, so the first read() switches to Ifd0 and reads the entry
			// count at this position.
			m_CurrentPosition = m_RefHeaderPosition + ifd0Offset;
			LOG.V("ExifTagEnumerator", "TIFF header offset : ", m_RefHeaderPosition, ", IFD0 offset : ", ifd0Offset);
		}
		else
		{
			m_RefHeaderPosition = -1;
			m_CurrentPosition = -1;
			m_IsLittleEndian = false;
		}
	}
	
	
	/**
	 * Get current IFD.
	 * @return Current IFD.
	 */
	public Ifd currentIfd()
	{
		return m_CurrentIfd;
	}
	
	
	/**
	 * Get current tag ID.
	 * @return Current tag ID.
	 */
	public int currentTagId()
	{
		return m_CurrentTagId;
	}
	
	
	/**
	 * Get current tag's data.
	 * @return Tag data.
	 */
	public byte[] getTagData()
	{
		// Throws when no header was found or the walk has ended or failed; returns null when the
		// type is unknown or the data falls outside the buffer.
		if (m_CurrentPosition < 0)
			throw new IllegalStateException();
		Reference<Integer> refDataOffset = new Reference<Integer>();
		Reference<Integer> refTagCount = new Reference<Integer>();
		Reference<Integer> refByteCount = new Reference<Integer>();
		if (!this.getTagDataOffset(refDataOffset, refTagCount, refByteCount))
			return null;
		
		// read data
		final int dataOffset = refDataOffset.target;
		final int byteCount = refByteCount.target;
		final byte[] dataBuffer = new byte[byteCount];
		// Data of 4 bytes or fewer is copied from the entry's own value field.
		System.arraycopy(m_Buffer, dataOffset, dataBuffer, 0, byteCount);
		
		// complete
		return dataBuffer;
	}
	
	
	/**
	 * Get current tag's data as an integer array.
	 * @return Tag data as an integer array.
	 */
	public int[] getTagDataInteger()
	{
		if (m_CurrentPosition < 0)
			throw new IllegalStateException();
		Reference<Integer> refDataOffset = new Reference<Integer>();
		Reference<Integer> refTagCount = new Reference<Integer>();
		if (!this.getTagDataOffset(refDataOffset, refTagCount))
			return null;
		
		// read data
		int dataOffset = refDataOffset.target;
		int tagCount = refTagCount.target;
		final int[] dataBuffer = new int[tagCount];
		// These are TIFF type codes: 1 is an unsigned byte, 3 an unsigned short, 4 and 9 are
		// 32-bit values returned as raw ints, 6 is a sign-extended byte, and 8 a sign-extended
		// short. The other types pass getTagDataOffset but throw here.
		switch (m_CurrentTagType)
		{
			case 1:
				for (int i = 0; i < tagCount; ++i)
					dataBuffer[i] = (0 << 8) | (m_Buffer[dataOffset++] & 0xff);
				break;
			case 3:
				for (int i = 0; i < tagCount; ++i)
				{
					// Masking keeps the value between 0 and 65535.
					dataBuffer[i] = this.readShort(dataOffset) & 0xffff;
					dataOffset += 2;
				}
				break;
			case 4:
			case 9:
				for(int i = 0; i < tagCount; ++i)
				{
					dataBuffer[i] = this.readInteger(dataOffset);
					dataOffset += 4;
				}
				break;
			case 6:
				for (int i = 0; i < tagCount; ++i)
					dataBuffer[i] = m_Buffer[dataOffset++];
				break;
			case 8:
				for (int i = 0; i < tagCount; ++i)
				{
					// The cast sign-extends, so a raw value of 0xFFFF becomes -1.
					dataBuffer[i] = (short)this.readShort(dataOffset);
					dataOffset += 2;
				}
				break;
			default:
				throw new IllegalStateException();
		}
		
		// complete
		return dataBuffer;
	}
	
	
	// Get tag data offset.
	private boolean getTagDataOffset(Reference<Integer> refDataOffset, Reference<Integer> refTagCount)
	{
		return this.getTagDataOffset(refDataOffset, refTagCount, null);
	}
	/**
	 * Example: type 3 with count 3 needs 6 bytes, more than 4, so the data lies at header plus the
	 * stored offset; type 3 with count 2 needs 4 bytes and sits inline at m_CurrentPosition - 4.
	 */
	private boolean getTagDataOffset(Reference<Integer> refDataOffset, Reference<Integer> refTagCount, Reference<Integer> refByteCount)
	{
		if (m_CurrentPosition < 0)
			return false;
		
		// get tag count and byte count
		final int tagCount = this.readInteger(m_CurrentPosition - 8);
		// A count with the top bit set reads as negative and is rejected here.
		if (tagCount <= 0)
			return false;
		long byteCount;
		switch (m_CurrentTagType)
		{
			case 1:
			case 2:
			case 6:
			case 7:
				byteCount = tagCount;
				break;
			case 3:
			case 8:
				// Multiplying in long keeps a large count from overflowing int before the size
				// checks.
				byteCount = 2L * tagCount;
				break;
			case 4:
			case 9:
			case 11:
				byteCount = 4L * tagCount;
				break;
			case 5:
			case 10:
			case 12:
				byteCount = 8L * tagCount;
				break;
			default:
				return false;
		}
		if (byteCount > m_Buffer.length)
			return false;
		
		// get data offset
		if (byteCount > 4)
		{
			// The sum is done in long, so a negative or oversized stored offset is caught by the
			// range check.
			final long dataOffset = (long)m_RefHeaderPosition + this.readInteger(m_CurrentPosition - 4);
			if ((dataOffset < 0) ||
			    (dataOffset + byteCount > m_Buffer.length))
				return false;
			refDataOffset.target = (int)dataOffset;
		}
		else
			refDataOffset.target = m_CurrentPosition - 4;
			
		// complete
		refTagCount.target = tagCount;
		if (refByteCount != null)
			refByteCount.target = (int)byteCount;
		return true;
	}
	
	
	/**
	 * Read following tag.
	 * @return Whether tag has been enumerated successfully or not.
	 */
	public boolean read()
	{
		if (m_CurrentPosition < 0)
			return false;
		while (true)
		{
			// move to next tag
			if (m_RestTagCount > 0)
			{
				// A full 12-byte entry must fit in the buffer; otherwise the walk ends for good.
				if ((m_CurrentPosition < 0) ||
					(m_CurrentPosition > m_Buffer.length - 12))
				{
					m_CurrentPosition = -1;
					return false;
				}
				--m_RestTagCount;
				m_CurrentTagId = this.readShort(m_CurrentPosition);
				// Pointer tags 0x8769 (Exif IFD, honored only in IFD0) and 0x8825 (GPS IFD,
				// honored in any IFD) record their target offset and are skipped, and the loop
				// continues; any other tag breaks out and is returned.
				m_CurrentTagType = this.readShort(m_CurrentPosition + 2);
				
				// check tag
				if ((m_CurrentIfd == Ifd.Ifd0) &&
					(m_CurrentTagId == 0x8769))
					m_ExifIfdOffset = this.readInteger(m_CurrentPosition + 8);
				else if (m_CurrentTagId == 0x8825)
					m_GpsIfdOffset = this.readInteger(m_CurrentPosition + 8);
				else
				{
					// Moving past the entry lets the data accessors find its count and value at
					// fixed negative offsets.
					m_CurrentPosition += 12;
					break;
				}
				m_CurrentPosition += 12;
				continue;
			}
			
			// move to next IFD
			if (m_CurrentIfd != null)
			{
				// Once an IFD runs out of entries: IFD0 moves to Exif, or to GPS if no Exif offset
				// was seen; Exif moves to GPS; GPS ends the walk. The 4-byte next-IFD link after
				// the entries is not followed.
				switch (m_CurrentIfd)
				{
					case Ifd0:
						if (m_ExifIfdOffset >= 0)
						{
							m_CurrentIfd = Ifd.Exif;
							m_CurrentPosition = m_RefHeaderPosition + m_ExifIfdOffset;
							break;
						}
						// no Exif IFD, fall through to GPS IFD
					case Exif:
						if (m_GpsIfdOffset >= 0)
						{
							m_CurrentIfd = Ifd.Gps;
							m_CurrentPosition = m_RefHeaderPosition + m_GpsIfdOffset;
							break;
						}
						m_CurrentPosition = -1;
						return false;
					default:
						m_CurrentPosition = -1;
						return false;
				}
			}
			else
				m_CurrentIfd = Ifd.Ifd0;
			LOG.V("ExifTagEnumerator", "read() - Move to IFD : ", m_CurrentIfd);
			
			// get tag count
			if ((m_CurrentPosition < 0) ||
				(m_CurrentPosition > m_Buffer.length - 2))
			{
				m_CurrentPosition = -1;
				return false;
			}
			// A zero count sends the loop straight on to the next IFD.
			m_RestTagCount = this.readShort(m_CurrentPosition);
			m_CurrentPosition += 2;
			LOG.V("ExifTagEnumerator", "read() - Tag count : ", m_RestTagCount);
		}
		return true;
	}
	
	
	// Read integer from buffer.
	private int readInteger(int offset)
	{
		// Example: bytes 08 00 00 00 give 8 when little-endian; bytes 00 00 00 08 give 8 when
		// big-endian. There is no bounds check, so callers must check the range first.
		if (m_IsLittleEndian)
			return (m_Buffer[offset + 3] << 24) | ((m_Buffer[offset + 2] & 0xff) << 16) | ((m_Buffer[offset + 1] & 0xff) << 8) | (m_Buffer[offset] & 0xff);
		return (m_Buffer[offset] << 24) | ((m_Buffer[offset + 1] & 0xff) << 16) | ((m_Buffer[offset + 2] & 0xff) << 8) | (m_Buffer[offset + 3] & 0xff);
	}
	
	
	// Read short from buffer.
	private int readShort(int offset)
	{
		// The result is unsigned, from 0 to 65535.
		if (m_IsLittleEndian)
			return ((m_Buffer[offset + 1] & 0xff) << 8) | (m_Buffer[offset] & 0xff);
		return ((m_Buffer[offset] & 0xff) << 8) | (m_Buffer[offset + 1] & 0xff);
	}
}
