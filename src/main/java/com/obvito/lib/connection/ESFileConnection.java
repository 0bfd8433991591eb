/*
 * Downloads the response straight into the file at filePath instead of memory, creating parent
 * folders first, and deletes that file when the transfer fails.
 */
package com.obvito.lib.connection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ESFileConnection extends ESHttpConnection {

    private final String filePath;

    public ESFileConnection(final String url, final String filePath) {
        super(url);
        this.filePath = filePath;
    }

    @Override
    protected OutputStream createOutputStream() throws IOException {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return new FileOutputStream(file);
    }

    // The response is written to the file, so there is no in-memory body to keep
    @Override
    protected void storeBody(OutputStream os) throws IOException {
        os.close();
    }

    @Override
    protected void onRequestError() {
        File file = new File(filePath);
        // Removes whatever is at filePath, including a partly written download; the result of
        // delete is ignored.
        file.delete();
    }
}
