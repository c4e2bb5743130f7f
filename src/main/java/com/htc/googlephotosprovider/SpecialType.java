/*
 * Lists the special media types the provider can report. Each type carries string resource ids for
 * a name and description, an icon id, optional edit and interact activity package and class names,
 * and an optional ConfigurationImpl. The provider's queryType returns a constant's name(), and
 * queryData turns that name back into a constant with valueOf and reads these fields into cursor
 * columns. UNKNOWN and NONE carry zeros and nulls, are never emitted as a type row, and throw if
 * asked for a configuration.
 */
package com.htc.googlephotosprovider;

import android.support.annotation.Nullable;

enum SpecialType {
    UNKNOWN,
    NONE,
    /**
     * The third argument is the icon id that queryData puts in the icon uri and that the
     * provider's loadIcon matches to pick a drawable; an id that loadIcon does not list makes the
     * icon request return null.
     */
    SLOMO_TYPE(R.string.slowmo_type_name, R.string.slowmo_type_description, 823207, null, null, null, null, ConfigurationImpl.BADGE),
    /**
     * This is the only constant with interact activity names, and its icon id is the only one
     * loadIcon accepts for the interact icon.
     */
    HYPERLAPSE_TYPE(R.string.hyperlapse_type_name, R.string.hyperlapse_type_description, 822065, null, null, "com.htc.zero", "com.htc.zero.activity.HyperlapseInteractActivity", ConfigurationImpl.INTERACT),
    /**
     * This is the only constant with an edit activity; queryData may still report its
     * configuration as "badge" when the camera lacks RAW support.
     */
    RAW_TYPE(R.string.raw_type_name, R.string.raw_type_description, 828775, "com.htc.photoenhancer2", "com.htc.photoenhancer2.RawActivity", null, null, ConfigurationImpl.EDIT),
    SURROUND_SOUND_TYPE(R.string.surround_sound_type_name, R.string.surround_sound_type_description, 828985, null, null, null, null, ConfigurationImpl.BADGE);

    final int nameResourceId;
    final int descriptionResourceId;
    final int iconResourceId;
    final String editActivityPackageName;
    final String editActivityClass;
    final String interactActivityPackageName;
    final String interactActivityClass;
    /**
     * Null only for UNKNOWN and NONE.
     */
    @Nullable
    private final ConfigurationImpl configuration;

    /**
     * Entry for {@code UNKNOWN} and {@code NONE}.
     */
    SpecialType() {
        // Delegates with zeros and nulls, so the validate step in the main constructor is skipped.
        this(0, 0, 0, null, null, null, null, null);
    }

    SpecialType(int nameResourceId,
                int descriptionResourceId,
                int iconResourceId,
                String editActivityPackageName,
                String editActivityClass,
                String interactActivityPackageName,
                String interactActivityClass,
                @Nullable ConfigurationImpl configuration) {
        this.nameResourceId = nameResourceId;
        this.descriptionResourceId = descriptionResourceId;
        this.iconResourceId = iconResourceId;
        this.editActivityPackageName = editActivityPackageName;
        this.editActivityClass = editActivityClass;
        this.interactActivityPackageName = interactActivityPackageName;
        this.interactActivityClass = interactActivityClass;
        this.configuration = configuration;
        // validate receives the constant being built and runs during enum class initialization,
        // before any constant can be used.
        if (configuration != null)
            configuration.validate(this);
    }

    /**
     * Throws for UNKNOWN and NONE, so a queryData request naming either of them fails here.
     */
    ConfigurationImpl getConfiguration() {
        if (configuration == null)
            throw new UnsupportedOperationException();

        return configuration;
    }

    @Nullable String getEditActivityClassName() {
        return editActivityClass;
    }

    @Nullable String getEditActivityPackageName() {
        return editActivityPackageName;
    }

    @Nullable String getInteractActivityClassName() {
        return interactActivityClass;
    }

    @Nullable String getInteractActivityPackageName() {
        return interactActivityPackageName;
    }
}
