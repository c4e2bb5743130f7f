// Stand-in for the phone maker's library class com.htc.lib1.media.zoe.HtcZoeExtractor, which no
// registry serves: it reads the maker's metadata entries out of a recorded MP4 file. Here the
// entries are the boxes in the file's user data (moov/udta), keyed by their four-letter type.
package com.htc.lib1.media.zoe;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HtcZoeExtractor {

    // Entries larger than this are not loaded
    private static final long MAX_ENTRY_SIZE = 16 * 1024 * 1024;

    private final HashMap<String, List<byte[]>> m_Entries = new HashMap<String, List<byte[]>>();

    /**
     * Reads the user data entries of the file. Throws IOException when the file can't be read or
     * is no MP4 box structure.
     */
    public void setDataSource(String path) throws IOException {
        m_Entries.clear();
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            readBoxes(file, 0, file.length(), 0);
        } finally {
            file.close();
        }
    }

    // depth 0: top level, 1: inside moov, 2: inside udta
    private void readBoxes(RandomAccessFile file, long start, long end, int depth) throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            file.seek(pos);
            long size = file.readInt() & 0xffffffffL;
            byte[] typeBytes = new byte[4];
            file.readFully(typeBytes);
            String type = new String(typeBytes, "ISO-8859-1");
            long header = 8;
            if (size == 1) {
                size = file.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end)
                throw new IOException("Invalid box '" + type + "' at " + pos);
            if ((depth == 0 && type.equals("moov")) || (depth == 1 && type.equals("udta"))) {
                readBoxes(file, pos + header, pos + size, depth + 1);
            } else if (depth == 2 && size - header <= MAX_ENTRY_SIZE) {
                byte[] data = new byte[(int) (size - header)];
                file.readFully(data);
                List<byte[]> list = m_Entries.get(type);
                if (list == null) {
                    list = new ArrayList<byte[]>();
                    m_Entries.put(type, list);
                }
                list.add(data);
            }
            pos += size;
        }
        if (depth == 0 && pos != end)
            throw new IOException("Not an MP4 file");
    }

    /**
     * A Zoe video carries the Zoe photos ("ZJPG" entries) beside its video.
     */
    public boolean isZoe() {
        return m_Entries.containsKey("ZJPG");
    }

    public int extractHtcMetadataAsInt(String key) {
        byte[] data = extractHtcDataByIndexAsByteArray(key, 0);
        if (data.length < 4)
            throw new IllegalArgumentException("Entry " + key + " holds no integer");
        return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
    }

    public byte[] extractHtcDataByIndexAsByteArray(String key, int index) {
        List<byte[]> list = m_Entries.get(key);
        if (list == null)
            throw new IllegalArgumentException("No entry " + key);
        if (index < 0 || index >= list.size())
            throw new IllegalArgumentException("No entry " + key + " #" + index);
        return list.get(index);
    }

    public void release() {
        m_Entries.clear();
    }
}
