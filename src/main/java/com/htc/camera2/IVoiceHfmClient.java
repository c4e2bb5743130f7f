package com.htc.camera2;

import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

/** Describes service that can support HFM voice capture. */
public interface IVoiceHfmClient extends IComponent {

    /**
     * The status property defaults to NotSupport and the support flag defaults to false, so a
     * client that never publishes either reads as unsupported.
     */
    public static enum VoiceClientState {
        Support, NotInstall, GotNewVersion, Downloading, NotSupport, RejectDownload, SupportWithoutPermission
    }

    /** Key of is voice capture support property. */
    static final PropertyKey<Boolean> PROPERTY_IS_VOICE_CAPTURE_SUPPORTED = new PropertyKey<Boolean>("IsVoiceCaptureSupported",
            Boolean.class, IVoiceHfmClient.class, false);

    /** Key of voice client status property. */
    static final PropertyKey<VoiceClientState> PROPERTY_VOICE_CLIENT_STATUS = new PropertyKey<IVoiceHfmClient.VoiceClientState>("VoiceClientStatus",
            VoiceClientState.class, IVoiceHfmClient.class, VoiceClientState.NotSupport);

    /** Trigger if voice say record. */
    static final EventKey<EventArgs> EVENT_TRIGGER_VOICE_RECORD = new EventKey<EventArgs>("TriggerVoiceRecord", EventArgs.class,
            IVoiceHfmClient.class);

    /** Trigger if voice say take a picture. */
    static final EventKey<EventArgs> EVENT_TRIGGER_VOICE_TAKE_PICTURE = new EventKey<EventArgs>("TriggerVoiceTakePicture", EventArgs.class,
            IVoiceHfmClient.class);

}
