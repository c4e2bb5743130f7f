/*
 * Merges a burst of camera frames into one image at twice the source width and height through a
 * SuperPhotoEngine. preprocessTask checks the input list, builds and initializes the engine and
 * feeds it frames; processTask then reuses that engine from mEngine to allocate the output, run
 * two processing phases and fill an NV21 result. The two stages must run in that order, as
 * process() does, because only preprocessTask sets mEngine. Each failure is logged with the task
 * id, deinitializes the engine when one exists, and becomes an unsuccessful result rather than an
 * exception.
 */
package com.htc.camera2.processing;

import android.graphics.ImageFormat;
import android.media.Image;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.LOG;
import com.htc.camera2.superphoto.ISuperPhotoEngine;
import com.htc.camera2.superphoto.InitializeExtraParams;
import com.htc.camera2.superphoto.SuperPhotoEngine;
import com.htc.camera2.superphoto.SuperPhotoTuningParameter;
import com.htc.camera2.superphoto.VDDatatype;
import com.htc.camera2.superphoto.VDSuperPhotoInitializeParams;
import com.htc.camera2.superphoto.VDSuperPhotoRuntimeParams;

import java.nio.ByteBuffer;
import java.util.List;

public class SuperPhotoProcessingTask extends ImageProcessingTask {

    public SuperPhotoProcessingTask(List<Image> images, ImageTaskInfo taskInfo, SuperPhotoTuningParameter params) {
        mInputImages = images;
        mTaskInfo = taskInfo;
        mParams = params;
        // The task id tags every log line and is also handed to the engine constructor.
        mIdentity = taskInfo.id;
    }

    @Override
    public PreprocessingResult preprocessTask() {
        LOG.V(TAG, convertTaskLog("preprocessTask() - start"));
        PreprocessingResult result;

        // Three checks reject the input before any engine is built: a null list, an empty list, or
        // fewer images than the tuning's totalFrames, for example 3 images against a totalFrames
        // of 5.
        if (mInputImages == null) {
            LOG.E(TAG, convertTaskLog(String.format("preprocessTask() - input image is null. mInputImages: %s", mInputImages)));
            result = new PreprocessingResult(false);
        } else if (mInputImages.size() == 0) {
            LOG.E(TAG, convertTaskLog(String.format("preprocessTask() - input image is empty. mInputImages.size(): %s", mInputImages.size())));
            result =  new PreprocessingResult(false);
        } else if (mInputImages.size() < mParams.totalFrames) {
            LOG.E(TAG, convertTaskLog(String.format("preprocessTask() - input images(%d) are less than total frames parameter(%d)", mInputImages.size(), mParams.totalFrames)));
            result =  new PreprocessingResult(false);
        } else {
            // Dimensions come from the first image only; the other frames' sizes are never
            // checked.
            int srcImageWidth = mInputImages.get(0).getWidth();
            int srcImageHeight = mInputImages.get(0).getHeight();
            int srcImageStride = mInputImages.get(0).getPlanes()[0].getRowStride();
            // Set before the try; any exception inside returns its own failed result instead.
            result = new PreprocessingResult(true);

            try {
                mEngine = new SuperPhotoEngine(mIdentity);
                LOG.W(TAG, convertTaskLog("preprocessTask() - engine version:" + mEngine.getVersion()));

                VDSuperPhotoInitializeParams iparams = new VDSuperPhotoInitializeParams();
                iparams.totalFrames = mParams.totalFrames;
                iparams.type = VDDatatype.VD_YUV_NV21.ordinal();
                iparams.cols = srcImageWidth;
                iparams.rows = srcImageHeight;
                iparams.extraPadCols = 0;
                iparams.extraPadRows = 0;
                iparams.zoom = 1.0f;
                // Output is twice the input in each dimension, so 4000x3000 frames give an
                // 8000x6000 result.
                iparams.outputCols = srcImageWidth * 2;
                iparams.outputRows = srcImageHeight * 2;
                iparams.xPosition = -1;
                iparams.yPosition = -1;
                iparams.outputBufferWidth = iparams.outputCols;
                iparams.outputBufferHeight = iparams.outputRows;

                InitializeExtraParams initExtraParams = new InitializeExtraParams();
                // The core count and CPU mask for the engine come from FeatureConfig settings.
                initExtraParams.numberOfCores = FeatureConfig.getCpuActiveCoresSetting();
                initExtraParams.activeCpuMask = FeatureConfig.getCpuActiveMaskSetting();
                mEngine.initializeEx(iparams, initExtraParams);

                // feed image
                int totalFrames = iparams.totalFrames;
                LOG.W(TAG, convertTaskLog("preprocessTask() - feedImageFrame+"));

                // Walks every image but feeds only the first totalFrames; any images beyond that
                // count are ignored.
                for (int i = 0; i < mInputImages.size(); i++) {
                    Image inputImage = mInputImages.get(i);
                    if (i < totalFrames) {
                        int retcode = mEngine.feedImageFrame(inputImage);
                        // A nonzero code aborts feeding; the throw lands in the catch below, which
                        // deinitializes the engine and reports failure.
                        if (retcode != 0) {
                            throw new RuntimeException(String.format("preprocessTask() - feedImageFrame for #%d frame (%s) error. code:%s", i, inputImage.getTimestamp(), retcode));
                        }
                    }
                }

                LOG.W(TAG, convertTaskLog("preprocessTask() - feedImageFrame-"));

            } catch (Exception e) {
                LOG.E(TAG, convertTaskLog("preprocessTask() - exception:" + e));

                if (mEngine != null) {
                    mEngine.deinitialize();
                }

                return new PreprocessingResult(false);
            }

            LOG.V(TAG, convertTaskLog("preprocessTask() - end"));
        }

        return result;
    }

