/*
 * Loads suggestion words from an encrypted bundled asset on a background thread started by the
 * single instance's constructor, and answers substring lookups over them. Before loading finishes,
 * or if it fails, lookups return empty lists.
 */
package com.obvito.pics.search;

import android.text.TextUtils;

import com.obvito.lib.utils.AESUtils;
import com.obvito.lib.utils.ESFileUtils;
import com.obvito.lib.utils.ESJniSign;

import ads.ui.WordFilter;

import java.util.ArrayList;
import java.util.List;

public class HotWords {

    private static HotWords instance = new HotWords();
    private volatile String[] words;

    private HotWords() {
        new Thread(() -> loadHotWords()).start();
    }

    public static String loadEncryptedAsset(String assetName) {
        byte[] bytes = ESFileUtils.readBytesFromAsset(assetName);
        if (null != bytes) {
            // Decryption is AES-CBC with PKCS7 padding, keyed by ESJniSign.getSign for the asset
            // name; if any step yields null, the method returns null.
            bytes = AESUtils.cbc_decrypt(bytes, ESJniSign.getSign(assetName, 512), "1111111111111111", "PKCS7Padding");
            if (bytes != null) {
                return ESFileUtils.readStringFromZipBytes(bytes, assetName);
            }
        }
        return null;
    }

    public static String[] loadWordLines(String assetName) {
        String content = loadEncryptedAsset(assetName);
        if (!TextUtils.isEmpty(content)) {
            return content.split("\n");
        }
        return null;
    }

    /**
     * The body is empty: calling it only forces class initialization, which creates the instance
     * and starts the load thread early.
     */
    public static void warmUp(){}
    
    public static HotWords getInstance() {
        return instance;
    }

    /**
     * Keeps lines that do not start with "*" and for which WordFilter.isRestrictedText is false.
     */
    private void loadHotWords() {
        String[] lines = loadWordLines("hotwords");
        if (lines != null) {
            List<String> filtered = new ArrayList<>();
            for (String word : lines) {
                if (!word.startsWith("*") && !WordFilter.isRestrictedText(word)) {
                    filtered.add(word);
                }
            }
            String[] result = new String[filtered.size()];
            filtered.toArray(result);
            // The array is assigned whole through the volatile field, so readers see either null
            // or the finished list.
            words = result;
        }
    }

    public List<String> findMatches(String key, int maxCount) {
        int len = key.length();
        List<String> matches = new ArrayList<>();
        // Reads the volatile field once so the loop works on a single snapshot. A word matches
        // only if it is longer than key and contains it, and a maxCount of zero or less means no
        // limit. For example, key cat over cat, cats and wildcat with maxCount 1 gives only cats.
        String[] words = this.words;
        if (words != null) {
            for (String word : words) {
                if (word.length() > len && word.contains(key)) {
                    matches.add(word);
                    if (maxCount > 0 && matches.size() >= maxCount) {
                        break;
                    }
                }
            }
        }
        return matches;
    }
}
