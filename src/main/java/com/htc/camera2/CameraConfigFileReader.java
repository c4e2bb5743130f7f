/*
 * Loads camera capability settings once, when the class is initialised, and serves them through
 * static getters. The static block creates empty per-camera lists, then readConfigFile reads the
 * main and front sensor description files under /sys, uses the flags they set to choose which
 * resolution control file under /system/etc to open, and hands each line to a parse method picked
 * by the text before its first "=". The parsers fill the shared static hashtables and flags,
 * ordering values with the three comparators for pixel area, whole numbers and shutter fractions.
 * The getters return the stored tables and lists themselves, so whatever a caller changes is seen
 * by every other caller.
 */
package com.htc.camera2;

import com.htc.camera2.debug.Profiler;
import com.htc.camera2.io.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A reader that reads camera config file and provide related API.
 */
public class CameraConfigFileReader
{
    // The class used to compare Resolution
	private static class ResolutionComparator implements Comparator<Resolution>
	{
        // Compare two Resolution object => greater size first
        @Override
        public int compare(Resolution lhs, Resolution rhs)
        {
        	// Orders by pixel area, largest first: a smaller left area gives 1, an equal area 0,
        	// and a larger one keeps the initial -1. For 4000x3000 (12,000,000) against 1920x1080
        	// (2,073,600) the result is -1, so 4000x3000 sorts ahead. If either side is null the
        	// warning is logged and -1 is returned.
        	int outputInt = -1;
        	if(lhs != null && rhs != null)
        	{
	        	if(lhs.getHeight() * lhs.getWidth() < rhs.getHeight() * rhs.getWidth())
	        		outputInt = 1;
	        	else if(lhs.getHeight() * lhs.getWidth() == rhs.getHeight() * rhs.getWidth())
	        		outputInt = 0;
        	}
        	else
        		LOG.W("CameraConfigFileReader", "compare() - Failed to campare.");
        	
            return outputInt;
        }
	}
	
	
   
	// The class used to compare Iso
	private static class IsoComparator implements Comparator<String>
	{
        // Compare two ISO values => smaller value first
        @Override
        public int compare(String lhs, String rhs)
        {
        	// Orders whole numbers ascending. If the left value contains "ISO", both values lose
        	// their first three characters before parsing, so both are expected to carry the
        	// prefix; otherwise both are parsed whole. "ISO100" against "ISO800" compares 100 with
        	// 800 and gives a negative result. A null input, or a value that is not an integer,
        	// makes the method log and return -1.
        	int outputInt = -1;
        	if(lhs != null && rhs != null)
        	{
        		try
        		{
		        	Integer lhsInt = null;
		        	Integer rhsInt = null;
		        	
		        	if(lhs.contains("ISO"))
		        	{
		        		lhsInt = Integer.parseInt(lhs.substring(3));
		        		rhsInt = Integer.parseInt(rhs.substring(3));
		        	}
		        	else
		        	{
		        		lhsInt = Integer.parseInt(lhs);
		        		rhsInt = Integer.parseInt(rhs);
		        	}
		        	
		        	outputInt = lhsInt.compareTo(rhsInt);
        		}
        		catch(NumberFormatException e)
        		{
        			LOG.E("CameraConfigFileReader", "compare() - Failed to campare.", e);
        		}
        	}
        	else
        		LOG.W("CameraConfigFileReader", "compare() - Failed to campare.");
        	
            return outputInt;
        }

	}
	
	// The class used to compare shutter speed
	private static class ShutterComparator implements Comparator<String>
	{
        // Compare two shutter speed values => smaller value first
        @Override
        public int compare(String lhs, String rhs)
        {
        	// A null on either side is logged and gives -1.
        	int outputInt = -1;
        	if(lhs != null && rhs != null)
        	{
        		try
        		{
		        	// Each value is a number or a fraction "a/b": "1/250" becomes 0.004 and "2"
		        	// becomes 2.0, so "1/250" sorts before "2". Anything after a second slash is
		        	// ignored, and a part that is not a float makes the method log and return -1.
		        	String lhs_values[] = lhs.split("/");
		        	String rhs_values[] = rhs.split("/");
		        	Float lhsFloat = Float.parseFloat(lhs_values[0]) / (lhs_values.length > 1 ? Float.parseFloat(lhs_values[1]) : 1.0f);
		        	Float rhsFloat = Float.parseFloat(rhs_values[0]) / (rhs_values.length > 1 ? Float.parseFloat(rhs_values[1]) : 1.0f);
		        	
		        	outputInt = lhsFloat.compareTo(rhsFloat);
        		}
        		catch(NumberFormatException e)
        		{
        			LOG.E("CameraConfigFileReader", "compare() - Failed to campare.", e);
        		}
        	}
        	else
        		LOG.W("CameraConfigFileReader", "compare() - Failed to campare.");
        	
            return outputInt;
        }

	}
	
	
	/*-------------------------------------------------------------
	 * Private enumerations
	 *-------------------------------------------------------------*/
	// The type of configuration.
	private enum ConfigType
	{
		/**
		 * Each constant stands for one header prefix recognised in readConfigFile. RESOLUTION is
		 * also the value a line keeps when its header is unknown; such a line reaches
		 * parseResolutionString with no camera type and is dropped there.
		 */
		RESOLUTION,
		ISO,
		VIDEO_RESOLUTION,
		DEFAULT_VIDEO_RESOLUTION,
		SHUTTER_SPEED,
		SHUTTER_SPEED_MARKER,
		DIS,
		HYPERLAPSE,
		SLOWMOTION,
		MAIN_CAM_RAW,
		FOCUS_DISTANCE,
		ADJ_WHILE_AE_LOCK,
		USE_CUSTOM_ISO_SHUTTERSPEED,
		VIDEO_AF
	}
	
	/*-------------------------------------------------------------
	 * Private variables
	 *-------------------------------------------------------------*/
	// Flag to indicate whether the driver supported resolution lists ("M=", "F=") are parsed
	private static boolean m_ParseDriverSupportedResolutionList = false;
	
