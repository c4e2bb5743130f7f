package com.htc.camera2.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.ContextThemeWrapper;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.lib1.cc.util.HtcCommonUtil;

/**
 * Color local utilities providing methods of color multiplication rendering.
 */
public final class ColorMultiplyRenderer
{
	
	// Private static fields
	private static volatile Integer m_CategoryColor;
	private static volatile Integer m_DarkCategoryColor;
	private static volatile Integer m_LightCategoryColor;
	private static volatile Integer m_MultiplyColor;
	private static volatile Integer m_OverlayColor;
	/**
	 * Clears every cached color when the theme ID changes. The fields are volatile so other
	 * threads see the cleared values.
	 */
	private static volatile EventHandler<EventArgs> m_UpdateThemeIDHandler = new EventHandler<EventArgs>()
	{
		@Override
		public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
		{
			LOG.V("ColorMultiplyRenderer", "onEventReceived(updateThemeIDEvent) - reset all static color ID");
			// Reset colors when theme ID is updated
			m_CategoryColor = null;
			m_DarkCategoryColor = null;
			m_LightCategoryColor = null;
			m_MultiplyColor = null;
			m_OverlayColor = null;
		}
	};
	
	
	// Get colors from resource.
	private static synchronized boolean getColors(Context context)
	{
		boolean result = false;
		if (context instanceof ContextThemeWrapper)
		{
			m_LightCategoryColor = HtcCommonUtil.getCommonThemeColor(CameraApplication.current(), R.styleable.ThemeColor_light_category_color);
			m_CategoryColor = HtcCommonUtil.getCommonThemeColor(CameraApplication.current(), R.styleable.ThemeColor_category_color);
			m_DarkCategoryColor = HtcCommonUtil.getCommonThemeColor(CameraApplication.current(), R.styleable.ThemeColor_dark_category_color);
			m_MultiplyColor = HtcCommonUtil.getCommonThemeColor(CameraApplication.current(), R.styleable.ThemeColor_multiply_color);
			m_OverlayColor = HtcCommonUtil.getCommonThemeColor(CameraApplication.current(), R.styleable.ThemeColor_overlay_color);
			result = true;
		}
		return result;
			
	}
	
	
	/**
	 * Get theme category color of current skin.
	 * @param context Context to obtain theme ID.
	 * @return Color value.
	 */
	public static int getCategoryColor(Context context)
	{
		// The colors are read from CameraApplication.current(), not from the given context; the
		// context only decides, through getColors, whether they are read at all. Otherwise this
		// falls back to getOverlayColor, which checks the same condition again.
		return getColors(context)?m_CategoryColor:getOverlayColor(context);
	}

	
	/**
	 * Get multiply color which conform with current theme ID.
	 * @param context Context to obtain theme ID.
	 * @return Color value.
	 */
	public static int getMultiplyColor(Context context)
	{
		return getColors(context)?m_MultiplyColor:getOverlayColor(context);
	}
	
	
	/**
	 * Get overlay color which conform with current theme ID.
	 * @param context Context to obtain theme ID.
	 * @return Color value.
	 */
	public static int getOverlayColor(Context context)
	{
		if (getColors(context))
			return m_OverlayColor;
		int id = context.getResources().getIdentifier("overlay_color", "color", "com.htc");
		return (id != 0 ? context.getResources().getColor(id) : Color.TRANSPARENT);
	}
	
	
	/**
	 * Initialize.
	 */
	public static void initialize()
	{
		CameraApplication app = CameraApplication.current();
		app.addEventHandler(CameraApplication.EVENT_THEME_ID_UPDATED, m_UpdateThemeIDHandler);
	}
	
	
	/**
	 * Render color multiplication in canvas.
	 * @param context Context for obtaining theme-related or view-related attributes and resources.
	 * @param canvas Canvas to render content.
	 * @param bounds The bounds to render content.
	 * @param runnable Method to render original content.
	 */
	public static void render(Context context, Canvas canvas, RectF bounds, Runnable runnable)
	{
		render(context, canvas, bounds, runnable, getCategoryColor(context));
	}
	
	
	/**
	 * Render color multiplication in canvas.
	 * @param context Context for obtaining theme-related or view-related attributes and resources.
	 * @param canvas Canvas to render content.
	 * @param bounds The bounds to render content.
	 * @param runnable Method to render original content.
	 * @param multiplyColor Color to multiply.
	 */
	public static void render(Context context, Canvas canvas, RectF bounds, Runnable runnable, int multiplyColor)
	{
		// Draw original content, then draw it again in a layer tinted with the multiply color
		if(context != null && runnable != null)
		{
            runnable.run();

            int layerCount = canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
            runnable.run();
            canvas.drawColor(multiplyColor, PorterDuff.Mode.SRC_ATOP);
            // Composites the tinted layer over the first pass and drops any saves made inside it.
            canvas.restoreToCount(layerCount);	
		}
	}
	
	
	/**
	 * Get color state list for Android widgets matching current theme.
	 * @param context Context for obtaining theme-related or view-related attributes and resources.
	 * @return The color state list.
	 */
	public static ColorStateList getAndroidWidgetThemeColor(Context context)
	{
		// The first matching state set wins, so order matters: checked and enabled, then pressed,
		// then the rest. A zero entry ends a state spec, so { 0 } matches any state.
		int[][] states = new int[][] {
			    new int[] { android.R.attr.state_checked, android.R.attr.state_enabled}, 
			    new int[] { android.R.attr.state_pressed},  
			    new int[] { 0 }  
			};
		int[] color = new int[] {
	    		ColorMultiplyRenderer.getCategoryColor(context),
	    		ColorMultiplyRenderer.getOverlayColor(context),
	    		Color.GRAY
		};
		return new ColorStateList(states, color);
	}
}
