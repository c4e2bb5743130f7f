/*
 * Receives automated-test broadcasts, runs the named camera command and broadcasts a reply.
 * onReceive drops intents without an action and passes the rest to handleAutoTestIntent. That
 * method reads the "command" extra and switches on it. Set commands forward the "parms" string to
 * the CSR controller, while get and status commands query the ISR spy. Both helpers are taken from
 * the owning HTCCamera activity at construction. Each intent that carries a command, recognised or
 * not, yields one RESULT broadcast with "command" and "value" extras, sent through that activity;
 * intents with no extras or no command get none.
 */
package com.htc.camera2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.camera2.autotest.AutoTestCSRController;
import com.htc.camera2.autotest.AutoTestISRSpy;

import java.io.Serializable;

public class AutoTestBroadcastReceive extends BroadcastReceiver {
	
	private String TAG = "AutoTestBroadcastReceive";
	
	/**
	 * Set commands, each reading its single argument from the "parms" string extra. These fields
	 * are final with literal values, which makes them compile-time constants usable as case labels
	 * below; giving any of them a non-constant initializer stops the switch from compiling.
	 */
	public final String EVENT_SET_CURRENT_WHITEBALANCE = "setCurrentWhiteBalance";   // input String parameters 
	public final String EVENT_SET_EXPOSURE_VALUE = "setCurrentExposureValue";        // input String parameters
	public final String EVENT_SET_CURRENT_ISO = "setCurrentISO";                     // input String parameters
	public final String EVENT_SET_CURRENT_SHUTTER_SPEED = "setCurrentShutterSpeed";  // input String parameters
	public final String EVENT_SET_CURRENT_FOCUS_STEP = "setCurrentFocusStep";        // input String parameters
	public final String EVENT_SET_CAPTURE_MODE = "setCaptureMode";                   // input String parameters
	
	/**
	 * Query commands. The "all supported" ones reply with whatever the spy returns, while the
	 * "current" ones wrap one string in a one-element array.
	 */
	public final String EVENT_GET_ALL_SUPPORTED_CAPTUREMODE = "getAllSupportedCaptureMode";
	public final String EVENT_GET_ALL_SUPPORTED_EFFECT = "getAllSupportedEffect";
	public final String EVENT_GET_CURRENT_CAPTUREMODE = "getCurrentCaptureMode";	
	public final String EVENT_GET_ALL_SUPPORTED_PHOTO_SCENE = "getAllSupportedPhotoScene";
	public final String EVENT_GET_ALL_SUPPORTED_VIDEO_SCENE = "getAllSupportedVideoScene";	
	public final String EVENT_GET_ALL_SUPPORTED_WHITEBALANCE = "getAllSupportedWhiteBalance";
	public final String EVENT_GET_CURRENT_WHITEBALANCE = "getCurrentWhiteBalance";
	public final String EVENT_GET_ALL_SUPPORTED_EXPOSUREVALUE = "getAllSupportedExposureValue";
	public final String EVENT_GET_CURRENT_EXPOSUREVALUE = "getCurrentExposureValue";
	public final String EVENT_GET_ALL_SUPPORTED_ISO = "getAllSupportedISO";
	public final String EVENT_GET_CURRENT_ISO = "getCurrentISO";
	public final String EVENT_GET_ALL_SUPPORTED_SHUTTER_SPEED = "getAllSupportedShutterSpeed";
	public final String EVENT_GET_CURRENTED_SHUTTER_SPEED = "getCurrentShutterSpeed";
	public final String EVENT_GET_ALL_SUPPORT_FOCUS_STEP = "getAllSupportedFocusStep";
	public final String EVENT_GET_CURRTENT_FOCUS_STEP = "getCurrentFocusStep";
 	
 	/**
 	 * Status queries, answered as the string "true" or "false" inside a one-element array.
 	 */
 	public final String IS_CAMERA_READY = "isCameraReady";
 	public final String IS_RECORDING = "isRecording";
	
