/*
 * Wraps another input stream and passes each read, skip, mark, reset and query call straight
 * through to it, but ignores close, so code that closes this wrapper leaves the underlying stream
 * open for whoever opened it.
 */
package com.obvito.lib.ad.connection;

import java.io.IOException;
import java.io.InputStream;

/**
 * 包装输入流，关闭时不关闭底层流
 */

class DelegatingInputStream extends InputStream {

    /**
     * The stream that does the actual work; it is never closed by this class.
     */
    private final InputStream delegate;

    public DelegatingInputStream(InputStream is) {
        this.delegate = is;
    }

    @Override
    public int available() throws IOException {
        return delegate.available();
    }

    /**
     * The body is empty, so closing the wrapper never reaches the wrapped stream.
     */
    @Override
    public void close() throws IOException {
        // nothing
    }

    /**
     * equals, hashCode and toString answer as the wrapped stream would, so the wrapper takes its
     * identity from the delegate.
     */
    @Override
    public boolean equals(Object obj) {
        return delegate.equals(obj);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public void mark(int readlimit) {
        delegate.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return delegate.markSupported();
    }

    @Override
    public int read() throws IOException {
        return delegate.read();
    }

    @Override
    public void reset() throws IOException {
        delegate.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return delegate.skip(byteCount);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public int read(byte[] b, int offset, int byteCount) throws IOException {
        return delegate.read(b, offset, byteCount);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return delegate.read(buffer);
    }
}
