/*
 * Shows a single line of hint text in a plain View that it adds to the capture UI container. The
 * text is drawn by a ShadowTextRenderer and placed centred above an anchor rectangle. setupUI
 * creates the view hidden once, during initialization. On each UI rotation, a shown hint has its
 * layout rebuilt in a fixed order: the width limit from the anchor, then the view size from the
 * measured text, then the position, which reads that size back from the layout params, then the
 * view rotation, then a relayout and redraw.
 */
package com.htc.camera2.component;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.widget.ShadowTextRenderer;

final class FloatingMenuHint extends ServiceCameraComponent
{
	private static final Typeface DEFAULT_TYPEFACE = ViewUtil.getTypefaceFromStyle(R.style.CaptureAppearance);
	private static final int DEFAULT_TEXT_COLOR;
	private static final float DEFAULT_TEXT_SIZE;
	private Rect m_Anchor;
	private boolean m_IsSetupUI;
	private View m_FloatingHint;
	private RelativeLayout.LayoutParams m_HintLayout;
	ShadowTextRenderer m_TextRenderer;
	private int m_HintTextMargin;
	private int m_MaximumTextWidth;
	private int m_ItemRotationInDegree;
	private int m_TextSize;

    FloatingMenuHint(HTCCamera activity) {
		super("Floating Menu Hint", true, activity, false);
		this.disableMessageLogs();
	}
	
	@Override
	protected void initializeOverride() {
	    super.initializeOverride();
	    this.setupUI();
	}

	static
	{
		// The attribute array lists textSize first and textColor second, which is why size is read
		// at index 0 and color at index 1; a missing size comes back as -1.
		TypedArray typedArray = CameraApplication.current().obtainStyledAttributes(R.style.CaptureAppearance, new int[] { android.R.attr.textSize, android.R.attr.textColor });
		DEFAULT_TEXT_COLOR = typedArray.getColor(1, Color.WHITE);
		DEFAULT_TEXT_SIZE =	typedArray.getDimension(0, -1.f);
		typedArray.recycle();
	}
    
    private Size getBounds()
    {
    	// This reads the layout params, not the renderer, so it only reflects the text after
    	// updateBounds has run.
    	return new Size(this.m_HintLayout.width, m_HintLayout.height);
    }

	private boolean isShown()
    {
        // View.isShown is true only when the view and all its ancestors are visible and attached,
        // so a GONE hint skips the rotation layout work.
        return this.m_FloatingHint.isShown();
    }

