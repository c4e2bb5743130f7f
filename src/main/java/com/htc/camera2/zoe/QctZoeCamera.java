package com.htc.camera2.zoe;

import com.htc.camera2.CameraThread;
import com.htc.camera2.burst.AutoBurstCameraBase;

/**
 * QCT ZOE camera implementation.
 */
final class QctZoeCamera extends AutoBurstCameraBase 
{
	/**
	 * Initialize new QctZoeCamera instance.
	 */
	QctZoeCamera(CameraThread cameraThread)
	{
		// Adds nothing to AutoBurstCameraBase beyond this name and the setVisibility(false) call.
		super("QCT Zoe Camera", cameraThread);
		
		this.setVisibility(false);
	}
}