	// Lists which is parsed from configuration file
	private static Hashtable<CameraType, List<Resolution>> m_DefaultResolutions = new Hashtable<CameraType, List<Resolution>>();
	/**
	 * Video presets per camera, holding only sizes that parseVideoResolutionString matched to a
	 * shared Resolution constant, largest first.
	 */
	private static Hashtable<CameraType, List<Resolution>> m_VideoResolutions = new Hashtable<CameraType, List<Resolution>>();
	/**
	 * Every video size read for a camera, recognised or not, in file order and unsorted.
	 */
	private static Hashtable<CameraType, List<Resolution>> m_AllVideoResolutions = new Hashtable<CameraType, List<Resolution>>();
	/**
	 * Plain "WxH" strings from "M=" and "F=" lines; those lines are skipped while
	 * m_ParseDriverSupportedResolutionList keeps its initial false.
	 */
	private static Hashtable<CameraType, List<String>> m_DriverSupportedResolutions = new Hashtable<CameraType, List<String>>();
	/**
	 * ISO choices per camera: "auto" first, then "ISO"-prefixed values ascending. A list is
	 * created only when an ISO line for that camera is read, so a camera without one maps to
	 * nothing.
	 */
	private static Hashtable<CameraType, List<String>> m_DriverSupportedIsoValue = new Hashtable<CameraType, List<String>>();
	/**
	 * Bare ISO numbers, ascending, filled together with the list above but without "auto".
	 */
	private static Hashtable<CameraType, List<String>> m_DriverSupportedIsoRawValue = new Hashtable<CameraType, List<String>>();
	/**
	 * Shutter speeds as written in the file, ascending by value; only the main camera has a header
	 * that fills this table.
	 */
	private static Hashtable<CameraType, List<String>> m_DriverSupportedShutterSpeedList = new Hashtable<CameraType, List<String>>();
	/**
	 * Marker shutter speeds, kept apart from the plain list but parsed and sorted the same way;
	 * again only the main camera is filled.
	 */
	private static Hashtable<CameraType, List<String>> m_DriverSupportedShutterSpeedMarkerList = new Hashtable<CameraType, List<String>>();
	/**
	 * Default video size per camera from the *_VIDEO_DEFAULT lines; the last such line for a
	 * camera wins.
	 */
	private static Hashtable<CameraType, Resolution> m_DefaultVideoResolution = new Hashtable<CameraType, Resolution>();
	/**
	 * Focus distances as strings; only the M_FOCUS_DISTANCE header fills it, so only the main
	 * camera has an entry.
	 */
	private static Hashtable<CameraType, List<String>> m_DriverSupportedFocusDistanceValue = new Hashtable<CameraType, List<String>>();
	/**
	 * Set by the two sensor readers; mIsFrontCamera2M and mIsMainCameraOVSensor only steer which
	 * config file readConfigFile opens.
	 */
	private static boolean mIsFrontCamera2M = false;
	private static boolean mIsMainCameraOVSensor = false;
	private static boolean m_VideoDISOptionSupportedType = false;
	private static boolean mHyperlapseSupported = false;
	private static boolean mSlowmotionSupported = false;
	private static boolean mMainCamRawSupported = false;
	private static boolean mMainCameraUltraPixelSupported = false;
	private static boolean mFrontCameraUltraPixelSupported = false;
	private static boolean mMainCameraSuperResolutionSupported = false;
	/**
	 * Starts true, unlike its main-camera twin, so it stays true if the front sensor file cannot
	 * be read or its first line is null.
	 */
	private static boolean mFrontCameraSuperResolutionSupported = true;
	/**
	 * Set when any M_RAW= line is present, whatever its value, whereas mMainCamRawSupported
	 * follows the value itself.
	 */
	private static boolean mMainCamRawConfigPresented = false;
	private static boolean mUseCustomIsoShutterspeed = false;
	private static boolean mExposureAdjustAfterLockSupported = false;
	// Whether AF is enabled in video recording by default
	private static boolean mVideoAFByDefault = false;
	
	/**
	 * Resolution strings listed after "ultrapixel=" in a sensor description; null unless that
	 * keyword was found.
	 */
	private static String[] mMainCameraUltraPixelResolutions = null;
	private static String[] mFrontCameraUltraPixelResolutions = null;
	
	/*-------------------------------------------------------------
	 * Static constructor
	 *-------------------------------------------------------------*/
	static
	{
		// Only Main, Main3D and Front get photo lists, and only Main and Front get the driver,
		// video and all-video lists. The resolution and video parsers log an error when a type has
		// no list instead of creating one, while the ISO, shutter and focus parsers create theirs
		// on demand.
		ArrayList<Resolution> defaultResolutionListMain = new ArrayList<Resolution>();
		ArrayList<Resolution> defaultResolutionListMain3D = new ArrayList<Resolution>();
		ArrayList<Resolution> defaultResolutionListFront = new ArrayList<Resolution>();
		m_DefaultResolutions.put(CameraType.Main, defaultResolutionListMain);
		m_DefaultResolutions.put(CameraType.Main3D, defaultResolutionListMain3D);
		m_DefaultResolutions.put(CameraType.Front, defaultResolutionListFront);
		
		// Add driver support resolution list
		ArrayList<String> defaultSupportedResolutionListMain = new ArrayList<String>();
		ArrayList<String> defaultSupportedResolutionListFront = new ArrayList<String>();
		m_DriverSupportedResolutions.put(CameraType.Main, defaultSupportedResolutionListMain);
		m_DriverSupportedResolutions.put(CameraType.Front, defaultSupportedResolutionListFront);
		
		// Add video resolution list
		ArrayList<Resolution> videoDefaultResolutionListMain = new ArrayList<Resolution>();
		ArrayList<Resolution> videoDefaultResolutionListFront = new ArrayList<Resolution>();
		m_VideoResolutions.put(CameraType.Main, videoDefaultResolutionListMain);
		m_VideoResolutions.put(CameraType.Front, videoDefaultResolutionListFront);		
		
		// Add all video resolution list
		ArrayList<Resolution> allVideoResolutionListMain = new ArrayList<Resolution>();
		ArrayList<Resolution> allVideoResolutionListFront = new ArrayList<Resolution>();
		m_AllVideoResolutions.put(CameraType.Main, allVideoResolutionListMain);
		// These lists must exist before readConfigFile runs at the end of this block, as the
		// resolution and video parsers only add to lists already present.
		m_AllVideoResolutions.put(CameraType.Front, allVideoResolutionListFront);		
		
		// Read configuration file for a list of default resolution and other information
		readConfigFile();
	}
	
	
	/*-------------------------------------------------------------
	 * Private procedures
	 *-------------------------------------------------------------*/
	private static void readFrontCameraSensorFile()
	{

		// Only the first line of the sensor file is examined, matched case-sensitively. A missing
		// file is just logged; the FileReader then throws, and the outer catch leaves every front
		// flag at its previous value. An empty file gives a null model, which throws at the first
		// contains check and is handled the same way.
		try
		{
			// Read the front camera sensor description
			final File file = new File("/sys/android_camera2/sensor");
			if (file == null || !file.exists())
			{
				String msg = "Front sensor file does not exist !";
				LOG.E("CameraConfigFileReader", msg);
			}

			String model = null;
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new FileReader(file), 1);
				model = reader.readLine();
			}
			finally
			{
				FileUtility.closeSilently(reader);
			}
			
