package com.htc.camera2.mainbar;

import android.view.MotionEvent;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.UIState;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.property.Property;

/**
 * UI of slideable menu component.
 */
public abstract class ISlideableMenuUI extends UIComponent
{
    // Properties.
    /**
     * Whether menu is expanded or not.
     */
    public final Property<Boolean> isMenuExpanded = Property.createAsReadOnlyBoolean(
            "ISlideableMenuUI.isMenuExpanded", propertyOwnerKey, false
    );
    
    /**
     * The current state of Slidingmenu related things
     */
    public final Property<UIState> slidingMenuState = Property.create(
            "ISlideableMenuUI.slidingMenuState", 3, propertyOwnerKey, UIState.Closed
    );


    /**
     * Raised when settings panel is closed.
     */
    public final Event<EventArgs> settingsPanelClosedEvent = Event.create(
            this, "ISlideableMenuUI.SettingsPanelClosed"
    );
    
    // Protected constructor.
    protected ISlideableMenuUI(String name, boolean hasHandlerThread, HTCCamera cameraActivity, int baseLayoutId)
    {
        // The properties and settingsPanelClosedEvent are created by field initializers after this
        // call returns. The properties are destroyed by propertyOwnerKey in deinitializeOverride.
        super(name, hasHandlerThread, cameraActivity, baseLayoutId);
    }


    public abstract void openSlideableMenu();
    
    /**
     * Convenience overload that always closes without animation.
     */
    public void closeSlideableMenu()
    {
        closeSlideableMenu(false);
    }

    public abstract void closeSlideableMenu(boolean runAnimation);
    
    public abstract void updateMakeupToggleIcon();


    // Release all properties.
    @Override
    protected void deinitializeOverride()
    {
        // release all properties
        Property.destroyAllProperties(propertyOwnerKey);

        // call super
        super.deinitializeOverride();
    }
    
    public abstract void notifyTouchEvent(MotionEvent event);

}