	/**
	 * Activity used to send the reply broadcast, and the source of the two helpers below.
	 */
	private HTCCamera mCameraActivity = null;
	private AutoTestCSRController mAutoTestCSRController = null;
	private AutoTestISRSpy mAutoTestISRSpy = null;
	
	/**
	 * The helpers are read from the activity only here, so later changes to the activity's fields
	 * are not seen by this receiver.
	 */
	public AutoTestBroadcastReceive(HTCCamera cameraactivity){
		mCameraActivity = cameraactivity;
		mAutoTestCSRController = mCameraActivity.mAutoTestCSRController;
		mAutoTestISRSpy = mCameraActivity.mAutoTestISRSpy;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null){
			return;
		}
		String action = intent.getAction();
		// Any non-empty action is accepted; the action value itself is never compared to anything.
		if(action == null || action.isEmpty()){
			return;
		}
		LOG.V(TAG, "mAutoTestReceive() - intent - "+ intent);
		handleAutoTestIntent(intent);
	}
	
	/**
	 * Handle auto test command and broadcast its result.
	 * @param intent
	 */
	public void handleAutoTestIntent(Intent intent){
		// The reply intent is built up front but is sent only when a command string is present.
		Intent intentResult = new Intent("com.htc.arale.runner.intent.action.RESULT");
		Bundle b = intent.getExtras();
		// One-element array reused by every branch that returns a single string, so in those cases
		// the reply value is a String[] of length one.
		String[] tempresult = new String[1];
    	// Stays null for an unknown command, so that reply carries a null value.
    	Serializable result = null;
		String command = null;
		String CurrentWhiteBalance = null;
		String CurrentExposureValue = null;
		String CurrentISO = null;
		String CurrentShutterSpeed = null;
		String CurrentFocusStep = null;
		String CaptureMode = null;
		
		if(b == null){
			LOG.V(TAG, "handleAutoTestIntent_extras = null");
		}else{
			// Command names are matched exactly and case-sensitively by the string switch; for
			// example, "getCurrentISO" matches, while "getcurrentiso" falls to default.
			command = b.getString("command");
			LOG.V(TAG, "handleAutoTestIntent_command = "+command);
			if(command != null){
				
				switch(command){
					case EVENT_SET_CURRENT_WHITEBALANCE:
					CurrentWhiteBalance = b.getString("parms");
					LOG.V(TAG, "HandleAutoTestIntent.CurrentWhiteBalance() - "+ CurrentWhiteBalance);
					mAutoTestCSRController.setCurrentWhiteBalance(CurrentWhiteBalance);
					// The reply is "true" whenever the controller call returns without throwing;
					// no result from it is read.
					tempresult[0]= "true";
					result = tempresult;
					break;
					 
					case EVENT_SET_EXPOSURE_VALUE:
					CurrentExposureValue = b.getString("parms");
					LOG.V(TAG, "HandleAutoTestIntent.CurrentExposureValue() - "+ CurrentExposureValue);
					mAutoTestCSRController.setCurrentExposureValue(CurrentExposureValue);
					tempresult[0]= "true";
					result = tempresult;
					break;
					
					case EVENT_SET_CURRENT_ISO:
					CurrentISO = b.getString("parms");
					LOG.V(TAG, "HandleAutoTestIntent.CurrentISO() - "+ CurrentISO);
					mAutoTestCSRController.setCurrentISO(CurrentISO);
					tempresult[0]= "true";
					result = tempresult;
					break;
					
					case EVENT_SET_CURRENT_SHUTTER_SPEED:
					CurrentShutterSpeed = b.getString("parms");
					LOG.V(TAG, "HandleAutoTestIntent.CurrentShutterSpeed() - "+ CurrentShutterSpeed);
					mAutoTestCSRController.setCurrentShutterSpeed(CurrentShutterSpeed);
					tempresult[0]= "true";
					result = tempresult;
					break;
					
					case EVENT_SET_CURRENT_FOCUS_STEP:
					CurrentFocusStep = b.getString("parms");
					LOG.V(TAG, "HandleAutoTestIntent.CurrentFocusStep()() - "+ CurrentFocusStep);
					mAutoTestCSRController.setCurrentFocusStep(CurrentFocusStep);
					tempresult[0]= "true";
					result = tempresult;
					break;
					
					case EVENT_SET_CAPTURE_MODE:
					CaptureMode = b.getString("parms");
					LOG.V(TAG, "HandleAutoTestIntent.CaptureMode()() - "+ CaptureMode);
					mAutoTestCSRController.setCaptureMode(CaptureMode);
					tempresult[0]= "true";
					result = tempresult;
					break;
					
					// Supported-value lists are passed straight through as the Serializable value,
					// without wrapping.
					case EVENT_GET_ALL_SUPPORTED_CAPTUREMODE:
					result = mAutoTestISRSpy.getAllSupportedCaptureMode();
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_ALL_SUPPORTED_EFFECT:
					result = mAutoTestISRSpy.getAllSupportedEffect();
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					// Current-value getters place the spy's string in tempresult[0]; for example,
					// a current value of "100" yields the value {"100"}.
					case EVENT_GET_CURRENT_CAPTUREMODE:
					tempresult[0] = mAutoTestISRSpy.getCurrentCaptureMode();
					result = tempresult;
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_ALL_SUPPORTED_PHOTO_SCENE:
					result = mAutoTestISRSpy.getAllSupportedPhotoScene();
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_ALL_SUPPORTED_VIDEO_SCENE:
					result = mAutoTestISRSpy.getAllSupportedVideoScene();
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_ALL_SUPPORTED_WHITEBALANCE:
					result = mAutoTestISRSpy.getAllSupportedWhiteBalance();
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_ALL_SUPPORTED_EXPOSUREVALUE:
					result = mAutoTestISRSpy.getAllSupportedExposureValue();
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_ALL_SUPPORTED_ISO:
					result = mAutoTestISRSpy.getAllSupportedISO();
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_CURRENT_ISO:
					tempresult[0] = mAutoTestISRSpy.getCurrentISO();
					result = tempresult;
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_CURRENT_EXPOSUREVALUE:
					tempresult[0] = mAutoTestISRSpy.getCurrentExposureValue();
					result = tempresult;
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_ALL_SUPPORTED_SHUTTER_SPEED:
					result = mAutoTestISRSpy.getAllSupportedShutterSpeed();
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_CURRENT_WHITEBALANCE:
					tempresult[0] = mAutoTestISRSpy.getCurrentWhiteBalance();
					result = tempresult;
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_CURRENTED_SHUTTER_SPEED:
					tempresult[0] = mAutoTestISRSpy.getCurrentShutterSpeed();
					result = tempresult;
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_ALL_SUPPORT_FOCUS_STEP:
					result = mAutoTestISRSpy.getAllSupportedFocusStep();
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case EVENT_GET_CURRTENT_FOCUS_STEP:
					tempresult[0] = mAutoTestISRSpy.getCurrentFocusStep();
					result = tempresult;
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					// Booleans are turned into the strings "true" or "false", so every status
					// reply has the same String[] shape as the setters.
					case IS_CAMERA_READY:
					if(mAutoTestISRSpy.isCameraReady()){
						tempresult[0]= "true";
						result = tempresult;
					}else{
						tempresult[0]= "false";
						result = tempresult;
					}
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					case IS_RECORDING:
					if(mAutoTestISRSpy.isRecording()){
						tempresult[0]= "true";
						result = tempresult;
					}else{
						tempresult[0]= "false";
						result = tempresult;
					}
					LOG.V(TAG, "HandleAutoTestIntent."+command+"() - "+ result);
					break;
					
					// Unknown commands null out command, so the reply is still sent, but with both
					// extras null.
					default:
					LOG.V(TAG, "command= "+command);
					command = null;
					break;
				}
				intentResult.putExtra("command", command);
				intentResult.putExtra("value", result);
				// Sent through the owning activity, once per intent that carries a command.
				mCameraActivity.sendBroadcast(intentResult);
			}	
		}
		
	}

}
