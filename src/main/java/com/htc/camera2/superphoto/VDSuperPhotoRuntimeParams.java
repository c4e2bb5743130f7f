package com.htc.camera2.superphoto;

/**
 * VDSuperPhoto runtime parameters
 *
 */
public class VDSuperPhotoRuntimeParams {
	
	/** The noise reduction strength */
	public int noiseReductionStrength;
	
	/** The color filter strength */
	public int colorFilterStrength;
	
	/** The sharpen strength */
	public int sharpen;
	
	/** The exposure correction */
	public int contrastStretching;
	
	/** The ISO value */
	public int isoValue;
	
	/** The ISO gain */
	public float gain;
	
	/** The DRI boost index */
	public int dynamicRangeBoost;
	
	/** The ISO boost index */
	public int lowIntensityBoost;
	
	/** The boost for retaining color */
	public int colorBoost;
	
	/** The de-ghosting strength */
	public int deghostingStrength;
	
	
	/**
	 * Plain data holder with no range checks; the strengths and indices are passed through exactly
	 * as assigned.
	 */
	@Override
	public String toString() {
		// One field per line after a header, ending with a newline.
		return "[VDSuperPhotoRuntimeParams]"
			 + "\nnoiseReductionStrength: " + noiseReductionStrength
			 + "\ncolorFilterStrength: " + colorFilterStrength
			 + "\nsharpen: " + sharpen
			 + "\ncontrastStretching: " + contrastStretching
			 + "\nisoValue: " + isoValue
			 + "\ngain: " + gain
			 + "\ndynamicRangeBoost: " + dynamicRangeBoost
			 + "\nlowIntensityBoost: " + lowIntensityBoost
			 + "\ncolorBoost: " + colorBoost
			 + "\ndeghostingStrength: " + deghostingStrength
			 + "\n";
	}
	
}
