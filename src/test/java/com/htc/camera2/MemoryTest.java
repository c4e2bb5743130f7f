/*
 * Exercises the native Memory helpers and PinnedObject, loading the camera's native library before
 * each test. The tests cover copies between Java arrays and native blocks, reallocation, direct
 * byte buffers, and pinning an array or a direct buffer to a native address.
 */
package com.htc.camera2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Robolectric, so the library is loaded by the same class loader as in the app's other tests.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MemoryTest
{
	@Before
	public void loadLibrary()
	{
		CameraNativeLibrary.load();
	}

	@Test
	public void copiesThroughNativeMemoryAndKeepsDataOnReallocate()
	{
		long memory = Memory.allocate(8);
		Memory.copy(new int[] { 7, -1 }, memory, 0, 2);
		// Reallocation can move the block, so only the returned address is used from here on. The
		// 8 bytes written before must survive the move.
		memory = Memory.reallocate(memory, 64);
		byte[] bytes = new byte[8];
		Memory.copy(memory, bytes, 0, 8);
		int[] ints = new int[2];
		Memory.copy(memory, ints, 0, 2);
		Memory.free(memory);
		assertArrayEquals(new int[] { 7, -1 }, ints);
		// The bytes are read back in native byte order, so the first int reads 7 on either
		// endianness.
		assertEquals(7, ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.nativeOrder()).getInt(0));

		ByteBuffer buffer = Memory.allocateBytebuffer(16);
		assertEquals(16, buffer.capacity());
		assertEquals(0, Memory.freeBytebuffer(buffer));
	}

	@Test
	public void pinnedObjectCommitsNativeChangesAndIsUnusableAfterRelease()
	{
		int[] array = { 1, 2 };
		PinnedObject<int[]> pinned = new PinnedObject<>(array);
		pinned.commit();
		long address = pinned.getObjectAddress();
		assertEquals(address, pinned.getObjectAddress());
		int[] read = new int[2];
		Memory.copy(address, read, 0, 2);
		assertArrayEquals(array, read);
		Memory.copy(new int[] { 5, 6 }, address, 0, 2);
		// Native writes to the address reach the Java array only when commit is called again.
		pinned.commit();
		assertArrayEquals(new int[] { 5, 6 }, array);
		pinned.release();
		// A second release throws nothing; only later use of the address fails.
		pinned.release();
		try
		{
			pinned.getObjectAddress();
			fail();
		}
		catch (IllegalAccessError expected)
		{
		}

		// A direct ByteBuffer can be pinned and read at its address without a commit, while the
		// non-direct CharBuffer below is refused in the constructor.
		ByteBuffer direct = ByteBuffer.allocateDirect(4).put(0, (byte)9);
		byte[] first = new byte[1];
		Memory.copy(new PinnedObject<>(direct).getObjectAddress(), first, 0, 1);
		assertEquals(9, first[0]);
		try
		{
			new PinnedObject<>(CharBuffer.allocate(1));
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
