/*
 * Stand-in for the camera's vendor library libhtccamera.so, which can't be had: the JNI methods
 * of Memory, PinnedObject, io.NativeBuffer, CameraNativeLibrary and Util, doing their plain work
 * with the C library (allocate, copy, free, pin, keep byte arrays by id), and the natives of
 * ufocus.UFocusController and dualcamera.DualCameraController, whose classes load this library
 * through CameraNativeLibrary.load().
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* ---- com.htc.camera2.Memory ---- */

JNIEXPORT jlong JNICALL Java_com_htc_camera2_Memory_allocate(JNIEnv *env, jclass cls, jint size)
{
	return size > 0 ? (jlong)(intptr_t)malloc((size_t)size) : 0;
}

JNIEXPORT jobject JNICALL Java_com_htc_camera2_Memory_allocateBytebuffer(JNIEnv *env, jclass cls, jint size)
{
	void *p = size > 0 ? malloc((size_t)size) : NULL;
	return p ? (*env)->NewDirectByteBuffer(env, p, size) : NULL;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_Memory_freeBytebuffer(JNIEnv *env, jclass cls, jobject buffer)
{
	void *p = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
	if (!p)
		return -1;
	free(p);
	return 0;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_Memory_copy__J_3BII(JNIEnv *env, jclass cls, jlong memory, jbyteArray dest, jint offset, jint length)
{
	(*env)->SetByteArrayRegion(env, dest, offset, length, (const jbyte *)(intptr_t)memory);
}

JNIEXPORT void JNICALL Java_com_htc_camera2_Memory_copy__J_3III(JNIEnv *env, jclass cls, jlong memory, jintArray dest, jint offset, jint length)
{
	(*env)->SetIntArrayRegion(env, dest, offset, length, (const jint *)(intptr_t)memory);
}

JNIEXPORT void JNICALL Java_com_htc_camera2_Memory_copy___3BJII(JNIEnv *env, jclass cls, jbyteArray src, jlong memory, jint offset, jint length)
{
	(*env)->GetByteArrayRegion(env, src, offset, length, (jbyte *)(intptr_t)memory);
}

JNIEXPORT void JNICALL Java_com_htc_camera2_Memory_copy___3IJII(JNIEnv *env, jclass cls, jintArray src, jlong memory, jint offset, jint length)
{
	(*env)->GetIntArrayRegion(env, src, offset, length, (jint *)(intptr_t)memory);
}

JNIEXPORT void JNICALL Java_com_htc_camera2_Memory_free(JNIEnv *env, jclass cls, jlong memory)
{
	free((void *)(intptr_t)memory);
}

JNIEXPORT jlong JNICALL Java_com_htc_camera2_Memory_reallocate(JNIEnv *env, jclass cls, jlong memory, jint size)
{
	return (jlong)(intptr_t)realloc((void *)(intptr_t)memory, (size_t)size);
}

/* ---- com.htc.camera2.PinnedObject: object types 1 = direct buffer, 2..7 = primitive arrays ---- */

static jint element_size(int type)
{
	static const jint sizes[] = { 0, 1, 1, 2, 4, 8, 4, 8 };
	return type >= 0 && type <= 7 ? sizes[type] : 0;
}

static jarray backing_array(JNIEnv *env, jobject object, jint type)
{
	jclass buffer = (*env)->FindClass(env, "java/nio/Buffer");
	if ((*env)->IsInstanceOf(env, object, buffer)) {
		jmethodID array = (*env)->GetMethodID(env, buffer, "array", "()Ljava/lang/Object;");
		return (jarray)(*env)->CallObjectMethod(env, object, array);
	}
	return (jarray)object;
}

JNIEXPORT jlong JNICALL Java_com_htc_camera2_PinnedObject_getObjectAddress(JNIEnv *env, jobject self, jobject object, jint type)
{
	jarray array;
	jsize length;
	void *copy;
	if (type == 1)
		return (jlong)(intptr_t)(*env)->GetDirectBufferAddress(env, object);
	/* an array is copied out to native memory; commit writes it back, release frees it */
	array = backing_array(env, object, type);
	length = (*env)->GetArrayLength(env, array) * element_size(type);
	copy = malloc(length > 0 ? (size_t)length : 1);
	if (copy && length > 0) {
		void *elements = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
		memcpy(copy, elements, (size_t)length);
		(*env)->ReleasePrimitiveArrayCritical(env, array, elements, JNI_ABORT);
	}
	return (jlong)(intptr_t)copy;
}


JNIEXPORT void JNICALL Java_com_htc_camera2_PinnedObject_commit(JNIEnv *env, jobject self, jobject object, jint type, jlong address)
{
	jarray array;
	jsize length;
	if (type == 1 || address == 0)
		return;
	array = backing_array(env, object, type);
	length = (*env)->GetArrayLength(env, array) * element_size(type);
	if (length > 0) {
		void *elements = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
		memcpy(elements, (void *)(intptr_t)address, (size_t)length);
		(*env)->ReleasePrimitiveArrayCritical(env, array, elements, 0);
	}
}

JNIEXPORT void JNICALL Java_com_htc_camera2_PinnedObject_release(JNIEnv *env, jobject self, jobject object, jint type, jlong address)
{
	if (type != 1) {
		Java_com_htc_camera2_PinnedObject_commit(env, self, object, type, address);
		free((void *)(intptr_t)address);
	}
}

/* ---- com.htc.camera2.io.NativeBuffer: byte arrays kept by id ---- */

typedef struct entry { jlong id; jsize size; struct entry *next; jbyte data[]; } entry;
static entry *entries;
static jlong last_id;

JNIEXPORT jlong JNICALL Java_com_htc_camera2_io_NativeBuffer_add(JNIEnv *env, jclass cls, jbyteArray data)
{
	jsize size = data ? (*env)->GetArrayLength(env, data) : 0;
	entry *e = malloc(sizeof(entry) + (size_t)size);
	if (!e)
		return 0;
	e->id = ++last_id;
	e->size = size;
	if (size > 0)
		(*env)->GetByteArrayRegion(env, data, 0, size, e->data);
	e->next = entries;
	entries = e;
	return e->id;
}

static entry **find(jlong id)
{
	entry **p = &entries;
	while (*p && (*p)->id != id)
		p = &(*p)->next;
	return p;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_io_NativeBuffer_remove(JNIEnv *env, jclass cls, jlong id)
{
	entry **p = find(id), *e = *p;
	if (e) {
		*p = e->next;
		free(e);
	}
}

JNIEXPORT jbyteArray JNICALL Java_com_htc_camera2_io_NativeBuffer_get(JNIEnv *env, jclass cls, jlong id, jboolean remove)
{
	entry *e = *find(id);
	jbyteArray result;
	if (!e)
		return NULL;
	result = (*env)->NewByteArray(env, e->size);
	if (result)
		(*env)->SetByteArrayRegion(env, result, 0, e->size, e->data);
	if (remove)
		Java_com_htc_camera2_io_NativeBuffer_remove(env, cls, id);
	return result;
}

JNIEXPORT jlong JNICALL Java_com_htc_camera2_io_NativeBuffer_getSize(JNIEnv *env, jclass cls)
{
	jlong size = 0;
	entry *e;
	for (e = entries; e; e = e->next)
		size += e->size;
	return size;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_io_NativeBuffer_clear(JNIEnv *env, jclass cls)
{
	while (entries) {
		entry *e = entries;
		entries = e->next;
		free(e);
	}
}

/* ---- com.htc.camera2.CameraNativeLibrary and Util ---- */

JNIEXPORT jboolean JNICALL Java_com_htc_camera2_CameraNativeLibrary_initialize(JNIEnv *env, jclass cls, jint width, jint height, jboolean debug)
{
	return width > 0 && height > 0;
}

/* reads the system property through android.os.SystemProperties, as the device's would */
JNIEXPORT jstring JNICALL Java_com_htc_camera2_Util_getSystemProperty(JNIEnv *env, jclass cls, jstring key, jstring defValue)
{
	jclass props = (*env)->FindClass(env, "android/os/SystemProperties");
	jmethodID get;
	if (!props) {
		(*env)->ExceptionClear(env);
		return defValue;
	}
	get = (*env)->GetStaticMethodID(env, props, "get", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	return (jstring)(*env)->CallStaticObjectMethod(env, props, get, key, defValue);
}

/* ---- com.htc.camera2.ufocus.UFocusController: refocus returns its input ---- */

/* the processing library counts as loaded when its file can be read */
JNIEXPORT jboolean JNICALL Java_com_htc_camera2_ufocus_UFocusController_loadUFocusLibrary__Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring fileName)
{
	const char *path = fileName ? (*env)->GetStringUTFChars(env, fileName, NULL) : NULL;
	jboolean result;
	if (!path)
		return JNI_FALSE;
	result = access(path, R_OK) == 0;
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	return result;
}

/* the result image is the first (auto-focus) JPEG; 0 is the engine's no-error code */
JNIEXPORT jint JNICALL Java_com_htc_camera2_ufocus_UFocusController_processUFocusImages___3B_3B_3B_3B_3BIII_3F_3FIIIILcom_htc_camera2_Reference_2(JNIEnv *env, jclass cls,
	jbyteArray jpeg1, jbyteArray jpeg2, jbyteArray jpeg3, jbyteArray yuv1, jbyteArray yuv2, jint width, jint height, jint focusValue,
	jfloatArray afAccelerometer, jfloatArray infAccelerometer, jint boundX, jint boundY, jint boundWidth, jint boundHeight, jobject resultImage)
{
	jfieldID target;
	if (!jpeg1 || !resultImage)
		return (jint)0x80000000;
	target = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, resultImage), "target", "Ljava/lang/Object;");
	(*env)->SetObjectField(env, resultImage, target, jpeg1);
	return 0;
}

/* ---- com.htc.camera2.dualcamera.DualCameraController: human joint image ---- */

/* decodes a JPEG with android.graphics.BitmapFactory into malloc'ed ARGB pixels */
static jint *decode_jpeg(JNIEnv *env, jbyteArray jpeg, jint *width, jint *height)
{
	jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	jclass bitmap_class = (*env)->FindClass(env, "android/graphics/Bitmap");
	jmethodID decode = (*env)->GetStaticMethodID(env, factory, "decodeByteArray", "([BII)Landroid/graphics/Bitmap;");
	jobject bitmap = (*env)->CallStaticObjectMethod(env, factory, decode, jpeg, 0, (*env)->GetArrayLength(env, jpeg));
	jintArray pixels;
	jint *result = NULL;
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
			result = malloc((size_t)*width * *height * sizeof(jint));
		if (result)
			(*env)->GetIntArrayRegion(env, pixels, 0, *width * *height, result);
		(*env)->DeleteLocalRef(env, pixels);
	}
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_class, "recycle", "()V"));
	(*env)->DeleteLocalRef(env, bitmap);
	return result;
}

