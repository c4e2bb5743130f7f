/*
 * Tests the DCF naming and numbering used when media is saved. Path splits and joins path strings.
 * DCFUtility builds file and directory names from counters, finds the next directory and file
 * counters from Settings or from the files already on disk, and gives a counter back.
 * SaveJpegImageTask writes each JPEG to the next DCF path and stores the advanced counters. Each
 * test that uses Settings makes its own named instance and keeps its files in a temporary folder,
 * so counters do not carry over between tests.
 */
package com.htc.camera2.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.htc.camera2.CameraThread;
import com.htc.camera2.Reference;
import com.htc.camera2.Settings;
import com.htc.camera2.SoftwareEncode;
import com.htc.camera2.property.Property;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Counters live in Settings, which raises its events through CameraApplication.
@RunWith(RobolectricTestRunner.class)
public class DCFUtilityTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * These are the Settings keys for the last used directory and file counters; the tests set and
	 * read them directly.
	 */
	private static final String DIR_KEY = DCFInfo.DEFAULT.dirCounterPrefKey;
	private static final String FILE_KEY = DCFInfo.DEFAULT.fileCounterPrefKey;

	@Test
	@Config(application = Application.class)
	public void pathsSplitAndJoinLikeTheFileSystem()
	{
		assertEquals("/sdcard/DCIM", Path.combine("/sdcard", "DCIM"));
		assertEquals("/sdcard/DCIM", Path.combine("/sdcard/", "DCIM"));
		// An empty directory gives the name alone, with no separator added.
		assertEquals("DCIM", Path.combine("", "DCIM"));
		assertEquals("/sdcard/DCIM", Path.getDirectoryPath("/sdcard/DCIM/IMAG0001.jpg"));
		// A file at the root keeps / as its directory, while a bare name has an empty one.
		assertEquals("/", Path.getDirectoryPath("/IMAG0001.jpg"));
		assertEquals("", Path.getDirectoryPath("IMAG0001.jpg"));
		// A trailing separator is ignored, so the last component counts as the name and the one
		// before it as the directory.
		assertEquals("/sdcard", Path.getDirectoryPath("/sdcard/DCIM/"));
		assertEquals("IMAG0001.jpg", Path.getFileName("/sdcard/DCIM/IMAG0001.jpg"));
		assertEquals("DCIM", Path.getFileName("/sdcard/DCIM/"));
		assertEquals("IMAG0001.jpg", Path.getFileName("IMAG0001.jpg"));
		// Only a dot in the file name starts the extension, not the dot in a.b.
		assertEquals(".jpg", Path.getExtension("/a.b/IMAG0001.jpg"));
		assertEquals("", Path.getExtension("IMAG0001"));
		// Only the last extension is removed.
		assertEquals("clip.tar", Path.getFileNameWithoutExtension("/v/clip.tar.gz"));
		assertEquals("a.dng", Path.changeExtension("a.jpg", ".dng"));
		assertEquals("a", Path.changeExtension("a.jpg", null));
		assertEquals("a.dng", Path.changeExtension("a", ".dng"));

		Path path = new Path("/sdcard/DCIM/100MEDIA/IMAG0001.jpg");
		assertEquals(new Path("/sdcard/DCIM/100MEDIA", "IMAG0001.jpg"), path);
		// A trailing separator on the directory part changes neither equality nor order.
		assertEquals(0, path.compareTo(new Path("/sdcard/DCIM/100MEDIA/", "IMAG0001.jpg")));
		assertTrue(path.compareTo(new Path("/sdcard/DCIM/100MEDIA/IMAG0002.jpg")) < 0);
		// c has no extension, so .jpg is appended rather than replacing .b/c.
		assertEquals("/a.b/c.jpg", new Path("/a.b/c").changeExtension(".jpg").getFullPath());
		DCFPath jpeg = new DCFPath("/d/100MEDIA", "IMAG0001.jpg", new FileCounter(100), new FileCounter(1));
		DCFPath raw = jpeg.changeExtension(".dng");
		assertEquals("/d/100MEDIA/IMAG0001.dng", raw.getFullPath());
		// The changed path shares the same counter objects, so the .dng file keeps the numbers of
		// its JPEG.
		assertSame(jpeg.directoryNumber, raw.directoryNumber);
		assertSame(jpeg.fileNumber, raw.fileNumber);
	}

	@Test
	@Config(application = Application.class)
	public void filesAndDirectoriesAreNamedByTheirCounters()
	{
		assertEquals("IMAG0042.jpg", DCFUtility.getFileName(DCFInfo.DEFAULT, new FileCounter(42), FileFormat.Jpeg));
		assertEquals("IMAG9999.dng", DCFUtility.getFileName(DCFInfo.DEFAULT, new FileCounter(9999), FileFormat.Dng));
		// Numbers are padded to four digits but never cut, so 10000 gives five digits.
		assertEquals("IMAG10000.jpg", DCFUtility.getFileName(DCFInfo.DEFAULT, new FileCounter(10000), FileFormat.Jpeg));
		// A null format leaves the extension off.
		assertEquals("IMAG0042", DCFUtility.getFileName(DCFInfo.DEFAULT, new FileCounter(42), null));
		assertEquals("VIDEO0007.mp4", DCFUtility.getFileName(CameraThread.VIDEO_DCF_INFO, new FileCounter(7), FileFormat.Mpeg4));
		DCFInfo threeDigits = new DCFInfo("MEDIA", "ZOE_", null, null, 100, 999);
		// A DCFInfo whose last value is 999 pads the number to three digits.
		assertEquals("ZOE_042.jpg", DCFUtility.getFileName(threeDigits, new FileCounter(42), FileFormat.Jpeg));
		assertEquals("100MEDIA", DCFUtility.getDirectoryName(DCFInfo.DEFAULT, new FileCounter(100)));
		assertEquals("/s/DCIM/101MEDIA/IMAG0003.mp4", DCFUtility.getFilePath(DCFInfo.DEFAULT, "/s/DCIM", new FileCounter(101), new FileCounter(3), FileFormat.Mpeg4));

		assertSame(FileFormat.Jpeg, FileFormat.fromMimeType("image/jpeg"));
		assertSame(FileFormat.Dng, FileFormat.fromMimeType("image/x-adobe-dng"));
		assertSame(FileFormat.Mpeg4, FileFormat.fromMimeType("video/mp4"));
		for (String unknown : new String[] { null, "image/png", "/jpeg", "jpeg" })
			assertSame(FileFormat.Unknown, FileFormat.fromMimeType(unknown));
		assertTrue(FileFormat.Jpeg.isImage() && FileFormat.ThreeGPP.isVideo());
		assertFalse(FileFormat.Unknown.isImage() || FileFormat.Unknown.isVideo() || FileFormat.Mpeg4.isImage());
	}

	@Test
	public void nextCountersComeFromSettingsOrFromTheDiskWhenTheSlotIsTaken() throws IOException
	{
		Settings settings = new Settings(RuntimeEnvironment.getApplication(), "dcf", false);
		String root = new File(m_Folder.getRoot(), "DCIM").getPath();
		Reference<Integer> dir = new Reference<>();
		Reference<Integer> file = new Reference<>();
		// Empty settings and an empty disk start at directory 100 and file 1, and the directory is
		// created.
		assertNext(settings, root, 100, 1);
		assertTrue(new File(root, "100MEDIA").isDirectory());
		settings.set(DIR_KEY, 100);
		settings.set(FILE_KEY, 41);
		assertNext(settings, root, 100, 42);
		settings.set(FILE_KEY, 9999);
		// After file 9999 the next slot is file 1 of directory 101.
		assertNext(settings, root, 101, 1);
		settings.set(DIR_KEY, 999);
		dir.target = -1;
		assertFalse(DCFUtility.findNextDirAndFileCounters(settings, root, DCFInfo.DEFAULT, FileFormat.Jpeg, dir, file));
		// Directory 999 at file 9999 leaves no slot, so the search fails and leaves dir untouched.
		assertEquals(Integer.valueOf(-1), dir.target);

		// counters behind the files on disk: the latest DCF directory and file win
		settings.set(DIR_KEY, 100);
		settings.remove(FILE_KEY);
		for (String name : new String[] { "100MEDIA/IMAG0001.jpg", "104MEDIA/IMAG0050.jpg", "105MEDIA/IMAG0003.jpg", "105MEDIA/IMAG0004_01.dng",
				"105MEDIA/VIDEO0090.mp4", "1000MEDIA/IMAG0001.jpg", "106Camera/IMAG0001.jpg" })
		{
			File created = new File(root, name);
			created.getParentFile().mkdirs();
			assertTrue(created.createNewFile());
		}
		// With no file counter in settings, the disk decides. 1000MEDIA and 106Camera are not
		// taken as DCF directories, and 105MEDIA wins over 104MEDIA despite its lower file
		// numbers. In 105MEDIA, IMAG0004_01.dng counts as 4 while VIDEO0090.mp4 does not count,
		// giving directory 105 and file 5.
		assertNext(settings, root, 105, 5);

		// a photo that was not kept gives its number back
		settings.set(DIR_KEY, 105);
		settings.set(FILE_KEY, 5);
		DCFUtility.restoreFileCounter(settings, DCFInfo.DEFAULT);
		// The file counter 5 goes back to 4.
		assertEquals(4, settings.getInt(FILE_KEY));
		settings.set(FILE_KEY, 1);
		DCFUtility.restoreFileCounter(settings, DCFInfo.DEFAULT);
		assertEquals(104, settings.getInt(DIR_KEY));
		// From file 1, the counter steps back to the last file, 9999, of the previous directory,
		// 104.
		assertEquals(9999, settings.getInt(FILE_KEY));
		settings.set(DIR_KEY, 100);
		settings.set(FILE_KEY, 1);
		DCFUtility.restoreFileCounter(settings, DCFInfo.DEFAULT);
		// At directory 100 and file 1 there is nothing earlier, so the file counter is removed.
		assertEquals(-1, settings.getInt(FILE_KEY, -1));
	}

	@Test
	public void savingAJpegWritesTheNextDcfFileAndAdvancesTheCounters() throws Exception
	{
		Settings settings = new Settings(RuntimeEnvironment.getApplication(), "save", false);
		CameraThread cameraThread = new CameraThread(null, null);
		Object storageOwner = new Object();
		// The test creates the storage state with its own owner object, so that it can change the
		// state later through setValue.
		cameraThread.storageState = Property.create("StorageState", 7, storageOwner, StorageState.OK);
		IStorage storage = new Storage(null, m_Folder.getRoot(), true);
		// The storage is rooted in the temporary folder, so the DCIM path lies under it.
		String dcim = DCFUtility.getDcimPath(storage);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

		for (int i = 1 ; i <= 2 ; ++i)
		{
			SaveJpegImageTask task = newTask(cameraThread, settings, storage, jpeg.toByteArray());
			assertTrue(task.saveMedia());
			// Both saves land in 100MEDIA, as IMAG0001 and IMAG0002, and the stored file counter
			// follows each save.
			String expected = dcim + "/100MEDIA/IMAG000" + i + ".jpg";
			assertEquals(expected, task.getSavedMediaInfo().filePath.getFullPath());
			assertTrue(new File(expected).length() > 0);
			assertEquals(i, settings.getInt(FILE_KEY));
			assertEquals(100, settings.getInt(DIR_KEY));
		}

		// no storage: nothing is written and the counters stay
		cameraThread.storageState.setValue(storageOwner, StorageState.NoStorage);
		SaveJpegImageTask failed = newTask(cameraThread, settings, storage, jpeg.toByteArray());
		// Without storage, saveMedia reports the failure by returning false and setting
		// isSaveFailed, not by throwing.
		assertFalse(failed.saveMedia());
		assertTrue(failed.isSaveFailed);
		assertFalse(new File(dcim + "/100MEDIA/IMAG0003.jpg").exists());
		assertEquals(2, settings.getInt(FILE_KEY));
	}

	private static SaveJpegImageTask newTask(CameraThread cameraThread, Settings settings, IStorage storage, byte[] jpeg)
	{
		// Settings, storage, DCF info and format are set on the task's fields after construction,
		// all before saveMedia runs.
		SaveJpegImageTask task = new SaveJpegImageTask(cameraThread, null, jpeg, 0, new SoftwareEncode.ExifInfo[0]);
		task.settings = settings;
		task.storage = storage;
		task.dcfInfo = DCFInfo.DEFAULT;
		task.fileFormat = FileFormat.Jpeg;
		return task;
	}

	private static void assertNext(Settings settings, String root, int dirCounter, int fileCounter)
	{
		Reference<Integer> dir = new Reference<>();
		Reference<Integer> file = new Reference<>();
		// Both references start empty, and a successful search fills them.
		assertTrue(DCFUtility.findNextDirAndFileCounters(settings, root, DCFInfo.DEFAULT, FileFormat.Jpeg, dir, file));
		assertEquals(Integer.valueOf(dirCounter), dir.target);
		assertEquals(Integer.valueOf(fileCounter), file.target);
	}
}
