// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.HtcAlertDialog and its
// Builder, which no registry serves: the maker-styled alert dialog, here the platform's
// AlertDialog. The Builder collects what the caller sets and applies it to the dialog it creates.
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

public class HtcAlertDialog extends AlertDialog {

    protected HtcAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context m_Context;
        private CharSequence m_Title;
        private CharSequence m_Message;
        private View m_View;
        private CharSequence m_PositiveText;
        private DialogInterface.OnClickListener m_PositiveListener;
        private CharSequence m_NegativeText;
        private DialogInterface.OnClickListener m_NegativeListener;
        private CharSequence m_NeutralText;
        private DialogInterface.OnClickListener m_NeutralListener;
        private DialogInterface.OnCancelListener m_OnCancelListener;
        private boolean m_Cancelable = true;
        private boolean m_CreateContent;

        public Builder(Context context) {
            m_Context = context;
        }

        /**
         * A builder whose dialog holds an empty panel (id "customPanel" of the app's resources)
         * for the caller to fill; the panel can be found on the dialog as soon as it is created.
         */
        public static Builder createSimplePopupDialogBuilder(Context context) {
            Builder builder = new Builder(context);
            FrameLayout panel = new FrameLayout(context);
            int id = context.getResources().getIdentifier("customPanel", "id", context.getPackageName());
            if (id != 0)
                panel.setId(id);
            builder.setView(panel);
            builder.m_CreateContent = true;
            return builder;
        }

        public Builder setTitle(int titleId) {
            m_Title = m_Context.getText(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            m_Title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            m_Message = m_Context.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            m_Message = message;
            return this;
        }

        public Builder setView(View view) {
            m_View = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            m_PositiveText = m_Context.getText(textId);
            m_PositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            m_NegativeText = m_Context.getText(textId);
            m_NegativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            m_NeutralText = m_Context.getText(textId);
            m_NeutralListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            m_Cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            m_OnCancelListener = listener;
            return this;
        }

        public HtcAlertDialog create() {
            HtcAlertDialog dialog = new HtcAlertDialog(m_Context);
            if (m_Title != null)
                dialog.setTitle(m_Title);
            if (m_Message != null)
                dialog.setMessage(m_Message);
            if (m_View != null)
                dialog.setView(m_View);
            if (m_PositiveText != null)
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, m_PositiveText, m_PositiveListener);
            if (m_NegativeText != null)
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, m_NegativeText, m_NegativeListener);
            if (m_NeutralText != null)
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, m_NeutralText, m_NeutralListener);
            if (m_OnCancelListener != null)
                dialog.setOnCancelListener(m_OnCancelListener);
            dialog.setCancelable(m_Cancelable);
            // put the content in place now, so the panel can be found before the dialog shows
            if (m_CreateContent)
                dialog.create();
            return dialog;
        }
    }
}
