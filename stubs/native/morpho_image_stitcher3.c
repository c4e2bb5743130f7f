/*
 * Stand-in for the vendor library libmorpho_image_stitcher3.so, which can't be had: the JNI
 * methods of PanoramaStitcher, selfiepanorama.SelfiePanoramaStitcher, panorama.PanoramaPlusEngine
 * and panorama.PanoramaPlusUI (their classes load it through CameraNativeLibrary). The stitchers
 * place the frames they keep side by side (no blending or warping) and give the result as a JPEG,
 * made by the small baseline encoder below; JPEG input is decoded through BitmapFactory.
 * Setters keep their values; version calls answer "stand-in 1.0".
 */
#define _POSIX_C_SOURCE 200809L	/* clock_gettime */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ---- shared helpers ---- */

static jint get_int(JNIEnv *env, jobject object, const char *name)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "I");
	return field ? (*env)->GetIntField(env, object, field) : 0;
}

static void set_int(JNIEnv *env, jobject object, const char *name, jint value)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "I");
	if (field)
		(*env)->SetIntField(env, object, field, value);
}

static int clamp(int value)
{
	return value < 0 ? 0 : value > 255 ? 255 : value;
}

/* full-range BT.601, as JPEG uses */
static uint32_t yuv_to_argb(int y, int u, int v)
{
	int r = clamp(y + 359 * (v - 128) / 256);
	int g = clamp(y - (88 * (u - 128) + 183 * (v - 128)) / 256);
	int b = clamp(y + 454 * (u - 128) / 256);
	return 0xff000000u | (uint32_t)r << 16 | (uint32_t)g << 8 | (uint32_t)b;
}

static void argb_to_yuv(uint32_t color, uint8_t *y, uint8_t *u, uint8_t *v)
{
	int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
	*y = (uint8_t)clamp((77 * r + 150 * g + 29 * b + 128) >> 8);
	*u = (uint8_t)clamp((-43 * r - 85 * g + 128 * b + 32896) >> 8);
	*v = (uint8_t)clamp((128 * r - 107 * g - 21 * b + 32896) >> 8);
}

/* colour of pixel (x, y) of an NV21 frame */
static uint32_t nv21_pixel(const uint8_t *nv21, jint width, jint height, jint x, jint y)
{
	const uint8_t *vu = nv21 + (size_t)width * height + (size_t)(y / 2) * width + (x & ~1);
	return yuv_to_argb(nv21[(size_t)y * width + x], vu[1], vu[0]);
}

/*
 * Where point (u, v) of a frame turned clockwise by rotation lies in the unturned width x height
 * frame.
 */
static void unturn(jint rotation, jint width, jint height, jint u, jint v, jint *x, jint *y)
{
	switch (rotation) {
	case 90:
		*x = v;
		*y = height - 1 - u;
		break;
	case 180:
		*x = width - 1 - u;
		*y = height - 1 - v;
		break;
	case 270:
		*x = width - 1 - v;
		*y = u;
		break;
	default:
		*x = u;
		*y = v;
		break;
	}
}

/* ---- baseline JPEG encoder: 4:2:0, the example tables of the JPEG standard (Annex K) ---- */

static const uint8_t zigzag[64] = {
	0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
	35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
};

static const uint8_t luma_quant[64] = {
	16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55, 14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
	18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92, 49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99
};

static const uint8_t chroma_quant[64] = {
	17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99, 24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99,
	99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99
};

