package com.htc.camera2;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * A camera image for the engine tests: one direct NV21 buffer, with planes laid out as the camera
 * gives YUV_420_888 for NV21 (Y, then U from byte 1 and V from byte 0 of the interleaved VU data).
 */
public final class FakeYuvImage extends Image
{
	public final ByteBuffer data;
	private final int m_Width, m_Height;
	private final Plane[] m_Planes;

	public FakeYuvImage(int width, int height, int y, int v, int u)
	{
		m_Width = width;
		m_Height = height;
		data = ByteBuffer.allocateDirect(width * height * 3 / 2);
		for (int i = 0; i < data.capacity(); ++i)
			data.put(i, (byte)(i < width * height ? y : ((i - width * height) % 2 == 0 ? v : u)));
		m_Planes = new Plane[] { plane(0, width * height, 1), plane(width * height + 1, data.capacity(), 2), plane(width * height, data.capacity() - 1, 2) };
	}

	private Plane plane(final int from, final int to, final int pixelStride)
	{
		final ByteBuffer buffer = data.duplicate().position(from).limit(to).slice();
		return new Plane() {
			public int getRowStride() { return m_Width; }
			public int getPixelStride() { return pixelStride; }
			public ByteBuffer getBuffer() { return buffer; }
		};
	}

	/** Unsigned value at the given byte of the NV21 data. */
	public int at(int index)
	{
		return data.get(index) & 0xff;
	}

	/** The NV21 data as a byte array, the form feedYuvData takes. */
	public byte[] toArray()
	{
		byte[] bytes = new byte[data.capacity()];
		data.duplicate().clear().get(bytes);
		return bytes;
	}

	public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
	public int getWidth() { return m_Width; }
	public int getHeight() { return m_Height; }
	public long getTimestamp() { return 0; }
	public int getTransform() { return 0; }
	public int getScalingMode() { return 0; }
	public Plane[] getPlanes() { return m_Planes; }
	public void close() {}
}
