package com.htc.camera2;

/**
 * Support state definition.
 */
public enum SupportState
{
    /*
     * Supported.
     */
    SUPPORT,
    /*
     * Not supported.
     */
    NOT_SUPPORT,
    /*
     * Support state is still not ready.
     */
    NOT_READY,
    /*
     * Unknown to support or not.
     */
    UNKNOWN,
}
