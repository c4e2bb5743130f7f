// Stand-in for the phone maker's UI library class com.htc.lib1.cc.view.viewpager.HtcPagerAdapter,
// which no registry serves: the adapter that makes the pages of an HtcViewPager.
package com.htc.lib1.cc.view.viewpager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class HtcPagerAdapter {

    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    private final DataSetObservable m_Observable = new DataSetObservable();

    public abstract int getCount();

    /**
     * Makes the page at the position, adds its view to the container and returns the object
     * that stands for the page.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * New position of the page object after a data change, POSITION_UNCHANGED to keep it where
     * it is, or POSITION_NONE to have it destroyed and made again.
     */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public void notifyDataSetChanged() {
        m_Observable.notifyChanged();
    }

    void registerDataSetObserver(DataSetObserver observer) {
        m_Observable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        m_Observable.unregisterObserver(observer);
    }
}
