// Stand-in for the phone maker's UI library class com.htc.lib1.cc.htcjavaflag.HtcBuildFlag, which
// no registry serves: the build's debug flag. This is no debug build of the maker's, so it is off.
package com.htc.lib1.cc.htcjavaflag;

public class HtcBuildFlag {

    public static final boolean Htc_DEBUG_flag = false;
}
