package com.htc.camera2.superphoto;

/**
 * VDSuperPhoto initialize parameters
 *
 */
public class VDSuperPhotoInitializeParams {
	
	/** the total frames the VDSuperPhoto will process. */
	public int totalFrames;
	
	/** the extra columns the image patches can be extended */
	public int extraPadCols;
	
	/** the extra rows the image patches can be extended. */
	public int extraPadRows;
	
	/** the columns of the image patches. */
	public int cols;
	
	/** the rows of the image patches. */
	public int rows;
	
	/** the width:height ratio of the source frame. */
	public float zoom;
	
	/** the width of the output image buffer. */
	public int outputBufferWidth;
	
	/** the height of the output image buffer. */
	public int outputBufferHeight;
	
	/** the type of image format. */
	public int type;
	
	/** the X position of output ROI in origin image. */
	public int xPosition;
	
	/** the Y position of output ROI in origin image. */
	public int yPosition;
	
	/** the columns of the ROI. */
	public int outputCols;
	
	/** the rows of the ROI. */
	public int outputRows;
		
	/**
	 * Plain data holder with no validation, so every field keeps whatever the caller assigns,
	 * including zero or negative values.
	 */
	@Override
	public String toString() {
		// One field per line after a header, ending with a newline; the field order here differs
		// from the declaration order.
		return "[VDSuperPhotoInitializeParams]"
			 + "\ntotalFrames: " + totalFrames
			 + "\ntype: " + type
			 + "\ncols: " + cols
			 + "\nrows: " + rows
			 + "\nextraPadRows: " + extraPadRows
			 + "\nextraPadCols: " + extraPadCols
			 + "\nzoom: " + zoom
			 + "\noutputCols: " + outputCols
			 + "\noutputRows: " + outputRows
			 + "\nxPosition: " + xPosition
			 + "\nyPosition: " + yPosition
			 + "\noutputBufferWidth: " + outputBufferWidth
			 + "\noutputBufferHeight: " + outputBufferHeight
			 + "\n";
	}
	
};
