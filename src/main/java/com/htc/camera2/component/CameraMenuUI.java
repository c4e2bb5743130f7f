/*
 * Runs the capture-mode menu: a vertical pager of 3-column, 2-row grids with six capture modes per
 * page, plus an optional add item that launches the hidden-mode list activity. Opening inflates
 * the views once, stops a running preview, shows the navigation bar and slides the container up.
 * Closing restarts that preview and can stay in CLOSING until a preview-state or first-frame
 * callback posts MSG_CLOSE_CAMERA_MENU to finish. A long press starts a drag whose listener posts
 * delayed handler messages that move items in m_MenuList, animate grid cells and overlay clones,
 * and save the order under "user_capture_mode_order_list". m_MenuList is read directly by the page
 * adapter and by every page's grid adapter, so each change to it is followed by
 * notifyDataSetChanged.
 */
package com.htc.camera2.component;

import android.animation.Animator;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CaptureModeObj;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.EventArgs;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HiddenCaptureModeListActivity;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.ICameraMenuUI;
import com.htc.camera2.IEventHandler;
import com.htc.camera2.IEventListener;
import com.htc.camera2.IPropertyOwner;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.KeyEventArgs;
import com.htc.camera2.LOG;
import com.htc.camera2.PropertyChangedCallback;
import com.htc.camera2.PropertyChangedLegacyTrigger;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.Util;
import com.htc.camera2.ICaptureUIBlockManager;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.EisScene;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.manualcapture.ManualCaptureScene;
import com.htc.camera2.menu.SettingsMenu;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.ISwitchCameraCarouselUI;
import com.htc.camera2.ui.IViewfinder;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.camera2.zoe.IZoeController;
import com.htc.lib1.cc.view.viewpager.HtcPagerAdapter;
import com.htc.lib1.cc.view.viewpager.HtcViewPager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcIconButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Component that owns the menu views; delayed animation, scroll and close steps all come back
 * through handleMessage on this component's message queue, so they run in posting order after the
 * current callback returns.
 */
public class CameraMenuUI extends ICameraMenuUI 
{
    
    /**
     * One grid cell: mItemName is the key in m_MenuTable and the token written to the saved order
     * string, mIconResourceId of 0 leaves the icon unset, and mDisplayName is the label text.
     */
    static class MenuItem
    {
        /**
         * Stores the three values as given; no lookup or validation happens here.
         */
        MenuItem(String modeName, int drawableId, String displayName)
        {
            mItemName = modeName;
            mIconResourceId = drawableId;
            mDisplayName = displayName;
        }

        int mIconResourceId;
        String mItemName;
        String mDisplayName;
    }
    
    /**
     * DRAG_TO_REORDER while a drag hovers the pager, DROP_TO_DELETE once it has entered the delete
     * container; the field holding it is reset to null when the menu closes.
     */
    private static enum DragState { DRAG_TO_REORDER, DROP_TO_DELETE };
    /**
     * OPEN is set by openCameraMenuUI, CLOSING while a close waits for the preview to restart or
     * for the first frame, CLOSED once closeCameraMenuUI has finished.
     */
    private static enum MenuState { OPENING, OPEN, CLOSING, CLOSED };
    
    public CameraMenuUI(HTCCamera cameraActivity)
    {
        super("CameraMenuUI", true, cameraActivity, false);
    }
    
    /**
     * Dispatches this component's private message ids (10001 to 10007); any other id goes to the
     * base class handler.
     */
    @Override
    protected void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            // Posted by scaleAnimation after its duration; obj holds {dragPosition, clone view,
            // dropPosition}, and a first element of -1 means no clone was made and only the
            // cleanup below runs.
            case MSG_SCALE_ANIMATION_FINISHED:
                LOG.V(TAG, "MSG_SCALE_ANIMATION_FINISHED");
                Object[] scaleMomDatas = (Object[]) msg.obj;
                int currPosition = (Integer) scaleMomDatas[0];
                if (currPosition != -1)
                {
                    // Finds which attached pager child covers currPosition; if none does, page 0
                    // is used. Example: currPosition 8 lies in 6..11, so page 1.
                    int currentPage =0;;
                    
                    for (int i = 0; i < m_CameraMenuViewPager.getChildCount(); i++)
                    {
                        if (isBelongToCurrentPage(currPosition,i))
                        {
                            currentPage = i;
                        }
                    }
                    
                    ViewGroup currViewPage = getViewPage(currentPage);
                    // Shows the real cell again at currPosition % 6 (8 gives child 2) and removes
                    // the overlay clone that stood in for it during the scale.
                    currViewPage.getChildAt(currPosition % MAX_ROW_SIZE).setVisibility(
                            View.VISIBLE);
                    
                    ((View) scaleMomDatas[1]).setVisibility(View.GONE);
                    m_CameraMenuContainer.removeView((View) scaleMomDatas[1]);
                }
                // Clearing this lets ACTION_DRAG_ENTERED start a new reorder step; while it is
                // true the drag listener rejects hover events.
                m_IsAnimating = false;
                
                // getItemPosition returns POSITION_NONE, so this rebuilds every page from the
                // current m_MenuList order.
                m_CameraMenuViewPagerAdapter.notifyDataSetChanged();
                
                updateHighlightItem();
                // Writes the new order to settings after the grids have been rebuilt.
                updateCaptureModes();
                
                break;

            // Posted by the drag listener 10 ms after hovering a new cell; obj is {from, to}, and
            // the item at index from is moved to index to.
            case MSG_VIEW_ANIMATION_FINISHED:
                Object[] translateMomDatas = (Object[]) msg.obj;
                              
                LOG.V(TAG, "MSG_VIEW_ANIMATION start: " + (Integer) translateMomDatas[1] + " end: " + (Integer) translateMomDatas[0]);
                
                m_IsAnimationFilter = false;
                
                // Ignores a source index outside the list; with 7 items a from of 7 or -1 ends
                // here without moving anything.
                if (((Integer) translateMomDatas[0]) < 0 || ((Integer) translateMomDatas[0]) >= m_CameraMenuViewPagerAdapter.size())
                {
                    break;
                }
                
                MenuItem tmp = (MenuItem) m_CameraMenuViewPagerAdapter.getItem((Integer) translateMomDatas[0]);
                
                // Removes by object, then inserts at the target. Example with A,B,C,D,E: from 1 to
                // 3 removes B giving A,C,D,E, then inserts at 3 giving A,C,D,B,E.
                m_CameraMenuViewPagerAdapter.deleteItem(tmp);
                m_CameraMenuViewPagerAdapter.addItem((Integer) translateMomDatas[1], tmp);
                // Animates the other cells relative to the new index, then the drag position
                // follows the moved item so the next step starts from there.
                reorderGridView( (Integer) translateMomDatas[1]);
                
                mDragPosition = (Integer) translateMomDatas[1];
                
                break;
                
            // Ends a drag step: clears drag and drop indices. After a delete-area drag the whole
            // UI is rotated (rotateUI only touches cells when mDragPosition is -1, which it now
            // is); otherwise only the settings button is rotated.
            case MSG_VIEW_ANIMATION_END:
                mDropPosition = -1;
                mDragPosition = -1;
                
                if (m_DragState == DragState.DROP_TO_DELETE)
                {
                    rotateUI(getUIRotation(), false);
                }
                else
                {
                    rotateView(m_GlobalSettingsBtn, getUIRotation(), 0);
                }
                
                break;
                
            // Both scroll messages are posted with a 500 ms delay while a drag hovers near an edge
            // view, and are cancelled when the drag moves elsewhere.
            case MSG_SCROLL_UP_VIEWPAGER:               
                scrollUp();

                break;
            case MSG_SCROLL_DOWN_VIEWPAGER:
                scrollDown();
                
