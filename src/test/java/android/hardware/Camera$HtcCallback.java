package android.hardware;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;

/**
 * The phone's camera framework extension (HTC devices): the callback through which the camera
 * hands a shot's capture result to the app, which implements it by name as Camera.HtcCallback.
 */
public interface Camera$HtcCallback
{
	void onCaptureResult(CameraCharacteristics characteristics, CaptureResult result);
}
