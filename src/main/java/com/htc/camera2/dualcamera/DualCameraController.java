package com.htc.camera2.dualcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Message;
import android.view.Surface;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraDeviceEventArgs;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraNativeLibrary;
import com.htc.camera2.CameraOpenFailedReason;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.ICameraDeviceManager;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IImageSettingsController;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.IPhotoResolutionProvider;
import com.htc.camera2.ISharedBackgroundWorker;
import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaRecorderParamsSetupEventArgs;
import com.htc.camera2.ObjectTrackingInfo;
import com.htc.camera2.PictureInfo;
import com.htc.camera2.RecordingState;
import com.htc.camera2.Reference;
import com.htc.camera2.Resolution;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.SupportState;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.effect.IEffectController;
import com.htc.camera2.effect.ISceneController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFPath;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.SaveBitmapImageTask;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IOpenGLViewfinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Implements IDualCameraController's dual-camera mode and also acts as the IPhotoCaptureHandler,
 * so takePicture and cancelTakingPicture get the primary camera controller from the caller. The
 * inherited cameraController and cameraType properties describe the secondary camera, while
 * getCameraController() and getCameraType() describe the primary one. m_CaptureHandle is non-null
 * from the end of takePicture until completeCapture or cancelTakingPicture clears it.
 */
final class DualCameraController extends IDualCameraController implements IPhotoCaptureHandler
{
	// Private classes
	private enum PictureType
	{
		/**
		 * Primary camera JPEG picture
		 */
		Primary,
		/**
		 * Primary camera JPEG picture with infinity distance
		 */
		PrimaryInfinity,
		/**
		 * Secondary camera JPEG picture
		 */
		Secondary,
		/**
		 * Secondary camera JPEG picture with infinity distance
		 */
		SecondaryInfinity,
		/**
		 * Final JPEG picture
		 */
		Final,
	}
	
	/**
	 * SingleCam is the only state enter accepts, and the ToDual and DualTo states cover entering
	 * and leaving the mode. The DualPrimaryMain and DualPrimaryFront groups mirror each other
	 * depending on which camera is primary. The camera-thread event handlers move through their
	 * Closing/Closed, Opening, Starting, Stopping/Stopped, switching and taking-picture states.
	 */
	private enum DualCameraState
	{
		/**
		 * Single camera mode.
		 */
		SingleCam,
		
		/**
		 * From Main camera to dual camera mode
		 */
		MainToDual,
		
		/**
		 * From Front camera to dual camera mode
		 */
		FrontToDual,
		
		/**
		 * From dual camera mode to Main camera mode
		 */
		DualToMain,
		
		/**
		 * From dual camera mode to Front camera mode
		 */
		DualToFront,
		
		
		/**
		 * In dual camera mode.
		 */
		DualPrimaryMain,
		
		/**
		 * Primary is Main camera, closing secondary camera
		 */
		DualPrimaryMainClosing,
		
		/**
		 * Primary is Main camera, secondary camera close
		 */
		DualPrimaryMainClosed,
		
		/**
		 * Primary is Main camera, opening secondary camera
		 */
		DualPrimaryMainOpening,
		
		/**
		 * Primary is Main camera, starting dual-camera preview
		 */
		DualPrimaryMainStarting,
		
		/**
		 * Primary is Main camera, stopping dual-camera preview
		 */
		DualPrimaryMainStopping,
		
		/**
		 * Primary is Main camera, dual-camera preview stopped
		 */
		DualPrimaryMainStopped,
		
		/**
		 * Primary is Main camera, switching from Main to Front camera
		 */
		DualPrimaryMainToFrontSwitching,
		
		/**
		 * Primary is Main camera, taking dual-camera picture
		 */
		DualPrimaryMainTakingPicture,
		
		
		/**
		 * Primary is Front camera, dual-camera preview started
		 */
		DualPrimaryFront,
		
		/**
		 * Primary is Front camera, closing secondary camera
		 */
		DualPrimaryFrontClosing,
		
		/**
		 * Primary is Front camera, secondary camera close
		 */
		DualPrimaryFrontClosed,
		
		/**
		 * Primary is Front camera, opening secondary camera
		 */
		DualPrimaryFrontOpening,
		
		/**
		 * Primary is Front camera, starting dual-camera preview
		 */
		DualPrimaryFrontStarting,
		
		/**
		 * Primary is Front camera, stopping dual-camera preview
		 */
		DualPrimaryFrontStopping,
		
		/**
		 * Primary is Front camera, dual-camera preview stopped
		 */
		DualPrimaryFrontStopped,
		
		/**
		 * Primary is Front camera, switching from Front to Main camera
		 */
		DualPrimaryFrontToMainSwitching,
		
		/**
		 * Primary is Front camera, taking dual-camera picture
		 */
		DualPrimaryFrontTakingPicture,
	}
	
	
	// Private static constants
	/**
	 * Whether need to disable ZSL in dual-camera or not.
	 */
	private static final boolean DISABLE_ZSL = FeatureTable.current().getBoolean(FeatureTable.DISABLE_ZSL_IN_DUAL_CAMERA, true);
	/**
	 * Whether need to open front camera first in human joint capture or not.
	 */
	private static final boolean OPEN_FRONT_CAM_FIRST_IN_HUMAN_JOINT = FeatureTable.current().getBoolean(FeatureTable.OPEN_FRONT_CAMERA_FIRST_IN_HUMAN_JOINT, true);
	
	
	// Private static methods
	// [Native] Process human joint image
	private static native int processHumanJointImage(byte[] primaryJpeg, FaceInfo[] primaryFaceInfoArray, byte[] secondaryJpeg, FaceInfo[] secondaryFaceInfoArray, byte[] infSecondaryJpeg, Buffer jointImageBuffer, Buffer encodedSecondaryImageBuffer, Reference<Integer> encodedSecondaryImageBytesRef, Reference<Integer> encodedSecondaryMaskBytesRef, int orientation, float[] accelerometerValues, float[] infAccelerometerValues, Rect[] secondaryBounds, FaceInfo stableFaceInfo, int humanJointMaskType, Reference<Integer> engineVersionRef);
	
	
	// Private classes
	private static final class SaveHalfSplitImageTask extends SaveBitmapImageTask
	{
		// Fields
		public final Bitmap[] reviewBitmaps;
		
		
		// Private fields
		private final WeakReference<DualCameraController> m_ControllerRef;
		/**
		 * Content URI of the image saved by an earlier pass of the same capture; when set, that
		 * image is deleted before the new file is written, so re-processing replaces it instead of
		 * adding a second file.
		 */
		private final Uri m_PreviousImageContentUri;
		
		
		// Constructor
		public SaveHalfSplitImageTask(DualCameraController controller, CaptureHandle captureHandle, Uri prevContentUri, Bitmap bitmap, Bitmap[] reviewBitmaps, Hashtable<String, String> exifTags, FileCounter dirCounter, FileCounter fileCounter)
		{
			// call super
			super(controller.getCameraThread(), captureHandle, bitmap, exifTags, dirCounter, fileCounter);
			
			// initialize
			m_ControllerRef = new WeakReference<DualCameraController>(controller);
			m_PreviousImageContentUri = prevContentUri;
			this.reviewBitmaps = reviewBitmaps;
		}
		
		
		// Override methods
		@Override
		protected boolean onSaveMediaToFile(com.htc.camera2.io.Path filePath)
		{
			// check if previous file exists or not
			if (m_PreviousImageContentUri != null)
			{
				LOG.V(TAG, "onSaveMediaToFile() - Delete '", m_PreviousImageContentUri, "'");
				// A failed delete aborts the save by returning false before super writes any new
				// file.
				if (!FileUtility.deleteFile(this.cameraActivity, m_PreviousImageContentUri))
				{
					LOG.E(TAG, "onSaveMediaToFile() - Fail to delete '" + m_PreviousImageContentUri + "'");
					return false;
				}
			}
			
			return super.onSaveMediaToFile(filePath);
		}
		
		@Override 
		protected void onMediaSaveFailed(com.htc.camera2.io.Path filePath, Throwable exception)
		{
			// The failure reaches the controller as message 10200 with arg1 0, which handleMessage
			// turns into onHalfSplitImageSaved(false, task); that path tells the UI and ends the
			// capture. The controller is held weakly, so a task that outlives it just skips the
			// notification.
			super.onMediaSaveFailed(filePath, exception);
			
			DualCameraController controller = m_ControllerRef.get();
			if (controller != null)
				controller.sendMessage(controller, 10200, 0, 0, this);
		}
		
		@Override 
		protected void onMediaStoreDataInserted(boolean cancel, MediaInfo outMediaInfo)
		{
			// After the media-store insert the same message is posted with arg1 carrying the
			// cancel flag and the task itself as obj, so onHalfSplitImageSaved can read the saved
			// media info and the review bitmaps from it.
			super.onMediaStoreDataInserted(cancel, outMediaInfo);
			
			DualCameraController controller = m_ControllerRef.get();
			if (controller != null)
				controller.sendMessage(controller, 10200, (cancel ? 1 : 0), 0, this);
		}
	}
	
	
	/**
	 * Writes a human-joint capture as one file: a viewable JPEG of the stitched bitmap, followed
	 * by the raw inputs and metadata the stitch used. Nothing is passed to super as content; the
	 * file name comes from the DCF counters that takePicture found.
	 */
	private static final class SaveHumanJointImageTask extends SaveImageTask
	{
		// Private fields
		private final float[] m_AccelerometerValues;
		private final float[] m_InfAccelerometerValues;
		private final FileCounter m_DirectoryCounter;
		private final byte[] m_EncodedSecondaryImageData;
		private final int m_EncodedSecondaryMaskSize;
		private final int m_EngineVersion;
		private final FileCounter m_FileCounter;
		private final Bitmap m_JointBitmap;
		private final byte[] m_PrimaryJpegRawData;
		private final Rect[] m_SecondaryBounds;
		private final byte[] m_SecondaryJpegRawData;
		private final byte[] m_InfSecondaryJpegRawData;
		/**
		 * Focus steps used for the infinity-focus shot, stored as extended block type 1.
		 */
		private final int m_InfFocusSteps;
		
		
		// Constructor
		public SaveHumanJointImageTask(CameraThread cameraThread, CaptureHandle captureHandle, FileCounter dirCounter, FileCounter fileCounter, int engineVersion, Bitmap jointBitmap, byte[] primaryJpeg, byte[] secondaryJpeg, byte[] infSecondaryJpeg, byte[] encodedSecondaryImage, int encodedSecondaryMaskSize, Rect[] secondaryBounds, float[] accelerometerValues, float[] infAccelValues, int infFocusSteps)
		{
			// call super
			super(cameraThread, captureHandle, null);
			
			// initialize
			m_AccelerometerValues = accelerometerValues;
			m_InfAccelerometerValues = infAccelValues;
			m_DirectoryCounter = dirCounter;
			m_EncodedSecondaryImageData = encodedSecondaryImage;
			m_EncodedSecondaryMaskSize = encodedSecondaryMaskSize;
			m_EngineVersion = engineVersion;
			m_FileCounter = fileCounter;
			m_JointBitmap = jointBitmap;
			m_PrimaryJpegRawData = primaryJpeg;
			m_SecondaryBounds = secondaryBounds;
			m_SecondaryJpegRawData = secondaryJpeg;
			m_InfSecondaryJpegRawData = infSecondaryJpeg;
			m_InfFocusSteps = infFocusSteps;
		}
		
		
		// Override methods
		@Override protected com.htc.camera2.io.Path getAvailableFileName() throws IOException
		{
			// Builds the path from the default DCF info, the task's storage and the two counters,
			// and passes the counters on to DCFPath together with the directory and file names.
			DCFInfo dcfInfo = DCFInfo.DEFAULT;
			String dirPath = DCFUtility.getDirectoryPath(dcfInfo, this.storage, m_DirectoryCounter);
			String fileName = DCFUtility.getFileName(dcfInfo, m_FileCounter, FileFormat.Jpeg);
			return new DCFPath(dirPath, fileName.toString(), m_DirectoryCounter, m_FileCounter);
		}
		
		/**
		 * In order, the file holds the joint JPEG, the primary JPEG as received, the encoded
		 * secondary data (image bytes then mask bytes), the extended blocks, and a fixed-layout
		 * information block whose last int is its own length plus four. Any exception, including
		 * one from encodeJointBitmap, is logged and turns into a false result, and the stream is
		 * closed in every case.
		 */
		@Override protected boolean onSaveMediaToFile(com.htc.camera2.io.Path filePath)
		{
			FileOutputStream output = null;
			try
			{
				// [joint JPEG] [primary JPEG] [secondary data] [extended blocks] [information block]
				// open output
				output = new FileOutputStream(filePath.getFullPath());
				
				// write joint and primary JPEG
				byte[] jointJpeg = encodeJointBitmap();
				output.write(jointJpeg);
				output.write(m_PrimaryJpegRawData);
				
				// write secondary data
				output.write(m_EncodedSecondaryImageData);
				
				// write extended blocks
				writeExtendedBlocks(output);
				
				// build information block
				int secondaryBoundsCount = (m_SecondaryBounds != null ? m_SecondaryBounds.length : 0);
				// The block holds four length ints, four ints per secondary rectangle, four
				// accelerometer ints, four engine-version ints and the final length int. With the
				// three rectangles processFinalImage supplies, that is 16 + 48 + 16 + 16 + 4 = 100
				// bytes, and the final int written is 104.
				int infoBlockLen = 4 * 4 + secondaryBoundsCount * 4 * 4 + 4 * 4 + 4 * 4 + 4;
				output.write(new byte[]{});
				byte[] infoBlockRawData = new byte[infoBlockLen];
				// Every int in the block is big-endian; the IntBuffer view writes straight into
				// infoBlockRawData, which is written out at the end.
				IntBuffer infoBlockBuffer = ByteBuffer.wrap(infoBlockRawData).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
				infoBlockBuffer.put(jointJpeg.length);
				infoBlockBuffer.put(m_PrimaryJpegRawData.length);
				LOG.V(TAG, "onSaveMediaToFile() - Secondary image data length : ", (m_EncodedSecondaryImageData.length - m_EncodedSecondaryMaskSize));
				// The encoded secondary array holds the image bytes followed by the mask bytes, so
				// the image length is the total minus the mask size; 50000 bytes with a 12000-byte
				// mask gives 38000.
				infoBlockBuffer.put(m_EncodedSecondaryImageData.length - m_EncodedSecondaryMaskSize);
				infoBlockBuffer.put(m_EncodedSecondaryMaskSize);
				
				// build information block - secondary bounds
				if (secondaryBoundsCount > 0)
				{
					// Each rectangle is stored as left, top, right, bottom. Without a bounds array
					// the loop is skipped and the block is 16 bytes shorter, as infoBlockLen
					// already counts.
					for (int i = 0; i < m_SecondaryBounds.length; i++)
					{
						infoBlockBuffer.put(m_SecondaryBounds[i].left);
						infoBlockBuffer.put(m_SecondaryBounds[i].top);
						infoBlockBuffer.put(m_SecondaryBounds[i].right);
						infoBlockBuffer.put(m_SecondaryBounds[i].bottom);
					}
				}
				
				// build information block - accelerometer
				if (m_AccelerometerValues != null)
				{
					// Readings are stored as truncated absolute values, so -9.7 becomes 9, and the
					// fourth int is padding. A null array writes four zeros, so the block keeps
					// the computed length.
					infoBlockBuffer.put(new int[]{(int)Math.abs(m_AccelerometerValues[0]),
												  (int)Math.abs(m_AccelerometerValues[1]),
												  (int)Math.abs(m_AccelerometerValues[2]),
												  0});
				}
				else
				{
					infoBlockBuffer.put(new int[]{0, 0, 0, 0});
				}
				
				// build information block - engine version
				infoBlockBuffer.put(new int[]{m_EngineVersion, 0, 0, 0});
				
				// write information block length
				infoBlockBuffer.put(infoBlockLen + 4);
				output.write(infoBlockRawData);
				
				// success
				return true;
			}
			catch (Throwable ex)
			{
				LOG.E(TAG, "onSaveMediaToFile() - Fail to save image", ex);
				return false;
			}
			finally
			{
				FileUtility.closeSilently(output);
			}
		}
		
		
		// Private methods
		// Encode joint bitmap to JPEG data
		private byte[] encodeJointBitmap() throws IOException
		{
			// extract exif
			Hashtable<String, String> exifAttributes = ImageUtility.extractExif(m_PrimaryJpegRawData);
			
			// get temp file
			File tempFile = File.createTempFile("_htc_human_joint_", "");
			
			// encode to temp file
			FileOutputStream output = null;
			FileInputStream input = null;
			try
			{
				// open output
				output = new FileOutputStream(tempFile);
				
				// save bitmap to temp file
				m_JointBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
				
				// attach EXIF to temp JPEG
				output.close();
				// The stream is closed before ExifInterface opens the file, so the JPEG is
				// complete on disk; it is set to null so the finally block does not close it a
				// second time.
				output = null;
				// EXIF tags taken from the primary JPEG are copied onto the recompressed joint
				// JPEG, and saveAttributes rewrites the temp file in place.
				if (exifAttributes != null && exifAttributes.size() > 0)
				{
					ExifInterface exif = new ExifInterface(tempFile.getAbsolutePath());
					for (Map.Entry<String, String> exifEntry : exifAttributes.entrySet())
						exif.setAttribute(exifEntry.getKey(), exifEntry.getValue());
					exif.saveAttributes();
				}
				
				// load to byte array
				byte[] jointJpgData = new byte[(int)tempFile.length()];
				// The temp file is read back into a buffer sized from its length after the EXIF
				// rewrite; the finally block deletes the file whether this succeeds or throws.
				input = new FileInputStream(tempFile);
				input.read(jointJpgData);
				
				// complete
				return jointJpgData;
			}
			finally
			{
				// close stream
				FileUtility.closeSilently(output);
				FileUtility.closeSilently(input);
				
				// delete temp file
				tempFile.delete();
			}
		}
		
		// write extended Blocks
		private int writeExtendedBlocks(FileOutputStream output) throws IOException
		{
			// allocate raw data buffer
			// [int:length of block] [int:type of block]
			ByteBuffer rawDataBuffer = ByteBuffer.wrap(new byte[4]).order(ByteOrder.BIG_ENDIAN);
			// One 4-byte big-endian buffer is shared by every length, type and small payload, and
			// its IntBuffer view is rewound with position(0) before each put.
			IntBuffer intBuffer = rawDataBuffer.asIntBuffer();
			
			// save infinity-focus secondary picture
			int writtenLen = writeExtendedBlock(output, rawDataBuffer, 0, m_InfSecondaryJpegRawData);
			
			// save infinity focus steps
			intBuffer.position(0);
			// The focus-steps payload is the shared buffer's own bytes. writeExtendedBlock writes
			// the content before it reuses the buffer for length and type, so the value goes out
			// before it is overwritten.
			intBuffer.put(m_InfFocusSteps);
			writtenLen += writeExtendedBlock(output, rawDataBuffer, 1, rawDataBuffer.array());
			
			// save accelerometer
			byte[] rawData = new byte[3 * 4];
			// The infinity-shot accelerometer values become three truncated absolute ints, twelve
			// bytes of type-2 block content.
			IntBuffer accelBuffer = ByteBuffer.wrap(rawData).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
			accelBuffer.put(new int[]{(int)Math.abs(m_InfAccelerometerValues[0]),
									  (int)Math.abs(m_InfAccelerometerValues[1]),
									  (int)Math.abs(m_InfAccelerometerValues[2])});
			writtenLen += writeExtendedBlock(output, rawDataBuffer, 2, rawData);
			
			// save end of extended blocks
			intBuffer.position(0);
			// A bare int 3, with no content or length, follows the three typed blocks to mark
			// where the extended blocks end.
			intBuffer.put(3);
			output.write(rawDataBuffer.array());
			output.write(new byte[]{});
			writtenLen += 12;
			
			// complete
			return writtenLen;
		}
		
