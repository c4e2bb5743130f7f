/*
 * Shows the current choice from a list as an icon and a caption inside a fixed-size button, and
 * opens or closes a list panel when the button is touched. The constructor reads the activity's
 * requested orientation once, and setupUI builds a container with three stacked full-size views
 * (caption, icon, touch area), an add button and the list panel. A pick from the panel or a call
 * to setSelectedItem swaps the icon and caption, then recomputes their bounds from
 * m_RotationDegree, m_ButtonWidth and m_ButtonHeight. rotate and configButton change those shared
 * values and recompute the bounds the same way. Each right angle has its own hand-worked
 * placement, and configButton reads the icon's height, so an icon should be set before sizing.
 */
package com.htc.camera2.manualcapture;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.widget.ShadowTextDrawable;

import java.util.List;

/**
 * Extends RelativeLayout so its children are placed by layout rules. Subclasses react to panel
 * picks by overriding processItemSelected.
 */
public class ToggleSelectListButton extends RelativeLayout
{
    //////////////////////////////////////////////////////////////////////////////
    // =============================== Classes ===============================
    //////////////////////////////////////////////////////////////////////////////
	public interface SelectPanelExpandChangedCallback
	{
		/**
		 * Called by setSelectPanelVisible on every call with the state just applied, even when
		 * that state has not changed.
		 */
		public void onExpandChanged(boolean isExpanded);
	}
	
	/**
	 * A non-static inner class, so each instance is created through an enclosing button. nResID is
	 * loaded as the icon and strName becomes both the caption and the indicator text.
	 */
	public class SelectItem
	{
		/**
		 * Stores the three values as given, with no checks. A missing resource ID only fails
		 * later, when setSelectedItem loads the drawable.
		 */
		public SelectItem(int nID, String strName, int nResId)
		{
			nItemID = nID;
			this.strName = strName;
			nResID = nResId;
		}
		
		public int    nItemID;
		public String strName;
		public int    nResID;
	}
	
	//////////////////////////////////////////////////////////////////////////////
    // ================================ Constants =================================
    //////////////////////////////////////////////////////////////////////////////
	private static final int DEFAULT_TEXT_COLOR;
	/**
	 * Read from the style resource once, when the class is loaded, through the static block below.
	 */
	private static final float DEFAULT_TEXT_SIZE;
	private static final Typeface DEFAULT_TYPEFACE;
	
	// load default text style == fixed_camera_30
	static
	{
		// Uses the application context because no view context exists at class load.
		Context context = CameraApplication.current();
		TypedArray styleArray = context.obtainStyledAttributes(R.style.fixed_camera_30,
				new int[]{android.R.attr.textSize, android.R.attr.textColor});
		// The index is the position in the attribute array passed above: index 1 is textColor and
		// index 0 is textSize. A missing attribute gives -1.
		DEFAULT_TEXT_COLOR = styleArray.getColor(1, -1);
		DEFAULT_TEXT_SIZE = styleArray.getDimension(0, -1.0f);
		// Returns the TypedArray to the framework pool. It must not be read after this call.
		styleArray.recycle();
		DEFAULT_TYPEFACE = ViewUtil.getTypefaceFromStyle(R.style.fixed_camera_30);
	}
	
	//////////////////////////////////////////////////////////////////////////////
    // ============================ Private Variables =============================
    //////////////////////////////////////////////////////////////////////////////
	
	protected HTCCamera				            m_Context;

	//Handle landscape mode = true or portrait mode = false as s UI_LOCK
	private boolean                             IS_UI_LOCK_ON_LANDSCAPE = false;
	
	/*The following referenced objects are created in setupUI().
	 *		RelativeLayout					m_ButtonViewContainer;
	 *				View				    m_ButtonContentView;
	 *				View				    m_ButtonIndicatorView;
	 *				View					m_ButtonView;*/
    protected RelativeLayout			        m_ButtonViewContainer;
    
    /**
     * Full-size view whose onDraw delegates to drawOnContent. It is rotated by rotate.
     */
    protected View				                m_ButtonContentView;
    /**
     * An image for the content view. When it is non-null it is drawn instead of the caption text.
     */
    protected Drawable                          m_ButtonContentDrawable;
    protected int                               m_ButtonContentTextSize;
    protected int                               m_ButtonContentTextUnitSize;
    /**
     * Caption text, "AUTO" until setButtonContentText runs. Its bounds come from
     * updateButtonContentTextDrawableBound.
     */
    private ShadowTextDrawable                  m_ButtonContentTextDrawable; 
    private ShadowTextDrawable                  m_ButtonContentUnitTextDrawable; 
    
    /**
     * Full-size view whose onDraw delegates to drawOnIndicator and draws the icon.
     */
    protected View				                m_ButtonIndicatorView;
    /**
     * Icon from the selected item's resource. Both bound methods read its intrinsic size.
     */
    protected Drawable                          m_ButtonIndicatorDrawable;
    private ShadowTextDrawable                  m_ButtonIndicatorTextDrawable;
    
    /**
     * Transparent top layer that takes touches. rotate never rotates it, so the touch area keeps
     * its shape.
     */
    protected View                              m_ButtonView;
    
    //current rotation of the button contents in degrees (0, 90, 180, 270)
    private int                                 m_RotationDegree = 0;
    private int									m_ButtonMarginLeft;
    /**
     * Landscape lock takes height and width from the dimens directly, and portrait lock swaps
     * them. configButton later replaces both values.
     */
    private int                                 m_ButtonHeight;
    private int                                 m_ButtonWidth;
    
    //cached height of the reference text layout
    private int                                 m_TextDrawableHeight = 0;

    //ItemIndiatorTextView parameters.
    protected View                              m_ItemIndiatorTextViewContainer;
    /**
     * The view that shows the selected item's name next to the panel. Every use in this class
     * checks it for null first.
     */
    protected TextView                          m_ItemIndiatorTextView;
    /**
     * In configButton this value is the container's left margin under landscape lock and its top
     * margin under portrait lock.
     */
    protected int      							m_ItemIndiatorTextViewMarginLeft;
 	
    /**
     * Hidden at creation. showAddButton and hideAddButton toggle it, and configButton sizes it
     * against the icon and caption.
     */
    private AddButton				            m_AddButton;
    protected SelectListPanel 	                m_SelectListPanel;
    /**
     * True while the panel is shown. The touch handler flips this value to decide the next state.
     */
    private boolean                             m_IsSelectPanelExpanded = false;
    private SelectPanelExpandChangedCallback    m_SelectPanelExpandChangedCB;
    

    
	//////////////////////////////////////////////////////////////////////////////
    // ============================ Private Methods ===============================
    //////////////////////////////////////////////////////////////////////////////


