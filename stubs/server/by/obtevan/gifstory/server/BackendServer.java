/*
 * Backend replacement of the app's server (the backend that transport/WebClient calls), for running and
 * testing the app here: the HTTP server on the JDK's com.sun.net.httpserver, data in memory.
 */
package by.obtevan.gifstory.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the API under both path prefixes the app knows ("/1.2/" and "/api/1.2/"), the uploaded files under
 * "/files/", and small pages for a photo's share link ("/shot/") and a linked Facebook profile ("/profile/").
 *
 * <pre>
 *     BackendServer server = BackendServer.start(8080);
 *     ...
 *     server.users(); server.photos(); ...
 *     server.stop();
 * </pre>
 */
public class BackendServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8080;
    /** The app's R.string.gifstory_api_key. */
    public static final String DEFAULT_API_KEY = "gifstory-dev-key";

    private static final String[] API_PREFIXES = {"/1.2/", "/api/1.2/"};

    private final Data data = new Data();
    private final Api api;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private BackendServer(int port, String apiKey) throws IOException {
        api = new Api(data, apiKey);
        // Binds only to the loopback address, so unlike a deployed backend it accepts connections
        // from this machine alone, and an app running elsewhere cannot reach it directly.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on the port (0 for any free one) that takes the default api key. */
    public static BackendServer start(int port) throws IOException {
        return start(port, DEFAULT_API_KEY);
    }

    public static BackendServer start(int port, String apiKey) throws IOException {
        return new BackendServer(port, apiKey);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // Read access to the state, as copies taken under the lock.

    public List<Data.User> users() {
        synchronized (data) {
            return new ArrayList<Data.User>(data.users);
        }
    }

    public List<Data.Photo> photos() {
        synchronized (data) {
            return new ArrayList<Data.Photo>(data.photos);
        }
    }

    public List<Data.Comment> comments() {
        synchronized (data) {
            return new ArrayList<Data.Comment>(data.comments);
        }
    }

    public List<Data.Follow> follows() {
        synchronized (data) {
            return new ArrayList<Data.Follow>(data.follows);
        }
    }

    public List<Data.Like> likes() {
        synchronized (data) {
            return new ArrayList<Data.Like>(data.likes);
        }
    }

    public List<Data.News> news() {
        synchronized (data) {
            return new ArrayList<Data.News>(data.news);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + getPort());
            String apiPath = null;
            for (String prefix : API_PREFIXES) {
                if (path.startsWith(prefix)) {
                    apiPath = path.substring(prefix.length());
                }
            }
            if (apiPath != null) {
                handleApi(exchange, apiPath, base);
            } else if (path.startsWith("/files/")) {
                handleFile(exchange, path.substring("/files/".length()));
            } else if (path.startsWith("/shot/") || path.startsWith("/profile/")) {
                handlePage(exchange, path);
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void handleApi(HttpExchange exchange, String apiPath, String base) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> params = new HashMap<String, String>();
        Map<String, Wire.FilePart> files = new HashMap<String, Wire.FilePart>();
        Wire.parseUrlEncoded(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/");
        if (multipart) {
            Wire.parseMultipart(contentType, body, params, files);
        } else {
            Wire.parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
        }

        int status = 200;
        Map<String, Object> envelope = new LinkedHashMap<String, Object>();
        try {
            Object result;
            synchronized (data) {
                result = api.call(apiPath, params, files, multipart, base);
            }
            envelope.put("status", true);
            envelope.put("result", result);
        } catch (Api.ApiException e) {
            status = e.httpStatus;
            envelope.put("status", false);
            envelope.put("errno", e.errno);
            envelope.put("error", e.error);
            envelope.put("reason", e.reason);
        } catch (RuntimeException e) {
            status = 500;
            envelope.put("status", false);
            envelope.put("errno", 500);
            envelope.put("error", "Server error");
            envelope.put("reason", String.valueOf(e));
        }
        send(exchange, status, "application/json; charset=utf-8", Wire.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange, String name) throws IOException {
        Data.StoredFile file;
        synchronized (data) {
            file = data.files.get(name);
        }
        if (file == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, file.contentType, file.bytes);
        }
    }

    /** The public page of a photo (its share link) or of a user (its Facebook link). */
    private void handlePage(HttpExchange exchange, String path) throws IOException {
        String html = null;
        synchronized (data) {
            String[] parts = path.split("/");
            long id = parts.length > 2 && parts[2].matches("\\d+") ? Long.parseLong(parts[2]) : 0;
            Data.Photo photo = path.startsWith("/shot/") ? data.photo(id) : null;
            Data.User user = photo != null ? data.user(photo.userId) : path.startsWith("/profile/") ? data.user(id) : null;
            if (user != null) {
                html = "<html><body><h1>" + escape(user.nickname) + "</h1>"
                        + (photo != null ? "<img src=\"" + escape(photo.url) + "\">" : "") + "</body></html>";
            }
        }
        if (html == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Starts the server alone: port 8080, or the first argument; the api key "gifstory-dev-key", or the second. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String apiKey = args.length > 1 ? args[1] : DEFAULT_API_KEY;
        BackendServer server = start(port, apiKey);
        System.out.println("Backend replacement listening on port " + server.getPort());
    }
}