                break;
            // Applies the last tapped grid index, if any, with sound and without forcing the menu
            // closed.
            case MSG_SET_CAPTURE_MODE:
                if(mTapPosition>=0)
                    setCaptureMode(mTapPosition, true, false);
                break;
            case MSG_CLOSE_CAMERA_MENU:
                // arg1 is nonzero only for sendCloseMenuMessage(false); in HDR, EIS or manual
                // scenes that request is dropped and the first-frame callback later sends the real
                // close.
                if (m_NeedWaitFirstFrameReady && msg.arg1 != 0)
                {
                	LOG.V(TAG, "wait for first preview callback to close menu");
                }
                else
                {
                	closeCameraMenuUI();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
    
    /**
     * Maps true to arg1 0, which always closes, and false to arg1 1, which closing may ignore
     * while m_NeedWaitFirstFrameReady is set. Posting instead of calling defers the close until
     * the current callback has returned.
     */
    final void sendCloseMenuMessage(boolean args)
    {
    	sendMessage(this, MSG_CLOSE_CAMERA_MENU, args ? 0 : 1, 0, null);
    }
    
    /**
     * Opening from outside always plays the enter sound when it is available.
     */
    @Override
    public void openCameraMenuUI()
    {
        openCameraMenuUI(true);
    }
    
    /**
     * Order matters: views are created first, the preview is stopped, the container shown and
     * highlighted, then the capture UI is closed and the Opened state published last.
     */
    final void openCameraMenuUI(boolean playsound)
    {
        
        final HTCCamera hc = getCameraActivity();
        // Must run first: it inflates the container and pager on the first open, and every step
        // below dereferences them.
        setupUI();
        // Forced so the full-height layout is applied again even when the expanded flag is still
        // set from an earlier open.
        expendMenuViewPager(true);
        
        // Rebuilds pages once when a relayout was requested elsewhere; the adapter check covers a
        // flag set before any adapter existed.
        if (m_IsRelayoutNeeded)
        {
            m_IsRelayoutNeeded = false;
            LOG.W(TAG, "onEventReceived() - Force updating layout");
            if (m_CameraMenuViewPagerAdapter != null)
            {
                m_CameraMenuViewPagerAdapter.notifyDataSetChanged();
            }
        }
        
        // Only one navigation-bar request is held at a time; closeCameraMenuUI hides the bar with
        // this handle and clears it.
        if (m_ShowSystemBarHandle == null)
        {
            m_ShowSystemBarHandle = getCameraActivity()
                    .showNavigationBar();
        }
        
        // Remembers that this open is the one that stopped a STARTED or STARTING preview, so
        // closing restarts the preview only in that case.
        m_IsPreviewStoppedByCameraMenu = ((getCameraActivity().getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTED) || 
                                        (getCameraActivity().getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTING));
        if (m_IsPreviewStoppedByCameraMenu)
        {
            LOG.W(TAG, "openCameraMenuUI() - Stop preview for capture mode change first");
            getCameraActivity().stopPreview();
        }
        
        if (m_CameraMenuContainer.getVisibility() != View.VISIBLE)
        {
            m_CameraMenuContainer.setVisibility(View.VISIBLE);
        }
        
        // Highlight is set before the page indicator so the indicator reflects any page change
        // setMenuItemBackground makes.
        updateHighlightItem();
        updatePageIndicatorState();
        
        // setCaptureMode accepts grid taps only in OPEN unless forced or in new-create mode, so
        // this must be set before the user can tap.
        mMenuState = MenuState.OPEN;
        m_IsCaptureModeChanged = false;
        
        // The enter sound plays only when requested and its handle has been set.
        if (mAudioManager != null && playsound && mManageCam_EnterexitSoundHandle != null) 
        {
            mAudioManager.playInMemorySound(mManageCam_EnterexitSoundHandle, 0, false);
        }
       
        LOG.E(TAG, "openCameraMenuUI --- mNeedToShowNewCreateMode?" + mNeedToShowNewCreateMode );
        
        // In new-create mode the container is not slid in from below.
        if( !mNeedToShowNewCreateMode) 
        {
        	showGridUIAnimation();
        }
        
        showUI(m_GlobalSettingsBtn, true, false);
        rotateView(m_GlobalSettingsBtn, getUIRotation(), 0);
       
        // In these scenes the menu waits for the first preview frame before closing
        EffectBase effect = hc.currentScene.getValue();
		// These three scene types make a later close wait until isFirstPreviewFrameReceived
		// becomes true before the menu disappears.
		if ((effect instanceof HdrScene) || (effect instanceof EisScene) || (effect instanceof ManualCaptureScene))
		{
        	m_NeedWaitFirstFrameReady = true;
		}
		else
		{
			m_NeedWaitFirstFrameReady = false;
		}
        
        // The capture UI is closed only after the menu is set up, and cameraMenuState is published
        // last so listeners see a finished open.
        hc.closeCaptureUI(); 
        cameraMenuState.setValue(this.propertyOwnerKey, UIState.Opened);   
       
    } 
    
    /**
     * Plain close with no capture-mode change; may return early in CLOSING while the preview
     * restarts.
     */
    final void closeCameraMenuUI()
    {
        closeCameraMenuUI(false);
    }
    
    /**
     * Two-phase when the menu stopped the preview: the first call restarts it and returns, and the
     * preview-state callback posts a close that re-enters here to finish. With changeCaptureMode
     * true it finishes in the same call.
     */
    final void closeCameraMenuUI(boolean changeCaptureMode)
    {
        final HTCCamera hc = getCameraActivity();
        
        // Restart preview first if it was stopped by the menu
        if (m_IsPreviewStoppedByCameraMenu)
        {
                // Restarts only when the preview is not STARTED and the activity is active, not
                // idle, not paused and not resetting. The flag is cleared first so the re-entry
                // does not restart the preview again.
                if ((getCameraActivity().getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED) &&
                    !hc.isIdle() && !hc.isActivityPaused.getValue() && !hc.isResettingToDefault.getValue())
                {
                    LOG.W(TAG, "closeCameraMenuUI() - Preview is stopped by menu, restart preview and close later");
                    m_IsPreviewStoppedByCameraMenu = false;
                    mMenuState = MenuState.CLOSING;
                    // On success without a mode change it returns in CLOSING; the STARTED callback
                    // then posts sendCloseMenuMessage(false). On failure it logs and goes on
                    // closing now.
                    if (getCameraActivity().startPreview(null))
                    { // Recall this method later
                        if(!changeCaptureMode) return;
                    }
                    else
                    {
                        LOG.E(TAG, "closeCameraMenuUI() - Fail to restart preview");
                    }
                }
        }
        
        // The block manager is fetched on first need, then any capture-UI block held for closing
        // is released once and its handle cleared.
        if (m_BlockManager == null)
        {
            m_BlockManager = getUIComponent(ICaptureUIBlockManager.class);
        }
        if(m_ClosingBlockHandle != null){
            m_BlockManager.unblockCaptureUI(m_ClosingBlockHandle);
            m_ClosingBlockHandle = null;
        }
        if (m_ShowSystemBarHandle != null)
        {
            getCameraActivity().hideNavigationBar(m_ShowSystemBarHandle);
            m_ShowSystemBarHandle = null;
        }
        // The flag is still set here only when the restart branch above did not run, for instance
        // when the activity is idle or paused; it is cleared and the preview started without
        // waiting.
        if (m_IsPreviewStoppedByCameraMenu)
        {
            m_IsPreviewStoppedByCameraMenu = false;
                LOG.W(TAG, "onEventReceived() - Resume preview");
                getCameraActivity().startPreview(null); // Resume preview
        }
        
        // The container is hidden at once only when the activity is idle or paused; otherwise it
        // stays visible and hideGridUIAnimation slides it below the screen.
        if (getCameraActivity().isIdle() || getCameraActivity().isActivityPaused.getValue())
        {
            showUI(m_CameraMenuContainer, false, false);
        }
        
        // Resets per-session state so the next open starts with no drag and no pending mode
        // change.
        mMenuState = MenuState.CLOSED;
        m_IsCaptureModeChanged = false;
        mDragPosition = -1;
        m_DragState = null;
        
        hideGridUIAnimation();
        
        mNeedToShowNewCreateMode = false;
        // A settings dialog opened from the menu is dismissed with the menu.
        if (m_GlobalSettingsDialogHandle != null)
        {
        	m_DialogManager.hideDialog(m_GlobalSettingsDialogHandle);
        	m_GlobalSettingsDialogHandle = null;
        }
        
        // Reopens the capture UI and publishes Closed after all menu state has been reset.
        hc.openCaptureUI();
        cameraMenuState.setValue(this.propertyOwnerKey, UIState.Closed); 
    }
    
    /**
     * Resolves collaborating components and registers every listener; menu views are not created
     * here but on the first open through setupUI.
     */
    @Override
    protected void initializeOverride()
    {
        super.initializeOverride();
        
        final HTCCamera hc = getCameraActivity();
        
        // The capture mode manager is used below without a null check to register its events, so
        // initialization depends on it being present.
        m_captureModeManager = getComponent(ICaptureModeManager.class); 
        mAudioManager        = (IAudioManager) getComponent(IAudioManager.class);
        if (mAudioManager == null)
        {
            LOG.W(TAG, "linkToOptionalServiceComponents() - Cannot find IAudioManager interface");
        }
        m_Viewfinder         = (IViewfinder) getComponent(IViewfinder.class);
        
    	m_ZoeController = getComponent(IZoeController.class);
        
        // Loads the pagination sound only when an audio manager exists and the enter/exit handle
        // is still null.
        if (mAudioManager != null && mManageCam_EnterexitSoundHandle == null) 
        {
            mManageCam_PaginationSoundHandle = mAudioManager.loadSoundToMemory(R.raw.manage_cam_pagination);
        }
               
        // Setup capture mode tap button
        m_CameraMenubtn = (ImageView) hc.findViewById(R.id.btn_capturemode);
        
        // With the China feature and a Chinese locale, the button holder's height is set to the
        // pixel height of camera_btn_bk_china; inJustDecodeBounds reads only the bounds, so no
        // bitmap is allocated.
        if (FeatureConfig.isSupportChinaSenseFeature())
        {
				switch (Util.getChinaLanguage()) {
				default:
					break;
				case TraditionalChinese:
				case SimplifiedChinese:
					View botton_view = hc.findViewById(R.id.rl_btnholder);
					ViewGroup.LayoutParams layoutParams = botton_view.getLayoutParams();
					BitmapFactory.Options bitmapOptions = null;
					bitmapOptions = new BitmapFactory.Options();
					bitmapOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(this.getResources(), R.drawable.camera_btn_bk_china, bitmapOptions);
					layoutParams.height = bitmapOptions.outHeight;
					break;
				}
        }
        
        m_CameraMenubtn.setClickable(true);
        m_CameraMenubtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View paramView)
            {
                openCameraMenuUI();
            }
        });
        // Returns false so the click listener still runs; the touch listener only adds haptic
        // feedback on finger up.
        m_CameraMenubtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View paramView, MotionEvent event)
            {
                switch (event.getAction()){
                case MotionEvent.ACTION_UP:
                    m_CameraMenubtn.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    break;
                default:
                    break;
                }

                return false;
            }
        }
        );
        
        ((GradientDrawable)m_HighlightShape).setStroke(getDimension(R.dimen.capturemode_selector_boder_strokewidth), ColorMultiplyRenderer.getCategoryColor(hc));
        
        // Second half of a deferred close in HDR, EIS or manual scenes: once the first frame
        // arrives during CLOSING it posts with true, which closes despite the wait flag.
        hc.isFirstPreviewFrameReceived.addChangedCallback(new PropertyChangedCallback<Boolean>(){

			@Override
			public void onPropertyChanged(
					IPropertyOwner owner, String propertyKey,
					Boolean oldValue, Boolean newValue) {
				if ((newValue == true) && (m_NeedWaitFirstFrameReady == true) && mMenuState == MenuState.CLOSING)
				{
					sendCloseMenuMessage(true);
				}
			}});
        
        // When the restarted preview reaches STARTED during CLOSING this posts the finishing
        // close; in wait scenes the handler drops it and the first-frame callback above closes
        // instead.
        hc.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, new PropertyChangedCallback<CameraPreviewState>() {
            @Override
            public void onPropertyChanged(IPropertyOwner sender, String property,
                    CameraPreviewState oldValue, CameraPreviewState newValue) {
                // Finish closing the menu once the restarted preview is running
                if (newValue == CameraPreviewState.STARTED && mMenuState == MenuState.CLOSING) {
                	sendCloseMenuMessage(false);
                }
            }});
        
        // On resume the add item may launch the hidden-mode list again; the state is forced to
        // CLOSED unless a close is still in progress.
        hc.addEventHandler(HTCCamera.EVENT_RESUMING, new IEventListener<Object>(){

			@Override
			public void onEvent(IEventHandler owner, String event,
					Object object, EventArgs data) {
				mHiddenCaptureModeActivityStarted = false;
				if (mMenuState == MenuState.CLOSING)
				{
					LOG.W(TAG, "onEvent(EVENT_RESUMING) - Ignore");
					return;
				}
				mMenuState = MenuState.CLOSED;
			}
        	
        });
        
        // Deactivation closes the menu when it is OPEN or OPENING; CLOSED and CLOSING are left as
        // they are.
        hc.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new IEventListener<Object>(){

			@Override
			public void onEvent(IEventHandler owner, String event,
					Object object, EventArgs data) {
				if ((mMenuState == MenuState.CLOSED) || (mMenuState == MenuState.CLOSING))
				{
					LOG.W(TAG, "onEvent(EVENT_DEACTIVATED) - Ignore");
					return;
				}
				closeCameraMenuUI();
			}
    	
        });     
        // Enable state is refreshed only when the capture UI goes from closed to open; button
        // visibility on every change.
        hc.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(IPropertyOwner paramIPropertyOwner,
                    String paramString, Boolean oldValue,
                    Boolean newValue)
            {
                if ((oldValue == false) && (newValue == true ))
                    updateButtonStates();
                updateCameraMenuButtonVisibility();
            }
        });
        
        // Closing the cover closes a visible menu.
        legacyTriggers.add(new PropertyChangedLegacyTrigger<Boolean>(getCameraActivity().isCoverClosed, true) {
            @Override
            public void onTriggered(Boolean triggeredValue) {
                // Close the menu when the cover is closed
				if( triggeredValue && (m_CameraMenuContainer != null && m_CameraMenuContainer.getVisibility() == View.VISIBLE) )	
					closeCameraMenuUI();
            }});
        
        // When the paused flag becomes false and the cover is open, a menu still visible from
        // before the pause is closed.
        legacyTriggers.add(new PropertyChangedLegacyTrigger<Boolean>(getCameraActivity().isActivityPaused, false) {
            @Override
            public void onTriggered(Boolean triggeredValue) {
                if( triggeredValue == false && (getCameraActivity().isCoverClosed.getValue() == false)){
                    if (m_CameraMenuContainer != null && m_CameraMenuContainer.getVisibility() == View.VISIBLE)
                        closeCameraMenuUI();
                }
            }});
        
        // Resetting to defaults closes a visible menu so it is not left showing stale modes.
        legacyTriggers.add(new PropertyChangedLegacyTrigger<Boolean>(getCameraActivity().isResettingToDefault, true) {
            @Override
            public void onTriggered(Boolean triggeredValue) {
                if( triggeredValue && (m_CameraMenuContainer != null && m_CameraMenuContainer.getVisibility() == View.VISIBLE)){
                	closeCameraMenuUI();
                }
            }});
        
        // Back closes the menu only in OPEN; during CLOSING the key does nothing here.
        hc.keyDownEvent.addHandler(new IEventListener<KeyEventArgs>()
        {
            public void onEvent(IEventHandler paramIEventHandler,
                    String paramString, KeyEventArgs e,
                    EventArgs paramEventArgs2)
            {
                switch (e.getKeyCode()){
                case KeyEvent.KEYCODE_BACK:
                    if (mMenuState == MenuState.OPEN)
                        closeCameraMenuUI();
                    break;
                default:
                    break;
                }

            }
        }
        );
        // Taking-picture changes affect both the enable state and, in non-single-shot mode, the
        // button visibility; recording changes affect only the enable state.
        hc.takingPictureState.addChangedCallback(new PropertyChangedCallback(){
			@Override
			public void onPropertyChanged(IPropertyOwner paramIPropertyOwner,
					String paramString, Object paramT1, Object paramT2){
				updateButtonStates();
				updateCameraMenuButtonVisibility();
			}
		});
        hc.recordingState.addChangedCallback(new PropertyChangedCallback(){
			@Override
			public void onPropertyChanged(IPropertyOwner paramIPropertyOwner,
					String paramString, Object paramT1, Object paramT2){
				updateButtonStates();
			}
		});
        // Dismissing a dialog re-evaluates the enable state; showing one does not change it.
        hc.hasDialog.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
            @Override
            public void onPropertyChanged(IPropertyOwner owner,
                    String property, Boolean oldValue, Boolean newValue)
            {
				if (!newValue)
				{
					updateButtonStates();
				}
			}
		});
        
        // A newly created mode rebuilds the list with defaults first in their default order, but
        // only while the menu is open or opening.
        m_captureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CREATED, new IEventListener<Void>()
        {
            @Override
            public void onEvent(IEventHandler paramIEventHandler,
                    String paramString, Void paramT,
                    EventArgs paramEventArgs)
            {
                if(mMenuState != MenuState.CLOSED && mMenuState != MenuState.CLOSING)  {
                	m_MenuList.clear();
                	initMenuList(true);
                	m_CameraMenuViewPagerAdapter.notifyDataSetChanged();
                }
            }
           
        });
        // The list is rebuilt without notifying, so open pages keep their old cells until the next
        // notifyDataSetChanged.
        m_captureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGED, new IEventListener<Void>()
        {
            @Override
            public void onEvent(IEventHandler paramIEventHandler,
                    String paramString, Void paramT,
                    EventArgs paramEventArgs)
            {
                
            	if(mMenuState != MenuState.CLOSED && mMenuState != MenuState.CLOSING)  {
            		m_MenuList.clear();
            		initMenuList(false);
            	}
            }
           
        });
        
        // A deletion while open rebuilds the list and pages, moves the highlight to the current
        // mode and saves the shortened order.
        m_captureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_DELETED, new IEventListener<Void>()
        {
            @Override
            public void onEvent(IEventHandler paramIEventHandler,
                    String paramString, Void paramT,
                    EventArgs paramEventArgs)
            {
                if(mMenuState != MenuState.CLOSED && mMenuState != MenuState.CLOSING)  {
                    m_MenuList.clear();
                    initMenuList(false);
                    m_CameraMenuViewPagerAdapter.notifyDataSetChanged();
                    updateHighlightItem();
                    updatePageIndicatorState();
                    updateCaptureModes();
                }
            }
           
        });
        
        // Only present with a Zoe controller; single-shot changes decide whether the button hides
        // during capture.
        if (m_ZoeController != null)
        {
        	m_ZoeController.isSingleShotMode.addChangedCallback(new PropertyChangedCallback<Boolean>() {
        		@Override
        		public void onPropertyChanged(IPropertyOwner paramIPropertyOwner, String paramString, Boolean oldValue, Boolean newValue) {
        			updateCameraMenuButtonVisibility();
        		}
        	});
        }
        
        
        // Resumes a selection deferred by the intro screen. mSetCaptureModeLater is still true
        // during the call, so setCaptureMode does not show the intro again and proceeds; it still
        // returns early if the menu is no longer OPEN.
        m_captureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_INTRO_DISMISSED, new IEventListener<Void>() {
            @Override
            public void onEvent(IEventHandler sender, String event, Void sessionId, EventArgs args) {
            	if (mShowingCaptureModeIntroUI == false)
            		return;
            	
                mShowingCaptureModeIntroUI = false;
                if (mCurrentCaptureMode != null && mBackupTapPosition >= 0)
                {
                    if (m_CameraMenuViewPagerAdapter.size() > 0)
                    {
                        setCaptureMode(mBackupTapPosition, true, false);
                    }
                }
                mSetCaptureModeLater = false;
            }
        });
        
    }

    /**
     * Adds nothing to the base deinitialization; listeners registered above are not removed here.
     */
    @Override
    protected void deinitializeOverride()
    {
        super.deinitializeOverride();
    }

    /**
     * One-time view setup guarded by the pager being null. The list is built before the adapter is
     * made, because the adapter and each page's grid adapter read the list object passed to it.
     */
    private void setupUI()
    {
        if (m_CameraMenuViewPager == null)
        {
            if (m_MenuList.isEmpty())
                initMenuList(false);

            final HTCCamera hc = getCameraActivity();
            m_CameraMenuContainer = (ViewGroup) ((ViewStub) hc.findViewById(R.id.stub_cameramenu))
                    .inflate();
            m_CameraMenuViewPager = (HtcViewPager) m_CameraMenuContainer
                    .findViewById(R.id.camera_menu_viewpager);
            
            // Original paddings are captured before expendMenuViewPager changes them; expand and
            // shrink both add to these base values.
            mMenuViewPagerPaddingTop    = m_CameraMenuViewPager.getPaddingTop();
            mMenuViewPagerPaddingBottom = m_CameraMenuViewPager.getPaddingBottom();
            mMenuViewPagerPaddingRight  = m_CameraMenuViewPager.getPaddingRight();
            
            expendMenuViewPager();
            
            // Adapter, gesture detector and drag listener are attached before the pager is shown;
            // the same drag listener also serves the delete area and both scroll views.
            m_CameraMenuViewPagerAdapter = new CameraMenuUI.CameraMenuPageAdaper(hc, m_MenuList);
            m_GestureDetector = new GestureDetector(hc, mGestureDetectorListener);
            m_CameraMenuViewPager.setAdapter(m_CameraMenuViewPagerAdapter);
            m_CameraMenuViewPager.setOrientation(1); // vertical
            m_CameraMenuViewPager.setOnDragListener(mDragListener);
            m_CameraMenuViewPager.setOffscreenPageLimit(2);
            
            m_DeleteIconContainer = (LinearLayout) hc.findViewById(R.id.ll_capture_mode_delete);
            m_DeleteIconContainer.setOnDragListener(mDragListener);
            
            // The delete area starts hidden and is hidden again at the end of every drag.
            showUI(m_DeleteIconContainer, false, false);
            
            m_PageIndicatorContainer = (LinearLayout) hc.findViewById(R.id.ll_page_indicator_container);
            
            // Three indicator views: updatePageIndicatorState shows at most three pages, and pages
            // beyond the third get no indicator.
            m_PageIndicator = new ImageView[3];
            m_PageIndicator[0] = (ImageView) m_PageIndicatorContainer.findViewById(R.id.imageview_page_indicator_1);
            m_PageIndicator[1] = (ImageView) m_PageIndicatorContainer.findViewById(R.id.imageview_page_indicator_2);
            m_PageIndicator[2] = (ImageView) m_PageIndicatorContainer.findViewById(R.id.imageview_page_indicator_3);
     
            m_ScrollUpView = hc.findViewById(R.id.ll_capture_mode_up);
            m_ScrollUpView.setOnDragListener(mDragListener);
            m_ScrollDownView = getCameraActivity().findViewById(R.id.ll_capture_mode_down);
            m_ScrollDownView.setOnDragListener(mDragListener);
            
            m_GlobalSettingsBtn = (HtcIconButton) hc.findViewById(R.id.global_settings_btn);
            m_GlobalSettingsBtn.setIconResource(R.drawable.asl_um_setting);
            
            // With a navigation bar the pager, indicator and delete area are pushed left by its
            // height so they are not drawn under it.
            if (ScreenResolution.CURRENT.hasNavigationBar) 
            {
                int navHight = ScreenResolution.CURRENT.navigationBarHeight;
                
                ViewGroup.MarginLayoutParams viewPageLp = (ViewGroup.MarginLayoutParams)m_CameraMenuViewPager.getLayoutParams();
                viewPageLp.rightMargin += navHight;
                m_CameraMenuViewPager.requestLayout();
                
                ViewGroup.MarginLayoutParams indicatorLp = (ViewGroup.MarginLayoutParams)m_PageIndicatorContainer.getLayoutParams();
                indicatorLp.rightMargin += navHight;
                m_PageIndicatorContainer.requestLayout();
                
                ViewGroup.MarginLayoutParams deleteLp = (ViewGroup.MarginLayoutParams)m_DeleteIconContainer.getLayoutParams();
                deleteLp.rightMargin += navHight;
                m_DeleteIconContainer.requestLayout();
            }
            
            // Touches that reach the container itself close the menu; the pager's own listener
            // returns true, so touches on the grid do not get here.
            m_CameraMenuContainer.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View paramView,
						MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						closeCameraMenuUI();
						return true;
					}
					return false;
				}
              });  
            
            m_CameraMenuViewPager.setOnPageChangeListener(new HtcViewPager.OnPageChangeListener(){
				public void onPageScrollStateChanged(int paramInt) {
				}

				public void onPageScrolled(int paramInt1, float paramFloat,
						int paramInt2) {
				}

				public void onPageSelected(int paramInt) {
					updatePageIndicatorState();
				}
              });
            
            // ACTION_DOWN records the tapped index (or -1 outside) and falls through; every event
            // then goes to the gesture detector, which raises onLongPress, and true keeps the
            // pager receiving the gesture.
            m_CameraMenuViewPager.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View paramView, MotionEvent event) {
					switch(event.getAction())
						{
						case MotionEvent.ACTION_DOWN:
							if (event.getX() > m_CameraMenuViewPager.getLeft())
							{
								mTapPoint.x = (int)event.getX();
								mTapPoint.y = (int)event.getY();
								mTapPosition = pointToViewPosition(mTapPoint.x, mTapPoint.y, true);
							}
							else
							{
								mTapPosition = -1;
							}
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							break;
						}
					m_GestureDetector.onTouchEvent(event);
					return true;
				}
              });     
            
            // The settings dialog and its menu are built on the first click and reused. Showing it
            // clears m_IsPreviewStoppedByCameraMenu, so closing the menu afterwards does not
            // restart the preview; the exit callback clears the handle so close does not hide a
            // dismissed dialog.
            m_GlobalSettingsBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	m_DialogManager = (IRotateDialogManager) getUIComponent(IRotateDialogManager.class);
                    if (m_GlobalSettingsDialog == null) {
                        m_GlobalSettingsDialog = (HtcAlertDialog) HtcAlertDialog.Builder
                            .createSimplePopupDialogBuilder(hc)
                            .setTitle(hc.getString(R.string.menu_settings_title))
                            .create();
		            m_GlobalSettingsMenu = new SettingsMenu(
		                    (ViewGroup) m_GlobalSettingsDialog.findViewById(R.id.customPanel),
		                    new SettingsMenu.ExitCallback() {
		                        @Override
		                        public void onSettingsMenuExited(SettingsMenu menu) {
		                        	m_GlobalSettingsDialogHandle = null;
		                        }
		                    });
                    }
                    m_IsPreviewStoppedByCameraMenu = false;
                    m_GlobalSettingsDialogHandle = m_DialogManager.showDialog(m_GlobalSettingsDialog);
               }
                
            });
        }
    }     
    
    /**
     * The button is hidden while the capture UI is closed, and also while taking a picture when
     * m_ZoeController.isSingleShotMode.isFalse() holds.
     */
    void updateCameraMenuButtonVisibility() {
    	// Taking counts as Starting or TakingPicture; without a Zoe controller the button is not
    	// hidden during capture.
    	final HTCCamera hc = getCameraActivity();
    	boolean mIsTaking = hc.takingPictureState.equals(TakingPictureState.Starting)
    						|| hc.takingPictureState.equals(TakingPictureState.TakingPicture);
		if (!hc.isCaptureUIOpen.getValue()) {
			showUI(m_CameraMenubtn, false, false);
		} else {
			if ((m_ZoeController != null) && (m_ZoeController.isSingleShotMode.isFalse()) && mIsTaking) {
				showUI(m_CameraMenubtn, false, false);
			} else {
				showUI(m_CameraMenubtn, true, true);
			}
		}
    }
    
    /**
     * The button is enabled only when both the taking-picture and recording states are Ready;
     * before initialization finds the button nothing is done.
     */
    final void updateButtonStates()
    {
    	final HTCCamera hc = getCameraActivity();
    	boolean isReady = hc.takingPictureState.isValueEquals(TakingPictureState.Ready);
    	if (isReady)
    	{
    		isReady = hc.recordingState.isValueEquals(RecordingState.Ready);
    	}
    	if (m_CameraMenubtn != null)
    	{
    		m_CameraMenubtn.setEnabled(isReady);
    	}
    }
   
    /**
     * A single page hides all dots. Otherwise the first getCount() dots are shown and the current
     * one uses the pressed image. Example: 8 items give 2 pages, dots 0 and 1 visible, dot 2 gone;
     * with no items every dot is gone.
     */
    final void updatePageIndicatorState()
    {   
        if (m_CameraMenuViewPagerAdapter.getCount() == 1)
        {
            for (int i = 0; i < 3; i ++)
            {
                if (m_PageIndicator[i].getVisibility() == View.VISIBLE)
                {
                    m_PageIndicator[i].setVisibility(View.GONE);
                }
            }
        }
        else
        {
            for (int i = 0; i < 3; i ++)
            {
                if (i < m_CameraMenuViewPagerAdapter.getCount())
                {
                    if (m_PageIndicator[i].getVisibility() == View.GONE)
                    {
                        m_PageIndicator[i].setVisibility(View.VISIBLE);
                    }
                    
                    if (m_CameraMenuViewPager.getCurrentItem() == i)
                    {
                        m_PageIndicator[i].setImageResource(R.drawable.night_manage_cam_pageindicator_p);
                    }
                    else
                    {
                        m_PageIndicator[i].setImageResource(R.drawable.night_manage_cam_pageindicator_n);
                    }
                }
                else
                {
                    m_PageIndicator[i].setVisibility(View.GONE);
                }
                
            }
        }      
    }
    
    /**
     * Loaded once when the component is constructed; m_Shape is the normal cell background and
     * m_HighlightShape marks the selected cell and the drag clone. Each is one Drawable object set
     * on every cell that uses it.
     */
    private final Drawable m_SolidShape = getCameraActivity().getResources().getDrawable(R.drawable.bg_full);
    final Drawable m_Shape = getCameraActivity().getResources().getDrawable(R.drawable.bg_empty);
    private final Drawable m_HighlightShape = getCameraActivity().getResources().getDrawable(R.drawable.bg_stroke);
    
    /**
     * Sentinel add item named "addModeToMenu"; code finds it by identity in the list and by name
     * in the table, and pointToViewPosition reports its cell as 99.
     */
    private final MenuItem m_plusMenuItem = new CameraMenuUI.MenuItem("addModeToMenu", R.drawable.bg_capture_mode_list_add, getCameraActivity().getString(R.string.add_capture_model)); 

    ICaptureModeManager m_captureModeManager;
    ISwitchCameraCarouselUI m_SwitchCameraCarouselUI;
    IViewfinder m_Viewfinder;
    private IZoeController m_ZoeController;
    
    // handles for sound playback
    Handle mManageCam_EnterexitSoundHandle;
    /**
     * Played when cells shift during reordering and at drag end when the pager is expanded.
     */
    private Handle mManageCam_PaginationSoundHandle;
    
    private Handle mManagecam_TapHandle;
    
    // recorded screen location
    final Point mTapPoint = new Point();
    
    // number of items on one page
    static final int MAX_ROW_SIZE = 6;
    
    /**
     * Edge views of the drag area; hovering them schedules page scrolls, and drag x positions are
     * compared with their edges.
     */
    private View m_ScrollDownView;
    private View m_ScrollUpView;
    
    
    // drop and recorded index
    int mDragPosition = -1;
    int mDropPosition = -1;
    int mTapPosition = -1;
    
    HtcIconButton m_GlobalSettingsBtn;
    
    private ImageView m_CameraMenubtn;
    
    /**
     * Original pager paddings, the base for the padding set by expendMenuViewPager and
     * shinkMenuViewPager.
     */
    private int mMenuViewPagerPaddingTop;
    private int mMenuViewPagerPaddingBottom;
    private int mMenuViewPagerPaddingRight;
    
    private ImageView[] m_PageIndicator;
    
    private LinearLayout m_PageIndicatorContainer;
        
    // position of the highlighted item
    private int mHighlightPosition = -1;
    
    /**
     * Capture-UI block released by closeCameraMenuUI and setCaptureMode, each time followed by
     * clearing the handle.
     */
    private Handle m_ClosingBlockHandle;
    IAudioManager mAudioManager;
    
    IRotateDialogManager m_DialogManager;
    HtcAlertDialog m_GlobalSettingsDialog;
    Handle  m_GlobalSettingsDialogHandle;
    SettingsMenu m_GlobalSettingsMenu;
    
    // for view pager
    class CameraMenuPageAdaper extends HtcPagerAdapter
    {
        /**
         * Pages of six items over the shared list; the activity argument is not stored.
         */
        public CameraMenuPageAdaper(HTCCamera captureActivity, ArrayList<MenuItem> list)
        {
            mList = list;
        }
        
        /**
         * Rounds up: 7 items give 2 pages, 6 give 1, 0 give 0.
         */
        @Override
        public int getCount()
        {
            return (int) Math
                    .ceil((double) (mList.size()) / MAX_ROW_SIZE);
        }

        /**
         * Each page is a new 3-column GridView with a six-circle placeholder background, tagged
         * with its page index so getViewPage can find it among the pager's children.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            GridView gridView = new GridView(getCameraActivity());
            gridView.setNumColumns(3);
            gridView.setBackground(createBackground(MAX_ROW_SIZE));
            
            MenuItemAdapter itemadapter = new CameraMenuUI.MenuItemAdapter(getCameraActivity(),
                    mList, position);
            gridView.setAdapter(itemadapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){                 
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int itemPosition, long id) {
                      // Converts the page-local index to a global one: cell 2 on page 1 gives 8.
                      // The add item arrives here with its real index, not 99.
                      setCaptureMode(itemPosition + position * MAX_ROW_SIZE, true, false);
                  }                     
              }
            );
            gridView.setTag(Integer.valueOf(position));
            container.addView(gridView);
            
            return gridView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        /**
         * POSITION_NONE makes the pager destroy and re-create every page on notifyDataSetChanged,
         * so grids always show the current list order.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }
        
        @Override
        public boolean isViewFromObject(View view, Object obj)
        {
            return (view == obj);
        }
        
        ArrayList<MenuItem> mList;
        
        public MenuItem getItem(int position)
        {
            return mList.get(position);
        }
        
        public int size()
        {
            return mList.size();
        }
        
        /**
         * Both mutators notify at once; deleteItem removes the first element equal to the given
         * item, and MenuItem keeps Object identity for equality.
         */
        public void addItem(int position, MenuItem item)
        {
            mList.add(position, item);
            notifyDataSetChanged();
        }
        
        public void deleteItem(MenuItem item)
        {
            mList.remove(item);
            
            notifyDataSetChanged();
        }
    }
    
    // for grid view
    class MenuItemAdapter extends BaseAdapter
    {
        /**
         * Created on the first getView call and reused for later cells.
         */
        protected LayoutInflater mInflater;
        
        ArrayList<MenuItem> mList;
        
        // page shown by this adapter
        int mPage;
        
        /**
         * Shows the window of the shared list for one page; only the list and page index are
         * stored.
         */
        public MenuItemAdapter(HTCCamera captureActivity, ArrayList<MenuItem> list, int page)
        {
            mList = list;
            mPage = page;
        }
                
        
        /**
         * Items left for this page, capped at six. Example with 8 items: page 0 gives 6, page 1
         * gives min(6, 2) = 2, page 2 gives max(0, -4) = 0.
         */
        @Override
        public int getCount()
        {
            return Math.max(0, Math.min(MAX_ROW_SIZE, mList.size() - mPage * MAX_ROW_SIZE));   
        }
        
        /**
         * Offsets by the page start, so position 1 on page 1 reads list index 7.
         */
        @Override
        public Object getItem(int position)
        {
            
            return mList.get(position + mPage * MAX_ROW_SIZE);  
            
        }

        /**
         * Page-local position serves as the id; ids repeat across pages.
         */
        @Override
        public long getItemId(int position)
        {
            
            return position;   
        }
        
        /**
         * Caches the icon and label views in the cell's tag so recycled cells skip findViewById.
         */
        private class ViewHolder{
    		ImageView iV;
    		TextView tV;
    	}        

        /**
         * Recycles convertView when given; new cells are inflated without a parent and their icon
         * height is capped at the item height dimension.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	ViewHolder holder;
            if (convertView == null)
            {
            	holder = new ViewHolder();
                if (mInflater == null)
                {
                    mInflater = getCameraActivity().getLayoutInflater();
                }
                convertView = mInflater.inflate(R.layout.mode_select_item, null, false);
                holder.iV = (ImageView) convertView.findViewById(R.id.imageview_camera_menu_view);
                holder.tV  = (TextView) convertView.findViewById(R.id.tview_camera_menu_view);
                int height = getDimension(R.dimen.capture_mode_item_height);
                holder.iV.setMaxHeight(height);
                convertView.setTag(holder);
            }
            else
            	holder = (ViewHolder) convertView.getTag();
            
            MenuItem item = (MenuItem) getItem(position);
            
            if (item.mIconResourceId != 0 && holder.iV != null)
            {
                    // mutate gives this view its own drawable state so later changes do not reach
                    // other users of the same resource drawable.
                    holder.iV
                            .setImageDrawable(getCameraActivity().getResources().getDrawable(item.mIconResourceId)
                                    .mutate());
            }
            
            if (holder.tV != null) 
            {
                holder.tV.setText(item.mDisplayName);
            }
            
            return convertView;
        }
    
    }
        
    
    /**
     * Selects the mode at a global index. Returns false for -1, a wrong menu state, a deferred
     * intro or a failed switch; true once a mode is applied, or when the add item is tapped while
     * the hidden-mode activity is already open.
     */
    final boolean setCaptureMode(int position, boolean playSound, boolean forceCloseMenu)
    {
    	boolean bResult = false;
    	
    	LOG.W(TAG, "setCaptureMode(" + position + ", " + forceCloseMenu + ")");
    	
        if (position == -1)
        {
            LOG.W(TAG, "setCaptureMode() - Invalid item position");
            return bResult;
        }
        
        // Outside OPEN the call is accepted only when forced or in new-create mode, so taps during
        // closing are ignored.
        if (!forceCloseMenu && mMenuState != MenuState.OPEN && !mNeedToShowNewCreateMode)
        {
            LOG.W(TAG, "setCaptureMode() - Menu state is " + mMenuState);
            return bResult;
        }
        // Any closing block is released before the mode changes.
        if(m_ClosingBlockHandle!=null){
        	m_BlockManager.unblockCaptureUI(m_ClosingBlockHandle);
        	m_ClosingBlockHandle = null;
        }
        
        String captureModeName = null;
        CaptureMode newCaptureMode = null;
        
        List<CaptureMode> captureModeList = this.m_captureModeManager.captureModeList.getValue();
        
        // 99 is the add-cell sentinel from pointToViewPosition; other indices are looked up by
        // item name.
        if (position != 99)
        {
            captureModeName = ((MenuItem) m_CameraMenuViewPagerAdapter.getItem(position)).mItemName;
            
            if(captureModeList != null)
            {
            	// Searches from the end, so if two modes share a name the later one wins.
            	for (int i = captureModeList.size() - 1; i >= 0; i--)
                {
                    CaptureMode mode = captureModeList.get(i);
                    if (mode != null && captureModeName.equals(mode.getName()))
                    {
                        newCaptureMode = mode;
                        break;
                    }
                }
            }
        }
        else
        {
            captureModeName = m_plusMenuItem.mItemName;
            newCaptureMode = null;
        }
        
        final CaptureMode oldCaptureMode = m_captureModeManager.captureMode.getValue();
        
        if (newCaptureMode == null)
        {
            LOG.V(TAG, "setCaptureMode() - Cannot find capture mode '" + captureModeName + "'");
            // The add branch is reached both through 99 and through a grid click on the add cell,
            // whose name matches the sentinel and no capture mode.
            if (captureModeName.equals(m_plusMenuItem.mItemName))
            {
                LOG.V(TAG, "setCaptureMode() - add capture mode '" + captureModeName + "'");
                // Highlights the index equal to the number of capture modes, the slot after them
                // where the add item sits when the list holds every mode.
                setHighlighItem(captureModeList.size());
                List<?> hiddenModeList = m_captureModeManager.getProperty(ICaptureModeManager.PROPERTY_HIDDEN_CAPTUREMODE_LIST);
                ArrayList<CaptureModeObj> hiddenModeObjs = new ArrayList<CaptureModeObj>();
                // Each hidden mode is copied into a CaptureModeObj with its banner background and
                // icon, so the activity gets plain data through the intent extras.
                for (int i = 0; i < hiddenModeList.size(); i++)
                {
                    CaptureMode hiddenMode = (CaptureMode) hiddenModeList.get(i);
                    hiddenModeObjs.add(new CaptureModeObj(hiddenMode.getName(),
                            hiddenMode.getDisplayName(),
                            Integer.valueOf(hiddenMode.getImageResourceId(CaptureMode.ImageUsage.BANNER_BACKGROUND)),
                            hiddenMode.getDescription(),
                            Integer.valueOf(hiddenMode.getImageResourceId(CaptureMode.ImageUsage.BANNER_ICON))));
                }
                // Launches the activity once; later taps return true without launching until
                // EVENT_RESUMING clears the flag.
                if (!mHiddenCaptureModeActivityStarted)
                {
                    Intent intent = new Intent(getCameraActivity().getBaseContext(),
                            HiddenCaptureModeListActivity.class);
                    intent.putExtra("PreferenceName", "pref_camera_capturemodelist_hide");
                    intent.putExtra("CaptureModeValues", hiddenModeObjs);
                    getCameraActivity().startActivity(intent);
                    mHiddenCaptureModeActivityStarted = true;
                    if (playSound && mAudioManager != null && mManagecam_TapHandle != null)
                    {
                        mAudioManager.playInMemorySound(mManagecam_TapHandle, 0, false);
                    }
                }
                else
                {
                    bResult = true;
                }
            }
            return bResult;
        }
        
        // Saved for the intro-dismissed handler, which replays this selection.
        mBackupTapPosition = position;
        // On the first pick of a mode its intro is shown and the selection deferred: the mode is
        // stored and false returned. When the intro cannot be shown the deferral flag is cleared
        // and the change goes ahead.
        if (newCaptureMode.isIntroductionEverShown() == false) {
            if (mSetCaptureModeLater == false) {
                mShowingCaptureModeIntroUI = newCaptureMode.showIntroUI(true);
            }

            if (true == mShowingCaptureModeIntroUI) {
                mSetCaptureModeLater = true;
                mCurrentCaptureMode = newCaptureMode;
                return bResult;
            }
            else {
                mSetCaptureModeLater = false;
            }
        }
        mCurrentCaptureMode = null;
        
        LOG.W(TAG, "setCaptureMode() - Change capture mode to " + newCaptureMode);
        
        // When captureMode.equals reports the new mode, no switch is made, but highlight, sound
        // and a forced close still run.
        boolean doChangeCaptureMode = !(m_captureModeManager.captureMode.equals(newCaptureMode));
        
        if (doChangeCaptureMode && (!m_captureModeManager.setCaptureMode(newCaptureMode)))
        {
            LOG.W(TAG, "setCaptureMode() - Fail to switch capture mode to " + newCaptureMode);
            return bResult;
        }
        
        m_IsCaptureModeChanged = true;
        
        // Highlight moves only after a successful switch, so a failed switch leaves the old cell
        // highlighted.
        setHighlighItem(position);
        
        // The tap sound also plays for an actual mode change even when playSound is false.
        if ((playSound || doChangeCaptureMode) && (mAudioManager != null))
        {
            mAudioManager.playInMemorySound(mManagecam_TapHandle, 0, false);
        }
        
        if (forceCloseMenu)
        {
            // When the same mode is chosen again and the menu stopped the preview, the viewfinder
            // shows its preview cover while the preview restarts.
            if (m_IsPreviewStoppedByCameraMenu && ((oldCaptureMode == newCaptureMode)) && m_Viewfinder != null)
            {
                m_Viewfinder.showPreviewCover(1);
            }
        
            // CLOSING is set before closing; with changeCaptureMode true, closeCameraMenuUI
            // finishes in the same call even after restarting the preview.
            mMenuState = MenuState.CLOSING;
            closeCameraMenuUI(true);
        }
        

        return true;
        
    }
    
    /**
     * Semicolon-joined item names in menu order, built on demand if the list is empty. Example: A,
     * B and the add item give "A;B;addModeToMenu".
     */
    @Override
    public String getCaptureModeOrderString()
    {   
        StringBuilder orderList = new StringBuilder();
        
        if (m_MenuList.isEmpty())
        {
            LOG.V(TAG, "m_MenuList is empty");
            initMenuList(false);
        }
        
        for (int orderNumber = 0; orderNumber < m_MenuList.size(); orderNumber++)
        {
            LOG.V(TAG, "getCaptureModeOrderedString() adds " + m_MenuList.get(orderNumber).mItemName);
            orderList.append(m_MenuList.get(orderNumber).mItemName);
            if (orderNumber < m_MenuList.size() -1)
                orderList.append(";");
        }
        return orderList.toString();
    
    }
    
    /**
     * Expands only when not already expanded; open passes true to force it.
     */
    final void expendMenuViewPager(){
        expendMenuViewPager(false);
    }
    
    /**
     * Makes the pager screen-tall and pads it so the grid sits in a centered window of scroll-view
     * height. Example: screen 1920 and scroll height 1000 give 460 extra top and bottom padding.
     * Three or fewer items use one item height and no padding.
     */
    private void expendMenuViewPager(boolean forceExpend){
        if (mMenuViewPagerisExpended == false || forceExpend)
        {
            int scrollLimitReservedHeight = 0;
            ViewGroup.LayoutParams viewpagerlayoutParams = m_CameraMenuViewPager.getLayoutParams();
            viewpagerlayoutParams.height = DisplayDevice.SCREEN_HEIGHT;
            if (m_MenuList.size() <= 3)
            {
                viewpagerlayoutParams.height = getDimension(R.dimen.capture_mode_item_height);
            }
            
            m_CameraMenuViewPager.setLayoutParams(viewpagerlayoutParams);
            
            scrollLimitReservedHeight = (DisplayDevice.SCREEN_HEIGHT - getDimension(R.dimen.capture_mode_scroll_view_height)) / 2 ;
            
            int scrollLimitPaddingTop = scrollLimitReservedHeight + mMenuViewPagerPaddingTop;
            int scrollLimitPaddingBottom = scrollLimitReservedHeight + mMenuViewPagerPaddingBottom;
            if (m_MenuList.size() <= 3)
            {
                scrollLimitPaddingTop = 0;
                scrollLimitPaddingBottom = 0;
            }
            
            m_CameraMenuViewPager.setPadding(m_CameraMenuViewPager.getPaddingLeft(), scrollLimitPaddingTop, m_CameraMenuViewPager.getPaddingRight(), scrollLimitPaddingBottom);
            mMenuViewPagerisExpended = true;
        }
    }
    
    /**
     * Reverses the expansion: scroll-view height with the original paddings, or one item height
     * and no padding for three or fewer items.
     */
    final void shinkMenuViewPager(){
        if(mMenuViewPagerisExpended)
        {
            ViewGroup.LayoutParams viewpagerlayoutParams = m_CameraMenuViewPager.getLayoutParams();
            viewpagerlayoutParams.height = getDimension(R.dimen.capture_mode_scroll_view_height);
            if (m_MenuList.size() <= 3)
            {
                viewpagerlayoutParams.height = getDimension(R.dimen.capture_mode_item_height);
            }
            
            m_CameraMenuViewPager.setLayoutParams(viewpagerlayoutParams);
            
            int scrollLimitPaddingTop = mMenuViewPagerPaddingTop;
            int scrollLimitPaddingBottom = mMenuViewPagerPaddingBottom;
            
            if (m_MenuList.size() <= 3)
            {
                scrollLimitPaddingTop = 0;
                scrollLimitPaddingBottom = 0;
            }
            
            m_CameraMenuViewPager.setPadding(m_CameraMenuViewPager.getPaddingLeft(), scrollLimitPaddingTop, m_CameraMenuViewPager.getPaddingRight(), scrollLimitPaddingBottom);
            mMenuViewPagerisExpended = false;
        }
    }
    
    private GestureDetector.SimpleOnGestureListener mGestureDetectorListener = new GestureDetector.SimpleOnGestureListener()
    {

        // Only onLongPress acts; down and fling return false and have no effect.
        @Override
        public boolean onDown(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY)
        {   
            return false;
        }  
        
        // Long press starts a drag of the cell under mTapPosition on the current page, using cell
        // mTapPosition % 6.
        @Override
        public void onLongPress(MotionEvent e)
        {
            // Haptic feedback only when there is more than one item; the drag state is set even
            // when no drag follows.
            if (m_MenuList.size() >1)
            m_CameraMenuViewPager.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            if (mTapPosition == -1)
            {
                return;
            }
            
            m_DragState = DragState.DRAG_TO_REORDER;
            
            m_CurrentLongPressedView = getViewPage(m_CameraMenuViewPager.getCurrentItem()).getChildAt(mTapPosition % MAX_ROW_SIZE);
            
            if (m_CurrentLongPressedView == null) {
                return;
            }
            
            LOG.V(TAG, "onLongPress() pos=" + mTapPosition);
            
            // The last list item, which is the add item when shown, cannot be dragged; 99 would
            // pass only in a list longer than 100, and 99 % 6 points at cell 3.
            if (mTapPosition < m_MenuList.size() - 1 &&
            		m_MenuList.size() > 1)
            {
                // Empty clip data and null local state; drag progress is tracked in this
                // component's fields instead.
                ClipData data = ClipData.newPlainText("", "");
                m_CurrentLongPressedView.startDrag(
                        data, 
                        new View.DragShadowBuilder(m_CurrentLongPressedView),
                        null, 
                        0);
            }
        }
       
    };
    
    /**
     * Shared by the pager, the delete area and both scroll views; v tells which one the event
     * belongs to. Returning false for a started or entered drag declines the drag for that view.
     */
    private View.OnDragListener mDragListener = new View.OnDragListener()
    {
        // position where the last reorder step started
        private int m_LastDragStartPosition = -1;

        // Hover events drive reordering step by step; the drop and end events commit the order and
        // close the menu.
        @Override
        public boolean onDrag(View v, DragEvent ev)
        {
            switch (ev.getAction())
            {
                case DragEvent.ACTION_DRAG_STARTED:
                    // No long-pressed view means this drag was not started by the menu and is
                    // refused.
                    if (m_CurrentLongPressedView == null)
                    {
                        return false;
                    }
                    m_LastDragStartPosition = -1;
                    // A cell still marked as dragged on the current page is hidden while the new
                    // drag is shown as the drag shadow; pending page scrolls are cancelled.
                    if (mDragPosition >= 0)
                    {
                        if (isBelongToCurrentPage(mDragPosition))
                        {
                            ((ViewGroup) m_CameraMenuViewPager
                                    .findViewWithTag(m_CameraMenuViewPager.getCurrentItem()))
                                    .getChildAt(mDragPosition % MAX_ROW_SIZE).setVisibility(
                                            View.INVISIBLE);
                        }
                    }
                    
                    removeMessages(MSG_SCROLL_UP_VIEWPAGER);
                    removeMessages(MSG_SCROLL_DOWN_VIEWPAGER);

                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (m_CurrentLongPressedView == null)
                    {
                        return false;
                    } 
                    
                    // Hovering a scroll view schedules one page scroll in its direction after 500
                    // ms and cancels the other direction.
                    if (v == m_ScrollUpView)
                    {
                        removeMessages(MSG_SCROLL_DOWN_VIEWPAGER);
                        sendMessage(CameraMenuUI.this, MSG_SCROLL_UP_VIEWPAGER, 0, 0,
                                null, TIME_SCROLL_CAPTURE_MODE_LIST);
                        break;
                    }

                    if (v == m_ScrollDownView)
                    {

                        removeMessages(MSG_SCROLL_UP_VIEWPAGER);
                        sendMessage(CameraMenuUI.this, MSG_SCROLL_DOWN_VIEWPAGER, 0, 0,
                                null, TIME_SCROLL_CAPTURE_MODE_LIST);
                        break;
                    }
                    
                    removeMessages(MSG_SCROLL_UP_VIEWPAGER);

                    removeMessages(MSG_SCROLL_DOWN_VIEWPAGER);

                    if (m_CurrentLongPressedView == null)
                    {
                        return false;
                    }                 
                    
                    // Only the delete area and the pager take part beyond the scroll views.
                    if (v != m_DeleteIconContainer && v != m_CameraMenuViewPager)
                    {
                        return false;
                    }             
                    
                    // In the delete area, a visible container with alpha under 0.9 gets a
                    // shrinking clone (scale 1 to 0.9 over 50 ms), the rotation is locked and the
                    // drag step ends through MSG_VIEW_ANIMATION_END.
                    if (v == m_DeleteIconContainer)
                    {
                        m_DragState = DragState.DROP_TO_DELETE;
                        if (v.getVisibility() == View.VISIBLE)
                        {
                            if (v.getAlpha() < 0.9f)
                            {
                                scaleAnimation(mDragPosition, (float) (1), 0.9f, 50);
                                m_LockRotation = getUIRotation();
                                mDragPosition = -1;
                                
                                removeMessages(MSG_VIEW_ANIMATION_FINISHED);
                                
                                sendMessage(CameraMenuUI.this, MSG_VIEW_ANIMATION_END, 0, 0, null);
                                
                                m_LastDragStartPosition = -1;                                
                            }
                        }
                        
                        break;
                    }
                    else
                    {
                        // Handle deleting item rotation
                    	rotateUI(getUIRotation(), false);
                    }
                    
                    m_DragState = DragState.DRAG_TO_REORDER;
                    
                    // Coordinates beyond the pager's size are refused rather than mapped to a
                    // cell.
                    if (ev.getX() > m_CameraMenuViewPager.getWidth() ||
                    		ev.getY() > m_CameraMenuViewPager.getHeight())
                    {
                         LOG.E(TAG, "onDrag() Invalid drag position");
                         return false;
                    }

                    // add current drag view when drag out of handle rect
                    if (!isBelongToCurrentPage(mDragPosition) && mDragPosition != -1)
                    {
                        // The dragged index is off the current page, for instance after a scroll,
                        // so a clone is placed at its slot on this page, the pressed view hidden
                        // and the drag step reset.
                        cloneView(mDragPosition);
                        mDragPosition = -1;
                        m_LastDragStartPosition = -1;
                        m_CurrentLongPressedView.setVisibility(View.GONE);
                    }
                    
                    // Near the up view's right edge the dragged cell is replaced by a clone and a
                    // scroll to the previous page is scheduled, unless already on page 0.
                    if (m_ScrollUpView != null && ev.getX() < m_ScrollUpView.getRight())
                    {

                        if (m_CurrentLongPressedView != null && mDragPosition != -1 &&
                                isBelongToCurrentPage(mDragPosition))
                        {
                            m_CurrentLongPressedView.setVisibility(View.GONE);
                            cloneView(mDragPosition);
                            mDragPosition = -1;
                            m_LastDragStartPosition = -1;
                        }
                        
                        if (m_CameraMenuViewPager.getCurrentItem() > 0)
                        {
                            removeMessages(MSG_SCROLL_DOWN_VIEWPAGER);
                            sendMessage(CameraMenuUI.this, MSG_SCROLL_UP_VIEWPAGER, 0, 0,
                                    null, TIME_SCROLL_CAPTURE_MODE_LIST);
                        }
                    } else if (m_ScrollDownView != null && ev.getX() > m_ScrollDownView.getLeft())
                    {
                        
                        // Same on the down side; a scroll is scheduled only when a next page
                        // exists.
                        if (m_CurrentLongPressedView != null && mDragPosition != -1 &&
                                isBelongToCurrentPage(mDragPosition))
                        {
                            m_CurrentLongPressedView.setVisibility(View.GONE);
                            cloneView(mDragPosition);
                            mDragPosition = -1;
                            m_LastDragStartPosition = -1;
                        }
                        
                        
                        // Example: 3 pages on page 1 gives 3 > 2, so a scroll to page 2 is
                        // scheduled.
                        if (m_CameraMenuViewPagerAdapter.getCount() > m_CameraMenuViewPager.getCurrentItem() + 1)
                        {
                            removeMessages(MSG_SCROLL_UP_VIEWPAGER);
                            sendMessage(CameraMenuUI.this, MSG_SCROLL_DOWN_VIEWPAGER, 0, 0,
                                    null, TIME_SCROLL_CAPTURE_MODE_LIST);
                        }
                        
                    }            
                    
                    // check animation filter flag
                    if (m_IsAnimating)
                    {
                        // While a reorder animation is in flight, further hover steps are ignored
                        // until the scale-finished message clears the flag.
                        return false;
                    }

                    // clear hide capture mode messages
                    removeMessages(MSG_VIEW_ANIMATION_FINISHED);                        

                    // compute block of current location
                    int pos = pointToViewPosition((int) ev.getX(), (int) ev.getY(), false);
                    
                    // Refuses hover positions that hit no cell; 99, the add cell, passes this
                    // check.
                    if (pos <= -1 && pos != 99 )
                    {
                        return false;
                    }
                    
                    mDropPosition = pos;
                    
                    // Hovering the dragged cell itself leaves no pending drop.
                    if (mDragPosition == pos && pos != 99)
                    {
                        mDropPosition = -1;
                        return true;
                    }                                                            
                    
                    if (mDragPosition == -1)
                    {
                        // 1st time drop
                        mDragPosition = pos;
                        // First hovered cell becomes the drag position. m_DragState was just set
                        // to DRAG_TO_REORDER, so scaleAnimation makes no clone and only posts its
                        // finish message after 50 ms.
                        scaleAnimation(mDragPosition, (float) 0.7, 1.0f, 50);
                        
                    }
                    else if( ((mDropPosition == mDragPosition) && (mDropPosition < m_CameraMenuViewPagerAdapter.size())) || mDropPosition >= m_CameraMenuViewPagerAdapter.size())
                    {
                        return false;
                    }
                    else 
                    {
                        // following on drops
                        sendMessage(CameraMenuUI.this, MSG_VIEW_ANIMATION_FINISHED, 0, 0,
                                new Object[] { mDragPosition, mDropPosition }, TIME_ANIMATION_DELAY);
                        // Each further hover posts a move from the drag index to the drop index 10
                        // ms later; the handler then updates mDragPosition, and this records where
                        // the step began for the end-of-drag return.
                        m_LastDragStartPosition = mDragPosition;
                        m_LockRotation = getUIRotation();
                    }                 
                    
                    break;
  
                case DragEvent.ACTION_DROP:    
                    
                    // A drop without a long-pressed view or a hovered cell is refused.
                    if(m_CurrentLongPressedView == null || mDropPosition == -1 ){
                        return false;
                    }
                    
                    // Set on drop and cleared by MSG_VIEW_ANIMATION_FINISHED.
                    m_IsAnimationFilter = true;
                    
                    if (mDropPosition != -1 )
                    {
                        // Saves the order before closing.
                        updateCaptureModes();
                    }
                    
                    mMenuState = MenuState.CLOSING;
                    
                    // Dropping on the cell first tapped, when it is not the add item, applies that
                    // mode and forces the close; any other drop posts a close that HDR, EIS or
                    // manual scenes may defer until the first frame.
                    if (mDropPosition == mTapPosition &&
                    		(mDropPosition < m_CameraMenuViewPagerAdapter.size() - 1 ||
                    		 mDropPosition == m_CameraMenuViewPagerAdapter.size() - 1 && !m_IsAddButtonVisible))
                    {
                        setCaptureMode(mDropPosition, true, true);
                    }
                    else
                    {
                        sendCloseMenuMessage(false);
                    }

                    if (!m_IsAnimating)
                    {
                        // Without an animation in flight, the remaining cells are animated to the
                        // drop layout now.
                        reorderGridView(mDropPosition);
                    }
                    
                    removeMessages(MSG_SCROLL_UP_VIEWPAGER);
                    removeMessages(MSG_SCROLL_DOWN_VIEWPAGER);
                    
                    // Clearing the long-pressed view makes later events of this drag return false.
                    mTapPosition = -1;
                    m_CurrentLongPressedView = null;
                    
                    break;
                    
                case DragEvent.ACTION_DRAG_ENDED:
                    
                    // restore location 
                    if (m_CurrentLongPressedView == null)
                    {
                        // Drags not started by the menu are refused.
                        return false;
                    }

                    if(mDropPosition != mTapPosition)
                    {
                        setCaptureMode(-1, true, false);
                    }
                    
                    showUI(m_DeleteIconContainer, false,false);
                    // Without a hovered drop cell, the dragged cell is animated back to the index
                    // where the last reorder step began.
                    if (mDropPosition == -1){
                    	if (mDragPosition >= 0 && m_LastDragStartPosition >= 0)
                    	{
                    		translateAnimation(mDragPosition,m_LastDragStartPosition,50);
                    	}
                    }
                    else if (!m_IsAnimating)
                    {
                        showUI(m_DeleteIconContainer, false,false);
                    }

                    if (mMenuViewPagerisExpended)
                    {
                        if (mAudioManager != null && mManageCam_PaginationSoundHandle != null)
                        {
                            mAudioManager.playInMemorySound(mManageCam_PaginationSoundHandle, 0, false);
                        }
                    }
                    
                    // Restores full opacity on the shared normal-cell background.
                    m_Shape.setAlpha(255);
                    
                    removeMessages(MSG_SCROLL_UP_VIEWPAGER);
                    removeMessages(MSG_SCROLL_DOWN_VIEWPAGER);
                    mDropPosition = -1;
                    
                    break;
                    
                default:
                    break;
            }
            
            return true;
        }  
    };
    
    /**
     * Persists the item names joined by ';', add item included when present. Skipped in service
     * mode, where the list omits user-defined modes.
     */
    final void updateCaptureModes()
    {
        if ( !getCameraActivity().isServiceMode() )
        {
            StringBuilder stringBuilder = new StringBuilder();
            
            int captureModeCount = m_CameraMenuViewPagerAdapter.size();
            
            for (int i = 0; i < captureModeCount; i++)
            {
                if (stringBuilder.length() > 0)
                {
                    stringBuilder.append(';');
                }
                
                stringBuilder.append(((MenuItem) m_CameraMenuViewPagerAdapter.getItem(i)).mItemName);
            }
            
            String captureModeList = stringBuilder.toString();
            
            LOG.V(TAG, "updateCaptureModes() - " + captureModeList);
            
            getSettings().set("user_capture_mode_order_list", captureModeList);
        }
    }
    
    /**
     * Shifts the cells between the drag and drop indices by one slot, in the direction that opens
     * a gap at the drop index.
     */
    private void reorderGridView(int dropPosition)
    {
        int pos = -1;
        
        m_IsAnimating = true;
        
        // Example, both on one page: drag 1 and drop 4 give endpos 1, so index 4 down to 1 calls
        // viewAnimation(4,3), (3,2), (2,1), (1,0); the last returns at once because 1 is the drag
        // index.
        if (dropPosition >= mDragPosition)
        {
            int endpos = 0;
            
            if (isBelongToCurrentPage(mDragPosition))
            {
                endpos = mDragPosition;
            }
            else
            {
                // Drag index on another page: shifting stops at the first index of the current
                // page.
                endpos = m_CameraMenuViewPager.getCurrentItem() * MAX_ROW_SIZE;
            }
            
            LOG.V(TAG, "reorderGridView move left from " + mDragPosition + " to " + dropPosition + " endpos: " + endpos);
            
            // Drop before that stop: the drag index alone is animated towards the drop index.
            if (dropPosition < endpos)
            {
                pos = mDragPosition;
                viewAnimation(pos, mDropPosition);
            }
            else
            {
                for (int index = dropPosition; index >= endpos; index--)
                {
                    pos = index;
                    viewAnimation(pos, pos - 1);
                    
                }
            }
            
        } else if (dropPosition < mDragPosition)
        {
            // Example: drag 4 and drop 1 give viewAnimation(1,2), (2,3), (3,4), (4,5); the last
            // returns because 4 is the drag index.
            int endpos = 0;
            
            if (isBelongToCurrentPage(mDragPosition))
            {
                endpos = mDragPosition;
            }
            else
            {
                // Drag index on another page: shifting stops at the last index of the current
                // page, e.g. 11 on page 1.
                endpos = (m_CameraMenuViewPager.getCurrentItem() + 1) * MAX_ROW_SIZE - 1;
            }
            
            LOG.V(TAG, "reorderGridView move right from " + dropPosition + " to " + mDragPosition + " endpos: " + endpos);
            
            for (int index = dropPosition; index <= endpos; index++)
            {
                pos = index;
                viewAnimation(pos, pos + 1);                          
            }
        }
        
    }
    
    /**
     * Moves one cell from its slot to the slot of index end; the drop cell also gets a 650 ms
     * scale pulse from 0.9 to 1.0.
     */
    private void viewAnimation(int start, int end)
    {
        LOG.V(TAG, "viewAnimation start: " + start + " end: " + end + " drag pos: " + mDragPosition + " mDropPosition: " + mDropPosition);
        
        // The drop cell is also translated unless it is the dragged cell; the dragged cell itself
        // is never translated here.
        if (start == mDropPosition)
        {
            scaleAnimation(start, (float) (0.9), 1.0f, 650);
            
            if (mDragPosition == mDropPosition)
                return;
        }
        else if (start == mDragPosition)
        {
            return;
        }
        
        // A target slot off the current page cannot be animated to, so the cell is hidden instead.
        if (isBelongToCurrentPage(end))
        {
            translateAnimation(start, end, 650);
        }
        else
        {
            ViewGroup startViewPage = getViewPage(m_CameraMenuViewPager.getCurrentItem());

            startViewPage.getChildAt(start % MAX_ROW_SIZE).setVisibility(View.INVISIBLE);
        }
        
    	// Pagination sound plays for every cell moved.
    	if (mAudioManager != null && mManageCam_PaginationSoundHandle != null)
        {
            mAudioManager.playInMemorySound(mManageCam_PaginationSoundHandle, 0, false);
        }
    }
    
    /**
     * Builds a stand-alone copy of the cell at dragPosition, with highlight background and the
     * same icon and label, laid over the pager inside the container. Its size copies the source
     * cell's; rotation uses the current UI rotation when no drag is active, otherwise the locked
     * rotation.
     */
    private View cloneView(int dragPosition)
    {
        int prevPositonLocation[] = getViewLocation(dragPosition);
        
        // Item data comes from m_MenuTable by name, while the view size comes from the cell at
        // dragPosition % 6 on the current page.
        MenuItem captureModeName = m_MenuTable
                .get(((MenuItem) m_CameraMenuViewPagerAdapter.getItem(dragPosition)).mItemName);
        
        View sourceView = getViewPage(m_CameraMenuViewPager.getCurrentItem())
                .getChildAt(dragPosition % MAX_ROW_SIZE);
        
        TextView sourceTextView = (TextView) sourceView.findViewById(R.id.tview_camera_menu_view);
        
        View cloneView = getCameraActivity().getLayoutInflater().inflate(
                R.layout.mode_select_item, null);
        
        TextView cloneTextView = (TextView) cloneView.findViewById(R.id.tview_camera_menu_view);
 
        ImageView cloneImageView = (ImageView) cloneView.findViewById(R.id.imageview_camera_menu_view);
        
        cloneView.setBackground(m_HighlightShape);
        
        if (captureModeName.mIconResourceId != 0)
        {
            cloneImageView
                    .setImageDrawable(getCameraActivity().getResources().getDrawable(captureModeName.mIconResourceId)
                            .mutate());
        }
        else
        {
            cloneImageView.setImageDrawable(null);
        }
        
        cloneTextView.setText(captureModeName.mDisplayName);
        
        cloneView.setLayoutParams(new RelativeLayout.LayoutParams(sourceView.getWidth(), sourceView.getHeight()));   

        // The clone's label is laid out below its icon with the configured top spacing, as it is
        // in the grid layout.
        RelativeLayout.LayoutParams cloneTextViewlayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cloneTextViewlayoutParams.addRule(RelativeLayout.BELOW, R.id.imageview_camera_menu_view);
        cloneTextViewlayoutParams.topMargin = getDimension(R.dimen.capture_menu_text_topspace);
        
        cloneTextView.setLayoutParams(cloneTextViewlayoutParams);
        
        m_CameraMenuContainer.addView(cloneView);             
        // getViewLocation gives the offset within a page; adding the pager's left and top turns it
        // into container coordinates.
        cloneView.setX(prevPositonLocation[0] + m_CameraMenuViewPager.getLeft());
        cloneView.setY(prevPositonLocation[1] + m_CameraMenuViewPager.getTop());
        rotateView(cloneView, (mDragPosition == -1) ? getUIRotation() : m_LockRotation, 0);
        
        return cloneView;
    }

    /**
     * Highlights the current mode's index; with no mode, or a mode not in the list, index 0 is
     * highlighted. If names repeat, the last match wins.
     */
    final void updateHighlightItem()
    {
        int pos = 0;
        
        CaptureMode mode = m_captureModeManager.captureMode.getValue();
        if (mode == null)
        {
            setHighlighItem(0);
        }
        else 
        {  
            if (m_CameraMenuViewPagerAdapter != null)
            {
                for (int orderNumber = 0; orderNumber < m_CameraMenuViewPagerAdapter.size(); orderNumber++)
                {
                    if(((MenuItem) m_CameraMenuViewPagerAdapter.getItem(orderNumber)).mItemName.equals(mode.getName()))
                    {
                        pos = orderNumber;
                    }
                }
            }
            
            setHighlighItem(pos);
        }
    }
    
    /**
     * Restores m_Shape on the old highlight unless it is the dragged index or past the list, then
     * highlights the new index, which may switch the page.
     */
    private void setHighlighItem(int position)
    {
        if (m_CameraMenuViewPagerAdapter != null)
        {
            if ((this.mHighlightPosition != mDragPosition) &&
                 this.mHighlightPosition < m_CameraMenuViewPagerAdapter.size())
            {
                setMenuItemBackground(this.mHighlightPosition, m_Shape,false);
            }
            setMenuItemBackground(position, m_HighlightShape, true);
            this.mHighlightPosition = position;
            
            LOG.V(TAG, "setHighlighItem pos:" + position);
        }
    }

    /**
     * Pixel offset of a slot within its page. Example: index 10 gives block 4, column 1, row 1, so
     * x = image width + horizontal spacing and y = item height + vertical spacing + half the
     * vertical spacing. A single-row list has y 0.
     */
    private int[] getViewLocation(int num)
    {
        int[] result = new int[2];
        int block = num % MAX_ROW_SIZE;
        int col = block % 3;
        int row = block / 3;
        result[0] = col * getDimension(R.dimen.capture_mode_image_width) +  col * getDimension(R.dimen.capture_mode_horizontal_light_spacing);
        result[1] = row * getDimension(R.dimen.capture_mode_item_height) + row * getDimension(R.dimen.capture_mode_vertical_light_spacing) + (getDimension(R.dimen.capture_mode_vertical_light_spacing) / 2);
        
        if (m_MenuList.size() <= 3)
        {
            result[1] = 0;
        }
        
        return result;
    }

    /**
     * Hit-tests the current page's cells. With local true the point is first shifted by the
     * pager's left and top. Example: cell 2 on page 1 gives 8; if the list has 9 items with the
     * add item shown, 8 is the last index and 99 is returned.
     */
    final int pointToViewPosition(int x, int y, boolean local)
    {
        int position;
     
        if (local)
        {
            x = x - m_CameraMenuViewPager.getLeft();
            y = y - m_CameraMenuViewPager.getTop();
        }
        
        position = -1;
        
        if (x < 0 || x > m_CameraMenuViewPager.getWidth() || 
                y < 0 || y > m_CameraMenuViewPager.getHeight())
        {
            return position;
        }
        
        ViewGroup viewPage = getViewPage(m_CameraMenuViewPager.getCurrentItem());
        
        LOG.V(TAG, "pointToViewPosition page: " + m_CameraMenuViewPager.getCurrentItem() + " child count: " + viewPage.getChildCount());
        
        for (int i = 0; i < viewPage.getChildCount(); i++)
        {
            View child = (View) viewPage.getChildAt(i);
            
            if (x >= child.getLeft() && x <= (child.getLeft() + child.getWidth()) &&
                     y >= child.getTop() && y <= (child.getTop() + child.getHeight()))
            {
                position = i + m_CameraMenuViewPager.getCurrentItem() * MAX_ROW_SIZE;
            }
        }
        
        if (position > m_CameraMenuViewPagerAdapter.size() - 1)
        {
            position = -1;
        }
        else if (position == m_CameraMenuViewPagerAdapter.size() - 1 && m_IsAddButtonVisible)
        {
            position = 99;
        }
        
        LOG.V(TAG, "pointToViewPosition block: " + position);
                
        return position;
    }

    /**
     * Index of the cell on the current page whose center is nearest by squared distance; the loop
     * starts at the second-to-last child, so the last child is not considered. Centers use integer
     * division.
     */
    final int getNearestViewPosition(int x, int y, boolean local)
    {
        int pos = -1;
        double smartxdis = Integer.MAX_VALUE;
        if (local)
        {
            x = x - m_CameraMenuViewPager.getLeft();
            y = y - m_CameraMenuViewPager.getTop();
        }
        
        if (x < 0 || x > m_CameraMenuViewPager.getWidth() || 
                y < 0 || y > m_CameraMenuViewPager.getHeight())
        {
            return pos;
        }
        
        ViewGroup viewPage = getViewPage(m_CameraMenuViewPager.getCurrentItem());
        
        for (int i = viewPage.getChildCount() - 2; i >= 0; --i)
        {
            View child = (View) viewPage.getChildAt(i);
            
            double vxdis = x - (child.getLeft() + child.getRight())/2;
            double vydis = y - (child.getTop() + child.getBottom())/2;
            double xydis = vxdis*vxdis+vydis*vydis;
            
            if( xydis < smartxdis )
            {
                smartxdis = xydis;
                pos = i + m_CameraMenuViewPager.getCurrentItem() * MAX_ROW_SIZE;
            }
        }
        
        return pos;
    }
    
    /**
     * True when position lies in [page*6, page*6+6); page 2 covers 12 to 17, and -1 or 99 belong
     * to none of the first pages.
     */
    private boolean isBelongToCurrentPage(int position)
    {
        return isBelongToCurrentPage(position, m_CameraMenuViewPager.getCurrentItem());
    }
    
    private boolean isBelongToCurrentPage(int position, int page)
    {
        return (position >= page * MAX_ROW_SIZE && position < (page + 1) * MAX_ROW_SIZE);
    }
    
    /**
     * Finds the attached pager child whose Integer tag equals the page index; returns null when
     * that page is not currently attached.
     */
    final ViewGroup getViewPage(int current)
    {
        int totalPage = m_CameraMenuViewPager.getChildCount();
        
        for (int i = 0; i < totalPage; i++)
        {
            Object tag = ((ViewGroup) m_CameraMenuViewPager.getChildAt(i)).getTag();
            if (tag instanceof Integer)
            {
                int page = (Integer) tag;
                if (page == current)
                {
                    return (ViewGroup) m_CameraMenuViewPager.getChildAt(i);
                }
            }
        }
        
        return null;
    }

    // Draws a placeholder circle for each of the first count slots of a page
    final Drawable createBackground(int count)
    {
        // The bitmap is one scroll-view-height page tall, or one item tall for three or fewer
        // items, and filled black before the circles are drawn.
        Bitmap bitmap;
        if (m_MenuList.size() > 3)
        {
            bitmap = Bitmap.createBitmap(getDimension(R.dimen.capture_mode_scroll_view_width), getDimension(R.dimen.capture_mode_scroll_view_height), Bitmap.Config.ARGB_8888);
        }
        else
        {
            bitmap = Bitmap.createBitmap(getDimension(R.dimen.capture_mode_scroll_view_width), getDimension(R.dimen.capture_mode_item_height), Bitmap.Config.ARGB_8888);
        }
        bitmap.eraseColor(Color.BLACK);
        
        int radius = getDimension(R.dimen.capture_mode_image_width) / 2;
        int row = 0;
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.capture_mode_placeholder));
        paint.setStyle(Paint.Style.FILL);
        int col = 0;
        // Circle centers follow the same slot grid as getViewLocation, shifted by the radius.
        // Example: i = 4 gives column 1, row 1; in a single-row list every center sits at y =
        // radius.
        for (int i = 0; i < count; i++)
        {
            int centerX = getDimension(R.dimen.capture_mode_image_width) * col + getDimension(R.dimen.capture_mode_horizontal_light_spacing) * col + radius;
            int centerY = getDimension(R.dimen.capture_mode_item_height) * row + getDimension(R.dimen.capture_mode_vertical_light_spacing) * row + getDimension(R.dimen.capture_mode_vertical_light_spacing) / 2 + radius;
            if (m_MenuList.size() <= 3)
            {
                centerY = radius;
            }
            canvas.drawCircle(centerX, centerY, radius, paint);
            col++;
            if (col == 3)
            {
                row++;
                col = 0;
            }
        }
        return new BitmapDrawable(getCameraActivity().getResources(), bitmap);
    }

    /**
     * Read once from FeatureConfig when the class is loaded.
     */
    static final boolean m_SimpleCameraFlag      = FeatureConfig.isSimpleCamera();
   
    /**
     * Outside reordering, with the position on the current page, a clone scales from s to e and
     * the finish message carries {mDragPosition, clone, mDropPosition}; note it sends the field,
     * not prevPosition. Otherwise only the finish message with -1 data is posted.
     */
    private void scaleAnimation(final int prevPosition, final float s, final float e, int duration)
    {
        
        LOG.V(TAG, "scaleAnimation pos: " + prevPosition);
        
        if (m_DragState != DragState.DRAG_TO_REORDER && isBelongToCurrentPage(prevPosition))
        {
            final View cloneView = cloneView(prevPosition);
        
            cloneView.setScaleX(s);
            cloneView.setScaleY(s);
            
            final ViewPropertyAnimator vp = cloneView.animate();
            vp.setDuration(duration);
            vp.setInterpolator(new DecelerateInterpolator(3.8f));
            vp.scaleX(e);
            vp.scaleY(e);
            vp.start();
            
            // After duration ms the handler shows the real cell again, removes the clone, clears
            // m_IsAnimating and saves the order.
            sendMessage(this, MSG_SCALE_ANIMATION_FINISHED, 0, 0,new Object[] { mDragPosition, cloneView, mDropPosition },
                        duration);   
        }
        else
        {
            sendMessage(this, MSG_SCALE_ANIMATION_FINISHED, 0, 0, new Object[] { -1, null, -1 }, duration);   
        }
    }

    /**
     * Animates the cell at start on the current page to the absolute x and y of slot end within
     * its page, using the same deceleration as the other animations.
     */
    private void translateAnimation(int start, int end, int duration)
    {
        LOG.V(TAG, "translate animation");
        int[] position = getViewLocation(end);
        
        View startView = getViewPage(m_CameraMenuViewPager.getCurrentItem()).getChildAt(start % MAX_ROW_SIZE);
        
        final ViewPropertyAnimator vp = startView.animate();
        vp.setDuration(duration);
        vp.setInterpolator(new DecelerateInterpolator(3.8f));
        vp.x(position[0]);
        vp.y(position[1]);
        vp.start();
    }
    
    /**
     * Starts the container one screen height below and animates it to (0, 0) over 450 ms; the
     * listener callbacks are empty.
     */
    private void showGridUIAnimation()
    {
        if (m_CameraMenuContainer != null)
        {
            LOG.E(TAG, "showGridUIAnimation +++ setTranslationY :"+DisplayDevice.SCREEN_HEIGHT);
            m_CameraMenuContainer.setTranslationY(DisplayDevice.SCREEN_HEIGHT);
            final ViewPropertyAnimator vp = m_CameraMenuContainer.animate();
            vp.setDuration(450);
            vp.setInterpolator(new DecelerateInterpolator(3.8f));
            vp.y(0);
            vp.x(0);
            vp.setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationCancel(Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
        
                }
                
                @Override
                public void onAnimationStart(Animator animation)
                {
                 
                }               
            });
            vp.start();
        }
    }
    
    /**
     * Slides the container a screen height down; low-end devices wait 100 ms and take 750 ms
     * instead of 450 ms.
     */
    private void hideGridUIAnimation()
    {
        if(m_CameraMenuContainer != null)
        {
            ViewPropertyAnimator vp = m_CameraMenuContainer.animate();
            
            int duration = 450;
            if (DisplayDevice.isLowEndDevice())
            {
                vp.setStartDelay(100);
                duration = 750;
            }
            
            vp.setDuration(duration);
            vp.setInterpolator(new DecelerateInterpolator(3.8f));
            vp.y(DisplayDevice.SCREEN_HEIGHT);
            vp.x(0);
            vp.start();
        }
    }

    /**
     * Scrolls one page back with animation, unless already on page 0.
     */
    private void scrollUp()
    {
        if (m_CameraMenuViewPager.getCurrentItem() > 0)
        {
            m_CameraMenuViewPager.setCurrentItem(
                    m_CameraMenuViewPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * Scrolls one page forward with animation while the current index is below the page count.
     */
    private void scrollDown()
    {
        if (m_CameraMenuViewPagerAdapter.getCount() > m_CameraMenuViewPager.getCurrentItem())
        {
            m_CameraMenuViewPager.setCurrentItem(
                    m_CameraMenuViewPager.getCurrentItem() + 1, true);
        }
    }
    
    /**
     * Delay for scroll messages and for reorder steps, in ms, followed by the private message ids
     * handled in handleMessage.
     */
    private static final int TIME_SCROLL_CAPTURE_MODE_LIST = 500;       
    private static final int TIME_ANIMATION_DELAY = 10;
    private static final int MSG_SCALE_ANIMATION_FINISHED = 10001;
    private static final int MSG_VIEW_ANIMATION_FINISHED = 10002;
    private static final int MSG_VIEW_ANIMATION_END = 10003;
    private static final int MSG_SCROLL_UP_VIEWPAGER = 10004;
    private static final int MSG_SCROLL_DOWN_VIEWPAGER = 10005;
    private static final int MSG_SET_CAPTURE_MODE = 10006;
    private static final int MSG_CLOSE_CAMERA_MENU = 10007;

        
    /**
     * Real rotation changes rotate the menu views with a 400 ms animation.
     */
    @Override
    protected void onUIRotationChanged(UIRotation ori, UIRotation newOri)
    {
        rotateUI(newOri, true);
    }
    
    /**
     * Entering a fake rotation turns only the menu button, at once, to the old rotation.
     */
    @Override
    protected void onEnteringFakeUIRotation(UIRotation oldFakeOri, UIRotation newFakeOri)
    {
    	rotateView(m_CameraMenubtn, oldFakeOri, 0);
    }
    
    /**
     * Leaving a fake rotation is handled like a real rotation change.
     */
    @Override
    protected void onExitingFakeUIRotation(UIRotation oldFakeOri, UIRotation newFakeOri)
    {
    	onUIRotationChanged(oldFakeOri, newFakeOri);
    }
    
    /**
     * The menu button always turns; the settings button and grid cells turn only when no drag is
     * active, so cells do not rotate in the middle of a reorder.
     */
    private void rotateUI(UIRotation newRatation, boolean animation)
    {
        int time = animation ? 400 : 0;
        rotateView(m_CameraMenubtn, newRatation, time);
        
        if (mDragPosition == -1)
        {
            rotateView(m_GlobalSettingsBtn, newRatation, time);
            
            if (m_CameraMenuViewPager != null)
            {
                for (int i = 0; i < m_CameraMenuViewPager.getChildCount(); i ++)
                {
                    ViewGroup VG = getViewPage(i);
                    for (int j = 0; j < VG.getChildCount(); j ++)
                    {
                        rotateView(VG.getChildAt(j), newRatation, time);
                    }
                }
            }
        }
        
    }
    
    
    /**
     * Page index is the highest attached page whose range holds the position, 0 if none. The pager
     * switches to it only when closed or in new-create mode, so an open menu does not jump pages
     * under the user.
     */
    private void setMenuItemBackground(int newHighlightPosition, Drawable newHighlightBackground ,boolean bSetCurrentPage){
        
        int newPage = 0;
        for (int page = 0; page < m_CameraMenuViewPager.getChildCount(); page++)
        {
            if (isBelongToCurrentPage(newHighlightPosition, page))
            {
                newPage = page;
            }
        }
                
        if (bSetCurrentPage && newPage != m_CameraMenuViewPager.getCurrentItem() && (mMenuState == MenuState.CLOSED || mNeedToShowNewCreateMode))
        {
            m_CameraMenuViewPager.setCurrentItem(newPage, false);
        }
        
        ViewGroup viewPage = getViewPage(newPage);
                
        LOG.V(TAG, "setMenuItemBackground page: " + newPage + " count: " + viewPage.getChildCount() + " pos: " + newHighlightPosition % MAX_ROW_SIZE);
        viewPage.getChildAt(newHighlightPosition % MAX_ROW_SIZE).setBackground(newHighlightBackground);
    }
    
    /**
     * Rebuilds m_MenuTable from the capture mode list (defaults only in service mode), orders
     * m_MenuList from it in normal mode, then updates the add item.
     */
    final void initMenuList(boolean newAddition)
    {
        
        final HTCCamera camera = getCameraActivity();
        
        if (m_MenuTable == null)
        {
            m_MenuTable = new LinkedHashMap<String, CameraMenuUI.MenuItem>();
        }
        m_MenuTable.clear();
        
        m_MenuList.clear();
        
        List<CaptureMode> captureModeList = this.m_captureModeManager.captureModeList.getValue();
        
        for (CaptureMode mode : captureModeList)
        {
            int resId = mode.getImageResourceId(CaptureMode.ImageUsage.CAMERA_MENU);
            
            // show default + custom in normal mode
            // service mode only defaults
            if (getCameraActivity().isServiceMode())
            {
                // Service mode lists only modes that are not user-defined.
                if (!mode.isUserDefined())
                {
                    m_MenuTable.put(mode.getName(), new MenuItem(mode.getName(), resId, mode.getDisplayName()));
                }
            }
            else
            {
                m_MenuTable.put(mode.getName(), new MenuItem(mode.getName(), resId, mode.getDisplayName()));    
            }
        }
        
        if (!camera.isServiceMode())
        {
            getCaptureModes(newAddition);
        }
        
        updateAddButtonState();
        
        // In service mode the ordering step is skipped and the add item removed, so the list is
        // empty and falls back to the table's insertion order.
        m_MenuList = m_MenuList.size() > 0 ? m_MenuList : new ArrayList<MenuItem>(m_MenuTable.values());
    }
    
    /**
     * Get the capture modes
     * 
     * @param newAddition
     *            - true to first add all non user-defined modes in their default order
     */
    private void getCaptureModes(boolean newAddition)
    {
        // Up to three passes build the list: defaults in default order when newAddition is set,
        // then the saved order, then every mode still missing. Example: modes A, B, C with saved
        // "C;X;A" give C, A (X unknown and skipped), then B.
        String pref = null;
        
        List<CaptureMode> captureModeList = this.m_captureModeManager.captureModeList.getValue();
        
        if (newAddition)
        {
            for (int i = 0, s = captureModeList.size(); i < s; i++)
            {
                CaptureMode mode = captureModeList.get(i);
                if(!mode.isUserDefined())
                {
                    MenuItem item = m_MenuTable.get(mode.getName());
                    if (item != null)
                    {
                        LOG.V(TAG, "[1] m_MenuList: " + item.mDisplayName);
                        m_MenuList.add(item);
                    }
                }
            }
        }
        
        // Get the order information from preference first
        pref = getSettings().getString("user_capture_mode_order_list", null);
        
        // Saved names without a table entry are skipped, except the legacy main camera name, which
        // maps to the current main camera mode.
        LOG.V(TAG, "PREF_CAPTURE_MODE_ORDER_LIST: " + pref);
        
        if (pref != null)
        {
            for (String name : pref.split(";"))
            {
                MenuItem item = m_MenuTable.get(name);
                if (item != null)
                {
                    if (!m_MenuList.contains(item))
                    {
                        LOG.V(TAG, "[2] m_MenuList: " + item.mDisplayName);
                        m_MenuList.add(item);
                    }
                }
                else // Backward compatible for main camera mode
                {
                    if (name.equals("Main Camera (Photo) Mode"))
                    {
                        item = m_MenuTable.get("Main Camera Capture Mode");
                        if (item != null && !m_MenuList.contains(item))
                        {
                            LOG.V(TAG, "[2] m_MenuList: " + item.mDisplayName);
                            m_MenuList.add(item);
                        }
                    }
                }
            }
        }
        
        // Add the rest modes that not stored in preference at tail
        for (CaptureMode mode : captureModeList)
        {
            // The contains checks in every pass keep each item in the list once.
            MenuItem item = m_MenuTable.get(mode.getName());
            if (item != null && !m_MenuList.contains(item))
            {
                LOG.V(TAG, "[3] m_MenuList: " + item.mDisplayName);
                m_MenuList.add(item);
            }
        }
    }
    
	/**
	 * The add item is visible when not in service mode and the hidden-mode list is non-empty. On a
	 * change, or when the table lacks it, it is appended or removed; when visible but not last it
	 * is moved to the end. The simple-camera flag skips all of this.
	 */
	final void updateAddButtonState() {
		final boolean isEnabled = !getCameraActivity().isServiceMode();

		if (ICaptureModeManager.m_SimpleCameraFlag)
			return;

		boolean isVisible = false;

		if (isEnabled && m_captureModeManager != null) {
			List<?> list = m_captureModeManager.getProperty(ICaptureModeManager.PROPERTY_HIDDEN_CAPTUREMODE_LIST);
			isVisible = !(list == null || list.isEmpty());
		}

		if (m_IsAddButtonVisible != isVisible || !m_MenuTable.containsKey(m_plusMenuItem.mItemName)) {
			m_IsAddButtonVisible = isVisible;
			LOG.V(TAG, "updateAddButtonState() - Visible : ", isVisible);
			if (isVisible) {
				m_MenuList.add(m_plusMenuItem);
				m_MenuTable.put(m_plusMenuItem.mItemName, m_plusMenuItem);
			} else {
				m_MenuList.remove(m_plusMenuItem);
				m_MenuTable.remove(m_plusMenuItem.mItemName);
			}
			if (m_CameraMenuViewPagerAdapter != null)
				m_CameraMenuViewPagerAdapter.notifyDataSetChanged();
		} else if (isVisible && !m_MenuList.isEmpty() && m_MenuList.get(m_MenuList.size() - 1) != m_plusMenuItem) {
			m_MenuList.remove(m_plusMenuItem);
			m_MenuList.add(m_plusMenuItem);
			if (m_CameraMenuViewPagerAdapter != null)
                m_CameraMenuViewPagerAdapter.notifyDataSetChanged();
		}
	}

    /**
     * m_IsAnimating blocks hover steps from reorderGridView until the scale-finished message;
     * m_IsAnimationFilter is set on drop and cleared on each view-animation step.
     */
    boolean m_IsAnimating = false;
    boolean m_IsAnimationFilter = false;

    /**
     * Ordered menu items read by both adapters; the add item, when visible, is last.
     */
    ArrayList<MenuItem> m_MenuList = new ArrayList<MenuItem>();
    /**
     * Name to item, in capture mode list order, plus the add item when visible.
     */
    LinkedHashMap<String, MenuItem> m_MenuTable;
    
    GestureDetector m_GestureDetector;
    LinearLayout m_DeleteIconContainer;
    
    View m_CurrentLongPressedView;
    ViewGroup m_CameraMenuContainer;
    
    HtcViewPager m_CameraMenuViewPager;
    CameraMenuUI.CameraMenuPageAdaper m_CameraMenuViewPagerAdapter;    
    
    /**
     * Set when a mode is applied from the menu and cleared on each open and close.
     */
    boolean m_IsCaptureModeChanged = false;
    boolean m_IsPreviewStoppedByCameraMenu = false;
    boolean m_IsRelayoutNeeded = false;
    boolean m_IsAddButtonVisible = false;
    /**
     * Set on open for HDR, EIS and manual scenes; while set, a close posted with false is dropped
     * in favor of the first-frame close.
     */
    private boolean m_NeedWaitFirstFrameReady = false;
    
    DragState m_DragState;
    /**
     * Rotation captured at drag steps and applied to clones made while a drag index is set.
     */
    UIRotation m_LockRotation = UIRotation.SCREEN_ROTATION;
    
    MenuState mMenuState = MenuState.CLOSED;
    /**
     * True after expendMenuViewPager and false after shinkMenuViewPager; gates both and the
     * end-of-drag sound.
     */
    private boolean mMenuViewPagerisExpended;
    /**
     * Lets setCaptureMode run outside OPEN, allows page switching while open and skips the
     * slide-in; cleared on close.
     */
    boolean mNeedToShowNewCreateMode = false;
    private ICaptureUIBlockManager m_BlockManager; 
    /**
     * Intro and launch bookkeeping: the activity flag blocks relaunch until resume;
     * mSetCaptureModeLater, mShowingCaptureModeIntroUI, mBackupTapPosition and mCurrentCaptureMode
     * carry a deferred selection until the intro is dismissed.
     */
    boolean mHiddenCaptureModeActivityStarted = false;
    boolean mSetCaptureModeLater = false;
    boolean mShowingCaptureModeIntroUI = false;
    int mBackupTapPosition = 0;
    CaptureMode mCurrentCaptureMode;   
    boolean m_IsHandleDropEvent = false;
    /**
     * Held while the menu keeps the navigation bar shown; null when no request is held.
     */
    private Handle m_ShowSystemBarHandle;
}
