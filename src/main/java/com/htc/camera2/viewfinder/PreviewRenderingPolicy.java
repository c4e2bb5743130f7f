package com.htc.camera2.viewfinder;

/** Specify the rendering policy of camera preview surface.         */
public enum PreviewRenderingPolicy
{
    /** render preview data with OpenGL ES v2 if not hardware rendering */
    OPENGL_IF_NEEDED,

    /**
     * render preview data with OpenGL ES v2 if not hardware rendering, except recording enabled
     */
    OPENGL_EXCEPT_RECORDING,

    /** render preview data with OpenGL ES v2 always */
    OPENGL
}
