/*
 * Shows an in-app incoming-call dialog while video is being recorded, so the user can answer or
 * decline without leaving the camera. A recording-state callback starts call-state listening when
 * recording starts and broadcasts a "recording" intent. It undoes both when recording stops or the
 * activity pauses. When the phone rings, the listener shows an answer/decline dialog through the
 * rotate dialog manager and starts a contact lookup, whose result comes back as a handler message
 * that fills in the caller's name, number label and photo. Three shared fields gate every step:
 * m_IsPhoneListenStarted, m_nCurCallState and m_incomingNumber.
 */
package com.htc.camera2.component;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.ISharedBackgroundWorker;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.phonecontacts.ContactsUtil;

import java.io.InputStream;
import java.lang.reflect.Method;

public class PhoneCallUI extends UIComponent
{
    /**
     * Handle returned by the rotate dialog manager for the shown popup; non-null means a popup is
     * up, and closePopupObjects hides it and resets this to null.
     */
    private com.htc.camera2.Handle m_DialogHandle;
    /**
     * Inflated popup content; updateContactInDialog looks its views up again later, so
     * phoneCallPopUp must have set it before a lookup result is applied.
     */
    private View m_DialogView;
    /**
     * Kept in a field so the show listener can reach the dialog's buttons to recolour them.
     */
    private HtcAlertDialog m_AnswerDialog;
    private ContactIconDrawable m_ContactIconDrawable;
    /**
     * Last state reported by the listener; both the popup and the delivery of lookup results
     * require it to be ringing.
     */
    private int m_nCurCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Number of the ringing call the popup belongs to, or null when no popup is active; it
     * suppresses duplicate popups and identifies which lookup result is current.
     */
    private String m_incomingNumber;
    /**
     * True from recording Starting until the next Ready, Preparing or Stopping state or a pause;
     * it is set even when a custom phone app skips listener registration, so cleanup still
     * broadcasts and unregisters.
     */
    private boolean m_IsPhoneListenStarted = false;

    public PhoneCallUI(HTCCamera cameraActivity)
    {
        super("PhoneCallUI", true, cameraActivity, 0);
    }

    /**
     * Message id used to hand lookup results from the worker to handleMessage.
     */
    private static final int MSG_GOT_CALLER_CONTENT = 10001;

    /**
     * Constant names are compared with the string form of the multi-SIM configuration; UNKNOWN
     * stays when nothing matches.
     */
    private enum MultiSimType
    {
        DSDS,
        DSDA,
        TSTS,
        UNKNOWN;
    };

    private MultiSimType m_MultiSimType = MultiSimType.UNKNOWN; 


    /**
     * Stores the application's hash code in settings and detects the multi-SIM type once, before
     * the recording callback that reads m_MultiSimType is registered.
     */
    @Override
    protected void initializeOverride()
    {
        super.initializeOverride();
        this.getSettings().set("Camera_Application_hashCode", CameraApplication.current().hashCode());
        checkMultiSimConfig();
        setupPropertyChangedCallbacks();
    }

