package com.htc.camera2.hdr;

/**
 * Auto HDR decision type.
 */
public enum AutoHdrQtype {
    /**
     * The order must match the codes 0 to 4 in AutoHdrParameter.setQType().
     */
    None,
    Hdr,
    PhotoSolid,
    PhotoSolid_LowLightAEX,
    LowLightAEX,
}
