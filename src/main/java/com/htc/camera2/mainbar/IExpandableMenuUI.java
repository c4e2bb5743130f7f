package com.htc.camera2.mainbar;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.property.Property;

/**
 * UI of expandable menu component.
 */
public abstract class IExpandableMenuUI extends UIComponent
{

    // Events.
    /**
     * Raised when the switch camera button is clicked.
     */
    public static final EventKey<EventArgs> EVENT_SWITCH_CAM_BUTTON_CLICKED = new EventKey<EventArgs>(
            "SwitchCamButtonClicked", EventArgs.class, IExpandableMenuUI.class
    );

    // Properties.
    /**
     * Whether menu is expanded or not.
     */
    public final Property<Boolean> isMenuExpanded = Property.createAsReadOnlyBoolean(
            "ExpandableMenuUI.isMenuExpanded", propertyOwnerKey, false
    );

    /**
     * Whether Zoe is enabled or not.
     */
    public final Property<Boolean> isZoeEnabled = Property.createAsReadOnlyBoolean(
            "ExpandableMenuUI.isZoeEnabled", propertyOwnerKey, false
    );


    // Protected constructor.
    protected IExpandableMenuUI(String name, boolean hasHandlerThread, HTCCamera cameraActivity, int baseLayoutId)
    {
        // Instance field initializers run after this call returns, so isMenuExpanded and
        // isZoeEnabled read propertyOwnerKey only after the base class is constructed. Both are
        // read-only, default to false, and are destroyed by that key in deinitializeOverride
        // before the base deinitialization.
        super(name, hasHandlerThread, cameraActivity, baseLayoutId);
    }


    // Close expandable menu.
    public abstract void closeExpandableMenu(boolean runAnimation);


    // Release all properties.
    @Override
    protected void deinitializeOverride()
    {
        // release all properties
        Property.destroyAllProperties(propertyOwnerKey);

        // call super
        super.deinitializeOverride();
    }

}
