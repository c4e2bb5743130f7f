package com.htc.camera2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.component.AutoBacklightIntentSender;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IFocusIndicator;
import com.htc.guide.PreferenceUtil;
import java.util.ArrayList;

public abstract class HTCCamera extends android.app.Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{
	// Attributes
	private final Object mPropertyOwnerKey;  // reference object for internal properties
	
	Dialog m_MultiuWindowAlertDialog;
	
	private boolean mHTCCameraHasAllPermission = false;
	private Object mMMPPermissionCheckLock = new Object();
	private ArrayList<PermissionAction> mPermissionActionList = new ArrayList<>();
	private MainHandler mUIHandler;


	public void triggerPermissionsCheck(PermissionAction action)
	{
		mPermissionActionList.add(action);
		// The request always goes to the oldest queued action at index 0, not to the one just
		// added. A new action only runs here when the list was empty before it was added.
		mPermissionActionList.get(0).requestPermission();
	}

	/**
	 * When the HTC gallery is not enabled this is always true. Otherwise the property is read
	 * under the permission-check lock.
	 */
	public boolean isMediaProviderPermisionGranted()
	{
		if (Util.isHtcGalleryEnabled(this, true))
		{
			synchronized (mMMPPermissionCheckLock)
			{
				return MediaProviderPermisionGranted.getValue();
			}
		}
		else
		{
			return true;
		}
	}

	// Properties
	/**
	 * Whether MediaProvider permission is granted or not.
	 */
	public final Property<Boolean> MediaProviderPermisionGranted;

	private boolean mIsTouchScreen;
	private PointF mTouchDownPoint;
	private boolean mIsTouchFocus;
	private boolean mManualEvHasAdjusted;
	private boolean mCanTriggerEvAdjustment;
	private boolean mAlbumStartedSuccess;
	public final Property<UIRotation> rotation;
	/**
	 * Whether the activity is really ready, includes preview resource state and other provider state.
	 */
	public final Property<Boolean> isActivityReallyReady;
	
	/**
	 * Whether does user launches video editor or not.
	 */
	public final Property<Boolean> isLaunchingVideoEditor;

	public Handle getOnCreateProfileHandle()
	{
		return mOnCreateProfTimer;
	}

	public Handle getOnNewIntentProfileHandle()
	{
		return mOnNewIntentProfTimer;
	}
	
	public android.content.Intent getNewIntent()
	{
		return mNewIntent;
	}
	
	public boolean isAlbumStarted()
	{
		return mAlbumStartedSuccess;
	}

	public boolean isGetAllPermission()
	{
		return mHTCCameraHasAllPermission;

	}

	/**
	 * The activity counts as really ready only when the camera and the preview resource are both
	 * ready. A not-ready report while already not ready still broadcasts a pause if permissions
	 * are missing.
	 */
	private void notifyIceViewCameraReady(boolean isCameraReady)
	{
		if (isCameraReady)
		{
			if (!isActivityReallyReady.getValue() && this.isPreviewResourceReady())
			{
				isActivityReallyReady.setValue(mPropertyOwnerKey, true);
			}
		}
		else
		{
			if (isActivityReallyReady.getValue())
			{
				isActivityReallyReady.setValue(mPropertyOwnerKey, false);

			}
			else if (!mHTCCameraHasAllPermission)
			{
				isActivityReallyReady.setValue(mPropertyOwnerKey, false);
				sendActivityPausedIntent(true);

			}
		}
	}
	
	
	/**
	 * If there is no touch-down point, this returns true. Otherwise it needs touch focus and a
	 * move of at most 50 px from the touch-down point. For example, dx=30 and dy=40 give 50, which
	 * is allowed.
	 */
	private boolean isAllowToEnableManualEV(float PosX, float PosY)
	{
		boolean bRet = true;
		if(mTouchDownPoint == null)
		{
			LOG.W("HTCCamera", "isAllowToEnableManualEV() mTouchDownPoint is null.");
		}
		else if(!mIsTouchFocus)
		{
			LOG.W("HTCCamera", "isAllowToEnableManualEV() is false");
			bRet = false;
		}
		else
		{
			if((Math.hypot(mTouchDownPoint.x - PosX, mTouchDownPoint.y - PosY)) <= 50.0)
			{
				bRet = true;
			}
			else
			{
				bRet = false;
			}				
		}
		return bRet;	
	}
	
