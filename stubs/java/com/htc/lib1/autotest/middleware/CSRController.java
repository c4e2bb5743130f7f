// Stand-in for the phone maker's autotest library class
// com.htc.lib1.autotest.middleware.CSRController, which no registry serves: the base of the
// controller that an app hands to the autotest tool, which injects text commands into the app
// and reads its state through a spy.
package com.htc.lib1.autotest.middleware;

import android.app.Activity;
import android.os.Handler;

public abstract class CSRController {

    public CSRController(Activity activity, Handler handler) {
    }

    public abstract String[] genActionString(CSREvent event);

    public abstract Handler getHandler();

    public abstract ISRSpy getSpy();

    public abstract void injectEvent(CSREvent event);
}
