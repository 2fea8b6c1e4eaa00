// Replacement for the android-garden library (not served): stream copying with progress reports and
// cancellation, and quiet closing.
package com.danikula.android.garden.io;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

    private static final String LOG_TAG = IoUtils.class.getName();

    private static final int BUFFER_SIZE = 8 * 1024;

    public static final CancelCondition NO_CANCELATION = new CancelCondition() {
        @Override
        public boolean isCanceled() {
            return false;
        }
    };

    private static final ProgressListener NO_PROGRESS = new ProgressListener() {
        @Override
        public void onProgress(long bytesCopied) {
        }
    };

    private IoUtils() {
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error closing " + closeable, e);
            }
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in, out, NO_PROGRESS, NO_CANCELATION);
    }

    /**
     * Reports the bytes copied so far after each chunk; throws CancelException once the condition
     * is canceled.
     */
    public static void copy(InputStream in, OutputStream out, ProgressListener progressListener, CancelCondition cancelCondition) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long bytesCopied = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (cancelCondition.isCanceled()) {
                throw new CancelException("Copying is canceled!");
            }
            out.write(buffer, 0, read);
            bytesCopied += read;
            progressListener.onProgress(bytesCopied);
        }
        out.flush();
    }

    public interface CancelCondition {
        boolean isCanceled();
    }

    public interface ProgressListener {
        void onProgress(long bytesCopied);
    }

    /**
     * Passes progress on once per period of copied bytes.
     */
    public abstract static class PeriodProgressListener implements ProgressListener {

        private final int periodBytes;
        private long lastReportedBytes;

        public PeriodProgressListener(int periodBytes) {
            this.periodBytes = periodBytes;
        }

        @Override
        public void onProgress(long bytesCopied) {
            if (bytesCopied - lastReportedBytes >= periodBytes) {
                lastReportedBytes = bytesCopied;
                onPeriodProgress(bytesCopied);
            }
        }

        public abstract void onPeriodProgress(long bytesCopied);
    }
}
