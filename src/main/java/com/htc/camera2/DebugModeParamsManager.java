/*
 * Reads debug tuning values from a text configuration file on the system partition and caches each
 * one in a static field the first time its getter runs. Two master switches gate the rest:
 * isEnableDebugMode, which is false on non-debug builds without touching the file, and
 * isEnableForceSettingDebugMode, which reads the file on any build. Each getter checks its switch
 * and caches false, 0, 0.0f or an empty string when the switch is off. Otherwise it looks up its
 * tag through getStringDebugParams and parses the bracketed text. A cached value is never cleared,
 * so later edits to the file are seen only after the process restarts.
 */
package com.htc.camera2;

import com.htc.camera2.io.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DebugModeParamsManager 
{
	
	/**
	 * Null means not yet resolved; isEnableDebugMode fills it on first call, and every debug-gated
	 * getter reads it through that method.
	 */
	private static Boolean m_EnableDebugMode = null;
	/**
	 * Null until isEnableForceSettingDebugMode first runs; it gates only the ForceSetting values
	 * below.
	 */
	private static Boolean m_EnableForceSettingDebugMode = null;

	/**
	 * Each dual-camera value stays null until its getter first runs, then holds either the file
	 * value or the default cached while debug mode is off.
	 */
	private static Boolean m_DualCam_EnabledOnFrontCam = null;
	private static Boolean m_DualCam_EnabledOnMainCam = null;
	private static String m_DualCam_MainCam_SubCamId = null;
	private static String m_DualCam_FrontCam_SubCamId = null;
	private static Boolean m_DualCam_EncodeSubCamFrame = null;
	private static Boolean m_DualCam_DumpRefocusSrcYUVFrame = null;
	private static Boolean m_DualCam_TestData_LoadTestFrame = null;
	private static Integer m_DualCam_TestData_MainImg_Width = null;
	private static Integer m_DualCam_TestData_MainImg_Height = null;
	private static String m_DualCam_TestData_MainImgPath = null;
	private static String m_DualCam_TestData_SubImgPath = null;
	private static String m_DualCam_TestData_CalibrationPath = null;
	private static Integer m_DualCam_TestData_Orientation = null;
	private static Integer m_DualCam_TestData_ImageDegree = null;
	private static Float m_DualCam_TestData_FOV = null;
	private static Integer m_DualCam_TestData_Refocus_X = null;
	private static Integer m_DualCam_TestData_Refocus_Y = null;
	private static Integer m_DualCam_TestData_BlurLevel = null;
	
	/**
	 * AutoHDR flags, gated by the same debug switch as the dual-camera values.
	 */
	private static Boolean m_AutoHDR_ShowDumpAutoHDRFrameBtn = null;
	private static Boolean m_AutoHDR_EnablePhotoSolidDebugUI = null;
	private static Boolean m_AutoHDR_ForceCaptureBurstPhotoSolid = null;
	
	/**
	 * Force-setting values, gated only by the force-setting switch, so they do not need debug mode
	 * to be on.
	 */
	private static Integer m_ForceSetting_PreviewWidth = null;
	private static Integer m_ForceSetting_PreviewHeight = null;
	private static Integer m_ForceSetting_PictureWidth = null;
	private static Integer m_ForceSetting_PictureHeight = null;
	private static Boolean m_ForceSetting_DisablePicYuvStream = null;
	private static Boolean m_ForceSetting_DisableFaceDetection = null;

	
	/**
	 * Short form used by the debug-gated getters: it requires debug mode, ignores the
	 * force-setting switch, and logs each match when dump is true.
	 */
	public static String getStringDebugParams(String strTag , boolean dump)
	{
		return getStringDebugParams( strTag ,dump, true, false);
	}

	/**
	 * Returns the text between the first '[' and the first ']' of the last line that starts with
	 * strTag. The result is empty when a required switch is off, the file is missing, no line
	 * matches, or reading fails before any match. bNeedCheckDebugROM and bIsForceSetting pick
	 * which switch is required.
	 */
	public static String getStringDebugParams(String strTag , boolean dump, boolean bNeedCheckDebugROM, boolean bIsForceSetting)
	{
		
		String strRet = "";
		String strFilePathDebugModeParams = "/system/etc/DebugModeParams.conf";
		
		File file;
	
		// The two master-switch getters pass false here. If isEnableDebugMode passed true, this
		// check would call back into it while its cache is still null and recurse without end.
		if (bNeedCheckDebugROM && !isEnableDebugMode()) return strRet;

		// ForceSetting getters pass true here with bNeedCheckDebugROM false, so only the
		// force-setting switch must be on.
		if (bIsForceSetting && !isEnableForceSettingDebugMode()) return strRet;
		
		try
		{
			file = new File(strFilePathDebugModeParams);

			if(file.exists())
			{
				BufferedReader buffReader = null;
				try
				{
					buffReader = new BufferedReader (new FileReader(file));
					String strLine = "";
					// The loop has no break, so when several lines start with the tag, the last
					// one wins. Matching is by prefix, so a tag also matches lines for any longer
					// tag that begins with it.
					while((strLine = buffReader.readLine()) != null) 
					{
						if(strLine.startsWith(strTag))
						{ 
							// Example: the line 'DualCam_TestData_Refocus_X=[320]' yields '320'.
							// If the line has no '[', the start index is 0 and the tag text is
							// included. If it has no ']', substring throws and the outer catch
							// handles it.
							strRet = strLine.substring(strLine.indexOf("[")+1, strLine.indexOf("]"));
							if (dump) LOG.W("DebugModeParamsManager", "getStringDebugParams() - "+strTag+" strRet :["+strRet+"]");
							
						}							
					}				
				}
				finally
				{
					// Closing in finally releases the reader whether the loop ends or throws; any
					// exception still reaches the outer catch.
					FileUtility.closeSilently(buffReader);
				}
			}
			else
			{            
				LOG.E("DebugModeParamsManager", "getStringDebugParams() - file is not exist");
			}		
		}
		catch(Throwable ex) {
			// Any failure, such as a matched line with no ']', is logged here. The value found so
			// far is returned: empty, or the text of an earlier matching line.
			LOG.E("DebugModeParamsManager", "getStringDebugParams() - ex:"+ex);
		}				
		return strRet;
	}
	
	public static boolean isEnableDebugMode()
	{
		if (m_EnableDebugMode == null)
		{
			// On a non-debug build the file is never read for this switch. Since each debug-gated
			// getter checks this first, they all cache their defaults.
			if (!LOG.DEBUG)
			{
				LOG.W("DebugModeParamsManager", "isEnableDebugMode() Not debug rom");
				m_EnableDebugMode = false;
			}
			else
			{
				// Both gates are off in this call, so it reads the file directly. Boolean.valueOf
				// gives true only for 'true' in any letter case, so an empty result gives false.
				m_EnableDebugMode = Boolean.valueOf(getStringDebugParams("EnableDebugMode",true, false, false));
			}
			
			
			LOG.W("DebugModeParamsManager", "isEnableDebugMode():" + m_EnableDebugMode);
		}
		return m_EnableDebugMode;
	}
	
	public static boolean isEnableForceSettingDebugMode()
	{
		if (m_EnableForceSettingDebugMode == null)
		{
			// Unlike isEnableDebugMode, there is no LOG.DEBUG check here, so this switch is read
			// from the file on any build; absent or non-'true' text gives false.
			m_EnableForceSettingDebugMode = Boolean.valueOf(getStringDebugParams("EnableForceSettingDebugMode",true, false, false));
			
			LOG.W("DebugModeParamsManager", "isEnableForceSettingDebugMode():" + m_EnableForceSettingDebugMode);
		}
		return m_EnableForceSettingDebugMode;
	}
	
	
	/**
	 * Empty when debug mode is off; otherwise the raw bracketed text, which is also empty when the
	 * tag or file is absent.
	 */
	public static String getDualCam_MainCam_SubCamId()
	{
		if (m_DualCam_MainCam_SubCamId == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_MainCam_SubCamId = "";
			}
			else
			{
				m_DualCam_MainCam_SubCamId = getStringDebugParams("DualCam_MainCam_SubCamId",true);
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_MainCam_SubCamId():" + m_DualCam_MainCam_SubCamId);
		}
		return m_DualCam_MainCam_SubCamId;
	}
	
	/**
	 * Same rule as the main-camera id, under its own tag.
	 */
	public static String getDualCam_FrontCam_SubCamId()
	{
		if (m_DualCam_FrontCam_SubCamId == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_FrontCam_SubCamId = "";
			}
			else
			{
				m_DualCam_FrontCam_SubCamId = getStringDebugParams("DualCam_FrontCam_SubCamId",true);
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_FrontCam_SubCamId():" + m_DualCam_FrontCam_SubCamId);
		}
		return m_DualCam_FrontCam_SubCamId;
	}
	
	/**
	 * Like the other debug-gated boolean getters, this is false when debug mode is off, and
	 * otherwise true only when the tag's text is 'true' in any letter case.
	 */
	public static boolean isDualCam_EncodeSubCamFrame()
	{
		if (m_DualCam_EncodeSubCamFrame == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_EncodeSubCamFrame = false;
			}
			else
			{
				m_DualCam_EncodeSubCamFrame = Boolean.valueOf(getStringDebugParams("DualCam_EncodeSubCamFrame",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "isDualCam_EncodeSubCamFrame():" + m_DualCam_EncodeSubCamFrame);
		}
		return m_DualCam_EncodeSubCamFrame;
	}
	
	public static boolean isDualCam_DumpRefocusSrcYUVFrame()
	{
		if (m_DualCam_DumpRefocusSrcYUVFrame == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_DumpRefocusSrcYUVFrame = false;
			}
			else
			{
				m_DualCam_DumpRefocusSrcYUVFrame = Boolean.valueOf(getStringDebugParams("DualCam_DumpRefocusSrcYUVFrame",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "isDualCam_DumpRefocusSrcYUVFrame():" + m_DualCam_DumpRefocusSrcYUVFrame);
		}
		return m_DualCam_DumpRefocusSrcYUVFrame;
	}
	
	public static boolean isDualCam_TestData_LoadTestFrame()
	{
		if (m_DualCam_TestData_LoadTestFrame == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_TestData_LoadTestFrame = false;
			}
			else
			{
				m_DualCam_TestData_LoadTestFrame =  Boolean.valueOf(getStringDebugParams("DualCam_TestData_LoadTestFrame",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "isDualCam_TestData_LoadTestFrame():" + m_DualCam_TestData_LoadTestFrame);
		}
		return m_DualCam_TestData_LoadTestFrame;
	}
	
	/**
	 * Parsed with Integer.valueOf, so the bracketed text must be a decimal integer such as '1920';
	 * the off-mode default is 0.
	 */
	public static int getDualCam_TestData_MainImg_Width()
	{
		if (m_DualCam_TestData_MainImg_Width == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_TestData_MainImg_Width = 0;
			}
			else
			{
				// If the parse throws, the exception goes to the caller and the field stays null,
				// so the next call reads the file again.
				m_DualCam_TestData_MainImg_Width =  Integer.valueOf(getStringDebugParams("DualCam_TestData_MainImg_Width",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_TestData_MainImg_Width():" + m_DualCam_TestData_MainImg_Width);
		}
		return m_DualCam_TestData_MainImg_Width;
	}
	
	public static int getDualCam_TestData_MainImg_Height()
	{
		if (m_DualCam_TestData_MainImg_Height == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_TestData_MainImg_Height = 0;
			}
			else
			{
				m_DualCam_TestData_MainImg_Height =  Integer.valueOf(getStringDebugParams("DualCam_TestData_MainImg_Height",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_TestData_MainImg_Height():" + m_DualCam_TestData_MainImg_Height);
		}
		return m_DualCam_TestData_MainImg_Height;
	}
	
	/**
	 * Returned exactly as written between the brackets; empty when debug mode is off or the tag is
	 * absent.
	 */
	public static String getDualCam_TestData_MainImgPath()
	{
		if (m_DualCam_TestData_MainImgPath == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_TestData_MainImgPath = "";
			}
			else
			{
				m_DualCam_TestData_MainImgPath = getStringDebugParams("DualCam_TestData_MainImgPath",true);
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_TestData_MainImgPath():" + m_DualCam_TestData_MainImgPath);
		}
		return m_DualCam_TestData_MainImgPath;
	}
	
	public static String getDualCam_TestData_SubImgPath()
	{
		if (m_DualCam_TestData_SubImgPath == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_TestData_SubImgPath = "";
			}
			else
			{
				m_DualCam_TestData_SubImgPath = getStringDebugParams("DualCam_TestData_SubImgPath",true);
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_TestData_SubImgPath():" + m_DualCam_TestData_SubImgPath);
		}
		return m_DualCam_TestData_SubImgPath;
	}
	
	public static String getDualCam_TestData_CalibrationPath()
	{
		if (m_DualCam_TestData_CalibrationPath == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_TestData_CalibrationPath = "";
			}
			else
			{
				m_DualCam_TestData_CalibrationPath = getStringDebugParams("DualCam_TestData_CalibrationPath",true);
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_TestData_CalibrationPath():" + m_DualCam_TestData_CalibrationPath);
		}
		return m_DualCam_TestData_CalibrationPath;
	}
	
	/**
	 * Integer value parsed like the image size; 0 when debug mode is off.
	 */
	public static int getDualCam_TestData_Orientation()
	{
		if (m_DualCam_TestData_Orientation == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_TestData_Orientation = 0;
			}
			else
			{
				m_DualCam_TestData_Orientation =  Integer.valueOf(getStringDebugParams("DualCam_TestData_Orientation",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_TestData_Orientation():" + m_DualCam_TestData_Orientation);
		}
		return m_DualCam_TestData_Orientation;
	}
	
	public static int getDualCam_TestData_ImageDegree()
	{
		if (m_DualCam_TestData_ImageDegree == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_TestData_ImageDegree = 0;
			}
			else
			{
				m_DualCam_TestData_ImageDegree =  Integer.valueOf(getStringDebugParams("DualCam_TestData_ImageDegree",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_TestData_ImageDegree():" + m_DualCam_TestData_ImageDegree);
		}
		return m_DualCam_TestData_ImageDegree;
	}
	
	/**
	 * Float.valueOf accepts decimal text such as '62.5'; the off-mode default is 0.0f.
	 */
	public static float getDualCam_TestData_FOV()
	{
		if (m_DualCam_TestData_FOV == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_TestData_FOV = 0.0f;
			}
			else
			{
				m_DualCam_TestData_FOV =  Float.valueOf(getStringDebugParams("DualCam_TestData_FOV",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_TestData_FOV():" + m_DualCam_TestData_FOV);
		}
		return m_DualCam_TestData_FOV;
	}
	
	/**
	 * The X and Y of the refocus point are read under separate tags, each defaulting to 0.
	 */
	public static int getDualCam_TestData_Refocus_X()
	{
		if (m_DualCam_TestData_Refocus_X == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_TestData_Refocus_X = 0;
			}
			else
			{
				m_DualCam_TestData_Refocus_X =  Integer.valueOf(getStringDebugParams("DualCam_TestData_Refocus_X",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_TestData_Refocus_X():" + m_DualCam_TestData_Refocus_X);
		}
		return m_DualCam_TestData_Refocus_X;
	}
	
	public static int getDualCam_TestData_Refocus_Y()
	{
		if (m_DualCam_TestData_Refocus_Y == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_TestData_Refocus_Y = 0;
			}
			else
			{
				m_DualCam_TestData_Refocus_Y =  Integer.valueOf(getStringDebugParams("DualCam_TestData_Refocus_Y",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_TestData_Refocus_Y():" + m_DualCam_TestData_Refocus_Y);
		}
		return m_DualCam_TestData_Refocus_Y;
	}
	
	/**
	 * Same integer rule as above; 0 when debug mode is off.
	 */
	public static int getDualCam_TestData_BlurLevel()
	{
		if (m_DualCam_TestData_BlurLevel == null)
		{
			if (!isEnableDebugMode())
			{
				m_DualCam_TestData_BlurLevel = 0;
			}
			else
			{
				m_DualCam_TestData_BlurLevel =  Integer.valueOf(getStringDebugParams("DualCam_TestData_BlurLevel",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "getDualCam_TestData_BlurLevel():" + m_DualCam_TestData_BlurLevel);
		}
		return m_DualCam_TestData_BlurLevel;
	}
	
	/**
	 * Same boolean rule as the dual-camera flags: false unless debug mode is on and the text is
	 * 'true'.
	 */
	public static boolean isAutoHDR_ShowDumpAutoHDRFrameBtn()
	{
		if (m_AutoHDR_ShowDumpAutoHDRFrameBtn == null)
		{
			if (!isEnableDebugMode())
			{
				m_AutoHDR_ShowDumpAutoHDRFrameBtn = false;
			}
			else
			{
				m_AutoHDR_ShowDumpAutoHDRFrameBtn = Boolean.valueOf(getStringDebugParams("AutoHDR_ShowDumpAutoHDRFrameBtn",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "isAutoHDR_ShowDumpAutoHDRFrameBtn():" + m_AutoHDR_ShowDumpAutoHDRFrameBtn);
		}
		return m_AutoHDR_ShowDumpAutoHDRFrameBtn;
	}
	
	public static boolean isAutoHDR_EnablePhotoSolidDebugUI()
	{
		if (m_AutoHDR_EnablePhotoSolidDebugUI == null)
		{
			if (!isEnableDebugMode())
			{
				m_AutoHDR_EnablePhotoSolidDebugUI = false;
			}
			else
			{
				m_AutoHDR_EnablePhotoSolidDebugUI = Boolean.valueOf(getStringDebugParams("AutoHDR_EnablePhotoSolidDebugUI",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "isAutoHDR_EnablePhotoSolidDebugUI():" + m_AutoHDR_EnablePhotoSolidDebugUI);
		}
		return m_AutoHDR_EnablePhotoSolidDebugUI;
	}
	
	public static boolean isAutoHDR_ForceCaptureBurstPhotoSolid()
	{
		if (m_AutoHDR_ForceCaptureBurstPhotoSolid == null)
		{
			if (!isEnableDebugMode())
			{
				m_AutoHDR_ForceCaptureBurstPhotoSolid = false;
			}
			else
			{
				m_AutoHDR_ForceCaptureBurstPhotoSolid = Boolean.valueOf(getStringDebugParams("AutoHDR_ForceCaptureBurstPhotoSolid",true));
			}
			
			
			LOG.W("DebugModeParamsManager", "isAutoHDR_ForceCaptureBurstPhotoSolid():" + m_AutoHDR_ForceCaptureBurstPhotoSolid);
		}
		return m_AutoHDR_ForceCaptureBurstPhotoSolid;
	}
	
	
	/**
	 * Gated by isEnableForceSettingDebugMode instead of the debug switch, so it can return a file
	 * value even on a build where isEnableDebugMode is false.
	 */
	public static int getForceSetting_PreviewWidth()
	{
		if (m_ForceSetting_PreviewWidth == null)
		{
			if (!isEnableForceSettingDebugMode())
			{
				m_ForceSetting_PreviewWidth = 0;
			}
			else
			{
				// Arguments (true, false, true): log the match, skip the debug-mode check, and
				// require the force-setting switch, which was already confirmed above.
				m_ForceSetting_PreviewWidth =  Integer.valueOf(getStringDebugParams("ForceSetting_PreviewWidth",true, false, true));
			}
			
			
			LOG.W("DebugModeParamsManager", "getForceSetting_PreviewWidth():" + m_ForceSetting_PreviewWidth);
		}
		return m_ForceSetting_PreviewWidth;
	}
	
	public static int getForceSetting_PreviewHeight()
	{
		if (m_ForceSetting_PreviewHeight == null)
		{
			if (!isEnableForceSettingDebugMode())
			{
				m_ForceSetting_PreviewHeight = 0;
			}
			else
			{
				m_ForceSetting_PreviewHeight =  Integer.valueOf(getStringDebugParams("ForceSetting_PreviewHeight",true, false, true));
			}
			
			
			LOG.W("DebugModeParamsManager", "getForceSetting_PreviewHeight():" + m_ForceSetting_PreviewHeight);
		}
		return m_ForceSetting_PreviewHeight;
	}
	
	
	/**
	 * Picture size follows the same force-setting integer rule as the preview size.
	 */
	public static int getForceSetting_PictureWidth()
	{
		if (m_ForceSetting_PictureWidth == null)
		{
			if (!isEnableForceSettingDebugMode())
			{
				m_ForceSetting_PictureWidth = 0;
			}
			else
			{
				m_ForceSetting_PictureWidth =  Integer.valueOf(getStringDebugParams("ForceSetting_PictureWidth",true, false, true));
			}
			
			
			LOG.W("DebugModeParamsManager", "getForceSetting_PictureWidth():" + m_ForceSetting_PictureWidth);
		}
		return m_ForceSetting_PictureWidth;
	}
	
	public static int getForceSetting_PictureHeight()
	{
		if (m_ForceSetting_PictureHeight == null)
		{
			if (!isEnableForceSettingDebugMode())
			{
				m_ForceSetting_PictureHeight = 0;
			}
			else
			{
				m_ForceSetting_PictureHeight =  Integer.valueOf(getStringDebugParams("ForceSetting_PictureHeight",true, false, true));
			}
			
			
			LOG.W("DebugModeParamsManager", "getForceSetting_PictureHeight():" + m_ForceSetting_PictureHeight);
		}
		return m_ForceSetting_PictureHeight;
	}
	
	/**
	 * False when force-setting mode is off; otherwise true only for 'true' text in any letter
	 * case.
	 */
	public static boolean isForceSetting_DisablePicYuvStream()
	{
		if (m_ForceSetting_DisablePicYuvStream == null)
		{
			if (!isEnableForceSettingDebugMode())
			{
				m_ForceSetting_DisablePicYuvStream = false;
			}
			else
			{
				m_ForceSetting_DisablePicYuvStream = Boolean.valueOf(getStringDebugParams("ForceSetting_DisablePicYuvStream",true, false, true));
			}
			
			
			LOG.W("DebugModeParamsManager", "isForceSetting_DisablePicYuvStream():" + m_ForceSetting_DisablePicYuvStream);
		}
		return m_ForceSetting_DisablePicYuvStream;
	}
	
	
	/**
	 * With force-setting mode off this caches false, like the other flags. With the mode on, an
	 * absent tag gives false.
	 */
	public static boolean isForceSetting_DisableFaceDetection()
	{
		if (m_ForceSetting_DisableFaceDetection == null)
		{
			if (!isEnableForceSettingDebugMode())
			{
				m_ForceSetting_DisableFaceDetection = false;
			}
			else
			{
				m_ForceSetting_DisableFaceDetection = Boolean.valueOf(getStringDebugParams("ForceSetting_DisableFaceDetection",true, false, true));
			}
			
			
			LOG.W("DebugModeParamsManager", "isForceSetting_DisableFaceDetection():" + m_ForceSetting_DisableFaceDetection);
		}
		return m_ForceSetting_DisableFaceDetection;
	}
	
	
}
