/*
 * Compresses strings into gzip byte arrays and decompresses gzip byte arrays, entirely in memory.
 * isGzip tests for the gzip header. Null or empty input to compress or uncompress returns null.
 */
package com.obvito.lib.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtils {
    public static final String UTF_8 = "UTF-8";
    public static final String ISO_8859_1 = "ISO-8859-1";

    public static boolean isGzip(byte[] bytes) {
        // Combines the first two bytes into one number: 0x1f << 8 | 0x8b = 0x1f8b, the standard
        // gzip magic. Arrays shorter than two bytes throw.
        return (bytes[0] << 8 | bytes[1] & 0xff) == 0x1f8b;
    }

    /**
     * 字符串压缩为字节数组
     *
     * @param pStr 要压缩的字符串
     * @return <code>pStr</code>的压缩字节数组
     */
    public static byte[] compress(String pStr) {
        return compress(pStr, UTF_8);
    }

    /**
     * 字符串压缩为字节数组
     *
     * @param pStr     要压缩的字符串
     * @param pCharset 字符集
     * @return <code>pStr</code>的压缩字节数组
     */
    public static byte[] compress(String pStr, String pCharset) {
        if (pStr == null || pStr.length() == 0) {
            return null;
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

        try {
            GZIPOutputStream gzip = new GZIPOutputStream(byteOut);
            gzip.write(pStr.getBytes(pCharset));
            // close() writes the gzip trailer; reading byteOut before it would give truncated
            // data. An IOException, including an unsupported charset, is swallowed, and whatever
            // bytes were already written are returned.
            gzip.close();
        } catch (IOException e) {
            e.getMessage();
        }

        return byteOut.toByteArray();
    }

    /**
     * 字节数组解压成字节数组
     *
     * @param pByteClip 已压缩的字节数组
     * @return 已解压的字节数组
     */
    public static byte[] uncompress(byte[] pByteClip) {
        if (pByteClip == null || pByteClip.length == 0) {
            return null;
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ByteArrayInputStream arrIn = new ByteArrayInputStream(pByteClip);
        try {
            GZIPInputStream gin = new GZIPInputStream(arrIn);
            byte[] buffer = new byte[256];
            int offset;
            // read returns -1 at the end of the data and otherwise the count read, up to 256 bytes
            // per pass. Corrupt or non-gzip input raises an IOException, which returns null.
            while ((offset = gin.read(buffer)) >= 0) {
                byteOut.write(buffer, 0, offset);
            }
            gin.close();
            return byteOut.toByteArray();
        } catch (IOException e) {
            e.getMessage();
            return null;
        }
    }
}
