/*
 * Runs the UI-thread half of raw photo mode and pairs with a camera-thread RawPhotoController
 * through numbered messages. enter() sets PROPERTY_IS_RAW_PHOTO_ENABLED and the current pro photo
 * type, then sends 10002 to the controller. If the controller cannot be found yet, enter() saves
 * the flags and runs again when a 10001 message delivers the controller. During a capture, the
 * handle from 10002 must match later post-view (10003) and completion or cancel (10005/10006)
 * messages; these open and close a processing dialog. An introduction dialog that asks for phone
 * or external storage is shown until the user confirms it, and that choice is kept in a settings
 * preference.
 */
package com.htc.camera2.rawphoto;

import android.content.DialogInterface;
import android.os.Message;
import android.view.View;

import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.LOG;
import com.htc.camera2.QueryEventArgs;
import com.htc.camera2.R;
import com.htc.camera2.UIState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.menu.MenuItem;
import com.htc.camera2.menu.MenuListView;
import com.htc.camera2.menu.RadioButtonMenuItem;
import com.htc.camera2.menu.SeparatorMenuItem;
import com.htc.camera2.menu.TextMenuItem;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.IDividerController;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IRawPhotoController so callers can toggle the photo type through setProPhotoType; all
 * work runs from handleMessage and property callbacks on the UI thread.
 */
class RawPhotoUI extends CameraComponent implements IRawPhotoController
{
    
    ///////////////////////////////////////////////////////////////////////////
    // Private fields
    ///////////////////////////////////////////////////////////////////////////
    
    // Handles
    private CaptureHandle m_CaptureHandle;
    /**
     * Non-null only after an enter() that reached the controller; exit() passes it back to
     * restoreFastShotToShot and clears it.
     */
    private Handle m_DisableShotToShotHandle;
    /**
     * Cleared both by hideIntroductionDialog and by the dialog's dismiss listener, so a second
     * hide request does nothing.
     */
    private Handle m_IntroDialogHandle;
    /**
     * Set from post-view until completeCapture; showProcessingDialog closes any previous one
     * before replacing it.
     */
    private Handle m_ProcessingDialogHandle;
    private Handle m_StorageLowDialogHandle;
    
    // Components
    private RawPhotoController m_Controller;
    /**
     * Looked up on the first showProcessingDialog call instead of during initialization.
     */
    private IProcessingDialogManager m_ProcessingDialogManager;
    /**
     * May stay null if lookup fails in initializeOverride; checkCanShowDialog then refuses every
     * dialog.
     */
    private IRotateDialogManager m_RotateDialogManager;
    private IUIRotationManager m_RotationManager;
    /**
     * May be null; the introduction check keeps re-posting itself until it is available.
     */
    private IStorageManager m_StorageManager;
    
    // States
    private int m_EnterFlags;
    /**
     * In-memory copy of the preference, reloaded by setupUI on each enter() and written together
     * with it by setIntroSuccessPref.
     */
    private boolean m_IntroSuccess;
    /**
     * True while enter() is waiting for the controller; exit() clears it so that a late ready
     * message does not re-enter the mode after exit.
     */
    private boolean m_IsWaitForController;
    /**
     * Reset to false on exit, on pause changes and on storage changes.
     */
    private boolean m_StorageLowShown;
    
