/*
 * Adapts a prepared HttpURLConnection to google-http-client's LowLevelHttpRequest. Headers and
 * timeouts go straight onto the connection. execute writes the body, if there is one, then wraps
 * the connection in an OkHttpResponse that takes charge of it.
 */
package by.obtevan.gifstory.transport.okhttp;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.util.StreamingContent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * One request on an OkHttp connection. A body of known length is streamed in fixed-length mode,
 * so what the content writes goes to the socket as it is written; other bodies are chunked.
 */
final class OkHttpRequest extends LowLevelHttpRequest {

    private final HttpURLConnection connection;

    OkHttpRequest(HttpURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public void addHeader(String name, String value) {
        connection.addRequestProperty(name, value);
    }

    @Override
    public void setTimeout(int connectTimeout, int readTimeout) {
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
    }

    @Override
    public LowLevelHttpResponse execute() throws IOException {
        // A request without content skips all body handling.
        StreamingContent content = getStreamingContent();
        if (content != null) {
            // Content headers must be added before getOutputStream, because once the connection is
            // open, request properties can no longer be set.
            if (getContentType() != null) {
                addHeader("Content-Type", getContentType());
            }
            if (getContentEncoding() != null) {
                addHeader("Content-Encoding", getContentEncoding());
            }
            long contentLength = getContentLength();
            // A length of -1 means unknown, so chunked mode is used; 0 is a known empty body.
            if (contentLength >= 0) {
                connection.setFixedLengthStreamingMode(contentLength);
            } else {
                // A chunk length of 0 lets the connection choose its default chunk size.
                connection.setChunkedStreamingMode(0);
            }
            // Needed before getOutputStream, which otherwise refuses to give a body stream.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                content.writeTo(out);
            } finally {
                out.close();
            }
        }
        // connect does nothing if getOutputStream already connected. The flag makes a failure in
        // connect or in reading the response disconnect. On success, the response owns the
        // connection and its disconnect closes it.
        boolean connected = false;
        try {
            connection.connect();
            OkHttpResponse response = new OkHttpResponse(connection);
            connected = true;
            return response;
        } finally {
            if (!connected) {
                connection.disconnect();
            }
        }
    }
}
