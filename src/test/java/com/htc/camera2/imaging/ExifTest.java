/*
 * Writes EXIF through SoftwareEncode.appendExif and reads it back with ExifTagEnumerator,
 * Android's ExifInterface and ImageIO. It also builds a little-endian EXIF block byte by byte to
 * check how ExifUtility.findTiffHeader locates the TIFF header and how HtcMakerNote.deserialize
 * parses the maker note. readTags turns every reached tag into one comparable string, so a whole
 * tag list is checked with a single assertEquals.
 */
package com.htc.camera2.imaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.htc.camera2.Reference;
import com.htc.camera2.SoftwareEncode;
import com.htc.camera2.exif.ExifInterface;
import com.htc.camera2.exif.Rational;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * EXIF of saved photos: written by the software encode path, read back by the tag walk that
 * SaveImageTask uses for orientation, size and the dual-lens maker note.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExifTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// "IFD:tag=values" for every tag the enumerator reaches, values as integers where it converts them
	private static List<String> readTags(byte[] jpeg)
	{
		List<String> tags = new ArrayList<>();
		ExifTagEnumerator tagEnum = new ExifTagEnumerator(jpeg);
		while (tagEnum.read())
		{
			String value;
			try
			{
				// getTagDataInteger throws IllegalStateException for tag types it does not
				// convert, and the raw bytes are then read as ISO-8859-1, one char per byte. That
				// is why the rational 1/50 appears as two 4-byte big-endian values, 1 and 50
				// (octal 62), and why the ASCII tag S keeps its trailing NUL.
				value = Arrays.toString(tagEnum.getTagDataInteger());
			}
			catch (IllegalStateException ex)
			{
				value = new String(tagEnum.getTagData(), StandardCharsets.ISO_8859_1);
			}
			// Tag ids are printed in hex: 100 image width, 112 orientation, 829a exposure time,
			// 8827 ISO speed.
			tags.add(tagEnum.currentIfd() + ":" + Integer.toHexString(tagEnum.currentTagId()) + "=" + value);
		}
		return tags;
	}

	@Test
	public void softwareEncodeExifReadsBackAndIsKeptWhenTagsAreAdded() throws Exception
	{
		File source = folder.newFile("source.jpg"), first = new File(folder.getRoot(), "first.jpg"), second = new File(folder.getRoot(), "second.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", source);
		SoftwareEncode encode = new SoftwareEncode();
		encode.appendExif(first.getPath(), source.getPath(), 64, 48, new SoftwareEncode.ExifInfo[] {
				new SoftwareEncode.ExifInfo(ExifInterface.TAG_IMAGE_WIDTH, 64),
				new SoftwareEncode.ExifInfo(ExifInterface.TAG_ORIENTATION, 6),
				new SoftwareEncode.ExifInfo(ExifInterface.TAG_ISO_SPEED_RATINGS, 400),
				new SoftwareEncode.ExifInfo(ExifInterface.TAG_EXPOSURE_TIME, new Rational(1, 50)),
				new SoftwareEncode.ExifInfo(ExifInterface.TAG_GPS_LATITUDE_REF, "S"),
				new SoftwareEncode.ExifInfo(ExifInterface.TAG_GPS_ALTITUDE_REF, (byte)1) });
		// The source file is consumed once the output has been written.
		assertFalse(source.exists());
		assertEquals(Arrays.asList("Ifd0:100=[64]", "Ifd0:112=[6]", "Exif:829a=\0\0\0\1\0\0\0\62", "Exif:8827=[400]", "Gps:1=S\0", "Gps:5=[1]"),
				readTags(Files.readAllBytes(first.toPath())));
		android.media.ExifInterface reader = new android.media.ExifInterface(first.getPath());
		// The output carries a thumbnail, and ImageIO still decodes the 64-pixel-wide picture.
		assertTrue(reader.hasThumbnail());
		assertEquals(6, reader.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 0));
		assertEquals(64, ImageIO.read(first).getWidth());

		// a later pass starts from the tags in the file and replaces the ones it is given
		encode.appendExif(second.getPath(), first.getPath(), 64, 48, new SoftwareEncode.ExifInfo[] {
				new SoftwareEncode.ExifInfo(ExifInterface.TAG_ORIENTATION, 3) });
		// Only orientation changes, from 6 to 3; every other tag is carried over from first.jpg.
		assertEquals(Arrays.asList("Ifd0:100=[64]", "Ifd0:112=[3]", "Exif:829a=\0\0\0\1\0\0\0\62", "Exif:8827=[400]", "Gps:1=S\0", "Gps:5=[1]"),
				readTags(Files.readAllBytes(second.toPath())));
	}

	@Test
	public void softwareEncodeKeepsThePictureWhenItsExifCannotBeWritten() throws Exception
	{
		File source = folder.newFile("source.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", source);
		// the picture's folder is gone, as when the card is taken out during the save
		new SoftwareEncode().appendExif(new File(folder.getRoot(), "gone/first.jpg").getPath(), source.getPath(), 64, 48,
				new SoftwareEncode.ExifInfo[] { new SoftwareEncode.ExifInfo(ExifInterface.TAG_ORIENTATION, 6) });
		// The output could not be created, so the source was not deleted and still decodes.
		assertEquals(64, ImageIO.read(source).getWidth());
	}

	// little-endian maker note entry: tag, type 4 (LONG), count, values
	private static void putEntry(ByteBuffer buffer, int tag, int... values)
	{
		// Each entry takes 12 + 4 * n bytes, so the note below is 4 (prefix) + 16 + 16 + 20 = 56
		// bytes.
		buffer.putInt(tag).putInt(4).putInt(values.length);
		for (int value : values)
			buffer.putInt(value);
	}

	@Test
	public void dualLensMakerNoteIsFoundInLittleEndianExif()
	{
		ByteBuffer note = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
		note.put("htcI".getBytes(StandardCharsets.ISO_8859_1));
		putEntry(note, 0, 2);
		putEntry(note, 1, 102);
		putEntry(note, 5, 7, 8);
		// JPEG start, APP1 with a TIFF header behind a false one ("II" without 42), IFD0 with
		// orientation and the Exif IFD pointer, Exif IFD with the maker note
		ByteBuffer jpeg = ByteBuffer.allocate(18 + 56 + 56).order(ByteOrder.LITTLE_ENDIAN);
		// The bytes are SOI, the APP1 marker and a segment length of 126 (the 130-byte buffer
		// minus the 4 marker bytes). A decoy II with 43 instead of 42 comes before the Exif
		// identifier.
		jpeg.put(new byte[] { (byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xE1, 0, (byte)126, 'I', 'I', 43, 0, 'E', 'x', 'i', 'f', 0, 0 });
		// The real TIFF header is at byte 16, and IFD0 starts 8 bytes into it. All later offsets
		// count from byte 16.
		jpeg.put(new byte[] { 'I', 'I', 42, 0 }).putInt(8);
		// IFD0 has two entries: orientation (SHORT, count 1, value 8), then the Exif IFD pointer
		// to offset 38. Offset 38 is where IFD0's 2 + 2 * 12 + 4 = 30 bytes end.
		jpeg.putShort((short)2).putShort((short)0x112).putShort((short)3).putInt(1).putInt(8);
		jpeg.putShort((short)0x8769).putShort((short)4).putInt(1).putInt(38).putInt(0);
		// The Exif IFD holds one maker note entry: tag 37500, type UNDEFINED, 56 bytes at offset
		// 56, right after this IFD's 18 bytes.
		jpeg.putShort((short)1).putShort((short)37500).putShort((short)7).putInt(56).putInt(56).putInt(0);
		jpeg.put(note.array());

		Reference<Integer> position = new Reference<>();
		Reference<Boolean> littleEndian = new Reference<>();
		// Byte 6 starts an II that lacks 42, so the search goes on to the real header at 16.
		assertTrue(ExifUtility.findTiffHeader(jpeg.array(), position, littleEndian));
		assertEquals(16, (int)position.target);
		assertTrue(littleEndian.target);
		// No header lies at or after byte 17, and the failed search sets both outputs to null.
		assertFalse(ExifUtility.findTiffHeader(jpeg.array(), 17, position, littleEndian));
		assertNull(position.target);
		assertNull(littleEndian.target);

		ExifTagEnumerator tagEnum = new ExifTagEnumerator(jpeg.array());
		assertTrue(tagEnum.read());
		assertEquals(Ifd.Ifd0, tagEnum.currentIfd());
		assertArrayEquals(new int[] { 8 }, tagEnum.getTagDataInteger());
		// The Exif IFD pointer is not reported as a tag, so the next tag read is the maker note.
		assertTrue(tagEnum.read());
		assertEquals(Ifd.Exif, tagEnum.currentIfd());
		assertEquals(37500, tagEnum.currentTagId());
		HtcMakerNote makerNote = HtcMakerNote.deserialize(tagEnum.getTagData());
		assertFalse(tagEnum.read());
		// The tag 0 entry's value 2 brings in two child entries, for three in all.
		assertEquals(3, makerNote.entries.size());
		assertEquals(1, makerNote.entries.get(1).tag);
		assertArrayEquals(new int[] { 102 }, makerNote.entries.get(1).getDataInteger());
		assertArrayEquals(new int[] { 7, 8 }, makerNote.entries.get(2).getDataInteger());

		// a cut child ends the list, only a first entry with tag 0 has children, the prefix is required
		assertEquals(2, HtcMakerNote.deserialize(Arrays.copyOf(note.array(), 52)).entries.size());
		note.putInt(4, 9);
		// Byte 4 is the first entry's tag; set to 9, that entry gets no children.
		assertEquals(1, HtcMakerNote.deserialize(note.array()).entries.size());
		note.put(3, (byte)'i');
		// With its last prefix byte changed, the note is not recognized at all.
		assertNull(HtcMakerNote.deserialize(note.array()));
	}
}
