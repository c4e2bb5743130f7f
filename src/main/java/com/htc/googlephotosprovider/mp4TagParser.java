/*
 * Classifies an MP4-family file as a SpecialType by walking its boxes. parseMp4FileTag reads each
 * box's size and type. It steps into container boxes by carrying on at their body, and skips the
 * body of every other box. When it meets an htcb box, parseHtcMetaData stores the HTC table's
 * absolute offset, size and field width in the static fields. After the scan, parseHtcMetaDataTag
 * reads those fields, jumps to the table, checks its markers and reports hyperlapse if it finds an
 * SVMD entry. The static fields are state shared between the two calls, so the descriptor must be
 * parsed before the table is read.
 */
package com.htc.googlephotosprovider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class mp4TagParser {
    private static int mvhd_timescale  = 0;
    private static int stsz_samplecount  = 0;
    private static int tkhd_duration  = 0;
    /**
     * Descriptor of the HTC table, written by parseHtcMetaData and read by parseHtcMetaDataTag:
     * the absolute file offset of the table, whether 32-bit fields were used (flag word 1), and
     * the table length in bytes.
     */
    private static long htcMetaData_Offset = 0;
    private static boolean htcMetaData_bitsCheck = false;
    private static int htcMetaData_size = 0;
    
    
    /**
     * Returns UNKNOWN without opening the file unless the path ends in one of four suffixes. The
     * check is case-sensitive and looks at the ending only, so "a.MP4" is not scanned.
     */
    public static SpecialType parseMp4FileTag(String mp4_filepath) {
        SpecialType ret = SpecialType.UNKNOWN;
        SpecialType ret_htss = SpecialType.UNKNOWN;
        boolean bHTCTable = false;
        
        if(mp4_filepath.endsWith("mp4") || mp4_filepath.endsWith("3gp") || mp4_filepath.endsWith("m4v") || mp4_filepath.endsWith("3g2")){
            FileChannel fc = null;
            try {
                FileInputStream f = new FileInputStream(mp4_filepath);
                fc = f.getChannel();
                // Absolute file position of the next box header.
                long p = 0;
                
                try {
                     // Scanning ends when a read runs past the end of the file
                     while (true) {
                        long p0 = p;
                        // Box header: 32-bit big-endian unsigned size, then a 4-byte type.
                        long size = readInt(fc, p0) & 0xFFFFFFFFL;
                        int type = readInt(fc, p0 + 4);
                        // Counts the header bytes already consumed, so size minus this value is
                        // the body length left to skip. It grows to 16 when a 64-bit size follows.
                        int bodysize_offset = 8;
                        p0 += 8;
                        p = p0;
        
                        // A size of 1 means the real size is in the next 64-bit field. For
                        // example, a large size of 40 gives a 16-byte header and a 24-byte body. A
                        // size of 0, or any size from 2 to 7, stops the scan below.
                        if (size == 1L){
                            size = readLong(fc, p0);
                            if (size >= 16L){
                                p0 += 8;
                                p = p0;
                                bodysize_offset += 8;
                            }else{
                                LOG.E("mp4TagParser","valid chunk size < 16 bytes");
                                break;
                            }
        
                        }else if (size >= 8L){
        
                        }else{
                            LOG.E("mp4TagParser","valid chunk size < 8 bytes");
                            break;
                        }
                        
        
                        // Container boxes: p already points at the body, so the next pass reads
                        // the first child header instead of skipping the children.
                        if((type == 1836019574) || (type == 1969517665)){//'moov' /  'udta'
                            continue;
        
                        }else if(type == 1752458082) {//'htcb'
                            // The descriptor is read at the body start and the whole box is then
                            // skipped. A later htcb box replaces this result.
                            bHTCTable = parseHtcMetaData(fc,p);
                            p += (size-bodysize_offset);
                            continue;
                        }else if((type == 1600681059) || (type == 1685348712))//'_htc' / 'dtah'
                        {
                            continue;
                        }else if(type == 1752462195)//'htss'
                        {
                            // The scan stops at the first htss box, so boxes after it are never
                            // visited.
                            LOG.D("mp4TagParser","Found HTSS box");
                            ret_htss = SpecialType.SURROUND_SOUND_TYPE;
                            break;
                        }else //skip this chunk
                        {
                            p += (size-bodysize_offset);
                        }
                    }
                }catch (IOException e){
                    
                } catch (Exception e) {
                    // Other errors are printed, and the table step below still runs with whatever
                    // the scan had gathered.
                    e.printStackTrace();
                }
                // parseHtcMetaDataTag both classifies the file and closes the channel. The htss
                // result is used only when the table yields UNKNOWN.
                if(bHTCTable)
                {
                    ret = parseHtcMetaDataTag(fc);
                    if(ret == SpecialType.UNKNOWN)
                        ret = ret_htss;
                }
                // Closing the stream also releases the channel obtained from it.
                if(f != null)
                {
                    try {
                        f.close();
                    }catch (IOException e) {
                        LOG.D("mp4TagParser",e.toString());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }catch (FileNotFoundException e){
                LOG.D("mp4TagParser","File not found: "+mp4_filepath);
            }catch (Exception e) {
               e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * Reads the descriptor at the start of an htcb body: a version word that must be 1, then a
     * flag word. Flag 1 is followed by a 32-bit offset and a 32-bit size; any other flag value is
     * followed by a 64-bit offset and a 32-bit size. Returns true whenever the version matches.
     * Read errors propagate, and the scan loop then stops.
     */
    private static boolean parseHtcMetaData(FileChannel fc, long p) throws IOException {
        boolean ret = false;
        int ptOffset = readInt(fc, p);
        if(ptOffset != 1)//only table version 1 is supported
        {
            LOG.D("mp4TagParser","Wrong HTC Table version "+ptOffset+", skip parsing");
        }else
        {
            ptOffset = readInt(fc, p+4);
            htcMetaData_bitsCheck =(ptOffset==1);
            ret = true;
            if(htcMetaData_bitsCheck)
            {
                // The offset is used as an absolute file position, read as unsigned.
                htcMetaData_Offset= (readInt(fc, p+8) & 0xFFFFFFFFL);
                htcMetaData_size = (readInt(fc, p+12));
            }else
            {
                // 64-bit layout: the offset is taken as a signed long and the size follows it at
                // +16.
                htcMetaData_Offset = readLong(fc, p+8);
                htcMetaData_size = readInt(fc, p+16);
            }
        }
        return ret;
    }
    
    /**
     * Checks that the 4 bytes at the start of the table and the 4 bytes at its end hold the same
     * marker value, then walks the entries between the 8-byte header and that footer. Returns
     * HYPERLAPSE_TYPE at the first SVMD entry that passes its checks, and UNKNOWN otherwise. Every
     * error is caught here, so the channel close below always runs.
     */
    private static SpecialType parseHtcMetaDataTag(FileChannel fc) {
        SpecialType ret = SpecialType.UNKNOWN;
        try {
            int ptOffset = readInt(fc, htcMetaData_Offset);
            if(ptOffset != 0x484D5461)
            {
                LOG.D("mp4TagParser","Table header incorrect!");

            }else
            {
                 // The footer sits at offset + size - 4. For example, offset 1000 and size 64 put
                 // the footer at 1060, and entries are then read from 1008 up to 1060.
                 ptOffset = readInt(fc, htcMetaData_Offset + htcMetaData_size - 4);
                 if(ptOffset != 0x484D5461)
                 {
                     LOG.D("mp4TagParser","Table footer incorrect!");
                 }else
                 {
                     long parsing_ptOffset = htcMetaData_Offset+8;
                     long footer_ptOffset = htcMetaData_Offset+htcMetaData_size-4;
                     long urlBox_size = 0;
                     int nIndex = -1;
                     int entry_count = 0;
                     long dTableElementOffset = 0;
                     int nTableElementSize = 0;
                     // Each entry holds a 4-byte type, a 4-byte entry count, a 4-byte data size
                     // and then the data. The position moves on by the data size plus 12, whether
                     // or not the entry matched.
                     while(parsing_ptOffset < footer_ptOffset)
                     {
                         int tempType = readInt(fc, parsing_ptOffset);
                         urlBox_size = readInt(fc, parsing_ptOffset + 8);
                         if(tempType != 0x53564D44)//only parsing SVMD
                         {
                             
                         }else
                         {
                            entry_count = readInt(fc, parsing_ptOffset + 4);
                            if(entry_count != 1)//only support one
                            {

                            }else
                            {
                                 // The data is a 4-byte index plus the element offset and size:
                                 // 4+4+4=12 bytes for 32-bit descriptors and 4+8+4=16 for 64-bit
                                 // ones.
                                 if(urlBox_size != (htcMetaData_bitsCheck?12:16))
                                 {
                                     LOG.D("mp4TagParser","data size incorrect");
                                 }else
                                 {
                                    nIndex = readInt(fc,parsing_ptOffset + 12);

                                    if(htcMetaData_bitsCheck)
                                    {
                                         dTableElementOffset = readInt(fc,parsing_ptOffset + 16) & 0xFFFFFFFFL;
                                         nTableElementSize = readInt(fc, parsing_ptOffset + 20)&0xFFFFFFFF;
                                     }else
                                     {
                                         dTableElementOffset = readLong(fc, parsing_ptOffset+16);
                                         nTableElementSize = readInt(fc, parsing_ptOffset + 24)&0xFFFFFFFF;
                                     }
                                    // Unless the index is -1, the referenced element must start
                                    // and end with the entry's own type. For example, an element
                                    // at 2000 of size 40 needs the type at 2000 and at 2036.
                                    if((nIndex != -1) && ((readInt(fc, dTableElementOffset) != tempType) || (readInt(fc, dTableElementOffset+nTableElementSize - 4) != tempType))){
                                         LOG.D("mp4TagParser","tag incorrect");
                                    }else
                                    {
                                         if(tempType == 0x53564D44) //SVMD
                                         {
                                             ret = SpecialType.HYPERLAPSE_TYPE;
                                             break;
                                         }
                                    }
                                 }
                            }
                         }
                         parsing_ptOffset += urlBox_size + 12;
                         }
                 }
            }
        }catch (IOException e){
            LOG.D("mp4TagParser","read file error");
        }catch (Exception e) {
           e.printStackTrace();
        }
        // Closes the channel shared with parseMp4FileTag, which closes the stream afterwards.
        try {
            fc.close();
        }catch (IOException e) {
            LOG.D("mp4TagParser","file close error");
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Big-endian, which is ByteBuffer's default order; used for box sizes, type codes and table
     * fields.
     */
    private static int readInt(FileChannel fc, long position) throws IOException {
        byte[] b = read(fc, position, 4);
        return ByteBuffer.wrap(b).getInt();
    }

    private static long readLong(FileChannel fc, long position) throws IOException {
        byte[] b = read(fc, position, 8);
        return ByteBuffer.wrap(b).getLong();
    }

    /**
     * Throws IOException whenever fewer than length bytes come back, including at end of file
     * where read returns -1. The box scan depends on this to end its loop.
     */
    private static byte[] read(FileChannel fc, long position, int length) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(length);
        if (fc.read(bb, position) < length)
            throw new IOException("ERROR I/O");
        return bb.array();
    }
}
