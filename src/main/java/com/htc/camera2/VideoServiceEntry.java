package com.htc.camera2;

/*
 * This is an entry class for VideoService.
 */
public final class VideoServiceEntry extends HTCCamera {

}
