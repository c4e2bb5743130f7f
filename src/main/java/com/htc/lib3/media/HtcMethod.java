package com.htc.lib3.media;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A helper class to hide the complexity of invoking HOST's method and handling the return things.
 *
 */
class HtcMethod {

    String methodName;
    Class<?>[] params;
    Method method;

    /**
     * Ref field 'method' should be instanced while calling {@link #initMethods}
     */
    public HtcMethod(String methodName, Class<?>... params) {
        this.methodName = methodName;
        this.params = params;
        method = null;
    }

    /**
     * Initializes the Java's Method reference by associate with the real PHONE's methods.
     *
     * @param methodList A list of methods of HTC's defined.
     * @param clazz      A class reference of PHONE's class which those HTCs operate on. eg. android.media.MediaRecorder.class
     */
    public static void initMethods(HtcMethod[] methodList, Class<?> clazz) {
        for (HtcMethod m : methodList) {
            try {
                if (m.methodName != null && m.methodName.length() != 0) {
                    // Matches only public methods, inherited ones included, with exactly these
                    // parameter types. A miss is printed, the entry stays null, and the loop
                    // continues.
                    m.method = clazz.getMethod(m.methodName, m.params);
                    Log.d("HtcMethod", clazz.getName() + "Found method : " + m.methodName);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Invoke a method with provided arguments.
     *
     * @param obj    - The Host object that provides the connected method
     * @param m      - The connected htcMethod.
     * @param args   - The arguments those you want input.
     * @return An object which its type can be any type according to the HTC defined. You can cast it to type you want.
     * @throws NoSuchMethodException if the HTC defined not found
     * @throws IllegalArgumentException if the HTC input parameters error or the invocation failed.
     */
    public static Object invokeHtcMethod(Object obj, HtcMethod m, Object... args) throws NoSuchMethodException, IllegalArgumentException {
        // Unresolved methods are reported here, at call time, never during initialization.
        if (m == null || m.method == null) {
            throw new NoSuchMethodException();
        }
        try {
            // A null or empty args array calls the method with no arguments.
            return ((args != null && args.length != 0) ? m.method.invoke(obj, args) : m.method.invoke(obj));
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
