package com.htc.camera2.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

/**
 * View for displaying Image with Text under the image.
 */
public class ImageTextView extends LinearLayout
{
	protected ImageTextView(){
		super(null);
	}
	// Private fields
    private ColorMultiplyImageView m_ImageView;
    private ColorMultiplyTextView m_TextView;
    
    
    //========================================================
    //	Public methods
    //========================================================
    
    /**
     * Get drawable of image view.
     *
     * @return Drawable of image view if has been set, or null if no drawable has been set.
     */
    public final Drawable getDrawable()
    {
        return m_ImageView.getDrawable();
    }
    
    
    /**
     * Gets the current text content of text view.
     *
     * @return Return the text content.
     */
    public final CharSequence getText()
    {
        return m_TextView.getText();
    }
    
    
    /**
     * Disabled shows image and text at half strength (alpha 0.5 and 0x80 = 128 of 255). withAlpha
     * replaces the alpha of every color in the list, so re-enabling sets each to 0xFF and any
     * original alpha below that is not restored.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (enabled)
        {
            m_ImageView.setAlpha(1.0f);
            m_TextView.setTextColor(m_TextView.getTextColors().withAlpha(0xFF));
        }
        else
        {    
            m_ImageView.setAlpha(0.5f);
            m_TextView.setTextColor(m_TextView.getTextColors().withAlpha(0x80));
        }
    }
    
    
    /**
     * Set a Bitmap as the content of image view.
     *
     * @param bitmap A Bitmap object to be shown in image view.
     */
    public final void setImageBitmap(Bitmap bitmap)
    {
        // Reapplies half alpha so a new image set while disabled still looks disabled. Enabled
        // views keep their current alpha.
        m_ImageView.setImageBitmap(bitmap);
        if (!this.isEnabled())
        	m_ImageView.setAlpha(0.5f);
    }
    
    
    /**
     * Set a Drawable as the content of image view.
     *
     * @param drawable A Drawable object to be shown in image view.
     */
    public final void setImageDrawable(Drawable drawable)
    {
		m_ImageView.setImageDrawable(drawable);
		if (!this.isEnabled())
			m_ImageView.setAlpha(0.5f);
    }
    
    
    /**
     * Set a resource ID as the content of image view.
     *
     * @param resId The id of a resource to be shown in image view.
     */
    public final void setImageResource(int resId)
	{
		m_ImageView.setImageResource(resId);
		if (!this.isEnabled())
			m_ImageView.setAlpha(0.5f);
	}
    
    
    /**
     * Set padding between image and text view.
     * @param padding Text padding.
     */
    public void setImageTextPadding(int padding)
    {
        // The text view's layout params must be LinearLayout.LayoutParams. Any other type fails
        // the cast, and null params fail on the assignment.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)m_TextView.getLayoutParams();
        layoutParams.topMargin = padding;
        // Both the text view and this layout are invalidated so the new margin is measured.
        m_TextView.requestLayout();
        requestLayout();
    }
    
    
    /**
     * Sets the text content of text view.
     *
     * @param text The text to be assigned to text view.
     */
    public final void setText(CharSequence text)
    {
        m_TextView.setText(text);
    }
    
    
    /**
     * Set content of text view to specific string with resource ID.
     *
     * @param resId The id of a resource which will show as a content of text view.
     */
    public final void setText(int resId)
    {
        m_TextView.setText(resId);
    }
}
