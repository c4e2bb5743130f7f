/*
 * Collects per-capture decision and tuning data that arrives as raw int and long arrays, plus
 * capture metadata such as orientation, creation time, save path, mirror and flash flags. The
 * array setters decode fixed index positions into three nested parameter objects (HDR, PhotoSolid,
 * low-light AEX) that start with default values, and they also keep each raw array so callers can
 * read it back unchanged. Setters may be called in any order; a group keeps its defaults until its
 * setter receives a non-null array.
 */
package com.htc.camera2.hdr;

import android.hardware.camera2.CaptureResult;
import android.util.Log;

import com.htc.camera2.DualCam.DualCamRefocusParams;
import com.htc.camera2.io.Path;

public class AutoHdrParameter implements Cloneable {

    //========================================
    // Members
    //========================================
    private AutoHdrQtype Q_Type = AutoHdrQtype.None;
    private int Frame_Valid = 0;
    /**
     * Written into Hdr_Params.Total_Frame_Number on every setHdrParams call, whatever Input_Num
     * the array gives.
     */
    private final int HDR_TOTAL_FRAMES = 3;
    private HdrParams Hdr_Params;
    private PhotoSolidParams PhotoSolid_Params;
    private LowLightAEXParams LowLightAEX_Params;
    private boolean bFlashRequired = false;
    private CaptureTimeParams captureTimeParams = null;
    private boolean bPreCaptureAFTimeout = false;

    private CaptureResult totalCaptureResult = null;

    /**
     * These hold the exact arrays passed to the setters, not copies, so later changes to the
     * caller's array show through the getters.
     */
    private int[] CaptureResult_QType_FrameValid = null;
    private int[] CaptureResult_MFNR = null;
    private long[] CaptureResult_AEX_Exp_Time = null;
    private int[] CaptureResult_AEX_Sensitivity = null;
    private int[] CaptureResult_DRResult = null;

    private Path SaveJpegCandidatePath = null;
    
    private int captureOrientation = 0;
    
    private long captureCreationTime = 0;
    
    private boolean bSaveMirror = false;

    private boolean bForceCaptureBurstForDenoise = false;

    private DualCamRefocusParams dualCamRefocusParams = null;

    //========================================
    // Definitions
    //========================================
    private int[][] defaultValue = { // [7][4]
            {0, 0, 100, 0},
            {0, 0, 100, 0},
            {0, 0, 100, 0},
            {0, 0, 100, 0},
            {0, 0, 100, 0},
            {0, 0, 100, 0},
            {0, 0, 100, 0}};

    //========================================
    // Constructor
    //========================================
    public AutoHdrParameter() {
        Hdr_Params = new HdrParams();
        PhotoSolid_Params = new PhotoSolidParams();
        LowLightAEX_Params = new LowLightAEXParams();
    }

    /**
     * param must be non-null; an empty array leaves type and frame count unchanged but is still
     * stored.
     */
    public void setQTypeFrameValidParam(int[] param) {
        if (param.length >= 1)
            setQType(param[0]);
        if (param.length >= 2)
            setFrameValid(param[1]);

        CaptureResult_QType_FrameValid = param;
    }

    public void setQType(int value) {
        // Codes 0 to 4 map to the enum in declaration order, so 3 becomes PhotoSolid_LowLightAEX;
        // any other code logs an error and falls back to None.
        switch (value) {
            case 0:
                this.Q_Type = AutoHdrQtype.None;
                break;
            case 1:
                this.Q_Type = AutoHdrQtype.Hdr;
                break;
            case 2:
                this.Q_Type = AutoHdrQtype.PhotoSolid;
                break;
            case 3:
                this.Q_Type = AutoHdrQtype.PhotoSolid_LowLightAEX;
                break;
            case 4:
                this.Q_Type = AutoHdrQtype.LowLightAEX;
                break;
            default:
                this.Q_Type = AutoHdrQtype.None;
                Log.e("AutoHdrParameter", "Unsupported Q type");
                break;
        }
    }

    public void setFrameValid(int value) {
        this.Frame_Valid = value;
    }

