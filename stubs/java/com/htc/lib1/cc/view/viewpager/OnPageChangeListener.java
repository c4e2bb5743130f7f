// Stand-in for the phone maker's UI library interface
// com.htc.lib1.cc.view.viewpager.OnPageChangeListener, which no registry serves: what an
// HtcViewPager tells about its pages as they scroll and settle.
package com.htc.lib1.cc.view.viewpager;

public interface OnPageChangeListener {

    /**
     * state: HtcViewPager.SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING or SCROLL_STATE_SETTLING.
     */
    void onPageScrollStateChanged(int state);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);
}