    @Override
    public ProcessingResult processTask() {
        LOG.V(TAG, convertTaskLog("processTask() - start"));
        ProcessingResult result = new ProcessingResult(true);
        int outputWidth = 0;
        int outputHeight = 0;
        ByteBuffer outputBuffer;

        try {
            // Only preprocessTask assigns mEngine, so calling this stage first ends here with an
            // unsuccessful result.
            if (mEngine == null) {
                throw new RuntimeException("processTask() - mEngine is null");
            }

            // prepare output
            outputWidth = mEngine.getOutputWidth();
            outputHeight = mEngine.getOutputHeight();
            int outputSize = mEngine.getOutputSize();
            // The engine reports the byte size it needs; a direct buffer of that size is
            // registered so the engine writes its output into it, and the same buffer becomes the
            // result image.
            outputBuffer = ByteBuffer.allocateDirect(outputSize);

            int retcode = mEngine.addOutputBuffer(outputBuffer);
            if (retcode != 0) {
                throw new RuntimeException("processTask() - addOutputBuffer error. code:" + retcode);
            } else {
                // get face coordinates
                int touchedFaces[] = mParams.getFaceCoordinates();
                // Face coordinates are optional and are passed only when the tuning parameters
                // supply them.
                if (touchedFaces != null) {
                    mEngine.setParamFaceCoordinates(mParams.getFaceCoordinates());
                }

                // process
                int usedFrame = mEngine.processPhase1(mParams.getTuningFrameParams(1).deGhosting);
                if (usedFrame < 0) {
                    throw new RuntimeException("processTask() - processPhase1 error. usedFrame:" + usedFrame);
                } else {
                    // Runtime tuning is chosen by the value phase 1 returned, so a return of 3
                    // selects getTuningFrameParams(3) for noise reduction, color filter, sharpness
                    // and deghosting.
                    SuperPhotoTuningParameter.SuperPhotoTuningFrameParams tuningParams = mParams.getTuningFrameParams(usedFrame);
                    VDSuperPhotoRuntimeParams rparams = new VDSuperPhotoRuntimeParams();
                    rparams.noiseReductionStrength = tuningParams.noiseReduction;
                    rparams.colorFilterStrength = tuningParams.colorFilterStrength;
                    rparams.sharpen = tuningParams.sharpness;
                    rparams.contrastStretching = mParams.contrastStretching;
                    rparams.isoValue = -1;
                    rparams.gain = -1.0f;
                    rparams.dynamicRangeBoost = mParams.dynamicRangeBoost;
                    rparams.lowIntensityBoost = mParams.lowIntensityBoost;
                    rparams.colorBoost = 0;
                    rparams.deghostingStrength = tuningParams.deGhosting;

                    // Mirroring is only ever switched on here; when the flag is false, no mirror
                    // setting is sent.
                    if (mTaskInfo.isMirrorFlip) {
                        mEngine.setParamMirrorFlip(ISuperPhotoEngine.VDMirrorFlip.FLIP);
                    }

                    if (IS_ROTATED_BY_ENGINE) {
                        // When the engine does the rotation, a 90 or 270 degree orientation swaps
                        // the reported size, so 8000x6000 becomes 6000x8000.
                        mEngine.setParamRotation(convertToRotation(mTaskInfo.orientation, mTaskInfo.isMirrorFlip));

                        if (mTaskInfo.orientation == 90 || mTaskInfo.orientation == 270) {
                            int temp = outputWidth;
                            outputWidth = outputHeight;
                            outputHeight = temp;
                        }

                        // The pixels are already upright, so orientation is reset to 0; this
                        // writes into the caller's ImageTaskInfo object, which keeps the change.
                        mTaskInfo.orientation = 0;
                    }

                    retcode = mEngine.processPhase2(rparams);
                    if (retcode != 0) {
                        throw new RuntimeException("processTask() - processPhase2 error. code:" + retcode);
                    }
                }
            }

            // The success path also deinitializes, so the engine is released before the result is
            // built from the already filled buffer.
            if (mEngine != null) {
                mEngine.deinitialize();
            }

        } catch (Exception e) {
            LOG.E(TAG, convertTaskLog("processTask() - exception:" + e));
            if (mEngine != null) {
                mEngine.deinitialize();
            }
            // A failed result keeps an empty image with zero size and a null buffer.
            result = new ProcessingResult(false);
            return result;
        }

        // NV21 matches the VD_YUV_NV21 type the engine was initialized with.
        result.image.format = ImageFormat.NV21;
        result.image.width = outputWidth;
        result.image.height = outputHeight;
        result.image.orientation = mTaskInfo.orientation;
        result.image.buffer = outputBuffer;

        LOG.V(TAG, convertTaskLog("processTask() - end"));
        return result;
    }

    private int convertToRotation(int orientation, boolean isMirrorFlip) {
        // Mirroring reverses the direction of rotation: 90 becomes 270, 270 becomes 90, and 0
        // stays 0 because 360 % 360 is 0. Without mirroring, the orientation passes through
        // unchanged.
        int rotation = orientation;
        if (isMirrorFlip) {
            rotation = (360 - orientation) % 360;
        }
        return rotation;
    }

    private String convertTaskLog(String log) {
        return "[" + mIdentity + "] " + log;
    }

    private SuperPhotoEngine mEngine;

    private List<Image> mInputImages;
    private long mIdentity;
    private SuperPhotoTuningParameter mParams;
    private ImageTaskInfo mTaskInfo;

    private static final String TAG = SuperPhotoProcessingTask.class.getSimpleName();
    /**
     * When true, the engine rotates the pixels and the result reports orientation 0; when false,
     * the size stays as the engine produced it and the original orientation is passed on.
     */
    private static boolean IS_ROTATED_BY_ENGINE = true;
}