    /**
     * Needs at least five elements; a sixth, when present, sets Contrast, otherwise Contrast keeps
     * its previous value (default 8). A null array changes nothing.
     */
    public void setHdrParams(int[] param) {
        if (param != null) {
            Hdr_Params.Input_Num = param[0];
            Hdr_Params.EV_Normal = param[1];
            Hdr_Params.EV_Negative = param[2];
            Hdr_Params.EV_Positive = param[3];
            Hdr_Params.Skip_Frame = param[4];

            if(param.length >=6 )
                Hdr_Params.Contrast = param[5];

            Hdr_Params.Total_Frame_Number = HDR_TOTAL_FRAMES;

            CaptureResult_DRResult = param;
        }
    }

    /**
     * Tuning_Parameters is copied by reference, so this object and params then share one tuning
     * array.
     */
    public void setPhotoSolidParams(PhotoSolidParams params){
        PhotoSolid_Params.Version = params.Version;
        PhotoSolid_Params.Input_Num = params.Input_Num;
        PhotoSolid_Params.Merge_Num = params.Merge_Num;
        PhotoSolid_Params.Gain = params.Gain;
        PhotoSolid_Params.Gamma = params.Gamma;
        PhotoSolid_Params.Saturation= params.Saturation;
        PhotoSolid_Params.Obc = params.Obc;
        PhotoSolid_Params.Tuning_Parameters = params.Tuning_Parameters;
        PhotoSolid_Params.Contrast = params.Contrast;
    }

    /**
     * Layout: [0] version, [1] merge count, [2] to [5] gain, gamma, saturation and OBC, then seven
     * rows of tuning values from index 6. Input_Num adds
     * PhotoSolidEngine.PHOTOSOLID_ADDITIONAL_INPUT_NUM to the merge count.
     */
    public void setPhotoSolidParams(int[] param) {
        if (param != null) {
            PhotoSolid_Params.Version = param[0];
            PhotoSolid_Params.Input_Num = param[1] + PhotoSolidEngine.PHOTOSOLID_ADDITIONAL_INPUT_NUM;
            PhotoSolid_Params.Merge_Num = param[1];
            PhotoSolid_Params.Gain = param[2];
            PhotoSolid_Params.Gamma = param[3];
            PhotoSolid_Params.Saturation = param[4];
            PhotoSolid_Params.Obc = param[5];


            int p = 6;
            // 35 elements means 6 + 7 × 4 tuning values + 1 contrast, so rows take four values
            // (indexes 6 to 33) and contrast sits at 34. Any other length reads three per row
            // (indexes 6 to 26, so at least 27 elements), leaving the fourth column and Contrast
            // unchanged.
            int paramNum = (param.length==35)? 4 : 3;
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < paramNum; j++) {
                    PhotoSolid_Params.Tuning_Parameters[i][j] = param[p++];
                }
            }

            if(param.length==35)
                PhotoSolid_Params.Contrast = param[34];