   public ToggleSelectListButton(Context context, AttributeSet attrs)
    {
        // Must run first so the view is a valid RelativeLayout before any children are added.
        super(context, attrs);        
        
        // All setup is inside a try block, so a context of the wrong type or a failed setup is
        // only logged. The view is then left with null children, which later methods check for.
        // The orientation is read once, here, and is never updated afterwards.
        try
        {
            // get context
            m_Context = (HTCCamera)context;
            
            //Portrait mode = false
            IS_UI_LOCK_ON_LANDSCAPE = (m_Context.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE )?true:false;
            
            //initialize 
            m_SelectPanelExpandChangedCB = null;
           
            // setup UI
            setupUI();
        }
        catch (Exception e)
        {
            // Construction does not throw, so callers cannot tell a failed setup from a good one.
            LOG.E("ToggleSelectListButton", "ToggleSelectListButton constructor exception: ", e);
        }
    }
    
    
    
    /**
     * Builds every child and adds it to the layout. It runs once, from the constructor, after
     * IS_UI_LOCK_ON_LANDSCAPE is known because every placement below depends on it.
     */
    private void setupUI()
    {
    	try
        {
    		// Read but unused elsewhere in this class.
    		m_ButtonMarginLeft = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_margin_left);
    		                                                                                           
    		m_ButtonContentTextSize = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_content_text_size);
    		
