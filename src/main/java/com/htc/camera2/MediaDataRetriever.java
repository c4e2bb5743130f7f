/*
 * Wraps a media file path and lazily opens a Zoe extractor on it to tell whether the file is a Zoe
 * video and to read its photo size and cover JPEG. Every query first throws if the object was
 * released, then calls initializeZoeRetriever, which creates the extractor on first use and reuses
 * it afterwards. Extraction errors are logged and turned into false or null results. release
 * closes the extractor and marks the object released, and finalize calls it again. A second call
 * only sets the flag again.
 */
package com.htc.camera2;

import android.text.TextUtils;

import com.htc.camera2.imaging.Size;
import com.htc.lib1.media.zoe.HtcZoeExtractor;

import java.util.HashMap;

public class MediaDataRetriever {

    private String m_FilePath = null;
    private HtcZoeExtractor m_ZoeDataRetriever = null;
    private boolean m_IsReleased;

    /**
     * A null or empty path is rejected with IllegalArgumentException, and no extractor is created
     * here.
     */
    public MediaDataRetriever(String path) {
        m_IsReleased = false;
        if (TextUtils.isEmpty(path)) {
            LOG.E("MediaDataRetriever", "MediaDataRetriever() - path is null");
            throw new IllegalArgumentException();
        } else {
            m_FilePath = path;
        }
    }

    @Override
    public void finalize() throws Throwable {
        release();
        super.finalize();
    }

    public String getFilePath() {
        if (m_IsReleased) {
            LOG.E("MediaDataRetriever", "getFilePath() - Already released");
            throw new IllegalStateException();
        } else {
            return m_FilePath;
        }
    }

    /**
     * The two integer metadata values read here become width and height. Any extraction error
     * yields null instead of a partial size.
     */
    public Size getZoePhotoSize() {
        if (m_IsReleased) {
            LOG.E("MediaDataRetriever", "getZoePhotoSize() - Already released");
            throw new IllegalStateException();
        }
        Size size = null;
        if (initializeZoeRetriever()) {
            try {
                int width = m_ZoeDataRetriever.extractHtcMetadataAsInt("ZPTW");
                int height = m_ZoeDataRetriever.extractHtcMetadataAsInt("ZPTH");
                size = new Size(width, height);
            } catch (Exception e) {
                LOG.E("MediaDataRetriever", "getZoePhotoSize() - Extract failed", e);
            }

        }
        return size;
    }

    /**
     * The integer read first is used as the index into the JPEG data entries. A failure at either
     * step returns null.
     */
    public byte[] getZoeCoverJpeg() {
        if (m_IsReleased) {
            LOG.E("MediaDataRetriever", "getZoeCoverJpeg() - Already released");
            throw new IllegalStateException();
        }
        byte pic[] = null;
        if (initializeZoeRetriever()) {
            try {
                int coverID = m_ZoeDataRetriever.extractHtcMetadataAsInt("ZCVR");
                pic = m_ZoeDataRetriever.extractHtcDataByIndexAsByteArray("ZJPG", coverID);
            } catch (Exception e) {
                LOG.E("MediaDataRetriever", "getZoeCoverJpeg() - Extract failed", e);
            }
        }
        return pic;
    }

    /**
     * Returns true once an extractor exists. If opening the file fails, the half-built extractor
     * is released and set to null, so the next call tries again, and false is returned.
     */
    public boolean initializeZoeRetriever() {
        if (m_IsReleased) {
            LOG.E("MediaDataRetriever", "initializeZoeRetriever() - Already released");
            throw new IllegalStateException();
        }
        if (m_ZoeDataRetriever == null) {
            try {
                m_ZoeDataRetriever = new HtcZoeExtractor();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("htc-user", "htc-zoe");
                m_ZoeDataRetriever.setDataSource(m_FilePath);
            } catch (Exception e) {
                LOG.E("MediaDataRetriever", "initializeZoeRetriever() - Zoe Retriever parse error, "
                        + m_FilePath + " maybe not an Zoe video", e);
                if (m_ZoeDataRetriever != null) {
                    m_ZoeDataRetriever.release();
                    m_ZoeDataRetriever = null;
                }
                return false;
            }
        }
        return true;
    }

    public boolean isReleased() {
        return m_IsReleased;
    }

    public boolean isZoeVideo() {
        if (m_IsReleased) {
            LOG.E("MediaDataRetriever", "isZoeVideo() - Already released");
            throw new IllegalStateException();
        }
        boolean isZoe = false;
        if (initializeZoeRetriever()) {
            try {
                isZoe = m_ZoeDataRetriever.isZoe();
            } catch (Exception e) {
                LOG.E("MediaDataRetriever", "isZoeVideo() - Check failed", e);
            }

        }
        return isZoe;
    }

    /**
     * The released flag is set even if closing the extractor throws, so later queries still throw
     * IllegalStateException.
     */
    public void release() {
        if (m_ZoeDataRetriever != null) {
            try {
                m_ZoeDataRetriever.release();
                m_ZoeDataRetriever = null;
            } catch (Exception e) {
                LOG.E("MediaDataRetriever", "release() - Cannot release zoe data retriever", e);
            }
        }
        m_IsReleased = true;
    }
}
