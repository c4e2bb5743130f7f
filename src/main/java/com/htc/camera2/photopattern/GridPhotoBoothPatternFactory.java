package com.htc.camera2.photopattern;

/**
 * Implementation of creating grid pattern objects.
 */
public final class GridPhotoBoothPatternFactory extends PhotoPatternFactory<GridPhotoBoothPattern>
{
    /**
     * Each call builds a fresh pattern; no instance is shared.
     */
    @Override
    public GridPhotoBoothPattern createPattern()
    {
        return new GridPhotoBoothPattern();
    }

}
