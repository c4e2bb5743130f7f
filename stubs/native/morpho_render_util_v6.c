/*
 * Stand-in for the vendor library libmorpho_render_util_v6.so, which can't be had. Nothing in
 * the app calls the two natives of com.galvetec.util.render.jni.RendererJni (getInternalFormat,
 * renderOnSurface), so this library holds no method; it exists so that the class's
 * System.loadLibrary("morpho_render_util_v6") succeeds.
 */
#include <jni.h>
