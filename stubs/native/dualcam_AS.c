/*
 * Stand-in for the vendor library libdualcam_AS.so, which can't be had: the JNI methods of
 * DualCam.DualCamEngine. The disparity map is found by block matching: for each 8x8 block of the
 * main frame's luma, the horizontal shift (0..15 pixels) into the sub frame with the smallest
 * difference, stored as one byte per block (shift * 17). Refocus returns its input: the main
 * frame is copied to the output planes. Success is 0, failure -1.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define BLOCK		8
#define MAX_SHIFT	16

typedef struct engine {
	jboolean log;
	jint main_width, main_height, main_stride_y, main_stride_vu;
	jint sub_width, sub_height, sub_stride_y, sub_stride_vu;
	jint main_full_width, main_full_height, sub_full_width, sub_full_height;
	jbyte *calibration;
	jsize calibration_size;
	uint8_t *disparity;
	jint disparity_width, disparity_height;
} engine;

#define ENGINE(handle) ((engine *)(intptr_t)(handle))

static jint get_int(JNIEnv *env, jobject object, const char *name)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "I");
	return field ? (*env)->GetIntField(env, object, field) : 0;
}

static void release_data(engine *e)
{
	free(e->calibration);
	free(e->disparity);
	e->calibration = NULL;
	e->calibration_size = 0;
	e->disparity = NULL;
	e->disparity_width = e->disparity_height = 0;
}

JNIEXPORT jlong JNICALL Java_com_htc_camera2_DualCam_DualCamEngine_createNativeObject(JNIEnv *env, jobject self, jboolean enableLog)
{
	engine *e = calloc(1, sizeof(engine));
	if (e)
		e->log = enableLog;
	return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_DualCam_DualCamEngine_deleteNativeObject(JNIEnv *env, jobject self, jlong handle)
{
	if (handle) {
		release_data(ENGINE(handle));
		free(ENGINE(handle));
	}
}

JNIEXPORT jstring JNICALL Java_com_htc_camera2_DualCam_DualCamEngine_nativeGetVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_DualCam_DualCamEngine_nativeInitialize(JNIEnv *env, jclass cls, jlong handle, jint initParam)
{
	if (!handle)
		return -1;
	release_data(ENGINE(handle));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_DualCam_DualCamEngine_nativeDeinitialize(JNIEnv *env, jclass cls, jlong handle)
{
	if (!handle)
		return -1;
	release_data(ENGINE(handle));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_DualCam_DualCamEngine_nativeSetCameraImageInfo(JNIEnv *env, jclass cls, jlong handle, jobject info)
{
	engine *e = ENGINE(handle);
	if (!e || !info)
		return -1;
	e->main_full_width = get_int(env, info, "nMainCamFullWidth");
	e->main_full_height = get_int(env, info, "nMainCamFullHeight");
	e->sub_full_width = get_int(env, info, "nSubCamFullWidth");
	e->sub_full_height = get_int(env, info, "nSubCamFullHeight");
	e->main_width = get_int(env, info, "nMainCamWidth");
	e->main_height = get_int(env, info, "nMainCamHeight");
	e->main_stride_y = get_int(env, info, "nMainCamStride_Y");
	e->main_stride_vu = get_int(env, info, "nMainCamStride_VU");
	e->sub_width = get_int(env, info, "nSubCamWidth");
	e->sub_height = get_int(env, info, "nSubCamHeight");
	e->sub_stride_y = get_int(env, info, "nSubCamStride_Y");
	e->sub_stride_vu = get_int(env, info, "nSubCamStride_VU");
	if (e->main_width <= 0 || e->main_height <= 0 || e->main_stride_y < e->main_width
		|| e->sub_width <= 0 || e->sub_height <= 0 || e->sub_stride_y < e->sub_width)
		return -1;
	return 0;
}

/* keeps a copy of the calibration data (an empty array when the device has no file) */
JNIEXPORT jint JNICALL Java_com_htc_camera2_DualCam_DualCamEngine_nativeSetCaliData(JNIEnv *env, jclass cls, jlong handle, jbyteArray data)
{
	engine *e = ENGINE(handle);
	jsize size = data ? (*env)->GetArrayLength(env, data) : 0;
	if (!e || !data)
		return -1;
	free(e->calibration);
	e->calibration = malloc(size > 0 ? (size_t)size : 1);
	if (!e->calibration)
		return -1;
	e->calibration_size = size;
	if (size > 0)
		(*env)->GetByteArrayRegion(env, data, 0, size, e->calibration);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_DualCam_DualCamEngine_nativeCalcDisparityData(JNIEnv *env, jclass cls, jlong handle, jobject mainY, jobject mainVU,
	jobject subY, jobject subVU, jobject param)
{
	engine *e = ENGINE(handle);
	const uint8_t *main_y = mainY ? (*env)->GetDirectBufferAddress(env, mainY) : NULL;
	const uint8_t *sub_y = subY ? (*env)->GetDirectBufferAddress(env, subY) : NULL;
	jint width, height, bx, by;
	if (!e || !main_y || !sub_y || e->main_width <= 0)
		return -1;
	width = e->main_width < e->sub_width ? e->main_width : e->sub_width;
	height = e->main_height < e->sub_height ? e->main_height : e->sub_height;
	if ((jlong)(height - 1) * e->main_stride_y + width > (*env)->GetDirectBufferCapacity(env, mainY)
		|| (jlong)(height - 1) * e->sub_stride_y + width > (*env)->GetDirectBufferCapacity(env, subY))
		return -1;
	free(e->disparity);
	e->disparity_width = width / BLOCK;
	e->disparity_height = height / BLOCK;
	e->disparity = calloc((size_t)e->disparity_width * e->disparity_height + 1, 1);
	if (!e->disparity)
		return -1;
	for (by = 0; by < e->disparity_height; ++by) {
		for (bx = 0; bx < e->disparity_width; ++bx) {
			jint x0 = bx * BLOCK, y0 = by * BLOCK, shift, best_shift = 0;
			int best = -1;
			for (shift = 0; shift < MAX_SHIFT && shift <= x0; ++shift) {
				int diff = 0, x, y;
				for (y = 0; y < BLOCK; y += 2) {
					const uint8_t *m = main_y + (size_t)(y0 + y) * e->main_stride_y + x0;
					const uint8_t *s = sub_y + (size_t)(y0 + y) * e->sub_stride_y + x0 - shift;
					for (x = 0; x < BLOCK; x += 2)
						diff += abs(m[x] - s[x]);
				}
				if (best < 0 || diff < best) {
					best = diff;
					best_shift = shift;
				}
			}
			e->disparity[(size_t)by * e->disparity_width + bx] = (uint8_t)(best_shift * 255 / (MAX_SHIFT - 1));
		}
	}
	return 0;
}

/* the map goes out in a direct buffer owned by Java, as the caller reads it after the engine is deleted */
JNIEXPORT jobject JNICALL Java_com_htc_camera2_DualCam_DualCamEngine_nativeGetDisparityData(JNIEnv *env, jclass cls, jlong handle)
{
	engine *e = ENGINE(handle);
	jclass buffer_class;
	jmethodID allocate;
	jobject buffer;
	size_t size;
	void *address;
	if (!e || !e->disparity)
		return NULL;
	size = (size_t)e->disparity_width * e->disparity_height;
	buffer_class = (*env)->FindClass(env, "java/nio/ByteBuffer");
	allocate = (*env)->GetStaticMethodID(env, buffer_class, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
	buffer = (*env)->CallStaticObjectMethod(env, buffer_class, allocate, (jint)size);
	address = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
	if (address)
		memcpy(address, e->disparity, size);
	return buffer;
}

static void copy_plane(JNIEnv *env, jobject to, jobject from, size_t size)
{
	uint8_t *dest = to ? (*env)->GetDirectBufferAddress(env, to) : NULL;
	const uint8_t *src = from ? (*env)->GetDirectBufferAddress(env, from) : NULL;
	if (!dest || !src || dest == src)
		return;
	if ((size_t)(*env)->GetDirectBufferCapacity(env, to) < size)
		size = (size_t)(*env)->GetDirectBufferCapacity(env, to);
	if ((size_t)(*env)->GetDirectBufferCapacity(env, from) < size)
		size = (size_t)(*env)->GetDirectBufferCapacity(env, from);
	memcpy(dest, src, size);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_DualCam_DualCamEngine_nativeProcessRefocus(JNIEnv *env, jclass cls, jlong handle, jobject disparity,
	jobject inputY, jobject inputVU, jobject param, jobject outputY, jobject outputVU)
{
	engine *e = ENGINE(handle);
	if (!e || !inputY || !inputVU || !outputY || !outputVU)
		return -1;
	if (!(*env)->GetDirectBufferAddress(env, inputY) || !(*env)->GetDirectBufferAddress(env, outputY))
		return -1;
	copy_plane(env, outputY, inputY, (size_t)e->main_stride_y * e->main_height);
	copy_plane(env, outputVU, inputVU, (size_t)(e->main_stride_vu > 0 ? e->main_stride_vu : e->main_stride_y) * (e->main_height / 2));
	return 0;
}