	/**
	 * If there is no touch-down point, this returns true. Once the EV has been adjusted it returns
	 * false. Otherwise the limit is 80 px, which is the same radius isAllowToAdjustManualEV uses
	 * from the other side.
	 */
	private boolean isAllowToDisableManualEV(float PosX, float PosY)
	{
		boolean bRet = true;
		if(mTouchDownPoint == null)
		{
			LOG.W("HTCCamera", "isAllowToDisableManualEV() mTouchDownPoint is null.");
		}
		else if(mManualEvHasAdjusted)
		{
			bRet = false;
			LOG.W("HTCCamera", "isAllowToDisableManualEV() ManualEV has changed.");			
		}			
		else
		{
			LOG.W("HTCCamera", "isAllowToDisableManualEV() distance = "+ Math.hypot(mTouchDownPoint.x - PosX, mTouchDownPoint.y - PosY));
			if( (Math.hypot(mTouchDownPoint.x - PosX, mTouchDownPoint.y - PosY)) <= 80.0)
			{
				bRet = true;
			}
			else
			{
				bRet = false;
			}				
		}
		return bRet;	
	}	

	/**
	 * This returns true when there is no touch-down point, when the EV has already been adjusted,
	 * or when the move exceeds 80 px. For example, dx=60 and dy=80 give 100, which allows the
	 * adjustment.
	 */
	private boolean isAllowToAdjustManualEV(float PosX, float PosY)
	{
		boolean bRet = true;
		if(mTouchDownPoint == null)
		{
			LOG.W("HTCCamera", "isAllowToAdjustManualEV() mTouchDownPoint is null.");
		}
		else if (mManualEvHasAdjusted)
		{
			LOG.W("HTCCamera", "isAllowToAdjustManualEV() mManualEvHasAdjusted is true.");
		}
		else
		{
			if( (Math.hypot(mTouchDownPoint.x - PosX, mTouchDownPoint.y - PosY)) > 80.0)
			{
				bRet = true;
			}
			else
			{
				bRet = false;
			}				
		}
		return bRet;	
	}

	/**    
	* Check whether touch on screen  
	* @return true(boolean): The touch on screen, 
	*                  false(boolean): The touch not on screen 
	*/	
	private boolean isTouchOnScreen()
	{
		return mIsTouchScreen;
		
	}
	
