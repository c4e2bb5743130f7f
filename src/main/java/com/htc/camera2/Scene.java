/*
 * Scene modes, each tagged with a numeric code. UnKnown, code 255, is what the lookups return when
 * nothing matches.
 */
package com.htc.camera2;

/**
 * Enumeration defines all scenes.
 */
public enum Scene
{
	
	Auto(0),
	
	
	Hdr(1),
	
	
	AutoHdr(2),
	
	
	Burst(3),
	
	
	// Panorama scene.
	Panorama(4),
	
	
	// Manual scene.
	Manual(5),
	
	
	SuperResolution(6),
	
	
	SuperResolutionNoEffect(7),
	
	
	Video1080p60Fps(8),
	
	UnKnown(255);
	
	public int value;
	Scene(int value){
		this.value = value;
	}
	
	/**
	 * Matches enum names ignoring case, so "hdr" gives Hdr. Null or unmatched text gives UnKnown.
	 */
	public static Scene getSceneFromString(String sceneMode) {
	    Scene[] scenes = Scene.values();
	    for (Scene scene : scenes) {
	        if (scene.toString().equalsIgnoreCase(sceneMode)) {
	            return scene;
	        }
	    }
	    return Scene.UnKnown;
	}
	
	
	
	
	/**
	 * Returns the name of the scene with this code, so 3 gives "Burst"; an unmatched code gives
	 * "UnKnown".
	 */
	public static String getSceneNameFromValue(int value){
		String ret = Scene.UnKnown.name();
		for(Scene scene : Scene.values()){
			if(scene.value == value){
				ret = scene.name();
				break;
			}
		}
		return ret;
	}	
}