static const uint8_t dc_luma_bits[16] = { 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
static const uint8_t dc_chroma_bits[16] = { 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 };
static const uint8_t dc_values[12] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
static const uint8_t ac_luma_bits[16] = { 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d };
static const uint8_t ac_luma_values[162] = {
	0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07, 0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08,
	0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0, 0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
	0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59,
	0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
	0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6,
	0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
	0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa
};
static const uint8_t ac_chroma_bits[16] = { 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77 };
static const uint8_t ac_chroma_values[162] = {
	0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71, 0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91,
	0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0, 0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
	0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58,
	0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
	0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4,
	0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
	0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa
};

typedef struct huffman {
	uint16_t code[256];
	uint8_t size[256];
} huffman;

typedef struct jpeg_writer {
	uint8_t *data;
	size_t size, capacity;
	uint32_t bits;		/* the low count bits are still to be written */
	int count;
	int failed;
	float dct[8][8];	/* C(u) / 2 * cos((2x + 1) u pi / 16) */
	uint8_t quant[2][64];	/* natural order */
	huffman dc[2], ac[2];
	int last_dc[3];
} jpeg_writer;

static void put_byte(jpeg_writer *w, uint8_t value)
{
	if (w->size == w->capacity) {
		size_t capacity = w->capacity ? w->capacity * 2 : 65536;
		uint8_t *data = w->failed ? NULL : realloc(w->data, capacity);
		if (!data) {
			w->failed = 1;
			return;
		}
		w->data = data;
		w->capacity = capacity;
	}
	w->data[w->size++] = value;
}

static void put_word(jpeg_writer *w, int value)
{
	put_byte(w, (uint8_t)(value >> 8));
	put_byte(w, (uint8_t)value);
}

/* entropy-coded bits; a 0xff byte is followed by a stuffed 0 */
static void put_bits(jpeg_writer *w, uint32_t code, int length)
{
	w->bits = (w->bits << length) | (code & ((1u << length) - 1));
	w->count += length;
	while (w->count >= 8) {
		uint8_t value = (uint8_t)(w->bits >> (w->count - 8));
		put_byte(w, value);
		if (value == 0xff)
			put_byte(w, 0);
		w->count -= 8;
	}
}

static void build_huffman(huffman *table, const uint8_t *bits, const uint8_t *values)
{
	int length, i, k = 0;
	uint16_t code = 0;
	for (length = 1; length <= 16; ++length) {
		for (i = 0; i < bits[length - 1]; ++i, ++k) {
			table->code[values[k]] = code++;
			table->size[values[k]] = (uint8_t)length;
		}
		code <<= 1;
	}
}

static void put_table(jpeg_writer *w, int id, const uint8_t *bits, const uint8_t *values, int count)
{
	int i;
	put_byte(w, (uint8_t)id);
	for (i = 0; i < 16; ++i)
		put_byte(w, bits[i]);
	for (i = 0; i < count; ++i)
		put_byte(w, values[i]);
}

/* a coefficient: the Huffman symbol (run in the high nibble, bit length in the low one), then its bits */
static void put_coefficient(jpeg_writer *w, const huffman *table, int run, int value)
{
	int magnitude = value < 0 ? -value : value, length = 0;
	while (magnitude >> length)
		++length;
	put_bits(w, table->code[run << 4 | length], table->size[run << 4 | length]);
	if (length)
		put_bits(w, (uint32_t)(value < 0 ? value - 1 : value), length);
}

/* DCT, quantisation and Huffman coding of one 8x8 block of level-shifted samples */
static void encode_block(jpeg_writer *w, const float *block, int component)
{
	int table = component > 0, u, v, x, k, run = 0, coefficient[64];
	float rows[64];
	for (v = 0; v < 8; ++v) {
		for (u = 0; u < 8; ++u) {
			float sum = 0;
			for (x = 0; x < 8; ++x)
				sum += w->dct[u][x] * block[v * 8 + x];
			rows[v * 8 + u] = sum;
		}
	}
	for (v = 0; v < 8; ++v) {
		for (u = 0; u < 8; ++u) {
			float sum = 0, q;
			for (x = 0; x < 8; ++x)
				sum += w->dct[v][x] * rows[x * 8 + u];
			q = sum / w->quant[table][v * 8 + u];
			coefficient[v * 8 + u] = q >= 0 ? (int)(q + 0.5f) : -(int)(0.5f - q);
		}
	}
	put_coefficient(w, &w->dc[table], 0, coefficient[0] - w->last_dc[component]);
	w->last_dc[component] = coefficient[0];
	for (k = 1; k < 64; ++k) {
		int value = coefficient[zigzag[k]];
		if (value == 0) {
			++run;
			continue;
		}
		for (; run > 15; run -= 16)
			put_bits(w, w->ac[table].code[0xf0], w->ac[table].size[0xf0]);
		put_coefficient(w, &w->ac[table], run, value);
		run = 0;
	}
	if (run > 0)
		put_bits(w, w->ac[table].code[0], w->ac[table].size[0]);
}

/* encodes an NV21 image (even width and height) as a baseline JPEG of quality 95 */
static jbyteArray encode_nv21(JNIEnv *env, const uint8_t *nv21, jint width, jint height)
{
	jpeg_writer *w;
	const uint8_t *vu = nv21 + (size_t)width * height;
	jint mx, my, x, y, b, i;
	float block[64];
	jbyteArray jpeg = NULL;
	if (width <= 0 || height <= 0 || width > 65535 || height > 65535 || (w = calloc(1, sizeof(jpeg_writer))) == NULL)
		return NULL;
	for (i = 0; i < 64; ++i) {
		w->dct[i / 8][i % 8] = (float)((i / 8 == 0 ? sqrt(0.5) : 1.0) * cos((2 * (i % 8) + 1) * (i / 8) * 3.14159265358979323846 / 16) / 2);
		w->quant[0][i] = (uint8_t)((luma_quant[i] + 5) / 10);	/* quality 95: a tenth of the example tables */
		w->quant[1][i] = (uint8_t)((chroma_quant[i] + 5) / 10);
	}
	build_huffman(&w->dc[0], dc_luma_bits, dc_values);
	build_huffman(&w->dc[1], dc_chroma_bits, dc_values);
	build_huffman(&w->ac[0], ac_luma_bits, ac_luma_values);
	build_huffman(&w->ac[1], ac_chroma_bits, ac_chroma_values);
	/* SOI, JFIF APP0, quantisation tables, frame (Y 2x2, Cb and Cr 1x1), Huffman tables, scan */
	put_word(w, 0xffd8);
	put_word(w, 0xffe0);
	put_word(w, 16);
	put_byte(w, 'J'); put_byte(w, 'F'); put_byte(w, 'I'); put_byte(w, 'F'); put_byte(w, 0);
	put_word(w, 0x0101);
	put_byte(w, 0);
	put_word(w, 1);
	put_word(w, 1);
	put_word(w, 0);
	put_word(w, 0xffdb);
	put_word(w, 2 + 2 * 65);
	for (b = 0; b < 2; ++b) {
		put_byte(w, (uint8_t)b);
		for (i = 0; i < 64; ++i)
			put_byte(w, w->quant[b][zigzag[i]]);
	}
	put_word(w, 0xffc0);
	put_word(w, 17);
	put_byte(w, 8);
	put_word(w, height);
	put_word(w, width);
	put_byte(w, 3);
	put_byte(w, 1); put_byte(w, 0x22); put_byte(w, 0);
	put_byte(w, 2); put_byte(w, 0x11); put_byte(w, 1);
	put_byte(w, 3); put_byte(w, 0x11); put_byte(w, 1);
	put_word(w, 0xffc4);
	put_word(w, 2 + 4 * 17 + 12 + 162 + 12 + 162);
	put_table(w, 0x00, dc_luma_bits, dc_values, 12);
	put_table(w, 0x10, ac_luma_bits, ac_luma_values, 162);
	put_table(w, 0x01, dc_chroma_bits, dc_values, 12);
	put_table(w, 0x11, ac_chroma_bits, ac_chroma_values, 162);
	put_word(w, 0xffda);
	put_word(w, 12);
	put_byte(w, 3);
	put_byte(w, 1); put_byte(w, 0x00);
	put_byte(w, 2); put_byte(w, 0x11);
	put_byte(w, 3); put_byte(w, 0x11);
	put_byte(w, 0); put_byte(w, 63); put_byte(w, 0);
	/* 16x16 units: four luma blocks, then Cb (U) and Cr (V); edges repeat the last row and column */
	for (my = 0; my < height && !w->failed; my += 16) {
		for (mx = 0; mx < width; mx += 16) {
			for (b = 0; b < 4; ++b) {
				for (y = 0; y < 8; ++y) {
					jint py = my + (b >> 1) * 8 + y < height ? my + (b >> 1) * 8 + y : height - 1;
					for (x = 0; x < 8; ++x) {
						jint px = mx + (b & 1) * 8 + x < width ? mx + (b & 1) * 8 + x : width - 1;
						block[y * 8 + x] = nv21[(size_t)py * width + px] - 128.0f;
					}
				}
				encode_block(w, block, 0);
			}
			for (b = 1; b >= 0; --b) {
				for (y = 0; y < 8; ++y) {
					jint cy = my / 2 + y < height / 2 ? my / 2 + y : height / 2 - 1;
					for (x = 0; x < 8; ++x) {
						jint cx = mx / 2 + x < width / 2 ? mx / 2 + x : width / 2 - 1;
						block[y * 8 + x] = vu[(size_t)cy * width + cx * 2 + b] - 128.0f;
					}
				}
				encode_block(w, block, 2 - b);
			}
		}
	}
	put_bits(w, 0x7f, 7);
	put_word(w, 0xffd9);
	if (!w->failed) {
		jpeg = (*env)->NewByteArray(env, (jsize)w->size);
		if (jpeg)
			(*env)->SetByteArrayRegion(env, jpeg, 0, (jsize)w->size, (const jbyte *)w->data);
	}
	free(w->data);
	free(w);
	return jpeg;
}

/* decodes a JPEG with android.graphics.BitmapFactory, keeping every sample-th pixel, into ARGB pixels */
static uint32_t *decode_jpeg(JNIEnv *env, jbyteArray jpeg, jint sample, jint *width, jint *height)
{
	jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	jclass options_class = (*env)->FindClass(env, "android/graphics/BitmapFactory$Options");
	jclass bitmap_class = (*env)->FindClass(env, "android/graphics/Bitmap");
	jobject options, bitmap;
	jintArray pixels;
	uint32_t *result = NULL;
	if (!factory || !options_class || !bitmap_class) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	options = (*env)->NewObject(env, options_class, (*env)->GetMethodID(env, options_class, "<init>", "()V"));
	(*env)->SetIntField(env, options, (*env)->GetFieldID(env, options_class, "inSampleSize", "I"), sample);
	bitmap = (*env)->CallStaticObjectMethod(env, factory, (*env)->GetStaticMethodID(env, factory, "decodeByteArray", "([BIILandroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;"),
		jpeg, 0, (*env)->GetArrayLength(env, jpeg), options);
	if ((*env)->ExceptionCheck(env) || !bitmap) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	*width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "getWidth", "()I"));
	*height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "getHeight", "()I"));
	pixels = *width > 0 && *height > 0 ? (*env)->NewIntArray(env, *width * *height) : NULL;
	if (pixels) {
		(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "getPixels", "([IIIIIII)V"), pixels, 0, *width, 0, 0, *width, *height);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
		else
			result = malloc((size_t)*width * *height * sizeof(uint32_t));
		if (result)
			(*env)->GetIntArrayRegion(env, pixels, 0, *width * *height, (jint *)result);
		(*env)->DeleteLocalRef(env, pixels);
	}
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "recycle", "()V"));
	(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, bitmap);
	return result;
}

/* ---- com.htc.camera2.PanoramaStitcher: one stitcher, kept in the heap the Java side hands over ---- */

#define ATTACH_ERROR		((jint)0x80000000)
#define ATTACH_SUCCESS		0x20000000
#define DIRECTION_NO		0x00000001
#define DIRECTION_RIGHT		0x00000004
#define DIRECTION_DOWN		0x00000010
#define DETECTION_FAILED	0x00010000
#define PANORAMA_MAX_FRAMES	64

static struct {
	uint8_t *heap;
	size_t heap_size;
	jint count;			/* frames kept */
	jint sample;			/* every sample-th pixel of the input is kept */
	jboolean vertical;		/* frames go top to bottom instead of left to right */
	jint frame_width, frame_height;	/* kept frames, ARGB */
	jint thumb_long, thumb_short;
} stitcher;

static uint32_t *stitcher_frame(jint index)
{
	return (uint32_t *)stitcher.heap + (size_t)index * stitcher.frame_width * stitcher.frame_height;
}

/* colour of point (x, y) of the stitched image */
static uint32_t stitcher_pixel(jint x, jint y)
{
	jint index = stitcher.vertical ? y / stitcher.frame_height : x / stitcher.frame_width;
	if (stitcher.vertical)
		y %= stitcher.frame_height;
	else
		x %= stitcher.frame_width;
	return stitcher_frame(index)[(size_t)y * stitcher.frame_width + x];
}

