/*
 * Downloads a URL and saves the response body to a file, by default the cache path ESFileUtils
 * derives from the URL. The body is written before success is reported, so listeners find the file
 * already in place.
 */
package com.obvito.lib.common.connection;

import android.text.TextUtils;

import com.obvito.lib.utils.ESFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ESFileConnection extends ESConnection {
    private String filePath;

    public ESFileConnection(String url, ConnectionListener listener) {
        this(url, ESFileUtils.getCachePath(url), listener);
    }

    public ESFileConnection(String url, String filePath, ConnectionListener listener) {
        super(url, listener);
        this.filePath = filePath;
    }

    /**
     * Two file downloads match when they are the same class with equal URLs; the target path is
     * not compared.
     */
    public boolean isEqualToConnection(ESConnection conn) {
        return (getClass() == conn.getClass() && getConnectionURL().equals(conn.getConnectionURL()));
    }

    // 将connection返回的数据保存到文件。
    public boolean parseAndProcessConnectionData(byte[] data) {
        // With an empty path nothing is written and the data is reported as a plain success.
        if (!TextUtils.isEmpty(filePath)) {
            boolean success = false;
            FileOutputStream fos = null;
            try {
                File f = new File(filePath);
                f.getParentFile().mkdirs();
                // Passing false truncates any existing file instead of appending to it.
                fos = new FileOutputStream(filePath, false);
                fos.write(data);
                fos.flush();
                fos.close();
                success = true;
            } catch (Exception ex) {
                notifyFailed(getStatusCode(), true, ex);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A failed write deletes any partial file and returns false; the failure was already
            // reported with needCheckNetwork true.
            if (!success) {
                new File(filePath).delete();
                return false;
            }
        }
        notifySuccess(data);
        return true;
    }
}
