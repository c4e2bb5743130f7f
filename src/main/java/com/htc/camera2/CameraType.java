package com.htc.camera2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;

import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.FileUtility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Each constant's constructor queries the legacy Camera API, so the first use of CameraType
 * triggers a camera lookup. The first argument is an init id (0 back, 1 front, 2 and 3 for 3D).
 * The second is a facing in camera2 LENS_FACING terms (1 back, 0 front), the reverse of the legacy
 * CAMERA_FACING constants.
 */
public enum CameraType
{
	/**
	 * Main camera.
	 */
	Main(0, 1),
	/**
	 * Main camera to support 3D.
	 */
	Main3D(2, 1),
	/**
	 * Front camera.
	 */
	Front(1, 0),
	/**
	 * Front camera to support 3D.
	 */
	Front3D(3, 0),
	;

	/**
	 * Filled once from media_profiles.xml, keyed by legacy camera id, with values in milliseconds.
	 */
	private static final Hashtable<Integer, Long> m_CamcorderStartOffsets = new Hashtable<Integer, Long>();
	private static volatile boolean m_IsCamcorderStartOffsetRetrieved;
	/**
	 * id, orientation and isSupported are mutable because checkUnsupportedSensor can redo the
	 * detection later.
	 */
	public int id;
	public final int m_init_id;	

	public int orientation;

	public boolean isSupported;//check if hal support this camera
	private final int m_Facing;
	
