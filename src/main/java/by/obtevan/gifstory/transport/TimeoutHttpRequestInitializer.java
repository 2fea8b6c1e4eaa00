/*
 * All constructors funnel into the two-argument one, which fills in 60000 ms and a no-op delegate
 * where none is given.
 */
package by.obtevan.gifstory.transport;

import com.danikula.android.garden.utils.ReflectUtils;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Sets connect and read timeouts (by default {@link #DEFAULT_TIMEOUT_MS} ms) and accepts any content type,
 * then delegates to the wrapped initializer.
 *
 */
final class TimeoutHttpRequestInitializer implements HttpRequestInitializer {

    private static final HttpRequestInitializer EMPTY_REQUEST_INITIALIZER = ReflectUtils.newInstance(HttpRequestInitializer.class);
    
    /**
     * 60 seconds, applied separately to connect and to read.
     */
    private static final int DEFAULT_TIMEOUT_MS = 60000;
    
    private HttpRequestInitializer httpRequestInitializer;
    
    private int timeoutMs;
    
    public TimeoutHttpRequestInitializer() {
        this(DEFAULT_TIMEOUT_MS);
    }
    
    public TimeoutHttpRequestInitializer(int timeoutMs) {
        this(EMPTY_REQUEST_INITIALIZER, timeoutMs);
    }
    
    public TimeoutHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
        this(httpRequestInitializer, DEFAULT_TIMEOUT_MS);
    }
    
    public TimeoutHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer, int timeoutMs) {
        // Guava's checkNotNull rejects a null delegate at construction with a
        // NullPointerException.
        this.httpRequestInitializer = Preconditions.checkNotNull(httpRequestInitializer);
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void initialize(HttpRequest httpRequest) throws IOException {
        httpRequest.setConnectTimeout(timeoutMs);
        httpRequest.setReadTimeout(timeoutMs);
        httpRequest.getHeaders().setAccept("*/*");
        // The delegate runs last, so it can override the timeouts and the Accept header set above.
        httpRequestInitializer.initialize(httpRequest);
    }

}
