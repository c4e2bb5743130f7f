package com.htc.lib3.media;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * A helper class to hide the complexity of reading HOST's Field and handling the return things.
 *
 */
class HtcField {
    /**
     * Name of the public field to look up; an empty or null name is skipped by initFields.
     */
    String fieldName;
    Field field;

    public HtcField(String fieldName) {
        this.fieldName = fieldName;
        field = null;
    }

    /**
     * Usually you will call this and pass a ref of PHONE to the 'clazz' to connect your HtcField
     * with PHONE's Field statically.
     *
     * @param fieldList the fields to connect
     * @param clazz the ref of PHONE class which declares the Field
     */
    public static void initFields(HtcField[] fieldList, Class<?> clazz) {
        for (HtcField f : fieldList) {
            try {
                if (f.fieldName != null && f.fieldName.length() != 0) {
                    // getField sees only public fields, inherited ones included. A missing field
                    // is printed and left null, and the loop goes on with the rest.
                    f.field = clazz.getField(f.fieldName);
                    Log.d("HtcField", clazz.getName() + " found field : " + f.fieldName);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return  the integer value of the Field, if the connected HtcField not found, or something wrong while calling, it will return a Minimum of Integer
     */
    public static int getFileld_int(HtcField f, Object obj) {
        // Integer.MIN_VALUE means not found or not readable. Callers cannot tell it from a real
        // field holding that value.
        int ret = Integer.MIN_VALUE;
        if (f != null && f.field != null) {
            try {
                // A null obj reads a static field. On an instance field it throws, which is caught
                // below and yields the sentinel.
                ret = f.field.getInt(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
