/*
 * Adds body encryption and response decoding on top of the plain HTTP transfer. The constructor
 * reads a key, vector and version from config. When asked, it replaces a non-empty request body
 * with its AES-CBC ciphertext as hex before setting it as the raw body. After a successful
 * transfer, startSync reads encoding tokens from the response headers and undoes gzip and
 * encryption in reverse token order. It keeps the result as both the raw body and bodyString for
 * subclasses.
 */
package com.obvito.lib.connection;

import android.text.TextUtils;

import com.obvito.lib.app.ESConfig;
import com.obvito.lib.utils.AESUtils;
import com.obvito.lib.utils.ESJniSign;
import com.obvito.lib.utils.GZipUtils;

public class ESEncodeConnection extends ESHttpConnection {

    private String bodyString;

    public ESEncodeConnection(String url) {
        this(url, null, false);
    }

    public ESEncodeConnection(String url, String bodyString, boolean useEncrypt) {
        super(url);
        this.bodyString = bodyString;

        // These final fields are declared below but assigned here, before the encryption step
        // reads them.
        encryptKey = ESConfig.getString("server-api.encrypt.key");
        encryptVector = ESConfig.getString("server-api.encrypt.vector");
        encryptVersion = ESConfig.getInteger(0, "server-api.encrypt.version");

        // encrypt body
        if (!TextUtils.isEmpty(this.bodyString)) {
            if (useEncrypt) {
                addRequestHeader("Content-Encoding", "estone-encrypt-hex");
                // The AES key is derived from the configured key and version through ESJniSign
                // rather than used as read.
                this.bodyString = AESUtils.byte2hex(AESUtils.cbc_encrypt(bodyString.getBytes(), ESJniSign.getSign(encryptKey, encryptVersion), encryptVector, "PKCS7Padding"));
            }
            setBody(this.bodyString.getBytes());
        }
    }

    final private String encryptKey;

    final private String encryptVector;

    final private int encryptVersion;

    public String getBodyString() {
        return bodyString;
    }

    @Override
    public boolean startSync() {
        if (!super.startSync()) {
            // Failure here covers I/O errors, including error statuses; the response code stays -1
            // when no status was read.
            ESApiConnection.logEvent(url, "HttpCode" + getResponseCode());
            return false;
        }

        byte[] responseBytes = getBody();

        // uncompress, decrypt
        String encoding = getResponseHeaderValue("estone-api-encoding");
        // The dedicated header takes priority. Otherwise Content-Encoding is used with its estone-
        // prefix stripped. A missing header gives an empty string rather than null.
        if (TextUtils.isEmpty(encoding)) {
            encoding = getResponseHeaderValue("Content-Encoding");
            if (encoding.startsWith("estone-"))
                encoding = encoding.substring("estone-".length());
        }
        if (!TextUtils.isEmpty(encoding)) {
            String[] encodingArray = encoding.split("-");
            // Tokens are undone from last to first, so for estone-gzip-encrypt the bytes are
            // decrypted first and then decompressed. Tokens other than gzip and encrypt are
            // skipped.
            for (int i = encodingArray.length - 1; i >= 0; --i) {
                if (TextUtils.equals(encodingArray[i], "gzip")) {
                    // Bytes that do not look like gzip pass through unchanged even when gzip is
                    // listed.
                    if (GZipUtils.isGzip(responseBytes)) {
                        responseBytes = GZipUtils.uncompress(responseBytes);
                        if (responseBytes == null) {
                            exception = new Exception("Uncompress Error");
                            ESApiConnection.logEvent(url, "Uncompress");
                            return false;
                        }
                    }
                } else if (TextUtils.equals(encodingArray[i], "encrypt")) {
                    responseBytes = AESUtils.cbc_decrypt(responseBytes, ESJniSign.getSign(encryptKey, encryptVersion), encryptVector, "PKCS7Padding");
                    if (responseBytes == null) {
                        exception = new Exception("Decrypt Error");
                        ESApiConnection.logEvent(url, "Decrypt");
                        return false;
                    }
                }
            }
            setBody(responseBytes);
        }

        // Uses the platform default charset.
        this.bodyString = new String(responseBytes);

        return true;
    }
}
