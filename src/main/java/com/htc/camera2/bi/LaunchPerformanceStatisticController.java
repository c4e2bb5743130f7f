/*
 * Records slow camera launches and stores them in settings as one comma-separated string. Once
 * lazy components report initialized, the activity's launch duration is compared with a
 * feature-table threshold. A slower launch gets the current battery temperature and is appended to
 * mLaunchPerformanceHistory as timestamp:duration:temperature. The whole buffer is saved on pause
 * if something was added, and replaced by the stored string on resume.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.LaunchPerformanceInfo;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

public class LaunchPerformanceStatisticController extends UIComponent {

	/**
	 * Changed Bit
	 */
	private boolean mHasChanged;

	/**
	 * Null until a stored history is loaded or the first slow launch is recorded. Entries are
	 * separated by commas with no trailing separator.
	 */
	protected StringBuffer mLaunchPerformanceHistory;

	/**
	 * Initializes a new instance of LaunchPerformanceStatisticController class.
	 * 
	 * @param cameraActivity
	 *            HTCCamera instance.
	 */
	public LaunchPerformanceStatisticController(HTCCamera cameraActivity) {
		super("LaunchPerformanceStatisticController", true, cameraActivity, 0);
	}

	@Override
	protected void initializeOverride() {
		super.initializeOverride();
		final HTCCamera activity = getCameraActivity();
		// Load data from shared preference
		this.loadFromPreference();
		activity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_LAZY_COMPONENTS_INITIALIZED, new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
				if (e.newValue) {
					// Defaults to 2000 when the table has no value, and zero or a negative value
					// turns recording off. Example: a duration of 2500 against 2000 is recorded,
					// but one of exactly 2000 is not.
					int launchTimeCriteria = FeatureTable.current().getInt(FeatureTable.BI_LAUNCH_TIME_CRITERIA, 2000);
					if(launchTimeCriteria > 0)
					{
						LaunchPerformanceInfo launchPerformanceInfo = activity.getmLaunchPerformanceInfo();
						if (launchPerformanceInfo.launchTimeDuration > launchTimeCriteria) {
							launchPerformanceInfo.batteryTemperature = readBatteryTemperatureNow();
							addLaunchPerformanceInfo(launchPerformanceInfo);
							mHasChanged = true;
						}
					}
				}
			}
		});

		activity.isActivityPaused.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(final Property<Boolean> sender, final PropertyChangedEventArgs<Boolean> e) {
				if (e.newValue.booleanValue()) {
					// Save data
					if (LaunchPerformanceStatisticController.this.mHasChanged) {
						LaunchPerformanceStatisticController.this.saveToPreference();
					}
				} else {
					// Load data
					LaunchPerformanceStatisticController.this.loadFromPreference();
				}
			}
		});
	}

	private void addLaunchPerformanceInfo(LaunchPerformanceInfo launchPerformanceInfo) {
		Boolean isFirstElement = false;
		if (mLaunchPerformanceHistory == null) {
			mLaunchPerformanceHistory = new StringBuffer();
			isFirstElement = true;
		}
		if (isFirstElement == false) {
			mLaunchPerformanceHistory.append(",");
		}
		// The duration is cast to int before formatting. For example, a duration of 2500 and a
		// temperature reading of 350 give "<timestamp>:2500:350".
		String element = String.format("%d:%d:%d", launchPerformanceInfo.timestamp, (int) launchPerformanceInfo.launchTimeDuration,
				launchPerformanceInfo.batteryTemperature);
		mLaunchPerformanceHistory.append(element);
	}

	private int readBatteryTemperatureNow() {
		int batteryTemperature = 0;
		try {
			// A null reading or any exception yields 0, so a failed read is stored as temperature
			// 0.
			Integer val = FileUtility.readInteger("/sys/class/power_supply/battery/batt_temp_now");
			batteryTemperature = (val != null) ? val.intValue() : 0;
		} catch (Exception ex) {
			LOG.E(TAG, "readBatteryTemperatureNow() - Fail to read battery temperature.", ex);
		}
		return batteryTemperature;
	}

	protected void loadFromPreference() {
		String history = getSettings().getString("pref_bi_launch_performance_info_history");
		// A missing or empty setting leaves the current buffer as it is. Otherwise the stored
		// string replaces the buffer, which keeps the data consistent because pausing saved any
		// changes first.
		if (history != null && history.length() > 0) {
			try {
				mLaunchPerformanceHistory = new StringBuffer(history);
			} catch (Exception ex) {
				LOG.E(TAG, "loadFromPreference() - Error when convert from StringBuffer", ex);
			}
		}
	}

	protected void saveToPreference() {
		String data = "";
		if (mLaunchPerformanceHistory != null) {
			data = mLaunchPerformanceHistory.toString();
		}
		// The buffer is kept after saving, unlike the mode-count table, so the history keeps
		// growing across sessions.
		getSettings().set("pref_bi_launch_performance_info_history", data);
		mHasChanged = false;
	}
}
