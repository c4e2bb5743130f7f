/*
 * Shows the current photo or video capture resolution as an icon on the main bar, and steps to the
 * next resolution each time it is tapped. updateDrawable builds two maps of icons keyed by
 * "WIDTHxHEIGHT": photo icons are drawn at runtime from the aspect ratio text and a megapixel
 * label, and video icons use fixed bitmaps for known sizes. The constructor registers a change
 * callback on both resolution lists through the camera thread, and the callback reposts
 * updateDrawable through the activity. preloadDrawables builds a spare instance ahead of time, and
 * the public constructor adopts its maps. mLock serialises onClicked, getImageDrawable and
 * updateDrawable over the shared maps.
 */
package com.htc.camera2.mainbar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.PreLoader;
import com.htc.camera2.R;
import com.htc.camera2.Resolution;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.widget.ShadowTextRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A button item for resolution selection.
 */
public class ResolutionIconMenuButtonItem extends IconMenuButtonItem
{
    //=============================================================
    // Constants
    //=============================================================

    /** Used for internal preloading mechanism **/
    private final static String PRELOAD_OBJ_KEY = "ResolutionIcons";


    //=============================================================
    // Fields
    //=============================================================

    private HTCCamera mCameraActivity = null;
    /**
     * Source of the current resolutions and their lists; when null, onClicked only runs the base
     * behaviour and getButtonInfo returns null.
     */
    private ICaptureResolutionManager m_ResolutionManager = null;

    /**
     * Photo icons keyed by generateKey, holding only the resolutions updateDrawable picked. Null
     * until createAvailableDrawables runs or a preloaded object is adopted, and updateDrawable
     * does nothing while it is null.
     */
    private HashMap<String, MenuIconDrawable> m_PhotoIconDrawablesMap;
    /**
     * Video icons keyed by generateKey, with one entry for each resolution in the manager's video
     * list.
     */
    private HashMap<String, MenuIconDrawable> m_VideoIconDrawablesMap;
    /**
     * Photo resolutions that onClicked cycles through, in the order updateDrawable added them:
     * qualifying regular ones in list order, then the largest wide, largest square and largest
     * ultra-wide.
     */
    private ArrayList<Resolution> m_PhotoResolutionList;

    private String mTitleString = null;
    /**
     * Passed as the label text of every video icon built in generateDrawable.
     */
    private String mVideoTitleString = null;

    /**
     * Filled by calculateIconPadding before each photo icon is drawn, and used to place the aspect
     * ratio text inside the bitmap.
     */
    private int m_PhotoIconTopMargin = 0;
    private int m_PhotoIconLeftMargin = 0;

    /**
     * Fallback icons returned by getImageDrawable when the current resolution has no entry;
     * updateDrawable resets them to the icon of the first listed resolution.
     */
    private Drawable m_PhotoIconDrawable = null;
    private Drawable m_VideoIconDrawable = null;
    /**
     * Held by onClicked, getImageDrawable and updateDrawable so the maps and the cycle list are
     * not rebuilt while another of them reads them.
     */
    private Object mLock = new Object();
    //=============================================================
    // Constructor
    //=============================================================

    public ResolutionIconMenuButtonItem(HTCCamera cameraActivity)
    {
        // Only this constructor wires list-change callbacks and adopts preloaded icons; the
        // private constructor does neither.
        super(cameraActivity);
        this.mCameraActivity = cameraActivity;
       
        // Looked up through the camera thread's component manager and may be null, which the click
        // and button-info paths check for.
        this.m_ResolutionManager = mCameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        
        // Fires whenever either resolution list changes, on whatever thread raised the change, and
        // defers the icon rebuild to the activity's invokeAsync rather than running it in place.
        final PropertyChangedCallback callback = new PropertyChangedCallback()
        {
            public void onPropertyChanged(Property sender, PropertyChangedEventArgs e)
            {
               
                mCameraActivity.invokeAsync(new Runnable()
                {
                    public void run()
                    {
                        updateDrawable();
                    }
                });
               
            }
        };
        
        // Fetched again as a final local so the anonymous Runnable below can capture it.
        final ICaptureResolutionManager resolutionManager = mCameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        CameraThread cameraThread = mCameraActivity.getCameraThread();
        // Registration runs later on the camera thread, so list changes made before that Runnable
        // executes do not reach the callback.
        cameraThread.invokeAsync(new Runnable()
        {
            public void run() 
            {
                LOG.V("ResolutionIconMenuButtonItem", "add ResolutionManager resolutionList changeCallback!!! ");
                resolutionManager.photoResolutionList.addChangedCallback(callback);
                resolutionManager.videoResolutionList.addChangedCallback(callback);
            }                
        });  
        
        
        
        // Apply preloaded drawables
        PreLoader preLoader = cameraActivity.getPreLoader();
        // Takes the instance that preloadDrawables queued under the same key; when none was queued
        // this is null, and the maps stay null until createAvailableDrawables is called.
        ResolutionIconMenuButtonItem preloadedObject = (ResolutionIconMenuButtonItem) preLoader.takeAny(PRELOAD_OBJ_KEY);
        if(preloadedObject != null)
        {
            // The references are taken over directly, so this item works on the very maps and list
            // the preloaded object built.
            this.m_PhotoIconDrawablesMap = preloadedObject.m_PhotoIconDrawablesMap;
            this.m_VideoIconDrawablesMap = preloadedObject.m_VideoIconDrawablesMap;
            this.m_PhotoResolutionList   = preloadedObject.m_PhotoResolutionList;
            this.mTitleString = preloadedObject.mTitleString;
            this.mVideoTitleString = preloadedObject.mVideoTitleString;
        }
        
    }
    
  
    //=============================================================
    // Constructor (Internal)
    //=============================================================

