/*
 * Scans camera preview frames for barcodes and QR codes with the Taobao MaService and reports hits
 * to ShoppingCameraUI. Requests arrive as handler messages: link the UI, enter, exit, set the scan
 * area and start the SDK service. Once the service is obtained, the controller subscribes to the
 * camera thread's preview-frame event. Each frame is skipped until a scan area is known, then has
 * the strips beside the scan area blacked out and is decoded. A hit is sent to the UI as code
 * 1001, and later results are dropped until MSG_SCANNED_RESULT_PROCESSED arrives.
 */
package com.htc.camera2.shoppingcamera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Message;

import com.alibaba.sdk.android.AlibabaSDK;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.LOG;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.RawImageEventArgs;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.rotate.UIRotation;
import com.taobao.ma.analyze.api.MaAnalyzeAPI;
import com.taobao.ma.analyze.helper.MaAnalyzeHelper;
import com.taobao.ma.bar.parser.MaBarParSer;
import com.taobao.ma.common.result.MaResult;
import com.taobao.ma.common.result.MaType;
import com.taobao.ma.qr.parser.MaQrParSer;
import com.taobao.tae.sdk.api.MaService;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class ShoppingCameraController extends IShoppingCameraController implements IPhotoCaptureHandler {

	// Messages handled by this controller
	private static final int MSG_LINK = 10001;
	private static final int MSG_SHOPPING_PAGE_ENTER = 10002;
	private static final int MSG_SHOPPING_PAGE_EXIT = 10003;
	private static final int MSG_SCANNED_RESULT_PROCESSED = 10004;
	private static final int MSG_SCANNED_SCAN_AREA = 10005;
	private static final int MSG_INIT_TAE_SDK_SERVICE = 10006;

	/**
	 * Receives codes 1001 (result), 1002 (SDK ready) and 1003 (scan area needed); set by MSG_LINK
	 * and set to null by exit.
	 */
	private ShoppingCameraUI mUI;
	private MaService maService = null;
	/**
	 * Rectangle in preview-frame pixel coordinates; while it is null, every frame asks the UI for
	 * it and is not decoded.
	 */
	private Rect mScanArea=null;
	private MaType mScanType;
	/**
	 * Built on the first masked frame and reused after that, because no shown code sets it back to
	 * null, exit included.
	 */
	private Rect mFilterScanArea;
	private Rect mMaskAreal;
	private Rect mMaskArear;
	private Size mPreviewSize = null;
	
	/**
	 * Counts masked frames; it is reset to 0 on exit and after each posted result, and the debug
	 * save runs only when it is 0.
	 */
	private int mCurrentPreviewFrameIndex = 0;
	private boolean mSavedebugPhoto = false; //This is for Debug.
	/**
	 * Set once a result has been posted and cleared by enter or by MSG_SCANNED_RESULT_PROCESSED;
	 * while it is set, decoded results are thrown away.
	 */
	private boolean mPauseScan = false;
	
	

	/**
	 * hasHandler is true so that handleMessage receives the MSG_ constants below; no worker thread
	 * is requested.
	 */
	ShoppingCameraController(CameraThread cameraThd) {
		super("Shopping-Camera Controller", true, cameraThd, false);
	}
	
		
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_LINK:
				LOG.V(TAG, "MSG_LINK - set UIhandle");
				this.mUI = (ShoppingCameraUI)msg.obj;
				break;
			case MSG_SHOPPING_PAGE_ENTER:
				// The sender must put an Object[] of {MaType, ShoppingType} in obj and the enter
				// flags in arg1.
				Object[] paramsO =(Object[]) msg.obj;
				mScanType = (MaType) paramsO[0];
				ShoppingType mType = (ShoppingType)paramsO[1];
				this.enter(msg.arg1, mType);
				break;
			case MSG_SHOPPING_PAGE_EXIT:
				this.exit(msg.arg1);
				break;
			case MSG_SCANNED_RESULT_PROCESSED:
				mPauseScan = false;
				break;
			case MSG_SCANNED_SCAN_AREA:
				mScanArea = (Rect) msg.obj;
				break;
			case MSG_INIT_TAE_SDK_SERVICE:
				this.initTaeSDKService();
				break;
			default:
				super.handleMessage(msg);
				break;
		}
		
	}

	@Override
	public boolean cancelTakingPicture(CaptureHandle handle,
			CameraController cameraCtrl) throws Throwable {
		return false;
	}

	@Override
	public boolean takePicture(CaptureHandle handle, CameraController cameraCtrl)
			throws Throwable {
		// Returns true only while the shopping mode is active.
		return isShoppingCameraActive.getValue();
	}

	
	@Override
	public void enter(int flags,ShoppingType mType) {
		// A repeated enter only logs, and mPauseScan keeps its value.
		if (isShoppingCameraActive.getValue()) {
			LOG.V(TAG, " already entered !");
		}
		else {
			LOG.V(TAG, "enter() ");
			// Entering does not start the SDK or the frame subscription; that waits for
			// MSG_INIT_TAE_SDK_SERVICE.
			isShoppingCameraActive.setValue(this.mPropertyOwnerKey, true);
			mPauseScan = false;
		}

	}
	
	private void initTaeSDKService() {
		// If getService returns null, nothing is set and no frame handler is added.
		maService = AlibabaSDK.getService(MaService.class);
		if (maService != null) {
			this.isShoppingSDKinitReady.setValue(this.mPropertyOwnerKey, true);
			sendMessage(this.mUI, 1002);
			
			// Frames start arriving only from here, so updatePreviewFrame runs only after a
			// service has been found.
			this.getCameraThread().previewFrameRetrievedEvent.addHandler(m_PreviewFrameEventHandler);
		}
	}
	

	@Override
	public void exit(int flags) {
		this.mUI = null;
		this.maService = null;
		this.mScanType =null;
		mCurrentPreviewFrameIndex = 0;
		// Unsubscribes before the two flags drop, so a frame that arrives later is not decoded
		// against the cleared state.
		this.getCameraThread().previewFrameRetrievedEvent.removeHandler(this.m_PreviewFrameEventHandler);
		this.isShoppingCameraActive.setValue(this.mPropertyOwnerKey, false);	
		this.isShoppingSDKinitReady.setValue(this.mPropertyOwnerKey, false);
		
	}

	private final EventHandler<RawImageEventArgs> m_PreviewFrameEventHandler = new EventHandler<RawImageEventArgs>() {

		
		@Override
		public void onEventReceived(Event<RawImageEventArgs> event, Object sender,
				RawImageEventArgs e) {
			updatePreviewFrame(e.rawImage);
		}
	};

	private void updatePreviewFrame(byte[] previewFrame) {
		if (previewFrame == null) {
			LOG.E(TAG, "updatePreviewFrame() - No frame data");
			return;
		}

		
		if (maService == null) {
			LOG.E(TAG, "updatePreviewFrame - Service not available!");
			// Tries to get the service again and drops this frame; decoding resumes on a later
			// frame.
			initTaeSDKService();
			return;
		} 
		
		CameraController contr = getCameraController();
		
		byte[] inputFrame; 
		if (mScanArea == null){
			
			// Asks the UI for the scan rectangle; frames are dropped until MSG_SCANNED_SCAN_AREA
			// supplies it.
			sendMessage(this.mUI, 1003, true);
			return;
		}
		
		inputFrame = coverYUVdataWithBlack(previewFrame,mScanArea);

		if (inputFrame == null) {
			LOG.E(TAG, "updatePreviewFrame - frame data not correct !");
			return;
		}

		// Both parsers are registered again before each decode.
		MaAnalyzeAPI.registerResultParser(new MaBarParSer());
		MaAnalyzeAPI.registerResultParser(new MaQrParSer());

		YuvImage yuvData = MaAnalyzeHelper.buildYuvImage(inputFrame,contr.getCamera());

		// Decoding covers only the widened filter rectangle, not the whole frame.
		MaResult mResult = maService.decode(yuvData,mFilterScanArea);
		LOG.V(TAG, "updatePreviewFrame - Result:" + mResult + " is Paused ?"+mPauseScan );
		
		// Decoding still runs while paused, but its result is discarded.
		if (mResult == null || mPauseScan)
			return;
		
		// The type name is used only for logging.
		String getResultType;
		MaType mType = mResult.getType();
		if (mType.equals(MaType.PRODUCT))
			getResultType="PRODUCT";
		else if (mType.equals(MaType.EXPRESS))
			getResultType="EXPRESS";
		else if (mType.equals(MaType.MEDICINE))
			getResultType="MEDICINE";
		else if (mType.equals(MaType.QR))
			getResultType="QR";
		else if (mType.equals(MaType.TB_4G))
			getResultType="TB_4G";
		else if (mType.equals(MaType.TB_ANTI_FAKE))
			getResultType="TB_ANTI_FAKE";
		else 
			getResultType="UNKnown";
		
		String resultDescription = mResult.getText();
		LOG.V(TAG, "updatePreviewFrame - "+getResultType);
		// Only a result with non-empty text is posted, and posting it pauses scanning.
		if(mType != null && !resultDescription.isEmpty()){
			// Pause scanning until the UI reports the result as processed
			mPauseScan = true;
			sendMessage(this.mUI, 1001, 0, 0 , mResult);
			mCurrentPreviewFrameIndex =0;	
		}
	}

	/**
	 * Returns the NV21 frame with two side strips set to black, or null when the preview size is
	 * unknown. Example: a scan area of (100,200)-(500,400) is 400 wide and 200 high, so maskrange
	 * = 100. The strips are x 0..99 and 501..599, and the filter area is (0,200)-(600,400).
	 */
	private byte[] coverYUVdataWithBlack(byte[] originalYUV,Rect scanArea){
		
		// The preview size is read once and cached for all later frames.
		if (this.mPreviewSize == null)
			mPreviewSize = this.getCameraThread().previewSize.getValue();
		byte[] yuvresult = null;
		
		// Mask columns of half the width/height difference on each side of the scan area
		if (mFilterScanArea == null) {
			
			int scanAreaW = Math.abs(scanArea.right-scanArea.left);
			int scanAreaH = Math.abs(scanArea.bottom-scanArea.top);
			int maskrange= Math.abs(scanAreaW-scanAreaH)/2;
			mMaskAreal = new Rect(scanArea.left-maskrange, scanArea.top, scanArea.left, scanArea.bottom);
			mMaskArear = new Rect(scanArea.right,scanArea.top, scanArea.right+maskrange, scanArea.bottom);
			mFilterScanArea = new Rect(mMaskAreal.left, scanArea.top, mMaskArear.right, scanArea.bottom);
		}
		
	    if (mPreviewSize != null) {
	    	
	    	 
		     YuvImage original = new YuvImage(originalYUV, 
		                                      ImageFormat.NV21, 
		                                      mPreviewSize.width, 
		                                      mPreviewSize.height, 
		                                      null);// 1. original YUV data format need to be NV21
		
		     try {
		    	 
		    	 // The masking below writes into the array returned here, and that array is what
		    	 // this method returns.
		    	 yuvresult = original.getYuvData();
			   
			    int scanStartIndex =  scanArea.top*mPreviewSize.width + scanArea.left;//filter startPoint
			    int uvStartIndex = mPreviewSize.width*mPreviewSize.height+(scanArea.top/2)*(mPreviewSize.width/2)+scanArea.left/2;//uv start.
	             	
		    	// Paint the mask columns black: Y = 0, chroma = 128
		    	for (int y = scanArea.top; y < scanArea.bottom; y++) {
		    		for (int x = mMaskAreal.left; x < mMaskArear.right; x++) {
		    				// Columns from the scan area's left edge to its right edge, both
		    				// included, are left as they are.
		    				if (((x >= mMaskAreal.right) && (x <= mMaskArear.left))){
				    			continue;
				    		}	
		    			// NV21 stores width*height Y bytes followed by interleaved V/U pairs, one
		    			// pair per 2x2 block. Example: width 640, height 480, x=101, y=201 gives
		    			// yIndex = 128741 and uvIndex = 307200 + 100*640 + 50*2 = 371300.
		    			int yIndex = mPreviewSize.width*y+ x ;
					    int uvIndex = mPreviewSize.width*mPreviewSize.height+(y/2)*mPreviewSize.width+(x/2)*2;
					    yuvresult[yIndex] = (byte)(0);
					    // -0x80 cast to byte is 0x80, and both bytes of the V/U pair are set.
					    yuvresult[uvIndex++] = (byte)(-0x80);
					    yuvresult[uvIndex ] = (byte) (-0x80);
		    		}
				}
	    	}
		     catch (Exception e){
		    	 // An index outside the frame, such as a scan area reaching past the preview edge,
		    	 // ends up here; the partly masked array is still returned.
		    	 LOG.E(TAG, "converYUVdataWithBlack -- "+e);
		     }
	    }
	    // mSavedebugPhoto starts false, so this save happens only if that field is changed.
	    if (mSavedebugPhoto == true && mCurrentPreviewFrameIndex==0)
			saveYuvImage(yuvresult);
		
		mCurrentPreviewFrameIndex++;
		return yuvresult;

		
	}
	
	/**
	 * Compresses the whole frame to JPEG at quality 50 and hands it to the camera thread's
	 * saveImage as a main-camera photo with default DCF naming.
	 */
	private void saveYuvImage(byte[] yuv){
		
		 if(mPreviewSize != null){
		        
				CaptureHandle yuvHandle = new CaptureHandle(CameraMode.Photo, CameraType.Main);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				final YuvImage yuvImage = new YuvImage(yuv, ImageFormat.NV21, mPreviewSize.width, mPreviewSize.height, null);
				yuvImage.compressToJpeg(new Rect(0, 0,  mPreviewSize.width,  mPreviewSize.height), 50, out);
				
				byte[] imageBytes = out.toByteArray();
				SaveYuvImageTask savePreviewTask = new SaveYuvImageTask(
								getCameraThread(),
								yuvHandle,
								imageBytes,
								this.getUIRotation()
								
							);
				savePreviewTask.dcfInfo = DCFInfo.DEFAULT;
				
				
				this.getCameraThread().saveImage(savePreviewTask);
		 }

	}
	
	/**
	 * Writes the given JPEG bytes straight to the path that the save pipeline provides.
	 */
	private static class SaveYuvImageTask extends SaveImageTask  {
		
		
		private final UIRotation uiRotation;

		public SaveYuvImageTask(CameraThread cameraThd,
				CaptureHandle captureHandle, byte[] jpegRawData, UIRotation uiRotation) {
			
			super(cameraThd, captureHandle, jpegRawData);
			
			this.uiRotation = uiRotation;
			
		}

		@Override
		protected boolean onSaveMediaToFile(Path filePath) {

			FileOutputStream stream = null;

			boolean result = false;				
			
			byte[] jpegData = this.getJpegRawData(true);
			if (jpegData == null) {
				LOG.E(TAG, "No JPEG data");
			}
			else {
				
				try {
					stream = new FileOutputStream(filePath.getFullPath());						
					stream.write(jpegData);						
					result = true;							
				}	
				catch (Throwable ex) {						
					result = false;	
					LOG.E(TAG, "Cannot save shoppingcamera preview image", ex);
				}
				finally {				
					if(stream!= null) {
						try {
							stream.close();
						}catch (Throwable ex) {
							LOG.E(TAG, "Cannot close stream", ex);								
						}	
					}												
				}						
			}
			return result;
		}

		/**
		 * Nothing needs to happen after the media store insert.
		 */
		@Override
		protected void onMediaStoreDataInserted(boolean succeeded,
				MediaInfo insertedMediaInfo) {
			
		}		
		

	}
	
	
}
