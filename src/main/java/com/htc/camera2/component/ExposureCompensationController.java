/*
 * Turns a swipe distance into an exposure compensation level and applies it through the camera
 * controller. initializeOverride reads the camera's level range and step, narrows the range to
 * about ±3 EV, pushes level 0, and only then sets mExposureBarInit, which gates reset and
 * conversion. During a swipe, convertSwipeDistanceToEvLevel takes the distance from the swipe's
 * start and returns a fractional level: the committed level plus the steps accumulated so far.
 * updateExposureProgress sends that level to the camera truncated to a whole number, and
 * finishUpdateExposureProgress commits it and clears the swipe state. Messages 10000, 10001 and
 * 10002 drive the same three actions.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.Range;

/**
 * Controller of exposure bar.
 */
public final class ExposureCompensationController extends IExposureCompensationController
{
    //--------------------------------------------------------------------------------------------------
    // Private constants
    //--------------------------------------------------------------------------------------------------
    private final float MAX_EXPOSURE_COMPENSATION_VALUE=2; //+2 EV
    private final float MIN_EXPOSURE_COMPENSATION_VALUE=-2; //-2 EV

    //--------------------------------------------------------------------------------------------------
    // Private fields
    //--------------------------------------------------------------------------------------------------
    private double mCurrentExposureCompensationLevel;
    /**
     * Level shown during the current swipe; finishUpdateExposureProgress copies it into
     * mCurrentExposureCompensationLevel.
     */
    private double mTempExposureCompensationLevel;
    private float mExposureCompensationStep;
    private float mExposureLength;
    private int mExposureOffset;
    private int mMinExposureCompensationLevel;
    private int mMaxExposureCompensationLevel;
    private Range<Integer> mExposureRange;
    /**
     * Fractional levels added during the current swipe, kept so the committed level plus this sum
     * stays within the min..max range.
     */
    private double mAccumulateSteps;
    /**
     * Distance at which the last step was taken; each call measures only the movement since then.
     */
    private double mPrevSlideDistance;
    private Object mLock=new Object();
    /**
     * Set last in initializeOverride; until then reset does nothing and conversion returns 0.
     */
    private boolean mExposureBarInit=false;

    //--------------------------------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------------------------------

    /**
     * Initialize a new ExposureCompensationController instance.
     *
     * @param cameraThread CameraThread instance.
     */
    public ExposureCompensationController(CameraThread cameraThread)
    {
        super("Exposure Bar", true, cameraThread,false);
    }


    @Override
    public void resetExposureCompensate()
    {
        if(mExposureBarInit) {
            mCurrentExposureCompensationLevel=0;
            mTempExposureCompensationLevel=0;
            mAccumulateSteps=0;
            mPrevSlideDistance=0;
            setExposureCompensation((int) mCurrentExposureCompensationLevel);
        }
    }


    @Override
    public double convertSwipeDistanceToEvLevel(double exposureSlideDistance)
    {
        double compsensation_level=0;

        if(!mExposureBarInit || mMaxExposureCompensationLevel==0){
            return compsensation_level;
        }

        // With a screen height of 1920 and a max level of 9, the per-level distance is (1152 / 9)
        // * 2 = 256, since the integer division happens first.
        int eqv_gap = mMaxExposureCompensationLevel;
        int eqv_wh = (int)(mExposureCompensationStep*mMaxExposureCompensationLevel);
        // swipe distance per EV level
        int a_gap = (int)(DisplayDevice.SCREEN_HEIGHT*(0.6))/eqv_gap*2;

        double gap_dis;
        if(exposureSlideDistance>=0) {
            gap_dis = (exposureSlideDistance - mPrevSlideDistance);
        }else{
            gap_dis = (exposureSlideDistance - mPrevSlideDistance);
        }
        // Clamping the ratio to ±1 limits each call to at most one level, however far the finger
        // jumped.
        double divide = gap_dis/(double)(a_gap);
        if(divide>1){
            divide=1;
        }
        if(divide<-1){
            divide=-1;
        }

        // At either end, movement further outward adds nothing, so the accumulated steps never
        // push past the range.
        if(mCurrentExposureCompensationLevel+mAccumulateSteps>=mMaxExposureCompensationLevel&&(divide>0)){
            divide=0;
        }
        if(mCurrentExposureCompensationLevel+mAccumulateSteps<=mMinExposureCompensationLevel&&(divide<0)){
            divide=0;
        }

        // E.g. committed 0, accumulated 0, previous distance 0 and distance 128 with 256 per level
        // gives divide 0.5 and level 0.5; a next distance of 640 gives a gap of 512, clamped to 1,
        // so level 1.5.
        compsensation_level = (mCurrentExposureCompensationLevel + mAccumulateSteps + divide);
        if(compsensation_level<mMinExposureCompensationLevel){
            compsensation_level=mMinExposureCompensationLevel;
        }else if(compsensation_level>mMaxExposureCompensationLevel){
            compsensation_level=mMaxExposureCompensationLevel;
        }

        if(divide!=0){
            mPrevSlideDistance=exposureSlideDistance;
            mAccumulateSteps+=divide;
        }else{

            // While pinned at an end and pushed further, the reference distance follows the
            // finger, so the overshoot is discarded and reversing direction changes the level at
            // once.
            if(compsensation_level==mMaxExposureCompensationLevel&&gap_dis>0){
                mPrevSlideDistance=exposureSlideDistance;
            }else if(compsensation_level==mMinExposureCompensationLevel&&gap_dis<0){
                mPrevSlideDistance=exposureSlideDistance;
            }
        }

        return compsensation_level;
    }

