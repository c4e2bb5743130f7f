package com.htc.camera2.filter;

/**
 * Representation for RenderScript filter which just handle RGBA data.
 */
public abstract class RgbaRSFilter extends RSFilter
{

}
