/*
 * Builds a manual-capture control from a square button area and a slider with an auto button
 * beside it; both start hidden. A touch-down on the button shows or hides the slider and auto
 * button and reports the new state to the expand callback. The button draws an indicator drawable
 * plus a content text, or a content drawable in place of the text, positioned for the current
 * rotation. configButton resizes the button and lines up the slider and auto button after it. The
 * indicator drawable and the expand callback must be set before the methods that read them, since
 * neither is null-checked there.
 */
package com.htc.camera2.manualcapture;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.widget.ColorMultiplyDrawable;
import com.htc.camera2.widget.ShadowTextDrawable;

import java.util.List;

public class ToggleSeekBarButton extends RelativeLayout {

    protected HTCCamera m_Context;
    protected RelativeLayout m_ButtonViewContainer;
    protected View m_ButtonView;
    protected View m_ButtonContentView;
    protected View m_ButtonIndicatorView;

    protected Drawable m_ButtonIndicatorDrawable;

    protected Drawable m_ButtonContentDrawable;
    protected int m_ButtonContentTextSize;
    protected int m_ButtonContentTextUnitSize;
    private int m_ButtonWidth;
    private int m_ButtonHeight;
    /**
     * Cached pixel height of the sample text; 0 means not measured yet, see
     * calculateTextDrawableHeight.
     */
    private int m_TextDrawableHeight = 0;
    private final int m_ButtonMarginLeft;

    /**
     * True while the slider and auto button are shown; toggleSeekBar flips it and
     * setSeekBarVisible sets it directly.
     */
    private boolean m_IsSeekBarExpanded;
    /**
     * Kept non-negative by rotate; the bound-layout switches handle only 0, 90, 180 and 270.
     */
    private int m_RotationDegree;
    protected SoundHorizontalSeekBar m_SeekBar;
    protected ColorMultiplyDrawable m_SeekBarProgressIndicatorDrawable;
    protected Drawable m_CircleSeekBarDrawable;
    protected ColorMultiplyDrawable m_CircleSeekBarThumbDrawable;

    protected AutoAdjustButton m_AutoAdjustButton;

    private ShadowTextDrawable m_ButtonContentTextDrawable;
    private ShadowTextDrawable m_ButtonContentUnitTextDrawable;

    private ShadowTextDrawable m_ButtonIndicatorTextDrawable;
    private final boolean IS_PORTRAIT_UI = true;

    /**
     * White stroke paint, set up in the constructor with the slider stroke width.
     */
    private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int m_StrokeWidth;

    /**
     * Half-transparent black fill with a blur mask filter of radius 2.
     */
    private final Paint m_ShadowPaint = new Paint();

