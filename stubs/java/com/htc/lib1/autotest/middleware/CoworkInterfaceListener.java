// Stand-in for the phone maker's autotest library class
// com.htc.lib1.autotest.middleware.CoworkInterfaceListener, which no registry serves: it listens
// for the autotest tool while started. No autotest tool runs here, so no command ever arrives; it
// keeps its started state and the names the tool must not call.
package com.htc.lib1.autotest.middleware;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class CoworkInterfaceListener {

    private final Context m_Context;
    private final Set<String> m_BlackList = new HashSet<String>();
    private boolean m_IsStarted;

    public CoworkInterfaceListener(Context context) {
        m_Context = context;
    }

    public void addToBlackList(String name) {
        m_BlackList.add(name);
    }

    public void start() {
        m_IsStarted = true;
    }

    public void stop() {
        m_IsStarted = false;
    }
}
