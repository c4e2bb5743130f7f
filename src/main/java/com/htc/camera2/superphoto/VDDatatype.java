/*
 * Names image data formats: raw gray, RGB, Bayer, JPEG and several YUV layouts.
 */
package com.htc.camera2.superphoto;

public enum VDDatatype {
	None,
	VD_RawGray,
	VD_YUV422,
	VD_RGB565,
	VD_RGBA8888,
	VD_RawBayer,
	VD_RGB888,
	VD_JPEG,
   	VD_YUV_NV21,
    VD_YUV_NV12,
    VD_YUV_NV16,
    VD_YUV_420P,
    VD_YUV_YUYV,
    VD_YUV_UYVY,
    VD_BAYER10,
    VD_YUV_NV41
}