static void stitched_size(jint *width, jint *height)
{
	*width = stitcher.vertical ? stitcher.frame_width : stitcher.frame_width * stitcher.count;
	*height = stitcher.vertical ? stitcher.frame_height * stitcher.count : stitcher.frame_height;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_PanoramaStitcher_attachImage___3BIIIII_3IZ(JNIEnv *env, jclass cls, jbyteArray image, jint longSide, jint shortSide,
	jint orientation, jint thumbLong, jint thumbShort, jintArray thresholds, jboolean isYUV)
{
	jint width = 0, height = 0, x, y;
	uint32_t *pixels = NULL, *frame;
	if (!stitcher.heap || !image || longSide <= 0 || shortSide <= 0)
		return ATTACH_ERROR;
	if (stitcher.count == 0) {
		/* enough frames to fill the thumbnail, thinned out until they fit the heap */
		jint needed = thumbShort > 0 ? (jint)((int64_t)thumbLong * longSide / ((int64_t)thumbShort * shortSide)) + 2 : 2;
		if (needed > PANORAMA_MAX_FRAMES)
			needed = PANORAMA_MAX_FRAMES;
		stitcher.vertical = orientation == -1;
		stitcher.thumb_long = thumbLong;
		stitcher.thumb_short = thumbShort;
		for (stitcher.sample = 1; stitcher.sample < 64; stitcher.sample *= 2) {
			if ((uint64_t)needed * (longSide / stitcher.sample) * (shortSide / stitcher.sample) * 4 <= stitcher.heap_size)
				break;
		}
	}
	if (isYUV) {
		width = longSide;
		height = shortSide;
		if ((*env)->GetArrayLength(env, image) < width * height * 3 / 2)
			return ATTACH_ERROR;
	} else {
		pixels = decode_jpeg(env, image, stitcher.sample, &width, &height);
		if (!pixels)
			return ATTACH_ERROR | DETECTION_FAILED;
	}
	if (stitcher.count == 0) {
		stitcher.frame_width = isYUV ? width / stitcher.sample : width;
		stitcher.frame_height = isYUV ? height / stitcher.sample : height;
	}
	if (stitcher.count >= PANORAMA_MAX_FRAMES
		|| (uint64_t)(stitcher.count + 1) * stitcher.frame_width * stitcher.frame_height * 4 > stitcher.heap_size) {
		free(pixels);
		return ATTACH_SUCCESS | DIRECTION_NO;	/* no room: the frame is left out */
	}
	frame = stitcher_frame(stitcher.count);
	if (isYUV) {
		jbyte *nv21 = (*env)->GetByteArrayElements(env, image, NULL);
		for (y = 0; y < stitcher.frame_height; ++y) {
			for (x = 0; x < stitcher.frame_width; ++x)
				frame[(size_t)y * stitcher.frame_width + x] = nv21_pixel((const uint8_t *)nv21, width, height,
					(jint)((int64_t)x * width / stitcher.frame_width), (jint)((int64_t)y * height / stitcher.frame_height));
		}
		(*env)->ReleaseByteArrayElements(env, image, nv21, JNI_ABORT);
	} else {
		for (y = 0; y < stitcher.frame_height; ++y) {
			for (x = 0; x < stitcher.frame_width; ++x)
				frame[(size_t)y * stitcher.frame_width + x] = pixels[(int64_t)y * height / stitcher.frame_height * width + (int64_t)x * width / stitcher.frame_width];
		}
		free(pixels);
	}
	++stitcher.count;
	if (stitcher.count == 1)
		return ATTACH_SUCCESS | DIRECTION_NO;
	return ATTACH_SUCCESS | (stitcher.vertical ? DIRECTION_DOWN : DIRECTION_RIGHT);
}

JNIEXPORT void JNICALL Java_com_htc_camera2_PanoramaStitcher_finalizeStitcher(JNIEnv *env, jclass cls)
{
	memset(&stitcher, 0, sizeof(stitcher));
}

JNIEXPORT jbyteArray JNICALL Java_com_htc_camera2_PanoramaStitcher_getImage(JNIEnv *env, jclass cls)
{
	jint width, height, x, y;
	uint8_t *nv21;
	jbyteArray jpeg;
	if (!stitcher.heap || stitcher.count == 0)
		return NULL;
	stitched_size(&width, &height);
	width &= ~1;
	height &= ~1;
	nv21 = malloc((size_t)width * height * 3 / 2);
	if (!nv21)
		return NULL;
	for (y = 0; y < height; ++y) {
		for (x = 0; x < width; ++x) {
			uint8_t u, v;
			argb_to_yuv(stitcher_pixel(x, y), nv21 + (size_t)y * width + x, &u, &v);
			if (!(x & 1) && !(y & 1)) {
				uint8_t *vu = nv21 + (size_t)width * height + (size_t)(y / 2) * width + x;
				vu[0] = v;
				vu[1] = u;
			}
		}
	}
	jpeg = encode_nv21(env, nv21, width, height);
	free(nv21);
	return jpeg;
}

/* the stitched frames scaled to the thumbnail's short side, as RGB 565 */
JNIEXPORT jboolean JNICALL Java_com_htc_camera2_PanoramaStitcher_getThumbnailImage(JNIEnv *env, jclass cls, jobject pixels, jobject panoramaObject)
{
	uint16_t *thumb = pixels ? (*env)->GetDirectBufferAddress(env, pixels) : NULL;
	jint thumb_width = stitcher.vertical ? stitcher.thumb_short : stitcher.thumb_long;
	jint thumb_height = stitcher.vertical ? stitcher.thumb_long : stitcher.thumb_short;
	jint width, height, scale_from, scale_to, x, y;
	if (!thumb || stitcher.count == 0 || thumb_width <= 0 || thumb_height <= 0
		|| (*env)->GetDirectBufferCapacity(env, pixels) < (jlong)thumb_width * thumb_height * 2)
		return JNI_FALSE;
	stitched_size(&width, &height);
	scale_from = stitcher.vertical ? width : height;
	scale_to = stitcher.vertical ? thumb_width : thumb_height;
	for (y = 0; y < thumb_height; ++y) {
		for (x = 0; x < thumb_width; ++x) {
			jint sx = (jint)((int64_t)x * scale_from / scale_to), sy = (jint)((int64_t)y * scale_from / scale_to);
			uint16_t value = 0;
			if (sx < width && sy < height) {
				uint32_t color = stitcher_pixel(sx, sy);
				value = (uint16_t)((color >> 8 & 0xf800) | (color >> 5 & 0x07e0) | (color >> 3 & 0x001f));
			}
			thumb[(size_t)y * thumb_width + x] = value;
		}
	}
	if (panoramaObject) {
		set_int(env, panoramaObject, "clippingRectWidth", width * stitcher.sample);
		set_int(env, panoramaObject, "clippingRectHeight", height * stitcher.sample);
	}
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_htc_camera2_PanoramaStitcher_getVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "stand-in 1.0");
}

/* takes the heap (an address) the frames are kept in */
JNIEXPORT jboolean JNICALL Java_com_htc_camera2_PanoramaStitcher_initialize(JNIEnv *env, jclass cls, jlong heap, jint heapSize)
{
	memset(&stitcher, 0, sizeof(stitcher));
	if (!heap || heapSize <= 0)
		return JNI_FALSE;
	stitcher.heap = (uint8_t *)(intptr_t)heap;
	stitcher.heap_size = (size_t)heapSize;
	return JNI_TRUE;
}

/* ---- com.htc.camera2.selfiepanorama.SelfiePanoramaStitcher ---- */

#define SELFIE_ERROR_PARAM	((jint)0x80000001)
#define SELFIE_ERROR_STATE	((jint)0x80000002)
#define SELFIE_ERROR_MALLOC	((jint)0x80000004)
#define SELFIE_ERROR_IO		((jint)0x80000008)
#define SELFIE_SLOTS		8	/* shots on each side of the first one */
#define SLOT(k)			((k) + SELFIE_SLOTS)