    private ResolutionIconMenuButtonItem(HTCCamera cameraActivity, ICaptureResolutionManager resolutionManager)
    {
        // Builds an instance with no callbacks and no preloader lookup; only preloadDrawables uses
        // it, as a carrier for icons built in advance.
        super(cameraActivity);
        this.mCameraActivity = cameraActivity;
        this.m_ResolutionManager = resolutionManager;        
    }
    
    
    //=============================================================
    // Public methods
    //=============================================================

    public static void preloadDrawables(HTCCamera cameraActivity)
    {
        // Touch shadow text renderer
        ShadowTextRenderer.touch();
        
        // Resolved on the caller's thread before the task is queued, so the task captures a
        // manager that already exists.
        final ICaptureResolutionManager resolutionManager = cameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        // The task builds a bare instance and fills its maps, letting the public constructor later
        // take over ready-made icons instead of drawing them itself.
        final PreLoader.CreateObjectTask<ResolutionIconMenuButtonItem> preloadTask = new PreLoader.CreateObjectTask<ResolutionIconMenuButtonItem>()
        {
            public ResolutionIconMenuButtonItem createObject()
            {
                ResolutionIconMenuButtonItem resolutionIconMenuItem = new ResolutionIconMenuButtonItem(cameraActivity, resolutionManager);
                // Resolution drawables are not created by this constructor, create them manually
                resolutionIconMenuItem.createAvailableDrawables();
                return resolutionIconMenuItem;
            }
        };
        
        // Queued under PRELOAD_OBJ_KEY, the key the public constructor passes to takeAny.
        cameraActivity.getPreLoader().loadAny(PRELOAD_OBJ_KEY, preloadTask);
    }


    //=============================================================
    // Overrides / Event handlers
    //=============================================================

    @Override
    protected boolean onClicked()
    {
        // Holding the lock keeps updateDrawable from clearing m_PhotoResolutionList while it is
        // being walked below.
        synchronized (mLock) {
            if(this.m_ResolutionManager == null)
            {
                return super.onClicked();
            }
            
            List<Resolution> resolutionList = null;        
            ArrayList<Resolution> resolutionArrayList = null;
            Resolution curResolution = null;
            int resolutionListIndex  = 0;
            
            // Get the resolution list
            if(mCameraActivity.cameraMode.getValue() == CameraMode.Photo)
            {
                // Photo mode cycles only through resolutions that got an icon, not through the
                // manager's full photo list.
                resolutionArrayList = this.m_PhotoResolutionList;
                curResolution = this.m_ResolutionManager.photoResolution.getValue();            
                if(resolutionArrayList == null || resolutionArrayList.isEmpty())
                {
                    return super.onClicked();
                }
            }
            else if(mCameraActivity.cameraMode.getValue() == CameraMode.Video)
            {
                // Video mode cycles through the manager's full list, since every video resolution
                // gets an entry in the map.
                resolutionList = this.m_ResolutionManager.videoResolutionList.getValue();
                curResolution = this.m_ResolutionManager.videoResolution.getValue();
                if(resolutionList == null || resolutionList.isEmpty())
                {
                    return super.onClicked();
                }
            }

            // Calculate the next index        
            Resolution nextResolution = null;
            if(mCameraActivity.cameraMode.getValue() == CameraMode.Photo)
            {
                // Counts the entries before the first one equal to the current resolution; if none
                // matches, the index ends equal to the list size.
                for(Resolution target : resolutionArrayList)
                {
                    if(!target.equals(curResolution))
                    {
                        resolutionListIndex++;
                    }
                    else
                    {
                        break;
                    }
                }
                
                // Wraps around: with [A, B, C], a current value of C gives index 2 ≥ 2 and picks
                // A, A gives index 0 and picks B, and an unmatched value gives index 3 and also
                // picks A.
                if(resolutionListIndex >= resolutionArrayList.size()-1)
                {
                    nextResolution = resolutionArrayList.get(0);
                }
                else
                {
                    nextResolution = resolutionArrayList.get(resolutionListIndex+1);
                }
            }
            else if(mCameraActivity.cameraMode.getValue() == CameraMode.Video)
            {
                for(Resolution video : resolutionList)
                {
                    if(!video.equals(curResolution))
                    {
                        resolutionListIndex++;
                    }
                    else
                    {
                        break;
                    }
                }
                
                if(resolutionListIndex >= resolutionList.size()-1)
                {
                    nextResolution = resolutionList.get(0);
                }
                else
                {
                    nextResolution = resolutionList.get(resolutionListIndex+1);
                }
            }
        
            // The manager is updated first, then resolutionSelectedEvent announces the same chosen
            // resolution.
            if(mCameraActivity.cameraMode.getValue() == CameraMode.Photo)
                m_ResolutionManager.setPhotoResolution(nextResolution);
            else if(mCameraActivity.cameraMode.getValue() == CameraMode.Video)
                m_ResolutionManager.setVideoResolution(nextResolution);
            ((HTCCamera)this.getContext()).resolutionSelectedEvent.raise(this, new OneValueEventArgs<Resolution>(nextResolution));
            
            return super.onClicked();            
        }
    }

