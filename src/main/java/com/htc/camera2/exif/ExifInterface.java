package com.htc.camera2.exif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads EXIF tags of a JPEG file, and writes JPEG data with EXIF tags and a compressed thumbnail.
 * Tag IDs hold the IFD in the upper 16 bits and the TIFF tag number in the lower 16 bits.
 */
public class ExifInterface
{
	// IFDs
	private static final int IFD_0 = 0;
	private static final int IFD_1 = 1;
	private static final int IFD_EXIF = 2;
	private static final int IFD_GPS = 4;

	// TIFF types
	private static final short TYPE_BYTE = 1;
	private static final short TYPE_ASCII = 2;
	private static final short TYPE_SHORT = 3;
	private static final short TYPE_LONG = 4;
	private static final short TYPE_RATIONAL = 5;
	private static final short TYPE_UNDEFINED = 7;
	private static final int[] TYPE_SIZES = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };

	// Tags
	public static final int TAG_IMAGE_WIDTH = defineTag(IFD_0, 0x0100);
	public static final int TAG_IMAGE_LENGTH = defineTag(IFD_0, 0x0101);
	public static final int TAG_ORIENTATION = defineTag(IFD_0, 0x0112);
	public static final int TAG_DATE_TIME = defineTag(IFD_0, 0x0132);
	public static final int TAG_EXPOSURE_TIME = defineTag(IFD_EXIF, 0x829A);
	public static final int TAG_F_NUMBER = defineTag(IFD_EXIF, 0x829D);
	public static final int TAG_ISO_SPEED_RATINGS = defineTag(IFD_EXIF, 0x8827);
	public static final int TAG_FOCAL_LENGTH = defineTag(IFD_EXIF, 0x920A);
	public static final int TAG_GPS_LATITUDE_REF = defineTag(IFD_GPS, 0x0001);
	public static final int TAG_GPS_LATITUDE = defineTag(IFD_GPS, 0x0002);
	public static final int TAG_GPS_LONGITUDE_REF = defineTag(IFD_GPS, 0x0003);
	public static final int TAG_GPS_LONGITUDE = defineTag(IFD_GPS, 0x0004);
	public static final int TAG_GPS_ALTITUDE_REF = defineTag(IFD_GPS, 0x0005);
	public static final int TAG_GPS_ALTITUDE = defineTag(IFD_GPS, 0x0006);
	public static final int TAG_GPS_TIME_STAMP = defineTag(IFD_GPS, 0x0007);
	public static final int TAG_GPS_PROCESSING_METHOD = defineTag(IFD_GPS, 0x001B);
	public static final int TAG_GPS_DATE_STAMP = defineTag(IFD_GPS, 0x001D);

	// Tags written by this class
	private static final int TAG_EXIF_IFD_POINTER = defineTag(IFD_0, 0x8769);
	private static final int TAG_GPS_IFD_POINTER = defineTag(IFD_0, 0x8825);
	private static final int TAG_INTEROPERABILITY_IFD_POINTER = defineTag(IFD_EXIF, 0xA005);
	private static final int TAG_COMPRESSION = defineTag(IFD_1, 0x0103);
	private static final int TAG_JPEG_INTERCHANGE_FORMAT = defineTag(IFD_1, 0x0201);
	private static final int TAG_JPEG_INTERCHANGE_FORMAT_LENGTH = defineTag(IFD_1, 0x0202);

	// Types of tags which can be built
	private static final Map<Integer, Short> TAG_TYPES = new HashMap<>();
	static
	{
		TAG_TYPES.put(TAG_IMAGE_WIDTH, TYPE_LONG);
		TAG_TYPES.put(TAG_IMAGE_LENGTH, TYPE_LONG);
		TAG_TYPES.put(TAG_ORIENTATION, TYPE_SHORT);
		TAG_TYPES.put(TAG_DATE_TIME, TYPE_ASCII);
		TAG_TYPES.put(TAG_EXPOSURE_TIME, TYPE_RATIONAL);
		TAG_TYPES.put(TAG_F_NUMBER, TYPE_RATIONAL);
		TAG_TYPES.put(TAG_ISO_SPEED_RATINGS, TYPE_SHORT);
		TAG_TYPES.put(TAG_FOCAL_LENGTH, TYPE_RATIONAL);
		TAG_TYPES.put(TAG_GPS_LATITUDE_REF, TYPE_ASCII);
		TAG_TYPES.put(TAG_GPS_LATITUDE, TYPE_RATIONAL);
		TAG_TYPES.put(TAG_GPS_LONGITUDE_REF, TYPE_ASCII);
		TAG_TYPES.put(TAG_GPS_LONGITUDE, TYPE_RATIONAL);
		TAG_TYPES.put(TAG_GPS_ALTITUDE_REF, TYPE_BYTE);
		TAG_TYPES.put(TAG_GPS_ALTITUDE, TYPE_RATIONAL);
		TAG_TYPES.put(TAG_GPS_TIME_STAMP, TYPE_RATIONAL);
		TAG_TYPES.put(TAG_GPS_PROCESSING_METHOD, TYPE_UNDEFINED);
		TAG_TYPES.put(TAG_GPS_DATE_STAMP, TYPE_ASCII);
	}

	// JPEG
	private static final byte[] EXIF_HEADER = "Exif\0\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final int MARKER_SOI = 0xD8;
	private static final int MARKER_SOS = 0xDA;
	private static final int MARKER_EOI = 0xD9;
	private static final int MARKER_APP1 = 0xE1;
	private static final int MAX_SEGMENT_LENGTH = 0xFFFF;
	private static final int THUMBNAIL_QUALITY = 90;


	/**
	 * EXIF tag with its value in big-endian byte order.
	 */
	public static final class ExifTag
	{
		final int id;
		final short type;
		final int count;
		final byte[] value;

		ExifTag(int id, short type, int count, byte[] value)
		{
			this.id = id;
			this.type = type;
			this.count = count;
			this.value = value;
		}

		/**
		 * Get tag ID.
		 * @return Tag ID.
		 */
		public int getTagId()
		{
			return this.id;
		}
	}


	// Fields
	private final TreeMap<Integer, ExifTag> m_Tags = new TreeMap<>();
	private byte[] m_Thumbnail;


	/**
	 * Initialize without tags.
	 */
	public ExifInterface()
	{}


	/**
	 * Build tag with given value.
	 * @param tagId Tag ID, one of TAG_* constants.
	 * @param value Value: String for text tags, Number for integer tags, {@link Rational} or Rational[] for rational tags,
	 * String or byte[] for undefined tags.
	 * @return Tag, or null if tag is unknown or value does not suit it.
	 */
	public ExifTag buildTag(int tagId, Object value)
	{
		Short type = TAG_TYPES.get(tagId);
		if(type == null || value == null)
			return null;
		ByteBuffer buffer;
		switch(type)
		{
			case TYPE_ASCII:
			case TYPE_UNDEFINED:
			{
				byte[] bytes;
				if(value instanceof byte[])
					bytes = (byte[])value;
				else if(value instanceof String)
					bytes = ((String)value).getBytes(StandardCharsets.US_ASCII);
				else
					return null;
				if(type == TYPE_ASCII)
				{
					byte[] text = new byte[bytes.length + 1];
					System.arraycopy(bytes, 0, text, 0, bytes.length);
					bytes = text;
				}
				return new ExifTag(tagId, type, bytes.length, bytes);
			}
			case TYPE_BYTE:
			case TYPE_SHORT:
			case TYPE_LONG:
			{
				long[] values;
				if(value instanceof Number)
					values = new long[] { ((Number)value).longValue() };
				else if(value instanceof int[])
				{
					int[] array = (int[])value;
					values = new long[array.length];
					for(int i = array.length - 1 ; i >= 0 ; --i)
						values[i] = array[i];
				}
				else
					return null;
				int size = TYPE_SIZES[type];
				buffer = ByteBuffer.allocate(values.length * size).order(ByteOrder.BIG_ENDIAN);
				for(long v : values)
				{
					if(type == TYPE_BYTE)
						buffer.put((byte)v);
					else if(type == TYPE_SHORT)
						buffer.putShort((short)v);
					else
						buffer.putInt((int)v);
				}
				return new ExifTag(tagId, type, values.length, buffer.array());
			}
			case TYPE_RATIONAL:
			{
				Rational[] values;
				if(value instanceof Rational)
					values = new Rational[] { (Rational)value };
				else if(value instanceof Rational[])
					values = (Rational[])value;
				else
					return null;
				buffer = ByteBuffer.allocate(values.length * 8).order(ByteOrder.BIG_ENDIAN);
				for(Rational v : values)
				{
					if(v == null)
						return null;
					buffer.putInt((int)v.getNumerator());
					buffer.putInt((int)v.getDenominator());
				}
				return new ExifTag(tagId, type, values.length, buffer.array());
			}
			default:
				return null;
		}
	}


	// Make tag ID from IFD and tag number.
	private static int defineTag(int ifd, int tagNumber)
	{
		return (ifd << 16) | tagNumber;
	}


	// Read whole stream.
	private static byte[] readAll(InputStream stream) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] temp = new byte[8192];
		int readCount;
		while((readCount = stream.read(temp)) > 0)
			buffer.write(temp, 0, readCount);
		return buffer.toByteArray();
	}


	/**
	 * Read tags from EXIF of JPEG file, tags which already exist are replaced.
	 * @param filePath JPEG file path.
	 * @throws IOException Fail to read file, or file holds malformed EXIF.
	 */
	public void readExif(String filePath) throws IOException
	{
		byte[] jpeg;
		try(InputStream stream = new FileInputStream(filePath))
		{
			jpeg = readAll(stream);
		}
		List<int[]> segments = splitSegments(jpeg);
		for(int[] segment : segments)
		{
			if(segment[0] != MARKER_APP1 || !isExifSegment(jpeg, segment))
				continue;
			try
			{
				this.readTiff(ByteBuffer.wrap(jpeg, segment[1] + 4 + EXIF_HEADER.length, segment[2] - segment[1] - 4 - EXIF_HEADER.length).slice());
			}
			catch(ExifInvalidFormatException | RuntimeException ex)
			{
				throw new IOException("Invalid EXIF in " + filePath, ex);
			}
			break;
		}
	}


	// Read IFD entries into tags.
	private void readIfd(ByteBuffer tiff, int offset, int ifd) throws ExifInvalidFormatException
	{
		if(offset < 8 || offset + 2 > tiff.limit())
			throw new ExifInvalidFormatException("Invalid IFD offset : " + offset);
		int entryCount = tiff.getShort(offset) & 0xFFFF;
		if(offset + 2 + entryCount * 12 > tiff.limit())
			throw new ExifInvalidFormatException("Truncated IFD at " + offset);
		for(int i = 0 ; i < entryCount ; ++i)
		{
			int entry = offset + 2 + i * 12;
			int tagNumber = tiff.getShort(entry) & 0xFFFF;
			short type = tiff.getShort(entry + 2);
			int count = tiff.getInt(entry + 4);
			int id = defineTag(ifd, tagNumber);
			if(id == TAG_EXIF_IFD_POINTER)
			{
				this.readIfd(tiff, tiff.getInt(entry + 8), IFD_EXIF);
				continue;
			}
			if(id == TAG_GPS_IFD_POINTER)
			{
				this.readIfd(tiff, tiff.getInt(entry + 8), IFD_GPS);
				continue;
			}
			if(id == TAG_INTEROPERABILITY_IFD_POINTER)
				continue;
			if(type < 1 || type >= TYPE_SIZES.length || count < 0)
				continue;
			int size = TYPE_SIZES[type] * count;
			int valueOffset = (size <= 4 ? entry + 8 : tiff.getInt(entry + 8));
			if(valueOffset < 0 || valueOffset + size > tiff.limit())
				throw new ExifInvalidFormatException("Invalid value offset of tag " + Integer.toHexString(tagNumber));
			ByteBuffer value = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN);
			int componentSize = TYPE_SIZES[type];
			for(int j = 0 ; j < count ; ++j)
			{
				int position = valueOffset + j * componentSize;
				switch(componentSize)
				{
					case 2:
						value.putShort(tiff.getShort(position));
						break;
					case 4:
						value.putInt(tiff.getInt(position));
						break;
					case 8:
						value.putInt(tiff.getInt(position));
						value.putInt(tiff.getInt(position + 4));
						break;
					default:
						value.put(tiff.get(position));
						break;
				}
			}
			m_Tags.put(id, new ExifTag(id, type, count, value.array()));
		}
	}


	// Read TIFF structure.
	private void readTiff(ByteBuffer tiff) throws ExifInvalidFormatException
	{
		if(tiff.limit() < 8)
			throw new ExifInvalidFormatException("Truncated TIFF header");
		byte order = tiff.get(0);
		if(order == 'I' && tiff.get(1) == 'I')
			tiff.order(ByteOrder.LITTLE_ENDIAN);
		else if(order == 'M' && tiff.get(1) == 'M')
			tiff.order(ByteOrder.BIG_ENDIAN);
		else
			throw new ExifInvalidFormatException("Invalid byte order");
		if(tiff.getShort(2) != 42)
			throw new ExifInvalidFormatException("Invalid TIFF header");
		// IFD1 only describes thumbnail, which is written again from setCompressedThumbnail()
		this.readIfd(tiff, tiff.getInt(4), IFD_0);
	}


	// Check whether APP1 segment holds EXIF.
	private static boolean isExifSegment(byte[] jpeg, int[] segment)
	{
		int dataOffset = segment[1] + 4;
		if(segment[2] - dataOffset < EXIF_HEADER.length)
			return false;
		for(int i = EXIF_HEADER.length - 1 ; i >= 0 ; --i)
		{
			if(jpeg[dataOffset + i] != EXIF_HEADER[i])
				return false;
		}
		return true;
	}


	/**
	 * Set thumbnail, which is compressed in JPEG.
	 * @param thumbnail Thumbnail bitmap, or null to remove thumbnail.
	 * @return Whether thumbnail has been set or not.
	 */
	public boolean setCompressedThumbnail(Bitmap thumbnail)
	{
		if(thumbnail == null)
		{
			m_Thumbnail = null;
			return true;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if(!thumbnail.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, stream))
			return false;
		m_Thumbnail = stream.toByteArray();
		return true;
	}


	/**
	 * Set tag, tag with same ID is replaced.
	 * @param tag Tag built by {@link #buildTag(int, Object)}, null is ignored.
	 * @return Replaced tag, or null.
	 */
	public ExifTag setTag(ExifTag tag)
	{
		if(tag == null)
			return null;
		return m_Tags.put(tag.id, tag);
	}


	// Split JPEG into segments before image data: { marker, start, end }, last one is SOS or EOI with end of data.
	private static List<int[]> splitSegments(byte[] jpeg) throws IOException
	{
		if(jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != MARKER_SOI)
			throw new IOException("Not JPEG data");
		List<int[]> segments = new ArrayList<>();
		int position = 2;
		while(position < jpeg.length)
		{
			if((jpeg[position] & 0xFF) != 0xFF)
				throw new IOException("Invalid marker at " + position);
			int start = position;
			while(position < jpeg.length && (jpeg[position] & 0xFF) == 0xFF)
				++position;
			if(position >= jpeg.length)
				break;
			int marker = (jpeg[position++] & 0xFF);
			if(marker == MARKER_SOS || marker == MARKER_EOI)
			{
				segments.add(new int[] { marker, start, jpeg.length });
				break;
			}
			if(marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
			{
				segments.add(new int[] { marker, start, position });
				continue;
			}
			if(position + 2 > jpeg.length)
				throw new IOException("Truncated segment at " + start);
			int end = position + (((jpeg[position] & 0xFF) << 8) | (jpeg[position + 1] & 0xFF));
			if(end < position + 2 || end > jpeg.length)
				throw new IOException("Invalid segment length at " + start);
			segments.add(new int[] { marker, start, end });
			position = end;
		}
		return segments;
	}


	// Build EXIF APP1 segment.
	private byte[] buildExifSegment() throws IOException
	{
		// split tags by IFD
		List<ExifTag> ifd0 = new ArrayList<>();
		List<ExifTag> exifIfd = new ArrayList<>();
		List<ExifTag> gpsIfd = new ArrayList<>();
		for(ExifTag tag : m_Tags.values())
		{
			switch(tag.id >>> 16)
			{
				case IFD_0: ifd0.add(tag); break;
				case IFD_EXIF: exifIfd.add(tag); break;
				case IFD_GPS: gpsIfd.add(tag); break;
			}
		}
		if(!exifIfd.isEmpty())
			ifd0.add(new ExifTag(TAG_EXIF_IFD_POINTER, TYPE_LONG, 1, new byte[4]));
		if(!gpsIfd.isEmpty())
			ifd0.add(new ExifTag(TAG_GPS_IFD_POINTER, TYPE_LONG, 1, new byte[4]));
		sortTags(ifd0);
		List<ExifTag> ifd1 = null;
		if(m_Thumbnail != null)
		{
			ifd1 = new ArrayList<>();
			ifd1.add(new ExifTag(TAG_COMPRESSION, TYPE_SHORT, 1, new byte[] { 0, 6 }));
			ifd1.add(new ExifTag(TAG_JPEG_INTERCHANGE_FORMAT, TYPE_LONG, 1, new byte[4]));
			ifd1.add(new ExifTag(TAG_JPEG_INTERCHANGE_FORMAT_LENGTH, TYPE_LONG, 1, ByteBuffer.allocate(4).putInt(m_Thumbnail.length).array()));
		}

		// layout : header, IFD0, EXIF IFD, GPS IFD, IFD1, thumbnail
		int ifd0Offset = 8;
		int exifOffset = ifd0Offset + Math.max(getIfdSize(ifd0), 2 + 4);
		int gpsOffset = exifOffset + getIfdSize(exifIfd);
		int ifd1Offset = gpsOffset + getIfdSize(gpsIfd);
		int thumbnailOffset = ifd1Offset + (ifd1 != null ? getIfdSize(ifd1) : 0);
		int tiffSize = thumbnailOffset + (m_Thumbnail != null ? m_Thumbnail.length : 0);
		int segmentLength = 2 + EXIF_HEADER.length + tiffSize;
		if(segmentLength > MAX_SEGMENT_LENGTH)
			throw new IOException("EXIF data is too large : " + tiffSize);
		if(!exifIfd.isEmpty())
			replaceValue(ifd0, TAG_EXIF_IFD_POINTER, exifOffset);
		if(!gpsIfd.isEmpty())
			replaceValue(ifd0, TAG_GPS_IFD_POINTER, gpsOffset);
		if(ifd1 != null)
			replaceValue(ifd1, TAG_JPEG_INTERCHANGE_FORMAT, thumbnailOffset);

		// write
		ByteBuffer tiff = ByteBuffer.allocate(tiffSize).order(ByteOrder.BIG_ENDIAN);
		tiff.put((byte)'M').put((byte)'M').putShort((short)42).putInt(ifd0Offset);
		writeIfd(tiff, ifd0Offset, ifd0, (ifd1 != null ? ifd1Offset : 0));
		if(!exifIfd.isEmpty())
			writeIfd(tiff, exifOffset, exifIfd, 0);
		if(!gpsIfd.isEmpty())
			writeIfd(tiff, gpsOffset, gpsIfd, 0);
		if(ifd1 != null)
		{
			writeIfd(tiff, ifd1Offset, ifd1, 0);
			tiff.position(thumbnailOffset);
			tiff.put(m_Thumbnail);
		}
		ByteBuffer segment = ByteBuffer.allocate(2 + segmentLength).order(ByteOrder.BIG_ENDIAN);
		segment.put((byte)0xFF).put((byte)MARKER_APP1).putShort((short)segmentLength).put(EXIF_HEADER).put(tiff.array());
		return segment.array();
	}


	// Size of IFD with its values, 0 for empty IFD.
	private static int getIfdSize(List<ExifTag> tags)
	{
		if(tags.isEmpty())
			return 0;
		int size = 2 + tags.size() * 12 + 4;
		for(ExifTag tag : tags)
		{
			if(tag.value.length > 4)
				size += (tag.value.length + 1) & ~1;
		}
		return size;
	}


	// Replace value of LONG tag.
	private static void replaceValue(List<ExifTag> tags, int tagId, int value)
	{
		for(int i = tags.size() - 1 ; i >= 0 ; --i)
		{
			ExifTag tag = tags.get(i);
			if(tag.id == tagId)
				tags.set(i, new ExifTag(tagId, TYPE_LONG, 1, ByteBuffer.allocate(4).putInt(value).array()));
		}
	}


	// Sort tags by tag number as TIFF requires.
	private static void sortTags(List<ExifTag> tags)
	{
		tags.sort((a, b) -> Integer.compare(a.id & 0xFFFF, b.id & 0xFFFF));
	}


	// Write IFD at given offset.
	private static void writeIfd(ByteBuffer tiff, int offset, List<ExifTag> tags, int nextIfdOffset)
	{
		sortTags(tags);
		int valueOffset = offset + 2 + tags.size() * 12 + 4;
		tiff.position(offset);
		tiff.putShort((short)tags.size());
		for(ExifTag tag : tags)
		{
			tiff.putShort((short)(tag.id & 0xFFFF));
			tiff.putShort(tag.type);
			tiff.putInt(tag.count);
			if(tag.value.length <= 4)
			{
				byte[] inline = new byte[4];
				System.arraycopy(tag.value, 0, inline, 0, tag.value.length);
				tiff.put(inline);
			}
			else
			{
				tiff.putInt(valueOffset);
				int entryEnd = tiff.position();
				tiff.position(valueOffset);
				tiff.put(tag.value);
				valueOffset += (tag.value.length + 1) & ~1;
				tiff.position(entryEnd);
			}
		}
		tiff.putInt(nextIfdOffset);
	}


	/**
	 * Write JPEG data with EXIF of this instance to file, EXIF which is already in data is replaced.
	 * @param jpegData JPEG data.
	 * @param outputPath Output file path.
	 * @throws IOException Fail to write file, or data is not JPEG.
	 */
	public void writeExif(byte[] jpegData, String outputPath) throws IOException
	{
		List<int[]> segments = splitSegments(jpegData);
		byte[] exifSegment = this.buildExifSegment();
		try(OutputStream stream = new FileOutputStream(outputPath))
		{
			stream.write(jpegData, 0, 2);
			stream.write(exifSegment);
			for(int[] segment : segments)
			{
				if(segment[0] == MARKER_APP1 && isExifSegment(jpegData, segment))
					continue;
				stream.write(jpegData, segment[1], segment[2] - segment[1]);
			}
		}
	}


	/**
	 * Write JPEG file with EXIF of this instance to another file, EXIF which is already in source file is replaced.
	 * @param inputPath Source JPEG file path.
	 * @param outputPath Output file path.
	 * @throws IOException Fail to read or write file, or source is not JPEG.
	 */
	public void writeExif(String inputPath, String outputPath) throws IOException
	{
		byte[] jpeg;
		try(InputStream stream = new FileInputStream(new File(inputPath)))
		{
			jpeg = readAll(stream);
		}
		this.writeExif(jpeg, outputPath);
	}
}
