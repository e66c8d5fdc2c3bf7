/*
 * Turns thread interruption into a CancellationException so long import work stops once its task
 * is cancelled. check is the basic test. The comparator and stream wrappers call it around each
 * comparison, read and write, so sorting and I/O loops notice cancellation without checks of their
 * own.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.concurrent.CancellationException;

public final class ImportCancellation {
    private ImportCancellation() {}

    public static void check() {
        // isInterrupted leaves the flag set, so every later check throws as well.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Structure import was cancelled");
        }
    }

    public static <T> Comparator<T> comparator(Comparator<T> delegate) {
        return (left, right) -> {
            check();
            return delegate.compare(left, right);
        };
    }

    public static InputStream input(InputStream delegate) {
        return new FilterInputStream(delegate) {
            @Override
            public int read() throws IOException {
                check();
                int result = super.read();
                // Checking again after the read aborts before returned data is used when the
                // interrupt arrived during the call.
                check();
                return result;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                check();
                int result = super.read(bytes, offset, length);
                check();
                return result;
            }
        };
    }

    public static OutputStream output(OutputStream delegate) {
        return new FilterOutputStream(delegate) {
            @Override
            public void write(int value) throws IOException {
                check();
                super.write(value);
                check();
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                check();
                // Writes straight to the wrapped stream because FilterOutputStream's array write
                // would send each byte through write(int) and check twice per byte.
                out.write(bytes, offset, length);
                check();
            }
        };
    }
}