    private final BlurMaskFilter m_BlurFilter = new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL);

    private static final int DEFAULT_TEXT_COLOR;
    private static final float DEFAULT_TEXT_SIZE;

    private static final Typeface DEFAULT_TYPEFACE;

    static {
        // Runs once when the class first loads, so the application context must already be
        // available then.
        Context context = CameraApplication.current();
        TypedArray ta = context.obtainStyledAttributes(R.style.fixed_camera_30, new int[] {
                android.R.attr.textSize, android.R.attr.textColor
        });
        // Indexes follow the attribute array: 0 is textSize and 1 is textColor; -1 is returned
        // when the style lacks the attribute.
        DEFAULT_TEXT_COLOR = ta.getColor(1, -1);
        DEFAULT_TEXT_SIZE = ta.getDimension(0, -1);
        ta.recycle();
        DEFAULT_TYPEFACE = ViewUtil.getTypefaceFromStyle(R.style.fixed_camera_30);
    }

    public ToggleSeekBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast throws ClassCastException unless the view is inflated with an HTCCamera
        // context.
        m_Context = (HTCCamera) context;

        // Parse Resources

        m_ButtonMarginLeft = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_margin_left);

        m_ButtonContentTextSize = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_content_text_size);
        m_ButtonContentTextUnitSize = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_content_text_unit_size);
        m_StrokeWidth = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_seek_bar_stroke_width);

        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setColor(Color.WHITE);
        m_Paint.setStrokeWidth(m_StrokeWidth);
        m_ShadowPaint.setColor(0x7f000000);
        m_ShadowPaint.setMaskFilter(m_BlurFilter);


        // Init Button Area
        // - Container
        m_ButtonViewContainer = new RelativeLayout(m_Context);
        // Provisional size; configButton later replaces both values and the matching layout
        // params.
        m_ButtonWidth = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_height);
        m_ButtonHeight = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_width);
        LayoutParams buttonParentParams = new LayoutParams(m_ButtonWidth, m_ButtonHeight);
        buttonParentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buttonParentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        m_ButtonViewContainer.setLayoutParams(buttonParentParams);

        // Init Button
        m_ButtonView = new View(m_Context);
        LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        m_ButtonView.setLayoutParams(buttonParams);

        // Only ACTION_DOWN toggles, so one tap toggles once. Returning true for every action keeps
        // the whole gesture on this view.
        m_ButtonView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    toggleSeekBar();
                }
                return true;
            }
        });

        // Init Button Indicator (On Button)
        m_ButtonIndicatorView = new View(m_Context) {
            @Override protected void onDraw(Canvas canvas) {
                drawOnIndicator(canvas);
            }
        };
        LayoutParams buttonIndicatorParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        m_ButtonIndicatorView.setLayoutParams(buttonIndicatorParams);

        // Init Button Content (On Button)
        m_ButtonContentView = new View(m_Context) {
            @Override protected void onDraw(Canvas canvas) {
                drawOnContent(canvas);
            }
        };
        LayoutParams buttonContentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        m_ButtonContentView.setLayoutParams(buttonContentParams);

        // Content text starts as "AUTO", styled from a reference TextView with the fixed_camera_30
        // appearance, with shadow and stroke turned on.
        m_ButtonContentTextDrawable = new ShadowTextDrawable("AUTO");

        // The TextView is never attached; it only resolves the style into size, colour, typeface
        // and shadow values.
        TextView refView = new TextView(getContext());
        refView.setTextAppearance(getContext(), R.style.fixed_camera_30);

        m_ButtonContentTextDrawable.setTextSize(refView.getTextSize());
        m_ButtonContentTextDrawable.setColor(refView.getCurrentTextColor());
        m_ButtonContentTextDrawable.setTypeface(refView.getTypeface());
        m_ButtonContentTextDrawable.setShadowStyle(refView.getShadowRadius(), refView.getShadowDx(),
                refView.getShadowDy(), refView.getShadowColor());
        m_ButtonContentTextDrawable.setShadow(true);
        m_ButtonContentTextDrawable.setStroke(true);

        // Init Slider
        m_SeekBar = new SoundHorizontalSeekBar(m_Context);

        m_CircleSeekBarThumbDrawable = new ColorMultiplyDrawable(m_Context, m_Context.getResources().getDrawable(R.drawable.camera_manual_slider_dots_portrait));

        int circleRadius = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_seek_bar_circle_radius);
        int circleMarginTop = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_seek_bar_background_circle_margin_top);
        int circleMarginRight = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_seek_bar_background_circle_margin_right);
        int seekBarMarginLeft = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_seek_bar_margin_bottom);
        int seekBarMarginM = m_Context.getResources().getDimensionPixelSize(R.dimen.margin_m);
        int seekBarMarginL = m_Context.getResources().getDimensionPixelSize(R.dimen.margin_l);
        // Width of the slider's parent: two medium margins plus the slider track size plus a large
        // margin, e.g. 8*2 + 100 + 16 = 132 px.
        int seekBarParentWidth =  seekBarMarginM * 2
                + m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_seek_height)
                + seekBarMarginL;
        int extendAreaLength = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_seek_bar_extend_area_length);
        int indicatorMarginRight = m_Context.getResources().getDimensionPixelSize(R.dimen.spacing) * 2;
        int indicatorTextSize = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_seek_bar_indicator_text_size);

        LayoutParams seekBarParams = new LayoutParams(seekBarParentWidth, m_ButtonHeight);
        seekBarParams.addRule(ALIGN_PARENT_LEFT);
        seekBarParams.setMargins(seekBarMarginLeft, 0, 0, 0);

        // Set Slider
        m_SeekBar.setLayoutParams(seekBarParams);
        m_CircleSeekBarDrawable = m_Context.getResources().getDrawable(R.drawable.camera_manual_slider_bar_portrait);
        m_CircleSeekBarDrawable.setColorFilter(m_Context.getResources().getColor(R.color.manual_capture_seek_bar_background_color), PorterDuff.Mode.MULTIPLY);
        m_SeekBarProgressIndicatorDrawable = new ColorMultiplyDrawable(m_Context, m_Context.getResources().getDrawable(R.drawable.camera_manual_slider_bar_portrait));

        int sliderWidth;
        int sliderHeight;

        sliderWidth = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_seek_width);
        sliderHeight = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_seek_height);
        // Start from left
        m_CircleSeekBarDrawable.setBounds(new Rect(0, 0, sliderHeight, sliderWidth));

        m_SeekBar.setBackground(m_CircleSeekBarDrawable);

        m_SeekBar.setProgressIndicator(m_SeekBarProgressIndicatorDrawable);
        m_SeekBar.setThumb(m_CircleSeekBarThumbDrawable);
        m_SeekBar.setExtendAreaLength(extendAreaLength);
        m_SeekBar.setIndicatorAreaMargin(indicatorMarginRight);
        m_SeekBar.setPadding(0, 0, 0, 0);

        // Hidden at start; a tap on the button or expand() shows it.
        m_SeekBar.setVisibility(View.GONE);


        // Init AutoAdjust Button
        m_AutoAdjustButton = new AutoAdjustButton(m_Context);

        RelativeLayout.LayoutParams autoBtnParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        autoBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        m_AutoAdjustButton.setLayoutParams(autoBtnParams);
        // Acts only on touch-down, and only while the slider is not lit, so further presses while
        // auto is on do nothing. The callback runs first. Then both slider and auto button are
        // lit, progress is set to -1 and the button is redrawn.
        m_AutoAdjustButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    if(!m_SeekBar.isLightOn()) {

                        if(m_AutoButtonPressedCallback != null){
                            m_AutoButtonPressedCallback.onPressedd();
                        }

                        m_SeekBar.setLightOn(true);
                        m_AutoAdjustButton.setLightOn(true);
                        // -1 is the same progress value setButtonContentText passes for any text
                        // containing "AUTO".
                        setProgress(-1);
                        refreshButton();
                    }
                }

                return true;
            }
        });
        m_AutoAdjustButton.setVisibility(View.GONE);

        // Construct Layouts
        m_ButtonViewContainer.addView(m_ButtonContentView);
        m_ButtonViewContainer.addView(m_ButtonIndicatorView);
        m_ButtonViewContainer.addView(m_ButtonView);


        // Order here makes the auto button topmost where it overlaps the slider.
        addView(m_ButtonViewContainer);
        addView(m_SeekBar);
        addView(m_AutoAdjustButton);
    }

    /**
     * A set indicator drawable takes priority over the indicator text drawable; with neither,
     * nothing is drawn.
     */
    private void drawOnIndicator(Canvas canvas) {
        if(m_ButtonIndicatorDrawable != null) {
            m_ButtonIndicatorDrawable.draw(canvas);
            return;
        } else if(m_ButtonIndicatorTextDrawable != null) {
            m_ButtonIndicatorTextDrawable.draw(canvas);
            return;
        }
    }

    /**
     * A content drawable replaces the text; otherwise the main text is drawn and then the unit
     * text, if one exists.
     */
    private void drawOnContent(Canvas canvas) {

        if (m_ButtonContentDrawable != null) {
            m_ButtonContentDrawable.draw(canvas);
            return;
        } else if (m_ButtonContentTextDrawable != null) {
            m_ButtonContentTextDrawable.draw(canvas);
            if (m_ButtonContentUnitTextDrawable != null) {
                m_ButtonContentUnitTextDrawable.draw(canvas);
            }
            return;
        }
    }

    public int getProgress() {
        return m_SeekBar.getProgress();
    }

    public Rect getThumbBounds() {
        return m_SeekBar.getThumbBounds();
    }

    /**
     * Forces all button layers and the auto button to redraw; called after every bounds or
     * visibility change.
     */
    private void refreshButton() {
        m_ButtonView.invalidate();
        m_ButtonIndicatorView.invalidate();
        m_ButtonContentView.invalidate();
        m_AutoAdjustButton.invalidate();
    }

    /**
     * Negative angles are raised by 360 until non-negative, e.g. -90 becomes 270; angles of 360 or
     * more are kept as given and match no layout case, so the bounds stay as they were. The
     * container and the touch view are not rotated, so the tap area stays in place.
     */
    public void rotate(int rotationInDegree) {
        while (rotationInDegree < 0) {
            rotationInDegree += 360;
        }

        m_RotationDegree = rotationInDegree;

        m_ButtonIndicatorView.setRotation(m_RotationDegree);
        m_ButtonContentView.setRotation(m_RotationDegree);
        m_SeekBar.setRotation(m_RotationDegree);
        m_AutoAdjustButton.setRotation(m_RotationDegree);

        // Bounds are recomputed after the angle is stored because both update methods switch on
        // m_RotationDegree.
        updateButtonIndicatorDrawableBound();
        updateButtonContentTextDrawableBound();
    }

    public void setOnSeekBarChangeListener(SoundHorizontalSeekBar.OnSeekBarChangeListener listener) {
         m_SeekBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * Null is allowed: the bound update then returns early and drawOnIndicator falls back to the
     * text drawable.
     */
    public void setButtonIndicatorDrawable(Drawable drawable) {
        m_ButtonIndicatorDrawable = drawable;
        updateButtonIndicatorDrawableBound();
    }

    /**
     * The text must be non-null. Any text containing "AUTO" lights the auto button and sends -1 to
     * the slider; any other text turns the light off. The unit text is left unchanged.
     */
    public void setButtonContentText(String text) {

        m_ButtonContentTextDrawable.setText(text);
        if(text.contains("AUTO")){
            if (m_AutoAdjustButton != null) {
                m_AutoAdjustButton.setLightOn(true);
                setProgress(-1);
            }
        } else {
            if (m_AutoAdjustButton != null) {
                m_AutoAdjustButton.setLightOn(false);
            }
        }
        updateButtonContentTextDrawableBound();
    }

    /**
     * Returns an empty string when there is no content text drawable.
     */
    public String getButtonContentText(){
        String strRet = "";
        if(m_ButtonContentTextDrawable != null){
            strRet = m_ButtonContentTextDrawable.getText();
        }
        return strRet;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        m_ButtonView.setEnabled(enabled);
        m_ButtonIndicatorView.setEnabled(enabled);
        m_ButtonContentView.setEnabled(enabled);
        m_SeekBar.setEnabled(enabled);
        m_AutoAdjustButton.setEnabled(enabled);

        if (enabled) {
            m_ButtonView.setAlpha(1f);
            m_ButtonIndicatorView.setAlpha(1f);
            m_ButtonContentView.setAlpha(1f);
            m_SeekBar.setAlpha(1f);
            m_AutoAdjustButton.setAlpha(1f);
        } else {
            m_ButtonView.setAlpha(0.3f);
            m_ButtonIndicatorView.setAlpha(0.3f);
            m_ButtonContentView.setAlpha(0.3f);
            m_SeekBar.setAlpha(0.3f);
            m_AutoAdjustButton.setAlpha(0.3f);
        }
    }

    public void setMax(int max) {
        m_SeekBar.setMax(max);
    }

    public void setProgress(int progress) {
        m_SeekBar.setProgress(progress);
    }

    public void setSeekBarIndicatorAlignMode(SoundHorizontalSeekBar.AlignMode mode) {
        m_SeekBar.setIndicatorAlignMode(mode);
    }

    public void setSeekBarLightOnEnabled(boolean enabled)
    {
        m_SeekBar.setLightOnEnabled(enabled);
    }

    public void setSeekBarMarker(List<String> markers) {
        m_SeekBar.setIndicatorValues(markers);
    }

    public void setSeekBarData(List<MModeData> data) {
        m_SeekBar.setSeekBarData(data);
    }

    public void setSeekBarMarkerDrawable(List<Drawable> markerDrawables) {
        m_SeekBar.setIndicatorDrawables(markerDrawables);
    }

    /**
     * Hiding uses GONE, so the slider and auto button take no layout space. The expand callback is
     * called on every toggle and must be set before the first tap.
     */
    private void toggleSeekBar(){
        if(m_IsSeekBarExpanded){
            m_SeekBar.setVisibility(View.GONE);
            m_IsSeekBarExpanded = false;
            m_AutoAdjustButton.setVisibility(View.GONE);
            refreshButton();
        } else {
            m_SeekBar.setVisibility(View.VISIBLE);
            m_IsSeekBarExpanded = true;
            m_AutoAdjustButton.setVisibility(View.VISIBLE);
            refreshButton();
        }
        m_SeekBarExpandedChangedCallback.onExpandChanged(m_IsSeekBarExpanded);
    }

    /**
     * Has an effect only when expanded, so repeated calls fire the callback once; expand mirrors
     * this.
     */
    public void collapse(){
        if(m_IsSeekBarExpanded){
            toggleSeekBar();
        }
    }

    public void expand(){
        if(!m_IsSeekBarExpanded){
            toggleSeekBar();
        }
    }

    /**
     * Centres the indicator horizontally in the button and places it vertically by rotation. At 0
     * and 180 it is centred. At 90 it sits above the text, e.g. width 120, height 160, indicator
     * 40, text 30, large margin 16 gives y = 120 - 40 - 30 - 16 + 20 = 54. At 270 it sits near the
     * top, y = 16 + 20 = 36.
     */
    private void updateButtonIndicatorDrawableBound(){
        if (m_ButtonIndicatorDrawable == null) {
            return;
        }

        ShadowTextDrawable refShadowText = getReferenceTextSize();

        int layoutWidth = m_ButtonWidth;
        int layoutHeight = m_ButtonHeight;
        int width = m_ButtonIndicatorDrawable.getIntrinsicWidth();
        int height = m_ButtonIndicatorDrawable.getIntrinsicHeight();
        int x;
        int y;
        int marginL = m_Context.getResources().getDimensionPixelSize(R.dimen.margin_l);

        switch (m_RotationDegree){
            case 0 :
                y = (layoutHeight - height) / 2;
                x = (layoutWidth - width) / 2;
                m_ButtonIndicatorDrawable.setBounds(new Rect(x, y, x + width, y + height));
                break;
            case 90:
                int textHeight = calculateTextDrawableHeight();
                y = layoutWidth - height - textHeight - marginL +
                        (layoutHeight - layoutWidth) / 2;
                x = (layoutWidth - width) / 2;
                m_ButtonIndicatorDrawable.setBounds(new Rect(x, y, x + width, y + height));
                break;

            case 180 :
                y = (layoutHeight - height) / 2;
                x = (layoutWidth - width) / 2;
                m_ButtonIndicatorDrawable.setBounds(new Rect(x, y, x + width, y + height));
                break;

            case 270:
                y = marginL + (layoutHeight - layoutWidth) / 2;
                x = (layoutWidth - width) / 2;

                m_ButtonIndicatorDrawable.setBounds(new Rect(x, y, x + width, y + height));
                break;
        }

        refreshButton();
    }

    /**
     * Reads the indicator drawable's intrinsic size, so setButtonIndicatorDrawable must have run
     * first. Text width comes from the "1/8000" sample, not from the actual text, so the box does
     * not move when the value changes.
     */
    private void updateButtonContentTextDrawableBound(){

        if(m_ButtonContentTextDrawable == null){
            return;
        }

        ShadowTextDrawable refShadowText = getReferenceTextSize();

        int width = m_ButtonIndicatorDrawable.getIntrinsicWidth();
        int height = m_ButtonIndicatorDrawable.getIntrinsicHeight();
        int textWidth = refShadowText.getIntrinsicWidth();
        int textHeight = calculateTextDrawableHeight();
        int layoutWidth = m_ButtonWidth;
        int layoutHeight = m_ButtonHeight;
        int x;
        int y;

        int marginL = m_Context.getResources().getDimensionPixelSize(R.dimen.margin_l);

        switch (m_RotationDegree){
            case 0 :
                y = (layoutHeight - textHeight) / 2 + marginL;
                x = (layoutWidth - textWidth) / 2;
                m_ButtonContentTextDrawable.setBounds(new Rect(x, y, x + textWidth, y + textHeight));
                break;
            case 90:


                // With the numbers above the text top is 120 - 30 - 16 + 20 = 94, exactly the
                // indicator's bottom (54 + 40), so the text sits right under it.
                y = layoutWidth - textHeight - marginL +
                        (layoutHeight - layoutWidth) / 2;
                x = (layoutWidth - textWidth) / 2;
                m_ButtonContentTextDrawable.setBounds(new Rect(x, y, x + textWidth, y + textHeight));
                break;

            case 180 :
                y = (layoutHeight - textHeight) / 2 + marginL;
                x = (layoutWidth - textWidth) / 2;
                m_ButtonContentTextDrawable.setBounds(new Rect(x, y, x + textWidth, y + textHeight));
                break;

            case 270:


                // At 270 the order is reversed: the text starts at 40 + 16 + 20 = 76, where the
                // indicator placed at 36 ends.
                y = height + marginL + (layoutHeight - layoutWidth) / 2;
                x = (layoutWidth - textWidth) / 2;
                m_ButtonContentTextDrawable.setBounds(new Rect(x, y, x + textWidth, y + textHeight));
                break;
        }

        refreshButton();
    }

    /**
     * Resizes the button and container, then places the slider just right of the button and the
     * auto button just right of the slider. Needs the indicator drawable set. Drawable bounds are
     * not recomputed here; they pick up the new size the next time rotate or a setter runs.
     */
    public void configButton(int width, int height ){
        int marginL = m_Context.getResources().getDimensionPixelSize(R.dimen.margin_l);
        int marginM = m_Context.getResources().getDimensionPixelSize(R.dimen.margin_m);
        m_ButtonWidth = width;
        m_ButtonHeight = height;
        LayoutParams layoutParams = (LayoutParams) m_ButtonView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        m_ButtonView.requestLayout();

        LayoutParams parentLayoutParams = (LayoutParams) m_ButtonViewContainer.getLayoutParams();
        parentLayoutParams.width = width;
        parentLayoutParams.height = height;
        m_ButtonViewContainer.requestLayout();

        // Amount the stacked text, indicator and three large margins exceed the button width, e.g.
        // 30 + 40 + 48 - 100 = 18. It widens the slider and offsets its background by the same
        // amount.
        int marginSeekLeft = calculateTextDrawableHeight() +
                m_ButtonIndicatorDrawable.getIntrinsicHeight() + marginL * 3 - m_ButtonWidth;

        LayoutParams seekBarLayoutParams = (LayoutParams) m_SeekBar.getLayoutParams();
        seekBarLayoutParams.width = marginM * 2
                + m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_seek_height) + marginSeekLeft;
        seekBarLayoutParams.height = height;

        MarginLayoutParams seekBarParams = (MarginLayoutParams)m_SeekBar.getLayoutParams();
        seekBarParams.leftMargin = m_ButtonWidth;

        m_SeekBar.setBackgroundLeftMargin(marginSeekLeft);

        m_SeekBar.requestLayout();

        // Set AutoAdjustBtn position
        MarginLayoutParams autoAdjustMarginParams = (MarginLayoutParams)m_AutoAdjustButton.getLayoutParams();
        // Equals button width plus slider width: with the numbers above and a medium margin of 8
        // and track 100, 30 + 40 + 48 + 100 + 16 = 234 = 100 + 134, so the auto button starts
        // where the slider ends.
        autoAdjustMarginParams.leftMargin = calculateTextDrawableHeight() +
                m_ButtonIndicatorDrawable.getIntrinsicHeight() + marginL * 3 +
                m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_seek_height) + marginM * 2;
        m_AutoAdjustButton.requestLayout();
    }

    /**
     * Builds a fresh drawable on each call holding the widest expected value "1/8000" in the
     * fixed_camera_30 style, without shadow or stroke, so its intrinsic width serves as a constant
     * text box width.
     */
    private ShadowTextDrawable getReferenceTextSize(){

        ShadowTextDrawable RefContentTextDrawable = new ShadowTextDrawable("1/8000");

        TextView refView = new TextView(getContext());
        refView.setTextAppearance(getContext(), R.style.fixed_camera_30);

        RefContentTextDrawable.setTextSize(refView.getTextSize());
        RefContentTextDrawable.setColor(refView.getCurrentTextColor());
        RefContentTextDrawable.setTypeface(refView.getTypeface());
        RefContentTextDrawable.setShadow(false);
        RefContentTextDrawable.setStroke(false);

        return RefContentTextDrawable;
    }

    /**
     * Measures the "1/8000" sample once with a StaticLayout and caches the height. The 1000 px
     * bound keeps it on one line, so the height is one line of the style's font. A measured height
     * of 0 would be measured again on every call.
     */
    private int calculateTextDrawableHeight(){
        if(this.m_TextDrawableHeight != 0){
            return this.m_TextDrawableHeight;
        } else {
            TextPaint paint = new TextPaint();

            TextView refView = new TextView(m_Context);
            refView.setTextAppearance(m_Context, R.style.fixed_camera_30);

            paint.setColor(refView.getCurrentTextColor());
            paint.setTextSize(refView.getTextSize());
            paint.setTypeface(refView.getTypeface());

            int boundedWidth = 1000;

            StaticLayout layout = new StaticLayout("1/8000", paint, boundedWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            this.m_TextDrawableHeight = layout.getHeight();
            return this.m_TextDrawableHeight;
        }
    }

    public interface SeekBarExpandedChangedCallback{
        void onExpandChanged(boolean isExpanded);
    }
    public interface AutoButtonPressedCallback{
        void onPressedd();
    }

    /**
     * Starts null; toggleSeekBar and setSeekBarVisible call it without a check, so it must be set
     * before either runs.
     */
    private SeekBarExpandedChangedCallback m_SeekBarExpandedChangedCallback = null;
    /**
     * May stay null; the auto button checks it before calling.
     */
    private AutoButtonPressedCallback m_AutoButtonPressedCallback;

    /**
     * Does nothing while disabled. Hiding here uses INVISIBLE, which keeps layout space, unlike
     * toggleSeekBar's GONE. The callback fires even when the state does not change.
     */
    public void setSeekBarVisible(boolean bVisible){
        if(isEnabled()) {

            m_IsSeekBarExpanded = bVisible;
            m_SeekBarExpandedChangedCallback.onExpandChanged(m_IsSeekBarExpanded);
            if (m_SeekBar != null) {
                m_SeekBar.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
            }

            if (m_AutoAdjustButton != null) {
                m_AutoAdjustButton.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
            }
            refreshButton();
        }
    }

    public void setSeekBarExpandedChangedCallback(SeekBarExpandedChangedCallback cb){
        this.m_SeekBarExpandedChangedCallback = cb;
    }

    public void setAutoButtonPressedCallback(AutoButtonPressedCallback cb){
        this.m_AutoButtonPressedCallback = cb;
    }
}
