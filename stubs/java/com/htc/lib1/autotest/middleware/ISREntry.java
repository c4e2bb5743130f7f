// Stand-in for the phone maker's autotest library interface
// com.htc.lib1.autotest.middleware.ISREntry, which no registry serves: a view in the app's layout
// through which the autotest tool finds the app's controller.
package com.htc.lib1.autotest.middleware;

public interface ISREntry {

    CSRController getSRController();
}
