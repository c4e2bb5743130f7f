/*
 * Holds the camera package name whose installed version the provider folds into icon cache file
 * names.
 */
package com.htc.googlephotosprovider;

public class Constants {
    public static String CAMERA2_PACKAGE_NAME = "com.htc.camera2";
}
