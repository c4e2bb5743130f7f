/*
 * Stand-in for the vendor library libfacebeauty.so, which can't be had: the JNI methods of
 * superphoto.FaceBeautyEngine. There is no face smoothing here: processing leaves the NV21 image
 * in the buffer as it is, so the input comes back as the "beautified" image. Success is 0.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct engine {
	jboolean initialized;
} engine;

#define ENGINE(handle) ((engine *)(intptr_t)(handle))

JNIEXPORT jlong JNICALL Java_com_htc_camera2_superphoto_FaceBeautyEngine_createNativeObject(JNIEnv *env, jclass cls)
{
	return (jlong)(intptr_t)calloc(1, sizeof(engine));
}

JNIEXPORT void JNICALL Java_com_htc_camera2_superphoto_FaceBeautyEngine_deleteNativeObject(JNIEnv *env, jclass cls, jlong handle)
{
	free(ENGINE(handle));
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_superphoto_FaceBeautyEngine_init(JNIEnv *env, jclass cls, jlong handle)
{
	ENGINE(handle)->initialized = JNI_TRUE;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_camera2_superphoto_FaceBeautyEngine_processImage(JNIEnv *env, jclass cls, jobject buffer, jint width, jint height, jint strength, jint degree, jlong handle)
{
	return ENGINE(handle)->initialized ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_htc_camera2_superphoto_FaceBeautyEngine_deinit(JNIEnv *env, jclass cls, jlong handle)
{
	ENGINE(handle)->initialized = JNI_FALSE;
}
