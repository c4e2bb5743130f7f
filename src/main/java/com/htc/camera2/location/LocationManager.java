/*
 * Keeps the location property filled with a current fix while the camera is in Photo mode and
 * geo-tagging is on. It registers one listener per provider, GPS first and then network, with the
 * system location service. Each published fix is also posted as message 10001 to the camera-thread
 * proxy. Updates are started and stopped by camera mode changes, the paused and preview-started
 * triggers, and geo-tagging setting changes, and m_SysLocationManager serves as the "updates
 * running" flag. If geo-tagging is on while no provider is enabled, the setting is forced off and
 * "geotag_check_dialog" is raised, so a later enable can offer a dialog leading to system location
 * settings.
 */
package com.htc.camera2.location;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Trace;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.IToastManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Reference;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;
import com.htc.camera2.permission.PermissionUtil;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;
import com.htc.lib1.cc.widget.HtcAlertDialog;

/**
 * Component to provide location information.
 */
final class LocationManager extends ILocationManager
{
	// Private Classes
	private class LocationListener implements android.location.LocationListener
	{
		// Private Fields
		private boolean m_IsValid;
		/**
		 * Last fix received from this provider, reported only while m_IsValid is true.
		 */
		private Location m_LatestLocation;
		private final String m_ProviderName;
		
		
		// Constructor
		public LocationListener(String providerName)
		{
			this.m_ProviderName = providerName;
		}
		
		
		// Get latest location
		public final Location getLatestLocation()
		{
			// A disabled or out-of-service provider yields null even though its old fix is kept;
			// re-enabling it without a reset brings that old fix back.
			return (this.m_IsValid ? this.m_LatestLocation : null);
		}
		
		
		// Called when location changed
		@Override
		public void onLocationChanged(Location location)
		{
			// Check location
			if (location != null
				&& location.getLatitude() == 0 
				&& location.getLongitude() == 0)
			{
				// Fixes at exactly latitude 0 and longitude 0 are dropped, so they neither replace
				// the stored fix nor trigger an update.
				return;
			}
			
			// Save and update location
			this.m_LatestLocation = location;
			this.m_IsValid = true;
			// updateLocation rescans every listener, so a network fix does not replace the
			// published value while the GPS listener, which comes first, still holds a valid fix.
			updateLocation();
		}
		
		
		// Get name of provider attached with listener
		public final String getProviderName()
		{
			return this.m_ProviderName;
		}
		
		
		// Called when provider is disabled
		@Override
		public void onProviderDisabled(String provider)
		{
			LOG.V(TAG, "onProviderDisabled() - Provider '", this.m_ProviderName, "' is disabled");
			// Only the validity flag changes here; the stored fix is cleared by reset().
			this.m_IsValid = false;
		}


		// Called when provider is enabled
		@Override
		public void onProviderEnabled(String provider)
		{
			LOG.V(TAG, "onProviderEnabled() - Provider '", this.m_ProviderName, "' is enabled");
			this.m_IsValid = true;
		}


		// Called when provider state is changed
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			// Statuses other than AVAILABLE and OUT_OF_SERVICE, such as TEMPORARILY_UNAVAILABLE,
			// leave the validity flag unchanged.
			switch(status)
			{
			case LocationProvider.AVAILABLE:
				LOG.V(TAG, "onStatusChanged() - Provider '", this.m_ProviderName, "' is available");
				this.m_IsValid = true;
				break;
				
			case LocationProvider.OUT_OF_SERVICE:
				LOG.V(TAG, "onStatusChanged() - Provider '", this.m_ProviderName, "' is out of service");
				this.m_IsValid = false;
				break;
			}
		}
		
		
		// Reset
		public final void reset()
		{
			// Called by stopLocationUpdate after removeUpdates, so a fix from an earlier session
			// is not reported after the next start.
			this.m_LatestLocation = null;
			this.m_IsValid = false;
		}
	}
	
	
	// Fields
	private boolean isBlockedBySDCardDialog = false;
	/**
	 * Assigned in the constructor before checkPermission runs, because checkPermission reads this
	 * field and reports no permission while it is null.
	 */
	private HTCCamera mCameraActivity = null;
	private boolean mHasPermission = false;
	/**
	 * Set on every pause so the next startLocationUpdate re-queries permission once;
	 * manageLocationListenerResource clears it after that query.
	 */
	private boolean mNeedCheckPermission = true;
