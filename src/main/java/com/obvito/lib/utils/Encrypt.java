/*
 * Hashes a string with MD5, SHA-1 or SHA-256 and returns the digest as lowercase hex through
 * bytes2Hex.
 */
package com.obvito.lib.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encrypt {

    /***
     * MD5加码 生成32位md5码
     */
    public static String md5(String source) {
        return digest(source, "MD5");
    }

    /**
     * getBytes() uses the platform default charset, so the hash of non-ASCII text depends on it.
     * An empty algorithm name returns "", an unknown one returns null, and a null source throws.
     */
    private static String digest(String source, String algorithm) {
        if (TextUtils.isEmpty(algorithm)) {
            return "";
        }
        byte[] buffer = source.getBytes();
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(buffer);
            return bytes2Hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /***
     * sha1加码 生成40位sha1码
     */
    public static String sha1(String info) {
        return digest(info, "SHA-1");
    }

    /***
     * sha256加码 生成64位sha256码
     */
    public static String sha256(String info) {
        return digest(info, "SHA-256");
    }

    /**
     * & 0xFF maps the signed byte to 0–255, so byte -1 gives "ff" rather than "ffffffff".
     * Single-digit values get a leading zero, so 0x0a gives "0a" and every byte adds exactly two
     * characters.
     */
    public static String bytes2Hex(byte[] ptext) {
        String ret = "";
        for (int i = 0; i < ptext.length; i++) {
            String hex = Integer.toHexString(ptext[i] & 0xFF);
            if (hex.length() == 1) {
                ret += "0";
            }
            ret += hex;
        }
        return ret;
    }
}
