/*
 * Drives the face-beautifier (makeup) button in the camera's icon menu. A click flips a stored
 * on/off preference for photo or video mode, and the icon shows either a fixed off image or an on
 * image with the current level number drawn into a bitmap. In photo mode, when the feature config
 * says HDR and makeup cannot run together, switching on moves an HDR or auto-HDR scene to the auto
 * scene, and switching off may restore the saved front-camera scene through checkCustomHdrState.
 * createAvailableDrawables prepares the off icon, the level margins and an initial on icon;
 * getImageDrawable then picks or rebuilds the icon from the preference each time it is asked.
 */
package com.htc.camera2.mainbar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.event.EventArgs;

import java.util.Locale;

public class MakeUpLevelIconMenuButtonItem extends IconMenuButtonItem 
{

	private final String m_PhotoPreferenceKey = "pref_live_face_beautifier";
	private final String m_VideoPreferenceKey = "pref_videolive_face_beautifier";
	/**
	 * Status copy of the photo state, written alongside the photo key only when HDR and makeup are
	 * not supported together.
	 */
	private final String m_PhotoMakeUpStatusPreferenceKey = "pref_live_face_beautifier_current_status";
	/**
	 * Offsets of the level digits inside the on-icon bitmap, computed by calculateIconPadding and
	 * read by updateDrawable, so padding must be calculated before drawing.
	 */
	private int m_MakeupLevelIconLeftMargin;
	private int m_MakeupLevelIconTopMargin;
	/**
	 * Last built on icon, replaced every time updateDrawable runs; while it and the off icon are
	 * both null, createAvailableDrawables builds them.
	 */
	private Drawable m_MakeupOnIconDrawable;
	private Drawable m_MakeupOffIconDrawable;
	private final String PREF_FRONTCAM_CUSTOM_PHOTOSCENE = "frontcam-custom-photoscene";
	/**
	 * Looked up lazily from the component manager on first need and reused; if the lookup returns
	 * null, the scene changes that need it are skipped.
	 */
	private IEffectManager m_EffectManager;
	private ICaptureModeManager m_CaptureModeManager;
	private final String mTitleString;
	   
	/**
	 * Initializes a new instance of MakeUpLevelIconMenuButtonItem class.
	 * @param camera The HTC Camera.
	 */
	public MakeUpLevelIconMenuButtonItem (HTCCamera camera) 
	{
		super(camera);
		mTitleString = getContext().getResources().getString(R.string.icon_menu_item_makeup_txt);
	}
	
