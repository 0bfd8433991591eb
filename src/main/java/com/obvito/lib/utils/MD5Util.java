package com.obvito.lib.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /**
     * MD5 of the string as 32 lower-case hex digits. The bytes are taken in charsetName, or in the
     * platform default charset when it is null or empty.
     */
    public static String MD5Encode(String origin, String charsetName) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = (charsetName == null || charsetName.isEmpty()) ? origin.getBytes() : origin.getBytes(Charset.forName(charsetName));
            return Encrypt.bytes2Hex(md.digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