/**
 * Null while permission is missing; otherwise GPS at index 0 and network at index 1, the priority
 * order updateLocation uses.
 */
private LocationListener[] m_LocationListeners;
	/**
	 * Camera-thread component, looked up lazily by linkToProxy and cleared on deinitialize.
	 */
	private LocationManagerProxy m_Proxy;
	/**
	 * Non-null only while listeners are registered; start and stop both test it to avoid
	 * registering or removing twice.
	 */
	private android.location.LocationManager m_SysLocationManager;
	
	// Toast
	private IToastManager toastManager;
	/**
	 * Handle of the geo-tagging reminder toast, kept so turning geo-tagging off can cancel it.
	 */
	private Handle m_LocationManagerToastHandle;
	/**
	 * Initialize new LocationManager instance.
	 * @param cameraActivity Camera activity.
	 */
	LocationManager(HTCCamera cameraActivity)
	{
		super("Location Manager", false, cameraActivity, false);
		
		mCameraActivity = cameraActivity;
		// Listeners are built here only if permission is already granted; otherwise
		// manageLocationListenerResource may build them on a later start.
		mHasPermission = checkPermission();
		if(mHasPermission)
		{
			this.m_LocationListeners = new LocationListener[] {
					new LocationListener(android.location.LocationManager.GPS_PROVIDER),
					new LocationListener(android.location.LocationManager.NETWORK_PROVIDER),
			};
		}
		else
		{
			this.m_LocationListeners = null;
		}
	}

	
	/**
	 * Check geo-tagging dialog.
	 */
	private void checkGeoTaggingStatus()
	{
		// With the dialog flag pending, the dialog not yet shown in this process and providers
		// still off, geo-tagging is switched back on so the geo-tagging handler can reach
		// onGeoTaggingEnabled and show the dialog; with providers on and geo-tagging off, the
		// pending flag is dropped.
		CameraApplication cameraApp = CameraApplication.current();
		if (getSettings().getBoolean("geotag_check_dialog", false)
			&& cameraApp.isGeoTagDialogShown() == false
			&& !this.checkLocationSettings())
		{
			getSettings().setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, true);
		}
		else if (checkLocationSettings()
				&& !getSettings().getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED))
		{
			getSettings().set("geotag_check_dialog",false);
		}
	}


	/**
	 * Check the location settings of the device.
	 * 
	 * @return true, if the device has enabled to collect and provide location
	 *         info. false, otherwise.
	 */
	@Override
	public boolean checkLocationSettings() {
		try {
			android.location.LocationManager locationManager = (android.location.LocationManager) getCameraActivity().getSystemService(Context.LOCATION_SERVICE);
			// True if either provider is on; any exception from the system service is logged and
			// counts as disabled.
			return locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
					|| locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			LOG.E(TAG, "checkLocationSetting() - Error", e);
		}
		return false;
	}
	
	
	// Deinitialize
	@Override
	protected void deinitializeOverride()
	{
		// Stop getting location
		this.stopLocationUpdate();
		
		// call super
		this.m_Proxy = null;
		// stopLocationUpdate ran before the proxy reference was dropped, so its final null
		// location could still be forwarded through linkToProxy.
		super.deinitializeOverride();
	}
	
	
	// Initialize
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// get camera activity
		final HTCCamera cameraActivity = this.getCameraActivity();
		
		// Handle camera mode change
		cameraActivity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
		{
			@Override
			public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
			{
				// Only Photo and Video are handled; any other mode leaves updates as they are.
				switch(e.newValue)
				{
				case Photo:
					startLocationUpdate();
					break;
					
				case Video:
					stopLocationUpdate();
					break;
				}
			}
		});
		
		// Handle camera settings changes
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_SETTINGS, new com.htc.camera2.base.PropertyChangedCallback<CameraSettings>()
		{
			@Override
			public void onPropertyChanged(Object object, PropertyKey<CameraSettings> key, PropertyChangeEventArgs<CameraSettings> e)
			{
				// Replacement settings get the same check as at resume and startup: geo-tagging on
				// with no enabled provider is forced off and the dialog flag is raised.
				if(e.newValue != null && e.newValue.getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED) && !checkLocationSettings())
				{
					e.newValue.setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
					getSettings().set("geotag_check_dialog",true);
				}
			}
		});
		
		// Handle activity paused/resumed
		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true)
		{
			@Override
			protected void onEnter()
			{
				// The permission recheck is armed before stopping, so it runs once on the next
				// start after resume.
				mNeedCheckPermission = true;
				stopLocationUpdate();
			}
			
			
			@Override
			protected void onExit()
			{
				// Provider state may have changed while paused, so the setting is validated again
				// on resume.
				if(getSettings().getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED) && !checkLocationSettings())
				{
					getSettings().setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
					getSettings().set("geotag_check_dialog",true);
				}
			}
		});
		
		// Handle geo-tagging changes
		this.dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.IsGeoTaggingEnabled")
		{
			@Override
			protected void onPropertyChanged(PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
			{
				// ignore changes while activity is paused
				if(getCameraActivity().isActivityPaused.getValue())
					return;
				
				// Enabling defers to onGeoTaggingEnabled; disabling cancels the reminder toast,
				// drops any pending dialog flag and stops updates.
				if(e.newValue)
				{
					onGeoTaggingEnabled();
				}
				else
				{
					if(LocationManager.this.toastManager != null && LocationManager.this.m_LocationManagerToastHandle != null)
						LocationManager.this.toastManager.cancelToast(LocationManager.this.m_LocationManagerToastHandle);
					getSettings().set("geotag_check_dialog",false);
					stopLocationUpdate();
				}
			}
		});
		
		// Handle preview started
		this.legacyTriggers.add(new Trigger(cameraActivity.isPreviewStarted, true)
		{
			@Override
			protected void onEnter()
			{
				// Posted through invokeAsync; checkGeoTaggingStatus runs first so a setting it
				// turns back on is already in place when startLocationUpdate reads it.
				getCameraActivity().invokeAsync(new Runnable(){
					@Override
					public void run() {
						checkGeoTaggingStatus();
						Trace.beginSection("startLocationUpdate");
						startLocationUpdate();
						Trace.endSection();
					}}
				);				
			}
		});
		this.legacyTriggers.add(new Trigger(cameraActivity.isResettingToDefault, true)
		{
			@Override
			protected void onEnter()
			{
				// A reset to defaults lifts the block set by showGpsDialog, letting the dialog
				// appear again.
				isBlockedBySDCardDialog = false;
			}
		});		
		
		// make sure geo-tagging setting is valid
		if(getSettings().getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED) && !this.checkLocationSettings())
		{
			// Startup applies the same rule as resume: the setting cannot stay on while every
			// provider is off.
			getSettings().setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
			getSettings().set("geotag_check_dialog",true);
		}
	}
	
	
	// Try link to proxy
	private boolean linkToProxy()
	{
		// Once deinitialized, no proxy is used. Otherwise the cached proxy is returned, and a
		// failed lookup gives false and is retried on the next call.
		if(this.getProperty(PROPERTY_STATE) == IComponent.State.DEINITIALIZED)
		{
			return false;
		}
		if(this.m_Proxy != null)
			return true;
		this.m_Proxy = this.getCameraThreadComponent(LocationManagerProxy.class);
		return (this.m_Proxy != null);
	}
	
	
	/**
	 * Called when geo-tagging is enabled.
	 */
	private void onGeoTaggingEnabled()
	{
		// With providers off, a reset to defaults just turns the setting off. Otherwise the dialog
		// appears only if the flag is pending, it has not been shown in this process, and
		// showGpsDialog has not set the block.
		if (!this.checkLocationSettings())
		{
			if ( !getCameraActivity().isResettingToDefault.getValue())
			{
				CameraApplication cameraApp = CameraApplication.current();
				if ( getSettings().getBoolean("geotag_check_dialog",false) && 
					cameraApp.isGeoTagDialogShown() == false && 
					!isBlockedBySDCardDialog)
				{
					showGpsDialog();
				}
			}
			else
				this.getSettings().setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
		} else 
		{
			// With providers on, updates start, and the reminder toast is shown unless a reset to
			// defaults is in progress.
			this.startLocationUpdate();
			
			if (!getCameraActivity().isResettingToDefault.getValue())
			{
				this.toastManager = this.getUIComponent(IToastManager.class);
				if(this.toastManager != null)
					this.m_LocationManagerToastHandle = this.toastManager.showToast(R.string.geo_tagging_remind);	
				else 
					LOG.W(TAG, "onGeoTaggingEnabled() - No IToastManager interface");
			}
		}
	}
	
	
	// Called to show GPS dialog
	private void showGpsDialog()
	{
		// prepare ok button
		final Reference<Boolean> isOKClicked = new Reference<>(false);
		// The Reference holders let the button handlers record which button closed the dialog for
		// the dismiss handler.
		final DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				isOKClicked.target = true;
				LocationManager.this.startLocationSettings();
				dialog.cancel();
			}
		};
		
		// prepare cancel button
		final Reference<Boolean> isCANCELClicked = new Reference<>(false);
		final DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				isCANCELClicked.target = true;
				getSettings().setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
				dialog.cancel();
			}
		};
		
		// prepare on dismiss listener
		final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Worked cases: back key gives both false, so geo-tagging turns off and the flag
				// is re-raised; OK keeps geo-tagging on and re-raises the flag; Cancel has already
				// turned it off and leaves the flag as is.
				if(!isOKClicked.target)
					getSettings().setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
				if(!isCANCELClicked.target)
					getSettings().set("geotag_check_dialog", true);
			}
		};
		
		// show dialog
		Dialog dialog = new HtcAlertDialog.Builder(getCameraActivity())
			.setTitle(R.string.text_title_location_disable)
			.setMessage(R.string.text_message_location_disable)
			.setPositiveButton(R.string.menu_settings, onOkClickListener)
			.setNegativeButton(android.R.string.cancel, onCancelClickListener)
			.create();
		// The dialog is shown only when no other dialog is up, and it is then marked as shown for
		// the whole application process.
		IRotateDialogManager dialogManager = this.getUIComponent(IRotateDialogManager.class);
		if(dialogManager!=null && !dialogManager.hasDialog.getValue()) {
			dialogManager.showDialog(dialog, onDismissListener, true);
			
			CameraApplication cameraApp = CameraApplication.current();
			cameraApp.setIsGeoTagDialogShown(true);
		}
		// The dialog check is repeated after the show attempt; if a dialog is present then,
		// onGeoTaggingEnabled shows no more prompts until a reset to defaults.
		if(dialogManager!=null && dialogManager.hasDialog.getValue()) {
			isBlockedBySDCardDialog = true;
		}else
			LOG.E(TAG, "resetToDefault() - Cannot find IRotateDialogManager interface");
	}
	
	
	// Find last known location
	private void setLastKnownLocation()
	{
		// Fix age in ms is elapsedRealtime minus the fix's nanos divided by 1000000; it is
		// accepted only if 0 < age < 180000. Example: now 500000 ms, fix at 400000000000 ns =
		// 400000 ms, age 100000, used. With no fix the age stays 0 and is rejected.
		Location location = this.m_SysLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
		long elapse = 0;
		if(location != null)
			elapse = SystemClock.elapsedRealtime() - location.getElapsedRealtimeNanos() / 1000000;
		if(elapse > 0 && elapse < 180000)
		{
			// Published and forwarded the same way as in updateLocation.
			LocationManager.this.location.setValue(propertyOwnerKey, location);
			if(this.linkToProxy())
				this.sendMessage(this.m_Proxy, 10001, 0, 0, location);
			LOG.V(TAG, "use GPS lastKnownLocation elapse:" + elapse + "(ms)," + location);
		} else {
			LOG.V(TAG, "skip GPS lastKnownLocation, elapse(ms):", elapse);
			// The network provider is tried only when GPS has no recent enough fix.
			location = m_SysLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
			elapse = 0;
			if(location != null)
				elapse = SystemClock.elapsedRealtime() - location.getElapsedRealtimeNanos() / 1000000;
			if(elapse > 0 && elapse < 180000){
				LocationManager.this.location.setValue(propertyOwnerKey, location);
				if(this.linkToProxy())
					this.sendMessage(this.m_Proxy, 10001, 0, 0, location);
				LOG.V(TAG, "use NETWORK lastKnownLocation elapse:" + elapse + "(ms)," + location);				
			}
			else
				LOG.V(TAG, "skip NETWORK lastKnownLocation, elapse(ms):", elapse);
		}
	}
	
	/**
	 * Start location settings activity.
	 */
	@Override
	public void startLocationSettings()
	{
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		try
		{
			getCameraActivity().startActivity(intent);
		}
		catch(Throwable ex)
		{
			LOG.E(TAG, "showGpsDialog() - Cannot start location settings", ex);
			// If the settings screen cannot open, providers cannot be enabled from here, so
			// geo-tagging is turned off.
			getSettings().setProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED, false);
		}
	}
	
	
	// Start updating location
	private void startLocationUpdate()
	{
		LOG.V(TAG, "startLocationUpdate()");
		//check location permission first
		manageLocationListenerResource();
		// After manageLocationListenerResource, null listeners mean location permission is not
		// granted.
		if(this.m_LocationListeners == null){
			LOG.V(TAG, "startLocationUpdate() - No permission to update location");
			return;
		}
		// check camera mode 
		if(this.getCameraMode() != CameraMode.Photo)
		{
			// Leaving Photo mode or turning geo-tagging off also stops updates that are already
			// running.
			LOG.W(TAG, "startLocationUpdate() - Camera mode is not Photo");
			this.stopLocationUpdate();
			return;
		}
		
		// check geo-tagging
		if(!this.getSettings().getProperty(CameraSettings.PROPERTY_IS_GEO_TAGGING_ENABLED))
		{
			LOG.W(TAG, "startLocationUpdate() - Geo-tagging is disabled");
			this.stopLocationUpdate();
			return;
		}
		// Already registered; the call is a no-op.
		if(this.m_SysLocationManager != null)
		{
			LOG.V(TAG, "startLocationUpdate() - Location update is already started");
			return;
		}
		if ( this.getCameraActivity().isActivityPaused.getValue() )
		{
			LOG.V(TAG, "startLocationUpdate() - Activity is paused, return");
			return;
		}
		
		// get system location manager
		try
		{
			this.m_SysLocationManager = (android.location.LocationManager)this.getCameraActivity().getSystemService(Context.LOCATION_SERVICE);
			if(this.m_SysLocationManager == null)
			{
				LOG.E(TAG, "startLocationUpdate() - Cannot get system location manager");
				return;
			}
			
			// A recent cached fix is published before listeners are registered, so a location is
			// available before the first callback.
			this.setLastKnownLocation();
		}
		catch(Throwable ex)
		{
			LOG.E(TAG, "startLocationUpdate() - Cannot get system location manager", ex);
			// Cleared so the next call retries instead of treating updates as running.
			this.m_SysLocationManager = null;
			return;
		}
		
		// start location update
		for(int i = 0 ; i < this.m_LocationListeners.length ; ++i)
		{
			// get listener and provider
			LocationListener listener = this.m_LocationListeners[i];
			final String providerName = listener.getProviderName();
			LOG.V(TAG, "startLocationUpdate() - Setup location listener for provider '", providerName, "'");
			
			// start location update
			try
			{
				// check provider
				if(!this.m_SysLocationManager.isProviderEnabled(providerName))
				{
					LOG.W(TAG, "startLocationUpdate() - Provider '" + providerName + "' is disabled");
					// Disabled providers get no listener during this session, so they are not
					// picked up until updates are stopped and started again.
					continue;
				}
				
				// Minimum interval 30000 ms and minimum distance 0 m.
				this.m_SysLocationManager.requestLocationUpdates(providerName, 30000L, 0, listener);
			}
			catch(Throwable ex)
			{
				LOG.E(TAG, "startLocationUpdate() - Cannot setup listener for provider '" + providerName + "'", ex);
			}
		}
	}
	
	
	// Stop updating location
	private void stopLocationUpdate()
	{
		LOG.V(TAG, "stopLocationUpdate()");
		// Null means no listeners are registered.
		if(this.m_SysLocationManager == null)
		{
			LOG.V(TAG, "stopLocationUpdate() - Location update is already stopped");
			return;
		}
		
		// stop listening
		for(int i = (this.m_LocationListeners.length - 1) ; i >= 0 ; --i)
		{
			try
			{
				// Each listener is removed in its own try, so a failure on one still lets the
				// other be removed and reset.
				LocationListener listener = this.m_LocationListeners[i];
				this.m_SysLocationManager.removeUpdates(listener);
				listener.reset();
			}
			catch(Throwable ex)
			{
				LOG.E(TAG, "stopLocationUpdate() - Error occurs", ex);
			}
		}
		// All listeners are now reset, so the updateLocation below publishes null.
		this.m_SysLocationManager = null;
		
		// update location
		this.updateLocation();
	}
	
	
	// Update location
	private void updateLocation()
	{
		// get location from all listeners
		Location location = null;
		// The first listener with a valid fix wins. Example: GPS invalid and network holding a fix
		// gives the network fix; both empty gives null.
		for(int i = 0 ; i < this.m_LocationListeners.length ; ++i)
		{
			Location candLocation = this.m_LocationListeners[i].getLatestLocation();
			if(candLocation != null)
			{
				location = candLocation;
				break;
			}
		}
 
		// update property
		LOG.V(TAG, "updateLocation() - New location : ", location);
		// Sets the property and posts message 10001 with the same fix, null included, to the
		// proxy.
		this.location.setValue(propertyOwnerKey, location);
		if(this.linkToProxy())
			this.sendMessage(this.m_Proxy, 10001, 0, 0, location);
	}

	/*
	 * Check if has location permission
	 * @return true if permission. false if no permission
	 * 
	 * */
	@Override
	public boolean hasPermission() {
		// Cached value; it changes only in the constructor and in manageLocationListenerResource.
		return mHasPermission;
	}
	
	/*
	 * Check if has location permissions
	 * */
	private boolean checkPermission(){
		boolean hasPermission = false;
		if(mCameraActivity != null){
			String[] lostLocationPermissions = PermissionUtil.getLostPermissions(mCameraActivity, PermissionUtil.LOCATION_PERMISSIONS_LIST);
			// Granted only when getLostPermissions returns null for the location list.
			hasPermission = lostLocationPermissions == null ? true : false;
		}
		return hasPermission;
	}
	
	/**
	 * Permission is queried again only while it is missing and a recheck is armed, so once granted
	 * it is never queried again. Missing permission stops updates and drops the listeners; granted
	 * permission with no listeners builds the GPS and network pair.
	 */
	private void manageLocationListenerResource(){
		if(!mHasPermission && mNeedCheckPermission){
			mHasPermission = checkPermission();
			mNeedCheckPermission = false;
		}
		
		if(!mHasPermission){
			if(this.m_LocationListeners != null){
				stopLocationUpdate();
				this.m_LocationListeners = null;
			}
		}else{
			if(this.m_LocationListeners == null){
				this.m_LocationListeners = new LocationListener[] {
						new LocationListener(android.location.LocationManager.GPS_PROVIDER),
						new LocationListener(android.location.LocationManager.NETWORK_PROVIDER),
				};				
			}
		}
	}
}
