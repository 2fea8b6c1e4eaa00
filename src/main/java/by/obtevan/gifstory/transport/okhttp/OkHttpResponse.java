/*
 * Takes a snapshot of status and headers in the constructor. Reading the status code waits for the
 * answer; the reason phrase and all header fields are read at the same time. The body is read
 * later through getContent, and disconnect ends the connection.
 */
package by.obtevan.gifstory.transport.okhttp;

import com.google.api.client.http.LowLevelHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The answer to an OkHttpRequest. The content of a 4xx or 5xx answer is its error stream, so the
 * server's error body stays readable.
 */
final class OkHttpResponse extends LowLevelHttpResponse {

    private final HttpURLConnection connection;
    private final int statusCode;
    private final String reasonPhrase;
    private String statusLine;
    private final List<String> headerNames = new ArrayList<String>();
    private final List<String> headerValues = new ArrayList<String>();

    OkHttpResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        int responseCode = connection.getResponseCode();
        // getResponseCode gives -1 for a reply that is not valid HTTP, and that becomes 0.
        this.statusCode = responseCode == -1 ? 0 : responseCode;
        this.reasonPhrase = connection.getResponseMessage();
        // Multi-valued headers are flattened into parallel lists, one entry per value. A header
        // with two values gives two entries with the same name, and index i of headerNames matches
        // index i of headerValues.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // OkHttp gives the status line under a null name.
            if (header.getKey() == null) {
                statusLine = header.getValue().get(0);
            } else {
                for (String value : header.getValue()) {
                    headerNames.add(header.getKey());
                    headerValues.add(value);
                }
            }
        }
    }

    @Override
    public InputStream getContent() throws IOException {
        // Below 400 the body comes from the input stream, which throws for error statuses. From
        // 400 up it comes from the error stream.
        return statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
    }

    @Override
    public String getContentEncoding() {
        return connection.getContentEncoding();
    }

    @Override
    public long getContentLength() {
        String contentLength = connection.getHeaderField("Content-Length");
        // -1 signals an unknown length when the header is absent.
        return contentLength == null ? -1 : Long.parseLong(contentLength);
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public String getStatusLine() {
        // Null when no header had a null name.
        return statusLine;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    @Override
    public int getHeaderCount() {
        return headerNames.size();
    }

    @Override
    public String getHeaderName(int index) {
        return headerNames.get(index);
    }

    @Override
    public String getHeaderValue(int index) {
        return headerValues.get(index);
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }
}
