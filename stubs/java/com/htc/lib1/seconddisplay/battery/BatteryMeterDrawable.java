// Stand-in for the phone maker's library class
// com.htc.lib1.seconddisplay.battery.BatteryMeterDrawable, which no registry serves: a drawable
// of a battery, outlined in the frame color and filled to its level; the fill is red when the
// battery is low or failing and green while charging. It lies on its side unless set portrait.
package com.htc.lib1.seconddisplay.battery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;

public class BatteryMeterDrawable extends Drawable {

    private final Handler m_Handler;
    private final Paint m_FramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_FillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float m_Density;
    private boolean m_IsPortrait = true;
    private int m_Level;
    private boolean m_Charging;
    private boolean m_ShowWarning;
    private boolean m_ShowError;

    public BatteryMeterDrawable(Context context, Handler handler, int frameColor) {
        m_Handler = handler;
        m_Density = context.getResources().getDisplayMetrics().density;
        m_FramePaint.setColor(frameColor);
        m_FramePaint.setStyle(Paint.Style.STROKE);
        m_FramePaint.setStrokeWidth(Math.max(1f, 1.5f * m_Density));
        m_FillPaint.setStyle(Paint.Style.FILL);
    }

    public void setPortrait(boolean portrait) {
        m_IsPortrait = portrait;
        invalidateSelf();
    }

    public void onBatteryLevelChangedInternal(int level, boolean pluggedIn, boolean charging, boolean showWarning, boolean showError) {
        m_Level = Math.max(0, Math.min(100, level));
        m_Charging = charging;
        m_ShowWarning = showWarning;
        m_ShowError = showError;
        // may be called from any thread
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        });
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round((m_IsPortrait ? 12 : 24) * m_Density);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round((m_IsPortrait ? 24 : 12) * m_Density);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float stroke = m_FramePaint.getStrokeWidth();
        float length = (m_IsPortrait ? bounds.height() : bounds.width());
        float thickness = (m_IsPortrait ? bounds.width() : bounds.height());
        float tip = length / 10;
        // body and terminal, drawn lying with the terminal on the right, then turned when portrait
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        if (m_IsPortrait) {
            canvas.rotate(-90);
            canvas.translate(-length, 0);
        }
        RectF body = new RectF(stroke / 2, stroke / 2, length - tip - stroke / 2, thickness - stroke / 2);
        canvas.drawRect(body, m_FramePaint);
        m_FillPaint.setColor(m_FramePaint.getColor());
        canvas.drawRect(length - tip, thickness / 3, length, thickness * 2 / 3, m_FillPaint);
        if (m_ShowError || m_ShowWarning)
            m_FillPaint.setColor(Color.RED);
        else if (m_Charging)
            m_FillPaint.setColor(Color.GREEN);
        float inset = stroke * 1.5f;
        float fillLength = (body.width() - 2 * inset) * m_Level / 100;
        canvas.drawRect(body.left + inset, body.top + inset, body.left + inset + fillLength, body.bottom - inset, m_FillPaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        m_FramePaint.setAlpha(alpha);
        m_FillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_FramePaint.setColorFilter(colorFilter);
        m_FillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
