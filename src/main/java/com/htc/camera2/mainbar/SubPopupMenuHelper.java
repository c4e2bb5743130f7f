/*
 * Turns the string keys of a button's drawable map into Resolution and Duration values. It also
 * supplies comparators, created lazily and reused, that sort the resulting option items.
 * SubPopupMenu calls it once per option while building its list.
 */
package com.htc.camera2.mainbar;

import com.htc.camera2.Duration;
import com.htc.camera2.Resolution;

import java.util.Comparator;
import java.util.List;

public class SubPopupMenuHelper {

    private ResolutionComparator mResolutionComparator;
    private TimerComparator mTimerComparator;

    /**
     * Parses a "widthxheight" key and returns the list entry with that width and height; for
     * example, "1920x1080" matches a Resolution of 1920 by 1080. A null key, an empty list, a key
     * that does not split into two parts, or no match all give null. Non-numeric parts make
     * parseInt throw NumberFormatException.
     */
    public Resolution getResolution(String key, List list) {
        Resolution resolution = null;

        if ((key != null) &&
            (list != null) &&
            !list.isEmpty()) {
            String[] size = key.split("x");
            if ((size != null) && (size.length == 2)) {
                int width = Integer.parseInt(size[0]);
                int height = Integer.parseInt(size[1]);

                for (Object obj : list) {
                    if (obj instanceof Resolution) {
                        resolution = (Resolution)obj;

                        if ((width == resolution.getWidth()) &&
                            (height == resolution.getHeight())) {
                            return resolution;
                        }
                    }
                }
                return null;
            }
        }
        return resolution;
    }

    public Duration getDuration(String key) {
        // A null or empty key yields zero seconds.
        Duration duration = Duration.fromSeconds(0);

        if ((key != null) && !key.equals("")) {
            // Only the first character is read, as a digit ('0' is 48). "3" gives 3 seconds, and a
            // leading '1', as in "10", becomes 10 seconds.
            int time = key.toCharArray()[0] - 48;
            if (time == 1) {
                time = 10;
            }
            duration = Duration.fromSeconds(time);
        }

        return duration;
    }

    public Comparator getResolutionComparator() {
        if (mResolutionComparator == null) {
            mResolutionComparator = new ResolutionComparator();
        }
        return mResolutionComparator;
    }

    public Comparator getTimerComparator() {
        if (mTimerComparator == null) {
            mTimerComparator = new TimerComparator();
        }
        return mTimerComparator;
    }

    /**
     * Timer comparator.
     */
    private class TimerComparator implements Comparator<SlidingMenuItem> {
        /**
         * Items that are not both TimerOptionMenuItem compare as equal.
         */
        @Override
        public int compare(SlidingMenuItem lhs, SlidingMenuItem rhs) {
            int result = 0;

            if ((lhs instanceof TimerOptionMenuItem) &&
                (rhs instanceof TimerOptionMenuItem)) {
                Duration lhsDuration = ((TimerOptionMenuItem) lhs).getDuration();
                Duration rhsDuration = ((TimerOptionMenuItem) rhs).getDuration();
                result = lhsDuration.compareTo(rhsDuration);
            }

            return result;
        }
    }
}
