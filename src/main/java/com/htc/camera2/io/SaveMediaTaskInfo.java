/*
 * Holds the location, geotagging flag, storage, settings and storage list used to set up a save
 * task. The no-argument constructor leaves every field at its default, null or false.
 */
package com.htc.camera2.io;

import android.location.Location;

import com.htc.camera2.Settings;

import java.util.List;

public class SaveMediaTaskInfo {
	// Variable
	public volatile Location gpsLocation;
	public volatile boolean isGeoTaggingEnabled;
	public volatile IStorage storage;
	public volatile Settings settings;
	public volatile List<IStorage> storageList;

	public SaveMediaTaskInfo() {

	}

	public SaveMediaTaskInfo(Location gpsLocation, boolean isGeoTaggingEnabled, IStorage storage, Settings settings, List<IStorage> storageList) {
		this.gpsLocation = gpsLocation;
		this.isGeoTaggingEnabled = isGeoTaggingEnabled;
		this.storage = storage;
		this.settings = settings;
		this.storageList = storageList;

	}

}
