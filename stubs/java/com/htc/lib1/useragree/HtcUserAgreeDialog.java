// Stand-in for the phone maker's library class com.htc.lib1.useragree.HtcUserAgreeDialog, which no
// registry serves: it asks the user to agree (for example to network use) in a dialog, with an
// optional "don't ask again" box. An agreement given with the box ticked is kept, and later
// requests with the same title are answered with it at once.
package com.htc.lib1.useragree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.CheckBox;

public class HtcUserAgreeDialog {

    public static final int RESULT_DISAGREE = 0;
    public static final int RESULT_AGREE = 1;

    private static final String PREFERENCES = "htc_user_agree";

    public static void launchUserAgreeDialog(Context context, final OnUserClickListener listener, UserAgreeContent content) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        final String key = "agreed:" + content.m_Title;
        if (prefs.getBoolean(key, false)) {
            listener.onUserClick(RESULT_AGREE);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(content.m_Title))
            builder.setTitle(content.m_Title);
        if (!TextUtils.isEmpty(content.m_Message))
            builder.setMessage(content.m_Message);
        final CheckBox dontAskAgain;
        if (!TextUtils.isEmpty(content.m_DontAskAgainText)) {
            dontAskAgain = new CheckBox(context);
            dontAskAgain.setText(content.m_DontAskAgainText);
            builder.setView(dontAskAgain);
        } else {
            dontAskAgain = null;
        }
        CharSequence agreeText = (TextUtils.isEmpty(content.m_AgreeText) ? context.getText(android.R.string.ok) : content.m_AgreeText);
        CharSequence disagreeText = (TextUtils.isEmpty(content.m_DisagreeText) ? context.getText(android.R.string.cancel) : content.m_DisagreeText);
        builder.setPositiveButton(agreeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dontAskAgain != null && dontAskAgain.isChecked())
                    prefs.edit().putBoolean(key, true).apply();
                listener.onUserClick(RESULT_AGREE);
            }
        });
        builder.setNegativeButton(disagreeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onUserClick(RESULT_DISAGREE);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onUserClick(RESULT_DISAGREE);
            }
        });
        builder.show();
    }
}