	@Override
	protected boolean onClicked()
	{
		 // The new state is the negation of the stored preference, with the checked state as the
		 // fallback when nothing is stored; stored true becomes false and is written back.
		 Boolean isLiveMakeUpOn = Boolean.FALSE;
		 if(m_CameraActivity.cameraMode.getValue().equals(CameraMode.Photo)) {
			isLiveMakeUpOn = !m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getBoolean(m_PhotoPreferenceKey, isChecked());
			m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).set(m_PhotoPreferenceKey, isLiveMakeUpOn);
			// When HDR and makeup cannot be active at once, the status key mirrors the new state
			// and the scene is adjusted to match.
			if (!FeatureConfig.isSupportHdrMakeUpEnabledSimultaneously()) {
				m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).set(m_PhotoMakeUpStatusPreferenceKey, isLiveMakeUpOn);
				boolean isLiveMakeUpOnFlag = (isLiveMakeUpOn == Boolean.TRUE) ? true : false;
				if (isLiveMakeUpOnFlag) {
					if (m_EffectManager == null) {
						m_EffectManager = m_CameraActivity.getComponentManager().getComponent(IEffectManager.class);
					}
					if (m_EffectManager != null) {
						EffectBase currentScene = m_EffectManager.currentScene.getValue();
						// Turning makeup on while an HDR or auto-HDR scene is active switches to
						// the auto scene; any other scene is left as it is.
						if (currentScene instanceof AutoHdrScene ||
								currentScene instanceof HdrScene) {
							m_EffectManager.setCurrentScene(AutoScene.class);
							LOG.V("MakeUpLevelIconMenuButtonItem", "MakeUp Level = On, setScene = AutoScene");
						}
					}
				}
				// Called whichever way the toggle went, but it only acts when makeup has just been
				// turned off.
				checkCustomHdrState(isLiveMakeUpOn);
			}
			// Only the photo path raises the makeup-state event; the video path just stores its
			// own key.
			m_CameraActivity.liveMakeUpStateChangedEvent.raise(this, EventArgs.empty);
		} else {
			isLiveMakeUpOn = !m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getBoolean(m_VideoPreferenceKey, isChecked());
			m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).set(m_VideoPreferenceKey, isLiveMakeUpOn);
		}
		return super.onClicked();
	}
	
	/**
	 * Get the drawable(Icon) of MakeUp level. 
	 */
	@Override
	protected Drawable getImageDrawable()
	{
		LOG.V("MakeUpLevelIconMenuButtonItem", "getImageDrawable() - " + isEnabled());	
		Drawable iconDrawable;
		// When enabled, the icon follows the current mode's preference: on rebuilds the level icon
		// so its digits match the current level setting, off reuses the cached off icon.
		if (isEnabled()) {
			 Boolean isLiveMakeUpOn = Boolean.FALSE;
			 if(m_CameraActivity.cameraMode.getValue().equals(CameraMode.Photo)) {
				 isLiveMakeUpOn = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getBoolean(m_PhotoPreferenceKey, isChecked());
			} else {
				isLiveMakeUpOn = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getBoolean(m_VideoPreferenceKey, isChecked());;
			}
			 if (isLiveMakeUpOn) {
				 iconDrawable = updateDrawable();
			 } else {
				 iconDrawable = m_MakeupOffIconDrawable;
			 }
		} else {
			
			// Disabled: a new off icon is built on every call, whatever the preference holds.
			MenuIconDrawable drawable = new MenuIconDrawable(m_Res);
			Bitmap btm = getResBitmap(R.drawable.camera_icon_btn_makeup_off);
			String offStr = getContext().getResources().getString(R.string.off_capital);
			drawable.setupIconDrawable(btm, getContext().getResources().getString(R.string.icon_menu_item_makeup_txt), offStr, m_drawableWidth);
			iconDrawable = drawable;
		}
		// Kept in the inherited field as well as returned, so it always matches the last icon
		// handed out.
		m_iconDrawable = iconDrawable;
			
		return iconDrawable;
	}
	
	@Override
	protected void createAvailableDrawables()
	{
		LOG.V("MakeUpLevelIconMenuButtonItem", "createAvailableDrawables() ++");
		// Builds only when neither icon exists yet; afterwards the off icon is reused and the on
		// icon is rebuilt by getImageDrawable.
		if (m_MakeupOnIconDrawable == null && m_MakeupOffIconDrawable == null) {
			String offStr = getContext().getResources().getString(R.string.off_capital);
			MenuIconDrawable offDrawable = new MenuIconDrawable(m_Res);
			offDrawable.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_makeup_off), mTitleString, offStr, m_drawableWidth);
			m_MakeupOffIconDrawable = offDrawable;
			// Also computes the level margins and caches an initial on icon.
			updateDrawable();
		}
		
	}
	  /**
     * Create the makeup-on icon showing the current makeup level.
     * 
     */
    private MenuIconDrawable updateDrawable()
    {    	
      LOG.V("MakeUpLevelIconMenuButtonItem", "updateDrawable() ++");
  	  // The bitmap is as wide as the menu-icon dimension and as tall as the off icon's intrinsic
  	  // height, so both states share one height.
  	  int icon_width = getContext().getResources().getDimensionPixelSize(R.dimen.resolution_menu_icon_width);
  	  int icon_height = getContext().getResources().getDrawable(R.drawable.camera_icon_btn_makeup_off).getIntrinsicHeight();
  	  MenuIconDrawable OnDrawable = new MenuIconDrawable(m_Res);
  	  Bitmap bitmap = Bitmap.createBitmap(icon_width, icon_height, Bitmap.Config.ARGB_8888);
  		  
  	  Canvas canvas = new Canvas(bitmap);
  	  Paint textpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  	  Rect bounds = new Rect();
  	  // Margins are recomputed for these dimensions before the digits are placed.
  	  calculateIconPadding(icon_width,icon_height);
  	  
  	  // A throwaway TextView supplies color, size and typeface from the style, so the paint
  	  // matches the menu's text appearance.
  	  TextView textView = new TextView(getContext());
  	  textView.setTextAppearance(getContext(), R.style.fixed_camera_24);
  	  // Locale.US keeps the digits in Western form whatever the device locale is.
  	  String MakeUpLevelString = String.format(Locale.US, "%d",getMakeUpLevel());
  	  textpaint.setColor(textView.getCurrentTextColor());
  	  textpaint.setTextSize(textView.getTextSize());
  	  textpaint.setTypeface(textView.getTypeface());
  	  textpaint.getTextBounds(MakeUpLevelString,0,MakeUpLevelString.length(),bounds);
  	  int largeTextWidth = (int)textpaint.measureText(MakeUpLevelString);
  	  int largeTextHeight = bounds.height();
  	  
  	  // Horizontally, the space between the margins is split evenly around the text: with width
  	  // 100, left margin 30 and a 20-pixel digit, x = 30 + (100 - 60 - 20) / 2 = 40, which centers
  	  // it. Vertically, y is the baseline, set at the top margin plus the text height.
  	  canvas.drawText(MakeUpLevelString, m_MakeupLevelIconLeftMargin+(icon_width-m_MakeupLevelIconLeftMargin*2-largeTextWidth)/2, m_MakeupLevelIconTopMargin+largeTextHeight, textpaint);
  	  // The drawn bitmap becomes the on icon with the title and the on label, then it is cached
  	  // and returned.
  	  OnDrawable.setupIconDrawable(bitmap, mTitleString, getContext().getResources().getString(R.string.on_capital),m_drawableWidth);
  	  m_MakeupOnIconDrawable = OnDrawable;
  	  LOG.V("MakeUpLevelIconMenuButtonItem", "updateDrawable() --");
  	  return OnDrawable;
      }
    
	 /**
	 * Calculate the position of makeup Level String.
	 * 
	 */
   private void calculateIconPadding(int iconWidth,int iconHeight)
    {
	   TextView textView = new TextView(getContext());
	   textView.setTextAppearance(getContext(), R.style.fixed_camera_24);
	   // Measures "10", the longest string mapToLevel can produce, so one pair of margins fits
	   // every level from 0 to 10.
	   String Level = "10";
      
       Paint textpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
       Rect bounds = new Rect();
       textpaint.setColor(textView.getCurrentTextColor());
       textpaint.setTextSize(textView.getTextSize());
       textpaint.setTypeface(textView.getTypeface());
       textpaint.getTextBounds(Level,0,Level.length(),bounds);
       int largeTextWidth = (int)textpaint.measureText(Level);
       int largeTextHeight = bounds.height();

   	   // Centers the "10" box horizontally: width 100 and text width 40 give 30. A negative
   	   // result, when the text is wider than the icon, is clamped to 0.
   	   m_MakeupLevelIconLeftMargin = (iconWidth - largeTextWidth) / 2;
   	   if(m_MakeupLevelIconLeftMargin < 0){
   		   m_MakeupLevelIconLeftMargin=0;
   	   }
   	   // Same centering vertically, using the measured glyph height, and it is also clamped to 0.
   	   m_MakeupLevelIconTopMargin = (iconHeight - largeTextHeight) / 2;
   	   if(m_MakeupLevelIconTopMargin < 0){
   		   m_MakeupLevelIconTopMargin=0;
   	   }
    }
	 /**
	 * Get the level  of MakeUp  on the current camera.
	 * 
	 */
  private int getMakeUpLevel(){
	  float interval = 0;
	  // The main and front cameras keep separate level settings; the one for the active camera
	  // type is read as a float and mapped to 0 to 10.
	  if(((HTCCamera) getContext()).cameraType.getValue().isMainCamera()){
		  interval =((HTCCamera) getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_MAIN_FACE_BEAUTIFIER_LEVEL).floatValue();
	  }else{
		  interval =((HTCCamera) getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL).floatValue();
	  }
	   LOG.V("MakeUpLevelIconMenuButtonItem", "getMakeUpLevel() interval - " + interval);	
      return mapToLevel(interval);
  } 
  /**
	 * Map the float value to a Makeup Level number.
	 * 
	 */
  public static int mapToLevel(float value){
  	// Clamps to the range 0 to 1, then scales to tenths with rounding: -0.2 gives 0, 0.46 gives 5
  	// and 1.7 gives 10.
  	if( value<0 )
  		value = (float)0.0;
  	else if(value > 1.0)
  		value = (float)1.0;
  	return Math.round(value * 10);
  }
  
  /**
	 * Check and refresh the custom HDR state.
	 * 
	 */
  private void checkCustomHdrState(Boolean isLiveMakeUpOn){
		// Does anything only when makeup was just turned off on the front camera in photo mode
		// outside service mode.
		if( !isLiveMakeUpOn && m_CameraActivity!=null &&
				m_CameraActivity.cameraType.getValue().isFrontCamera() && 
				m_CameraActivity.cameraMode.getValue() == CameraMode.Photo &&
				!m_CameraActivity.isServiceMode()) {
			if(m_EffectManager == null ) {
				m_EffectManager = m_CameraActivity.getComponentManager().getComponent(IEffectManager.class);
			}
			if( m_EffectManager != null ) {
				if(m_CaptureModeManager == null ) {
					m_CaptureModeManager = m_CameraActivity.getComponentManager().getComponent(ICaptureModeManager.class);
				}
				// Also requires the front-camera capture mode; both component managers are fetched
				// once and cached.
				if( m_CaptureModeManager != null &&
					m_CaptureModeManager.captureMode.getValue() instanceof FrontCameraCaptureMode ) {
					CameraSettings cameraSettings = 
							m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);
					if( cameraSettings != null ) {
						FlashMode flashMode = cameraSettings.flashMode.getValue();
						// With flash off, the scene saved under the front-camera custom scene key
						// is restored. If none is saved, the default is auto-HDR when the front
						// auto-HDR support flag is set, and auto otherwise.
						if( flashMode == FlashMode.Off ) {
							Boolean getHdrSupport = cameraSettings.getBoolean("pref_camera_front_autohdr_support", false);
							// when flash off, auto check if there is any custom scene coming up
							EffectBase effect = m_EffectManager.findEffect(m_EffectManager
									.findEffectClass(cameraSettings.getString(
											PREF_FRONTCAM_CUSTOM_PHOTOSCENE, getHdrSupport?"autohdr":"auto")));
							Class<? extends EffectBase> bestFrontScene = effect.getClass();	
							m_EffectManager.setCurrentScene(bestFrontScene);
						}
					}
				}
			}
		}
	}
}
