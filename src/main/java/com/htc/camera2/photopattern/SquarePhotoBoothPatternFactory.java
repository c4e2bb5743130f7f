package com.htc.camera2.photopattern;

/**
 * Implementation of creating square pattern objects.
 */
public final class SquarePhotoBoothPatternFactory extends PhotoPatternFactory<SquarePhotoBoothPattern>
{
    /**
     * Each call builds a fresh pattern; no instance is shared.
     */
    @Override
    public SquarePhotoBoothPattern createPattern()
    {
        return new SquarePhotoBoothPattern();
    }

}
