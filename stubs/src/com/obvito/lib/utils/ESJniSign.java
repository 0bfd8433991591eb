/*
 * Stands in for the library's native signing class (com.obvito.lib.utils.ESJniSign and its JNI
 * .so), which can't be had. getSign here is a plain digest of its two arguments; it is not the
 * native algorithm, so it does not decode the encrypted assets or match the server's signature.
 */
package com.obvito.lib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ESJniSign {
    /**
     * MD5 of text + ":" + version, as 32 lower-case hex digits. A null text counts as "".
     */
    public static String getSign(String text, int version) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(((text == null ? "" : text) + ":" + version).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
