/*
 * Drives the camera's gallery thumbnail button: it draws the latest captured image, or a default
 * gallery icon, with rounded corners as the button background, and opens the album or a quick
 * viewer when the button is tapped. Images come from a camera-thread ThumbnailController.
 * createThumbnailImage asks it for an image with message 10001, and the results come back through
 * handleMessage, where queued duplicates are dropped and only the newest is applied. The fields
 * m_ThumbnailImage, m_MediaInfo and m_CurrentQuickViewThumbnailTagId are shared by the drawing,
 * the click and the album code. Many activity property callbacks re-request images, lock or unlock
 * the button, and show or hide it through showThumbnailButton, which applies every visibility rule
 * in one place.
 */
package com.htc.camera2.component;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.HandleList;
import com.htc.camera2.IToastManager;
import com.htc.camera2.IntentEventArgs;
import com.htc.camera2.LOG;
import com.htc.camera2.PanoramaPlusMediaInfo;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.Util;
import com.htc.camera2.ZoeMediaInfo;
import com.htc.camera2.actionscreen.ActionScreen;
import com.htc.camera2.actionscreen.ActionScreenCloseReason;
import com.htc.camera2.actionscreen.CommonActionScreen;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.ImageMediaInfo;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.shoppingcamera.IShoppingCameraController;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.ui.IThumbnailImageButton;
import com.htc.camera2.ui.ThumbnailImageEventArgs;
import com.htc.camera2.zoe.IZoeController;
import com.htc.lib1.cc.widget.HtcIconButton;

import java.util.LinkedList;

/**
 * Represents UI for thumbnail.
 */
public class ThumbnailUI extends UIComponent implements IThumbnailImageButton
{
	// Private constants
	private static final long ANIMATION_DURATION = 150;

	//-------- AppearanceHandle --------
	private final class AppearanceHandle extends CloseableHandle
	{

		// Public fields
		public Rect thumbnailImageBounds;

		// Closeable methods
		@Override
		protected void onClose(int flags)
		{
			// Closing a handle removes it from m_AppearanceHandles. If it was the last one, the
			// button is redrawn so draw() falls back to the previous handle's bounds, or to the
			// default bounds when the list becomes empty.
			restoreAppearance(this);
		}

		protected AppearanceHandle()
		{
			super(null);
		}

	}

	//-------- ThumbnailDrawable --------
	private final class ThumbnailDrawable extends Drawable
	{

		/**
		 * Destination rectangle in the button's coordinates, built once from the margin and size
		 * dimensions. For example, a left margin of 4 px and a width of 60 px give left 4 and
		 * right 64.
		 */
		private final Rect m_ThumbnailBounds = new Rect();
		private Bitmap m_DefaultIconBitmap;
		/**
		 * Corner radius in pixels, applied in the source bitmap's pixel space by
		 * getRoundedCornerBmp before the image is scaled into the destination.
		 */
		private final float ROUND_CORNER_PX;

		public ThumbnailDrawable(Resources res)
		{
			m_ThumbnailBounds.left = res.getDimensionPixelOffset(R.dimen.thumbnail_margin_left);
			m_ThumbnailBounds.top = res.getDimensionPixelOffset(R.dimen.thumbnail_margin_top);
			m_ThumbnailBounds.right = m_ThumbnailBounds.left + res.getDimensionPixelSize(R.dimen.thumbnail_width);
			m_ThumbnailBounds.bottom = m_ThumbnailBounds.top + res.getDimensionPixelSize(R.dimen.thumbnail_height);
			// Decoded once and kept for the drawable's lifetime. It is the fallback whenever there
			// is no thumbnail or the thumbnail has already been recycled.
			m_DefaultIconBitmap = BitmapFactory.decodeResource(res, R.drawable.camera_icon_default_gallery);
			ROUND_CORNER_PX = res.getDimensionPixelOffset(R.dimen.thumbnail_icon_round_corner_radius);
		}

		// Drawable methods
		@Override
		public void draw(Canvas canvas)
		{
			LOG.W(TAG, "ThumbnailDrawable.draw() - start");
			Rect bounds = getBounds();

			// The last pushed appearance handle overrides where the image lands. The drawable's
			// own bounds from getBounds() are not used for placement.
			final Rect thumbnailRect = m_AppearanceHandles.isEmpty()
					? m_ThumbnailBounds
					: m_AppearanceHandles.getLast().thumbnailImageBounds;
			if (m_ThumbnailImage != null)
			{
				// clearThumbnailImage or a queued-message drop can recycle a bitmap that is still
				// referenced here. Drawing a recycled bitmap fails, so the default icon is drawn
				// instead.
				if (m_ThumbnailImage.isRecycled())
				{
					LOG.W(TAG, "ThumbnailDrawable.draw() - Recycled");
					// Every branch draws a freshly rounded copy and recycles that copy right after
					// drawing, so m_ThumbnailImage itself is never altered by drawing.
					Bitmap temp = getRoundedCornerBmp(m_DefaultIconBitmap);
					onDrawBmpImpl(canvas, temp, thumbnailRect);
					temp.recycle();
				}
				else
				{
					LOG.V(TAG, "ThumbnailDrawable.draw() - Draw thumbnail image");
					Bitmap temp = getRoundedCornerBmp(m_ThumbnailImage);
					onDrawBmpImpl(canvas, temp, thumbnailRect);
					temp.recycle();
				}
			}
			else
			{
				LOG.V(TAG, "ThumbnailDrawable.draw() - No thumbnail image to draw");
				Bitmap temp = getRoundedCornerBmp(m_DefaultIconBitmap);
				onDrawBmpImpl(canvas, temp, thumbnailRect);
				temp.recycle();
			}

			LOG.W(TAG, "ThumbnailDrawable.draw() - end");
		}

		@Override
		public int getIntrinsicWidth()
		{
			// The intrinsic size is only the thumbnail area (width and height dimensions). The
			// margins that offset m_ThumbnailBounds are not included.
			return m_ThumbnailBounds.right - m_ThumbnailBounds.left;
		}

		@Override
		public int getIntrinsicHeight()
		{
			return m_ThumbnailBounds.bottom - m_ThumbnailBounds.top;
		}

		@Override
		public int getOpacity()
		{
			return PixelFormat.UNKNOWN;
		}

		@Override
		public void setAlpha(int alpha)
		{
			// [TODO] Handle opacity
		}

		@Override
		public void setColorFilter(ColorFilter cf)
		{
			// [TODO] Handle color filter
		}

		private final int THUMBNAIL_BACKGROUND_ALPHA = 0x4C;
		private final float THUMBNAIL_BORDER_WIDTH = 2;
		private final int THUMBNAIL_BACKGROUND_COLOR = Color.BLACK;
		private final int THUMBNAIL_BORDER_COLOR = Color.WHITE;

		/**
		 * Builds a new ARGB_8888 bitmap of the source's size. It first paints an opaque white
		 * rounded rectangle as a mask, then draws the source with SRC_IN so only pixels inside the
		 * mask remain and the corners stay transparent. The caller owns the returned bitmap and
		 * must recycle it. Because the radius is in source pixels, a radius of 8 on a 160 px wide
		 * source drawn into an 80 px rect looks about 4 px on screen.
		 */
		private Bitmap getRoundedCornerBmp(Bitmap bitmap)
		{
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			float roundPx = ROUND_CORNER_PX;

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			// Starts from fully transparent pixels so that the area outside the rounded mask stays
			// transparent after SRC_IN.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.WHITE);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

			return output;
		}

