// Stand-in for the phone maker's autotest library interface
// com.htc.lib1.autotest.middleware.ISRSpy, which no registry serves: the object through which the
// autotest tool reads the app's state; it lists the methods the tool may call.
package com.htc.lib1.autotest.middleware;

public interface ISRSpy {

    String[] getMethodList();
}
