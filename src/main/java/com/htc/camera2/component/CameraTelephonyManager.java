/*
 * Polls the phone call state and tells the system to block or allow the dialer around video
 * recording. start() queues MSG_ID_CHECK_PHONE_STATE after 100 ms. handleMessage then calls
 * checkPhoneState and queues the message again every 1000 ms while bStartCheckPHoneStatus is set;
 * stop() clears the flag and drops pending messages. checkPhoneState copies TelephonyManager's
 * call state into the read-only PhoneState property only when it differs. Separately,
 * recording-state changes and the pausing event send a CAMCORDER broadcast with extra rec true on
 * Starting, and false on Preparing, Ready, Stopping or pause, but only after a true was sent.
 */
package com.htc.camera2.component;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICameraTelephonyManager;
import com.htc.camera2.LOG;
import com.htc.camera2.RecordingState;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

/**
 * Represents telephony manager.
 */
public class CameraTelephonyManager extends CameraComponent implements ICameraTelephonyManager
{
	// [Messages] Message ID
	private final static int MSG_ID_CHECK_PHONE_STATE = 10001;
	
	
	// [Private Fields]
	private final int CHECK_PHONE_STATE_INTERVAL = 1000;
	/**
	 * Keeps the polling loop alive; handleMessage queues the next check only while this is true.
	 */
	private boolean bStartCheckPHoneStatus = false;
	private TelephonyManager m_TelephonyManager;
	/**
	 * True after a rec-true broadcast, so the matching rec-false broadcast is sent once and only
	 * when one is owed.
	 */
	private boolean m_IsPhoneListenStarted = false;
	protected String TAG = this.getClass().getSimpleName();

	/**
	 * Initialize a new CameraTelephonyManager instance.
	 * @param cameraActivity The camera associated with the component.
	 */
	CameraTelephonyManager(final HTCCamera cameraActivity)
	{
		// call super
		super("CameraTelephonyManager", true, cameraActivity);
		
		// setup log
		this.disableMessageLogs();
		
		
		cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>(){

			@Override
			public void onPropertyChanged(
					Property<RecordingState> property,
					PropertyChangedEventArgs<RecordingState> e) {
					
					// Preparing, Ready and Stopping all re-enable the dialer, but only if Starting
					// had disabled it.
					switch(e.newValue)
					{
						case Preparing:
						case Ready:
						case Stopping:
							if( m_IsPhoneListenStarted )
							{
								Intent intent = new Intent("com.htc.camera2.intent.action.CAMCORDER");
								intent.putExtra("com.htc.camera2.intent.extra.rec", false);
								getCameraActivity().sendBroadcast(intent);
								LOG.W(TAG, "record Stopping- enable phone dialer");
								m_IsPhoneListenStarted = false;
							}
							break;
							
						case Starting:
							Intent intent = new Intent("com.htc.camera2.intent.action.CAMCORDER");
							intent.putExtra("com.htc.camera2.intent.extra.rec", true);
							getCameraActivity().sendBroadcast(intent);
							LOG.W(TAG, "record Starting- disable phone dialer");
							m_IsPhoneListenStarted = true;
							break;
						default:
							break;
					}
			}

		});
		
		// re-enable phone dialer when camera is pausing
		cameraActivity.addEventHandler(HTCCamera.EVENT_PAUSING, new EventHandler<EventArgs>() {

			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
				
				// Pausing while recording re-enables the dialer so it is not left blocked while
				// the activity is in the background.
				if( m_IsPhoneListenStarted ) {
					Intent intent = new Intent("com.htc.camera2.intent.action.CAMCORDER");
					intent.putExtra("com.htc.camera2.intent.extra.rec", false);
					getCameraActivity().sendBroadcast(intent);
					LOG.W(TAG, "pausing- enable phone dialer");
					m_IsPhoneListenStarted = false;
				}
			}});
	}

	// [Override][MessageHandler] Get called when some message arrive
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what) {
			case MSG_ID_CHECK_PHONE_STATE:
				checkPhoneState();
				// The next check is queued after this one finishes, so checks are spaced by the
				// 1000 ms interval.
				if( this.bStartCheckPHoneStatus )
					this.sendMessage(this, MSG_ID_CHECK_PHONE_STATE, CHECK_PHONE_STATE_INTERVAL, true);
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	// [Private] Check Phone state
	private void checkPhoneState()
	{
		// The system service is fetched lazily on the first check and then kept.
		if( m_TelephonyManager == null )
			m_TelephonyManager = (TelephonyManager) getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);
		
		int nPhoneState = m_TelephonyManager.getCallState();
		
		int ePhoneState   = Integer.valueOf(this.getProperty(PhoneState));
		
		
		// The property is set only on a change, so listeners see each new call state once and not
		// once per poll.
		if( ePhoneState != nPhoneState )
		{
			LOG.V(TAG, "checkPhoneState() phone state change: ", Integer.valueOf(nPhoneState));
			setReadOnlyProperty(PhoneState,Integer.valueOf(nPhoneState));
		}
		
	}
	
	// [Public][ICameraTelephonyManager] Start
	public void start()
	{
		LOG.V(TAG, "start()");
		if( !bStartCheckPHoneStatus )
		{
			bStartCheckPHoneStatus = true;
			// The first check runs after 100 ms; a second start() while running is ignored, so
			// only one message loop exists.
			this.sendMessage(this, MSG_ID_CHECK_PHONE_STATE, 100, true);
		}
		else
		{
			LOG.V(TAG, "start() already started. Ignore!");
		}
	}
	// [Public][ICameraTelephonyManager] Stop
	public void stop()
	{
		LOG.V(TAG, "stop()");
		if( bStartCheckPHoneStatus )
		{
			bStartCheckPHoneStatus = false;
			// Removing queued messages stops the loop; a check already running will not queue
			// another because the flag is read after checkPhoneState.
			removeMessages(MSG_ID_CHECK_PHONE_STATE);
		}
		else
		{
			LOG.V(TAG, "stop() already stopped. Ignore!");
		}
	}

	// [Public][ICameraTelephonyManager] Get phone call state
	public int getCallState()
	{
		return Integer.valueOf(this.getProperty(PhoneState));
	}
	
	/**
	 * Sends rec false unconditionally and leaves m_IsPhoneListenStarted as it is.
	 */
	public void enablePhoneDialer()
	{
		Intent intent = new Intent("com.htc.camera2.intent.action.CAMCORDER");
		intent.putExtra("com.htc.camera2.intent.extra.rec", false);
		getCameraActivity().sendBroadcast(intent);
		LOG.V(TAG, "enablePhoneDialer() enable phone dialer");
	}
	

}
