/*
 * Wraps another output stream and, after each write, reports the running total of bytes written to
 * a listener; close and flush go straight to the wrapped stream.
 */
package com.galnezo.android.fotolife;

import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends OutputStream {

    private OutputStream mDelegate;
    /**
     * Cumulative across all three write forms and never reset; each write calls the listener, so
     * it must be non-null.
     */
    private long transferred = 0;
    private OnProgressListener listener;

    interface OnProgressListener {
        public void onProgress(long transferred);
    }

    public ProgressOutputStream(OutputStream out, OnProgressListener listener) {
        super();
        this.mDelegate = out;
        this.listener = listener;
    }

    @Override
    public void close() throws IOException {
        this.mDelegate.close();
    }

    @Override
    public void flush() throws IOException {
        this.mDelegate.flush();
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // The count grows before the delegate writes, so if the write throws, the total includes
        // bytes that were not written and no callback fires.
        this.transferred += buffer.length;
        this.mDelegate.write(buffer);
        this.listener.onProgress(this.transferred);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        this.transferred += count;
        this.mDelegate.write(buffer, offset, count);
        this.listener.onProgress(this.transferred);
    }

    @Override
    public void write(int oneByte) throws IOException {
        this.transferred++;
        this.mDelegate.write(oneByte);
        this.listener.onProgress(this.transferred);
    }
}