    @Override
    protected Drawable getImageDrawable()
    {LOG.V("ResolutionIconMenuButtonItem", "ResolutionIconMenu - getImageDrawable()");
    // synchronized is reentrant, so the updateDrawable calls below can take mLock again on this
    // thread.
    synchronized (mLock) {
        Drawable imageDrawable = null;
        if(mCameraActivity.cameraMode.getValue() == CameraMode.Photo)
        {
            Resolution photoResolution = this.m_ResolutionManager.photoResolution.getValue();
            if (photoResolution != null)
            {                
                // A miss means the current resolution has no icon, possibly because the maps were
                // built from an older list, so the maps are rebuilt once and the lookup is
                // retried.
                imageDrawable = this.m_PhotoIconDrawablesMap.get(generateKey(photoResolution));
                if(imageDrawable == null ) {
                    LOG.V("ResolutionIconMenuButtonItem", " getImageDrawable() - retry updateDrawable again");
                    updateDrawable();
                    imageDrawable = this.m_PhotoIconDrawablesMap.get(generateKey(photoResolution));
                    if (imageDrawable == null) {
                        LOG.W("ResolutionIconMenuButtonItem", "getImageDrawable() - no available Photo icon, use default icon");
                        imageDrawable = this.m_PhotoIconDrawable;
                    }
                } else {
                    // Remembers the first icon found as the fallback when updateDrawable left
                    // none.
                    if(this.m_PhotoIconDrawable == null)
                        this.m_PhotoIconDrawable = imageDrawable;
                }
                // The accessibility description is refreshed each time the icon is fetched, so it
                // follows the resolution that is currently set.
                setContentDescription(getTalkbackString(photoResolution));
            }
            else
            {
                LOG.W("ResolutionIconMenuButtonItem", " getImageDrawable() photo resolution is Null, use default icon");
                imageDrawable = this.m_PhotoIconDrawable;
            }
        }
        else if(mCameraActivity.cameraMode.getValue() == CameraMode.Video)
        {
            Resolution videoResolution = this.m_ResolutionManager.videoResolution.getValue();            
                   
            if(videoResolution != null)
            {   
                // Same miss, rebuild and retry path as the photo branch, using the video map.
                imageDrawable = this.m_VideoIconDrawablesMap.get(generateKey(videoResolution));
                if(imageDrawable == null) {
                    LOG.V("ResolutionIconMenuButtonItem", " getImageDrawable() - retry updateDrawable again");
                    updateDrawable();
                    imageDrawable = this.m_VideoIconDrawablesMap.get(generateKey(videoResolution));
                    if(imageDrawable == null) {
                        LOG.W("ResolutionIconMenuButtonItem", "getImageDrawable() - no available Video icon, use default icon");
                        imageDrawable = this.m_VideoIconDrawable;
                    }
                } else {
                    if(this.m_VideoIconDrawable == null)
                        this.m_VideoIconDrawable = imageDrawable;
                }
                setContentDescription(getTalkbackString(videoResolution));
            }
            else
            {   
                LOG.W("ResolutionIconMenu", " getImageDrawable() - video resolution is Null");
                imageDrawable = this.m_VideoIconDrawable;
            }
        }
        
        return imageDrawable;
    }
    }
    
    /**
     * Builds the maps only once: the null check on the photo map makes later calls do nothing, and
     * preloaded instances arrive with the maps already set.
     */
    @Override
    protected void createAvailableDrawables()
    {           
        if(this.m_PhotoIconDrawablesMap == null)
        {
            this.m_PhotoIconDrawablesMap = new HashMap<String, MenuIconDrawable>();     
            this.m_VideoIconDrawablesMap = new HashMap<String, MenuIconDrawable>();  
            this.m_PhotoResolutionList = new ArrayList<Resolution>();
            // The strings are resolved before updateDrawable so that video icons get their label
            // text.
            this.mTitleString = this.getContext().getResources().getString(R.string.icon_menu_item_resolution_txt);
            this.mVideoTitleString = this.getContext().getResources().getString(R.string.icon_menu_item_video_quality_txt);
            updateDrawable();
           
        }
    }
        