static void set_reference(JNIEnv *env, jobject reference, jint value)
{
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	jobject boxed = (*env)->CallStaticObjectMethod(env, integer, (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), value);
	jfieldID target = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, reference), "target", "Ljava/lang/Object;");
	(*env)->SetObjectField(env, reference, target, boxed);
}

static jint rect_field(JNIEnv *env, jobject rect, const char *name)
{
	return (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, rect), name, "I"));
}

/*
 * The joint image is the primary picture with the secondary picture scaled into the first
 * secondary bound, written as ARGB_8888 pixel bytes (R, G, B, A); the secondary JPEG is handed
 * back as the encoded secondary image, with no mask. Answers 0, or -1 when it can't be made.
 */
JNIEXPORT jint JNICALL Java_com_htc_camera2_dualcamera_DualCameraController_processHumanJointImage___3B_3Lcom_htc_camera2_dualcamera_DualCameraController_00024FaceInfo_2_3B_3Lcom_htc_camera2_dualcamera_DualCameraController_00024FaceInfo_2_3BLjava_nio_Buffer_2Ljava_nio_Buffer_2Lcom_htc_camera2_Reference_2Lcom_htc_camera2_Reference_2I_3F_3F_3Landroid_graphics_Rect_2Lcom_htc_camera2_dualcamera_DualCameraController_00024FaceInfo_2ILcom_htc_camera2_Reference_2(
	JNIEnv *env, jclass cls, jbyteArray primaryJpeg, jobjectArray primaryFaces, jbyteArray secondaryJpeg, jobjectArray secondaryFaces,
	jbyteArray infSecondaryJpeg, jobject jointImageBuffer, jobject encodedSecondaryBuffer, jobject encodedSecondaryBytesRef,
	jobject encodedSecondaryMaskBytesRef, jint orientation, jfloatArray accelerometer, jfloatArray infAccelerometer,
	jobjectArray secondaryBounds, jobject stableFace, jint maskType, jobject engineVersionRef)
{
	uint8_t *joint = jointImageBuffer ? (*env)->GetDirectBufferAddress(env, jointImageBuffer) : NULL;
	jbyte *encoded = encodedSecondaryBuffer ? (*env)->GetDirectBufferAddress(env, encodedSecondaryBuffer) : NULL;
	jint width, height, sec_width = 0, sec_height = 0, x, y;
	jint left = 0, top = 0, right = 0, bottom = 0;
	jint *primary, *secondary;
	jsize secondary_size;
	if (!joint || !encoded || !primaryJpeg || !secondaryJpeg)
		return -1;
	primary = decode_jpeg(env, primaryJpeg, &width, &height);
	if (!primary)
		return -1;
	secondary_size = (*env)->GetArrayLength(env, secondaryJpeg);
	if ((*env)->GetDirectBufferCapacity(env, jointImageBuffer) < (jlong)width * height * 4
		|| (*env)->GetDirectBufferCapacity(env, encodedSecondaryBuffer) < secondary_size) {
		free(primary);
		return -1;
	}
	secondary = decode_jpeg(env, secondaryJpeg, &sec_width, &sec_height);
	if (secondary && secondaryBounds && (*env)->GetArrayLength(env, secondaryBounds) > 0) {
		jobject bound = (*env)->GetObjectArrayElement(env, secondaryBounds, 0);
		if (bound) {
			left = rect_field(env, bound, "left");
			top = rect_field(env, bound, "top");
			right = rect_field(env, bound, "right");
			bottom = rect_field(env, bound, "bottom");
		}
	}
	for (y = 0; y < height; ++y) {
		for (x = 0; x < width; ++x) {
			jint color = primary[(size_t)y * width + x];
			uint8_t *pixel = joint + ((size_t)y * width + x) * 4;
			if (secondary && x >= left && x < right && y >= top && y < bottom)
				color = secondary[(size_t)((int64_t)(y - top) * sec_height / (bottom - top)) * sec_width + (int64_t)(x - left) * sec_width / (right - left)];
			pixel[0] = (uint8_t)(color >> 16);
			pixel[1] = (uint8_t)(color >> 8);
			pixel[2] = (uint8_t)color;
			pixel[3] = (uint8_t)((uint32_t)color >> 24);
		}
	}
	free(primary);
	free(secondary);
	(*env)->GetByteArrayRegion(env, secondaryJpeg, 0, secondary_size, encoded);
	set_reference(env, encodedSecondaryBytesRef, secondary_size);
	set_reference(env, encodedSecondaryMaskBytesRef, 0);
	set_reference(env, engineVersionRef, 1);
	return 0;
}