typedef struct selfie {
	/* InitParam */
	jint preview_width, preview_height, still_width, still_height, rotation, direction, use_threshold;
	jdouble angle_of_view;
	jint dst_width, dst_height, preview_image_width, preview_image_height;
	/* settings */
	jint motionless, too_fast_warning, too_far_error, too_far_warning, sensor_threshold;
	jint sensor_case, sensor_flag, brightness_correction;
	/* capture: the canvas is dst_width x dst_height, the first shot in its middle */
	jint turned_width, turned_height;	/* a still turned by rotation */
	jint frame_width;			/* a still on the canvas (its height is dst_height) */
	jint step;				/* canvas pixels between two shots */
	double offset;				/* camera position along the canvas, from the first shot */
	jint *profile;				/* column profile of the last preview frame, turned */
	jint next_id, right_count, left_count;
	jint slot_id[2 * SELFIE_SLOTS + 1];	/* -1 while free */
	uint8_t *still[2 * SELFIE_SLOTS + 1];
	uint8_t *canvas;			/* NV21, made by end() */
	jint canvas_width, canvas_height;
} selfie;

#define SELFIE(handle) ((selfie *)(intptr_t)(handle))

static void selfie_reset(selfie *s)
{
	jint k;
	for (k = 0; k < 2 * SELFIE_SLOTS + 1; ++k) {
		free(s->still[k]);
		s->still[k] = NULL;
		s->slot_id[k] = -1;
	}
	free(s->profile);
	free(s->canvas);
	s->profile = NULL;
	s->canvas = NULL;
	s->offset = 0;
	s->next_id = s->right_count = s->left_count = 0;
}

static jint slot_left(const selfie *s, jint k)
{
	return s->dst_width / 2 + k * s->step - s->frame_width / 2;
}

/* luma of point (u, v) of an NV21 frame turned by the capture rotation; (u, v) is in turned still pixels */
static uint8_t turned_luma(const selfie *s, const uint8_t *nv21, jint width, jint height, jint u, jint v)
{
	jint x, y;
	unturn(s->rotation, s->still_width, s->still_height, u, v, &x, &y);
	return nv21[(size_t)((int64_t)y * height / s->still_height) * width + (int64_t)x * width / s->still_width];
}

static uint32_t turned_color(const selfie *s, const uint8_t *nv21, jint width, jint height, jint u, jint v)
{
	jint x, y;
	unturn(s->rotation, s->still_width, s->still_height, u, v, &x, &y);
	return nv21_pixel(nv21, width, height, (jint)((int64_t)x * width / s->still_width), (jint)((int64_t)y * height / s->still_height));
}

/*
 * Camera motion along the sweep from the last preview frame to this one: the column profiles of
 * the turned frames are matched, and the scene moving one way means the camera moved the other.
 */
static void selfie_track(selfie *s, const uint8_t *nv21)
{
	jint length = s->turned_width, u, v, d, best_d = 0, range = length / 8;
	jint *profile = calloc((size_t)length, sizeof(jint));
	double best = -1;
	if (!profile)
		return;
	for (u = 0; u < length; ++u) {
		for (v = 0; v < s->turned_height; v += 4)
			profile[u] += turned_luma(s, nv21, s->preview_width, s->preview_height, u, v);
	}
	if (s->profile) {
		for (d = -range; d <= range; ++d) {
			double error = 0;
			jint count = 0;
			for (u = 0; u < length; ++u) {
				if (u - d >= 0 && u - d < length) {
					error += abs(profile[u - d] - s->profile[u]);
					++count;
				}
			}
			if (count > 0 && (best < 0 || error / count < best)) {
				best = error / count;
				best_d = d;
			}
		}
		s->offset += (double)best_d * s->frame_width / s->turned_width;
	}
	free(s->profile);
	s->profile = profile;
}

/* draws the turned preview frame of shot k into the thumbnail bitmap */
static void selfie_draw_preview(JNIEnv *env, selfie *s, jint k, const uint8_t *nv21, jobject bitmap)
{
	jint left = slot_left(s, k), x0, x1, px, py, width;
	jint *row;
	jintArray pixels;
	jclass bitmap_class;
	if (!bitmap || s->dst_width <= 0 || s->preview_image_width <= 0 || s->preview_image_height <= 0)
		return;
	x0 = (jint)((int64_t)left * s->preview_image_width / s->dst_width);
	x1 = (jint)((int64_t)(left + s->frame_width) * s->preview_image_width / s->dst_width);
	x0 = x0 < 0 ? 0 : x0;
	x1 = x1 > s->preview_image_width ? s->preview_image_width : x1;
	width = x1 - x0;
	if (width <= 0)
		return;
	row = malloc((size_t)width * s->preview_image_height * sizeof(jint));
	pixels = (*env)->NewIntArray(env, width * s->preview_image_height);
	if (row && pixels) {
		for (py = 0; py < s->preview_image_height; ++py) {
			jint v = (jint)((int64_t)py * s->turned_height / s->preview_image_height);
			for (px = x0; px < x1; ++px) {
				jint cx = (jint)((int64_t)px * s->dst_width / s->preview_image_width) - left;
				jint u = (jint)((int64_t)cx * s->turned_width / s->frame_width);
				u = u < 0 ? 0 : u >= s->turned_width ? s->turned_width - 1 : u;
				row[(size_t)py * width + px - x0] = (jint)turned_color(s, nv21, s->preview_width, s->preview_height, u, v);
			}
		}
		(*env)->SetIntArrayRegion(env, pixels, 0, width * s->preview_image_height, row);
		bitmap_class = (*env)->GetObjectClass(env, bitmap);
		(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "setPixels", "([IIIIIII)V"),
			pixels, 0, width, x0, 0, width, s->preview_image_height);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
	}
	free(row);
	if (pixels)
		(*env)->DeleteLocalRef(env, pixels);
}

