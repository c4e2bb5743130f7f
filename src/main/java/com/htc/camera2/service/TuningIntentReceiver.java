/*
 * Applies tuning broadcasts for the super-photo pipeline. On the matching action it sets the
 * static tuning-mode flag, then writes the frame-dump flag and an int array of parameters into the
 * SuperPhotoTuningParameter held by the tuning-manager singleton. Other actions are only logged.
 */
package com.htc.camera2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.camera2.LOG;
import com.htc.camera2.superphoto.CustomParametersFactory;
import com.htc.camera2.superphoto.CustomParametersTuningManager;
import com.htc.camera2.superphoto.SuperPhotoTuningParameter;

import java.util.Arrays;

public class TuningIntentReceiver extends BroadcastReceiver {
    private String TAG = "TuningIntentReceiver";

    private final static String ACTION_VISIDON_TUNING = "com.htc.camera2.action.VISIDON";
    private final static String EXTRA_VISIDON_TUNING_MODE = "com.htc.camera2.extra.VISIDON_TUNING_MODE";
    private final static String EXTRA_VISIDON_TUNING_FRAME_DUMP = "com.htc.camera2.extra.VISIDON_TUNING_FRAME_DUMP";
    private final static String EXTRA_VISIDON_TUNING_PARAMS = "com.htc.camera2.extra.VISIDON_TUNING_PARAMS";

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LOG.V(TAG, "onReceive() - action: " + action);

        if (ACTION_VISIDON_TUNING.equals(action)) {
            LOG.V(TAG, String.format("onReceive() - config %s - start", action));
            Bundle bundle = intent.getExtras();
            // Set outside the try, so tuning mode takes effect even if applying the parameters
            // fails.
            CustomParametersFactory.isTuningMode = getExtraBoolean(bundle,
                    EXTRA_VISIDON_TUNING_MODE);
            try {
                CustomParametersTuningManager customParameters = CustomParametersTuningManager.getInstance();
                SuperPhotoTuningParameter superPhotoTuningParameter = customParameters.getSuperPhotoTuningParameter();
                superPhotoTuningParameter.isFrameDumped = getExtraBoolean(bundle,
                        EXTRA_VISIDON_TUNING_FRAME_DUMP);
                // A missing params extra passes null; any exception here is logged, and
                // isFrameDumped keeps its new value.
                superPhotoTuningParameter.setTuningParameter(getExtraIntArray(bundle,
                        EXTRA_VISIDON_TUNING_PARAMS));

            } catch (Exception ex) {
                LOG.E(TAG, "onReceive() - set EXTRA_VISIDON_TUNING_PARAMS failed. exception: " + ex);
            }
            LOG.V(TAG, String.format("onReceive() - config %s - end", action));
        }
    }

    /**
     * A null bundle or a missing key both yield false.
     */
    private boolean getExtraBoolean(Bundle bundle, String key) {
        boolean value = bundle != null && bundle.getBoolean(key, false);
        LOG.V(TAG, String.format("key: %s, value: %s", key, value));
        return value;
    }

    /**
     * The bundle is not null-checked here; a null bundle throws inside onReceive's try and is
     * logged there. A missing key returns null, logged as "null".
     */
    private int[] getExtraIntArray(Bundle bundle, String key) {
        int[] value = bundle.getIntArray(key);
        LOG.V(TAG, String.format("key: %s, value: %s", key, Arrays.toString(value)));
        return value;
    }
}