		/**
		 * Stretches the whole source into dstBound without keeping its aspect ratio.
		 * FILTER_BITMAP_FLAG smooths the scaling.
		 */
		private void onDrawBmpImpl(Canvas canvas, Bitmap srcImg,
				Rect dstBound)
		{
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			Rect srcRect = new Rect(0, 0, srcImg.getWidth(), srcImg.getHeight());
			canvas.drawBitmap(srcImg, srcRect, dstBound, paint);
		}

	}

	// Public Event
	/** Raised when thumbnail is ready */
	public final Event<EventArgs> thumbnailReadyEvent = Event.create(this,	"ThumbnailUI.ThumbnailReady");

	// Listeners
	private final Animator.AnimatorListener m_FirstThumbAnimatorListener = new Animator.AnimatorListener()
	{
		@Override
		public void onAnimationCancel(Animator animation)
		{
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			// Second phase of the update bounce: the first phase ended at m_AnimationDownRatio, so
			// the button now scales back to 1 over ANIMATION_DURATION. The new animator is stored
			// so callers still see an animation in progress.
			ViewPropertyAnimator _Animator = m_ThumbnailButton.animate();
			_Animator.scaleX(1f);
			_Animator.scaleY(1f);
			_Animator.setDuration(ANIMATION_DURATION);
			_Animator.setListener(m_SecondThumbAnimatorListener);
			_Animator.start();
			m_CurrentThumbAnimator = _Animator;
		}

		@Override
		public void onAnimationRepeat(Animator animation)
		{
		}

		@Override
		public void onAnimationStart(Animator animation)
		{
		}

	};

	private final Animator.AnimatorListener m_SecondThumbAnimatorListener = new Animator.AnimatorListener()
	{
		@Override
		public void onAnimationCancel(Animator animation)
		{
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			// Marks the two-phase bounce as finished, which lets startThumbnailUpdateAnimation
			// start another. A cancelled animation does not reach this line, so the code that
			// cancels also clears the field.
			m_CurrentThumbAnimator = null;
		}

		@Override
		public void onAnimationRepeat(Animator animation)
		{
		}

		@Override
		public void onAnimationStart(Animator animation)
		{
		}

	};

	// Private fields
	private float m_AnimationDownRatio;
	/**
	 * Stack of appearance overrides. Only the last handle's thumbnailImageBounds is used when
	 * drawing.
	 */
	private final HandleList<AppearanceHandle> m_AppearanceHandles = new HandleList<ThumbnailUI.AppearanceHandle>();
	private float m_AnimationUpRatio;
	/**
	 * Non-null while either phase of the update bounce runs. It keeps bounces from overlapping and
	 * lets hide and pause paths cancel the bounce and reset the scale.
	 */
	private ViewPropertyAnimator m_CurrentThumbAnimator;
	/**
	 * Set false by message 10003 and true again by message 10002 or clearThumbnailImage. A click
	 * that arrives while it is false is remembered as pending and replayed by 10002.
	 */
	private boolean m_IsEnabled = true;
	/**
	 * Set by message 10005 once preview has started and reset by a new intent. The album opens
	 * from a click only while this is true, and 10002 uses it as the button's enabled value.
	 */
	private boolean m_IsEnableAfterLaunch = false;
	/**
	 * True until the first thumbnail after a resume or a mode or camera change is handled. It
	 * suppresses the update bounce for that image and makes the preview-started trigger request a
	 * thumbnail.
	 */
	private boolean m_IsFirstThumbnail = true;
	private boolean m_HasPendingClickEvent;
	private boolean m_IsPhotoMode;
	private boolean m_IsKeyguardLocked = false;
	private boolean m_IsKeyguardSecure = false;
	private IZoeController m_ZoeController;
	/**
	 * Tag of the last image applied by message 10008; -1 means none. Images whose tag is not
	 * greater than this are ignored by 10007 and by onThumbnailImageCreated, unless their tag is
	 * -1.
	 */
	private long m_CurrentQuickViewThumbnailTagId = -1;
	private MediaInfo m_MediaInfo = null;
	private boolean mHasPermission = true;
	private boolean mIsHtcGalleryEnabled = true;
	private Bitmap m_ThumbnailImage;
	private ThumbnailController m_ThumbnailController;
	private View m_ThumbnailButton;
	private ThumbnailDrawable m_ThumbnailDrawable;
	private IToastManager m_ToastManager;
	private IShoppingCameraController m_ShoppingCameraController;
	private ISelfiePanoramaController m_SelfiePanoramaController;
	private ContinuousBurstController mContinuousBurstController;
	private Camera2ContinuousBurstController m_Camera2ContinuousBurstController;
	/**
	 * Remembers that a show request arrived while the settings menu was open, so the
	 * settingsMenuState callback can show the button once the menu closes.
	 */
	private boolean m_ShowThumbnailAfterMenuClosed = false;

	public ThumbnailUI(HTCCamera cameraActivity)
	{
		super("Thumbnail UI", true, cameraActivity, 0);
	}

	// Clear current thumbnail image
	private void clearThumbnailImage()
	{
		// Drops the current image and its media info and unlocks the button. invalidate only
		// schedules a redraw, so the later draw already sees the cleared fields.
		LOG.V(TAG, "clearThumbnailImage()");

		// Workaround to invalidate the icon button
		if (m_ThumbnailButton instanceof HtcIconButton)
		{
			LOG.V(TAG, "clearThumbnailImage() - Invalidate thumbnail button");
			m_ThumbnailButton.invalidate();
		}

		// Recycling here frees the pixels right away. draw() copes if the same bitmap is still
		// referenced elsewhere.
		if (m_ThumbnailImage != null)
			m_ThumbnailImage.recycle();
		m_ThumbnailImage = null;
		m_MediaInfo = null;

		m_IsEnabled = true;

	}

	/**
	 * Requests a new thumbnail. With the HTC gallery enabled, a missing media permission stops
	 * here after notifying the controller. Otherwise the controller is found lazily (retrying),
	 * linked to this UI, told the keyguard flag through message 10011, and then sent message
	 * 10001. The image arrives back as message 10001 in handleMessage.
	 */
	private void createThumbnailImage()
	{
		if (mIsHtcGalleryEnabled)
		{
			mHasPermission = getCameraActivity().isMediaProviderPermisionGranted();
			if (!mHasPermission)
			{
				LOG.V(TAG, "createThumbnailImage() : no permission");
				if (m_ThumbnailController != null)
					m_ThumbnailController.triggerPermission(false);
				return;
			}
		}
		if (m_ThumbnailController == null)
		{
			m_IsKeyguardLocked = getCameraActivity().isKeyguardLocked();
			m_IsKeyguardSecure = getCameraActivity().isKeyguardSecure();
			boolean isSecureCamera = getCameraActivity().isSecureCamera();
			// 50 attempts with a 30 ms sleep between them block the calling thread for up to about
			// 1.5 s while the camera thread registers the controller.
			int m_getComponent_TimeoutRetryCounter = 50;
			while (m_getComponent_TimeoutRetryCounter > 0)
			{
				m_ThumbnailController = (ThumbnailController) getCameraThread().getComponent("Thumbnail Controller");
				if (m_ThumbnailController != null)
				{
					m_ThumbnailController.link(this);
					m_ThumbnailController.triggerPermission(true);
					LOG.V(TAG, "createThumbnailImage() - isSecureCamera:", isSecureCamera, " isKeyguardLocked:", m_IsKeyguardLocked, " isKeyguardSecure:", m_IsKeyguardSecure, " getCameraActivity().hasToClearThumbnail():", getCameraActivity().hasToClearThumbnail());
					if (m_ThumbnailController != null)
					{
						// trigger keyguard state on controller
						if ((m_IsKeyguardLocked && m_IsKeyguardSecure && getCameraActivity().hasToClearThumbnail())
								|| (getCameraActivity().hasToClearThumbnail() && isSecureCamera))
						{
							sendMessage(m_ThumbnailController, 10011, 0, 0, true,
									true);
						}
						else
						{
							sendMessage(m_ThumbnailController, 10011, 0, 0, false,
									true);
						}
					}

					break;
				}
				try
				{
					// An interrupt only logs. The counter still decreases, and Thread.sleep has
					// already cleared the thread's interrupt status.
					Thread.sleep(30);
				}
				catch (InterruptedException e)
				{
					LOG.E(TAG, "createThumbnailImage() - Sleep has been interrupted");
				}
				m_getComponent_TimeoutRetryCounter--;
			}
		}
		if (m_ThumbnailController != null)
		{
			// Reached both when the controller was just found and when it was already cached, so
			// every request re-sends the permission state before asking for an image.
			m_ThumbnailController.triggerPermission(true);
			// ask controller to create thumbnail image
			sendMessage(m_ThumbnailController, 10001);
		}
		else
		{
			LOG.W(TAG, "No thumbnail controller to create thumbnail image");
		}
	}

