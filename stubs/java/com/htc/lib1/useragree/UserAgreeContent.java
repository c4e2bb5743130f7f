// Stand-in for the phone maker's library class com.htc.lib1.useragree.UserAgreeContent, which no
// registry serves: the texts of a user agreement dialog. An empty text leaves its part out, or,
// for the buttons, takes the platform's OK and Cancel.
package com.htc.lib1.useragree;

public class UserAgreeContent {

    final String m_Title;
    final String m_Message;
    final String m_DontAskAgainText;
    final String m_AgreeText;
    final String m_DisagreeText;

    public UserAgreeContent(String title, String message, String dontAskAgainText, String agreeText, String disagreeText) {
        m_Title = title;
        m_Message = message;
        m_DontAskAgainText = dontAskAgainText;
        m_AgreeText = agreeText;
        m_DisagreeText = disagreeText;
    }
}
