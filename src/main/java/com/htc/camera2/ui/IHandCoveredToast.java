package com.htc.camera2.ui;

import com.htc.camera2.CloseableHandle;
import com.htc.camera2.R;
import com.htc.camera2.component.IComponent;

/**
 * Provide user interface to show warning messages while lens is being blocked by hands.
 */
public interface IHandCoveredToast extends IComponent {
    /**
     * Lens is being blocked, action suggestion text for showing toast on screen.
     */
    public static final int TEXT_LENS_COVERED = R.string.lens_blocked_warning;
    /**
     * Lens is being blocked by finger, action suggestion text for showing toast on screen.
     */
    public static final int TEXT_LENS_TOO_CLOSE = R.string.lens_too_close_warning;

    /**
     * Show warning toast while lens is being blocked.
     * @param stringId Text resource ID.
     * @param drawableId Icon resource ID.
     * @param options Options.
     * @return Handle to close the toast.
     */
    CloseableHandle showToast(int stringId, int drawableId, int options);
}
