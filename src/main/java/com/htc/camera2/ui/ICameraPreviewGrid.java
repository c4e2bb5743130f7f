package com.htc.camera2.ui;

import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

/**
 * Provide interface of camera preview grid.
 */
public interface ICameraPreviewGrid extends IComponent {
    /**
     * Visibility of preview grid.<br/><br/>
     * Type: Boolean
     */
    PropertyKey<Boolean> PROPERTY_IS_VISIBLE = new PropertyKey<>("IsVisible", Boolean.class, ICameraPreviewGrid.class, false);
}
