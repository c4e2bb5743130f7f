/*
 * Drives the self-timer button in the main bar, which cycles the interval through off, 2, 5 and 10
 * seconds and shows a matching icon and spoken description. A click moves to the next value and
 * writes it to the main-camera or front-camera setting, depending on the active camera. The icon
 * is later read back from that same setting. The icons are built once into a map keyed by the
 * interval's string form. A preload task can build that map ahead of time so that a new button
 * reuses it instead of decoding bitmaps again. A property callback refreshes the icon when the
 * self-timer interval changes.
 */
package com.htc.camera2.mainbar;

import android.graphics.drawable.Drawable;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.PreLoader;
import com.htc.camera2.R;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.widget.ShadowTextRenderer;

import java.util.Arrays;
import java.util.HashMap;

public class SelfTimerIconMenuButtonItem extends IconMenuButtonItem {
    // framework variables
    private Duration currentTimer;
    private IconMenuButtonInfo mTimerButtonInfo;

    // private const variables
    private final Duration[] m_SelfTimerValues = new Duration[]
    {
        Duration.fromSeconds(0),
        Duration.fromSeconds(2),
        Duration.fromSeconds(5),
        Duration.fromSeconds(10),
    };

    /**
     * Icons keyed by Duration.toString(), the same key getImageDrawable looks up; it may come from
     * a preloaded instance.
     */
    private HashMap<String, MenuIconDrawable> m_IconDrawablesMap;


