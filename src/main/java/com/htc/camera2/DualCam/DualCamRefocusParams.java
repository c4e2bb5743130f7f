/*
 * Holds the inputs and output target for one refocus run: the main, sub and refocused images, the
 * working and ISP sizes, the focus point and the blur level. DualCamEngine checks it with isValid
 * and then copies its fields into native parameter objects.
 */
package com.htc.camera2.DualCam;

import android.graphics.Point;

import com.htc.camera2.HTCImage;
import com.htc.camera2.LOG;

public class DualCamRefocusParams
{

    public HTCImage MainImage;
    public HTCImage SubImage;
    public HTCImage RefocusedImage;

    /**
     * This is the working frame size used for both images, and it also bounds the refocus point.
     */
    public int nImgWidth;
    public int nImgHeight;

    /**
     * These values are passed as the full main and sub camera sizes, and each must be positive.
     */
    public int nImgIspWidth_Main;
    public int nImgIspHeight_Main;
    public int nImgIspWidth_Sub;
    public int nImgIspHeight_Sub;

    public int nRefocusPointX;
    public int nRefocusPointY;
    public int nRefocusBlurLevel; // 0 ~ 100

    /**
     * These fields are set by the constructor but are neither checked by isValid nor read by
     * DualCamEngine.
     */
    public Point ptRefocusPos;
    public int RefocueBlurLevel;

    public DualCamRefocusParams()
    {
        ptRefocusPos = new Point(0 , 0);
        RefocueBlurLevel =0;
    }

    /**
     * Checks positive sizes first, then non-null images, then the focus point and blur level
     * ranges, and logs only the first check that fails. The point bounds are inclusive: with
     * nImgWidth 4000, an X of 4000 passes while 4001 fails.
     */
    public boolean isValid()
    {
        boolean bRet = false;

        // The do-while(false) lets each failed check break straight to the return with bRet still
        // false.
        do
        {
            if( nImgIspWidth_Main <= 0  ){
                LOG.W("DualCamRefocusParams" , "DualCamRefocusParams nImgIspWidth_Main is invalid. "+nImgIspWidth_Main );
                break;
            }
            if( nImgIspHeight_Main <= 0 ){
                LOG.W("DualCamRefocusParams" , "DualCamRefocusParams nImgIspHeight_Main is invalid. "+nImgIspHeight_Main );
                break;
            }
            if( nImgIspWidth_Sub <= 0  ){
                LOG.W("DualCamRefocusParams" , "DualCamRefocusParams nImgIspWidth_Sub is invalid. "+nImgIspWidth_Sub );
                break;
            }
            if( nImgIspHeight_Sub <= 0 ){
                LOG.W("DualCamRefocusParams" , "DualCamRefocusParams nImgIspHeight_Sub is invalid. "+nImgIspHeight_Sub );
                break;
            }

            if( nImgWidth <= 0 )
            {
                LOG.W("DualCamRefocusParams" , "DualCamRefocusParams nImgWidth is invalid. "+nImgWidth );
                break;
            }

            if( nImgHeight <= 0 )
            {
                LOG.W("DualCamRefocusParams" , "DualCamRefocusParams nImgHeight is invalid. "+nImgHeight );
                break;
            }

            if (MainImage == null )
            {
                LOG.W("DualCamRefocusParams" , "DualCamRefocusParams MainImage is invalid." );
                break;
            }
            if (SubImage == null )
            {
                LOG.W("DualCamRefocusParams" , "DualCamRefocusParams SubImage is invalid." );
                break;
            }
            if (RefocusedImage == null )
            {
                LOG.W("DualCamRefocusParams" , "DualCamRefocusParams RefocusedImage is invalid." );
                break;
            }

            if( nRefocusPointX < 0 || nRefocusPointX > nImgWidth )
            {
                LOG.W("DualCamRefocusParams" , "DualCamRefocusParams nRefocusPointX is invalid."+nRefocusPointX );
                break;
            }
            if( nRefocusPointY < 0 || nRefocusPointY > nImgHeight )
            {
                LOG.W("DualCamRefocusParams" , "DualCamRefocusParams nRefocusPointY is invalid."+nRefocusPointY );
                break;
            }
            if( nRefocusBlurLevel < 0 || nRefocusBlurLevel > 100 )
            {
                LOG.W("DualCamRefocusParams" , "DualCamRefocusParams nRefocusBlurLevel is invalid."+nRefocusBlurLevel );
                break;
            }

            // Reached only when no check broke out.
            bRet = true;
        } while (false);

        return bRet;
    }
}
