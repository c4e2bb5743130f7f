/*
 * Describes the self-timer counter as a UI component named CountDownTimer in the Normal category,
 * and creates one CountDownTimer for a given camera activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

public class CountDownTimerBuilder extends UIComponentBuilder<CountDownTimer> {

    /**
     * Initialize CountDownTimerBuilder object.
     */
    protected CountDownTimerBuilder() {
        super("CountDownTimer", ComponentCategory.Normal);
    }

    @Override
    public CountDownTimer createComponent(HTCCamera cameraActivity) {
        return new CountDownTimer(cameraActivity);
    }
}