    /**
     * Registers two handlers: one follows recording state to start and stop call listening, and
     * one undoes listening and closes the popup when the activity pauses.
     */
    private void setupPropertyChangedCallbacks()
    {
        final HTCCamera cameraActivity = this.getCameraActivity();

        //bind and unbind  when recording state changed
        cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>(){
            @Override
            public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e){
                

                //skip listening on DSDA projects
                if(m_MultiSimType == MultiSimType.DSDA)
                    return;

                switch (e.newValue)
                {
                    // Registers for call-state changes, then broadcasts the recording intent with
                    // extra true; the flag is set afterwards in both the custom and the default
                    // phone-app case.
                    case Starting:
                    {
                        //bind when recording to listen the phonecallstate
                        if(!FeatureConfig.isCustomPhoneApp())
                        {
                            TelephonyManager tm = (TelephonyManager)getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);
                            tm.listen(m_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                            LOG.W(TAG, "TelephonyManager - register");
                        }
                        
                        //Disable the phone app when recording start
                        Intent phoneHideIntent = new Intent("com.htc.camera2.intent.action.CAMCORDER");
                        phoneHideIntent.putExtra("com.htc.camera2.intent.extra.rec", true);
                        getCameraActivity().sendBroadcast(phoneHideIntent);

                        LOG.W(TAG, "record Starting - disable phone dialer ");
                        m_IsPhoneListenStarted = true;
                    }
                        break;

                    // These three states share one cleanup, and the flag makes it run once per
                    // Starting; for example, Stopping followed by Ready clears the flag the first
                    // time, so Ready only does the ringing check.
                    case Ready: // unbind when ready
                    case Preparing:    // unbind when preparing
                    case Stopping:    // unbind when stopping 
                    {
                        TelephonyManager tm = (TelephonyManager)getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);

                        //reset phone app state
                        if(m_IsPhoneListenStarted)
                        {
                            //mark Camcoder recording action and state
                            Intent phoneShowIntent = new Intent("com.htc.camera2.intent.action.CAMCORDER");
                            phoneShowIntent.putExtra("com.htc.camera2.intent.extra.rec", false);
                            getCameraActivity().sendBroadcast(phoneShowIntent);

                            LOG.W(TAG, "record Stopping- enable phone dialer");    

                            tm.listen(m_phoneStateListener, PhoneStateListener.LISTEN_NONE);
                            LOG.V(TAG, "TelephonyManager - unregister");
                            m_IsPhoneListenStarted = false;
                        }

                        // The ringing check reads the live state from TelephonyManager rather than
                        // m_nCurCallState, because the listener has just been removed; a call
                        // still ringing is handed to the platform in-call screen without the
                        // dialpad.
                        try{
                            //show the in-call screen if a call is still ringing
                            if(tm.getCallState() == TelephonyManager.CALL_STATE_RINGING){
                                TelecomManager telecomManager = (TelecomManager)getCameraActivity().getSystemService(Context.TELECOM_SERVICE);
                                if (telecomManager != null){
                                    telecomManager.showInCallScreen(false);
                                }
                            }
                        }catch(NoSuchMethodError e1){
                            LOG.E(TAG, "NoSuchMethodException :" + e1);
                            
                        }

                    }
                    break;
                    
                    default:
                    break;
                }
            }
        });

                
        // cleanup when pausing
        cameraActivity.addEventHandler(HTCCamera.EVENT_PAUSING, new EventHandler<EventArgs>(){
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> eventKey, EventArgs e){
                    LOG.V(TAG, "pausingEvent m_nCurCallState:"+m_nCurCallState);
                    //reset phone app state
                    TelephonyManager tm = (TelephonyManager)getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    if(m_IsPhoneListenStarted){
                        Intent phoneShowIntent = new Intent("com.htc.camera2.intent.action.CAMCORDER");
                        phoneShowIntent.putExtra("com.htc.camera2.intent.extra.rec",false);
                        getCameraActivity().sendBroadcast(phoneShowIntent);

                        LOG.W(TAG, "pausing- enable phone dialer");
                        closePopupObjects();
                        
                        tm.listen(m_phoneStateListener,PhoneStateListener.LISTEN_NONE);
                        LOG.V(TAG, "pausing TelephonyManager - unregister");
                        m_IsPhoneListenStarted = false;
                    }
                    try{
                        //show the in-call screen if a call is still ringing
                        if(tm.getCallState() == TelephonyManager.CALL_STATE_RINGING){

                            TelecomManager telecomManager = (TelecomManager)getCameraActivity().getSystemService(Context.TELECOM_SERVICE);
                            if (telecomManager != null){
                                telecomManager.showInCallScreen(false);
                            }
                        }
                    }catch(NoSuchMethodError e1){
                        LOG.E(TAG, "NoSuchMethodException :" + e1);
                    }
                }
        });
    }
    
    
    /**
     * Clears the number first, so a later ringing callback, even for the same number, opens a new
     * popup. Calling it again with no popup only clears the number.
     */
    private void closePopupObjects(){
        m_incomingNumber = null;
        if (m_DialogHandle != null)
        {
            IRotateDialogManager dialogManager = this.getUIComponent(IRotateDialogManager.class);
            if (dialogManager != null)
            {
                dialogManager.hideDialog(m_DialogHandle);
            }
            m_DialogHandle = null;
        }
        
    }
    
    /**
     * Runs the contact update with the four values in the order GetCallerContentThread.run packs
     * them: looked-up number, display number, contact name and photo.
     */
    @Override
    protected void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case MSG_GOT_CALLER_CONTENT:
                {
                    Object[] contactInfo = (Object[])msg.obj;//for calling recorder part with number info
                    updateContactInDialog((String)contactInfo[0],(String)contactInfo[1], (String)contactInfo[2], (Bitmap)contactInfo[3]);
                    break;
                }
            
            default:
                super.handleMessage(msg);
                break;
        }
    }
    
    
    
    @Override
    protected void deinitializeOverride() {
        super.deinitializeOverride();
    }

    
    // Make small Phone calls in Recorder
    public void phoneCallPopUp()
    {
        if(m_IsPhoneListenStarted && TelephonyManager.CALL_STATE_RINGING == m_nCurCallState)
        {
            LOG.V(TAG, "phoneCallPopUp"+ m_incomingNumber);
            String txtCallerNum = m_incomingNumber;

            LayoutInflater mLayoutInflater = LayoutInflater.from(getCameraActivity());
            m_DialogView = mLayoutInflater.inflate(R.layout.specific_phone_call_popup_layout, null);

            ImageView mContactIconView = (ImageView) m_DialogView.findViewById(R.id.phone_call_contact_icon);
            mContactIconView.setBackgroundResource(R.drawable.icon_category_photo);

            TextView mTextContact = (TextView) m_DialogView.findViewById(R.id.phone_call_popup_contact);
            TextView mTextNumber = (TextView) m_DialogView.findViewById(R.id.phone_call_popup_number);
            // set call number
            if (txtCallerNum == null || txtCallerNum.isEmpty())
            {
                txtCallerNum = this.getResources().getString(R.string.camera_st_unknown);
            }

            mTextContact.setText(txtCallerNum);
            mTextNumber.setVisibility(View.GONE); //Wait phone service updateContactInDialog

            
            // Answering stops the recording first, then answers the call.
            final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    getCameraActivity().triggerRecord(false);
                    answerCall();
                }
            };

            // Declining clears the popup state before ending the call, so the IDLE callback that
            // follows finds nothing left to close.
            final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    closePopupObjects();
                    endCall();
                }
            };
            
            // Button colours are set once the dialog is shown; a missing dialog or button is only
            // logged.
            final DialogInterface.OnShowListener onshowListener = new DialogInterface.OnShowListener()
            {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        if(m_AnswerDialog!=null)
                        {
                            //set button's collor of answer
                            Button PositiveBtn = m_AnswerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            if(PositiveBtn != null)
                                PositiveBtn.setTextColor(0xff6DA721);
                            else
                                LOG.E(TAG, "null button");
                            //set button's collor of decline
                            Button NegativeBtn = m_AnswerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            if(NegativeBtn != null)
                                NegativeBtn.setTextColor(0xffE90000);
                            else
                                LOG.E(TAG, "null button");
                                
                        }else
                            LOG.E(TAG, "null m_AnswerDialog");
                        
                    }
            };
            
            
            
            // The dialog is built here but shown by the rotate dialog manager; the returned handle
            // lets closePopupObjects hide it. If the manager is missing, nothing is shown and the
            // handle stays null.
            m_AnswerDialog = new HtcAlertDialog.Builder(getCameraActivity())
                                        .setTitle(R.string.incoming_call_dialog_title)
                                        .setView(m_DialogView)
                                        .setPositiveButton(R.string.incoming_call_dialog_answer, positiveListener)
                                        .setNegativeButton(R.string.incoming_call_dialog_decline, negativeListener)
                                        .create();
            m_AnswerDialog.setOnShowListener(onshowListener);

            IRotateDialogManager dialogManager = this.getUIComponent(IRotateDialogManager.class);
            if (dialogManager != null)
            {
                m_DialogHandle = dialogManager.showDialog(m_AnswerDialog, null, true);
            }
            else
            {
                LOG.E(TAG, "onDeleteClicked() -  Cannot find IRotateDialogManager interface");
            }

        }else
           LOG.W(TAG, "ignore popup,m_incomingNumber"+ m_incomingNumber);
        
    }

    // End a call to prevent receiving a call 
    private void endCall()
    {
        LOG.W(TAG, "endCall");
        try
        {
            TelephonyManager tm = (TelephonyManager)getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);
            
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm); // Get the internal ITelephony object
            c = Class.forName(telephonyService.getClass().getName()); // Get its class
            m = c.getDeclaredMethod("endCall"); // Get the "endCall()" method
            m.setAccessible(true); // Make it accessible
            m.invoke(telephonyService); // invoke endCall()
        }
        catch (Exception e)
        {
            LOG.W(TAG, "RemoteException from getPhoneInterface()");
            e.printStackTrace();
        }
    
    }

    // Answer the ringing call
    private void answerCall()
    {
        LOG.W(TAG, "answerCall");
        try
        {
            TelephonyManager tm = (TelephonyManager)getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if(tm.getCallState() == TelephonyManager.CALL_STATE_RINGING){

                Class c = Class.forName(tm.getClass().getName());
                Method m = c.getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                Object telephonyService = m.invoke(tm); // Get the internal ITelephony object
                c = Class.forName(telephonyService.getClass().getName()); // Get its class
                m = c.getDeclaredMethod("answerRingingCall"); // Get the "answerRingingCall()" method
                m.setAccessible(true); // Make it accessible
                m.invoke(telephonyService); // invoke answerRingingCall()

                try{
                    TelecomManager telecomManager = (TelecomManager)getCameraActivity().getSystemService(Context.TELECOM_SERVICE);
                    if (telecomManager != null){
                        telecomManager.showInCallScreen(false);
                    }
                }catch(NoSuchMethodError e1){
                    LOG.E(TAG, "NoSuchMethodException :" + e1);
                    
                }
                
            }else
                LOG.W(TAG, "answerCall but not rinning");
            
        }
        catch (Exception ex)
        {
            LOG.W(TAG, "RemoteException from getPhoneInterface()");
            ex.printStackTrace();
        }
    }

    
    
    // Phone service: receive phone number and compare number in database to re-update display.
    private PhoneStateListener m_phoneStateListener = new PhoneStateListener()
    {
        public void onCallStateChanged(int state, String incomingNumber)
        {
            m_nCurCallState = state;
            switch (state)
            {
                // The call ended or was missed, so the popup is dismissed and the stored number
                // cleared.
                case TelephonyManager.CALL_STATE_IDLE:
                    closePopupObjects();
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                {
                    // A null number becomes an empty string so that equals below works and a
                    // withheld caller can still pop up once.
                    if(incomingNumber == null)
                        incomingNumber = "";
                    
                    // A repeated ringing callback for the same number is ignored; a different
                    // number replaces the stored one and opens a new popup. For example, "12345"
                    // twice gives one popup, while "12345" then "67890" gives two.
                    if((m_incomingNumber == null) || (!m_incomingNumber.equals(incomingNumber))) // for prevent repeat dialog
                    {
                        m_incomingNumber = incomingNumber; 
                        //Camera Get DB Number
                        getCallerContentBackgroundWorker(incomingNumber);
                        phoneCallPopUp();
                    }
                    break;
                }

                // Off-hook means the call was picked up, possibly outside this popup. An active or
                // paused recording is stopped and the in-call screen shown, and the popup is
                // closed in every off-hook case.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                {
                    RecordingState recordingState = getCameraActivity().recordingState.getValue();

                    if(recordingState.equals(RecordingState.Started) || recordingState.equals(RecordingState.Paused))
                    {
                        
                        try{
                            getCameraActivity().triggerRecord(false); // Stop recording
                            TelecomManager telecomManager = (TelecomManager)getCameraActivity().getSystemService(Context.TELECOM_SERVICE);
                            if (telecomManager != null){
                                telecomManager.showInCallScreen(false);
                            }
                        }catch(NoSuchMethodError e1){
                            LOG.E(TAG, "NoSuchMethodException :" + e1);
                            
                        }
                    }
                    closePopupObjects(); // close the incoming call dialog

                    break;
                }
            }

            LOG.V(TAG, "onCallState:" + state + ", incomingNumber: " + incomingNumber);
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Queues the lookup on the shared background worker. If that component is absent or
     * enqueueTask returns null, the lookup runs right away on the calling thread, and the contact
     * query blocks that thread until it ends.
     */
    private void getCallerContentBackgroundWorker(final String phoneNum)
    {
        LOG.V(TAG, "PhoneCallPopUpBackgroundWorker()");
        Runnable getCallerContentThread = new GetCallerContentThread(phoneNum);
        boolean IsPostSuccess = false;
        ISharedBackgroundWorker worker = this.getUIComponent(ISharedBackgroundWorker.class);
        if (worker != null)
        {
            IsPostSuccess = worker.enqueueTask(getCallerContentThread) != null;
        }

        if (!IsPostSuccess)
        {
            getCallerContentThread.run();
        }

    }

    /**
     * A Runnable despite its name: it holds one number, getCallerContent fills the three result
     * fields, and run reads them.
     */
    public class GetCallerContentThread implements Runnable
    {

        private volatile String m_callerPhoneNum;//for calling recorder part with number info
        private String m_getDisplayCallerNum = null;
        private String m_getTxtCallerName = null;
        private Bitmap m_getContactBmp = null;//for specific Phone call in Recorder

        public GetCallerContentThread(String phoneNum)
        {
            m_callerPhoneNum = phoneNum;
        }
        
        // for DB get contact
        public void getCallerContent(final String phoneNum)
        {
            LOG.V(TAG, "getCallerContent:" + phoneNum);
            m_getTxtCallerName = null;
            m_getDisplayCallerNum = phoneNum;
            m_getContactBmp = null;
            ContentResolver resolver = getCameraActivity().getContentResolver();
            ContentProviderClient cpc = null;
            
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNum));
            String[] projection = new String[] {
                "_id", "display_name", "type"
                };
            Cursor cursor = null;
            try
            {
                cpc = resolver.acquireUnstableContentProviderClient(lookupUri);
                cursor = cpc.query(lookupUri, projection, null, null, null);
                                      
                if (cursor != null && cursor.getCount() > 0)
                {
                    LOG.V(TAG, "getCallerContent query");
                    cursor.moveToFirst();

                    //get number and name
                    m_getTxtCallerName = cursor.getString(1);
                    if (m_getTxtCallerName != null)//has contact
                    {
                        // The type column is parsed as an int; a non-numeric value throws, which
                        // leaves the name set but the display number raw.
                        String label = ContactsUtil.getPhoneNumberTypeShortString(getCameraActivity(), Integer.parseInt(cursor.getString(2)));
                        m_getDisplayCallerNum = label + ": " + phoneNum;
                    }

                    // The photo is loaded by contact id from the first row, whether or not a name
                    // was found.
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                    InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
                    
                    if (is == null)
                    {
                        LOG.V(TAG, "input stream is null");
                    }
                    else
                    {
                        LOG.V(TAG, "produce photo");
                        Bitmap photoBmp = null;
                        try
                        {
                            // The stream is closed in the finally block even if decoding throws; a
                            // null decode result leaves the photo null, and the icon keeps its
                            // placeholder.
                            photoBmp = BitmapFactory.decodeStream(is);
                        }
                        finally
                        {
                            is.close();
                        }

                        if (photoBmp != null)
                        {
                            m_getContactBmp = photoBmp;
                        }
                        else
                        {
                            LOG.W(TAG, "null photoBmp");
                        }
                    }
                }
                else
                {
                    if (cursor == null)
                    {
                        LOG.E(TAG, "cursor null");
                    }
                    else
                    {
                        LOG.W(TAG, "cursor.getCount():" + cursor.getCount());
                    }
                }
            }
            catch (Throwable e)
            {
                LOG.E(TAG, "Throwable", e);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                if (cpc != null)
                {
                    cpc.release();
                }
            }
        }

        /**
         * First drops queued results of earlier lookups, then queries. The result is sent only if
         * listening is still on and the phone still rings, so a lookup that finishes after hang-up
         * or stop is discarded with a log.
         */
        public void run()
        {
            removeMessages(MSG_GOT_CALLER_CONTENT); // drop pending results of earlier lookups
            getCallerContent(m_callerPhoneNum);
            if(m_IsPhoneListenStarted && TelephonyManager.CALL_STATE_RINGING == m_nCurCallState)
                sendMessage(PhoneCallUI.this, MSG_GOT_CALLER_CONTENT, 0, 0, new Object[]
                {
                    m_callerPhoneNum, m_getDisplayCallerNum, m_getTxtCallerName, m_getContactBmp
                });
            else
                LOG.W("PhoneCallUI","sendMessage MSG_GOT_CALLER_CONTENT, IsPhoneListenStarted:"+ m_IsPhoneListenStarted+",CurCallState:"+m_nCurCallState);
                
        }
    }

    /**
     * Plain bitmap drawable wrapper used as the contact icon background.
     */
    private class ContactIconDrawable extends BitmapDrawable
    {
        public ContactIconDrawable(Resources res, Bitmap ContactBmp)
        {
            super(res, ContactBmp);
        }
    }

    /**
     * getMultiSimConfiguration is looked up by name as a public TelephonyManager method and its
     * result is matched against the enum names. A missing method, a null result or any other
     * Throwable is logged and leaves the type UNKNOWN.
     */
    private void checkMultiSimConfig()
    {
        try
        {
            TelephonyManager tm = (TelephonyManager)getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);
            Method m = TelephonyManager.class.getMethod("getMultiSimConfiguration");
            Object result = m.invoke(tm, (Object[])null);
            String multiSimTypeStr = result.toString();
            LOG.V(TAG, "checkMultiSimConfig() - Type: ", multiSimTypeStr);

            for (MultiSimType type : MultiSimType.values())
            {
                if (type.toString().equals(multiSimTypeStr))
                    m_MultiSimType = type;
            }
        }
        catch (Throwable e)
        {
            LOG.E(TAG, "checkMultiSimConfig() - " + e);
        }
            
    }

    // for calling recorder part with number info
    private void updateContactInDialog(String getNumber, String displayNumber, String contentName, Bitmap ContactBmp)
    {
        // The number is compared by reference: run sends back the same String object that the
        // listener stored in m_incomingNumber, so only the lookup for the current popup matches.
        // Results for a superseded number, or arriving after closePopupObjects set it to null, are
        // ignored.
        if(m_incomingNumber == getNumber && m_IsPhoneListenStarted && TelephonyManager.CALL_STATE_RINGING == m_nCurCallState)
        {
            ImageView mContactIconView = (ImageView)m_DialogView.findViewById(R.id.phone_call_contact_icon);
            
            // Without a photo, the placeholder icon is set again.
            if (ContactBmp != null){//has Bitmap
                m_ContactIconDrawable = new ContactIconDrawable(getCameraActivity().getResources(), ContactBmp);
                mContactIconView.setBackground(m_ContactIconDrawable);
            }else
                mContactIconView.setBackgroundResource(R.drawable.icon_category_photo);

            TextView mTextContact = (TextView)m_DialogView.findViewById(R.id.phone_call_popup_contact);
            TextView mTextNumber = (TextView)m_DialogView.findViewById(R.id.phone_call_popup_number);
            // display_number
            if (displayNumber == null || displayNumber.isEmpty())
            {
                displayNumber = this.getResources().getString(R.string.camera_st_unknown);
            }
            // With no contact name, the second line stays hidden and the main text keeps the raw
            // number from phoneCallPopUp; the unknown-text fallback above then only affects the
            // log.
            if(contentName != null){
                mTextNumber.setVisibility(View.VISIBLE);
                mTextContact.setText(contentName);
                mTextNumber.setText(displayNumber);
            }
            LOG.W(TAG, "updateContactInDialog contentName:"+contentName+",displayNumber:"+displayNumber);
            
        }
        else
            LOG.W(TAG, "ignore popup, getNumber:"+ getNumber+",m_incomingNumber"+ m_incomingNumber);
        
    }
}
