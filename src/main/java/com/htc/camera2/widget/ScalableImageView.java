/*
 * An ImageView that fits its drawable inside its frame with a matrix, zooms by a relative factor
 * around a point, and clamps the translation so the image either fills the view or sits centred in
 * it. initialize, run from both constructors and after every new image, records the drawable's
 * size, swapping width and height for landscape rotations, and starts setFrame if the view is
 * already laid out. setFrame computes the fit scale, keeps it as mMinScale, then runs zoomTo and
 * cutting. Those two edit the shared mMatrix and push it with setImageMatrix. setUiRotation only
 * stores the rotation, so it should precede setting the image.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.htc.camera2.LOG;
import com.htc.camera2.rotate.UIRotation;

public class ScalableImageView extends ImageView implements View.OnTouchListener{

	private final boolean SCALE_ENABLE = false;
	
	/**
	 * Upper bound on the matrix's absolute scale, checked by zoomTo and used as the cap for the
	 * double-tap target.
	 */
	private final float MAX_SCALE = (float)4.0;
	private Context mContext;
	private boolean mIsPortrait;
	
    private float mScale;
    private int mWidth;
    private int mHeight;
    private int mIntrinsicWidth;
    private int mIntrinsicHeight;
    private Matrix mMatrix;
    private float mMinScale;
    private GestureDetector mDetector;
    /**
     * Scratch buffer overwritten by every getValue call.
     */
    private final float[] mMatrixValues = new float[9];
    private UIRotation mRotation;
    public ScalableImageView(Context context) {
		super(context);
		mContext = context;
		this.mIsPortrait = true;
		mRotation = UIRotation.Portrait;
        // initialize the information
        initialize();
	}
	
	public ScalableImageView(Context context,AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		this.mIsPortrait = true;
		mRotation = UIRotation.Portrait;
        // initialize the information
        initialize();
	}
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		initialize();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		initialize();
	}
	
    /**
     * Builds a fresh mMatrix, so any earlier zoom or pan is discarded.
     */
    private void initialize() {
        
        this.setScaleType(ScaleType.MATRIX);

        this.mMatrix = new Matrix();

        Drawable d = this.getDrawable();
        if (d != null) {
        	switch(mRotation) {
        	case Portrait:
	            this.mIntrinsicWidth = d.getIntrinsicWidth();
	            this.mIntrinsicHeight = d.getIntrinsicHeight();
	            break;
        	// For landscape the stored intrinsic sizes are swapped, matching the frame swap done
        	// in setFrame.
        	case Landscape:
        	case InverseLandscape:
        		this.mIntrinsicHeight = d.getIntrinsicWidth();
	            this.mIntrinsicWidth = d.getIntrinsicHeight();
        		break;
        	}
        	// Before layout the size is zero, so setFrame is left to the normal layout pass.
        	if (getWidth() > 0 && getHeight() > 0) {
        		setFrame(getLeft(), getTop(), getRight(), getBottom());
        	}
            this.setOnTouchListener(this);  
        }
        
        mDetector = new GestureDetector(mContext ,new GestureDetector.SimpleOnGestureListener(){

        	@Override
        	public boolean onDoubleTap(MotionEvent e) {
        		maxZoomTo((int)e.getX(), (int)e.getY()); 
        		return super.onDoubleTap(e);
        	}
        });        	
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
 
		Rect frame = new Rect(l,t,r,b);
    	// rotateRectangle swaps x and y, so the fit below is computed in the rotated space.
    	if(!isPortrait()){
    		Rect rotatedScreenRect = rotateRectangle(frame);
    		l = rotatedScreenRect.left;
    		t = rotatedScreenRect.top;
    		r = rotatedScreenRect.right;
    		b = rotatedScreenRect.bottom;
    	}
    	
        this.mWidth = r - l;
        this.mHeight = b - t;
        
        int rTrans = 0;
        int tTrans = 0;

        this.mMatrix.reset();
        
        /* Compute the scale and the translation vector. */
        this.mScale = (float)(r - l) / (float)this.mIntrinsicWidth;
        // Fits by width, unless that overflows the height. Example: a 1000x500 frame and a
        // 2000x2000 image give 0.5 first, but 0.5*2000=1000 > 500, so the scale becomes
        // 500/2000=0.25.
        if (this.mScale * this.mIntrinsicHeight > this.mHeight) {
            this.mScale = (float)this.mHeight / (float)this.mIntrinsicHeight;
            this.mMatrix.postScale(this.mScale, this.mScale);
            
            tTrans = (r - this.mWidth) / 2;
        } else {
            this.mMatrix.postScale(this.mScale, this.mScale);
            rTrans = (b - this.mHeight) / 2;
        }
		
        if(isPortrait()){
            this.mMatrix.postTranslate(tTrans, rTrans);   
        }else{
            this.mMatrix.postTranslate(rTrans, tTrans);    
        }	
        this.setImageMatrix(this.mMatrix);
        
        // Fit scale becomes the floor that zoomTo refuses to go below.
        mMinScale = mScale;
        // A factor of 1 at the view centre makes zoomTo's translations zero; cutting then does the
        // centring.
        zoomTo(1.0f , mWidth/2 , mHeight/2);	
        cutting();

        // The parent receives the unrotated frame.
        return super.setFrame(frame.left, frame.top, frame.right, frame.bottom);
    }
    
    protected float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(this.mMatrixValues);
        return this.mMatrixValues[whichValue];
    }

    protected float getScale() {
        // abs keeps the scale positive even if the matrix holds a negative scale.
        return Math.abs(this.getValue(this.mMatrix, Matrix.MSCALE_X));
    }
    public float getTranslateX() {
        return this.getValue(this.mMatrix, Matrix.MTRANS_X);
    }
    
	protected float getTranslateY() {
        return this.getValue(this.mMatrix, Matrix.MTRANS_Y);
    }
	
	/**
	 * Toggles between zoom levels. If the scale is more than 0.1 above the fit scale, it returns
	 * to the fit scale; otherwise it goes to twice the fit scale, capped at MAX_SCALE. Example:
	 * fit 0.25 and current 0.25 give target 0.5, factor 2.
	 */
	protected void maxZoomTo(int x , int y){
		if(mMinScale != getScale() &&  getScale() - mMinScale > 0.1f){
			float scale = mMinScale / getScale();
			zoomTo(scale,x,y);
		}else{
			float zoomScale = mMinScale * 2;
			if(zoomScale > MAX_SCALE){
				zoomScale = MAX_SCALE;
			}
			float scale = zoomScale  / getScale();
			zoomTo(scale,x,y);
		}
	}
	
	/**
	 * scale is a factor relative to the current matrix scale. It is rejected if the result would
	 * fall below mMinScale, or if it grows the image past MAX_SCALE.
	 */
	public void zoomTo(float scale, int x , int y){

		if( getScale() * scale <  mMinScale  || ( scale >= 1 && getScale() * scale > MAX_SCALE) ){
			return;
		}
    	LOG.V("ScalableImageView","[zoomto] scale:" + scale +", x:" + x + ", y:" + y);
        int width = (int) (this.mIntrinsicWidth * this.getScale());
        int height = (int) (this.mIntrinsicHeight * this.getScale());
        final int viewWidth = mWidth;
        final int viewHeight = mHeight;
		// postScale scales about the origin, so the translations that follow first recentre on the
		// view middle and then move (x,y) toward the centre. Example: width 1000, factor 2, x=750
		// gives -500 and then -(750-500)*2 = -500.
		this.mMatrix.postScale(scale, scale);
		
		if(isPortrait()){	
			this.mMatrix.postTranslate(- (viewWidth  * scale - viewWidth) / 2, 
					- (viewHeight  * scale - viewHeight) / 2);	
			mMatrix.postTranslate(- (x -  viewWidth/2 ) * scale  , 0);
			mMatrix.postTranslate(0 , - (y-  viewHeight/2 ) * scale);	
		}else{
			this.mMatrix.postTranslate(- (viewHeight  * scale - viewHeight) / 2, 
					- (viewWidth  * scale - viewWidth) / 2);	
			mMatrix.postTranslate(0 , - (x -  viewWidth/2 ) * scale );
			mMatrix.postTranslate( - (y-  viewHeight/2 ) * scale, 0);	
		}

		this.setImageMatrix(this.mMatrix );
	}
	
	/**
	 * Keeps the translation between -(scaled size - view size) and 0, then centres any axis where
	 * the image is smaller. Example: width 500 and mWidth 1000 push tx up to 500, back to 0, then
	 * +250.
	 */
	public void cutting(){
		int width = (int) (this.mIntrinsicWidth * this.getScale());
		int height = (int) (this.mIntrinsicHeight * this.getScale());

		float ty = this.getTranslateY();
		float tx = this.getTranslateX();

		com.htc.camera2.LOG.V("ScalableImageView", "tx:" +tx + ", ty:" +ty);
		// Each check rereads the matrix, so it sees the previous adjustments.
		if(isPortrait()){
			if( getTranslateX() < - (width - mWidth)){
				mMatrix.postTranslate( - (getTranslateX() + width - mWidth) , 0);
			}
			if( getTranslateX() > 0){
				mMatrix.postTranslate( - getTranslateX() , 0);
			}
			if( getTranslateY() < - (height -mHeight) ){
				mMatrix.postTranslate( 0, - (getTranslateY() + height- mHeight) );
			}
			if( getTranslateY() > 0 ){
				mMatrix.postTranslate( 0, - (getTranslateY()) );					
			}

			if(width < mWidth){
				mMatrix.postTranslate( (mWidth  - width)/2 , 0 );
			}
			if(height < mHeight){
				mMatrix.postTranslate( 0 , (mHeight  - height)/2 );
			}
		}else{
			if( getTranslateY() < -(width - mWidth)){
				mMatrix.postTranslate( 0 , - (getTranslateY() + width - mWidth) );
			}
			if( getTranslateY() > 0){
				mMatrix.postTranslate( 0 , - getTranslateY() );
			}
			if( getTranslateX() < - (height - mHeight)  ){
				mMatrix.postTranslate( - (getTranslateX() + height - mHeight), 0 );
			}
			if( getTranslateX() > 0 ){
				mMatrix.postTranslate( - getTranslateX(), 0 );
			}
			if(width < mWidth){
				mMatrix.postTranslate( 0,  (mWidth  - width)/2 );
			}
			if(height < mHeight){
				mMatrix.postTranslate( (mHeight  - height)/2 , 0 );
			}		
		}
		setImageMatrix(mMatrix);
	}
	
	
    /**
     * Consumes every event sent to the view without acting on it; onTouch passes events to
     * ImageView's own handling instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		return true;
    }

    @Override
    public boolean onTouch(View v , MotionEvent event) {	
		return super.onTouchEvent(event);
    }
    
    public final void setUiRotation(UIRotation rotation) {
	   mRotation = rotation;
	}
    
    
    private boolean isPortrait() {
    	return !(mRotation == UIRotation.Landscape || mRotation == UIRotation.InverseLandscape);
    }
        
    /**
     * Swaps the x and y coordinates of both corners.
     */
    private Rect rotateRectangle(Rect screenRect)
    {
        return new Rect(screenRect.top, screenRect.left,screenRect.bottom, screenRect.right );
    }

}
