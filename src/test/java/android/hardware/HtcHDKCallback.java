package android.hardware;

/**
 * The phone's camera framework extension (HTC devices): wraps the app's callback for the camera.
 * This host's Camera has no setHtcHDKCallback to attach it with, so the camera takes the callback
 * made last.
 */
public class HtcHDKCallback
{
	private static volatile Camera$HtcCallback s_Attached;

	public HtcHDKCallback(Camera$HtcCallback callback)
	{
		s_Attached = callback;
	}

	/** The callback that the camera hands capture results to, or null. */
	public static Camera$HtcCallback attached()
	{
		return s_Attached;
	}
}
