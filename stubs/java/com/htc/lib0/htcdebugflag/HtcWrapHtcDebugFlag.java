// Stand-in for the phone maker's framework library class
// com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag, which no registry serves: the device's debug
// build flag. This is no debug build of the maker's, so the flag is off.
package com.htc.lib0.htcdebugflag;

public class HtcWrapHtcDebugFlag {

    public static final boolean Htc_DEBUG_flag = false;
}
