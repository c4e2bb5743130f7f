package com.htc.camera2.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.htc.camera2.DisplayDevice;

/**
 * Mode name drawable that rotates the canvas and places the text to suit the current UI rotation.
 */
class CarouselItemView$CarouselTextDrawable extends ShadowTextDrawable {

    private Paint mMeasurePaint = new Paint();
    /**
     * Height of the reference word at the current size; it is updated on every setTextSize.
     */
    private int mReferenceHeight = 0;
    final CarouselItemView carouselView;

    public CarouselItemView$CarouselTextDrawable(CarouselItemView view, CharSequence text)
    {
        super(text);
        carouselView = view;
    }

    @Override
    public void setTextSize(float textSize)
    {
        mReferenceHeight = computeReferenceHeight(textSize);
        super.setTextSize(textSize);
    }

    // Height of a reference word at the given size, used to align the text vertically
    private int computeReferenceHeight(float textSize)
    {
        Rect textBounds = new Rect();
        mMeasurePaint.setTextSize(textSize);
        mMeasurePaint.getTextBounds("Camera", 0, "Camera".length(), textBounds);
        return textBounds.height();
    }

    @Override
    public void draw(Canvas canvas)
    {
        int offsetY = 0;
        Rect bounds = getBounds();
        m_Renderer.getBounds(m_TextSize);
        // Nothing is drawn when the measured text size is empty.
        if(!m_TextSize.isEmpty())
        {
        int offsetX;
        switch(carouselView.mUIRotationDelegator.getCurrentRotation())
        {
        case Landscape:
            canvas.rotate(0.0F);
            // Right-aligns the text, then moves it by half the gap between the half-screen width
            // and the bounds.
            offsetX = bounds.left + (bounds.width() - m_TextSize.width) + ((int)(DisplayDevice.SCREEN_WIDTH * 0.5D) - bounds.width()) / 2;
            // Moves the text up by how much its measured height exceeds the reference word, never
            // by less than 0; e.g. 50 against 42 moves it 8 up.
            offsetY = bounds.top + (bounds.height() - m_TextSize.height) / 2 - (m_TextSize.height - mReferenceHeight <= 0 ? 0 : m_TextSize.height - mReferenceHeight);
            break;

        case InverseLandscape:
            canvas.rotate(180F);
            offsetX = -bounds.width() - ((int)(DisplayDevice.SCREEN_WIDTH * 0.5D) - bounds.width()) / 2;
            offsetY = -bounds.height() - (m_TextSize.height - mReferenceHeight <= 0 ? 0 : m_TextSize.height - mReferenceHeight);
            break;

        case Portrait:
            canvas.rotate(270F);
            // Centres the text along a third of the screen height minus 20.
            offsetX = -((DisplayDevice.SCREEN_HEIGHT / 3 - 20) / 2 + m_TextSize.height / 2) + (DisplayDevice.SCREEN_HEIGHT / 3 - 20 - m_TextSize.width) / 2;
            offsetY = bounds.width() - m_TextSize.height - carouselView.getResources().getDimensionPixelSize(2131231099);
            // Text wider than ITEN_HEIGHT moves by half the overflow. In RTL the second step
            // leaves a net move of minus half, so the overflow ends up on the other side.
            if(m_TextSize.width > CarouselItemView.ITEN_HEIGHT)
            {
                offsetX += (m_TextSize.width - CarouselItemView.ITEN_HEIGHT) / 2;
                if(carouselView.isRtlLanguage())
                    offsetX -= m_TextSize.width - CarouselItemView.ITEN_HEIGHT;
            }
            break;

        case InversePortrait:
            canvas.rotate(90F);
            offsetX = -((DisplayDevice.SCREEN_HEIGHT / 3 - 20) / 2 - bounds.height() / 2) + (DisplayDevice.SCREEN_HEIGHT / 3 - 20 - m_TextSize.width) / 2;
            offsetY = -bounds.width() + carouselView.getResources().getDimensionPixelSize(2131231099) - (m_TextSize.height - mReferenceHeight > 0 ? m_TextSize.height - mReferenceHeight : 0);
            if(m_TextSize.width > CarouselItemView.ITEN_HEIGHT)
            {
                offsetX += (m_TextSize.width - CarouselItemView.ITEN_HEIGHT) / 2;
                if(carouselView.isRtlLanguage())
                    offsetX -= m_TextSize.width - CarouselItemView.ITEN_HEIGHT;
            }
            break;

        default:
            // Any other rotation draws at x 0 and y 0 without turning the canvas.
            offsetX = 0;
            break;
        }
        m_Renderer.draw(canvas, offsetX, offsetY);
    }
}
}
