/*
 * Stand-in for the vendor library libsuperphoto.so, which can't be had: the JNI methods of
 * superphoto.SuperPhotoEngine. The engine sums the YUV 4:2:0 frames it is fed (any pixel and row
 * strides), phase 1 takes all fed frames, and phase 2 writes their average, scaled to the output
 * size by nearest neighbour, mirrored and rotated as asked, as packed NV21 into the output buffer.
 * Success is 0; phase 1 answers the number of frames used.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FRAMES 257	/* 257 * 255 still fits a 16-bit sum */

typedef struct engine {
	jint cols, rows, total_frames, output_width, output_height;
	jint frames, used_frames;
	uint16_t *sum_y;	/* cols * rows */
	uint16_t *sum_vu;	/* (cols / 2) * (rows / 2) pairs, V first as in NV21 */
	jobject output;		/* global ref to the output buffer */
} engine;

#define ENGINE(handle) ((engine *)(intptr_t)(handle))

static jint get_int(JNIEnv *env, jobject object, const char *name)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "I");
	return field ? (*env)->GetIntField(env, object, field) : 0;
}

static void release_engine(JNIEnv *env, engine *e)
{
	free(e->sum_y);
	free(e->sum_vu);
	e->sum_y = e->sum_vu = NULL;
	e->frames = e->used_frames = 0;
	if (e->output)
		(*env)->DeleteGlobalRef(env, e->output);
	e->output = NULL;
}

JNIEXPORT jlong JNICALL Java_com_htc_camera2_superphoto_SuperPhotoEngine_createNativeObject(JNIEnv *env, jclass cls)
{
	return (jlong)(intptr_t)calloc(1, sizeof(engine));
}