    private void updateDrawable()
    {
        LOG.V("ResolutionIconMenuButtonItem", "ResolutionIconMenu - updateDrawable() ++");
        synchronized (mLock) {
        // Returning early keeps the callback and getImageDrawable from touching maps that have not
        // been created yet.
        if(this.m_PhotoIconDrawablesMap == null)
        {   
            return;
        }
        
        // Both lists are read from this freshly looked-up manager, while the supported size modes
        // come from the m_ResolutionManager field.
        ICaptureResolutionManager resolutionManager = mCameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        
        // Icon height is borrowed from the intrinsic height of the timer-off drawable, and icon
        // width comes from a dedicated dimension.
        int iconWidth = this.getContext().getResources().getDimensionPixelSize(R.dimen.resolution_menu_icon_width);        
        int iconHeight = this.getContext().getResources().getDrawable(R.drawable.camera_icon_btn_timer_off).getIntrinsicHeight();        
        List<Resolution> resolutionList = resolutionManager.photoResolutionList.getValue();
        // Lets only the first regular resolution with the regular aspect ratio get an icon in each
        // rebuild.
        boolean bIsRegularReachLimit = false;


        List<PhotoSizeMode> supportedPhotoSizeModes = m_ResolutionManager.photoSizeModes.getValue();
        // Update drawables of photo resolution icons
        if(resolutionList != null && supportedPhotoSizeModes != null)
        {
            // Both collections and the fallback are emptied first, so resolutions that left the
            // list do not keep stale icons.
            this.m_PhotoIconDrawablesMap.clear();
            this.m_PhotoResolutionList.clear();
            m_PhotoIconDrawable = null;        
            Resolution maxWideResolution = null;
            Resolution maxSquareResolution = null;
            Resolution maxUltraWideResolution = null;
            // Regular resolutions get an icon right away; for wide, square and ultra-wide only the
            // largest by pixel count is tracked, and its icon is added after the loop.
            for(Resolution resolution : resolutionList)
            {
                MenuIconDrawable drawable = null;
                if(resolution.photoSizeMode == PhotoSizeMode.Wide)
                {
                    if(supportedPhotoSizeModes.contains(PhotoSizeMode.Wide))
                    {
                        if(maxWideResolution == null)
                        {
                            maxWideResolution = resolution;
                        }
                        else
                        {
                            // A strict less-than keeps the earlier entry on ties; for example,
                            // 4000×3000 = 12,000,000 beats 3840×2160 = 8,294,400.
                            if((maxWideResolution.getWidth()*maxWideResolution.getHeight()) <
                                    resolution.getWidth()*resolution.getHeight())
                            {
                                maxWideResolution = resolution;
                            }
                        }
                    }
                }
                else if(resolution.photoSizeMode == PhotoSizeMode.Regular)
                {
                    final CameraType cameraType = mCameraActivity.cameraType.getValue();
                    // With UltraPixel, UltraPixel resolutions of the regular aspect ratio are listed as well
                    if(FeatureConfig.IsUltraPixelSupported(cameraType)) {

                        if(supportedPhotoSizeModes.contains(PhotoSizeMode.Regular) && bIsRegularReachLimit == false) {
                            final AspectRatio regularAspect = cameraType.getRegularAspectRatio();
                            if (AspectRatio.getAspectRatio(resolution) == regularAspect) {
                                drawable = generateDrawable(resolution, iconWidth, iconHeight, true);
                                bIsRegularReachLimit = true;
                            }
                        }

                        // When a resolution passes both checks, the drawable built here replaces
                        // the one built just above.
                        if(supportedPhotoSizeModes.contains(PhotoSizeMode.Regular) &&
                           DisplayDevice.isUltraPixelResolution(mCameraActivity.cameraType.getValue(), resolution) ) {
                            final AspectRatio regularAspect = cameraType.getRegularAspectRatio();
                            if (AspectRatio.getAspectRatio(resolution) == regularAspect) {
                                drawable = generateDrawable(resolution, iconWidth, iconHeight, true);
                            }
                        }
                    } else {
                        // Without UltraPixel, only the first regular resolution matching the
                        // camera's regular aspect ratio gets an icon, and later ones are skipped.
                        if(supportedPhotoSizeModes.contains(PhotoSizeMode.Regular) && bIsRegularReachLimit == false) {
                            final AspectRatio regularAspect = cameraType.getRegularAspectRatio();
                            if (AspectRatio.getAspectRatio(resolution) == regularAspect) {
                                drawable = generateDrawable(resolution, iconWidth, iconHeight, true);
                                bIsRegularReachLimit = true;
                            }
                        }
                    }
                }
                else if(resolution.photoSizeMode == PhotoSizeMode.Square)
                {
                    if(supportedPhotoSizeModes.contains(PhotoSizeMode.Square))
                    {
                       if(maxSquareResolution == null)
                       {
                           maxSquareResolution = resolution;
                       }
                       else
                       {
                           if((maxSquareResolution.getWidth()*maxSquareResolution.getHeight()) <
                                   resolution.getWidth()*resolution.getHeight())
                           {
                               maxSquareResolution = resolution;
                           }
                       }
                    
                    }
                }
                else if(resolution.photoSizeMode == PhotoSizeMode.UltraWide)
                {
                    if(supportedPhotoSizeModes.contains(PhotoSizeMode.UltraWide))
                    {
                       if(maxUltraWideResolution == null)
                       {
                           maxUltraWideResolution = resolution;
                       }
                       else
                       {
                           if((maxUltraWideResolution.getWidth()*maxUltraWideResolution.getHeight()) <
                                   resolution.getWidth()*resolution.getHeight())
                           {
                               maxUltraWideResolution = resolution;
                           }
                       }
                    }
                }
                
                // Only resolutions that got a drawable enter the map and the cycle list; inside
                // this loop that means regular ones only.
                if(drawable != null)
                {
                    String drawableKey = generateKey(resolution);                
                    this.m_PhotoIconDrawablesMap.put(drawableKey, drawable);
                    // The m_PhotoResolutionList is for decide the resolution list using in the resolution hot key
                    // only regular/wide/square/UWW are using
                    this.m_PhotoResolutionList.add(resolution);
                }
            }
        
            // The largest wide, square and ultra-wide resolutions are appended in this fixed
            // order, which sets where they fall in the tap cycle.
            if(maxWideResolution != null)
            {
                MenuIconDrawable drawable = generateDrawable(maxWideResolution, iconWidth, iconHeight, true);
                if(drawable != null)
                {
                    String drawableKey = generateKey(maxWideResolution);                
                    this.m_PhotoIconDrawablesMap.put(drawableKey, drawable);
                 // The m_PhotoResolutionList is for decide the resolution list using in the resolution hot key
                    // only regular/wide/square/UWW are using
                    this.m_PhotoResolutionList.add(maxWideResolution);
                }
            }      
            
            if(maxSquareResolution != null)
            {
                MenuIconDrawable drawable = generateDrawable(maxSquareResolution, iconWidth, iconHeight, true);
                if(drawable != null)
                {
                    String drawableKey = generateKey(maxSquareResolution);                
                    this.m_PhotoIconDrawablesMap.put(drawableKey, drawable);
                 // The m_PhotoResolutionList is for decide the resolution list using in the resolution hot key
                    // only regular/wide/square/UWW are using
                    this.m_PhotoResolutionList.add(maxSquareResolution);
                }
            }   
                         
            if(maxUltraWideResolution != null)
            {
                MenuIconDrawable drawable = generateDrawable(maxUltraWideResolution, iconWidth, iconHeight, true);
                if(drawable != null)
                {
                    String drawableKey = generateKey(maxUltraWideResolution);                
                    this.m_PhotoIconDrawablesMap.put(drawableKey, drawable);
                 // The m_PhotoResolutionList is for decide the resolution list using in the resolution hot key
                    // only regular/wide/square/UWW are using
                    this.m_PhotoResolutionList.add(maxUltraWideResolution);
                }
            }                    
            

            // The fallback is the icon of the manager's first photo resolution, and stays null
            // when that resolution received no icon, such as a wide size that is not the largest.
            if(resolutionList.size()>0)
            {
                Resolution drawableResolution = resolutionList.get(0);
                if(drawableResolution != null)
                {
                    m_PhotoIconDrawable = this.m_PhotoIconDrawablesMap.get(generateKey(drawableResolution));
                }        
            }
        }
        else
        {
            LOG.W("ResolutionIconMenuButtonItem", "updateDrawable() Photo resolutionList == null.");
        }
        
        List<Resolution> videoResolutionList = resolutionManager.videoResolutionList.getValue();
        
        // Update drawables of video resolution icons
        if(videoResolutionList != null)
        {
            // Every listed video resolution is put into the map whether or not its size matches
            // one of the known icons.
            this.m_VideoIconDrawablesMap.clear();
            m_VideoIconDrawable= null;                
            for(Resolution video : videoResolutionList)
            {
                MenuIconDrawable videoDrawable = generateDrawable(video, iconWidth, iconHeight, false);
                String drawableKey = generateKey(video);
                this.m_VideoIconDrawablesMap.put(drawableKey, videoDrawable);
            }
            
            // The fallback video icon is the one for the first entry of the list.
            if(videoResolutionList.size()>0)
            {
                Resolution drawableResolution = videoResolutionList.get(0);
                if(drawableResolution != null)
                {
                    m_VideoIconDrawable = this.m_VideoIconDrawablesMap.get(generateKey(drawableResolution));
                }        
            }
        }
        else
        {
            LOG.W("ResolutionIconMenuButtonItem", "updateDrawable() Video resolutionList == null.");            
        }
    }
        LOG.V("ResolutionIconMenuButtonItem", "ResolutionIconMenu - updateDrawable() --");
    }
    
