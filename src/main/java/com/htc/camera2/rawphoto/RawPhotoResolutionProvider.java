/*
 * Reduces the default photo resolution list to one resolution per aspect ratio, the largest one.
 * getResolutionList returns null when there is no camera controller or when it reports no picture
 * sizes. Otherwise it groups the parent provider's list by AspectRatio, keeps the entry that
 * Resolution.compareTo ranks highest in each group, and returns those winners.
 */
package com.htc.camera2.rawphoto;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraType;
import com.htc.camera2.DefaultPhotoResolutionProvider;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.Resolution;
import com.htc.camera2.ResolutionOptions;
import com.htc.camera2.imaging.Size;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Provider of supported photo resolution list.
 */
final class RawPhotoResolutionProvider extends DefaultPhotoResolutionProvider {
    
    // Private members for resolution list
    private static List<Resolution> m_RawPhotoResolutions = new ArrayList<Resolution>();
    
    // Constructor
    RawPhotoResolutionProvider(HTCCamera cameraActivity) {
        super(cameraActivity);
    }
    
    @Override
    public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options) {
        
        List<Resolution> driverSupportedList = new ArrayList<Resolution>();
        CameraController camController = cameraActivity.getCameraThread().getCameraController();
        if (camController == null) {
            LOG.E("RawPhotoResolutionProvider", "getResolutionList - Camera controller not exist, return null");
            return null;
        }
        List<Size> allPictureSizes = cameraActivity.getCameraThread().getCameraController().getSupportedPictureSizes();
        int numOfAllPictureSizes = allPictureSizes.size();
        // The driver's picture sizes only gate the result here; the resolutions themselves come
        // from the parent provider.
        if (numOfAllPictureSizes == 0) {
            LOG.E("RawPhotoResolutionProvider", "getResolutionList(" + cameraType + ") - Empty picture size list");
            return null;
        }
        List<Resolution> allResolutions = super.getResolutionList(cameraType, options);
        Hashtable<AspectRatio, Resolution> aspectRatioList = new Hashtable<AspectRatio, Resolution>();
        
        // Keep the largest resolution of each aspect ratio
        for (int j = 0; j < allResolutions.size(); j++) {
            Resolution candiRes = allResolutions.get(j);
            AspectRatio candiRatio = AspectRatio.getAspectRatio(candiRes);
            // The first resolution seen for a ratio is stored, and a later one replaces it only if
            // it compares greater: for two 4:3 entries, the one compareTo ranks higher stays.
            if (aspectRatioList.containsKey(candiRatio) == false) {
                LOG.V("RawPhotoResolutionProvider", "getResolutionList() - init: " + candiRatio + " value:" +candiRes);
                aspectRatioList.put(candiRatio, candiRes);
            } else {
                Resolution res = aspectRatioList.get(candiRatio);
                LOG.V("RawPhotoResolutionProvider", "getResolutionList() - curr: " + res + " candi:" +candiRes);
                if (res.compareTo(candiRes) < 0) {
                    aspectRatioList.put(candiRatio, candiRes);
                    LOG.V("RawPhotoResolutionProvider", "getResolutionList() - put " + candiRatio + " candi:" +candiRes);
                    }
            }
        }

        // Hashtable key order is unspecified, so the returned list has no guaranteed order and
        // need not follow the parent's ordering.
        Iterator<AspectRatio> allAsp = aspectRatioList.keySet().iterator();
        while (allAsp.hasNext()) {
            Resolution res = aspectRatioList.get(allAsp.next());
            driverSupportedList.add(res);
            LOG.V("RawPhotoResolutionProvider", "getResolutionList() - add " + res);
        }
        // Return
        return driverSupportedList;
    }
}
