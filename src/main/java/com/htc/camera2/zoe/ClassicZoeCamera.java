/*
 * Runs a burst in which each received JPEG triggers the next capture, paced to the rate given by
 * the "zoe-fps" camera parameter. startBurstShots records the start time, takes the first picture,
 * and only then moves to TakingBurstShots. onBurstShotJpegReceived waits until the next frame is
 * due and shoots again, and resets states once shooting stops or fails. getZoeFPS reads the
 * parameter once and caches it.
 */
package com.htc.camera2.zoe;

import com.htc.camera2.CameraThread;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.burst.BurstCameraState;
import com.htc.camera2.burst.ClassicBurstCameraBase;

final class ClassicZoeCamera extends ClassicBurstCameraBase
{
    // Private fields
    private long m_StartTime;
    /**
     * Null until getZoeFPS first runs; a cached 0 means no pacing.
     */
    private Integer m_ZoeFps;

    /**
     * Initialize new ClassicZoeCamera instance.
     */
    ClassicZoeCamera(CameraThread cameraThread)
    {
        super("Classic ZOE Camera", cameraThread);

        this.setVisibility(false);
    }

    // This function will be called when current picture is taken.
    @Override
    protected boolean onBurstShotJpegReceived(Handle takePictureHandle, byte[] jpegImage)
    {
        // call super

        if (!super.onBurstShotJpegReceived(takePictureHandle, jpegImage))
            return false;

        // check session
        if (!this.isCurrentSession(takePictureHandle))
            return false;

        if (this.burstCameraState.equals(BurstCameraState.TakingBurstShots))
        {
            final int fps = getZoeFPS();
            // A rate of 0 skips the wait, which also keeps 1000 / fps from dividing by zero.
            if (fps > 0)
            {
                long diff = System.nanoTime() - m_StartTime;
                LOG.V(TAG, "onZoeShotJpegReceived():[" + (this.numberOfTakenPictures.getValue() - 1) + "] Average capture interval = " + ((diff / 1000000) / this.numberOfTakenPictures.getValue()) + " ms");

                // wait to keep the ZOE frame rate
                int frameInterval = 1000 / fps;
                // Target elapsed time for the pictures taken so far, minus the actual elapsed
                // time. At 15 fps the interval is 66 ms by integer division, so after 3 pictures
                // and 150 ms the wait is 3 * 66 - 150 = 48 ms. A negative value means capture is
                // behind, and no wait happens.
                long sleepinterval = this.numberOfTakenPictures.getValue() * frameInterval - diff / 1000000;

                if (sleepinterval > 0)
                {
                    try
                    {
                        LOG.V(TAG, "Sleep:" + sleepinterval);
                        // Sleeps on the thread that delivers the JPEG. An interrupt only ends the
                        // wait early, and the next shot is still taken.
                        Thread.sleep(sleepinterval);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }

            if (this.takePicture(true))
            {
                return true;
            }

            LOG.E(TAG, "onBurstShotJpegReceived() - Fail to take next picture");
            this.burstCameraState.setValue(this.propertyOwnerKey, BurstCameraState.StoppingBurstShots);
        }

        // Reached when the state was not TakingBurstShots on arrival or the next capture failed.
        LOG.W(TAG, "onBurstShotJpegReceived() - Complete burst-shots");

        // reset states
        this.onResetStates();
        return true;
    }

    @Override
    public boolean startBurstShots()
    {
        // check thread

        this.threadAccessCheck();

        // check component state

        if (!this.isRunning())
        {
            LOG.E(TAG, "startBurstShots() - Component is not running");
            return false;
        }

        // get engine state

        switch (this.burstCameraState.getValue())
        {
            case Ready:
                break;

            case TakingBurstShots:
                LOG.W(TAG, "startBurstShots() - Already taking burst shots");
                return true;

            default:
                LOG.E(TAG, "startBurstShots() - Current state is " + this.burstCameraState);
                return false;
        }

        // start taking burst-shot

        LOG.V(TAG, "startBurstShots()");
        // Set before the first capture because every later pacing calculation measures from this
        // moment.
        this.m_StartTime = System.nanoTime();
        if (!this.takePicture(true))
        {
            LOG.E(TAG, "startBurstShots() - Fail to take burst shots");
            return false;
        }
        this.burstCameraState.setValue(this.propertyOwnerKey, BurstCameraState.TakingBurstShots);
        return true;
    }

    public int getZoeFPS()
    {
        if (m_ZoeFps == null)
        {
            try
            {
                String ZoeFPS = this.getCameraController().getStringCameraParameter("zoe-fps");
                // A missing parameter gives 0, and a non-numeric one is caught below and also
                // gives 0. Either value is cached, so the parameter is not read again.
                this.m_ZoeFps = ZoeFPS == null ? 0 : Integer.parseInt(ZoeFPS);
                LOG.W(TAG, "zoe-fps:" + this.m_ZoeFps);
            }
            catch (Exception e)
            {
                LOG.E(TAG, "getZoeFPS:", e);
                this.m_ZoeFps = 0;
            }
        }
        return m_ZoeFps;
    }
}
