package com.obvito.lib.common.connection;

import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流代理类
 * <p>
 * Calling close() on a DelegatingInputStream does nothing; the wrapped
 * stream is left open.
 *
 */
class DelegatingInputStream extends InputStream {

    /**
     * execute wraps the response stream in this class and closes the wrapper in its finally block.
     * Because close() is a no-op, the real stream is released by HttpURLConnection.disconnect().
     */
    private final InputStream in;

    /**
     * Constructs a new <code>DelegatingInputStream</code> that delegates
     * all calls except close() to the wrapped input stream.
     *
     * @param in the underlying input stream
     */
    public DelegatingInputStream(InputStream in) {
        this.in = in;
    }
    /**
     * Returns the number of bytes that can be read from delegated stream.
     *
     * @return the number of available bytes.
     * @throws IOException if this stream is closed or
     *                     if an I/O error occurs.
     */
    public int available() throws IOException {
        // Passed through because InputStream's default always reports 0.
        return in.available();
    }
    /**
     * Returns the result of the equals() method of the delegated stream.
     *
     * @param obj the <code>Object</code> to compare with the delegated stream.
     * @return the result of the equals() method of the delegated stream.
     */
    public boolean equals(Object obj) {
        // Equality and hash code come from the delegate, so two wrappers around the same stream
        // hash alike.
        return in.equals(obj);
    }
    /**
     * Returns the hash code of the delegated stream.
     *
     * @return the result of the hashCode() method of the delegated stream.
     */
    public int hashCode() {
        return in.hashCode();
    }
    /**
     * Marks the current position in the delegated stream.  A subsequent
     * call to the reset method will attempt to reposition this stream to
     * the last marked position so that subsequent reads re-read the same bytes.
     * <p>
     * The readlimit arguments tells this input stream to allow that many
     * bytes to be read before the mark position gets invalidated.
     *
     * @see java.io.InputStream#reset()
     */
    public void mark(int readlimit) {
        in.mark(readlimit);
    }
    /**
     * Tests if the delegated stream supports the mark and reset methods.
     *
     * @return <code>true</code> if the stream instance supports the mark
     * and reset methods and <code>false</code> otherwise.
     */
    public boolean markSupported() {
        return in.markSupported();
    }
    /**
     * Reads the next byte of data from the delegated stream.
     * The value byte is returned as an <code>int</code> in the range
     * <code>0</code> to <code>255</code>. If no byte is available
     * because the end of the stream has been reached, the value
     * <code>-1</code> is returned.
     * This method blocks until input data is available, the end of
     * the stream is detected, or an exception is thrown.
     *
     * @return the next byte of data, or <code>-1</code> if the end of the
     * stream is reached.
     * @throws IOException if this stream is closed or
     *                     if an I/O error occurs.
     */
    public int read() throws IOException {
        return in.read();
    }
    /**
     * Repositions this stream to the position at the last
     * marked position.
     *
     * @throws IOException if this stream has not been marked or,
     *                     if the mark has been invalidated.
     */
    public void reset() throws IOException {
        in.reset();
    }
    /**
     * Skips <code>n</code> bytes of input from this input stream.
     * Fewer bytes might be skipped if the end of the input stream is reached.
     *
     * @param n the number of bytes to skip.
     * @return the actual number of bytes skipped.
     * @throws IOException if an I/O error occurs.
     */
    public long skip(long n) throws IOException {
        // Uses the delegate's skip instead of InputStream's default, which reads and discards
        // bytes.
        return in.skip(n);
    }
    /**
     * Returns the same string as calling the <code>toString()</code> method of
     * the delegated stream.
     *
     * @return the <code>String</code> representation of the delegated stream.
     */
    public String toString() {
        return in.toString();
    }

    /**
     * Reads some number of bytes into the buffer. The number of bytes read is
     * returned. If the stream is empty, the return value is -1.
     *
     * @param buffer the buffer to read into
     * @return the number of bytes read, or -1 if the end of the stream has been reached.
     * @throws IOException
     */
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // Overridden so bulk reads go straight to the delegate; InputStream's default would call
        // read() once per byte.
        return in.read(buffer, byteOffset, byteCount);
    }

    /**
     * Reads some number of bytes into the buffer.
     *
     * @param buffer the buffer
     * @return the number of bytes read, or -1 if the stream has ended
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        // Same pass-through for the single-argument form, which the dispatcher's read loop uses.
        return in.read(buffer);
    }

    /**
     * Does nothing, so the delegated stream is not closed.
     */
    @Override
    public void close() throws IOException {
    }
}
