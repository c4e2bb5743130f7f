package com.htc.camera2;

/**
 * UI launching state.
 */
public enum UILaunchState
{
    /**
     * Settings manager was initialized.
     */
    SettingsManagerInitialized,

    /**
     * Permission checking was completed.
     */
    PermissionChecked,
}
