// Stand-in for the native GIF and effect library com.image.gif.JNI (libcimagegif-jni), in plain
// Java. It writes real animated GIF89a files (one 252-colour palette, ordered dithering, LZW),
// reads GIF files back frame by frame, and does the frame effects with its own colour and
// geometry rules; the effect tables that the native code took (TransData) can't be had and are
// not read. Pixels are ARGB ints, one per pixel, row by row; GIF delays are in 1/100 s.
package com.image.gif;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class JNI {

	// Colour rules of the effect kinds 0..19: saturation, red, green, blue gains (in 1/100),
	// brightness offset, contrast (in 1/100), sepia (1 or 0)
	private static final int[][] TONES = {
		{ 100, 100, 100, 100, 0, 100, 0 },	// 0 plain
		{ 130, 100, 100, 100, 0, 125, 0 },	// 1 classic lomo
		{ 60, 100, 100, 100, 20, 90, 0 },	// 2 soft
		{ 100, 100, 100, 100, 0, 105, 1 },	// 3 classical (sepia)
		{ 80, 100, 100, 105, 25, 85, 0 },	// 4 light and airy
		{ 100, 110, 100, 105, 10, 100, 0 },	// 5 pink
		{ 130, 100, 100, 100, 0, 105, 0 },	// 6 vivid
		{ 100, 108, 103, 92, 0, 100, 0 },	// 7 warm
		{ 90, 108, 100, 100, 15, 100, 0 },	// 8 rosy
		{ 120, 100, 100, 100, 10, 100, 0 },	// 9 bright
		{ 115, 100, 100, 100, 10, 100, 0 },	// 10 cute
		{ 85, 100, 100, 100, 15, 95, 0 },	// 11 pale
		{ 100, 92, 100, 110, 0, 100, 0 },	// 12 cool
		{ 30, 100, 100, 100, -20, 140, 0 },	// 13 gothic
		{ 80, 110, 100, 80, 0, 105, 0 },	// 14 golden
		{ 100, 110, 102, 88, 5, 100, 0 },	// 15 warm sun
		{ 120, 120, 100, 100, 0, 105, 0 },	// 16 bright red
		{ 100, 100, 100, 100, 0, 100, 0 },	// 17 overlay only
		{ 50, 100, 100, 100, -15, 120, 0 },	// 18 dark
		{ 100, 100, 100, 100, 0, 100, 0 },	// 19 tunnel
	};
	private static final int KIND_MIRROR = 20;
	private static final int KIND_MAGNIFIER = 21;
	private static final int KIND_RIPPLE = 22;
	private static final int KIND_FROSTED = 23;
	private static final int KIND_SQUEEZE = 24;
	private static final int KIND_TV_WALL = 25;

	// 4x4 Bayer matrix for the ordered dithering, in 1/16
	private static final int[] BAYER = { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 };

	// GIF being written
	private OutputStream m_GifOut;
	private int m_GifWidth;
	private int m_GifHeight;
	private int m_GifDelay;

	// GIF read by ReadGifInfo
	private List<int[]> m_ReadFrames;
	private List<Integer> m_ReadDelays;

	/* ---------------- GIF writing ---------------- */

	/**
	 * Starts a looping GIF of width x height at pathSave; each frame shows for timeDelay
	 * hundredths of a second. frameCount is not needed, frames are written as they come.
	 */
	public void SaveGifInit(String pathSave, int frameCount, int width, int height, int timeDelay) {
		SaveGifFinish();
		try {
			m_GifOut = new BufferedOutputStream(new FileOutputStream(pathSave));
			m_GifWidth = width;
			m_GifHeight = height;
			m_GifDelay = timeDelay;
			OutputStream out = m_GifOut;
			out.write("GIF89a".getBytes("US-ASCII"));
			writeShort(out, width);
			writeShort(out, height);
			// global colour table of 256 entries, 8 bits per colour
			out.write(0xF7);
			out.write(0);
			out.write(0);
			for (int i = 0; i < 256; i++) {
				int rgb = (i < 252 ? paletteColor(i) : 0);
				out.write((rgb >> 16) & 0xFF);
				out.write((rgb >> 8) & 0xFF);
				out.write(rgb & 0xFF);
			}
			// loop for ever
			out.write(new byte[] { 0x21, (byte) 0xFF, 11 });
			out.write("NETSCAPE2.0".getBytes("US-ASCII"));
			out.write(new byte[] { 3, 1, 0, 0, 0 });
		} catch (IOException e) {
			closeGif();
			throw new IllegalStateException("cannot write " + pathSave, e);
		}
	}

	// Adds one frame of width x height ARGB pixels, as given to SaveGifInit; index is its place
	public void SaveGifAddFrame(int[] data, int index) {
		if (m_GifOut == null)
			return;
		try {
			OutputStream out = m_GifOut;
			// graphic control: no disposal, no transparency, the delay
			out.write(new byte[] { 0x21, (byte) 0xF9, 4, 0 });
			writeShort(out, m_GifDelay);
			out.write(0);
			out.write(0);
			// image descriptor over the whole screen, global colour table
			out.write(0x2C);
			writeShort(out, 0);
			writeShort(out, 0);
			writeShort(out, m_GifWidth);
			writeShort(out, m_GifHeight);
			out.write(0);
			byte[] indices = new byte[m_GifWidth * m_GifHeight];
			for (int y = 0, p = 0; y < m_GifHeight; y++) {
				for (int x = 0; x < m_GifWidth; x++, p++) {
					indices[p] = (byte) paletteIndex(p < data.length ? data[p] : 0, BAYER[(y & 3) * 4 + (x & 3)]);
				}
			}
			out.write(8);
			writeLzw(out, indices);
			out.write(0);
		} catch (IOException e) {
			closeGif();
			throw new IllegalStateException("cannot write GIF frame " + index, e);
		}
	}

	public void SaveGifFinish() {
		if (m_GifOut == null)
			return;
		try {
			m_GifOut.write(0x3B);
		} catch (IOException e) {
			closeGif();
			throw new IllegalStateException("cannot finish GIF", e);
		}
		closeGif();
	}

	private void closeGif() {
		try {
			if (m_GifOut != null)
				m_GifOut.close();
		} catch (IOException e) {
		}
		m_GifOut = null;
	}

	// Palette entry i of the 6 x 7 x 6 colour cube
	private static int paletteColor(int i) {
		int r = i / 42, g = (i / 6) % 7, b = i % 6;
		return ((r * 255 / 5) << 16) | ((g * 255 / 6) << 8) | (b * 255 / 5);
	}

	// Nearest cube entry after adding the dither threshold (0..15)
	private static int paletteIndex(int argb, int threshold) {
		int r = ((argb >> 16) & 0xFF) * 5 * 16 + threshold * 255;
		int g = ((argb >> 8) & 0xFF) * 6 * 16 + threshold * 255;
		int b = (argb & 0xFF) * 5 * 16 + threshold * 255;
		r = Math.min(5, r / (255 * 16));
		g = Math.min(6, g / (255 * 16));
		b = Math.min(5, b / (255 * 16));
		return r * 42 + g * 6 + b;
	}

	private static void writeShort(OutputStream out, int value) throws IOException {
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
	}

	/**
	 * GIF LZW for 8-bit codes: 9 to 12 bit codes, a clear code first and whenever the table is
	 * full; the code size grows once the next code no longer fits, as GIF decoders expect.
	 */
	private static void writeLzw(OutputStream out, byte[] indices) throws IOException {
		final int clear = 256, end = 257;
		int[] hashKeys = new int[8192];
		int[] hashCodes = new int[8192];
		LzwBits bits = new LzwBits(out);
		int codeSize = 9;
		int nextCode = 258;
		bits.write(clear, codeSize);
		if (indices.length == 0) {
			bits.write(end, codeSize);
			bits.finish();
			return;
		}
		int prefix = indices[0] & 0xFF;
		for (int i = 1; i < indices.length; i++) {
			int k = indices[i] & 0xFF;
			int key = ((prefix << 8) | k) + 1;
			int slot = (key * 31) & 8191;
			while (hashKeys[slot] != 0 && hashKeys[slot] != key)
				slot = (slot + 1) & 8191;
			if (hashKeys[slot] == key) {
				prefix = hashCodes[slot];
				continue;
			}
			bits.write(prefix, codeSize);
			if (nextCode < 4096) {
				if (nextCode > (1 << codeSize) - 1 && codeSize < 12)
					codeSize++;
				hashKeys[slot] = key;
				hashCodes[slot] = nextCode++;
			} else {
				bits.write(clear, codeSize);
				java.util.Arrays.fill(hashKeys, 0);
				codeSize = 9;
				nextCode = 258;
			}
			prefix = k;
		}
		bits.write(prefix, codeSize);
		if (nextCode > (1 << codeSize) - 1 && codeSize < 12)
			codeSize++;
		bits.write(end, codeSize);
		bits.finish();
	}

	// Packs codes low bit first into data sub-blocks of up to 255 bytes
	private static class LzwBits {
		private final OutputStream out;
		private final byte[] block = new byte[255];
		private int blockSize;
		private int acc;
		private int accBits;

		LzwBits(OutputStream out) {
			this.out = out;
		}

		void write(int code, int size) throws IOException {
			acc |= code << accBits;
			accBits += size;
			while (accBits >= 8) {
				put(acc & 0xFF);
				acc >>>= 8;
				accBits -= 8;
			}
		}

		void finish() throws IOException {
			if (accBits > 0)
				put(acc & 0xFF);
			acc = 0;
			accBits = 0;
			flush();
		}

		private void put(int b) throws IOException {
			block[blockSize++] = (byte) b;
			if (blockSize == 255)
				flush();
		}

		private void flush() throws IOException {
			if (blockSize > 0) {
				out.write(blockSize);
				out.write(block, 0, blockSize);
				blockSize = 0;
			}
		}
	}

	/* ---------------- GIF reading ---------------- */

	/**
	 * Reads every frame of the GIF at path and fills info with up to len of: width, height,
	 * frame count. A file that cannot be read gives zeros.
	 */
	public void ReadGifInfo(String path, int[] info, int len) {
		ReadGifRelease();
		int[] values = new int[3];
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			values = readGif(new DataInputStream(in));
		} catch (IOException e) {
			ReadGifRelease();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		for (int i = 0; i < len && i < info.length && i < values.length; i++) {
			info[i] = values[i];
		}
	}

	// Copies frame index into data (width * height pixels) and returns its delay in 1/100 s
	public int ReadGifFrame(int[] data, int index) {
		if (m_ReadFrames == null || index < 0 || index >= m_ReadFrames.size())
			return 0;
		int[] frame = m_ReadFrames.get(index);
		System.arraycopy(frame, 0, data, 0, Math.min(frame.length, data.length));
		return m_ReadDelays.get(index);
	}

	public void ReadGifRelease() {
		m_ReadFrames = null;
		m_ReadDelays = null;
	}

	private int[] readGif(DataInputStream in) throws IOException {
		byte[] header = new byte[6];
		in.readFully(header);
		if (header[0] != 'G' || header[1] != 'I' || header[2] != 'F')
			throw new IOException("not a GIF");
		int width = readShort(in), height = readShort(in);
		int flags = in.readUnsignedByte();
		int background = in.readUnsignedByte();
		in.readUnsignedByte();
		int[] globalTable = ((flags & 0x80) != 0 ? readColorTable(in, 2 << (flags & 7)) : null);

		List<int[]> frames = new ArrayList<int[]>();
		List<Integer> delays = new ArrayList<Integer>();
		int[] canvas = new int[width * height];
		int delay = 0, disposal = 0, transparent = -1;
		while (true) {
			int block = in.read();
			if (block == 0x21) {
				int label = in.readUnsignedByte();
				if (label == 0xF9) {
					in.readUnsignedByte();
					int gce = in.readUnsignedByte();
					delay = readShort(in);
					int index = in.readUnsignedByte();
					disposal = (gce >> 2) & 7;
					transparent = ((gce & 1) != 0 ? index : -1);
				}
				skipBlocks(in);
			} else if (block == 0x2C) {
				int fx = readShort(in), fy = readShort(in), fw = readShort(in), fh = readShort(in);
				int imageFlags = in.readUnsignedByte();
				int[] table = ((imageFlags & 0x80) != 0 ? readColorTable(in, 2 << (imageFlags & 7)) : globalTable);
				if (table == null)
					throw new IOException("no colour table");
				byte[] indices = readLzw(in, fw * fh);
				int[] previous = (disposal == 3 ? canvas.clone() : null);
				boolean interlaced = (imageFlags & 0x40) != 0;
				for (int row = 0; row < fh; row++) {
					int y = fy + (interlaced ? interlacedRow(row, fh) : row);
					if (y >= height)
						continue;
					for (int x = 0; x < fw && fx + x < width; x++) {
						int index = indices[row * fw + x] & 0xFF;
						if (index != transparent && index < table.length)
							canvas[y * width + fx + x] = table[index];
					}
				}
				frames.add(canvas.clone());
				delays.add(delay);
				if (disposal == 2) {
					int fill = (transparent < 0 && globalTable != null && background < globalTable.length ? globalTable[background] : 0);
					for (int y = fy; y < fy + fh && y < height; y++)
						for (int x = fx; x < fx + fw && x < width; x++)
							canvas[y * width + x] = fill;
				} else if (previous != null) {
					canvas = previous;
				}
				delay = 0;
				disposal = 0;
				transparent = -1;
			} else {
				// trailer, or the file ends
				break;
			}
		}
		m_ReadFrames = frames;
		m_ReadDelays = delays;
		return new int[] { width, height, frames.size() };
	}

	// Row of the image that the n-th stored row of an interlaced image is
	private static int interlacedRow(int n, int height) {
		int pass1 = (height + 7) / 8, pass2 = (height + 3) / 8, pass3 = (height + 1) / 4;
		if (n < pass1)
			return n * 8;
		n -= pass1;
		if (n < pass2)
			return n * 8 + 4;
		n -= pass2;
		if (n < pass3)
			return n * 4 + 2;
		return (n - pass3) * 2 + 1;
	}

	private static int[] readColorTable(DataInputStream in, int size) throws IOException {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			table[i] = 0xFF000000 | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
		}
		return table;
	}

	private static int readShort(DataInputStream in) throws IOException {
		return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
	}

	private static void skipBlocks(DataInputStream in) throws IOException {
		int size;
		while ((size = in.readUnsignedByte()) != 0)
			in.readFully(new byte[size]);
	}

	// Decodes one image's LZW data into count palette indices
	private static byte[] readLzw(DataInputStream in, int count) throws IOException {
		int minSize = in.readUnsignedByte();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		int size;
		while ((size = in.readUnsignedByte()) != 0) {
			byte[] block = new byte[size];
			in.readFully(block);
			packed.write(block);
		}
		byte[] src = packed.toByteArray();
		byte[] pixels = new byte[count];
		int clear = 1 << minSize, end = clear + 1;
		int[] prefix = new int[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;
		int codeSize = minSize + 1, nextCode = clear + 2, previous = -1, first = 0;
		int acc = 0, accBits = 0, pos = 0, out = 0;
		while (out < count) {
			while (accBits < codeSize && pos < src.length) {
				acc |= (src[pos++] & 0xFF) << accBits;
				accBits += 8;
			}
			if (accBits < codeSize)
				break;
			int code = acc & ((1 << codeSize) - 1);
			acc >>>= codeSize;
			accBits -= codeSize;
			if (code == clear) {
				codeSize = minSize + 1;
				nextCode = clear + 2;
				previous = -1;
				continue;
			}
			if (code == end)
				break;
			if (previous == -1) {
				pixels[out++] = suffix[code];
				previous = first = code;
				continue;
			}
			int in0 = code, top = 0;
			if (code >= nextCode) {
				stack[top++] = (byte) first;
				code = previous;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[top++] = (byte) first;
			while (top > 0 && out < count)
				pixels[out++] = stack[--top];
			if (nextCode < 4096) {
				prefix[nextCode] = previous;
				suffix[nextCode] = (byte) first;
				nextCode++;
				if (nextCode == (1 << codeSize) && codeSize < 12)
					codeSize++;
			}
			previous = in0;
		}
		return pixels;
	}

	/* ---------------- frame effects ---------------- */

	/**
	 * Blends an overlay frame over data: effect holds width x height pixels as the bytes of an
	 * ARGB_8888 bitmap (R, G, B, A, alpha premultiplied).
	 */
	public void EffectAdd(int[] data, byte[] effect, int width, int height) {
		int count = Math.min(data.length, Math.min(width * height, effect.length / 4));
		for (int i = 0; i < count; i++) {
			int a = effect[i * 4 + 3] & 0xFF;
			if (a == 0)
				continue;
			int c = data[i], keep = 255 - a;
			int r = (effect[i * 4] & 0xFF) + ((c >> 16) & 0xFF) * keep / 255;
			int g = (effect[i * 4 + 1] & 0xFF) + ((c >> 8) & 0xFF) * keep / 255;
			int b = (effect[i * 4 + 2] & 0xFF) + (c & 0xFF) * keep / 255;
			data[i] = 0xFF000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
		}
	}

	// Scales src (width x height, bytes as in EffectAdd) into dst of trueWidth x trueHeight
	public void Resample(int[] dst, int trueWidth, int trueHeight, byte[] src, int width, int height) {
		for (int y = 0; y < trueHeight; y++) {
			int sy = y * height / trueHeight;
			for (int x = 0; x < trueWidth; x++) {
				int s = (sy * width + x * width / trueWidth) * 4;
				dst[y * trueWidth + x] = ((src[s + 3] & 0xFF) << 24) | ((src[s] & 0xFF) << 16)
						| ((src[s + 1] & 0xFF) << 8) | (src[s + 2] & 0xFF);
			}
		}
	}

	/**
	 * NV21 to ARGB for a dstWidth x dstHeight square of the frame: dy is the square's offset
	 * along the frame's longer side.
	 */
	public void DecodeYUV420SPMid(int[] rgbBuf, int dstWidth, int dstHeight, byte[] yuv, int width, int height, int dy) {
		int fromX = 0, fromY = 0;
		if (width > height)
			fromX = Math.max(0, Math.min(dy, width - dstWidth));
		else
			fromY = Math.max(0, Math.min(dy, height - dstHeight));
		int frameSize = width * height;
		for (int j = 0; j < dstHeight; j++) {
			int sy = fromY + j;
			for (int i = 0; i < dstWidth; i++) {
				int sx = fromX + i;
				int y = Math.max(0, (yuv[sy * width + sx] & 0xFF) - 16);
				int uv = frameSize + (sy >> 1) * width + (sx & ~1);
				int v = (yuv[uv] & 0xFF) - 128;
				int u = (yuv[uv + 1] & 0xFF) - 128;
				int y1192 = 1192 * y;
				int r = clamp((y1192 + 1634 * v) >> 10);
				int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
				int b = clamp((y1192 + 2066 * u) >> 10);
				rgbBuf[j * dstWidth + i] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
	}

	// Classic lomo: stronger colour and contrast, darkened by mask1, lit by mask2
	public void EffectJingDianLomo(int[] data, int[] mask1, int[] mask2, byte[] trans, int width, int height) {
		tone(data, TONES[1]);
		applyMasks(data, mask1, mask2);
	}

	// Old times: sepia, darkened by mask1, lit by mask2
	public void EffectJiuShiGuang(int[] data, int[] mask1, int[] mask2, byte[] trans, int width, int height) {
		tone(data, TONES[3]);
		applyMasks(data, mask1, mask2);
	}

	// Warm sun: warm colour, darkened by mask1, lit by mask2
	public void EffectNuanYangYang(int[] data, int[] mask1, int[] mask2, int width, int height) {
		tone(data, TONES[15]);
		applyMasks(data, mask1, mask2);
	}

	/**
	 * Kinds 0..19 change colour (see TONES) and darken by mask when one is given; kinds 20..25 move
	 * pixels: mirror, magnifier, ripple, frosted glass, squeeze, TV wall.
	 */
	public void EffectProcess(int[] data, int[] mask, int width, int height, int kind) {
		if (kind >= 0 && kind < TONES.length) {
			tone(data, TONES[kind]);
			applyMasks(data, mask, null);
			return;
		}
		int[] src = data.clone();
		int cx = width / 2, cy = height / 2;
		double radius = Math.min(width, height) / 2.0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int sx = x, sy = y;
				double dx = x - cx, dy = y - cy, d = Math.sqrt(dx * dx + dy * dy);
				switch (kind) {
					case KIND_MIRROR:
						sx = (x < cx ? x : width - 1 - x);
						break;
					case KIND_MAGNIFIER:
						if (d < radius) {
							sx = cx + (int) (dx * d / radius);
							sy = cy + (int) (dy * d / radius);
						}
						break;
					case KIND_RIPPLE:
						if (d > 0) {
							double shift = 6 * Math.sin(d / 8);
							sx = x + (int) (dx / d * shift);
							sy = y + (int) (dy / d * shift);
						}
						break;
					case KIND_FROSTED:
						int hash = (x * 73856093) ^ (y * 19349663);
						sx = x + ((hash >> 4) & 7) - 4;
						sy = y + ((hash >> 8) & 7) - 4;
						break;
					case KIND_SQUEEZE:
						if (d < radius && d > 0) {
							double scale = Math.sqrt(d / radius) * radius / d;
							sx = cx + (int) (dx * scale);
							sy = cy + (int) (dy * scale);
						}
						break;
					case KIND_TV_WALL:
						sx = (x * 3) % width;
						sy = (y * 3) % height;
						break;
					default:
						break;
				}
				sx = Math.max(0, Math.min(width - 1, sx));
				sy = Math.max(0, Math.min(height - 1, sy));
				data[y * width + x] = src[sy * width + sx];
			}
		}
	}

	// Tunnel, first pass: keeps the frame in dataScale for the second pass
	public void StyleChuanYueP1(int[] data, int[] dataScale, byte[] trans, int width, int height) {
		System.arraycopy(data, 0, dataScale, 0, Math.min(data.length, dataScale.length));
	}

	// Tunnel, second pass: lays the zoomed frame in data half over the kept one
	public void StyleChuanYueP2(int[] data, int[] dataScale, int width, int height) {
		int count = Math.min(data.length, dataScale.length);
		for (int i = 0; i < count; i++) {
			int a = data[i], b = dataScale[i];
			data[i] = 0xFF000000 | ((((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2 << 16)
					| ((((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2 << 8) | (((a & 0xFF) + (b & 0xFF)) / 2);
		}
	}

	private static void tone(int[] data, int[] t) {
		for (int i = 0; i < data.length; i++) {
			int c = data[i];
			int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
			if (t[6] != 0) {
				int sr = (r * 393 + g * 769 + b * 189) / 1000;
				int sg = (r * 349 + g * 686 + b * 168) / 1000;
				int sb = (r * 272 + g * 534 + b * 131) / 1000;
				r = sr;
				g = sg;
				b = sb;
			}
			int grey = (r * 299 + g * 587 + b * 114) / 1000;
			r = grey + (r - grey) * t[0] / 100;
			g = grey + (g - grey) * t[0] / 100;
			b = grey + (b - grey) * t[0] / 100;
			r = (r * t[1] / 100 - 128) * t[5] / 100 + 128 + t[4];
			g = (g * t[2] / 100 - 128) * t[5] / 100 + 128 + t[4];
			b = (b * t[3] / 100 - 128) * t[5] / 100 + 128 + t[4];
			data[i] = (c & 0xFF000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
		}
	}

	// Multiplies by darken and screens with lighten, pixel by pixel; either may be null
	private static void applyMasks(int[] data, int[] darken, int[] lighten) {
		for (int i = 0; i < data.length; i++) {
			int c = data[i];
			int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
			if (darken != null && i < darken.length) {
				int m = darken[i];
				r = r * ((m >> 16) & 0xFF) / 255;
				g = g * ((m >> 8) & 0xFF) / 255;
				b = b * (m & 0xFF) / 255;
			}
			if (lighten != null && i < lighten.length) {
				int m = lighten[i];
				r = 255 - (255 - r) * (255 - ((m >> 16) & 0xFF)) / 255;
				g = 255 - (255 - g) * (255 - ((m >> 8) & 0xFF)) / 255;
				b = 255 - (255 - b) * (255 - (m & 0xFF)) / 255;
			}
			data[i] = (c & 0xFF000000) | (r << 16) | (g << 8) | b;
		}
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