    private MenuIconDrawable generateDrawable(Resolution resolution, int iconWidth, int iconHeight, boolean isPhotoType)
    {
        // The returned drawable is never null; for a video size none of the branches match, it is
        // returned without setupIconDrawable having been called.
        MenuIconDrawable drawable = new MenuIconDrawable(this.m_Res);
        if(isPhotoType)
        {
            // A bitmap the size of the icon, onto which the aspect ratio text is drawn.
            Bitmap drawableIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(drawableIcon);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Rect bounds = new Rect();
            
            // Check icon padding for photo resolution
            calculateIconPadding(iconWidth, iconHeight);
            
            TextView textBackground = new TextView(this.getContext());
            // The text style applied here is the same one calculateIconPadding measures with, so
            // the margins match the drawn text.
            textBackground.setTextAppearance(this.getContext(), R.style.fixed_camera_24); 
            
            String aspectRatio = resolution.getResolutionScreenRatioDescription();                                                        
            paint.setColor(textBackground.getCurrentTextColor());
            paint.setTextSize(textBackground.getTextSize());
            paint.setTypeface(textBackground.getTypeface());
            paint.getTextBounds(aspectRatio, 0, aspectRatio.length(), bounds);
            
            int textWidth = (int) paint.measureText(aspectRatio);
            int textHeight = bounds.height();                  
        
            // Centres the text between the side margins: for iconWidth 100, a left margin of 20
            // and text width 50, x = (100 − 40 − 50)/2 + 20 = 25. The baseline sits textHeight
            // below the top margin, so the top of the text lands near that margin.
            c.drawText(aspectRatio, (iconWidth-(m_PhotoIconLeftMargin*2)-textWidth)/2 + this.m_PhotoIconLeftMargin, 
                        textHeight + m_PhotoIconTopMargin, paint);
            
            // The megapixel label is passed as the drawable's text, next to the drawn aspect ratio
            // bitmap.
            String resolutionSize = generatePhotoResolutionSize(resolution);
            drawable.setupIconDrawable(drawableIcon, resolutionSize, "", this.m_drawableWidth);
        }
        else
        {
            // Video icons are chosen by exact size; heights of 2176, 1088 and 544 are treated the
            // same as 2160, 1080 and 540.
            int distinctWidth = resolution.getWidth();
            int distincHeight = resolution.getHeight();
            if((distinctWidth==3840 && distincHeight==2160) || (distinctWidth==3840 && distincHeight==2176))
            {
                drawable.setupIconDrawable(this.getResBitmap(R.drawable.camera_icon_btn_quality_4k), this.mVideoTitleString, "", this.m_drawableWidth);
            }
            else if((distinctWidth==1920 && distincHeight==1080) || (distinctWidth==1920 && distincHeight==1088))
            {
                drawable.setupIconDrawable(this.getResBitmap(R.drawable.camera_icon_btn_quality_fhd), this.mVideoTitleString, "", this.m_drawableWidth);
            }
            else if(distinctWidth==1280 && distincHeight==720)
            {
                drawable.setupIconDrawable(this.getResBitmap(R.drawable.camera_icon_btn_quality_hd), this.mVideoTitleString, "", this.m_drawableWidth);
            }
            else if((distinctWidth==960 && distincHeight==540) || (distinctWidth==960 && distincHeight==544))
            {
                drawable.setupIconDrawable(this.getResBitmap(R.drawable.camera_icon_btn_quality_qhd), this.mVideoTitleString, "", this.m_drawableWidth);
            }
            else if(distinctWidth==320 && distincHeight==240)
            {
                drawable.setupIconDrawable(this.getResBitmap(R.drawable.camera_icon_btn_quality_qvga), this.mVideoTitleString, "", this.m_drawableWidth);
            }
            else if(distinctWidth==176 && distincHeight==144)
            {
                drawable.setupIconDrawable(this.getResBitmap(R.drawable.camera_icon_btn_quality_mms), this.mVideoTitleString, "", this.m_drawableWidth);
            }
        }    
        
        return drawable;
    }
    
