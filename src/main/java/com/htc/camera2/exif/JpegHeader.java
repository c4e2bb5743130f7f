/*
 * Tests whether a signed 16-bit JPEG marker is a start-of-frame marker: C0 through CF, excluding
 * C4, C8 and CC.
 */
package com.htc.camera2.exif;

class JpegHeader {

    public static final boolean isSofMarker(short marker)
    {
        return marker >= -64 /* 0xFFC0 */ &&
        	marker <= -49 /* 0xFFCF */ &&
        	marker != -60 /* 0xFFC4 */ &&
        	marker != -56 /* 0xFFC8 */ &&
        	marker != -52 /* 0xFFCC */;
    }
};
