package com.htc.camera2.photopattern;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.property.BooleanProperty;
import com.htc.camera2.property.Property;

import java.util.ArrayList;

/**
 * Specifies interface of PhotoBooth controller.
 */
public abstract class IPhotoBoothController extends ServiceCameraComponent
{
    /**
     * Define default pattern;
     */
    public static final PhotoBoothPattern DEFAULTPATTERN = new GridPhotoBoothPattern();
    
    /**
     * Gets the collection of supported PhotoBoothPattern.
     * 
     * @return The collection of supported PhotoBoothPattern .
     */
    public static ArrayList< PhotoBoothPattern > getSupportedPattern()
    {
        // Built on the first call and reused after that, so later calls return the same list
        // object.
        if (null == m_AllPatterns)
        {
            ArrayList< PhotoBoothPattern > mPatterns = new ArrayList<>();
            
            // The list order follows m_PatternFactories: grid, then film, then square.
            for (int i = 0; i < IPhotoBoothController.m_PatternFactories.length; ++i)
            {
                PhotoPatternFactory< ? extends PhotoBoothPattern > factory = IPhotoBoothController.m_PatternFactories[i];
                // A factory that throws is logged and skipped, so the list can be shorter than the
                // factory array, or even empty.
                try
                {
                    PhotoBoothPattern pattern = factory.createPattern();
                    if (DisplayDevice.isMTKPlatform() && ( pattern instanceof SquarePhotoBoothPattern) )
                    {
                        // Square pattern is not offered on MTK platform
                    } else {
                        mPatterns.add(pattern);
                    }
                }
                catch (Throwable ex)
                {
                    LOG.E("IPhotoBoothController", "Cannot create pattern by factory '" + factory.getClass().getSimpleName() + "'", ex);
                }
            }
            
            // Published only after the loop ends, so a completed list is never rebuilt.
            m_AllPatterns = mPatterns;
        }
        return m_AllPatterns;
    }
    
    /**
     * Null until getSupportedPattern first runs; subclasses read it directly at their own risk of
     * seeing null.
     */
    protected static ArrayList< PhotoBoothPattern > m_AllPatterns; 
    
    /**
     * Define default factory instances lists;
     */
    private static final PhotoPatternFactory< ? >[] m_PatternFactories = new PhotoPatternFactory<?>[] {
        new GridPhotoBoothPatternFactory(),
        new FilmPhotoBoothPatternFactory(),
        new SquarePhotoBoothPatternFactory()
    };

    /**
     * Start photo booth mode. Does nothing by default.
     * 
     * @param mWaitingTime
     *            Flags for entering photo booth mode.
     * @param pattern
     *            The photobooth pattern to use.
     */
    public void enterPhotoBoothMode(int mWaitingTime, PhotoBoothPattern pattern)
    {
    }

    /**
     * Exit photo booth mode. Does nothing by default.
     * 
     * @param remainTime
     *            Flags for exiting photo booth mode.
     */
    public void exitPhotoBoothMode(int remainTime)
    {
    }


    /**
     * Subclasses decide how a pattern becomes current, for example through currentPattern.
     */
    public abstract void setCurrentPattern(PhotoBoothPattern pattern);

    public Property<PhotoBoothPattern> currentPattern;
    public BooleanProperty isPhotoBoothActive;
    public BooleanProperty isPhotoBoothCountDownEnable;
   
    protected IPhotoBoothController()
    {
        super(null, false, (HTCCamera)null, false);
    }
}
