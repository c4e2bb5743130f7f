/*
 * Stand-in for the vendor library libhdr.so, which can't be had: the JNI methods of
 * hdr.HdrEngine and hdr.PhotoSolidEngine. An engine adds every frame it is fed (Y and
 * interleaved chroma plane, sizes from the InitParam object) to running sums and writes their
 * average into the output planes it is handed; photo solid also rates each frame's sharpness.
 * Setters keep their values for the getters; success is 0, errors use the codes the Java side
 * names (0x80000001 parameter, 0x80000002 state, 0x80000004 memory).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define STATUS_ERROR_PARAM	((jint)0x80000001)
#define STATUS_ERROR_STATE	((jint)0x80000002)
#define STATUS_ERROR_MALLOC	((jint)0x80000004)
#define MAX_FRAMES		257	/* 257 * 255 still fits a 16-bit sum */

typedef struct engine {
	jint width, height, y_stride, uv_stride;
	size_t y_size, uv_size;
	uint16_t *sum;		/* y_size + uv_size sums */
	jint frames;
	jint *sharpness;	/* per input index, photo solid */
	jint sharpness_count;
	jobject out_y, out_uv;	/* output planes given to preprocessing, photo solid */
	/* settings */
	jint format, core_setting, affinity_mask;
	jint ghost_detection, ghost_removal, ghost_rate, contrast, saturation, fail_soft, reliable_rect;
	jint merge_number, auto_scaling, obj_blur, luma_nr, luma_nr_detail, chroma_nr, gain, gamma, sharpness_level;
} engine;

#define ENGINE(handle) ((engine *)(intptr_t)(handle))

static jlong create_engine(void)
{
	return (jlong)(intptr_t)calloc(1, sizeof(engine));
}

static void release_frames(JNIEnv *env, engine *e)
{
	free(e->sum);
	free(e->sharpness);
	e->sum = NULL;
	e->sharpness = NULL;
	e->sharpness_count = 0;
	e->frames = 0;
	if (e->out_y)
		(*env)->DeleteGlobalRef(env, e->out_y);
	if (e->out_uv)
		(*env)->DeleteGlobalRef(env, e->out_uv);
	e->out_y = e->out_uv = NULL;
}

static void delete_engine(JNIEnv *env, jlong handle)
{
	if (handle) {
		release_frames(env, ENGINE(handle));
		free(ENGINE(handle));
	}
}

static jint get_int(JNIEnv *env, jobject object, const char *name)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "I");
	return field ? (*env)->GetIntField(env, object, field) : 0;
}

/* reads the frame layout from an InitParam object and makes empty sums for it */
static jint initialize_engine(JNIEnv *env, engine *e, jobject init_param)
{
	if (!init_param)
		return STATUS_ERROR_PARAM;
	release_frames(env, e);
	e->width = get_int(env, init_param, "width");
	e->height = get_int(env, init_param, "height");
	e->y_stride = get_int(env, init_param, "y_stride");
	e->uv_stride = get_int(env, init_param, "uv_stride");
	e->format = get_int(env, init_param, "format");
	if (e->width <= 0 || e->height <= 0)
		return STATUS_ERROR_PARAM;
	if (e->y_stride < e->width)
		e->y_stride = e->width;
	if (e->uv_stride < e->width)
		e->uv_stride = e->width;
	e->y_size = (size_t)e->y_stride * e->height;
	e->uv_size = (size_t)e->uv_stride * (e->height / 2);
	e->sum = calloc(e->y_size + e->uv_size, sizeof(uint16_t));
	return e->sum ? 0 : STATUS_ERROR_MALLOC;
}

static jint set_value(jint *field, jint value)
{
	*field = value;
	return 0;
}

static jint get_value(JNIEnv *env, jintArray out, jint value)
{
	if (!out || (*env)->GetArrayLength(env, out) < 1)
		return STATUS_ERROR_PARAM;
	(*env)->SetIntArrayRegion(env, out, 0, 1, &value);
	return 0;
}

