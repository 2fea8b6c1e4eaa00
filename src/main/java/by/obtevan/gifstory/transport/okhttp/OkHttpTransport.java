/*
 * google-http-client calls buildRequest for each request. Each request gets a fresh connection
 * from one OkHttpClient shared by the whole transport.
 */
package by.obtevan.gifstory.transport.okhttp;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * google-http-client transport over OkHttp's HttpURLConnection. It supports the methods of the
 * base transport: DELETE, GET, POST and PUT.
 */
public class OkHttpTransport extends HttpTransport {

    private final OkHttpClient client = new OkHttpClient();

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) throws IOException {
        HttpURLConnection connection = client.open(new URL(url));
        // HttpURLConnection rejects a method it does not know with a ProtocolException, which is
        // an IOException.
        connection.setRequestMethod(method);
        // google-http-client follows redirects itself.
        connection.setInstanceFollowRedirects(false);
        return new OkHttpRequest(connection);
    }
}
