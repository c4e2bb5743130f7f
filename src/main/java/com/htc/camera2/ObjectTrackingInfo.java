/*
 * Holds one tracked face or object: its bounds plus ID, weight and smile values. clone makes a new
 * instance and copies every field into it.
 */
package com.htc.camera2;

import android.graphics.RectF;

public final class ObjectTrackingInfo implements ICloneable, Cloneable
{
    public RectF bounds;
    public ObjectTrackingInfoType type;
    public int faceID;
    public int weight;
    public int smileDegree;
    public int smileScore;

    public ObjectTrackingInfo(){
        this.bounds = new RectF();
    }

    @Override
    public Object clone(){
        ObjectTrackingInfo cloneValue = new ObjectTrackingInfo();
        // Copies the values into the clone's own RectF instead of sharing the reference, so
        // changing one set of bounds leaves the other unchanged.
        cloneValue.bounds.set(this.bounds);
        cloneValue.type = this.type;
        cloneValue.faceID = this.faceID;
        cloneValue.weight = this.weight;
        cloneValue.smileDegree = this.smileDegree;
        cloneValue.smileScore = this.smileScore;
        return cloneValue;
    }
}
