/*
 * Orders resolution menu entries for display: higher ratio priority first, then larger pixel area
 * first. compare wraps both items in ComparableItem, whose constructor derives a priority and an
 * area, and compareTo reduces the difference to -1, 0 or 1.
 */
package com.htc.camera2.mainbar;

import com.htc.camera2.CameraMode;
import com.htc.camera2.LOG;
import com.htc.camera2.Resolution;

import java.util.Comparator;

/**
 * Comparator to sort the resolution list shown on the resolution menu from large to small 
 */
public class ResolutionComparator implements Comparator<SlidingMenuItem> {

    /**
     * Static counter read by each PhotoRatio constructor; enum constants are built in declaration
     * order, so RATIO_OTHER gets 1, 16:9 gets 2, 4:3 gets 3 and 1:1 gets 4.
     */
    private static int priority = 1;

    private enum PhotoRatio {
        RATIO_OTHER("other"), RATIO_16_BY_9("16:9"), RATIO_4_BY_3("4:3"), RATIO_1_BY_1("1:1");

        final String mDescription;
        final int mPriority;

        PhotoRatio(String des) {
            mDescription = des;
            mPriority = priority++;
        }

        public String getDescription() {
            return mDescription;
        }

        public int getPriority() {
            return mPriority;
        }
    }

    @Override
    public int compare(SlidingMenuItem first, SlidingMenuItem second) {
        ComparableItem firstInst = new ComparableItem(first);
        ComparableItem secondInst = new ComparableItem(second);

        return firstInst.compareTo(secondInst);
    }

    class ComparableItem {
        private final int mPriority;
        private final int mSize;

        private int getPriority() {
            return mPriority;
        }

        private int getSize() {
            return mSize;
        }

        public ComparableItem(SlidingMenuItem item) {
            // Non-resolution items get priority -1, below video's 0, so they sort after every
            // resolution.
            if (!(item instanceof ResolutionOptionMenuItem)) { // Just a placeholder, priority value
                                                               // is smallest and size equals to 0
                mPriority = -1;
                mSize = 0;
            } else {
                Resolution resolution = ((ResolutionOptionMenuItem) item).getResolution();
                if (resolution.cameraMode != CameraMode.Video) {
                    String ratio = resolution.getResolutionScreenRatioDescription();
                    PhotoRatio photoRatio = null;
                    // Matches the ratio text against each description; a ratio with no match falls
                    // back to RATIO_OTHER, priority 1.
                    for (PhotoRatio aRatio : PhotoRatio.values()) {
                        if (aRatio.getDescription().equals(ratio)) {
                            photoRatio = aRatio;
                            break;
                        }
                    }
                    if (photoRatio == null) {
                        photoRatio = PhotoRatio.RATIO_OTHER;
                    }
                    mPriority = photoRatio.getPriority();
                } else {
                    mPriority = 0;
                }

                // Area breaks ties within one priority: 4000x3000 gives 12000000 and sorts ahead
                // of 3264x2448, which gives 7990272.
                mSize = resolution.getHeight() * resolution.getWidth();

                LOG.V("ResolutionComparator", "For resolution " + resolution + ", mPriority "
                        + mPriority + " mSize " + mSize);
            }
        }

        private int compareTo(ComparableItem another) {
            int result = 0;

            if (another.getPriority() != getPriority()) {
                // Subtracting this item's priority from the other's makes the order descending: a
                // 1:1 item (4) against a 4:3 item (3) gives 3-4, standardized to -1, so 1:1 comes
                // first.
                result = another.getPriority() - getPriority();
                result = standardizeResult(result);
            } else {
                result = another.getSize() - getSize();
                result = standardizeResult(result);
            }

            return result;
        }

        // Standardize the big number to 1, small number to -1, equal to 0
        private int standardizeResult(int aResult) {
            // Dividing by the magnitude keeps only the sign, so -7 becomes -1 and 5 becomes 1.
            return (aResult == 0) ? 0 : aResult / Math.abs(aResult);
        }
    }

}
