package com.htc.camera2;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.manualcapture.IManualCaptureController;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IViewfinder;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for camera activity.
 */
public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{
    // Fields
    private ICaptureUIBlockManager mCaptureUIBlockManager;


    /**
     * Cancel auto focus operation.
     */
    public boolean cancelAutoFocus()
    {
        LOG.V("HTCCamera", "cancelAutoFocus() - start");

        // remove pending focus related messages
        MessageHandler.removeMessages(this.mUIHandler, 10300);
        MessageHandler.removeMessages(this.mUIHandler, 10108);
        MessageHandler.removeMessages(this.mUIHandler, 10112);

        // Pending messages are removed even when nothing is focusing, so a queued focus step
        // cannot fire after this returns.
        if (this.mFocusingState == 0)
        {
            LOG.V("HTCCamera", "cancelAutoFocus() - No focusing");
            return true;
        }
        // Nothing being focused counts as success. A device that cannot cancel, or any state other
        // than 1, reports failure and leaves the state unchanged.
        if (!DisplayDevice.canCancelFocus())
        {
            LOG.W("HTCCamera", "cancelAutoFocus() return - DisplayDevice.canCancelFocus() = false");
            return false;
        }
        if (this.mFocusingState != 1)
        {
            LOG.W("HTCCamera", "cancelAutoFocus() return - mFocusingState != FOCUSING_NO_ACTION");
            return false;
        }

        // cancel auto-focus
        bFocusFromPress = false;
        // The controller receives the handle before it is cleared below.
        if (mAutoFocusController != null)
            mAutoFocusController.cancelAutoFocus(this.mCurrentFocusHandle);

        // update state
        this.mCurrentFocusHandle = null;
        // Resetting to 0 lets autoFocus() start a new request without another cancel.
        this.mFocusingState = 0;
        this.isAutoFocusing.setValue(this.mPropertyOwnerKey, false);

        // unblock capture UI
        if (this.mCaptureUIBlockManager != null)
        {
            this.mCaptureUIBlockManager.unblockCaptureUI(this.mAutoFocusingBlockHandle);
            this.mAutoFocusingBlockHandle = null;
        }

        // complete
        LOG.V("HTCCamera", "cancelAutoFocus() - end");
        return true;
    }


    /**
     * Trigger sensor focus at the center of preview.
     *
     * @return True if auto-focus is triggered.
     */
    public boolean handleSensorFocus()
    {
        PointF point = null;
        if (point == null)
        {
            point = new PointF(0.5f, 0.5f);
        }
        // The point is always the preview centre. The result comes from autoFocus() alone, and the
        // screen mapping below only feeds the log.
        boolean result = this.autoFocus(AutoFocusMode.Sensor, point);
        final Point screenPoint = new Point();
        if (this.mViewfinder != null && this.mViewfinder.convertFromRelativePreviewPosition(point.x, point.y, screenPoint, 0))
        {
            LOG.V("HTCCamera", "handleSensorFocus(", Integer.valueOf(screenPoint.x), ",", Integer.valueOf(screenPoint.y), ") - end");
        }
        else
        {
            LOG.E("HTCCamera", "handleSensorFocus() - Fail to map to screen position");
        }
        return result;
    }


    /**
     * Disable touch focus for temporarily use.
     */
    public final void disableTouchFocus()
    {
        // A counter rather than a flag, so nested disables need the same number of
        // enableTouchFocus() calls before focus is taken again.
        ++this.mTouchFocusDisabledCounter;
    }


    /**
     * Enable touch focus.
     *
     * @param takeEffects True to take focus at screen center once touch focus is enabled again.
     */
    public final void enableTouchFocus(boolean takeEffects)
    {
        // The counter is not clamped, so an unmatched enable makes it negative and the <= 0 test
        // below still passes.
        --this.mTouchFocusDisabledCounter;

        if (this.mTouchFocusDisabledCounter <= 0 && takeEffects)
        {
            // calculate center position
            int centerX;
            int centerY;
            // In portrait, SCREEN_HEIGHT feeds x and SCREEN_WIDTH feeds y. Example: with
            // SCREEN_WIDTH 1920 and SCREEN_HEIGHT 1080, portrait gives (540, 960) and landscape
            // gives (960, 540).
            if (UIRotation.SCREEN_ROTATION == UIRotation.Portrait)
            {
                centerX = DisplayDevice.SCREEN_HEIGHT / 2;
                centerY = DisplayDevice.SCREEN_WIDTH / 2;
            }
            else
            {
                centerX = DisplayDevice.SCREEN_WIDTH / 2;
                centerY = DisplayDevice.SCREEN_HEIGHT / 2;
            }

            // take focus
            this.takeFocus(centerX, centerY);
        }
    }


    // Take focus
    public final void takeFocus(int x, int y)
    {
        // Does nothing when focus cannot be triggered, and the result of handleTouchFocus() is
        // dropped.
        if (this.canTriggerFocus())
            this.handleTouchFocus(x, y);
    }


    /**
     * Notice the host to do auto-focus at given position.
     *
     * @param focusMode  Focus mode.
     * @param focusPoint Position of point which the un-normalized coordinates 0,0 is at top-left corner of preview and 1,1 at bottom-right corner.
     * @return True if success.
     */
    public final boolean autoFocus(AutoFocusMode focusMode, PointF focusPoint)
    {
        // check parameter
        if (focusPoint == null)
        {
            // A null point is refused before being wrapped in an array, so the array overloads
            // never see a null element from here.
            Debugger.printArgumentNullLog("focusPoint");
            return false;
        }

        // call internal method
        return this.autoFocus(focusMode, new PointF[]{focusPoint});
    }


    /**
     * Notice the host to do auto-focus at given position.
     *
     * @param focusMode   Focus mode.
     * @param focusPoints Collection of point which the un-normalized coordinates 0,0 is at top-left corner of preview and 1,1 at bottom-right corner.
     * @return True if success.
     */
    public final boolean autoFocus(AutoFocusMode focusMode, PointF[] focusPoints)
    {
        // The cast to Object is required. Without it this call resolves to this same PointF[]
        // overload and recurses forever. With it, the private Object overload is chosen.
        return this.autoFocus(focusMode, (Object) focusPoints);
    }


    /**
     * Set auto-focus by given RectF areas.
     *
     * @param focusMode          Focus mode.
     * @param focusAreas         Collection of un-normalized area which the coordinates 0,0 is at top-left corner of preview and 1,1 at bottom-right corner.
     * @param needFocusingSound  Whether the sound of auto-focus is enabled.
     * @param needFocusAnimation Whether the focus animation is needed.
     * @return True if success.
     */
    public final boolean autoFocus(AutoFocusMode focusMode, RectF[] focusAreas, boolean needFocusingSound, boolean needFocusAnimation)
    {
        // The same areas serve for both focus and metering.
        return this.autoFocus(focusMode, focusAreas, focusAreas, needFocusingSound, needFocusAnimation);
    }


    /**
     * Notice the host to do auto-focus at given focus points / areas.
     *
     * @param focusMode   Focus mode.
     * @param targetAreas Interested target areas. Point will convert to RectF with fixed size.
     * @return True if success.
     */
    private final boolean autoFocus(AutoFocusMode focusMode, Object targetAreas)
    {
        // The targets are used for metering too, with sound and animation always on.
        return this.autoFocus(focusMode, targetAreas, targetAreas, true, true);
    }


    /**
     * Notice the host to do auto-focus at given focus and metering areas.
     *
     * @param focusMode     Focus mode.
     * @param focusAreas    Focus target areas.
     * @param meteringAreas Metering target areas.
     * @return True if success.
     */
    public final boolean autoFocus(AutoFocusMode focusMode, RectF[] focusAreas, RectF[] meteringAreas)
    {
        return this.autoFocus(focusMode, focusAreas, meteringAreas, true, true);
    }


    /**
     * Notice the host to do auto-focus at given focus points / areas.
     *
     * @param focusMode          Focus mode.
     * @param targetAreas        Interested target areas. Point will convert to RectF with fixed size.
     * @param meteringAreas      Metering target area. Point will convert to RectF with fixed size.
     * @param needFocusingSound  Whether the sound of auto-focus is enabled.
     * @param needFocusAnimation Whether the focus animation is needed.
     * @return True if success.
     */
    private boolean autoFocus(AutoFocusMode focusMode, Object targetAreas, Object meteringAreas, boolean needFocusingSound, boolean needFocusAnimation)
    {
        // Prerequisites
        if (!this.hasAutoFocus.getValue())
        {
            LOG.W("HTCCamera", "autoFocus() - Ignore focus for no AF sensor");
            return false;
        }
        // Up to the cancel step below, a false return leaves a running focus untouched. After that
        // step, the previous focus is already cancelled.
        if (focusMode == null)
        {
            Debugger.printArgumentNullLog("focusMode");
            return false;
        }
        if (targetAreas == null)
        {
            Debugger.printArgumentNullLog("focusPoints");
            return false;
        }
        if (meteringAreas == null)
        {
            Debugger.printArgumentNullLog("meteringPoints");
            return false;
        }
        if (this.mCameraThread == null)
        {
            LOG.E("HTCCamera", "autoFocus() - No camera thread");
            return false;
        }
        if (this.isActivityPaused.getValue() || this.mIdle)
        {
            LOG.E("HTCCamera", "autoFocus() - Activity is paused or idle");
            return false;
        }

        // Cancel current auto-focus
        if (this.mFocusingState != 0 && (!DisplayDevice.canCancelFocus() || !this.cancelAutoFocus()))
        {
            // Reached when a focus is in progress and either the device cannot cancel it or
            // cancelAutoFocus() refuses, which happens for any state other than 0 or 1.
            LOG.E("HTCCamera", "autoFocus() - Cannot cancel auto-focus");
            return false;
        }

        // Check focus mode
        if (!this.getProperty(PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_AUTO_FOCUS_ENABLED) && focusMode == AutoFocusMode.Sensor)
        {
            // Only Sensor mode is refused when auto focus is off in settings. Touch and other
            // modes still proceed.
            LOG.W("HTCCamera", "autoFocus() - Focus mode is sensor, but canAutoFocus is false");
            return false;
        }

        // check auto focus capability
        if (!this.canTriggerFocus())
        {
            LOG.W("HTCCamera", "autoFocus() - Cannot trigger focus");
            return false;
        }

        // log
        LOG.V("HTCCamera", "autoFocus() - Focus mode = " + focusMode);

        // log un-normalized point
        if (targetAreas instanceof PointF[])
        {
            PointF[] focusPoints = (PointF[]) targetAreas;
            if (focusPoints.length == 1)
                LOG.V("HTCCamera", "autoFocus() - Focus point = (" + focusPoints[0].x + " , " + focusPoints[0].y + ")");
            else
            {
                if (LOG.DEBUG)
                {
                    StringBuffer pointsText = new StringBuffer();
                    pointsText.append("autoFocus() - Focus point = {");
                    for (int i = 0; i < focusPoints.length; i++)
                    {
                        if (i != 0)
                            pointsText.append(',');
                        pointsText.append(" (" + focusPoints[i].x + " , " + focusPoints[i].y + ") ");
                    }
                    pointsText.append("}");
                    LOG.V("HTCCamera", pointsText.toString());
                }
            }
        }

        // convert focus points to focus areas
        ArrayList<RectF> focusAreas = new ArrayList<RectF>();
        ArrayList<RectF> meteringAreaList = new ArrayList<RectF>();

        // create focus area
        if (targetAreas instanceof PointF[])
        {
            PointF[] focusPoints = (PointF[]) targetAreas;
            for (int i = 0; i < focusPoints.length; i++)
            {
                PointF focusPoint = focusPoints[i];
                // Each point becomes a square with half-size 1/8 in preview-relative units.
                // Example: (0.5, 0.5) gives (0.375, 0.375, 0.625, 0.625). The rectangle is not
                // clamped to 0..1, so (0.05, 0.5) gives a left edge of -0.075.
                RectF focusRect = new RectF(focusPoint.x - 1f / 8f, focusPoint.y - 1f / 8f, focusPoint.x + 1f / 8f, focusPoint.y + 1f / 8f);
                // Touch mode narrows one axis to half-size 3/40. In landscape, (0.5, 0.5) gives
                // (0.425, 0.375, 0.575, 0.625). In other orientations it gives (0.375, 0.425,
                // 0.625, 0.575).
                if (focusMode == AutoFocusMode.Touch)
                {
                    // use a narrower touch area along the short side of the screen
                    if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        focusRect.set(focusPoint.x - 3f / 40f, focusPoint.y - 1f / 8f, focusPoint.x + 3f / 40f, focusPoint.y + 1f / 8f);
                    else
                        focusRect.set(focusPoint.x - 1f / 8f, focusPoint.y - 3f / 40f, focusPoint.x + 1f / 8f, focusPoint.y + 3f / 40f);
                }
                focusAreas.add(focusRect);
            }
        }
        else if (targetAreas instanceof RectF[])
        {
            // An object that is neither PointF[] nor RectF[] leaves focusAreas empty. The request
            // still goes on, and the bounds check below is skipped.
            RectF[] focusRects = (RectF[]) targetAreas;
            for (int i = 0; i < focusRects.length; i++)
                focusAreas.add(focusRects[i]);
        }

        // create metering area
        if (!FeatureConfig.isTouchAutoExposureDisabled() && this.getProperty(PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_TOUCH_AUTO_EXPOSURE_ENABLED))
        {
            // Only PointF[] and RectF[] are understood here. When touch exposure is off, the
            // metering list stays empty.
            if (meteringAreas instanceof PointF[])
            {
                PointF[] m_FocusPoints = (PointF[]) meteringAreas;
                for (int i = 0; i < m_FocusPoints.length; i++)
                {
                    PointF focusPoint = m_FocusPoints[i];
                    // Metering rectangles always use the 1/8 square, even in Touch mode, so focus
                    // and metering areas can differ for the same point.
                    RectF focusRect = new RectF(focusPoint.x - 1f / 8f, focusPoint.y - 1f / 8f, focusPoint.x + 1f / 8f, focusPoint.y + 1f / 8f);
                    meteringAreaList.add(focusRect);
                }
            }
            else if (meteringAreas instanceof RectF[])
            {
                RectF[] focusRects = (RectF[]) meteringAreas;
                for (int i = 0; i < focusRects.length; i++)
                    meteringAreaList.add(focusRects[i]);
            }
        }
        else
        {
            LOG.V("HTCCamera", "autoFocus() - Touch AE is disabled.");
        }

        // restrict auto-focus to available focus bounds
        if (this.mFocusBoundsHandles != null && !this.mFocusBoundsHandles.isEmpty() && //
                focusAreas != null && !focusAreas.isEmpty() && this.mViewfinder != null)
        {
            // Only the most recently added bounds handle applies. Older handles take effect again
            // once the later ones are closed.
            final FocusBoundsHandle latestHandle = this.mFocusBoundsHandles.getLast();
            final PointF minNormalizedPoint = new PointF();
            final PointF maxNormalizedPoint = new PointF();
            this.mViewfinder.convertToRelativePreviewPosition(latestHandle.bounds.left, latestHandle.bounds.top, minNormalizedPoint, 1);
            this.mViewfinder.convertToRelativePreviewPosition(latestHandle.bounds.right, latestHandle.bounds.bottom, maxNormalizedPoint, 1);

            // find out of focus bounds
            for (int i = focusAreas.size() - 1; i >= 0; i--)
            {
                RectF area = focusAreas.get(i);
                float x = area.centerX();
                float y = area.centerY();
                // Only the centre of each area is tested, so an area may reach past the bounds.
                // One area outside rejects the whole request, and any focus cancelled above stays
                // cancelled.
                if (x < minNormalizedPoint.x || x > maxNormalizedPoint.x || y < minNormalizedPoint.y || y > maxNormalizedPoint.y)
                {
                    LOG.E("HTCCamera", "autoFocus() - Out of available focus bounds : " + latestHandle.bounds);
                    return false;
                }
            }
        }

        // raise auto-focusing event
        final FocusEventArgs focusStartingEventArgs = new FocusEventArgs(focusMode, focusAreas, meteringAreaList, true);
        // A handler can veto the focus by marking the event handled. This happens before the
        // capture UI is blocked, so nothing needs undoing on that path.
        this.raiseEvent(EVENT_AUTO_FOCUS_STARTING, focusStartingEventArgs);
        if (focusStartingEventArgs.isHandled())
            return false;

        // block capture UI
        LOG.V("HTCCamera", "autoFocus() - Block capture UI");
        // Released by cancelAutoFocus() or by the no-controller path at the end of this method.
        this.mAutoFocusingBlockHandle = this.mCaptureUIBlockManager.blockCaptureUI("Auto focusing", 0);

        // update state
        this.focusMode.setValue(this.mPropertyOwnerKey, focusMode);
        this.isAutoFocusing.setValue(this.mPropertyOwnerKey, true);
        // 1 is the only non-zero state that cancelAutoFocus() will cancel.
        if (this.mFocusingState == 0)
            this.mFocusingState = 1;

        // auto-focus
        if (this.mAutoFocusController != null)
        {
            // True is returned whenever a controller exists, even if it hands back no handle. A
            // later cancelAutoFocus() then passes that null handle to the controller.
            this.mCurrentFocusHandle = this.mAutoFocusController.autoFocus(focusMode, focusAreas, meteringAreaList, needFocusingSound, needFocusAnimation);
            if (this.mCurrentFocusHandle != null)
                LOG.V("HTCCamera", "autoFocus() - Handle : '", this.mCurrentFocusHandle.name, "'");
            else
                LOG.E("HTCCamera", "autoFocus() - No focus handle");
            return true;
        }

        // cannot auto-focus
        LOG.E("HTCCamera", "autoFocus() - No IAutoFocusController interface");

        // unblock capture UI
        this.mCaptureUIBlockManager.unblockCaptureUI(this.mAutoFocusingBlockHandle);
        // Undo in reverse order: release the UI block, then clear the state so isAutoFocusing()
        // reports false.
        this.mAutoFocusingBlockHandle = null;

        // update state
        this.mFocusingState = 0;
        this.isAutoFocusing.setValue(this.mPropertyOwnerKey, false);

        // fail
        return false;
    }


    /**
     * Normalize given screen position(pixel unit) into relative preview position.
     *
     * @param screenX Screen X.
     * @param screenY Screen Y.
     * @param bForce  True to force point into screen region; otherwise, this method will fail if given screen position is not in screen region.
     * @return Successful point if parameters are valid.
     */
    public final PointF screenPointToNormalizedPoint(int screenX, int screenY, boolean bForce)
    {
        PointF target = new PointF();
        // Null when the point lies outside the preview and bForce is false, or when no viewfinder
        // can map it.
        if (this.screenPointToNormalizedPoint(screenX, screenY, bForce, target))
            return target;
        return null;
    }


    /**
     * Normalize given screen position(pixel unit) into relative preview position.
     *
     * @param screenX Screen X.
     * @param screenY Screen Y.
     * @param force   True to force point into screen region; otherwise, this method will fail if given screen position is not in screen region.
     * @param target  Point to receive coordinates.
     * @return True if success; otherwise, false.
     */
    public final boolean screenPointToNormalizedPoint(int screenX, int screenY, boolean force, PointF target)
    {
        // check parameter
        if (target == null)
            return false;

        // get valid region
        Rect validRegion = this.getPreviewSurfaceHitRect();

        // check whether given screen point inside valid rectangle or not
        if (!validRegion.contains(screenX, screenY))
        {
            // fail to given non-valid touch point
            if (!force)
                return false;

            // bring input point to valid range
            if (screenX < validRegion.left)
                screenX = validRegion.left;
            else if (screenX > validRegion.right)
                screenX = validRegion.right;
            // X is clamped above and Y here, each on its own, so a point past a corner lands on
            // that corner. Example: with region (0,0)-(1080,1920), (1200,-50) becomes (1080,0).
            // Rect.contains() excludes the right and bottom edges, so a clamped edge value is
            // still handed to the viewfinder.
            if (screenY < validRegion.top)
                screenY = validRegion.top;
            else if (screenY > validRegion.bottom)
                screenY = validRegion.bottom;
        }

        // make normalized point
        return (this.mViewfinder != null && this.mViewfinder.convertToRelativePreviewPosition(screenX, screenY, target, 0));
    }


    /**
     * Check whether auto-focused operation still in progress or not.
     *
     * @return True if still auto-focusing, otherwise, false.
     */
    public final boolean isAutoFocusing()
    {
        return this.mFocusingState != 0;
    }


    // Remove available focus bounds.
    private void restoreAvailableFocusBounds(FocusBoundsHandle handle)
    {
        // Called from FocusBoundsHandle.onClose(), so the most recent remaining handle becomes the
        // active bounds again.
        threadAccessCheck();
        if (this.mFocusBoundsHandles != null)
            this.mFocusBoundsHandles.remove(handle);
    }


    /**
     * Static, so it is shared by every instance. cancelAutoFocus() clears it.
     */
    public static boolean bFocusFromPress = false;


    // Specifies event key which is triggered when starting to auto-focus.
    public static final EventKey<FocusEventArgs> EVENT_AUTO_FOCUS_STARTING = new EventKey<FocusEventArgs>("AutoFocusStarting", FocusEventArgs.class, HTCCamera.class);


    /**
     * Set focus point/mark.
     *
     * @param posX X
     * @param posY Y
     * @return True if success.
     */
    public boolean handleTouchFocus(int posX, int posY)
    {
        // log
        LOG.V("HTCCamera", "handleTouchFocus() - X: " + posX + ", Y: " + posY);

        // no AF sensor
        if (!this.hasAutoFocus.getValue())
        {
            LOG.W("HTCCamera", "handleTouchFocus() - Ignore touch focus for no AF sensor");
            return false;
        }

        // check manual focus and exposure
        if (this.mManualCaptureController != null && //
                this.mManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_CAPTURE_ENABLED) && //
                this.mManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_FOCUS) && //
                this.mManualCaptureController.getProperty(IManualCaptureController.PROPERTY_IS_MANUAL_EXPOSURE))
        {
            // Touch focus is refused only when manual capture, manual focus and manual exposure
            // are all on. Manual focus alone still allows it.
            LOG.W("HTCCamera", "handleTouchFocus() - Ignore touch focus for manual focus and exposure");
            return false;
        }

        // get touch focus point
        PointF focusPoint = this.screenPointToNormalizedPoint(posX, posY, false);
        // Touches outside the preview hit rect are rejected here rather than clamped.
        if (focusPoint == null)
        {
            LOG.W("HTCCamera", "handleTouchFocus() - touch point not in mSurfaceView");
            return false;
        }
        final PointF targetPoint;
        // The x coordinate is mirrored for the front camera, so 0.2 becomes 0.8 while y is kept.
        // Face bounds and autoFocus() both receive the flipped point.
        if (this.cameraType.getValue().isFrontCamera())
            targetPoint = new PointF(1 - focusPoint.x, focusPoint.y);
        else
            targetPoint = focusPoint;

        // handle face focus
        if (this.mObjectTracker != null)
        {
            // Face focus is only tried while the recording state is Ready.
            if (this.recordingState.checkValueEquality(RecordingState.Ready))
            {
                // find face at given position
                List<ObjectTrackingInfo> trackingObjects = this.mObjectTracker.detectedObjects.getValue();
                ObjectTrackingInfo faceObject = null;
                // Scanning from the end means that, when faces overlap, the last face in the list
                // containing the point wins.
                for (int i = trackingObjects.size() - 1; i >= 0; --i)
                {
                    faceObject = trackingObjects.get(i);
                    if (faceObject != null && faceObject.type == ObjectTrackingInfoType.Face && faceObject.bounds.contains(targetPoint.x, targetPoint.y))
                        break;
                    faceObject = null;
                }

                // focus at face
                if (faceObject != null)
                {
                    // If face focus fails, control falls through to an ordinary touch focus at the
                    // same point.
                    LOG.V("HTCCamera", "handleTouchFocus() - Touch on face, use face focus");
                    if (this.mObjectTracker.focusOnObject(faceObject))
                    {
                        this.mIsTouchFaceFocus = true;

                        // complete
                        return true;
                    }
                    else
                        LOG.E("HTCCamera", "handleTouchFocus() - Fail to trigger face focus, do touch focus");
                }
            }
        }

        // do AF at given position
        this.mIsTouchFaceFocus = false;
        // The raw screen position is stored, not the flipped normalized point.
        this.mLastTouchFocusPoint.set(posX, posY);
        return this.autoFocus(AutoFocusMode.Touch, targetPoint);
    }


    /**
     * Reset auto focus mode to sensor focus at once.
     */
    public void resetFocusMode()
    {
        this.focusMode.setValue(this.mPropertyOwnerKey, AutoFocusMode.Sensor);
    }


    /**
     * Whether initial camera open is enabled or not.
     */
    private boolean mIsInitialCameraOpenEnabled = true;


    /**
     * Disable initial camera open. Only takes effect before the camera thread is started.
     */
    public final void disableInitialCameraOpen()
    {
        // Once the thread has started, the flag is left as it is and only a warning is logged.
        if (!this.getProperty(PROPERTY_IS_CAMERA_THREAD_STARTED))
        {
            LOG.W("HTCCamera", "disableInitialCameraOpen()");
            this.mIsInitialCameraOpenEnabled = false;
        }
        else
            LOG.W("HTCCamera", "disableInitialCameraOpen() - Camera thread is already started");
    }


    /**
     * Check whether the camera thread started or not.
     */
    public final static PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_STARTED = new PropertyKey<Boolean>("IsCameraThreadStarted", Boolean.class, HTCCamera.class, false);


    // Camera thread
    private CameraThread mCameraThread = null;
    private final Object mPropertyOwnerKey;

    // Whether activity is idle or not.
    private boolean mIdle;

    // Focus mode
    public final Property<AutoFocusMode> focusMode;

    // Last touch focus point on screen.
    private final Point mLastTouchFocusPoint;

    // Whether auto focusing or not.
    public final Property<Boolean> isAutoFocusing;

    /**
     * 0 means no focus is in progress and 1 means a cancellable focus. isAutoFocusing() treats any
     * non-zero value as focusing.
     */
    public int mFocusingState;

    // Main UI handler.
    private MainHandler mUIHandler;

    // Whether device has auto-focus.
    public final Property<Boolean> hasAutoFocus;


    // Camera type.
    public final Property<CameraType> cameraType;

    // Recording state.
    public final Property<RecordingState> recordingState;


    /**
     * Handle of available focus bounds.
     */
    private final class FocusBoundsHandle extends CloseableHandle
    {
        public Rect bounds;


        @Override
        protected void onClose(int flags)
        {
            HTCCamera.this.restoreAvailableFocusBounds(this);
        }


        protected FocusBoundsHandle()
        {
            super(null);
        }
    }


    /**
     * Specifies handles for current focus bounds.
     */
    private HandleList<FocusBoundsHandle> mFocusBoundsHandles;

    // Specifies the key for camera settings property.
    public final static PropertyKey<CameraSettings> PROPERTY_SETTINGS = new PropertyKey<CameraSettings>("Settings", CameraSettings.class, HTCCamera.class, 2, null);
    // Auto-focus controller.
    private IAutoFocusController mAutoFocusController;

    // Check whether activity is paused or not.
    public final Property<Boolean> isActivityPaused;

    // Manual capture controller.
    private IManualCaptureController mManualCaptureController;

    // Handle of current auto-focus operation.
    private Handle mCurrentFocusHandle;

    // Whether touch focus disabled or not.
    private int mTouchFocusDisabledCounter;

    // View-finder.
    private IViewfinder mViewfinder;

    // Object tracker.
    private IObjectTracker mObjectTracker;

    // Whether touch face focus or not.
    private boolean mIsTouchFaceFocus;
    /**
     * Capture UI block taken by autoFocus(). It is set to null when cancelAutoFocus() or the
     * failure path releases it.
     */
    private Handle mAutoFocusingBlockHandle;
}