    //------------------------------------------------------
    // Handle the features for photo menu icons
    //------------------------------------------------------
    private void calculateIconPadding(int iconWidth, int iconHeight)
    {
        // Measures the sample "16:9" with the same text style as the photo icons and centres it
        // inside the icon; negative margins are clamped to 0. For example, iconWidth 100 and
        // textWidth 60 give a left margin of 20, and iconHeight 50 and textHeight 20 give a top
        // margin of 15.
        TextView textBackground = new TextView(this.getContext());
        textBackground.setTextAppearance(this.getContext(), R.style.fixed_camera_24); 
        
        String aspectRatio = "16:9";                                                        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect bounds = new Rect();
        paint.setColor(textBackground.getCurrentTextColor());
        paint.setTextSize(textBackground.getTextSize());
        paint.setTypeface(textBackground.getTypeface());
        paint.getTextBounds(aspectRatio, 0, aspectRatio.length(), bounds);
        
        int textWidth = (int) paint.measureText(aspectRatio);
        int textHeight = bounds.height();     
                
        this.m_PhotoIconLeftMargin = (iconWidth-textWidth)/2;        
        if(m_PhotoIconLeftMargin < 0)
        {
            m_PhotoIconLeftMargin = 0;
        }
        
        this.m_PhotoIconTopMargin = (iconHeight-textHeight)/2;
        if(m_PhotoIconTopMargin < 0)
        {
            m_PhotoIconTopMargin = 0;
        }
    }
    