            CaptureResult_MFNR = param;
        }
    }

    /**
     * Both arrays must be non-null or nothing changes; only the first element of each is used,
     * plus a second ISO element for Iso_ISP, raised to at least 100 (80 becomes 100, 400 stays
     * 400).
     */
    public void setLowLightAEXParams(long[] paramExp, int[] paramIso) {
        if(paramExp!=null && paramIso!=null) {
            LowLightAEX_Params.Exposure_Time = paramExp[0];
            LowLightAEX_Params.Iso = paramIso[0];
            if( paramIso.length >= 2 )
                LowLightAEX_Params.Iso_ISP = (paramIso[1] < 100)? 100: paramIso[1];
            CaptureResult_AEX_Exp_Time = paramExp;
            CaptureResult_AEX_Sensitivity = paramIso;
        }
    }

    public void setFlashRequired(boolean value)
    {
        bFlashRequired = value;
    }

    public void setPreCaptureAFTimeout(boolean value)
    {
        bPreCaptureAFTimeout = value;
    }

    public void setTotalCaptureResult(CaptureResult result) {
        totalCaptureResult = result;
    }

    public void setCaptureTimeParams(final CaptureTimeParams result) {
        captureTimeParams = result;
    }

    public void setSaveFileCandidatePath(Path path) {
        SaveJpegCandidatePath = path;
    }

    /**
     * A null orientation keeps the previous value, which starts at 0.
     */
    public void setCaptureOrientation(Integer cameraOrientation) {
        if(cameraOrientation!=null) {
            captureOrientation = cameraOrientation;
        }
    }

    public void setCaptureCreationTime(long value) {
        captureCreationTime = value;
    }

    public void setSaveMirror(boolean value){
        bSaveMirror = value;
    }

    public void setForceCaptureBurstForDenoise(boolean bForceCaptureBurst) { bForceCaptureBurstForDenoise = bForceCaptureBurst; }

    public void setDualCamRefocusParams(final DualCamRefocusParams dualCamParams) { dualCamRefocusParams = dualCamParams; }

    // Getters


    public AutoHdrQtype getQType() { return Q_Type; }

    public int getFrameValid() {
        return Frame_Valid;
    }

    public HdrParams getHdrParams() {
        return Hdr_Params;
    }

    public PhotoSolidParams getPhotoSolidParams() {
        return PhotoSolid_Params;
    }

    public LowLightAEXParams getLowLightAEXParams() {
        return LowLightAEX_Params;
    }

    public boolean getFlashRequired()
    {
        return bFlashRequired;
    }

    public boolean getPreCaptureAFTimeout()
    {
        return bPreCaptureAFTimeout;
    }

    public CaptureResult getTotalCaptureResult() {
        return totalCaptureResult;
    }

    public CaptureTimeParams getCaptureTimeParams() {
        return captureTimeParams;
    }

    /**
     * Returns the stored raw array, or null if its setter never received one.
     */
    public int[] getQType_FrameValid() {
        return CaptureResult_QType_FrameValid;
    }

    public int[] getCaptureResult_MFNR() {
        return CaptureResult_MFNR;
    }

    public long[] getCaptureResult_AEX_Exp_Time() {
        return CaptureResult_AEX_Exp_Time;
    }

    public int[] getCaptureResult_AEX_Sensitivity() {
        return CaptureResult_AEX_Sensitivity;
    }

    public int[]  getCaptureResult_DRResult() {
        return CaptureResult_DRResult;
    }

    public Path getSaveFileCandidatePath() {
        return SaveJpegCandidatePath;
    }
    
    public int getCaptureOrientation() { return captureOrientation; }
    
    public long getCaptureCreationTime() { return captureCreationTime;}

    public boolean getSaveMirror() { return bSaveMirror; }

    public boolean getForceCaptureBurstForDenoise() { return bForceCaptureBurstForDenoise; }
 
    public DualCamRefocusParams getDualCamRefocusParams(){ return dualCamRefocusParams;}
    

    //========================================
    // Overrides
    //========================================
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow: the clone shares the nested parameter objects and raw arrays
        // with this instance.
        return super.clone();
    }

    //========================================
    // Member classes
    //========================================
    public class PhotoSolidParams {
        public int Version = 0;
        public int Input_Num = 3;
        public int Merge_Num = 3;
        public int Gain = 100;
        public int Gamma = 100;
        public int Saturation = 1024;
        public int Obc = 1;
        /**
         * Starts as this instance's defaultValue array itself, so the int[] setter writes its
         * tuning values into defaultValue.
         */
        public int[][] Tuning_Parameters = defaultValue;
        public int Contrast = 0;
    }

    /**
     * Defaults used until setLowLightAEXParams receives both arrays.
     */
    public class LowLightAEXParams {
        /**
         * 0.1 scaled by 10^9; the float literal makes the result about, not exactly, 10^8.
         */
        public long Exposure_Time = (long)(0.1f * Math.pow(10, 9));
        public int Iso = 100;
        public int Iso_ISP = 100;
    }

    /**
     * Defaults used until setHdrParams receives a non-null array.
     */
    public class HdrParams {
        public int Input_Num = 3;
        public int EV_Normal = 0;
        public int EV_Negative = -3;
        public int EV_Positive = 3;
        public int Skip_Frame = -1;
        public int Contrast = 8;
        public int Total_Frame_Number = HDR_TOTAL_FRAMES;
    }

    /**
     * Non-static inner class, so it can only be constructed through an enclosing AutoHdrParameter
     * instance.
     */
    public  class CaptureTimeParams
    {
        public long time_TouchDevice_Start = -1;
        public long time_TouchDevice_End = -1;
        public long time_Capture_Base = -1;

        /**
         * The constructor always overwrites the -1 initial values with the three stamps, in order.
         */
        public CaptureTimeParams(long stamp1, long stamp2, long stamp3)
        {
            time_TouchDevice_Start = stamp1;
            time_TouchDevice_End = stamp2;
            time_Capture_Base = stamp3;
        }
    }

};