	CameraType(int i, int facing) {		
		m_init_id = i;
		final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		// Only init ids 0 and 1 are looked up; 3D types always get id -1, so they are unsupported
		// with orientation 0.
		switch(i)
		{
			case 0: // CAM_MAIN id
	            id = findCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo);
		        break;
			case 1: // CAM_FRONT id
	            id = findCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraInfo);
		        break;		        
			case 2: // 3D sensor
			default:
				id = -1;
		        break;		
		}
		
		//check whether this camera type can open
	    isSupported	= (id < 0 ? false : true);

	    if (isSupported) {
	    	orientation = cameraInfo.orientation;
	    } else
	    	orientation = 0;
	    
	    m_Facing = facing;
	}

	
    /**
     * Scans only ids 0 and 1, from the higher one down, so if both share a facing id 1 wins.
     * Returns -1 when nothing matches; e.g. a device with only a back camera gives -1 for front.
     * cameraInfo holds the last entry read and is meaningful only when an id is returned.
     */
    private static int findCameraInfo(int facing, Camera.CameraInfo cameraInfo)
    {   
    	int cameraId = -1;   	
    	    	
    	int nNumOfCameras = Camera.getNumberOfCameras();
    	LOG.V("CameraType", "findCameraInfo() nNumOfCameras:" , nNumOfCameras);

        /** Find the camera info with desired facing */
    	int nCameraCount = Math.min(2, nNumOfCameras); // not support more than 2 camera, 3D and both case.
	    for (int i = nCameraCount-1 ; i >= 0 ; i--)
	    {
	    	Camera.getCameraInfo(i, cameraInfo);
	        if (cameraInfo.facing == facing) {
	            cameraId = i;
	            break;
	        }
	    }

	    if (cameraId < 0)
	       LOG.E("CameraType", "findCameraInfo() facing " + facing + " not found");

	    return cameraId;

		
	}

    /**
     * Retrieves start offset before camcorder recording starts.
     * @param cameraType Camera type.
     * @return Start offset. Unit is millisecond.
     */
    private static synchronized long getCamcorderStartOffset(CameraType cameraType)
    {
        // Parsed once per process. The flag is set in finally, so a missing or unreadable file is
        // not retried and every lookup then returns 0.
        if (!m_IsCamcorderStartOffsetRetrieved)
        {
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            try
            {
                fileReader = new FileReader("/system/etc/media_profiles.xml");
                bufferedReader = new BufferedReader(fileReader, 2048);
                // Matches lines opening a CamcorderProfiles tag with attributes. For example,
                // <CamcorderProfiles cameraId="0" startOffsetMs="700"> stores 0 -> 700, while a
                // tag without startOffsetMs stores 0.
                for (String patternRegex = "[\\s]*\\<CamcorderProfiles[\\s].+", line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
                {
                    // A malformed line is logged and skipped; the rest of the file is still read.
                    try
                    {
                        if (line.matches(patternRegex))
                        {
                            // get camera ID
                            String startKey = " cameraId=\"";
                            int startIndex = line.indexOf(startKey);
                            int endIndex = line.indexOf('\"', startIndex + startKey.length());
                            int iCameraId = Integer.parseInt(line.substring(startIndex + startKey.length(), endIndex));

                            // get camera offset
                            long iOffset = 0;
                            startKey = " startOffsetMs=\"";
                            startIndex = line.indexOf(startKey);
                            if (startIndex >= 0)
                            {
                                endIndex = line.indexOf('\"', startIndex + startKey.length());
                                iOffset = Long.parseLong(line.substring(startIndex + startKey.length(), endIndex));
                            }
                            LOG.V("CameraType", "getCamcorderStartOffset() - Camera ID = ", iCameraId, ", offset = ", iOffset);
                            m_CamcorderStartOffsets.put(iCameraId, iOffset);
                        }//if
                    }//try
                    catch (Throwable ex)
                    {
                        LOG.E("CameraType", "getCamcorderStartOffset() - Fail to parse : " + line, ex);
                    }//catch
                }//for
            }//try
            catch (Throwable ex)
            {
                LOG.E("CameraType", "getCamcorderStartOffset() - Fail to retrieve camcorder start offset", ex);
            }//catch
            finally
            {
                FileUtility.closeSilently(bufferedReader);
                FileUtility.closeSilently(fileReader);
                m_IsCamcorderStartOffsetRetrieved = true;
            }//finally
        }//if
        // Ids with no entry, including -1 for unsupported types, fall back to 0.
        Long offset = m_CamcorderStartOffsets.get(cameraType.id);
        return offset != null ? offset.longValue() : 0;
    }
    
    /**
     * Get offset in milliseconds of camcorder recording.
     * 
     * <h5>Why did you call this method?</h5>
     * The start of camcorder recording has inherent latency,<br/>
     * you may have to discard captured data which are captured before the latency.
     */
    public long getCamcorderStartOffset()
	{
    	return getCamcorderStartOffset(this);
	}
    
	/**
	 * Get regular aspect ratio.
	 * This is aspect ratio of sensor that will not crop captured result.
	 */
	public final AspectRatio getRegularAspectRatio()
	{
		// get sensor aspect ratio
		AspectRatio sensorRatio = this.getSensorAspectRatio();
		
		// get screen aspect ratio
		final AspectRatio screenRatio = ScreenResolution.CURRENT.aspectRatio;
		
		// A sensor wider than a different screen ratio is cut to the screen ratio, and a sensor
		// equal to the screen is capped at 4:3. Otherwise the sensor ratio is kept. E.g. a 16:9
		// sensor on a 16:9 screen gives 4:3.
		if (sensorRatio != screenRatio)
		{
			if (sensorRatio.isWiderThan(screenRatio))
				return screenRatio;
		}
		else if (sensorRatio.isWiderThan(AspectRatio.Ratio_4x3))
		{
			return AspectRatio.Ratio_4x3;
		}
		// return same value as sensor aspect ratio
		return sensorRatio;
	}
    	
    	
	/**
	 * Get aspect ratio of sensor.
	 */
	public final AspectRatio getSensorAspectRatio()
	{
		this.setupSensorInfo();
		return m_SensorAspectRatio != null ? m_SensorAspectRatio : AspectRatio.Unknown;
	}
    
        
	/**
	 * Get size of sensor.
	 */
	public final Size getSensorSize()
	{
		this.setupSensorInfo();
		return m_SensorSize != null ? m_SensorSize.clone() : new Size();
	}
    	
	
    /**
	 * Get wide aspect ratio that should be used for crop photo usage.
	 */
	  public final AspectRatio getWideAspectRatio()
	  {
		    // get sensor aspect ratio
		    AspectRatio sensorRatio = this.getSensorAspectRatio();
		    // get screen aspect ratio
		    final AspectRatio screenRatio = ScreenResolution.CURRENT.aspectRatio;
		        
		    // A sensor not wider than a different screen ratio becomes 16:9, a wider one is kept,
		    // and one equal to the screen is capped at 16:9.
		    if (sensorRatio != screenRatio)
		    {
		        if (sensorRatio.isWiderThan(screenRatio))
		        	{
		        	//wider
		           }
		    	else
		    	{
		    		 sensorRatio = AspectRatio.Ratio_16x9;
		    	}
		    }
		    else if (sensorRatio.isWiderThan(AspectRatio.Ratio_16x9))
		    {
		    	sensorRatio = AspectRatio.Ratio_16x9;
		    }
		    // return same value as sensor aspect ratio
		    return sensorRatio;
		}	
	  
	  
	  
	  /**
	   * Get ultra wide aspect ratio that should be used for crop photo usage.
	   */
		  public final AspectRatio getUltraWideAspectRatio()
		  {
			    // get sensor aspect ratio
			    AspectRatio sensorRatio = this.getSensorAspectRatio();
			    // get screen aspect ratio
			    final AspectRatio screenRatio = ScreenResolution.CURRENT.aspectRatio;
			        
			    // Same rules as getWideAspectRatio, with 18:9 in place of 16:9.
			    if (sensorRatio != screenRatio)
			    {
			        if (sensorRatio.isWiderThan(screenRatio))
			        	{
			        	//wider
			           }
			    	else
			    	{
			    		 sensorRatio = AspectRatio.Ratio_18x9;
			    	}
			    }
			    else if (sensorRatio.isWiderThan(AspectRatio.Ratio_18x9))
			    {
			    	sensorRatio = AspectRatio.Ratio_18x9;
			    }
			    // return same value as sensor aspect ratio
			    return sensorRatio;
			}	
	  
    /**
     * Check whether current camera type is main camera.
     * @return <code>true</code> if it is.
     */
    public boolean isMainCamera()
    {
        return this == CameraType.Main || this == CameraType.Main3D;
    }

    /**
     * Check whether current camera type is front camera.
     * @return <code>true</code> if it is.
     */
    public boolean isFrontCamera()
    {
        return this == CameraType.Front || this == CameraType.Front3D;
    }

    /**
     * Check whether current camera type is 3D camera.
     * @return <code>true</code> if it is.
     */
    public boolean is3DCamera()
    {
        return this == CameraType.Main3D || this == CameraType.Front3D;
    }	    
    	
    
    
    private volatile AspectRatio m_SensorAspectRatio;
    private volatile Size m_SensorSize;
    private volatile Size m_MaxPhotoSize;
    /**
     * Lazily fills the max JPEG size, its aspect ratio and the active array size from camera2,
     * using double-checked locking on m_SensorAspectRatio. If no camera has this facing, the
     * fields stay null and the next call tries again; callers then see AspectRatio.Unknown.
     */
    private void setupSensorInfo()
	{
		// double check for performance
		if (m_SensorAspectRatio == null)
		{
			synchronized (this)
			{
				if (m_SensorAspectRatio == null)
				{
                    try
                    {
                        LOG.V("CameraType", "setupSensorInfo(", this, ") - Start");
                        CameraManager cameraManager = (CameraManager) CameraApplication.current().getSystemService("camera");
                        String cameraIds[] = cameraManager.getCameraIdList();
                        // Scans ids from last to first and stops at the first match, so the
                        // highest-index camera with this facing is used.
                        for (int i = cameraIds.length - 1; i >= 0; --i)
                        {
                            CameraCharacteristics cameraChar = cameraManager.getCameraCharacteristics(cameraIds[i]);
                            int iFacing = cameraChar.get(CameraCharacteristics.LENS_FACING);
                            LOG.V("CameraType", "setupSensorInfo() - Check camera ID : ", cameraIds[i], ", facing : ", iFacing);
                            if (cameraChar.get(CameraCharacteristics.LENS_FACING).intValue() != m_Facing)
                            	continue;
                            
                            // sort normal size
                            StreamConfigurationMap configs = cameraChar.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            android.util.Size normalSizes[] = configs.getOutputSizes(ImageFormat.JPEG);
                            // A matching camera with no JPEG sizes is treated as fatal rather than
                            // skipped.
                            if (normalSizes == null || normalSizes.length <= 0)
                            {
	                                LOG.E("CameraType", "setupSensorInfo() - Empty picture size list");
	                                throw new RuntimeException("Fail to get sensor information for " + this);
	                            }
                            // Sorts by pixel area, largest first, so normalSizes[0] is the largest
                            // JPEG size; e.g. 4000x3000 sorts ahead of 3840x2160.
                            Arrays.sort(normalSizes, new Comparator<android.util.Size>()
                            {

                                @Override
                                public int compare(android.util.Size x, android.util.Size y)
                                {
                                    return y.getWidth() * y.getHeight() - x.getWidth() * x.getHeight();
                                }
                            });

                            // HTC max photo size
                            m_MaxPhotoSize = new Size(normalSizes[0].getWidth(), normalSizes[0].getHeight());
                            LOG.V("CameraType", "setupSensorInfo() - Max picture size : ", m_MaxPhotoSize);

	                            // sensor active array size
	                             Rect cameraSensorSize = cameraChar.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
	                             m_SensorSize = new Size(cameraSensorSize);                          
	                            m_SensorAspectRatio = AspectRatio.getAspectRatio(m_MaxPhotoSize);
	                            LOG.V("CameraType", "setupSensorInfo() - Sensor aspect ratio : ", m_SensorAspectRatio);
	                            break;
	                        }//for
                        LOG.V("CameraType", "setupSensorInfo(", this, ") - End");
                    }//try
                    catch (CameraAccessException ex)
                    {
                        LOG.E("CameraType", "setupSensorInfo() - Fail to get sensor information for " + this, ex);
                        // Rethrown unchecked, so getSensorAspectRatio and getSensorSize can throw
                        // at runtime.
                        throw new RuntimeException("Fail to get sensor information for " + this, ex);
		            }//catch
                }//if
			}//synchronized
		}//if
	}
    /**
     * Repeats the constructor's detection for a type found unsupported earlier; a supported type
     * is left untouched. Enum constants are singletons, so the change is seen process-wide.
     */
    public void checkUnsupportedSensor(){
		if (isSupported){
			//nothing to do
			LOG.V("CameraType","checkUnsupportedSensor() sensor id ", this.m_init_id, " is initilized");
			//already init;
		}else{
			LOG.V("CameraType","checkUnsupportedSensor()");
			final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

			switch(m_init_id)
			{
				case 0: // CAM_MAIN id
		            id = findCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo);
			        break;
				case 1: // CAM_FRONT id
		            id = findCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraInfo);
			        break;		        
				case 2: // 3D sensor
				default:
					id = -1;
			        break;		
			}
			
			//check whether this camera type can open
		    isSupported	= (id < 0 ? false : true);

		    if (isSupported) {
		    	orientation = cameraInfo.orientation;
		    } else
		    	orientation = 0;
		}
	}        
}