		// write extended Block
		private int writeExtendedBlock(FileOutputStream output, ByteBuffer rawDataBuffer, int type, byte[] data) throws IOException
		{
			// Each block is written as its content, then a 4-byte big-endian content length, then
			// a 4-byte type. Null or empty data writes only the two ints. The return value is the
			// content length plus 8, so a 300000-byte JPEG gives 300008.
			if (rawDataBuffer == null)
				rawDataBuffer = ByteBuffer.wrap(new byte[4]).order(ByteOrder.BIG_ENDIAN);
			IntBuffer intBuffer = rawDataBuffer.asIntBuffer();
			int blockLen = 0;
			
			// write content
			if (data != null && data.length > 0)
			{
				output.write(data);
				blockLen += data.length;
			}
			
			// write block length
			intBuffer.position(0);
			intBuffer.put(blockLen);
			output.write(rawDataBuffer.array());
			
			// write block type
			intBuffer.position(0);
			intBuffer.put(type);
			output.write(rawDataBuffer.array());
			
			// complete
			return blockLen + 8;
		}
	}
	
	
	// Structure for face info
	private static final class FaceInfo
	{
		/**
		 * Bounding-box left
		 */
		public final int left;
		/**
		 * Bounding-box top
		 */
		public final int top;
		/**
		 * Bounding-box right
		 */
		public final int right;
		/**
		 * Bounding-box bottom
		 */
		public final int bottom;
		/**
		 * Face confidence
		 */
		public final float confidence;

		// Constructor
		public FaceInfo(Camera.Face face)
		{
			// Copies the rectangle as Camera.Face gives it, in the camera's -1000..1000 coordinate
			// space; confidence stays 0.
			this.left = face.rect.left;
			this.top = face.rect.top;
			this.right = face.rect.right;
			this.bottom = face.rect.bottom;
			this.confidence = 0;
		}
		
		/**
		 * Used for the stable face parsed from a camera parameter, whose width and height were
		 * already turned into right and bottom.
		 */
		public FaceInfo(int left, int top, int right, int bottom, float confidence)
		{
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.confidence = confidence;
		}
		
		public FaceInfo(ObjectTrackingInfo objectInfo)
		{
			// Bounds are mapped linearly by v * 2000 - 1000, so the range 0..1 covers the same
			// -1000..1000 space as Camera.Face; 0.25 becomes -500 and 1.0 becomes 1000. Null
			// bounds give an all-zero box.
			RectF bounds = objectInfo.bounds;
			if (bounds != null)
			{
				this.left = (int)(bounds.left * 2000 - 1000);
				this.top = (int)(bounds.top * 2000 - 1000);
				this.right = (int)(bounds.right * 2000 - 1000);
				this.bottom = (int)(bounds.bottom * 2000 - 1000);
			}
			else
				this.left = this.top = this.right = this.bottom = 0;
			this.confidence = 0;
		}
	};
	
	
	
	// Static fields
	static final Resolution MAX_PHOTO_RESOLUTION = new Resolution(3264, 3264, 0, 0, "PHOTO_1_1_3264_3264", CameraMode.Photo);
	
	
	// Private fields
	private IAudioManager m_AudioManager;
	/**
	 * Opens, closes and preserves the secondary camera; it is looked up in linkToComponents, which
	 * enter calls.
	 */
	private ICameraDeviceManager m_CameraDeviceManager;
	/**
	 * Handle of the capture in progress; every shutter and JPEG callback compares its own handle
	 * with this and drops results for any other.
	 */
	private CaptureHandle m_CaptureHandle;
	private ICaptureResolutionManager m_CaptureResolutionManager;
	/**
	 * DCF counters found in takePicture; when the lookup failed they are null, and
	 * processFinalImage then reports a failed capture instead of saving.
	 */
	private FileCounter m_DirectoryCounter;
	private DualCaptureVideoResolutionProvider m_DualCaptureVideoResolutionProvider;
	private IEffectController m_EffectController;
	private FileCounter m_FileCounter;
	private HumanJointPhotoResolutionProvider m_HumanJointPhotoResolutionProvider;
	private PhotoResolutionProvider m_NormalPhotoResolutionProvider;
	private IImageSettingsController m_ImageSettingsController;
	/**
	 * Accelerometer snapshot taken when the first secondary JPEG arrives, just before the
	 * infinity-focus shot.
	 */
	private float[] m_InfPictureAccelerometerValues = new float[3];
	/**
	 * Set to max-focus + 1 before the infinity shot and saved into the human-joint file.
	 */
	private int m_InfinityFocusSteps;
	/**
	 * Re-entry guards: closeSecondaryCamera and openSecondaryCamera return early while the
	 * matching flag is set.
	 */
	private boolean m_IsClosingCamera;
	private boolean m_IsOpeningCamera;
	/**
	 * Whether the secondary preview runs; set by startSecondaryPreview and cleared by
	 * stopSecondaryPreview, closeSecondaryCamera and takeSecondaryPicture.
	 */
	private boolean m_IsPreviewStarted;
	private boolean m_IsPrimaryJpegReceived;
	/**
	 * Set by message 10030. Normal style ignores it, and HalfSplit uses it to allocate the
	 * two-bitmap review array.
	 */
	private boolean m_IsReviewImageNeeded;
	/**
	 * Read from the secondary camera's hasAutoFocus in human-joint takePicture; it decides whether
	 * the infinity-focus shot is taken and waited for.
	 */
	private boolean m_IsSecondaryAFSupported;
	private boolean m_IsSecondaryJpegReceived;
	/**
	 * Set when the secondary JPEG arrives before the primary one in human-joint capture with
	 * autofocus; onPrimaryJpegReceived then replays the stored JPEG.
	 */
	private boolean m_IsSecondaryProcessingPending;
	/**
	 * Latest accelerometer reading; the array is also the lock for every copy into or out of the
	 * snapshot arrays.
	 */
	private float[] m_LastAccelerometerValues = new float[3];
	/**
	 * Last objects from message 10010, converted to FaceInfo for the native stitch.
	 */
	private ObjectTrackingInfo[] m_LastPrimaryObjects;
	private Camera.Face[] m_LastSecondaryFaces;
	/**
	 * Mask type written as 'human-mask-type'. m_PendingHumanJointMaskType is applied by message
	 * 10060 and is cleared whenever a new type is stored or a capture completes.
	 */
	private HumanJointMaskType m_HumanJointMaskType = HumanJointMaskType.ORIGINAL;
	private HumanJointMaskType m_PendingHumanJointMaskType;
	private IOperationTimeoutController m_OperationTimeoutController;
	private Handle m_PhotoResolutionProviderHandle;
	/**
	 * URI of the half-split image saved in this capture, so a re-save after swapImagesAndRatios
	 * deletes it first; completeCapture clears it.
	 */
	private Uri m_PreviousHalfSplitImageContentUri;
	private String m_PreviousSceneMode;
	/**
	 * Decoded crops that processHalfSplitImage keeps for re-processing within one capture; they
	 * are swapped by swapImagesAndRatios and recycled in completeCapture.
	 */
	private Bitmap m_PrimaryBitmap;
	/**
	 * Preservation handles taken while switching cameras; endPreserveCameras releases them once
	 * the switch finishes, or on exit.
	 */
	private Handle m_PrimaryCameraPreservationHandle;
	private byte[] m_PrimaryJpeg;
	/**
	 * Timeout timers that run until each camera's first JPEG arrives or the capture is cancelled.
	 */
	private Handle m_PrimaryJpegTimeoutHandle;
	/**
	 * Handle of the recorder surface added to the OpenGL viewfinder while recording; it is closed
	 * when recording stops.
	 */
	private CloseableHandle m_RenderingSurfaceHandle;
	private ISceneController m_SceneController;
	private Bitmap m_SecondaryBitmap;
	private Handle m_SecondaryCameraPreservationHandle;
	private CameraController.FaceDetectionListener m_SecondaryFaceDetectionListener;
	private byte[] m_SecondaryInfJpeg;
	private byte[] m_SecondaryJpeg;
	private Handle m_SecondaryJpegTimeoutHandle;
	/**
	 * White fill drawn under the secondary image in Normal style; its bounds are the mapped
	 * preview bound grown by 8 pixels on each side.
	 */
	private Drawable m_SecondaryPreviewBorder = new ColorDrawable(Color.WHITE);
	private Rect m_SecondaryPreviewBorderBound;
	/**
	 * Secondary preview rectangle mapped into primary-image pixels by processFinalImage.
	 */
	private RectF m_SecondaryPreviewBound;
	private ISharedBackgroundWorker m_SharedBackgroundWorker;
	/**
	 * Split positions set by message 10050 as fractions of the frame. processHalfSplitImage
	 * receives 1 minus each value as the secondary weights, and swapImagesAndRatios mirrors them.
	 */
	private float m_SplitPrimaryRatioBottom;
	private float m_SplitPrimaryRatioTop;
	/**
	 * Current state; it is assigned only inside changeStateTo, so the UI gets a message for every
	 * settled or transitional state.
	 */
	private DualCameraState m_State;
	/**
	 * Accelerometer snapshot taken in takePicture; it goes to the native stitch together with the
	 * infinity snapshot.
	 */
	private float[] m_TakingPictureAccelerometerValues = new float[3];
	private DualCameraUI m_UI;
	/**
	 * Handle returned when enter installs the dual-capture video resolution provider; exit uses it
	 * to restore the previous one.
	 */
	private Handle m_VideoResolutionHandle;
	
	private IOperationTimeoutController.TimeoutCallback m_JpegTimeoutCallback;
	
	
	// Cancel taking picture
	@Override
	public boolean cancelTakingPicture(CaptureHandle handle, CameraController primaryCamera) throws Throwable
	{
		// check handle
		if (m_CaptureHandle != handle)
		{
			LOG.E(TAG, "cancelTakingPicture() - Invalid handle : " + handle + ", current handle : " + m_CaptureHandle);
			return false;
		}
		
		// log
		LOG.W(TAG, "cancelTakingPicture()");
		
		// Both JPEG timers are stopped so no timeout fires for the abandoned capture.
		if (m_PrimaryJpegTimeoutHandle != null) {
			m_OperationTimeoutController.stopTimer(m_PrimaryJpegTimeoutHandle);
			m_PrimaryJpegTimeoutHandle = null;
		}
		if (m_SecondaryJpegTimeoutHandle != null) {
			m_OperationTimeoutController.stopTimer(m_SecondaryJpegTimeoutHandle);
			m_SecondaryJpegTimeoutHandle = null;
		}
		
		// complete
		m_CaptureHandle = null;
		// Clears the same per-capture fields as completeCapture. It leaves the scene mode, the
		// AE/AWB locks, the cached bitmaps and the half-split URI as they are, and it does not
		// call endTakePicture.
		m_IsPrimaryJpegReceived = false;
		m_PrimaryJpeg = null;
		m_IsSecondaryJpegReceived = false;
		m_IsSecondaryProcessingPending = false;
		m_SecondaryJpeg = null;
		m_SecondaryInfJpeg = null;
		m_DirectoryCounter = null;
		m_FileCounter = null;
		sendMessage(m_UI, 10008);
		return true;
	}
	
	
	// Change current state
	private void changeStateTo(DualCameraState state)
	{
		// change state
		m_State = state;
		LOG.V(TAG, "changeStateTo() - Change to " + m_State);
		
		// send messaged
		switch (m_State)
		{
			// Transitional states are reported with message 10004 and settled states with 10005,
			// each carrying the state name; the other states send nothing.
			case MainToDual:
			case FrontToDual:
			case DualToMain:
			case DualToFront:
			case DualPrimaryMainToFrontSwitching:
			case DualPrimaryFrontToMainSwitching:
				sendMessage(m_UI, 10004, 0, 0, m_State.toString());
				break;
				
			case DualPrimaryMain:
			case DualPrimaryFront:
			case SingleCam:
				sendMessage(m_UI, 10005, 0, 0, m_State.toString());
				break;
		}
	}
	
	
	// Close camera.
	private void closeSecondaryCamera(boolean releaseCamera)
	{
		// get secondary camera
		CameraController secondaryCamera = this.cameraController.getValue();
		// Does nothing when there is no secondary camera or a close is already running.
		if (secondaryCamera == null)
		{
			LOG.V(TAG, "closeSecondaryCamera() - No camera to close");
			return;
		}
		
		// check state
		if (m_IsClosingCamera)
		{
			LOG.V(TAG, "closeSecondaryCamera() - Secondary camera closing");
			return;
		}
		
		// log
		LOG.V(TAG, "closeSecondaryCamera(", secondaryCamera.getCameraType() ,")");
		
		// update state
		m_IsClosingCamera = true;
		
		// stop preview
		boolean restartPreview = false;
		// Only the DualToMain and DualToFront exit states stop the shared preview around the close
		// and restart it afterwards if it was running. The switching and closing states leave the
		// preview alone, and any other state throws.
		switch (m_State)
		{
			// stop dual-camera preview
			case DualToMain:
			case DualToFront:
				// stop dual-camera preview
				CameraThread cameraThread = this.getCameraThread();
				if (cameraThread.isPreviewStarted.getValue())
				{
					cameraThread.stopPreview();
					restartPreview = true;
				}
				break;
			
			case DualPrimaryMainToFrontSwitching:
			case DualPrimaryFrontToMainSwitching:
			case DualPrimaryMainClosing:
			case DualPrimaryFrontClosing:
				// no need to stop
				break;
			
			default:
				throw new RuntimeException("closeSecondaryCamera() - Current state is " + m_State);
		}
		
		if (DISABLE_ZSL)
		{
			secondaryCamera.setCameraParameter("", "");
		}

		if (DisplayDevice.isMTKPlatform())
		{
			// Switch back to ZSD mode
			LOG.V(TAG, "Switch to zsd mode");
			secondaryCamera.setCameraParameter("", "");
		}

		// close camera
		m_CameraDeviceManager.closeCamera(secondaryCamera);
		
		// update state
		switch (m_State)
		{
			// The preview stopped above is restarted only if it had been running.
			case DualToMain:
			case DualToFront:
				// restart dual-camera preview
				if (restartPreview)
					getCameraThread().startPreview();
				break;
				
			case DualPrimaryMainToFrontSwitching:
			case DualPrimaryFrontToMainSwitching:
			case DualPrimaryMainClosing:
			case DualPrimaryFrontClosing:
				// no need to restart
				break;
			
			default:
				throw new RuntimeException("closeSecondaryCamera() - Current state is " + m_State);
		}
		
		// reset state
		m_IsClosingCamera = false;
		// The preview flag is cleared with the camera, so a later startSecondaryPreview runs its
		// full setup.
		m_IsPreviewStarted = false;
		
		// set properties
		this.cameraController.setValue(propertyOwnerKey, null);
		// The secondary controller property is always cleared. The camera type is cleared only
		// with releaseCamera, as exit does, while the state-driven closes keep it.
		if (releaseCamera)
			this.cameraType.setValue(propertyOwnerKey, null);
	}
	
	
	// Complete capture
	private void completeCapture()
	{
		// check handle
		if (m_CaptureHandle == null)
			return;
		
		// restore scene mode
		CameraController secondaryCamController = this.cameraController.getValue();
		// Restores the scene mode saved before the infinity-focus shot and sets 'focus' to -1,
		// taking the secondary out of manual mode. m_PreviousSceneMode is non-null only after that
		// shot was set up.
		if (m_PreviousSceneMode != null && !cameraController.isNull()) {
			LOG.W(TAG, "processFinalImage() - Restore scene mode to " + m_PreviousSceneMode);
			secondaryCamController.setSceneMode(m_PreviousSceneMode);
			secondaryCamController.setCameraParameter("focus", -1);
			secondaryCamController.doSetCameraParameters();
			m_PreviousSceneMode = null;
		}
		
		// unlock AE/AWB
		if (captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint))
		{
			// AE and AWB were locked in human-joint takePicture. setCaptureStyle refuses changes
			// while a capture runs, so the style checked here is the one that locked them.
			LOG.V(TAG, "processFinalImage() - Unlock AE and AWB");
			secondaryCamController.setAutoExposureLock(false);
			secondaryCamController.setAutoWhiteBalanceLock(false);
			secondaryCamController.doSetCameraParameters();
		}
		
		// complete
		CaptureHandle captureHandle = m_CaptureHandle;
		// The handle is copied before the fields are reset so that endTakePicture still receives
		// it.
		m_CaptureHandle = null;
		m_IsPrimaryJpegReceived = false;
		m_PrimaryJpeg = null;
		m_IsSecondaryJpegReceived = false;
		m_IsSecondaryProcessingPending = false;
		m_SecondaryJpeg = null;
		m_SecondaryInfJpeg = null;
		m_DirectoryCounter = null;
		m_FileCounter = null;
		m_PreviousHalfSplitImageContentUri = null;
		m_PendingHumanJointMaskType = null;
		// Drops any mask-type update still queued for this capture.
		removeMessages(10060);
		
		// recycle bitmaps
		if (m_PrimaryBitmap != null)
		{
			// The crops cached by processHalfSplitImage are recycled here, since their use ends
			// with the capture.
			m_PrimaryBitmap.recycle();
			m_PrimaryBitmap = null;
		}
		if (m_SecondaryBitmap != null)
		{
			m_SecondaryBitmap.recycle();
			m_SecondaryBitmap = null;
		}
		
