// Stand-in for the phone maker's library class com.htc.lib1.hyperlapse.record.HyperLapseRecorder,
// which no registry serves: it records a hyperlapse video from the camera's preview frames. Here
// it encodes every NV21 frame it is handed into an H.264 MP4 file with the platform's MediaCodec
// and MediaMuxer, at the given frame rate, so the recorded time plays back sped up. The maker's
// frame selection and stabilization (which the view angle feeds) are not done.
package com.htc.lib1.hyperlapse.record;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HyperLapseRecorder implements Camera.PreviewCallback {

    public interface OnInfoListener {
        void onInfo(int what, int extra);
    }

    // onInfo what: a frame could not be written (extra: 0)
    public static final int INFO_ERROR = 1;

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final long TIMEOUT_US = 10000;
    private static final int MAX_EOS_TRIES = 100;

    private static HyperLapseRecorder s_Instance;

    private OnInfoListener m_OnInfoListener;
    private MediaCodec m_Encoder;
    private MediaMuxer m_Muxer;
    private final MediaCodec.BufferInfo m_BufferInfo = new MediaCodec.BufferInfo();
    private int m_TrackIndex = -1;
    private boolean m_IsMuxerStarted;
    private int m_Width;
    private int m_Height;
    private int m_FrameRate;
    private long m_FrameCount;
    private byte[] m_Nv12;

    private HyperLapseRecorder() {
    }

    public static synchronized HyperLapseRecorder getInstance() {
        if (s_Instance == null)
            s_Instance = new HyperLapseRecorder();
        return s_Instance;
    }

    public synchronized void setOnInfoListener(OnInfoListener listener) {
        m_OnInfoListener = listener;
    }

    /**
     * Starts a recording into the file at path. Frames must be NV21 of width x height. The
     * orientation (0, 90, 180 or 270) goes into the file as its rotation hint.
     */
    public synchronized void start(Context context, String path, int width, int height, int frameRate, int bitRateMbps,
            int videoDurationMs, int orientation, float verticalViewAngle) throws IOException {
        if (m_Encoder != null)
            throw new IllegalStateException("Already recording");
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRateMbps * 1000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        MediaMuxer muxer = null;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(orientation);
            encoder.start();
        } catch (RuntimeException | IOException e) {
            encoder.release();
            if (muxer != null)
                muxer.release();
            throw e;
        }
        m_Encoder = encoder;
        m_Muxer = muxer;
        m_TrackIndex = -1;
        m_IsMuxerStarted = false;
        m_Width = width;
        m_Height = height;
        m_FrameRate = frameRate;
        m_FrameCount = 0;
        m_Nv12 = new byte[width * height * 3 / 2];
    }

    /**
     * Encodes one preview frame; frames of another size, or outside a recording, are dropped.
     */
    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        if (m_Encoder == null || data == null || data.length < m_Nv12.length)
            return;
        try {
            // NV21 has V before U, the encoder's semi-planar input U before V
            int ySize = m_Width * m_Height;
            System.arraycopy(data, 0, m_Nv12, 0, ySize);
            for (int i = ySize; i + 1 < m_Nv12.length; i += 2) {
                m_Nv12[i] = data[i + 1];
                m_Nv12[i + 1] = data[i];
            }
            int index = m_Encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = m_Encoder.getInputBuffer(index);
                input.clear();
                input.put(m_Nv12);
                m_Encoder.queueInputBuffer(index, 0, m_Nv12.length, getPresentationTimeUs(), 0);
                m_FrameCount++;
            }
            drain(false);
        } catch (RuntimeException e) {
            if (m_OnInfoListener != null)
                m_OnInfoListener.onInfo(INFO_ERROR, 0);
        }
    }

    /**
     * Ends the stream, writes what is left and closes the file.
     */
    public synchronized void stop() {
        if (m_Encoder == null)
            throw new IllegalStateException("Not recording");
        try {
            int index = m_Encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0)
                m_Encoder.queueInputBuffer(index, 0, 0, getPresentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
            m_Encoder.stop();
            if (m_IsMuxerStarted)
                m_Muxer.stop();
        } finally {
            m_Encoder.release();
            m_Muxer.release();
            m_Encoder = null;
            m_Muxer = null;
            m_Nv12 = null;
        }
    }

    private long getPresentationTimeUs() {
        return m_FrameCount * 1000000L / m_FrameRate;
    }

    // Moves the encoded output into the file; at the end of the stream, until the encoder is done.
    private void drain(boolean endOfStream) {
        int tries = 0;
        while (true) {
            int index = m_Encoder.dequeueOutputBuffer(m_BufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++tries > MAX_EOS_TRIES)
                    return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                m_TrackIndex = m_Muxer.addTrack(m_Encoder.getOutputFormat());
                m_Muxer.start();
                m_IsMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = m_Encoder.getOutputBuffer(index);
                if ((m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    m_BufferInfo.size = 0;
                if (m_BufferInfo.size > 0 && m_IsMuxerStarted && output != null) {
                    output.position(m_BufferInfo.offset);
                    output.limit(m_BufferInfo.offset + m_BufferInfo.size);
                    m_Muxer.writeSampleData(m_TrackIndex, output, m_BufferInfo);
                }
                m_Encoder.releaseOutputBuffer(index, false);
                if ((m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    return;
            }
        }
    }
}
