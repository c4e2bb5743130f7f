/*
 * Builds one carousel row for a capture mode: three overlapping right-aligned image buttons (a
 * light background, a dark background, and a bitmap that draws the mode icon onto a
 * background-sized canvas) plus two text views that draw the mode name, one placed for landscape
 * and one for portrait. Callers set a UIRotationDelegator before any rotation-dependent call.
 * After that, rotateButton and rotateText orient the icon and pick the visible text, while the
 * alpha and scale methods change the buttons and the text. The nested drawable and image view read
 * the delegator's current rotation to place the text and its fading edges.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.R;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.CaptureMode.ImageUsage;
import com.htc.camera2.rotate.UIRotation;
import android.graphics.Rect;

public class CarouselItemView extends RelativeLayout
{
	/**
	 * Row height is a quarter of the screen height, e.g. 1920 px gives 480. It sets the vertical
	 * padding, the portrait text's minimum height and the text overflow checks.
	 */
	public static final int ITEN_HEIGHT = DisplayDevice.SCREEN_HEIGHT/4;
	
    public final float TEXT_SIZE_SMALL;
    public final float TEXT_SIZE_LARGE;
    /**
     * Small-to-large text size ratio read from the two styles, e.g. 12/16 = 0.75; getDimension
     * yields -1 when a style lacks textSize.
     */
    public final float BASE_TEXT_SCALE_RATIO;
    
	private int mHorizontalPadding;
	private int mVerticalPadding;
	
	/**
	 * Index 0 is the light background, 1 the dark background, 2 the composited icon; only index 2
	 * gets an id, a click listener and rotation.
	 */
	private ImageView[] 					mModeButtons 	= new ImageView[3];
	/**
	 * Index 0 is shown in landscape rotations, index 1 in portrait rotations.
	 */
	private CarouselTextImageView[]	mModeTexts 		= new CarouselTextImageView[2];
	private CaptureMode						mMode;
	/**
	 * Must be set through setUIRotationDelegator before getModeText, scaling, fading-edge checks
	 * or text drawing run, since they all read its current rotation.
	 */
	UIRotationDelegator						mUIRotationDelegator	=null;		
	
	public CarouselItemView(final Context context, final CaptureMode mode)
	{
		super(context);		
		this.mMode = mode;

        TypedArray styleArray = context.obtainStyledAttributes(R.style.LibTextSmall, new int[] {android.R.attr.textSize,android.R.attr.textColor, android.R.attr.typeface});
        TEXT_SIZE_SMALL = styleArray.getDimension(0, -1);
        styleArray.recycle();
        styleArray = context.obtainStyledAttributes(R.style.LibTextLarge, new int[] {android.R.attr.textSize,android.R.attr.textColor, android.R.attr.typeface});
        TEXT_SIZE_LARGE = styleArray.getDimension(0, -1);
        styleArray.recycle();
        BASE_TEXT_SCALE_RATIO = TEXT_SIZE_SMALL/TEXT_SIZE_LARGE;	        
	        
		// Buttons come first because addModeButton sets mVerticalPadding, which the text views
		// reuse, and gives mModeButtons[2] the id that their LEFT_OF rules refer to.
		addModeButton();
		addModeText();
	}
	
	private void addModeButton()
	{
		Drawable drawableOutsideLight = getContext().getResources().getDrawable(R.drawable.selection_bg_light);
		// Half of the text padding left plus right, minus the background width, used as each
		// button's right margin; e.g. 40+40-60 gives 10, and a wider background gives a negative
		// margin.
		int adjustValue = (getResources().getDimensionPixelSize(R.dimen.carousel_text_padding_left)
							+getResources().getDimensionPixelSize(R.dimen.carousel_text_padding_right)
							-drawableOutsideLight.getIntrinsicWidth())/2;
		// Centers the background vertically in the row, e.g. (480-200)/2 = 140 px top and bottom;
		// set before createModeButton, which copies it into each button's padding.
		mVerticalPadding = (ITEN_HEIGHT - drawableOutsideLight.getIntrinsicHeight()) / 2;	
		mHorizontalPadding = 0;	
		mModeButtons[0] = createModeButton(drawableOutsideLight);
		addView(mModeButtons[0], getModeButtonLayoutParams(0, 0, adjustValue, 0));
		
		Drawable backgroundDark = getContext().getResources().getDrawable(R.drawable.selection_bg_dark);		
		mModeButtons[1] = createModeButton(backgroundDark);
		addView(mModeButtons[1], getModeButtonLayoutParams(0, 0, adjustValue, 0));

		Drawable drawableIcon = getContext().getResources().getDrawable(mMode.getImageResourceId(CaptureMode.ImageUsage.CAROUSEL_MENU));
		
		Bitmap iconDrawableBitmap = createBitmapFrom(drawableIcon);
		Bitmap combinedBitmap;
		// The composite takes the light background's size so it lines up with the two background
		// buttons under it.
		combinedBitmap = Bitmap.createBitmap(drawableOutsideLight.getIntrinsicWidth(),
										 drawableOutsideLight.getIntrinsicHeight(),
										 Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combinedBitmap);
        Paint paint = new Paint();
        // Half the width difference between background and icon, used as both the x and the y
        // offset of the icon.
        int widthDelta = (drawableOutsideLight.getIntrinsicWidth() - drawableIcon.getIntrinsicWidth())/2;
        canvas.drawBitmap(iconDrawableBitmap, widthDelta, widthDelta, paint);
        
        Drawable finalDrawable = new BitmapDrawable(getResources(), combinedBitmap);
		
		mModeButtons[2] = createModeButton(finalDrawable);
		// Both text views' LEFT_OF rules refer to this id.
		mModeButtons[2].setId(1);
		addView(mModeButtons[2], getModeButtonLayoutParams(0, 0, adjustValue, 0));
	}
	
	private void addModeText()
	{ 
		// Each text view gets its own drawable, so scaling one does not resize the other.
		for (int position = 0; position < mModeTexts.length; ++position) {
		    mModeTexts[position] = new CarouselTextImageView(this, getContext());
		    CarouselTextDrawable modeTextDrawable = new CarouselTextDrawable(this, mMode.getDisplayName());
		    modeTextDrawable.setTextSize(TEXT_SIZE_LARGE);
		    mModeTexts[position].setImageDrawable(modeTextDrawable);
		}

		RelativeLayout.LayoutParams modeTextLayoutParams0 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		modeTextLayoutParams0.addRule(LEFT_OF, mModeButtons[2].getId());
		modeTextLayoutParams0.addRule(CENTER_VERTICAL);
		// The landscape text sits left of the icon with a right margin of three times this
		// dimension resource, starts visible and is at least half the screen width wide.
		modeTextLayoutParams0.setMargins(0, 0, getResources().getDimensionPixelSize(2131231099)*3, 0);
		mModeTexts[0].setPadding(0, mVerticalPadding, 0, mVerticalPadding);		
		mModeTexts[0].setVisibility(VISIBLE);
		mModeTexts[0].setMinimumWidth((int)(DisplayDevice.SCREEN_WIDTH*0.5));		
		addView(mModeTexts[0], modeTextLayoutParams0);

		RelativeLayout.LayoutParams modeTextLayoutParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		modeTextLayoutParams1.addRule(LEFT_OF, mModeButtons[2].getId());
		modeTextLayoutParams1.addRule(CENTER_VERTICAL);
		// The portrait text uses twice that margin, is at least as tall as the row and stays
		// invisible until rotateText shows it.
		modeTextLayoutParams1.setMargins(0, 0, getResources().getDimensionPixelSize(2131231099)*2, 0);
		mModeTexts[1].setMinimumHeight(ITEN_HEIGHT);
		mModeTexts[1].setVisibility(INVISIBLE);
		addView(mModeTexts[1], modeTextLayoutParams1);
	}	
	
	/**
	 * Padding comes from the current mVerticalPadding and mHorizontalPadding, so buttons made
	 * before addModeButton sets them would get other padding.
	 */
	private ImageView createModeButton(final Drawable button)
	{
		ImageView modeButton = new ImageView(getContext());
		modeButton.setImageDrawable(button);
		modeButton.setScaleType(ImageView.ScaleType.CENTER);
		modeButton.setPadding(mHorizontalPadding, mVerticalPadding, mHorizontalPadding, mVerticalPadding);
		return modeButton;
	}
	
	private RelativeLayout.LayoutParams getModeButtonLayoutParams(int left, int top, int right, int bottom)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Every button aligns to the parent's right edge, so the three overlap in one spot.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.setMargins(left, top, right, bottom);
		return params;
	}
	
	/**
	 * Draws the drawable at its intrinsic size into an ARGB bitmap; its bounds are set to that
	 * size so it fills the bitmap.
	 */
	private Bitmap createBitmapFrom(Drawable drawable) 
	{
	    Bitmap bmp;

		bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
		                              drawable.getIntrinsicHeight(),
		                              Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bmp);
	    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	    drawable.draw(canvas);

	    return bmp;
	}
	
	public ImageView getModeButton()
	{
		return mModeButtons[2];
	}
	
	public CaptureMode getCaptureMode() {
		return mMode;
	}
	
	/**
	 * Only the icon button turns, e.g. Portrait rotates it 270 degrees; the backgrounds stay put,
	 * and unlisted rotations keep the current angle.
	 */
	public void rotateButton(UIRotation rotation)
	{
		switch(rotation)
		{
			case Portrait:
				mModeButtons[2].setRotation(270);
				break;

			case InversePortrait:
				mModeButtons[2].setRotation(90);
				break;

			case InverseLandscape:
				mModeButtons[2].setRotation(180);
				break;

			case Landscape:
				mModeButtons[2].setRotation(0);
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Landscape rotations show mModeTexts[0] and hide [1]; portrait rotations do the reverse.
	 */
	public void rotateText(UIRotation rotation)
	{
		switch(rotation)
		{
			case Portrait:
				mModeTexts[0].setVisibility(View.INVISIBLE);
				mModeTexts[1].setVisibility(View.VISIBLE);
				break;

			case InversePortrait:
				mModeTexts[0].setVisibility(View.INVISIBLE);
				mModeTexts[1].setVisibility(View.VISIBLE);
				break;

			case InverseLandscape:
				mModeTexts[1].setVisibility(View.INVISIBLE);
				mModeTexts[0].setVisibility(View.VISIBLE);
				break;

			case Landscape:
				mModeTexts[1].setVisibility(View.INVISIBLE);
				mModeTexts[0].setVisibility(View.VISIBLE);
				break;
				
			default:
				break;
		}		
	}
	
	/**
	 * Picks the text view for the delegator's rotation, using the same landscape/portrait split
	 * that rotateText uses for visibility.
	 */
	public ImageView getModeText() {
	    return (mUIRotationDelegator.getCurrentRotation() == UIRotation.Landscape || mUIRotationDelegator.getCurrentRotation() == UIRotation.InverseLandscape) ? mModeTexts[0] : mModeTexts[1];
	}
	
	public void setUIRotationDelegator(UIRotationDelegator uiRotationDelegator)
	{
		mUIRotationDelegator=uiRotationDelegator;
	}	

	public void setOnButtonClickListener(View.OnClickListener listener)
	{
		mModeButtons[2].setOnClickListener(listener);
	}
	
	public void setButtonAlpha(float alpha)
	{
		// Covers all three buttons, backgrounds included, so they fade together.
		for (int i = 0; i < mModeButtons.length; ++i) {
			setButtonAlpha(alpha, i);
		}
	}
	
	public void setButtonAlpha(float alpha, int index)
	{
		if (mModeButtons[index] != null) {
			mModeButtons[index].setAlpha(alpha);
		}		
	}	
	
	public void setTextAlpha(float alpha)
	{
		if (mModeTexts != null) {	
			getModeText().setAlpha(alpha);
		}		
	}	
	
	public void scaleButtonBy(float scale)
	{
		Drawable baseDrawable = mModeButtons[0].getDrawable();
		final int originalHeight = baseDrawable.getIntrinsicHeight();
		final float height = originalHeight * scale;
		final float width = baseDrawable.getIntrinsicWidth() * scale;
		// Half the growth in height, truncated; e.g. a height of 200 at scale 1.2 gives 240 and a
		// diff of 20, and the same diff is used horizontally.
		final int truncatedHeightDiff = ((int) height - originalHeight)/2;
		final int top = mVerticalPadding - truncatedHeightDiff;
		final int left = mHorizontalPadding - truncatedHeightDiff;
		// With padding 140 and a 200x480 view, insetLeft = (200-240)/2-20 = -40 and insetTop =
		// (480-240)/2-20 = 100; the bounds then run from -20 to 220 on both axes, so a 200 px
		// drawable grows by 20 px on every side.
		final int insetLeft = (mModeButtons[0].getWidth() - (int) width)/2 - truncatedHeightDiff;
		final int inretTop = (mModeButtons[0].getHeight() - (int) height)/2 - truncatedHeightDiff;
					
		for (int i = 0; i < mModeButtons.length; ++i) {
			// All three drawables get the same bounds, computed from the light background, so they
			// scale together.
			Drawable drawable = (i == 0) ? (baseDrawable) : (mModeButtons[i].getDrawable());
			mModeButtons[i].setAdjustViewBounds(true);
			drawable.setBounds(insetLeft - left, inretTop - top, insetLeft + (int) width - left, inretTop + (int) height - top);
			mModeButtons[i].invalidate();
		}
	}
	
	public void scaleTextBy(float scale)
	{
	    ImageView imageView = getModeText();
		if (imageView != null) {

			CarouselTextDrawable modeTextDrawable = (CarouselTextDrawable)imageView.getDrawable();
			// Size is always taken from the large size, e.g. scale 0.75 turns 16 into 12, so
			// repeated calls do not compound.
			modeTextDrawable.setTextSize(TEXT_SIZE_LARGE * scale);
			imageView.setImageDrawable(modeTextDrawable);
			// Checks the fading edge again against the new intrinsic width.
			adjustTextFadingEdgeBySize(imageView, modeTextDrawable.getIntrinsicWidth());
			imageView.invalidate();
		}	
	}
	
	public void adjustTextFadingEdgeBySize(ImageView imageView, int textWidth)
	{

		UIRotation currentOrientation = mUIRotationDelegator.getCurrentRotation();
		
		// With a 480 px row, text wider than 470 px turns on a 50 px vertical fading edge in
		// portrait rotations. Overflow in landscape changes nothing, and text that fits turns an
		// enabled edge off.
		if( textWidth > (ITEN_HEIGHT-10) )
		{
			if( currentOrientation==UIRotation.Portrait || currentOrientation==UIRotation.InversePortrait )
			{				
				imageView.setVerticalFadingEdgeEnabled(true);
				imageView.setFadingEdgeLength(50);
			}
		}
		else
		{
			if ( imageView.isVerticalFadingEdgeEnabled() )
			{
			    imageView.setVerticalFadingEdgeEnabled(false);
			    imageView.setFadingEdgeLength(0);
			}
		}	   
	}	
	public boolean isRtlLanguage()
	{
		// True only when the configuration locale lays out right-to-left.
		switch(TextUtils.getLayoutDirectionFromLocale(getResources().getConfiguration().locale))
		{
			case View.LAYOUT_DIRECTION_RTL:
			  return true;
			  
			default:
			  break;
		}  
		
		return false;
	}

	/**
	 * Text drawable whose draw rotates the canvas to the carousel's current rotation and offsets
	 * the text inside its bounds.
	 */
	static class CarouselTextDrawable extends ShadowTextDrawable {

	    private Paint mMeasurePaint = new Paint();
	    /**
	     * Height of "Camera" at the current size. Text taller than this is lifted by the excess,
	     * e.g. 40 against 34 lifts it by 6, and shorter text is not moved.
	     */
	    private int mReferenceHeight = 0;
	    final CarouselItemView carouselView;

	    public CarouselTextDrawable(CarouselItemView view, CharSequence text)
	    {
	        super(text);
	        carouselView = view;
	    }

	    @Override
	    public void setTextSize(float textSize)
	    {
	        // Updated on every size change, including the first one in addModeText and each
	        // scaleTextBy, so draw always compares against the current size.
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
	        // Fills m_TextSize from the renderer; when it is empty nothing is drawn.
	        m_Renderer.getBounds(m_TextSize);
	        if(!m_TextSize.isEmpty())
	        {
	        int offsetX;
	        switch(carouselView.mUIRotationDelegator.getCurrentRotation())
	        {
	        case Landscape:
	            canvas.rotate(0.0F);
	            // Right-aligns the text in the bounds and adds half the gap up to half the screen
	            // width, e.g. left 0, bounds 500, text 300, screen 1080: 0 + 200 + 20 = 220.
	            offsetX = bounds.left + (bounds.width() - m_TextSize.width) + ((int)(DisplayDevice.SCREEN_WIDTH * 0.5D) - bounds.width()) / 2;
	            offsetY = bounds.top + (bounds.height() - m_TextSize.height) / 2 - (m_TextSize.height - mReferenceHeight <= 0 ? 0 : m_TextSize.height - mReferenceHeight);
	            break;

	        case InverseLandscape:
	            canvas.rotate(180F);
	            offsetX = -bounds.width() - ((int)(DisplayDevice.SCREEN_WIDTH * 0.5D) - bounds.width()) / 2;
	            offsetY = -bounds.height() - (m_TextSize.height - mReferenceHeight <= 0 ? 0 : m_TextSize.height - mReferenceHeight);
	            break;

	        case Portrait:
	            canvas.rotate(270F);
	            // Turned 270 degrees, x runs along the screen height, and the text is centered
	            // within a span of SCREEN_HEIGHT/3 - 20.
	            offsetX = -((DisplayDevice.SCREEN_HEIGHT / 3 - 20) / 2 + m_TextSize.height / 2) + (DisplayDevice.SCREEN_HEIGHT / 3 - 20 - m_TextSize.width) / 2;
	            offsetY = bounds.width() - m_TextSize.height - carouselView.getResources().getDimensionPixelSize(2131231099);
	            // Text wider than the row shifts by half the overflow, and RTL takes off the whole
	            // overflow, e.g. an overflow of 100 gives +50, or -50 in RTL.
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
	            // Other rotations draw unrotated at offset 0,0.
	            offsetX = 0;
	            break;
	        }
	        m_Renderer.draw(canvas, offsetX, offsetY);
	    }
	}
	}

	/**
	 * Image view for the mode text whose fading edges depend on the rotation and the text
	 * direction.
	 */
	static class CarouselTextImageView extends ImageView {

	    final CarouselItemView carouselView;

	    public CarouselTextImageView(CarouselItemView view, Context context)
	    {
	        super(context);
	        carouselView = view;
	}

	    @Override
	    protected float getTopFadingEdgeStrength()
	    {
	        // The top edge fades at strength 10 in Portrait for left-to-right text and in
	        // InversePortrait for right-to-left; otherwise there is no fade.
	        if(carouselView.mUIRotationDelegator.getCurrentRotation() == UIRotation.Portrait && !carouselView.isRtlLanguage() || carouselView.mUIRotationDelegator.getCurrentRotation() == UIRotation.InversePortrait && carouselView.isRtlLanguage())
	            return 10F;
	        else
	            return 0.0F;
	}

	    @Override
	    protected float getBottomFadingEdgeStrength()
	    {
	        // The bottom edge mirrors the top: it fades in InversePortrait for left-to-right text
	        // and in Portrait for right-to-left.
	        if(carouselView.mUIRotationDelegator.getCurrentRotation() == UIRotation.InversePortrait && !carouselView.isRtlLanguage() || carouselView.mUIRotationDelegator.getCurrentRotation() == UIRotation.Portrait && carouselView.isRtlLanguage())
	            return 10F;
	        else
	            return 0.0F;
	}
	}
}
