package com.htc.lib3.media;

import android.media.MediaRecorder;

import com.htc.lib0.media.zoe.HtcZoeMetadata;

/**
 * Static wrappers that reach device-specific MediaRecorder methods and constants by reflection. A
 * method the device lacks shows up as NoSuchMethodException at call time, not as a class load
 * failure.
 */
public class HtcMediaRecorderUtils {

    /**
     * Helper class: List of {@link android.media.MediaRecorder} relative Methods
     *
     */
    private static class HtcMediaRecorderMethods {
        /**
         * setHtcParameter is overloaded and lookup matches name plus exact parameter types, so
         * each overload needs its own entry.
         */
        static HtcMethod SET_HTC_PARAMETER_INT            = new HtcMethod("setHtcParameter", String.class, int.class);
        static HtcMethod SET_HTC_PARAMETER_STRING         = new HtcMethod("setHtcParameter", String.class, String.class);
        static HtcMethod SET_HTC_PARAMETER_BYTE_ARRAY     = new HtcMethod("setHtcParameter", String.class, byte[].class, int.class, int.class, boolean.class);
        static HtcMethod SET_LOCATION_EX                  = new HtcMethod("setLocationEx", float.class, float.class);
        static HtcMethod PRE_STOP_ZOE_RECORDING           = new HtcMethod("preStopZoeRecording");
        static HtcMethod GET_HTC_RECORD_SURFACE           = new HtcMethod("getHtcRecordSurface");
        static HtcMethod PAUSE_EX                         = new HtcMethod("pauseEx");
        static HtcMethod RESUME_EX                        = new HtcMethod("resumeEx");
        static HtcMethod QUERY_CAPABILITY                 = new HtcMethod("isFeatureSupported", String.class);
        /**
         * Only entries listed here get resolved. One left out keeps a null method, and every call
         * to it throws NoSuchMethodException.
         */
        static HtcMethod[] list = {
            SET_HTC_PARAMETER_INT, SET_HTC_PARAMETER_STRING, SET_HTC_PARAMETER_BYTE_ARRAY,
            SET_LOCATION_EX, PRE_STOP_ZOE_RECORDING, GET_HTC_RECORD_SURFACE,
            PAUSE_EX, RESUME_EX, QUERY_CAPABILITY
        };
        static {
            // Runs once, on the first use of this nested class, which is the first wrapper call.
            HtcMethod.initMethods(list, MediaRecorder.class); // Init all its methods.
        }
    }

    // MediaRecorder Utilities

    /**
     * Sets an integer parameter to the current recorder.
     * @param key the key to identify parameters
     * @param value the int specified value
     * @throws IllegalArgumentException invalid or read-only key, or the invocation failed
     * @throws NoSuchMethodException the recorder does not provide the method
     */
    public static void setHtcParameter(MediaRecorder recorder, String key, int value) throws IllegalStateException, IllegalArgumentException, NoSuchMethodException {
        // The key must be valid for int and writable. Otherwise the recorder is never touched.
        if (HtcZoeMetadata.isMetadataKeyValidForInt(key) && !HtcZoeMetadata.isKeyReadOnly(key)) {
            // value is boxed to Integer here and unboxed by Method.invoke for the int parameter.
            HtcMethod.invokeHtcMethod(recorder, HtcMediaRecorderMethods.SET_HTC_PARAMETER_INT, key, value);
        } else {
            throw new IllegalArgumentException("Invalid key " + key);
        }
    }

    /**
     * Sets a string parameter to the current recorder.
     * @param key the key to identify parameters
     * @param value the string specified value
     * @throws IllegalArgumentException invalid or read-only key, or the invocation failed
     * @throws NoSuchMethodException the recorder does not provide the method
     */
    public static void setHtcParameter(MediaRecorder recorder, String key, String value) throws IllegalStateException, IllegalArgumentException, NoSuchMethodException {
        // String validity is checked on its own, so a key valid only for int is rejected here.
        if (HtcZoeMetadata.isMetadataKeyValidForString(key) && !HtcZoeMetadata.isKeyReadOnly(key)) {
            HtcMethod.invokeHtcMethod(recorder, HtcMediaRecorderMethods.SET_HTC_PARAMETER_STRING, key, value);
        } else {
            throw new IllegalArgumentException("Invalid key " + key);
        }
    }

