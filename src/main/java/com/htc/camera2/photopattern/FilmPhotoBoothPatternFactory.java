package com.htc.camera2.photopattern;

/**
 * Implementation of creating film pattern objects.
 */
public final class FilmPhotoBoothPatternFactory extends PhotoPatternFactory<FilmPhotoBoothPattern>
{
    /**
     * Each call builds a fresh pattern; no instance is shared.
     */
    @Override
    public FilmPhotoBoothPattern createPattern()
    {
        return new FilmPhotoBoothPattern();
    }

}