    private String generatePhotoResolutionSize(Resolution resolution)
    {
        // Rounds to the nearest whole megapixel: 1920×1080 = 2,073,600 plus 500,000 then divided
        // by 1,000,000 gives 2, and 640×480 gives 0, which falls to the "<1 MP" label.
        int resolutionSize = (resolution.getWidth()*resolution.getHeight()+500000)/1000000;
        String strResolutionSize;
        // 4096×3072 is pinned to 12 MP, because the rounding above would give 12,582,912 + 500,000
        // → 13.
        if (resolution.getWidth() == 4096 && resolution.getHeight() == 3072 ) {
            strResolutionSize = String.format(Locale.US, "%d MP", 12);
        } else if(FeatureConfig.isSuperResolutionSupported(mCameraActivity.cameraType.getValue())) {
            // With super resolution the label counts four times the pixels: 2000×1500×4 =
            // 12,000,000, which rounds to 12 MP. This check runs before the UltraPixel one, so it
            // takes precedence.
            resolutionSize = (resolution.getWidth()*resolution.getHeight()*4 + 500000)/1000000;
            strResolutionSize = String.format(Locale.US, "%d MP",resolutionSize);
        } else if(DisplayDevice.isUltraPixelResolution(mCameraActivity.cameraType.getValue(), resolution)){
            // UltraPixel resolutions show a fixed resource string instead of a megapixel count.
            strResolutionSize = String.format(Locale.US, this.getContext().getResources().getString(R.string.icon_menu_ultra_pixel_txt));
        } else {
            if(resolutionSize != 0)
                strResolutionSize = String.format(Locale.US, "%d MP", resolutionSize);
            else
                strResolutionSize = "<1 MP";
        }
        return strResolutionSize;
    }
    
    
    /**
     * Builds keys like "1920x1080" from width and height only, so two resolutions with equal
     * dimensions but different size modes share a key, and the later put replaces the earlier.
     */
    private String generateKey(Resolution resolution)
    {
        Integer resolutionWidth = resolution.getWidth();
        Integer resolutionHeight = resolution.getHeight();
        
        String key = resolutionWidth.toString()+"x"+resolutionHeight.toString();
        
        return key;
    }


    //------------------------------------------------------
    // Talkback
    //------------------------------------------------------
    private String getTalkbackString(final Resolution res)
    {
        // Returns an empty string for invalid input, for an exception, and for video sizes not
        // listed below.
        String strRet="";
        try {
            if(mCameraActivity == null ||
               mCameraActivity.cameraMode == null ||
               res == null
              )
            {
                LOG.E("TAG", "getTalkbackString() invalid parameters");
                return strRet;
            }

            // Which branch runs depends on the activity's current mode, not on the resolution
            // passed in.
            if(mCameraActivity.cameraMode.getValue() == CameraMode.Photo)
            {
                String strResolutionAspect = res.getResolutionScreenRatioDescription();
                String strResolutionSize = generatePhotoResolutionSize(res);
                // Produces "<aspect word> <ratio>, <size>", with the colon in, say, "16:9" and the
                // "MP" in "12 MP" replaced by localised spoken words.
                strRet = String.format("%s %s, %s",
                        this.getContext().getResources().getText(R.string.talkback_photo_resolution_aspect),
                        strResolutionAspect.replace(":", this.getContext().getResources().getText(R.string.talkback_photo_resolution_colon)),
                        strResolutionSize.replace("MP", this.getContext().getResources().getText(R.string.talkback_photo_resolution_megapixel))
                        );
            }else {
                int distinctWidth = res.getWidth();
                int distincHeight = res.getHeight();
                if((distinctWidth==3840 && distincHeight==2160) || (distinctWidth==3840 && distincHeight==2176))
                {
                    strRet = this.getContext().getResources().getText(R.string.talkback_video_quality_4k).toString();
                }
                else if((distinctWidth==1920 && distincHeight==1080) || (distinctWidth==1920 && distincHeight==1088))
                {
                    strRet = this.getContext().getResources().getText(R.string.talkback_video_quality_full_hd).toString();
                }
                else if(distinctWidth==1280 && distincHeight==720)
                {
                    strRet = this.getContext().getResources().getText(R.string.talkback_video_quality_hd).toString();                
                }
                else if((distinctWidth==960 && distincHeight==540) || (distinctWidth==960 && distincHeight==544))
                {
                    strRet = this.getContext().getResources().getText(R.string.talkback_video_quality_qhd).toString();
                }
                else if(distinctWidth==320 && distincHeight==240)
                {
                    strRet = this.getContext().getResources().getText(R.string.talkback_video_quality_qvga).toString();
                }
                else if(distinctWidth==176 && distincHeight==144)
                {
                    strRet = this.getContext().getResources().getText(R.string.talkback_video_quality_mms).toString();
                }            
            }
        } catch (Exception e) {
            LOG.E("TAG", "getTalkbackString() exception:", e);
        }
        return strRet;
    }

    //=============================================================
    // Properties
    //=============================================================

    //----------------------------------------------------
    // Sub popup menu related
    //----------------------------------------------------
    @Override
    protected boolean isSubPopupMenuEnabled()
    {
        // Whether the sub popup menu is offered depends only on this feature flag.
        return FeatureConfig.isAdditionalThirdMenuSupported();
    }

