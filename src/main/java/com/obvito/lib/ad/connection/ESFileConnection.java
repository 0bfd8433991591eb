/*
 * Downloads one URL with a GET and, before reporting success, writes the body to a file path. By
 * default that path is the cache path FileUtils gives for the URL.
 */
package com.obvito.lib.ad.connection;

import android.text.TextUtils;

import com.obvito.lib.ad.internal.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 用于下载文件
 *
 */
public class ESFileConnection extends ESConnection {
	private String filePath;

	public ESFileConnection(String urlString, ConnectionListener listener) {
		this(urlString, FileUtils.getCachePath(urlString), listener);
	}

	public ESFileConnection(String connectionURL, String filePath, ConnectionListener listener) {
		super(connectionURL, listener);
		this.filePath = filePath;
	}

	@Override
	public boolean isEqualToConnection(ESConnection other) {
		// Two file connections match when they are of the same class and fetch the same URL,
		// whatever their file paths.
		return this.getClass() == other.getClass()
				&& getConnectionURL().equals(other.getConnectionURL());
	}

	@Override
	public boolean parseAndProcessConnectionData(byte[] data) {
		// With an empty path nothing is written, and the data is reported as received.
		if (!TextUtils.isEmpty(filePath)) {
			FileOutputStream os = null;//保存数据到文件中
			try {
				new File(filePath).getParentFile().mkdirs();
				os = new FileOutputStream(filePath, false);
				os.write(data);
				os.flush();
				os.close();
			} catch (Exception e) {
				// Any write error is reported as retryable, the partial file is deleted and no
				// success event follows.
				notifyFailure(getStatusCode(), true, e);
				if (os != null) {
					try {
						os.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				new File(filePath).delete();
				return false;
			}
		}
		notifySuccess(data);
		return true;
	}
}