	/**
	 * A null touchPoint falls back to the stored touch-down point. With bRetouchUpDown, UP is sent
	 * before DOWN, so the sequence ends with the finger down. Events go through the base Activity
	 * dispatch. Failures are only logged.
	 */
	private void reTouchScreen(PointF touchPoint, boolean bRetouchUpDown)
	{
		LOG.W("HTCCamera", "reTouchScreen()");
		try
		{
		    if(touchPoint == null)
            {
                if(mTouchDownPoint == null)
                {
                    LOG.W("HTCCamera", "reTouchScreen() touchPoint = null");
                    return;
                }
                LOG.W("HTCCamera", "reTouchScreen() use mTouchDownPoint");
                touchPoint = mTouchDownPoint;
            }
			if (bRetouchUpDown)
			{
				super.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, touchPoint.x, touchPoint.y, 0));
				super.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, touchPoint.x, touchPoint.y, 1));
			}
			else
			{
				super.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, touchPoint.x, touchPoint.y, 0));
				super.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, touchPoint.x, touchPoint.y, 0));				
			}
		}
		catch(Exception ex)
		{
			LOG.W("HTCCamera", "reTouchScreen() exception:" + ex);
		}
	}
		
	private void enableManualExposureCompensate()
	{
		LOG.W("HTCCamera", "enableManualExposureCompensate()");
		// Nothing happens unless EV adjustment may be triggered. Only the failure is logged.
		if(mCanTriggerEvAdjustment)
		{
			IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
			if(focusIndicator != null)
				focusIndicator.enableManualExposureCompensate();
		}
		else
		{
			LOG.W("HTCCamera", "enableManualExposureCompensate failed.");
		}
		
	}

	private void disableManualExposureCompensate()
	{
		LOG.W("HTCCamera", "disableManualExposureCompensate()");			
		IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
		if(focusIndicator != null)
			focusIndicator.disableManualExposureCompensate();
	}

	private void resetManualExposureCompensate()
	{	
		IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
		if(focusIndicator != null)
			focusIndicator.resetManualExposureCompensate();		
	}	
	
	/**
	 * Reads as false when no focus indicator component exists.
	 */
	private boolean isAdjustExposurenabled()
	{
		IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
		return (focusIndicator != null) ? focusIndicator.isAdjustExposurenabled():false;
	}
	
	private void updateExposureCompensationValue(double distance)
	{
		IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
		if(focusIndicator != null)
			focusIndicator.updateExposureCompensationValue(distance);
	}
	
	private void finishAdjustExposureCompensation()
	{
		IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
		if(focusIndicator != null)
			focusIndicator.finishAdjustExposureCompensation();
	}

	/**
	 * Moves the EV along the axis that points "up" in the current UI rotation, relative to the
	 * requested orientation. The change applies only when the drag is steep against the cross
	 * axis. For example, in landscape/Landscape, dx=10 and dy=-40 give atan(4)≈76°, which is at
	 * least 60, so the delta is +40.
	 */
	private void adjustExposureCompensationIfPossible(MotionEvent event)
	{
		if(isAdjustExposurenabled() && mTouchDownPoint != null)
		{
			double dgree = 0;
			double EVChangeDelta = 0;
			double height;
			double width;
			IFocusIndicator focusIndicator = mComponentManager.getComponent(IFocusIndicator.class);
			
			// angle of the drag against the axis along which the EV is changed, in degrees (90 when there is no cross movement)
			if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			{
				if(rotation.getValue() == UIRotation.Landscape)
				{
					height = event.getY() - mTouchDownPoint.y;
					width = event.getX() - mTouchDownPoint.x;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)( -(event.getY() - mTouchDownPoint.y));
				}
				else if(rotation.getValue() == UIRotation.InverseLandscape)
				{
					height = event.getY() - mTouchDownPoint.y;
					width = event.getX() - mTouchDownPoint.x;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)(event.getY() - mTouchDownPoint.y);
				}
				else if(rotation.getValue() == UIRotation.Portrait)
				{
					height = event.getX() - mTouchDownPoint.x;
					width = event.getY() - mTouchDownPoint.y;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)( -(event.getX() - mTouchDownPoint.x));
				}	
				else
				{
					height = event.getX() - mTouchDownPoint.x;
					width = event.getY() - mTouchDownPoint.y;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)(event.getX() - mTouchDownPoint.x);
				}
			}
			else
			{
				if(rotation.getValue() == UIRotation.Portrait)
				{
					height = event.getY() - mTouchDownPoint.y;
					width = event.getX() - mTouchDownPoint.x;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)( -(event.getY() - mTouchDownPoint.y));
				}
				else if(rotation.getValue() == UIRotation.InversePortrait)
				{
					height = event.getY() - mTouchDownPoint.y;
					width = event.getX() - mTouchDownPoint.x;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)(event.getY() - mTouchDownPoint.y);
				}
				else if(rotation.getValue() == UIRotation.Landscape)
				{
					height = event.getX() - mTouchDownPoint.x;
					width = event.getY() - mTouchDownPoint.y;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double)(event.getX() - mTouchDownPoint.x);
				}	
				else
				{
					height = event.getX() - mTouchDownPoint.x;
					width = event.getY() - mTouchDownPoint.y;
					dgree = (width != 0) ? (Math.atan(Math.abs(height / width))/Math.PI) *180 : 90;
					EVChangeDelta = (double) -(event.getX() - mTouchDownPoint.x);
				}
			}	

			double ev01 = EVChangeDelta;
			double ev02 = 0;
			ev02 = EVChangeDelta >= 0 ? ev01:-ev01;
			// Any movement at all along the EV axis drops a pending 10112 message.
			if (ev02 != 0 && MessageHandler.hasMessages(mUIHandler, 10112))
			{
				MessageHandler.removeMessages(mUIHandler, 10112);
			}
			// This is the absolute drag distance. A drag of 15 px or more, or an EV change already
			// made on the indicator, drops any pending 10300 message.
			ev02 = ev01 >=0 ? ev01 : -ev01;
			if(ev02 >= 15 || focusIndicator.getEvCompensationChangeValue() != 0)
			{
				if (MessageHandler.hasMessages(mUIHandler, 10300))
				{
					MessageHandler.removeMessages(mUIHandler, 10300);
				}
			}
			// Drags closer than 60° to the cross axis are ignored, so a sideways drag never
			// changes the EV.
			if(60.0 <= dgree)
			{
				updateExposureCompensationValue(EVChangeDelta);
				mManualEvHasAdjusted = true;
			}				
			
		}
	}
	
	public void launchingVideoEditor(boolean isLaunching)
	{
		isLaunchingVideoEditor.setValue(mPropertyOwnerKey, isLaunching);
	}	
	
	public LaunchPerformanceInfo getmLaunchPerformanceInfo()
	{
		return mLaunchPerformanceInfo;
	}
	
	/**
	 * Pending 10112/10300 messages are dropped once the drag along the rotation's axis reaches 60
	 * px. For an unmatched rotation the delta stays 0, so nothing is removed.
	 */
	private void cancelTouchFocusIfNecessary(MotionEvent event)
	{
		if(mTouchDownPoint != null)
		{
			double EVChangeDelta = 0;
			
			if (rotation.getValue() == UIRotation.Portrait)
			{
				EVChangeDelta = (double)(mTouchDownPoint.x - event.getX());
			}
			else if(rotation.getValue() == UIRotation.InversePortrait)
			{
				EVChangeDelta = (double)(event.getX() - mTouchDownPoint.x);
			}
			else if(rotation.getValue() == UIRotation.Landscape)
			{
				EVChangeDelta = (double)(mTouchDownPoint.y - event.getY());
			}	
			else if(rotation.getValue() == UIRotation.InverseLandscape)
			{
				EVChangeDelta = (double)(event.getY() - mTouchDownPoint.y);
			}
			
			if ((EVChangeDelta >= 0 ? EVChangeDelta: -EVChangeDelta) >= 60.0)
			{
				if (MessageHandler.hasMessages(mUIHandler, 10112))
				{
					MessageHandler.removeMessages(mUIHandler, 10112);
				}
				if (MessageHandler.hasMessages(mUIHandler, 10300))
				{
					MessageHandler.removeMessages(mUIHandler, 10300);
				}
			}
		}
		
	}

	/**
	 * IsActivate is the inverse of pause. The open-case flag is set while the album or video
	 * editor is starting, or while permissions are missing. Only receivers holding the named
	 * permission get the broadcast, and a send failure is only logged.
	 */
	public void sendActivityPausedIntent(boolean pause)
	{
		Intent intent = new Intent("com.htc.camera2.intent.action.CAMERA_ACTIVATE");
		Bundle data = new Bundle();		
		boolean isNeedShowOpenCase = false;		

		if (isAlbumStarted())
		{
			isNeedShowOpenCase = true;
		}
		else if (isLaunchingVideoEditor.getValue())
		{
			isNeedShowOpenCase = true;
		}
		else if (!isGetAllPermission())
		{
			isNeedShowOpenCase = true;
		}

		data.putBoolean("IsActivate", !pause);
		data.putBoolean("IsNeedShowOpenCase", isNeedShowOpenCase);

		intent.putExtras(data);
		try
		{			
			sendBroadcast(intent, "com.htc.camera2.permission.RECEIVE_STATE_CHANGE");
		}
		catch (Throwable e)
		{
			LOG.E("HTCCamera", "sendBroadcast() - Fail to send broadcast", e);
		}
	}

	public void SetPowerSavingMode(boolean enable)
	{
		LOG.W("HTCCamera", "SetPowerSavingMode() + enable:" + enable);
		// The cover and the backlight message change only when the root layout, the cover view and
		// the backlight sender all exist. Otherwise this only logs.
		if (mRootLayout == null)
		{
			LOG.W("HTCCamera", "SetPowerSavingMode() mRootLayout is null");
		}
		else
		{
			View viewPowerSaving = mRootLayout.findViewById(R.id.power_saving_cover);
			if (viewPowerSaving == null)
			{
				LOG.W("HTCCamera", "SetPowerSavingMode() viewPowerSaving is null");
			}
			else
			{
				AutoBacklightIntentSender backlightSender = this.getComponentManager().getComponent(AutoBacklightIntentSender.class);
				if (backlightSender == null)
				{
					LOG.W("HTCCamera", "SetPowerSavingMode() backlightSender is null");
				}
				else
				{
					if (enable)
					{
						// The listener consumes every event, so while the cover is shown no touch
						// reaches the views under it. Only ACTION_DOWN is logged, to avoid one log
						// line per move.
						viewPowerSaving.setOnTouchListener(new View.OnTouchListener()
						{

							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								if (event.getAction() == MotionEvent.ACTION_DOWN)
								{
									LOG.W("HTCCamera", "SetPowerSavingMode() PowerSavingMode filter touch event");
								}

								return true;
							}
						});
						viewPowerSaving.setVisibility(View.VISIBLE);

						MessageHandler.sendEmptyMessageDelayed(backlightSender.getHandler(), 10002, 0L);
					}
					else
					{
						viewPowerSaving.setVisibility(View.INVISIBLE);

						MessageHandler.sendEmptyMessageDelayed(backlightSender.getHandler(), 10003, 0L);

					}
				}
			}

		}
		LOG.W("HTCCamera", "SetPowerSavingMode() -");

	}
	
	private void resetLocalGuide()
	{
		if (FeatureConfig.isLocalGuideSupported())
		{
			PreferenceUtil.resetToDefault(this);
		}
		else
		{
			LOG.W("HTCCamera", "resetLocalGuide() - isLocalGuideSupported is false");
		}
		
	}
		
	/**
	 * This overload never sends the backlight message.
	 */
	public void showRetinaFlashlight(int flashlightColor)
	{
		this.showRetinaFlashlight(flashlightColor, /*isBacklightSupported*/false);
	}
	
	/**
	 * Brings the view of retina flashlight to the front.
	 */
	public void showRetinaFlashlight(int flashlightColor, boolean isBacklightSupported)
	{
		LOG.W("HTCCamera", "showRetinaFlashlight() - color:" + String.format("0x%02X", flashlightColor));
		if (mRootLayout == null)
		{
			LOG.W("HTCCamera", "showRetinaFlashlight() - mRootLayout is null");
			return;
		}
		else
		{
			View retinaFlashlightView = mRootLayout.findViewById(R.id.retina_flashlight_view);
			if (retinaFlashlightView == null)
			{
				LOG.W("HTCCamera", "showRetinaFlashlight() - retinaFlashlightView is null");
				return;
			}
			
			retinaFlashlightView.setBackgroundColor(this.convertRetinaFlashlightColor(flashlightColor));
			retinaFlashlightView.setVisibility(View.VISIBLE);
			
			// Without backlight support only the view is shown.
			if (!isBacklightSupported)
			{
				return;
			}
			
			AutoBacklightIntentSender backlightSender = this.getComponentManager().getComponent(AutoBacklightIntentSender.class);
			if (backlightSender == null)
			{
				LOG.W("HTCCamera", "showRetinaFlashlight() - backlightSender is null");
			}
			else
			{
				MessageHandler.sendEmptyMessageDelayed(backlightSender.getHandler(), 10004, 0L);
			}
		}
	}
	
	public void hideRetinaFlashlight()
	{
		this.hideRetinaFlashlight(/*isBacklightSupported*/false);
	}
	
	/**
	 * Hide the view of retina flashlight.
	 */
	public void hideRetinaFlashlight(boolean isBacklightSupported)
	{
		LOG.W("HTCCamera", "hideRetinaFlashlight()");
		if (mRootLayout == null)
		{
			LOG.W("HTCCamera", "hideRetinaFlashlight() - mRootLayout is null");
		}
		else
		{
			View retinaFlashlightView = mRootLayout.findViewById(R.id.retina_flashlight_view);
			if (retinaFlashlightView == null)
			{
				LOG.W("HTCCamera", "hideRetinaFlashlight() - retinaFlashlightView is null");
			}
			else
			{
				retinaFlashlightView.setVisibility(View.INVISIBLE);
				if (isBacklightSupported)
				{
					AutoBacklightIntentSender backlightSender = this.getComponentManager().getComponent(AutoBacklightIntentSender.class);
					if (backlightSender == null)
					{
						LOG.W("HTCCamera", "hideRetinaFlashlight() - backlightSender is null");
					}
					else
					{
						MessageHandler.sendEmptyMessageDelayed(backlightSender.getHandler(), 10003, 0L);
					}
				}
			}
		}
	}
	
	// Swaps the red and blue channels of an ABGR color to get an ARGB color
	private int convertRetinaFlashlightColor(int abgr)
	{
		int a = abgr & 0xff000000;
		// The mask clears the top byte first, so the signed shift brings in no sign bits.
		int b = (abgr & 0x00ff0000) >> 16;
		int g = (abgr & 0x0000ff00) >> 8;
		int r = abgr & 0x000000ff;
		return a | (r << 16) | (g << 8) | b;
	}
	
	private boolean closeCameraIfInMultiWindows()
	{
		// isInMultiWindowMode exists only from API 24, so older platforms skip this check and
		// return false.
		if ((Build.VERSION.SDK_INT > 23))
			if (isInMultiWindowMode())
		{
			// OK, dismiss and cancel all finish the activity. Pressing OK also dismisses the
			// dialog, so finish can be called twice.
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					finish();
					LOG.V("TAG", "m_MultiuWindowAlertDialog positiveListener");
				}
			};

			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					finish();
					LOG.V("TAG", "m_MultiuWindowAlertDialog dismissListener");
				}
			};
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finish();
					LOG.V("TAG", "m_MultiuWindowAlertDialog onCancelListener");

				}
			};

			m_MultiuWindowAlertDialog = new AlertDialog.Builder(HTCCamera.this).setMessage(R.string.app_not_support_multi_window).setPositiveButton(android.R.string.ok, positiveListener).setOnDismissListener(dismissListener).setOnCancelListener(onCancelListener).create();

			m_MultiuWindowAlertDialog.show();
			// True means the dialog is shown and the activity will close. The caller should not
			// continue starting up.
			return true;
		}
		return false;
	}

	private UIComponentManager mComponentManager;
	private volatile Handle mOnCreateProfTimer; // ONCREATE performance timer
	private volatile Handle mOnNewIntentProfTimer; // ONNEWINTENT performance timer
	private Intent mNewIntent; // Stores the last requested new intent.
	private LaunchPerformanceInfo mLaunchPerformanceInfo;
	private View mRootLayout;

}
