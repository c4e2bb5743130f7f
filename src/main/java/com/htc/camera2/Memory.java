package com.htc.camera2;

import java.nio.ByteBuffer;

/**
 * Class provides APIs to manage memory blocks from native layer.
 */
public final class Memory
{
    /**
     * Allocate memory from native layer.
     * @param size Size of memory to be allocated in bytes.
     * @return Allocated memory address, or 0 if failed to allocate memory.
     */
    public static native long allocate(int size);

    /**
     * Allocate a byte buffer from native layer.
     */
    public static final native ByteBuffer allocateBytebuffer(int shared_id);

    /**
     * Copy data with specific offset and length from memory to byte array.
     * @param memory Source memory.
     * @param dest Destination byte array.
     * @param offset Offset of data in dest array to be copied.
     * @param length Length of data in dest array to be copied.
     */
    public static native void copy(long memory, byte[] dest, int offset, int length);

    /**
     * Copy data with specific offset and length from memory to integer array.
     * @param memory Source memory.
     * @param dest Destination integer array.
     * @param offset Offset of data in dest array to be copied.
     * @param length Length of data in dest array to be copied.
     */
    public static native void copy(long memory, int[] dest, int offset, int length);

    /**
     * Copy data with specific offset and length from byte array to memory.
     * @param src Source byte array.
     * @param memory Destination memory.
     * @param offset Offset of data in src array to be copied.
     * @param length Length of data in src array to be copied.
     */
    public static native void copy(byte[] src, long memory, int offset, int length);

    /**
     * Copy data with specific offset and length from integer array to memory.
     * @param src Source integer array.
     * @param memory Destination memory.
     * @param offset Offset of data in src array to be copied.
     * @param length Length of data in src array to be copied.
     */
    public static native void copy(int[] src, long memory, int offset, int length);

    /**
     * Free allocated memory.
     * @param memory Memory to be freed.
     */
    public static native void free(long memory);

    /**
     * Free a byte buffer allocated by {@link #allocateBytebuffer(int)}.
     */
    public static final native int freeBytebuffer(ByteBuffer byteBuffer);

    /**
     * Reallocate memory from native layer.
     * @param memory Previous allocated memory address.
     * @param size Size of memory to be re-allocated in bytes.
     * @return Re-allocated memory address, or 0 if failed to allocate memory.
     */
    public static native long reallocate(long memory, int size);

}