    /**
     * Processes ZOE recording stopping through the recorder's preStopZoeRecording.
     *
     * @throws IllegalArgumentException the invocation failed
     * @throws NoSuchMethodException the recorder does not provide the method
     */
    public static void preStopZoeRecording(MediaRecorder recorder) throws IllegalStateException, IllegalArgumentException, NoSuchMethodException {
        // An exception thrown by the recorder itself reaches the caller wrapped in
        // IllegalArgumentException, with the original as its cause. The same holds for every
        // wrapper here.
        HtcMethod.invokeHtcMethod(recorder, HtcMediaRecorderMethods.PRE_STOP_ZOE_RECORDING);
    }

    /**
     * Pauses recording.
     *
     * @throws IllegalArgumentException the invocation failed
     * @throws NoSuchMethodException the recorder does not provide the method
     */
    public static void pauseEx(MediaRecorder recorder) throws IllegalStateException, IllegalArgumentException, NoSuchMethodException {
        HtcMethod.invokeHtcMethod(recorder, HtcMediaRecorderMethods.PAUSE_EX);
    }

    /**
     * Resumes recording.
     *
     * @throws IllegalArgumentException the invocation failed
     * @throws NoSuchMethodException the recorder does not provide the method
     */
    public static void resumeEx(MediaRecorder recorder) throws IllegalStateException, IllegalArgumentException, NoSuchMethodException {
        HtcMethod.invokeHtcMethod(recorder, HtcMediaRecorderMethods.RESUME_EX);
    }

    /**
     * Queries the HD audio capability.
     *
     * @return true if HD audio feature is supported.
     * @throws IllegalArgumentException the invocation failed
     * @throws NoSuchMethodException the recorder does not provide the method
     */
    public static Boolean isHDAudioSupported(MediaRecorder recorder) throws IllegalStateException, IllegalArgumentException, NoSuchMethodException {
        // Method.invoke boxes a primitive boolean result, hence the cast. The feature name is the
        // single String argument.
        return (Boolean) HtcMethod.invokeHtcMethod(recorder, HtcMediaRecorderMethods.QUERY_CAPABILITY, "HDAudio");
    }



