/*
 * Draws the sweep-panorama progress strip: a nine-patch background, the stitched thumbnail clipped
 * to the share captured so far, a tinted frame over the newest single-frame window, and a speed
 * indicator that runs ahead of the captured edge. Callers pass in the bitmap, PanoramaObject,
 * UIRotation and moving direction through the setters, and onDraw does nothing while the object or
 * bitmap is null. Each onDraw works out canvasLength from the object's clipping and maximum
 * lengths, places content by rotation and direction, fires the length-limit callbacks once the
 * strip is full, and gives the indicator animation a new target. The animation moves the indicator
 * toward that target with Handler messages every 100 ms, and reset() clears the state for a new
 * capture.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.HardwarePlatform;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.rotate.UIRotation;

import java.util.ArrayList;

public class SweepPanoramaThumbnailView extends View {

    private static final String TAG = "SweepPanoramaThumbnailView";

    /**
     * Delay in milliseconds between two steps of the speed indicator animation.
     */
    private static final int MSG_DELAY_FOR_SPEED_INDICATOR = 100;

    private static final int MSG_SPEED_INDICATOR_UPDATE = 101;

    /**
     * Pixels the indicator advances per step. The warning step below is twice as large, so the
     * indicator catches up faster while the user moves too fast.
     */
    private static final int SPEED_SPACE = 3;

    private static final int SPEED_SPACE_WARNING = 6;

    HTCCamera m_CameraActivity;

    private final int m_InnerPadding;

    private final int m_BlueRectPadding;

    private final int m_SpeedIndicatorDashLength;

    private final int m_SpeedIndicatorDashLengthGap;

    /**
     * Lead of the indicator ahead of the captured edge, in pixels: the spacing dimension plus the
     * padding on both sides.
     */
    private final int SPEED_THRESHOLD;

    private Paint m_SpeedIndicatorLinePen;

    private final int m_WarningRectColor;

    private final int m_WarningFrameColor;

    private Paint m_SpeedIndicatorWaringFramePen;

    private PanoramaObject m_PanoramaObject;

    private UIRotation m_Rotation;

    private Bitmap m_ThumbnailBitmap;

    /**
     * Width of the blue frame. onDraw loads it on the first draw from a rotation-dependent
     * dimension and keeps it until reset(), so rotating during a capture does not resize the
     * frame.
     */
    private int m_SingleFrameLength = 0;

    /**
     * Direction code. Codes 1 and 2 place the thumbnail in the landscape branches and codes 3 and
     * 4 in the portrait branches; for frame and indicator layout, 1 pairs with 4 and 2 with 3.
     */
    private int m_MovingDirection = 0;

    private ArrayList<LengthLimitCallback> m_Callbacks;

    private NinePatchDrawable m_BlueFrame;

    private NinePatchDrawable m_Background;

    private NinePatchDrawable m_SpeedIndicatorDrawable;

    private NinePatchDrawable m_SpeedIndicatorMirrorDrawable;

    private int m_SpeedIndicatorDrawableWidth;

    /**
     * Indicator position in pixels. It is measured from the left edge for the plain drawable and
     * from the right edge for the mirrored one.
     */
    private int m_SpeedIndicatorCurrentPosition;

    private int m_SpeedIndicatorTargetPosition;

    private Bitmap m_DashLineBitmap;

    /**
     * onDraw sets this from the rotation on every draw; it swaps which edge the frame and
     * indicator grow from.
     */
    private boolean m_inverseMovDirection = false;

    private boolean m_IsSpeedIndicatorMoving;

    private boolean m_IsMovingTooFast;

    private boolean m_IsThumbnailReachingEnd;

    /**
     * Once true, onDraw stops drawing the indicator until reset().
     */
    private boolean m_IsSpeedIndicatorReachingEnd;

    private boolean inputWithPreviewCallback = FeatureTable.current().getBoolean(
            FeatureTable.SWEEPPANORAMA_INPUT_WITH_PREVIEW_SOURCE, false);

    /**
     * When true, the source is treated as fixed in landscape, so the portrait and inverse
     * rotations rotate or mirror the thumbnail in onDraw.
     */
    private boolean m_IsSourcelockedLandscape = HardwarePlatform.CURRENT == HardwarePlatform.Broadcom || inputWithPreviewCallback;

    /**
     * Created in the constructor with no looper argument, so it posts to the thread that builds
     * the view; it only drives the indicator animation.
     */
    private Handler m_Handler;

    public interface LengthLimitCallback {
        void onLengthLimitReached();
    }

    public SweepPanoramaThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an HTCCamera; any other context throws ClassCastException here.
        m_CameraActivity = (HTCCamera) context;
        m_InnerPadding = m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.panorama_thumbnail_background_frame_edge_width);
        m_BlueRectPadding = m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.panorama_thumbnail_indicator_frame_position_offset);
        m_SpeedIndicatorDashLength = m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.panorama_thumbnail_speed_indicator_dash_length);
        m_SpeedIndicatorDashLengthGap = m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.panorama_thumbnail_speed_indicator_dash_length_gap);
        // Must come after the two padding fields are assigned, because totalPadding() reads them.
        SPEED_THRESHOLD = m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.spacing) + totalPadding();
        int speedIndicatorDashWidth = m_CameraActivity.getResources().getDimensionPixelSize(R.dimen.panorama_thumbnail_speed_indicator_dash_width);
        m_SpeedIndicatorLinePen = new Paint();
        m_SpeedIndicatorLinePen.setColor(Color.argb(200, 255, 255, 255));
        m_SpeedIndicatorLinePen.setStrokeWidth(speedIndicatorDashWidth);
        m_SpeedIndicatorLinePen.setStyle(Paint.Style.STROKE);
        m_SpeedIndicatorLinePen.setAntiAlias(true);
        m_SpeedIndicatorLinePen.setPathEffect(new DashPathEffect(new float[] {
                m_SpeedIndicatorDashLength, m_SpeedIndicatorDashLengthGap, m_SpeedIndicatorDashLength,
                m_SpeedIndicatorDashLengthGap
        }, 0));
        m_WarningRectColor = m_CameraActivity.getResources().getColor(R.color.panorama_speed_indicator_warning_rect);
        m_WarningFrameColor = m_CameraActivity.getResources().getColor(R.color.panorama_speed_indicator_warning_frame);
        m_SpeedIndicatorWaringFramePen = new Paint();
        m_SpeedIndicatorWaringFramePen.setColor(m_WarningFrameColor);
        // Each MSG_SPEED_INDICATOR_UPDATE runs one animation step, and that step schedules the
        // next one itself.
        m_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SPEED_INDICATOR_UPDATE:
                        updateSpeedIndicatorCurrentPosition();
                        break;
                }
            }
        };
    }

    public final void setThumbnailBitmap(Bitmap bitmap) {
        m_ThumbnailBitmap = bitmap;
    }

    public final void setUiRotation(UIRotation rotation) {
        m_Rotation = rotation;
    }

    public final void setPanoramaObject(PanoramaObject panoramaObject) {
        m_PanoramaObject = panoramaObject;
    }

    public final void setMovingDirection(int direction) {
        m_MovingDirection = direction;
    }

    /**
     * Drawable thumbnail width. Example: view width 500, inner padding 4 and blue padding 2 give
     * totalPadding 12, so the width is 488.
     */
    private int getThumbnailWidth() {
        return getWidth() - totalPadding();
    }

    private int getThumbnailHeight() {
        return getHeight() - totalPadding();
    }

    private int totalPadding() {
        return m_InnerPadding * 2 + m_BlueRectPadding * 2;
    }

    private int oneSidePadding() {
        return m_InnerPadding + m_BlueRectPadding;
    }

    /**
     * Clears capture state but keeps the loaded drawables. Removing pending messages stops a
     * queued animation step from moving the indicator after the reset.
     */
    public final void reset() {
        m_PanoramaObject = null;
        m_ThumbnailBitmap = null;
        m_PanoramaObject = null;
        m_Rotation = null;
        m_SingleFrameLength = 0;
        m_MovingDirection = 0;
        m_SpeedIndicatorCurrentPosition = 0;
        m_SpeedIndicatorTargetPosition = 0;
        m_IsSpeedIndicatorMoving = false;
        m_IsMovingTooFast = false;
        m_IsThumbnailReachingEnd = false;
        m_IsSpeedIndicatorReachingEnd = false;

        if (m_DashLineBitmap != null) {
            m_DashLineBitmap.recycle();
            m_DashLineBitmap = null;
        }
        m_Handler.removeMessages(MSG_SPEED_INDICATOR_UPDATE);
    }

    /**
     * Creates the list on first use. Adding the same callback twice makes it run twice per
     * notification.
     */
    public void addLengthLimitCallback(LengthLimitCallback callback) {
        if (m_Callbacks == null) {
            m_Callbacks = new ArrayList<LengthLimitCallback>();
        }
        m_Callbacks.add(callback);
    }

    /**
     * Sets the end flag before notifying, which keeps m_IsMovingTooFast false from then on. onDraw
     * calls this once when the thumbnail first becomes full, and again only after reset().
     */
    private void notifyCallbacks() {
        m_IsThumbnailReachingEnd = true;
        if (m_Callbacks != null) {
            for (LengthLimitCallback callback : m_Callbacks) {
                callback.onLengthLimitReached();
            }
        }
    }

    /**
     * Returns a new bitmap rotated by angle about the origin, with filtering on.
     */
    private Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix rotateM = new Matrix();
        rotateM.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotateM,
                true);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (m_PanoramaObject == null || m_ThumbnailBitmap == null) {
            LOG.W(TAG, "m_PanoramaObject or m_ThumbnailBitmap is null. Return.");
            return;
        }

        if (m_Background == null) {
            m_Background = (NinePatchDrawable) m_CameraActivity.getResources().getDrawable(R.drawable.camera_panorama_preview_bg);
        }

        // The background is inset by the blue padding on each side, which leaves room for the
        // frame drawn over it.
        m_Background.setBounds(new Rect(m_BlueRectPadding, m_BlueRectPadding, getWidth() - m_BlueRectPadding, getHeight() - m_BlueRectPadding));
        m_Background.draw(canvas);

        // Number of source-bitmap pixels along the sweep axis used as the source rectangle's
        // length.
        int shownThumbnailLength = m_PanoramaObject.availableThumbnailLength;

        int canvasLength;
        // canvasLength scales the captured share to the thumbnail width. Example:
        // clippingRectWidth 800 over maxStitchedImageLength 3200 with width 488 gives 0.25 × 488 =
        // 122. A locked-landscape source seen in portrait uses clippingRectHeight instead, because
        // its axes are swapped.
        if(m_IsSourcelockedLandscape && !m_Rotation.isLandscape())
        {
            double shownApectRatio = (double) m_PanoramaObject.clippingRectHeight / (double) m_PanoramaObject.maxStitchedImageLength;
            canvasLength = (int) (getThumbnailWidth() * shownApectRatio);

        } else {
            double shownApectRatio = (double) m_PanoramaObject.clippingRectWidth / (double) m_PanoramaObject.maxStitchedImageLength;
            canvasLength = (int) (getThumbnailWidth() * shownApectRatio);
        }

        if (m_SingleFrameLength == 0) {
            if(m_Rotation.isLandscape()) {
                m_SingleFrameLength = (int) m_CameraActivity.getResources().getDimension(R.dimen.panorama_single_thumb_width);

            } else {
                m_SingleFrameLength = (int) m_CameraActivity.getResources().getDimension(R.dimen.panorama_single_thumb_portrait_width);
            }
        }


        Rect dstRect = null;
        Bitmap roundCornerThumbnailBmp = null;
        // A rounded copy is built on every draw and recycled after it is drawn.
        if (m_ThumbnailBitmap != null) {
            roundCornerThumbnailBmp = getRoundedCornerBmp(m_ThumbnailBitmap);
        }

        // Inverse landscape with a locked source mirrors the default layout: direction 2 anchors
        // at the right edge and direction 1 at the left. Math.min keeps the destination inside the
        // thumbnail area once canvasLength exceeds it.
        if(m_Rotation.equals(UIRotation.InverseLandscape) && m_IsSourcelockedLandscape) {
            m_inverseMovDirection = true;
            if (m_MovingDirection == 2) {
                dstRect = new Rect(
                        oneSidePadding() + getThumbnailWidth() - Math.min(canvasLength, getThumbnailWidth()), oneSidePadding(),
                        oneSidePadding() + getThumbnailWidth(), oneSidePadding() + getThumbnailHeight());

            } else if (m_MovingDirection == 1) {
                dstRect = new Rect(oneSidePadding(), oneSidePadding(),
                        oneSidePadding() + Math.min(canvasLength, getThumbnailWidth()), oneSidePadding() + getThumbnailHeight());
            }

            if (dstRect != null) {
                Rect srcRect = new Rect(shownThumbnailLength, m_ThumbnailBitmap.getHeight(), 0, 0);
                canvas.drawBitmap(roundCornerThumbnailBmp, srcRect, dstRect, null);
            }

        } else if(m_Rotation.equals(UIRotation.Portrait) && m_IsSourcelockedLandscape){

            m_inverseMovDirection = false;
            switch (m_MovingDirection) {
                case 3:
                    dstRect = new Rect(
                            oneSidePadding(), oneSidePadding(),
                            oneSidePadding() + Math.min(canvasLength, getThumbnailWidth()), oneSidePadding() + getThumbnailHeight());
                    break;
                case 4:
                    dstRect = new Rect(
                            oneSidePadding() + getThumbnailWidth() - Math.min(canvasLength, getThumbnailWidth()), oneSidePadding(),
                            oneSidePadding() + getThumbnailWidth(), oneSidePadding() + getThumbnailHeight());
                    break;
            }
            if (dstRect != null) {
                // After the 90° rotation, the bitmap's width is the original height. This range
                // therefore takes the last shownThumbnailLength columns of the rotated image
                // across its full height.
                Rect srcRect = new Rect(m_ThumbnailBitmap.getHeight()-shownThumbnailLength, 0,
                        m_ThumbnailBitmap.getHeight(), m_ThumbnailBitmap.getWidth());
                canvas.drawBitmap(this.rotateBitmap(roundCornerThumbnailBmp, 90), srcRect, dstRect, null);
            }

        }else if(m_Rotation.equals(UIRotation.InversePortrait) && m_IsSourcelockedLandscape) {

            m_inverseMovDirection = true;
            switch (m_MovingDirection) {
                case 3:
                    dstRect = new Rect(oneSidePadding() + getThumbnailWidth() - Math.min(canvasLength, getThumbnailWidth()), oneSidePadding(),
                            oneSidePadding() + getThumbnailWidth(), oneSidePadding() + getThumbnailHeight());
                    break;
                case 4:
                    dstRect = new Rect(
                            oneSidePadding(), oneSidePadding(),
                            oneSidePadding() + Math.min(canvasLength, getThumbnailWidth()), oneSidePadding() + getThumbnailHeight());
                    break;
            }
            if (dstRect != null) {
                Rect srcRect = new Rect(m_ThumbnailBitmap.getHeight(), m_ThumbnailBitmap.getWidth(), m_ThumbnailBitmap.getHeight() - shownThumbnailLength, 0);
                canvas.drawBitmap(this.rotateBitmap(roundCornerThumbnailBmp, 90), srcRect, dstRect, null);
            }
        }else {

            // Default layout: direction 2 grows from the left edge and direction 1 from the right,
            // using the first shownThumbnailLength columns of the source.
            m_inverseMovDirection = false;
            if (m_MovingDirection == 2) {
                dstRect = new Rect(
                        oneSidePadding(), oneSidePadding(),
                        oneSidePadding() + Math.min(canvasLength, getThumbnailWidth()), oneSidePadding() + getThumbnailHeight());

            } else if (m_MovingDirection == 1) {
                dstRect = new Rect(oneSidePadding() + getThumbnailWidth() - Math.min(canvasLength, getThumbnailWidth()), oneSidePadding(),
                        oneSidePadding() + getThumbnailWidth(), oneSidePadding() + getThumbnailHeight());
            }

            if (dstRect != null) {
                Rect srcRect = new Rect(0, 0, shownThumbnailLength, m_ThumbnailBitmap.getHeight());
                canvas.drawBitmap(roundCornerThumbnailBmp, srcRect, dstRect, null);
            }
        }
        if (roundCornerThumbnailBmp != null) {
            roundCornerThumbnailBmp.recycle();
        }

        // Fires only once per capture, because notifyCallbacks sets the flag checked here.
        if (canvasLength >= getThumbnailWidth() && !m_IsThumbnailReachingEnd) {
            notifyCallbacks();
        }

        // Indicator target: the captured edge plus SPEED_THRESHOLD, capped at the inner padding
        // plus thumbnail width. Example: threshold 22 and canvasLength 122 give 144; the cap is 8
        // + 488 = 496.
        int targetPosition = Math.min(SPEED_THRESHOLD + canvasLength, m_InnerPadding * 2 + getThumbnailWidth());
        if (m_SpeedIndicatorTargetPosition != targetPosition) {
            m_SpeedIndicatorTargetPosition = targetPosition;

            // The first target after a reset is taken at once instead of animating from 0.
            if (m_SpeedIndicatorCurrentPosition == 0) {
                m_SpeedIndicatorCurrentPosition = m_SpeedIndicatorTargetPosition;
            }

            onSpeedIndicatorTargetPositionUpdated();
        }

        // The user is too fast when the captured edge passes the indicator. Example: 6 + 122 = 128
        // against the indicator at 144 is not too fast. Once the end is reached, this stays false.
        m_IsMovingTooFast = (oneSidePadding() + canvasLength) > m_SpeedIndicatorCurrentPosition && !m_IsThumbnailReachingEnd;

        if (m_BlueFrame == null) {
            m_BlueFrame = (NinePatchDrawable) m_CameraActivity.getResources().getDrawable(R.drawable.camera_panorama_preview_frame);
        }

        // sx and ex are the frame's horizontal span, including padding. Example for direction 2,
        // not inverse: canvasLength 122 and frame length 60 give ex = 122 + 12 = 134 and sx = 134
        // − 60 − 12 = 62. For direction 1 the frame mirrors from the right: sx = 500 − 122 − 12 =
        // 366 and ex = 438. Early in a capture sx can fall below zero.
        int sx = 0, ex = 0;
        if (!m_inverseMovDirection) {
            switch (m_MovingDirection) {
                case 1:
                case 4:
                    if((getThumbnailWidth() - canvasLength) <= 0) {
                        sx = 0;
                    } else {
                        sx = getWidth() - canvasLength - totalPadding();
                    }
                    ex = m_SingleFrameLength + sx + totalPadding();
                    break;
                case 2:
                case 3: {
                    if (canvasLength >= getThumbnailWidth()) {
                        ex = getWidth();
                    } else {
                        ex = canvasLength + totalPadding();
                    }
                    sx = ex - m_SingleFrameLength - totalPadding();

                    break;
                }
                default:
                    LOG.E(TAG, "Should not enter this state! Direction is " + m_MovingDirection);
            }
        } else {
            switch (m_MovingDirection) {
                case 1:
                case 4:
                    if (canvasLength >= getThumbnailWidth()) {
                        ex = getWidth();
                    } else {
                        ex = canvasLength + totalPadding();
                    }
                    sx = ex - m_SingleFrameLength - totalPadding();
                    break;
                case 2:
                case 3: {
                    if((getThumbnailWidth() - canvasLength) <= 0) {
                        sx = 0;
                    } else {
                        sx = getWidth() - canvasLength - totalPadding();
                    }
                    ex = m_SingleFrameLength + sx + totalPadding();
                    break;
                }
                default:
                    LOG.E(TAG, "Should not enter this state! Direction is " + m_MovingDirection);
            }
        }

        // Bounds are local to the offscreen bitmap, which is later drawn at offset sx.
        m_BlueFrame.setBounds(new Rect(0, 0, ex - sx, getHeight()));

        // The warning fill goes under the frame, inset by the blue padding so it sits inside the
        // frame's border.
        if (m_IsMovingTooFast) {
            canvas.drawRect(new Rect(m_BlueRectPadding + sx, m_BlueRectPadding, ex - m_BlueRectPadding, getHeight() - m_BlueRectPadding), m_SpeedIndicatorWaringFramePen);
            LOG.V(TAG, " moving too fast!!! " + (oneSidePadding() +canvasLength) + " m_SpeedIndicatorCurrentPosition:" + m_SpeedIndicatorCurrentPosition);
        }

        Bitmap blueRect = Bitmap.createBitmap(ex - sx, getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas blueCanvas = new Canvas(blueRect);

        // ColorMultiplyRenderer draws the frame with the warning color while the user moves too
        // fast, and otherwise with the category color.
        ColorMultiplyRenderer.render(m_CameraActivity, blueCanvas, new RectF(0, 0, ex - sx, getHeight()), new Runnable() {

            @Override
            public void run() {
                m_BlueFrame.draw(blueCanvas);
            }

        }, (m_IsMovingTooFast ? m_WarningRectColor : ColorMultiplyRenderer.getCategoryColor(m_CameraActivity)));

        canvas.drawBitmap(blueRect, sx, 0, null);
        blueRect.recycle();

        if (!m_IsSpeedIndicatorReachingEnd) {
            // Both drawables load together. The mirrored one is a horizontal flip of the same
            // resource, used when the indicator is placed from the right edge.
            if (m_SpeedIndicatorDrawable == null) {
                m_SpeedIndicatorDrawable = (NinePatchDrawable) m_CameraActivity.getResources().getDrawable(R.drawable.camera_panorama_progress_indicator);
                m_SpeedIndicatorMirrorDrawable = generateFlipNinePatchDrawable(R.drawable.camera_panorama_progress_indicator);
                m_SpeedIndicatorDrawableWidth = m_SpeedIndicatorDrawable.getIntrinsicWidth();
            }

            // The indicator starts below a top offset of m_SpeedIndicatorDashLength, so its height
            // subtracts that offset and one side's padding.
            m_SpeedIndicatorDrawable.setBounds(new Rect(0, 0, m_SpeedIndicatorDrawableWidth,
                    (getHeight() - m_SpeedIndicatorDashLength - oneSidePadding())));

            m_SpeedIndicatorMirrorDrawable.setBounds(new Rect(0, 0, m_SpeedIndicatorDrawableWidth,
                    (getHeight() - m_SpeedIndicatorDashLength - oneSidePadding())));

            // The mirrored drawable is placed by its right-measured position. Example: width 500
            // and position 144 give a left edge of 356 minus the drawable width.
            if (!m_inverseMovDirection) {
                switch (m_MovingDirection) {
                    case 1:
                    case 4:
                        drawSpeedIndicator(m_SpeedIndicatorMirrorDrawable, canvas, getWidth() - m_SpeedIndicatorCurrentPosition
                                - m_SpeedIndicatorDrawableWidth, m_SpeedIndicatorDashLength);
                        break;
                    case 2:
                    case 3:
                        drawSpeedIndicator(m_SpeedIndicatorDrawable, canvas, m_SpeedIndicatorCurrentPosition, m_SpeedIndicatorDashLength);
                        break;
                    default:
                        LOG.E(TAG, "Should not enter this state! Direction is " + m_MovingDirection);
                }
            } else {
                switch (m_MovingDirection) {
                    case 1:
                    case 4:
                        drawSpeedIndicator(m_SpeedIndicatorDrawable, canvas, m_SpeedIndicatorCurrentPosition, m_SpeedIndicatorDashLength);
                        break;
                    case 2:
                    case 3:
                        drawSpeedIndicator(m_SpeedIndicatorMirrorDrawable, canvas, getWidth() - m_SpeedIndicatorCurrentPosition
                                - m_SpeedIndicatorDrawableWidth, m_SpeedIndicatorDashLength);
                        break;
                    default:
                        LOG.E(TAG, "Should not enter this state! Direction is " + m_MovingDirection);
                }
            }
        }
    }


    /**
     * Starts a step only when no animation is running. A running animation reads the new target on
     * its next step.
     */
    private void onSpeedIndicatorTargetPositionUpdated() {
        LOG.V(TAG, "onSpeedIndicatorTargetPositionUpdated() -  m_SpeedIndicatorTargetPosition is " + m_SpeedIndicatorTargetPosition);

        if (!m_IsSpeedIndicatorMoving) {
            updateSpeedIndicatorCurrentPosition();
        }
    }

    /**
     * Clearing pending messages first keeps at most one step queued, even when a step is also
     * started directly.
     */
    private void updateSpeedIndicatorCurrentPosition() {
        m_Handler.removeMessages(MSG_SPEED_INDICATOR_UPDATE);

        LOG.V(TAG, "updateSpeedIndicatorCurrentPosition() - m_SpeedIndicatorCurrentPosition is " + m_SpeedIndicatorCurrentPosition);

        int delta = m_SpeedIndicatorTargetPosition - m_SpeedIndicatorCurrentPosition;

        // Within 5 px of the target, the indicator snaps to it and stops. It is marked as reaching
        // the end when it passes the thumbnail's right edge (e.g. beyond 488 + 6 = 494).
        if (Math.abs(delta) <= 5) {
            LOG.V(TAG, "updateSpeedIndicatorCurrentPosition() -  stopping moving speed indicator");
            m_SpeedIndicatorCurrentPosition = m_SpeedIndicatorTargetPosition;
            m_IsSpeedIndicatorMoving = false;
            if(m_SpeedIndicatorCurrentPosition > getThumbnailWidth() + oneSidePadding()) {
                m_IsSpeedIndicatorReachingEnd = true;
            }
            invalidate();

        } else {
            m_IsSpeedIndicatorMoving = true;
            // The indicator only adds pixels, and the clamp below handles a target behind it.
            // Example: current 144 and target 130 give 147, which is clamped to 130; the next step
            // sees delta 0 and stops.
            m_SpeedIndicatorCurrentPosition += (m_IsMovingTooFast ? SPEED_SPACE_WARNING : SPEED_SPACE);
            if (m_SpeedIndicatorCurrentPosition > m_SpeedIndicatorTargetPosition) {
                m_SpeedIndicatorCurrentPosition = m_SpeedIndicatorTargetPosition;
            }

            invalidate();

            m_Handler.sendEmptyMessageDelayed(MSG_SPEED_INDICATOR_UPDATE, MSG_DELAY_FOR_SPEED_INDICATOR);
        }
    }

    /**
     * Renders the nine-patch into a bitmap matching the bounds set in onDraw, blits it at the
     * given position, then recycles it.
     */
    private void drawSpeedIndicator(NinePatchDrawable drawable, Canvas targetCanvas, int leftPos, int topPos) {
        Bitmap rect = Bitmap.createBitmap(m_SpeedIndicatorDrawableWidth, (getHeight() - m_SpeedIndicatorDashLength - oneSidePadding()), Bitmap.Config.ARGB_8888);
        final Canvas indicatorCanvas = new Canvas(rect);
        drawable.draw(indicatorCanvas);

        targetCanvas.drawBitmap(rect, leftPos, topPos, null);
        rect.recycle();
    }

    private Bitmap getRoundedCornerBmp(Bitmap bitmap) {
        // A white rounded rectangle with 6 px corners acts as a mask. SRC_IN then keeps the
        // bitmap's pixels only where that mask is opaque, so the corners become transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = Color.WHITE;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, m_ThumbnailBitmap.getWidth(), m_ThumbnailBitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 6;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Returns null without an activity. The decoded resource is mirrored with a −1 horizontal
     * scale and wrapped with the source's nine-patch chunk, and the source is recycled once the
     * mirrored copy exists.
     */
    private NinePatchDrawable generateFlipNinePatchDrawable(int resID){
        if (m_CameraActivity == null) {
            return null;
        }
        final Matrix flipMatrix = new Matrix();
        flipMatrix.preScale(-1f, 1f);
        Bitmap srcBitmap = BitmapFactory.decodeResource(m_CameraActivity.getResources(), resID);
        Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), flipMatrix, false);
        byte[] chunk = srcBitmap.getNinePatchChunk();
        NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(dstBitmap, chunk, new Rect(), null);
        srcBitmap.recycle();
        return ninePatchDrawable;
    }
}