    @Override
    protected IconMenuButtonInfo getButtonInfo()
    {
        IconMenuButtonInfo buttonInfo = null;
        // Returns null when there is no manager, or when the mode is neither photo nor video.
        if(this.m_ResolutionManager == null)
        {
            LOG.E("IconMenuButtonItem", "getButtonInfo - m_ResolutionManager == null");
        } else if(this.mCameraActivity.cameraMode.getValue() == CameraMode.Photo )
        {   
            // The cached info is rebuilt when it is missing, when it reports itself illegal, or
            // when its values no longer equal the manager's current list, so a list change also
            // forces a new one.
            if(mPhotoButtonInfo == null ||
                    mPhotoButtonInfo.isIllegal() ||
                    !mPhotoButtonInfo.getAvailableValues().equals(m_ResolutionManager.photoResolutionList.getValue())) {
                mPhotoButtonInfo = getPhotoButtonInfo();
            }
            buttonInfo = mPhotoButtonInfo;
        }   
        else if(this.mCameraActivity.cameraMode.getValue() == CameraMode.Video)
        {
            if(mVideoButtonInfo == null ||
                    mVideoButtonInfo.isIllegal() ||
                    !mVideoButtonInfo.getAvailableValues().equals(m_ResolutionManager.videoResolutionList.getValue())) {
                mVideoButtonInfo = getVideoButtonInfo();
            }
            buttonInfo = mVideoButtonInfo;
        }
        return buttonInfo;
    }

    private IconMenuButtonInfo mPhotoButtonInfo;
    private IconMenuButtonInfo getPhotoButtonInfo()
    {
        IconMenuButtonInfo buttonInfo = null;
        if(this.m_ResolutionManager == null)
        {
            LOG.E("IconMenuButtonItem", "getPhotoButtonInfo - m_ResolutionManager == null");
        } else if(this.m_PhotoIconDrawablesMap == null) {
            LOG.E("IconMenuButtonItem", "getPhotoButtonInfo - m_PhotoIconDrawablesMap == null");
        }
        else
        {
            // Copies the entries into a new map typed for Drawable; the drawable objects
            // themselves are the same ones held in the photo icon map.
            HashMap<String, Drawable> drawablesMap = new HashMap<String, Drawable>();
            List<Resolution> resolutionList = m_ResolutionManager.photoResolutionList.getValue();
            Iterator<Map.Entry<String, MenuIconDrawable>> iter = this.m_PhotoIconDrawablesMap.entrySet().iterator();
            while(iter.hasNext())
            {
                Map.Entry<String, MenuIconDrawable> entry = iter.next();
                Drawable valueDrawable = entry.getValue();
                drawablesMap.put(entry.getKey(), valueDrawable);
            }
            // The available values are the manager's full photo list, even though the map only has
            // icons for the resolutions updateDrawable picked.
            buttonInfo = new IconMenuButtonInfo(drawablesMap, resolutionList);
        }
        return buttonInfo;
    }

    private IconMenuButtonInfo mVideoButtonInfo;
    private IconMenuButtonInfo getVideoButtonInfo()
    {
        IconMenuButtonInfo buttonInfo = null;
        if(this.m_ResolutionManager == null)
        {
            LOG.E("IconMenuButtonItem", "getVideoButtonInfo - m_ResolutionManager == null");
        }
        else
        {
            HashMap<String, Drawable> drawablesMap = new HashMap<String, Drawable>();
            List<Resolution> resolutionList = m_ResolutionManager.videoResolutionList.getValue();
            // Unlike the main video icons, sizes with no known bitmap are left out of this map
            // while still staying in the list; a null list yields an empty map.
            if (resolutionList != null) for (Resolution video : resolutionList) {
                SubPopupMenuIconDrawable drawable = new SubPopupMenuIconDrawable(m_Res);
                int distinctWidth = video.getWidth();
                int distincHeight = video.getHeight();
                if((distinctWidth==3840 && distincHeight==2160) || (distinctWidth==3840 && distincHeight==2176))
                {
                    drawable.setupIconDrawable(this.getResBitmap(R.drawable.camera_icon_btn_quality_4k), this.m_drawableWidth);
                }
                else if((distinctWidth==1920 && distincHeight==1080) || (distinctWidth==1920 && distincHeight==1088))
                {
                    drawable.setupIconDrawable(this.getResBitmap(R.drawable.camera_icon_btn_quality_fhd), this.m_drawableWidth);
                }
                else if(distinctWidth==1280 && distincHeight==720)
                {
                    drawable.setupIconDrawable(this.getResBitmap(R.drawable.camera_icon_btn_quality_hd), this.m_drawableWidth);
                }
                else if((distinctWidth==960 && distincHeight==540) || (distinctWidth==960 && distincHeight==544))
                {
                    drawable.setupIconDrawable(this.getResBitmap(R.drawable.camera_icon_btn_quality_qhd), this.m_drawableWidth);
                }
                else if(distinctWidth==320 && distincHeight==240)
                {
                    drawable.setupIconDrawable(this.getResBitmap(R.drawable.camera_icon_btn_quality_qvga), this.m_drawableWidth);
                }
                else if(distinctWidth==176 && distincHeight==144)
                {
                    drawable.setupIconDrawable(this.getResBitmap(R.drawable.camera_icon_btn_quality_mms), this.m_drawableWidth);
                }
                else
                {
                    drawable = null;
                }
                if(drawable != null)
                {
                    drawablesMap.put(generateKey(video), drawable);
                }
            }
            // The values passed here are what getButtonInfo later compares against the manager's
            // list to decide when to rebuild.
            buttonInfo = new IconMenuButtonInfo(drawablesMap, resolutionList);
        }

        return buttonInfo;
    }

}
