/*
 * Holds string-keyed parameter values in a map. At construction it is seeded with a scene, a
 * front-camera mirror flag (1 or 0) and a beautifier level from CameraSettings. set overwrites an
 * entry, and get returns null for unset keys.
 */
package com.htc.camera2;

import java.util.HashMap;

public class Camera2Parameters {
	private HashMap<String, Object> m_Map = new HashMap<String, Object>(64);
	private CameraSettings m_CameraSettings;
	public Camera2Parameters(CameraSettings cameraSettings){
		m_CameraSettings = cameraSettings;
		initializeDefault();
	}
	
	private void initializeDefault(){
		this.set("scene", Scene.AutoHdr);
		this.set("front-cam-mirror-image", m_CameraSettings.isSaveMirrorImageEnabled.getValue()?1:0);
		this.set("front-cam-live-makeup", m_CameraSettings.getProperty(CameraSettings.PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL).intValue());
	}
	
	public void set(String key, Object v){
		m_Map.put(key, v);
	}
	public Object get(String key){
		return m_Map.get(key);
	}
}
