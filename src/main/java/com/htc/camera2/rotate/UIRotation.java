/*
 * Maps four UI rotations to surface rotation steps and device orientation degrees, and turns a raw
 * sensor angle into a rotation. A caller-supplied current rotation is kept while the angle stays
 * within 70 degrees of it. Otherwise the first rotation within 45 degrees is picked.
 * SCREEN_ROTATION is fixed at class load from isLandscapeMode.
 */
package com.htc.camera2.rotate;

import android.util.Log;

public enum UIRotation {

    /**
     * isLandscapeMode returns false, so the surface rotations are 0, 1, 2 and 3 in declaration
     * order.
     */
    Portrait(UIRotation.isLandscapeMode() ? 3 : 0),
    Landscape(UIRotation.isLandscapeMode() ? 0 : 1),
    InversePortrait(UIRotation.isLandscapeMode() ? 1 : 2),
    InverseLandscape(UIRotation.isLandscapeMode() ? 2 : 3);

    public final int surfaceRotation;
    public final int deviceOrientation;

    /**
     * Wraps an angle into the 0..359 range, e.g. -70 gives -70 + 360 = 290 and 430 gives 70.
     */
    private static int boundIn360(int value){
        return value>=0?(value%360):(value%360+360);
    }

    public static UIRotation fromDeviceOrientation(int orientation){
        return fromDeviceOrientation(null, orientation);
    }
    public static UIRotation fromDeviceOrientation(UIRotation defaultRotation, int orientation){
        return fromDeviceOrientation(defaultRotation, orientation, true);
    }
	public static UIRotation fromDeviceOrientation(
                           UIRotation defaultRotation,
                           int orientation,
                           boolean inversedApplied){
        // -1 marks an unknown angle; the screen rotation is returned without looking at
        // defaultRotation.
        if(orientation == -1){
            Log.w("UIRotation", "Ubdefined orientation in fromDeviceOrientation()");
            return SCREEN_ROTATION;
        }
        orientation = boundIn360(orientation);
        if(defaultRotation != null) {
        	// Hysteresis window: for Portrait at 0 degrees, min is 70 and max is 290, so angles up
        	// to 70 or from 290 keep Portrait; for 270, min is 340 and max is 200, so 200..340 is
        	// kept.
        	int min = boundIn360(defaultRotation.deviceOrientation+70);
        	int max = boundIn360(defaultRotation.deviceOrientation-70);
	        if(min>=max) {
	        	if(orientation>=max && orientation<=min) {
	            	return defaultRotation;
	            }
            } else {
            	if(orientation<=min || orientation>=max) {
	            	return defaultRotation;
	            }
            }
        }
        UIRotation ret = SCREEN_ROTATION;
        // The 45-degree windows meet at 45, 135, 225 and 315; on a shared edge the earlier
        // constant wins, e.g. 45 matches Portrait before InverseLandscape.
        loop:for(UIRotation it : UIRotation.values()) {
            int min = boundIn360(it.deviceOrientation+45);
            int max = boundIn360(it.deviceOrientation-45);
            if(min>=max){
                if(orientation>=max && orientation<=min) {
                	ret = it;
                	break loop;
                }
            }else{
                if(orientation<=min || orientation>=max){
                	ret = it;
                	break loop;
                }
            }
        } 
        
        // Without inversedApplied, the upside-down rotations fold to their upright counterparts.
        switch(ret){
        case InversePortrait:
        	ret = inversedApplied?InversePortrait:Portrait;
        	break;
        case InverseLandscape:
        	ret = inversedApplied?InverseLandscape:Landscape;
        	break;
        }
        return ret;
    }

    public static UIRotation SCREEN_ROTATION;
    static {
        if(UIRotation.isLandscapeMode()){
            SCREEN_ROTATION = Landscape;
        }else{
            SCREEN_ROTATION = Portrait;
        }
    }


    /**
     * The enum fields are still unassigned while the constants are built, so isLandscape() is
     * false here and the second formula applies: Portrait 0, Landscape 270, InversePortrait 180,
     * InverseLandscape 90.
     */
    private UIRotation(int surfaceRotation){
        this.surfaceRotation = surfaceRotation;
        if(isLandscape()){
        	this.deviceOrientation = (270-this.surfaceRotation*90) %360;
        }else{
        	this.deviceOrientation = (360-this.surfaceRotation*90) %360;
        }
    }
    public boolean isPortrait(){
        return this==Portrait || this==InversePortrait;
    }
    public boolean isLandscape(){
        return this==Landscape || this==InverseLandscape;
    }
    public int getSurfaceDegrees(){
        return 90*this.surfaceRotation;
    }

    public static boolean isLandscapeMode(){
        return false;
    }
}