    /**
     * Helper class: List of {@link android.media.MediaRecorder.OutputFormat} relative Fields
     *
     */
    public static final class OutputFormat {
        /**
         * Each constant equals the MediaRecorder.OutputFormat field of the same name. It is
         * Integer.MIN_VALUE when the device does not declare that field, so check for it before
         * use.
         */
        public static final int QCP;
        public static final int ZOE_STORY;
        public static final int MPEG_4_PAUSEABLE;
        public static final int FLAC;
        public static final int MKV;
        public static final int SURROUND_SOUND;
        public static final int V_STABILIZE;
        public static final int MKV_V_STABILIZE;
        public static final int SS_V_STABILIZE;
        public static final int V_STABILIZE_LOW;
        public static final int MKV_V_STABILIZE_LOW;
        public static final int SS_V_STABILIZE_LOW;
        static {
            // These lookups live only for class initialization; each final below is assigned
            // exactly once.
            HtcField OUTPUT_FORMAT_QCP                  = new HtcField("QCP");
            HtcField OUTPUT_FORMAT_ZOE_STORY            = new HtcField("ZOE_STORY");
            HtcField OUTPUT_FORMAT_MPEG_4_PAUSEABLE     = new HtcField("MPEG_4_PAUSEABLE");
            HtcField OUTPUT_FORMAT_FLAC                 = new HtcField("FLAC");
            HtcField OUTPUT_FORMAT_MKV                  = new HtcField("MKV");
            HtcField OUTPUT_FORMAT_SURROUND_SOUND       = new HtcField("SURROUND_SOUND");
            HtcField OUTPUT_FORMAT_V_STABILIZE          = new HtcField("V_STABILIZE");
            HtcField OUTPUT_FORMAT_MKV_V_STABILIZE      = new HtcField("MKV_V_STABILIZE");
            HtcField OUTPUT_FORMAT_SS_V_STABILIZE       = new HtcField("SS_V_STABILIZE");
            HtcField OUTPUT_FORMAT_V_STABILIZE_LOW      = new HtcField("V_STABILIZE_LOW");
            HtcField OUTPUT_FORMAT_MKV_V_STABILIZE_LOW  = new HtcField("MKV_V_STABILIZE_LOW");
            HtcField OUTPUT_FORMAT_SS_V_STABILIZE_LOW   = new HtcField("SS_V_STABILIZE_LOW");
            HtcField[] list = {
                OUTPUT_FORMAT_QCP, OUTPUT_FORMAT_ZOE_STORY, OUTPUT_FORMAT_MPEG_4_PAUSEABLE,
                OUTPUT_FORMAT_FLAC, OUTPUT_FORMAT_MKV, OUTPUT_FORMAT_SURROUND_SOUND, OUTPUT_FORMAT_V_STABILIZE,
                OUTPUT_FORMAT_MKV_V_STABILIZE, OUTPUT_FORMAT_SS_V_STABILIZE, OUTPUT_FORMAT_V_STABILIZE_LOW,
                OUTPUT_FORMAT_MKV_V_STABILIZE_LOW, OUTPUT_FORMAT_SS_V_STABILIZE_LOW
            };
            // Must run before the reads below. Without it every field stays null and every
            // constant becomes Integer.MIN_VALUE.
            HtcField.initFields(list, MediaRecorder.OutputFormat.class);

            // null because the OutputFormat fields are static.
            QCP                 = HtcField.getFileld_int(OUTPUT_FORMAT_QCP, null);
            ZOE_STORY           = HtcField.getFileld_int(OUTPUT_FORMAT_ZOE_STORY, null);
            MPEG_4_PAUSEABLE    = HtcField.getFileld_int(OUTPUT_FORMAT_MPEG_4_PAUSEABLE, null);
            FLAC                = HtcField.getFileld_int(OUTPUT_FORMAT_FLAC, null);
            MKV                 = HtcField.getFileld_int(OUTPUT_FORMAT_MKV, null);
            SURROUND_SOUND      = HtcField.getFileld_int(OUTPUT_FORMAT_SURROUND_SOUND, null);
            V_STABILIZE         = HtcField.getFileld_int(OUTPUT_FORMAT_V_STABILIZE, null);
            MKV_V_STABILIZE     = HtcField.getFileld_int(OUTPUT_FORMAT_MKV_V_STABILIZE, null);
            SS_V_STABILIZE      = HtcField.getFileld_int(OUTPUT_FORMAT_SS_V_STABILIZE, null);
            V_STABILIZE_LOW     = HtcField.getFileld_int(OUTPUT_FORMAT_V_STABILIZE_LOW, null);
            MKV_V_STABILIZE_LOW = HtcField.getFileld_int(OUTPUT_FORMAT_MKV_V_STABILIZE_LOW, null);
            SS_V_STABILIZE_LOW  = HtcField.getFileld_int(OUTPUT_FORMAT_SS_V_STABILIZE_LOW, null);
        }
    }



    /**
     * Helper class: List of {@link android.media.MediaRecorder.AudioEncoder} relative fields
     *
     */
    public static final class AudioEncoder {
        /**
         * Same rule as OutputFormat: the value of the same-named MediaRecorder.AudioEncoder field,
         * or Integer.MIN_VALUE when absent.
         */
        public static final int QCELP;
        public static final int FLAC;
        static {
            HtcField AUDIO_ENCODER_QCELP       = new HtcField("QCELP");
            HtcField AUDIO_ENCODER_FLAC        = new HtcField("FLAC");
            HtcField[] list = {
                AUDIO_ENCODER_QCELP, AUDIO_ENCODER_FLAC
            };
            // Must precede the reads below, or both constants become Integer.MIN_VALUE.
            HtcField.initFields(list, MediaRecorder.AudioEncoder.class);

            QCELP = HtcField.getFileld_int(AUDIO_ENCODER_QCELP, null);
            FLAC  = HtcField.getFileld_int(AUDIO_ENCODER_FLAC, null);
        }
    }

}