    public SelfTimerIconMenuButtonItem(HTCCamera cameraActivity) {
        super(cameraActivity);
        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL, new PropertyChangedCallback<Duration>(){
            @Override
            public void onPropertyChanged(Object sender, PropertyKey<Duration> key, PropertyChangeEventArgs<Duration> e){
                // Only refreshes once icons exist and only when the interval shown is the very
                // object reported as the old value; getImageDrawable then rereads the setting
                // rather than using e.newValue.
                if(null!=m_IconDrawablesMap && currentTimer==e.oldValue){
                    m_iconDrawable = getImageDrawable();
                    m_IconView.setImageDrawable(m_iconDrawable);
                }
            }
        });
        // Takes the instance the preload task built under "SelfTimerIcons", if any, and borrows
        // its icon map so createAvailableDrawables finds it non-null and skips building.
        SelfTimerIconMenuButtonItem preloadTimerIconItem = (SelfTimerIconMenuButtonItem)cameraActivity.getPreLoader().takeAny("SelfTimerIcons");
        if(null != preloadTimerIconItem)
            m_IconDrawablesMap = preloadTimerIconItem.m_IconDrawablesMap;
    }

    private SelfTimerIconMenuButtonItem(HTCCamera cameraActivity, boolean ifCreateAvailableDrawables) {
        super(cameraActivity);
    }

    /**
     * Queues a task under the key that the public constructor later takes from, so this must run
     * before the button is constructed for the map to be shared.
     */
    public static void preloadDrawables(HTCCamera cameraActivity) {
        ShadowTextRenderer.touch();
        final PreLoader.CreateObjectTask<SelfTimerIconMenuButtonItem> taskCreateIcons = new PreLoader.CreateObjectTask<SelfTimerIconMenuButtonItem>() {
            @Override
            public SelfTimerIconMenuButtonItem createObject() {
                // Built through the private constructor, which registers no property callback and
                // takes nothing from the preloader.
                final SelfTimerIconMenuButtonItem preloadTimerIconItem = new SelfTimerIconMenuButtonItem(
                        cameraActivity, true);
                preloadTimerIconItem.createAvailableDrawables();
                return preloadTimerIconItem;
            }
        };
        cameraActivity.getPreLoader().loadAny("SelfTimerIcons", taskCreateIcons);
    }

    @Override
    protected boolean onClicked() {
        int i = 0;
        int size = m_SelfTimerValues.length;

        // Finds the index of the current value; if it matches none, i ends at size.
        for(Duration dur : m_SelfTimerValues){
            if (currentTimer.equals(dur)) break;
            i++;
        }
        // Wraps around: 5 s is at index 2 and gives 10 s, 10 s is at index 3 and gives (3+1)%4 =
        // 0, which is off; an unmatched value gives (4+1)%4 = 1, which is 2 s.
        currentTimer = m_SelfTimerValues[(i+1)%size];

        setSelfTimerValue();

        return super.onClicked();
    }

    private void setSelfTimerValue() {

        // Main and front cameras keep separate intervals, so the camera type chooses the setting
        // key; getImageDrawable uses the same choice when reading back.
        if(((HTCCamera)getContext()).cameraType.getValue().isMainCamera())
            ((HTCCamera) getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_MAIN_SELF_TIMER_INTERVAL, currentTimer);
        else
            ((HTCCamera) getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_FRONT_SELF_TIMER_INTERVAL, currentTimer);
    }

    @Override
    protected Drawable getImageDrawable() {
        Duration interval;
        if(((HTCCamera)getContext()).cameraType.getValue().isMainCamera())
            interval = ((HTCCamera) getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_MAIN_SELF_TIMER_INTERVAL);
        else
            interval = ((HTCCamera) getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_FRONT_SELF_TIMER_INTERVAL);

        currentTimer = interval;
        // Needs the icon map filled first; an interval outside the four values gives a null icon.
        m_iconDrawable = m_IconDrawablesMap.get(interval.toString());

        // Only the four known intervals set a description; any other value leaves the previous one
        // in place.
        if(currentTimer.getSeconds() == 0)
            setContentDescription(getContext().getResources().getText(R.string.talkback_selftimer_off));
        else if(currentTimer.getSeconds() == 2)
            setContentDescription(getContext().getResources().getText(R.string.talkback_selftimer_2s));
        else if(currentTimer.getSeconds() == 5)
            setContentDescription(getContext().getResources().getText(R.string.talkback_selftimer_5s));
        else if(currentTimer.getSeconds() == 10)
            setContentDescription(getContext().getResources().getText(R.string.talkback_selftimer_10s));

        return m_iconDrawable;
    }

    @Override
    protected void createAvailableDrawables() {
        // Builds the map once; a map borrowed from a preloaded instance is kept as is.
        if(null == m_IconDrawablesMap)
        {
            m_IconDrawablesMap = new HashMap<String, MenuIconDrawable>();
            String titleString = getContext().getResources().getString(R.string.auto_capture_timer);

            for(Duration dur : m_SelfTimerValues){
                {
                    MenuIconDrawable icon = new MenuIconDrawable(m_Res);

                    // Each known interval gets its own bitmap, while all of them share the one
                    // title string.
                    if (dur.equals(Duration.ZERO))
                        icon.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_timer_off), titleString, dur.toString(), m_drawableWidth);
                    else if (dur.equals(Duration.fromSeconds(2)))
                        icon.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_timmer_2), titleString, dur.toString(), m_drawableWidth);
                    else if (dur.equals(Duration.fromSeconds(5)))
                        icon.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_timmer_5), titleString, dur.toString(), m_drawableWidth);
                    else if (dur.equals(Duration.fromSeconds(10)))
                        icon.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_timmer_10), titleString, dur.toString(), m_drawableWidth);

                    m_IconDrawablesMap.put(dur.toString(),icon);
                }

            }

        }
    }

    @Override
    protected boolean isSubPopupMenuEnabled(){
        return FeatureConfig.isAdditionalThirdMenuSupported();
    }

    @Override
    protected IconMenuButtonInfo getButtonInfo() {
        // Sub-popup info is created lazily on first request and then reused.
        if (mTimerButtonInfo == null)
            createTimerButtonInfo();
        return mTimerButtonInfo;
    }

    private void  createTimerButtonInfo(){

        if (mTimerButtonInfo == null) {

            HashMap<String, Drawable> subIconDrawablesMap = new HashMap<String, Drawable>();

            for(Duration duration : m_SelfTimerValues){
                SubPopupMenuIconDrawable subIcon = new SubPopupMenuIconDrawable(m_Res);
                // Sub-popup icons carry only a bitmap and width, with no title or label text.
                if (duration.equals(Duration.ZERO))
                    subIcon.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_timer_off),
                            m_drawableWidth);
                else if (duration.equals(Duration.fromSeconds(2)))
                    subIcon.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_timmer_2),
                            m_drawableWidth);
                else if (duration.equals(Duration.fromSeconds(5)))
                    subIcon.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_timmer_5),
                            m_drawableWidth);
                else if (duration.equals(Duration.fromSeconds(10)))
                    subIcon.setupIconDrawable(getResBitmap(R.drawable.camera_icon_btn_timmer_10),
                            m_drawableWidth);
                else {
                    // Any interval without a bitmap is left out of the map, but it stays in the
                    // value list passed below.
                    subIcon = null;
                }

                if (subIcon != null)
                    subIconDrawablesMap.put(duration.toString(), subIcon);

            }

            mTimerButtonInfo = new IconMenuButtonInfo(subIconDrawablesMap,
                    Arrays.asList(m_SelfTimerValues));
        }
    }
}