static size_t buffer_size(JNIEnv *env, jobject buffer, size_t wanted)
{
	jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
	return capacity < 0 ? 0 : (size_t)capacity < wanted ? (size_t)capacity : wanted;
}

/* sum of horizontal luma differences on every 4th row */
static jint rate_sharpness(const engine *e, const uint8_t *y, size_t size)
{
	int64_t total = 0;
	jint row, x;
	for (row = 0; row < e->height; row += 4) {
		const uint8_t *line = y + (size_t)row * e->y_stride;
		if ((size_t)row * e->y_stride + e->width > size)
			break;
		for (x = 0; x + 1 < e->width; x += 2)
			total += abs(line[x + 1] - line[x]);
	}
	total /= 1024;
	return total > 0x7fffffff ? 0x7fffffff : (jint)total;
}

/* adds a frame's luma and chroma planes to the sums */
static jint feed_frame(JNIEnv *env, engine *e, const uint8_t *y, size_t y_size, const uint8_t *uv, size_t uv_size, jint index, jint total)
{
	size_t i;
	if (!e->sum)
		return STATUS_ERROR_STATE;
	if (!y || !uv)
		return STATUS_ERROR_PARAM;
	if (e->frames >= MAX_FRAMES)
		return 0;
	for (i = 0; i < y_size; ++i)
		e->sum[i] += y[i];
	for (i = 0; i < uv_size; ++i)
		e->sum[e->y_size + i] += uv[i];
	++e->frames;
	if (!e->sharpness && total > 0) {
		e->sharpness = calloc((size_t)total, sizeof(jint));
		e->sharpness_count = e->sharpness ? total : 0;
	}
	if (index >= 0 && index < e->sharpness_count)
		e->sharpness[index] = rate_sharpness(e, y, y_size);
	return 0;
}

static jint feed_buffers(JNIEnv *env, engine *e, jobject y_in, jobject uv_in, jint index, jint total)
{
	const uint8_t *y = y_in ? (*env)->GetDirectBufferAddress(env, y_in) : NULL;
	const uint8_t *uv = uv_in ? (*env)->GetDirectBufferAddress(env, uv_in) : NULL;
	if (!y || !uv)
		return e->sum ? STATUS_ERROR_PARAM : STATUS_ERROR_STATE;
	return feed_frame(env, e, y, buffer_size(env, y_in, e->y_size), uv, buffer_size(env, uv_in, e->uv_size), index, total);
}

/* one buffer holding the Y plane followed by the chroma plane */
static jint feed_yuv(JNIEnv *env, engine *e, jobject yuv, jint index, jint total)
{
	const uint8_t *data = yuv ? (*env)->GetDirectBufferAddress(env, yuv) : NULL;
	size_t size;
	if (!data)
		return e->sum ? STATUS_ERROR_PARAM : STATUS_ERROR_STATE;
	size = buffer_size(env, yuv, e->y_size + e->uv_size);
	if (size <= e->y_size)
		return STATUS_ERROR_PARAM;
	return feed_frame(env, e, data, e->y_size, data + e->y_size, size - e->y_size, index, total);
}

/* writes the average of the fed frames into the output planes */
static jint write_average(JNIEnv *env, engine *e, jobject y_out, jobject uv_out)
{
	uint8_t *y = y_out ? (*env)->GetDirectBufferAddress(env, y_out) : NULL;
	uint8_t *uv = uv_out ? (*env)->GetDirectBufferAddress(env, uv_out) : NULL;
	size_t i, y_size, uv_size;
	jint half;
	if (!e->sum || e->frames == 0)
		return STATUS_ERROR_STATE;
	if (!y || !uv)
		return STATUS_ERROR_PARAM;
	half = e->frames / 2;
	y_size = buffer_size(env, y_out, e->y_size);
	uv_size = buffer_size(env, uv_out, e->uv_size);
	for (i = 0; i < y_size; ++i)
		y[i] = (uint8_t)((e->sum[i] + half) / e->frames);
	for (i = 0; i < uv_size; ++i)
		uv[i] = (uint8_t)((e->sum[e->y_size + i] + half) / e->frames);
	return 0;
}