		// Ends the capture on the camera thread with the handle copied above.
		getCameraThread().endTakePicture(captureHandle);
	}
	
	
	// End preserving cameras
	private void endPreserveCameras()
	{
		// end preserver primary camera controller
		if (m_PrimaryCameraPreservationHandle != null)
		{
			// Each handle is released at most once and then nulled, so exit and the switch
			// handlers can call this repeatedly.
			m_CameraDeviceManager.endPreserveCamera(m_PrimaryCameraPreservationHandle);
			m_PrimaryCameraPreservationHandle = null;
		}
		
		// end preserve secondary camera controller
		if (m_SecondaryCameraPreservationHandle != null)
		{
			m_CameraDeviceManager.endPreserveCamera(m_SecondaryCameraPreservationHandle);
			m_SecondaryCameraPreservationHandle = null;
		}
	}

	
	// Enter dual-camera mode.
	@Override
	public void enter(int flags)
	{
		// check thread
		if (!this.isDependencyThread())
		{
			LOG.V(TAG, "enter() - Called by anther thread");
			// Off the dependency thread, the call is reposted with the same flags and returns at
			// once; a failed post is only logged.
			if (!invokeAsync(new Runnable()
			{
				@Override public void run()
				{
					enter(flags);
				}
			}))
				LOG.E(TAG, "enter() - Fail to perform cross-thread operation");
			return;
		}
		
		// check state
		if (this.isDualCameraEnabled.getValue())
		{
			// A second enter is ignored; outside SingleCam the call throws, because the state
			// machine starts only from there.
			LOG.W(TAG, "enter() - Dual-camera mode is already entered");
			return;
		}
		switch (m_State)
		{
			case SingleCam:
				break;
			default:
				throw new RuntimeException("enter() - Current state is " + m_State);
		}
		
		// log
		LOG.V(TAG, "enter(", flags, ")");
		
		// set basic properties
		this.isDualCameraEnabled.setValue(propertyOwnerKey, true);
		// The primary camera type decides which group of states the mode enters.
		boolean withMainCamera = this.getPrimaryCameraType().isMainCamera();
		if (withMainCamera)
			this.changeStateTo(DualCameraState.MainToDual);
		else
			this.changeStateTo(DualCameraState.FrontToDual);
		
		// link to components
		this.linkToComponents();
		
		// set photo resolution provider
		setPhotoResolutionProvider(3);
		
		// set video resolution provider
		if (m_CaptureResolutionManager != null)
		{
			// Flags 3 is used for both resolution provider changes, matching the restore calls in
			// exit.
			m_VideoResolutionHandle = m_CaptureResolutionManager.setVideoResolutionProvider(m_DualCaptureVideoResolutionProvider, 3);
		}
		
		// reset effect and scene
		if (m_EffectController!=null) {
			// Color and GPU effects are cleared and the scene is set to 'auto' on entry.
			m_EffectController.setColorEffect(null, false);
			m_EffectController.setGpuEffect(null);
		}
		if(m_SceneController!=null){
			m_SceneController.setScene("auto");
		}
		
		// setup parameters
		if (!DisplayDevice.isMTKPlatform()
			&& (!OPEN_FRONT_CAM_FIRST_IN_HUMAN_JOINT
				|| !captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint)
				|| m_State != DualCameraState.MainToDual))
		{
			// On the usual path the open primary camera stays and only its preview FPS range is
			// narrowed to 7500..23000, which in the Camera API's fps*1000 units is 7.5 to 23 fps.
			CameraController camera = this.getCameraController();
			if (camera != null)
			{
				camera.setPreviewFpsRange(7500, 23000);
				camera.doSetCameraParameters();
			}
		}
		else
		{
			// re-open primary camera
			boolean previewStarted = getCameraThread().isPreviewStarted.getValue();
			// Otherwise the primary camera is closed. For MainToDual it is reopened as Main,
			// through startPreview if preview had been running, so the opening and
			// preview-starting events open the secondary camera.
			getCameraThread().closeCamera();
			
			switch (m_State)
			{
				case MainToDual:
					if (previewStarted)
						getCameraThread().startPreview(CameraType.Main);
					else
						getCameraThread().openCamera(CameraType.Main);
					break;
			}
		}
	}
	
	
	// Exit dual-camera mode.
	@Override
	public void exit(int flags)
	{
		// check thread
		if (!this.isDependencyThread())
		{
			LOG.V(TAG, "exit() - Called by anther thread");
			if (!invokeAsync(new Runnable()
			{
				@Override public void run()
				{
					exit(flags);
				}
			}))
				LOG.E(TAG, "exit() - Fail to perform cross-thread operation");
			return;
		}
		
		// check state
		if (!this.isDualCameraEnabled.getValue())
			return;
		
		// log
		LOG.V(TAG, "exit(", flags, ")");
		
		// end preserve camera
		this.endPreserveCameras();
		
		// check state
		switch (m_State)
		{
			// Every Main-primary state leads to DualToMain and every Front-primary state to
			// DualToFront; SingleCam and the exit states return here without further work.
			case MainToDual:
			case DualPrimaryMainToFrontSwitching:
			case DualPrimaryMain:
			case DualPrimaryMainClosing:
			case DualPrimaryMainClosed:
			case DualPrimaryMainOpening:
			case DualPrimaryMainStarting:
			case DualPrimaryMainStopping:
			case DualPrimaryMainStopped:
			case DualPrimaryMainTakingPicture:
				this.changeStateTo(DualCameraState.DualToMain);
				break;
			
			case FrontToDual:
			case DualPrimaryFrontToMainSwitching:
			case DualPrimaryFront:
			case DualPrimaryFrontClosing:
			case DualPrimaryFrontClosed:
			case DualPrimaryFrontOpening:
			case DualPrimaryFrontStarting:
			case DualPrimaryFrontStopping:
			case DualPrimaryFrontStopped:
			case DualPrimaryFrontTakingPicture:
				this.changeStateTo(DualCameraState.DualToFront);
				break;
				
			default:
				LOG.V(TAG, "exit() - current state: " + m_State);
				return;
		}
		
		// close secondary camera
		this.isDualCameraEnabled.setValue(propertyOwnerKey, false);
		// The preview state is read before closeSecondaryCamera, which may stop and restart the
		// preview itself.
		boolean restartPreview = false;
		if (getCameraThread().isPreviewStarted.getValue())
			restartPreview = true;
		// Closing with releaseCamera true also clears the secondary camera type.
		this.closeSecondaryCamera(true);
		// Restores the providers installed in enter with the same flags.
		if (m_CaptureResolutionManager != null)
		{
			// restore photo resolution provider
			restorePhotoResolutionProvider(3);
			
			// restore video resolution provider
			if (m_VideoResolutionHandle != null)
				m_CaptureResolutionManager.restoreVideoResolutionProvider(m_VideoResolutionHandle, 3);
			
		}
		
		// human joint
		CameraController primaryCamera = this.getCameraController();
		if (primaryCamera != null)
		{
			if (DISABLE_ZSL)
			{
				primaryCamera.setCameraParameter("", "");
			}

			if (DisplayDevice.isMTKPlatform())
			{
				LOG.V(TAG, "Switch to non zsd mode");
				primaryCamera.setCameraParameter("", "");
			}

			// Turns human-joint mode off on the primary camera and applies the change.
			this.setupHumanJointParameters(primaryCamera, false, true);
		}
		
		// check state
		switch (m_State)
		{
			// A Main primary is closed and reopened as Main with option 1, and preview restarts if
			// it ran before exit; a Front primary stays open. Both end in SingleCam.
			case DualToMain:
			{
				// re-open camera
				if (this.getCameraController() != null)
				{
					// re-open camera
					getCameraThread().closeCamera();
					getCameraThread().openCamera(CameraType.Main, 1);
					if (restartPreview)
						getCameraThread().startPreview(null);
				}
				this.changeStateTo(DualCameraState.SingleCam);
				break;
			}
			case DualToFront:
				this.changeStateTo(DualCameraState.SingleCam);
				break;
		}

		// recover image setting
		if (m_ImageSettingsController != null) {
			// Re-applies the backed-up image settings to the camera now in use.
			m_ImageSettingsController.applyImageSettings(ImageSettings.backup(getCameraActivity(), Integer.MAX_VALUE), true);
		}
		
	}
	
	
	// Get primary camera type
	private CameraType getPrimaryCameraType()
	{
		// The primary camera is the one the base class exposes through getCameraType.
		return this.getCameraType();
	}
	
	
	// Get secondary camera type
	private CameraType getSecondaryCameraType()
	{
		// The secondary type lives in the inherited cameraType property and is null while no
		// secondary camera is set.
		return this.cameraType.getValue();
	}

	// A fail-safe way to get secondary image bounds
	private void getSecondaryImageBounds(Size primaryImageSize, RectF secondaryPreviewBound, RectF secondaryImageBound, Rect secondaryPreviewBorderBound)
	{
		// update secondary image bound
		Rect previewSurfaceRect = this.getCameraActivity().getPreviewSurfaceHitRect();
		// Maps a rectangle in preview-surface pixels to primary-image pixels for the current
		// capture rotation, writing the result into secondaryImageBound. Unlike processFinalImage,
		// it uses the bound as given, without offsetting by the surface origin.
		int previewSurfaceWidth = previewSurfaceRect.width();
		int previewSurfaceHeight = previewSurfaceRect.height();
		switch (this.getCameraThread().captureRotation.getValue())
		{
			// Landscape scales each axis directly: a 4000x3000 image over a 2000x1500 surface
			// gives factor 2, so (100,100,400,400) becomes (200,200,800,800).
			case Landscape:
			{
				double scaleX = (double)primaryImageSize.width / previewSurfaceWidth;
				double scaleY = (double)primaryImageSize.height / previewSurfaceHeight;
				secondaryImageBound.set(
					(float)(secondaryPreviewBound.left * scaleX),
					(float)(secondaryPreviewBound.top * scaleY),
					(float)(secondaryPreviewBound.right * scaleX),
					(float)(secondaryPreviewBound.bottom * scaleY));
				break;
			}
			// Portrait swaps the axes: image x comes from the preview's vertical axis measured
			// from the bottom, and image y from its horizontal axis. With a 4000x3000 image and a
			// 1500x2000 surface both factors are 2, so (100,200,400,600) becomes
			// (2800,200,3600,800).
			case Portrait:
			{
				double scaleX = (double)primaryImageSize.width / previewSurfaceHeight;
				double scaleY = (double)primaryImageSize.height / previewSurfaceWidth;
				secondaryImageBound.set(
					(float)(primaryImageSize.width - secondaryPreviewBound.bottom * scaleX),
					(float)(secondaryPreviewBound.left * scaleY),
					(float)(primaryImageSize.width - secondaryPreviewBound.top * scaleX),
					(float)(secondaryPreviewBound.right * scaleY));
				break;
			}
			// InverseLandscape mirrors both axes of the Landscape mapping.
			case InverseLandscape:
			{
				double scaleX = (double)primaryImageSize.width / previewSurfaceWidth;
				double scaleY = (double)primaryImageSize.height / previewSurfaceHeight;
				secondaryImageBound.set(
					(float)(primaryImageSize.width - secondaryPreviewBound.right * scaleX),
					(float)(primaryImageSize.height - secondaryPreviewBound.bottom * scaleY),
					(float)(primaryImageSize.width - secondaryPreviewBound.left * scaleX),
					(float)(primaryImageSize.height - secondaryPreviewBound.top * scaleY));
				break;
			}
			// InversePortrait is the Portrait mapping with the other axis mirrored.
			case InversePortrait:
			{
				double scaleX = (double)primaryImageSize.width / previewSurfaceHeight;
				double scaleY = (double)primaryImageSize.height / previewSurfaceWidth;
				secondaryImageBound.set(
					(float)(secondaryPreviewBound.top * scaleX),
					(float)(primaryImageSize.height - secondaryPreviewBound.right * scaleY),
					(float)(secondaryPreviewBound.bottom * scaleX),
					(float)(primaryImageSize.height - secondaryPreviewBound.left * scaleY));
				break;
			}
		}
		// When a border rectangle is requested, it is the rounded bound grown by 8 pixels on each
		// side.
		if (secondaryPreviewBorderBound != null)
		{
			secondaryImageBound.round(secondaryPreviewBorderBound);
			secondaryPreviewBorderBound.inset(-8, -8);
		}
	}


	// Handle dual-camera messages
	@Override protected void handleMessage(Message msg)
	{
		// Dispatches messages posted to this controller; codes not listed go to the base class.
		switch (msg.what)
		{
			case 10007:
				this.completeCapture();
				break;
				
			// Posted by SaveHalfSplitImageTask; arg1 becomes the first argument and obj is the
			// task.
			case 10200:
				this.onHalfSplitImageSaved((msg.arg1 != 0), (SaveHalfSplitImageTask)msg.obj);
				break;
				
			case 10004:
				this.onPreviewTextureCreated((ExternalOESTexture)msg.obj);
				break;
			
			case 10005:
				this.onPreviewTextureDestroyed();
				break;
			
			case 10010:
				this.onPrimaryObjectDetected((ObjectTrackingInfo[])msg.obj);
				break;	
					
			case 10040:
				// nothing to do
				break;
				
			case 10006:
				this.onSwitchingCamera((CameraType)msg.obj);
				break;
			
			// obj is a two-float array holding the new top and bottom split ratios for the next
			// processHalfSplitImage.
			case 10050:
			{
				float[] ratios = (float[])msg.obj;
				LOG.V(TAG, "handleMessage() - Change split ratio to (", ratios[0], ", ", ratios[1], ")");
				m_SplitPrimaryRatioTop = ratios[0];
				m_SplitPrimaryRatioBottom = ratios[1];
				break;
			}
			
			case 10100:
				this.swapImagesAndRatios();
				break;
				
			case 10030:
				m_IsReviewImageNeeded = (Boolean)msg.obj;
				break;
			
			case 10020:
				this.updateHumanJointMaskType();
				break;
			
			// Applies a queued mask type only if one is still pending; storing a type clears the
			// pending one.
			case 10060:
				if (m_PendingHumanJointMaskType != null)
					updateHumanJointMaskType(m_PendingHumanJointMaskType, true);
				break;
				
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	
	// Initialize
	@Override protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		if (DISABLE_ZSL)
			LOG.W(TAG, "initializeOverride() - Need to disable ZSL");
		
		// prepare video resolution provider
		m_DualCaptureVideoResolutionProvider = new DualCaptureVideoResolutionProvider(this.getCameraActivity());
		
		// setup camera events
		CameraThread cameraThread = this.getCameraThread();
		// On camera closing with a Main primary, the secondary closes right away. With a Front
		// primary only the state moves, and the close waits for cameraClosedEvent.
		cameraThread.cameraClosingEvent.addHandler(new EventHandler<EventArgs>()
		{
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				// check state
				if (!isDualCameraEnabled.getValue())
					return;
				
				// process camera state
				switch (m_State)
				{
					case DualPrimaryMain:
					case DualPrimaryMainOpening:
					case DualPrimaryMainStarting:
					case DualPrimaryMainStopped:
					case DualPrimaryMainTakingPicture:
						changeStateTo(DualCameraState.DualPrimaryMainClosing);
						closeSecondaryCamera(false);
						break;
					
					case DualPrimaryFront:
					case DualPrimaryFrontOpening:
					case DualPrimaryFrontStarting:
					case DualPrimaryFrontStopped:
					case DualPrimaryFrontTakingPicture:
						changeStateTo(DualCameraState.DualPrimaryFrontClosing);
						break;
				}
			}
		});
		// Finishes closes that the closing event started, once the primary camera is closed.
		cameraThread.cameraClosedEvent.addHandler(new EventHandler<EventArgs>()
		{
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				// check state
				if (!isDualCameraEnabled.getValue())
					return;
				
				// process camera state
				switch (m_State)
				{
					case DualPrimaryMainClosing:
						changeStateTo(DualCameraState.DualPrimaryMainClosed);
						break;
					
					// Front-primary closes happen here, after the primary camera has gone.
					case DualPrimaryFrontClosing:
						closeSecondaryCamera(false);
						changeStateTo(DualCameraState.DualPrimaryFrontClosed);
						break;
				}
			}
		});
		// Sets the human-joint support property on the first open that yields a controller, then
		// removes itself so it runs once.
		cameraThread.cameraOpenEvent.addHandler(new EventHandler<EventArgs>()
		{
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				// get camera
				CameraController camera = getCameraController();
				if (camera != null)
				{
					// check human-joint support state
					SupportState supportState = SupportState.NOT_SUPPORT;
					if (!FeatureConfig.canEnableHumanJoint())
						supportState = SupportState.NOT_SUPPORT;
					else
					{
						String keyValue = camera.getStringCameraParameter("human-joint-mode");
						if (keyValue!=null)
							supportState = SupportState.SUPPORT;
						else
							supportState = SupportState.SUPPORT;
					}
					
					LOG.V(TAG, "Human-joint mode is ", supportState);
					setReadOnlyProperty(IDualCameraController.PROPERTY_HUMAN_JOINT_SUPPORT_STATE, supportState);
					cameraThread.cameraOpenEvent.removeHandler(this);
				}
			}
		});
		// When the primary reopens after a close, its type picks the Front- or Main-primary
		// opening state. For a Main primary in front-first human-joint capture, the secondary is
		// opened here, before the primary preview starts.
		cameraThread.cameraOpeningEvent.addHandler(new EventHandler<CameraDeviceEventArgs>()
		{
			@Override public void onEventReceived(Event<CameraDeviceEventArgs> event, Object source, CameraDeviceEventArgs e)
			{
				// check state
				if (!isDualCameraEnabled.getValue())
					return;
				
				// process camera state
				switch (m_State)
				{
					case DualPrimaryMainClosed:
					case DualPrimaryFrontClosed:
						if (e.cameraType == CameraType.Front)
							changeStateTo(DualCameraState.DualPrimaryFrontOpening);
						else
						{
							if (OPEN_FRONT_CAM_FIRST_IN_HUMAN_JOINT &&
								captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint))
							{
								LOG.W(TAG, "onEventReceived() - Open front camera first for human joint capture");
								openSecondaryCamera(selectSecondaryCamera());
							}
							changeStateTo(DualCameraState.DualPrimaryMainOpening);
						}
						break;
					
					// Same early secondary open during the initial MainToDual entry.
					case MainToDual:
						if (OPEN_FRONT_CAM_FIRST_IN_HUMAN_JOINT &&
							captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint))
						{
							LOG.W(TAG, "onEventReceived() - Open front camera first for human joint capture");
							openSecondaryCamera(selectSecondaryCamera());
						}
						break;
				}
			}
		});
		// Before a front camera takes a dual-mode picture, 'save_mirror' is set and the change is
		// reported so the camera thread applies it.
		cameraThread.preparingParamsBeforeTakingPictureEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>()
		{
			@Override public void onEventReceived(Event<CameraParamsSetupEventArgs> event, Object sender, CameraParamsSetupEventArgs e)
			{
				// check state
				if (!isDualCameraEnabled.getValue())
					return;
				
				// check camera
				if (!e.cameraType.isFrontCamera())
					return;
				
				// set parameter
				e.cameraController.setCameraParameter("save_mirror", "true");
				
				// notify
				e.notifyParameterChanged();
			}
		});
		// During entry, preview starting opens the opposite camera as secondary. In the opening
		// states it starts the secondary preview and settles the state. From Stopped or
		// TakingPicture it only moves to Starting, so previewStartedEvent resumes the secondary.
		cameraThread.previewStartingEvent.addHandler(new EventHandler<EventArgs>()
		{
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				// check state
				if (!isDualCameraEnabled.getValue())
					return;
				
				// process camera state
				switch (m_State)
				{
					case MainToDual:
						openSecondaryCamera(CameraType.Front);
						break;
						
					case FrontToDual:
						openSecondaryCamera(CameraType.Main);
						break;
					
					case DualPrimaryMainOpening:
						if (startSecondaryPreview(CameraType.Front))
							changeStateTo(DualCameraState.DualPrimaryMain);
						break;
						
					case DualPrimaryMainStopped:
					case DualPrimaryMainTakingPicture:
						changeStateTo(DualCameraState.DualPrimaryMainStarting);
						break;
					
					case DualPrimaryFrontOpening:
						if (startSecondaryPreview(CameraType.Main))
							changeStateTo(DualCameraState.DualPrimaryFront);
						break;
					
					case DualPrimaryFrontStopped:
					case DualPrimaryFrontTakingPicture: 
						changeStateTo(DualCameraState.DualPrimaryFrontStarting);
						break;
				}
			}
		});
		// Once preview has started, switches and restarts finish by starting the secondary preview
		// of the opposite type, and a finished switch also releases the preserved cameras.
		cameraThread.previewStartedEvent.addHandler(new EventHandler<EventArgs>()
		{
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				// check state
				if (!isDualCameraEnabled.getValue())
					return;
				
				// process camera state
				CameraType cameraType = null;
				switch (m_State)
				{
					case DualPrimaryMainToFrontSwitching:
						cameraType = CameraType.Main;
						if (startSecondaryPreview(cameraType))
						{
							changeStateTo(DualCameraState.DualPrimaryFront);
							endPreserveCameras();
						}
						break;
					
					case DualPrimaryFrontToMainSwitching:
						cameraType = CameraType.Front;
						if (startSecondaryPreview(cameraType))
						{
							changeStateTo(DualCameraState.DualPrimaryMain);
							endPreserveCameras();
						}
						break;
					
					case DualPrimaryMainStarting:
						cameraType = CameraType.Front;
						if (startSecondaryPreview(cameraType))
							changeStateTo(DualCameraState.DualPrimaryMain);
						break;
					
					case DualPrimaryFrontStarting:
						cameraType = CameraType.Main;
						if (startSecondaryPreview(cameraType))
							changeStateTo(DualCameraState.DualPrimaryFront);
						break;
				}
			}
		});
		// With a Main primary, the secondary preview stops while the primary is still stopping.
		// With a Front primary it waits for previewStoppedEvent.
		cameraThread.previewStoppingEvent.addHandler(new EventHandler<EventArgs>()
		{
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				// check state
				if (!isDualCameraEnabled.getValue())
					return;
				
				// process camera state
				switch (m_State)
				{
					case DualPrimaryMain:
						changeStateTo(DualCameraState.DualPrimaryMainStopping);
						stopSecondaryPreview();
						break;
						
					case DualPrimaryFront:
						changeStateTo(DualCameraState.DualPrimaryFrontStopping);
						break;
				}
			}
		});
		cameraThread.previewStoppedEvent.addHandler(new EventHandler<EventArgs>()
		{
			public void onEventReceived(Event<EventArgs> event, Object source, EventArgs e)
			{
				// check state
				if (!isDualCameraEnabled.getValue())
					return;
				
				// process camera state
				switch (m_State)
				{
					case DualPrimaryMainStopping:
						changeStateTo(DualCameraState.DualPrimaryMainStopped);
						break;
					
					case DualPrimaryFrontStopping:
						stopSecondaryPreview();
						changeStateTo(DualCameraState.DualPrimaryFrontStopped);
						break;
				}
			}
		});
		// For recording in dual mode, the recorder gets no camera, video source 2
		// (MediaRecorder.VideoSource.SURFACE) and an orientation hint relative to Landscape. If
		// the capture rotation's deviceOrientation is 0 and Landscape's is 90, the -90 wraps to
		// 270.
		cameraThread.preparingParamsBeforeRecording.addHandler(new EventHandler<MediaRecorderParamsSetupEventArgs>()
		{
			@Override public void onEventReceived(Event<MediaRecorderParamsSetupEventArgs> event, Object source, MediaRecorderParamsSetupEventArgs e)
			{
				// check state
				if (!isDualCameraEnabled.getValue())
					return;

				//set video source
				int defaultRotation = cameraThread.captureRotation.getValue().deviceOrientation - UIRotation.Landscape.deviceOrientation;
				if (defaultRotation < 0)
					defaultRotation += 360;
				LOG.V(TAG, "Set video source: 2, set orientation: ", defaultRotation);
				
				e.mediaRecorderParameters.setCamera(null);
				e.mediaRecorderParameters.setOrientationHint(defaultRotation);
				e.mediaRecorderParameters.setVideoSource(2);
				
				// set parameter
				if (m_AudioManager!=null) {
					LOG.V(TAG, "Set DUAL_CAPTURE=ON");
					m_AudioManager.setParameters("DUAL_CAPTURE=ON");
				}
			}
		});
		
		// After every preview start in dual mode, the FPS range is set again to 7500..23000.
		cameraThread.preparingParamsAfterPreviewStartEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>()
		{
			@Override public void onEventReceived(Event<CameraParamsSetupEventArgs> event, Object sender, CameraParamsSetupEventArgs e)
			{
				// check state
				if (!isDualCameraEnabled.getValue())
					return;
				
				// setup preview FPS range
				e.cameraController.setPreviewFpsRange(7500, 23000);
				// notify
				e.notifyParameterChanged();
			}
		});
		
		// Before each primary preview start, human-joint mode is written to the primary without
		// applying and to the secondary with applying; in video mode stabilization is also turned
		// off.
		cameraThread.preparingParamsBeforePreviewStartEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>()
		{
			@Override public void onEventReceived(Event<CameraParamsSetupEventArgs> event, Object sender, CameraParamsSetupEventArgs e)
			{
				// check state
				if (!isDualCameraEnabled.getValue())
					return;
				
				// setup human-joint parameters
				setupHumanJointParameters(e.cameraController, null, false);
				CameraController controller = DualCameraController.this.cameraController.getValue();
				if(controller != null)
				{
					setupHumanJointParameters(controller, null, true);
				}
				
				// disable video stabilization
				if (cameraThread.mode.getValue() == CameraMode.Video)
				{
					LOG.V(TAG, "Disable video stabilization");
					e.cameraController.setVideoStabilization(false);
				}

				if (DISABLE_ZSL)
				{
					e.cameraController.setCameraParameter("", "off");
				}

				if (DisplayDevice.isMTKPlatform())
				{
					LOG.V(TAG, "Switch to non zsd mode");
					e.cameraController.setCameraParameter("", "off");
				}

				e.cameraController.setPreviewFpsRange(false, 7500, 23000);
				
				// notify
				e.notifyParameterChanged();
			}
		});
		
		// check recording state
		cameraThread.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
		{
			// The recording state controls the surface through which the OpenGL viewfinder feeds
			// the recorder.
			public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e)
			{
				// check state
				if (!isDualCameraEnabled.getValue())
					return;
				
				switch (e.newValue)
				{
					// When recording starts, the recorder's input surface is added to the
					// viewfinder at the video resolution; failures are only logged.
					case Started:
					{
						LOG.V(TAG, "onPropertyChanged() - Attach record surface");
						try
						{
							Surface recordSurface = cameraThread.getMediaRecorder().getSurface();
							IOpenGLViewfinder viewFinder = getUIComponent(IOpenGLViewfinder.class);
							Resolution videoResolution = (m_CaptureResolutionManager != null ? m_CaptureResolutionManager.videoResolution.getValue() : null);
							if (viewFinder == null)
								LOG.E(TAG, "onPropertyChanged() - No IViewFinder3D interface");
							else if (videoResolution == null)
								LOG.E(TAG, "onPropertyChanged() - No video resolution");
							else
							{
								m_RenderingSurfaceHandle = viewFinder.addPreviewSurface(recordSurface, videoResolution.getWidth(), videoResolution.getHeight(), 0);
							}
						}
						catch (Throwable ex)
						{
							LOG.E(TAG, "onPropertyChanged() - getHtcRecordSurface", ex);
						}
						break;
					}
					case Preparing:
					case Reviewing:
					case Ready:
					{
						// Arriving straight from Stopping, a still-valid surface handle is closed.
						if (e.oldValue == RecordingState.Stopping)
						{
							// release rendering surface handle
							if (CloseableHandle.isValid(m_RenderingSurfaceHandle))
							{
								LOG.V(TAG, "onPropertyChanged() - Detach record surface");
								m_RenderingSurfaceHandle = CloseableHandle.close(m_RenderingSurfaceHandle, 4);
							}
						}
						break;
					}
					
					// On Stopping, the secondary preview is stopped by passing through the
					// Stopping state that stopSecondaryPreview requires, and it ends in Stopped.
					case Stopping:
					{
						// process camera state
						switch (m_State)
						{
							case DualPrimaryMain:
								changeStateTo(DualCameraState.DualPrimaryMainStopping);
								stopSecondaryPreview();
								changeStateTo(DualCameraState.DualPrimaryMainStopped);
								break;
								
							case DualPrimaryFront:
								changeStateTo(DualCameraState.DualPrimaryFrontStopping);
								stopSecondaryPreview();
								changeStateTo(DualCameraState.DualPrimaryFrontStopped);
								break;
						}
						
						// release rendering surface handle
						if (CloseableHandle.isValid(m_RenderingSurfaceHandle))
						{
							LOG.V(TAG, "onPropertyChanged() - Detach record surface");
							m_RenderingSurfaceHandle = CloseableHandle.close(m_RenderingSurfaceHandle, 4);
						}
						break;
					}
				}
			}
		});
	}
	
	
	// Link to UI
	final void link(DualCameraUI ui)
	{
		// Reposts itself onto the dependency thread, so m_UI is only written there.
		if (!this.isDependencyThread())
		{
			invokeAsync(new Runnable()
			{
				@Override public void run()
				{
					link(ui);
				}
			});
			return;
		}
		m_UI = ui;
	}
	
	
	// Link to components
	private void linkToComponents()
	{
		// scene controller
		if (m_SceneController == null)
		{
			// Each component is looked up once and kept; a missing one is logged and left null.
			m_SceneController = this.getCameraThreadComponent(ISceneController.class);
			if (m_SceneController == null)
				LOG.E(TAG, "linkToComponents() - Cannot find ISceneController interface");
		}
		
		// effect controller
		if (m_EffectController == null)
		{
			m_EffectController = this.getCameraThreadComponent(IEffectController.class);
			if (m_EffectController == null)
				LOG.E(TAG, "linkToComponents() - Cannot find IEffectController interface");
		}
		
		// image settings controller
		if (m_ImageSettingsController == null)
		{
			m_ImageSettingsController = this.getCameraThreadComponent(IImageSettingsController.class);
			if (m_ImageSettingsController == null)
				LOG.E(TAG, "linkToComponents() - Cannot find IImageSettingsController interface");
		}
		
		// initialize operation time-out controller
		if (m_OperationTimeoutController == null) {
			m_OperationTimeoutController = this.getCameraThreadComponent(IOperationTimeoutController.class);
			if (m_OperationTimeoutController == null) {
				LOG.E(TAG, "linkToComponents() - Cannot find IOperationTimeoutController interface");
			}
		}
		
		// audio manager
		if (m_AudioManager == null) {
			m_AudioManager = this.getCameraThreadComponent(IAudioManager.class);
			if (m_AudioManager == null) {
				LOG.W(TAG, "linkToComponents() - Cannot find IAudioManager interface");
			}
		}
		
		// camera device manager
		if (m_CameraDeviceManager == null) {
			m_CameraDeviceManager = this.getCameraThreadComponent(ICameraDeviceManager.class);
			if (m_CameraDeviceManager == null) {
				LOG.E(TAG, "linkToComponents() - Cannot find ICameraDeviceManager interface");
			}
		}
		
		// capture resolution manager
		if (m_CaptureResolutionManager == null)
		{
			m_CaptureResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
			if (m_CaptureResolutionManager == null)
				LOG.E(TAG, "linkToComponents() - Cannot find ICaptureResolutionManager interface");
		}
	}
	
	
	// Human-joint library is not available
	private static synchronized boolean loadHumanJointLibrary()
	{
		return false;
	}
	
	
	// Called when half-split image saved
	private void onHalfSplitImageSaved(boolean success, SaveHalfSplitImageTask task)
	{
		if (success)
		{
			// The saved URI is kept so a re-save in this capture deletes it, and the review
			// bitmaps go to the UI with a success flag.
			m_PreviousHalfSplitImageContentUri = task.getSavedMediaInfo().contentUri;
			LOG.V(TAG, "onHalfSplitImageSaved() - Content URI : ", m_PreviousHalfSplitImageContentUri);
			sendMessage(m_UI, 10011, 0, 0, new Object[] { Boolean.TRUE, task.reviewBitmaps });
		}
		else
		{
			LOG.E(TAG, "onHalfSplitImageSaved() - Save failed");
			m_PreviousHalfSplitImageContentUri = null;
			sendMessage(m_UI, 10011, 0, 0, new Object[] { Boolean.FALSE, null });
			// A failed save ends the capture at once.
			this.completeCapture();
		}
	}
	
	
	// Called when preview texture created.
	private void onPreviewTextureCreated(ExternalOESTexture texture)
	{
		LOG.V(TAG, "onPreviewTextureCreated()");
		
		// set property
		this.setReadOnlyProperty(PROPERTY_SECONDARY_PREVIEW_TEXTURE, texture);
		
		// check state
		if (!this.isDualCameraEnabled.getValue())
			return;
		
		// process camera state
		boolean endPreserve = false;
		// The switching states fall through into the matching group and also release the preserved
		// cameras at the end.
		switch (m_State)
		{
			case DualPrimaryFrontToMainSwitching:
				endPreserve = true;
			case MainToDual:
			case DualPrimaryMainOpening:
			case DualPrimaryMainStarting:
				// If the primary preview runs, the secondary starts at once. Otherwise the state
				// drops back to Stopped and the secondary is only opened, so preview events can
				// start it later. If that open fails or the primary camera is gone, the state
				// becomes Closed.
				if (this.getCameraThread().isPreviewStarted.getValue())
				{
					// start secondary preview
					startSecondaryPreview(CameraType.Front);
					this.changeStateTo(DualCameraState.DualPrimaryMain);
				}
				else
				{
					LOG.W(TAG, "onPreviewTextureCreated() - Preview is not started, skip start secondary preview");
					if(getCameraThread().getCameraController() != null)
					{
						//recover state
						changeStateTo(DualCameraState.DualPrimaryMainStopped);
						//open camera
						CameraOpenFailedReason failedReason = openSecondaryCamera(CameraType.Front);
						if(failedReason != null)
						{
							LOG.E(TAG, "onPreviewAdapterCreated() - Fail to open secondary camera");
							changeStateTo(DualCameraState.DualPrimaryMainClosed);
						}
					}
					else
					{
						//if primary is close, secondary should close, too
						changeStateTo(DualCameraState.DualPrimaryMainClosed);
					}
				}
				break;
			
			case DualPrimaryMainToFrontSwitching:
				endPreserve = true;
			case FrontToDual:
			case DualPrimaryFrontOpening:
			case DualPrimaryFrontStarting:
				if (this.getCameraThread().isPreviewStarted.getValue())
				{
					// start secondary preview
					startSecondaryPreview(CameraType.Main);
					this.changeStateTo(DualCameraState.DualPrimaryFront);
				}
				else
				{
					LOG.W(TAG, "onPreviewTextureCreated() - Preview is not started, skip start secondary preview");
					if(getCameraThread().getCameraController() != null)
					{
						//recover state
						changeStateTo(DualCameraState.DualPrimaryFrontStopped);
						//open camera
						CameraOpenFailedReason failedReason = openSecondaryCamera(CameraType.Main);
						if(failedReason != null)
						{
							LOG.E(TAG, "onPreviewTextureCreated() - Fail to open secondary camera");
							changeStateTo(DualCameraState.DualPrimaryFrontClosed);
						}
					}
					else
					{
						//if primary is close, secondary should close, too
						changeStateTo(DualCameraState.DualPrimaryFrontClosed);
					}
				}
				break;
		}
		
		// end preserve camera
		if (endPreserve)
			this.endPreserveCameras();
	}
	
	// Called when preview texture destroyed.
	private void onPreviewTextureDestroyed()
	{
		LOG.V(TAG, "onPreviewTextureDestroyed()");

		// clear property
		this.setReadOnlyProperty(PROPERTY_SECONDARY_PREVIEW_TEXTURE, null);

		// process camera state
		switch (m_State)
		{
			// Losing the texture stops the secondary preview. The state then becomes Starting
			// while the primary preview still runs, so a later start event or texture creation can
			// resume it; otherwise it becomes Stopped.
			case DualPrimaryMain:
				LOG.W(TAG, "onPreviewTextureDestroyed() - Stop secondary preview");
				changeStateTo(DualCameraState.DualPrimaryMainStopping);
				stopSecondaryPreview();
				if (this.getCameraThread().isPreviewStarted.getValue())
					changeStateTo(DualCameraState.DualPrimaryMainStarting);
				else
					changeStateTo(DualCameraState.DualPrimaryMainStopped);
				break;
				
			case DualPrimaryFront:
				LOG.W(TAG, "onPreviewTextureDestroyed() - Stop secondary preview");
				changeStateTo(DualCameraState.DualPrimaryFrontStopping);
				stopSecondaryPreview();
				if (this.getCameraThread().isPreviewStarted.getValue())
					changeStateTo(DualCameraState.DualPrimaryFrontStarting);
				else
					changeStateTo(DualCameraState.DualPrimaryFrontStopped);
				break;
		}
	}
	
	
	// Called when primary camera JPEG picture received.
	private void onPrimaryJpegReceived(CaptureHandle captureHandle, byte[] pictureData)
	{
		// check capture handle
		if (m_CaptureHandle != captureHandle) {
			LOG.E(TAG, "onPrimaryJpegReceived() - Invalid capture handle, drop picture");
			return;
		}
		// Only the first primary JPEG of a capture counts.
		if (m_IsPrimaryJpegReceived) {
			LOG.E(TAG, "onPrimaryJpegReceived() - JPEG data was already received, drop picture");
			return;
		}

		// log
		LOG.V(TAG, "onPrimaryJpegReceived()");

		// stop JPEG timeout timer
		if (m_PrimaryJpegTimeoutHandle != null) {
			m_OperationTimeoutController.stopTimer(m_PrimaryJpegTimeoutHandle);
			m_PrimaryJpegTimeoutHandle = null;
		}

		// save JPEG
		m_IsPrimaryJpegReceived = true;
		m_PrimaryJpeg = pictureData;

		// Toggle pending secondary camera processing.
		if (captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint) && 
			m_IsSecondaryProcessingPending && m_IsSecondaryAFSupported) {
			// A secondary JPEG that arrived first was parked; replaying it now starts the
			// infinity-focus shot. The final-image check below then runs only if the infinity JPEG
			// is present or not needed.
			onSecondaryJpegReceived(captureHandle, m_SecondaryJpeg);
		}

		// process final image
		if (m_IsSecondaryJpegReceived && (!captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint) || !m_IsSecondaryAFSupported || m_SecondaryInfJpeg != null))
			processFinalImage();
	}
	
	
	/**
	 * Keeps the latest objects only in dual mode; processHumanJointImage turns them into primary
	 * face info.
	 */
	private void onPrimaryObjectDetected(ObjectTrackingInfo[] objects)
	{
		// check state
		if (this.isDualCameraEnabled.getValue())
		{
			m_LastPrimaryObjects = objects;
		}
	}
	
	
	// Called when primary camera shutter received
	private void onPrimaryShutterReceived(CaptureHandle captureHandle)
	{
		// check capture handle
		if (m_CaptureHandle != captureHandle)
		{
			LOG.E(TAG, "onPrimaryShutterReceived() - Invalid capture handle");
			return;
		}
		
		// log
		LOG.V(TAG, "onPrimaryShutterReceived()");
		
		// determine whether need to play shutter sound
		if (!captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint) ||
			!m_IsSecondaryAFSupported)
		{
			// In human-joint capture with secondary autofocus the primary shutter is silent, and
			// the sound plays on the infinity-focus shutter instead.
			if (this.getCameraThread().isShutterSoundNeeded())
				this.getCameraThread().playShutterSound();
		}
		
		// send message
		sendMessage(m_UI, 10006);
	}
	
	
	// Called when secondary camera JPEG picture (with infinity distance) received.
	private void onSecondaryInfJpegReceived(CaptureHandle captureHandle, byte[] pictureData)
	{
		// check capture handle
		if (m_CaptureHandle != captureHandle)
		{
			LOG.E(TAG, "onSecondaryInfJpegReceived() - Invalid capture handle, drop picture");
			return;
		}
		// Only the first infinity JPEG counts; a null m_SecondaryInfJpeg means it is still
		// missing.
		if (m_SecondaryInfJpeg != null)
		{
			LOG.E(TAG, "onSecondaryInfJpegReceived() - JPEG data was already received, drop picture");
			return;
		}
		
		// log
		LOG.V(TAG, "onSecondaryInfJpegReceived()");
		
		// save JPEG
		m_SecondaryInfJpeg = pictureData;
		
		// process final image
		if (m_IsPrimaryJpegReceived)
			processFinalImage();
	}
	
	
	// Called when secondary camera JPEG picture received.
	private void onSecondaryJpegReceived(CaptureHandle captureHandle, byte[] pictureData)
	{
		// check capture handle
		if (m_CaptureHandle != captureHandle)
		{
			LOG.E(TAG, "onSecondaryJpegReceived() - Invalid capture handle, drop picture");
			return;
		}
		if (m_IsSecondaryJpegReceived)
		{
			LOG.E(TAG, "onSecondaryJpegReceived() - JPEG data was already received, drop picture");
			return;
		}

		// Check primary JPEG data.
		if (captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint) && !m_IsPrimaryJpegReceived && m_IsSecondaryAFSupported) {
			// In human-joint autofocus capture the secondary JPEG waits for the primary: it is
			// stored and the pending flag is set. The received flag stays false so the replay from
			// onPrimaryJpegReceived passes the duplicate check.
			LOG.W(TAG, "onSecondaryJpegReceived() - Primary JPEG data doesn't receive yet, pending until primary JPEG to be received");
			m_IsSecondaryProcessingPending = true;
			m_SecondaryJpeg = pictureData;
			return;
		}
		
		// log
		LOG.V(TAG, "onSecondaryJpegReceived()");

		// stop JPEG timeout timer
		if (m_SecondaryJpegTimeoutHandle != null) {
			m_OperationTimeoutController.stopTimer(m_SecondaryJpegTimeoutHandle);
			m_SecondaryJpegTimeoutHandle = null;
		}
		
		// save JPEG
		m_IsSecondaryJpegReceived = true;
		m_SecondaryJpeg = pictureData;
		
		// Copies the accelerometer near the infinity shot under the array's lock.
		synchronized (m_LastAccelerometerValues)
		{
			System.arraycopy(m_LastAccelerometerValues, 0, m_InfPictureAccelerometerValues, 0, m_LastAccelerometerValues.length);
		}

		// Take infinity picture.
		if (captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint) && !cameraController.isNull() && m_IsSecondaryAFSupported) {
			// The infinity-focus step switches the secondary camera to manual scene with a preview
			// restart, reads its manual focus range and sets focus one past the maximum. It then
			// waits 300 ms and takes a second picture whose JPEG goes to
			// onSecondaryInfJpegReceived.
			CameraController secondaryCamController = cameraController.getValue();

			// get current scene mode
			m_PreviousSceneMode = secondaryCamController.getSceneMode();

			// change to manual mode
			LOG.W(TAG, "onSecondaryJpegReceived() - Change to manual scene, previous scene mode : " + m_PreviousSceneMode);
			secondaryCamController.stopPreview();
			secondaryCamController.setSceneMode("manual");
			secondaryCamController.doSetCameraParameters();
			secondaryCamController.startPreview();
			
			// get manual focus range
			int minFocus;
			int maxFocus;
			// Parameters are refreshed so min-focus and max-focus reflect manual mode; if reading
			// them fails, the range falls back to [0, 1], which gives focus 2.
			try {
				secondaryCamController.updateCameraParameters();
				minFocus = secondaryCamController.getIntCameraParameter("min-focus");
				maxFocus = secondaryCamController.getIntCameraParameter("max-focus");
			}
			catch (Throwable ex) {
				LOG.E(TAG, "onSecondaryJpegReceived() - Fail to get manual focus range", ex);
				minFocus = 0;
				maxFocus = 1;
			}
			LOG.V(TAG, "onSecondaryJpegReceived() - Manual focus range : [", minFocus, ", ", maxFocus, "]");
			
			// set manual focus
			LOG.W(TAG, "onSecondaryJpegReceived() - Change manual focus steps to " + (maxFocus + 1));
			m_InfinityFocusSteps = maxFocus + 1;
			secondaryCamController.setCameraParameter("focus", m_InfinityFocusSteps);
			secondaryCamController.doSetCameraParameters();
			
			// wait before taking the infinity-focus picture
			try {
				Thread.sleep(300);
			}
			catch (InterruptedException ex) {
				LOG.E(TAG, "onSecondaryJpegReceived() - Interrupted");
			}
			
			// take picture with infinity focus
			LOG.W(TAG, "onSecondaryJpegReceived() - Take secondary picture with infinity focus");
			try
			{
				// The shutter sound skipped on the primary shutter plays here.
				secondaryCamController.takePicture(new CameraController.ShutterCallback() {
					@Override public void onShutter(boolean bCaptureReject)
					{
						if (getCameraThread().isShutterSoundNeeded())
							getCameraThread().playShutterSound();
					}
				}, null, new CameraController.PictureCallback() {
					@Override public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController)
					{
						onSecondaryInfJpegReceived(captureHandle, pictureInfo.data);
					}
				});
				// The final image is left to onSecondaryInfJpegReceived.
				return;
			}
			catch (Throwable ex) {
				// If the infinity takePicture throws, it is logged and control falls through to
				// the final-image check below.
				LOG.E(TAG, "onSecondaryJpegReceived() - Fail to take picture with infinity focus", ex);
			}
		}
		
		// process final image
		if (m_IsPrimaryJpegReceived)
			processFinalImage();
	}
	
	
	// Called when switching to another camera
	private void onSwitchingCamera(CameraType cameraType)
	{
		// check state
		if (!isDualCameraEnabled.getValue())
		{
			LOG.W(TAG, "onSwitchingCamera() - Not dual-camera mode");
			return;
		}
		
		// check camera device manager
		if (m_CameraDeviceManager == null)
		{
			LOG.E(TAG, "onSwitchingCamera() - Not ICameraDeviceManager interface");
			return;
		}
		
		// check state
		switch (m_State)
		{
			// Only a settled dual state can switch. The switching state it enters is finished by
			// previewStartedEvent or onPreviewTextureCreated.
			case DualPrimaryMain:
				this.changeStateTo(DualCameraState.DualPrimaryMainToFrontSwitching);
				break;
			
			case DualPrimaryFront:
				this.changeStateTo(DualCameraState.DualPrimaryFrontToMainSwitching);
				break;
				
			default:
				LOG.W(TAG, "onSwitchingCamera() - Invalid state: " + m_State + ", skip");
				return;
		}
		
		// log
		LOG.V(TAG, "onSwitchingCamera(", cameraType ,")");
		
		// get secondary camera
		CameraController secondaryCamera = this.cameraController.getValue();
		
		// preserve cameras to avoid initialization
		if (this.cameraType.checkValueEquality(cameraType)) {
			// When the target type equals the current secondary type, the two cameras trade roles,
			// so both are preserved to avoid re-initializing them; the handles are released once
			// the switch finishes.
			m_PrimaryCameraPreservationHandle = m_CameraDeviceManager.beginPreserveCamera(this.getCameraController());
			m_SecondaryCameraPreservationHandle = m_CameraDeviceManager.beginPreserveCamera(secondaryCamera);
		}
		else
		{
			LOG.W(TAG, "onSwitchingCamera() - Switch to unknown camera");
		}
		
		// check state
		switch (m_State)
		{
			case DualPrimaryMainToFrontSwitching:
			case DualPrimaryFrontToMainSwitching:
				// The secondary is closed without clearing its type.
				closeSecondaryCamera(false);
				break;
				
			default:
				LOG.W(TAG, "onSwitchingCamera() - Invalid state: " + m_State);
				break;
		}
	}
	
	
	// Open secondary camera.
	private CameraOpenFailedReason openSecondaryCamera(CameraType cameraType)
	{
		// check camera device manager
		if (m_CameraDeviceManager == null)
		{
			LOG.E(TAG, "openSecondaryCamera() - Not ICameraDeviceManager interface");
			// Returns null when an open is already running or the requested type is already open;
			// otherwise it returns the reason the device manager reports.
			return CameraOpenFailedReason.Unknown;
		}
		
		// check camera type
		if (cameraType == null)
		{
			LOG.E(TAG, "openSecondaryCamera() - No camera type");
			return CameraOpenFailedReason.InvalidCamera;
		}
		
		// check state
		if (m_IsOpeningCamera)
		{
			LOG.V(TAG, "openSecondaryCamera() - Secondary is opening");
			return null;
		}
		
		// check camera controller
		if (!this.cameraController.isNull()) {
			// An open secondary of a different type is not replaced.
			if (this.cameraType.equals(cameraType))
			{
				LOG.V(TAG, "openSecondaryCamera() - Secondary is open");
				return null;
			}
			else
			{
				LOG.E(TAG, "openSecondaryCamera() - Secondary is open, current camera type is " + this.cameraType);
				return CameraOpenFailedReason.InvalidCamera;
			}
		}
		
		// log
		LOG.W(TAG, "openSecondaryCamera(" + cameraType + ")");
		
		// update state
		m_IsOpeningCamera = true;
		
		// stop primary preview first
		boolean restartPreview = false;
		// During entry, the primary preview is stopped around the open and restarted after it.
		switch (m_State)
		{
			case MainToDual:
			case FrontToDual:
			{
				CameraThread cameraThread = this.getCameraThread();
				if ((restartPreview = cameraThread.isPreviewStarted.getValue()))
				{
					LOG.V(TAG, "openSecondaryCamera() - Stop primary preview first");
					cameraThread.stopPreview();
				}
				break;
			}
		}
		
		// open camera
		Reference<CameraController> secondaryCameraRef = new Reference<CameraController>();
		CameraOpenFailedReason failReason = m_CameraDeviceManager.openCamera(cameraType, secondaryCameraRef);
		CameraController secondaryCamera = secondaryCameraRef.target;
		
		// update properties
		this.cameraType.setValue(propertyOwnerKey, cameraType);
		this.cameraController.setValue(propertyOwnerKey, secondaryCamera);
		
		// check camera opened or not
		if (secondaryCamera == null)
			LOG.E(TAG, "openSecondaryCamera() - Fail to open camera : " + failReason);
		
		// update state
		m_IsOpeningCamera = false;
		
		// setup parameters
		if (secondaryCamera != null)
		{
			// A newly opened secondary gets continuous-picture focus with default focus and
			// metering areas.
			secondaryCamera.setFocusMode("continuous-picture");
			secondaryCamera.setFocusAreas(null);
			secondaryCamera.setMeteringAreas(null);
			secondaryCamera.doSetCameraParameters();
		}
		
		// restart primary preview
		if (restartPreview)
		{
			LOG.V(TAG, "openSecondaryCamera() - Restart primary preview");
			this.getCameraThread().startPreview();
		}
		
		// complete
		return failReason;
	}


	// Process final picture
	private void processFinalImage()
	{
		// check state
		if (m_CaptureHandle == null) {
			// The callbacks can arrive in any order, so every precondition is checked again here.
			LOG.E(TAG, "processFinalImage() - No capture handle");
			return;
		}
		if (!m_IsPrimaryJpegReceived) {
			LOG.E(TAG, "processFinalImage() - Primary JPEG is not received yet");
			return;
		}
		if (!m_IsSecondaryJpegReceived) {
			LOG.E(TAG, "processFinalImage() - Secondary JPEG is not received yet");
			return;
		}
		if (captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint) && m_IsSecondaryAFSupported && m_SecondaryInfJpeg == null) {
			LOG.E(TAG, "processFinalImage() - Secondary infinity JPEG is not received yet");
			return;
		}
		
		sendMessage(m_UI, 10010);
		
		// get preview size
		Rect primarySurfaceRect = this.getCameraActivity().getPreviewSurfaceHitRect();
		int primarySurfaceWidth = primarySurfaceRect.width();
		int primarySurfaceHeight = primarySurfaceRect.height();
		
		// get JPEG pixel size
		Size primaryImageSize = ImageUtility.getPixelSize(m_PrimaryJpeg);
		Size secondaryImageSize = ImageUtility.getPixelSize(m_SecondaryJpeg);
		if (m_SecondaryPreviewBound == null)
			m_SecondaryPreviewBound = new RectF();
		if (m_SecondaryPreviewBorderBound == null)
			m_SecondaryPreviewBorderBound = new Rect();
		// The UI's secondary preview bound is moved by the surface origin so it is relative to the
		// preview surface before the rotation mapping.
		RectF secondaryPreviewBound = new RectF(m_UI.getPreviewBound());
		secondaryPreviewBound.offset(-primarySurfaceRect.left, -primarySurfaceRect.top);
		LOG.V(TAG, "processFinalImage() - tmpBound=", secondaryPreviewBound.left, ", ", secondaryPreviewBound.top, ", ", secondaryPreviewBound.right, ", ", secondaryPreviewBound.bottom);
		// Uses the same per-rotation mapping as getSecondaryImageBounds, writing to
		// m_SecondaryPreviewBound; in Landscape, a 4000-wide image over a 2000-wide surface
		// doubles every x.
		switch (this.getCameraThread().captureRotation.getValue())
		{
			case Landscape:
			{
				double scaleX = (double)primaryImageSize.width / primarySurfaceWidth;
				double scaleY = (double)primaryImageSize.height / primarySurfaceHeight;
				m_SecondaryPreviewBound.set(
					(float)(secondaryPreviewBound.left * scaleX),
					(float)(secondaryPreviewBound.top * scaleY),
					(float)(secondaryPreviewBound.right * scaleX),
					(float)(secondaryPreviewBound.bottom * scaleY));
				break;
			}
			case Portrait:
			{
				double scaleX = (double)primaryImageSize.width / primarySurfaceHeight;
				double scaleY = (double)primaryImageSize.height / primarySurfaceWidth;
				m_SecondaryPreviewBound.set(
					(float)(primaryImageSize.width - secondaryPreviewBound.bottom * scaleX),
					(float)(secondaryPreviewBound.left * scaleY),
					(float)(primaryImageSize.width - secondaryPreviewBound.top * scaleX),
					(float)(secondaryPreviewBound.right * scaleY));
				break;
			}
			case InverseLandscape:
			{
				double scaleX = (double)primaryImageSize.width / primarySurfaceWidth;
				double scaleY = (double)primaryImageSize.height / primarySurfaceHeight;
				m_SecondaryPreviewBound.set(
					(float)(primaryImageSize.width - secondaryPreviewBound.right * scaleX),
					(float)(primaryImageSize.height - secondaryPreviewBound.bottom * scaleY),
					(float)(primaryImageSize.width - secondaryPreviewBound.left * scaleX),
					(float)(primaryImageSize.height - secondaryPreviewBound.top * scaleY));
				
				break;
			}
			case InversePortrait:
			{
				double scaleX = (double)primaryImageSize.width / primarySurfaceHeight;
				double scaleY = (double)primaryImageSize.height / primarySurfaceWidth;
				m_SecondaryPreviewBound.set(
						(float)(secondaryPreviewBound.top * scaleX),
						(float)(primaryImageSize.height - secondaryPreviewBound.right * scaleY),
						(float)(secondaryPreviewBound.bottom * scaleX),
						(float)(primaryImageSize.height - secondaryPreviewBound.left * scaleY));
				break;
			}
		}
		// The border drawable is sized to the rounded bound plus 8 pixels per side.
		m_SecondaryPreviewBound.round(m_SecondaryPreviewBorderBound);
		m_SecondaryPreviewBorderBound.inset(-8, -8);
		m_SecondaryPreviewBorder.setBounds(m_SecondaryPreviewBorderBound);
		
		// check storage state
		Bitmap[] reviewBitmaps = null;
		// Without DCF counters nothing is built and the capture is reported as failed.
		if (m_DirectoryCounter != null && m_FileCounter != null)
		{
			Bitmap jointBitmap = null;
			boolean isReviewBitmapNeeded = m_IsReviewImageNeeded;
			SaveImageTask saveImageTask = null;
			try
			{
				// stop primary/secondary preview
				CameraController primaryCamController = this.getCameraController();
				if (primaryCamController != null) {
					// Both previews are stopped before the image work begins.
					primaryCamController.stopPreview();
				}
				if (!cameraController.isNull()) {
					cameraController.getValue().stopPreview();
				}
				
				// start timer
				Handle stitchTimerHandle = Profiler.startTimer("DualCamera.StitchImages.Start");
				
				// build final picture
				switch (this.captureStyle.getValue())
				{
					// Normal style draws the secondary as a picture-in-picture with a border on
					// the primary, and no review image is made for it.
					case Normal:
					{
						Hashtable<String, String> exifInfo = ImageUtility.extractExif(m_PrimaryJpeg);
						jointBitmap = processNormalDualCameraImage(m_PrimaryJpeg, m_SecondaryJpeg, m_SecondaryPreviewBound, true);
						isReviewBitmapNeeded = false;
						saveImageTask = new SaveBitmapImageTask(this.getCameraThread(), m_CaptureHandle, jointBitmap, exifInfo, m_DirectoryCounter, m_FileCounter);
						break;
					}
					// HalfSplit passes the secondary share (1 minus each primary ratio) and fills
					// a two-element review array when review is wanted. Its success message comes
					// later from onHalfSplitImageSaved.
					case HalfSplit:
					{
						Hashtable<String, String> exifInfo = ImageUtility.extractExif(m_PrimaryJpeg);
						if (isReviewBitmapNeeded)
						{
							reviewBitmaps = new Bitmap[2];
						}
						jointBitmap = this.processHalfSplitImage(m_PrimaryJpeg, m_SecondaryJpeg, 1.0f - m_SplitPrimaryRatioTop, 1.0f - m_SplitPrimaryRatioBottom, reviewBitmaps);
						saveImageTask = new SaveHalfSplitImageTask(this, m_CaptureHandle, m_PreviousHalfSplitImageContentUri, jointBitmap,
									reviewBitmaps, exifInfo, m_DirectoryCounter, m_FileCounter);
						break;
					}
					case HumanJoint:
					{
						// allocate buffers
						ByteBuffer jointImageBuffer = ByteBuffer.allocateDirect(primaryImageSize.width * primaryImageSize.height * 4);
						// The joint image gets 4 bytes per primary pixel for ARGB_8888, and the
						// encoded secondary output gets one byte per secondary pixel.
						ByteBuffer encodedSecondaryImageBuffer = ByteBuffer.allocateDirect(secondaryImageSize.width * secondaryImageSize.height);
						Reference<Integer> encSecondaryImageBytesRef = new Reference<Integer>();
						Reference<Integer> encSecondaryMaskBytesRef = new Reference<Integer>();
						Reference<Integer> engineVersionRef = new Reference<Integer>();
						// The first of the three bounds is the mapped preview bound. The native
						// call may fill the others, and the third is then overwritten with the
						// stable face when one was parsed.
						Rect[] secondaryBounds = new Rect[3];
						secondaryBounds[0] = new Rect();
						secondaryBounds[1] = new Rect();
						secondaryBounds[2] = new Rect();
						m_SecondaryPreviewBound.round(secondaryBounds[0]);
						
						// build final picture
						float[] lastAccelerometerValues;
						float[] infAccelerometerValues;
						// The snapshots are cloned under the shared lock so sensor updates cannot
						// change them during the stitch.
						synchronized (m_LastAccelerometerValues) {
							lastAccelerometerValues = m_TakingPictureAccelerometerValues.clone();
							infAccelerometerValues = m_InfPictureAccelerometerValues.clone();
						}
						this.processHumanJointImage(jointImageBuffer, encodedSecondaryImageBuffer, engineVersionRef, encSecondaryImageBytesRef, encSecondaryMaskBytesRef, secondaryBounds, lastAccelerometerValues, infAccelerometerValues);
						// The joint bitmap has the primary size and is filled from the direct
						// buffer, which holds width*height ARGB pixels.
						jointBitmap = Bitmap.createBitmap(primaryImageSize.width, primaryImageSize.height, Bitmap.Config.ARGB_8888);
						jointBitmap.copyPixelsFromBuffer(jointImageBuffer);
						LOG.V(TAG, "processFinalImage() - Secondary image data size = ", encSecondaryImageBytesRef.target);
						LOG.V(TAG, "processFinalImage() - Mask image data size = ", encSecondaryMaskBytesRef.target);
						// The image and mask byte counts from the native call size the array
						// copied from the start of the encoded buffer.
						byte[] encSecondaryImageData = new byte[encSecondaryImageBytesRef.target + encSecondaryMaskBytesRef.target];
						encodedSecondaryImageBuffer.position(0);
						encodedSecondaryImageBuffer.get(encSecondaryImageData);
						LOG.V(TAG, "processFinalImage() - Secondary image bounds = ", secondaryBounds[0]);
						saveImageTask = new SaveHumanJointImageTask(this.getCameraThread(), m_CaptureHandle, m_DirectoryCounter, m_FileCounter,
									(engineVersionRef.target != null ? engineVersionRef.target.intValue() : 0), jointBitmap, m_PrimaryJpeg, 
									m_SecondaryJpeg, m_SecondaryInfJpeg, encSecondaryImageData, encSecondaryMaskBytesRef.target.intValue(),
									secondaryBounds, lastAccelerometerValues, infAccelerometerValues, m_InfinityFocusSteps);
						break;
					}
				}
				
				// check timer
				Profiler.checkInterval(stitchTimerHandle, "DualCamera.StitchImages.End");
				
				// create review image
				if (isReviewBitmapNeeded && jointBitmap != null && reviewBitmaps == null)
				{
					// Builds a single review image: the screen size is taken in the capture
					// orientation and the joint bitmap is scaled to fit it. It is then rotated
					// 270, 180 or 90 degrees for Portrait, InverseLandscape and InversePortrait,
					// while Landscape stays as is. Only HumanJoint reaches this, because Normal
					// clears the flag and HalfSplit fills its own array.
					UIRotation rotation = this.getCameraThread().captureRotation.getValue();
					Size refScreenSize = (rotation.isPortrait() == UIRotation.SCREEN_ROTATION.isPortrait() ?
						new Size(ScreenResolution.CURRENT.actualWidth, ScreenResolution.CURRENT.actualHeight) :
						new Size(ScreenResolution.CURRENT.actualHeight, ScreenResolution.CURRENT.actualWidth));
					Size reviewSize = ImageUtility.getRatioStretchSize(refScreenSize, new Size(jointBitmap.getWidth(), jointBitmap.getHeight()));
					reviewBitmaps = new Bitmap[] {
						Bitmap.createScaledBitmap(jointBitmap, reviewSize.width, reviewSize.height, true)
					};
					
					// rotate review image
					switch (rotation)
					{
						case Portrait:
							reviewBitmaps[0] = ImageUtility.rotateBitmap(reviewBitmaps[0], 270, true);
							break;
						case InverseLandscape:
							reviewBitmaps[0] = ImageUtility.rotateBitmap(reviewBitmaps[0], 180, true);
							break;
						case InversePortrait:
							reviewBitmaps[0] = ImageUtility.rotateBitmap(reviewBitmaps[0], 90, true);
							break;
					}
				}
				
				// send completed message
				if(!captureStyle.equals(IDualCameraController.CaptureStyle.HalfSplit))
				{
					sendMessage(m_UI, 10011, 0, 0, new Object[] { Boolean.TRUE, reviewBitmaps });
				}
				else
				{
					//media save completed message will be sent when half split image is saved
					LOG.W(TAG, "processFinalImage() - Waiting for saving half-split image");
				}
			}
			catch (Throwable ex)
			{
				// A failure while building is reported to the UI as a failed review. A save task
				// created before the failure is still submitted below.
				LOG.E(TAG, "processFinalImage() - Fail to process final image", ex);
				sendMessage(m_UI, 10011, 0, 0, new Object[] { Boolean.FALSE, null });
			}
			
			// save final picture
			if (saveImageTask != null)
				getCameraThread().saveImage(saveImageTask);
		}
		else
		{
			// notify failure to camera controller
			getCameraThread().notifyTakingPictureFailed(m_CaptureHandle, CaptureFailedReason.Unknown);
			sendMessage(m_UI, 10009);
		}
	}
	
	/**
	 * Builds a half-split picture in which each camera fills one side and a slanted boundary runs
	 * from upWeight at one edge to lowerWeight at the other. The primary crop is decoded in
	 * parallel when the background worker takes the task. The crops are cached so a later call in
	 * the same capture reuses them.
	 */
	private Bitmap processHalfSplitImage(byte[] primPicData, byte[] secPicData, float upWeight, float lowerWeight, Bitmap[] reviewBitmaps) throws IOException
	{
		// round weight
		if (upWeight < 0.25f)
			upWeight = 0.25f;
		else if (upWeight + 0.25f > 1.0f) 
			upWeight = 0.75f;
		// Both weights are clamped to [0.25, 0.75], so 0.1 becomes 0.25 and 0.9 becomes 0.75.
		if (lowerWeight < 0.25f)
			lowerWeight = 0.25f;
		else if (lowerWeight + 0.25f > 1.0f) 
			lowerWeight = 0.75f;
		
		UIRotation captureRotation = this.getCameraThread().captureRotation.getValue();
		Size priSize = ImageUtility.getPixelSize(primPicData);
		Size secSize = ImageUtility.getPixelSize(secPicData);
		// The output takes the smaller width and height of the two pictures, so 4000x3000 with
		// 2688x1520 gives 2688x1520.
		Size comSize = new Size(Math.min(priSize.width, secSize.width), Math.min(priSize.height, secSize.height));
		Bitmap resultBitmap = Bitmap.createBitmap(comSize.width, comSize.height, Bitmap.Config.ARGB_8888);
		
		// The secondary's share runs from the smaller to the larger weight, and the primary gets
		// the complement. With weights 0.3 and 0.6, the secondary spans at most 0.6 of the frame
		// and the primary at most 0.7.
		float secScreenMinPer = Math.min(upWeight, lowerWeight);
		float secScreenMaxPer = Math.max(upWeight, lowerWeight);
		float priScreenMinPer = 1f - secScreenMaxPer;
		float priScreenMaxPer = 1f - secScreenMinPer;
		
		Rect priSrcRect = new Rect();
		Rect priDestRect = new Rect();
		Rect secSrcRect = new Rect();
		Rect secDestRect = new Rect();
		
		switch (captureRotation)
		{
			// primary camera is on the right
			case Landscape:
			{
				// primary image source rect
				if (m_PrimaryBitmap == null)
				{
					// The Landscape primary crop is a strip that ends at 75% of the width and is
					// as wide as the primary's largest share; with width 4000 and share 0.7 it
					// covers x 200..3000. A negative left edge is shifted back to 0.
					int srcRight = (int)(priSize.width * 0.75d);
					int srcLeft = srcRight - (int)(priSize.width * priScreenMaxPer);
					if (srcLeft < 0)
					{
						srcRight -= srcLeft;
						srcLeft = 0;
					}
					priSrcRect.set(srcLeft, 0, srcRight, priSize.height);
				}
				else
				{
					// A cached bitmap is already the crop, so its whole extent is the source.
					priSrcRect.set(0, 0, m_PrimaryBitmap.getWidth(), m_PrimaryBitmap.getHeight());
				}
				
				// primary image destination rect
				priDestRect.set(
					(int)(comSize.width * secScreenMinPer),
					0,
					comSize.width,
					comSize.height);
				
				// secondary image source rect
				if (m_SecondaryBitmap == null)
				{
					// The secondary crop starts at 25% of its width and is as wide as its largest
					// share, shifted left if it would run past the edge; it is drawn from the left
					// edge of the output.
					int srcLeft = (int)(secSize.width * 0.25d);
					int srcRight = srcLeft + (int)(secSize.width * secScreenMaxPer);
					if (srcRight > secSize.width)
					{
						srcLeft -= srcRight - secSize.width;
						srcRight = secSize.width;
					}
					secSrcRect.set(srcLeft, 0, srcRight, secSize.height);
				}
				else
				{
					secSrcRect.set(0, 0, m_SecondaryBitmap.getWidth(), m_SecondaryBitmap.getHeight());
				}
				
				// secondary image destination rect
				secDestRect.set(0, 0, (int)(comSize.width * secScreenMaxPer), comSize.height);
				break;
			}
			// primary camera is on the bottom
			case Portrait:
			{
				// primary image source rect
				if (m_PrimaryBitmap == null)
				{
					// Portrait applies the Landscape logic to the vertical axis, with the primary
					// at the bottom.
					int srcBottom = (int)(priSize.height * 0.75d);
					int srcTop = srcBottom - (int)(priSize.height * priScreenMaxPer);
					if (srcTop < 0)
					{
						srcBottom -= srcTop;
						srcTop = 0;
					}
					priSrcRect.set(0, srcTop, priSize.width, srcBottom);
				}
				else
				{
					priSrcRect.set(0, 0, m_PrimaryBitmap.getWidth(), m_PrimaryBitmap.getHeight());
				}
				
				// primary image destination rect
				priDestRect.set(
					0,
					(int)(comSize.height * secScreenMinPer),
					comSize.width,
					comSize.height);
				
				// secondary image source rect
				if (m_SecondaryBitmap == null)
				{
					int srcTop = (int)(secSize.height * 0.25d);
					int srcBottom = srcTop + (int)(secSize.height * secScreenMaxPer);
					if (srcBottom > secSize.height)
					{
						srcTop -= srcBottom - secSize.height;
						srcBottom = secSize.height;
					}
					secSrcRect.set(0, srcTop, secSize.width, srcBottom);
				}
				else
				{
					secSrcRect.set(0, 0, m_SecondaryBitmap.getWidth(), m_SecondaryBitmap.getHeight());
				}
				
				// secondary image destination rect
				secDestRect.set(0, 0, comSize.width, (int)(comSize.height * secScreenMaxPer));
				break;
			}
			// primary camera is on the left
			case InverseLandscape:
			{
				// primary image source rect
				if (m_PrimaryBitmap == null)
				{
					// InverseLandscape puts the primary on the left, cropped from 25% of its
					// width, and the secondary on the right, cropped to end at 75%.
					int srcLeft = (int)(priSize.width * 0.25d);
					int srcRight = srcLeft + (int)(priSize.width * priScreenMaxPer);
					if (srcRight > priSize.width)
					{
						srcLeft -= srcRight - priSize.width;
						srcRight = priSize.width;
					}
					priSrcRect.set(srcLeft, 0, srcRight, priSize.height);
				}
				else
				{
					priSrcRect.set(0, 0, m_PrimaryBitmap.getWidth(), m_PrimaryBitmap.getHeight());
				}
				
				// primary image destination rect
				priDestRect.set(0, 0, (int)(comSize.width * priScreenMaxPer), comSize.height);
				
				// secondary image source rect
				if (m_SecondaryBitmap == null)
				{
					int srcRight = (int)(secSize.width * 0.75d);
					int srcLeft = srcRight - (int)(secSize.width * secScreenMaxPer);
					if (srcLeft < 0)
					{
						srcRight -= srcLeft;
						srcLeft = 0;
					}
					secSrcRect.set(srcLeft, 0, srcRight, secSize.height);
				}
				else
				{
					secSrcRect.set(0, 0, m_SecondaryBitmap.getWidth(), m_SecondaryBitmap.getHeight());
				}
				
				// secondary image destination rect
				secDestRect.set(
					(int)(comSize.width * priScreenMinPer),
					0,
					comSize.width,
					comSize.height);
				break;
			}
			// primary camera is on the top
			case InversePortrait:
			{
				// primary image source rect
				if (m_PrimaryBitmap == null)
				{
					// InversePortrait applies the InverseLandscape logic vertically, with the
					// primary on top.
					int srcTop = (int)(priSize.height * 0.25d);
					int srcBottom = srcTop + (int)(priSize.height * priScreenMaxPer);
					if (srcBottom > priSize.height)
					{
						srcTop -= srcBottom - priSize.height;
						srcBottom = priSize.height;
					}
					priSrcRect.set(0, srcTop, priSize.width, srcBottom);
				}
				else
				{
					priSrcRect.set(0, 0, m_PrimaryBitmap.getWidth(), m_PrimaryBitmap.getHeight());
				}
				
				// primary image destination rect
				priDestRect.set(0, 0, comSize.width, (int)(comSize.height * priScreenMaxPer));
				
				// secondary image source rect
				if (m_SecondaryBitmap == null)
				{
					int srcBottom = (int)(secSize.height * 0.75d);
					int srcTop = srcBottom - (int)(secSize.height * secScreenMaxPer);
					if (srcTop < 0)
					{
						srcBottom -= srcTop;
						srcTop = 0;
					}
					secSrcRect.set(0, srcTop, secSize.width, srcBottom);
				}
				else
				{
					secSrcRect.set(0, 0, m_SecondaryBitmap.getWidth(), m_SecondaryBitmap.getHeight());
				}
				
				// secondary image destination rect
				secDestRect.set(
					0,
					(int)(comSize.height * priScreenMinPer),
					comSize.width,
					comSize.height);
				break;
			}
		}

		// load primary image
		Bitmap priBitmap = m_PrimaryBitmap;
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		ConditionVariable priDecodingCondVar = null;
		Reference<Bitmap> priBitmapRef = null;
		// The primary crop is decoded with BitmapRegionDecoder on a background task. The
		// ConditionVariable opens in finally, so the wait below ends even when decoding throws.
		if (priBitmap == null)
		{
			LOG.V(TAG, "processHalfSplitImage() - Load primary image");
			
			priDecodingCondVar = new ConditionVariable(false);
			decodeOptions.inMutable = false;
			decodeOptions.inPreferQualityOverSpeed = true;
			decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			priBitmapRef = new Reference<Bitmap>();
			final Reference<Bitmap> finalPriBitmapRef = priBitmapRef;
			final ConditionVariable finalPriDecodingCondVar = priDecodingCondVar;
			Runnable priDecodingRunnable = new Runnable()
			{
				public void run()
				{
					try
					{
						BitmapRegionDecoder primBitmapRegionDecoder = BitmapRegionDecoder.newInstance(primPicData, 0, primPicData.length, true);
						finalPriBitmapRef.target = primBitmapRegionDecoder.decodeRegion(priSrcRect, decodeOptions);
					}
					catch (Throwable ex) 
					{
						LOG.E(TAG, "processHalfSplitImage() - Fail to load primary image", ex);
					}
					finally
					{
						finalPriDecodingCondVar.open();
					}
				}
			};
			
			//postpone primary image decoding to non-critical thread
			if (m_SharedBackgroundWorker == null)
				m_SharedBackgroundWorker = this.getComponent(ISharedBackgroundWorker.class);
			// A null result from enqueueTask counts as rejection, and the decode then runs on this
			// thread.
			if (m_SharedBackgroundWorker == null || m_SharedBackgroundWorker.enqueueTask(priDecodingRunnable) == null)
				priDecodingRunnable.run(); //execute directly in critical thread
		}
		else
		{
			LOG.V(TAG, "processHalfSplitImage() - Use existent primary image");
		}
		
		// load secondary image
		Bitmap secBitmap;
		if (m_SecondaryBitmap == null)
		{
			LOG.V(TAG, "processHalfSplitImage() - Load secondary image");
			
			// The secondary crop is decoded on this thread in the meantime.
			BitmapRegionDecoder secBitmapRegionDecoder = BitmapRegionDecoder.newInstance(secPicData, 0, secPicData.length, true);
			secBitmap = secBitmapRegionDecoder.decodeRegion(secSrcRect, decodeOptions);
		}
		else
		{
			LOG.V(TAG, "processHalfSplitImage() - Use existent secondary image");
			secBitmap = m_SecondaryBitmap;
		}
		
		if (m_PrimaryBitmap == null)
		{
			//wait for primary image loading to be done in non-critical thread
			LOG.V(TAG, "processHalfSplitImage() - Waiting for primary image");
			// Waits only when the primary was decoded in this call.
			priDecodingCondVar.block();
			priBitmap = priBitmapRef.target;
		}

		// draw
		Canvas canvas = new Canvas(resultBitmap);
		// The source rects are moved to 0,0 because the decoded bitmaps already are the crops, so
		// each whole bitmap is drawn into its destination.
		priSrcRect.offsetTo(0, 0);
		canvas.drawBitmap(priBitmap, priSrcRect, priDestRect, null);
		secSrcRect.offsetTo(0, 0);
		
		// Clip path
		Path clipPath = new Path();
		// The clip is a quadrilateral over the secondary destination whose inner edge runs from
		// upWeight at one end to lowerWeight at the other; in Landscape with 0.3 and 0.6 it goes
		// from x = 0.3*width at the top to 0.6*width at the bottom.
		switch (captureRotation)
		{
			case Landscape:
				clipPath.moveTo(secDestRect.left, secDestRect.top);
				clipPath.lineTo(comSize.width * upWeight, secDestRect.top);
				clipPath.lineTo(comSize.width * lowerWeight, secDestRect.bottom);
				clipPath.lineTo(secDestRect.left, secDestRect.bottom);
				break;
			
			case Portrait:
				clipPath.moveTo(secDestRect.left, secDestRect.top);
				clipPath.lineTo(secDestRect.right, secDestRect.top);
				clipPath.lineTo(secDestRect.right, comSize.height * upWeight);
				clipPath.lineTo(secDestRect.left, comSize.height * lowerWeight);
				break;
			
			case InverseLandscape:
				clipPath.moveTo(comSize.width * (1f - lowerWeight), secDestRect.top);
				clipPath.lineTo(comSize.width, secDestRect.top);
				clipPath.lineTo(comSize.width, secDestRect.bottom);
				clipPath.lineTo(comSize.width * (1f - upWeight), secDestRect.bottom);
				break;
			
			case InversePortrait:
				clipPath.moveTo(secDestRect.left, comSize.height * (1f - upWeight));
				clipPath.lineTo(secDestRect.right, comSize.height * (1f - lowerWeight));
				clipPath.lineTo(secDestRect.right, secDestRect.bottom);
				clipPath.lineTo(secDestRect.left, secDestRect.bottom);
				break;
		}
		clipPath.close();
		// The primary was drawn unclipped, so the secondary drawn after clipping covers it only
		// inside the slanted region.
		canvas.clipPath(clipPath);
		
		// Draw secondary image
		canvas.drawBitmap(secBitmap, secSrcRect, secDestRect, null);
		
		// create review images
		if (reviewBitmaps != null)
		{
			// Builds two review bitmaps: each crop is scaled to fit the screen in the capture
			// orientation and rotated as for the single review image. If scaling returned the
			// source bitmap itself, it is copied so the cached crop is not handed to the UI.
			if (reviewBitmaps.length >= 2)
			{
				UIRotation rotation = this.getCameraThread().captureRotation.getValue();
				int screenWidth, screenHeight;
				if (UIRotation.SCREEN_ROTATION.isLandscape() == rotation.isLandscape())
				{
					screenWidth = ScreenResolution.CURRENT.actualWidth;
					screenHeight = ScreenResolution.CURRENT.actualHeight;
				}
				else
				{
					screenWidth = ScreenResolution.CURRENT.actualHeight;
					screenHeight = ScreenResolution.CURRENT.actualWidth;
				}
				
				//process primary image
				Size thumbSize = new Size();
				ImageUtility.getRatioStretchSize(screenWidth, screenHeight, priSrcRect.width(), priSrcRect.height(), false, thumbSize);
				reviewBitmaps[0] = Bitmap.createScaledBitmap(priBitmap, thumbSize.width, thumbSize.height, true);
				if (reviewBitmaps[0] == priBitmap)
					reviewBitmaps[0] = priBitmap.copy(priBitmap.getConfig(), false);
				switch (rotation)
				{
					case Portrait:
						reviewBitmaps[0] = ImageUtility.rotateBitmap(reviewBitmaps[0], 270, true);
						break;
					case InverseLandscape:
						reviewBitmaps[0] = ImageUtility.rotateBitmap(reviewBitmaps[0], 180, true);
						break;
					case InversePortrait:
						reviewBitmaps[0] = ImageUtility.rotateBitmap(reviewBitmaps[0], 90, true);
						break;
				}
				
				//process secondary image
				ImageUtility.getRatioStretchSize(screenWidth, screenHeight, secSrcRect.width(), secSrcRect.height(), false, thumbSize);
				reviewBitmaps[1] = Bitmap.createScaledBitmap(secBitmap, thumbSize.width, thumbSize.height, true);
				if (reviewBitmaps[1] == secBitmap)
					reviewBitmaps[1] = secBitmap.copy(secBitmap.getConfig(), false);
				switch (rotation)
				{
					case Portrait:
						reviewBitmaps[1] = ImageUtility.rotateBitmap(reviewBitmaps[1], 270, true);
						break;
					case InverseLandscape:
						reviewBitmaps[1] = ImageUtility.rotateBitmap(reviewBitmaps[1], 180, true);
						break;
					case InversePortrait:
						reviewBitmaps[1] = ImageUtility.rotateBitmap(reviewBitmaps[1], 90, true);
						break;
				}
			}
			else
			{
				LOG.E(TAG, "processHalfSplitImage() - Invalid review image count : " + reviewBitmaps.length);
			}
		}

		// keep decoded images for later re-processing
		m_PrimaryBitmap = priBitmap;
		// Caching the crops lets swapImagesAndRatios redraw without decoding again;
		// completeCapture recycles them.
		m_SecondaryBitmap = secBitmap;
		
		return resultBitmap;
	}
	
	
	// Process human-joint image
	private void processHumanJointImage(Buffer jointImageBuffer, Buffer encodedSecondaryImageBuffer, Reference<Integer> engineVersionRef, Reference<Integer> encodedScondaryImageBytesRef, Reference<Integer> encodedSecondaryMaskBytesRef, Rect[] secondaryBounds, float[] lastAccelerometerValues, float[] infAccelerometerValues)
	{
		// check camera
		if (this.cameraController.isNull())
			throw new RuntimeException("No secondary camera controller.");
		
		// load human-joint library
		if (!loadHumanJointLibrary()) 
			throw new RuntimeException("Fail to load human-joint library.");
		
		// update secondary camera parameters
		try
		{
			// Refreshes the secondary parameters so 'front-stable-face' is current; a failure is
			// only logged.
			cameraController.getValue().updateCameraParameters();
		}
		catch (Throwable ex)
		{
			LOG.E(TAG, "processHumanJointImage() - Fail to update secondary camera parameters", ex);
		}
		
		// Get stable face info
		String keyValue = cameraController.getValue().getStringCameraParameter("front-stable-face");
		// 'front-stable-face' holds five comma-separated values: left, top, width, height and
		// confidence. Width and height become right and bottom, so 100,50,200,240,0.9 gives
		// (100,50,300,290). Any other form leaves stableFaceInfo null.
		FaceInfo stableFaceInfo = null;
		if(keyValue != null)
		{
			// left, top, width, height, confidence
			String[] keyValues = keyValue.split("\\,");
			if(keyValues.length == 5)
			{
				try
				{
					int left = Integer.parseInt(keyValues[0]);
					int top = Integer.parseInt(keyValues[1]);
					int right = left + Integer.parseInt(keyValues[2]);
					int bottom = top + Integer.parseInt(keyValues[3]);
					float confidence = Float.parseFloat(keyValues[4]);
					stableFaceInfo = new FaceInfo(left, top, right, bottom, confidence);
					LOG.V(TAG, "processHumanJointImage() - 'front-stable-face' parameter : " + keyValue);
				}
				catch(NumberFormatException ex)
				{
					LOG.E(TAG, "processHumanJointImage() - Invalid 'front-stable-face' parameter : " + keyValue);
				}
			}
			else
			{
				LOG.E(TAG, "processHumanJointImage() - Invalid 'front-stable-face' parameter : " + keyValue);
			}
		}
		else
		{
			LOG.E(TAG, "processHumanJointImage() - No 'front-stable-face' parameter");
		}
		
		// get face information
		FaceInfo[] primFaceInfoArray = null;
		// Primary faces come from the last tracked objects and secondary faces from the last
		// Camera.Face results; each array stays null when its source is empty.
		if (m_LastPrimaryObjects != null && m_LastPrimaryObjects.length > 0)
		{
			// get faces
			primFaceInfoArray = new FaceInfo[m_LastPrimaryObjects.length];
			for (int i = primFaceInfoArray.length - 1; i >= 0; i--)
				primFaceInfoArray[i] = new FaceInfo(m_LastPrimaryObjects[i]);
		}
		
		FaceInfo[] secFaceInfoArray = null;
		if (m_LastSecondaryFaces != null && m_LastSecondaryFaces.length > 0)
		{
			// get faces
			secFaceInfoArray = new FaceInfo[m_LastSecondaryFaces.length];
			for (int i = secFaceInfoArray.length - 1; i >= 0; i--)
				secFaceInfoArray[i] = new FaceInfo(m_LastSecondaryFaces[i]);
		}
		
		// Process human joint image
		CameraNativeLibrary.load();
		// The native call fills the joint buffer, the encoded secondary buffer, the byte counts,
		// the bounds and the engine version. Its inputs are the capture rotation, the
		// accelerometer snapshots and the current mask type.
		int humanJointResult = processHumanJointImage(
			m_PrimaryJpeg, primFaceInfoArray, 
			m_SecondaryJpeg, secFaceInfoArray, m_SecondaryInfJpeg, 
			jointImageBuffer, encodedSecondaryImageBuffer, 
			encodedScondaryImageBytesRef, encodedSecondaryMaskBytesRef, 
			this.getCameraThread().captureRotation.getValue().deviceOrientation, 
			lastAccelerometerValues, infAccelerometerValues, 
			secondaryBounds, stableFaceInfo, 
			m_HumanJointMaskType.parameterValue, engineVersionRef);
		
		// use stable face bounds as third secondary rect
		if (secondaryBounds.length >= 3 && stableFaceInfo != null)
		{
			secondaryBounds[2].left = stableFaceInfo.left;
			secondaryBounds[2].top = stableFaceInfo.top;
			secondaryBounds[2].right = stableFaceInfo.right;
			secondaryBounds[2].bottom = stableFaceInfo.bottom;
		}
		
		for (int i = 0; i < secondaryBounds.length; i++)
			LOG.V(TAG, "processHumanJointImage() - Secondary rect [", i, "" , secondaryBounds[i]);
		LOG.V(TAG, "processHumanJointImage() - Engine version : ", engineVersionRef.target);
		
		// check result
		if (humanJointResult != 0)
		{
			LOG.E(TAG, "processHumanJointImage() - Result : " + humanJointResult);
			// Result -1 aborts the capture. Any other non-zero result falls back to a Normal-style
			// picture, using the UI's default Normal preview bounds and written into the same
			// joint buffer, and the UI gets the result code.
			if (humanJointResult == -1)
				throw new RuntimeException("Fail to stitch final image");
			
			// normal capture
			Size primaryImageSize = ImageUtility.getPixelSize(m_PrimaryJpeg);
			RectF normalPreviewBound = new RectF();
			RectF normalContainerBound = new RectF();
			m_UI.getDefaultSecondaryPreviewBounds(IDualCameraController.CaptureStyle.Normal, normalPreviewBound, null, null, null);
			this.getSecondaryImageBounds(primaryImageSize, normalPreviewBound, normalContainerBound, null);
			Bitmap normalBitmap = this.processNormalDualCameraImage(m_PrimaryJpeg, m_SecondaryJpeg, normalContainerBound, false);
			normalBitmap.copyPixelsToBuffer(jointImageBuffer);
			normalBitmap.recycle();
			// copyPixelsToBuffer advanced the buffer, so it is rewound for copyPixelsFromBuffer in
			// processFinalImage.
			jointImageBuffer.position(0);
			
			// send message
			sendMessage(m_UI, 10020, humanJointResult, 0, null);
		}
	}
	
	
	// Process normal dual-camera image
	private Bitmap processNormalDualCameraImage(byte[] primPicData, byte[] secPicData, RectF secImgContainerBound, boolean drawBorder)
	{
		// load primary image
		LOG.V(TAG, "processFinalImage() - Load primary image");
		// The primary is decoded mutable because it becomes the canvas; the secondary is decoded
		// immutable because it is only drawn.
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inMutable = true;
		decodeOptions.inPreferQualityOverSpeed = true;
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap primaryBitmap = BitmapFactory.decodeByteArray(primPicData, 0, primPicData.length, decodeOptions);
		
		// load secondary image
		LOG.V(TAG, "processFinalImage() - Load secondary image");
		decodeOptions.inMutable = false;
		Bitmap secondaryBitmap = BitmapFactory.decodeByteArray(secPicData, 0, secPicData.length, decodeOptions);
		// The secondary is halved until half its width no longer exceeds the target width; 1280
		// wide into 300 goes 1280, 640, 320 and stops there.
		while (secondaryBitmap.getWidth() / 2 > secImgContainerBound.width())
		{
			secondaryBitmap = Bitmap.createScaledBitmap(secondaryBitmap, secondaryBitmap.getWidth() / 2, secondaryBitmap.getHeight() / 2, true);
		}
		
		// draw
		Canvas canvas = new Canvas(primaryBitmap);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		// The border drawable is painted first at its preset bounds, so the secondary drawn over
		// it leaves only an 8-pixel frame visible.
		if (drawBorder)
			m_SecondaryPreviewBorder.draw(canvas);
		// The secondary is stretched to the target rectangle with bitmap filtering.
		canvas.drawBitmap(secondaryBitmap, new Rect(0, 0, secondaryBitmap.getWidth(), secondaryBitmap.getHeight()), secImgContainerBound, paint);
		return primaryBitmap;
	}
	
	
	// Restore photo resolution provider
	private void restorePhotoResolutionProvider(int flags)
	{
		// Restores only a provider this class installed, then forgets its handle.
		if (m_PhotoResolutionProviderHandle != null)
		{
			m_CaptureResolutionManager.restorePhotoResolutionProvider(m_PhotoResolutionProviderHandle, flags);
			m_PhotoResolutionProviderHandle = null;
		}
	}
	
	
	
	// Select secondary camera
	private CameraType selectSecondaryCamera()
	{
		// Returns the opposite of the primary type, or null for any other type.
		CameraType retVal = null;
		switch(getPrimaryCameraType())
		{
			case Main:
				retVal = CameraType.Front;
				break;
			case Front:
				retVal = CameraType.Main;
				break;
		}
		return retVal;
	}
	
	
	// Set capture style.
	@Override
	public boolean setCaptureStyle(final IDualCameraController.CaptureStyle captureStyle)
	{
		// check parameter
		if (captureStyle == null)
		{
			LOG.E(TAG, "setCaptureStyle() - No style specified");
			return false;
		}
		// Off-thread calls are reposted and report success once queued, before the style actually
		// changes.
		if (!this.isDependencyThread())
		{
			LOG.V(TAG, "setCaptureStyle(", captureStyle ,") - Called from another thread");
			if (!this.invokeAsync(new Runnable()
			{
				@Override public void run()
				{
					setCaptureStyle(captureStyle);
				}
			}))
			{
				LOG.E(TAG, "setCaptureStyle() - Fail to perform cross-thread operation");
				return false;
			}
			return true;
		}
		// Style changes are refused during a capture, so the callbacks and completeCapture see the
		// style the capture began with.
		if (m_CaptureHandle != null)
		{
			LOG.E(TAG, "setCaptureStyle() - Taking picture");
			return false;
		}
		
		// log
		LOG.V(TAG, "setCaptureStyle(", captureStyle, ")");
		
		// set property
		if (!this.captureStyle.setValue(propertyOwnerKey, captureStyle))
			return true;
		
		// setup parameters
		this.setPhotoResolutionProvider(0);
		
		// restart preview
		if (this.isDualCameraEnabled.getValue())
		{
			// In dual mode the new style reaches the cameras through a preview restart, or through
			// parameter invalidation when preview is off.
			CameraThread cameraThread = this.getCameraThread();
			if (cameraThread.isPreviewStarted.getValue())
				cameraThread.restartPreview(null);
			else
				cameraThread.invalidateCameraParameters();
		}
		return true;
	}
	
	
	// Set photo resolution provider.
	private void setPhotoResolutionProvider(int flags)
	{
		// get providers
		IPhotoResolutionProvider photoResolutionProvider = null;
		// Providers are created on first use and reused; the human-joint provider serves
		// HumanJoint and the other one every other style.
		if (this.isDualCameraEnabled.getValue())
		{
			// select photo resolution provider
			if (captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint))
			{
				if (m_HumanJointPhotoResolutionProvider == null)
					m_HumanJointPhotoResolutionProvider = new HumanJointPhotoResolutionProvider(this.getCameraActivity());
				photoResolutionProvider = m_HumanJointPhotoResolutionProvider;
			}
			else
			{
				if (m_NormalPhotoResolutionProvider == null)
					m_NormalPhotoResolutionProvider = new PhotoResolutionProvider(this.getCameraActivity());
				photoResolutionProvider = m_NormalPhotoResolutionProvider;
			}
			
			// set photo resolution provider
			if (m_CaptureResolutionManager != null && !m_CaptureResolutionManager.photoResolutionProvider.equals(photoResolutionProvider))
			{
				// set new resolution provider, backup old one
				Handle oldHandle = m_PhotoResolutionProviderHandle;
				// The new provider is installed first and the previous handle from this class
				// restored afterwards, so only one handle is kept.
				m_PhotoResolutionProviderHandle = m_CaptureResolutionManager.setPhotoResolutionProvider(photoResolutionProvider, flags);
				
				// restore old provider
				if (oldHandle != null)
					m_CaptureResolutionManager.restorePhotoResolutionProvider(oldHandle, flags);
			}
		}
		else
		{
			this.restorePhotoResolutionProvider(flags);
		}
	}
	
	
	// Setup parameters for Human-joint
	private void setupHumanJointParameters(CameraController camera, Boolean enabled, boolean apply)
	{
		// check parameter
		if (camera == null) {
			LOG.W(TAG, "setupHumanJointParameters() - No camera controller");
			return;
		}
		
		// A null flag means the current style decides.
		if (enabled == null) {
			enabled = captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint);
		}
		if (enabled) {
			LOG.V(TAG, "setupHumanJointParameters() - Enable for ", camera.getCameraType());
			camera.setCameraParameter("human-joint-mode", "true");
		}
		else {
			LOG.V(TAG, "setupHumanJointParameters() - Disable for ", camera.getCameraType());
			camera.setCameraParameter("human-joint-mode", "false");
		}

		// The current mask type is written without applying; the optional doSetCameraParameters
		// below applies both changes.
		updateHumanJointMaskType(camera, m_HumanJointMaskType, false);
		
		if (apply) {
			camera.doSetCameraParameters();
		}
	}
	
	
	// Setup parameters before start preview
	private void setupParametersBeforeStartPreview(CameraController camera)
	{
		// check camera type
		CameraType cameraType = camera.getCameraType();
		
		// setup flash
		if (this.getSecondaryCameraType().isMainCamera())
			camera.setFlashMode(FlashMode.Off.value);
		
		// The display orientation is the camera orientation minus (360 minus the screen's default
		// orientation), plus 180 for a front camera, brought into 0..359. A camera at 90 with
		// default 0 gives -270, then 90; a front camera at 270 gives 270 - 360 + 180 = 90.
		try
		{
			// set display orientation
			int deviceDefaultOrientation = UIRotation.SCREEN_ROTATION.deviceOrientation;
			int orientation = cameraType.orientation - (360 - deviceDefaultOrientation);
			if (cameraType.isFrontCamera()) orientation = orientation + 180;
			if (orientation < 0)
				orientation += 360;
			else
				orientation %= 360;
			LOG.V(TAG, "setupParametersBeforeStartPreview() - Orientation is ", orientation);
			camera.setDisplayOrientation(orientation);
		}
		catch (Exception ex)
		{
			LOG.E(TAG, "setupParametersBeforeStartPreview() -  Cannot set display orientation", ex);
		}
		
		// set human-joint
		setupHumanJointParameters(camera, null, false);
		
		CameraThread cameraThread = this.getCameraThread();
		switch (cameraThread.mode.getValue())
		{
			// photo mode
			case Photo:
				
				camera.setCameraParameter("", 0);

				// disable video record hint
				camera.setRecordingHint(false);

				// setup preview size
				if (m_CaptureResolutionManager != null)
				{
					// For the preview size, HalfSplit uses the primary preview size and other
					// styles use 37.5% of it, so 1920x1080 gives 720x405. The nearest supported
					// size is chosen, or 960x544 if none is found.
					List<Size> availablePreviewSizes = camera.getSupportedPreviewSizes();
					Size parentPreviewSize = m_CaptureResolutionManager.photoPreviewSize.getValue();
					Size preferredPreviewSize = new Size();
					switch (captureStyle.getValue())
					{
						// half-split
						case HalfSplit:
							preferredPreviewSize.width = parentPreviewSize.width;
							preferredPreviewSize.height = parentPreviewSize.height;
							break;
						// others
						default:
							preferredPreviewSize.width = (int)(parentPreviewSize.width * 0.375f);
							preferredPreviewSize.height = (int)(parentPreviewSize.height * 0.375f);
							break;
					}
					preferredPreviewSize = ImageUtility.findNearestSize(preferredPreviewSize, availablePreviewSizes, true);
					if (preferredPreviewSize == null)
					{
						LOG.W(TAG, "setupParametersBeforeStartPreview() - Cannot find nearest preview size, use default size");
						preferredPreviewSize = new Size(960, 544);
					}
					
					// setup preview size
					camera.setPreviewSizeParameter(preferredPreviewSize.width, preferredPreviewSize.height);
					LOG.V(TAG, "setupParametersBeforeStartPreview() - Preview size is ", preferredPreviewSize.width, "", preferredPreviewSize.height);
					
					//setup picture size
					Resolution photoResolution = m_CaptureResolutionManager.photoResolution.getValue();
					// For the picture size, HalfSplit and HumanJoint match the primary resolution
					// and other styles use 37.5% of it; the nearest supported size is used, with
					// 1280x720 as fallback.
					if(photoResolution != null)
					{
						List<Size> availablePictureSizes = camera.getSupportedPictureSizes();
						Size parentPictureSize = new Size(photoResolution.getWidth(), photoResolution.getHeight());
						Size preferredSize = new Size();
						switch (captureStyle.getValue())
						{
							// half-split, human-joint
							case HalfSplit:
							case HumanJoint:
								preferredSize.width = parentPictureSize.width;
								preferredSize.height = parentPictureSize.height;
								break;
							// others
							default:
								
								preferredSize.width = (int)(parentPictureSize.width * 0.375f);
								preferredSize.height = (int)(parentPictureSize.height * 0.375f);
								break;
						}
						preferredSize = ImageUtility.findNearestSize(preferredSize, availablePictureSizes, true);
						if (preferredSize == null)
						{
							LOG.W(TAG, "setupParametersBeforeStartPreview() - Cannot find nearest picture size, use default size");
							preferredSize = new Size(1280, 720);
						}
						
						// setup picture size
						camera.setPictureSizeParameter(preferredSize.width, preferredSize.height);
						LOG.V(TAG, "setupParametersBeforeStartPreview() - Picture size is ", preferredSize.width, "", preferredSize.height);
					}
				}
				break;
				
			// video mode
			case Video:
				camera.setCameraParameter("", 1);

				// enable video record hint
				camera.setRecordingHint(true);

				// disable video stabilization
				camera.setVideoStabilization(false);

				// setup video size
				if (m_DualCaptureVideoResolutionProvider != null)
				{
					// In video mode the dual-capture provider picks the primary's resolution and
					// preview size, and the nearest secondary video size to that size, or to 37.5%
					// of it, is chosen with QHD as fallback. It is written both as the preview
					// size and as 'video-size'.
					List<Resolution> parentResolutions = m_DualCaptureVideoResolutionProvider.getResolutionList(getPrimaryCameraType(), null);
					Resolution parentResolution = m_DualCaptureVideoResolutionProvider.getResolution(getPrimaryCameraType(), parentResolutions, null, null);

					if(parentResolution != null)
					{
						List<Size> availableVideoSizes = ImageUtility.resolutionListToSizeList(m_DualCaptureVideoResolutionProvider.getResolutionList(getSecondaryCameraType(), null));
						Size parentVideoSize = m_DualCaptureVideoResolutionProvider.getPreviewSize(getPrimaryCameraType(), parentResolution);
						Size preferredSize = new Size();
						switch (captureStyle.getValue())
						{
							// half-split
							case HalfSplit:
								preferredSize.width = parentVideoSize.width;
								preferredSize.height = parentVideoSize.height;
								break;
							// others
							default:
								preferredSize.width = (int)(parentVideoSize.width * 0.375f);
								preferredSize.height = (int)(parentVideoSize.height * 0.375f);
								break;
						}
						preferredSize = ImageUtility.findNearestSize(preferredSize, availableVideoSizes, true);
						if (preferredSize == null)
						{
							LOG.W(TAG, "setupParametersBeforeStartPreview() - Cannot find nearest video size, use default size");
							preferredSize = new Size(Resolution.Video_QHD.getWidth(), Resolution.Video_QHD.getHeight());
						}

						// setup video size
						camera.setPreviewSizeParameter(preferredSize.width, preferredSize.height);
						camera.setCameraParameter("video-size", preferredSize.width + "" + preferredSize.height);
						LOG.V(TAG, "setupParametersBeforeStartPreview() - Video size is ", preferredSize.width, "", preferredSize.height);
					}
				}

				break;
		}

		// setup
		camera.setPreviewFpsRange(false, 7500, 23000);

		if (DISABLE_ZSL)
		{
			camera.setCameraParameter("", "off");
		}

		if (DisplayDevice.isMTKPlatform())
		{
			LOG.V(TAG, "Switch to non zsd mode");
			camera.setCameraParameter("", "off");
			LOG.V(TAG, "setupParametersBeforeStartPreview() - Set video-mode to 3 for MTK PIP mode");
			camera.setCameraParameter("video-mode", "3");
		}

		// apply all parameters
		camera.doSetCameraParameters();
	}
	
	
	// Start secondary camera preview
	private boolean startSecondaryPreview(CameraType expectedCameraType)
	{
		// process camera state
		switch (m_State)
		{
			// Entry, switching and opening states open the secondary first; the Starting states
			// reuse the open camera, and any other state throws.
			case MainToDual:
			case FrontToDual:
			case DualPrimaryMainToFrontSwitching:
			case DualPrimaryFrontToMainSwitching:
			case DualPrimaryMainOpening:
			case DualPrimaryFrontOpening:
				this.openSecondaryCamera(expectedCameraType);
				break;
				
			case DualPrimaryMainStarting:
			case DualPrimaryFrontStarting:
				// no need to open secondary camera
				break;
				
			default:
				throw new RuntimeException("startSecondaryPreview() - Current state is " + m_State);
		}
		
		// get parameters
		HTCCamera activity = this.getCameraActivity();
		CameraController secondaryCamera = this.cameraController.getValue();
		ExternalOESTexture previewTexture = this.getProperty(PROPERTY_SECONDARY_PREVIEW_TEXTURE);
		
		// Fails without a camera or texture, and returns true without restarting when the preview
		// already runs.
		if (secondaryCamera == null)
		{
			LOG.E(TAG, "startSecondaryPreview() - No camera controller");
			return false;
		}
		if (previewTexture == null)
		{
			LOG.E(TAG, "startSecondaryPreview() - No preview texture");
			return false;
		}
		if (m_IsPreviewStarted)
		{
			LOG.V(TAG, "startSecondaryPreview() - Preview is already started");
			return true;
		}
		
		// log
		LOG.V(TAG, "startSecondaryPreview(", secondaryCamera.getCameraType().name(), ")");
		
		// start preview
		synchronized (m_UI.getPreviewTextureSyncRoot())
		{
			// Holds the UI's texture lock, then the activity's preview lock, while it re-checks
			// the texture and resources, binds the texture, sets parameters and starts preview.
			synchronized (activity.getPreviewResourceLock())
			{
				// check state
				if (!m_UI.isPreviewTextureAvailable())
				{
					LOG.E(TAG, "startSecondaryPreview() - Preview adapter not available");
					return false;
				}
				if (!activity.isPreviewResourceReady())
				{
					LOG.E(TAG, "startSecondaryPreview() - Preview resource is unavailable");
					return false;
				}
				
				// set preview texture
				try
				{
					secondaryCamera.setPreviewTexture(previewTexture);
				}
				catch (IOException ex)
				{
					LOG.E(TAG, "startSecondaryPreview() - Fail to set preview texture", ex);
					return false;
				}
				
				// setup parameters
				this.setupParametersBeforeStartPreview(secondaryCamera);
				
				// start camera preview
				try {
					secondaryCamera.startPreview();
				} catch (Exception ex) {
					LOG.E(TAG, "startSecondaryPreview() - start preview failed", ex);
					return false;
				}
				
				// register face listener
				secondaryCamera.setFaceDetectionListener(m_SecondaryFaceDetectionListener);
				// Face detection on the secondary is started only for the human-joint style.
				if (captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint))
					secondaryCamera.startFaceDetection();
			}
		}
		
		// re-apply image settings
		if (m_ImageSettingsController != null) {
			m_ImageSettingsController.applyImageSettings(ImageSettings.backup(this.getCameraActivity(), Integer.MAX_VALUE), true);
		}

		// send message
		sendMessage(m_UI, 10003);
		
		// The flag is set only after every step has succeeded.
		m_IsPreviewStarted = true;
		return true;
	}
	
	
	// Stop secondary camera preview
	private boolean stopSecondaryPreview()
	{
		// get secondary camera
		CameraController secondaryCamera = this.cameraController.getValue();
		// Returns false without a camera and true when the preview is already stopped; outside the
		// two Stopping states it throws, so callers change state first.
		if (secondaryCamera == null)
		{
			LOG.E(TAG, "stopSecondaryPreview() - No camera controller");
			return false;
		}
		
		// check preview state
		if (!m_IsPreviewStarted)
		{
			LOG.V(TAG, "stopSecondaryPreview() - Preview is not started");
			return true;
		}
		
		// check state
		switch (m_State)
		{
			case DualPrimaryMainStopping:
			case DualPrimaryFrontStopping:
				break;
			default:
				throw new RuntimeException("stopSecondaryPreview() - Current state is " + m_State);
		}
		
		// log
		LOG.V(TAG, "stopSecondaryPreview()");
		
		// stop secondary preview
		Camera androidCamera = secondaryCamera.getCamera();
		secondaryCamera.stopPreview();
		try {
			// The texture and display are detached on the underlying Camera after preview stops;
			// failures are only logged.
			androidCamera.setPreviewTexture(null);
			androidCamera.setPreviewDisplay(null);
		}
		catch (IOException ex) {
			LOG.E(TAG, "stopSecondaryPreview() - Fail to clear preview texture(surface)", ex);
		}
		
		// complete
		m_IsPreviewStarted = false;
		return true;
	}
	
	
	// Swap primary and secondary JPEG images and ratio
	private void swapImagesAndRatios()
	{
		// check dual-camera state
		if (!this.isDualCameraEnabled.getValue())
			return;
		
		// check capturing state
		if (m_CaptureHandle == null)
		{
			// Valid only during a half-split capture after both JPEGs have arrived.
			LOG.E(TAG, "swapImagesAndRatios() - Not capturing");
			return;
		}
		
		// check capture style
		if (!this.captureStyle.equals(IDualCameraController.CaptureStyle.HalfSplit))
		{
			LOG.E(TAG, "swapImagesAndRatios() - Current capture style is " + this.captureStyle);
			return;
		}
		
		// check JPEG state
		if (!m_IsPrimaryJpegReceived || !m_IsSecondaryJpegReceived)
		{
			LOG.E(TAG, "swapImagesAndRatios() - JPEG not ready");
			return;
		}
		
		// swap images
		LOG.V(TAG, "swapImagesAndRatios()");
		// Swaps the JPEGs and the cached crops, mirrors both ratios (0.3 becomes 0.7) and re-runs
		// processFinalImage, whose save task deletes the half-split file saved before.
		byte[] tempJpeg = m_SecondaryJpeg;
		Bitmap tempBitmap = m_SecondaryBitmap;
		m_SecondaryJpeg = m_PrimaryJpeg;
		m_PrimaryJpeg = tempJpeg;
		m_SecondaryBitmap = m_PrimaryBitmap;
		m_PrimaryBitmap = tempBitmap;
		
		// swap ratio
		m_SplitPrimaryRatioTop = 1f - m_SplitPrimaryRatioTop;
		m_SplitPrimaryRatioBottom = 1f - m_SplitPrimaryRatioBottom;
		
		// process final image
		this.processFinalImage();
	}
	
	
	// Take dual-cam picture
	@Override public boolean takePicture(final CaptureHandle captureHandle, final CameraController primaryCamera) throws Throwable
	{
		// check state
		if (!this.isDualCameraEnabled.getValue())
			return false;
		// Without a secondary camera, the failure and end are posted to the dependency thread and
		// true is returned, so the caller treats the capture as handled.
		if (this.cameraController.isNull())
		{
			LOG.E(TAG, "takePicture() - No secondary camera");
			this.invokeAsync(new Runnable() {
				@Override public void run()
				{
					DualCameraController.this.getCameraThread().notifyTakingPictureFailed(captureHandle, CaptureFailedReason.InvalidState);
					DualCameraController.this.getCameraThread().endTakePicture(captureHandle);
				}
			});
			return true;
		}
		
		// update state
		switch (m_State)
		{
			case DualPrimaryMain:
				this.changeStateTo(DualCameraState.DualPrimaryMainTakingPicture);
				break;
			
			case DualPrimaryFront:
				this.changeStateTo(DualCameraState.DualPrimaryFrontTakingPicture);
				break;
			
			default:
				throw new RuntimeException("takePicture() - Current state is " + m_State);
		}
		
		// set rotation for secondary camera
		int orientation = this.getCameraThread().captureRotation.getValue().deviceOrientation;
		// For a front secondary, the JPEG rotation is (sensor - device + 360) % 360, so 270 and 90
		// give 180. For a main secondary it is (sensor + device) % 360, so 90 and 90 give 180.
		CameraController secondaryCamController = this.cameraController.getValue();
		if(this.getSecondaryCameraType() == CameraType.Front)
		{
			orientation = (this.cameraType.getValue().orientation - orientation + 360) % 360;
		}
		else if(this.getSecondaryCameraType() == CameraType.Main)
		{
			orientation = (this.cameraType.getValue().orientation + orientation) % 360;
		}
		secondaryCamController.setRotation(orientation);
		// With a Main primary, 'save_mirror' is also set on the secondary camera.
		if (this.getPrimaryCameraType() == CameraType.Main)
			secondaryCamController.setCameraParameter("save_mirror", "true");
		
		// enable or disable review
		if (this.getCameraActivity().needsActionScreen())
			secondaryCamController.enableReview();
		else
			secondaryCamController.disableReview();
		
		// get accelerometer values
		synchronized (m_LastAccelerometerValues) {
			System.arraycopy(m_LastAccelerometerValues, 0, m_TakingPictureAccelerometerValues, 0, m_LastAccelerometerValues.length);
		}

		// lock AE and AWB
		if (captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint)) {
			LOG.V(TAG, "takePicture() - Lock AE and AWB");
			// Human-joint capture records whether the secondary has autofocus, which decides the
			// infinity-focus step, and locks its AE and AWB until completeCapture.
			m_IsSecondaryAFSupported = secondaryCamController.hasAutoFocus();
			secondaryCamController.setAutoExposureLock(true);
			secondaryCamController.setAutoWhiteBalanceLock(true);
		}
		secondaryCamController.doSetCameraParameters();
		
		// take picture
		if (this.getPrimaryCameraType() == CameraType.Main)
		{
			// The Main camera's picture is always requested first, whichever camera is primary.
			this.takePrimaryPicture(captureHandle, primaryCamera);
			this.takeSecondaryPicture(captureHandle);
		}
		else
		{
			this.takeSecondaryPicture(captureHandle);
			this.takePrimaryPicture(captureHandle, primaryCamera);
		}
		
		// find counters
		LOG.V(TAG, "takePicture() - Find directory and file counter");
		Reference<Integer> dirCounterRef = new Reference<Integer>();
		Reference<Integer> fileCounterRef = new Reference<Integer>();
		// The DCF counters for the output file are found now; on failure both are null and
		// processFinalImage reports the capture as failed.
		if (DCFUtility.findNextDirAndFileCounters(
			this.getSettings(), 
			DCFUtility.getDcimPath(this.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE)), 
			DCFInfo.DEFAULT, FileFormat.Jpeg, 
			dirCounterRef, fileCounterRef))
		{
			m_DirectoryCounter = new FileCounter(dirCounterRef.target);
			m_FileCounter = new FileCounter(fileCounterRef.target);
		}
		else
		{
			LOG.E(TAG, "takePicture() - Fail to get directory or file counter");
			m_DirectoryCounter = null;
			m_FileCounter = null;
		}
		
		// update properties
		m_CaptureHandle = captureHandle;
		// Hands the handle to the UI once the callbacks can match it.
		sendMessage(m_UI, 10007, 0, 0, captureHandle);
		return true;
	}
	
	private void takePrimaryPicture(final CaptureHandle captureHandle, CameraController primaryCamera) throws Throwable {
		// take primary picture
		LOG.V(TAG, "takePicture() - Take primary picture");
		// When a timeout controller exists, a 10-second timer guards the JPEG callback, sharing
		// m_JpegTimeoutCallback with the secondary timer.
		if (m_OperationTimeoutController != null) {
			m_PrimaryJpegTimeoutHandle = m_OperationTimeoutController.startTimer(
				"Primary JPEG call-back", 10000L, m_JpegTimeoutCallback, this, null);
		}
		else {
			m_PrimaryJpegTimeoutHandle = null;
		}
		try {
			// The shutter and JPEG callbacks carry the capture handle, so results from another
			// capture are dropped.
			primaryCamera.takePicture(new CameraController.ShutterCallback()
			{
				@Override public void onShutter(boolean bCaptureReject)
				{
					onPrimaryShutterReceived(captureHandle);
				}
			}, null, new CameraController.PictureCallback()
			{
				@Override public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController)
				{
					onPrimaryJpegReceived(captureHandle, pictureInfo.data);
				}
			});
		}
		catch (Throwable ex) {
			// If takePicture throws, the timer is stopped and the exception is rethrown to
			// takePicture's caller.
			if (m_OperationTimeoutController != null) {
				m_OperationTimeoutController.stopTimer(m_PrimaryJpegTimeoutHandle);
				m_PrimaryJpegTimeoutHandle = null;
			}
			throw ex;
		}
	}
	
	private void takeSecondaryPicture(final CaptureHandle captureHandle) throws Throwable {
		LOG.V(TAG, "takePicture() - Take secondary picture");
		if (m_OperationTimeoutController != null) {
			m_SecondaryJpegTimeoutHandle = m_OperationTimeoutController.startTimer(
				"Secondary JPEG call-back", 10000L, m_JpegTimeoutCallback, this, null);
		}
		else {
			m_SecondaryJpegTimeoutHandle = null;
		}
		try {
			this.cameraController.getValue().takePicture(new CameraController.ShutterCallback() {
				@Override public void onShutter(boolean bCaptureReject)
				{
					LOG.V(TAG, "Secondary shutter received");
				}
			}, null, new CameraController.PictureCallback()
			{
				@Override public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController)
				{
					onSecondaryJpegReceived(captureHandle, pictureInfo.data);
				}
			});
			// Taking a picture stops the camera's preview, so the flag is cleared.
			m_IsPreviewStarted = false;
		}
		catch (Throwable ex) {
			if (m_OperationTimeoutController != null) {
				m_OperationTimeoutController.stopTimer(m_SecondaryJpegTimeoutHandle);
				m_SecondaryJpegTimeoutHandle = null;
			}
			throw ex;
		}
	}
	
	private void updateHumanJointMaskType()
	{
		// Outside dual mode nothing changes, and any pending type is discarded.
		if (!this.isDualCameraEnabled.getValue())
		{
			m_PendingHumanJointMaskType = null;
			return;
		}
		// Picks LONG_HAIR unless the device tilt calls for ORIGINAL.
		HumanJointMaskType maskType = HumanJointMaskType.LONG_HAIR;
		if(maskType != HumanJointMaskType.ORIGINAL)
		{
			//check device accelerometer
			double ax, ay, az;
			synchronized(m_LastAccelerometerValues)
			{
				ax = m_LastAccelerometerValues[0];
				ay = m_LastAccelerometerValues[1];
				az = m_LastAccelerometerValues[2];
			}
			
			// calculate the angle to horizontal level
			double g = Math.sqrt(ax * ax + ay * ay + az * az);
			// The angle to horizontal is 90 - acos(az/g) in degrees: lying flat (az = g) gives 90
			// and held upright (az = 0) gives 0. At 43 degrees or more in either direction,
			// ORIGINAL is chosen.
			double phoneAngleToHorizontal = 90.0d - (Math.acos(az / g) / Math.PI * 180);
			
			if(phoneAngleToHorizontal  >= 43.0d || phoneAngleToHorizontal <= -43.0d)
				maskType = HumanJointMaskType.ORIGINAL;
		}
		updateHumanJointMaskType(maskType, true);		
	}
	
	/**
	 * Stores a new mask type, clears any pending type and its queued message, and in human-joint
	 * dual mode writes the type to both cameras. An unchanged type returns early and leaves the
	 * pending state alone.
	 */
	private void updateHumanJointMaskType(HumanJointMaskType maskType, boolean apply)
	{
		if(m_HumanJointMaskType == maskType)
			return;
		LOG.V(TAG, "updateHumanJointMaskType(",  maskType, ", ", apply, ")");
		m_HumanJointMaskType = maskType;
		m_PendingHumanJointMaskType = null;
		removeMessages(10060);
		
		if ( this.isDualCameraEnabled.getValue()&&captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint) )
		{
			updateHumanJointMaskType(this.getCameraController(), maskType, apply);
			updateHumanJointMaskType(this.cameraController.getValue(), maskType, apply);
		}	
	}
	
	/**
	 * Writes 'human-mask-type' to one camera, skipping a null camera, and applies it only when
	 * asked.
	 */
	private void updateHumanJointMaskType(CameraController camera, HumanJointMaskType maskType, boolean apply)
	{
		if(camera != null)
		{
			LOG.V(TAG, "updateHumanJointMaskType() - Camera : ", camera.getCameraType(), ", type : ", maskType, "(", maskType.parameterValue,")");
			camera.setCameraParameter("human-mask-type", maskType.parameterValue);
			if(apply)
				camera.doSetCameraParameters();
		}
	}
}
