/*
 * Shows a captured image full screen with a processing dialog over it until two signals have both
 * arrived: the saved media for that image, matched by tag ID, and the thumbnail-ready event. Then
 * it hands the media info to the thumbnail component and unlocks the gallery button. The base
 * Viewer drives the lifecycle. prepare calls prepareViewer to bind the views once. open moves the
 * state to Opening, calls openViewer and then sets Opened. close moves the state to Closing and
 * calls closeViewer. Rotation changes re-place both buttons and redraw the bitmap.
 */
package com.htc.camera2.viewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.camera2.CaptureHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.UIState;
import com.htc.camera2.component.ThumbnailUI;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.QuickViewImageType;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.widget.ScalableImageView;
import com.htc.lib1.cc.widget.HtcIconButton;

public class ImageViewer extends Viewer
{
	// Private fields
	private boolean m_IsLayoutLoaded;
	/**
	 * Set by openViewer and cleared only by closeViewer, so a second openViewer returns early
	 * until the viewer has been closed.
	 */
	private boolean m_IsRequestLayoutOpen;
	/**
	 * Source bitmap passed to open. Every rotated copy is made from it, and closeViewer recycles
	 * it.
	 */
	private Bitmap m_ImageBitmap;
	private boolean m_IsThumbnailReady;
	private ThumbnailUI m_ThumbnailUI;
	private MediaInfo m_MediaInfo;
	private Handle m_ProcessingDialogHandle;
	/**
	 * Tag of the image on screen. Saved media is matched against it, and closeViewer resets it to
	 * -1.
	 */
	private long m_QuickViewTagId;
	/**
	 * Set only when a saved media's tag equals m_QuickViewTagId. Equality of the two fields is one
	 * of the two conditions redirectToAlbum waits for.
	 */
	private long m_MediaTagId;
	/**
	 * Becomes true only in redirectToAlbum. Until then onGalleryClicked ignores clicks.
	 */
	private boolean m_IsProcessingCompleted;
	private RotateRelativeLayout m_BackContainer;
	private RotateRelativeLayout m_GalleryContainer;
	private ScalableImageView m_ImageView;
	private HtcIconButton m_BackButton;
	private TextView m_GalleryButton;
	
	
	// Constructor
	public ImageViewer(HTCCamera cameraActivity)
	{
		// The base class inflates this layout on the first prepare and adds it to the component
		// container.
		super("Image Viewer", cameraActivity, R.layout.specific_image_viewer_layout);
	}
	
	
	// Register thumbnail ready event handler
	@Override
	protected void initializeOverride() 
	{
		super.initializeOverride();
		// If ThumbnailUI is absent, no handler is registered, so this class never sets
		// m_IsThumbnailReady and redirectToAlbum never proceeds.
		m_ThumbnailUI = this.getCameraActivity().getComponentManager().getComponent(ThumbnailUI.class);
		if (m_ThumbnailUI != null)
			m_ThumbnailUI.thumbnailReadyEvent.addHandler(new EventHandler<EventArgs>(){
				@Override
				public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e) 
				{
					LOG.V(TAG, "thumbnailReadyEvent received");
					// The work is posted through invokeAsync, so the Opened check runs when the
					// posted code executes, not when the event fired. A viewer that closed in
					// between is skipped. A false return means nothing was queued, and the event
					// is only logged.
					if(!ImageViewer.this.invokeAsync(new Runnable() 
					{
						@Override
						public void run() 
						{
							if(ImageViewer.this.state.getValue() == UIState.Opened)
								ImageViewer.this.onThumbnailReady();
						}
					}))
						LOG.E(TAG, "Cannot handle event '" + event + "'");
				}
			});
	}
	
	
	// Notify thumbnail ready
	protected void onThumbnailReady() 
	{
		LOG.V(TAG, "onThumbnailReady()");
		// Keeps a late event from setting the flag once the viewer is closed or closing.
		if (!isOpen() || isClosing())
			return;
		m_IsThumbnailReady = true;
		redirectToAlbum();
	}


	// Called when media save completed
	@Override
	protected void onMediaSaveCompleted(MediaSaveEventArgs e)
	{
		LOG.V(TAG, "onMediaSaveCompleted()");
		super.onMediaSaveCompleted(e);
		// Only the save for the image currently shown counts; saves of other captures are ignored.
		// The base handler already drops null mediaInfo before calling this.
		if(null != e.mediaInfo && e.mediaInfo.tagId == m_QuickViewTagId)
		{
			m_MediaInfo = e.mediaInfo;
			m_MediaTagId = e.mediaInfo.tagId;
			LOG.V(TAG, "onMediaSaveCompleted() - m_MediaTagId: " + e.mediaInfo.tagId + ", m_MediaInfo: " + m_MediaInfo);
			redirectToAlbum();
		}
	}


	// Prepare layout
	@Override
	protected void prepareViewer(CaptureHandle captureHandle)
	{
		// Get layout instances
		View baseLayout = this.getLayout();
		// prepare can run once per capture, but the views are looked up and the click listeners
		// added only the first time.
		if(!m_IsLayoutLoaded)
		{
			baseLayout.setBackgroundColor(Color.BLACK);
			m_BackContainer = (RotateRelativeLayout)baseLayout.findViewById(R.id.viewer_item_back_container);
			m_GalleryContainer = (RotateRelativeLayout)baseLayout.findViewById(R.id.viewer_item_gallery_container);
			m_ImageView = (ScalableImageView)baseLayout.findViewById(R.id.viewer_item_image);
			m_BackButton = (HtcIconButton)baseLayout.findViewById(R.id.viewer_item_back);
			m_GalleryButton = (TextView)baseLayout.findViewById(R.id.viewer_item_gallery);
			// Register event listeners
			
			if(m_BackButton != null)
				m_BackButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onBackClicked();
					}
				});
			if(m_GalleryButton != null)
				m_GalleryButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onGalleryClicked();
					}
				});
				
			// Update flag
			m_IsLayoutLoaded = true;
		}	
	}
	

	// Open viewer
	@Override
	protected void openViewer(long tagId, Bitmap image, QuickViewImageType imageType) 
	{
		// The base open already refuses unless the state is Closed; this flag also blocks a repeat
		// until closeViewer clears it.
		if (m_IsRequestLayoutOpen)
			return;
		// Save QuickView member	
		m_QuickViewTagId = tagId;
		LOG.V(TAG, "openViewer() - m_QuickViewTagId: " + m_QuickViewTagId);
		m_ImageBitmap = image;
		
		// Initialize UI
		UIRotation rotation = this.getUIRotation();
		// At open, InversePortrait is laid out as Portrait. Later rotation changes pass through
		// unchanged, so InversePortrait layouts can still apply afterwards.
		if(rotation == UIRotation.InversePortrait)
			rotation = UIRotation.Portrait;
		// This works during open because the base class has already set the state to Opening, and
		// updateUI accepts Opening.
		this.updateUI(rotation);
		this.showUI(this.getLayout(), true, true);
		m_IsRequestLayoutOpen = true;
		this.showHdrProcessingDialog(imageType);
		this.getLayout().setVisibility(View.VISIBLE);
	}
	

	// Close viewer
	@Override
	protected void closeViewer(boolean animation) 
	{
		// Reset member
		m_IsRequestLayoutOpen = false;
		m_IsThumbnailReady = false;
		m_IsProcessingCompleted = false;
		m_MediaInfo = null;
		// After close both tags are -1 and therefore equal, so redirectToAlbum relies on
		// m_IsThumbnailReady being false to do nothing.
		m_QuickViewTagId = -1;
		m_MediaTagId = -1;

		// Hide layout
		this.hideHdrProcessingDialog();
		this.getLayout().setVisibility(View.GONE);
		// The base close completes the close only when animation is false, and this completes it
		// when animation is true, so each path reaches Closed exactly once.
		if(animation)
			this.completeCloseViewer();
		// The image view is cleared before recycling so that it no longer holds the bitmap being
		// recycled.
		if(m_ImageBitmap != null && !m_ImageBitmap.isRecycled())
		{
			if(m_ImageView != null)
			{
				m_ImageView.setImageBitmap(null);
				LOG.V(TAG, "closeViewer() - m_ImageView.setImageBitmap(null)");
			}
			m_ImageBitmap.recycle();
			m_ImageBitmap = null;
		}
	}
	

	// Rotate layout if required
	@Override
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation) 
	{
		this.updateUI(rotation);
	}
	
	
	// Key event handling
	@Override
	protected boolean onKeyDown(int keyCode, KeyEventArgs e) 
	{
		// Only the first key-down of a press is handled. Repeats fall to the base class, which
		// returns true and so consumes them while the viewer is open.
		if(e.repeatCount == 0)
		{
			switch (keyCode) 
			{
			case KeyEvent.KEYCODE_BACK:
				onBackClicked();
				return true;
			}
		}
		return super.onKeyDown(keyCode, e);
	}


	// Event listener of back button
	private void onBackClicked()
	{
		LOG.V(TAG, "onBackClicked() - start");
		// Check state
		if (!this.isOpen())
			return;

		// Exit
		close(true);
		LOG.V(TAG, "onBackClicked() - end");
	}
	
	
	// Event listener of gallery button
	private void onGalleryClicked()
	{
		LOG.V(TAG, "onGalleryClicked() - start");
		// Check state and saving process completed
		if (!this.isOpen() || !m_IsProcessingCompleted)
			return;
		
		// Exit and start album
		close(true);
		getCameraActivity().startAlbum(null);
		LOG.V(TAG, "onGalleryClicked() - end");
	}
	

	// Redirect to album
	private void redirectToAlbum()
	{
		// Runs after each of the two signals, so arrival order does not matter. Example: the save
		// arrives first and sets m_MediaTagId to the tag, but the thumbnail flag is false, so
		// nothing happens. When the thumbnail arrives, the flag becomes true, the tags match, and
		// the block runs.
		if(m_MediaTagId == m_QuickViewTagId && m_IsThumbnailReady)
		{
			this.hideHdrProcessingDialog();
			m_IsProcessingCompleted = true;
			if(m_ThumbnailUI != null)
			{
				LOG.V(TAG, "redirectToAlbum() - start album, m_MediaInfo: " + m_MediaInfo);
				// The media info of the matched save travels as the message payload to the
				// thumbnail component.
				this.sendMessage(m_ThumbnailUI, 10009, 0, 0, m_MediaInfo);
			}
			else
				LOG.W(TAG, "redirectToAlbum() - thumbnailUI is null");
			
		}
	}
	
	
	// Update UI according to rotation
	private void updateUI(UIRotation rotation)
	{
		// Rotation changes while the viewer is closed or closing leave the views untouched.
		if (this.isOpen() || this.isOpening())
		{
			LOG.V(TAG, "updateUI() - rotation: "+ rotation);
			
			// Update UI
			this.updateBackButtonContainer(rotation);
			this.updateGalleryButtonContainer(rotation);
			this.updateImageView(rotation);
		}
	}
	
	
	/**
	 * Builds new params from the old width and height only, so earlier alignment rules are
	 * dropped. Each rotation then adds its own two parent-alignment rules and margins. The
	 * container's left padding is subtracted from each margin. Example: a margin of 16 px with
	 * padding of 4 px gives an offset of 12 px. A rotation outside the four cases leaves the
	 * container as it is.
	 */
	private void updateBackButtonContainer(UIRotation rotation)
	{
		if (m_BackContainer == null)
			return;
		boolean isUpdated = false;
		int margin = this.getDimension(R.dimen.margin_m);
		int backMargin = this.getDimension(R.dimen.hdr_plus_processing_ui_back_margin_top);
		int padding = m_BackContainer.getPaddingLeft();
		RelativeLayout.LayoutParams layoutParamsOrigin = (RelativeLayout.LayoutParams)m_BackContainer.getLayoutParams();
		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(layoutParamsOrigin.width, layoutParamsOrigin.height);
		switch (rotation)
		{
		case InversePortrait:
			newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			newParams.rightMargin = margin - padding;
			newParams.bottomMargin = backMargin - padding;
			isUpdated = true;
			break;
		case InverseLandscape:
			newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			newParams.bottomMargin = margin - padding;
			newParams.leftMargin = backMargin - padding;
			isUpdated = true;
			break;
		case Landscape:
			newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			newParams.topMargin = margin - padding;
			newParams.rightMargin = backMargin - padding;
			isUpdated = true;
			break;
		case Portrait:
			newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			newParams.leftMargin = margin - padding;
			newParams.topMargin = backMargin - padding;
			isUpdated = true;
			break;
		}
		if (isUpdated)
		{
			m_BackContainer.setRotation(rotation);
			m_BackContainer.setLayoutParams(newParams);
			m_BackContainer.requestLayout();
		}
	}
	
	
	/**
	 * Same scheme as the back container, but with margin_l. For each rotation it aligns to the
	 * same parent edge at the opposite end. For example, in Portrait the back button sits top-left
	 * and the gallery button top-right.
	 */
	private void updateGalleryButtonContainer(UIRotation rotation)
	{
		if (m_GalleryContainer == null)
			return;
		boolean isUpdated = false;
		int margin = this.getDimension(R.dimen.margin_l);
		int backMargin = this.getDimension(R.dimen.hdr_plus_processing_ui_back_margin_top);
		int padding = m_GalleryContainer.getPaddingLeft();
		RelativeLayout.LayoutParams layoutParamsOrigin = (RelativeLayout.LayoutParams)m_GalleryContainer.getLayoutParams();
		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(layoutParamsOrigin.width, layoutParamsOrigin.height);
		switch (rotation)
		{
		case InversePortrait:
			newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			newParams.leftMargin = margin - padding;
			newParams.bottomMargin = backMargin - padding;
			isUpdated = true;
			break;
		case InverseLandscape:
			newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			newParams.topMargin = margin - padding;
			newParams.leftMargin = backMargin - padding;
			isUpdated = true;
			break;
		case Landscape:
			newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			newParams.bottomMargin = margin - padding;
			newParams.rightMargin = backMargin - padding;
			isUpdated = true;
			break;
		case Portrait:
			newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			newParams.rightMargin = margin - padding;
			newParams.topMargin = backMargin - padding;
			isUpdated = true;
			break;
		}
		if (isUpdated)
		{
			m_GalleryContainer.setRotation(rotation);
			m_GalleryContainer.setLayoutParams(newParams);
			m_GalleryContainer.requestLayout();
		}
	}
	
	
	/**
	 * Rotation always starts from the unchanged source, so turns never accumulate. Portrait shows
	 * the source itself, Landscape a 90° copy, InverseLandscape 270° and InversePortrait 180°.
	 */
	private void updateImageView(UIRotation rotation)
	{
		if(m_ImageView == null || m_ImageBitmap == null)
			return;
		if(m_ImageBitmap.isRecycled())
			LOG.W(TAG, "updateImageView() - m_ImageBitmap is recycled");
		else
		{
			switch (rotation)
			{
			case Landscape:
				m_ImageView.setUiRotation(rotation);
				m_ImageView.setImageBitmap(this.rotateImage(m_ImageBitmap, 90));
				break;
			case Portrait:
				m_ImageView.setUiRotation(rotation);
				m_ImageView.setImageBitmap(m_ImageBitmap);
				break;
			case InverseLandscape:
				m_ImageView.setUiRotation(rotation);
				m_ImageView.setImageBitmap(this.rotateImage(m_ImageBitmap, 270));
				break;
			case InversePortrait:
				m_ImageView.setUiRotation(rotation);
				m_ImageView.setImageBitmap(this.rotateImage(m_ImageBitmap, 180));
				break;
			}
		}
	}
	
		
	/**
	 * Returns a new bitmap whose size follows the turn. Example: 1080×1920 turned 90° becomes
	 * 1920×1080. The false flag disables filtering.
	 */
	private Bitmap rotateImage(Bitmap src, int degree)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
	}
	  
	
	// Show or hide processing dialog
	private void showHdrProcessingDialog(QuickViewImageType imageType)
	{
		IProcessingDialogManager pdm = this.getUIComponent(IProcessingDialogManager.class);
		if(pdm != null)
			m_ProcessingDialogHandle = pdm.showProcessingDialog(this.getMessageResourceId(imageType), 2);
		else
			LOG.E(TAG, "showHdrProcessingDialog() - No IProcessingDialogManager interface");
	}
	
	
	/**
	 * The handle is nulled after closing, so a later call, such as closeViewer after
	 * redirectToAlbum, does nothing.
	 */
	private void hideHdrProcessingDialog()
	{
		if(m_ProcessingDialogHandle != null)
		{
			IProcessingDialogManager pdm = this.getUIComponent(IProcessingDialogManager.class);
			if(pdm != null)
				pdm.closeProcessingDialog(m_ProcessingDialogHandle);
			else 
				LOG.E(TAG, "hideHdrProcessingDialog() - No IProcessingDialogManager interface");
			m_ProcessingDialogHandle = null;
		}
	}


	/**
	 * Image types other than Generic and HdrBoost keep the generic processing message.
	 */
	private int getMessageResourceId(QuickViewImageType imageType)
	{
		int resId = R.string.processing_image;
		switch (imageType)
		{
		case Generic:
			resId = R.string.processing_image;
			break;
		case HdrBoost:
			resId = R.string.hdr_plus_processing_message;
			break;
		}
		return resId;
	}
}