	// Handle "deinitialize" event.
	@Override
	protected void deinitializeOverride()
	{
		// clear thumbnail
		clearThumbnailImage();
		// Dropping the controller reference makes a later createThumbnailImage look it up and link
		// it again.
		m_ThumbnailController = null;

		// call super
		super.deinitializeOverride();
	}

	@Override
	protected void handleMessage(Message msg)
	{
		switch (msg.what)
		{

		// thumbnail image creation finished
			case 10001:

				// params[0] holds the MediaInfo and params[1] the Bitmap, either of which may be
				// null.
				Object[] params = (Object[]) msg.obj;
				// Results are coalesced: while another 10001 is still queued, this bitmap is
				// recycled and skipped, so only the newest result is applied and
				// thumbnailReadyEvent fires once. For example, with three queued results the first
				// two are recycled and the third is displayed.
				boolean anyMsgWaiting = hasMessages(10001);

				if (anyMsgWaiting)
				{
					// If any message is waiting, don't late raise UI event until all messages are treated.
					Bitmap bitmap = (Bitmap) params[1];
					if (bitmap != null)
						bitmap.recycle();
					break;
				}
				onThumbnailImageCreated((MediaInfo) params[0], (Bitmap) params[1]);

				// raise event
				thumbnailReadyEvent.raise(this, EventArgs.empty);
				break;

			// refresh button enabled state
			case 10002:

				m_IsEnabled = true;
				// The enabled property takes m_IsEnableAfterLaunch rather than true, so a button
				// unlocked before preview has started stays disabled until message 10005.
				setReadOnlyProperty(PROPERTY_IS_BUTTON_ENABLED, m_IsEnableAfterLaunch);

				if (m_ThumbnailController != null)
				{
					m_ThumbnailController.setQuickViewState(false);
				}

				// Handles pending click event.
				if (m_HasPendingClickEvent)
				{
					m_HasPendingClickEvent = false;
					startAlbum();
				}
				break;
			// lock button
			case 10003:
				m_IsEnabled = false;
				// msg.obj must be a non-null Boolean; unboxing null would throw. The value later
				// decides whether a locked click shows the saving toast.
				m_IsPhotoMode = (Boolean) msg.obj;
				setReadOnlyProperty(PROPERTY_IS_BUTTON_ENABLED, false);
				break;
			// hide thumbnail button
			case 10004:
				showThumbnailButton(false, true);
				break;
			// enable button after launch
			case 10005:
				m_IsEnableAfterLaunch = true;
				// Uses the lock state, so a button still locked by 10003 stays disabled even after
				// launch.
				setReadOnlyProperty(PROPERTY_IS_BUTTON_ENABLED,
						m_IsEnabled);
				break;
			// update content URI of current media
			case 10006:
				if (m_MediaInfo != null)
				{
					// Only a missing URI is filled in; an existing URI is kept.
					if (m_MediaInfo.contentUri == null)
					{
						m_MediaInfo.contentUri = (Uri) msg.obj;
					}
				}
				break;
			// update quick view thumbnail image
			case 10007:
				params = (Object[]) (msg.obj);
				// Unboxes a Long, so params[0] must be a non-null Long.
				long tagId = (long) params[0];
				Bitmap bmp = (Bitmap) params[1];
				anyMsgWaiting = hasMessages(10007);

				// Same coalescing as 10001: only the last queued quick-view image is considered.
				if (anyMsgWaiting)
				{
					// If any message is waiting, don't late raise UI event until all messages are treated.
					if (bmp != null)
						bmp.recycle();
					break;
				}

				// Strictly greater is required, so an image with the same tag as the one already
				// applied by 10008 is ignored.
				if (tagId > m_CurrentQuickViewThumbnailTagId)
				{
					UpdateThumbnailImage(bmp);
				}
				else
				{
					LOG.V(TAG,
							String.format("Ignore thumbnail image first update, tagId: %d, m_CurrentQuickViewThumbnailTagId: %d", tagId, m_CurrentQuickViewThumbnailTagId));
				}
				break;
			// quick view thumbnail image update done
			case 10008:
				params = (Object[]) (msg.obj);
				tagId = (long) params[0];
				bmp = (Bitmap) params[1];
				anyMsgWaiting = hasMessages(10008);

				if (anyMsgWaiting)
				{
					// If any message is waiting, don't late raise UI event until all messages are treated.
					if (bmp != null)
						bmp.recycle();
					break;
				}

				// Applied without a tag check, and the tag is recorded afterwards so that older
				// 10007 or 10001 results stop overriding this image.
				UpdateThumbnailImage(bmp);
				m_CurrentQuickViewThumbnailTagId = tagId;
				break;
			// redirect to album
			case 10009:
				MediaInfo mediainfo = (MediaInfo) msg.obj;
				// Not forced, so startAlbum refuses while the activity is idle or paused.
				startAlbum(false, mediainfo);
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}

	/**
	 * Initialize UI component.
	 */
	@Override
	protected void initializeOverride()
	{
		// Order matters here. The controllers are fetched before the callbacks that read them are
		// registered, and the drawable is set as background before anything can draw.
		super.initializeOverride();

		// get Zoe controller
		m_ZoeController = getUIComponent(IZoeController.class);

		// get shopping camera controller
		m_ShoppingCameraController = getComponent(IShoppingCameraController.class);

		m_SelfiePanoramaController = getComponent(ISelfiePanoramaController.class);
		// prepare thumbnail button with corresponding background
		m_ThumbnailButton = getCameraActivity().findViewById(R.id.thumbnail_button);
		m_ThumbnailDrawable = new ThumbnailDrawable(getCameraActivity().getResources());
		m_ThumbnailButton.setBackground(m_ThumbnailDrawable);
		configThumbnailButtonLayout();
		LOG.W(TAG, "initializeOverride() - Background of thumbnail button is prepared");

		// hook click listener
		m_ThumbnailButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onThumbnailButtonClicked();
			}
		});

		// getFraction with base 1 returns the resource fraction as a plain float, for example 90%
		// gives 0.9.
		m_AnimationDownRatio = getResources().getFraction(R.dimen.thumbnail_animation_down_ratio, 1, 1);
		m_AnimationUpRatio = getResources().getFraction(R.dimen.thumbnail_animation_up_ratio, 1, 1);

		// Register various listeners
		registerListeners();

		HTCCamera _CameraActivity = getCameraActivity();

		_CameraActivity.addEventHandler(HTCCamera.EVENT_NEW_INTENT, new EventHandler<IntentEventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<IntentEventArgs> key, IntentEventArgs intentArgs)
			{
				// do not update thumbnail
				m_IsEnableAfterLaunch = false;

				//If it's from PhotoLab, need to launch gallery
				boolean launchGallery = intentArgs.intent.getBooleanExtra("launchGallery", false);
				if (launchGallery)
				{
					LOG.V(TAG, "EVENT_NEW_INTENT from PhotoLab launchGallery");
					startAlbum(true);
				}
			}
		});

		if (m_ZoeController != null)
		{
			// [TODO] Hide this button if needed (Should be done via Controll model)
			m_ZoeController.isSingleShotMode.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Property<Boolean> property,
						PropertyChangedEventArgs<Boolean> e)
				{
					// A null or true single-shot value, or a camera that is Ready or Preparing,
					// shows the button. Otherwise it is hidden without animation.
					if (e.newValue == null || e.newValue
							|| getCameraActivity().takingPictureState.equals(TakingPictureState.Ready)
							|| getCameraActivity().takingPictureState.equals(TakingPictureState.Preparing))
					{
						showThumbnailButton(true, true);
					}
					else
					{
						showThumbnailButton(false, false);
					}
				}
			});
		}

		if (m_ShoppingCameraController != null)
		{
			m_ShoppingCameraController.isShoppingCameraActive.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Property<Boolean> property,
						PropertyChangedEventArgs<Boolean> e)
				{
					LOG.V(TAG, "isShoppingCameraActive ---- " + e.newValue);
					// The new value must be non-null; unboxing null would throw.
					if (e.newValue.booleanValue())
					{
						showThumbnailButton(false, false);
					}
					else
					{
						showThumbnailButton(true, true);
					}
				}
			});
		}

		m_IsKeyguardLocked = getCameraActivity().isKeyguardLocked();
		m_IsKeyguardSecure = getCameraActivity().isKeyguardSecure();
		boolean isSecureCamera = getCameraActivity().isSecureCamera();

		LOG.V(TAG, "initializeOverride() - isSecureCamera:", isSecureCamera, " isKeyguardLocked:", m_IsKeyguardLocked, " isKeyguardSecure:", m_IsKeyguardSecure);

		// The controller is looked up only in createThumbnailImage, so this block sends only if
		// that has already run. Unlike createThumbnailImage, the flag here ignores
		// hasToClearThumbnail().
		if (m_ThumbnailController != null)
		{
			if ((m_IsKeyguardLocked && m_IsKeyguardSecure) || isSecureCamera)
			{
				sendMessage(m_ThumbnailController, 10011, 0, 0, true, true);
			}
			else
			{
				sendMessage(m_ThumbnailController, 10011, 0, 0, false, true);
			}
		}

		// Must be set before setupPropertyChangedCallbacks, which reads it to decide whether to
		// register the permission callback.
		mIsHtcGalleryEnabled = Util
				.isHtcGalleryEnabled(_CameraActivity);
		if (mIsHtcGalleryEnabled)
			mHasPermission = _CameraActivity.isMediaProviderPermisionGranted();
		else
			mHasPermission = true;

		setupPropertyChangedCallbacks();
	}

	@Override
	protected void onEnteringFakeUIRotation(UIRotation fakeRotation,
			UIRotation uiRotation)
	{
		// A null fake rotation leaves the button as it is.
		if (fakeRotation != null)
			rotateView(m_ThumbnailButton, fakeRotation, 0);
	}

	@Override
	protected void onExitingFakeUIRotation(UIRotation fakeRotation,
			UIRotation uiRotation)
	{
		rotateView(m_ThumbnailButton, fakeRotation, uiRotation);
	}

	// Monitor UI visibility of common action screen
	@Override
	protected void onMonitoredComponentAdded(Component component)
	{
		super.onMonitoredComponentAdded(component);
		if (component instanceof CommonActionScreen)
		{
			CommonActionScreen actionScreen = (CommonActionScreen) component;
			// The button follows the action screen's hidden state, without animation.
			actionScreen.isUIHidden.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{

				@Override
				public void onPropertyChanged(Property<Boolean> property,
						PropertyChangedEventArgs<Boolean> e)
				{
					// While the action screen is closing or closed, its hidden state is ignored so
					// it cannot fight the close path.
					if (!(getCameraActivity().actionScreenState.getValue() == UIState.Closing || getCameraActivity().actionScreenState.getValue() == UIState.Closed))
					{
						showThumbnailButton(!e.newValue, false);
					}
				}

			});
			// Monitoring stops after the first CommonActionScreen, so the callback is attached
			// only once.
			stopMonitoringComponent(CommonActionScreen.class);
		}
	}

	// Called when thumbnail button clicked
	private void onThumbnailButtonClicked()
	{
		// Click handling is a chain of gates. The activity must be running and the action screen
		// not closing, and no capture or recording may be in progress. Then the first matching
		// branch wins: another handler consumed the event, the action screen opens the album, a
		// locked button stores a pending click, an enabled button opens the album, or the click is
		// only logged.
		LOG.V(TAG, "onThumbnailButtonClicked()");

		// get UI state
		HTCCamera _CameraActivity = getCameraActivity();

		// ignore event while activity is paused or action screen is closing
		// ignore event at taking picture state (starting, taking picture, processing) or recording state (started, starting, stopping)
		if (!_CameraActivity.isActivityPaused.getValue() && _CameraActivity.actionScreenState.getValue() != UIState.Closing)
		{
			boolean canClick = false;
			switch (_CameraActivity.takingPictureState.getValue())
			{
				case Starting:
				case TakingPicture:
				case Processing:
					canClick = false;
					break;
				default:
					switch (_CameraActivity.recordingState.getValue())
					{
						case Started:
						case Starting:
						case Stopping:
							canClick = false;
							break;
						default:
							canClick = true;
							break;
					}
					break;
			}

			if (canClick)
			{
				// raise event
				ThumbnailImageEventArgs eventArgs = new ThumbnailImageEventArgs(m_MediaInfo != null ? m_MediaInfo.clone() : null);
				raiseEvent(EVENT_BUTTON_CLICKED, eventArgs);

				// start album
				if (eventArgs.isHandled())
				{
					// event handled
					LOG.W(TAG, "onThumbnailButtonClicked() - Click event has been handled");
				}
				else if (_CameraActivity.isActionScreenOpen())
				{
					// start album through action screen
					final ActionScreen actionScreen = getUIComponent(ActionScreen.class);
					if (actionScreen instanceof CommonActionScreen)
					{
						((CommonActionScreen) actionScreen).performAction(new Runnable()
						{
							// The action screen runs the album start and then clears its own
							// action.
							public void run()
							{
								startAlbum();
								((CommonActionScreen) actionScreen).clearAction();
							}
						});

					}
				}
				else if (!m_IsEnabled
						&& (m_ThumbnailController == null || !m_ThumbnailController.isQuickViewNeeded()))
				{
					// do not open album if button is not enabled
					m_HasPendingClickEvent = true;
					LOG.W(TAG, "m_IsEnabled false");
					if (m_IsPhotoMode)
					{
						// The toast manager is looked up lazily and cached after the first
						// successful lookup.
						if (m_ToastManager == null)
							m_ToastManager = getUIComponent(IToastManager.class);
						if (m_ToastManager != null)
							m_ToastManager.showToast(R.string.saving_image_and_wait);
					}
				}
				else if (m_IsEnableAfterLaunch)
				{
					// start album
					startAlbum();
				}
				else
				{
					LOG.W(TAG, "m_IsEnableAfterLaunch false");
				}
			}
		}
	}

	/**
	 * Applies a quick-view bitmap. A null bitmap is ignored, and a paused activity gets the bitmap
	 * recycled. Otherwise clearThumbnailImage runs first, which also drops m_MediaInfo and unlocks
	 * the button, and the new bitmap becomes the background image.
	 */
	private void UpdateThumbnailImage(Bitmap bmp)
	{
		LOG.V(TAG, "UpdateThumbnailImage()");
		if (bmp == null)
		{
			LOG.V(TAG, "UpdateThumbnailImage() image is null");
			return;
		}

		// get UI state
		HTCCamera _CameraActivity = getCameraActivity();

		// check activity state
		if (_CameraActivity.isActivityPaused.getValue())
		{
			// just recycle bitmap
			LOG.V(TAG, "UpdateThumbnailImage() - Activity is paused");
			if (bmp != null)
				bmp.recycle();
		}
		else
		{
			clearThumbnailImage();

			m_ThumbnailImage = bmp;

			m_ThumbnailButton.invalidate();

		}
	}

	/**
	 * Applies a finished thumbnail. While paused, the bitmap is recycled and only the
	 * first-thumbnail flag changes. Otherwise the bitmap and a private copy of the media info are
	 * stored, the button is redrawn, an update bounce may start for burst shots, and
	 * PROPERTY_LAST_MEDIA_INFO is published.
	 */
	private void onThumbnailImageCreated(MediaInfo mediainfo, Bitmap bitmap)
	{
		String selectedFilePath;

		if (mediainfo != null)
			LOG.V(TAG, "onThumbnailImageCreated('", mediainfo.getFullPath(), "', ", bitmap, "), tagId: " + mediainfo.tagId);

		if (m_MediaInfo != null)
			selectedFilePath = m_MediaInfo.getFullPath();
		else
			selectedFilePath = null;

		// get UI state
		HTCCamera _CameraActivity = getCameraActivity();
		// Compares against the previous m_MediaInfo before it is replaced below. A repeated file
		// suppresses the bounce.
		boolean isSameFile = selectedFilePath != null && mediainfo != null
				&& selectedFilePath.equals(mediainfo.getFullPath());
		boolean isNoThumbnail = bitmap == null;

		// check activity state
		if (_CameraActivity.isActivityPaused.getValue())
		{
			// just recycle bitmap
			LOG.V(TAG, "onThumbnailImageCreated() - Activity is paused");
			if (bitmap != null)
				bitmap.recycle();
			m_IsFirstThumbnail = false;
		}
		else
		{
			// update thumbnail
			if (mediainfo == null || mediainfo.tagId == -1l || mediainfo.tagId > m_CurrentQuickViewThumbnailTagId)
			{
				clearThumbnailImage();
				m_ThumbnailImage = bitmap;
			}
			else
			{
				LOG.V(TAG,
						String.format("onThumbnailImageCreated() - Ignore thumbnail image update, tagId: %d, m_CurrentQuickViewThumbnailTagId: %d", mediainfo.tagId, m_CurrentQuickViewThumbnailTagId));
			}

			//update MediaInfo
			if (mediainfo != null)
			{
				// The copy keeps the incoming subtype among these four, which startAlbum later
				// tests with instanceof. A null input yields an empty MediaInfo, so m_MediaInfo is
				// non-null from here on.
				if (mediainfo instanceof ZoeMediaInfo)
					m_MediaInfo = new ZoeMediaInfo();
				else if (mediainfo instanceof PanoramaPlusMediaInfo)
					m_MediaInfo = new PanoramaPlusMediaInfo();
				else if (mediainfo instanceof ImageMediaInfo)
					m_MediaInfo = new ImageMediaInfo();
				else
					m_MediaInfo = new MediaInfo();

				m_MediaInfo.copyFrom(mediainfo);
			}
			else
			{
				// set empty media info
				m_MediaInfo = new MediaInfo();
			}

			// default image type
			if (m_MediaInfo.fileFormat == null)
				m_MediaInfo.fileFormat = FileFormat.Jpeg;

			// invalidate
			m_ThumbnailButton.invalidate();

			// Workaround to invalidate the icon button
			if (m_ThumbnailButton instanceof HtcIconButton)
			{
				LOG.V(TAG, "onThumbnailImageCreated() - Invalidate thumbnail button");
				// A mismatch is only logged; the expected drawable is not re-applied.
				if (m_ThumbnailButton.getBackground() != m_ThumbnailDrawable)
				{
					LOG.E(TAG, "onThumbnailImageCreated() - Unexpected thumbnail button background found");
					LOG.E(TAG, "onThumbnailImageCreated() - Current background : " + m_ThumbnailButton.getBackground());
					LOG.E(TAG, "onThumbnailImageCreated() - Expected background : " + m_ThumbnailDrawable);
				}
			}

			boolean isVideoSnapshot = false;
			// video snapshoot trigger animation
			switch (_CameraActivity.recordingState.getValue())
			{
				case Started:
				case Starting:
				case Stopping:
					isVideoSnapshot = true;
					break;
				default:
					break;
			}

			// The bounce runs only for a new, non-empty image that is not the first one and not a
			// video snapshot taken during recording.
			if (!isVideoSnapshot && !m_IsFirstThumbnail && !isSameFile && !isNoThumbnail)
			{
				// Trigger update animation for burst shots
				ICaptureModeManager captureManager = getUIComponent(ICaptureModeManager.class);
				if (captureManager != null)
				{
					CaptureMode mode = captureManager.captureMode.getValue();
					// Bursts are checked only in the main and front camera modes.
					if (Util.isFrontCameraMode(mode)||Util.isMainCameraMode(mode))
					{
						if (mContinuousBurstController == null)
							mContinuousBurstController = getCameraThreadComponent(ContinuousBurstController.class);
						if (m_Camera2ContinuousBurstController == null)
							m_Camera2ContinuousBurstController = getCameraThreadComponent(Camera2ContinuousBurstController.class);

						//Only burst mode 3, show animation after touch shot
						if (mContinuousBurstController != null
								&& mContinuousBurstController.PROPERTY_BURST_MODE.getValue().intValue() == 3)
						{
							if (_CameraActivity
									.getProperty(HTCCamera.PROPERTY_IS_TOUCH_ON_SCREEN)) {
								startThumbnailUpdateAnimation(isVideoSnapshot);
							}
						}

						//Only Burst mode, show animation after pressing shot
						if (m_Camera2ContinuousBurstController != null) {
							Camera2ContinuousBurstController.BurstMode _BurstMode = m_Camera2ContinuousBurstController
									.getProperty(Camera2ContinuousBurstController.PROPERTY_KEY_BURST_MODE);
							if (_BurstMode.equals(Camera2ContinuousBurstController.BurstMode.Burst)
									&& _CameraActivity.isPhotoCaptureButtonPressed
											.getValue()) {
								startThumbnailUpdateAnimation(false);
							}
						}
					}
				}
			}
			// Cleared in both branches, so only the first image after a reset skips the bounce.
			m_IsFirstThumbnail = false;
			// A clone is published so subscribers cannot change the stored media info.
			setReadOnlyProperty(PROPERTY_LAST_MEDIA_INFO, m_MediaInfo.clone());
		}
	}

	@Override
	protected void onUIRotationChanged(UIRotation oldRotation,
			UIRotation newRotation)
	{
		rotateView(m_ThumbnailButton, newRotation);
	}

	// Register various listeners
	private void registerListeners()
	{
		// get camera activity
		HTCCamera _CameraActivity = getCameraActivity();

		// called when media scanner finished
		_CameraActivity.mediaScannerFinishedEvent.addHandler(new com.htc.camera2.event.EventHandler<EventArgs>()
		{

			// Create thumbnail image again.
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs arg3)
			{
				createThumbnailImage();
			}

		});

		IStorageManager storageManager = getComponent(IStorageManager.class);
		if (storageManager != null)
		{
			storageManager.addPropertyChangedCallback(IStorageManager.PROPERTY_STORAGE, new com.htc.camera2.base.PropertyChangedCallback<IStorage>()
			{
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<IStorage> key, PropertyChangeEventArgs<IStorage> e)
				{
					createThumbnailImage();
				}
			});
		}

		// called when camera is restarting
		_CameraActivity.restartingCameraEvent.addHandler(new com.htc.camera2.event.EventHandler<EventArgs>()
		{

			// Hide button while camera restarting.
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs arg3)
			{

				m_HasPendingClickEvent = false;
				showThumbnailButton(false, false);
			}
		});

	}

	// Restore the specific appearance.
	private void restoreAppearance(AppearanceHandle handle)
	{
		// check current animation
		if (m_AppearanceHandles.isLastHandle(handle))
		{
			// remove current handle
			m_AppearanceHandles.remove(handle);

			// invalidate drawable
			if (m_ThumbnailButton != null)
				m_ThumbnailButton.invalidate();
		}
		else
		{
			// remove queued handle
			m_AppearanceHandles.remove(handle);
		}
	}

	/**
	 * Must run after mIsHtcGalleryEnabled is set. The callbacks here keep the thumbnail, lock
	 * state, keyguard flag and visibility in step with activity state changes.
	 */
	private void setupPropertyChangedCallbacks()
	{
		// get camera activity
		HTCCamera _CameraActivity = getCameraActivity();

		_CameraActivity.actionScreenState.addChangedCallback(new PropertyChangedCallback<UIState>()
		{
			public void onPropertyChanged(Property<UIState> property,
					PropertyChangedEventArgs<UIState> e)
			{
				switch (e.newValue)
				{
					case Closing:
						// Closing for any reason except deleting media refreshes the thumbnail,
						// since the last item may have changed.
						if (getCameraActivity().actionScreenCloseReason.getValue() != ActionScreenCloseReason.DeleteMedia)
							ThumbnailUI.this.createThumbnailImage();
						break;
					case Opening:
						showThumbnailButton(true, true);
						break;
				}
			}
		});

		// Clean quick view thumbnail when camera mode or camera type is changed.
		PropertyChangedCallback modeChangeCallback = new PropertyChangedCallback()
		{

			@Override
			public void onPropertyChanged(Property property, PropertyChangedEventArgs e)
			{
				if (m_ThumbnailController != null)
				{
					m_ThumbnailController.setQuickViewState(false);
				}
				m_CurrentQuickViewThumbnailTagId = -1;
				m_IsFirstThumbnail = true;
				showThumbnailButton(false, false);
			}

		};
		_CameraActivity.cameraMode.addChangedCallback(modeChangeCallback);
		_CameraActivity.cameraType.addChangedCallback(modeChangeCallback);

		// enable button once preview is started
		CameraPreviewState _PreviewState = _CameraActivity.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE);
		// The callback below fires only on a change, so a preview that had already started before
		// registration is handled here with the same message.
		if (_PreviewState == CameraPreviewState.STARTED)
		{
			sendMessage(this, 10005, 0, 0, null,
					10, true);
		}

		_CameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, new com.htc.camera2.base.PropertyChangedCallback<CameraPreviewState>()
		{
			public void onPropertyChanged(
					Object sender,
					PropertyKey<CameraPreviewState> key,
					PropertyChangeEventArgs<CameraPreviewState> e)
			{
				if (e.newValue == CameraPreviewState.STARTED)
				{
					sendMessage(ThumbnailUI.this, 10005, 0, 0,
							null, 10, true);
				}
			}
		});

		// when exiting activity, clear resources
		_CameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			public void onPropertyChanged(Property<Boolean> property,
					PropertyChangedEventArgs<Boolean> e)
			{
				// When pausing, queued image requests to the controller are dropped and quick-view
				// state is reset, so stale images are not applied after resume.
				if (e.newValue)
				{
					if (m_ThumbnailController != null)
					{
						removeMessages(m_ThumbnailController, 10001);
					}
					if (m_ThumbnailController != null)
					{
						m_ThumbnailController.setQuickViewState(false);
					}
					m_CurrentQuickViewThumbnailTagId = -1;

				}
				else
				{
					// On resume, the keyguard and permission state are re-read because they may
					// have changed while paused, and the next image counts as the first one again.
					m_IsFirstThumbnail = true;

					m_IsKeyguardLocked = getCameraActivity().isKeyguardLocked();
					m_IsKeyguardSecure = getCameraActivity().isKeyguardSecure();
					boolean isSecureCamera = getCameraActivity().isSecureCamera();
					if (mIsHtcGalleryEnabled)
					{
						mHasPermission = getCameraActivity().isMediaProviderPermisionGranted();
						if (m_ThumbnailController != null)
							m_ThumbnailController.triggerPermission(mHasPermission);
					}

					LOG.V(TAG, "isActivityPaused() false - isSecureCamera:", isSecureCamera, " isKeyguardLocked:", m_IsKeyguardLocked, " isKeyguardSecure:", m_IsKeyguardSecure, " getCameraActivity().hasToClearThumbnail():", getCameraActivity().hasToClearThumbnail());
					if (m_ThumbnailController != null)
					{
						// With a secure lock or a secure camera, the flag follows
						// hasToClearThumbnail() and the local image is dropped to match. Otherwise
						// a gallery without permission clears locally without a message, and all
						// other cases send false.
						if ((m_IsKeyguardLocked && m_IsKeyguardSecure) || isSecureCamera)
						{
							sendMessage(m_ThumbnailController, 10011, 0, 0,
									getCameraActivity().hasToClearThumbnail(), true);
							if (getCameraActivity().hasToClearThumbnail())
							{
								clearThumbnailImage();
							}
						}
						else
						{
							if (!mHasPermission && mIsHtcGalleryEnabled)
							{
								clearThumbnailImage();
							}
							else
							{
								sendMessage(m_ThumbnailController, 10011, 0, 0, false,
										true);
							}
						}
					}
					if (m_ThumbnailController != null)
					{
						// Sent after the keyguard handling so the controller has its flag before
						// the button unlock cycle runs.
						sendMessage(m_ThumbnailController, 10002);
					}
				}

				// Runs on both pause and resume. Cancelling leaves the view at an in-between scale
				// and skips the second listener, so the scale is reset here and the field is
				// cleared by hand.
				if (m_CurrentThumbAnimator != null)
				{
					m_CurrentThumbAnimator.cancel();
					m_CurrentThumbAnimator = null;
					m_ThumbnailButton.setScaleX(1f);
					m_ThumbnailButton.setScaleY(1f);
				}
			}

		});

		_CameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_SCREEN_OFF, new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
		{
			public void onPropertyChanged(
					Object sender,
					PropertyKey<Boolean> key,
					PropertyChangeEventArgs<Boolean> e)
			{
				LOG.V(TAG, "PROPERTY_IS_SCREEN_OFF:" + e.newValue);
				if (e.newValue)// screen is off, clear thumbnail info when keyguard is secure
				{
					m_IsKeyguardLocked = getCameraActivity().isKeyguardLocked();
					m_IsKeyguardSecure = getCameraActivity().isKeyguardSecure();
					boolean isSecureCamera = getCameraActivity().isSecureCamera();
					LOG.V(TAG, "PROPERTY_IS_SCREEN_OFF - onPropertyChanged - isSecureCamera:" + isSecureCamera + " isKeyguardLocked:" + m_IsKeyguardLocked + " isKeyguardSecure:" + m_IsKeyguardSecure + " getCameraActivity().hasToClearThumbnail():" + getCameraActivity().hasToClearThumbnail());
					if (m_ThumbnailController != null)
					{
						// Turning the screen off with a secure lock or secure camera always clears
						// the thumbnail, whatever hasToClearThumbnail() returns.
						if ((m_IsKeyguardLocked && m_IsKeyguardSecure) || isSecureCamera)
						{
							sendMessage(m_ThumbnailController, 10011, 0, 0, true,
									true);
							clearThumbnailImage();
						}
					}
				}
			}
		});

		_CameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{

			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				if (e.newValue)
				{
					showThumbnailButton(true, true);
				}
				else
				{
					// Closing the capture UI also forgets a pending click, so it will not fire
					// later.
					m_HasPendingClickEvent = false;
					showThumbnailButton(false, false);
				}
			}
		});

		legacyTriggers.add(new Trigger(_CameraActivity.isPreviewStarted, true)
		{
			@Override
			protected void onEnter()
			{
				// The trigger fires when isPreviewStarted becomes true. The button is not shown
				// while recording is starting, and a thumbnail is requested only for the first
				// image after a reset.
				if (!getCameraActivity().recordingState.isValueEquals(RecordingState.Starting))
				{
					// show button when preview started
					showThumbnailButton(true, true);
				}
				if (m_IsFirstThumbnail)
				createThumbnailImage();
			}
		});

		_CameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property,
					PropertyChangedEventArgs<TakingPictureState> e)
			{
				// Every state change asks to show the button; showThumbnailButton decides whether
				// that is allowed, for example during Zoe captures.
				showThumbnailButton(true, true);
			}
		});

		_CameraActivity.settingsMenuState.addChangedCallback(new PropertyChangedCallback<UIState>()
		{

			@Override
			public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e)
			{
				// Completes a show request that was deferred while the settings menu was open.
				if (e.newValue.equals(UIState.Closed) && m_ShowThumbnailAfterMenuClosed)
				{
					showThumbnailButton(true, true);
				}
			}

		});
		if (mIsHtcGalleryEnabled)
		{
			_CameraActivity.MediaProviderPermisionGranted.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(
						Property<Boolean> property,
						PropertyChangedEventArgs<Boolean> e)
				{
					// Only real changes act. Granting permission re-requests the thumbnail, while
					// revoking only notifies the controller.
					if (e.newValue != mHasPermission)
					{
						mHasPermission = e.newValue;
						if (m_ThumbnailController != null)
							m_ThumbnailController.triggerPermission(e.newValue);

						if (mHasPermission)
							createThumbnailImage();
					}
				}
			});
		}

		// A CommonActionScreen added later reaches onMonitoredComponentAdded.
		startMonitoringComponent(CommonActionScreen.class);

	}

	// Show or hide thumbnail button
	private void showThumbnailButton(boolean show, boolean animated)
	{
		// Any call cancels a queued hide message, so a later show or hide is not overridden by a
		// stale 10004.
		removeMessages(10004);
		if (show)
		{
			HTCCamera _Camera = getCameraActivity();
			if (_Camera.isActivityPaused.getValue())
				return;
			// An open settings menu turns the show request into a deferred one. The flag is
			// cleared only when a show request passes this check.
			if (!_Camera.settingsMenuState.isValueEquals(UIState.Closed))
			{
				m_ShowThumbnailAfterMenuClosed = true;
				return;
			}
			m_ShowThumbnailAfterMenuClosed = false;
			if (!_Camera.effectPanelState.isValueEquals(UIState.Closed))
				return;
			// Shows only while the capture UI is open or the action screen is opening or opened.
			if (!_Camera.isCaptureUIOpen.getValue() && !_Camera.actionScreenState.equals(UIState.Opening) &&
					!_Camera.actionScreenState.equals(UIState.Opened))
				return;
			// Any failing check returns before showUI, leaving the current visibility as it is.
			if ((m_ZoeController != null && m_ZoeController.isSingleShotMode.isFalse() && (_Camera.takingPictureState.equals(TakingPictureState.Starting) || _Camera.takingPictureState.equals(TakingPictureState.TakingPicture))))
				return;
			if (m_ShoppingCameraController != null && m_ShoppingCameraController.isShoppingCameraActive.getValue())
				return;
			if (m_SelfiePanoramaController != null && m_SelfiePanoramaController.isSelfiePanoramaCapturing.getValue() && m_SelfiePanoramaController.isSelfiePanoramaActive.getValue())
				return;
		}
		else
		{
			// workaround to solve the scaleX and scaleY still be 0 after UI fading out.
			if (m_CurrentThumbAnimator != null)
			{
				m_CurrentThumbAnimator.cancel();
				m_CurrentThumbAnimator = null;
				m_ThumbnailButton.setScaleX(1f);
				m_ThumbnailButton.setScaleY(1f);
			}
		}
		showUI(m_ThumbnailButton, show, animated);
	}

	// Start album
	private boolean startAlbum()
	{
		return startAlbum(false, m_MediaInfo);
	}

	private boolean startAlbum(boolean forceStart)
	{
		return startAlbum(forceStart, m_MediaInfo);
	}

	/**
	 * Returns false without starting anything while the activity is idle or paused, unless
	 * forceStart is set. Otherwise it tries, in order: the Zoe quick view, the Panorama+ viewer,
	 * the controller's quick-view image, and finally the plain album. Under a secure lock or
	 * secure camera, the album is limited to the numbers taken from the URIs saved while locked.
	 */
	private boolean startAlbum(boolean forceStart, MediaInfo mediaInfo)
	{
		boolean returnValue = true;

		// get UI state
		HTCCamera _CameraActivity = getCameraActivity();
		if (_CameraActivity.isIdleOrPaused() && !forceStart)
		{
			// do not start album
			returnValue = false;
		}
		else
		{
			IThumbnailImagePool pool = getComponent(IThumbnailImagePool.class);
			 LinkedList<Long> numbersInUri = null;

			m_IsKeyguardLocked = getCameraActivity().isKeyguardLocked();
			m_IsKeyguardSecure = getCameraActivity().isKeyguardSecure();
			boolean isSecureCamera = getCameraActivity().isSecureCamera();
			// check saved media when keyguard is secure or in secure camera
			if ((m_IsKeyguardLocked && m_IsKeyguardSecure) || isSecureCamera)
			{
				// Under a secure lock, a null saved-URI list aborts with false. Any list that is
				// returned makes numbersInUri non-null for the rest of the method.
				LinkedList<Uri> uris = pool.getSavedUrisWhenKeyGuardLocked();
				if (uris == null) {
					LOG.V(TAG,"uris == null");
					return false;
				}

				numbersInUri = Util.extractUriNumber(uris);
				 LOG.V(TAG, "numbersInUri size:" + numbersInUri.size());

				if (m_ThumbnailController != null && mediaInfo != null && mediaInfo.contentUri != null && uris != null)
				{
					boolean bCleanThumbnail = false;
					try
					{
						// The current media must be one of the saved URIs and the controller must
						// confirm them. Otherwise the item is treated as one that must not be
						// shown while locked.
						if (m_ThumbnailController.isUruInContentProvider(uris) )
						{
							boolean bFoundUri = false;
							LOG.W(TAG, "startAlbum() mediaInfo.contentUri:" + mediaInfo.contentUri.toString());
							for (int i = 0; i < uris.size(); i++)
							{
								LOG.W(TAG, "startAlbum() SavedUri:" + uris.get(i));
								if (mediaInfo.contentUri.equals(uris.get(i)))
								{
									bFoundUri = true;
									break;
								}
							}

							if (!bFoundUri)
							{
								LOG.V(TAG, "startAlbum() target media should not show");
								bCleanThumbnail = true;
							}
						}
						else
						{
							LOG.V(TAG, "startAlbum() isUruInContentProvider == false");
							bCleanThumbnail = true;
						}

						if (bCleanThumbnail)
						{
							// With an image on screen, it is cleared and the controller is told
							// so, and nothing opens. With no image, the album still opens but with
							// an empty number list.
							if (m_ThumbnailImage != null)
							{
								// clean out thumbnail
								LOG.V(TAG, "startAlbum() Ignore. Clean media info");
								sendMessage(m_ThumbnailController, 10011, 0, 0, true,
										true);
								clearThumbnailImage();
								m_ThumbnailButton.invalidate();
								return false;
							}
							else
							{
								LOG.V(TAG, "startAlbum() clear numbersInUri ");
								numbersInUri.clear();
							}
						}
					}
					catch (Exception e)
					{
						// Any exception from the check is only logged, and the album start
						// continues with whatever numbersInUri holds at that point.
						LOG.V(TAG, "startAlbum() exception:" + e);
					}
				}
			}

			// re-direct
			if (mediaInfo instanceof ZoeMediaInfo)
			{
				LOG.V(TAG, "Start album by due to Zoe file");
				Intent quickViewIntent = new Intent();
				quickViewIntent.putExtra("quick_view_type", "zoe");
				quickViewIntent.putExtra("quick_view_orientation", mediaInfo.orientation);

				if ((m_IsKeyguardLocked && m_IsKeyguardSecure) || isSecureCamera)
				{
					// If the restricted start fails, the normal Zoe start below is skipped.
					if (_CameraActivity.startAlbum(quickViewIntent, mediaInfo, numbersInUri))
					{
						return true;
					}
				}
				else if (_CameraActivity.startAlbum(quickViewIntent, mediaInfo))
					return true;
			}

			if (mediaInfo instanceof PanoramaPlusMediaInfo)
			{
				LOG.V(TAG, "Start album with Panorama+ file");

				Intent quickViewIntent = new Intent();
				quickViewIntent.putExtra("is_panorama_plus", true);
				if ((m_IsKeyguardLocked && m_IsKeyguardSecure) || isSecureCamera)
				{
					if (_CameraActivity.startAlbum(mediaInfo, numbersInUri))
						;
					return true;
				}
				if (_CameraActivity.startAlbum(quickViewIntent, mediaInfo))
					return true;
			}

			// Reached for other media, or when a Zoe or unlocked Panorama+ start returned false. A
			// valid quick-view image is then preferred over the plain album.
			if (m_ThumbnailController != null && m_ThumbnailController.isQuickViewNeeded())
			{
				QuickViewInfo quickViewInfo = m_ThumbnailController.getQuickViewInfo();
				if (quickViewInfo != null && quickViewInfo.image != null)
				{
					// copy to local
					QuickViewInfo localInfo = quickViewInfo.clone();

					// clear
					if (!quickViewInfo.image.isRecycled())
					{
						quickViewInfo.image.recycle();
						quickViewInfo.image = null;
					}

					// start viewer via quick view info
					return _CameraActivity.startViewer(localInfo.tagId, localInfo.image, localInfo.imageType);
				}
				else
				{
					LOG.E(TAG, "startAlbum - quick view image is null");
				}
			}

			if ((m_IsKeyguardLocked && m_IsKeyguardSecure) || isSecureCamera)
			{
				 // numbersInUri is non-null here, because the secure branch above returned early
				 // when the saved URIs were null.
				 LOG.V(TAG, "pincode is true, numbersInUri size:" + numbersInUri.size());
				returnValue = _CameraActivity.startAlbum(mediaInfo, numbersInUri);
			}
			else
			{
			returnValue = _CameraActivity.startAlbum(mediaInfo);
			}
		}

		// return
		return returnValue;
	}
	/**
	 * Starts the bounce only on a visible button in a running activity, and only when none is
	 * running. The button jumps to m_AnimationUpRatio, shrinks to m_AnimationDownRatio over 150
	 * ms, then the first listener grows it back to 1 over another 150 ms. For example, 1.2 to 0.9
	 * to 1.0 takes 300 ms in all.
	 */
	private void startThumbnailUpdateAnimation(boolean isVideoSnapshot)
	{
		if (m_ThumbnailButton != null && m_ThumbnailButton.getVisibility() == View.VISIBLE
				&& !getCameraActivity().isActivityPaused.getValue()
				&& m_CurrentThumbAnimator == null)
		{
			{
				m_ThumbnailButton.setScaleX(m_AnimationUpRatio);
				m_ThumbnailButton.setScaleY(m_AnimationUpRatio);
				ViewPropertyAnimator _Animator = m_ThumbnailButton.animate();
				_Animator.scaleX(m_AnimationDownRatio);
				_Animator.scaleY(m_AnimationDownRatio);
				_Animator.setDuration(ANIMATION_DURATION);
				_Animator.setListener(m_FirstThumbAnimatorListener);
				_Animator.start();
				m_CurrentThumbAnimator = _Animator;
			}
		}
	}

	private void configThumbnailButtonLayout()
	{
		 HTCCamera _CameraActivity = getCameraActivity();

		Drawable btnBase = _CameraActivity.getResources().getDrawable(R.drawable.camera_btn_base_l);
		Drawable thumbDefault = _CameraActivity.getResources().getDrawable(R.drawable.camera_icon_default_gallery);

		// The button is sized to the thumbnail dimensions. The cast below requires the parent
		// layout to use margin-capable layout params.
		ViewGroup.LayoutParams ButtonLayoutParams = m_ThumbnailButton.getLayoutParams();
		ButtonLayoutParams.width = _CameraActivity.getResources().getDimensionPixelSize(R.dimen.thumbnail_width);
		ButtonLayoutParams.height = _CameraActivity.getResources().getDimensionPixelSize(R.dimen.thumbnail_height);

		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)m_ThumbnailButton.getLayoutParams();
		marginLayoutParams.bottomMargin = 0;
		// The bottom margin stacks the tallest capture-mode name, twice the spacing, margin_m, and
		// half the width difference between the base button drawable and the thumbnail. For
		// example, 30 + 2×4 + 8 + (100 − 60)/2 gives 66 px.
		marginLayoutParams.bottomMargin = calculateCaptureNameTextHeight() + 2*getDimension(R.dimen.spacing)+ getDimension(R.dimen.margin_m)+
				(btnBase.getIntrinsicWidth()-_CameraActivity.getResources().getDimensionPixelSize(R.dimen.thumbnail_width))/2;
		marginLayoutParams.rightMargin =  _CameraActivity.getResources().getDimensionPixelSize(R.dimen.margin_xs)*3;
		m_ThumbnailButton.requestLayout();

	}

	/**
	 * Returns 0 when no capture-mode manager is available, so the layout then leaves no room for
	 * the mode name.
	 */
	private int calculateCaptureNameTextHeight() {
		int maxHeight = 0;
		ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
		if (captureModeManager != null)
			maxHeight = captureModeManager.getMaxCaptureModeNameTextHeight();
		return maxHeight;
	}
}
