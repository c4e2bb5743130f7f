/*
 * Loads three native libraries, then calls the native initializer with the current screen width,
 * height and debug flag. Each step runs once, guarded by a static flag inside a synchronized
 * method, so repeat calls do nothing.
 */
package com.htc.camera2;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

public final
class CameraNativeLibrary
{    
	private static boolean m_IsLibraryInitialized = false;
    private static boolean m_IsLibraryLoaded = false;

    public static synchronized void initialize()
    {
        if(!m_IsLibraryInitialized)
        {
            load();
            CameraNativeLibrary.initialize(ScreenResolution.CURRENT.actualWidth, ScreenResolution.CURRENT.actualHeight, HtcWrapHtcDebugFlag.Htc_DEBUG_flag);
            // This flag is set only after the native call returns, so if loading throws, a later
            // call tries again.
            m_IsLibraryInitialized = true;
        }
    }
	
    public static synchronized void load()
    {
        if(!m_IsLibraryLoaded)
        {
        	System.loadLibrary("morpho_image_stitcher3");
	        System.loadLibrary("hdr");
	        System.loadLibrary("htccamera");
	        m_IsLibraryLoaded = true;
        }
    }

    
    private static native boolean initialize(int screenWidth, int screenHeight, boolean debugFlag);
    
}