    		m_ButtonContentTextUnitSize = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_content_text_unit_size);
        	
			// Holds the caption, icon and touch views on top of each other at the button's fixed
			// size.
			m_ButtonViewContainer = new RelativeLayout(m_Context);
        	
        	//allocation m_ButtonView's height and width by landscape mode or portrait mode
			if(IS_UI_LOCK_ON_LANDSCAPE)
			{
				// Landscape lock: the button is anchored to the bottom-left corner with the dimens
				// used as given.
				m_ButtonHeight = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_height);
	        	m_ButtonWidth = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_width);
    	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( m_ButtonWidth, m_ButtonHeight);
      	        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	        m_ButtonViewContainer.setLayoutParams(layoutParams);
			}
			else
			{
				// Portrait lock swaps the two dimens so the button fits a sideways screen, and
				// anchors it to the top-left corner instead.
				m_ButtonWidth = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_height);
	        	m_ButtonHeight = m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_button_width);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( m_ButtonWidth, m_ButtonHeight);
	      	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    	    m_ButtonViewContainer.setLayoutParams(layoutParams);
			}
        	
        	//setup m_ButtonView
        	m_ButtonView = new View(m_Context);
        	// Fills the container. It is added last, so it sits above the drawn views and gets the
        	// touches.
        	RelativeLayout.LayoutParams buttonViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        	m_ButtonView.setLayoutParams(buttonViewLayoutParams);
        	// Toggles the panel on finger-down only. For example, a collapsed panel (false)
        	// becomes true and is shown.
        	m_ButtonView.setOnTouchListener(new OnTouchListener()
        	{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
						LOG.V("ToggleSelectListButton", "ButtonView ACTION_DOWN");
						if (m_SelectListPanel!=null) 
						{	               	
		                	boolean isSelectPanelExpanded = !m_IsSelectPanelExpanded;
		                	setSelectPanelVisible(isSelectPanelExpanded);
		                }
		                else
		                {
		                	LOG.W("ToggleSelectListButton","ButtonView ACTION_DOWN. m_SelectListPanel is null");
		                }
                    }				
					// Returning true for every event consumes the whole gesture, so views
					// underneath never receive it.
					return true;
				}
			});
        	
        	
        	//setup m_ButtonIndicatorView
        	m_ButtonIndicatorView = new View(m_Context)
        	{
        		// Delegates to drawOnIndicator so the icon is drawn with whatever bounds were last
        		// set.
        		@Override
        		public void onDraw(Canvas canvas)
                {
        			drawOnIndicator(canvas); 
                }
        	};
        	// Full size, so its rotation pivot is the button's centre. The bound formulas rely on
        	// that pivot.
        	RelativeLayout.LayoutParams buttonIndicatorDrawableLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        	m_ButtonIndicatorView.setLayoutParams(buttonIndicatorDrawableLayoutParams);        
        	
        	
        	
        	//setup m_ButtonContentView
        	m_ButtonContentView = new View(m_Context)
        	{
        		// Delegates to drawOnContent so the caption follows its most recently computed
        		// bounds.
        		@Override
        		public void onDraw(Canvas canvas)
                {
        			drawOnContent(canvas); 
                }
        	};
        	RelativeLayout.LayoutParams buttonContentDrawableLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);    	
        	m_ButtonContentView.setLayoutParams(buttonContentDrawableLayoutParams);
        	
        	//setup default ButtonContent Resource
        	m_ButtonContentTextDrawable = new ShadowTextDrawable("AUTO");
        	// A throwaway TextView used only to resolve the style into size, colour, typeface and
        	// shadow values.
        	TextView tv = new TextView(this.getContext());
			tv.setTextAppearance(this.getContext(), R.style.fixed_camera_30);
			m_ButtonContentTextDrawable.setTextSize(tv.getTextSize());
			m_ButtonContentTextDrawable.setColor(tv.getCurrentTextColor());
			m_ButtonContentTextDrawable.setTypeface(tv.getTypeface());
			m_ButtonContentTextDrawable.setShadowStyle(tv.getShadowRadius(), tv.getShadowDx(), tv.getShadowDy(), tv.getShadowColor());
			// Shadow and stroke are turned on for the visible caption, but off on the reference
			// copy used for measuring.
			m_ButtonContentTextDrawable.setShadow(true);
			m_ButtonContentTextDrawable.setStroke(true);
		
        	//setup ButtonViewContainer all resource 
        	m_ButtonViewContainer.addView(m_ButtonContentView);
        	m_ButtonViewContainer.addView(m_ButtonIndicatorView);
        	m_ButtonViewContainer.addView(m_ButtonView);
        	
        	
           // setup m_AddButton
        	m_AddButton = new AddButton(m_Context);
        	// MATCH_PARENT is temporary. configButton replaces the size once the button dimensions
        	// are known.
        	RelativeLayout.LayoutParams addButtonlayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        	if(IS_UI_LOCK_ON_LANDSCAPE)
        	{
        		// Landscape lock anchors the add button at the bottom, and configButton's bottom
        		// margin then lifts it above the button. Portrait lock anchors it left, and the
        		// left margin then pushes it beside the button.
        		addButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	}
        	else
        	{       		
        		addButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);        		
        	}
        	
        	m_AddButton.setLayoutParams(addButtonlayoutParams);
        	// INVISIBLE keeps its layout space. Only showAddButton makes it visible.
        	m_AddButton.setVisibility(View.INVISIBLE);
        	
            // setup m_SelectListPanel
        	m_SelectListPanel = new SelectListPanel(m_Context);                    

            // The cast relies on the panel already carrying RelativeLayout parameters from its own
            // construction.
            RelativeLayout.LayoutParams paramsSelectListView = (RelativeLayout.LayoutParams)m_SelectListPanel.getLayoutParams();
            if(IS_UI_LOCK_ON_LANDSCAPE)
            {
            	paramsSelectListView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            	paramsSelectListView.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            else
            {
            	// Under portrait lock the panel sits at the right edge, centred vertically. Under
            	// landscape lock it sits at the top, centred horizontally.
            	paramsSelectListView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            	paramsSelectListView.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            
            // Starts collapsed, which matches m_IsSelectPanelExpanded being false.
            m_SelectListPanel.setVisibility(INVISIBLE);
            // A pick from the panel updates the button first and then calls the subclass hook, so
            // the hook sees the new icon and caption. The panel is not collapsed here.
            m_SelectListPanel.setItemSelectedCallback(new SelectListPanel.ItemSelectedCallback()
            {
                @Override
                public void onItemSelected(SelectItem Item)
                {
                	LOG.V("ToggleSelectListButton", "m_SelectListPanel.onItemSelecte");
                	setSelectedItem(Item);
                	processItemSelected(Item);
                }
            });
            
            // The panel is added last, so it draws above the button and the add button where they
            // overlap.
            addView(m_ButtonViewContainer);
            addView(m_AddButton);            
            addView(m_SelectListPanel);
        }
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "setupUI() exception: ", e);
        }    	
    }
    
    /**
     * Empty hook for subclasses. It is called only for picks made in the panel, not for direct
     * setSelectedItem calls.
     */
    protected void processItemSelected(SelectItem Item)
    {
    	;
    }
    
    /**
     * An image drawable takes precedence. The text drawable is drawn only when there is no image.
     */
    private void drawOnIndicator(Canvas canvas)
	{
		try
		{
			if(m_ButtonIndicatorDrawable != null)
			{
				// Draws at the bounds set by updateButtonIndicatorDrawableBound. If none have been
				// set yet, the drawable is drawn with its default bounds.
				m_ButtonIndicatorDrawable.draw(canvas);
			}
			else if(m_ButtonIndicatorTextDrawable != null)
			{				
				m_ButtonIndicatorTextDrawable.draw(canvas);				
			}
		}
		catch(Exception e)
		{
			LOG.E("ToggleSelectListButton", "drawOnIndicator() exception: ", e);
		}
	}
	
	/**
	 * Same precedence as the indicator: an image drawable hides the caption text completely.
	 */
	private void drawOnContent(Canvas canvas)
	{
		try
		{
			if(m_ButtonContentDrawable != null)
			{
				m_ButtonContentDrawable.draw(canvas);
			}
			else if(m_ButtonContentTextDrawable != null)
			{				
				// The unit text is drawn after the caption, so it paints over it wherever the two
				// overlap.
				m_ButtonContentTextDrawable.draw(canvas);	
				if(m_ButtonContentUnitTextDrawable != null)
					m_ButtonContentUnitTextDrawable.draw(canvas);
			}
		}
		catch(Exception e)
		{
			LOG.E("ToggleSelectListButton", "drawOnContent() exception: ", e);
		}
	}    

    
    
    
   /**
    * Invalidates each child that exists so onDraw runs again with the new bounds. Both bound
    * methods call this after placing their drawables.
    */
   private void refreshButton()
    {
    	try
        {
    		if( m_ButtonView != null )
    		{
    			// The touch view draws nothing itself, but it is invalidated together with the
    			// other pieces.
    			m_ButtonView.invalidate();
    		}
    		if( m_ButtonIndicatorView != null )
    		{
    			m_ButtonIndicatorView.invalidate();
    		}
    		if( m_ButtonContentView != null )
    		{
    			m_ButtonContentView.invalidate();
    		}
    		if( m_AddButton != null )
    		{
    			m_AddButton.invalidate();
    		}
    		if( m_SelectListPanel != null )
    		{
    			m_SelectListPanel.invalidate();
    		}
        }
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "refreshButton() exception: ", e);
        }
    }
	    
    /**
     * Rotates the icon, caption, add button, panel and indicator text to one angle, then
     * recomputes the drawable bounds for that angle. Only 0, 90, 180 and 270 have placements. Any
     * other angle rotates the views but leaves the old bounds.
     */
    public void rotate(int nDeg)
    {               
        try
        {
        	LOG.V("ToggleSelectListButton","rotate() degree:" ,nDeg);
        	         	
           	//bring negative degrees into the positive range
           	while(nDeg < 0)
            {
            // Adds whole turns until the value is non-negative. For example, -90 becomes 270.
            nDeg += 360;
            }            
            // Keeps the stored angle in 0..359. For example, 450 gives 90 and 360 gives 0.
            m_RotationDegree = nDeg % 360;
        	               
            LOG.V("ToggleSelectListButton","rotate() m_RotationDegree:" , m_RotationDegree);
            
            if(m_ButtonIndicatorView != null)
            {
            	 // setRotation turns the view around its centre, by default the middle of the
            	 // full-size view. The bound switches below account for this.
            	 m_ButtonIndicatorView.setRotation(m_RotationDegree );
          
            }
            if (m_ButtonContentView != null)
            {
            	m_ButtonContentView.setRotation(m_RotationDegree );
          
            }
			if (m_AddButton != null)
            {
    			m_AddButton.setRotation(m_RotationDegree );
            }
			if(m_SelectListPanel != null)
			{
				m_SelectListPanel.setRotation(m_RotationDegree );
			}
			// That method reads m_RotationDegree, which was stored above, so the stored angle must
			// be set before this call.
			resetIndicatorTextShift(nDeg);
			if(m_ItemIndiatorTextView != null)
			{		
				m_ItemIndiatorTextView.setRotation(m_RotationDegree );
			}
			// Both bound methods switch on m_RotationDegree, so they have to run after it is
			// updated.
			updateButtonIndicatorDrawableBound();
			updateButtonContentTextDrawableBound();
        }
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "rotate() exception: ", e);
        }
    }
    
    /**
     * Shifts the indicator text's container so the text stays centred after rotation. The argument
     * is not read: the branch is chosen from m_RotationDegree.
     */
    public void resetIndicatorTextShift(int nDeg)
    {
    	
    	try
    	{
    		if(m_ItemIndiatorTextView == null)
    		{
    			LOG.W("ToggleSelectListButton", "resetIndicatorTextShift() m_ItemIndiatorTextView is null");
		    }
    		else if(m_ItemIndiatorTextViewContainer == null)
    		{
    			LOG.W("ToggleSelectListButton", "resetIndicatorTextShift() m_ItemIndiatorTextViewContainer is null");
		    }
    		else
    		{			
    			// Measures with both specs at zero, which means UNSPECIFIED, so the measured size
    			// is the text's natural size.
    			m_ItemIndiatorTextView.measure(0,0);
    			RelativeLayout.LayoutParams layoutParamsTextViewContainer;
    			
    			//landscape lock
        		if(IS_UI_LOCK_ON_LANDSCAPE)
        		{
    				//panel rotate= 0 or 180 degrees
    				if(m_RotationDegree % 180 == 0 )
    				{
    					// Under landscape lock, at 0 and 180 degrees the text's own axes match the
    					// container, so no shift is needed.
    					m_ItemIndiatorTextViewContainer.setTranslationX( 0 );									
    				}
    				//panel rotate= 90 or 270 degrees
    				else
    				{
    					// At 90 and 270 degrees the text's width and height trade places, and half
    					// the difference re-centres it. For example, with height 40 and width 200
    					// the shift is (40-200)/2 = -80 px.
    					m_ItemIndiatorTextViewContainer.setTranslationX( (m_ItemIndiatorTextView.getMeasuredHeight()-m_ItemIndiatorTextView.getMeasuredWidth())/2 );
    				}
        		}
    			//portrait lock
                else
    			{
    				// Under portrait lock the container's height is set to the text width, so text
    				// turned sideways fits along its length.
    				layoutParamsTextViewContainer = (RelativeLayout.LayoutParams)m_ItemIndiatorTextViewContainer.getLayoutParams();
    				layoutParamsTextViewContainer.height = m_ItemIndiatorTextView.getMeasuredWidth();
    				
    				//panel rotate= 0 or 180 degrees
    				if( m_RotationDegree % 180 == 0 )
    				{
    					// Under portrait lock the shift is needed at 0 and 180 degrees instead,
    					// because the layout itself is sideways.
    					m_ItemIndiatorTextViewContainer.setTranslationY( (m_ItemIndiatorTextView.getMeasuredHeight()-m_ItemIndiatorTextView.getMeasuredWidth())/2 );   
    				}
    				//panel rotate= 90 or 270 degrees
    				else
    				{
    					m_ItemIndiatorTextViewContainer.setTranslationY( 0 );
    				}
                }

    		}
    	}
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "resetIndicatorTextShift() exception: ", e);
        }
    }

    /**
     * Stores the icon and places it for the current angle and size.
     */
    public void setButtonIndicatorDrawable(Drawable drawable)
    {
    	LOG.V("ToggleSelectListButton", "setButtonIndicatorDrawable()");
    	try
    	{
    		this.m_ButtonIndicatorDrawable = drawable;
    		updateButtonIndicatorDrawableBound();
    	}
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "setButtonIndicatorDrawable() exception: ", e);
        }
    }
    
    /**
     * Replaces the caption and recomputes its bounds, which also redraws it.
     */
    public void setButtonContentText(String strText)
    {
    	try
    	{
    		if( m_ButtonContentTextDrawable == null )
    		{
    			LOG.W("ToggleSelectListButton","setButtonContentText() m_ButtonContentTextDrawable is null: ");
    		}
    		m_ButtonContentTextDrawable.setText(strText);   		
    		// The caption bounds use the fixed reference width, not this text, so the caption box
    		// is the same size for every caption.
    		updateButtonContentTextDrawableBound();
    		
    	}
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "setButtonContentText() exception: ", e);
        } 
    }
    
    /**
     * Returns "" when there is no caption drawable or when reading it throws.
     */
    public String getButtonContentText()
    {
    	String strRet = "";
    	try
    	{
    		if( m_ButtonContentTextDrawable != null )
    		{
    			strRet = m_ButtonContentTextDrawable.getText();
    		}       		
    	}
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "getButtonContentText() exception: ", e);
        }
    	return strRet;
    }    
    
    /**
     * Calls super first so the container's own enabled state changes even when the children are
     * missing.
     */
    @Override
    public void setEnabled(boolean bEnable)
    {
        LOG.V("ToggleSelectListButton","setEnabled() enabled:" ,bEnable);
        super.setEnabled(bEnable);
        try
        {
        	if(m_ButtonView == null || m_ButtonIndicatorView == null || m_ButtonContentView == null)
            {
                LOG.W("ToggleSelectListButton", "setEnabled() object is null");
                return;
            }
        	m_ButtonView.setEnabled(bEnable);
        	m_ButtonIndicatorView.setEnabled(bEnable);
        	m_ButtonContentView.setEnabled(bEnable);
        	
        	// Disabled pieces are dimmed to 30% opacity. The add button and the panel keep their
        	// opacity and enabled state.
        	if (bEnable)
            {
        		m_ButtonView.setAlpha(1.0f);
        		m_ButtonIndicatorView.setAlpha(1.0f);
        		m_ButtonContentView.setAlpha(1.0f);
            }
            else
            {
            	m_ButtonView.setAlpha(0.3f);
            	m_ButtonIndicatorView.setAlpha(0.3f);
            	m_ButtonContentView.setAlpha(0.3f);
            }
        }
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "setEnabled() exception: ", e);
        }
    }
    /**
     * Places the icon for the current orientation lock and angle. The coordinates are in the
     * unrotated frame of the full-size indicator view, which setRotation then turns around its
     * centre. The (W-H)/2 terms convert between the button's frame and the turned frame.
     */
    private void updateButtonIndicatorDrawableBound()
	{
		try
	    {
			if(m_ButtonIndicatorDrawable == null)
			{
				LOG.V("ToggleSelectListButton","updateButtonIndicatorDrawableBound() m_ButtonIndicatorDrawable is null");
				return;
			}			
    		//setup ButtonIndicatorDrawable bound
    		ShadowTextDrawable referenceDrawable = getReferenceTextSize();
    		
    		int nLayoutWidth = m_ButtonWidth;
    		int nLayoutHeight = m_ButtonHeight;
    		
    		int nIndicatorDrawableBoundWidth = m_ButtonIndicatorDrawable.getIntrinsicWidth();
    		int nIndicatorDrawableBoundHeight = m_ButtonIndicatorDrawable.getIntrinsicHeight();
    		// The standard large margin, used as the gap between the icon and the caption and from
    		// the edges.
    		int nIndicatorDrawableBoundMarginWidth = m_Context.getResources().getDimensionPixelSize(R.dimen.margin_l);
    		
    		int nIconBoundStartX;
    		int nIconBoundStartY;    	
    		
    		if(IS_UI_LOCK_ON_LANDSCAPE)
			{
    	        switch(m_RotationDegree)
    	        {
    	        case 0:
    	        	// Landscape lock at 0 degrees: centred horizontally, with room below for the
    	        	// caption and a margin. With W=200, H=150, a 48x48 icon, text height 40 and
    	        	// margin 10: X=76 and Y=150-48-40-10=52.
    	        	nIconBoundStartX = (nLayoutWidth - nIndicatorDrawableBoundWidth)/2;
    	        	nIconBoundStartY = nLayoutHeight -  nIndicatorDrawableBoundHeight - calculateTextDrawableHeight()- nIndicatorDrawableBoundMarginWidth;
    			    			
    	        	m_ButtonIndicatorDrawable.setBounds(new Rect(nIconBoundStartX, nIconBoundStartY,  
    	        	                                        nIconBoundStartX + nIndicatorDrawableBoundWidth,  nIconBoundStartY + nIndicatorDrawableBoundHeight));
    	        	break;
    	        case 90:
    	        	// At 90 degrees: centred vertically, and X is measured from the far side of
    	        	// the turned frame, aligned with the reference caption's centre. It sits two
    	        	// margins in from the edge.
    	        	nIconBoundStartY = (nLayoutHeight - nIndicatorDrawableBoundHeight)/2;
    	        	nIconBoundStartX = nLayoutHeight 
    	        			- (nLayoutWidth-nLayoutHeight)/2 + (referenceDrawable.getIntrinsicWidth()- m_ButtonIndicatorDrawable.getIntrinsicWidth())/2
    	        			- nIndicatorDrawableBoundMarginWidth*2;
    	        	m_ButtonIndicatorDrawable.setBounds(new Rect(nIconBoundStartX,nIconBoundStartY,  
    	        	                                        nIconBoundStartX+nIndicatorDrawableBoundWidth,  nIconBoundStartY+nIndicatorDrawableBoundHeight));
    	        	break;
    	        case 180:
    	        	nIconBoundStartX = (nLayoutWidth - nIndicatorDrawableBoundWidth)/2;
    	        	// At 180 degrees the icon sits one margin from the top. After the turn that is
    	        	// the bottom, so the caption appears above it.
    	        	nIconBoundStartY = nIndicatorDrawableBoundMarginWidth;
    					
    	        	m_ButtonIndicatorDrawable.setBounds(new Rect(nIconBoundStartX, nIconBoundStartY,  
    	        	                                        nIconBoundStartX+nIndicatorDrawableBoundWidth,  nIconBoundStartY+nIndicatorDrawableBoundHeight));
    	        	break;
    	        case 270:
    	           	nIconBoundStartY = (nLayoutHeight - nIndicatorDrawableBoundHeight)/2;
    	        	// With W=200, H=150, reference width 120, icon width 48 and margin 10:
    	        	// X=25+36+10=71.
    	        	nIconBoundStartX = (nLayoutWidth - nLayoutHeight)/2 + (referenceDrawable.getIntrinsicWidth()- m_ButtonIndicatorDrawable.getIntrinsicWidth())/2
    	        			+ nIndicatorDrawableBoundMarginWidth;
    				    	        	
    	        	m_ButtonIndicatorDrawable.setBounds(new Rect(nIconBoundStartX, nIconBoundStartY,  
    	        	                                        nIconBoundStartX+nIndicatorDrawableBoundWidth,  nIconBoundStartY+nIndicatorDrawableBoundHeight));
    	        	break;		        		        	        	
    	        // Any other angle leaves the bounds from the previous call.
    	        default:
    	          break;
    	        }
			}
    		else
    		{
    			switch(m_RotationDegree)
    	        {
    		        case 0:
    		        	// Portrait lock at 0 degrees: the icon is centred on both axes.
    		        	nIconBoundStartY = (nLayoutHeight - nIndicatorDrawableBoundHeight)/2;
    		        	nIconBoundStartX = (nLayoutWidth - nIndicatorDrawableBoundWidth)/2;
    					    				    			
    		        	m_ButtonIndicatorDrawable.setBounds(new Rect(nIconBoundStartX, nIconBoundStartY,  
    		        	                                        nIconBoundStartX+nIndicatorDrawableBoundWidth,  nIconBoundStartY+nIndicatorDrawableBoundHeight));
    		        	break;
    		        case 90:
    		        	// Portrait lock at 90 degrees: the icon is placed above the caption space,
    		        	// then shifted by (H-W)/2 into the turned frame.
    		        	nIconBoundStartY = nLayoutWidth 
    		        			-  nIndicatorDrawableBoundHeight - calculateTextDrawableHeight()- nIndicatorDrawableBoundMarginWidth
    		        			+ (nLayoutHeight - nLayoutWidth)/2;
    		        	nIconBoundStartX = (nLayoutWidth - nIndicatorDrawableBoundWidth)/2;

    		        	m_ButtonIndicatorDrawable.setBounds(new Rect(nIconBoundStartX,nIconBoundStartY,  
    		        	                                        nIconBoundStartX+nIndicatorDrawableBoundWidth,  nIconBoundStartY+nIndicatorDrawableBoundHeight));
    		        	break;
    		        case 180:
    		        	nIconBoundStartY = (nLayoutHeight - nIndicatorDrawableBoundHeight)/2;
    		        	nIconBoundStartX = (nLayoutWidth - nIndicatorDrawableBoundWidth)/2;
    					    					
    		        	m_ButtonIndicatorDrawable.setBounds(new Rect(nIconBoundStartX, nIconBoundStartY,  
    		        	                                        nIconBoundStartX + nIndicatorDrawableBoundWidth,  nIconBoundStartY + nIndicatorDrawableBoundHeight));
    		        	break;
    		        case 270:
    		        	// At 270 degrees the icon is one margin from the turned frame's top edge,
    		        	// the mirror of the 90 degree case.
    		        	nIconBoundStartY = nIndicatorDrawableBoundMarginWidth
    		        			+ (nLayoutHeight - nLayoutWidth)/2;
    		        	nIconBoundStartX = (nLayoutWidth - nIndicatorDrawableBoundWidth)/2;
    		
    		        	m_ButtonIndicatorDrawable.setBounds(new Rect(nIconBoundStartX,nIconBoundStartY,  
    		        	                                        nIconBoundStartX+nIndicatorDrawableBoundWidth,  nIconBoundStartY+nIndicatorDrawableBoundHeight));
    		        	break;		        		        	        	
    		        default:
    		          break;
    		        }
    		}		      	        
    		// Redraws so the new bounds take effect.
    		refreshButton();       
	    }
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "updateButtonIndicatorDrawableBound() exception: ", e);
        }
	}
    
    /**
     * Places the caption with the same frame rules as the icon. It reads the icon's height, so an
     * icon has to be set first, which is why setSelectedItem sets the icon before the caption.
     */
    private void updateButtonContentTextDrawableBound()
	{
		try
		{			
			if(m_ButtonContentTextDrawable != null)
			{
				ShadowTextDrawable referenceDrawable = getReferenceTextSize();
				
				// The width read here is not used.
				m_ButtonIndicatorDrawable.getIntrinsicWidth();
				int nIndicatorDrawableHeight = m_ButtonIndicatorDrawable.getIntrinsicHeight();
				// The width comes from the fixed reference text, so every caption shares one box
				// width. The height comes from the cached layout height.
				int nTextDrawableWidth = referenceDrawable.getIntrinsicWidth();
				int nTextDrawableHeight = calculateTextDrawableHeight();

				int nLayoutWidth = m_ButtonWidth;
	    		int nLayoutHeight = m_ButtonHeight;
	    		
	    		int nTextDrawableBoundMarginWidth = m_Context.getResources().getDimensionPixelSize(R.dimen.margin_l);
				
	    		int nTextBoundStartX;
	    		int nTextBoundStartY; 
	    		
				if(IS_UI_LOCK_ON_LANDSCAPE)
    			{
	    			switch(m_RotationDegree)
        	        {
	    				case 0:
	        	        	// Landscape lock at 0 degrees: the caption sits at the bottom. With
	        	        	// the earlier numbers: X=(200-120)/2=40 and Y=150-40-10=100, which
	        	        	// starts exactly where the icon ends at 52+48=100.
	        	        	nTextBoundStartX = (nLayoutWidth - nTextDrawableWidth)/2;
	        	        	nTextBoundStartY = nLayoutHeight -  nTextDrawableHeight - nTextDrawableBoundMarginWidth;
	        			    			
	        	        	m_ButtonContentTextDrawable.setBounds(new Rect(nTextBoundStartX, nTextBoundStartY,  
	        	        	                                        nTextBoundStartX + nTextDrawableWidth,  nTextBoundStartY + nTextDrawableHeight));
	        	        	break;
	        	        case 90:
	        	        	// At 90 and 270 degrees the caption top is the icon's top plus its
	        	        	// height, so the caption starts right after the icon.
	        	        	nTextBoundStartY = (nLayoutHeight - nIndicatorDrawableHeight)/2 + m_ButtonIndicatorDrawable.getIntrinsicHeight();
	        	        	nTextBoundStartX = nLayoutHeight - (nLayoutWidth-nLayoutHeight)/2 - nTextDrawableBoundMarginWidth*2; 
	        	        	m_ButtonContentTextDrawable.setBounds(new Rect(nTextBoundStartX, nTextBoundStartY,  
	        	        	                                        nTextBoundStartX + nTextDrawableWidth,  nTextBoundStartY + nTextDrawableHeight));
	        	        	break;
	        	        case 180:
	        	        	nTextBoundStartX = (nLayoutWidth - nTextDrawableWidth)/2;
	        	        	// At 180 degrees the caption starts one margin below the icon's
	        	        	// height, which is the mirror of the 0 degree layout.
	        	        	nTextBoundStartY = nIndicatorDrawableHeight + nTextDrawableBoundMarginWidth;
	        					
	        	        	m_ButtonContentTextDrawable.setBounds(new Rect(nTextBoundStartX, nTextBoundStartY,  
	        	        	                                        nTextBoundStartX + nTextDrawableWidth,  nTextBoundStartY + nTextDrawableHeight));
	        	        	break;
	        	        case 270:
	        	           	nTextBoundStartY = (nLayoutHeight - nIndicatorDrawableHeight)/2 + m_ButtonIndicatorDrawable.getIntrinsicHeight();
	        	        	nTextBoundStartX = (nLayoutWidth - nLayoutHeight)/2 + nTextDrawableBoundMarginWidth;
	        				    	        	
	        	        	m_ButtonContentTextDrawable.setBounds(new Rect(nTextBoundStartX, nTextBoundStartY,  
	        	        	                                        nTextBoundStartX + nTextDrawableWidth,  nTextBoundStartY + nTextDrawableHeight));
	        	        	break;	        		        	        	
	        	        default:
	        	          break;	
        	        }	    				
    			}
				else
				{
        			switch(m_RotationDegree)
        	        {
        		        case 0:
    			    		// Portrait lock at 0 and 180 degrees: centred vertically, then moved
    			    		// down by one margin.
    			    		nTextBoundStartY = (nLayoutHeight - nTextDrawableHeight)/2 + nTextDrawableBoundMarginWidth;
	    			    	nTextBoundStartX = (nLayoutWidth - nTextDrawableWidth)/2;
		        	        	
	        	        	m_ButtonContentTextDrawable.setBounds(new Rect(nTextBoundStartX, nTextBoundStartY,  
	        	        	                                        nTextBoundStartX + nTextDrawableWidth,  nTextBoundStartY + nTextDrawableHeight));
	    			    	break;
        		        case 90:
	        	        	// Portrait lock at 90 degrees: placed one margin in from the far edge
	        	        	// of the turned frame, then shifted by (H-W)/2.
	        	        	nTextBoundStartY = nLayoutWidth - nTextDrawableHeight - nTextDrawableBoundMarginWidth
	        	        			+ (nLayoutHeight - nLayoutWidth)/2;
	        	        	nTextBoundStartX = (nLayoutWidth - nTextDrawableWidth)/2;
	
	        	        	m_ButtonContentTextDrawable.setBounds(new Rect(nTextBoundStartX, nTextBoundStartY,  
	        	        	                                        nTextBoundStartX + nTextDrawableWidth,  nTextBoundStartY + nTextDrawableHeight));
	    			    	break;
        		        case 180:
        		        	nTextBoundStartY = (nLayoutHeight - nTextDrawableHeight)/2 + nTextDrawableBoundMarginWidth;
	        	        	nTextBoundStartX = (nLayoutWidth - nTextDrawableWidth)/2;
		            	
	        	        	m_ButtonContentTextDrawable.setBounds(new Rect(nTextBoundStartX, nTextBoundStartY,  
	        	        	                                        nTextBoundStartX + nTextDrawableWidth,  nTextBoundStartY + nTextDrawableHeight));
		    	    		break;
        		        case 270:
		    	        	// At 270 degrees the caption follows the icon's height and a margin,
		    	        	// measured in the turned frame.
		    	        	nTextBoundStartY = nIndicatorDrawableHeight + nTextDrawableBoundMarginWidth
		    	        			+ (nLayoutHeight - nLayoutWidth)/2;
		    	        	nTextBoundStartX = (nLayoutWidth - nTextDrawableWidth)/2;
		
		            	m_ButtonContentTextDrawable.setBounds(new Rect(nTextBoundStartX, nTextBoundStartY,  
		            	                                       nTextBoundStartX + nTextDrawableWidth,  nTextBoundStartY + nTextDrawableHeight));
		    	    	break;		        		        	        	
        		        default:
        		        	break;
			        }
				}
				refreshButton();
			}
		}
		catch (Exception e)
		{
		   LOG.E("ToggleSelectListButton", "updateButtonContentTextDrawableBound() exception: ", e);
		}
		
	}
    
    /**
     * Sets the button's final size, then derives the add button's size and margin and the panel
     * length from it. It also aligns the indicator text's container with the panel. The panel
     * computations read the icon's height, so an icon should already be set.
     */
    public void configButton(int nWidth, int nHeight)
    {
    	try
        {
        	int nLayoutMarginWidthL = m_Context.getResources().getDimensionPixelSize(R.dimen.margin_l);
        	// The value read here is not used.
        	m_Context.getResources().getDimensionPixelSize(R.dimen.margin_m);
        	
        	// These replace the dimens from setupUI and feed every later bound calculation.
        	m_ButtonWidth = nWidth;
        	m_ButtonHeight = nHeight;
       	
    	    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)m_ButtonView.getLayoutParams();
    	    layoutParams.width = nWidth;
    	    layoutParams.height = nHeight;
    	    // requestLayout is needed because changing the layout params object does not trigger a
    	    // new layout by itself.
    	    m_ButtonView.requestLayout();

    	    RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams)m_ButtonViewContainer.getLayoutParams();
    	    containerLayoutParams.width = nWidth;
    	    containerLayoutParams.height = nHeight;
    	    m_ButtonViewContainer.requestLayout();
        	
            if(m_AddButton != null)
            {
            	int nAddBtnExtendHeight;
            	RelativeLayout.LayoutParams addButtonLayoutParams = (RelativeLayout.LayoutParams)m_AddButton.getLayoutParams();
            	if(IS_UI_LOCK_ON_LANDSCAPE)
            	{
                	// The extension is the target margin minus the empty space above the icon, and
                	// it is applied to both sides. For example, a 60 px target with H=150, text
                	// 40, icon 48 and margin 10 gives 60-52=8, so the height is the background
                	// plus 16.
                	nAddBtnExtendHeight =m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_add_button_margin_bottom) -
                			(m_ButtonHeight - calculateTextDrawableHeight()- m_ButtonIndicatorDrawable.getIntrinsicHeight()- nLayoutMarginWidthL);
                   addButtonLayoutParams.width = nWidth;
                  addButtonLayoutParams.height = m_AddButton.getBackgroundHeight() + (nAddBtnExtendHeight*2);               
                  
            		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)m_AddButton.getLayoutParams();
                	// The bottom margin equals the button height, so the add button sits just
                	// above the button.
                	marginLayoutParams.bottomMargin = m_ButtonHeight ;
            	}
            	else
            	{  
            		// m_ButtonHeight = nWidth, m_ButtonWidth = nHeight
            		nAddBtnExtendHeight =m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_add_button_margin_bottom) -
                			(m_ButtonWidth- calculateTextDrawableHeight()- m_ButtonIndicatorDrawable.getIntrinsicHeight()- nLayoutMarginWidthL);
            		addButtonLayoutParams.height = nHeight;
                	addButtonLayoutParams.width = m_AddButton.getBackgroundHeight() + (nAddBtnExtendHeight*2);                
                	
            		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)m_AddButton.getLayoutParams();
                	// Under portrait lock the same idea applies sideways: the left margin equals
                	// the button width.
                	marginLayoutParams.leftMargin = m_ButtonWidth ;
            	}  
               
                m_AddButton.requestLayout();              
            }
            
            if(m_SelectListPanel != null)
            {
            	// Screen height minus the icon, caption and margin block, the panel's bottom
            	// margin and one more margin. For example, 1920-(40+48+10)-100-10 = 1712 px. The
            	// screen height is used under both locks.
            	int nPanelLength = DisplayDevice.SCREEN_HEIGHT - (calculateTextDrawableHeight() 
        		+ m_ButtonIndicatorDrawable.getIntrinsicHeight() + nLayoutMarginWidthL)
            	- m_Context.getResources().getDimensionPixelSize(R.dimen.manual_capture_select_panel_margin_bottom)
            	- nLayoutMarginWidthL ;
        		
            	// The same length also becomes the panel's height under landscape lock, or its
            	// width under portrait lock, below.
            	m_SelectListPanel.setSelectPanelMaxLength(nPanelLength);  
            	
            	
            	if(IS_UI_LOCK_ON_LANDSCAPE)
            	{
            		m_SelectListPanel.setHeight(nPanelLength);
            	}
            	else
            	{
            		m_SelectListPanel.setWidth(nPanelLength);
            	}
            	m_SelectListPanel.requestLayout();  
            	
            	//get SelectListPanel.LayoutParams for ItemIndiatorTextView's margin and length
            	ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)m_SelectListPanel.getLayoutParams();
            	
            	if(m_ItemIndiatorTextViewContainer != null)
            	{
                	RelativeLayout.LayoutParams layoutParamsTextViewContainer;
                	layoutParamsTextViewContainer = (RelativeLayout.LayoutParams)m_ItemIndiatorTextViewContainer.getLayoutParams();
    				
                	//landscape lock
                	if(IS_UI_LOCK_ON_LANDSCAPE)
                	{
                		// The container copies the panel's height and top margin, so the indicator
                		// text lines up along the panel.
                		layoutParamsTextViewContainer.height = marginLayoutParams.height;
                		layoutParamsTextViewContainer.topMargin = marginLayoutParams.topMargin;					
                		layoutParamsTextViewContainer.leftMargin = m_ItemIndiatorTextViewMarginLeft;
                		layoutParamsTextViewContainer.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                	}
                	else
                	{
                		// Under portrait lock the container copies the panel's width and right
                		// margin instead, and the configured margin becomes its top offset.
                		layoutParamsTextViewContainer.width = marginLayoutParams.width;
                		layoutParamsTextViewContainer.rightMargin = marginLayoutParams.rightMargin;					
                		layoutParamsTextViewContainer.topMargin = m_ItemIndiatorTextViewMarginLeft;
                		layoutParamsTextViewContainer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                	}
                	
                	// Expects the text view to exist whenever the container exists.
                	RelativeLayout.LayoutParams paramsItemIndiatorTextView = (RelativeLayout.LayoutParams)m_ItemIndiatorTextView.getLayoutParams();
                	paramsItemIndiatorTextView.addRule(RelativeLayout.CENTER_IN_PARENT);
            	}
            }

   
        }
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "configButton() exception: ", e);
        }
    }
    
    /**
     * Builds a drawable with the fixed reference text and the caption style, used only for
     * measuring width. Shadow and stroke are off here. Returns null if building it throws.
     */
    private ShadowTextDrawable getReferenceTextSize()
    {
    	ShadowTextDrawable RefContentTextDrawable = null;
    	try
        {
    		//setup ButtonContent Resource
    		RefContentTextDrawable = new ShadowTextDrawable("1/8000");
        	TextView tv = new TextView(this.getContext());
        	tv.setTextAppearance(this.getContext(), R.style.fixed_camera_30);
        	RefContentTextDrawable.setTextSize(tv.getTextSize());
        	RefContentTextDrawable.setColor(tv.getCurrentTextColor());
        	RefContentTextDrawable.setTypeface(tv.getTypeface());
        	RefContentTextDrawable.setShadow(false);
        	RefContentTextDrawable.setStroke(false);        	       	
        }
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "getReferenceTextSize() exception: ", e);
        }
    	return RefContentTextDrawable;
    }
    
    /**
     * Returns the height of the reference text laid out in the caption style. The value is cached
     * in m_TextDrawableHeight, where 0 means not yet computed, so a failed attempt is retried on
     * the next call.
     */
    private int calculateTextDrawableHeight()
    {
    	
    	try
        {
    		// A fixed 1000 px layout width.
    		int nTextWidthBound = 1000;
    		if(m_TextDrawableHeight != 0)
    		{
    			return m_TextDrawableHeight;
    		}
    		TextPaint textPaint = new TextPaint();
    		TextView textViewContentText = new TextView(m_Context);
    		textViewContentText.setTextAppearance(m_Context, R.style.fixed_camera_30);
    		textPaint.setColor(textViewContentText.getCurrentTextColor());
    		textPaint.setTextSize(textViewContentText.getTextSize());
    		textPaint.setTypeface(textViewContentText.getTypeface());
    		// Line spacing is 1.0 with no extra space and includepad is false, so the height is
    		// the font's line height without font padding.
    		StaticLayout textStaticLayout = new StaticLayout("1/8000", textPaint,
    				                       nTextWidthBound, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, 
    						                    false);
     
    		m_TextDrawableHeight =  textStaticLayout.getHeight(); 
    	} 	
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "calculateTextDrawableHeight() exception: ", e);
        }
    	return m_TextDrawableHeight;
    }
    //////////////////////////////////////////////////////////////////////////////
    // =========================== Public Define Methods ==========================
    //////////////////////////////////////////////////////////////////////////////
    public SelectItem getItem(int nItemID)
    {
    	// Looks the ID up through the panel. Returns null when the panel is missing, when the
    	// lookup throws, or when the panel returns null.
    	SelectItem retItem = null;
    	try
        {
    		if(m_SelectListPanel != null)
    		{
    			retItem = m_SelectListPanel.getItem(nItemID);
    			
    		}
    		else
    		{
    			LOG.W("ToggleSelectListButton", "getItem() m_SelectListPanel is null");
    		}
    	}
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "getItem() exception: ", e);
        }
    	return retItem;
    }
    
    
    /**
     * An unknown ID is logged and ignored, so the current selection stays as it is.
     */
    public void setSelectedItem(int nItemID) 
    {
    	SelectItem item = getItem(nItemID);
    	if(item == null)
    	{
    		LOG.W("ToggleSelectListButton", "setSelectedItem() nItemID "+ nItemID +" not found. Ignore" );
    	}
    	else
		setSelectedItem(item);
    }
    
    /**
     * Updates the icon, caption, panel selection and indicator text in one step. It does not call
     * processItemSelected, so only panel picks reach that hook.
     */
    public void setSelectedItem(SelectItem item) 
    {
    	try
        {  
    		if(item == null)
    		{
    			LOG.V("ToggleSelectListButton", "setSelectedItem() item is null");
    		}
           	LOG.V("ToggleSelectListButton", "setSelectedItem() item:", item.strName, " item_ResID:", item.nResID);
            // The icon is set before the caption because the caption placement reads the icon's
            // height.
            setButtonIndicatorDrawable(this.getContext().getResources().getDrawable(item.nResID));
            setButtonContentText(item.strName);
            if(m_SelectListPanel != null)
            {
                // The indicator text is read back from the panel so it shows what the panel
                // actually holds. If the panel reports no selection, it falls back to the passed
                // item's name.
                m_SelectListPanel.setSelectedItem(item);
            	if(m_ItemIndiatorTextView != null)
    		    {
            		 SelectItem selectedItem = m_SelectListPanel.getSelectedItem();
                	 if(selectedItem != null)
                	 {
                		 m_ItemIndiatorTextView.setText(selectedItem.strName); //selectListPanel
                	 }
                	 else
                	 {
                		 LOG.W("ToggleSelectListButton","setSelectedItem() selectedItem is null, set to param name");
                		 m_ItemIndiatorTextView.setText(item.strName); //param
                	 }
                	
                	 // New text changes the measured width, so the rotation shift is recomputed.
                	 resetIndicatorTextShift(m_RotationDegree);   		
                	}
               	else
               	{
               	   LOG.W("ToggleSelectListButton","setSelectedItem() m_ItemIndiatorTextView is null");
               	}
    		}
        }
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "setSelectedItem() exception: ", e);
    	}
    }
    
    /**
     * Replaces the panel's items in list order. A null or empty list is logged and leaves the
     * current items unchanged. The current selection is not touched.
     */
    public void setSelectItemList(List<SelectItem> Items)
    {
    	try
        {
    		if( Items == null || Items.size() == 0)
    		{
    			LOG.W("ToggleSelectListButton", "setSelectItemList() params items is null");
    			return;
    		}
    		LOG.V("ToggleSelectListButton", "setSelectItemList() Items size:", Items.size());
    		//setup SelectListPanel
	        if(m_SelectListPanel != null)
	        {
	        	// Clearing first means repeated calls replace the items rather than append.
	        	m_SelectListPanel.clearItems();
	   	        
	   	        int nItemIndex = 0;
	   	        for(nItemIndex = 0; nItemIndex < Items.size(); nItemIndex++)
	   	        {
	   		    	m_SelectListPanel.addItem(Items.get(nItemIndex));
	   	        }
	   	        // Lays out the items again once all of them have been added.
	   	        m_SelectListPanel.resetSelectItemsLayout();
	        }
	        else
	        {
	        	LOG.W("ToggleSelectListButton", "setSelectItemList() m_SelectListPanel is null");
	        }
		}
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "setSelectItemList() exception: ", e);
    	}
    }
        
    public void showAddButton()
    {
    	LOG.V("ToggleSelectListButton", "showAddButton()");
    	if(m_AddButton != null)
    	{
    		// VISIBLE and INVISIBLE keep the add button's layout space, so the layout does not
    		// shift when it is toggled.
    		m_AddButton.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		LOG.V("ToggleSelectListButton", "showAddButton() m_AddButton is null");
    	}
    }
    
    public void hideAddButton()
    {
    	LOG.V("ToggleSelectListButton", "hideAddButton()");
    	if(m_AddButton != null)
    	{
    		m_AddButton.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		LOG.V("ToggleSelectListButton", "hideAddButton() m_AddButton is null");
    	}
    }

    /**
     * Shows or hides the panel and stores the state that the touch handler flips. The indicator
     * text container copies the panel's visibility. The callback runs on every call, even when the
     * state has not changed.
     */
    public void setSelectPanelVisible(boolean bVisible)
    {
    	LOG.V("ToggleSelectListButton", "setSelectPanelVisible() ",bVisible);
    	try
        {
    		m_IsSelectPanelExpanded = bVisible;
    		// The flag is stored before the visibility is applied, so the next touch reads the
    		// current state.
    		m_SelectListPanel.setVisibility(m_IsSelectPanelExpanded?View.VISIBLE:View.INVISIBLE);
    		if(m_ItemIndiatorTextViewContainer != null)
    		{
    			m_ItemIndiatorTextViewContainer.setVisibility(m_SelectListPanel.getVisibility());
    		}
    		if(null != m_SelectPanelExpandChangedCB)
    		{
    			m_SelectPanelExpandChangedCB.onExpandChanged(m_IsSelectPanelExpanded);
    		}
    		else
    		{
    			LOG.W("ToggleSelectListButton","setSelectPanelVisible().  m_SelectPanelExpendChangedCB is null");
    		}
    	}
        catch (Exception e)
        {
            LOG.E("ToggleSelectListButton", "setSelectPanelVisible() exception: ", e);
    	}
    }
    
    public void setSelectPanelExpandChangedCallback(SelectPanelExpandChangedCallback cb)
    {
    	LOG.V("ToggleSelectListButton", "setSelectPanelExpandChangedCallback()");
    	// The callback is replaced, not added to a list. Passing null turns the notification off.
    	m_SelectPanelExpandChangedCB = cb;
    }
    
    /**
     * A null listener is logged and ignored, so this method cannot clear a listener once it is
     * set.
     */
    public void setAddButtonOnTouchListener(OnTouchListener listener)
    {
    	LOG.V("ToggleSelectListButton", "setAddButtonOnTouchListener()");
    	if(m_AddButton != null)
    	{
    		if(listener != null)
    		{
    			m_AddButton.setOnTouchListener(listener);
    		}
    		else
    		{
    			LOG.W("ToggleSelectListButton", "setAddButtonOnTouchListener() listener is null");
    		}
    	}
    	else
    	{
    		LOG.W("ToggleSelectListButton", "setAddButtonOnTouchListener() m_AddButton is null");
    	}
    }
}
