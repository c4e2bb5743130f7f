package com.htc.camera2;

/**
 * Size mode for taking regular, wide, and panoramic picture.
 */
public enum PhotoSizeMode
{
    /** Regular size. */
    Regular,
    /** Wide size. */
    Wide,
    /** Ultra-wide size. */
    UltraWide,
    /** 1:1 size, also known as square size. */
    Square,
    /** Max size */
    Max;

}
