package com.htc.camera2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A drawable which can render given Drawable with color multiply.
 */
public class ColorMultiplyDrawable extends Drawable
{
    // Constructor
    /**
     * Create drawable with color multiply apply.
     * 
     * @param context Context.
     * @param baseDrawable The drawable will render color multiply on.
     */
    public ColorMultiplyDrawable(Context context, Drawable baseDrawable)
    {
        m_Context = context;
        m_baseDrawable = baseDrawable;
    }
    
    
    @Override
    public void draw(final Canvas canvas)
    {
        RectF destinationRect = new RectF(getBounds());
        // The base drawable's bounds are overwritten with this drawable's bounds on every draw, so
        // it cannot keep a layout of its own.
        ColorMultiplyRenderer.render(m_Context, canvas, destinationRect, new Runnable()
        {
            @Override
            public void run()
            {
                // call m_baseDrawable's draw function with the source rectangle in canvas
                m_baseDrawable.setBounds(getBounds());
                m_baseDrawable.draw(canvas);
            }
        });
    }


    /** @return The height of the base drawable. */
    @Override
    public int getIntrinsicHeight()
    {
        return m_baseDrawable.getIntrinsicHeight();
    }
    
    
    /** @return The width of the base drawable. */
    @Override
    public int getIntrinsicWidth()
    {
        return m_baseDrawable.getIntrinsicWidth();
    }
    
    
    /** @return The height of the base drawable. */
    @Override
    public int getMinimumHeight()
    {
        // The minimum size reports the base drawable's intrinsic size, not its minimum.
        return m_baseDrawable.getIntrinsicHeight();
    }
    
    
    /** @return The width of the base drawable. */
    @Override
    public int getMinimumWidth()
    {
        return m_baseDrawable.getIntrinsicWidth();
    }
    
    
    @Override
    public int getOpacity()
    {
        // UNKNOWN makes no claim about whether the result is transparent or opaque.
        return PixelFormat.UNKNOWN;
    }


    /**
     * Alpha and color filters are ignored, so callers cannot fade or tint this drawable through
     * them.
     */
    @Override
    public void setAlpha(int alpha)
    {
        // do nothing
    }


    @Override
    public void setColorFilter(ColorFilter cf)
    {
        // do nothing
    }


    // Private
    private Drawable m_baseDrawable;
    private Context m_Context;


}
