package com.htc.camera2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

public class MemoryTest
{
	@BeforeClass
	public static void loadLibrary()
	{
		System.loadLibrary("htccamera");
	}

	@Test
	public void copiesThroughNativeMemoryAndKeepsDataOnReallocate()
	{
		long memory = Memory.allocate(8);
		Memory.copy(new int[] { 7, -1 }, memory, 0, 2);
		memory = Memory.reallocate(memory, 64);
		byte[] bytes = new byte[8];
		Memory.copy(memory, bytes, 0, 8);
		int[] ints = new int[2];
		Memory.copy(memory, ints, 0, 2);
		Memory.free(memory);
		assertArrayEquals(new int[] { 7, -1 }, ints);
		assertEquals(7, ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.nativeOrder()).getInt(0));

		ByteBuffer buffer = Memory.allocateBytebuffer(16);
		assertEquals(16, buffer.capacity());
		assertEquals(0, Memory.freeBytebuffer(buffer));
	}
}