	@Override
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation) {
		// The difference of device orientations can be negative or outside 0 to 270; only exact 0,
		// 90, 180 and 270 get their own cases in the later switches, and any other value takes the
		// default path there.
		this.m_ItemRotationInDegree = UIRotation.SCREEN_ROTATION.deviceOrientation - rotation.deviceOrientation;
		if(this.isShown())
		{
			this.updateMaximumSize();
			this.updateBounds();
			this.updateHintTextPosition();
			this.setRotation();
			this.refresh();
		}
	}

	@Override
	protected void onEnteringFakeUIRotation(UIRotation fakeRotation, UIRotation currentRotation) {
		// Only the second argument is read. Entering a fake rotation lays out for fakeRotation,
		// and exiting lays out for currentRotation.
		this.onUIRotationChanged(currentRotation, fakeRotation);
	}

	@Override
	protected void onExitingFakeUIRotation(UIRotation fakeRotation, UIRotation currentRotation) {
		this.onUIRotationChanged(fakeRotation, currentRotation);
	}
	
	private void refresh() {
        // requestLayout applies the changed layout params, and invalidate redraws the text.
        this.m_FloatingHint.requestLayout();
        m_FloatingHint.invalidate();
    }
	
	private void setBounds(int width, int height)
	{
	    this.m_HintLayout.width = width;
	    this.m_HintLayout.height = height;
	}
	
	private void setPosition(int x, int y)
	{
	    // In the RelativeLayout the left and top margins place the view, so x and y are offsets
	    // from the container's top-left corner.
	    this.m_HintLayout.setMargins(x, y, 0, 0);
	}
	
	private void setRotation() {
	    this.m_FloatingHint.setRotation(this.m_ItemRotationInDegree);
	}

	private void setMaximumSize(int maxWidth, int maxHeight)
	{
	    if (this.m_TextRenderer != null)
	    {
	        LOG.V(TAG, "setMaximumSize() - width:", maxWidth, " height:", maxHeight);
	        this.m_TextRenderer.setMaximumSize(maxWidth, maxHeight);
	    }
	}
	
	private void setTextSize(float textSize) {
        if (this.m_TextRenderer != null)
        {
            LOG.V(TAG, "setTextSize() - size:", textSize);
            this.m_TextRenderer.setTextSize(textSize);
            m_FloatingHint.invalidate();
        }
    }

    private void setupUI()
    {
        // This guard makes setup run once, so repeated initialization does not add a second view
        // to the container.
        if(!this.m_IsSetupUI) 
        {
        	HTCCamera activity = this.getCameraActivity();
            ViewGroup uiContainer = activity.getCaptureUiContainer();
            this.m_FloatingHint = new View(activity)
            {
                @Override
                public void onDraw(Canvas canvas)
                {
                    LOG.V(TAG, "onDraw()");
                    // Text is drawn at the view's own origin; the view's size and margins decide
                    // where it appears.
                    m_TextRenderer.draw(canvas, 0f, 0f);
                }
            };
            // 100 by 100 is only an initial size; updateBounds replaces it with the text size.
            m_HintLayout = new RelativeLayout.LayoutParams(100, 100);
            m_HintLayout.setMargins(0, 0, 0, 0);
            uiContainer.addView(this.m_FloatingHint, m_HintLayout);
            this.m_FloatingHint.setVisibility(View.GONE);
            this.m_TextRenderer = new ShadowTextRenderer();
            this.m_TextRenderer.setTypeface(DEFAULT_TYPEFACE);
            this.m_HintTextMargin = activity.getResources().getDimensionPixelSize(R.dimen.dimen_hint_menu_hint_space);
            // The style's dimension is truncated to an int, and m_TextSize is reused later for the
            // extra height padding.
            this.m_TextSize = (int)DEFAULT_TEXT_SIZE;
            this.setTextSize(this.m_TextSize);
            this.m_IsSetupUI = true;
        }
    }
	
	private void updateBounds()
    {
        if (this.m_TextRenderer != null)
        {
            Size textBounds = new Size(10,10);
            this.m_TextRenderer.getBounds(textBounds);
            
            if (textBounds == null)
                textBounds = new Size(10,10);
            else if(textBounds.width < 10 || textBounds.height < 10)
            {
            	textBounds.width = 10;
                textBounds.height = 10;
            } 
            // The extra quarter of the text size is added below the text, for example 8 pixels for
            // size 32; updateHintTextPosition removes it again when it offsets a rotated hint.
            textBounds.height += this.m_TextSize/4;
    		this.setBounds(textBounds.width, textBounds.height);
        }
    }
	private void updateMaximumSize() {
		if (this.m_Anchor != null)
		{
			switch (this.m_ItemRotationInDegree) {
			case 0:
			case 180:
				// Upright text may span twice the distance from the anchor centre to the left
				// edge, minus a margin on each side; centerX 540 with margin 20 gives 1040.
				this.m_MaximumTextWidth = this.m_Anchor.centerX() * 2 - this.m_HintTextMargin * 2;
				this.setMaximumSize(this.m_MaximumTextWidth, -1);
				LOG.V(TAG, "m_Anchor.centerX():" + this.m_Anchor.centerX());
				break;
			case 90:
			case 270:
				// When the view is turned a quarter turn, the text runs vertically, so its length
				// is limited by the space above the anchor, minus two margins.
				this.m_MaximumTextWidth = this.m_Anchor.top - this.m_HintTextMargin * 2;
				this.setMaximumSize(this.m_MaximumTextWidth, -1);
				break;
			default:
				this.setMaximumSize(-1, -1);
				break;
			}
		}
	}
	
	private void updateHintTextPosition()
    {
		if (this.m_Anchor != null)
		{
	        Size textbounds = getBounds();
	        int x = this.m_Anchor.centerX() - textbounds.width / 2;
	        // The hint sits one margin above the anchor's top edge, with its horizontal centre on
	        // the anchor's centre.
	        int y = this.m_Anchor.top - textbounds.height - this.m_HintTextMargin;
	
	        switch (this.m_ItemRotationInDegree)
	        {
		case 0:
			break;
		case 180:
			break;
		case 90:
		case 270:
			// A view rotates about its centre, so a quarter turn makes its visual height equal its
			// width; moving it up by half the difference between width and text height keeps it
			// above the anchor. For example, width 200, height 48 and text size 32 give a text
			// height of 40 and a shift of 80.
			y = y - (textbounds.width - (textbounds.height- this.m_TextSize/4)) /2;
			break;
		}
			LOG.V(TAG, "updateHintTextPosition() - location:",x," , ",y);
			setPosition(x, y);
		}
    }
}
