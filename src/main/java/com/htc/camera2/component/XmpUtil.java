package com.htc.camera2.component;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes XMP metadata into JPEG data as an APP1 segment.
 */
public final class XmpUtil
{
	// Constants
	private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] EXIF_HEADER = "Exif\0\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final int MARKER_SOI = 0xD8;
	private static final int MARKER_SOS = 0xDA;
	private static final int MARKER_EOI = 0xD9;
	private static final int MARKER_APP0 = 0xE0;
	private static final int MARKER_APP1 = 0xE1;
	private static final int MAX_SEGMENT_LENGTH = 0xFFFF;


	// Constructor
	private XmpUtil()
	{}


	// Check whether segment data starts with given header.
	private static boolean hasHeader(byte[] data, int offset, int length, byte[] header)
	{
		if(length < header.length)
			return false;
		for(int i = header.length - 1 ; i >= 0 ; --i)
		{
			if(data[offset + i] != header[i])
				return false;
		}
		return true;
	}


	/**
	 * Copy JPEG data to output with given XMP metadata; XMP which is already in JPEG is replaced.
	 * New XMP segment follows JFIF and EXIF segments at the beginning of image.
	 * @param inputStream Stream to read JPEG data from.
	 * @param outputStream Stream to write JPEG data to.
	 * @param xmpMeta XMP metadata.
	 * @throws IOException Fail to read or write data, or input is not JPEG.
	 * @throws XMPException Fail to serialize metadata.
	 */
	public static void writeXMPMeta(InputStream inputStream, OutputStream outputStream, XMPMeta xmpMeta) throws IOException, XMPException
	{
		// read JPEG data
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] temp = new byte[8192];
		int readCount;
		while((readCount = inputStream.read(temp)) > 0)
			buffer.write(temp, 0, readCount);
		byte[] jpeg = buffer.toByteArray();
		if(jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != MARKER_SOI)
			throw new IOException("Not JPEG data");

		// prepare XMP segment
		byte[] xmpData = XMPMetaFactory.serializeToBuffer(xmpMeta, new SerializeOptions().setUseCompactFormat(true));
		int xmpSegmentLength = 2 + XMP_HEADER.length + xmpData.length;
		if(xmpSegmentLength > MAX_SEGMENT_LENGTH)
			throw new IOException("XMP data is too large : " + xmpData.length);

		// copy segments
		outputStream.write(jpeg, 0, 2);
		boolean isXmpWritten = false;
		int position = 2;
		while(position < jpeg.length)
		{
			// find marker, skipping fill bytes
			if((jpeg[position] & 0xFF) != 0xFF)
				throw new IOException("Invalid marker at " + position);
			int markerPosition = position;
			while(position < jpeg.length && (jpeg[position] & 0xFF) == 0xFF)
				++position;
			if(position >= jpeg.length)
				break;
			int marker = (jpeg[position++] & 0xFF);

			// write XMP before first segment which is neither JFIF nor EXIF
			boolean isLeadingSegment = (marker == MARKER_APP0 || (marker == MARKER_APP1 && position + 2 < jpeg.length
					&& hasHeader(jpeg, position + 2, jpeg.length - position - 2, EXIF_HEADER)));
			if(!isXmpWritten && !isLeadingSegment)
			{
				outputStream.write(0xFF);
				outputStream.write(MARKER_APP1);
				outputStream.write(xmpSegmentLength >> 8);
				outputStream.write(xmpSegmentLength & 0xFF);
				outputStream.write(XMP_HEADER);
				outputStream.write(xmpData);
				isXmpWritten = true;
			}

			// copy rest of image from start of scan
			if(marker == MARKER_SOS || marker == MARKER_EOI)
			{
				outputStream.write(jpeg, markerPosition, jpeg.length - markerPosition);
				break;
			}

			// standalone markers
			if(marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
			{
				outputStream.write(jpeg, markerPosition, position - markerPosition);
				continue;
			}

			// segment with length
			if(position + 2 > jpeg.length)
				throw new IOException("Truncated segment at " + markerPosition);
			int length = ((jpeg[position] & 0xFF) << 8) | (jpeg[position + 1] & 0xFF);
			int end = position + length;
			if(length < 2 || end > jpeg.length)
				throw new IOException("Invalid segment length at " + markerPosition);
			boolean isOldXmp = (marker == MARKER_APP1 && hasHeader(jpeg, position + 2, length - 2, XMP_HEADER));
			if(!isOldXmp)
				outputStream.write(jpeg, markerPosition, end - markerPosition);
			position = end;
		}
		outputStream.flush();
	}
}
