/*
 * Runs a two-shot split photo: each capture fills one half, Primary or Secondary, and once both
 * JPEGs are held they are cropped, placed side by side along a slanted dividing line and saved as
 * one image. Messages from the split UI reach handleMessage, which enters or exits the mode, sets
 * the visible preview rectangle, chooses the position, swaps the halves and sets the divider
 * ratios. takePicture starts a capture whose shutter, postview and JPEG callbacks arrive in the
 * on*Received methods. m_JpegDatas is the shared state, and when it holds two entries
 * processFinalImage composes and saves the result. The first shot locks the resolution through
 * SplitPhotoResolutionProvider so the second shot matches it, and releaseResources undoes that
 * lock.
 */
package com.htc.camera2.splitcapture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.os.Message;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.DefaultPhotoResolutionProvider;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.LOG;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.PictureInfo;
import com.htc.camera2.Reference;
import com.htc.camera2.Resolution;
import com.htc.camera2.ResolutionOptions;
import com.htc.camera2.IThumbnailImageManager;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.ThumbnailUtility;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.io.SaveBitmapImageTask;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.splitcapture.SplitPhotoUI.SplitPosition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class SplitPhotoController extends ISplitPhotoController implements IPhotoCaptureHandler
{
	/**
	 * Handle of the capture in progress; callbacks and media events carrying any other handle are
	 * ignored, and releaseResources sets it back to null.
	 */
	CaptureHandle m_CaptureHandle;
	private ICaptureResolutionManager m_CaptureResolutionManager;
	/**
	 * Position the next JPEG is stored under, set by message 10010; setJpegData stores nothing and
	 * logs an error when it is neither Primary nor Secondary.
	 */
	private SplitPosition m_CurrentImagePosition;
	private FileCounter m_DirectoryCounter;
	private Hashtable<String, String> m_ExifTags;
	private FileCounter m_FileCounter;
	private Handle m_FirstImageResolutionHandle;
	private DefaultPhotoResolutionProvider m_FirstImageResolutionProvider;
	private boolean m_IsPostViewReceived;
	/**
	 * Key 0 holds the Primary half and key 1 the Secondary half; processFinalImage reads the
	 * entries with get(i) for i below size(), so it treats the keys as consecutive indexes from 0.
	 */
	private HashMap<Integer, JpegData> m_JpegDatas = new HashMap<Integer, JpegData>();
	private com.htc.camera2.debug.IOperationTimeoutController.TimeoutCallback m_JpegTimeoutCallback;
	private Handle m_JpegTimeoutHandle;
	private SaveBitmapImageTask m_LastSaveImageTask;
	private com.htc.camera2.debug.IOperationTimeoutController m_OperationTimeoutController;
	/**
	 * Fractional (0 to 1) rectangle of the preview shown in the current half, set by message
	 * 10005; it gives both the postview crop and each JpegData.srcRect.
	 */
	private RectF m_PreviewSourceRect;
	private Set<String> m_SelectedExifTags;
	private SplitPhotoResolutionProvider m_SplitPhotoResolutionProvider;
	private Handle m_SplitPhotoResolutionProviderHandle;
	/**
	 * Divider ratios from message 10050, as fractions of the output width or height;
	 * processFinalImage uses the larger one as topRatio and the smaller one as bottomRatio.
	 */
	private float m_SplitPrimaryRatioBottom;
	private float m_SplitPrimaryRatioTop;
	private IThumbnailImageManager m_ThumbnailImageManager;
	SplitPhotoUI m_UI;
	
	/**
	 * One captured JPEG, its pixel size and the fractional source rectangle to cut from it; the
	 * default srcRect, the middle half of the width (0.25 to 0.75), is replaced in onJpegReceived.
	 */
	static class JpegData
	{
		public JpegData(byte[] jpegData)
		{
			this.jpegData = jpegData;
			size = ImageUtility.getPixelSize(jpegData);
			srcRect = new RectF(0.25f, 0, 0.75f, 1);
		}
		public byte[] jpegData;
		public Size size;
		public RectF srcRect;
	}
	
	/**
	 * Offers exactly one resolution and one size mode, both taken from the resolution in effect at
	 * the first shot, so the second shot is captured to match it.
	 */
	static class SplitPhotoResolutionProvider extends DefaultPhotoResolutionProvider
	{
		public SplitPhotoResolutionProvider(HTCCamera camera, Resolution resolution) 
		{
			super(camera);
			photoResolution = resolution;
			photoSizeMode = resolution.photoSizeMode;
		}
		
		/**
		 * Picks one resolution with the target aspect ratio and returns it as a one-element list;
		 * it returns null when the base list is null or empty, and a list holding null when no
		 * entry has that aspect ratio.
		 */
		@Override
		public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options)
		{
			Resolution selectedResolution = null;
			List<Resolution> retList = null;
			List<Resolution> supportedResolutions = super.getResolutionList(cameraType, options);
			// The wide ratio is the default; Regular and Square modes override it below.
			AspectRatio aspectRatio = cameraType.getWideAspectRatio();
			
			if (photoSizeMode == PhotoSizeMode.Regular)
			{
				// When the main and front cameras disagree on their regular ratio, 4:3 is forced,
				// so the choice no longer depends on which camera is active.
				if (CameraType.Main.getRegularAspectRatio() != CameraType.Front.getRegularAspectRatio())
					aspectRatio = AspectRatio.Ratio_4x3;
				else
					aspectRatio = cameraType.getRegularAspectRatio();
			}
			else if (photoSizeMode == PhotoSizeMode.Square)
			{
				aspectRatio = AspectRatio.Ratio_1x1;
			}
			if (supportedResolutions != null && supportedResolutions.size() > 0) 
			{
				// Target pixel area of the locked resolution. Example: target 4000x3000 = 12M over
				// a 4:3 list [4160x3120, 4000x3000, 3264x2448] selects 13M and then 12M, and skips
				// 8M, leaving 4000x3000. If a smaller match comes first, for example an ascending
				// list starting at 3264x2448, the second branch takes it and stops the loop.
				int third = photoResolution.getWidth() * photoResolution.getHeight();
				for (Resolution r : supportedResolutions) 
				{
					if (r.getWidth() * r.getHeight() >= third && AspectRatio.getAspectRatio(r)== aspectRatio) 
					{
						selectedResolution = r;
					}
					else if (selectedResolution == null && AspectRatio.getAspectRatio(r) == aspectRatio) 
					{
						selectedResolution = r;
						break;
					}
				}
				retList = new ArrayList<Resolution>();
				retList.add(selectedResolution);
			}
			return retList;
		}

		@Override
		public List<PhotoSizeMode> getSupportedPhotoSizeModes(CameraType cameraType, ResolutionOptions options) 
		{
			// Only the locked mode is offered, so the mode can't change between the two shots.
			List<PhotoSizeMode> res = new ArrayList<PhotoSizeMode>();
			res.add(photoSizeMode);
			return res;
		}
		
		private Resolution photoResolution;
		private PhotoSizeMode photoSizeMode;
	}
	
	protected SplitPhotoController()
	{
		super(null, false, null, false, 0, 0);
	}
	
	
	/**
	 * Returns true even for a handle that isn't current; only the current capture tells the UI
	 * (10014) that it was canceled.
	 */
	@Override
	public boolean cancelTakingPicture(CaptureHandle captureHandle, CameraController cameraController)
	{
		if(m_CaptureHandle != captureHandle)
		{
			LOG.W(TAG, "cancelTakingPicture() - Invalid handle");
		}
		else
		{
			LOG.V(TAG, "cancelTakingPicture() - Capture canceled");
			this.sendMessage(m_UI, 10014);
		}
		return true;
	}

	/**
	 * Decodes the whole JPEG, or only regionRect when given, into a mutable bitmap of the given
	 * config; a reuse bitmap goes in as inBitmap so processFinalImage can decode both halves into
	 * one buffer. Returns null when decoding fails or throws IOException.
	 */
	private Bitmap decodeByteArray(byte[] data, Bitmap reuseBitmap, Rect regionRect, Bitmap.Config config)
	{
		Bitmap resultBitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if(reuseBitmap != null)
			options.inBitmap = reuseBitmap;
		options.inMutable = true;
		options.inPreferQualityOverSpeed = true;
		options.inPreferredConfig = config;
		
		if(regionRect != null)
		{
			// crop bitmap from original image
			try
			{
				// Shareable input lets the decoder refer to data rather than copy it.
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(data, 0, data.length, true);
				if(decoder != null)
				{
					resultBitmap = decoder.decodeRegion(regionRect, options);
					decoder.recycle();
				}
			}
			catch (IOException e)
			{
				LOG.E(TAG, "decodeByteArray() - Error: ", e);
			}
		}
		else
		{
			resultBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		return resultBitmap;
	}
	
	
	@Override
	public boolean enter(int parameter)
	{
		// Calling enter again while already active only logs a warning.
		if(this.isSplitCaptureActive.getValue().booleanValue())
		{
			LOG.W(TAG, "enter() - Already entered");
		}
		else
		{
			LOG.V(TAG, "enter()");
			
			this.isSplitCaptureActive.setValue(this.propertyOwnerKey, true);
			
			// Use the first image resolution provider while split capture is active
			if(m_CaptureResolutionManager!=null)
				m_FirstImageResolutionHandle = m_CaptureResolutionManager.setPhotoResolutionProvider(m_FirstImageResolutionProvider, 2);
		}
		return true;
	}


	@Override
	public void exit(int parameter)
	{
		// Calling exit while inactive only logs a warning.
		if(!this.isSplitCaptureActive.getValue().booleanValue())
		{
			LOG.W(TAG, "exit() - Already exited");
		}
		else
		{
			LOG.V(TAG, "exit()");
			
			if(m_FirstImageResolutionHandle!=null)
			{
				// Restore first image resolution provider
				this.m_CaptureResolutionManager.restorePhotoResolutionProvider(this.m_FirstImageResolutionHandle, 2);
				// Nulling the handle before releaseResources matters: unlockPhotoResolution would
				// otherwise reinstall the first-image provider just after it was restored.
				m_FirstImageResolutionHandle = null;
			}
			this.releaseResources();
			
			// The active flag is cleared last, so media events that arrive during cleanup still
			// see the mode as active.
			this.isSplitCaptureActive.setValue(this.propertyOwnerKey, false);
		}
	}


	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case 10001:
				this.m_UI = (SplitPhotoUI) msg.obj;
				break;
			
			case 10002:
				this.enter(msg.arg1);
				break;
			
			case 10003:
				this.exit(msg.arg1);
				break;
				
			case 10005:
				this.m_PreviewSourceRect = (RectF) msg.obj;
				break;
				
			case 10010:
				this.onImagePositionSelected((SplitPosition) msg.obj);
				break;
				
			case 10011:
				this.onCaptureComplete();
				break;
				
			case 10015:
				this.getCameraThread().deleteLatestMedia();
				break;
				
			case 10020:
				this.swipeImages();
				break;
			// Rebuilds the composite: the previously saved one is deleted, any pending save of it
			// is awaited, and processFinalImage runs again from the held JPEGs (for example after
			// a 10020 swap).
			case 10025:
				this.getCameraThread().deleteLatestMedia();
				if(m_LastSaveImageTask!=null)
					this.m_ThumbnailImageManager.waitForSavingMedia(this.m_LastSaveImageTask.captureHandle);
				this.processFinalImage();
				break;
			case 10050:
				// Index 0 carries the bottom ratio and index 1 the top ratio.
				Float[] ratios = (Float[])msg.obj;
				m_SplitPrimaryRatioBottom = ratios[0];
				m_SplitPrimaryRatioTop = ratios[1];
				break;
				
			default:
				super.handleMessage(msg);
				break;
		}
	}


	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		
		// Only these EXIF tags are copied from a main-camera JPEG into the composite.
		this.m_SelectedExifTags = new HashSet<String>();
		this.m_SelectedExifTags.add(ExifInterface.TAG_DATETIME);
		this.m_SelectedExifTags.add(ExifInterface.TAG_GPS_ALTITUDE);
		this.m_SelectedExifTags.add(ExifInterface.TAG_GPS_ALTITUDE_REF);
		this.m_SelectedExifTags.add(ExifInterface.TAG_GPS_DATESTAMP);
		this.m_SelectedExifTags.add(ExifInterface.TAG_GPS_LATITUDE);
		this.m_SelectedExifTags.add(ExifInterface.TAG_GPS_LATITUDE_REF);
		this.m_SelectedExifTags.add(ExifInterface.TAG_GPS_LONGITUDE);
		this.m_SelectedExifTags.add(ExifInterface.TAG_GPS_LONGITUDE_REF);
		this.m_SelectedExifTags.add(ExifInterface.TAG_GPS_PROCESSING_METHOD);
		this.m_SelectedExifTags.add(ExifInterface.TAG_GPS_TIMESTAMP);
		this.m_SelectedExifTags.add(ExifInterface.TAG_MAKE);
		this.m_SelectedExifTags.add(ExifInterface.TAG_MODEL);
		this.m_SelectedExifTags.add(ExifInterface.TAG_ORIENTATION);
		
		CameraThread cameraThread = this.getCameraThread();
		this.m_FirstImageResolutionProvider = new DefaultPhotoResolutionProvider(this.getCameraActivity());
		
		this.m_CaptureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
		if(this.m_CaptureResolutionManager == null)
		{
			LOG.E(TAG, "initializeOverride() - Cannot find ICaptureResolutionManager");
		}
		else
		{
			// Save results are forwarded to the UI, 10012 on success and 10013 on failure, only
			// while split capture is active and only for the current capture handle; these
			// handlers are registered only when the resolution manager was found.
			cameraThread.addEventHandler(CameraThread.EVENT_MEDIA_SAVED, new EventHandler<MediaSaveEventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e) 
				{
					if(isSplitCaptureActive.isTrue())
					{
						if(m_CaptureHandle == e.captureHandle)
						{
							sendMessage(m_UI, 10012);
						}
					}
				}
			});
			cameraThread.addEventHandler(CameraThread.EVENT_MEDIA_SAVE_FAILED, new EventHandler<MediaSaveEventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> key, MediaSaveEventArgs e) 
				{
					if(isSplitCaptureActive.isTrue())
					{
						if(m_CaptureHandle == e.captureHandle)
						{
							sendMessage(m_UI, 10013);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Looks up the resolution manager lazily, drops any earlier split lock so at most one provider
	 * handle is outstanding, then freezes the resolution that is current now.
	 */
	private void lockPhotoResolution()
	{
		if(this.m_CaptureResolutionManager == null)
		{
			this.m_CaptureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
			if(this.m_CaptureResolutionManager == null)
			{
				LOG.E(TAG, "lockPhotoResolution() - Cannot find ICaptureResolutionManager");
				return;
			}
		}
		
		unlockPhotoResolution();
		
		Resolution resolution = this.m_CaptureResolutionManager.photoResolution.getValue();
		m_SplitPhotoResolutionProvider = new SplitPhotoResolutionProvider(getCameraActivity(), resolution);
		m_SplitPhotoResolutionProviderHandle = this.m_CaptureResolutionManager.setPhotoResolutionProvider(this.m_SplitPhotoResolutionProvider, 2);
	}
	
	/**
	 * A finished capture drops both halves, the EXIF tags, the counters and the resolution lock.
	 */
	private void onCaptureComplete() 
	{
		this.releaseResources();
	}
	
	/**
	 * Choosing a position discards any JPEG already held there, so the next capture replaces it;
	 * Primary maps to key 0, Secondary to key 1, and any other value to 0.
	 */
	private void onImagePositionSelected(SplitPosition position) 
	{
		m_CurrentImagePosition = position;
		int index = 0;
		if(m_CurrentImagePosition == SplitPosition.Secondary)
			index =1;
		if(m_JpegDatas.containsKey(index))
			m_JpegDatas.remove(index);
	}
	
	
	/**
	 * Handles the full JPEG: it stores the JPEG with a srcRect converted into JPEG orientation,
	 * ends the capture, and composes once both halves are present.
	 */
	final void onJpegReceived(CaptureHandle captureHandle, byte[] jpegData)
	{
		CameraController cameraController = this.getCameraController();
		if(cameraController == null)
		{
			LOG.E(TAG, "onJpegReceived() - No camera controller");
			return;
		}
		
		if(m_CaptureHandle != captureHandle)
		{
			LOG.E(TAG, "onJpegReceived() - Invalid capture handle, drop picture");
			return;
		}
		
		// Without a postview, the half shown in the UI is built from the JPEG itself: it is
		// decoded at preview size with the sides swapped for portrait, rotated (InverseLandscape
		// 180, Portrait 270, InversePortrait 90, otherwise 0), then cut to the preview slice.
		if(!m_IsPostViewReceived)
		{
			LOG.E(TAG, "onJpegReceived() - No Post view call-back, create bitmap from jpeg call-back");
			Size size = this.getCameraThread().previewSize.getValue();
			int width = size.width;
			int height = size.height;
			
			int orientation = 0;
			int imageWidth = width;
			int imageHeight = height;
			UIRotation captureRotation= this.getCameraThread().captureRotation.getValue();
			switch(captureRotation)
			{
				case InverseLandscape:
					orientation = 180;
					imageWidth = width;
					imageHeight = height;
					break;
				case Portrait:
					orientation = 270;
					imageWidth = height;
					imageHeight = width;
					break;
				case InversePortrait:
					orientation = 90;
					imageWidth = height;
					imageHeight = width;
					break;
				default:
					break;
			}
			
			Bitmap bitmap = ThumbnailUtility.createThumbnailImage(jpegData, 0, 0, imageWidth, imageHeight);
			bitmap = ImageUtility.rotateBitmap(bitmap, orientation);
			
			RectF r = new RectF(m_PreviewSourceRect);
			// Example: preview width 1920 and rect 0.25 to 0.75 give columns 480 to 1440 at full
			// height.
			float left = r.left * width;
			float right = left + r.width() * width;
			Rect rect = new Rect(Math.round(left), 0, Math.round(right), height);
			LOG.V(TAG, "onJpegReceived() - Post view bitmap created: ", rect, " in bitmap: (", bitmap.getWidth(), ",", bitmap.getHeight(), ")");
			bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
			
			// Defaults to Primary so the UI always receives a position in this branch.
			if(m_CurrentImagePosition == null)
				m_CurrentImagePosition = SplitPosition.Primary;
				
			this.<Object[]>sendMessage(m_UI, 10010, 0, 0, new Object[]{ m_CurrentImagePosition, bitmap });
		}
		
		LOG.V(TAG, "onJpegReceived() - Handle: ", captureHandle, ", Image position: ", this.m_CurrentImagePosition, ", Jpeg: ", jpegData.length);
		
	    // The JPEG arrived, so the 10-second timeout started in takePicture is stopped.
	    if (m_JpegTimeoutHandle != null) 
	    {
	    	m_OperationTimeoutController.stopTimer(m_JpegTimeoutHandle);
	    	m_JpegTimeoutHandle = null;
	    }
	    
		// Maps the preview rectangle into JPEG coordinates. InverseLandscape mirrors it
		// horizontally (0.25 to 0.5 becomes 0.5 to 0.75), Portrait moves the left and right edges
		// to top and bottom, and InversePortrait does the same but mirrored.
		RectF r = new RectF(m_PreviewSourceRect);
		UIRotation captureRotation= this.getCameraThread().captureRotation.getValue();
		switch(captureRotation)
		{
			case InverseLandscape:
				r.set(1-m_PreviewSourceRect.right, 0, 1-m_PreviewSourceRect.left, 1);
				break;
			case Portrait:
				r.set(0,m_PreviewSourceRect.left,  1, m_PreviewSourceRect.right);
				break;
			case InversePortrait:
				r.set(0, 1-m_PreviewSourceRect.right,1, 1-m_PreviewSourceRect.left);
				break;
			default:
				break;
		}
		
		JpegData data = new JpegData(jpegData);
		data.srcRect = r;
		setJpegData(this.m_CurrentImagePosition, data);
		
		// The capture is ended before the UI is told the shot is complete (10011).
		this.getCameraThread().endTakePicture(captureHandle);
		
		this.sendMessage(this.m_UI, 10011);
		
		// EXIF comes only from main-camera shots, and a later main-camera shot replaces the tags
		// of an earlier one.
		if(this.getCameraType() == CameraType.Main)
			m_ExifTags = ImageUtility.extractExif(m_SelectedExifTags, jpegData);

		// With both halves held, the camera is closed and the composite is saved; a single half is
		// handed to the thumbnail manager's ignoreCapture, since nothing is saved for it alone.
		if(m_JpegDatas.size() >= 2)
		{
			this.getCameraThread().closeCamera();
			this.processFinalImage();
		}
		else
			this.ignoreCaptureHandle();

	}
	
	/**
	 * The postview data is decoded as a YuvImage in the controller's preview format, not as a
	 * JPEG; it is re-encoded to JPEG at quality 100 and then region-decoded to the preview slice,
	 * which goes to the UI. If conversion fails, abnormalReset runs.
	 */
	final void onPostViewJpegReceived(CaptureHandle captureHandle, byte[] jpegData)
	{
		CameraController cameraController = this.getCameraController();
		if(cameraController == null)
		{
			LOG.E(TAG, "onPostViewJpegReceived() - No camera controller");
			return;
		}
		
		if(m_CaptureHandle != captureHandle)
		{
			LOG.E(TAG, "onPostViewJpegReceived() - Invalid capture handle, drop picture");
			return;
		}
		
		LOG.V(TAG, "onPostViewJpegReceived() - Handle: ", captureHandle, " Jpeg: ", jpegData.length);
		// Set before conversion, so onJpegReceived skips its fallback even if the conversion below
		// fails.
		m_IsPostViewReceived = true;
		Size previewSize = this.getCameraThread().previewSize.getValue();
		ByteArrayOutputStream  stream = null;
		try
		{
			stream = new ByteArrayOutputStream ();
			YuvImage image = new YuvImage(jpegData, cameraController.getPreviewFormat(), previewSize.width, previewSize.height, null);
			image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, stream);
			jpegData = stream.toByteArray();
			
		}
		catch (Throwable e)
		{
			LOG.E(TAG, "onPostViewJpegReceived() - Error");
			this.abnormalReset();
			return;
		}
		finally
		{
			FileUtility.closeSilently(stream);
		}
		
		RectF r = new RectF(m_PreviewSourceRect);
		CameraType ct = getCameraType();
		// mirror the source rectangle for the front camera
		if(ct == CameraType.Front) 
			r = new RectF(1-r.right, r.top, 1-r.left, r.bottom);
		
		Size srcSize = ImageUtility.getPixelSize(jpegData);
		float left = r.left * srcSize.width;
		float right = left + r.width() * srcSize.width;
		Bitmap bitmap = this.decodeByteArray(jpegData, null, new Rect(Math.round(left), 0, Math.round(right), Math.round(srcSize.height)), Bitmap.Config.RGB_565);
		
		// flip the front camera bitmap horizontally
		if(ct == CameraType.Front)
		{
			// The source bitmap is recycled once the flipped copy exists.
			Bitmap flipBitmap = ImageUtility.bitmapFlipX(bitmap);
			bitmap.recycle();
			bitmap = flipBitmap;
		}

		this.<Object[]>sendMessage(m_UI, 10010, 0, 0, new Object[]{ m_CurrentImagePosition, bitmap });
	}
	
	
	/**
	 * The shutter sound plays only for the current handle, and only when the camera thread reports
	 * that it is needed.
	 */
	final void onShutterReceived(CaptureHandle captureHandle)
	{
		if(m_CaptureHandle != captureHandle)
		{
			LOG.E(TAG, "onShutterReceived() - Invalid capture handle");
		}
		else
		{
			LOG.V(TAG, "onShutterReceived()");
			
			if(this.getCameraThread().isShutterSoundNeeded())
				this.getCameraThread().playShutterSound();
		}
	}
	/**
	 * Composes the halves into an image the size of the narrowest JPEG, placing each half
	 * according to the divider ratios, then saves it asynchronously with the tags and counters
	 * gathered earlier.
	 */
	private void processFinalImage() 
	{
		Size minSize = new Size(Integer.MAX_VALUE, Integer.MAX_VALUE);
		Size maxSize = new Size();
		// The height follows whichever image holds the min or max width, so these are whole image
		// sizes, not separate per-axis extremes.
		for(int i=0; i<m_JpegDatas.size(); i++)
        {
        	JpegData data = m_JpegDatas.get(i);
        	int imageWidth = data.size.width;
        	int imageHeight = data.size.height;
        	LOG.V(TAG, "processFinalImage() - Jpeg[", i, "], size: ", imageWidth, "x", imageHeight, ", srcRect: ", data.srcRect);
        	if(minSize.width > imageWidth)
        	{
        		minSize.width = imageWidth;
        		minSize.height = imageHeight;
        	}
        	if(maxSize.width < imageWidth)
        	{
        		maxSize.width = imageWidth;
        		maxSize.height = imageHeight;
        	}
        }
		
		// Returns without output when no JPEG is held.
		if(minSize.width == Integer.MAX_VALUE || maxSize.width == 0)
		{
			return;
		}
		
		LOG.V(TAG, "processFinalImage() - Minimum size: ", minSize.width, "x", minSize.height, ", Max size: ", maxSize.width, "x", maxSize.height, ", primary ratio bottom: ", m_SplitPrimaryRatioBottom, ", primary ratio top: ", m_SplitPrimaryRatioTop);
		
		Bitmap resultBitmap = Bitmap.createBitmap(minSize.width, minSize.height , Bitmap.Config.ARGB_8888);
		
		Bitmap reuseBitmap = null;
		Canvas canvas = new Canvas(resultBitmap);
		UIRotation captureRotation= this.getCameraThread().captureRotation.getValue();
		// The shared decode buffer holds three quarters of the largest image along the split axis,
		// enough for slices up to 0.75 of the frame; in other rotations there is no buffer, and
		// src stays null so the whole image is decoded.
		switch(captureRotation)
		{
			case InverseLandscape:
			case Landscape:
				reuseBitmap = Bitmap.createBitmap((int)(maxSize.width*0.75f), maxSize.height, Bitmap.Config.ARGB_8888);
				break;
			case Portrait:
			case InversePortrait:
				reuseBitmap = Bitmap.createBitmap(maxSize.width, (int)(maxSize.height*0.75f), Bitmap.Config.ARGB_8888);
				break;
			default: 
				break;
		}
		
		float topRatio = Math.max(m_SplitPrimaryRatioBottom, m_SplitPrimaryRatioTop);
		float bottomRatio = Math.min(m_SplitPrimaryRatioBottom, m_SplitPrimaryRatioTop);
		for(int i=0; i<m_JpegDatas.size(); i++)
		{
			JpegData data = m_JpegDatas.get(i);
        	int cropWidth = data.size.width;
        	int cropHeight = data.size.height;
        	
        	Rect src=null;
        	Rect dst=null;
        	float left;
        	float right;
        	float width;
        	switch(captureRotation)
    		{
    			case InverseLandscape:
    			case Landscape:
		        	// The slice is cut in JPEG columns from srcRect, and edges within 5 px of the
		        	// frame border snap to it.
		        	width = cropWidth*data.srcRect.width();
		        	left = cropWidth*data.srcRect.left;
		        	right = left+width;
		        	if(left < 5)
		        		left = 0;
		        	
		        	if(right > cropWidth-5)
		        		right = cropWidth;
		        	src = new Rect(Math.round(left), 0, Math.round(right), Math.round(cropHeight));
		        	// Example: W=4000, srcRect width 0.5, topRatio 0.6 and bottomRatio 0.4 place
		        	// the Primary half at 1600 to 3600 and the Secondary half at 400 to 2400; the
		        	// overlap from 1600 to 2400 is where the slanted divider runs.
		        	width =  minSize.width * data.srcRect.width();
		        	if(i == 0) 
		        		left = minSize.width - (minSize.width*topRatio);
		        	else
		        		left =  minSize.width - (minSize.width*bottomRatio) - width;
		        	
		        	// InverseLandscape mirrors the placement: with the same numbers, Primary goes
		        	// to 400 to 2400 and Secondary to 1600 to 3600.
		        	if(captureRotation.equals(UIRotation.InverseLandscape))
		        	{
		        		if(i==0)
			        		left = minSize.width - (minSize.width*(1.0f-topRatio)) - width;
		        		else
		        			left =  minSize.width - (minSize.width*(1.0f-bottomRatio));
		        	}
		        	
		        	right = left+width;
		        	if(left < 5)
		        		left = 0;
		        	
		        	if(right > minSize.width-5)
		        		right = minSize.width;
		        	dst = new Rect(Math.round(left), 0, Math.round(right), Math.round(minSize.height));
		        	break;
    			case Portrait:
    			case InversePortrait:
		        	// Portrait rotations do the same along the height, cutting rows of the JPEG
		        	// and placing them vertically.
		        	width = cropHeight*data.srcRect.height();
		        	left = cropHeight*data.srcRect.top;
		        	right = left+width;
		        	if(left < 5)
		        		left = 0;
		        	if(right > cropHeight-5)
		        		right = cropHeight;
		        	src = new Rect(0, Math.round(left), cropWidth, Math.round(right));
		        	
		        	width =  minSize.height * data.srcRect.height();
			        if(i == 0) 
		        		left = minSize.height - (minSize.height*topRatio);
		        	else
		        		left =  minSize.height - (minSize.height*bottomRatio) - width;
			        // InversePortrait mirrors the vertical placement in the same way
			        // InverseLandscape mirrors the horizontal one.
			        if(captureRotation.equals(UIRotation.InversePortrait))
			        {
			        	if(i==0)
			        		left = minSize.height - (minSize.height*(1.0f-topRatio)) - width;
		        		else
		        			left =  minSize.height - (minSize.height*(1.0f-bottomRatio));
			        }

		        	right = left+width;
		        	if(left < 5)
		        		left = 0;
		        	if(right > minSize.height-5)
		        		right = minSize.height;
		        	dst = new Rect(0, Math.round(left), Math.round(minSize.width), Math.round(right));
		        
		        	break;
	        	default: 
	        		break;
    		}

			LOG.V(TAG, "processFinalImage() - Src: ", src, ", dst: ", dst);

			// The returned bitmap is kept as the buffer for the next half; the decoded slice sits
			// at the buffer's top-left corner.
			reuseBitmap = decodeByteArray(data.jpegData, reuseBitmap, src, Bitmap.Config.ARGB_8888);
        
        
        	if(dst != null)
        	{
        		// Only the src-sized top-left part of the buffer holds the current slice.
        		Rect reuseDst = new Rect(0, 0, src.width(), src.height());
        		// Clip split photo to make a dividing line effect
        		if(i != 0)
                {
        			Path path = new Path();
	        		switch(captureRotation)
	        		{
	        			case InverseLandscape: 
	        				path.moveTo(minSize.width*m_SplitPrimaryRatioBottom, dst.top);
			        		path.lineTo(minSize.width*m_SplitPrimaryRatioTop, dst.bottom);
			        		path.lineTo(dst.right, dst.bottom);
			        		path.lineTo(dst.right, dst.top);
	        				break;
	        			case Portrait: 
	        				path.moveTo(dst.left, minSize.height*(1-m_SplitPrimaryRatioBottom));
			        		path.lineTo(dst.right, minSize.height*(1-m_SplitPrimaryRatioTop));
			        		path.lineTo(dst.right, dst.top);
			        		path.lineTo(dst.left, dst.top);
	        				break;
	        			case InversePortrait: 
	        				path.moveTo(dst.left, minSize.height*m_SplitPrimaryRatioTop);
			        		path.lineTo(dst.left, dst.bottom);
			        		path.lineTo(dst.right, dst.bottom);
			        		path.lineTo(dst.right, minSize.height*m_SplitPrimaryRatioBottom);
	        				break;
	        			case Landscape: 
	        				path.moveTo(dst.left, dst.top);
			        		path.lineTo(dst.left, dst.bottom);
			        		path.lineTo(minSize.width*(1-m_SplitPrimaryRatioBottom), dst.bottom);
			        		path.lineTo(minSize.width*(1-m_SplitPrimaryRatioTop), dst.top);
	        				break;
	        			default: break;
	        		}
	        		path.close();
	        		canvas.clipPath(path);
                }
        		canvas.drawBitmap(reuseBitmap, reuseDst, dst, null);
        	}
        	else
        		LOG.E(TAG, "processFinalImage() - Unexpected src and dst rectangle");
		}
		
		// Copied into a new table, because releaseResources clears m_ExifTags while the save may
		// still be pending.
		Hashtable<String, String> tablemapExif = new Hashtable<String, String>();
		// EXIF tags are only extracted for the main camera
		if(m_ExifTags != null) {
			for(String key : m_ExifTags.keySet()) {
				tablemapExif.put(key, m_ExifTags.get(key));
			}
		}
		// The task is kept so that message 10025 can wait for this save before composing again.
		m_LastSaveImageTask = new SaveBitmapImageTask(this.getCameraThread(), m_CaptureHandle, resultBitmap, tablemapExif, m_DirectoryCounter, m_FileCounter);
		this.getCameraThread().saveImage(m_LastSaveImageTask);
	}
	
	/**
	 * Looks up the thumbnail manager lazily and does nothing when it can't be found.
	 */
	private void ignoreCaptureHandle() 
	{
		if(this.m_ThumbnailImageManager==null)
			this.m_ThumbnailImageManager = this.getCameraThreadComponent(IThumbnailImageManager.class);
		if(this.m_ThumbnailImageManager!=null)
			this.m_ThumbnailImageManager.ignoreCapture(m_CaptureHandle);
	}
	
	/**
	 * Ends any capture in progress, drops all state and tells the UI (10050) to reset.
	 */
	private void abnormalReset()
	{
		LOG.V(TAG, "abnormalReset()");
		if(m_CaptureHandle != null)
		{
			this.ignoreCaptureHandle();
			this.getCameraThread().endTakePicture(m_CaptureHandle);
		}
		
		this.releaseResources();
		this.sendMessage(m_UI, 10050);
	}
	
	private void releaseResources()
	{
		LOG.V(TAG, "releaseResources()");
		
		// Both halves are dropped, so the next takePicture sees an empty map and locks the
		// resolution afresh.
		m_JpegDatas.clear();
		if(m_ExifTags != null)
		{
			m_ExifTags.clear();
			m_ExifTags = null;
		}
		
		m_LastSaveImageTask = null;
		m_DirectoryCounter = null;
		m_FileCounter = null;
		m_CaptureHandle = null;
		
		unlockPhotoResolution();
	}
	
	/**
	 * Primary goes to key 0 and Secondary to key 1; an entry already at that key is replaced.
	 */
	private void setJpegData(SplitPosition pos, JpegData data)
	{
		if(pos == SplitPosition.Primary)
			m_JpegDatas.put(0, data);
		else if(pos == SplitPosition.Secondary)
			m_JpegDatas.put(1, data);
		else
			LOG.E(TAG, "setJpegData() - Incorrect position");
	}
	
	/**
	 * Swaps keys 0 and 1; a lone half moves to the other key.
	 */
	private void swipeImages() 
	{
		JpegData left = m_JpegDatas.remove(0);
		JpegData right = m_JpegDatas.remove(1);
		if(left != null)
			m_JpegDatas.put(1, left);
		if(right != null)
			m_JpegDatas.put(0, right);
	}
	
	
	@Override
	public boolean takePicture(final CaptureHandle captureHandle, CameraController c)
	{
		// Returns false without capturing when split capture isn't active.
		if(!this.isSplitCaptureActive.getValue().booleanValue())
		{
			return false;
		}
		LOG.V(TAG, "takePicture()");
		m_CaptureHandle = captureHandle;
		m_IsPostViewReceived = false;
		
		// The front camera is told to save mirrored images so its JPEG matches the mirrored
		// preview.
		if(c.getCameraType() == CameraType.Front)
		{
			c.setCameraParameter("save_mirror", "true");
			c.doSetCameraParameters();
		}
		
		LOG.V(TAG, "takePicture() - Find directory and file counter");
		Reference<Integer> outputDirCounter = new Reference<Integer>();
        Reference<Integer> outputFileCounter = new Reference<Integer>();

        // Directory and file counters are resolved before capturing and passed to the final save;
        // if that lookup fails, both are null.
        if (DCFUtility.findNextDirAndFileCounters(getSettings(), DCFUtility.getDcimPath(this.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE)), DCFInfo.DEFAULT, FileFormat.Jpeg, outputDirCounter, outputFileCounter))
        {
        	m_DirectoryCounter = new FileCounter(outputDirCounter.target);
        	m_FileCounter = new FileCounter(outputFileCounter.target);
        }
        else
        {
        	LOG.E(TAG, "takePicture() - Fail to get directory or file counter");
        	m_DirectoryCounter = null;
        	m_FileCounter = null;
        }
        
        // Only the first half locks the resolution; the second shot reuses that lock.
        if(m_JpegDatas.size() == 0)
        	lockPhotoResolution();
        
        // A 10-second timer guards the JPEG callback, and onJpegReceived stops it.
        if (this.m_OperationTimeoutController !=null)
        	m_JpegTimeoutHandle = m_OperationTimeoutController.startTimer("JPEG call-back", 10000L, m_JpegTimeoutCallback, this, null);
        else
        	m_JpegTimeoutHandle = null;
		
        try 
		{
        	// Callbacks in order: shutter, no raw callback, postview, then the full JPEG.
        	c.takePicture
    		(
    			new CameraController.ShutterCallback()
    			{
					@Override
					public void onShutter(boolean playSound) 
					{
						onShutterReceived(captureHandle);
					}
    			}, 
    			null, 
    			new CameraController.PictureCallback()
    			{
					@Override
					public void onPictureTaken(PictureInfo info, CameraController camera) 
					{
						onPostViewJpegReceived(captureHandle, info.data);
					}
    			}, 
    			new CameraController.PictureCallback()
    			{
					@Override
					public void onPictureTaken(PictureInfo info, CameraController camera) 
					{
						onJpegReceived(captureHandle, info.data);
					}
    			});
		} 
		catch (Throwable throwable) 
		{
			// When takePicture throws, the timer is stopped and the throwable is rethrown.
			if (m_OperationTimeoutController != null) 
			{
				m_OperationTimeoutController.stopTimer(m_JpegTimeoutHandle);
				m_JpegTimeoutHandle = null;
			}
			throw throwable;
		}
        
        // The UI is told (10018) that a capture started with this handle.
        this.<CaptureHandle>sendMessage(m_UI, 10018, 0, 0, m_CaptureHandle);
		return true;
	}

	/**
	 * Restores the provider that was active before the split lock; if enter's first-image provider
	 * had been installed, it is installed again with a fresh handle so exit can restore it later.
	 */
	private void unlockPhotoResolution()
	{
		if(m_SplitPhotoResolutionProviderHandle!=null)
		{
			// Restore second image resolution provider
			this.m_CaptureResolutionManager.restorePhotoResolutionProvider(this.m_SplitPhotoResolutionProviderHandle, 2);
			m_SplitPhotoResolutionProviderHandle = null;
			if(m_FirstImageResolutionHandle!=null)
				m_FirstImageResolutionHandle = m_CaptureResolutionManager.setPhotoResolutionProvider(m_FirstImageResolutionProvider, 2);
		}
	}
}
