/*
 * Builds the list of capture modes that the device and the start mode allow, hides some of them,
 * restores user-defined modes from settings, and switches between modes on request.
 * setupCaptureModeList fills captureModeList, then setupHiddenCaptureModeList moves some modes
 * into the hidden list. initializeOverride picks the first mode from saved settings, the launch
 * intent and demo extras, and the new-intent handler repeats that choice for later intents. After
 * startup, setCaptureMode performs each switch: it stops preview, exits the old mode, swaps the
 * settings handle, enters the new mode and restarts preview. Each listed mode carries
 * m_CaptureModeStateChangedHandler, so a mode that starts releasing is dropped from the list and
 * from the saved user-mode ids; custom modes are created through up to two dialogs that hold a
 * landscape rotation lock while open.
 */
package com.htc.camera2.capturemode;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraHwKeyType;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraStartMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.ISettingsManager;
import com.htc.camera2.IToastManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.IntentEventArgs;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Reference;
import com.htc.camera2.Util;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.dualcamera.DualCaptureMode;
import com.htc.camera2.dualcamera.HumanJointCaptureMode;
import com.htc.camera2.duallens.IDualLensServiceManager;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.ZoeScene;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.shoppingcamera.ShoppingCaptureMode;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import com.htc.camera2.splitcapture.SplitCaptureMode;
import com.htc.camera2.splitcapture.SplitCaptureType;
import com.htc.camera2.zoe.ZoeCaptureMode;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Manages capture modes.
 */
final class CaptureModeManager extends ICaptureModeManager
{	
	//--------------------------------------------------
	//  Embedded types
	//--------------------------------------------------

	public enum DEMO_FLOW
	{
		/**
		 * Values are matched by exact name against the demoflow intent extra in
		 * getDemoFlowCaptureMode, and each selects one kind of capture mode from the visible list.
		 */
		DEMO_MAINCAMERA,
		DEMO_HUMAN_JOINT,
		DEMO_SPLIT_CAPTURE,
		DEMO_SELFIE,
		DEMO_PHOTOBOOTH,
		/**
		 * Fallback when the demoflow extra does not name a constant; it reaches the default branch
		 * of the switch, so no demo mode is picked.
		 */
		DEMO_UNKNOW,		
		DEMO_HYPERLAPSE,		
		DEMO_PRO
	}

	//--------------------------------------------------
	//  Constants
	//--------------------------------------------------

	// Private constants
	private static final Class<CaptureMode>[] DEFAULT_CAPTURE_MODE_ORDER = (Class<CaptureMode>[]) new Class<?>[]{
			FrontCameraCaptureMode.class,
			FrontCameraVideoCaptureMode.class,
			MainCameraCaptureMode.class,
			MainCameraVideoCaptureMode.class,
			MainPhotoCaptureMode.class,
			MainVideoCaptureMode.class,
			ZoeCaptureMode.class,
            UFocusCaptureMode.class,
			PanoramaCaptureMode.class,
			SelfiePanoramaCaptureMode.class,
            ShoppingCaptureMode.class,
	};

	/**
	 * Read once when the class loads. When true, setCaptureMode also accepts modes that are only
	 * in the hidden list, initializeOverride searches hidden modes for the saved mode name, and
	 * setupCaptureModeList adds only panorama from the optional mode group.
	 */
	public static final boolean m_SimpleCameraFlag = FeatureConfig.isSimpleCamera();

	//--------------------------------------------------
	//  Members
	//--------------------------------------------------

	private CaptureMode  mBackupCaptureMode;
    private int          mBackupUserFlag;

    // Private members
	private CaptureMode m_DefaultCaptureMode;
	/**
	 * Landscape rotation lock held while the custom-mode dialogs are open; null means no lock is
	 * held, and every unlock path checks that and nulls the field afterwards, so a handle is never
	 * unlocked twice.
	 */
	private Handle m_DialogRotationLockHandle;
	/**
	 * Mode that was current before the last successful switch; it is the fallback when the current
	 * mode is released, and it is cleared if that previous mode is itself released.
	 */
	private CaptureMode m_PreviousCaptureMode;
	private IUIRotationManager m_RotationManager;
	/**
	 * Handle returned by the settings manager for the active mode's custom settings; it is
	 * replaced on each switch and closed when the incoming mode has no custom settings.
	 */
	private CloseableHandle m_SettingsHandle;
	private ISettingsManager m_SettingsManager;
	private IToastManager m_ToastManager;

	/**
	 * One instance is shared by every managed mode, so any mode's state change, in particular
	 * Releasing, reaches onCaptureModeStateChanged; the same instance is what gets detached on
	 * release and during deinitialization.
	 */
	private final EventHandler<CaptureModeEventArgs> m_CaptureModeStateChangedHandler = new EventHandler<CaptureModeEventArgs>()
	{
		@Override
		public void onEventReceived(Object sender, EventKey<CaptureModeEventArgs> key, CaptureModeEventArgs e)
		{ CaptureModeManager.this.onCaptureModeStateChanged(e.captureMode, e.captureMode.state.getValue()); }
	};

	/**
	 * User-defined modes keyed by their generated four-character id; used to keep ids unique and
	 * to decide whether the id list in settings is written or removed.
	 */
	private final Hashtable<String, UserCaptureMode> m_UserCaptureModes = new Hashtable<String, UserCaptureMode>();
	/**
	 * Cached result of getMaxCaptureModeNameTextHeight; zero means not yet measured.
	 */
	private int                 mCaptureNameTextHeight = 0;
	
	//--------------------------------------------------
	//  Constructor
	//--------------------------------------------------
	CaptureModeManager(HTCCamera cameraActivity)
	{
		super("Capture Mode Manager", false, cameraActivity, false);
		
		this.disableFakeUIRotation();
		this.disableUIRotationChangeNotification();
	}
	
	/**
	 * Moves a hidden mode, matched by internal name or display name, to the end of the visible
	 * list. It stores the shortened hidden list back to the property and to the
	 * pref_camera_capturemodelist_hide setting, then raises EVENT_CAPTURE_MODE_CREATED so
	 * listeners see the mode as newly available. A name with no match changes nothing.
	 */
	private void updateHiddenCaptureList(String captureModeName)
	{
		LOG.V(TAG, "updateHiddenCaptureList :"+captureModeName);
		CaptureMode targetMode = null;
		if (captureModeName.isEmpty() && captureModeName.equals("false"))
		{
			return;
		}
		List<CaptureMode> capturemodelist = this.captureModeList.getValue();
		List<CaptureMode> hiddenmodelist = this.<List<CaptureMode>>getProperty(PROPERTY_HIDDEN_CAPTUREMODE_LIST);
		int count = hiddenmodelist.size();
		for(int i = 0 ; i < count ; i++)
		{
			// Only the first matching hidden mode is taken; it is removed from the hidden list
			// after the loop, so that list is not changed while it is being indexed.
			if(hiddenmodelist.get(i).getName().equals(captureModeName)
					|| hiddenmodelist.get(i).getDisplayName().equals(captureModeName) )
			{
				// Appended without re-sorting, so the restored mode shows at the end of the
				// visible list until the list is next sorted.
				capturemodelist.add(hiddenmodelist.get(i));
				targetMode = hiddenmodelist.get(i);
				break;
			}
		}
		if(null != targetMode)
		{
			boolean removeResult = hiddenmodelist.remove(targetMode);
			if(!removeResult)
			{
				LOG.E(TAG, "updateHiddenCaptureList - remove fail");
			}
			this.captureModeList.setValue(this.propertyOwnerKey, capturemodelist);
			this.setReadOnlyProperty(PROPERTY_HIDDEN_CAPTUREMODE_LIST , hiddenmodelist);
			// Saved as mode names joined with ';'; an emptied hidden list is stored as the word
			// empty, which setupHiddenCaptureModeList later reads as a stored preference.
			saveCaptureModeListToPreference("pref_camera_capturemodelist_hide", hiddenmodelist, ';');
			this.raiseEvent(EVENT_CAPTURE_MODE_CREATED, new CaptureModeEventArgs(targetMode));
		}
	}

	//--------------------------------------------------
	//  Methods
	//--------------------------------------------------