			// A substring match anywhere in the line, so "2.1M" need not stand alone.
			if (model.contains("2.1M"))
			{
				mIsFrontCamera2M = true;
			}
			else
			{
				mIsFrontCamera2M = false;
			}
			
			if (model.contains("ultrapixel")) {
				mFrontCameraUltraPixelSupported = true;
			} else {
				mFrontCameraUltraPixelSupported = false;
			}
			
			if (mFrontCameraUltraPixelSupported) {
				String str1="ultrapixel=";
				// Everything after "ultrapixel=" up to the end of the line is split on commas: a
				// line ending "ultrapixel=1280x720,640x480" yields {"1280x720", "640x480"}.
				mFrontCameraUltraPixelResolutions = model.substring(model.indexOf(str1) + str1.length()).split(",");
			}
			
			if (model.contains("SuperResolution")) {
				mFrontCameraSuperResolutionSupported = true;
			} else {
				mFrontCameraSuperResolutionSupported = false;
			}
		}

		catch(Exception e)
		{
			// Other errors
			LOG.E("CameraConfigFileReader", "fail to judge sensor type", e);
		}
	}
	
	private static boolean isFrontCamera2M()
	{
		return mIsFrontCamera2M;
	}
	
	public static boolean isFrontCameraUltraPixelSupported() {
		return mFrontCameraUltraPixelSupported;
	}
	
	public static boolean isFrontCameraSuperResolutionSupported() {
		return mFrontCameraSuperResolutionSupported;
	}
	
	/**
	 * Null unless the front sensor line contained "ultrapixel"; the stored array itself is
	 * returned.
	 */
	public static String[] getFrontCameraSupportedUltraPixelResolutions() {
		return mFrontCameraUltraPixelResolutions;
	}
	
	/**
	 * Same flow as the front reader, but the line is lowercased first, so the keywords are matched
	 * in lowercase and the resolution strings taken after "ultrapixel=" are lowercase too.
	 */
	private static void readMainCameraSensorFile()
	{
		try
		{
			// Read the main camera sensor description
			final File file = new File("/sys/android_camera/sensor");
			if (file == null || !file.exists())
			{
				String msg = "Main sensor file does not exist !";
				LOG.E("CameraConfigFileReader", msg);
			}

			String model = null;
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new FileReader(file), 1);
				model = reader.readLine();
				model =  model.toLowerCase(); // sensor type string is compared in lower case
			}
			finally
			{
				FileUtility.closeSilently(reader);
			}
			
			// "ov" is matched anywhere in the lowercased line, not only as a prefix.
			if (model.contains("ov"))
			{
				// Main camera with OV sensor
				mIsMainCameraOVSensor = true;
			}
			else
			{
				mIsMainCameraOVSensor = false;
			}
			
			if (model.contains("ultrapixel")) {
				mMainCameraUltraPixelSupported = true;
			} else {
				mMainCameraUltraPixelSupported = false;
			}
			
			if (mMainCameraUltraPixelSupported) {
				String str1="ultrapixel=";
				mMainCameraUltraPixelResolutions = model.substring(model.indexOf(str1) + str1.length()).split(",");
			}
			
			if (model.contains("superresolution")) {
				mMainCameraSuperResolutionSupported = true;
			} else {
				mMainCameraSuperResolutionSupported = false;
			}
		}

		catch(Exception e)
		{
			// Other errors
			LOG.E("CameraConfigFileReader", "Fail to check sensor type", e);
		}
	}
	
	private static boolean isMainCameraOVSensor()
	{
		return mIsMainCameraOVSensor;
	}
	
	public static boolean isMainCameraUltraPixelSupported() {
		return mMainCameraUltraPixelSupported;
	}
	
	public static boolean isMainCameraSuperResolutionSupported() {
		return mMainCameraSuperResolutionSupported;
	}
	
	/**
	 * Null unless the main sensor line contained "ultrapixel"; the stored array itself is
	 * returned.
	 */
	public static String[] getMainCameraSupportedUltraPixelResolutions() {
		return mMainCameraUltraPixelResolutions;
	}

	// Read configuration file for a list of default resolution and other information
	private static void readConfigFile()
	{		
		// Paired with Profiler.checkInterval after the finally block; the early return for a
		// missing file leaves the method before that call, although the finally block still runs.
		final Handle handleReadConfigFile = Profiler.startTimer("CameraConfigFileReader.ReadConfigFile.Start");
		BufferedReader br = null;
		try
		{
			File file = null;
			String str = null;
	        
			// Get sensor types
			readFrontCameraSensorFile();
			readMainCameraSensorFile();

			// Try to open resolution control file
			if(isMainCameraOVSensor())
			{
				// An OV main sensor takes precedence over the front 2.1M check; each special file
				// falls back to res_ctrl.conf when it is absent or a directory.
				file = new File("/system/etc/res_ctrl_ov.conf");
				
				if(!file.exists() || file.isDirectory())
				{
					LOG.V("CameraConfigFileReader", "readConfigFile() - Use regular file");
					file = new File("/system/etc/res_ctrl.conf");
				}
				else
				{
					LOG.V("CameraConfigFileReader", "readConfigFile() - Use ov file");
				}
			}
			else
			{
				// General case (Regular file name: res_ctrl.conf)
				if(isFrontCamera2M())
				{			
					file = new File("/system/etc/res_ctrl2.conf");
					
					if(!file.exists() || file.isDirectory())
					{
						LOG.V("CameraConfigFileReader", "readConfigFile() - Use regular file");
						file = new File("/system/etc/res_ctrl.conf");
					}
					else
					{
						LOG.V("CameraConfigFileReader", "readConfigFile() - Use 2nd ctrl file");
					}
				}
				else 
				{
					LOG.V("CameraConfigFileReader", "readConfigFile() - Use regular file");
					file = new File("/system/etc/res_ctrl.conf");
				}
			}
			
			// If the chosen file is absent, every table keeps only the empty lists from the static
			// block and every flag keeps its initial value.
			if(!file.exists() || file.isDirectory())
			{
				LOG.E("CameraConfigFileReader", "CONFIG_FILE does not exist !");
				return;
			}
	        
	        br = new BufferedReader(new FileReader(file), 2048);
	        while ((str = br.readLine()) != null)
	        {
	        	LOG.V("CameraConfigFileReader", "str is "+str);
	        	CameraType type = null;
	            PhotoSizeMode sizeMode = null;
	            ConfigType configType = ConfigType.RESOLUTION;
				// The tokenizer gets the text after the first "=", split on commas:
				// "M_ISO=100,200,400" gives "100", "200", "400". A line without "=" is tokenized
				// whole, since indexOf returns -1 and the substring then starts at 0.
				StringTokenizer stz = new StringTokenizer(str.substring(str.indexOf("=") + 1), ",");
	            	// Each header is matched with its trailing "=", so "M_VIDEO=" does not catch
	            	// "M_VIDEO_DEFAULT=" and "M_SHUTTER_SPEED=" does not catch the marker line.
	            	// "VIDEO_AF" is matched without "=", so any line starting with those letters
	            	// is taken.
	            	if(str.startsWith("M=")){
	            		// Driver list lines carry no size mode, so parseResolutionString stores
	            		// them as strings rather than Resolution objects; they are skipped
	            		// entirely while the flag is false.
	            		if(!m_ParseDriverSupportedResolutionList)
	            			continue;
	            		LOG.V("CameraConfigFileReader", "Driver support list : Main camera");
	            		type = CameraType.Main;
	            	}	
	            	else if(str.startsWith("F="))
	            	{
	            		if(!m_ParseDriverSupportedResolutionList)
	            			continue;
	            		LOG.V("CameraConfigFileReader", "Driver support list : Front camera");
	            		type = CameraType.Front;
	            	}	
	                else if(str.startsWith("M_REGULAR="))
	                {
	                    LOG.V("CameraConfigFileReader", "Main camera : Regular");
	                    type = CameraType.Main;
	                    sizeMode = PhotoSizeMode.Regular;
	                }
	                else if(str.startsWith("M_WIDE="))
	                {
	                    LOG.V("CameraConfigFileReader", "Main camera : Wide");
	                    type = CameraType.Main;
	                    sizeMode = PhotoSizeMode.Wide;
	                }
	                else if(str.startsWith("M_SQUARE="))
	                {
	                    LOG.V("CameraConfigFileReader", "Main camera : Square");
	                    type = CameraType.Main;
	                    sizeMode = PhotoSizeMode.Square;
	                }
	                else if(str.startsWith("F_REGULAR="))
	                {
	                    LOG.V("CameraConfigFileReader", "Front camera : Regular");
	                    type = CameraType.Front;
	                    sizeMode = PhotoSizeMode.Regular;
	                }
	                else if(str.startsWith("F_WIDE="))
	                {
	                    LOG.V("CameraConfigFileReader", "Front camera : Wide");
	                    type = CameraType.Front;
	                    sizeMode = PhotoSizeMode.Wide;
	                }
	                else if(str.startsWith("F_SQUARE="))
	                {
	                    LOG.V("CameraConfigFileReader", "Front camera : Square");
	                    type = CameraType.Front;
	                    sizeMode = PhotoSizeMode.Square;
	                }
	                else if(str.startsWith("M_ISO="))
	                {
	                	configType = ConfigType.ISO;
	                	type = CameraType.Main;
	                }
	                else if(str.startsWith("F_ISO="))
	                {
	                	configType = ConfigType.ISO;
	                	type = CameraType.Front;
	                }
	                else if(str.startsWith("M_VIDEO="))
	                {
	                	configType = ConfigType.VIDEO_RESOLUTION;
	                	type = CameraType.Main;
	                }
	                else if(str.startsWith("M_VIDEO_DEFAULT="))
	                {
	                	configType = ConfigType.DEFAULT_VIDEO_RESOLUTION;
	                	type = CameraType.Main;
	                }
	                else if(str.startsWith("F_VIDEO="))
	                {
	                	configType = ConfigType.VIDEO_RESOLUTION;
	                	type = CameraType.Front;
	                }
	                else if(str.startsWith("F_VIDEO_DEFAULT="))
	                {
	                	configType = ConfigType.DEFAULT_VIDEO_RESOLUTION;
	                	type = CameraType.Front;
	                }
	                else if(str.startsWith("M_SHUTTER_SPEED="))
	                {
	                	configType = ConfigType.SHUTTER_SPEED;
	                	type = CameraType.Main;
	                }
	                else if(str.startsWith("M_SHUTTER_SPEED_MARKER="))
	                {
	                	configType = ConfigType.SHUTTER_SPEED_MARKER;
	                	type = CameraType.Main;
	                }
	                else if(str.startsWith("M_DIS="))
	                {
	                	// DIS, hyperlapse, slow motion, raw, custom ISO, exposure-lock and video
	                	// AF lines leave type null, since their parsers set class-wide flags
	                	// rather than per-camera lists.
	                	configType = ConfigType.DIS;
	                }
	                else if(str.startsWith("HYPERLAPSE_SUPPORTED="))
	                {
	                	configType = ConfigType.HYPERLAPSE;
	                }
	                else if(str.startsWith("SLOWMOTION_SUPPORTED="))
	                {
	                	configType = ConfigType.SLOWMOTION;
	                }
	                else if(str.startsWith("M_RAW="))
	                {
	                	mMainCamRawConfigPresented = true;
	                	configType = ConfigType.MAIN_CAM_RAW;
	                }
	                else if(str.startsWith("M_USE_CUSTOM_ISO_SHUTTERSPEED="))
	                {
	                	configType = ConfigType.USE_CUSTOM_ISO_SHUTTERSPEED;
	                }
	                else if(str.startsWith("M_FOCUS_DISTANCE="))
	                {
	                	configType = ConfigType.FOCUS_DISTANCE;
	                	type = CameraType.Main;
	                }
	                else if(str.startsWith("M_AdjWhileAELock="))
	                {
	                	configType = ConfigType.ADJ_WHILE_AE_LOCK;
	                }		                
	                else if(str.startsWith("VIDEO_AF"))
	                {
	                	configType = ConfigType.VIDEO_AF;
	                }
	                else
	                	LOG.E("CameraConfigFileReader", "Illegal header of config file!");	                
	        	
	            	// A line with an unknown header, a blank one included, still reaches this
	            	// dispatch as RESOLUTION with a null type, and parseResolutionString logs and
	            	// drops it.
	            	if (configType == ConfigType.RESOLUTION)
	            		parseResolutionString(stz, type, sizeMode);
	            	else if (configType == ConfigType.ISO)
	            		parseIsoString(stz, type);
	            	else if (configType == ConfigType.VIDEO_RESOLUTION)
	            		parseVideoResolutionString(stz, type);
	            	else if (configType == ConfigType.DEFAULT_VIDEO_RESOLUTION)
	            		parseDefaultVideoResolutionString(stz, type);
	            	else if (configType == ConfigType.SHUTTER_SPEED)
	            		parseShutterSpeedString(stz, type, false);
	            	else if (configType == ConfigType.SHUTTER_SPEED_MARKER)
	            		parseShutterSpeedString(stz, type, true);
	            	else if (configType == ConfigType.DIS)
	            		parseDISOptionSupportedType(stz);
	            	else if (configType == ConfigType.HYPERLAPSE)
	            		parseHyperlapseSupported(stz);
	            	else if (configType == ConfigType.SLOWMOTION)
	            		parseSlowmotionSupported(stz);
	            	else if (configType == ConfigType.MAIN_CAM_RAW)
	            		parseMainCamRawSupported(stz);
	            	else if (configType == ConfigType.FOCUS_DISTANCE)
	            		parseFocusDistanceString(stz, type);
	            	else if (configType == ConfigType.ADJ_WHILE_AE_LOCK)
	            		parseExposureAdjustAfterLockSupported(stz);	
	            	else if (configType == ConfigType.USE_CUSTOM_ISO_SHUTTERSPEED)
	            		parseUseCusomIsoShutterSpeed(stz);
	            	else if (configType == ConfigType.VIDEO_AF)
	            		parseVideoAFByDefault(stz);
	        }
		}
        catch (Exception e)
        {
            // Any exception escaping a parser ends the loop, so later lines are not read while
            // values from earlier lines stay in place.
            LOG.E("CameraConfigFileReader", "fail to readConfigFile", e);
        }
        finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
					LOG.E("CameraConfigFileReader", "fail to close the reader", e);
				}
			}
		}
		Profiler.checkInterval(handleReadConfigFile, "CameraConfigFileReader.ReadConfigFile.End");		
	}
	
	/**
	 * Both lists are created together when the value list is missing, so they stay paired for each
	 * camera. Tokens are appended, both lists sorted numerically, and "auto" is then inserted at
	 * the front of the value list only. For "M_ISO=400,100,800" the values become auto, ISO100,
	 * ISO400, ISO800 and the raw list 100, 400, 800.
	 */
	private static void parseIsoString(StringTokenizer stz, CameraType type)
	{			
		if (type == null)
			LOG.E("CameraConfigFileReader", "fail to parseIsoString, type is null");
		else
		{
			List<String> isoValueList = m_DriverSupportedIsoValue.get(type);
			List<String> isoRawValueList = m_DriverSupportedIsoRawValue.get(type);
			if(isoValueList==null)
			{
				isoValueList = new ArrayList<String>();
				m_DriverSupportedIsoValue.put(type, isoValueList);
				
				isoRawValueList = new ArrayList<String>();
				m_DriverSupportedIsoRawValue.put(type, isoRawValueList);
			}			
			
			while(stz.hasMoreElements())
			{
				String strIso = stz.nextToken();
				isoValueList.add("ISO" + strIso);
				isoRawValueList.add(strIso);
			}
						
			//Sorting
			Collections.sort(isoValueList, new IsoComparator());
			Collections.sort(isoRawValueList, new IsoComparator());
			
			// Sorting happens before "auto" is added, so for a single ISO line the comparator,
			// which needs numeric text after the prefix, never meets it.
			isoValueList.add(0,"auto");
			
			for(String str : isoValueList)
			{
				LOG.V("CameraConfigFileReader", "parseIsoString() - Iso : "+str+" , for "+type);
			}
		}
	}
	
	/**
	 * With a size mode, each "WxH" token becomes a photo Resolution named from the mode and size
	 * and joins the camera's photo list; without one, as for "M=" and "F=" lines, the token is
	 * kept as a "WxH" string in the driver list. Afterwards the whole photo list of that camera is
	 * resorted and recategorised. A token without a lowercase "x" or with non-numeric parts
	 * throws, and the outer catch then ends this line, skipping its remaining tokens and the
	 * categorising pass.
	 */
	private static void parseResolutionString(StringTokenizer stz, CameraType type, PhotoSizeMode sizeMode)
	{
		if (type == null)
		{
			LOG.E("CameraConfigFileReader", "fail to parseResolutionString, type is null");
			return;
		}
		
		try
		{
			while (stz.hasMoreElements())
			{
				String strResolution = stz.nextToken();
				LOG.V("CameraConfigFileReader", "resolution : " + strResolution);
				
				// For "4000x3000" the separator is at index 4, giving width 4000 and height 3000.
				int indexOfSeperator = strResolution.indexOf("x");
				int width = Integer.parseInt(strResolution.substring(0, indexOfSeperator));
				int height = Integer.parseInt(strResolution.substring(indexOfSeperator + 1, strResolution.length()));
				LOG.V("CameraConfigFileReader", "width : " + width + " , height : " + height);

		        if (sizeMode != null)
		        {
		        	StringBuffer resolutionName = new StringBuffer("PHOTO_");
			        StringBuffer descriptionName = new StringBuffer("resolution_photo_");
			        
			        // For Regular this builds "PHOTO_4_3_4000x3000" and
			        // "resolution_photo_4_3_4000x3000_description". Wide depends on the screen's
			        // aspect ratio: 5x3 or 16x9 add their segment, and any other ratio adds none.
			        switch(sizeMode)
			        {
				        case Regular:
				        {
			        		resolutionName.append("4_3_");
			        		descriptionName.append("4_3_");
				            break;
				        }
				        case Wide:
				        {
				            switch (ScreenResolution.CURRENT.aspectRatio)
				            {
					            case Ratio_5x3:
					            {
			        				resolutionName.append("5_3_");
			        				descriptionName.append("5_3_");
					                break;
					            }
					            case Ratio_16x9:
					            {
				        			resolutionName.append("16_9_");
				        			descriptionName.append("16_9_");
					                break;
					            }
				            }
				            break;
				        }
				        case Square:
				        {
		        			resolutionName.append("1_1_");
		        			descriptionName.append("1_1_");
				            break;
				        }
		            }
		            resolutionName.append(width).append("x").append(height);
		            descriptionName.append(width).append("x").append(height);
		            
		            LOG.V("CameraConfigFileReader", "resolutionName is " + resolutionName);
		            descriptionName.append("_description");
			        int descriptionId = 0;
		            // The description id is the int value of the R.string field whose name was
		            // just built; when no such field exists it stays 0.
		            try
		            {
		            	// Look up the description string resource by name
		            	Class<R.string> c = R.string.class;
		        	    java.lang.reflect.Field field_des = c.getField(descriptionName.toString());
		        	    descriptionId = field_des.getInt(null);
		            }
		            catch(Throwable e)
		            {
		            	LOG.W("CameraConfigFileReader", "parseResolutionString() - The description name cannot be found. Reset descriptionId.");
		            }
		        	
			        Resolution resolution = new Resolution(width, height, 0, descriptionId, resolutionName.toString(), CameraMode.Photo, sizeMode);

			        final List<Resolution> defaultResolutionList = m_DefaultResolutions.get(type);
			        if(defaultResolutionList != null)
			        	defaultResolutionList.add(resolution);
			        else
			        	LOG.E("CameraConfigFileReader", "defaultResolutionList for type:"+ type.toString() + " is null");
		        }
				else
				{
					StringBuffer supportedResolution = new StringBuffer("");
			        supportedResolution.append(width).append("x").append(height);
					
					LOG.V("CameraConfigFileReader", "supportedResolution is " + supportedResolution);
			        final List<String> driverSupportedResolutionsList = m_DriverSupportedResolutions.get(type);
			        if(driverSupportedResolutionsList != null)
			        	driverSupportedResolutionsList.add(supportedResolution.toString());
			        else
			        	LOG.E("CameraConfigFileReader", "driverSupportedResolutionsList for type:"+ type.toString() + " is null");
				}
			} // while (stz.hasMoreElements())
			
			// Sort and assign size categories per photo size mode
			final List<Resolution> list = m_DefaultResolutions.get(type);
			// Runs after every resolution line for this camera, so entries from earlier lines are
			// rewrapped and registered again each time. Sorted largest first, the first entry per
			// size mode is Large, the second Medium and all others Small: Regular sizes 4000x3000,
			// 3264x2448, 2048x1536, 1600x1200 become Large, Medium, Small, Small.
			if(list != null)
			{
				Collections.sort(list, new ResolutionComparator());
				
				final Hashtable<PhotoSizeMode, Resolution.Category> largestAreaCategories = new Hashtable<PhotoSizeMode, Resolution.Category>();
				for(int index = 0; index < list.size(); index++)
				{
					Resolution resolution = list.get(index); 
					// The map holds, per size mode, the category the next entry of that mode
					// receives; no entry means none seen yet, hence Large.
					Resolution.Category largestAreaCategory = largestAreaCategories.get(resolution.photoSizeMode);
					if (largestAreaCategory == null)
						largestAreaCategory = Resolution.Category.Large;
					
					// Each entry is replaced by a copy carrying its category, and that copy is
					// also added to Resolution's shared storage.
					Resolution newResolution = new Resolution(resolution, largestAreaCategory);
					Resolution.addResolutionToResolutionStorage(newResolution);
					list.set(index, newResolution);
					
					Resolution.Category nextCategory;
					switch (largestAreaCategory)
					{
						case Large:
							nextCategory = Resolution.Category.Medium;
							break;
						default:
							nextCategory = Resolution.Category.Small;
					}
					
					largestAreaCategories.put(newResolution.photoSizeMode, nextCategory);
				}
			}
		}
		catch (Throwable t)
		{
			LOG.E("CameraConfigFileReader", "Failed to parse resolution", t);
		}
	}
	
	/**
	 * Each token is matched against known video presets; a match adds the shared preset object to
	 * the camera's video list, and every token, matched or not, also goes to the all-video list as
	 * a new Resolution. Only the video list is then sorted, largest first. A parse error is logged
	 * and ends the line, keeping what earlier tokens added.
	 */
	private static void parseVideoResolutionString(StringTokenizer stz, CameraType type)
	{
		if (type == null)
		{
			LOG.E("CameraConfigFileReader", "fail to parseVideoResolutionString, type is null");
			return;
		}
		
		List<Resolution> videoDefaultResolutionList = m_VideoResolutions.get(type);
		// Only the video list is checked for null; the static block creates both lists for Main
		// and Front, and no header gives this method another type.
		List<Resolution> allVideoResolutionList = m_AllVideoResolutions.get(type);
		if(videoDefaultResolutionList == null)
		{
			LOG.E("CameraConfigFileReader", "fail to parseVideoResolutionString, m_VideoDefaultResolutions.get(type) is null");
			return;			
		}
			
		try
		{
			while (stz.hasMoreElements())
			{
				String strResolution = stz.nextToken();
				LOG.V("CameraConfigFileReader", "video resolution : " + strResolution);
				
				int indexOfSeperator = strResolution.indexOf("x");
				int width = Integer.parseInt(strResolution.substring(0, indexOfSeperator));
				int height = Integer.parseInt(strResolution.substring(indexOfSeperator + 1, strResolution.length()));
				LOG.V("CameraConfigFileReader", "width : " + width + " , height : " + height);
				
				// On a device with a VGA second camera, a front-camera VGA token is added here,
				// independently of the chain below.
				if(DisplayDevice.isVGA2ndCamera()
						&& type.isFrontCamera()
						&& isResolutionEquals(Resolution.Video_VGA, width, height))
				{
					videoDefaultResolutionList.add(Resolution.Video_VGA);
				}

				// The 1080p online size is stored as the plain 1080p preset. QHD and WVGA are kept
				// only when the screen resolution equals them; otherwise, like unknown sizes, they
				// appear only in the all-video list.
				if (isResolutionEquals(Resolution.Video_3840x2160, width, height)) // 4K2K video resolution
					videoDefaultResolutionList.add(Resolution.Video_3840x2160);
				else if (isResolutionEquals(Resolution.Video_1080p, width, height) || isResolutionEquals(Resolution.Video_1080p_Online, width, height))
					videoDefaultResolutionList.add(Resolution.Video_1080p);
				else if (isResolutionEquals(Resolution.Video_720p, width, height))
					videoDefaultResolutionList.add(Resolution.Video_720p);
				else if (isResolutionEquals(Resolution.Video_QVGA, width, height))
					m_VideoResolutions.get(type).add(Resolution.Video_QVGA);
				else if (isResolutionEquals(Resolution.Video_QCIF, width, height))
					videoDefaultResolutionList.add(Resolution.Video_QCIF);
				else if (isResolutionEquals(Resolution.Video_QHD, width, height))
				{
					if (DisplayDevice.SCREEN_RESOLUTION == ScreenResolution.QHD)
						videoDefaultResolutionList.add(Resolution.Video_QHD);
				}
				else if (isResolutionEquals(Resolution.Video_WVGA, width, height))
				{
					if (DisplayDevice.SCREEN_RESOLUTION == ScreenResolution.WVGA)
						videoDefaultResolutionList.add(Resolution.Video_WVGA);
				}
				
				allVideoResolutionList.add(new Resolution(width, height, 0, 0, "", CameraMode.Video));
			}			
			
			//Sorting
			Collections.sort(videoDefaultResolutionList, new ResolutionComparator());
		}
		catch (Throwable t)
		{
			LOG.E("CameraConfigFileReader", "Failed to parse resolution", t);
		}
	}
	
	/**
	 * Only the first token is used, and there is no local catch, so a malformed size throws into
	 * readConfigFile and ends reading of the file. Known sizes map to the shared presets as in
	 * parseVideoResolutionString, except that 3840x2160 is not in this chain and, like any
	 * unlisted size, becomes a new Resolution.
	 */
	private static void parseDefaultVideoResolutionString(StringTokenizer stz, CameraType type)
	{
		if(stz.hasMoreElements())
		{
			String strResolution = stz.nextToken();
			LOG.V("CameraConfigFileReader", "default video resolution : " + strResolution);
			
			int indexOfSeperator = strResolution.indexOf("x");
			int width = Integer.parseInt(strResolution.substring(0, indexOfSeperator));
			int height = Integer.parseInt(strResolution.substring(indexOfSeperator + 1, strResolution.length()));
			LOG.V("CameraConfigFileReader", "width : " + width + " , height : " + height);
			
			Resolution targetResolution = null;
			if(DisplayDevice.isVGA2ndCamera()
					&& type.isFrontCamera()
					&& isResolutionEquals(Resolution.Video_VGA, width, height))
			{
				targetResolution = Resolution.Video_VGA;
			}
			
			else if(isResolutionEquals(Resolution.Video_1080p, width, height) || isResolutionEquals(Resolution.Video_1080p_Online, width, height))
				targetResolution = Resolution.Video_1080p;
			else if(isResolutionEquals(Resolution.Video_720p, width, height))
				targetResolution = Resolution.Video_720p;
			else if (isResolutionEquals(Resolution.Video_QVGA, width, height))
				targetResolution = Resolution.Video_QVGA;
			else if (isResolutionEquals(Resolution.Video_QCIF, width, height))
				targetResolution = Resolution.Video_QCIF;
			else if (isResolutionEquals(Resolution.Video_QHD, width, height))
			{
				if (DisplayDevice.SCREEN_RESOLUTION == ScreenResolution.QHD)
					targetResolution = Resolution.Video_QHD;
			}
			else if (isResolutionEquals(Resolution.Video_WVGA, width, height))
			{
				if (DisplayDevice.SCREEN_RESOLUTION == ScreenResolution.WVGA)
					targetResolution = Resolution.Video_WVGA;
			}
			else // Other resolutions are used as they are
				targetResolution = new Resolution(width, height, 0, 0, "", CameraMode.Video);
			m_DefaultVideoResolution.put(type, targetResolution);			
		}			
	}	
	
	/**
	 * Only the exact token "0" clears the flag; any other first token, such as "1" or "2", sets
	 * it. An empty value leaves the flag unchanged.
	 */
	private static void parseDISOptionSupportedType(StringTokenizer stz)
	{
		if(stz.hasMoreElements())
		{
			String strDIS = stz.nextToken();
			LOG.V("CameraConfigFileReader", "default video DIS option supported type : " + strDIS);
			
			if(strDIS.equals("0"))
				m_VideoDISOptionSupportedType = false;
			else
				m_VideoDISOptionSupportedType = true;
		}			
	}
	
	/**
	 * isMarker picks which table receives the values. The list is created on first use, and later
	 * lines for the same camera append to it before the whole list is resorted. For
	 * "M_SHUTTER_SPEED=1/2,1/1000,2" the result is 1/1000, 1/2, 2.
	 */
	private static void parseShutterSpeedString(StringTokenizer stz, CameraType type, boolean isMarker)
	{			
		if (type == null)
			LOG.E("CameraConfigFileReader", "fail to parseShutterString, type is null");
		else
		{
			List<String> shutterSpeedList = null;
			if(isMarker)
				shutterSpeedList = m_DriverSupportedShutterSpeedMarkerList.get(type);
			else
				shutterSpeedList = m_DriverSupportedShutterSpeedList.get(type);
			if(shutterSpeedList == null)
			{
				shutterSpeedList = new ArrayList<String>();
				if(isMarker)
				{
					m_DriverSupportedShutterSpeedMarkerList.put(type, shutterSpeedList);
				}
				else
				{
					m_DriverSupportedShutterSpeedList.put(type, shutterSpeedList);
				}
			}			
			
			while(stz.hasMoreElements())
			{
				String strShutter = stz.nextToken();
				shutterSpeedList.add(strShutter);
			}
			
			Collections.sort(shutterSpeedList, new ShutterComparator());
			
			for(String str : shutterSpeedList)
			{
				LOG.V("CameraConfigFileReader", "parseShutterSpeedString() - Shutter : "+str+" , for "+type);
			}
		}
	}
	
	/**
	 * Both sides must match exactly, so order matters: 1080x1920 does not equal a 1920x1080
	 * resolution.
	 */
	private static boolean isResolutionEquals(final Resolution res, final int width, final int height)
	{
		return res.getWidth() == width && res.getHeight() == height;
	}

	/**
	 * Only the exact token "false" disables; "FALSE", "0" or "false " with a trailing space all
	 * enable, since tokens are split on commas alone. An empty value leaves the default false.
	 */
	private static void parseHyperlapseSupported(StringTokenizer stz)
	{	
		if(stz.hasMoreElements())
		{
			if(stz.nextToken().equals("false"))
				mHyperlapseSupported = false;
			else
				mHyperlapseSupported = true;
		}			
	}
	
	/**
	 * Same rule as parseHyperlapseSupported: only the exact token "false" clears the flag, any
	 * other token sets it.
	 */
	private static void parseSlowmotionSupported(StringTokenizer stz)
	{	
		if(stz.hasMoreElements())
		{
			if(stz.nextToken().equals("false"))
				mSlowmotionSupported = false;
			else
				mSlowmotionSupported = true;
		}	
	}
	
	/**
	 * Same rule again; this value is independent of mMainCamRawConfigPresented, which the header
	 * alone already set.
	 */
	private static void parseMainCamRawSupported(StringTokenizer stz) {
		if(stz.hasMoreElements())
		{
			if(stz.nextToken().equals("false"))
				mMainCamRawSupported = false;
			else
				mMainCamRawSupported = true;
		}	
	}
	
	/**
	 * Same "false"-only rule as the other flag parsers.
	 */
	private static void parseUseCusomIsoShutterSpeed(StringTokenizer stz)
	{	
		if(stz.hasMoreElements())
		{
			if(stz.nextToken().equals("false"))
				mUseCustomIsoShutterspeed = false;
			else
				mUseCustomIsoShutterspeed = true;
		}
	}
	
	/**
	 * Values stay strings but are sorted with IsoComparator, which parses them as whole integers
	 * because they lack the "ISO" prefix: "50,10,30" becomes 10, 30, 50. A value that is not an
	 * integer makes the comparator return -1, so the order then no longer follows the numbers.
	 */
	private static void parseFocusDistanceString(StringTokenizer stz, CameraType type)
	{
		if (type == null)
			LOG.E("CameraConfigFileReader", "fail to parseFocusDistanceString, type is null");
		else
		{
			List<String> focusDistanceList = m_DriverSupportedFocusDistanceValue.get(type);
			if(focusDistanceList==null)
			{
				focusDistanceList = new ArrayList<String>();
				m_DriverSupportedFocusDistanceValue.put(type, focusDistanceList);
			}			
			
			while(stz.hasMoreElements())
			{
				String strFocusDistance = stz.nextToken();
				focusDistanceList.add(strFocusDistance);
			}
						
			Collections.sort(focusDistanceList, new IsoComparator());

			
			for(String str : focusDistanceList)
			{
				LOG.V("CameraConfigFileReader", "parseFocusDistanceString() - FocusDistance : "+str+" , for "+type);
			}
		}
	}	
	
	/**
	 * Same "false"-only rule as the other flag parsers.
	 */
	private static void parseExposureAdjustAfterLockSupported(StringTokenizer stz)
	{	
		if(stz.hasMoreElements())
		{
			if(stz.nextToken().equals("false"))
				mExposureAdjustAfterLockSupported = false;
			else
				mExposureAdjustAfterLockSupported = true;
		}	
	}
	
	/**
	 * The reverse of the other flag parsers: only the exact token "y" turns it on, and any other
	 * value, "Y" included, turns it off. Because readConfigFile matches "VIDEO_AF" without "=",
	 * the token comes from after the line's first "=".
	 */
	private static void parseVideoAFByDefault(StringTokenizer stz)
	{
		if(stz.hasMoreElements())
		{
			if(stz.nextToken().equals("y"))
				mVideoAFByDefault = true;
			else
				mVideoAFByDefault = false;
		}
	}
	
	/*-------------------------------------------------------------
	 * Public procedures
	 *-------------------------------------------------------------*/
	public static Hashtable<CameraType, List<Resolution>> getResolutionTable()
	{
		 // Returns the live table, whose lists the parser has sorted and categorised; changes made
		 // by a caller are seen everywhere.
		 return m_DefaultResolutions;
	}
	
	public static Hashtable<CameraType, List<Resolution>> getVideoResolutionTable()
	{
		// Holds only the recognised presets; sizes that matched none of them are not included.
		return m_VideoResolutions;
	}

	public static Resolution getDefaultVideoResolution(final CameraType cameraType)
	{
		// Null for a camera whose default video line was absent.
		return m_DefaultVideoResolution.get(cameraType);
	}

	public static List<String> getSupportedIsoValues(final CameraType type)
	{
		// Null when no ISO line was read for the camera; otherwise the list starts with "auto".
		return m_DriverSupportedIsoValue.get(type);
	}
	
	public static List<String> getSupportedIsoRawValues(final CameraType type)
	{
		return m_DriverSupportedIsoRawValue.get(type);
	}
	
	public static List<String> getSupportedShutterSpeedValues(final CameraType type)
	{
		// Null unless an M_SHUTTER_SPEED line was read, and only CameraType.Main can be filled.
		return m_DriverSupportedShutterSpeedList.get(type);
	}

	public static List<String> getSupportedShutterSpeedMarkerValues(final CameraType type)
	{
		return m_DriverSupportedShutterSpeedMarkerList.get(type);
	}
	
	public static boolean getVideoDISOptionSupportedType()
	{
		// True unless the M_DIS value was exactly "0"; false when no such line was read.
		return m_VideoDISOptionSupportedType;
	}
	
	public static boolean getHyperlapseSupported()
	{
		return mHyperlapseSupported;
	}
	
	public static boolean getSlowmotionSupported()
	{
		return mSlowmotionSupported;
	}
	
	public static boolean getMainCamRawSupported() {
		return mMainCamRawSupported;
	}
	
	public static boolean isMainCamRawConfigPresented() {
		// True even when the M_RAW value was "false"; pair it with getMainCamRawSupported to tell
		// an absent setting from a disabled one.
		return mMainCamRawConfigPresented;
	}
	
	public static List<String> getSupportedFocusDistanceValues()
	{
		// Always reads the main camera's entry, the only one a header fills; null if no
		// M_FOCUS_DISTANCE line was read.
		return m_DriverSupportedFocusDistanceValue.get(CameraType.Main);
	}
	
	public static boolean isExposureAdjustAfterLockSupported()
	{
		return mExposureAdjustAfterLockSupported;
	}
	
	public static boolean isVideoAFByDefaultThroughResConf() {
		return mVideoAFByDefault;
	}
}
