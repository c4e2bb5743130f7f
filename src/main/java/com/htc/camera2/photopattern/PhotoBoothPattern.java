package com.htc.camera2.photopattern;

import com.htc.camera2.debug.Debugger;
import com.htc.camera2.rotate.UIRotation;

/**
 * Represents the PhotoBooth pattern object.
 */
public abstract class PhotoBoothPattern
{
    /**
     * Every pattern starts in landscape until a subclass changes it.
     */
    protected UIRotation mOrientation = UIRotation.Landscape;

    /**
     * Construct an this PhotoBoothPattern object.
     * 
     * @param name The name of to be created PhotoBoothPattern.
     */
    protected PhotoBoothPattern(String name)
    {
        // A null name is logged and rejected, so getName never returns null. The name cannot
        // change afterwards.
        if (name == null)
        {
            Debugger.printArgumentNullLog("name");
            throw new IllegalArgumentException();
        }
        m_Name = name;
    }

    //
    // Public instance methods
    //

    /**
     * Get the name of this object.
     */
    public String getName()
    {
        return m_Name;
    }

    //
    // Private fields
    //
    private final String m_Name;
}
