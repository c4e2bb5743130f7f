package com.htc.camera2;

import com.htc.camera2.media.ImageMediaInfo;

/**
 * Media information of panorama plus.
 */
public final class PanoramaPlusMediaInfo extends ImageMediaInfo
{
}
