// Stand-in for the phone maker's speech service class com.htc.hfm.Speech, which no registry
// serves: one phrase given to the speech service, such as a voice command to listen for.
package com.htc.hfm;

public class Speech {

    private final String m_Text;

    private Speech(String text) {
        m_Text = text;
    }

    public static Speech createSpeechFromText(String text) {
        return new Speech(text);
    }
}
