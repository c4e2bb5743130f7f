/*
 * Narrows the base provider's resolutions to at most one each of wide, regular and 1:1 for
 * single-lens UFocus. The base list is sorted by ascending pixel area with the nested comparator.
 * It is then scanned once, while three slots each keep the latest acceptable size of their ratio.
 * The result lists the chosen sizes in wide, regular, square order. It is empty when the base list
 * is empty or holds none of the three ratios.
 */
package com.htc.camera2.ufocus;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraType;
import com.htc.camera2.DefaultPhotoResolutionProvider;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.Resolution;
import com.htc.camera2.ResolutionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UFocusSingleLensPhotoResolutionProvider extends DefaultPhotoResolutionProvider {

	public UFocusSingleLensPhotoResolutionProvider(HTCCamera camera) {
		super(camera);
	}
		
	/**
	 * Orders resolutions by width times height, smallest first, and equal areas compare as 0.
	 */
	private static class ResolutionComparator implements Comparator<Resolution> {
		@Override
		public int compare(Resolution lhs, Resolution rhs) {
			// Starts at -1, which stays the result when lhs has the smaller area or either
			// argument is null.
			int result = -1;

	        if(lhs != null && rhs != null){
	        	if ((lhs.getHeight() * lhs.getWidth()) >= (rhs.getHeight() * rhs.getWidth())) {
	                result = (lhs.getHeight() * lhs.getWidth()) == (rhs.getHeight() * rhs.getWidth()) ?
	                        0 : 1;
	            }
			}
			else{
				LOG.W("UFocusSingleLensPhotoResolutionProvider","compare() - Failed to campare.");
			}
			return result;
		}
	}
	
	@Override
	public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options) {
		List<Resolution> originalList;
		Resolution lastValidResolutionWide = null;
		Resolution lastValidResolutionRegular = null;
		Resolution lastValidResolutionSquare = null;
		List<Resolution> finalList = new ArrayList<>();
		
		// super
		originalList = super.getResolutionList(cameraType, options);
		
        // The sort is done in place on the list the base provider returned. The selection loop
        // depends on that ascending order, because each later match is a larger size.
        if(!originalList.isEmpty()){
	        // sort resolution by area in ascending order
			Collections.sort(originalList, new ResolutionComparator());
	        
	        // pick the largest resolution of each aspect ratio not exceeding 10M pixels (or the smallest one)
	        for (int i = 0; i < originalList.size(); i++) {
	        	LOG.V("UFocusSingleLensPhotoResolutionProvider","getResolutionList() - item[" + i +"] = " + originalList.get(i).getWidth() + "x" + originalList.get(i).getHeight());
	        	Resolution currentResolution = originalList.get(i);
	        	
	            // Ratios are compared by identity, and a size matching none of the three ratios is
	            // skipped.
	            if (AspectRatio.getAspectRatio(currentResolution) == cameraType.getWideAspectRatio()) {
	                // Keeping the first match unconditionally is what makes a ratio's smallest
	                // size the fallback when all of its sizes exceed the limit.
	                if (lastValidResolutionWide == null) {
	                	lastValidResolutionWide = currentResolution;
	                } else {
	                	int currentResolutionPixels = currentResolution.getWidth()*currentResolution.getHeight();
	                	// The limit is 10,485,760 pixels. For example, wide sizes 1920x1080,
	                	// 4160x2340 (9,734,400) and 5376x3024 (16,257,024) leave 4160x2340 kept,
	                	// since the last is over the limit.
	                	if (currentResolutionPixels <= 10 * 1024 * 1024) {
	                		lastValidResolutionWide = currentResolution;
	                	}
	                    
	                }
	            }
				else if (AspectRatio.getAspectRatio(currentResolution) == cameraType.getRegularAspectRatio()){
	                if (lastValidResolutionRegular == null) { 
	                	lastValidResolutionRegular = currentResolution;
	                } else {
	                	int currentResolutionPixels = currentResolution.getWidth()*currentResolution.getHeight();
	                	if (currentResolutionPixels <= 10 * 1024 * 1024) {
	                		lastValidResolutionRegular = currentResolution;
	                	}
	                    
	                }
				}
	            else if(AspectRatio.getAspectRatio(currentResolution) == AspectRatio.Ratio_1x1){
	                if (lastValidResolutionSquare == null) {
	                	lastValidResolutionSquare = currentResolution;
	                } else {
	                	int currentResolutionPixels = currentResolution.getWidth()*currentResolution.getHeight();
	                	if (currentResolutionPixels <= 10 * 1024 * 1024) {
	                		lastValidResolutionSquare = currentResolution;
	                	}
	                    
	                }
	            }
	        } // end of for loop
	        // Output order is fixed as wide, then regular, then square, whatever order the ratios
	        // appeared in.
	        if (lastValidResolutionWide != null ) {
	        	finalList.add(lastValidResolutionWide);
	        	LOG.V("UFocusSingleLensPhotoResolutionProvider","getResolutionList() - lastValidResolutionWide " + lastValidResolutionWide.getWidth() + "x" + lastValidResolutionWide.getHeight());
	        }
	        if (lastValidResolutionRegular != null ) {
	        	finalList.add(lastValidResolutionRegular);
	        	LOG.V("UFocusSingleLensPhotoResolutionProvider","getResolutionList() - lastValidResolutionRegular " + lastValidResolutionRegular.getWidth() + "x" + lastValidResolutionRegular.getHeight());
	        }
	        if (lastValidResolutionSquare != null ) {
	        	finalList.add(lastValidResolutionSquare);
	        	LOG.V("UFocusSingleLensPhotoResolutionProvider","getResolutionList() - lastValidResolutionSquare " + lastValidResolutionSquare.getWidth() + "x" + lastValidResolutionSquare.getHeight());
	        }
	        // This case only logs; the empty list is still returned to the caller.
	        if(lastValidResolutionWide == null && lastValidResolutionRegular == null && lastValidResolutionSquare == null){
	        	LOG.E("UFocusSingleLensPhotoResolutionProvider","getResolutionList() - lastValidResolution is null ");
	        }
		}
		else {
			// No sorting or selection happens, and the caller receives an empty list.
			LOG.E("UFocusSingleLensPhotoResolutionProvider","getResolutionList() - originalList is empty");
		}
		
		// done
		return finalList;

    }

}
