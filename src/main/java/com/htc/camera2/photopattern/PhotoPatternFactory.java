package com.htc.camera2.photopattern;

/**
 * Base class of photo pattern factory classes.
 * @param <TPattern> Type of representing pattern.
 */
public abstract class PhotoPatternFactory<TPattern extends PhotoBoothPattern>
{
	
	// Public instance methods
    
    /**
     * Create an instance of represented photo pattern.
     * @return Instance of represented photo pattern.
     */
    public abstract TPattern createPattern();
    
}