/* ---- com.htc.camera2.hdr.HdrEngine ---- */

JNIEXPORT jlong JNICALL Java_com_htc_camera2_hdr_HdrEngine_createNativeObject(JNIEnv *env, jobject self, jboolean writeLogFile)
{
	return create_engine();
}

JNIEXPORT void JNICALL Java_com_htc_camera2_hdr_HdrEngine_deleteNativeObject(JNIEnv *env, jobject self, jlong handle)
{
	delete_engine(env, handle);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeInitialize(JNIEnv *env, jclass cls, jlong handle, jobject initParam, jint threads, jint format)
{
	jint status = initialize_engine(env, ENGINE(handle), initParam);
	ENGINE(handle)->format = format;
	return status;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeFeedImageByteBuffer(JNIEnv *env, jclass cls, jlong handle, jobject y, jobject uv, jint index, jint total)
{
	return feed_buffers(env, ENGINE(handle), y, uv, index, total);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeFeedYuvData(JNIEnv *env, jclass cls, jlong handle, jobject yuv, jint index, jint total)
{
	return feed_yuv(env, ENGINE(handle), yuv, index, total);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeGenerateHdrOutput(JNIEnv *env, jclass cls, jlong handle, jobject y, jobject uv)
{
	return write_average(env, ENGINE(handle), y, uv);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeDeInitialize(JNIEnv *env, jclass cls, jlong handle)
{
	release_frames(env, ENGINE(handle));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeSetGhostDetectionSensitivityLevel(JNIEnv *env, jclass cls, jlong handle, jint level)
{
	return set_value(&ENGINE(handle)->ghost_detection, level);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeGetGhostDetectionSensitivityLevel(JNIEnv *env, jclass cls, jlong handle, jintArray level)
{
	return get_value(env, level, ENGINE(handle)->ghost_detection);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeSetGhostRemovalStrengthLevel(JNIEnv *env, jclass cls, jlong handle, jint level)
{
	return set_value(&ENGINE(handle)->ghost_removal, level);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeGetGhostRemovalStrengthLevel(JNIEnv *env, jclass cls, jlong handle, jintArray level)
{
	return get_value(env, level, ENGINE(handle)->ghost_removal);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeSetGhostRateThreshold(JNIEnv *env, jclass cls, jlong handle, jint threshold)
{
	return set_value(&ENGINE(handle)->ghost_rate, threshold);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeGetGhostRateThreshold(JNIEnv *env, jclass cls, jlong handle, jintArray threshold)
{
	return get_value(env, threshold, ENGINE(handle)->ghost_rate);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeSetFMColorCorrectionLevels(JNIEnv *env, jclass cls, jlong handle, jint contrast, jint saturation)
{
	ENGINE(handle)->contrast = contrast;
	ENGINE(handle)->saturation = saturation;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeGetFMColorCorrectionLevels(JNIEnv *env, jclass cls, jlong handle, jintArray contrast, jintArray saturation)
{
	jint status = get_value(env, contrast, ENGINE(handle)->contrast);
	return status ? status : get_value(env, saturation, ENGINE(handle)->saturation);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeSetFailSoftMergingStatus(JNIEnv *env, jclass cls, jlong handle, jint value)
{
	return set_value(&ENGINE(handle)->fail_soft, value);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeGetFailSoftMergingStatus(JNIEnv *env, jclass cls, jlong handle, jintArray value)
{
	return get_value(env, value, ENGINE(handle)->fail_soft);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeSetReliableRectRateThreshold(JNIEnv *env, jclass cls, jlong handle, jint value)
{
	return set_value(&ENGINE(handle)->reliable_rect, value);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeGetReliableRectRateThreshold(JNIEnv *env, jclass cls, jlong handle, jintArray value)
{
	return get_value(env, value, ENGINE(handle)->reliable_rect);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeSetImageFormat(JNIEnv *env, jclass cls, jlong handle, jint format)
{
	return set_value(&ENGINE(handle)->format, format);
}

JNIEXPORT jstring JNICALL Java_com_htc_camera2_hdr_HdrEngine_nativeGetVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "stand-in 1.0");
}

/* ---- com.htc.camera2.hdr.PhotoSolidEngine ---- */

JNIEXPORT jlong JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_createNativeObject(JNIEnv *env, jobject self, jboolean outputLog)
{
	return create_engine();
}

JNIEXPORT void JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_deleteNativeObject(JNIEnv *env, jobject self, jlong handle)
{
	delete_engine(env, handle);
}

JNIEXPORT jstring JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetCoreSetting(JNIEnv *env, jclass cls, jlong handle, jintArray coreSetting, jintArray affinityMask)
{
	jint status = get_value(env, coreSetting, ENGINE(handle)->core_setting);
	return status ? status : get_value(env, affinityMask, ENGINE(handle)->affinity_mask);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetCoreSetting(JNIEnv *env, jclass cls, jlong handle, jint coreSetting, jint affinityMask)
{
	ENGINE(handle)->core_setting = coreSetting;
	ENGINE(handle)->affinity_mask = affinityMask;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetImageFormat(JNIEnv *env, jclass cls, jlong handle, jint format)
{
	return set_value(&ENGINE(handle)->format, format);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetNumberOfMergeImages(JNIEnv *env, jclass cls, jlong handle, jint number)
{
	return set_value(&ENGINE(handle)->merge_number, number);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetNumberOfMergeImages(JNIEnv *env, jclass cls, jlong handle, jintArray number)
{
	return get_value(env, number, ENGINE(handle)->merge_number);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetAutoScaling(JNIEnv *env, jclass cls, jlong handle, jint enable)
{
	return set_value(&ENGINE(handle)->auto_scaling, enable);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetAutoScaling(JNIEnv *env, jclass cls, jlong handle, jintArray enable)
{
	return get_value(env, enable, ENGINE(handle)->auto_scaling);
}

/* frames are merged in the order they come, so sorting is off */
JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetAutoSorting(JNIEnv *env, jclass cls, jlong handle, jintArray enable)
{
	return get_value(env, enable, 0);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetObjBlurCorrectionLevel(JNIEnv *env, jclass cls, jlong handle, jint level)
{
	return set_value(&ENGINE(handle)->obj_blur, level);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetObjBlurCorrectionLevel(JNIEnv *env, jclass cls, jlong handle, jintArray level)
{
	return get_value(env, level, ENGINE(handle)->obj_blur);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetLumaNoiseReductionLevel(JNIEnv *env, jclass cls, jlong handle, jint level)
{
	return set_value(&ENGINE(handle)->luma_nr, level);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetLumaNoiseReductionLevel(JNIEnv *env, jclass cls, jlong handle, jintArray level)
{
	return get_value(env, level, ENGINE(handle)->luma_nr);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetLumaNoiseReductionLevelWithDetail(JNIEnv *env, jclass cls, jlong handle, jint level)
{
	return set_value(&ENGINE(handle)->luma_nr_detail, level);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetLumaNoiseReductionLevelWithDetail(JNIEnv *env, jclass cls, jlong handle, jintArray level)
{
	return get_value(env, level, ENGINE(handle)->luma_nr_detail);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetChromaNoiseReductionLevel(JNIEnv *env, jclass cls, jlong handle, jint level)
{
	return set_value(&ENGINE(handle)->chroma_nr, level);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetChromaNoiseReductionLevel(JNIEnv *env, jclass cls, jlong handle, jintArray level)
{
	return get_value(env, level, ENGINE(handle)->chroma_nr);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetSaturationLevel(JNIEnv *env, jclass cls, jlong handle, jint level)
{
	return set_value(&ENGINE(handle)->saturation, level);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetSaturationLevel(JNIEnv *env, jclass cls, jlong handle, jintArray level)
{
	return get_value(env, level, ENGINE(handle)->saturation);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetGain(JNIEnv *env, jclass cls, jlong handle, jint gain)
{
	return set_value(&ENGINE(handle)->gain, gain);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetGain(JNIEnv *env, jclass cls, jlong handle, jintArray gain)
{
	return get_value(env, gain, ENGINE(handle)->gain);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetGamma(JNIEnv *env, jclass cls, jlong handle, jint gamma)
{
	return set_value(&ENGINE(handle)->gamma, gamma);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetGamma(JNIEnv *env, jclass cls, jlong handle, jintArray gamma)
{
	return get_value(env, gamma, ENGINE(handle)->gamma);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetSharpnessEnhanceLevel(JNIEnv *env, jclass cls, jlong handle, jint level)
{
	return set_value(&ENGINE(handle)->sharpness_level, level);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetSharpnessEnhanceLevel(JNIEnv *env, jclass cls, jlong handle, jintArray level)
{
	return get_value(env, level, ENGINE(handle)->sharpness_level);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeSetContrast(JNIEnv *env, jclass cls, jlong handle, jint level)
{
	return set_value(&ENGINE(handle)->contrast, level);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetContrast(JNIEnv *env, jclass cls, jlong handle, jintArray level)
{
	return get_value(env, level, ENGINE(handle)->contrast);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeFeedYuvData(JNIEnv *env, jclass cls, jlong handle, jobject yuv, jint index, jint total)
{
	return feed_yuv(env, ENGINE(handle), yuv, index, total);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeFeedImageByteBuffer(JNIEnv *env, jclass cls, jlong handle, jobject y, jobject uv, jint index, jint total)
{
	return feed_buffers(env, ENGINE(handle), y, uv, index, total);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeInitialize(JNIEnv *env, jclass cls, jlong handle, jobject initParam)
{
	return initialize_engine(env, ENGINE(handle), initParam);
}

/* keeps the output planes; the merge is written into them by nativeGeneratePhotoSolidOutput */
JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativePreProcessing(JNIEnv *env, jclass cls, jlong handle, jobject y, jobject uv)
{
	engine *e = ENGINE(handle);
	if (!e->sum)
		return STATUS_ERROR_STATE;
	if (!y || !uv || !(*env)->GetDirectBufferAddress(env, y) || !(*env)->GetDirectBufferAddress(env, uv))
		return STATUS_ERROR_PARAM;
	if (e->out_y)
		(*env)->DeleteGlobalRef(env, e->out_y);
	if (e->out_uv)
		(*env)->DeleteGlobalRef(env, e->out_uv);
	e->out_y = (*env)->NewGlobalRef(env, y);
	e->out_uv = (*env)->NewGlobalRef(env, uv);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGeneratePhotoSolidOutput(JNIEnv *env, jclass cls, jlong handle, jint allowTuning)
{
	engine *e = ENGINE(handle);
	if (!e->out_y || !e->out_uv)
		return STATUS_ERROR_STATE;
	return write_average(env, e, e->out_y, e->out_uv);
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeGetSharpestIndex(JNIEnv *env, jclass cls, jlong handle)
{
	engine *e = ENGINE(handle);
	jint i, best = 0;
	for (i = 1; i < e->sharpness_count; ++i) {
		if (e->sharpness[i] > e->sharpness[best])
			best = i;
	}
	return best;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_hdr_PhotoSolidEngine_nativeDeinitialize(JNIEnv *env, jclass cls, jlong handle)
{
	release_frames(env, ENGINE(handle));
	return 0;
}
