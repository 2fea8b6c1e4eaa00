/*
 * Bridges java.util.logging to android.util.Log. Each record that passes the handler's level and
 * filter is formatted and written at debug level under one tag. Only the message text is used,
 * with its parameters filled in, not the time or level that SimpleFormatter.format would add.
 */
package by.obtevan.gifstory.transport;

import android.util.Log;

import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Writes the HTTP transport's log records to the Android log. A logcat line holds about 4 KB, so
 * longer messages go out in pieces. It never throws: a failure is handed to the error manager.
 */
class TrafficLogger extends Handler {

    private static final String LOG_TAG = "gifstory-traffic";
    /**
     * Keeps each piece under the logcat line limit. A 9000-character message goes out as pieces of
     * 4000, 4000 and 1000.
     */
    private static final int MAX_PIECE_LENGTH = 4000;

    TrafficLogger() {
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        try {
            if (!isLoggable(record)) {
                return;
            }
            // An empty message makes the loop run zero times, so nothing is logged.
            String message = getFormatter().formatMessage(record);
            for (int start = 0; start < message.length(); start += MAX_PIECE_LENGTH) {
                Log.d(LOG_TAG, message.substring(start, Math.min(message.length(), start + MAX_PIECE_LENGTH)));
            }
        } catch (RuntimeException e) {
            reportError("Error logging traffic", e, ErrorManager.GENERIC_FAILURE);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