JNIEXPORT jstring JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeGetVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNIEXPORT jlong JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_createNativeObject(JNIEnv *env, jobject self)
{
	selfie *s = calloc(1, sizeof(selfie));
	if (s)
		selfie_reset(s);
	return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_deleteNativeObject(JNIEnv *env, jobject self, jlong handle)
{
	if (handle) {
		selfie_reset(SELFIE(handle));
		free(SELFIE(handle));
	}
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeInitialize(JNIEnv *env, jobject self, jlong handle, jobject ip, jintArray bufferSize)
{
	selfie *s = SELFIE(handle);
	jint size;
	if (!ip)
		return SELFIE_ERROR_PARAM;
	selfie_reset(s);
	s->preview_width = get_int(env, ip, "preview_width");
	s->preview_height = get_int(env, ip, "preview_height");
	s->still_width = get_int(env, ip, "still_width");
	s->still_height = get_int(env, ip, "still_height");
	s->rotation = ((get_int(env, ip, "output_rotation") % 360) + 360) % 360;
	s->direction = get_int(env, ip, "direction");
	s->use_threshold = get_int(env, ip, "use_threshold");
	s->angle_of_view = (*env)->GetDoubleField(env, ip, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ip), "angle_of_view_degree", "D"));
	s->dst_width = get_int(env, ip, "dst_img_width");
	s->dst_height = get_int(env, ip, "dst_img_height");
	s->preview_image_width = get_int(env, ip, "preview_img_width");
	s->preview_image_height = get_int(env, ip, "preview_img_height");
	if (s->preview_width <= 0 || s->preview_height <= 0 || s->still_width <= 0 || s->still_height <= 0 || s->dst_width <= 0 || s->dst_height <= 0)
		return SELFIE_ERROR_PARAM;
	s->turned_width = (s->rotation == 90 || s->rotation == 270) ? s->still_height : s->still_width;
	s->turned_height = (s->rotation == 90 || s->rotation == 270) ? s->still_width : s->still_height;
	s->frame_width = (jint)((int64_t)s->turned_width * s->dst_height / s->turned_height);
	/* use_threshold is the angle between two shots */
	s->step = s->angle_of_view > 0 && s->use_threshold > 0 ? (jint)(s->frame_width * s->use_threshold / s->angle_of_view) : s->frame_width / 2;
	s->step = s->step < 1 ? 1 : s->step > s->frame_width ? s->frame_width : s->step;
	size = s->dst_width * s->dst_height * 3 / 2;
	if (bufferSize && (*env)->GetArrayLength(env, bufferSize) > 0)
		(*env)->SetIntArrayRegion(env, bufferSize, 0, 1, &size);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeFinish(JNIEnv *env, jobject self, jlong handle)
{
	selfie_reset(SELFIE(handle));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeStart(JNIEnv *env, jobject self, jlong handle)
{
	selfie *s = SELFIE(handle);
	if (s->frame_width <= 0)
		return SELFIE_ERROR_STATE;
	selfie_reset(s);
	return 0;
}

/*
 * Tracks the camera and picks the preview frames to shoot: the first one, then one each time the
 * camera has gone a step past the outermost shot on either side. A picked frame gets an image id
 * (-1 otherwise), its shot number in motion_data, and is drawn into the thumbnail bitmap.
 */
JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeAttachPreview(JNIEnv *env, jobject self, jlong handle, jbyteArray image,
	jint useImage, jintArray imageId, jbyteArray motionData, jintArray status, jobject previewImage)
{
	selfie *s = SELFIE(handle);
	jint id = -1, k = 0, code = 0;
	jboolean shoot = JNI_FALSE;
	jbyte *nv21;
	if (s->frame_width <= 0)
		return SELFIE_ERROR_STATE;
	if (!image || !imageId || !status || (*env)->GetArrayLength(env, image) < s->preview_width * s->preview_height * 3 / 2)
		return SELFIE_ERROR_PARAM;
	nv21 = (*env)->GetByteArrayElements(env, image, NULL);
	selfie_track(s, (const uint8_t *)nv21);
	if (s->slot_id[SLOT(0)] < 0) {
		shoot = JNI_TRUE;
	} else if (s->right_count < SELFIE_SLOTS && s->offset >= (s->right_count + 1) * s->step) {
		k = ++s->right_count;
		shoot = JNI_TRUE;
	} else if (s->left_count < SELFIE_SLOTS && s->offset <= -(s->left_count + 1) * s->step) {
		k = -(++s->left_count);
		shoot = JNI_TRUE;
	}
	if (shoot) {
		id = s->next_id++;
		s->slot_id[SLOT(k)] = id;
		if (motionData && (*env)->GetArrayLength(env, motionData) >= (jsize)sizeof(jint))
			(*env)->SetByteArrayRegion(env, motionData, 0, sizeof(jint), (const jbyte *)&k);
		selfie_draw_preview(env, s, k, (const uint8_t *)nv21, previewImage);
	}
	(*env)->ReleaseByteArrayElements(env, image, nv21, JNI_ABORT);
	(*env)->SetIntArrayRegion(env, imageId, 0, 1, &id);
	(*env)->SetIntArrayRegion(env, status, 0, 1, &code);
	return 0;
}

/* keeps the still of a picked frame for its shot (the shot number is in the motion data) */
JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeAttachStillImageRaw(JNIEnv *env, jobject self, jlong handle, jobject image,
	jint imageId, jobject motionData)
{
	selfie *s = SELFIE(handle);
	const uint8_t *data = image ? (*env)->GetDirectBufferAddress(env, image) : NULL;
	const jint *motion = motionData ? (*env)->GetDirectBufferAddress(env, motionData) : NULL;
	size_t size = (size_t)s->still_width * s->still_height * 3 / 2;
	jint k;
	if (!data || !motion || (*env)->GetDirectBufferCapacity(env, image) < (jlong)size)
		return SELFIE_ERROR_PARAM;
	memcpy(&k, motion, sizeof(k));
	if (k < -SELFIE_SLOTS || k > SELFIE_SLOTS || s->slot_id[SLOT(k)] != imageId)
		return SELFIE_ERROR_PARAM;
	free(s->still[SLOT(k)]);
	s->still[SLOT(k)] = malloc(size);
	if (!s->still[SLOT(k)])
		return SELFIE_ERROR_MALLOC;
	memcpy(s->still[SLOT(k)], data, size);
	return 0;
}

/* puts the kept stills side by side on the canvas, outer shots first so the middle one is on top */
JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeEnd(JNIEnv *env, jobject self, jlong handle)
{
	selfie *s = SELFIE(handle);
	jint distance, side, x, y;
	size_t canvas_size;
	if (s->frame_width <= 0)
		return SELFIE_ERROR_STATE;
	free(s->canvas);
	s->canvas_width = s->dst_width & ~1;
	s->canvas_height = s->dst_height & ~1;
	canvas_size = (size_t)s->canvas_width * s->canvas_height;
	s->canvas = malloc(canvas_size * 3 / 2);
	if (!s->canvas)
		return SELFIE_ERROR_MALLOC;
	memset(s->canvas, 0, canvas_size);
	memset(s->canvas + canvas_size, 128, canvas_size / 2);
	for (distance = SELFIE_SLOTS; distance >= 0; --distance) {
		for (side = -1; side <= 1; side += 2) {
			jint k = distance * side, left = slot_left(s, k), x0, x1;
			const uint8_t *still = s->still[SLOT(k)];
			if (!still || (distance == 0 && side > 0))
				continue;
			x0 = left < 0 ? 0 : left;
			x1 = left + s->frame_width > s->canvas_width ? s->canvas_width : left + s->frame_width;
			for (y = 0; y < s->canvas_height; ++y) {
				jint v = (jint)((int64_t)y * s->turned_height / s->dst_height);
				for (x = x0; x < x1; ++x) {
					jint u = (jint)((int64_t)(x - left) * s->turned_width / s->frame_width), sx, sy;
					unturn(s->rotation, s->still_width, s->still_height, u, v, &sx, &sy);
					s->canvas[(size_t)y * s->canvas_width + x] = still[(size_t)sy * s->still_width + sx];
					if (!(x & 1) && !(y & 1)) {
						const uint8_t *vu = still + (size_t)s->still_width * s->still_height + (size_t)(sy / 2) * s->still_width + (sx & ~1);
						uint8_t *dest = s->canvas + canvas_size + (size_t)(y / 2) * s->canvas_width + x;
						dest[0] = vu[0];
						dest[1] = vu[1];
					}
				}
			}
		}
	}
	return 0;
}

/* bounds of the shots on the canvas (kept stills only, or every picked frame) */
static jboolean selfie_bounds(const selfie *s, jboolean stills_only, jint *left, jint *right)
{
	jint k, found = 0;
	for (k = -SELFIE_SLOTS; k <= SELFIE_SLOTS; ++k) {
		if (stills_only ? !s->still[SLOT(k)] : s->slot_id[SLOT(k)] < 0)
			continue;
		if (!found || slot_left(s, k) < *left)
			*left = slot_left(s, k);
		if (!found || slot_left(s, k) + s->frame_width > *right)
			*right = slot_left(s, k) + s->frame_width;
		found = 1;
	}
	if (!found)
		return JNI_FALSE;
	*left = *left < 0 ? 0 : *left;
	*right = *right > s->dst_width ? s->dst_width : *right;
	return JNI_TRUE;
}

static jint put_rect(JNIEnv *env, jintArray out, jint left, jint top, jint right, jint bottom)
{
	jint rect[4];
	rect[0] = left;
	rect[1] = top;
	rect[2] = right;
	rect[3] = bottom;
	if (!out || (*env)->GetArrayLength(env, out) < 4)
		return SELFIE_ERROR_PARAM;
	(*env)->SetIntArrayRegion(env, out, 0, 4, rect);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeGetPreviewClippingRect(JNIEnv *env, jobject self, jlong handle, jintArray rect)
{
	selfie *s = SELFIE(handle);
	jint left = 0, right = 0;
	if (!selfie_bounds(s, JNI_FALSE, &left, &right))
		return SELFIE_ERROR_STATE;
	return put_rect(env, rect, (jint)((int64_t)left * s->preview_image_width / s->dst_width), 0,
		(jint)((int64_t)right * s->preview_image_width / s->dst_width), s->preview_image_height);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeGetClippingRect(JNIEnv *env, jobject self, jlong handle, jintArray rect)
{
	selfie *s = SELFIE(handle);
	jint left = 0, right = 0;
	if (!selfie_bounds(s, JNI_TRUE, &left, &right))
		return SELFIE_ERROR_STATE;
	return put_rect(env, rect, left, 0, right, s->dst_height);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeSetMotionlessThreshold(JNIEnv *env, jobject self, jlong handle, jint value)
{
	SELFIE(handle)->motionless = value;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeSetTooFastWarningThreshold(JNIEnv *env, jobject self, jlong handle, jint value)
{
	SELFIE(handle)->too_fast_warning = value;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeSetTooFarErrorThreshold(JNIEnv *env, jobject self, jlong handle, jint value)
{
	SELFIE(handle)->too_far_error = value;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeSetTooFarWarningThreshold(JNIEnv *env, jobject self, jlong handle, jint value)
{
	SELFIE(handle)->too_far_warning = value;
	return 0;
}

/* widens the output to cover narrowest_angle degrees of sweep, for output and thumbnail */
JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeCalcImageSize(JNIEnv *env, jclass cls, jobject ip, jdouble narrowestAngle)
{
	jdouble angle;
	jboolean portrait;
	if (!ip)
		return SELFIE_ERROR_PARAM;
	angle = (*env)->GetDoubleField(env, ip, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ip), "angle_of_view_degree", "D"));
	if (angle <= 0 || narrowestAngle <= 0)
		return SELFIE_ERROR_PARAM;
	portrait = get_int(env, ip, "direction") == 7;
	set_int(env, ip, "dst_img_width", (jint)(get_int(env, ip, portrait ? "still_height" : "still_width") * narrowestAngle / angle));
	set_int(env, ip, "preview_img_width", (jint)(get_int(env, ip, portrait ? "preview_height" : "preview_width") * narrowestAngle / angle));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeGetCurrentDirection(JNIEnv *env, jobject self, jlong handle, jintArray direction)
{
	if (!direction || (*env)->GetArrayLength(env, direction) < 1)
		return SELFIE_ERROR_PARAM;
	(*env)->SetIntArrayRegion(env, direction, 0, 1, &SELFIE(handle)->direction);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeSetUseSensorAssist(JNIEnv *env, jobject self, jlong handle, jint caseNumber, jint flag)
{
	SELFIE(handle)->sensor_case = caseNumber;
	SELFIE(handle)->sensor_flag = flag;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeSetUseSensorThreshold(JNIEnv *env, jobject self, jlong handle, jint value)
{
	SELFIE(handle)->sensor_threshold = value;
	return 0;
}

/* thumbnail positions: the camera now, then the next shot to the right and to the left */
JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeGetGuidancePos(JNIEnv *env, jobject self, jlong handle, jintArray positions)
{
	selfie *s = SELFIE(handle);
	jint center = s->dst_width / 2, values[7];
	double scale = s->dst_width > 0 ? (double)s->preview_image_width / s->dst_width : 0;
	if (!positions || (*env)->GetArrayLength(env, positions) < 7)
		return SELFIE_ERROR_PARAM;
	values[0] = (jint)((center + s->offset) * scale);
	values[1] = s->preview_image_height / 2;
	values[2] = 2;
	values[3] = (jint)((center + (s->right_count + 1) * s->step) * scale);
	values[4] = values[1];
	values[5] = (jint)((center - (s->left_count + 1) * s->step) * scale);
	values[6] = values[1];
	(*env)->SetIntArrayRegion(env, positions, 0, 7, values);
	return 0;
}

/* shots taken (stills kept) to the right, then to the left of the first one; a picked frame the app skips is no shot */
JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeGetAttachedNum(JNIEnv *env, jobject self, jlong handle, jintArray number)
{
	jint values[2] = { 0, 0 }, k;
	for (k = 1; k <= SELFIE_SLOTS; ++k) {
		values[0] += SELFIE(handle)->still[SLOT(k)] != NULL;
		values[1] += SELFIE(handle)->still[SLOT(-k)] != NULL;
	}
	if (!number || (*env)->GetArrayLength(env, number) < 2)
		return SELFIE_ERROR_PARAM;
	(*env)->SetIntArrayRegion(env, number, 0, 2, values);
	return 0;
}

/* writes the rect of the canvas, mirrored when asked, as a JPEG file */
JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_nativeSaveOutputJpeg(JNIEnv *env, jobject self, jlong handle, jstring path,
	jint left, jint top, jint right, jint bottom, jint orientation, jint mirror)
{
	selfie *s = SELFIE(handle);
	jint width, height, x, y;
	size_t size;
	uint8_t *nv21;
	jbyteArray jpeg;
	const char *file_name;
	FILE *file;
	jint result = 0;
	if (!s->canvas)
		return SELFIE_ERROR_STATE;
	if (!path)
		return SELFIE_ERROR_PARAM;
	left = left < 0 ? 0 : left & ~1;
	top = top < 0 ? 0 : top & ~1;
	right = right > s->canvas_width ? s->canvas_width : right;
	bottom = bottom > s->canvas_height ? s->canvas_height : bottom;
	width = (right - left) & ~1;
	height = (bottom - top) & ~1;
	if (width <= 0 || height <= 0)
		return SELFIE_ERROR_PARAM;
	size = (size_t)width * height;
	nv21 = malloc(size * 3 / 2);
	if (!nv21)
		return SELFIE_ERROR_MALLOC;
	for (y = 0; y < height; ++y) {
		for (x = 0; x < width; ++x) {
			jint cx = left + (mirror ? width - 1 - x : x), cy = top + y;
			nv21[(size_t)y * width + x] = s->canvas[(size_t)cy * s->canvas_width + cx];
			if (!(x & 1) && !(y & 1)) {
				const uint8_t *vu = s->canvas + (size_t)s->canvas_width * s->canvas_height + (size_t)(cy / 2) * s->canvas_width + (cx & ~1);
				nv21[size + (size_t)(y / 2) * width + x] = vu[0];
				nv21[size + (size_t)(y / 2) * width + x + 1] = vu[1];
			}
		}
	}
	jpeg = encode_nv21(env, nv21, width, height);
	free(nv21);
	if (!jpeg)
		return SELFIE_ERROR_IO;
	file_name = (*env)->GetStringUTFChars(env, path, NULL);
	file = file_name ? fopen(file_name, "wb") : NULL;
	if (file) {
		jsize length = (*env)->GetArrayLength(env, jpeg);
		jbyte *bytes = (*env)->GetByteArrayElements(env, jpeg, NULL);
		if (fwrite(bytes, 1, (size_t)length, file) != (size_t)length)
			result = SELFIE_ERROR_IO;
		(*env)->ReleaseByteArrayElements(env, jpeg, bytes, JNI_ABORT);
		if (fclose(file) != 0)
			result = SELFIE_ERROR_IO;
	} else {
		result = SELFIE_ERROR_IO;
	}
	if (file_name)
		(*env)->ReleaseStringUTFChars(env, path, file_name);
	return result;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_selfiepanorama_SelfiePanoramaStitcher_setBrightnessCorrection__JI(JNIEnv *env, jobject self, jlong handle, jint correct)
{
	SELFIE(handle)->brightness_correction = correct;
	return 0;
}

/* ---- com.htc.camera2.panorama.PanoramaPlusEngine: 360-degree capture ---- */

#define PLUS_MAX_LEVELS		7
#define PLUS_MAX_FRAMES		64
#define SENSOR_GYROSCOPE	1
#define SENSOR_ACCELEROMETER	2
#define DEGREES			(180.0 / 3.14159265358979323846)

typedef struct plus_engine {
	uint8_t *heap;
	size_t heap_size;
	/* settings */
	jint format, width, height;
	jfloat horizontal_angle, vertical_angle;
	jint indicator_color[4], indicator_size[2], mask_color[3], line_color[4], orientation;
	jfloat gyro_cutoff, gyro_scale;
	char *cache_directory, *name_prefix;
	jbyte *metadata;
	jsize metadata_size;
	/* frame levels, from prepare() */
	jint level_count, frame_counts[PLUS_MAX_LEVELS], elevations[PLUS_MAX_LEVELS];
	/* device attitude: gravity from the accelerometer, rotation integrated from the gyroscope */
	jfloat gravity[3];
	jboolean has_gravity;
	double rotation, last_gyro_time;
	/* capture */
	jboolean started;
	jint frame_count;
	double frame_rotation[PLUS_MAX_FRAMES];
} plus_engine;

#define PLUS(handle) ((plus_engine *)(intptr_t)(handle))

static double now_seconds(void)
{
	struct timespec time;
	clock_gettime(CLOCK_MONOTONIC, &time);
	return time.tv_sec + time.tv_nsec / 1e9;
}

/* the screen's up direction in device x/y for ORIENTATION_LANDSCAPE, REVERSE_LANDSCAPE, PORTRAIT, REVERSE_PORTRAIT */
static void up_axis(const plus_engine *e, double *x, double *y)
{
	static const double axes[4][2] = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
	jint index = e->orientation >= 0 && e->orientation < 4 ? e->orientation : 2;
	*x = axes[index][0];
	*y = axes[index][1];
}

static double elevation_of(const plus_engine *e)
{
	double length = sqrt(e->gravity[0] * e->gravity[0] + e->gravity[1] * e->gravity[1] + e->gravity[2] * e->gravity[2]);
	return e->has_gravity && length > 0 ? -asin(e->gravity[2] / length) * DEGREES : 0;
}

static double roll_of(const plus_engine *e)
{
	double ux, uy;
	up_axis(e, &ux, &uy);
	if (!e->has_gravity)
		return 0;
	return atan2(ux * e->gravity[1] - uy * e->gravity[0], ux * e->gravity[0] + uy * e->gravity[1]) * DEGREES;
}

static double angle_between(double a, double b)
{
	double d = fmod(fabs(a - b), 360.0);
	return d > 180 ? 360 - d : d;
}

static uint8_t *plus_frame(plus_engine *e, jint index)
{
	return e->heap + (size_t)index * e->width * e->height * 3 / 2;
}

static void replace_string(JNIEnv *env, char **field, jstring value)
{
	const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	free(*field);
	*field = NULL;
	if (chars) {
		*field = malloc(strlen(chars) + 1);
		if (*field)
			strcpy(*field, chars);
		(*env)->ReleaseStringUTFChars(env, value, chars);
	}
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_initialize(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jlong JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_createNativeEngine(JNIEnv *env, jclass cls, jlong stitchingHeap, jint heapSize)
{
	plus_engine *e;
	if (!stitchingHeap || heapSize <= 0)
		return 0;
	e = calloc(1, sizeof(plus_engine));
	if (e) {
		e->heap = (uint8_t *)(intptr_t)stitchingHeap;
		e->heap_size = (size_t)heapSize;
		e->orientation = 2;
	}
	return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_closeNativeEngine(JNIEnv *env, jclass cls, jlong engine)
{
	plus_engine *e = PLUS(engine);
	if (e) {
		free(e->cache_directory);
		free(e->name_prefix);
		free(e->metadata);
		free(e);
	}
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_start__J(JNIEnv *env, jclass cls, jlong engine)
{
	plus_engine *e = PLUS(engine);
	e->started = JNI_TRUE;
	e->frame_count = 0;
	e->rotation = 0;
}

/* frame levels from the view angles: bands of about 80% of the vertical angle, frames of 80% of the horizontal one */
JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_prepare__J(JNIEnv *env, jclass cls, jlong engine)
{
	plus_engine *e = PLUS(engine);
	double horizontal = e->horizontal_angle > 1 ? e->horizontal_angle : 60;
	double vertical = e->vertical_angle > 1 ? e->vertical_angle : 45;
	jint i;
	e->level_count = (jint)ceil(180 / (vertical * 0.8));
	if (!(e->level_count & 1))
		++e->level_count;
	if (e->level_count > PLUS_MAX_LEVELS)
		e->level_count = PLUS_MAX_LEVELS;
	for (i = 0; i < e->level_count; ++i) {
		double elevation = 90 - (i + 0.5) * 180 / e->level_count;
		e->elevations[i] = (jint)floor(elevation + 0.5);
		e->frame_counts[i] = (jint)ceil(360 * cos(elevation / DEGREES) / (horizontal * 0.8));
		if (e->frame_counts[i] < 1)
			e->frame_counts[i] = 1;
	}
	e->frame_count = 0;
	e->started = JNI_FALSE;
}

JNIEXPORT jintArray JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_getFrameLevelCounts(JNIEnv *env, jclass cls, jlong engine)
{
	plus_engine *e = PLUS(engine);
	jintArray counts = (*env)->NewIntArray(env, e->level_count);
	if (counts)
		(*env)->SetIntArrayRegion(env, counts, 0, e->level_count, e->frame_counts);
	return counts;
}

JNIEXPORT jintArray JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_getFrameLevelElevationAngles(JNIEnv *env, jclass cls, jlong engine, jint levelCount)
{
	plus_engine *e = PLUS(engine);
	jint count = levelCount < e->level_count ? levelCount : e->level_count;
	jintArray angles = (*env)->NewIntArray(env, levelCount > 0 ? levelCount : 0);
	if (angles && count > 0)
		(*env)->SetIntArrayRegion(env, angles, 0, count, e->elevations);
	return angles;
}

/* the first frame (middle level, where the capture started) is aimed when the device is held level */
JNIEXPORT jboolean JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_isFirstFrameAimed__J(JNIEnv *env, jclass cls, jlong engine)
{
	plus_engine *e = PLUS(engine);
	double target = e->level_count > 0 ? e->elevations[e->level_count / 2] : 0;
	return e->started && fabs(elevation_of(e) - target) <= 10 && fabs(roll_of(e)) <= 20;
}

/*
 * Ends the capture. When stitching, the kept frames are put side by side in the order of their
 * rotation and the progress, a quarter-size preview JPEG and the final JPEG are reported through
 * the class's static call-backs.
 */
JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_stop__JZ(JNIEnv *env, jclass cls, jlong engine, jboolean stitching)
{
	plus_engine *e = PLUS(engine);
	jint order[PLUS_MAX_FRAMES], n = e->frame_count, i, j, width, height, row;
	size_t frame_size, size;
	uint8_t *nv21;
	jmethodID progress_callback, preview_callback, final_callback;
	jbyteArray jpeg;
	e->started = JNI_FALSE;
	e->frame_count = 0;
	if (!stitching || n == 0)
		return;
	progress_callback = (*env)->GetStaticMethodID(env, cls, "stitchingProgressCallback", "(JI)V");
	preview_callback = (*env)->GetStaticMethodID(env, cls, "previewPictureCallback", "(J[B)V");
	final_callback = (*env)->GetStaticMethodID(env, cls, "finalPictureCallback", "(J[B)V");
	if (!progress_callback || !preview_callback || !final_callback) {
		(*env)->ExceptionClear(env);
		return;
	}
	for (i = 0; i < n; ++i) {
		for (j = i; j > 0 && fmod(e->frame_rotation[order[j - 1]] + 360, 360) > fmod(e->frame_rotation[i] + 360, 360); --j)
			order[j] = order[j - 1];
		order[j] = i;
	}
	width = e->width * n;
	height = e->height;
	frame_size = (size_t)e->width * e->height;
	size = (size_t)width * height;
	nv21 = malloc(size * 3 / 2);
	if (!nv21)
		return;
	for (i = 0; i < n; ++i) {
		const uint8_t *frame = plus_frame(e, order[i]);
		for (row = 0; row < height; ++row)
			memcpy(nv21 + (size_t)row * width + (size_t)i * e->width, frame + (size_t)row * e->width, (size_t)e->width);
		for (row = 0; row < height / 2; ++row)
			memcpy(nv21 + size + (size_t)row * width + (size_t)i * e->width, frame + frame_size + (size_t)row * e->width, (size_t)e->width);
		(*env)->CallStaticVoidMethod(env, cls, progress_callback, engine, (jint)((i + 1) * 100 / (n + 1)));
		if ((*env)->ExceptionCheck(env)) {
			free(nv21);
			return;
		}
	}
	/* preview: every 4th pixel */
	{
		jint pw = (width / 4) & ~1, ph = (height / 4) & ~1, x, y;
		uint8_t *preview = pw > 0 && ph > 0 ? malloc((size_t)pw * ph * 3 / 2) : NULL;
		if (preview) {
			for (y = 0; y < ph; ++y) {
				for (x = 0; x < pw; ++x) {
					preview[(size_t)y * pw + x] = nv21[(size_t)y * 4 * width + x * 4];
					if (!(x & 1) && !(y & 1)) {
						const uint8_t *vu = nv21 + size + (size_t)(y * 2) * width + x * 4;
						preview[(size_t)pw * ph + (size_t)(y / 2) * pw + x] = vu[0];
						preview[(size_t)pw * ph + (size_t)(y / 2) * pw + x + 1] = vu[1];
					}
				}
			}
			jpeg = encode_nv21(env, preview, pw, ph);
			free(preview);
			(*env)->CallStaticVoidMethod(env, cls, preview_callback, engine, jpeg);
			if (jpeg)
				(*env)->DeleteLocalRef(env, jpeg);
			if ((*env)->ExceptionCheck(env)) {
				free(nv21);
				return;
			}
		}
	}
	jpeg = encode_nv21(env, nv21, width & ~1, height & ~1);
	free(nv21);
	(*env)->CallStaticVoidMethod(env, cls, progress_callback, engine, (jint)100);
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallStaticVoidMethod(env, cls, final_callback, engine, jpeg);
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_getCurrentRotation__JLcom_htc_camera2_panorama_DeviceRotation_2(JNIEnv *env, jclass cls, jlong engine, jobject result)
{
	plus_engine *e = PLUS(engine);
	jclass rotation_class = (*env)->GetObjectClass(env, result);
	(*env)->SetFloatField(env, result, (*env)->GetFieldID(env, rotation_class, "elevation", "F"), (jfloat)elevation_of(e));
	(*env)->SetFloatField(env, result, (*env)->GetFieldID(env, rotation_class, "rotation", "F"), (jfloat)e->rotation);
	(*env)->SetFloatField(env, result, (*env)->GetFieldID(env, rotation_class, "roll", "F"), (jfloat)roll_of(e));
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_setMetadata__J_3B(JNIEnv *env, jclass cls, jlong engine, jbyteArray jpegData)
{
	plus_engine *e = PLUS(engine);
	jsize size = jpegData ? (*env)->GetArrayLength(env, jpegData) : 0;
	free(e->metadata);
	e->metadata = size > 0 ? malloc((size_t)size) : NULL;
	e->metadata_size = e->metadata ? size : 0;
	if (e->metadata)
		(*env)->GetByteArrayRegion(env, jpegData, 0, size, e->metadata);
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_setPreviewFormat__JIIIFF(JNIEnv *env, jclass cls, jlong engine, jint format, jint width, jint height,
	jfloat horizontalViewAngle, jfloat verticalViewAngle)
{
	plus_engine *e = PLUS(engine);
	e->format = format;
	e->width = width;
	e->height = height;
	e->horizontal_angle = horizontalViewAngle;
	e->vertical_angle = verticalViewAngle;
	e->frame_count = 0;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_setCacheDirectory__JLjava_lang_String_2(JNIEnv *env, jclass cls, jlong engine, jstring cacheDirectory)
{
	replace_string(env, &PLUS(engine)->cache_directory, cacheDirectory);
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_setImageNamePrefix__JLjava_lang_String_2(JNIEnv *env, jclass cls, jlong engine, jstring imageNamePrefix)
{
	replace_string(env, &PLUS(engine)->name_prefix, imageNamePrefix);
}

/* keeps a preview frame each time the device has turned about one frame (middle level) from every kept one */
JNIEXPORT jboolean JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_updatePreviewFrame__J_3B(JNIEnv *env, jclass cls, jlong engine, jbyteArray frame)
{
	plus_engine *e = PLUS(engine);
	size_t size = (size_t)e->width * e->height * 3 / 2;
	double spacing = e->level_count > 0 ? 360.0 / e->frame_counts[e->level_count / 2] * 0.9 : 30;
	jint i;
	if (!e->started || !frame || e->width <= 0 || e->height <= 0 || (*env)->GetArrayLength(env, frame) < (jsize)size)
		return JNI_FALSE;
	if (e->frame_count >= PLUS_MAX_FRAMES || (e->frame_count + 1) * size > e->heap_size)
		return JNI_FALSE;
	for (i = 0; i < e->frame_count; ++i) {
		if (angle_between(e->frame_rotation[i], e->rotation) < spacing)
			return JNI_FALSE;
	}
	(*env)->GetByteArrayRegion(env, frame, 0, (jsize)size, (jbyte *)plus_frame(e, e->frame_count));
	e->frame_rotation[e->frame_count++] = e->rotation;
	return JNI_TRUE;
}

/* gravity from the accelerometer; the gyroscope's turn about gravity (or the screen's up axis) gives the rotation */
JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_updateSensorValues(JNIEnv *env, jclass cls, jlong engine, jint sensorType, jfloatArray values)
{
	plus_engine *e = PLUS(engine);
	jfloat v[3];
	if (!values || (*env)->GetArrayLength(env, values) < 3)
		return;
	(*env)->GetFloatArrayRegion(env, values, 0, 3, v);
	if (sensorType == SENSOR_ACCELEROMETER) {
		memcpy(e->gravity, v, sizeof(v));
		e->has_gravity = JNI_TRUE;
	} else if (sensorType == SENSOR_GYROSCOPE) {
		double time = now_seconds(), dt = e->last_gyro_time > 0 ? time - e->last_gyro_time : 0, spin;
		double length = sqrt(e->gravity[0] * e->gravity[0] + e->gravity[1] * e->gravity[1] + e->gravity[2] * e->gravity[2]);
		e->last_gyro_time = time;
		if (dt > 0.2)
			dt = 0.2;
		if (e->has_gravity && length > 0) {
			spin = (v[0] * e->gravity[0] + v[1] * e->gravity[1] + v[2] * e->gravity[2]) / length;
		} else {
			double ux, uy;
			up_axis(e, &ux, &uy);
			spin = v[0] * ux + v[1] * uy;
		}
		e->rotation = fmod(e->rotation - spin * dt * DEGREES + 360, 360);
	}
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_setFrameIndicatorColor__JIIII(JNIEnv *env, jclass cls, jlong engine, jint a, jint r, jint g, jint b)
{
	plus_engine *e = PLUS(engine);
	e->indicator_color[0] = a;
	e->indicator_color[1] = r;
	e->indicator_color[2] = g;
	e->indicator_color[3] = b;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_setFrameIndicatorSize__JII(JNIEnv *env, jclass cls, jlong engine, jint width, jint height)
{
	PLUS(engine)->indicator_size[0] = width;
	PLUS(engine)->indicator_size[1] = height;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_setMaskColor__JIII(JNIEnv *env, jclass cls, jlong engine, jint r, jint g, jint b)
{
	plus_engine *e = PLUS(engine);
	e->mask_color[0] = r;
	e->mask_color[1] = g;
	e->mask_color[2] = b;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_setLongLatLineColor__JIIII(JNIEnv *env, jclass cls, jlong engine, jint a, jint r, jint g, jint b)
{
	plus_engine *e = PLUS(engine);
	e->line_color[0] = a;
	e->line_color[1] = r;
	e->line_color[2] = g;
	e->line_color[3] = b;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_setOrientation__JI(JNIEnv *env, jclass cls, jlong engine, jint orientation)
{
	PLUS(engine)->orientation = orientation;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusEngine_setGyroParameters__JFF(JNIEnv *env, jclass cls, jlong engine, jfloat cutoffFrequency, jfloat sampleTime)
{
	PLUS(engine)->gyro_cutoff = cutoffFrequency;
	PLUS(engine)->gyro_scale = sampleTime;
}

/* ---- com.htc.camera2.panorama.PanoramaPlusUI: the renderer keeps its viewport; it draws no GL overlay ---- */

typedef struct plus_renderer {
	jint width, height, rotation;
} plus_renderer;

JNIEXPORT jlong JNICALL Java_com_htc_camera2_panorama_PanoramaPlusUI_CreatePanoramaUIRenderer(JNIEnv *env, jclass cls, jint width, jint height, jint uiRotation)
{
	plus_renderer *renderer = calloc(1, sizeof(plus_renderer));
	if (renderer) {
		renderer->width = width;
		renderer->height = height;
		renderer->rotation = uiRotation;
	}
	return (jlong)(intptr_t)renderer;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusUI_DrawFrame(JNIEnv *env, jclass cls, jlong drawHandler, jlong engineHandle)
{
}

JNIEXPORT void JNICALL Java_com_htc_camera2_panorama_PanoramaPlusUI_ClosePanoramaUIRenderer(JNIEnv *env, jclass cls, jlong drawHandler)
{
	free((plus_renderer *)(intptr_t)drawHandler);
}