    // Other
    private final String TAG = "RawPhotoUI";
    /**
     * Settings key for whether the user has confirmed the introduction dialog; it reads as false
     * until first written.
     */
    private final String PREF_RAW_PHOTO_INTRO_SUCCESS = "pref_raw_photo_intro_success";
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    
    protected RawPhotoUI(HTCCamera camera)
    {
        // Uses the same name that RawPhotoUIBuilder registers.
        super("Raw Photo UI", true, camera);
        this.enablePropertyLogs(PROPERTY_IS_RAW_PHOTO_ENABLED, 1);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Check whether we can show our own dialog or not
    ///////////////////////////////////////////////////////////////////////////
    
    private boolean checkCanShowDialog()
    {
        final HTCCamera camera = this.getCameraActivity();
        
        // Checks run in order and the first failing one blocks the dialog: no rotate dialog
        // manager, activity paused, or another dialog already showing.
        if (m_RotateDialogManager == null)
        {
            LOG.V(TAG, "checkCanShowDialog() - No IRotateDialogManager");
            return false;
        }
        if (camera.isActivityPaused.getValue().booleanValue())
        {
            LOG.V(TAG, "checkCanShowDialog() - Already paused");
            return false;
        }
        if (camera.hasDialog.getValue().booleanValue())
        {
            LOG.V(TAG, "checkCanShowDialog() - Has dialog");
            return false;
        }
        return true;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Complete capture
    ///////////////////////////////////////////////////////////////////////////
    
    private void completeCapture(CaptureHandle captureHandle)
    {
        // Completes only the handle that setCaptureHandle recorded. A null or stale handle is only
        // logged, for example a second completion after a pause already finished this capture.
        if (captureHandle!=null && captureHandle==m_CaptureHandle)
        {
            LOG.V(TAG, "completeCapture() - Handle: ", captureHandle);
            final HTCCamera camera = this.getCameraActivity();
            // The activity is told first, then the controller gets 10005 with the same handle.
            // resetStates clears the handle so that any repeat call is rejected. Last, the
            // processing dialog is closed.
            camera.completeTakingPicture(captureHandle);
            this.sendMessage(m_Controller, 10005, 0, 0, captureHandle);
            this.resetStates();
            this.hideProcessingDialog();
        }
        else
            LOG.E(TAG, "completeCapture() - Invalid handle: " + captureHandle + ", current handle: " + m_CaptureHandle);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Enter raw photo UI
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean enter(int flags, ProPhotoType type)
    {
        LOG.V(TAG, "enter() - Flags: " + flags + ", Type: " + type);
        // The enabled flag is set before linking so that the pause, preview and storage callbacks
        // already act on this session.
        this.setReadOnlyProperty(PROPERTY_IS_RAW_PHOTO_ENABLED, true);
        this.setReadOnlyProperty(PROPERTY_CURRENT_PRO_PHOTO_TYPE, type);
        // Reloads the intro preference; a null type returns early without reloading.
        this.setupUI(type);
        // Returns true at once if the controller is cached. On a first successful lookup it sends
        // 10001 before returning, so the controller receives the link before the 10002 below.
        if (this.linkToController())
        {
            this.sendMessage(m_Controller, 10002, flags, 0, type);
            // Fast shot-to-shot is disabled only when the controller is linked; the waiting path
            // gets this when onControllerReady runs enter() again.
            m_DisableShotToShotHandle = getCameraActivity().disableFastShotToShot("Raw Photo UI");
        }
        else
        {
            // The type is already stored in PROPERTY_CURRENT_PRO_PHOTO_TYPE, so only the flags
            // need saving for the replay.
            LOG.V(TAG, "enter() - Wait to controller");
            m_EnterFlags = flags;
            m_IsWaitForController = true;
        }
        return true;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Exit raw photo UI
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean exit(int flags)
    {
        LOG.V(TAG, "exit() - Flags: ", flags);
        this.setReadOnlyProperty(PROPERTY_IS_RAW_PHOTO_ENABLED, false);
        // Cancels a pending wait so that a 10001 arriving after exit does not call enter().
        m_IsWaitForController = false;
        m_EnterFlags = 0;
        // May find the controller for the first time here, in which case 10001 is sent before
        // 10003.
        if (this.linkToController())
            this.sendMessage(m_Controller, 10003, flags, 0, null);
        final HTCCamera camera = this.getCameraActivity();
        // Restores only what enter() disabled; the null check keeps a second exit() from restoring
        // twice.
        if (m_DisableShotToShotHandle != null)
        {
            camera.restoreFastShotToShot(m_DisableShotToShotHandle);
            m_DisableShotToShotHandle = null;
        }
        this.hideIntroductionDialog();
        // Lets the storage-low dialog appear again in the next session.
        m_StorageLowShown = false;
        return true;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Get the preference that whether invoked introduction dialog before
    ///////////////////////////////////////////////////////////////////////////
    
    private boolean getIntroSuccessPref()
    {
        // Defaults to false, so on first use the introduction dialog can appear when more than one
        // storage exists.
        return this.getSettings().getBoolean(PREF_RAW_PHOTO_INTRO_SUCCESS, false);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Handle message
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void handleMessage(Message msg)
    {
        // Receives messages from the controller and from this component itself; unknown codes go
        // to the base class.
        switch (msg.what)
        {
            case 10001: // Controller ready
                this.onControllerReady((RawPhotoController)msg.obj);
                break;
            case 10002: // Capture invoked
                this.setCaptureHandle((CaptureHandle)msg.obj);
                break;
            case 10003: // Post-view received
                this.onPostviewReceived((CaptureHandle)msg.obj);
                break;
            case 10005: // Complete capture
                this.completeCapture((CaptureHandle)msg.obj);
                break;
                
            // A cancel takes the same path as a normal completion, so the handle is released and
            // the processing dialog is closed.
            case 10006: // Capture cancelled
                this.completeCapture((CaptureHandle)msg.obj);
                break;
            case 10010: // Storage low
                this.showStorageLowDialog();
                break;
            case 10011: // Photo type notified by controller
                // Toggles only when the type carried by the message equals the current property
                // value. force=true makes the property and capture mode change even without a
                // linked controller.
                if(msg.obj != null && this.getProperty(PROPERTY_CURRENT_PRO_PHOTO_TYPE).equals(msg.obj)){
                    this.switchPhotoType(true); 
                }
                break;
            case 10012: // Show intro dialog
                // Self-posted retry target of CheckShowIntroductionDialog.
                this.CheckShowIntroductionDialog();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Switch ProPhoto type between JPEG and RAW+JPEG
    ///////////////////////////////////////////////////////////////////////////
    
    private void switchPhotoType(boolean force)
    {
        final HTCCamera camera = this.getCameraActivity();
        final ICaptureModeManager captureModeManager = camera.getComponentManager().getComponent(ICaptureModeManager.class);
        // Does nothing without a capture mode manager or when the active mode is not a
        // RawPhotoCaptureMode.
        if (captureModeManager != null){
            if (captureModeManager.captureMode.getValue() instanceof RawPhotoCaptureMode)
            {
                final CaptureMode mode = captureModeManager.captureMode.getValue();
                // The default is overwritten by both branches below.
                ProPhotoType switchType = IRawPhotoController.defaultRawPhotoType;
                // Toggles the type: jpeg becomes rawplusjpeg, and any other type becomes jpeg. For
                // example, if the mode holds rawplusjpeg, switchType becomes jpeg.
                if(mode.proCaptureType.equals(ProPhotoType.jpeg)){
                    switchType = ProPhotoType.rawplusjpeg; 
                }
                else {
                    switchType = ProPhotoType.jpeg;
                }
                LOG.V(TAG,"switchPhotoType :"+switchType+" force?"+force);
                if(m_Controller != null){
                    // The controller is told with 10006 before the local property and the mode
                    // change.
                    this.sendMessage(m_Controller, 10006, 0, 0, switchType);
                }else {
                    LOG.E(TAG, "m_Controller == null cannot switchPhotoType");
                    // A non-forced call, such as from setProPhotoType, stops here without a
                    // controller and leaves the type unchanged. A forced call still updates the
                    // property and the mode.
                    if(force != true){
                        return;
                    }
                }
                this.setReadOnlyProperty(PROPERTY_CURRENT_PRO_PHOTO_TYPE, switchType);
                ((RawPhotoCaptureMode)mode).setCaptureType(switchType);
            }
        }
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Hide introduction dialog
    ///////////////////////////////////////////////////////////////////////////
    
    private void hideIntroductionDialog()
    {
        // The null check makes this callable from exit, preview stop and the click handlers in any
        // order.
        if (m_IntroDialogHandle != null)
        {
            m_RotateDialogManager.hideDialog(m_IntroDialogHandle);
            m_IntroDialogHandle = null;
        }
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Hide processing dialog
    ///////////////////////////////////////////////////////////////////////////
    
    private void hideProcessingDialog()
    {
        if (m_ProcessingDialogHandle != null)
        {
            m_ProcessingDialogManager.closeProcessingDialog(m_ProcessingDialogHandle);
            m_ProcessingDialogHandle = null;
        }
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Hide 'storage low' dialog
    ///////////////////////////////////////////////////////////////////////////
    
    private void hideStorageLowDialog()
    {
        if (m_StorageLowDialogHandle != null)
        {
            m_RotateDialogManager.hideDialog(m_StorageLowDialogHandle);
            m_StorageLowDialogHandle = null;
        }
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Initialize
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void initializeOverride()
    {
        super.initializeOverride();
        
        // setup variable
        final HTCCamera camera = this.getCameraActivity();
        
        
        // setup components
        m_RotationManager = this.getUIComponent(IUIRotationManager.class);
        // Missing managers are only logged; dialog code later checks for null or goes through
        // checkCanShowDialog.
        if (m_RotationManager == null)
            LOG.E(TAG, "initializeOverride() - Cannot find IUIRotationManager");
        m_RotateDialogManager = this.getUIComponent(IRotateDialogManager.class);
        if (m_RotateDialogManager == null)
            LOG.E(TAG, "initializeOverride() - Cannot find IRotateDialogManager");
        m_StorageManager = this.getComponent(IStorageManager.class);
        
        // setup callbacks
        camera.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>(){
            // Runs on each change of the paused flag. While enabled, it completes any outstanding
            // capture so the activity and controller are not left holding the handle, and re-arms
            // the storage-low dialog.
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
                if (RawPhotoUI.this.getProperty(PROPERTY_IS_RAW_PHOTO_ENABLED).booleanValue())
                {
                    // complete un-finished capture handle
                    
                    if (m_CaptureHandle != null)
                        RawPhotoUI.this.completeCapture(m_CaptureHandle);
                    
                    // reset m_StorageLowShown to let storage low dialog show next time
                    m_StorageLowShown = false;
                }
            }
        });
        camera.settingsMenuState.addChangedCallback(new PropertyChangedCallback<UIState>(){
            @Override
            public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e)
            {
            }
         });
        camera.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>(){
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
            {
            }
            });
        // While enabled, a preview that is stopping or stopped closes the introduction and
        // storage-low dialogs.
        camera.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, new com.htc.camera2.base.PropertyChangedCallback<CameraPreviewState>() {
            @Override
            public void onPropertyChanged(Object propertySource, PropertyKey<CameraPreviewState> key, PropertyChangeEventArgs<CameraPreviewState> e)
            {
                if (RawPhotoUI.this.getProperty(PROPERTY_IS_RAW_PHOTO_ENABLED).booleanValue()){
                    switch (e.newValue){
                        case STOPPING:
                        case STOPPED:
                            hideIntroductionDialog();
                            hideStorageLowDialog();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        
        camera.isResettingToDefault.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            // Runs on either change of the reset flag without checking its new value, and clears
            // the intro confirmation so the dialog can appear again.
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                setIntroSuccessPref(false);
            }
        });
        
        camera.queryConfirmDeletingMediaMessageEvent.addHandler(new EventHandler<QueryEventArgs<String>>()
        {
            // While enabled, supplies the raw-photo delete confirmation text as the query result;
            // otherwise args are left for other handlers.
            @Override
            public void onEventReceived(Event<QueryEventArgs<String>> event, Object source, QueryEventArgs<String> args)
            {
                if (RawPhotoUI.this.getProperty(PROPERTY_IS_RAW_PHOTO_ENABLED).booleanValue())
                {
                    String message = camera.getResources().getString(R.string.raw_photo_action_screen_confirm_delete_message);
                    args.setResult(message);
                }
            }
        });
        
        // monitor target storage changes to let storage low dialog show again
        if(m_StorageManager != null){
            // A change of target storage while enabled lets the storage-low dialog show again.
            m_StorageManager.addPropertyChangedCallback(IStorageManager.PROPERTY_STORAGE, new com.htc.camera2.base.PropertyChangedCallback<IStorage>() {
    
                @Override
                public void onPropertyChanged(Object propertySource, PropertyKey<IStorage> key, PropertyChangeEventArgs<IStorage> e){
                    if (RawPhotoUI.this.getProperty(PROPERTY_IS_RAW_PHOTO_ENABLED).booleanValue())
                    {
                        m_StorageLowShown = false;
                    }
                }
            });
        }
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Link to paired component
    ///////////////////////////////////////////////////////////////////////////
    
    private boolean linkToController()
    {
        // The cached controller short-circuits here, so 10001 goes out only on the first
        // successful lookup.
        if (m_Controller != null)
            return true;
        m_Controller = this.getCameraThreadComponent(RawPhotoController.class);
        if (m_Controller != null)
        {
            // Hands this component to the controller with message 10001.
            this.sendMessage(m_Controller, 10001, 0, 0, this);
            return true;
        }
        return false;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Invoked by controller when it's ready
    ///////////////////////////////////////////////////////////////////////////
    
    private void onControllerReady(RawPhotoController initializedController)
    {
        // Ignored unless enter() is waiting; m_Controller is assigned only in that case.
        if (m_IsWaitForController)
        {
            LOG.V(TAG, "onControllerReady() - Re-enter raw photo UI");
            m_Controller = initializedController;
            // Reads the type that the earlier enter() stored before it began waiting.
            ProPhotoType type = this.getProperty(PROPERTY_CURRENT_PRO_PHOTO_TYPE);
            // m_Controller is now set, so linkToController returns true at once. This enter()
            // therefore sends 10002 and disables shot-to-shot.
            this.enter(m_EnterFlags, type);
            // Cleared after the replay because the linked path of enter() does not touch these
            // fields.
            m_EnterFlags = 0;
            m_IsWaitForController = false;
            return;
        }
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [Main Thread] Post-view received
    ///////////////////////////////////////////////////////////////////////////
    
    private void onPostviewReceived(CaptureHandle captureHandle)
    {
        // A matching handle opens the processing dialog, which stays up until completeCapture; any
        // other handle is only logged.
        if (captureHandle!=null && captureHandle==m_CaptureHandle)
        {
            LOG.V(TAG, "onPostviewReceived() - Handle: ", captureHandle);
            this.showProcessingDialog();
        }
        else
            LOG.E(TAG, "onPostviewReceived() - Invalid handle: " + captureHandle + ", current handle: " + m_CaptureHandle);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Called when rotation changed
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onUIRotationChanged(UIRotation oldRotation, UIRotation newRotation)
    {
        if (!this.getProperty(PROPERTY_IS_RAW_PHOTO_ENABLED).booleanValue())
            return;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [Main thread] Reset states
    ///////////////////////////////////////////////////////////////////////////
    
    private void resetStates()
    {
        // Clearing the handle makes later post-view or completion messages for it fail the match.
        m_CaptureHandle = null;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [Main Thread] Set capture handle
    ///////////////////////////////////////////////////////////////////////////
    
    private void setCaptureHandle(CaptureHandle captureHandle)
    {
        // A null handle leaves any previous handle in place. A new handle replaces the old one, so
        // a later completion carrying the old handle is rejected.
        if (captureHandle == null)
            LOG.E(TAG, "setCaptureHandle() - Handle is null");
        else
        {
            LOG.V(TAG, "setCaptureHandle() - Handle: ", captureHandle);
            m_CaptureHandle = captureHandle;
        }
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Set the preference that invoked introduction dialog
    ///////////////////////////////////////////////////////////////////////////
    
    private void setIntroSuccessPref(boolean value)
    {
        // Keeps the field and the stored setting in step, so the current session and future ones
        // agree.
        m_IntroSuccess = value;
        this.getSettings().set(PREF_RAW_PHOTO_INTRO_SUCCESS, value);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Setup UI
    ///////////////////////////////////////////////////////////////////////////
    
    private void setupUI(ProPhotoType type)
    {
        if (type == null)
        {
            LOG.E(TAG, "setupUI - null phototype");
            return;
        }
        
        LOG.V(TAG, "setupUI :"+type);
        m_IntroSuccess = getIntroSuccessPref();
        
        if (m_RotationManager != null)
        {
            // get fake rotation if need
            UIRotation rotation = null;
            if (m_RotationManager.fakeRotation.getValue() != null)
                rotation = m_RotationManager.fakeRotation.getValue();
            else
                rotation = m_RotationManager.rotation.getValue();
        }
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Show introduction dialog
    ///////////////////////////////////////////////////////////////////////////
    
    private void showIntroductionDialog()
    {
        // Needs permission from checkCanShowDialog, which also guarantees a rotate dialog manager,
        // plus a storage manager.
        if (!this.checkCanShowDialog() || m_StorageManager == null)
            return;
        LOG.V(TAG, "showIntroductionDialog()");
        
        final HTCCamera camera = this.getCameraActivity();
        
        // The list holds the info text, then, only with external storage, a separator and the
        // phone and SD radio items.
        List<MenuItem> items = new ArrayList<MenuItem>();

        
        // information item
        TextMenuItem infoItem = new TextMenuItem(camera, R.string.raw_photo_intro_dialog_content2_external_storage);
        items.add(infoItem);
        
        // External storage is found by storage type here, not by the list size that
        // CheckShowIntroductionDialog uses. So with several listed storages but none of external
        // type, the OK-button form appears.
        final boolean hasExternalStorage = (StorageUtility.findStorage(m_StorageManager, StorageType.EXTERNAL) != null);
        
        if (hasExternalStorage)
        {
            // phone storage item
            RadioButtonMenuItem phoneStorageItem = new RadioButtonMenuItem(camera, R.string.raw_photo_intro_dialog_item_phone_storage);
            phoneStorageItem.setSummary(R.string.raw_photo_intro_dialog_item_phone_storage_desc );
            // The ids 1001 and 1002 are what the click listener switches on.
            phoneStorageItem.setId(1001);
            
            // sd card item
            List<IStorage> storages = m_StorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
            // Labels the SD item with the display name of the last listed storage when more than
            // one exists, for example the card's name in [internal, card]; otherwise it uses a
            // generic string.
            RadioButtonMenuItem sdCardItem = new RadioButtonMenuItem(camera, (storages != null && storages.size() > 1) ? storages.get(storages.size()-1 ).getProperty(IStorage.PROPERTY_DISPLAY_NAME) : this.getCameraActivity().getResources().getString(R.string.raw_photo_intro_dialog_item_external_storage));
            sdCardItem.setSummary(R.string.raw_photo_intro_dialog_item_sd_card_desc);
            sdCardItem.setId(1002);
            // Pre-selects the phone item when the current storage is internal, and the SD item for
            // any other type.
            if (StorageUtility.getStorageType(m_StorageManager.getProperty(IStorageManager.PROPERTY_STORAGE)) == StorageType.INTERNAL)
                phoneStorageItem.setChecked(true);
            else
                sdCardItem.setChecked(true);
            
            // adding all menuItem;
            
            SeparatorMenuItem sp = new SeparatorMenuItem(camera, R.string.raw_photo_intro_dialog_divider_storage);
            items.add(sp);
            items.add(phoneStorageItem);
            items.add(sdCardItem);
        }
        
        // generate menu list view
        MenuListView menulist = new MenuListView(camera, null);
        menulist.setOverScrollMode(View.OVER_SCROLL_NEVER);
        menulist.setItems(items);
        menulist.setDividerController(new IDividerController()
        {
            @Override
            public int getDividerType(int index)
            {
                // Positions 0 and 1 get divider type 0 and every later position gets 1; with
                // external storage these are the info text and the separator.
                return (index == 0 || index == 1) ? 0 : 1;
            }
        });
        // attach itemClicked listener
        if (hasExternalStorage)
        {
            // A click unchecks every item, checks the tapped one and switches storage to it. The
            // dialog then closes.
            menulist.setOnMenuItemClickedListener(new MenuListView.OnMenuItemClickedListener()
            {
                @Override
                public void onItemClicked(MenuListView menuList, MenuItem item, int position, int id)
                {
                    switch (id)
                    {
                        // set radio button and close dialog after user selected 
                        case 1001: // internal storage
                        case 1002: // external storage
                            MenuItem[] allItems = menuList.getItems();
                            for (MenuItem eachItem : allItems)
                                eachItem.setChecked(false);
                            item.setChecked(true);
                            IStorage selectedStorage;
                            if (id == 1001)
                                selectedStorage = StorageUtility.findStorage(m_StorageManager, StorageType.INTERNAL);
                            else
                                selectedStorage = StorageUtility.findStorage(m_StorageManager, StorageType.EXTERNAL);
                            // If no storage of that type is found, the storage is not changed and
                            // the intro is not marked done, so a later check can show the dialog
                            // again; it still closes.
                            if (selectedStorage != null)
                            {
                                m_StorageManager.setStorage(selectedStorage, 0);
                                RawPhotoUI.this.setIntroSuccessPref(true);
                            }
                            hideIntroductionDialog();
                            break;
                    }
                }
            });
        }
        
        // generate dialog
        HtcAlertDialog.Builder b = new HtcAlertDialog.Builder(camera)
            .setTitle(R.string.raw_photo_intro_dialog_title)
            .setView(menulist);
        // Without the radio list, the only way to confirm is the OK button, which also records the
        // intro as done.
        if (!hasExternalStorage)
        {
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    RawPhotoUI.this.setIntroSuccessPref(true);
                    hideIntroductionDialog();
                }
            });
        }
        HtcAlertDialog introDialog = b.create();
        
        // show dialog
        m_IntroDialogHandle = 
            m_RotateDialogManager.showDialog(
                introDialog, 
                new DialogInterface.OnDismissListener()
                 {
                     // Any dismissal clears the handle so that hideIntroductionDialog does not
                     // hide a dialog that is already gone.
                     @Override
                     public void onDismiss(DialogInterface dialog)
                     {
                         m_IntroDialogHandle = null;
                     }
                 },
                true, 
                DisplayDevice.SCREEN_HEIGHT - (int)camera.getResources().getDimension(R.dimen.margin_m_2));
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Show processing dialog
    ///////////////////////////////////////////////////////////////////////////
    
    private void showProcessingDialog()
    {
        // If lookup fails, nothing is shown and the handle stays null, so hideProcessingDialog has
        // nothing to close.
        if (m_ProcessingDialogManager == null)
            m_ProcessingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
        if (m_ProcessingDialogManager != null)
        {
            // Closes an earlier processing dialog so that only one handle is tracked.
            this.hideProcessingDialog();
            m_ProcessingDialogHandle = m_ProcessingDialogManager.showProcessingDialog(R.string.processing_image);
        }
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // [UI thread] Show 'storage low' dialog
    ///////////////////////////////////////////////////////////////////////////
    
    private void showStorageLowDialog()
    {
        if (!this.checkCanShowDialog() )
            return;
    }
    
    /**
     * Re-posts message 10012 to itself with 200L while the storage manager or its list is missing,
     * so the check repeats until both exist.
     */
    private void CheckShowIntroductionDialog()
    {
        // show the introduction dialog only if it was not confirmed before and external storage exists;
        // retry later while storage information is not ready

        if(m_StorageManager == null){
            LOG.V(TAG, "CheckShowIntroductionDialog() m_StorageManager is null");
            this.sendMessage(this, 10012, 200L);
            return;
        }
        List<IStorage> storageList = m_StorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
        if(storageList == null){
            LOG.V(TAG, "CheckShowIntroductionDialog() storageList is null");
            this.sendMessage(this, 10012, 200L);
            return;
        }
        // More than one listed storage counts as external being present; a list of one never shows
        // the dialog.
        boolean hasExternalStorage = storageList.size() > 1;
        // m_IntroSuccess reflects the preference as loaded by setupUI at enter() or as set by a
        // later confirmation.
        if(this.m_IntroSuccess == false
           && hasExternalStorage)
        {
            this.showIntroductionDialog();
        }
    }

    @Override
    public void setProPhotoType(ProPhotoType proPhotoType) {
        // The argument is ignored; the call toggles the type non-forced, so nothing changes until
        // the controller is linked.
        this.switchPhotoType(false);
    }
}
