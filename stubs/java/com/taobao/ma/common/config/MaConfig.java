// Stand-in for the Taobao code-scanning SDK's configuration (com.taobao.ma.common.config.MaConfig):
// the fields MaComponent fills in before Ma.init.
package com.taobao.ma.common.config;

public class MaConfig {
    public boolean isDebug;
    public String onesdkversion;
    public String appkey;
    public String utdid;
}
