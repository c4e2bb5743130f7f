// Stand-in for the phone maker's UI library class com.htc.lib1.cc.widget.quicktips.QuickTipPopup,
// which no registry serves: a popup with a short tip (text and an optional picture) that the user
// dismisses by touching it, here on the platform's PopupWindow. Its content turns with the UI
// orientation (0 landscape, 1 portrait, 2 inverse landscape, 3 inverse portrait).
package com.htc.lib1.cc.widget.quicktips;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickTipPopup extends PopupWindow {

    private final LinearLayout m_Content;
    private final ImageView m_Image;
    private final TextView m_Text;
    private a m_OnUserDismissListener;
    private int m_ExpandDirection;

    public QuickTipPopup(Context context) {
        super(context);
        m_Content = new LinearLayout(context);
        m_Content.setOrientation(LinearLayout.VERTICAL);
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        m_Content.setBackgroundColor(array.getColor(0, 0xff000000));
        array.recycle();
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        m_Content.setPadding(padding, padding, padding, padding);
        m_Image = new ImageView(context);
        m_Image.setVisibility(View.GONE);
        m_Content.addView(m_Image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_Text = new TextView(context);
        m_Content.addView(m_Text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // a touch on the tip dismisses it
        m_Content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                    if (m_OnUserDismissListener != null)
                        m_OnUserDismissListener.onDismiss();
                }
                return true;
            }
        });
        setContentView(m_Content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setText(CharSequence text) {
        m_Text.setText(text);
    }

    public void setImage(Drawable drawable) {
        m_Image.setImageDrawable(drawable);
        m_Image.setVisibility(drawable != null ? View.VISIBLE : View.GONE);
    }

    /**
     * The side of its anchor the tip opens to. The plain popup drops down below the anchor on
     * every side, so the direction is only kept.
     */
    public void setExpandDirection(int direction) {
        m_ExpandDirection = direction;
    }

    public void setOnUserDismissListener(a listener) {
        m_OnUserDismissListener = listener;
    }

    public void setOrientation(int orientation) {
        m_Content.setRotation(getDegrees(orientation));
    }

    /**
     * Turns the content and, when the tip shows, places it against the anchor again.
     */
    public void setOrientation(int orientation, View anchor) {
        setOrientation(orientation);
        if (isShowing() && anchor != null)
            update(anchor, -1, -1);
    }

    private static float getDegrees(int orientation) {
        switch (orientation) {
            case 1:
                return 270;
            case 2:
                return 180;
            case 3:
                return 90;
            default:
                return 0;
        }
    }
}
