package com.htc.googlephotosprovider;

/**
 * Display style of a special type: a badge only, an interact activity, or an edit activity. The key is
 * what queryData reports in the "configuration" column.
 */
enum ConfigurationImpl {
    BADGE("badge"),
    INTERACT("interact"),
    EDIT("edit");

    private final String key;

    ConfigurationImpl(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }

    /**
     * Checks that the special type names the activity this style opens; a badge needs none.
     */
    void validate(SpecialType specialType) {
        switch (this) {
            case INTERACT:
                if (specialType.interactActivityPackageName == null || specialType.interactActivityClass == null)
                    throw new IllegalArgumentException(specialType.name() + " has no interact activity");
                break;
            case EDIT:
                if (specialType.editActivityPackageName == null || specialType.editActivityClass == null)
                    throw new IllegalArgumentException(specialType.name() + " has no edit activity");
                break;
            default:
                break;
        }
    }
}
