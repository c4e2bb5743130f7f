/*
 * Stand-in for the camera's vendor library libhtccamera.so, which can't be had: the JNI methods
 * of Memory, PinnedObject, io.NativeBuffer, CameraNativeLibrary and Util, doing their plain work
 * with the C library (allocate, copy, free, pin, keep byte arrays by id).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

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

JNIEXPORT jlong JNICALL Java_com_htc_camera2_PinnedObject_getObjectAddress(JNIEnv *env, jobject self, jobject object, jint type)
{
	jsize length;
	void *copy;
	if (type == 1)
		return (jlong)(intptr_t)(*env)->GetDirectBufferAddress(env, object);
	/* an array is copied out to native memory; commit writes it back, release frees it */
	length = (*env)->GetArrayLength(env, (jarray)object) * element_size(type);
	copy = malloc(length > 0 ? (size_t)length : 1);
	if (copy && length > 0) {
		void *elements = (*env)->GetPrimitiveArrayCritical(env, (jarray)object, NULL);
		memcpy(copy, elements, (size_t)length);
		(*env)->ReleasePrimitiveArrayCritical(env, (jarray)object, elements, JNI_ABORT);
	}
	return (jlong)(intptr_t)copy;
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