    @Override
    public void updateExposureProgress(double exposureProgress)
    {
        if(mTempExposureCompensationLevel != exposureProgress)
        {
            mTempExposureCompensationLevel = exposureProgress;
            // The cast truncates toward zero, e.g. 1.5 gives 1 and -1.5 gives -1; the equality
            // check on the unrounded value skips only exact repeats.
            setExposureCompensation((int)mTempExposureCompensationLevel);
        }
    }

    @Override
    public void finishUpdateExposureProgress()
    {
        // Clearing the swipe state makes the next swipe's distances count from 0 again.
        mCurrentExposureCompensationLevel = mTempExposureCompensationLevel;
        mAccumulateSteps = 0;
        mPrevSlideDistance = 0;
    }

    /**
     * Get min levels of exposure compensation progress.
     *
     * @return min levels of exposure compensation progress.
     */
    @Override
    public int getMinExposureCompensationLevel()
    {
        return this.mMinExposureCompensationLevel;
    }


    /**
     * Get max levels of exposure compensation progress.
     *
     * @return max levels of exposure compensation progress.
     */
    @Override
    public int getMaxExposureCompensationLevel()
    {
        return this.mMaxExposureCompensationLevel;
    }

    @Override
    public int getExposureCompensationLevels(){
        // E.g. a range of -9..9 gives 18 levels.
        return mMaxExposureCompensationLevel - mMinExposureCompensationLevel;
    }

    /**
     * Initialize.
     */


    @Override
    protected void initializeOverride()
    {

        // call base
        super.initializeOverride();

        // get exposure compensation range and step.
        this.getCameraActivity();
        final CameraController cameraController = this.getCameraThread().getCameraController();

        mMinExposureCompensationLevel = cameraController.getMinExposureCompensation();
        mMaxExposureCompensationLevel = cameraController.getMaxExposureCompensation();
        mExposureCompensationStep = cameraController.getExposureCompensationSetp();

        // limit the range to +/-3 EV
        if(((int)(mMaxExposureCompensationLevel*mExposureCompensationStep))>=3)
        {
            // This rounds 3 / step to the nearest level: a step of 1/3 and a camera maximum of 12
            // give (900 + 50) / 100 = 9.5, truncated to 9, which is 3 EV.
            mMaxExposureCompensationLevel=(int) (((300.0f/mExposureCompensationStep)+50.0f)/100);
        }
        if(((int)(mMinExposureCompensationLevel*mExposureCompensationStep))<=-3)
        {
            // Mirrored rounding for the low end: a step of 1/3 gives -9.5, which truncates toward
            // zero to -9.
            mMinExposureCompensationLevel=(int) (((-300.0f/mExposureCompensationStep)-50.0f)/100);
        }

        mExposureRange = new Range<Integer>(mMinExposureCompensationLevel, mMaxExposureCompensationLevel);
        mExposureLength = (float)(mExposureRange.maximum - mExposureRange.minimum);

        // Half the level count, e.g. 9 for -9..9.
        mExposureOffset = (mMaxExposureCompensationLevel - mMinExposureCompensationLevel )/2;

        mCurrentExposureCompensationLevel = 0;
        mAccumulateSteps = 0;
        mPrevSlideDistance = 0;
        setExposureCompensation((int)mCurrentExposureCompensationLevel);
        mExposureBarInit=true;

    }


    private void setExposureCompensation(final int value){
        // Off the dependency thread the change is posted to the camera thread with invokeAsync; on
        // it, the parameters are applied at once, and both paths skip the change when no camera
        // controller exists.
        if(!this.isDependencyThread()){
            this.getCameraThread().invokeAsync(new Runnable() {
                @Override
                public void run() {
                    final CameraController cameraController = getCameraThread().getCameraController();
                    if (cameraController != null) {
                        cameraController.setExposureCompensation(value);
                        cameraController.doSetCameraParameters();
                    }
                }
            });
        } else{

            final CameraController cameraController = this.getCameraThread().getCameraController();

            if (cameraController != null) {
                cameraController.setExposureCompensation(value);
                cameraController.doSetCameraParameters();
            }

        }
    }

    @Override
    protected void handleMessage(Message msg){
        // Codes other than these three are ignored without calling the base handler.
        switch (msg.what)
        {
            // update exposure bar progress
            case 10000:
                // arg1 is an int, so levels arriving this way are already whole.
                updateExposureProgress(msg.arg1);
                break;
            // reset exposure
            case 10001:
                resetExposureCompensate();
                break;
            // finish updating exposure bar
            case 10002:
                finishUpdateExposureProgress();
                break;
        }
    }
}
