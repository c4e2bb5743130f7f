/*
 * Copies and sets the vendor smile fields of Camera.Face through reflection, looking up
 * "smile_score" and "smile_degree" by name on each call. The CastHtcFace overloads build an
 * HtcFace that holds only those two values, and return null if reading either field throws
 * anything. AddSmileInfo writes the fields and only logs failures.
 */
package com.htc.camera2.wrapper;

import android.graphics.Point;
import android.hardware.Camera;

import com.htc.camera2.LOG;

public class HtcWrapCamera
{
    /**
     * Face subclass filled in by CastHtcFace. Only smile_score and smile_degree are set there, so
     * id, the eye and mouth points and the inherited Face fields keep their defaults.
     */
    public static class HtcFace extends Camera.Face
    {
        public int id = -1;
        public Point leftEye = null;
        public Point rightEye = null;
        public Point mouth = null;
        public int smile_score;
        public int smile_degree;
    }
    
    public HtcFace CastHtcFace(Camera target, Camera.Face face)
    {
        HtcFace thisFace = new HtcFace();
        
        try
        {           
        	thisFace.smile_score = Camera.Face.class.getDeclaredField("smile_score").getInt(face);
        	thisFace.smile_degree = Camera.Face.class.getDeclaredField("smile_degree").getInt(face);
            
        } catch (NullPointerException e) {
            e.printStackTrace();  
            thisFace = null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();     
            thisFace = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();   
            thisFace = null;
        } catch (SecurityException e) {
            e.printStackTrace();  
            thisFace = null;
        } catch (Throwable t) {  
            t.printStackTrace(); 
            thisFace = null;
        }
        
        return thisFace;
    }
    
    public HtcFace CastHtcFace(Camera.Face face)
    {
        HtcFace thisFace = new HtcFace();
        
        try
        {           
        	thisFace.smile_score = Camera.Face.class.getDeclaredField("smile_score").getInt(face);
        	thisFace.smile_degree = Camera.Face.class.getDeclaredField("smile_degree").getInt(face);
            
        } catch (NullPointerException e) {
            e.printStackTrace();  
            thisFace = null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();     
            thisFace = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();   
            thisFace = null;
        } catch (SecurityException e) {
            e.printStackTrace();  
            thisFace = null;
        } catch (Throwable t) {  
            t.printStackTrace(); 
            thisFace = null;
        }
        
        return thisFace;
    }
    
    public void AddSmileInfo(Camera.Face face, int degree, int confidence)
    {
        try
        {
        	Camera.Face.class.getDeclaredField("smile_degree").setInt(face, degree);
        	// The confidence is multiplied by ten before it is stored. A confidence of 7 becomes a
        	// smile_score of 70, and CastHtcFace later reads back 70, not 7.
        	Camera.Face.class.getDeclaredField("smile_score").setInt(face, confidence*10);
            
        } catch  (Exception e) {
        	LOG.E("HtcWrapCamera", "AddSmileInfo() exception:" + e);  
        } 
    }
}
