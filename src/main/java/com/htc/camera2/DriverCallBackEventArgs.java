/*
 * Event arguments recording which driver callback fired: shutter, picture taken, postview or
 * error.
 */
package com.htc.camera2;

import com.htc.camera2.base.EventArgs;

public class DriverCallBackEventArgs extends EventArgs {

	public enum DriverCallBackType {
		onShutter,
		onPictureTaken,
		onPostView,
		onError,
	}
	
	public DriverCallBackType mType;
    public DriverCallBackEventArgs(final DriverCallBackType type) {
        mType = type;
	}
}
