/*
 * Two selfie panorama capture types, each with a fixed number: wide 3, widest 5.
 */
package com.htc.camera2.selfiepanorama;

public enum SelfiePanoramaCaptureType {
    wide(3),
    widest(5);

    public final int number;
    SelfiePanoramaCaptureType(int number) {
        this.number = number;
    }
}