	@Override
	public void createUserCaptureMode()
	{
		// Must run on the component's own thread and only while the component is running;
		// whichever dialog path ends the flow releases the rotation lock taken below.
		this.threadAccessCheck();

		if (!this.isRunning())
		{
			LOG.E(TAG, "createUserCaptureMode() - Component is not running");
			return;
		}

		// When the system may not rotate the UI, the dialog flow is pinned to landscape; an
		// existing lock handle is reused, so a second lock is not taken.
		if(!FeatureConfig.allowSystemRotate())
		{
			if(null == m_RotationManager)
				m_RotationManager = getUIComponent(IUIRotationManager.class);
			if (m_RotationManager != null)
			{
				if(null == m_DialogRotationLockHandle)
				{
					m_DialogRotationLockHandle = m_RotationManager.lockRotation("Create capture mode dialog", UIRotation.Landscape);
				}
			}
		}

		final CaptureMode captureMode = this.captureMode.getValue();
		if (captureMode == null)
		{
			LOG.E(TAG, "createUserCaptureMode() - No capture mode");
			return;
		}

		// A mode whose default settings cannot change skips the question and goes straight to the
		// naming dialog, which keeps the rotation lock until that dialog is dismissed.
		if(!captureMode.canChangeDefaultSettings.getValue())
		{
			this.createUserCaptureModeInternal();
			return;
		}

		// query user to update default settings/save as
		final Reference<Boolean> saveAsNewCameraRef = new Reference<Boolean>(false);
		HtcAlertDialog.Builder dialogueBuilder = new HtcAlertDialog.Builder(this.getCameraActivity());
		dialogueBuilder.setTitle(R.string.save_capture_mode_dialog_title);
		dialogueBuilder.setMessage(R.string.save_capture_mode_dialog_message);
		// Yes overwrites the current mode's default settings with its present ones, shows a toast
		// and ends the flow, so this button releases the rotation lock itself.
		dialogueBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				captureMode.updateDefaultSettings();
				showCustomCameraSavedToast();
				if(!FeatureConfig.allowSystemRotate() && null != m_DialogRotationLockHandle)
				{
					m_RotationManager.unlockRotation(m_DialogRotationLockHandle);
					m_DialogRotationLockHandle = null;
				}
			}
		});
		dialogueBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Marks that the flow continues into the naming dialog, so the cancel listener
				// leaves the lock for that dialog's dismiss listener to release.
				saveAsNewCameraRef.target = true;
				dialog.dismiss();
				createUserCaptureModeInternal();			
			}
		});
		// Cancel, like the back key, ends in the cancel listener below, which releases the lock
		// unless No has already handed the flow on.
		dialogueBuilder.setNeutralButton(R.string.camera_dialog_button_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		dialogueBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (!saveAsNewCameraRef.target && null != m_DialogRotationLockHandle) {
					m_RotationManager.unlockRotation(m_DialogRotationLockHandle);
					m_DialogRotationLockHandle = null;
				}
			}
		});


		// Without a dialog manager nothing is shown, so the lock is released at once; no dialog
		// callback would ever run to release it.
		IRotateDialogManager dialogueManager = getUIComponent(IRotateDialogManager.class);
		if (dialogueManager != null)
			dialogueManager.showDialog(dialogueBuilder.create(), null, true);
		else
		{
			LOG.E(TAG, "createUserCaptureMode() - No IRotateDialogManager interface");
			if (!FeatureConfig.allowSystemRotate() && null != m_DialogRotationLockHandle) {
				m_RotationManager.unlockRotation(m_DialogRotationLockHandle);
				m_DialogRotationLockHandle = null;
			}
		}
	}

	/**
	 * Proposes a default name by appending the first free number to the localized prefix, then
	 * shows an edit dialog whose OK button creates the mode and switches to it. For example, with
	 * custom modes already named '<prefix> 1' and '<prefix> 2', the buffer tries 1 and then 2,
	 * cutting back to '<prefix> ' on each clash, and settles on '<prefix> 3'.
	 */
	private void createUserCaptureModeInternal()
	{
		// get default custom camera name
		HTCCamera cameraActivity = this.getCameraActivity();
		final String defaultNamePrefix = cameraActivity.getString(R.string.default_user_capture_mode_name);
		StringBuilder defaultNameBuffer = new StringBuilder(defaultNamePrefix + " ");
		for (int i = 1; i <= Integer.MAX_VALUE; ++i)
		{
			boolean findNextName = false;
			defaultNameBuffer.append(i);

			for (UserCaptureMode captureMode : m_UserCaptureModes.values())
			{
				if (defaultNameBuffer.toString().equals(captureMode.getDisplayName()))
				{
					// Removes the number again, leaving the prefix and its trailing space ready
					// for the next candidate.
					defaultNameBuffer.delete(defaultNamePrefix.length() + 1, defaultNameBuffer.length());
					findNextName = true;
					break;
				}
			}

			if (!findNextName)
				break;
		}

		RelativeLayout dialogContentContainer = new RotateRelativeLayout(this.getCameraActivity());
		final HtcEditText textBox = new HtcEditText(cameraActivity);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		HtcAlertDialog.Builder dialogueBuilder = new HtcAlertDialog.Builder(cameraActivity);
		layoutParams.leftMargin = layoutParams.rightMargin = this.getDimension(R.dimen.margin_l);
		layoutParams.topMargin = layoutParams.bottomMargin = this.getDimension(R.dimen.margin_m);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		textBox.setSingleLine();
		// Names are capped at 15 characters.
		textBox.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
		textBox.setText(defaultNameBuffer);
		textBox.setLayoutParams(layoutParams);
		dialogContentContainer.addView(textBox);

		// prompt user to input custom capture mode name
		dialogueBuilder.setTitle(R.string.save_as_capture_mode_dialog_title);
		dialogueBuilder.setView(dialogContentContainer);
		dialogueBuilder.setPositiveButton(R.string.save_as_capture_mode_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The new mode is the last element of captureModeList, so the switch happens only
				// when creation succeeded; a false return, as for an empty name or a handled
				// DLWARP command, keeps the current mode.
				if (createUserCaptureModeInternal(textBox.getText().toString()))
					setCaptureMode(getNewCaptureMode());
			}
		});
		dialogueBuilder.setNegativeButton(R.string.camera_dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		IRotateDialogManager dialogueManager = getUIComponent(IRotateDialogManager.class);
		if (dialogueManager != null)
		{
			// The dismiss listener releases the rotation lock however the naming dialog closes,
			// whether by OK or by cancel.
			dialogueManager.showDialog(dialogueBuilder.create(), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if (!FeatureConfig.allowSystemRotate() && null != m_DialogRotationLockHandle)
					{
						m_RotationManager.unlockRotation(m_DialogRotationLockHandle);
						m_DialogRotationLockHandle = null;
					}
				}
			}, true);
		}
		else
		{
			LOG.E(TAG, "createUserCaptureModeInternal() - No IRotateDialogManager interface");
			if (!FeatureConfig.allowSystemRotate() && null != m_DialogRotationLockHandle)
			{
				m_RotationManager.unlockRotation(m_DialogRotationLockHandle);
				m_DialogRotationLockHandle = null;
			}
		}
	}

	/**
	 * Returns true only after a new user mode has been built from the current mode, registered
	 * under a fresh id, appended to the visible list, persisted and announced with
	 * EVENT_CAPTURE_MODE_CREATED; false means no mode was created.
	 */
	private boolean createUserCaptureModeInternal(String name)
	{
		if (name == null || name.length() == 0)
		{
			LOG.W(TAG, "createUserCaptureModeInternal() - No capture mode name");
			return false;
		}

		// special commands begin with prefix "DLWARP:", programmers can execute these commands through creating a custom camera with special name
		if (name.startsWith("DLWARP:"))
		{
			// The text after the seven-character prefix selects the operation; for example
			// 'DLWARP:AUTO' yields DualCamAutoWarp.
			String warpOperationName = name.substring(7);
			String warpOperation = null;
			if ("AUTO".equals(warpOperationName))
				warpOperation = "DualCamAutoWarp";
			else if ("NO".equals(warpOperationName))
				warpOperation = "DualCamNoWarp";
			else if ("FORCE".equals(warpOperationName))
				warpOperation = "DualCamForceWarp";

			if (warpOperation != null)
			{
				LOG.W(TAG, "createUserCaptureModeInternal() - Set dual-lens warp operation to " + warpOperation);
				IDualLensServiceManager dualLensServiceManager = this.getCameraThreadComponent(IDualLensServiceManager.class);
				if (dualLensServiceManager != null)
				{
					dualLensServiceManager.setDualLensServiceState(warpOperation);
					// A handled command creates no mode. When the dual-lens manager is missing or
					// the operation is unknown, execution falls through and the whole text, prefix
					// included, becomes an ordinary mode name.
					return false;
				}
				LOG.W(TAG, "createUserCaptureModeInternal() - No IDualLensServiceManager interface");
			}
			else
				LOG.W(TAG, "createUserCaptureModeInternal() - Undefined warp operation : "  + name);
		}

		String id = this.generateUserCaptureModeId();
		LOG.V(TAG, "createUserCaptureModeInternal() - Create user capture mode with name '", name, "' and ID '", id, "'");
		// The current mode is passed in as the base that the user mode is made from.
		UserCaptureMode captureMode = new UserCaptureMode(this.getCameraActivity(), id, this.captureMode.getValue());
		captureMode.setDisplayName(name);
		m_UserCaptureModes.put(id, captureMode);

		// The visible list may still be unset; the map entry is kept either way.
		if (!this.captureModeList.isNull())
			this.captureModeList.getValue().add(captureMode);

		// Must come after the list append, because saveUserCaptureModes reads the ids from
		// captureModeList rather than from the map.
		this.saveUserCaptureModes();

		// Attached so that a later release of this mode removes it again through
		// onCaptureModeStateChanged.
		captureMode.addEventHandler(CaptureMode.EVENT_STATE_CHANGED, m_CaptureModeStateChangedHandler);
		this.raiseEvent(EVENT_CAPTURE_MODE_CREATED, new CaptureModeEventArgs(captureMode));

		return true;
	}
	
	@Override
	protected void deinitializeOverride()
	{
		// Detaches the shared handler and releases every mode in both the visible and the hidden
		// lists before the base class tears down; each handler is removed before release, so the
		// release does not feed back into onCaptureModeStateChanged.
		if (!this.captureModeList.isNull())
		{
			for (CaptureMode captureMode : this.captureModeList.getValue())
			{
				if (captureMode != null)
				{
					captureMode.removeEventHandler(CaptureMode.EVENT_STATE_CHANGED, m_CaptureModeStateChangedHandler);
					captureMode.release();
				}
			}
		}
		List<CaptureMode> hiddenCaptureModes = this.<List<CaptureMode>>getProperty(PROPERTY_HIDDEN_CAPTUREMODE_LIST);
		if (hiddenCaptureModes != null)
		{
			for (CaptureMode hiddenCaptureMode : hiddenCaptureModes)
			{
				if (hiddenCaptureMode != null)
				{
					hiddenCaptureMode.removeEventHandler(CaptureMode.EVENT_STATE_CHANGED, m_CaptureModeStateChangedHandler);
					hiddenCaptureMode.release();
				}
			}
		}
		super.deinitializeOverride();
	}
	
	/**
	 * Draws four characters from the 36 symbols 0-9 and a-z and retries until the id is not
	 * already in m_UserCaptureModes. Example: a draw of n = 12 gives (char)(12 - 10 + 'a') = 'c',
	 * while n = 7 gives '7'.
	 */
	private String generateUserCaptureModeId()
	{
		for (String id;;)
		{
			char[] idBuffer = new char[4];
			for (int i = idBuffer.length - 1; i >= 0; --i)
			{
				// Math.random() returns a value below 1.0, so n stays within 0..35.
				int n = (int)(Math.random() * 36);
				idBuffer[i] = (n <= 9 ? (char)(n + '0') : (char)(n - 10 + 'a'));
			}

			id = new String(idBuffer);
			if (!m_UserCaptureModes.containsKey(id))
				return id;
		}
	}
	
	/**
	 * Finds a listed mode whose internal name equals the given string. The loop runs from the end
	 * without stopping, so the lowest-index match wins; null input or no match gives null.
	 */
	private CaptureMode getCommandCaptureMode(String initCaptureMode)
	{
		CaptureMode capturemode = null;
		if(null != initCaptureMode)
		{
			List<CaptureMode> captureModeList = this.captureModeList.getValue();
			int listSize = captureModeList.size();
			for (int i = listSize - 1; i >= 0; --i)
			{
				if(captureModeList.get(i).getName().equals(initCaptureMode))
				{
					capturemode = captureModeList.get(i);
				}
			}
		}
		return capturemode;
	}

	/**
	 * Maps the demoflow extra to a mode, and a null or unparseable code yields null. Each case
	 * scans backwards without breaking, so the match with the lowest index is returned.
	 * DEMO_SPLIT_CAPTURE and DEMO_SELFIE also change each matched mode as they go, so the chosen
	 * mode enters already configured for the demo.
	 */
	private CaptureMode getDemoFlowCaptureMode(String demoFlowCode)
	{
		CaptureMode capturemode = null;
		if(null != demoFlowCode)
		{
			DEMO_FLOW demoFlow = DEMO_FLOW.DEMO_UNKNOW;
			try
			{
				// valueOf throws for any string that is not exactly a constant name, which leaves
				// DEMO_UNKNOW in place.
				demoFlow = DEMO_FLOW.valueOf(demoFlowCode);
			}
			catch(Exception ex)
			{
				LOG.E(TAG, "getDemoFlowCaptureMode() - demoFlow:"+ex);
			}
			LOG.W(TAG, "getDemoFlowCaptureMode() - demoFlow:"+demoFlow);
			List<CaptureMode> captureModeList = this.captureModeList.getValue();
			int listSize = captureModeList.size();
			switch(demoFlow)
			{
			case DEMO_MAINCAMERA:
				for (int i = listSize - 1; i >= 0; --i)
				{
					if(Util.isMainCameraMode(captureModeList.get(i)))
					{
						capturemode = captureModeList.get(i);
					}
				}
				break;
			case DEMO_HUMAN_JOINT:
				for (int i = listSize - 1; i >= 0; --i)
				{
					if(captureModeList.get(i) instanceof HumanJointCaptureMode)
					{
						capturemode = captureModeList.get(i);
					}
				}
				break;
			case DEMO_SPLIT_CAPTURE:
				for (int i = listSize - 1; i >= 0; --i)
				{
					if(captureModeList.get(i) instanceof SplitCaptureMode)
					{
						capturemode = captureModeList.get(i);
						SplitCaptureMode s = (SplitCaptureMode)capturemode;
						// Forces the split mode into its dual-camera variant for the demo.
						s.setCaptureType(SplitCaptureType.SplitDualCamera);
					}
				}
				break;
			case DEMO_PHOTOBOOTH:
				for (int i = listSize - 1; i >= 0; --i)
				{
					if(captureModeList.get(i) instanceof PhotoBoothCaptureMode)
					{
						capturemode = captureModeList.get(i);
					}
				}
				break;				
			case DEMO_SELFIE:
				for (int i = listSize - 1; i >= 0; --i)
				{
					if(Util.isFrontCameraMode(captureModeList.get(i)))
					{
						capturemode = captureModeList.get(i);
						// The selfie demo turns on face auto capture, voice capture, live beauty
						// and flash in this mode's own settings; a mode without custom settings is
						// still chosen, just unchanged.
						CameraSettings settings = capturemode.getCustomSettings();
						if (settings != null)
						{
							settings.setProperty(CameraSettings.PROPERTY_IS_FRONT_FACE_AUTO_CAPTURE_ENABLED, true);
							settings.setProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED, true);
							settings.setProperty(CameraSettings.PROPERTY_IS_LIVE_BEAUTY_ENABLED, true);
							settings.flashMode.setValue(FlashMode.On);
						}
						else
						{
							LOG.W(TAG, "initializeOverride() - DEMO_SELFIE settings null");
						}
					}
				}
				break;				
			case DEMO_HYPERLAPSE:
				for (int i = listSize - 1; i >= 0; --i)
				{
					if(captureModeList.get(i) instanceof HyperlapseVideoCaptureMode)
					{
						capturemode = captureModeList.get(i);
					}
				}
				break;				
			case DEMO_PRO:
				for (int i = listSize - 1; i >= 0; --i)
				{
					if(captureModeList.get(i) instanceof RawPhotoCaptureMode)
					{
						capturemode = captureModeList.get(i);
					}
				}
				break;				
			default:
				LOG.W(TAG, "initializeOverride() - unknown demoflow mode");
				break;
			}
		}
		return capturemode;		
	}

	/**
	 * Returns the lowest-index main-camera mode in the visible list, or null when none is listed;
	 * the backward scan keeps overwriting the index, so the last one written is the smallest.
	 */
	private CaptureMode getMainCaptureMode()
	{
		int idxUserSelfie = -1, idxDefaultSelfie = -1;
		CaptureMode candCaptureMode = null;
		CaptureMode capturemode     = null;
		List<CaptureMode> captureModeList = this.captureModeList.getValue();
		for (int i = captureModeList.size() - 1; i >= 0; --i)
		{
			candCaptureMode = captureModeList.get(i);
			if (Util.isMainCameraMode(candCaptureMode))
				idxDefaultSelfie = i;
			if (candCaptureMode instanceof UserCaptureMode)
			{
				if (Util.isMainCameraMode(((UserCaptureMode)candCaptureMode).getDefaultCaptureMode()))
					idxUserSelfie = i;
			}
		}
		if (idxDefaultSelfie != -1)
		{             
			capturemode = captureModeList.get(idxDefaultSelfie);
		}
		LOG.V(TAG, "getMainCaptureMode() - idxDefaultSelfie: ", idxDefaultSelfie,
				" idxUserSelfie", idxUserSelfie);
				
		return capturemode;						
	}

	/**
	 * Same scan as getMainCaptureMode with front-camera modes: returns the lowest-index
	 * front-camera mode, or null when none is listed.
	 */
	private CaptureMode getSelfieMode()
	{
		int idxUserSelfie = -1, idxDefaultSelfie = -1;
		CaptureMode candCaptureMode = null;
		CaptureMode capturemode     = null;
		List<CaptureMode> captureModeList = this.captureModeList.getValue();
		for (int i = captureModeList.size() - 1; i >= 0; --i)
		{
			candCaptureMode = captureModeList.get(i);
			if (Util.isFrontCameraMode(candCaptureMode))
				idxDefaultSelfie = i;
			if (candCaptureMode instanceof UserCaptureMode)
			{
				if (Util.isFrontCameraMode(((UserCaptureMode)candCaptureMode).getDefaultCaptureMode()))
					idxUserSelfie = i;
			}
		}
		if (idxDefaultSelfie != -1)
		{             
			capturemode = captureModeList.get(idxDefaultSelfie);
		}
		LOG.V(TAG, "getSelfieMode() - idxDefaultSelfie: ", idxDefaultSelfie,
				" idxUserSelfie", idxUserSelfie);
				
		return capturemode;				
	}
		
	@Override
	protected void initializeOverride()
	{
		// Base initialization runs first and the mode list is built next, because every later step
		// here reads captureModeList or m_DefaultCaptureMode.
		super.initializeOverride();
		m_SettingsManager = this.getUIComponent(ISettingsManager.class);
		
		this.setupCaptureModeList();
		
		// handle activity events
		final HTCCamera cameraActivity = this.getCameraActivity();
		// A reset to defaults switches back to the default mode and resets the built-in modes'
		// settings; the callback acts only when the value changes to true.
		cameraActivity.isResettingToDefault.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e)
			{
				if (e.newValue)
					resetToDefault();
			}
		});
		// A new intent while running repeats the launch selection in the same precedence:
		// initial-capture-mode extra, voice capture front or main, hardware camera key, then demo
		// flow, each later source overriding an earlier one. A non-null result is then switched
		// to.
		cameraActivity.addEventHandler(HTCCamera.EVENT_NEW_INTENT, new EventHandler<IntentEventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<IntentEventArgs> key, IntentEventArgs e)
			{
				CaptureMode candCaptureMode = null;
				CaptureMode commandCapturemode = null;
				commandCapturemode = getCommandCaptureMode(e.intent.getStringExtra("initial-capture-mode"));
				// A voice-capture intent replaces the initial-capture-mode choice with the front
				// or main photo mode, according to the USE_FRONT_CAMERA extra.
				if (getCameraActivity().isCanGoogleVoiceCapture(e.intent))
				{
					if(e.intent.getExtras().getBoolean("android.intent.extra.USE_FRONT_CAMERA") == true) {
						commandCapturemode = getCommandCaptureMode("Front Camera Photo Capture Mode");
					} else {
						commandCapturemode = getCommandCaptureMode("Main Camera Photo Capture Mode");
					}
				}
				LOG.V(TAG, "EVENT_NEW_INTENT commandCapturemode = " + commandCapturemode);
				if(null != commandCapturemode)
				{
					candCaptureMode = commandCapturemode;
					// The requested mode is also published through the commandCaptureMode
					// property, not only chosen.
					commandCaptureMode.setValue(propertyOwnerKey, commandCapturemode);
				}
				LOG.V(TAG, "EVENT_NEW_INTENT initial-capture-mode extra:", e.intent.getStringExtra("initial-capture-mode"));

				int keycode = e.intent.getIntExtra("keycode", 0);			
				LOG.W(TAG, "EVENT_NEW_INTENT keycode:"+keycode);
				CameraHwKeyType cameraHwKeyType = getSettings().getProperty(CameraSettings.PROPERTY_CAMERA_HWKEY_CONTROLTYPE); 
				// When launched by the camera key, LASTCAMERA keeps the current choice, MAINCAMERA
				// picks the default mode, and every other key type picks the lowest-index
				// front-camera mode.
				if(keycode == KeyEvent.KEYCODE_CAMERA)
				{
					switch (cameraHwKeyType)
					{
						case LASTCAMERA:
							break;							
						case MAINCAMERA:
							candCaptureMode = m_DefaultCaptureMode;
							break;
							
						default:
							candCaptureMode = getSelfieMode();
							break;
					}
				}
				
				CaptureMode demoFlowCapturemode = getDemoFlowCaptureMode(e.intent.getStringExtra("demoflow"));
				if(null != demoFlowCapturemode)
					candCaptureMode = demoFlowCapturemode;

				LOG.V(TAG, "EVENT_NEW_INTENT candCaptureMode:", candCaptureMode);
				
				Bundle extras = e.intent.getExtras();
				if (extras != null) {
					// A non-empty showHiddenMode extra moves the named hidden mode into the
					// visible list before any switch takes place.
					String showCapureModeMenu = extras.getString("showHiddenMode", "");
					if (!showCapureModeMenu.isEmpty())
					{
						LOG.W(TAG, "extra: add CaptureMode to Menu " + showCapureModeMenu);
						updateHiddenCaptureList(showCapureModeMenu);
					}
				}
				
				if(null != candCaptureMode)
				{
					setCaptureMode(candCaptureMode);
				}
			}
		});

		// Remembers the last photo or video camera mode in settings; initializeOverride reads it
		// back when it enters the default mode directly.
		cameraActivity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
		{
			@Override
			public void onPropertyChanged(Property<CameraMode> mode, PropertyChangedEventArgs<CameraMode> event)
			{
				if (event.newValue == CameraMode.Photo)
					getSettings().set("camera_mode", "CameraMode Photo");
				else if(event.newValue == CameraMode.Video)
					getSettings().set("camera_mode", "CameraMode Video");
			}
		});
		// The starting point is the mode saved by the last successful switch; service mode ignores
		// it and begins from the default.
		String prevCaptureModeName = getSettings().getString("capture_mode");
		CaptureMode prevCaptureMode = this.m_DefaultCaptureMode;
		if (!cameraActivity.isServiceMode() && null != prevCaptureModeName)
		{
			LOG.V(TAG, "initializeOverride() - Initial capture mode name is '", prevCaptureModeName, "'");
			boolean captureModeFound = false;
			List<CaptureMode> captureModeList = this.captureModeList.getValue();
			if(null != captureModeList)
			{
				int count = captureModeList.size() ;
				// Scans from the end and stops at the first match, so the highest-index mode with
				// that name is taken.
				for (int j = count-1; j >= 0; j--)
				{
					CaptureMode candCaptureMode = captureModeList.get(j);
					if (candCaptureMode.getName().equals(prevCaptureModeName))
					{
						prevCaptureMode = candCaptureMode;
						captureModeFound = true;
						break;
					}
				}
			}

			// In simple-camera builds the saved mode may be hidden, so the hidden list is searched
			// as well.
			if (m_SimpleCameraFlag && !captureModeFound)
			{
				List<CaptureMode> hiddenModes = this.hiddenCaptureModeList.getValue();
				if(null != hiddenModes)
				{
					for (CaptureMode candiateMode : hiddenModes)
					{
						if (candiateMode.getName().equals(prevCaptureModeName))
						{
							prevCaptureMode = candiateMode;
							break;
						}
					}
				}
			}
		}
		
		boolean isMultiCameraModeCaptureMode = false;
		boolean launchWithPhotoMode = false;
		String action = cameraActivity.getIntent().getAction();
		LOG.V(TAG, "initializeOverride() - action?" + action + "?" +
				(MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action) ||
						MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action) || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action)));
		// Still-image intents need a photo-capable mode: if the saved or default mode cannot take
		// photos, selectPhotoCaptureMode chooses one, with the default as the last fallback.
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)
				|| MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action) || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action))
		{
			if ((prevCaptureMode != null && !prevCaptureMode.isPhotoModeSupported.getValue())
					|| (prevCaptureMode == null && !this.m_DefaultCaptureMode.isPhotoModeSupported.getValue()))
			{

				// select first capture mode which supports photo mode
				LOG.W(TAG, "initializeOverride() - Start still image camera, select photo capture mode");
				prevCaptureMode = this.selectPhotoCaptureMode(cameraActivity.isServiceMode());
				if (prevCaptureMode == null)
				{
					LOG.W(TAG, "initializeOverride() - Use default capture mode");
					prevCaptureMode = this.m_DefaultCaptureMode;
				}
			}
			
			// A chosen mode that also records video marks the launch as multi-mode, so the default
			// is entered with the photo flag rather than the stored camera mode.
			if(prevCaptureMode != null && prevCaptureMode.isVideoModeSupported.getValue())
			{
				isMultiCameraModeCaptureMode = true;
				LOG.V(TAG, "prevCaptureMode - photo :" + prevCaptureMode + ", isMultiCameraModeCaptureMode@");
			}
			launchWithPhotoMode = true;
		}
		else if (MediaStore.ACTION_VIDEO_CAPTURE.equals(action) || MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(action) || cameraActivity.isCamcorder())
		{
			// Video intents and camcorder launches apply the same rule to video support, and
			// launchWithPhotoMode stays false so the video flag is used.
			if ((prevCaptureMode != null && !prevCaptureMode.isVideoModeSupported.getValue())
					|| (prevCaptureMode == null && !this.m_DefaultCaptureMode.isVideoModeSupported.getValue()))
			{
				// select first capture mode which supports video mode
				LOG.W(TAG, "initializeOverride() - Start video camera, select video capture mode");
				prevCaptureMode = this.selectVideoCaptureMode(cameraActivity.isServiceMode());
				if (prevCaptureMode == null)
				{
					LOG.W(TAG, "initializeOverride() - Use default capture mode");
					prevCaptureMode = this.m_DefaultCaptureMode;
				}
			}
			
			if(prevCaptureMode != null && prevCaptureMode.isPhotoModeSupported.getValue())
			{
				isMultiCameraModeCaptureMode = true;
				LOG.V(TAG, "prevCaptureMode - video :" + prevCaptureMode + ", isMultiCameraModeCaptureMode@");
			}
		}

		// Intent extras then override the saved choice in the same order as the new-intent
		// handler: initial-capture-mode, voice capture, camera key, demo flow.
		CaptureMode commandCapturemode = getCommandCaptureMode(cameraActivity.getIntent().getStringExtra("initial-capture-mode"));
		// For google VoiceAction usage
		if (getCameraActivity().isCanGoogleVoiceCapture(cameraActivity.getIntent()))
		{
			if(cameraActivity.getIntent().getExtras().getBoolean("android.intent.extra.USE_FRONT_CAMERA") == true) {
				commandCapturemode = getCommandCaptureMode("Front Camera Photo Capture Mode");
			} else {
		commandCapturemode = getCommandCaptureMode("Main Camera Photo Capture Mode");
			}
		}
		
		LOG.V(TAG, "commandCapturemode = " + commandCapturemode);
		if(null != commandCapturemode)
		{
			prevCaptureMode = commandCapturemode;
			commandCaptureMode.setValue(propertyOwnerKey, commandCapturemode);
		}
		LOG.V(TAG, "initial-capture-mode extra:", cameraActivity.getIntent().getStringExtra("initial-capture-mode"));
		int keycode = cameraActivity.getIntent().getIntExtra("keycode", 0);
		CameraHwKeyType cameraHwKeyType = getSettings().getProperty(CameraSettings.PROPERTY_CAMERA_HWKEY_CONTROLTYPE); 
		LOG.W(TAG, "initializeOverride() - keycode:"+keycode +" cameraHwKeyType:"+cameraHwKeyType);
		// Unlike the new-intent path, the key switches only when the chosen mode is not already on
		// the requested camera; a user mode built on that camera counts as on it, and a null key
		// type skips this step.
		if(keycode == KeyEvent.KEYCODE_CAMERA && cameraHwKeyType != null)
		{		
			CaptureMode capturemode = null;
			switch (cameraHwKeyType)
			{
				case LASTCAMERA:
					break;							
				case MAINCAMERA:
					if (!isMainCameraCaptureMode(prevCaptureMode))
						capturemode = getMainCaptureMode();
					break;

				default:
					if (!isSelfieMode(prevCaptureMode))
						capturemode = getSelfieMode();
					break;
			}
			if(null != capturemode)
				prevCaptureMode = capturemode;
		}

		CaptureMode demoFlowCapturemode = getDemoFlowCaptureMode(getCameraActivity().getIntent().getStringExtra("demoflow"));
		if(null != demoFlowCapturemode)
			prevCaptureMode = demoFlowCapturemode;
		
		// setupCaptureModeList already stored the default as captureMode, so setCaptureMode would
		// return at its equality check. A different mode therefore goes through setCaptureMode,
		// while the default is entered directly below.
		if (prevCaptureMode != this.m_DefaultCaptureMode)
		{
			LOG.V(TAG, "initializeOverride() - Initial capture mode is '", prevCaptureMode, "'");
			this.setCaptureMode(prevCaptureMode);
		}
		else if (this.m_DefaultCaptureMode != null)
		{
			LOG.V(TAG, "initializeOverride() - Initial capture mode is '", this.m_DefaultCaptureMode, "'");
			// enter flags: 1 = create, 4 = video mode, 8 = photo mode
			if(Util.isMainCameraMode(this.m_DefaultCaptureMode) || Util.isFrontCameraMode(this.m_DefaultCaptureMode))
			{
				if(!isMultiCameraModeCaptureMode)
				{
					// Without an intent requirement the stored camera mode decides: 'CameraMode
					// Photo' gives 1|8 = 9, 'CameraMode Video' gives 1|4 = 5, and anything else,
					// including no stored value, gives plain 1.
					String prevCameraModeName = getSettings().getString("camera_mode");
					if(null != prevCameraModeName && prevCameraModeName.equals("CameraMode Photo")) {
						this.m_DefaultCaptureMode.enter(null, 9);
					}
					else if (null != prevCameraModeName && prevCameraModeName.equals("CameraMode Video")) {
						this.m_DefaultCaptureMode.enter(null, 5);
					}
					else {
						this.m_DefaultCaptureMode.enter(null, 1);
					}
				}
				else
				{
					// Example: a still-image intent sets launchWithPhotoMode, so flags = 1 | 8 =
					// 9; a video intent gives 1 | 4 = 5.
					int flags = 1 | ((launchWithPhotoMode) ? 8 : 4);
					this.m_DefaultCaptureMode.enter(null, flags);
				}
			}
			else
			{
				// Other default modes ignore the stored camera mode and are entered with the
				// create flag alone, unless the intent requires photo or video.
				if(!isMultiCameraModeCaptureMode)
				{
					this.m_DefaultCaptureMode.enter(null, 1);
				}
				else
				{
					int flags  = 1|( (launchWithPhotoMode) ? 8 : 4);
					this.m_DefaultCaptureMode.enter(null, flags);
				}
			}

		}
	}

	/**
	 * True for a main-camera mode, or for a user mode whose base mode is a main-camera mode; the
	 * camera key uses it so it does not switch away from such a mode.
	 */
	private boolean isMainCameraCaptureMode(CaptureMode captureMode)
	{
		return (Util.isMainCameraMode(captureMode) ||
				( (captureMode instanceof UserCaptureMode) && Util.isMainCameraMode( ((UserCaptureMode)captureMode).getDefaultCaptureMode()) ));
	}

	/**
	 * True for a front-camera mode, or for a user mode whose base mode is a front-camera mode.
	 */
	private boolean isSelfieMode(CaptureMode captureMode)
	{
		return (Util.isFrontCameraMode(captureMode) ||
				( (captureMode instanceof UserCaptureMode) && Util.isFrontCameraMode( ((UserCaptureMode)captureMode).getDefaultCaptureMode()) ));
	}

	/**
	 * Only Releasing is acted on; other states, and modes missing from the visible list, are only
	 * logged, and the default mode is never removed. A released mode leaves the list and, if
	 * user-defined, the id map and the saved id list. If it was current, the manager switches to
	 * the previous mode, or else the default, before EVENT_CAPTURE_MODE_DELETED is raised.
	 */
	private void onCaptureModeStateChanged(CaptureMode captureMode, CaptureMode.State newState)
	{
		List<CaptureMode> captureModeList = this.captureModeList.getValue();
		if(null != captureModeList)
		{
			int index = captureModeList.indexOf(captureMode);
			if (index < 0)
			{
				LOG.W(TAG, "onCaptureModeStateChanged() - Unexpected capture mode : " + captureMode);
			}
			else if (newState == CaptureMode.State.Releasing)
			{
				if (captureMode == this.m_DefaultCaptureMode)
				{
					LOG.E(TAG, "onCaptureModeStateChanged() - Default capture mode '" + captureMode + "' is releasing");
				}
				else
				{
					LOG.W(TAG, "onCaptureModeStateChanged() - Capture mode '" + captureMode + "' is releasing");
					captureModeList.remove(index);
					if (captureMode.isUserDefined())
					{
						// Removing through the values view deletes the map entry that holds this
						// mode, whatever its id.
						m_UserCaptureModes.values().remove(captureMode);
						this.saveUserCaptureModes();
					}
					// Detached because the mode is no longer managed, so a later state change of
					// it does not reach this method again.
					captureMode.removeEventHandler(CaptureMode.EVENT_STATE_CHANGED, m_CaptureModeStateChangedHandler);
					
					if (this.captureMode.equals(captureMode))
					{
						// The previous mode is tried first, and the default is used when no
						// previous mode is recorded.
						final CaptureMode newCaptureMode = (this.m_PreviousCaptureMode != null ? this.m_PreviousCaptureMode : this.m_DefaultCaptureMode);
						LOG.W(TAG, "onCaptureModeStateChanged() - Change back to previous capture mode : " + newCaptureMode);
						this.setCaptureMode(newCaptureMode);
					}
					else if(this.m_PreviousCaptureMode == captureMode)
					{
						this.m_PreviousCaptureMode = null;
					}
					this.raiseEvent(CaptureModeManager.EVENT_CAPTURE_MODE_DELETED, new CaptureModeEventArgs(captureMode));
				}
			}
		}
	}

	/**
	 * Switches to the default mode first, then resets the custom settings of every built-in mode
	 * in both the visible and the hidden lists; user-defined modes keep their settings.
	 */
	private void resetToDefault()
	{
		LOG.W(TAG, "resetToDefault() - Start");

		// reset capture mode and capture mode settings to default
		this.setCaptureMode(this.m_DefaultCaptureMode);
		List<CaptureMode> captureModes = this.captureModeList.getValue();
		if (captureModes != null)
		{
			for (int i = captureModes.size() - 1; i >= 0; --i)
			{
				CaptureMode captureMode = captureModes.get(i);
				if(!captureMode.isUserDefined())
				{
					CameraSettings settings = captureModes.get(i).getCustomSettings();
					if (settings != null)
						settings.resetToDefault();
				}
			}
		}
		List<CaptureMode> hiddenCaptureModes = this.<List<CaptureMode>>getProperty(PROPERTY_HIDDEN_CAPTUREMODE_LIST);
		if (hiddenCaptureModes != null)
		{
			for (int i = hiddenCaptureModes.size() - 1; i >= 0; --i)
			{
				CaptureMode captureMode = hiddenCaptureModes.get(i);
				if(!captureMode.isUserDefined())
				{
					CameraSettings settings = hiddenCaptureModes.get(i).getCustomSettings();
					if (settings != null)
						settings.resetToDefault();
				}
			}
		}
		// reset hidden capture mode list
		this.getSettings().set("pref_camera_capturemodelist_hide", "");
		// With the hidden preference cleared, setupHiddenCaptureModeList merges hidden modes back
		// and re-hides the built-in default set, since an empty string takes its no-preference
		// branch.
		this.setupHiddenCaptureModeList();
		
		LOG.W(TAG, "resetToDefault() - End");
	}
	
	/**
	 * Writes the ids of the user modes in visible-list order, joined by ';', for example
	 * 'a1b2;x9z0'. With no user modes at all the setting is removed, so setupCaptureModeList loads
	 * none. A user mode that is not in the visible list is left out of the saved string.
	 */
	private void saveUserCaptureModes()
	{
		if (m_UserCaptureModes.size() > 0)
		{
			// save existing user capture mode list
			List<CaptureMode> captureModeList = this.captureModeList.getValue();
			StringBuilder idListBuffer = new StringBuilder();
			if(null != captureModeList)
			{
				int count = captureModeList.size();
				for (int i = 0; i < count; ++i)
				{
					CaptureMode captureMode = captureModeList.get(i);
					if (captureMode instanceof UserCaptureMode)
					{
						UserCaptureMode userCaptureMode = (UserCaptureMode)captureMode;
						// The separator goes only between ids, so the string has no leading or
						// trailing ';'.
						if (idListBuffer.length() > 0)
							idListBuffer.append(';');
						idListBuffer.append(userCaptureMode.getId());
					}
				}
			}
			else
				LOG.E(TAG, "saveUserCaptureModes() - No capture mode list");
			this.getSettings().set("user_capture_mode_list", idListBuffer.toString());
		}
		else
			this.getSettings().remove("user_capture_mode_list");
	}
	
	/**
	 * In service mode returns a MainPhotoCaptureMode, the highest-index one because the backward
	 * loop returns on its first hit. Otherwise scans forward for the first photo-capable mode on
	 * the default mode's camera (Main when the default is a main-camera or main-photo mode, else
	 * Front), keeping the first photo-capable mode on any camera as a fallback. Returns null when
	 * nothing fits.
	 */
	private CaptureMode selectPhotoCaptureMode(boolean isServiceMode)
	{
		List<CaptureMode> captureModeList = this.captureModeList.getValue();
		if (captureModeList != null)
		{
			if (isServiceMode)
			{
				// return MainPhotoCaptureMode if under special start mode
				for (int i = captureModeList.size() - 1; i >= 0; --i)
				{
					CaptureMode captureMode = captureModeList.get(i);
					if (captureMode instanceof MainPhotoCaptureMode)
						return captureMode;
				}
			}
			else
			{
				LOG.W(TAG, "selectPhotoCaptureMode() - not Service mode, select first captufre mode which supports photo mode");
				CameraType targetType = CameraType.Front;
				if(Util.isMainCameraMode(this.m_DefaultCaptureMode) || this.m_DefaultCaptureMode instanceof MainPhotoCaptureMode)
					targetType = CameraType.Main;
				
				CaptureMode backCandCaptureMode = null;
				for (int i = 0; i <= captureModeList.size() - 1; ++i)
				{
					CaptureMode candCaptureMode = captureModeList.get(i);
					LOG.V(TAG, "candCaptureMode:"+candCaptureMode+"-"+i);
					if(candCaptureMode.isPhotoModeSupported.getValue())
					{
						if(null != candCaptureMode.cameraType.getValue() && candCaptureMode.cameraType.getValue().equals(targetType))
						{
							return candCaptureMode;
						}
						
						if(null == backCandCaptureMode && candCaptureMode.isPhotoModeSupported.getValue())
						{
							backCandCaptureMode = candCaptureMode;
						}
					}
				}
				
				if(null != backCandCaptureMode)
				{
					return backCandCaptureMode;
				}				
			}
		}
		
		LOG.E(TAG, "selectPhotoCaptureMode() - Cannot find capture mode which supports photo mode");
		return null;
	}
	
	/**
	 * In service mode returns the highest-index MainVideoCaptureMode, and otherwise the
	 * highest-index video-capable mode, since both loops run backwards and return on their first
	 * hit; returns null when none is found.
	 */
	private CaptureMode selectVideoCaptureMode(boolean isServiceMode)
	{
		List<CaptureMode> captureModeList = this.captureModeList.getValue();
		if (captureModeList != null)
		{
			if (isServiceMode)
			{
				// return MainVideoCaptureMode if under special start mode
				for (int i = captureModeList.size() - 1; i >= 0; --i)
				{
					CaptureMode captureMode = captureModeList.get(i);
					if (captureMode instanceof MainVideoCaptureMode)
						return captureMode;
				}
			}
			else
			{
				LOG.W(TAG, "selectVideoCaptureMode() - not Service video capture mode, select first capture mode which supports video mode");
				for (int i = captureModeList.size() - 1; i >= 0; --i)
				{
					CaptureMode captureMode = captureModeList.get(i);
					if (captureMode.isVideoModeSupported.getValue())
						return captureMode;
				}
			}
		}
		LOG.E(TAG, "selectVideoCaptureMode() - Cannot find capture mode which supports video mode");
		return null;
	}
	
	@Override
	public boolean setCaptureMode(CaptureMode captureMode)
	{
		if (captureMode == null)
		{
			Debugger.printArgumentNullLog("captureMode");
			return false;
		}
		
		this.threadAccessCheck();		
		
		// Initializing also counts, because initializeOverride switches to the first mode through
		// this method.
		if (!this.isRunningOrInitializing())
		{
			LOG.E(TAG, "setCaptureMode() - Component is not running");
			return false;
		}
		
		HTCCamera cameraActivity = this.getCameraActivity();
		// Both the taking-picture state and the recording state must be Preparing or Ready; any
		// other state refuses the switch and returns false.
		switch (cameraActivity.takingPictureState.getValue())
		{
			case Preparing:
			case Ready:
			{
				switch (cameraActivity.recordingState.getValue())
				{
					case Preparing:
					case Ready:
					{
						LOG.W(TAG, "setCaptureMode('" + captureMode + "')");
						
						// check state
						if (this.captureMode.equals(captureMode))
							return true;
						
						// check capture mode
						List<CaptureMode> captureModeList = this.captureModeList.getValue();
						if (captureModeList == null)
						{
							LOG.E(TAG, "setCaptureMode() - No capture mode list");
							return false;
						}

						// Simple-camera builds also accept a mode that is only in the hidden list;
						// otherwise the mode must be in the visible list.
						if(m_SimpleCameraFlag)
						{
							boolean skipChecking = false;
							List<CaptureMode> hiddenModes = this.hiddenCaptureModeList.getValue();
							if (!captureModeList.contains(captureMode))
								if (!hiddenModes.contains(captureMode))
									if (!skipChecking)
									{
										LOG.E(TAG, "setCaptureMode() - Unavailable capture mode " + captureMode.getName());
										return false;
									}
						}
						else if (!captureModeList.contains(captureMode))
						{
							LOG.E(TAG, "setCaptureMode() - Unavailable capture mode " + captureMode.getName());
							return false;
						}

						if (!captureMode.isSupported.getValue())
						{
							LOG.E(TAG, "setCaptureMode() - Capture mode is not supported");
							return false;
						}

						// show intro ui
						if (!captureMode.isIntroductionEverShown())
						{
							// The switch is deferred: the mode is kept in mBackupCaptureMode and
							// dismissIntroduction retries setCaptureMode with it once the intro
							// closes, so this call returns false without changing mode.
							mBackupCaptureMode = captureMode;
							captureMode.showIntroUI(true);
							return false;
						}
						
						// get preview state
						boolean isPreviewStarted = false, needRestartPreview = true;
						// Preview counts as running when it is starting or started; only then is
						// it stopped here and restarted after the switch.
						if (cameraActivity.isPreviewStarting.getValue() || cameraActivity.isPreviewStarted.getValue())
							isPreviewStarted = true;
						// stop preview
						if(isPreviewStarted)    
							cameraActivity.stopPreview();
						
						// notify capture mode changing
						final CaptureMode currentCaptureMode = this.captureMode.getValue();
						boolean isDefaultTransparentPreviewCoverExcepted = false;
						// The changing event tells listeners whether the default transparent
						// preview cover is excepted. That is the case when the preview aspect
						// ratio differs, the camera API differs, either mode uses CameraAPI.V2, or
						// video mode swaps between main and front camera.
						if (this.isPreviewAspectRatioChanged(currentCaptureMode, captureMode)
								|| this.isCameraAPISwitched(currentCaptureMode, captureMode)
								|| this.isCameraAPI2Changed(currentCaptureMode, captureMode)
								|| this.isCameraTypeSwitchedInVideoMode(currentCaptureMode, captureMode))
						{
							isDefaultTransparentPreviewCoverExcepted = true;
						}
						this.raiseEvent(EVENT_CAPTURE_MODE_CHANGING, new CaptureModeChangeEventArgs(currentCaptureMode, captureMode, needRestartPreview, isDefaultTransparentPreviewCoverExcepted));
						
						// get custom settings of new mode
						CameraSettings newSettings = captureMode.getCustomSettings();
						
						// exit mode
						int flags = 1;
						// Exit flags start at 1 and add 2 when the incoming mode uses 3D preview
						// rendering, giving 1 | 2 = 3.
						if (captureMode.use3DPreviewRendering.getValue())
							flags |= 2;
						if (currentCaptureMode != null)
						{
							LOG.W(TAG, "setCaptureMode() - Exit capture mode '" + currentCaptureMode + "' with flags " + flags);
							currentCaptureMode.exit(captureMode, flags);
						}	
						
						// if ZOE
						IEffectManager effectM = this.getCameraActivity().getComponentManager().getComponent(IEffectManager.class);
						if (effectM != null)
						{
							// A ZOE scene is replaced by AutoScene before the new mode enters, and
							// so is any scene when the ZOE preference is on and the target is not
							// a main-camera mode.
							if (effectM.currentScene.getValue() instanceof ZoeScene || (isZoeSceneEnabled() && !Util.isMainCameraMode(captureMode)))
							{
								effectM.setCurrentScene(AutoScene.class);
							}
						}
						
						// set settings
						if (m_SettingsManager != null)
						{
							flags = 1;
							if (newSettings != null)
							{
								// The new handle is obtained before the old one is closed, so the
								// previous mode's settings are released only after the new ones
								// are applied; a mode without custom settings just closes the old
								// handle.
								CloseableHandle prefHandle = m_SettingsHandle;
								m_SettingsHandle = m_SettingsManager.setSettings(newSettings, flags);
								CloseableHandle.close(prefHandle);
							}
							else
								m_SettingsHandle = CloseableHandle.close(m_SettingsHandle, flags);
						}
						
						// enter mode
						LOG.W(TAG, "setCaptureMode() - Enter capture mode '" + captureMode + "'");
						// The new mode enters with the old mode and flag 1. On failure the old
						// mode is re-entered with flag 0 and the settings handle closed; if there
						// is no old mode, or it cannot re-enter, a RuntimeException is thrown
						// because no mode would be active.
						if (!captureMode.enter(currentCaptureMode, 1))
						{
							// if can't enter mode, re-enter previous mode
							LOG.E(TAG, "setCaptureMode() - Fail to enter capture mode, re-enter previous capture mode");
							if (currentCaptureMode == null)
							{
								LOG.E(TAG, "setCaptureMode() - No previous capture mode");
								throw new RuntimeException("No previous capture mode");
							}
							if (!currentCaptureMode.enter(null, 0))
							{
								LOG.E(TAG, "setCaptureMode() - Fail to re-enter previous capture mode");
								throw new RuntimeException("Fail to re-enter previous capture mode");
							}
							
							// restore settings
							m_SettingsHandle = CloseableHandle.close(m_SettingsHandle, flags);
							
							// start preview
							if(isPreviewStarted)
								cameraActivity.startPreview(null);
							
							// notify capture mode changed
							this.raiseEvent(EVENT_CAPTURE_MODE_CHANGED, new CaptureModeChangeEventArgs(currentCaptureMode, captureMode, true, false));
							// The changed event is raised even on failure, pairing with the
							// changing event above, but captureMode keeps its old value and the
							// call returns false.
							return false;
						}
						
						// re-start preview
						if(isPreviewStarted)
						{
							LOG.W(TAG, "setCaptureMode() - Restart preview");
							cameraActivity.startPreview(null);
						}
						
						// update capture mode
						if (!cameraActivity.isServiceMode())
							this.getSettings().set("capture_mode", captureMode.getName());
						// The name is kept in settings only outside service mode, so a service
						// launch does not change what the next normal launch restores; the
						// previous mode is recorded before captureMode is updated and the changed
						// event raised.
						this.m_PreviousCaptureMode = currentCaptureMode;
						this.captureMode.setValue(this.propertyOwnerKey, captureMode);
						this.raiseEvent(EVENT_CAPTURE_MODE_CHANGED, new CaptureModeChangeEventArgs(currentCaptureMode, captureMode, true));
						return true;
					}

					default:
						LOG.E(TAG, "setCaptureMode() - Recording state is " + cameraActivity.recordingState);
						return false;
				}
			}

			default:
				LOG.E(TAG, "setCaptureMode() - Taking picture state is " + cameraActivity.takingPictureState);
				return false;
		}
	}
	
	/**
	 * Chooses the default mode from the start mode and the available cameras, builds and sorts the
	 * visible list, appends saved user modes, attaches the state handler to each mode, publishes
	 * the list and then splits off the hidden modes. Example: a start mode supporting photo and
	 * video on a device with a main camera gets MainCameraCaptureMode as default; photo only gives
	 * MainPhotoCaptureMode and video only gives MainVideoCaptureMode.
	 */
	private void setupCaptureModeList()
	{
		HTCCamera cameraActivity = this.getCameraActivity();
		CameraStartMode startMode = cameraActivity.getStartMode();		
		
		// find default capture mode
		if (startMode.supportsPhotoMode)
		{
			if (CameraType.Main.isSupported)
			{
				if (startMode.supportsVideoMode)
					this.m_DefaultCaptureMode = new MainCameraCaptureMode(cameraActivity);
				else
					this.m_DefaultCaptureMode = new MainPhotoCaptureMode(cameraActivity);	
			}
			else if (CameraType.Front.isSupported)
				this.m_DefaultCaptureMode = new FrontCameraCaptureMode(cameraActivity);
			else
				LOG.E(TAG, "setupCaptureModeList() - No camera in this device");
		}
		else if (startMode.supportsVideoMode)
		{
			if (CameraType.Main.isSupported)
				this.m_DefaultCaptureMode = new MainVideoCaptureMode(cameraActivity);
			else if (CameraType.Front.isSupported)
				this.m_DefaultCaptureMode = new FrontCameraCaptureMode(cameraActivity);
			else
				LOG.E(TAG, "setupCaptureModeList() - No camera in this device");
		}
		else
			throw new RuntimeException("Neither photo nor video modes are supported");
		
		// With no usable camera the activity is finished and no list is built, which leaves
		// captureModeList unset.
		if (this.m_DefaultCaptureMode == null)
		{
			LOG.E(TAG, "setupCaptureModeList() - No camera in this device self-finish");
			cameraActivity.finish();
		}
		else
		{
			// Stored as current before any mode has entered; initializeOverride relies on this
			// when it enters the default directly.
			this.captureMode.setValue(this.propertyOwnerKey, this.m_DefaultCaptureMode);
			
			// create capture mode list
			ArrayList<CaptureMode> captureModeList = new ArrayList<CaptureMode>();
			captureModeList.add(this.m_DefaultCaptureMode);
			
			// add main camera mode	
			if (CameraType.Main.isSupported)
			{
				// Adds the main photo mode that matches the start mode, unless the default already
				// is one.
				if(startMode.supportsPhotoMode && !(this.m_DefaultCaptureMode instanceof MainCameraCaptureMode) 
						&& !(this.m_DefaultCaptureMode instanceof MainPhotoCaptureMode))
				{
					if (startMode.supportsVideoMode)
						captureModeList.add(new MainCameraCaptureMode(cameraActivity));
					else
						captureModeList.add(new MainPhotoCaptureMode(cameraActivity));					
				}
				
				
				// A separate main video mode is added only when the start mode supports both photo
				// and video.
				if(startMode.supportsPhotoMode && !(this.m_DefaultCaptureMode instanceof MainCameraVideoCaptureMode) )
				{
					if(startMode.supportsVideoMode)
						captureModeList.add(new MainCameraVideoCaptureMode(cameraActivity));
				}
				
				// Video-only start modes get MainVideoCaptureMode, unless it is already the
				// default.
				if(startMode.supportsVideoMode && !startMode.supportsPhotoMode && !(this.m_DefaultCaptureMode instanceof MainVideoCaptureMode))
					captureModeList.add(new MainVideoCaptureMode(cameraActivity));			
					
				// add ZOE capture mode
				if(!FeatureConfig.isPreferZoeScene() && !cameraActivity.isServiceMode() && FeatureConfig.canEnableZoe()
						&& !FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main))
					captureModeList.add(new ZoeCaptureMode(cameraActivity));
			}
			// front camera	
			if (CameraType.Front.isSupported)
			{
				// Front-camera modes: video when the start mode records, selfie panorama outside
				// service mode when supported, and the front photo mode unless it is the default.
				if(startMode.supportsVideoMode && !(this.m_DefaultCaptureMode instanceof FrontCameraVideoCaptureMode))
				   captureModeList.add(new FrontCameraVideoCaptureMode(cameraActivity));
				if(!cameraActivity.isServiceMode() && FeatureConfig.isSelfiePanoramaSupported())
				   captureModeList.add(new SelfiePanoramaCaptureMode(cameraActivity));   
				if(startMode.supportsPhotoMode && !(this.m_DefaultCaptureMode instanceof FrontCameraCaptureMode))
					captureModeList.add(new FrontCameraCaptureMode(cameraActivity));					
			}
			// The full build adds split, human-joint, photo-booth, panorama, selfie-panorama and
			// uFocus modes where each is supported; simple-camera builds add only panorama from
			// this group.
			if(!m_SimpleCameraFlag)
			{
				// split capture mode
				if(!cameraActivity.isServiceMode() && !startMode.equals(CameraStartMode.MmsVideo))
				{
					boolean bDualCameraSupport = CameraType.Main.isSupported && CameraType.Front.isSupported;
					if (FeatureConfig.isSplitCaptureModeSupported())
						captureModeList.add(new SplitCaptureMode(cameraActivity));

					// human Joint shot capture mode
					if(bDualCameraSupport && FeatureConfig.canEnableHumanJoint())
					{
						captureModeList.add(new HumanJointCaptureMode(cameraActivity));
					}
				}

				if(!cameraActivity.isServiceMode() && FeatureConfig.isPhotoBoothSupported())
					captureModeList.add(new PhotoBoothCaptureMode(cameraActivity));

				// panorama capture mode
				if(!cameraActivity.isServiceMode() && (FeatureConfig.supportPanoramaPlus() || FeatureConfig.isPanoramaSupported()))
					captureModeList.add(new PanoramaCaptureMode(cameraActivity));
				// selfie panorama capture mode
				if(!CameraType.Front.isSupported && !cameraActivity.isServiceMode() && FeatureConfig.isSelfiePanoramaSupported())
					captureModeList.add(new SelfiePanoramaCaptureMode(cameraActivity));
				// uFocus capture mode
				if(!cameraActivity.isServiceMode() && FeatureConfig.isUFocusCaptureModeSupported())
					captureModeList.add(new UFocusCaptureMode(cameraActivity));
			}
			else
			{
				// panorama capture mode
				if(!cameraActivity.isServiceMode() && FeatureConfig.isPanoramaSupported())
					captureModeList.add(new PanoramaCaptureMode(cameraActivity));
			}

			// raw capture mode
			if(!cameraActivity.isServiceMode() && FeatureConfig.isRawPhotoSupported())
					captureModeList.add(new RawPhotoCaptureMode(cameraActivity));

			// Shopping capture mode
			if(!cameraActivity.isServiceMode() && FeatureConfig.isSupportChinaSenseFeature() && FeatureConfig.isSupportChinaSenseFeatureTypeB() && FeatureConfig.cansupportShoppingCamera())
				captureModeList.add(new ShoppingCaptureMode(cameraActivity));	

			if(!cameraActivity.isServiceMode() && FeatureConfig.isHyperlapseVideoSupported())
				captureModeList.add(new HyperlapseVideoCaptureMode(cameraActivity)); 
			if(!cameraActivity.isServiceMode() && FeatureConfig.isSlowmotionVideoSupported())
				captureModeList.add(new SlowmotionVideoCaptureMode(cameraActivity)); 

			// sort CaptureModeList
			this.sortCaptureModeList(captureModeList);
			
			// find binding capture mode id
			String usercaptureModeListString = getSettings().getString("user_capture_mode_list", null);
			// User modes are appended after sorting, so they keep their saved order at the end of
			// the list.
			if (usercaptureModeListString != null)
			{
				String[] captureModeIdList = usercaptureModeListString.split(";");
				for (int i = 0; i < captureModeIdList.length; ++i)
				{
					String id = captureModeIdList[i];
					// Empty ids and ids already loaded are skipped, so a repeated id is loaded
					// only once.
					if (id == null || id.length() <= 0 || m_UserCaptureModes.containsKey(id))
						continue;
					
					// load user capture mode
					UserCaptureMode captureMode = new UserCaptureMode(cameraActivity, id, null);
					LOG.V(TAG, "setupCaptureModeList() - Load user capture mode '",
						captureMode.getDisplayName(), "' with ID '", id, "'");
					// A saved mode is kept when its photo support or its video support equals that
					// of the start mode; otherwise it is left out of this launch.
					if(captureMode.isPhotoModeSupported.equals(Boolean.valueOf(startMode.supportsPhotoMode))
						|| captureMode.isVideoModeSupported.equals(Boolean.valueOf(startMode.supportsVideoMode))){
						
						// add capture mode
						m_UserCaptureModes.put(id, captureMode);
						captureModeList.add(captureMode);
					}else{
						LOG.W(TAG, "setupCaptureModeList() - Photo/video mode supports are different, ignore this user capture mode");
					}
				}
			}
			
			// attach event handler to capture modes
			for (int i = captureModeList.size() - 1; i >= 0; --i)
				captureModeList.get(i).addEventHandler(CaptureMode.EVENT_STATE_CHANGED, m_CaptureModeStateChangedHandler);
			
			// update capture mode list
			this.captureModeList.setValue(this.propertyOwnerKey, captureModeList);
			
			// prepare hidden capture mode
			this.setupHiddenCaptureModeList();
		}
	}
	
	/**
	 * Splits built-in modes out of the visible list into the hidden list. On the first call the
	 * hidden property is created; on later calls its modes are first merged back and the visible
	 * list re-sorted, so the split is recomputed from scratch.
	 */
	private void setupHiddenCaptureModeList()
	{
		final List<CaptureMode> captureModeList = this.captureModeList.getValue();
		
		// setup hidden capture mode list
		List<CaptureMode> hiddenCaptureModeList = this.<List<CaptureMode>>getProperty(PROPERTY_HIDDEN_CAPTUREMODE_LIST);
		if (hiddenCaptureModeList == null)
		{
			hiddenCaptureModeList = new ArrayList<CaptureMode>();
			this.setReadOnlyProperty(PROPERTY_HIDDEN_CAPTUREMODE_LIST, hiddenCaptureModeList);
		} else {
            captureModeList.addAll(hiddenCaptureModeList);
            hiddenCaptureModeList.clear();
            sortCaptureModeList(captureModeList);
        }
		
		// A stored preference names hidden modes by internal or display name, separated by ';'.
		// The value written for an emptied hidden list still takes this branch, so the built-in
		// default hiding below is skipped.
		String hiddenCaptureModeListString = getSettings().getString("pref_camera_capturemodelist_hide", null);
		if(null != hiddenCaptureModeListString && !hiddenCaptureModeListString.isEmpty())
		{
			String[] hiddenModeLists = hiddenCaptureModeListString.split(";");
			for(int i = 0 ;i < hiddenModeLists.length ;i++)
			{
				String captureModeId = hiddenModeLists[i];
				for(int j = captureModeList.size()-1 ; j >= 0 ;j--)
				{
					CaptureMode captureMode = captureModeList.get(j);
					// User-defined modes are never hidden, and for each token only the first match
					// found from the end of the list is moved.
					if((captureMode.getDisplayName().equals(captureModeId) 
							|| captureMode.getName().equals(captureModeId)) && !captureMode.isUserDefined())
					{
						hiddenCaptureModeList.add(captureMode);
						captureModeList.remove(j);
						LOG.V(TAG, "setupHiddenCaptureModeList - parse hidden mode:"+captureMode.getDisplayName()+","+captureMode.getName());
						break;
					}
				}
			}
		}
		else
		{
			// Without a stored preference, split, dual, uFocus, photo-booth and human-joint modes
			// start hidden, and ZOE as well unless simple ZOE is enabled; walking backwards keeps
			// the indices valid while removing.
			int size = captureModeList.size();
			for(int i = size-1;i >= 0;i--)
			{
				CaptureMode mMode = captureModeList.get(i);
				if((!FeatureConfig.IsSimpleZoe() && mMode instanceof ZoeCaptureMode)
						|| mMode instanceof SplitCaptureMode
						|| mMode instanceof DualCaptureMode
                        || mMode instanceof UFocusCaptureMode
						|| mMode instanceof PhotoBoothCaptureMode
						|| mMode instanceof HumanJointCaptureMode)
				{
					hiddenCaptureModeList.add(mMode);
					captureModeList.remove(i);
					LOG.V(TAG, "setupHiddenCaptureModeList - all mode:"+mMode.getName());
				}
			}
		}
		
		this.hiddenCaptureModeList.setValue(this.propertyOwnerKey, hiddenCaptureModeList);
	}

    /**
     * Joins the mode names with the given separator and writes them under preferenceName. An empty
     * list is written as 'empty', so it stays distinct from a cleared preference, and a null list
     * writes an empty string.
     */
    private void saveCaptureModeListToPreference(String preferenceName, List<CaptureMode> capturemodelist, char regularExpression)
	{
		StringBuilder captureModeListBuffer = new StringBuilder();
		if(null != capturemodelist)
		{
			int count = capturemodelist.size();
			for (int i = 0; i < count; ++i)
			{
				CaptureMode captureMode = capturemodelist.get(i);
				if (captureModeListBuffer.length() > 0)
					captureModeListBuffer.append(regularExpression);
				captureModeListBuffer.append(captureMode.getName());
			}
			if(capturemodelist.size() == 0)
				captureModeListBuffer.append("empty");
		}
		else
			LOG.E(TAG, "saveCaptureModes() - No capture mode list");
		
		LOG.V(TAG, "saveCaptureModeListToPreference - "+preferenceName+" to "+captureModeListBuffer.toString());
		
		this.getSettings().set(preferenceName, captureModeListBuffer.toString());
	}

	/**
	 * Relies on createUserCaptureModeInternal(String) having just appended the new mode to the end
	 * of the visible list.
	 */
	private CaptureMode getNewCaptureMode() {
		List<CaptureMode> captureModeList = this.captureModeList.getValue();
		return captureModeList.get(captureModeList.size() - 1);
	}

	/**
	 * Looks up the toast manager on first use and caches it; without one the toast is skipped.
	 */
	private void showCustomCameraSavedToast() {
		if (m_ToastManager == null) {
			m_ToastManager = getUIComponent(IToastManager.class);
			if (m_ToastManager == null) {
				LOG.W(TAG, "createUserCaptureModeInternal() - No IToastManager component");
				return;
			}
		}
		m_ToastManager.showToast(R.string.custom_camera_saved);
	}

	/**
	 * Orders built-in modes by their position in DEFAULT_CAPTURE_MODE_ORDER and places every
	 * user-defined mode after them. Collections.sort is stable, so user modes, which compare
	 * equal, keep their relative order. A built-in class missing from the order array gets index
	 * 11, the array length, and sorts after the listed ones but before user modes. Example:
	 * MainCameraCaptureMode at 2 against PanoramaCaptureMode at 8 gives 2 - 8 = -6, so the main
	 * mode comes first.
	 */
	private void sortCaptureModeList(List<CaptureMode> captureModeList) {
		Collections.sort(captureModeList, new Comparator<CaptureMode>() {
			public int compare(CaptureMode l, CaptureMode r) {
				int i;
				if (!l.isUserDefined()) {
					if (!r.isUserDefined()) {
						int lIndex = DEFAULT_CAPTURE_MODE_ORDER.length;
						int rIndex = DEFAULT_CAPTURE_MODE_ORDER.length;
						// Classes are compared exactly, so a subclass of a listed mode is treated
						// as unlisted.
						for (int index = DEFAULT_CAPTURE_MODE_ORDER.length - 1; index >= 0; index--) {
							if (l.getClass() == DEFAULT_CAPTURE_MODE_ORDER[index]) {
								lIndex = index;
							}
							if (r.getClass() == DEFAULT_CAPTURE_MODE_ORDER[index]) {
								rIndex = index;
							}
						}
						i = lIndex - rIndex;
					} else {
						i = -1;
					}
				} else {
					i = (r.isUserDefined()) ? 0 : 1;
				}
				return i;
			}
		});
	}

    /**
     * Makes a hidden mode visible through updateHiddenCaptureList, matching it by internal name;
     * returns false and logs when the hidden list is empty or does not contain the mode.
     */
    @Override
	public boolean showHiddenCaptureMode(
			CaptureMode captureMode, int flags)
	{
		List<CaptureMode> hiddenModeList = this.<List<CaptureMode>>getProperty(ICaptureModeManager.PROPERTY_HIDDEN_CAPTUREMODE_LIST);
		if(null != hiddenModeList && hiddenModeList.size() > 0)
		{
			if (hiddenModeList.contains(captureMode))
			{
				updateHiddenCaptureList(captureMode.getName());
				
				return true;
			} else {
			    LOG.W(TAG, "showHiddenCaptureMode() - no such mode:"+captureMode.getName());
			}
		} else {
		    LOG.W(TAG, "showHiddenCaptureMode() - empty hiddenModeList to find:"+captureMode.getName());
		}
		return false;
	}

	private boolean isZoeSceneEnabled()
	{
		// Any stored value other than the exact string 'false' counts as enabled, and an absent
		// preference counts as disabled.
		String preferenceValue = getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS).getString("pref_zoe_enable", null);		
		return (preferenceValue != null && !preferenceValue.equals("false")) ? true : false;
	}
    
    @Override
	public void dismissIntroduction(CaptureMode mode) {
        // Raises the intro-dismissed event, then completes a switch that setCaptureMode deferred
        // for the intro, hiding the intro UI first; when nothing was deferred, only the event is
        // raised.
        raiseEvent(CaptureModeManager.EVENT_CAPTURE_MODE_INTRO_DISMISSED, new CaptureModeEventArgs(mode));
        
		if (mBackupCaptureMode != null) {
			mBackupCaptureMode.showIntroUI(false);
			setCaptureMode(mBackupCaptureMode);
			mBackupCaptureMode = null;
			mBackupUserFlag = 0;
		}
	}
	
	private boolean isCameraTypeSwitchedInVideoMode(CaptureMode currentCaptureMode, CaptureMode targetCaptureMode)
	{
		// True only in video camera mode, when the switch goes from a main-camera mode to a
		// front-camera mode or the other way round.
		return this.getCameraActivity().cameraMode.isValueEquals(CameraMode.Video)
			&& (Util.isMainCameraMode(currentCaptureMode) && Util.isFrontCameraMode(targetCaptureMode)
				|| Util.isFrontCameraMode(currentCaptureMode) && Util.isMainCameraMode(targetCaptureMode));
	}
	
	private boolean isPreviewAspectRatioChanged(CaptureMode currentCaptureMode, CaptureMode targetCaptureMode)
	{
		// Compares the aspect ratios of the two preview sizes by identity. A mode without a known
		// preview size has a null ratio, so two unknown sizes count as unchanged and one unknown
		// size counts as changed.
		final Size currentPreviewSize = this.getCaptureModePreviewSize(currentCaptureMode);
		final Size targetPreviewSize = this.getCaptureModePreviewSize(targetCaptureMode);
		AspectRatio currentPreviewAspectRatio = null;
		AspectRatio targetPreviewAspectRatio = null;
		
		if (currentPreviewSize != null)
			currentPreviewAspectRatio = AspectRatio.getAspectRatio(currentPreviewSize.width, currentPreviewSize.height);
		
		if (targetPreviewSize != null)
			targetPreviewAspectRatio = AspectRatio.getAspectRatio(targetPreviewSize.width, targetPreviewSize.height);
		
		return (currentPreviewAspectRatio != targetPreviewAspectRatio);
	}
	
	private boolean isCameraAPISwitched(CaptureMode currentCaptureMode, CaptureMode targetCaptureMode)
	{		
		// A missing mode on either side counts as a switch.
		return (currentCaptureMode == null || targetCaptureMode == null 
				|| currentCaptureMode.cameraAPI.getValue() != targetCaptureMode.cameraAPI.getValue());		
	}
	
	private boolean isCameraAPI2Changed(CaptureMode currentCaptureMode, CaptureMode targetCaptureMode)
	{
		// True when both modes exist and at least one uses CameraAPI.V2, even if both do; unlike
		// isCameraAPISwitched, it is false when either mode is null.
		return (currentCaptureMode != null && targetCaptureMode != null
				&& (currentCaptureMode.cameraAPI.getValue() == CameraAPI.V2 ||
						targetCaptureMode.cameraAPI.getValue() == CameraAPI.V2));
	}
	
	private Size getCaptureModePreviewSize(CaptureMode captureMode)
	{		
		// Asks the resolution manager for the preview size that fits the mode. Combined main or
		// front modes use the current camera mode to choose photo or video, dedicated video modes
		// and ZOE use video, and photo-only modes use photo. An unlisted mode type, or no
		// resolution manager, gives null.
		Size size = null;

		ICaptureResolutionManager resolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
		if (resolutionManager != null)
		{
			if (Util.isMainCameraMode(captureMode))
			{
				//-- MAIN CAMERA--
				if (captureMode instanceof MainCameraVideoCaptureMode)
					size = resolutionManager.getVideoPreviewSize(captureMode);
				else if (captureMode instanceof MainCameraCaptureMode)
					size = resolutionManager.getPhotoPreviewSize(captureMode);
				else
					size = ((this.getCameraMode() == CameraMode.Photo) ? 
							resolutionManager.getPhotoPreviewSize(captureMode):
								resolutionManager.getVideoPreviewSize(captureMode));
			}
			else if (Util.isFrontCameraMode(captureMode))
			{
				//-- FRONT CAMERA--
				if (captureMode instanceof FrontCameraVideoCaptureMode)
					size = resolutionManager.getVideoPreviewSize(captureMode);
				else if (captureMode instanceof FrontCameraCaptureMode)
					size = resolutionManager.getPhotoPreviewSize(captureMode);
				else
					size = ((this.getCameraMode() == CameraMode.Photo) ? 
							resolutionManager.getPhotoPreviewSize(captureMode):
								resolutionManager.getVideoPreviewSize(captureMode));
			}
			else if (captureMode instanceof PanoramaCaptureMode 
						|| captureMode instanceof ShoppingCaptureMode
						|| captureMode instanceof RawPhotoCaptureMode
						|| captureMode instanceof SelfiePanoramaCaptureMode) // Photo only
			{
				size = resolutionManager.getPhotoPreviewSize(captureMode);
			}
			else if (captureMode instanceof SlowmotionVideoCaptureMode
						|| captureMode instanceof HyperlapseVideoCaptureMode)
			{
				size = resolutionManager.getVideoPreviewSize(captureMode);
			}
			else if (captureMode instanceof ZoeCaptureMode)
			{
				size = resolutionManager.getVideoPreviewSize(captureMode);
			}
		}
		return size;
	}
	
	@Override
	public int getMaxCaptureModeNameTextHeight()
	{
		// Measures every name the mode menu can show in the fixed_camera_21 text style and caches
		// the tallest height. Main and front camera modes contribute both their photo and video
		// labels, and each name is laid out within a width of 1000 pixels. A null list returns 0
		// without caching, and a measured height of 0 is not cached either, since zero marks a
		// value not yet measured.
		if(mCaptureNameTextHeight != 0){
			return mCaptureNameTextHeight;
		}

		int max_height = 0;

		// Paint for text view
		TextPaint paint = new TextPaint();
		Rect bounds = new Rect();

		// Set paint color and size
		TextView textView = new TextView(this.getCameraActivity());
		textView.setTextAppearance(this.getCameraActivity(), R.style.fixed_camera_21);
		paint.setColor(textView.getCurrentTextColor());
		paint.setTextSize(textView.getTextSize());
		paint.setTypeface(textView.getTypeface());

		// Setup capMode list general
		List<String> captureModeNameList = new ArrayList<String>();
		List<CaptureMode> captureModeList = this.captureModeList.getValue();
		if (captureModeList == null)
			return 0;

		for(CaptureMode captureMode : captureModeList) {
			if(Util.isMainCameraMode(captureMode)){
				// Add main camera capture mode
				captureModeNameList.add(this.getCameraActivity().getString(R.string.default_capture_mode_main_camera_photo_capital));
				captureModeNameList.add(this.getCameraActivity().getString(R.string.default_capture_mode_main_camera_video_capital));
			} else if (Util.isFrontCameraMode(captureMode)){
				// Add front camera capture mode
				captureModeNameList.add(this.getCameraActivity().getString(R.string.default_capture_mode_front_camera_photo_capital));
				captureModeNameList.add(this.getCameraActivity().getString(R.string.default_capture_mode_front_camera_video_capital));
			} else
				captureModeNameList.add(captureMode.getDisplayName());
		}

		// Get string height
		int boundedWidth = 1000;
		for(String captureName : captureModeNameList) {
			StaticLayout mTextLayout = new StaticLayout(captureName, paint, boundedWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			// Check height
			int height = mTextLayout.getHeight();
			if (height > max_height) {
				max_height = height;
			}
		}

		mCaptureNameTextHeight = max_height;
		return max_height;
	}
}