JNIEXPORT void JNICALL Java_com_htc_camera2_superphoto_SuperPhotoEngine_deleteNativeObject(JNIEnv *env, jclass cls, jlong handle)
{
	if (handle) {
		release_engine(env, ENGINE(handle));
		free(ENGINE(handle));
	}
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_superphoto_SuperPhotoEngine_initializeWithSpecificCores(JNIEnv *env, jclass cls, jobject params, jint cores, jint cpuMask, jint engineMode, jlong handle)
{
	engine *e = ENGINE(handle);
	if (!params)
		return -1;
	release_engine(env, e);
	e->cols = get_int(env, params, "cols");
	e->rows = get_int(env, params, "rows");
	e->total_frames = get_int(env, params, "totalFrames");
	e->output_width = get_int(env, params, "outputBufferWidth");
	e->output_height = get_int(env, params, "outputBufferHeight");
	if (e->cols <= 0 || e->rows <= 0 || e->output_width <= 0 || e->output_height <= 0)
		return -1;
	e->sum_y = calloc((size_t)e->cols * e->rows, sizeof(uint16_t));
	e->sum_vu = calloc((size_t)(e->cols / 2) * (e->rows / 2) * 2, sizeof(uint16_t));
	return e->sum_y && e->sum_vu ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_superphoto_SuperPhotoEngine_addMultiplaneYUV420Frame(JNIEnv *env, jclass cls, jobject yBuffer, jobject uBuffer, jobject vBuffer,
	jint yPixelStride, jint yRowStride, jint uPixelStride, jint uRowStride, jint vPixelStride, jint vRowStride, jlong handle)
{
	engine *e = ENGINE(handle);
	const uint8_t *y = yBuffer ? (*env)->GetDirectBufferAddress(env, yBuffer) : NULL;
	const uint8_t *u = uBuffer ? (*env)->GetDirectBufferAddress(env, uBuffer) : NULL;
	const uint8_t *v = vBuffer ? (*env)->GetDirectBufferAddress(env, vBuffer) : NULL;
	jint cw = e->cols / 2, ch = e->rows / 2, row, x;
	if (!e->sum_y)
		return -1;
	if (!y || !u || !v)
		return -1;
	/* the last sample of each plane must lie inside its buffer */
	if ((jlong)(e->rows - 1) * yRowStride + (jlong)(e->cols - 1) * yPixelStride >= (*env)->GetDirectBufferCapacity(env, yBuffer)
		|| (jlong)(ch - 1) * uRowStride + (jlong)(cw - 1) * uPixelStride >= (*env)->GetDirectBufferCapacity(env, uBuffer)
		|| (jlong)(ch - 1) * vRowStride + (jlong)(cw - 1) * vPixelStride >= (*env)->GetDirectBufferCapacity(env, vBuffer))
		return -1;
	if (e->frames >= MAX_FRAMES)
		return 0;
	for (row = 0; row < e->rows; ++row) {
		uint16_t *sum = e->sum_y + (size_t)row * e->cols;
		const uint8_t *line = y + (size_t)row * yRowStride;
		for (x = 0; x < e->cols; ++x)
			sum[x] += line[(size_t)x * yPixelStride];
	}
	for (row = 0; row < ch; ++row) {
		uint16_t *sum = e->sum_vu + (size_t)row * cw * 2;
		const uint8_t *line_u = u + (size_t)row * uRowStride, *line_v = v + (size_t)row * vRowStride;
		for (x = 0; x < cw; ++x) {
			sum[2 * x] += line_v[(size_t)x * vPixelStride];
			sum[2 * x + 1] += line_u[(size_t)x * uPixelStride];
		}
	}
	++e->frames;
	return 0;
}

/* every fed frame is used, up to the total the engine was set up for */
JNIEXPORT jint JNICALL Java_com_htc_camera2_superphoto_SuperPhotoEngine_processPhase1__I_3FF_3IIFJ(JNIEnv *env, jclass cls, jint deghostingLevel, jfloatArray sharpnessWeight,
	jfloat sharpnessThreshold, jintArray faceCoordinates, jint faceCount, jfloat faceWeight, jlong handle)
{
	engine *e = ENGINE(handle);
	e->used_frames = e->total_frames > 0 && e->frames > e->total_frames ? e->total_frames : e->frames;
	return e->used_frames > 0 ? e->used_frames : -1;
}

/* writes the average frame as NV21: output pixel -> unrotated output pixel -> mirrored -> source */
JNIEXPORT jint JNICALL Java_com_htc_camera2_superphoto_SuperPhotoEngine_processPhase2__Lcom_htc_camera2_superphoto_VDSuperPhotoRuntimeParams_2IIJ(JNIEnv *env, jclass cls, jobject params,
	jint mirrorFlip, jint rotation, jlong handle)
{
	engine *e = ENGINE(handle);
	uint8_t *out = e->output ? (*env)->GetDirectBufferAddress(env, e->output) : NULL;
	jint w = e->output_width, h = e->output_height, ow, oh, ox, oy, frames = e->frames;
	uint8_t *out_vu;
	if (!out || !e->sum_y || frames == 0)
		return -1;
	rotation = ((rotation % 360) + 360) % 360;
	ow = (rotation == 90 || rotation == 270) ? h : w;
	oh = (rotation == 90 || rotation == 270) ? w : h;
	out_vu = out + (size_t)ow * oh;
	for (oy = 0; oy < oh; ++oy) {
		for (ox = 0; ox < ow; ++ox) {
			jint ux, uy, sx, sy;
			switch (rotation) {
			case 90:
				ux = oy;
				uy = h - 1 - ox;
				break;
			case 180:
				ux = w - 1 - ox;
				uy = h - 1 - oy;
				break;
			case 270:
				ux = w - 1 - oy;
				uy = ox;
				break;
			default:
				ux = ox;
				uy = oy;
				break;
			}
			if (mirrorFlip)
				ux = w - 1 - ux;
			sx = (jint)((int64_t)ux * e->cols / w);
			sy = (jint)((int64_t)uy * e->rows / h);
			out[(size_t)oy * ow + ox] = (uint8_t)((e->sum_y[(size_t)sy * e->cols + sx] + frames / 2) / frames);
			if (!(ox & 1) && !(oy & 1)) {
				jint cx = sx / 2 < e->cols / 2 ? sx / 2 : e->cols / 2 - 1;
				jint cy = sy / 2 < e->rows / 2 ? sy / 2 : e->rows / 2 - 1;
				const uint16_t *vu = e->sum_vu + ((size_t)cy * (e->cols / 2) + cx) * 2;
				uint8_t *dest = out_vu + (size_t)(oy / 2) * ow + ox;
				dest[0] = (uint8_t)((vu[0] + frames / 2) / frames);
				dest[1] = (uint8_t)((vu[1] + frames / 2) / frames);
			}
		}
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_superphoto_SuperPhotoEngine_release(JNIEnv *env, jclass cls, jlong handle)
{
	release_engine(env, ENGINE(handle));
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_superphoto_SuperPhotoEngine_addOutputBuffer__Ljava_nio_ByteBuffer_2J(JNIEnv *env, jclass cls, jobject buffer, jlong handle)
{
	engine *e = ENGINE(handle);
	if (!buffer || !(*env)->GetDirectBufferAddress(env, buffer)
		|| (*env)->GetDirectBufferCapacity(env, buffer) < (jlong)e->output_width * e->output_height * 3 / 2)
		return -1;
	if (e->output)
		(*env)->DeleteGlobalRef(env, e->output);
	e->output = (*env)->NewGlobalRef(env, buffer);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_superphoto_SuperPhotoEngine_getOuputWidth(JNIEnv *env, jclass cls, jlong handle)
{
	return ENGINE(handle)->output_width;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_superphoto_SuperPhotoEngine_getOuputHeight(JNIEnv *env, jclass cls, jlong handle)
{
	return ENGINE(handle)->output_height;
}

JNIEXPORT jstring JNICALL Java_com_htc_camera2_superphoto_SuperPhotoEngine_getVersion__J(JNIEnv *env, jclass cls, jlong handle)
{
	return (*env)->NewStringUTF(env, "stand-in 1.0");
}
