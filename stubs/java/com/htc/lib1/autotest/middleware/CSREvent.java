// Stand-in for the phone maker's autotest library class
// com.htc.lib1.autotest.middleware.CSREvent, which no registry serves: one text command from the
// autotest tool, such as "setZoomLevel 3".
package com.htc.lib1.autotest.middleware;

public class CSREvent {

    private final String m_Command;

    public CSREvent(String command) {
        m_Command = command;
    }

    @Override
    public String toString() {
        return m_Command;
    }
}
